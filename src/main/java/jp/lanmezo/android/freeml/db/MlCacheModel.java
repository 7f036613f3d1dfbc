package jp.lanmezo.android.freeml.db;

/**
 * MlCacheModelクラス(本体:DAO@MlCacheDAO)
 */
public class MlCacheModel {

}
