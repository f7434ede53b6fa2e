/*
 * Runs an OpenGL live wallpaper service whose engine turns settings, touch gestures and tap
 * commands into field writes and queued calls on a renderer object, and drives its redraw loop.
 * The service loads persisted counters in onCreate. Each engine that onCreateEngine builds creates
 * the renderer, applies every preference by calling onSharedPreferenceChanged with a null key, and
 * then keeps listening for changes. Visibility and surface callbacks update the counters that gate
 * scheduleRedraw, which requests renders on a Handler at frameDelayMs intervals while visible.
 * Until the unlock flag is stored, a touch in a band of the screen steps through pages drawn by
 * imageLoader, and with screenshots enabled four quick taps save the rendered frame as a JPEG on
 * external storage.
 */
package shapes.com.miabellallc;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MiaBellaShapes extends MBWS {
  /**
   * Starting frame rate, and the reference for frameFactor in onSharedPreferenceChanged: at 25 fps
   * the factor is 1, at 10 fps it is 25 / 10 = 2.5.
   */
  protected static final float DEFAULT_FPS = 25F;
  /**
   * Tap codes go to handleInput in the same int argument as the DIRECTION_ codes, so the two sets
   * must not share values (0–4 against 7–9).
   */
  protected static final int TAP_SINGLE = 7;
  protected static final int TAP_DOUBLE = 8;
  protected static final int TAP_TRIPLE = 9;
  /**
   * Used both as the gesture code passed to handleInput and as the swipe state held in
   * ShapeEngine.direction; DIRECTION_NONE means no swipe is in progress.
   */
  protected static final int DIRECTION_UP = 0;
  protected static final int DIRECTION_DOWN = 1;
  protected static final int DIRECTION_RIGHT = 2;
  protected static final int DIRECTION_LEFT = 3;
  protected static final int DIRECTION_NONE = 4;
  /**
   * Largest gap in milliseconds between a tap and the stamp of the previous stage for the tap to
   * advance to the next stage.
   */
  protected static final long DOUBLE_TAP_WINDOW_MS = 600;

  protected final boolean touchEnabled = true;

  /**
   * Settings file read by each engine and watched through its change listener; it also holds the
   * engine start counter "isc".
   */
  public static final String PREFS_NAME = "fg41re";

  // redraws after becoming visible are throttled only when the usage ratio
  // is at or above this value
  protected final float minUsageRatio = 0.25F;

  protected final String saveErrorMessage = "Error: Could not save image to device storage.";
  protected final String savedMessage = "Image saved. File name: ";
  protected final String conflictingLauncherPackage = "com.fede.launcher";
  protected final String launcherWarningMessage = "Warning: You appear to have Launcher Pro installed. There have been reports of Launcher Pro conflicting with 3D live wallpapers such as this one.";
  protected final String savingMessage = "Saving screen image...";
  /**
   * Matched as a substring of the chosen picture directory, so it needs no leading slash; when the
   * same path under sdcardAltPath exists, that path is used instead.
   */
  protected final String sdcardPath = "mnt/sdcard";
  protected final String sdcardAltPath = "storage/sdcard0";
  /**
   * Starts with a slash because it is appended straight to the external storage root string.
   */
  protected final String fileNamePrefix = "/Shapes3D_";
  protected final String fileUriPrefix = "file://";
  /**
   * Preference keys; onSharedPreferenceChanged compares the changed key against each of them
   * without regard to case.
   */
  protected final String picturesPrefKey = "mbwp_pictures";
  protected final String backgroundPrefKey = "mbwp_bck";
  protected final String bgColorPrefKey = "mbwp_bc";
  protected final String sizePrefKey = "mbwp_sz";
  protected final String speedPrefKey = "mbwp_sp";
  protected final String borderPrefKey = "mbwp_bd";
  protected final String screenshotPrefKey = "mbwp_sc";
  protected final String collectionPrefKey = "mbwp_coll";
  protected final String fpsPrefKey = "mbwp_fp";
  protected final String directoryPrefKey = "mbwp_drctry";
  protected final String promoPrefKey = "mbwp_pr";
  protected final String promoMessage = "\nDownload 3D Pictures Live Wallpaper PRO for major enhancements!\n";
  protected final String[] imageExtensions = { ".png", ".jpg", ".jpeg", ".PNG", ".JPG", ".JPEG" };

  /**
   * frameDelayMs is always derived from fps by updateFrameDelay and is the delay between redraws
   * in scheduleRedraw.
   */
  int sdkVersion, imageCount, frameDelayMs;
  boolean hasImages, unlocked;
  String wallpaperTitle, pictureDir;
  MBEU imageLoader;
  Context appContext;
  ContentResolver contentResolver;
  int imageIndex, initialMaxLevel;

  /**
   * Column list for the MediaStore image query; kept on the service so loadCursor can repeat the
   * query with the same columns.
   */
  String[] projection;
  /**
   * Set by the directory check in onSharedPreferenceChanged and cleared again at its end, once the
   * renderer has been given status 30.
   */
  boolean directoryInvalid = false;
  File[] imageFiles = null;
  boolean pendingRefresh = false;

  /**
   * Share of visibility sessions that also saw a surface change, clamped to 0..1; scheduleRedraw
   * holds off the first redraws only when this is at least minUsageRatio.
   */
  float usageRatio;
  /**
   * Stamped when the engine becomes visible and reset to 0 in onSurfaceChanged; with 0 the elapsed
   * time in scheduleRedraw is the whole clock value, so no hold-off applies.
   */
  long lastVisibleTime;
  int fps;
  /**
   * Both counters and minGapMs are stored in onDestroy and read back in onCreate, so they
   * accumulate across service lifetimes.
   */
  int surfaceCount, sessionCount;
  /**
   * Largest observed delay below 300 ms between becoming visible and a surface change, capped at
   * 100 ms; scheduleRedraw waits at least this long after becoming visible.
   */
  long minGapMs;

  /**
   * Flooring sessionCount at 1 keeps the division defined; for example 3 surface changes over 10
   * sessions gives 0.3, which is at or above 0.25, so throttling stays on.
   */
  private void updateUsageRatio() {
    if (sessionCount < 1)
      sessionCount = 1;
    usageRatio = (float) surfaceCount / sessionCount;

    if (usageRatio < 0)
      usageRatio = 0;

    if (usageRatio > 1)
      usageRatio = 1;
  }

  private void updateFrameDelay() {
    // For example 25 fps gives 1000 / 25 = 40 ms, and 15 fps gives 66.67, rounded to 67 ms.
    frameDelayMs = Math.round(1000F / fps);
  }

  public MiaBellaShapes() {
    // Copies the static page count once, at construction.
    initialMaxLevel = MBEU.pageCount;
    lastVisibleTime = 0;

    // Used until the fps preference is read when the engine applies its settings.
    fps = Math.round(DEFAULT_FPS);
    updateFrameDelay();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    contentResolver = getContentResolver();
    appContext = getApplicationContext();
    sdkVersion = Build.VERSION.SDK_INT;

    Resources res = appContext.getResources();
    wallpaperTitle = res.getString(R.string.mb4536ba91);

    imageIndex = 0;
    hasImages = false;
    imageCount = 0;

    // Counters and the unlock flag live in a separate private file from the settings file; the
    // defaults 1, 1 and 0 give a usage ratio of 1 on the first run.
    SharedPreferences settings = appContext.getSharedPreferences("iw47",
        Context.MODE_PRIVATE);
    unlocked = settings.getBoolean("al12", false);
    sessionCount = settings.getInt("l52A", 1);
    surfaceCount = settings.getInt("f52B", 1);
    minGapMs = settings.getLong("g52F", 0);

    // The page loader is only needed while locked; onSurfaceChanged creates it again if it is
    // null.
    if (!unlocked)
      imageLoader = new MBEU(wallpaperTitle);

    updateUsageRatio();
    
    PackageManager packageManager = appContext.getPackageManager();
    boolean isInstalled = true;
    
    // getPackageInfo throws NameNotFoundException when the package is absent, so isInstalled stays
    // true only when the package is found.
    try {
      packageManager.getPackageInfo(conflictingLauncherPackage, 0);
    } catch (PackageManager.NameNotFoundException e) {
      isInstalled = false;
    }
    
    if (isInstalled)
    {
      if (appContext != null)
      {
        Toast toast = Toast.makeText(appContext, launcherWarningMessage,
          Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    }   
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Writing the counters back lets the next onCreate continue from them; commit writes
    // synchronously before the process may end.
    SharedPreferences settings = appContext.getSharedPreferences("iw47",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("l52A", sessionCount);
    editor.putInt("f52B", surfaceCount);
    editor.putLong("g52F", minGapMs);
    editor.commit();

    System.gc();
  }

  @Override
  public WallpaperService.Engine onCreateEngine() {
    // Every call returns a new engine, and all engines share the service-level fields such as fps,
    // usageRatio, imageIndex and the counters.
    return new ShapeEngine();
  }

  /**
   * One engine per wallpaper instance: it owns the renderer, its redraw Handler loop, the
   * preference listener, touch tracking and the media cursor.
   */
  class ShapeEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener
  {
    private final Handler handler = new Handler();
    /**
     * scheduleRedraw posts this runnable again each time it runs, so it forms the redraw loop;
     * removing its callbacks stops the loop.
     */
    private final Runnable scheduleRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        scheduleRedraw();
      }
    };

    /**
     * Index 2 is the renderer index for the stored picture count value "4".
     */
    int defaultPictureCountIndex = 2;
    int otherXIndex, otherYIndex, pictureCountIndex = defaultPictureCountIndex;
    /**
     * A move is acted on only once this many milliseconds have passed since the last down; in
     * preview an up within this time of the last down counts as a tap.
     */
    long swipeTimeoutMs = 150;
    /**
     * With speedFactor 0.0002, a swipe must cover more than 0.0002 × (110 − 50) = 0.012 of the
     * normalized screen before it is reported.
     */
    int sensitivity = 50;
    float dragDeltaX = 0.0F;
    float dragDeltaY = 0.0F;
    float yTravel, xMove, otherXMove;
    float xTravel, otherXTravel, yMove, otherYMove;
    float otherYTravel;
    boolean moveSelected;
    MBPR wallpaperRenderer;
    private volatile boolean visible;
    private volatile boolean destroyed = false;
    /**
     * Set when a one-finger drag is handled so the next COMMAND_TAP in onCommand is swallowed
     * instead of counted as a tap.
     */
    boolean skipTap = false;
    /**
     * Index 0 and 1 hold the first and second pointer; positions are divided by the surface size,
     * so they run from 0 to 1 across the screen.
     */
    float[] touchX = new float[2], touchY = new float[2],
            historyX = new float[2], historyY = new float[2],
            lastX = new float[2], lastY = new float[2];
    /**
     * 0 means no finger recorded, 1 a single finger, 2 two fingers; moves are ignored while it is
     * 0.
     */
    int touchState = 0;
    long startTime = System.currentTimeMillis(), currentTime = startTime,
        // used for determining single, double, and triple taps
        lastSingleTap = startTime, lastDoubleTap = startTime, lastTripleTap = startTime;
    long tapTime;
    float swipeDistance;
    int direction = DIRECTION_NONE;
    float speedFactor = 0.0002F;

    /**
     * Time of the last preference callback, used to drop callbacks that arrive within 200 ms of
     * the previous one.
     */
    long lastPrefChangeTime = 0;
    Cursor cursor;
    SharedPreferences preferences;

    public ShapeEngine() {
      super();

      // mark touch positions as unset
      for (int i = 0; i < 2; i++) {
        touchX[i] = -99F;
        touchY[i] = -99F;
        lastX[i] = -99F;
        lastY[i] = -99F;
      }

      // Stored on the service field so later queries in loadCursor reuse the same column list.
      projection = new String[] { MediaStore.Images.Media._ID,
          MediaStore.Images.Media.DATA,
          MediaStore.Images.Media.ORIENTATION,
          MediaStore.Images.Media.DATA, };

      // A failed query leaves cursor null; loadCursor later queries again and retries every 200 ms
      // until it gets an open cursor.
      try {
        cursor = contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
            null, null, null);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // retryCount must start at 0 before onSharedPreferenceChanged calls waitForImages at the end
      // of this constructor.
      retryCount = 0;
      
      // The renderer constructor below reads these fields, so the defaults must be set first; the
      // preference pass at the end then overwrites them with stored values.
      resetDefaults();

      // The renderer receives the current values once; later setting changes reach it through
      // direct field writes in onSharedPreferenceChanged.
      wallpaperRenderer = new MBPR(appContext,
          contentResolver, sdkVersion, pictureCountIndex, imageIndex,
          hasImages, pictureDir, imageCount, backgroundMode,
          collectionMode, fps, sizeMode, speedMode, cursor,
          screenshotEnabled, borderMode, backgroundColor);

      setTouchEventsEnabled(true);

      setRenderer(wallpaperRenderer);
      // In this mode frames are drawn only when requestRender is called, which scheduleRedraw does
      // on each pass of its loop.
      setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

      preferences = MiaBellaShapes.this.getSharedPreferences(
          PREFS_NAME, Context.MODE_PRIVATE);
      // A promo toast shows when the stored count is 2 or a multiple of 10; the first engine reads
      // 1, shows nothing and stores 2, so the next one shows it.
      int numOfStarts = preferences.getInt("isc", 1);

      if (numOfStarts == 2 || numOfStarts % 10 == 0) {
        showToast(promoMessage, Toast.LENGTH_LONG);
      }

      numOfStarts++;
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("isc", numOfStarts);
      editor.commit();

      // Registered before the initial pass; the null key in that pass makes every settings block
      // run, because each one checks key == null.
      preferences.registerOnSharedPreferenceChangeListener(this);

      // apply current settings
      onSharedPreferenceChanged(preferences, null);
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
      // Stored for scheduleRedraw and onTouchEvent, which only act while it is true.
      this.visible = visible;

      if (visible) {
        // Stamped so onSurfaceChanged can measure the delay to the surface change and
        // scheduleRedraw can hold off the first redraws.
        lastVisibleTime = System.currentTimeMillis();

        if (wallpaperRenderer != null) {
          // Any photo selection from before the wallpaper was hidden is dropped.
          wallpaperRenderer.hasSelection = false;
          wallpaperRenderer.randomizeVelocities();
        }

        scheduleRedraw();
        // Each time the wallpaper becomes visible counts as a session; the ratio falls when
        // surface changes happen in fewer sessions.
        sessionCount++;
        updateUsageRatio();
      } else {
        // Stops the redraw loop while hidden; becoming visible again restarts it through
        // scheduleRedraw.
        handler.removeCallbacks(scheduleRunnable);
      }
    }

    int surfaceWidth, surfaceHeight;
    int maxLevel, pageIndex;

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
        int height) {
      super.onSurfaceChanged(holder, format, width, height);
      surfaceHeight = height;
      surfaceWidth = width;

      // Nothing happens after onDestroy has set destroyed or cleared the renderer.
      if (wallpaperRenderer != null && !destroyed) {
        // check for unlock button
        if (!unlocked) {
          if (imageLoader == null)
            imageLoader = new MBEU(wallpaperTitle);

          // Each surface change restarts the locked pages from the first page at the new surface
          // size.
          maxLevel = MBEU.pageCount;
          pageIndex = 0;
          loadCurrentImage();
        } else {
          // Once unlocked, the renderer leaves the page display and shows the scene.
          wallpaperRenderer.wallpaperMode = false;
        }

        surfaceCount++;
        updateUsageRatio();

        // determine minimum time between showing the surface and calling
        // redraw.
        long now = System.currentTimeMillis();
        // For example, visible at t and surface changed at t + 80 gives diff 80, which raises a
        // minGapMs of 0 to 80; diff 250 is capped to 100; diffs of 0 or less, or 300 and more, are
        // ignored.
        long diff = now - lastVisibleTime;

        if (diff < 300 && diff > 0)
          if (diff > minGapMs) {
            minGapMs = diff;

            if (minGapMs > 100)
              minGapMs = 100;
          }

        // Zeroing it makes later diffs huge, so a second surface change in the same session does
        // not feed minGapMs, and scheduleRedraw no longer holds off.
        lastVisibleTime = 0;

        scheduleRedraw();
      }
    }

    /**
     * Needs a non-null imageLoader: drawPage fills imageLoader.bitmap at surface size, the copy
     * scaled to 512×512 becomes the renderer's pending bitmap, and the large source is recycled at
     * once.
     */
    private void loadCurrentImage() {
      imageLoader.drawPage(pageIndex, surfaceWidth, surfaceHeight);

      wallpaperRenderer.pendingBitmap = Bitmap.createScaledBitmap(
          imageLoader.bitmap, 512, 512, true);
      imageLoader.bitmap.recycle();
      imageLoader.bitmap = null;
      imageLoader.canvas = null;
      System.gc();

      // Clearing textureCreated tells the renderer the pending bitmap has not been made into a
      // texture yet.
      wallpaperRenderer.textureCreated = false;
      wallpaperRenderer.wallpaperMode = true;
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
      super.onSurfaceCreated(surfaceHolder);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);
    }

    @Override
    public void onDestroy() {
      // Set first so queued runnables, toasts and retry loops that check destroyed stop as early
      // as possible.
      destroyed = true;
      if (wallpaperRenderer != null)
        wallpaperRenderer.disposed = true;

      super.onDestroy();
      visible = false;
      handler.removeCallbacks(scheduleRunnable);
      // Without this the listener would keep calling into a dead engine when settings change.
      preferences.unregisterOnSharedPreferenceChangeListener(this);

      if (wallpaperRenderer != null) {
        // The loader is stopped before the reference is cleared; queued GL runnables check for
        // null and skip their call.
        wallpaperRenderer.stopLoader();
        wallpaperRenderer = null;
      }

      // The cursor is closed only if still open and the reference is always cleared, so a later
      // loadCursor would query again.
      if (cursor != null) {
        if (!cursor.isClosed())
          cursor.close();

        cursor = null;
      }
      System.gc();
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
        float yOffsetStep, int xPixelOffset, int yPixelOffset) {
      // Home screen scrolling restarts the redraw loop at once instead of waiting for the next
      // scheduled pass.
      scheduleRedraw();
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
        boolean resultRequested) {

      // Preview is excluded because handleTouch detects taps there itself; taps are also ignored
      // while hidden or after destruction.
      if (!destroyed && wallpaperRenderer != null && visible && !isPreview()) {
        if (action.equalsIgnoreCase(WallpaperManager.COMMAND_TAP)) {
          // Consumes exactly one tap after a drag, then resets.
          if (skipTap)
            skipTap = false;
          else {
            long tapTime = System.currentTimeMillis();

            // Four taps, each within 600 ms of the one before, walk single → double → triple →
            // this branch. lastTripleTap is set only on a triple tap with screenshots enabled, so a
            // screenshot needs that setting plus four quick taps. Resetting a stamp to startTime
            // pushes it outside the window.
            if (tapTime - lastTripleTap < DOUBLE_TAP_WINDOW_MS) {
              lastTripleTap = lastDoubleTap = lastSingleTap = startTime;

              if (screenshotEnabled) {
                // Zeroed before the capture is requested.
                wallpaperRenderer.idleResumeTime = 0;
                showToast(savingMessage, Toast.LENGTH_SHORT);
                saveScreenshot();
              }
            } else if (tapTime - lastDoubleTap < DOUBLE_TAP_WINDOW_MS) {
              // Without screenshots the fourth tap cannot occur, so the stamps are reset and the
              // next tap starts again as a single tap.
              if (screenshotEnabled)
                lastTripleTap = tapTime;
              else
                lastTripleTap = lastDoubleTap = lastSingleTap = startTime;

              // Runs on the GL thread and reads touchX[0] and touchY[0] when it executes, so it
              // uses the latest touch position at that moment.
              queueEvent(new Runnable() {
                @Override
                public void run() {
                  if (wallpaperRenderer != null)
                    wallpaperRenderer.handleInput(TAP_TRIPLE, 0, touchX[0],
                        touchY[0]);
                }
              });
            } else if (tapTime - lastSingleTap < DOUBLE_TAP_WINDOW_MS) {
              // Opens the window for a triple tap and closes the screenshot window.
              lastDoubleTap = tapTime;
              lastTripleTap = startTime;

              queueEvent(new Runnable() {
                @Override
                public void run() {
                  if (wallpaperRenderer != null)
                    wallpaperRenderer.handleInput(TAP_DOUBLE, 0,
                        touchX[0], touchY[0]);
                }
              });
            } else {
              lastSingleTap = tapTime;
              lastDoubleTap = lastTripleTap = startTime;

              queueEvent(new Runnable() {
                @Override
                public void run() {
                  if (wallpaperRenderer != null)
                    wallpaperRenderer.handleInput(TAP_SINGLE, 0,
                        touchX[0], touchY[0]);
                }
              });
            }
          }
        }
      }

      // No result bundle is returned for any command.
      return null;
    }

    boolean screenshotEnabled;
    int sizeMode, speedMode, collectionMode, backgroundMode, backgroundColor,
        borderMode;

    /**
     * These values match the defaults used for each key in onSharedPreferenceChanged, so a missing
     * key gives the same result before and after the first pass.
     */
    public void resetDefaults() {
      screenshotEnabled = false;
      backgroundColor = Color.BLACK;
      sizeMode = 2;
      speedMode = 1;
      collectionMode = 0;
      backgroundMode = 1;
      borderMode = 1;
    }

    private void showDirectoryMessage(int messageType, String directoryName) {
      // Types 0 to 5 are accepted; anything else shows nothing. Types 1 and 2 share one text.
      if (messageType < 0 || messageType > 5)
        return;

      String message = "";

      if (messageType == 0) {
        // user selected a file instead of a directory
        message = "Error: The name '"
            + directoryName
            + "' has been located on the file system, but it is not a directory.\n\nPlease enter a folder that contains images files.";
      } else if (messageType == 1 || messageType == 2) {
        // there are no image files in the specified directory
        message = "Error: The directory '"
            + directoryName
            + "' has been located, but it does not have any images in it.\n\nPlease enter a folder that contains images files.";
      } else if (messageType == 3) {
        // reading rights have not been granted
        message = "Error: The directory '"
            + directoryName
            + "' has been located, but for some reason this program does not have permission to read its files.";
      } else if (messageType == 4) {
        // directory was not found to exist
        message = "Error: The directory '"
            + directoryName
            + "' has not been found on your device's file system. Please check to make sure the directory is spelled correctly, and all the letters are properly capitalized.\n\nTo get you started, here is what your device says is the top level of your storage directory:\n\n"
            + Environment.getExternalStorageDirectory().toString();
      } else {
        // Type 5 is the success message.
        message = "Success! The directory '"
            + directoryName
            + "' has been found and contains readable pictures.\n\nThe pictures will be loaded the next time this live wallpaper restarts.";
      }

      if (appContext != null && !destroyed) {
        final Toast toast = Toast.makeText(appContext, message,
            Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // The same toast is shown again at 0, 1800, 3600 and 5400 ms after the first show, keeping
        // a long message on screen; each repeat checks destroyed first.
        int loops = 4, totalInterval = 1800;
        final Handler[] toastHandler = new Handler[loops];
        final Runnable[] r = new Runnable[loops];
        for (int i = 0; i < loops; i++) {
          toastHandler[i] = new Handler();
          r[i] = new Runnable() {
            public void run() {
              if (appContext != null && !destroyed)
                toast.show();
            }
          };

          toastHandler[i].postDelayed(r[i], i * totalInterval);
        }
      }
    }

    private void showToast(String message, int duration) {
      if (appContext != null && !destroyed) {
        // Any duration other than LENGTH_LONG becomes LENGTH_SHORT.
        int toastDuration = Toast.LENGTH_LONG;

        if (duration == Toast.LENGTH_LONG)
          toastDuration = Toast.LENGTH_LONG;
        else
          toastDuration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(appContext, message, toastDuration);
        toast.setDuration(toastDuration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    }

    private void saveScreenshot() {
      // Before the renderer has drawn a frame there is nothing to capture, so the request is
      // dropped after the saving toast has already shown.
      if (wallpaperRenderer != null && wallpaperRenderer.frameDrawn) {
        SaveScreenshotTask task = new SaveScreenshotTask();
        task.execute();
      }
    }

    /**
     * Shared by waitForImages and loadCursor, so their 50-attempt limit counts calls to both
     * together.
     */
    int retryCount;

    /**
     * Polls every 100 ms until the renderer has drawn a frame, then hands over to loadCursor;
     * after more than 50 attempts it sets status 24, resets the count and stops.
     */
    public void waitForImages() {
      retryCount++;

      if (retryCount > 50) {
        if (wallpaperRenderer != null)
          wallpaperRenderer.setStatusMessage(24);

        retryCount = 0;
      } else {
        if (wallpaperRenderer != null && wallpaperRenderer.frameDrawn) {
          loadCursor();
        } else {
          Handler mHandler = new Handler();
          Runnable r = new Runnable() {
            public void run() {
              waitForImages();
            }
          };

          long delayMillis = 100;
          mHandler.postDelayed(r, delayMillis);
        }
      }
    }

    /**
     * Reuses an open cursor or queries again, retrying every 200 ms while none is open; an open
     * cursor is handed to the renderer and its loader started. After more than 50 attempts it sets
     * status 24 and stops.
     */
    public void loadCursor() {
      if (!destroyed) {
        retryCount++;

        if (retryCount > 50) {
          if (wallpaperRenderer != null)
            wallpaperRenderer.setStatusMessage(24);

          retryCount = 0;
        } else {
          if (cursor == null || cursor.isClosed()) {
            try {
              // A closed cursor is discarded so a fresh query replaces it.
              if (cursor != null && cursor.isClosed())
                cursor = null;
            } catch (Exception ex) {
              ex.printStackTrace();
            }

            try {
              cursor = contentResolver.query(
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  projection, null, null, null);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }

          if (cursor == null || cursor.isClosed()) {
            Handler mHandler = new Handler();
            Runnable r = new Runnable() {
              public void run() {
                loadCursor();
              }
            };

            long delayMillis = 200;
            mHandler.postDelayed(r, delayMillis);
          } else {
            // The renderer may have been cleared by onDestroy while a retry was pending, so it is
            // checked again.
            if (wallpaperRenderer != null) {
              wallpaperRenderer.photoCursor = cursor;
              wallpaperRenderer.startLoader();
            }
          }
        }
      }
    }

    /**
     * A null key applies every setting, as in the constructor; a named key runs only its own
     * block, then the status and image wait steps at the end.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
        String key) {
      if (!destroyed) {
        long now = System.currentTimeMillis();
        // The stamp updates even when the call is dropped: with callbacks at 0, 150 and 300 ms,
        // both later ones fall under 200 ms and are dropped.
        long diff = now - lastPrefChangeTime;
        lastPrefChangeTime = now;

        if (diff < 200)
          return;
        else if (wallpaperRenderer != null) {
          try
          {
            // In the settings preview the renderer restores its saved state; any exception from
            // this is ignored so the settings are still applied.
            if (this.isPreview()) {
              wallpaperRenderer.restoreSavedState();
              
              if (key != null) {
                if (key.equalsIgnoreCase(directoryPrefKey)) {
                  wallpaperRenderer.restoreSavedState();
                }
              }
            }
          }
          catch (Exception ex)
          {
          }
        }

        String sizeStr;

        if (key == null || key.equalsIgnoreCase(picturesPrefKey)) {
          int previousIndex = pictureCountIndex;
          sizeStr = prefs.getString(picturesPrefKey, "4");
          
          // Stored list values map to renderer indexes: "1"→0, "2"→1, "4"→2, "10"→3, "20"→4,
          // "30"→5, "40"→6. Anything else maps to defaultPictureCountIndex (2).
          if (sizeStr.equalsIgnoreCase("1"))
            pictureCountIndex = 0;
          else if (sizeStr.equalsIgnoreCase("2"))
            pictureCountIndex = 1;
          else if (sizeStr.equalsIgnoreCase("4"))
            pictureCountIndex = 2;
          else if (sizeStr.equalsIgnoreCase("10"))
            pictureCountIndex = 3;
          else if (sizeStr.equalsIgnoreCase("20"))
            pictureCountIndex = 4;
          else if (sizeStr.equalsIgnoreCase("30"))
            pictureCountIndex = 5;
          else if (sizeStr.equalsIgnoreCase("40"))
            pictureCountIndex = 6;
          else
            pictureCountIndex = defaultPictureCountIndex;

          // When only this key changed and the index is unchanged, the method returns here,
          // skipping the status and image-wait steps at the end.
          if (key != null && key.equalsIgnoreCase(picturesPrefKey)) {
            if (previousIndex == pictureCountIndex)
              return;

          }

          if (wallpaperRenderer != null)
            wallpaperRenderer.sizeIndex = pictureCountIndex;
        }

        if (key == null || key.equalsIgnoreCase(backgroundPrefKey)) {
          sizeStr = prefs.getString(backgroundPrefKey, "1");

          if (sizeStr.equalsIgnoreCase("0"))
            backgroundMode = 0;
          else if (sizeStr.equalsIgnoreCase("2"))
            backgroundMode = 2;
          else if (sizeStr.equalsIgnoreCase("3"))
            backgroundMode = 3;
          else
            backgroundMode = 1;

          // Both the current and the default slide mode are set to the chosen background mode.
          if (wallpaperRenderer != null)
            wallpaperRenderer.slideMode = wallpaperRenderer.defaultSlideMode = backgroundMode;
        }

        if (key == null || key.equalsIgnoreCase(bgColorPrefKey)) {
          sizeStr = prefs.getString(bgColorPrefKey, "0");
          int listItem = 0;

          try {
            listItem = Integer.parseInt(sizeStr);
          } catch (Exception ex) {
          }

          // A value that does not parse stays 0, and any value outside 0–17 becomes 0, so both
          // give black.
          if (listItem < 0 || listItem > 17)
            listItem = 0;

          backgroundColor = Color.BLACK;
          switch (listItem) {
            case 0:
              backgroundColor = Color.BLACK;
              break;
            case 1:
              backgroundColor = Color.BLUE;
              break;
            case 2:
              backgroundColor = Color.CYAN;
              break;
            case 3:
              backgroundColor = Color.GRAY;
              break;
            case 4:
              backgroundColor = Color.LTGRAY;
              break;
            case 5:
              backgroundColor = Color.DKGRAY;
              break;
            case 6:
              backgroundColor = Color.GREEN;
              break;
            case 7:
              backgroundColor = Color.MAGENTA;
              break;
            case 8:
              backgroundColor = Color.RED;
              break;
            case 9:
              backgroundColor = Color.YELLOW;
              break;
            case 10:
              backgroundColor = Color.WHITE;
              break;
            case 11:
              backgroundColor = Color.argb(255, 139, 69, 19); // Saddle brown
              break;
            case 12:
              backgroundColor = Color.argb(255, 205, 133, 63); // Peru
              break;
            case 13:
              backgroundColor = Color.argb(255, 218, 165, 32); // Goldenrod
              break;
            case 14:
              backgroundColor = Color.argb(255, 147, 112, 219); // Medium
                                                                // purple
              break;
            case 15:
              backgroundColor = Color.argb(255, 238, 130, 238); // Violet
              break;
            case 16:
              backgroundColor = Color.argb(255, 128, 128, 0); // Olive
              break;
            case 17:
              backgroundColor = Color.argb(255, 65, 105, 225); // Royal blue
              break;
            default:
              backgroundColor = Color.BLACK;
              break;
          }

          if (wallpaperRenderer != null)
            wallpaperRenderer.backgroundColor = backgroundColor;
        }

        if (key == null || key.equalsIgnoreCase(sizePrefKey)) {
          // Any value other than "0", "1" or "3" becomes mode 2, the default.
          sizeStr = prefs.getString(sizePrefKey, "2");

          if (sizeStr.equalsIgnoreCase("0"))
            sizeMode = 0;
          else if (sizeStr.equalsIgnoreCase("1"))
            sizeMode = 1;
          else if (sizeStr.equalsIgnoreCase("3"))
            sizeMode = 3;
          else
            sizeMode = 2;

          if (wallpaperRenderer != null) {
            // zoomIndex selects the entry of zoomLevels used in the scale computed below.
            wallpaperRenderer.zoomIndex = sizeMode;

            // The scale is recomputed only when layoutSizeIndex indexes a valid grid size. Otherwise
            // the new zoom takes effect later.
            if (wallpaperRenderer.layoutSizeIndex >= 0 && wallpaperRenderer.layoutSizeIndex < wallpaperRenderer.gridSizes.length)
              wallpaperRenderer.scale = wallpaperRenderer.zoomScales[collectionMode][wallpaperRenderer.layoutSizeIndex]
                  * wallpaperRenderer.zoomLevels[wallpaperRenderer.zoomIndex];
          }
        }

        if (key == null || key.equalsIgnoreCase(speedPrefKey)) {
          // Any value other than "0", "1" or "3" becomes speed mode 2, although the stored default
          // "1" gives mode 1.
          sizeStr = prefs.getString(speedPrefKey, "1");

          if (sizeStr.equalsIgnoreCase("0"))
            speedMode = 0;
          else if (sizeStr.equalsIgnoreCase("1"))
            speedMode = 1;
          else if (sizeStr.equalsIgnoreCase("3"))
            speedMode = 3;
          else
            speedMode = 2;

          if (wallpaperRenderer != null)
            wallpaperRenderer.speedIndex = speedMode;
        }

        if (key == null || key.equalsIgnoreCase(borderPrefKey)) {
          // Any value other than "0" or "1" becomes border mode 2.
          sizeStr = prefs.getString(borderPrefKey, "1");

          if (sizeStr.equalsIgnoreCase("0"))
            borderMode = 0;
          else if (sizeStr.equalsIgnoreCase("1"))
            borderMode = 1;
          else
            borderMode = 2;

          if (wallpaperRenderer != null)
            wallpaperRenderer.borderMode = borderMode;
        }

        if (key == null || key.equalsIgnoreCase(screenshotPrefKey)) {
          sizeStr = prefs.getString(screenshotPrefKey, "0");

          // Only the exact value "1" turns screenshots on.
          if (sizeStr.equalsIgnoreCase("1")) {
            screenshotEnabled = true;
          } else {
            screenshotEnabled = false;
          }

          if (wallpaperRenderer != null) {
            wallpaperRenderer.screenshotEnabled = screenshotEnabled;
          }
        }
        
        // Runs only for an explicit change to this key, never in the null-key pass. The stored
        // value is set back to "1", so choosing "0" opens the activity once per selection; if the
        // callback from this write arrives within 200 ms, the debounce drops it.
        if (key != null && key.equalsIgnoreCase(promoPrefKey)) {
          sizeStr = prefs.getString(promoPrefKey, "1");
          
          SharedPreferences.Editor editor = preferences.edit();
          editor.putString(promoPrefKey, "1");
          editor.commit();

          if (sizeStr.equalsIgnoreCase("0") ) {
            Intent promoIntent = new Intent(MiaBellaShapes.this.getBaseContext(), MBPA.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            promoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MiaBellaShapes.this.getApplication().startActivity(promoIntent);
          }
        }

        if (key == null || key.equalsIgnoreCase(collectionPrefKey)) {
          sizeStr = prefs.getString(collectionPrefKey, "0");

          // Any value other than "1" gives collection mode 0.
          if (sizeStr.equalsIgnoreCase("1"))
            collectionMode = 1;
          else
            collectionMode = 0;

          if (wallpaperRenderer != null) {
            wallpaperRenderer.modeIndex = collectionMode;

            // Same scale computation as for the size setting; the new collectionMode selects the
            // row of zoomScales.
            if (wallpaperRenderer.layoutSizeIndex >= 0 && wallpaperRenderer.layoutSizeIndex < wallpaperRenderer.gridSizes.length)
              wallpaperRenderer.scale = wallpaperRenderer.zoomScales[collectionMode][wallpaperRenderer.layoutSizeIndex]
                  * wallpaperRenderer.zoomLevels[wallpaperRenderer.zoomIndex];
          }
        }

        if (key == null || key.equalsIgnoreCase(fpsPrefKey)) {
          sizeStr = prefs.getString(fpsPrefKey, "25");

          // Only 20, 15, 10 and 5 are accepted; anything else gives 25 fps.
          if (sizeStr.equalsIgnoreCase("20"))
            fps = 20;
          else if (sizeStr.equalsIgnoreCase("15"))
            fps = 15;
          else if (sizeStr.equalsIgnoreCase("10"))
            fps = 10;
          else if (sizeStr.equalsIgnoreCase("5"))
            fps = 5;
          else
            fps = 25;

          updateFrameDelay();

          if (wallpaperRenderer != null) {
            wallpaperRenderer.fps = fps;
            // For example 10 fps gives frameFactor 25 / 10 = 2.5.
            wallpaperRenderer.frameFactor = DEFAULT_FPS / fps;
          }
        }

        if (key == null || key.equalsIgnoreCase(directoryPrefKey)) {
          // All directory results are cleared first, so an empty or failing setting leaves the
          // renderer with no directory images.
          directoryInvalid = false;
          imageFiles = null;
          hasImages = false;
          imageCount = 0;

          String directoryName = prefs.getString(directoryPrefKey, "");
          // For example " Pictures " becomes "Pictures" here and "/Pictures/" after the two checks
          // below; an empty string skips the checks and shows no message.
          pictureDir = directoryName.trim();

          if (pictureDir.length() > 0) {
            if (!pictureDir.startsWith("/"))
              pictureDir = "/" + pictureDir;

            if (!pictureDir.endsWith("/"))
              pictureDir = pictureDir + "/";

            File f = new File(pictureDir);

            // The alternate path is tried only when the original directory exists, and used only
            // when the alternate one exists too.
            if (f.exists() && f.isDirectory() && pictureDir.contains(sdcardPath)) {
              String altPictureDir = pictureDir.replace(sdcardPath, sdcardAltPath);
              File altDir = new File(altPictureDir);

              if (altDir.exists() && altDir.isDirectory()) {
                pictureDir = altPictureDir;
                f = new File(pictureDir);
              }
            }

            if (f.exists() && f.isDirectory()) {
              // listFiles returns null if the directory cannot be listed, which the first check
              // below handles.
              imageFiles = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File ff, String name) {
                  // Lowercasing and contains mean the extension may appear anywhere in the name
                  // and in any case: "A.JPG" and "a.jpg.bak" both pass.
                  String name2 = name.toLowerCase();

                  return name2.contains(imageExtensions[0])
                      || name2.contains(imageExtensions[1])
                      || name2.contains(imageExtensions[2])
                      || name2.contains(imageExtensions[3])
                      || name2.contains(imageExtensions[4])
                      || name2.contains(imageExtensions[5]);
                }
              });

              // Checks run in the order null list, empty list, unreadable directory, success;
              // messages appear only for a user change (non-null key), not in the initial pass.
              if (imageFiles == null) {
                if (key != null)
                  showDirectoryMessage(1, f.getPath());

                directoryInvalid = true;
              } else if (imageFiles.length <= 0) {
                if (key != null)
                  showDirectoryMessage(2, f.getPath());

                directoryInvalid = true;
              } else if (!f.canRead()) {
                if (key != null)
                  showDirectoryMessage(3, f.getPath());

                directoryInvalid = true;
              } else {
                if (key != null)
                  showDirectoryMessage(5, f.getPath());

                hasImages = true;
                imageCount = imageFiles.length;
              }
            } else {
              // A path that does not exist gives message 4; one that exists but is not a directory
              // gives message 0.
              directoryInvalid = true;
              if (f == null || !f.exists()) {
                if (key != null)
                  showDirectoryMessage(4, f.getPath());
              } else {
                if (key != null)
                  showDirectoryMessage(0, f.getPath());
              }
            }
          }

          // The renderer gets the directory result whether it succeeded or not; filterEnabled is
          // false when no images were found.
          if (wallpaperRenderer != null) {
            wallpaperRenderer.filterEnabled = hasImages;
            wallpaperRenderer.maxCount = imageCount;
            wallpaperRenderer.filterPrefix = pictureDir;
          }
        }

        // Reached by every call that passed the debounce and the early return: an invalid
        // directory is reported once as status 30, then the image wait restarts with a fresh retry
        // count.
        if (wallpaperRenderer != null) {
          if (directoryInvalid) {
            wallpaperRenderer.setStatusMessage(30);
            directoryInvalid = false;
          }

          retryCount = 0;
          waitForImages();
        }
      }
    }

    long lastFrameTime = 0;

    /**
     * Clears any pending pass, then, when the usage ratio is at least 0.25 and fewer than 110 ms
     * or fewer than minGapMs have passed since becoming visible, only posts a later pass; for
     * example minGapMs 80 and 30 ms elapsed waits 80 − 30 + 5 = 55 ms. Otherwise it renders and
     * posts the next pass after frameDelayMs.
     */
    void scheduleRedraw() {
      handler.removeCallbacks(scheduleRunnable);

      if (usageRatio >= minUsageRatio)
      {
        long now = System.currentTimeMillis();
        long timeElapsed = now - lastVisibleTime;

        if (timeElapsed >= 110 && timeElapsed >= minGapMs) {
          if (visible) {
            requestRender();
            handler.postDelayed(scheduleRunnable, frameDelayMs);
          }
        } else if (visible) {
          handler.postDelayed(scheduleRunnable, minGapMs
              - timeElapsed + 5);

          return;
        }
      }

      if (visible) {
        requestRender();
        handler.postDelayed(scheduleRunnable, frameDelayMs);
      }
    }

    /**
     * Uses the sum of x and y distances to each last position; for example a touch at (0.5, 0.5)
     * with slots at (0.4, 0.5) and (0.9, 0.9) gives 0.1 against 0.8, so slot 0. Equal distances
     * pick slot 1.
     */
    private int pickPointer(float touchX, float touchY) {
      float dist0 = (Math.abs(touchX - lastX[0])) + (Math.abs(touchY - lastY[0])), dist1 = (Math.abs(touchX - lastX[1]))
          + (Math.abs(touchY - lastY[1]));

      return (dist0 < dist1) ? 0 : 1;
    }

    /**
     * Kept between calls; pointerCount still holds the previous event's count until it is read
     * again below.
     */
    int action = 0, actionType = 0, pointerIndex = 0, pointerId = 0,
        pointerCount = 0;

    /**
     * Down events record positions, start the 150 ms window and test for a photo hit; moves become
     * one-finger drags or two-finger swipes; up events clear the selection, update touchState and,
     * in preview, detect taps. While locked, down events only page through imageLoader pages.
     */
    public void handleTouch(MotionEvent event) {
      if (wallpaperRenderer != null && !destroyed) {
        action = event.getAction();
        // ACTION_MASK strips the pointer index bits, leaving the plain action code.
        actionType = action & MotionEvent.ACTION_MASK;

        // Maps ACTION_POINTER_DOWN to ACTION_DOWN and ACTION_POINTER_UP to ACTION_UP by
        // subtracting 5, so later checks treat a second finger like the first.
        if (actionType >= MotionEvent.ACTION_POINTER_DOWN
            && actionType <= MotionEvent.ACTION_POINTER_UP)
          actionType = actionType - MotionEvent.ACTION_POINTER_DOWN;

        pointerId = event.getPointerId(0);

        // Uses the pointer count from the previous event, since pointerCount is refreshed only on
        // the next line but one.
        if (pointerCount > 1)
          pointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK)
              >>> MotionEvent.ACTION_POINTER_ID_SHIFT;

        pointerIndex = event.findPointerIndex(pointerId);
        pointerCount = event.getPointerCount();

        // normalize coordinates
        touchX[0] = event.getX(0) / surfaceWidth;
        touchY[0] = event.getY(0) / surfaceHeight;

        // The second slot is refreshed only when a second pointer is present; otherwise it keeps
        // its last value.
        if (pointerCount > 1) {
          touchX[1] = event.getX(1) / surfaceWidth;
          touchY[1] = event.getY(1) / surfaceHeight;
        }

        currentTime = System.currentTimeMillis();

        if (actionType != MotionEvent.ACTION_DOWN
            && actionType != MotionEvent.ACTION_POINTER_DOWN) {
          if (actionType != MotionEvent.ACTION_UP
              && actionType != MotionEvent.ACTION_POINTER_UP
              && actionType != MotionEvent.ACTION_CANCEL
              && actionType != MotionEvent.ACTION_OUTSIDE) {
            // Moves within swipeTimeoutMs of the last down, or with no finger recorded, are
            // ignored.
            if (currentTime - lastTouchTime >= swipeTimeoutMs
                && touchState != 0) {
              if (touchState == 1) {
                // single finger touch (drag)
                skipTap = true;
                direction = DIRECTION_NONE;

                // For example a move from (0.40, 0.50) to (0.45, 0.48) gives deltas 0.05 and
                // −0.02.
                dragDeltaX = touchX[0] - lastX[0];
                dragDeltaY = touchY[0] - lastY[0];

                lastX[0] = touchX[0];
                lastY[0] = touchY[0];

                queueEvent(new Runnable() {
                  @Override
                  public void run() {
                    if (wallpaperRenderer != null)
                      wallpaperRenderer.applyTouchDrag(touchX[0],
                          touchY[0], dragDeltaX, dragDeltaY);
                  }
                });
              } else {
                // double finger swipe
                if (touchX[0] < touchX[1]) {
                  // xIndex is the slot of the leftmost finger and yIndex of the topmost, so travel
                  // is measured per finger regardless of slot order.
                  xIndex = 0;
                  otherXIndex = 1;
                } else {
                  xIndex = 1;
                  otherXIndex = 0;
                }

                if (touchY[0] < touchY[1]) {
                  yIndex = 0;
                  otherYIndex = 1;
                } else {
                  yIndex = 1;
                  otherYIndex = 0;
                }

                // Travel is the distance since the current direction started; move is the distance
                // since the last recorded position. All are made positive.
                xTravel = touchX[xIndex] - startX;
                if (xTravel < 0F)
                  xTravel = 0F - xTravel;

                otherXTravel = touchX[otherXIndex] - otherStartX;
                if (otherXTravel < 0F)
                  otherXTravel = 0F - otherXTravel;

                yTravel = touchY[yIndex] - startY;
                if (yTravel < 0F)
                  yTravel = 0F - yTravel;

                otherYTravel = touchY[otherYIndex] - otherStartY;
                if (otherYTravel < 0F)
                  otherYTravel = 0F - otherYTravel;

                xMove = touchX[xIndex] - lastX[xIndex];
                if (xMove < 0F)
                  xMove = 0F - xMove;

                otherXMove = touchX[otherXIndex]
                    - lastX[otherXIndex];
                if (otherXMove < 0F)
                  otherXMove = 0F - otherXMove;

                yMove = touchY[yIndex] - lastY[yIndex];
                if (yMove < 0F)
                  yMove = 0F - yMove;

                otherYMove = touchY[otherYIndex]
                    - lastY[otherYIndex];
                if (otherYMove < 0F)
                  otherYMove = 0F - otherYMove;

                moveSelected = false;
                // The axis with the larger summed movement of both fingers decides between
                // vertical and horizontal handling.
                if (yMove + otherYMove > xMove + otherXMove) {
                  // Screen y grows downward, so both fingers having smaller y than before means
                  // both moved up.
                  if (touchY[yIndex] < lastY[yIndex]
                      && touchY[otherYIndex] < lastY[otherYIndex]) {
                    // A change of direction restarts travel at the current positions, so travel
                    // from the other direction is not counted.
                    if (direction != DIRECTION_UP) {
                      startY = touchY[yIndex];
                      otherStartY = touchY[otherYIndex];
                      direction = DIRECTION_UP;
                    }

                    swipeDistance = yTravel + otherYTravel;

                    // Once travel exceeds 0.012 the event is queued and the start point reset, so
                    // each further report needs another 0.012 of travel.
                    if (swipeDistance > speedFactor * (110F - sensitivity)) {
                      queueEvent(new Runnable() {
                        @Override
                        public void run() {
                          if (wallpaperRenderer != null)
                            wallpaperRenderer.handleInput(DIRECTION_UP,
                                swipeDistance, touchX[0],
                                touchY[0]);
                        }
                      });

                      startY = touchY[yIndex];
                      otherStartY = touchY[otherYIndex];
                    }

                    moveSelected = true;
                  } else if (touchY[yIndex] > lastY[yIndex]
                      && touchY[otherYIndex] > lastY[otherYIndex]) {
                    if (direction != DIRECTION_DOWN) {
                      startY = touchY[yIndex];
                      otherStartY = touchY[otherYIndex];
                      direction = DIRECTION_DOWN;
                    }

                    swipeDistance = yTravel + otherYTravel;

                    if (swipeDistance > speedFactor * (110F - sensitivity)) {
                      queueEvent(new Runnable() {
                        @Override
                        public void run() {
                          if (wallpaperRenderer != null)
                            wallpaperRenderer.handleInput(
                                DIRECTION_DOWN, swipeDistance,
                                touchX[0], touchY[0]);
                        }
                      });

                      startY = touchY[yIndex];
                      otherStartY = touchY[otherYIndex];
                    }

                    moveSelected = true;
                  }
                } else if (touchX[xIndex] < lastX[xIndex]
                    && touchX[otherXIndex] > lastX[otherXIndex]) {
                  if (direction != DIRECTION_LEFT) {
                    startX = touchX[xIndex];
                    otherStartX = touchX[otherXIndex];
                    direction = DIRECTION_LEFT;
                  }

                  swipeDistance = xTravel + otherXTravel;

                  if (swipeDistance > speedFactor * (110F - sensitivity)) {
                    queueEvent(new Runnable() {
                      @Override
                      public void run() {
                        if (wallpaperRenderer != null)
                          wallpaperRenderer.handleInput(DIRECTION_LEFT,
                              swipeDistance, touchX[0],
                              touchY[0]);
                      }
                    });

                    startX = touchX[xIndex];
                    otherStartX = touchX[otherXIndex];
                  }

                  moveSelected = true;
                } else if (touchX[xIndex] > lastX[xIndex]
                    && touchX[otherXIndex] < lastX[otherXIndex]) {
                  if (direction != DIRECTION_RIGHT) {
                    startX = touchX[xIndex];
                    otherStartX = touchX[otherXIndex];
                    direction = DIRECTION_RIGHT;
                  }

                  swipeDistance = xTravel + otherXTravel;

                  if (swipeDistance > speedFactor * (110F - sensitivity)) {
                    queueEvent(new Runnable() {
                      @Override
                      public void run() {
                        if (wallpaperRenderer != null)
                          wallpaperRenderer.handleInput(
                              DIRECTION_RIGHT, swipeDistance,
                              touchX[0], touchY[0]);
                      }
                    });

                    startX = touchX[xIndex];
                    otherStartX = touchX[otherXIndex];
                  }

                  moveSelected = true;
                }

                // Last positions move only when a gesture was classified, so small moves add up
                // against the older position.
                if (moveSelected) {
                  lastX[0] = touchX[0];
                  lastY[0] = touchY[0];
                  lastX[1] = touchX[1];
                  lastY[1] = touchY[1];
                }
              }
            }
          } else {
            // Lifting any finger, or a cancel or outside event, clears the photo selection.
            wallpaperRenderer.selectedIndex = -1;
            wallpaperRenderer.hasSelection = false;

            if (pointerCount == 0) {
              touchState = 0;
            } else if (pointerCount == 1) {
              // When one finger remains and it is nearer the second recorded position, that
              // position moves into slot 0 so later drags track the remaining finger.
              if (pickPointer(touchX[0], touchY[0]) == 1) {
                lastX[0] = lastX[1];
                lastY[0] = lastY[1];
              }

              touchState = 1;
            } else {
              touchState = 2;
            }

            // frame tapping
            if (this.isPreview()) {
              tapTime = currentTime;

              if (tapTime - lastTouchTime < swipeTimeoutMs) {
                if (tapTime - lastTripleTap < DOUBLE_TAP_WINDOW_MS) {
                  lastTripleTap = lastDoubleTap = lastSingleTap = startTime;

                  if (screenshotEnabled) {
                    wallpaperRenderer.idleResumeTime = 0;
                    showToast(savingMessage, Toast.LENGTH_SHORT);
                    saveScreenshot();
                  }
                } else if (tapTime - lastDoubleTap < DOUBLE_TAP_WINDOW_MS) {
                  if (screenshotEnabled)
                    lastTripleTap = tapTime;
                  else
                    lastTripleTap = lastDoubleTap = lastSingleTap = startTime;

                  queueEvent(new Runnable() {
                    @Override
                    public void run() {
                      if (wallpaperRenderer != null)
                        wallpaperRenderer.handleInput(TAP_TRIPLE,
                            0, touchX[0], touchY[0]);
                    }
                  });
                } else if (tapTime - lastSingleTap < DOUBLE_TAP_WINDOW_MS) {
                  lastDoubleTap = tapTime;
                  lastTripleTap = startTime;

                  queueEvent(new Runnable() {
                    @Override
                    public void run() {
                      if (wallpaperRenderer != null)
                        wallpaperRenderer.handleInput(TAP_DOUBLE,
                            0, touchX[0], touchY[0]);
                    }
                  });
                } else {
                  lastSingleTap = tapTime;
                  lastDoubleTap = startTime;
                  lastTripleTap = startTime;

                  queueEvent(new Runnable() {
                    @Override
                    public void run() {
                      if (wallpaperRenderer != null)
                        wallpaperRenderer.handleInput(TAP_SINGLE,
                            0, touchX[0], touchY[0]);
                    }
                  });
                }
              }
            }
          }
        } else if (!unlocked) {
          // While locked, only a down in the band from 0.7 to 0.82 of the height counts: the left
          // half goes back a page, the right half goes forward or, on the last page, unlocks.
          if (touchY[0] > 0.7F && touchY[0] < 0.82F) {
            if (touchX[0] < 0.5F) {
              // On the first page a left-half touch does nothing.
              if (pageIndex > 0) {
                pageIndex--;
                loadCurrentImage();
              }
            } else if (pageIndex >= maxLevel - 1) {
              // unlock the wallpaper
              if (imageLoader != null)
                imageLoader = null;

              // The flag is stored so the next service onCreate starts unlocked and creates no
              // page loader.
              unlocked = true;
              wallpaperRenderer.wallpaperMode = false;
              wallpaperRenderer.paused = false;
              SharedPreferences settings = appContext
                  .getSharedPreferences("iw47",
                      Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = settings.edit();
              editor.putBoolean("al12", true);
              editor.commit();

            } else {
              pageIndex++;
              loadCurrentImage();
            }
          }
        } else {
          // On a down, one pointer fills slot 0 and a second fills slot 1 without touching slot 0.
          if (pointerCount == 1) {
            // single finger touch
            lastX[0] = touchX[0];
            lastY[0] = touchY[0];
            touchState = 1;
          } else if (pointerCount > 1) {
            lastX[1] = touchX[1];
            lastY[1] = touchY[1];
            touchState = 2;
          }

          // Starts the 150 ms window that gates moves and, in preview, decides whether the
          // following up is a tap.
          lastTouchTime = currentTime;

          // determine if a photo was selected
          int photoIdx = wallpaperRenderer
              .findPhotoAt(touchX[0], 1F - touchY[0]);

          // Only an index within the renderer's photo count is kept; anything else clears the
          // selection.
          if (photoIdx >= 0
              && photoIdx < wallpaperRenderer.photoCount) {
            wallpaperRenderer.selectedIndex = photoIdx;
            wallpaperRenderer.hasSelection = true;
            wallpaperRenderer.selectionTime = currentTime;
          } else {
            wallpaperRenderer.selectedIndex = -1;
            wallpaperRenderer.hasSelection = false;
          }
        }
      }
    }

    int xIndex, yIndex;
    float startX, startY, otherStartX, otherStartY;
    float lastSpread;
    long lastTouchTime = 0, lastSwipeTime = 0;
    float lastOffset = 0.0F;

    @Override
    public void onTouchEvent(MotionEvent me) {

      // Touches while hidden or after destruction are not handled, but are still passed to the
      // superclass.
      if (visible && !destroyed)
        handleTouch(me);

      super.onTouchEvent(me);
    }

    /**
     * The background step sets captureRequested on the saved renderer and waits until it turns
     * false, 3000 ms pass or the task is cancelled; the main-thread step then builds a bitmap from
     * screenshotBuffer and writes it as a JPEG.
     */
    private class SaveScreenshotTask extends AsyncTask<Void, Void, Void> {
      // Kept here because onDestroy clears wallpaperRenderer while the task may still be waiting.
      private final MBPR renderer = wallpaperRenderer;

      @Override
      protected Void doInBackground(Void... param) {
        long timeStarted = System.currentTimeMillis();

        // The wait loop below ends when this flag is false again, after 3000 ms, or on
        // cancellation.
        renderer.captureRequested = true;

        while (renderer.captureRequested
            && System.currentTimeMillis() - timeStarted < 3000 && !isCancelled()) {
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void nothing) {
        // Checks the engine's current renderer, which is null after onDestroy, so a capture
        // finishing after destruction only shows the error toast.
        if (wallpaperRenderer == null
            || wallpaperRenderer.screenshotBuffer == null || isCancelled()) {
          showToast(saveErrorMessage, Toast.LENGTH_LONG);
        } else {
          // The buffer is read as one int per pixel, w × h values in total.
          int w = wallpaperRenderer.viewWidth, h = wallpaperRenderer.viewHeight, area = w
              * h;

          int[] nums = new int[area];
          IntBuffer pixelBuffer = wallpaperRenderer.screenshotBuffer
              .asIntBuffer();
          pixelBuffer.get(nums);
          // Cleared so the next capture must fill a new buffer.
          wallpaperRenderer.screenshotBuffer = null;

          Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
          // A start offset of area − w with stride −w copies the last row of nums into bitmap row
          // 0, flipping the image vertically; for w = 4, h = 3 the first row comes from
          // nums[8..11].
          bitmap.setPixels(nums, area - w, -w, 0, 0, w, h);

          short[] shorts = new short[area];
          ShortBuffer sbBuffer = ShortBuffer.wrap(shorts);

          bitmap.copyPixelsToBuffer(sbBuffer);

          // swap the red and blue channels of each RGB565 pixel
          for (int i = 0; i < area; ++i) {
            short v = shorts[i];
            // Moves the low 5 bits to the top and the top 5 bits to the bottom, leaving the 6
            // middle bits; for example 0xF800 becomes 0x001F.
            shorts[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
          }

          // copyPixelsToBuffer advanced the buffer position, so it must go back to 0 before
          // copyPixelsFromBuffer reads the pixels back.
          sbBuffer.rewind();
          bitmap.copyPixelsFromBuffer(sbBuffer);

          System.gc();

          GregorianCalendar calendar = new GregorianCalendar();

          int year = calendar.get(Calendar.YEAR);
          // Calendar.MONTH starts at 0 for January; HOUR_OF_DAY runs 0–23.
          int month = calendar.get(Calendar.MONTH) + 1;
          int day = calendar.get(Calendar.DAY_OF_MONTH);
          int hour = calendar.get(Calendar.HOUR_OF_DAY);
          int minute = calendar.get(Calendar.MINUTE);
          int second = calendar.get(Calendar.SECOND);

          // Names follow Shapes3D_<year>y_<month>m_<day>d_<hour>h_<minute>m_<second>s.jpg under
          // the storage root, with no zero padding.
          String rootPath = Environment.getExternalStorageDirectory().toString();
          String filePath = rootPath + fileNamePrefix + year + 'y' + '_'
              + month + 'm' + '_' + day + 'd' + '_' + hour + 'h' + '_'
              + minute + 'm' + '_' + second + 's' + ".jpg";

          File file = new File(filePath);
          // An existing file is not overwritten, so a second save within the same second reports
          // an error.
          if (!file.exists()) {
            // The stream is closed by try-with-resources on success and on either exception.
            try (OutputStream fOut = new FileOutputStream(file)) {
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
              fOut.flush();

              showToast(savedMessage + filePath, Toast.LENGTH_LONG);
            } catch (FileNotFoundException e) {
              showToast(saveErrorMessage, Toast.LENGTH_LONG);
            } catch (IOException e) {
              showToast(saveErrorMessage, Toast.LENGTH_LONG);
            }
          } else {
            showToast(saveErrorMessage, Toast.LENGTH_LONG);
          }

          // Cleared here as well, after the file step, in case the wait ended by timeout while the
          // flag was still set.
          wallpaperRenderer.captureRequested = false;
          bitmap.recycle();

          System.gc();
        }
      }
    }
  }
}
