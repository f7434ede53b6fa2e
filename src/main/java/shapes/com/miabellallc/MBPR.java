/*
 * Draws the wallpaper each frame on the GL thread: the terms page full-screen, or a background
 * plus textured cubes or cards that drift, spin and bounce inside a box before the camera. A
 * loader thread decodes pictures from photoCursor into loadedPictures; onDrawFrame turns them into
 * textures, lays the shapes out again when count or shape mode change, steps the motion and can
 * read the frame into screenshotBuffer. The engine writes the settings fields and calls the touch
 * methods, startLoader and restoreSavedState; state shared with other threads is volatile or
 * guarded by loadedPictures.
 */
package shapes.com.miabellallc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The wallpaper's renderer (OpenGL ES 1.x): the device's pictures on cubes or flat cards that
 * float and turn in front of a background, the terms page while the wallpaper is locked, touch
 * play, and the screenshot read back from the frame.
 */
public class MBPR implements GLSurfaceView.Renderer {
  /**
   * Shapes laid out per sizeIndex; without a folder filter, also how many pictures the loader
   * decodes.
   */
  final int[] gridSizes = { 1, 2, 4, 10, 20, 30, 40 };
  // a shape's edge in world units, by shape mode (cubes, cards) and gridSizes index
  final float[][] zoomScales = { { 3F, 2.4F, 2F, 1.4F, 1.1F, 0.9F, 0.8F },
      { 3.4F, 2.8F, 2.3F, 1.6F, 1.25F, 1.05F, 0.9F } };
  /**
   * Multiplies the zoomScales entry; index 2 leaves it as is.
   */
  final float[] zoomLevels = { 0.5F, 0.75F, 1F, 1.5F };
  private final float[] speeds = { 0.5F, 1F, 2F, 3F };
  /**
   * Cut from each picture face's half edge of 0.5, per borderMode; at 0 no white body is drawn.
   */
  private final float[] borderWidths = { 0F, 0.03F, 0.08F };
  private final int[] shapeColors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
      Color.CYAN, Color.MAGENTA };

  private static final float FIELD_OF_VIEW = 45F, NEAR = 1F, FAR = 100F;
  /**
   * About 0.414; frustum, bounding box, picking and dragging all use it, so they agree on the
   * 45-degree vertical view.
   */
  private static final float TAN_HALF_FOV = (float) Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
  private static final float START_DISTANCE = 10F, MIN_DISTANCE = 4F, MAX_DISTANCE = 20F;
  /**
   * Half depth of the box the shape centres move in; its near side is START_DISTANCE - DEPTH = 8
   * units from the camera.
   */
  private static final float DEPTH = 2F;
  private static final int PICTURE_SIZE = 256;
  private static final long SLIDE_MS = 10000, IDLE_MS = 1500, SELECT_GROW_MS = 200,
      FAST_SPIN_MS = 1000;
  private static final String NO_PICTURES = "No pictures could be loaded.";
  private static final String INVALID_FOLDER = "The picture folder in the settings is not valid. Showing all pictures.";

  // settings written by the engine
  int sizeIndex, imageIndex, maxCount, slideMode, defaultSlideMode, modeIndex, fps, zoomIndex,
      speedIndex, borderMode, backgroundColor;
  boolean filterEnabled, screenshotEnabled;
  String filterPrefix;
  float frameFactor;
  Cursor photoCursor;

  // frames, touch and screenshots
  volatile boolean disposed, captureRequested;
  /**
   * Set only once filled, so a reader sees a whole frame.
   */
  volatile ByteBuffer screenshotBuffer;
  boolean wallpaperMode, textureCreated, paused, frameDrawn, hasSelection;
  Bitmap pendingBitmap;
  long idleResumeTime, selectionTime;
  /**
   * selectedIndex is -1 when nothing is selected; layoutSizeIndex -1 forces a layout on the next
   * scene frame.
   */
  int selectedIndex = -1, viewWidth, viewHeight;
  int layoutSizeIndex = -1, photoCount;
  float scale;

  /**
   * angle is in degrees about the unit vector axis; velocity and spin apply per step; until the
   * time fastUntil the spin is ten times faster.
   */
  private static final class Shape {
    final float[] position = new float[3], velocity = new float[3], axis = new float[3];
    float angle, spin;
    long fastUntil;
  }

  private static final class Geometry {
    final FloatBuffer vertices, texCoords;
    final int count;

    // faces in the order +z, -z, +x, -x, +y, -y, at +-depth, each a square of half edge extent
    Geometry(int faces, float depth, float extent) {
      float[][] corners = { { -1, -1 }, { 1, -1 }, { -1, 1 }, { -1, 1 }, { 1, -1 }, { 1, 1 } };
      int[] axes = { 2, 0, 1 };
      float[] v = new float[faces * 18], t = new float[faces * 12];
      for (int f = 0; f < faces; f++)
        for (int c = 0; c < 6; c++) {
          // Faces 0 and 1 lie across z, 2 and 3 across x, 4 and 5 across y; the two in-plane
          // coordinates are the next axes in cyclic order, each face two triangles.
          int a = axes[f / 2], i = f * 18 + c * 3;
          v[i + a] = (f % 2 == 0 ? depth : -depth);
          v[i + (a + 1) % 3] = corners[c][0] * extent;
          v[i + (a + 2) % 3] = corners[c][1] * extent;
          // u runs 0 to 1 left to right and v 0 at the top, so corner (-1, 1) gets (0, 0), the
          // bitmap's first row.
          t[f * 12 + c * 2] = (corners[c][0] + 1) / 2;
          t[f * 12 + c * 2 + 1] = (1 - corners[c][1]) / 2;
        }
      vertices = floats(v);
      texCoords = floats(t);
      count = faces * 6;
    }
  }

  /**
   * Matches drawRect's order bottom-left, bottom-right, top-left, top-right, with v 1 at the
   * bottom so bitmaps show upright.
   */
  private final FloatBuffer rectTexCoords = floats(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });
  // refilled for each flat rectangle and background gradient, on the GL thread
  private final FloatBuffer rectVertices = floats(new float[8]), gradientColors = floats(new float[16]);
  private final Geometry[] plainShapes = new Geometry[2];
  private final Geometry[][] pictureShapes = new Geometry[2][3];
  private final Random random = new Random();
  /**
   * Replaced whole, never resized, so loops that copy it into a local finish on the array they
   * started with.
   */
  private Shape[] shapes = new Shape[0];
  private int layoutMode = -1;
  /**
   * toEye and drawShapes must apply these in the same order, or taps miss what is drawn.
   */
  private float tilt, turn, cameraDistance = START_DISTANCE;

  private final List<Bitmap> loadedPictures = new ArrayList<Bitmap>();
  private final List<Integer> textures = new ArrayList<Integer>();
  private volatile Thread loader;
  private volatile boolean replaceTextures;
  private volatile int nextRow;
  volatile int statusMessage;
  private int pageTexture, statusTexture, statusTextureMessage;
  private final long slideStart = System.currentTimeMillis();

  public MBPR(Context context, ContentResolver contentResolver, int sdkVersion, int sizeIndex,
      int imageIndex, boolean filterEnabled, String filterPrefix, int maxCount, int slideMode,
      int modeIndex, int fps, int zoomIndex, int speedIndex, Cursor photoCursor,
      boolean screenshotEnabled, int borderMode, int backgroundColor) {
    this.sizeIndex = sizeIndex;
    this.imageIndex = imageIndex;
    this.filterEnabled = filterEnabled;
    this.filterPrefix = filterPrefix;
    this.maxCount = maxCount;
    this.slideMode = defaultSlideMode = slideMode;
    this.modeIndex = modeIndex;
    this.fps = fps;
    this.zoomIndex = zoomIndex;
    this.speedIndex = speedIndex;
    this.photoCursor = photoCursor;
    this.screenshotEnabled = screenshotEnabled;
    this.borderMode = borderMode;
    this.backgroundColor = backgroundColor;
    // The ratio of MiaBellaShapes.DEFAULT_FPS to fps scales every step in move, so a lower rate
    // takes larger steps.
    frameFactor = MiaBellaShapes.DEFAULT_FPS / fps;

    for (int mode = 0; mode < 2; mode++) {
      int faces = mode == 0 ? 6 : 2;
      float depth = mode == 0 ? 0.5F : 0F;
      // Cubes are six faces at half depth 0.5, a unit cube; cards are a front and a back face at
      // depth 0.
      plainShapes[mode] = new Geometry(faces, depth, 0.5F);
      for (int border = 0; border < 3; border++)
        pictureShapes[mode][border] = new Geometry(faces, depth + (border > 0 ? 0.003F : 0F),
            0.5F - borderWidths[border]);
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    gl.glDisable(GL10.GL_DITHER);
    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    gl.glShadeModel(GL10.GL_SMOOTH);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    // MODULATE multiplies texels by the current colour, which is how drawPicture's brightness 0.5
    // dims the slide background.
    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    viewWidth = width;
    viewHeight = height;
    gl.glViewport(0, 0, width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    if (disposed)
      return;

    long now = System.currentTimeMillis();
    int clear = wallpaperMode ? Color.BLACK : backgroundColor;
    gl.glClearColor(Color.red(clear) / 255F, Color.green(clear) / 255F, Color.blue(clear) / 255F, 1F);
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

    if (wallpaperMode) {
      // While locked the shapes stay still; move runs only when paused is false.
      paused = true;
      // makeTexture recycles the page bitmap, so the reference is dropped at once and the texture
      // made only once.
      if (!textureCreated && pendingBitmap != null) {
        deleteTexture(gl, pageTexture);
        pageTexture = makeTexture(gl, pendingBitmap);
        pendingBitmap = null;
        textureCreated = true;
      }
      beginFlat(gl);
      drawPicture(gl, pageTexture, 0F, 0F, 1F, 1F, 1F);
    } else {
      // deleteTexture skips 0, so after the first scene frame this does nothing.
      deleteTexture(gl, pageTexture);
      pageTexture = 0;
      uploadPictures(gl);

      // Also true on the first scene frame, as both start at -1.
      if (layoutSizeIndex != sizeIndex || layoutMode != modeIndex)
        layout();

      if (!paused && now >= idleResumeTime)
        move(now);

      drawBackground(gl, now);
      drawShapes(gl, now);

      // Drawn over the scene only until a picture texture exists.
      if (textures.isEmpty())
        drawStatus(gl);
    }
    frameDrawn = true;

    // The request waits while screenshots are off. Rows come bottom first as RGBA bytes: 480 by
    // 800 gives 1,536,000 bytes. The buffer is published before the request is cleared.
    if (captureRequested && screenshotEnabled) {
      ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4)
          .order(ByteOrder.nativeOrder());
      gl.glReadPixels(0, 0, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
      screenshotBuffer = pixels;
      captureRequested = false;
    }
  }

  /** Shows a status line at the bottom of the scene until a picture loads. */
  void setStatusMessage(int index) {
    // drawStatus shows NO_PICTURES for 24 and INVALID_FOLDER for 30; other values show nothing.
    statusMessage = index;
  }

  /** Starts loading pictures from photoCursor again, stopping a running loader first. */
  synchronized void startLoader() {
    // Joins the running loader, blocking until it ends its current picture, so two loaders never
    // add at once.
    stopLoader();
    if (disposed)
      return;

    // Decoded but not yet uploaded pictures belong to the old set, so they are recycled and
    // dropped.
    synchronized (loadedPictures) {
      for (Bitmap picture : loadedPictures)
        picture.recycle();
      loadedPictures.clear();
    }
    // The old textures stay visible until the first new picture is uploaded.
    replaceTextures = true;
    Thread thread = new Thread("picture loader") {
      @Override
      public void run() {
        loadPictures(this);
      }
    };
    loader = thread;
    thread.start();
  }

  synchronized void stopLoader() {
    // Clearing loader first fails the loop's loader == self check, so it stops after its current
    // row.
    Thread thread = loader;
    loader = null;
    if (thread != null) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private void loadPictures(Thread self) {
    Cursor cursor = photoCursor;
    if (cursor == null || cursor.isClosed())
      return;

    int count = cursor.getCount();
    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
    int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
    // Without a filter and at sizeIndex 3 this loads up to 10 pictures; with a filter up to
    // maxCount.
    int limit = filterEnabled ? maxCount : gridSizes[sizeIndex];
    // An imageIndex at or past count, such as nextRow after the last row, restarts from row 0.
    int start = imageIndex < count ? imageIndex : 0;
    nextRow = start;

    // from row imageIndex to the end, then once more from row 0
    for (int i = 0, loaded = 0; i < count && loaded < limit && loader == self && !disposed; i++) {
      int row = (start + i) % count;
      if (!cursor.moveToPosition(row))
        continue;

      String path = cursor.getString(dataColumn);
      if (path == null || (filterEnabled && !path.startsWith(filterPrefix)))
        continue;

      Bitmap picture = decodePicture(path,
          orientationColumn < 0 ? 0 : cursor.getInt(orientationColumn));
      if (picture != null) {
        synchronized (loadedPictures) {
          loadedPictures.add(picture);
        }
        loaded++;
        // A double tap starts the next set at this row.
        nextRow = row + 1;
      }
    }
  }

  /** Decodes a picture down to about PICTURE_SIZE, turns it upright and scales it square. */
  private Bitmap decodePicture(String path, int orientation) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);

    int sample = 1;
    // Doubles while the shorter side would still reach PICTURE_SIZE: 3000 by 2000 gives 2, then 4,
    // and 2000 / 8 = 250 stops it, decoding about 750 by 500. An unreadable file keeps 1, and its
    // decode returns null.
    while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= PICTURE_SIZE)
      sample *= 2;

    options.inJustDecodeBounds = false;
    options.inSampleSize = sample;
    Bitmap decoded = BitmapFactory.decodeFile(path, options);
    if (decoded == null)
      return null;

    // an ARGB_8888 square, whatever the decoded format, as the textures are made of RGBA bytes
    Matrix matrix = new Matrix();
    // Stretches to the square without keeping the aspect ratio, then turns by the stored
    // orientation about the centre.
    matrix.postScale(PICTURE_SIZE / (float) decoded.getWidth(),
        PICTURE_SIZE / (float) decoded.getHeight());
    matrix.postRotate(orientation, PICTURE_SIZE / 2F, PICTURE_SIZE / 2F);
    Bitmap picture = Bitmap.createBitmap(PICTURE_SIZE, PICTURE_SIZE, Bitmap.Config.ARGB_8888);
    new Canvas(picture).drawBitmap(decoded, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    decoded.recycle();
    return picture;
  }

  /** Makes textures of the pictures the loader has handed over (on the GL thread). */
  private void uploadPictures(GL10 gl) {
    List<Bitmap> ready;
    synchronized (loadedPictures) {
      // Copied and emptied under the lock so texture creation doesn't hold up the loader.
      ready = new ArrayList<Bitmap>(loadedPictures);
      loadedPictures.clear();
    }

    boolean hadNone = textures.isEmpty();
    for (Bitmap picture : ready) {
      // Tested per picture, so old textures go only once a new picture arrives; a reload that
      // finds none keeps them.
      if (replaceTextures) {
        for (int texture : textures)
          deleteTexture(gl, texture);
        textures.clear();
        replaceTextures = false;
      }
      textures.add(makeTexture(gl, picture));
    }

    // No background without pictures; the default mode returns when the first pictures appear.
    if (textures.isEmpty())
      slideMode = 0;
    else if (hadNone)
      slideMode = defaultSlideMode;
  }

  private void layout() {
    layoutSizeIndex = sizeIndex;
    layoutMode = modeIndex;
    photoCount = gridSizes[layoutSizeIndex];
    // Set before the positions, since bound subtracts half of it; cards at sizeIndex 3 with
    // zoomIndex 3 give 1.6 * 1.5 = 2.4.
    scale = zoomScales[modeIndex][layoutSizeIndex] * zoomLevels[zoomIndex];

    Shape[] placed = new Shape[photoCount];
    for (int i = 0; i < placed.length; i++) {
      placed[i] = new Shape();
      for (int k = 0; k < 3; k++)
        placed[i].position[k] = (random.nextFloat() * 2F - 1F) * bound(k);
    }
    shapes = placed;
    randomizeVelocities();
  }

  /** Half the extent, on axis k, of the box that the shapes' centres stay in. */
  private float bound(int k) {
    // Visible half height at the box's near side, about 0.414 * 8 = 3.31.
    float halfHeight = TAN_HALF_FOV * (START_DISTANCE - DEPTH);
    float half = k == 0 ? halfHeight * aspect() : k == 1 ? halfHeight : DEPTH;
    // Keeps whole shapes inside, never below 0. A 480 by 800 view gives x 3.31 * 0.6 = 1.99, minus
    // 0.7 for scale 1.4, so 1.29.
    return Math.max(0F, half - scale / 2F);
  }

  private float aspect() {
    // Before onSurfaceChanged the aspect counts as 1.
    return viewHeight > 0 ? viewWidth / (float) viewHeight : 1F;
  }

  /** Gives every shape a new random direction, speed and spin. */
  void randomizeVelocities() {
    for (Shape shape : shapes) {
      // 0.01 to 0.03 units and 0.5 to 2 degrees per step, spin in either direction.
      float speed = 0.01F + random.nextFloat() * 0.02F;
      randomDirection(shape.velocity, speed);
      randomDirection(shape.axis, 1F);
      shape.spin = (0.5F + random.nextFloat() * 1.5F) * (random.nextBoolean() ? 1F : -1F);
    }
  }

  private void randomDirection(float[] vector, float length) {
    float norm = 0F;
    for (int k = 0; k < 3; k++) {
      // Normalised Gaussian components spread directions evenly over the sphere; a zero vector
      // falls back to the x axis.
      vector[k] = (float) random.nextGaussian();
      norm += vector[k] * vector[k];
    }
    norm = (float) Math.sqrt(norm);
    for (int k = 0; k < 3; k++)
      vector[k] = norm > 0F ? vector[k] * length / norm : (k == 0 ? length : 0F);
  }

  private void move(long now) {
    float step = speeds[speedIndex] * frameFactor;
    Shape[] all = shapes;
    for (int i = 0; i < all.length; i++) {
      // The selected shape stays where it was dragged.
      if (hasSelection && i == selectedIndex)
        continue;

      Shape shape = all[i];
      // Java's % keeps the sign, so the angle stays within -360 to 360.
      shape.angle = (shape.angle + shape.spin * step * (now < shape.fastUntil ? 10F : 1F)) % 360F;
      for (int k = 0; k < 3; k++) {
        float b = bound(k);
        shape.position[k] += shape.velocity[k] * step;
        // A side hit clamps the centre onto it and reverses that axis's velocity; a shape dragged
        // outside is pulled back on its first step after release.
        if (shape.position[k] > b || shape.position[k] < -b) {
          shape.position[k] = Math.max(-b, Math.min(b, shape.position[k]));
          shape.velocity[k] = -shape.velocity[k];
        }
      }
    }
  }

  private void drawBackground(GL10 gl, long now) {
    if (slideMode == 0)
      return;

    beginFlat(gl);
    if (slideMode == 1) {
      // the background colour at the top, fading to black at the bottom
      float r = Color.red(backgroundColor) / 255F, g = Color.green(backgroundColor) / 255F,
          b = Color.blue(backgroundColor) / 255F;
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      // In drawRect's vertex order: the two bottom corners black, the two top ones the background
      // colour.
      gradientColors.put(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, r, g, b, 1, r, g, b, 1 }).position(0);
      gl.glColorPointer(4, GL10.GL_FLOAT, 0, gradientColors);
      drawRect(gl, 0F, 0F, 1F, 1F);
      gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    } else if (!textures.isEmpty()) {
      // 25 seconds in with 2 textures: 25000 / 10000 = 2, and 2 % 2 = 0, the first picture.
      int slide = (int) ((now - slideStart) / SLIDE_MS % textures.size());
      // Mode 2 shows the picture at half brightness, higher modes at full.
      drawPicture(gl, textures.get(slide), 0F, 0F, 1F, 1F, slideMode == 2 ? 0.5F : 1F);
    }
  }

  private void drawShapes(GL10 gl, long now) {
    float top = NEAR * TAN_HALF_FOV, aspect = aspect();
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    gl.glFrustumf(-top * aspect, top * aspect, -top, top, NEAR, FAR);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();
    // Points are turned about y, then tilted about x, then pushed away; toEye repeats this order.
    gl.glTranslatef(0F, 0F, -cameraDistance);
    gl.glRotatef(tilt, 1F, 0F, 0F);
    gl.glRotatef(turn, 0F, 1F, 0F);
    gl.glEnable(GL10.GL_DEPTH_TEST);

    Shape[] all = shapes;
    for (int i = 0; i < all.length; i++) {
      Shape shape = all[i];
      float size = scale;
      if (hasSelection && i == selectedIndex)
        size *= 1F + 0.15F * Math.min(1F, (now - selectionTime) / (float) SELECT_GROW_MS);

      gl.glPushMatrix();
      gl.glTranslatef(shape.position[0], shape.position[1], shape.position[2]);
      gl.glRotatef(shape.angle, shape.axis[0], shape.axis[1], shape.axis[2]);
      gl.glScalef(size, size, size);

      gl.glDisable(GL10.GL_TEXTURE_2D);
      // The white body goes first; the smaller picture faces just outside it leave a white frame.
      if (borderMode > 0) {
        gl.glColor4f(1F, 1F, 1F, 1F);
        drawGeometry(gl, plainShapes[layoutMode]);
      }

      if (textures.isEmpty()) {
        // Untextured shapes cycle colours: shape 7 gets 7 % 6 = 1, green.
        int color = shapeColors[i % shapeColors.length];
        gl.glColor4f(Color.red(color) / 255F, Color.green(color) / 255F, Color.blue(color) / 255F, 1F);
      } else {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // With 2 textures, even shapes get the first and odd shapes the second.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.get(i % textures.size()));
        gl.glColor4f(1F, 1F, 1F, 1F);
      }
      drawGeometry(gl, pictureShapes[layoutMode][borderMode]);
      gl.glPopMatrix();
    }
  }

  private void drawStatus(GL10 gl) {
    int index = statusMessage;
    String text = index == 24 ? NO_PICTURES : index == 30 ? INVALID_FOLDER : null;
    if (text == null)
      return;

    // Rebuilt only when the message changes.
    if (statusTextureMessage != index) {
      Bitmap line = Bitmap.createBitmap(1024, 64, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(line);
      canvas.drawColor(Color.argb(160, 0, 0, 0));
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.WHITE);
      paint.setTextSize(26F);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(text, 512F, 42F, paint);
      deleteTexture(gl, statusTexture);
      statusTexture = makeTexture(gl, line);
      statusTextureMessage = index;
    }

    beginFlat(gl);
    gl.glEnable(GL10.GL_BLEND);
    // Keeps the bitmap's 16:1 shape across the full width: 480 / 16 / 800 = 0.0375 of an 800-pixel
    // height, 30 pixels.
    drawPicture(gl, statusTexture, 0F, 0F, 1F, viewWidth / 16F / Math.max(1, viewHeight), 1F);
    gl.glDisable(GL10.GL_BLEND);
  }

  /** Index of the nearest shape whose projected square holds (x, y), y from the bottom; else -1. */
  int findPhotoAt(float x, float y) {
    float focal = 1F / TAN_HALF_FOV, aspect = aspect();
    Shape[] all = shapes;
    int found = -1;
    float nearest = Float.MAX_VALUE;
    for (int i = 0; i < all.length; i++) {
      float[] eye = toEye(all[i].position);
      float depth = -eye[2];
      // Shapes at or behind the near plane can't be hit.
      if (depth <= NEAR)
        continue;

      float centerX = 0.5F + 0.5F * focal / aspect * eye[0] / depth;
      float centerY = 0.5F + 0.5F * focal * eye[1] / depth;
      // Half the edge, scale / 2, projected and halved again for the 0..1 range; the unrotated
      // square is tested, ignoring spin and selection growth.
      float half = focal * scale / 4F / depth;
      if (Math.abs(x - centerX) <= half / aspect && Math.abs(y - centerY) <= half
          && depth < nearest) {
        found = i;
        nearest = depth;
      }
    }
    return found;
  }

  /** A point of the scene in eye coordinates: turned, tilted, and moved away by the camera. */
  private float[] toEye(float[] p) {
    double t = Math.toRadians(turn), a = Math.toRadians(tilt);
    float x = (float) (p[0] * Math.cos(t) + p[2] * Math.sin(t));
    float z = (float) (-p[0] * Math.sin(t) + p[2] * Math.cos(t));
    return new float[] { x, (float) (p[1] * Math.cos(a) - z * Math.sin(a)),
        (float) (p[1] * Math.sin(a) + z * Math.cos(a)) - cameraDistance };
  }

  /** A drag by (dx, dy) of the view, y down: moves the selected shape, or else turns the scene. */
  void applyTouchDrag(float x, float y, float dx, float dy) {
    idleResumeTime = System.currentTimeMillis() + IDLE_MS;
    Shape[] all = shapes;
    int index = selectedIndex;
    if (hasSelection && index >= 0 && index < all.length) {
      float[] position = all[index].position;
      // Visible height at the shape's depth, so it follows the finger: at depth 10 this is 2 * 10
      // * 0.414 = 8.28 units, and a drag of 0.1 of the view moves it 0.83.
      float viewSize = 2F * -toEye(position)[2] * TAN_HALF_FOV;
      float eyeX = dx * viewSize * aspect(), eyeY = -dy * viewSize;
      // back from eye to scene directions: undo the tilt, then the turn
      double t = Math.toRadians(turn), a = Math.toRadians(tilt);
      // Inverse of toEye's rotation for a vector in the view plane: untilting splits eyeY into y
      // and z, unturning mixes x and z.
      float z = (float) (-eyeY * Math.sin(a));
      position[0] += (float) (eyeX * Math.cos(t) - z * Math.sin(t));
      position[1] += (float) (eyeY * Math.cos(a));
      position[2] += (float) (eyeX * Math.sin(t) + z * Math.cos(t));
    } else {
      // A drag across the full width turns the scene 180 degrees.
      turn += dx * 180F;
    }
  }

  /** Gestures: 0 up, 1 down (tilt), 2 fingers closing, 3 spreading (zoom), 7-9 one to three taps. */
  void handleInput(int type, float distance, float x, float y) {
    long now = System.currentTimeMillis();
    idleResumeTime = now + IDLE_MS;

    if (type == MiaBellaShapes.DIRECTION_UP) {
      tilt -= distance * 180F;
    } else if (type == MiaBellaShapes.DIRECTION_DOWN) {
      tilt += distance * 180F;
    } else if (type == MiaBellaShapes.DIRECTION_RIGHT) {
      cameraDistance = Math.min(MAX_DISTANCE, cameraDistance + distance * 10F);
    } else if (type == MiaBellaShapes.DIRECTION_LEFT) {
      cameraDistance = Math.max(MIN_DISTANCE, cameraDistance - distance * 10F);
    } else if (type == MiaBellaShapes.TAP_SINGLE) {
      // findPhotoAt counts y from the bottom.
      int index = findPhotoAt(x, 1F - y);
      Shape[] all = shapes;
      // the fast spin starts when the scene moves again
      if (index >= 0 && index < all.length)
        all[index].fastUntil = idleResumeTime + FAST_SPIN_MS;
    } else if (type == MiaBellaShapes.TAP_DOUBLE) {
      // the next pictures: the loader goes on after the last row it loaded
      imageIndex = nextRow;
      // Runs on the caller's thread and waits for the current loader.
      startLoader();
    } else if (type == MiaBellaShapes.TAP_TRIPLE) {
      tilt = turn = 0F;
      cameraDistance = START_DISTANCE;
      randomizeVelocities();
    }
  }

  /** The start view again, laid out anew on the next frame. */
  void restoreSavedState() {
    tilt = turn = 0F;
    cameraDistance = START_DISTANCE;
    hasSelection = false;
    selectedIndex = -1;
    slideMode = defaultSlideMode;
    // The next scene frame lays out anew with fresh positions and the current zoom.
    layoutSizeIndex = -1;
  }

  private void beginFlat(GL10 gl) {
    gl.glDisable(GL10.GL_DEPTH_TEST);
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    gl.glOrthof(0F, 1F, 0F, 1F, -1F, 1F);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();
  }

  private void drawPicture(GL10 gl, int texture, float left, float bottom, float right, float top,
      float brightness) {
    gl.glEnable(GL10.GL_TEXTURE_2D);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
    gl.glColor4f(brightness, brightness, brightness, 1F);
    drawRect(gl, left, bottom, right, top);
  }

  private void drawRect(GL10 gl, float left, float bottom, float right, float top) {
    // Refills the shared buffer, so this must only run on the GL thread.
    rectVertices.put(new float[] { left, bottom, right, bottom, left, top, right, top }).position(0);
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectVertices);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, rectTexCoords);
    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
  }

  private void drawGeometry(GL10 gl, Geometry geometry) {
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, geometry.vertices);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, geometry.texCoords);
    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, geometry.count);
  }

  /** Makes an RGBA texture of an ARGB_8888 bitmap, and recycles the bitmap. */
  private int makeTexture(GL10 gl, Bitmap bitmap) {
    int[] id = new int[1];
    gl.glGenTextures(1, id, 0);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    // ARGB_8888 pixels are stored as R, G, B, A bytes, so the copy feeds GL_RGBA as is; 256 by 256
    // takes 262,144 bytes.
    ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
    bitmap.copyPixelsToBuffer(pixels);
    pixels.position(0);
    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
        GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
    bitmap.recycle();
    return id[0];
  }

  private void deleteTexture(GL10 gl, int texture) {
    if (texture != 0)
      gl.glDeleteTextures(1, new int[] { texture }, 0);
  }

  private static FloatBuffer floats(float[] values) {
    // GL pointer calls need direct buffers in native byte order.
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values).position(0);
    return buffer;
  }
}
