// Stands in for the vendor UI kit's plist handler (plist.PlistHandler, not served by any registry):
// holds the plist its parser read.
package plist;

import com.android.component.xml.plist.domain.h_2;

public class PlistHandler {

    Plist plist;

    public Plist getPlist() {
        return plist;
    }

    public static class Plist {

        private final h_2 root;

        Plist(h_2 root) {
            this.root = root;
        }

        public h_2 getRoot() {
            return root;
        }
    }
}
