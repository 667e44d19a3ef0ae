/*
 * Holds the license view and web panel and switches from the web panel back to the license view.
 * Until both are set, openWebPanel does nothing and returns false. The setters ignore null, and
 * clear drops both.
 */
package jp.co.renbezo.jml.activity;

class LicensePanelCoordinator {
	private LicenseViewController licenseView = null;
	private LicenseWebPanel webPanel = null;

	public void setLicenseView(LicenseViewController licenseView) {
		if (licenseView != null) {
			this.licenseView = licenseView;
		}
	}

	public void setWebPanel(LicenseWebPanel webPanel) {
		if (webPanel != null) {
			this.webPanel = webPanel;
		}
	}

	/**
	 * Returns true only when the web panel was showing and got hidden; once both parts are set,
	 * the license view is shown either way.
	 */
	public boolean openWebPanel() {
		boolean rv = false;
		if (isReady()) {
			licenseView.show(true);

			if (webPanel.isPanelShown()) {
				webPanel.hide();
				rv = true;
			}
		}
		return rv;
	}

	public void clear() {
		licenseView = null;
		webPanel = null;
	}

	private boolean isReady() {
		return licenseView != null && webPanel != null;
	}
}
