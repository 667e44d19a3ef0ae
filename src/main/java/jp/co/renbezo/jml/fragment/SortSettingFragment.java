/*
 * Lets the user choose between two sort kinds, stored in AppPreferences as 0 or 1, with a radio
 * group. It also shows help HTML read from a raw resource. A real change of choice broadcasts
 * "ACTION_MUSICINFO_UPDATE_FINISHED" and then stores the new kind.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;

import java.util.ArrayList;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlApplication;

public class SortSettingFragment extends BaseScreenFragment {
	//ソートキーを含む設定画面
	private int sortOrder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setAdVisible(false);
		super.setTitle(JmlApplication.getAppContext().getString(R.string.title_sort_set));		
	}
	
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.setting_sort, container, false);
		
		ArrayList<String> items = new ArrayList<String>();
		
		items.add("読みがな順");
		items.add("文字コード順");
		
		RadioGroup rg = (RadioGroup) root.findViewById(R.id.radioGroup_sort);
		sortOrder =AppPreferences.getSortKind(JmlApplication.getAppContext());
		// Any stored value other than 0 checks the character-code button.
		if(sortOrder == 0){
			rg.check(R.id.radio_yomi);
		}
		else{
			rg.check(R.id.radio_charcode);
		}
		
		// Attached after the initial check, so setting the starting selection fires no broadcast.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
	
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				int setOrder;
				
					switch(checkedId){
					case R.id.radio_yomi:
						setOrder = 0;
						break;
						
					case R.id.radio_charcode :
						setOrder = 1;
						break;
						
					// Any other id, such as -1 when the group is cleared, changes nothing.
					default:
						return;
					}
					
					if(sortOrder != setOrder){
						sortOrder = setOrder;
						
						// Implicit broadcast carrying only an action string, sent before the
						// preference is written below.
						Intent intent = new Intent();
						intent.setAction("ACTION_MUSICINFO_UPDATE_FINISHED");
						JmlApplication.getAppContext().sendBroadcast(intent);
						
						AppPreferences.setSortKind(JmlApplication.getAppContext(),setOrder);						
					}
				
			}
			
		});
		
		String html = AndroidUtil.readRawResource(JmlApplication.getAppContext(), R.raw.settingsortinfo);
		WebView webView = (WebView)root.findViewById(R.id.sortHelpWebView);
		// Loaded with an about:blank base and UTF-8, so the HTML is shown as read from the raw
		// resource.
		webView.loadDataWithBaseURL("about:blank", html,"text/html" ,"UTF-8", null);
		
		return root;
	}
	
}
