import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas and its loop. Each frame: a requested state change (changeState, then
 * onSceneChange), updateGame with the milliseconds since the last frame, renderScene into the screen
 * buffer and, for the states that set one up, the screen (title, message, menu rows, soft-key labels).
 */
public abstract class GameEngine extends Canvas implements Runnable {
    /**
     * The soft keys are matched by raw code before getGameAction, since they are not game actions.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    public static int screenWidth;
    public static int screenHeight;
    public static int[] screenClip;
    public static Image backgroundImage;
    public static Graphics backgroundGraphics;
    public static boolean needsFullRedraw;
    public static int difficulty = 1;
    // 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key: true while held.
    public static final boolean[] keyFlags = new boolean[7];

    static MIDlet midlet;
    private static Thread loop;
    /**
     * -1 until the first frame applies a state; the tests wait on this.
     */
    private static int state = -1;
    /**
     * -1 means no change is pending.
     */
    private static int nextState = -1;

    // The screen of the current state; title -1 while the state has none.
    private static int title = -1;
    private static int titleFont;
    private static int titleAnchor;
    private static int leftLabel;
    private static int leftCommand;
    private static int rightLabel;
    private static int rightCommand;
    private static int message;
    private static int messageFont;
    // 4 shorts per menu row: font, text, command, anchor.
    private static short[] menuItems = new short[0];
    private static int selected;

    private Image screen;
    private Graphics screenGraphics;
    private int frameMillis = 50;
    private int pointerX;
    private boolean pointerWalk;

    public abstract int changeState(int newState);

    public abstract void updateGame(int state, int delta);

    public abstract void renderScene(Graphics g, int sceneId);

    public abstract void onSceneChange(int scene);

    public abstract void onStart();

    public abstract void onKeyPressed(int key);

    public abstract void onPointerPressed(int x);

    public abstract void onPointerMoved(int dx);

    public abstract void onCommand(int command);

    /** Sets the loop going for the MIDlet; the first start opens the menu state. */
    final void start(MIDlet owner) {
        midlet = owner;
        // Only the first start builds the buffers and asks for the menu; a restart after pauseApp
        // keeps them and the current state.
        if (screen == null) {
            setFullScreenMode(true);
            screenWidth = getWidth();
            screenHeight = getHeight();
            screenClip = new int[]{0, 0, screenWidth, screenHeight};
            screen = Image.createImage(screenWidth, screenHeight);
            screenGraphics = screen.getGraphics();
            backgroundImage = Image.createImage(screenWidth, screenHeight);
            backgroundGraphics = backgroundImage.getGraphics();
            // Applied by the first frame, so changeState runs on the loop thread under frame's
            // lock.
            requestState(0);
        }
        // Each start runs a new thread; an older one leaves once loop no longer names it.
        loop = new Thread(this);
        loop.start();
    }

    static void stop() {
        // The loop sees this after its current frame and sleep, and returns; nothing waits for it.
        loop = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            repaint();
            try {
                // Sleeps what is left of frameMillis, at least 1 ms: with 50, a 12 ms frame sleeps
                // 38 and a 70 ms frame sleeps 1.
                Thread.sleep(Math.max(1, frameMillis - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Synchronized with paint and the input handlers, so events land between frames and paint
     * never copies a half-drawn buffer.
     */
    final synchronized void frame(int delta) {
        if (nextState != -1) {
            int newState = nextState;
            // Cleared before changeState, so a request made inside changeState or onSceneChange is
            // kept for the next frame.
            nextState = -1;
            // setupScreen gives the new state its screen, if it has one.
            title = -1;
            // changeState returns the state actually entered, which need not be the one asked for.
            state = changeState(newState);
            onSceneChange(state);
        }
        updateGame(state, delta);
        renderScene(screenGraphics, state);
        // After renderScene, so the panel lies over the scene.
        drawScreen(screenGraphics);
    }

    private static void drawScreen(Graphics g) {
        if (title == -1) return;
        // On a 208-high screen top is 26 and the panel runs from y 26 to 182.
        int top = screenHeight / 8;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x102040);
        // The menu has the whole screen; the other screens are a panel over the scene.
        if (state == 0) {
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.fillRect(6, top, screenWidth - 12, screenHeight - 2 * top);
            g.setColor(0xFFFFFF);
            // drawRect covers width + 1 by height + 1 pixels, so the border sits on the fill's
            // edges.
            g.drawRect(6, top, screenWidth - 13, screenHeight - 2 * top - 1);
        }
        // The low two bits of the anchor place the title: centred, 10 px in from the right, or 10
        // px in from the left.
        TextRenderer.drawLabel(g, title, (titleAnchor & 3) == 1 ? screenWidth / 2 : (titleAnchor & 3) == 2 ? screenWidth - 10 : 10, top + 12, titleAnchor, screenClip, titleFont);
        int y = top + 40;
        if (message != -1) {
            y = drawWrapped(g, TextRenderer.text(message), y, messageFont);
        }
        for (int i = 0; i < menuItems.length / 4; i++) {
            int font = menuItems[i * 4];
            int rowHeight = TextRenderer.font(font).getHeight() + 6;
            if (i == selected) {
                // drawText leaves the clip it was given, so the clip is reset before each fill.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x3060C0);
                g.fillRect(20, y - 2, screenWidth - 40, rowHeight - 2);
            }
            TextRenderer.drawLabel(g, menuItems[i * 4 + 1], screenWidth / 2, y, menuItems[i * 4 + 3], screenClip, font);
            y += rowHeight;
        }
        // The soft-key bar covers the labels that the scene under the panel drew.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x102040);
        g.fillRect(0, screenHeight - TextRenderer.font(1).getHeight() - 4, screenWidth, TextRenderer.font(1).getHeight() + 4);
        // Anchor 8 is left and bottom; the 10 below is right and bottom.
        if (leftLabel != -1) TextRenderer.drawLabel(g, leftLabel, 2, screenHeight - 2, 8, screenClip, 1);
        if (rightLabel != -1) TextRenderer.drawLabel(g, rightLabel, screenWidth - 2, screenHeight - 2, 10, screenClip, 1);
    }

    /** Draws text centred from y down, broken at spaces into lines that fit the panel; returns the y below it. */
    private static int drawWrapped(Graphics g, byte[] text, int y, int font) {
        // Six pixels inside each side of the panel.
        int width = screenWidth - 24;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int next = start;
            for (int i = start; i <= text.length; i++) {
                if (i == text.length || text[i] == ' ') {
                    // The first word is always taken, even if wider than the line, so an overlong
                    // word gets a line of its own and the loop still moves on.
                    if (end > start && TextRenderer.textWidth(text, start, i - start, font) > width) break;
                    end = i;
                    next = i + 1;
                }
            }
            byte[] line = new byte[end - start];
            System.arraycopy(text, start, line, 0, line.length);
            // Anchor 5 is centre and top.
            TextRenderer.drawText(g, line, screenWidth / 2, y, 5, screenClip, font);
            y += TextRenderer.font(font).getHeight() + 2;
            start = next;
        }
        return y + 10;
    }

    protected synchronized void paint(Graphics g) {
        if (screen != null) {
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void showNotify() {
        onStart();
    }

    private int keyFlag(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY) return 5;
        if (keyCode == RIGHT_SOFT_KEY) return 6;
        switch (getGameAction(keyCode)) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
        }
        return -1;
    }

    protected synchronized void keyPressed(int keyCode) {
        int flag = keyFlag(keyCode);
        // Set before onKeyPressed, so the game sees the key as held.
        if (flag != -1) keyFlags[flag] = true;
        onKeyPressed(keyCode);
        // A screen takes its keys itself, once a press, until the state it asks for is made.
        if (title == -1 || flag == -1 || nextState != -1) return;
        // Cleared so the game's own update does not also act on a key the screen took.
        keyFlags[flag] = false;
        int rows = menuItems.length / 4;
        if (flag == 0 && rows > 0) {
            // Up wraps round: with 3 rows, row 0 goes to row 2.
            selected = (selected + rows - 1) % rows;
        } else if (flag == 1 && rows > 0) {
            selected = (selected + 1) % rows;
        } else if (flag == 4 && rows > 0) {
            command(menuItems[selected * 4 + 2]);
        } else if (flag == 5 && leftLabel != -1) {
            command(leftCommand);
        } else if (flag == 6 && rightLabel != -1) {
            command(rightCommand);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int flag = keyFlag(keyCode);
        if (flag != -1) keyFlags[flag] = false;
    }

    protected synchronized void pointerPressed(int x, int y) {
        // Recorded in every state, so the first drag delta counts from the press point.
        pointerX = x;
        if (state == 5) {
            onPointerPressed(x);
            pointerWalk = true;
        }
    }

    protected synchronized void pointerDragged(int x, int y) {
        // The delta is from the last press or drag, in any state.
        onPointerMoved(x - pointerX);
        pointerX = x;
    }

    protected synchronized void pointerReleased(int x, int y) {
        // Letting go stops the walk that the press started.
        if (pointerWalk) {
            keyFlags[2] = false;
            keyFlags[3] = false;
            pointerWalk = false;
        }
    }

    /** A command below 0 goes to the game; 0 or above is a state to go to. */
    private void command(int command) {
        if (command < 0) {
            onCommand(command);
        } else {
            requestState(command);
        }
    }

    /**
     * Also clears the message, menu rows and selection, so showMessage and addMenuItem must come
     * after it.
     */
    public static void setupScreen(int titleId, int font, int anchor, int leftLabelId, int leftCommandId, int rightLabelId, int rightCommandId) {
        title = titleId;
        titleFont = font;
        titleAnchor = anchor;
        leftLabel = leftLabelId;
        leftCommand = leftCommandId;
        rightLabel = rightLabelId;
        rightCommand = rightCommandId;
        message = -1;
        menuItems = new short[0];
        selected = 0;
    }

    public static void addMenuItem(short font, short textId, short command, int anchor) {
        // Appends, so rows show in the order added; each call copies the array.
        menuItems = MathUtil.splice(menuItems, new short[]{font, textId, command, (short) anchor}, menuItems.length, 0);
    }

    public static void showMessage(int textId, int font) {
        message = textId;
        messageFont = font;
    }

    public static void requestState(int newState) {
        // The last request before a frame wins, and that frame applies it first.
        nextState = newState;
    }

    public static void setCurrentState(int newState) {
        // Sets the state without changeState or onSceneChange and leaves any pending request.
        state = newState;
    }

    /** From a game screen back to the menu; from the menu, out of the game. */
    public static void goBack() {
        if (state == 0) {
            // notifyDestroyed does not make the AMS call destroyApp, so the loop is stopped here.
            stop();
            midlet.notifyDestroyed();
        } else {
            requestState(0);
        }
    }

    public static void pulse(int ms) {
        Display.getDisplay(midlet).vibrate(ms);
    }

    /** The least time a frame takes, in ms. */
    public final void setSpeed(int ms) {
        // Frames that take longer are not shortened; the loop then sleeps 1 ms.
        frameMillis = ms;
    }
}
