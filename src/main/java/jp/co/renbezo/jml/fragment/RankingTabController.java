/*
 * Tracks which ranking genre tab is selected in RankingTopFragment and remembers a separate scroll
 * position for each tab. attachView wires the four tab radio buttons to onClick and restores the
 * selected tab's position through the host's tab view. onClick saves the current position under
 * the old tab, switches tabs, restores the new tab's position, logs analytics and asks the host to
 * load that genre. detach unbinds the buttons when the view goes away, and release drops the host
 * and the map.
 */
package jp.co.renbezo.jml.fragment;

import android.view.View;
import android.widget.RadioButton;

import java.util.HashMap;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;

class RankingTabController implements View.OnClickListener, ViewActions {

    private RankingTopFragment host = null;

    /**
     * Holds the selected tab button's view id; it starts at the all tab and is reset to -1 by
     * release.
     */
    private int selectedId = -1;
    /**
     * One ScrollPosition per tab, keyed by button id.
     */
    private HashMap<Integer, ScrollPosition> tabStates = new HashMap<Integer, ScrollPosition>();

    private RadioButton allButton = null;
    private RadioButton animeButton = null;
    private RadioButton westernButton = null;
    private RadioButton vocaloidButton = null;

    /**
     * All four tabs are seeded at (0, 0), so a lookup for any of them finds an entry before it is
     * first saved.
     */
    public RankingTabController(RankingTopFragment host) {
        this.host = host;
        this.selectedId = R.id.ranking_tab_all;
        this.tabStates.put(R.id.ranking_tab_all, new ScrollPosition(0, 0));
        this.tabStates.put(R.id.ranking_tab_anime, new ScrollPosition(0, 0));
        this.tabStates.put(R.id.ranking_tab_western_music, new ScrollPosition(0, 0));
        this.tabStates.put(R.id.ranking_tab_vocaloid, new ScrollPosition(0, 0));
    }

    @Override
    public void attachView(View root) {
        DebugLog.logDebug(getClass().getSimpleName(), "onCreateView");

        if (root != null) {
            allButton = (RadioButton) root.findViewById(R.id.ranking_tab_all);
            if (allButton != null) {
                allButton.setOnClickListener(this);
            }
            animeButton = (RadioButton) root.findViewById(R.id.ranking_tab_anime);
            if (animeButton != null) {
                animeButton.setOnClickListener(this);
            }
            westernButton = (RadioButton) root.findViewById(R.id.ranking_tab_western_music);
            if (westernButton != null) {
                westernButton.setOnClickListener(this);
            }
            vocaloidButton = (RadioButton) root.findViewById(R.id.ranking_tab_vocaloid);
            if (vocaloidButton != null) {
                vocaloidButton.setOnClickListener(this);
            }

            // The remembered position of the selected tab is restored each time a view is
            // attached.
            applyPosition(tabStates.get(Integer.valueOf(selectedId)));
        }
    }

    @Override
    public void refresh() {
        //NOP.
    }

    @Override
    public void detach() {
        DebugLog.logDebug(getClass().getSimpleName(), "onDestroyView");

        // Listeners are removed and references dropped so the controller does not keep old views.
        if (allButton != null) {
            allButton.setOnClickListener(null);
            allButton = null;
        }
        if (animeButton != null) {
            animeButton.setOnClickListener(null);
            animeButton = null;
        }
        if (westernButton != null) {
            westernButton.setOnClickListener(null);
            westernButton = null;
        }
        if (vocaloidButton != null) {
            vocaloidButton.setOnClickListener(null);
            vocaloidButton = null;
        }
    }

    @Override
    public void release() {
        DebugLog.logDebug(getClass().getSimpleName(), "onDestroy");

        host = null;

        selectedId = -1;

        tabStates.clear();
        tabStates = null;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is the tab key; clicking the selected tab does nothing.
        int index = v.getId();
        if (index == selectedId) {
            return;
        }

        // The position must be saved before selectedId changes, because setPosition stores under
        // selectedId.
        setPosition(currentPosition());
        selectedId = index;
        applyPosition(tabStates.get(Integer.valueOf(selectedId)));

        // Each tab passes a fixed genre id to host.loadTab, with 0 for the all tab; nothing is
        // loaded once the host has been released.
        switch (index) {
        case R.id.ranking_tab_all:
            DebugLog.logDebug(getClass().getSimpleName(),
                    "FlurryUtil.Ranking.genreItem(ジャンル項目, 総合)");
            FlurryUtil.RankingTracker.logRankingItem("ジャンル項目", "総合");
            if (host != null) {
                host.loadTab(0);
            }
            break;
        case R.id.ranking_tab_anime:
            DebugLog.logDebug(getClass().getSimpleName(),
                    "FlurryUtil.Ranking.genreItem(ジャンル項目, アニメ)");
            FlurryUtil.RankingTracker.logRankingItem("ジャンル項目", "アニメ");
            if (host != null) {
                host.loadTab(10000002);
            }
            break;
        case R.id.ranking_tab_vocaloid:
            DebugLog.logDebug(getClass().getSimpleName(),
                    "FlurryUtil.Ranking.genreItem(ジャンル項目, VOCALOID)");
            FlurryUtil.RankingTracker.logRankingItem("ジャンル項目", "VOCALOID");
            if (host != null) {
                host.loadTab(10000017);
            }
            break;
        case R.id.ranking_tab_western_music:
            DebugLog.logDebug(getClass().getSimpleName(),
                    "FlurryUtil.Ranking.genreItem(ジャンル項目, 洋楽)");
            FlurryUtil.RankingTracker.logRankingItem("ジャンル項目", "洋楽");
            if (host != null) {
                host.loadTab(10000003);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Stores the position under the currently selected tab; it may be null when no tab view
     * exists.
     */
    public void setPosition(ScrollPosition position) {
        tabStates.put(selectedId, position);
    }

    private ScrollPosition currentPosition() {
        RankingPresenter store = currentStore();
        // Null when there is no host or the host has no tab view, so nothing is saved from the
        // screen.
        return (store == null ? null : store.saveScrollPosition());
    }

    private void applyPosition(ScrollPosition position) {
        RankingPresenter store = currentStore();
        if (store != null) {
            store.restoreScrollPosition(position);
        }
    }

    private RankingPresenter currentStore() {
        return (host == null ? null : host.getTabView());
    }

}
