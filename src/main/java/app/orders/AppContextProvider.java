package app.orders;

import android.content.Context;
import android.view.ContextThemeWrapper;

import local.orderpopup.PrideApplication;
import local.orderpopup.R;

/** The app's theme for views made outside an activity, as the floating window's are. */
public final class AppContextProvider {
    public static PrideApplication application;

    private AppContextProvider() {
    }

    public static Context themedContext(Context context) {
        return new ContextThemeWrapper(context.getApplicationContext(), R.style.AppTheme);
    }
}
