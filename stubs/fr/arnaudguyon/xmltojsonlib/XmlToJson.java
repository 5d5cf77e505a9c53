// Stand-in for fr.arnaudguyon.xmltojsonlib.XmlToJson (not served by any registry here). Written
// from the SDK's calls: new XmlToJson.Builder(xml).build().toJson(). A real conversion on the
// platform's XmlPullParser.
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Converts an XML document to JSON. The root element becomes the single key of the result. An
 * element becomes a JSON object of its attributes and child elements; repeated child names are
 * gathered into an array; the text of an element with attributes or children goes under
 * {@value #CONTENT}; an element with only text becomes that text. All values are strings. For
 * example {@code <resources><string name="a">A</string><string name="b">B</string></resources>}
 * gives {@code {"resources":{"string":[{"name":"a","content":"A"},{"name":"b","content":"B"}]}}}.
 */
public class XmlToJson {

    /** Key of an element's text when it also has attributes or children. */
    public static final String CONTENT = "content";

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    /**
     * @return the converted document; an empty object when the XML could not be parsed.
     */
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Builds the conversion of one XML text.
     */
    public static class Builder {
        private final String xml;

        /** @param xml the XML document. */
        public Builder(String xml) {
            this.xml = xml;
        }

        /** @return the conversion. */
        public XmlToJson build() {
            JSONObject result = new JSONObject();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                int event = parser.next();
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                    event = parser.next();
                }
                if (event == XmlPullParser.START_TAG) {
                    result.put(parser.getName(), readElement(parser));
                }
            } catch (XmlPullParserException | IOException | JSONException | RuntimeException e) {
                result = new JSONObject();
            }
            return new XmlToJson(result);
        }

        /**
         * Reads the element the parser is on, up to and including its end tag.
         */
        private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
            JSONObject element = new JSONObject();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            boolean hasChildren = false;
            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    hasChildren = true;
                    String name = parser.getName();
                    Object child = readElement(parser);
                    Object existing = element.opt(name);
                    if (existing == null) {
                        element.put(name, child);
                    } else if (existing instanceof JSONArray) {
                        ((JSONArray) existing).put(child);
                    } else {
                        element.put(name, new JSONArray().put(existing).put(child));
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("unexpected end of document");
                }
            }
            if (!hasChildren && element.length() == 0) {
                return text.toString();
            }
            String trimmed = text.toString().trim();
            if (!trimmed.isEmpty()) {
                element.put(CONTENT, hasChildren ? trimmed : text.toString());
            }
            return element;
        }
    }
}
