/*
 * Lets a wallpaper engine render with OpenGL ES by giving a GLSurfaceView the engine's surface
 * holder, so its render thread draws on the wallpaper. Engines call setRenderer first, since
 * GLSurfaceView needs it before the render mode, events or render requests; onDestroy detaches the
 * view to end its thread.
 */
package shapes.com.miabellallc;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines draw with OpenGL ES through a GLSurfaceView on the engine's
 * own surface.
 */
public abstract class MBWS extends WallpaperService {

  public class GLEngine extends Engine {

    /** A GLSurfaceView that draws on the engine's surface instead of a window of its own. */
    class EngineSurfaceView extends GLSurfaceView {
      EngineSurfaceView(Context context) {
        super(context);
      }

      /**
       * GLSurfaceView gets its surface from getHolder, so this points rendering at the wallpaper.
       */
      @Override
      public SurfaceHolder getHolder() {
        return getSurfaceHolder();
      }

      void destroy() {
        super.onDetachedFromWindow();
      }
    }

    private final EngineSurfaceView surfaceView = new EngineSurfaceView(MBWS.this);

    protected void setRenderer(GLSurfaceView.Renderer renderer) {
      surfaceView.setRenderer(renderer);
    }

    protected void setRenderMode(int renderMode) {
      surfaceView.setRenderMode(renderMode);
    }

    protected void queueEvent(Runnable event) {
      surfaceView.queueEvent(event);
    }

    protected void requestRender() {
      surfaceView.requestRender();
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      surfaceView.destroy();
    }
  }
}
