/*
 * Shows four switches for YouTube auto-play preferences, backed by AppPreferences booleans. Each
 * resume reads all four stored values into the switches. Each row tap flips its switch and writes
 * the new value straight back, so what is shown and what is stored stay in step. The view fields
 * are set in createContentView, which must run before onResume or onClick use them.
 */
package jp.co.renbezo.jml.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.loader.SingleTouchListener;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * Youtubeの設定を行うフラグメントです。
 */
public class YoutubeSettingFragment extends BaseScreenFragment implements View.OnClickListener {

    /**
     * One touch listener instance is shared by all four rows, as on the main settings screen.
     */
    private final SingleTouchListener touchListener = new SingleTouchListener();

    private Switch infoSwitch;
    private Switch searchSwitch;
    private Switch rankingSwitch;
    private Switch otherSwitch;

    /*
     * (非 Javadoc)
     * @see jp.co.renbezo.jml.fragment.BaseScreenFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        // Runs before the view exists, so only the ad flag is recorded here; the base class
        // applies it when the frame is built.
        setAdVisible(false);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_youtube_set));
    }

    /*
     * (非 Javadoc)
     * @see jp.co.renbezo.jml.fragment.BaseScreenFragment
     *      #createContentView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup content, Bundle savedInstanceState) {
        // Not attached here; BaseScreenFragment.onCreateView inserts it into its own frame.
        View contentView = inflater.inflate(R.layout.setting_youtube, content, false);

        // UI部品を取得
        infoSwitch = (Switch) contentView.findViewById(R.id.switch_info_setting);
        searchSwitch = (Switch) contentView.findViewById(R.id.switch_search_setting);
        rankingSwitch = (Switch) contentView.findViewById(R.id.switch_ranking_setting);
        otherSwitch = (Switch) contentView.findViewById(R.id.switch_other_setting);

        // リスナーを登録
        contentView.findViewById(R.id.linearLayout_info_setting).setOnClickListener(this);
        // Each whole row is the tap target, and onClick dispatches on the row's id rather than the
        // switch's id.
        contentView.findViewById(R.id.linearLayout_info_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_search_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_search_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_ranking_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_ranking_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_other_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_other_setting).setOnTouchListener(touchListener);

        return contentView;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.renbezo.jml.fragment.BaseScreenFragment#onResume()
     */
    @Override
    public void onResume() {
        // super.onResume runs first so the title and page reach the activity; the switches are
        // then refreshed from stored values, picking up any changes made while away.
        super.onResume();

        // スイッチの状態を更新します.
        infoSwitch.setChecked(AppPreferences.getYoutubeAutoPlayInfo(JmlApplication.getAppContext()));
        searchSwitch.setChecked(AppPreferences.getYoutubeAutoPlaySearch(JmlApplication.getAppContext()));
        rankingSwitch.setChecked(AppPreferences.getYoutubeAutoPlayRanking(JmlApplication.getAppContext()));
        otherSwitch.setChecked(AppPreferences.getYoutubeAutoPlayOther(JmlApplication.getAppContext()));
    }

    /*
     * (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.linearLayout_info_setting:
            // Toggle first, then store the new state, so the preference matches the switch; e.g.
            // off, tap, on, so true is stored.
            infoSwitch.toggle();
            AppPreferences.setYoutubeAutoPlayInfo(JmlApplication.getAppContext(), infoSwitch.isChecked());
            break;

        case R.id.linearLayout_search_setting:
            searchSwitch.toggle();
            AppPreferences.setYoutubeAutoPlaySearch(JmlApplication.getAppContext(), searchSwitch.isChecked());
            break;

        case R.id.linearLayout_ranking_setting:
            rankingSwitch.toggle();
            AppPreferences.setYoutubeAutoPlayRanking(JmlApplication.getAppContext(), rankingSwitch.isChecked());
            break;

        case R.id.linearLayout_other_setting:
            otherSwitch.toggle();
            AppPreferences.setYoutubeAutoPlayOther(JmlApplication.getAppContext(), otherSwitch.isChecked());
            break;

        // Any other view id is ignored.
        default:
            break;
        }
    }
}
