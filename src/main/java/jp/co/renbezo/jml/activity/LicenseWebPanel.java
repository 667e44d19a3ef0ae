/*
 * Shows and hides the panel that displays the license through a LicenseWebController, and enables
 * its back button only while the WebView has history. bind must come first: it hides the root,
 * registers the buttons with the activity and attaches the WebView.
 */
package jp.co.renbezo.jml.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import jp.co.renbezo.jml.R;

class LicenseWebPanel {
	/**
	 * The close button must stay first, since applyTitleStyle sizes webButtonIds[0].
	 */
	private static final int[] webButtonIds = {
		R.id.web_close,
		R.id.toppage,
		R.id.reload
	};

	private final AppLicenseFragmentActivity activity;

	private View rootView;
	private LicenseWebController webController;

	private Button backButton = null;
	/**
	 * Null until bind runs, then false or true.
	 */
	private Boolean panelShown = null;

	public LicenseWebPanel(AppLicenseFragmentActivity activity) {
		this.activity = activity;
	}

	public void bind(View rootView, LicenseWebController webController) {
		this.rootView = rootView;

		hide();

		backButton = (Button) activity.findAndBind(R.id.backpage);
		for (int id : webButtonIds) {
			activity.findAndBind(id);
		}

		WebView webView = (WebView) this.rootView.findViewById(R.id.mainView);
		this.webController = webController;
		this.webController.attachWebView(webView);

		panelShown = false;
	}

	public void show(boolean animate) {
		rootView.setVisibility(View.VISIBLE);

		// Each show reloads the license from the start and replaces the back-state listener.
		webController.loadLicense(new LicenseWebController.OnBackStateListener() {
			@Override
			public void onBackStateChanged(boolean canGoBack) {
				if (backButton != null) {
					if (canGoBack) {
						backButton.setEnabled(true);
					} else {
						backButton.setEnabled(false);
					}
				}
			}
		});

		if (animate) {
			activity.animateView(rootView, 1);
		}

		panelShown = true;
	}

	public void hide() {
		rootView.setVisibility(View.INVISIBLE);
		panelShown = false;
	}

	public void applyTitleStyle() {
		activity.setTextViewSize(R.id.web_title, 20.0F);
		activity.setButtonTextSize(webButtonIds[0], 20.0F);
	}

	public Button getCloseButton() {
		return (Button) rootView.findViewById(R.id.web_close);
	}

	public Boolean isPanelShown() {
		return panelShown;
	}
}
