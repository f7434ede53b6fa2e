package shapes.com.miabellallc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The terms pages that lock the wallpaper until accepted (job 3). */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
  @Test
  public void acceptingTheLastPageUnlocksTheScene() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    MBPR renderer = host.renderer;
    assertTrue(renderer.wallpaperMode);
    assertEquals(512, renderer.pendingBitmap.getWidth());
    host.frames(1);
    assertTrue(renderer.paused);
    assertNull(renderer.pendingBitmap);
    assertEquals(1, host.gl.count("glTexImage2D 3553 0 6408 512 512"));

    host.tap(0.75F, 0.76F);
    assertEquals(1, host.engine.pageIndex);
    host.tap(0.25F, 0.76F);
    assertEquals(0, host.engine.pageIndex);
    host.acceptTerms();

    assertTrue(host.service.unlocked);
    assertFalse(renderer.wallpaperMode);
    assertFalse(renderer.paused);
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("iw47", 0)
        .getBoolean("al12", false));
    host.frames(1);
    assertTrue(host.gl.count("glDrawArrays 4 0 36") > 0);
    assertTrue(new WallpaperHost().startService().service.unlocked);
  }

  @Test
  public void onlyTapsInsideTheButtonBandTurnPages() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    host.tap(0.25F, 0.76F);
    host.tap(0.75F, 0.70F);
    host.tap(0.75F, 0.82F);
    host.tap(0.75F, 0.5F);
    assertEquals(0, host.engine.pageIndex);

    host.tap(0.75F, 0.71F);
    assertEquals(1, host.engine.pageIndex);
    host.tap(0.75F, 0.81F);
    assertEquals(2, host.engine.pageIndex);
    assertFalse(host.service.unlocked);
  }
}
