/*
 * Plays level key '4' from the main menu: the first visit goes through the choice screen, and
 * later visits skip it and load the next puzzle of fpuz2 in turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChoiceScreenTest extends GameDriver {

	@Test
	public void normalPuzzleLoadsTheLevelsPuzzlesInTurn() throws Exception {
		toMenu();
		pick('1');
		pick('4');
		assertEquals(21, Game.state);
		assertEquals(2, Game.menuItems.length);
		pick('2');
		assertEquals(0, Game.state);
		assertEquals(0, Game.tutorialMode);
		int first = puzzleIndex("fpuz2");
		assertTrue(first >= 0);

		for (int visit = 1; visit <= 2; ++visit) {
			clickIcon(0);
			pick('1');
			pick('4');
			assertEquals(0, Game.state);
			assertEquals((first + visit) % 3, puzzleIndex("fpuz2"));
		}
	}
}
