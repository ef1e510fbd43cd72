/*
 * Walks the new-game path. On the character screen (phase 100) the pick wraps from 0 up to 3 and
 * back, and backing out returns to the main menu. Picking the default character loads level index
 * 0 with its story in phase 11, which fire skips to the countdown. Another character skips the
 * story, and fillUniqueRandom must stay in range, avoid the excluded value and not repeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: nowa gra, "gram jako:", the story for czesio, then "poziom 1", the countdown and "start!". */
public class NewGameTest extends GameTestBase {

	@Test
	public void characterPickStoryAndCountdown() throws Exception {
		toTitle();
		menu.mainMenu.selected = 1;
		key(-5); // nowa gra
		assertEquals(100, GameCanvas.phase);
		// Up from character 0 wraps to the last one, 3; down then wraps back to 0.
		key(-1);
		assertEquals(3, getInt(game, "selectedCharacter"));
		key(-2);
		assertEquals(0, getInt(game, "selectedCharacter"));
		key(-7); // wstecz
		assertSame(menu.mainMenu, menu.current);
		assertTrue(GameCanvas.phase != 100);

		key(-5);
		key(-5); // czesio
		assertEquals(3, screen());
		waitFor("level 1", () -> screen() == 4);
		assertEquals(11, GameCanvas.phase);
		assertEquals(0, getInt(GameCanvas.class, "level"));
		waitFor("the story to scroll", () -> GameCanvas.lineIndex > 0);
		key(-5); // skips the story
		assertEquals(1, GameCanvas.phase);
		assertEquals(3, getInt(game, "countdown"));
		waitFor("... 2 ...", () -> getInt(game, "countdown") == 2);
		set(game, "countdown", 0); // "start!"
		waitFor("play", () -> GameCanvas.phase == 2);
		// Level index 0 starts with about 150000 ms; the delta allows for time that passes before
		// the check.
		assertEquals(150000, GameCanvas.timeLeft, 3000);
	}

	@Test
	public void othersSkipTheStory() throws Exception {
		playAs(2);
		key(-7);
		menu.mainMenu.selected = 1;
		key(-5);
		key(-2); // anusiak
		key(-5);
		game.nextTime = GameCanvas.now - 2500;
		waitFor("level 1", () -> screen() == 4);
		assertEquals(1, GameCanvas.phase);
		assertEquals(1, getInt(game, "selectedCharacter"));
	}

	@Test
	public void uniqueRandomKeepsToItsRange() {
		int[] picked = new int[3];
		GameUtils.fillUniqueRandom(picked, 4, 7, 5);
		for (int i = 0; i < picked.length; i++) {
			assertTrue(picked[i] >= 4 && picked[i] <= 7 && picked[i] != 5);
			for (int j = 0; j < i; j++) {
				assertTrue(picked[i] != picked[j]);
			}
		}
	}
}
