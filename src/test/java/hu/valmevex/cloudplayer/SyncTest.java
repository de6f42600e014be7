package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SyncTest extends PlayerCase {
  @Test public void cachedProgrammePlaysOfflineForThreeDaysOnly() throws Exception {
    portal();
    pair();
    until("stage: item 2/3 b-blue.png");
    File files = host.app.getFilesDir();
    assertEquals(new File(MEDIA, "c-clip.mp4").length(), new File(files, "asset-c-clip_mp4").length());
    close();
    portal.stop();
    host = new PlayerHost();
    until("stage: item 1/3 a-red.png");
    close();
    assertTrue(new File(files, "manifest.json").setLastModified(System.currentTimeMillis() - 73 * 3600_000L));
    host = new PlayerHost();
    assertFalse(until("Kapcsolati hiba · Nincs érvényes helyi műsor.").contains("stage:"));
  }

  @Test public void revokedTokenClearsTheProgramme() throws Exception {
    portal();
    pair();
    portal.type("revoke");
    assertFalse(until("Az eszköz hozzáférése nem érvényes vagy visszavonták.").contains("stage:"));
  }

  @Test public void manifestWithoutADeviceObjectPlays() throws Exception {
    portal("device=none");
    pair();
    assertTrue(host.run("key MENU").contains("SIGNWAY CLOUD PLAYER · robolectric"));
  }
}
