import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts Sendm in MicroEmulator headless, in this JVM, with the stand-ins of stubs/ (a phone book
 * file, SMS in and out folders in a temp folder) and drives it as a user does.
 */
class SendmRunner {
    static File home, in, out;
    static Sendm midlet;
    /** The SMS network that MicroEmulator loads with --impl. */
    static String impl = "smsnet.SmsNetwork";

    /** Starts the MIDlet (once per JVM) with the given phone book lines. */
    static void start(String... contacts) throws Exception {
        home = Files.createTempDirectory("sendm").toFile();
        in = new File(home, "in");
        out = new File(home, "out");
        File book = new File(home, "contacts.txt");
        if (contacts != null) Files.write(book.toPath(), String.join("\n", contacts).getBytes(StandardCharsets.UTF_8));
        System.setProperty("user.home", home.getPath());
        System.setProperty("sendm.contacts", book.getPath());
        System.setProperty("sendm.sms.in", in.getPath());
        System.setProperty("sendm.sms.out", out.getPath());
        org.microemu.app.Headless.main(new String[] {"--impl", impl,
                "--appclassloader", "system", "--propertiesjad", "src/main/resources/Sendm.jad", "Sendm"});
        midlet = (Sendm) waitFor("the MIDlet", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m instanceof Sendm ? m : null;
        });
    }

    static final String[] BOOK = {"Alice Brown|5550111", "Bob Carter|5550122 mobile|5550123 preferred",
            "Carol Davis|5550133 home|5550134 mobile", "dave|5550144", "Erin Foster|5550155"};

    static MainController controller() throws Exception {
        Field f = Sendm.class.getDeclaredField("worker");
        f.setAccessible(true);
        return (MainController) f.get(midlet);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Object last = null;
        while (System.currentTimeMillis() < end) {
            T v = probe.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen: " + describe(current()));
    }

    /** The text a screen shows: an alert's text, or a toolkit screen's title. */
    static String text(Displayable d) {
        if (d instanceof AlertScreen2) return ((AlertScreen2) d).body.getText();
        if (d instanceof Form3) return ((Form3) d).header.getText();
        if (d instanceof javax.microedition.lcdui.Alert) return ((javax.microedition.lcdui.Alert) d).getString();
        return d == null ? null : d.getTitle();
    }

    static String describe(Displayable d) {
        if (d == null) return "none";
        String s = d.getClass().getSimpleName() + " '" + text(d) + "'";
        if (d instanceof List) s += " " + Arrays.toString(items((List) d));
        return s;
    }

    static String[] items(List l) {
        String[] r = new String[l.getItemCount()];
        for (int i = 0; i < r.length; i++) r[i] = l.getItemText(i);
        return r;
    }

    /** Waits until the current screen is of the type and its text (alert text or title) holds the words. */
    static <T extends Displayable> T screen(Class<T> type, String words) throws Exception {
        return type.cast(waitFor(type.getSimpleName() + " '" + words + "'", () -> {
            Displayable d = current();
            return type.isInstance(d) && d.isShown() && (words == null || String.valueOf(text(d)).contains(words)) ? d : null;
        }));
    }

    static List mainMenu() throws Exception {
        return (List) waitFor("main menu", () -> {
            Displayable d = current();
            return d != null && d.getClass() == List.class && d.isShown() && ((List) d).getItemCount() == 8
                    && "New Message".equals(((List) d).getItemText(0)) ? d : null;
        });
    }

    /** Chooses the command on the current screen, as its soft key does: it must be on the screen. */
    static void cmd(Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        Displayable d = waitFor("a screen with " + c.getLabel(), () -> {
            Displayable x = current();
            return x != null && x.isShown() && commands(x).contains(c) && settled(x, m.invoke(x)) ? x : null;
        });
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** A screen that the controller shows is settled once the controller holds it as current. */
    static boolean settled(Displayable x, Object listener) throws Exception {
        MainController mc = controller();
        if (mc == null || listener != mc) return true;
        Field f = MainController.class.getDeclaredField("current");
        f.setAccessible(true);
        return f.get(mc) == x;
    }

    static java.util.List<Object> commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return new java.util.ArrayList<Object>((java.util.Vector<?>) m.invoke(d));
    }

    /** Focuses row i of the current list and presses FIRE. */
    static void select(int i) throws Exception {
        Form3 l = (Form3) current();
        l.setFocus(i);
        key(l, Canvas.FIRE);
    }

    /** Focuses the row with the text on the current list and presses FIRE. */
    static void select(String row) throws Exception {
        List l = (List) waitFor("a list with " + row, () -> {
            Displayable d = current();
            return d instanceof List && d.isShown() && Arrays.asList(items((List) d)).contains(row) ? d : null;
        });
        select(Arrays.asList(items(l)).indexOf(row));
    }

    /** Goes back to the main menu with Back (or OK, Cancel) as a user does. */
    static List home() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            Displayable d = current();
            if (d != null && d.getClass() == List.class && d.isShown() && ((List) d).getItemCount() == 8) return mainMenu();
            for (Command c : new Command[] {Commands.backCommand, Commands.okCommand, Commands.cancelCommand}) {
                if (d != null && commands(d).contains(c)) {
                    cmd(c);
                    break;
                }
            }
        }
        return mainMenu();
    }

    static void key(Form3 f, int gameAction) {
        int code = f.getKeyCode(gameAction);
        f.keyPressed(code);
        f.keyReleased(code);
    }

    /** Checks or unchecks row i of a multiple choice screen with the keys. */
    static void check(String... rows) throws Exception {
        List l = (List) waitFor("a list with " + rows[0], () -> {
            Displayable d = current();
            return d instanceof List && d.isShown() && Arrays.asList(items((List) d)).contains(rows[0]) ? d : null;
        });
        for (String row : rows) {
            int i = java.util.Arrays.asList(items(l)).indexOf(row);
            if (i < 0) throw new AssertionError(row + " not on " + describe(l));
            l.setFocus(i);
            key(l, Canvas.FIRE);
        }
    }

    /** Types the text into the focused field of a toolkit screen with its keys. */
    static void type(Form3 f, String text) {
        for (char c : text.toCharArray()) {
            f.keyPressed(c);
            f.keyReleased(c);
        }
    }

    /** Waits for the result alert with the words and answers it with OK. */
    static void ok(String words) throws Exception {
        screen(AlertScreen2.class, words);
        cmd(Commands.okCommand);
    }

    /** From the main menu: New Message, the text typed into the composer. */
    static TextBox compose(String text) throws Exception {
        mainMenu();
        select(0);
        TextBox box = screen(TextBox.class, null);
        box.setString(text);
        return box;
    }

    static void answerRegistration() throws Exception {
        screen(AlertScreen2.class, "registration message");
        cmd(Commands.sendCommand);
        ok("Message(s) sent");
        mainMenu();
    }

    /** Drops an incoming SMS from the sender into the in folder. */
    static void receive(String sender, String text) throws Exception {
        in.mkdirs();
        File tmp = new File(in, ".m" + System.nanoTime());
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write((sender + "\n" + text).getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(in, "m" + System.nanoTime() + ".txt"))) throw new AssertionError("rename");
    }

    /** The sent SMS files, in send order. */
    static File[] sentFiles() {
        File[] f = out.listFiles((d, n) -> n.endsWith(".txt"));
        if (f == null) return new File[0];
        Arrays.sort(f);
        return f;
    }

    /** Waits for the n-th sent SMS (counting from 1) and gives its address and text. */
    static String[] sent(int n) throws Exception {
        File f = waitFor(n + " sent SMS", () -> sentFiles().length >= n ? sentFiles()[n - 1] : null);
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        int nl = s.indexOf('\n');
        return new String[] {s.substring(0, nl), s.substring(nl + 1)};
    }
}
