/*
 * Pairs the player with the local portal through the form, typed as a person would, and checks the
 * outcome. The issued token and server address survive a restart, bad input gets its message on
 * the form, a refused code is shown with the start button still there, and the service key is sent
 * when the private storage box is ticked.
 */
package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PairingTest extends PlayerCase {
  @Test public void codeClaimsTokenThatIsSavedAndReadAtTheNextStart() throws Exception {
    portal();
    pair();
    logged("claim: android paired, token issued");
    // The base address sits in plain preferences, and the restart below shows playback resuming
    // without the form.
    assertEquals("https://localhost:" + portal.port(), host.app.getSharedPreferences("player", 0).getString("base", ""));
    close();
    host = new PlayerHost();
    assertTrue(host.screen(), host.screen().contains("stage: item 1/3"));
  }

  @Test public void formRejectsBadInputAndShowsTheRefusal() throws Exception {
    portal();
    host = new PlayerHost();
    host.run("type 1 http://localhost");
    assertTrue(host.run("click Párosítás és lejátszás indítása").contains("A teljes szervercímet add meg"));
    host.run("type 1 https://localhost:" + portal.port());
    host.run("type 2 123456");
    assertTrue(host.run("click Párosítás és lejátszás indítása").contains("A korábbi 6 számjegyű demókód nem használható."));
    host.run("type 2 " + portal.code());
    host.run("check Speciális: privát Sites tárhely");
    assertTrue(host.run("click Párosítás és lejátszás indítása").contains("Privát tárhelynél szolgáltatási kulcs szükséges."));
    // Checking again unticks the box, so the wrong-code attempt goes out without the service key.
    host.run("check Speciális: privát Sites tárhely");
    // An eight-digit code that always differs from the portal's, so the claim is refused.
    host.run("type 2 " + (portal.code().equals("00000000") ? "11111111" : "00000000"));
    host.run("click Párosítás és lejátszás indítása");
    String screen = until("Párosítási hiba: A párosítási kód érvénytelen vagy már felhasználták.");
    assertTrue(screen, screen.contains("[Párosítás és lejátszás indítása]\n"));
  }

  @Test public void serviceKeyIsSentWhenSpecialIsChecked() throws Exception {
    portal("key=site-key");
    host = new PlayerHost();
    host.run("type 1 https://localhost:" + portal.port());
    host.run("type 2 " + portal.code());
    host.run("check Speciális: privát Sites tárhely");
    host.run("type Szolgáltatási kulcs – kizárólag privát tárhelynél site-key");
    host.run("click Párosítás és lejátszás indítása");
    until("stage: item 1/3");
  }
}
