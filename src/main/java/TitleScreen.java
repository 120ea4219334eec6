import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The title, menu, save and debug flow, run as a byte state machine; render reports whether it
 * already flushed.
 */
public final class TitleScreen extends Screen {
    private byte state;
    private long stateStart;
    private boolean stateReady;
    private boolean started;
    private ChoiceList menu;
    private Image splash;
    private HeaderBar dialog;
    private Image titleArt;
    private int[] artInfo;
    private boolean fromSoundMenu;

    /**
     * Drops the previous widgets and restarts the fade timer. States that build a menu from a
     * label list do so at the end.
     */
    private void setState(byte b) {
        this.stateStart = 0;
        this.state = b;
        this.splash = null;
        this.dialog = null;
        this.menu = null;
        this.stateReady = false;
        String str = "";
        String[] strArr = null;
        switch (this.state) {
            case 1:
                this.splash = DataReader.loadArt((byte) 8);
                break;
            case 2:
                this.dialog = HeaderBar.create(Display.height >> 1, Display.height, (byte) 2, (byte) 2, "  Released by someuser.", false, false, false);
                break;
            case 3:
                this.menu = ChoiceList.createYesNo("Do you want to save?", true, (byte) 2);
                this.menu.wrapsToStart = true;
                break;
            case 4:
                this.dialog = HeaderBar.create(Display.height >> 1, Display.height, (byte) 2, (byte) 2, "Saving...", true, true, false);
                break;
            case 5:
                this.dialog = HeaderBar.create(Display.height >> 1, Display.height, (byte) 2, (byte) 2, "Save successful", true, true, false);
                break;
            case 6:
                this.dialog = HeaderBar.create(Display.height >> 1, Display.height, (byte) 2, (byte) 2, "Save failed: Not enough phone memory", true, true, true);
                break;
            case 7:
                this.menu = ChoiceList.createYesNo("Would you like sound?", SprungMIDP.soundOn, (byte) 2);
                break;
            case 8:
                this.dialog = HeaderBar.create(Display.height >> 1, Display.height, (byte) 2, (byte) 2, " ", false, false, true);
                break;
            case 9:
                if (Game2.game.level > 1) {
                    strArr = new String[]{"Continue", "New Game", "Extras", "Sound", "Instructions", "About", "Quit"};
                    break;
                } else {
                    strArr = new String[]{"New Game", "Extras", "Sound", "Instructions", "About", "Quit"};
                    break;
                }
            case 10:
                if (Game2.game.muggedCount >= 1) {
                    str = "Extras";
                    strArr = new String[]{"Mugged", "Artwork", "Main Menu"};
                    break;
                } else {
                    str = "Extras";
                    strArr = new String[]{"Artwork", "Main Menu"};
                    break;
                }
            case 11:
                str = "Debug";
                strArr = new String[]{"Sound Test", "Mugged", "Debug Ending", "Debug Joke", "Debug Specs", "Debug Keys", "Erase Save", "Main Menu"};
                break;
            case 12:
                Cache.clear();
                str = "Sound Test";
                strArr = Cache.tracks;
                break;
            case 13:
                String info = new StringBuffer().append(Display.width).append("x").append(Display.height).append("\n").append((int) Runtime.getRuntime().totalMemory()).toString();
                String[] types = Manager.getSupportedContentTypes(null);
                for (int i = 0; i < types.length; i++) {
                    info = new StringBuffer().append(info).append("\n").append(types[i]).toString();
                }
                this.dialog = HeaderBar.create(0, Display.height, (byte) 0, (byte) 2, info, false, true, true);
                break;
            case 14:
                this.dialog = HeaderBar.create(Display.height >> 1, Display.height, (byte) 2, (byte) 2, " ", false, false, false);
                break;
            case 15:
                this.menu = ChoiceList.createYesNo("Quit the game?", false, (byte) 2);
                this.menu.wrapsToEnd = true;
                break;
            case 16:
                // Without a save (level 1 or lower) this goes straight to state 17, which starts
                // the new game.
                if ((Game2.game.level > 1 ? (byte) 1 : (byte) 0) == 0) {
                    setState((byte) 17);
                    break;
                } else {
                    this.menu = ChoiceList.createYesNo("", false, (byte) 2);
                    this.menu.wrapsToEnd = true;
                    int dialogHeight = this.menu.top - Widget.cornerSize;
                    this.dialog = HeaderBar.create(dialogHeight >> 1, dialogHeight, (byte) 2, (byte) 2, "You have a saved game. Start a new game?", false, true, false);
                    break;
                }
            case 17:
                Game2.game.reset();
                Game2.game.loadScene(new SceneLoader(21), true);
                break;
        }
        if (strArr != null) {
            this.menu = ChoiceList.create(strArr, (byte) 1, Display.height - Game2.game.headerHeight(true), str, 0);
        }
    }

    /**
     * States from 7 on need the title art and music, and states from 8 on also need the hearts
     * audio. Earlier states load them later, in the splash.
     */
    public TitleScreen(byte startState) {
        if (startState >= 7) {
            Game2.game.startMusic();
            Game2.game.loadAssets();
            this.artInfo = new int[1];
            this.titleArt = DataReader.loadImage("titleArt.png", true, this.artInfo);
        }
        if (startState >= 8) {
            Cache.load("hearts", false);
        }
        setState(startState);
    }

    @Override // Screen
    public final void onKey(int stroke, int game) {
        // dur stays 0 until render has stamped stateStart, so timed states cannot advance before
        // their first frame.
        long dur = 0;
        if (this.stateStart != 0) {
            dur = Game2.now() - this.stateStart;
        }
        switch (this.state) {
            case 1:
                if (this.stateReady) {
                    if (!this.started) {
                        Game2.game.startMusic();
                        this.started = true;
                    }
                    if (dur >= 3000) {
                        setState((byte) 2);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Game action 8 skips the credit once it has faded in; otherwise it advances after
                // 4 seconds.
                if (this.stateReady && (game == 8 || dur >= 4000)) {
                    Game2.game.show(new TitleScreen((byte) 7), false);
                    return;
                }
                return;
            case 3:
                if (this.menu.onKey(stroke, game)) {
                    if (this.menu.selectedValue().equals(ChoiceList.yesLabel)) {
                        setState((byte) 4);
                        return;
                    } else {
                        Game2.game.goToState(-1);
                        return;
                    }
                }
                return;
            case 4:
                // Saves on the first key event after entering state 4, so "Saving..." shows for at
                // least one frame first.
                if (Game2.game.saveGame(true, true)) {
                    setState((byte) 5);
                    return;
                } else {
                    setState((byte) 6);
                    return;
                }
            case 5:
                if (dur >= 1000) {
                    Game2.game.goToState(0);
                    return;
                }
                return;
            case 6:
                if (this.dialog.onKey(stroke, game)) {
                    Game2.game.goToState(0);
                    return;
                }
                return;
            case 7:
                // Action 99 opens the debug menu from most states.
                if (game == 99) {
                    setState((byte) 11);
                    return;
                }
                if (this.menu.onKey(stroke, game)) {
                    Object str = this.menu.selectedValue();
                    if (str.equals(ChoiceList.yesLabel)) {
                        if (!SprungMIDP.soundOn) {
                            SprungMIDP.setSound(true);
                            Cache.load("hearts", false);
                        }
                    } else {
                        Cache.clear();
                        SprungMIDP.setSound(false);
                    }
                    // The sound prompt returns to the main menu when opened from it; on first
                    // launch it continues to the intro dialog.
                    setState(this.fromSoundMenu ? (byte) 9 : (byte) 8);
                    return;
                }
                return;
            case 8:
                if (game == 99) {
                    setState((byte) 11);
                    return;
                }
                if (game == 98) {
                    return;
                }
                if (this.dialog.onKey(stroke, game)) {
                    setState((byte) 9);
                    return;
                }
                return;
            case 9:
                if (game == 99) {
                    setState((byte) 11);
                    return;
                }
                if (game == 98) {
                    return;
                }
                if (this.menu.onKey(stroke, game)) {
                    Object str2 = this.menu.selectedValue();
                    if (str2.equals("Continue")) {
                        Cache.clear();
                        Game2.game.show(new GameScreen(), true);
                        return;
                    }
                    if (str2.equals("New Game")) {
                        setState((byte) 16);
                        return;
                    }
                    if (str2.equals("Extras")) {
                        setState((byte) 10);
                        return;
                    }
                    if (str2.equals("Sound")) {
                        this.fromSoundMenu = true;
                        setState((byte) 7);
                        return;
                    } else if (str2.equals("Instructions")) {
                        Game2.game.loadScene(new SceneLoader(23), true);
                        return;
                    } else if (str2.equals("About")) {
                        Game2.game.loadScene(new SceneLoader(22), true);
                        return;
                    } else if (str2.equals("Quit")) {
                        setState((byte) 15);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 10:
                if (game == 99) {
                    setState((byte) 11);
                    return;
                }
                if (game == 98) {
                    setState((byte) 9);
                    return;
                }
                if (this.menu.onKey(stroke, game)) {
                    Object str3 = this.menu.selectedValue();
                    if (str3.equals("Main Menu")) {
                        setState((byte) 9);
                        return;
                    } else if (str3.equals("Artwork")) {
                        Cache.clear();
                        Game2.game.show(new ArtworkScreen(false), true);
                        return;
                    } else if (str3.equals("Mugged")) {
                        Cache.clear();
                        Game2.game.show(new Game(true), true);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 11:
                if (game == 98) {
                    setState((byte) 9);
                    return;
                }
                if (this.menu.onKey(stroke, game)) {
                    Object str4 = this.menu.selectedValue();
                    if (str4.equals("Main Menu")) {
                        setState((byte) 9);
                        return;
                    }
                    if (str4.equals("Sound Test")) {
                        setState((byte) 12);
                        return;
                    }
                    if (str4.equals("Mugged")) {
                        Cache.clear();
                        Game2.game.show(new Game(true), true);
                        return;
                    } else if (str4.equals("Debug Ending")) {
                        Cache.clear();
                        Game2.game.show(new ArtworkScreen(true), true);
                        return;
                    } else if (str4.equals("Debug Joke")) {
                        Game2.game.debugJoke();
                        return;
                    } else if (str4.equals("Debug Specs")) {
                        setState((byte) 13);
                        return;
                    } else if (str4.equals("Debug Keys")) {
                        setState((byte) 14);
                        return;
                    } else if (str4.equals("Erase Save")) {
                        Game2.game.reset();
                        Game2.game.muggedCount = 0;
                        for (int i = 0; i < 3; i++) {
                            Game2.game.stats[i] = 0;
                        }
                        Game2.game.saveGame(true, true);
                        Game2.game.show(new TitleScreen((byte) 9), true);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 12:
                if (game == 98) {
                    setState((byte) 11);
                    return;
                } else if (this.menu.onKey(stroke, game)) {
                    Cache.load((String) this.menu.selectedValue(), false);
                    return;
                } else {
                    return;
                }
            case 13:
                if (game == 98 || this.dialog.onKey(stroke, game)) {
                    setState((byte) 11);
                    return;
                }
                return;
            case 14:
                if (game == 99) {
                    setState((byte) 11);
                    return;
                } else if (stroke != 0) {
                    this.dialog = HeaderBar.create(Display.height >> 2, Display.height, (byte) 0, (byte) 2, new StringBuffer().append("key=").append(stroke).toString(), false, true, false);
                    return;
                } else {
                    return;
                }
            case 15:
                if (game == 99) {
                    setState((byte) 11);
                    return;
                }
                if (game == 98) {
                    setState((byte) 9);
                    return;
                } else if (this.menu.onKey(stroke, game)) {
                    if (this.menu.selectedValue().equals(ChoiceList.yesLabel)) {
                        Cache.clear();
                        SprungMIDP.quit();
                        return;
                    } else {
                        setState((byte) 9);
                        return;
                    }
                } else {
                    return;
                }
            case 16:
                if (game == 99) {
                    setState((byte) 11);
                    return;
                }
                if (game == 98) {
                    setState((byte) 9);
                    return;
                } else if (this.menu.onKey(stroke, game)) {
                    if (this.menu.selectedValue().equals(ChoiceList.yesLabel)) {
                        setState((byte) 17);
                        return;
                    } else {
                        setState((byte) 9);
                        return;
                    }
                } else {
                    return;
                }
            case 17:
                if (Game2.game.saveSlot < 0) {
                    Game2.game.show(new TitleScreen((byte) 9), true);
                    return;
                } else {
                    Game2.game.show(new GameScreen(), true);
                    return;
                }
            default:
                return;
        }
    }

    @Override // Screen
    public final boolean render(Graphics g) {
        if (this.stateStart == 0) {
            this.stateStart = Game2.now();
        }
        // The fade drops one step every 64 ms, from 15 to 0 over about 960 ms; ready is set once
        // it reaches 0.
        int fade = 15 - (((int) (Game2.now() - this.stateStart)) >> 6);
        if (fade > 15) {
            fade = 15;
        }
        if (fade <= 0) {
            fade = 0;
            this.stateReady = true;
        }
        switch (this.state) {
            // State 0 paints black, starts music and moves to the splash in the same frame.
            case 0:
                Game2.game.startMusic();
                this.started = true;
                g.setColor(0);
                g.fillRect(0, 0, Display.width, Display.height);
                Display.flush();
                setState((byte) 1);
                return true;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, Display.width, Display.height);
                int height = this.splash.getHeight();
                int y = (Display.height - height) >> 1;
                g.drawImage(this.splash, Display.width >> 1, y, 17);
                if (fade > 0) {
                    Display.drawCurtain(g, fade, y, y + height);
                }
                Display.flush();
                return true;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, Display.width, Display.height);
                this.dialog.draw(g);
                if (fade > 0) {
                    Display.drawCurtain(g, fade, this.dialog.top, this.dialog.bottom);
                }
                Display.flush();
                return true;
            case 3:
                Display.drawBackground(g, null, 0, 0, Display.width, Display.height);
                this.menu.paint(g);
                Display.setMode((byte) 0);
                return false;
            case 4:
            case 5:
                Display.drawBackground(g, null, 0, 0, Display.width, Display.height);
                this.dialog.draw(g);
                Display.flush();
                return true;
            case 6:
                Display.drawBackground(g, null, 0, 0, Display.width, Display.height);
                this.dialog.draw(g);
                return true;
            case 7:
                Display.drawStripes(g, this.titleArt, 0, Display.height, this.artInfo[0], 32);
                Game2.game.drawHud(g, true);
                this.menu.paint(g);
                Display.setMode((byte) 0);
                return false;
            case 8:
                Display.drawStripes(g, this.titleArt, 0, Display.height, this.artInfo[0], 32);
                Game2.game.drawHud(g, true);
                this.dialog.draw(g);
                return false;
            case 9:
                Display.drawStripes(g, this.titleArt, 0, Display.height, this.artInfo[0], 32);
                Game2.game.drawHud(g, true);
                this.menu.paint(g);
                Display.setMode((byte) 0);
                return false;
            case 10:
                Display.drawStripes(g, this.titleArt, 0, Display.height, this.artInfo[0], 32);
                Game2.game.drawHud(g, true);
                this.menu.paint(g);
                return false;
            case 11:
            case 12:
                Display.drawBackground(g, null, 0, 0, Display.width, Display.height);
                this.menu.paint(g);
                return false;
            case 13:
            case 14:
                Display.drawBackground(g, null, 0, 0, Display.width, Display.height);
                this.dialog.draw(g);
                return false;
            case 15:
                Display.drawStripes(g, this.titleArt, 0, Display.height, this.artInfo[0], 32);
                Game2.game.drawHud(g, true);
                this.menu.paint(g);
                return false;
            case 16:
                Display.drawBackground(g, null, 0, 0, Display.width, Display.height);
                this.dialog.draw(g);
                this.menu.paint(g);
                return false;
            case 17:
                return true;
            // Unknown states draw nothing and report the frame as handled.
            default:
                return true;
        }
    }
}
