/*
 * Ends the whole program with status zero when the window closes.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloser extends WindowAdapter {

	final public void windowClosing(WindowEvent windowevent) {
		System.exit(0);
	}

}
