// Stands in for the vendor UI kit's plist object base (PListObject;
// com.android.component.xml.plist, not served by any registry): wraps a dd-plist NSObject.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

public class PListObject {

    protected final NSObject object;

    PListObject(NSObject object) {
        this.object = object;
    }

    /** The kit type of a parsed value: dict, array, integer, true, or a plain object for the rest. */
    public static PListObject wrap(NSObject object) {
        if (object instanceof NSDictionary) {
            return new PListDict((NSDictionary) object);
        }
        if (object instanceof NSArray) {
            return new PListArray((NSArray) object);
        }
        if (object instanceof NSNumber && ((NSNumber) object).isInteger()) {
            return new PListInteger((NSNumber) object);
        }
        if (object instanceof NSNumber && ((NSNumber) object).isBoolean() && ((NSNumber) object).boolValue()) {
            return new PListTrue((NSNumber) object);
        }
        return new PListObject(object);
    }
}
