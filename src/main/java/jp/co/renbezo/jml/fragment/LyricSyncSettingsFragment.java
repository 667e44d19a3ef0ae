/*
 * Shows and edits the settings for the lyric-sync display: how the screen is oriented, which
 * background is used, how background images are shown, which background takes priority, and how
 * opaque the background is. createContentView finds and wires every widget, so onResume and all
 * the listeners rely on it having run first. onResume loads the stored values into the widgets,
 * and each listener writes a user change straight back to AppPreferences. Cached checked ids and
 * enable flags prevent redundant writes and redundant view updates. Seek bar positions are mapped
 * to stored values by fixed offsets and step sizes.
 */
package jp.co.renbezo.jml.fragment;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.db.LyricSyncBgDb;
import jp.co.renbezo.jml.dialog.SingleChoiceDialog;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.SlideshowController.AnimationPreset;

/**
 * The fragment is its own listener for clicks, radio groups, seek bars and the effect choice
 * dialog, so every callback dispatches on the id of the view it receives.
 */
public class LyricSyncSettingsFragment extends BaseScreenFragment
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        SingleChoiceDialog.ChoiceListener {

    private RadioGroup orientationGroup;
    private RadioGroup appliOrientationGroup;
    private RadioGroup backgroundGroup;
    private RadioGroup displayPriorityGroup;
    private CheckedTextView randomImagesCheck;
    private CheckedTextView switchImagesCheck;
    private CheckedTextView opacityCheck;
    private SeekBar alphaBar;
    private SeekBar switchIntervalBar;
    /**
     * These four fields hold the radio id last applied for each group. onCheckedChanged compares
     * against them and writes a preference only when the selection really differs.
     */
    private int orientationChecked;
    private int appliOrientationChecked;
    private int backgroundChecked;
    private int displayPriorityChecked;
    private View selectPictureView;
    private View switchIntervalView;
    private View switchEffectView;
    private TextView selectedEffectText;
    private View priorityJacketView;
    private View priorityPictureView;
    private View alphaValueView;
    private RadioButton sensorRadio;
    private RadioButton portraitRadio;
    /**
     * These flags mirror the current enabled state of each dependent control set, so the setters
     * touch views only when the state changes.
     */
    private boolean imageOptionsEnabled;
    private boolean switchImagesEnabled;
    private boolean alphaEnabled;

    /**
     * The effect list is rebuilt in every onResume and holds only two presets, with ids -2 and -1.
     * effectIndex is its position in that list, not a preset id.
     */
    private List<AnimationPreset> effectOptions;
    private int effectIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logVerbose(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        setAdVisible(false);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_lyricsync_set));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_lyricsync, container, false);
        // The flags start as true because the layout's controls begin enabled. Without this, a
        // setter called with false from onResume would see no change and leave the views enabled.
        imageOptionsEnabled = true;
        switchImagesEnabled = true;
        alphaEnabled = true;

        // On SDK levels below GINGERBREAD_MR1 the jacket radio is hidden. Its padding is scaled by
        // the display's scaledDensity, so at 2.0 it becomes 30 px on the left and 20 px on the
        // right.
        if (Build.VERSION_CODES.GINGERBREAD_MR1 > AndroidUtil.getSdkVersion()) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            view.findViewById(R.id.radio_jacket).setVisibility(View.GONE);
            view.findViewById(R.id.radio_jacket).setPadding((int) (15f * metrics.scaledDensity), 0,
                    (int) (10f * metrics.scaledDensity), 0);
        }
        // オリエンテーション
        orientationGroup = (RadioGroup) view.findViewById(R.id.radioGroup_orientation);
        appliOrientationGroup = (RadioGroup) view.findViewById(R.id.radioGroup_ori_appli);

        orientationGroup.setOnCheckedChangeListener(this);
        appliOrientationGroup.setOnCheckedChangeListener(this);

        // 背景画像
        backgroundGroup = (RadioGroup) view.findViewById(R.id.radioGroup_backgruond);
        backgroundGroup.setOnCheckedChangeListener(this);
        // Tapping the picture row opens BgImageFragment; see onClick.
        view.findViewById(R.id.linearLayout_select_picture).setOnClickListener(this);
        randomImagesCheck = (CheckedTextView) view.findViewById(R.id.textView_random_images);
        switchImagesCheck = (CheckedTextView) view.findViewById(R.id.textView_switch_images);
        randomImagesCheck.setOnClickListener(this);
        switchImagesCheck.setOnClickListener(this);

        switchIntervalBar = (SeekBar) view.findViewById(R.id.seekBar_switch_interval);
        switchIntervalBar.setOnSeekBarChangeListener(this);
        view.findViewById(R.id.linearLayout_switch_effect).setOnClickListener(this);
        alphaBar = (SeekBar) view.findViewById(R.id.seekBar_alpha_value);
        alphaBar.setOnSeekBarChangeListener(this);

        // 表示優先
        displayPriorityGroup = (RadioGroup) view.findViewById(R.id.radioGroup_display_priority);
        displayPriorityGroup.setOnCheckedChangeListener(this);

        opacityCheck = (CheckedTextView) view.findViewById(R.id.textView_opacity);
        opacityCheck.setOnClickListener(this);

        sensorRadio = (RadioButton) view.findViewById(R.id.radio_sensor);
        portraitRadio = (RadioButton) view.findViewById(R.id.radio_portrait);

        // The sensor label's string resource is parsed as HTML, so its markup is rendered instead
        // of being shown as literal text.
        Spanned span = Html.fromHtml(JmlApplication.getAppContext().getString(R.string.lyricsync_set_ori_sensor));
        sensorRadio.setText(span);

        selectPictureView = view.findViewById(R.id.linearLayout_select_picture);
        switchIntervalView = view.findViewById(R.id.linearLayout_switch_interval);
        switchEffectView = view.findViewById(R.id.linearLayout_switch_effect);
        selectedEffectText = (TextView) view.findViewById(R.id.textView_selected_effect);
        priorityJacketView = view.findViewById(R.id.radio_priority_jacket);
        priorityPictureView = view.findViewById(R.id.radio_priority_picture);
        alphaValueView = view.findViewById(R.id.linearLayout_alpha_value);

        // The background image rows are counted with count(_id). A null cursor or an empty result
        // leaves the count at 0. The cursor is closed before the count is formatted into the
        // label.
        int count = 0;
        LyricSyncBgDb lsbdb = new LyricSyncBgDb(JmlApplication.getAppContext());
        Cursor cursor = lsbdb.query(new String[]{
            "count(_id)"
        }, null, null, null, null, null, null);
        if (null == cursor) {
            count = 0;
        } else {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        ((TextView) view.findViewById(R.id.textView_selected_picture)).setText(String.format(getString(R.string.lyricsync_set_bg_images_count), count));

        return view;
    }

    @Override
    public void onResume() {
        // Each cached id is set before check() is called. Because check() fires onCheckedChanged,
        // the listener then sees an equal id and does not write the value it just read back to
        // storage. A stored orientation of 1 selects app-controlled orientation and enables its
        // sub-options; any other value selects the device setting.
        super.onResume();

        // オリエンテーション
        switch (AppPreferences.getLsOrientationSetting(JmlApplication.getAppContext())) {
        case 1:
            orientationChecked = R.id.radio_appli;
            setOrientationOptionsEnabled(true);
        break;
        default:
            orientationChecked = R.id.radio_device;
            setOrientationOptionsEnabled(false);
        break;
        }
        orientationGroup.check(orientationChecked);
        // A stored 1 means portrait, and every other value means sensor. This matches
        // onCheckedChanged, which stores 4 for sensor.
        switch (AppPreferences.getLsOrientationAppliSetting(JmlApplication.getAppContext())) {
        case 1:
            appliOrientationChecked = R.id.radio_portrait;
        break;
        default:
            appliOrientationChecked = R.id.radio_sensor;
        break;
        }
        appliOrientationGroup.check(appliOrientationChecked);

        // 背景画像
        switch (AppPreferences.getLsBackgroundSetting(JmlApplication.getAppContext())) {
        // Stored values map as 1 for default, 2 for jacket and 3 for user-set images; any other
        // value, including 0, means none. Only user-set images enable the image options, while
        // both jacket and user-set enable the alpha controls.
        case 1:
            backgroundChecked = R.id.radio_default;
            setImageOptionsEnabled(false);
            setAlphaEnabled(false);
        break;
        case 2:
            backgroundChecked = R.id.radio_jacket;
            setImageOptionsEnabled(false);
            setAlphaEnabled(true);
        break;
        case 3:
            backgroundChecked = R.id.radio_userset;
            setImageOptionsEnabled(true);
            setAlphaEnabled(true);
        break;
        default:
            backgroundChecked = R.id.radio_none;
            setImageOptionsEnabled(false);
            setAlphaEnabled(false);
        break;
        }
        backgroundGroup.check(backgroundChecked);
        randomImagesCheck.setChecked(AppPreferences.getLsBackgroundRandom(JmlApplication.getAppContext()));

        switchImagesCheck.setChecked(AppPreferences.getLsBackgroundSwitch(JmlApplication.getAppContext()));
        // Applied after the checkbox is restored so the interval and effect controls follow the
        // stored flag. Those controls still stay disabled unless imageOptionsEnabled is also true.
        setSwitchImagesEnabled(switchImagesCheck.isChecked());

        // The stored interval is turned into a bar position in steps of 500 above a base of 10000.
        // For example, 15000 gives position 10, and integer division rounds 15250 down to 10 as
        // well. onStopTrackingTouch applies the inverse.
        int switchInterval = (AppPreferences.getLsBackgroundSwitchInterval(JmlApplication.getAppContext()) - 10000) / 500;
        switchIntervalBar.setProgress(switchInterval);
        effectOptions = new ArrayList<AnimationPreset>();
        effectOptions.add(new AnimationPreset(-2, "なし", 0, 0));
        effectOptions.add(new AnimationPreset(-1, "ランダム", 0, 0));
        int effect = AppPreferences.getLsBackgroundSwitchEffect(JmlApplication.getAppContext());
        // Looks up the stored effect id. If no preset matches, effectIndex keeps its previous
        // value, which is 0 the first time.
        for (int i = 0; i < effectOptions.size(); i++) {
            if (effectOptions.get(i).getId() == effect) {
                effectIndex = i;
                break;
            }
        }

        selectedEffectText.setText(effectOptions.get(effectIndex).getName());

        // 表示優先
        switch (AppPreferences.getLsBackgroundPriority(JmlApplication.getAppContext())) {
        // A stored 1 gives the picture priority; any other value gives the jacket priority.
        case 1:
            displayPriorityChecked = R.id.radio_priority_picture;
        break;
        default:
            displayPriorityChecked = R.id.radio_priority_jacket;
        break;
        }
        displayPriorityGroup.check(displayPriorityChecked);

        // The stored alpha is offset by 55 to get a bar position, so 255 becomes 200.
        // onStopTrackingTouch adds the 55 back.
        int alpha = AppPreferences.getLsBackgroundAlpha(JmlApplication.getAppContext()) - 55;
        alphaBar.setProgress(alpha);
        opacityCheck.setChecked(AppPreferences.getLsBackgroundOpacity(JmlApplication.getAppContext()));

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Dispatches on the group id. Each branch persists a value only when checkedId differs
        // from the cached id, and unknown ids change nothing in storage.
        switch (group.getId()) {
        case R.id.radioGroup_orientation: // オリエンテーション
            if (orientationChecked != checkedId) {
                orientationChecked = checkedId;
                switch (checkedId) {
                case R.id.radio_appli:
                    AppPreferences.setLsOrientationSetting(JmlApplication.getAppContext(), 1);
                    setOrientationOptionsEnabled(true);
                break;
                case R.id.radio_device:
                    AppPreferences.setLsOrientationSetting(JmlApplication.getAppContext(), 0);
                    setOrientationOptionsEnabled(false);
                break;
                default:
                break;
                }
            }
        break;
        case R.id.radioGroup_ori_appli:
            if (appliOrientationChecked != checkedId) {
                appliOrientationChecked = checkedId;
                switch (checkedId) {
                case R.id.radio_sensor:
                    // Sensor is stored as 4 and portrait as 1. onResume reads any value other than
                    // 1 back as sensor.
                    AppPreferences.setLsOrientationAppliSetting(JmlApplication.getAppContext(), 4);
                break;
                case R.id.radio_portrait:
                    AppPreferences.setLsOrientationAppliSetting(JmlApplication.getAppContext(), 1);
                break;
                default:
                break;
                }
            }
        break;
        case R.id.radioGroup_backgruond: // 背景画像
            // These writes use the same 0 to 3 codes that onResume reads, and the enable flags are
            // set to the same combinations as in onResume.
            if (backgroundChecked != checkedId) {
                backgroundChecked = checkedId;
                switch (checkedId) {
                case R.id.radio_none:
                    AppPreferences.setLsBackgroundSetting(JmlApplication.getAppContext(), 0);
                    setImageOptionsEnabled(false);
                    setAlphaEnabled(false);
                break;
                case R.id.radio_default:
                    AppPreferences.setLsBackgroundSetting(JmlApplication.getAppContext(), 1);
                    setImageOptionsEnabled(false);
                    setAlphaEnabled(false);
                break;
                case R.id.radio_jacket:
                    AppPreferences.setLsBackgroundSetting(JmlApplication.getAppContext(), 2);
                    setImageOptionsEnabled(false);
                    setAlphaEnabled(true);
                break;
                case R.id.radio_userset:
                    AppPreferences.setLsBackgroundSetting(JmlApplication.getAppContext(), 3);
                    setImageOptionsEnabled(true);
                    setAlphaEnabled(true);
                break;
                default:
                break;
                }
            }
        break;
        case R.id.radioGroup_display_priority: // 表示優先
            if (displayPriorityChecked != checkedId) {
                displayPriorityChecked = checkedId;
                switch (checkedId) {
                case R.id.radio_priority_jacket:
                    AppPreferences.setLsBackgroundPriority(JmlApplication.getAppContext(), 0);
                break;
                case R.id.radio_priority_picture:
                    AppPreferences.setLsBackgroundPriority(JmlApplication.getAppContext(), 1);
                break;
                default:
                break;
                }
            }
        break;
        default:
        break;
        }
    }

    /**
     * Unlike the other setters, this one has no change check, so it always sets both radios.
     */
    private void setOrientationOptionsEnabled(boolean enabled) {
        sensorRadio.setEnabled(enabled);
        portraitRadio.setEnabled(enabled);
    }

    private void setImageOptionsEnabled(boolean enabled) {
        if (imageOptionsEnabled != enabled) {
            imageOptionsEnabled = enabled;
            selectPictureView.setEnabled(enabled);
            randomImagesCheck.setEnabled(enabled);
            switchImagesCheck.setEnabled(enabled);
            setSwitchImagesEnabled(switchImagesCheck.isChecked());
            switchIntervalView.setEnabled(enabled && switchImagesEnabled);
            switchIntervalBar.setEnabled(enabled && switchImagesEnabled);
            switchEffectView.setEnabled(enabled && switchImagesEnabled);
            // The priority radios depend only on the image options, not on whether switching is
            // on.
            priorityJacketView.setEnabled(enabled);
            priorityPictureView.setEnabled(enabled);
        }
    }

    /**
     * The new enabled state combines this flag with imageOptionsEnabled. Callers that change
     * imageOptionsEnabled must therefore update that field before calling this method.
     */
    private void setSwitchImagesEnabled(boolean enabled) {
        if (switchImagesEnabled != enabled) {
            switchImagesEnabled = enabled;
            switchIntervalView.setEnabled(enabled && imageOptionsEnabled);
            switchIntervalBar.setEnabled(enabled && imageOptionsEnabled);
            switchEffectView.setEnabled(enabled && imageOptionsEnabled);
        }
    }

    /**
     * The alpha row, its seek bar and the opacity check are enabled or disabled together.
     */
    private void setAlphaEnabled(boolean enabled) {
        if (alphaEnabled != enabled) {
            alphaEnabled = enabled;
            alphaValueView.setEnabled(enabled);
            alphaBar.setEnabled(enabled);
            opacityCheck.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.linearLayout_select_picture:
            // BgImageFragment is added as a child screen, tagged with its simple class name.
            Fragment fragment = Fragment.instantiate(
                    JmlApplication.getAppContext(), BgImageFragment.class.getName());
            addChildFragment(BgImageFragment.class.getSimpleName(), fragment);
        break;
        case R.id.textView_random_images:
            // The check state is toggled first, and then the new state is persisted.
            randomImagesCheck.toggle();
            AppPreferences.setLsBackgroundRandom(JmlApplication.getAppContext(),
                    randomImagesCheck.isChecked());
        break;
        case R.id.textView_switch_images:
            switchImagesCheck.toggle();
            AppPreferences.setLsBackgroundSwitch(JmlApplication.getAppContext(),
                    switchImagesCheck.isChecked());
            // This keeps the interval and effect controls in step with the checkbox the user just
            // toggled.
            setSwitchImagesEnabled(switchImagesCheck.isChecked());
        break;
        case R.id.linearLayout_switch_effect:
            FragmentManager fm = getChildFragmentManager();
            // If a dialog tagged "effect" is already showing, a repeated tap does not open a
            // second one.
            if (fm.findFragmentByTag("effect") != null) {
                return; // already added
            }
            // Names are copied in list order, so a dialog index equals an effectOptions index. The
            // current effectIndex is preselected.
            String[] options = new String[effectOptions.size()];
            int pos = 0;
            for (AnimationPreset preset : effectOptions) {
                options[pos++] = preset.getName();
            }
            SingleChoiceDialog dialog = SingleChoiceDialog.newInstance(
                    getString(R.string.lyricsync_set_bg_select_dialog),
                    options, effectIndex);
            dialog.show(fm, "effect");
        break;
        case R.id.textView_opacity:
            opacityCheck.toggle();
            AppPreferences.setLsBackgroundOpacity(JmlApplication.getAppContext(),
                    opacityCheck.isChecked());
        break;
        default:
        break;
        }
    }

    /**
     * Nothing is saved while the bar is being dragged; values are saved only when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The alpha bar saves its position plus 55, so position 0 saves 55. The interval bar saves
        // its position times 500 plus 10000, so position 10 saves 15000.
        switch (seekBar.getId()) {
        case R.id.seekBar_alpha_value:
            int alpha = seekBar.getProgress() + 55;
            DebugLog.logVerbose(getClass().getSimpleName(), "alpha:" + alpha);
            AppPreferences.setLsBackgroundAlpha(JmlApplication.getAppContext(), alpha);
        break;
        case R.id.seekBar_switch_interval:
            int interval = seekBar.getProgress() * 500 + 10000;
            DebugLog.logVerbose(getClass().getSimpleName(), "interval:" + interval);
            AppPreferences.setLsBackgroundSwitchInterval(JmlApplication.getAppContext(), interval);
        break;
        default:
        break;
        }
    }

    @Override
    public void onChoiceSelected(SingleChoiceDialog dialog, String tag, int which) {
        // Because the dialog lists names in list order, which indexes effectOptions directly. The
        // preset's id is stored, not the index, while the index is kept for the next preselection.
        AnimationPreset opt = this.effectOptions.get(which);
        this.selectedEffectText.setText(opt.getName());
        AppPreferences.setLsBackgroundSwitchEffect(JmlApplication.getAppContext(), opt.getId());
        this.effectIndex = which;
    }

    @Override
    public void onCancelled(SingleChoiceDialog dialog, String tag) {

    }

}
