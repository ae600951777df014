// Stands in for the vendor UI kit's plist Array (com.android.component.xml.plist,
// not served by any registry): hands on to dd-plist's NSArray.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSArray;

public class PListArray extends PListObject {

    PListArray(NSArray array) {
        super(array);
    }

    public int size() {
        return ((NSArray) object).count();
    }

    public PListObject get(int index) {
        return wrap(((NSArray) object).objectAtIndex(index));
    }
}
