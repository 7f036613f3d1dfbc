package jp.lanmezo.android.freeml.constant;

public class Constants {

    /**
     * このアプリのGoogle Playのページ
     */
    public static final String GOOGLE_PLAY_URL = "market://details?id=jp.lanmezo.android.freeml";
}
