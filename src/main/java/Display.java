/*
 * A full-screen canvas that drives the game. Each paint asks Game2 to run and draw a frame, then
 * overlays two frame strips along the bottom edge, and repaints again whenever updateFrame asks
 * for it. Key presses are turned into action codes for Game2.setKey. A timeout can swallow input,
 * and a fixed five-key sequence yields action 99. Static helpers draw gradients, tiled and
 * patterned bands and centered images, all sized by the screen dimensions that paint measures.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display extends FullCanvas {
    /**
     * The taller of the two strips' frame heights minus one, set once when the first Display is
     * built.
     */
    public static int lineHeight;
    /**
     * Frame number for the bottom strip, starting at 1; 0 draws nothing. paint clears it before
     * each frame.
     */
    private static byte selectionIndex;
    /**
     * Frame number for the top strip; 3 draws a marker instead. paint also clears this before each
     * frame.
     */
    private static byte subState;
    private static Image bottomImage;
    private static Image topImage;
    private boolean exited;
    public static short screenWidth;
    public static short screenHeight;
    public static byte initCount;
    /**
     * How many keys of cheatCode have been matched in a row.
     */
    private byte cheatIndex;
    private static final byte[] cheatCode = new byte[]{51, 49, 51, 51, 55};
    private static Image background;
    /**
     * Game2.now() time until which key presses are ignored; 0 means no timeout.
     */
    private static long timeout;
    private static Image pattern;

    public static final void setSelectionIndex(byte index) {
        selectionIndex = index;
    }

    public static final void setSubState(byte state) {
        subState = state;
    }

    public static final void resetState() {
        subState = 0;
        selectionIndex = 0;
    }

    public final void exit() {
        this.exited = true;
    }

    public Display() {
        // The strips are static, so they are loaded only for the first instance. The top image
        // holds two frames and the bottom one holds three.
        if (topImage == null) {
            topImage = DataReader.loadPicture((byte)13);
            bottomImage = DataReader.loadPicture((byte)14);
            int topFrameHeight = topImage.getHeight() / 2;
            int bottomFrameHeight = bottomImage.getHeight() / 3;
            if (topFrameHeight > bottomFrameHeight) {
                lineHeight = topFrameHeight - 1;
            } else {
                lineHeight = bottomFrameHeight - 1;
            }

        }
    }

    /**
     * Draws one frame of a vertical strip at the bottom of the screen, centered for HCENTER and
     * right-aligned for any other align value. The clip shows one frame-sized window, and the
     * image is shifted up so the chosen frame falls inside it. For example, a 60-pixel strip of
     * three frames with frame 2 gives frameHeight 20 and is drawn 20 pixels above the window.
     */
    private void drawFrames(Graphics g, Image image, byte frame, byte frameCount, int align) {
        if (frame < 1) {
            return;
        } else {
            --frame;
            int frameHeight = image.getHeight() / frameCount;
            int width = image.getWidth();
            int y = screenHeight - frameHeight;
            int x = screenWidth - width;
            // HCENTER centers horizontally, otherwise right-aligned
            if (align == Graphics.HCENTER) {
                x >>= 1;
            }

            g.setClip(x, y, width, frameHeight);
            // Anchor 20 is TOP | LEFT.
            g.drawImage(image, x, y - frameHeight * frame, 20);
            // Restores the full-screen clip that other drawing expects.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public final void paint(Graphics g) {
        if (this.exited) {
            return;
        } else {
            Game2.instance.resumeGame();
            // Both indices are cleared before the game runs, so a strip frame shows only if the
            // game sets it again during this frame.
            setSelectionIndex((byte)0);
            setSubState((byte)0);
            short height;
            // For the first ten paints the width follows the canvas, and the height grows to the
            // largest of the canvas and clip heights seen so far. It never shrinks.
            if (initCount < 10) {
                screenWidth = (short)this.getWidth();
                if ((height = (short)this.getHeight()) > screenHeight) {
                    screenHeight = height;
                }

                if ((height = (short)g.getClipHeight()) > screenHeight) {
                    screenHeight = height;
                }

                ++initCount;
            }

            if (background == null) {
                // Built once at the size measured in this paint and later used as the default tile
                // for drawTiledImage.
                background = createGradientImage(screenWidth, screenHeight, 180, 14202111);
            }

            Game2.instance.runFrame();
            g.setClip(0, 0, screenWidth, screenHeight);
            boolean needsRepaint = Game2.instance.updateFrame(g);
            if (subState == 3) {
                Widget.drawMarker(g, screenWidth >> 1, screenHeight - (Widget.markerSize >> 1), (byte)1);
            } else {
                this.drawFrames(g, topImage, subState, (byte)2, Graphics.HCENTER);
            }

            this.drawFrames(g, bottomImage, selectionIndex, (byte)3, Graphics.RIGHT);
            // Returning true from updateFrame keeps the paint loop going.
            if (needsRepaint) {
                this.repaint();
            }

        }
    }

    public static final void setTimeout(int delay) {
        timeout = Game2.now() + (long)delay;
    }

    public final void keyPressed(int keyCode) {
        if (this.exited) {
            return;
        } else {
            // Keys pressed before the timeout are dropped. The first key after it clears the
            // timeout and is then handled.
            if (timeout != 0L) {
                if (Game2.now() < timeout) {
                    return;
                }

                timeout = 0L;
            }

            // Both signs of each arrow and select code give the same action. Several digit keys
            // give 0, as does any unlisted code.
            int action = 0;
            switch(keyCode) {
                case -7:
                case 7:
                    action = 98;
                    break;
                case -5:
                case 5:
                    action = 8;
                    break;
                case -4:
                case 4:
                    action = 5;
                    break;
                case -3:
                case 3:
                    action = 2;
                    break;
                case -2:
                case 2:
                    action = 6;
                    break;
                case -1:
                case 1:
                    action = 1;
                    break;
                case 35:
                case 42:
                case 48:
                case 49:
                case 51:
                case 55:
                case 57:
                    action = 0;
                    break;
                case 50:
                    action = 1;
                    break;
                case 52:
                    action = 2;
                    break;
                case 53:
                    action = 8;
                    break;
                case 54:
                    action = 5;
                    break;
                case 56:
                    action = 6;
            }

            // A wrong key resets progress, and the check below still lets that key start a new
            // attempt when it equals the first code.
            if (keyCode != cheatCode[this.cheatIndex]) {
                this.cheatIndex = 0;
            }

            if (keyCode == cheatCode[this.cheatIndex]) {
                ++this.cheatIndex;
                if (this.cheatIndex >= cheatCode.length) {
                    // A completed sequence overrides whatever action the last key mapped to.
                    action = 99;
                    this.cheatIndex = 0;
                }
            }

            Game2.instance.setKey(keyCode, action);
            this.requestRender();
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void requestRender() {
        if (this.exited) {
            return;
        } else {
            this.repaint();
        }
    }

    public final void hideNotify() {
        if (this.exited) {
            return;
        } else {
            // Losing visibility both sends a close key to the game and pauses it.
            Game2.instance.sendCloseKey = true;
            Game2.instance.pauseGame();
        }
    }

    public final void showNotify() {
        if (this.exited) {
            return;
        } else {
            Game2.instance.resumeGame();
            this.requestRender();
        }
    }

    /**
     * Returns null unless the created image has exactly the requested size.
     */
    public static final Image createSizedImage(int width, int height) {
        Image image;
        return (image = Image.createImage(width, height)) != null && image.getWidth() == width && image.getHeight() == height ? image : null;
    }

    public static final Image createGradientImage(int width, int height, int fromColor, int toColor) {
        // A height of at least 1 keeps the per-row step division from dividing by zero.
        if (height < 1) {
            height = 1;
        }

        Image image;
        // The gradient is an 8-pixel-wide strip, meant to be tiled across the screen.
        if ((image = createSizedImage(8, height)) == null) {
            return null;
        } else {
            Graphics g = image.getGraphics();
            // Each channel is masked into the same bit positions, with green and blue shifted up
            // first. All three accumulators then share one fixed-point scale and can each step by
            // (end - start) / height per row.
            int red = fromColor & 15728640;
            int redEnd = toColor & 15728640;
            int green = fromColor << 8 & 15728640;
            int greenEnd = toColor << 8 & 15728640;
            int blue = fromColor << 16 & 15728640;
            int blueEnd = toColor << 16 & 15728640;
            int redStep = (redEnd - red) / height;
            int greenStep = (greenEnd - green) / height;
            int blueStep = (blueEnd - blue) / height;

            for(int row = 0; row < height; ++row) {
                int baseColor;
                // Shifting each accumulator down by 16 and back into its channel slot rebuilds the
                // row's color.
                int dotColor = baseColor = red >> 16 << 16 | green >> 16 << 8 | blue >> 16;
                // alternate which of the two colors is brightened to dither the rows
                if ((row & 1) == 0) {
                    // Even rows brighten the base and odd rows brighten the odd columns, giving a
                    // checkered dither.
                    baseColor += 526344;
                } else {
                    dotColor += 526344;
                }

                g.setColor(baseColor);
                g.fillRect(0, row, 8, 1);
                g.setColor(dotColor);
                g.fillRect(1, row, 1, 1);
                g.fillRect(3, row, 1, 1);
                g.fillRect(5, row, 1, 1);
                g.fillRect(7, row, 1, 1);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

            return image;
        }
    }

    public static final void drawTiledImage(Graphics g, Image image, int x, int y, int width, int height) {
        if (image == null) {
            image = background;
        }

        g.setClip(x, y, width, height);
        int right = x + width;

        // Tiles horizontally from x until the span is covered. The clip trims the last tile.
        while(x < right) {
            g.drawImage(image, x, y, 20);
            x += image.getWidth();
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawPattern(Graphics g, int frame, int top, int bottom) {
        if (pattern == null) {
            pattern = DataReader.loadPicture((byte)7);
        }

        int patternWidth = pattern.getWidth();

        // Works in 4-pixel bands. The pattern is drawn frame * 4 pixels higher, so frame chooses
        // which 4-pixel row of the pattern shows. For example, frame 2 shows pattern rows 8 to 11
        // in every band.
        while(top < bottom) {
            g.setClip(0, top, screenWidth, 4);

            // Repeats the pattern across the full screen width.
            for(int x = 0; x < screenWidth; x += patternWidth) {
                g.drawImage(pattern, x, top - (frame << 2), 20);
            }

            top += 4;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawCenteredImage(Graphics g, Image image, int top, int bottom, int color, int anchor) {
        int imageWidth = 0;
        int imageHeight = 0;
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }

        // With screenWidth 176 and a 100-pixel image, left is 38 and right is 138.
        int left = screenWidth - imageWidth >> 1;
        int imageTop;
        // BOTTOM puts the image at the bottom of the band. Anything else centers it vertically.
        switch(anchor) {
            case Graphics.BOTTOM:
                imageTop = bottom - imageHeight;
                break;
            default:
                imageTop = top + (bottom - top - imageHeight >> 1);
        }

        int right = left + imageWidth;
        int imageBottom = imageTop + imageHeight;
        // Fills only the parts of the band around the image, so the image area is not painted
        // twice. A null image has zero size, and then the whole band is filled.
        g.setColor(color);
        if (imageTop > top) {
            g.fillRect(0, top, screenWidth, imageTop - top);
        }

        if (imageBottom < bottom) {
            g.fillRect(0, imageBottom, screenWidth, bottom - imageBottom);
        }

        if (left > 0) {
            g.fillRect(0, imageTop, left, imageHeight);
        }

        if (right < screenWidth) {
            g.fillRect(right, imageTop, screenWidth - right, imageHeight);
        }

        if (image != null) {
            g.drawImage(image, left, imageTop, 20);
        }

    }
}
