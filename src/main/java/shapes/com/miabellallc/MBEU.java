/*
 * Renders one page of the terms into a new bitmap of the given size: a title, the page's wrapped
 * text, a page counter and a row of buttons in the band that the engine hit-tests. drawPage makes
 * the bitmap and canvas and then calls drawButton, which draws on that canvas, so drawButton only
 * works after drawPage has set it. Each call replaces bitmap with a fresh one.
 */
package shapes.com.miabellallc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * The terms pages that a new user pages through and accepts before the wallpaper runs. Each page
 * is drawn into {@link #bitmap}; the Back and Next (or Accept) buttons lie in the band from 0.70 to
 * 0.82 of the height, where the engine reads the taps.
 */
public class MBEU {
  /**
   * drawPage needs page in 0..pageCount-1: it indexes pageTexts with it and gives the last page
   * Accept instead of Next.
   */
  static final int pageCount = 3;

  private static final String[] pageTexts = {
      "This live wallpaper shows the pictures on your device on moving 3D shapes. Tap Next to read the terms of use.",
      "The wallpaper reads the pictures stored on this device only to draw them, and sends nothing anywhere. It is provided as is, without warranty of any kind.",
      "Drag a picture to move it, drag elsewhere to turn the scene. Two fingers up or down tilt it; spread or pinch them to zoom. Tap twice for other pictures, three times to reset the view. Tap Accept to agree to the terms and start." };

  /**
   * Fractions of the height; an 800-pixel view puts the buttons on rows 560 to 656.
   */
  private static final float BAND_TOP = 0.70F, BAND_BOTTOM = 0.82F;

  private final String title;
  Bitmap bitmap;
  Canvas canvas;

  public MBEU(String title) {
    this.title = title;
  }

  public void drawPage(int page, int width, int height) {
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(16, 24, 48));

    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(width * 0.08F);
    canvas.drawText(title, width / 2F, height * 0.12F, paint);

    paint.setTextSize(width * 0.05F);
    canvas.drawText("Page " + (page + 1) + " of " + pageCount, width / 2F, height * 0.65F, paint);

    // StaticLayout centres each line itself with ALIGN_CENTER, so the paint goes back to left
    // alignment; a centred paint would shift the lines.
    paint.setTextAlign(Paint.Align.LEFT);
    int textWidth = Math.round(width * 0.85F);
    StaticLayout text = new StaticLayout(pageTexts[page], paint, textWidth,
        Layout.Alignment.ALIGN_CENTER, 1F, 0F, false);
    canvas.save();
    canvas.translate((width - textWidth) / 2F, height * 0.2F);
    text.draw(canvas);
    canvas.restore();

    // Back appears only from the second page on; its half stays empty on the first.
    if (page > 0)
      drawButton("Back", Color.rgb(96, 96, 96), 0, width / 2, height, paint);

    if (page == pageCount - 1)
      drawButton("Accept", Color.rgb(0, 128, 0), width / 2, width, height, paint);
    else
      drawButton("Next", Color.rgb(0, 64, 192), width / 2, width, height, paint);
  }

  private void drawButton(String label, int color, int left, int right, int height, Paint paint) {
    // 8% of the half width on each side, 19.2 pixels on a 480-wide view, keeps a gap between the
    // buttons.
    float margin = (right - left) * 0.08F;
    Paint fill = new Paint();
    fill.setColor(color);
    canvas.drawRect(left + margin, height * BAND_TOP, right - margin, height * BAND_BOTTOM, fill);

    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(Color.WHITE);
    // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on the
    // band's middle rather than resting them on it.
    canvas.drawText(label, (left + right) / 2F,
        height * (BAND_TOP + BAND_BOTTOM) / 2F - (paint.ascent() + paint.descent()) / 2F, paint);
  }
}
