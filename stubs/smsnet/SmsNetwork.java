// Stand-in for the phone's SMS network (the sms: connections of the messaging API, JSR 120).
// MicroEmulator loads it with "--impl smsnet.SmsNetwork"; it registers the "sms" scheme, so
// Connector.open("sms://...") gives an SmsConnection:
// - "sms://:PORT" is a server connection: each file dropped into the in folder (system property
//   sendm.sms.in, default target/sms/in) arrives on it as one incoming SMS from "sms://SENDER:PORT".
//   Files are taken in name order while a server connection is open, then deleted; names starting
//   with '.' are left alone (write a file under such a name, then rename it). A file ending in
//   ".bin" is a binary SMS: its first line is the sender's number, the bytes after that line
//   are the payload. Any other file is a text SMS: first line the sender's number, the rest
//   (UTF-8, one final line break dropped) the text.
// - "sms://NUMBER" or "sms://NUMBER:PORT" is a client connection; any connection sends. Each sent
//   SMS is written to the out folder (system property sendm.sms.out, default target/sms/out) as
//   a file: its first line the address ("sms://NUMBER[:PORT]"), then the text (UTF-8) for a
//   ".txt" file, or the bytes for a ".bin" file. Files are named so that they sort in send order.
// - While a file named FAIL exists in the out folder, every send throws an IOException.
package smsnet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization, Runnable {

    static final String SCHEME = "sms://";
    private static final long POLL_MILLIS = 300;

    private final File inFolder = new File(System.getProperty("sendm.sms.in", "target/sms/in"));
    private final File outFolder = new File(System.getProperty("sendm.sms.out", "target/sms/out"));

    /** Open server connections, in the order they were opened. */
    private final Vector servers = new Vector();
    /** Port (Integer) to the Vector of its incoming messages not yet received: kept when the
     *  server connection closes, for the next one opened on that port. */
    private final Hashtable queues = new Hashtable();
    private Thread watcher;
    private int sent = 0;

    public void registerImplementation(Map parameters) {
        inFolder.mkdirs();
        outFolder.mkdirs();
        ImplFactory.registerGCF("sms", this);
        synchronized (this) {
            if (watcher == null) {
                watcher = new Thread(this, "sms in folder watcher");
                watcher.setDaemon(true);
                watcher.start();
            }
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        String target = name.substring(SCHEME.length());
        if (target.startsWith(":")) {
            int port;
            try {
                port = Integer.parseInt(target.substring(1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad port: " + name);
            }
            return openServer(port);
        }
        if (target.length() == 0) {
            throw new IllegalArgumentException("no number: " + name);
        }
        return new SmsConnection(this, name, -1, null);
    }

    private synchronized SmsConnection openServer(int port) throws IOException {
        for (int i = 0; i < servers.size(); i++) {
            if (((SmsConnection) servers.elementAt(i)).port == port) {
                throw new IOException("port " + port + " is already open");
            }
        }
        Integer key = Integer.valueOf(port);
        Vector queue = (Vector) queues.get(key);
        if (queue == null) {
            queue = new Vector();
            queues.put(key, queue);
        }
        SmsConnection server = new SmsConnection(this, SCHEME + ":" + port, port, queue);
        servers.addElement(server);
        return server;
    }

    synchronized void closed(SmsConnection server) {
        servers.removeElement(server);
    }

    private synchronized SmsConnection firstServer() {
        return servers.isEmpty() ? null : (SmsConnection) servers.elementAt(0);
    }

    /** Writes a sent message to the out folder, or throws while the FAIL file is there. */
    void send(SmsMessage message) throws IOException {
        String address = message.getAddress();
        if (address == null || !address.startsWith(SCHEME) || address.length() == SCHEME.length()) {
            throw new IllegalArgumentException("bad address: " + address);
        }
        File fail = new File(outFolder, "FAIL");
        if (fail.exists()) {
            throw new IOException("sending fails while " + fail + " exists");
        }
        String name;
        synchronized (this) {
            sent++;
            name = System.currentTimeMillis() + "-" + sent + (message instanceof SmsBinaryMessage ? ".bin" : ".txt");
        }
        outFolder.mkdirs();
        File part = new File(outFolder, "." + name);
        OutputStream out = new FileOutputStream(part);
        try {
            out.write((address + "\n").getBytes("UTF-8"));
            out.write(message.payload());
        } finally {
            out.close();
        }
        File file = new File(outFolder, name);
        if (!part.renameTo(file)) {
            throw new IOException("can not write " + file);
        }
        System.out.println("[sms] sent to " + address + ": " + file);
    }

    /** The watcher: while a server connection is open, each file of the in folder arrives on it. */
    public void run() {
        while (true) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            SmsConnection server = firstServer();
            String[] names = inFolder.list();
            if (server == null || names == null) {
                continue;
            }
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                File file = new File(inFolder, names[i]);
                if (names[i].startsWith(".") || !file.isFile()) {
                    continue;
                }
                try {
                    SmsMessage message = read(file, server.port);
                    file.delete();
                    System.out.println("[sms] received from " + message.getAddress() + ": " + file);
                    server.arrived(message);
                } catch (IOException e) {
                    System.out.println("[sms] can not read " + file + ": " + e);
                    file.renameTo(new File(inFolder, "." + names[i] + ".bad"));
                }
            }
        }
    }

    private static SmsMessage read(File file, int port) throws IOException {
        byte[] data = readAll(file);
        int end = 0;
        while (end < data.length && data[end] != '\n') {
            end++;
        }
        String sender = new String(data, 0, end, "UTF-8").trim();
        if (sender.length() == 0) {
            throw new IOException("no sender number on the first line");
        }
        byte[] payload = new byte[Math.max(0, data.length - end - 1)];
        System.arraycopy(data, data.length - payload.length, payload, 0, payload.length);
        String address = SCHEME + sender + ":" + port;
        Date now = new Date();
        if (file.getName().endsWith(".bin")) {
            SmsBinaryMessage message = new SmsBinaryMessage(address, now);
            message.setPayloadData(payload);
            return message;
        }
        String text = new String(payload, "UTF-8");
        if (text.endsWith("\r\n")) {
            text = text.substring(0, text.length() - 2);
        } else if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        SmsTextMessage message = new SmsTextMessage(address, now);
        message.setPayloadText(text);
        return message;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
