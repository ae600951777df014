// Stands in for the vendor UI kit's plist Integer (shrunk to f_2; com.android.component.xml.plist,
// not served by any registry): hands on to dd-plist's NSNumber.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSNumber;

public class f_2 extends h_2 {

    f_2(NSNumber number) {
        super(number);
    }

    /** getValue */
    public int getValue_2() {
        return ((NSNumber) object).intValue();
    }
}
