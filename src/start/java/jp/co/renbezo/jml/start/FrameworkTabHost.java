package jp.co.renbezo.jml.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's own TabHost on the host. Robolectric's built-in TabHost shadow keeps the tabs in a list
 * of its own and adds each indicator to the TabHost itself instead of its TabWidget, so the tab bar
 * stays empty and its tabs can't be tapped. These shadows implement nothing: the framework's TabHost
 * and TabSpec run as on a phone. Named in src/test/resources/robolectric.properties (shadows=).
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    /** TabSpec as the framework writes it (the built-in shadow keeps the indicator away from TabHost). */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
