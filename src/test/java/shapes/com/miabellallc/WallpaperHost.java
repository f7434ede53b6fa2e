/*
 * Drives the wallpaper service and an engine through the calls Android would make, feeding GL work
 * to GLStub, which records every call as a string that tests can count and search. Static helpers
 * prepare pictures and settings, and startService or start must run before the engine helpers.
 * frames runs the main looper and draws on the test thread, while touches and tap commands queue
 * work for the engine's own GL thread, which syncGL waits for.
 */
package shapes.com.miabellallc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import shapes.com.miabellallc.stubs.GLStub;
import shapes.com.miabellallc.stubs.MediaStoreStub;

import sun.misc.Unsafe;

/**
 * Hosts the wallpaper the way Android does, with Robolectric as the system: the service, an engine
 * on a 480x800 surface, made visible, and frames drawn through the GL stand-in.
 */
final class WallpaperHost {
  /**
   * These are the surface size in pixels, and touch fractions are scaled by them.
   */
  static final int WIDTH = 480, HEIGHT = 800;

  final GLStub gl = new GLStub();
  ServiceController<MiaBellaShapes> controller;
  MiaBellaShapes service;
  MiaBellaShapes.ShapeEngine engine;
  MBPR renderer;

  /** Registers the media store stand-in, as the device's media provider. */
  static void registerMediaStore() {
    Robolectric.setupContentProvider(MediaStoreStub.class, "media");
  }

  /** Writes a picture of one colour to the device's storage, in the given folder under it. */
  static File addPicture(String folder, String name, int rgb) throws Exception {
    File dir = new File(Environment.getExternalStorageDirectory(), folder);
    dir.mkdirs();
    // The image is a 320x240 block of one colour, written as PNG whatever the file name's
    // extension.
    BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 320; x++)
      for (int y = 0; y < 240; y++)
        image.setRGB(x, y, rgb);
    File file = new File(dir, name);
    ImageIO.write(image, "png", file);
    return file;
  }

  /** The settings that MBSA writes and the engine reads. */
  static SharedPreferences settings() {
    // This is the file name the service uses, so values written here are the ones the engine
    // reads.
    return RuntimeEnvironment.getApplication().getSharedPreferences(MiaBellaShapes.PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** Changes a setting once the engine takes changes again (200 ms after the last). */
  static void change(String key, String value) throws InterruptedException {
    // 210 ms leaves a margin over the 200 ms window.
    Thread.sleep(210);
    settings().edit().putString(key, value).commit();
  }

  WallpaperHost startService() {
    // create runs only the service's onCreate; engines are made by start.
    controller = Robolectric.buildService(MiaBellaShapes.class).create();
    service = controller.get();
    return this;
  }

  /** Starts the service if needed, then an engine on a visible surface. */
  WallpaperHost start(boolean preview) throws Exception {
    // An existing service is reused, so a test can store counters, start the service and then add
    // engines to it.
    if (service == null)
      startService();
    engine = (MiaBellaShapes.ShapeEngine) service.onCreateEngine();
    renderer = engine.wallpaperRenderer;

    // the system hands the engine a wrapper that tells whether it is a preview
    java.lang.reflect.Field field = Unsafe.class.getDeclaredField("theUnsafe");
    field.setAccessible(true);
    // allocateInstance builds the wrapper without running its constructor, so mIsPreview is its
    // only field set; the engine's isPreview reads it through mIWallpaperEngine.
    Object wrapper = ((Unsafe) field.get(null)).allocateInstance(
        Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
    ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
    ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);

    SurfaceHolder holder = engine.getSurfaceHolder();
    // The calls follow the system's order (create, surface created, surface changed, then
    // visible), and each engine surface call is followed by the matching renderer call on the
    // recording GL.
    engine.onCreate(holder);
    engine.onSurfaceCreated(holder);
    renderer.onSurfaceCreated(gl.gl, null);
    engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT);
    renderer.onSurfaceChanged(gl.gl, WIDTH, HEIGHT);
    engine.onVisibilityChanged(true);
    return this;
  }

  /** Runs the main looper for a frame's time and draws a frame, count times. */
  void frames(int count) {
    for (int i = 0; i < count; i++) {
      // Idling 40 ms lets posted work run, as during a frame's time, before the draw.
      idle(40);
      renderer.onDrawFrame(gl.gl);
    }
  }

  /** Draws frames, letting the loader's thread run between them, until done holds (5 s at most). */
  void framesUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
    // If done never holds, the loop just ends after about 250 rounds, and the caller's asserts
    // then fail; the sleeps give background threads real time to run.
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      frames(1);
    }
  }

  static void idle(long ms) {
    // This advances the main looper's clock and runs whatever falls due, without sleeping the test
    // thread.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Waits until the GL thread has run the events queued so far. */
  void syncGL() throws InterruptedException {
    final CountDownLatch done = new CountDownLatch(1);
    // Queued events run in order, so once this one has run, every earlier one has too.
    engine.queueEvent(new Runnable() {
      @Override
      public void run() {
        done.countDown();
      }
    });
    // A 5 s timeout returns without an error, and the caller then reads whatever state exists.
    done.await(5, TimeUnit.SECONDS);
  }

  /** Whether the engine asked the GL view for a frame since the last call. */
  boolean renderRequested() {
    // This reads the flag the GL thread sets when a render is requested, then clears it so each
    // call reports only new requests.
    Object thread = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "surfaceView"),
        "mGLThread");
    boolean requested = ReflectionHelpers.<Boolean>getField(thread, "mRequestRender");
    ReflectionHelpers.setField(thread, "mRequestRender", false);
    return requested;
  }

  /** The camera of the next frame: its distance, tilt and turn. */
  float[] camera() {
    // The frame is drawn to find its first z translate: for "glTranslatef 0.0 0.0 -10.0" the
    // distance is 10. The next two calls give the tilt and the turn from their second word.
    int start = gl.calls.size();
    renderer.onDrawFrame(gl.gl);
    List<String> frame = gl.since(start);
    int i;
    // The search has no bound, so a frame without such a translate ends in an index error.
    for (i = 0; !frame.get(i).startsWith("glTranslatef 0.0 0.0 "); i++)
      ;
    return new float[] { -Float.parseFloat(frame.get(i).split(" ")[3]),
        Float.parseFloat(frame.get(i + 1).split(" ")[1]), Float.parseFloat(frame.get(i + 2).split(" ")[1]) };
  }

  /** A touch event with one or two pointers at (x, y) pairs given as fractions of the view. */
  void touch(int action, float... xy) {
    // There are two values per pointer, and pointer ids run from 0.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      // For example, x 0.5 becomes 240 pixels and y 0.5 becomes 400.
      coords[i].x = xy[2 * i] * WIDTH;
      coords[i].y = xy[2 * i + 1] * HEIGHT;
    }
    MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1F, 1F,
        0, 0, 0, 0);
    engine.onTouchEvent(event);
    // The event is recycled as soon as the engine returns.
    event.recycle();
  }

  void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  /** Pages through the terms with Next, Next and Accept. */
  void acceptTerms() {
    // Taps the right half of the button band once per page, starting on page 0.
    for (int page = 0; page < MBEU.pageCount; page++)
      tap(0.75F, 0.76F);
  }

  void stop() {
    // The engine is destroyed first, then the service.
    engine.onDestroy();
    controller.destroy();
  }
}
