/*
 * Stand-in for the device's 16-bit (RGB_565) bitmap pixel copies. Robolectric's legacy graphics,
 * the only graphics it has on every machine, copies 32-bit pixels alone; this shadow copies
 * RGB_565 bitmaps to and from a ShortBuffer and leaves every other copy to Robolectric.
 */
package shapes.com.miabellallc.stubs;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class Rgb565Bitmap extends ShadowLegacyBitmap {
  @RealObject
  private Bitmap bitmap;

  private boolean is565(Buffer buffer) {
    return buffer instanceof ShortBuffer && bitmap.getConfig() == Bitmap.Config.RGB_565;
  }

  @Implementation
  @Override
  protected void copyPixelsToBuffer(Buffer dst) {
    if (!is565(dst)) {
      super.copyPixelsToBuffer(dst);
      return;
    }
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    // A ShortBuffer too short for the bitmap makes put throw BufferOverflowException after a
    // partial copy, while Android checks the size first and throws a RuntimeException without
    // copying.
    for (int c : pixels)
      ((ShortBuffer) dst).put((short) (((c >> 8) & 0xf800) | ((c >> 5) & 0x7e0) | ((c >> 3) & 0x1f)));
  }

  @Implementation
  @Override
  protected void copyPixelsFromBuffer(Buffer src) {
    if (!is565(src)) {
      super.copyPixelsFromBuffer(src);
      return;
    }
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      int v = ((ShortBuffer) src).get() & 0xffff;
      int r = (v >> 11) & 0x1f, g = (v >> 5) & 0x3f, b = v & 0x1f;
      pixels[i] = 0xff000000 | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
    }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }
}
