/*
 * Reads album data from JSON with Gson: a string is parsed into a tree, and getters then pull
 * fields of the default album, the share setting and the album array out of it. The getters catch
 * errors and fall back to "" or to a shorter list, so a missing key looks like an empty value to
 * callers. One parser instance is shared through a static field.
 */
package jp.lanmezo.android.freeml.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import jp.lanmezo.android.freeml.vo.SharePhotoAlbum;

public class JsonParserUtils {

	private static JsonParser parser = new JsonParser();

	/**
	 * JSONObjectのインスタンスを生成して返す.
	 *
	 * @param json
	 *            JSON文字列。
	 * @return JSONオブジェクト
	 */
	public static JsonObject getJsonObjectFromString(String json) {
		try {
			// Returns null both for malformed JSON and for valid JSON that is not an object, since
			// the failed cast is caught too.
			return (JsonObject) parser.parse(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * JSONArrayのインスタンスを生成して返す.
	 *
	 * @param json
	 *            JSON文字列。
	 * @return JSON配列
	 */
	public static JsonArray getJsonArrayFromString(String json) {
		// Unlike the object version, this method catches nothing, so malformed JSON or a top level
		// that is not an array throws to the caller.
		return (JsonArray) parser.parse(json);
	}

	/**
	 * デフォルトアルバムのIDを返す
	 *
	 * @param json
	 *            JSONオブジェクト。
	 * @return アルバムID
	 */
	public static String getDefaultAlbumId(JsonObject json) {
		try {
			// A null json, a missing default_album or a missing mlc_album_id all end in the catch
			// and give "".
			JsonObject object = json.getAsJsonObject("default_album");
			return object.get("mlc_album_id").getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * デフォルトアルバムのタイトルを返す
	 *
	 * @param json
	 *            JSONオブジェクト。
	 * @return タイトル
	 */
	public static String getDefaultTitle(JsonObject json) {
		try {
			JsonObject object = json.getAsJsonObject("default_album");
			return object.get("title").getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 共有設定のShareRuleCodeを返す
	 *
	 * @param json
	 *            JSONオブジェクト。
	 * @return ShareRuleCode
	 */
	public static String getShareRuleCode(JsonObject json) {
		try {
			JsonObject object = json.getAsJsonObject("share_setting");
			return object.get("share_rule_code").getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * アルバムリストを取得する
	 * @param json
	 * @return
	 */
	public static ArrayList<SharePhotoAlbum> getAlbumList(JsonObject json) {
		ArrayList<SharePhotoAlbum> ret = new ArrayList<SharePhotoAlbum>();
		try {
			JsonObject object = null;
			JsonArray array = json.getAsJsonArray("album");
			// An error on any album stops the loop but keeps the albums already added. With three
			// albums and a missing image on the second, only the first comes back.
			for (int i=0; i<array.size(); i++) {
				SharePhotoAlbum album = new SharePhotoAlbum();
				object = array.get(i).getAsJsonObject();
				album.setMlc_album_id(object.get("mlc_album_id").getAsString());
				album.setTitle(object.get("title").getAsString());
				album.setPhoto_count(object.get("photo_count").getAsString());
				album.setUpdate_time(object.get("update_time").getAsString());
				// アルバムImage
				JsonObject objectImg = object.getAsJsonObject("image");
				album.setFile_name(objectImg.get("file_name").getAsString());
				album.setHeight(objectImg.get("height").getAsString());
				album.setWidth(objectImg.get("width").getAsString());
				ret.add(album);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
