// Stands in for the vendor UI kit's plist parser (plist.PlistParser, not served by any registry):
// parses XML plist text with dd-plist and gives the root to its handler.
package plist;

import com.android.component.xml.plist.domain.PListObject;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;

public class PlistParser {

    private PlistHandler handler;

    public void setHandler(PlistHandler handler) {
        this.handler = handler;
    }

    public PlistHandler getHandler() {
        return handler;
    }

    public void parse(String xml) throws Exception {
        handler.plist = new PlistHandler.Plist(PListObject.wrap(PropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8))));
    }
}
