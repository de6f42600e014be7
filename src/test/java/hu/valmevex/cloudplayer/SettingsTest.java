package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends PlayerCase {
  private String enterPin(String pin) throws Exception {
    host.run("type Adminisztrátori PIN " + pin);
    return host.run("click Belépés");
  }

  @Test public void pinIsSetWithItsRulesThenGuardsTheSettingsWherePairingIsDeleted() throws Exception {
    portal();
    pair();
    host.run("key MENU");
    String settings = host.run("click ⚙");
    assertTrue(settings, settings.startsWith("== PlayerSettingsActivity") && settings.contains("Eszköztulajdonosi jogosultság: nincs"));
    assertTrue(host.run("click Alapértelmezett kezdőalkalmazás beállítása").contains("(the system opens: android.settings.HOME_SETTINGS)"));
    assertTrue(host.run("check Kioszk megjelenítés · teljes képernyő").contains("Először állíts be adminisztrátori PIN-t.\n"));
    host.run("click Admin PIN beállítása");
    host.run("type Új PIN · 6–12 számjegy 12345");
    host.run("type PIN ismét 12345");
    assertTrue(host.run("click Mentés").contains("! 6–12 számjegy szükséges."));
    host.run("type Új PIN · 6–12 számjegy 123456");
    assertTrue(host.run("click Mentés").contains("! A két PIN nem egyezik."));
    host.run("type PIN ismét 123456");
    assertTrue(host.run("click Mentés").contains("Admin PIN mentve."));
    host.run("click Vissza a lejátszáshoz");
    assertTrue(host.run("click ⚙").contains("Adminisztrátori PIN: "));
    assertTrue(enterPin("654321").contains("! Hibás PIN"));
    enterPin("123456");
    host.run("check Azonosító és beállításgomb a kijelzőn");
    assertEquals(false, host.app.getSharedPreferences("player", 0).getBoolean("identificationOverlay", true));
    host.run("click Párosítás törlése");
    assertTrue(host.run("click Törlés").contains("[Párosítás és lejátszás indítása]"));
    assertEquals("{}", new CredentialStore(host.app).load().toString());
  }

  @Test public void kioskAsDeviceOwnerLocksTheTaskAndBackOpensTheSettings() throws Exception {
    portal();
    new AdminPin(org.robolectric.RuntimeEnvironment.getApplication()).set("123456");
    pair();
    host.run("owner");
    host.run("key MENU");
    host.run("click ⚙");
    assertTrue(enterPin("123456").contains("Eszköztulajdonosi jogosultság: aktív"));
    host.run("check Kioszk megjelenítés · teljes képernyő");
    assertTrue(host.run("click Vissza a lejátszáshoz").startsWith("== MainActivity [lock task]"));
    assertTrue(host.run("key BACK").startsWith("== PlayerSettingsActivity"));
    enterPin("123456");
    host.run("check Kioszk megjelenítés · teljes képernyő");
    assertTrue(host.run("click Vissza a lejátszáshoz").startsWith("== MainActivity\n"));
  }
}
