/*
 * Reads the app's package name, version name and version code from PackageManager, using an
 * application context taken once when the class is initialized. Version lookups share
 * getPackageInfo, which returns null on failure; the version name then falls back to a string
 * resource and the version code to zero.
 */
package jp.lanmezo.android.freeml.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.lanmezo.android.freeml.R;

public class PackageUtil {

    private static final String TAG = PackageUtil.class.getSimpleName();
    private static final int DEFAULT_VER_CODE = 0;
    
    private static final Context APP_CONTEXT;

    static {
        // Read once in the static initializer, so ApplicationUtil must already hold a context when
        // this class is first used.
        APP_CONTEXT = ApplicationUtil.getContext();
    }
    
    public static final String getPackageName() {
        return APP_CONTEXT.getPackageName();
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : ResourceUtil.getString(R.string.version_not_found);
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : DEFAULT_VER_CODE;
    }

    /**
     * A NameNotFoundException is logged and turned into null, which both version getters map to
     * their fallback values.
     */
    private static PackageInfo getPackageInfo() {
    	Context context = APP_CONTEXT;
    	
        PackageInfo info = null;
        PackageManager manager = context.getPackageManager();
        try {
            info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "getPackageInfo:"+e.getMessage());
        }
        return info;
    }

}
