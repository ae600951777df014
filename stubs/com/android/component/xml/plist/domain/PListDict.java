// Stands in for the vendor UI kit's plist Dict (com.android.component.xml.plist, not
// served by any registry): hands on to dd-plist's NSDictionary.
package com.android.component.xml.plist.domain;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class PListDict extends PListObject {

    PListDict(NSDictionary dict) {
        super(dict);
    }

    public Map<String, PListObject> getConfigMap() {
        Map<String, PListObject> map = new LinkedHashMap<>();
        for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
            map.put(entry.getKey(), wrap(entry.getValue()));
        }
        return map;
    }

    /** The array under this key, or null when the key is missing. */
    public PListArray getConfigurationArray(String key) {
        NSObject value = ((NSDictionary) object).objectForKey(key);
        return value == null ? null : (PListArray) wrap(value);
    }
}
