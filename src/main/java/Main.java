/*
 * MIDlet entry point: the constructor builds and initialises the game canvas and a sound player,
 * startApp shows the canvas, and quitApp stops the game thread, saves through destroyApp, then
 * exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
  private static Main app;
  public GameCanvas game;
  public SoundPlayer music;

  public Main() {
    // destroyApp and quitApp reach the game through this static reference.
    app = this;
    game = new GameCanvas(this);

    music = new SoundPlayer(9);
    game.init();
  }

  protected void startApp() {
    Display.getDisplay(this).setCurrent(game);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    app.game.saveGame();
  }

  public void quitApp() throws MIDletStateChangeException {
    app.game.stopThread();
    System.gc();

    app.destroyApp(false);
    app.notifyDestroyed();
    app = null;
  }
}
