// Stands in for the vendor UI kit's plist Array (shrunk to a_2; com.android.component.xml.plist,
// not served by any registry): hands on to dd-plist's NSArray.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSArray;

public class a_2 extends h_2 {

    a_2(NSArray array) {
        super(array);
    }

    public int size() {
        return ((NSArray) object).count();
    }

    public h_2 get(int index) {
        return wrap(((NSArray) object).objectAtIndex(index));
    }
}
