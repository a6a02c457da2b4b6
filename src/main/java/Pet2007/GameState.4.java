/*
 * Keeps the map and battle state of the pet game and draws its tile map on a MIDP canvas.
 * drawScrolledBackground draws the map once into a screen-wide off-screen image through
 * drawMapRegion. After that it redraws only the strips that scrolling uncovers and copies the
 * image to the screen in four clipped pieces around a wrapping cursor. drawTiles instead draws
 * every visible tile straight to the screen. Tile geometry comes from tiles[], view ranges and
 * scroll offsets from bounds2[], and per-tile images can be pre-rendered into frames[] once per
 * stage. Battle code builds turn order from the unit lists, finishBattle returns units to teams
 * before starting the next battle, and accessState packs small values into attributes[1] and
 * attributes[2], resetting menu state on every write.
 */
package Pet2007;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{

    /**
     * Two choice flags that accessState clears, together with selectedIndex, keyCounters and
     * offsets, whenever it writes a value.
     */
    private boolean choiceFlags[];

    /**
     * Used only when ended is set: true builds each cached frame from decoded sprite layers, false
     * draws the whole animation frame at once.
     */
    private boolean layered;

    public boolean paused;

    /**
     * Set after showIntroText has chosen its entries, so the intro runs at most once.
     */
    private boolean hasSaveData;

    private boolean _aiWon;

    public boolean visible;

    private boolean battleOver;

    /**
     * Selects the tile source: false draws sprites from edgeMasks, true draws the animations
     * listed in aminIds[0]; it also changes how a tile value picks its cached frame.
     */
    private boolean ended;

    public boolean active;

    public boolean enabled;

    public boolean shown;

    boolean ready;

    /**
     * Wrap point of the ring-buffered background: buffer column cursorX and row cursorY are drawn
     * at the screen's top-left corner, and after each update they stay within 0..width and
     * 0..height.
     */
    private short cursorX;
    private short cursorY;

    public byte stage;

    protected short[] levels;

    protected PetCanvas canvas;

    /**
     * Counts enemies fought in the current encounter; finishBattle compares it with
     * battleSlots.length to decide whether another fight follows.
     */
    private byte currentEnemyIndex;

	public int action;

    /** 关卡模块大小数组 **/
    protected byte buffer[];

    /** 要显示的玩家伙伴 **/
    protected Pet player;

    /**
     * When true, drawMapRegion draws pre-rendered tile images from frames instead of drawing
     * sprites or animations every time.
     */
    private boolean cacheEnabled;
    /**
     * Scroll position, the negated bounds2[6] and bounds2[7], at which the background buffer was
     * last brought up to date.
     */
    private int baseX;
    private int baseY;

	/** 进入战斗时的种类 **/
    private byte encounterType;

    /**
     * Overwritten with action when accessState writes section 0, and set to 4 when finishBattle
     * fails.
     */
    public byte errorCode;

    /** 动画帧缓存 **/
    private Image frames[];

    /**
     * Tile geometry: [0] map kind (below 2 is a plain grid, 5 shifts alternate rows by half a
     * tile), [1] bit shift of the tile value inside a cell, [6]/[7] and [9]/[8] the x/y step per
     * column and per row, [10]/[11] tile width and height.
     */
    protected byte tiles[];

    /**
     * Sprite ids for tile values: value v becomes index 2v and draws edgeMasks[2v - 2]. Only every
     * second entry is reached, so frames holds half as many images.
     */
    protected short edgeMasks[];

    /**
     * Scratch image reused for each layer while layered frames are built.
     */
    private Image background2;

	/**
	 * Unit steps for directions 0 to 3, used by getScreenPosition.
	 */
	static byte DIRECTIONS[][] = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

    /** 全局数据参数 **/
    protected int[] attributes;

    private int timers[];

    /** 关卡状态单元矩阵 **/
    protected int cells[][];

	/** 全局属性分隔值数组 **/
    protected int masks[];

    /**
     * Per-stage byte tables read and written through layerValue; a null row reads as 7.
     */
    private byte cache[][];

    /** 动画ID缓存 **/
    protected byte aminIds[][];

    private byte keyCounters[];

    public short offsets[];

    /**
     * Battle cache that finishBattle drops, together with cachedList and barWidths.
     */
    private short cache2[];

	/**
	 * Drawing rectangle as x1, y1, x2, y2; drawTiles clears and culls against it, and bounds[3] is
	 * also the height of the background buffer.
	 */
	public short[] bounds;

	/**
	 * Shared view data: [0]/[1] hold the last computed position, [2] and [4] bound the columns,
	 * [3] and [5] the rows, [6]/[7] the scroll offset, and [10] is the value columns are mirrored
	 * against in getTileScreenPos.
	 */
	protected short[] bounds2;

    /**
     * When this is null, a win in finishBattle marks the whole battle as over.
     */
    private Pet opponent;

	/**
	 * Its length is the number of enemies fought in a row before finishBattle leaves the
	 * encounter.
	 */
	private byte battleSlots[][];

	private Random random;

    /**
     * Filled by updateClock with one date field per index.
     */
    public short clockValues[];

    /**
     * Stage id whose tiles are currently held in frames; a different stage id forces them to be
     * rebuilt.
     */
    private int cachedStage;

    /**
     * Off-screen ring buffer, one screen wide and bounds[3] high.
     */
    Image background;

    private byte selectedIndex[];

    private int cachedList[];

    private short barWidths[];

    public String message;

    /**
     * An empty string here marks an entry that showPendingText still has to show.
     */
    private String buttons[];

    private Vector lists[];

    /**
     * Emptied when a battle ends.
     */
    private Vector actionQueue;

    /**
     * Synchronized on the instance, so two calls never update the buffer and the cursor at the
     * same time.
     */
    private synchronized void drawScrolledBackground(Graphics graphics)
    {

        short width = PetCanvas.screenWidth;
        short height = bounds[3];
        // The buffer follows the negated scroll offset, so a change of +5 in bounds2[6] moves curX
        // by -5.
        int curX = -bounds2[6];
        int curY = -bounds2[7];
		// A new buffer starts empty, so clearing ready forces the full redraw below.
		if (background == null)
		{
			background = Image.createImage(width, height);
			ready = false;
		}
		if (!ready)
		{
			cursorY = 0;
			cursorX = 0;
			// Byte 2 of attributes[1] is the stage id that keys the tile cache.
			int stageId = accessState(2, 0, false);
			// Frames are rebuilt only when the stage id changes; a later full redraw on the same
			// stage reuses them.
			if (cacheEnabled && cachedStage != stageId)
			{
				cachedStage = stageId;
				Graphics g;
				if (!ended)
				{
					// One frame per pair of edgeMasks entries, matching the index / 2 - 1 lookup
					// in drawMapRegion; each is a buffer[0] by buffer[1] image with its sprite
					// drawn at the centre.
					this.frames = new Image[this.edgeMasks.length / 2];

					for (int i = 0; i < this.frames.length; i++)
					{
						this.frames[i] = Image.createImage(this.buffer[0],
								this.buffer[1]);
						g = this.frames[i].getGraphics();
						canvas.drawSprite(g, this.edgeMasks[i * 2],
								this.buffer[0] / 2, this.buffer[1] / 2, null, 0);
					}
				}
				else
				{

					// One frame per animation id, each drawn at animation time attributes[0], so
					// the cached tiles hold that single frame.
					this.frames = new Image[this.aminIds[0].length];

					for (int i = 0; i < this.frames.length; i++)
					{
						this.frames[i] = Image.createImage(this.buffer[0],
								this.buffer[1]);
						g = this.frames[i].getGraphics();

						if (layered)
						{
							// Takes the animation frame at attributes[0] modulo the frame count,
							// in a one-element array so that a composite frame can replace it with
							// its list of layers.
							int[] is = { canvas.animations[(aminIds[0][i])][0][(this.attributes[0] %
									canvas.animations[(aminIds[0][i])][0].length)] };

							// 高位为1时表示组合帧
							if (is[0] >> 31 != 0)
							{
								is = canvas.compositeFrames[is[0] & 0x7FFFFFFF];
							}

							for (int layer = 0; layer < is.length; layer++)
							{
								// Each layer word packs the sprite id in bits 20 to 30 and x and y
								// offsets in bits 10 to 19 and 0 to 9, biased by 512. A word with
								// id 5, x field 522 and y field 500 draws sprite 5 at +10, -12
								// from the frame centre.
								int spriteId = is[layer] >> 20 & 0x7FF;
								int dataIndex = is[layer] >> 20 & 0x7FF;
								// spriteData holds two ints per sprite, so the id is doubled to
								// reach them.
								dataIndex <<= 1;
								int offsetX = (is[layer] >> 10 & 1023) - 512;
								int offsetY = (is[layer] & 1023) - 512;
								// The second int holds the width in bits 12 to 23, the height in
								// bits 0 to 11 and a transform in bits 24 to 31.
								int spriteW = (canvas.spriteData[dataIndex + 1] >> 12) & 4095;
								int spriteH = canvas.spriteData[dataIndex + 1] & 4095;
								int transform;
								// 旋转后宽高互换
								if ((transform = (canvas.spriteData[dataIndex + 1] >> 24) & 255) == 1 || transform == 3)
								{
									int temp = spriteW;
									spriteW = spriteH;
									spriteH = temp;
								}
								
								// Each layer is drawn centred into its own image and then copied
								// with anchor 20 (TOP|LEFT), so its top-left corner is the layer
								// centre minus half its size.
								background2 = Image.createImage(spriteW, spriteH);
								Graphics layerGraphics = background2.getGraphics();
								canvas.drawSprite(layerGraphics, spriteId, spriteW / 2, spriteH / 2, null, 0);
								int centerX = this.buffer[0] / 2 + offsetX;
								int centerY = this.buffer[1] / 2 + offsetY;
								g.drawImage(background2, centerX - (spriteW >> 1), centerY - (spriteH >> 1), 20);
							}
						}
						else
						{

							canvas.drawAnimation(g, canvas.animations
									[this.aminIds[0][i]][0],
									this.buffer[0] / 2, this.buffer[1] / 2,
									this.attributes[0], -1, null);
						}
					}
				}
			}
			// Full redraw: the wrap cursor is back at 0, the buffer is cleared to black and the
			// whole area is drawn through drawMapRegion.
			this.baseX = curX;
			this.baseY = curY;
			Graphics g;
			(g = background.getGraphics()).setColor(0);
			g.fillRect(0, 0, width, height);
			drawMapRegion(g, 0, 0, new short[] { 0, 0, width, height });
			ready = true;
		}
		else if (baseX != curX || baseY != curY)
        {

            // Incremental update: the scroll change moves the wrap cursor, and only the strips it
            // uncovers are redrawn.
            int newX = curX - this.baseX;
            int newY = curY - this.baseY;
			this.baseX = curX;
			this.baseY = curY;
            cursorX = (short) (cursorX + newX);
            cursorY = (short) (cursorY + newY);
            int tailX = 0;
            int tailY = 0;

            // When the cursor leaves 0..width it wraps, and tailX keeps how much of the new strip
            // lies before the wrap. With width 240, cursor 230 and newX 20, the cursor reaches
            // 250, tailX becomes 10 and the cursor 10.
            if (cursorX < 0)
            {
                // Wrapping below zero keeps the old cursor as tailX: cursor 5 with newX -20 gives
                // tailX 5 and cursor 225.
                tailX = cursorX - newX;
                cursorX = (short) (cursorX + width);
            }
            else if (cursorX > width)
            {

                tailX = width - (cursorX - newX);
                cursorX = (short) (cursorX - width);
            }

            if (cursorY < 0)
            {
                tailY = cursorY - newY;
                cursorY = (short) (cursorY + height);
            }
            else if (cursorY > height)
            {
                tailY = height - (cursorY - newY);
                cursorY = (short) (cursorY - height);
            }

            Graphics g = background.getGraphics();
            // Each strip is drawn twice, above and below the wrap row height - cursorY, because
            // the buffer is split at both cursors; a strip that wrapped adds two more calls for
            // the part past the wrap.
            if (newX < 0)
            {
                if (tailX != 0)
                {
                    drawMapRegion(g, newX + tailX, cursorY,
                            new short[] { (short) -(newX + tailX), 0,
                                    (short) -newX, (short) (height - cursorY) });
                    drawMapRegion(g, newX + tailX, -(height - cursorY),
                            new short[] { (short) -(newX + tailX),
                                    (short) (height - cursorY), (short) -newX,
                                    height });
                }

                drawMapRegion(g, cursorX, cursorY,
                        new short[] { 0, 0, (short) -newX,
                                (short) (height - cursorY) });
                drawMapRegion(g, cursorX, -(height - cursorY),
                        new short[] { 0, (short) (height - cursorY),
                                (short) -newX, height });
            }
            else if (newX > 0)
            {

                if (tailX != 0)
                {
                    drawMapRegion(g, tailX, cursorY,
                            new short[] { (short) (width - tailX * 2), 0,
                                    (short) (width - tailX),
                                    (short) (height - cursorY) });
                    drawMapRegion(g, tailX, -(height - cursorY),
                            new short[] { (short) (width - tailX * 2),
                                    (short) (height - cursorY),
                                    (short) (width - tailX), height });
                }

                // On a rightward scroll the newly shown screen columns width - newX..width end
                // exactly at the cursor in the buffer, so the draw origin moves by -width.
                drawMapRegion(g, -width + cursorX, cursorY,
                        new short[] { (short) (width - newX), 0,
                                (short) width, (short) (height - cursorY) });
                drawMapRegion(g, -width + cursorX, -(height - cursorY),
                        new short[] { (short) (width - newX),
                                (short) (height - cursorY), (short) width,
                                height });
            }

			// Vertical strips follow the same scheme, split at the screen column width - cursorX.
			if (newY < 0)
			{
				if (tailY != 0)
				{
					drawMapRegion(g, cursorX, newY + tailY,
							new short[] { 0, (short) -(newY + tailY),
									(short) (width - cursorX), (short) -newY });
					drawMapRegion(g, -(width - cursorX), newY + tailY,
							new short[] { (short) (width - cursorX),
									(short) -(newY + tailY), (short) width,
									(short) -newY });
				}

				drawMapRegion(g, cursorX, cursorY,
						new short[] { 0, 0, (short) (width - cursorX),
								(short) -newY });
				drawMapRegion(g, -(width - cursorX), cursorY,
						new short[] { (short) (width - cursorX), 0,
								(short) width, (short) -newY });
			}
            else if (newY > 0)
            {
                if (tailY != 0)
                {
                    drawMapRegion(g, cursorX, tailY,
                            new short[] { 0, (short) (height - tailY * 2),
                                    (short) (width - cursorX),
                                    (short) (height - tailY) });
                    drawMapRegion(g, -(width - cursorX), tailY, new short[] {
                            (short) (width - cursorX),
                            (short) (height - tailY * 2), (short) width,
                            (short) (height - tailY) });
                }

                drawMapRegion(g, cursorX, -(short) (height - cursorY),
                        new short[] { 0, (short) (height - newY),
                                (short) (width - cursorX), height });
                drawMapRegion(g, -(width - cursorX),
                        -(short) (height - cursorY), new short[] {
                                (short) (width - cursorX),
                                (short) (height - newY), (short) width, height });

            }
        }

        // The four clipped draws put the cursor corner of the buffer at the screen's top-left.
        // With cursorX 10 and cursorY 0, buffer columns 10..240 fill screen columns 0..230 and
        // columns 0..10 fill 230..240.
        graphics.setClip(0, 0, width - cursorX, height - cursorY);
        graphics.drawImage(background, -cursorX, -cursorY, 20);
        graphics.setClip(width - cursorX, 0, cursorX, height - cursorY);
        graphics.drawImage(background, width - cursorX, -cursorY, 20);
        graphics.setClip(0, height - cursorY, width - cursorX, cursorY);
        graphics.drawImage(background, -cursorX, height - cursorY, 20);
        graphics.setClip(width - cursorX, height - cursorY, cursorX, cursorY);
        graphics.drawImage(background, width - cursorX, height - cursorY, 20);
        // The clip ends as the full background area, not as the caller's earlier clip.
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Draws every tile in the column and row range of bounds2 straight to the target after
     * clearing bounds to black, without using the background buffer.
     */
    private void drawTiles(Graphics graphics)
    {
		graphics.setColor(0);
		graphics.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0],
				bounds[3] - bounds[1]);
        if (this.cells == null)
            return;
        // Writes the position of the tile in the last column and first row into bounds2[0..1]; the
        // scroll offset is added to it to start the walk.
        getTileScreenPos(bounds2[4] - 1, bounds2[3], bounds2);
        int startX = bounds2[0] + bounds2[6];
        int startY = bounds2[1] + bounds2[7];
		int tileHalfW = tiles[10] >> 1;
		int tileHalfH = tiles[11] >> 1;
        int index;
        
        for (int row = bounds2[3]; row < bounds2[5]; row++)
        {
            int x = startX;
            int y = startY;

			// On maps of kind 5, even rows shift half a tile to the right.
			if (tiles[0] == 5 && row % 2 == 0)
			{
				x += tiles[10] >> 1;
			}
            // Columns run from last to first, so each step moves x left by tiles[6] and y down by
            // tiles[7].
            for (int col = bounds2[4] - 1; col >= bounds2[2]; col--)
            {

				// On maps that are not plain grids, a tile whose half-size box lies wholly outside
				// bounds is skipped. Otherwise index is twice the tile value ((cell >> tiles[1]) &
				// masks[0]) and must be positive and no larger than edgeMasks.length.
				if (tiles[0] >= 2
						&& (x + tileHalfW <= bounds[0]
								|| y + tileHalfH <= bounds[1]
								|| x - tileHalfW >= bounds[2] || y
								- tileHalfH >= bounds[3]))// 规避不需要绘制的区域（BOUND区域）
				{

				}
				else if ((index = ((cells[row][col]) >> this.tiles[1] & this.masks[0]) * 2) > 0 && index <= edgeMasks.length)
                {
					// On a bonus stage, tile values 1 to 4 (index 2 to 8) take the player's
					// tileType instead; tileType 3 turns any of them into index 6.
					if (isBonusType(stage) && index <= 8)
                    {
                        index = (byte) (this.player.tileType * 2);
                    }

					canvas.drawSprite(graphics, edgeMasks[(index - 2)], x, y,
							bounds, 0);
                }

				x -= tiles[6];
				y += tiles[7];

            }

			// The next row starts one row step from where the previous row started.
			startX += tiles[9];
			startY += tiles[8];

        }

    }

    /**
     * 按区域绘制场景层
     */
    private void drawMapRegion(Graphics graphics, int baseX, int baseY,
            short[] region)
    {

        // region is x1, y1, x2, y2 in screen coordinates with x2 and y2 exclusive, and the tiles
        // are drawn shifted by baseX, baseY. region is overwritten with the shifted rectangle, so
        // every caller passes a new array. The caller's clip is saved here and restored at the
        // end.
        int graMinX = graphics.getClipX();
        int graMinY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startCol, startRow, endCol, endRow;

        // On a plain grid the tile range comes from dividing by the tile size, split in two
        // divisions. Region x 0 with offset -35 and 16-pixel tiles gives 35/16 + -35/16 = 2 - 2 =
        // column 0.
        if (this.tiles[0] < 2)
        {
            startCol = (region[0] - bounds2[6]) / this.buffer[0] + bounds2[6]
                    / this.buffer[0];

            startRow = (region[1] - bounds2[7]) / this.buffer[1] + bounds2[7]
                    / this.buffer[1];

            endCol = (region[2] - bounds2[6] - 1) / this.buffer[0] + bounds2[6]
                    / this.buffer[0];

            endRow = (region[3] - bounds2[7] - 1) / this.buffer[1] + bounds2[7]
                    / this.buffer[1];
        }
        else
        {
            // Otherwise each region corner goes through getScreenPosition2 and only the value that
            // bounds the range is kept: top-left gives the first row, top-right the last column,
            // bottom-left the first column and bottom-right the last row.
            short[] screenPos = new short[2];

            getScreenPosition2(region[0] - this.bounds2[6], region[1]
                    - this.bounds2[7], screenPos, true);

            startRow = screenPos[1];

            getScreenPosition2(region[2] - bounds2[6] - 1, region[1]
                    - bounds2[7], screenPos, true);

            endCol = screenPos[0];

            getScreenPosition2(region[0] - bounds2[6], region[3] - bounds2[7]
                    - 1, screenPos, true);

            startCol = screenPos[0];

            getScreenPosition2(region[2] - bounds2[6] - 1, region[3]
                    - bounds2[7] - 1, screenPos, true);

            endRow = screenPos[1];

        }

        // From here on region is in target coordinates and serves both for culling and as the
        // clip.
        region[0] = (short) (region[0] + baseX);
        region[1] = (short) (region[1] + baseY);
        region[2] = (short) (region[2] + baseX);
        region[3] = (short) (region[3] + baseY);

        if (cells == null)
        {
            return;
        }

        // Refreshes bounds2[0..1] with the position of the last-column, first-row tile that cx and
        // cy are measured from.
        getTileScreenPos(bounds2[4] - 1, bounds2[3], null);
		int tileHalfW = tiles[10] >> 1;
		int tileHalfH = tiles[11] >> 1;
        int cx;
        int cy;
        int index;

        // The computed range is relative to bounds2[3] for rows and bounds2[2] for columns, and
        // columns again run from last to first.
        for (int row = startRow + bounds2[3]; row < endRow + 1 + bounds2[3]; row++)
        {
            for (int col = bounds2[2] + endCol; col >= bounds2[2] + startCol; col--)
            {
                // Gives the same position as the stepping walk in drawTiles, computed directly:
                // each row adds tiles[9] and tiles[8], and each column left of the last adds
                // -tiles[6] and +tiles[7].
                cx = bounds2[0] + bounds2[6] + tiles[9] * (row - bounds2[3])
						+ (col - (bounds2[4] - 1)) * tiles[6];

                cy = bounds2[1] + bounds2[7] + tiles[8] * (row - bounds2[3])
						+ (bounds2[4] - 1 - col) * tiles[7];

                if (tiles[0] >= 2
						&& (cx + tileHalfW + baseX < region[0]
								|| cy + tileHalfH + baseY < region[1]
								|| cx - tileHalfW + baseX > region[2] || cy
								- tileHalfH + baseY > region[3]))// 规避不需要绘制的区域（region区域）
                {

                }
                else if (row >= 0 && row < this.cells.length && col >= 0
                        && col < this.cells[0].length)
                {

                    // Tiles outside cells were skipped above; this applies the same value and
                    // bonus-stage rules as drawTiles, except that the override also needs a
                    // player.
                    if ((index = ((cells[row][col]) >> this.tiles[1] & this.masks[0]) * 2) > 0 && index <= edgeMasks.length)
                    {
                        if (this.player != null && isBonusType(this.stage)
                                && index <= 8)
                        {
                            index = this.player.tileType * 2;
                        }

                        // Cached frames are drawn centred (anchor 3) under a clip of the region,
                        // because a whole frame would otherwise spill past the strip being
                        // redrawn.
                        if (this.cacheEnabled) // 图片缓存技术
                        {
                            graphics.setClip(region[0], region[1], region[2]
                                    - region[0], region[3] - region[1]);

                            if (!this.ended)
                            {
                                // Tile value v uses frames[v - 1] here, the frame that was built
                                // from edgeMasks[2v - 2].
                                graphics.drawImage(this.frames[index / 2 - 1],
                                        cx + baseX, cy + baseY, 3);
                            }
                            else
                            {
                                graphics.drawImage(this.frames[index - 1], cx
                                        + baseX, cy + baseY, 3);
                            }
                        }
                        else if (!this.ended)
                        {
                            canvas.drawSprite(graphics,
                                    this.edgeMasks[index - 2], cx + baseX, cy + baseY,
                                    region, 0);
                        }
                        else
                        {
                            // Uncached animated tiles draw the attributes[0] frame every time,
                            // with region passed as the bounds.
                            canvas.drawAnimation(graphics,
                                    canvas.animations
                                            [(this.aminIds[0][index - 1])][0],
                                    cx + baseX, cy + baseY,
                                    (this.attributes[0]), -1, region);
                        }
                    }

                }

            }

        }

        graphics.setClip(graMinX, graMinY, clipWidth, clipHeight);
    }

    /**
     * 结束对战
     * 
     * @param b
     */
    private void finishBattle(boolean b)
    {
        try
        {
            // The first unit of lists[0] goes to the front of the player's team and is then
            // removed from the list; the second read returns the same element, since nothing
            // changed the list in between.
            PetInfo info = (PetInfo) this.lists[0].elementAt(0);

            this.player.team.insertElementAt(info, 0);

            info = (PetInfo) this.lists[0].elementAt(0);
            this.lists[0].removeElement(info);

            // With _aiWon set, each team member with a positive counter 3 gets that amount through
            // changeValue, capped at Integer.MAX_VALUE. message is cleared before that call, then
            // shown, and checkLevelUp runs.
            if (this._aiWon)
            {
                this.canvas.playMusic(4);
                for (byte i = 0; i < this.player.team.size(); i++)
                {
                    PetInfo petInfo = (PetInfo) this.player.team
                            .elementAt(i);

                    int exp = petInfo.getCounter(3); // 获取经验
                    if (exp > 0)
                    {
                    	this.message = "";
                    	petInfo.changeValue(1, 0, exp, true, 0,
                                Integer.MAX_VALUE); 							// 增加经验

                    	showText(this.message, petInfo.getFrames(), petInfo.getName(0), 0, true); // 显示经验报告
	                    this.checkLevelUp(petInfo); // 升级
                    }

                    // 播放音乐
					this.canvas.playMusic(petInfo.frames);

                }
            }

            int a4;

            // The remaining lists[0] units are reset with their getValue(3, 2) and inserted at the
            // front of the partner's team, so the last one handled ends up first.
            for (byte i = 0; i < this.lists[0].size(); i++)
            {
                PetInfo petInfo = (PetInfo) this.lists[0]
                        .elementAt(i);

                a4 = petInfo.getValue(3, 2);

                petInfo.reset(a4, false);

                this.canvas.playMusic(petInfo.frames); // 播放音乐
                this.player.partner.team.insertElementAt(petInfo, 0);

            }

            // Units of lists[1] are reset the same way but are not moved to any team.
            for (byte i = 0; i < this.lists[1].size(); i++)
            {
                PetInfo petInfo = (PetInfo) this.lists[1]
                        .elementAt(i);

                a4 = petInfo.getValue(3, 2);

                petInfo.reset(a4, false);

				this.canvas.playMusic(petInfo.frames);

            }

            // Every battle list and per-battle cache is cleared before the next step is chosen.
            for (byte i = 0; i < this.lists.length; i++)
            {
                this.lists[i].removeAllElements();
            }

            this.actionQueue.removeAllElements();
            this.cache2 = null;
            this.cachedList = null;
            this.barWidths = null;
            currentEnemyIndex++;

            // Escort state 2 with a matching encounter type moves to 1 on a win, announced by the
            // partner's message, and back to 0 otherwise.
            if (this.player.escortInfo[0] == this.encounterType
                    && this.player.partner != null && this.player.escortInfo[2] == 2)
            {
                if (this._aiWon)
                {
                    this.player.escortInfo[2] = 1;
                    this.message = "谢谢你带我来这儿，我们该回去了吧！";
                    showText(this.message, this.player.partner.getIds(),
                            (this.player.partner.getDisplayName(0)), -1, false);
                }
                else
                {
                    this.player.escortInfo[2] = 0;
                }
            }

            if (this.opponent == null)
            {
                if (this._aiWon)
                    this.battleOver = true;
            }

            // After a win with no opponent, setState(0) continues with the next enemy while
            // battleSlots is null or currentEnemyIndex is still below its length. With b set this
            // step is skipped and the encounter always ends.
            if (!b && this._aiWon
                    && (this.opponent == null || !this._aiWon))
            {
            	if(this.battleSlots == null || currentEnemyIndex < this.battleSlots.length)
				{
					setState(0);
                    return;
                }
            }

            // Stores the previous errorCode in byte 0 of attributes[1], overwrites errorCode with
            // action and resets menu state.
            accessState(0, this.errorCode, true);

            // A loss in encounter types 11 to 17 leads to the fixed battle (2, 6, 2, 1); in every
            // other case the player's location values 0, 1 and 9 are used.
            if (!b && !this._aiWon && this.encounterType >= 11
                    && this.encounterType <= 17)
            {
                startBattle(2, 6, 2, 1, true, true);
            }
            else
            {
                startBattle(this.encounterType, this.player.location[0],
                        this.player.location[1], this.player.location[9], true, false);
            }
        }
        catch (Exception e)
        {
            // Any exception, for example lists[0] being empty at the first read, shows the no-pet
            // message, falls back to the fixed battle and sets byte 0 of attributes[1] to 4.
            e.printStackTrace();
            this.errorCode = 4;
            showText("没有宝贝可以战斗！", null, null, -1, false);
            startBattle(2, 6, 2, 1, true, true);
            accessState(0, 4, true);
        }
    }

	/**
	 * Chooses the intro entries from the lines of canvas.strings[15] once, only while hasSaveData
	 * is false and only on stages 0, 1 and 18; the last argument set is chosen twice.
	 */
	private void showIntroText()
    {
        try
        {
            String strings[];

            if (this.hasSaveData)
            {
                return;
            }
            else if (this.stage != 0 && this.stage != 1 && this.stage != 18)
            {
                return;
            }

            strings = PetCanvas.splitLines(canvas.strings[15]);

            chooseEntries(strings, 1, 1, 4, false);
            chooseEntries(strings, 2, 2, 7, false);

            for (byte i = 0; i < 2; i++)
            {
                chooseEntries(strings, 0, 0, 0, false);
            }

            this.hasSaveData = true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Finds the first empty string in buttons and chooses entry position + 4 from
     * canvas.strings[15]; with no empty entry it returns without doing anything.
     */
    private void showPendingText()
    {
        try
        {
            byte b = -1;

            for (int i = 0; i < this.buttons.length; i++)
            {
                if (this.buttons[i].length() <= 0)
                {
					b = (byte) i;
                    break;
                }
            }

            if (b < 0)
            {
                return;
            }

            String strings[] = PetCanvas.splitLines(canvas.strings[15]);

            chooseEntries(strings, 0, 0, b + 4, true);


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns rows of {team, unit, order value} for every unit whose getValue(2, 0) is positive,
     * sorted on the order value by sortRows.
     */
    private Vector buildTurnOrder()
    {
        Vector vector = new Vector();
        int lineOffset;

        for (byte teamIndex = 0; teamIndex < this.lists.length; teamIndex++)
        {
            for (byte unitIndex = 0; unitIndex < this.lists[teamIndex].size(); unitIndex++)
            {
                int counterValue;
                PetInfo petInfo = (PetInfo) this.lists[teamIndex]
                        .elementAt(unitIndex);
                // Counter 4 is set to -1 for every unit, including those left out of the order.
                petInfo.setCounter(4, -1, false);

                if (petInfo.getValue(2, 0) > 0)
                {
                    petInfo.setCounter(0, 0, false);
                    lineOffset = petInfo.getCounter(1);
                    counterValue = petInfo.getCounter(2);

                    // Counter 1 picks a fixed amount: 3 gives 100, 2 gives -7, 0 gives 7000, and
                    // any other value gives 1000 only when field 4 of the event named by counter 2
                    // is 5.
                    if (lineOffset == 3)
                    {
                        petInfo.setCounter(0, 100, true);
                    }
                    else if (lineOffset == 2)
                    {
                        petInfo.setCounter(0, -7, true);
                    }
                    else if (lineOffset == 0)
                    {
                        petInfo.setCounter(0, 7000, true);
                    }
                    else if (GameData.getEvent(
                            counterValue, 4) == 5)
                    {
                        petInfo.setCounter(0, 1000, true);
                    }

                    int turnCounter = calcStatValue(petInfo, 3);
                    // Status 4 quarters only the stat part, with integer division: 43 becomes 10.
                    if (petInfo.getStatus(4))
                    {
                        turnCounter = turnCounter / 4;
                    }

                    petInfo.setCounter(0, turnCounter, true);
                    vector
                            .addElement(new int[] { teamIndex, unitIndex,
                                    petInfo.getCounter(0) });

                }

            }

        }

        int[][] turnOrder = new int[vector.size()][];
        for (byte i = 0; i < turnOrder.length; i++)
        {
            turnOrder[i] = (int[]) vector.elementAt(i);
        }

        int[][] sorted = sortRows(turnOrder, 2, false); // 按第2列（行动值）排序
        vector = new Vector();

        for (byte i = 0; i < sorted.length; i++)
        {
            vector.addElement(sorted[i]); // 添加到矢量数组中
        }

        return vector;
    }

    final short[] getScreenPosition(int x, int y, int step, int dir)
    {

        // Moves (x, y) by step tiles in direction dir through the tile axes scaled by tiles[11],
        // and writes the result into the shared bounds2[0..1]. With dir 1 the x offset is step *
        // tiles[6] / tiles[11] and the y offset is -step * tiles[7] / tiles[11].
        int dx = step * DIRECTIONS[(dir)][0];
        int dy = step * DIRECTIONS[(dir)][1];
		int offsetX = (dx * tiles[6] / tiles[11] + dy
				* tiles[9] / tiles[11]);
		int offsetY = (dx * -this.tiles[7]
				/ this.tiles[11] + dy
				* this.tiles[8] / this.tiles[11]);
        this.bounds2[0] = (short) (x + offsetX);
        this.bounds2[1] = (short) (y + offsetY);
        return this.bounds2;

    }

    /**
     * 生成区间内的随机数
     * 
     * @param min
     * @param max
     * @return
     */
    protected final int randomInRange(int min, int max)
    {
        // The bounds are swapped when reversed and both ends are included: (3, 1) gives
        // nextRandom(3) + 1, so a value from 1 to 3.
        int nMin = min;
        int nMax = max;
        if (nMax < nMin)
        {
            nMax = min;
            nMin = max;
        }
        return nextRandom(nMax - nMin + 1) + nMin;
    }

    /**
     * 生成随机数
     * 
     * @param max
     * @return
     */
    protected final int nextRandom(int max)
    {
        // With max 0 or below, the absolute random value is returned without reduction.
        int nRes = Math.abs(random.nextInt());
        if (max > 0)
            nRes %= max;
        return nRes;
    }

    /**
     * 获取系统时间
     */
    public final boolean updateClock()
    {
        try
        {
            // Reads the current time in the fixed GMT+8 zone into clockValues; returns false if
            // any step throws.
            Calendar calendar;

            (calendar = Calendar.getInstance()).setTimeZone(TimeZone
                    .getTimeZone("GMT+8"));

            for (byte field = 0; field < this.clockValues.length; field++)
            {
                this.clockValues[field] = getDateField(field, calendar);
            }

            return true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;

    }

    final byte layerValue(int index, int value, int mask, boolean write)
    {
        // A negative index means the current stage. A missing row or an out-of-range value returns
        // 7, a write stores mask as a byte and returns 0, and a read returns the stored byte.
        if (index < 0)
            index = this.stage;
        byte[] data;
        if ((data = this.cache[index]) == null)
            return (byte) 7;
        if (value < 0 || value >= data.length)
            return (byte) 7;

        if (data == null)
            return (byte) 0;
        else if (write)
        {
            data[value] = (byte) mask;
        }
        else
        {
            return data[value];
        }

        return (byte) 0;
    }

	private int accessState(int section, int value, boolean setter)
    {

		// Sections 0 to 3 are the four bytes of attributes[1], starting from the low byte. Higher
		// sections are 16-bit fields of attributes[2], where Java keeps only the low 5 bits of a
		// shift: section 4 uses bits 0 to 15 and section 5 (shift 80, so 16) uses bits 16 to 31.
		// value is not masked, so it must fit its field. Every write also resets input, state,
		// selections and item lists and returns 0.
		int result = 0;
        if (setter)
        {
			if (section == 0)
			{
				this.errorCode = (byte) action;
			}
            if (section < 4)
            {
				section *= 8;
                this.attributes[1] &= ~(255 << section);
                this.attributes[1] |= value << section;
            }
            else
            {
				section *= 16;
				this.attributes[2] &= ~(0xffff << section);
				this.attributes[2] |= value << section;
            }
        }
        else if (section < 4)
        {
			result = this.attributes[1] >> section * 8 & 255;

        }
        else
        {
			result = this.attributes[2] >> section * 16 & 65535;
        }

        if (setter)
        {
            this.canvas.resetInput();
            setState(0);
            this.selectedIndex[0] = 0;
            this.selectedIndex[1] = 0;
            this.keyCounters[0] = 0;
            this.keyCounters[1] = 0;
            this.choiceFlags[0] = false;
            this.choiceFlags[1] = false;
            this.offsets[0] = 0;
            this.offsets[1] = 0;
            this.canvas.setSoftKeys(0, 0);
            clearItemLists();
        }

        return result;

    }

    final short[] getTileScreenPos(int col, int row, short[] result)
    {

        // Tile (col, row) maps to x = tiles[6]*col + tiles[9]*row and y = tiles[8]*row +
        // tiles[7]*(bounds2[10] - col - 1), plus half a tile so the result is the centre. With
        // steps 16, 16, 8, 8, bounds2[10] 10 and a 32x16 tile, col 9 and row 0 give (160, 8). Kind
        // 5 adds another half tile width, and a null result writes into bounds2.
        if (result == null)
        {
            result = this.bounds2;
        }
		result[0] = (short) (this.tiles[6] * col + this.tiles[9]
				* row);
		result[1] = (short) (this.tiles[8] * row + this.tiles[7]
				* (this.bounds2[10] - col - 1));
		if (tiles[0] == 5)
		{
			result[0] += tiles[10] >> 1;
		}
		result[0] += tiles[10] >> 1;
		result[1] += tiles[11] >> 1;
        return result;

    }

	/**
	 * Returns the ids of units whose attributes match params, keeping only units that owner has
	 * when owner is given. Type 0 also accepts attribute 0 for each entry of params, types 1 and 2
	 * need an exact match on attribute type, and types 3 to 5 test attributes 3 to 5.
	 */
	private byte[] selectUnitIds(int type, int[] params, Pet owner)
    {

        try
        {
			Vector idList = new Vector();
			switch (type)
            {
				case 0:
				{

                for (short i = 0; i < GameData.unitCount; i++)
                {
					int sortValue = GameData.getAttribute(i, type);

					for (int j = 0; j < params.length; j++)
                    {

						if (sortValue == 0 || sortValue == params[j])
                        {
                            if (owner == null || (owner != null && owner.ownedCount(i) > 0))
                            {
								idList.addElement(new Integer(i));
                            }
                        }
                    }

                }

                break;

            }

				case 1:
				case 2:
            {

                for (short i = 0; i < GameData.unitCount; i++)
                {

					int sortValue = GameData.getAttribute(i, type);
	
					for (int j = 0; j < params.length; j++)
                    {
						if (sortValue == params[j])
                        {
							if (owner == null
									|| (owner != null && owner.ownedCount(i) > 0))
                            {
								idList.addElement(new Integer(i));
                            }
                        }
                    }
                }

                break;

            }

				case 3:
				case 4:
				case 5:
            {

                for (short i = 0; i < GameData.unitCount; i++)
                {
                    for (int j = 3; j <= 5; j++)
                    {
                        int sortValue = GameData.getAttribute(i, j);
                        for (int k = 0; k < params.length; k++)
                        {
                            // While enabled is set, attribute value 8 matches any param from 1 to
                            // 3; break leaves only the params loop, so one unit can be added once
                            // for each matching attribute.
                            if (params[k] >= 1 && params[k] <= 3)
                            {
                                if (this.enabled)
                                {
                                    if (sortValue == 8)
                                    {
                                        sortValue = params[k];
                                    }
                                }
                            }
                            if (sortValue == params[k]
                                    && (owner == null
                                            || (owner != null && owner
                                                    .ownedCount(i) > 0)))
                            {
                                idList.addElement(new Integer(i));
                                break;
                            }
                        }
                    }
                }

                break;

            }

            default:
            {
				return null;
            }
			}

			short agrsLen;

			// No match, an unknown type or an exception all give null; ids are stored through
			// byteValue, so ids above 127 become negative.
			if ((agrsLen = (short) idList.size()) <= 0)
            {
                return null;
            }

			byte[] ids = new byte[agrsLen];
			for (int i = 0; i < agrsLen; i++)
			{
				ids[i] = ((Integer) idList.elementAt(i)).byteValue();
            }

			return ids;

        }
			catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;

    }
}
