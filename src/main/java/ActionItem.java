/**
 * Reads a timed transition record from a DataReader, skipping the unused shorts. On update it
 * loads the start and end values into the shared dialog as fixed-point positions with per-frame
 * steps, then dispatches its command and selects by its key.
 */
public final class ActionItem extends Item {
  public final short startOffset;
  public final short endOffset;
  public final short startValue;
  public final short endValue;
  public final short duration;

  public ActionItem(DataReader f) {
    startOffset = f.readShort();
    endOffset = f.readShort();
    f.readShort();
    f.readShort();
    startValue = f.readShort();
    endValue = f.readShort();
    duration = f.readShort();
    f.readShort();
    requirement = new Command(f, false);
  }

  public final boolean update() {
    int i;
    // Scales the duration from a 60 fps base to the target rate, with a floor of 3 frames; for
    // example, 90 at 30 fps gives 45 frames.
    if ((i = duration * Game2.instance.targetFps / 60) < 3) i = 3;
    dialog.frames = i;
    // Divides by 4, then shifts left 10, so 40 becomes 10240.
    dialog.scrollY = startValue / 4 << 10;
    dialog.targetY = endValue / 4 << 10;
    dialog.stepY = (dialog.targetY - dialog.scrollY) / i;
    // Horizontal motion is used only when both vertical values are zero, and offsets are measured
    // from 64.
    if (dialog.scrollY == 0 && dialog.targetY == 0) {
      dialog.scrollX = (64 - startOffset) / 4 << 10;
      dialog.targetX = (64 - endOffset) / 4 << 10;
      dialog.stepX = (dialog.targetX - dialog.scrollX) / i;
    } else dialog.scrollX = dialog.targetX = dialog.stepX = 0;
    dialog.dispatch(requirement);
    return dialog.selectItem(requirement.key);
  }
}
