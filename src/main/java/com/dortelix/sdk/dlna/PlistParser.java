/*
 * Turns XML property list bytes into Java objects: the first element under the root becomes the
 * result, decoded recursively, with dict giving a HashMap, array an ArrayList, integer a Long,
 * real a Double, true and false a Boolean, and any other tag its text. parse casts that top value
 * to a map, so a plist whose top value is not a dict throws ClassCastException.
 */
package com.dortelix.sdk.dlna;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Reads an XML property list (dict, array, string, integer, real, true, false) into maps and lists. */
public final class PlistParser {
    private PlistParser() {}

    @SuppressWarnings("unchecked")
    public static java.util.Map<String, Object> parse(byte[] plist) throws XmlParseException {
        Element root = XmlUtils.parseXml(new String(plist, Charset.forName("UTF-8"))).getDocumentElement();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (java.util.Map<String, Object>) value((Element) node);
            }
        }
        // A root with no element child yields an empty map.
        return new HashMap<String, Object>();
    }

    private static Object value(Element element) {
        String tag = element.getTagName();
        if (tag.equals("dict")) {
            java.util.Map<String, Object> map = new HashMap<String, Object>();
            // Each non-key element takes the most recent key: a value before any key lands under
            // null, and a repeated key keeps the last value.
            String key = null;
            for (Element child : children(element)) {
                if (child.getTagName().equals("key")) {
                    key = child.getTextContent();
                } else {
                    map.put(key, value(child));
                }
            }
            return map;
        }
        if (tag.equals("array")) {
            List<Object> list = new ArrayList<Object>();
            for (Element child : children(element)) {
                list.add(value(child));
            }
            return list;
        }
        if (tag.equals("integer")) {
            // Whitespace is trimmed first; non-numeric text throws NumberFormatException out of
            // parse.
            return Long.valueOf(element.getTextContent().trim());
        }
        if (tag.equals("real")) {
            return Double.valueOf(element.getTextContent().trim());
        }
        if (tag.equals("true") || tag.equals("false")) {
            // The tag name itself is the value, so an empty true element gives Boolean true.
            return Boolean.valueOf(tag);
        }
        // Any other tag, string included, returns its text content unchanged.
        return element.getTextContent();
    }

    /**
     * Keeps only element children, skipping the text, whitespace and comment nodes between them.
     */
    private static List<Element> children(Element element) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
