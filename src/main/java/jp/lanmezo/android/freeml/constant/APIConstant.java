package jp.lanmezo.android.freeml.constant;

public class APIConstant {

    /**
     * Base URL of the web API, ending with '/'. A setting: the system property "freeml.api" if set,
     * else the local stand-in server on this machine.
     */
    public static final String BASE_URL = System.getProperty("freeml.api", "http://127.0.0.1:18080/api/");
}
