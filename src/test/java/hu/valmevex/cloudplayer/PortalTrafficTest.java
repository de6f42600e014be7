package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PortalTrafficTest extends PlayerCase {
  /** Types the command on the stand-in and returns the id it was queued under. */
  private String command(String name) {
    portal.type(name);
    String line = portal.log.get(portal.log.size() - 1);
    return line.substring(line.lastIndexOf(' ') + 1);
  }

  @Test public void commandsAreCarriedOutAndAcknowledged() throws Exception {
    portal("duration=60");
    pair();
    logged("ack " + command("next") + " executed");
    until("stage: item 2/3 b-blue.png playing");
    logged("ack " + command("pause") + " executed");
    until("stage: item 2/3 b-blue.png paused");
    command("resume");
    until("stage: item 2/3 b-blue.png playing");
    command("restart");
    until("stage: item 1/3 a-red.png");
    Files.copy(new File(MEDIA, "a-red.png").toPath(), new File(MEDIA, "d-copy.png").toPath());
    logged("ack " + command("sync") + " executed Tartalomszinkron elindítva");
    until("stage: item 1/4");
    logged("ack " + command("diagnostics") + " executed Diagnosztikai állapotjelentés elküldve");
  }

  @Test public void commandWithAStoredResultIsOnlyAcknowledgedAgain() throws Exception {
    portal("duration=60");
    pair();
    String id = command("next");
    host.app.getSharedPreferences("player", 0).edit().putString("lastCommandResult", "{\"id\":\"" + id + "\",\"status\":\"executed\",\"detail\":\"earlier\"}").commit();
    logged("ack " + id + " executed earlier");
    host.pump(1000);
    assertTrue(host.screen().contains("stage: item 1/3"));
  }

  @Test public void heartbeatCarriesTheTelemetry() throws Exception {
    portal("duration=60");
    pair();
    String beat = logged("\"currentAsset\":\"a-red.png\"");
    for (String field : new String[]{"\"networkType\":", "\"batteryPercent\":", "\"hdmi\":{\"state\":", "\"storageMode\":\"software\"", "\"updateState\":\"idle\"", "\"itemIndex\":0", "\"kioskMode\":\"off\""})
      assertTrue(field + " in " + beat, beat.contains(field));
  }

  @Test public void playEventsAreQueuedAndAcceptedOnesRemoved() throws Exception {
    portal("duration=4");
    pair();
    logged("play-events ");
    host.pump(500);
    SharedPreferences prefs = host.app.getSharedPreferences("player", 0);
    assertEquals("[]", prefs.getString("playEvents", ""));
    portal.stop();
    until("stage: item 2/3 b-blue.png playing");
    host.pump(500);
    assertTrue(prefs.getString("playEvents", ""), prefs.getString("playEvents", "").contains("\"mediaId\":\"b-blue.png\""));
  }

  @Test public void aPlayEventIsQueuedWhileAFlushWaitsForTheServer() throws Exception {
    portal();
    pair();
    for (int seen = portal.log.size(); portal.log.subList(seen, portal.log.size()).stream().noneMatch(line -> line.startsWith("heartbeat ")); ) host.pump(20);
    long started = System.currentTimeMillis();
    synchronized (portal) { host.pump(3000); }
    assertTrue(System.currentTimeMillis() - started + " ms", System.currentTimeMillis() - started < 10000);
  }
}
