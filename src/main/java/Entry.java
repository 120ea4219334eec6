/**
 * A menu choice step read after the SlotStep fields: child ids, linked ids and a list of
 * requirement commands that carry ranges. handleKey passes keys to the dialog's choice widget.
 * When onKey returns true, it records the chosen entry's id, dispatches the first requirement that
 * matches the actor for its key, and returns true if the dialog then selects the item with that
 * key. When the highlighted entry changes, the actor in that entry's slot takes on the entry's
 * emotion.
 */
public final class Entry extends SlotStep {
    public final boolean alternate;
    public final short[] childIds;
    public final short[] linkedIds;
    public final Command[] requirements;

    public Entry(DataReader reader) {
        super(reader, true);
        byte count;
        // A count of zero or less leaves childIds null.
        if ((count = reader.readByte()) > 0) {
            this.childIds = new short[count];

            for (int i = 0; i < count; ++i) {
                this.childIds[i] = reader.readShort();
            }
        } else {
            this.childIds = null;
        }

        // A negative count sets alternate and leaves linkedIds null.
        count = reader.readByte();
        this.alternate = count < 0;
        if (count > 0) {
            this.linkedIds = new short[count];

            for (int i = 0; i < count; ++i) {
                this.linkedIds[i] = reader.readShort();
            }
        } else {
            this.linkedIds = null;
        }

        if ((count = reader.readByte()) > 0) {
            this.requirements = new Command[count];

            for (int i = 0; i < count; ++i) {
                this.requirements[i] = new Command(reader, true);
            }
        } else {
            this.requirements = null;
        }
    }

    /**
     * Removes the entry chosen before and queues this one, unless its id is -1. It always
     * returns false.
     */
    public final boolean update() {
        if (dialog.currentId != -1) {
            dialog.removeItem(dialog.currentId);
        }

        if (this.id != -1) {
            dialog.addItem(this);
        }

        dialog.rebuildMenu();
        return false;
    }

    public final Command findMatchingRequirement() {
        for (int i = 0; this.requirements != null && i < this.requirements.length; ++i) {
            if (this.requirements[i].matches(dialog.actorFor(this.requirements[i].key))) {
                return this.requirements[i];
            }
        }

        return null;
    }

    public final boolean handleKey(int keyCode, int action) {
        Entry previous = (Entry)dialog.choices.selectedValue();
        boolean moved = dialog.choices.onKey(keyCode, action);
        Entry current = (Entry)dialog.choices.selectedValue();
        if (moved) {
            dialog.currentId = current.id;
            Command requirement = current.findMatchingRequirement();
            // Without a matching requirement the option leads nowhere, and the menu stays.
            if (requirement == null) {
                return false;
            }
            dialog.dispatch(requirement);
            if (dialog.selectItem(requirement.key)) {
                return true;
            }
        }

        if (current != previous) {
            dialog.actors[current.slot].setEmotion(current.emotion, -1);
        }

        return false;
    }

    public final Widget getWidget() {
        return dialog.choices;
    }
}
