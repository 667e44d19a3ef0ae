/*
 * Drives the account settings screen, which shows the user's sex, birthday and Twitter link state
 * read from AppPreferences. Tapping a row opens a dialog in the child fragment manager, and the
 * results come back through onChoiceSelected, onDatePicked and onPositive, which write the
 * preferences and refresh the matching TextView. Each dialog is shown only when no fragment with
 * its tag exists yet, so repeated taps cannot stack duplicates. While the view exists the fragment
 * is registered with MainTabActivity under its screen tag, so onUserIdChanged can update the
 * Twitter label.
 */
package jp.co.renbezo.jml.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.ActionLogRequest;
import jp.co.renbezo.jml.dialog.DatePickerFragment;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.dialog.SingleChoiceDialog;
import jp.co.renbezo.jml.loader.SingleTouchListener;
import jp.co.renbezo.jml.sns.TwitterHelper;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

public class AccountSettingFragment extends BaseScreenFragment implements
        View.OnClickListener,
        MainTabActivity.UserIdListener,
        DatePickerFragment.DatePickedListener,
        MessageDialogFragment.MessageDialogListener,
        SingleChoiceDialog.ChoiceListener {

    /**
     * One instance is attached to all four rows.
     */
    private final SingleTouchListener touchListener = new SingleTouchListener();

    private TextView     sexView;
    private TextView     birthdayView;
    private TextView     twitterView;
    /**
     * Cached sex value, used as the preselected index of the sex dialog. sexLabel maps 0 and 1 to
     * labels and any other value to the not-set label.
     */
    private int          sex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 広告を非表示にする
        setAdVisible(false);
        // The application context is used so the title lookup does not depend on the fragment
        // being attached.
        setTitle(JmlApplication.getAppContext().getString(R.string.title_account_set));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_account, container, false);
        bindViews(view);

        FragmentActivity activity = getActivity();
        // Registration happens only under MainTabActivity, and onDestroyView removes it with the
        // same screen tag, so the listener never outlives its views.
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity)activity).addUserIdListener(getScreenTag(), this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        FragmentActivity activity = getActivity();
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity)activity).removeUserIdListener(getScreenTag());
        }

    }

    /**
     * Every clickable row sends clicks to onClick, which tells the rows apart by view id. The
     * three labels are kept for later updates.
     */
    private void bindViews(View view) {
        view.findViewById(R.id.linearLayout_sex).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_sex).setOnTouchListener(touchListener);
        view.findViewById(R.id.linearLayout_birthday).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_birthday).setOnTouchListener(touchListener);
        view.findViewById(R.id.linearLayout_twitter).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_twitter).setOnTouchListener(touchListener);
        view.findViewById(R.id.linearLayout_follow).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_follow).setOnTouchListener(touchListener);

        sexView      = (TextView) view.findViewById(R.id.textView_sex);
        birthdayView = (TextView) view.findViewById(R.id.textView_birthday);
        twitterView  = (TextView) view.findViewById(R.id.textView_twitter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // loadSettings writes to the labels, so it relies on bindViews having run while the
        // content view was created.
        loadSettings();
    }

    private void loadSettings() {
        // 設定内容をPreferencesから取得
        sex = AppPreferences.getUserSex(JmlApplication.getAppContext());
        sexView.setText(sexLabel(sex));

        String birthday = AppPreferences.getUserBirthday(JmlApplication.getAppContext());
        // An empty stored value means the birthday is not set, so the not-set text is shown
        // instead.
        if (birthday.length() == 0) {
            birthdayView.setText(R.string.other_birthday_noset);
        } else {
            birthdayView.setText(birthday);
        }

        String twitterId = AppPreferences.getTwitterId(JmlApplication.getAppContext());
        if (twitterId.length() == 0) {
            twitterView.setText(R.string.text_account_none_interactioin);
        } else {
            twitterView.setText(twitterId);
        }
    }

    /**
     * Example: 0 gives the male label, 1 the female label, and -1 or 5 the not-set label.
     */
    public String sexLabel(int value) {
        String label;
        switch (value) {
            case 0:
                label = JmlApplication.getAppContext().getString(R.string.segctrl_male);
                break;
            case 1:
                label = JmlApplication.getAppContext().getString(R.string.segctrl_female);
                break;
            default:
                label = JmlApplication.getAppContext().getString(R.string.segctrl_noset);
                break;
        }
        return label;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 性別
            case R.id.linearLayout_sex: {
                FragmentManager manager = getChildFragmentManager();
                if (manager.findFragmentByTag("DIALOG_SET_SEX") == null) {
                    // There are only two choices, so the selected index 0 or 1 lines up with the
                    // cases in sexLabel.
                    final String[] items = new String[]{
                        JmlApplication.getAppContext().getString(R.string.segctrl_male),
                        JmlApplication.getAppContext().getString(R.string.segctrl_female)
                    };

                    SingleChoiceDialog.newInstance(
                            JmlApplication.getAppContext().getString(R.string.msg_sel_user_sex),
                            items,
                            sex
                    ).show(manager, "DIALOG_SET_SEX");
                }
                break;
            }
            // 生年月日
            case R.id.linearLayout_birthday: {
                String birthday = AppPreferences.getUserBirthday(JmlApplication.getAppContext());
                String[] items;
                if (birthday.length() == 0) {
                    // With no stored birthday the picker starts at 1990-01-01.
                    items = new String[] { "1990", "1", "1" };
                } else {
                    // The stored form is year/month/day with a 1-based month, as written by
                    // onDatePicked. Example: "1985/7/3" opens the picker at 1985, month index 6,
                    // day 3.
                    items = birthday.split("/");
                }

                FragmentManager manager = getChildFragmentManager();
                if (manager.findFragmentByTag("DIALOG_SET_BIRTHDAY") == null) {
                    DatePickerFragment.newInstance(Integer.parseInt(items[0]),
                            Integer.parseInt(items[1]) - 1, Integer.parseInt(items[2])).show(manager, "DIALOG_SET_BIRTHDAY");
                }
                break;
            }
            // TWITTER 連携
            case R.id.linearLayout_twitter: {
                String twitterId = AppPreferences.getTwitterId(JmlApplication.getAppContext());
                // With no linked ID the OAuth flow starts. With an ID, a confirmation dialog
                // offers to release the link, and confirming is handled in onPositive.
                if (twitterId == null || twitterId.length() == 0) {
                    TwitterHelper.startOAuth(getActivity());
                } else {
                    FragmentManager manager = getChildFragmentManager();
                    if (manager.findFragmentByTag("DIALOG_TWITTER_ACCOUNT_RELEASE") == null) {
                        MessageDialogFragment.newInstance(
                                JmlApplication.getAppContext().getString(R.string.account_set_twitter),
                                JmlApplication.getAppContext().getString(R.string.account_release),
                                JmlApplication.getAppContext().getString(R.string.account_release_y),
                                JmlApplication.getAppContext().getString(R.string.account_release_n)
                        ).show(manager, "DIALOG_TWITTER_ACCOUNT_RELEASE");
                    }
                }
                break;
            }
            // フォロー
            case R.id.linearLayout_follow: {
                // Only state 1 opens the follow confirmation. States 0, 2 and 3 each show their
                // own long toast, and any other value does nothing.
                switch (TwitterHelper.getLoginState(JmlApplication.getAppContext())) {
                    case 0:
                        Toast.makeText(JmlApplication.getAppContext(), R.string.account_set_twitter_official_follow_err_already_follow, Toast.LENGTH_LONG).show();
                        break;
                    case 1: {
                        FragmentManager manager = getChildFragmentManager();
                        if (manager.findFragmentByTag("DIALOG_TWITTER_FOLLOW") == null) {
                            MessageDialogFragment.newInstance(null,
                                    JmlApplication.getAppContext().getString(R.string.dialog_twitter_follow_message),
                                    JmlApplication.getAppContext().getString(R.string.dialog_twitter_button_follow),
                                    JmlApplication.getAppContext().getString(R.string.dialog_twitter_button_cancel)
                            ).show(manager, "DIALOG_TWITTER_FOLLOW");
                        }
                    }
                    break;
                    case 2:
                        Toast.makeText(JmlApplication.getAppContext(), R.string.account_set_twitter_official_follow_err_no_account, Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(JmlApplication.getAppContext(), R.string.account_set_twitter_official_follow_err_other, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onDatePicked(DatePickerFragment dlg, int year, int month, int day) {
        // The picker's month is 0-based and is stored 1-based. Example: year 2000, month 11, day
        // 31 is stored as "2000/12/31", which the birthday click parses back.
        String birthday = String.valueOf(year) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(day);
        AppPreferences.setUserBirthday(JmlApplication.getAppContext(), birthday);
        birthdayView.setText(birthday);
    }

    @Override
    public void onChoiceSelected(SingleChoiceDialog dlg, String tag, int selectedIndex) {
        // The tag check keeps this handler tied to the sex dialog. The dialog is dismissed here
        // explicitly after the choice is saved and shown.
        if ("DIALOG_SET_SEX".equals(tag)) {
            sex = selectedIndex;
            AppPreferences.setUserSex(JmlApplication.getAppContext(), sex);
            sexView.setText(sexLabel(sex));

            dlg.dismiss();
        }
    }

    @Override
    public void onCancelled(SingleChoiceDialog dlg, String tag) {
    }

    @Override
    public void onPositive(MessageDialogFragment dlg, String tag) {
        // Releasing the link logs out and resets the label. Following calls followOfficialAccount
        // and shows a completion or error dialog from its callback result.
        if ("DIALOG_TWITTER_ACCOUNT_RELEASE".equals(tag)) {
            TwitterHelper.logout(JmlApplication.getAppContext());
            twitterView.setText(R.string.text_account_none_interactioin);
        } else if ("DIALOG_TWITTER_FOLLOW".equals(tag)) {
            TwitterHelper.followOfficialAccount(JmlApplication.getAppContext(), new TwitterHelper.FriendCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        // ログ
                        Fragment f = getParentFragment();
                        if (f instanceof TabFragment) {
                            // An action log with code 30 is written only when the parent is a
                            // TabFragment; its display id comes from classifyLogType for that tab.
                            ActionLogRequest req = new ActionLogRequest.ActionLogBuilder(30).
                                    setDispId(JmlUtil.classifyLogType((TabFragment) f)).
                                    build();
                            JmlUtil.writeLifeLog(JmlApplication.getAppContext(), req);
                        }

                        // The result dialogs have no title and only an OK button. Their tags match
                        // neither branch above, so pressing OK on them runs nothing here.
                        MessageDialogFragment.newInstance(null,
                                JmlApplication.getAppContext().getString(R.string.dialog_twitter_follow_complete),
                                "OK", null).show(getChildFragmentManager(), "DIALOG_TWITTER_FOLLOW_COMPLETE");
                    } else {
                        MessageDialogFragment.newInstance(null,
                                JmlApplication.getAppContext().getString(R.string.dialog_twitter_follow_error),
                                "OK", null).show(getChildFragmentManager(), "DIALOG_TWITTER_FOLLOW_ERROR");
                    }
                }
            });
        }
    }

    @Override
    public void onNegative(MessageDialogFragment dlg, String tag) {

    }

    @Override
    public void onUserIdChanged(String userId) {
        // ユーザIDが更新された
        if (userId.length() == 0) {
            twitterView.setText(R.string.text_account_none_interactioin);
        } else {
            twitterView.setText(userId);
        }
    }
}
