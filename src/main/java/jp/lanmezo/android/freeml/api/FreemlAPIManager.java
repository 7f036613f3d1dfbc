/*
 * Wraps a JSON-over-HTTP mailing-list API as static calls. Each call builds a query URL, fetches
 * or posts it through FreemlHttpClient, and copies the returned JSON onto value objects such as
 * Keygen, ML, Mail, Member, TopicInfo and the share-photo types. Every network call except
 * getKeygen reads the shared credentials ai, au and ak from the ParamUtil singleton, and most also
 * read the current list's local part, so ParamUtil must hold valid values before those calls are
 * made. Responses are JSON arrays whose first object carries the payload. An empty array gives
 * null, an empty list or an empty holder, depending on the method. Missing required keys raise
 * JSONException from org.json, while a few helpers catch parse errors and return partial or empty
 * results.
 */
package jp.lanmezo.android.freeml.api;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.UrlUtil;
import jp.lanmezo.android.freeml.vo.Action;
import jp.lanmezo.android.freeml.vo.Attachment;
import jp.lanmezo.android.freeml.vo.Author;
import jp.lanmezo.android.freeml.vo.Icon;
import jp.lanmezo.android.freeml.vo.Keygen;
import jp.lanmezo.android.freeml.vo.ML;
import jp.lanmezo.android.freeml.vo.Mail;
import jp.lanmezo.android.freeml.vo.Member;
import jp.lanmezo.android.freeml.vo.SharePhoto;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbum;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbumListWithDefault;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbumSimple;
import jp.lanmezo.android.freeml.vo.SharePhotoDetail;
import jp.lanmezo.android.freeml.vo.SharePhotoDetailsComment;
import jp.lanmezo.android.freeml.vo.Topic;
import jp.lanmezo.android.freeml.vo.TopicInfo;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FreemlAPIManager {

    /**
     * Log tag passed to Logger.d in getKeygen and getSpecifiedMlList; the other methods log under
     * their own literal tag instead.
     */
    private static final String TAG = "FreemlAPIManager";
    
	/**
	 * Credential exchange that needs no ParamUtil state: the email and password travel on the
	 * query string, and the key in the response is what the other calls later send as ak. Returns
	 * null when the response array is empty; a missing key, name or icon entry throws
	 * JSONException.
	 */
	public static Keygen getKeygen(String email, String password, String accountid) throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrlKeygen() + "keygen.njson?");
		url.append("ai=");
		url.append("3");
		
		// When the caller passes no account id, a fixed default is sent as au, and that same value
		// is stored on the returned Keygen as its Android id.
		if (accountid == null) accountid =  "89014103211118510729";
		Logger.d(TAG, "email::::::::::::::::" + email);
        // Encoding as UTF-8 keeps characters such as '@', '+' and '&' in the address from being
        // read as query syntax; the decode on the next line only rebuilds the text for the debug
        // log.
        String tmpEmail = URLEncoder.encode(email, "UTF-8");
        Logger.d(TAG, "email::::::::::::::::" + URLDecoder.decode(tmpEmail, "UTF-8"));
		
		url.append("&au=" + accountid);
		url.append("&email=" + tmpEmail);
		// The password gets the same UTF-8 encoding, so a password containing '&' or '=' cannot
		// split into extra parameters.
		url.append("&password=" + URLEncoder.encode(password, "UTF-8"));
		url.append("&user_id=1");
		
		String json = FreemlHttpClient.getJsonData(url.toString());
		JSONArray jsonArray = new JSONArray(json);
		
		if (jsonArray.length() > 0) {
			Keygen keygen = new Keygen();
			keygen.setAndroidId(accountid);
			
			JSONObject obj = (JSONObject)jsonArray.get(0);
			
			keygen.setKey(obj.getString("key"));
			// user_id is optional in the response: if the key is absent, getString throws, the
			// empty catch keeps "", and the Keygen is still returned.
			String userId = "";
			try {
				userId = obj.getString("user_id");
			} catch (Exception e) {
				
			}
			keygen.setUserId(userId);
			keygen.setName(obj.getString("name"));
			
			// An icon object with all three size keys l, s and ss is required; if any of them is
			// missing, the whole login result is lost to a JSONException.
			JSONObject iconJson = obj.getJSONObject("icon");
			if (iconJson != null) {
				Icon icon = new Icon();
				icon.setL(iconJson.getString("l"));
				icon.setS(iconJson.getString("s"));
				icon.setSs(iconJson.getString("ss"));
				keygen.setIcon(icon);
			}
			
			return keygen;
		}
		
		return null;
	}
	
	/**
	 * Posts a message to the list named by ParamUtil's local part as a multipart request. The
	 * credentials go in the query string and the content goes in body parts. Each text argument
	 * becomes a part only when it is non-null, so a null inReplyTo, path, subject or body simply
	 * omits that field. Note that path is sent as reply_to and inReplyTo as in_reply_to.
	 */
	public static void postTopic(String inReplyTo, String path, String subject, String body,List<Attachment> attachments) throws Exception {
		try {
			ParamUtil param = ParamUtil.getParams();
			String ai = param.getAi();
			String au = param.getAu();
			String ak = param.getAk();
			String localPart = param.getLocalPart();

			StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "post.njson?");
			url.append("ai=");
			url.append(ai);
			url.append("&au=");
			url.append(au);
			url.append("&ak=");
			url.append(ak);
            
    		MultipartEntity reqEntity = new MultipartEntity();
    		
    		// The list address part "to" is taken from ParamUtil rather than from an argument, so
    		// the post goes to whichever list is current at call time.
    		if (localPart != null) {
                StringBody to = new StringBody(String.valueOf(localPart));
                reqEntity.addPart("to", to);
    		}

    		if (inReplyTo != null) {
                StringBody in_reply_to = new StringBody(String.valueOf(inReplyTo));
                reqEntity.addPart("in_reply_to", in_reply_to);
    		}
    		if (path != null) {
    			StringBody reply_to = new StringBody(path);
                reqEntity.addPart("reply_to", reply_to);
    		}
    		if (subject != null) {
    			StringBody subject_body = new StringBody(subject);
                reqEntity.addPart("subject", subject_body);
    		}
    		if (body != null) {
                StringBody body_body = new StringBody(String.valueOf(body));
                reqEntity.addPart("body", body_body);    		
    		}
    		
    		// Attachment parts are numbered from 1 in list order, so a list of three items yields
    		// attachment1, attachment2 and attachment3. Each part uses the item's title as its
    		// file name and its bytes as content. A null list sends no attachments, and each
    		// item's getData must be non-null because ByteArrayInputStream reads the array's
    		// length.
    		int i=0;
    		if (attachments != null) {
    			int size = attachments.size();
    			for (i=0; i<size; i++) {
	    			Attachment attach = attachments.get(i);
	    			byte[] data = attach.getData();
	    			
	    			ByteArrayInputStream bi1 = new ByteArrayInputStream(data);
		            String title = attach.getTitle();
	    			InputStreamBody paramAttachment1 = new InputStreamBody(bi1, title);
	    			reqEntity.addPart("attachment" + (i+1), paramAttachment1);
    			}
    		}
    		
    		// The response entity is only written to the debug log. The method returns nothing, so
    		// the caller learns of failures only through exceptions thrown while building or
    		// sending the request.
    		HttpEntity entity = FreemlHttpClient.postMultiPart(reqEntity, url.toString());
    		
    		if(entity != null) {
    			DebugLog.d(EntityUtils.toString(entity));
    		}
    		
		}catch(Throwable e) {
			android.util.Log.e("freeml", e.getMessage(), e);
			throw e;
		}
		
		return;
	}
	
	/**
	 * Same endpoint and credential handling as postTopic, but the subject is always the fixed
	 * literal below, and no reply fields or attachments are sent; a null body omits the body part.
	 */
	public static void postInvite(String body) throws Exception {
		try {
			ParamUtil param = ParamUtil.getParams();
			String ai = param.getAi();
			String au = param.getAu();
			String ak = param.getAk();
			String localPart = param.getLocalPart();

			StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "post.njson?");
			url.append("ai=");
			url.append(ai);
			url.append("&au=");
			url.append(au);
			url.append("&ak=");
			url.append(ak);
            
    		MultipartEntity reqEntity = new MultipartEntity();
    		
    		if (localPart != null) {
                StringBody to = new StringBody(String.valueOf(localPart));
                reqEntity.addPart("to", to);
    		}

			StringBody subject_body = new StringBody("@招待");
            reqEntity.addPart("subject", subject_body);

    		if (body != null) {
                StringBody body_body = new StringBody(String.valueOf(body));
                reqEntity.addPart("body", body_body);    		
    		}
    		
    		HttpEntity entity = FreemlHttpClient.postMultiPart(reqEntity, url.toString());
    		
    		if(entity != null) {
    			android.util.Log.d("freeml", EntityUtils.toString(entity));
    		}
    		
		}catch(Throwable e) {
			android.util.Log.e("freeml", e.getMessage(), e);
			throw e;
		}
		
		return;
	}
	
	/**
	 * Fetches the lightweight album list (id and title only) for the current list.
	 */
	public static ArrayList<SharePhotoAlbumSimple> getSharePhotoAlbumListSimple() throws Exception {
		
		// Network errors from getJsonData propagate because the fetch sits outside the try block,
		// but parse errors are caught. On a parse error the stack trace is printed and the albums
		// added so far are returned; for example, a bad third entry yields a list of two.
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "mlcalbums_simple.njson?");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&local_part=");
		url.append(localPart);
		String json = FreemlHttpClient.getJsonData(url.toString());
		
		ArrayList<SharePhotoAlbumSimple> albumSimple = new ArrayList<SharePhotoAlbumSimple>();
		try {			
			JSONArray jsonArray = new JSONArray(json);
			if (jsonArray.length() > 0) {
				
				// Albums sit under the "album" key of the first array element; a response with an
				// empty outer array yields an empty list rather than null.
				JSONArray jsonArray2 = jsonArray.getJSONObject(0).getJSONArray("album");
				for(int i=0;i<jsonArray2.length();i++){
					SharePhotoAlbumSimple albumSimples = new SharePhotoAlbumSimple();
					JSONObject jsonobj2 = jsonArray2.getJSONObject(i);
					albumSimples.setMlc_album_id(jsonobj2.getString("mlc_album_id"));
					albumSimples.setTitle(jsonobj2.getString("title"));
					albumSimple.add(albumSimples);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return albumSimple;
	}
	
	
	/**
	 * Fills one SharePhotoAlbumListWithDefault holder from the first array element. Page is
	 * appended to the URL unencoded, so it must already be query-safe (a number string in
	 * practice). An empty response array returns the holder with none of its setters called.
	 */
	public static SharePhotoAlbumListWithDefault getSharePhoto (String page) throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "mlcalbums.njson?size=s&");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&local_part=");
		url.append(localPart);
		url.append("&page="+page);
		String json = FreemlHttpClient.getJsonData(url.toString());
		
		SharePhotoAlbumListWithDefault sharePhotoAlbum = new SharePhotoAlbumListWithDefault();
		JSONArray jsonArray = new JSONArray(json);
		if (jsonArray.length() > 0) {
			JSONObject jsonobj = jsonArray.getJSONObject(0);
			
			// Each of the four fields is read through its own helper, and every helper catches its
			// own parse error. A missing default_album therefore still leaves the album list and
			// share rule code filled in.
			sharePhotoAlbum.setAlbumList(getAlbumList(jsonobj));
			sharePhotoAlbum.setDefaultMlcAlbumId(getDefaultAlbumId(jsonobj));
			sharePhotoAlbum.setDefaultTitle(getDefaultTitle(jsonobj));
			sharePhotoAlbum.setShareRuleCode(getShareRuleCode(jsonobj));
		}
		
		return sharePhotoAlbum;
	}
	
	/**
	 * JSON parse
	 * default_album.mlc_album_idの取得
	 * @param jsonobj JSONObject
	 * @return default_album.mlc_album_id
	 */
	private static String getDefaultAlbumId(JSONObject jsonobj) {
		// A missing default_album object or mlc_album_id key prints the stack trace and yields "",
		// never null.
		try {
			return jsonobj.getJSONObject("default_album").getString("mlc_album_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * JSON parse
	 * default_album.titleの取得
	 * @param jsonobj JSONObject
	 * @return default_album.title
	 */
	private static String getDefaultTitle(JSONObject jsonobj) {
		try {
			// A missing default_album object or title key yields "" in the same way.
			return jsonobj.getJSONObject("default_album").getString("title");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * JSON parse
	 * share_setting.share_rule_codeの取得
	 * @param jsonobj JSONObject
	 * @return share_setting.share_rule_code
	 */
	private static String getShareRuleCode(JSONObject jsonobj) {
		try {
			// A missing share_setting object or share_rule_code key yields "".
			return jsonobj.getJSONObject("share_setting").getString("share_rule_code");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * JSON parse
	 * アルバムリストの取得
	 * @param jsonobj JSONObject
	 * @return アルバムリスト
	 */
	private static ArrayList<SharePhotoAlbum> getAlbumList(JSONObject jsonobj) {
		// The first album whose image object or any required key is missing stops the loop. The
		// albums parsed before it are kept and returned, and an absent "album" array yields an
		// empty list.
		ArrayList<SharePhotoAlbum> albumList = new ArrayList<SharePhotoAlbum>();
		try {
			JSONArray jsonArray2 = jsonobj.getJSONArray("album");
			for(int i=0;i<jsonArray2.length();i++){
				SharePhotoAlbum sharePhotoAlbum = new SharePhotoAlbum();
				JSONObject jsonobj2 = jsonArray2.getJSONObject(i);
				sharePhotoAlbum.setMlc_album_id(jsonobj2.getString("mlc_album_id"));
				sharePhotoAlbum.setTitle(jsonobj2.getString("title"));
				sharePhotoAlbum.setPhoto_count(jsonobj2.getString("photo_count"));
				sharePhotoAlbum.setUpdate_time(jsonobj2.getString("update_time"));
				sharePhotoAlbum.setFile_name(jsonobj2.getJSONObject("image").getString("file_name"));
				sharePhotoAlbum.setHeight(jsonobj2.getJSONObject("image").getString("height"));
				sharePhotoAlbum.setWidth(jsonobj2.getJSONObject("image").getString("width"));
				albumList.add(sharePhotoAlbum);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return albumList;
	}
	
	/**
	 * Lists the photos of one album page, requesting the m image size. Unlike the album helpers,
	 * nothing here catches parse errors, so one photo missing a key such as comment_count or
	 * image.width makes the whole call throw. album_id and page are appended unencoded.
	 */
	public static ArrayList<SharePhoto> getSharePhotolist (String album_id, String page) throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "mlcphotos.njson?size=m&");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&local_part=");
		url.append(localPart);
		url.append("&album_id="+album_id);
		url.append("&page="+page);
		String json = FreemlHttpClient.getJsonData(url.toString());
		
		ArrayList<SharePhoto> sharePhotoList = new ArrayList<SharePhoto>();
		
		JSONArray jsonArray = new JSONArray(json);
		if (jsonArray.length() > 0) {
			JSONObject jsonobj = jsonArray.getJSONObject(0);
			JSONArray jsonArray3 = jsonobj.getJSONArray("photo");			
			
			
			for(int i=0;i<jsonArray3.length();i++){
				SharePhoto sharePhoto = new SharePhoto();
				JSONObject jsonobj3 = jsonArray3.getJSONObject(i);
				sharePhoto.setMlc_photo_id(jsonobj3.getString("mlc_photo_id"));
				sharePhoto.setTitle(jsonobj3.getString("title"));
				sharePhoto.setComment_count(jsonobj3.getString("comment_count"));
				sharePhoto.setInsert_time(jsonobj3.getString("insert_time"));
				sharePhoto.setNickname(jsonobj3.getString("nickname"));
				sharePhoto.setFile_name(jsonobj3.getJSONObject("image").getString("file_name"));
				sharePhoto.setHeight(jsonobj3.getJSONObject("image").getString("height"));
				sharePhoto.setWidth(jsonobj3.getJSONObject("image").getString("width"));
				sharePhotoList.add(sharePhoto);
			}
		}
		
		return sharePhotoList;
	}
	
	/**
	 * Returns a list holding at most one SharePhotoDetail: an empty one for an empty response
	 * array, one element otherwise.
	 */
	public static ArrayList<SharePhotoDetail> getSharePhotoDetail (String mlc_photo_id) throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "mlcphotodetail.njson?");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&local_part=");
		url.append(localPart);
		url.append("&photo_id="+mlc_photo_id);
		String json = FreemlHttpClient.getJsonData(url.toString());
		
		ArrayList<SharePhotoDetail> sharePhotoDetailsList = new ArrayList<SharePhotoDetail>();
		
		JSONArray jsonArray = new JSONArray(json);
		if (jsonArray.length() > 0) {
			JSONObject jsonobj = jsonArray.getJSONObject(0);
			// Every field comes from the "contents" object. The user, prev_image, next_image, page
			// and image objects are all required, so a photo with no previous or next image in the
			// response fails the whole call unless the server still sends those objects.
			JSONObject jsonobj2 = jsonobj.getJSONObject("contents");
			
			SharePhotoDetail sharePhotoDetails = new SharePhotoDetail();
			sharePhotoDetails.setMlc_album_id(jsonobj2.getString("mlc_album_id"));
			sharePhotoDetails.setMlc_photo_id(jsonobj2.getString("mlc_photo_id"));
			sharePhotoDetails.setMlc_icon_s(jsonobj2.getString("mlc_icon_s"));
			sharePhotoDetails.setMlc_photo_name(jsonobj2.getString("mlc_photo_name"));
			sharePhotoDetails.setDescription(jsonobj2.getString("description"));
			sharePhotoDetails.setComment_count(jsonobj2.getString("comment_count"));
			sharePhotoDetails.setTags(jsonobj2.getString("tags"));
			sharePhotoDetails.setInsert_time(jsonobj2.getString("insert_time"));	
			sharePhotoDetails.setUser_id(jsonobj2.getJSONObject("user").getString("user_id"));
			sharePhotoDetails.setNickname(jsonobj2.getJSONObject("user").getString("nickname"));
			sharePhotoDetails.setUsericon(jsonobj2.getJSONObject("user").getString("icon"));
			sharePhotoDetails.setPrev_mlc_photo_id(jsonobj2.getJSONObject("prev_image").getString("mlc_photo_id"));
			sharePhotoDetails.setNext_mlc_photo_id(jsonobj2.getJSONObject("next_image").getString("mlc_photo_id"));
			sharePhotoDetails.setPrev_pageCount(jsonobj2.getJSONObject("page").getString("prev_page"));
			sharePhotoDetails.setNext_pageCount(jsonobj2.getJSONObject("page").getString("next_page"));
			// Display dimensions and size come from the "l" entry of image, while the
			// original_image entry supplies the full-size file name, height, width and size under
			// original_-prefixed keys.
			sharePhotoDetails.setFile_name(jsonobj2.getJSONObject("image").getJSONObject("l").getString("file_name"));
			sharePhotoDetails.setHeight(jsonobj2.getJSONObject("image").getJSONObject("l").getString("height"));
			sharePhotoDetails.setWidth(jsonobj2.getJSONObject("image").getJSONObject("l").getString("width"));
			sharePhotoDetails.setSize(jsonobj2.getJSONObject("image").getJSONObject("l").getString("size"));
			sharePhotoDetails.setOriginal_image(jsonobj2.getJSONObject("image").getJSONObject("original_image").getString("original_file_name"));
			sharePhotoDetails.setOriginal_image_height(jsonobj2.getJSONObject("image").getJSONObject("original_image").getString("original_height"));
			sharePhotoDetails.setOriginal_image_width(jsonobj2.getJSONObject("image").getJSONObject("original_image").getString("original_width"));
			sharePhotoDetails.setOriginal_image_size(jsonobj2.getJSONObject("image").getJSONObject("original_image").getString("original_size"));
			sharePhotoDetailsList.add(sharePhotoDetails);
		}
		
		return sharePhotoDetailsList;
	}
	
	/**
	 * Calls the same endpoint as getSharePhotoDetail with size=s added, but reads only the
	 * comments array nested under user_comments. Each comment needs a comment_image object with
	 * prof_file_name, or the whole call throws.
	 */
	public static ArrayList<SharePhotoDetailsComment> getSharePhotoCommentList (String mlc_photo_id) throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "mlcphotodetail.njson?size=s&");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&local_part=");
		url.append(localPart);
		url.append("&photo_id="+mlc_photo_id);
		String json = FreemlHttpClient.getJsonData(url.toString());
		
		ArrayList<SharePhotoDetailsComment> sharePhotoDetailsCommentList = new ArrayList<SharePhotoDetailsComment>();
		JSONArray jsonArray = new JSONArray(json);
		if (jsonArray.length() > 0) {
			JSONObject jsonobj = jsonArray.getJSONObject(0);
			JSONObject jsonobj2 = jsonobj.getJSONObject("user_comments");
			JSONArray jsonArray3 = jsonobj2.getJSONArray("comments");			
			
			
			for(int i=0;i<jsonArray3.length();i++){
				SharePhotoDetailsComment sharePhotoDetailsComment = new SharePhotoDetailsComment();
				JSONObject jsonobj3 = jsonArray3.getJSONObject(i);
				sharePhotoDetailsComment.setComment_nickname(jsonobj3.getString("comment_nickname"));
				sharePhotoDetailsComment.setInsert_time(jsonobj3.getString("insert_time"));
				sharePhotoDetailsComment.setComment_body(jsonobj3.getString("comment_body"));
				sharePhotoDetailsComment.setProf_file_name(jsonobj3.getJSONObject("comment_image").getString("prof_file_name"));
				sharePhotoDetailsCommentList.add(sharePhotoDetailsComment);
			}
		}
		
		return sharePhotoDetailsCommentList;
	}
	
	/**
	 * Returns the raw response text without parsing it, so a caller can store it and later turn it
	 * into a TopicInfo through getTopicInfoFromJson. This call and getTopicInfo are the only ones
	 * that also send av.
	 */
	public static String getTopicInfoJsonData(String seq) throws Exception {
		
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "topic.njson?");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String av = param.getAv();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&av=");
		url.append(av);
		url.append("&local_part=");
		url.append(localPart);
		url.append("&seq=");
		url.append(seq);
		return FreemlHttpClient.getJsonData(url.toString());
	}
	
	/**
	 * Parses topic JSON produced by getTopicInfoJsonData or read from a cached file. It returns
	 * null for an empty array, and throws if any required key in the first element is missing.
	 */
	public static TopicInfo getTopicInfoFromJson(String json) throws Exception {
		JSONArray jsonArray = new JSONArray(json);
		
		if (jsonArray.length() > 0) {
			TopicInfo topicInfo = new TopicInfo();
			
			JSONObject obj = (JSONObject)jsonArray.get(0);
			topicInfo.setTitle(obj.getString("title"));
			topicInfo.setLink(obj.getString("link"));
			topicInfo.setUpdated(obj.getString("updated"));
			topicInfo.setMl_name(obj.getString("ml_name"));
			topicInfo.setLocal_part(obj.getString("local_part"));
			
			JSONObject iconJson = obj.getJSONObject("icon");
			if (iconJson != null) {
				Icon icon = new Icon();
				icon.setL(iconJson.getString("l"));
				icon.setS(iconJson.getString("s"));
				icon.setSs(iconJson.getString("ss"));
				topicInfo.setIcon(icon);
			}
			
			JSONObject mail = obj.getJSONObject("topic");
			if (mail != null) {
				Topic topic = new Topic();
				topic.setSubject(mail.getString("subject"));
				// sequence and res_count are read with getInt, which org.json also accepts when
				// the value arrives as a numeric string such as "12".
				topic.setSequence(mail.getInt("sequence"));
				topic.setRes_count(mail.getInt("res_count"));
				topic.setLink(mail.getString("link"));
				topic.setDate(mail.getString("date"));
				topic.setBody(mail.getString("body"));
				
				JSONObject authorJson = mail.getJSONObject("author");
				if (authorJson != null) {
					Author author = new Author();
					author.setName(authorJson.getString("name"));
					author.setPhrase_part(authorJson.getString("phrase_part"));
					author.setEmail(authorJson.getString("email"));
					author.setStatus(authorJson.getString("status"));
					
					JSONObject iconJson2 = authorJson.getJSONObject("icon");
					if (iconJson2 != null) {
						Icon icon = new Icon();
						icon.setL(iconJson2.getString("l"));
						icon.setS(iconJson2.getString("s"));
						icon.setSs(iconJson2.getString("ss"));
						author.setIcon(icon);
					}
					topic.setAuthor(author);
				}
				
				// The attachments array is required even when it is empty. Each element wraps its
				// data in an inner "attachment" object, and only title and path are copied, so
				// these Attachment objects carry no byte data.
				JSONArray attachments = mail.getJSONArray("attachments");
				int attachmentsLen = attachments.length();
				List<Attachment> attachmentsList = new ArrayList<Attachment>(attachmentsLen);
				for (int k=0; k<attachmentsLen; k++) {
					JSONObject attachmentsJson = ((JSONObject)attachments.get(k)).getJSONObject("attachment");
					
					Attachment attachment = new Attachment();
					attachment.setTitle(attachmentsJson.getString("title"));
					attachment.setPath(attachmentsJson.getString("path"));
					
					attachmentsList.add(attachment);
				}
				topic.setAttachmentList(attachmentsList);
				
				JSONObject actionJson = mail.getJSONObject("action");
				if (actionJson != null) {
					Action action = new Action();
					action.setType(actionJson.getString("type"));
					action.setStatus(actionJson.getString("status"));
					action.setIsHtml(actionJson.getString("is_html"));
					// closing is the only optional action field; without this has check a topic
					// lacking it would throw, and the Action would keep whatever default its class
					// gives.
					if (actionJson.has("closing"))
						action.setClosing(actionJson.getString("closing"));
					
					topic.setAction(action);
				}
				
				topicInfo.setTopic(topic);
			}
			
			return topicInfo;
		}
		
		return null;
	}
	
	/**
	 * When cache is false, the topic is downloaded into cacheDir/localPart/seq.njson, and cache is
	 * then set to true so the file branch runs on the same call. The text that is parsed always
	 * comes from jsonFile, so a caller wanting the fresh download must pass that same path. For
	 * example, cacheDir "/c", local part "ab" and seq "12" write "/c/ab/12.njson".
	 */
	public static TopicInfo getTopicInfo(String seq, String jsonFile, boolean cache, String cacheDir) throws Exception {
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String av = param.getAv();
		String localPart = param.getLocalPart();

		String json = "";

        if (!cache) {
        	try {
    		
    			StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "topic.njson?");
    			url.append("ai=");
    			url.append(ai);
    			url.append("&au=");
    			url.append(au);
    			url.append("&ak=");
    			url.append(ak);
    			url.append("&av=");
    			url.append(av);
    			url.append("&local_part=");
    			url.append(localPart);
    			url.append("&seq=");
    			url.append(seq);
    			
    			String dir = cacheDir + "/" + localPart;
    			
    			// mkdirs creates the list's subdirectory and any missing parents; its boolean
    			// result is ignored, so an existing directory is not an error.
    			new File(dir).mkdirs();                           //JSONキャッシュディレクトリ生成
                
    			String json_url = url.toString();
    			
    			URL aURL = new URL(json_url);
		
    			// This download opens the connection through java.net.URL directly instead of
    			// FreemlHttpClient, so the raw bytes reach the file unchanged.
    			InputStream is = aURL.openConnection().getInputStream();
    			BufferedInputStream bis = new BufferedInputStream(is);
    			ByteArrayBuffer byteBuffer = new ByteArrayBuffer(50);
    			int current = 0;
    			// Bytes are read one at a time until read returns -1 at end of stream. They are
    			// collected in a ByteArrayBuffer that starts with room for 50 bytes and grows as
    			// needed, then written to the file in a single call.
    			do {
    				current = bis.read();
    				if (current != -1) { //ファイル最終に-1が入る
    					byteBuffer.append((byte) current);
    				}
    			} while (current != -1);
                FileOutputStream fos = new FileOutputStream(dir + "/" + seq + ".njson");              //メール内容のJsonデータ書き込み
                fos.write(byteBuffer.toByteArray());
                fos.close();
                // Flipping the flag lets the following block read back what was just written.
                cache = true;
        		
        	} catch (IOException e) {
        		e.printStackTrace();
        	}

        }

        if (cache) {
        	try {
                File fileDir = new File(jsonFile);
            	FileReader fileReader = new FileReader(fileDir);
            	BufferedReader reader = new BufferedReader(fileReader);
            	String s;
            	// readLine strips line terminators and the lines are joined with nothing between
            	// them. JSON tolerates this because line breaks only separate tokens, but a file
            	// that cannot be read likewise leaves json as "".
            	while ((s = reader.readLine()) != null) {
            		json = json + s;
            	}
                reader.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}

        }
		
		// From here on the mapping repeats getTopicInfoFromJson key for key; a change to the topic
		// format has to be made in both places.
		JSONArray jsonArray = new JSONArray(json);
		
		if (jsonArray.length() > 0) {
			TopicInfo topicInfo = new TopicInfo();
			
			JSONObject obj = (JSONObject)jsonArray.get(0);
			topicInfo.setTitle(obj.getString("title"));
			topicInfo.setLink(obj.getString("link"));
			topicInfo.setUpdated(obj.getString("updated"));
			topicInfo.setMl_name(obj.getString("ml_name"));
			topicInfo.setLocal_part(obj.getString("local_part"));
			
			JSONObject iconJson = obj.getJSONObject("icon");
			if (iconJson != null) {
				Icon icon = new Icon();
				icon.setL(iconJson.getString("l"));
				icon.setS(iconJson.getString("s"));
				icon.setSs(iconJson.getString("ss"));
				topicInfo.setIcon(icon);
			}
			
			JSONObject mail = obj.getJSONObject("topic");
			if (mail != null) {
				Topic topic = new Topic();
				topic.setSubject(mail.getString("subject"));
				topic.setSequence(mail.getInt("sequence"));
				topic.setRes_count(mail.getInt("res_count"));
				topic.setLink(mail.getString("link"));
				topic.setDate(mail.getString("date"));
				topic.setBody(mail.getString("body"));
				
				JSONObject authorJson = mail.getJSONObject("author");
				if (authorJson != null) {
					Author author = new Author();
					author.setName(authorJson.getString("name"));
					author.setPhrase_part(authorJson.getString("phrase_part"));
					author.setEmail(authorJson.getString("email"));
					author.setStatus(authorJson.getString("status"));
					
					JSONObject iconJson2 = authorJson.getJSONObject("icon");
					if (iconJson2 != null) {
						Icon icon = new Icon();
						icon.setL(iconJson2.getString("l"));
						icon.setS(iconJson2.getString("s"));
						icon.setSs(iconJson2.getString("ss"));
						author.setIcon(icon);
					}
					topic.setAuthor(author);
				}
				
				JSONArray attachments = mail.getJSONArray("attachments");
				int attachmentsLen = attachments.length();
				List<Attachment> attachmentsList = new ArrayList<Attachment>(attachmentsLen);
				for (int k=0; k<attachmentsLen; k++) {
					JSONObject attachmentsJson = ((JSONObject)attachments.get(k)).getJSONObject("attachment");
					
					Attachment attachment = new Attachment();
					attachment.setTitle(attachmentsJson.getString("title"));
					attachment.setPath(attachmentsJson.getString("path"));
					
					attachmentsList.add(attachment);
				}
				topic.setAttachmentList(attachmentsList);
				
				JSONObject actionJson = mail.getJSONObject("action");
				if (actionJson != null) {
					Action action = new Action();
					action.setType(actionJson.getString("type"));
					action.setStatus(actionJson.getString("status"));
					action.setIsHtml(actionJson.getString("is_html"));
					if (actionJson.has("closing"))
						action.setClosing(actionJson.getString("closing"));
					
					topic.setAction(action);
				}
				
				topicInfo.setTopic(topic);
			}
			
			return topicInfo;
		}
		
		return null;
	}
	
	
	/**
	 * Fetches the lists the user has joined. It returns an empty list, never null, when the
	 * response array or its "ml" array is empty.
	 */
	public static ArrayList<ML> getMlList() throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "joined.njson?");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();		
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		String json = FreemlHttpClient.getJsonData(url.toString());
		
		JSONArray jsonArray = new JSONArray(json);
		if (jsonArray.length() > 0) {
			JSONArray mArray = ((JSONObject)jsonArray.get(0)).getJSONArray("ml");			
			
			int mLen = mArray.length();
			if (mLen > 0) {
				ArrayList<ML> mlList = new ArrayList<ML>();
				
				for(int i=0; i<mLen; i++){
					JSONObject obj = (JSONObject)mArray.get(i);
					
					ML ml = new ML();
					ml.setName(obj.getString("name"));
					ml.setLocalPart(obj.getString("local_part"));
					// summary is always set to "" because this endpoint's response is not read for
					// it.
					ml.setSummary("");
					ml.setLink(obj.getString("link"));
					
					JSONObject iconJson = obj.getJSONObject("icon");
					if (iconJson != null) {
						Icon icon = new Icon();
						icon.setL(iconJson.getString("l"));
						icon.setS(iconJson.getString("s"));
						icon.setSs(iconJson.getString("ss"));
						ml.setIcon(icon);
					}
					
					ml.setUpdate(obj.getString("update"));
					ml.setSequence(obj.getString("sequence"));

					// adminFlg is "1" only when user_status is exactly "admin" or "assistant". Any
					// other value, including "" or a different case, gives "0"; a missing key
					// throws instead.
					String tmp = obj.getString("user_status");
					if (tmp != null && tmp.length() > 0) {
						if (tmp.equals("admin") || tmp.equals("assistant")) {
							ml.setAdminFlg("1");
						} else {
							ml.setAdminFlg("0");
						}
					} else {
						ml.setAdminFlg("0");
					}
					
					mlList.add(ml);
				}
				
				return mlList;
			}
		}
		
		return new ArrayList<ML>();
	}
		
	/**
	 * 日付以降に更新を受けた参加中のMLローカルパートのリスト取得
	 * @param date 日付
	 * @return MLローカルパートのリスト
	 * @throws Exception
	 */
	public static ArrayList<ML> getSpecifiedMlList(Date date) throws Exception {
		// A null date means no filter, and the call is delegated to getMlList; otherwise only
		// joined lists updated after the date are requested.
		if (date == null) {
			Logger.d(TAG, "getMlList()");
			return getMlList();
		} else {
			StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "specifiedmllist.njson?");
			
			String date2 = ""; // 時刻を+09:00形式に変換(UTC+09:00)
			try {
				// The date is formatted in the device's default time zone, and the "+09:00" offset
				// is appended as fixed text rather than computed from that zone.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				String d = df.format(date) + "+09:00";
				// The one-argument URLEncoder.encode uses the platform's default charset. It turns
				// '+' into %2B and ':' into %3A, so the offset's plus sign is not read back as a
				// space.
				date2 = URLEncoder.encode(d);
			} catch (Exception e) {
				e.printStackTrace();
				// A formatting failure returns null here, unlike the empty list returned for an
				// empty response, so callers must handle both.
				return null;
			}
			
			ParamUtil param = ParamUtil.getParams();
			String ai = param.getAi();
			String au = param.getAu();
			String ak = param.getAk();		
			url.append("ai=");
			url.append(ai);
			url.append("&au=");
			url.append(au);
			url.append("&ak=");
			url.append(ak);
			url.append("&date=");
			url.append(date2);
			String json = FreemlHttpClient.getJsonData(url.toString());

			// The mapping matches getMlList, including the adminFlg rule and the empty-list
			// result.
			JSONArray jsonArray = new JSONArray(json);
			if (jsonArray.length() > 0) {
				JSONArray mArray = ((JSONObject)jsonArray.get(0)).getJSONArray("ml");			
				
				int mLen = mArray.length();
				if (mLen > 0) {
					ArrayList<ML> mlList = new ArrayList<ML>();
					
					for(int i=0; i<mLen; i++){
						JSONObject obj = (JSONObject)mArray.get(i);
						
						ML ml = new ML();
						ml.setName(obj.getString("name"));
						ml.setLocalPart(obj.getString("local_part"));
						ml.setSummary("");
						ml.setLink(obj.getString("link"));
						
						JSONObject iconJson = obj.getJSONObject("icon");
						if (iconJson != null) {
							Icon icon = new Icon();
							icon.setL(iconJson.getString("l"));
							icon.setS(iconJson.getString("s"));
							icon.setSs(iconJson.getString("ss"));
							ml.setIcon(icon);
						}
						
						ml.setUpdate(obj.getString("update"));
						ml.setSequence(obj.getString("sequence"));

						String tmp = obj.getString("user_status");
						if (tmp != null && tmp.length() > 0) {
							if (tmp.equals("admin") || tmp.equals("assistant")) {
								ml.setAdminFlg("1");
							} else {
								ml.setAdminFlg("0");
							}
						} else {
							ml.setAdminFlg("0");
						}
						
						mlList.add(ml);
					}
					
					return mlList;
				}
			}
			
			return new ArrayList<ML>();
		}
	}
	/**
	 * Fetches one page of topic summaries for the current list; pageNo is appended unencoded.
	 */
	public static ArrayList<Mail> getMailList(String pageNo) throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "topics.njson?");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&local_part=");
		url.append(localPart);
		url.append("&page=");
		url.append(pageNo);
		String json = FreemlHttpClient.getJsonData(url.toString());
		
		JSONArray jsonArray = new JSONArray(json);
		if (jsonArray.length() > 0) {
			JSONArray mArray = ((JSONObject)jsonArray.get(0)).getJSONArray("topics");			
			
			int mLen = mArray.length();
			if (mLen > 0) {
				ArrayList<Mail> mList = new ArrayList<Mail>();
				
				for(int i=0; i<mLen; i++){
					JSONObject obj = (JSONObject)mArray.get(i);
					
					Mail mail = new Mail();
					mail.setSeq(obj.getString("sequence"));
					mail.setSubject(obj.getString("subject"));
					// parse reads only the leading pattern and ignores trailing text such as a
					// zone offset. The result is reformatted with 年, 月 and 日 separators and
					// without seconds. A date that does not match throws ParseException and aborts
					// the whole page.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date date = sdf.parse(obj.getString("date"));
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
					mail.setDate(sdf2.format(date));
					// attachments_count is kept as the server's string rather than parsed to a
					// number.
					mail.setAttachementsCount(obj.getString("attachments_count"));

					JSONObject authorJson = obj.getJSONObject("author");
					if (authorJson != null) {
						Author author = new Author();
						author.setName(authorJson.getString("name"));
						author.setPhrase_part(authorJson.getString("phrase_part"));
						author.setEmail(authorJson.getString("email"));
						author.setStatus(authorJson.getString("status"));
						JSONObject iconJson2 = authorJson.getJSONObject("icon");
						if (iconJson2 != null) {
							Icon icon = new Icon();
							icon.setL(iconJson2.getString("l"));
							icon.setS(iconJson2.getString("s"));
							icon.setSs(iconJson2.getString("ss"));
							author.setIcon(icon);
						}
						mail.setAuthor(author);
					}
					
					mList.add(mail);
				}
				
				return mList;
			}
		}
		
		return new ArrayList<Mail>();
	}	
	
	/**
	 * Same mapping as getMailList, with the search text sent as searchValue.
	 */
	public static ArrayList<Mail> getMailSearchList(String searchValue,String pageNo) throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "searchtopics.njson?");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&local_part=");
		url.append(localPart);
		url.append("&searchValue=");
		// The search text is UTF-8 encoded so spaces, '&' and non-ASCII characters reach the
		// server intact. A null searchValue throws here before any request is made.
		url.append(URLEncoder.encode(searchValue, "UTF-8"));
		url.append("&page=");
		url.append(pageNo);
		String json = FreemlHttpClient.getJsonData(url.toString());
		
		JSONArray jsonArray = new JSONArray(json);
		if (jsonArray.length() > 0) {
			JSONArray mArray = ((JSONObject)jsonArray.get(0)).getJSONArray("topics");			
			
			int mLen = mArray.length();
			if (mLen > 0) {
				ArrayList<Mail> mList = new ArrayList<Mail>();
				
				for(int i=0; i<mLen; i++){
					JSONObject obj = (JSONObject)mArray.get(i);
					
					Mail mail = new Mail();
					mail.setSeq(obj.getString("sequence"));
					mail.setSubject(obj.getString("subject"));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date date = sdf.parse(obj.getString("date"));
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
					mail.setDate(sdf2.format(date));
					mail.setAttachementsCount(obj.getString("attachments_count"));

					JSONObject authorJson = obj.getJSONObject("author");
					if (authorJson != null) {
						Author author = new Author();
						author.setName(authorJson.getString("name"));
						author.setPhrase_part(authorJson.getString("phrase_part"));
						author.setEmail(authorJson.getString("email"));
						author.setStatus(authorJson.getString("status"));
						JSONObject iconJson2 = authorJson.getJSONObject("icon");
						if (iconJson2 != null) {
							Icon icon = new Icon();
							icon.setL(iconJson2.getString("l"));
							icon.setS(iconJson2.getString("s"));
							icon.setSs(iconJson2.getString("ss"));
							author.setIcon(icon);
						}
						mail.setAuthor(author);
					}
					
					mList.add(mail);
				}
				
				return mList;
			}
		}
		
		return new ArrayList<Mail>();
	}	
	
	/**
	 * Fetches one page of the current list's members; an empty response or an empty "member" array
	 * yields an empty list.
	 */
	public static ArrayList<Member> getMemberList(String page) throws Exception {
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrl() + "members.njson?");
		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		String localPart = param.getLocalPart();
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&local_part=");
		url.append(localPart);
		url.append("&page=");
		url.append(page);
		String json = FreemlHttpClient.getJsonData(url.toString());
				
		JSONArray jsonArray = new JSONArray(json);
		if (jsonArray.length() > 0) {
			JSONArray mArray = ((JSONObject)jsonArray.get(0)).getJSONArray("member");			
			
			int mLen = mArray.length();
			if (mLen > 0) {
				ArrayList<Member> mList = new ArrayList<Member>();
				
				for(int i=0; i<mLen; i++){
					JSONObject obj = (JSONObject)mArray.get(i);
					Member member = new Member();
					
					// An empty nickname falls back to the member's email as the display name. Both
					// keys must be present, because getString throws on a missing key before the
					// comparison.
					if(!obj.getString("nickname").equals("")) {
						member.setNickname(obj.getString("nickname"));
					} else {
						member.setNickname(obj.getString("email"));
					}
					member.setLink(obj.getString("link"));
					member.setEmail(obj.getString("email"));

					// Members carry their icon under member_icon rather than icon, and all three
					// size keys are required.
					JSONObject iconJson = obj.getJSONObject("member_icon");
					if (iconJson != null) {
						Icon icon = new Icon();
						icon.setL(iconJson.getString("l"));
						icon.setS(iconJson.getString("s"));
						icon.setSs(iconJson.getString("ss"));
						member.setIcon(icon);
					}
					member.setUserStatus(obj.getString("user_status"));
					
					mList.add(member);
					
				}
				
				return mList;
			}
		}
		
		return new ArrayList<Member>();
	}	
	
	/**
	 * Push通知サーバ情報登録
	 * @param status delivery status
	 * @param uid service UID
	 * @param regId C2DM regist token
	 * @param serviceVersion service version
	 * @return 登録が正常ならtrueを返す。そうでないならfalse
	 * @throws Exception
	 */
	public static boolean pushRegist(String status, String uid, String regId, String serviceVersion) throws Exception {
		// Registers the device for push delivery on the keygen host. regId is checked before
		// anything else: "" returns false without a request, and a null regId throws from equals.
		StringBuffer url = new StringBuffer(UrlUtil.getApiUrlKeygen() + "pushregist.njson?");

		if (regId.equals("")) {
			Log.e("freeml", "pushRegist not C2DMtoken regID");
			return false;
		}

		ParamUtil param = ParamUtil.getParams();
		String ai = param.getAi();
		String au = param.getAu();
		String ak = param.getAk();
		// Device model and OS release come from android.os.Build and are URL-encoded like the
		// other free-text values, while device_name is a fixed literal.
		String model = Build.MODEL;
		String device_version = Build.VERSION.RELEASE;
		url.append("ai=");
		url.append(ai);
		url.append("&au=");
		url.append(au);
		url.append("&ak=");
		url.append(ak);
		url.append("&task=");
		url.append("1");
		// task and the three push_ flags are sent as fixed values; only status, the service fields
		// and the device fields vary between calls.
		url.append("&status=");  // status	配信状況(delivery or not)
		url.append(status);
		url.append("&service_version=" + URLEncoder.encode(serviceVersion, "UTF-8")); // service_version	サービスバージョン
		url.append("&service_uid=" + URLEncoder.encode(uid, "UTF-8")); // service_uid	サービスUID
		url.append("&device_token=" + URLEncoder.encode(regId, "UTF-8")); // device_token	デバイストークン
		url.append("&device_name=" + URLEncoder.encode("Android2", "UTF-8")); // device_name	デバイス名
		url.append("&device_model=" + URLEncoder.encode(model, "UTF-8")); // device_model	デバイスモデル
		url.append("&device_version=" + URLEncoder.encode(device_version, "UTF-8")); // device_version	デバイスバージョン
		url.append("&push_badge=1");  // push_badge
		url.append("&push_alert=1");  // push_alert
		url.append("&push_sound=1");  // push_sound
		
		// the query carries the API key and device token, so only the endpoint is logged
		Logger.d("freeml", "url pushRegist------" + UrlUtil.getApiUrlKeygen() + "pushregist.njson");

		String jdata = FreemlHttpClient.getJsonData(url.toString());
		Logger.d("freeml", "get request pushRegist json------" + jdata);
		
		// Result rules: an empty response array counts as success. Otherwise success needs a
		// non-empty title and an empty or missing error. For example, a first object with only a
		// title returns true, one with both title and error returns false, and one with neither
		// returns false.
		JSONArray jsonArray = new JSONArray(jdata);
		if (jsonArray.length() > 0) {
			JSONObject obj = (JSONObject)jsonArray.get(0);

		    String title = "";
		    // Each key is read in its own try block, so a missing title or error leaves "" instead
		    // of aborting the registration check.
		    try { title = obj.getString("title"); } catch (Exception e) {}
		    String error = "";
            try { error = obj.getString("error"); } catch (Exception e) {}

		    if(title != null && title.length() > 0) {
		        if (error != null && error.length() > 0) {
		            
		        }else {
		            return true;
		        }
		    }
		} else {
		    return true;
		}
		
		return false;
	}
}
