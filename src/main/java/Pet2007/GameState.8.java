/*
 * Paints the game's screens on a MIDP Graphics and tests collisions on a tile map. The painters
 * share layout arrays that this class only reads or nudges: sizes, index, counters4, offsets,
 * timers, bounds and dialogRect. Several of them step timers or scroll offsets while they paint,
 * so each repaint also moves an animation forward. drawScene paints the map and sprites;
 * redrawScene calls it and then marks the whole screen in bounds, and the modal pages build on
 * these. findObjectAt turns a grid position into pixels and returns the player, a queued sprite,
 * the mover itself when it is blocked, or null when the box is free.
 */
package Pet2007;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState {
	/**
	 * One flag per arrow; for every true entry, arrow sprite j is drawn beside the selected
	 * option.
	 */
	private boolean[] choiceFlags;
	public boolean ready;
	public boolean visible;
	public boolean dirty;
	public boolean paused;
	public boolean enabled;
	private boolean highlightOthers;
	public boolean boxVisible;
	/**
	 * Pan direction for the framed picture: true moves it left, false moves it right.
	 */
	private boolean centered;
	/**
	 * Caption panel as x, y, width and height.
	 */
	private short[] menuRect;
	boolean finished;
	public byte stage;
	protected short[] levelInfo;
	byte[][] layers;
	protected PetCanvas canvas;
	protected Vector items;
	private byte[] indices;
	public int action;
	public byte[] state;
	public byte level;
	protected byte[] tileSize;
	protected PlayerSprite player;
	/**
	 * Sprite-set data drawn centred above the caption panel; null draws nothing.
	 */
	private int[] hitCounts;
	private byte pageIndex;
	/**
	 * Panel rectangle as x, y, width and height, used by the select panel and the option list.
	 */
	public short[] sizes;
	public byte mode;
	public byte[] buffer;
	protected byte[] tiles;
	protected short[] edgeMasks;
	private short[] bounds2;
	private int[] values;
	protected int[][] cells;
	protected int[] masks;
	/**
	 * timers[0] picks animation frames and sets the arrow wobble; a pan step is taken only when
	 * timers[1] is zero.
	 */
	private int[] timers;
	protected byte[][] animIds;
	/**
	 * counters4[1] is the first visible row of a list.
	 */
	private byte[] counters4;
	/**
	 * offsets[0] is the horizontal marquee shift of the selected name; offsets[1] is the vertical
	 * scroll of the details column.
	 */
	public short[] offsets;
	/**
	 * index[0] is the current tab and selects the palette; index[1] is the selected row.
	 */
	public byte[] index;
	/**
	 * Counts pan direction reversals in the start modal's picture page.
	 */
	private byte flip;
	public short[] stats;
	/**
	 * Dirty rectangle stored as left, top, right, bottom.
	 */
	public short[] bounds;
	/**
	 * mapDims[10] and mapDims[11] are the map's width and height in cells.
	 */
	protected short[] mapDims;
	private short[] captionPos;
	protected Vector queue;
	private Actor selectedItem;
	private short[] textPos;
	private String[] descriptions;
	private String lastMessage;
	public String[] itemNames;
	public String[] options;
	public String[] details;
	private String caption;
	private String[] buttonLabels;
	/**
	 * [0..3] is the frame's x, y, width and height; [4] and [5] are the picture position; [6] is
	 * the picture width used by the pan test.
	 */
	private short[] dialogRect;
	private short[] creditsColor;
	private int[] creditsAnim;
	private short[] creditsPos;
	private String[] creditLines;
	private short[] bannerOffset;
	private short[] creditsOrigin;
	private ParticleEffect effect;

	/**
	 * Paints a tabbed panel: a background below the header, a striped header, the selected item's
	 * sprite for some actions, a row of tabs, the option rows with a box and arrows on the
	 * selection, and a details column that scrolls when it overflows.
	 */
	private void drawSelectPanel(Graphics w) {
		if (sizes == null || itemNames == null || options == null)
			return;
		final int[] bgColors = {
				3388621, 13454387, 13448077, 13475379,
				3394958, 3374797, 11521331
		};
		final int[] labelColors = {
				6088447, 16741724, 16735421, 16763740,
				6094779, 6073855, 14745436
		};
		final int[] oddStripeColors = {
				745325, 7149835, 7146310, 7163147,
				748867, 736621, 6057227
		};
		final int[] evenStripeColors = {
				2530482, 11680806, 11675257, 11699750,
				2536056, 2517938, 10007078
		};

		w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
		// Each palette has seven entries, so index[0] and every tab index must be 0..6.
		w.setColor(bgColors[index[0]]);
		w.fillRect(0, sizes[1], PetCanvas.screenWidth, PetCanvas.screenHeight - sizes[1]);

		// nested stripes forming the header frame
		int padding = 0;
		// Each pass fills a rectangle inset 5 pixels more on every side. On a 176-wide screen the
		// fills are 176, 166, 156 and 146 wide, and the message is drawn 2 pixels below the
		// innermost top edge (y 17), centred (0x11 is TOP|HCENTER).
		for (byte i = 0; i < 4; i++) {
			int pw = PetCanvas.screenWidth - padding * 2;
			int ph = sizes[1] - padding * 2;
			int px = padding;
			int py = padding;
			if (i % 2 == 0) {
				w.setColor(evenStripeColors[index[0]]);
			} else {
				w.setColor(oddStripeColors[index[0]]);
			}
			w.fillRect(px, py, pw, ph);
			padding += 5;

			if (i == 3 && lastMessage != null)
				PetCanvas.drawShadowText(lastMessage, sizes[0] + sizes[2] / 2, py + 2, w, 0x000000, 0xFFFFFF, 0x11);
		}

		// The sprite's origin is overwritten each paint so that it sits at the centre of the
		// header.
		if (selectedItem != null && (action == 8 || action == 9 || action == 11
				|| action == 12 || action == 16)) {
			selectedItem.origin[0] = (short) (PetCanvas.screenWidth / 2);
			selectedItem.origin[1] = (short) (sizes[1] / 2);
			selectedItem.paint(w, false, true);
		}

		// tabs from the current one to the end, then wrapping to the start
		short labelX = (short) (sizes[0] + canvas.lineHeight / 4);
		// Each tab's fill is its text width plus half a line. Drawing stops once labelX reaches
		// the panel's right edge, sizes[0]+sizes[2].
		for (byte i = index[0]; i < itemNames.length; i++) {
			short labelWidth = (short) canvas.font.stringWidth(itemNames[i]);
			// When highlightOthers is set, every tab except the current one is greyed.
			if (highlightOthers && i != index[0])
				w.setColor(0xCFCFCF);
			else
				w.setColor(labelColors[i]);
			w.fillRect(labelX - canvas.lineHeight / 4, sizes[1] - 1, labelWidth + canvas.lineHeight / 2, canvas.lineHeight);

			// The current tab also fills the panel body below the tab row in its own colour, so
			// the tab and the body read as one shape.
			if (i == index[0]) {
				short py = (short) (sizes[1] - 1 + canvas.lineHeight);
				w.fillRect(sizes[0], py, sizes[2], sizes[1] + sizes[3] - py);
			}

			w.setColor(0x000000);
			w.drawString(itemNames[i], labelX, sizes[1], 0x14);
			labelX += labelWidth + canvas.lineHeight / 2;
			if (labelX >= sizes[0] + sizes[2])
				break;
		}

		// Tabs before the current one follow on from wherever labelX stopped, in their own
		// colours.
		for (byte i = 0; i < Math.min(itemNames.length, index[0]); i++) {
			short labelWidth = (short) canvas.font.stringWidth(itemNames[i]);
			w.setColor(labelColors[i]);
			w.fillRect(labelX - canvas.lineHeight / 4, sizes[1] - 1, labelWidth + canvas.lineHeight / 2, canvas.lineHeight);

			w.setColor(0x000000);
			w.drawString(itemNames[i], labelX, sizes[1], 0x14);
			labelX += labelWidth + canvas.lineHeight / 2;
			if (labelX >= sizes[0] + sizes[2])
				break;
		}

		short menuY = (short) (sizes[1] + 1 + canvas.lineHeight);
		// Rows start at the scroll top and stop once menuY reaches the panel bottom,
		// sizes[1]+sizes[3].
		for (byte i = counters4[1]; i < options.length; i++) {
			short menuX = (short) (sizes[0] + canvas.lineHeight / 4);

			if (i == index[1]) {
				short menuWidth = (short) canvas.font.stringWidth(options[i]);
				w.setColor(0x000000);
				w.drawRect(menuX - 2, menuY - 2, 4 + menuWidth, canvas.lineHeight);
				advanceTimer(50);

				for (byte j = 0; j < this.choiceFlags.length; j++) {
					boolean showFlag = this.choiceFlags[j];
					if (showFlag) {
						// For arrow 0 the multiplier is -1, so it moves left; arrow j moves right
						// by j. The amplitude timers[0]/2%3+1 cycles 1, 2, 3; with timers[0]=4 it
						// is 3, so arrow 0 sits 3 pixels left of menuX+menuWidth+10 and arrow 1
						// sits 3 pixels right of it.
						int cx = menuX + menuWidth + 10 + (j == 0 ? (byte) -1 : j) * (timers[0] / 2 % 3 + 1);
						int cy = menuY + canvas.lineHeight / 2;
						canvas.drawVectorSprite(w, canvas.arrowSprites, cx, cy, 2, j);
					}
				}
			}

			w.setColor(0x000000);
			w.drawString(options[i], menuX, menuY, 0x14);
			menuY += canvas.lineHeight;
			if (menuY >= sizes[1] + sizes[3])
				break;
		}

		if (details != null) {
			short detailX = (short) (sizes[0] + sizes[2] - canvas.lineHeight / 4);
			menuY = (short) (sizes[1] + 1 + canvas.lineHeight);
			short detailTop = menuY;

			// scroll the details when they do not fit
			int totalHeight = details.length * canvas.lineHeight;
			// The column scrolls up 2 pixels per paint only when it is taller than the body minus
			// one line. Once its last line passes detailTop, offsets[1] becomes
			// -(sizes[3]-lineHeight), so the text restarts at the clip bottom. With sizes[3]=100
			// and lineHeight=15 it reappears 85 pixels below detailTop.
			if (totalHeight > sizes[3] - canvas.lineHeight) {
				offsets[1] = (short) (offsets[1] + 2);
				menuY = (short) (menuY - offsets[1]);

				if (menuY + totalHeight <= detailTop)
					offsets[1] = (short) (- sizes[3] + canvas.lineHeight);
			}

			w.setClip(sizes[0], detailTop, sizes[2], sizes[3] - canvas.lineHeight);
			for (byte i = 0; i < details.length; i++) {
				// Null entries are skipped and take no vertical space.
				if (details[i] != null) {
					w.setColor(0x000000);
					// 0x10|0x08 is TOP|RIGHT, so details are right-aligned to detailX.
					w.drawString(details[i], detailX, menuY, 0x10 | 0x08);
					menuY += canvas.lineHeight;
					if (menuY >= sizes[1] + sizes[3])
						return;
				}
			}
		}
	}

	/**
	 * Stage 3 and stages 11 to 17 are full-screen pictures that return early. Every other stage
	 * paints the map, scrolled or as tiles, then an optional overlay, then the items in Vector
	 * order, so later items cover earlier ones, then the particle effect.
	 */
	private void drawScene(Graphics w, boolean scrolled) {
		if (stage == 3) {
			w.setColor(0x000000);
			w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
			w.fillRect(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
			w.setColor(0x38CDFB);
			// A 176-pixel band centred horizontally covers rows indices[0] to
			// indices[0]+indices[1]; the sprite stands at the middle of its bottom edge.
			w.fillRect((PetCanvas.screenWidth - 176) / 2, indices[0], 176, indices[1]);
			canvas.drawSpriteSet(w, canvas.animations[animIds[0][0]][0], PetCanvas.screenWidth / 2, indices[0] + indices[1], 0, -1, bounds);
			return;
		}

		if (stage >= 11 && stage <= 17) {
			w.setColor(0x000000);
			w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
			w.fillRect(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
			canvas.drawSpriteSet(w, canvas.animations[animIds[0][0]][0], PetCanvas.screenWidth / 2, 0, 0, -1, bounds);
			return;
		}

		if (scrolled)
			drawScrolledBackground(w);
		else
			drawTiles(w);

		// When both checks hold, the last id in animIds[0] is drawn at the screen centre.
		if (isSpecialType(stage) && isLateSeason()) {
			byte i = animIds[0][animIds[0].length - 1];
			canvas.drawSpriteSet(w, canvas.animations[i][0], PetCanvas.screenWidth / 2, PetCanvas.screenHeight / 2, 0, -1, bounds);
		}
		for (byte i = 0; i < items.size(); i++) {
			PetSprite sprite = (PetSprite) items.elementAt(i);
			sprite.draw(w, bounds);
		}
		if (isSpecialType(stage) && effect != null) {
			// The effect is updated inside paint, so it advances once per repaint of a special
			// stage.
			effect.update();
			effect.paint(w);
		}
	}

	private void redrawScene(Graphics w) {
		drawScene(w, false);
		// Marks the whole screen as dirty, in left, top, right, bottom order.
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = PetCanvas.screenWidth;
		bounds[3] = PetCanvas.screenHeight;
	}

	/**
	 * Draws the caption panel and text, plus the sprite from hitCounts above it when one is set.
	 * An empty caption draws nothing.
	 */
	private void drawCaption(Graphics w) {
		if (caption == null || caption.length() <= 0)
			return;

		canvas.drawPanel(w, menuRect[0], menuRect[1], menuRect[2], menuRect[3], 0xEBFFB4, 0x000000);
		w.setClip(menuRect[0], menuRect[1], menuRect[2], menuRect[3]);

		PetCanvas.drawShadowText(caption, captionPos[0], captionPos[1], w, 0x000000, 0xFFFFFF, 0x14);

		if (hitCounts != null) {
			advanceTimer(5);
			// This local array shadows the field; after unionBounds its height plus 2 sets how far
			// above the panel the sprite is drawn.
			short[] bounds = {0, 0, 0, 0};
			canvas.unionBounds(0, 0, hitCounts[0], bounds, -1);
			int h = bounds[3] - bounds[1] + 2;
			int x = menuRect[0] + menuRect[2] / 2;
			int y = menuRect[1] - h;
			canvas.drawSpriteSet(w, hitCounts, x, y, timers[0], -1, null);
		}
	}

	/**
	 * Draws a two-column list inside the sizes panel: names on the left, clipped to stats[0]
	 * pixels, and options right-aligned. It needs state[0] >= 1, and options must be at least as
	 * long as itemNames, since both are read with the same index.
	 */
	private void drawOptionList(Graphics w) {
		if (state[0] < 1 || itemNames == null || options == null)
			return;

		canvas.drawPanel(w, sizes[0], sizes[1], sizes[2], sizes[3], 0xEBFFB4, 0x000000);
		int cursorY = sizes[1] + 1;
		w.setClip(sizes[0], sizes[1], sizes[2], sizes[3]);
		for (int i = counters4[1]; i < itemNames.length; i++) {
			int labelX;
			int cursorX = labelX = sizes[0] + canvas.lineHeight / 4;

			if (i == index[1]) {
				int nameWidth = canvas.font.stringWidth(itemNames[i]);
				w.setColor(0xFF0000);
				// The red box is as wide as the name or the column, whichever is smaller, plus 2.
				w.drawRect(cursorX - 1, cursorY - 1, 2 + (nameWidth > stats[0] ? (int) stats[0] : nameWidth), canvas.font.getHeight());

				// marquee for names wider than the column
				if (nameWidth > stats[0]) {
					// The selected name moves 1 pixel left per paint. Once its right end passes
					// labelX, offsets[0] becomes -stats[0] and the name re-enters from the
					// column's right edge. With stats[0]=60 and a 90-pixel name, it scrolls 90
					// pixels, then starts 60 pixels to the right.
					offsets[0]++;
					cursorX -= offsets[0];

					if (cursorX + nameWidth <= labelX)
						offsets[0] = (short) (-stats[0]);
				}
			}

			// The last row's clip is cut short so that it cannot draw below the panel.
			int h = canvas.lineHeight + 1;
			if (cursorY - 1 + h > sizes[1] + sizes[3])
				h = sizes[1] + sizes[3] - (cursorY - 1);
			w.setClip(labelX, cursorY - 1, stats[0], h);

			w.setColor(0x000000);
			w.drawString(itemNames[i], cursorX, cursorY, 0x14);

			int itemX = sizes[0] + sizes[2] - canvas.lineHeight / 4;
			w.setClip(sizes[0], sizes[1], sizes[2], sizes[3]);
			w.setColor(0x000000);
			w.drawString(options[i], itemX, cursorY, 0x10 | 0x08);
			cursorY += canvas.lineHeight;
			if (cursorY >= sizes[1] + sizes[3])
				return;
		}
	}

	/**
	 * Clears the screen to black and draws the start modal page picked by state[0]: 0 is
	 * typewriter text, 1 is the scene with labels, descriptions and two sprite rows, and 2 is a
	 * picture panning inside a corner frame.
	 */
	private void drawStartModal(Graphics w) {
		w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
		w.setColor(0x000000);
		w.fillRect(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
		switch (state[0]) {
			case 0 : {
				if (descriptions == null)
					return;
				int[] colors = {0xFEFEFE, 0xE7EABA, 0x4E4E4E};
				// typewriter text: characters up to timers[0] are lit, the current one glows
				byte i = 0;
				for (byte j = 0; j < descriptions.length; j++) {
					int x = textPos[0] - canvas.font.stringWidth(descriptions[j]) / 2;
					int y = textPos[1] + j * canvas.lineHeight;
					for (byte k = 0; k < descriptions[j].length(); k++) {
						char c = descriptions[j].charAt(k);
						if (i == timers[0]) {
							w.setColor(colors[1]);
							w.drawChar(c, x - 1, y - 1, 0x10 | 1);
							w.drawChar(c, x + 1, y + 1, 0x10 | 1);
							w.drawChar(c, x - 1, y + 1, 0x10 | 1);
							w.drawChar(c, x + 1, y - 1, 0x10 | 1);
							w.setColor(colors[0]);
							for (byte l = 0; l < 4; l++)
								w.fillRect(x, y + (l + 1) * (canvas.lineHeight / 5), randomInRange(canvas.lineHeight / 2, canvas.lineHeight * 3 / 2), 1);

						}
						w.setColor(i <= timers[0] ? colors[0] : colors[2]);
						w.drawChar(c, x, y, 0x10 | 1);
						i++;
						x += canvas.font.charWidth(c);
					}
				}
				return;
			}
			case 1 : {
				if (bounds2 == null)
					return;
				redrawScene(w);
				w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
				// The labels sit 4 pixels from the left, anchored LEFT, unless
				// bounds2[0]+bounds2[2] is below the screen width; then they sit 4 pixels from the
				// right, anchored RIGHT. Their y is the mean of bounds2[1] and bounds2[3], with
				// one label half a line above it and one half a line below.
				int[] b = {4, (bounds2[1] + bounds2[3]) / 2};
				if (bounds2[0] + bounds2[2] < PetCanvas.screenWidth)
					b[0] = PetCanvas.screenWidth - b[0];

				PetCanvas.drawShadowText(buttonLabels[pageIndex], b[0], (b[1] - canvas.lineHeight / 2), w, 0xFFFFFF, 0x000000, 0x10 | (b[0] < PetCanvas.screenWidth / 2 ? 4 : 8));
				PetCanvas.drawShadowText(buttonLabels[pageIndex + 1], b[0], (b[1] + canvas.lineHeight / 2), w, 0xFFFFFF, 0x000000, 0x10 | (b[0] < PetCanvas.screenWidth / 2 ? 4 : 8));

				// Descriptions are clipped to the bottom three lines of the screen.
				w.setClip(0, PetCanvas.screenHeight - canvas.lineHeight * 3, PetCanvas.screenWidth, canvas.lineHeight * 3);
				int y = textPos[1];
				for (short j = 0; j < descriptions.length; j++) {
					PetCanvas.drawShadowText(descriptions[j], textPos[0], y, w, 0xFFFFFF, 0x000000, 0x11);
					y += canvas.lineHeight;
				}

				y = PetCanvas.screenHeight - canvas.lineHeight;
				// Frames 0 and 1 of the same animation are stacked upward from the bottom line.
				for (byte m = 0; m < 2; m++) {
					canvas.drawSpriteSet(w, canvas.animations[animIds[0][21]][m], textPos[0], y, timers[0], -1, bounds);
					y -= canvas.lineHeight;
				}
				return;
			}
			case 2 : {
				bounds[0] = 0;
				bounds[1] = 0;
				bounds[2] = PetCanvas.screenWidth;
				bounds[3] = PetCanvas.screenHeight;

				advanceTimer(2);

				// pan the picture back and forth inside the frame
				if (flip <= 2 || dialogRect[0] != (PetCanvas.screenWidth - dialogRect[2]) / 2)
					if (centered) {
						if (timers[1] == 0)
							dialogRect[4] = (short) (dialogRect[4] - 1);
						if (dialogRect[4] + dialogRect[6] <= dialogRect[0] + dialogRect[2]) {
							flip++;
							centered = !centered;
						}
					} else {
						if (timers[1] == 0)
							dialogRect[4] = (short) (dialogRect[4] + 1);
						if (dialogRect[4] >= dialogRect[0]) {
							flip++;
							centered = !centered;
						}
					}

				// Clips the picture to the frame, given as left, top, right, bottom.
				short[] boundsBox = {dialogRect[0], dialogRect[1], (short) (dialogRect[0] + dialogRect[2]), (short) (dialogRect[1] + dialogRect[3])};
				canvas.drawSpriteSet(w, canvas.animations[animIds[0][21]][2], dialogRect[4], dialogRect[5], timers[0], -1, boundsBox);
				drawCornerFrame(w, dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3], 5, 0xFFFFFF);
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Draws eight bars just outside the box, each cornerLen thick and a third of the box's width
	 * or height long, plus a centre cross. For a 120x90 box with cornerLen 5, the horizontal bars
	 * are 40x5 starting at boxX-5 and boxX+85, the vertical bars are 5x30, and the cross arms are
	 * 40 long.
	 */
	private static void drawCornerFrame(Graphics w, int boxX, int boxY, int width, int height, int cornerLen, int color) {
		w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
		w.setColor(color);
		int segW = width / 3;
		int segH = height / 3;
		// horizontal corner pieces
		w.fillRect(boxX - cornerLen, boxY - cornerLen, segW, cornerLen);
		w.fillRect(boxX - cornerLen, boxY + height, segW, cornerLen);
		w.fillRect(boxX + width + cornerLen - segW, boxY - cornerLen, segW, cornerLen);
		w.fillRect(boxX + width + cornerLen - segW, boxY + height, segW, cornerLen);
		// vertical corner pieces
		w.fillRect(boxX - cornerLen, boxY - cornerLen, cornerLen, segH);
		w.fillRect(boxX - cornerLen, boxY + height + cornerLen - segH, cornerLen, segH);
		w.fillRect(boxX + width, boxY - cornerLen, cornerLen, segH);
		w.fillRect(boxX + width, boxY + height + cornerLen - segH, cornerLen, segH);
		// centre cross
		int crossLen = segW;
		w.fillRect(boxX + width / 2 - crossLen / 2, boxY + height / 2 - cornerLen / 2, crossLen, cornerLen);
		w.fillRect(boxX + width / 2 - cornerLen / 2, boxY + height / 2 - crossLen / 2, cornerLen, crossLen);
	}

	/**
	 * Clears the dirty rectangle to black, then draws the credits page for state[0]: 1 is coloured
	 * lines centred on creditsPos[0], 2 is the picture with black bars creditsPos[1] tall at top
	 * and bottom, and 3 or 4 is the picture with an animated banner.
	 */
	private void drawPageContent(Graphics w) {
		w.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
		w.setColor(0x000000);
		w.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
		switch (state[0]) {
			case 1 :
				w.setColor(creditsColor[0], creditsColor[1], creditsColor[2]);
				for (byte i = 0; i < creditLines.length; i++) {
					int y = creditsPos[1] + i * canvas.lineHeight;
					w.drawString(creditLines[i], creditsPos[0], y, 0x10 | 1);
				}
				return;
			case 2 :
				canvas.drawVectorSprite(w, canvas.mainSprites, creditsOrigin[0], creditsOrigin[1], 0, -1);
				w.setColor(0x000000);
				w.fillRect(0, 0, PetCanvas.screenWidth, creditsPos[1]);
				w.fillRect(0, PetCanvas.screenHeight - creditsPos[1], PetCanvas.screenWidth, creditsPos[1]);
				return;
			case 3 :
			case 4 :
				canvas.drawVectorSprite(w, canvas.mainSprites, creditsOrigin[0], creditsOrigin[1], 0, -1);
				w.setColor(0x000000);
				w.fillRect(0, 0, PetCanvas.screenWidth, creditsPos[1]);
				// Everything below creditsPos[1]+bannerOffset[1] is blacked out, so the visible
				// band is bannerOffset[1] tall.
				w.fillRect(0, creditsPos[1] + bannerOffset[1], PetCanvas.screenWidth, PetCanvas.screenHeight - (creditsPos[1] + bannerOffset[1]));

				canvas.drawSpriteSet(w, canvas.animations[animIds[0][creditsAnim[0]]][0], creditsOrigin[0], creditsOrigin[1], creditsAnim[1], -1, bounds);
				// In state 4 with suppressMenu set, an extra sprite is centred in the lower black
				// band; its frame comes from canvas.cursor[0].
				if (canvas.suppressMenu && state[0] == 4) {
					int y = PetCanvas.screenHeight - (PetCanvas.screenHeight - creditsPos[1] - bannerOffset[1]) / 2;
					// animation id is stored as an unsigned byte
					short b;
					// A byte read back as -56, for example, becomes 200 after adding 256.
					if ((b = (short) animIds[0][1]) < 0)
						b = (short) (b + 256);
					canvas.drawSpriteSet(w, canvas.animations[b][canvas.cursor[0]], creditsOrigin[0], y, timers[0], -1, bounds);
					advanceTimer(2);
					// The arrows sit 46, 47 or 48 pixels either side of the centre as timers[0]
					// advances.
					int x = timers[0] / 2 % 3 + 1 + 45;
					canvas.drawVectorSprite(w, canvas.arrowSprites, creditsOrigin[0] - x, y, 2, 0);
					canvas.drawVectorSprite(w, canvas.arrowSprites, creditsOrigin[0] + x, y, 2, 1);
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Tests a box reaching width and height pixels either side of the grid point. The checks run
	 * in order: map edges, then the player, then queued sprites, then tile objects and walls in
	 * the 2x2 cells nearest the point. It returns the blocking sprite, returns self when the mover
	 * is stuck, or returns null when the box is free.
	 */
	final PetSprite findObjectAt(int gridX, int gridY, int width, int height, PetSprite self, boolean checkMovable) {
		short[] point = gridToScreen(gridX, gridY, null, false);

		int cx = point[0];
		int cy = point[1];

		int x = point[0] / tileSize[0];
		int y = point[1] / tileSize[1];

		short[] b = {(short) (point[0] - width), (short) (point[1] - height), (short) (point[0] + width), (short) (point[1] + height)};
		boolean outside = false;

		// A non-player mover past the map edge is blocked at once. The player still gets sprite
		// collisions, but is blocked afterwards.
		if (b[0] < 0 || b[1] < 0 || b[2] >= mapDims[10] * tileSize[0] || b[3] >= mapDims[11] * tileSize[1]) {
			if (self != player)
				return self;
			outside = true;
		}

		if (self != player && player.collidesWith(b))
			return player;

		boolean blocked = false;
		for (int i = 0; i < queue.size(); i++) {
			PetSprite s = (PetSprite) queue.elementAt(i);
			if (s == self || !s.collidesWith(b))
				continue;

			// The mover's weight is bits 4 to 9 of packed. On stage 18 with boxVisible set, a
			// weightless mover counts as weight 1.
			int weight = self.packed >> 4 & 0x3F;

			if (stage == 18 && weight == 0 && boxVisible)
				weight = 1;

			// A sprite blocks if the mover has weight, if checkMovable is off, or if the sprite
			// has frames. Otherwise it is returned as pushable only when canMoveTo(4, 0) holds.
			if (weight != 0 || !checkMovable || s.frames != null) {
				blocked = true;
				break;
			}
			if (s.canMoveTo(4, 0))
				return s;
		}

		// the topmost overlapping object wins
		if (blocked) {
			// Scanning from the end returns the last matching sprite in the queue.
			for (int i = queue.size() - 1; i >= 0; i--) {
				PetSprite s = (PetSprite) queue.elementAt(i);
				if (s == self || !s.collidesWith(b))
					continue;

				int weight = self.packed >> 4 & 0x3F;

				if (stage == 18 && weight == 0 && boxVisible)
					weight = 1;

				if (weight != 0 || !checkMovable || s.frames != null)
					return s;
				if (s.canMoveTo(4, 0))
					return s;
			}
		}

		if (outside)
			return self;

		byte halfW = (byte) (tileSize[0] >> 1);
		byte halfH = (byte) (tileSize[1] >> 1);

		// cx and cy become offsets from the cell centre. A positive offset means the point is in
		// the right or lower half, so the block starts at this cell rather than at its left or
		// upper neighbour. With 16-pixel tiles and the point (40, 20): x=2, cx=0, so the columns
		// are 1 and 2; y=1, cy=-4, so the rows are 0 and 1.
		cx -= x * tileSize[0] + halfW;
		cy -= y * tileSize[1] + halfH;

		// check the 2x2 block of cells nearest to the point
		int dx = -1;
		int dy = -1;

		int left = (x - 1) * tileSize[0];
		int top = (y - 1) * tileSize[1];

		if (cx > 0) {
			dx++;
			left += tileSize[0];
		}

		if (cy > 0) {
			dy++;
			top += tileSize[1];
		}

		byte[][] quarters = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};

		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 2; col++) {
				int cellX = x + dx + col;
				int cellY = y + dy + row;
				if (cellX < 0 || cellX >= mapDims[10] || cellY < 0 || cellY >= mapDims[11])
					continue;

				int object;
				// The object field is extracted with tiles[2] and masks[1]; it is a 1-based index
				// into animIds[0], and 0 means no object.
				if ((object = cells[cellY][cellX] >> tiles[2] & masks[1]) > 0) {
					byte anim = animIds[0][object - 1];
					int flags = canvas.animIds[anim];
					// If the animation flags have zero in bits 4 to 9, the whole cell blocks.
					// Otherwise a box of half-size bits 16 to 23 by bits 24 to 31 around the cell
					// centre blocks.
					if ((flags >> 4 & 0x3F) == 0) {
						short[] cellBox = {(short) (left + col * tileSize[0]), (short) top, 0, 0};
						cellBox[2] = (short) (cellBox[0] + tileSize[0]);
						cellBox[3] = (short) (cellBox[1] + tileSize[1]);
						if (PetCanvas.intersects(b, cellBox))
							return self;
					} else {
						int halfWidth = flags >> 16 & 0xFF;
						int halfHeight = flags >> 24 & 0xFF;
						int centerX = left + (tileSize[0] >> 1) + col * tileSize[0];
						int centerY = top + (tileSize[1] >> 1);
						short[] objectBox = {(short) (centerX - halfWidth), (short) (centerY - halfHeight), (short) (centerX + halfWidth), (short) (centerY + halfHeight)};
						if (PetCanvas.intersects(b, objectBox))
							return self;
					}
				}

				short[] cellBox = {(short) (left + col * tileSize[0]), (short) top, 0, 0};
				cellBox[2] = (short) (cellBox[0] + tileSize[0]);
				cellBox[3] = (short) (cellBox[1] + tileSize[1]);

				if (PetCanvas.intersects(b, cellBox)) {
					// The wall field is doubled, so a field of 0 gives 0 and the method returns
					// null at once; field n reads edgeMasks[2n-1].
					int wall = (cells[cellY][cellX] >> tiles[1] & masks[0]) * 2;

					if (wall < 2)
						return null;

					// A mask of 15 blocks all four quarters. Otherwise bit q blocks quarter q, in
					// the order of the quarters table, shrunk 2 pixels on each side: with 16-pixel
					// tiles, each box is 4x4.
					if (edgeMasks[wall - 1] == 15)
						return self;
					// each bit blocks one quarter of the cell
					if (edgeMasks[wall - 1] != 0) {
						for (int q = 0; q < 4; q++) {
							if ((edgeMasks[wall - 1] >> q & 1) != 0) {
								short[] quarterBox = {(short) (left + col * tileSize[0] + quarters[q][0] + 2), (short) (top + quarters[q][1] + 2), 0, 0};
								quarterBox[2] = (short) (quarterBox[0] + halfW - 4);
								quarterBox[3] = (short) (quarterBox[1] + halfH - 4);
								if (PetCanvas.intersects(b, quarterBox))
									return self;
							}
						}
					}
				}
			}

			// Only top moves per row, because each column's x is left plus col tile widths.
			top += tileSize[1];
		}

		return null;
	}

}
