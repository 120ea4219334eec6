/*
 * Drives the game from start to finish through Play's helpers: each test reaches a screen the way
 * a player would, pressing keys and painting frames, then reads private fields by reflection to
 * check states, labels, text and saved bytes. Before each test, the game is put on the main menu
 * with progress cleared, no artwork pieces and that state written to the save record. All tests
 * share the one running MIDlet held in Play's static fields, so a test that ends it must start it
 * again before it returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** One test a job of the game, played through its own screens. */
public class JobsTest extends Play {
    /**
     * mainMenu() runs first because it starts the MIDlet when none is running, so Game2.instance
     * exists before its progress is reset and saved.
     */
    @Before
    public void running() throws Exception {
        mainMenu();
        Game2.instance.resetProgress();
        // Pieces are zeroed here so the Extras menu starts as Artwork|Main Menu, which the Mugged
        // test expects before it unlocks a piece.
        Game2.instance.piecesUnlocked = 0;
        Game2.instance.saveProgress(true, true);
    }

    /**
     * get() throws NoSuchFieldException if the screen's class declares no field named state
     * itself, and the cast fails if that field is not a byte.
     */
    private static byte state(Screen screen) throws Exception {
        return (Byte) get(screen, "state");
    }

    private static ChoiceList menu(Screen screen) throws Exception {
        return (ChoiceList) get(screen, "menu");
    }

    /**
     * The title screen's text box is the field named dialog.
     */
    private static HeaderBar box(Screen screen) throws Exception {
        return (HeaderBar) get(screen, "dialog");
    }

    /**
     * The loop allows at most 200 rounds of one frame and a 50 ms sleep, which is about 10 s plus
     * painting time. The assertion after it reports the state it stopped at, so a timeout does not
     * pass silently.
     */
    private static void waitFor(Screen screen, int target) throws Exception {
        for (int i = 0; i < 200 && state(screen) != target; i++) {
            frames(1);
            Thread.sleep(50);
        }
        assertEquals(target, state(screen));
    }

    @Test
    public void start_splashCreditSoundPromptIntroAndMainMenu() throws Exception {
        // The instance is cleared before startApp so the game object is built again and the title
        // sequence is seen from state 1, not from the menu that the @Before left.
        Game2.instance = null;
        SprungMIDP.instance.startApp();
        frames(1);
        TitleScreen title = (TitleScreen) screen();
        assertEquals(1, state(title));
        assertNotNull(get(title, "splash"));
        // No key leads to state 2, so frames are painted until it arrives.
        waitFor(title, 2);
        assertEquals("  Released by someuser.", text(box(title)));
        // The pause and the frame after it let the box paint before drawn() looks for any
        // non-black pixel between its top and bottom rows.
        Thread.sleep(1000);
        frames(1);
        assertTrue(drawn(box(title).top, box(title).bottom));
        keys(SELECT);
        title = (TitleScreen) screen();
        assertEquals(7, state(title));
        assertEquals("Would you like sound?", new String(menu(title).text));
        // State 7 holds the sound question. One select on its first entry reaches state 8, and
        // another reaches state 9, the main menu with its six entries.
        keys(SELECT);
        assertEquals(8, state(title));
        keys(SELECT);
        assertEquals(9, state(title));
        assertEquals("New Game|Extras|Sound|Instructions|About|Quit", text(menu(title)));
    }

    @Test
    public void sound_yesEnablesTheCacheNoStopsItAndThePauseMenuToggles() throws Exception {
        TitleScreen title = mainMenu();
        choose(menu(title), "Sound");
        assertEquals("Would you like sound?", new String(menu(title).text));
        // UP then SELECT picks the entry above the cursor's first row, and the assertions show
        // that this entry turns sound on.
        keys(UP, SELECT);
        assertTrue(SprungMIDP.soundOn);
        // Passing the Class makes get() read a static field, with null as the owner.
        assertTrue((Boolean) get(Cache.class, "enabled"));
        assertEquals(9, state(title));
        choose(menu(title), "Sound");
        choose(menu(title), "No");
        assertFalse(SprungMIDP.soundOn);
        assertFalse((Boolean) get(Cache.class, "enabled"));

        // BACK in a scene opens the pause menu. Its toggle reads Sound: Off while sound is off,
        // and choosing it flips the setting and relabels the same entry, so the same list is
        // chosen from twice.
        scene(1);
        keys(BACK);
        // The pause menu belongs to the dialogue's overlay screen, not to the DialogScreen itself.
        ChoiceList pause = (ChoiceList) get(dialog().overlay, "menu");
        choose(pause, "Sound: Off");
        assertTrue(SprungMIDP.soundOn);
        assertEquals("Resume|Restart Scene|Sound: On|Main Menu|Quit", text(pause));
        choose(pause, "Sound: On");
        assertFalse(SprungMIDP.soundOn);
    }

    @Test
    public void newGame_asksOverASaveResetsAndPlaysTheIntroCards() throws Exception {
        // A level of 4 gives New Game a saved game to warn about.
        Game2.instance.level = 4;
        TitleScreen title = mainMenu();
        choose(menu(title), "New Game");
        assertEquals("You have a saved game. Start a new game?", text(box(title)));
        // Confirming resets the level to 1 and opens the intro cards, beginning with card 21.
        keys(UP, SELECT);
        assertEquals(1, Game2.instance.level);
        SceneLoader intro = (SceneLoader) screen();
        assertEquals((byte) 21, get(intro, "cardType"));
        // BACK on the first card goes back to the main menu. With the level at 1 again, four
        // selects after New Game are expected to reach the scene menu.
        keys(BACK);
        assertEquals(9, state(screen()));

        choose(menu((TitleScreen) screen()), "New Game");
        keys(SELECT, SELECT, SELECT, SELECT);
        assertTrue(screen() instanceof GameScreen);
    }

    @Test
    public void sceneMenu_showsTheIntroStartsTheSceneOrAsksToLeave() throws Exception {
        // The scene menu is installed directly, and three frames let it fill its boxes before
        // their text is read.
        Game2.instance.replaceScreen(new GameScreen(), true);
        frames(3);
        GameScreen menu = (GameScreen) screen();
        assertEquals("Erica meets Lucas for the first time, at a small cafe. Be charming!", text(menu.titleBox));
        assertEquals("Start Scene|Main Menu", text(menu.mainMenu));
        // Main Menu only asks for confirmation. BACK closes the question and leaves the scene menu
        // usable.
        choose(menu.mainMenu, "Main Menu");
        assertEquals("Return to Main Menu?", new String(menu.confirmMenu.text));
        keys(BACK);
        // Start Scene replaces the intro with the scene title, and one more select opens the
        // dialogue.
        choose(menu.mainMenu, "Start Scene");
        assertEquals("Scene 1: The Cafe", text(menu.menuBox));
        keys(SELECT);
        frames(2);
        assertEquals("Hi Erica! You look really nice tonight.", text(dialog().header));
    }

    @Test
    public void dialogue_narrationThoughtsOptionsMoodsAndEffects() throws Exception {
        DialogScreen scene = scene(1);
        // The first line belongs to actor 1, and the next line belongs to actor 0, marked as a
        // thought by thinking.
        assertSame(scene.actors[1], scene.currentActor);
        assertNotNull(scene.background);
        line();
        assertSame(scene.actors[0], scene.currentActor);
        assertTrue(scene.currentActor.thinking);
        assertEquals("Okay, stay calm. Just be yourself.", text(scene.header));
        line();
        // choose() strips a leading '+' before it compares labels, so these options are picked by
        // their plain text.
        assertEquals("Thanks! So do you.|[Stare at the menu]|+Ask about his day.", text(scene.choices));
        choose(scene.choices, "Thanks! So do you.");
        // This option sets actor 1's second target to 10. It can lead to either of two replies, so
        // both are accepted, and once answered it drops out of the list.
        assertEquals(10, scene.actors[1].targets[1]);
        String reply = text(scene.header);
        assertTrue(reply, reply.equals("Thanks. I like your smile.") || reply.equals("You are sweet."));
        line();
        assertEquals("[Stare at the menu]|+Ask about his day.", text(scene.choices));

        scene = scene(2);
        line();
        line();
        choose(scene.choices, "Hold Lucas's hand.");
        assertNotNull(scene.effect);
        assertEquals("Lucas gives Erica a quick kiss.", text(scene.header));
        frames(5);

        // The kiss plays its strips from the first: at once the pink one shows at its anchor.
        Effect kiss = new Effect("s1", 88, 110, 40);
        // Both draws go into the shared image behind Play's graphics, so getRGB reads what they
        // left at the anchor.
        kiss.draw(graphics, false);
        kiss.draw(graphics, true);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 88, 110, 1, 1);
        // The alpha byte is masked off, so only the RGB colour is compared.
        assertEquals(0xff5ab4, pixel[0] & 0xffffff);
    }

    /**
     * Winning scene 1 needs two lines and then the two right options, in that order.
     */
    @Test
    public void win_continueSavesTheNextLevelShowsACardThenTheScene() throws Exception {
        DialogScreen scene = scene(1);
        line();
        line();
        choose(scene.choices, "Thanks! So do you.");
        line();
        choose(scene.choices, "Ask about his day.");
        line();
        Screen overlay = scene.overlay;
        assertEquals("Nice work - you're one step closer!", text((HeaderBar) get(overlay, "dialog")));
        // Continue on the win overlay raises the level and saves it before the card appears.
        choose((ChoiceList) get(overlay, "menu"), "Continue");
        assertEquals(2, Game2.instance.level);
        // The save record starts with three shorts in bytes 0 to 5, so the level is at index 6.
        assertEquals(2, saved()[6]);
        SceneLoader card = (SceneLoader) screen();
        // Cards chosen after a win have types of 20 or below, unlike the intro's 21.
        assertTrue((Byte) get(card, "cardType") <= 20);
        assertTrue(get(Game2.instance, "previousScreen") instanceof GameScreen);
        // The scene menu waits as previousScreen, so BACK from this card returns to it.
        keys(BACK);
        assertTrue(screen() instanceof GameScreen);

        scene = scene(5);
        line();
        line();
        choose(scene.choices, "Swim with both of them.");
        line();
        choose((ChoiceList) get(scene.overlay, "menu"), "Continue");
        // After level 5 is won, BACK on the card leads into the next scene's dialogue rather than
        // the scene menu.
        keys(BACK);
        frames(3);
        assertEquals("Want to dance?", text(dialog().header));
    }

    @Test
    public void lose_restartPutsFlagsAndMoodsBackAndQuitAsks() throws Exception {
        DialogScreen scene = scene(2);
        line();
        line();
        choose(scene.choices, "Tell Kiki a secret about Lucas.");
        // The secret sets flag (1,0) and actor 2's first target to 5. The restart below must undo
        // both.
        assertTrue(Game2.instance.getFlag(1, 0));
        assertEquals(5, scene.actors[2].targets[0]);
        line();
        choose(scene.choices, "Say goodbye to Kiki.");
        line();
        Screen overlay = scene.overlay;
        assertEquals("Maybe you didn't handle that so well...", text((HeaderBar) get(overlay, "dialog")));
        ChoiceList menu = (ChoiceList) get(overlay, "menu");
        choose(menu, "Quit");
        assertEquals("Quit the game?", new String(((ChoiceList) get(overlay, "confirmMenu")).text));
        // SELECT on the quit question takes its first answer, and the game keeps running, so the
        // overlay's menu is still there to choose from.
        keys(SELECT);
        choose(menu, "Restart Scene");
        // A confirmed restart puts flags and moods back to their values at the scene's start,
        // clears the overlay and replays the first line.
        keys(UP, SELECT);
        assertFalse(Game2.instance.getFlag(1, 0));
        assertEquals(0, scene.actors[2].targets[0]);
        assertNull(scene.overlay);
        assertEquals("Erica! Lucas! What a surprise to see you here.", text(scene.header));
    }

    @Test
    public void pause_fromTheBackKeyOrThePhoneWithItsQuestions() throws Exception {
        DialogScreen scene = scene(1);
        keys(BACK);
        ChoiceList menu = (ChoiceList) get(scene.overlay, "menu");
        assertEquals("Resume|Restart Scene|Sound: Off|Main Menu|Quit", text(menu));
        choose(menu, "Resume");
        assertNull(scene.overlay);
        // hideNotify is the call MIDP makes when the canvas is hidden. Two frames later it has
        // opened the pause overlay without any key.
        display.hideNotify();
        frames(2);
        Screen overlay = scene.overlay;
        choose((ChoiceList) get(overlay, "menu"), "Restart Scene");
        assertEquals("Restart the scene?", new String(((ChoiceList) get(overlay, "confirmMenu")).text));
        // BACK closes a confirmation without acting, so the same menu is chosen from again.
        keys(BACK);
        choose((ChoiceList) get(overlay, "menu"), "Main Menu");
        assertEquals("Return to Main Menu?", new String(((ChoiceList) get(overlay, "confirmMenu")).text));
        keys(UP, SELECT);
        assertEquals(9, state(screen()));
    }

    @Test
    public void continue_opensTheSavedLevelWithItsMoodsAndFlags() throws Exception {
        Game2.instance.level = 3;
        Game2.instance.setFlag(1, 0, true);
        Game2.instance.characters[1].targets[1] = 12;
        Game2.instance.saveProgress(true, true);
        // Restarting with a null instance makes start-up read the saved level, flag and mood, and
        // the main menu then opens with its cursor on Continue.
        Game2.instance = null;
        SprungMIDP.instance.startApp();
        TitleScreen title = mainMenu();
        assertEquals("Continue", menu(title).selectedValue());
        keys(SELECT);
        // Continue is followed by two selects before the level-3 dialogue opens.
        keys(SELECT, SELECT);
        frames(2);
        DialogScreen scene = dialog();
        assertEquals("This place is really fancy.", text(scene.header));
        assertEquals(12, scene.actors[1].targets[1]);
        assertTrue(Game2.instance.getFlag(1, 0));
        // A restart here must keep the loaded mood and flag, since they were the values when the
        // scene began.
        keys(BACK);
        choose((ChoiceList) get(scene.overlay, "menu"), "Restart Scene");
        keys(UP, SELECT);
        assertEquals(12, scene.actors[1].targets[1]);
        assertTrue(Game2.instance.getFlag(1, 0));
    }

    @Test
    public void finish_theEndingRevealsAPieceUnlocksMuggedAndSaves() throws Exception {
        DialogScreen scene = scene(7);
        line();
        choose(scene.choices, "Yes!");
        line();
        choose((ChoiceList) get(scene.overlay, "menu"), "Continue");
        frames(2);
        ArtworkScreen ending = (ArtworkScreen) screen();
        // Winning scene 7 unlocks the first of the artwork pieces and opens the ending.
        assertEquals(1, Game2.instance.piecesUnlocked);
        assertTrue(text((HeaderBar) get(ending, "textDialog")).startsWith("You have revealed the first piece"));
        keys(SELECT, BACK);
        TitleScreen save = (TitleScreen) screen();
        assertEquals("Do you want to save?", new String(menu(save).text));
        // press() and single frames are used instead of keys() so the Saving... frame is seen
        // before Save successful.
        press(SELECT);
        frames(1);
        assertEquals("Saving...", text(box(save)));
        frames(1);
        assertEquals("Save successful", text(box(save)));
        // The piece count follows the level, at index 7 of the record.
        assertEquals(1, saved()[7]);
        // The return to the main menu is timed, so the loop paints frames for up to 100 rounds of
        // 30 ms until state 9 appears.
        for (int i = 0; i < 100 && !(screen() instanceof TitleScreen && state(screen()) == 9); i++) {
            Thread.sleep(30);
            frames(1);
        }
        assertEquals(9, state(screen()));
    }

    @Test
    public void artwork_showsThePiecesPansAndGoesBack() throws Exception {
        Game2.instance.piecesUnlocked = 1;
        TitleScreen title = mainMenu();
        choose(menu(title), "Extras");
        choose(menu(title), "Artwork");
        frames(1);
        ArtworkScreen art = (ArtworkScreen) screen();
        assertEquals("Here is all of the artwork you have unlocked so far (1 of 3 pieces).",
                text((HeaderBar) get(art, "textDialog")));
        // SELECT and then RIGHT and DOWN pan the picture, leaving both offsets negative.
        keys(SELECT, RIGHT, DOWN);
        assertTrue((Integer) get(art, "panX") < 0);
        assertTrue((Integer) get(art, "panY") < 0);
        // BACK leads to title state 10, the one Artwork was chosen from, not to the main menu's
        // state 9.
        keys(BACK);
        assertEquals(10, state(screen()));
    }

    @Test
    public void mugged_opensTheBonusSceneOnceAPieceIsUnlocked() throws Exception {
        TitleScreen title = mainMenu();
        choose(menu(title), "Extras");
        assertEquals("Artwork|Main Menu", text(menu(title)));
        Game2.instance.piecesUnlocked = 1;
        // mainMenu() is called again after the count changes, so Extras is built with one piece
        // unlocked and lists Mugged.
        title = mainMenu();
        choose(menu(title), "Extras");
        choose(menu(title), "Mugged");
        frames(3);
        assertEquals("Give me your wallet! This is a mugging!", text(dialog().header));
    }

    @Test
    public void instructionsAndAbout_pageForwardAndBackThenReturn() throws Exception {
        TitleScreen title = mainMenu();
        choose(menu(title), "Instructions");
        SceneLoader card = (SceneLoader) screen();
        HeaderBar page = (HeaderBar) get(card, "mainBox");
        assertTrue(text(page).startsWith("Up and down"));
        keys(SELECT);
        assertTrue(text((HeaderBar) get(card, "mainBox")).startsWith("Watch the mood bar"));
        // BACK turns back a page while one lies behind, and on the first page it returns to the
        // very same title screen object.
        keys(BACK);
        assertTrue(text((HeaderBar) get(card, "mainBox")).startsWith("Up and down"));
        keys(BACK);
        assertSame(title, screen());

        // The About card closes on a single select.
        choose(menu(title), "About");
        assertTrue(text((HeaderBar) get(screen(), "mainBox")).contains("v1.0.9"));
        keys(SELECT);
        assertSame(title, screen());
    }

    @Test
    public void quit_asksThenEndsTheMidlet() throws Exception {
        TitleScreen title = mainMenu();
        choose(menu(title), "Quit");
        assertEquals("Quit the game?", new String(menu(title).text));
        keys(UP, SELECT);
        // exited is the host display's own field, set once the MIDlet has ended.
        assertTrue((Boolean) get(display, "exited"));
        // start() only relaunches an ended MIDlet, so this leaves a running game for the tests
        // that follow.
        start();
    }

    @Test
    public void debugMenu_itsEntries() throws Exception {
        TitleScreen title = mainMenu();
        // Typing this digit sequence on the main menu swaps in the debug list.
        keys('3', '1', '3', '3', '7');
        assertEquals("Sound Test|Mugged|Debug Ending|Debug Joke|Debug Specs|Debug Keys|Erase Save|Main Menu",
                text(menu(title)));
        choose(menu(title), "Sound Test");
        choose(menu(title), "kiss");
        // Choosing a Sound Test track sets Cache's current index, and kiss is at 5, the same index
        // RulesTest finds by name.
        assertEquals(5, get(Cache.class, "currentIndex"));
        keys(BACK);
        choose(menu(title), "Debug Specs");
        assertTrue(text(box(title)).startsWith("176x220\n"));
        keys(BACK);
        choose(menu(title), "Debug Keys");
        keys('4');
        // Debug Keys shows the code of the last key, 52 for the character '4'.
        assertEquals("key=52", text(box(title)));
        // The sequence is typed again to reopen the debug list before the next entry.
        keys('3', '1', '3', '3', '7');
        choose(menu(title), "Debug Joke");
        assertTrue(screen() instanceof SceneLoader);
        keys(BACK);
        Game2.instance.level = 5;
        Game2.instance.saveProgress(true, true);
        // Erase Save sets the level back to 1 both in memory and at index 6 of the record.
        choose(menu(title), "Erase Save");
        assertEquals(1, Game2.instance.level);
        assertEquals(1, saved()[6]);
        title = (TitleScreen) screen();
        keys('3', '1', '3', '3', '7');
        choose(menu(title), "Debug Ending");
        frames(1);
        assertTrue(screen() instanceof ArtworkScreen);
        title = mainMenu();
        keys('3', '1', '3', '3', '7');
        // The Mugged entry here opens a dialogue with three actors.
        choose(menu(title), "Mugged");
        frames(3);
        assertEquals(3, dialog().actors.length);
    }
}
