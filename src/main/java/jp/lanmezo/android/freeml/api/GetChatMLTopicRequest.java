/*
 * Requests chat-ML topics from the chatmltopics.jsonp endpoint and turns the response into a list
 * of ChatMLTopic objects for GetChatMLTopicRequestOnResult. getRequestParams supplies the
 * authentication values from ParamUtil, the local part, and a topic id when one was given.
 * onSuccess passes the text to handleResponse, which strips the JSONP assignment prefix, parses
 * the "topics" array with Gson and reports the whole list at once. Any parsing failure reports
 * false with a null list rather than a partial one, and request failures report the same false
 * result.
 */
package jp.lanmezo.android.freeml.api;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lanmezo.android.freeml.common.api.GetTextRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.UnicodeEscape;
import jp.lanmezo.android.freeml.vo.Author;
import jp.lanmezo.android.freeml.vo.ChatMLTopic;
import jp.lanmezo.android.freeml.vo.Icon;

public class GetChatMLTopicRequest extends GetTextRequest implements OnSuccessListener<String>, OnFailListener {

    /**
     * Optional; every report path checks it for null before calling it.
     */
    private GetChatMLTopicRequestOnResult getChatMLTopicRequestOnResult;

    public interface GetChatMLTopicRequestOnResult {
        void onGetChatMLTopicRequestResult(boolean success, List<ChatMLTopic> mlTopicList);
    }//end interface

    /**
     * @fn   setGetChatMLTopicRequestOnResult()
     * @brief GetChatMLTopicRequestの結果を受け取るクラスをセットしてもらう
     * @param getChatMLTopicRequestOnResult
     */
    public void setGetChatMLTopicRequestOnResult(GetChatMLTopicRequestOnResult getChatMLTopicRequestOnResult) {
        this.getChatMLTopicRequestOnResult = getChatMLTopicRequestOnResult;
    }//endof setGetChatMLTopicRequestOnResult()



    /**
     * Set once in the constructor and read by getRequestParams. A null or empty value leaves
     * topic_id out of the request.
     */
    String topicID;

    /**
     * @fn GetChatMLTopicRequest()
     * @brief コンストラクタ
     */
    public GetChatMLTopicRequest(String topicID) {
        super(APIConstant.BASE_URL + "chatmltopics.jsonp");
        // リクエスト処理を自身がリスナなのでこのクラスを渡す
        setListener(this, this);
        this.topicID = topicID;
    }//endof GetChatMLTopicRequest()

    /**
     * @fn getRequestParams()
     * @brief リクエストパラメータをセット
     * @return
     */
    @Override
    public Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        ParamUtil param = ParamUtil.getParams();
        String ai = param.getAi();
        String au = param.getAu();
        String ak = param.getAk();
        param.getAv();

        params.put("ai", ai);
        params.put("au", au);
        params.put("ak", ak);
        // local_part is always sent, whether or not a topic id was given.
        params.put("local_part",param.getLocalPart());

        if (topicID != null && topicID.length() > 0) {
            params.put("topic_id", topicID);
        }


        return params;
    }//endof getRequestParams()

    @Override
    public void onFail(BaseTypeRequest originRequest,
                       Response response) {
        if (getChatMLTopicRequestOnResult != null)//nullでなければ
            getChatMLTopicRequestOnResult.onGetChatMLTopicRequestResult(false, null);
    }//endof onFail()


    @Override
    public void onPrerequisiteFail(BaseTypeRequest originRequest,
                                   VolleyError prereqisiteError) {
        if (getChatMLTopicRequestOnResult != null)
            getChatMLTopicRequestOnResult.onGetChatMLTopicRequestResult(false, null);
    }//endof onPrerequisiteFail()


    @Override
    public void onSuccess(BaseTypeRequest baseRequest,
                          Response<String> response) {
        handleResponse(response.responseObject);
    }//endof  onSuccess()



    private void handleResponse(String strResponse) {
        // "var freeml = "を取る
        String repStr = strResponse.replace("var freeml = ", "");
        JsonObject jsonObject;
        JsonArray jsonArray;
        JsonParser parser = new JsonParser();
        try {
            jsonObject = parser.parse(repStr).getAsJsonObject();
            List<ChatMLTopic> mlTopiclList = new ArrayList<ChatMLTopic>();

            // If the "topics" key is missing, get returns null and the NullPointerException
            // handler reports failure.
            jsonArray = jsonObject.get("topics").getAsJsonArray();
            // An empty array skips the loop and still reports success with an empty list.
            if (jsonArray.size() > 0) {
                for (int i = 0, li = jsonArray.size(); i < li; i++) {
                    JsonObject json = jsonArray.get(i).getAsJsonObject();
                    ChatMLTopic item = new ChatMLTopic();

                    // This local shadows the topicID field for the rest of the loop body. get
                    // returns null for an absent key, so any required field missing from one item
                    // fails the whole response.
                    String topicID = json.get("topic_id").getAsString();
                    String subject = json.get("subject").getAsString();
                    String data = json.get("date").getAsString();
                    String body = json.get("body").getAsString();
                    String postTypeCode = json.get("post_type_code").getAsString();
                    String sequenceID = json.get("sequence").getAsString();

                    // photo_detail is optional; items without it keep an empty link rather than
                    // null.
                    String imageLink = "";
                    // ベースパターン（画像がないパターン）もあるのでチェックする
                    if (json.has("photo_detail")) {
                        imageLink = json.get("photo_detail").getAsString();
                    }

                    String ownTopic = json.get("own_topic").getAsString();

                    // author and its icon are optional objects. Without them the item has no
                    // author, or has an author with no icon.
                    JsonObject authorJson = json.getAsJsonObject("author");
                    if (authorJson != null) {
                        Author author = new Author();
                        // Only name, subject and body go through UnicodeEscape.convertString;
                        // email, status, date and the codes are stored as received.
                        author.setName(UnicodeEscape.convertString(authorJson.get("name").getAsString()));
                        author.setEmail(authorJson.get("email").getAsString());
                        author.setStatus(authorJson.get("status").getAsString());

                        JsonObject iconJson = authorJson.getAsJsonObject("icon");
                        if (iconJson != null) {
                            Icon icon = new Icon();
                            icon.setL(iconJson.get("l").getAsString());
                            icon.setS(iconJson.get("s").getAsString());
                            icon.setSs(iconJson.get("ss").getAsString());
                            author.setIcon(icon);
                        }

                        item.setAuthor(author);
                    }

                    String attCount = json.get("attachments_count").getAsString();

                    item.setTopicID(topicID);
                    item.setSubject(UnicodeEscape.convertString(subject));
                    item.setBody(UnicodeEscape.convertString(body));
                    item.setDate(data);
                    item.setPostType(postTypeCode);
                    item.setImageLink(imageLink);
                    item.setSequenceID(sequenceID);
                    // nullだとexceptionが発生してしまうのでtry catchで補足する。
                    int ac = 0;
                    try {
                        ac = Integer.parseInt(attCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    item.setAttachmentsCount(ac);
                    // nullだとexceptionが発生してしまうのでtry catchで補足する。
                    int ot = 0;
                    try {
                        ot = Integer.parseInt(ownTopic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    item.setOwnTopic(ot);

                    mlTopiclList.add(item);
                }//end of for loop.
            }// end of jsonobject count

            if (getChatMLTopicRequestOnResult != null)//nullでなければ
                getChatMLTopicRequestOnResult.onGetChatMLTopicRequestResult(true, mlTopiclList);
        } catch (JsonSyntaxException e) {
            // All three handlers print the trace and report false with a null list. Exception
            // comes last, so any other runtime failure during parsing ends up there too.
            e.printStackTrace();
            if (getChatMLTopicRequestOnResult != null)//nullでなければ
                getChatMLTopicRequestOnResult.onGetChatMLTopicRequestResult(false, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (getChatMLTopicRequestOnResult != null)//nullでなければ
                getChatMLTopicRequestOnResult.onGetChatMLTopicRequestResult(false, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (getChatMLTopicRequestOnResult != null)//nullでなければ
                getChatMLTopicRequestOnResult.onGetChatMLTopicRequestResult(false, null);
        }
    }//end of handleResponse

}//endof class
