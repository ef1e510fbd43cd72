/*
 * Follows the track the SoundPlayer plays through a run: title, character pick, level start, a
 * miss, a hit, the last catch, the bonus count, the results and a time-out. Each track is awaited
 * by its name in soundNames. A fresh SoundPlayer checks that playing a slot with no track leaves
 * no player.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 11: each event starts its MIDI track through MMAPI. */
public class MusicTest extends GameTestBase {

	/**
	 * Both fields are polled together, so an index left over with no player does not pass.
	 */
	static void playing(final String track) throws Exception {
		waitFor("track " + track, () -> get(main.music, "currentPlayer") != null
				&& track.equals(((String[]) get(main.music, "soundNames"))[getInt(main.music, "currentIndex")]));
	}

	@Test
	public void eventsStartTheirTracks() throws Exception {
		toTitle();
		playing("00");
		menu.mainMenu.selected = 1;
		key(-5);
		key(-2);
		key(-5); // anusiak
		playing("07");
		game.nextTime = GameCanvas.now - 2500;
		waitFor("level 1", () -> screen() == 4);
		playing("01");
		skipCountdown();
		advanceTo(6);

		// Moving every fly far to the side leaves nothing under the net, so the swing below is a
		// miss.
		synchronized (game) {
			for (Ball ball : flies()) {
				if (ball != null) {
					ball.x = 1000;
				}
			}
		}
		waitFor("nothing under the net", () -> ((GameState) get(game, "player")).target == -1);
		key(-5);
		playing("04");
		waitFor("the swing to end", () -> !((GameState) get(game, "player")).swinging);

		int flyCount = getInt(game, "flyCount");
		Ball[] flies = flies();
		for (int i = flyCount; i < flyCount + getInt(game, "catchCount"); i++) {
			// Stages from 8 up are passed over; the first entity below that is swung at, and the
			// loop stops after it.
			if (flies[i].stage < 8) {
				swingAt(flies[i]);
				playing("06");
				break;
			}
		}
		set(game, "caughtCount", flyCount - 1);
		swingAt(flies()[0]);
		waitFor("all caught", () -> getInt(game, "caughtCount") == flyCount);
		playing("03");
		game.nextTime -= 3100;
		waitFor("the bonus", () -> getInt(game, "bonusCount") > 0);
		playing("08");
		waitFor("the bonus done", () -> game.nextTime == 0);
		playing("09");
		key(-5);
		skipCountdown();
		set(game, "endTime", System.currentTimeMillis());
		waitFor("the time out", () -> GameCanvas.phase == 4);
		playing("02");
	}

	@Test
	public void aSlotWithoutPlayerIsSkipped() throws Exception {
		SoundPlayer music = new SoundPlayer(9);
		music.play(0, 1); // no track was named for slot 0
		assertNull(get(music, "currentPlayer"));
	}
}
