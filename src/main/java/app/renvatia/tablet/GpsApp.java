/*
 * Starts the tablet application by running the base application setup, then installing a
 * composable lambda as the workspace activity content.
 */
package app.renvatia.tablet;

import app.renvatia.runtime.NativeApplication;
import app.renvatia.ui.WorkspaceActivityContent;

public final class GpsApp extends NativeApplication {
    public static final int $stable = 0;

    @Override
    public void onCreate() {
        // The base setup runs before the content is installed.
        super.onCreate();
        WorkspaceActivityContent.INSTANCE.install(ComposableSingletons$GpsAppKt.INSTANCE.getLambda_1$tablet_release());
    }

    @Override
    public String getMapboxToken() {
        return "YOUR_MAPBOX_TOKEN";
    }
}
