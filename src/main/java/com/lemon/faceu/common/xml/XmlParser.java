package com.lemon.faceu.common.xml;

import android.util.Xml;

import com.lemon.faceu.sdk.utils.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Flattens an XML document into a map from element paths to their text: in
 * {@code <faceu><camera><num>2</num></camera></faceu>} the key ".faceu.camera.num" holds "2".
 */
public class XmlParser {

    /**
     * @param xml the document
     * @param rootTag the document's root element; null when any root will do
     * @param keyPrefix put before every key; null for none
     * @return the map, or null when the document does not parse or its root is another element
     */
    public static Map<String, String> parse(String xml, String rootTag, String keyPrefix) {
        if (xml == null) {
            return null;
        }
        String prefix = keyPrefix == null ? "" : keyPrefix;
        Map<String, String> result = new HashMap<>();
        LinkedList<String> path = new LinkedList<>();
        StringBuilder text = new StringBuilder();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // The root is checked at the first start tag only, when the path is still
                    // empty.
                    if (path.isEmpty() && rootTag != null && !rootTag.equals(parser.getName())) {
                        Logger.e("XmlParser", "root is %s, not %s", parser.getName(), rootTag);
                        return null;
                    }
                    path.add(parser.getName());
                    // Text is reset at every start and end tag, so a parent keeps only the text
                    // after its last child: <a>x<b>y</b>z</a> gives ".a.b" = "y" and ".a" = "z".
                    text.setLength(0);
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    String value = text.toString().trim();
                    // Elements with only whitespace, or none, get no key.
                    if (!value.isEmpty()) {
                        StringBuilder key = new StringBuilder(prefix);
                        // With keyPrefix "p" the key is "p.faceu.camera.num".
                        for (String name : path) {
                            key.append('.').append(name);
                        }
                        // A repeated path keeps the last value.
                        result.put(key.toString(), value);
                    }
                    path.removeLast();
                    text.setLength(0);
                }
            }
        } catch (Exception e) {
            Logger.e("XmlParser", "parse failed, " + e.getMessage());
            // Any parse error discards the keys gathered so far.
            return null;
        }
        return result;
    }
}
