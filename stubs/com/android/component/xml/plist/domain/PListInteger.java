// Stands in for the vendor UI kit's plist Integer (com.android.component.xml.plist,
// not served by any registry): hands on to dd-plist's NSNumber.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSNumber;

public class PListInteger extends PListObject {

    PListInteger(NSNumber number) {
        super(number);
    }

    public int getValue() {
        return ((NSNumber) object).intValue();
    }
}
