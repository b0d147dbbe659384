/*
 * Checks the Plink framing: a message is the byte 0x01, then "[SOM]", the body in ISO-8859-1, then
 * "[EOM]", and decoding strips that frame off again.
 */
package velrenia.pass.SPP;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SPP_PlinkProtocolTest {

    private final SPP_PlinkProtocol plink = new SPP_PlinkProtocol();

    /**
     * Builds the expected frame on its own, without the class under test, so both encoder and
     * decoder are checked against it.
     */
    private static byte[] frame(String body) {
        byte[] text = ("[SOM]" + body + "[EOM]").getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[text.length + 1];
        out[0] = 0x01;
        System.arraycopy(text, 0, out, 1, text.length);
        return out;
    }

    @Test
    public void framesAndRoundTrip() {
        assertArrayEquals(frame("USERS|x"), plink.PrepareMessage("USERS|x"));
        assertArrayEquals(frame("<CONNECT>"), plink.InitiateLink());
        String msg = "caf\u00e9 [data] \u00ff";
        byte[] f = plink.PrepareMessage(msg);
        // 1 + 5 + 13 + 5 = 24 bytes, because ISO-8859-1 gives é and ÿ one byte each.
        assertEquals(1 + 5 + msg.length() + 5, f.length);
        // The brackets in "[data]" do not cut the decoded body short.
        assertEquals(msg, plink.DecodeMessagePacket(f));
        assertEquals("", plink.DecodeMessagePacket(plink.PrepareMessage("")));
        assertEquals("CBDO FUSION SERVER VER 1", plink.DecodeMessagePacket(frame("CBDO FUSION SERVER VER 1")));
    }
}
