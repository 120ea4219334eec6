/*
 * Shows the ending artwork, a picture split into three horizontal bands, and covers each band not
 * yet unlocked with a tiled, bevelled panel. initLayout runs once, lazily from render or onKey: it
 * loads the images, works out how far the picture may pan and, after a win, advances
 * piecesUnlocked and picks the message. render clamps the pan, draws the picture and the covers,
 * and animates a newly won band by blinking its cover and then letting the cover slide off the
 * bottom. onKey gives keys to the message dialog first, then pans or leaves; the switch to a title
 * screen comes on the call after the exit action cleared the artwork.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArtworkScreen extends Screen {

    private HeaderBar textDialog;
    private Image artwork;
    private Image tile;
    private int panX;
    private int panY;
    private int stepX;
    private int stepY;
    private int rangeX;
    private int rangeY;
    /**
     * True only while a newly earned band is being shown; it is cleared when all three were
     * already unlocked, which also turns off the blink, the slide and the trip to Extras on exit.
     */
    private boolean won;
    private boolean blinkOn;
    private boolean blinkDone;
    private int blinkCount;
    /**
     * Downward shift of the sliding cover; revealStep is added to it on each tick and then grows
     * by one, so the cover speeds up.
     */
    private int revealOffset;
    private int revealStep;
    private long lastBlinkTime;
    private int pieceHeight;
    private boolean initialized;

    public ArtworkScreen(boolean isWin) {
        won = isWin;
        Game2.instance.finishCharacters();
    }

    /**
     * Initialize artwork display.
     */
    public final void initLayout() {
        if (initialized) {
            return;
        }

        initialized = true;
        artwork = DataReader.loadImage("ending.png", true);
        tile = DataReader.loadPicture((byte) 1);

        // Each band is a third of the picture height, rounded down.
        pieceHeight = artwork.getHeight() / 3;
        // The pan range is half the overflow, because the picture starts centred and may move that
        // far either way; a 400-pixel-wide picture on a 240-pixel screen gives 80.
        rangeX = ((artwork.getWidth() - Display.screenWidth) >> 1);
        rangeY = ((artwork.getHeight() - Display.screenHeight) >> 1);

        // An overflow of up to 8 pixels per side is not worth panning, so the picture just stays
        // centred.
        if (rangeX <= 8) {
            rangeX = 0;
        }
        if (rangeY <= 8) {
            rangeY = 0;
        }

        // Half the range rounded up, so two presses from the centre reach an edge: range 80 gives
        // step 40. Both axes then use the larger step, and render clamps any overshoot.
        stepX = ((rangeX + 1) >> 1);
        stepY = ((rangeY + 1) >> 1);

        if (stepX < stepY) {
            stepX = stepY;
        } else if (stepY < stepX) {
            stepY = stepX;
        }

        String desc;

        // A win sets blinkOn so the new band starts covered, and counts one more unlocked band
        // until all three are unlocked.
        if (won) {
            blinkOn = true;

            if (Game2.instance.piecesUnlocked < 3) {
                Game2.instance.piecesUnlocked++;

                if (Game2.instance.piecesUnlocked == 1) {
                    desc = "You have revealed the first piece of the picture. Play again to reveal the remaining pieces!" +
                           "\r\n\r\nYou have also unlocked Mugged. Find it in the Extras menu!";
                } else if (Game2.instance.piecesUnlocked == 2) {
                    desc = "You have revealed the second piece of the picture. Play again to reveal the remaining piece!";
                } else {
                    desc = "You have revealed the third and last piece of the picture!";
                }
            } else {
                desc = "You won the game again. You're a great player!";
                won = false;
            }
        } else if (Game2.instance.piecesUnlocked >= 3) {
            desc = "";
        } else if (Game2.instance.piecesUnlocked > 0) {
            desc = "Here is all of the artwork you have unlocked so far (" + Game2.instance.piecesUnlocked + " of 3 pieces).";
        } else {
            desc = "When you play through the game, you will receive a piece of artwork. Play through multiple times to see everything!";
        }

        // An empty message means there is no dialog, so the arrows and panning are available at
        // once.
        if (desc.length() > 0) {
            textDialog = HeaderBar.createWrapped(false, 0,
                Display.screenHeight >> 1, Display.screenWidth,
                Display.screenHeight, desc, 0, (byte) 2, 15314687, 3145792,
                (byte) 0, true);
            textDialog.textColor = 0;
        }

        // Starts the pan with the new band in view: a positive panY moves the picture down to show
        // the top band, and a negative one shows the bottom band. render clamps these to rangeY,
        // and band two stays centred.
        if (won) {
            if (Game2.instance.piecesUnlocked == 1) {
                panY = pieceHeight;
            } else if (Game2.instance.piecesUnlocked == 3) {
                panY = -pieceHeight;
            }
        }
    }

    /**
     * Paints the cover over one band: tiles fill the rectangle inside a clip, then a one-pixel
     * bevel is drawn with dark bottom and right edges and light top and left edges. Along an axis
     * with no pan range the rectangle is first cut to the screen, so the bevel lines stay visible
     * even when the picture overflows slightly.
     */
    public final void drawTiledPiece(Graphics g, int piece, int x, int y, int w, int h) {
        // The sliding cover has passed below the screen, so none of it would show.
        if (y >= Display.screenHeight) {
            return;
        }

        if (rangeX == 0) {
            if (x < 0) {
                w += x;
                x = 0;
            }
            if (x + w > Display.screenWidth) {
                w = Display.screenWidth - x;
            }
        }

        if (rangeY == 0) {
            if (y < 0) {
                h += y;
                y = 0;
            }
            if (y + h > Display.screenHeight) {
                h = Display.screenHeight - y;
            }
        }

        // clipRect narrows the current clip, so tiles that overhang the rectangle are cut off; the
        // clip is reset to the full screen afterwards so the bevel and later drawing are not
        // confined.
        g.clipRect(x, y, w, h);

        for (int tileX = 0; tileX < w; tileX += tile.getWidth()) {
            for (int tileY = 0; tileY < h; tileY += tile.getHeight()) {
                // Anchor 20 is TOP|LEFT.
                g.drawImage(tile, x + tileX, y + tileY, 20);
            }
        }

        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(0x000000);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x + w - 1, y, 1, h);
        g.setColor(0xC0C0C0);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y, 1, h);
    }

    public final boolean render(Graphics g) {
        initLayout();

        if (artwork == null) {
            return true;
        }

        g.setColor(0x000000);

        // The black fill is needed only when the picture is smaller than the screen along some
        // axis, which leaves bare margins.
        if ((artwork.getWidth() < Display.screenWidth) ||
            (artwork.getHeight() < Display.screenHeight)) {
            g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        }

        // Clamps the pan to plus or minus the range, so keys pressed past an edge have no effect.
        if (panX > rangeX) {
            panX = rangeX;
        }
        if (panX < -rangeX) {
            panX = -rangeX;
        }
        if (panY > rangeY) {
            panY = rangeY;
        }
        if (panY < -rangeY) {
            panY = -rangeY;
        }

        int drawX = panX + ((Display.screenWidth - artwork.getWidth()) >> 1);
        int drawY = panY + ((Display.screenHeight - artwork.getHeight()) >> 1);

        g.drawImage(artwork, drawX, drawY, 20);

        // Every 100 ms the cover of the new band toggles, and each switch to off counts once;
        // after four blinks the cover is left hidden and blinkDone ends the blink.
        if (won && !blinkDone &&
            (Game2.now() - lastBlinkTime > 100)) {
            lastBlinkTime = Game2.now();
            blinkOn = !blinkOn;

            if (!blinkOn) {
                blinkCount++;
            }

            if (blinkCount >= 4) {
                blinkOn = false;
                blinkDone = true;
            }
        }

        // Draws the covers of the locked bands; while the blink is on, the start moves back by one
        // so the new band is covered too. With two bands unlocked, bands 1 and 2 are covered while
        // blinkOn is set, and only band 2 otherwise.
        for (int piece = Game2.instance.piecesUnlocked - (won && blinkOn ? 1 : 0); piece < 3; piece++) {
            drawTiledPiece(g, piece, drawX, drawY + (piece * pieceHeight),
                           artwork.getWidth(), pieceHeight);
        }

        // After the blink, the new band's cover is drawn shifted down by revealOffset until that
        // shift reaches the screen height.
        if (won && blinkDone &&
            (revealOffset < Display.screenHeight)) {
            int piece2 = Game2.instance.piecesUnlocked - 1;
            drawTiledPiece(g, piece2, drawX, drawY + (piece2 * pieceHeight) + revealOffset,
                           artwork.getWidth(), pieceHeight);

            // Every 50 ms revealOffset grows by the current step, which then rises by one, giving
            // offsets 0, 1, 3, 6, 10 and so on.
            if (Game2.now() - lastBlinkTime > 50) {
                lastBlinkTime = Game2.now();
                revealOffset += revealStep;
                revealStep++;

                if (revealOffset >= 1000) {
                    revealStep = 0;
                }
            }
        }

        // Arrows at the edge midpoints appear only for directions the picture can still move, and
        // only once the message is gone.
        if (textDialog == null) {
            if (panX < rangeX) {
                Widget.drawMarker(g, (Widget.markerSize >> 1), (Display.screenHeight >> 1),
                                  (byte) 2);
            }
            if (panX > -rangeX) {
                Widget.drawMarker(g, (Display.screenWidth - (Widget.markerSize >> 1)),
                                  (Display.screenHeight >> 1), (byte) 3);
            }
            if (panY < rangeY) {
                Widget.drawMarker(g, (Display.screenWidth >> 1), (Widget.markerSize >> 1),
                                  (byte) 0);
            }
            if (panY > -rangeY) {
                Widget.drawMarker(g, (Display.screenWidth >> 1),
                                  (Display.screenHeight - (Widget.markerSize >> 1)), (byte) 1);
            }

            Display.setSelectionIndex((byte) 2);
        } else {
            textDialog.paintText(g);
        }

        return true;
    }

    public final void onKey(int keyCode, int action) {
        initLayout();

        // The exit action below nulls the artwork, so the next call leaves for a title screen
        // chosen by whether this was a win; after a win, that call comes once the Extras screen
        // pushed on exit is popped back to this one.
        if (artwork == null) {
            if (won) {
                Game2.instance.replaceScreen(new TitleScreen((byte) 9), true);
            } else {
                Game2.instance.replaceScreen(new TitleScreen((byte) 10), true);
            }
            return;
        }

        // The dialog takes every key until handleKey reports it finished; the dialog is then
        // dropped, so later keys pan.
        if (textDialog != null) {
            if (textDialog.handleKey(keyCode, action)) {
                textDialog = null;
            }
            return;
        }

        switch (action) {
            // Both exit actions clear the artwork, which also makes render draw nothing.
            case 8:
            case 98:
                artwork = null;
                if (won) {
                    Game2.instance.showExtras();
                }
                break;
            // Each pan action moves by one step, and render keeps the result within range.
            case 2:
                panX += stepX;
                break;
            case 5:
                panX -= stepX;
                break;
            case 1:
                panY += stepY;
                break;
            case 6:
                panY -= stepY;
                break;
        }
    }
}
