import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * AccountSerializer: the bytes of an Account as the stores keep it, in order: network int,
 * then name, number and token as UTF. A null text is written as "".
 */
public class AccountSerializer {

    public static byte[] toBytes(Account a) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(a.getNetwork());
            dos.writeUTF(a.getName() == null ? "" : a.getName());
            dos.writeUTF(a.getNumber() == null ? "" : a.getNumber());
            dos.writeUTF(a.getToken() == null ? "" : a.getToken());
            dos.close();
            return baos.toByteArray();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        return null;
    }

    public static Account fromBytes(byte[] src) {
        Account a = new Account();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(src));
            a.setNetwork(dis.readInt());
            a.setName(dis.readUTF());
            a.setNumber(dis.readUTF());
            a.setToken(dis.readUTF());
            dis.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        return a;
    }
}
