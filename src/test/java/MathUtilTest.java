/*
 * Checks MathUtil's integer helpers with JUnit: array splicing and truncation, bounded random
 * picks, scaled sine and cosine against angle, and box overlap, with no shared state between
 * tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the entity table, the spawns, the aiming and the hit tests rest on. */
public class MathUtilTest {
    @Test
    public void spliceAndTruncateWorkAtBothEndsOfAnArray() {
        short[] entities = {1, 2, 3};
        // Judging by these cases, splice removes the given count at the index and inserts the new
        // elements there, so count 0 at index 0 or at the length prepends or appends.
        assertArrayEquals(new short[]{9, 1, 2, 3}, MathUtil.splice(entities, new short[]{9}, 0, 0));
        assertArrayEquals(new short[]{1, 2, 3, 9}, MathUtil.splice(entities, new short[]{9}, 3, 0));
        assertArrayEquals(new short[]{1, 2}, MathUtil.splice(entities, new short[0], 2, 1));
        assertArrayEquals(new short[0], MathUtil.splice(entities, new short[0], 0, 3));
        assertArrayEquals(new byte[]{2, 3}, MathUtil.splice(new byte[]{1, 2, 3}, new byte[0], 0, 1));
        // At index 1 with count 1, the 2 becomes 7 and 8.
        assertArrayEquals(new int[]{1, 7, 8}, MathUtil.splice(new int[]{1, 2}, new int[]{7, 8}, 1, 1));
        assertArrayEquals(new int[0], MathUtil.truncate(new int[]{4, 5}, 0));
        assertArrayEquals(new int[]{4, 5}, MathUtil.truncate(new int[]{4, 5}, 2));
    }

    @Test
    public void randomIncludesItsBoundAndRecordBoundariesKeepTheFirstRecordFirst() {
        boolean sawBound = false;
        for (int i = 0; i < 1000; i++) {
            int value = MathUtil.random(3);
            assertTrue(value >= 0 && value <= 3);
            sawBound |= value == 3;
            // With step 14 and limit 28, only 14 or 28 pass, so zero never appears here.
            int boundary = MathUtil.randomMultiple(28, 14);
            assertTrue("never before the player's record", boundary == 14 || boundary == 28);
        }
        assertTrue(sawBound);
        assertEquals(0, MathUtil.random(0));
        assertEquals(0, MathUtil.randomMultiple(0, 14));
    }

    @Test
    public void angleAgreesWithSinAndCosInAllFourQuadrants() {
        for (int degrees = 15; degrees < 360; degrees += 90) {
            // cos and sin are scaled by 10000, so dividing by 100 gives an offset of about 100
            // pixels.
            int dx = MathUtil.cos(degrees) / 100;
            int dy = MathUtil.sin(degrees) / 100;
            assertEquals(degrees, MathUtil.angle(50, 50, 50 + dx, 50 + dy));
        }
        // y grows downward, so a point straight below is 90 degrees.
        assertEquals("down is 90", 90, MathUtil.angle(0, 0, 0, 10));
        assertEquals(10000, MathUtil.cos(0));
        assertEquals(-10000, MathUtil.sin(270));
    }

    @Test
    public void boxesThatOnlyTouchDoNotOverlap() {
        // Boxes are {left, top, right, bottom}, and shared edges don't count as overlap.
        int[] box = {0, 0, 10, 10};
        assertFalse(MathUtil.overlaps(box, new int[]{10, 0, 20, 10}));
        assertFalse(MathUtil.overlaps(box, new int[]{0, -10, 10, 0}));
        assertTrue(MathUtil.overlaps(box, new int[]{9, 9, 20, 20}));
        assertTrue(MathUtil.overlaps(box, new int[]{2, 2, 4, 4}));
        // Each side is clipped: left max(0,5)=5, top max(0,-5)=0, right min(10,15)=10, bottom
        // min(10,3)=3.
        assertArrayEquals(new int[]{5, 0, 10, 3}, MathUtil.intersection(box, new int[]{5, -5, 15, 3}));
    }
}
