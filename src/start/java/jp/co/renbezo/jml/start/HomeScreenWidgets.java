/*
 * Sends a widget update by provider ComponentName to every widget of that provider, by looking up
 * its widget ids and handing them to the id-based update the Robolectric shadow already handles.
 */
package jp.co.renbezo.jml.start;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part for widgets on the host. Robolectric's AppWidgetManager shadow updates
 * widgets by id only; a provider that updates all its widgets by its ComponentName (as the phone's
 * home screen allows) would change nothing. Here that update goes to each widget of the provider.
 * Named in src/test/resources/robolectric.properties (shadows=).
 */
@Implements(AppWidgetManager.class)
public class HomeScreenWidgets extends ShadowAppWidgetManager {

    /**
     * A provider with no widgets gives an empty id array, and nothing is updated.
     */
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
