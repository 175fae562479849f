/*
 * Collects 2D drawing commands for one frame into fixed-size parallel arrays and replays them
 * against a MIDP Graphics context. Callers add text, rectangles, lines or image regions in world
 * coordinates. The image and rectangle adders first cull against the camera position held in
 * MapScene. advanceSlot then publishes the filled slot by appending its index to drawOrder, and
 * drawEntry later reads one slot, subtracts the camera offset and draws it, using Nokia
 * DirectGraphics for flipped or rotated images. Images load lazily by index into imageNames and
 * stay cached until released; two overlap tests for collision sit alongside.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawQueue
{
    /**
     * The index into this array is the image id used by getImage, addImage and image entries, so
     * inserting or reordering names shifts every id after the change.
     */
    static private String[] imageNames = new String[] {
            "bg0",
            "bg1",
            "bg3",
            "blood",
            "boss",
            "boss_fire",
            "dead_effect",
            "door",
            "drum",
            "eff",
            "enemy_0",
            "enemy_1",
            "enemy_2",
            "fire",
            "interface",
            "lamp",
            "lantern",
            "loading",
            "menu",
            "menubg",
            "monternet",
            "music",
            "rich",
            "role",
            "roleShot",
            "sp",
            "trap0",
            "trap1",
            "tree",
            "menu_shadow",
            "d0","d1","d2",
            "d3","d4","d5",
            "d6","d7","d8",
            "ui", "uiNum", "wepIcon", "icons", "limit", "shot",
            "ah","bombEff",
            "bi","da","hong","sa",
            "flat","w1","w2","w3",
            "hp","gold",
            "cloud0","cloud1","cloud2",
            "cp","open","openchar",
            "menu1","menu2",
            "frame","openDeck","talk","five","sound","arrow",
            "firefight",
            "chair",
            "enemy_3",
            "enemy_4",
            "line",
            "boss1",
            "fog",
            "bossShot",
            "plane","boss2Shot",
            "missile",
            "aim","flack","extra","flackShot",
            "door1","door2",
            "door1Frame","door2Frame",
            "key","board","cask",
            "flower"};

    /**
     * Lazy cache parallel to imageNames; a null element means not yet loaded, failed to load, or
     * released.
     */
    private static Image[] imageCache = new Image[imageNames.length];
    /**
     * Image sets addressed by ids of 100 and above in drawEntry; loadMapImages fills set 1.
     */
    private static Image[][] mapImages = new Image[2][] ;
    /**
     * Slot the next adder writes into; it wraps to 0 after MAXELEMENTS, so later entries overwrite
     * earlier slots.
     */
    private static int entryCount = 0;

    private static final int MAXELEMENTS = 300;

    /**
     * Slot indexes in the order they were queued; head is the next write position and advanceSlot
     * is the only method here that moves it.
     */
    public static int[] drawOrder = new int[DrawQueue.MAXELEMENTS];
    public static short head = 0;

    /**
     * Each array below holds one field of an entry, indexed by slot; a field only matters for the
     * entry types that write it and otherwise keeps whatever an earlier entry in that slot left.
     */
    private static short[] srcX = new short[MAXELEMENTS];
    private static short[] srcY = new short[MAXELEMENTS];
    private static short[] srcWidth = new short[MAXELEMENTS];
    private static short[] srcHeight = new short[MAXELEMENTS];
    private static short[] posX = new short[MAXELEMENTS];
    private static short[] posY = new short[MAXELEMENTS];
    private static short[] width = new short[MAXELEMENTS];
    private static short[] height = new short[MAXELEMENTS];
    private static short[] arcStart = new short[MAXELEMENTS];
    private static short[] arcSweep = new short[MAXELEMENTS];
    /**
     * Layer written by every adder and visible inside the package; drawEntry itself does not read
     * it.
     */
    static short[] layer = new short[MAXELEMENTS];
    private static short[] imageId = new short[MAXELEMENTS];
    private static int[] anchor = new int[MAXELEMENTS];
    private static byte[] transform = new byte[MAXELEMENTS];
    private static boolean[] filled = new boolean[MAXELEMENTS];
    private static int[] color = new int[MAXELEMENTS];
    private static String[] text = new String[MAXELEMENTS];
    private static byte[] type = new byte[MAXELEMENTS];
    /**
     * Entry kinds that drawEntry switches on.
     */
    private static final byte TYPE_ROUNDRECT = 0;
    private static final byte TYPE_RECT = 1;
    private static final byte TYPE_ARC = 2;
    private static final byte TYPE_LINE = 3;
    private static final byte TYPE_TEXT = 4;
    private static final byte TYPE_IMAGE = 5;

    /**
     * Loads on first request and returns the cached Image afterwards; if loading fails the element
     * stays null and the next call tries again.
     */
    public static Image getImage(final int n) {
        if (DrawQueue.imageCache[n] == null) {
            DrawQueue.imageCache[n] = loadImage(DrawQueue.imageNames[n]);
        }
        return DrawQueue.imageCache[n];
    }

    /**
     * Replaces set 1 of mapImages with one image per name from /images/map; a name that throws
     * IOException leaves its element null and loading goes on with the next name. The images are
     * reached through ids 100 and up in drawEntry rather than through the return value.
     */
    public static Image[] loadMapImages(final String[] array, final int n) {
        DrawQueue.mapImages[1] = null;
        DrawQueue.mapImages[1] = new Image[array.length];
        int i = 0;
        while (i < array.length) {
            try {
                DrawQueue.mapImages[1][i] = Image.createImage("/images/map/" + array[i] + ".png");
            }
            catch (IOException ex) {}
            ++i;
        }

        return null;
    }

    /**
     * Any exception while reading /images/<name>.png is printed and turned into a null result.
     */
    private static Image loadImage(final String s) {
        try {
            return Image.createImage("/images/" + s + ".png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Drops the cached reference so the image can be collected; a later getImage reloads it from
     * its resource.
     */
    public static void releaseImage(final int n) {
        DrawQueue.imageCache[n] = null;
    }

    public static void releaseAllImages() {
        for (int i = 0; i < DrawQueue.imageCache.length; ++i) {
            DrawQueue.imageCache[i] = null;
        }
    }

    /**
     * Maps a signed byte onto 0 to 255: -1 becomes 255, while 5 stays 5.
     */
    public static int toUnsigned(final byte b) {
        int n = b;
        if (b < 0) {
            n = (b + 256);
        }
        return n;
    }

    /**
     * Text entries skip the visibility test, so they are queued wherever they are placed.
     */
    public static void addText(final byte b, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        DrawQueue.text[DrawQueue.entryCount] = s;
        DrawQueue.type[DrawQueue.entryCount] = DrawQueue.TYPE_TEXT;
        DrawQueue.posX[DrawQueue.entryCount] = (short)n;
        DrawQueue.posY[DrawQueue.entryCount] = (short)n2;
        DrawQueue.anchor[DrawQueue.entryCount] = n3;
        DrawQueue.color[DrawQueue.entryCount] = n4;
        DrawQueue.layer[DrawQueue.entryCount] = (short)n5;
        advanceSlot();
    }

    /**
     * Queued only if the box passes the top-left visibility test; the stored anchor is 20, so
     * drawEntry treats y as the top edge.
     */
    public static void addRect(final byte b, final int n, final int n2, final int n3, final int n4, final boolean b2, final int n5, final int n6, final int n7) {
        if (isOnScreen(n, n2, n3, n4, 20)) {
            DrawQueue.type[DrawQueue.entryCount] = DrawQueue.TYPE_RECT;
            DrawQueue.posX[DrawQueue.entryCount] = (short)n;
            DrawQueue.posY[DrawQueue.entryCount] = (short)n2;
            DrawQueue.width[DrawQueue.entryCount] = (short)n3;
            DrawQueue.height[DrawQueue.entryCount] = (short)n4;
            DrawQueue.anchor[DrawQueue.entryCount] = 20;
            DrawQueue.color[DrawQueue.entryCount] = n6;
            DrawQueue.filled[DrawQueue.entryCount] = b2;
            DrawQueue.layer[DrawQueue.entryCount] = (short)n7;
            advanceSlot();
        }
    }

    /**
     * The first point goes into posX/posY and the second into width/height, both in world
     * coordinates; lines are never culled.
     */
    public static void addLine(final byte b, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        DrawQueue.type[DrawQueue.entryCount] = DrawQueue.TYPE_LINE;
        DrawQueue.posX[DrawQueue.entryCount] = (short)n;
        DrawQueue.posY[DrawQueue.entryCount] = (short)n2;
        DrawQueue.width[DrawQueue.entryCount] = (short)n3;
        DrawQueue.height[DrawQueue.entryCount] = (short)n4;
        DrawQueue.anchor[DrawQueue.entryCount] = 36;
        DrawQueue.color[DrawQueue.entryCount] = n6;
        DrawQueue.layer[DrawQueue.entryCount] = (short)n7;
        advanceSlot();
    }

    /**
     * Queues the whole image: the source region is the full image size, and culling uses that size
     * with the given anchor. Anchors other than 20 and 36 are never culled. getImage loads the
     * image here if it is not cached yet.
     */
    public static void addImage(final int n, final int n2, final int n3, final int n4, final byte b, final int n5) {
        if (isOnScreen(n2, n3, getImage(n).getWidth(), getImage(n).getHeight(), n4)) {
            DrawQueue.imageId[DrawQueue.entryCount] = (short)n;
            DrawQueue.posX[DrawQueue.entryCount] = (short)n2;
            DrawQueue.posY[DrawQueue.entryCount] = (short)n3;
            DrawQueue.srcX[DrawQueue.entryCount] = 0;
            DrawQueue.srcY[DrawQueue.entryCount] = 0;
            DrawQueue.srcWidth[DrawQueue.entryCount] = (short)getImage(n).getWidth();
            DrawQueue.srcHeight[DrawQueue.entryCount] = (short)getImage(n).getHeight();
            DrawQueue.anchor[DrawQueue.entryCount] = n4;
            DrawQueue.transform[DrawQueue.entryCount] = b;
            DrawQueue.layer[DrawQueue.entryCount] = (short)n5;
            DrawQueue.type[DrawQueue.entryCount] = DrawQueue.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * Queues a sub-rectangle of the image starting at (srcX, srcY); the same width and height are
     * used for culling and for the clip in drawEntry.
     */
    public static void addImageRegion(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final byte b, final int n9) {
        if (isOnScreen(n2, n3, n6, n7, n8)) {
            DrawQueue.imageId[DrawQueue.entryCount] = (short)n;
            DrawQueue.posX[DrawQueue.entryCount] = (short)n2;
            DrawQueue.posY[DrawQueue.entryCount] = (short)n3;
            DrawQueue.srcX[DrawQueue.entryCount] = (short)n4;
            DrawQueue.srcY[DrawQueue.entryCount] = (short)n5;
            DrawQueue.srcWidth[DrawQueue.entryCount] = (short)n6;
            DrawQueue.srcHeight[DrawQueue.entryCount] = (short)n7;
            DrawQueue.anchor[DrawQueue.entryCount] = n8;
            DrawQueue.transform[DrawQueue.entryCount] = b;
            DrawQueue.layer[DrawQueue.entryCount] = (short)n9;
            DrawQueue.type[DrawQueue.entryCount] = DrawQueue.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * The array holds source x, y, width and height at indices 0 to 3; the anchor is always 36, so
     * (x, y) is the bottom-left corner.
     */
    public static void addImageBytes(final int n, final int n2, final int n3, final byte[] array, final int n4, final byte b, final int n5) {
        if (isOnScreen(n2, n3, array[2], array[3], 36)) {
            DrawQueue.imageId[DrawQueue.entryCount] = (short)n;
            DrawQueue.posX[DrawQueue.entryCount] = (short)n2;
            DrawQueue.posY[DrawQueue.entryCount] = (short)n3;
            DrawQueue.srcX[DrawQueue.entryCount] = (short)array[0];
            DrawQueue.srcY[DrawQueue.entryCount] = (short)array[1];
            DrawQueue.srcWidth[DrawQueue.entryCount] = (short)array[2];
            DrawQueue.srcHeight[DrawQueue.entryCount] = (short)array[3];
            DrawQueue.anchor[DrawQueue.entryCount] = 36;
            DrawQueue.transform[DrawQueue.entryCount] = b;
            DrawQueue.layer[DrawQueue.entryCount] = (short)n5;
            DrawQueue.type[DrawQueue.entryCount] = DrawQueue.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * Same layout and anchor as addImageBytes, with the four source values read from a short
     * array.
     */
    public static void addImageShorts(final int n, final int n2, final int n3, final short[] array, final int n4, final byte b, final int n5) {
        if (isOnScreen(n2, n3, array[2], array[3], 36)) {
            DrawQueue.imageId[DrawQueue.entryCount] = (short)n;
            DrawQueue.posX[DrawQueue.entryCount] = (short)n2;
            DrawQueue.posY[DrawQueue.entryCount] = (short)n3;
            DrawQueue.srcX[DrawQueue.entryCount] = array[0];
            DrawQueue.srcY[DrawQueue.entryCount] = array[1];
            DrawQueue.srcWidth[DrawQueue.entryCount] = array[2];
            DrawQueue.srcHeight[DrawQueue.entryCount] = array[3];
            DrawQueue.anchor[DrawQueue.entryCount] = 36;
            DrawQueue.transform[DrawQueue.entryCount] = b;
            DrawQueue.layer[DrawQueue.entryCount] = (short)n5;
            DrawQueue.type[DrawQueue.entryCount] = DrawQueue.TYPE_IMAGE;
            advanceSlot();
        }
    }

    /**
     * Tests world coordinates against the camera window given by MapScene.cameraX and cameraY;
     * only anchors 20 and 36 are tested.
     */
    private static boolean isOnScreen(final int n, final int n2, final int n3, final int n4, final int n5) {
        switch (n5) {
            default: {
                return true;
            }
            // Top-left anchor: the right edge must be past the window's left side and the left
            // edge before x 176, and the same vertically with 208. Example: x 100, width 30 and
            // camera 0 give 100 > -30 and 100 < 176, so it passes horizontally.
            case 20: {
                if (n - MapScene.cameraX > -n3 && n - MapScene.cameraX < 176 && n2 - MapScene.cameraY > -n4 && n2 - MapScene.cameraY < 208) {
                    return true;
                }
                return false;
            }
            case 36: {
                // Bottom-left anchor: y is the bottom edge, so it must lie below the window's top
                // (greater than 0) and less than the height plus 208 past it.
                return n - MapScene.cameraX > -n3 && n - MapScene.cameraX < 176 && n2 - MapScene.cameraY > 0 && n2 - MapScene.cameraY < n4 + 208;
            }
        }
    }

    //碰撞检测
    public static boolean rectsOverlap(final int n, final int n2, final int width, final int height, final int n3, final int n4, final int width2, final int height2) {
        // (x, y) is the bottom-left corner with y growing downward, so the top is y minus height;
        // touching edges count as overlap because every test uses <=. Example: (0,10,10,10)
        // against (10,20,5,5) gives tops 0 and 15, and 15 <= 0 + 10 fails, so the result is false.
        final int top = n2 - height;
        final int n5 = n4 - height2;
        return n <= n3 + width2 && n3 <= n + width && top <= n5 + height2 && n5 <= top + height;
    }

    //碰撞检测
    public static boolean boxesOverlap(final int n, final int n2, final int n3, final int n4, final int width, final int height) {
        // Tests whether point (n, n2) lies in the box whose bottom-left corner is (n3, n4); the
        // left and top edges are inclusive, the right and bottom exclusive. Example: point (5,5)
        // in box (0,10) of 10 by 10 has top 0, and 5 < 10, 0 <= 5, 5 < 10, 0 <= 5 all hold, so
        // true.
        final int n5 = n4 - height;
        return n < n3 + width && n3 <= n && n2 < n5 + height && n5 <= n2;
    }

    private static void advanceSlot() {
        // Must run only after every field of the current slot is written, because it publishes the
        // slot in drawOrder before moving on.
        DrawQueue.drawOrder[DrawQueue.head++] = DrawQueue.entryCount;
        // After slot 299 the next entry reuses slot 0.
        if (++DrawQueue.entryCount == DrawQueue.MAXELEMENTS) {
            DrawQueue.entryCount = 0;
        }
    }

    /**
     * Converts the slot's position to screen space by subtracting the camera. Shape cases reset
     * the clip to 0,0,176,208 first, because image drawing narrows it.
     */
    public static void drawEntry(final Graphics graphics, final int n) {
        final int n2 = DrawQueue.posX[n] - MapScene.cameraX;
        final int n3 = DrawQueue.posY[n] - MapScene.cameraY;
        switch (DrawQueue.type[n]) {
            case DrawQueue.TYPE_ROUNDRECT: {
                graphics.setClip(0, 0, 176, 208);
                int n4 = n3;
                // Anchor 20 keeps y as the top edge; any other value treats y as the bottom edge
                // and moves up by the height.
                if (DrawQueue.anchor[n] != 20) {
                    n4 = n3 - DrawQueue.height[n];
                }
                graphics.setColor(DrawQueue.color[n]);
                if (DrawQueue.filled[n]) {
                    graphics.fillRoundRect(n2, n4, DrawQueue.width[n], DrawQueue.height[n], DrawQueue.arcStart[n], DrawQueue.arcSweep[n]);
                    return;
                }
                graphics.drawRoundRect(n2, n4, DrawQueue.width[n], DrawQueue.height[n], DrawQueue.arcStart[n], DrawQueue.arcSweep[n]);
                return;
            }
            case DrawQueue.TYPE_RECT: {
                graphics.setClip(0, 0, 176, 208);
                int n5 = n3;
                if (DrawQueue.anchor[n] != 20) {
                    n5 = n3 - DrawQueue.height[n];
                }
                graphics.setColor(DrawQueue.color[n]);
                if (DrawQueue.filled[n]) {
                    graphics.fillRect(n2, n5, DrawQueue.width[n], DrawQueue.height[n]);
                    return;
                }
                graphics.drawRect(n2, n5, DrawQueue.width[n], DrawQueue.height[n]);
                return;
            }
            case DrawQueue.TYPE_ARC: {
                graphics.setClip(0, 0, 176, 208);
                int n6 = n3;
                if (DrawQueue.anchor[n] != 20) {
                    n6 = n3 - DrawQueue.height[n];
                }
                graphics.setColor(DrawQueue.color[n]);
                if (DrawQueue.filled[n]) {
                    graphics.fillArc(n2, n6, DrawQueue.width[n], DrawQueue.height[n], DrawQueue.arcStart[n], DrawQueue.arcSweep[n]);
                    return;
                }
                graphics.drawArc(n2, n6, DrawQueue.width[n], DrawQueue.height[n], DrawQueue.arcStart[n], DrawQueue.arcSweep[n]);
                return;
            }
            case DrawQueue.TYPE_LINE: {
                graphics.setColor(DrawQueue.color[n]);
                // width and height hold the end point in world coordinates, so the camera is
                // subtracted from them as well.
                graphics.drawLine(n2, n3, DrawQueue.width[n] - MapScene.cameraX, DrawQueue.height[n] - MapScene.cameraY);
                return;
            }
            case DrawQueue.TYPE_TEXT: {
                final String s = DrawQueue.text[n];
                final int n7 = DrawQueue.anchor[n];
                final int n8 = DrawQueue.color[n];
                graphics.setColor(n8);
                graphics.drawString(s, n2, n3, n7);
                // Clearing the string after drawing stops a reused slot from keeping it alive.
                DrawQueue.text[n] = null;
                break;
            }
            case DrawQueue.TYPE_IMAGE: {
                final int n9 = DrawQueue.imageId[n];
                final int n10 = DrawQueue.srcX[n];
                final int n11 = DrawQueue.srcY[n];
                final int n12 = DrawQueue.srcWidth[n];
                final int n13 = DrawQueue.srcHeight[n];
                final int n14 = DrawQueue.anchor[n];
                final byte b = DrawQueue.transform[n];
                Image image;
                // ids of 100 and above index the loaded map image sets
                if (n9 >= 100) {
                    // Example: id 105 selects element 5 of set 1, the set that loadMapImages
                    // fills.
                    image = DrawQueue.mapImages[n9 / 100][n9 % 100];
                }
                else {
                    image = getImage(n9);
                }
                int offsetX = n10;
                int n15 = n11;
                int n16 = -1;
                // Transforms 1 and 3 mirror horizontally, so the source x is measured from the
                // image's right edge: a 64-wide image with srcX 0 and width 16 gives offsetX 48.
                // Transforms 2 and 3 do the same vertically. Any other value leaves n16 at -1 and
                // draws without a transform.
                switch (b) {
                    case 0: {
                        n16 = -1;
                        break;
                    }
                    case 1: {
                        // These are the DirectGraphics constants FLIP_HORIZONTAL, then
                        // FLIP_VERTICAL (16384) and ROTATE_180 (180) below.
                        n16 = 8192;
                        offsetX = image.getWidth() - (n10 + n12);
                        break;
                    }
                    case 2: {
                        n16 = 16384;
                        n15 = image.getHeight() - (n11 + n13);
                        break;
                    }
                    case 3: {
                        n16 = 180;
                        offsetX = image.getWidth() - (n10 + n12);
                        n15 = image.getHeight() - (n11 + n13);
                        break;
                    }
                }

                final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                // Each case clips to the region's destination rectangle and draws the whole image
                // shifted back by the source offset, so only the region shows. Example: anchor 20
                // at screen (50, 60) with srcX 16 clips from x 50 and draws the image at x 34,
                // exposing image columns 16 onward.
                if (n16 == -1) {
                    // Anchors are MIDP combinations: 20 top-left, 36 bottom-left, 24 top-right, 40
                    // bottom-right, 33 bottom-center, 3 center, 17 top-center. Each is turned into
                    // the region's top-left corner and drawn with anchor 20; an anchor not listed
                    // draws nothing.
                    switch (n14) {
                        case 20: {
                            graphics.setClip(n2, n3, n12, n13);
                            graphics.drawImage(image, n2 - offsetX, n3 - n15, 20);
                            break;
                        }
                        case 36: {
                            graphics.setClip(n2, n3 - n13, n12, n13);
                            graphics.drawImage(image, n2 - offsetX, n3 - n15 - n13, 20);
                            break;
                        }
                        case 24: {
                            graphics.setClip(n2 - n12, n3, n12, n13);
                            graphics.drawImage(image, n2 - offsetX - n12, n3 - n15, 20);
                            break;
                        }
                        case 40: {
                            graphics.setClip(n2 - n12, n3 - n13, n12, n13);
                            graphics.drawImage(image, n2 - offsetX - n12, n3 - n15 - n13, 20);
                            break;
                        }
                        case 33: {
                            graphics.setClip(n2 - (n12 >>> 1), n3 - n13, n12, n13);
                            graphics.drawImage(image, n2 - offsetX - (n12 >>> 1), n3 - n15 - n13, 20);
                            break;
                        }
                        case 3: {
                            graphics.setClip(n2 - (n12 >>> 1), n3 - (n13 >>> 1), n12, n13);
                            graphics.drawImage(image, n2 - offsetX - (n12 >>> 1), n3 - n15 - (n13 >>> 1), 20);
                            break;
                        }
                        case 17: {
                            graphics.setClip(n2 - (n12 >>> 1), n3, n12, n13);
                            graphics.drawImage(image, n2 - offsetX - (n12 >>> 1), n3 - n15, 20);
                            break;
                        }
                    }
                }
                else {
                    // Same placement as the plain branch, but DirectGraphics applies the flip or
                    // rotation in n16 to the whole image. The mirrored offsets computed above line
                    // the region up with the clip.
                    switch (n14) {
                        case 20: {
                            graphics.setClip(n2, n3, n12, n13);
                            directGraphics.drawImage(image, n2 - offsetX, n3 - n15, 20, n16);
                            break;
                        }
                        case 36: {
                            graphics.setClip(n2, n3 - n13, n12, n13);
                            directGraphics.drawImage(image, n2 - offsetX, n3 - n15 - n13, 20, n16);
                            break;
                        }
                        case 24: {
                            graphics.setClip(n2 - n12, n3, n12, n13);
                            directGraphics.drawImage(image, n2 - offsetX - n12, n3 - n15, 20, n16);
                            break;
                        }
                        case 40: {
                            graphics.setClip(n2 - n12, n3 - n13, n12, n13);
                            directGraphics.drawImage(image, n2 - offsetX - n12, n3 - n15 - n13, 20, n16);
                            break;
                        }
                        case 33: {
                            graphics.setClip(n2 - (n12 >>> 1), n3 - n13, n12, n13);
                            directGraphics.drawImage(image, n2 - offsetX - (n12 >>> 1), n3 - n15 - n13, 20, n16);
                            break;
                        }
                        case 3: {
                            graphics.setClip(n2 - (n12 >>> 1), n3 - (n13 >>> 1), n12, n13);
                            directGraphics.drawImage(image, n2 - offsetX - (n12 >>> 1), n3 - n15 - (n13 >>> 1), 20, n16);
                            break;
                        }
                        case 17: {
                            graphics.setClip(n2 - (n12 >>> 1), n3, n12, n13);
                            directGraphics.drawImage(image, n2 - offsetX - (n12 >>> 1), n3 - n15, 20, n16);
                            break;
                        }
                    }
                }
                // Restores the full clip so later draws are not limited to this region.
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    public static boolean isBitSet(final short n, final byte b) {
        // True when bit b of n is 1; for example n 6 and b 1 give (6 >> 1) & 1 = 1.
        return (n >> b & 0x1) == 0x1;
    }
}
