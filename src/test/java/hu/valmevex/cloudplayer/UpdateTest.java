package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateTest extends PlayerCase {
  static final File APK = new File("target/update-39.apk");

  /** The player's signing key and a copy of its own APK (versionCode 39) signed with it; the installed player is made 38. */
  private void pairWithAnUpdate() throws Exception {
    String tools = System.getProperty("java.home") + "/bin/";
    if (!new File("target/player-signing.p12").exists()) run(tools + "keytool", "-genkeypair", "-keystore", "target/player-signing.p12", "-storepass", "changeit",
        "-alias", "player", "-keyalg", "RSA", "-dname", "CN=player", "-validity", "3650");
    Files.copy(new File("target/res/app.apk").toPath(), APK.toPath(), StandardCopyOption.REPLACE_EXISTING);
    run(tools + "jarsigner", "-keystore", "target/player-signing.p12", "-storepass", "changeit", APK.getPath(), "player");
    portal("apk=" + APK.getPath(), "version=0.39", "versionCode=39");
    pair();
    shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).setLongVersionCode(38);
    host.run("owner");
  }

  /** The package installer's answer, once the updater has committed its session (it may do so after it reports installing). */
  private String install(String answer) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; PlayerHost.Installs.committed == null && System.currentTimeMillis() < end; ) host.pump(100);
    return host.run("install " + answer);
  }

  private static void run(String... command) throws Exception {
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  @Test public void updateCommandInstallsTheNewerApkAndThePlayerComesBack() throws Exception {
    pairWithAnUpdate();
    portal.type("update");
    logged("\"updateState\":\"installing\",\"updateProgress\":95");
    assertTrue(install("ok").contains("== MainActivity"));
    logged("\"updateState\":\"succeeded\",\"updateProgress\":100,\"updateTargetVersion\":\"0.39\"");
    until("stage: item 1/3");
  }

  /** Runs the updater on this target and returns its last state with its message. */
  private String update(String change, Object value) throws Exception {
    JSONObject target = new JSONObject().put("available", true).put("version", "0.39").put("versionCode", 39).put("size", APK.length())
        .put("url", "https://localhost:" + portal.port() + "/api/player?action=apk").put("sha256", java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK.toPath())))).put(change, value);
    BlockingQueue<String> states = new LinkedBlockingQueue<>();
    new AppUpdater(host.top()).begin(target, "localhost", new CredentialStore(host.app).load().getString("token"), "", (state, progress, message) -> states.add(state + " " + message));
    for (String state; (state = states.poll(20, TimeUnit.SECONDS)) != null; host.pump(0))
      if (!state.startsWith("downloading") && !state.startsWith("verifying")) return state;
    return "no answer";
  }

  @Test public void updaterChecksVersionHostSizeAndHashAndRecordsTheInstallResult() throws Exception {
    pairWithAnUpdate();
    assertEquals("succeeded ", update("versionCode", 38));
    assertEquals("failed A frissítési cím nem a Player szerveréhez tartozik", update("url", "https://example.org/player.apk"));
    assertEquals("failed A frissítési cím nem a Player szerveréhez tartozik", update("url", "http://localhost:" + portal.port() + "/api/player?action=apk"));
    assertEquals("failed Hiányos APK-letöltés", update("size", APK.length() + 1));
    assertEquals("failed Az APK SHA-256 ellenőrzése sikertelen", update("sha256", "00"));
    assertEquals("installing ", update("version", "0.39"));
    install("fail");
    assertEquals("failed A telepítés nem sikerült", host.app.getSharedPreferences("player", 0).getString("updateState", "") + " "
        + host.app.getSharedPreferences("player", 0).getString("updateError", ""));
  }
}
