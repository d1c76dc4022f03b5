/*
 * Builds the argument text of a JavaScript call: stringifyParametersForJavaScript turns each Java
 * string into a literal, and join puts the literals between separators.
 */
package lu.aldeza.common.utils;

public class StringUtils {

    /**
     * Joins the parts with the separator, e.g. {"'a'", "'b'"} and "," give "'a','b'".
     */
    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    /**
     * Makes each parameter a single-quoted JavaScript string literal, escaping the characters that
     * would end or break it: backslash, quote and line breaks. A null parameter gives null.
     */
    public static String[] stringifyParametersForJavaScript(String... parameters) {
        String[] literals = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == null) {
                // The unquoted keyword, so the page receives null rather than the text "null".
                literals[i] = "null";
                continue;
            }
            StringBuilder sb = new StringBuilder("'");
            // Each character is copied or escaped, e.g. it's becomes 'it\'s' and a newline becomes
            // a backslash followed by n.
            for (char c : parameters[i].toCharArray()) {
                switch (c) {
                    case '\\': sb.append("\\\\"); break;
                    case '\'': sb.append("\\'"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    // U+2028 and U+2029 end a string literal in JavaScript engines before ES2019,
                    // so they are escaped like newlines.
                    case '\u2028': sb.append("\\u2028"); break;
                    case '\u2029': sb.append("\\u2029"); break;
                    // Double quotes and all other characters pass unchanged, since only a single
                    // quote can close the literal.
                    default: sb.append(c);
                }
            }
            literals[i] = sb.append("'").toString();
        }
        return literals;
    }
}
