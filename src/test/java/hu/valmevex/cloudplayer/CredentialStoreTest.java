/*
 * Checks how CredentialStore keeps the pairing in app storage under Robolectric, where no Android
 * Keystore is used. save writes player-credentials.json in the no-backup directory, a new instance
 * reads it back through load, and clear removes it together with the local key file. Every read
 * uses a fresh CredentialStore, so it goes through the saved file and not the writing instance.
 */
package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CredentialStoreTest extends PlayerCase {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void withoutKeystoreTheSoftwareKeyKeepsTheTokenAndReplacesOldPrefs() throws Exception {
    // A token left in the plain "player" preferences must be gone once save has run.
    app.getSharedPreferences("player", 0).edit().putString("token", "old").commit();
    new CredentialStore(app).save("token-1", "site-key");
    CredentialStore store = new CredentialStore(app);
    JSONObject saved = store.load();
    assertEquals("token-1 site-key software", saved.getString("token") + " " + saved.getString("platform") + " " + store.mode);
    assertEquals("Párosítás tartósan mentve az alkalmazástárba · Android Keystore nélkül.", store.notice);
    assertFalse(app.getSharedPreferences("player", 0).contains("token"));
    store.clear();
    assertEquals("{}", new CredentialStore(app).load().toString());
    assertFalse(new File(app.getNoBackupFilesDir(), "player-local-key").exists());
  }

  @Test public void unreadableSaveAsksForNewPairing() throws Exception {
    new CredentialStore(app).save("token-1", "");
    // The saved record is overwritten with iv and data that do not decrypt, so load must give an
    // empty object and the re-pairing notice instead of throwing.
    Files.writeString(new File(app.getNoBackupFilesDir(), "player-credentials.json").toPath(), "{\"mode\":\"software\",\"iv\":\"AAAA\",\"data\":\"AAAA\"}");
    CredentialStore store = new CredentialStore(app);
    assertEquals("{}", store.load().toString());
    assertEquals("A párosítás mentése nem olvasható. Új párosítás szükséges.", store.notice);
  }
}
