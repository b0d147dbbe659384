/*
 * Plain holder for one owner row: numeric ID, owner code, first and last name and a tag string.
 * Values go in through the constructor or setters and the getters return them unchanged.
 * LocatorLinkTag builds one of these to store a newly linked tag.
 */
package velrenia.pass.Locator;

public class LocatorOwnerRecord {
    private int OwnerID;
    private String OwnerCode;
    private String OwnerFirstName;
    private String OwnerLastName;
    private String OwnerTag;

    public LocatorOwnerRecord() {

    }

    /**
     * Arguments map in order to ID, code, first name, last name and tag.
     */
    public LocatorOwnerRecord(int id, String c, String fn, String ln, String t) {
        OwnerID = id;
        OwnerCode = c;
        OwnerFirstName = fn;
        OwnerLastName = ln;
        OwnerTag = t;
    }

    public void setOwnerID(int _i) {
        this.OwnerID = _i;
    }

    public void setOwnerCode(String _c) {
        this.OwnerCode = _c;
    }

    public void setOwnerFirstName(String _f) {
        this.OwnerFirstName = _f;
    }

    public void setOwnerLastName(String _l) {
        this.OwnerLastName = _l;
    }

    /**
     * LocatorLinkTag treats an empty tag as an owner with no tag and calls length() on it, so
     * owners in search results need a non-null tag.
     */
    public void setOwnerTag(String _t) {
        this.OwnerTag = _t;
    }

    public int getOwnerID() {
        return this.OwnerID;
    }

    public String getOwnerCode() {
        return this.OwnerCode;
    }

    public String getOwnerFirstName() {
        return this.OwnerFirstName;
    }

    public String getOwnerLastName() {
        return this.OwnerLastName;
    }

    public String getOwnerTag() {
        return this.OwnerTag;
    }

}
