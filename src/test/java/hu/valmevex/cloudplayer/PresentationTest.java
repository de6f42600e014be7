package hu.valmevex.cloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PresentationTest extends PlayerCase {
  @Test public void itemsPlayInOrderWithOverlaysRotationAndPlayEvents() throws Exception {
    portal("text=Hírek a képernyőn", "logo=b-blue.png", "placeholder=Szünet", "layout=1280x720", "rotation=90");
    pair();
    String video = until("stage: item 2/3 c-clip.mp4 playing");
    assertTrue(video, video.contains("\nvideo\n") && video.contains("Hírek a képernyőn") && video.contains("image 32x24"));
    TextView text = views(host.top().getWindow().getDecorView(), TextView.class).stream().filter(view -> view.getText().toString().equals("Hírek a képernyőn")).findFirst().get();
    assertEquals(204, Color.alpha(((ColorDrawable) ((View) text.getParent()).getBackground()).getColor()));
    assertTrue(until("stage: item 3/3 placeholder").contains("EXAMPLE · DEMO\nSzünet"));
    until("stage: item 1/3 a-red.png");
    logged("\"appliedRotation\":90");
    logged("\"mediaId\":\"c-clip.mp4\"");
  }

  /** On a box whose model takes the SurfaceView path, the display hides and shows the video's surface. */
  @Test public void aRecreatedVideoSurfaceKeepsItsPlayer() throws Exception {
    ShadowBuild.setModel("X88 Pro");
    List<ShadowMediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    portal("duration=60");
    new File(MEDIA, "a-red.png").delete();
    new File(MEDIA, "b-blue.png").delete();
    Files.copy(new File(MEDIA, "c-clip.mp4").toPath(), new File(MEDIA, "d-clip.mp4").toPath());
    pair();
    List<SurfaceView> surfaces = new ArrayList<>();
    while (surfaces.size() < 2) {
      for (SurfaceView view : views(host.top().getWindow().getDecorView(), SurfaceView.class))
        if (!surfaces.contains(view)) { surfaces.add(view); for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(view.getHolder()); }
      host.pump(100);
    }
    until("stage: item 1/2 c-clip.mp4 playing");
    for (SurfaceHolder.Callback callback : shadowOf(surfaces.get(0)).getFakeSurfaceHolder().getCallbacks()) { callback.surfaceDestroyed(surfaces.get(0).getHolder()); callback.surfaceCreated(surfaces.get(0).getHolder()); }
    host.pump(500);
    assertEquals(2, players.stream().filter(player -> player.getState() != ShadowMediaPlayer.State.END).count());
    assertTrue(host.screen().contains("stage: item 1/2 c-clip.mp4 playing"));
  }

  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
    return found;
  }
}
