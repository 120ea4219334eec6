/*
 * Shows a scene intro screen that loads the level's scene file header on first render, then builds
 * a title box and a two-option menu. State 2 shows the menu. State 1 shows the subtitle box, and
 * its key handler starts the dialog. State 3 asks whether to return to the title screen. Action 98
 * steps back between these states.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
  public byte state;
  public HeaderBar titleBox;
  public HeaderBar menuBox;
  public ChoiceList mainMenu;
  public ChoiceList confirmMenu;
  public String introText;
  public String subtitle;
  public short startFrame;
  public DataReader sceneFile;
  public boolean initialized;

  private void initScene() {
    // The header is read only once, so later calls reuse the same reader, and DialogScreen
    // continues from the position after the header.
    if (sceneFile == null) {
      sceneFile =
        new DataReader(
          new StringBuffer().append("Scene").append(Game2.instance.level).
            append(".dia").toString(), true);
      sceneFile.readByte();
      introText = sceneFile.readText();
      subtitle = sceneFile.readText();
      sceneFile.readText();
      startFrame = sceneFile.readShort();
    }
    int i;
    // A negative HUD height is clamped to zero.
    if ((i = Game2.instance.hudHeight(false)) < 0) i = 0;
    titleBox =
      HeaderBar.createText(i, Display.screenHeight - i, (byte) 0, (byte) 2,
        introText, true, true, false);
    mainMenu = ChoiceList.create(new String[] { "Start Scene",
        "Main Menu" }, (byte) 1, Display.screenHeight, "", 0);
    confirmMenu = null;
    setState((byte) 2);
    initialized = true;
  }

  private void setState(byte b) {
    state = b;
    switch (b) {
      case 1:
        menuBox =
          HeaderBar.createText(titleBox.width +
            (Display.screenHeight - Display.lineHeight) >> 1,
            Display.screenHeight - Display.lineHeight -
              titleBox.width, (byte) 2,
            (byte) 2, subtitle, false, true, true);
        break;
      case 3:
        confirmMenu =
          ChoiceList.createYesNo("Return to Main Menu?", false, (byte) 2);
        confirmMenu.wrapsToEnd = true;
        break;
      default:
        return;
    }
  }

  public final void onKey(int keyCode, int action) {
    String s;
    switch (state) {
      case 1:
        if (action == 98) setState((byte) 2);
        else if (menuBox.handleKey(keyCode, action))
          Game2.instance.replaceScreen(
            new DialogScreen(sceneFile, startFrame), true);
        break;
      case 2:
        if (action == 98) setState((byte) 3);
        else if (mainMenu.onKey(keyCode, action)) {
          s = (String) mainMenu.selectedValue();
          // Labels are matched by reference against the literals passed to ChoiceList.create.
          if (s == "Start Scene") setState((byte) 1);
          else if (s == "Main Menu") setState((byte) 3);
        }
        break;
      case 3:
        if (action == 98) setState((byte) 2);
        else if (confirmMenu.onKey(keyCode, action)) {
          s = (String) confirmMenu.selectedValue();
          // Any answer other than yes goes back to the menu state.
          if (s == ChoiceList.yesLabel)
            Game2.instance.replaceScreen(
              new TitleScreen((byte) 9), true);
          else setState((byte) 2);
        }
        break;
      default:
        break;
    }
  }

  public final boolean render(Graphics g) {
    // Setup happens lazily here, so the menus used by onKey exist only after the first render.
    if (!initialized) initScene();
    Display.drawTiledImage(g, null, 0, 0, Display.screenWidth,
      Display.screenHeight);
    Game2.instance.drawHud(g, false);
    switch (state) {
      case 1:
        titleBox.paintText(g);
        menuBox.paintText(g);
        Display.setSelectionIndex((byte) 2);
        break;
      case 2:
        titleBox.paintText(g);
        mainMenu.paint(g);
        break;
      case 3:
        confirmMenu.paint(g);
        break;
    }
    return false;
  }
}
