/*
 * Sizes a floating order window to its content. natural estimates unwrapped content width; width
 * clamps it between a floor and a 280 dp cap inside the screen. apply sets that width with wrapped
 * height, keeps left- or right-anchored windows on screen, and pushes the params to the window
 * manager once attached. protectFares keeps fare rows on one line with auto-sized values.
 */
package local.orderpopup;

import android.content.Context;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AutoOrderWindow {
  /**
   * Converts dp to rounded pixels; 24 dp at density 2.75 gives 66 px.
   */
  private static int dp(View view, int value) {
    return Math.round(value * view.getResources().getDisplayMetrics().density);
  }

  /**
   * Recursive estimate: text views measure unwrapped text, and views that are neither text nor
   * groups contribute only padding. Horizontal LinearLayouts sum fixed children and give every
   * weighted child the widest weighted width; other groups take the widest child. GONE views count
   * 0.
   */
  private static int natural(View view) {
    if (view.getVisibility() == View.GONE) return 0;
    int width = 0;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      width = (int) Math.ceil(Layout.getDesiredWidth(text.getText(), text.getPaint()));
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      boolean horizontal = view instanceof LinearLayout &&
          ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL;
      int fixed = 0, weightedMaximum = 0, weightedCount = 0;
      for (int index = 0; index < group.getChildCount(); index++) {
        View child = group.getChildAt(index);
        if (child.getVisibility() == View.GONE) continue;
        ViewGroup.LayoutParams params = child.getLayoutParams();
        int childWidth = natural(child);
        if (params instanceof ViewGroup.MarginLayoutParams) {
          ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
          childWidth += margins.leftMargin + margins.rightMargin;
        }
        if (horizontal && params instanceof LinearLayout.LayoutParams &&
            ((LinearLayout.LayoutParams) params).weight > 0) {
          weightedMaximum = Math.max(weightedMaximum, childWidth);
          weightedCount++;
        } else if (horizontal) fixed += childWidth;
        else fixed = Math.max(fixed, childWidth);
      }
      // For example, fixed children totalling 100 px plus weighted children of 40 and 60 px give
      // 100 + 60 × 2 = 220.
      width = horizontal ? fixed + weightedMaximum * weightedCount : fixed;
    }
    return width + view.getPaddingLeft() + view.getPaddingRight();
  }

  public static int width(ViewGroup view) {
    // Screen width less a 24 dp margin, kept at least 1 px.
    int screen = Math.max(1, view.getResources().getDisplayMetrics().widthPixels - dp(view, 24));
    int maximum = Math.min(dp(view, 280), screen);
    int needed = natural(view) + dp(view, 4);
    // At density 2 on a 1080 px screen the maximum is 560 px and the floor 360 px; needed 300
    // gives 360 and needed 700 gives 560.
    return Math.max(Math.min(maximum, dp(view, 180)), Math.min(maximum, needed));
  }

  /**
   * Only two-TextView rows whose label exactly matches one of the three fare names are changed.
   * Their value auto-sizes in 1 sp steps between size−3 sp (at least 10) and size (at least 11);
   * all nested groups are searched.
   */
  private static void protectFares(ViewGroup view) {
    if (view.getChildCount() == 2 && view.getChildAt(0) instanceof TextView &&
        view.getChildAt(1) instanceof TextView) {
      TextView label = (TextView) view.getChildAt(0), value = (TextView) view.getChildAt(1);
      String text = label.getText().toString();
      if (text.equals("Яндекс") || text.equals("Fasten") || text.equals("Везёт")) {
        label.setSingleLine(true);
        value.setSingleLine(true);
        // Converts the pixel size back to sp; 42 px at scaled density 3 gives 14, so the range is
        // 11–14 sp.
        int size = Math.round(value.getTextSize() / value.getResources().getDisplayMetrics().scaledDensity);
        value.setAutoSizeTextTypeUniformWithConfiguration(
            Math.max(10, size - 3), Math.max(11, size), 1, TypedValue.COMPLEX_UNIT_SP);
      }
    }
    for (int index = 0; index < view.getChildCount(); index++)
      if (view.getChildAt(index) instanceof ViewGroup) protectFares((ViewGroup) view.getChildAt(index));
  }

  public static void apply(LinearLayout root) {
    if (root == null) return;
    try {
      // Measured before protectFares turns on single-line and auto-sizing.
      int size = width(root);
      protectFares(root);
      ViewGroup.LayoutParams base = root.getLayoutParams();
      if (base == null) return;
      base.width = size;
      base.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      if (base instanceof WindowManager.LayoutParams) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) base;
        int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
          int screen = root.getResources().getDisplayMetrics().widthPixels;
          // Keeps the right edge on screen; with a 1080 px screen, size 560 and x 700, x becomes
          // 520, and a negative x becomes 0.
          params.x = Math.max(0, Math.min(params.x, screen - size));
        }
        // An attached overlay only picks up new params through updateViewLayout; setLayoutParams
        // is used while detached.
        if (root.isAttachedToWindow()) {
          WindowManager manager = (WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE);
          manager.updateViewLayout(root, params);
        } else root.setLayoutParams(base);
      } else root.setLayoutParams(base);
      root.requestLayout();
    } catch (RuntimeException e) {
      Log.w("PrideAutoWindow", "layout", e);
    }
  }
}
