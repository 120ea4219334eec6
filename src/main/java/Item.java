public abstract class Item {
    public short timer;
    public DialogScreen level;
    public Command requirement;

    /**
     * Base defaults: no actor, no widget, keys not consumed.
     */
    public Actor getState() {
        return null;
    }

    public abstract boolean update();

    public boolean handleKey(int keyCode, int action) {
        return false;
    }

    public Widget getSprites() {
        return null;
    }
}
