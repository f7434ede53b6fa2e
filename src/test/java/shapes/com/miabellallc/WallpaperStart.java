/*
 * Runs a whole wallpaper session with three pictures on storage and prints, rather than asserts,
 * what each stage shows. The stages are the locked start and its terms page, acceptance, the scene
 * built from the media store's pictures, one frame's GL calls, the toasts shown, and the counters
 * stored on stop.
 */
package shapes.com.miabellallc;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the wallpaper as Android would (see README) and prints what it shows. Run with
 * mvn -q test -Dtest=WallpaperStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
  /**
   * This is how GLStub records a picture upload: pictures become 256-pixel textures, unlike the
   * 512-pixel terms page.
   */
  private static final String PICTURE_TEXTURE = "glTexImage2D 3553 0 6408 256 256";

  @Test
  public void run() throws Exception {
    WallpaperHost.registerMediaStore();
    WallpaperHost.addPicture("DCIM", "red.png", 0xff0000);
    WallpaperHost.addPicture("DCIM", "green.png", 0x00ff00);
    // The Pictures folder and the .jpg name still receive a PNG image.
    WallpaperHost.addPicture("Pictures", "blue.jpg", 0x0000ff);

    WallpaperHost host = new WallpaperHost().start(false);
    MBPR renderer = host.renderer;
    System.out.println("Wallpaper: " + host.service.wallpaperTitle + ", surface "
        + WallpaperHost.WIDTH + "x" + WallpaperHost.HEIGHT + ", terms accepted: " + host.service.unlocked);
    host.frames(2);
    System.out.println("Terms page " + (host.engine.pageIndex + 1) + " of " + MBEU.pageCount
        + " shown: " + renderer.wallpaperMode);

    host.acceptTerms();
    System.out.println("After Next, Next, Accept: terms accepted: " + host.service.unlocked);

    // Frames are drawn until all three pictures have been uploaded.
    host.framesUntil(() -> host.gl.count(PICTURE_TEXTURE) == 3);
    // The call count is taken before one frame, so that frame's calls can be read on their own.
    int before = host.gl.calls.size();
    host.frames(1);
    System.out.println("Scene: " + renderer.photoCount + " " + (renderer.modeIndex == 0 ? "cubes" : "cards")
        + " of edge " + renderer.scale + ", background mode " + renderer.slideMode
        + ", clear colour #" + Integer.toHexString(renderer.backgroundColor));
    System.out.println("Pictures from the media store made textures: " + host.gl.count(PICTURE_TEXTURE)
        + "; one frame made " + (host.gl.calls.size() - before) + " GL calls, "
        + host.gl.since(before).stream().filter(c -> c.startsWith("glDrawArrays 4")).count()
        + " of them shape draws");
    System.out.println("Toasts: " + ShadowToast.shownToastCount()
        + (ShadowToast.getTextOfLatestToast() == null ? "" : ", last: " + ShadowToast.getTextOfLatestToast().trim()));
    host.stop();
    // The counters are printed after stop, because destroy is when they are written.
    System.out.println("Stopped; usage counters stored: " + host.service.getSharedPreferences("iw47", Context.MODE_PRIVATE).getAll());
  }
}
