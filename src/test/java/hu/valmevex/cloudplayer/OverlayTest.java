/*
 * Pairs with a portal that names the screen, then checks that MENU shows an info line with that
 * name, a long touch does not bring up the settings button, a held centre key does, and the button
 * is still there after closing and starting again.
 */
package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverlayTest extends PlayerCase {
  @Test public void keysAndLongPressToggleTheOverlayWhichOutlivesARestart() throws Exception {
    portal("name=Előcsarnok");
    assertFalse(pair().contains("[⚙]"));
    assertTrue(host.run("key MENU").contains("Előcsarnok · robolectric · Player 0.39 Beta · standard"));
    assertFalse(host.run("longpress").contains("[⚙]"));
    assertTrue(host.run("key CENTER_HELD").contains("[⚙]"));
    close();
    host = new PlayerHost();
    assertTrue(host.screen().contains("[⚙]"));
  }
}
