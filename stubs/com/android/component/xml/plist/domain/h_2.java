// Stands in for the vendor UI kit's plist object base (PListObject, shrunk to h_2;
// com.android.component.xml.plist, not served by any registry): wraps a dd-plist NSObject.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

public class h_2 {

    protected final NSObject object;

    h_2(NSObject object) {
        this.object = object;
    }

    /** The kit type of a parsed value: dict, array, integer, true, or a plain object for the rest. */
    public static h_2 wrap(NSObject object) {
        if (object instanceof NSDictionary) {
            return new d_2((NSDictionary) object);
        }
        if (object instanceof NSArray) {
            return new a_2((NSArray) object);
        }
        if (object instanceof NSNumber && ((NSNumber) object).isInteger()) {
            return new f_2((NSNumber) object);
        }
        if (object instanceof NSNumber && ((NSNumber) object).isBoolean() && ((NSNumber) object).boolValue()) {
            return new l_2((NSNumber) object);
        }
        return new h_2(object);
    }
}
