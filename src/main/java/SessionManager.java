/** The input session: what is held or typed on one screen must not carry into the next. */
public final class SessionManager {
    public static void release() {
        // A key held across the change then stays false until it is pressed again.
        for (int i = 0; i < GameEngine.keyFlags.length; i++) {
            GameEngine.keyFlags[i] = false;
        }
    }

    public static void clear() {
        // -1 is nothing typed.
        GameWorld.cheatInput = -1;
    }
}
