/*
 * Saves and clears account values kept as preference strings through FreemlPreferenceActivity.
 * saveWithBasic copies au, ak, localPart and email from the ParamUtil singleton, and
 * clearWithBasic writes null for the same four keys. Each other clear method calls clearWithBasic
 * first, then also nulls seqNum, ml_title, or both.
 */
package jp.lanmezo.android.freeml.common;

import jp.lanmezo.android.freeml.FreemlPreferenceActivity;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;

public class ParamStorageManager {

    public void saveWithBasic(){
        ParamUtil paramUtil = ParamUtil.getSingleton();
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "au", paramUtil.getAu());
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "ak", paramUtil.getAk());
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "localPart", paramUtil.getLocalPart());
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "email", paramUtil.getEmail());
    }

    public void clearWithBasicAndTitle(){
        clearWithBasic();
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "ml_title", null);
    }

    public void clearWithBasicAndSeqNumAndTitle(){
        clearWithBasic();
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "seqNum", null);
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "ml_title", null);
    }

    public void clearWithBasicAndSeqNum(){
        clearWithBasic();
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "seqNum", null);
    }

    /**
     * The keys here match the ones saveWithBasic writes, so this clear resets every value a save
     * stored.
     */
    public void clearWithBasic(){
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "au", null);
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "ak", null);
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "localPart", null);
        FreemlPreferenceActivity.setString( ApplicationUtil.getContext(), "email", null);
    }
}
