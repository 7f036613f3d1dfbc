/*
 * Obtains an access key by sending email, password and a device id to the keygen.njson endpoint.
 * It reports a Keygen holding the key, user id, name and icon URLs to GetKeyGenRequestOnResult.
 * The constructor builds the parameter map once through createParams, and getRequestParams returns
 * that same map on every call. handleResponse reads only the first element of the top-level JSON
 * array. Failures in the request or in parsing report false with a null Keygen.
 */
package jp.lanmezo.android.freeml.api;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.android.freeml.common.api.GetTextRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.vo.Icon;
import jp.lanmezo.android.freeml.vo.Keygen;

public class GetKeyGenRequest extends GetTextRequest implements OnSuccessListener<String>, OnFailListener {

    private GetKeyGenRequestOnResult getKeyGenRequestOnResult;

    public interface GetKeyGenRequestOnResult {
        void onGetKeyGenRequestResult(boolean success, Keygen keyGen);
    }//end interface

    /**
     * @fn   setGetKeyGenRequestOnResult()
     * @brief GetKeyGenRequestの結果を受け取るクラスをセットしてもらう
     * @param getKeyGenRequestOnResult
     */
    public void setGetKeyGenRequestOnResult(GetKeyGenRequestOnResult getKeyGenRequestOnResult) {
        this.getKeyGenRequestOnResult = getKeyGenRequestOnResult;
    }//endof setGetKeyGenRequestOnResult()

    //メンバ変数
    private Keygen mKeygen;
    /**
     * The device id actually sent, kept so that the parsed Keygen can carry the same value.
     */
    private String mAndroidID;

    /**
     * @fn GetKeyGenRequest()
     * @brief コンストラクタ
     */
    public GetKeyGenRequest(String email, String password, String androidID) {
        super(APIConstant.BASE_URL + "keygen.njson");
        // リクエスト処理を自身がリスナなのでこのクラスを渡す
        setListener(this, this);

        createParams(email, password, androidID);

    }//endof GetKeyGenRequest()

    /**
     * Built once in createParams and returned by reference from getRequestParams, so changes made
     * through the returned map persist into later requests.
     */
    Map<String, String> params;

    /**
     * @fn   createParams()
     * @brief createParams
     * @param email    email
     * @param password パスワード
     * @param androidID AndroidのID
     */
    private void createParams(String email,String password,String androidID) {

        // The Keygen is created here, before any response arrives, and handleResponse fills it in
        // later.
        mKeygen = new Keygen();

        params = new HashMap<String, String>();
        params.put("ai", "3");

        // 開発機は取得出来ないので定数で
        if (androidID == null) {
            // When androidID is null a fixed id is substituted. Both branches store the chosen id
            // in mAndroidID, which is sent as "au" and later copied into the Keygen.
            mAndroidID = "89014103211118510729";
        } else {
            mAndroidID = androidID;
        }
        params.put("au", mAndroidID);
        params.put("email", email);
        params.put("password", password);

        params.put("user_id", "1");

    }//endof createParams()

    /**
     * @fn getRequestParams()
     * @brief リクエストパラメータをセット
     * @return
     */
    @Override
    public Map<String, String> getRequestParams() {
        return params;
    }//endof getRequestParams()

    @Override
    public void onFail(BaseTypeRequest originRequest,
                       Response response) {
        if (getKeyGenRequestOnResult != null)//nullでなければ
            getKeyGenRequestOnResult.onGetKeyGenRequestResult(false, null);
    }//endof onFail()


    @Override
    public void onPrerequisiteFail(BaseTypeRequest originRequest,
                                   VolleyError prereqisiteError) {
        if (getKeyGenRequestOnResult != null)
            getKeyGenRequestOnResult.onGetKeyGenRequestResult(false, null);
    }//endof onPrerequisiteFail()


    @Override
    public void onSuccess(BaseTypeRequest baseRequest,
                          Response<String> response) {
        handleResponse(response.responseObject);
    }//endof  onSuccess()



    private void handleResponse(String strResponse) {
        JsonArray jsonArray;
        JsonParser parser = new JsonParser();
        try {
            jsonArray = parser.parse(strResponse).getAsJsonArray();

            Icon icon = new Icon();
            // An empty array skips the filling step, so success is reported with a Keygen whose
            // fields were never set.
            if (jsonArray.size() > 0) {
                JsonObject json = jsonArray.get(0).getAsJsonObject();

                // keysection
                String key = json.get("key").getAsString();
                String userId = json.get("user_id").getAsString();
                String name = json.get("name").getAsString();

                // Unlike GetChatMLTopicRequest, the icon is required here. A missing icon object
                // throws NullPointerException, which the RuntimeException handler below turns into
                // a false result.
                JsonObject iconJson = json.getAsJsonObject("icon");
                String sizeL = iconJson.get("l").getAsString();
                String sizeS = iconJson.get("s").getAsString();
                String sizeSS = iconJson.get("ss").getAsString();

                mKeygen.setAndroidId(mAndroidID);
                mKeygen.setKey(key);
                mKeygen.setUserId(userId);
                mKeygen.setName(name);

                icon.setL(sizeL);
                icon.setS(sizeS);
                icon.setSs(sizeSS);

                mKeygen.setIcon(icon);
            }// end of jsonobject count

            if (getKeyGenRequestOnResult != null)//nullでなければ
                getKeyGenRequestOnResult.onGetKeyGenRequestResult(true, mKeygen);
        } catch (JsonSyntaxException e) {
            // JsonSyntaxException is itself a RuntimeException, so both handlers give the same
            // false result; this first one separates only malformed text.
            if (getKeyGenRequestOnResult != null)//nullでなければ
                getKeyGenRequestOnResult.onGetKeyGenRequestResult(false, null);
        } catch (RuntimeException e) {
            if (getKeyGenRequestOnResult != null)//nullでなければ
                getKeyGenRequestOnResult.onGetKeyGenRequestResult(false, null);
        }
    }//end of handleResponse

}//endof class
