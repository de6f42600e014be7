/*
 * The start: runs the player under Robolectric in the place of an Android TV box and lets a person
 * drive it by lines on stdin. It starts MainActivity through the launcher intent, keeps the main
 * looper running in real time, launches the activities the app starts, and gives the host's parts
 * that a device has and Robolectric does not: surface callbacks, MediaPlayer media info (the
 * duration read from the file), document picker answers, device owner and package installer
 * results. After each line it prints the screen. The tests drive it the same way.
 */
package hu.valmevex.cloudplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.util.DataSource;

/**
 * Holds one running player. stack is the activity back stack, newest last, and every command goes
 * through run: it acts on the showing dialog or the top activity, pumps the looper, and returns
 * screen. Constructing a host launches the app at once.
 */
public class PlayerHost {
  /**
   * Runs the session as a JUnit test so the Robolectric runner sets up Android first, and exits
   * with 0 only when that run succeeded.
   */
  public static void main(String[] args) { System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1); }

  /** The platform's APK parsing, which Robolectric cannot run on a signed APK: the manifest is parsed for real, the signer is read from the APK's v1 (JAR) signature. */
  @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
  public static class Archives extends ShadowApplicationPackageManager {
    /**
     * The superclass parses the manifest with the signing flag masked out; signingInfo is filled
     * in here only when the caller asked for signing certificates.
     */
    @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
      if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
      Set<Signature> signers = new LinkedHashSet<>();
      try (JarFile jar = new JarFile(path, true)) {
        for (JarEntry entry : Collections.list(jar.entries())) {
          // Directory entries and META-INF, which holds the signature files themselves, carry no
          // signers and are skipped.
          if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
          // A JarFile entry reports its code signers only after its stream has been read to the
          // end, and that read also checks the entry's digest.
          jar.getInputStream(entry).readAllBytes();
          // One unsigned entry makes the whole archive count as unsigned, answered with null like
          // an unparseable APK.
          if (entry.getCodeSigners() == null) return null;
          // Only the first certificate of each signer's path, the signer's own, is kept; the set
          // drops repeats across entries and keeps first-seen order.
          for (CodeSigner signer : entry.getCodeSigners()) signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
      } catch (Exception e) { return null; }
      info.signingInfo = signedBy(signers.toArray(new Signature[0]));
      return info;
    }
  }

  /** The package installer's part: the session's APK is kept, and a committed session waits for the person's "install ok|fail". */
  @Implements(PackageInstaller.Session.class)
  public static class Installs extends ShadowPackageInstaller.ShadowSession {
    /**
     * The file of the latest session write; install ok reads the new version code from it. It is
     * static, so it outlives any one host.
     */
    static File apk;
    /**
     * The sender from the last commit; null means no session is waiting. Each new host and each
     * install answer clear it.
     */
    static IntentSender committed;
    @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) throws IOException {
      // Every openWrite starts a new temporary file, so only the APK written last is kept.
      apk = File.createTempFile("session", ".apk");
      apk.deleteOnExit();
      return new FileOutputStream(apk);
    }
    /**
     * Nothing is installed here; the sender is only recorded so a later install command can report
     * the outcome to the app.
     */
    @Implementation @Override protected void commit(IntentSender result) { committed = result; }
  }

  /**
   * Builds a SigningInfo through its Robolectric shadow; used both for parsed archives and for the
   * app's own package.
   */
  static SigningInfo signedBy(Signature... signers) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(signers);
    return info;
  }

  /** The person's session: one line of stdin at a time; end of input or "quit" ends it. */
  @RunWith(RobolectricTestRunner.class) @Config(shadows = {Archives.class, Installs.class})
  public static class Start {
    @Test public void run() throws Exception {
      // Stdin is read on its own thread into a queue, so the main looper keeps running while no
      // line arrives.
      BlockingQueue<String> lines = new LinkedBlockingQueue<>();
      Thread reader = new Thread(() -> {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
          // Lines are trimmed, so spaces around a command do not change how it matches.
          for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
        } catch (Exception ignored) {}
        // End of input is turned into quit, so closing stdin ends the session the same way.
        lines.add("quit");
      });
      // A daemon thread, so a reader blocked on stdin never keeps the JVM from exiting.
      reader.setDaemon(true);
      reader.start();
      PlayerHost host = new PlayerHost();
      System.out.println(host.screen());
      // The loop also ends when the app finishes its last activity, because pump closes finishing
      // activities until the stack is empty.
      while (!host.stack.isEmpty()) {
        String line = lines.poll(50, TimeUnit.MILLISECONDS);
        // Each empty 50 ms poll pumps once, so timers and background work go on between commands;
        // a screen is printed only after a command.
        if (line == null) { host.pump(0); continue; }
        if (line.equals("quit")) break;
        // Blank lines are ignored; any other line is echoed above the screen it produced.
        if (!line.isEmpty()) System.out.println("> " + line + "\n" + host.run(line));
      }
    }
  }

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Controllers in launch order; the last one is the top activity that run, screen and pump act
   * on.
   */
  final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /**
   * Weakly held, so views of destroyed activities can be collected; set membership makes the
   * surface callback happen at most once per TextureView.
   */
  private final Set<TextureView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * The EditTexts in the order the last screen printed them; type commands refer to them by these
   * 1-based numbers.
   */
  private final List<EditText> fields = new ArrayList<>();
  /**
   * Events noted between screens; the next screen prints them first and clears them.
   */
  private final StringBuilder notes = new StringBuilder();
  /**
   * The document picker intent still waiting for an answer; pick answers it and clears it.
   */
  private Intent picker;
  /**
   * Wall time up to which the main looper has been advanced; set at construction, so time spent
   * outside pump also counts in the next round.
   */
  private long clock = System.currentTimeMillis();

  /** Document picker answers come from this provider, which serves files by their path. */
  public static class Picked extends ContentProvider {
    /**
     * Returning true marks the provider ready; it keeps no state of its own.
     */
    @Override public boolean onCreate() { return true; }
    /**
     * The type comes from the file name; when that lookup gives null, .mp4 falls back to video/mp4
     * and any other name gives null.
     */
    @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()) != null ? URLConnection.guessContentTypeFromName(uri.getPath()) : uri.getPath().endsWith(".mp4") ? "video/mp4" : null; }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
      // One row with the file's name as _display_name, whatever columns, selection or order were
      // asked for.
      MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
      cursor.addRow(new Object[]{new File(uri.getPath()).getName()});
      return cursor;
    }
    /**
     * Writes change nothing and report nothing changed.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  PlayerHost() {
    // Registered under the authority that picked builds its content Uris with.
    Robolectric.setupContentProvider(Picked.class, "host.picked");
    // Every MediaPlayer source gets the duration read from its file and a 200 ms preparation
    // delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 200));
    // A committed session left from an earlier host is dropped, since the field is static.
    Installs.committed = null;
    // When this keystore file exists, the installed package reports the store's certificate as its
    // signer; without it the package keeps Robolectric's default signing info.
    File key = new File("target/player-signing.p12");
    if (key.exists()) try (InputStream in = new FileInputStream(key)) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(in, "changeit".toCharArray());
      // Only the first alias the store lists is used.
      shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
          signedBy(new Signature(store.getCertificate(store.aliases().nextElement()).getEncoded()));
    } catch (Exception e) { throw new IllegalStateException(e); }
    // Started through the launcher intent, so the launcher activity is resolved from the manifest
    // as on a device.
    launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
    // 300 ms of real time lets start-up work, and any activities it starts, run before the first
    // screen.
    pump(300);
  }

  /**
   * Null once every activity is closed; callers that use top() without a check assume a running
   * player.
   */
  Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

  /** The decoder's part: the duration from the mp4 movie header (mvhd), or 10 s when there is none. */
  private int duration(DataSource source) {
    try {
      // The source's Uri string sits in a private DataSource field, so it is read by reflection;
      // any source the resolver cannot open falls through to 10 s.
      Field field = DataSource.class.getDeclaredField("dataSource");
      field.setAccessible(true);
      byte[] data;
      try (InputStream in = app.getContentResolver().openInputStream(Uri.parse((String) field.get(source)))) { data = in.readAllBytes(); }
      // Searches for the mvhd type from index 4, since the four bytes before a box type hold the
      // box size.
      for (int i = 4; i + 32 < data.length; i++) {
        if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
          ByteBuffer box = ByteBuffer.wrap(data, i + 4, data.length - i - 4);
          // Version 1 headers use 64-bit times and duration, version 0 uses 32-bit ones.
          boolean wide = box.get() == 1;
          // Skips the three flag bytes and the creation and modification times, 8 bytes in version
          // 0 or 16 in version 1, landing on the timescale.
          box.position(box.position() + 3 + (wide ? 16 : 8));
          // Both fields are unsigned, hence the mask when widening to long.
          long scale = box.getInt() & 0xffffffffL, length = wide ? box.getLong() : box.getInt() & 0xffffffffL;
          // Duration in timescale units converted to milliseconds: the test clip stores timescale
          // 1000 and duration 2000, so 2000 * 1000 / 1000 = 2000 ms.
          return (int) (length * 1000 / scale);
        }
      }
    } catch (Exception ignored) {}
    // Reached when the file cannot be read, has no mvhd, or its fields cannot be parsed, a zero
    // timescale included.
    return 10000;
  }

  /** Starts an activity of the app the way the system would; other intents leave the player. */
  void launch(Intent intent) {
    // Resolved against the app's manifest; an intent that resolves outside the app, or not at all,
    // is only noted.
    android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
    if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
      notes.append("(the system opens: ").append(intent.getAction()).append(")\n");
      // The picker intent is kept so a later pick command can answer it.
      if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) picker = intent;
      // The unknown sources settings screen is answered at once, as if the person allowed installs
      // from this app.
      if (android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        notes.append("(the person allows installs from this app)\n");
      }
      return;
    }
    String name = resolved.activityInfo.name;
    // CLEAR_TASK closes every activity first, so the new one starts on an empty stack.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) close();
    // With CLEAR_TOP, the lowest activity of the same class is reused: everything above it closes
    // and it gets the intent through onNewIntent and resumes, with no new instance.
    for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < stack.size(); i++) {
      if (stack.get(i).get().getClass().getName().equals(name)) {
        while (stack.size() > i + 1) close();
        stack.get(i).newIntent(intent).resume();
        return;
      }
    }
    // The old top is only paused, as when a new activity covers it; it stays on the stack.
    if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
    try {
      // setClassName makes the intent explicit for the built activity; setup runs create, start
      // and resume and makes it visible.
      stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent.setClassName(app, name)).setup());
    } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
  }

  /** Closes the top activity as the system would, with its open dialog. */
  void close() {
    // The latest dialog is dismissed first, so it does not stay showing over the activity below.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    // The stack must not be empty; removing from an empty list throws.
    ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
    // Pause, stop and destroy as for a finishing activity; the one below is not resumed here, pump
    // does that.
    controller.pause().stop().destroy();
  }

  /** Lets real time pass while the main looper runs, at least once. */
  void pump(long ms) {
    long end = System.currentTimeMillis() + ms;
    // A do-while, so even pump(0) advances the looper once.
    do {
      // Each round sleeps 20 ms; an interrupt ends the pump at once.
      try { Thread.sleep(20); } catch (InterruptedException e) { return; }
      long now = System.currentTimeMillis();
      // The looper advances by the wall time since the last round, so delayed work runs on a
      // device's schedule: a 5 s timer fires after about 5 s of real time.
      shadowOf(Looper.getMainLooper()).idleFor(now - clock, TimeUnit.MILLISECONDS);
      clock = now;
      // Activities the app started during this round are launched now, in the order they were
      // started.
      for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) launch(started);
      // A finishing top activity is closed and the one below resumed, as the system would; only
      // one is handled per round.
      if (top() != null && top().isFinishing()) { close(); if (top() != null) stack.get(stack.size() - 1).resume(); }
      // New TextureViews in the top window get their surface each round.
      if (top() != null) surfaces(top().getWindow().getDecorView());
    } while (System.currentTimeMillis() < end);
  }

  /** What a display does for each new TextureView that is attached: its surface becomes available. */
  private void surfaces(View view) {
    // Only a listener already set when the view is first seen attached is called, and only once
    // for that view.
    if (view instanceof TextureView && view.isAttachedToWindow() && surfaces.add((TextureView) view) && ((TextureView) view).getSurfaceTextureListener() != null)
      ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
    // Walks the whole tree depth-first, hidden views included, unlike print.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaces(((ViewGroup) view).getChildAt(i));
  }

  /**
   * Only a dialog still showing counts; a dismissed latest dialog gives null, so commands fall
   * back to the activity.
   */
  private Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** One line of the session; returns the screen after it. */
  String run(String line) throws Exception {
    // Splits once, so the argument keeps its spaces: "type 2 123456" gives the verb type and the
    // argument "2 123456".
    String[] words = line.split(" ", 2);
    String rest = words.length > 1 ? words[1] : "";
    // Click and check go to a showing dialog instead of the activity, so views behind it cannot be
    // reached.
    View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    switch (words[0]) {
      case "screen": break;
      // Seconds, fractions allowed: wait 1.5 pumps 1500 ms.
      case "wait": pump((long) (Double.parseDouble(rest) * 1000)); break;
      case "type":
        // Rebuilds fields so the numbers match the current screen; the text is dropped, pending
        // notes included.
        screen();
        for (int i = 0; i < fields.size(); i++) {
          EditText field = fields.get(i);
          String hint = field.getHint() == null ? "" : field.getHint().toString();
          // A field is addressed by its 1-based number or by its whole hint, each followed by a
          // space; the first match wins, so "type 2 123456" sets field #2 to 123456.
          if (rest.startsWith((i + 1) + " ") || (!hint.isEmpty() && rest.startsWith(hint + " "))) {
            // Drops the matched prefix, number or hint, together with its space.
            field.setText(rest.substring(rest.startsWith((i + 1) + " ") ? (i + 1 + " ").length() : hint.length() + 1));
            break;
          }
        }
        break;
      case "click": case "check":
        // Check shares click's lookup: clicking a CheckBox by its text toggles it.
        if (!click(root, rest)) notes.append("(nothing to click: ").append(rest).append(")\n");
        break;
      case "longpress": {
        // The touch goes to the centre of the top activity's window, never a dialog, and is held
        // for 800 ms of pumped time before the up event.
        long down = SystemClock.uptimeMillis();
        View stage = top().getWindow().getDecorView();
        stage.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, stage.getWidth() / 2f, stage.getHeight() / 2f, 0));
        pump(800);
        stage.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, stage.getWidth() / 2f, stage.getHeight() / 2f, 0));
        break;
      }
      case "key":
        if (rest.equals("BACK")) { if (dialog() != null) dialog().onBackPressed(); else top().onBackPressed(); break; }
        // CENTER and CENTER_HELD both mean the D-pad centre key; other names map through KeyEvent,
        // MENU to KEYCODE_MENU, and an unknown name gives KEYCODE_UNKNOWN.
        int code = rest.startsWith("CENTER") ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.keyCodeFromString("KEYCODE_" + rest);
        long now = SystemClock.uptimeMillis();
        top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        // For a held key, a repeat down event with repeat count 1, dated 500 ms later, comes
        // between down and up.
        if (rest.equals("CENTER_HELD")) top().dispatchKeyEvent(new KeyEvent(now, now + 500, KeyEvent.ACTION_DOWN, code, 1));
        // The up event is dated 600 ms after the down.
        top().dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_UP, code, 0));
        break;
      case "pick": {
        // Only a picker the app actually opened can be answered.
        if (picker == null) { notes.append("(no document picker is open)\n"); break; }
        String[] paths = rest.split(" ");
        // The first path becomes the result's data; with more than one path, all of them, the
        // first included, also go into ClipData as a multi-select picker delivers them.
        Intent answer = new Intent().setData(picked(paths[0]));
        if (paths.length > 1) {
          ClipData clip = ClipData.newRawUri("", picked(paths[0]));
          for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(picked(paths[i])));
          answer.setClipData(clip);
        }
        // Delivered to whatever activity is on top now, as the result for the saved picker intent.
        shadowOf(top()).receiveResult(picker, Activity.RESULT_OK, answer);
        picker = null;
        break;
      }
      case "owner":
        // Only the shadow policy manager's owner changes; the app sees it when it next asks.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, PlayerDeviceAdmin.class));
        notes.append("(the player is device owner)\n");
        break;
      case "install": {
        // Without a committed session there is nothing to answer.
        if (Installs.committed == null) { notes.append("(no install session)\n"); break; }
        // Success first gives the installed package the saved APK's version code and a new update
        // time, before the app hears the result.
        if (rest.equals("ok")) {
          PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
          installed.setLongVersionCode(app.getPackageManager().getPackageArchiveInfo(Installs.apk.getPath(), 0).getLongVersionCode());
          installed.lastUpdateTime = System.currentTimeMillis();
        }
        // Any argument other than ok reports failure; the status goes to the sender the app passed
        // to commit, and then the session is forgotten.
        Installs.committed.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
            rest.equals("ok") ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE), null, null);
        Installs.committed = null;
        break;
      }
      // An unknown verb only puts the command list on the next screen.
      default: notes.append("(commands: screen, type, click, check, longpress, key MENU|INFO|BACK|CENTER|CENTER_HELD, wait, pick, owner, install ok|fail, quit)\n");
    }
    // 300 ms of real time after every command lets the app react before the screen is read.
    pump(300);
    return screen();
  }

  /** A picked file as the picker hands it on: a content Uri whose stream reads the file. */
  private Uri picked(String path) {
    File file = new File(path).getAbsoluteFile();
    Uri uri = Uri.parse("content://host.picked" + file.getPath());
    // The shadow resolver serves the stream; the supplier opens a new FileInputStream on each
    // open, so the app can read a file more than once.
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try { return new FileInputStream(file); } catch (java.io.FileNotFoundException e) { throw new IllegalStateException(e); }
    });
    return uri;
  }

  /**
   * Depth-first search for the first visible view whose text or content description equals the
   * label; a view that is not visible hides its whole subtree.
   */
  private boolean click(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return false;
    // A Spinner is matched by item text and selects that item instead of being clicked; if no item
    // matches, the search goes on into its children.
    if (view instanceof Spinner) {
      Spinner spinner = (Spinner) view;
      for (int i = 0; i < spinner.getCount(); i++) if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) { spinner.setSelection(i); return true; }
    }
    // Buttons and CheckBoxes are TextViews, so their visible text matches here; the match is whole
    // and case-sensitive.
    if ((view instanceof TextView && label.equals(((TextView) view).getText().toString())) || label.equals(String.valueOf(view.getContentDescription())))
      { view.performClick(); return true; }
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), label)) return true;
    return false;
  }

  /** The visible texts of the top activity and of an open dialog, in order. */
  String screen() {
    // Emptied and refilled by this pass, so type numbers follow the latest screen.
    fields.clear();
    // Pending notes come first and are cleared, so each note shows once.
    StringBuilder out = new StringBuilder(notes);
    notes.setLength(0);
    if (top() == null) return out.append("(the player is closed)").toString();
    // Any lock task state other than none adds a marker to the header line.
    out.append("== ").append(top().getClass().getSimpleName())
        .append(((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState() == 0 ? "" : " [lock task]").append('\n');
    print(top().getWindow().getDecorView(), out);
    // A showing dialog is printed after the activity, under its own header.
    if (dialog() != null) print(dialog().getWindow().getDecorView(), out.append("== dialog\n"));
    return out.toString();
  }

  /**
   * One line per visible view, in tree order. EditText and CheckBox are tested before Button and
   * TextView because they are TextViews too. Images whose parent is the window root are left out,
   * as are TextViews with no text.
   */
  private void print(View view, StringBuilder out) {
    // A view that is not visible, or fully transparent, is skipped with its whole subtree.
    if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) return;
    // The stage line is printed and the walk goes on, so the PresentationView's children follow
    // below it.
    if (view instanceof PresentationView) out.append("stage: ").append(stage((PresentationView) view)).append('\n');
    if (view instanceof EditText) {
      fields.add((EditText) view);
      EditText field = (EditText) view;
      // Fields are numbered from 1 in print order, the numbers type uses; an error follows after
      // two spaces and an exclamation mark.
      out.append('#').append(fields.size()).append(' ').append(field.getHint()).append(": ").append(field.getText())
          .append(field.getError() == null ? "" : "  ! " + field.getError()).append('\n');
    } else if (view instanceof CheckBox) out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) view).getText()).append(view.isEnabled() ? "" : " (disabled)").append('\n');
    else if (view instanceof Button) out.append('[').append(((Button) view).getText()).append(']').append(view.isEnabled() ? "" : " (disabled)").append('\n');
    else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
    else if (view instanceof Spinner) out.append("< ").append(((Spinner) view).getSelectedItem()).append(" >\n");
    else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getParent() instanceof ViewGroup && !(view.getParent() == view.getRootView()))
      out.append("image ").append(((ImageView) view).getDrawable().getIntrinsicWidth()).append('x').append(((ImageView) view).getDrawable().getIntrinsicHeight()).append('\n');
    else if (view instanceof TextureView) out.append("video\n");
    // Children come after their parent in child order.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
  }

  /** The presentation's own snapshot, with the name of the item from the saved manifest when there is one. */
  private String stage(PresentationView view) {
    // Positions and state come from the view's snapshot; the manifest is read only for the media
    // id.
    JSONObject snapshot = view.snapshot();
    String name = "";
    try {
      // Read again on every screen; a missing or malformed file, or an index outside the playlist,
      // only leaves the name out.
      JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "manifest.json").toPath()), StandardCharsets.UTF_8));
      name = manifest.getJSONObject("playlist").getJSONArray("items").getJSONObject(snapshot.optInt("itemIndex")).optString("mediaId") + " ";
    } catch (Exception ignored) {}
    // The index is shown 1-based and times in whole seconds: index 0 of 3 at 1500 of 2000 ms
    // prints "item 1/3", the name and state, then "1/2 s".
    return "item " + (snapshot.optInt("itemIndex") + 1) + "/" + snapshot.optInt("itemCount") + " " + name + snapshot.optString("playbackState")
        + " " + snapshot.optLong("positionMs") / 1000 + "/" + snapshot.optLong("durationMs") / 1000 + " s";
  }
}
