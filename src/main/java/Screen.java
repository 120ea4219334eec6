import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    /**
     * Receives a raw key code and a mapped game action.
     */
    public abstract void onKey(int i, int i2);

    public abstract boolean render(Graphics graphics);
}
