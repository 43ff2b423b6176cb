import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameDriver {

	@Test
	public void startLoadsTheArtThenShowsTheMainMenu() {
		start();
		assertEquals(16, Game.state);
		assertNotNull(Game.digitImagesAlt[9]);
		assertEquals(2, Game.menuItems.length);
		for (CellGrid item : Game.menuItems) {
			assertNotNull(item.cells);
		}
	}

	@Test
	public void exitEndsTheGameLoop() {
		toMenu();
		try {
			pick('2');
		} catch (NullPointerException noWindow) {
			// Game2.quit also closes GameWindow.instance, which a test has none of.
		}
		assertFalse(GameWindow.running);
	}
}
