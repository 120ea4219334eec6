/*
 * Base type for screens that take key events and paint themselves.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public abstract void onKey(int keyCode, int action);

    public abstract boolean render(Graphics graphics);
}
