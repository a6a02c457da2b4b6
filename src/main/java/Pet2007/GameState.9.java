/*
 * Runs several menu screens as small state machines keyed by state[0]. One is a cooking screen
 * that fills ingredient slots from the pet's inventory and rolls a success chance. Another is a
 * scripted sequence that fades alpha levels and shows wrapped text lines on a timer. A dispatcher
 * picks a submenu handler, and a care screen feeds, trains, plays with or swaps the active
 * companion. Each handler reads a key, changes shared arrays such as selection, rawData, menuItems
 * and lists, moves on through setState and asks the canvas to redraw. A caught exception sends the
 * screen to accessState with errorCode.
 */
package Pet2007;
import java.util.Vector;

public final class GameState {
	public boolean visible;
	public boolean paused;
	private boolean flagD;
	public boolean dirty2;
	public boolean enabled;
	boolean ready;
	private short[] fadeSteps;
	private short[][] gridPoints;
	public byte stage;
	protected PetCanvas canvas;
	protected Vector items;
	private short[] alphaLevels;
	private int[] stepCounters;
	private String[] labels2;
	private byte[] cellFlags;
	private short[] labelPos2;
	private String[] currentLine;
	private long startTime;
	private long endTime;
	private short[] barSizes;
	private short[] barPositions;
	private byte[] anchors;
	public byte[] state;
	public byte level;
	protected byte[] buffer;
	protected Pet player;
	private byte[] rawData;
	private byte menuIndex;
	private short[] bonus;
	private byte encounterType;
	public byte errorCode;
	public byte[] buffer2;
	/**
	 * Four unit steps; (i + length / 2) % length gives the opposite step, e.g. index 0 {0,1} maps
	 * to index 2 {0,-1}, which is how the care screen reverses pet.stats[9].
	 */
	static byte[][] DIRECTIONS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	private int[] timers;
	private int[] counters3;
	public byte[] selection;
	public short[] bounds;
	protected Vector queue;
	private PetInfo selectedItem;
	public byte[] itemIds;
	private byte[] selectedIndex;
	public String message;
	private String[] menuItems;
	private String[] baseLabels;
	public String[] options;
	protected String[][] dialogs;
	private Vector[] lists;
	public int[] order;

	/**
	 * State 0 lays out the screen and empties the slots, state 1 moves between slots and assigns
	 * ingredients, and state 2 checks the slots and makes the dish. rawData keeps the chosen item
	 * id per slot, with -1 meaning empty. The last menu row is the confirm entry, so only the
	 * first length - 1 slots count as ingredients.
	 */
	private void updateCooking(int key, Pet pet) {
		try {
			key = normalizeKey(key);
			switch (state[0]) {
			case 0:
				selection[0] = 0;
				selection[1] = 0;
				// The points sit at fixed fractions of the bounds box: with bounds 0,0,240,320
				// they are (80,40), (160,80) and (120,240), and fadeSteps becomes (120,160),
				// halfway down between the second and third point.
				int width = bounds[2] - bounds[0];
				int height = bounds[3] - bounds[1];
				gridPoints[0][0] = (short) (bounds[0] + width / 3);
				gridPoints[0][1] = (short) (bounds[1] + height / 8);
				gridPoints[1][0] = (short) (bounds[0] + width * 2 / 3);
				gridPoints[1][1] = (short) (bounds[1] + height / 4);
				gridPoints[2][0] = (short) (bounds[0] + width / 2);
				gridPoints[2][1] = (short) (bounds[1] + height * 3 / 4);
				fadeSteps[0] = gridPoints[2][0];
				fadeSteps[1] = (short) ((gridPoints[2][1] + gridPoints[1][1]) / 2);
				baseLabels = PetCanvas.splitLines(dialogs[0][8]);
				menuItems = new String[baseLabels.length];
				rawData = new byte[baseLabels.length];
				for (byte idx = 0; idx < baseLabels.length; idx++) {
					menuItems[idx] = baseLabels[idx];
					rawData[idx] = (byte) -1;
				}
				setState(1);
				break;
			case 1:
				switch (key) {
				// Cancel: every ingredient already taken from inventory is returned with +1 before
				// the screen is left.
				case 6:
					for (byte idx = 0; idx < rawData.length; idx++) {
						if (rawData[idx] >= 0) {
							pet.changeItemCount(rawData[idx], 1, true);
						}
					}
					accessState(0, errorCode, true);
					break;
				case 5:
					if (selection[0] == menuItems.length - 1) {
						setState(2);
						break;
					}
					byte[] picked;
					if ((picked = selectUnitIds(1, new int[] { 0, 1, 2 }, pet)) == null) {
						message = "没有任何可用材料！";
						setWrappedText(message, pet.getCounters(), pet.getText(0), (byte) -1,
								(pet.packedState >> 4 & (1 << 6) - 1) > 2);
					}
					String[] names = new String[picked.length];
					for (byte idx = 0; idx < names.length; idx++) {
						names[idx] = PetCanvas.getLine(canvas.strings[10], picked[idx]);
					}
					// dirs only has rows for the first two slots, indexed by selection[0], and
					// gives the offsets for the item menu.
					byte[][] dirs = { { -1, -1 }, { 1, 0 } };
					selection[1] = (byte) canvas.runMenu(names, 0, dirs[selection[0]][0], dirs[selection[0]][1], true,
							false);
					// A negative runMenu result means the pick was cancelled, so the slot keeps
					// its ingredient. When replacing, the old item is refunded before the new one
					// is deducted, which keeps inventory counts balanced.
					if (selection[1] >= 0) {
						if (rawData[selection[0]] >= 0) {
							pet.changeItemCount(rawData[selection[0]], 1, true);
						}
						rawData[selection[0]] = picked[selection[1]];
						pet.changeItemCount(rawData[selection[0]], -1, true);
					}
					if (rawData[selection[0]] < 0) {
						menuItems[selection[0]] = baseLabels[selection[0]];
						break;
					}
					menuItems[selection[0]] = PetCanvas.getLine(canvas.strings[10], rawData[selection[0]]);
					break;
				case 1:
					// Wraps around, so moving up from row 0 with three rows lands on row 2; the
					// down branch wraps the other way.
					selection[0]--;
					if (selection[0] < 0) {
						selection[0] = (byte) (menuItems.length - 1);
					}
					break;
				case 2:
					selection[0]++;
					if (selection[0] >= menuItems.length) {
						selection[0] = 0;
					}
					break;
				default:
					break;
				}
				canvas.resetInput();
				break;
			case 2:
				// Any empty ingredient slot stops the cook, shows a message and returns to state 1
				// without touching inventory.
				int[] ids = new int[rawData.length - 1];
				for (byte idx = 0; idx < ids.length; idx++) {
					if (rawData[idx] < 0) {
						message = "还有材料未选择！";
						setWrappedText(message, pet.getCounters(), pet.getText(0), (byte) -1,
								(pet.packedState >> 4 & (1 << 6) - 1) > 2);
						setState((byte) 1);
						return;
					}
					ids[idx] = rawData[idx];
				}
				byte result;
				// A negative findMatch means no recipe matched; the player may still go on after
				// confirming, which ends in the fallback item below.
				if ((result = findMatch(ids)) < 0) {
					message = "就这样试试，可以吗？";
					if (!canvas.confirm(message)) {
						setState((byte) 1);
						return;
					}
				}
				if (result >= 0) {
					int rate;
					// chance = 100 + (1 - training) * 5 - lookupValue / age, clamped to 0..100;
					// e.g. training 1, lookupValue 600 and age 10 give 100 + 0 - 60 = 40%. On
					// success the age grows by lookupValue / 200, here 3.
					int chance = clamp(rate = 100 + (1 - player.training) * 5 - (lookupValue(result, level) / pet.getAge()), 0,
							100);
					message = "成功率%0，可以吗？";
					String[] names = { new StringBuffer().append(chance).append("%").toString() };
					if (!canvas.confirm(PetCanvas.formatString(message, names))) {
						setState((byte) 1);
						return;
					}
					if (nextRandom(100) > chance) {
						// -13 marks a failed roll so it takes the same fallback path as an
						// unmatched recipe.
						result = -13;
					} else {
						pet.changeAge(lookupValue(result, level) / 200, true);
					}
				}
				byte idx = 0;
				// The confirm row becomes a progress label that gains one dot per redraw, six
				// times in a row.
				menuItems[this.menuItems.length - 1] = "制作中";
				for (; idx < 6; idx++) {
					StringBuffer buffer = new StringBuffer();
					String[] menu = this.menuItems;
					int last = this.menuItems.length - 1;
					menu[last] = buffer.append(menu[last]).append(".").toString();
					canvas.refreshScreen();
				}
				// Any negative result, from no recipe or a failed roll, yields item 37.
				if (result < 0) {
					result = 37;
					message = "比想象中的要难啊！";
				} else {
					message = "做出了 %0 ！";
					String[] names = { PetCanvas.getLine(canvas.strings[10], result) };
					message = PetCanvas.formatString(message, names);
				}
				setWrappedText(message, pet.getCounters(), pet.getText(0), (byte) -1,
						(pet.packedState >> 4 & (1 << 6) - 1) > 2);
				// Only the result is added; the ingredients were already deducted when chosen and
				// are not refunded.
				pet.changeItemCount(result, 1, true);
				setWrappedText(message, null, null, (byte) -1, false);
				// Case 2 has no break and falls into default, then redraws; the next call re-lays
				// out the screen in state 0.
				setState((byte) 0);
			default:
				break;
			}
			canvas.refreshScreen();
			return;
		} catch (Exception ex) {
			Exception error = ex;
			ex.printStackTrace();
		}
		accessState(0, errorCode, true);
	}

	/**
	 * Clears the draw list, recentres the view on the player, then re-adds the player and every
	 * queued sprite through insertSorted, which keeps the list ordered.
	 */
	private void rebuildVisible() {
		items.removeAllElements();
		adjustView(player.location[0], player.location[1], false, true);
		insertSorted((PetSprite) player);
		for (short s = 0; s < queue.size(); s++) {
			insertSorted((PetSprite) queue.elementAt(s));
		}
	}

	/**
	 * Moves a scripted sequence on by one step per call. States 0 and 5 fade in, 1, 6 and 2, 7, 9
	 * pause and restart the clock, 3, 8, 10 and 11 show each line of dialogs[0][cellFlags[0]], 4
	 * clears the alphas and sets enabled, and 12 sets dirty2. Each text state bumps cellFlags[0],
	 * so the next text state reads the next dialog entry.
	 */
	private void advanceState() {
		switch (state[0]) {
		case 12:
			dirty2 = true;
			break;
		case 10:
		case 11:
		case 3:
		case 8:
			labels2 = PetCanvas.splitLines(dialogs[0][(cellFlags[0])]);
			cellFlags[1] = 0;
			// The text is centred on the bar horizontally and placed one line height below it.
			labelPos2[0] = (short) (bounds[0] + barSizes[0] / 2);
			labelPos2[1] = (short) (barPositions[1] + barSizes[1] + canvas.lineHeight);
			while (cellFlags[1] < labels2.length) {
				if (state[0] == 8) {
					byte[] thresholds = { 1, 6, 11, 15, 20, 25, 30, 35, 39, 43, 48, 53, 60 };
					endTime = System.currentTimeMillis();
					long elapsed = endTime - startTime;
					if (currentLine == null && elapsed >= thresholds[cellFlags[1]] * 1000) {
						currentLine = canvas.wrapText(labels2[cellFlags[1]], barSizes[0] - 20);
					}
					canvas.refreshScreen();
					if (elapsed >= thresholds[cellFlags[1] + 1] * 1000) {
						currentLine = null;
						cellFlags[1]++;
					}
					advanceTimer(randomInRange(50, 200));
					continue;
				}
				// The other text states show each line for 20 redraws spaced by a 10 ms timer
				// step.
				currentLine = canvas.wrapText(labels2[cellFlags[1]], barSizes[0] - 20);
				short remaining = 20;
				while (remaining > 0) {
					remaining--;
					canvas.refreshScreen();
					advanceTimer(10);
					if (counters3[0] >= 8) {
						counters3[0] = 8;
					}
				}
				cellFlags[1]++;
			}
			// States 3 and 8 reset counters3[0] after their text; states 10 and 11 keep it.
			if (state[0] < 10) {
				counters3[0] = 0;
			}
			cellFlags[0]++;
			canvas.refreshScreen();
			canvas.sleepMillis(500);
			state[0]++;
			return;
		case 5:
		case 0:
			for (byte idx = 0; idx < alphaLevels.length; idx++) {
				// Alphas rise by 5 per call, so from 0 they reach 255 after 51 calls; they are
				// then pinned at 255 and stepCounters[1] counts one finished fade.
				alphaLevels[idx] += 5;
			}
			if (alphaLevels[0] >= 255) {
				for (byte idx = 0; idx < alphaLevels.length; idx++) {
					alphaLevels[idx] = 255;
				}
				stepCounters[1]++;
				state[0]++;
			}
			break;
		case 1:
		case 6:
			canvas.refreshScreen();
			canvas.sleepMillis(100);
			state[0]++;
			return;
		case 2:
		case 7:
		case 9:
			canvas.refreshScreen();
			canvas.sleepMillis(50);
			startTime = System.currentTimeMillis();
			currentLine = null;
			if (state[0] == 9) {
				stepCounters[1]++;
			} else if (state[0] == 7) {
				// Music 7 starts as the sequence enters the timed state 8.
				canvas.playMusic((byte) 7);
			}
			state[0]++;
			return;
		case 4:
			for (byte idx = 0; idx < alphaLevels.length; idx++) {
				alphaLevels[idx] = 0;
			}
			enabled = true;
			flagD = true;
			state[0]++;
			break;
		default:
			break;
		}
		canvas.refreshScreen();
	}

	/**
	 * Picks the submenu handler from menuIndex 0, 1 or 2; any other value does nothing.
	 */
	private void updatePhase(int key, Pet pet) {
		switch (menuIndex) {
		case 0:
			handleDelivery(key, pet);
			return;
		case 1:
			handleExpressCode(pet);
			return;
		case 2:
			handleFriends(key, pet);
		default:
			break;
		}
	}

	/**
	 * State 0 takes a companion from pendingMails, with an out-of-range index reset to 0, moves it
	 * into slot 0 of lists[0] and places it at bonus. State 1 shows the four-option menu, state 2
	 * checks the preconditions and picks an item, and state 3 applies the effects. While the
	 * screen is open the active companion lives only in lists[0] and goes back to pendingMails on
	 * exit.
	 */
	private void updateTraining(int key, Pet pet) {
		try {
			switch (state[0]) {
			case 0:
				selection[0] = 0;
				selection[1] = 0;
				if (selectedIndex[0] < 0 || selectedIndex[0] >= pet.pendingMails.size()) {
					selectedIndex[0] = 0;
				}
				if (pet.pendingMails.size() <= 0) {
					selectedItem = null;
					message = "你还没有宝贝！";
					setWrappedText(message, null, null, (byte) -1, false);
					accessState(0, (byte) 4, true);
					// With no companion the screen exits to state 4 and startBattle gets the
					// reversed facing from DIRECTIONS.
					startBattle(encounterType, pet.stats[0], player.stats[1] + 1,
							(pet.stats[9] + DIRECTIONS.length / 2) % DIRECTIONS.length, false, true);
					break;
				}
				lists[0].removeAllElements();
				selectedItem = (PetInfo) player.pendingMails.elementAt(selectedIndex[0]);
				bonus[0] = (short) (PetCanvas.screenWidth / 2);
				bonus[1] = (short) (anchors[0] + anchors[1] * 3 / 2);
				selectedItem.origin[0] = bonus[0];
				selectedItem.origin[1] = bonus[1];
				pet.pendingMails.removeElement(selectedItem);
				lists[0].insertElementAt(selectedItem, 0);
				setState(1);
				break;
			case 1: {
				options = new String[4];
				options[0] = "喂食";
				options[1] = "训练";
				options[2] = "玩耍";
				options[3] = "切换";
				selection[0] = selectMenu(selection[0], options, true, true, false);
				// state[0] is 1 here, so this reads selection[0]; a negative value means the menu
				// was cancelled, and the companion is returned before leaving.
				if (selection[(state[0] - 1)] < 0) {
					PetInfo info = (PetInfo) lists[0].elementAt(0);
					lists[0].removeElement(info);
					pet.pendingMails.addElement(info);
					selectedItem = null;
					accessState(0, (byte) 4, true);
					startBattle(encounterType, pet.stats[0], player.stats[1] + 1,
							(pet.stats[9] + DIRECTIONS.length / 2) % DIRECTIONS.length, true, true);
					break;
				}
				setState(2);
				break;
			}
			case 2: {
				// Every action except swap (3) needs getValue(3,3) above zero; state 3 spends one
				// point per action.
				if ((selection[0] != 3) && (selectedItem.getValue(3, (byte) 3) <= 0)) {
					message = "宝贝机动力不足！";
					setWrappedText(message, null, null, (byte) -1, false);
					setState(1);
					return;
				}
				Object item = null;
				message = "";
				itemIds = null;
				int stat = calcStatValue(selectedItem, (byte) 0);
				short strength = (short) selectedItem.getValue(2, (byte) 0);
				switch (selection[0]) {
				case 0:
					itemIds = selectUnitIds(1, new int[] { 1 }, player);
					if (itemIds == null) {
						message = "没有任何喂养饲料！";
						setWrappedText(message, null, null, (byte) -1, false);
						setState((byte) 1);
						return;
					}
					options = describeItems(itemIds, (byte) 1);
					selection[(state[0] - 1)] = chooseItem(pet, (byte) 1);
					break;
				case 1:
					// Training needs getValue(2,0) above stat / 8, e.g. stat 160 needs more than
					// 20, and state 3 deducts that same amount. Play uses stat / 16 instead.
					if (strength <= (stat / 8)) {
						message = "体力不足，无法训练！";
						setWrappedText(message, null, null, (byte) -1, false);
						setState(1);
						return;
					}
					if (selectedItem.getValue(2, (byte) 1) < 2) {
						message = "亲密不足，无法训练！";
						setWrappedText(message, null, null, (byte) -1, false);
						setState(1);
						return;
					}
					byte[] picked;
					if ((picked = selectUnitIds(2, new int[] { 13 }, pet)) != null) {
						itemIds = new byte[(picked.length + 1)];
						for (byte idx = 0; idx < picked.length; idx++) {
							itemIds[idx] = picked[idx];
						}
						// -128 is added as an extra entry so training can go ahead without an
						// item; the check after the switch accepts it.
						itemIds[(itemIds.length - 1)] = -128;
					} else {
						itemIds = new byte[1];
						itemIds[0] = -128;
					}
					selection[(state[0] - 1)] = chooseItemFrom(pet, (byte) 3, itemIds);
					break;
				case 2:
					if (strength <= (stat / 16)) {
						message = "体力不足，无法训练！";
						setWrappedText(message, null, null, (byte) -1, false);
						setState(1);
						return;
					}
					if ((picked = selectUnitIds(2, new int[] { 11 }, pet)) != null) {
						itemIds = new byte[(picked.length + 1)];
						for (byte idx = 0; idx < picked.length; idx++) {
							itemIds[idx] = picked[idx];
						}
						itemIds[(itemIds.length - 1)] = -128;
					} else {
						itemIds = new byte[1];
						itemIds[0] = -128;
					}
					selection[(state[0] - 1)] = chooseItemFrom(pet, (byte) 3, itemIds);
					break;
				case 3:
					byte count;
					// count is the number of waiting companions, so zero means the active one is
					// the only one.
					if ((count = (byte) pet.pendingMails.size()) <= 0) {
						message = "你只有一只宝贝！";
						setWrappedText(message, null, null, (byte) -1, false);
						setState((byte) 1);
						return;
					}
					// A null pick keeps the current companion; otherwise the two trade places
					// between slot 0 of lists[0] and pendingMails.
					selectedItem = pickTreasure(pet, pet.pendingMails, true, null, null, true);
					if (selectedItem == null) {
						selectedItem = (PetInfo) lists[0].elementAt(0);
					} else {
						PetInfo info = (PetInfo) lists[0].elementAt(0);
						lists[0].removeElement(info);
						pet.pendingMails.addElement(info);
						lists[0].insertElementAt(selectedItem, 0);
						pet.pendingMails.removeElement(selectedItem);
					}
					selectedItem.origin[0] = bonus[0];
					selectedItem.origin[1] = bonus[1];
					setState(1);
					return;
				default:
					break;
				}
				selectedItem.origin[0] = bonus[0];
				selectedItem.origin[1] = bonus[1];
				if ((selection[(state[0] - 1)] >= 0) || (selection[(state[0] - 1)] == -128)) {
					setState(3);
					break;
				}
				setState((byte) 1);
				break;
			}
			case 3: {
				int stat = calcStatValue(selectedItem, (byte) 0);
				switch (selection[0]) {
				case 0:
					useItem(selection[1], selectedItem, player, false);
					break;
				case 1:
					order = new int[2];
					byte lvl = (byte) selectedItem.getValue(3, (byte) 2);
					// Gain is ((lvl - 1) * 100 + lvl * 10) / 4, e.g. lvl 3 gives (200 + 30) / 4 =
					// 57, and getValue(2,1) drops by 2; each change is clamped to its range.
					order[0] = (((lvl - 1) * 100) + lvl * 10) / 4;
					order[1] = -2;
					useItem(selection[1], selectedItem, player, false);
					selectedItem.changeValue(1, (byte) 0, order[0], true, 0, 2147483647);
					selectedItem.changeValue(2, (byte) 1, order[1], true, 0, 255);
					selectedItem.changeValue(2, (byte) 0, -stat / 8, true, 0, 32767);
					order = null;
					break;
				case 2:
					order = new int[2];
					useItem(selection[1], selectedItem, player, false);
					// Play raises getValue(2,1) by 5, capped at 255, and costs stat / 16.
					selectedItem.changeValue(2, (byte) 1, 5, true, 0, 255);
					selectedItem.changeValue(2, (byte) 0, -stat / 16, true, 0, 32767);
					order = null;
				}
				// Each action spends one point, clamped to 0..127, then the level-up check runs
				// and the menu reopens with selection[1] reset.
				selectedItem.changeValue(3, (byte) 3, -1, true, 0, 127);
				setWrappedText(message, null, null, (byte) -1, false);
				checkLevelUp(selectedItem);
				selection[1] = 0;
				setState((byte) 1);
				break;
			}
			default:
				break;
			}
			canvas.resetInput();
			canvas.refreshScreen();
			return;
		} catch (Exception ex) {
			Exception error = ex;
			ex.printStackTrace();
		}
		accessState(0, errorCode, true);
	}
}
