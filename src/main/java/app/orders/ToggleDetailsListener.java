/*
 * Shows or hides one panel on each click and relabels the button to match the new state. Mode 0
 * uses the captions for the incoming list, and any other mode uses the captions for the money
 * details.
 */
package app.orders;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

public final class ToggleDetailsListener implements View.OnClickListener {
    public final LinearLayout panel;
    public final MaterialButton toggleButton;
    /**
     * 0 selects the incoming-list captions; every other value falls to the default branch.
     */
    public final int mode;

    public ToggleDetailsListener(LinearLayout p, MaterialButton b, int m) {
        this.mode = m;
        this.panel = p;
        this.toggleButton = b;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (mode) {
            case 0:
                LinearLayout logPanel = panel;
                // Any state other than GONE, including INVISIBLE, turns into GONE, so an INVISIBLE
                // panel becomes hidden rather than shown.
                logPanel.setVisibility((logPanel.getVisibility() == android.view.View.GONE) ? android.view.View.VISIBLE : android.view.View.GONE);
                // The visibility is read after the change, so the caption names what the next
                // click will do.
                toggleButton.setText(logPanel.getVisibility() == android.view.View.VISIBLE ? "Скрыть входящие" : "Последние входящие");
                break;
            default:
                LinearLayout orderStatsPanel = panel;
                orderStatsPanel.setVisibility((orderStatsPanel.getVisibility() == android.view.View.GONE) ? android.view.View.VISIBLE : android.view.View.GONE);
                toggleButton.setText(orderStatsPanel.getVisibility() == android.view.View.VISIBLE ? "Скрыть подробности" : "Деньги подробнее");
                break;
        }
    }
}
