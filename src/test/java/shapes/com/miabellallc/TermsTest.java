/*
 * Checks the terms pages that keep the scene locked. Until the last page is accepted, the renderer
 * shows a page bitmap and stays paused. MBEU draws each page's title, page number and buttons
 * inside one horizontal band, and only taps within that band turn pages. Acceptance is stored as
 * al12 in the iw47 file, so a later service starts unlocked.
 */
package shapes.com.miabellallc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The terms pages that lock the wallpaper until accepted. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
  @Test
  public void acceptingTheLastPageUnlocksTheScene() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    MBPR renderer = host.renderer;
    // Until acceptance the renderer is in wallpaper mode, with a 512-wide page bitmap waiting to
    // be uploaded.
    assertTrue(renderer.wallpaperMode);
    assertEquals(512, renderer.pendingBitmap.getWidth());
    // The first frame uploads the page exactly once, drops the pending bitmap and pauses the
    // renderer.
    host.frames(1);
    assertTrue(renderer.paused);
    assertNull(renderer.pendingBitmap);
    assertEquals(1, host.gl.count("glTexImage2D 3553 0 6408 512 512"));

    // The right half of the band is Next and the left half is Back.
    host.tap(0.75F, 0.76F);
    assertEquals(1, host.engine.pageIndex);
    host.tap(0.25F, 0.76F);
    assertEquals(0, host.engine.pageIndex);
    // acceptTerms taps the right half once per page, starting from page 0.
    host.acceptTerms();

    assertTrue(host.service.unlocked);
    assertFalse(renderer.wallpaperMode);
    assertFalse(renderer.paused);
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("iw47", Context.MODE_PRIVATE)
        .getBoolean("al12", false));
    host.frames(1);
    // Once unlocked, a frame issues glDrawArrays calls of 36 vertices.
    assertTrue(host.gl.count("glDrawArrays 4 0 36") > 0);
    // A new service reads the stored acceptance.
    assertTrue(new WallpaperHost().startService().service.unlocked);
  }

  @Test
  public void eachPageDrawsItsNumberAndButtonsInTheTapBand() {
    // MBEU can be drawn on its own at the surface size, and its canvas is inspected through
    // Robolectric's legacy canvas shadow.
    MBEU pages = new MBEU("Shapes 3D");
    for (int page = 0; page < 3; page++) {
      pages.drawPage(page, 480, 800);
      ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) Shadow.extract(pages.canvas);
      List<String> texts = new ArrayList<String>();
      for (int i = 0; i < canvas.getTextHistoryCount(); i++)
        texts.add(canvas.getDrawnTextEvent(i).text);
      assertTrue(texts.containsAll(Arrays.asList("Shapes 3D", "Page " + (page + 1) + " of 3")));
      assertEquals(page > 0, texts.contains("Back"));
      assertEquals(page == 2, texts.contains("Accept"));
      assertEquals(page < 2, texts.contains("Next"));
      // There is one rect per button: Next or Accept alone on the first page, plus Back on the
      // other pages.
      assertEquals(page > 0 ? 2 : 1, canvas.getRectPaintHistoryCount());
      for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
        // On an 800-pixel height the band runs from 560 to 656 pixels, which is 0.70 to 0.82 of
        // the height.
        assertEquals(560F, canvas.getDrawnRect(i).top, 0.01F);
        assertEquals(656F, canvas.getDrawnRect(i).bottom, 0.01F);
      }
    }
  }

  @Test
  public void onlyTapsInsideTheButtonBandTurnPages() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    // A left tap on the first page (which has no Back), taps on the band's two edges at 0.70 and
    // 0.82, and a mid-screen tap all leave the page at 0.
    host.tap(0.25F, 0.76F);
    host.tap(0.75F, 0.70F);
    host.tap(0.75F, 0.82F);
    host.tap(0.75F, 0.5F);
    assertEquals(0, host.engine.pageIndex);

    // Taps just inside the edges, at 0.71 and 0.81, do turn pages.
    host.tap(0.75F, 0.71F);
    assertEquals(1, host.engine.pageIndex);
    host.tap(0.75F, 0.81F);
    assertEquals(2, host.engine.pageIndex);
    assertFalse(host.service.unlocked);
  }
}
