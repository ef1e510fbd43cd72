/*
 * Plays MIDI clips from nine numbered slots, with at most one sounding at a time. A slot's name is
 * recorded by a first loadSound call. Each play then calls loadSound again, building a fresh
 * Player from the resource. stop ends and closes that Player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

	boolean enabled;
	private boolean prefetchOnLoad;
	private boolean deallocateOnStop;
	int volume;
	private Player[] players;
	private Player currentPlayer;
	private int currentIndex;
	private String[] soundNames;
	private int loopCount;

	public SoundPlayer(int maxClips) {
		enabled = true;
		prefetchOnLoad = false;
		deallocateOnStop = false;
		volume = 10;
		currentIndex = -1;
		soundNames = new String[9];
		currentPlayer = null;
		// Screens under 208 pixels tall, or exactly 208x208, prefetch just before playing and
		// deallocate on stop. Other screens prefetch when the clip loads.
		if (GameCanvas.screenHeight < 208 || (GameCanvas.screenWidth == 208 && GameCanvas.screenHeight == 208)) {
			deallocateOnStop = true;
		} else {
			prefetchOnLoad = true;
		}
		players = new Player[9];
	}

	public final void loadSound(int index, String name) {
		try {
			// The first call only records the name; the player is created on later calls.
			if (soundNames[index] == null) {
				soundNames[index] = name;
				return;
			}
			InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
			players[index] = Manager.createPlayer(stream, "audio/midi");
			players[index].realize();
			if (prefetchOnLoad) {
				players[index].prefetch();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (players[index] != null) {
				players[index].close();
				players[index] = null;
			}
		}
	}

	public final void play(int index, int loops) {
		if (!enabled) {
			return;
		}
		boolean shouldPrefetch = deallocateOnStop;
		stop();
		currentIndex = index;
		loopCount = loops;
		currentPlayer = null;
		try {
			// The name must already be recorded, so this call builds a new player rather than only
			// storing the name.
			loadSound(currentIndex, soundNames[currentIndex]);
			currentPlayer = players[currentIndex];
			if (shouldPrefetch) {
				currentPlayer.prefetch();
			}
			currentPlayer.setLoopCount(loopCount);
			currentPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		if (currentPlayer == null) {
			return;
		}
		try {
			currentPlayer.stop();
			if (deallocateOnStop) {
				currentPlayer.deallocate();
			}
			currentPlayer.close();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		currentIndex = -1;
		currentPlayer = null;
	}

}
