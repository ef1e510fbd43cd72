/*
 * Holds one menu level: an ordered list of items, the highlighted index, and the parent that the
 * back key returns to.
 */
import java.util.Vector;

final class Menu {
	static final int ACTION_RESTART = 1;
	static final int ACTION_NEW =     2;
	static final int ACTION_OPTIONS = 5;
	static final int ACTION_SCORES =  4;
	static final int ACTION_AUTHORS = 6;
	static final int ACTION_HELP =    7;
	static final int ACTION_EXIT =    8;

  Menu parent;
  Vector items = new Vector();
  int selected = 0;

  public final void addItem(MenuItem item) {
    items.addElement(item);
  }

  /**
   * Wraps at both ends, e.g. with 7 items, down from 6 gives 0 and up from 0 gives 6; other
   * direction values change nothing.
   */
  final void move(int direction) {
    if (direction == 1) {
      selected++;
      if (selected == items.size()) {
        selected = 0;
      }
    } else if (direction == -1) {
      selected--;
      if (selected < 0) {
        selected = items.size() - 1;
      }
    }
  }

	public Menu(MenuScreen screen) {
		this.parent = null;
	}
}
