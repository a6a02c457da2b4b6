/*
 * Holds the session state of a pet game and runs its event handlers: it creates rival pets with
 * their starting entries, runs shop purchases, fishing, status-move resolution, scripted dialogue
 * and the pause and sound menus. It also builds and redeems scrambled "express" codes that carry
 * items or a PetInfo entry between saves. Handlers report results through setWrappedText and the
 * shared message field, and they move between screens with accessState. Most handlers catch every
 * exception and print it, so a failure partway leaves whatever changes were already made.
 */
package Pet2007;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class GameState {
	public Vector pets;
	public short[] clock;
	public byte stage;
	public boolean enabled, ready, finished, visible, active, waiting;
	boolean dirty;
	public String expressCode;
	public byte[] buffer2;
	public byte[] selection;
	byte[][] directions;
	/**
	 * Name of the RecordStore that the reset option in showSoundMenu deletes.
	 */
	private String saveName = "p7";

	/**
	 * Up to three names chosen by chooseEntries, one per k value 4 to 6; a non-empty slot is not
	 * reassigned.
	 */
	private String[] buttons;
	/**
	 * flags marks pet stages (3 to 8) already used and doneFlags marks sourceEntries indices
	 * already used, so chooseEntries never picks the same one twice.
	 */
	private boolean[] flags, doneFlags;
	protected Pet player;
	public int selectedId;
	public byte[] state;
	private int[] timers;
	public byte errorCode;
	public String message;
	private boolean initialized, dialogueEnded;
	protected String[][] dialogs;
	protected PetCanvas canvas;
	protected int[] attributes;
	protected byte[][] animIds;
	private short year;

	/**
	 * Stage-2 pets get three entries of kinds 0, 3 and 6 at rank 5, each with every event cleared
	 * and then a fixed learned set, and all genes copied from genes[0]. Other stages get one
	 * random entry whose rank runs from 1 to the average of the player's entries, so player must
	 * already be set. If an exception is thrown before pets.addElement, the pet is never added.
	 */
	private void addPet(int stage, String name, boolean isFake, int type) {
		try {
			Pet pet = new Pet(this);
			pet.stage = (byte) stage;
			pet.setText(0, name, false);
			pet.createdAt = makeOwnerId(2, 5, 6, 2, name);
			pet.health = nextUniqueId();
			pet.sleeping = isFake;
			pet.healthy = isFake;
			pet.genes[0] = (byte) type;
			pet.pendingMails.removeAllElements();
			if (pet.stage == 2) {
				byte[] skills = new byte[] { 0, 3, 6 };
				byte[][] learnedSkills = new byte[][] { { 0, 1, 2, 5 },
						{ 0, 1, 2, 12 }, { 0, 1, 2, 19 } };
				for (byte i = 0; i < skills.length; i++) {
					PetInfo skill;
					if ((skill = createEntry(skills[i], 5, name, pet.createdAt,
							false)) != null) {
						for (byte j = 0; j < GameData.eventCount; j++) {
							skill.setLearned(j, false, false);
						}
						for (byte j = 0; j < learnedSkills[i].length; j++) {
							skill.setLearned(learnedSkills[i][j], true, false);
						}
						pet.pendingMails.addElement(skill);
					}
				}
				for (byte i = 1; i < pet.genes.length; i++) {
					pet.genes[i] = pet.genes[0];
				}
			} else {
				PetInfo skill;
				if ((skill = createEntry(
						nextRandom(GameData.statCount - 1),
						randomInRange(1, averageStat(player.pendingMails)), name,
						pet.createdAt, false)) != null) {
					pet.pendingMails.addElement(skill);
				}
			}
			pets.addElement(pet);
			pet.slots[0] = -1;
			pet.slots[1] = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the PetInfo constructor throws, which is why addPet checks the result
	 * before using it.
	 */
	public final PetInfo createEntry(int kind, int rank, String name, long seed, boolean active) {
		try {
			PetInfo info;
			return info = new PetInfo(this, kind, rank, name, seed, active);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A typeIndex or subTypeIndex of zero or less means roll one, and a given value that is
	 * already flagged is rolled again. Stages 6 and 7 draw names from index 10 up, other stages
	 * from 3 to 9; when subTypeIndex is given, isFakePet stays true, so any reroll uses the 3 to 9
	 * range. At least one unflagged choice must remain in each range, or the reroll loops keep
	 * going.
	 */
	private void chooseEntries(String[] sourceEntries, int typeIndex, int subTypeIndex, int nameIndex, boolean inUse) {
		try {
			int i = typeIndex;
			if (i <= 0) {
				i = (byte) randomInRange(3, 8);
			}
			while (flags[i]) {
				i = (byte) randomInRange(3, 8);
			}
			int j = subTypeIndex;
			int k = nameIndex;
			boolean isFakePet = true;
			if (j <= 0) {
				isFakePet = i != 6 && i != 7;
				if (isFakePet) {
					j = (byte) randomInRange(3, 9);
				} else {
					j = (byte) randomInRange(10, sourceEntries.length - 1);
				}
			}
			while (doneFlags[j]) {
				if (isFakePet) {
					j = (byte) randomInRange(3, 9);
				} else {
					j = (byte) randomInRange(10, sourceEntries.length - 1);
				}
			}
			if (k <= 0) {
				k = (byte) randomInRange(8, 10);
			}
			// A k of 4 to 6 claims buttons[k-4]; if that slot already has a name, k is rolled
			// again among 4 to 6 until an empty slot turns up.
			while (k >= 4 && k <= 6 && buttons[k - 4] != null
					&& buttons[k - 4].length() > 0) {
				k = (byte) randomInRange(4, 6);
			}
			if (k >= 4 && k <= 6) {
				buttons[k - 4] = sourceEntries[j];
			}
			doneFlags[j] = true;
			flags[i] = true;
			addPet(i, sourceEntries[j], inUse, k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Years are brought below 2000 by repeated subtraction, and January and February of years
	 * divisible by 4 subtract one. For example, year 2008, month 2, day 1 gives year 8, year1 1,
	 * and (8 + 2 - 1 + monthOffsets[1] + 1) % 7 = (8 + 2 - 1 + 2 + 1) % 7 = 5.
	 */
	private static byte dayOfWeek(int year, int month, int day) {
		while (year >= 2000) {
			year -= 2000;
		}
		byte[] monthOffsets = new byte[] { 6, 2, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
		byte year1 = (byte) ((month < 3) ? (year % 4 == 0 ? 1 : 0) : 0);
		return (byte) ((year + (year / 4) - year1 + monthOffsets[month - 1] + day) % 7);
	}

	/**
	 * A negative itemId means the slot is sold out. A player with enough money and fewer than 99
	 * of the item sees its description and a confirm prompt. Only on confirmation are the money
	 * and count changed.
	 */
	private void buyItem(int itemId, int maxPrice, boolean oldMethod, Pet pet) {
		try {
			if (itemId >= 0) {
				if (pet.getMoney(0) >= maxPrice) {
					String[] arrayOfString = new String[]{ PetCanvas.getLine(canvas.strings[10], itemId) };
					if (pet.getItemCount(itemId) >= 99) {
						message = "%0 数量已达上限，无法购买！";
						setWrappedText(PetCanvas.formatString(message, arrayOfString), null, null, -1, false);
					} else {
						GameData.getAttribute(itemId, 1);
						message = PetCanvas.getLine(canvas.strings[13], itemId);
						setWrappedText(message, null, null, -1, false);
						message = "您决定购买%0吗？";
						if (canvas.confirm(PetCanvas.formatString(message, arrayOfString))) {
							message = "";
							pet.changeMoney(0, -maxPrice, true);
							pet.changeItemCount(itemId, 1, true);
							byte category;
							// When oldMethod is set and the item's category is 3 or 4, the shop
							// slot at selection[1] is set to -1; the next purchase from that slot
							// then gets itemId -1 and shows the sold-out message.
							if (oldMethod && ((category = GameData.getAttribute(itemId, 1)) == 3 || category == 4)) {
								buffer2[selection[1]] = -1;
							}
							setWrappedText(message, null, null, -1, false);
						}
					}
				} else {
					message = "现金不足，无法购买！";
					setWrappedText(message, null, null, -1, false);
				}
			} else {
				message = "已售完，请明天再来。";
				setWrappedText(message, null, null, -1, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fields are packed two decimal digits each into a base-100 number before encodeBase. For
	 * example, year 7, month 3, clock[2] 12 and clock[4] 30 give 7 + 300 + 120000 + 30000000 =
	 * 30120307. When skills is given, two more sections follow: kind, rank, size and flag, then
	 * the learned indices with their count last. This is the layout that handleExpressCode reads
	 * back.
	 */
	private String generateCode(long start, long duration, int year, int month, PetInfo skills) {
		int i = 6;
		int k = 3;
		byte[] learnedSkills = null;
		if (skills != null) {
			learnedSkills = collectLearnedIndices(skills);
			i += 4 + (learnedSkills == null ? 0 : learnedSkills.length);
			k += 2;
		}
		long[] values = new long[i];
		String[] sections = new String[k];
		values[0] = start;
		sections[0] = encodeBase(values[0]);
		values[1] = duration;
		sections[1] = encodeBase(values[1]);
		values[2] = year;
		if (skills == null) {
			values[3] = month;
		} else {
			values[3] = skills.getValue(3, 0);
		}
		values[4] = this.clock[2];
		values[5] = this.clock[4];
		long value = 0L;
		int span = 1;
		// Each packed field must stay below 100, or it spills into the next field's digits.
		for (int num = 2; num <= 5; num++) {
			value += values[num] * span;
			span *= 100;
		}
		sections[2] = encodeBase(value);
		if (skills != null) {
			values[3] = skills.getValue(3, 0);
			values[6] = skills.getValue(3, 2);
			values[7] = skills.getValue(3, 1);
			values[8] = skills.getFlag(0) ? 1 : 0;
			value = 0L;
			span = 1;
			for (int num = 6; num <= 8; num++) {
				value += values[num] * span;
				span *= 100;
			}
			sections[3] = encodeBase(value);
			span = 1;
			value = 0L;
			for (int num = 9; num < values.length - 1; num++) {
				values[num] = learnedSkills[num - 9];
				value += values[num] * span;
				span *= 100;
			}
			sections[4] = encodeBase(value);
			values[(values.length - 1)] = (learnedSkills == null ? 0
					: learnedSkills.length);
			sections[4] = (sections[4] + encodeBase(values[(values.length - 1)]));
		}
		String text = sections[0];
		for (int num = 1; num < sections.length - 1; num++) {
			text = text + '-' + sections[num];
		}
		char[] chars = (text + '-' + sections[(sections.length - 1)])
				.toCharArray();
		boolean[] done = new boolean[chars.length];
		// scramble by swapping characters a random distance apart; the distance is appended at the end
		byte num = (byte) randomInRange(1, 9);
		// Each position is swapped at most once because of the done marks, so a decoder can undo
		// the swaps with the same distance.
		for (int j = 0; j < chars.length - num; j++) {
			if (!done[j]) {
				char tempChar = chars[(j + num)];
				chars[(j + num)] = chars[j];
				chars[j] = tempChar;
				done[j] = true;
				done[(j + num)] = true;
			}
		}
		String randomString = "";
		for (int j = 0; j < chars.length; j++)
			randomString = randomString + chars[j];
		return randomString + encodeBase(num);
	}

	/**
	 * Rod fishing (type 1) works only on stages 12 and 13 and needs at least one of item 33. Any
	 * other type skips both checks and goes straight to pickFishIndex.
	 */
	private void fish(int fishingType, boolean showMessage) {
		try {
			if (showMessage) {
				setCursorPos(4, selection[0] == 0 ? 15 : 20);
				applyElapsedTime(player);
			}
			if (fishingType == 1) {
				if ((stage != 12) && (stage != 13)) {
					message = "这里似乎没有地方可以垂钓。";
					setWrappedText(message, null, null, -1, false);
					return;
				}
				int count = 0;
				if (player.getItemCount(33) <= 0) {
					message = "没有%0，好像没法钓鱼吧。";
					String[] temp = new String[] { PetCanvas.getLine(canvas.strings[10], 33) };
					setWrappedText(PetCanvas.formatString(message, temp), null, null, -1, false);
					return;
				}
			}

			byte item = pickFishIndex(fishingType == 0);
			if (item >= 0) {
				message = "似乎有什么东西......";
				setWrappedText(message, null, null, -1, false);
				player.changeItemCount(item, 1, true);

				// The same message is shown again with its last character removed.
				message = message.substring(0, message.length() - 1);
				setWrappedText(message, null, null, -1, false);
			} else {
				message = "这里似乎什么也没有。";
				setWrappedText(message, null, null, -1, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only stages 11 to 16 have catch tables, and anything else returns the -13 sentinel, which
	 * fish treats as nothing caught. dialogs[0] holds parallel newline lists of rising thresholds
	 * and item ids. For example, thresholds 30, 70, 100 with a roll of 45 return the second id.
	 */
	private byte pickFishIndex(boolean normal) {
		try {
			byte index = (byte) (stage - 11);
			if ((index < 0) || (index >= 6)) {
				return -13;
			}
			String[] p = PetCanvas.splitLines(dialogs[0][(normal ? 4
					: 6)]);
			String[] r = PetCanvas.splitLines(dialogs[0][(normal ? 5
					: 7)]);
			int num = nextRandom(100);
			for (byte i = 0; i < p.length; i++) {
				if (num < Integer.parseInt(p[i])) {
					return (byte) Integer.parseInt(r[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -13;
	}

	/**
	 * Several event types first make a hit roll. The chance is the move's stat 2 plus the
	 * challenger's stat 4 minus the challenged pet's stat 4, so 60 + 10 - 20 = 50 fails on any
	 * roll above 50. A miss or a negative attackType resets counter 4 on the challenged pet.
	 */
	private boolean resolveMove(int attackType, PetInfo challenger, PetInfo challenged, int luck) {
		if (attackType < 0) {
			challenged.setCounter(4, 0, false);
			return false;
		}

		byte eventType = GameData.getStat(luck, 4);
		if (eventType == 1 || eventType == 2 || eventType == 4 || eventType == 6 || eventType == 8 || eventType == 9 || eventType == 10) {
			int num = GameData.getStat(luck, 2) + calcStatValue(challenger, 4) - calcStatValue(challenged, 4);
			if (nextRandom(100) > num) {
				challenged.setCounter(4, 0, false);
				return false;
			}
		}

		try {
			switch (eventType) {
			case 1:
				return challenged.applyStatus(4);
			case 2:
				return challenged.applyStatus(2);
			case 4:
				return challenged.applyStatus(3);
			case 8:
				return challenged.applyStatus(1);
			// Type 9 falls through into type 10, so after a 30 percent roll applies status 2, a
			// second 30 percent roll decides status 1 and the return value.
			case 9:
				if (nextRandom(100) > 30) {
					return false;
				}
				challenged.applyStatus(2);
			case 10:
				if (nextRandom(100) <= 30) {
					challenged.applyStatus(1);
					return true;
				}
				return false;
			// Type 6 falls through into type 7 after its 10 percent roll: status 0 is applied to
			// the challenger, status 3 is applied again if it was set before, and the result is
			// true. Types not listed return false.
			case 6:
				if (nextRandom(100) > 10) {
					return false;
				}
				challenged.applyStatus(2);
			case 7:
				boolean poisoned = challenger.getStatus(3);
				challenger.applyStatus(0);
				if (poisoned) {
					challenger.applyStatus(3);
				}
			case 0:
			case 3:
			case 5:
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each line may start with one digit naming the speaker. If the first character is not a
	 * digit, or the line is empty, parsing fails, the speaker stays -1 and the line is shown whole
	 * with no portrait or name. Speaker 9 maps to the player's child's stage, speaker 0 shows the
	 * player's own name, and %0 in any line becomes the player's name.
	 */
	public final void showFormatted(String text) {
		try {
			String[] lines = PetCanvas.splitLines(text);
			for (byte i = 0; i < lines.length; i++) {
				int speaker = -1;
				try {
					speaker = Integer.parseInt(String.valueOf(lines[i]
							.charAt(0)));
					lines[i] = lines[i].substring(1, lines[i].length());
				} catch (Exception ignored) {
				}
				int[][] body = null;
				String name = null;
				if (speaker >= 0) {
					if (speaker == 9) {
						speaker = player.child.stage;
					}
					body = canvas.animations[animIds[1][speaker]];
					name = PetCanvas.getLine(canvas.strings[15], speaker);
				}
				String[] pNm = new String[] { player.getText(0) };
				if (speaker == 0)
					name = pNm[0];

				setWrappedText(
						PetCanvas.formatString(lines[i], pNm),
						body == null ? null : body[(body.length - 1)], name, -1,
						speaker > 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * State 0 warns that receiving a delivery saves the game and then moves to state 1. State 1
	 * rejects a code already in pet.notes and a code whose second value differs from
	 * pet.createdAt. Type 3 rebuilds a PetInfo into deliveredMails, and types 0 to 2 add an item,
	 * a book level or skill points. An accepted code is appended to notes and handleCommand(4)
	 * runs; any exception shows the verify-code message.
	 */
	private void handleExpressCode(Pet pet) {
		try {
			switch (state[0]) {
			case 0:
				if (canvas.confirm("收取快递后将会自动存盘！")) {
					canvas.showSettings(true);
					setState(1);
				} else {
					accessState(0, errorCode, true);
				}
				break;
			case 1:
				if (expressCode.length() > 0) {
					if (pet.notes != null) {
						for (int i = 0; i < pet.notes.length; i++) {
							if (pet.notes[i].equals(expressCode)) {
								message = "请不要重复输入！";
								setWrappedText(message, null, null, -1, false);
								accessState(0, errorCode, true);
								return;
							}
						}
					}
					long[] values;
					if ((values = decodeValues(expressCode))[1] != pet.createdAt) {
						message = "恐怕这不是你的快递吧！";
						setWrappedText(message, null, null, -1, false);
						accessState(0, errorCode, true);
						return;
					}
					boolean invalidCode = false;
					if (values[2] == 3L && values.length > 4) {
						PetInfo skill = createEntry((int) values[3], (int) values[6], pet.getText(0), pet.createdAt, false);
						for (byte i = 0; i < GameData.eventCount; i++) {
							skill.setLearned(i, false, false);
						}
						if (values[(values.length - 1)] > 0L) {
							// Learned indices start at values[9], and their count is the last
							// value, matching the layout written by generateCode.
							for (byte i = 9; i < 9L + values[(values.length - 1)]; i++) {
								skill.setLearned((int) values[i], true, false);
							}
						}
						skill.setFlag(0, values[8] == 1L);
						skill.changeValue(3, 1, (byte) values[7], false, 0, GameData.sizeCount - 1);
						pet.deliveredMails.addElement(skill);
						message = "您得到一个宝贝[%0]，暂放在寄养所里。";
						String[] temp = new String[] { skill.getName(0) };
						setWrappedText(PetCanvas.formatString(message, temp), null, null, -1, false);
					} else if ((values[2] < 0L) || (values[2] >= 3L)) {
						invalidCode = true;
					} else {
						selectedId = (int) values[3];
						switch ((int) values[2]) {
						case 0:
							pet.changeItemCount(selectedId, 1, true);
							if (values[3] == 44L) {
								pet.training = 0;
							}
							break;
						case 1:
							pet.changeBookLevel(selectedId, 1, true);
							break;
						case 2:
							pet.changeSkillPoints(selectedId, 1, true);
						}
					}
					if (invalidCode) {
						message = "请核实快递号！";
						setWrappedText(message, null, null, -1, false);
					} else {
						setWrappedText(message, null, null, -1, false);
						String[] temp;
						if (pet.notes != null) {
							temp = new String[pet.notes.length];
							for (int i = 0; i < temp.length; i++) {
								temp[i] = pet.notes[i];
							}
							// Arrays have a fixed length, so notes is rebuilt one slot longer and
							// the new code goes last.
							pet.notes = new String[temp.length + 1];
							for (int i = 0; i < temp.length; i++) {
								pet.notes[i] = temp[i];
							}
							pet.notes[(pet.notes.length - 1)] = expressCode;
						} else {
							pet.notes = new String[1];
							pet.notes[0] = expressCode;
						}
						handleCommand(4);
					}
					accessState(0, errorCode, true);
					return;
				}
				if (visible) {
					accessState(0, errorCode, true);
				}
				break;
			}
		} catch (Exception e) {
			message = "请核实快递号！";
			setWrappedText(message, null, null, -1, false);
			e.printStackTrace();
			accessState(0, errorCode, true);
		}
	}

	/**
	 * Returns true only for choice 4; every other choice and any exception return false.
	 */
	private boolean handleMenuAction(int choice) {
		try {
			switch (choice) {
			case 0:
				canvas.beginPlay(false);
				break;
			case 1:
				canvas.showGameOver();
				break;
			case 2:
				showSoundMenu();
				break;
			case 3:
				canvas.showCredits();
				break;
			case 4:
				canvas.showEnding();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void handleOption(int choice) {
		switch (choice) {
		case 0:
			accessState(0, 6, true);
			break;
		case 1:
			accessState(0, 7, true);
			break;
		}
	}

	/**
	 * Commands 0 to 2 switch to states 11 to 13 and return true, and unknown commands also return
	 * true. Commands 3 to 6 show something in place and return false. Saving (4) is refused while
	 * stage is above 17.
	 */
	final boolean handleCommand(int command) {
		switch (command) {
		case 0:
			accessState(0, 11, true);
			break;
		case 1:
			accessState(0, 12, true);
			break;
		case 2:
			accessState(0, 13, true);
			break;
		case 3:
			setWrappedText(describePet(player), null, null, -1, false);
			return false;
		case 4:
			if (stage > 17) {
				canvas.showDialog("过场剧情时不能存盘！", null, null, -1, false);
			} else {
				setWrappedText(canvas.getWrappedText(4, isExtended() ? 4 : 5), null, null, -1, false);
			}
			return false;
		case 5:
			showSoundMenu();
			return false;
		case 6:
			startBattle(26, 0, 0, 0, false, true);
			return false;
		default:
			return true;
		}
		return true;
	}

	/**
	 * The menu is shown again after every action until runMenu returns a negative choice, and the
	 * sound label is rebuilt each time so it shows the current setting.
	 */
	private void showSoundMenu() {
		String[] choices = new String[] { "声音", "重置游戏" };
		choices[0] = ("声音[" + (canvas.soundOn ? "开" : "关") + "]");
		int choice = canvas.runMenu(choices, 0, 0, 1, true, false);
		while (choice >= 0) {
			switch (choice) {
			case 0:
				canvas.soundOn = !canvas.soundOn;
				if (!canvas.soundOn)
					canvas.stopMusic();
				break;
			case 1:
				if (canvas.confirm("是否将游戏存档及挑战记录全部清空？")) {
					try {
						RecordStore.deleteRecordStore(saveName);
						setWrappedText("游戏存档及挑战记录已清空！", null, null, -1,
								false);
					} catch (Exception e) {
						setWrappedText("游戏存档及挑战记录清空失败！", null, null, -1,
								false);
					}
				}
				break;
			}

			choices[0] = ("声音[" + (canvas.soundOn ? "开" : "关") + "]");
			choice = canvas.runMenu(choices, 0, 0, 1, true, false);
		}
	}

	/**
	 * Only event 0 does anything. The value passed on is the hours from clock[3] until 7, wrapped
	 * into 1 to 24: clock[3] of 9 gives -2, then 22, and clock[3] of 7 gives 24, not 0.
	 */
	private void startGame(int event) {
		try {
			if (event == 0) {
				initialized = true;
				int minute = 7 - this.clock[3];
				while (minute <= 0)
					minute += 24;
				setCursorPos(3, minute);
				applyElapsedTime(player);
				dialogueEnded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
