/**
 * Moves one object in one of three modes set by setState: a bouncing wander inside startRange (1),
 * a drift inside otherRange that from stage 8 becomes timed jumps between fixed spots (2), and a
 * speeding upward flight (3). x and y are fixed point, with 2 fractional bits in states 1 and 2
 * and 8 in state 3, so getX and getY give pixels. step moves the object once per update, and tick
 * runs either the frame animation or the jump timer.
 */
public final class Ball {
	int x;
	int y;
	int dx;
  int dy;

	int state;

	boolean alive;
	boolean grounded;

	int stage;
	int hits;
	int restY;

	int frame;
  private int frameLimit;
	long timer;
  private int interval;

  /**
   * Pixel bounds as {minX, maxX, minY, maxY}; they are shifted left by 2 wherever they meet the
   * stored x and y, and clamping in step reverses the velocity so the object bounces.
   */
  static int[] startRange    = new int[] {10, GameCanvas.worldWidth - 30,  GameCanvas.groundY - 95, GameCanvas.groundY + 80};
  private static int[] otherRange;
	private int maxX = 352;

	static int rangeX;
  static int rangeY;
  static int chance;

  static {
    otherRange = new int[] {65, GameCanvas.worldWidth - 180,  GameCanvas.groundY + 35, GameCanvas.groundY + 98};
  }
  
  final void reset(long timer, int frameLimit, int interval) {
    this.frame = 0;
    this.timer = timer;
    this.frameLimit = frameLimit;
    this.interval = interval;
  }

  final void tick(long time) {
    // From stage 8 in state 2, timer counts against GameCanvas.timeLeft. The object alternates
    // between a hidden jump done by placeRandom and showing again, and each turn sets timer below
    // timeLeft, so the branch fires again only when timeLeft has fallen to it.
    if (state == 2 && stage >= 8) {
      if (timer >= GameCanvas.timeLeft) {
        if (alive) {
          placeRandom();
        } else {
          timer = GameCanvas.timeLeft - GameCanvas.flyTimeLimit;
          alive = true;
        }
      }
    } else {
      // A timer of -1, set by setState or by the end of a run, restarts the animation at frame 0
      // on the next tick, so the frames loop.
      if (timer == -1) {
        timer = time;
        frame = 0;
        return;
      }
      if (time - timer > interval) {
        timer = time;
        frame++;
        if (frame >= frameLimit) {
          timer = -1;
          frame = frameLimit - 1;
        }
      }
    }
  }

	public final void setState(int state) {
		hits = frame = 0;
    timer = -1;
		this.state = state;
		alive = true;
		grounded = false;

    if (state == 1) {
			x = GameUtils.randomInRange(startRange[0], startRange[1])      << 2;
			y = GameUtils.randomInRange(startRange[2], startRange[3]) << 2;
    } else if (state == 2) {
      x = GameUtils.randomInRange(otherRange[0], otherRange[1]) << 2;
      y = GameUtils.randomInRange(otherRange[2],  otherRange[3]) << 2;
    }

		dx = dy = 0;
	}

  public final void placeRandom() {
    alive = false;
    int value = GameUtils.randomInRange(0, 5);

    // Picks one of six coordinate pairs stored flat in clockSpots, with x at value*2 and y at
    // value*2+1; values above 2 add the field maxX, e.g. value 4 gives x = 352 +
    // clockSpots[scene][8] and y = clockSpots[scene][9].
    x = (value > 2 ? maxX : 0) + GameCanvas.clockSpots[GameCanvas.currentScene()][value << 1];
    x <<= 2;

    y = GameCanvas.clockSpots[GameCanvas.currentScene()][(value << 1) + 1];
    y <<= 2;

    timer = GameCanvas.timeLeft - 2 * GameCanvas.flyTimeLimit;
  }

	final void step() {
		if (state == 1) {
				{
					int value = GameUtils.randomInRange(0, 50);
					if (value >= chance) dx = GameUtils.randomInRange(0, rangeX) - rangeX / 2;
				}

        if (GameCanvas.phase != 4) {
          int value = GameUtils.randomInRange(0, 50);
          if (value >= chance) dy = GameUtils.randomInRange(0, rangeY) - rangeY / 2;
        }
		} else if (state == 2) {
      if (stage < 8) {
        int value = GameUtils.randomInRange(0, 50);
        if (value < 1) dx = GameUtils.randomInRange(0, 6) - 3;

        value = GameUtils.randomInRange(0, 50);
        if (value < 1) dy = GameUtils.randomInRange(0, 4) - 2;

        if (dx == 0 && dy == 0) timer = GameCanvas.now;
      }
		} else if (state == 3) {
      // dy grows more negative by 0x80 each step. Past -0x1000, or above pixel y -20, a nonzero
      // hits becomes the new stage and the object drops back to restY; otherwise it dies.
      dy -= 0x80;
			int worldY = getY();
			if (dy < -0x1000 || worldY < -0x14) {
				if (hits != 0) {
						stage = hits;
						hits  = 0;

						dy = 0;
						y  = restY;
				} else {
					alive = false;
				}
			}
		}

    if (state == 2 && stage >= 8) return;
		
    x += dx;
		y += dy;

		int sampleX = getX();
		int sampleY = getY();

		int minX, minY;
    minX = minY = 0;

		int maxX, maxY;
    maxX = maxY = 0;

		if (state == 1) {
      minX = startRange[0];
      minY = GameCanvas.phase == 4 ? -50 : startRange[2];

      maxX = startRange[1];
      maxY = startRange[3];
		} else if (state == 2) {
        minX = otherRange[0];
        maxX = otherRange[1];

        minY = otherRange[2];
        maxY = otherRange[3];
		}

    if (state == 3) return;

		if (sampleX < minX) {
			x = minX << 2;
			dx = -dx;
		} else if (sampleX > maxX) {
			x = maxX << 2;
			dx = -dx;
		}

		if (sampleY < minY) {
			y = minY << 2;
      if (GameCanvas.phase != 4) dy = -dy;
		} else if (sampleY > maxY) {
			y = maxY << 2;
			dy = -dy;
		}
	}

	final int getX() {
		return state == 3 ? (x >> 8) : (x >> 2);
	}
	
	final int getY() {
		return state == 3 ? (y >> 8) : (y >> 2);
	}
}
