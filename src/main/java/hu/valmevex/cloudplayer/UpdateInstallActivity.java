/*
 * Turns PackageInstaller result intents delivered to an activity into update state in the "player"
 * preferences. handle() runs for the first intent and for each later one. It records the target
 * version, then acts on the status. Pending user action opens the system confirmation screen.
 * Success saves progress 100 and restarts the player, and every other status is saved as a
 * failure.
 */
package hu.valmevex.cloudplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;

public final class UpdateInstallActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest result instead of the one that first
        // created the activity.
        setIntent(intent);
        handle(intent);
    }
    private void handle(Intent intent) {
        if (intent == null) { finish(); return; }
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int target = intent.getIntExtra("targetCode", 0);
        String targetName = intent.getStringExtra("targetVersion");
        // The target code and version go into this editor first, so each branch's commit saves
        // them along with its state.
        SharedPreferences.Editor editor = getSharedPreferences("player", MODE_PRIVATE).edit()
                .putInt("updateTargetCode", target).putString("updateTargetVersion", targetName == null ? "" : targetName);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Committing "awaiting_user" at 95 before the prompt opens means the state is saved
            // even if the prompt fails.
            editor.putString("updateState", "awaiting_user").putInt("updateProgress", 95).putString("updateError", "").commit();
            // API 33 and later uses the typed getParcelableExtra; older releases use the untyped
            // form.
            Intent prompt = Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            try {
                if (prompt == null) throw new IllegalStateException("Az Android nem adott jóváhagyó ablakot");
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(prompt);
            } catch (Exception e) {
                // The first editor was already committed, so a new editor overwrites the state
                // with failed and the reason.
                getSharedPreferences("player", MODE_PRIVATE).edit()
                        .putString("updateState", "failed").putInt("updateProgress", 0)
                        .putString("updateError", "A telepítőablak nem nyitható meg: " + e.getMessage()).commit();
            }
            finish();
            return;
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            editor.putString("updateState", "succeeded").putInt("updateProgress", 100).putString("updateError", "").commit();
            PlayerRestart.afterUpdate(this);
        } else {
            // A missing status message falls back to a generic failure text.
            editor.putString("updateState", "failed").putInt("updateProgress", 0)
                    .putString("updateError", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) == null
                    ? "A telepítés nem sikerült" : intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
                    .commit();
        }
        finish();
    }
}
