/*
 * Holds the hooks the window's frame loop calls (input, update, render), which do nothing here,
 * and the static screen size the window records on its first update. It also provides helpers to
 * stop the loop, read the clock, load a bitmap and stretch a bitmap into a new image of a given
 * size. GameWindow holds a Game instance typed as Game2, so these hooks are the contract between
 * the loop and the game.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class Game2 {

  /**
   * Stays zero until GameWindow.update copies the frame's size here on its first call; initBuffers
   * sizes the off-screen buffer from these two fields.
   */
  static int screenHeight = 0;
  static int screenWidth = 0;
  static Game2 instance = new Game2();
  /**
   * Written by the window's mouse handlers as event position minus the MLMain insets, so they are
   * in buffer coordinates before onMousePressed runs.
   */
  int mouseX = 0;
  int mouseY = 0;

  void onKeyPressed(int keyCode) {
  }

  void onMousePressed() {
  }

  /**
   * Update the game state.
   */
  void update() {

  }

  /**
   * Draw onto the off-screen buffer.
   */
  void render(Painter g) {
  }

  /**
   * Stop the game engine completely
   */
  static void quit() {
    // With running false, the frame loop exits and calls System.exit(0) instead of starting a
    // replacement thread.
    GameWindow.running = false;
    GameWindow.instance.removeNotify();
  }

  static long now() {
    long now = System.currentTimeMillis();
    return now;
  }

  /**
   * Scale the given bitmap to the given size.
   */
  public static ImageSprite scaleBitmap(
          ImageSprite in,
          int w, int h, boolean alpha) {
    ImageSprite out = new ImageSprite();
    out.width = w;
    out.height = h;
    int rgbType = alpha ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
    BufferedImage result = new BufferedImage(w, h, rgbType);
    Graphics2D rg = result.createGraphics();
    rg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    rg.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    rg.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
    rg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The width and height arguments stretch the whole source onto the full w by h target with the
    // hints set above.
    rg.drawImage(in.image, 0, 0, w, h, null);
    rg.dispose();
    out.image = result;
    return out;
  }

  public static ImageSprite loadBitmap(String name) {
    try {
      // Any exception from loading becomes a null return, so callers must check for null.
      return ImageSprite.load(name);
    } catch (Exception ex) {
      return null;
    }
  }
}
