/*
 * Collects the values of one attribute from an XML string by streaming it through an
 * XmlPullParser. Every start tag in the document, at any depth, is checked for an attribute of the
 * given name, and each value found is appended in document order. Elements without the attribute
 * add nothing, so a document that lacks it gives an empty list.
 */
package com.ralsadex.smart_home.communication_lib.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParselUtil {

    /**
     * @return the values of the attribute on the document's elements, in document order
     */
    public static List<String> parseAtttibute(String xml, String name) throws XmlPullParserException, IOException {
        List<String> values = new ArrayList<String>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
        // The parser starts at the start of the document, so the first next() already yields the
        // root element's start tag, which is then checked like any other.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // A null namespace matches the attribute by its plain name.
                String value = parser.getAttributeValue(null, name);
                if (value != null) {
                    values.add(value);
                }
            }
            // Malformed input makes next() throw XmlPullParserException, which leaves this method
            // and discards the values gathered so far.
            eventType = parser.next();
        }
        return values;
    }
}
