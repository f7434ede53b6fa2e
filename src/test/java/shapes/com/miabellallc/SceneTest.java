/*
 * Drives the renderer through WallpaperHost, which runs the engine over a media store filled by
 * addPicture, and through GLStub, which records each GL call as a string; tests count those
 * strings or read renderer fields. In them 3553 is GL_TEXTURE_2D, 6408 GL_RGBA and 4 GL_TRIANGLES,
 * so a 256 by 256 upload is one loaded picture.
 */
package shapes.com.miabellallc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shapes.com.miabellallc.stubs.GLStub;

/** The scene, its pictures and the picture folder. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
  /**
   * Upload of the 1024 by 64 status bitmap.
   */
  private static final String STATUS_LINE = "glTexImage2D 3553 0 6408 1024 64";

  /**
   * Terms accepted and a frame drawn, so later frames draw the scene.
   */
  private static WallpaperHost runningScene() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    host.acceptTerms();
    host.frames(1);
    return host;
  }

  @Test
  public void framesDrawTheChosenShapesBackgroundAndPictures() throws Exception {
    WallpaperHost.registerMediaStore();
    WallpaperHost.addPicture("DCIM", "a.png", 0xff0000);
    WallpaperHost.addPicture("DCIM", "b.jpg", 0x00ff00);
    WallpaperHost.settings().edit().putString("mbwp_pictures", "10").putString("mbwp_coll", "1")
        .putString("mbwp_bd", "0").putString("mbwp_bck", "3").putString("mbwp_bc", "1")
        .putString("mbwp_sz", "3").commit();
    final WallpaperHost host = runningScene();
    host.framesUntil(() -> host.gl.count("glTexImage2D 3553 0 6408 256 256") == 2);

    int start = host.gl.calls.size();
    host.frames(1);
    List<String> frame = host.gl.since(start);
    // Ten cards of 12 vertices, each drawn once, so no white border body.
    assertEquals(10, Collections.frequency(frame, "glDrawArrays 4 0 12"));
    assertTrue(frame.contains("glClearColor 0.0 0.0 1.0 1.0"));
    // Ten cards at sizeIndex 3: 1.6 times zoom level 1.5.
    assertEquals(2.4F, host.renderer.scale, 1e-6F);
    assertEquals(3, host.renderer.slideMode);
    // The ten shapes alternate between the two textures.
    assertTrue(frame.contains("glBindTexture 3553 1") && frame.contains("glBindTexture 3553 2"));
  }

  @Test
  public void theLayoutFollowsTheCountShapeAndBorderSettings() {
    // No context or cursor, so only drawing runs. zoomIndex 2 means zoom 1, so scale equals the
    // zoomScales entry; borderMode 2 draws each shape twice.
    MBPR renderer = new MBPR(null, null, 35, 0, 0, false, "", 0, 0, 0, 25, 2, 1, null, false, 2,
        Color.BLACK);
    GLStub gl = new GLStub();
    renderer.onSurfaceChanged(gl.gl, 480, 800);
    int[] counts = { 1, 2, 4, 10, 20, 30, 40 };
    float scale = 0F;
    for (int mode = 0; mode < 2; mode++) {
      scale = Float.MAX_VALUE;
      for (int size = 0; size < counts.length; size++) {
        // Each change of size or mode lays the shapes out again on the next frame.
        renderer.sizeIndex = size;
        renderer.modeIndex = mode;
        int start = gl.calls.size();
        renderer.onDrawFrame(gl.gl);
        assertEquals(counts[size], renderer.photoCount);
        assertTrue(renderer.scale < scale);
        scale = renderer.scale;
        // a thick border: each shape drawn white, then its picture
        assertEquals(2 * counts[size], Collections.frequency(gl.since(start),
            mode == 0 ? "glDrawArrays 4 0 36" : "glDrawArrays 4 0 12"));
      }
    }
    renderer.zoomIndex = 3;
    renderer.restoreSavedState();
    renderer.onDrawFrame(gl.gl);
    // restoreSavedState forces a new layout at zoom 1.5; the last scale, cards with 40 shapes, was
    // 0.9, so 1.35.
    assertEquals(1.5F * scale, renderer.scale, 1e-6F);
  }

  @Test
  public void aFrameIsReadBackOnlyWhenAskedAndScreenshotsAreOn() {
    MBPR renderer = new MBPR(null, null, 35, 2, 0, false, "", 0, 0, 0, 25, 2, 1, null, false, 1,
        Color.RED);
    GLStub gl = new GLStub();
    renderer.onSurfaceChanged(gl.gl, 480, 800);
    // Asked while screenshots are off: nothing is read and the request stays until cleared here.
    renderer.captureRequested = true;
    renderer.onDrawFrame(gl.gl);
    renderer.screenshotEnabled = true;
    renderer.captureRequested = false;
    renderer.onDrawFrame(gl.gl);
    assertEquals(0, gl.count("glReadPixels"));
    assertNull(renderer.screenshotBuffer);

    renderer.captureRequested = true;
    renderer.onDrawFrame(gl.gl);
    assertEquals(1, gl.count("glReadPixels"));
    assertFalse(renderer.captureRequested);
    assertEquals(480 * 800 * 4, renderer.screenshotBuffer.capacity());
    // The first byte is the red channel of the red clear colour.
    assertEquals((byte) 255, renderer.screenshotBuffer.get(0));
  }

  @Test
  public void theLoaderMakesTexturesOfTheMediaStoresPictures() throws Exception {
    WallpaperHost.registerMediaStore();
    WallpaperHost.addPicture("DCIM", "a.png", 0xff0000);
    WallpaperHost.addPicture("DCIM", "b.png", 0x00ff00);
    WallpaperHost.addPicture("Pictures", "c.jpeg", 0x0000ff);
    final WallpaperHost host = runningScene();
    host.framesUntil(() -> host.gl.count("glTexImage2D") == 3);

    assertEquals(3, host.gl.count("glTexImage2D 3553 0 6408 256 256"));
    assertEquals(host.engine.cursor, host.renderer.photoCursor);
  }

  @Test
  public void withoutAMediaProviderTheRetriesEndInStatus24() throws Exception {
    WallpaperHost host = runningScene();
    WallpaperHost.idle(11000);
    host.frames(1);

    assertEquals(24, host.renderer.statusMessage);
    // One upload: the texture is kept while the message stays.
    assertEquals(1, host.gl.count(STATUS_LINE));
  }

  @Test
  public void aFolderWithPicturesLimitsTheLoaderToIt() throws Exception {
    WallpaperHost.registerMediaStore();
    WallpaperHost.addPicture("Alarms", "a.png", 0xff0000);
    File folder = WallpaperHost.addPicture("DCIM/Camera", "b.png", 0x00ff00).getParentFile();
    WallpaperHost.addPicture("Download", "c.png", 0x0000ff);
    final WallpaperHost host = new WallpaperHost().start(false);
    WallpaperHost.change("mbwp_drctry", folder.getPath());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Success!"));
    // The trailing separator lets only files inside the folder match.
    assertEquals(folder.getPath() + "/", host.renderer.filterPrefix);

    host.acceptTerms();
    host.framesUntil(() -> host.gl.count("glTexImage2D") == 1);
    // Time for any further picture to load; none should.
    Thread.sleep(300);
    host.frames(2);
    assertEquals(1, host.gl.count("glTexImage2D"));
    // the picture loaded is the second of the media store's three: the next ones start after it
    host.renderer.handleInput(8, 0F, 0F, 0F);
    assertEquals(2, host.renderer.imageIndex);
  }

  @Test
  public void anEmptyFolderAFileAndAMissingFolderAreRejected() throws Exception {
    WallpaperHost.registerMediaStore();
    File storage = Environment.getExternalStorageDirectory();
    File empty = new File(storage, "Empty");
    empty.mkdirs();
    File file = new File(storage, "notes.txt");
    file.createNewFile();
    WallpaperHost host = runningScene();

    String[][] cases = { { empty.getPath(), "does not have any images" },
        { file.getPath(), "is not a directory" }, { storage + "/Missing", "has not been found" } };
    for (String[] folder : cases) {
      WallpaperHost.change("mbwp_drctry", folder[0]);
      assertTrue(ShadowToast.getTextOfLatestToast().contains(folder[1]));
      // Status 30 with the filter off shows all pictures.
      assertEquals(30, host.renderer.statusMessage);
      assertFalse(host.renderer.filterEnabled);
    }
    host.frames(1);
    // One upload for three rejections, since the message stays 30.
    assertEquals(1, host.gl.count(STATUS_LINE));
  }
}
