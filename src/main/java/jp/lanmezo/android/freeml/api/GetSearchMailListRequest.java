/*
 * Runs a topic search against searchtopics.njson for one page and converts the hits into Mail
 * objects for a callback. The search text and page are stored before createParams runs, since it
 * copies both into the parameter map along with the ParamUtil values. Results arrive through the
 * listeners registered on the base GetTextRequest. A success goes to handleResponse, whose parsing
 * of the "topics" array matches the plain topic list: date reformatting, an optional author and an
 * optional icon. Every failure reports false with a null list.
 */
package jp.lanmezo.android.freeml.api;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.android.freeml.common.api.GetTextRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.Author;
import jp.lanmezo.android.freeml.vo.Icon;
import jp.lanmezo.android.freeml.vo.Mail;

public class GetSearchMailListRequest extends GetTextRequest implements
		OnSuccessListener<String>, OnFailListener {

	public interface GetSearchMailListRequestOnResult {
		public void onGetSearchMailListRequestResult(boolean isSuccess,
				ArrayList<Mail> list);
	}

	/**
	 * Optional and null-checked on every path; it must be set before the response arrives.
	 */
	private GetSearchMailListRequestOnResult getSearchMailListRequestOnResult;

	public void setGetSearchMailListRequestOnResult(
			GetSearchMailListRequestOnResult getSearchMailListRequestOnResult) {
		this.getSearchMailListRequestOnResult = getSearchMailListRequestOnResult;
	}

	Map<String, String> params;
	int page;
	/**
	 * Created once and handed to the callback as the same object, so hits accumulate here across
	 * parses.
	 */
	private ArrayList<Mail> list;
	/**
	 * Sent unchanged as "searchValue"; a null here becomes a null entry in the HashMap.
	 */
	String searchValue;

	public GetSearchMailListRequest(String searchValue, int page) {
		super(APIConstant.BASE_URL + "searchtopics.njson");
		setListener(this, this);
		// Both fields must be set before createParams reads them; otherwise page 0 and a null
		// search value would be sent.
		this.page = page;
		this.searchValue = searchValue;
		createParams();
		list = new ArrayList<Mail>();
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
		params.put("searchValue", searchValue);
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if (null != getSearchMailListRequestOnResult) {
			getSearchMailListRequestOnResult
					.onGetSearchMailListRequestResult(false, null);
		}
	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request,
			VolleyError volleyError) {
		if (null != getSearchMailListRequestOnResult) {
			getSearchMailListRequestOnResult
					.onGetSearchMailListRequestResult(false, null);
		}
	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		handleResponse(response.responseObject);
	}

	/**
	 * Needs a top-level JSON array whose first element holds a "topics" array; an empty top-level
	 * array or an empty "topics" array gives success with no hits. A missing key makes get(...)
	 * return null, and the NullPointerException fails the whole page.
	 */
	private void handleResponse(String responseObject) {
		try {
			JsonElement jelement = new JsonParser().parse(responseObject);
			JsonArray DataJsonArray = jelement.getAsJsonArray();
			if (DataJsonArray.size() > 0) {
				JsonElement dataJsonElement = DataJsonArray.get(0);
				JsonObject dataJson = dataJsonElement.getAsJsonObject();
				JsonArray mailJsonArray = dataJson.get("topics")
						.getAsJsonArray();
				int mailJsonLength = mailJsonArray.size();
				Mail mail;
				if (mailJsonLength > 0) {
					for (int i = 0; i < mailJsonLength; i++) {
						JsonObject mailJson = mailJsonArray.get(i)
								.getAsJsonObject();
						mail = new Mail();
						mail.setSeq(mailJson.get("sequence").getAsString());
						mail.setSubject(mailJson.get("subject").getAsString());

						// Both formats use the default time zone, so the clock time carries over
						// while the seconds are dropped into the yyyy年MM月dd日 HH:mm layout.
						// parse(String) needs only a matching prefix, so trailing text is ignored;
						// a mismatch throws ParseException and fails every hit on the page.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss");
						Date date = format.parse(
								mailJson.get("date").getAsString());
						SimpleDateFormat format2 = new SimpleDateFormat(
								"yyyy年MM月dd日 HH:mm");
						String str = format2.format(date);
						mail.setDate(str);

						mail.setAttachementsCount(mailJson.get(
								"attachments_count").getAsString());

						// getAsJsonObject(name) yields null when "author" is absent, so such a hit
						// is kept without an author; the nested "icon" works the same way.
						JsonObject authorJson = mailJson
								.getAsJsonObject("author");
						if (null != authorJson) {
							Author author = new Author();
							author.setName(authorJson.get("name").getAsString());
							author.setPhrase_part(authorJson.get("phrase_part")
									.getAsString());
							author.setEmail(authorJson.get("email")
									.getAsString());
							author.setStatus(authorJson.get("status")
									.getAsString());

							JsonObject iconJson = authorJson
									.getAsJsonObject("icon");
							if (null != iconJson) {
								Icon author_icon = new Icon();
								author_icon.setL(iconJson.get("l")
										.getAsString());
								author_icon.setS(iconJson.get("s")
										.getAsString());
								author_icon.setSs(iconJson.get("ss")
										.getAsString());
								author.setIcon(author_icon);
							}
							mail.setAuthor(author);
						}
						list.add(mail);
					}
				}
			}
			// Also reached when nothing matched, so an empty list with isSuccess true means no
			// hits rather than an error.
			if (null != getSearchMailListRequestOnResult) {
				getSearchMailListRequestOnResult
						.onGetSearchMailListRequestResult(true, list);
			}
		} catch (JsonSyntaxException e) {
			if (null != getSearchMailListRequestOnResult) {
				getSearchMailListRequestOnResult
						.onGetSearchMailListRequestResult(false, null);
			}
		} catch (NullPointerException e) {
			if (null != getSearchMailListRequestOnResult) {
				getSearchMailListRequestOnResult
						.onGetSearchMailListRequestResult(false, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != getSearchMailListRequestOnResult) {
				getSearchMailListRequestOnResult
						.onGetSearchMailListRequestResult(false, null);
			}
		}

	}

}
