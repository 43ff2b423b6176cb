/*
 * Follows the tutorial from its start to free play, checking the tutorial step and the game state
 * after each action. In state 6 a space or a click moves on, and in state 0 the requested board
 * action does.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest extends GameDriver {

	private static void step(int mode, int state) {
		assertEquals(mode, Game.tutorialMode);
		assertEquals(state, Game.state);
	}

	@Test
	public void everyStepIsFollowedIntoFreePlay() throws Exception {
		toMenu();
		pick('1');
		pick('1');
		assertEquals(0, puzzleIndex("fpuzt"));
		step(2, 6);
		key(' ');
		step(3, 6);
		click(0, 0);
		step(4, 6);
		key(' ');
		step(6, 0);
		// A wrong cell leaves the step unchanged, and only (1,7) advances it.
		clickCell(2, 7);
		step(6, 0);
		clickCell(1, 7);
		step(7, 6);
		key(' ');
		step(8, 0);
		clickButton(2);
		assertEquals(2, Game.playerValues[1][7]);
		step(9, 0);
		clickCell(3, 7);
		step(10, 6);
		key(' ');
		step(11, 0);
		clickPencil(2);
		clickPencil(3);
		step(12, 6);
		key(' ');
		step(13, 6);
		key(' ');
		step(14, 0);
		for (int d : new int[] { 4, 5, 7, 8 }) {
			clickPencil(d);
		}
		step(14, 0);
		// Step 14 holds until digit 9, which moves it to 16.
		clickPencil(9);
		step(16, 0);
		clickCell(0, 5);
		step(17, 0);
		key('8');
		step(18, 0);
		clickCell(2, 6);
		step(19, 0);
		key('4');
		step(20, 6);
		key(' ');
		step(0, 0);
	}
}
