/*
 * Builds the options menu as four groups of rows in onCreate, then routes each tap by group and
 * row index to a child screen, an external view intent, or a share dialog. The group and row order
 * set up in onCreate must match the nested switch in onItemClick, because rows are told apart only
 * by their indexes. The notice row's flag comes from comparing two stored info versions. onResume
 * recomputes that flag and rebuilds the rows only when it changed. Share target choices and the
 * user map entry write action logs, but only when the parent fragment is a TabFragment.
 */
package jp.co.renbezo.jml.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.ActionLogRequest.ActionLogBuilder;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.dialog.ShareDialog;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.ResourceUtil;

public class MenuFragment extends CommonListFragment implements ShareDialog.ShareListener {
	/**
	 * 画面情報
	 */
	private ArrayList<ItemGroup> sections = new ArrayList<ItemGroup>();
	/**
	 * Application context read once at construction, used for the info version comparisons in
	 * onCreate and onResume.
	 */
	private Context context = JmlApplication.getAppContext();
	private boolean reviewRequested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 広告枠は非表示
		setAdVisible(false);

		setTitle(JmlApplication.getAppContext().getString(R.string.tab_option_name));

		// Group 0 holds notice, help and inquiry. Row order here is the position value onItemClick
		// receives, so reordering rows needs the matching switch case moved too.
		ItemGroup section = new ItemGroup("");
		// True when the shown and latest info versions differ, for example shown 3 and latest 4
		// gives true, while equal values give false; onResume repeats this exact comparison.
		boolean isShownInfoVersion = (AppPreferences.getShownInfoVer(context) != AppPreferences.getLatestInfoVer(context));
		section.items.add(new ListItem(ResourceUtil.getString(R.string.list_notice), true, isShownInfoVersion));
		section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_help), true));
		section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_introduce_xing), true));
		sections.add(section);

		// Group 1 holds my data, account settings and app settings.
		section = new ItemGroup();
		section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_mydata), true));
		section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_account_settings), true));
        section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_app_settings), true));
        sections.add(section);
		
		// Group 2 holds user map, the store page request and app introduction.
		section = new ItemGroup();
		section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_user_map), true));
		section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_request_review), true));
		section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_introduce), true));
		sections.add(section);
		
		// Group 3 has one row, so onItemClick handles it in the outer default without checking the
		// position.
		section = new ItemGroup();
		section.items.add(new ListItem(JmlApplication.getAppContext().getString(R.string.list_app_info), true));
		sections.add(section);
		
		// Rows are built once here; later changes to the list only appear after another buildRows
		// call, as in onResume.
		buildRows(sections);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Dispatches on group, then row. Each inner default takes the last row of its group, so group
	 * 0 row 2 opens the inquiry page and group 1 row 2 opens app settings.
	 */
	@Override
	void onItemClick(int section, int position) {

		switch (section) {
		case 0:
			switch (position) {
			case 0:
				// お知らせ
				Fragment notice = Fragment.instantiate(JmlApplication.getAppContext(), WebViewFragment.class.getName());
				Bundle args = new Bundle();
				args.putString("KEY_URL", getString(R.string.url_help_notice));
				args.putString("KEY_SCREEN_TITLE", "お知らせ");
				// 遷移先のFragmentに引数を持たせる
				notice.setArguments(args);
				addChildFragment(WebViewFragment.class.getSimpleName(), notice);
				break;
			case 1:
				// ヘルプ
				Intent help = new Intent(Intent.ACTION_VIEW);
				help.setData(Uri.parse(getString(R.string.url_help_option)));
				startActivity(help);
				break;
			default:
				// お問い合わせ
				String url = getString(R.string.url_inquiry);
				// When the debug inquiry flag is set, the stored debug URL replaces the resource
				// URL and is shown in a toast before use.
				boolean local = AppPreferences.getDebugInquiry(JmlApplication.getAppContext());
				if (local) {
					url = AppPreferences.getDebugInquiryUrl(JmlApplication.getAppContext());
					Toast.makeText(JmlApplication.getAppContext(), url, Toast.LENGTH_SHORT).show();
				}
				Intent mail = new Intent(Intent.ACTION_VIEW);
				// The base URL is expected to have no query of its own, because the first device
				// parameter is joined with a question mark and the rest with ampersands.
				StringBuffer buf = new StringBuffer();		
                buf.append(url);
                buf.append("?query[1105]=" + JmlUtil.getUuid(JmlApplication.getAppContext()));
                buf.append("&query[1106]=" + JmlUtil.getOsName());
                buf.append("&query[1107]=" + AndroidUtil.getOsVersion());
                buf.append("&query[1108]=" + AndroidUtil.getCarrierName(JmlApplication.getAppContext()));
                buf.append("&query[1109]=" + AndroidUtil.getDeviceModel());
                buf.append("&query[1110]=" + AndroidUtil.getAppVersionName(JmlApplication.getAppContext()));
			     
					mail.setData(Uri.parse(buf.toString()));
				startActivity(mail);
				break;
			}
			break;
		case 1:
			switch (position) {
			case 0:
				// マイデータ
				Fragment mydata = Fragment.instantiate(JmlApplication.getAppContext(), MyDataFragment.class.getName());
				addChildFragment(MyDataFragment.class.getSimpleName(), mydata);
				break;
			case 1:
				// アカウント設定
				Fragment accSettings = Fragment.instantiate(JmlApplication.getAppContext(), AccountSettingFragment.class.getName());
				addChildFragment(AccountSettingFragment.class.getSimpleName(), accSettings);
				break;
            default:
                // アプリ設定
                Fragment appSettings = Fragment.instantiate(JmlApplication.getAppContext(), AppSettingFragment.class.getName());
                addChildFragment(AppSettingFragment.class.getSimpleName(), appSettings);
                break;
			}
			break;
		case 2:
			switch (position) {
			case 0:
				// ユーザーマップ
			    if (MapFragment.checkPlayServices(getActivity())) {
			        Fragment parentFragment = this.getParentFragment();
			        if (parentFragment instanceof TabFragment) {
			            // Logs action type 25 with a screen id derived from the parent tab, before
			            // the map screen is added.
			            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
			                    new ActionLogBuilder(25)
			                    .setDispId(JmlUtil.classifyLogType((TabFragment) parentFragment))
			                    .build());
			        }
                    Fragment userMap = Fragment.instantiate(JmlApplication.getAppContext(), MapFragment.class.getName());
                    addChildFragment(MapFragment.class.getSimpleName(), userMap);
			    }
				break;
			case 1:
				// レビュー依頼
				Intent googlePlay = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.renbezo.jml"));
				try {
					startActivity(googlePlay);
				} catch (ActivityNotFoundException e) {
					// ストアアプリが無い端末では何もしない
				}
				break;
			default:
				// アプリの紹介
				String title = JmlApplication.getAppContext().getString(R.string.mail_introduce_title);
		        String body = JmlApplication.getAppContext().getString(R.string.mail_introduce_body);
		        // Title and body come from string resources; the dialog reports the chosen target
		        // back to onTargetSelected on this fragment.
		        ShareDialog shareDialog =
		                ShareDialog.newInstance(getString(R.string.list_introduce), title, body);
		        shareDialog.show(getChildFragmentManager(), "dialog");
		        shareDialog.setListener(this, true);
				break;
			}
			break;
		default:
			// アプリ情報
			Fragment appInfo = Fragment.instantiate(JmlApplication.getAppContext(), AppInfoFragment.class.getName());
			addChildFragment(AppInfoFragment.class.getSimpleName(), appInfo);
			break;
		}
	}
	// //////////////////////////////////////////////////////////////////////
	// ShareDialog.ShareListener
	// //////////////////////////////////////////////////////////////////////
	/**
	 * ShareDialog の target 選択後に通知される
	 * 
	 * @param target
	 *            選択されたアプリ
	 */
	@Override
    public void onTargetSelected(ShareDialog dialog, String targetCode, ResolveInfo target) {
		// A null target writes no log. Otherwise the target's package name picks one of three
		// fixed log types, and any other package uses 57.
		if (target != null) {
			if ("com.facebook.katana".equals(target.activityInfo.packageName)) {
				// Facebook
				findPosition(52);
		    
			} else if ("com.twitter.android".equals(target.activityInfo.packageName)) { 
				// Twitter
				findPosition(53);
		    
			} else if ("jp.naver.line.android".equals(target.activityInfo.packageName)) {
				// LINE
				findPosition(54);
		    
			} else {
				// その他
				findPosition(57);
			}
		}
	}
	
	/**
	 * Only writes an action log of the given type, and does nothing when the parent fragment is
	 * not a TabFragment.
	 */
	private void findPosition(int logType) {
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment instanceof TabFragment) {
            // ログに書き込み
            // 親のタブを判別する
            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                    new ActionLogBuilder(logType)
                    .setDispId(JmlUtil.classifyLogType((TabFragment) parentFragment))
                    .build());
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A pending notice URL takes priority: it is opened once and then cleared to null, so the
		// next resume falls through to the flag refresh.
		String optionNotice = AppPreferences.getOptionNotice(JmlApplication.getAppContext());
		if (optionNotice != null && !optionNotice.isEmpty()) {
			// お知らせ画面表示
			Fragment notice = Fragment.instantiate(JmlApplication.getAppContext(), WebViewFragment.class.getName());
			Bundle args = new Bundle();
			args.putString("KEY_URL", optionNotice);
			args.putString("KEY_SCREEN_TITLE", "お知らせ");
			// 遷移先のFragmentに引数を持たせる
			notice.setArguments(args);
			addChildFragment(WebViewFragment.class.getSimpleName(), notice);
			
			// データクリア
			AppPreferences.setOptionNotice(JmlApplication.getAppContext(), null);
		} else {
		    // Group 0 row 0 is the notice row added first in onCreate. Rows are rebuilt only when
		    // its flag changes, for example a true flag with versions that are now equal is set to
		    // false and the rows are rebuilt.
		    ListItem li = sections.get(0).items.get(0);
		    boolean isShownInfoVersion = (AppPreferences.getShownInfoVer(context) != AppPreferences.getLatestInfoVer(context));
		    if (li.isNew != isShownInfoVersion) {
		        li.isNew = isShownInfoVersion;
		        buildRows(this.sections);
		    }
		}
	}
}
