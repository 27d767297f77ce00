/*
 * Static helpers for a MIDP game share one set of fields: layout metrics, the loaded images, the
 * current text page, key states, saved settings and best results, media players and the state of a
 * language wheel. setLayout and setGraphics must run before any drawing, because every draw goes
 * through the stored Graphics and the content-coordinate draws clamp to contentHeight and shift by
 * topOffset. loadTextPage must run before the text methods, and each image must be loaded before
 * the methods that draw from it. Key events set flags through pressKey and releaseKey, and
 * updateKeys turns them into per-frame states once a frame for the queries to read. Settings and
 * best results live in one record of a record store, which is opened and closed on every loadGame
 * or saveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class SpinWheelScreen {
    private static int savedSeed = 0;
    /**
     * The generator is seeded with 0 here and again by resetRandom, so the same sequence of calls
     * yields the same numbers on every run.
     */
    private static Random random = new Random(0L);
    public static int screenWidth;
    public static int screenHeight;
    public static int topOffset;
    public static int contentHeight;
    public static int offsetX;
    public static int offsetY;
    public static int margin;
    public static int titleTextX;
    public static int titleTextY;
    public static int titleAvatarY;
    public static int bottomRowY;
    public static int menuY;
    public static int menuTextY;
    public static int rowHeight;
    public static int gap;
    public static byte padding;
    public static Image fontImage = null;
    public static Image smallFontImage = null;
    public static Image backgroundImage = null;
    public static Image iconImage = null;
    public static Image levelImage = null;
    private static GameScreen host;
    private static Graphics graphics;
    private static int levelImageCount = 4;
    private static int levelImageIndex = 0;
    /**
     * Holds the current language's text page. A byte of value 95 ('_') ends each entry, and the
     * whole buffer is prefilled with 95, so any read past the loaded text stops at once.
     */
    private static byte[] textData = new byte[2048];
    /**
     * Start index in textData of each entry, indexed by the line numbers that the text methods
     * take. Entry 0, and any entry the file does not reach, stays at 0.
     */
    private static int[] textOffsets = new int[86];
    /**
     * Pixel width of each small-font glyph, indexed by raw byte value in drawParagraph; each
     * character takes its width plus one pixel of gap.
     */
    private static final byte[] charWidths = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 2, 1, 3, 5, 5, 5, 5, 1, 2, 2, 5, 5, 2, 5, 1, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 1, 2, 3, 5, 3,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 2, 5, 5, 2, 5, 5,
            5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 1, 3, 5, 1, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 1, 3, 3, 3, 3,
            5, 4, 3, 5, 5, 3, 3, 3, 3, 2, 4, 4, 1, 3, 3, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 3,
            3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 3, 3, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5};
    /**
     * Key states are 3 idle, 0 pressed this frame, 1 held and 2 released this frame. updateKeys
     * looks up the next state in heldTransition while the key is down and in releasedTransition
     * otherwise, so a press reads 3, 0, 1, 1 and a release reads 1, 2, 3.
     */
    private static final int[] heldTransition = new int[]{1, 1, 0, 0};
    private static final int[] releasedTransition = new int[]{2, 2, 3, 3};
    private static boolean keyPressedThisFrame;
    private static boolean keyPressedLastFrame;
    private static boolean[] keyDown = new boolean[12];
    /**
     * One slot per key index; indices 10 and 11 are read by the soft key queries.
     */
    private static int[] keyState = new int[12];
    public static int gameMode;
    public static int soundEnabled;
    public static int[] bestScores = new int[3];
    public static int[] bestLevels = new int[3];
    public static int[] bestSteps = new int[3];
    private static RecordStore recordStore;
    private static Player effectPlayerA;
    private static Player effectPlayerB;
    private static Player effectPlayerC;
    private static Player music;
    private static Player effectPlayerD;
    /**
     * 361 entries, so that index 360 exists as the closing anchor of the last interpolated range.
     * Values run from -128 to 128.
     */
    public static int[] sinTable = new int[361];
    public static int[] cosTable = new int[361];
    public static String[] languageCodes = new String[]{"E", "I", "F", "G", "S", "P"};
    public static String[] languageNames = new String[]{"English", "Italiano", "Francais", "Deutsch", "Espanol", "Portugues"};
    public static boolean[] languageEnabled = new boolean[]{true, true, true, true, true, true};
    public static int spinAcceleration = 6;
    public static int scaleShift = 1;
    public static int wheelSlots;
    public static int slotAngle;
    public static int selectedSlot;
    public static int[] slotX;
    public static int[] slotY;
    public static int wheelAngle;
    public static int spinSpeed;
    public static int targetAngle;
    public static int colorIndex = 0;
    public static int[] highlightColors = new int[]{16661007, 16486042, 16507911, 8377137, 7483602};

    public static final void resetRandom() {
        random.setSeed(0L);
    }

    /**
     * Advances the generator by one draw, and that drawn value becomes the seed that restoreRandom
     * uses.
     */
    public static final void saveRandom() {
        savedSeed = random.nextInt();
    }

    /**
     * This replays the sequence that follows saveRandom, because savedSeed was itself drawn from
     * the generator.
     */
    public static final void restoreRandom() {
        random.setSeed(savedSeed);
    }

    /**
     * Returns a value from min to max inclusive. The low 15 bits of nextInt, never negative, are
     * reduced modulo the range size, so randomInRange(1, 6) maps 0..32767 onto 1..6. If min is not
     * below max, min is returned without drawing from the generator.
     */
    public static final int randomInRange(int min, int max) {
        if (min >= max) {
            return min;
        }
        return min + (random.nextInt() & 0x7fff) % (max - min + 1);
    }

    /**
     * Each load drops the old reference and requests a collection first, so the old image can be
     * freed before the new one is decoded. If loading fails, the field stays null. The other load
     * methods follow the same pattern.
     */
    public static final void loadFontImage() {
        fontImage = null;
        System.gc();

        try {
            fontImage = Image.createImage("/b0.png");
        } catch (Exception e) {
        }

    }

    public static final void loadSmallFontImage() {
        smallFontImage = null;
        System.gc();

        try {
            smallFontImage = Image.createImage("/b1.png");
        } catch (Exception e) {
        }

    }

    public static final void loadBackgroundImage() {
        backgroundImage = null;
        System.gc();

        try {
            backgroundImage = Image.createImage("/b2.png");
        } catch (Exception e) {
        }

    }

    public static final void loadIconImage() {
        iconImage = null;
        System.gc();

        try {
            iconImage = Image.createImage("/b3.png");
        } catch (Exception e) {
        }

    }

    /**
     * Only moves the index; loadLevelImage must be called to replace the image itself.
     */
    public static void nextLevelImage() {
        levelImageIndex = (levelImageIndex + 1) % levelImageCount;
    }

    /**
     * The file is chosen by levelImageIndex, which nextLevelImage cycles through
     * 0..levelImageCount-1. The default branch is reachable only if levelImageIndex is outside
     * that range.
     */
    public static final void loadLevelImage() {
        levelImage = null;
        System.gc();

        try {
            switch (levelImageIndex % levelImageCount) {
                case 0:
                    levelImage = Image.createImage("/b4.png");
                    break;
                case 1:
                    levelImage = Image.createImage("/b5.png");
                    break;
                case 2:
                    levelImage = Image.createImage("/b6.png");
                    break;
                case 3:
                    levelImage = Image.createImage("/b7.png");
                    break;
                default:
                    levelImage = Image.createImage("/b4.png");
            }
        } catch (Exception e) {
        }

    }

    public static final void freeFontImage() {
        fontImage = null;
        System.gc();
    }

    public static final void freeSmallFontImage() {
        smallFontImage = null;
        System.gc();
    }

    public static final void freeBackgroundImage() {
        backgroundImage = null;
        System.gc();
    }

    public static final void freeIconImage() {
        iconImage = null;
        System.gc();
    }

    public static final void freeLevelImage() {
        levelImage = null;
        System.gc();
    }

    public static final void freeAllImages() {
        fontImage = null;
        smallFontImage = null;
        backgroundImage = null;
        iconImage = null;
        levelImage = null;
        System.gc();
    }

    /**
     * Subtraction binds tighter than the shift, so this is half of (screenWidth - size), the x
     * that centers an item of that width. For example, 240 and 100 give 70.
     */
    public static final int centerX(int size) {
        return screenWidth - size >> 1;
    }

    public static final int centerY(int size) {
        return screenHeight - size >> 1;
    }

    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Must run before any drawing that uses the layout fields, since they are all derived here
     * from the screen size. It also records the screen whose class is used to load resources.
     */
    public static final void setLayout(GameScreen screen, int width, int height) {
        host = screen;
        screenWidth = width;
        screenHeight = height;
        topOffset = 14;
        // For a 240 by 320 screen, contentHeight starts at 306 and shrinks to 292 because it
        // exceeds 175; the height above 278 then moves topOffset to 28 and leaves contentHeight at
        // 278. A 176 by 208 screen keeps topOffset 14 with contentHeight 180.
        contentHeight = screenHeight - 14;
        if (contentHeight > 175) {
            contentHeight -= 14;
        }

        if (screenHeight > 278) {
            topOffset += 14;
            contentHeight -= 14;
        }

        // These offsets center a 240 by 320 area on the screen width and content height. For 176
        // by 208 they are 32 and 70; they turn negative once the width exceeds 240 or the content
        // height exceeds 320.
        offsetX = (240 - screenWidth) / 2;
        offsetY = (320 - contentHeight) / 2;
        margin = 2;
        titleTextY = margin + 160 + 5;
        // On screens shorter than 235, -1 marks that the title screen has no room for the avatar.
        if (screenHeight >= 235) {
            titleAvatarY = titleTextY + 20 - topOffset;
        } else {
            titleAvatarY = -1;
        }

        menuY = screenHeight - 88;
        menuTextY = menuY + 13;
        rowHeight = 13;
        padding = 12;
        gap = 3;
        bottomRowY = screenHeight - 92;
    }

    /**
     * Works in screen coordinates with no clamping, and leaves the clip set to this rectangle for
     * whatever draws next.
     */
    public static final void fillScreenRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Takes y in content coordinates, where 0 is the first row below topOffset. The rectangle is
     * trimmed to rows 0 to contentHeight - 1, and nothing is drawn when no row is left. Only the
     * vertical extent is trimmed.
     */
    public static final void fillContentRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        if (y < 0) {
            height += y;
            y = 0;
        }

        if (y + height > contentHeight) {
            height = contentHeight - y;
        }

        if (height > 0) {
            graphics.setClip(x, y + topOffset, width, height);
            graphics.fillRect(x, y + topOffset, width, height);
        }
    }

    /**
     * Copies the width by height region at (srcX, srcY) of image to (x, y). It does this by
     * clipping to the destination and drawing the whole image shifted back by the source offset;
     * anchor 0 means top-left. The clip stays set afterwards.
     */
    public static final void drawImageRegion(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
    }

    /**
     * Redraws the part of the level image that lies behind a content rectangle. The source is the
     * same rectangle shifted by offsetX and offsetY, so the image keeps a fixed place however
     * small the redrawn area is. Both axes are trimmed to the screen width and the content height.
     */
    public static final void drawLevelImage(int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }

        if (x + width > screenWidth) {
            width = screenWidth - x;
        }

        if (y < 0) {
            height += y;
            y = 0;
        }

        if (y + height > contentHeight) {
            height = contentHeight - y;
        }

        if (width > 0 && height > 0) {
            // With offsetX 32 and offsetY 70, a rectangle at content position (10, 20) takes its
            // pixels from (42, 90) of the level image.
            drawImageRegion(levelImage, x, y + topOffset, width, height, x + offsetX, y + offsetY);
        }
    }

    /**
     * Works like drawImageRegion, but with y in content coordinates and trimmed to the content
     * band.
     */
    public static final void drawContentImage(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        if (y < 0) {
            height += y;
            // Rows cut off above the band are skipped in the source too, so the visible part stays
            // aligned. For example, y = -4 draws from srcY + 4 at row 0, with 4 fewer rows.
            srcY -= y;
            y = 0;
        }

        if (y + height > contentHeight) {
            height = contentHeight - y;
        }

        if (height > 0) {
            drawImageRegion(image, x, y + topOffset, width, height, srcX, srcY);
        }

    }

    /**
     * language is a 1-based index into languageCodes, so 1 loads the resource named s_E.txt. This
     * must run before any of the text drawing or measuring methods, which read textData and
     * textOffsets.
     */
    public static final void loadTextPage(int language) {
        int i;
        for (i = 0; i < 2048; ++i) {
            // At most 2048 bytes are read and anything beyond is ignored; a shorter file leaves
            // the prefilled 95 bytes as terminators.
            textData[i] = 95;
        }

        InputStream in = host.getClass().getResourceAsStream(new StringBuffer().append("s_").append(languageCodes[language - 1]).append(".txt").toString());

        try {
            // A stream may return the file in several reads.
            int read = 0;
            int n;
            while (read < 2048 && (n = in.read(textData, read, 2048 - read)) > 0) {
                read += n;
            }
            in.close();
        } catch (IOException e) {
        }

        for (i = 0; i < 86; ++i) {
            textOffsets[i] = 0;
        }

        // Numbering starts at 1, so the n-th separator in the file opens entry n, up to entry 85.
        i = 1;

        // each entry starts three bytes after its '_' separator
        for (int pos = 0; i < 86 && pos < 2048; ++pos) {
            if (textData[pos] == 95) {
                textOffsets[i] = pos + 3;
                ++i;
                // Together with the loop's own increment, these skip to the entry's first byte, so
                // the two bytes after a separator are never taken as separators.
                ++pos;
                ++pos;
            }
        }

    }

    /**
     * Draws the entry in the large font, reading bytes until the 95 terminator, with y as a screen
     * coordinate. Font cells are 7 by 10, laid out 16 to a row of the image.
     */
    public static final void drawTextLine(int line, int x, int y, int spacing) {
        for (int pos = textOffsets[line]; textData[pos] != 95; ++pos) {
            int glyph;
            if ((glyph = textData[pos] & 255) == 32) {
                x += 7 + spacing;
            } else {
                // Digits map to glyphs 0-9 and letters to 10-35, with lower case sharing the
                // upper-case glyphs. Bytes 192-223 and 224-255 both map to 48-79, and 169 maps to
                // 24. Any other byte is used unchanged as the glyph number.
                if (glyph >= 48 && glyph <= 57) {
                    glyph -= 48;
                } else if (glyph >= 65 && glyph <= 90) {
                    glyph -= 55;
                } else if (glyph >= 97 && glyph <= 122) {
                    glyph -= 87;
                } else if (glyph >= 192 && glyph <= 223) {
                    glyph -= 144;
                } else if (glyph >= 224 && glyph <= 255) {
                    glyph -= 176;
                } else if (glyph == 169) {
                    glyph = 24;
                }

                // Glyph g sits at column g & 15 and row g >> 4; for example, 'H' (72) becomes 17
                // and is taken from (7, 10).
                drawImageRegion(fontImage, x, y, 7, 10, 7 * (glyph & 15), 10 * (glyph >> 4));
                // Glyph 18 ('I' or 'i') and glyphs 60-63 are narrow and advance less. textWidth
                // repeats these widths and must stay in step with them.
                if (glyph == 18) {
                    x += 3;
                } else if (glyph >= 60 && glyph <= 63) {
                    x += 4;
                } else {
                    x += 7;
                }

                x += spacing;
            }
        }

    }

    /**
     * Returns the width that drawTextLine would advance, minus the spacing after the last glyph.
     * Bytes 73/105 ('I'/'i'), 204-207 and 236-239 match the narrow glyphs 18 and 60-63. For
     * example, "Hi" with spacing 1 gives 7+1+3+1-1 = 11.
     */
    public static final int textWidth(int line, int spacing) {
        int width = 0;

        for (int pos = textOffsets[line]; textData[pos] != 95; ++pos) {
            int c;
            if ((c = textData[pos] & 255) == 32) {
                width += 7 + spacing;
            } else {
                if (c != 73 && c != 105) {
                    if (c >= 204 && c <= 207 || c >= 236 && c <= 239) {
                        width += 4;
                    } else {
                        width += 7;
                    }
                } else {
                    width += 3;
                }

                width += spacing;
            }
        }

        if (width > 0) {
            width -= spacing;
        }

        return width;
    }

    public static final boolean isLineEmpty(int line) {
        return textData[textOffsets[line]] == 95;
    }

    public static final boolean isSpaceAt(int line, int index) {
        return textData[textOffsets[line] + index] == 32;
    }

    /**
     * Draws each character on a 13 by 13 tile in content coordinates, with the glyph placed on
     * top. maxChars limits how many bytes are drawn, spaces included; -1 means the whole entry.
     */
    public static final void drawTextChars(int line, int x, int y, int maxChars, int style, int spacing) {
        int count = 0;
        // style picks the tile: style 0 takes the tile at x 321 of iconImage, style 1 the one at
        // 334, and so on.
        int tileX = 321 + 13 * style;

        for (int pos = textOffsets[line]; textData[pos] != 95 && (count < maxChars || maxChars == -1); ++pos, ++count) {
            int glyph;
            if ((glyph = textData[pos] & 255) == 32) {
                x += 13 + spacing;
            } else {
                drawContentImage(iconImage, x, y, 13, 13, tileX, 0);
                int indent;
                if (glyph >= 48 && glyph <= 57) {
                    glyph -= 48;
                } else if (glyph >= 65 && glyph <= 90) {
                    glyph -= 55;
                } else if (glyph >= 97 && glyph <= 122) {
                    glyph -= 87;
                } else if (glyph >= 192 && glyph <= 223) {
                    glyph -= 144;
                } else if (glyph >= 224 && glyph <= 255) {
                    glyph -= 176;
                } else if (glyph == 169) {
                    glyph = 24;
                }

                // Narrow glyphs (18 and 60-63) are shifted 4 pixels into the tile and the others
                // 2, plus one more pixel at the draw call below. The glyph mapping above matches
                // drawTextLine.
                if (glyph == 18 || glyph >= 60 && glyph <= 63) {
                    indent = 4;
                } else {
                    indent = 2;
                }

                drawContentImage(fontImage, x + indent + 1, y, 7, 10, 7 * (glyph & 15), 10 * (glyph >> 4));
                x += 13 + spacing;
            }
        }

    }

    /**
     * Each byte, spaces included, takes 13 + spacing. Unlike textWidth, the trailing spacing is
     * kept, so two characters with spacing 2 give 30.
     */
    public static final int tileTextWidth(int line, int spacing) {
        return (13 + spacing) * textLength(line);
    }

    /**
     * Counts the bytes up to the terminator, spaces included; an empty entry gives 0.
     */
    public static final int textLength(int line) {
        int length = 0;

        for (int pos = textOffsets[line]; textData[pos] != 95; ++length) {
            ++pos;
        }

        return length;
    }

    /**
     * Word-wraps the entry in the small font into a panel from x 3 to screenWidth - 3 and from row
     * menuTextY + 2 to screenHeight - 14, with the first line at y. Returns the height in pixels
     * of the lines laid out, 9 per line. With draw false nothing is drawn and the walk runs to the
     * end of the text, so the result is the full height. The panel is filled with white in both
     * cases.
     */
    public static final int drawParagraph(boolean draw, int line, int y) {
        int left = 3;
        int right = screenWidth - 3;
        int top = menuTextY + 2;
        int bottom = screenHeight - 14;
        fillScreenRect(left, top, right - left + 1, bottom - top + 1, 16777215);
        int height = 0;
        int pos = textOffsets[line];
        int drawY = 0;
        int clipOffset = 0;
        int glyph = 0;
        boolean lineHadWord = true;
        boolean done = false;

        // Each pass lays out one line. lineHadWord carries over between passes: when no whole word
        // fitted on the last pass, this pass breaks the text by characters instead.
        while (!done) {
            int x = left;
            int visibleHeight;
            // A line is 9 rows. It is skipped when it lies fully above top or below bottom, and
            // cut to its visible rows otherwise.
            if (y <= top - 9) {
                visibleHeight = 0;
            } else if (y < top) {
                // For a line partly above the panel, clipOffset rows are skipped at the top of
                // each glyph cell and drawing starts at top. For example, top 247 and y 243 show 5
                // rows and skip 4.
                visibleHeight = 9 - top + y;
                clipOffset = top - y;
                drawY = top;
            } else if (y <= bottom - 9) {
                visibleHeight = 9;
                clipOffset = 0;
                drawY = y;
            } else if (y <= bottom) {
                visibleHeight = bottom - y;
                clipOffset = 0;
                drawY = y;
            } else {
                visibleHeight = 0;
            }

            if (!lineHadWord) {
                // a word wider than the line is broken up character by character
                while (x <= right) {
                    glyph = textData[pos] & 255;
                    // A character is taken only if it fits. Once one does not, x keeps growing
                    // without taking more, which ends the loop with pos at the first character for
                    // the next line.
                    if (x + charWidths[glyph] <= right) {
                        if (draw) {
                            drawImageRegion(smallFontImage, x, drawY, 5, visibleHeight, 5 * (glyph & 15), 9 * (glyph >> 4) + clipOffset);
                        }

                        ++pos;
                    }

                    x += charWidths[glyph] + 1;
                }

                y += 9;
                height += 9;
                lineHadWord = true;
                continue;
            }

            lineHadWord = false;

            // Words are scanned one at a time until the line is full or the text ends. A word ends
            // at a space, at byte 13, or at the terminator, which also sets done.
            while (x <= right & !done) {
                int wordStart = pos;
                int wordX = x;
                int wordLength = 0;
                boolean wordEnd = false;

                while (!wordEnd) {
                    if ((glyph = textData[pos] & 255) == 95) {
                        done = true;
                        wordEnd = true;
                    } else if (glyph == 32 || glyph == 13) {
                        wordEnd = true;
                    }

                    if (!wordEnd) {
                        x += charWidths[glyph] + 1;
                        ++wordLength;
                        ++pos;
                    }
                }

                boolean lineBreak = glyph == 13;

                // Each character adds its width plus one, so the last character leaves a spare gap
                // pixel; allowing right + 1 lets a word end exactly at right.
                if (x <= right + 1) {
                    lineHadWord = true;
                    if (draw && wordLength > 0 && visibleHeight > 0) {
                        while (wordLength > 0) {
                            glyph = textData[wordStart] & 255;
                            drawImageRegion(smallFontImage, wordX, drawY, 5, visibleHeight, 5 * (glyph & 15), 9 * (glyph >> 4) + clipOffset);
                            ++wordStart;
                            wordX += charWidths[glyph] + 1;
                            --wordLength;
                        }
                    }

                    // Skips the separator and adds 4 pixels for the space.
                    ++pos;
                    x += 4;
                    if (lineBreak) {
                        // After byte 13 one more byte is skipped, and x is pushed past right to
                        // close the line.
                        ++pos;
                        x = right + 1;
                    }
                } else {
                    // The word did not fit. Rewinding lets the next line start with it, even when
                    // it is the last word, unless it already had a line to itself.
                    pos = wordStart;
                    if (lineHadWord) {
                        done = false;
                    }
                }
            }

            if (!done && lineHadWord) {
                y += 9;
                height += 9;
                // Only when drawing does the walk stop below the panel; measuring continues to the
                // end.
                if (y > bottom & draw) {
                    done = true;
                }
            }
        }

        return height;
    }

    /**
     * Draws value right-aligned in 11 by 12 digits from iconImage, with x as the position of the
     * last digit and each earlier digit 12 pixels further left. style 0-2 picks the image row at y
     * 0, 12 or 24. Any other style, or maxDigits below 1, draws nothing, and negative values are
     * drawn as 0.
     */
    public static final void drawNumber(int value, int x, int y, int maxDigits, int style, boolean padded) {
        if (style >= 0 && style <= 2 && maxDigits >= 1) {
            style *= 12;
            if (value < 0) {
                value = 0;
            }

            int digits;
            // Unpadded, only the value's own digits are drawn, with at least one digit for 0;
            // padded, exactly maxDigits are drawn with leading zeros. Either way, at most
            // maxDigits of the lowest digits show, so 1234 with maxDigits 3 draws 234.
            if (!padded) {
                digits = 0;

                for (int rest = value; rest != 0; rest /= 10) {
                    ++digits;
                }

                if (digits == 0) {
                    ++digits;
                }
            } else {
                digits = maxDigits;
            }

            // Digits are drawn from the lowest upward, each taken as value % 10 before value is
            // divided by 10.
            for (int i = 0; i < maxDigits && i < digits; ++i) {
                drawImageRegion(iconImage, x, y, 11, 12, 10 * (value % 10), style);
                value /= 10;
                x -= 12;
            }

        }
    }

    /**
     * Draws value in the large font, with x as the left edge and digits 6 pixels apart. The count
     * is capped at maxDigits, keeping the lowest digits, and negative values are drawn as 0.
     */
    public static final void drawSmallNumber(int value, int x, int y, int maxDigits) {
        if (value < 0) {
            value = 0;
        }

        int digits = 0;

        for (int rest = value; rest != 0; rest /= 10) {
            ++digits;
        }

        if (maxDigits < digits) {
            digits = maxDigits;
        }

        if (digits == 0) {
            ++digits;
        } else {
            // Moves x to the last digit, which is drawn first: 305 puts 5 at x + 12, 0 at x + 6
            // and 3 at x.
            for (int i = 0; i < digits - 1; ++i) {
                x += 6;
            }
        }

        for (int i = 0; i < digits; ++i) {
            drawImageRegion(fontImage, x, y, 7, 10, 7 * (value % 10), 0);
            value /= 10;
            x -= 6;
        }

    }

    /**
     * Width in pixels of what drawSmallNumber draws: six per digit plus one. For 305 this gives
     * 19, which ends with the last digit's 7-pixel cell at x + 12.
     */
    public static final int numberWidth(int value, int maxDigits) {
        int digits;
        if (value < 0) {
            value = 0;
        }

        digits = 0;

        for (int rest = value; rest != 0; ++digits) {
            rest /= 10;
        }

        if (digits == 0) {
            ++digits;
        }

        if (maxDigits < digits) {
            digits = maxDigits;
        }

        return 6 * digits + 1;
    }

    /**
     * Draws a 28 by 20 tile in content coordinates. Type 0 takes tile index from a row at y 80 of
     * iconImage, spaced 27 apart; type 1 draws a single tile at (294, 0); any other type draws
     * nothing.
     */
    public static final void drawBlock(int type, int index, int x, int y) {
        switch (type) {
            case 0:
                drawContentImage(iconImage, x, y, 28, 20, 240 + 27 * index, 80);
                return;
            case 1:
                drawContentImage(iconImage, x, y, 28, 20, 294, 0);
                return;
            default:
        }
    }

    /**
     * Puts every key into the idle state 3 and clears both any-key flags, so no key reads as
     * pressed until pressKey is called again.
     */
    public static final void resetKeys() {
        for (int i = 0; i < 12; ++i) {
            keyDown[i] = false;
            keyState[i] = 3;
        }

        keyPressedThisFrame = false;
        keyPressedLastFrame = keyPressedThisFrame;
    }

    /**
     * Only sets flags; the state changes at the next updateKeys. A key pressed and released
     * between two updateKeys calls never reaches state 0, though wasAnyKeyPressed still reports
     * it.
     */
    public static final void pressKey(int key) {
        keyPressedThisFrame = true;
        keyDown[key] = true;
    }

    public static final void releaseKey(int key) {
        keyDown[key] = false;
    }

    /**
     * Call once per frame, after the key events and before the queries. It moves the any-key flag
     * into keyPressedLastFrame and steps each key's state.
     */
    public static final void updateKeys() {
        keyPressedLastFrame = keyPressedThisFrame;
        keyPressedThisFrame = false;

        for (int i = 0; i < 12; ++i) {
            if (keyDown[i]) {
                keyState[i] = heldTransition[keyState[i]];
            } else {
                keyState[i] = releasedTransition[keyState[i]];
            }
        }

    }

    /**
     * True only in the first frame after a press; a key held longer reads as state 1.
     */
    public static final boolean isKeyPressed(int key) {
        return keyState[key] == 0;
    }

    public static final boolean isSoftLeftPressed() {
        return keyState[10] == 0;
    }

    public static final boolean isSoftRightPressed() {
        return keyState[11] == 0;
    }

    /**
     * Reports whether pressKey was called between the last two updateKeys calls.
     */
    public static final boolean wasAnyKeyPressed() {
        return keyPressedLastFrame;
    }

    private static final void closeRecords() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }

    private static final void setDefaults() {
        gameMode = 1;
        soundEnabled = 1;
    }

    public static final void resetSaveData() {
        for (int i = 0; i < 3; ++i) {
            bestScores[i] = 0;
            bestLevels[i] = 1;
            bestSteps[i] = 0;
        }

    }

    /**
     * Writes 11 ints (44 bytes): gameMode, soundEnabled, then score, level and steps for each of
     * the three entries. loadRecords reads them back in this order. recordStore must already be
     * open.
     */
    private static final void saveRecords(boolean create) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(56);
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeInt(gameMode);
            out.writeInt(soundEnabled);

            for (int i = 0; i < 3; ++i) {
                out.writeInt(bestScores[i]);
                out.writeInt(bestLevels[i]);
                out.writeInt(bestSteps[i]);
            }

            out.flush();
            out.close();
            byte[] data = bytes.toByteArray();
            if (create) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                // Record 1 is the one addRecord created, since the first record added to a store
                // gets id 1.
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Opens the store, creating it if needed. Returns true when it already held records or when
     * opening failed. Returns false after writing the first record from defaults, in which case
     * the fields already hold what was written.
     */
    private static final boolean openRecords() {
        try {
            recordStore = RecordStore.openRecordStore("nwtdldata", true);
            if (recordStore.getNumRecords() != 0) {
                return true;
            }

            setDefaults();
            resetSaveData();
            saveRecords(true);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Any failure, including a record that is too short, leaves the fields already read changed
     * and the rest as they were.
     */
    private static final void loadRecords() {
        try {
            byte[] data = recordStore.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            gameMode = in.readInt();
            soundEnabled = in.readInt();

            for (int i = 0; i < 3; ++i) {
                bestScores[i] = in.readInt();
                bestLevels[i] = in.readInt();
                bestSteps[i] = in.readInt();
            }
        } catch (Exception e) {
        }

    }

    /**
     * On a new store, openRecords first adds the default record, and setRecord then overwrites it
     * with the current values.
     */
    public static final void saveGame() {
        openRecords();
        saveRecords(false);
        closeRecords();
    }

    /**
     * A new store is not read, since openRecords has just filled the fields with defaults and
     * saved them.
     */
    public static final void loadGame() {
        if (openRecords()) {
            try {
                if (recordStore.getNumRecords() > 0) {
                    loadRecords();
                }
            } catch (Exception e) {
            }
        }

        closeRecords();
    }

    /**
     * Type 0 loads the AMR resource w<index>.amr and type 1 the MIDI resource m<index>.mid, with
     * names resolved against the host class. realize and prefetch acquire media resources up
     * front, so a later start has less to do. On an IOException or MediaException the result is
     * null, or a player that did not finish those steps.
     */
    private static final Player createPlayer(int index, int type) {
        Player player = null;

        try {
            switch (type) {
                case 0:
                    player = Manager.createPlayer(host.getClass().getResourceAsStream(new StringBuffer().append("w").append(index).append(".amr").toString()), "audio/amr");
                    break;
                case 1:
                    player = Manager.createPlayer(host.getClass().getResourceAsStream(new StringBuffer().append("m").append(index).append(".mid").toString()), "audio/midi");
            }

            player.realize();
            player.prefetch();
        } catch (IOException e) {
        } catch (MediaException e) {
        }

        return player;
    }

    private static final void releasePlayer(Player player) {
        // State 0 is compared against Player states. The close call only runs when the state is
        // not 0.
        if (player != null && player.getState() != 0) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Restarts the player from the beginning. Each step has its own try, so a failing stop or
     * rewind does not keep start from running. Nothing happens when sound is off.
     */
    private static final void playPlayer(Player player) {
        if (player != null && soundEnabled == 1) {
            try {
                player.stop();
            } catch (Exception e) {
            }

            try {
                player.setMediaTime(0L);
            } catch (Exception e) {
            }

            try {
                player.start();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Creates the player for m0.mid and sets it to loop without end. It does not start the player;
     * resumeMusic does that.
     */
    public static final void startMusic() {
        music = createPlayer(0, 1);
        if (music != null) {
            music.setLoopCount(-1);
        }

    }

    public static final void resumeMusic() {
        playPlayer(music);
    }

    /**
     * Closes each effect player that is set and clears all four references.
     */
    public static final void stopAllPlayers() {
        releasePlayer(effectPlayerA);
        releasePlayer(effectPlayerC);
        releasePlayer(effectPlayerB);
        releasePlayer(effectPlayerD);
        effectPlayerA = null;
        effectPlayerC = null;
        effectPlayerB = null;
        effectPlayerD = null;
    }

    public static final void stopMusic() {
        releasePlayer(music);
        music = null;
    }

    /**
     * Plays a short tone through Manager.playTone only when sound is on, ignoring any failure.
     */
    public static final void playBeep() {
        if (soundEnabled == 1) {
            try {
                Manager.playTone(1, 1, 1);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Sets anchor values on a scale of 128 every 22 or 23 degrees, then fills the degrees between
     * them by linear interpolation. Both tables run from index 0 to 360; sinTable starts at 128 at
     * index 0 and cosTable at 0.
     */
    private static void initTrigTables() {
        sinTable[0] = 128;
        sinTable[22] = 117;
        sinTable[45] = 89;
        sinTable[68] = 47;
        sinTable[90] = 0;
        sinTable[112] = -47;
        sinTable[135] = -89;
        sinTable[158] = -117;
        sinTable[180] = -128;
        sinTable[202] = -117;
        sinTable[225] = -89;
        sinTable[248] = -47;
        sinTable[270] = 0;
        sinTable[292] = 47;
        sinTable[315] = 89;
        sinTable[338] = 117;
        sinTable[360] = 128;
        cosTable[0] = 0;
        cosTable[22] = 47;
        cosTable[45] = 89;
        cosTable[68] = 117;
        cosTable[90] = 128;
        cosTable[112] = 117;
        cosTable[135] = 89;
        cosTable[158] = 47;
        cosTable[180] = 0;
        cosTable[202] = -47;
        cosTable[225] = -89;
        cosTable[248] = -117;
        cosTable[270] = -128;
        cosTable[292] = -117;
        cosTable[315] = -89;
        cosTable[338] = -47;
        cosTable[360] = 0;
        fillSineRange(0, 22);
        fillSineRange(22, 45);
        fillSineRange(45, 68);
        fillSineRange(68, 90);
        fillSineRange(90, 112);
        fillSineRange(112, 135);
        fillSineRange(135, 158);
        fillSineRange(158, 180);
        fillSineRange(180, 202);
        fillSineRange(202, 225);
        fillSineRange(225, 248);
        fillSineRange(248, 270);
        fillSineRange(270, 292);
        fillSineRange(292, 315);
        fillSineRange(315, 338);
        fillSineRange(338, 360);
    }

    // linear interpolation between two known table entries
    private static void fillSineRange(int from, int to) {
        int i = 0;
        int sinFrom = sinTable[from];
        int sinTo = sinTable[to];
        int cosFrom = cosTable[from];
        int cosTo = cosTable[to];
        int span = to - from;

        for (i = from + 1; i < to; ++i) {
            // Integer division truncates toward zero. Between sinTable[0] = 128 and sinTable[22] =
            // 117, index 11 gets 128 + (-121 / 22) = 128 - 5 = 123.
            sinTable[i] = sinFrom + (sinTo - sinFrom) * (i - from) / span;
            cosTable[i] = cosFrom + (cosTo - cosFrom) * (i - from) / span;
        }

    }

    /**
     * Draws flag number 1 to 6 as a 15 by 10 picture at (x, y), built from filled rectangles,
     * lines and round rectangles. An optional grey copy offset by shadow pixels goes underneath,
     * and any other flag number draws only that shadow. The previous color is restored at the end.
     */
    private static void drawFlagIcon(int flag, int x, int y, int shadow) {
        int oldColor = graphics.getColor();
        if (shadow != 0) {
            graphics.setColor(100, 100, 100);
            drawShape(2, x + shadow, y + shadow, 15, 10);
        }

        if (flag == 1) {
            graphics.setColor(0, 0, 190);
            drawShape(2, x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            drawShape(0, x + 1, y, x + 15, y + 9);
            drawShape(0, x + 14, y, x, y + 9);
            graphics.setColor(190, 0, 0);
            drawShape(2, x + 7, y, 2, 10);
            drawShape(2, x, y + 4, 15, 2);
        } else if (flag == 2) {
            graphics.setColor(0, 190, 0);
            drawShape(2, x, y, 5, 10);
            graphics.setColor(230, 230, 230);
            drawShape(2, x + 5, y, 5, 10);
            graphics.setColor(255, 0, 0);
            drawShape(2, x + 10, y, 5, 10);
        } else if (flag == 3) {
            graphics.setColor(0, 0, 230);
            drawShape(2, x, y, 5, 10);
            graphics.setColor(230, 230, 230);
            drawShape(2, x + 5, y, 5, 10);
            graphics.setColor(190, 0, 0);
            drawShape(2, x + 10, y, 5, 10);
        } else if (flag == 4) {
            graphics.setColor(0, 0, 0);
            drawShape(2, x, y, 15, 3);
            graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 3, 15, 4);
            graphics.setColor(190, 190, 0);
            drawShape(2, x, y + 7, 15, 3);
        } else if (flag == 5) {
            graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 15, 3);
            graphics.setColor(230, 230, 0);
            drawShape(2, x, y + 3, 15, 4);
            graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 7, 15, 3);
        } else if (flag == 6) {
            graphics.setColor(0, 220, 0);
            drawShape(2, x, y, 5, 10);
            graphics.setColor(230, 0, 0);
            drawShape(2, x + 5, y, 10, 10);
            graphics.setColor(250, 250, 0);
            drawRoundRectOp(3, x + 3, y + 3, 4, 4, 4, 4);
            graphics.setColor(230, 0, 0);
            drawRoundRectOp(3, x + 4, y + 4, 2, 2, 2, 2);
            graphics.setColor(255, 255, 255);
            drawRoundRectOp(3, x + 4, y + 4, 1, 1, 1, 1);
        }

        graphics.setColor(oldColor);
    }

    /**
     * op 3 outlines and op 4 fills a rounded rectangle; other values draw nothing.
     */
    private static void drawRoundRectOp(int op, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (op == 3) {
            graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }

        if (op == 4) {
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }

    }

    /**
     * op 0 draws a line to the absolute point (width, height), op 5 a line to (x + width, y +
     * height), op 1 a rectangle outline and op 2 a filled rectangle. Other values draw nothing.
     */
    private static void drawShape(int op, int x, int y, int width, int height) {
        if (op == 0) {
            graphics.drawLine(x, y, width, height);
        }

        if (op == 1) {
            graphics.drawRect(x, y, width, height);
        }

        if (op == 2) {
            graphics.fillRect(x, y, width, height);
        }

        if (op == 5) {
            graphics.drawLine(x, y, x + width, y + height);
        }

    }

    /**
     * Builds the trig tables and puts the wheel at rest at angle 90, which places slot 0 at the
     * marker, with no selection made. Must run before updateAndDrawWheel, which uses the tables
     * and the slot arrays.
     */
    public static final void initWheel() {
        initTrigTables();
        scaleShift = 1;
        wheelSlots = 6;
        slotAngle = 360 / wheelSlots;
        selectedSlot = 0;
        slotX = new int[wheelSlots];
        slotY = new int[wheelSlots];
        wheelAngle = 90;
        spinSpeed = 0;
        targetAngle = wheelAngle;
    }

    public static final int updateAndDrawWheel() {
        // Adding 360 keeps the sum positive during a backward spin, so the angle stays within
        // 0..359.
        wheelAngle = (wheelAngle + 360 + spinSpeed) % 360;
        // The spin stops once the wheel has turned a whole multiple of slotAngle from targetAngle.
        // With speed 6 and 60-degree slots it stops after 10 frames; for example, a backward spin
        // from 90 stops at 30, where 30 + 60 - 90 = 0.
        if (spinSpeed != 0 && (wheelAngle + slotAngle - targetAngle) % slotAngle == 0) {
            spinSpeed = 0;
        }

        // slot (1-based) currently under the marker
        int slot;
        // At rest angle 90 this gives 90 / 60 = 1 and (9 - 2) % 6 = 1, so slot 1 (language index
        // 0) is under the marker. A result of 0 is mapped to 6.
        if ((slot = (9 - (wheelAngle / slotAngle + 1)) % wheelSlots) == 0) {
            slot = 6;
        }

        // Keys 2 and 4 spin one way and keys 6 and 8 the other, and a new spin starts only when
        // the wheel is still. Key 5 or the right soft key picks the slot under the marker if its
        // language is enabled.
        if (!isKeyPressed(2) && !isKeyPressed(4)) {
            if (!isKeyPressed(8) && !isKeyPressed(6)) {
                if ((isKeyPressed(5) || isSoftRightPressed()) && spinSpeed == 0 && languageEnabled[slot - 1]) {
                    selectedSlot = slot;
                }
            } else if (spinSpeed == 0) {
                spinSpeed = spinAcceleration;
                targetAngle = wheelAngle;
            }
        } else if (spinSpeed == 0) {
            spinSpeed = -spinAcceleration;
            targetAngle = wheelAngle;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawRect(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 6; ++i) {
            int angle = (wheelAngle + i * slotAngle) % 360;
            int dx = sinTable[angle];
            int dy = cosTable[angle];
            // Each slot sits at its angle around the screen centre at radius 128 >> scaleShift (64
            // here), moved by -10 and -5.
            slotX[i] = (screenWidth >> 1) - 10 + (dx >> scaleShift);
            slotY[i] = (screenHeight >> 1) - 5 + (dy >> scaleShift);
            if (languageEnabled[i]) {
                drawFlagIcon(i + 1, slotX[i], slotY[i], 1);
            } else {
                // A disabled language shows only a white outline in place of its flag.
                graphics.setColor(16777215);
                graphics.drawRect(slotX[i], slotY[i], 15, 10);
            }
        }

        graphics.setColor(highlightColors[colorIndex]);
        // The marker frame sits straight below the centre at the same radius, where a slot at
        // angle 90 lands.
        graphics.drawRect((screenWidth >> 1) - 10, (screenHeight >> 1) - 5 + (128 >> scaleShift), 15, 10);
        graphics.setColor(0);
        if (languageEnabled[slot - 1]) {
            // Anchor 17 is TOP | HCENTER, centering the name on the screen's middle; the 40 used
            // for the Ok label is BOTTOM | RIGHT.
            graphics.drawString(languageNames[slot - 1], screenWidth >> 1, screenHeight >> 1, 17);
        }

        graphics.drawString("Ok", screenWidth - 2, screenHeight - 2, 40);
        // Returns 0 until a slot is picked, then the 1-based slot, which matches the 1-based
        // language number that loadTextPage takes.
        return selectedSlot;
    }
}
