import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Record stores for plain JUnit tests: MicroEmulator's in-memory record store manager. */
final class TestRms {

    private static MemoryRecordStoreManager manager;

    /** Installs the in-memory stores once, and empties them before each test. */
    static void reset() {
        if (manager == null) {
            manager = new MemoryRecordStoreManager();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                    TestRms.class.getClassLoader(), new Class[] { MicroEmulator.class },
                    new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            if (m.getName().equals("getRecordStoreManager")) return manager;
                            if (m.getReturnType() == int.class) return Integer.valueOf(1);
                            if (m.getReturnType() == boolean.class) return Boolean.FALSE;
                            return null;
                        }
                    }));
        }
        manager.deleteStores();
    }

    /** Writes a phone book file (one "Name|number[ mark]|..." a line) and points the stand-in at it. */
    static void contacts(String... lines) throws IOException {
        File f = File.createTempFile("contacts", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(lines), java.nio.charset.StandardCharsets.UTF_8);
        System.setProperty("sendm.contacts", f.getPath());
    }
}
