/*
 * Checks the game's building blocks one at a time, apart from whole jobs: command matching, actor
 * moods, the resource reader and its text codes, saving and the math helpers, line breaking, the
 * text box and choice list, the dialogue's option queue, scripted cards, sprite states and the
 * sound cache. Many inputs are raw bytes passed through Play.reader, so each case fixes exactly
 * what the code reads, and results are read back through reflection. Each test starts on the main
 * menu with progress reset, which clears the flags and moods that earlier tests set on the shared
 * Game2 instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends Play {
    @Before
    public void running() throws Exception {
        mainMenu();
        Game2.instance.resetProgress();
    }

    /**
     * Builds an actor for matches() whose leading targets are set to the given bytes.
     */
    private static Actor actor(byte... targets) throws Exception {
        Actor actor = new Actor("Lucas");
        actor.readFrom(reader(-50, 50, -50, 50, -50, 50, -50, 50));
        // The targets are copied after readFrom, which adjusts targets already present (see the
        // actor test), so these values reach matches() unchanged. Any targets past the given ones
        // keep what readFrom left.
        System.arraycopy(targets, 0, actor.targets, 0, targets.length);
        return actor;
    }

    @Test
    public void command_matchesMoodRangesInclusivelyFlagsAndSkipsTheExtraByteOfTypeMinus2() throws Exception {
        Command mood = new Command(reader(7, 0, 1, 2, 3, 4, 1, 2, 5, 9), true);
        assertEquals(7, mood.key);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, mood.values);
        // The assertions bound the third target to 5 through 9, inclusive at both ends: 5 and 9
        // match, while 4 and 10 do not.
        assertTrue(mood.matches(actor((byte) 0, (byte) 0, (byte) 5)));
        assertTrue(mood.matches(actor((byte) 0, (byte) 0, (byte) 9)));
        assertFalse(mood.matches(actor((byte) 0, (byte) 0, (byte) 4)));
        assertFalse(mood.matches(actor((byte) 0, (byte) 0, (byte) 10)));
        // With a null actor the mood test is passed.
        assertTrue(mood.matches(null));

        // This command reads no values and keeps a key of -1. It fails the calm actor until flag
        // (1,3) is set.
        Command flags = new Command(reader(-1, -1, 127, 2, -2, 1, 99, 3, 0, -5, 5), true);
        assertNull(flags.values);
        assertEquals(-1, flags.key);
        Actor calm = actor();
        assertFalse(flags.matches(calm));
        Game2.instance.setFlag(1, 3, true);
        assertTrue(flags.matches(calm));
        // Even with the flag set, an actor whose first target is 6 fails it.
        assertFalse(flags.matches(actor((byte) 6)));

        assertTrue(new Command(reader(0, 0, 127, 0), true).matches(calm));
    }

    @Test
    public void actor_readFromClampsNudgeClampsResetRestoresAndTickPicksTheEmotion() throws Exception {
        Actor actor = new Actor("Kiki");
        actor.targets = new byte[] {0, 20, 0, 0};
        // readFrom clamps the targets already present, turning {0,20,0,0} into {5,-3,0,10}.
        actor.readFrom(reader(5, 10, -10, -3, -5, 5, 10, 0));
        assertArrayEquals(new byte[] {5, -3, 0, 10}, actor.targets);

        // nudge adds and then clamps: 5+50=55 becomes 50, and -3-50=-53 becomes -50, while 0+3 and
        // 10+0 pass unchanged.
        actor.nudge(new byte[] {50, -50, 3, 0});
        assertArrayEquals(new byte[] {50, -50, 3, 10}, actor.targets);
        assertArrayEquals(new int[] {10000, -10000, 3000, 0}, (int[]) get(actor, "values"));
        // A null nudge is accepted, and reset goes back to the targets as readFrom left them, not
        // as nudge left them.
        actor.nudge(null);
        actor.reset();
        assertArrayEquals(new byte[] {5, -3, 0, 10}, actor.targets);

        actor.targets = new byte[] {0, 20, 0, 0};
        actor.readFrom(reader(-50, 50, -50, 50, -50, 50, -50, 50));
        actor.reset();
        // tick picks emotion 18 for these moods, and the same steps with a first target of -30
        // pick 19.
        actor.tick();
        assertEquals((byte) 18, get(actor, "emotion"));
        actor.targets = new byte[] {-30, 20, 0, 0};
        actor.readFrom(reader(-50, 50, -50, 50, -50, 50, -50, 50));
        actor.reset();
        actor.tick();
        assertEquals((byte) 19, get(actor, "emotion"));
        // An emotion of -1 leaves the current emotion in place.
        actor.setEmotion((byte) -1, 0);
        assertEquals((byte) 19, get(actor, "emotion"));
    }

    @Test
    public void dataReader_offsetTablesShortsTextCodesAndReadsPastTheEnd() throws Exception {
        assertEquals(125, DataReader.readReservedHeight());
        assertTrue(new DataReader(new DataReader("cards.dat", true), 22).asString().contains("%ver"));

        DataReader shorts = reader(0x34, 0x12, 0xff, 0xff, 0x01);
        // Shorts are little-endian: 0x34,0x12 reads as 0x1234, and 0xff,0xff reads as -1.
        assertEquals(0x1234, shorts.readShort());
        assertEquals(-1, shorts.readShort());
        assertEquals(1, shorts.readByte());
        // Reads past the end return 0 instead of throwing.
        assertEquals(0, shorts.readByte());
        assertEquals(0, shorts.readShort());
        // seek clamps to the data's bounds: -5 goes to 0, and 99 goes to 5, the length of these
        // five bytes.
        shorts.seek(-5);
        assertEquals(0, shorts.position());
        shorts.seek(99);
        assertEquals(5, shorts.position());

        // Literal bytes; code 31 (a space) and 30 with their own keys: Erica capitalized,
        // YOU upper-cased with '!'; a negative code whose flag byte adds ". "; header code 1;
        // a negative code adding ", ".
        DataReader text = reader('H', 'i', ' ', 31, 0x20, 24, 30, 0xf0, 8, 0xc0, 5, 1, 0xd0, 8, 0, 'x');
        assertEquals("Hi Erica YOU!it. a you, ", text.readText());
        // The zero byte ends the first text, so the next read gives x, and a read past the end
        // gives an empty string.
        assertEquals("x", text.readText());
        assertEquals("", text.readText());
    }

    @Test
    public void game2_flagsSaveAndLoadWithClampsBackupNextLevelRandomAndSine() throws Exception {
        Game2 game = Game2.instance;
        game.setFlag(1, 9, true);
        assertTrue(game.getFlag(1, 9));
        assertFalse(game.getFlag(1, 8));
        assertFalse(game.getFlag(0, 9));
        // An index of -1 sets the whole of group 0, so index 127 reads true, and clearing with -1
        // leaves index 5 false.
        game.setFlag(0, -1, true);
        assertTrue(game.getFlag(0, 127));
        game.setFlag(0, -1, false);
        assertFalse(game.getFlag(0, 5));

        game.level = 4;
        game.piecesUnlocked = 2;
        game.slotScores[1] = 1000;
        game.characters[2].targets[3] = -7;
        // Level, pieces, slot score, flags and moods are saved together, changed in memory, and
        // then expected back from loadProgress.
        assertTrue(game.saveProgress(true, true));
        game.level = 1;
        game.slotScores[1] = 0;
        game.setFlag(1, 9, false);
        game.characters[2].targets[3] = 0;
        game.loadProgress();
        assertEquals(4, game.level);
        assertEquals(2, game.piecesUnlocked);
        assertEquals(1000, game.slotScores[1]);
        assertTrue(game.getFlag(1, 9));
        assertEquals(-7, game.characters[2].targets[3]);
        // With false as the first argument, the changed score of 5 is not stored, and the reload
        // still shows 1000.
        game.slotScores[1] = 5;
        game.saveProgress(false, true);
        game.loadProgress();
        assertEquals(1000, game.slotScores[1]);
        // Out-of-range values are saved on purpose: level 9 and 5 pieces load back as level 1 and
        // no pieces.
        game.level = 9;
        game.piecesUnlocked = 5;
        game.saveProgress(true, true);
        game.loadProgress();
        assertEquals(1, game.level);
        assertEquals(0, game.piecesUnlocked);

        // restoreBackup undoes the flag and mood changes made since saveBackup, and resetProgress
        // then clears what the load brought back.
        game.saveBackup();
        game.setFlag(1, 2, true);
        game.characters[0].targets[0] = 33;
        game.restoreBackup();
        assertFalse(game.getFlag(1, 2));
        assertEquals(0, game.characters[0].targets[0]);
        game.resetProgress();
        assertFalse(game.getFlag(1, 9));
        assertEquals(0, game.characters[2].targets[3]);

        // A loading frame, then the frame that collects the garbage.
        game.replaceScreen(new TitleScreen((byte) 9), true);
        frames(1);
        assertTrue((Boolean) get(game, "gcPending"));
        frames(1);
        assertFalse((Boolean) get(game, "gcPending"));

        // nextLevel goes from 6 to 7, and from 7 it gives 0.
        game.level = 6;
        assertEquals(7, game.nextLevel());
        game.level = 7;
        assertEquals(0, game.nextLevel());

        // The bounds may come in either order: randomInt(5, 3) stays within 3..5 over 50 draws,
        // and equal bounds return that value.
        for (int i = 0; i < 50; i++) {
            int value = Game2.randomInt(5, 3);
            assertTrue(value >= 3 && value <= 5);
        }
        assertEquals(2, Game2.randomInt(2, 2));
        // sineOf takes degrees and scales 1.0 to 16384. 150 and 390 (one turn past 30) give 8191,
        // just under half, while 210, 330 and -90 give the negative values.
        assertEquals(0, Game2.sineOf(0));
        assertEquals(16384, Game2.sineOf(90));
        assertEquals(8191, Game2.sineOf(390));
        assertEquals(8191, Game2.sineOf(150));
        assertEquals(-8191, Game2.sineOf(210));
        assertEquals(-16384, Game2.sineOf(-90));
        assertEquals(-8191, Game2.sineOf(330));
    }

    @Test
    public void widget_lineBreaksAtSpacesHyphensNewlinesAndTheHardLimit() throws Exception {
        char[] words = "hello world".toCharArray();
        int hello = Widget.textWidth(words, 0, 6, false);
        // With room for "hello " only, the next line starts at index 6, after the space, and with
        // room for everything the result is -1.
        assertEquals(6, Widget.findLineBreak(false, words, 0, hello, 1000));
        assertEquals(-1, Widget.findLineBreak(false, words, 0, 1000, 1000));
        char[] hyphen = "ab-cd".toCharArray();
        // A hyphen is a break point, and the line ends just after it at index 3.
        assertEquals(3, Widget.findLineBreak(false, hyphen, 0, Widget.textWidth(hyphen, 0, 3, false), 1000));
        char[] long_ = "abcdefgh".toCharArray();
        // Text with no break point is cut where the last argument's width runs out, here after
        // three characters.
        assertEquals(3, Widget.findLineBreak(false, long_, 0, 1, Widget.textWidth(long_, 0, 3, false)));
        // A newline ends the line, and the spaces after it are skipped, so the next line starts at
        // index 5.
        assertEquals(5, Widget.findLineBreak(false, "ab\n  cd".toCharArray(), 0, 1000, 1000));
        // Trailing spaces alone do not start another line.
        assertEquals(-1, Widget.findLineBreak(false, "ab   ".toCharArray(), 0, 1000, 1000));
        // An empty text still takes one line.
        assertEquals(1, Widget.linesFor(0));
        // Line offsets start 2 below the top and add one lineHeight per line.
        assertEquals(Widget.lineOffset(3), 2 + 3 * Widget.lineHeight);

        // Thought bubbles from a point just above the bar.
        HeaderBar bar = new HeaderBar(false, 0, 150, 176, Widget.lineOffset(2), 0, (byte) 0, (byte) 0, 0, 0, false, "", true, false);
        Graphics own = Image.createImage(176, 220).getGraphics();
        // The call runs on a daemon thread that is joined for at most 2 s, so an endless loop
        // fails the isAlive check instead of hanging the run.
        Thread bubbles = new Thread(() -> bar.drawBubbles(own, 40, bar.top - 6));
        bubbles.setDaemon(true);
        bubbles.start();
        bubbles.join(2000);
        assertFalse(bubbles.isAlive());
    }

    @Test
    public void headerBar_revealsByScrollingAndPagesWithTheKeys() throws Exception {
        HeaderBar bar = new HeaderBar(false, 0, 0, 176, Widget.lineOffset(2), 0, (byte) 0, (byte) 0, 0, 0, false, "", true, false);
        // A scroll step of 1 reveals the slowest way, and forty paints are still enough to finish
        // five lines.
        bar.setScrollStep(1);
        bar.setText("one\ntwo\nthree\nfour\nfive");
        assertEquals(0, bar.getProgress());
        for (int i = 0; i < 40; i++) {
            bar.paintLines(graphics);
        }
        assertFalse((Boolean) get(bar, "scrolling"));
        // Once the reveal finishes, scrolling is false and progress stays at 34.
        assertEquals(34, bar.getProgress());

        bar.setText("one\ntwo\nthree\nfour\nfive");
        // After a fresh setText, action 8 completes the reveal at once and returns false instead
        // of moving on.
        assertFalse(bar.handleKey(0, 8));
        assertEquals(34, bar.getProgress());
        // Action 6 scrolls down by one line, and action 1 scrolls back up.
        assertFalse(bar.handleKey(0, 6));
        assertEquals(1, get(bar, "firstLine"));
        bar.handleKey(0, 1);
        assertFalse(bar.handleKey(0, 8));
        assertFalse(bar.handleKey(0, 8));
        assertFalse(bar.handleKey(0, 8));
        assertEquals(3, get(bar, "firstLine"));
        bar.handleKey(0, 8);
        // handleKey returns false while there is more to show. Once the last lines have been paged
        // to, action 8 returns true, and so does action 98.
        assertTrue(bar.handleKey(0, 8));
        assertTrue(bar.handleKey(0, 98));
    }

    @Test
    public void choiceList_wrapsAroundPagesWithinALongRowAndSelects() throws Exception {
        ChoiceList list = ChoiceList.create(new String[] {"one", "two", "three"}, (byte) 2, 220, "", 0);
        // From a new three-row list, action 1 lands on row 2, and action 6 from there wraps to row
        // 0.
        list.onKey(0, 1);
        assertEquals(2, list.selectedIndex);
        list.onKey(0, 6);
        assertEquals(0, list.selectedIndex);
        // Action 97 jumps to the last row when wrapsToEnd is set, or to the first when
        // wrapsToStart is set.
        list.wrapsToEnd = true;
        list.onKey(0, 97);
        assertEquals(2, list.selectedIndex);
        list.wrapsToEnd = false;
        list.wrapsToStart = true;
        list.onKey(0, 97);
        assertEquals(0, list.selectedIndex);
        assertTrue(list.onKey(0, 8));

        StringBuilder longRow = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longRow.append("word ").append(i).append(' ');
        }
        // A single row much longer than a three-line window is paged through a line at a time
        // while it stays selected.
        ChoiceList paged = ChoiceList.create(new String[] {longRow.toString(), "short"}, (byte) 2, Widget.lineOffset(3), "", 0);
        int[] starts = new int[8];
        // Each key follows a paint, as in play, and each down must move scrollPos strictly
        // forward.
        for (int i = 1; i < starts.length; i++) {
            paged.paint(graphics);
            paged.onKey(0, 6);
            starts[i] = (Integer) get(paged, "scrollPos");
            assertTrue(starts[i] > starts[i - 1]);
        }
        assertEquals(0, paged.selectedIndex);
        // Up steps back through the same lines that down went through.
        for (int i = starts.length - 2; i >= 0; i--) {
            paged.paint(graphics);
            paged.onKey(0, 1);
            assertEquals(starts[i], get(paged, "scrollPos"));
        }
        assertEquals(0, paged.selectedIndex);

        // The jump of a list longer than its window scrolls to the row it selects.
        String[] twelve = new String[12];
        for (int i = 0; i < twelve.length; i++) {
            twelve[i] = "row " + i;
        }
        ChoiceList jump = ChoiceList.create(twelve, (byte) 2, Widget.lineOffset(3), "", 0);
        jump.wrapsToEnd = true;
        jump.onKey(0, 97);
        assertEquals(11, jump.selectedIndex);
        // The window must contain row 11 among its lineCount visible rows.
        int first = (Integer) get(jump, "firstVisible");
        assertTrue(first <= 11 && 11 < first + jump.lineCount);
        jump.wrapsToEnd = false;
        jump.wrapsToStart = true;
        jump.onKey(0, 97);
        assertEquals(0, jump.selectedIndex);
        // Jumping back to row 0 scrolls the window to the top.
        assertEquals(0, get(jump, "firstVisible"));
    }

    /** Scene 3 up to its options: a line, a wait of 1.5 s without text, a line. */
    private static DialogScreen dinnerMenu() throws Exception {
        DialogScreen scene = scene(3);
        line();
        // The 1.6 s sleep outlasts the 1.5 s wait, and the two frames after it let the next line
        // appear.
        frames(1);
        Thread.sleep(1600);
        frames(2);
        line();
        return scene;
    }

    @Test
    public void dialogScreen_optionQueueChildrenClearLinkedAltAndAnEmptyQueue() throws Exception {
        DialogScreen scene = scene(4);
        line();
        choose(scene.choices, "The romantic one.");
        line();
        // The chosen option's follow-up offers its own options in place of the list it came from.
        assertEquals("Share the popcorn.|[Leave before the end]", text(scene.choices));

        scene = dinnerMenu();
        choose(scene.choices, "Say sorry again.");
        line();
        assertEquals("Order the pasta.|+Is Kiki listening?", text(scene.choices));
        choose(scene.choices, "Is Kiki listening?");
        String reply = text(scene.header);
        assertTrue(reply, reply.equals("I heard nothing!") || reply.equals("What secret?"));

        // Flag (1,0) is set and then backed up before scene 3 opens again.
        Game2.instance.setFlag(1, 0, true);
        Game2.instance.saveBackup();
        scene = dinnerMenu();
        choose(scene.choices, "Is Kiki listening?");
        assertEquals("Kiki told me your secret. I think it's sweet.", text(scene.header));
        line();
        // With the flag set, the option gives a fixed reply and then altMode with two answers.
        // Lying ends the scene with the overlay in mode 2.
        assertTrue(scene.altMode);
        assertEquals("Tell him the truth.|Lie to him.", text(scene.choices));
        choose(scene.choices, "Lie to him.");
        line();
        assertEquals((byte) 2, get(scene.overlay, "mode"));

        scene = scene(5);
        line();
        line();
        int mood = scene.actors[1].targets[2];
        choose(scene.choices, "Tell Kiki to back off.");
        // Telling Kiki to back off lowers actor 1's third target by exactly 20.
        assertEquals(mood - 20, scene.actors[1].targets[2]);
        line();
        line();
        choose(scene.choices, "Swim with both of them.");
        line();
        assertEquals((byte) 2, get(scene.overlay, "mode"));

        // An option without requirements, and one whose requirement is not met, lead nowhere.
        scene = scene(1);
        line();
        line();
        // Each entry is read from raw bytes, pointed at this scene, given id 1000 and queued, and
        // rebuildMenu then lists the queued entries after the scene's own options.
        Entry none = new Entry(reader('N', 'o', 'n', 'e', 0, 0, 0, 0, 0));
        Entry unmet = new Entry(reader('U', 'n', 'm', 'e', 't', 0, 0, 0, 0, 1, -1, -1, 127, 1, 1, 50, 50));
        for (Entry entry : new Entry[] {none, unmet}) {
            entry.dialog = scene;
            entry.id = 1000;
            scene.queue.addElement(entry);
        }
        scene.rebuildMenu();
        Item options = scene.currentItem;
        choose(scene.choices, "None");
        choose(scene.choices, "Unmet");
        // Choosing either entry leaves the same item current.
        assertSame(options, scene.currentItem);
        assertEquals("Thanks! So do you.|[Stare at the menu]|+Ask about his day.|None|Unmet", text(scene.choices));

        // A scene that names no background: Erica and Lucas, one line at offset 40.
        DialogScreen bare = new DialogScreen(reader(2, 'E', 'r', 'i', 'c', 'a', 0, -50, 50, -50, 50, -50, 50, -50, 50,
                'L', 'u', 'c', 'a', 's', 0, -50, 50, -50, 50, -50, 50, -50, 50, 1, 40, 0, 100, 0, 100, 0, 100, 0, 100, 0,
                'H', 'i', 0, 1, 0, -1, -1, 127), (short) 0);
        // Three frames let the scene start and show its only line.
        Game2.instance.replaceScreen(bare, true);
        frames(3);
        assertEquals("Hi", text(bare.header));
    }

    @Test
    public void sceneLoader_commandsOfTheScript() throws Exception {
        SceneLoader intro = new SceneLoader(21);
        intro.render(graphics);
        // Intro card 21 first shows its text beside character 0's sprite, as styled rather than
        // plain text.
        assertSame(Game2.instance.characters[0].sprite, get(intro, "textView"));
        assertFalse((Boolean) get(intro, "plainText"));
        assertEquals("Hi, I'm Erica. Tonight I have a date with Lucas!", text((HeaderBar) get(intro, "activeBox")));
        intro.onKey(0, 8);
        intro.onKey(0, 8);
        // Two more action-8 keys switch to plain text and set character 2's sprite to state 0, and
        // a third drops the sprite for the Your goal label.
        assertTrue((Boolean) get(intro, "plainText"));
        assertEquals(0, get(Game2.instance.characters[2].sprite, "currentState"));
        intro.onKey(0, 8);
        assertNull(get(intro, "textView"));
        assertEquals("Your goal", get(intro, "label"));

        // Card 0 loads a picture.
        SceneLoader picture = new SceneLoader(0);
        picture.render(graphics);
        assertNotNull(get(picture, "picture"));

        // Card 2 sets top alignment, white centered text and two background colours.
        SceneLoader styled = new SceneLoader(2);
        styled.render(graphics);
        assertTrue((Boolean) get(styled, "topAligned"));
        assertTrue((Boolean) get(styled, "whiteText"));
        assertTrue((Boolean) get(styled, "centered"));
        assertEquals(0x28003c, get(styled, "bgColor1"));
        assertEquals(0x7828a0, get(styled, "bgColor2"));
    }

    @Test
    public void sprite_selectsTheLastMatchingStateOrTheFallback() throws Exception {
        Sprite sprite = new Sprite("Erica.cha");
        sprite.selectState(4, 0);
        // selectState keeps the last state matching both arguments: (4,0) selects 3, and (4,-1)
        // selects 7.
        assertEquals(3, get(sprite, "currentState"));
        sprite.selectState(4, -1);
        assertEquals(7, get(sprite, "currentState"));
        // With no match for (5,0), the state stays at 7.
        sprite.selectState(5, 0);
        assertEquals(7, get(sprite, "currentState"));
    }

    @Test
    public void cache_findsTracksByNameAndDetectsTheirType() throws Exception {
        // Names are matched with surrounding spaces and case ignored, so " KISS " finds track 5.
        Cache.play(" KISS ", false);
        assertEquals(5, get(Cache.class, "currentIndex"));
        // An unknown name sets the index to -1.
        Cache.play("nothing", false);
        assertEquals(-1, get(Cache.class, "currentIndex"));
        DataReader theme = new DataReader(new DataReader("sound.dat", false), 8);
        theme.readByte();
        assertEquals("audio/midi", Cache.detectMimeType(theme));
        // detectMimeType puts the reader back where it found it, so the position is still 1 after
        // the call.
        assertEquals(1, theme.position());
        // Bytes of no known type give an empty string.
        assertEquals("", Cache.detectMimeType(reader(0, 0, 1)));
        assertEquals("audio/amr", Cache.detectMimeType(reader('#', '!', 'A')));
    }
}
