public final class Layout {
	int originX;
	int originY;
	int width;
	int height;
	int spacing;
}
