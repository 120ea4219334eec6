import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect
{
    // Image used by the 'a', 's' and default effects.
    private Image image;

    /** Shared sprite sheet for all frames drawn by drawFrame(). Lazy-loaded on first use. */
    private static Image s_sheet;

    /**
     * Loaded at most once; the constructor and drawFrame() both call this so the sheet is ready
     * before any frame is drawn.
     */
    private static void ensureSheet()
    {
        if(s_sheet == null)
            s_sheet = DataReader.loadPicture((byte) 2);
    }

    /**
     * Frame coordinate table. Index = frame number (0–3).
     * Each entry is 4 bytes: { cropOffX, cropOffY, width, height }
     */
    public static final byte frameTable[] =
    {
        // cropOffX, cropOffY, w,  h
         0,  11,  6,  6,   // 0
         9,   0, 12, 12,   // 1
        21,   0, 18, 17,   // 2
         0,   0,  9,  9,   // 3
    };

    /** Time at which pause() was called; 0 when not paused. */
    private long pausedAt;

    /**
     * Marks the effect as paused; the next draw() shifts startTime by the paused time.
     */
    public final void pause()
    {
        // A value of 0 means "not paused", so a clock reading of exactly 0 would not register as a
        // pause.
        pausedAt = Game2.now();
    }

    // ---------- draw() ----------

    public final boolean draw(Graphics g, boolean canvas)
    {
        // Moves startTime forward by the paused span so elapsed time leaves out the pause. Before
        // the first non-canvas draw the clock has not started, so there is nothing to move.
        if(pausedAt != 0)
        {
            if(startTime != 0)
                startTime += Game2.now() - pausedAt;
            pausedAt = 0;
        }
        boolean ret;

        // Time only advances in the non-canvas pass; the canvas pass reuses the elapsed value from
        // the last non-canvas call.
        if(!canvas)
        {
            long now = Game2.now();

            // The first non-canvas draw starts the clock, so the effect begins at elapsed 0
            // whenever it is first shown.
            if(startTime == 0)
            {
                startTime = now;
                elapsed = 0;
            }
            else
                elapsed = (int) (now - startTime);
        }

        // Each effect returns false once its time is up; draw() passes that result on to the
        // caller.
        switch(type)
        {
            case 's':
                ret = drawRising(g, canvas);
                break;

            case 'a':
                ret = drawSplit(g, canvas);
                break;

            case 'd':
                ret = drawOrbit(g, canvas);
                break;

            case 'h':
                ret = drawSparks(g, canvas);
                break;

            default:
                ret = drawBurst(g, canvas);
                break;
        }

        // Effect helpers leave the clip narrowed, so it is widened back to the full screen here.
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

        return ret;
    }

    /** Kind of effect, taken from the first character of the script string. */
    private byte type;

    /** X coordinate the effect is anchored at. */
    private final int centerX;

    /** Y coordinate the effect is anchored at. */
    private final int centerY;

    /** Extent passed by the caller; scales the orbit of the 'd' effect. */
    private final int extent;

    /** Milliseconds since the effect started. */
    private int elapsed;

    /** Time the effect started; 0 until the first draw. */
    private long startTime;

    // Frames 0-2 drifting up the whole screen on a sine sway, driven by a fixed pseudo-random sequence
    private boolean drawSparks(Graphics g, boolean canvas)
    {
        // Runs for 4 seconds; rise goes from screenHeight to -screenHeight over that span.
        if(elapsed >= 4000)
            return false;

        int rise = Display.screenHeight - elapsed * (Display.screenHeight << 1) / 4000;
        int sway = Display.screenWidth >> 3;
        // Maps 0..4000 ms to 0..1024 as the sine phase argument.
        int phase = (elapsed << 10) / 4000;
        int count = 4;
        int seed = 5;
        // The canvas pass draws 12 sparks from seed 1 and the other pass draws 4 from seed 5;
        // fixed seeds keep every spark in the same place from frame to frame.
        if(canvas)
        {
            count = 12;
            seed = 1;
        }
        for(int n = 0; n < count; n++)
        {
            // Linear congruential step; int overflow wraps, so next can be negative, and & 0x7fff
            // makes rnd1 non-negative.
            int next = seed * 1103515245 + 12345;
            int rnd1 = next >> 16 & 0x7fff;
            int x0 = rnd1 % Display.screenWidth;
            seed = next * 1103515245 + 12345;
            int rnd2 = seed >> 16 & 0x7fff;
            int y0 = rnd2 % Display.screenHeight;
            // The sin result is scaled by 2^14, so >> 14 turns it into a pixel offset of up to
            // sway.
            int x = ((x0 + rnd2 % Display.screenWidth) >> 1) + (Game2.sineOf(phase + rnd2) * sway >> 14);
            // Each spark rises at 6/8 to 13/8 of the base speed, set by the low three bits of
            // rnd2.
            int y = y0 + (rise * (6 + (rnd2 & 7)) >> 3);
            // Steps through frames 0-2 every 500 ms, offset per spark by rnd2.
            int frame = (rnd2 + elapsed) / 500 % 3;
            // Kept as a guard so the frame index never goes negative.
            if(frame < 0)
                frame += 3;
            drawFrame(g, x, y, frame);
        }
        return true;
    }

    // Plays the three vertical frames of the image in turn, centred on the anchor
    private boolean drawRising(Graphics g, boolean canvas)
    {
        // Lasts 500 ms.
        if(elapsed >= 500)
            return false;

        if(canvas)
        {
            int width = image.getWidth();
            int h = image.getHeight() / 3;
            // Integer division makes the step 0, 1 or 2 strips; e.g. elapsed 250 gives 250*3/500 =
            // 1, so offset is h.
            int offset = elapsed * 3 / 500 * h;
            // The clip shows one strip of height h centred on the anchor; the image is drawn offset
            // pixels higher, so strips 0, 1 and 2 show in turn.
            g.setClip(centerX - (width >> 1), centerY - (h >> 1), width, h);
            g.drawImage(image, centerX - (width >> 1), centerY - (h >> 1) - offset, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    // Slides the left and right halves of the image together onto the anchor
    private boolean drawSplit(Graphics g, boolean canvas)
    {
        // Lasts 1000 ms.
        if(elapsed >= 1000)
            return false;

        if(!canvas)
        {
            int half = image.getWidth() >> 1;
            int height = image.getHeight();
            int remaining = 1000 - elapsed;
            // Eases from half/2 at elapsed 0 to 3*half/2 at 1000; with half 20 it runs from 10 to
            // 30.
            int spread = (half * 3 >> 1) - remaining * remaining * half / 1000000;
            // Each clip is half wide, so only one half of the image shows on each side.
            g.setClip(centerX - spread - (half >> 1), centerY - (height >> 1), half, height);
            g.drawImage(image, centerX - spread - (half >> 1), centerY - (height >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(centerX + spread - (half >> 1), centerY - (height >> 1), half, height);
            g.drawImage(image, centerX + spread - (half >> 1) - half, centerY - (height >> 1), Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    // Seven copies of frame 3 circling the anchor; the back half is drawn in the
    // canvas pass, the front half in the other pass
    private boolean drawOrbit(Graphics g, boolean canvas)
    {
        if(elapsed >= 4000)
            return false;

        // Three full turns over 4 seconds.
        int angle = 1080 * elapsed / 4000;
        int seed = 5;
        for(int n = 0; n < 7; n++)
        {
            seed = seed * 1103515245 + 12345;
            // Vertical radius is between -extent/8 and +extent/8, picked per copy. If extent
            // is below 4, extent >> 2 is 0 and the modulo throws.
            int dy = (seed >> 16 & 0x7fff) % (extent >> 2) - (extent >> 3);
            // Copies are spaced 360/7 degrees apart.
            int deg = (angle + 360 * n / 7) % 360;
            if(deg < 0)
                deg += 360;
            // Splitting by angle across the two passes lets the orbit go behind and in front of
            // whatever is drawn between them.
            if(canvas && deg >= 180 || !canvas && deg < 180)
                drawFrame(g, centerX + ((extent >> 2) * Game2.sineOf(deg + 90) >> 14), centerY + (dy * Game2.sineOf(deg) >> 14), 3);
        }
        return true;
    }

    // ---------- public draw helpers ----------

    /**
     * Draws a frame of the shared sheet centred on (x,y), using the
     * frame's dimensions from frameTable. Leaves the clip set.
     */
    public static final void drawFrame(Graphics g, int x, int y, int frame)
    {
        ensureSheet();
        // frameTable holds 4 bytes per frame, so valid frames are 0-3.
        final int ti = frame << 2;
        final byte ox = frameTable[ti  ];
        final byte oy = frameTable[ti+1];
        final byte fw = frameTable[ti+2];
        final byte fh = frameTable[ti+3];
        final int tx = x - (fw >> 1);
        final int ty = y - (fh >> 1);
        g.setClip(tx, ty, fw, fh);
        // Shifting by the crop offset lines that frame's cell up with the clip rectangle.
        g.drawImage(s_sheet, tx - ox, ty - oy, Graphics.TOP | Graphics.LEFT);
    }

    /** drawFrame + reset clip. */
    public static final void drawFrameClipped(Graphics g, int x, int y, int frame)
    {
        drawFrame(g, x, y, frame);
        // Resets to the full screen because drawFrame leaves the clip narrowed.
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }

    // Three copies of the image falling from the top centre and spreading apart
    private boolean drawBurst(Graphics g, boolean canvas)
    {
        final int TIME = 2000;

        if(elapsed >= TIME)
            return false;

        if(canvas)
        {
            // Travel distance is the screen plus one image height.
            int height = image.getHeight() + Display.screenHeight;
            int offsetX = elapsed * (height >> 2) / TIME;
            int x = Display.screenWidth >> 1;
            // Quadratic fall: y reaches height when elapsed hits TIME.
            int y = elapsed * elapsed * height / (TIME * TIME);
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(image, x - offsetX, y - offsetX, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(image, x + offsetX, y - offsetX, Graphics.HCENTER | Graphics.VCENTER);
        }

        return true;
    }

    /**
     * chars must have at least 2 characters, or charAt(1) throws.
     */
    public Effect(String chars, int x, int y, int extent)
    {
        ensureSheet();

        centerX  = x;
        this.extent = extent;

        type = (byte) chars.charAt(0);

        // A second character of 'a' overrides the type with 'H', which goes to the default branch
        // and so draws the burst.
        if(chars.charAt(1) == 'a')
            type = 'H';

        switch(type)
        {
            case 'a':
                centerY = y;
                image   = DataReader.loadPicture((byte) 6);
                break;

            case 'd':
                // The 'd' orbit is anchored halfway up the given y.
                centerY = y >> 1;
                break;

            // The 'h' and 'd' types load no image; they draw only from the shared sheet.
            case 'h':
                centerY = y;
                break;

            case 's':
                centerY = y;
                image   = DataReader.loadPicture((byte) 5);
                break;

            default:
                centerY = y;
                image   = DataReader.loadPicture((byte) 0);
                break;
        }
    }
}
