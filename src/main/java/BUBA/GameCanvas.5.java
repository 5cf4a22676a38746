package BUBA;

import SellaNia.GloftGLMH;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener
{
	public static GameScreen engine;
	public static Thread gameThread;

	public static int screenWidth;
    static boolean choiceMade=false;
    public static Graphics graphics;
    public static boolean firstDraw;
    private static final int yes = 2308;
    private static final int not = 2310;
    public static int difficulty;

	public static boolean running = true;
	public static int gameMode;
	public static int level;
	private static final int RECORDS = 2;
	private static final int MAX_DRAW_ROWS = 16;
	private static final int MAX_SPRITES = 9;
	static int keyBuffer[] = new int[20];
	static int keyBuffer2[] = new int[50];
	public static int soundId;
	public static int columnCount;
	public static int columnCount2;
	public static int rowCount;
	public static int rowCount2;
	public static boolean repaintPending;
	public static boolean screenChanged;
	public static boolean inMenu;
	public static int currentState;
	public static int nextState;
	public static int stateTime;
	public static int selectedIndex;
	public static boolean needsRedraw;
	public static Sprite[] sprites = new Sprite[3];
	public static short[] textBytes;
	static short[][] charBuffers = new short[RECORDS][MAX_DRAW_ROWS];
	static short[][] nameBuffers = new short[RECORDS][MAX_DRAW_ROWS];
	static short[][] bitmapRows = new short[RECORDS][MAX_DRAW_ROWS];
	static boolean[][] dirtyCells = new boolean[RECORDS][MAX_DRAW_ROWS];
	static short[][] cellTypes = new short[RECORDS][MAX_DRAW_ROWS];
	static short[][] cellFrame = new short[RECORDS][MAX_DRAW_ROWS];
	static byte[][] cellFrameCount = new byte[RECORDS][MAX_DRAW_ROWS];
	static short[][][] cellFrames = new short[RECORDS][MAX_DRAW_ROWS][];
	static short[][][] cellValues = new short[RECORDS][MAX_DRAW_ROWS][];
	static Image[] backImages = new Image[RECORDS];
	static int[] bgColor = new int[RECORDS];
	static byte[] textAlign = new byte[RECORDS];
	static short[] textOffsetX = new short[RECORDS];
	static int[] itemCount = new int[RECORDS];
	static boolean[] imageLoaded = new boolean[RECORDS];
	static short[] baseX = new short[RECORDS];
	static short[] baseY = new short[RECORDS];
	static byte[] visibleRows = new byte[RECORDS];
	static byte[] rowHeight = new byte[RECORDS];
	static byte[] textStyle = new byte[RECORDS];
	static Sprite[] headerFonts = new Sprite[RECORDS];
	static AnimTask[] topItems = new AnimTask[RECORDS];
	static AnimTask[] bottomItems = new AnimTask[RECORDS];
	static int[] topFrame = new int[RECORDS];
	static int[] bottomFrame = new int[RECORDS];
	static int[] fontIndex = new int[RECORDS];
    static byte[] selColor = new byte[RECORDS];
	static byte[] selFrame = new byte[RECORDS];
	static byte[] normalColor = new byte[RECORDS];
	static byte[] normalFrame = new byte[RECORDS];
	static int[] soundId2 = new int[RECORDS];
	static int[] animId = new int[RECORDS];
	static int[] spriteIds = new int[RECORDS];
    static short[] offsetX = new short[RECORDS];
	static short[] offsetY = new short[RECORDS];
	static byte[] flipMode = new byte[RECORDS];
	static int[] lastCursorX = new int[RECORDS];
	static int[] cursorPositions = new int[RECORDS];
	static int[] pressRow = new int[RECORDS];
    static Sprite[] iconFonts = new Sprite[RECORDS];
	static byte[] altColor = new byte[RECORDS];
	static byte[] altFrame = new byte[RECORDS];
	public static int lastMenuChoice = -1;
	static boolean[] redrawRows = new boolean[2];
	public static int gameOverTicks;
	static short[] spriteOrder = new short[MAX_SPRITES];
	static Image[] spriteImages = new Image[MAX_SPRITES];
	static byte[] spriteLayer = new byte[MAX_SPRITES];
	static short[] spriteDX = new short[MAX_SPRITES];
	static short[] spriteDY = new short[MAX_SPRITES];
	static short[] spriteDuration = new short[MAX_SPRITES];
	static byte[] spriteMoveType = new byte[MAX_SPRITES];
	static short[] spriteStartX = new short[MAX_SPRITES];
	static short[] spriteStartY = new short[MAX_SPRITES];
	static short[] spriteEndTime = new short[MAX_SPRITES];
	static byte[] spriteFrameA = new byte[MAX_SPRITES];
	static short[] spriteAccX = new short[MAX_SPRITES];
	static short[] spriteAccY = new short[MAX_SPRITES];
	static short[] spriteEndDuration = new short[MAX_SPRITES];
	static byte[] spriteFrameB = new byte[MAX_SPRITES];
	static short[] spriteDrawX = new short[MAX_SPRITES];
	static short[] spriteDrawY = new short[MAX_SPRITES];
	static short[] spriteW = new short[MAX_SPRITES];
	static short[] spriteH = new short[MAX_SPRITES];
	static short[] lastDrawX = new short[MAX_SPRITES];
	static short[] lastDrawY = new short[MAX_SPRITES];
	static short[] lastDrawW = new short[MAX_SPRITES];
	static short[] lastDrawH = new short[MAX_SPRITES];
	static byte[] spriteState = new byte[MAX_SPRITES];
	static byte[] spriteFrame = new byte[MAX_SPRITES];
	static short[] spriteTimer = new short[MAX_SPRITES];
	static short[] spriteX = new short[MAX_SPRITES];
	static short[] spriteY = new short[MAX_SPRITES];
	static boolean[] spriteSkipFirst = new boolean[MAX_SPRITES];
	static boolean[] spriteDirty = new boolean[MAX_SPRITES];
	static boolean[] spriteDone = new boolean[MAX_SPRITES];
	static boolean[] spriteLoop = new boolean[MAX_SPRITES];
	static int[] spriteSound = new int[MAX_SPRITES];
	static Image[] effectImages = new Image[18];
	static int[] slotValues = new int[4];
	static byte[] slotTypes = new byte[4];
	
	private static int getSelectedRow(int foo) {return lastCursorX[foo];}
	private static int getPieceY(int bar) {return bitmapRows[bar][getSelectedRow(bar)];}
	private static int getPieceX(int bar) {return nameBuffers[bar][getSelectedRow(bar)];}


    /**
     * Reads menu record bs into slot index. It fills the per-row text ids, positions, cell types
     * and cycling values, then resets the cursor to the first row. Each slot holds at most
     * MAX_DRAW_ROWS items.
     */
    private static void loadRecord(int index, int bs)
	{
        try
		{
            DataInputStream dis = openResource(bs);
            baseX[index] = dis.readShort();
            short centerY = dis.readShort();
            byte rowsAbove = dis.readByte();
            byte rowsBelow = dis.readByte();
            rowHeight[index] = dis.readByte();
            textStyle[index] = dis.readByte();
            textOffsetX[index] = dis.readShort();
            textAlign[index] = dis.readByte();
            int headerFontId = dis.readInt();
            short topOffsetX = dis.readShort();
            short topOffsetY = dis.readShort();
            short bottomOffsetX = dis.readShort();
            short bottomOffsetY = dis.readShort();
            fontIndex[index] = dis.readInt();
            selColor[index] = dis.readByte();
            selFrame[index] = dis.readByte();
            normalColor[index] = dis.readByte();
            normalFrame[index] = dis.readByte();
            soundId2[index] = dis.readInt();
            animId[index] = dis.readInt();
            spriteIds[index] = dis.readInt();
            offsetX[index] = dis.readShort();
            offsetY[index] = dis.readShort();
            flipMode[index] = dis.readByte();
            short iconFontId = dis.readShort();
            altColor[index] = dis.readByte();
            altFrame[index] = dis.readByte();
            imageLoaded[index] = (dis.readByte() == 1);
            itemCount[index] = dis.readInt();
			// Loading record 119 before isDone() is true drops its last item from the count, so
			// that entry is never read into the row buffers.
			if (!isDone())
				if (bs == 119)
					itemCount[index]--;

            for (int i = 0; i < itemCount[index]; i++) {
                charBuffers[index][i] = dis.readShort();
                nameBuffers[index][i] = dis.readShort();
                bitmapRows[index][i] = dis.readShort();
                cellTypes[index][i] = (short) dis.readByte();
                // The value count is read as an int but stored as a byte. Counts above 127 wrap to
                // zero or negative, and then no value or frame arrays are allocated for the cell.
                byte valueCount = (byte) dis.readInt();
                cellFrameCount[index][i] = valueCount;
                if (valueCount > 0) {
                    cellValues[index][i] = new short[valueCount];
                    cellFrames[index][i] = new short[valueCount];
                    for (int j = 0; j < valueCount; j++)
                        cellValues[index][i][j] = dis.readShort();
                    cellFrame[index][i] = 0;
                }
                // Frame slots beyond frameCount are filled with 0. Frames in the stream beyond
                // valueCount are not read, so the stream stays in step only when frameCount is no
                // larger than valueCount.
                byte frameCount = (byte) dis.readInt();
                for (int j = 0; j < valueCount; j++)
                    cellFrames[index][i][j] = j < frameCount ? dis.readShort() : (short) 0;
				// the hidden row is overwritten by the next one
				if (charBuffers[index][i] == lastMenuChoice)
					i--;
            }
            // The window shows rowsAbove rows, the centre row and rowsBelow rows. For example, 2
            // above and 2 below give 5 visible rows.
            visibleRows[index] = (byte) (rowsAbove + 1 + rowsBelow);
            // The top visible row is rowsAbove row heights above the centre. For example, centerY
            // 160 with 2 rows above and height 20 puts baseY at 120.
            baseY[index] = (short) (centerY - (rowsAbove * rowHeight[index]));
			if (lastMenuChoice != -1)
				itemCount[index]--;

            lastCursorX[index] = 0;
            cursorPositions[index] = 0;
            pressRow[index] = 0; 
            updateRowFlags(index);
			topItems[index] = null;
			bottomItems[index] = null;
			if (headerFontId >= 0) {
				headerFonts[index] = getImage(headerFontId);
				// The header arrows are placed one row beyond the visible window, above its first
				// row and below its last row.
				topItems[index] = createUnit(headerFonts[index], 0, baseX[index] + topOffsetX, centerY - ((rowsAbove + 1) * rowHeight[index]) + topOffsetY, topFrame[index], 0, 2, true, false, -1, -1, 0);
				bottomItems[index] = createUnit(headerFonts[index], 0, baseX[index] + bottomOffsetX, centerY + ((rowsBelow + 1) * rowHeight[index]) + bottomOffsetY, bottomFrame[index], 0, 2, true, false, -1, -1, 0);
			}
            if (iconFontId >= 0)
                iconFonts[index] = getImage(iconFontId);
			backImages[index] = null;
			bgColor[index] = 0;
			consumeAllEvents(14);
			firstDraw=false;
        }
        catch (Exception e)
		{
			itemCount[index] = 0;
			headerFonts[index] = null;
			topItems[index] = null;
			bottomItems[index] = null;			
			iconFonts[index] = null;
        }
    }

    /**
     * Wraps frame into the cell's value range. For example, frame 7 with 3 values selects value 1.
     * Cells with no values are left unchanged.
     */
    private static void setCellFrame(int index1, int index2, int frame) {
        byte count = cellFrameCount[index1][index2];
        if (count > 0)
           cellFrame[index1][index2] = (short) (frame % count);
    }
    
    /**
     * Arrow frames show the disabled look at either end of the list. When imageLoaded is set, the
     * list wraps and the arrows always show as enabled.
     */
    private static void updateRowFlags(int index) {
        topFrame[index] = lastCursorX[index] <= 0 && !imageLoaded[index] ? 0 : 1;
        bottomFrame[index] = lastCursorX[index] >= itemCount[index] - 1 && !imageLoaded[index] ? 3 : 4;
    }

    /**
     * Empties slot index and marks its arrows dirty so their old area gets repainted. It also
     * clears lastMenuChoice, so the next load hides no row.
     */
    private static void resetRow(int index) {
        itemCount[index] = 0;
		headerFonts[index] = null;
        if (topItems[index] != null)
			markUnitDirty(topItems[index]);
        if (bottomItems[index] != null)
			markUnitDirty(bottomItems[index]);
        iconFonts[index] = null;

        lastMenuChoice = -1;
	}
		
	private static void handleKeyInput(int index) 
	{
        // Either key cycles the selected cell's value forward and wraps to the first value. Its
        // frame entry is sent as an event, followed by event 15.
        if ((hasKey(8256) || hasKey(393248)) && cellFrameCount[index][lastCursorX[index]] > 0) {
	    cellFrame[index][lastCursorX[index]]++;

	    if (cellFrame[index][lastCursorX[index]] >= cellFrameCount[index][lastCursorX[index]])
			cellFrame[index][lastCursorX[index]] = 0;

	    short cellId = cellFrame[index][lastCursorX[index]];
            addEvent(cellFrames[index][lastCursorX[index]][cellId]);
            addEvent(15);
            dirtyCells[index][lastCursorX[index]] = true;
		}
		else if (hasKey(393248)) 
		{
            // Rows with value 0 and piece value -1 trigger nothing. Otherwise event 14 is sent
            // followed by the row's value.
            if (getPieceX(index) != 0 || getPieceY(index) != -1) 
			{
                addEvent(14);
                addEvent(getPieceX(index));
            }
        } 
		else if (hasKey(1028)) 
		{
			boolean flag1 = false;
            if (lastCursorX[index] > 0) 
			{
                lastCursorX[index]--;
                // Moving above the scroll window scrolls it and repaints every row. Otherwise only
                // the old and new selected rows are repainted.
                if (lastCursorX[index] < cursorPositions[index]) {
                    cursorPositions[index] = lastCursorX[index];
                    redrawRows[index] = true;
                } else {
                    dirtyCells[index][lastCursorX[index] + 1] = true;
                    dirtyCells[index][lastCursorX[index]] = true;
                }
                flag1 = true;
            } 
			else if (imageLoaded[index]) 
			{
                // Wrapping from the top jumps to the last item. The window is scrolled so that
                // item becomes the bottom visible row, but only when the list is longer than the
                // window.
                lastCursorX[index] = itemCount[index] - 1;
                if (visibleRows[index] < itemCount[index])
                    cursorPositions[index] = lastCursorX[index] - visibleRows[index] + 1;
                redrawRows[index] = true;
                flag1 = true;
			}
            if (flag1) {
				updateRowFlags(index);
                setUnitFrame(topItems[index], 2, 1);
				setUnitSpeed(topItems[index], topFrame[index], 2);
                setUnitFrame(bottomItems[index], bottomFrame[index], 2);
            }
        } 
		else if (hasKey(4352)) 
		{
			boolean flag1 = false;
            if (lastCursorX[index] < itemCount[index] - 1) {
                lastCursorX[index]++;
                // Moving below the window scrolls it by one, so the new row is the last visible
                // one.
                if (lastCursorX[index] - cursorPositions[index] >= visibleRows[index]) {
                    cursorPositions[index] = lastCursorX[index] - visibleRows[index] + 1;
                    redrawRows[index] = true;
                } else {
                    dirtyCells[index][lastCursorX[index] - 1] = true;
                    dirtyCells[index][lastCursorX[index]] = true;
                }
                flag1 = true;
            } 
			else if (imageLoaded[index]) 
			{
                lastCursorX[index] = 0;
                if (visibleRows[index] < itemCount[index])
                    cursorPositions[index] = 0;
                redrawRows[index] = true;
                flag1 = true;
            }
            if (flag1) {
                updateRowFlags(index);
                setUnitFrame(bottomItems[index], 5, 1);
		setUnitSpeed(bottomItems[index], bottomFrame[index], 2);
                setUnitFrame(topItems[index], topFrame[index], 2);
            }
        } 
		else if (hasKey(2064) && cellFrameCount[index][lastCursorX[index]] > 0) 
		{
            cellFrame[index][lastCursorX[index]]--;
			
			// Stepping back from the first value wraps to the last one.
			if (cellFrame[index][lastCursorX[index]] < 0)	cellFrame[index][lastCursorX[index]] = (short) (cellFrameCount[index][lastCursorX[index]] - 1);
            short cellId = cellFrame[index][lastCursorX[index]];
            addEvent(cellFrames[index][lastCursorX[index]][cellId]);
            addEvent(15);
            dirtyCells[index][lastCursorX[index]] = true;
		}
	}
	
    /**
     * Draws the rows in the scroll window. When flag is set, or after scrolling, every visible row
     * is repainted; otherwise only rows marked dirty are. Each drawn row's dirty flag is cleared.
     */
    private static void drawRows(int index1, boolean flag) 
	{
        if (flag) 
		{
			if (soundId2[index1] != 1816) drawCenteredText(graphics, soundId2[index1]);
            redrawRows[index1] = true;
        }
        saveClip();
        boolean flag1 = redrawRows[index1];
        for (int index2 = 0; index2 < visibleRows[index1]; index2++) 
		{
            int i = index2 + cursorPositions[index1];
            if (i < itemCount[index1] && (dirtyCells[index1][i] || flag1)) 
			{
                // rowTop is half a row above the text baseline, so the background band is centred
                // on the row's text.
                int rowTop = baseY[index1] + index2 * rowHeight[index1] - (rowHeight[index1] >> 1);
                int rowY = baseY[index1] + index2 * rowHeight[index1];

                boolean flag2 = i == lastCursorX[index1];
				boolean rtl = false;
				short curCh;

				// Before a choice is made every row uses the primary colours. Afterwards only the
				// listed ids do, and the other rows get the alternate colours plus a lock icon.
				if (choiceMade)
				{
					curCh = charBuffers[index1][i];
					if (curCh == 2317 || curCh == 2318 || curCh == 2320 || curCh == yes || curCh == not) 	rtl = true;
				}
				if (!choiceMade) rtl = true;

				if (backImages[index1] != null) 
				{
                    graphics.setClip(0, rowTop, 240, rowHeight[index1]);
                    graphics.drawImage(backImages[index1], 0, 0, 0);
                    restoreClip();
				} 
				else if (bgColor[index1] != 0) 
				{
                    graphics.setColor(bgColor[index1]);
                    graphics.fillRect(0, rowTop - 1, 240, rowHeight[index1] + 1);
                }
				byte curColor, curFrame;
                if (flag2 && !firstDraw) 
				{
                    curColor = rtl ? selFrame[index1] : normalFrame[index1];
                    curFrame = altColor[index1];
                } 
				else 
				{
                    curColor = rtl ? selColor[index1] : normalColor[index1];
					curFrame = altFrame[index1];
                }
                if (iconFonts[index1] != null)
                    iconFonts[index1].drawIcon(graphics, curFrame, baseX[index1], rowY);

				byte ttt[] = tileAt(charBuffers[index1][i]);
                // The 'not' entry is always drawn with colour 5, whatever its selection state.
                if (charBuffers[index1][i] == not) curColor = 5;
                sprites[fontIndex[index1]].frameIndex = curColor;
                sprites[fontIndex[index1]].draw(graphics, ttt, baseX[index1], rowY, textStyle[index1]);

				if (!rtl)
				{
					GloftGLMH.drawLock(graphics, 10, rowY - rowHeight[index1] / 2 + 3);
				}

                if (cellFrameCount[index1][i] > 0) 
				{
					int len = ttt.length - 1;
					sprites[fontIndex[index1]].measureText(ttt, 0, len);
                    drawCellValue(index1, i, textOffsetX[index1], rowY + 3, textAlign[index1], i == lastCursorX[index1]);
                    needsRedraw = true;
                }
                dirtyCells[index1][i] = false;
            }
        }
        redrawRows[index1] = false;
        restoreClip();
    }

	/**
	 * Draws a cell's current value either as a text id (type 1) or as a decimal number (type 2).
	 * The selected cell is bracketed by arrow frames 6 and 7 placed using the anchor bits.
	 */
	private static void drawCellValue(int index1, int index2, int x, int y, int anchor, boolean selected)
	{
        byte[] ss;
        if (cellTypes[index1][index2] == 1) {
            ss = tileAt(cellValues[index1][index2][cellFrame[index1][index2]]);
        } else if (cellTypes[index1][index2] == 2) {
            int digits = 1;
            int value = cellValues[index1][index2][cellFrame[index1][index2]];
            // Counts decimal digits to size the buffer. For example, 305 needs 3 bytes. Values
            // below 10, including negatives, get one digit.
            while (value >= 10) {
                value /= 10;
                digits++;
            }
            ss = new byte[digits];
            writeDecimal(cellValues[index1][index2][cellFrame[index1][index2]], ss, 0);
        } else
            return;
        sprites[fontIndex[index1]].draw(graphics, ss, x, y - 1, anchor);
        if (selected) {
            int width = sprites[fontIndex[index1]].measureText(ss, 0, ss.length - 1);
            int leftX = x - 9;
            if ((anchor & 1) != 0)
                leftX -= (width >> 1) + ((width & 1) != 0 ? 1 : 0);
            else if ((anchor & 8) != 0)
                leftX -= width;
            int rightX = leftX + 7 + 4 + width + 1;
            int arrowY = y;
            byte height = rowHeight[index1];
            if ((anchor & 2) != 0)
                arrowY -= 6;
            else if ((anchor & 32) != 0)
                arrowY -= height;
            headerFonts[index1].drawFrame(graphics, 6, 0, leftX, arrowY, 0, 0, 0);
            headerFonts[index1].drawFrame(graphics, 7, 0, rightX, arrowY, 0, 0, 0);
        }
    }

     /**
      * Resets the sprite pool so that slot order is the identity and no sprites are active.
      * gameOverTicks holds the active count here.
      */
     private static void clearSprites()
	{
        gameOverTicks = 0;
        for (short slot = 0; slot < MAX_SPRITES; slot++) {
            spriteOrder[slot] = slot;
            spriteImages[slot] = null;
        }
    }

    /**
     * Takes the next free slot from spriteOrder. Returns -1 when all MAX_SPRITES slots are in use;
     * callers that index with the result must handle that.
     */
    private static short addSprite(Image image, int layer,
            int x, int y, int endTime1, int frameA) {
        if (gameOverTicks >= MAX_SPRITES)
            return -1;

        short id = spriteOrder[gameOverTicks];
        gameOverTicks++;

        spriteImages[id] = image;

        spriteLayer[id] = (byte) layer;
        spriteDX[id] = 0;
        spriteDY[id] = 0;
        spriteDuration[id] = 0;
        spriteMoveType[id] = 0;
        spriteStartX[id] = (short) x;
        spriteStartY[id] = (short) y;
        spriteEndTime[id] = (short) toFrames(endTime1);
        spriteFrameA[id] = (byte) frameA;
        spriteAccX[id] = 0;
        spriteAccY[id] = 0;
        spriteEndDuration[id] = 0;
        spriteFrameB[id] = 0;

        lastDrawX[id] = 0;
        lastDrawY[id] = 0;
        lastDrawW[id] = 0;
        lastDrawH[id] = 0;
        spriteState[id] = 0;
        spriteFrame[id] = 0;
        spriteTimer[id] = 0;
        // Positions start far off-screen, so nothing shows until the first update computes real
        // coordinates.
        spriteX[id] = -1000;
        spriteY[id] = -1000;
        spriteDrawX[id] = -1000;
        spriteDrawY[id] = -1000;

        spriteSkipFirst[id] = true;
        spriteDirty[id] = false;
        spriteDone[id] = false;
        spriteLoop[id] = false;
        spriteSound[id] = 0;
        return id;
    }

    private static void configureSprite(short id, int moveType, int dx, int dy, int duration, int frameB, int accX, int accY, int endDuration) {
        if (id < 0)
            return;
        spriteMoveType[id] = (byte) moveType;
        spriteDX[id] = (short) dx;
        spriteDY[id] = (short) dy;
        spriteDuration[id] = (short) toFrames(duration);
        spriteFrameB[id] = (byte) frameB;
        spriteAccX[id] = (short) accX;
        spriteAccY[id] = (short) accY;
        spriteEndDuration[id] = (short) toFrames(endDuration);

        spriteState[id] = 0;
        spriteFrame[id] = (byte) moveType;
        spriteTimer[id] = spriteDuration[id];
    }

    /**
     * Swaps the removed slot with the last active one, so the active slots stay packed at the
     * front of spriteOrder. Order among sprites is not preserved.
     */
    private static void removeSprite(int index) {
        gameOverTicks--;
        short removed = spriteOrder[index];
        spriteOrder[index] = spriteOrder[gameOverTicks];
        spriteOrder[gameOverTicks] = removed;
        spriteImages[removed] = null;
    }

    private static void showBanner(int index) {
        clearSprites();
        short bannerId = addSprite(effectImages[index], 0, 120, 160, 2000, 2);
        configureSprite(bannerId, 0, 0, 0, 0, 1, 0, 0, 500);
        spriteSound[bannerId] = 54;
    }

	private static void updateSprites() 
	    {
        if (consumeEvent(32)) 
		    {
            int yps = 252;
            if (difficulty == 3)
                yps += screenWidth - 320;
            short bannerId = addSprite(effectImages[2], 0, 50, yps, 2000, 2);
            configureSprite(bannerId, 0, 0, 0, 0, 1, 0, 0, 500);
		}
        // The index advances only when nothing was removed, because removal moves another sprite
        // into the current position.
        for (int index2 = 0; index2 < gameOverTicks; ) 
		{
            if (spriteDone[spriteOrder[index2]]) 
			{
                addEvent(spriteSound[spriteOrder[index2]]);
                removeSprite(index2);
            } else
                index2++;
        }
        for (int i2 = 0; i2 < gameOverTicks; i2++) 
		{
            short id = spriteOrder[i2];
            byte state = spriteState[id];
            short x = spriteStartX[id];
            short y = spriteStartY[id];
            short timer = spriteTimer[id];
            // State 0 is movement in, state 1 is a hold, and state 2 is movement out. Sprites
            // reach their start position as the timer counts down to 0. For example, dx 100 over
            // 10 frames begins 100 pixels off and closes 10 per frame.
            if (state == 0) 
			{
                short duration = spriteDuration[id];
                short dx = spriteDX[id];
                if (dx != 0)
                    x += dx * timer / duration;
                short dy = spriteDY[id];
                if (dy != 0)
                    y += dy * timer / duration;
            } else if (state == 2) 
			{
                short duration = spriteEndDuration[id];
                short dx = spriteAccX[id];
                if (dx != 0)
                    x += dx * (spriteEndDuration[id] - timer) / duration;
                short dy = spriteAccY[id];
                if (dy != 0)
                    y += dy * (spriteEndDuration[id] - timer) / duration;
            }
            spriteX[id] = x;
            spriteY[id] = y;
            // A sprite that finished state 2 on the previous update is flagged done here and
            // removed on the next one, with its sound event sent at that point.
            if (spriteLoop[id])
                spriteDone[id] = true;
            if (spriteTimer[id] == 0) 
			{
                switch (state) 
				{
                case 0:
                    spriteState[id] = 1;
                    spriteFrame[id] = spriteFrameA[id];
                    spriteTimer[id] = spriteEndTime[id];
                    break;
                case 1:
                    spriteState[id] = 2;
                    spriteFrame[id] = spriteFrameB[id];
                    spriteTimer[id] = spriteEndDuration[id];
                    break;
                case 2:
                    spriteLoop[id] = true;
                    break;
                default:
                    break;
                }
            } else
                spriteTimer[id]--;
            Image image = spriteImages[id];
            int width2 = image.getWidth();
            int height2 = image.getHeight();
            int x1 = spriteX[id] - (width2 >> 1);
            int y1 = spriteY[id] - (height2 >> 1);
            // Frame 0 hides the sprite. Frames 2 and 3 blink using bits of the timer, with frame 3
            // blinking twice as fast.
            switch (spriteFrame[id]) 
			{
            case 0:
                width2 = 0;
                break;
            case 2:
                if ((spriteTimer[id] & 4) != 0)
                    width2 = 0;
                break;
            case 3:
                if ((spriteTimer[id] & 2) != 0)
                    width2 = 0;
                break;
            default:
                break;
            }
            spriteDrawX[id] = (short) x1;
            spriteDrawY[id] = (short) y1;
            spriteW[id] = (short) width2;
            spriteH[id] = (short) height2;
            spriteDirty[id] |= width2 != lastDrawW[id] || height2 != lastDrawH[id] || x1 != lastDrawX[id] || y1 != lastDrawY[id];
        }
    }

    /**
     * Sets the clip over each moved sprite's previous area so it can be repainted before the
     * sprite is drawn in its new place.
     */
    private static void redrawSprites() {
        if (gameOverTicks == 0)
            return;
        for (int index2 = 0; index2 < gameOverTicks; index2++) {
            short id = spriteOrder[index2];
            if (spriteDirty[id]) {
                short width = lastDrawW[id];
                short height = lastDrawH[id];
                if (width != 0 && height != 0)
                    setClipRect(lastDrawX[id], lastDrawY[id],
                            width, height);
                spriteDirty[id] = false;
            }
        }
    }

    private static void drawSprites(byte layer) {
        if (gameOverTicks == 0)
            return;
        setPlayClip();
        for (int index2 = 0; index2 < gameOverTicks; index2++) {
            short id = spriteOrder[index2];
            // A newly added sprite is skipped on its first draw because its position has not yet
            // been computed by an update.
            if (spriteSkipFirst[id]) {
                spriteSkipFirst[id] = false;
                continue;
            }
            if (!spriteLoop[id] && spriteLayer[id] == layer) {
                short drawX = spriteDrawX[id];
                short drawY = spriteDrawY[id];
                short width = spriteW[id];
                short height = spriteH[id];
                if (width != 0 && height != 0) {
                    graphics.drawImage(spriteImages[id], drawX, drawY, 0);
                }
                lastDrawX[id] = drawX;
                lastDrawY[id] = drawY;
                lastDrawW[id] = width;
                lastDrawH[id] = height;
            }
        }
    }
}
