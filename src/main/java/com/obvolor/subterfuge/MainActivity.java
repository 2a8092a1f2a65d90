/*
 * Requests landscape orientation on tablet-sized displays and portrait on all others, before the
 * Capacitor bridge activity finishes creating. Both display sides are converted from pixels to dp,
 * and a tablet needs both a short side of at least 600 dp and a long side of at least 900 dp.
 */
package com.obvolor.subterfuge;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.getcapacitor.BridgeActivity;
import com.obvolor.subterfuge.migration.CocosMigrationPlugin;
import com.obvolor.subterfuge.ota.SubterfugeOtaPlugin;

public class MainActivity extends BridgeActivity {
  private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;
  private static final int TABLET_MIN_LARGEST_WIDTH_DP = 900;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Rect bounds = displayBoundsPx();
    // Converts pixels to dp: 320 dpi gives 2, so a 1200x1920 px display becomes 600x960 dp and
    // counts as a tablet.
    float density =
        getResources().getConfiguration().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    int smallestWidthDp = Math.round(Math.min(bounds.width(), bounds.height()) / density);
    int largestWidthDp = Math.round(Math.max(bounds.width(), bounds.height()) / density);
    boolean isTablet =
        smallestWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP
            && largestWidthDp >= TABLET_MIN_LARGEST_WIDTH_DP;

    // The orientation is requested before super.onCreate runs.
    setRequestedOrientation(
        isTablet
            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    registerPlugin(SubterfugeOtaPlugin.class);
    registerPlugin(CocosMigrationPlugin.class);
    super.onCreate(savedInstanceState);
  }

  private Rect displayBoundsPx() {
    // Newer releases report the maximum window bounds; older ones fall back to the real display
    // size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return getWindowManager().getMaximumWindowMetrics().getBounds();
    }

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
  }
}
