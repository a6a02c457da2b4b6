/*
 * Holds one pet's stats and draws it in battle. Type, size, level and a value set to 3 live in
 * values; levels keeps the three labelled stats, plus experience, effort, status flags, ratings,
 * timers and two names. Getters and setters catch bad indexes and return -13, false or null
 * instead of throwing. Relative changes append lines to game.message. save and load write and read
 * the same fields in the same order.
 */
package Pet2007;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PetInfo {
	
	private GameState game;

	public long ownerId;
	private short bonus;
	private byte values[];
	public short origin[], home[];
	public boolean selected;
	private byte bounds[];
	public byte size[];
	private int experience[], counters[];
	private short levels[], effort[], timers[];
	public short position[];
	private byte ratings[];
	private boolean flags[], status[], learned[];
	public long packedId;
	private String names[];
	public Vector frames;
	
	public PetInfo(GameState g, int type, int level, String ownerName, long ownerIdNumber, boolean special) {
		origin = new short[2];
		home = new short[2];
		selected = false;
		bounds = new byte[2];
		size = new byte[] { 53, 2 };
		ownerId = -1L;
		bonus = 0;
		position = new short[2];
		frames = new Vector();
		game = g;
		flags = new boolean[3];
		// True only when nextRandom(1000) returns 0.
		flags[0] = game.nextRandom(1000) == 0;
		flags[1] = special;
		flags[2] = false;
		values = new byte[6];
		levels = new short[4];				//体力, 亲密, 努力
		experience = new int[1];
		status = new boolean[5];
		ratings = new byte[status.length];
		counters = new int[6];
		timers = new short[4];
		values[0] = (byte)type;
		ownerId = ownerIdNumber;
		effort = new short[5];
		names = new String[2];
		// names[0] must be set before reset, because applyStatus(0) inside reset writes names[0]
		// into game.message.
		names[0] = PetCanvas.getLine(game.canvas.strings[8], values[0]);
		names[1] = ownerName;
		packedId = game.generateCode(2, 5, 6, 2, names[0]);
		reset(level, true);
	}

	public final void paint(Graphics g, boolean playerSide, boolean spriteOnly) {
		// At zero or less, only the 濒死 text is drawn and the timer tick is skipped.
		if(getValue(2, 0) <= 0) {
			PetCanvas.drawShadowText("濒死", origin[0], origin[1] - game.canvas.lineHeight / 2, g, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// Sprites load on first paint; bounds keeps the box width and height as bytes for the
		// selection panel.
		if(frames.size() <= 0) {
			game.canvas.loadSprites(5 + values[0], frames, true);
			short box[] = { 0, 0, 0, 0 };
			game.canvas.computeVectorBounds(0, 0, frames, 0, box);
			this.bounds[0] = (byte)(box[2] - box[0]);
			this.bounds[1] = (byte)(box[3] - box[1]);
		}
		timers[0]++;
		// timers[0] is a frame tick; it restarts at 0 once the short wraps negative.
		if(timers[0] < 0) {
			timers[0] = 0;
		}
		if(selected) {
			game.canvas.drawPanel(g, origin[0] - bounds[0] / 2, origin[1] - bounds[1] / 2, bounds[0], bounds[1], 0x15946a, 0);
		}
		// While flags[2] is set, x jitters by 1 or 2 on one tick in three, with the phase
		// differing by side.
		game.canvas.drawVectorSprite(g, frames, origin[0] + (flags[2] && timers[0] % 3 == (playerSide ? 0 : 2) ? game.randomInRange(1, 2) : 0), origin[1], playerSide ? 1 : 0, -1);
		if(spriteOnly) {
			return;
		}
		if(!game.commandMenuShown) {
			return;
		}
		game.canvas.drawSpriteSet(g, game.canvas.animations[game.animIds[0][3]][0], position[0] + size[0] / 2, position[1] + size[1] / 2, 0, -1, game.bounds);
		int limit = GameState.calcStatValue(this, 0);
		short value = (short)getValue(2, 0);
		// Example: with a limit of 100, a value of 60 gives green, 40 gives yellow and 20 gives
		// red.
		if(value > limit / 2) {
			g.setColor(0x00ff00);
		} else if(value > limit / 4) {
			g.setColor(0xffff00);
		} else {
			g.setColor(0xff0000);
		}
		// Bar width scales with the current value: 50 of 100 with size[0] = 53 gives 26 pixels.
		byte barWidth = (byte)(size[0] * getValue(2, 0) / GameState.calcStatValue(this, 0));
		g.fillRect(position[0], position[1], barWidth, size[1]);
		// The bonus marker sits at the bar's end whenever bonus is neither 0 nor -32768.
		if(bonus != 0 && bonus != -32768) {
			game.canvas.drawSpriteSet(g, game.canvas.animations[game.animIds[0][3]][1], position[0] + barWidth, position[1] + size[1] / 2, timers[0], -1, game.bounds);
		}
		g.setColor(0);
		g.drawString(new StringBuffer().append("等级 ").append(getValue(3, 2)).toString(), position[0], position[1] - size[1] * 3, Graphics.BOTTOM | Graphics.LEFT);
		// The numeric value/limit text is shown only for pets owned by the player.
		if(ownerId == game.player.idNumber) {
			g.drawString(new StringBuffer().append(levels[0]).append("/").append(GameState.calcStatValue(this, 0)).toString(), position[0] + size[0], position[1] + size[1] * 3, Graphics.RIGHT | Graphics.TOP);
		}
	}

	public final boolean getFlag(int i) {
		try {
			return flags[i];
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final short getBonus() {
		return bonus;
	}

	/**
	 * Shares paint's lazy load, then returns element 1 of the loaded set as an int array.
	 */
	final int[] getFrames() {
		if(frames == null || frames.size() <= 0) {
			game.canvas.loadSprites(5 + values[0], frames, true);
			short box[] = { 0, 0, 0, 0 };
			game.canvas.computeVectorBounds(0, 0, frames, 0, box);
			this.bounds[0] = (byte)(box[2] - box[0]);
			this.bounds[1] = (byte)(box[3] - box[1]);
		}
		return (int[])frames.elementAt(1);
	}

	public final int getCounter(int i) {
		try {
			return counters[i];
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return -13;
	}

	public final byte getStatusCount() {
		try {
			return (byte)status.length;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return -13;
	}

	public final int getValue(int field, int index) {
		try {
			switch(field) {
			case 3:
				return values[index];
			case 2:
				return levels[index];
			case 1:
				return experience[index];
			}
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return -13;
	}

	public final boolean getLearned(int i) {
		try {
			return learned[i];
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean getStatus(int i) {
		try {
			return status[i];
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final String getName(int i) {
		try {
			return names[i];
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	public final short getEffort(int i) {
		try {
			return effort[i];
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return -13;
	}

	public final byte getRating(int i) {
		try {
			return ratings[i];
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return -13;
	}

	public final short getTimer(int i) {
		try {
			return timers[i];
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return -13;
	}

	/**
	 * Order must match save exactly. counters, ratings and bonus are not stored, so they keep
	 * their constructor values.
	 */
	public final void load(DataInputStream in) throws Exception {
		in.read(values);
		packedId = in.readLong();
		ownerId = in.readLong();
		flags = (boolean[])PetCanvas.readArray(in, 0, 4);
		status = (boolean[])PetCanvas.readArray(in, 0, 4);
		learned = (boolean[])PetCanvas.readArray(in, 0, 4);
		timers = (short[])PetCanvas.readArray(in, 0, 2);
		names = (String[])PetCanvas.readArray(in, 0, 0);
		effort = (short[])PetCanvas.readArray(in, 0, 2);
		experience = (int[])PetCanvas.readArray(in, 0, 1);
		levels = (short[])PetCanvas.readArray(in, 0, 2);
	}

	public final void reset(int lvl, boolean newPet) {
		changeValue(3, 2, lvl, false, 0, 99);
		if(newPet) {
			changeValue(3, 1, game.nextRandom(GameData.sizeCount), false, 0, 0);
			// Example: lvl 5 gives 50 + 550 * 20 / 10 - 120 = 1030.
			changeValue(1, 0, 10 * lvl + 110 * lvl * ((lvl - 1) * 5) / 10 - 120, false, 0, 0x7fffffff);
			learned = new boolean[GameData.eventCount];
			for(byte skill = 0; skill < learned.length; skill++) {
				learned[skill] = game.meetsCondition(this, skill);
			}

			byte kept = 0;
			// Scanning from the highest index keeps only the four highest-indexed learned skills.
			for(byte skill = (byte)(learned.length - 1); skill >= 0; skill--) {
				if(learned[skill]) {
					kept++;
					if(kept > 4) {
						learned[skill] = false;
					}
				}
			}

			for(byte timer = 0; timer < timers.length; timer++) {
				// Timer 0 is the paint tick; the others start at -1.
				timers[timer] = (short)(timer == 0 ? 0 : -1);
			}

			for(byte stat = 0; stat < effort.length; stat++) {
				effort[stat] = 0;
			}

		}
		// Runs on every reset, so the first level value is always refilled to its limit, even when
		// newPet is false.
		changeValue(2, 0, GameState.calcStatValue(this, 0), false, 0, 0x7fffffff);
		// Absolute writes ignore min and max, so the level from the first call is stored
		// unclamped.
		changeValue(3, 3, 3, false, 0, 3);
		// Status 0 clears every other status and appends the status line to game.message.
		applyStatus(0);
	}

	public final void save(DataOutputStream out) throws Exception {
		out.write(values);
		out.writeLong(packedId);
		out.writeLong(ownerId);
		PetCanvas.writeArray(out, flags, 4);
		PetCanvas.writeArray(out, status, 4);
		PetCanvas.writeArray(out, learned, 4);
		PetCanvas.writeArray(out, timers, 2);
		PetCanvas.writeArray(out, names, 0);
		PetCanvas.writeArray(out, effort, 2);
		PetCanvas.writeArray(out, experience, 1);
		PetCanvas.writeArray(out, levels, 2);
	}

	public final boolean setFlag(int i, boolean value) {
		try {
			flags[i] = value;
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final void setBonus(int amount, boolean relative) {
		if(relative) {
			bonus += amount;
		} else {
			bonus = (short)amount;
		}
	}

	public final boolean setCounter(int index, int amount, boolean relative) {
		try {
			if(relative) {
				counters[index] += amount;
			} else {
				counters[index] = amount;
			}
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean changeValue(int field, int index, int amount, boolean relative, int min, int max) {
		try {
			switch(field) {
			case 3:
				// Relative changes are clamped and reported; absolute ones are stored silently and
				// unclamped.
				if(relative) {
					values[index] += amount;
					values[index] = (byte)GameState.clamp(values[index], min, max);
				} else {
					values[index] = (byte)amount;
				}
				break;
			case 1:
				if(relative) {
					experience[index] += amount;
					experience[index] = GameState.clamp(experience[index], min, max);
					if(amount != 0) {
						String labels[] = { "经验" };
						String pattern = "%0得到[%1]%2！";
						String line = PetCanvas.formatString(pattern, new String[] { names[0], (new StringBuffer()).append("").append(Math.abs(amount)).toString(), labels[index] });
						game.message = (new StringBuffer()).append(game.message).append(line).append("\n").toString();
					}
				} else {
					experience[index] = amount;
				}
				break;
			case 2:
				if(relative) {
					levels[index] += amount;
					levels[index] = (short)GameState.clamp(levels[index], min, max);
					if(amount != 0) {
						String labels[] = { "体力", "亲密", "努力" };
						String line = (new StringBuffer()).append(labels[index]).append(amount > 0 ? "增加" : "降低").append("[").append(Math.abs(amount)).append("]").toString();
						game.message = (new StringBuffer()).append(game.message).append(line).append("\n").toString();
					}
				} else {
					levels[index] = (short)amount;
				}
				break;
			// Any field other than 1, 2 or 3 changes nothing and returns false.
			default:
				return false;
			}
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean setLearned(int i, boolean value, boolean showMsg) {
		try 
		{
			learned[i] = value;
			if(showMsg) 
			{
				String text = null;
				if(value) 
				{
					// The prefix depends on value; the skill name comes from string table 9 at
					// index i.
					text = (new StringBuffer()).append("\u4e60\u5F97").append(PetCanvas.getLine(game.canvas.strings[9], i)).toString();
				} 
				else 
				{
					text = (new StringBuffer()).append("\u9057\u5FD8").append(PetCanvas.getLine(game.canvas.strings[9], i)).toString();
				}
					
				game.setWrappedText(text, null, null, -1, false);
			}
			return true;
		} 
		catch(Exception exception) 
		{
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean applyStatus(int i) {
		try {
			boolean changed = false;
			switch(i) {
			default:
				return false;
			case 0:
				for(byte index = 0; index < status.length; index++) {
					status[index] = index == i;
				}
				changed = true;
				break;
			case 3:
			// Statuses 1 and 3 apply only when not already set, each showing its own message.
			case 1:
				if(!status[i]) {
					status[0] = false;
					status[i] = true;
					changed = true;
					if(i == 3) {
						// Status 3 also sets rating 3 to a random count from randomInRange(4, 6).
						changeRating(i, game.randomInRange(4, 6), false);
					}
					String label = i != 1 ? "被缠住了" : "混乱";
					game.setWrappedText(new StringBuffer().append(getName(0)).append(label).toString(), getFrames(), getName(0), 0, true);
				}
				break;
			case 2:
				// Statuses 2 and 4 exclude each other: neither is set while the other is active.
				if(!status[i] && !status[4]) {
					status[0] = false;
					status[i] = true;
					changed = true;
					game.setWrappedText(new StringBuffer().append(getName(0)).append("中毒").append("了").toString(), getFrames(), getName(0), 0, true);
				}
				break;
			case 4:
				if(!status[i] && !status[2]) {
					status[0] = false;
					status[i] = true;
					changed = true;
					game.setWrappedText(new StringBuffer().append(getName(0)).append("麻痹").append("了").toString(), getFrames(), getName(0), 0, true);
				}
				break;
			}
			if(changed) {
				game.message = (new StringBuffer()).append(game.message).append(names[0]).append(" ").append("状态：").toString();
				// Names come from string table 16 by status index. The final substring swaps the
				// trailing space for a newline, e.g. "name 状态：X \n" becomes "name 状态：X\n".
				String statusNames[] = PetCanvas.splitLines(game.canvas.strings[16]);
				for(byte index = 0; index < status.length; index++) {
					if(status[index]) {
						game.message = (new StringBuffer()).append(game.message).append(statusNames[index]).append(" ").toString();
					}
				}

				game.message = (new StringBuffer()).append(game.message.substring(0, game.message.length() - 1)).append("\n").toString();
			}
			return changed;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean setStatus(int i, boolean value) {
		try {
			status[i] = value;
			// Clearing the last active status other than 0 restores status 0; setting a status
			// true leaves status 0 unchanged.
			if(i != 0 && !value && !status[0]) {
				boolean anyAbnormal = false;
				for(byte index = 0; index < status.length; index++) {
					if(index != 0) {
						anyAbnormal |= getStatus(index);
					}
				}

				if(!anyAbnormal) {
					status[0] = true;
				}
			}
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean setName(int i, String text, boolean append) {
		try {
			if(append) {
				names[i] = (new StringBuffer()).append(names[i]).append(text).toString();
			} else {
				names[i] = text;
			}
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean changeEffort(int index, int amount, boolean relative) {
		try {
			if(relative) {
				// Effort has no clamp; a relative add wraps if it passes the short range.
				effort[index] += amount;
				if(amount != 0) {
					String labels[] = { "体力", "攻击", "防御", "敏捷", "特殊" };
					String line = (new StringBuffer()).append(labels[index]).append("努力值").append(amount > 0 ? "增加" : "降低").append("[").append(Math.abs(amount)).append("]").toString();
					game.message = (new StringBuffer()).append(game.message).append(line).append("\n").toString();
				}
			} else {
				effort[index] = (short)amount;
			}
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean changeRating(int index, int amount, boolean relative) {
		try {
			if(relative) {
				// Relative adds keep the byte type, so they wrap past 127 rather than failing.
				ratings[index] += amount;
			} else {
				ratings[index] = (byte)amount;
			}
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public final boolean changeTimer(int index, int amount, boolean relative) {
		try {
			if(relative) {
				timers[index] += amount;
			} else {
				timers[index] = (short)amount;
			}
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}
}
