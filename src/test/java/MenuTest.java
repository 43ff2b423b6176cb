/*
 * Checks the main menu: start loads the art and shows two items, and the exit item stops the game
 * loop. Each level key from '2' to '6' opens a puzzle of its own file, while '1' opens the
 * tutorial puzzle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameDriver {

	@Test
	public void startLoadsTheArtThenShowsTheMainMenu() {
		start();
		assertEquals(16, Game.state);
		assertNotNull(Game.largeDigitImages[9]);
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

	@Test
	public void eachLevelLoadsAPuzzleOfItsFile() throws Exception {
		String[] files = { "fpuz4", "fpuz3", "fpuz2", "fpuz1", "fpuz0" };
		toMenu();
		// The first item opens the six-item level menu.
		clickItem(0);
		assertEquals(18, Game.state);
		assertEquals(6, Game.menuItems.length);
		for (int level = 0; level < files.length; ++level) {
			newPuzzle((char) ('2' + level));
			assertEquals(0, Game.state);
			assertTrue(files[level], puzzleIndex(files[level]) >= 0);
		}
		newPuzzle('1');
		assertTrue(Game.tutorialMode > 0);
		assertEquals(0, puzzleIndex("fpuzt"));
	}

	private static void clickItem(int i) {
		CellGrid item = Game.menuItems[i];
		// Clicks one pixel inside the item's top-left corner, then runs six frames so the pick can
		// act.
		click(item.offsetX + 1, item.offsetY + 1);
		frames(6);
	}
}
