package local.orderpopup;

import android.app.Application;

/** The app: installs what works across all its screens when the process starts. */
public final class PrideApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BottomNav.install(this);
        AutoUpdates.install(this);
    }
}
