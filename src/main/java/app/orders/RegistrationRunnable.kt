/*
 * Checks the device's registration against the relay server and runs two small follow-up actions,
 * with the work chosen by an integer mode on a Runnable that is handed to a thread. In the check,
 * the server base URL comes from applySmsRelayUrl or, failing that, the stored relay preferences.
 * The last order sequence number is sent along with the device token. The HTTP status decides
 * whether DeviceTokenRegistrar may wait 45 seconds before the next check, or whether the stored
 * token, driver name and sequence are wiped. The registering flag is cleared at the end in every
 * case.
 */
package app.orders

import android.content.Context
import android.widget.Toast
import app.registry.OrderRegistry
import app.relay.applySmsRelayUrl
import java.net.HttpURLConnection
import java.net.URL

/**
 * mode 1 runs the server check, mode 0 shows token as a long toast, and any other value passes
 * token to OrderRegistry.register; token may be null only in modes 0 and 1.
 */
class RegistrationRunnable(val mode: Int, val context: Context, val token: String?) : Runnable {
    override fun run() {
        when (mode) {
            // Проверка токена устройства на сервере ретранслятора
            1 -> {
                try {
                    try {
                        // A blank result from applySmsRelayUrl becomes null so that the stored
                        // "url" preference is tried next; if both are blank, only the event is
                        // logged and no request is sent.
                        var base: String? = applySmsRelayUrl(context).ifBlank { null }
                        if (base.isNullOrBlank()) base = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("url", "").orEmpty()
                        if (base.isBlank()) {
                            EventLog.logger.record(context, "auth_no_server", "Не удалось найти сервер: чтение заказов ожидает проверки регистрации")
                        } else {
                            // after carries the stored "seq" (0 when absent), so with seq 17 the
                            // request is base + "/api/orders/latest?after=17" and any trailing
                            // slash on base is dropped first.
                            val endpoint = URL(base.trimEnd('/') + "/api/orders/latest?after=" + context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getLong("seq", 0))
                            val connection = endpoint.openConnection() as HttpURLConnection
                            try {
                                connection.requestMethod = "GET"
                                connection.connectTimeout = 5000
                                connection.readTimeout = 7000
                                connection.setRequestProperty("Authorization", "Bearer $token")
                                val statusCode = connection.responseCode
                                if (statusCode == 200 || statusCode == 204) {
                                    // Only a 200 or 204 pushes the next allowed check 45 000 ms
                                    // into the future; every other outcome sets it to 0 so a retry
                                    // is not delayed.
                                    DeviceTokenRegistrar.retryAfterMillis = System.currentTimeMillis() + 45_000
                                    EventLog.logger.record(context, "auth_ok", "Регистрация подтверждена сервером")
                                } else if (statusCode == 401 || statusCode == 403) {
                                    EventLog.logger.record(context, "auth_rejected", "Сервер отклонил регистрацию: HTTP $statusCode")
                                    DeviceTokenRegistrar.retryAfterMillis = 0L
                                    // A rejected token removes the token and driver name and
                                    // restarts the sequence at 0, so the next order read begins
                                    // from scratch; OrderSession.reset then clears the session
                                    // state.
                                    context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                                        .edit()
                                        .remove("device_token")
                                        .remove("driver_name")
                                        .putLong("seq", 0L)
                                        .apply()
                                    OrderSession.reset(context)
                                } else {
                                    DeviceTokenRegistrar.retryAfterMillis = 0L
                                    EventLog.logger.record(context, "auth_http", "Проверка регистрации не выполнена: HTTP ${connection.responseCode}")
                                }
                            } finally {
                                connection.disconnect()
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception, including a malformed base URL or a timeout (5 s connect,
                        // 7 s read), ends here, and only the exception's class name is logged.
                        DeviceTokenRegistrar.retryAfterMillis = 0L
                        EventLog.logger.record(context, "auth_network", "Не удалось проверить регистрацию: ${e.javaClass.simpleName}")
                    }
                } finally {
                    // This runs even when logging or the check throws, so a stuck true value
                    // cannot block later checks.
                    DeviceTokenRegistrar.registering.set(false)
                }
            }
            0 -> {
                Toast.makeText(context, token, Toast.LENGTH_LONG).show()
            }
            else -> OrderRegistry.register(context.applicationContext, token!!)
        }
    }
}
