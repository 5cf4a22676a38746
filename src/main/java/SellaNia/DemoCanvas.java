/*
 * Runs a full-screen menu front end: an intro and logos, a language choice when none is stored, a
 * sound prompt, then five browsable entries, one of which is handed to the midlet. A thread
 * started by the constructor paces frames and requests repaints. paint runs updateState, which
 * turns held key bits into this frame's presses, dispatches on state to one screen method drawing
 * into the midlet's back buffer, then copies that buffer out. Screens switch by setting state,
 * stateTick and redrawNeeded, and overlays return to previousState. Sprites, music and strings
 * come from resource packs, and a record store keeps the language.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The same object is the screen and the body of the frame thread started in the constructor, so
 * both that thread and the display thread touch these fields.
 */
final class DemoCanvas extends Canvas implements Runnable {

    /**
     * Set by shutdown; ends the run loop and makes paint and updateState return at once.
     */
    boolean exiting = false;

    GloftGLMH midlet;

    /**
     * True while the canvas is hidden; the run loop skips repainting until showNotify clears it.
     */
    boolean paused;

    /**
     * Current screen, read by updateState; it starts at 1, the intro.
     */
    int state = 1;

    /**
     * Screen that a submenu, dialog or version screen goes back to; states 2, 3, 4 and 9 write it
     * on every frame they run.
     */
    int previousState;

    /**
     * State the language screen enters on confirm: 0 during startup, or 11 when it is opened from
     * the submenu.
     */
    int returnState;

    Graphics graphics;

    Random random = new Random();

    /**
     * Per-screen frame counter, cleared on most transitions; screens use it as a blink phase, an
     * animation step or a loading stage.
     */
    int stateTick = 0;

    Sprite titleSprite = null;

    Sprite textSprite = null;

    Sprite arrowSprite = null;

    Sprite menuIconSprite = null;

    Sprite[] characterSprites = null;

    Image brandLogo = null;

    Image carrierLogo = null;

    Image backBuffer;

    /**
     * Frames a splash logo has been on screen, compared against its limit.
     */
    int splashFrames = -1;

    Sprite backgroundSprite = null;

    /**
     * One player slot and one MIDI stream slot; playMidi is only called with index 0.
     */
    Player[] players = new Player[1];

    ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[1];

    /**
     * When true, the submenu or dialog shows the exit confirmation rows from drawConfirmOptions
     * instead of its normal rows.
     */
    boolean confirmOpen = false;

    /**
     * Highlighted row of the submenu or dialog, 0 at the top.
     */
    int menuSelection;

    /**
     * A key code parked by keyReleased until paint has run one more frame; 1337 marks the slot as
     * empty.
     */
    int pendingKey = 1337;

    /**
     * Start mark of the current frame, also used to add up elapsedMs.
     */
    long lastFrameTime = System.currentTimeMillis();

    public static final String[] operatorCodes = {"ASCR", "BLB2", "BUBA", "LNUR" };

    /**
     * Maps a pack position i to the menu slot that shows it; the constructor builds its inverse
     * into operatorIndex.
     */
    public static final int[] operatorOrder = { 0, 2, 1, 3 };

    /**
     * Menu slot to pack position. The string block for slot s starts at 62 + 5 × operatorIndex[s],
     * with the slot's name as its first string.
     */
    int[] operatorIndex = new int[4];

    /**
     * Maps a language index to its row on the language screen; languageIndex below is the inverse,
     * from row to language.
     */
    public static final int[] languageOrder = {

            1, 0 };

    int[] languageIndex = new int[2];

    public static final String[] languageNames = {

            "PORTUGUÊS BR", "ESPAÑOL" };

    /**
     * This array and the next are indexed by language, so the heading and button follow the
     * highlighted row.
     */
    public static final String[] languageSelectTitles = {

            "SELECIONE IDIOMA", "SELECCIONAR IDIOMA" };

    public static final String[] languageSelectButtons = {

            "SELECIONE", "SELECCIONAR" };

    /**
     * Page shown by the version screen, 0 or 1.
     */
    int infoSelection = 0;

    /**
     * Set once the run thread has finished its first title load.
     */
    boolean initialized = false;

    /**
     * Frame count of the intro animation; the first updateIntro call raises it to 0.
     */
    int introCounter = -1;

    /**
     * One line colour per star group, in drawing order.
     */
    int[] starColours = {

            0x9F4310, 0x9B690D, 0xDB8A4F, 0xEA5918, 0xF7CE40, 0xF3CF70,

            0xFFFFFF, 0xFFFFFF };

    /**
     * Eight groups of 20 rows, each row holding a left inset and a right inset, 320 values in all.
     */
    int[] starPositions = new int[8*2*20];

    /**
     * State of the pack last opened by loadResources: entry count, next stream entry, offset
     * table, loaded entries and the open stream.
     */
    int resourceCount;

    int streamIndex;

    int[] resourceOffsets;

    byte[][] resourceData;

    InputStream resourceStream;

    /**
     * The current language's string bytes and the end offset of each string, both filled by
     * loadTextTable.
     */
    private byte[] textData;

    private short textOffsets[];

    /**
     * Key bits as they were at the previous updateState.
     */
    int lastKeys;

    /**
     * Keys that went down since the previous frame; valid for one updateState.
     */
    int pressedKeys;

    /**
     * Bit of the key currently down, as built by mapKey.
     */
    int heldKeys;

    int releasedKeys;

    /**
     * While positive, keyPressed and keyRepeated ignore keys.
     */
    int inputDelay;

    /**
     * Selected entry, 0 to 4. Entries 0 to 3 are menu slots with their own sprite and strings; 4
     * is the extra entry.
     */
    int menuIndex = 0;

    /**
     * Asks the current screen to repaint in full; most screens clear it once they have.
     */
    boolean redrawNeeded = true;

    int elapsedMs;

    /**
     * Frames left before a queued carousel step is taken; drawCarousel counts them down.
     */
    int leftRepeat;

    int rightRepeat;

    /**
     * Highlighted button on the detail screen: 1 for the upper button, 0 for the lower.
     */
    int choice = 0;

    /**
     * Slot of the player now playing, or -1 when none is.
     */
    int currentPlayer = -1;

    // key sequence 4, 8, 3, 7, 8 shows the download URL
    int cheatSequence[] = {

            1 << 4, 1 << 8, 1 << 3,

            1 << 7, 1 << 8
    };

    /**
     * Number of cheatSequence keys matched so far.
     */
    int cheatProgress = 0;

    /**
     * Builds the inverse order tables, makes the canvas current and starts the frame thread, which
     * does the first title load itself.
     */
    DemoCanvas(GloftGLMH midlet) {

        super();

        setFullScreenMode(true);

        this.midlet = midlet;

        // Graphics of the midlet's back buffer; every screen method draws through it.
        graphics = midlet.backGraphics;

        // Inverts operatorOrder. With {0, 2, 1, 3}, operatorIndex[2] = 1 and operatorIndex[1] = 2,
        // so the result is again {0, 2, 1, 3}.
        for (int i = 0; i < 4; i++) {

            operatorIndex[operatorOrder[i]] = i;
        }

        // Same inversion for languages: {1, 0} gives languageIndex = {1, 0}.
        for (int i = 0; i < 2; i++) {

            languageIndex[languageOrder[i]] = i;
        }

        Display.getDisplay(midlet).setCurrent(this);
        // The thread starts after the canvas is current; paint draws nothing until run has set
        // initialized.
        new Thread(this).start();
    }

    /**
     * Brings the canvas back after a pause by clearing the current displayable and setting it
     * again; an exception from setting null is ignored.
     */
    public final void refreshDisplay() {

        if (paused) {

            paused = false;

            try {

                Display.getDisplay(midlet).setCurrent(null);
            } catch (Exception e) {
            }

            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    protected final void hideNotify() {

        paused = true;
        pauseGame();
    }

    /**
     * Clears paused so the run loop repaints again.
     */
    protected final void showNotify() {

        paused = false;
        refreshDisplay();
    }

    /**
     * Sends interactive screens to the submenu overlay. Main menu, carousel and detail screen
     * switch to 11 while previousState still names them, so the submenu returns there. In the
     * dialog or submenu, a full redraw is requested and an open confirmation highlights its first
     * usable row: 0 in the dialog, 1 in the submenu.
     */
    public final void pauseGame() {

        paused = true;
        if (state == 3 || state == 9) {

            state = 11;
        }
        else if (state == 2) {

            state = 11;
        }
        else if (state == 4) {

            redrawNeeded = true;
        }
        if ((state == 10) || (state == 11)) {

            stateTick = 0;
            redrawNeeded = true;
            if (confirmOpen) {

                menuSelection = 0;

                if (state == 11) {

                    menuSelection = 1;
                }
            }
        }
        // Clears all key bits, so a key held while hidden is not taken as a new press.
        resetInput(0);
    }

    /**
     * Stops the frame loop and drops sprites, star data and the music player.
     */
    public final void shutdown() {

        exiting = true;

        releaseResources();

        System.gc();
    }

    /**
     * Leaves the whole /d1 pack loaded after reading entry 0 as the title sprite. loadTextAssets
     * later takes entries 1 to 3 from it, so no other pack may be opened in between.
     */
    private void loadTitle() {

        backBuffer = midlet.backBuffer;

        graphics = midlet.backGraphics;
        loadResources("/d1", true);

        titleSprite = new Sprite();

        titleSprite.load(readResource(0, false), 0);
    }

    /**
     * Loads strings for GloftGLMH.languageIndex from /d4, which holds two entries per language:
     * text at 2 × index and its offset table at 2 × index + 1. Language 1 uses entries 2 and 3.
     */
    private void loadMenuAssets() {

        loadResources("/d4", true);

        loadTextTable(readResource(GloftGLMH.languageIndex << 1, false),

                readResource((GloftGLMH.languageIndex << 1) + 1, false));

        // The text table keeps its own references to both arrays, so dropping the pack slots does
        // not lose the strings.
        clearResource(GloftGLMH.languageIndex << 1);

        clearResource((GloftGLMH.languageIndex << 1) + 1);

        closeResources();
    }

    /**
     * Reads entries 1 to 3 of the pack already loaded, which must be /d1, then closes it.
     */
    private void loadTextAssets() {

        textSprite = new Sprite();

        textSprite.charTable = readResource(1, false);
        textSprite.load(readResource(2, false), 0);

        // This setting and the two buildGlyphs calls must come after load, because load starts the
        // sprite over from the resource.
        textSprite.lineSpacing = 3;

        textSprite.buildGlyphs(1, 0, -1, -1);

        textSprite.buildGlyphs(0, 0, -1, -1);

        backgroundSprite = new Sprite();

        backgroundSprite.load(readResource(3, false), 0);

        closeResources();
    }

    /**
     * Stops the current player before the player array is dropped.
     */
    private void releaseResources() {

        titleSprite = null;

        arrowSprite = null;

        characterSprites = null;

        backgroundSprite = null;

        starPositions = null;

        starColours = null;

        if (players != null) {

            stopPlayer(currentPlayer);
        }
        players = null;
        midiStreams = null;
        System.gc();
    }

    /**
     * The first title load runs on this thread, before paint is allowed to draw anything.
     */
    public final void run() {

        if (!initialized) {

            loadTitle();
            initialized = true;
        }

        while (!exiting) {

            if (!paused) {

                repaint();
                serviceRepaints();
            }
            try {

                // Yields until 66 ms have passed since the last frame mark, then sleeps 15 ms
                // more. When painting takes 20 ms, frames end up about 81 ms apart. A difference
                // of zero or less ends the wait at once.
                while (((System.currentTimeMillis() - lastFrameTime) > 0)
                        && ((System.currentTimeMillis() - lastFrameTime) < 66)) {

                    Thread.yield();
                }
                Thread.sleep(15L);
            } catch (Exception e) {
            }

            // elapsedMs counts the total time across frames. The language screen and the sound
            // prompt reset it to 0.
            elapsedMs += (System.currentTimeMillis() - lastFrameTime);
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * One frame on the display thread: update the current screen into the back buffer, copy the
     * buffer out, then replay a parked key release.
     */
    protected final void paint(Graphics screen) {

        // Nothing is drawn or loaded here until the thread's first title load has finished, so
        // the two threads never fill the shared resource fields at the same time.
        if ((backBuffer == null) || (graphics == null) || exiting || !initialized) {

            return;
        }

        try {

            // A failing screen update is printed, and whatever the buffer holds is still shown.
            updateState();
        } catch (Exception e) {

            System.out.println("Exception " + e + " in paint");
        }

        if ((backBuffer == null) || (graphics == null)) {

            return;
        }
        screen.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

        // Replays a release that keyReleased parked, after this frame's updateState has seen the
        // key as pressed. A press and release that both fall between two frames still give one
        // pressedKeys bit.
        if (pendingKey != 1337) {

            keyReleased(pendingKey);
            pendingKey = 1337;
        }

        try {

            Thread.sleep(5);
        } catch (Exception e) {
        }
    }

    /**
     * Runs once per painted frame.
     */
    private void updateState() {

        if (exiting) {

            return;
        }
        // Edge detection. With heldKeys 0b1010 and lastKeys 0b0010, pressedKeys becomes 0b1000, so
        // a key held over several frames counts once.
        pressedKeys = heldKeys & (~lastKeys);
        lastKeys = heldKeys;

        switch (state) {

        case 0:
            updateSoundPrompt();
            break;

        // Startup order: intro (1), carrier logo (16), brand logo (17), record store check (13).
        // That check goes either to the language screen (14) or to the sound prompt (0).
        case 1:

            if (updateIntro()) {

                state = 16;

                stateTick = 0;
                splashFrames = 0;
            }
            break;

        case 16:

            if (showCarrierLogo(50)) {

                state = 17;
                stateTick = 0;
                splashFrames = 0;
            }
            break;

        case 17:

            if (showBrandLogo(50)) {

                state = 13;
                stateTick = 0;
            }
            break;

        // accessRecordStore(false) is true only when a stored language byte was read. Without one,
        // the language screen runs first and returnState 0 sends it on to the sound prompt. With
        // one, the screen is cleared and that language's strings load now.
        case 13:
            if (!accessRecordStore(false)) {
                returnState = 0;
                state = 14;
                stateTick = 0;
                redrawNeeded = true;
                break;
            }
            state = 0;
            stateTick = 0;
            redrawNeeded = true;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            loadMenuAssets();
            break;

        // States 2, 3, 4 and 9 note themselves in previousState before running, so the overlay
        // states 10, 11 and 12 know where to return.
        case 2:

            previousState = state;
            updateMainMenu();
            break;

        case 15:

            updateTransition();
            break;

        case 3:

            previousState = state;
            updateCarousel();
            break;

        case 4:

            previousState = state;
            updateOperatorScreen();
            break;

        case 9:

            previousState = state;
            updateDetailScreen();
            break;

        case 5:

            updateLaunchLoading();
            break;

        case 6:

            updateLoading();
            break;

        case 11:

            updateSubMenu();
            break;

        case 8:

            launchAction();
            break;

        case 14:

            updateLanguageSelect();
            break;

        case 10:

            updateDialog();
            break;

        case 12:

            updateVersionScreen();
            break;

        default:
            break;

        }
    }

    /**
     * Gives each inset a random 0 to 49, plus 20 per group, plus the square of the row's distance
     * from row 10. Rows near the middle get the smallest insets and so the longest lines. In group
     * 0, row 0 gets 100 to 149 and row 10 gets 0 to 49.
     */
    private void initStars() {

        int index = 0;

        for (int group = 0; group < 8; group++) {

            for (int row = 0; row < 20; row++) {

                int dist = row - 10;

                if (dist < 0) {

                    dist = -dist;
                }
                dist = dist * dist;

                starPositions[index++] =

                        Math.abs(random.nextInt() % (50)) + group * 20 + dist;

                starPositions[index++] =

                        Math.abs(random.nextInt() % (50)) + group * 20 + dist;
            }
        }
    }

    /**
     * Draws the first count groups, each as 20 horizontal lines from y 150 down, running from left
     * inset − 10 × shift to 240 − right inset + 10 × shift. A larger shift widens every line. A
     * line whose ends meet or cross is skipped, e.g. insets of 120 each with shift 0.
     */
    private void drawStars(int count, int shift) {

        int starIndex = 0;

        for (int group = 0; group < count; group++) {

            graphics.setColor(starColours[group]);

            for (int row = 0; row < 20; row++) {

                int x1 = starPositions[starIndex++] - (shift * 10);
                int x2 = 240 - starPositions[starIndex++] + (shift * 10);

                if (x1 < x2) {

                    graphics.drawLine(x1, 150 + row, x2, 150 + row);
                }
            }
        }
    }

    /**
     * Intro animation, one step per frame; returns true when done. The screen is cleared on the
     * first frame and at count 10, where the stars are seeded, and the title pack reloads on the
     * next frame. Counts 11 to 14 draw 2, 4, 6 and 8 groups with shift 14, 10, 6 and 2, so lines
     * narrow as groups are added. Counts 15 to 18 draw the same groups with shift 2, 4, 6 and 8,
     * widening again. Count 19 shows the title sprite, and count 77 loads the text assets and
     * ends.
     */
    private boolean updateIntro() {

        if ((introCounter == 10) || (stateTick == 0)) {

            loadTitle();
        }
        introCounter++;

        if ((introCounter == 10) || (stateTick == 0)) {

            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            stateTick++;
        }

        if (introCounter == 10) {

            initStars();
        }

        // Clears the strip from y 140 to 179 behind the star lines, so each star frame starts from
        // an empty strip.
        if ((introCounter >= 11) && (introCounter <= 19)) {

            graphics.setColor(0);
            graphics.fillRect(0, 140, 240, 40);
        }

        if ((introCounter >= 11) && (introCounter <= 14)) {

            int step = (introCounter - 10) * 2;
            drawStars(step, 2 * (9 - step));
        }

        if ((introCounter >= 15) && (introCounter <= 18)) {

            int step = (introCounter - 14) * 2;
            drawStars(step, step);
        }

        if (introCounter == 19) {

            if (titleSprite != null) {

                titleSprite.paint(graphics, 0, 120, 160, 0, 0, 0);
            }
        }
        if (introCounter == 77) {

            loadTextAssets();
            return true;
        }
        return false;
    }

    /**
     * Carrier splash. The CARRIER application property picks the image /carrier_logo_<value>.png.
     * A missing, blank or NA value ends the splash at once. A failed image load is swallowed, and
     * the splash still lasts limit frames. Returns true after limit frames, when the image is
     * dropped.
     */
    private boolean showCarrierLogo(int limit) {

        splashFrames++;

        if (redrawNeeded) {

            try {

                if (carrierLogo == null) {

                    String carrier = GloftGLMH.instance.getAppProperty("CARRIER");

                    if (carrier == null) {

                        return true;
                    }

                    if (carrier.trim().equals("")) {

                        return true;
                    }

                    if (carrier.equals("NA")) {

                        return true;
                    }

                    carrierLogo = Image.createImage("/carrier_logo_" + carrier + ".png");
                }

                graphics.setClip(0, 0, 240, 320);

                graphics.setColor(0x4444FF);

                graphics.fillRect(0, 0, 240, 320);

                graphics.drawImage(carrierLogo, 120, 160,

                        Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
            }
        }

        if (splashFrames < limit) {

            return false;
        }
        carrierLogo = null;
        return true;
    }

    /**
     * Same timing as the carrier splash, but with a fixed image; load errors are printed. Returns
     * true after limit frames.
     */
    private boolean showBrandLogo(int limit) {

        splashFrames++;
        if (redrawNeeded) {

            try {

                if (brandLogo == null) {

                    brandLogo = Image.createImage("/logo_brand.png");
                }

                graphics.setClip(0, 0, 240, 320);

                graphics.setColor(0xffffff);

                graphics.fillRect(0, 0, 240, 320);

                graphics.drawImage(brandLogo, 120, 160,

                        Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        if (splashFrames < limit) {

            return false;
        }
        brandLogo = null;
        return true;
    }

    /**
     * Opens a pack: a 2-byte little-endian count, that many 4-byte little-endian offsets, then the
     * data. Entry i spans offsets i to i + 1, so a count of 3 describes two entries, and entry 0
     * starts right after the table. With loadAll, each non-empty entry is read into resourceData
     * and the stream is closed. Otherwise the stream stays open at entry 0 for readResource. Any
     * error, such as a missing pack, is swallowed.
     */
    private void loadResources(String pack, boolean loadAll) {

        closeResources();

        try {

            // Any class can look up an absolute resource path.
            resourceStream = "a".getClass().getResourceAsStream(pack);

            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];

            for (int i = 0; i < resourceCount; i++) {

                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            if (loadAll) {

                resourceData = new byte[resourceCount][];

                for (int i = 0; i < (resourceCount - 1); i++) {

                    int length = resourceOffsets[i + 1] - resourceOffsets[i];

                    // Empty entries stay null and consume no bytes.
                    if (length > 0) {

                        resourceData[i] = new byte[length];

                        // A stream may return fewer bytes than asked in one read, so the entry is
                        // read until it is full.
                        new DataInputStream(resourceStream).readFully(resourceData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {

                streamIndex = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Drops the open stream and all pack state; a resourceCount of 0 makes readResource and
     * clearResource return at once.
     */
    private void closeResources() {

        if (resourceStream != null) {

            try {

                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {
            }
        }
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Releases one loaded entry. Valid handles run from 0 to resourceCount − 2, the same range
     * readResource accepts.
     */
    private void clearResource(int handle) {

        if ((handle < 0) || (handle >= (resourceCount - 1))
                || (resourceData == null)) {

            return;
        }
        resourceData[handle] = null;
    }

    /**
     * Returns entry index of the current pack, or null when the index is out of range or the entry
     * is empty. A loaded pack hands out the stored array itself unless clone asks for a copy. An
     * open stream only moves forward: an entry before streamIndex gives null, and later entries
     * skip the bytes in between. With offsets {0, 10, 25, 40} and streamIndex 0, asking for entry
     * 2 skips 25 bytes, reads 15 and sets streamIndex to 3.
     */
    private byte[] readResource(int index, boolean clone) {

        if ((index < 0) || (index >= (resourceCount - 1))) {

            return null;
        }

        int length = resourceOffsets[index + 1] - resourceOffsets[index];

        if (length == 0) {

            return null;
        }

        if (resourceData != null) {

            if (clone) {

                byte[] copy = new byte[length];
                System.arraycopy(resourceData[index], 0, copy, 0, length);

                return copy;
            }
            return resourceData[index];
        }
        byte[] data = null;
        try {

            if (index < streamIndex) {

                return null;
            }

            int skip = resourceOffsets[index] - resourceOffsets[streamIndex];

            if (skip > 0) {

                resourceStream.skip(skip);
            }
            data = new byte[length];
            new DataInputStream(resourceStream).readFully(data);
            streamIndex = index + 1;
        } catch (Exception ignored) {
        }

        System.gc();

        return data;
    }

    /**
     * Two forms. If offsets is given, it holds a 2-byte LE count followed by 2-byte LE end
     * offsets. If not, strings are NUL-terminated and each end offset is the byte after its NUL.
     */
    private void loadTextTable(byte text[], byte offsets[]) {

        // The array is kept by reference, not copied.
        textData = text;

        if (offsets != null) {

            // Offset bytes 02 00 03 00 05 00 give a count of 2 and end offsets 3 and 5.
            int count = (offsets[0] & 0xff) | ((offsets[1] & 0xff) << 8);
            textOffsets = new short[count];
            int pos = 2;

            for (int k = 0; k < (count); k++) {

                textOffsets[k] =

                        (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {

            // Text bytes A B NUL C NUL hold two terminators, which give end offsets 3 and 5, the
            // same shape as the table form.
            int count = 0;

            for (int p = 0; p < textData.length; p++) {

                if (textData[p] == '\0') {

                    count++;
                }
            }
            textOffsets = new short[count];

            int idx = 0;

            for (int p = 0; p < textData.length; p++) {

                if (textData[p] == '\0') {

                    textOffsets[idx++] = (short) (p + 1);
                }
            }
        }
    }

    /**
     * String i runs from the previous end offset to one byte before its own end offset, since the
     * last byte is the terminator. With end offsets {3, 5}, string 0 is bytes 0 to 1 and string 1
     * is byte 3. Out-of-range indexes and empty strings give an empty string; a decoding failure
     * gives "00".
     */
    private String getText(int index) {

        if ((index < 0) || (index >= (textOffsets.length))) {

            return "";
        }

        // Masking with 0xffff reads the short offsets as unsigned, so they reach up to 65535.
        int start = (index == 0) ? 0 : (textOffsets[index - 1] & 0xffff);

        int length = (textOffsets[index] & 0xffff) - start - 1;

        if (length == 0) {

            return "";
        }

        try {

            return new String(textData, start, length, "ISO-8859-1");
        } catch (Exception e) {
        }

        return "00";
    }

    /**
     * Clears the key bits and sets the delay during which keyPressed and keyRepeated ignore input.
     */
    private void resetInput(int timeout) {

        inputDelay = timeout;
        lastKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Replaces the bits rather than adding to them, so only the newest key counts as held.
     */
    protected final void keyPressed(int code) {

        if (inputDelay > 0) {

            return;
        }
        heldKeys = mapKey(code);
    }

    protected final void keyRepeated(int code) {

        if (inputDelay > 0) {

            return;
        }
        heldKeys = mapKey(code);
    }

    /**
     * The first release is parked in pendingKey for paint to replay. A replayed or later release
     * clears the key's held bit only if the last frame saw the key down; otherwise the bit goes
     * into releasedKeys.
     */
    protected final void keyReleased(int code) {

        int keyMask = mapKey(code);

        if (pendingKey == 1337) {

            pendingKey = code;

            return;
        }

        if ((lastKeys & keyMask) != 0) {

            heldKeys &= ~keyMask;

            return;
        }

        releasedKeys |= keyMask;
    }

    /**
     * Turns a key code into one bit: digits 0 to 9 give bits 0 to 9, up 10, down 11, left 12,
     * right 13, fire 14, right soft 15, left soft 16, star 18, pound 19 and code −11 bit 22. Any
     * other code gives 0.
     */
    private static int mapKey(int code) {

        // Every code but −11 loses its sign first, so −1 and 1 both give the up bit.
        if (code != -11) {

            code = Math.abs(code);
        }

        switch (code) {

        case -11:
            return 1 << 22;

        case -1000:
            return 1 << 17;

        case KEY_POUND:
            return 1 << 19;

        case KEY_STAR:
            return 1 << 18;

        case KEY_NUM0:
            return 1 << 0;

        case KEY_NUM1:
            return 1 << 1;

        case KEY_NUM2:
            return 1 << 2;

        case KEY_NUM3:
            return 1 << 3;

        case KEY_NUM4:
            return 1 << 4;

        case KEY_NUM5:
            return 1 << 5;

        case KEY_NUM6:
            return 1 << 6;

        case KEY_NUM7:
            return 1 << 7;

        case KEY_NUM8:
            return 1 << 8;

        case KEY_NUM9:
            return 1 << 9;

        case 1: // UP_ARROW
            return 1 << 10;

        case 2: // DOWN_ARROW
            return 1 << 11;

        case 5: // FIRE
            return 1 << 14;

        case 6: // LEFT_SOFT_KEY
            return 1 << 16;

        case 7: // RIGHT_SOFT_KEY
            return 1 << 15;

        case 3: // LEFT_ARROW
            return 1 << 12;

        case 4: // RIGHT_ARROW
            return 1 << 13;

        }
        return 0;
    }

    /**
     * Draws the bottom-left marker as an outer triangle with a smaller triangle inside.
     */
    private void drawCursor() {

        graphics.setColor(0xFF000000);

        graphics.fillTriangle(3, 311, 15, 311, 9, 317);

        graphics.setColor(0xff0000);

        graphics.fillTriangle(5, 312, 13, 312, 9, 316);
    }

    /**
     * Draws the demo carousel. With updateMoving, a pending left or right step moves menuIndex one
     * place around the 5 entries (0–4), wrapping at both ends. A partial redraw only repaints the
     * strip around the arrows and the lower area.
     */
    private void drawCarousel(boolean updateMoving) {

        if (updateMoving) {

            if (leftRepeat > 0) {

                leftRepeat--;

                if (leftRepeat == 0) {

                    menuIndex--;

                    if (menuIndex < 0) {

                        menuIndex = 4;
                    }
                    redrawNeeded = true;
                }
            }
            if (rightRepeat > 0) {

                rightRepeat--;

                if (rightRepeat == 0) {

                    menuIndex++;

                    if (menuIndex >= 5) {

                        menuIndex = 0;
                    }
                    redrawNeeded = true;
                }
            }
        }
        if (redrawNeeded) {

            graphics.setClip(0, 0, 240, 320);
            // A full redraw restarts the blink phase.
            stateTick = 0;

            // Slots 0 to 3 sit on the gradient; the extra entry sits on drawBackground's backdrop.
            if (menuIndex < 4) {

                drawGradient();
            } else {

                drawBackground();
            }
        } else {

            // A partial redraw repaints only the strip from y 132 to 168 behind the label box. For
            // the extra entry it repaints the two 29-pixel arrow columns and everything from y 271
            // down.
            if (menuIndex < 4) {

                graphics.setClip(0, 0x84, 240, 0x25);
                drawGradient();
            } else {

                graphics.setClip(0, 0x84, 29, 0x25);
                drawBackground();
                graphics.setClip(211, 0x84, 29, 0x25);
                drawBackground();
                graphics.setClip(0, 0x10f, 240, 0xa7);
                drawBackground();
            }
        }
        graphics.setClip(0, 0, 240, 320);

        if (menuIndex == 4) {

            if (redrawNeeded) {

                backgroundSprite.paint(graphics, 0, 120, 0, 0, 0, 0);
            }

            // Blink: the extra entry's label box is drawn while stateTick is 0 to 3 of its 0 to 7
            // cycle. Its width is the wider of strings 4 and 14 plus 3 pixels on each side, so
            // widths 80 and 100 give a box 106 wide starting at x 67.
            if (stateTick < 4) {

                textSprite.measureText(getText(4));

                int width = Sprite.textWidth;
                textSprite.measureText(getText(14));

                if (width < Sprite.textWidth) {

                    width = Sprite.textWidth;
                }
                graphics.setColor(0xFFDB0606);

                graphics.fillRect(120 - (width >> 1) - 3, 0x110, width + 6,
                        0x21);

                graphics.setColor(0xffffff);

                graphics.drawRect(120 - (width >> 1) - 3 - 1, 0x10f,
                        width + 6 + 1, 0x22);

                textSprite.textPalette = 0;
                textSprite.drawText(graphics, getText(4), 120, 0x112,
                        Graphics.TOP | Graphics.HCENTER);

                textSprite.drawText(graphics, getText(14), 120, 0x121,
                        Graphics.TOP | Graphics.HCENTER);
            }

            if (redrawNeeded) {

                textSprite.textPalette = 0;
                textSprite.drawWrapped(graphics, getText(53), 120, 160,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {

            // Full redraws show sprite frame 0 and the caption, the second string of the slot's
            // block. Partial redraws show frame 1 and, in the second half of the blink cycle, the
            // label box at y 133.
            if (redrawNeeded) {

                characterSprites[menuIndex].paint(graphics, 0, 120, 160, 0, 0, 0);

                textSprite.textPalette = 1;

                textSprite.drawWrapped(graphics, getText(62 + (5 * operatorIndex[menuIndex]) + 1), 120,
                        0x127, Graphics.HCENTER | Graphics.VCENTER);
            } else {

                characterSprites[menuIndex].paint(graphics, 1, 120, 160, 0, 0, 0);

                if (stateTick >= 4) {

                    textSprite.measureText(getText(4));
                    int width = Sprite.textWidth;
                    textSprite.measureText(getText(((state == 4) ? 16 : 6)));

                    if (width < Sprite.textWidth) {

                        width = Sprite.textWidth;
                    }
                    graphics.setColor(0xFFDB0606);

                    graphics.fillRect(120 - (width >> 1) - 3, 0x85, width + 6,
                            0x21);

                    textSprite.textPalette = 0;

                    textSprite.drawText(graphics, getText(4), 120, 0x87,
                            Graphics.TOP | Graphics.HCENTER);

                    textSprite.drawText(graphics, getText(((state == 4) ? 16 : 6)), 120, 0x96,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        // Arrows pulse. The offset is |3 − stateTick| + 2, so over stateTick 0 to 7 it runs 5, 4,
        // 3, 2, 3, 4, 5, 6; without movement it stays at 2.
        if (state != 4) {

            int offset = 2;

            if (updateMoving) {

                offset = 3 - stateTick;

                if (offset < 0) {

                    offset = -offset;
                }
                offset += 2;
            }
            arrowSprite.paint(graphics, 0, offset, 150, 0, 0, 0);

            arrowSprite.paint(graphics, 1, 217 - offset, 150, 0, 0, 0);
        }

        drawCursor();

        if (redrawNeeded) {

            redrawNeeded = false;
        }
    }

    /**
     * Draws five rows 40 pixels apart from y 110. Slots 0 to 3 show their name with line breaks
     * turned into spaces, and row 4 shows string 34, each with an icon frame and an outline. A
     * full redraw also paints the gradient, title and heading, and resets the selection to row 0.
     */
    private void drawMainMenu() {

        if (redrawNeeded) {

            graphics.setClip(0, 0, 240, 320);
            stateTick = 0;
            menuIndex = 0;
            drawGradient();
            redrawNeeded = false;
            titleSprite.paint(graphics, 0, 120, 25, 0, 0, 0);
            textSprite.textPalette = 1;
            textSprite.drawWrapped(graphics, getText(0), 120, 60,
                    Graphics.HCENTER);
        }

        // Rows and outlines are redrawn every frame, which paints over the highlight outline
        // between blinks.
        for (int i = 0; i <= 4; i++) {

            if (i != 4) {

                textSprite.drawWrapped(graphics,

                        getText(62 + (5 * operatorIndex[i]))

                                .replace('\n', ' '), 33, 110 + 40 * i,

                        Graphics.LEFT | Graphics.TOP);
            } else {

                textSprite.drawWrapped(graphics, getText(34), 33,

                        110 + 40 * i, Graphics.LEFT | Graphics.TOP);
            }
        }

        graphics.setClip(0, 0, 240, 320);

        for (int i = 0; i <= 4; i++) {

            menuIconSprite.drawFrame(graphics, i, 13, 110 + 40 * i, 0);

            graphics.setColor(0xffffff);

            graphics.drawRect(9, 106 + 40 * i, 221, 22);
        }
    }

    /**
     * Highlights the selected row for stateTick 0 to 3 of a 0 to 8 cycle. Up or 2 moves up and
     * down or 8 moves down, both wrapping over rows 0 to 4. Left soft opens the submenu; fire or 5
     * opens the carousel on the same entry.
     */
    private void updateMainMenu() {

        drawMainMenu();

        if (stateTick < 4) {

            graphics.setColor(0xff0000);

            graphics.drawRect(9, 106 + 40 * menuIndex, 221, 22);
        }

        if ((pressedKeys & ((1 << 10) | (1 << 2))) != 0) {

            menuIndex--;

            if (menuIndex < 0) {

                menuIndex = 4;
            }
        } else if ((pressedKeys & ((1 << 11) | (1 << 8))) != 0) {

            menuIndex++;

            if (menuIndex >= 5) {

                menuIndex = 0;
            }
        }

        if ((pressedKeys & (1 << 16)) != 0) {

            redrawNeeded = true;
            stateTick = 0;
            state = 11;

            return;
        } else if ((pressedKeys & ((1 << 16) | (1 << 14) | (1 << 5))) != 0) {

            state = 3;
            redrawNeeded = true;

            return;
        }
        stateTick++;

        if (stateTick > 8) {

            stateTick = 0;
        }
        drawCursor();
    }

    /**
     * Left soft opens the submenu. Fire or 5 on the extra entry goes to state 15, which calls
     * openShopUrl. On slots 0 to 3 it starts music 0 and opens the detail screen with the upper
     * button highlighted.
     */
    private void updateCarousel() {

        drawCarousel(true);
        System.gc();

        // The key sequence for the URL overlay is checked only on the extra entry.
        if (menuIndex == 4) {

            updateUrlOverlay();
        }

        // Left, up or 4 queue a step left; right, down, 8 or 6 queue a step right. drawCarousel
        // carries out the step on the next frame.
        if ((pressedKeys & ((1 << 12) | (1 << 10) | (1 << 4))) != 0) {

            leftRepeat = 1;
            rightRepeat = 0;
        } else if ((pressedKeys & ((1 << 13) | (1 << 11) | (1 << 8) | (1 << 6))) != 0) {

            leftRepeat = 0;
            rightRepeat = 1;
        }
        stateTick++;
        // Keeps stateTick in 0..7, the blink cycle used by drawCarousel.
        stateTick &= 7;

        if ((pressedKeys & (1 << 16)) != 0) {

            redrawNeeded = true;
            stateTick = 0;
            state = 11;

            return;
        } else if ((menuIndex == 4)

                && ((pressedKeys & ((1 << 16) | (1 << 14) | (1 << 5))) != 0)) {

            state = 15;
            redrawNeeded = true;
            stateTick = 0;

            return;
        } else if ((pressedKeys & ((1 << 16) | (1 << 14) | (1 << 5))) != 0) {

            playMidi(0);
            state = 9;
            redrawNeeded = true;
            choice = 1;

            return;
        }
    }

    /**
     * Two-row dialog drawn over the screen it came from; up, down, 2 or 8 toggle the row. Fire or
     * 5 on row 0 closes it. On row 1 it first opens the confirmation, and if the confirmation is
     * already open it shuts down and exits the midlet. Left soft or the bit-22 key also closes it.
     */
    private void updateDialog() {

        // Over the carousel, a full redraw repaints the carousel and resets the row; the area
        // under the panel is then restored every frame.
        if (previousState == 3) {

            if (redrawNeeded) {

                drawCarousel(true);
                menuSelection = 0;
            }

            if (menuIndex < 4) {

                graphics.setClip(0, 0x7e, 240, 68);
                drawGradient();
            } else {

                graphics.setClip(0, 0x7e, 240, 184);
                drawBackground();
            }
        }
        stateTick = 1;
        graphics.setClip(0, 0x7e, 240, 68);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0x7e, 240, 68);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 0x7e, 240, 0x7e);
        graphics.drawLine(0, 0xc1, 240, 0xc1);
        // Highlight y is 138 or 167 for the normal rows, and 151 or 170 while the confirmation is
        // shown.
        int cursorY = 0;

        if (menuSelection == 0) {

            cursorY = confirmOpen ? 151 : 138;
        } else if (menuSelection == 1) {

            cursorY = confirmOpen ? 170 : 167;
        }
        graphics.setColor(0x4444FF);
        graphics.fillRect(22, cursorY, 196, 17);

        graphics.setColor(255, 255, 255);
        graphics.drawRect(22, cursorY, 196, 17);

        textSprite.textPalette = 0;

        if (confirmOpen) {

            drawConfirmOptions();
        } else {

            textSprite.drawText(graphics, getText(40), 120, 0x91,
                    Graphics.HCENTER | Graphics.VCENTER);

            textSprite.drawText(graphics, getText(44), 120, 0xae,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        if ((pressedKeys & ((1 << 11) | (1 << 10) | (1 << 8) | (1 << 2))) != 0) {

            menuSelection ^= 1;
        }

        if ((pressedKeys & ((1 << 14) | (1 << 5))) != 0) {

            if (menuSelection == 0) {

                stateTick = 0;
                redrawNeeded = true;
                confirmOpen = false;
                state = previousState;
            } else if (confirmOpen) {

                shutdown();
                midlet.exitApp();
            } else {

                menuSelection = 0;
                confirmOpen = true;
            }
        }

        if (((pressedKeys & (1 << 16)) != 0) || ((pressedKeys & (1 << 22)) != 0)) {

            redrawNeeded = true;
            state = previousState;
        }
    }

    /**
     * Overlay menu over the main menu (2), carousel (3), operator screen (4) or detail screen (9).
     * From 2 or 3 it has four rows in an 83-pixel panel, otherwise three rows in 68 pixels. The
     * screen underneath is restored first, then the panel is drawn with the highlight at y 132,
     * 151, 170 or 187 by row. An open confirmation replaces the rows with drawConfirmOptions and
     * makes row 1 the first selectable row.
     */
    private void updateSubMenu() {

        int menuHeight = 68;
        int firstRow = 0;

        if ((previousState == 3) || (previousState == 2)) {

            menuHeight = 83;
        }

        // Only the part of the underlying screen that the panel covers is restored, except on full
        // redraws of the carousel and main menu.
        if (previousState == 3) {

            if (redrawNeeded) {

                drawCarousel(true);
            }

            if (menuIndex < 4) {

                if (previousState == 3) {

                    graphics.setClip(0, 160 - (menuHeight >> 1) + 10, 240,
                            menuHeight);
                } else {

                    graphics.setClip(0, 160 - (menuHeight >> 1), 240,
                            menuHeight);
                }
                drawGradient();
            } else {

                graphics.setClip(0, 160 - (menuHeight >> 1), 240,
                        160 + (menuHeight >> 1) - 10);

                drawBackground();
            }
        } else if (previousState == 2) {

            if (redrawNeeded) {

                drawMainMenu();
            }
        } else if (previousState == 4) {

            graphics.setClip(0, 0x108, 240, 0x2d);
            drawBackground();
        } else if (previousState == 9) {

            if (redrawNeeded) {

                graphics.setClip(0, 160 - (menuHeight >> 1), 240, menuHeight);

                drawGradient();
            }
        }
        stateTick = 1;
        // From 2 or 3 the panel spans y 126 to 211 (119 + 7, height 86); otherwise it spans y 126
        // to 193 (160 − 34, height 68).
        if ((previousState == 3) || (previousState == 2)) {
            graphics.setClip(0, 160 - (menuHeight >> 1) + 7, 240,
                    menuHeight + 3);

            graphics.setColor(0, 0, 0);

            graphics.fillRect(0, 160 - (menuHeight >> 1) + 7, 240,
                    menuHeight + 3);

            graphics.setColor(255, 255, 255);

            graphics.drawLine(0, 160 - (menuHeight >> 1) + 7, 240,
                    160 - (menuHeight >> 1) + 7);

            graphics.drawLine(0, 160 + (menuHeight >> 1) + 10, 240,
                    160 + (menuHeight >> 1) + 10);
        } else {

            graphics.setClip(0, 160 - (menuHeight >> 1), 240, menuHeight);
            graphics.setColor(0, 0, 0);

            graphics.fillRect(0, 160 - (menuHeight >> 1), 240, menuHeight);

            graphics.setColor(255, 255, 255);

            graphics.drawLine(0, 160 - (menuHeight >> 1), 240,
                    160 - (menuHeight >> 1));

            graphics.drawLine(0, 160 + (menuHeight >> 1) - 1, 240,
                    160 + (menuHeight >> 1) - 1);
        }

        int cursorY = 0;

        if (menuSelection == 0) {

            cursorY = 132;
        } else if (menuSelection == 1) {

            cursorY = 151;
        } else if (menuSelection == 2) {

            cursorY = 170;
        } else if (menuSelection == 3) {

            cursorY = 187;
        }
        graphics.setColor(0x4444FF);
        graphics.fillRect(22, cursorY, 196, 17);

        graphics.setColor(255, 255, 255);
        graphics.drawRect(22, cursorY, 196, 17);
        textSprite.textPalette = 0;

        if (confirmOpen) {

            drawConfirmOptions();
            firstRow = 1;
        } else {

            textSprite.drawText(graphics, getText(40), 120, 0x8b,
                    Graphics.HCENTER | Graphics.VCENTER);

            // Row 1 reads string 41 over the detail screen and string 42 elsewhere.
            if (previousState == 9) {

                textSprite.drawText(graphics, getText(41), 120, 0x9e,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {

                textSprite.drawText(graphics, getText(42), 120, 0x9e,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            if (previousState == 3) {

                textSprite.drawText(graphics, getText(41), 120, 0xb1,
                        Graphics.HCENTER | Graphics.VCENTER);

                textSprite.drawText(graphics, getText(44), 120, 0xc2,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else if (previousState == 2) {

                textSprite.drawText(graphics, getText(43), 120, 0xb1,
                        Graphics.HCENTER | Graphics.VCENTER);

                textSprite.drawText(graphics, getText(44), 120, 0xc2,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {

                textSprite.drawText(graphics, getText(44), 120, 0xb1,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // Moving down wraps from the last row back to firstRow, so the heading row is never
        // picked.
        if ((pressedKeys & ((1 << 11) | (1 << 8))) != 0) {

            // Without a confirmation, four-row menus cycle through rows 0 to 3 and three-row menus
            // through 0 to 2; with one, the selection cycles through rows 1 and 2.
            if ((previousState == 3) || (previousState == 2)) {

                if (confirmOpen) {

                    if (menuSelection == 2) {

                        menuSelection = firstRow;
                    } else {

                        menuSelection++;
                    }
                } else {

                    if (menuSelection == 3) {

                        menuSelection = firstRow;
                    } else {

                        menuSelection++;
                    }
                }
            } else if (menuSelection == 2) {

                menuSelection = firstRow;
            } else {

                menuSelection++;
            }
        }

        if ((pressedKeys & ((1 << 10) | (1 << 2))) != 0) {

            if ((previousState == 3) || (previousState == 2)) {

                if (confirmOpen) {

                    if (menuSelection == firstRow) {

                        menuSelection = 2;
                    } else {

                        menuSelection--;
                    }
                } else {

                    if (menuSelection == firstRow) {

                        menuSelection = 3;
                    } else {

                        menuSelection--;
                    }
                }
            } else if (menuSelection == firstRow) {

                menuSelection = 2;
            } else {

                menuSelection--;
            }
        }

        // Fire or 5 on row 0 resumes the previous screen. Row 1 cancels an open confirmation, or
        // else goes to the main menu from the detail screen and to the version screen from
        // anywhere else. Row 2 exits when confirming, goes to the main menu from the carousel or
        // to the language screen from the main menu, and otherwise asks for confirmation. Row 3
        // asks for confirmation.
        if ((pressedKeys & ((1 << 14) | (1 << 5))) != 0) {

            if ((menuSelection == firstRow) && (!confirmOpen)) {

                stateTick = 0;
                menuSelection = firstRow;
                redrawNeeded = true;
                state = previousState;
            } else if (menuSelection == 1) {

                if (confirmOpen) {

                    confirmOpen = false;
                    stateTick = 0;
                    redrawNeeded = true;
                    menuSelection = 0;
                    state = previousState;
                } else {

                    if (previousState == 9) {

                        stateTick = 0;
                        menuSelection = firstRow;
                        redrawNeeded = true;
                        state = 2;
                    } else {

                        stateTick = 0;
                        menuSelection = firstRow;
                        redrawNeeded = true;
                        state = 12;
                    }
                }
            } else if (menuSelection == 2) {

                if (confirmOpen) {

                    shutdown();
                    midlet.exitApp();
                } else if (previousState == 3) {

                    stateTick = 0;
                    menuSelection = firstRow;
                    redrawNeeded = true;
                    state = 2;
                } else if (previousState == 2) {

                    stateTick = 0;
                    menuSelection = firstRow;
                    redrawNeeded = true;
                    // state is 11 here, so the language screen comes back to this submenu, whose
                    // previousState still names the main menu.
                    returnState = state;
                    state = 14;
                } else {

                    confirmOpen = true;
                    menuSelection = 1;
                }
            } else if (menuSelection == 3) {

                if (confirmOpen) {

                    shutdown();
                    midlet.exitApp();
                } else {

                    confirmOpen = true;
                    menuSelection = 1;
                }
            }
        }

        // Left soft or the bit-22 key closes the menu along with any confirmation.
        if (((pressedKeys & (1 << 16)) != 0) || ((pressedKeys & (1 << 22)) != 0)) {

            confirmOpen = false;
            redrawNeeded = true;
            state = previousState;
        }
    }

    /**
     * Confirmation rows: strings 23, 36 and 35 at y 139, 158 and 177.
     */
    private void drawConfirmOptions() {

        textSprite.drawText(graphics, getText(23), 120, 0x8b,
                Graphics.HCENTER | Graphics.VCENTER);

        textSprite.drawText(graphics, getText(36), 120, 0x9e,
                Graphics.HCENTER | Graphics.VCENTER);

        textSprite.drawText(graphics, getText(35), 120, 0xb1,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Shade climbs from 0 to 31 over the first 32 bands, then falls back to 0. Each band's green
     * part equals shade and its blue part is four times shade, so band 31 gets green 31 and blue
     * 124, and bands 0 and 63 have neither.
     */
    private void drawGradient() {

        // 64 bands of 6 pixels, 5 pixels apart; shifting an int by 32 leaves it unchanged
        int y = 0;

        for (int band = 0; band < 64; band++) {

            int shade;

            if (band > 31) {

                shade = 63 - band;
            } else {

                shade = band;
            }
            int red = (0x00 + (0 * shade)) << 16;
            int green = (0x00 + (1 * shade)) << 8;
            int blue = (0x00 + (4 * shade)) << 0;
            graphics.setColor(0xff000000 | red | green | blue);

            graphics.fillRect(0, y >> 32, 240,
                    ((y + 5) >> 32) - (y >> 32) + 1);
            y += 5;
        }
    }

    /**
     * Fills the clip area with a flat colour, then draws an ellipse centred at x 120, y 0, 332
     * wide and 100 tall. A 360-degree sweep fills the whole ellipse, but only its lower half, from
     * y 0 to 50, lies on screen.
     */
    private void drawBackground() {

        graphics.setColor(0x4444FF);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(0xffffff);

        graphics.fillArc(-46, -50, 332, 100, 180, 360);
    }

    /**
     * Screen for state 4; it reloads /d1, the text assets and the strings if textSprite has been
     * dropped. Over the 0 to 7 stateTick cycle, tick 0 draws the whole screen, tick 1 erases the
     * label box and tick 5 redraws it, so the box blinks. String 55 has its "%s" replaced by the
     * selected slot's name, e.g. "X %s Y" becomes "X " + name + " Y". Right soft exits the midlet;
     * left soft, fire or 5 go to state 15.
     */
    private void updateOperatorScreen() {

        if (textSprite == null) {

            // loadTextAssets reads from whichever pack is loaded, so /d1 has to be opened first.
            loadResources("/d1", true);
            loadTextAssets();
            loadMenuAssets();
        }
        textSprite.measureText(getText(4));
        int width = Sprite.textWidth;
        textSprite.measureText(getText(16));

        if (width < Sprite.textWidth) {

            width = Sprite.textWidth;
        }

        if (redrawNeeded) {

            stateTick = 0;
            redrawNeeded = false;
        }

        if (stateTick == 0) {

            graphics.setClip(0, 0, 240, 320);
            drawBackground();

            backgroundSprite.paint(graphics, 0, 120, 0, 0, 0, 0);
            textSprite.textPalette = 0;

            textSprite.drawWrapped(graphics, getText(54), 120, 220,
                    Graphics.HCENTER | Graphics.VCENTER);
            String s = getText(55).substring(0, getText(55).indexOf("%s"))

                    + getText(62 + (5 * operatorIndex[menuIndex]))

                    + getText(55).substring(getText(55).indexOf("%s") + 2);

            textSprite.drawWrapped(graphics, s, 120, 114,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        if (stateTick == 1) {

            graphics.setClip(120 - (width >> 1) - 3 - 1, 264,
                    width + (6) + 2, 35);
            drawBackground();
        }

        if (stateTick == 5) {

            graphics.setClip(120 - (width >> 1) - 3 - 1, 264,
                    width + (6) + 2, 35);
            graphics.setColor(0xFFDB0606);
            graphics.fillRect(120 - (width >> 1) - 3, 0x109, width + (6), 0x21);
            graphics.setColor(0xffffff);
            graphics.drawRect(120 - (width >> 1) - 3 - 1, 0x108, width + (6) + 1, 0x22);
            textSprite.textPalette = 0;

            textSprite.drawText(graphics, getText(4), 120, 0x10b, Graphics.TOP
                    | Graphics.HCENTER);

            textSprite.drawText(graphics, getText(16), 120, 0x11a,

                    Graphics.TOP | Graphics.HCENTER);
        }
        stateTick++;
        stateTick &= 7;

        textSprite.drawText(graphics, getText(38), 5, 315,
                Graphics.BOTTOM | Graphics.LEFT);

        textSprite.drawText(graphics, getText(39), 235, 315,
                Graphics.BOTTOM | Graphics.RIGHT);

        // The URL overlay key sequence works on this screen too.
        updateUrlOverlay();

        if ((pressedKeys & (1 << 15)) != 0) {

            shutdown();
            midlet.exitApp();

            return;
        } else if (((pressedKeys & ((1 << 16) | (1 << 14) | (1 << 5))) != 0)

                || ((pressedKeys & (1 << 16)) != 0)) {

            state = 15;
            redrawNeeded = true;
            stateTick = 0;
            return;
        }
    }

    /**
     * Detail page for slots 0 to 3. It draws in full only after redrawNeeded, and then redraws
     * just its two buttons. If string 1 contains a '#' after its first character, the first '#' is
     * replaced by the fifth string of the slot's block, and the slot's name follows on the next
     * line. The upper button (choice 1, y 238) shows string 8 and the lower button (choice 0, y
     * 267) string 7; any direction key swaps the highlight.
     */
    private void updateDetailScreen() {

        if (textSprite == null) {

            loadTextAssets();
            loadMenuAssets();
        }

        if (redrawNeeded) {

            stateTick = 0;
            redrawNeeded = false;
        }

        if (stateTick == 0) {

            graphics.setClip(0, 0, 240, 320);
            drawGradient();
            drawCursor();

            titleSprite.paint(graphics, 0, 120, 25, 0, 0, 0);
            textSprite.textPalette = 1;

            String s = getText(1);

            if (s.indexOf('#') > 0) {

                s = s.substring(0, s.indexOf('#'))

                        + getText(66 + (5 * operatorIndex[menuIndex]))

                        + s.substring(s.indexOf('#') + 1, s.length());
            }
            textSprite.drawWrapped(graphics, s + "\n"

                            + getText(62 + (5 * operatorIndex[menuIndex])),

                    120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        stateTick = 1;

        if (choice == 1) {

            graphics.setColor(0x4444FF);
            graphics.fillRect(22, 238, 196, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(22, 238, 196, 17);
        } else {

            graphics.setColor(0x4444FF);
            graphics.fillRect(22, 267, 196, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(22, 267, 196, 17);
        }
        textSprite.textPalette = 0;

        textSprite.drawText(graphics, getText(7), 120, 0x112,
                Graphics.HCENTER | Graphics.VCENTER);

        textSprite.drawText(graphics, getText(8), 120, 0xf5,
                Graphics.HCENTER | Graphics.VCENTER);

        updateUrlOverlay();

        // Left soft opens the submenu; the bit-22 key goes back to the carousel.
        if ((pressedKeys & (1 << 16)) != 0) {

            redrawNeeded = true;
            state = 11;

            return;
        } else if ((pressedKeys & ((1 << 14) | (1 << 5))) != 0) {

            redrawNeeded = true;

            // choice 0 saves the language and starts the game via the launch states (5, then 8).
            // choice 1 opens the shop through state 15.
            if (choice != 1) {

                // accessRecordStore(false) reads the stored language index into
                // GloftGLMH.languageIndex before languageCode is set from it.
                accessRecordStore(false);
                GloftGLMH.languageCode = GloftGLMH.languages[GloftGLMH.languageIndex];
                state = 5;
            } else {

                state = 15;
                redrawNeeded = true;
                stateTick = 0;
            }
            titleSprite = null;
            System.gc();
        } else if (((pressedKeys & ((1 << 12) | (1 << 10) | (1 << 4))) != 0)

                || ((pressedKeys & ((1 << 13) | (1 << 11) | (1 << 8) | (1 << 6))) != 0)) {

            redrawNeeded = true;
            choice ^= 1;
        } else if ((pressedKeys & (1 << 22)) != 0) {

            redrawNeeded = true;
            state = 3;
        }
    }

    /**
     * Rows list the languages in languageOrder: with {1, 0}, language 1 is on row 0 and language 0
     * on row 1. Each move switches GloftGLMH.languageIndex at once, so the heading and button
     * redraw in the highlighted language. Confirming with left soft, fire or 5 sets languageCode,
     * stores the choice, clears the screen, loads that language's strings and goes to returnState.
     */
    private void updateLanguageSelect() {

        int selectionIndex = languageOrder[GloftGLMH.languageIndex];

        if (redrawNeeded) {

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 117, 240, 86);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 117, 240, 86);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 117, 240, 117);
            graphics.drawLine(0, 202, 240, 202);

            graphics.setColor(0x4444FF);
            // Highlight at y 149 + 23 × row, behind the row's name at 151 + 23 × row.
            graphics.fillRect(22, 151 + (23 * selectionIndex) - 2, 196, 17);

            graphics.setColor(255, 255, 255);
            graphics.drawRect(22, 151 + (23 * selectionIndex) - 2, 196, 17);
            textSprite.textPalette = 0;

            textSprite.drawText(graphics, languageSelectTitles[languageIndex[selectionIndex]],

                    120, 122, Graphics.HCENTER | Graphics.TOP);

            for (int i = 0; i < 2; i++) {

                textSprite.drawText(graphics, languageNames[languageIndex[i]], 120,

                        151 + (23 * i) + 0, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setClip(0, 0, 240, 320);
            textSprite.textPalette = 0;

            textSprite.drawText(graphics, languageSelectButtons[languageIndex[selectionIndex]],

                    5, 315, Graphics.BOTTOM | Graphics.LEFT);

            redrawNeeded = false;
        }

        if ((pressedKeys & ((1 << 13) | (1 << 11) | (1 << 8) | (1 << 6))) != 0) {

            // With two rows, moving on from row 1 wraps to row 0, and moving back from row 0 wraps
            // to row 1.
            selectionIndex++;
            selectionIndex %= 2;
            redrawNeeded = true;
            GloftGLMH.languageIndex = languageIndex[selectionIndex];
        } else if ((pressedKeys & ((1 << 12) | (1 << 10) | (1 << 4))) != 0) {

            selectionIndex--;

            if (selectionIndex < 0) {

                selectionIndex = 1;
            }
            redrawNeeded = true;
            GloftGLMH.languageIndex = languageIndex[selectionIndex];
        } else if ((pressedKeys & ((1 << 16) | (1 << 14) | (1 << 5))) != 0) {

            GloftGLMH.languageIndex = languageIndex[selectionIndex];
            GloftGLMH.languageCode = GloftGLMH.languages[GloftGLMH.languageIndex];
            elapsedMs = 0;
            accessRecordStore(true);
            state = returnState;
            stateTick = 0;
            redrawNeeded = true;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);

            loadMenuAssets();
        }
    }

    /**
     * Sound prompt: string 3 in the middle, string 35 above the left soft key and string 36 above
     * the right. Left soft or the bit-22 key sets GloftGLMH.running, which playMidi needs; right
     * soft clears it. Either way the loading screen follows.
     */
    private void updateSoundPrompt() {

        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        textSprite.textPalette = 0;
        textSprite.drawText(graphics, getText(3), 120, 160,
                Graphics.HCENTER | Graphics.TOP);

        textSprite.textPalette = 0;
        textSprite.drawText(graphics, getText(35), 5, 315,
                Graphics.BOTTOM | Graphics.LEFT);

        textSprite.drawText(graphics, getText(36), 235, 315,
                Graphics.BOTTOM | Graphics.RIGHT);

        if (((pressedKeys & (1 << 15)) != 0)

                || ((pressedKeys & (1 << 16)) != 0)
                || ((pressedKeys & (1 << 22)) != 0)) {

            GloftGLMH.running = (pressedKeys & ((1 << 16) | (1 << 22))) != 0;
            elapsedMs = 0;

            state = 6;
            stateTick = 0;
        }
    }

    /**
     * Two pages switched by the direction keys. Page 0 joins slot 0's name, string 24 and the
     * MIDlet-Version property; page 1 shows string 25. The arrows pulse with offset |3 −
     * stateTick| + 2, where stateTick cycles 0 to 5, so the offsets run 5, 4, 3, 2, 3, 4. Right
     * soft or the bit-22 key resets the page and returns to previousState, the screen that was
     * under the submenu.
     */
    private void updateVersionScreen() {

        if (redrawNeeded) {

            redrawNeeded = false;
            graphics.setColor(0x4444FF);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            textSprite.textPalette = 0;

            textSprite.drawText(graphics, getText(37), 235, 315,
                    Graphics.BOTTOM | Graphics.RIGHT);

            textSprite.textPalette = 0;

            if (infoSelection == 0) {

                textSprite.drawWrapped(graphics,

                        getText(62 + (5 * operatorIndex[0])) + getText(24)

                                + GloftGLMH.instance

                                        .getAppProperty("MIDlet-Version"), 120,
                        160, Graphics.HCENTER | Graphics.VCENTER);
            } else {

                textSprite.drawWrapped(graphics, getText(25), 120, 160,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            stateTick = 0;
        }

        int offset = 0;

        offset = 3 - stateTick;

        if (offset < 0) {

            offset = -offset;
        }
        offset += 2;

        // Blanks the two arrow columns, y 142 to 178, with the current colour before the arrows
        // are drawn again.
        graphics.setClip(0, 0x8e, 29, 0x25);
        graphics.fillRect(0, 0x8e, 29, 0x25);
        graphics.setClip(211, 0x8e, 29, 0x25);
        graphics.fillRect(211, 0x8e, 29, 0x25);
        graphics.setClip(0, 0, 240, 320);

        arrowSprite.paint(graphics, 0, offset, 0xa0, 0, 0, 0);

        arrowSprite.paint(graphics, 1, 217 - offset, 0xa0, 0, 0, 0);
        stateTick = ++stateTick % 6;

        if ((pressedKeys & ((1 << 13) | (1 << 11) | (1 << 8) | (1 << 6))) != 0) {

            infoSelection++;
            infoSelection %= 2;
            redrawNeeded = true;

            return;
        } else if ((pressedKeys & ((1 << 12) | (1 << 10) | (1 << 4))) != 0) {

            infoSelection--;

            if (infoSelection < 0) {

                infoSelection = 1;
            }
            redrawNeeded = true;

            return;
        } else if (((pressedKeys & (1 << 15)) != 0)

                || ((pressedKeys & (1 << 22)) != 0)) {

            infoSelection = 0;
            redrawNeeded = true;
            stateTick = 0;
            state = previousState;
        }
    }

    /**
     * Progress bar with step capped at 7. The filled line runs 82 × step / 7 pixels from x 79, so
     * step 3 gives 35 pixels and step 7 the full 82. The heading is string 12 in state 15 and
     * string 21 otherwise, with string 22 below.
     */
    private void drawLoadingBar(int step) {

        if (redrawNeeded) {

            graphics.setClip(0, 0, 240, 320);

            drawGradient();
            redrawNeeded = false;
        }

        if (step > 7) {

            step = 7;
        }
        graphics.setColor(0xFF0052DE);
        graphics.drawRect(78, 170, 84, 2);
        graphics.setColor(0xffffff);
        graphics.drawLine(79, 171, 79 + (82 * step) / 7, 171);

        if (textSprite != null) {

            textSprite.textPalette = 0;

            if (state == 15) {

                textSprite.drawWrapped(graphics, getText(12), 120, 150,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {

                textSprite.drawWrapped(graphics, getText(21), 120, 150,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            textSprite.drawWrapped(graphics, getText(22), 120, 200,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Loads one stage per frame so the bar keeps moving: /d2 supplies the arrow and icon sprites
     * and the music bytes, /d3 supplies the four slot sprites, and stage 10 opens the main menu.
     * While stateTick is at most 10, the bar is stateTick × 46 / 11 pixels wide, e.g. 20 at stage
     * 5.
     */
    private void updateLoading() {

        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        redrawNeeded = false;

        if ((textSprite != null) && (stateTick <= 10)) {

            textSprite.textPalette = 0;
            textSprite.drawText(graphics, getText(12), 120, 270,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFF005CFE);
            graphics.fillRect(97, 288, 46, 5);
            graphics.setColor(0xffffff);
            graphics.fillRect(98, 289, ((stateTick * 46) / 11), 3);
        }

        switch (stateTick++) {

        case 0:
            loadResources("/d2", true);
            break;

        case 1:

            break;

        case 2:
            arrowSprite = new Sprite();
            arrowSprite.load(readResource(0, false), 0);
            menuIconSprite = new Sprite();
            menuIconSprite.load(readResource(1, false), 0);
            break;

        case 3:

            for (int i = 0; i < 1; i++) {

                // The ByteArrayInputStream keeps the array after the pack closes and can be reset
                // to its start, which playMidi does before each play.
                midiStreams[0] = new ByteArrayInputStream(

                        readResource(2, false));
            }
            break;

        case 4:

            closeResources();
            break;

        case 5:
            loadResources("/d3", true);
            break;

        case 6:
            // Slot operatorOrder[i] gets the sprite from entry 2 × i, so slot s uses entry 2 ×
            // operatorIndex[s], matching the string block used for that slot; e.g. entry 2 (i = 1)
            // goes to slot 2.
            characterSprites = new Sprite[4];

            for (int i = 0; i < 4; i++) {

                characterSprites[operatorOrder[i]] = new Sprite();

                characterSprites[operatorOrder[i]].load(

                        readResource(i << 1, false), 0);
            }
            break;

        case 7:

            closeResources();
            break;

        case 8:

            System.gc();
            break;

        case 9:

            break;

        case 10:
            redrawNeeded = true;
            state = 2;
            previousState = 2;

            break;

        }
    }

    /**
     * Reloads /d1 and the strings if textSprite has been dropped, then advances the loading bar
     * one step per frame. At step 6, openShopUrl gets the slot's pack position, or 4 for the extra
     * entry. stateTick stops at 7, so the call is made once and the bar stays full.
     */
    private void updateTransition() {

        if (textSprite == null) {

            loadResources("/d1", true);

            loadTextAssets();

            loadMenuAssets();
        }

        drawLoadingBar(stateTick);

        if (stateTick == 6) {

            if (menuIndex < 4) {

                midlet.openShopUrl(operatorIndex[menuIndex]);
            } else {

                midlet.openShopUrl(menuIndex);
            }
        }

        if (stateTick < 7) {

            stateTick++;
        }
    }

    /**
     * Does nothing unless a player is current and index is non-negative. Stops a started player,
     * deallocates a prefetched one, then closes it and empties its slot; errors are printed.
     */
    private void stopPlayer(int index) {

        if ((players == null) || (currentPlayer < 0) || (index < 0)) {

            return;
        }

        try {

            if (players[index].getState() == Player.STARTED)

                players[index].stop();

            if (players[index].getState() == Player.PREFETCHED)

                players[index].deallocate();
            currentPlayer = -1;
            players[index].close();
            players[index] = null;
        } catch (Exception e) {

            System.out.println("Stop Sound Exception" + e);
        }
    }

    /**
     * Tries each slot in turn; with no current player, each call returns at once.
     */
    private void stopAllPlayers() {

        for (int i = 0; i < players.length; i++) {

            stopPlayer(i);
        }
    }

    /**
     * Plays only when sound was turned on at the sound prompt. The stream is reset first so a
     * replay starts from its beginning.
     */
    private void playMidi(int index) {

        if (!(GloftGLMH.running)) {

            return;
        }

        try {

            // Stops any earlier player before creating a new one on the same stream.
            stopPlayer(currentPlayer);
            midiStreams[index].reset();
            players[index] = Manager.createPlayer(midiStreams[index],

                    "audio/midi");

            // The player is realized and prefetched before its VolumeControl is fetched and set to
            // 100, the top of that control's 0 to 100 range.
            players[index].realize();
            players[index].prefetch();

            ((VolumeControl) players[index]

                    .getControl("VolumeControl")).setLevel(100);
            players[index].start();
            currentPlayer = index;
        } catch (Exception e) {

            System.out.println("NR=" + index + "EXCEPTION " + e);
        }
    }

    /**
     * Shows the bar for stateTick 0 to 5, one step per frame, and moves to state 8 after the sixth
     * frame.
     */
    private void updateLaunchLoading() {

        drawLoadingBar(stateTick++);

        if (stateTick > 5) {

            state = 8;
        }
    }

    /**
     * Waits two seconds on the display thread, draws the bar at the current stateTick, then hands
     * the selected entry to the matching midlet method.
     */
    private void launchAction() {

        try {

            Thread.sleep(2000);
        } catch (Exception e) {

            e.printStackTrace();
        }
        drawLoadingBar(stateTick);

        switch (menuIndex) {

        case 0:
            midlet.openAscr();
            break;

        case 1:
            midlet.openGame();
            break;

        case 2:
            midlet.openBlb();
            break;

        case 3:
            midlet.openLnur();
            break;

        default:
            exiting = true;
            midlet.openShopUrl(operatorIndex[menuIndex]);
            break;

        }
    }

    private void updateUrlOverlay() {

        if ((pressedKeys != 0) && (cheatProgress >= cheatSequence.length)) {

            cheatProgress = 0;
        }
        if (cheatProgress < cheatSequence.length) {

            if ((pressedKeys & cheatSequence[cheatProgress]) != 0) {

                cheatProgress++;
            } else if (pressedKeys != 0) {

                cheatProgress = 0;
            }
        }

        if (cheatProgress == cheatSequence.length) {

            String url = null;

            stopAllPlayers();

            if (menuIndex < 4) {

                url = "Full-Version-URL-" + operatorCodes[operatorIndex[menuIndex]] + ": "

                        + ((MIDlet) midlet).getAppProperty(

                                "Full-Version-URL-"
                                        + operatorCodes[operatorIndex[menuIndex]]);
            } else {

                url = "URL-OPERATOR: " + ((MIDlet) midlet).getAppProperty("URL-OPERATOR");
            }
            graphics.setClip(0, 0, 240, 120);
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 240, 120);
            int y = 3;

            while (url.length() > 0) {

                // A 65-character text gives lines of 30, 30 and 5 characters at y 3, 18 and 33.
                String line = url.substring(0, (url.length() > 30) ? 30 : (url.length()));
                url = url.length() > 30 ? url.substring(30) : "";

                textSprite.drawText(graphics, line.toUpperCase(), 3, y,

                        Graphics.TOP | Graphics.LEFT);
                y += 15;
            }
        }
    }

    /**
     * Uses the record store "jb", creating it if absent. Saving writes the language index as one
     * byte into the first enumerated record, or adds a record when there is none, and returns
     * true. Loading reads the first byte of the first record into GloftGLMH.languageIndex and
     * returns true. With no record, or on a store error, it returns false. The enumeration and
     * store are released in finally on every path.
     */
    private boolean accessRecordStore(boolean save) {

        RecordStore recordStore = null;
        RecordEnumeration enumeration = null;

        try {

            byte[] rawData = new byte[1];
            recordStore = RecordStore.openRecordStore("jb", true);
            enumeration = recordStore.enumerateRecords(null, null, false);

            if (save) {

                rawData[0] = (byte) GloftGLMH.languageIndex;

                if (enumeration.hasNextElement()) {

                    recordStore.setRecord(enumeration.nextRecordId(), rawData, 0,

                            rawData.length);

                    return true;
                } else {

                    recordStore.addRecord(rawData, 0, rawData.length);

                    return true;
                }
            }

            try {

                // With no records, nextRecordId throws InvalidRecordIDException, which leads to
                // the false result at the end.
                rawData = recordStore.getRecord(enumeration.nextRecordId());
                GloftGLMH.languageIndex = rawData[0];

                return true;
            } catch (InvalidRecordIDException ignored) {
                enumeration.reset();
            }
        } catch (RecordStoreException e) {

            return false;
        } catch (Exception e) {

            return false;
        } finally {

            if (enumeration != null) {

                enumeration.destroy();
            }

            if (recordStore != null) {

                try {

                    recordStore.closeRecordStore();
                } catch (RecordStoreException e1) {
                }
            }
            System.gc();
        }
        return false;
    }
}
