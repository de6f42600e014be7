package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PresentationTest extends PlayerCase {
  @Test public void itemsPlayInOrderWithOverlaysRotationAndPlayEvents() throws Exception {
    portal("text=Hírek a képernyőn", "logo=b-blue.png", "placeholder=Szünet", "layout=1280x720", "rotation=90");
    pair();
    String video = until("stage: item 2/3 c-clip.mp4 playing");
    assertTrue(video, video.contains("\nvideo\n") && video.contains("Hírek a képernyőn") && video.contains("image 32x24"));
    assertTrue(until("stage: item 3/3 placeholder").contains("EXAMPLE · DEMO\nSzünet"));
    until("stage: item 1/3 a-red.png");
    logged("\"appliedRotation\":90");
    logged("\"mediaId\":\"c-clip.mp4\"");
  }
}
