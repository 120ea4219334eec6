/**
 * Parses a command from reader: a short key, four optional value bytes, and, when withRanges is
 * set, a count of three-byte range triples. matches returns true when there are no ranges or the
 * actor is null. Otherwise every triple must pass. A negative first byte asks Game2 for a flag
 * using the other two bytes. Any other first byte indexes actor.targets, and that value must lie
 * within the inclusive bounds held in the second and third bytes. For example, the triple (2, 0,
 * 5) passes when targets[2] is 3.
 */
public final class Command {
    public final short key;
    public byte[] values;
    private byte[] ranges;

    public Command(DataReader reader, boolean withRanges) {
        this.key = reader.readShort();
        byte first;
        // 127 means no values follow
        if ((first = reader.readByte()) != 127) {
            this.values = new byte[4];
            this.values[0] = first;

            for (int i = 1; i < 4; ++i) {
                this.values[i] = reader.readByte();
            }
        }

        byte rangeCount;
        if (withRanges && (rangeCount = reader.readByte()) > 0) {
            this.ranges = new byte[rangeCount * 3];

            for (int i = 0; i < this.ranges.length; i += 3) {
                this.ranges[i] = reader.readByte();
                this.ranges[i + 1] = reader.readByte();
                // entries of type -2 carry an extra byte that is skipped
                if (this.ranges[i] == -2) {
                    reader.readByte();
                }

                this.ranges[i + 2] = reader.readByte();
            }
        }

    }

    public final boolean matches(Actor actor) {
        if (this.ranges == null) {
            return true;
        } else if (actor == null) {
            return true;
        } else {
            for (int i = 0; i < this.ranges.length; i += 3) {
                if (this.ranges[i] < 0) {
                    if (!Game2.instance.getFlag(this.ranges[i + 1], this.ranges[i + 2])) {
                        return false;
                    }
                } else {
                    byte value;
                    if ((value = actor.targets[this.ranges[i]]) < this.ranges[i + 1] || value > this.ranges[i + 2]) {
                        return false;
                    }
                }
            }

            return true;
        }
    }
}
