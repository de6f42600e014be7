/*
 * Handles the same PackageInstaller status intents as UpdateInstallActivity, delivered as a
 * broadcast instead. It writes the same preference keys and values, prompts the user on pending
 * action and restarts the player after success.
 */
package hu.valmevex.cloudplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent i) {
        int status=i.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE);
        int target=i.getIntExtra("targetCode",0); String name=i.getStringExtra("targetVersion");
        // The status message is read once up front and used only in the failure branch, which
        // falls back to its own default text.
        String msg=i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        SharedPreferences.Editor e=context.getSharedPreferences("player",Context.MODE_PRIVATE).edit()
            .putInt("updateTargetCode",target).putString("updateTargetVersion",name==null?"":name);
        if(status==PackageInstaller.STATUS_PENDING_USER_ACTION){
            e.putString("updateState","awaiting_user").putInt("updateProgress",95).putString("updateError","").commit();
            Intent prompt=Build.VERSION.SDK_INT>=33?i.getParcelableExtra(Intent.EXTRA_INTENT,Intent.class):
                i.getParcelableExtra(Intent.EXTRA_INTENT);
            try{if(prompt==null)throw new IllegalStateException("Az Android nem adott jóváhagyó ablakot");
                // NEW_TASK is needed because a receiver's context is not an activity.
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);context.startActivity(prompt);}
            catch(Exception ex){e.putString("updateState","failed").putInt("updateProgress",0)
                    .putString("updateError","A telepítőablak nem nyitható meg: "+ex.getMessage()).commit();}
        } else if(status==PackageInstaller.STATUS_SUCCESS){
            e.putString("updateState","succeeded").putInt("updateProgress",100).putString("updateError","").commit();
            PlayerRestart.afterUpdate(context);
        } else e.putString("updateState","failed").putInt("updateProgress",0)
                .putString("updateError",msg==null?"Telepítési hiba":msg).commit();
    }
}
