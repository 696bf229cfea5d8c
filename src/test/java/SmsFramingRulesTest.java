/*
 * Checks the SMS text SmsSender2 builds and how MessageCodec reads it. A payload starts with a
 * two-character protocol prefix, and with "03" long text is split into parts. Each part's header
 * carries the count, the part number and a two-character id shared by all parts. MessageCodec
 * stores parts in TestRms until the last one arrives, then joins them in number order. Dynamic
 * proxies record what the sender sets on a TextMessage, so no real messaging connection is
 * involved.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;

/** SmsSender2's body and part framing, read back by MessageCodec. */
public class SmsFramingRulesTest {

    /**
     * Part header: "03", part count digit, part number digit, then a two-character id of digits or
     * lowercase letters.
     */
    private static final Pattern PART = Pattern.compile("03(\\d)(\\d)([0-9a-z]{2})");

    @Before
    public void stores() {
        // Clears the stores before each test, so parts stored by MessageCodec never leak into the
        // next test.
        TestRms.reset();
    }

    /** A MessageConnection whose newMessage gives a TextMessage keeping address and text. */
    private static MessageConnection connection() {
        // Every method except newMessage returns null. newMessage returns a TextMessage whose setX
        // calls store their argument under "X" and whose getX calls read it back, so getAddress
        // and getPayloadText return what the sender set.
        return (MessageConnection) proxy(MessageConnection.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                if (!m.getName().equals("newMessage")) return null;
                final Hashtable fields = new Hashtable();
                return proxy(TextMessage.class, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        String n = m.getName();
                        if (n.startsWith("set")) fields.put(n.substring(3), a[0]);
                        return n.startsWith("get") ? fields.get(n.substring(3)) : null;
                    }
                });
            }
        });
    }

    private static Object proxy(Class type, InvocationHandler h) {
        return Proxy.newProxyInstance(SmsFramingRulesTest.class.getClassLoader(), new Class[] { type }, h);
    }

    private static Account network(int type, String token, String name) {
        Account a = new Account(name, "");
        a.setNetwork(type);
        a.setToken(token);
        return a;
    }

    /**
     * Puts the text in the Message2's subject, gives it the recipients and server number
     * "5550100", and calls sendBody; the resulting payload is read from s.message.
     */
    private static SmsSender2 body(TestHost host, String text, Account... to) {
        Message2 m = new Message2();
        m.subject = text;
        m.recipients = to;
        SmsSender2 s = new SmsSender2(host, connection(), "5550100", false, m);
        s.sendBody();
        return s;
    }

    private static String repeat(char c, int n) {
        char[] a = new char[n];
        Arrays.fill(a, c);
        return new String(a);
    }

    /** The parts of a multi-part "03" payload, each checked against its header. */
    private static List<String> parts(String payload, int count, int chunk) {
        List<String> parts = new ArrayList<String>();
        Matcher m = PART.matcher(payload);
        String id = null;
        int at = 0;
        for (int i = 1; i <= count; i++) {
            // find(at) alone could match further along, so the start is also checked to equal at.
            assertTrue("part " + i + " header at " + at, m.find(at) && m.start() == at);
            assertEquals("part count", "" + count, m.group(1));
            assertEquals("part number", "" + i, m.group(2));
            if (id == null) id = m.group(3);
            assertEquals("one message id for all parts", id, m.group(3));
            int end = i == count ? payload.length() : at + 6 + chunk;
            parts.add(payload.substring(at, end));
            at = end;
        }
        return parts;
    }

    @Test
    public void shortBodyIsOnePartWithLengthFlagTextAndRecipients() {
        SmsSender2 s = body(new TestHost("03", "03"), "Hello",
                new Account("Alice", "5550111"), network(1, "42", "alice"));
        assertEquals("sms://5550100", s.message.getAddress());
        assertEquals("03" + "1" + "3" + "05" + "0" + "Hello" + "5550111;fb:42:05alice",
                s.message.getPayloadText());
    }

    @Test
    public void unicodeBodySetsFlagAndStaysOnePartUpTo67() {
        // The string length "1q" below is 1*36+26 = 62 in base 36.
        String text = "\u0416" + repeat('a', 61); // 1 + 2 + 1 + 62 + 1 recipient digit = 67
        SmsSender2 s = body(new TestHost("03", "03"), text, new Account("x", "7"));
        // A unicode body sets the flag character to "1" and stays in a single "031" part.
        assertEquals("031" + "3" + "1q" + "1" + text + "7", s.message.getPayloadText());
    }

    @Test
    public void unicodeTextOver67IsSplitIn61CharParts() {
        // encodeText is used directly, so the sender needs no message here.
        SmsSender2 s = new SmsSender2(new TestHost("03", "03"), connection(), "1", false, null);
        String text = repeat('\u0416', 68);
        // 68 unicode characters exceed 67, so they split into 61 + 7.
        List<String> p = parts(s.encodeText(text, true), 2, 61);
        assertEquals(repeat('\u0416', 61), p.get(0).substring(6));
        assertEquals(repeat('\u0416', 7), p.get(1).substring(6));
    }

    @Test
    public void plainTextUpTo157IsOnePart() {
        SmsSender2 s = new SmsSender2(new TestHost("03", "03"), connection(), "1", false, null);
        String text = repeat('a', 157);
        // 157 plain characters still fit in one part, which carries only "031" and no id.
        assertEquals("031" + text, s.encodeText(text, false));
    }

    @Test
    public void longPlainTextIsSplitIn147CharPartsAndReassembledOutOfOrder() {
        TestHost host = new TestHost("03", "03");
        SmsSender2 s = new SmsSender2(host, connection(), "1", false, null);
        StringBuilder b = new StringBuilder();
        // 300 characters of a repeating alphabet give 147 + 147 + 6, so the last part holds text
        // from index 294.
        for (int i = 0; i < 300; i++) b.append((char) ('a' + i % 26));
        String text = b.toString();
        List<String> p = parts(s.encodeText(text, false), 3, 147);
        assertEquals(text.substring(294), p.get(2).substring(6));

        MessageCodec codec = new MessageCodec(host);
        // Part 3 arrives first and then part 1; neither completes the message, so both are stored.
        for (String part : new String[] { p.get(2), p.get(0) }) {
            assertTrue(codec.isPart(part));
            SerializedRecord r = codec.parse(part);
            assertFalse("incomplete after part " + r.offset, codec.completesMessage(r));
            codec.store(r);
        }
        SerializedRecord last = codec.parse(p.get(1));
        // offset carries the part number and limit the part count.
        assertEquals(2, last.offset);
        assertEquals(3, last.limit);
        assertTrue(codec.completesMessage(last));
        assertEquals(text, codec.assemble(last));
        // Assembling deletes the stored parts of that message.
        assertEquals("stored parts deleted", 0, codec.getRecordCount());
    }

    @Test
    public void partsOfAnotherMessageIdDoNotCompleteAMessage() {
        MessageCodec codec = new MessageCodec(new TestHost("03", "03"));
        codec.store(codec.parse("0321a1first"));
        // Id "b2" differs from the stored "a1", so part 2 does not complete that message.
        assertFalse(codec.completesMessage(codec.parse("0322b2second")));
        // The same part with id "a1" finds its stored partner and completes the message.
        assertTrue(codec.completesMessage(codec.parse("0322a1second")));
    }

    @Test
    public void binaryPartsAreJoinedAsBytes() {
        MessageCodec codec = new MessageCodec(new TestHost("03", "03"));
        // Raw bytes follow the 6-byte header; part 2 is stored before part 1 arrives.
        byte[] one = { '0', '3', '2', '1', '0', 'z', 3, (byte) 0xff };
        byte[] two = { '0', '3', '2', '2', '0', 'z', 0 };
        assertTrue(codec.isPart(two));
        SerializedRecord r2 = codec.parse(two);
        assertEquals(35, r2.total);
        codec.store(r2);
        SerializedRecord r1 = codec.parse(one);
        assertTrue(codec.completesMessage(r1));
        Object whole = codec.assemble(r1);
        assertTrue(whole instanceof byte[]);
        // The result is part 1's bytes followed by part 2's, as a byte array rather than a String.
        assertArrayEquals(new byte[] { 3, (byte) 0xff, 0 }, (byte[]) whole);
    }

    @Test
    public void onePartMessageIsNotSpecialAndStartsAtItsType() {
        MessageCodec codec = new MessageCodec(new TestHost("03", "03"));
        assertFalse(codec.isPart("0313050Hello"));
        // A single-part payload loses "03" and its "1", so the text starts at the type character
        // "3".
        assertEquals("3050Hello", codec.stripPrefix("0313050Hello"));
        assertArrayEquals(new byte[] { '4', 9 }, codec.stripHeader(new byte[] { '0', '3', '1', '4', 9 }));
    }

    @Test
    public void otherProtocolOnlyPrefixesAndIsNeverSplit() {
        TestHost host = new TestHost("01", "01");
        String text = repeat('a', 200);
        // With host prefix "01", 200 characters are only prefixed, never split into parts.
        assertEquals("01" + text, new SmsSender2(host, connection(), "1", false, null).encodeText(text, false));
        MessageCodec codec = new MessageCodec(host);
        assertFalse(codec.isPart("0123"));
        assertEquals("23", codec.stripPrefix("0123"));
    }

    @Test
    public void protocol05ReplacesCharacters128To255() {
        SmsSender2 s = body(new TestHost("03", "05"), "caf\u00e9 \u00a4\u00e9", new Account("x", "7"));
        // With "05" the é becomes e and ¤ becomes ?, so the length is "07" for "cafe ?e".
        assertEquals("051" + "3" + "07" + "0" + "cafe ?e" + "7", s.message.getPayloadText());
    }

    @Test
    public void protocol03KeepsCharacters128To255() {
        SmsSender2 s = body(new TestHost("03", "03"), "caf\u00e9", new Account("x", "7"));
        // Under "03" é is kept, and the length is "04".
        assertEquals("031" + "3" + "04" + "0" + "caf\u00e9" + "7", s.message.getPayloadText());
    }

    @Test
    public void runWithoutPreparedMessageReportsOneFailure() {
        TestHost host = new TestHost("03", "03");
        // Neither sender has a prepared body; each run makes one report, a delivery report when
        // the boolean is false and a status report when it is true.
        new SmsSender2(host, connection(), "1", false, new Message2()).run();
        new SmsSender2(host, connection(), "1", true, null).run();
        assertEquals("delivery false [];status false [];", host.reports);
    }
}
