/*
 * Runs the level loop on one flat short array of entity records. changeState builds each screen.
 * updateGame advances every record by the frame's elapsed milliseconds. renderScene draws the
 * records over a background image that drawBackground paints once per level. Each record is 14
 * shorts: its kind picks a branch in updateEntity, and its high-byte state drives a small state
 * machine; the two hp shorts grow by delta each frame and are zeroed by setEntityState, so they
 * count the milliseconds spent in the current state. findPlayerIndex treats record 0 as the
 * player, level rules come from levelTable, and run totals are saved to and loaded from a
 * RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends GameEngine {
    /**
     * Scene description built by startLevel. Element 0 is the theme (0 or 1) and element 1 is the
     * ground tile sprite. Element 3 is the decoration count, and from element 4 on there is one
     * (sprite, x, y) triple per decoration. drawBackground reads it, and so do the ground-strip
     * tests in updateEntity and explode, so startLevel must run before any of them.
     */
    private static int[] sceneLayout = null;
    // 14 shorts per entity: sprite, x, y, sub-pixel x, sub-pixel y, hp low, hp high, speed | direction << 6,
    // kind | state << 8, variant, facing, slot, uid, counter
    private static short[] entities = null;

    // 6 shorts per level: mode (0 = kill goal, 1 = time limit), goal, spawn interval, weights of variants 0 and 1, ...
    private static final short[] levelTable = new short[]{
            0, 10, 3000, 80, 15, 5, 0, 15, 2800, 76, 18, 6, 1, 2, 2650, 73, 20, 7, 0, 20, 2500,
            70, 21, 9, 0, 25, 2300, 65, 24, 11, 1, 3, 2100, 60, 27, 13, 0, 30, 2000, 57, 28, 15,
            0, 35, 1800, 53, 30, 17, 1, 4, 1700, 50, 32, 18, 0, 40, 1600, 45, 36, 19, 0, 45, 1500,
            40, 40, 20, 1, 5, 1300, 36, 43, 21, 0, 50, 1100, 33, 45, 22, 0, 55, 1000, 30, 47, 23,
            1, 6, 900, 27, 49, 24, 0, 60, 950, 25, 50, 25, 0, 65, 800, 20, 54, 26, 1, 7, 700, 15,
            58, 27, 0, 70, 600, 12, 60, 28, 0, 75, 500, 10, 60, 30};

    /**
     * Delays in ms. Indices 0 to 2 are the player's fire cooldown by ammo (none, coins, gems).
     * Indices 4 to 6 are the base shooting delays of enemy variants 0 to 2, which updateEntity
     * shortens by difficulty and level.
     */
    private static final short[] waitTimes = new short[]{600, 100, 1500, 500, 1000, 1500, 2500};
    /**
     * Ammo counters. Gems make the player's shot explosive and take priority over coins. Keys are
     * spent one at a time by the 1 key.
     */
    private static int coins = 0;
    private static int gems = 0;
    private static int keys = 0;
    /**
     * Set by the 3 key. While it is set, updateEntity runs the hook sequence in place of walking
     * and firing. It is cleared when no pickup is in reach, when the hooked pickup is gone, or
     * when the catch animation ends.
     */
    private static boolean hookMode = false;
    /**
     * uid (field 12) of the pickup being hooked; findEntityByTarget looks records up by it.
     */
    private static int targetId;
    private static int level = 1;
    /**
     * On kill-goal levels waveCount caps the spawns at the goal. spawnTimer collects ms and
     * restarts only after a spawn succeeds.
     */
    private static int waveCount = 0;
    private static int spawnTimer = 0;
    private static int kills = 0;
    private static long elapsedMillis = 0L;
    private static int score = 0;
    private static int health = 0;
    private static int maxHealth = 0;
    /**
     * True while a level has been left for the menu, which then offers the resume command (-111).
     * Level end, defeat and the final screen clear it.
     */
    private static boolean gameInProgress = false;
    /**
     * Run totals: endLevel adds each finished level's figures, and saveGame stores them.
     */
    private static int totalKills = 0;
    private static long totalTime = 0L;
    private static int totalScore = 0;
    /**
     * Rolling code fed by onKeyPressed. Each key from 48 to 63 shifts in its low nibble; any other
     * key resets it to -1.
     */
    public static int cheatInput = -1;
    /**
     * After each such key, onKeyPressed compares cheatInput with these values, and the index of a
     * match picks the effect.
     */
    private static final int[] cheatCodes = new int[]{1731543863, 965031989, 624309347, 865281894};
    private static boolean invincible = false;
    /**
     * Reset by changeState. updateGame ignores the first two frames after a state change, and
     * renderScene stops redrawing the pause scene after three.
     */
    private static int frameCount = 0;
    /**
     * -1 means no shake. Otherwise it holds the ms since startShake, and updateGame jitters shakeX
     * and shakeY until it reaches 500.
     */
    private static int shakeTimer = -1;
    private static int shakeX = 0;
    private static int shakeY = 0;
    /**
     * Cleared by the constructor and set by the first drawBackground, so the sprite sweep there
     * runs once per GameWorld.
     */
    private static boolean imagesLoaded;

    public GameWorld() {
        imagesLoaded = false;
    }

    /**
     * Returns the state actually entered. Asking for the menu (0) with no paused game and no saved
     * ATRG record skips the menu: it resets the run and enters state 2 instead. The menu items
     * carry command codes that onCommand handles: -111 resumes, -112 loads and -110 starts a new
     * run.
     */
    public final int changeState(int newState) {
        if (newState == 0 && !gameInProgress && !MathUtil.recordExists("ATRG")) {
            SessionManager.release();
            SessionManager.clear();
            resetStats();
            newState = 2;
        }

        switch (newState) {
            case 0:
                SessionManager.release();
                SessionManager.clear();
                GameEngine.setupScreen(8, 1, 5, 20, -116, -1, -1);
                if (gameInProgress)
                    GameEngine.addMenuItem((short) 0, (short) 2, (short) -111, 5);
                if (MathUtil.recordExists("ATRG"))
                    GameEngine.addMenuItem((short) 0, (short) 4, (short) -112, 5);
                GameEngine.addMenuItem((short) 0, (short) 5, (short) -110, 5);
                break;
            case 2:
                startLevel();
                drawBackground();
                GameEngine.setCurrentState(2);
                break;
            case 3: {
                GameEngine.setupScreen(8, 1, 1, -1, -1, 21, 5);
                // Level rows are 6 shorts wide, so level n starts at (n - 1) * 6.
                short levelMode = levelTable[(level - 1) * 6 + 0];
                // The briefing text depends on whether the level has a kill goal or a time limit
                GameEngine.showMessage(levelMode == 0 ? 30 : 29, 0);
                break;
            }
            case 5:
                drawBackground();
                // Entering play marks the run as paused-and-resumable from the menu.
                gameInProgress = true;
                break;
            case 6:
                gameInProgress = false;
                // Defeat clears the ammo counters. This screen's commands are -114, which goes
                // back, and -113, which replays the level through state 2.
                resetItems();
                GameEngine.setupScreen(8, 1, 1, 20, -114, 21, -113);
                GameEngine.showMessage(32, 0);
                break;
            case 7:
                gameInProgress = false;
                break;
            case 8:
                // Completing a level stops any running shake. Commands -117 and -118 both advance
                // the level and save; -117 then returns to the menu and -118 starts the next
                // level.
                shakeTimer = -1;
                shakeX = shakeY = 0;
                gameInProgress = false;
                GameEngine.setupScreen(8, 1, 1, 20, -117, 21, -118);
                GameEngine.showMessage(31, 0);
                break;
            case 9:
                // Final screen after the last table row; its command -115 sets level back to 1 and
                // ends the run.
                GameEngine.setupScreen(8, 1, 1, 20, -115, -1, -1);
                GameEngine.showMessage(35, 0);
                break;
        }

        // Restarting frameCount gives each new state a short grace period in updateGame and
        // renderScene.
        frameCount = 0;
        return newState;
    }

    /**
     * Draws the background image offset by the shake. For play-related scenes it then draws every
     * record back to front, the health bar along the bottom and the scene's overlays. Scenes 8 and
     * 9 draw nothing here. The pause scene (10) is drawn only for its first three frames, so the
     * frozen picture stays on screen.
     */
    public final void renderScene(Graphics g, int sceneId) {
        if (sceneId == 10 && frameCount > 3) return;
        if (sceneId == 9 || sceneId == 8) return;

        if (sceneId != 0 && GameEngine.backgroundImage != null) {
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            g.drawImage(GameEngine.backgroundImage, shakeX, shakeY, 0);
        }

        switch (sceneId) {
            case 2:
            case 5:
            case 7:
            case 10:
                if (entities != null) {
                    byte[] order = sortedEntityOrder();
                    for (int i = 0; i < order.length; i++) {
                        byte entity = order[i];
                        int entityState = getState(entity);
                        int entityHp = getHp(entity);
                        // Dying records blink. From 1000 ms in state 5 they are skipped in the
                        // second half of each 200 ms period: a timer of 1150 gives 150 and is
                        // hidden, 1250 gives 50 and is shown. updateEntity removes them after 3000
                        // ms.
                        if (entityState == 5 && entityHp >= 1000 && entityHp % 200 >= 100)
                            continue;

                        int drawX = getX(entity) + shakeX;
                        int drawY = getY(entity) + shakeY;
                        // The state timer is passed as the animation clock, so the frame shown
                        // depends on how long the record has been in its state.
                        SpriteRenderer.drawAnimation(g, getSprite(entity), drawX, drawY, 33, entityHp, GameEngine.screenClip, isFacingLeft(entity));

                        if (getKind(entity) == 5) {
                            // Kind 5 shows the whole seconds left before it explodes at 5000 ms: a
                            // timer of 2400 gives 5 - 2 = 3.
                            TextRenderer.drawText(g, TextRenderer.encode("" + (5 - entityHp / 1000)), drawX, drawY - 10, 9, GameEngine.screenClip, 0);
                        } else if (getKind(entity) == 7) {
                            // Kind 7 trails a column of sprite 108 from its own position down to
                            // one third of the way down the player's box. That is the same line at
                            // which updateEntity collects a pulled-in pickup.
                            int[] bounds = getBounds(findPlayerIndex());
                            int height = (bounds[1] * 2 + bounds[3]) / 3 - drawY;
                            drawTiledColumn(g, 108, drawX, drawY, height, 0);
                        }
                    }
                }

                drawHealthBar(g, health, maxHealth, 0, GameEngine.screenHeight - 3, GameEngine.screenWidth, 3);
                if (sceneId == 5) {
                    TextRenderer.drawLabel(g, 22, GameEngine.screenWidth, GameEngine.screenHeight, 10, GameEngine.screenClip, 1);
                    drawHud(g);
                } else if (sceneId == 10) {
                    TextRenderer.drawLabel(g, 22, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 5, GameEngine.screenClip, 1);
                    TextRenderer.drawLabel(g, 20, 0, GameEngine.screenHeight, 8, GameEngine.screenClip, 1);
                    TextRenderer.drawLabel(g, 18, GameEngine.screenWidth, GameEngine.screenHeight, 10, GameEngine.screenClip, 1);
                }

                GameEngine.needsFullRedraw = false;
                break;
        }
    }

    /**
     * Returns record indices in drawing order, lowest key first. Kind 6 and dying kinds 2 and 3
     * get key 0; other kinds 2 and 3 sort by y, so lower ones cover higher ones. The player is at
     * 500, shots and hooks at 1000, and kinds 9, 10 and 8 come last.
     */
    private static byte[] sortedEntityOrder() {
        byte[] order = new byte[entities.length / 14];
        int[] sortKeys = new int[entities.length / 14];

        for (byte i = 0; i < order.length; i++) {
            order[i] = i;
            switch (getKind(i)) {
                case 0:
                    sortKeys[i] = 500;
                    break;
                case 1:
                case 4:
                case 5:
                case 7:
                    sortKeys[i] = 1000;
                    break;
                case 2:
                case 3:
                    if (getState(i) == 5) {
                        sortKeys[i] = 0;
                    } else {
                        sortKeys[i] = getY(i);
                    }
                    break;
                case 6:
                    sortKeys[i] = 0;
                    break;
                case 8:
                    sortKeys[i] = 1500;
                    break;
                case 9:
                    sortKeys[i] = 1300;
                    break;
                case 10:
                    sortKeys[i] = 1400;
                    break;
            }
        }

        // Bubble sort that swaps only on a strictly larger key, so records with equal keys keep
        // their array order.
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int j = 0; j < sortKeys.length - 1; j++) {
                if (sortKeys[j] > sortKeys[j + 1]) {
                    int tmpKey = sortKeys[j];
                    byte tmpIdx = order[j];
                    sortKeys[j] = sortKeys[j + 1];
                    order[j] = order[j + 1];
                    sortKeys[j + 1] = tmpKey;
                    order[j + 1] = tmpIdx;
                    swapped = true;
                }
            }
        }

        return order;
    }

    /**
     * Draws the score at top centre. At top right it draws either the time left on time-limit
     * levels or the kills still needed, with an icon placed just left of the measured text width.
     * Ammo counters appear at the left only when nonzero, 15 px apart.
     */
    private static void drawHud(Graphics g) {
        TextRenderer.drawText(g, TextRenderer.encode("" + score), GameEngine.screenWidth / 2, 5, 5, GameEngine.screenClip, 0);
        int valueWidth;
        if (levelTable[(level - 1) * 6 + 0] == 1) {
            // Time-limit goals count in units of 30 s. Goal 2 gives 60000 ms, so with 15000 ms
            // elapsed the timer shows 0:00:45.
            valueWidth = drawTimer(g, levelTable[(level - 1) * 6 + 1] * 30000 - elapsedMillis, GameEngine.screenWidth - 5, 5, 6, true);
            SpriteRenderer.drawSprite(g, 163, GameEngine.screenWidth - 5 - valueWidth - 2, 5, 10, GameEngine.screenClip, false);
        } else {
            byte[] text = TextRenderer.encode("" + (levelTable[(level - 1) * 6 + 1] - kills));
            TextRenderer.drawText(g, text, GameEngine.screenWidth - 5, 5, 6, GameEngine.screenClip, 0);
            valueWidth = TextRenderer.textWidth(text, 0, text.length, 0);
            SpriteRenderer.drawSprite(g, 162, GameEngine.screenWidth - 5 - valueWidth - 2, 5, 10, GameEngine.screenClip, false);
        }

        if (coins > 0) {
            SpriteRenderer.drawSprite(g, 129, 10, 14, 6, GameEngine.screenClip, false);
            TextRenderer.drawText(g, TextRenderer.encode("" + coins), 10 + SpriteRenderer.imageWidth(129) + 5, 14, 4, GameEngine.screenClip, 0);
        }
        if (gems > 0) {
            SpriteRenderer.drawSprite(g, 130, 10, 29, 6, GameEngine.screenClip, false);
            TextRenderer.drawText(g, TextRenderer.encode("" + gems), 10 + SpriteRenderer.imageWidth(130) + 5, 29, 4, GameEngine.screenClip, 0);
        }
        if (keys > 0) {
            SpriteRenderer.drawSprite(g, 133, 10, 44, 6, GameEngine.screenClip, false);
            TextRenderer.drawText(g, TextRenderer.encode("" + keys), 10 + SpriteRenderer.imageWidth(133) + 5, 44, 4, GameEngine.screenClip, 0);
        }
    }

    /**
     * Draws nothing when numerator is 0 or less. barWidth is the width per unit of denominator in
     * 1/128 fixed point, and the coloured part starts (denominator - numerator) units from the
     * left, so it shrinks toward the right edge. With width 240 and 250 of 1000: barWidth is 30,
     * the start is 750 * 30 >> 7 = 175, and the colour is red 191, green 63, shifting from green
     * to red as the value falls.
     */
    private static void drawHealthBar(Graphics g, int numerator, int denominator, int x, int y, int width, int height) {
        if (numerator > 0) {
            int barWidth = (width << 7) / denominator;
            SpriteRenderer.setClip(g, MathUtil.intersection(GameEngine.screenClip, new int[]{x, y, x + width, y + height}));
            g.setColor(0);
            g.fillRect(x, y, width, height);
            g.setColor(255 * (1000 - 1000 * numerator / denominator) / 1000, 255 * numerator / denominator, 0);
            g.fillRect(x + ((denominator - numerator) * barWidth >> 7), y, width, height);
        }
    }

    /**
     * Formats millis as h:mm:ss, dropping the hours and then the minutes while they are zero
     * unless forceHours is set. It returns the text's pixel width for placing an icon. For 75000
     * ms: 75 s gives "01:15", or "0:01:15" with forceHours.
     */
    private static int drawTimer(Graphics g, long millis, int x, int y, int anchor, boolean forceHours) {
        long totalSeconds = millis / 1000L;
        int seconds = (int) totalSeconds % 60;
        int minutes = ((int) totalSeconds / 60) % 60;
        int hours = (int) totalSeconds / 3600;

        String text = "";
        if (forceHours || hours != 0) {
            text = text + hours + ":";
        }
        if (forceHours || hours != 0 || minutes != 0) {
            text = text + (minutes < 10 ? "0" : "") + minutes + ":";
        }
        text = text + (seconds < 10 ? "0" : "") + seconds;
        byte[] bytes = TextRenderer.encode(text);
        TextRenderer.drawText(g, bytes, x, y, anchor, GameEngine.screenClip, 0);
        return TextRenderer.textWidth(bytes, 0, bytes.length, 0);
    }

    /**
     * Turns the stat ids -7 to -2 into text: total and level time in whole seconds, total and
     * level kills, the level's time limit in seconds (goal * 30) and the level number. Any other
     * id gives an empty array.
     */
    public static byte[] formatStat(int statId) {
        byte[] result = new byte[0];
        switch (statId) {
            case -7:
                result = TextRenderer.encode("" + (totalTime / 1000L));
                break;
            case -6:
                result = TextRenderer.encode("" + totalKills);
                break;
            case -5:
                result = TextRenderer.encode("" + (elapsedMillis / 1000L));
                break;
            case -4:
                result = TextRenderer.encode("" + kills);
                break;
            case -3:
                result = TextRenderer.encode("" + levelTable[(level - 1) * 6 + 1] * 30);
                break;
            case -2:
                result = TextRenderer.encode("" + level);
                break;
        }
        return result;
    }

    /**
     * Advances the world by delta ms. In play (5) it also checks the level goal and spawns waves.
     * In the walk-in (2) and exit (7) states it only moves records and watches the player. An
     * exception in the record pass is printed and ends that frame's pass.
     */
    public final void updateGame(int state, int delta) {
        frameCount++;
        if (frameCount < 3) return;

        if (shakeTimer != -1) {
            shakeTimer += delta;
            if (shakeTimer < 500) {
                // Each axis gets the difference of two random(5) draws, drawn again every frame
                // until 500 ms have passed.
                shakeX = MathUtil.random(5) - MathUtil.random(5);
                shakeY = MathUtil.random(5) - MathUtil.random(5);
            } else {
                shakeY = shakeX = 0;
                shakeTimer = -1;
            }
        }

        switch (state) {
            case 2:
            case 5:
            case 7:
                try {
                    if (state == 5) {
                        elapsedMillis += delta;
                        short levelMode = levelTable[(level - 1) * 6 + 0];
                        short levelGoal = levelTable[(level - 1) * 6 + 1];
                        // Kill-goal levels end when kills reach the goal. Time-limit levels end
                        // after goal * 30000 ms, so goal 3 ends at 90000. endLevel requests the
                        // result screen, so the rest of the frame is skipped.
                        if (levelMode == 0 && kills >= levelGoal || levelMode == 1 && elapsedMillis >= levelGoal * 30000) {
                            endLevel();
                            return;
                        }

                        // Kill-goal levels spawn at most goal waves of one enemy each; time-limit
                        // levels keep spawning. The timer restarts only when trySpawnWave
                        // succeeds, so a full field retries on the next frame.
                        if (levelMode == 1 || waveCount < levelGoal) {
                            spawnTimer += delta;
                            short spawnInterval = levelTable[(level - 1) * 6 + 2];
                            if (spawnTimer >= spawnInterval && trySpawnWave()) {
                                waveCount++;
                                spawnTimer = 0;
                            }
                        }
                    }

                    // The record count is read again on every pass because records are removed and
                    // appended during it. Each record is moved first, then its state timer is
                    // advanced by delta.
                    for (int i = 0; i < entities.length / 14; ++i) {
                        moveEntity(i, delta);
                        setHp(i, getHp(i) + delta);
                        int kind = getKind(i);
                        int ex = getX(i);
                        int ey = getY(i);
                        int[] frame = SpriteRenderer.spriteBounds(getSprite(i));
                        int[] hitBox = new int[]{ex + frame[0], ey + frame[1], ex + frame[2], ey + frame[3]};

                        // The i == 0 test makes these checks run once per frame; they look at the
                        // player record directly. During the walk-in, the moving player is stopped
                        // once it reaches mid-screen, and the briefing (3) is requested.
                        if (state == 2 && i == 0) {
                            int player = findPlayerIndex();
                            if (entities[player * 14 + 7] != 0 && getX(player) >= GameEngine.screenWidth / 2) {
                                entities[player * 14 + 7] = 0;
                                setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(0)), false, -1);
                                GameEngine.requestState(3);
                            }
                        } else if (state == 7 && i == 0) {
                            // During the exit, the next screen is requested once the player's box
                            // has left the screen entirely.
                            if (!MathUtil.overlaps(GameEngine.screenClip, hitBox)) {
                                if (level > levelTable.length / 6) {
                                    GameEngine.requestState(9);
                                } else {
                                    GameEngine.requestState(8);
                                }
                            }
                        } else if (state == 5) {
                            // The player, and a kind 2 in state 4, are clamped at the screen
                            // edges. The edge offsets swap and change sign when facing left,
                            // because the sprite is drawn mirrored. At an edge the player stops
                            // and a kind 2 turns to walk the other way.
                            if (kind == 0 || kind == 2 && getState(i) == 4) {
                                int leftEdge = !isFacingLeft(i) ? frame[0] : -frame[2];
                                int rightEdge = !isFacingLeft(i) ? frame[2] : -frame[0];
                                if (ex <= -leftEdge || ex >= GameEngine.screenWidth - rightEdge) {
                                    setX(i, ex <= -leftEdge ? -leftEdge : GameEngine.screenWidth - rightEdge);
                                    if (kind == 0) {
                                        setAnimation(i, 0, 0);
                                    } else {
                                        setAnimation(i, 6, getDirection(i) == 0 ? 180 : 0);
                                    }
                                }
                            } else if (kind == 7 && getState(i) == 0) {
                                // A rising hook is held no higher than 8 px below its target
                                // pickup.
                                int targetY = getY(findEntityByTarget(targetId));
                                if (ey < targetY + 8) {
                                    setY(i, targetY + 8);
                                }
                            } else if (kind != 0 && !MathUtil.overlaps(GameEngine.screenClip, hitBox)) {
                                if (kind == 2 || kind == 5 || kind == 6 || kind == 7) {
                                    setY(i, GameEngine.screenHeight - frame[3]);
                                } else {
                                    // Stepping i back one makes the loop increment land on the
                                    // entity that now occupies the freed slot.
                                    removeEntity(i);
                                    i--;
                                    continue;
                                }
                            }
                            // updateEntity may remove records; it returns the index this loop
                            // continues from.
                            i = updateEntity(i, delta);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 10:
                // Pause: key 5 goes back and key 6 resumes play. Each flag is cleared so one press
                // acts only once.
                if (GameEngine.keyFlags[5]) {
                    GameEngine.goBack();
                    GameEngine.keyFlags[5] = false;
                } else if (GameEngine.keyFlags[6]) {
                    GameEngine.requestState(5);
                    GameEngine.keyFlags[6] = false;
                }
                break;
        }
    }

    /**
     * Removes the first occurrence of value, or returns arr itself when value is absent.
     */
    private static byte[] removeByte(byte[] arr, byte value) {
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == value) {
                return MathUtil.splice(arr, new byte[0], i, 1);
            }
        }
        return arr;
    }

    /**
     * Runs one kind-specific step for record i. Returns i normally, or i - 1 after record i was
     * removed, so the caller's increment lands on the record that slid into its place.
     */
    private static int updateEntity(int i, int delta) {
        int kind = getKind(i);
        int state = getState(i);
        int ex = getX(i);
        int ey = getY(i);

        // A dying entity (state 5) is removed once it has been in that state for more than 3000
        // ms, unless it is the current hook target, whose uid is held in targetId.
        if (state == 5 && getHp(i) > 3000 && entities[i * 14 + 12] != targetId) {
            // The bounds are read before removal because any drop is placed at the bottom centre
            // of the removed sprite.
            int[] bounds = getBounds(i);
            removeEntity(i);
            int pickup = -1;

            // A dead kind 2 counts toward the kill goal. If it died in the upper three quarters of
            // the screen and random(1) returns 0, it drops one of the pickups from 129 upward. A
            // dead kind 3 always drops 128, which the hook turns into full health.
            if (kind == 2) {
                if (ey <= 3 * GameEngine.screenHeight / 4 && MathUtil.random(1) == 0) {
                    pickup = 129 + MathUtil.random(4);
                }
                ++kills;
            } else if (kind == 3) {
                pickup = 128;
            }

            if (pickup != -1) {
                spawnPickup(pickup, (bounds[2] + bounds[0]) / 2, bounds[3]);
            }
            return i - 1;
        }
        // spriteDef is the animation behind the current sprite; isFinished compares it with the
        // state timer.
        int spriteDef = SpriteRenderer.animationOf(getSprite(i));
        if (kind == 0) {
            // Field 13 of the player is its fire-cooldown clock in ms.
            entities[i * 14 + 13] += delta;
            // When health reaches 0 the player switches to the death state (6) once. The end of
            // that animation then requests the defeat screen.
            if (health <= 0 && state != 6) {
                setEntityState(i, SpriteRenderer.animationSprite(12), false, 6);
                return i;
            }
            if (state == 6) {
                if (SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                    setEntityState(i, SpriteRenderer.frameSprite(27), false, 6);
                    GameEngine.requestState(6);
                }
            } else if (!GameEngine.keyFlags[5]) {
                if (GameEngine.keyFlags[6]) {
                    GameEngine.requestState(10);
                    GameEngine.keyFlags[6] = false;
                } else if (hookMode) {
                    // From walking (0) or idle (1), this looks for a pickup, dying ones first and
                    // then idle ones, whose box spans the player's x from 10 px left of its left
                    // edge to 5 px short of its right edge. The first match becomes targetId and
                    // the throw animation starts; with no match, hook mode ends.
                    if (state == 0 || state == 1) {
                        boolean found = false;
                        int[] candidates = findEntities(6, 5);
                        int[] idleCandidates = findEntities(6, 0);
                        if (idleCandidates != null) {
                            if (candidates == null) {
                                candidates = idleCandidates;
                            } else {
                                candidates = MathUtil.splice(candidates, idleCandidates, candidates.length, 0);
                            }
                        }
                        if (candidates != null) {
                            for (int h = 0; h < candidates.length; h++) {
                                int[] bounds = getBounds(candidates[h]);
                                if (ex >= bounds[0] - 10 && ex < bounds[2] - 5) {
                                    targetId = entities[candidates[h] * 14 + 12];
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found) {
                            standStill();
                            setEntityState(i, SpriteRenderer.animationSprite(playerAnimation(3)), false, 2);
                        } else {
                            hookMode = false;
                        }
                    } else if (state == 2) {
                        if (SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                            setEntityState(i, SpriteRenderer.animationSprite(playerAnimation(4)), false, 3);
                            int[] bounds = getBounds(i);
                            spawnSprite(2, 107, ex + 10, ey - (bounds[3] - bounds[1]), 20, 270, 7, 0, 0, 0);
                        }
                    } else if (state == 5) {
                        if (SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                            hookMode = false;
                            standStill();
                        }
                    } else if (state == 7 && SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                        standStill();
                    }
                } else if (GameEngine.keyFlags[2]) {
                    walkLeft();
                } else if (GameEngine.keyFlags[3]) {
                    walkRight();
                } else if (GameEngine.keyFlags[4]) {
                    standStill();
                    // A shot needs the idle state (1) and a cooldown longer than waitTimes[ammo]:
                    // 600 ms with no ammo, 100 with coins, 1500 with gems. Otherwise the fire key
                    // only switches to the idle animation once the current one ends.
                    int ammo = gems > 0 ? 2 : (coins > 0 ? 1 : 0);
                    if (state == 1 && entities[i * 14 + 13] > waitTimes[ammo]) {
                        setAnimation(i, 0, 0);
                        entities[i * 14 + 13] = 0;
                        fire();
                    } else if (SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                        setEntityState(i, SpriteRenderer.animationSprite(playerAnimation(0)), false, 1);
                    }
                } else {
                    standStill();
                }
            }
        } else if (kind == 1) {
            try {
                // A shot with sprite type 2 explodes on contact; any other shot deals a plain hit.
                // Targets near the top, on the ground strip, or already hit, wounded or dying are
                // passed over. The shot is removed at its first overlap.
                boolean explosive = SpriteRenderer.spriteType(getSprite(i)) == 2;
                for (int j = 0; j < entities.length / 14; ++j) {
                    if (j == i || getKind(j) != 2 && getKind(j) != 3) continue;
                    if (getY(j) <= 20 || getY(j) >= GameEngine.screenHeight - SpriteRenderer.imageHeight(sceneLayout[1]) || getState(j) == 1 || getState(j) == 3 || getState(j) == 5)
                        continue;
                    if (MathUtil.overlaps(getBounds(i), getBounds(j))) {
                        if (explosive) {
                            explode(j, ex, ey, false);
                        } else {
                            hitEntity(j, 0, false);
                        }
                        removeEntity(i);
                        return i - 1;
                    }
                }
                // Explosive shots leave an effect behind when random(5) returns 0.
                if (explosive && MathUtil.random(5) == 0) {
                    spawnEffect(SpriteRenderer.animationSprite(35), ex, ey + 10);
                }
            } catch (Exception ignored) {}
        } else if (kind == 2) {
            // variant % 2 chooses between two animation sets, so variant 2 looks like variant 0
            // but has its own shooting delay and fires explosive shots.
            short variant = entities[i * 14 + 9];
            // A descending enemy (state 0) with zero speed resumes falling at speed 3, direction
            // 90. The stopped states 2 and 5 lose any motion they were given.
            if (state == 0 && entities[i * 14 + 7] == 0) {
                setEntityState(i, SpriteRenderer.animationSprite(13 + variant % 2), false, 0);
                setAnimation(i, 3, 90);
            } else if ((state == 2 || state == 5) && entities[i * 14 + 7] != 0) {
                setAnimation(i, 0, 0);
            }
            if (getDirection(i) == 90 && getSprite(i) != SpriteRenderer.animationSprite(13 + variant % 2)) {
                setEntityState(i, SpriteRenderer.animationSprite(13 + variant % 2), false, 0);
            }
            if (state == 0) {
                entities[i * 14 + 13] += delta;
                // The shooting delay shrinks with difficulty and level. Variant 0 (base 1000) at
                // difficulty 1, level 1 gives 1000 - 0 - 20 = 980 ms; at difficulty 3, level 10 it
                // gives 1000 - 400 - 200 = 400 ms.
                int threshold = waitTimes[4 + variant] - waitTimes[4 + variant] * (GameEngine.difficulty - 1) / 5 - waitTimes[4 + variant] * 2 * level / 100;
                // Reaching the ground strip starts the landing (state 3), moving down at speed 15.
                if (ey >= GameEngine.screenHeight - SpriteRenderer.imageHeight(sceneLayout[1])) {
                    setEntityState(i, SpriteRenderer.animationSprite(15 + variant % 2), false, 3);
                    setAnimation(i, 15, 90);
                } else if (MathUtil.random(450 - GameEngine.difficulty * 50 - level * 12) == 0) {
                    setEntityState(i, SpriteRenderer.animationSprite(25 + variant % 2), false, 8);
                    setAnimation(i, 0, 0);
                    entities[i * 14 + 13] = 0;
                    spawnProjectile(ex, ey - SpriteRenderer.spriteHeight(getSprite(i)) / 2, 90 + (ex < GameEngine.screenWidth / 2 ? -MathUtil.random(15) : MathUtil.random(15)), 0);
                } else if (entities[i * 14 + 13] >= threshold) {
                    int player = findPlayerIndex();
                    int angle = MathUtil.angle(ex, ey, getX(player), getY(player));
                    if (angle == 0) {
                        angle = 90;
                    }
                    if (variant == 2) {
                        spawnShot(SpriteRenderer.animationSprite(36), 10, angle, ex + 3, ey - 10, 4);
                    } else {
                        spawnShot(33, 10, angle, ex + 3, ey - 10, 4);
                    }
                    // Variant 1 sometimes sets its clock 150 ms short of the threshold, so it
                    // fires again 150 ms later. Other variants restart from 0.
                    entities[i * 14 + 13] = (short) (variant == 1 && MathUtil.random(2) == 0 ? threshold - 150 : 0);
                }
            } else {
                // At the end of a hit animation, a plain hit (1) leaves the enemy wounded (2) when
                // random(1) is not 0 and kills it otherwise. A fatal hit (6) always kills,
                // freezing the last frame of the animation in state 5.
                if ((state == 1 || state == 6) && SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                    if (state != 6 && MathUtil.random(1) != 0) {
                        setEntityState(i, SpriteRenderer.animationSprite(21 + variant % 2), isFacingLeft(i), 2);
                    } else {
                        setEntityState(i, SpriteRenderer.frameSprite(SpriteRenderer.firstFrame(spriteDef) + SpriteRenderer.frameCount(spriteDef) - 1), isFacingLeft(i), 5);
                    }
                    return i;
                }

                if (state == 2) {
                    // A wounded enemy dies after 5000 ms unless it is revived first. Until then it
                    // may call one kind 3 helper from a random screen edge, and only when no
                    // helper already carries its uid in field 9.
                    if (getHp(i) > 5000) {
                        int animation = 23 + variant % 2;
                        setEntityState(i, SpriteRenderer.frameSprite(SpriteRenderer.firstFrame(animation) + SpriteRenderer.frameCount(animation) - 1), isFacingLeft(i), 5);
                    } else if (MathUtil.random(50) == 0) {
                        boolean hasChild = false;
                        for (int j = 0; j < entities.length / 14; ++j) {
                            if (getKind(j) != 3 || entities[j * 14 + 9] != entities[i * 14 + 12]) continue;
                            hasChild = true;
                        }
                        if (!hasChild) {
                            int[] spawnBounds = SpriteRenderer.spriteBounds(SpriteRenderer.animationSprite(27));
                            int side = MathUtil.random(1);
                            int angle = side == 1 ? 0 : 180;
                            int spawnX = side == 1 ? -spawnBounds[2] + 1 : GameEngine.screenWidth + spawnBounds[0] - 1;
                            spawnSprite(0, SpriteRenderer.animationSprite(27), spawnX, ey, 3, angle, 3, 0, entities[i * 14 + 12], side);
                        }
                    }
                } else if (state == 3) {
                    // Landing ends when the animation finishes or the sprite reaches the bottom.
                    // The enemy is pinned to the bottom edge, stopped, and starts stalking (4),
                    // facing set from which side of the player it is on.
                    if (SpriteRenderer.isFinished(spriteDef, getHp(i)) || ey >= GameEngine.screenHeight) {
                        entities[i * 14 + 2] = (short) GameEngine.screenHeight;
                        entities[i * 14 + 7] = 0;
                        setEntityState(i, SpriteRenderer.animationSprite(17 + variant % 2), ex < getX(findPlayerIndex()), 4);
                    }
                } else if (state == 4) {
                    // Stalking keeps the player at the animation's offset distance. Within 3 px of
                    // it the melee (7) starts; otherwise the enemy walks toward the player when
                    // too far and away when too close. With range 30 and dist 20, 20 < 27, so it
                    // backs off.
                    int player = findPlayerIndex();
                    setFacing(i, ex < getX(player));
                    int dist = !isFacingLeft(i) ? ex - getX(player) : getX(player) - ex;
                    int range = SpriteRenderer.animationOffset(spriteDef);
                    if (dist >= range - 3 && dist <= range + 3) {
                        entities[i * 14 + 7] = 0;
                        setEntityState(i, SpriteRenderer.animationSprite(19 + variant % 2), ex < getX(player), 7);
                    } else if (entities[i * 14 + 7] == 0) {
                        int dir = ex < getX(player) ? 0 : 180;
                        if (dist < range - 3) {
                            dir = dir == 0 ? 180 : 0;
                        }
                        setAnimation(i, 6, dir);
                    }
                } else if (state == 7) {
                    int player = findPlayerIndex();
                    int dist = !isFacingLeft(i) ? ex - getX(player) : getX(player) - ex;
                    int range = SpriteRenderer.animationOffset(spriteDef);
                    // The melee lasts while the distance stays within 5 px of range. That band is
                    // wider than the 3 px entry band, so a 4 px drift does not end it. Each
                    // completed swing restarts the timer and deals 25 damage before takeDamage
                    // scaling.
                    if (dist < range - 5 || dist > range + 5) {
                        setEntityState(i, SpriteRenderer.animationSprite(17 + variant % 2), ex < getX(player), 4);
                        int dir = ex < getX(player) ? 0 : 180;
                        if (dist < range - 3) {
                            dir = dir == 0 ? 180 : 0;
                        }
                        setAnimation(i, 6, dir);
                    } else if (SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                        clearHp(i);
                        takeDamage(25);
                    }
                } else if (state == 8) {
                    // After dropping a bomb, the enemy resumes falling.
                    if (SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                        setEntityState(i, SpriteRenderer.animationSprite(13 + variant % 2), false, 0);
                        setAnimation(i, 3, 90);
                    }
                }
            }
        } else if (kind == 3) {
            // Field 9 holds the uid of the wounded enemy this helper was called for. The parent is
            // found only while it is still wounded (state 2); otherwise parentIndex stays -1.
            int parentIndex = -1;
            if (entities[i * 14 + 9] != 0) {
                for (int j = 0; j < entities.length / 14; ++j) {
                    if (getState(j) != 2 || entities[j * 14 + 12] != entities[i * 14 + 9]) continue;
                    parentIndex = j;
                    break;
                }
            }
            if (state == 0) {
                // Within 15 px of the parent's x + 10, the helper stops and plays its rescue
                // animation (state 1).
                if (parentIndex != -1 && MathUtil.abs(entities[parentIndex * 14 + 1] + 10 - ex) < 15) {
                    entities[i * 14 + 7] = 0;
                    setEntityState(i, SpriteRenderer.animationSprite(28), isFacingLeft(i), 1);
                }
            } else if (state == 1) {
                // When the rescue ends, the parent, if still wounded, gets an effect and returns
                // to the falling state. The helper then walks off left or right at speed 3 with
                // field 9 cleared, so it is tied to no one.
                if (SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                    if (parentIndex != -1) {
                        spawnEffect(SpriteRenderer.animationSprite(29), entities[parentIndex * 14 + 1], entities[parentIndex * 14 + 2]);
                        setEntityState(parentIndex, SpriteRenderer.animationSprite(13 + entities[parentIndex * 14 + 9]), false, 0);
                        setAnimation(parentIndex, 3, 90);
                    }
                    boolean faceLeft = MathUtil.random(1) == 0;
                    setEntityState(i, SpriteRenderer.animationSprite(27), faceLeft, 2);
                    setAnimation(i, 3, faceLeft ? 0 : 180);
                    entities[i * 14 + 9] = 0;
                }
            } else if (state == 3 && SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                // A helper that was hit (state 3) freezes on frame 95 in the dying state.
                entities[i * 14 + 7] = 0;
                setEntityState(i, SpriteRenderer.frameSprite(95), isFacingLeft(i), 5);
            }
        } else if (kind == 4) {
            // Enemy shots only strike a player who is not walking, since walkLeft and walkRight
            // set state 0. Explosive shots explode at the shot with hurtsWalkingPlayer set; others
            // deal 15.
            boolean explosive = SpriteRenderer.spriteType(getSprite(i)) == 2;
            int player = findPlayerIndex();
            if (getState(player) != 0 && MathUtil.overlaps(getBounds(i), getBounds(player))) {
                if (explosive) {
                    explode(0, ex, ey, true);
                } else {
                    hitEntity(0, 15, false);
                }
                removeEntity(i);
                i--;
            }
            if (explosive && MathUtil.random(5) == 0) {
                spawnEffect(SpriteRenderer.animationSprite(35), ex, ey - 10);
            }
        } else if (kind == 5) {
            // Bombs: 0 falls, 1 rests on the ground, 2 rises after being kicked, 3 stops in the
            // air. The fuse is the state timer, which setEntityState would zero, so it is saved
            // and restored, and the sprite is kept inside the screen vertically. At 5000 ms the
            // bomb explodes, hurting a walking player only if it was resting.
            int halfHeight = SpriteRenderer.spriteHeight(getSprite(i));
            if (state == 0 && ey >= GameEngine.screenHeight - halfHeight / 2 - 3 || state == 2 && (ey <= halfHeight / 2 + 20 || ey < GameEngine.screenHeight * 2 / 3 && MathUtil.random(15) == 0)) {
                int savedHp = getHp(i);
                setEntityState(i, SpriteRenderer.frameSprite(106), false, state == 0 ? 1 : 3);
                setAnimation(i, 0, 0);
                setHp(i, savedHp);
                if (ey < halfHeight / 2) {
                    setY(i, halfHeight / 2);
                } else if (ey > GameEngine.screenHeight - halfHeight / 2) {
                    setY(i, GameEngine.screenHeight - halfHeight / 2);
                }
            }
            if (getHp(i) >= 5000) {
                explode(-1, ex, ey, state == 1);
                removeEntity(i);
                return i - 1;
            }
        } else if (kind == 6) {
            // A pickup lies for 1000 ms and then enters state 5. There it blinks from its 1000th
            // ms and is removed after 3000 ms, unless it is the hook target.
            if (state == 0 && getHp(i) > 1000) {
                setEntityState(i, getSprite(i), isFacingLeft(i), 5);
            }
        } else if (kind == 7) {
            // If a rising hook's target is gone, hook mode ends and the hook removes itself. Once
            // the hook reaches 8 px below the pickup, both turn downward at speed 20, the pickup
            // in state 4 and the hook in state 1.
            if (state == 0) {
                int targetIndex = findEntityByTarget(targetId);
                if (targetIndex == -1) {
                    hookMode = false;
                    standStill();
                    removeEntity(i);
                    return i - 1;
                }
                if (ey <= getY(targetIndex) + 8) {
                    setEntityState(targetIndex, getSprite(targetIndex), false, 4);
                    setAnimation(targetIndex, 20, 90);
                    setEntityState(i, getSprite(i), false, 1);
                    setAnimation(i, 20, 90);
                }
            } else if (state == 1) {
                int player = findPlayerIndex();
                int[] bounds = getBounds(player);
                // Once the hook is a third of the way down the player's box, the catch plays and
                // the reward is picked by the pickup's sprite minus 128. 128 restores full health,
                // 129 adds 30 coins and 130 adds 5 gems. 131 adds 3 gems or 20 coins, depending on
                // the ammo held. 132 launches a kind 8 from the right edge, and 133 adds 3 keys.
                if (ey >= (2 * bounds[1] + bounds[3]) / 3) {
                    setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(5)), false, 5);
                    int targetIndex = findEntityByTarget(targetId);
                    switch (getSprite(targetIndex) - 128) {
                        case 0:
                            health = maxHealth;
                            break;
                        case 1:
                            coins += 30;
                            break;
                        case 2:
                            gems += 5;
                            break;
                        case 3:
                            if (gems > 0) {
                                gems += 3;
                            } else if (coins > 0) {
                                coins += 20;
                            }
                            break;
                        case 4: {
                            int bx = GameEngine.screenWidth - SpriteRenderer.frameBounds(109)[0] - 1;
                            int by = GameEngine.screenHeight / 4 + MathUtil.random(GameEngine.screenHeight / 4);
                            int angle = 180 + MathUtil.random(10) - MathUtil.random(10);
                            spawnSprite(2, SpriteRenderer.frameSprite(109), bx, by, 5, angle, 8, 0, 0, 0);
                            break;
                        }
                        case 5:
                            keys += 3;
                            break;
                    }
                    removeEntity(targetIndex);
                    // Removing the pickup first shifts the hook down one index when it sat after
                    // the pickup. i follows it so the hook itself is removed, then drops once more
                    // for the caller.
                    if (i > targetIndex) {
                        --i;
                    }
                    removeEntity(i);
                    score += 35;
                    i--;
                }
            }
        } else if (kind == 8) {
            // Once its left edge is 20 px inside the screen, a kind 8 switches to frame 109 in
            // state 1 and releases one kind 10 with its own speed and direction; state 1 blocks a
            // second release. Random explosions are set off to its right, with struck -1 so none
            // is singled out.
            if (getState(i) == 0 && getBounds(i)[0] + 20 < GameEngine.screenWidth) {
                setEntityState(i, SpriteRenderer.frameSprite(109), false, 1);
                spawnSprite(2, SpriteRenderer.frameSprite(110), getX(i) + 20, getY(i) + 40, getStep(i), getDirection(i), 10, 0, 0, 0);
            }
            if (MathUtil.random(10) == 0) {
                explode(-1, getBounds(i)[2] + MathUtil.random(GameEngine.screenWidth / 3), ey + MathUtil.random(GameEngine.screenHeight / 3) - MathUtil.random(GameEngine.screenHeight / 3), false);
            }
        } else if (kind == 9) {
            // Effects remove themselves when their animation finishes.
            if (SpriteRenderer.isFinished(spriteDef, getHp(i))) {
                removeEntity(i);
                return i - 1;
            }
        }
        return i;
    }

    /**
     * Dying records ignore hits. A wounded kind 2 dies at once; any other kind 2 plays its hit
     * animation as fatal (6) or plain (1), stops, and scores 20 for variant 0 or 30 otherwise. A
     * kind 3 not already hit scores 10. The player takes the damage, and other kinds are
     * untouched.
     */
    private static void hitEntity(int i, int damage, boolean fatal) {
        int state = getState(i);
        if (state == 5) {
            return;
        }

        if (getKind(i) == 2) {
            short variant = entities[i * 14 + 9];
            if (state == 2) {
                int animation = 23 + variant % 2;
                setEntityState(i, SpriteRenderer.frameSprite(SpriteRenderer.firstFrame(animation) + SpriteRenderer.frameCount(animation) - 1), isFacingLeft(i), 5);
            } else {
                setEntityState(i, SpriteRenderer.animationSprite(23 + variant % 2), isFacingLeft(i), fatal ? 6 : 1);
            }
            setAnimation(i, 0, 0);
            score += variant == 0 ? 20 : 30;
        } else if (getKind(i) == 3 && state != 3) {
            setEntityState(i, SpriteRenderer.animationSprite(32), false, 3);
            setAnimation(i, 0, 0);
            score += 10;
        } else if (getKind(i) == 0) {
            takeDamage(damage);
        }
    }

    /**
     * Spawns the blast effect, shakes the screen and hits each player, kind 2 and kind 3 within a
     * quarter screen of (ax, ay) on both axes, sparing a landing kind 2 (state 3). On a 240x320
     * screen, a player 20 px and 30 px away takes (60 - 20 + 80 - 30) * 2 = 180 before takeDamage
     * scaling.
     */
    private static void explode(int struck, int ax, int ay, boolean hurtsWalkingPlayer) {
        spawnEffect(SpriteRenderer.animationSprite(31), ax, ay);
        startShake();
        for (int j = 0; j < entities.length / 14; ++j) {
            int kind = getKind(j);
            int state = getState(j);
            if (kind == 0 || kind == 2 || kind == 3) {
                int ex = getX(j);
                int ey = getY(j);
                if (MathUtil.abs(ax - ex) < GameEngine.screenWidth / 4 && MathUtil.abs(ay - ey) < GameEngine.screenHeight / 4) {
                    int damage = 0;
                    // An explosion hurts a walking player (state 0) only if hurtsWalkingPlayer is
                    // set. Damage is twice the sum of the distances left inside a quarter-screen box.
                    if (kind == 0 && (getState(j) != 0 || hurtsWalkingPlayer)) {
                        damage = (GameEngine.screenWidth / 4 - MathUtil.abs(ax - ex) + (GameEngine.screenHeight / 4 - MathUtil.abs(ay - ey))) * 2;
                    }
                    if (kind != 2 || state != 3) {
                        // The hit is fatal for the one struck, those on the ground strip and all
                        // soldiers: state 6 kills a soldier for sure, where a plain hit (state 1)
                        // leaves it wounded half the time.
                        hitEntity(j, damage, j == struck || getY(j) >= GameEngine.screenHeight - SpriteRenderer.imageHeight(sceneLayout[1]) || kind == 2);
                    }
                }
            }
        }
    }

    private static void startShake() {
        shakeTimer = 0;
    }

    /**
     * Collects the indices of records with the given kind and state, up to 100. Returns null
     * rather than an empty array when none match, so callers test for null.
     */
    private static int[] findEntities(int kind, int state) {
        int[] tmp = new int[100];
        int count = 0;
        for (int j = 0; j < entities.length / 14; ++j) {
            if (getKind(j) == kind && getState(j) == state) {
                tmp[count++] = j;
            }
        }
        if (count == 0) return null;
        return MathUtil.truncate(tmp, count);
    }

    /**
     * Moves record i by speed * delta, scaled by MathUtil.cos and sin of its direction, in
     * thousandths of a pixel. Whole pixels go into x and y, and the remainder goes back into the
     * sub-pixel fields, so slow motion still adds up over frames. Speed 0 leaves the position
     * unchanged.
     */
    private static void moveEntity(int i, int delta) {
        // The low 6 bits hold the speed (0 to 63) and the rest the direction in degrees: 6 | 180
        // << 6 = 11526, which unpacks to 6 and 180.
        int speed = entities[i * 14 + 7] & 0x3F;
        int dir = entities[i * 14 + 7] >> 6;
        int d = speed * delta;
        int ox = entities[i * 14 + 3] + d * MathUtil.cos(dir) / 1000;
        int oy = entities[i * 14 + 4] + d * MathUtil.sin(dir) / 1000;
        entities[i * 14 + 1] = (short) (entities[i * 14 + 1] + ox / 1000);
        entities[i * 14 + 2] = (short) (entities[i * 14 + 2] + oy / 1000);
        entities[i * 14 + 3] = (short) (ox % 1000);
        entities[i * 14 + 4] = (short) (oy % 1000);
    }

    private static void walkLeft() {
        int player = findPlayerIndex();
        // Walking left is direction 180 at speed 6, and walking right (walkRight) is direction
        // 0.
        entities[player * 14 + 7] = (short) (6 | 180 << 6);
        setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(1)), false, 0);
    }

    private static void walkRight() {
        int player = findPlayerIndex();
        setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(1)), true, 0);
        entities[player * 14 + 7] = (short) (6 | 0 << 6);
    }

    /**
     * Always stops the player, but switches to the idle animation only after the current animation
     * finishes, so a shot or catch plays out.
     */
    private static void standStill() {
        int player = findPlayerIndex();
        if (SpriteRenderer.isFinished(SpriteRenderer.animationOf(getSprite(player)), getHp(player))) {
            setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(0)), false, 1);
        }
        entities[player * 14 + 7] = 0;
    }

    /**
     * The fire key acts in priority order. First, a random enemy in melee (kind 2, state 7) is
     * countered with a fatal hit for 20 points. Failing that, a resting bomb within 15 px on both
     * axes is kicked upward at speed 15, keeping its fuse. Otherwise a shot goes up at 270 degrees
     * give or take 10: explosive at speed 7 with gems, speed 13 with coins, speed 10 with neither.
     * The gem or coin shot costs one unit.
     */
    private static void fire() {
        try {
            int[] found;
            int player = findPlayerIndex();
            int px = getX(player);
            int py = getY(player);
            int playerHeight = SpriteRenderer.spriteHeight(getSprite(player));
            boolean shoot = true;
            if ((found = findEntities(2, 7)) != null && found.length > 0) {
                int attacker = found[MathUtil.random(found.length - 1)];
                setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(6)), getX(attacker) < getX(player), 1);
                setEntityState(attacker, SpriteRenderer.animationSprite(23 + entities[attacker * 14 + 9] % 2), isFacingLeft(attacker), 6);
                setAnimation(attacker, 0, 0);
                shoot = false;
                score += 20;
            }
            if (shoot && (found = findEntities(5, 1)) != null && found.length > 0) {
                for (int k = 0; k < found.length; k++) {
                    int target = found[k];
                    int tx = getX(target);
                    int ty = getY(target);
                    if (MathUtil.abs(px - tx) < 15 && MathUtil.abs(py - ty) < 15) {
                        int savedHp = getHp(target);
                        setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(7)), false, 7);
                        setEntityState(target, SpriteRenderer.animationSprite(33), false, 2);
                        setAnimation(target, 15, 270 + MathUtil.random(10) - MathUtil.random(10));
                        setHp(target, savedHp);
                        shoot = false;
                        break;
                    }
                }
            }
            if (!shoot) return;

            int angle = 270 + MathUtil.random(10) - MathUtil.random(10);
            int bx = px + 6;
            int by = py - playerHeight;
            setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(2)), false, 1);
            if (gems > 0) {
                spawnShot(SpriteRenderer.animationSprite(34), 7, angle, bx, by, 1);
                --gems;
            } else if (coins > 0) {
                spawnShot(32, 13, angle, bx - 4, by, 1);
                --coins;
            } else {
                spawnShot(32, 10, angle, bx, by, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Raises the damage by (difficulty - 1) / 5 and by 3% per level, each part rounded down: 25 at
     * difficulty 3, level 10 becomes 25 + 10 + 7 = 42. No damage is taken while invincible.
     */
    private static void takeDamage(int amount) {
        if (invincible) return;
        health -= amount + amount * (GameEngine.difficulty - 1) / 5 + amount * level * 3 / 100;
    }

    /**
     * Maps an action to an animation. Actions 0 (idle), 1 (walk) and 2 (shoot) each have three
     * variants picked by ammo; walking with coins is 7. Actions 3 to 5 are the hook throw, launch
     * and catch, 6 is the melee counter, and any other action gives 37.
     */
    private static int playerAnimation(int action) {
        // The player's animation set changes with the ammo held: gems take priority over coins.
        int ammo = gems > 0 ? 2 : (coins > 0 ? 1 : 0);
        if (action == 0) return 0 + ammo;
        if (action == 1) return 6 + ammo;
        if (action == 2) return 3 + ammo;
        if (action == 3) return 9;
        if (action == 4) return 10;
        if (action == 5) return 11;
        if (action == 6) return 30;
        return 37;
    }

    /**
     * Linear search by uid in field 12; returns -1 when no record has it, which the hook uses to
     * give up.
     */
    private static int findEntityByTarget(int targetId) {
        for (int j = 0; j < entities.length / 14; ++j) {
            if (entities[j * 14 + 12] == targetId) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Record 0 is taken as the player; startLevel creates it as the first record of the level.
     */
    private static int findPlayerIndex() {
        return 0;
    }

    /**
     * Absolute box [left, top, right, bottom] built from the sprite's relative bounds; null if
     * SpriteRenderer throws.
     */
    private static int[] getBounds(int i) {
        int sprite = getSprite(i);
        try {
            int x = getX(i);
            int y = getY(i);
            int[] offsets = SpriteRenderer.spriteBounds(sprite);
            return new int[]{x + offsets[0], y + offsets[1], x + offsets[2], y + offsets[3]};
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static int getKind(int i) {
        return entities[i * 14 + 8] & 0xFF;
    }

    /**
     * The state is the high byte of field 8 and the kind is its low byte.
     */
    private static int getState(int i) {
        return entities[i * 14 + 8] >> 8;
    }

    /**
     * Rebuilds an int from two shorts, masking the low half to stop sign extension: 70000 is
     * stored as 4464 and 1. This value is the state timer and animation clock described above.
     */
    private static int getHp(int i) {
        return (entities[i * 14 + 5] & 0xFFFF) | (entities[i * 14 + 6] << 16);
    }

    private static int getSprite(int i) {
        return entities[i * 14 + 0];
    }

    private static int getX(int i) {
        return entities[i * 14 + 1];
    }

    private static int getY(int i) {
        return entities[i * 14 + 2];
    }

    private static int getStep(int i) {
        return entities[i * 14 + 7] & 0x3F;
    }

    private static int getDirection(int i) {
        return entities[i * 14 + 7] >> 6;
    }

    private static void setX(int i, int x) {
        entities[i * 14 + 1] = (short) x;
    }

    private static void setY(int i, int y) {
        entities[i * 14 + 2] = (short) y;
    }

    private static void setHp(int i, int hp) {
        entities[i * 14 + 5] = (short) (hp & 0xFFFF);
        entities[i * 14 + 6] = (short) (hp >> 16);
    }

    private static boolean isFacingLeft(int i) {
        return entities[i * 14 + 10] == 1;
    }

    private static void setFacing(int i, boolean facingLeft) {
        entities[i * 14 + 10] = (short) (facingLeft ? 1 : 0);
    }

    private static void clearHp(int i) {
        entities[i * 14 + 5] = 0;
        entities[i * 14 + 6] = 0;
    }

    /**
     * Appends a moving record; kind 1 is a player shot and kind 4 an enemy shot.
     */
    private static void spawnShot(int sprite, int step, int direction, int x, int y, int kind) {
        spawnSprite(2, sprite, x, y, step, direction, kind, 0, 0, 0);
    }

    /**
     * Appends a kind 5 bomb with its state packed into the kind's high byte. The 1 key launches
     * one already rising (2); enemies drop them falling (0).
     */
    private static void spawnProjectile(int x, int y, int angle, int state) {
        spawnSprite(2, SpriteRenderer.animationSprite(33), x, y, 15, angle, 5 | (state << 8), 0, 0, 0);
    }

    /**
     * A pickup is a motionless kind 6 record, inserted through mode 0.
     */
    private static void spawnPickup(int sprite, int x, int y) {
        spawnSprite(0, sprite, x, y, 0, 0, 6, 0, 0, 0);
    }

    /**
     * Places the enemy at the top of the screen in one of ten columns, x = 20 + slot * (width -
     * 40) / 10, falling (90) at speed 3. The slot goes to field 11 and the variant to field 9.
     */
    private static void spawnEnemy(int slot, int variant) {
        spawnSprite(0, SpriteRenderer.animationSprite(13 + variant % 2), 20 + slot * (GameEngine.screenWidth - 40) / 10, 1, 3, 90, 2, slot, variant, 0);
    }

    /**
     * Refuses when 10 or more records exist. Otherwise it drops from columns 1 to 9 every column a
     * kind 2 occupies, working back from x: on a 240-wide screen, column 3 is at 80 and (80 - 20)
     * / 20 = 3. The variant comes from a roll against the level weights; at level 1 (80, 15), a
     * roll under 80 gives 0, under 95 gives 1, and anything else gives 2.
     */
    private static boolean trySpawnWave() {
        if (entities.length / 14 >= 10) return false;
        byte[] available = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        for (int j = 0; j < entities.length / 14; ++j) {
            if (getKind(j) == 2) {
                available = removeByte(available, (byte) ((getX(j) - 20) / ((GameEngine.screenWidth - 40) / 10)));
            }
        }
        int roll = MathUtil.random(100);
        int variant = 2;
        short weightA = levelTable[(level - 1) * 6 + 3];
        short weightB = levelTable[(level - 1) * 6 + 4];
        if (roll < weightA) {
            variant = 0;
        } else if (roll < weightA + weightB) {
            variant = 1;
        }
        spawnEnemy(available[MathUtil.random(available.length - 1)], variant);
        return true;
    }

    /**
     * Builds a 14-short record with zeroed sub-pixel, timer and counter fields and a random uid;
     * kind may carry a state in its high byte. Mode 0 inserts it at the index
     * MathUtil.randomMultiple returns, and any other mode appends it. Drawing order comes from
     * sortedEntityOrder, not from array order.
     */
    private static void spawnSprite(int mode, int sprite, int x, int y, int step, int direction, int kind, int slot, int variant, int facing) {
        if (entities == null) {
            entities = new short[0];
        }
        int index = (mode == 0) ? MathUtil.randomMultiple(entities.length, 14) : entities.length;
        short uid = (short) MathUtil.random(65535);
        entities = MathUtil.splice(entities, new short[]{(short) sprite, (short) x, (short) y, 0, 0, 0, 0, (short) (step | (direction << 6)), (short) kind, (short) variant, (short) facing, (short) slot, uid, 0}, index, 0);
    }

    /**
     * Sets the sprite and facing, zeroes the state timer, and sets the state unless it is -1. For
     * the player, a request matching the current sprite, state and facing is ignored. walkLeft,
     * walkRight and standStill call this every frame, and a reset each time would keep restarting
     * the animation. Callers that need the timer save and restore it.
     */
    private static void setEntityState(int i, int sprite, boolean facingLeft, int state) {
        if (entities == null) return;
        if (entities.length < i * 14) return;

        if (i == 0 && getSprite(i) == sprite && getState(i) == state && isFacingLeft(i) == facingLeft)
            return;

        entities[i * 14 + 0] = (short) sprite;
        entities[i * 14 + 10] = (short) (facingLeft ? 1 : 0);
        entities[i * 14 + 5] = 0;
        entities[i * 14 + 6] = 0;
        if (state != -1) {
            entities[i * 14 + 8] = (short) ((entities[i * 14 + 8] & 0xFF) | (state << 8));
        }
    }

    /**
     * Writes the packed speed and direction into field 7: speed 15, direction 90 gives 15 | 5760 =
     * 5775.
     */
    private static void setAnimation(int i, int step, int direction) {
        entities[i * 14 + 7] = (short) (step | (direction << 6));
    }

    /**
     * Cuts the 14 shorts of record i, shifting every later record down one index, which is why
     * callers step their loop index back.
     */
    private static void removeEntity(int i) {
        entities = MathUtil.splice(entities, new short[0], i * 14, 14);
    }

    private static void spawnEffect(int sprite, int x, int y) {
        spawnSprite(2, sprite, x, y, 0, 0, 9, 0, 0, 0);
    }

    /**
     * Paints the static scene into the shared background image, which renderScene then copies each
     * frame. On first use it draws sprite indices from 0 upward until a call throws. It then draws
     * seven theme tiles from 34 or 41 over the whole screen, the ground row along the bottom, and
     * the decorations with anchor 3.
     */
    private static void drawBackground() {
        if (!imagesLoaded) {
            imagesLoaded = true;
            int idx = 0;
            try {
                while (true) {
                    SpriteRenderer.drawSprite(GameEngine.backgroundGraphics, idx++, 0, 0, 20, GameEngine.screenClip, false);
                }
            } catch (Exception ignored) {}
        }
        drawTiledArea(GameEngine.backgroundGraphics, sceneLayout[0] == 0 ? 34 : 41, 7, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        int ground = sceneLayout[1];
        drawSpriteRow(GameEngine.backgroundGraphics, ground, 0, GameEngine.screenHeight - SpriteRenderer.imageHeight(ground), GameEngine.screenWidth, 0);
        int count = sceneLayout[3];
        for (int k = 0; k < count; k++) {
            SpriteRenderer.drawSprite(GameEngine.backgroundGraphics, sceneLayout[4 + k * 3], sceneLayout[4 + k * 3 + 1], sceneLayout[4 + k * 3 + 2], 3, GameEngine.screenClip, false);
        }
    }

    /**
     * Covers the rectangle with tiles, rounding the columns and rows up and cycling through seq
     * consecutive sprites from sprite. The tile size comes from sprite 34: a 240-wide area with
     * 64-px tiles needs 240 / 64 = 3 columns plus one for the remainder.
     */
    private static void drawTiledArea(Graphics g, int sprite, int seq, int x, int y, int width, int height) {
        short tileW = SpriteRenderer.imageWidth(34);
        short tileH = SpriteRenderer.imageHeight(34);
        int cols = width / tileW;
        int rows = height / tileH;
        if (width > cols * tileW) cols++;
        if (height > rows * tileH) rows++;
        int seqIndex = 0;
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                SpriteRenderer.drawSprite(g, sprite + seqIndex, x + c * tileW, y + r * tileH, 20, GameEngine.screenClip, false);
                seqIndex = seqIndex < seq - 1 ? seqIndex + 1 : 0;
            }
        }
    }

    /**
     * Draws a row of one tile aligned to originX, counting tiles back to x and forward to width,
     * each count rounded up. With x and originX 0, width 240 and 64-px tiles, it draws (240 + 63)
     * / 64 = 4 tiles from 0.
     */
    private static void drawSpriteRow(Graphics g, int sprite, int x, int y, int width, int originX) {
        if (sprite == -1) return;
        short tileW = SpriteRenderer.imageWidth(sprite);
        short tileH = SpriteRenderer.imageHeight(sprite);
        SpriteRenderer.setClip(g, new int[]{x, y, width + tileW, y + tileH});
        int startCount = (originX - x + tileW - 1) / tileW;
        int endCount = (width - (originX - x) + tileW - 1) / tileW;
        int startX = originX - startCount * tileW;
        int total = startCount + endCount;
        for (int k = 0; k < total; k++) {
            SpriteRenderer.drawSprite(g, sprite, startX, y, 20, GameEngine.screenClip, false);
            startX += tileW;
        }
    }

    /**
     * Stacks tiles downward from y - offsetY, clipped to the column [x, y, x + tileW, y + height].
     * The row count is rounded up so the last partial tile is covered.
     */
    private static void drawTiledColumn(Graphics g, int sprite, int x, int y, int height, int offsetY) {
        if (sprite == -1) return;
        short tileW = SpriteRenderer.imageWidth(sprite);
        short tileH = SpriteRenderer.imageHeight(sprite);
        int[] area = new int[]{x, y, x + tileW, y + height};
        int rows = (y - offsetY + height + tileH - 1) / tileH;
        int rowY = y - offsetY;
        for (int k = 0; k < rows; k++) {
            SpriteRenderer.drawSprite(g, sprite, x, rowY, 20, area, false);
            rowY += tileH;
        }
    }

    /**
     * Starts a run at level 1 with level and run totals zeroed; startLevel resets health and ammo.
     */
    private static void resetStats() {
        level = 1;
        kills = 0;
        elapsedMillis = 0L;
        score = 0;
        totalKills = 0;
        totalTime = 0L;
        totalScore = 0;
    }

    /**
     * Clamps the level to the table and picks a theme. It places screenHeight / 64 plus a random
     * number of extra decorations, redrawing sprite and position for any that would overlap one
     * already placed. It then resets health to 1000, ammo, counters and score. The record array is
     * rebuilt with only the player, just off the left edge at the bottom and walking right at
     * speed 6; the walk-in state stops it at mid-screen.
     */
    private static void startLevel() {
        if (level >= levelTable.length / 6) {
            level = levelTable.length / 6;
        }
        int theme = MathUtil.random(1);
        int decorCount = GameEngine.screenHeight / 64 + MathUtil.random(GameEngine.screenHeight / 64);
        sceneLayout = new int[4 + decorCount * 3];
        sceneLayout[0] = theme;
        sceneLayout[3] = decorCount;
        int firstDecor, decorRange, groundTile;
        if (sceneLayout[0] == 0) {
            firstDecor = 2;
            decorRange = 16;
            groundTile = 0;
        } else {
            firstDecor = 18;
            decorRange = 14;
            groundTile = 1;
        }
        sceneLayout[1] = groundTile;
        int placed = 0;
        outer:
        while (placed < decorCount) {
            int sprite = firstDecor + MathUtil.random(decorRange - 1);
            int px = 10 + MathUtil.random(GameEngine.screenWidth - 20);
            int py = 10 + MathUtil.random(GameEngine.screenHeight - 10 - SpriteRenderer.imageHeight(groundTile) - 10);
            int[] box = SpriteRenderer.boxAt(sprite, px, py);
            for (int p = 0; p < placed; p++) {
                if (MathUtil.overlaps(box, SpriteRenderer.boxAt(sceneLayout[4 + p * 3], sceneLayout[4 + p * 3 + 1], sceneLayout[4 + p * 3 + 2]))) {
                    continue outer;
                }
            }
            sceneLayout[4 + placed * 3] = sprite;
            sceneLayout[4 + placed * 3 + 1] = px;
            sceneLayout[4 + placed * 3 + 2] = py;
            placed++;
        }
        maxHealth = 1000;
        health = maxHealth;
        resetItems();
        entities = null;
        int walk = playerAnimation(1);
        spawnSprite(0, SpriteRenderer.animationSprite(walk), -SpriteRenderer.animationOffset(walk) + 1, GameEngine.screenHeight, 6, 0, 0, 0, -1, 1);
        elapsedMillis = 0L;
        kills = 0;
        spawnTimer = 0;
        waveCount = 0;
        score = 0;
    }

    private static void resetItems() {
        hookMode = false;
        coins = 0;
        gems = 0;
        keys = 0;
    }

    /**
     * Adds the level's kills, time and score to the run totals that saveGame stores and stops the
     * shake. It requests the final screen (9) after the last table row, or otherwise the
     * level-complete screen (8).
     */
    private static void endLevel() {
        shakeTimer = -1;
        shakeY = 0;
        shakeX = 0;
        totalKills += kills;
        totalTime += elapsedMillis;
        totalScore += score;
        if (level >= levelTable.length / 6) {
            GameEngine.requestState(9);
        } else {
            GameEngine.requestState(8);
        }
    }

    public final void onPointerMoved(int dx) {
        if (dx == 0) {
            GameEngine.pulse(25);
        }
    }

    /**
     * Keys 48 to 63 shift their low nibble into cheatInput, so only the last eight such keys
     * count. A match with cheatCodes then applies its effect: full health, level complete, toggled
     * invincibility, or 100 coins, 10 gems and 5 keys. Any other key clears the sequence.
     */
    public final void onKeyPressed(int key) {
        if ((key >> 4) == 3) {
            cheatInput = (cheatInput << 4) + (key & 15);
            for (int j = 0; j < cheatCodes.length; j++) {
                if (cheatInput == cheatCodes[j]) {
                    switch (j) {
                        case 0:
                            health = maxHealth;
                            break;
                        case 1:
                            GameEngine.requestState(8);
                            break;
                        case 2:
                            invincible = !invincible;
                            break;
                        case 3:
                            coins += 100;
                            gems += 10;
                            keys += 5;
                            break;
                    }
                }
            }
        } else {
            cheatInput = -1;
        }

        // The 1 key spends one key on a projectile fired roughly upward (270 ± 30 degrees). The 3
        // key turns on hook mode.
        if (key == KEY_NUM1) {
            // The key launches a kind 5 already in its rising state (2); its 5000 ms fuse starts
            // at once.
            if (keys > 0) {
                int player = findPlayerIndex();
                int px = getX(player);
                int py = getY(player);
                int playerHeight = SpriteRenderer.spriteHeight(getSprite(player));
                setEntityState(player, SpriteRenderer.animationSprite(playerAnimation(7)), false, 7);
                spawnProjectile(px, py - playerHeight / 2, 270 + MathUtil.random(30) - MathUtil.random(30), 2);
                --keys;
            }
        } else if (key == KEY_NUM3) {
            if (!hookMode) {
                hookMode = true;
            }
        }
    }

    /**
     * A press left of the player sets the left-walk flag (2), and any other press sets the
     * right-walk flag (3).
     */
    public final void onPointerPressed(int x) {
        if (x < getX(findPlayerIndex())) {
            GameEngine.keyFlags[2] = true;
        } else {
            GameEngine.keyFlags[3] = true;
        }
    }

    /**
     * Handles the commands attached in changeState. -118 and -117 advance the level and save, then
     * start it or go back. -115 ends the run at level 1. -112 loads the save and starts its level,
     * and -110 starts a new run. -113 replays the level and -111 resumes it.
     */
    public final void onCommand(int command) {
        switch (command) {
            case -118:
                ++level;
                saveGame();
                GameEngine.requestState(2);
                break;
            case -117:
                ++level;
                saveGame();
                GameEngine.goBack();
                break;
            case -116:
                GameEngine.goBack();
                break;
            case -115:
                level = 1;
                gameInProgress = false;
                GameEngine.goBack();
                break;
            case -114:
                GameEngine.goBack();
                break;
            case -113:
                GameEngine.requestState(2);
                break;
            case -112:
                loadGame();
                GameEngine.requestState(2);
                break;
            case -111:
                GameEngine.requestState(5);
                break;
            case -110:
                resetStats();
                GameEngine.requestState(2);
                break;
        }
    }

    /**
     * Writes level as one byte, then totalKills, totalTime as a long and totalScore; loadGame
     * reads them in this order. onCommand advances level before calling this, so a load starts at
     * the next level.
     */
    private static void saveGame() {
        System.out.println("Save game");
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeByte(level);
            output.writeInt(totalKills);
            output.writeLong(totalTime);
            output.writeInt(totalScore);
            MathUtil.saveRecord(buffer, "ATRG");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads record 1 of the ATRG store in saveGame's order. A failure part way through leaves the
     * fields already read in place and the rest unchanged.
     */
    private static void loadGame() {
        System.out.println("Load game");
        try {
            RecordStore store = RecordStore.openRecordStore("ATRG", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            level = input.readByte();
            totalKills = input.readInt();
            totalTime = input.readLong();
            totalScore = input.readInt();
            input.close();
            store.closeRecordStore();
        } catch (Exception ignored) {}
    }

    /**
     * Entering play sets the engine speed to 10, and every scene change forces a full redraw.
     */
    public final void onSceneChange(int scene) {
        if (scene == 5) {
            setSpeed(10);
        }
        GameEngine.needsFullRedraw = true;
    }

    public final void onStart() {
        frameCount = 0;
        GameEngine.needsFullRedraw = true;
    }
}
