/*
 * Runs the screen of a paired display player. Before pairing it shows a form that checks an HTTPS
 * server address and a code, claims a device token and stores it. Once paired it shows a
 * full-screen stage driven by a manifest. Two single-thread schedulers divide the network work:
 * one fetches the manifest every 30 seconds, downloads media and rewrites the local cache, and the
 * other polls remote commands every 5 seconds, acknowledges them, and sends heartbeats and play
 * events. Every request goes through call(), which turns 401/403 into SecurityException so a
 * revoked device clears its programme. Worker results reach the views by posting to the
 * main-thread handler, and lifecycle callbacks start and stop the polling and the presentation.
 */
package hu.valmevex.cloudplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is both the pairing screen and the player, and it decides which one to show from
 * whether a stored token exists.
 */
public class MainActivity extends Activity {
  /**
   * Main-thread handler; background code posts every view change through it, and onDestroy clears
   * all of its pending messages.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Two separate single-thread executors, so a slow manifest or media download on the first cannot
   * hold up the command, acknowledgement and play-event traffic on the second.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(); private final ScheduledExecutorService commandsWorker = Executors.newSingleThreadScheduledExecutor();
  /**
   * Maps a command id to the result JSON already produced for it. A command that is delivered
   * again is only re-acknowledged from this map and not run a second time. The map is emptied once
   * it holds more than 100 entries.
   */
  private final Map<String,JSONObject> commandResults = new ConcurrentHashMap<>();
  /**
   * Held by one flush of play events at a time, for its whole request; the queue itself is
   * guarded by the activity's monitor only while it is read or rewritten.
   */
  private final Object playEventFlush=new Object();
  /**
   * liveSnapshot holds the latest presentation state JSON, refreshed each second by stateTick and
   * merged into every heartbeat. lastHeartbeat is the last base snapshot, which command-driven
   * heartbeats resend. launchedAt is the monotonic start time used for uptimeSeconds.
   */
  private volatile String liveSnapshot="{}"; private volatile String lastHeartbeat="{}"; private long launchedAt=SystemClock.elapsedRealtime();
  /**
   * token and platform are written on the worker during pairing and read on other threads, hence
   * volatile. active is true only while the player view is in the foreground and gates every
   * posted UI update. savedAt is the wall-clock time of the last stored manifest and stays 0 if
   * none exists.
   */
  private FrameLayout stage; private VideoView video; private TextView status, deviceIdentity; private ScheduledFuture<?> poll,commandPoll; private JSONObject manifest; private volatile String base="",token="",platform=""; private PresentationView presentation; private Button settingsButton; private View identificationPanel; private CredentialStore credentials; private AppUpdater updater; private HdmiTelemetry hdmi; private GestureDetector identificationGesture; private volatile boolean lockActive=false; private int index=0; private volatile boolean active=false,destroyed=false; private volatile String currentAsset="",playbackError=""; private volatile long lastApiLatencyMs=0; private String storageNotice=""; private long savedAt=0; private SharedPreferences prefs(){return getSharedPreferences("player",MODE_PRIVATE);}
  /**
   * Builds the pairing form or the player. When the player is built here, polling starts in the
   * onResume that follows, because stage and token are set by then.
   */
  @Override public void onCreate(Bundle b){super.onCreate(b);
    // A long press anywhere toggles the identification overlay, but only once the player stage
    // exists and a token is stored.
    identificationGesture=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){@Override public void onLongPress(MotionEvent event){if(stage!=null&&!token.isEmpty())toggleIdentificationOverlay();}});
    // The server address comes from plain preferences, while the token and service key come from
    // the credential store, whose notice text is later appended to status messages.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); credentials=new CredentialStore(this); updater=new AppUpdater(this); hdmi=new HdmiTelemetry(this); base=prefs().getString("base",""); JSONObject saved=credentials.load(); token=saved.optString("token"); platform=saved.optString("platform"); storageNotice=credentials.notice; if(!token.isEmpty()) playerView(); else setup();
  }
  /**
   * Converts density-independent units to pixels, rounding to the nearest integer; for example 12
   * at density 1.5 gives 18 px.
   */
  private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
  /**
   * Rounded panel background with a 12 dp corner radius and a 1 dp border, shared by buttons and
   * the feedback box.
   */
  private GradientDrawable panel(int fill,int stroke){GradientDrawable box=new GradientDrawable();box.setColor(fill);box.setCornerRadius(dp(12));box.setStroke(dp(1),stroke);return box;}
  /**
   * Green text for progress and pink for errors; the same helper writes both the setup feedback
   * and the player status line.
   */
  private void feedback(TextView target,String message,boolean error){target.setTextColor(error?0xffffa7ad:0xffabeadd);target.setText(message);}
  /**
   * StateListDrawable takes the first state set that matches, so disabled is listed before focused
   * and the empty default comes last. Clearing the background tint stops the theme tint from
   * recolouring these panels.
   */
  private void styleSetupButton(Button target,boolean primary){StateListDrawable states=new StateListDrawable();states.addState(new int[]{-android.R.attr.state_enabled},panel(0xff263747,0xff375269));states.addState(new int[]{android.R.attr.state_focused},panel(primary?0xff76e6ef:0xff2a455c,0xff9cf3f4));states.addState(new int[]{},panel(primary?0xff50cfe0:0xff182a3d,primary?0xff79deea:0xff375269));target.setBackgroundTintList(null);target.setBackground(states);target.setTextColor(primary?0xff06212b:0xffe6f4ff);target.setAllCaps(false);target.setMinHeight(dp(48));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.topMargin=dp(10);params.bottomMargin=dp(8);target.setLayoutParams(params);}
  /**
   * Creates a single-line field, adds it to the box, and returns it; password input masks the
   * service key.
   */
  private EditText input(LinearLayout box,String hint,String value,boolean password){EditText field=new EditText(this);field.setHint(hint);field.setText(value);field.setSingleLine(true);if(password)field.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);box.addView(field);return field;}
  private void setup(){ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(20),dp(20),dp(20),dp(20));box.setBackgroundColor(0xff0b1421);scroll.addView(box);TextView title=new TextView(this);title.setText("Signway Cloud Player\nAndroid Player · 0.39 Beta · standard");title.setTextColor(0xffeaf5ff);title.setTextSize(25);title.setTypeface(null,Typeface.BOLD);box.addView(title);TextView text=new TextView(this);text.setText("A portálon: Eszközök → Android box párosítása. Írd be a 8 számjegyet. A portál jelszava ide nem szükséges.");text.setTextColor(0xffa8bed4);text.setPadding(0,18,0,18);box.addView(text);EditText server=input(box,"HTTPS szerver címe",base.isEmpty()?"https://portal.signway.example":base,false);server.setTextColor(0xffeaf5ff);server.setHintTextColor(0xff94abc0);EditText code=input(box,"8 számjegyű párosítási kód","",false);code.setInputType(InputType.TYPE_CLASS_NUMBER);code.setTextColor(0xff63dfec);code.setHintTextColor(0xff94abc0);code.setTextSize(28);code.setSelectAllOnFocus(true);code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});CheckBox special=new CheckBox(this);special.setText("Speciális: privát Sites tárhely");special.setTextColor(0xffa8bed4);box.addView(special);EditText site=input(box,"Szolgáltatási kulcs – kizárólag privát tárhelynél",platform,true);site.setTextColor(0xffeaf5ff);site.setHintTextColor(0xff94abc0);site.setVisibility(LinearLayout.GONE);special.setOnCheckedChangeListener((b,c)->site.setVisibility(c?LinearLayout.VISIBLE:LinearLayout.GONE));Button button=new Button(this);button.setText("Párosítás és lejátszás indítása");styleSetupButton(button,true);button.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_send,0,0,0);box.addView(button);TextView feedback=new TextView(this);feedback.setText("A portal.signway.example publikus tárhelyen nincs szükség szolgáltatási kulcsra.");feedback.setTextColor(0xffb9e9ef);feedback.setTextSize(16);feedback.setPadding(dp(12),dp(10),dp(12),dp(10));feedback.setBackground(panel(0xff142638,0xff29495e));feedback.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);box.addView(feedback);Button localDemo=new Button(this);localDemo.setText("Helyi fotó / videó bemutató");styleSetupButton(localDemo,false);localDemo.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_gallery,0,0,0);box.addView(localDemo);localDemo.setOnClickListener(v->startActivity(new Intent(this,LocalDemoActivity.class)));setContentView(scroll);button.setOnClickListener(v->{base=server.getText().toString().trim().replaceAll("/$",""); platform=special.isChecked()?site.getText().toString().trim():""; try{URL parsed=new URL(base); if(!"https".equals(parsed.getProtocol())||parsed.getHost().isEmpty()) throw new Exception();}catch(Exception e){feedback(feedback,"A teljes szervercímet add meg: https://portal.signway.example",true); return;} String clean=code.getText().toString().replaceAll("[\\s-]","").trim().toLowerCase(Locale.ROOT); if(!clean.matches("[0-9]{8}|[a-f0-9]{48}")){feedback(feedback,"A portál Android box párosítása gombjával kapott 8 számjegyet írd be. A korábbi 6 számjegyű demókód nem használható.",true); return;} if(special.isChecked()&&platform.isEmpty()){feedback(feedback,"Publikus tárhelynél kapcsold ki a Speciális beállítást. Privát tárhelynél szolgáltatási kulcs szükséges.",true);return;} InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);imm.hideSoftInputFromWindow(code.getWindowToken(),0);button.setEnabled(false);localDemo.setEnabled(false);button.setText("Kapcsolódás…");feedback(feedback,"1/3 · Párosítási kód ellenőrzése a szerveren…",false);scroll.post(()->scroll.smoothScrollTo(0,feedback.getBottom()));worker.execute(()->{try{token=call("claim",new JSONObject().put("code",clean).put("kind","android")).getString("token");storageNotice="";ui.post(()->feedback.setText("2/3 · Párosítás sikeres. Eszközhozzáférés mentése…"));credentials.save(token,platform);storageNotice=credentials.notice;prefs().edit().putString("base",base).commit();ui.post(()->{if(isFinishing())return;new File(getFilesDir(),"manifest.json").delete();manifest=null;playerView();status.setText("3/3 · Párosítva. Lejátszási lista és tartalom betöltése…"+(storageNotice.isEmpty()?"":"\n"+storageNotice));startPolling();});}catch(Exception e){ui.post(()->{if(isFinishing())return;button.setEnabled(true);localDemo.setEnabled(true);button.setText("Párosítás és lejátszás indítása");feedback(feedback,"Párosítási hiba: "+readableError(e),true);scroll.post(()->scroll.smoothScrollTo(0,feedback.getBottom()));});}});});}
  /**
   * Gives hints for timeouts, unknown hosts and TLS failures. Any other exception falls back to
   * its message, or to its class name when the message is null.
   */
  private String readableError(Exception error){if(error instanceof SocketTimeoutException)return "A szerver nem válaszolt időben. Ellenőrizd a box internetkapcsolatát és a szervercímet.";if(error instanceof UnknownHostException)return "A szervercím nem található. Ellenőrizd a címet és az internetkapcsolatot.";if(error instanceof SSLException)return "HTTPS kapcsolat hiba. Ellenőrizd a box dátumát és idejét, valamint a szervercímet.";return error.getMessage()==null?error.getClass().getSimpleName():error.getMessage();}
  /**
   * Every request targets base + "/api/player?action=" + path; the path may carry extra query
   * parameters such as "&key=". File transfers get a 60 s read timeout and other calls 20 s.
   * Redirects are not followed, so a 3xx reaches call()'s error branch as a redirect message. Each
   * bearer header is added only when its value is non-empty. text() reads the whole stream as
   * UTF-8 in 8 KiB chunks.
   */
  private HttpURLConnection connection(String path)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(base+"/api/player?action="+path).openConnection();c.setConnectTimeout(10000);c.setReadTimeout(path.startsWith("file")?60000:20000);c.setRequestProperty("User-Agent","Signway-Android-Player/0.28 (Android "+Build.VERSION.RELEASE+")");c.setInstanceFollowRedirects(false);if(!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);if(!platform.isEmpty())c.setRequestProperty("OAI-Sites-Authorization","Bearer "+platform);return c;}  private static String text(InputStream input)throws Exception{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] data=new byte[8192];int read;while((read=input.read(data))!=-1)out.write(data,0,read);return out.toString("UTF-8");}
  // Rejected credentials (401/403) surface as SecurityException so callers can drop the cached programme.
  private JSONObject call(String path,JSONObject body)throws Exception{long started=SystemClock.elapsedRealtime();HttpURLConnection c=connection(path);try{if(body!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try(OutputStream os=c.getOutputStream()){os.write(body.toString().getBytes("UTF-8"));}}int code=c.getResponseCode();String response;try(InputStream input=code>=400?c.getErrorStream():c.getInputStream()){response=input==null?"":text(input);}if(code<200||code>=300){String serverMessage="";try{serverMessage=new JSONObject(response).optString("error","");}catch(Exception ignored){}if(serverMessage.isEmpty()){if(code==401||code==403)serverMessage="A tárhely elutasította a kérést (HTTP "+code+"). Publikus tárhelynél a Speciális beállítás legyen kikapcsolva.";else if(code==429)serverMessage="Túl sok próbálkozás. Várj 10 percet, majd kérj új kódot.";else if(code>=300&&code<400)serverMessage="A szerver átirányítást küldött. Ellenőrizd a teljes HTTPS címet.";else serverMessage="Szerverhiba: HTTP "+code;}if(code==401||code==403)throw new SecurityException(serverMessage);throw new IOException(serverMessage);}try{return new JSONObject(response);}catch(Exception parseError){throw new IOException("A megadott cím belépési oldalt vagy hibás választ adott az eszköz API helyett.");}}finally{lastApiLatencyMs=Math.max(0,SystemClock.elapsedRealtime()-started);c.disconnect();}}
  /**
   * Builds the stage with a top-left identification panel and a settings gear, then applies the
   * saved overlay and kiosk settings. On the worker it loads the cached manifest only if the file
   * was modified within the last 259,200,000 ms (72 hours). savedAt takes the file time so that
   * refresh can apply the same 72-hour limit later.
   */
  private void playerView(){active=true;FrameLayout root=new FrameLayout(this);stage=new FrameLayout(this);stage.setBackgroundColor(Color.BLACK);root.addView(stage,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));LinearLayout overlay=new LinearLayout(this);identificationPanel=overlay;overlay.setOrientation(LinearLayout.VERTICAL);overlay.setPadding(12,8,12,8);overlay.setBackground(panel(0xee101d2c,0xff375269));deviceIdentity=new TextView(this);deviceIdentity.setTextColor(0xffeef8ff);deviceIdentity.setTextSize(12);deviceIdentity.setTypeface(null,Typeface.BOLD);overlay.addView(deviceIdentity);status=new TextView(this);status.setText("Konfiguráció betöltése…");status.setTextColor(0xffb9cbd9);status.setTextSize(13);overlay.addView(status);FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.LEFT);params.setMargins(8,8,8,8);root.addView(overlay,params);settingsButton=new Button(this);settingsButton.setText("⚙");settingsButton.setContentDescription("Adminisztrátori beállítások");settingsButton.setAlpha(.9f);FrameLayout.LayoutParams gear=new FrameLayout.LayoutParams(56,48,Gravity.TOP|Gravity.RIGHT);gear.setMargins(8,8,8,8);root.addView(settingsButton,gear);settingsButton.setOnClickListener(v->startActivity(new Intent(this,PlayerSettingsActivity.class)));setContentView(root);applyIdentificationOverlay(prefs().getBoolean("identificationOverlay",false));configureKiosk();worker.execute(()->{try{File saved=new File(getFilesDir(),"manifest.json");if(saved.exists()&&System.currentTimeMillis()-saved.lastModified()<259_200_000L){JSONObject value;try(FileInputStream in=new FileInputStream(saved)){value=new JSONObject(text(in));}savedAt=saved.lastModified();ui.post(()->applyManifest(value));}}catch(Exception ignored){}});}
  /**
   * Returns early until playerView has created all four views. The gear button is shown and hidden
   * together with the panel, so the settings entry is hidden whenever the overlay is off.
   */
  private void applyIdentificationOverlay(boolean enabled){if(deviceIdentity==null||status==null||settingsButton==null||identificationPanel==null)return;deviceIdentity.setText(deviceName()+" · "+Build.MODEL+" · Player 0.39 Beta · standard");int visibility=enabled?View.VISIBLE:View.GONE;identificationPanel.setVisibility(visibility);settingsButton.setVisibility(visibility);}
  /**
   * Uses the device name from the current manifest, or the fixed caption when there is no manifest,
   * no device object or an empty name.
   */
  private String deviceName(){JSONObject device=manifest==null?null:manifest.optJSONObject("device");String value=device==null?"":device.optString("name","").trim();return value.isEmpty()?"SIGNWAY CLOUD PLAYER":value;}
  /**
   * Flips the stored flag with apply(), so the next read of the preference already sees the new
   * value, and then updates the views.
   */
  private void toggleIdentificationOverlay(){boolean next=!prefs().getBoolean("identificationOverlay",false);prefs().edit().putBoolean("identificationOverlay",next).apply();applyIdentificationOverlay(next);}
  /**
   * True only when the system reports full lock-task mode, not the pinned mode.
   */
  private boolean systemLocked(){ActivityManager activity=(ActivityManager)getSystemService(ACTIVITY_SERVICE);return activity.getLockTaskModeState()==ActivityManager.LOCK_TASK_MODE_LOCKED;}
  /**
   * Kiosk mode needs both the "kiosk" preference and an existing admin PIN; otherwise the system
   * bars are made visible again. Lock-task packages and the persistent HOME activity can be set
   * only when this app is device owner. lockActive records the state the system reports, not the
   * request. When kiosk mode is off or the app is not device owner, a lock this activity started
   * earlier is stopped.
   */
  private void configureKiosk(){boolean enabled=prefs().getBoolean("kiosk",false)&&new AdminPin(this).exists();getWindow().getDecorView().setSystemUiVisibility(enabled?View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY:View.SYSTEM_UI_FLAG_VISIBLE);DevicePolicyManager manager=(DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);if(enabled&&manager.isDeviceOwnerApp(getPackageName())){try{ComponentName admin=new ComponentName(this,PlayerDeviceAdmin.class);manager.setLockTaskPackages(admin,new String[]{getPackageName()});IntentFilter home=new IntentFilter(Intent.ACTION_MAIN);home.addCategory(Intent.CATEGORY_HOME);home.addCategory(Intent.CATEGORY_DEFAULT);manager.addPersistentPreferredActivity(admin,home,new ComponentName(this,MainActivity.class));if(!systemLocked())startLockTask();lockActive=systemLocked();}catch(Exception ignored){lockActive=false;}}else if(lockActive){try{stopLockTask();}catch(Exception ignored){}lockActive=false;}}
  /**
   * Immersive flags can be reset when focus returns, for example after a dialog or the settings
   * screen, so kiosk configuration is applied again on each gain of focus.
   */
  @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus&&stage!=null&&!token.isEmpty())configureKiosk();}
  /**
   * In kiosk mode with a paired device, Back opens the settings screen instead of leaving the
   * player.
   */
  @Override public void onBackPressed(){if(!token.isEmpty()&&prefs().getBoolean("kiosk",false))startActivity(new Intent(this,PlayerSettingsActivity.class));else super.onBackPressed();}
  /**
   * The cache name comes from the asset id, with every character outside letters, digits, "_" and
   * "-" replaced by "_". For example, "a/b.mp4" becomes "asset-a_b_mp4".
   */
  private File assetFile(JSONObject asset){return new File(getFilesDir(),"asset-"+asset.optString("id").replaceAll("[^A-Za-z0-9_-]","_"));}
  /**
   * Assets without a key are not files and are skipped. A cached file is reused when its length
   * equals the manifest size. Data is written to a ".part" file and renamed only after the byte
   * count matches, so a partial download never replaces the cached file. 401/403 raises
   * SecurityException, which refresh handles as revocation.
   */
  private void download(JSONObject asset)throws Exception{if(!asset.has("key"))return;File output=assetFile(asset);long size=asset.optLong("size");if(output.exists()&&output.length()==size)return;HttpURLConnection c=connection("file&key="+URLEncoder.encode(asset.getString("key"),"UTF-8"));File temp=new File(output.getPath()+".part");try{if(c.getResponseCode()==401||c.getResponseCode()==403)throw new SecurityException("Médiahozzáférés visszavonva");if(c.getResponseCode()!=200)throw new IOException("Média HTTP "+c.getResponseCode());long total=0;try(InputStream input=c.getInputStream();FileOutputStream out=new FileOutputStream(temp)){byte[] data=new byte[65536];int read;while((read=input.read(data))!=-1){out.write(data,0,read);total+=read;}}if(total!=size)throw new IOException("Hiányos fájl");if(!temp.renameTo(output))throw new IOException("A fájlmentés nem sikerült");}finally{c.disconnect();}}
  /**
   * One sync cycle on the worker. It fetches the manifest, counts the keyed assets, and reports
   * "downloading". It then downloads the assets one by one, showing "done / total" progress. The
   * manifest is written through manifest.part and renamed, the content version is recorded,
   * "ready" is reported with the byte totals, and queued play events are flushed before the
   * manifest is applied. A SecurityException clears the programme and shows the overlay. Other
   * errors keep playing the cached programme unless savedAt is at least 72 hours old; with savedAt
   * 0 (no cache) the stage is cleared at once.
   */
  private void refresh(){if(destroyed)return; try{JSONObject data=call("manifest",null);JSONArray assets=data.getJSONArray("assets");int media=0;for(int i=0;i<assets.length();i++)if(assets.getJSONObject(i).has("key"))media++;call("heartbeat",enrich(new JSONObject().put("version","android-test-0.39").put("downloadState","downloading").put("downloaded",0).put("total",media)));ui.post(()->{if(active)status.setText("Online · Tartalom letöltése…"+(storageNotice.isEmpty()?"":"\n"+storageNotice));});int downloaded=0;long bytes=0;for(int i=0;i<assets.length();i++){JSONObject asset=assets.getJSONObject(i);download(asset);if(asset.has("key")){downloaded++;bytes+=asset.optLong("size");final int done=downloaded;final int total=media;ui.post(()->{if(active)feedback(status,"Online · Tartalom előkészítése: "+done+" / "+total+" fájl",false);});}}File part=new File(getFilesDir(),"manifest.part");try(FileOutputStream out=new FileOutputStream(part)){out.write(data.toString().getBytes("UTF-8"));}if(!part.renameTo(new File(getFilesDir(),"manifest.json")))throw new IOException("Manifest mentési hiba");savedAt=System.currentTimeMillis();prefs().edit().putString("downloadedContentVersion",data.optString("contentVersion")).putLong("downloadedContentAt",savedAt).commit();call("heartbeat",enrich(new JSONObject().put("version","android-test-0.39").put("cacheCount",downloaded).put("downloadState","ready").put("downloaded",downloaded).put("total",downloaded).put("cacheBytes",bytes).put("currentAsset",currentAsset).put("error",playbackError).put("integrity","Méretellenőrzés").put("playlistId",data.optJSONObject("playlist")==null?"":data.optJSONObject("playlist").optString("id"))));flushPlayEvents();ui.post(()->{if(active){applyManifest(data);status.setTextColor(0xffabeadd);status.setText("Online · "+(data.optJSONObject("device")==null?"":data.optJSONObject("device").optString("name"))+(data.optJSONObject("playlist")==null?" · Nincs hozzárendelt aktív lejátszási lista":" · helyi média mentve")+(storageNotice.isEmpty()?"":"\n"+storageNotice));}});}catch(SecurityException error){ui.post(()->{manifest=null;ui.removeCallbacks(next);if(video!=null)video.stopPlayback();stopPresentation();stage.removeAllViews();applyIdentificationOverlay(true);feedback(status,error.getMessage(),true);});}catch(Exception error){ui.post(()->{if(!active)return;feedback(status,(manifest==null?"Kapcsolati hiba · Újrapróbálkozás…":"Kapcsolati hiba · Helyi műsor elérhető. Újrapróbálkozás…")+"\n"+readableError(error),true); if(System.currentTimeMillis()-savedAt>=259_200_000L){manifest=null;ui.removeCallbacks(next);if(video!=null)video.stopPlayback();stopPresentation();stage.removeAllViews();applyIdentificationOverlay(true);feedback(status,"Kapcsolati hiba · Nincs érvényes helyi műsor.\n"+readableError(error),true);}});}}
  /**
   * True when the default HOME resolution points to this package; this is reported as defaultHome
   * in telemetry.
   */
  private boolean defaultHome(){Intent home=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);ResolveInfo resolved=getPackageManager().resolveActivity(home,PackageManager.MATCH_DEFAULT_ONLY);return resolved!=null&&resolved.activityInfo!=null&&getPackageName().equals(resolved.activityInfo.packageName);}
    /**
     * Checks transports in the order ethernet, wifi, cellular. A missing network or missing
     * capabilities gives "offline"; any other transport, or an exception, gives "other".
     */
    private String networkType(){try{ConnectivityManager manager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);Network active=manager.getActiveNetwork();if(active==null)return "offline";NetworkCapabilities capabilities=manager.getNetworkCapabilities(active);if(capabilities==null)return "offline";if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))return "ethernet";if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return "wifi";if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))return "mobile";}catch(Exception ignored){}return "other";}
  /**
   * Any capacity outside 0–100, or a failure reading it, is reported as 0.
   */
  private int batteryPercent(){try{BatteryManager manager=(BatteryManager)getSystemService(BATTERY_SERVICE);int value=manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);return value>=0&&value<=100?value:0;}catch(Exception ignored){return 0;}}
  /**
   * Keys from liveSnapshot override the same keys in the caller's snapshot, and the HDMI, asset
   * and error fields are then added. lastHeartbeat is captured at this point, before the device
   * fields, and those fields are added again on every call. kioskMode is "locked" or "fullscreen"
   * only when the preference and a PIN both exist, otherwise "off". The object is finally passed
   * through the updater's telemetry.
   */
  private JSONObject enrich(JSONObject snapshot)throws Exception{JSONObject live=new JSONObject(liveSnapshot);for(Iterator<String> keys=live.keys(); keys.hasNext();){String key=keys.next();snapshot.put(key,live.get(key));}snapshot.put("hdmi",hdmi.read()).put("currentAsset",currentAsset).put("error",playbackError);lastHeartbeat=snapshot.toString();StatFs free=new StatFs(getFilesDir().getAbsolutePath());return updater.telemetry(snapshot.put("rotationSupport",true).put("layoutSupport",true).put("telemetryV2",true).put("remoteControls",true).put("storageMode",credentials.mode).put("defaultHome",defaultHome()).put("kioskMode",prefs().getBoolean("kiosk",false)&&new AdminPin(this).exists()?(systemLocked()?"locked":"fullscreen"):"off").put("adminPinSet",new AdminPin(this).exists()).put("appForeground",active).put("networkType",networkType()).put("batteryPercent",batteryPercent()).put("freeStorageBytes",free.getAvailableBytes()).put("totalStorageBytes",free.getTotalBytes()).put("lastSyncAt",savedAt).put("apiLatencyMs",lastApiLatencyMs).put("model",Build.MODEL).put("manufacturer",Build.MANUFACTURER).put("androidVersion",Build.VERSION.RELEASE).put("screenWidth",getResources().getDisplayMetrics().widthPixels).put("screenHeight",getResources().getDisplayMetrics().heightPixels).put("uptimeSeconds",(SystemClock.elapsedRealtime()-launchedAt)/1000));}
  // Server expiry is converted to a local monotonic deadline; already handled commands are only acknowledged again.
  private void checkCommands(){if(destroyed||token.isEmpty())return;try{long commandBase=SystemClock.elapsedRealtime();JSONObject response=call("commands",null);JSONArray commands=response.getJSONArray("commands");for(int index=0;index<commands.length();index++){JSONObject item=commands.getJSONObject(index);long expiresMonotonic=commandBase+Math.max(0,item.optLong("expires")-response.optLong("serverTime", System.currentTimeMillis()));String id=item.getString("id");String command=item.getString("command");JSONObject persisted=new JSONObject(prefs().getString("lastCommandResult","{}"));if(id.equals(persisted.optString("id")))commandResults.put(id,persisted);if(commandResults.containsKey(id)){call("ack",commandResults.get(id));continue;}ui.post(()->{if(!active||SystemClock.elapsedRealtime()>=expiresMonotonic||commandResults.containsKey(id))return;JSONObject result=new JSONObject();try{if(!"sync".equals(command)&&!"diagnostics".equals(command)&&!"update".equals(command)&&presentation==null)throw new IllegalStateException("A tartalom még nincs betöltve");String message="";switch(command){case "pause":presentation.setPaused(true);break;case "resume":presentation.setPaused(false);break;case "next":presentation.nextItem();break;case "restart":presentation.restartList();break;case "diagnostics":liveSnapshot=presentation==null?"{}":presentation.snapshot().toString();message="Diagnosztikai állapotjelentés elküldve";break;case "sync":worker.execute(this::refresh);message="Tartalomszinkron elindítva";break;case "update":worker.execute(this::runUpdate);message="Szoftverfrissítés ellenőrzése elindítva";break;default:throw new IllegalArgumentException("Ismeretlen parancs");}if(presentation!=null)liveSnapshot=presentation.snapshot().toString();result.put("id",id).put("status","executed").put("detail",message);}catch(Exception e){try{result.put("id",id).put("status","failed").put("detail",readableError(e));}catch(Exception ignored){}}commandResults.put(id,result);prefs().edit().putString("lastCommandResult",result.toString()).apply();if(commandResults.size()>100)commandResults.clear();commandsWorker.execute(()->{try{call("ack",result);call("heartbeat",enrich(new JSONObject(lastHeartbeat).put("version","android-test-0.39")));flushPlayEvents();}catch(Exception ignored){}});});}call("heartbeat",enrich(new JSONObject(lastHeartbeat).put("version","android-test-0.39")));flushPlayEvents();}catch(Exception ignored){}}
  /**
   * Sends the installed versionCode to the server and hands the answer, host, token and service
   * key to the updater. Each progress callback updates the status line and queues a heartbeat on
   * the command executor. A failure before the update starts is stored as updateState "failed"
   * with a readable updateError.
   */
  private void runUpdate(){try{JSONObject cloud=call("update-info&currentCode="+getPackageManager().getPackageInfo(getPackageName(),0).versionCode,null);String host=new URL(base).getHost();updater.begin(cloud,host,token,platform,(state,progress,message)->{ui.post(()->{if(status!=null)status.setText("failed".equals(state)||"permission".equals(state)?"Szoftverfrissítés: "+message:"succeeded".equals(state)?"A Player naprakész.":"Szoftverfrissítés · "+progress+"%");});commandsWorker.execute(()->{try{call("heartbeat",enrich(new JSONObject(lastHeartbeat).put("version","android-test-0.39")));}catch(Exception ignored){}});});}catch(Exception error){prefs().edit().putString("updateState","failed").putString("updateError",readableError(error)).commit();}}
  /**
   * Ignored while inactive, so a cached or freshly synced manifest posted after onPause is not
   * applied.
   */
  private void applyManifest(JSONObject data){if(!active)return;manifest=data;applyIdentificationOverlay(prefs().getBoolean("identificationOverlay",false));showItem();}
  /**
   * Synchronized with flushPlayEvents so a flush cannot overwrite events added during it. The
   * queue in preferences holds at most 500 events: with 500 stored, the oldest is dropped before
   * the new one is added, leaving 500. Each event gets a random UUID, which the server uses to
   * confirm it.
   */
  private synchronized void queuePlayEvent(String type,String mediaId,String playId,long positionMs,long durationMs,String detail){try{JSONArray events=new JSONArray(prefs().getString("playEvents","[]"));while(events.length()>=500)events.remove(0);String playlistId=manifest!=null&&manifest.optJSONObject("playlist")!=null?manifest.optJSONObject("playlist").optString("id"):"";events.put(new JSONObject().put("id",UUID.randomUUID().toString()).put("type",type).put("mediaId",mediaId).put("playlistId",playlistId).put("playId",playId).put("eventAt",System.currentTimeMillis()).put("positionMs",positionMs).put("durationMs",durationMs).put("detail",detail));prefs().edit().putString("playEvents",events.toString()).commit();}catch(Exception ignored){}}
  /**
   * Sends the first 50 queued events at most and keeps every event whose id the server did not
   * return in "accepted". For example, with 120 queued and 48 of 50 accepted, 72 remain, including
   * the 2 rejected ones. A network error throws before the queue is rewritten, so nothing is lost.
   * The request runs without the queue's lock, and the queue is read again before it is rewritten,
   * so events queued meanwhile are kept and the main thread never waits for the server.
   */
  private void flushPlayEvents()throws Exception{synchronized(playEventFlush){JSONArray queued=new JSONArray(prefs().getString("playEvents","[]"));if(queued.length()==0)return;JSONArray batch=new JSONArray();for(int i=0;i<Math.min(50,queued.length());i++)batch.put(queued.getJSONObject(i));JSONObject response=call("play-events",new JSONObject().put("events",batch));Set<String> accepted=new HashSet<>();JSONArray acceptedArray=response.optJSONArray("accepted");if(acceptedArray!=null)for(int i=0;i<acceptedArray.length();i++)accepted.add(acceptedArray.optString(i));synchronized(this){queued=new JSONArray(prefs().getString("playEvents","[]"));JSONArray remaining=new JSONArray();for(int i=0;i<queued.length();i++){JSONObject event=queued.getJSONObject(i);if(!accepted.contains(event.optString("id")))remaining.put(event);}prefs().edit().putString("playEvents",remaining.toString()).commit();}}}
  /**
   * The presentation view is created once and reused; later manifests only go through setManifest.
   * Its event callback queues the event and flushes on the command executor. Its status callback
   * stores the current asset and warning for telemetry and shows non-empty warnings.
   */
  private void showItem(){if(!active||manifest==null)return;if(presentation==null){presentation=new PresentationView(this,asset->Uri.fromFile(assetFile(asset)),new PresentationView.Report(){@Override public void event(String type,String mediaId,String playId,long positionMs,long durationMs,String detail){queuePlayEvent(type,mediaId,playId,positionMs,durationMs,detail);commandsWorker.execute(()->{try{flushPlayEvents();}catch(Exception ignored){}});}@Override public void status(String asset,String warning){currentAsset=asset;playbackError=warning;if(!warning.isEmpty()&&status!=null)status.setText(warning);}});stage.removeAllViews();stage.addView(presentation,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));}presentation.setManifest(manifest);applyIdentificationOverlay(prefs().getBoolean("identificationOverlay",false));}
  /**
   * close() is called before the reference is dropped, so a later showItem builds a new view.
   */
  private void stopPresentation(){if(presentation!=null){presentation.close();presentation=null;}}
  /**
   * Moves to the next item. After the last item it wraps to 0 when "loop" is absent or true, and
   * stops when it is false. A manifest without a playlist throws, and the exception is ignored.
   */
  private void nextItem(){try{if(manifest==null)return;JSONObject playlist=manifest.getJSONObject("playlist");int count=playlist.getJSONArray("items").length();if(index+1<count)index++;else if(playlist.optBoolean("loop",true))index=0;else return;showItem();}catch(Exception ignored){}}
  /**
   * stateTick copies the presentation snapshot into liveSnapshot every 1000 ms and stops
   * rescheduling itself once active is false.
   */
  private final Runnable next=this::nextItem; private final Runnable stateTick=new Runnable(){@Override public void run(){if(active){liveSnapshot=presentation==null?"{}":presentation.snapshot().toString();ui.postDelayed(this,1000);}}};
  /**
   * Sync runs at once and then 30 s after each finish; commands run every 5 s. The command poll is
   * scheduled only when the sync poll is being created, so repeated resumes do not add duplicates.
   * stateTick is removed before it is posted, so only one tick loop runs.
   */
  private void startPolling(){if(destroyed||token.isEmpty())return;if(poll==null||poll.isCancelled()){poll=worker.scheduleWithFixedDelay(this::refresh,0,30,TimeUnit.SECONDS);if(commandPoll==null||commandPoll.isCancelled())commandPoll=commandsWorker.scheduleWithFixedDelay(this::checkCommands,0,5,TimeUnit.SECONDS);}ui.removeCallbacks(stateTick);ui.post(stateTick);}
  /**
   * Runs only in the paired player view. It restores the overlay and kiosk state and restarts
   * polling, and it rebuilds the presentation that onPause closed if a manifest is already loaded.
   */
  @Override protected void onResume(){super.onResume();if(stage!=null&&!token.isEmpty()){applyIdentificationOverlay(prefs().getBoolean("identificationOverlay",false));PlayerRestart.resumed(this);configureKiosk();active=true;startPolling();if(manifest!=null)showItem();}}
  /**
   * The gesture detector sees every touch first, but the event is still dispatched normally.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event){if(identificationGesture!=null)identificationGesture.onTouchEvent(event);return super.dispatchTouchEvent(event);}
  /**
   * MENU or INFO toggles the overlay on its first key-down and consumes repeats. CENTER or ENTER
   * toggles only on the first repeat of a held key, so a short press still reaches the content.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event){if(stage!=null&&!token.isEmpty()){int code=event.getKeyCode();if((code==KeyEvent.KEYCODE_MENU||code==KeyEvent.KEYCODE_INFO)&&event.getAction()==KeyEvent.ACTION_DOWN){if(event.getRepeatCount()==0)toggleIdentificationOverlay();return true;}if((code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER)&&event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==1){toggleIdentificationOverlay();return true;}}return super.dispatchKeyEvent(event);}
  /**
   * Scheduled polls keep running while paused, but with active false their posted UI updates are
   * skipped. The presentation is closed here and rebuilt in onResume.
   */
  @Override protected void onPause(){super.onPause();active=false;ui.removeCallbacks(stateTick);ui.removeCallbacks(next);if(video!=null)video.pause();stopPresentation();}
  /**
   * destroyed makes refresh and checkCommands return early. shutdownNow interrupts any request in
   * progress, and removing all handler messages drops posts from workers that are already queued.
   */
  @Override protected void onDestroy(){super.onDestroy();destroyed=true; if(poll!=null)poll.cancel(false); if(commandPoll!=null)commandPoll.cancel(false); stopPresentation(); worker.shutdownNow(); commandsWorker.shutdownNow(); ui.removeCallbacksAndMessages(null); if(video!=null)video.stopPlayback();}
}
