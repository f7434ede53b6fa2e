/*
 * Starts the MiaBellaShapes service and its engines under Robolectric, mostly through
 * WallpaperHost, and checks what start reads from two preference files, how an engine builds its
 * renderer from the settings, when frames are requested, and what destroy stores. Counters go into
 * the iw47 file before a service is started, because the service reads them when it is created.
 * Toasts are read back from ShadowToast.
 */
package shapes.com.miabellallc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The service and its engines: start, settings, redraws and destroy. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  /**
   * This is the same file the service keeps its counters in, so any values must be committed
   * before startService runs.
   */
  private final SharedPreferences counters = RuntimeEnvironment.getApplication()
      .getSharedPreferences("iw47", Context.MODE_PRIVATE);

  @Test
  public void startReadsTheTitleCountersAndLock() {
    // With 8 and 4 under these keys the service reports the ratio of 0.5 checked below, and 30
    // comes back as the minimum gap in ms.
    counters.edit().putInt("l52A", 8).putInt("f52B", 4).putLong("g52F", 30).commit();
    MiaBellaShapes service = new WallpaperHost().startService().service;

    assertEquals("Shapes 3D", service.wallpaperTitle);
    assertEquals(0.5F, service.usageRatio, 0F);
    assertEquals(30, service.minGapMs);
    // No terms acceptance is stored, so the service starts locked.
    assertFalse(service.unlocked);
    assertNotNull(service.imageLoader);
    // Nothing conflicting is installed, so start shows no toast.
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void warnsWhenTheConflictingLauncherIsInstalled() {
    PackageInfo launcher = new PackageInfo();
    launcher.packageName = "com.fede.launcher";
    // Installing a package under this name through the shadow package manager is enough for the
    // service to show its launcher warning on create.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(launcher);
    MiaBellaShapes service = new WallpaperHost().startService().service;

    assertEquals(service.launcherWarningMessage, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void anEngineBuildsTheRendererFromTheSettingsAndCountsStarts() throws Exception {
    // The settings live in a different file from the counters, and their values are strings, as
    // list preferences store them.
    SharedPreferences settings = WallpaperHost.settings();
    settings.edit().putString("mbwp_pictures", "10").putString("mbwp_coll", "1")
        .putString("mbwp_bc", "8").putString("mbwp_fp", "10").commit();
    WallpaperHost host = new WallpaperHost().start(false);

    assertEquals(3, host.renderer.sizeIndex);
    assertEquals(1, host.renderer.modeIndex);
    assertEquals(Color.RED, host.renderer.backgroundColor);
    assertEquals(2.5F, host.renderer.frameFactor, 0F);
    assertNull(ShadowToast.getLatestToast());
    // A single host start leaves the count under isc at 2 and shows no promotion toast.
    assertEquals(2, settings.getInt("isc", 0));

    // The next engine start, which takes the count to 3, shows the promotion message.
    host.service.onCreateEngine();
    assertEquals(host.service.promoMessage, ShadowToast.getTextOfLatestToast());

    // Starting from 9, the first engine start (to 10) shows nothing and the second (to 11) shows
    // the promotion again.
    settings.edit().putInt("isc", 9).commit();
    ShadowToast.reset();
    host.service.onCreateEngine();
    assertNull(ShadowToast.getLatestToast());
    host.service.onCreateEngine();
    assertEquals(host.service.promoMessage, ShadowToast.getTextOfLatestToast());
    assertEquals(11, settings.getInt("isc", 0));
  }

  @Test
  public void redrawsEveryFrameWhileVisibleAfterTheThrottleAndStopsWhenHidden() throws Exception {
    WallpaperHost host = new WallpaperHost().start(false);
    host.engine.onVisibilityChanged(false);
    // Hiding the engine and then reading the flag once clears any request made during start, so
    // the checks below see only new requests.
    host.renderRequested();

    // the usage ratio is 1: the first frame waits 110 ms after becoming visible
    host.engine.onVisibilityChanged(true);
    // Nothing is requested at the moment the engine becomes visible, and 200 ms of main-looper
    // time covers the delay.
    assertFalse(host.renderRequested());
    WallpaperHost.idle(200);
    assertTrue(host.renderRequested());
    // Once frames are running, another request comes within 40 ms, which is the host's frame time.
    WallpaperHost.idle(40);
    assertTrue(host.renderRequested());

    // A home-screen scroll also requests a frame.
    host.engine.onOffsetsChanged(0.5F, 0F, 0.25F, 0F, 0, 0);
    assertTrue(host.renderRequested());

    host.engine.onVisibilityChanged(false);
    host.renderRequested();
    // After hiding, 200 ms pass without any new request.
    WallpaperHost.idle(200);
    assertFalse(host.renderRequested());
  }

  @Test
  public void aLowUsageRatioRedrawsAtOnce() throws Exception {
    // A large value under l52A lowers the usage ratio, and the first frame is then requested as
    // soon as the engine is visible.
    counters.edit().putInt("l52A", 100).commit();
    WallpaperHost host = new WallpaperHost().start(false);
    host.engine.onVisibilityChanged(false);
    host.renderRequested();

    host.engine.onVisibilityChanged(true);
    assertTrue(host.renderRequested());
  }

  @Test
  public void destroyClosesTheCursorAndTheNextStartReadsTheStoredCounters() throws Exception {
    // A media store holding one picture gives the engine a cursor that destroy must close.
    WallpaperHost.registerMediaStore();
    WallpaperHost.addPicture("DCIM", "a.png", 0xff0000);
    WallpaperHost host = new WallpaperHost().start(false);
    Cursor cursor = host.engine.cursor;
    MBPR renderer = host.renderer;

    // a surface change 150 ms after becoming visible: the gap learned is capped at 100 ms
    host.engine.onVisibilityChanged(true);
    // The 150 ms are slept in real time rather than idled on the looper.
    Thread.sleep(150);
    host.engine.onSurfaceChanged(host.engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
    // stop destroys the engine first and then the service.
    host.stop();

    assertTrue(cursor.isClosed());
    assertTrue(renderer.disposed);
    MiaBellaShapes next = new WallpaperHost().startService().service;
    // A fresh service reads the 3 sessions and 3 surfaces that this run stored, and a gap of 100
    // rather than the 150 that was measured.
    assertEquals(3, next.sessionCount);
    assertEquals(3, next.surfaceCount);
    assertEquals(100, next.minGapMs);
  }
}
