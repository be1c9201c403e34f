/*
 * Each broadcast first accrues expenses, then reschedules through HomeExpenses, so accrual always
 * happens before the next trigger is planned.
 */
package local.orderpopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Начисляет затраты и заново планирует срабатывание. */
public final class ExpenseReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        HomeExpenses.accrue(c);
        HomeExpenses.schedule(c);
    }
}
