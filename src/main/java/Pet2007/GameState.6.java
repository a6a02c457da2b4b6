/*
 * Holds the running state of the pet game: the current level, the packed map cells, sprite lists,
 * saved flags and the clock, plus helpers that turn pet data into display rows. startBattle is the
 * central entry point: it releases the previous level's sprites and mail frames, loads a level
 * through the canvas, places the player and fills queue with avatars decoded from the map cells.
 * loadGame reads one saved record in a fixed field order and then calls startBattle with the
 * stored level. canStepTo and hasOverlap test movement against the pets and the player, and
 * insertSorted keeps items ordered by score. cells, tiles and masks are read together by all map
 * code, so they must come from the same loaded level.
 */
package Pet2007;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState {
	public boolean paused;
	private boolean hasSaveData;
	private boolean animating;
	public boolean visible;
	private boolean dialogueEnded;
	private boolean[] flags;
	private boolean[] doneFlags;
	public boolean dirty2;
	public boolean enabled;
	boolean ready;
	public boolean awaitingReply;
	public byte stage;
	protected short[] offsets;
	//相邻格的方向偏移
	byte[][] neighbors;
	protected PetCanvas canvas;
	/**
	 * Sprites kept in ascending computeScore order by insertSorted.
	 */
	protected Vector items;
	private short[] bgColor;
	private int[] counters2;
	private byte[] barFlags;
	private short[] barSizes;
	private short[] barPositions;
	private byte backdropIndex;
	public int action;
	public byte level;
	/**
	 * Two slots that startBattle derives from tiles[10] and tiles[11], depending on the layout in
	 * tiles[0].
	 */
	protected byte[] buffer;
	protected Pet player;
	public short[] sizes;
	public byte errorCode;
	private byte[] mapbuffer;
	public byte[] buffer2;
	private byte[] choices;
	/**
	 * tiles[1], tiles[2] and tiles[4] are bit shifts for the fields packed into each cells entry;
	 * tiles[0] selects the layout.
	 */
	protected byte[] tiles;
	protected short[] edgeMasks;
	private short month;
	//行走的四个方向
	static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
	protected int[] attributes;
	private int[] timers;
	protected int[][] grid;
	/**
	 * Packed per-tile values; one field is read with tiles[1] and masks[0], and two index fields
	 * are read with tiles[2]/masks[1] and tiles[4]/masks[3].
	 */
	protected int[][] cells;
	protected int[] masks;
	private int[] counters3;
	/**
	 * One byte array per level number, or null for a level not yet visited; it is saved with a
	 * length byte in front, where 0 stands for null.
	 */
	private byte[][] cache;
	protected byte[][] animIds;
	public short[] stats;
	public short[] bounds;
	/**
	 * Cleared on every startBattle and refilled with the avatars found in the map cells.
	 */
	protected Vector queue;
	private PetInfo selectedItem;
	public short[] clockValues;
	Image background;
	private String[] buttons;
	public String[] options;
	protected String hint;
	/**
	 * Name of the record store that loadGame opens.
	 */
	private String saveName = "p7";
	private Vector[] lists;
	/**
	 * Other pets on the map; hasOverlap checks them, and loadGame rebuilds this list from the
	 * save.
	 */
	public Vector pets;
	public short[] clock;
	/**
	 * Read from the save; a value of 3 makes startBattle load level 1 when level 0 is requested.
	 */
	private byte difficulty;
	private short year;

	/**
	 * Builds four rows: the first three come from GameData.getEvent(valueIndex, 0..2), and the
	 * last is line valueIndex of strings[14]. If the last row is wider than the option column, it
	 * is wrapped and the pieces replace it, so the result can be longer than four. Any exception
	 * gives null.
	 */
	private String[] buildAttributeLabels(int valueIndex, PetInfo info) {
		try {
			final String[] lines = new String[4];
			final String[] labels = {"\u5c5e\u6027", "\u5a01\u529b", "\u547d\u4e2d"};
			for (byte i = 0; i < lines.length; i += 1) {
				if (i == lines.length - 1) {
					lines[i] = PetCanvas.getLine(this.canvas.strings[14], valueIndex);
				} else {
					final short value = (short) GameData.getEvent(valueIndex, i);
					if (i == 1 && value <= 0) {
						//威力为0或-1时不直接显示数值
						if (value == 0) {
							lines[i] = labels[i] + "\uff1a" + "--";
						} else if (value == -1) {
							//威力由亲密度/3得出
							if (info == null) {
								lines[i] = labels[i] + "\uff1a" + "--";
							} else {
								// Example: if info.getValue(2, 1) is 50, the shown value is 16,
								// because the division truncates.
								final short power = (short) (info.getValue(2, 1) / 3);
								lines[i] = labels[i] + "\uff1a" + power;
							}
							lines[i] += "(\u4eb2\u5bc6/3)";
						}
					} else {
						//正常计算
						//属性名
						final String word = i == 0 ? PetCanvas.getLine(this.canvas.strings[12], value) : "" + value;
						lines[i] = labels[i] + "\uff1a" + word;
					}
				}
			}
			//比对谁能显示完整的属性名
			final int[] values = new int[this.options.length];
			// Stores the measured width of the options in stats[1], which later code also reads,
			// as a side effect of building these labels.
			final short size = (short) this.canvas.measureWidths(this.options, values);
			this.stats[1] = size;
			//宽度不够拆分字符串
			final int width = this.canvas.font.stringWidth(lines[lines.length - 1]);
			if (width > this.stats[1]) {
				// The wrap width is whatever remains of sizes[2] after the option column and one
				// lineHeight. Example: 4 rows with the last one split into 3 pieces gives 6 rows,
				// the first 3 unchanged.
				final String[] word2 = this.canvas.wrapText(lines[lines.length - 1], this.sizes[2] - this.stats[1] - this.canvas.lineHeight);
				final String[] lines2 = new String[lines.length + word2.length - 1];
				for (byte i = 0; i < lines.length - 1; i += 1) {
					lines2[i] = lines[i];
				}
				for (byte i = (byte) (lines.length - 1); i < lines2.length; i += 1) {
					lines2[i] = word2[i - lines.length + 1];
				}
				return lines2;
			}
			return lines;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps each skill slot to its name from strings[9]. A slot holding -128 shows the fixed
	 * no-skill text instead, so -128 is never used as a line index.
	 */
	private String[] buildSkillLabels(byte[] vector) {
		try {
			final String[] lines = new String[vector.length];
			for (byte i = 0; i < lines.length; i += 1) {
				//显示对应的技能名
				if (vector[i] == -128) {
					lines[i] = "没有技能";
				} else {
					final short index = vector[i];
					lines[i] = PetCanvas.getLine(this.canvas.strings[9], index);
				}
			}
			return lines;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds five rows from info.getEffort(0..4). Values are hidden as "--" only when vector is
	 * null and the pet has not achieved info.getValue(3, 0); with a non-null vector they are
	 * always shown. Any exception gives null, for example a null pet when vector is null.
	 */
	private static String[] buildStatLabels(PetInfo info, Pet pet, Vector vector) {
		try {
			final boolean monoColor = vector == null && !pet.isAchieved(info.getValue(3, 0));
			final String[] lines = new String[5];
			final String[] labels = {"体力","攻击","防御","敏捷","特殊"};
			for (byte i = 0; i < lines.length; i += 1) {
				lines[i] = labels[i] + "\uff1a" + (monoColor? "--": "" + info.getEffort(i));
			}
			return lines;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the label and the value of info.getValue(2, 2) as two separate rows, not one joined
	 * string.
	 */
	private static String[] buildEffortLabels(PetInfo info) {
		try {
			final String[] lines = new String[2];
			lines[0] = "\u52aa\u529b\u70b9\u6570\uff1a";
			lines[1] = "" + info.getValue(2, 2);
			return lines;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces every slot of the existing lists array with a new empty Vector, so lists must
	 * already be allocated. It then returns whatever updateClock returns.
	 */
	private boolean initLists() {
		try {
			for (byte i = 0; i < this.lists.length; i += 1) {
				this.lists[i] = new Vector();
			}
			return this.updateClock();
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	//按排序值插入精灵，保持列表有序
    private boolean insertSorted(PetSprite sprite) {
        // A sprite rejected by updateBlocked against bounds is never inserted, and the caller gets
        // false.
        if (!sprite.updateBlocked(this.bounds)) {
            return false;
        }
        //空白，直接插入
        if(items.size() == 0) {
        	items.addElement(sprite);
        } else {
	        // All scores are taken with tiles[0], so the ordering is only valid while the same
	        // layout stays loaded.
	        final int score = sprite.computeScore(tiles[0]);
	    	int start = 0;
	        int end = items.size() - 1;
	        int center = (start + end) / 2;
	        //不大于第一位，插入第一位
	    	if (score <= ((PetSprite) items.elementAt(start)).computeScore(tiles[0])) {
	    		items.insertElementAt(sprite, 0);
	    	} else {
	    		//不小于最后一位，插入最后一位
				if (score >= ((PetSprite) items.elementAt(end)).computeScore(tiles[0])) {
		    		items.insertElementAt(sprite, end + 1);
	    		} else {
	                //二分查找中间位插入
	                while (end - start > 1) {
	                	//相等时直接插在后面
	                	final int temp = ((PetSprite) items.elementAt(center)).computeScore(tiles[0]);
	        			if (score == temp) {
	        				start = center;
	        				break;
	    				}
	    				if (score > temp) {
	        				start = center;
	    				} else {
	        				end = center;
	        			}
	        			center = (start + end) / 2;
	                }
	                items.insertElementAt(sprite, start + 1);
	        	}
			}
		}
		return true;
    }

	public static boolean isSpecialType(final int type) {
		// True for types 0 and 1, any negative type, and types 18 and 26.
		if (type < 2 || type == 18 || type == 26) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isBonusType(int type) {
		// True for type 2 and for types 20 to 23; startBattle uses this to filter which avatars
		// are spawned.
		if (type == 2 || (type >= 20 && type <= 23)) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isOngoing() {
		// Compares against the same value that startBattle stores into action.
		return this.accessState(0, 0, false) != 4;
	}

	public final boolean isLateSeason() {
		try {
			// True when clock[3] is 18 or more, or 6 or less; for example 20 and 3 give true and
			// 12 gives false. A missing clock gives false.
			return this.clock[3] >= 18 || this.clock[3] <= 6;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true when (x, y) is blocked. Checks only run for stage below 18 or equal to 24;
	 * every other stage always allows the step. Any exception counts as blocked.
	 */
	private boolean canStepTo(final int x, final int y, final int hWidth, final int hHeight, final PetSprite who, final boolean flag) {
		try {
			if (this.stage < 18 || this.stage == 24) {
				//与其他角色相交时视为阻挡
				if (this.hasOverlap(x, y, hWidth, hHeight, who)) {
					return true;
				}
				final short[] point = {0, 0};
				this.getTileScreenPos(x, y, point);
				final int type = (this.cells[y][x] >> this.tiles[1] & this.masks[0]) * 2;
				final int index1 = this.cells[y][x] >> this.tiles[2] & this.masks[1];
				final int index2 = this.cells[y][x] >> this.tiles[4] & this.masks[3];
				// A cell is blocked when its doubled type field is not strictly between 0 and
				// edgeMasks.length, or when either index field is set, since those cells hold
				// avatars.
				if (type <= 0 || type >= this.edgeMasks.length || index1 > 0 || index2 > 0) {
					return true;
				} else if (flag) {
					//检查相邻格，地图外的格子跳过
					for (byte i = 0; i < this.neighbors.length; i += 1) {
						final int nextX = x + this.neighbors[i][0];
						final int nextY = y + this.neighbors[i][1];
						// The sprite overlap test runs even for neighbours outside the map; only
						// the tile test is skipped for them.
						if (this.hasOverlap(nextX, nextY, hWidth, hHeight, who)) {
							return true;
						}
						if (nextY >= 0 && nextY < this.cells.length && nextX >= 0 && nextX < this.cells[nextY].length) {
							final int type2 = (this.cells[nextY][nextX] >> this.tiles[1] & this.masks[0]) * 2;
							final int index3 = this.cells[nextY][nextX] >> this.tiles[2] & this.masks[1];
							final int index4 = this.cells[nextY][nextX] >> this.tiles[4] & this.masks[3];
							if (type2 <= 0 || type2 >= this.edgeMasks.length || index3 > 0 || index4 > 0) {
								return true;
							}
						}
					}
					return false;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	//是否按下了左右软键
	private boolean isSpecialDate() {
		final int code = this.canvas.pollKey();
		return code == -6 || code == -7;
	}

	/**
	 * Pads each field to 4, 2, 2, 2, 2, 2 digits, joins them and compares the results as longs, so
	 * earlier fields outrank later ones. Example: start {2007,3,9,8,5,0} becomes 20070309080500.
	 * Returns true only when end is strictly smaller than start.
	 */
	public static boolean isKeyLess(final short[] start, final short[] end) {
		//各段补零后的位数
		final byte[] sizes = {4, 2, 2, 2, 2, 2};
		String less = "";
		String larger = "";
		for (byte i = 0; i < end.length; i += 1) {
			String value = String.valueOf(end[i]);
			while (value.length() < sizes[i]) {
				value = "0" + value;
			}
			larger += value;
			value = String.valueOf(start[i]);
			while (value.length() < sizes[i]) {
				value = "0" + value;
			}
			less += value;
		}
		final long less2 = Long.parseLong(less);
		final long larger2 = Long.parseLong(larger);
		if(larger2 < less2) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a box of half size hWidth by hHeight around the tile's screen position. It tests that
	 * box against every pet except who, then against the player; each of those uses its own half
	 * size from bits 16 to 23 and 24 to 31 of packed.
	 */
	private boolean hasOverlap(int x, int y, int hWidth, int hHeight, PetSprite who) {
		try {
			final short[] point = {0, 0};
			this.getTileScreenPos(x, y, point);
			final short[] region = {(short) (point[0] - hWidth), (short) (point[1] - hHeight), (short) (point[0] + hWidth), (short) (point[1] + hHeight)};
			for(int i = 0; i < pets.size(); i++) {
				//自己不判断有没有相交
				if(pets.elementAt(i) != who) {
					final PetSprite instance = (PetSprite) pets.elementAt(i);
					// Reusing the parameters here is fine because region was already built from
					// the caller's half sizes.
					hWidth = instance.packed >> 16 & 0xff;
					hHeight = instance.packed >> 24 & 0xff;
					this.getTileScreenPos(instance.state[0], instance.state[1], point);
					if (PetCanvas.intersects(region, new short[] {(short) (point[0] - hWidth), (short) (point[1] - hHeight), (short) (point[0] + hWidth), (short) (point[1] + hHeight)})) {
						return true;
					}
				}
			}
            hWidth = this.player.packed >> 16 & 0xff;
            hHeight = this.player.packed >> 24 & 0xff;
            this.getTileScreenPos(this.player.state[0], this.player.state[1], point);
			if (PetCanvas.intersects(region, new short[] {(short) (point[0] - hWidth), (short) (point[1] - hHeight), (short) (point[0] + hWidth), (short) (point[1] + hHeight)})) {
				return true;
			}
			return false;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the truncated mean of getValue(3, 2) over the list; for example 4, 5 and 7 give 16 /
	 * 3 = 5. An empty or null list throws inside the try, so the method returns 5.
	 */
	private static byte averageStat(final Vector vector) {
		try {
			int count = 0;
			final int length = vector.size();
			for (byte i = 0; i < length; i += 1) {
				count += ((PetInfo) vector.elementAt(i)).getValue(3, 2);
			}
			return (byte) (count / length);
		} catch (final Exception e) {
			e.printStackTrace();
			return 5;
		}
	}

	/**
	 *返回两点间依次经过的路径点（Bresenham直线算法）
	 */
	private static Point[] buildLine(int x1_srcText, int y1_srcText, int x2, int y2) {
		boolean bFlag = false;
		short index = 0;
		// Equal endpoints give a one-point array; adjacent endpoints give an empty array, because
		// the last point is dropped.
		if (x1_srcText == x2 && y1_srcText == y2) {
			return new Point[] {new Point(x1_srcText, y1_srcText)};
		}
		Point[] anchor = new Point[5];

		int gradient_h = Math.abs(x2 - x1_srcText);
		int gradient_w = Math.abs(y2 - y1_srcText);

		//纵向变化更大时交换x、y轴，始终沿变化大的轴步进
		if (gradient_h < gradient_w) {
			bFlag = true;
			int temp;
			temp = x1_srcText;
			x1_srcText = y1_srcText;
			y1_srcText = temp;
			temp = x2;
			x2 = y2;
			y2 = temp;
			temp = gradient_h;
			gradient_h = gradient_w;
			gradient_w = temp;
		}

		final int x_rate = (x2 - x1_srcText) > 0 ? 1 : -1;
		final int y_rate = (y2 - y1_srcText) > 0 ? 1 : -1;
		int y1 = y1_srcText;
		//误差为负时的累加量
		final int dh2 = 2 * gradient_w;
		//副轴前进一步时的累加量
		final int dw2 = 2 * (gradient_w - gradient_h);
		// Example from (0,0) to (3,1): dh2 is 2, dw2 is -4 and offset starts at -1. The steps
		// produce (0,0), (1,1) and (2,1), and dropping the last point returns (0,0) and (1,1).
		int offset = dh2 - gradient_h;

		for (int x1 = x1_srcText; x1 != x2; x1 += x_rate) {
			if (offset < 0) {
				offset += dh2;
			} else {
				y1 = y1 + y_rate;
				offset += dw2;
			}
			final Point end = bFlag ? new Point(y1, x1) : new Point(x1, y1);

            // The array grows in steps of 5, so its length is always a multiple of 5 and at least
            // index.
            if (index >= anchor.length) {
                final Point[] newArray = new Point[anchor.length + 5];
                System.arraycopy(anchor, 0, newArray, 0, anchor.length);
                anchor = newArray;
            }
            anchor[index] = end;
			index = (short)(index + 1);
		}
		//结果去掉最后一个点
		final short count = (short) (index - 1);
        // count is always smaller than the array length, so this trim always runs and leaves no
        // null slots.
        if (count < anchor.length) {
            final Point[] newArray = new Point[count];
            System.arraycopy(anchor, 0, newArray, 0, count);
            anchor = newArray;
        }

		return anchor;
	}
	
	final boolean loadGame(boolean loadTutorial) {
		// When loadTutorial is set and playMusic returns false, the method returns true
		// immediately without touching the record store.
		if (loadTutorial && !this.canvas.playMusic(this.canvas.getWrappedText(6, -1))) {
			return true;
		}
		this.canvas.releaseState(this);
		boolean flag = false;
		try {
			this.dialogueEnded = true;
			// Opens the store, creating it if needed, and reads only the first record that has
			// data; the break below stops after that record, whether parsing succeeded or not.
			RecordStore store = RecordStore.openRecordStore(this.saveName, true);
			for (int i = 1; i < store.getNextRecordID(); i += 1) {
				if (store.getRecordSize(i) > 0) {
					final byte[] record = store.getRecord(i);
					if (record != null) {
						final ByteArrayInputStream bais_s = new ByteArrayInputStream(record, 0, record.length);
						DataInputStream input = new DataInputStream(bais_s);
						try {
							// The read order below is the save format and must match the writer
							// field for field; reading out of order shifts every later value.
							this.attributes = (int[]) PetCanvas.readArray(input, 0, 1);
							for (i = 0; i < this.cache.length; i += 1) {
								final byte length = input.readByte();
								if (length == 0) {
									this.cache[i] = null;
								} else {
									this.cache[i] = new byte[length];
									input.read(this.cache[i]);
								}
							}
							this.timers = (int[]) PetCanvas.readArray(input, 0, 1);
							this.animating = input.readBoolean();
						    this.level = input.readByte();
						    this.clockValues = (short[]) PetCanvas.readArray(input, 0, 2);
							this.clock = (short[]) PetCanvas.readArray(input, 0, 2);
							this.buffer2 = (byte[]) PetCanvas.readArray(input, 0, 3);
							this.choices = (byte[]) PetCanvas.readArray(input, 0, 3);
						    this.enabled = input.readBoolean();
						    this.difficulty = input.readByte();//难度
							this.doneFlags = (boolean[]) PetCanvas.readArray(input, 0, 4);
							this.flags = (boolean[]) PetCanvas.readArray(input, 0, 4);
							this.buttons = (String[]) PetCanvas.readArray(input, 0, 0);

							this.hasSaveData = input.readBoolean();
							this.action = input.readInt();
							this.awaitingReply = input.readBoolean();

				            // The player is created before load2, because load2 fills in an
				            // existing Pet.
				            if (this.player == null) {
				                this.player = new Pet(this);
				            }
							this.player.load2(input);
							// A save without buffer2 or choices gets new ones, built from the
							// player that was just loaded.
							if (this.buffer2 == null) {
								this.selectChoices(this.player);
							}
							if (this.choices == null) {
								this.pickThree();
							}

							// Both lists are cleared before the saved pets are added, so a load
							// never keeps sprites from the running level.
							this.queue.removeAllElements();
							this.pets.removeAllElements();
							i = input.readByte();
							for (int j = 0; j < i; j++) {
								final Pet instance = new Pet(this);
				                instance.load2(input);
								this.pets.addElement(instance);
							}
							
							// The level stored through accessState slot 2 is reopened. flag turns
							// true only when this succeeds, and any earlier parse exception is
							// swallowed, leaving flag false with the fields partly overwritten.
							if (this.startBattle(this.accessState(2, 0, false), -1, -1, 0, false, true)) {
								this.adjustView(this.player.pos[0], this.player.pos[1], false, true);
								this.accessState(0, 3, true);
			                	this.errorCode = (byte) this.action;
			                	flag = true;
			                	this.dirty2 = false;
							}
						} catch (final Exception e) {
						}
						input.close();
						break;
					}
				}
			}
			store.closeRecordStore();
			return flag;
		} catch (final Exception e) {
			e.printStackTrace();
			return flag;
		}
	}

	/**
	 * Releases the previous level's sprites and all mail frames of pets, player and child before
	 * loading, so that frames from two levels are never held at once. If loadLevel fails, it shows
	 * an error, sets dirty2 and returns false with stage unchanged.
	 */
	public final boolean startBattle(int level, final int aniIndex, final int destX, final int destY, final boolean flag1, final boolean flag2) {
		this.queue.removeAllElements();
		this.mapbuffer = null;
		this.selectedItem = null;
		this.canvas.releaseSprites(this.canvas.mainSprites);
		//切换音效
	    if ((this.stage >= 11 || level >= 11) && (this.stage < 11 || this.stage >= 17 || level < 11 || level >= 17)) {
	    	this.canvas.stopMusic();
	    }
		this.canvas.showLoading = true;
		if (this.difficulty == 3 && level == 0) {
	    	level = 1;
		}
		for (int j = 0; j < this.pets.size(); j++) {
			final Pet elem = (Pet) this.pets.elementAt(j);
			for (byte i = 0; i < elem.pendingMails.size(); i += 1) {
				final PetInfo letter = (PetInfo) elem.pendingMails.elementAt(i);
				this.canvas.releaseSprites(letter.frames);
			}
			for (byte i = 0; i < elem.deliveredMails.size(); i += 1) {
				final PetInfo letter = (PetInfo) elem.deliveredMails.elementAt(i);
				this.canvas.releaseSprites(letter.frames);
			}
		}
		if (this.player != null) {
			for (byte i = 0; i < player.pendingMails.size(); i += 1) {
				final PetInfo letter = (PetInfo) player.pendingMails.elementAt(i);
				this.canvas.releaseSprites(letter.frames);
			}
			for (byte i = 0; i < player.deliveredMails.size(); i += 1) {
				final PetInfo letter = (PetInfo) player.deliveredMails.elementAt(i);
				this.canvas.releaseSprites(letter.frames);
			}
			if (this.player.child != null) {
				for (byte i = 0; i < player.child.pendingMails.size(); i += 1) {
					final PetInfo letter = (PetInfo) player.child.pendingMails.elementAt(i);
					this.canvas.releaseSprites(letter.frames);
				}
				for (byte i = 0; i < player.child.deliveredMails.size(); i += 1) {
					final PetInfo letter = (PetInfo) player.child.deliveredMails.elementAt(i);
					this.canvas.releaseSprites(letter.frames);
				}
			}
		}
		this.setState(0);
		//载入地图层
		if (!this.canvas.loadLevel(level, this, true)) {
			final String[] messages = new String[] {"" + level};
			this.setWrappedText(PetCanvas.formatLine(this.canvas.strings[9], messages), null, null, -1, false);
	        this.dirty2 = true;
			this.canvas.showLoading = false;
			return false;
		}
		this.adjustView(aniIndex, destX, true, true);
		// stage changes only after loadLevel succeeds, and canStepTo reads it afterwards.
		this.stage = (byte) level;
		if (this.stage == 25) {
	        this.counters2[0] = this.animIds[0][0];
	        this.counters2[1] = 0;
	        this.barFlags[0] = 0;
	        this.barFlags[1] = 0;
	        this.barSizes[0] = (short) (this.bounds[2] - this.bounds[0]);
	        this.barSizes[1] = 88;
	        this.barPositions[0] = this.bounds[0];
	        this.barPositions[1] = (short) ((this.bounds[3] - this.bounds[1] - this.barSizes[1]) / 3);
	        for (byte i = 0; i < this.bgColor.length; i += 1) {
	        	this.bgColor[i] = 0;
	        }
		}
		this.dialogueEnded = true;
		this.background = null;
		switch (this.tiles[0]) {
		case 2:
			// Scales tiles[10] by 24 over the layout's divisor; for example 44 with layout 2 gives
			// 24.
			this.buffer[1] = this.buffer[0] = (byte) (this.tiles[10] * 24 / 44);
			break;
		case 3:
			this.buffer[1] = this.buffer[0] = (byte) (this.tiles[10] * 24 / 42);
			break;
		case 4:
			this.buffer[1] = this.buffer[0] = (byte) (this.tiles[10] * 24 / 33);
			break;
		case 5:
			this.buffer[1] = this.buffer[0] = this.tiles[10];
			break;
		default:
			this.buffer[0] = this.tiles[10];
			this.buffer[1] = this.tiles[11];
			break;
		}

		// Records the level in state slot 2, which is the value loadGame reads back to reopen it.
		this.accessState(2, level, true);
		this.attributes[2] = 0;
		if (this.animIds[1].length > 0) {
			final int index = this.animIds[1][0];
            // A negative aniIndex keeps the player's position and only swaps its frames and packed
            // data.
            if (aniIndex >= 0) {
            	if (flag2) {
                	this.player.reset(aniIndex, destX, this.canvas.animations[index], this.canvas.animIds[index], 0);
            	} else {
                	this.player.setFrames(this.canvas.animations[index], this.canvas.animIds[index],0);
            	}
            	this.player.setDirection(destY, 0);
            } else {
            	this.player.frames = this.canvas.animations[index];
    			this.player.packed = this.canvas.animIds[index];
            }
		}

		this.setLabel(0, this.hint, -1, -1, 3, 6);
		if (flag1) {
            this.setCursorPos(4, this.nextRandom(2) == 0 ? 20 : 30);
		}
		
		// These levels return early: no avatars are spawned and cache is untouched. Levels 11 to
		// 16 set sub-state 10, level 3 sets 9, and level 17 picks a random backdrop and sets 8.
		if (level == 25 || level == 26 || level == 3 || (level >= 11 && level <= 17)) {
			if (level >= 11 && level < 17) {
				this.accessState(0, 10, true);
			} else if (level == 3) {
				this.accessState(0, 9, true);
			} else if (level == 17) {
				this.backdropIndex = (byte) this.nextRandom(5);
				this.accessState(0, 8, true);
			}
			this.canvas.showLoading = false;
			return true;
		} else {
			// On the first visit the level gets a cache array of grid.length + 1 entries, all set
			// to 1, and sub-state 2; later visits use sub-state 1.
			if (this.cache[level] == null) {
				this.cache[level] = new byte[this.grid.length + 1];
				for (int i = 0; i < this.cache[level].length; i += 1) {
					this.cache[level][i] = 1;
				}
				this.accessState(0, 2, true);
			} else {
				this.accessState(0, 1, true);
			}
			this.action = this.accessState(0, 0, false);
			for (int y1 = 0; y1 < this.cells.length; y1 += 1) {
				for (int x1 = 0; x1 < this.cells[y1].length; x1 += 1) {
					final int index1 = this.cells[y1][x1] >> this.tiles[2] & this.masks[1];
					final int index2 = this.cells[y1][x1] >> this.tiles[4] & this.masks[3];
					if (index1 > 0 || index2 > 0) {
						final PetSprite instance = new PetAvatar(this);
						int index = 0;
						int[][] frames = null;
						if (index1 > 0) {
							final byte animIndex = this.animIds[0][index1 - 1];
				            index = this.canvas.animIds[animIndex];
				            frames = this.canvas.animations[animIndex];
						}
				        // In bonus levels, avatars whose animation type, in bits 4 to 9, equals 2
				        // are skipped while the player holds no item 42.
				        if (isBonusType(level) && (index >> 4 & 0x3f) == 2 && this.player.getItemCount(42) <= 0) {
				            continue;
				        }
				        instance.reset(x1, y1, frames, index, index2);
				        instance.setDirection(0, 0);
				        this.queue.addElement(instance);
					}
				}
			}
			this.showIntroText();

			// The child's position is set to -1 first, so placeUnit picks a fresh spot on the new
			// map with a random direction.
			if (this.player.child != null) {
				this.player.child.state[0] = -1;
				this.player.child.state[1] = -1;
				this.player.child.pos[0] = -1;
				this.player.child.pos[1] = -1;
				this.placeUnit(this.player.child, true, -1, -1, this.nextRandom(DIRECTIONS.length), this.nextRandom(2), false, true);
			}
			this.applyAutoEvents();
			this.canvas.showLoading = false;
			return true;
		}
	}

	/**
	 * min is applied first and max second, so when min is greater than max the result is max.
	 */
	static int clamp(final int value, final int min, final int max) {
		int result = value;
		if (result < min) {
			 result = min;
		}
		if (result > max) {
			result = max;
		}
		return result;
	}

	/**
	 * Brings month into 1 to 12 by carrying whole years, which changes month and year as a side
	 * effect. Leap years follow the Gregorian rule; for example month 14 of year 3 becomes month 2
	 * of year 4, which has 29 days.
	 */
	private byte daysInMonth() {
		while (this.month < 1 || this.month > 12) {
			if (this.month < 1) {
				this.month += 12;
				this.year -= 1;
			} else if (this.month > 12) {
				this.month -= 12;
				this.year += 1;
			}
		}
		final boolean leap_year = this.year % 4 == 0 && this.year % 100 != 0 || this.year % 400 == 0;
		switch (this.month) {
		case 1 :
		case 3 :
		case 5 :
		case 7 :
		case 8 :
		case 10 :
		case 12 :
			return 31;
		case 4 :
		case 6 :
		case 9 :
		case 11 :
			return 30;
		case 2 :
			return (byte) (leap_year ? 29 : 28);
		default :
			return -13;
		}
	}

	private void advanceTimer(final int step) {
		// depth is step / 10, kept between 1 and 1000; for example step 35 gives 3, so every third
		// call advances counters3[0]. Any step below 20 gives depth 1.
		final int depth = clamp(step / 10, 1, 1000);
        this.counters3[1] = this.counters3[1] + 1;
		if (this.counters3[1] % depth == 0) {
            this.counters3[1] = 0;
            this.counters3[0] = this.counters3[0] + 1;
		}
		for (byte i = 0; i < this.counters3.length; i += 1) {
			// Resets counters that have wrapped negative back to 0.
			if(this.counters3[i] < 0) {
				this.counters3[i] = 0;
			}
		}
	}
}
