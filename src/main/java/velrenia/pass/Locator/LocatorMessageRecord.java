/*
 * Plain holder for one queued message row: an ID, a command string, raw byte data, a time stamp
 * string and a transmit error text. Values go in through the constructor or setters and come back
 * through the getters with no checks.
 */
package velrenia.pass.Locator;

public class LocatorMessageRecord {
    private int MessageID;
    private String MessageCommand;
    private byte[] MessageData;
    private String MessageDT;
    private String MessageTransmitError;

    public LocatorMessageRecord() {

    }

    /**
     * Arguments map in order to ID, command, data, time stamp and transmit error.
     */
    public LocatorMessageRecord(int i, String c, byte[] d, String dt, String txe) {
        MessageID = i;
        MessageCommand = c;
        MessageData = d;
        MessageDT = dt;
        MessageTransmitError = txe;
    }

    public void setMessageID(int _i) {
        this.MessageID = _i;
    }

    public void setMessageCommand(String _c) {
        this.MessageCommand = _c;
    }

    /**
     * The array reference is kept as passed, so later changes by the caller show through, and
     * getMessageData returns that same array.
     */
    public void setMessageData(byte[] _d) {
        this.MessageData = _d;
    }

    public void setMessageDT(String _dt) {
        this.MessageDT = _dt;
    }

    public void setMessageTransmitError(String _e) {
        this.MessageTransmitError = _e;
    }


    public int getMessageID() {
        return this.MessageID;
    }

    public String getMessageCommand() {
        return this.MessageCommand;
    }

    public byte[] getMessageData() {
        return this.MessageData;
    }

    public String getMessageDT() {
        return this.MessageDT;
    }

    public String getMessageTransmitError() {
        return this.MessageTransmitError;
    }
}
