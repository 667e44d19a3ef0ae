/*
 * Builds an app-information screen that shows the app version and a device identifier, and whose
 * five rows open web pages or a license screen. onCreate hides the ad area and sets the title.
 * createContentView inflates the layout, makes this fragment the click listener of every row, and
 * fills the two text fields. onClick then maps the tapped row's id either to a string-resource URL
 * opened through an ACTION_VIEW intent or, for the license row, to a LicenseFragment added as a
 * child screen.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.loader.SingleTouchListener;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

/**
 * アプリインフォメーション
 */
public class AppInfoFragment extends BaseScreenFragment implements View.OnClickListener {

	/**
	 * A single instance is attached as the touch listener of all five rows, so whatever it tracks
	 * is shared across them.
	 */
	private final SingleTouchListener touchListener = new SingleTouchListener();

	/* (非 Javadoc)
	 * @see jp.co.renbezo.jml.fragment.BaseScreenFragment#createContentView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.app_info, null);
		v.findViewById(R.id.layout_appinfo_item_privacypolicy).setOnClickListener(this);
		v.findViewById(R.id.layout_appinfo_item_privacypolicy).setOnTouchListener(touchListener);
		v.findViewById(R.id.layout_appinfo_item_environment).setOnClickListener(this);
		v.findViewById(R.id.layout_appinfo_item_environment).setOnTouchListener(touchListener);
		v.findViewById(R.id.layout_appinfo_item_personal).setOnClickListener(this);
		v.findViewById(R.id.layout_appinfo_item_personal).setOnTouchListener(touchListener);
		v.findViewById(R.id.layout_appinfo_item_copyright).setOnClickListener(this);
		v.findViewById(R.id.layout_appinfo_item_copyright).setOnTouchListener(touchListener);
		v.findViewById(R.id.layout_appinfo_item_license).setOnClickListener(this);
		v.findViewById(R.id.layout_appinfo_item_license).setOnTouchListener(touchListener);

		TextView tv = (TextView) v.findViewById(R.id.text_appinfo_version);
		String txt = AndroidUtil.getAppVersionName(JmlApplication.getAppContext());
		tv.setText(txt);
		
		tv = (TextView) v.findViewById(R.id.text_appinfo_identification);
		txt = JmlUtil.getUuid(JmlApplication.getAppContext());
		// A null or empty identifier is replaced by a fixed 36-character placeholder of the same
		// shape, so the display split below has input of the expected length.
		if(txt == null || txt.length() <= 0){
			txt = "00000000-0000-0000-0000-000000000000";
		}
		// 表示用の値を作成
		try{
			// Shows the first and last 18 characters on two lines. For a 36-character id
			// "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee", this gives "aaaaaaaa-bbbb-cccc" and
			// "-dddd-eeeeeeeeeeee", so each character appears once. Inputs longer than 36 lose
			// their middle, and inputs of 18 to 35 characters repeat some characters on both
			// lines. Inputs shorter than 18 make substring throw; the catch then leaves the id
			// unsplit.
			txt = txt.substring(0,18) + "\n" + txt.substring(txt.length()-18);
		}catch(Exception e){
		}
		tv.setText(txt);

		ApiUrls.stubView(v.findViewById(R.id.image_AppInfoIcon));
		return v;
	}

	/* (非 Javadoc)
	 * @see jp.co.renbezo.jml.fragment.BaseScreenFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAdVisible(false);
		setTitle(JmlApplication.getAppContext().getString(R.string.title_app_info));
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Four rows open a URL in whichever app handles ACTION_VIEW, and startActivity throws if
		// no app can. The license row uses a child fragment, tagged with its simple class name,
		// instead of the intent. Any other id does nothing.
		switch (v.getId()) {
		case R.id.layout_appinfo_item_environment:
			intent.setData(Uri.parse(getString(R.string.url_system)));
			startActivity(intent);
			break;
		case R.id.layout_appinfo_item_privacypolicy:
			intent.setData(Uri.parse(getString(R.string.license_privacypolicy_url)));
			startActivity(intent);
			break;
		case R.id.layout_appinfo_item_personal:
			intent.setData(Uri.parse(getString(R.string.url_privacy)));
			startActivity(intent);
			break;
		case R.id.layout_appinfo_item_copyright:
			intent.setData(Uri.parse(getString(R.string.url_copyright)));
			startActivity(intent);
			break;
		case R.id.layout_appinfo_item_license:
			Fragment li = Fragment.instantiate(JmlApplication.getAppContext(), LicenseFragment.class.getName());
			addChildFragment(LicenseFragment.class.getSimpleName(),li);
			break;
		default:
			break;
		}
	}
}
