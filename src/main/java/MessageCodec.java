import java.io.ByteArrayOutputStream;

/**
 * MessageCodec: reads the framing that SmsSender2.encodeText writes, on the incoming
 * protocol (the host's getInProtocol). The payload starts with the two-char protocol prefix.
 * On "03" and "05" a one-part message goes on with "1" and the text, and each part of a
 * longer one with the part count and the part number (one decimal digit each), the message
 * id (two base 36 chars) and its chunk. Other protocols put the text right after the prefix.
 * Text and binary payloads are framed alike.
 *
 * Parts are kept in the "Parts" record store as SerializedRecords (offset = part number,
 * limit = part count, total = message id, enabled = text payload, payload = chunk bytes)
 * until the message is whole.
 */
public class MessageCodec extends RecordStoreAccess {

    private SmsHost host;

    public MessageCodec(SmsHost host) {
        this.host = host;
        open("Parts");
    }

    /** Does the incoming protocol split long messages into parts? */
    private boolean isSplit() {
        String protocol = host.getInProtocol();
        return "03".equals(protocol) || "05".equals(protocol);
    }

    private static String textOf(Object payload, int from, int to) {
        if (payload instanceof String) {
            return ((String) payload).substring(from, to);
        }
        return new String((byte[]) payload, from, to - from);
    }

    /** Is the payload one part of a multi-part message? */
    public boolean isPart(Object payload) {
        return isSplit() && !textOf(payload, 2, 3).equals("1");
    }

    /** The part record of a multi-part payload. */
    public SerializedRecord parse(Object payload) {
        SerializedRecord record = new SerializedRecord();
        record.limit = Integer.parseInt(textOf(payload, 2, 3));
        record.offset = Integer.parseInt(textOf(payload, 3, 4));
        record.total = parseBase36(textOf(payload, 4, 6));
        if (payload instanceof String) {
            record.enabled = true;
            record.payload = stringToBytes(((String) payload).substring(6));
        } else {
            record.payload = stripBytes((byte[]) payload, 6);
        }
        return record;
    }

    /** The stored parts of the record's message. */
    private ObjectList storedParts(SerializedRecord record) {
        ObjectList parts = new ObjectList();
        byte[][] records = getAllRecords();
        for (int i = 0; i < records.length; i++) {
            SerializedRecord part = new SerializedRecord();
            part.deserialize(records[i]);
            if (part.total == record.total && part.limit == record.limit) {
                parts.add(part);
            }
        }
        return parts;
    }

    private static SerializedRecord partAt(ObjectList parts, int number) {
        for (int i = 0; i < parts.size(); i++) {
            SerializedRecord part = (SerializedRecord) parts.get(i);
            if (part.offset == number) return part;
        }
        return null;
    }

    /** True when this part completes its message: every other part is already stored. */
    public boolean completesMessage(SerializedRecord record) {
        ObjectList parts = storedParts(record);
        for (int i = 1; i <= record.limit; i++) {
            if (i != record.offset && partAt(parts, i) == null) return false;
        }
        return true;
    }

    public int store(SerializedRecord record) {
        return addItem(record);
    }

    /**
     * Joins the parts of the record's message in order, deletes the stored ones, and returns
     * the whole text (a String) or bytes (a byte[]).
     */
    public Object assemble(SerializedRecord record) {
        ObjectList parts = storedParts(record);
        for (int i = 0; i < parts.size(); i++) {
            deleteRecord(((SerializedRecord) parts.get(i)).version);
        }
        parts.insert(0, record);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 1; i <= record.limit; i++) {
            byte[] chunk = partAt(parts, i).payload;
            whole.write(chunk, 0, chunk.length);
        }
        if (record.enabled) {
            return bytesToString(whole.toByteArray());
        }
        return whole.toByteArray();
    }

    /** The text of a one-part message, from its type char on. */
    public String stripPrefix(String payload) {
        return payload.substring(isSplit() ? 3 : 2);
    }

    /** The bytes of a one-part message, from its type byte on. */
    public byte[] stripHeader(byte[] payload) {
        return stripBytes(payload, isSplit() ? 3 : 2);
    }

    private static byte[] stripBytes(byte[] payload, int from) {
        byte[] rest = new byte[payload.length - from];
        System.arraycopy(payload, from, rest, 0, rest.length);
        return rest;
    }
}
