/*
 * Maps a file extension to a MIME type: the extension is lower-cased, looked up in a fixed table,
 * then in the Android MimeTypeMap, and application/octet-stream is returned when neither knows it.
 * The result is never null.
 */
package jp.lanmezo.android.freeml.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 拡張子からMIMEタイプを取得する
 */
public class MimeTypeUtil {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Filled once by the static block when the class loads and only read afterwards; keys are
     * lower-case without a dot, matching what getMimeType passes in.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
    }

    /**
     * @param extension 拡張子（ドットなし、大文字小文字は問わない）
     * @return the type known for the extension, else the platform's, else application/octet-stream
     */
    public static String getMimeType(String extension) {
        // Locale.US keeps the lowering independent of the device locale, and a null extension
        // throws here. Example: "DOCX" becomes "docx" and is found in the table.
        String ext = extension.toLowerCase(Locale.US);
        String type = MIME_TYPES.get(ext);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type != null ? type : DEFAULT_MIME_TYPE;
    }
}
