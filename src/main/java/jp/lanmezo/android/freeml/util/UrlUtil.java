/*
 * Supplies the API base URL for general and keygen requests; both getters return
 * APIConstant.BASE_URL, as nothing here reassigns either field.
 */
package jp.lanmezo.android.freeml.util;

import jp.lanmezo.android.freeml.constant.APIConstant;

public class UrlUtil {

    private static String freeml_api_url = APIConstant.BASE_URL;
    private static String freeml_api_keygen_url = APIConstant.BASE_URL;

    public static String getApiUrlKeygen() {
        return freeml_api_keygen_url;
    }

    public static String getApiUrl() {
        return freeml_api_url;
    }
}
