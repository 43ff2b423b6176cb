/*
 * Opens the game window at a size that fits the smallest width and height found across all
 * displays, shows it, and then stores the drawable area and the top and left insets in static
 * fields for the game to use.
 */
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;

public class MLMain {

	public static void main(String args[]) {
		Frame frame = new GameWindow("Zero Fillomino");
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dimension = toolkit.getScreenSize();
		int screenHeight = (int) dimension.getHeight();
		int screenWidth = (int) dimension.getWidth();
		GraphicsEnvironment graphicsenvironment = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		GraphicsDevice devices[] = graphicsenvironment.getScreenDevices();
		// Use the smallest display so the window fits on every screen
		for (int k = 0; k < devices.length; k++) {
			DisplayMode displaymode = devices[k].getDisplayMode();
			int modeWidth = displaymode.getWidth();
			int modeHeight = displaymode.getHeight();
			if (screenWidth > modeWidth)
				screenWidth = modeWidth;
			if (screenHeight > modeHeight)
				screenHeight = modeHeight;
		}

		int frameHeight = screenHeight * 15 >> 4;
		int frameWidth = screenWidth * 31 >> 5;
		// Clears the low four bits, rounding down to a multiple of 16; a 1920x1080 screen gives
		// 1860x1012, then 1856x1008.
		frameHeight &= 0xfff0;
		frameWidth &= 0xfff0;
		if (frameWidth > 1280)
			frameWidth = 1280;
		if (frameHeight > 1024)
			frameHeight = 1024;
		frame.setSize(frameWidth, frameHeight);
		frame.setVisible(true);
		// Insets are read after the window is shown, since a frame reports its border sizes only
		// once displayed.
		Insets insets = frame.getInsets();
		insetTop = insets.top;
		insetLeft = insets.left;
		Game2.screenHeight = frame.getHeight() - insets.top - insets.bottom;
		Game2.screenWidth = frame.getWidth() - insets.left - insets.right;
		frame.setResizable(false);
		frame.addWindowListener(new WindowCloser());
		GameWindow.ready = true;
	}

	static int insetTop;
	static int insetLeft;
}
