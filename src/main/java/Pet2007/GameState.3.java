/*
 * Holds the shared runtime state of the pet game and runs its main interactions: a conversation
 * chosen by hour and weekday, item use, skill-book learning, skill effects on targets, level-up
 * notices and the per-frame draw dispatch. The methods pass text through the shared `message`
 * field, which each step overwrites just before handing it to setWrappedText, scrollText or
 * canvas.showMessage. Small arrays such as `state`, `clock`, `order` and `selection` carry state
 * between calls. Each interaction catches its own exceptions, prints them and returns false or
 * does nothing, so a failure never reaches the caller.
 */
package Pet2007;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
	// Fields
	protected PetCanvas canvas;

	protected Pet player;

	protected Vector items;

	protected String[][] dialogs;

	/**
	 * Text most recently built for display; nearly every branch below rewrites it right before
	 * showing it, so its value is only meaningful until the next display call.
	 */
	public String message;

	/**
	 * Set only while chooseSkill runs during skill-book learning, naming the book being used, and
	 * reset to null straight afterwards.
	 */
	private String lastMessage;

	private int[] timers;

	/**
	 * Item indices for the shop conversation; three entries are read (indices 0 to 2), and it is
	 * set to null after one visit so the shop is not offered again.
	 */
	private byte[] choices;

	/**
	 * Entries 0 to 2 are passed to dayOfWeek, and entry 3 is compared with hour thresholds to pick
	 * the conversation.
	 */
	public short[] clock;

	public byte[] state;

	/**
	 * Both entries are doubled when an item with attribute 13 is used.
	 */
	public int[] order;

	private byte difficulty;

	public boolean finished;

	private boolean greeted;

	public boolean visible;

	public boolean ready;

	public boolean enabled;

	public boolean paused;

	private boolean dialogueEnded;

	public boolean boxVisible;

	public boolean finished2;

	boolean dirty2;

	/**
	 * Compared with 2 for at-home items, 0, 1 or 18 for outdoor items, and 26, 18 and 25 to choose
	 * a full-screen renderer in drawPet.
	 */
	public byte stage;

	public int action;

	public byte level;

	byte[][] directions;

	protected short[] levels;

	protected byte[] buffer;

	public byte[] selection;

	/**
	 * Set to null when an attribute-14 item changes player.level.
	 */
	Image background;

	/**
	 * Runs in two phases on state[0]: phase 0 picks a category and shows the greeting, and phase 1
	 * plays that category's conversation and then leaves the loop by clearing `running`.
	 */
	private void runDialogue(PetSprite pet) {
		try {
			this.setState(0);

			byte[] timeSlots = (byte[]) null;

			String[] dialogParts = (String[]) null;
			byte timeIndex = 0;
			byte category = 0;
			byte running = 1;
			// state[0]: 0 picks the greeting, 1 runs the chosen conversation
			do {
				if (running == 0)
					break;
				switch (this.state[0]) {
					case 0: {
						String[] lines = PetCanvas.splitLines(dialogs[0][0]);

						// hour of day decides which conversation is offered
						timeSlots = new byte[] { 11, 17, 23 };
						// Takes the first threshold the hour does not exceed: hour 15 fails 11 and
						// passes 17, giving index 1. An hour above 23 matches none, so timeIndex
						// keeps its initial 0.
						for (byte i = 0; i < timeSlots.length; i++) {
							if (clock[3] <= timeSlots[i]) {
								timeIndex = i;
								break;
							}
						}
						switch (timeIndex) {
							case 0:
								category = 0;
								break;
							case 1: {
								// In the middle period, weekdays 1 and 3 offer the shop (category
								// 1) and other days the fortune talk (2). With no shop items left,
								// the shop falls back to category 3.
								byte day = dayOfWeek(clock[0], clock[1], clock[2]);
								if (day == 1 || day == 3)
									category = 1;
								else
									category = 2;
								if (category == 1 && choices == null)
									category = 3;
								break;
							}
							case 2:
								category = 3;
								break;
						}
						dialogParts = new String[1];
						dialogParts[0] = lines[category];
						// The last line of the greeting text is the template, and the chosen
						// category's line fills its single slot.
						message = PetCanvas.formatString(lines[lines.length - 1], dialogParts);
						setWrappedText(message, pet.getLastFrame(), (String) null, -1, true);

						setState(1);
						break;
					}
					case 1: {
						switch (category) {
							case 0: {
								String[] lines = PetCanvas.splitLines(dialogs[0][1]);
								dialogParts = new String[2];
								// `difficulty` picks the line, and player.training picks the entry
								// of the second text.
								dialogParts[0] = lines[difficulty];
								dialogParts[1] = PetCanvas.getLine(dialogs[0][2], player.training);
								message = PetCanvas.formatString(lines[lines.length - 1], dialogParts);
								setWrappedText(message, pet.getLastFrame(), (String) null, -1, true);
								break;
							}
							case 1: {
								if (choices == null) {
									message = "…………………………………………";
									canvas.showMessage(message, (int[]) null);
									break;
								}

								String[] lines = PetCanvas.splitLines(dialogs[0][7]);
								short[] costs = null;

								for (byte i = 0; i < lines.length - 1; i++) {
									message = lines[i];

									if (i == 1) {
										dialogParts = new String[6];
										costs = new short[dialogParts.length / 2];

										// pairs of item name and price
										for (byte j = 0; j < dialogParts.length; j += 2) {
											dialogParts[j] = PetCanvas.getLine(canvas.strings[10], choices[j / 2]);
											// Each price is two thirds of lookupValue with integer
											// division: a value of 100 gives 200 / 3 = 66.
											costs[j / 2] = (short) (lookupValue(choices[j / 2], level) * 2 / 3);
											dialogParts[j + 1] = String.valueOf(costs[j / 2]);
										}

										message = PetCanvas.formatString(message, dialogParts);
									}
									scrollText(message, pet.getLastFrame());
								}

								// Each menu entry joins an item name and its price from the pairs
								// built above.
								String[] menuOptions = new String[dialogParts.length / 2];
								for (byte i = 0; i < dialogParts.length; i += 2) {
									menuOptions[i / 2] = dialogParts[i] + " ￥" + dialogParts[i + 1];
								}

								message = "每天只有一次机会！";
								canvas.showMessage(message, (int[]) null);

								selection[0] = (byte) canvas.runMenu(menuOptions, 0, 0, -1, true,
										false);
								// A negative menu result means nothing was chosen, so no purchase
								// is made.
								if (selection[0] >= 0) {
									buyItem(choices[selection[0]],
											costs[selection[0]], false, player);
								}

								message = lines[lines.length - 1];
								scrollText(message, pet.getLastFrame());

								// Clearing the items makes later middle-period visits on days 1
								// and 3 fall back to category 3 (see the greeting phase).
								choices = null;
								break;
							}
							case 2: {
								String[] lines = PetCanvas.splitLines(dialogs[0][6]);

								byte fortune = player.rollMode();
								String[] dialogDetails;

								for (byte i = 0; i < lines.length; i++) {
									message = lines[i];
									dialogDetails = null;

									switch (i) {
										case 1: {
											dialogDetails = new String[1];
											dialogDetails[0] = PetCanvas.getLine(canvas.strings[10],
													GameData.getSymbol(fortune, 0));
											break;
										}
										case 2: {
											dialogDetails = new String[2];

											for (byte j = 0; j < dialogDetails.length; j++) {
												dialogDetails[j] = PetCanvas.getLine(canvas.strings[10],
														GameData.getSymbol(fortune, j + 1));
											}
											break;
										}
									}
									if (dialogDetails != null) {
										message = PetCanvas.formatString(message, dialogDetails);
									}

									scrollText(message, pet.getLastFrame());
								}
								break;
							}
							case 3: {
								String[] lines = PetCanvas.splitLines(dialogs[0][3]);

								// The action type picks the line; only types 1 and 2 have slots to
								// fill.
								byte typeIndex = player.getActionType();

								message = lines[typeIndex];
								if (typeIndex == 1 || typeIndex == 2) {
									dialogParts = new String[2];
									switch (typeIndex) {
										case 1: {
											dialogParts[0] = player.getText((byte) 0);
											dialogParts[1] = PetCanvas.getLine(dialogs[0][4],
													player.rank + 1);
											break;
										}
										case 2: {
											// highest owned entry wins
											byte level = 0;
											// Scans the entries of canvas.strings[11] from the
											// last one down and keeps the highest owned one, or 0
											// if none is owned.
											for (byte i = (byte) (PetCanvas.splitLines(
													canvas.strings[11]).length - 1); i >= 0; i--) {
												if (player.isOwned(i)) {
													level = i;
													break;
												}
											}
											dialogParts[0] = PetCanvas.getLine(canvas.strings[11], level);
											dialogParts[1] = PetCanvas.getLine(dialogs[0][5], level);
											break;
										}
									}
									message = PetCanvas.formatString(message, dialogParts);
								}
								scrollText(message, pet.getLastFrame());
								break;
							}
						}
						running = (byte) 0;
						break;
					}
				}
			} while (true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Announces the new level and adds 4 to value (2,2) for each level gained, passing bounds 0
	 * and 32767. It does nothing when countLevelUps reports no gain.
	 */
	private void checkLevelUp(PetInfo pet) {
		try {
			byte levelUps = countLevelUps(pet);
			if (levelUps > 0) {
				message = pet.getName((byte) 0) + "等级升为了" + pet.getValue((byte) 3, (byte) 2)
						+ "级！" + "\n";

				pet.changeValue((byte) 2, (byte) 2, 4 * levelUps, true, (short) 0,
						(short) 32767);

				setWrappedText(message, pet.getFrames(), pet.getName((byte) 0), 0, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * `stat` is the item id, and its attribute chooses the effect. With a null player the stock
	 * check and the decrement are both skipped. Returns true only when the effect applied.
	 */
	private boolean useItem(int stat, PetInfo pet, Pet player, boolean temporary) {
		try {
			if (player != null && player.getItemCount(stat) <= 0)
				return false;

			boolean used = false;
			byte attr = GameData.getAttribute(stat, (byte) 2);
			// Attributes 1 to 11 other than 10 are refused while the pet's value (2,0) is at or
			// below 0; attribute 10 instead requires exactly that state.
			if (attr >= 1 && attr <= 11 && attr != 10 && pet.getValue((byte) 2, (byte) 0) <= 0) {
				message = "宝贝处于濒死状态，不能使用！";
				setWrappedText(message, null, null, -1, false);
				return false;
			}
			int statValue;
			short itemEffect = GameData.getCost(stat, (byte) 0);
			switch (attr) {
				case 1:
				case 4:
				case 9: {
					if (pet == null) {
						break;
					}
					// The cap comes from calcStatValue, and an effect of 0 means restore to the
					// cap. In temporary mode only a bonus is set: with cap 120, current 80 and
					// effect 50 the bonus is min(50, 40) = 40.
					statValue = calcStatValue(pet, (byte) 0);

					if (itemEffect == 0) {
						if (attr == 9) {
							if (pet.getStatus((byte) 0)) {
								message = "只有状态异常的宝贝才能使用！";
								setWrappedText(message, null, null, -1, false);
								return false;
							}
							pet.clearStatus((byte) 0);
						}
						if (temporary) {
							used = true;
							pet.setBonus(statValue - pet.getValue((byte) 2, (byte) 0), false);
						} else
							used = pet.changeValue((byte) 2, (byte) 0, statValue, true,
									(short) 0, statValue);
					} else {
						if (temporary) {
							used = true;
							pet.setBonus(Math.min(itemEffect, statValue - pet.getValue((byte) 2,
									(byte) 0)), false);
						} else
							used = pet.changeValue((byte) 2, (byte) 0, itemEffect, true,
									(short) 0, statValue);
					}
					break;
				}
				case 2: {
					if (pet == null) {
						break;
					}
					used = pet.changeValue((byte) 2, (byte) 1, itemEffect, true,
							(short) 0, 255);
					break;
				}
				case 3: {
					if (pet == null) {
						break;
					}
					if (pet.getStatus((byte) 0)) {
						message = "只有状态异常的宝贝才能使用！";
						setWrappedText(message, null, null, -1, false);
						return false;
					}
					used = pet.clearStatus((byte) 0);
					break;
				}
				case 5:
				case 11: {
					if (pet == null) {
						break;
					}
					// The amount grows with level as level*10 + (level-1)*100: level 3 gives 230,
					// so an effect of 50 adds 230*50/100 = 115.
					statValue = (byte) pet.getValue((byte) 3, (byte) 2);
					statValue = statValue * 10 + (statValue - 1) * 100;

					used = pet.changeValue((byte) 1, (byte) 0, statValue * itemEffect / 100,
							true, (short) 0, 2147483647);
					break;
				}
				case 6:
				case 7:
				case 8: {
					if (pet == null) {
						break;
					}
					// Attributes 6, 7 and 8 map to timers 1, 2 and 3.
					used = pet.changeTimer(attr - 5, itemEffect, false);
					break;
				}
				case 10: {
					if (pet == null) {
						break;
					}
					// Revives only a pet at or below 0, restoring half the cap: a cap of 120 gives
					// 60.
					statValue = (short) pet.getValue((byte) 2, (byte) 0);
					if (statValue <= 0) {
						statValue = calcStatValue(pet, (byte) 0);

						used = pet.changeValue((byte) 2, (byte) 0, statValue / 2, true,
								(short) 0, statValue);
						break;
					}
					message = "只有体力为0的宝贝才能使用！";
					setWrappedText(message, null, null, -1, false);
					break;
				}
				case 12: {
					return false;
				}
				case 13: {
					order[0] *= 2;
					order[1] *= 2;

					used = true;
					break;
				}
				case 14: {
					if (stage == 2) {
						// The target level is the item's cost plus one, and the item counts as
						// used only if that changes the level.
						byte level = (byte) (GameData.getCost(stat, (byte) 0) + 1);
						if (this.player.level != level) {
							background = null;
							this.player.level = level;
							used = true;
						}
					} else {
						message = "只有在家里才能使用！";
						setWrappedText(message, null, null, -1, false);
					}
					break;
				}
				case 15: {
					break;
				}
				case 16: {
					if (stage == 0 || stage == 1 || stage == 18) {
						canvas.loadSprites((byte) 26, canvas.mainSprites, true);
						used = true;

						accessState((byte) 0, (byte) 19, true);
					} else {
						message = "只有在室外才能使用！";
						setWrappedText(message, null, null, -1, false);
					}
					break;
				}
				case 17:
				case 18:
				case 19:
				case 20:
				case 21: {
					if (pet == null) {
						break;
					}
					// Attributes 17 to 21 map to effort slots 0 to 4.
					used = pet.changeEffort(attr - 17, itemEffect, true);
					break;
				}
				default: {
					return false;
				}
			}
			// One item is consumed only when the effect applied and a player was given.
			if (player != null && used) {
				if (attr <= 21) {
					player.changeItemCount(stat, (short) -1, true);
				}
			}
			return used;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Book type 6 teaches skill bookID using one of the player's skill points. Type 5 consumes an
	 * unidentified book, after confirmation, and grants a point for a randomly chosen matching
	 * skill.
	 */
	private boolean useSkillItem(int bookType, int bookID, PetInfo pet, Pet player) {
		try {
			byte skillID;
			byte flag;
			switch (bookType) {
				case 6: {
					if (player.skillPoints[bookID] <= 0)
						return false;
					byte[] learned;
					// `learned` is assigned inside the condition. When it is null the learning
					// block at the end is skipped, yet the method still returns true.
					if ((learned = collectLearnedIndices(pet)) != null && pet.getLearned(bookID)) {
						message = "宝贝已会该技能，无需再学习！";
						setWrappedText(message, null, null, -1, false);
						return true;
					}
					// A skill element of 0 lets any pet learn it; otherwise it must match the
					// pet's element.
					if ((skillID = GameData.getEvent(bookID, (byte) 0)) != GameData.getStat(pet.getValue((byte) 3,
							(byte) 0), (byte) 0) && skillID != 0) {
						message = "宝贝属性与技能不符，无法学习！";
						setWrappedText(message, null, null, -1, false);
						return false;
					}
					// Event field 6 chooses the requirement kind, and field 7 holds its threshold
					// or required type. For kinds 1 to 4 the shortfall is reported: requiring 50
					// with 38 shows 12.
					switch (skillID = GameData.getEvent(bookID, (byte) 6)) {
						case 0: {
							if ((skillID = GameData.getEvent(bookID, (byte) 7)) >= 0
									&& skillID != pet.getValue((byte) 3,
											(byte) 0)) {
								message = "宝贝属性与技能学习条件不符，无法学习！";
								setWrappedText(message, null, null, -1, false);
								return false;
							}
							break;
						}
						case 1:
						case 2:
						case 3:
						case 4: {
							int prop = calcStatValue(pet, skillID);
							byte required = GameData.getEvent(bookID, (byte) 7);

							if (prop < required) {
								String[] attribName = new String[] { "攻击", "防御", "敏捷", "特殊" };
								String[] tempString;
								message = "[%0]属性还差[%1]点，无法学习！";
								(tempString = new String[2])[0] = attribName[skillID - 1];
								tempString[1] = String.valueOf(required - prop);
								setWrappedText(PetCanvas.formatString(message,
										tempString), null, null, -1, false);
								return false;
							}
							break;
						}
						case 5: {
							skillID = GameData.getEvent(bookID, (byte) 7);
							if (pet.getValue((byte) 2, (byte) 1) < skillID) {
								message = "宝贝属性还未达到学习条件，无法学习！";
								setWrappedText(message, null, null, -1, false);
								return false;
							}
							break;
						}
						default: {
							return false;
						}
					}

					if (skillID == 0 && ((flag = GameData.getEvent(bookID, (byte) 7)) >= 0)
							&& flag != pet.getValue((byte) 3, (byte) 0)) {
						message = "宝贝属性与技能不符，无法学习！";
						setWrappedText(message, null, null, -1, false);
						return false;
					}

					if (learned != null) {
						byte slot = (byte) bookID;
						// A pet with four learned skills must forget one through chooseSkill. A
						// negative slot cancels the whole step, so no point is spent.
						if (learned.length >= 4) {
							message = "超过宝贝最大技能数，需要遗忘一项技能！";
							setWrappedText(message, null, null, -1, false);

							lastMessage = new StringBuffer().append("使用：").append(PetCanvas.getLine(
									canvas.strings[9], bookID)).append("技能书").toString();

							slot = chooseSkill(pet, (byte) 0, (byte) 0);
							lastMessage = null;
							if (slot >= 0) {
								pet.setLearned(slot, false, true);
							}
						}
						if (slot >= 0) {
							player.skillPoints[bookID]--;

							pet.setLearned(bookID, true, true);
						}
					}
					break;
				}
				case 5: {
					if (player.getBookLevel(bookID) <= 0)
						return false;
					byte[] types;
					// Candidates are looked up with bookID + 1, and a null result aborts before
					// the book is consumed.
					if ((types = collectMatchingIndices(5, bookID + 1)) == null)
						return false;
					if (!canvas.confirm("使用技能书后将会自动存盘！"))
						return false;

					player.changeBookLevel(bookID, (byte) -1, true);
					// Picks one candidate uniformly by index and reports it before granting the
					// point.
					flag = types[nextRandom(types.length)];

					setWrappedText(PetCanvas.formatString("原来是一本%0技能书。",
							new String[] { PetCanvas.getLine(canvas.strings[9], flag) }), null, null, -1, false);

					player.changeSkillPoints(flag, (byte) 1, true);
					handleCommand((byte) 4);
					return true;
				}
				default: {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks that the attacker knows the skill and that its element fits, then resolves each
	 * target on its own. A hit applies the damage as a negative bonus; a miss stores -32768 as the
	 * bonus.
	 */
	private boolean applyEffectToTargets(int skillID, PetInfo attacker, PetInfo[] targets) {
		try {
			if (attacker == null || targets == null)
				return false;

			if (!attacker.getLearned(skillID))
				return false;
			byte statusIndex = GameData.getStat(attacker.getValue((byte) 3, (byte) 0), (byte) 0);
			byte status = GameData.getEvent(skillID, (byte) 0);
			if (statusIndex != status && status != 0)
				return false;
			for (byte i = 0; i < targets.length; i++) {
				// Cleared for each target before calcDamage and resolveMove, so only the text left
				// after them is shown on a hit.
				message = "";

				int damage = calcDamage(attacker, targets[i], skillID);

				if (resolveMove(damage, attacker, targets[i], skillID)) {
					targets[i].setBonus(-damage, false);
					setWrappedText(message, null, null, -1, false);
				} else
					targets[i].setBonus(-32768, false);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Draws nothing after the dialogue has ended, and draws only once finished2 is set and
	 * canvas.progress is negative.
	 */
	final void drawPet(Graphics g) {
		if (this.dialogueEnded)
			return;
		if (finished2 && canvas.progress < 0) {
			if (this.stage == 26)
				drawPageContent(g);
			else if (this.stage == 18 && this.boxVisible)
				drawSubState(g);
			else if (this.stage == 25)
				drawSelection(g);
			else {
				// These actions first draw the scene and caption; the action's own panel is then
				// layered on top, and bubbles are drawn last.
				if (action == 19 || action == 9 || action == 10 || action == 17 || action == 15
						|| action == 6 || action <= 4) {
					drawScene(g, true);
					drawCaption(g);
				}
				switch (action) {
					case 7:
					case 11:
					case 12:
					case 13:
					case 14:
					case 16:
					case 18: {
						drawSelectPanel(g);
						break;
					}
					case 15:
					case 6: {
						drawOptionList(g);
						break;
					}
					case 8: {
						// Battle draws the field first and then the selection panel over it.
						drawBattle(g);
						drawSelectPanel(g);
						break;
					}
					case 9: {
						drawChoices(g);
						break;
					}
					case 17: {
						drawMenu(g);
						break;
					}
					case 19: {
						drawParticles(g);
						break;
					}
				}
				drawBubbles(g);
			}
		}
	}

}
