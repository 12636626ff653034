package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static holder for the display, key tables, screen geometry, fonts and shared images; never
 * instantiated. Geometry fields stay at zero until setScreenSize runs.
 */
public final class UiResources {

    /* ------------------------------------------------------------------ */
    /*  Display reference                                                 */
    /* ------------------------------------------------------------------ */
    public static Display display = null;

    /* ------------------------------------------------------------------ */
    /*  Key codes (hardware/soft keys)                                    */
    /* ------------------------------------------------------------------ */
    public static final int[] leftSoftKeys = { -6, -1, -21, 21 };
    /**
     * mapKey checks leftSoftKeys, then selectKeys, then rightSoftKeys, then clearKeys, so a code
     * listed in two tables takes the result of the first table checked.
     */
    public static final int[] rightSoftKeys = { -7, -4, -12, -22, 22 };
    public static final int[] selectKeys = { -5, -26, -23, -20 };
    public static final int[] clearKeys = { -8 };

    /* ------------------------------------------------------------------ */
    /*  Screen geometry constants                                         */
    /* ------------------------------------------------------------------ */
    public static int screenWidth  = 0;
    /**
     * Both sizes start at 0, so a first setScreenSize(0, 0) returns early and leaves every derived
     * field unset.
     */
    public static int screenHeight = 0;

    /** Height of the top title bar. */
    public static int topBarHeight;
    /** Y position of the bottom command bar. */
    public static int bottomY;
    /** Usable content height between the two bars. */
    public static int contentHeight;
    /** Horizontal center of the screen. */
    public static int centerX;
    /** Vertical center of the screen. */
    public static int centerY;
    /** Y position one and a half lines below center. */
    public static int lowerY;
    /** Height of one text line including leading. */
    public static final int lineHeight;
    /** A third of the font height. */
    public static final int lineMargin;

    /* ------------------------------------------------------------------ */
    /*  Fonts                                                             */
    /* ------------------------------------------------------------------ */
    public static final Font font      = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Same face and size class as font, but bold.
     */
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL);
    /** Height of one line of font. */
    public static final int stringHeight = font.getHeight();

    /* ------------------------------------------------------------------ */
    /*  Shared images                                                     */
    /* ------------------------------------------------------------------ */
    public static Image checkboxImage = null;
    /**
     * All icons stay null until loadImages succeeds; a failure part way leaves the later ones
     * null.
     */
    public static Image iconX = null;
    public static Image iconO = null;
    public static Image iconS = null;
    public static Image iconW = null;
    public static Image iconQ = null;
    public static Image logoImage = null;
    /**
     * Stays 0 until loadImages has a checkbox image.
     */
    public static int   checkboxHalfWidth = 0;

    public static boolean paintLayersAtOffset = false;

    /* ------------------------------------------------------------------ */
    /*  High-resolution asset detection                                   */
    /* ------------------------------------------------------------------ */
    public static boolean largeScreen = false;
    /** Set by the MIDlet's platform detection on S65 devices. */
    public static boolean s65Platform = false;

    /* ------------------------------------------------------------------ */
    /*  Static initializer                                                */
    /* ------------------------------------------------------------------ */
    static {
        // Integer arithmetic truncates: a font height of 13 gives lineHeight 169 / 10 = 16 and
        // lineMargin 4.
        final int fontHeight = font.getHeight();
        lineHeight = (fontHeight * 13) / 10;
        lineMargin = fontHeight / 3;
    }

    private UiResources() { /* prevent instantiation */ }

    /* ------------------------------------------------------------------ */
    /*  Loading                                                           */
    /* ------------------------------------------------------------------ */

    /** Load the logo image. */
    public static void loadLogo() {
        // A missing logo is only printed, and logoImage keeps its previous value.
        try {
            logoImage = Image.createImage(resourcePath("logo"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Load all resource images (checkbox, marks, etc.). */
    public static void loadImages() {
        try {
            // resourcePath reads largeScreen, so this must run after setScreenSize to pick the
            // scaled asset.
            checkboxImage = Image.createImage(resourcePath("checkbox"));
            // A checkbox taller than one text line falls back to the unscaled file, whatever
            // largeScreen is.
            if (checkboxImage.getHeight() > lineHeight) {
                checkboxImage = Image.createImage("/res/checkbox.png");
            }
            // Taken from whichever checkbox image was kept.
            checkboxHalfWidth = checkboxImage.getWidth() / 2;

            // An IOException on any icon skips the icons after it; the ones already loaded stay
            // set.
            iconX = Image.createImage(resourcePath("icon_x"));
            iconO = Image.createImage(resourcePath("icon_o"));
            iconS = Image.createImage(resourcePath("icon_s"));
            iconW = Image.createImage(resourcePath("icon_w"));
            iconQ = Image.createImage(resourcePath("icon_q"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends a suffix chosen by largeScreen, e.g. "icon_x" becomes "/res/icon_x_x2.png" or
     * "/res/icon_x.png".
     */
    public static String resourcePath(final String name) {
        return "/res/" + name + ((largeScreen) ? "_x2.png" : ".png");
    }

    /* ------------------------------------------------------------------ */
    /*  Screen size                                                       */
    /* ------------------------------------------------------------------ */

    /**
     * Update all geometry constants for a new screen size.
     */
    public static void setScreenSize(int width, int height) {
        // Repeated sizes change nothing, including largeScreen.
        if (width == screenWidth && height == screenHeight) return;

        // Both dimensions must exceed the limits: 240x320 sets it, 240x300 does not. This method
        // never sets it back to false.
        if (width > 230 && height > 300) largeScreen = true;

        screenWidth  = width;
        centerX      = width / 2;
        screenHeight = height;
        centerY      = height / 2;
        // One and a half lines below center, e.g. lineHeight 16 gives centerY + 24.
        lowerY       = centerY + ((lineHeight * 3) / 2);

        // Both bar heights depend on lineHeight, which the static initializer has already fixed.
        topBarHeight  = StatusBar.getBarHeight();
        bottomY       = screenHeight - SoftKeys.getBarHeight();
        contentHeight = bottomY - StatusBar.getBarHeight();
    }

    /* ------------------------------------------------------------------ */
    /*  Drawing helpers                                                    */
    /* ------------------------------------------------------------------ */

    /**
     * Draw a dark rounded rectangle box with a shadow.
     */
    public static void drawBox(final Graphics g, final Rect r) {
        // Shadow first, 2 px down and right, then the body over it. The outline is 1 px smaller so
        // it stays inside the filled area.
        g.setColor(0x000000);
        g.fillRoundRect(r.left + 2, r.top + 2, r.width(), r.height(), 4, 4);
        g.setColor(0x3C3C3C);
        g.fillRoundRect(r.left, r.top, r.width(), r.height(), 4, 4);
        g.setColor(0x395F95);
        g.drawRoundRect(r.left, r.top, r.width() - 1, r.height() - 1, 4, 4);
    }

    /**
     * Draw a small filled arrow.
     *
     * @param dir Canvas.UP, DOWN, LEFT or RIGHT
     */
    public static void drawArrow(final Graphics g, final int x, final int y, final int dir) {
        // Uses the current color. The triangle is 8 px wide and 4 px deep. Up and down span x - 8
        // to x; left and right have their base on x from y to y + 8. Any other dir draws nothing.
        switch (dir) {
        case Canvas.UP:
        case Canvas.DOWN:
            g.fillTriangle(x - 8, y, x, y, x - 4, (dir == Canvas.DOWN) ? y + 4 : y - 4);
            break;
        case Canvas.LEFT:
        case Canvas.RIGHT:
            g.fillTriangle(x, y, x + ((dir == Canvas.RIGHT) ? 4 : -4), y + 4, x, y + 8);
            break;
        }
    }

    /**
     * Draw an outlined triangle pointing up or down.
     */
    public static void drawPointer(final Graphics g, final int x, final int y, final boolean down) {
        // Same outline as drawArrow's up and down shapes, but this method sets its own color.
        final int ty = (down) ? y + 4 : y - 4;
        g.setColor(0x395F95);
        g.drawLine(x - 8, y, x, y);
        g.drawLine(x, y, x - 4, ty);
        g.drawLine(x - 4, ty, x - 8, y);
    }

    /* ------------------------------------------------------------------ */
    /*  Key mapping                                                       */
    /* ------------------------------------------------------------------ */

    /**
     * Map a hardware key code to an internal command code.
     *
     * @return internal key code, or the original value if not remapped
     */
    public static int mapKey(final int code, final int gameAction) {
        // Digits and * / # pass through directly
        if ((code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) || code == Canvas.KEY_POUND || code == Canvas.KEY_STAR) return code;
        // Game actions UP, LEFT, RIGHT and DOWN pass through unchanged
        if (gameAction == Canvas.DOWN || gameAction == Canvas.UP || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) return gameAction;

        // Reached only when the game action is none of those four; the tables then give -101, -100,
        // -102 or -103.
        for (int i = 0; i < leftSoftKeys.length; i++) {
            if (code == leftSoftKeys[i]) return -101;
        }
        for (int i = 0; i < selectKeys.length; i++) {
            if (code == selectKeys[i]) return -100;
        }

        for (int i = 0; i < rightSoftKeys.length; i++) {
            if (code == rightSoftKeys[i]) return -102;
        }

        for (int i = 0; i < clearKeys.length; i++) {
            if (code == clearKeys[i]) return -103;
        }

        // Code 8 gives the same result as selectKeys.
        if (code == 8) return -100;
        // Anything unmatched yields gameAction, not code.
        return gameAction;
    }

    /**
     * Trigger a short vibration pulse if enabled.
     *
     * @param ms duration in milliseconds
     */
    public static void vibrate(final int ms) {
        // Does nothing while vibration is off or before display is assigned.
        if (Settings.vibrationOn && display != null) {
            display.vibrate(ms);
        }
    }
}
