package jp.lanmezo.android.freeml.util;

/**
 * Resource lookups through the application context.
 */
public class ResourceUtil {

    public static String getString(int resId) {
        return ApplicationUtil.getContext().getString(resId);
    }
}
