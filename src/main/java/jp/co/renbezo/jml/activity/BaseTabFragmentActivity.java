/*
 * A tab-based activity that puts a FragmentTabHost over fragments that all show in R.id.content.
 * The tab host is wired up in onContentChanged, so subclasses call setContentView first and then
 * add tabs with addTab and TabInfo. Fragments register themselves by container id through
 * putFragment, and back handling finds them there through dispatchToFragment. Touch events on the
 * tab indicators are handled here. A tap on the current tab sends its fragment back to its top and
 * blocks re-selection. A tap on another tab is logged for analytics and then left to the tab host.
 */
package jp.co.renbezo.jml.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.view.CustomTabView;

public class BaseTabFragmentActivity extends FragmentActivity
		implements TabHost.OnTabChangeListener, View.OnTouchListener {
	private FragmentTabHost tabHost;
	private List<TabInfo> tabInfos = new ArrayList<TabInfo>();
	/**
	 * Filled only by putFragment, keyed by container id; this is separate from what the fragment
	 * manager holds.
	 */
	private SparseArray<TabFragment> fragments = new SparseArray<TabFragment>();

	@Override
	protected void onStart() {
		super.onStart();
        Log.d(getClass().getSimpleName(), "FlurryUtil.onStartSession()");
        FlurryUtil.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
        Log.d(getClass().getSimpleName(), "FlurryUtil.onEndSession()");
        FlurryUtil.endSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
		);
	}

	@Override
	public void onDestroy() {
		if (tabHost != null) {
			tabHost.setOnTabChangedListener(null);
			tabHost.clearAllTabs();
			tabHost = null;
		}
		if (tabInfos != null) {
			for (TabInfo info : tabInfos) {
				info.tabView.setOnTouchListener(null);
			}
			tabInfos.clear();
		}
		if (fragments != null) {
			fragments.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		setupTabHost();
	}

	private void setupTabHost() {
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(getApplicationContext(), getSupportFragmentManager(), R.id.content);
		tabHost.setOnTabChangedListener(this);
	}

	/**
	 * Moves the view with targetId out of its parent and appends it to that parent's grandparent.
	 */
	protected void reparentView(int targetId) {
		FrameLayout view = (FrameLayout) findViewById(targetId);
		ViewGroup target = (ViewGroup) view.getParent();
		target.removeView(view);
		ViewGroup newParent = (ViewGroup) target.getParent().getParent();
		newParent.addView(view);
	}
	
	public TabHost getTabHost() {
		return tabHost;
	}

	protected void addTab(TabInfo tabInfo) {
		addTab(tabInfo, null);
	}

	protected void addTab(TabInfo tabInfo, Bundle args) {
		// A fragment already in the container means this tab was set up before, for example after
		// recreation, so nothing is added and tabInfos is left unchanged.
		Fragment fragment = getSupportFragmentManager().findFragmentById(tabInfo.containerId);
		if (fragment == null) {
			TabSpec tabSpec = tabHost.newTabSpec(tabInfo.tag);
			CustomTabView tabView = new CustomTabView(this, getString(tabInfo.titleResId), tabInfo.iconResId);
			tabView.setOnTouchListener(this);
			tabInfo.setTabView(tabView);
			tabSpec.setIndicator(tabView);
			// A caller-supplied Bundle is modified in place with the container id and tag.
			Bundle arguments = args == null ? new Bundle() : args;
			arguments.putInt("KEY_CONTAINER_ID", tabInfo.containerId);
			arguments.putString("KEY_CONTAINER_TAG", tabInfo.tag);
			tabInfo.setArguments(arguments);
			tabHost.addTab(tabSpec, tabInfo.fragmentClass, arguments);
			tabInfos.add(tabInfo);
		}
	}

	public void putFragment(int containerId, TabFragment fragment) {
		fragments.put(containerId, fragment);
	}

	public void removeFragment(int containerId) {
		fragments.remove(containerId);
	}

	public boolean dispatchToCurrentTab(boolean isReload) {
		return dispatchToFragment(getContainerId(getTabHost().getCurrentTabTag()), isReload);
	}

	/**
	 * Returns false when no fragment is registered for the id, including the -1 from an unknown
	 * tab tag; otherwise popFragment decides.
	 */
	public boolean dispatchToFragment(int containerId, boolean isReload) {
		boolean isDispatched;
		Fragment fragment = getFragment(containerId);
		if (fragment instanceof TabFragment) {
			isDispatched = ((TabFragment) fragment).popFragment(isReload);
		} else {
			isDispatched = false;
		}
		return isDispatched;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Do nothing here
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only the finger-up event is acted on; every other event returns false so the tab host
		// handles it normally.
		if (MotionEvent.ACTION_UP == event.getAction()) {

			if (view.equals(tabHost.getCurrentTabView())) {
				for (TabInfo info : tabInfos) {
					if (!info.tag.equals(getCurrentTabTag())) {
						continue;
					}
					TabFragment fragment = getCurrentFragment();
					if (fragment != null) {
						fragment.backToTopFragment();
					}

					break;
				}
				// タブ選択挙動抑制
				return true;
			}

			// タブ選択トラッキング
			for (TabInfo info : tabInfos) {
				if (!view.equals(info.tabView)) {
					continue;
				}
				String tag = info.tag;
				// Tags outside these five are not logged but still switch tabs.
				if (tag.equals("info")) {
					 Log.d(getClass().getSimpleName(),
					              "FlurryUtil.MainCategory.mainTab(FlurryUtil.MainCategory.TABNAME_INFO)");
					FlurryUtil.TabTracker.logTabSelected(FlurryUtil.TabTracker.infoLabel);
				} else if (tag.equals("search")) {
					Log.d(getClass().getSimpleName(),
						"FlurryUtil.MainCategory.mainTab(FlurryUtil.MainCategory.TABNAME_SEARCH)");
					FlurryUtil.TabTracker.logTabSelected(FlurryUtil.TabTracker.searchLabel);
				} else if (tag.equals("ranking")) {
					Log.d(getClass().getSimpleName(),
						 "FlurryUtil.MainCategory.mainTab(FlurryUtil.MainCategory.TABNAME_RANKING)");
					FlurryUtil.TabTracker.logTabSelected(FlurryUtil.TabTracker.rankingLabel);
				} else if (tag.equals("mymusic")) {
					Log.d(getClass().getSimpleName(),
						 "FlurryUtil.MainCategory.mainTab(FlurryUtil.MainCategory.TABNAME_MYMUSIC)");
					FlurryUtil.TabTracker.logTabSelected(FlurryUtil.TabTracker.myMusicLabel);
				} else if (tag.equals("option")) {
					Log.d(getClass().getSimpleName(),
						 "FlurryUtil.MainCategory.mainTab(FlurryUtil.MainCategory.TABNAME_OPTION)");
					FlurryUtil.TabTracker.logTabSelected(FlurryUtil.TabTracker.optionLabel);
				}

				// Returns false so the tab host goes on to switch to the touched tab.
				return false;
			}
		}

		return false;
	}

	public void selectTab(String tag) {
		getTabHost().setCurrentTabByTag(tag);
	}

	public String getCurrentTabTag() {
		return getTabHost().getCurrentTabTag();
	}

	public TabFragment getCurrentFragment() {
		// Casts whatever fragment is in R.id.content, so that fragment must be a TabFragment.
		return (TabFragment) getSupportFragmentManager().findFragmentById(R.id.content);
	}

	public TabFragment getFragment(int containerId) {
		return fragments.get(containerId);
	}

	/**
	 * Updates only the first tab with a matching tag; an unknown tag does nothing.
	 */
	public void setTabBadge(String tag, boolean isNew) {
		for (TabInfo info : tabInfos) {
			if (info.tag.equals(tag)) {
				info.tabView.setNewBadge(isNew);
				break;
			}
		}
	}

	/**
	 * Returns -1 for a null or unknown tag.
	 */
	private int getContainerId(String tabId) {
		if (tabId != null) {
			for (TabInfo info : tabInfos) {
				if (tabId.equals(info.tag)) {
					return info.containerId;
				}
			}
		}
		return -1;
	}

	/**
	 * tabView and arguments stay null until addTab fills them in.
	 */
	protected static class TabInfo {
		private final Class<? extends TabFragment> fragmentClass;
		private final int titleResId;
		private final int iconResId;
		private final int containerId;
		private final String tag;

		private CustomTabView tabView;
		private Bundle arguments;

		protected TabInfo(
				String tag,
				int containerId,
				int titleResId,
				int iconResId,
				Class <? extends TabFragment> fragmentClass) {
			this.tag = tag;
			this.containerId = containerId;
			this.titleResId = titleResId;
			this.iconResId = iconResId;
			this.fragmentClass = fragmentClass;
		}

		public String getTag() {
			return tag;
		}

		private void setTabView(CustomTabView view) {
			tabView = view;
		}

		private void setArguments(Bundle args) {
			arguments = args;
		}
	}
}
