// Stands in for the vendor UI kit's plist handler (plist.PlistHandler, not served by any registry):
// holds the plist its parser read.
package plist;

import com.android.component.xml.plist.domain.PListObject;

public class PlistHandler {

    Plist plist;

    public Plist getPlist() {
        return plist;
    }

    public static class Plist {

        private final PListObject root;

        Plist(PListObject root) {
            this.root = root;
        }

        public PListObject getRoot() {
            return root;
        }
    }
}
