/*
 * Downloads a newer build of this same package, checks it and hands it to PackageInstaller,
 * recording progress in the "player" preferences. begin runs everything on a new thread. It
 * records the target, skips targets that are not newer, requires an https URL on the allowed host
 * and install permission (unless the app is device owner), and streams the APK to a ".part" file
 * while hashing it. The file is then renamed, checked by verifyPackage and passed to install.
 * State, progress, target version and error go through set, so telemetry can report them and
 * reconcile can mark success once the installed version reaches the stored target.
 */
package hu.valmevex.cloudplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Mostly called from the worker thread; only the permission case is posted to the UI thread.
     */
    interface Listener { void changed(String state, int progress, String error); }
    private static final String PREFS="player", ACTION="hu.valmevex.cloudplayer.UPDATE_RESULT", APK="player-update.apk";
    /**
     * 200 MiB, applied both to the announced size and to the bytes actually read.
     */
    private static final long MAX_APK_BYTES=200L*1024*1024;
    private final Activity activity; private final SharedPreferences prefs;

    /**
     * On API 28+ the long version code is cast to int; a failed lookup returns 0, so any positive
     * target then counts as newer.
     */
    private int currentCode(){
        try{PackageInfo p=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);return Build.VERSION.SDK_INT>=28?(int)p.getLongVersionCode():p.versionCode;}
        catch(Exception e){return 0;}
    }
    /**
     * For example, with target 42 stored and 42 now installed, the state becomes succeeded at 100;
     * the target code stays stored, so later calls repeat this.
     */
    void reconcile(){int t=prefs.getInt("updateTargetCode",0); if(t>0&&currentCode()>=t) set("succeeded",100,prefs.getString("updateTargetVersion",""),"");}
    /**
     * Adds five fields to the given object and returns it, with idle, 0 and empty strings when
     * nothing has been stored yet.
     */
    JSONObject telemetry(JSONObject b)throws Exception{return b.put("updateSupport",true).put("updateState",prefs.getString("updateState","idle")).put("updateProgress",prefs.getInt("updateProgress",0)).put("updateTargetVersion",prefs.getString("updateTargetVersion","")).put("updateError",prefs.getString("updateError",""));}
    /**
     * Progress is clamped to 0–100 (120 becomes 100, -5 becomes 0) and nulls become empty strings;
     * commit writes synchronously, so the state is stored before the listener hears of it.
     */
    private void set(String s,int p,String v,String e){prefs.edit().putString("updateState",s).putInt("updateProgress",Math.max(0,Math.min(100,p))).putString("updateTargetVersion",v==null?"":v).putString("updateError",e==null?"":e).commit();}
    /**
     * Lowercase, two digits per byte, so a byte of -1 becomes "ff" and a 32-byte digest becomes 64
     * characters.
     */
    private static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x));return s.toString();}
    /**
     * Exactly one signer is accepted; the result is the SHA-256 of that certificate's bytes, so
     * two packages match only if they share the signing certificate.
     */
    private String signer(PackageInfo p)throws Exception{Signature[] sig; if(Build.VERSION.SDK_INT>=28){if(p.signingInfo==null)throw new SecurityException("Az APK aláírása nem olvasható");Signature[] s=p.signingInfo.getApkContentsSigners(); if(s.length!=1)throw new SecurityException("Nem támogatott APK-aláírás"); sig=s;} else {if(p.signatures==null||p.signatures.length!=1)throw new SecurityException("Az APK aláírása nem olvasható"); sig=p.signatures;} return hex(MessageDigest.getInstance("SHA-256").digest(sig[0].toByteArray()));}
    /**
     * Three conditions must hold: same package name as this app, a version code equal to the
     * server's versionCode and above the installed one, and the same signer fingerprint as the
     * installed app. Any mismatch throws SecurityException, which begin records as failed.
     */
    private void verifyPackage(File f,int expectedCode)throws Exception{int flags=Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;PackageInfo file=activity.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(),flags),cur=activity.getPackageManager().getPackageInfo(activity.getPackageName(),flags);if(file==null||!activity.getPackageName().equals(file.packageName))throw new SecurityException("A letöltött fájl nem Example Player APK");long code=Build.VERSION.SDK_INT>=28?file.getLongVersionCode():file.versionCode;if(code!=expectedCode||code<=currentCode())throw new SecurityException("Az APK verziója nem telepíthető erre a Playerre");if(!signer(file).equals(signer(cur)))throw new SecurityException("Az APK aláírókulcsa nem egyezik a telepített Playerrel");}

    /**
     * Calling reconcile here records an update that finished while the app was being replaced.
     */
    AppUpdater(Activity a){activity=a;prefs=a.getSharedPreferences(PREFS,Context.MODE_PRIVATE);reconcile();}

    /**
     * Storing the target first lets reconcile confirm success later. Redirects are off, so only
     * the checked host is contacted. The size comes from Content-Length, otherwise from "size",
     * and must be 1 to MAX_APK_BYTES. Download progress maps to 0–85 (50 MB of 100 MB gives 42)
     * and is recorded only when that integer changes. The byte count and the "sha256" value are
     * checked before the ".part" file replaces the final file. Any exception deletes the ".part"
     * file and records failed with the message, or the class name when there is none.
     */
    void begin(JSONObject target,String allowedHost,String apiAccess,String sitesAccess,Listener listener){new Thread(()->{String version=target.optString("version");try{int code=target.getInt("versionCode");prefs.edit().putInt("updateTargetCode",code).putString("updateTargetVersion",version).commit();if(!target.optBoolean("available")||code<=currentCode()){set("succeeded",100,version,"");listener.changed("succeeded",100,"");return;}URL u=new URL(target.getString("url"));if(!"https".equals(u.getProtocol())||!u.getHost().equalsIgnoreCase(allowedHost))throw new SecurityException("A frissítési cím nem a Player szerveréhez tartozik");boolean owner=((DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).isDeviceOwnerApp(activity.getPackageName());if(!owner&&!activity.getPackageManager().canRequestPackageInstalls()){set("permission",0,version,"Telepítési engedély szükséges");activity.runOnUiThread(()->{try{activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+activity.getPackageName())));}catch(Exception ignored){}listener.changed("permission",0,"Engedélyezd az ismeretlen alkalmazások telepítését, majd indítsd újra a frissítést.");});return;}File out=new File(activity.getCacheDir(),APK), tmp=new File(out.getPath()+".part");set("downloading",0,version,"");listener.changed("downloading",0,"");HttpURLConnection con=(HttpURLConnection)u.openConnection();con.setConnectTimeout(15000);con.setReadTimeout(120000);con.setInstanceFollowRedirects(false);if(!apiAccess.isEmpty())con.setRequestProperty("Authorization","Bearer "+apiAccess);if(!sitesAccess.isEmpty())con.setRequestProperty("OAI-Sites-Authorization","Bearer "+sitesAccess);long expected=target.optLong("size");try{if(con.getResponseCode()!=200)throw new IOException("APK letöltési hiba: HTTP "+con.getResponseCode());long bytes=con.getContentLengthLong();if(bytes<=0)bytes=expected;if(bytes<=0||bytes>MAX_APK_BYTES)throw new IOException("Érvénytelen APK-méret");MessageDigest d=MessageDigest.getInstance("SHA-256");long read=0;int last=-1;try(InputStream in=con.getInputStream();FileOutputStream fo=new FileOutputStream(tmp)){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1){read+=n;if(read>MAX_APK_BYTES)throw new IOException("Az APK túl nagy");fo.write(b,0,n);d.update(b,0,n);int p=(int)Math.min(85,read*85/bytes);if(p!=last){last=p;set("downloading",p,version,"");listener.changed("downloading",p,"");}}}if(expected>0&&read!=expected)throw new IOException("Hiányos APK-letöltés");if(!hex(d.digest()).equalsIgnoreCase(target.getString("sha256")))throw new SecurityException("Az APK SHA-256 ellenőrzése sikertelen");if(out.exists())out.delete();if(!tmp.renameTo(out))throw new IOException("Az APK mentése sikertelen");}finally{con.disconnect();}set("verifying",90,version,"");listener.changed("verifying",90,"");verifyPackage(out,code);set("installing",95,version,"");listener.changed("installing",95,"");install(out,code,version,owner);
        }catch(Exception e){new File(activity.getCacheDir(),APK+".part").delete();String m=e.getMessage()==null?e.getClass().getSimpleName():e.getMessage();set("failed",0,version,m);listener.changed("failed",0,m);}
    }).start();}

    /**
     * Streams the APK into a full-install session for this package and asks for no user action on
     * API 31+. fsync flushes the data before commit. The session id serves as the request code, so
     * each session gets its own PendingIntent, which carries targetCode and targetVersion to
     * UpdateInstallActivity. It is mutable on API 31+ so the installer can add its status extras.
     * A failure before the commit abandons the session, so its staged data is dropped.
     */
    private void install(File apk,int code,String version,boolean owner)throws Exception{PackageInstaller pi=activity.getPackageManager().getPackageInstaller();PackageInstaller.SessionParams p=new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);p.setAppPackageName(activity.getPackageName());if(Build.VERSION.SDK_INT>=31)p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);int id=pi.createSession(p);try(PackageInstaller.Session s=pi.openSession(id)){try{try(FileInputStream in=new FileInputStream(apk);OutputStream out=s.openWrite("example-player.apk",0,apk.length())){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)out.write(b,0,n);s.fsync(out);}Intent result=new Intent(activity,UpdateInstallActivity.class).setAction(ACTION).putExtra("targetCode",code).putExtra("targetVersion",version).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);int flags=PendingIntent.FLAG_UPDATE_CURRENT|(Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0);PendingIntent pending=PendingIntent.getActivity(activity,id,result,flags);s.commit(pending.getIntentSender());}catch(Exception e){s.abandon();throw e;}}}
}
