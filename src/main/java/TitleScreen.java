/*
 * Runs the front end: a splash and credit sequence, a sound prompt, the main, extras and debug
 * menus, save and quit confirmations, and the new-game check. setState swaps in the widgets a
 * state needs and drops the rest. onKey moves between states on menu choices, elapsed time or game
 * codes, and render paints the current state. render stamps stateStart on the first frame after
 * each change, and both the fade and the timed steps in onKey measure from that stamp. Several
 * choices leave this screen by pushing or replacing screens through Game2.instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The title, menu, save and debug flow, run as a byte state machine; render reports whether it
 * needs another frame without waiting for a key.
 */
public final class TitleScreen extends Screen {
    private byte state;
    /**
     * Zero until render runs for the current state. While it is zero, onKey sees an elapsed time
     * of 0, so timed steps cannot fire before the state has been drawn.
     */
    private long stateStart;
    /**
     * Set by render once the fade has run out, 960 units of Game2.now after the first frame;
     * states 1 and 2 wait for it.
     */
    private boolean stateReady;
    /**
     * Records that music was started, so state 1 starts it only once.
     */
    private boolean started;
    private ChoiceList menu;
    private Image splash;
    private HeaderBar dialog;
    private Image titleArt;
    /**
     * One-element array filled by loadImageWithColor; its first element is passed to
     * drawCenteredImage with the title art.
     */
    private int[] artInfo;
    /**
     * Set when the sound prompt is opened from the main menu, so answering it returns to the menu
     * instead of going on to state 8.
     */
    private boolean fromSoundMenu;

    /**
     * Every widget is dropped, and stateStart and stateReady are reset, before the new state
     * builds its own, so a state can use only what its own case creates.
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
        // Menu states only fill str and strArr here; the ChoiceList is built after the switch,
        // with the same position for all of them.
        switch (this.state) {
            case 1:
                this.splash = DataReader.loadPicture((byte) 8);
                break;
            case 2:
                this.dialog = HeaderBar.createText(Display.screenHeight >> 1, Display.screenHeight, (byte) 2, (byte) 2, "  Released by someuser.", false, false, false);
                break;
            case 3:
                this.menu = ChoiceList.createYesNo("Do you want to save?", true, (byte) 2);
                this.menu.wrapsToStart = true;
                break;
            case 4:
                this.dialog = HeaderBar.createText(Display.screenHeight >> 1, Display.screenHeight, (byte) 2, (byte) 2, "Saving...", true, true, false);
                break;
            case 5:
                this.dialog = HeaderBar.createText(Display.screenHeight >> 1, Display.screenHeight, (byte) 2, (byte) 2, "Save successful", true, true, false);
                break;
            case 6:
                this.dialog = HeaderBar.createText(Display.screenHeight >> 1, Display.screenHeight, (byte) 2, (byte) 2, "Save failed: Not enough phone memory", true, true, true);
                break;
            case 7:
                this.menu = ChoiceList.createYesNo("Would you like sound?", SprungMIDP.soundOn, (byte) 2);
                break;
            case 8:
                this.dialog = HeaderBar.createText(Display.screenHeight >> 1, Display.screenHeight, (byte) 2, (byte) 2, " ", false, false, true);
                break;
            case 9:
                // Continue appears only when level is above 1, the same test state 16 uses to
                // decide whether to ask.
                if (Game2.instance.level > 1) {
                    strArr = new String[]{"Continue", "New Game", "Extras", "Sound", "Instructions", "About", "Quit"};
                    break;
                } else {
                    strArr = new String[]{"New Game", "Extras", "Sound", "Instructions", "About", "Quit"};
                    break;
                }
            case 10:
                // Mugged appears in Extras only once at least one piece is unlocked.
                if (Game2.instance.piecesUnlocked >= 1) {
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
                Cache.stopSound();
                str = "Sound Test";
                strArr = Cache.soundNames;
                break;
            case 13:
                // Builds the specs text from screen size, total memory and each media content type
                // the platform reports, one per line.
                String info = new StringBuffer().append(Display.screenWidth).append("x").append(Display.screenHeight).append("\n").append((int) Runtime.getRuntime().totalMemory()).toString();
                String[] types = Manager.getSupportedContentTypes(null);
                for (int i = 0; i < types.length; i++) {
                    info = new StringBuffer().append(info).append("\n").append(types[i]).toString();
                }
                this.dialog = HeaderBar.createText(0, Display.screenHeight, (byte) 0, (byte) 2, info, false, true, true);
                break;
            case 14:
                this.dialog = HeaderBar.createText(Display.screenHeight >> 1, Display.screenHeight, (byte) 2, (byte) 2, " ", false, false, false);
                break;
            case 15:
                this.menu = ChoiceList.createYesNo("Quit the game?", false, (byte) 2);
                this.menu.wrapsToEnd = true;
                break;
            case 16:
                // At level 1 or below the confirmation is skipped, and this call re-enters
                // setState for 17.
                if (Game2.instance.level <= 1) {
                    setState((byte) 17);
                    break;
                } else {
                    this.menu = ChoiceList.createYesNo("", false, (byte) 2);
                    this.menu.wrapsToEnd = true;
                    // The question text is centred in the space above the yes/no menu.
                    int dialogHeight = this.menu.top - Widget.cornerSize;
                    this.dialog = HeaderBar.createText(dialogHeight >> 1, dialogHeight, (byte) 2, (byte) 2, "You have a saved game. Start a new game?", false, true, false);
                    break;
                }
            case 17:
                // Progress is reset before the scene is pushed; onKey in state 17 then decides
                // where to go once control comes back.
                Game2.instance.resetProgress();
                Game2.instance.pushScreen(new SceneLoader(21), true);
                break;
        }
        // str becomes the menu title; states that set no strArr get no list here.
        if (strArr != null) {
            this.menu = ChoiceList.create(strArr, (byte) 1, Display.screenHeight - Game2.instance.hudHeight(true), str, 0);
        }
    }

    /**
     * States from 7 up draw the title art and use the characters and music, so these are prepared
     * here. A screen started below 7 leaves through replaceScreen or popScreen before reaching any
     * such state; state 2 does so by creating a new TitleScreen at 7, which runs this setup.
     */
    public TitleScreen(byte startState) {
        if (startState >= 7) {
            Game2.instance.startMusic();
            Game2.instance.initCharacters();
            this.artInfo = new int[1];
            this.titleArt = DataReader.loadImageWithColor("titleArt.png", true, this.artInfo);
        }
        // From 8 up the sound prompt is not shown, so the "hearts" sound plays here; the prompt at
        // 7 plays it only when sound is switched on.
        if (startState >= 8) {
            Cache.play("hearts", false);
        }
        setState(startState);
    }

    /**
     * dur is the time since this state was first rendered. The steps in states 1, 2, 4, 5 and 17
     * do not depend on which key arrived, so they advance whenever onKey runs with their condition
     * met. Game code 99 opens the debug menu from states 7 to 10 and 14 to 16. Code 98 is ignored
     * in states 8 and 9 and steps back in 10, 11, 12, 13, 15 and 16.
     */
    @Override // Screen
    public final void onKey(int stroke, int game) {
        long dur = 0;
        if (this.stateStart != 0) {
            dur = Game2.now() - this.stateStart;
        }
        switch (this.state) {
            case 1:
                // Once the fade is over, music starts if state 0 has not started it, and the
                // splash moves on 3000 units after it was first drawn.
                if (this.stateReady) {
                    if (!this.started) {
                        Game2.instance.startMusic();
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
                // Game code 8 skips the credit once it has faded in; otherwise the credit holds
                // for 4000 units. The new TitleScreen at 7 loads the title art and music.
                if (this.stateReady && (game == 8 || dur >= 4000)) {
                    Game2.instance.replaceScreen(new TitleScreen((byte) 7), false);
                    return;
                }
                return;
            case 3:
                // Any answer other than yes leaves with popScreen(-1) without saving.
                if (this.menu.onKey(stroke, game)) {
                    if (this.menu.selectedValue().equals(ChoiceList.yesLabel)) {
                        setState((byte) 4);
                        return;
                    } else {
                        Game2.instance.popScreen(-1);
                        return;
                    }
                }
                return;
            case 4:
                // Saving runs on the first onKey after the Saving dialog is set, and its result
                // picks the success or failure message.
                if (Game2.instance.saveProgress(true, true)) {
                    setState((byte) 5);
                    return;
                } else {
                    setState((byte) 6);
                    return;
                }
            case 5:
                // The success message stays for 1000 units, then the screen pops with 0, as it
                // does after a failure once that dialog is dismissed.
                if (dur >= 1000) {
                    Game2.instance.popScreen(0);
                    return;
                }
                return;
            case 6:
                if (this.dialog.handleKey(stroke, game)) {
                    Game2.instance.popScreen(0);
                    return;
                }
                return;
            case 7:
                if (game == 99) {
                    setState((byte) 11);
                    return;
                }
                if (this.menu.onKey(stroke, game)) {
                    Object str = this.menu.selectedValue();
                    if (str.equals(ChoiceList.yesLabel)) {
                        // Sound is switched on and "hearts" played only if sound was off, so
                        // answering yes again does not restart it.
                        if (!SprungMIDP.soundOn) {
                            SprungMIDP.setSound(true);
                            Cache.play("hearts", false);
                        }
                    } else {
                        Cache.stopSound();
                        SprungMIDP.setSound(false);
                    }
                    // When opened from the main menu, the prompt returns there; otherwise it goes
                    // on to state 8.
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
                if (this.dialog.handleKey(stroke, game)) {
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
                        Cache.stopSound();
                        // Continue replaces this screen with the game. Instructions and About push
                        // scenes over it, leaving this screen in state 9 beneath them.
                        Game2.instance.replaceScreen(new GameScreen(), true);
                        return;
                    }
                    if (str2.equals("New Game")) {
                        // New Game goes through state 16, which asks before resetting an existing
                        // save.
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
                        Game2.instance.pushScreen(new SceneLoader(23), true);
                        return;
                    } else if (str2.equals("About")) {
                        Game2.instance.pushScreen(new SceneLoader(22), true);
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
                        // Leaving for the artwork or the Mugged game stops sound and replaces this
                        // screen.
                        Cache.stopSound();
                        Game2.instance.replaceScreen(new ArtworkScreen(false), true);
                        return;
                    } else if (str3.equals("Mugged")) {
                        Cache.stopSound();
                        Game2.instance.replaceScreen(new Game(true), true);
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
                        Cache.stopSound();
                        Game2.instance.replaceScreen(new Game(true), true);
                        return;
                    } else if (str4.equals("Debug Ending")) {
                        Cache.stopSound();
                        Game2.instance.replaceScreen(new ArtworkScreen(true), true);
                        return;
                    } else if (str4.equals("Debug Joke")) {
                        Game2.instance.showRandomJoke();
                        return;
                    } else if (str4.equals("Debug Specs")) {
                        setState((byte) 13);
                        return;
                    } else if (str4.equals("Debug Keys")) {
                        setState((byte) 14);
                        return;
                    } else if (str4.equals("Erase Save")) {
                        // Erase Save clears progress, unlocked pieces and all three slot scores,
                        // writes the save, and restarts the title at the main menu so its entries
                        // are rebuilt from the cleared values.
                        Game2.instance.resetProgress();
                        Game2.instance.piecesUnlocked = 0;
                        for (int i = 0; i < 3; i++) {
                            Game2.instance.slotScores[i] = 0;
                        }
                        Game2.instance.saveProgress(true, true);
                        Game2.instance.replaceScreen(new TitleScreen((byte) 9), true);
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
                    // Each selection plays the named sound, and the list stays open for further
                    // tests.
                    Cache.play((String) this.menu.selectedValue(), false);
                    return;
                } else {
                    return;
                }
            case 13:
                if (game == 98 || this.dialog.handleKey(stroke, game)) {
                    setState((byte) 11);
                    return;
                }
                return;
            case 14:
                if (game == 99) {
                    setState((byte) 11);
                    return;
                } else if (stroke != 0) {
                    this.dialog = HeaderBar.createText(Display.screenHeight >> 2, Display.screenHeight, (byte) 0, (byte) 2, new StringBuffer().append("key=").append(stroke).toString(), false, true, false);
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
                    // Yes stops sound and exits the application; no returns to the main menu.
                    if (this.menu.selectedValue().equals(ChoiceList.yesLabel)) {
                        Cache.stopSound();
                        SprungMIDP.exit();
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
                // Reached after the scene pushed in setState(17) hands control back. A negative
                // pendingSceneId returns to a fresh main menu, and any other value starts the
                // game.
                if (Game2.instance.pendingSceneId < 0) {
                    Game2.instance.replaceScreen(new TitleScreen((byte) 9), true);
                    return;
                } else {
                    Game2.instance.replaceScreen(new GameScreen(), true);
                    return;
                }
            default:
                return;
        }
    }

    @Override // Screen
    public final boolean render(Graphics g) {
        // The first render of a state stamps its start time; see stateStart.
        if (this.stateStart == 0) {
            this.stateStart = Game2.now();
        }
        // fade drops from 15 to 0 by one step every 64 units. After 320 units it is 15 - 5 = 10,
        // and at 960 it reaches 0 and marks the state ready.
        int fade = 15 - (((int) (Game2.now() - this.stateStart)) >> 6);
        if (fade > 15) {
            fade = 15;
        }
        if (fade <= 0) {
            fade = 0;
            this.stateReady = true;
        }
        switch (this.state) {
            case 0:
                // State 0 paints black, starts music and moves to the splash within this frame; it
                // returns true, as the other timed states do.
                Game2.instance.startMusic();
                this.started = true;
                g.setColor(0);
                g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                Display.resetState();
                setState((byte) 1);
                return true;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                // Anchor 17 is HCENTER|TOP, so the splash is centred horizontally and drawn from
                // y, which centres it vertically.
                int height = this.splash.getHeight();
                int y = (Display.screenHeight - height) >> 1;
                g.drawImage(this.splash, Display.screenWidth >> 1, y, 17);
                // While fading, drawPattern is given fade and only the splash's rows.
                if (fade > 0) {
                    Display.drawPattern(g, fade, y, y + height);
                }
                Display.resetState();
                return true;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                this.dialog.paintText(g);
                if (fade > 0) {
                    // The fade covers only the credit dialog's band.
                    Display.drawPattern(g, fade, this.dialog.top, this.dialog.bottom);
                }
                Display.resetState();
                return true;
            case 3:
                // The save question and the save messages are drawn on a tiled background; states
                // 4 to 6 return true and the question returns false.
                Display.drawTiledImage(g, null, 0, 0, Display.screenWidth, Display.screenHeight);
                this.menu.paint(g);
                Display.setSelectionIndex((byte) 0);
                return false;
            case 4:
            case 5:
                Display.drawTiledImage(g, null, 0, 0, Display.screenWidth, Display.screenHeight);
                this.dialog.paintText(g);
                Display.resetState();
                return true;
            case 6:
                Display.drawTiledImage(g, null, 0, 0, Display.screenWidth, Display.screenHeight);
                this.dialog.paintText(g);
                return true;
            case 7:
                // Menu states from 7 on draw the title art aligned to the bottom, then the HUD,
                // then their widget, and return false.
                Display.drawCenteredImage(g, this.titleArt, 0, Display.screenHeight, this.artInfo[0], Graphics.BOTTOM);
                Game2.instance.drawHud(g, true);
                this.menu.paint(g);
                Display.setSelectionIndex((byte) 0);
                return false;
            case 8:
                Display.drawCenteredImage(g, this.titleArt, 0, Display.screenHeight, this.artInfo[0], Graphics.BOTTOM);
                Game2.instance.drawHud(g, true);
                this.dialog.paintText(g);
                return false;
            case 9:
                Display.drawCenteredImage(g, this.titleArt, 0, Display.screenHeight, this.artInfo[0], Graphics.BOTTOM);
                Game2.instance.drawHud(g, true);
                this.menu.paint(g);
                Display.setSelectionIndex((byte) 0);
                return false;
            case 10:
                Display.drawCenteredImage(g, this.titleArt, 0, Display.screenHeight, this.artInfo[0], Graphics.BOTTOM);
                Game2.instance.drawHud(g, true);
                this.menu.paint(g);
                return false;
            case 11:
            case 12:
                Display.drawTiledImage(g, null, 0, 0, Display.screenWidth, Display.screenHeight);
                this.menu.paint(g);
                return false;
            case 13:
            case 14:
                Display.drawTiledImage(g, null, 0, 0, Display.screenWidth, Display.screenHeight);
                this.dialog.paintText(g);
                return false;
            case 15:
                Display.drawCenteredImage(g, this.titleArt, 0, Display.screenHeight, this.artInfo[0], Graphics.BOTTOM);
                Game2.instance.drawHud(g, true);
                this.menu.paint(g);
                return false;
            case 16:
                // The new-game question dialog is painted first, in the space above the yes/no
                // menu.
                Display.drawTiledImage(g, null, 0, 0, Display.screenWidth, Display.screenHeight);
                this.dialog.paintText(g);
                this.menu.paint(g);
                return false;
            case 17:
                // State 17 draws nothing, since its scene was pushed when the state was set.
                return true;
            default:
                return true;
        }
    }
}
