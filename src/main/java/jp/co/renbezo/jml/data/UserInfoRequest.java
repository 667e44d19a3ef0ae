/*
 * Gathers the user's profile and usage figures when constructed: birthday, sex, install date,
 * total play time, music file count and total play count. toJson() sends them all as strings
 * through buildRequestJson. Values are read only in the constructor, so later changes need a new
 * request.
 */
package jp.co.renbezo.jml.data;

import android.text.format.DateFormat;

import java.util.HashMap;

import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.util.JmlApplication;

import org.json.JSONObject;

public class UserInfoRequest extends ApiRequest {

	// 誕生日
	private final String birthday;
	// 性別
	private final int sex;
	// インストール日(yyyy-MM-dd)
	private final String installDate;
	// 累計再生時間(hhhh:mm:ss)
	private final String totalPlayTime;
	// 音楽ファイル数
	private final long musicCount;
	// 総再生回数
	private final long musicPlayCount;

	public UserInfoRequest() {
		super("10100");

		// 誕生日
		birthday = AppPreferences.getUserBirthday(JmlApplication.getAppContext()).replaceAll("/", "-");

		// 性別
		sex = AppPreferences.getUserSex(JmlApplication.getAppContext());

		// インストール日
		installDate = DateFormat.format("yyyy-MM-dd",
				AppPreferences.getAppInstallTime(JmlApplication.getAppContext())).toString();

		// 累計再生時間
		long second = AppPreferences.getTotalPlayTime(JmlApplication.getAppContext());
		long s = second % 60;
		long m = (second / 60) % 60;
		// Hours are taken modulo 10000 so they fit four digits; e.g. 3725 seconds gives h=1, m=2,
		// s=5 and the text "0001:02:05".
		long h = (second / 60 / 60) % 10000;
		totalPlayTime = String.format("%04d:%02d:%02d", h, m, s);

		// 音楽ファイル数と総再生回数
		MusicDao musicDao = new MusicDao(JmlApplication.getAppContext());
		musicCount = musicDao.getExistCount();
		musicPlayCount = musicDao.getTotalPlayCount();

	}

	@Override
	public JSONObject toJson() {

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("birthday", birthday);
		data.put("sex", "" + sex);
		data.put("install_date", installDate);
		data.put("total_play_time", totalPlayTime);
		data.put("music_count", "" + musicCount);
		data.put("music_play_count", "" + musicPlayCount);

		return buildRequestJson(new JSONObject(data));
	}
}
