/*
 * Static helpers that load images from the resource root and draw random numbers from one Random
 * seeded with the clock at class load.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtils {

	private static DataInputStream stream = null;
	private static Random random = new Random(System.currentTimeMillis());
	private static String[] imageSuffixes = {".png"};

	public static Image loadImage(String path, String name) {
		Image image = null;
		// Tries each suffix in turn and stops at the first image that loads. A failure prints its
		// stack trace and tries the next suffix. If none loads, the result is null. Both branches
		// build "/" + name + suffix.
		for (int i = 0; i < imageSuffixes.length; i++) {
			try {
				if (path == null) {
					image = Image.createImage(new StringBuffer().append("/").append(name).append(imageSuffixes[i]).toString());
				} else {
					String suffix = imageSuffixes[i];
					image = Image.createImage(new StringBuffer().append("/").append(name).append(suffix).toString());
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	public static void init() {
	}

	public static int randomInRange(int min, int max) {
		if (min == max)
			return min;
		// Both bounds are inclusive: (0,1) yields 0 or 1.
		return (Math.abs(random.nextInt())) % (max + 1 - min) + min;
	}

	/**
	 * Fills target with distinct values from [min,max] other than exclude. The range must hold at
	 * least target.length such values, or the loop never ends.
	 */
	public static void fillUniqueRandom(int[] target, int min, int max, int exclude) {
		int count = 0;
		while (count < target.length) {
			int value = randomInRange(min, max);
			if (value != exclude) {
				int seenCount = 0;
				while (seenCount < count && value != target[seenCount]) {
					seenCount++;
				}
				if (seenCount == count) {
					target[count++] = value;
				}
			}
		}
	}
}
