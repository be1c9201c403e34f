package app.orders;

import local.orderpopup.StatisticsActivity;

/** After the statistics settings change (kind 1): the figures are loaded again. */
public final class StatisticsCallback implements Runnable {
    public final int kind;
    public final StatisticsActivity activity;

    public StatisticsCallback(int kind, StatisticsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) activity.loadStats();
    }
}
