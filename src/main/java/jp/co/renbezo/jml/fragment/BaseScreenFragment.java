/*
 * Provides the common frame for screens hosted in a tab container. Each subclass's content view is
 * wrapped in a shared layout with title, ad and tab placeholder views, whose visibility follows
 * three flags. Title, subtitle, summary and menu position are kept in fields and sent to a
 * PageEventListener activity whenever the fragment is resumed. Child screens are pushed into the
 * parent TabFragment with arguments carrying this screen's title, the new screen tag and the tab
 * flag, which the child's onCreate and updateActivityState read back. Going back pops the
 * TabFragment stack or finishes the activity.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.PageEventListener;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * 各画面の基底となるフラグメントです。
 */
public class BaseScreenFragment extends Fragment implements ScreenTagProvider {
    /**
     * Visibility flags for the three placeholders; the constructor sets all to true, and each is
     * applied whenever its view exists.
     */
    private boolean titleVisible;
    private boolean adVisible;
    private boolean tabVisible;
    /**
     * Placeholders from base_layout; they stay null until onCreateView runs, which is why the
     * setters check for null.
     */
    private View titleView;
    private View adView;
    private View tabView;
    /**
     * Sent to the activity as the selected page on every resume.
     */
    private int menuPosition;
    /**
     * Action-bar texts are kept here so they can be sent again on resume, even if they were set
     * while the fragment was not resumed.
     */
    private String title;
    private String subtitle;
    private String summary;
    private String screenName;

    public BaseScreenFragment() {
        titleVisible = true;
        adVisible = true;
        tabVisible = true;
    }

    /**
     * (非 Javadoc)
     *
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onAttach");
        super.onAttach(activity);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // タブバー非表示指定ならfalseなので、デフォルトtrue
        tabVisible = (args == null) || args.getBoolean("KEY_TAB_VISIBLE", true);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onCreateView");
        // Final so every subclass gets the same frame; subclasses supply only the content, through
        // createContentView.
        LinearLayout baseLayout = (LinearLayout) inflater.inflate(R.layout.base_layout, container, false);

        // Kept in fields so the visibility setters can change them directly after the view is
        // built.
        titleView = baseLayout.findViewById(R.id.title_dummy);
        adView = baseLayout.findViewById(R.id.ad_dummy);
        tabView = baseLayout.findViewById(R.id.tab_dummy);

        View contentView = createContentView(inflater, baseLayout, savedInstanceState);
        if (contentView != null) {
            // A clickable view consumes touches, so taps on blank parts of the content are not
            // passed to views beneath it.
            contentView.setClickable(true);
            // Height 0 with weight 1 makes the content fill whatever height the other children of
            // the vertical layout leave.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                    1.0f);
            // Index 2 makes the content the third child of base_layout, after its first two
            // children.
            baseLayout.addView(contentView, 2, lp);
        }

        return baseLayout;
    }

    /**
     * Fragmentの領域(コンテントビュー)を作成します。作成したViewはbase_layoutに追加されます。
     */
    public View createContentView(LayoutInflater inflater, ViewGroup content, Bundle savedInstanceState) {
        // When this default returns null, the frame is returned with no content view added.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Shown placeholders become INVISIBLE, keeping their space while drawing nothing; hidden
        // ones become GONE and give up their space. With the title hidden, the ad is hidden too,
        // whatever adVisible holds.
        if (getView() != null) {
            if (titleVisible) {
                titleView.setVisibility(View.INVISIBLE);
                if (adVisible) {
                    adView.setVisibility(View.INVISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                }
            } else {
                titleView.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
            }

            if (tabVisible) {
                tabView.setVisibility(View.INVISIBLE);
            } else {
                tabView.setVisibility(View.GONE);
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateAnimation(int, boolean, int)
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation pop = null;

        // If the parent fragment is not resumed, an empty zero-length animation replaces the
        // transition, so the change happens with no visible motion; otherwise the default
        // animation is used.
        Fragment parent = getParentFragment();
        if (parent.isResumed()) {
            pop = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            pop = new Animation() {
            };
            pop.setDuration(0);
        }
        return pop;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onResume");
        super.onResume();

        // Sends the title, page and screen name to the activity again each time this screen
        // returns to the front.
        updateActivityState();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onPause");
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onStop");
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onDestroyView");
        // Hides the soft keyboard using this view's window token so it does not stay open after
        // the screen's views are torn down.
        InputMethodManager imm = (InputMethodManager) JmlApplication.getAppContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focusView = getView();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onDestroy");
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        DebugLog.logVerbose(this.getClass().getSimpleName(), "onDetach");
        super.onDetach();
    }

    public void setTitle(String title) {
        // Passes null for subtitle and summary, so any earlier values are cleared.
        setActionBarInfo(title, null, null);
    }

    public void setTitleAndSubtitle(String title, String subtitle) {
        setActionBarInfo(title, subtitle, null);
    }

    /**
     * アクションバーに表示するタイトル、サブタイトル、サマリーを設定します。
     *
     * @param title アクションバーに表示するタイトル
     */
    public void setActionBarInfo(String title, String subtitle, String summary) {
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;

        // The fields are always stored; the activity is told only while this fragment is resumed,
        // and otherwise updateActivityState sends the values on the next resume.
        Activity act = getActivity();
        if (act instanceof PageEventListener && isResumed()) {
            ((PageEventListener) act).onLinkOpened(title, subtitle, summary);
        }
    }

    /**
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return サブタイトル
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * @return サマリー
     */
    public String getSummary() {
        return summary;
    }

    public void setMenuPosition(int menuPosition) {
        this.menuPosition = menuPosition;

        Activity act = getActivity();
        // Uses isVisible rather than isResumed; if the screen is not visible, the position still
        // reaches the activity through updateActivityState on resume.
        if (act instanceof PageEventListener && isVisible()) {
            ((PageEventListener) act).onPageSelected(menuPosition);
        }
    }

    public void setTitleVisible(boolean visible) {
        this.titleVisible = visible;

        // Before the view exists only the flag is stored and onActivityCreated applies it. Showing
        // the title re-applies the stored ad flag, because the ad can appear only together with
        // the title.
        if (titleView != null) {
            if (visible) {
                titleView.setVisibility(View.INVISIBLE);
                setAdVisible(adVisible);
            } else {
                titleView.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
            }
        }
    }

    public void setAdVisible(boolean visible) {
        this.adVisible = visible;

        if (adView != null) {
            // The ad is shown only when both its own flag and the title flag are set; e.g.
            // adVisible true with titleVisible false gives GONE.
            if (visible && titleVisible) {
                adView.setVisibility(View.INVISIBLE);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    public void setTabVisible(boolean visible) {
        this.tabVisible = visible;

        if (tabView != null) {
            if (visible) {
                tabView.setVisibility(View.INVISIBLE);
            } else {
                tabView.setVisibility(View.GONE);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.co.renbezo.jml.fragment.ScreenTagProvider#getScreenTag()
     */
    @Override
    public String getScreenTag() {
        Bundle args = getArguments();
        // Returns the tag stored by addChildFragmentWithAnim, or null for a screen created without
        // arguments.
        return (args == null) ? null : args.getString("KEY_MY_SCREEN_TAG");
    }

    public void updateActivityState() {
        Activity act = getActivity();
        // Only acts when the activity implements PageEventListener and this fragment is resumed;
        // it then sends the title texts, then the page position, then a screen name.
        if (act instanceof PageEventListener && isResumed()) {

            ((PageEventListener) act).onLinkOpened(title, subtitle, summary);

            ((PageEventListener) act).onPageSelected(menuPosition);

            // Falls back to KEY_PREV_SCREEN_NAME, which addChildFragmentWithAnim fills with the
            // title of the screen that pushed this one; null is sent when there are no arguments.
            if (screenName == null) {
                // 画面名が未設定の場合は引数のPREV_SCREEN_NAMEを通知する
                Bundle bundle = getArguments();
                if (bundle == null) {
                    ((PageEventListener) act).onUrlRemoved(null);
                } else {
                    ((PageEventListener) act).onUrlRemoved(bundle.getString("KEY_PREV_SCREEN_NAME"));
                }
            } else {
                ((PageEventListener) act).onUrlRemoved(screenName);
            }
        }
    }

    /**
     * タブコンテナに子フラグメントを追加します。
     */
    public void addChildFragment(String screenTag, Fragment fragment) {
        // getId() is the id of this fragment's container, so the child goes into the same
        // container.
        addChildFragmentTo(screenTag, getId(), fragment);
    }

    /**
     * 同一タブコンテナに子フラグメントを追加します。
     */
    public void addChildFragmentTo(String screenTag, int containerId, Fragment fragment) {
        // Pushes slide in from the right and out to the left; pops use the reverse pair.
        addChildFragmentWithAnim(containerId, screenTag, fragment, R.anim.enter_right, R.anim.exit_left,
                R.anim.enter_left, R.anim.exit_right);
    }

    /**
     * タブコンテナに子フラグメントを追加します。
     */
    public void addChildFragmentWithAnim(int containerId, String screenTag, Fragment fragment, int enter, int exit,
            int popEnter, int popExit) {

        // Does nothing, and raises no error, unless this screen is visible and its parent is a
        // TabFragment.
        if (isVisible()) {
            Fragment parent = getParentFragment();
            if (parent instanceof TabFragment) {

                // Existing arguments are kept and extended, so these three keys overwrite any
                // same-named entries the caller set.
                Bundle args = fragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putString("KEY_PREV_SCREEN_NAME", title);
                args.putString("KEY_MY_SCREEN_TAG", screenTag);
                args.putBoolean("KEY_TAB_VISIBLE", tabVisible);
                fragment.setArguments(args);

                ((TabFragment) parent).pushFragment(screenTag, fragment, enter, exit, popEnter, popExit);
            }
        }
    }

    /**
     * フラグメントをポップ またはActivityの終了
     */
    public void popOrFinish() {
        Fragment parent = getParentFragment();
        // popFragment returning false means nothing was popped, so the activity is finished; with
        // no TabFragment parent, nothing happens.
        if (parent instanceof TabFragment && !((TabFragment) parent).popFragment(false)) {
            getActivity().finish();
        }

    }

    /**
     * 親のタブコンテナで指定したスクリーンタグのフラグメントまでポップします。
     */
    public void notifyParentScreen(String screenTag) {
        // Only a TabFragment parent is asked to pop back to the screen with the given tag; any
        // other parent is ignored.
        Fragment parent = getParentFragment();
        if (parent instanceof TabFragment) {
            ((TabFragment) parent).popFragmentToTarget(screenTag);
        }
    }

    /**
     * サブクラスで必要に応じてオーバーライドします。
     */
    public void onVisibilityEvent(int event, boolean visible) {
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        // With a parent fragment the launch goes through the parent; a top-level fragment uses the
        // default behavior.
        Fragment parent = getParentFragment();
        if (parent == null) {
            super.startActivityForResult(intent, requestCode);
        } else {
            parent.startActivityForResult(intent, requestCode);
        }

    }

}
