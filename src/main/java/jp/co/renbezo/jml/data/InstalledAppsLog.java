/*
 * Records which of three companion apps are installed. The constructor probes each package once
 * through AndroidUtil.getLauncherVersionName on the application context. It stores 1 when a
 * non-empty version name comes back and 0 otherwise, so the result is a snapshot taken at
 * construction. toJson writes the three flags as the strings "1" or "0" under keys supplied by
 * JmlUtil and wraps them with the inherited buildRequestJson.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

import org.json.JSONObject;

/**
 * ログ採取対象アプリインストール済みアプリに関する必要データをもつクラス。
 * 
 * 
 */
public class InstalledAppsLog extends ApiRequest {

	/** spnaviがインストール済みかどうか */
	private final int spNaviInstalled;
	/** karaokeplusがインストール済みかどうか */
	private final int karaokePlusInstalled;
	/** moyautaがインストール済みかどうか */
	private final int moyautaInstalled;


	/**
	 * コンストラクタ。
	 */
	public InstalledAppsLog() {
		// Unlike the builder-based logs, this constructor passes no referrer or timestamp to
		// ApiRequest.
		super("00200");

		final String SP_NAVI_PACKAGE = "jp.co.renbezo.spnavi";
		final String KARAOKE_PLUS_PACKAGE = "jp.co.renbezo.karaokeplus";
		final String MOYAUTA_PACKAGE = "jp.co.renbezo.moyauta";

		// spnaviパッケージ
		String spVersion = AndroidUtil.getLauncherVersionName(JmlApplication.getAppContext(), SP_NAVI_PACKAGE);
		if (spVersion != null && spVersion.length() != 0) {
			spNaviInstalled = 1;
		} else {
			spNaviInstalled = 0;
		}

		// karaokeplusパッケージ
		String karaoPlusVersion = AndroidUtil.getLauncherVersionName(JmlApplication.getAppContext(), KARAOKE_PLUS_PACKAGE);
		if (karaoPlusVersion != null && karaoPlusVersion.length() != 0) {
			karaokePlusInstalled = 1;
		} else {
			karaokePlusInstalled = 0;
		}

		// moyautaパッケージ
		String moyautaVersion = AndroidUtil.getLauncherVersionName(JmlApplication.getAppContext(), MOYAUTA_PACKAGE);
		if (moyautaVersion != null && moyautaVersion.length() != 0) {
			moyautaInstalled = 1;
		} else {
			moyautaInstalled = 0;
		}
	}


	/**
	 * ログ送信要JSONを生成します。
	 *
	 * @return ログ送信要JSON
	 */
	@Override
	public JSONObject toJson() {
			Map<String, Object> body = new HashMap<String, Object>();

			// Flag order matters: key A carries the first package's flag, B the second and C the
			// third.
			body.put(JmlUtil.getSubAppIdA(), spNaviInstalled + "");
			body.put(JmlUtil.getSubAppIdB(), karaokePlusInstalled + "");
			body.put(JmlUtil.getSubAppIdC(), moyautaInstalled + "");

			return this.buildRequestJson(new JSONObject(body));
	}

}
