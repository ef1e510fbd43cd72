/**
 * Plain record of one placed image: layer, position, transform and image.
 */
public final class Layout {
	int layer;
	int x;
	int y;
	int transform;
	int image;
}
