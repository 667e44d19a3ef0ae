/*
 * Lets the user choose which four functions fill the lyric shortcut slots stored in
 * AppPreferences. The reset button's Boolean tag switches between two modes. View mode shows the
 * saved slots, keeps the blind view visible and disables the default button. Edit mode clears the
 * slots and lets taps on the function list fill them in order, counted by selectedIndex. Each
 * filled slot keeps its function id in its view tag. Filling the fourth slot opens a dialog that
 * either saves the four tags or restores the saved state. The default button previews four TWEET
 * functions and asks to reset every slot.
 */
package jp.co.renbezo.jml.fragment;

import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FunctionMenu;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.view.FunctionListView;

/**
 * ファンクションショートカット編集
 */
public class ShortcutSettingFragment extends BaseScreenFragment implements View.OnClickListener, MessageDialogFragment.MessageDialogListener, FunctionListView.FunctionCallback{

    /**
     * Shown in view mode and hidden in edit mode.
     */
    private View blindView;
    private Button resetButton;
    private Button defaultButton;

    FunctionListView functionList;

    private TextView shortcut1View;
    private TextView shortcut2View;
    private TextView shortcut3View;
    private TextView shortcut4View;

    /**
     * Next slot to fill in edit mode, from 0 to 3; at 4 all slots are set and further function
     * taps are ignored.
     */
    private int selectedIndex = 0;

    /**
     * Configures the base screen only: the ad flag is turned off and the shortcut settings title
     * is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logVerbose(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        setAdVisible(false);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_shortcut_set));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.setting_shortcut, null);
        shortcut1View = (TextView) layout.findViewById(R.id.button_shortcut1);
        shortcut2View = (TextView) layout.findViewById(R.id.button_shortcut2);
        shortcut3View = (TextView) layout.findViewById(R.id.button_shortcut3);
        shortcut4View = (TextView) layout.findViewById(R.id.button_shortcut4);
        resetButton = (Button) layout.findViewById(R.id.button_reset);
        defaultButton = (Button) layout.findViewById(R.id.button_default);
        blindView = layout.findViewById(R.id.view_blind);

        // The tag must hold a Boolean before any click arrives, since onClick and onFunctionClick
        // unbox it with a cast.
        resetButton.setTag(false);
        blindView.setVisibility(View.VISIBLE);

        resetButton.setOnClickListener(this);
        defaultButton.setOnClickListener(this);

        functionList = (FunctionListView) layout.findViewById(R.id.functionList);
        // The list is filled from FunctionMenu's groups, and taps on it come back through
        // onFunctionClick.
        functionList.setFunctionGroups(FunctionMenu.functionGroups);
        functionList.setFunctionCallback(this);

        // Each newly built view starts in view mode with no slot picked.
        selectedIndex = 0;
        refreshShortcutViews();

        return layout;
    }

    /**
     * 各ショートカットボタンを最新の内容に書き換え
     */
    private void refreshShortcutViews() {
        // Puts the screen back into view mode; it is also called when an edit is cancelled or the
        // save dialog is declined.
        resetButton.setTag(false);
        resetButton.setText(R.string.function_set_update_setting);
        blindView.setVisibility(View.VISIBLE);
        defaultButton.setEnabled(false);

        int  lyricFunc1id = AppPreferences.getLyricFunctionShortcut01(JmlApplication.getAppContext());
        int lyricFunc2id = AppPreferences.getLyricFunctionShortcut02(JmlApplication.getAppContext());
        int lyricFunc3id = AppPreferences.getLyricFunctionShortcut03(JmlApplication.getAppContext());
        int lyricFunc4id = AppPreferences.getLyricFunctionShortcut04(JmlApplication.getAppContext());

        // A negative stored id means the slot is unset, so it gets the unknown text and its
        // numbered placeholder icon instead of a function icon.
        if(0 > lyricFunc1id) {
            shortcut1View.setText(R.string.function_text_unknown);
            shortcut1View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut1, 0, 0);
        } else {
            FunctionMenu.FunctionItem fi = FunctionMenu.findItemById(lyricFunc1id);
            // The icon resource is cast to ScaleDrawable, so each function's icon must be a scale
            // drawable. Level 10000 is the maximum, so it draws at its full scaled size; at level
            // 0 a ScaleDrawable draws nothing.
            ScaleDrawable sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
            if (sd != null) {
                sd.setLevel(10000);
            }
            shortcut1View.setText(fi.summaryRes);
            shortcut1View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
        }
        if(0 > lyricFunc2id) {
            shortcut2View.setText(R.string.function_text_unknown);
            shortcut2View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut2, 0, 0);
        } else {
            FunctionMenu.FunctionItem fi = FunctionMenu.findItemById(lyricFunc2id);
            ScaleDrawable sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
            if (sd != null) {
                sd.setLevel(10000);
            }
            shortcut2View.setText(fi.summaryRes);
            shortcut2View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
        }
        if(0 > lyricFunc3id) {
            shortcut3View.setText(R.string.function_text_unknown);
            shortcut3View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut3, 0, 0);
        } else {
            FunctionMenu.FunctionItem fi = FunctionMenu.findItemById(lyricFunc3id);
            ScaleDrawable sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
            if (sd != null) {
                sd.setLevel(10000);
            }
            shortcut3View.setText(fi.summaryRes);
            shortcut3View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
        }
        if(0 > lyricFunc4id) {
            shortcut4View.setText(R.string.function_text_unknown);
            shortcut4View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut4, 0, 0);
        } else {
            FunctionMenu.FunctionItem fi = FunctionMenu.findItemById(lyricFunc4id);
            ScaleDrawable sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
            if (sd != null) {
                sd.setLevel(10000);
            }
            shortcut4View.setText(fi.summaryRes);
            shortcut4View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_reset:
                // The cast unboxes the tag set in createContentView, refreshShortcutViews or this
                // method.
                boolean isResetMode = (boolean)resetButton.getTag();
                // In edit mode the button cancels: the saved slots are shown again and nothing is
                // written.
                if(isResetMode) {
                    resetButton.setTag(false);
                    resetButton.setText(R.string.function_set_update_setting);
                    blindView.setVisibility(View.VISIBLE);
                    defaultButton.setEnabled(false);
                    refreshShortcutViews();
                } else {
                    // Entering edit mode clears all four slots and restarts filling from the
                    // first, so a new set is chosen as a whole.
                    resetButton.setTag(true);
                    resetButton.setText(R.string.function_set_restore_setting);
                    blindView.setVisibility(View.GONE);
                    defaultButton.setEnabled(true);
                    selectedIndex = 0;
                    shortcut1View.setText(R.string.function_text_unknown);
                    shortcut1View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut1, 0, 0);
                    shortcut2View.setText(R.string.function_text_unknown);
                    shortcut2View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut2, 0, 0);
                    shortcut3View.setText(R.string.function_text_unknown);
                    shortcut3View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut3, 0, 0);
                    shortcut4View.setText(R.string.function_text_unknown);
                    shortcut4View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut4, 0, 0);
                }
                break;
            case R.id.button_default:
                FragmentManager fm = getChildFragmentManager();
                // The tag check stops a second tap from stacking another default dialog while one
                // is showing. The four TWEET functions fill the slots only as a preview until the
                // dialog is answered.
                if(null == fm.findFragmentByTag("default")) {
                    FunctionMenu.FunctionItem fi = FunctionMenu.findItemById(FunctionMenu.TWEET01_ID);
                    ScaleDrawable sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
                    if (sd != null) {
                        sd.setLevel(10000);
                    }
                    shortcut1View.setText(fi.summaryRes);
                    shortcut1View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
                    fi = FunctionMenu.findItemById(FunctionMenu.TWEET02_ID);
                    sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
                    if (sd != null) {
                        sd.setLevel(10000);
                    }
                    shortcut2View.setText(fi.summaryRes);
                    shortcut2View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
                    fi = FunctionMenu.findItemById(FunctionMenu.TWEET03_ID);
                    sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
                    if (sd != null) {
                        sd.setLevel(10000);
                    }
                    shortcut3View.setText(fi.summaryRes);
                    shortcut3View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
                    fi = FunctionMenu.findItemById(FunctionMenu.TWEET04_ID);
                    sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
                    if (sd != null) {
                        sd.setLevel(10000);
                    }
                    shortcut4View.setText(fi.summaryRes);
                    shortcut4View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
                    // onPositive and onNegative act on this tag.
                    MessageDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(R.string.function_set_dialog_default_body)).show(fm, "default");
                }
                break;
        }
    }

    @Override
    public void onFunctionClick(int functionId) {
        // Taps count only in edit mode and while a slot is free; in view mode, or once four slots
        // are filled, they do nothing.
        boolean isResetMode = (boolean)resetButton.getTag();
        if(isResetMode && 4 > selectedIndex) {
            FunctionMenu.FunctionItem fi = FunctionMenu.findItemById(functionId);
            switch (selectedIndex) {
                case 0:
                    ScaleDrawable sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
                    if (sd != null) {
                        sd.setLevel(10000);
                    }
                    shortcut1View.setText(fi.summaryRes);
                    shortcut1View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
                    shortcut1View.setTag(fi.id);
                    break;
                case 1:
                    // Slots fill strictly in order, so every earlier slot's tag is already set
                    // when a later one is checked. Picking a function already used in an earlier
                    // slot shows a toast and returns before selectedIndex advances, so the same
                    // slot is offered again.
                    if((Integer)shortcut1View.getTag() == functionId) {
                        Toast.makeText(JmlApplication.getAppContext(), R.string.function_set_msg_already_registed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
                    if (sd != null) {
                        sd.setLevel(10000);
                    }
                    shortcut2View.setText(fi.summaryRes);
                    shortcut2View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
                    shortcut2View.setTag(fi.id);
                    break;
                case 2:
                    if((Integer)shortcut1View.getTag() == functionId ||(Integer)shortcut2View.getTag() == functionId) {
                        Toast.makeText(getActivity(), R.string.function_set_msg_already_registed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
                    if (sd != null) {
                        sd.setLevel(10000);
                    }
                    shortcut3View.setText(fi.summaryRes);
                    shortcut3View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
                    shortcut3View.setTag(fi.id);
                    break;
                case 3:
                    // The fourth pick must differ from all three earlier ones; for picks 5, 7, 9
                    // followed by 7, the toast is shown and slot four stays open.
                    if((Integer)shortcut1View.getTag() == functionId || (Integer)shortcut2View.getTag() == functionId || (Integer)shortcut3View.getTag() == functionId) {
                        Toast.makeText(getActivity(), R.string.function_set_msg_already_registed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    FragmentManager fm = getChildFragmentManager();
                    // The fourth slot is filled and the decide dialog shown only if that dialog is
                    // not already present.
                    if(null == fm.findFragmentByTag("decide")) {
                        sd = (ScaleDrawable)ContextCompat.getDrawable(getContext(), fi.iconRes);
                        if (sd != null) {
                            sd.setLevel(10000);
                        }
                        shortcut4View.setText(fi.summaryRes);
                        shortcut4View.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
                        shortcut4View.setTag(fi.id);
                        MessageDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(R.string.function_set_dialog_decide_body)).show(fm, "decide");
                    }
                    break;
            }
            // Reached only when no duplicate return happened above.
            selectedIndex++;
        }
    }

    @Override
    public void onPositive(MessageDialogFragment dialog, String tag) {
        // The ids are read from the slot tags, which only onFunctionClick sets; the decide dialog
        // opens only after four picks since filling last restarted at slot one.
        if("decide".equals(tag)) {
            AppPreferences.setLyricFunctionShortcut01(JmlApplication.getAppContext(), (Integer)shortcut1View.getTag());
            AppPreferences.setLyricFunctionShortcut02(JmlApplication.getAppContext(), (Integer)shortcut2View.getTag());
            AppPreferences.setLyricFunctionShortcut03(JmlApplication.getAppContext(), (Integer)shortcut3View.getTag());
            AppPreferences.setLyricFunctionShortcut04(JmlApplication.getAppContext(), (Integer)shortcut4View.getTag());
            popOrFinish();
        } else if("default".equals(tag)) {
            // The default answer writes -1 to every slot, the value refreshShortcutViews treats as
            // unset.
            AppPreferences.setLyricFunctionShortcut01(JmlApplication.getAppContext(), -1);
            AppPreferences.setLyricFunctionShortcut02(JmlApplication.getAppContext(), -1);
            AppPreferences.setLyricFunctionShortcut03(JmlApplication.getAppContext(), -1);
            AppPreferences.setLyricFunctionShortcut04(JmlApplication.getAppContext(), -1);
            popOrFinish();
        }
    }

    @Override
    public void onNegative(MessageDialogFragment dialog, String tag) {
        // Declining the save drops the picks and returns to view mode with the stored slots.
        if("decide".equals(tag)) {
            refreshShortcutViews();
        } else if("default".equals(tag)) {
            // Declining the default reset stays in edit mode and clears the previewed slots, so
            // filling restarts at the first slot.
            selectedIndex = 0;
            shortcut1View.setText(R.string.function_text_unknown);
            shortcut1View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut1, 0, 0);
            shortcut2View.setText(R.string.function_text_unknown);
            shortcut2View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut2, 0, 0);
            shortcut3View.setText(R.string.function_text_unknown);
            shortcut3View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut3, 0, 0);
            shortcut4View.setText(R.string.function_text_unknown);
            shortcut4View.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_icon_shortcut4, 0, 0);
        }
    }

}
