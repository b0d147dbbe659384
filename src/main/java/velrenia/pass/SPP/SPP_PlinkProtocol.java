package velrenia.pass.SPP;

import velrenia.pass.Helpers.IntentHelperFunctions;

import java.nio.charset.Charset;

/*
Plink frames spoken with the desktop: 0x01 [SOM] message [EOM]
 */

public class SPP_PlinkProtocol {

    // One byte per character both ways, so a <len> counted in characters is also the byte count.
    private static final Charset PLINK_CHARSET = Charset.forName("ISO-8859-1");

    //wrap a message into a plink frame
    public byte[] PrepareMessage(String message) {
        return ConcatArrays(new byte[]{0x01}, "[SOM]".getBytes(PLINK_CHARSET), message.getBytes(PLINK_CHARSET), "[EOM]".getBytes(PLINK_CHARSET));
    }

    //get the message from between [SOM] and [EOM] of a whole frame
    public String DecodeMessagePacket(byte[] frame) {
        String packet = new String(frame, PLINK_CHARSET);
        return packet.substring(packet.indexOf("[SOM]") + 5, packet.lastIndexOf("[EOM]"));
    }

    //the frame that opens a session, the desktop answers with its banner
    public byte[] InitiateLink() {
        return PrepareMessage("<CONNECT>");
    }

    //JOIN ARRAYS
    public static byte[] ConcatArrays(byte[] first, byte[]... rest) {
        return IntentHelperFunctions.ConcatArrays(first, rest);
    }
}
