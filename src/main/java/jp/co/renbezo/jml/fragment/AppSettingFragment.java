/*
 * Shows the top-level settings screen. On every resume it reads stored preferences into switches
 * and labels. On each row tap it does one of three things: flips a switch and saves it, pushes a
 * sub-screen into the tab container, or opens a dialog. The chosen folder comes back through
 * onFolderSelected. The minus-one toggle is saved only when the restart dialog's positive button
 * is pressed, and the negative button flips it back. All view fields are set in createContentView,
 * so onResume and onClick depend on it having run first.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.dialog.FolderSelectFragment;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.loader.SingleTouchListener;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * 設定のトップ画面を表示するフラグメントです。
 */
public class AppSettingFragment extends BaseScreenFragment implements View.OnClickListener,
        FolderSelectFragment.FolderSelectListener, MessageDialogFragment.MessageDialogListener {
    /**
     * One listener instance handles touch events for every setting row; it is created with the
     * fragment, so it is the same instance across view re-creation.
     */
    private final SingleTouchListener touchListener = new SingleTouchListener();
    /**
     * These view fields are assigned in createContentView and read in updateSwitches, onClick and
     * the dialog callbacks, so none of those may run before the view is built.
     */
    private Switch headsetSwitch;
    private Switch lockScreenSwitch;
    private Switch lockModeSwitch;
    private TextView musicSortText;
    private TextView rootFolderText;
    private Switch locationSwitch;
    private Switch minusOneSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view exists, so setAdVisible only records the flag here;
        // BaseScreenFragment applies it once its frame layout is built.
        setAdVisible(false);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_app_set));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup content, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because BaseScreenFragment.onCreateView inserts the
        // returned view into its own layout at a fixed position.
        View contentView = inflater.inflate(R.layout.app_set, content, false);

        // UI部品を取得
        headsetSwitch = (Switch) contentView.findViewById(R.id.switch_headset_setting);
        lockScreenSwitch = (Switch) contentView.findViewById(R.id.switch_lockscreen_setting);
        lockModeSwitch = (Switch) contentView.findViewById(R.id.switch_lockmode_setting);
        musicSortText = (TextView) contentView.findViewById(R.id.textView_musicsort_setting2);
        rootFolderText = (TextView) contentView.findViewById(R.id.textView_rootfolder);
        locationSwitch = (Switch) contentView.findViewById(R.id.switch_location_setting);
        minusOneSwitch = (Switch) contentView.findViewById(R.id.switch_minusone_setting);

        // リスナーを登録
        contentView.findViewById(R.id.linearLayout_headset_setting).setOnClickListener(this);
        // Each row gets both the click handler and the shared touch listener, so the whole row is
        // the tap target rather than just the switch inside it.
        contentView.findViewById(R.id.linearLayout_headset_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_lockscreen_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_lockscreen_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_lockmode_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_lockmode_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_musicsort_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_musicsort_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_lyricsync_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_lyricsync_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_rootfolder_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_rootfolder_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_youtube_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_youtube_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_shortcut_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_shortcut_setting).setOnTouchListener(touchListener);

        contentView.findViewById(R.id.linearLayout_location_setting).setOnClickListener(this);
        contentView.findViewById(R.id.linearLayout_location_setting).setOnTouchListener(touchListener);

        // Below API 14 the minus-one row is hidden and gets no listeners, so its case in onClick
        // cannot fire there.
        if (AndroidUtil.getSdkVersion() < 14) {
            // マイナスワン設定を非表示
            contentView.findViewById(R.id.linearLayout_minusone_setting).setVisibility(View.GONE);
        } else {
            // マイナスワン設定のリスナーを登録
            contentView.findViewById(R.id.linearLayout_minusone_setting).setOnClickListener(this);
            contentView.findViewById(R.id.linearLayout_minusone_setting).setOnTouchListener(touchListener);
        }

        // 位置情報の説明文にリンクを設定
        TextView descView = (TextView) contentView.findViewById(R.id.textView_description_location_setting);
        // The string resource holds HTML; fromHtml turns its anchors into link spans, and
        // LinkMovementMethod makes those spans react to taps.
        descView.setText(Html.fromHtml(contentView.getContext().getString(R.string.pref_location_info)));
        descView.setMovementMethod(LinkMovementMethod.getInstance());

        return contentView;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.renbezo.jml.fragment.BaseScreenFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so values changed on a sub-screen show up when the user comes
        // back.
        updateSwitches();
    }

    /**
     * Integer preferences use different encodings: lock mode 1 means on, while location access and
     * vocal-off use 0 for on; any other stored value shows the switch off.
     */
    private void updateSwitches() {

        // updating switches state according to the saved ones
        headsetSwitch.setChecked(AppPreferences.getHeadsetFlag(JmlApplication.getAppContext()));
        lockScreenSwitch.setChecked(AppPreferences.getLockScreenFlag(JmlApplication.getAppContext()));
        // Only an exact 1 checks the switch, for example 1 gives on while 0 or 2 gives off;
        // onClick writes back only 0 or 1.
        if (1 == AppPreferences.getLockScreenMode(JmlApplication.getAppContext())) {
            lockModeSwitch.setChecked(true);
        } else {
            lockModeSwitch.setChecked(false);
        }

        // 位置情報の許諾設定(0:許可)
        if (AppPreferences.getLocationAccess(JmlApplication.getAppContext()) == 0) {
            locationSwitch.setChecked(true);
        } else {
            locationSwitch.setChecked(false);
        }

        // マイナスワンの有効無効(0:有効)
        if (AppPreferences.getVocalOffValid(JmlApplication.getAppContext()) == 0) {
            minusOneSwitch.setChecked(true);
        } else {
            minusOneSwitch.setChecked(false);
        }

        // Default sortSet
        if (AppPreferences.getSortKind(JmlApplication.getAppContext()) == 0) {
            musicSortText.setText(JmlApplication.getAppContext().getString(R.string.other_sortset_yomi));
        } else {
            musicSortText.setText(JmlApplication.getAppContext().getString(R.string.other_sortset_code));
        }

        // ExternalStorageのフォルダ設定
        rootFolderText.setText(AppPreferences.getMusicRootFolder(JmlApplication.getAppContext()));
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Set only by the cases that open a sub-screen; the other cases leave it null.
        Fragment fragment = null;

        switch (v.getId()) {
        case R.id.linearLayout_headset_setting:
            // Switch rows flip the switch first and then save its new state, so the stored value
            // matches what is shown.
            headsetSwitch.toggle();
            AppPreferences.setHeadsetFlag(JmlApplication.getAppContext(), headsetSwitch.isChecked());
            break;

        case R.id.linearLayout_lockscreen_setting:
            lockScreenSwitch.toggle();
            AppPreferences.setLockScreenFlag(JmlApplication.getAppContext(), lockScreenSwitch.isChecked());
            break;

        case R.id.linearLayout_lockmode_setting:
            lockModeSwitch.toggle();
            // Encodes checked as 1 and unchecked as 0, the same encoding updateSwitches reads
            // back.
            int mode = 0;
            if (lockModeSwitch.isChecked()) {
                mode = 1;
            }
            AppPreferences.setLockScreenMode(JmlApplication.getAppContext(), mode);
            break;

        case R.id.linearLayout_musicsort_setting:
            // Sub-screens are created by class name and pushed under their simple class name as
            // screen tag; addChildFragment does nothing unless this screen is visible and hosted
            // in a TabFragment.
            fragment = Fragment.instantiate(JmlApplication.getAppContext(), SortSettingFragment.class.getName());
            addChildFragment(SortSettingFragment.class.getSimpleName(), fragment);
            break;

        case R.id.linearLayout_lyricsync_setting:
            fragment = Fragment.instantiate(JmlApplication.getAppContext(), LyricSyncSettingsFragment.class.getName());
            addChildFragment(LyricSyncSettingsFragment.class.getSimpleName(), fragment);
            break;

        case R.id.linearLayout_rootfolder_setting:
            FragmentManager fm = getChildFragmentManager();
            // Checking for the tag first keeps a quick second tap from opening another folder
            // dialog while one is already showing.
            if (fm.findFragmentByTag("FolderSelect") == null) {
                // The dialog starts at the stored folder and is rooted at the external storage
                // path plus a trailing slash; the choice comes back through onFolderSelected.
                FolderSelectFragment.newInstance(getActivity(), // dialog title
                        JmlApplication.getAppContext().getString(R.string.folder_select_default_title),
                        AppPreferences.getMusicRootFolder(JmlApplication.getAppContext()), // Default directory
                        Environment.getExternalStorageDirectory().getPath() + "/" // Rootdirectory
                        ).show(fm, "FolderSelect");
            }
            break;

        case R.id.linearLayout_youtube_setting:
            fragment = Fragment.instantiate(JmlApplication.getAppContext(), YoutubeSettingFragment.class.getName());
            addChildFragment(YoutubeSettingFragment.class.getSimpleName(), fragment);
            break;

        case R.id.linearLayout_location_setting:
            locationSwitch.toggle();
            // Location uses 0 for allowed and -1 for denied; e.g. switch off, tap turns it on, 0
            // is stored, and the next resume reads 0 and shows it on.
            int locationAccept = -1;
            if (locationSwitch.isChecked()) {
                locationAccept = 0;
            }
            AppPreferences.setLocationAccess(JmlApplication.getAppContext(), locationAccept);
            break;

        case R.id.linearLayout_shortcut_setting:
            fragment = Fragment.instantiate(JmlApplication.getAppContext(), ShortcutSettingFragment.class.getName());
            addChildFragment(ShortcutSettingFragment.class.getSimpleName(), fragment);
            break;

        case R.id.linearLayout_minusone_setting:
            // Toggled now only on screen; the preference is written in onPositive, and onNegative
            // flips the switch back.
            minusOneSwitch.toggle();

            FragmentManager fragmanager = getChildFragmentManager();
            // Same duplicate guard as the folder dialog, keyed by the tag that onPositive and
            // onNegative check.
            if (fragmanager.findFragmentByTag("MinusoneRestart") == null) {
                MessageDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(
                        R.string.minusone_app_restart_dialog_message)).show(fragmanager, "MinusoneRestart");
            }
            break;

        default:
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.co.renbezo.jml.dialog.FolderSelectFragment.FolderSelectListener
     * #onFolderSelected(jp.co.renbezo.jml.dialog.FolderSelectFragment, java.lang.String)
     */
    @Override
    public void onFolderSelected(FolderSelectFragment fragment, String path) {
        // Saved and shown together, because onResume will not refresh the label until the next
        // resume.
        AppPreferences.setMusicRootFolder(JmlApplication.getAppContext(), path);
        rootFolderText.setText(path);
    }

    @Override
    public void onPositive(MessageDialogFragment dialog, String tag) {

        // ダイアログの選択値をPreferencesに保存
        if ("MinusoneRestart".equals(tag)) {
            // Reads the switch as already toggled by onClick: checked stores 0 (enabled),
            // unchecked stores 1; e.g. switch was off, the tap turned it on, so 0 is saved.
            int minusone = 1;
            if (minusOneSwitch.isChecked()) {
                minusone = 0;
            }
            AppPreferences.setVocalOffValid(JmlApplication.getAppContext(), minusone);

            // Starts MainTabActivity with the RestartApplication extra set to true, only after the
            // new value has been saved.
            Intent intent = new Intent(JmlApplication.getAppContext(), MainTabActivity.class);
            intent.putExtra("RestartApplication", true);
            startActivity(intent);
        }
    }

    @Override
    public void onNegative(MessageDialogFragment dialog, String tag) {
        if ("MinusoneRestart".equals(tag)) {
            // Undoes the on-screen toggle from onClick so the switch again matches the unchanged
            // stored value.
            minusOneSwitch.toggle();
        }
    }

}
