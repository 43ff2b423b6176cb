/*
 * Wraps an AWT Graphics target with helpers for setting colours, filling rectangles and drawing
 * bitmaps at an aligned position. The graphics field must be set before any call; GameWindow
 * assigns it at the start of each paint, and initBuffers builds one over the off-screen buffer.
 */
import java.awt.Color;
import java.awt.Graphics;

public final class Painter {

  Graphics graphics = null;

  public Painter(Graphics graphics) {
    this.graphics = graphics;
  }

  public Painter() {
  }

  public final void setArgbColor(int argb) {
    // Unsigned shift keeps alpha in 0..255; example 0x80FF0000 gives alpha 128, red 255, green 0,
    // blue 0.
    int alpha = argb >>> 24;
    int red = argb >> 16 & 255;
    int green = argb >> 8 & 255;
    int blue = argb & 255;
    applyColor(alpha, red, green, blue);
  }

  public final void setRgbColor(int red, int green, int blue) {
    int alpha = 255;
    applyColor(alpha, red, green, blue);
  }

  /**
   * Each value is capped at 255.
   */
  private void applyColor(int alpha, int red, int green, int blue) {
    if (alpha > 255) {
      alpha = 255;
    }
    if (red > 255) {
      red = 255;
    }
    if (green > 255) {
      green = 255;
    }
    if (blue > 255) {
      blue = 255;
    }
    Color color = new Color(red, green, blue, alpha);
    graphics.setColor(color);
    // Paint mode makes later drawing overwrite pixels instead of XOR-ing them.
    graphics.setPaintMode();
  }

  public final void fillRectangle(int x, int y, int w, int h) {
    graphics.fillRect(x, y, w, h);
  }

  /**
   * Flag 32 anchors at the bottom and 2 at the vertical centre; 8 anchors at the right and 1 at
   * the horizontal centre. Example: width 40 at x 100 with flag 1 draws from x 80. Flags add up,
   * so 32 and 2 together shift up by 1.5 heights.
   */
  public final void drawBitmap(ImageSprite sprite, int x, int y, int alignment) {
    int width = sprite.width;
    int height = sprite.height;
    if ((alignment & 32) > 0) {
      y -= height;
    }
    if ((alignment & 2) > 0) {
      y -= height >> 1;
    }
    if ((alignment & 8) > 0) {
      x -= width;
    }
    if ((alignment & 1) > 0) {
      x -= width >> 1;
    }

    // drawImage returns false while the image is not yet fully available, which triggers the
    // warning.
    boolean ok = graphics.drawImage(sprite.image, x, y, null);
    if (!ok) {
      System.out.println("WARNING IMAGE DRAW DIDN'T COMPLETE");
    }
  }
}
