/*
 * Builds the player's settings screen in code, gated behind an admin PIN dialog when one is
 * stored. Once past the gate, show() leaves lock task mode and lays out sections for launch,
 * display, kiosk/PIN and pairing. Choices are saved to the "player" preferences, which the rest of
 * the player reads. The PIN held in AdminPin is needed before kiosk mode can be turned on.
 */
package hu.valmevex.cloudplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public class PlayerSettingsActivity extends Activity {
    /**
     * The numeric class with the password variation, so digits are entered hidden.
     */
    private static final int PIN_INPUT=InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    private AdminPin pin; private TextView message;

    @Override public void onCreate(Bundle b) {
        // The PIN gate runs only if a PIN exists; otherwise the settings open directly.
        super.onCreate(b); pin=new AdminPin(this);
        if (pin.exists()) {
            EditText e=new EditText(this); e.setInputType(PIN_INPUT); e.setHint("Adminisztrátori PIN");
            AlertDialog d=new AlertDialog.Builder(this).setTitle("Player beállítások").setView(e)
                .setNegativeButton("Mégse",(x,y)->finish()).setPositiveButton("Belépés",null).create();
            // Backing out of the PIN prompt closes the whole activity, so the settings are never
            // shown without the PIN.
            d.setOnCancelListener(x->finish());
            d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
                // A wrong PIN or an exception from check() shows an error on the field and leaves
                // the dialog open for another try.
                try { if(!pin.check(e.getText().toString())){e.setError("Hibás PIN");return;} d.dismiss();show();} catch(Exception ex){e.setError(ex.getMessage());}
            })); d.show();
        } else show();
    }
    /**
     * Converts density-independent units to pixels, rounded; at density 2.0, dp(10) gives 20.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private void section(LinearLayout root,String title,int icon){
        TextView header=new TextView(this);header.setText(title);header.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);
        header.setCompoundDrawablePadding(dp(10));header.setTextSize(18);header.setTypeface(null,Typeface.BOLD);header.setPadding(0,dp(20),0,dp(6));
        // On API 28 and later, the header is marked as an accessibility heading so screen readers
        // can jump between sections.
        if(Build.VERSION.SDK_INT>=28)header.setAccessibilityHeading(true);root.addView(header);
    }
    private void show() {
        // Leaves lock task mode so the system screens opened from here can be reached; any
        // exception is ignored so the screen still builds when no lock task is active.
        try{stopLockTask();}catch(Exception ignored){}
        ScrollView scroll=new ScrollView(this); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20),dp(16),dp(20),dp(24)); scroll.addView(root);

        TextView heading=new TextView(this); heading.setText("Lejátszó beállításai");
        heading.setTextSize(24); root.addView(heading);

        // The polite live region makes screen readers announce status text set later by the
        // buttons.
        message=new TextView(this);message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);root.addView(message);
        Button back=new Button(this);back.setText("Vissza a lejátszáshoz");back.setOnClickListener(v->finish());
        back.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play,0,0,0);root.addView(back);

        section(root,"Indítás",android.R.drawable.ic_menu_directions);
        SharedPreferences p=getSharedPreferences("player",MODE_PRIVATE);
        boolean owner=((android.app.admin.DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE)).isDeviceOwnerApp(getPackageName());
        TextView launcher=new TextView(this);
        launcher.setText("A lejátszó az Android indulásakor automatikusan megnyílik. Egyes boxokon ehhez külön rendszerengedély kell.");
        launcher.setPadding(0,20,0,20);root.addView(launcher);
        Button choose=new Button(this);choose.setText("Alapértelmezett kezdőalkalmazás beállítása");
        // Some boxes have no home-settings screen; when starting it throws, manual menu directions
        // are shown instead.
        choose.setOnClickListener(v->{try{startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));}
            catch(Exception ex){message.setText("Ezen a boxon a rendszer Beállítások → Alkalmazások → Alapértelmezett alkalmazások → Kezdőalkalmazás pontjában válaszd az Acme Signage alkalmazást.");}});
        choose.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_preferences,0,0,0);root.addView(choose);

        section(root,"Kijelző",android.R.drawable.ic_menu_view);
        CheckBox identification=new CheckBox(this);identification.setText("Azonosító és beállításgomb a kijelzőn");
        identification.setChecked(p.getBoolean("identificationOverlay",false));root.addView(identification);
        // apply() saves in the background, which is enough for a display toggle.
        identification.setOnCheckedChangeListener((x,v)->p.edit().putBoolean("identificationOverlay",v).apply());
        TextView overlayHint=new TextView(this);
        overlayHint.setText("Kikapcsolva a HDMI-kimeneten csak a lejátszott tartalom látható. A réteg visszakapcsolásához tartsd hosszan nyomva a képernyőt, a távirányító INFO / MENU gombját, vagy ha ilyen nincs, az OK gombot.");
        overlayHint.setPadding(0,4,0,16);root.addView(overlayHint);

        section(root,"Kioszk és PIN",android.R.drawable.ic_lock_lock);
        CheckBox kiosk=new CheckBox(this);kiosk.setText("Kioszk megjelenítés · teljes képernyő");kiosk.setChecked(p.getBoolean("kiosk",false));root.addView(kiosk);
        // Kiosk cannot be enabled without a PIN. Example: with no PIN, checking the box calls
        // setChecked(false), which fires this listener again with false and commits kiosk=false,
        // then the outer call returns without saving true.
        kiosk.setOnCheckedChangeListener((x,v)->{if(v&&!pin.exists()){kiosk.setChecked(false);message.setText("Először állíts be adminisztrátori PIN-t.");
            // commit() writes synchronously, so the kiosk flag is on disk before anything reads
            // it.
            return;}p.edit().putBoolean("kiosk",v).commit();});
        Button setPin=new Button(this);setPin.setText(pin.exists()?"Admin PIN módosítása":"Admin PIN beállítása");setPin.setOnClickListener(v->{
            LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);EditText p1=new EditText(this),p2=new EditText(this);
            p1.setHint("Új PIN · 6–12 számjegy");p2.setHint("PIN ismét");p1.setInputType(PIN_INPUT);p2.setInputType(PIN_INPUT);form.addView(p1);form.addView(p2);
            AlertDialog d=new AlertDialog.Builder(this).setTitle("Adminisztrátori PIN").setView(form).setNegativeButton("Mégse",null).setPositiveButton("Mentés",null).create();
            d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(y->{
                // A mismatch and any exception from pin.set() are shown as an error on the second
                // field while the dialog stays open.
                try{if(!p1.getText().toString().equals(p2.getText().toString()))throw new Exception("A két PIN nem egyezik.");
                    pin.set(p1.getText().toString());setPin.setText("Admin PIN módosítása");message.setText("Admin PIN mentve. Most bekapcsolhatod a kioszk megjelenítést.");d.dismiss();
                }catch(Exception ex){p2.setError(ex.getMessage());}
            }));d.show();
        });setPin.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_lock_lock,0,0,0);root.addView(setPin);

        TextView status=new TextView(this);Intent home=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // With no flags, resolveActivity returns the default home activity, or the system chooser
        // if no default is set. So the package matches this app only when it is the chosen home.
        android.content.pm.ResolveInfo r=getPackageManager().resolveActivity(home,0);
        boolean isDefaultHome=r!=null&&r.activityInfo!=null&&getPackageName().equals(r.activityInfo.packageName);
        status.setText("Kezdőalkalmazás: "+(isDefaultHome?"Acme Signage":"még nincs kiválasztva")+
            "\nEszköztulajdonosi jogosultság: "+(owner?"aktív":"nincs · teljes rendszerzár nem aktív"));
        status.setPadding(0,20,0,20);root.addView(status);

        section(root,"Párosítás",android.R.drawable.ic_menu_manage);
        Button del=new Button(this);del.setText("Párosítás törlése");del.setOnClickListener(v->new AlertDialog.Builder(this)
            .setTitle("Párosítás törlése?").setMessage("A következő indításkor új portálkód szükséges. A helyi programot is töröljük.")
            .setNegativeButton("Mégse",null).setPositiveButton("Törlés",(x,y)->{
                // Removes the stored credentials and the local files whose names start with
                // "asset-" or "manifest", so the next start needs new pairing.
                new CredentialStore(this).clear();for(File f:getFilesDir().listFiles())if(f.getName().startsWith("asset-")||f.getName().startsWith("manifest"))f.delete();
                // Restarts the main activity in a cleared new task, so no old screens remain
                // behind it.
                startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }).show());
        del.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_delete,0,0,0);root.addView(del);
        // Starting focus on the back button lets a remote's D-pad work straight away.
        setContentView(scroll);back.requestFocus();
    }
}
