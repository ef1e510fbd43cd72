/**
 * Mutable per-round values shared by reference, with maxTime starting at 30.
 */
public final class GameState {
	int maxTime;
	public int target;
	boolean swinging;
	int x;
	int y;
	int dx;
	int dy;
	long hoverTime;
	int hoverFrame;
	int height;
	int swingLength;
	long swingTime;
	int friction;
	int swingFrame;

	public GameState() {
		maxTime = 30;
	}
}
