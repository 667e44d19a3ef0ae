/*
 * Requests search suggestions for a word and turns the JSON reply into a list of strings.
 * buildParams() reads the word from the loader arguments, keeps it for getSearchWord() and sends
 * it with a fixed count of 15. decodeResult() passes the response text to parseResponse(), which
 * collects the word field of each element in the suggestion array.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サジェスト取得
 */
public class SuggestRequest extends ApiLoader {

	private String searchWord = null;

	@Override
	public Object decodeResult(int id, Bundle args, String result) {
		return parseSuggestions(id, args, result);
	}

	public SuggestRequest(final BaseScreenFragment listener) {
		super(listener);
	}
	
	@Override
	public String getUrl(int id) {
		String url = ApiUrls.getSgstUrl() + super.getString(R.string.api_url_suggest);
		return url;
	}

	@Override
	public List<HttpParam> buildParams(int id, Bundle args) {
		// No parameter list is built when there are no arguments.
		if (args == null) return null;

		List<HttpParam> paramList = new ArrayList<HttpParam>();

		// パラメタ値を設定する。
		// api_version
		paramList.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
		
		// サジェスト件数
		paramList.add(new TextParam(super.getString(R.string.api_request_key_suggest_count), Integer.valueOf(15)));
		
		// サジェスト検索ワード
		searchWord = args.getString("KEY_ARGUMENT_SUGGEST_SEARCH_WORD");
		// The word is stored before it is sent, so getSearchWord() gives the latest requested word
		// until clearSearchWord() runs.
		paramList.add(new TextParam(super.getString(R.string.api_request_key_suggest_word), searchWord));
		
		return paramList;
	}
	
	public List<String> parseSuggestions(int id, Bundle args, String result) {
		
		List<String> suggestions = parseResponse(result);
		
		return suggestions;
	}
	
	/** 現在の検索ワードを取得する */
	public String getSearchWord() {
		return this.searchWord;
	}

	/** 検索ワードをクリアする */
	public void clearSearchWord() {
		this.searchWord = null;
	}

	/**
	 * APIから取得したJsonデータを解析する
	 * @param response JSONデータが含まれる文字列
	 * @return サジェストワードのリスト。解析に失敗した場合はnull
	 */
	private List<String> parseResponse(String response) {
		// A null response returns null, the same as a parse failure, so callers cannot tell the
		// two apart.
		if (response == null) {
			return null;
		}
		List<String> entries = null;

		try {
			// Words are gathered in a separate list that is assigned only at the end, so a
			// JSONException part way through gives null, not a partial list.
			List<String> parsed = new ArrayList<String>();

			JSONObject root = new JSONObject(response);
			JSONArray array = root.getJSONArray(getString(R.string.api_response_key_suggest_suggest_list));

			String wordKey = getString(R.string.api_response_key_suggest_word);
			for(int index = 0; index < array.length(); index++) {
				JSONObject item	= array.getJSONObject(index);
				// getString() throws when an element lacks the word key, which discards the whole
				// response.
				String word = item.getString(wordKey);
				parsed.add(word);
			}
			entries = parsed;
		} catch (JSONException jsone) {
			DebugLog.logError(getClass().getSimpleName(), jsone.getMessage());
			jsone.printStackTrace();
		}

		return entries;
	}
}
