/*
 * Drives the local demo screen through PlayerHost: media and a logo come from simulated document
 * picker answers, playback steps through the picked items, and the display settings change what
 * the stage shows. The second test turns on activity checking so the picker intent finds no
 * handler.
 */
package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LocalDemoTest extends PlayerCase {
  @Test public void pickedMediaPlayWithTheChosenSettingsAndBackReturns() throws Exception {
    portal();
    host = new PlayerHost();
    host.run("click Helyi fotó / videó bemutató");
    host.run("click Média");
    host.run("pick " + MEDIA + "/a-red.png " + MEDIA + "/c-clip.mp4");
    host.run("click Logó");
    host.run("pick " + MEDIA + "/b-blue.png");
    // The 32x24 image is the picked logo, shown while item 1 of 2 plays.
    assertTrue(until("stage: item 1/2").contains("image 32x24"));
    assertTrue(host.run("click Következő").contains("stage: item 2/2"));
    host.run("click Megjelenítés");
    host.run("type Kézi futószöveg (üresen kikapcsolva) Helló");
    host.run("check Logó eltávolítása");
    String shown = host.run("click Alkalmaz");
    // After applying, the typed ticker text is on screen and the logo image is gone.
    assertTrue(shown, shown.contains("Helló") && !shown.contains("image 32x24"));
    assertTrue(host.run("click Vissza").startsWith("== MainActivity"));
  }

  @Test public void withoutAPickerTheStatusLineSaysSo() throws Exception {
    host = new PlayerHost();
    host.run("click Helyi fotó / videó bemutató");
    shadowOf(host.app).checkActivities(true);
    assertTrue(host.run("click Média").contains("A boxon nincs Android fájlválasztó. Dokumentumkezelő szükséges."));
  }
}
