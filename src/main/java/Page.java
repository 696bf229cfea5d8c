/*
 * Records are written and read back by one pair of methods: serialize writes the fields and
 * deserialize reads them in the same order, so both must change together. pageCount, not
 * pages.length, says how many accounts each side handles, so the two must be kept in step by
 * whoever fills the group.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Page: a group of accounts, as GroupStore keeps it. Record layout, in order: version int,
 * label UTF, pageCount, then each account's length and AccountSerializer bytes.
 */
public class Page extends Persistent {
    public volatile String label = "";
    public volatile int pageCount;
    public volatile Account[] pages = new Account[0];

    /** The text that shows this group among the recipients. */
    public String describe() {
        return label;
    }

    public void deserialize(byte[] src) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(src));
            version = dis.readInt();
            label = dis.readUTF();
            pageCount = dis.readInt();
            // The array is sized from the stored count, and each account's length prefix lets
            // readFully take exactly that account's bytes and no more.
            pages = new Account[pageCount];
            for (int i = 0; i < pageCount; i++) {
                byte[] buf = new byte[dis.readInt()];
                dis.readFully(buf);
                pages[i] = AccountSerializer.fromBytes(buf);
            }
            dis.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    public byte[] serialize() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(version);
            // A null label is written as empty text, since writeUTF cannot take null.
            dos.writeUTF(label == null ? "" : label);
            dos.writeInt(pageCount);
            // Only the first pageCount entries are written, so pageCount must not exceed
            // pages.length.
            for (int i = 0; i < pageCount; i++) {
                byte[] buf = AccountSerializer.toBytes(pages[i]);
                dos.writeInt(buf.length);
                dos.write(buf);
            }
            dos.close();
            return baos.toByteArray();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        // Reached only when writing fails, so callers get null instead of bytes.
        return null;
    }
}
