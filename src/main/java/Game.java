import javax.microedition.lcdui.Graphics;

/**
 * Opens a scene's dialogue straight away, without the scene menu: the levels after a won one
 * (other than level 2), and the Mugged bonus scene, which is Scene0.dia.
 */
public final class Game extends Screen {
  private final boolean mugged;

  public Game(boolean mugged) {
    this.mugged = mugged;
  }

  public final void onKey(int keyCode, int action) {
    // Mugged always reads Scene0.dia. Any other opening reads the file of the current level, so
    // the level has to be set before this key arrives.
    DataReader sceneFile =
      new DataReader(new StringBuffer().append("Scene").
        append(mugged ? 0 : Game2.instance.level).append(".dia").toString(), true);
    // The header is read as GameScreen reads it: a byte, the intro, the subtitle, a third text
    // and the start frame.
    sceneFile.readByte();
    sceneFile.readText();
    sceneFile.readText();
    sceneFile.readText();
    Game2.instance.replaceScreen(new DialogScreen(sceneFile, sceneFile.readShort()), true);
  }

  public final boolean render(Graphics g) {
    return false;
  }
}
