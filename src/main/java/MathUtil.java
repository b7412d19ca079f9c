import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MathUtil {
    private static final Random generator = new Random();

    /** 0 to n, both included. */
    public static int random(int n) {
        // random(0) is 0; an n below 0 makes nextInt throw.
        return generator.nextInt(n + 1);
    }

    /**
     * A random record boundary of a flat table, from the end of its first record to length; 0 when it is
     * empty. The first record stays first: it is the player's, which findPlayerIndex expects at index 0.
     */
    public static int randomMultiple(int length, int step) {
        // With length 42 and step 14 this gives 14, 28 or 42. length must be 0 or at least step.
        return length == 0 ? 0 : (1 + random(length / step - 1)) * step;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // sin and cos are scaled by 10000. moveEntity divides speed * ms * sin by 1000 twice, so speed 1 is
    // 10 pixels a second: the player (6) crosses half a 176 screen in 1.5 s, a soldier (3) falls 220 in 7 s.
    public static int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 10000);
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /** The whole degree from (x1, y1) toward (x2, y2), 0 right and 90 down, as moveEntity moves. */
    public static int angle(int x1, int y1, int x2, int y2) {
        // CLDC has no atan2: the degree whose direction has the largest dot product with the vector wins.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int degrees = 0; degrees < 360; degrees++) {
            // long keeps the product of a large offset and 10000 from overflowing.
            long dot = (long) (x2 - x1) * cos(degrees) + (long) (y2 - y1) * sin(degrees);
            // Strictly greater, so a tie keeps the lower degree; a zero vector gives 0.
            if (dot > bestDot) {
                bestDot = dot;
                best = degrees;
            }
        }
        return best;
    }

    /** Rectangles are {x1, y1, x2, y2} with x2 and y2 outside, so boxes that only touch do not overlap. */
    public static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * A real rectangle only when the two overlap; otherwise x2 <= x1 or y2 <= y1.
     */
    public static int[] intersection(int[] a, int[] b) {
        return new int[]{Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2]), Math.min(a[3], b[3])};
    }

    /**
     * splice({1, 2, 3}, {9}, 1, 1) gives {1, 9, 3} in a new array.
     */
    public static byte[] splice(byte[] array, byte[] insert, int index, int deleteCount) {
        return (byte[]) splice(array, array.length, insert, insert.length, new byte[array.length + insert.length - deleteCount], index, deleteCount);
    }

    public static short[] splice(short[] array, short[] insert, int index, int deleteCount) {
        return (short[]) splice(array, array.length, insert, insert.length, new short[array.length + insert.length - deleteCount], index, deleteCount);
    }

    public static int[] splice(int[] array, int[] insert, int index, int deleteCount) {
        return (int[]) splice(array, array.length, insert, insert.length, new int[array.length + insert.length - deleteCount], index, deleteCount);
    }

    /**
     * Keeps the first count entries; count must not exceed the length.
     */
    public static int[] truncate(int[] array, int count) {
        return splice(array, new int[0], count, array.length - count);
    }

    /** A copy of array with deleteCount entries at index replaced by insert, for any primitive array type. */
    private static Object splice(Object array, int length, Object insert, int insertLength, Object result, int index, int deleteCount) {
        // index + deleteCount must not pass length, or arraycopy throws.
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(insert, 0, result, index, insertLength);
        System.arraycopy(array, index + deleteCount, result, index + insertLength, length - index - deleteCount);
        return result;
    }

    public static boolean recordExists(String name) {
        // listRecordStores gives null when this MIDlet has no stores.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) return true;
        }
        return false;
    }

    /** Writes the buffer as record 1 of the store, which loadGame reads: added the first time, replaced after. */
    public static void saveRecord(ByteArrayOutputStream buffer, String name) throws RecordStoreException {
        byte[] data = buffer.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first record of a new store gets id 1, which setRecord replaces later.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Closed even when the write fails.
            store.closeRecordStore();
        }
    }
}
