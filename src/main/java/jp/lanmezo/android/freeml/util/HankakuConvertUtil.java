package jp.lanmezo.android.freeml.util;

/**
 * 全角英数字・記号を半角に変換する
 */
public class HankakuConvertUtil {

    /**
     * Full-width ASCII forms (U+FF01 to U+FF5E) become their ASCII characters and the ideographic
     * space becomes a space, e.g. "ｔｅｓｔ＠ｅｘａｍｐｌｅ．ｊｐ" gives "test@example.jp". Other
     * characters are kept.
     */
    public static String getTextString(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\uFF01' && c <= '\uFF5E') {
                c = (char) (c - 0xFEE0);
            } else if (c == '\u3000') {
                c = ' ';
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
