/*
 * Handles every button on the settings screen, with one listener instance per button and the
 * action number choosing what a click does. The buttons start a background task, show the event
 * log in a scrolling dialog, and edit the pre-order reminder settings through a dialog whose Save
 * check lives in ValidatedDialogListener. Others close the activity and open the status dialog.
 * The remaining action shows a sample incoming-order card as a system overlay window on the main
 * thread, and records it in OverlayManager so it is dismissed after 15 seconds or by its close
 * button.
 */
package app.orders

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.cards.OrderCards
import app.registry.OrderRegistry
import com.google.android.material.checkbox.MaterialCheckBox
import java.text.SimpleDateFormat
import java.util.Locale
import local.orderpopup.AppSettingsActivity
import local.orderpopup.PrideVisual
import local.orderpopup.R

class SettingsClickListener(val activity: AppSettingsActivity, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // The task runs on a new plain thread, so the click returns at once; the second
                // argument is passed as true here.
                Thread(SettingsBackgroundTask(activity, true)).start()
            }
            1 -> {
                val text = TextView(activity)
                // The events are read while holding the EventLog.logger lock, so a record made on
                // another thread cannot change the list during the join; asReversed puts the
                // newest event first.
                val shownLog = synchronized(EventLog.logger) {
                    val format = SimpleDateFormat("dd.MM HH:mm:ss", Locale("ru"))
                    EventLog.events(activity).asReversed().joinToString(
                        "\n\n",
                        transform = DateFormatter(0, format)
                    ).let { if (it.isBlank()) "Событий пока нет" else it }
                }

                text.text = shownLog
                text.setTextIsSelectable(true)
                text.setPadding(24, 16, 24, 16)

                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Журнал работы")

                val scrollView = ScrollView(activity)
                scrollView.addView(text)
                builder.setView(scrollView)
                builder.setPositiveButton("Закрыть", null)
                builder.show()
            }
            2 -> {
                val linearLayout = LinearLayout(activity)
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.setPadding(30, 12, 30, 12)

                val textView = TextView(activity)
                textView.text =
                    "Напоминание включается после подтверждения принятого предзаказа сервером. Время выезда: подача минус дорога к клиенту и запас. Используются последние прочитанные данные дороги."
                textView.setTextColor(activity.getColor(R.color.success))
                linearLayout.addView(textView)

                val checkBox = MaterialCheckBox(activity, null)
                checkBox.text = "Напоминать о выезде"
                // The checkbox and the minutes field start from the saved reminder values, and the
                // field accepts digits only; the 0–60 range in the label is not enforced by this
                // code.
                checkBox.setChecked(ChatNotifications.isReminderEnabled(activity))
                linearLayout.addView(checkBox)

                val labelView = TextView(activity)
                labelView.text = "Запас времени, минут (0–60)"
                linearLayout.addView(labelView)

                val editText = EditText(activity)
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                editText.setText(ChatNotifications.reminderMinutes(activity).toString())
                linearLayout.addView(editText)

                // The warning line is added only when exact alarms cannot be scheduled, so on
                // devices that allow them the dialog has one row fewer.
                if (!ChatNotifications.canScheduleExact(activity)) {
                    val warnView = TextView(activity)
                    warnView.text = "Без разрешения на точные напоминания Android может задержать уведомление."
                    linearLayout.addView(warnView)
                }

                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Напоминания о предзаказах")
                builder.setView(linearLayout)
                builder.setNegativeButton("Отмена", null)
                // Save gets no listener here. Its handling comes from ValidatedDialogListener, which is given
                // the edit text, the checkbox and the dialog once the dialog is shown.
                builder.setPositiveButton("Сохранить", null)

                // The neutral button gets a PermissionRequest built with code 2 as its click
                // listener, which the dialog calls when that button is pressed.
                val allowOverlay = PermissionRequest(2, activity)
                builder.setNeutralButton("Разрешения", allowOverlay)

                val dialog = builder.create()
                // The listener is set before show() so that it runs when the dialog first appears
                // and can take over the Save button.
                val listener = ValidatedDialogListener(editText, dialog, activity, checkBox)
                dialog.setOnShowListener(listener)
                dialog.show()
                PrideVisual.dialog(dialog)
            }
            3 -> {
                activity.finish()
            }
            4 -> {
                activity.showStatusDialog()
            }
            else -> {
                // Without overlay permission, no window is built; the user gets a toast and the
                // status dialog instead.
                if (!Settings.canDrawOverlays(activity)) {
                    Toast.makeText(
                        activity,
                        "Сначала разрешите окно поверх приложений",
                        Toast.LENGTH_LONG
                    ).show()
                    activity.showStatusDialog()
                } else {
                    var success = false
                    // Window and view work must happen on the main thread; on any other thread
                    // check throws IllegalStateException before anything is added.
                    check(Looper.myLooper() == Looper.getMainLooper())
                    // OverlayManager.reset runs before the new card is built and before its
                    // windowManager and overlayView fields are overwritten below.
                    OverlayManager.reset()
                    // The permission is read again here; if it is now false, success stays false
                    // and the failure toast is shown.
                    if (Settings.canDrawOverlays(activity)) {
                        // Тестовое окно поверх приложений, закрывается само через 15 секунд
                        val appContext = AppContextProvider.themedContext(activity.applicationContext)

                        val windowManager: WindowManager =
                            appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        val displayMetrics: DisplayMetrics =
                            appContext.getResources().getDisplayMetrics()
                        val density: Float = displayMetrics.density

                        val card = LinearLayout(appContext)
                        card.orientation = LinearLayout.VERTICAL

                        // Sizes are given in dp and turned into pixels by density, so at density
                        // 2.0 the side padding is 24 px and the top padding is 12 px.
                        val paddingDp12 = (12 * density).toInt()
                        val paddingDp6 = (6 * density).toInt()
                        card.setPadding(paddingDp12, paddingDp6, paddingDp12, paddingDp12)

                        val shape = GradientDrawable()
                        shape.setColor(appContext.getColor(R.color.background))
                        shape.setCornerRadius(24f * density)
                        shape.setStroke((2 * density).toInt(), appContext.getColor(R.color.gold))
                        card.setBackground(shape)
                        card.setElevation(12f * density)

                        val headerLayout = LinearLayout(appContext)
                        headerLayout.setGravity(Gravity.CENTER_VERTICAL)

                        val titleView = TextView(appContext)
                        titleView.text = "ПРОВЕРКА ЭКРАНА"
                        titleView.setTextSize(14f)
                        titleView.setTypeface(null, Typeface.BOLD)
                        titleView.setTextColor(appContext.getColor(R.color.gold))
                        // A width of 0 with weight 1 lets the title take all the space the close
                        // button leaves, which keeps the button at the right edge.
                        headerLayout.addView(titleView, LinearLayout.LayoutParams(0, -2, 1f))

                        val closeButton = TextView(appContext)
                        closeButton.text = "×"
                        closeButton.setTextSize(26f)
                        closeButton.setGravity(Gravity.CENTER)
                        closeButton.setTextColor(appContext.getColor(R.color.gold))
                        closeButton.setContentDescription("Закрыть проверку экрана")
                        closeButton.setFocusable(true)
                        closeButton.setOnClickListener(CloseOverlayListener())

                        // The close button is a 48 dp square, for example 96 px at density 2.0,
                        // matching the usual minimum touch size.
                        val closeButtonSize = (48 * density).toInt()
                        headerLayout.addView(
                            closeButton,
                            LinearLayout.LayoutParams(closeButtonSize, closeButtonSize)
                        )

                        // The header spans the card width.
                        card.addView(
                            headerLayout,
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        )

                        val headerTextView = TextView(appContext)
                        headerTextView.text = "Входящий заказ · пример"
                        headerTextView.setTextSize(15f)
                        headerTextView.setTypeface(null, Typeface.BOLD)
                        headerTextView.setTextColor(appContext.getColor(R.color.success))
                        headerTextView.setIncludeFontPadding(false)
                        card.addView(headerTextView)

                        // The sample card reuses the real order-card builder with fixed example
                        // route and price text, so the test window looks like an incoming order.
                        val incomingOrderCard = OrderCards.build(
                            appContext,
                            OrderRegistry.buildRows(
                                "incoming",
                                "Маршрут OSRM: 12 км · 20 мин\n\uD83D\uDCB0 По тарифам: ≈ 380 ₽",
                                true
                            )
                        )
                        card.addView(incomingOrderCard)

                        val statusTextView = TextView(appContext)
                        statusTextView.text = "Окно работает. Закроется через 15 секунд."
                        statusTextView.setTextSize(12f)
                        statusTextView.setTextColor(appContext.getColor(R.color.success))
                        statusTextView.setPadding(0, (8 * density).toInt(), 0, 0)
                        card.addView(statusTextView)

                        // The card is 272 dp wide but never wider than the screen less 32 dp; at
                        // density 2.0 a 1080 px screen gives min(544, 1016) = 544 px, while a 500
                        // px screen gives 436 px.
                        val cardWidth = (272 * density).toInt()
                        val maxWidth =
                            appContext.getResources().getDisplayMetrics().widthPixels -
                                    (32 * density).toInt()
                        // FLAG_NOT_TOUCH_MODAL lets touches outside the card reach the app below,
                        // and the translucent format lets the rounded corners show through.
                        val windowParams = WindowManager.LayoutParams(
                            cardWidth.coerceAtMost(maxWidth),
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                        )
                        // y pushes the card 100 dp down from the top.
                        windowParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        windowParams.y = (100 * density).toInt()

                        // addView can throw, for example when the system refuses the overlay
                        // window, and any Throwable here only sets success to false.
                        success = try {
                            PrideVisual.card(card, windowParams)
                            windowManager.addView(card, windowParams)

                            // The manager fields are filled only after addView succeeded, so a
                            // failed add leaves nothing for the dismiss runnable to remove.
                            OverlayManager.windowManager = windowManager
                            OverlayManager.overlayView = card
                            // The 15 000 ms delay matches the "closes in 15 seconds" text shown on
                            // the card.
                            OverlayManager.handler.postDelayed(
                                OverlayManager.dismissRunnable,
                                15000L
                            )
                            true
                        } catch (e: Throwable) {
                            false
                        }
                    }

                    // This toast covers both a failed addView and a permission lost between the
                    // two checks.
                    if (!success) {
                        Toast.makeText(
                            activity,
                            "Android не разрешил показать проверочное окно. Проверьте разрешение поверх приложений",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
