package jp.lanmezo.android.freeml.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class UnicodeEscape {

    /**
     * エンコードする
     *
     * @param s エンコードする文字列
     * @return エンコード後の文字列を返す
     */
    public static String encode(final String s) {

        if (s == null) {
            return null;
        }

        // Each escaped char takes six output chars, so this capacity covers the worst case.
        StringBuilder sb = new StringBuilder(s.length() * 6);
        for (char c : s.toCharArray()) {
            if (c == '_'
                    || ('0' <= c && c <= '9')
                    || ('a' <= c && c <= 'z')
                    || ('A' <= c && c <= 'Z')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }

        }

        return sb.toString();
    }

    /**
     * デコードする
     *
     * @param s デコードする文字列
     * @return デコード後の文字列を返す
     */
    public static String decode(final String s) {

        if (s == null) {
            return null;
        }

        Matcher matcher = Pattern.compile("\\\\u[0-9a-f]{4}").matcher(s);
        StringBuffer sb = new StringBuffer(s.length());
        while (matcher.find()) {
            int z = 0;
            for (char c : matcher.group().substring(2, 6).toCharArray()) {
                z = z << 4;
                if (97 <= c && c <= 102) {
                    z += c - 97 + 10;
                } else {
                    z += c - 48;
                }
            }

            // quoteReplacement keeps a decoded '$' or '\' from being read as replacement syntax.
            matcher.appendReplacement(sb, Matcher.quoteReplacement("" + (char) (z)));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * htmlの特殊文字コードを文字に置き換え
     *
     * @param html
     * @return 変換した文字列
     */

    public static String convertString(String html) {

        return StringEscapeUtils.unescapeHtml4(html);
    }

    /**
     * 特殊文字をコードに置き換え
     *
     * @param html
     * @return 変換した文字列
     */

    public static String escapeString(String html) {

        // Empty input returns null, not an empty string.
        if (html == null || html.length() <= 0) {
            return null;
        }
        return StringEscapeUtils.escapeHtml4(html);
    }


}
