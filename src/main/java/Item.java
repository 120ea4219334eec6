/**
 * The base for dialog steps, where only update is required and the other hooks default to null or
 * false.
 */
public abstract class Item {
    public short id;
    public DialogScreen dialog;
    public Command requirement;

    public Actor getActor() {
        return null;
    }

    public abstract boolean update();

    public boolean handleKey(int keyCode, int action) {
        return false;
    }

    public Widget getWidget() {
        return null;
    }
}
