import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game in MicroEmulator's headless host and plays it as a player would: keys through
 * Display.keyPressed, frames through Display.paint on an offscreen image.
 */
class Play {
    /**
     * Arrow and soft keys use negative codes. Digits go in as their characters, so '4' is 52.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

    static Display display;
    static Image image;
    static Graphics graphics;

    /** Starts the MIDlet once, or again after it ended; the host then stops painting it. */
    static void start() throws Exception {
        // A running MIDlet is reused, and only a missing or exited one is launched again.
        if (display != null && !(Boolean) get(display, "exited")) {
            return;
        }
        // The memory record store keeps saves only for this process. The MIDlet class is named
        // last.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "SprungMIDP"});
        javax.microedition.lcdui.Display host = javax.microedition.lcdui.Display.getDisplay(SprungMIDP.instance);
        // This waits until the MIDlet has put its canvas on the host display.
        while (host.getCurrent() == null) {
            Thread.sleep(10);
        }
        display = (Display) host.getCurrent();
        // With another screen current, the host's event thread no longer paints the game.
        host.setCurrent(new javax.microedition.lcdui.Form(""));
        // Waiting for the switch means no host paint runs beside the test's own, so every frame
        // comes from frames().
        while (host.getCurrent() == display) {
            Thread.sleep(10);
        }
        // The image is 176 by 220, the screen size the Debug Specs entry reports.
        image = Image.createImage(176, 220);
        graphics = image.getGraphics();
        frames(3);
    }

    /** The main menu, as the game opens it from a scene. */
    static TitleScreen mainMenu() throws Exception {
        start();
        Game2.instance.replaceScreen(new TitleScreen((byte) 9), true);
        frames(3);
        return (TitleScreen) screen();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            display.paint(graphics);
        }
    }

    /** Presses keys, each once the game takes keys again, with two frames after it. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
            frames(2);
        }
    }

    static void press(int code) throws Exception {
        // Keys are retried every 10 ms until the game records this code, for up to about 1 s.
        for (int tries = 0; ; tries++) {
            display.keyPressed(code);
            if (Game2.instance.keyCode == code) {
                return;
            }
            if (tries > 100) {
                throw new AssertionError("key " + code + " not taken");
            }
            Thread.sleep(10);
        }
    }

    /** Whether the last frame drew anything but black between the rows. */
    static boolean drawn(int top, int bottom) {
        // This covers rows from top up to, but not including, bottom. Equal rows check nothing and
        // give false.
        int[] pixels = new int[176 * (bottom - top)];
        image.getRGB(pixels, 0, 176, 0, top, 176, bottom - top);
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    static Screen screen() throws Exception {
        return (Screen) get(Game2.instance, "currentScreen");
    }

    static Object get(Object owner, String name) throws Exception {
        // Passing a Class reads a static field. Only fields declared on that exact class are
        // found, not inherited ones.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The text of a text box or the labels of a list. */
    static String text(Widget widget) throws Exception {
        if (widget instanceof HeaderBar) {
            // A text box yields its characters, and a list yields its rows joined with '|'.
            return new String((char[]) get(widget, "chars"));
        }
        StringBuilder labels = new StringBuilder();
        for (char[] row : (char[][]) get(widget, "rows")) {
            labels.append(labels.length() > 0 ? "|" : "").append(row);
        }
        return labels.toString();
    }

    /** Moves a list's cursor to the label, a leading '+' aside, and selects it. */
    static void choose(ChoiceList list, String label) throws Exception {
        // Starting at the current selection, at most 21 Down presses are tried, and a label
        // further away fails the test.
        for (int i = 0; !label.equals(label(list.selectedValue())); i++) {
            if (i > 20) {
                throw new AssertionError("no " + label + " in " + text(list));
            }
            keys(DOWN);
        }
        keys(SELECT);
    }

    private static String label(Object value) {
        String label = value instanceof Entry ? ((Entry) value).text : (String) value;
        // A leading '+' is dropped so that tests name options as the player reads them.
        return label.startsWith("+") ? label.substring(1) : label;
    }

    static DialogScreen dialog() throws Exception {
        return (DialogScreen) screen();
    }

    /** Opens a level's dialogue as the game does after a won level. */
    static DialogScreen scene(int level) throws Exception {
        start();
        Game2.instance.level = (byte) level;
        // The level is set first, since Game picks the scene file from it.
        Game2.instance.replaceScreen(new Game(false), true);
        frames(4);
        return dialog();
    }

    /** Reads on: the first select reveals the whole line, the second goes on. */
    static void line() throws Exception {
        DialogScreen scene = dialog();
        Item item = scene.currentItem;
        keys(SELECT);
        // The second select is sent only when the first merely revealed the line. A new item, an
        // overlay or another screen means the scene already moved on.
        if (scene.currentItem == item && scene.overlay == null && screen() == scene) {
            keys(SELECT);
        }
    }

    /** The saved record: three shorts, the level, the pieces, 16 flag bytes, the moods. */
    static byte[] saved() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("save", true);
        try {
            // Record 1 is the save. Bytes 6 and 7 are the level and the pieces, after the three
            // shorts.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** A reader over the given bytes, through a resource file as the game reads one. */
    static DataReader reader(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Values are narrowed to bytes, so 0xff and -1 write the same byte.
            data[i] = (byte) bytes[i];
        }
        // A new name on each call keeps readers apart. The file goes in the classpath root, where
        // resources are looked up.
        String name = "test" + System.nanoTime() + ".bin";
        try (FileOutputStream out = new FileOutputStream(Play.class.getResource("/").getPath() + name)) {
            out.write(data);
        }
        return new DataReader(name, false);
    }
}
