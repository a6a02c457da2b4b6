/*
 * Holds one sprite's game record on top of PetSprite: item counts, two money counters, book
 * levels, skill points, achievements, stats, four three-field date stamps, text fields, and two
 * lists of PetInfo entries. The constructor allocates the fixed arrays and then reset() fills in a
 * new-game state. load2 and save2 read and write every field in one matching order, then the two
 * lists, then, at stage 0, a nested child Pet in the same format. handleTrigger is the per-frame
 * driver: with a trigger it runs world scripts; otherwise it animates, moves along state[9] while
 * state[10] is 1, and calls walkTo or performAction.
 */
package Pet2007;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class Pet extends PetSprite {

	public byte[] seed;
	public byte training;
	public byte fatigue;
	public byte[] genes;

	/**
	 * Produced by world.generateCode in reset() and handed to createEntry for every PetInfo that
	 * load2 rebuilds.
	 */
	public long idNumber;
	/**
	 * Kept within 0..100 by changeHappiness; reset() starts it at 20.
	 */
	private byte happiness;

	/**
	 * partner[0] >= 0 lets performAction place the child. partner[2] == 0 places it in any scene;
	 * partner[2] == 1 does so only when partner[1] equals world.scene, or when both are 1 or less.
	 */
	public byte[] partner;
	public byte[] slots;

	public String[] friendNames;

	/**
	 * Written only through setActionType, which also sets awake to actionType > 0.
	 */
	private byte actionType;

	public byte level;

	/**
	 * Seven entries after reset(), each clamped to 0..99 by changeBookLevel.
	 */
	private byte[] bookLevels;
	/**
	 * Each entry is clamped to the short range by changeStat; entry 0 starts at -1.
	 */
	private short[] stats;

	public short[] location;

	/**
	 * Both lists hold PetInfo entries, and save2 writes each list's size as a single byte.
	 */
	public Vector carriedPets;
	public Vector boardedPets;

	/**
	 * Every array and both pet vectors must exist before reset() runs, because reset() writes
	 * into them rather than allocating them.
	 */
	public Pet(GameState game) {

		super(game, 0, 0);

		sleeping = false;
		hasOffspring = false;

		health = 0;
		stage = 0;

		money = null;
		texts = null;

		itemCounts = null;
		bookLevels = null;
		achieved = null;
		skillPoints = null;

		boardedPets = new Vector();
		carriedPets = new Vector();

		level = 1;
		happiness = 0;

		// A partner[0] of -1 keeps performAction from placing a child.
		this.partner = new byte[] { -1, 0, 0 };
		this.slots = new byte[] { -1, 0 };

		this.child = null;

		this.stats = new short[] { -1, 0, 0, 0, 0, 0, 0, 0 };
		this.timestampA = new short[] { 0, 0, 0 };
		this.keyC = new short[] { 0, 0, 0 };

		mode = 0;

		this.keyB = new short[] { 0, 0, 0 };
		this.keyA = new short[] { 0, 0, 0 };
		this.delays = new short[] { 0, 0, 0, 0 };

		fatigue = 0;
		idleTicks = 0;

		this.names = null;
		this.owned = null;

		training = 0;

		actionType = 2;

		awake = true;

		genes = new byte[] { 0, 0, 1 };

		age = 10;

		ill = false;
		healthy = true;
		bathed = false;
		// unlocks and enabled are both seven entries long; reset() clears unlocks and enables only
		// entry 0 of enabled.
		unlocks = new boolean[7];
		sick = false;

		location = new short[] { -1, -1, -1 };

		visible = true;

		seed = new byte[] { -1, -1 };

		friendIds = null;
		friendNames = null;
		notes = null;

		enabled = new boolean[7];

		// reset() reads this.world's clock values and canvas strings, and it overwrites several
		// values set above, including awake, which setActionType(0) turns false.
		reset();
	}

	/**
	 * Picks the next step for a non-player sprite. A moveType of 0 means the sprite stays in
	 * place facing its current way.
	 */
	private void walkTo(int moveType, boolean step) {

		// A sprite with no frames, or one that active has switched off, never picks a step.
		if (frames == null || active == false) {
			return;
		}

		switch (moveType) {
		case 0:
			setDirection(state[9], 0);
			return;
		}

		// When the sprite neither wanders nor follows, it stands still and rearms the wait
		// counter. Once it moves again, the first two calls only count state[11] down, and the
		// third plans a step.
		if (!wandering && !hasOffspring) {
			setDirection(state[9], 0);
			state[11] = 2;
			return;
		}

		if (state[11] > 0) {
			--state[11];
			return;
		}

		byte[] dirs = new byte[] { 0, 0, 0, 0 };

		short[] dest = new short[] { 0, 0 };

		// pick a random destination on the map
		world.getTileScreenPos(world.nextRandom(world.mapView[10]), world.nextRandom(world.mapView[11]), dest);

		short destX = dest[0], destY = dest[1];

		// A following sprite aims half a tile off the player's position, on the side given by the
		// player's facing. For example, with tileSize[1] = 16, a player at y = 100 facing 0 gives
		// destY = 92.
		if (hasOffspring) {
			destX = world.player.pos[0];
			destY = world.player.pos[1];

			switch (world.player.state[9]) {
			case 0:
				destY -= world.tileSize[1] / 2;
				break;
			case 1:
				destX -= world.tileSize[0] / 2;
				break;
			case 2:
				destY += world.tileSize[1] / 2;
				break;
			case 3:
				destX += world.tileSize[0] / 2;
				break;
			}
		}

		// computeDirection fills dirs with four directions, which the loop below tries in order.
		computeDirection(dirs, destX, destY);

		// Bits 10–15 of packed give the step length in pixels.
		int walkSpeed = (this.packed >> 10) & 0x3f;

		for (int i = 0; i < dirs.length; ++i) {

			short[] corner = world.getScreenPosition(pos[0], pos[1], walkSpeed, dirs[i]);
			short nx = corner[0], ny = corner[1];

			PetSprite occupant = world.findObjectAt(nx, ny, (packed >> 16) & 0xff, (packed >> 24) & 0xff, this, true);

			// Any occupant other than the player that has state[7] >= 0 blocks this direction, so
			// the loop tries the next one. The player never blocks here.
			if (occupant != null && occupant != world.player && occupant.state[7] >= 0) {
				continue;
			}

			// In scenes 18 and 21, reaching the player starts a scripted scene. The player is
			// pushed back one tile, dialog lines are shown, and a battle starts. Following is
			// switched off, so the scene does not repeat.
			if ((world.scene == 18 || world.scene == 21) && occupant != null && occupant == world.player) {

				setDirection(dirs[i], 0);

				this.active = false;

				if (world.scene == 18) {
					world.player.state[0]--;
					world.getTileScreenPos(world.player.state[0], world.player.state[1], world.player.pos);
					world.player.setDirection(1, 0);
					world.showFormatted(world.dialogs[0][1]);
					hasOffspring = false;
					world.startBattle(19, 3, 4, 2, true, true);
				} else if (world.scene == 21) {
					world.player.state[1]--;
					world.getTileScreenPos(world.player.state[0], world.player.state[1], world.player.pos);
					world.showFormatted(world.dialogs[0][0]);
					world.player.changeItemCount(0, 4, true);
					world.setWrappedText(world.message, null, null, -1, false);
					world.showFormatted(world.dialogs[0][1]);
					this.active = true;
					setDirection(0, 1);

					world.showFormatted(world.dialogs[0][2]);
					world.startBattle(0, 5, 27, 0, true, true);
					world.player.active = true;

					hasOffspring = false;
				}

			} else if (step) {
				setDirection(dirs[i], 1);
			}

			// The first direction that is not blocked ends the search. If all four are blocked,
			// the sprite keeps its current state.
			break;
		}
	}

	public final boolean verifyTimestampB() {
		try {
			// Unlike verifyTimestampA, this does not call updateClock, so it compares against
			// whatever clockValues the world last stored. Any exception makes the check fail.
			return GameState.isKeyLess(this.world.clockValues, this.keyB);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses timestampA as the stored date. It also requires the world to report a valid date.
	 */
	public final boolean verifyTimestampA() {
		try {
			if (this.world.updateClock() && GameState.isKeyLess(this.world.clockValues, this.timestampA)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean verifyTimestampC() {
		try {
			return GameState.isKeyLess(this.world.clockValues, this.keyC);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Leaves both pet lists null. reset(), load2() and save2() must not be called on this object
	 * afterwards.
	 */
	final void clearPetLists() {
		this.carriedPets.removeAllElements();
		this.carriedPets = null;
		this.boardedPets.removeAllElements();
		this.boardedPets = null;
	}

	private void performAction(int action, boolean finished) {

		// Input is ignored while active is false, which walkTo sets during the scene-18 and
		// scene-21 sequences.
		if (active == false) {
			return;
		}

		// Action 0 stops a walk, but only on a call where the animation frame advanced.
		if (action == 0) {
			if (finished) {
				if (state[10] != 0) {
					setDirection(state[9], 0);
				}
			}
			return;
		}

		if (state[10] <= 1) {

			int dir = -1;

			// Actions 1–4 map to directions 2, 0, 3 and 1. A press in a new direction first turns
			// the sprite and keeps its walk state. A press in the facing direction starts a walk
			// at frame 1. For example, action 2 while facing 0 and standing calls setDirection(0,
			// 1) and sets state[6] = 1.
			switch (action) {
			case 1:
				dir = 2;
				break;
			case 2:
				dir = 0;
				break;
			case 3:
				dir = 3;
				break;
			case 4:
				dir = 1;
				break;
			}

			if (dir >= 0) {
				if (state[9] != dir) {
					setDirection(dir, state[10]);
				} else {
					if (state[10] != 1) {
						setDirection(dir, 1);
						state[6] = 1;
					}
				}
			}

			if (partner[0] >= 0 && child != null) {

				if (partner[2] == 0 || (partner[2] == 1 && (partner[1] == world.scene || (partner[1] <= 1 && world.scene <= 1)))) {

					child.hasOffspring = false;
					// The contains check keeps the child from being queued twice when this runs on
					// every frame.
					if (!world.queue.contains(child)) world.queue.addElement(child);
					world.placeChild(child, this, partner[2] == 1);
				}
			}
		}
	}

	public final byte getItemCount(int aIndex) {
		try {
			return itemCounts[aIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -13 marks a failed read, such as an out-of-range index or a null array. The other byte,
		// int and short getters below use the same value.
		return -13;
	}

	/**
	 * Stamps keyB with the current date fields in the GMT+8 zone. timestampA is stamped the same way
	 * in refreshTimestampA.
	 */
	public final boolean refreshTimestampB() {
		try {
			Calendar now = Calendar.getInstance();
			now.setTimeZone(TimeZone.getTimeZone("GMT+8"));

			// Each key field i gets GameState.getDateField(i, now), so keyB's length decides how
			// many date fields are stamped. verifyTimestampB later compares this stamp against the
			// world clock.
			for (byte i = 0; i < this.keyB.length; ++i) {
				this.keyB[i] = GameState.getDateField(i, now);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final int getAge() {
		return this.age;
	}

	public final byte getBookLevel(int aIndex) {
		try {
			return this.bookLevels[aIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -13;
	}

	public final byte getHappiness() {
		try {
			return this.happiness;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -13;
	}

	public final boolean refreshTimestampA() {
		try {
			Calendar now = Calendar.getInstance();
			now.setTimeZone(TimeZone.getTimeZone("GMT+8"));

			for (byte i = 0; i < this.timestampA.length; ++i) {
				this.timestampA[i] = GameState.getDateField(i, now);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final int getMoney(int aIndex) {
		try {
			return this.money[aIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -13;
	}

	public final short getStat(int aIndex) {
		try {
			return this.stats[aIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -13;
	}

	public final boolean isAchieved(int aIndex) {
		try {
			return this.achieved[aIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final byte getSkillPoints(int aIndex) {
		try {
			return skillPoints[aIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -13;
	}

	public final boolean isOwned(int aScenarioIndex) {
		try {
			return this.owned[aScenarioIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final String getText(int aIndex) {
		try {
			return this.texts[aIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final byte getActionType() {
		return actionType;
	}

	/**
	 * After a date change, picks a new mode that always differs from the current one and stamps
	 * keyA with the date. GameData.placementCount must therefore be at least 2, or the loop never
	 * ends.
	 */
	public final byte rollMode() {

		try {
			if (this.world.updateClock() && GameState.isKeyLess(this.world.clockValues, this.keyA)) {

				// pick a mode different from the current one
				byte r = (byte) world.nextRandom(GameData.placementCount);

				while (r == mode) {
					r = (byte) world.nextRandom(GameData.placementCount);
				}

				this.mode = r;
				// keyA takes the clock values just refreshed by updateClock, so later calls return
				// the stored mode unchanged until isKeyLess holds again.
				for (byte i = 0; i < this.keyA.length; ++i)
					this.keyA[i] = this.world.clockValues[i];
			}

			return this.mode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -13 is returned only when the clock update or the random draw throws.
		return -13;
	}

	public final void load2(DataInputStream in) throws Exception {

		// The base sprite fields come first, matching super.save at the start of save2.
		super.load(in);

		// The last readArray argument selects the element type, as the casts show: 0 String, 1
		// int, 2 short, 3 byte, 4 boolean. Each read must use the same code and position as the
		// matching writeArray call in save2.
		this.money = (int[]) PetCanvas.readArray(in, 0, 1);
		this.itemCounts = (byte[]) PetCanvas.readArray(in, 0, 3);

		this.bookLevels = (byte[]) PetCanvas.readArray(in, 0, 3);

		this.skillPoints = (byte[]) PetCanvas.readArray(in, 0, 3);
		this.achieved = (boolean[]) PetCanvas.readArray(in, 0, 4);

		this.stats = (short[]) PetCanvas.readArray(in, 0, 2);
		this.timestampA = (short[]) PetCanvas.readArray(in, 0, 2);
		this.keyA = (short[]) PetCanvas.readArray(in, 0, 2);
		this.keyC = (short[]) PetCanvas.readArray(in, 0, 2);
		this.keyB = (short[]) PetCanvas.readArray(in, 0, 2);

		this.partner = (byte[]) PetCanvas.readArray(in, 0, 3);
		this.slots = (byte[]) PetCanvas.readArray(in, 0, 3);
		this.delays = (short[]) PetCanvas.readArray(in, 0, 2);

		this.names = (String[]) PetCanvas.readArray(in, 0, 0);

		this.owned = (boolean[]) PetCanvas.readArray(in, 0, 4);

		this.genes = (byte[]) PetCanvas.readArray(in, 0, 3);

		this.unlocks = (boolean[]) PetCanvas.readArray(in, 0, 4);

		this.location = (short[]) PetCanvas.readArray(in, 0, 2);

		this.texts = (String[]) PetCanvas.readArray(in, 0, 0);

		this.seed = (byte[]) PetCanvas.readArray(in, 0, 3);

		this.friendIds = (String[]) PetCanvas.readArray(in, 0, 0);
		this.friendNames = (String[]) PetCanvas.readArray(in, 0, 0);
		this.notes = (String[]) PetCanvas.readArray(in, 0, 0);
		this.enabled = (boolean[]) PetCanvas.readArray(in, 0, 4);

		this.visible = in.readBoolean();
		this.sick = in.readBoolean();
		this.bathed = in.readBoolean();
		this.healthy = in.readBoolean();
		this.mode = in.readByte();
		this.ill = in.readBoolean();
		this.training = in.readByte();
		this.actionType = in.readByte();
		this.awake = in.readBoolean();
		this.fatigue = in.readByte();
		this.sleeping = in.readBoolean();
		this.stage = in.readByte();
		this.health = in.readByte();
		this.idNumber = in.readLong();
		this.level = in.readByte();
		this.age = in.readInt();
		this.happiness = (in.readByte());
		this.hasOffspring = in.readBoolean();

		// Pet counts are stored as a single byte.
		byte count = in.readByte();

		this.carriedPets.removeAllElements();

		for (byte i = 0; i < count; ++i) {
			// Pets are created with placeholder values, and those values are then
			// overwritten by load().
			PetInfo pet = this.world.createEntry(0, 1, this.texts[0], this.idNumber, false);
			pet.load(in);

			this.carriedPets.addElement(pet);
		}

		count = in.readByte();

		this.boardedPets.removeAllElements();

		for (byte i = 0; i < count; ++i) {
			PetInfo pet = this.world.createEntry(0, 1, this.texts[0], this.idNumber, false);
			pet.load(in);

			this.boardedPets.addElement(pet);
		}

		// The child record follows only when the flags say one was written. The child's own load2
		// reads its own lists and may read a further child in the same way. Creating it with new
		// Pet runs reset(), whose values load2 then overwrites.
		if (this.stage == 0 && this.hasOffspring) {
			this.child = new Pet(this.world);
			this.child.load2(in);
		}
	}

	private void reset() {

		for (byte i = 0; i < this.unlocks.length; ++i) {
			this.unlocks[i] = false;
		}

		for (byte i = 0; i < this.location.length; ++i) {
			this.location[i] = -1;
		}

		this.visible = true;
		this.sick = false;

		// Both vectors must still exist, so calling reset() after clearPetLists() throws.
		this.carriedPets.removeAllElements();
		this.boardedPets.removeAllElements();

		healthy = true;
		bathed = false;
		partner[0] = -1;
		slots[0] = -1;

		this.mode = 0;

		ill = false;

		this.level = 1;
		this.age = 10;
		this.stats[0] = -1;

		this.delays[0] = 0;

		this.fatigue = 0;

		// Action type 0 also makes awake false.
		setActionType(0);

		// A fresh five-entry array replaces any texts loaded earlier. Entry 0 is used as a display
		// name in createEntry, in the changeHappiness message and in generateCode below.
		this.texts = new String[5];

		this.texts[0] = ("\u7ae5\u5e0c");

		this.texts[1] = ("\u5feb\u9012\u6536\u4ef6\u4eba");

		this.texts[2] = ("\u4efb\u52a1\u540d\u79f0");
		this.texts[3] = ("\u4efb\u52a1\u5185\u5bb9");
		this.texts[4] = ("\u4efb\u52a1\u65f6\u9650\uff1a%0");

		this.happiness = (20);

		// texts[0] is set just above, because generateCode uses it to derive the id.
		this.idNumber = this.world.generateCode(2, 5, 6, 2, this.texts[0]);

		// Two counters, and only the first has a starting amount, 2000.
		this.money = new int[2];

		this.money[0] = 2 * 1000;
		this.money[1] = 0;

		// The array sizes come from GameData: itemCounts from attributeLimit, skillPoints from
		// eventCount and achieved from statCount.
		this.itemCounts = new byte[GameData.attributeLimit];

		for (short i = 0; i < this.itemCounts.length; ++i) {
			this.itemCounts[i] = 0;
		}

		this.bookLevels = new byte[7];

		for (byte i = 0; i < this.bookLevels.length; ++i) {
			this.bookLevels[i] = 0;
		}

		this.skillPoints = new byte[GameData.eventCount];

		for (byte i = 0; i < this.skillPoints.length; ++i) {
			this.skillPoints[i] = 0;
		}

		this.achieved = new boolean[GameData.statCount];

		for (byte i = 0; i < this.achieved.length; ++i) {
			this.achieved[i] = false;
		}

		// Each stored date starts one unit before the reference date. A field that reaches 0 or
		// below is wrapped by adding GameData.dateFieldPeriods[i]. For example, if the period is 12, a
		// value of 1 becomes 0 and is then wrapped to 12. As a result, the first check after a new
		// game already counts as passed.
		for (byte i = 0; i < this.timestampA.length; ++i) {
			// world.clockValues and GameData.dateFieldPeriods need at least as many entries as
			// each key, which is three as the constructor allocates them.
			this.timestampA[i] = (short) (this.world.clockValues[i] - 1);

			while (this.timestampA[i] <= 0) {
				this.timestampA[i] += GameData.dateFieldPeriods[i];
			}
		}

		for (byte i = 0; i < this.keyA.length; ++i) {
			this.keyA[i] = (short) (this.world.clockValues[i] - 1);

			while (this.keyA[i] <= 0) {
				this.keyA[i] += GameData.dateFieldPeriods[i];
			}
		}

		for (byte i = 0; i < this.keyC.length; ++i) {
			this.keyC[i] = (short) (this.world.clockValues[i] - 1);

			while (this.keyC[i] <= 0) {
				this.keyC[i] += GameData.dateFieldPeriods[i];
			}
		}

		for (byte i = 0; i < this.keyB.length; ++i) {
			this.keyB[i] = (short) (this.world.clockValues[i] - 1);

			while (this.keyB[i] <= 0) {
				this.keyB[i] += GameData.dateFieldPeriods[i];
			}
		}

		// There is one ownership flag per line of canvas.strings[11], and only scenario 0 starts
		// owned.
		this.owned = new boolean[PetCanvas.splitLines(this.world.canvas.strings[11]).length];

		for (byte i = 0; i < this.owned.length; ++i) {
			this.owned[i] = (i == 0);
		}

		// enabled keeps its current length, seven from the constructor, and only entry 0 is
		// switched on.
		for (byte i = 0; i < this.enabled.length; ++i) {
			this.enabled[i] = (i == 0);
		}
	}

	/**
	 * With aTrigger >= 0 this tries to move the sprite as an action. Otherwise it runs one frame
	 * of animation and movement.
	 */
	final boolean handleTrigger(int aTrigger, int aAction) {

		// moveType is bits 4–9 of packed. Only sprites with moveType 0 call performAction and move
		// the view with adjustView.
		int moveType = (this.packed >> 4) & 0x3f;

		// In a scene-18 cutscene, a moveType-0 sprite is treated as moveType 1, so it walks on its
		// own instead of taking input.
		if (this.world.scene == 18 && moveType == 0 && this.world.inCutscene) {
			moveType = 1;
		}

		if (aTrigger >= 0) {

			// A moveType-0 sprite with frames refuses triggers and returns false.
			if (moveType <= 0 && this.frames != null) {
				return false;
			}

			// A non-zero state[8] selects the script, the layer value and the dialog table.
			// Without one, an empty command list runs with dialogs[0] and layer 1.
			if (state[8] > 0) {
				return this.world.runCommands(world.scripts[this.state[8]], aTrigger, this.world.layerValue(-1, state[8], 0, false), this.world.layerValue(-1, 0, 0, false), this.world.dialogs[state[8]], this);
			}

			return this.world.runCommands(PetSprite.emptyArray, aTrigger, 1, this.world.layerValue(-1, 0, 0, false), this.world.dialogs[0], this);
		}

		boolean replan = false;

		boolean frameAdvanced = false;

		// The animation runs only while the sprite walks (state[10] > 0), has a valid row
		// (state[7] >= 0) and has frames.
		if (this.state[10] > 0 && this.state[7] >= 0 && this.frames != null) {

			// The low four bits of packed set how many ticks pass per frame. For example, with 3
			// the frame advances when attributes[0] is 0, 3, 6 and so on.
			int speed = this.packed & 0xf;

			// advance the animation once every `speed` ticks
			if (this.world.attributes[0] % speed == 0) {

				int refFrames = this.frames[this.state[7]].length;

				// The cycle length is the longer of the frame row and path.
				if (this.path != null && refFrames < this.path.length) {
					refFrames = this.path.length;
				}

				if (state[6] + 1 < refFrames) {
					++state[6];
				} else {
					state[6] = 0;
					// Wrapping to frame 0 ends a cycle, which lets the movement code plan a new
					// step.
					replan = true;

					// At health 0 in scenes 0–1, every 100 completed cycles call setCursorPos(4,
					// 10) and restart the count. A byte can hold 100.
					if (this.health == 0) {

						if (this.world.scene <= 1) {

							idleTicks++;

							if (idleTicks >= 100) {
								idleTicks = 0;
								world.setCursorPos(4, 10);
							}
						}
					}
				}

				frameAdvanced = true;
			}

		} else {
			// A sprite that is not animating gets a 1-in-10 chance per call to plan a step.
			replan = this.world.nextRandom(10) == 0;
		}

		switch (state[10]) {
		case 0:

			// state[4] counts down only while the sprite stands.
			if (state[4] > 0) {
				--state[4];
			}

			if (!replan) {
				break;
			}

			this.walkTo(moveType, replan);
			break;

		case 1:

			if (frames != null) {

				int walkSpeed = (packed >> 10) & 0x3f;

				// A step length above 6 is replaced on each step by world.randomInRange(3, 4).
				if (walkSpeed > 6) {
					walkSpeed = world.randomInRange(3, 4);
				}

				short[] corner = world.getScreenPosition(pos[0], pos[1], walkSpeed, state[9]);

				short tmpX = corner[0];
				short tmpY = corner[1];

				PetSprite occupant = world.findObjectAt(tmpX, tmpY, (packed >> 16) & 0xff, (packed >> 24) & 0xff, this, true);

				if (occupant != null && occupant != this) {

					// For moveType 0, a frameless occupant always blocks and ends the call with
					// true. Otherwise the occupant gets trigger 4, and if it handles it, the move
					// is dropped.
					if (moveType == 0) {

						if (occupant.frames == null) {
							return true;
						}

						if (occupant.handleTrigger(4, 0)) {
							return true;
						}
					}

					// Frameless occupants never block other move types. An occupant with frames
					// stays non-null, so the position does not change.
					if (occupant.frames == null) {
						occupant = null;
					}
				}

				if (occupant == null) {
					pos[0] = tmpX;
					pos[1] = tmpY;

					// The new tile coordinates are stored as bytes in state[0] and state[1].
					short[] tile = world.convertPosition(this.pos[0], this.pos[1], null, true);

					this.state[0] = (byte) tile[0];
					this.state[1] = (byte) tile[1];

					if (moveType == 0) {
						world.adjustView(this.pos[0], this.pos[1], false, false);
					}
				}
			}

			// Wandering sprites plan a new step at each completed cycle, and on every call in
			// scenes 18–25.
			if (moveType > 0 && (replan || (world.scene >= 18 && world.scene < 26))) {
				walkTo(moveType, replan);
			}

			break;
		}

		if (moveType == 0) {

			if (state[10] <= 1) {
				performAction(aAction, frameAdvanced);
			}
		}

		// pos[2] is a countdown that fires trigger 8 once it reaches 0. For example, 1 becomes 0
		// and fires at once. The recursive call takes the trigger branch, so it does not run this
		// countdown again.
		if (pos[2] > 0) {
			--pos[2];

			if (pos[2] <= 0) {
				return handleTrigger(8, 0);
			}
		}

		return false;
	}

	public final void save2(DataOutputStream out) throws Exception {

		// The write order mirrors load2 exactly, and any change here must be made there too.
		super.save(out);

		PetCanvas.writeArray(out, this.money, 1);
		PetCanvas.writeArray(out, this.itemCounts, 3);

		PetCanvas.writeArray(out, this.bookLevels, 3);

		PetCanvas.writeArray(out, this.skillPoints, 3);
		PetCanvas.writeArray(out, this.achieved, 4);

		PetCanvas.writeArray(out, this.stats, 2);
		PetCanvas.writeArray(out, this.timestampA, 2);
		PetCanvas.writeArray(out, this.keyA, 2);
		PetCanvas.writeArray(out, this.keyC, 2);
		PetCanvas.writeArray(out, this.keyB, 2);

		PetCanvas.writeArray(out, this.partner, 3);
		PetCanvas.writeArray(out, this.slots, 3);
		PetCanvas.writeArray(out, this.delays, 2);

		PetCanvas.writeArray(out, this.names, 0);

		PetCanvas.writeArray(out, this.owned, 4);

		PetCanvas.writeArray(out, this.genes, 3);

		PetCanvas.writeArray(out, this.unlocks, 4);

		PetCanvas.writeArray(out, this.location, 2);

		PetCanvas.writeArray(out, this.texts, 0);

		PetCanvas.writeArray(out, this.seed, 3);

		PetCanvas.writeArray(out, this.friendIds, 0);
		PetCanvas.writeArray(out, this.friendNames, 0);
		PetCanvas.writeArray(out, this.notes, 0);
		PetCanvas.writeArray(out, this.enabled, 4);

		out.writeBoolean(this.visible);
		out.writeBoolean(this.sick);
		out.writeBoolean(bathed);
		out.writeBoolean(healthy);
		out.writeByte(this.mode);
		out.writeBoolean(ill);
		out.writeByte(training);
		out.writeByte(this.actionType);
		out.writeBoolean(awake);
		out.writeByte(fatigue);
		out.writeBoolean(this.sleeping);
		out.writeByte(this.stage);
		out.writeByte(health);
		out.writeLong(this.idNumber);
		out.writeByte(this.level);
		out.writeInt(age);
		out.writeByte(this.happiness);
		// The flag is recomputed from child, so the hasOffspring value load2 reads agrees with
		// whether a child record follows.
		this.hasOffspring = this.child != null;
		out.writeBoolean(this.hasOffspring);

		// The byte cast limits each pet list to the range a signed byte can hold.
		byte count = (byte) this.carriedPets.size();

		out.writeByte(count);

		for (byte i = 0; i < count; ++i) {
			PetInfo pet = (PetInfo) this.carriedPets.elementAt(i);
			pet.save(out);
		}

		count = (byte) this.boardedPets.size();

		out.writeByte(count);

		for (byte i = 0; i < count; ++i) {
			PetInfo pet = (PetInfo) this.boardedPets.elementAt(i);
			pet.save(out);
		}

		// The child is written last, with the same layout, so load2 can read it after both lists.
		if (this.stage == 0 && this.child != null) {
			this.child.save2(out);
		}
	}

	public final boolean changeItemCount(int aId, int aVal, boolean add) {

		try {
			if (add) {
				this.itemCounts[aId] += aVal;

				// Gains at stage 0 play music 8, except in scenes 11–16.
				if (this.stage == 0 && aVal > 0) {

					if (this.world.scene < 11 || this.world.scene >= 17) {
						world.canvas.playMusic(8);
					}
				}
			} else {
				this.itemCounts[aId] = (byte) aVal;
			}

			// Holding any of item 33 grants scenario 1 once: it enables entry 1 and marks it
			// owned, which also sets action type 2.
			if (aId == 33 && itemCounts[aId] > 0) {
				if (!isOwned(1)) {
					enabled[1] = true;
					setOwned(1, true);
				}
			}

			this.itemCounts[aId] = (byte) GameState.clamp(itemCounts[aId], 0, 99);

			// The prefix depends on the sign of aVal, so a zero change is reported with the loss
			// prefix. The item name is line aId of canvas.strings[10].
			String template = (aVal > 0 ? "\u5f97\u5230" : "\u5931\u53bb") + "[%0]";
			String[] args = new String[] { PetCanvas.getLine(this.world.canvas.strings[10], aId) };

			world.message += PetCanvas.formatString(template, args) + "\n";

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean changeAge(int aVal, boolean add) {
		if (add) {
			this.age += aVal;
		} else {
			this.age = aVal;
		}
		// Age never goes below 0.
		this.age = GameState.clamp(this.age, 0, Integer.MAX_VALUE);
		return true;
	}

	public final boolean changeBookLevel(int aId, int aVal, boolean add) {

		try {
			if (add) {
				this.bookLevels[aId] += aVal;

				if (this.stage == 0 && aVal > 0) {
					// Unlike changeItemCount, the music plays at stage 0 in every scene.
					world.canvas.playMusic(8);
				}
			} else {
				this.bookLevels[aId] = (byte) aVal;
			}

			this.bookLevels[aId] = (byte) GameState.clamp(this.bookLevels[aId], 0, 99);

			String action = "\u5f97\u5230";

			if (aVal <= 0) {
				action = "\u5931\u53bb";
			}

			// The level shown is aId + 1, so aId 0 is shown as level 1.
			world.message += action + "[" + (aId + 1) + "\u7ea7" + "\u9972\u80b2\u4e66" + "]" + "\n";

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean changeHappiness(int aHappiness, boolean add, boolean aMessage) {

		try {
			if (add) {
				this.happiness += aHappiness;
			} else {
				this.happiness = (byte) aHappiness;
			}

			this.happiness = (byte) GameState.clamp(this.happiness, 0, 100);

			if (aMessage) {

				String msg = "%0" + (aHappiness > 0 ? "\u770b\u4e0a\u53bb\u5fc3\u60c5\u4e0d\u9519\u3002" : "\u751f\u6c14\u7684\u79bb\u5f00\u4e86\u3002");

				// %0 is replaced by texts[0], and the message appears beside getLastFrame(). The
				// last flag is true when moveType, bits 4–9 of packed, is above 2.
				this.world.setWrappedText(PetCanvas.formatString(msg, new String[] { getText(0) }), getLastFrame(), null, -1, ((packed >> 4) & 0x3f) > 2);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean changeMoney(int aType, int aVal, boolean add) {
		try {
			if (add) {
				this.money[aType] += aVal;

				// Only positive additions to the first counter add a line to world.message. Set
				// mode changes the value silently and without clamping.
				if (aVal > 0 && aType == 0) {

					String action = "\u5f97\u5230";

					if (aVal <= 0) {
						action = "\u51cf\u5c11";
					}

					world.message += action + "\u4e86[" + Math.abs(aVal) + "]\u5143" + "\n";
				}
			} else {
				this.money[aType] = aVal;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean changeStat(int aId, int aValue, boolean add) {
		try {
			if (add) {
				this.stats[aId] += aValue;
			} else {
				this.stats[aId] = (short) aValue;
			}

			this.stats[aId] = (short) GameState.clamp(this.stats[aId], Short.MIN_VALUE, Short.MAX_VALUE);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean setAchieved(int aIndex, boolean aVal) {
		try {
			this.achieved[aIndex] = aVal;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean changeSkillPoints(int aId, int aVal, boolean add) {
		try {
			if (add) {
				this.skillPoints[aId] += aVal;

				if (this.stage == 0 && aVal > 0) {
					world.canvas.playMusic(8);
				}
			} else {
				this.skillPoints[aId] = (byte) aVal;
			}

			this.skillPoints[aId] = (byte) GameState.clamp(this.skillPoints[aId], 0, 99);

			String action = "\u5f97\u5230";

			if (aVal <= 0) {
				action = "\u5931\u53bb";
			}

			world.message += action + "[" + PetCanvas.getLine(this.world.canvas.strings[9], aId) + "\u6280\u80fd\u4e66" + "]" + "\n";

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean setOwned(int aScenarioIndex, boolean aMark) {
		try {
			this.owned[aScenarioIndex] = aMark;

			// Marking a scenario owned also sets action type 2 and so makes awake true. Clearing
			// the mark changes neither.
			if (aMark) {
				this.setActionType(2);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean setText(int aIndex, String aText, boolean aAppend) {
		try {
			if (aAppend) {
				this.texts[aIndex] += aText;
			} else {
				this.texts[aIndex] = aText;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean setActionType(int aType) {
		this.actionType = (byte) aType;

		// awake follows the type: 0 or less is false, anything above 0 is true.
		this.awake = aType > 0;
		return true;
	}

	/**
	 * Nothing restricts the conversation topics, so both checks always pass.
	 */
	public final boolean canInteract() {
		return true;
	}

	public final boolean canReceiveGift() {
		return true;
	}

	/**
	 * Quest reward record. Nothing reads records back, so it only reports success like the
	 * change methods.
	 */
	public final boolean addRecord(int aId, int aVal, boolean add) {
		return true;
	}

	private int age;
	public boolean healthy;
	/**
	 * Chosen by rollMode within 0..GameData.placementCount-1, and saved as a single byte.
	 */
	private byte mode;
	public boolean ill;

	/**
	 * Stage 0 enables the gain music and the saving and loading of a child record.
	 */
	public byte stage;
	/**
	 * At health 0, handleTrigger counts idle animation cycles.
	 */
	public byte health;
	// Lowers the capture chance by 10 per step; nothing raises it yet.
	public byte rank;
	private int[] money;
	private byte[] itemCounts;

	public boolean awake;
	public String[] names;
	public byte[] skillPoints;

	private boolean[] achieved;

	/**
	 * In walkTo this makes the sprite follow the player. In load2 it says whether a child record
	 * follows.
	 */
	public boolean hasOffspring;

	// Set by nothing yet, so only following sprites walk in walkTo.
	private boolean wandering;

	/**
	 * Four entries; reset() clears only entry 0.
	 */
	public short[] delays;

	/**
	 * Stamped by refreshTimestampA and checked by verifyTimestampA.
	 */
	private short[] timestampA;

	/**
	 * keyA gates rollMode, while keyC and keyB are checked by verifyTimestampC and
	 * verifyTimestampB.
	 */
	private short[] keyA;
	private short[] keyC;

	private short[] keyB;

	public String[] friendIds;

	public String[] notes;

	public boolean[] enabled;
	/**
	 * performAction queues and places this child. It is saved only while stage is 0.
	 */
	public Pet child;

	public boolean sleeping;

	/**
	 * Counts completed animation cycles at health 0, up to 100.
	 */
	private byte idleTicks;

	public boolean[] unlocks;

	/**
	 * Five entries after reset(); entry 0 serves as the name in messages and loaded entries.
	 */
	private String[] texts;

	/**
	 * walkTo and performAction do nothing while this is false. walkTo clears it during the
	 * scene-18 and scene-21 sequences.
	 */
	public boolean active = true;

	public boolean showingCaption;
	public boolean visible;
	public boolean sick;
	public boolean bathed;
	/**
	 * One flag per line of canvas.strings[11], read by isOwned and written by setOwned.
	 */
	public boolean[] owned;

	static boolean isAvailable() {
		return true;
	}
}
