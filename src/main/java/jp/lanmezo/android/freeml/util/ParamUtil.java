/*
 * Holds one process-wide set of request parameters: credentials and device keys filled by init or
 * initWithoutKeygen, plus mailing-list and album values that callers set and read through
 * accessors. The single instance and a ParamStorageManager are both created when the nested holder
 * class is first loaded, so every caller shares the same mutable fields with no locking.
 * Credential getters return null until one of the two init methods has run.
 */
package jp.lanmezo.android.freeml.util;

import android.content.Context;

import jp.lanmezo.android.freeml.common.ParamStorageManager;
import jp.lanmezo.android.freeml.vo.Account;
import jp.lanmezo.android.freeml.vo.Keygen;

public class ParamUtil {
    private String au; //Android IDの情報
    private String ak; //アクセスキーの情報
    private String av; //バージョン情報
    private String email;  //メールアドレスの情報
    private String password;  //パスワード情報
    private String userId;

    private String localPart;
    private String mlName;
    private String seqNum;
    private String albumTitle;
    private String mlc_album_id;
    /**
     * Constant value returned by getAi; it has no setter.
     */
    private final String ai = "3";

    //singleton
    private ParamUtil() {}

    /**
     * The JVM initializes this holder only on the first getSingleton, getParams or
     * getStorageManager call, which gives lazy, thread-safe creation of both objects without
     * explicit synchronization.
     */
    private static class ParamUtilHolder {
        private static ParamUtil instance = new ParamUtil();
        private static ParamStorageManager paramStorageManager = new ParamStorageManager();
    }

    public static ParamUtil getSingleton() {
        return ParamUtilHolder.instance;
    }

    public ParamStorageManager getStorageManager() {
        return ParamUtilHolder.paramStorageManager;
    }

    /**
     * Returns the same shared instance as getSingleton.
     */
    @Deprecated
    public static ParamUtil getParams() {
        return ParamUtilHolder.instance;
    }

    /**
     * Decrypts the stored password before any assignment, so if decryption throws, no field
     * changes and earlier values stay in place; otherwise au, ak and userId come from the keygen
     * while email and password come from the account.
     */
    public void init(Account account, String deviceId, Context context, Keygen keygen) throws Exception {
        String password = EncryptUtil.decrypt(account.getPassword());

        this.au = keygen.getAndroidId();
        this.ak = keygen.getKey();

        this.userId = keygen.getUserId();

        this.email = account.getEmail();
        this.password = password;
        this.av = Utils.getVersionName(context);
    }

    /**
     * Same sequence as init, but ak and userId come from the account and au comes from deviceId.
     */
    public void initWithoutKeygen(Account account, String deviceId, Context context) throws Exception {
        String password = EncryptUtil.decrypt(account.getPassword());

        // A fixed literal is used for au when deviceId is null.
        this.au = (deviceId == null) ? "890141032111185ra10729" : deviceId;
        this.ak = account.getKey();
        this.userId = account.getUserId();

        this.email = account.getEmail();
        this.password = password;
        this.av = Utils.getVersionName(context);
    }

    public String getAu() {
        return au;
    }

    public void setAu(String au) {
        this.au = au;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getAv() {
        return av;
    }

    public void setAv(String av) {
        this.av = av;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public String getLocalPart() {
        return localPart;
    }

    public void setLocalPart(String localPart) {
        this.localPart = localPart;
    }

    public String getMlName() {
        return mlName;
    }

    public void setMlName(String mlName) {
        this.mlName = mlName;
    }

    public String getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(String seqNum) {
        this.seqNum = seqNum;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getMlc_album_id() {
        return mlc_album_id;
    }

    public void setMlc_album_id(String mlc_album_id) {
        this.mlc_album_id = mlc_album_id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAi() {
        return ai;
    }
}
