package BUBA;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {
    public static GameScreen screen;
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean enabled = true;
    public static long startTime;
    public static int frameCounter;
    public static int[] stateFlags;
    public static int menuIndex;
    public static Sprite[] fonts = new Sprite[3];
    public static int stateTimer;
    public static int stateDepth;
    public static boolean paused;
    public static Graphics backBuffer;
    public static int highlightIndex;
    public static boolean needsRedraw;
    public static int worldIndex;
    public static int levelIndex;
    public static int pendingState;
    public static int repeatKeys;
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static Sprite commonSprite;
    public static boolean soundEnabled;
    public static boolean aboutPending;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean musicOn = true;
    static boolean interrupted = false;
    public static byte[] textBuffer;
    public static boolean loading;
    static byte[] readBuffer = new byte[2048];
    static int[] rect = new int[4];
    public static int offsetX;
    public static int offsetY;
    public static int frameTime;
    static int[] eventTypes = new int[50];
    static int[] eventKeys = new int[50];
    public static int idleTicks;
    public static int menuCursor;
    public static int menuTop;
    public static int menuSize;
    public static int menuPrevious;
    public static Animation activeAnim;
    public static short[] textOffsets;
    public static boolean textLoaded;
    public static boolean imagesLoaded;
    public static boolean soundsLoaded;
    public static Animation overlayAnim;
    public static boolean overlayVisible;
    public static int touchX;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int dragDistance;
    public static int touchTime;
    public static int touchPhase;
    public static short visitedWorlds;
    static short[] worldNames = new short[11];
    static short[] worldTitles = new short[11];
    static short[][] levelNames = new short[11][15];
    static short[][] levelIcons = new short[11][15];
    public static int dialogTextId;
    public static int dialogImageId;
    public static int dialogLayout;
    public static byte dialogX;
    public static byte dialogY;
    public static byte dialogWidth;
    public static byte dialogHeight;
    public static boolean dialogActive;
    public static boolean dialogCancelled;
    public static int difficulty;
    public static Sprite bonusSprite;
    public static int scrollPos;
    public static int scrollEnd;
    public static byte[] scrollText;
    public static boolean autoScroll = true;
    public static int textId;
    public static int titleId;
    public static int nextState;
    public static int backState;
    public static boolean holdAtEnd;
    public static int lineCount = 0;
    public static Sprite mapSprite;
    public static Animation mapCursorAnim;
    public static int selectedWorld = 11;
    public static int progressPercent;
    public static boolean worldChosen;
    public static boolean unlockAnimating;
    public static byte[] worldLinks;
    public static Sprite mapOverlay;
    public static int levelCount;
    public static int pageCount;
    public static int levelTotal;
    public static Sprite levelSprite;
    public static int cursorLevel;
    public static int prevCursorLevel;
    public static boolean cursorMoved;
    public static boolean revealing;
    public static int levelsUnlocked;
    public static int revealStart = 0;
    public static int animStep;
    public static int animTick;
    public static boolean iconsRevealing;
    public static int revealCount;
    public static boolean sparkleActive;
    public static boolean sparklePhase2;
    public static boolean flashing;
    public static int flashCount;
    public static boolean fadingIn;
    public static int revealedIcons;
    public static boolean finalUnlock;
    public static boolean bonusMode;
    public static int bonusHint;
    public static int flashFade;
    static int returnState = 0;

    // phase: 0 enter, 1 leave, 2 update, 3 paint
    private static void updateTextScreen(int state, int phase) {
        if (phase == 2) {
            if (autoScroll) {
                scrollPos++;
                if (isKeyHeld(4352)) {
                    scrollPos += 4;
                }
            }
            // Scrolling text finishes once scrollPos reaches scrollEnd, unless holdAtEnd keeps it
            // up; a finished scroll then leaves through whichever soft key is active, as if that
            // key were pressed.
            int finished = !holdAtEnd && scrollPos >= scrollEnd ? 1 : 0;
            // A soft key set to -1 is disabled, so its press and the end of the scroll are both
            // ignored for that side.
            if ((isKeyPressed(393248) || finished != 0) && rightSoftKey != -1) {
                // A negative nextState means return to the screen that pushed this one, not jump
                // to a fixed state.
                if (nextState >= 0) {
                    setState(nextState);
                    return;
                }
                popState();
                return;
            }
            if ((isKeyPressed(65536) || finished != 0) && leftSoftKey != -1) {
                setState(backState);
                return;
            }
        } else {
            if (phase == 3) {
                if (needsRedraw) {
                    drawBackground();
                    if ((stateFlags[state] & 0x80000000) != 0) {
                        drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
                    }
                    drawTitle(graphics, titleId);
                }
                // The clip limits scrolling text to the band from y 54 to y 278, so lines scrolled
                // past either edge are not drawn over the title or soft keys.
                graphics.setClip(0, 54, 240, 224);
                if (!needsRedraw) {
                    restoreBackground();
                }
                // Text starts at the bottom of the band (278) and moves up one pixel per scrollPos
                // step; lineCount includes two spare lines so the last line can scroll fully out.
                drawTextLines(fonts[0], graphics, scrollText, 120, 278 - scrollPos, 17, 0, lineCount);
                return;
            }
            if (phase == 0) {
                scrollText = getText(textId);
                // Text 2363 is the about text, shown after the info screen has set aboutPending.
                if (textId == 2363) {
                    // the '%' placeholder takes the MIDlet version, the rest of its line is blanked
                    for (int i = 0; i < scrollText.length; i++) {
                        if (scrollText[i] == 37) {
                            String version = ((MIDlet) GameScreen.mainMidlet).getAppProperty("MIDlet-Version");
                            int k;
                            // The version overwrites the '%' and the bytes after it in place, so
                            // the line must have at least as many characters after the '%' as the
                            // version is long. The loop below then needs a newline after the
                            // version, or it runs off the array.
                            for (k = 0; k < version.length(); k++) {
                                scrollText[i + k] = (byte) version.charAt(k);
                            }
                            for (; scrollText[i + k] != 10; k++) {
                                scrollText[i + k] = 32;
                            }
                            break;
                        }
                    }
                }
                Sprite font = fonts[0];
                int lines = font.wrapText(scrollText, 220, false);
                lineCount = lines + 2;
                // Height of the wrapped text, line pitch times line count; for example a 4 px
                // spacing with 16 px glyphs and 10 lines gives 200 px, so scrollEnd is 424.
                int textHeight = (font.lineSpacing + (font.glyphHeights[0] & 0xff)) * lines;
                scrollEnd = textHeight + 224;
                font.currentPalette = 0;
                setFrameDelay(4);
                if (autoScroll) {
                    scrollPos = 0;
                    font.setTextWindow(0, 0, -1, -1);
                    return;
                }
                // Without auto scroll the text is placed so its middle sits at y 166. For example,
                // 200 px of text gives scrollPos 212, and the first line is drawn at 278 - 212 =
                // 66.
                scrollPos = 278 - (166 - (textHeight >> 1));
                return;
            }
            if (phase == 1) {
                scrollText = null;
                autoScroll = true;
                // The info screen sets aboutPending when it enters, so leaving the first text
                // screen chains straight into the about text. The font text is not released in
                // that case because the text screen runs again at once.
                if (aboutPending) {
                    aboutPending = false;
                    textId = 2363;
                    titleId = 2318;
                    nextState = -1;
                    leftSoftKey = -1;
                    rightSoftKey = 1857;
                    holdAtEnd = false;
                    pushState(29);
                    return;
                }
                fonts[0].releaseText();
            }
        }
    }

    private static void updateInfoScreen(int phase) {
        if (phase == 2) {
            // When the text screen pushed by this state returns, update goes straight on to state
            // 10.
            setState(10);
            return;
        }
        if (phase == 3) {
            graphics.setClip(0, 305, 240, 15);
            restoreBackground();
            return;
        }
        if (phase == 0) {
            textId = 1869;
            titleId = 1874;
            nextState = -1;
            leftSoftKey = -1;
            rightSoftKey = 1857;
            holdAtEnd = false;
            pushState(29);
            // This is set after pushState, so the text screen's leave phase finds it and pushes
            // the about text in turn.
            aboutPending = true;
        }
    }

    private static void updateWorldMap(int state, int phase) {
        if (phase == 2) {
            processKeys();
            if (!unlockAnimating) {
                if (worldChosen) {
                    // worldChosen stays set while the world intro dialog is open; cancelling the
                    // dialog drops the choice, and closing it normally enters the level select
                    // (state 34).
                    if (dialogCancelled) {
                        worldChosen = false;
                        dialogCancelled = false;
                    } else {
                        // Each world has one bit in visitedWorlds, so the intro dialog shows only
                        // on the first entry; this needs selectedWorld to be at most 15.
                        visitedWorlds |= 1 << selectedWorld;
                        setState(34);
                    }
                    dialogActive = false;
                } else if (isKeyPressed(65536)) {
                    stopMusic();
                    setState(10);
                }
                int direction = -1;
                if (isKeyPressed(1028)) {
                    direction = 0;
                } else if (isKeyPressed(4352)) {
                    direction = 1;
                } else if (isKeyPressed(8256)) {
                    direction = 2;
                } else if (isKeyPressed(2064)) {
                    direction = 3;
                }
                if (direction >= 0) {
                    // four neighbour links per world
                    byte target = worldLinks[(selectedWorld << 2) + direction];
                    int lastWorld = lastUnlockedWorld();
                    // The cursor can move only up to the first locked world, one past the last
                    // unlocked one.
                    if (target >= 0 && target <= lastWorld + 1) {
                        selectedWorld = target;
                        needsRedraw = true;
                    }
                }
                if (isKeyPressed(393248)) {
                    // selectedWorld counts from 1 and worldIndex from 0.
                    worldIndex = selectedWorld - 1;
                    levelIndex = 0;
                    if ((visitedWorlds & 1 << selectedWorld) == 0) {
                        try {
                            DataInputStream stream;
                            (stream = openResource(126)).skip(4 + 9 * selectedWorld);
                            dialogTextId = stream.readShort();
                            dialogImageId = stream.readShort();
                            dialogLayout = stream.readByte();
                            dialogX = stream.readByte();
                            dialogY = stream.readByte();
                            dialogWidth = stream.readByte();
                            dialogHeight = stream.readByte();
                        } catch (Exception e) {}
                        dialogActive = true;
                        pushState(22);
                    }
                    worldChosen = true;
                }
                moveAnimation(mapCursorAnim, selectedWorld);
                return;
            }
            // While the unlock animation runs, update only counts steps; animationFinished(59)
            // refers to the marker animation started at step 15.
            if (animationFinished(59)) {
                animStep++;
                return;
            }
            // At step 19 the new world's 16 colours are copied from palette 1 into palette 0, so
            // the map is repainted with it shown as reached and the cursor is moved onto it.
            if (animStep == 19) {
                mapSprite.selectPalette(0);
                int world = lastUnlockedWorld() + 1;
                int[] target = mapSprite.palettes[0];
                int[] source = mapSprite.palettes[1];
                // Each world owns 16 palette entries, so world 3 starts at entry 48.
                int offset = world << 4;
                System.arraycopy(source, offset, target, offset, 16);
                mapSprite.drawFrame(backBuffer, 0, 120, 160);
                mapOverlay.drawFrame(backBuffer, 1, 120, 160);
                drawProgress();
                mapCursorAnim = startAnimation(mapSprite, 2, 120, 160, world, 0, 2, true);
                unlockAnimating = false;
                needsRedraw = true;
                return;
            }
        } else if (phase == 3) {
            if (needsRedraw) {
                drawBackground();
                Sprite font;
                (font = fonts[0]).currentPalette = 0;
                short nameId = worldNames[selectedWorld - 1];
                font.drawText(graphics, getText(nameId), 120, 280, 3);
                if ((stateFlags[state] & 0x80000000) != 0 && !unlockAnimating) {
                    drawSoftKeys(graphics, 1846, 1844);
                }
            }
            drawAnimations();
            drawPopups();
            if (unlockAnimating) {
                drawUnlockAnimation();
                return;
            }
        } else {
            if (phase == 0) {
                releaseImages();
                int lastWorld;
                // During an unlock the newest world is held back one step, so its colours appear
                // only when the animation ends.
                int worldsShown = lastWorld = lastUnlockedWorld();
                mapSprite = loadSprite(208, false);
                mapSprite.persistent = true;
                mapSprite.opaque = true;
                mapOverlay = loadSprite(146, false);
                mapOverlay.persistent = true;
                mapOverlay.opaque = true;
                mapSprite.selectPalette(0);
                if (unlockAnimating) {
                    worldsShown--;
                    animStep = 0;
                    animTick = 0;
                } else {
                    mapCursorAnim = startAnimation(mapSprite, 2, 120, 160, 0, 0, 2, true);
                }
                int[] target = mapSprite.palettes[0];
                int[] source = mapSprite.palettes[1];
                // Entry block 0 is left alone; the copy runs from world 1 up to the first locked
                // world. For example, worldsShown 2 copies the three blocks 16..63.
                int offset = 16;
                // reached worlds take their 16 colours from the second palette
                for (int world = 1; world <= worldsShown + 1; world++) {
                    System.arraycopy(source, offset, target, offset, 16);
                    offset += 16;
                }
                highlightIndex = -1;
                backBuffer.setColor(6732799);
                backBuffer.fillRect(0, 0, 240, 320);
                mapSprite.drawFrame(backBuffer, 0, 120, 160);
                mapOverlay.drawFrame(backBuffer, 1, 120, 160);
                fillPanel(backBuffer, 0, 268, 240, 24);
                // This keeps the cursor within reach and puts it on the newly opened world while
                // the unlock animation plays.
                if (selectedWorld > lastWorld + 1 || unlockAnimating) {
                    selectedWorld = lastWorld + 1;
                }
                worldChosen = false;
                // Completion over 110 levels, as a whole percentage; for example, 55 completed
                // gives 50.
                progressPercent = (countCompleted(8) + countCompleted(4) + countCompleted(2)) * 100 / 110;
                drawProgress();
                playMusic(190, false);
                return;
            }
            if (phase == 1) {
                mapSprite = null;
                mapOverlay = null;
                mapCursorAnim = null;
            }
        }
    }

    private static void drawProgress() {
        drawTitle(backBuffer, 1858);
        Sprite font;
        (font = fonts[0]).currentPalette = 0;
        byte[][] parts;
        (parts = new byte[2][])[0] = getText(1880);
        // Five bytes: a leading space, three digits and a '%' sign, so values up to 999 fit.
        parts[1] = new byte[5];
        formatNumber(progressPercent, parts[1], 1);
        alignDigits(parts[1], 1);
        parts[1][0] = 32;
        parts[1][4] = 37;
        font.drawText(backBuffer, concatText(parts), 120, 262, 3);
    }

    private static void drawUnlockAnimation() {
        boolean drawCursor = false;
        switch (animStep) {
            case 0:
            case 16:
            case 17:
                drawCursor = true;
                break;
            case 15:
                {
                    // The centre of the last module of the frame for the next world, in the
                    // fixed-point rect units shifted down by 8, gives the point where the marker
                    // animation plays.
                    int module = mapSprite.moduleCount(lastUnlockedWorld() + 2) - 1;
                    mapSprite.getModuleRect(rect, lastUnlockedWorld() + 2, module, 0, 0, 0, 0, 0);
                    int x = 120 + (rect[0] >> 8) + (rect[2] - rect[0] >> 8 >> 1);
                    int y = 160 + (rect[1] >> 8) + (rect[3] - rect[1] >> 8 >> 1);
                    playAnimation(mapSprite, 0, x, y, 0, 0, 1, true, false, -1, -1, 59);
                    break;
                }
            case 18:
                // The palette switches between 1 and 2 every three ticks to make the blink.
                mapSprite.selectPalette(1 + (animTick / 3 & 1));
                mapSprite.drawFrame(graphics, lastUnlockedWorld() + 22, 120, 160);
                animTick++;
                break;
            default:
                break;
        }
        if (drawCursor || needsRedraw) {
            mapSprite.selectPalette(2);
            mapSprite.drawFrame(graphics, selectedWorld, 120, 160);
        }
        // Steps up to 15 and step 17 advance on each frame; step 16 waits for update to advance
        // it, and step 18 lasts until animTick reaches 21.
        if (animStep <= 15 || animStep == 17 || animTick == 21) {
            animStep++;
        }
    }

    private static void updateLevelSelect(int phase) {
        if (phase == 2) {
            processKeys();
            // Animation 65 plays in two parts: the first ending starts the difficulty frame, and
            // the second ends the sparkle and starts the white flash if this is the last unlock.
            if (animationFinished(65)) {
                if (sparklePhase2) {
                    sparkleActive = false;
                    sparklePhase2 = false;
                    if (finalUnlock) {
                        flashing = true;
                    }
                } else {
                    int level = levelIndex;
                    // The frame chosen drops by one for every 4 difficulty steps.
                    playAnimation(levelSprite, 0, levelX(level), levelY(level), 5 - (difficulty >> 2), 0, 1, true, false, -1, -1, 65);
                    sparklePhase2 = true;
                }
            }
            if (revealing) {
                // The first 15 frames of a reveal only count, so the screen can settle first.
                if (animStep < 15) {
                    animStep++;
                    return;
                }
                if (animStep == 15) {
                    advanceReveal();
                    return;
                }
                if (animTick > 0 && animTick <= revealCount - 1) {
                    advanceReveal();
                }
                if (animationFinished(64)) {
                    iconsRevealing = true;
                    return;
                }
                if (animationFinished(59)) {
                    advanceReveal();
                    return;
                }
            } else {
                if (fadingIn) {
                    needsRedraw = true;
                    return;
                }
                if (!finalUnlock) {
                    if (isKeyPressed(1028)) {
                        moveCursor(0, -1);
                    } else if (isKeyPressed(4352)) {
                        moveCursor(0, 1);
                    } else if (isKeyPressed(2064)) {
                        moveCursor(-1, 0);
                    } else if (isKeyPressed(8256)) {
                        moveCursor(1, 0);
                    }
                    // Selecting needs at least one unlocked level; level 0 goes to state 6, and
                    // others go through state 42, which returns to 34.
                    if (isKeyPressed(393248) && levelsUnlocked != 0) {
                        levelIndex = cursorLevel;
                        // Levels already unlocked count as revealed, so returning here animates
                        // only the new ones.
                        revealStart = levelsUnlocked;
                        if (levelIndex == 0) {
                            setState(6);
                        } else {
                            returnState = 34;
                            setState(42);
                        }
                    }
                    if (isKeyPressed(65536)) {
                        if (bonusMode) {
                            setState(10);
                            return;
                        }
                        setState(33);
                        return;
                    }
                }
            }
        } else {
            if (phase == 3) {
                if (needsRedraw) {
                    if (revealing && revealCount == 1) {
                        resetClip();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawPageFrame(graphics, 2);
                    } else {
                        drawBackground();
                        for (int i = 0; i < levelsUnlocked; i++) {
                            drawLevelIcon(i);
                        }
                        for (int i = 0; i < levelsUnlocked; i++) {
                            drawLevelStars(i);
                        }
                        drawGates();
                    }
                    cursorMoved = true;
                    needsRedraw = false;
                }
                if (flashing) {
                    int step;
                    if ((step = animStep * 2) < 12) {
                        drawFade();
                        animStep++;
                    } else if (step == 12) {
                        flashCount = 6;
                        animStep++;
                    } else if (flashCount == 0) {
                        flashFade = 15;
                    }
                    resetClip();
                    // Six frames alternate white and black before the fade-back starts.
                    if (flashCount-- > 0) {
                        // alternate white and black frames
                        if ((flashCount & 1) == 0) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 240, 320);
                        } else {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            drawPageFrame(graphics, 2);
                            drawGates();
                        }
                    } else {
                        if (flashFade > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            drawWorldBackground();
                            flashFade--;
                            if (flashFade == 0) {
                                flashing = false;
                                finalUnlock = false;
                                revealing = true;
                                animStep = 15;
                                advanceReveal();
                            }
                        }
                        drawPageFrame(graphics, 2);
                        drawGates();
                    }
                }
                if (cursorMoved) {
                    if (levelsUnlocked != 0) {
                        drawLevelIcon(cursorLevel);
                        drawLevelIcon(prevCursorLevel);
                        drawLevelStars(cursorLevel);
                        drawLevelStars(prevCursorLevel);
                        if (!revealing && !finalUnlock) {
                            fillPanel(graphics, 0, 268, 240, 24);
                            Sprite font;
                            (font = fonts[0]).currentPalette = 0;
                            byte[][] parts;
                            (parts = new byte[3][])[0] = getText(1829 + cursorLevel);
                            parts[1] = new byte[]{58, 32};
                            parts[2] = isLevelLocked(cursorLevel) ? getText(2362) : getText(levelNames[worldIndex][cursorLevel]);
                            font.drawText(graphics, concatText(parts), 120, 280, 3);
                        }
                    }
                    cursorMoved = false;
                    if (fadingIn) {
                        graphics.setColor(0);
                        drawFade();
                        drawPageFrame(graphics, 2);
                        drawLevelIcon(cursorLevel);
                        if (--animStep < 0) {
                            animStep = 0;
                            fadingIn = false;
                            drawLevelIcon(cursorLevel);
                        }
                    }
                }
                if (revealing) {
                    if (animTick == 0) {
                        if (!sparklePhase2) {
                            drawSparkle(1);
                        }
                        if (revealCount == 1) {
                            resetClip();
                            graphics.setColor(0);
                            int width = pageWidth(2) + 10 + 10;
                            int x = 120 - (width >> 1) - 3;
                            int y = pageY(2) - 5 - 5;
                            graphics.fillRect(x, y, width, 64);
                            drawPageFrame(graphics, 2);
                        }
                        if (animStep == 16) {
                            drawBonusMarker();
                        }
                    } else if (revealing) {
                        // Slots for every newly unlocked level are drawn, and icons appear one
                        // more per frame up to revealCount.
                        for (int level = revealStart; level < levelsUnlocked; level++) {
                            drawLevelSlot(level, levelX(level), levelY(level));
                        }
                        if (iconsRevealing) {
                            for (int level = revealStart; level <= revealStart + revealedIcons; level++) {
                                int x = levelX(level);
                                int y = levelY(level);
                                short icon = levelIcons[worldIndex][level];
                                levelSprite.drawFrame(graphics, icon, x, y);
                            }
                            if (revealedIcons < revealCount - 1) {
                                revealedIcons++;
                            }
                        }
                    }
                }
                if (sparkleActive) {
                    drawSparkle(0);
                    // The sparkle redraws the level and its neighbours on either side, stopping at
                    // the end of the current 5-level page.
                    int first = levelIndex == 0 ? 0 : levelIndex - 1;
                    int size = pageSize(levelIndex / 5);
                    int end = (levelIndex + 1) % size == 0 ? levelIndex + 1 : levelIndex + 2;
                    for (int i = first; i < end; i++) {
                        drawLevelIcon(i);
                        drawLevelStars(i);
                    }
                }
                drawPopups();
                return;
            }
            if (phase == 0) {
                resetInput();
                releaseImages();
                stopMusic();
                playMusic(191, false);
                setFrameDelay(4);
                highlightIndex = -1;
                if (bonusMode) {
                    levelTotal = 15;
                    levelCount = 15;
                    worldIndex = 10;
                    drawTitle(backBuffer, 2313);
                } else {
                    levelTotal = 11;
                    levelCount = 11;
                    drawTitle(backBuffer, worldTitles[worldIndex]);
                }
                // Levels are arranged in pages of 5, so 11 levels make 3 pages and 15 make 3.
                pageCount = levelCount % 5 == 0 ? levelCount / 5 : levelCount / 5 + 1;
                for (int page = 0; page < pageCount; page++) {
                    drawPageFrame(backBuffer, page);
                }
                if (levelSprite == null) {
                    levelSprite = loadSpriteCached(148);
                }
                cursorLevel = 0;
                // The cursor starts on the first level whose state is 1 or less, and falls back to
                // 0 when all are past that.
                while (getLevelState(worldIndex, cursorLevel) > 1 && cursorLevel < levelCount) {
                    cursorLevel++;
                }
                if (cursorLevel >= levelCount) {
                    cursorLevel = 0;
                }
                prevCursorLevel = cursorLevel;
                computeUnlocked();
                animStep = 0;
                animTick = 0;
                revealedIcons = 0;
                flashFade = 0;
                flashCount = 0;
                fadingIn = false;
                finalUnlock = false;
                if (sparkleActive) {
                    int level = levelIndex;
                    bonusSprite = loadSpriteCached(145);
                    playAnimation(bonusSprite, 0, levelX(level), levelY(level), 0, 0, 1, true, false, -1, -1, 65);
                } else if (sparklePhase2) {
                    sparkleActive = true;
                    int level = levelIndex;
                    playAnimation(levelSprite, 0, levelX(level), levelY(level), 5 - (difficulty >> 2), 0, 1, true, false, -1, -1, 65);
                }
                if (levelsUnlocked > revealStart) {
                    iconsRevealing = false;
                    revealCount = pageSize(pageOf(revealStart));
                    // A reveal of a one-level page goes through the flash sequence instead of the
                    // normal reveal.
                    if (revealCount == 1) {
                        if (sparkleActive) {
                            finalUnlock = true;
                        }
                    } else {
                        flashing = false;
                        revealing = true;
                        advanceReveal();
                    }
                }
                if (bonusMode) {
                    if (cursorLevel >= levelsUnlocked) {
                        cursorLevel = prevCursorLevel = levelsUnlocked - 1;
                    }
                    dialogTextId = -1;
                    if (levelsUnlocked == 10 && bonusHint <= 2) {
                        dialogTextId = 1872;
                    } else if (levelsUnlocked == 5 && bonusHint <= 1) {
                        dialogTextId = 1871;
                        bonusHint = 2;
                    } else if (levelsUnlocked == 0) {
                        dialogTextId = 1870;
                        bonusHint = 1;
                    }
                    if (dialogTextId != -1) {
                        dialogImageId = -1;
                        dialogY = 1;
                        pushState(22);
                        // bonusHint records the last hint shown (1, 2 or 3), so each hint appears
                        // only once.
                        bonusHint = dialogTextId - 1870 + 1;
                        return;
                    }
                }
            } else {
                if (phase == 1) {
                    levelSprite = null;
                    bonusSprite = null;
                    sparkleActive = false;
                    sparklePhase2 = false;
                    return;
                }
                if (phase == 5) {
                    // Phase 5 redraws the soft keys into the back buffer; the right key is hidden
                    // while no level is unlocked.
                    drawSoftKeys(backBuffer, 1846, levelsUnlocked == 0 ? -1 : 1844);
                }
            }
        }
    }

    private static void drawPageFrame(Graphics g, int page) {
        int width = pageWidth(page) + 10;
        drawFrameBox(g, 120 - width / 2, pageY(page) - 5, width, 54);
    }

    private static void drawBonusMarker() {
        int x = levelX(2);
        if (isBlocked(10)) {
            int frame;
            if (pageSize(2) == 5) {
                frame = 26;
            } else {
                frame = 20;
            }
            int y = levelY(12);
            levelSprite.drawFrame(graphics, frame, x, y);
            return;
        }
        int y = levelY(2 + (isBlocked(5) ? 5 : 0));
        levelSprite.drawFrame(graphics, 26, x, y);
    }

    private static void drawLevelIcon(int level) {
        int x = levelX(level);
        int y = levelY(level);
        if (!isBlocked(level) && (!finalUnlock || level != levelCount - 1)) {
            drawLevelSlot(level, x, y);
            short icon;
            // Only icon 3 is kept; every other icon shows as frame 18.
            if ((icon = levelIcons[worldIndex][level]) != 3) {
                icon = 18;
            }
            levelSprite.drawFrame(graphics, icon, x, y);
        }
    }

    private static void drawLevelSlot(int level, int x, int y) {
        int frame;
        // The cursor highlight is left out while revealing or fading, so the new slots do not
        // flash it.
        if (level == cursorLevel && !revealing && !fadingIn) {
            frame = 1;
        } else if (getLevelState(worldIndex, level) > 1) {
            frame = 0;
        } else {
            frame = 20;
        }
        levelSprite.drawFrame(graphics, frame, x, y);
    }

    private static void drawGates() {
        int x = levelX(2);
        if (levelsUnlocked == 0 || isBlocked(0)) {
            int y = levelY(2);
            levelSprite.drawFrame(graphics, 26, x, y);
            levelSprite.drawFrame(graphics, 18, x, y);
        }
        if (levelsUnlocked <= 5 || isBlocked(5)) {
            int y = levelY(7);
            levelSprite.drawFrame(graphics, 26, x, y);
            levelSprite.drawFrame(graphics, 18, x, y);
        }
        // The third gate stays closed during the final unlock until the flash ends.
        if (levelsUnlocked <= 10 || isBlocked(10) || finalUnlock) {
            int frame;
            if (pageSize(2) == 5) {
                frame = 26;
            } else {
                frame = 20;
            }
            int y = levelY(12);
            levelSprite.drawFrame(graphics, frame, x, y);
            levelSprite.drawFrame(graphics, 18, x, y);
        }
    }
}
