/*
 * Parses a brace-delimited text form of a map into a HashMap, such as
 * {a=int:5,b=x,c=long[1,2],d=<x,y>,e={f=g}}. The public parse handles null or empty input, and the
 * private parse then walks the char array from left to right. nextToken finds the next unquoted
 * delimiter, tok cuts out and unquotes the text between two positions, and assertChar rejects
 * unexpected characters. convert and toArray turn typed tokens into numbers, primitive arrays or
 * lists. No state is kept between calls.
 */
package com.zalnoren.util.pcommands;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MapParser {
    private MapParser() {
        super();
    }

    /**
     * Null or empty input gives a new empty map. Any other text must start with '{' and end with
     * '}', or assertChar throws IllegalArgumentException.
     */
    static Map<String, ?> parse(String s) {
        if (s == null || s.length() == 0) return new HashMap<String, Object>(2);
        return parse(s.toCharArray(), 0, s.length() - 1);
    }

    private static Map<String, ?> parse(char[] data, int startPos, int endPos) {
        Map<String, Object> ret = new HashMap<String, Object>();

        assertChar(data, startPos, "{");
        assertChar(data, endPos, "}");

        List<Object> elements = new ArrayList<Object>();
        // Each pass reads one entry of the form key=type plus value. end stops on the delimiter
        // that closed the entry, so i = end + 1 starts the next key.
        for (int i = startPos + 1, end; i < endPos; i = end + 1) {
            String type = null;
            String key = null;
            Object val = null;
            elements.clear();

            // key
            end = nextToken(data, i, endPos, "=");
            assertChar(data, end, "=");
            key = tok(data, i, end);

            // type
            i = end + 1;
            end = nextToken(data, i, endPos, ",:[]{}<>");
            assertChar(data, end, ",:[]{}<>");
            type = tok(data, i, end);

            // The delimiter after the second token picks the value form. ',' or the closing brace
            // means the token itself is a string value, ':' a scalar of that type, '[' a typed
            // array, '<' a list and '{' a nested map.
            switch (data[end]) {
            case ',':
                val = type;
                type = "string";
                break;
            case ':':
                // The scalar runs to the next comma or to endPos, which is why assertChar also
                // accepts '}' for the last entry.
                end = nextToken(data, i = end + 1, endPos, ",");
                assertChar(data, end, ",}");
                val = convert(type, tok(data, i, end));
                break;
            case '[':
                do {
                    end = nextToken(data, i = end + 1, endPos, ",]");
                    assertChar(data, end, ",]}");
                    val = convert(type, tok(data, i, end));
                    elements.add(val);
                } while (data[end] != ']');

                // toArray unboxes the converted elements, so {a=int[1,2]} yields int[]{1,2} rather
                // than a list of Integer.
                val = toArray(type, elements);
                break;
            case '{':
                i = end;
                // The nested map ends at the first unquoted '}', and the recursive call checks
                // both of its braces.
                end = nextToken(data, i + 1, endPos, "}");
                val = parse(data, i, end);
                break;
            case '<':
                do {
                    end = nextToken(data, i = end + 1, endPos, ",>");
                    assertChar(data, end, ",>}");
                    val = convert(type, tok(data, i, end));
                    elements.add(val);
                } while (data[end] != '>');

                val = new ArrayList<Object>(elements);
                break;
            default:
                if (end == endPos) {
                    val = type;
                    type = "string";
                    break;
                }

                throw new IllegalArgumentException("Unexpected character detected at position " + end + " -> "
                        + data[i]);
            }

            ret.put(key, val);
            // After a closing bracket, brace or angle bracket, end moves on to the following
            // comma, or to endPos, so that the next key starts after it.
            switch (data[end]) {
            case '>':
            case ']':
            case '}':
                end = nextToken(data, end, endPos, ",");
                break;
            }
        }
        return ret;
    }

    /**
     * end is exclusive. A token wrapped in single quotes loses the quotes but keeps its inner
     * spaces, while an unquoted token is trimmed. Either way, escaped quotes become plain quotes.
     */
    private static String tok(char[] data, int start, int end) {
        while (data[start] == ' ' || data[start] == '\t')
            start++;

        String sb;
        // "'" we trim the quote
        if (data[start] == '\'' && data[end - 1] == '\'') {
            start++;
            end--;
            sb = new String(data, start, end - start);
        } else {
            sb = new String(data, start, end - start).trim();
        }

        return sb.replace("\\'", "'");
    }

    private static int nextToken(char[] data, int startPos, int endPos, String delimiters) {
        boolean quote = false;
        int i = startPos;
        boolean start = true;
        char old = '_';
        for (i = startPos; i < endPos; i++) {
            char ch = data[i];

            // spaces, and tabs until the first space, are skipped
            if (ch == ' ' || ch == '\t' && start) {
                start = false;
                continue;
            }

            // An unescaped single quote toggles quote mode, and delimiters inside quotes are
            // ignored. The method returns endPos when it finds no delimiter.
            if (ch == '\'' && old != '\\') {
                quote = !quote;
            }

            if (!quote && delimiters.indexOf(ch) != -1) {
                return i;
            }
            old = ch;
        }

        return i;
    }

    private static void assertChar(char[] data, int pos, String expected) {
        char ch = data[pos];
        if (expected.indexOf(ch) == -1) {
            throw new IllegalArgumentException("Invalid char detected @ position " + pos + ". Expected character(s) '"
                    + expected + "', actual '" + data[pos] + "'");
        }
    }

    /**
     * Types other than the six numeric names yield a String[]. Array.set unboxes each Integer,
     * Long and so on into the primitive array.
     */
    private static Object toArray(String type, List<?> val) {
        Object array;
        int size = val.size();
        if ("int".equals(type)) {
            array = new int[size];
        } else if ("byte".equals(type)) {
            array = new byte[size];
        } else if ("short".equals(type)) {
            array = new short[size];
        } else if ("long".equals(type)) {
            array = new long[size];
        } else if ("double".equals(type)) {
            array = new double[size];
        } else if ("float".equals(type)) {
            array = new float[size];
        } else {
            array = new String[size];
        }

        for (int i = 0; i < size; i++) {
            Array.set(array, i, val.get(i));
        }
        return array;
    }

    /**
     * The "null" type discards the value. decode accepts hex and octal, so int:0x10 gives 16 and
     * int:010 gives 8.
     */
    private static Object convert(String type, String val) {
        if ("null".equals(type)) {
            return null;
        }
        if ("int".equals(type)) {
            return Integer.decode(val);
        }
        if ("byte".equals(type)) {
            return Byte.decode(val);
        }
        if ("short".equals(type)) {
            return Short.decode(val);
        }
        if ("long".equals(type)) {
            return Long.decode(val);
        }
        if ("double".equals(type)) {
            return new Double(val);
        }
        if ("float".equals(type)) {
            return new Float(val);
        }

        // it is string
        return val;
    }
}
