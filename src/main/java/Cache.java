/*
 * Plays sound effects and music from one shared sound.dat reader, using one current track and at
 * most one MMAPI Player at a time. A name is looked up in soundNames, and its position picks the
 * track inside soundData. The enabled flag decides whether any Player is touched, so play and
 * setTrack still record the track and looping mode while sound is off. enable later resumes a
 * looping track, and release closes the Player and turns sound off.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Cache {
    /**
     * Order matters: each name's position is the track index passed to DataReader together with
     * soundData.
     */
    public static String[] soundNames = new String[]{"anger", "bonk1", "dizzy", "happy", "hearts", "kiss", "lose", "slap", "theme", "win"};
    private static DataReader soundData;
    private static Player player;
    /**
     * -1 means no track is selected, and createPlayer then builds nothing.
     */
    private static int currentIndex = -1;
    private static boolean looping = false;
    private static boolean enabled;

    /**
     * Reads the first short of the track and then restores the caller's position. A zero header
     * yields an empty type, which createPlayer treats as no playable data. One specific header
     * value gives MIDI and any other value gives AMR.
     */
    public static final String detectMimeType(DataReader reader) {
        int savedPosition = reader.position();
        reader.seek(0);
        short header = reader.readShort();
        reader.seek(savedPosition);
        if (header == 0) {
            return "";
        } else {
            return header == 21581 ? "audio/midi" : "audio/amr";
        }
    }

    public static final void loadSoundData() {
        if (soundData == null) {
            soundData = new DataReader("sound.dat", false);
        }

    }

    private static int findIndex(String name) {
        String normalized;
        // Case and surrounding spaces are ignored, so " Kiss " gives index 5. Empty or unknown
        // names give -1.
        if ((normalized = name.toLowerCase().trim()).length() > 0) {
            for (int i = 0; i < soundNames.length; ++i) {
                if (normalized.equals(soundNames[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    private static void createPlayer() {
        closePlayer();
        if (currentIndex < 0) {
            return;
        }
        try {
            DataReader track;
            String mimeType;
            if ((mimeType = detectMimeType(track = new DataReader(soundData, currentIndex))).equals("")) {
                return;
            }
            player = Manager.createPlayer(track.asStream(), mimeType);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    private static void closePlayer() {
        if (player == null) {
            return;
        } else {
            try {
                player.stop();
            } catch (Exception e) {
            }

            try {
                player.deallocate();
            } catch (Exception e) {
            }

            try {
                player.close();
            } catch (Exception e) {
            }

            player = null;
        }
    }

    private static void startPlayer() {
        if (player == null) {
            createPlayer();
        }

        if (player == null) {
            return;
        }

        // Each step has its own guard, so start still runs if prefetching, rewinding or setting
        // the loop count fails. A loop count of -1 repeats without end.
        try {
            player.prefetch();
        } catch (Exception e) {
        }

        try {
            player.setMediaTime(0L);
        } catch (Exception e) {
        }

        try {
            player.setLoopCount(looping ? -1 : 1);
        } catch (Exception e) {
        }

        try {
            player.start();
        } catch (Exception e) {
        }

    }

    private static void stopPlayer() {
        if (player == null) {
            return;
        } else {
            try {
                player.stop();
            } catch (Exception e) {
            }

        }
    }

    public static final void setTrack(String name) {
        int index = findIndex(name);
        // An unchanged index keeps the existing prefetched Player.
        if (currentIndex != index) {
            if (enabled) {
                closePlayer();
            }

            currentIndex = index;
            if (enabled) {
                createPlayer();
            }
        }

        // play sets looping again right after this call.
        looping = false;
    }

    public static final void play(String name, boolean loop) {
        if (enabled) {
            stopPlayer();
        }

        setTrack(name);
        looping = loop;
        if (enabled) {
            startPlayer();
        }

    }

    public static final void stopSound() {
        // A looping track's Player is also closed, while a one-shot keeps its prefetched Player
        // for reuse.
        if (looping) {
            if (enabled) {
                stopPlayer();
                closePlayer();
            }
        } else if (enabled) {
            stopPlayer();
        }

        looping = false;
    }

    public static final void release() {
        if (enabled) {
            stopPlayer();
            closePlayer();
            enabled = false;
        }

    }

    public static final void enable() {
        if (!enabled) {
            enabled = true;
            // Only a looping track resumes here. A one-shot chosen while sound was off stays
            // silent.
            if (looping) {
                startPlayer();
            }

        }
    }
}
