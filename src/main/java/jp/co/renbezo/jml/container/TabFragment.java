/*
 * Hosts a per-tab stack of child fragments inside a FrameLayout whose id comes from the
 * "KEY_CONTAINER_ID" argument. Navigation requests (push, pop, pop to a tag or to the root, back
 * to top and push) become Messages posted to a TabHandler. The handler queues them while the
 * fragment is paused, replays them in order on resume, and then runs transactions on the child
 * FragmentManager. Search controllers, keyed by the screen tag of the visible child, can veto or
 * close a search before a pop. The handler is created by pushRootFragment or rebuilt in onCreate
 * from saved state, and the pop methods send to it directly, so one of these must run first.
 */
package jp.co.renbezo.jml.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.activity.BaseTabFragmentActivity;
import jp.co.renbezo.jml.fragment.ScreenTagProvider;
import jp.co.renbezo.jml.fragment.SearchListener;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

public class TabFragment extends Fragment {
	/**
	 * Keyed by the screen tag that the visible child reports through ScreenTagProvider; emptied in
	 * onDetach.
	 */
	private Map<String, SearchListener> controllers = new HashMap<String, SearchListener>();
	private TabHandler tabHandler;
	/**
	 * pushRootFragment acts only while this is null; it changes only through setCurrentTag.
	 */
	public String currentTag;
	/**
	 * Free-form key/value store for callers; it is not written to the saved instance state.
	 */
	private Map<String,Object> attributes = new HashMap<String, Object>();

	/**
	 * A plain Handler constructed with no arguments, so it delivers on the looper of the thread
	 * that creates it. It serialises navigation and defers it across pause/resume.
	 */
	private static class TabHandler extends Handler {

		private final FragmentManager fragmentManager;
		private final AtomicBoolean paused;
		private final Vector<Message> pendingMessages;
		private final int containerId;
		private final String containerTag;
		private final FragmentActivity activity;

		public TabHandler(final FragmentManager fm, final int containerId, String containerTag, FragmentActivity activity) {
			super();
			this.fragmentManager = fm;
			this.pendingMessages = new Vector<Message>();
			// Starts paused, so messages sent before the first onResume are queued rather than run
			// against an unresumed fragment.
			this.paused = new AtomicBoolean(true);
			this.containerId = containerId;
			this.containerTag = containerTag;
			this.activity = activity;
		}
		/**
		 * Clears the flag before draining, so each message resent here is processed when delivered
		 * instead of being queued again; removal from the head keeps the original order.
		 */
		private void resumeQueue() {
			paused.set(false);
			synchronized (pendingMessages) {
				while (pendingMessages.size() > 0) {
					Message msg = pendingMessages.elementAt(0);
					pendingMessages.removeElementAt(0);
					sendMessage(msg);
				}
			}
		}
		private void pauseQueue() {
			// Only flips the flag; messages already in the looper are caught by handleMessage and
			// queued.
			paused.set(true);
		}
		private void clearPending() {
			synchronized (pendingMessages) {
				pendingMessages.clear();
			}
		}
		// While paused, messages are queued and sent again on resume.
		@Override
		public void handleMessage(Message msg) {
			if (paused.get()) {
				// The looper recycles the delivered Message after handleMessage returns, so a copy
				// is stored for later replay.
				Message copy = new Message();
				copy.copyFrom(msg);
				synchronized (pendingMessages) {
					pendingMessages.add(copy);
				}
			} else {
				processMessage(msg);
			}
		}
		private void processMessage(Message msg) {
			// Codes used by the senders below: 1 push, 2 pop one, 3 pop to tag (or to the root
			// without a tag), 4 replace root, 5 back to top then push.
			switch (msg.what) {
			case 1: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					if (msg.obj instanceof Fragment) {
						// The array holds enter, exit, pop-enter and pop-exit animations in that
						// order; a push without it is dropped without effect.
						int[] anims = bundle.getIntArray("TRANSITION_ANIMATION");
						if (anims != null) {
							replaceFragment(bundle.getString("SCREEN_TAG"), (Fragment) msg.obj, anims[0], anims[1], anims[2], anims[3]);
						}
					}
				}
				break;
			}

			case 2:
				popFragment();
				break;

			case 3: {
				Bundle bundle = msg.getData();
				// Message.getData() returns an empty Bundle when none was set, so
				// backToTopFragment's message reaches popToTag with a null tag, which falls back
				// to popToRoot.
				if (bundle == null) { // no parameter
					popToRoot();
				} else {
					popToTag(bundle.getString("SCREEN_TAG"));
				}
				break;
			}

			case 4:
				if (msg.obj instanceof Fragment) {
					replaceRoot((Fragment) msg.obj);
				}
				break;

			case 5: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					if (msg.obj instanceof Fragment) {
						int[] anims = bundle.getIntArray("TRANSITION_ANIMATION");
						if (anims != null) {
							backToTopAndReplace(bundle.getString("SCREEN_TAG"), (Fragment) msg.obj, anims[0], anims[1], anims[2], anims[3]);
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}

		private void replaceFragment(String tagName, Fragment fragment, int startAnim, int endAnim, int popStartAnim, int popEndAnim) {
			if (activity != null && !activity.isFinishing()) {
				final FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.setCustomAnimations(startAnim, endAnim, popStartAnim, popEndAnim);
				ft.replace(containerId, fragment, tagName);
				// The entry is named with the same tag, which lets popToTag and popToRoot find it
				// by name later.
				ft.addToBackStack(tagName);
				ft.commit();
			} else {
				DebugLog.logWarning(getClass().getSimpleName(), "Activity is Finishing");
			}
		}

		private void popFragment() {
			if (activity != null && !activity.isFinishing()) {
				// Pops only above the root: with a count of 1 (the root push alone) nothing
				// happens.
				if (1 < fragmentManager.getBackStackEntryCount()) {
					Fragment f = fragmentManager.findFragmentById(containerId);
					DebugLog.logVerbose(getClass().getSimpleName(), "popFragment Fragment:" + f);
					fragmentManager.popBackStackImmediate();
				}
			} else {
				DebugLog.logWarning(getClass().getSimpleName(), "Activity is Finishing");
			}
		}

		private void popToTag(String tagName) {
			if (activity != null && !activity.isFinishing()) {
				if (tagName == null || tagName.length() == 0) {
					popToRoot();
				} else {
					if (1 < fragmentManager.getBackStackEntryCount()) {
						// Flag 0 pops every entry above the one named tagName and keeps that entry
						// visible.
						fragmentManager.popBackStack(tagName, 0);
					}
				}
			} else {
				DebugLog.logWarning(getClass().getSimpleName(), "Activity is Finishing");
			}
		}

		private void popToRoot() {
			if (activity != null && !activity.isFinishing()) {
				if (1 < fragmentManager.getBackStackEntryCount()) {
					// containerTag is the tag given to the first pushRootFragment, so this keeps
					// the root entry and removes everything above it.
					fragmentManager.popBackStack(containerTag, 0);
				}
			} else {
				DebugLog.logWarning(getClass().getSimpleName(), "Activity is Finishing");
			}
		}

		private void backToTopAndReplace(String tagName, Fragment fragment, int startAnim, int endAnim, int popStartAnim, int popEndAnim) {
			if (activity != null && !activity.isFinishing()) {
				DebugLog.logDebug(getClass().getSimpleName(), "<<<<<<<<<<<<<<<< backToTopAndPushFragment() 001");
				// Unlike the other paths, this pops whenever any entry exists. popBackStack is
				// asynchronous and the commit below is queued after it, so the new fragment lands
				// directly above the root.
				if (fragmentManager.getBackStackEntryCount() > 0) {
					DebugLog.logDebug(getClass().getSimpleName(), "<<<<<<<<<<<<<<<< backToTopAndPushFragment() 002");
					fragmentManager.popBackStack(containerTag, 0);
				}
				DebugLog.logDebug(getClass().getSimpleName(), "<<<<<<<<<<<<<<<< backToTopAndPushFragment() 003");
				final FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.setCustomAnimations(startAnim, endAnim, popStartAnim, popEndAnim);
				ft.replace(containerId, fragment, tagName);
				ft.addToBackStack(tagName);
				ft.commit();
				DebugLog.logDebug(getClass().getSimpleName(), "<<<<<<<<<<<<<<<< backToTopAndPushFragment() 004");
			} else {
				DebugLog.logWarning(getClass().getSimpleName(), "Activity is Finishing");
			}
		}

		/**
		 * The new root is neither tagged nor added to the back stack, so back navigation cannot
		 * return to the fragment it replaces.
		 */
		private void replaceRoot(Fragment fragment) {
			if (activity != null && !activity.isFinishing()) {
				popToRoot();
				final FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(containerId, fragment);
				ft.commit();
			} else {
				DebugLog.logWarning(getClass().getSimpleName(), "Activity is Finishing");
			}
		}

	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Registers under the container id, so the fragment needs arguments carrying
		// "KEY_CONTAINER_ID" before it is attached.
		if (activity instanceof BaseTabFragmentActivity) {
			((BaseTabFragmentActivity) activity).putFragment(this.getArguments().getInt("KEY_CONTAINER_ID"), this);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Rebuilds the handler after recreation from the id and root tag saved in
		// onSaveInstanceState; if either is missing the handler stays null until pushRootFragment.
		if (savedInstanceState != null) {
			int containerId = savedInstanceState.getInt("KEY_CONTAINER_ID", -1);
			if(containerId==-1)return;
			String tag = savedInstanceState.getString("KEY_CONTAINER_TAG");
			if(tag==null)return;
			tabHandler = new TabHandler(this.getChildFragmentManager(), containerId, tag, getActivity());
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		FrameLayout contentFrameLayout = new FrameLayout(JmlApplication.getAppContext());
		FrameLayout.LayoutParams vg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		contentFrameLayout.setLayoutParams(vg);
		// Child transactions and findFragmentById both use this id, so the container view and the
		// stored id must match.
		contentFrameLayout.setId(this.getArguments().getInt("KEY_CONTAINER_ID"));

		return contentFrameLayout;
	}
	@Override
	public void onResume() {
		super.onResume();
		if (tabHandler != null) {
			// Replays navigation queued while the fragment was paused or not yet resumed.
			tabHandler.resumeQueue();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (tabHandler != null) {
			tabHandler.pauseQueue();
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseTabFragmentActivity) {
			((BaseTabFragmentActivity) activity).removeFragment(this.getArguments().getInt("KEY_CONTAINER_ID"));
		}
	}
	@Override
	public void onDetach(){
		super.onDetach();
		if (tabHandler != null) {
			// Drops queued transactions so they are not replayed once the fragment has left its
			// activity.
			tabHandler.clearPending();
		}
		controllers.clear();
	}
	public void addController(SearchListener controller, String str){
		controllers.put(str, controller);
	}
	/**
	 * The first tagName becomes the handler's root tag for later pops to root. If onResume has
	 * already run, the queue is opened here because nothing else would open it. The root is pushed
	 * without animation.
	 */
	protected void pushRootFragment(String tagName, Fragment fragment)
	{
		if (currentTag == null) {
			if (tabHandler == null) {
				tabHandler = new TabHandler(this.getChildFragmentManager(), this.getArguments().getInt("KEY_CONTAINER_ID"),tagName,getActivity());
				if (isResumed()) {
					tabHandler.resumeQueue();
				}
			}
			pushFragment(tagName, fragment, 0, 0, 0, 0);
		}
	}

	protected void setCurrentTag(String tagName){
		currentTag = tagName;
	}

	/**
	 * Without a handler the request is silently discarded.
	 */
	public void pushFragment(final String tagName, Fragment fragment, int startAnim, int endAnim, int popStartAnim, int popEndAnim){
		DebugLog.logVerbose(getClass().getSimpleName(), "pushFragment TabID:" + this.getArguments().getInt("KEY_CONTAINER_ID") + " Tag:" + tagName + " Fragment:" + fragment);
		Message msg = new Message();
		msg.what = 1;
		msg.obj = fragment;

		Bundle bundle = new Bundle();
		bundle.putString("SCREEN_TAG", tagName);
		bundle.putIntArray("TRANSITION_ANIMATION", new int[] { startAnim, endAnim, popStartAnim, popEndAnim });

		msg.setData(bundle);
		if (tabHandler != null) {
			tabHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns true when the back action was consumed: no visible child, an active search under
	 * confirmation (nothing popped), or a pop was posted. For example, with one entry and a
	 * controller whose search is idle, the search is closed and false is returned, so the caller
	 * can handle back itself.
	 */
	public boolean popFragment(boolean isConfirmation){
		boolean ret = false;
		int tabId = this.getArguments().getInt("KEY_CONTAINER_ID");
		DebugLog.logVerbose(getClass().getSimpleName(), "popFragment TabID:" + tabId);
		final FragmentManager fm = getChildFragmentManager();
		Fragment f = fm.findFragmentById(tabId);
		if (f == null) {
			return true;
		}
		if (controllers.size() > 0) {
			// Assumes the visible child implements ScreenTagProvider whenever any controller is
			// registered.
			SearchListener controller = controllers.get(((ScreenTagProvider) f).getScreenTag());
			if (controller != null) {
				if (isConfirmation && controller.isSearchActive()) {
					return true;
				} else {
					controller.closeSearch();
	
					if (1 < fm.getBackStackEntryCount()) {
						Message msg = new Message();
						msg.what = 2;
						tabHandler.sendMessage(msg);
						return true;
					}
	
				}
			} else {
				if (1 < fm.getBackStackEntryCount()) {
					Message msg = new Message();
					msg.what = 2;
					tabHandler.sendMessage(msg);
					ret = true;
				}
			}
		} else {
			if (1 < fm.getBackStackEntryCount()) {
				Message msg = new Message();
				msg.what = 2;
				tabHandler.sendMessage(msg);
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * Empty targets go to backToTopFragment. If the controller consumes the target as a query, the
	 * method returns false and nothing is popped. Otherwise it returns true, even when one entry
	 * or fewer means nothing was posted.
	 */
	public boolean popFragmentToTarget(String target){
		DebugLog.logVerbose(getClass().getSimpleName(),"popFragmentToTarget TabID:" +	this.getArguments().getInt("KEY_CONTAINER_ID") + " targetScreenName:" + target);
		if (target == null || target.length() == 0) {
			return backToTopFragment();
		}else{
			final FragmentManager fm = getChildFragmentManager();
			if (1 < fm.getBackStackEntryCount()) {
				Fragment f = fm.findFragmentById(this.getArguments().getInt("KEY_CONTAINER_ID"));

				if (controllers.size() > 0) {
					SearchListener controller = controllers.get(((ScreenTagProvider) f).getScreenTag());
					if (controller != null) {
						if (controller.onQueryChanged(target)) {
							return false;
						} else {
							controller.closeSearch();
						}
					}
				}
				Message msg = new Message();
				msg.what = 3;
				Bundle bundle = new Bundle();
				bundle.putString("SCREEN_TAG", target);
				msg.setData(bundle);
				tabHandler.sendMessage(msg);
			}
			return true;
		}
		
	}

	/**
	 * Same search check as popFragmentToTarget but with an empty query; the code 3 message carries
	 * no tag, so the handler pops to the root.
	 */
	public boolean backToTopFragment(){
		DebugLog.logVerbose( getClass().getSimpleName(),
				"backToTopFragment TabID:" + this.getArguments().getInt("KEY_CONTAINER_ID"));
		final FragmentManager fm = getChildFragmentManager();
		if (1 < fm.getBackStackEntryCount()) {
			Fragment f = fm.findFragmentById(this.getArguments().getInt("KEY_CONTAINER_ID"));

			if (controllers.size() > 0) {
				SearchListener controller = controllers.get(((ScreenTagProvider) f).getScreenTag());
				if (controller != null) {
					if (controller.onQueryChanged("")) {
						return false;
					} else {
						controller.closeSearch();
					}
				}
			}
			Message msg = new Message();
			msg.what = 3;
			tabHandler.sendMessage(msg);
		}
		return true;
	}


	/**
	 * The search veto applies only with more than one entry; the code 5 message is posted whatever
	 * the count, and the handler pops to the root whenever any entry exists before pushing.
	 */
	public boolean backToTopAndPushFragment2(String tagName, Fragment fragment, int startAnim, int endAnim, int popStartAnim, int popEndAnim){

		DebugLog.logDebug(getClass().getSimpleName(), "********************** backToTopAndPushFragment() 001");
		final FragmentManager fm = getChildFragmentManager();
		int backStackEntryCount = fm.getBackStackEntryCount();
		DebugLog.logDebug( getClass().getSimpleName(),
				"********************** backToTopAndPushFragment() 002:backStackEntryCount="
						+ backStackEntryCount);
		if (1 < backStackEntryCount) {
			DebugLog.logDebug( getClass().getSimpleName(),
					"********************** backToTopAndPushFragment() 003");
			Fragment f = fm.findFragmentById(this.getArguments().getInt("KEY_CONTAINER_ID"));

			
			if (controllers.size() > 0) {
				DebugLog.logDebug( getClass().getSimpleName(),
						"********************** backToTopAndPushFragment() 004");
				SearchListener controller = controllers.get(((ScreenTagProvider) f).getScreenTag());
				if (controller != null) {
					DebugLog.logDebug( getClass().getSimpleName(),
						
							"********************** backToTopAndPushFragment() 005");
					if (controller.onQueryChanged("")) {
						DebugLog.logDebug( getClass().getSimpleName(),
				
								"********************** backToTopAndPushFragment() 006");
						return false;
					} else {
						DebugLog.logDebug( getClass().getSimpleName(),
								"********************** backToTopAndPushFragment() 007");
						controller.closeSearch();
						DebugLog.logDebug( getClass().getSimpleName(),
								"********************** backToTopAndPushFragment() 008");
					}
				}
			}
			DebugLog.logDebug( getClass().getSimpleName(),
					"********************** backToTopAndPushFragment() 009");
		}
		Message msg = new Message();
		msg.what = 5;
		msg.obj = fragment;
		
		Bundle bundle = new Bundle();
		bundle.putString("SCREEN_TAG", tagName);
		bundle.putIntArray("TRANSITION_ANIMATION", new int[] { startAnim, endAnim, popStartAnim, popEndAnim });
		
		msg.setData(bundle);
		if (tabHandler != null) {
			DebugLog.logDebug( getClass().getSimpleName(),
					"********************** backToTopAndPushFragment() 010");
			tabHandler.sendMessage(msg);
		}
		DebugLog.logDebug( getClass().getSimpleName(),
				"********************** backToTopAndPushFragment() 011");

		return true;
	}

	public Fragment getFragmentByTag(String tag){
		final FragmentManager fm = getChildFragmentManager();
		Fragment f = fm.findFragmentByTag(tag);
		return f;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		final FragmentManager fm = getChildFragmentManager();
		if (0 <= fm.getBackStackEntryCount()) {
			// Forwards the result to the child currently shown in the container.
			Fragment f = fm.findFragmentById(this.getArguments().getInt("KEY_CONTAINER_ID"));
			f.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setAttribute(String key,Object obj){
		attributes.put(key, obj);
	}

	public Object getAttribute(String key){
		return attributes.get(key);
	}

	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		super.onSaveInstanceState(outstate);
		if (outstate == null) {
			outstate = new Bundle();
		}
		// Saves the values that onCreate needs to rebuild the handler, so the handler must already
		// exist when state is saved.
		outstate.putInt("KEY_CONTAINER_ID", tabHandler.containerId);
		outstate.putString("KEY_CONTAINER_TAG", tabHandler.containerTag);
	}
}
