/*
 * Runs the in-game overlay drawn over a DialogScreen: a pause menu, the win and lose dialogs, and
 * yes/no confirmations for quitting, restarting and returning to the main menu. mode picks what
 * render draws and where onKey routes keys. openMode remembers the mode the overlay opened in, so
 * a declined confirmation or a back action returns there. Chosen actions go back to the listener
 * (clearOverlay, advanceLevel, reset, openMainMenu), or to SprungMIDP for sound and exit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game overlay (pause menu, win/lose dialogs).
 */
public final class Overlay extends Screen {

    /**
     * 0 pause, 1 win, 2 lose, 3 quit, 4 restart and 5 main-menu confirmation, as set by showMode.
     */
    private byte mode;
    private byte openMode;
    private DialogScreen listener;
    private ChoiceList menu;
    private HeaderBar dialog;
    private ChoiceList confirmMenu;
    private Image pieceImage;

    private String[] menuItems;
    /**
     * Current text of the sound item; the menu item is looked up by this value when toggled.
     */
    private String soundLabel;

    private void updateSoundLabel() {
        soundLabel = SprungMIDP.soundOn ? "Sound: On" : "Sound: Off";
    }

    public Overlay(DialogScreen parent, byte initialMode) {
        updateSoundLabel();
        showMode(initialMode);
        openMode = initialMode;
        listener = parent;

        // Level 7 uses a different piece picture, which the win dialog draws once instead of once
        // per level.
        if (Game2.instance.level == 7) {
            pieceImage = DataReader.loadPicture((byte) 11);
        } else {
            pieceImage = DataReader.loadPicture((byte) 4);
        }

        if (initialMode == 1) {
            Cache.play("win", false);
        } else if (initialMode == 2) {
            Cache.play("lose", false);
        }

        buildMenu(initialMode);
    }

    /**
     * Only the pause menu lists the Sound: Off placeholder, which replaceOption swaps for the
     * current label.
     */
    private void buildMenu(byte dialogType) {
        if (dialogType == 1) {
            menuItems = new String[]{"Continue", "Restart Scene"};
        } else if (dialogType == 2) {
            menuItems = new String[]{"Restart Scene", "Quit"};
        } else if (dialogType == 0) {
            menuItems = new String[]{"Resume", "Restart Scene", "Sound: Off",
                                     "Main Menu", "Quit"};
        }
        menu = ChoiceList.create(menuItems, (byte) 1, Display.screenHeight, "", 0);
        menu.replaceOption("Sound: Off", soundLabel);
    }

    /**
     * Sets mode and rebuilds the dialog. The confirm modes build a fresh yes/no list, and the win
     * text depends on whether nextLevel gives 0, meaning the last level was cleared.
     */
    private void showMode(byte dialogMode) {
        String dialogText = "";
        mode = dialogMode;

        switch (dialogMode) {
            case 5:
                confirmMenu = ChoiceList.createYesNo("Return to Main Menu?", false, (byte) 2);
                confirmMenu.wrapsToEnd = true;
                break;
            case 4:
                confirmMenu = ChoiceList.createYesNo("Restart the scene?", false, (byte) 2);
                confirmMenu.wrapsToEnd = true;
                break;
            case 0:
                dialogText = "Game Paused";
                break;
            case 3:
                confirmMenu = ChoiceList.createYesNo("Quit the game?", false, (byte) 2);
                confirmMenu.wrapsToEnd = true;
                break;
            case 1:
                if (Game2.instance.nextLevel() == 0) {
                    dialogText = "Congratulations - you made it through!";
                } else {
                    dialogText = "Nice work - you're one step closer!";
                }
                break;
            case 2:
                dialogText = "Maybe you didn't handle that so well...";
                break;
        }

        // In the confirm modes the dialog text is empty; only the yes/no list carries the
        // question.
        dialog = HeaderBar.createText(Game2.instance.hudHeight(false),
            Display.screenHeight, (byte) 0, (byte) 2, dialogText,
            true, true, false);
    }

    public final boolean render(Graphics g) {
        Display.drawTiledImage(g, null, 0, 0, Display.screenWidth, Display.screenHeight);
        Game2.instance.drawHud(g, false);

        switch (mode) {
            case 0:
                menu.paint(g);
                break;
            case 1:
                // The win dialog draws one piece picture per cleared level between the dialog and
                // the menu, raised so it clears the menu's corner; half the picture height serves
                // as both the vertical and the horizontal spacing.
                int imgH = pieceImage.getHeight() >> 1;
                int spriteX = Display.screenWidth >> 1;
                int spriteY = (dialog.bottom + menu.top) >> 1;
                int maxY = (menu.top - Widget.cornerSize) - imgH;

                if (spriteY > maxY) spriteY = maxY;

                byte level = Game2.instance.level;
                byte pieceMax = level;
                if (level == 7) pieceMax = 1;
                // offset walks 1, 0, -1 and then repeats, placing pieces right, centre and left,
                // and the fourth piece starts a new row one half-height up. Level 2 gives right
                // and centre; levels 1 and 7 give a single centred piece.
                int offset = 1;
                if ((level == 1) || (level == 7)) offset = 0;
                int col = spriteX;

                for (int i = 0; i < pieceMax; i++) {
                    // Anchor 3 centres the image on the point.
                    g.drawImage(pieceImage, col + (offset * imgH), spriteY, 3);
                    offset--;
                    if (offset < -1) offset = 1;
                    if (i == 2) spriteY -= imgH;
                }
            // The win dialog has no break, so it falls through to draw the text and menu like the
            // lose dialog.
            case 2:
                dialog.paintText(g);
                menu.paint(g);
                break;
            case 3:
            case 4:
            case 5:
                dialog.paintText(g);
                confirmMenu.paint(g);
                return false;
        }
        // Every mode returns false, so updateFrame treats the frame as not drawn and skips frame
        // timing.
        return false;
    }

    public final void onKey(int keyCode, int action) {
        // The back action returns from a confirmation to the opening mode, closes the overlay from
        // the pause menu, and asks to restart from the win or lose dialog.
        if (action == 98) {
            if (mode != openMode) {
                showMode(openMode);
            } else if (mode == 0) {
                listener.clearOverlay();
            } else {
                showMode((byte) 4);
            }
            return;
        }

        String selected;

        switch (mode) {
            case 0:
            case 1:
            case 2:
                if (menu.onKey(keyCode, action)) {
                    selected = (String) menu.selectedValue();

                    if (selected == "Resume") {
                        listener.clearOverlay();
                    } else if (selected == "Continue") {
                        listener.advanceLevel();
                    } else if (selected == "Restart Scene") {
                        showMode((byte) 4);
                    } else if (selected == "Quit") {
                        showMode((byte) 3);
                    } else if (selected == "Main Menu") {
                        showMode((byte) 5);
                    } else if (selected.equals(soundLabel)) {
                        String oldLabel = soundLabel;
                        SprungMIDP.setSound(!SprungMIDP.soundOn);
                        updateSoundLabel();
                        menu.replaceOption(oldLabel, soundLabel);
                    }
                }
                break;
            case 3:
                if (confirmMenu.onKey(keyCode, action)) {
                    // Each confirmation runs its action on yes and returns to the opening mode on
                    // no.
                    if (confirmMenu.selectedValue() == ChoiceList.yesLabel) {
                        Cache.stopSound();
                        SprungMIDP.exit();
                    } else {
                        showMode(openMode);
                    }
                }
                break;
            case 4:
                if (confirmMenu.onKey(keyCode, action)) {
                    if (confirmMenu.selectedValue() == ChoiceList.yesLabel) {
                        // Flags and targets go back to the backup before the listener resets the
                        // scene.
                        Game2.instance.restoreBackup();
                        listener.reset();
                    } else {
                        showMode(openMode);
                    }
                }
                break;
            case 5:
                if (confirmMenu.onKey(keyCode, action)) {
                    if (confirmMenu.selectedValue() == ChoiceList.yesLabel) {
                        listener.openMainMenu();
                    } else {
                        showMode(openMode);
                    }
                }
                break;
        }
    }
}
