package jp.lanmezo.android.freeml.db;

/**
 * MailListCacheModelクラス
 */
public class MailListCacheModel {

}
