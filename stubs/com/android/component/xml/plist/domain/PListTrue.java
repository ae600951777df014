// Stands in for the vendor UI kit's plist True (com.android.component.xml.plist, not
// served by any registry): a <true/> value; callers only test for the type.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSNumber;

public class PListTrue extends PListObject {

    PListTrue(NSNumber value) {
        super(value);
    }
}
