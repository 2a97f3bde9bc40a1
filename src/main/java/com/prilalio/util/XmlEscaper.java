/*
 * Replaces the characters &, < and > with XML entities and back, and joins strings with a
 * delimiter.
 */
package com.prilalio.util;

import java.util.List;

public class XmlEscaper {

    /**
     * The two arrays are parallel: XML_ENTITIES[j] is the entity for XML_CHARS[j].
     */
    static final char[] XML_CHARS    = { '&',     '<',    '>'    };
    static final String[] XML_ENTITIES = { "&amp;", "&lt;", "&gt;" };

    /**
     * Each character is looked up in XML_CHARS and swapped for the entity at the same index, while
     * quotes pass through; e.g. "a<b & c" becomes "a&lt;b &amp; c".
     */
    public static String escape(String input) {

        int len = input.length();
        int numChars = XML_CHARS.length;
        StringBuilder s = new StringBuilder(len + 1024);

        for (int i = 0; i < len; ++i) {
            char c = input.charAt(i);
            boolean handled = false;
            for (int j = 0; j < numChars; ++j) {
                if (c == XML_CHARS[j]) {
                    s.append(XML_ENTITIES[j]);
                    handled = true;
                    break;
                }
            }
            if (!handled) {
                s.append(c);
            }
        }

        return s.toString();

    }

    /**
     * Undoes escape. The entities are replaced last to first, so "&amp;" goes last and an
     * escaped "&amp;lt;" comes back as "&lt;".
     */
    public static String unescape(String input) {
        for (int j = XML_ENTITIES.length - 1; j >= 0; --j)
            input = input.replace(XML_ENTITIES[j], String.valueOf(XML_CHARS[j]));
        return input;
    }

    public static String join(List strings, String delim) {
        // Every element must be a String, or toArray throws ArrayStoreException.
        return join((String[])strings.toArray(new String[0]), delim);
    }

    /**
     * An empty array gives an empty result; otherwise delim goes only between elements, e.g.
     * {"a","b","c"} with ", " gives "a, b, c".
     */
    public static String join(String[] strings, String delim) {
        if (strings.length == 0)
            return "";
        StringBuilder sb = new StringBuilder(strings[0]);
        for (int i = 1; i < strings.length; ++i) {
            sb.append(delim);
            sb.append(strings[i]);
        }
        return sb.toString();
    }

}
