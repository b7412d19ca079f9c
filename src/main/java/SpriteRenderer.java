import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images, frames and animations. A sprite value is an image id, frameSprite(n) or animationSprite(n).
 * The art is a blank placeholder: sprites.png holds one 40 x 40 swatch a colour, and each image is the
 * top left corner of its swatch, cut to the image's size.
 */
public final class SpriteRenderer {
    /**
     * The type sits from bit 12 up and the id in the low 12 bits, so ids run from 0 to 4095.
     */
    private static final int FRAME = 0x1000;
    private static final int ANIMATION = 0x2000;
    // Frame n is image 48 + n: the frames follow the plain images on the one sheet.
    private static final int FIRST_FRAME_IMAGE = 48;
    private static final int SWATCH = 40;

    // 4 shorts per run of images that look alike: last image id, width, height, swatch. The swatch is
    // row * 32 + column on the sheet: row 0 is flat with a dark top and left edge (ground, tiles, items),
    // row 1 has a dark band on the left, the side that unmirrored characters face.
    private static final short[] images = new short[]{
            0, 16, 16, 0, 1, 16, 16, 1, 17, 16, 10, 2, 31, 12, 12, 3,
            32, 2, 6, 14, 33, 3, 3, 15, 40, 32, 32, 4, 47, 32, 32, 5,
            48, 12, 20, 38, 49, 12, 20, 39, 50, 12, 20, 40, 51, 12, 20, 38,
            52, 12, 24, 38, 53, 12, 20, 39, 54, 12, 24, 39, 55, 12, 20, 40,
            56, 12, 24, 40, 57, 12, 20, 38, 58, 12, 19, 38, 59, 12, 20, 39,
            60, 12, 19, 39, 61, 12, 20, 40, 62, 12, 19, 40, 63, 12, 20, 38,
            66, 12, 24, 38, 67, 12, 20, 38, 68, 12, 14, 41, 69, 16, 8, 41,
            70, 20, 5, 41, 71, 16, 26, 42, 72, 16, 26, 43, 73, 12, 18, 42,
            74, 14, 14, 42, 75, 20, 5, 41, 76, 12, 18, 43, 77, 14, 14, 43,
            78, 12, 18, 42, 79, 12, 17, 42, 80, 12, 18, 43, 81, 12, 17, 43,
            82, 16, 18, 42, 83, 12, 18, 42, 84, 16, 18, 43, 85, 12, 18, 43,
            86, 16, 24, 44, 87, 16, 26, 42, 88, 14, 20, 44, 89, 18, 6, 44,
            90, 16, 26, 43, 91, 14, 20, 44, 92, 18, 6, 44, 93, 18, 26, 42,
            94, 16, 26, 42, 95, 18, 26, 43, 96, 16, 26, 43, 97, 8, 12, 45,
            98, 8, 11, 45, 99, 10, 12, 45, 100, 8, 12, 45, 101, 10, 10, 14,
            102, 14, 14, 14, 103, 16, 20, 38, 104, 12, 20, 38, 106, 1, 1, 27,
            107, 6, 6, 21, 108, 1, 4, 21, 109, 16, 16, 16, 110, 24, 24, 16,
            111, 20, 20, 16, 112, 10, 8, 45, 113, 10, 4, 44, 114, 6, 6, 17,
            115, 6, 6, 15, 116, 4, 8, 19, 117, 4, 4, 18, 118, 6, 6, 18,
            119, 4, 4, 20, 120, 4, 4, 15, 121, 12, 24, 38, 122, 12, 20, 38,
            127, 1, 1, 27, 128, 10, 10, 22, 129, 10, 10, 23, 130, 10, 10, 19,
            131, 10, 10, 24, 132, 10, 10, 25, 133, 10, 10, 26, 142, 1, 1, 27,
            143, 10, 4, 44, 153, 1, 1, 27, 154, 6, 6, 17, 156, 1, 1, 27,
            157, 40, 14, 57, 158, 16, 6, 25, 161, 1, 1, 27, 162, 8, 8, 10,
            163, 8, 8, 24};

    // 4 shorts per animation: first frame, frame count, ms per frame, offset (how far off the left edge
    // the player starts; how far from the player a soldier attacks).
    private static final short[] animations = new short[]{
            0, 1, 200, 0, 1, 1, 200, 0, 2, 1, 200, 0, 3, 2, 100, 0,
            5, 2, 100, 0, 7, 2, 100, 0, 9, 2, 150, 12, 11, 2, 150, 12,
            13, 2, 150, 12, 15, 2, 150, 0, 17, 1, 150, 0, 18, 2, 150, 0,
            20, 3, 200, 0, 23, 1, 200, 0, 24, 1, 200, 0, 25, 2, 150, 0,
            28, 2, 150, 0, 30, 2, 150, 14, 32, 2, 150, 14, 34, 2, 250, 14,
            36, 2, 250, 14, 38, 1, 200, 0, 38, 1, 200, 0, 39, 3, 150, 0,
            42, 3, 150, 0, 45, 2, 200, 0, 47, 2, 200, 0, 49, 2, 150, 0,
            51, 2, 200, 0, 53, 2, 150, 0, 55, 2, 150, 0, 61, 3, 100, 0,
            64, 2, 200, 0, 66, 2, 100, 0, 68, 1, 100, 0, 69, 2, 150, 0,
            71, 2, 100, 0, 73, 2, 150, 0};

    /**
     * Loaded on the first draw and kept.
     */
    private static Image sheet;

    public static int frameSprite(int frame) {
        return FRAME | frame;
    }

    public static int animationSprite(int animation) {
        return ANIMATION | animation;
    }

    /** 0 for an image, 1 for a frame, 2 for an animation. */
    public static int spriteType(int sprite) {
        // Gives 0, 1 or 2 for the values made here, because the shift drops the id bits.
        return sprite >> 12;
    }

    /** The animation a sprite plays, or -1 for a still image or frame. */
    public static int animationOf(int sprite) {
        // Still images and frames give -1, which isFinished counts as done.
        return spriteType(sprite) == 2 ? sprite & 0xFFF : -1;
    }

    /** Whether one pass has played after ms; a still sprite has nothing left to play. */
    public static boolean isFinished(int animation, int ms) {
        // Animation 3, with two frames of 100 ms, is done at ms 200.
        return animation < 0 || ms >= frameCount(animation) * animations[animation * 4 + 2];
    }

    public static int firstFrame(int animation) {
        return animations[animation * 4];
    }

    public static int frameCount(int animation) {
        return animations[animation * 4 + 1];
    }

    public static int animationOffset(int animation) {
        return animations[animation * 4 + 3];
    }

    /** The image a sprite shows; an animation shows the frame it has reached after ms, looping. */
    private static int imageAt(int sprite, int ms) {
        int id = sprite & 0xFFF;
        if (spriteType(sprite) == 0) return id;
        if (spriteType(sprite) == 1) return FIRST_FRAME_IMAGE + id;
        // Animation 3 (first frame 3, two frames of 100 ms) at ms 250 shows frame 250 / 100 % 2 =
        // 0, which is image 48 + 3 + 0 = 51.
        return FIRST_FRAME_IMAGE + firstFrame(id) + ms / animations[id * 4 + 2] % frameCount(id);
    }

    /** The run of an image in the table; past the last image it runs off the end and throws. */
    private static int run(int image) {
        int r = 0;
        // Finds the first run whose last id is at least image: image 20 passes 0, 1 and 17 and
        // stops at the run ending at 31, 12 x 12 from swatch 3. Ids must rise along the table.
        while (images[r] < image) {
            r += 4;
        }
        return r;
    }

    public static short imageWidth(int image) {
        return images[run(image) + 1];
    }

    public static short imageHeight(int image) {
        return images[run(image) + 2];
    }

    /** {x1, y1, x2, y2} of an image drawn standing on (0, 0), anchor bottom centre. */
    private static int[] imageBounds(int image) {
        int w = imageWidth(image);
        // w - w / 2 keeps odd widths whole: width 13 spans -6 to 7.
        return new int[]{-w / 2, -imageHeight(image), w - w / 2, 0};
    }

    /** Bounds of a sprite standing on (0, 0); an animation's are those of its first frame. */
    public static int[] spriteBounds(int sprite) {
        // At ms 0 an animation shows its first frame.
        return imageBounds(imageAt(sprite, 0));
    }

    public static int[] frameBounds(int frame) {
        return imageBounds(FIRST_FRAME_IMAGE + frame);
    }

    public static int spriteHeight(int sprite) {
        return imageHeight(imageAt(sprite, 0));
    }

    /** The box a sprite covers when drawn centred on (x, y), as the decorations are. */
    public static int[] boxAt(int sprite, int x, int y) {
        int image = imageAt(sprite, 0);
        int w = imageWidth(image);
        int h = imageHeight(image);
        // The height splits the same way: a height of 13 centred on y spans y - 6 to y + 7.
        return new int[]{x - w / 2, y - h / 2, x + w - w / 2, y + h - h / 2};
    }

    public static void setClip(Graphics g, int[] rect) {
        // Turns {x1, y1, x2, y2} into the x, y, width and height that Graphics takes.
        g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    /** Draws an image with a MIDP anchor inside clip; mirrored, it faces right. */
    public static void drawSprite(Graphics g, int image, int x, int y, int anchor, int[] clip, boolean mirror) {
        // The lookup comes first, so an id past the table throws before the sheet loads.
        int r = run(image);
        if (sheet == null) {
            try {
                // A missing or unreadable sheet becomes a RuntimeException at the first draw.
                sheet = Image.createImage("/sprites.png");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        setClip(g, clip);
        // Swatch s is at column s % 32 and row s / 32, 40 px apart, so swatch 41 starts at (360,
        // 40). drawRegion applies the anchor after mirroring.
        g.drawRegion(sheet, images[r + 3] % 32 * SWATCH, images[r + 3] / 32 * SWATCH, images[r + 1], images[r + 2], mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }

    public static void drawAnimation(Graphics g, int sprite, int x, int y, int anchor, int ms, int[] clip, boolean mirror) {
        drawSprite(g, imageAt(sprite, ms), x, y, anchor, clip, mirror);
    }
}
