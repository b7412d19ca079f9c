/*
 * Starts the MIDlet once, then drives every frame itself through world.frame, so the game advances
 * only when a test asks and no loop thread runs alongside. The reflection helpers get and set read
 * and write private statics of GameEngine and GameWorld, which is how state, entities, message and
 * counters are checked or forced. until plays frames and checks a condition before each one, and
 * press, hold, hunt and briefingToPlay build on it. All tests share world and the game's statics,
 * so each depends on the state the one before it left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One player's session: the real GameMIDlet, started headless in MicroEmulator, played through its keys,
 * soft keys, pointer and frames. The tests run in name order, each going on from where the last one left
 * the game, as a player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    // MicroEmulator's default device: arrows, select, soft keys, digits.
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Each world.frame call advances 20 ms of game time, so 50 frames make one second and until's
     * 120000 ms cap is 6000 frames.
     */
    static final int FRAME_MS = 20;
    static GameWorld world;

    /**
     * Runs once for the class, so every test shares this one started MIDlet.
     */
    @BeforeClass
    public static void startTheMidlet() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
        // Waits at most 500 × 10 ms = 5 s for start to set midlet and for the loop's first frame
        // to apply the requested state, which moves state off -1.
        for (int i = 0; i < 500 && (GameEngine.midlet == null || state() == -1); i++) {
            Thread.sleep(10);
        }
        // The AMS pauses the MIDlet: its loop stops and the test plays the frames itself.
        ((GameMIDlet) GameEngine.midlet).pauseApp();
        // The loop thread only checks loop after its sleep, so this pause gives it time to end
        // before the test plays frames on the same engine.
        Thread.sleep(200);
        // startApp made the GameWorld the display's current, so this is the one instance the loop
        // was driving.
        world = (GameWorld) Display.getDisplay(GameEngine.midlet).getCurrent();
    }

    /**
     * Reads a static field, hence the null receiver; setAccessible opens private fields.
     */
    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes GameWorld statics only; an Integer value is unboxed into an int field.
     */
    static void set(String name, Object value) throws Exception {
        Field field = GameWorld.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int state() throws Exception {
        // The int field comes back boxed from reflection, hence the Integer cast.
        return (Integer) get(GameEngine.class, "state");
    }

    static int gameInt(String name) throws Exception {
        return (Integer) get(GameWorld.class, name);
    }

    static short[] entities() throws Exception {
        return (short[]) get(GameWorld.class, "entities");
    }

    /**
     * Entities are flat, 14 shorts each; the low byte of short 8 is the kind, and the high byte is
     * tested separately in hunt and test08.
     */
    static int count(int kind) throws Exception {
        short[] e = entities();
        int n = 0;
        for (int i = 0; i < e.length / 14; i++) {
            if ((e[i * 14 + 8] & 0xFF) == kind) n++;
        }
        return n;
    }

    static int playerX() throws Exception {
        // Entity 0 is the player and short 1 is its x.
        return entities()[1];
    }

    static String message() throws Exception {
        // The message field holds a text id; text re-renders it, so its %N figures show current
        // values.
        return new String(TextRenderer.text((Integer) get(GameEngine.class, "message")));
    }

    /**
     * Frames run back to back with no sleep, and the key flags stay as they were set.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            world.frame(FRAME_MS);
        }
    }

    /** A key held for a few frames, then let go. */
    static void press(int key) {
        // keyPressed both sets the held flag and, while a screen is shown, acts on it at once, so
        // a soft-key command is requested here and the five frames apply it.
        world.keyPressed(key);
        frames(5);
        world.keyReleased(key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Plays frames until the condition holds, for at most two minutes of game time. */
    static void until(Condition condition) throws Exception {
        // The condition is checked before each frame, so no frame runs when it already holds.
        for (int t = 0; !condition.holds(); t += FRAME_MS) {
            assertTrue("timed out", t < 120000);
            world.frame(FRAME_MS);
        }
    }

    static void untilState(final int wanted) throws Exception {
        until(new Condition() {
            public boolean holds() throws Exception {
                return state() == wanted;
            }
        });
    }

    /** From the walk-in through the briefing into play. */
    static void briefingToPlay() throws Exception {
        // Waits out the walk-in, sends the right soft key on the briefing, then waits for play and
        // lets three play frames run.
        untilState(3);
        press(RIGHT_SOFT);
        untilState(5);
        frames(3);
    }

    static void hold(int key, boolean held) {
        // Each call with held true is a new press, so onKeyPressed sees one every frame that hunt
        // holds a key.
        if (held) world.keyPressed(key);
        else world.keyReleased(key);
    }

    /** One frame of a simple player: walk under the lowest falling soldier and shoot, else shoot at whatever attacks. */
    static void hunt() throws Exception {
        // Reads the entity array as it stands at the start of this frame.
        short[] e = entities();
        // -1000 marks that no target was found, which gives dx 0 below.
        int target = -1000;
        int lowest = -1;
        for (int i = 0; i < e.length / 14; i++) {
            // Kind 2 with high byte 0; the largest y wins, since y grows downward.
            if ((e[i * 14 + 8] & 0xFF) == 2 && e[i * 14 + 8] >> 8 == 0 && e[i * 14 + 2] > lowest) {
                lowest = e[i * 14 + 2];
                target = e[i * 14 + 1];
            }
        }
        // Measured from player x + 6; for example a target at 100 with the player at 80 gives dx
        // 14, which holds right and releases fire.
        int dx = target == -1000 ? 0 : target - (e[1] + 6);
        hold(LEFT, dx < -3);
        hold(RIGHT, dx > 3);
        // Fire is held only within 3 pixels either side, so walking and firing never overlap.
        hold(FIRE, dx >= -3 && dx <= 3);
        world.frame(FRAME_MS);
    }

    static void letGo() {
        hold(LEFT, false);
        hold(RIGHT, false);
        hold(FIRE, false);
    }

    @Test
    public void test01FirstStartWithNoSaveGoesStraightIntoLevelOne() throws Exception {
        // No ATRG record store exists yet, which is why play starts at level 1 with no menu in
        // between.
        assertFalse(MathUtil.recordExists("ATRG"));
        assertTrue("walking in or briefed", state() == 2 || state() == 3);
        assertEquals(1, gameInt("level"));
        assertEquals(1, count(0));
    }

    @Test
    public void test02LevelStartWalksThePlayerInAndTheBriefingKeyStartsPlay() throws Exception {
        untilState(3);
        // The walk-in leaves the player at or right of the screen's middle.
        assertTrue(playerX() >= GameEngine.screenWidth / 2);
        assertEquals("Level 1. Shoot down the paratroopers before they land!", message());
        press(FIRE);
        assertEquals("fire does not start", 3, state());
        press(RIGHT_SOFT);
        assertEquals(5, state());
    }

    @Test
    public void test03PlayWalksFiresSpawnsWavesAndCountsAKill() throws Exception {
        frames(3);
        int x = playerX();
        hold(LEFT, true);
        // Twenty frames are 400 ms of walking left.
        frames(20);
        hold(LEFT, false);
        assertTrue("walked left", playerX() < x);
        hold(FIRE, true);
        until(new Condition() {
            public boolean holds() throws Exception {
                return count(1) > 0;
            }
        });
        hold(FIRE, false);
        until(new Condition() {
            public boolean holds() throws Exception {
                return count(2) > 0;
            }
        });
        until(new Condition() {
            public boolean holds() throws Exception {
                hunt();
                return gameInt("kills") > 0;
            }
        });
        letGo();
        assertTrue(gameInt("score") > 0);
    }

    @Test
    public void test04TheHookLiftsADroppedItemAndItsEffectLands() throws Exception {
        until(new Condition() {
            public boolean holds() throws Exception {
                hunt();
                return count(6) > 0;
            }
        });
        letGo();
        // Counts up to the first kind-6 entry; the until above guarantees one exists.
        short[] e = entities();
        int item = 0;
        while ((e[item * 14 + 8] & 0xFF) != 6) item++;
        final int itemX = e[item * 14 + 1];
        int sprite = e[item * 14];
        until(new Condition() {
            public boolean holds() throws Exception {
                // Uses the same +6 offset as hunt, stopping within 2 pixels.
                int dx = itemX - 6 - playerX();
                hold(LEFT, dx < -2);
                hold(RIGHT, dx > 2);
                return dx >= -2 && dx <= 2;
            }
        });
        letGo();
        int score = gameInt("score");
        int coins = gameInt("coins");
        int gems = gameInt("gems");
        int keys = gameInt("keys");
        set("health", 999);
        // MIDP digit key codes equal their characters, so '3' is the 3 key.
        world.keyPressed('3');
        world.keyReleased('3');
        until(new Condition() {
            public boolean holds() throws Exception {
                return count(6) == 0 && count(7) == 0;
            }
        });
        // Picking up the item adds at least 35 points.
        assertTrue(gameInt("score") >= score + 35);
        // Health was set to 999, so sprite 128 must leave exactly 1000.
        if (sprite == 128) assertEquals(1000, gameInt("health"));
        if (sprite == 129) assertEquals(coins + 30, gameInt("coins"));
        if (sprite == 130) assertEquals(gems + 5, gameInt("gems"));
        if (sprite == 132) assertEquals(1, count(8));
        if (sprite == 133) assertEquals(keys + 3, gameInt("keys"));
    }

    @Test
    public void test05KeyOneSpendsAKeyOnABomb() throws Exception {
        set("keys", 1);
        int bombs = count(5);
        world.keyPressed('1');
        world.keyReleased('1');
        assertEquals(0, gameInt("keys"));
        assertEquals(bombs + 1, count(5));
        // keys is now 0, so this press must add no bomb; it is released only after the check.
        world.keyPressed('1');
        assertEquals("no key, no bomb", bombs + 1, count(5));
        world.keyReleased('1');
    }

    @Test
    public void test06APointerTapLeftOrRightOfThePlayerWalksThatWay() throws Exception {
        // 25 frames are 500 ms of play before the taps.
        frames(25);
        // First toward the middle of the screen, where there is room both ways.
        int side = playerX() < GameEngine.screenWidth / 2 ? 40 : -40;
        // Two taps, the second on the other side; pointerPressed only starts a walk in state 5.
        for (int tap = 0; tap < 2; tap++, side = -side) {
            int x = playerX();
            world.pointerPressed(x + side, 100);
            frames(10);
            world.pointerReleased(x + side, 100);
            assertEquals("walks toward the tap", side > 0, playerX() > x);
            assertTrue(playerX() != x);
            // One frame after release before x is sampled, so the frame that applies the release
            // is not counted.
            frames(1);
            x = playerX();
            frames(10);
            assertEquals("letting go stops", x, playerX());
        }
    }

    @Test
    public void test07PauseResumesAndTheMenusContinueResumesTheSameLevel() throws Exception {
        // In play the right soft key opens state 10, a second press returns to 5, and a third
        // opens it again.
        press(RIGHT_SOFT);
        assertEquals(10, state());
        press(RIGHT_SOFT);
        assertEquals(5, state());
        press(RIGHT_SOFT);
        // Opening the menu lets go of a key still held and forgets digits typed on the way.
        world.keyPressed(LEFT);
        world.keyPressed(LEFT_SOFT);
        // Holds as soon as the left soft key has requested the menu, before any frame applies it,
        // so '7' is typed while the change is pending.
        until(new Condition() {
            public boolean holds() throws Exception {
                return (Integer) get(GameEngine.class, "nextState") == 0;
            }
        });
        world.keyReleased(LEFT_SOFT);
        world.keyPressed('7');
        world.keyReleased('7');
        frames(1);
        assertEquals(0, state());
        // Flag 2 is left: still physically held, yet cleared by the change to the menu.
        assertFalse(GameEngine.keyFlags[2]);
        assertEquals(-1, GameWorld.cheatInput);
        world.keyReleased(LEFT);
        short[] level = entities();
        // setupScreen resets the selection to row 0, so fire picks the first row.
        world.keyPressed(FIRE);
        world.keyReleased(FIRE);
        frames(1);
        assertEquals("Continue", 5, state());
        assertEquals(1, gameInt("level"));
        // Continue must leave every entity short as it was.
        assertArrayEquals(level, entities());
    }

    @Test
    public void test08HealthGoneGivesTheGameOverScreenWithRetry() throws Exception {
        // Walking into the wall for over 32.8 s, then letting go, still stands the player idle. The
        // level is kept from ending on its own kills meanwhile.
        set("health", 1000000);
        set("kills", -1000);
        hold(LEFT, true);
        // 34000 / 20 = 1700 frames, 34 s of holding left.
        frames(34000 / FRAME_MS);
        hold(LEFT, false);
        frames(2);
        // High byte of the player's short 8; 1 is the idle value the test expects.
        assertEquals("idle", 1, entities()[8] >> 8);
        set("health", 0);
        // Forced health 0 must lead to state 6.
        untilState(6);
        assertEquals("Game over. OK tries the level again.", message());
        press(RIGHT_SOFT);
        untilState(2);
        assertEquals(1, gameInt("level"));
        briefingToPlay();
    }

    @Test
    public void test09AKillGoalEndsTheLevelWithNextLevelAndBackToTheMenu() throws Exception {
        set("kills", 10);
        untilState(8);
        assertTrue(message(), message().startsWith("Level 1 complete. Kills: 10,"));
        press(RIGHT_SOFT);
        untilState(2);
        assertEquals(2, gameInt("level"));
        // Finishing level 1 wrote the ATRG record.
        assertTrue("saved", MathUtil.recordExists("ATRG"));
        briefingToPlay();
        set("kills", 15);
        untilState(8);
        // The left soft key on the level-complete screen leads to the menu.
        press(LEFT_SOFT);
        untilState(0);
    }

    @Test
    public void test10LoadGameResumesAtTheNextLevelWithTheTotalsAndItsTimeLimitEndsIt() throws Exception {
        set("totalKills", 0);
        set("level", 1);
        // Fire picks the first menu row, Load game; the loaded record overrides the values just
        // set.
        press(FIRE);
        untilState(3);
        assertEquals(3, gameInt("level"));
        // 10 kills from level 1 plus 15 from level 2 give 25.
        assertEquals(25, gameInt("totalKills"));
        assertEquals("Level 3. Hold the ground for 60 seconds!", message());
        press(RIGHT_SOFT);
        untilState(5);
        frames(3);
        // A single 60000 ms frame passes the whole 60-second limit in one update.
        world.frame(60000);
        frames(1);
        assertEquals(8, state());
        assertTrue(message(), message().contains("In all: 25 kills"));
    }

    @Test
    public void test11TheMenuOffersLoadWithASaveContinueWhilePausedAndItsLeftKeyLeaves() throws Exception {
        press(LEFT_SOFT);
        untilState(0);
        short[] rows = (short[]) get(GameEngine.class, "menuItems");
        // 8 shorts are two rows of four; rows[1] is the first row's text id.
        assertEquals("Load game, New game", 8, rows.length);
        assertEquals(4, rows[1]);
        // With two rows, moving either way from row 0 lands on row 1, New game.
        press(-2);
        press(FIRE);
        briefingToPlay();
        assertEquals("New game", 1, gameInt("level"));
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        rows = (short[]) get(GameEngine.class, "menuItems");
        // 12 shorts are three rows; a paused game adds Continue as the first row.
        assertEquals("Continue, Load game, New game", 12, rows.length);
        assertEquals(2, rows[1]);
        assertSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());
        press(LEFT_SOFT);
        // From the menu, goBack stops the loop and destroys the MIDlet, so the emulator no longer
        // reports it as current.
        assertNotSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
