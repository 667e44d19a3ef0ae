// Stand-in for the app's own backend (it can't be had): its settings, read from the app's strings_api.xml.
package jp.co.renbezo.stub.server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in backend (part of the stand-in server for the app's own backend, which can't be had):
 * the app's server settings, read from the same string resources the app reads
 * (src/main/res/values/strings_api.xml), so that the server and the app agree on port, paths and keys.
 */
final class Settings {

    /** Default location, relative to the project folder. */
    static final String DEFAULT_FILE = "src/main/res/values/strings_api.xml";

    private final Map<String, String> values = new HashMap<>();

    Settings(File file) {
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element e = (Element) strings.item(i);
                values.put(e.getAttribute("name"), e.getTextContent());
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** The value of the string resource with this name; a name the file lacks is an error. */
    String get(String name) {
        String v = values.get(name);
        if (v == null) {
            throw new IllegalArgumentException("no setting " + name);
        }
        return v;
    }

    /** Request key: api_request_key_&lt;name&gt;. */
    String rq(String name) {
        return get("api_request_key_" + name);
    }

    /** Response key: api_response_key_&lt;name&gt;. */
    String rs(String name) {
        return get("api_response_key_" + name);
    }

    /** Path part of a URL setting (what follows host and port). */
    String pathOf(String name) {
        String url = get(name);
        int p = url.indexOf("://");
        int slash = url.indexOf('/', p < 0 ? 0 : p + 3);
        return slash < 0 ? "/" : url.substring(slash);
    }
}
