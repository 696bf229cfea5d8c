/*
 * Converts a record to and from bytes for storage: serialize writes the inherited version, the
 * three counters, the flag, the label and a length-prefixed payload, and deserialize reads them
 * back in that same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SerializedRecord: this class is the wrapper that I use for binary 
 * serialization within my RMS, acting as the java.io.Serializable class that
 * isn't available on the mobile platform.
 *
 */
public class SerializedRecord extends Persistent {
	
	public volatile int offset;
	public volatile int limit;
	public volatile int total;
	public volatile boolean enabled = false; 
	public volatile String label = "";
	public volatile byte[] payload = new byte[0];
	

	/**
	 * Fields must be read in exactly the order serialize writes them. On an IOException, fields
	 * read before the failure keep their new values and the rest keep their old ones.
	 */
	public void deserialize(final byte[] bytes) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			DataInputStream dais = new DataInputStream(bis);

			version = dais.readInt();
			offset = dais.readInt();
			limit = dais.readInt();
			total = dais.readInt();
			enabled = dais.readBoolean();
			label = dais.readUTF();
			// The length prefix lets readFully take exactly the payload bytes, so a record with an
			// empty payload reads back as a zero-length array.
			int size = dais.readInt();
			payload = new byte[size];
			dais.readFully(payload);
			
			dais.close();
			bis.close();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public byte[] serialize() {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(bos);

			daos.writeInt(version);
			daos.writeInt(offset);
			daos.writeInt(limit);
			daos.writeInt(total);
			daos.writeBoolean(enabled);
			daos.writeUTF(label);
			daos.writeInt(payload.length);
			daos.write(payload);

			bytes = bos.toByteArray();
			
			daos.close();
			bos.close();

			return bytes;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Reached only when writing fails.
		return null;
	}

}
