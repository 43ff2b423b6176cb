/*
 * An AWT frame drives the game. Its constructor starts a background thread whose loop creates the
 * game once the window is ready, then calls update, renders into an off-screen ARGB buffer,
 * requests a repaint and sleeps to pace frames. The first AWT update records the frame size and
 * sets ready. Later paints copy the buffer onto the frame at the MLMain insets. Key and mouse
 * listeners pass input to the game. The loop and the AWT callbacks share the static running,
 * ready, buffer and bufferGraphics fields.
 */
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.InputStream;

public final class GameWindow extends Frame implements KeyListener, MouseListener, MouseMotionListener, Runnable {

  private static Game2 game;
  private static Thread gameThread;
  static GameWindow instance;
  private static FontRenderContext fontContext;
  /**
   * Target frame period in milliseconds; minFrameDelay is the smallest sleep, so each pass yields
   * at least 3 ms.
   */
  private static long maxFrameDelay = 33;
  private static int minFrameDelay = 3;
  /**
   * Far in the past, so the first elapsed time is huge and the first sleep is clamped up to
   * minFrameDelay.
   */
  private static long lastFrameTime = -9999;
  private static ImageSprite buffer = null;
  private static Painter bufferGraphics = null;
  private static boolean firstUpdate = true;
  static boolean running = true;
  static boolean ready = false;
  static boolean fromJar;
  static String basePath;
  private int paintCount = 0;
  private static Painter painter = new Painter();

  GameWindow(String title) {
    super(title);
    instance = this;
    // The thread starts before the listeners are added; until ready is set, its passes only
    // repaint and sleep, and that repaint leads AWT to call update, which sets ready.
    startThread();
    addKeyListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  private void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  @Override
  public final void run() {
    // The URL of MLMain.class starts with "file:" when classes are loaded from a directory; any
    // other scheme is treated as a jar.
    String resourcePrefix = getClass().getResource("MLMain.class").toString();
    fromJar = !resourcePrefix.startsWith("file:");
    // This cuts the class file name off the URL.
    basePath = resourcePrefix.substring(0, resourcePrefix.lastIndexOf('/'));
    // Example: "file:/p/build/classes/MLMain.class" gives basePath "file:/p/build/classes", which
    // becomes "file:/p/res" and, after the 5-character "file:" is removed, "/p/res".
    if (basePath.endsWith("/build/classes")) {
      basePath = resourcePrefix.substring(0, basePath.indexOf("/build/classes"));
      basePath = basePath + "/res";
    }
    if (!fromJar) {
      basePath = basePath.substring(5);
    }
    do {
      try {
        // The game is created only on the loop thread, and only after update has recorded the
        // screen size.
        if (game == null && ready) {
          game = new Game();
        }
        if (game != null) {
          game.update();
        }
        if (running) {
          // initBuffers builds one piece per call, so the first ready passes skip rendering until
          // the buffer, its Painter and the font context all exist.
          if (game != null && initBuffers()) {
            game.render(bufferGraphics);
          }
          repaint();
        }
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        try {
          // Elapsed time runs from the end of the previous sleep, so it covers update, render and
          // repaint. Example: 10 ms elapsed gives a 23 ms sleep; 40 ms gives -7, clamped up to 3.
          long sleepTime = maxFrameDelay - elapsed;
          if (sleepTime > maxFrameDelay) {
            sleepTime = maxFrameDelay;
          }
          if (sleepTime < minFrameDelay) {
            sleepTime = minFrameDelay;
          }
          if (sleepTime > 0L) {
            Thread.sleep(sleepTime);
          }
        } catch (Exception unused) {
        }
        lastFrameTime = System.currentTimeMillis();
      } catch (Exception ex) {
        System.out.println("MLCanvas : " + ex);
        ex.printStackTrace();
      }
    } while (Thread.currentThread() == gameThread && running);
    // If the loop ended while running is still true, a new thread replaces this one; otherwise the
    // process exits.
    if (running) {
      System.out.println("calling iMLCanvas.launchMainThread(); due to exit of main loop");
      startThread();
    } else {
      System.exit(0);
    }
  }

  /**
   * Returns false on each call that builds something: the first call after ready creates the
   * buffer, the next creates its Painter and font context, and only later calls return true.
   */
  private static boolean initBuffers() {
    if (!ready) {
      return false;
    }
    if (buffer == null) {
      int t = Game2.screenWidth;
      int size = Game2.screenHeight;

      ImageSprite bitmap = new ImageSprite();
      bitmap.image = new BufferedImage(t, size, BufferedImage.TYPE_INT_ARGB);
      bitmap.width = t;
      bitmap.height = size;
      buffer = bitmap;
      // Returning false here defers creating the graphics to the next frame.
      return false;
    }
    if (bufferGraphics == null) {
      Painter g = null;
      try {
        if (buffer.image instanceof BufferedImage) {
          BufferedImage img = (BufferedImage) buffer.image;
          g = new Painter(img.createGraphics());
        } else {
          g = null;
        }
        bufferGraphics = g;
        Graphics2D g2d = (Graphics2D) g.graphics;
        fontContext = g2d.getFontRenderContext();
      } catch (Exception ex) {
      }
      return false;
    }
    if (fontContext != null) {
      return true;
    }
    return false;
  }

  @Override
  public final void update(Graphics g) {
    // The first repaint only captures the frame size into Game2 and marks the window ready;
    // nothing is painted that time.
    if (firstUpdate && !ready) {
      Game2.screenHeight = getHeight();
      Game2.screenWidth = getWidth();
      ready = true;
      firstUpdate = false;
      return;
    }
    firstUpdate = false;
    paint(g);
  }

  @Override
  public final void paint(Graphics g) {
    painter.graphics = g;
    paintCount++;
    if (buffer != null) {
      // Alignment 20 sets none of the bits 1, 2, 8 or 32 that drawBitmap checks, so the buffer's
      // top-left corner lands at the insets.
      painter.drawBitmap(buffer, MLMain.insetLeft, MLMain.insetTop, 20);
    }
  }

  static InputStream openResource(String res_name) {
    try {
      // Inside a jar the name is resolved with getResourceAsStream. Otherwise it is appended to
      // basePath and opened from disk. Any failure returns null.
      if (fromJar) {
        Class cls = instance.getClass();
        String s = res_name;
        System.out.println("getResourceAsStream - res_name=" + res_name + ",  s=" + s);
        InputStream is = cls.getResourceAsStream(s);
        System.out.println("is = " + is);
        return is;
      }
      String fullName = basePath + res_name;
      FileInputStream in = new FileInputStream(fullName);
      return in;
    } catch (Exception ex) {
      System.out.println("Exception : " + ex.toString());
    }
    return null;
  }

  @Override
  public final void keyReleased(KeyEvent k) {
    int i = k.getKeyCode();
    if (game == null) return;
  }

  @Override
  public final void keyPressed(KeyEvent k) {
    int i = k.getKeyCode();
    if (game == null) return;
    game.onKeyPressed(i);
  }

  @Override
  public final void keyTyped(KeyEvent k) {
  }

  @Override
  public final void mousePressed(MouseEvent k) {
    int button = 0;
    if (game == null) return;
    button = k.getButton();
    // Only button 1 presses update the position and trigger onMousePressed.
    if (button != 1) return;
    // Insets are subtracted because paint draws the buffer offset by them, so game coordinates
    // match buffer pixels.
    game.mouseX = k.getX() - MLMain.insetLeft;
    game.mouseY = k.getY() - MLMain.insetTop;
    game.onMousePressed();
  }

  @Override
  public final void mouseReleased(MouseEvent k) {
    int button = 0;
    if (game == null) return;
    button = k.getButton();
    if (button != 0) return;
    game.mouseX = k.getX() - MLMain.insetLeft;
    game.mouseY = k.getY() - MLMain.insetTop;
  }

  @Override
  public final void mouseDragged(MouseEvent k) {
    int button = 0;
    if (game == null) return;
    button = k.getButton();
    if (button != 0) return;
    game.mouseX = k.getX() - MLMain.insetLeft;
    game.mouseY = k.getY() - MLMain.insetTop;
  }

  @Override
  public final void mouseMoved(MouseEvent k) {
    int button = 0;
    if (game == null) return;
    button = k.getButton();
    // Plain motion events report no button (0), so this check lets them through and the position
    // is tracked continuously.
    if (button != 0) return;
    game.mouseX = k.getX() - MLMain.insetLeft;
    game.mouseY = k.getY() - MLMain.insetTop;
  }

  @Override
  public final void mouseExited(MouseEvent k) {
  }

  @Override
  public final void mouseEntered(MouseEvent k) {
  }

  @Override
  public final void mouseClicked(MouseEvent k) {
  }
}
