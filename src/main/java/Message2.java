/*
 * A stored message with read and locked flags, a subject, a body, a sender and recipients,
 * converted to and from bytes in one fixed order. serialize and deserialize use the same sequence:
 * version, the two flags, the length-prefixed sender, the subject, a recipient count with each
 * recipient length-prefixed, then the body. Accounts are converted through AccountSerializer. The
 * message also renders a plain-text view for display.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Message2 extends Persistent {
    public volatile boolean isRead = false;
    public volatile boolean isLocked = false;
    public volatile String subject = "";
    public volatile String body = "";
    public volatile Account sender = new Account();
    public volatile Account[] recipients = new Account[0];

    public void deserialize(byte[] src) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(src);
            DataInputStream dis = new DataInputStream(bais);

            // Reading must follow the write order exactly, because a mismatch misreads every later
            // field.
            this.version = dis.readInt();

            this.isRead = dis.readBoolean();
            this.isLocked = dis.readBoolean();

            int senderSize = dis.readInt();
            // Each account is read as a length followed by that many bytes, so AccountSerializer
            // receives exactly one account's data.
            byte[] senderBuffer = new byte[senderSize];
            dis.readFully(senderBuffer);
            this.sender = AccountSerializer.fromBytes(senderBuffer);

            this.subject = dis.readUTF();

            int size = dis.readInt();
            this.recipients = new Account[size];
            for (int i = 0; i < size; i++) {
                int recipientSize = dis.readInt();
                byte[] buf = new byte[recipientSize];
                dis.readFully(buf);
                this.recipients[i] = AccountSerializer.fromBytes(buf);
            }

            this.body = dis.readUTF();

            dis.close();
            bais.close();
        } catch (IOException ioex) {
            // On a read error the stack trace is printed. Fields read so far keep their new
            // values, and the rest stay as they were.
            ioex.printStackTrace();
        }
    }

    public byte[] serialize() {
        byte[] dst = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(this.version);

            dos.writeBoolean(this.isRead);
            dos.writeBoolean(this.isLocked);

            byte[] senderBuffer = AccountSerializer.toBytes(this.sender);
            dos.writeInt(senderBuffer.length);
            dos.write(senderBuffer);

            // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes, in
            // which case serialize returns null.
            dos.writeUTF(this.subject);

            int size = this.recipients.length;
            dos.writeInt(size);
            for (int i = 0; i < size; i++) {
                byte[] recipientBuffer = AccountSerializer.toBytes(this.recipients[i]);
                dos.writeInt(recipientBuffer.length);
                dos.write(recipientBuffer);
            }

            dos.writeUTF(this.body);

            dst = baos.toByteArray();

            dos.close();
            baos.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        return dst;
    }

    public String toDisplayString(ContactLoader service) {
        StringBuffer sb = new StringBuffer();
        if (this.subject != null && this.subject.length() > 0) {
            sb.append(this.subject);
            sb.append("\n");
            sb.append("\n");
        }
        if (this.recipients != null && this.recipients.length > 0) {
            sb.append("Recipients: ");
            sb.append("\n");
            int size = this.recipients.length;
            for (int i = 0; i < size; i++) {
                // Only the first label of each recipient is shown. Example: subject Hi, one
                // recipient labelled Ann and body See you give Hi, a blank line, Recipients:, Ann
                // and See you, each on its own line.
                sb.append(this.recipients[i].getLabels()[0]);
                if (i != size-1) {
                    sb.append("\n");
                }
            }
            sb.append("\n");
        }
        if (this.body != null && this.body.length() > 0) {
            sb.append(this.body);
        }
        // trim drops the trailing newline that is left when there is no body.
        return sb.toString().trim();
    }

}
