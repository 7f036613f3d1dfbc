package jp.lanmezo.android.freeml.db;

/**
 * MaxSequenceModelクラス(本体:DAO@MaxSequenceDAO)
 */
public class MaxSequenceModel {

}
