/*
 * Keeps four signed mood channels for one character and maps them to an emotion that its sprite
 * displays. readFrom clamps the targets into stored ranges and records them as the baseline that
 * reset restores, and nudge shifts targets and values together. Each tick adds the one-shot
 * deltas, chooses an emotion from transitionTable when no deadline is pending, and eases each
 * value an eighth of the way toward its target times 200. setEmotion, and so tick, calls into the
 * sprite, so after releaseSprite, ensureSprite must run before either of them.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Working channel values; target times 200 is where each one settles, so the ±50 target range
     * maps onto ±10000.
     */
    private int[] values;
    /**
     * Additions that count for one tick only; tick clears them and sets a fresh one for the next
     * call.
     */
    private int[] deltas;
    private byte emotion;
    /**
     * The channel reading that chose the current emotion, passed on to the sprite's state choice.
     */
    private int lastValue;
    /**
     * Zero lets tick choose a new emotion, and a positive value is the time the current one
     * expires. A negative value, which only setEmotion can store, holds the emotion because tick
     * neither picks nor expires on it; nudge or setEmotion(-1, ...) clears it.
     */
    private long deadline;
    public byte[] targets;
    private byte[] baseline;
    private int[] scaledValues;
    public Sprite sprite;
    public String sheetPath;
    public boolean thinking;
    // Triples of (emotion, channel, threshold in thousands; a negative threshold tests the negated channel)
    private static final byte[] transitionTable = {4, 0, 7, 7, 1, 7, 19, 0, -6, 20, 1, -6, 14, 2, -5, 1, 3, -6, 10, 3, -4, 18, 1, 4, 13, 0, 3, 13, 2, 3, 12, 0, -2, 17, 1, -2, 9, 2, -2, 15, 3, -2, 2, 1, 2};

    public final void ensureSprite() {
        if (this.sprite == null) {
            this.sprite = new Sprite(this.sheetPath);
        }
    }

    public final void releaseSprite() {
        this.sprite = null;
    }

    /**
     * Restores the baseline targets and starts each value at its resting point, target times 200,
     * so no easing is left to run.
     */
    public final void reset() {
        this.emotion = (byte) 0;
        this.lastValue = 0;
        this.deadline = 0;
        this.thinking = false;
        for (int i = 0; i < 4; i++) {
            this.targets[i] = this.baseline[i];
            this.values[i] = this.targets[i] * 200;
        }
        clearDeltas();
    }

    public Actor(String name) {
        this.sheetPath = new StringBuffer().append(name).append(".cha").toString();
        this.targets = new byte[4];
        this.baseline = new byte[4];
        this.values = new int[4];
        this.deltas = new int[4];
        this.sprite = new Sprite(this.sheetPath);
    }

    /**
     * Reads eight bytes as four (min, max) pairs and clamps each current target into its pair. For
     * example, a target of 0 with the pair (5, 20) becomes 5, and a target of 30 becomes 20. The
     * clamped targets become the baseline.
     */
    public final void readFrom(DataReader r) {
        byte[] persistence = new byte[8];
        for (int i = 0; i < persistence.length; i++) {
            persistence[i] = r.readByte();
        }
        int source = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            if (this.targets[i2] < persistence[source]) {
                this.targets[i2] = persistence[source];
            } else {
                if (this.targets[i2] > persistence[source + 1]) {
                    this.targets[i2] = persistence[source + 1];
                }
            }
            this.baseline[i2] = this.targets[i2];
            source += 2;
        }
    }

    /**
     * A code of -1 only clears the deadline and keeps the emotion. A duration below 1 is stored as
     * it is. A larger duration holds the emotion for that long plus a jitter from
     * Game2.randomInt(-1000, 1000), so 5000 ends roughly 4000 to 6000 after now.
     */
    public final void setEmotion(byte b, int i) {
        if (b == -1) {
            this.deadline = 0;
            return;
        }
        if (i < 1) {
            this.deadline = i;
        } else {
            this.deadline = Game2.now() + i + Game2.randomInt(-1000, 1000);
        }
        this.emotion = b;
        // lastValue is zeroed before selectState, so the sprite state is picked with 0. tick
        // overwrites it afterwards, and that value counts only at the next selectState.
        this.lastValue = 0;
        this.sprite.selectState(this.emotion, this.lastValue);
    }

    public final void clearDeltas() {
        for (int i = 0; i < 4; i++) {
            this.deltas[i] = 0;
        }
    }

    public final void tick() {
        // Allocated on the first tick and reused after that.
        if (this.scaledValues == null) {
            this.scaledValues = new int[4];
        }
        for (int mind = 0; mind < 4; mind++) {
            this.scaledValues[mind] = this.values[mind] + this.deltas[mind];
            // Clamping here keeps a value plus its delta within ±10000 for the threshold tests,
            // without changing values itself.
            if (this.scaledValues[mind] > 10000) {
                this.scaledValues[mind] = 10000;
            } else {
                if (this.scaledValues[mind] < (-10000)) {
                    this.scaledValues[mind] = -10000;
                }
            }
        }
        // Triples are tested in order, and the first whose channel, negated for a negative
        // threshold, reaches threshold×1000 wins. For a triple with threshold -6 and a channel at
        // -7000, the test becomes 7000 >= 6000 and matches. With no match the emotion is 0, and
        // signedValue keeps the last triple's reading.
        if (this.deadline == 0) {
            byte emo = 0;
            int signedValue = 0;
            int i = 0;
            while (true) {
                if (i >= transitionTable.length) {
                    break;
                }
                signedValue = this.scaledValues[transitionTable[i + 1]];
                int threshold = transitionTable[i + 2] * 1000;
                if (threshold < 0) {
                    threshold = -threshold;
                    signedValue = -signedValue;
                }
                if (signedValue < threshold) {
                    i += 3;
                } else {
                    emo = transitionTable[i];
                    break;
                }
            }
            setEmotion(emo, 5000);
            this.lastValue = signedValue;
        }
        // A deadline set just above lies about 5000 ahead, so this only clears deadlines that have
        // already passed.
        if (this.deadline > 0 && Game2.now() >= this.deadline) {
            this.deadline = 0;
        }
        for (int i2 = 0; i2 < 4; i2++) {
            // Moves each value an eighth of the gap to target times 200: target 10 and value 0
            // give (2000 - 0) >> 3 = 250. The arithmetic shift floors, so from below a value can
            // stop up to 7 short of its goal, while from above it closes the gap fully.
            this.values[i2] += ((this.targets[i2] * 200) - this.values[i2]) >> 3;
        }
        clearDeltas();
        // After the clear, one channel picked by Game2.randomInt(0, 3) gets +200 for the next tick
        // only.
        this.deltas[Game2.randomInt(0, 3)] = 200;
    }

    /**
     * A null shift does nothing. Otherwise the deadline is cleared so the next tick picks an
     * emotion again. Each target moves by its shift and each value by shift×1000, then targets are
     * clamped to ±50 and values to ±10000.
     */
    public final void nudge(byte[] shift) {
        if (shift != null) {
            this.deadline = 0;
            for (int i = 0; i < 4; i++) {
                this.targets[i] = (byte) (this.targets[i] + shift[i]);
                this.values[i] += shift[i] * 1000;
                if (this.targets[i] > 50) {
                    this.targets[i] = 50;
                } else if (this.targets[i] < (-50)) {
                    this.targets[i] = -50;
                }
                if (this.values[i] > 10000) {
                    this.values[i] = 10000;
                } else if (this.values[i] < (-10000)) {
                    this.values[i] = -10000;
                }
            }
        }
    }

    /**
     * Draws with animation on, so the sprite's jitter and flip timers run.
     */
    public final void draw(Graphics g) {
        this.sprite.draw(g, true);
    }
}
