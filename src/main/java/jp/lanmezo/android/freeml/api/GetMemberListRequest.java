/*
 * Loads one page of members from members.njson and turns each entry into a Member for a callback.
 * The constructor stores the page before createParams copies it, together with the ParamUtil
 * values and local_part, into the map returned by getRequestParams. The base GetTextRequest routes
 * results into this object's listeners. A success goes to handleResponse, which reads the "member"
 * array of the first top-level element. Any failure, including a missing field in a single member,
 * reports false with a null list instead of the members already parsed.
 */
package jp.lanmezo.android.freeml.api;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.android.freeml.common.api.GetTextRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.Icon;
import jp.lanmezo.android.freeml.vo.Member;

public class GetMemberListRequest extends GetTextRequest implements
		OnSuccessListener<String>, OnFailListener {

	public interface GetMemberListRequestOnResult {
		public void onGetMemberListRequestResult(boolean isSuccess,
				ArrayList<Member> list);
	}

	/**
	 * Optional and null-checked on every path; it must be set before the response arrives.
	 */
	private GetMemberListRequestOnResult getMemberListRequestOnResult;

	public void setGetMemberListRequestOnResult(
			GetMemberListRequestOnResult getMemberListRequestOnResult) {
		this.getMemberListRequestOnResult = getMemberListRequestOnResult;
	}

	Map<String, String> params;
	int page;
	/**
	 * Created once and passed to the callback as the same object, so members from a second success
	 * on this instance would be appended.
	 */
	private ArrayList<Member> list;

	public GetMemberListRequest(int page) {
		super(APIConstant.BASE_URL + "members.njson");
		setListener(this, this);
		// Must precede createParams, which reads page; otherwise the default 0 would be sent.
		this.page = page;
		createParams();
		list = new ArrayList<Member>();
	}

	private void createParams() {
		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String localPart = paramUtil.getLocalPart();
		params = new HashMap<String, String>();
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
		params.put("local_part", localPart);
		params.put("page", String.valueOf(page));
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if (null != getMemberListRequestOnResult) {
			getMemberListRequestOnResult.onGetMemberListRequestResult(false,
					null);
		}
	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request,
			VolleyError volleyError) {
		if (null != getMemberListRequestOnResult) {
			getMemberListRequestOnResult.onGetMemberListRequestResult(false,
					null);
		}
	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		handleResponse(response.responseObject);
	}

	/**
	 * Needs a top-level JSON array whose first element holds a "member" array; an empty top-level
	 * array gives success with an empty list. A missing key makes get(...) return null, and the
	 * NullPointerException fails the whole page.
	 */
	private void handleResponse(String responseObject) {
		try {
			JsonElement jelement = new JsonParser().parse(responseObject);
			JsonArray DataJsonArray = jelement.getAsJsonArray();
			if (DataJsonArray.size() > 0) {
				JsonElement dataJsonElement = DataJsonArray.get(0);
				JsonObject dataJson = dataJsonElement.getAsJsonObject();
				JsonArray memberJsonArray = dataJson.get("member")
						.getAsJsonArray();
				int memberJsonLength = memberJsonArray.size();
				Member member;
				if (memberJsonLength > 0) {
					for (int i = 0; i < memberJsonLength; i++) {
						JsonObject memberJson = memberJsonArray.get(i)
								.getAsJsonObject();
						member = new Member();
						// An empty nickname falls back to the email value, so "email" is required
						// here as well as below; e.g. nickname "" shows the email, a non-empty
						// nickname is kept as is.
						String nickname = memberJson.get("nickname").getAsString();
						if (nickname.equals("")) {
							member.setNickname(memberJson.get("email").getAsString());
						} else {
							member.setNickname(nickname);
						}
						member.setLink(memberJson.get("link").getAsString());
						member.setEmail(memberJson.get("email").getAsString());

						// getAsJsonObject(name) yields null when "member_icon" is absent, leaving
						// the member without an icon rather than failing.
						JsonObject iconJson = memberJson
								.getAsJsonObject("member_icon");
						if (null != iconJson) {
							Icon author_icon = new Icon();
							author_icon.setL(iconJson.get("l").getAsString());
							author_icon.setS(iconJson.get("s").getAsString());
							author_icon.setSs(iconJson.get("ss").getAsString());
							member.setIcon(author_icon);
						}
						// Stored as the raw string, unlike the ML list, which turns the same field
						// into a "1"/"0" flag.
						member.setUserStatus(memberJson.get("user_status").getAsString());

						list.add(member);
					}
				}
			}
			// Also reached for an empty page, which reports success with an empty list.
			if (null != getMemberListRequestOnResult) {
				getMemberListRequestOnResult.onGetMemberListRequestResult(true,
						list);
			}
		} catch (JsonSyntaxException e) {
			if (null != getMemberListRequestOnResult) {
				getMemberListRequestOnResult.onGetMemberListRequestResult(false,
						null);
			}
		} catch (NullPointerException e) {
			if (null != getMemberListRequestOnResult) {
				getMemberListRequestOnResult.onGetMemberListRequestResult(false,
						null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != getMemberListRequestOnResult) {
				getMemberListRequestOnResult.onGetMemberListRequestResult(false,
						null);
			}
		}

	}

}
