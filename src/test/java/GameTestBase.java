import java.lang.reflect.Field;

import org.junit.BeforeClass;

/** Starts the real MIDlet in MicroEmulator's headless mode, once per test class (each class has a JVM of its own). */
public abstract class GameTestBase {
	static Main main;
	static GameCanvas game;
	static MenuScreen menu;

	@BeforeClass
	public static void startMidlet() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
		main = (Main) org.microemu.MIDletBridge.getCurrentMIDlet();
		game = main.game;
		menu = (MenuScreen) get(game, "menu");
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key through the phone's event thread, as MicroEmulator does, and waits until both are handled. */
	static void key(int code) throws Exception {
		press(code);
		final java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
		javax.microedition.lcdui.Display.getDisplay(main).callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		if (!handled.await(15, java.util.concurrent.TimeUnit.SECONDS)) {
			throw new AssertionError("key " + code + " not handled");
		}
	}

	/** Presses and releases a key through the phone's event thread without waiting for it. */
	static void press(int code) {
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	static Object get(Object target, String name) throws Exception {
		Field field = field(target, name);
		return field.get(target instanceof Class ? null : target);
	}

	static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		Field field = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static int screen() throws Exception {
		return getInt(GameCanvas.class, "screen");
	}

	/** Waits for the title screen past the splash (pausing a level in play) and shows the main menu. */
	static void toTitle() throws Exception {
		if (screen() == 4) {
			key(-7);
		}
		waitFor("the title screen", () -> screen() == 3 && get(game, "messageImage") != null);
		menu.current = menu.mainMenu;
	}

	/** Picks a character from the main menu and waits until the level is in play (phase 2). */
	static void playAs(int character) throws Exception {
		toTitle();
		menu.mainMenu.selected = 1;
		key(-5);
		waitFor("the character screen", () -> GameCanvas.phase == 100);
		for (int i = 0; i < character; i++) {
			key(-2);
		}
		key(-5);
		game.nextTime = GameCanvas.now - 2500;
		waitFor("the level to load", () -> screen() == 4);
		if (GameCanvas.phase == 11) {
			key(-5);
		}
		skipCountdown();
	}

	static void skipCountdown() throws Exception {
		waitFor("the countdown", () -> GameCanvas.phase == 1 && game.nextTime != -1);
		set(game, "countdown", 0);
		waitFor("play", () -> GameCanvas.phase == 2);
	}

	/** Sets the results of the level before (all caught, time counted) and goes on to level index with fire. */
	static void advanceTo(int level) throws Exception {
		synchronized (game) {
			set(GameCanvas.class, "level", level - 1);
			set(game, "perfect", true);
			set(game, "bonusPhase", true);
			GameCanvas.timeLeft = 0;
			game.nextTime = 0;
			GameCanvas.phase = 3;
		}
		key(-5);
		skipCountdown();
	}

	static Ball[] flies() throws Exception {
		return (Ball[]) get(game, "flies");
	}

	/** Keeps the other flies and schoolmates off screen and above it, so that the game's sort by y keeps the entity's index
	 *  through the swing; puts the entity at (60, 150) on screen, aims the net at it and swings. */
	static void swingAt(final Ball ball) throws Exception {
		synchronized (game) {
			Ball[] flies = flies();
			int scrollX = getInt(game, "scrollX");
			for (int i = 0; i < getInt(game, "flyCount") + getInt(game, "catchCount"); i++) {
				flies[i].x = scrollX + 400 << 2;
				flies[i].y = 130 << 2;
			}
			ball.x = scrollX + 60 << 2;
			ball.y = 150 << 2;
			int netX;
			int netY;
			if (ball.state == 1) {
				int[] frame = ((int[][]) get(game, "frameOffsets"))[ball.stage];
				netX = 60 + frame[(ball.frame << 2) + 2] / 2;
				netY = 150 + ((int[]) get(game, "spriteBaseY"))[ball.stage] - frame[(ball.frame << 2) + 3] / 2;
			} else {
				javax.microedition.lcdui.Image image = ((javax.microedition.lcdui.Image[]) get(game, "playerImages"))[ball.stage];
				netX = ball.stage >= 8 ? 60 : 60 + image.getWidth() / 2;
				netY = 150 - image.getHeight() / 2;
			}
			GameState net = (GameState) get(game, "player");
			net.x = netX << 8;
			net.y = netY << 8;
		}
		waitFor("the net over the entity", () -> {
			int target = ((GameState) get(game, "player")).target;
			return target != -1 && flies()[target] == ball;
		});
		key(-5);
		waitFor("the swing", () -> !((GameState) get(game, "player")).swinging);
	}
}
