/**
 * Pairs a menu label with an int action code; the screen argument is not kept.
 */
final class MenuItem {
  String label;
  int action;

  public MenuItem(MenuScreen screen, String label, int action) {
    this.label = label;
    this.action = action;
  }
}
