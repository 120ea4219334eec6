/*
 * Holds the game's shared state as a singleton reached through instance: two 128-bit flag sets,
 * the level and unlocked artwork pieces, slot scores and three Actor characters. Progress goes to
 * a single 36-byte record store record through loadProgress and saveProgress, while saveBackup and
 * restoreBackup keep an in-memory copy of the secondary flags and character targets for restarting
 * a scene. The frame loop calls updateFrame to draw the current Screen or a one-frame loading
 * panel, and runFrame to pass the pending key to that screen. Screens change through replaceScreen
 * or a one-deep pushScreen and popScreen pair, and now gives a clock that stops while paused.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Central game state and screen manager.
 */
public final class Game2 {

    public static Game2 instance;

    public static final String[] characterNames = new String[]{"Erica", "Lucas", "Kiki"};

    /**
     * Bit sets of 16 bytes, 128 flags each; only flagsSecondary is saved and backed up.
     */
    public byte[] flagsPrimary = new byte[16];
    public byte[] flagsSecondary = new byte[16];
    public byte[] backupFlags = new byte[16];
    /**
     * Copy of each character's four target bytes, taken together with the secondary flags for a
     * scene restart.
     */
    public byte[][] backupCharData = new byte[3][4];

    /**
     * Bit i set means joke card i was already shown in the current cycle; bits 0 to 20 are used.
     */
    private int shownJokes;
    public byte piecesUnlocked;

    public short[] slotScores = new short[3];

    private Screen currentScreen;
    private Screen previousScreen;

    public byte level = 1;

    public final Actor[] characters = new Actor[3];

    public int keyCode;
    public int action;

    private long lastFrameTime;
    public int avgFrameTime = 20;
    public int targetFps = 60;

    private boolean loading;
    private boolean gcPending;

    private Image hudImage;
    private boolean repaintRequested;
    public boolean sendCloseKey;

    private long sceneStartTime;
    public boolean running;
    private long pausedAt;
    /**
     * Total time spent paused, held as a negative offset so that now() does not advance across a
     * pause.
     */
    private static long timeOffset;

    private boolean previousLoading;
    public int pendingSceneId;

    /**
     * Last 36-byte image of the saved record, kept so that a partial save writes the other section
     * back unchanged.
     */
    private byte[] saveBuffer;

    private static Random random;

    private static final short[] sineTable = new short[]{0, 285, 571, 857,
        1142, 1427, 1712, 1996, 2280, 2563, 2845, 3126, 3406, 3685,
        3963, 4240, 4516, 4790, 5062, 5334, 5603, 5871, 6137, 6401,
        6663, 6924, 7182, 7438, 7691, 7943, 8191, 8438, 8682, 8923,
        9161, 9397, 9630, 9860, 10086, 10310, 10531, 10748, 10963,
        11173, 11381, 11585, 11785, 11982, 12175, 12365, 12550, 12732,
        12910, 13084, 13254, 13420, 13582, 13740, 13894, 14043, 14188,
        14329, 14466, 14598, 14725, 14848, 14967, 15081, 15190, 15295,
        15395, 15491, 15582, 15668, 15749, 15825, 15897, 15964, 16025,
        16082, 16135, 16182, 16224, 16261, 16294, 16321, 16344, 16361,
        16374, 16381, 16384};

    /**
     * Get a flag from the primary (type 0) or secondary set.
     */
    public final boolean getFlag(int type, int index) {
        // The index selects byte index/8 and bit index%8: index 10 reads bit 2 of byte 1 with mask
        // 4. The bit-7 mask casts to -128 but still tests correctly against the byte.
        byte[] arr = (type == 0) ? flagsPrimary : flagsSecondary;
        if ((arr[(index >> 3)] & (byte) (1 << (index & 7))) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Set a flag or all flags if index is -1.
     */
    public final void setFlag(int type, int index, boolean on) {
        byte[] arr = (type == 0) ? flagsPrimary : flagsSecondary;

        // Index -1 fills every byte with all bits set (-1) or all bits cleared.
        if (index == -1) {
            int value = on ? -1 : 0;
            for (int i = 0; i < arr.length; i++) {
                arr[i] = (byte) value;
            }
        } else {
            byte mask = (byte) (1 << (index & 7));
            int i = (index >> 3);
            // The bit is always cleared first, then set again only when on is true.
            arr[i] &= ~mask;
            if (on) {
                arr[i] |= mask;
            }
        }
    }

    /**
     * Needs initCharacters to have run, because it reads each character's targets; restoreBackup
     * copies the same data back.
     */
    public final void saveBackup() {
        System.arraycopy(flagsSecondary, 0, backupFlags, 0, 16);
        for (int i = 0; i < 3; i++) {
            System.arraycopy(characters[i].targets, 0, backupCharData[i], 0, 4);
        }
    }

    public final void restoreBackup() {
        System.arraycopy(backupFlags, 0, flagsSecondary, 0, 16);
        for (int i = 0; i < 3; i++) {
            System.arraycopy(backupCharData[i], 0, characters[i].targets, 0, 4);
        }
    }

    /**
     * Keeps the level just reached: the restart backup and the saved progress.
     */
    public final void flush() {
        saveBackup();
        saveProgress(false, true);
    }

    public final void resetProgress() {
        // Fresh arrays replace the old ones, and the backup is refreshed so a scene restart does
        // not bring old progress back.
        level = 1;
        flagsSecondary = new byte[16];
        for (int i = 0; i < 3; i++) {
            characters[i].targets = new byte[4];
        }
        saveBackup();
    }

    /**
     * Levels run from 1 to 7, and after 7 the result is 0, which callers take as the end of the
     * game: level 3 gives 4 and level 7 gives 0.
     */
    public final byte nextLevel() {
        byte next = (byte) (level + 1);
        if (next > 7) {
            next = 0;
        }
        return next;
    }

    public final void prepareCharacters() {
        for (int i = 0; i < 3; i++) {
            characters[i].ensureSprite();
        }
    }

    public final void finishCharacters() {
        for (int i = 0; i < 3; i++) {
            characters[i].releaseSprite();
        }
    }

    public final void initCharacters() {
        // Runs once; a non-null first character shows the set is already built.
        if (characters[0] != null) {
            return;
        }
        Cache.loadSoundData();
        DataReader.loadWords();
        for (int i = 0; i < characterNames.length; i++) {
            characters[i] = new Actor(characterNames[i]);
        }
        loadProgress();
        // Restart Scene goes back to the progress loaded, not to an empty backup.
        saveBackup();
    }

    public final void startMusic() {
        Cache.play("theme", true);
    }

    public Game2() {
        currentScreen = new TitleScreen((byte) 1);
        loading = false;
    }

    private void ensureHudImage() {
        if (hudImage == null) {
            hudImage = DataReader.loadPicture((byte) 9);
        }
    }

    /**
     * Draw the HUD image centred at the top.
     */
    public final void drawHud(Graphics g, boolean checkExtra) {
        ensureHudImage();
        if (hudImage != null) {
            // Anchor 17 is TOP|HCENTER, so the image's bottom edge sits just above hudHeight and
            // moves down when the extra height applies.
            g.drawImage(hudImage, Display.screenWidth >> 1,
                hudHeight(checkExtra) - hudImage.getHeight(), 17);
        }
    }

    /**
     * Get the HUD height for positioning UI elements.
     */
    public final int hudHeight(boolean forceExtra) {
        ensureHudImage();
        if (hudImage != null) {
            // One pixel below the image, or at least a fifth of the screen height when forced: a
            // 20-pixel image on a 320-pixel screen gives 21, or 64 with forceExtra. The result is
            // zero when the image cannot be loaded.
            int h = hudImage.getHeight() + 1;
            if (forceExtra) {
                int extra = Display.screenHeight / 5;
                if (h < extra) h = extra;
            }
            return h;
        }
        return 0;
    }

    /**
     * Update and render a single frame.
     */
    public final boolean updateFrame(Graphics g) {
        // The frame after a loading frame collects the garbage of the screen left behind.
        if (gcPending) {
            gcPending = false;
            System.gc();
            setKey(0, 0);
        }

        boolean shouldRender = false;

        // A loading frame draws only the Loading panel, so the new screen's first render waits for
        // the next frame, after the garbage collection.
        if (loading) {
            loading = false;
            Display.drawTiledImage(g, null, 0, 0, Display.screenWidth, Display.screenHeight);
            HeaderBar loader = HeaderBar.createSingleLine(Display.screenHeight >> 1,
                Display.screenHeight, (byte) 2, (byte) 2, 1, true, true, false);
            loader.setText("Loading...");
            loader.paintText(g);
            shouldRender = true;
            Display.resetState();
            gcPending = true;
        } else if (currentScreen != null) {
            shouldRender = currentScreen.render(g);
        }

        // Input is discarded during the loading handover so that a key pressed meanwhile does not
        // reach the new screen.
        if (gcPending) {
            setKey(0, 0);
            Display.setTimeout(100);
        }

        // A frame that drew nothing resets the timer so the gap is not counted in the average.
        if (!shouldRender) {
            lastFrameTime = 0L;
            return false;
        }

        long now = now();
        if (lastFrameTime != 0L) {
            // Clamped to 10..500 ms so that a stall cannot swing the average too far.
            int deltaMs = (int) (now - lastFrameTime);
            if (deltaMs < 10) deltaMs = 10;
            if (deltaMs > 500) deltaMs = 500;

            // Running average that weights the old value 3/4 and the new frame 1/4, with +2 for
            // rounding: an average of 20 and a delta of 40 give (60+42)>>2 = 25.
            avgFrameTime *= 3;
            avgFrameTime += deltaMs + 2;
            avgFrameTime >>= 2;

            if (avgFrameTime < 1) avgFrameTime = 1;

            // Frames per second rounded to the nearest value: (2000/25+1)>>1 = 40.
            targetFps = (2000 / avgFrameTime + 1) >> 1;

            if (targetFps < 1) {
                HeaderBar.minStep = -1;
            } else {
                // Half of 60/fps rounded: 1 at 40 fps and 2 at 20 fps.
                HeaderBar.minStep = (60 / targetFps + 1) >> 1;
            }
        }

        lastFrameTime = now;
        return true;
    }

    /**
     * Process input and update game state.
     */
    public final void runFrame() {
        if (sendCloseKey) {
            sendCloseKey = false;
            // A requested close is delivered as action 97 through the normal key path.
            setKey(0, 97);
        }

        if (!loading) {
            // When the screen changes during onKey, replaceScreen or popScreen sets
            // repaintRequested, and the new screen gets an onKey call in the same frame with the
            // key already cleared; a switch into loading stops the loop.
            do {
                repaintRequested = false;
                currentScreen.onKey(keyCode, action);
            } while (repaintRequested && !loading);
            repaintRequested = false;
        }

        // Each key is handled for one frame only.
        setKey(0, 0);
    }

    public final void setKey(int keyCode, int action) {
        this.keyCode = keyCode;
        this.action = action;
        // Any real input restarts the idle timer read by sceneElapsed.
        if ((keyCode != 0) || (action != 0)) {
            sceneStartTime = now();
        }
    }

    public final long sceneElapsed() {
        // Zero means the timer has not started, so the first call starts it and returns about 0.
        if (sceneStartTime <= 0L) {
            sceneStartTime = now();
        }
        return now() - sceneStartTime;
    }

    public final void resumeGame() {
        if (!running) {
            running = true;
            if (SprungMIDP.soundOn) {
                Cache.enable();
            }
            // pausedAt stays 0 until the first pause, so the first resume changes nothing; a pause
            // of 5000 ms lowers timeOffset by 5000.
            if (pausedAt != 0L) {
                timeOffset -= System.currentTimeMillis() - pausedAt;
            }
        }
    }

    public final void pauseGame() {
        if (running) {
            pausedAt = System.currentTimeMillis();
            Cache.release();
            running = false;
        }
    }

    public static final long now() {
        return System.currentTimeMillis() + timeOffset;
    }

    public final Actor findCharacter(String name) {
        for (int i = 0; i < characterNames.length; i++) {
            // The matched character's sprite is loaded before it is returned; an unknown name
            // gives null.
            if (name.equals(characterNames[i])) {
                characters[i].ensureSprite();
                return characters[i];
            }
        }
        return null;
    }

    public final void replaceScreen(Screen screen, boolean wasLoading) {
        // The HUD image is dropped and reloaded lazily by the next HUD call. Both screens are
        // released, so a pushed screen can no longer be popped.
        hudImage = null;
        setKey(0, 0);
        loading = wasLoading;
        currentScreen = null;
        previousScreen = null;
        currentScreen = screen;
        repaintRequested = true;
    }

    public final void pushScreen(Screen screen, boolean wasLoading) {
        setKey(0, 0);
        // Only one screen is remembered: a second push replaces the one saved earlier.
        // replaceScreen clears the saved screen, so it is restored afterwards together with its
        // loading flag.
        Screen current = currentScreen;
        boolean wasLoadingold = loading;
        replaceScreen(screen, wasLoading);
        previousScreen = current;
        previousLoading = wasLoadingold;
    }

    public final void popScreen(int backupPos) {
        setKey(0, 0);
        currentScreen = previousScreen;
        loading = previousLoading;
        previousScreen = null;
        previousLoading = false;
        // The given position reaches the restored screen through pendingSceneId.
        pendingSceneId = backupPos;
        repaintRequested = true;
    }

    public final void showExtras() {
        pushScreen(new TitleScreen((byte) 3), false);
    }

    /**
     * Show a random joke card that has not been shown since the last reset.
     */
    public final void showRandomJoke() {
        // 2097151 has bits 0 to 20 all set, meaning every card was shown, so the cycle starts
        // again.
        if (shownJokes == 2097151) {
            shownJokes = 0;
        }

        int slot;
        // Draws again until an unshown card comes up; after the reset above at least one bit is
        // free, so the loop ends.
        do {
            slot = randomInt(0, 20);
        } while ((shownJokes & (1 << slot)) != 0);

        shownJokes |= (1 << slot);
        pushScreen(new SceneLoader(slot), true);
    }

    /**
     * Load saved game data.
     */
    public final void loadProgress() {
        readSave();

        // With no valid record the buffer is all zeros, which the checks below turn into level 1
        // and no pieces.
        if (saveBuffer == null) {
            saveBuffer = new byte[36];
        }

        int pos = 0;

        // Record layout: three big-endian score shorts in bytes 0-5, then level, pieces, 16 flag
        // bytes and four target bytes for each of three characters, 6+2+16+12 = 36. Masking the
        // low byte stops sign extension: bytes 1 and -12 give 500.
        for (int i = 0; i < 3; i++) {
            slotScores[i] = (short) ((saveBuffer[pos] << 8) | (saveBuffer[pos+1] & 0xFF));
            pos += 2;
        }

        level = saveBuffer[pos++];
        if (level < 1 || level > 7) level = 1;

        piecesUnlocked = saveBuffer[pos++];
        if (piecesUnlocked < 0 || piecesUnlocked > 3) piecesUnlocked = 0;

        System.arraycopy(saveBuffer, pos, flagsSecondary, 0, 16);
        pos += 16;

        for (int i = 0; i < 3; i++) {
            if (characters[i].targets == null) {
                characters[i].targets = new byte[4];
            }
            System.arraycopy(saveBuffer, pos, characters[i].targets, 0, 4);
            pos += 4;
        }
    }

    /**
     * Save game data to persistent storage.
     */
    public final boolean saveProgress(boolean saveScores, boolean saveProgress) {
        // Reading the stored record first lets a save of one section keep the other section as
        // stored.
        if (saveBuffer == null) {
            readSave();
        }

        if (saveBuffer == null) {
            saveBuffer = new byte[36];
        }

        int pos = 0;

        if (saveScores) {
            for (int i = 0; i < 3; i++) {
                saveBuffer[pos] = (byte) (slotScores[i] >> 8);
                saveBuffer[pos+1] = (byte) slotScores[i];
                pos += 2;
            }
        } else {
            // Skips the 6 score bytes without changing them.
            pos += 6;
        }

        if (saveProgress) {
            saveBuffer[pos++] = level;
            saveBuffer[pos++] = piecesUnlocked;

            System.arraycopy(flagsSecondary, 0, saveBuffer, pos, 16);
            pos += 16;

            for (int i = 0; i < 3; i++) {
                System.arraycopy(characters[i].targets, 0, saveBuffer, pos, 4);
                pos += 4;
            }
        }

        return writeSave();
    }

    private boolean readSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            byte[] data;
            // Closed even when there is no record yet, as on the first launch.
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            // A record of any other length is ignored, leaving saveBuffer as it was.
            if (data == null || data.length != 36) {
                return false;
            }

            saveBuffer = data;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean writeSave() {
        try {
            if (saveBuffer == null) {
                saveBuffer = new byte[36];
            }
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // Closed even when the write fails, as when the storage is full.
            try {
                // A next record ID above 1 means record 1 was already added, so it is overwritten;
                // otherwise the first add creates it.
                if (rs.getNextRecordID() > 1) {
                    rs.setRecord(1, saveBuffer, 0, 36);
                } else {
                    rs.addRecord(saveBuffer, 0, 36);
                }
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get random integer in range [low, high].
     */
    public static final int randomInt(int low, int high) {
        if (random == null) {
            random = new Random();
        }
        // Reversed bounds are swapped, and both ends are included: randomInt(0, 20) gives 21
        // values.
        if (low > high) {
            int temp = low;
            low = high;
            high = temp;
        }
        // Mask to a non-negative value before taking the modulus
        int posRandom = random.nextInt() & 0x7FFFFFFF;
        return low + (posRandom % (high - low + 1));
    }

    /**
     * Get sine value (fixed-point, range -16384 to 16384).
     */
    public static final int sineOf(int degrees) {
        // Java's % keeps the sign, so negative angles are moved into 0..359.
        int angle = degrees % 360;
        if (angle < 0) angle += 360;

        // The table holds one quarter wave at indexes 0 to 90, and the other quadrants mirror it:
        // 150 reads index 30, 210 gives minus index 30, and 330 gives minus index 30.
        if (angle < 90) {
            return sineTable[angle];
        }
        if (angle < 180) {
            return sineTable[180 - angle];
        }
        if (angle < 270) {
            return -sineTable[angle - 180];
        }
        return -sineTable[360 - angle];
    }
}
