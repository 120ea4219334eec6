/*
 * Draws a character built from layered frame images read from a binary sheet. The sheet holds a
 * header with anchor and extent, each frame's image with five values of placement, and then
 * variable-length state records. selectState picks a record from an emotion and a value. draw
 * advances that record's jitter and flip timers, applies the last record's layer overrides and
 * then the current one's, and paints every frame whose layer is not negative. place sets the
 * position and the bottom clip line that draw relies on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private final Image[] frames;
    /**
     * Five entries per frame: x offset, y offset, row height, layer row (rewritten by applyState)
     * and a multiplier for the jitter offset.
     */
    private final short[] frameData;
    private final short anchorX;
    private final short anchorY;
    private final short extent;
    /**
     * Raw state records. Each holds an emotion byte at +1, a minimum value at +2, little-endian
     * timing words at +3, +5, +11, +13 and +15, and jitter bounds at +7 to +10. At +17 comes a
     * count of (frame, layer) pairs, and after them a second counted list that is used while
     * flipped.
     */
    private byte[] animData;
    private short[] stateOffsets;
    /**
     * Index into stateOffsets; stateCount - 1 is the default record, for which draw runs no
     * timers.
     */
    private int currentState;
    private int stateCount;
    private int x;
    private int y;
    private int offsetX;
    private int offsetY;
    private int clipBottom;
    private long nextFlipTime;
    /**
     * Time at which draw next toggles flipped.
     */
    public long nextFlipCheck;
    public boolean flipped;

    public final int getRight() {
        return this.x + getWidth();
    }

    public final int getCenterX() {
        return this.x + this.anchorX;
    }

    public final int getCenterY() {
        return this.y + this.anchorY;
    }

    /**
     * Returns x plus the extent, mirrored about anchorX when exactly one of these holds: the
     * anchor lies left of the screen middle, or the extent lies left of anchorX. With anchorX 20
     * and extent 30 on the left half, only the first holds, so the result is x + 40 - 30 = x + 10.
     */
    public final int getFlippedX() {
        boolean spriteOnRight = this.x + this.anchorX < Display.screenWidth >> 1;
        boolean anchorOnRight = this.extent < this.anchorX;
        int i = this.extent;
        if (spriteOnRight != anchorOnRight) {
            i = (this.anchorX << 1) - this.extent;
        }
        return this.x + i;
    }

    /**
     * Midpoint between that point and the anchor.
     */
    public final int getMidX() {
        return (getFlippedX() + getCenterX()) >> 1;
    }

    /**
     * Writes the layer entry of each listed frame. The flipped list is read only while flipped is
     * set, and it overrides the first list. draw applies the default record first, so frames a
     * state leaves out keep the default layers rather than those of the previous state.
     */
    public final void applyState(int state) {
        int i = this.stateOffsets[state] + 17;
        int lim = this.animData[i];
        int i2 = i + 1;
        while (lim > 0) {
            this.frameData[(5 * this.animData[i2]) + 3] = this.animData[i2 + 1];
            lim--;
            i2 += 2;
        }
        if (this.flipped) {
            int lim2 = this.animData[i2];
            int i3 = i2 + 1;
            while (lim2 > 0) {
                this.frameData[(5 * this.animData[i3]) + 3] = this.animData[i3 + 1];
                lim2--;
                i3 += 2;
            }
        }
    }

    /**
     * Reading order: three header shorts and a frame count, then for each frame a skipped byte, an
     * image length, the image, four shorts and one byte. All remaining bytes become animData.
     */
    public Sprite(String data) {
        DataReader reader = new DataReader(data, true);
        this.anchorX = reader.readShort();
        this.anchorY = reader.readShort();
        this.extent = reader.readShort();
        byte frameCount = reader.readByte();
        this.frames = new Image[frameCount];
        this.frameData = new short[5 * frameCount];
        for (int i = 0; i < frameCount; i++) {
            reader.readByte();
            int length = reader.readShort();
            this.frames[i] = reader.readImageOfSize(length);
            this.frameData[(5 * i) + 0] = reader.readShort();
            this.frameData[(5 * i) + 1] = reader.readShort();
            this.frameData[(5 * i) + 2] = reader.readShort();
            this.frameData[(5 * i) + 3] = reader.readShort();
            this.frameData[(5 * i) + 4] = reader.readByte();
        }
        // The stored count excludes the default record, hence the +1.
        this.stateCount = 1 + reader.readByte();
        this.stateOffsets = new short[this.stateCount];
        this.animData = reader.getBytes();
        // Each record takes 17 + 1 + 2n + 1 + 2m bytes for n normal and m flipped pairs. With n =
        // 2 and m = 1, the next record starts 25 bytes later.
        short pos = 0;
        for (int i2 = 0; i2 < this.stateCount; i2++) {
            this.stateOffsets[i2] = pos;
            int pos2 = (short) (pos + 17);
            int pos3 = (short) (pos2 + 1 + (this.animData[pos2] << 1));
            pos = (short) (pos3 + 1 + (this.animData[pos3] << 1));
        }
        // Starts on the default record until selectState chooses another.
        this.currentState = this.stateCount - 1;
    }

    /**
     * Horizontally the anchor lands on centerX; vertically it lands on the midpoint of centerY and
     * clipBottom. With centerY 100, clipBottom 200 and anchorY 10, y is 140. With adjustY and a
     * first frame 40 high, the bottom at 180 falls short of 200, so y becomes 160.
     */
    public final void place(int centerX, int centerY, int clipBottom, boolean adjustY) {
        this.clipBottom = clipBottom;
        this.x = centerX - this.anchorX;
        this.y = ((centerY + clipBottom) >> 1) - this.anchorY;
        if (adjustY) {
            int h = getHeight();
            if (this.y + h < clipBottom) {
                this.y = clipBottom - h;
            }
        }
    }

    /**
     * Width and height come from the first frame only.
     */
    public final int getWidth() {
        return this.frames[0].getWidth();
    }

    public final int getHeight() {
        return this.frames[0].getHeight();
    }

    /**
     * Scans every record except the default, and the last one whose emotion matches and whose
     * minimum the value reaches wins; otherwise the default is used. The jitter timer restarts
     * only when the state changes, while the jitter offsets are zeroed on every call.
     */
    public final void selectState(int emotion, int value) {
        int old = this.currentState;
        this.currentState = this.stateCount - 1;
        for (int i = 0; i < this.stateCount - 1; i++) {
            if (emotion == this.animData[this.stateOffsets[i] + 1] && value >= this.animData[this.stateOffsets[i] + 2]) {
                this.currentState = i;
            }
        }
        if (this.currentState != old) {
            this.nextFlipTime = Game2.now() + (this.animData[this.stateOffsets[this.currentState] + 3] & 255) + (this.animData[(this.stateOffsets[this.currentState] + 3) + 1] << 8);
        }
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * With animated false the flip is cleared and no timers run. Otherwise, for a non-default
     * state, the jitter offsets are rerolled within the record's bounds once nextFlipTime passes.
     * flipped toggles when nextFlipCheck passes, staying on for the fixed word at +15 and off for
     * a random span between the words at +11 and +13.
     */
    public final void draw(Graphics g, boolean animated) {
        long now = Game2.now();
        if (!animated) {
            this.flipped = false;
        } else if (this.currentState != this.stateCount - 1) {
            short off = this.stateOffsets[this.currentState];
            if (now > this.nextFlipTime) {
                int intensityA = (this.animData[off + 3] & 255) + (this.animData[(off + 3) + 1] << 8);
                int intensityB = (this.animData[off + 5] & 255) + (this.animData[(off + 5) + 1] << 8);
                this.offsetX = Game2.randomInt(this.animData[off + 7], this.animData[off + 9]);
                this.offsetY = Game2.randomInt(this.animData[off + 8], this.animData[off + 10]);
                this.nextFlipTime = now + Game2.randomInt(intensityA, intensityB);
            }
            if (now > this.nextFlipCheck) {
                int durationMax = (this.animData[off + 15] & 255) + (this.animData[(off + 15) + 1] << 8);
                int durationA = (this.animData[off + 11] & 255) + (this.animData[(off + 11) + 1] << 8);
                int durationB = (this.animData[off + 13] & 255) + (this.animData[(off + 13) + 1] << 8);
                this.flipped = !this.flipped;
                this.nextFlipCheck = now + (this.flipped ? durationMax : Game2.randomInt(durationA, durationB));
            }
        }
        // Default layers go first, then the current state's, so the current state overrides.
        applyState(this.stateCount - 1);
        applyState(this.currentState);
        for (int i = 0; i < this.frames.length; i++) {
            int layer = this.frameData[(5 * i) + 3];
            if (layer >= 0) {
                int height = this.frameData[(5 * i) + 2];
                Image frame = this.frames[i];
                // The jitter offset is scaled per frame, so a multiplier of 0 keeps a frame still.
                int xx = this.x + this.frameData[(5 * i) + 0] + (this.offsetX * this.frameData[(5 * i) + 4]);
                int yy = this.y + this.frameData[(5 * i) + 1] + (this.offsetY * this.frameData[(5 * i) + 4]);
                int usedHeight = height;
                // Trims at clipBottom; a frame lying entirely below it is skipped.
                if (yy + usedHeight > this.clipBottom) {
                    usedHeight = this.clipBottom - yy;
                }
                if (usedHeight > 0) {
                    g.setClip(xx, yy, frame.getWidth(), usedHeight);
                    // Each frame image is a vertical strip of rows, and shifting it up by
                    // layer×height shows only that row through the clip. Layer 2 with height 16 is
                    // drawn 32 pixels up and shows source rows 32 to 47. Anchor 20 is TOP|LEFT.
                    g.drawImage(frame, xx, yy - (layer * height), 20);
                }
            }
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }
}
