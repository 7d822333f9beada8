/*
 * Runs a full-screen handset game as a state machine driven by a 50 ms loop in run. Each tick,
 * updateState acts on the latest key action for the current state, and then repaint and
 * serviceRepaints draw that state. Key events become small action codes in mapKey and are stored
 * in pressedKey, heldKey and releasedKey. setState tears down the old state, prepares the new one
 * and clears the keys. The state 2 sequence advances inside drawAnimation, phase by phase, and
 * posts sound requests into static fields that updateAnimation plays on the next tick; mode and
 * language are kept in a record store between runs.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor; run uses it for the display and for notifyDestroyed at shutdown, and
     * startPlayer uses its class to find sound resources.
     */
    private static MainMidlet midlet = null;
    /**
     * Logical screen size, fixed by initScreen. paint lowers screenHeight by 16 while the first
     * two animation phases are drawn, so every reader sees the adjusted value during that drawing.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static final Random random = new Random();
    /**
     * Current screen: 1 menu, 2 animation, 3 info text, 4 settings, 6 auto-scrolling text, 7 quit,
     * 10 splash, 20 language picker. previousState is where the back action in the manual text
     * view returns.
     */
    private int state = 0;
    private int previousState = 0;
    public BitmapFont fontSmall = new BitmapFont(14);
    public BitmapFont fontMedium = new BitmapFont(18);

    {
        // constructed but never stored
        new BitmapFont(30);
    }

    public BitmapFont fontLarge = new BitmapFont(21);
    public BitmapFont fontHuge = new BitmapFont(96);
    public BitmapFont fontNumber = new BitmapFont(56);
    public BitmapFont fontTiny = new BitmapFont(9);
    /**
     * Wrapped lines shown in animation phases 6 and 7; they are kept apart from lines, which the
     * other phases and the text pages reuse.
     */
    public String[] messageLines = null;
    /**
     * Result from rollResult, always between -10 and 99; phases 4, 6 and 7 display values around
     * it.
     */
    private int percent = 0;
    public int[] menuIds = null;
    private String instructionsText = null;
    private String creditsText = null;
    /**
     * Parallel to menuIds: choosing menu entry i calls setState(menuTargets[i]).
     */
    public int[] menuTargets = null;
    /**
     * Set by rollResult, from 0 for the highest percents to 4 for the lowest; phase 8 then shows
     * text id 38 + rating.
     */
    private int rating = -1;
    /**
     * pressedKey holds one action until updateState clears it, releasedKey holds the last released
     * action, and heldKey holds the action still down; -1 means none and 0 means an unmapped key.
     */
    public int pressedKey;
    public int releasedKey;
    public int heldKey;
    /**
     * Text ids for the soft key labels; leftSoftKey and rightSoftKey index into it, and -1 hides a
     * label.
     */
    public static int[] messageIds = null;
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * When false, mapKey returns raw digit codes 10 to 19 instead of turning 2, 4, 5, 6 and 8 into
     * directions; setState turns it off only for the animation.
     */
    protected boolean useGameActions = true;
    public boolean running = true;
    private BitmapFont currentFont;
    private int menuSelection;
    /**
     * Size of the two message boxes in animation phase 5; loadImages recomputes boxWidth from the
     * frame image width.
     */
    public static int boxWidth = 45;
    public static int boxHeight = 70;
    /**
     * Step of the state 2 sequence, 0 to 9, advanced only inside drawAnimation. frameCounter and
     * subFrame count frames within a phase and are reset at each step.
     */
    private int phase = 0;
    /**
     * Size of the growing or shrinking frames in the animation; phase 4 reuses them for the
     * scanner window, with width and height swapped.
     */
    private int barWidth = 32;
    private int barHeight = 24;
    private int frameCounter = 0;
    /**
     * Frames per animation step in phases 2, 3 and 5; with 1, every frame shows the next strip
     * frame.
     */
    private int speedFactor = 1;
    private int durationFrames = 100;
    /**
     * Frame counts for phase 1. One pulse lasts 2 × blinkPeriod frames, the wait for a key happens
     * at blinkPeriod × (blinkCount >> 1) = 36, the frames switch to images after flashCount ×
     * blinkPeriod = 54, and the phase ends at blinkPeriod × blinkCount = 90. scanPeriod plays the
     * same role for the scanner in phase 4.
     */
    private int blinkPeriod = 18;
    private int scanPeriod = 18;
    private int blinkCount = 5;
    private int flashCount = 3;
    private Image backgroundImage = null;
    private Image blueFrameImage = null;
    private Image greenFrameImage = null;
    private Image tileImage = null;
    private Image blueMessageImage = null;
    private Image redMessageImage = null;
    private Image scanImage = null;
    private Image scannerUpImage = null;
    private Image scannerDownImage = null;
    private Image roundImage = null;
    private Image scanMessageImage = null;
    private int borderWidth = 2;
    private int randomPercent;
    /**
     * These start at 1 until loadImages sets tileWidth and tileHeight from the green frame image
     * and gapSize from their difference; tileGap stays 1.
     */
    private int tileHeight = 1;
    private int tileWidth = 1;
    private int tileGap = 1;
    private int gapSize = 1;
    /**
     * Number of tileWidth-wide frames the strip images are stepped through; halfTiles in
     * drawAnimation is 3.
     */
    private int tileCount = 7;
    /**
     * Paired lookup tables. For each index i, cosTable[i] and sinTable[i] form a vector of length
     * about 1000, so radius × table / 1000 gives an offset on a circle; for example, 600² + 800² =
     * 1000². Indexes run from 0 to 11, and phase 5 wraps them with % cosTable.length.
     */
    private int[] cosTable = new int[]{600, 921, 993, 800, 391, -122, -600, -921, -993, -800, -391, 122};
    private int[] sinTable = new int[]{800, 391, -122, -600, -921, -993, -800, -391, 122, 600, 921, 993};
    /**
     * Three (table index, radius) pairs for the dots in phases 4 and 5. Point p uses orbitDefs[2p]
     * as its index into the tables and orbitDefs[2p + 1] as its distance from the centre.
     */
    private int[] orbitDefs = new int[]{3, 15, 9, 20, 6, 25};
    /**
     * Set to 5/8 of the frame width by loadImages; it is the length of the rotating lines in
     * phases 3 and 5.
     */
    private int orbitRadius = 0;
    /**
     * Last key action seen during animation phases 0 to 2. setState resets it to -1, and phase 1
     * waits for it to change before rolling a result.
     */
    private int lastKeyAction;
    /**
     * Counts paused ticks in phases 1, 3 and 4, during which frameCounter stays put; in phase 1 it
     * also drives the background pulse.
     */
    private int subFrame = 0;
    /**
     * Focused row on the settings page: 0 for mode, 1 for language.
     */
    private int subMode = 0;
    private boolean recordLoaded = false;
    private int[] modeNameIds = null;
    private String loadingText = null;
    private String progressText = null;
    private int modeIndex = 0;
    private String titleText = null;
    private int selectedLanguage = 0;
    private long splashStart = 0L;
    private boolean imagesLoaded = false;
    private boolean splashReady = false;
    /**
     * Cycles 0, 1, 2 in the manual text view; a held key repeats only when it is 0, once every
     * three ticks.
     */
    private int tickCounter = 0;
    /**
     * Pixel offset of the auto-scrolling text. It starts at -visibleHeight, so the text enters
     * from the bottom of the view.
     */
    private int scrollOffset = 0;
    private long scrollTime = 0L;
    /**
     * Wrapped text shared by the text pages and several animation phases; each user wraps it again
     * just before its first use.
     */
    private String[] lines = null;
    /**
     * One SlideLine per dot in phase 4, created the first frame that dot appears; setState
     * allocates a fresh array on entering state 2.
     */
    private SlideLine[] bubbles = null;
    private int scrollIndex = 0;
    private int visibleHeight = 0;
    private int visibleLines = 0;
    private Image splashImage = null;
    private Image menuBackgroundImage = null;
    /**
     * Marquee offset for a mode name too wide for the settings screen.
     */
    private int textScroll = 0;
    /**
     * True for state 6, where the text scrolls by itself; false for the manual view in state 3.
     */
    private boolean scrollingText = false;
    private int scrollStep;
    /**
     * Single-slot sound request that drawAnimation posts and updateAnimation consumes; a later
     * request in the same frame overwrites an earlier one.
     */
    private static int pendingSoundCommand = 0;
    private static int pendingSoundId = 0;
    private static int pendingSoundLoops = 0;
    /**
     * One player slot; each new sound closes the previous one first.
     */
    private Player[] players = new Player[1];
    private boolean soundEnabled = true;
    /**
     * Label arrays indexed by selectedLanguage, in the same order as languageNames.
     */
    public static final String[] modeLabels = new String[]{"Mode", "Mode", "Mode", "Modo", "Modalit\u00e0"};
    public static final String[] languageLabels = new String[]{"Language", "Sprache", "Langue", "Idioma", "Lingua"};
    public static String[] languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"};

    /**
     * Both arguments index into messageIds, or are -1 for no label.
     */
    private void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Runs on the event thread and is synchronized with updateState. An unmapped key (action 0)
     * fills an empty slot but never replaces a pending real action. During animation phases 0 to
     * 2, every key, mapped or not, is also saved as lastKeyAction, because phase 1 only needs a
     * value other than -1.
     */
    protected final synchronized void keyPressed(int keyCode) {
        try {
            int action = this.mapKey(keyCode);
            if (pressedKey == -1 || action != 0) {
                pressedKey = action;
                heldKey = action;
            }

            if (state == 2 && phase < 3) {
                lastKeyAction = action;
            }
        } catch (RuntimeException e) {
            this.handleException(e);
        }
    }

    private void handleException(Exception e) {
        e.printStackTrace();
    }

    /**
     * heldKey is cleared only if the released key is the one held, so releasing another key leaves
     * a held direction repeating.
     */
    protected final void keyReleased(int keyCode) {
        try {
            int action = this.mapKey(keyCode);
            if (releasedKey == -1 || action != 0) {
                releasedKey = action;
                if (heldKey == action) {
                    heldKey = -1;
                }
            }
        } catch (RuntimeException e) {
            this.handleException(e);
        }
    }

    /**
     * Key codes -6 and 6 give action 1, -8 gives 20, and -7 and 7 give 2. Otherwise the handset's
     * game action is tried first (3 up, 4 down, 5 left, 6 right, 7 fire). If that yields nothing,
     * digits give 10 plus the digit, with 2, 4, 5, 6 and 8 folded into directions and fire, and
     * star and pound give 8 and 9.
     */
    private int mapKey(int keyCode) {
        if (keyCode != -6 && keyCode != 6) {
            if (keyCode == -8) {
                return 20;
            }

            if (keyCode == -7 || keyCode == 7) {
                return 2;
            }

            int action = 0;
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
                action = 3;
                break;
            case Canvas.LEFT:
                action = 5;
                break;
            case Canvas.RIGHT:
                action = 6;
                break;
            case Canvas.DOWN:
                action = 4;
                break;
            case Canvas.FIRE:
                action = 7;
                break;
            default:
                break;
            }

            // Reached only when the handset reported no game action for this key. Example:
            // KEY_NUM8 gives 18, which becomes 4, down.
            if (action == 0) {
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    action = 10 + (keyCode - Canvas.KEY_NUM0);
                    switch(action) {
                    case 12:
                        action = 3;
                        break;
                    case 14:
                        action = 5;
                        break;
                    case 15:
                        action = 7;
                        break;
                    case 16:
                        action = 6;
                        break;
                    case 18:
                        action = 4;
                        break;
                    default:
                        break;
                    }
                } else if (keyCode == Canvas.KEY_STAR) {
                    action = 8;
                } else if (keyCode == Canvas.KEY_POUND) {
                    action = 9;
                }
            }

            // rawAction keeps the unfolded digit code even when getGameAction mapped the key.
            // Example: if the handset reports KEY_NUM5 as FIRE, action is 7 but rawAction is 15,
            // and rollResult reads 15 in modes 2 and 3.
            int rawAction = action;
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                rawAction = 10 + (keyCode - Canvas.KEY_NUM0);
            } else if (keyCode == Canvas.KEY_STAR) {
                rawAction = 8;
            } else if (keyCode == Canvas.KEY_POUND) {
                rawAction = 9;
            }

            return this.useGameActions ? action : rawAction;
        } else {
            return 1;
        }
    }

    /**
     * Turns the backlight on at full level. Any failure is ignored, because the call depends on the
     * handset.
     */
    private static void flashLights() {
        try {
            DeviceControl.setLights(0, 100);
        } catch (Exception e) {
            ;
        }

    }

    public GameCanvas(MainMidlet owner) {
        midlet = owner;
        this.initScreen();
    }

    /**
     * Uses a fixed 176 by 220 layout instead of the canvas size, and passes the width and the
     * height less 16 to BitmapFont.setOffset.
     */
    private void initScreen() {
        this.setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 220;
        BitmapFont.setOffset(screenWidth, screenHeight - 16);
    }

    /**
     * Clears to black, points BitmapFont at this Graphics and draws the current state, with the
     * soft key labels drawn last, on top. States without a case here get only the labels.
     */
    protected final void paint(Graphics g) {
        int width = screenWidth;
        int height = screenHeight;
        g.setColor(0);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        BitmapFont.setGraphics(g);
        switch(this.state) {
        case 1:
            this.drawMenu(g);
            break;
        case 2:
            boolean shifted = false;
            // In the first two phases the animation is centred in a screen 16 rows shorter. The
            // height is restored right after, because screenHeight is static and all later drawing
            // reads it.
            if (this.phase < 2) {
                screenHeight -= 16;
                shifted = true;
            }

            this.drawAnimation(g);
            if (shifted) {
                screenHeight += 16;
            }
            break;
        case 3:
            this.drawInfo(g);
            break;
        case 4:
            this.drawSettings(g);
            break;
        case 6:
            this.drawTextPage(g);
            break;
        case 10:
            this.drawSplash(g);
            break;
        case 20:
            this.drawLanguageMenu(g);
            break;
        default:
            break;
        }

        this.drawSoftKeys(g);
    }

    /**
     * The row step uses the font of that row, so the selected entry, drawn in the larger font,
     * pushes the rows below it further down. The title is in the highlighted language, so it
     * changes as the user moves.
     */
    private void drawLanguageMenu(Graphics graphics) {
        this.currentFont = this.fontLarge;
        graphics.setColor(0xff76e4);
        int titleGap = this.currentFont.lineHeight + 20;
        int y = 5;
        this.currentFont.drawString(languageLabels[this.selectedLanguage], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += titleGap;

        for(int i = 0; i < languageNames.length; ++i) {
            if (i == this.selectedLanguage) {
                this.currentFont = this.fontLarge;
                drawOutlinedText(graphics, this.currentFont, languageNames[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP, 0xff76e4, 0xffffff);
            } else {
                graphics.setColor(0x29b8ff);
                this.currentFont = this.fontMedium;
                this.currentFont.drawString(languageNames[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            }

            y += this.currentFont.lineHeight;
        }

    }

    /**
     * splashReady becomes true only once the splash has actually been drawn; loadImages waits for
     * it, so the slow image loading starts after the splash is on screen.
     */
    private void drawSplash(Graphics graphics) {
        if (this.splashImage != null) {
            graphics.drawImage(this.splashImage, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            this.splashReady = true;
        }

    }

    /**
     * Draws one frame of the state 2 sequence and also advances it. Each call moves frameCounter,
     * may post a sound and may step phase, so the pace of the sequence depends on how often paint
     * runs. Phases 0 and 1 build two frames and wait for a key, 2 and 3 merge them into one tile,
     * 4 scans and places dots, 5 raises the tile and opens two boxes, and 6 counts toward the
     * result. Phases 7 to 9 show texts, and phase 9 never ends on its own.
     */
    private void drawAnimation(Graphics gg) {
        // Height of the two stacked frames plus a 2-pixel gap; phases 0 and 1 centre this block
        // vertically.
        int frameSpan = this.tileHeight * 2 + 2;
        int halfTiles = this.tileCount / 2;
        switch(this.phase) {
        case 0:
            // Both frames grow from 0 by a tenth of the target size per frame and fade in with it,
            // since the colour is pink scaled by barWidth / tileWidth. Example: with tileWidth 100
            // the width goes 10, 20 and so on up to 100, so the phase takes 10 frames.
            this.barWidth += this.tileWidth / 10;
            this.barHeight += this.tileHeight / 10;
            if (this.barHeight > this.tileHeight) {
                this.barHeight = this.tileHeight;
            }

            if (this.barWidth > this.tileWidth) {
                this.barWidth = this.tileWidth;
            }

            gg.setColor(255 * this.barWidth / this.tileWidth, 118 * this.barWidth / this.tileWidth, 228 * this.barWidth / this.tileWidth);
            // The pink frame grows from the top-left corner of the block and the blue one from the
            // bottom-right.
            this.drawBorder(gg, screenWidth - this.tileWidth >> 1, screenHeight - frameSpan >> 1, this.barWidth, this.barHeight, this.borderWidth);
            gg.setColor(41 * this.barWidth / this.tileWidth, 184 * this.barWidth / this.tileWidth, 255 * this.barWidth / this.tileWidth);
            this.drawBorder(gg, (screenWidth - this.tileWidth >> 1) + this.tileWidth - this.barWidth, (screenHeight - frameSpan >> 1) + frameSpan - this.barHeight, this.barWidth, this.barHeight, this.borderWidth);
            // Only the width decides completion, since the height is already clamped. The title is
            // wrapped to tileHeight - 4 rather than the width, for phase 1's text drawn with a
            // non-zero BitmapFont.orientation.
            if (this.barWidth == this.tileWidth) {
                this.frameCounter = 0;
                ++this.phase;
                this.currentFont = this.fontSmall;
                this.lines = this.currentFont.wrapText(this.titleText, this.tileHeight - 4);
                return;
            }
            break;
        case 1: {
            // pulse is subFrame, which is nonzero only during the hold after a result, so the
            // background stays black until then. pulsePhase runs from 0 to 2 × blinkPeriod - 1,
            // and a sound starts at 1 in each cycle.
            int pulse = this.subFrame;
            int pulsePhase = pulse % (this.blinkPeriod * 2);
            if (pulsePhase == 1) {
                setPendingSound(1, 1);
            }

            // At frame 36 the phase either loops back to frame 0, still waiting for a key, or,
            // once a key has been saved, rolls the result and jumps to 37, where the hold below
            // keeps it.
            if (this.frameCounter == this.blinkPeriod * (this.blinkCount >> 1)) {
                if (this.lastKeyAction != -1) {
                    this.rollResult();
                    this.frameCounter = this.blinkPeriod * (this.blinkCount >> 1) + 1;
                } else {
                    this.frameCounter = 0;
                }
            }

            if (this.frameCounter == this.flashCount * this.blinkPeriod) {
                setPendingSound(1, 0);
            }

            int pulseColor = 0xff76e4;
            // The pulse colour alternates by cycle, blue for even cycles and pink for odd ones,
            // and folding pulsePhase at blinkPeriod makes the brightness rise and fall. Example
            // with blinkPeriod 18: pulse 27 is in cycle 0, so blue, and phase 27 folds to 9, which
            // is half brightness.
            if (pulse / (this.blinkPeriod * 2) % 2 == 0) {
                pulseColor = 0x29b8ff;
            }

            if (pulsePhase >= this.blinkPeriod) {
                pulsePhase = this.blinkPeriod * 2 - pulsePhase;
            }

            gg.setColor((pulseColor >> 16) * pulsePhase / this.blinkPeriod, ((pulseColor & 0xff00) >> 8) * pulsePhase / this.blinkPeriod, (pulseColor & 0xff) * pulsePhase / this.blinkPeriod);
            // Fills 16 rows past screenHeight to cover the strip that paint took off.
            gg.fillRect(0, 0, screenWidth, screenHeight + 16);
            // The frame fill fades on its own 32-frame cycle (2 × blinkPeriod - 4), folded at 16,
            // so it peaks at 16/18 of full colour.
            int fade = this.frameCounter % (this.blinkPeriod * 2 - 4);
            int borderColor = 0xff76e4;
            if (fade >= this.blinkPeriod - 2) {
                fade = this.blinkPeriod * 2 - 4 - fade;
            }

            int pinkX = screenWidth - this.tileWidth >> 1;
            int pinkY = screenHeight - frameSpan >> 1;
            gg.setColor(255 * fade / this.blinkPeriod, 118 * fade / this.blinkPeriod, 228 * fade / this.blinkPeriod);
            gg.fillRect(pinkX, pinkY, this.barWidth, this.barHeight);
            // After frame 54, where sound 0 starts, the border flickers through 0, half, full and
            // half of pink every 4 frames, and the frame image replaces the text.
            if (this.frameCounter > this.blinkPeriod * this.flashCount) {
                int flash = this.frameCounter % 4;
                if (flash > 1) {
                    flash = 4 - flash;
                }

                borderColor = (255 * flash / 2 << 16) + (118 * flash / 2 << 8) + 228 * flash / 2;
            }

            gg.setColor(borderColor);
            drawBorder(gg, pinkX, pinkY, this.barWidth, this.barHeight, this.borderWidth);
            if (this.frameCounter > this.blinkPeriod * this.flashCount) {
                gg.drawImage(this.greenFrameImage, pinkX, pinkY, Graphics.LEFT | Graphics.TOP);
            } else {
                this.currentFont = this.fontSmall;
                // The text is drawn with a non-zero orientation, with x taken from a vertical
                // position and y from the horizontal centre. orientation is static, so it is set
                // back to 0 before any other drawing.
                BitmapFont.orientation = 1;
                int lineStep = this.currentFont.lineHeight + 2;
                int textX = pinkY + (this.tileHeight >> 1);
                int textY = (screenWidth >> 1) + lineStep;

                for(int line = 0; line < this.lines.length; ++line) {
                    this.currentFont.drawString(this.lines[line], textX, textY - line * lineStep, Graphics.HCENTER | Graphics.VCENTER);
                }

                BitmapFont.orientation = 0;
            }

            int blueX = (screenWidth - this.tileWidth >> 1) + this.tileWidth - this.barWidth;
            int blueY = (screenHeight - frameSpan >> 1) + frameSpan - this.barHeight;
            gg.setColor(41 * fade / this.blinkPeriod, 184 * fade / this.blinkPeriod, 255 * fade / this.blinkPeriod);
            gg.fillRect(blueX, blueY, this.barWidth, this.barHeight);
            int blueBorderColor = 0x29b8ff;
            if (this.frameCounter > this.blinkPeriod * this.flashCount) {
                int flash = this.frameCounter % 4;
                if (flash > 1) {
                    flash = 4 - flash;
                }

                blueBorderColor = (41 * flash / 2 << 16) + (184 * flash / 2 << 8) + 255 * flash / 2;
            }

            gg.setColor(blueBorderColor);
            drawBorder(gg, blueX, blueY, this.barWidth, this.barHeight, this.borderWidth);
            if (this.frameCounter > this.blinkPeriod * this.flashCount) {
                gg.drawImage(this.blueFrameImage, blueX, blueY, Graphics.LEFT | Graphics.TOP);
            } else {
                this.currentFont = this.fontSmall;
                // Same text on the blue frame with orientation 3; frameTop equals pinkY, so both
                // text blocks use the same coordinates.
                BitmapFont.orientation = 3;
                int lineStep = this.currentFont.lineHeight + 2;
                int frameTop = screenHeight - frameSpan >> 1;
                int textX = frameTop + (this.tileHeight >> 1);
                int textY = (screenWidth >> 1) + lineStep;

                for(int line = 0; line < this.lines.length; ++line) {
                    this.currentFont.drawString(this.lines[line], textX, textY - line * lineStep, Graphics.HCENTER | Graphics.VCENTER);
                }

                BitmapFont.orientation = 0;
            }

            // Hold frame: frameCounter stays at 37 and the method returns early until subFrame
            // reaches 4 × blinkPeriod = 72. Then subFrame resets and counting resumes at 38; every
            // other frame also resets subFrame to 0 here.
            if (this.frameCounter == this.blinkPeriod * (this.blinkCount >> 1) + 1) {
                ++this.subFrame;
                if (this.subFrame < 4 * this.blinkPeriod) {
                    return;
                }
            }

            this.subFrame = 0;
            ++this.frameCounter;
            // At 90 frames phase 2 starts; because 90 is past 54, the last 36 frames show the
            // flickering image frames.
            if (this.frameCounter == this.blinkPeriod * this.blinkCount) {
                ++this.phase;
                this.frameCounter = 0;
                setPendingSound(1, 3);
                return;
            }
            break;
        }
        case 2: {
            // For tileCount frames the two halves move apart. The top one shows frame step + 1 of
            // the background strip through a tileWidth square, and the bottom one shows the green
            // frame. Example with tileHeight 60: shift is 40, so at step 0 each half has moved 40
            // / 7 = 5 pixels, and at step 6 it has moved 40.
            int step = this.frameCounter / this.speedFactor;
            int shift = 10 + this.tileHeight / 2;
            int topX = screenWidth - this.tileWidth >> 1;
            int topY = screenHeight / 2 + 10 - shift * (step + 1) / this.tileCount - this.gapSize / 2;
            gg.setClip(topX, topY, this.tileWidth, this.tileWidth);
            gg.drawImage(this.backgroundImage, topX - this.tileWidth * (step + 1), topY, Graphics.LEFT | Graphics.TOP);
            int bottomX = screenWidth - this.tileWidth >> 1;
            int bottomY = (screenHeight - frameSpan >> 1) + shift * (step + 1) / this.tileCount;
            gg.setClip(bottomX, bottomY, this.tileWidth, this.tileWidth);
            gg.drawImage(this.greenFrameImage, bottomX, bottomY, Graphics.LEFT | Graphics.TOP);
            ++this.frameCounter;
            // Ends after tileCount × speedFactor = 7 frames; the border size is doubled so that
            // phase 3 can shrink it back.
            if (this.frameCounter >= this.tileCount * this.speedFactor) {
                this.frameCounter = 0;
                ++this.phase;
                this.barHeight = this.tileHeight * 2;
                this.barWidth = this.tileWidth * 2;
                return;
            }
            break;
        }
        case 3: {
            // tileFrame counts down from 6 through the tile strip. While the border below is
            // shrinking, frameCounter does not move, so frame 6 is held.
            int tileFrame = this.tileCount - 1 - this.frameCounter / this.speedFactor;
            int tileX = screenWidth - this.tileWidth >> 1;
            int tileY = screenHeight - this.tileHeight - this.gapSize >> 1;
            gg.setClip(tileX, tileY, this.tileWidth, this.tileWidth);
            gg.drawImage(this.tileImage, tileX - this.tileWidth * tileFrame, tileY, Graphics.LEFT | Graphics.TOP);
            gg.setClip(0, 0, screenWidth, screenHeight);
            // Shrinks by a tenth per frame from twice the tile size down to it, fading from black
            // to the full lavender (158, 133, 185): the factor is 0 at barWidth 2w and 1 at w. The
            // early return keeps frameCounter still.
            if (this.barWidth > this.tileWidth) {
                this.barWidth -= this.tileWidth / 10;
                this.barHeight -= this.tileHeight / 10;
                if (this.barHeight < this.tileHeight) {
                    this.barHeight = this.tileHeight;
                }

                if (this.barWidth < this.tileWidth) {
                    this.barWidth = this.tileWidth;
                }

                gg.setColor(158 * (this.tileWidth * 2 - this.barWidth) / this.tileWidth, 133 * (this.tileWidth * 2 - this.barWidth) / this.tileWidth, 185 * (this.tileWidth * 2 - this.barWidth) / this.tileWidth);
                this.drawBorder(gg, screenWidth - this.barWidth >> 1, screenHeight - this.barHeight >> 1, this.barWidth, this.barHeight, this.borderWidth);
                return;
            }

            gg.setColor(158, 133, 185);
            int centerX = screenWidth >> 1;
            int centerY = screenHeight >> 1;
            // Point A sits at orbitRadius in direction frameCounter, and point B in the mirrored
            // direction tileCount - 1 - frameCounter with x negated. The lines join both A points
            // to both B points into a four-sided outline, and the +1 copies make them two pixels
            // wide.
            int outerY = this.orbitRadius * this.cosTable[this.frameCounter] / 1000;
            int outerX = this.orbitRadius * this.sinTable[this.frameCounter] / 1000;
            int ax1 = centerX + outerX;
            int ay1 = centerY - outerY;
            int ax2 = centerX - outerX;
            int ay2 = centerY + outerY;
            int mirrored = this.tileCount - 1 - this.frameCounter;
            int innerY = this.orbitRadius * this.cosTable[mirrored] / 1000;
            int innerX = -this.orbitRadius * this.sinTable[mirrored] / 1000;
            int bx1 = centerX + innerX;
            int by1 = centerY - innerY;
            int bx2 = centerX - innerX;
            int by2 = centerY + innerY;
            gg.drawLine(ax1, ay1, bx1, by1);
            gg.drawLine(ax1 + 1, ay1, bx1 + 1, by1);
            gg.drawLine(ax2, ay2, bx1, by1);
            gg.drawLine(ax2 + 1, ay2, bx1 + 1, by1);
            gg.drawLine(ax1, ay1, bx1, by1);
            gg.drawLine(ax2, ay2, bx2, by2);
            gg.drawLine(ax2 + 1, ay2, bx2 + 1, by2);
            gg.drawLine(ax1, ay1, bx2, by2);
            gg.drawLine(ax1 + 1, ay1, bx2 + 1, by2);
            // On frame 0 the sequence pauses 10 ticks, queuing sound 0 to play three times on the
            // first of them.
            if (this.frameCounter == 0) {
                if (this.subFrame == 0) {
                    queueSound(3, 0, 3);
                }

                ++this.subFrame;
                if (this.subFrame < 10) {
                    return;
                }
            }

            ++this.frameCounter;
            // Runs for halfTiles × speedFactor = 3 counted frames, so the strip stops at frame 4,
            // and phase 4 shows frame 3 from then on.
            if (this.frameCounter >= halfTiles * this.speedFactor) {
                this.frameCounter = 0;
                this.subFrame = 0;
                ++this.phase;
                return;
            }
            break;
        }
        case 4: {
            int tileFrame = halfTiles;
            // scanPhase rises from 0 to scanPeriod and falls back, moving the scanner image down
            // and up over the tile; scanOffset scales it to the tile width less half the gap.
            int scanPhase = this.frameCounter % (this.scanPeriod * 2);
            if (scanPhase >= this.scanPeriod) {
                scanPhase = this.scanPeriod * 2 - scanPhase;
            }

            // At each turn (scanPhase 0 or scanPeriod) before frame 90 the scan pauses 5 ticks.
            // subFrame counts from 1 to 4, and the fifth tick sets scannerDownImage at 0 or
            // scannerUpImage at scanPeriod and plays its sound. While subFrame is nonzero, the end
            // of the method does not advance frameCounter.
            if (this.frameCounter < 5 * this.scanPeriod && scanPhase % this.scanPeriod == 0) {
                if (this.subFrame < 4) {
                    if (this.subFrame == 0) {
                        int pass = this.frameCounter / this.scanPeriod;
                        if (pass > 0 && pass < 4) {
                            setPendingSound(1, 0);
                        }
                    }

                    ++this.subFrame;
                } else {
                    this.subFrame = 0;
                    if (scanPhase == 0) {
                        this.scanImage = this.scannerDownImage;
                        setPendingSound(1, 2);
                    }

                    if (scanPhase == this.scanPeriod) {
                        this.scanImage = this.scannerUpImage;
                        setPendingSound(1, 4);
                    }
                }
            }

            int scanOffset = (this.tileWidth - this.gapSize / 2) * scanPhase / this.scanPeriod;
            int tileX = screenWidth - this.tileWidth >> 1;
            int tileY = screenHeight - this.tileWidth >> 1;
            gg.setClip(tileX, tileY, this.tileWidth, this.tileWidth);
            gg.drawImage(this.tileImage, tileX - this.tileWidth * tileFrame, tileY, Graphics.LEFT | Graphics.TOP);
            // The scanner window is tileHeight wide and tileWidth tall; barWidth and barHeight are
            // reused for it, and later phases do not read them.
            this.barWidth = this.tileHeight;
            this.barHeight = this.tileWidth;
            gg.setClip(screenWidth - this.barWidth >> 1, tileY, this.barWidth, this.tileWidth);
            if (this.frameCounter < 5 * this.scanPeriod) {
                gg.drawImage(this.scanImage, screenWidth - this.barWidth >> 1, tileY + this.borderWidth + scanOffset, Graphics.LEFT | Graphics.TOP);
                // A scanner image narrower than the window is drawn a second time to its right,
                // clipped to the remaining width.
                if (this.scanImage.getWidth() < this.barWidth) {
                    gg.setClip(tileX + this.gapSize / 2 + this.scanImage.getWidth(), tileY, this.barWidth - this.scanImage.getWidth(), this.tileWidth);
                    gg.drawImage(this.scanImage, tileX + this.gapSize / 2 + this.scanImage.getWidth(), tileY + this.borderWidth + scanOffset, Graphics.LEFT | Graphics.TOP);
                }
            }

            gg.setClip(0, 0, screenWidth, screenHeight);
            gg.setColor(158, 133, 185);
            this.drawBorder(gg, screenWidth - this.barWidth >> 1, screenHeight - this.barHeight >> 1, this.barWidth, this.barHeight, this.borderWidth);
            int centerX = tileX + (this.tileWidth >> 1);
            int centerY = tileY + (this.tileWidth >> 1);
            int pointX = 0;
            int pointY = 0;
            // Dots appear one per scanPeriod starting at frame 20: shown = (frameCounter - 2) /
            // 18, so frame 20 gives 1, frame 38 gives 2 and frame 56 gives 3.
            if (this.frameCounter > this.scanPeriod) {
                if (this.frameCounter < 5 * this.scanPeriod) {
                    int shown = (this.frameCounter - 2) / this.scanPeriod;
                    if (shown > 3) {
                        shown = 3;
                    }

                    for(int point = 0; point < shown; ++point) {
                        int dy = this.orbitDefs[(point << 1) + 1] * this.cosTable[this.orbitDefs[point << 1]] / 1000;
                        int dx = this.orbitDefs[(point << 1) + 1] * this.sinTable[this.orbitDefs[point << 1]] / 1000;
                        if (point != 3) {
                            pointX = centerX - dx;
                            pointY = centerY - dy;
                        }

                        // Each dot gets its bubble once, on the first frame it is the newest. The
                        // value is percent plus or minus up to 9, clamped to -10..100; for
                        // example, percent 37 with nextInt() % 10 = -6 gives "31%".
                        if (point == shown - 1 && this.bubbles[point] == null) {
                            int value = this.percent + random.nextInt() % 10;
                            if (value < -10) {
                                value = -10;
                            }

                            if (value > 100) {
                                value = 100;
                            }

                            this.bubbles[point] = new SlideLine(pointX, pointY, 21, 9, point % 2 != 0, value + "%");
                        }

                        if (this.bubbles[point] != null) {
                            this.bubbles[point].paint(gg);
                            // Restores the full clip before the dot is drawn.
                            gg.setClip(0, 0, screenWidth, screenHeight);
                        }

                        // Dots blink on alternate frames, offset by their index so that neighbours
                        // alternate.
                        if ((this.frameCounter + point) % 2 == 0) {
                            gg.drawImage(this.roundImage, pointX, pointY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                } else if (this.frameCounter < this.scanPeriod * 8) {
                    // From frame 90 to 143 the dots are joined in a ring 0 to 1 to 2 to 0. linked
                    // is 1 at frame 90, 2 at 108 and 3 at 126, and the newest link grows with
                    // progress / scanPeriod. Each line is drawn five times, offset one pixel in
                    // each direction, to make it thick.
                    int linked = this.frameCounter / this.scanPeriod - 4;
                    int progress = this.frameCounter % this.scanPeriod;

                    for(int point = 0; point < 3; ++point) {
                        int next = point;
                        int fromDy = this.orbitDefs[(next << 1) + 1] * this.cosTable[this.orbitDefs[next << 1]] / 1000;
                        int fromX = centerX - this.orbitDefs[(next << 1) + 1] * this.sinTable[this.orbitDefs[next << 1]] / 1000;
                        int fromY = centerY - fromDy;
                        if (point != 3 && point < linked) {
                            if (point == 2) {
                                next = 0;
                            } else {
                                ++next;
                            }

                            int toDy = this.orbitDefs[(next << 1) + 1] * this.cosTable[this.orbitDefs[next << 1]] / 1000;
                            int toX = centerX - this.orbitDefs[(next << 1) + 1] * this.sinTable[this.orbitDefs[next << 1]] / 1000;
                            int toY = centerY - toDy;
                            if (point == linked - 1 && point != 3) {
                                toX = fromX + (toX - fromX) * progress / this.scanPeriod;
                                toY = fromY + (toY - fromY) * progress / this.scanPeriod;
                            }

                            gg.setColor(0x14ff14);
                            gg.drawLine(fromX - 1, fromY, toX - 1, toY);
                            gg.drawLine(fromX, fromY - 1, toX, toY - 1);
                            gg.drawLine(fromX, fromY, toX, toY);
                            gg.drawLine(fromX, fromY + 1, toX, toY + 1);
                            gg.drawLine(fromX + 1, fromY, toX + 1, toY);
                        }

                        if ((this.frameCounter + point) % 2 == 0) {
                            gg.drawImage(this.roundImage, fromX, fromY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }

                    // At each new link (frames 90, 108 and 126) the count pauses 3 ticks, with one
                    // sound on the first tick and another on the third. Then frameCounter moves on
                    // here and the method returns, so the advance below is not done twice.
                    if (this.frameCounter % this.scanPeriod == 0) {
                        if (this.subFrame == 0) {
                            setPendingSound(1, 1);
                        }

                        ++this.subFrame;
                        if (this.subFrame < 3) {
                            return;
                        }

                        setPendingSound(1, 3);
                        this.subFrame = 0;
                        ++this.frameCounter;
                        return;
                    }
                }
            }

            // Advances only outside a pause, since the pause branches above leave subFrame
            // nonzero.
            if (this.subFrame == 0) {
                ++this.frameCounter;
            }

            // Ends at frame 144 = 8 × scanPeriod, with the box text wrapped to boxWidth - 4 and
            // sound 1 looping forever.
            if (this.frameCounter == this.scanPeriod * 8) {
                this.frameCounter = 0;
                ++this.phase;
                this.lines = this.fontTiny.wrapText(Language.getString(29), boxWidth - 4);
                setPendingSound(2, 1);
                return;
            }
            break;
        }
        case 5: {
            // tileFrame counts down from 3 to 0; once it would go below 0 the tile has landed and
            // stays at frame 0.
            int tileFrame = halfTiles - this.frameCounter / this.speedFactor;
            boolean landed = false;
            if (tileFrame < 0) {
                landed = true;
                tileFrame = 0;
            }

            int tileX = screenWidth - this.tileWidth >> 1;
            // The tile rises from half its centred position to the top. Example: screenHeight 220
            // and tileWidth 100 give 60, so tileY goes 30, 20, 10, 0.
            int tileY = 0 + (screenHeight - this.tileWidth >> 1) * tileFrame / 6;
            gg.setClip(tileX, tileY, this.tileWidth, this.tileWidth);
            gg.drawImage(this.tileImage, tileX - this.tileWidth * tileFrame, tileY, Graphics.LEFT | Graphics.TOP);
            gg.setClip(0, 0, screenWidth, screenHeight);
            int centerX = tileX + (this.tileWidth >> 1);
            int centerY = tileY + (this.tileWidth >> 1);
            gg.setColor(158, 133, 185);
            int frameY;
            if (landed) {
                frameY = tileY + (this.gapSize >> 1);
                this.drawBorder(gg, tileX, frameY, this.tileWidth, this.tileHeight, this.borderWidth);
            } else {
                frameY = centerY;
                // step runs from 3 to 6, continuing the phase 3 line sequence, with its mirror at
                // tileFrame.
                int step = this.tileCount - 1 - tileFrame;
                int outerY = this.orbitRadius * this.cosTable[step] / 1000;
                int outerX = this.orbitRadius * this.sinTable[step] / 1000;
                int ax1 = centerX + outerX;
                int ay1 = frameY - outerY;
                int ax2 = centerX - outerX;
                int ay2 = frameY + outerY;
                int mirrored = this.tileCount - 1 - step;
                int innerY = this.orbitRadius * this.cosTable[mirrored] / 1000;
                int innerX = -this.orbitRadius * this.sinTable[mirrored] / 1000;
                int bx1 = centerX + innerX;
                int by1 = frameY - innerY;
                int bx2 = centerX - innerX;
                int by2 = frameY + innerY;
                gg.drawLine(ax1, ay1, bx1, by1);
                gg.drawLine(ax1 + 1, ay1, bx1 + 1, by1);
                gg.drawLine(ax2, ay2, bx1, by1);
                gg.drawLine(ax2 + 1, ay2, bx1 + 1, by1);
                gg.drawLine(ax1, ay1, bx1, by1);
                gg.drawLine(ax2, ay2, bx2, by2);
                gg.drawLine(ax2 + 1, ay2, bx2 + 1, by2);
                gg.drawLine(ax1, ay1, bx2, by2);
                gg.drawLine(ax1 + 1, ay1, bx2 + 1, by2);
            }

            int dotsX = centerX - (this.tileGap >> 1);

            for(int point = 0; point < 3; ++point) {
                // rotation grows from 0 to 3 as the tile rises and stays at 3 once it has landed.
                // Subtracting it from each dot's table index turns the ring round, and + length
                // with % length keeps the index in 0..11. Example: the dot at index 3 with
                // rotation 2 uses index 1.
                int rotation = halfTiles - tileFrame;
                int next = point;
                int fromIndex = (this.orbitDefs[next << 1] - rotation + this.cosTable.length) % this.cosTable.length;
                int fromDy = this.orbitDefs[(next << 1) + 1] * this.cosTable[fromIndex] / 1000;
                int fromDx = this.orbitDefs[(next << 1) + 1] * this.sinTable[fromIndex] / 1000;
                if (point != 3) {
                    int fromX = dotsX - fromDx;
                    int fromY = centerY - fromDy;
                    if (point == 2) {
                        next = 0;
                    } else {
                        ++next;
                    }

                    int toIndex = (this.orbitDefs[next << 1] - rotation + this.cosTable.length) % this.cosTable.length;
                    int toDy = this.orbitDefs[(next << 1) + 1] * this.cosTable[toIndex] / 1000;
                    int toX = dotsX - this.orbitDefs[(next << 1) + 1] * this.sinTable[toIndex] / 1000;
                    int toY = centerY - toDy;
                    gg.setColor(0x14ff14);
                    gg.drawLine(fromX - 1, fromY, toX - 1, toY);
                    gg.drawLine(fromX, fromY - 1, toX, toY - 1);
                    gg.drawLine(fromX, fromY, toX, toY);
                    gg.drawLine(fromX, fromY + 1, toX, toY + 1);
                    gg.drawLine(fromX + 1, fromY, toX + 1, toY);
                    if ((this.frameCounter + point) % 2 == 0) {
                        gg.drawImage(this.roundImage, fromX, fromY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }

            ++this.frameCounter;
            // Once landed, two boxes sit under the frame, blue on the left and pink on the right,
            // each 5 pixels from the centre; with boxWidth = (tileWidth - 10) / 2 they span the
            // tile width.
            if (landed) {
                gg.setClip(0, 0, screenWidth, screenHeight);
                gg.setColor(0x29b8ff);
                int leftX = (screenWidth >> 1) - boxWidth - 5;
                int boxY = frameY + this.tileHeight + 6;
                gg.setClip(leftX, boxY, boxWidth, boxHeight);
                // Up to frame 30 the text blinks on even frames. After that the message image
                // scrolls up 16 pixels a frame with a 160-pixel period. Java's % keeps the sign,
                // so frames 31 to 39 give a negative scroll and the image rises from below: frame
                // 36 gives -4 × 16 = -64, drawn 64 pixels under the box top, and frame 40 gives 0.
                if (this.frameCounter > 30 * this.speedFactor) {
                    int scroll = (this.frameCounter - 30 * this.speedFactor - 10) * 16 % 160;
                    gg.drawImage(this.blueMessageImage, leftX, boxY - scroll, Graphics.LEFT | Graphics.TOP);
                    // Past 60, a second copy 160 pixels below the first fills the lower part of
                    // the box.
                    if (scroll > 60) {
                        gg.drawImage(this.blueMessageImage, leftX, boxY + (160 - scroll), Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.frameCounter % 2 == 0) {
                    int textY = boxY + (boxHeight - this.lines.length * this.fontTiny.lineHeight) / 2;

                    for(int line = 0; line < this.lines.length; ++line) {
                        this.fontTiny.drawString(this.lines[line], leftX + 4, textY, Graphics.LEFT | Graphics.TOP);
                        textY += this.fontTiny.lineHeight;
                    }
                }

                this.drawBorder(gg, leftX, boxY, boxWidth, boxHeight, 2);
                gg.setColor(0xff76e4);
                int rightX = (screenWidth >> 1) + 5;
                gg.setClip(rightX, boxY, boxWidth, boxHeight);
                // Sound 5 starts once, on the frame where the scrolling begins.
                if (this.frameCounter == 30 * this.speedFactor) {
                    setPendingSound(1, 5);
                }

                if (this.frameCounter > 30 * this.speedFactor) {
                    int scroll = (this.frameCounter - 30 * this.speedFactor - 10) * 16 % 160;
                    gg.drawImage(this.redMessageImage, rightX, boxY - scroll, Graphics.LEFT | Graphics.TOP);
                    if (scroll > 60) {
                        gg.drawImage(this.redMessageImage, rightX, boxY + (160 - scroll), Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.frameCounter % 2 == 0) {
                    int textY = boxY + (boxHeight - this.lines.length * this.fontTiny.lineHeight) / 2;

                    for(int line = 0; line < this.lines.length; ++line) {
                        this.fontTiny.drawString(this.lines[line], rightX + 4, textY, Graphics.LEFT | Graphics.TOP);
                        textY += this.fontTiny.lineHeight;
                    }
                }

                this.drawBorder(gg, rightX, boxY, boxWidth, boxHeight, 2);
            }

            // Ends after 100 frames, with the loading text wrapped for phase 6 and sound 6
            // looping.
            if (this.frameCounter > 100 * this.speedFactor) {
                this.currentFont = this.fontMedium;
                this.messageLines = this.currentFont.wrapText(this.loadingText, screenWidth - 10);
                setPendingSound(2, 6);
                this.frameCounter = 0;
                ++this.phase;
                return;
            }
            break;
        }
        case 6: {
            gg.setColor(0x14ff14);
            int textY = 5;
            this.currentFont = this.fontMedium;

            for(int line = 0; line < this.messageLines.length; ++line) {
                this.currentFont.drawString(this.messageLines[line], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                textY += this.currentFont.lineHeight + 4;
            }

            // The bar fills by frameCounter / durationFrames in the green set above.
            int barTotal = screenWidth - 10;
            int barY = screenHeight - 20 - 20 - 10;
            this.drawBorder(gg, 5, barY, barTotal, 20, 2);
            gg.fillRect(5, barY, barTotal * this.frameCounter / this.durationFrames, 20);
            gg.setColor(0xff0000);
            // The number is rerolled less often as time passes, every frameCounter / 15 + 1
            // frames. Its spread shrinks from ±109 at frame 0 to ±10 at frame 99 through % (10 +
            // 100 / (frameCounter + 1)), so it settles near percent before being clamped to
            // -10..99.
            if (this.frameCounter % (this.frameCounter / 15 + 1) == 0) {
                this.randomPercent = random.nextInt() % (10 + 100 / (this.frameCounter + 1));
                this.randomPercent = this.percent + this.randomPercent;
                if (this.randomPercent < -10) {
                    this.randomPercent = -10;
                }

                if (this.randomPercent > 99) {
                    this.randomPercent = 99;
                }
            }

            this.currentFont = this.fontNumber;
            this.currentFont.drawString(this.randomPercent + "%", screenWidth >> 1, (screenHeight >> 1) + 6, Graphics.HCENTER | Graphics.BOTTOM);
            ++this.frameCounter;
            // After durationFrames + 1 frames, phase 7 shows progressText, and sound 7 plays 12
            // times.
            if (this.frameCounter > this.durationFrames) {
                this.frameCounter = 0;
                this.currentFont = this.fontMedium;
                this.messageLines = this.currentFont.wrapText(this.progressText, screenWidth - 10);
                queueSound(3, 7, 12);
                ++this.phase;
                return;
            }
            break;
        }
        // Phase 7 shows the final percent. After 60 frames it moves on only when modeIndex is
        // even; otherwise it keeps restarting its 60-frame count and stays on this screen.
        case 7: {
            gg.setColor(0xff0000);
            int textY = 5;
            this.currentFont = this.fontMedium;

            for(int line = 0; line < this.messageLines.length; ++line) {
                this.currentFont.drawString(this.messageLines[line], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                textY += this.currentFont.lineHeight + 4;
            }

            this.currentFont = this.fontHuge;
            this.currentFont.drawString(this.percent + "%", screenWidth >> 1, screenHeight - this.currentFont.lineHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            ++this.frameCounter;
            if (this.frameCounter > 60) {
                this.frameCounter = 0;
                if (this.modeIndex % 2 == 0) {
                    this.currentFont = this.fontMedium;
                    this.lines = this.currentFont.wrapText(Language.getString(37), screenWidth - 10);
                    ++this.phase;
                    setPendingSound(2, 6);
                    return;
                }
            }
            break;
        }
        case 8: {
            int color = 0x14ff14;
            this.currentFont = this.fontMedium;
            // The text slides in from the top while fading in over the first fifth of
            // durationFrames, holds, then slides toward the bottom while fading out over the last
            // fifth. Example with durationFrames 100: at frame 10 the text is at half its centred
            // y and half brightness; at frame 90 it is halfway from there to the bottom edge.
            int fadeFrames = this.durationFrames / 5;
            int fadeOutStart = this.durationFrames - fadeFrames;
            int lineStep = this.currentFont.lineHeight + 4;
            int textY = screenHeight - this.lines.length * lineStep >> 1;
            if (this.frameCounter < fadeFrames) {
                color = (20 * this.frameCounter / fadeFrames << 16) + (255 * this.frameCounter / fadeFrames << 8) + 25 * this.frameCounter / fadeFrames;
                textY = textY * this.frameCounter / fadeFrames;
            }

            if (this.frameCounter > fadeOutStart) {
                color = (20 * (this.durationFrames - this.frameCounter) / fadeFrames << 16) + (255 * (this.durationFrames - this.frameCounter) / fadeFrames << 8) + 25 * (this.durationFrames - this.frameCounter) / fadeFrames;
                textY += (screenHeight - textY) * (this.frameCounter - fadeOutStart) / fadeFrames;
            }

            gg.setColor(color);

            for(int line = 0; line < this.lines.length; ++line) {
                this.currentFont.drawString(this.lines[line], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                textY += lineStep;
            }

            ++this.frameCounter;
            if (this.frameCounter > this.durationFrames) {
                this.currentFont = this.fontMedium;
                // Rating 0 to 4 picks text ids 38 to 42 for the final message.
                this.lines = this.currentFont.wrapText(Language.getString(38 + this.rating), screenWidth - 10);
                this.frameCounter = 0;
                ++this.phase;
                queueSound(3, 7, 12);
                return;
            }
            break;
        }
        case 9: {
            // Red text turns white every fourth frame. The phase never advances, so only the back
            // action in updateAnimation leaves it.
            gg.setColor(0xff0000);
            if (this.frameCounter % 4 == 0) {
                gg.setColor(0xffffff);
            }

            this.currentFont = this.fontMedium;
            int lineStep = this.currentFont.lineHeight + 4;
            int textY = screenHeight - this.lines.length * lineStep >> 1;

            for(int line = 0; line < this.lines.length; ++line) {
                this.currentFont.drawString(this.lines[line], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                textY += lineStep;
            }

            ++this.frameCounter;
            break;
        }
        default:
            break;
        }

    }

    /**
     * Posts a sound request for updateAnimation, including a loop count for command 3. In each
     * tick paint runs after the update, so a request made while drawing plays on the next tick.
     */
    private static void queueSound(int command, int soundId, int loopCount) {
        pendingSoundCommand = command;
        pendingSoundId = soundId;
        pendingSoundLoops = loopCount;
    }

    /**
     * Posts a sound and leaves pendingSoundLoops unchanged. Command 1 plays once and command 2
     * loops forever.
     */
    private static void setPendingSound(int command, int soundId) {
        pendingSoundCommand = command;
        pendingSoundId = soundId;
    }

    /**
     * random.nextInt() % 110 lies in -109..109; folding negatives and subtracting 10 gives
     * -10..99. Example: -47 becomes 47, then 37, which is rating 3.
     */
    private void rollResult() {
        this.percent = random.nextInt() % 110;
        if (this.percent < 0) {
            this.percent = -this.percent;
        }

        this.percent -= 10;
        // With modeIndex 2 or 3, digit keys 2, 5, 6, 8 and 9 (raw actions 12, 15, 16, 18, 19)
        // select fixed percents instead of the random one.
        switch(this.modeIndex) {
        case 2:
        case 3:
            switch(this.lastKeyAction) {
            case 12:
                this.percent = 23;
                break;
            case 15:
                this.percent = 50;
                break;
            case 16:
                this.percent = 69;
                break;
            case 18:
                this.percent = -8;
                break;
            case 19:
                this.percent = 99;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // The fixed key values give one rating each: -8 gives 4, 23 gives 3, 50 gives 2, 69 gives
        // 1 and 99 gives 0.
        if (this.percent < 23) {
            this.rating = 4;
        } else if (this.percent < 50) {
            this.rating = 3;
        } else if (this.percent < 69) {
            this.rating = 2;
        } else if (this.percent < 80) {
            this.rating = 1;
        } else {
            this.rating = 0;
        }
    }

    /**
     * Page for state 6, whose lines setState fills from creditsText; updateScroll moves it.
     */
    private void drawTextPage(Graphics graphics) {
        this.drawTextScroll(graphics, Language.getString(5));
    }

    /**
     * Settings page with two rows: mode (modeIndex into modeNameIds) and language
     * (selectedLanguage). subMode 0 or 1 marks the focused row, which is outlined and given
     * arrows.
     */
    private void drawSettings(Graphics graphics) {
        this.currentFont = this.fontMedium;
        graphics.setColor(0xff76e4);
        this.currentFont.drawString(Language.getString(3), screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
        this.currentFont = this.fontSmall;
        graphics.setColor(0x29b8ff);
        this.currentFont.drawString(modeLabels[this.selectedLanguage], 3, 50, Graphics.LEFT | Graphics.TOP);
        int y = 50 + (this.currentFont.lineHeight + 4);
        graphics.setColor(0xff76e4);
        String modeText = Language.getString(this.modeNameIds[this.modeIndex]);
        String decorated = modeText;
        String leftArrow = "<";
        String rightArrow = ">";
        if (this.subMode == 0) {
            this.currentFont = this.fontSmall;
            // With mode focused, an arrow becomes a space at the end of the range, so no arrow
            // points past mode 0 or mode 3.
            switch(this.modeIndex) {
            case 0:
                leftArrow = " ";
                break;
            case 3:
                rightArrow = " ";
                break;
            default:
                break;
            }

            decorated = leftArrow + modeText + rightArrow;
        }

        // A mode name wider than the screen less 30 runs as a marquee inside a clip from x 10 to
        // screenWidth - 10, with the arrows pinned to the edges. textScroll grows each frame and
        // wraps back to 5 once it passes the text width - screenWidth + 40. Example: a 200-pixel
        // name on a 176-pixel screen scrolls up to 64 and restarts at 5.
        if (this.currentFont.stringWidth(modeText) > screenWidth - 30) {
            if (this.subMode == 0) {
                drawOutlinedText(graphics, this.currentFont, leftArrow, 1, y, Graphics.LEFT | Graphics.TOP, 0xff76e4, 0xffffff);
                drawOutlinedText(graphics, this.currentFont, rightArrow, screenWidth, y, Graphics.RIGHT | Graphics.TOP, 0xff76e4, 0xffffff);
            }

            graphics.setClip(10, 0, screenWidth - 20, screenHeight);
            if (this.subMode == 0) {
                drawOutlinedText(graphics, this.currentFont, modeText, 15 - this.textScroll, y, Graphics.LEFT | Graphics.TOP, 0xff76e4, 0xffffff);
            } else {
                this.currentFont.drawString(modeText, 15 - this.textScroll, y, Graphics.LEFT | Graphics.TOP);
            }

            ++this.textScroll;
            if (this.textScroll > this.currentFont.stringWidth(modeText) - screenWidth + 40) {
                this.textScroll = 5;
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else if (this.subMode == 1) {
            this.currentFont.drawString(decorated, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        } else {
            drawOutlinedText(graphics, this.currentFont, decorated, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP, 0xff76e4, 0xffffff);
        }

        y += 27;
        this.currentFont = this.fontSmall;
        graphics.setColor(0x29b8ff);
        this.currentFont.drawString(languageLabels[this.selectedLanguage], 3, y, Graphics.LEFT | Graphics.TOP);
        y += this.currentFont.lineHeight + 4;
        String languageText = languageNames[this.selectedLanguage];
        // The language row gets arrows only when it has focus, with none past the first or last of
        // the five languages.
        if (this.subMode == 1) {
            this.currentFont = this.fontSmall;
            switch(this.selectedLanguage) {
            case 0:
                languageText = "  " + languageText + " >";
                break;
            case 4:
                languageText = "< " + languageText + "  ";
                break;
            default:
                languageText = "< " + languageText + " >";
            }
        }

        graphics.setColor(0xff76e4);
        if (this.subMode == 0) {
            this.currentFont.drawString(languageText, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        } else {
            drawOutlinedText(graphics, this.currentFont, languageText, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP, 0xff76e4, 0xffffff);
        }

    }

    /**
     * Does nothing until loadTexts has filled messageIds. The labels are bottom-anchored two
     * pixels below screenHeight.
     */
    private void drawSoftKeys(Graphics g) {
        int width = screenWidth;
        int height = screenHeight;
        if (messageIds == null) {
            return;
        }

        BitmapFont.setGraphics(g);
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        this.currentFont = this.fontSmall;
        if (this.leftSoftKey != -1) {
            this.currentFont.drawString(Language.getString(messageIds[this.leftSoftKey]), 2, height + 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.rightSoftKey != -1) {
            this.currentFont.drawString(Language.getString(messageIds[this.rightSoftKey]), width - 2, height + 2, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    private void drawInfo(Graphics graphics) {
        this.drawTextScroll(graphics, Language.getString(2));
    }

    /**
     * Shared by both text pages. In manual mode scrollIndex is the first visible line. In auto
     * mode it is derived from scrollOffset, with pixelOffset for the part of a line and two extra
     * lines, so partial lines at both ends are drawn.
     */
    private void drawTextScroll(Graphics graphics, String title) {
        this.currentFont = this.fontMedium;
        graphics.setColor(0xff76e4);
        this.currentFont.drawString(title, screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xff76e4);
        int width = screenWidth;
        int frameHeight = this.visibleHeight + 10;
        this.drawBorder(graphics, 0, 25, width, frameHeight, 4);
        // The bar appears only in manual mode and only when the lines overflow, which also keeps
        // the divisor below positive. Example: 40 lines, 10 visible and a 160-pixel view give a
        // 155-pixel track and a 38-pixel thumb; at scrollIndex 15 of 30 the thumb starts 58 pixels
        // down.
        if (this.visibleLines < this.lines.length && !this.scrollingText) {
            graphics.setColor(0xffffff);
            int barX = 0 + width - 4 - 6;
            int trackHeight = frameHeight - 8 - 3;
            graphics.drawRect(barX, 30, 4, trackHeight);
            trackHeight -= 4;
            int thumbHeight = trackHeight * this.visibleLines / this.lines.length;
            if (thumbHeight < 5) {
                thumbHeight = 5;
            }

            int thumbY = this.scrollIndex * (trackHeight - thumbHeight) / (this.lines.length - this.visibleLines);
            graphics.drawLine(barX + 2, 32 + thumbY, barX + 2, 32 + thumbY + thumbHeight);
        }

        graphics.setColor(0x29b8ff);
        int y = 32;
        this.currentFont = this.fontSmall;
        graphics.setClip(5, 30, screenWidth - 9, this.visibleHeight);
        this.currentFont.startColoring(0xff76e4);
        int extraLines = 0;
        int pixelOffset = 0;
        int anchor = Graphics.LEFT | Graphics.TOP;
        int x = 8;
        int line = 0;
        // Java division truncates toward zero and % keeps the sign, which keeps the motion smooth
        // below zero. Example with lineHeight 16: scrollOffset -160 gives scrollIndex -10 and
        // pixelOffset 0, and -150 gives -9 and -6, which moves every line up by 10 pixels.
        if (this.scrollingText) {
            this.scrollIndex = this.scrollOffset / this.currentFont.lineHeight;
            pixelOffset = this.scrollOffset % this.currentFont.lineHeight;
            extraLines = 2;
            anchor = Graphics.HCENTER | Graphics.TOP;
            x = screenWidth >> 1;
            if (this.scrollIndex < 0) {
                line = this.scrollIndex;
            }
        }

        // Lines with a negative index draw nothing but still move y down, which is how the text
        // enters from the bottom.
        for(; line < this.lines.length && line < this.scrollIndex + this.visibleLines + extraLines; ++line) {
            if (line >= 0) {
                if (line < this.scrollIndex) {
                    // lines above the view only advance the colour markup position
                    this.currentFont.advanceColorPos(this.lines[line].length());
                    continue;
                }

                this.currentFont.drawString(this.lines[line], x, y - pixelOffset, anchor);
            }

            y += this.currentFont.lineHeight;
        }

        this.currentFont.stopColoring();
    }

    /**
     * Draws a border thickness pixels thick as nested rectangles. It resets the clip to the full
     * screen first, and callers rely on that after clipped drawing.
     */
    private static void drawBorder(Graphics gg, int x, int y, int w, int h, int thickness) {
        gg.setClip(0, 0, screenWidth, screenHeight);

        for(int i = 0; i < thickness; ++i) {
            gg.drawRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2);
        }

    }

    private void drawMenu(Graphics gg) {
        gg.setColor(0xffffff);
        if (this.menuBackgroundImage != null) {
            gg.drawImage(this.menuBackgroundImage, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        }

        this.drawMenuItems(gg);
    }

    /**
     * Draws the text four times, shifted one pixel each way, in the outline colour, then once on
     * top in the main colour, giving a one-pixel outline; the Graphics is left set to mainColor.
     */
    private static void drawOutlinedText(Graphics g, BitmapFont font, String text, int x, int y, int anchor, int mainColor, int outlineColor) {
        g.setColor(outlineColor);
        font.drawString(text, x + 1, y, anchor);
        font.drawString(text, x - 1, y, anchor);
        font.drawString(text, x, y + 1, anchor);
        font.drawString(text, x, y - 1, anchor);
        g.setColor(mainColor);
        font.drawString(text, x, y, anchor);
    }

    private void drawMenuItems(Graphics gg) {
        // Items start 40/128 of the way down, 68 pixels on the 220-pixel screen. The selected item
        // is outlined in the medium font, and its taller line pushes the rest down.
        int y = 40 * screenHeight / 128;
        this.currentFont = fontSmall;

        for(int i = 0; i < this.menuIds.length; ++i) {
            gg.setColor(0x29b8ff);
            this.currentFont = this.fontSmall;
            if (i == this.menuSelection) {
                this.currentFont = this.fontMedium;
                drawOutlinedText(gg, this.currentFont, Language.getString(this.menuIds[i]), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP, 0xff76e4, 0xffffff);
            } else {
                this.currentFont.drawString(Language.getString(this.menuIds[i]), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            }

            y += this.currentFont.lineHeight;
        }

    }

    /**
     * Settings load before texts so the saved language is used, and then the splash starts. Each
     * tick updates, repaints, waits for the paint to finish and then sleeps out the rest of 50 ms,
     * about 20 ticks a second; a slow tick is not made up. An exception ends only that tick. When
     * running turns false in state 7, the settings are saved and the application ends.
     */
    public final void run() {
        Display.getDisplay(midlet);
        this.loadSettings();
        this.loadTexts();
        this.setState(10);
        flashLights();

        while(this.running) {
            long frameStart = System.currentTimeMillis();

            try {
                this.updateState();
                this.repaint();
                this.serviceRepaints();
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                    Thread.sleep(50L - elapsed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.saveSettings();
        midlet.notifyDestroyed();
    }

    /**
     * Clears the pending press and the held key, so the key that caused a state change neither
     * acts in the new state nor repeats there.
     */
    private void resetKeys() {
        this.pressedKey = -1;
        this.heldKey = -1;
    }

    /**
     * Record 1 holds two bytes: modeIndex and then selectedLanguage. If it loads, recordLoaded
     * lets the splash go straight to the menu instead of the language picker.
     */
    private void loadSettings() {
        try {
            // Opening without create throws when nothing has been saved yet; the defaults then
            // stay, and recordLoaded stays false.
            RecordStore store = RecordStore.openRecordStore("FINGERPRINT", false);
            byte[] record = store.getRecord(1);
            this.modeIndex = record[0];
            this.selectedLanguage = record[1];
            this.recordLoaded = true;
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the store if needed. The first save adds record 1 and later saves overwrite it,
     * storing each value as one byte. Failures are ignored.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("FINGERPRINT", true);
            byte[] record = new byte[]{(byte)this.modeIndex, (byte)this.selectedLanguage};
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();

        } catch (Exception e) {
            ;
        }
    }

    /**
     * Must run after any language change, because the composed texts and titles are built from the
     * loaded strings.
     */
    private void loadTexts() {
        try {
            Language.load(this.selectedLanguage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Entry i is labelled with text id menuIds[i] and leads to state menuTargets[i]:
        // animation, info, settings, scrolling text and quit.
        this.menuIds = new int[]{1, 2, 3, 5, 6};
        this.menuTargets = new int[]{2, 3, 4, 6, 7};
        this.instructionsText = "<b>1." + Language.getString(7) + "<b/>" + "^" + "^" + Language.getString(8) + "^" + "^" + "<b>2." + Language.getString(9) + "<b/>" + "^" + "^" + Language.getString(10);
        this.creditsText = "<b>" + Language.getString(23) + "<b/>^^" + Language.getString(24) + "^^<b>" + Language.getString(25) + "<b/>^" + Language.getString(26);
        this.titleText = Language.getString(27);
        // Soft key index k shows text id messageIds[k]; for example, setSoftKeys(0, 5) shows ids
        // 43 and 48.
        messageIds = new int[]{43, 44, 45, 46, 47, 48, 49};

        this.modeNameIds = new int[]{12, 14, 16, 18};
        this.loadingText = Language.getString(30);
        this.progressText = Language.getString(31);
    }

    /**
     * States 3, 5 and 6 share the text scroller, and state 10 uses the tick to load images.
     */
    private synchronized void updateState() {
        switch(this.state) {
        case 1:
            this.updateMenu();
            break;
        case 2:
            this.updateAnimation();
            break;
        case 3:
        case 5:
        case 6:
            this.updateScroll();
            break;
        case 4:
            this.updateSettings();
            break;
        case 10:
            this.loadImages();
            break;
        case 20:
            this.updateLanguageMenu();
            break;
        default:
            break;
        }

        // The press is cleared after every update, so each press is handled in exactly one tick. A
        // press that arrives during the update waits for it. heldKey persists until the key is
        // released.
        this.pressedKey = -1;
    }

    /**
     * Actions 2 and 7 confirm: the texts are reloaded in the chosen language and saved before the
     * menu opens. Up and down move through languageNames and stop at the ends.
     */
    private void updateLanguageMenu() {
        switch(this.pressedKey) {
        case 2:
        case 7:
            this.loadTexts();
            this.saveSettings();
            this.setState(1);
            break;
        case 3:
            --this.selectedLanguage;
            if (this.selectedLanguage < 0) {
                this.selectedLanguage = 0;
                return;
            }
            break;
        case 4:
            ++this.selectedLanguage;
            if (this.selectedLanguage >= languageNames.length) {
                this.selectedLanguage = languageNames.length - 1;
                return;
            }
            break;
        default:
            break;
        }

    }

    /**
     * After 2 seconds of splash, the menu opens if settings were loaded, otherwise the language
     * picker. Before that, the images load once, on the first tick after the splash has been
     * drawn; a failed load leaves imagesLoaded false and is tried again on the next tick.
     */
    private void loadImages() {
        if (System.currentTimeMillis() - this.splashStart > 2000L) {
            if (this.recordLoaded) {
                this.setState(1);
                return;
            }

            this.setState(20);
            return;
        }

        if (!this.splashReady) {
            return;
        } else if (this.imagesLoaded) {
            return;
        } else {
            try {
                this.greenFrameImage = Image.createImage("/gf.png");
                this.blueFrameImage = Image.createImage("/bf.png");
                this.tileImage = Image.createImage("/af.png");
                this.backgroundImage = Image.createImage("/ba.png");
                this.scannerUpImage = Image.createImage("/Scaner_up.png");
                this.scannerDownImage = Image.createImage("/Scaner_down.png");
                this.scanImage = this.scannerDownImage;
                this.roundImage = Image.createImage("/Round.png");
                this.scanMessageImage = Image.createImage("/ScanMes.png");
                this.blueMessageImage = Image.createImage("/mes_blue.png");
                this.redMessageImage = Image.createImage("/mes_red.png");
                // The layout follows from the green frame. Example: width 100 gives boxWidth 45
                // and orbitRadius 62, and with height 60, gapSize is 40.
                this.tileWidth = this.greenFrameImage.getWidth();
                this.tileHeight = this.greenFrameImage.getHeight();
                boxWidth = this.tileWidth - 10 >> 1;
                this.orbitRadius = 5 * this.tileWidth / 8;
                this.gapSize = this.greenFrameImage.getWidth() - this.greenFrameImage.getHeight();
                SlideLine.setFont(this.fontSmall);
                SlideLine.setImage(this.scanMessageImage);
                this.imagesLoaded = true;
            } catch (IOException e) {
                this.handleException(e);
            }

        }
    }

    private void updateAnimation() {
        // Consumes the sound request posted while painting: -1 stop, 1 play once, 2 loop forever,
        // 3 loop pendingSoundLoops times. The request is cleared in any case.
        switch(pendingSoundCommand) {
        case -1:
            stopSound();
            break;
        case 1:
            playSound(pendingSoundId);
            break;
        case 2:
            playSoundForever(pendingSoundId);
            break;
        case 3:
            playSoundLooped(pendingSoundId, pendingSoundLoops);
            break;
        default:
            break;
        }

        pendingSoundCommand = 0;
        // The back action returns to the menu, and setState then stops any sound.
        switch(this.pressedKey) {
        case 2:
            this.setState(1);
            break;
        default:
            break;
        }

    }

    private void updateSettings() {
        int previousLanguage = this.selectedLanguage;
        switch(this.pressedKey) {
        case 2:
            this.setState(1);
            break;
        case 3:
            // Up and down toggle between the two rows; adding 2 before % 2 keeps the result
            // non-negative, since Java's % can return -1.
            --this.subMode;
            this.subMode += 2;
            this.subMode %= 2;
            break;
        case 4:
            ++this.subMode;
            this.subMode %= 2;
            break;
        case 5:
            // Left and right change the focused row's value, clamped to its range: mode 0 to 3,
            // language 0 to 4. Changing the mode restarts the marquee.
            switch(this.subMode) {
            case 0:
                --this.modeIndex;
                if (this.modeIndex < 0) {
                    this.modeIndex = 0;
                }

                this.textScroll = 0;
                break;
            case 1:
                if (this.selectedLanguage > 0) {
                    --this.selectedLanguage;
                }
                break;
            default:
                break;
            }
            break;
        case 6:
            switch(this.subMode) {
            case 0:
                ++this.modeIndex;
                if (this.modeIndex >= this.modeNameIds.length) {
                    this.modeIndex = this.modeNameIds.length - 1;
                }

                this.textScroll = 0;
                break;
            case 1:
                if (this.selectedLanguage < languageNames.length - 1) {
                    ++this.selectedLanguage;
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // A new language reloads all texts at once, so the next paint already uses it.
        if (previousLanguage != this.selectedLanguage) {
            this.loadTexts();
        }

    }

    private void updateMenu() {
        // Actions 1 and 7 open the selected entry, and 2 goes to state 7, which stops the main
        // loop. Up and down move the selection and stop at the ends.
        switch(this.pressedKey) {
        case 1:
        case 7:
            this.setState(this.menuTargets[this.menuSelection]);
            return;
        case 2:
            this.setState(7);
            break;
        case 3:
            --this.menuSelection;
            if (this.menuSelection < 0) {
                this.menuSelection = 0;
                return;
            }
            break;
        case 4:
            ++this.menuSelection;
            if (this.menuSelection >= this.menuIds.length) {
                this.menuSelection = this.menuIds.length - 1;
                return;
            }
            break;
        default:
            break;
        }

    }

    private void updateScroll() {
        if (this.scrollingText) {
            if (this.pressedKey == 2) {
                this.setState(1);
            }

            // In auto mode, scrollOffset grows by scrollStep every 100 ms until it passes the full
            // text height, then restarts at -visibleHeight, so the text comes in again from the
            // bottom. The first tick only records the start time.
            if (this.scrollOffset < this.lines.length * this.fontSmall.lineHeight) {
                if (this.scrollTime == 0L) {
                    this.scrollTime = System.currentTimeMillis();
                    return;
                }

                if (System.currentTimeMillis() - this.scrollTime > 100L) {
                    this.scrollOffset += this.scrollStep;
                    // Steps stay on a 100 ms cadence, so late ticks do not accumulate drift.
                    this.scrollTime += 100L;
                }

                return;
            }

            this.scrollOffset = -this.visibleHeight;
        } else {
            // In manual mode a new press moves one line; with no press, a held direction repeats
            // on every third tick, about every 150 ms. The back action returns to the state the
            // page was opened from.
            if (this.pressedKey != -1) {
                switch(this.pressedKey) {
                case 2:
                    this.setState(this.previousState);
                    break;
                case 3:
                    --this.scrollIndex;
                    break;
                case 4:
                    ++this.scrollIndex;
                    break;
                default:
                    break;
                }
            } else if (this.tickCounter == 0) {
                switch(this.heldKey) {
                case 2:
                    this.setState(this.previousState);
                    break;
                case 3:
                    --this.scrollIndex;
                    break;
                case 4:
                    ++this.scrollIndex;
                    break;
                default:
                    break;
                }
            }

            // Clamping runs in order: first the upper bound, then 0, so when the text is shorter
            // than the view the negative upper bound is overridden. Example: 5 lines with 10
            // visible give an upper bound of -5, then 0.
            if (this.lines.length < this.visibleLines) {
                this.scrollIndex = 0;
            }

            if (this.scrollIndex >= this.lines.length - this.visibleLines) {
                this.scrollIndex = this.lines.length - this.visibleLines;
            }

            if (this.scrollIndex < 0) {
                this.scrollIndex = 0;
            }

            ++this.tickCounter;
            this.tickCounter %= 3;
        }
    }

    /**
     * Tears down the old state, calls System.gc(), then sets up the new state and clears the keys.
     * The old state's images and players are released before System.gc() so they can be reclaimed.
     */
    private void setState(int newState) {
        this.previousState = this.state;
        this.scrollOffset = 0;
        switch(this.state) {
        case 1:
            this.menuBackgroundImage = null;
            break;
        case 2:
            for(int i = 0; i < this.players.length; ++i) {
                this.stopPlayer(i);
            }
            break;
        case 6:
            this.scrollingText = false;
            break;
        case 10:
            this.splashImage = null;
            break;
        default:
            break;
        }

        System.gc();
        this.textScroll = 0;
        this.state = newState;
        // With lastKeyAction at -1, the animation waits for a key pressed after entering state 2.
        this.lastKeyAction = -1;
        switch(this.state) {
        case 1:
            try {
                this.menuBackgroundImage = Image.createImage("/Background.png");
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.useGameActions = true;
            this.setSoftKeys(0, 5);
            break;
        case 2:
            // The animation turns off game actions, so digits reach rollResult as raw codes, and
            // restarts from phase 0 with empty frames and no bubbles.
            this.useGameActions = false;
            this.setSoftKeys(-1, 6);
            this.barHeight = this.barWidth = 0;
            this.subFrame = 0;

            try {
                this.bubbles = new SlideLine[3];
            } catch (Exception e) {
                this.handleException(e);
            }

            this.phase = 0;
            this.frameCounter = 0;
            break;
        case 3:
            // Both text states wrap to screenWidth - 20 and show as many whole lines as fit in
            // screenHeight - 60 pixels.
            this.lines = fontSmall.wrapText(this.instructionsText, screenWidth - 20);
            this.visibleHeight = screenHeight - 35 - 25;
            this.visibleLines = this.visibleHeight / fontSmall.lineHeight;
            this.scrollIndex = 0;
            this.setSoftKeys(-1, 6);
            break;
        case 4:
            this.subMode = 0;
            this.setSoftKeys(-1, 6);
            break;
        case 6:
            this.scrollingText = true;
            this.scrollTime = 0L;
            this.lines = fontSmall.wrapText(this.creditsText, screenWidth - 20);
            this.visibleHeight = screenHeight - 35 - 25;
            this.visibleLines = this.visibleHeight / fontSmall.lineHeight;
            this.scrollIndex = 0;
            // The scroll speed is the total text height divided by 240, in pixels per 100 ms step,
            // and at least one pixel.
            this.scrollStep = Math.max(1, this.lines.length * fontSmall.lineHeight / 240);
            this.setSoftKeys(-1, 6);
            this.scrollOffset = -this.visibleHeight;
            break;
        case 7:
            // Quitting stops the main loop, which then saves the settings and ends the
            // application.
            this.setSoftKeys(-1, -1);
            this.running = false;
            break;
        case 10:
            try {
                this.setSoftKeys(-1, -1);
                this.splashImage = Image.createImage("/splash.png");
                this.splashStart = System.currentTimeMillis();
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        case 20:
            // The language picker shows a single label, on the right, from messageIds[0].
            this.setSoftKeys(-1, 0);
            break;
        default:
            break;
        }

        this.resetKeys();
    }

    /**
     * Closes any player in the slot, then creates a new one from the resource named soundId +
     * ".mp3", loaded through the midlet's class.
     */
    private void startPlayer(int soundId, int slot) {
        try {
            if (this.players[slot] != null) {
                this.players[slot].stop();
                this.players[slot].close();
            }

            this.players[slot] = Manager.createPlayer(midlet.getClass().getResourceAsStream(soundId + ".mp3"), "audio/mpeg");
        } catch (MediaException e) {
            this.handleException(e);
        } catch (IOException e) {
            this.handleException(e);
        }
    }

    /**
     * Closing releases the player, and the slot is then set to null.
     */
    private void stopPlayer(int slot) {
        if (this.players != null && this.players[slot] != null) {
            try {
                if (this.players[slot] != null) {
                    this.players[slot].close();
                }
            } catch (Exception e) {
                this.handleException(e);
            }

            this.players[slot] = null;
        }
    }

    private void playSound(int soundId) {
        this.playSoundLooped(soundId, 1);
    }

    /**
     * stopSound empties the slot first, so each call creates a fresh player. A loop count of 1
     * plays once and -1 repeats until stopped. If the player could not be created, the slot stays
     * null and nothing plays.
     */
    private void playSoundLooped(int soundId, int loopCount) {
        this.stopSound();
        if (this.soundEnabled) {
            if (this.players[0] == null) {
                this.startPlayer(soundId, 0);
            }

            try {
                if (this.players[0] != null) {
                    this.players[0].setLoopCount(loopCount);
                    this.players[0].start();
                }
            } catch (MediaException e) {
                this.handleException(e);
            }

        }
    }

    private void playSoundForever(int soundId) {
        this.playSoundLooped(soundId, -1);
    }

    private void stopSound() {
        if (this.players != null) {
            try {
                for(int i = 0; i < this.players.length; ++i) {
                    if (this.players[i] != null) {
                        this.stopPlayer(i);
                    }
                }

            } catch (Exception e) {
                this.handleException(e);
            }
        }
    }
}
