/*
 * Type and URL are static and shared by all instances, while each instance has its own listener.
 * dispatch does nothing for type -1 or a missing listener, passes the URL to getContainerId for
 * type 1, and calls setupTabHost otherwise, including the default 0.
 */
package jp.co.renbezo.jml.activity;

class PendingActionHolder {
	private static int pendingType;
	private static String pendingUrl;

	private ActionListener listener = null;

	public static void setType(int value) {
		pendingType = value;
	}

	public static void setUrl(String value) {
		pendingUrl = value;
	}

	public void dispatch() {
		if (listener == null || pendingType == -1) {
			return;
		}

		if (pendingType == 1) {
			listener.getContainerId(pendingUrl);
		} else {
			listener.setupTabHost();
		}
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public void clearListener() {
		listener = null;
	}

	public interface ActionListener {
		void setupTabHost();
		void getContainerId(String url);
	}
}
