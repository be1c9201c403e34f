/*
 * Freezes a toggle's look by swapping its thumb tint, track tint and text colors for single-color
 * lists of the colors it shows now, then puts the originals back on end. Originals live in a
 * WeakHashMap keyed by the toggle, so a held entry does not keep a dropped view alive. Tint
 * getters and setters are called by reflection, and any failure during begin undoes the change.
 */
package local.orderpopup;

import android.content.res.ColorStateList;
import android.widget.CompoundButton;

import java.util.Map;
import java.util.WeakHashMap;

public final class CashlessVisualLock {
    private static final Map<CompoundButton, ColorStateList[]> saved = new WeakHashMap<>();

    public static void begin(CompoundButton toggle) {
        // A second begin is ignored so the frozen colors never overwrite the saved originals.
        if (saved.containsKey(toggle)) return;
        try {
            ColorStateList thumb = (ColorStateList) toggle.getClass()
                    .getMethod("getThumbTintList").invoke(toggle);
            ColorStateList track = (ColorStateList) toggle.getClass()
                    .getMethod("getTrackTintList").invoke(toggle);
            ColorStateList text = toggle.getTextColors();
            // Originals are saved before anything changes, so end can restore them if a later step
            // fails.
            saved.put(toggle, new ColorStateList[]{thumb, track, text});
            // The current drawable state picks the color shown now; ColorStateList.valueOf repeats
            // it for every state, so checking or pressing no longer changes it.
            int[] state = toggle.getDrawableState();
            if (thumb != null) toggle.getClass().getMethod("setThumbTintList", ColorStateList.class)
                    .invoke(toggle, ColorStateList.valueOf(thumb.getColorForState(
                            state, thumb.getDefaultColor())));
            if (track != null) toggle.getClass().getMethod("setTrackTintList", ColorStateList.class)
                    .invoke(toggle, ColorStateList.valueOf(track.getColorForState(
                            state, track.getDefaultColor())));
            toggle.setTextColor(text.getColorForState(state, text.getDefaultColor()));
        } catch (Exception ignored) {
            end(toggle);
        }
    }

    public static void end(CompoundButton toggle) {
        // Removing first makes end without a prior begin a no-op and a repeated end harmless.
        ColorStateList[] colors = saved.remove(toggle);
        if (colors == null) return;
        try {
            if (colors[0] != null) toggle.getClass().getMethod("setThumbTintList", ColorStateList.class)
                    .invoke(toggle, colors[0]);
            if (colors[1] != null) toggle.getClass().getMethod("setTrackTintList", ColorStateList.class)
                    .invoke(toggle, colors[1]);
            toggle.setTextColor(colors[2]);
        } catch (Exception ignored) {}
    }
}
