/*
 * Runs one conversation between the player and a visiting neighbour in a village pet game. meetPet
 * first works out which of eight topics are allowed right now. It then picks a topic once per
 * neighbour, weighted by happiness, and falls back to small talk when that topic is not allowed.
 * Each topic shows speech and menus through the canvas and changes state shared with the player.
 * That state covers delivery cooldowns, item-request slots, adventure partner data, traded pet
 * records and the neighbour lists pets and queue.
 */
package Pet2007;

import java.util.Vector;

public final class GameState
{
	public boolean enabled;
	public boolean ready;
	public boolean closePage;
	public boolean showing;
	boolean pending;
	public byte stage;

	protected PetCanvas canvas;
	protected Pet player;

	private int[] timers;
	/**
	 * An adventuring neighbour is moved to the end of this list after being removed from pets.
	 */
	protected Vector queue;

	public String message;

	/**
	 * When a neighbour moves away, the entry at index genes[0] - 4 is set to an empty string.
	 */
	private String[] buttons;
	protected String[][] dialogs;

	/**
	 * The neighbours in the village; delivery targets and the trade and adventure topics draw on
	 * it.
	 */
	public Vector pets;

	// Talks with a visiting neighbour and handles whatever it asks of the player.
	private void meetPet(Pet pet)
	{
		try
		{
			// which topics the neighbour may bring up this time
			boolean[] canMeet = new boolean[8];
			// Small talk is always allowed; when the player cannot interact, every other topic is
			// switched off.
			canMeet[0] = true;
			if (!player.canInteract())
			{
				for (byte i = 1; i < canMeet.length; i++)
					canMeet[i] = false;
			} else
			{
				canMeet[1] = player.child == null && player.cooldowns[0] == 0 && pets.size() > 1;
				canMeet[5] = player.child == null;
				canMeet[6] = canMeet[1];
				canMeet[4] = player.canReceiveGift();
				// An item request is offered only while no requested item is pending in slots[0].
				canMeet[3] = player.slots[0] < 0;
				canMeet[2] = true;
				// A neighbour flagged mayLeave leaves on a 1 in 2 draw when its happiness is below
				// 5, or on a 1 in 10 draw when its teamStrength exceeds the player's by more than
				// 20.
				canMeet[7] = pet.mayLeave && (pet.getHappiness() < 5 && nextRandom(2) == 0
						|| teamStrength(pet.pendingMails) - teamStrength(player.pendingMails) > 20 && nextRandom(10) == 0);
			}

			if (pet.seed[0] < 0) //no topic chosen yet, pick one weighted by happiness
			{
				// The draw r is made below the current happiness and mapped to the band it falls
				// in: 0 to 20 gives topic 0, and r = 33 lies in [30, 40) and gives topic 2. Low
				// happiness therefore keeps the neighbour to the early topics.
				byte[] seed = { 0, 21, 30, 40, 55, 65, 75, 85, 100 };
				int r = nextRandom((int) pet.getHappiness());
				for (byte i = 0; i < seed.length - 1; i++)
					if (r >= seed[i] && r < seed[i + 1])
						pet.seed[0] = i;
			}

			// Small talk is forced when healthy is still set, when the chosen topic is not
			// allowed, when this neighbour is the sender of the current delivery, or once ill has
			// been set by an earlier meeting.
			if (pet.healthy || !canMeet[pet.seed[0]] || player.cooldowns[0] == pet.health || pet.ill)
				pet.seed[0] = 0;

			String[] s = null;
			String value = null;
			switch (pet.seed[0])
			{
				case 0: //small talk, or follow-up of an earlier request
					// cooldowns holds [sender health, recipient health, countdown, state], where
					// state 2 means on the way, 1 delivered and 0 failed.
					if (player.cooldowns[0] == pet.health) //a delivery for this neighbour is in progress
					{
						if (player.cooldowns[3] == 1) //delivered
						{
							for (byte i = 0; i < player.cooldowns.length; i++)
								player.cooldowns[i] = -1;

							message = "已经送到了？你帮了我大忙了，这个是送给你的，请务必收下哦。";
							showSpeech(message, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
							byte[] items = selectUnitIds(1, new int[] { nextRandom(4) }, null);
							player.changeItemCount(items[nextRandom(items.length)], 1, true);
							showSpeech(message, null, null, -1, false);
						} else
						{
							if (player.cooldowns[2] < 0)
								player.cooldowns[3] = 0; //delivery timed out

							if (player.cooldowns[3] == 0)
							{
								// Zeroing cooldowns[0] is what canMeet[1] looks for before another
								// delivery can be offered.
								for (byte i = 0; i < player.cooldowns.length; i++)
									player.cooldowns[i] = 0;

								message = "看来我是看错我们的友情了！";
							} else if (player.cooldowns[3] == 2) //still on the way
							{
								message = "请尽快送给%0哦。";
								showSpeech(PetCanvas.formatString(message, new String[] { player.getText(1) }), pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

								// If confirmQuit returns true, the reproach is shown and the
								// item-request slots are cleared.
								if (confirmQuit())
								{
									message = "看来我是看错我们的友情了！";
									player.slots[0] = -1;
									player.slots[1] = -1;
								}
							}
						}

						if (message != null && message.length() > 0)
							showSpeech(message, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
					} else if (player.slots[1] == pet.health && player.slots[0] >= 0) //neighbour is waiting for a requested item
					{
						// slots[0] holds the requested item id and slots[1] holds the requester's
						// health value. The request counts as met if the player owns at least one
						// of that item.
						boolean done = player.getItemCount(player.slots[0]) > 0;

						if (done)
							message = "真的送给我？！我不是在做梦吧？！太谢谢了！";
						else
							message = "你好象忘记答应我的事了，算了……";

						showSpeech(message, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

						if (done)
						{
							player.changeItemCount(player.slots[0], -1, true);
							showSpeech(message, player.getPortrait(), player.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
							pet.changeHappiness(3, true, true);
						}

						player.slots[0] = -1; //reset slot as item transfer is ended
						player.slots[1] = -1;
					} else
					{
						// In stage 4, neighbours whose attributes bits 4 to 9 equal 1 unlock
						// dialog 0 at happiness 50 and then dialog 1 at 80. The break skips the
						// small talk.
						if (stage == 4 && (pet.attributes >> 4 & 0x3f) == 1)
						{
							if (!player.unlocked[1])
							{
								if (pet.getHappiness() >= 50)
								{
									player.unlocked[1] = true;
									playDialog(dialogs[0][0]);
									break;
								}
							} else if (!player.unlocked[2] && pet.getHappiness() >= 80)
							{
								player.unlocked[2] = true;
								playDialog(dialogs[0][1]);
								break;
							}
						}

						String[] chat = { "你好啊，我是新搬来的，来自很遥远遥远的村落，今后请多指教！", "哎，你的小宝贝看起来很不错呢，一定有很用心的照料吧。",
								"今天钓了很多鱼呢，你看我，大丰收！有把鱼杆就是好啊。", "听我说，没实力千万别去竞技场挑战，那里实在太可怕了！",
								"晴天总是外出的好天气，但是下雨下雪的话还是待在家里的好。", "你有晚上去过野外吗？说不定能见到别样的宝贝哦。",
								"我的小宝贝这几天生病了，真是愁死我了。", "你知道属性相克吗？草克水，水克火，火克草，嗯，最基本的就是这样了。",
								"你会做料理吗？料理可是能制作出全新的菜肴哦。", "嗨，有没有看过料理节目，那是我最喜欢的节目，可惜的是要过现实的24小时才会换新内容。",
								"据说博士年轻时是个帅哥，还参加过选秀呢。你信不？反正我是不大相信。", "你知道进化吗？那是发生在生肖宝贝身上不可思议的现象。",
								"住在这里什么都好，包括多变的天气，以及多样的朋友们。" };

						if (pet.seed[1] < 0)
							pet.seed[1] = (byte) randomInRange(1, chat.length - 1);
						showSpeech(chat[pet.healthy ? (byte) 0 : pet.seed[1]], pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
						pet.healthy = false;
					}
					break;
				case 1: //letter delivery
					Pet o = (Pet) pets.elementAt(nextRandom(pets.size()));
					// Draws again until the recipient's health differs from the sender's.
					for (; o.health == pet.health; o = (Pet) pets.elementAt(nextRandom(pets.size())))
						;
					s = new String[] { "啊，对了，我给%0写了一封信，我想他一定会喜欢的，帮个忙给他送去好吗？",
							"这是我写给%0的秘密信件，你可以帮我送去吗？" };
					showSpeech(PetCanvas.formatString(s[nextRandom(s.length)], new String[] { o.getText(0) }), pet.getPortrait(), pet.getText(0),
							-1, (pet.attributes >> 4 & 0x3f) > 2);

					s = new String[] { "没问题。", "我现在很忙。" };
					if (canvas.selectFromMenu("是否答应快递？", s, null) == 0)
					{
						// health values serve as neighbour identifiers for the delivery; the
						// countdown starts at 120 with state 2.
						player.cooldowns[0] = (short) pet.health;
						player.cooldowns[1] = (short) o.health;
						player.cooldowns[2] = 120;
						player.cooldowns[3] = 2;
						value = "谢谢，请不要拆开看哦。";
						player.setText(1, o.getText(0), false);
					} else
						value = "哦，那也没有关系。";

					showSpeech(value, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
					break;
				case 2: //yes/no question
					s = new String[] { "有一个问题我一直想问你……你觉得我和%0的关系怎样呢？快说快说！", "对了，你觉得我是不是一个好人呢？" };
					byte seedType = (byte) nextRandom(s.length);

					if (seedType == 0)
						s[0] = PetCanvas.formatString(s[0], new String[] { ((Pet) pets.elementAt(nextRandom(pets.size()))).getText(0) });

					showSpeech(s[seedType], pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

					s = new String[] { seedType == 0 ? "好" : "是", seedType == 0 ? "坏" : "否" };
					int choice = canvas.selectFromMenu("是非题回答", s, null);
					int result = choice == nextRandom(2) - 1 ? 1 : 0;
					value = result != 0 ? "说的太好了，我想我们真是心灵相通呢！" : "你以为是这样的吗？我想不是你看错了就是我看错了！哼哼！";
					showSpeech(value, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

					pet.changeHappiness(result != 0 ? 3 : -1, true, true);
					break;
				case 3: //item request
					// A random item id is stored before the player answers; declining resets it to
					// -1.
					player.slots[0] = (byte) nextRandom((int) GameData.ITEM_COUNT);
					s = new String[] { "昨天看到了%0，真的好想要一个哦……我的朋友，能给我带一个来吗？",
							"我的生日就快到了，其实我就想要个%0，不过你千万别送哦！" };
					value = PetCanvas.formatString(s[nextRandom(s.length)], new String[] { PetCanvas.getLine(canvas.strings[10], player.slots[0]) });
					showSpeech(value, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

					s = new String[] { "我送给你个吧。", "是啊，我也很喜欢。" };
					if (canvas.selectFromMenu("是否答应委托？", s, null) == 0)
					{
						value = "啊？！真的吗？我期待着哦！";
						player.slots[1] = pet.health;
					} else
					{
						value = "你也有同感对吧。";
						player.slots[0] = -1;
					}

					showSpeech(value, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
					break;
				case 4: //gift
					message = "一直以来受到你的照顾，这个虽然不是什么好东西， 但也是我的一片心意，请收下吧。";

					showSpeech(message, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
					byte item = (byte) nextRandom((int) GameData.ITEM_COUNT);
					player.changeItemCount(item, 1, true);
					showSpeech(message, null, null, -1, false);
					break;
				case 5: //adventure together
					player.partner[0] = (byte) nextRandom(6);

					for (; !player.isOwned(player.partner[0]); player.partner[0] = (byte) nextRandom(6))
						;

					player.partner[0] += 11;
					player.partner[1] = stage;
					player.partner[2] = 2;

					s = new String[] { "今天天气真不错，一起去%0冒险好吗？我想一定会很有趣的。", "我正准备去%0呢，有兴趣一起走吗？" };
					value = PetCanvas.formatString(s[nextRandom(s.length)], new String[] { PetCanvas.getLine(canvas.strings[11],
							player.partner[0] - 11) });
					showSpeech(value, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

					s = new String[] { "好的。", "我现在不想去。" };
					if (canvas.selectFromMenu("是否一起冒险？", s, null) == 0)
					{
						value = "我们走吧！";
						pet.hasOffspring = true;
						player.child = pet;

						// Removing the neighbour from queue before adding it keeps a single entry,
						// placed at the end.
						pets.removeElement(player.child);
						queue.removeElement(player.child);
						queue.addElement(player.child);
					} else
					{
						value = "没关系，下次有机会再说吧。";
						player.partner[0] = -1;
						player.partner[1] = -1;
					}

					showSpeech(value, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
					break;
				case 6: //pet trade
					s = new String[] { "你的%0毛色真漂亮呢……这样吧，我用心爱的%1和你作交换好吗？", "你看我的%1很棒吧，我知道你一直喜欢他的，我用它交换你的%0好吗？" };
					// One record is drawn from each side's pendingMails. On acceptance the two are
					// swapped, and each is stamped with its new owner's name and createdAt.
					PetInfo opp = (PetInfo) player.pendingMails.elementAt(nextRandom(player.pendingMails.size()));
					PetInfo now = (PetInfo) pet.pendingMails.elementAt(nextRandom(pet.pendingMails.size()));
					message = PetCanvas.formatString(s[nextRandom(s.length)], new String[] { opp.getName(0), now.getName(0) });

					showSpeech(message, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

					s = new String[] { "好吧。", "谢谢你的好意。" };
					if (canvas.selectFromMenu("是否交换宝贝？", s, null) == 0)
					{
						player.setAchieved(now.getValue(3, 0), true);
						now.reset(opp.getValue(3, 2), false);

						opp.setName(1, pet.getText(0), false);
						opp.lastTick = pet.createdAt;
						now.setName(1, player.getText(0), false);
						now.lastTick = player.createdAt;

						player.pendingMails.removeElement(opp);
						pet.pendingMails.removeElement(now);
						player.pendingMails.addElement(now);
						pet.pendingMails.addElement(opp);

						value = "放心吧，我会好好照顾它的。";
					} else
						value = "是吗……那也没有办法。";

					showSpeech(value, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);
					break;
				case 7: //neighbour moves away
					s = new String[] { "我想这个鬼地方再也没有值得我留恋的了，我明天就搬走，不用拦我。",
							"其实一直和大家相处的也不错，但是因为家里的原因，我不得不回故乡了……" };
					showSpeech(s[nextRandom(s.length)], pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

					s = new String[] { "再见。", "留下吧。" };
					// Either answer ends with the neighbour's mail cleared and the neighbour
					// removed from pets; only the reply line differs.
					if (canvas.selectFromMenu("是否挽留", s, null) == 1)
					{
						value = "我想我已经有答案了。";
					} else
					{
						value = "再见。";
					}

					showSpeech(value, pet.getPortrait(), pet.getText(0), -1, (pet.attributes >> 4 & 0x3f) > 2);

					buttons[pet.genes[0] - 4] = "";

					pet.clearMails();
					pets.removeElement(pet);
					break;
				default:
					break;
			}

			// The first completed meeting with a neighbour adds 2 happiness and sets ill, which
			// limits later meetings to topic 0.
			if (!pet.ill)
			{
				pet.ill = true;
				pet.changeHappiness(2, true, true);
			}
		} catch (Exception e)
		{
			// An exception is printed and the rest of the meeting is skipped, including the
			// first-meeting update above.
			e.printStackTrace();
		}
	}
}
