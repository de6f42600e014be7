package hu.valmevex.cloudplayer;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.PortalStub;

/** Runs the player the way the start does, against the portal stand-in of stubs/ on localhost. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = {PlayerHost.Archives.class, PlayerHost.Installs.class})
public abstract class PlayerCase {
  static final File MEDIA = new File("target/test-media");
  PortalStub portal;
  PlayerHost host;

  /** A folder of two images and a 2 s video, then the stand-in serving it with these settings. */
  PortalStub portal(String... settings) throws Exception {
    MEDIA.mkdirs();
    for (File old : MEDIA.listFiles()) old.delete();
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(MEDIA, "a-red.png"));
    ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", new File(MEDIA, "b-blue.png"));
    ByteArrayOutputStream mp4 = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(mp4);
    out.writeInt(16); out.writeBytes("ftypisom"); out.writeInt(0);
    out.writeInt(8 + 8 + 100); out.writeBytes("moov"); out.writeInt(8 + 100); out.writeBytes("mvhd");
    out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(1000); out.writeInt(2000); out.write(new byte[80]);
    Files.write(new File(MEDIA, "c-clip.mp4").toPath(), mp4.toByteArray());
    Map<String, String> map = new HashMap<>(Map.of("media", MEDIA.getPath(), "port", "0", "duration", "1"));
    for (String setting : settings) map.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
    return portal = new PortalStub(map);
  }

  /** Starts the player and pairs it with the stand-in's code, as a person types it. */
  String pair() throws Exception {
    host = new PlayerHost();
    host.run("type 1 https://localhost:" + portal.port());
    host.run("type 2 " + portal.code());
    host.run("click Párosítás és lejátszás indítása");
    return until("stage: item 1/");
  }

  /** The screen once it shows the text, letting up to 40 s of real time pass. */
  String until(String text) throws Exception {
    String screen = "";
    for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; host.pump(100))
      if ((screen = host.screen()).contains(text)) return screen;
    fail("no \"" + text + "\" on the screen:\n" + screen);
    return screen;
  }

  /** The first line the stand-in printed that contains the text, waiting up to 20 s. */
  String logged(String text) throws Exception {
    for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; host.pump(100))
      for (String line : portal.log) if (line.contains(text)) return line;
    fail("the stand-in printed no \"" + text + "\":\n" + String.join("\n", portal.log));
    return null;
  }

  /** The player is closed as the system would close it, so its workers stop; then the stand-in. */
  void close() {
    while (host != null && !host.stack.isEmpty()) host.close();
  }

  @After public void stop() {
    close();
    if (portal != null) portal.stop();
  }
}
