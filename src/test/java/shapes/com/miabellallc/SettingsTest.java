/*
 * Drives the MBSA settings screen and direct preference writes against a running engine. It checks
 * that each choice reaches the renderer, that a change coming sooner than 200 ms after the
 * previous one is ignored, and that choosing the promotion opens MBPA. Every write that should
 * take effect is preceded by a wait of just over 200 ms.
 */
package shapes.com.miabellallc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen, the engine's response to it, and the promotion screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * These are the preference keys the settings screen must contain.
   */
  private static final String[] KEYS = { "mbwp_pictures", "mbwp_bck", "mbwp_bc", "mbwp_sz",
      "mbwp_sp", "mbwp_bd", "mbwp_sc", "mbwp_coll", "mbwp_fp", "mbwp_drctry", "mbwp_pr" };

  @Test
  public void theSettingsScreenListsEverySettingAndTheEngineAppliesAChoice() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    MBSA screen = Robolectric.setupActivity(MBSA.class);
    for (String key : KEYS)
      assertNotNull(key, screen.findPreference(key));
    // The background colour list offers 18 choices.
    assertEquals(18, ((ListPreference) screen.findPreference("mbwp_bc")).getEntries().length);

    // Waiting past the 200 ms window lets the engine apply the change that follows.
    Thread.sleep(210);
    ((ListPreference) screen.findPreference("mbwp_pictures")).setValue("20");
    assertEquals("20", WallpaperHost.settings().getString("mbwp_pictures", null));
    // Setting the value through the preference stores it, and the engine reacts to the stored
    // value: 20 pictures give size index 4.
    assertEquals(4, host.renderer.sizeIndex);
  }

  @Test
  public void aSizeChoiceResizesTheShapesOnScreen() throws Exception {
    WallpaperHost.settings().edit().putString("mbwp_pictures", "1").commit();
    WallpaperHost host = new WallpaperHost().start(false);
    // The terms must be accepted and one frame drawn before scale holds the size of the shapes on
    // screen.
    host.acceptTerms();
    host.frames(1);
    float scale = host.renderer.scale;

    WallpaperHost.change("mbwp_sz", "3");
    // Size choice 3 makes the shapes 1.5 times the scale measured before the change.
    assertEquals(1.5F * scale, host.renderer.scale, 1e-6F);
  }

  @Test
  public void aChangeWithin200msIsDroppedAndAnUnchangedCountReturnsEarly() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    WallpaperHost.change("mbwp_sp", "3");
    assertEquals(3, host.renderer.speedIndex);
    // This write comes without a wait, inside the 200 ms window, so the speed stays at 3.
    WallpaperHost.settings().edit().putString("mbwp_sp", "0").commit();
    assertEquals(3, host.renderer.speedIndex);

    // "7" is no listed count and stands for the default, the 4 already shown
    host.engine.retryCount = 7;
    WallpaperHost.change("mbwp_pictures", "7");
    // An unchanged count returns before retryCount is touched, so the marker value 7 survives.
    assertEquals(7, host.engine.retryCount);
    WallpaperHost.change("mbwp_pictures", "2");
    // 2 pictures give size index 1, and the rebuild lowers retryCount below the marker.
    assertEquals(1, host.renderer.sizeIndex);
    assertTrue(host.engine.retryCount < 7);
  }

  @Test
  public void choosingThePromotionOpensItsScreenWhichCloses() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    MBSA screen = Robolectric.setupActivity(MBSA.class);
    // Waiting past the window before choosing the promotion lets the engine act on the choice.
    Thread.sleep(210);
    ((ListPreference) screen.findPreference("mbwp_pr")).setValue("0");

    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MBPA.class.getName(), started.getComponent().getClassName());
    // After the choice, the stored value reads 1 even though 0 was set.
    assertEquals("1", WallpaperHost.settings().getString("mbwp_pr", null));

    // The promotion screen is built from the very intent that was started.
    MBPA promotion = Robolectric.buildActivity(MBPA.class, started).setup().get();
    // The content view's first child is the layout, and that layout's first child shows the
    // promotion message, trimmed.
    ViewGroup content = (ViewGroup) ((ViewGroup) promotion.findViewById(android.R.id.content))
        .getChildAt(0);
    assertEquals(host.service.promoMessage.trim(), ((TextView) content.getChildAt(0)).getText());
    // The close button finishes the screen.
    promotion.findViewById(R.id.close).performClick();
    assertTrue(promotion.isFinishing());
  }
}
