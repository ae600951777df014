// Stands in for the vendor UI kit's plist True (shrunk to l_2; com.android.component.xml.plist, not
// served by any registry): a <true/> value; callers only test for the type.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSNumber;

public class l_2 extends h_2 {

    l_2(NSNumber value) {
        super(value);
    }
}
