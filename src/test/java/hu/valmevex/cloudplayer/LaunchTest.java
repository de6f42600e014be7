/*
 * With nothing saved, the launcher lands on MainActivity showing the pairing form: the server
 * field prefilled, the code field as #2 and empty, and the start button.
 */
package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends PlayerCase {
  @Test public void launcherShowsThePairingFormWithoutPairing() throws Exception {
    String screen = (host = new PlayerHost()).screen();
    assertTrue(screen, screen.startsWith("== MainActivity") && screen.contains("Signway Cloud Player")
        && screen.contains("HTTPS szerver címe: https://portal.signway.example\n#2 8 számjegyű párosítási kód: \n")
        && screen.contains("[Párosítás és lejátszás indítása]\n"));
  }
}
