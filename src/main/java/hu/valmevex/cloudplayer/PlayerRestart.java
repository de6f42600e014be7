/*
 * Relaunches MainActivity after an update and tracks that relaunch through the shared "player"
 * preferences. afterUpdate acts once the installed version reaches updateTargetCode; resumed
 * records which version reached the foreground and when, and afterUpdate uses that record to skip
 * a second relaunch for the same install.
 */
package hu.valmevex.cloudplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

/** Reopens the Player after an application update. */
final class PlayerRestart {
  static void afterUpdate(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE);
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      long versionCode = Build.VERSION.SDK_INT >= 28
        ? info.getLongVersionCode()
        : info.versionCode;
      int target = prefs.getInt("updateTargetCode", 0);
      // No stored target, or a version still below it, means no relaunch.
      if (target <= 0 || versionCode < target) return;
      if (prefs.getLong("restartConfirmedCode", 0L) == versionCode) {
        long activationTime = prefs.getLong("restartConfirmedAt", 0L);
        // Skips the relaunch if this version was already confirmed in the foreground after its
        // last install time; a later reinstall moves lastUpdateTime forward, so the relaunch
        // happens again.
        if (activationTime >= info.lastUpdateTime) return;
      }
      // Writes are committed synchronously so the state is stored before the activity starts.
      prefs.edit().putString("updateState", "succeeded").putInt("updateProgress", 100).putString("updateError", "").commit();
      prefs.edit().putString("restartState", "requested").putString("restartError", "").commit();
      // NEW_TASK is required when starting from a non-activity context; CLEAR_TOP with SINGLE_TOP
      // reuses a running MainActivity instead of stacking another one.
      Intent intent = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
          | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
    } catch (Exception exception) {
      // Any failure, including the start being refused, is stored for later reporting.
      prefs.edit().putString("restartState", "failed")
        .putString("restartError", "Az Android nem engedte a Player automatikus megnyitását.")
        .commit();
      Log.w("VALMEVEX", "Player restart request failed: " + exception.getClass().getSimpleName());
    }
  }

  static void resumed(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      long versionCode = Build.VERSION.SDK_INT >= 28
        ? info.getLongVersionCode()
        : info.versionCode;
      // These stored values are what let afterUpdate's check at confirmation time skip repeat
      // relaunches.
      context.getSharedPreferences("player", Context.MODE_PRIVATE).edit()
        .putString("restartState", "foreground").putString("restartError", "")
        .putLong("restartConfirmedCode", versionCode)
        .putLong("restartConfirmedAt", System.currentTimeMillis()).commit();
    } catch (Exception ignored) {}
  }
}
