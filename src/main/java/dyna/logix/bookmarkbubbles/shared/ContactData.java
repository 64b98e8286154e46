/*
 * Holds the fields of one contact that PhoneWear.putData writes into a data item at wP.contact
 * plus index.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.net.Uri;

public class ContactData {
    public int color;
    public int size;
    public String index;
    public String name;
    public String does;
    public Uri icon;
    /**
     * The argument order is index, name, does, size, icon, color.
     */
    public ContactData(String i,String n,String s,int ss,Uri ii,int c){
        index=i;
        name=n;
        does=s;
        size=ss;
        icon=ii;
        color=c;
    }
}
