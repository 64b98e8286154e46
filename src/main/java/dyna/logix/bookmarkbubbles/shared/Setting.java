/*
 * Key/value pair queued by PhoneWear. putData writes Boolean, Integer, String, Uri (as an asset)
 * and Long values, and skips values of any other type.
 */
package dyna.logix.bookmarkbubbles.shared;

public class Setting {
    public String key;
    public Object value;
    public Setting(String k,Object o){
        key=k;
        value=o;
    }
}
