/*
 * Exercises AdminPin on the Robolectric application: set accepts or rejects a PIN by its format,
 * and check counts misses in a row. Each test makes a fresh AdminPin over the same "player" shared
 * preferences, which the lockout test edits directly to end the wait.
 */
package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdminPinTest extends PlayerCase {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Five digits, a letter and thirteen digits are each rejected, and a rejected set leaves no PIN
   * stored; twelve digits still pass.
   */
  @Test public void onlySixToTwelveDigitsAreSet() throws Exception {
    AdminPin pin = new AdminPin(app);
    for (String bad : new String[]{"12345", "12a456", "1234567890123"}) assertThrows(IllegalArgumentException.class, () -> pin.set(bad));
    assertFalse(pin.exists());
    pin.set("123456789012");
    assertTrue(pin.exists() && pin.check("123456789012") && !pin.check("123456789013"));
  }

  @Test public void fiveWrongPinsInARowLockEvenTheRightOne() throws Exception {
    AdminPin pin = new AdminPin(app);
    pin.set("123456");
    // Four misses stay under the limit, and the right PIN then passes; the next five misses only
    // lock because that success reset the count.
    for (int i = 0; i < 4; i++) assertFalse(pin.check("000000"));
    assertTrue(pin.check("123456"));
    for (int i = 0; i < 5; i++) assertFalse(pin.check("000000"));
    assertEquals("Túl sok hibás PIN. Várj 30 másodpercet.", assertThrows(IllegalStateException.class, () -> pin.check("123456")).getMessage());
    // Moving pinRetryAt one millisecond into the past ends the lockout without a real wait.
    app.getSharedPreferences("player", 0).edit().putLong("pinRetryAt", System.currentTimeMillis() - 1).commit();
    assertTrue(pin.check("123456"));
  }
}
