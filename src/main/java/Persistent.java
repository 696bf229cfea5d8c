import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent: the base of every record kept in a RecordStoreAccess. version is the record ID
 * that RecordStoreAccess.addItem writes into the item; name is a plain text value.
 */
public class Persistent {

    public volatile int version;
    protected String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void deserialize(byte[] src) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(src));
            version = dis.readInt();
            name = dis.readUTF();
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
            dos.writeUTF(name == null ? "" : name);
            dos.close();
            return baos.toByteArray();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        return null;
    }
}
