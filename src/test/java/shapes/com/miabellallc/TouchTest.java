/*
 * Plays with a running, unlocked scene through touch events and wallpaper tap commands, then reads
 * the effects from the renderer's fields or from the GL calls of the next frame. A one-finger drag
 * moves a picked shape or turns the camera, and a two-finger move tilts or zooms. Tap commands
 * counted within the double-tap window act as single, double and triple taps, and four of them
 * save a JPEG to external storage, reported by toast. Effects handled on the GL thread are awaited
 * with syncGL before they are read.
 */
package shapes.com.miabellallc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Touch play and the screenshot. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
  /**
   * Accepting the terms and drawing one frame leaves a scene that responds to touch.
   */
  private static WallpaperHost runningScene(boolean preview) throws Exception {
    WallpaperHost host = new WallpaperHost().start(preview);
    host.acceptTerms();
    host.frames(1);
    return host;
  }

  /** A running scene whose taps count: the tap stamps start at the engine's start, 600 ms back. */
  private static WallpaperHost tappableScene(boolean preview) throws Exception {
    WallpaperHost host = runningScene(preview);
    Thread.sleep(MiaBellaShapes.DOUBLE_TAP_WINDOW_MS);
    return host;
  }

  private static void tapCommand(WallpaperHost host) {
    // This is the system's tap command at the surface centre (240, 400), not a touch event.
    host.engine.onCommand(WallpaperManager.COMMAND_TAP, 240, 400, 0, null, false);
  }

  /** Two fingers down, moved after the swipe delay, and lifted. */
  private static void swipe(WallpaperHost host, float[] from, float[] to) throws Exception {
    host.touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
    // The second pointer goes down with index 1 in the action bits and both positions given.
    host.touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from);
    // The 160 ms pause is longer than the swipe delay, so the move that follows is counted.
    Thread.sleep(160);
    host.touch(MotionEvent.ACTION_MOVE, to);
    // The move is applied on the GL thread, so the helper waits for it before lifting the fingers.
    host.syncGL();
    host.touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to);
    host.touch(MotionEvent.ACTION_UP, to[0], to[1]);
  }

  @Test
  public void oneFingerDragsTheTouchedPictureOrElseTurnsTheScene() throws Exception {
    WallpaperHost.settings().edit().putString("mbwp_pictures", "1").commit();
    WallpaperHost host = runningScene(false);
    MBPR renderer = host.renderer;
    // the middle of the one shape on screen, y from the bottom
    float sumX = 0F, sumY = 0F, hits = 0F;
    // Hit tests are sampled on a 50 by 50 grid, and the mean of the points that hit shape 0 gives
    // the shape's middle.
    for (float x = 0.01F; x < 1F; x += 0.02F)
      for (float y = 0.01F; y < 1F; y += 0.02F)
        if (renderer.findPhotoAt(x, y) == 0) {
          sumX += x;
          sumY += y;
          hits++;
        }
    float x = sumX / hits, y = sumY / hits;

    // Touch y runs from the top, while findPhotoAt takes y from the bottom, hence 1 - y.
    host.touch(MotionEvent.ACTION_DOWN, x, 1F - y);
    assertTrue(renderer.hasSelection);
    assertEquals(0, renderer.selectedIndex);
    Thread.sleep(160);
    host.touch(MotionEvent.ACTION_MOVE, x + 0.4F, 1F - y);
    host.syncGL();
    // After a drag of 0.4 of the width, the shape answers at the new point and no longer at the
    // old one.
    assertEquals(0, renderer.findPhotoAt(x + 0.4F, y));
    assertEquals(-1, renderer.findPhotoAt(x, y));
    host.touch(MotionEvent.ACTION_UP, x + 0.4F, 1F - y);
    assertFalse(renderer.hasSelection);

    // A touch on an empty corner selects nothing, so moving turns the scene instead: after a move
    // of 0.1 of the width, the turn reads 18.
    host.touch(MotionEvent.ACTION_DOWN, 0.02F, 0.02F);
    assertFalse(renderer.hasSelection);
    Thread.sleep(160);
    host.touch(MotionEvent.ACTION_MOVE, 0.12F, 0.02F);
    host.syncGL();
    assertEquals(18F, host.camera()[2], 1e-3F);
  }

  @Test
  public void twoFingersTiltAndZoomTheScene() throws Exception {
    WallpaperHost host = runningScene(false);
    // Both fingers moving up by 0.1 of the height tilt the camera below zero, and moving them back
    // down raises the tilt again.
    swipe(host, new float[] { 0.3F, 0.6F, 0.7F, 0.6F }, new float[] { 0.3F, 0.5F, 0.7F, 0.5F });
    float tilt = host.camera()[1];
    assertTrue(tilt < 0F);
    swipe(host, new float[] { 0.3F, 0.5F, 0.7F, 0.5F }, new float[] { 0.3F, 0.6F, 0.7F, 0.6F });
    assertTrue(host.camera()[1] > tilt);

    // Spreading the fingers from 0.2 to 0.4 of the width apart brings the camera closer than 10,
    // and pinching back moves it away.
    swipe(host, new float[] { 0.4F, 0.5F, 0.6F, 0.5F }, new float[] { 0.3F, 0.5F, 0.7F, 0.5F });
    float distance = host.camera()[0];
    assertTrue(distance < 10F);
    swipe(host, new float[] { 0.3F, 0.5F, 0.7F, 0.5F }, new float[] { 0.4F, 0.5F, 0.6F, 0.5F });
    assertTrue(host.camera()[0] > distance);
  }

  @Test
  public void tapsReachTheRendererAsSingleDoubleAndTriple() throws Exception {
    WallpaperHost.registerMediaStore();
    WallpaperHost.addPicture("DCIM", "a.png", 0xff0000);
    WallpaperHost.addPicture("DCIM", "b.png", 0x00ff00);
    final WallpaperHost host = tappableScene(false);
    // Frames are drawn until both pictures have been uploaded as textures.
    host.framesUntil(() -> host.gl.count("glTexImage2D") == 2);
    swipe(host, new float[] { 0.3F, 0.6F, 0.7F, 0.6F }, new float[] { 0.3F, 0.5F, 0.7F, 0.5F });
    // The tilt from the swipe gives the triple tap something to level, and the zeroed time makes
    // the single tap's effect visible.
    host.renderer.idleResumeTime = 0;

    // A single tap sets a resume time in the future and leaves imageIndex at 0.
    tapCommand(host);
    host.syncGL();
    assertTrue(host.renderer.idleResumeTime > System.currentTimeMillis());
    assertEquals(0, host.renderer.imageIndex);
    // A second tap inside the window counts as a double and takes imageIndex to 2.
    tapCommand(host);
    host.syncGL();
    assertEquals(2, host.renderer.imageIndex);
    // A third tap counts as a triple and levels the tilt to exactly 0.
    tapCommand(host);
    host.syncGL();
    assertEquals(0F, host.camera()[1], 0F);
  }

  @Test
  public void inPreviewAQuickReleaseIsTheTap() throws Exception {
    WallpaperHost host = tappableScene(true);
    // In preview the tap command changes nothing, so idleResumeTime stays at 0.
    tapCommand(host);
    host.syncGL();
    assertEquals(0, host.renderer.idleResumeTime);

    // In preview a quick touch down and up acts as the tap instead.
    host.tap(0.5F, 0.5F);
    host.syncGL();
    assertTrue(host.renderer.idleResumeTime > 0);
  }

  @Test
  public void fourQuickTapsSaveTheFrameAsJpeg() throws Exception {
    // mbwp_sc 1 enables the screenshot, and background 8 is red, so the centre pixel of the saved
    // frame is expected to be red.
    WallpaperHost.settings().edit().putString("mbwp_sc", "1").putString("mbwp_bc", "8").commit();
    WallpaperHost host = tappableScene(false);
    for (int i = 0; i < 4; i++)
      tapCommand(host);
    // Drawing frames lets the save finish, and its toast is the saved message followed directly by
    // the file path.
    host.framesUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(host.service.savedMessage));

    String path = ShadowToast.getTextOfLatestToast().substring(host.service.savedMessage.length());
    Bitmap saved = BitmapFactory.decodeFile(path);
    // The image has the surface width of 480.
    assertEquals(480, saved.getWidth());
    int pixel = saved.getPixel(240, 400);
    assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
  }

  @Test
  public void aScreenshotNeverOverwritesAFile() throws Exception {
    WallpaperHost.settings().edit().putString("mbwp_sc", "1").commit();
    WallpaperHost host = tappableScene(false);
    // the names of the next ten seconds are taken
    GregorianCalendar time = new GregorianCalendar();
    // The candidate names are built from the current time per second, so ten existing files cover
    // the save even if it starts a few seconds later.
    for (int s = 0; s < 10; s++, time.add(Calendar.SECOND, 1))
      new File(Environment.getExternalStorageDirectory() + "/Shapes3D_" + time.get(Calendar.YEAR)
          + "y_" + (time.get(Calendar.MONTH) + 1) + "m_" + time.get(Calendar.DAY_OF_MONTH) + "d_"
          + time.get(Calendar.HOUR_OF_DAY) + "h_" + time.get(Calendar.MINUTE) + "m_"
          + time.get(Calendar.SECOND) + "s.jpg").createNewFile();
    for (int i = 0; i < 4; i++)
      tapCommand(host);
    // The save ends on the second toast, and that toast reports an error instead of writing over
    // an existing file.
    host.framesUntil(() -> ShadowToast.shownToastCount() == 2);

    assertEquals(host.service.saveErrorMessage, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void anEngineDestroyedDuringAScreenshotEndsTheSaveWithoutACrash() throws Exception {
    WallpaperHost.settings().edit().putString("mbwp_sc", "1").commit();
    WallpaperHost host = tappableScene(false);
    List<Throwable> crashes = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions thrown on any thread are collected instead of ending the run, and finally
    // restores the system handler.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    try {
      for (int i = 0; i < 4; i++)
        tapCommand(host);
      // The engine goes away after the capture has been requested but before any frame is drawn.
      host.engine.onDestroy();
      // the capture waits 3 s for a frame that no longer comes
      Thread.sleep(3200);
      // Idling runs any main-looper work the ended save posted, so a crash there would also be
      // collected.
      WallpaperHost.idle(40);
      assertEquals("[]", crashes.toString());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(system);
    }
  }
}
