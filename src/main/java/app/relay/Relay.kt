package app.relay

import android.content.Context

/**
 * The relay server's base URL, without a trailing slash: the "url" setting in
 * relay_settings_v12, empty while it is not set.
 */
fun applySmsRelayUrl(context: Context): String =
    context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
        .getString("url", "").orEmpty().trim().trimEnd('/')
