public final class GameState {
	int maxTime;
	public int score;
	boolean paused;
	int lives;
	int level;
	int enemyCount;
	int frame;
	long startTime;
	int width;
	int height;
	int phase;
	long lastTime;
	int combo;
	int swingFrame;

	public GameState() {
		maxTime = 30;
	}
}
