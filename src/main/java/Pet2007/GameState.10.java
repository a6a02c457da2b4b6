/*
 * Runs several menu-driven screens of the pet game plus one timed animation, each written as a
 * small state machine keyed on state[0]. Every handler turns the raw key into a key code with
 * normalizeKey, and each branch calls setState with the number of the next case of its switch. The
 * menus share the selection cursor, the itemNames tab labels, the options row texts and the
 * parallel itemIds array. Each begins at case 0, which resets the shared cursors, and leaves
 * through accessState(0, errorCode, true), which also serves as the fallback for any exception.
 */
package Pet2007;
import java.util.Vector;

public final class GameState {
  /**
   * Index 0 and 1 are cleared on every tab change in the pet menu, and index 1 becomes true on the
   * effort tab while the selected entry still has points to spend.
   */
  private boolean[] choiceFlags;
  public boolean visible;
  public boolean paused;
  public boolean dirty;
  public boolean enabled;
  /**
   * Move mode of the pet list: false means the next confirm marks a row, true means it moves the
   * marked entry. Every handler clears it in its case 0.
   */
  private boolean highlightOthers;
  boolean ready;
  protected PetCanvas canvas;
  /**
   * One row per rising entry, holding x, current y, target y, speed and age, in that order.
   */
  private int[][] entries;
  /**
   * Element 0 is the phase that every handler switches on.
   */
  public byte[] state;
  public byte level;
  protected byte[] buffer;
  protected Pet player;
  public byte errorCode;
  /**
   * Category chosen in the delivery menu, kept while selection[0] is reused for the single friends
   * tab and copied back afterwards.
   */
  private byte deliveryKind;
  protected byte[] tiles;
  private int entryCount;
  private int maxAge;
  private int[] counters;
  public short[] offsets;
  /**
   * Element 0 is the current tab or category and element 1 is the highlighted row within it.
   */
  public byte[] selection;
  /**
   * Receives the happiness from a gift and is set to null whenever a menu is left.
   */
  private Pet opponent;
  private PetInfo selectedItem;
  /**
   * Item id per row, where a negative value marks a row with nothing to act on, so confirm is
   * ignored there.
   */
  public byte[] itemIds;
  /**
   * In the pet menu, element 0 is the pet shown in detail and element 1 is the row marked for a
   * move.
   */
  private byte[] selectedIndex;
  public int selectedId;
  public String message;
  /**
   * Holds the delivery code built from sender, friend, kind and item, which is then handed to
   * decodeValues.
   */
  public String code;
  /**
   * In the add-friend step, caption is the friend id and footer is the friend name; both must be
   * non-empty before anything is stored.
   */
  public String caption;
  public String footer;
  private String lastMessage;
  public String[] itemNames;
  public String[] options;
  public String[] details;

  /**
   * Animates between one and ten entries that rise from the bottom of the screen, stop at their
   * own target height, then age until they expire. The game is handed back through accessState
   * once all of them have expired.
   */
  private void updateGame() {
    switch (state[0]) {
      case 0:
        maxAge = PetCanvas.startTransition(canvas.mainSprites);
        counters[0] = 0;
        counters[1] = 0;
        // entryCount starts as the number of rows but is later decremented as a live count, which
        // is why the loop in case 1 runs over entries.length instead.
        entryCount = randomInRange(1, 10);
        entries = new int[entryCount][5];
        for (byte index = 0; index < entryCount; index++) {
          entries[index][0] = randomInRange(0, PetCanvas.screenWidth);
          // Every entry starts at the bottom edge and moves upward until y is at or above its
          // target, a random height in the upper half.
          entries[index][1] = PetCanvas.screenHeight;
          entries[index][2] = randomInRange(0, PetCanvas.screenHeight / 2);
          entries[index][3] = randomInRange(PetCanvas.screenHeight / 20, PetCanvas.screenHeight / 8);
          entries[index][4] = 0;
        }
        setState(1);
        return;
      case 1:
        for (byte index = 0; index < entries.length; index++) {
          // Age advances only on ticks where counters[1] is zero. When age first equals maxAge the
          // live count drops, and because the test is for equality each entry is counted only
          // once.
          if (entries[index][1] <= entries[index][2]) {
            if (counters[1] == 0) {
              entries[index][4]++;
              if (entries[index][4] == maxAge) entryCount--;
            }
          } else {
            // each entry rises with a speed that decreases down to a minimum of 2
            if (entries[index][3] < 1) entries[index][3] = 1;
            entries[index][1] -= entries[index][3];
            if (entries[index][3] > 2) entries[index][3]--;
          }
        }
        // When the last entry expires, music from mainSprites is played and the handoff happens
        // before errorCode is set to 4, so accessState still receives the previous code.
        if (entryCount <= 0) {
          canvas.playMusic(canvas.mainSprites);
          accessState(0, errorCode, true);
          errorCode = 4;
          return;
        }
        advanceTimer(20);
        canvas.refreshScreen();
        break;
      default:
        break;
    }
  }

  /**
   * Runs the inventory across seven categories: food, feed, materials, props, furniture, breeding
   * books and skill books. Depending on the flags, confirm sells the selected item when priced is
   * set, gives it to opponent when gift is set, or otherwise uses it.
   */
  private void handleItemMenu(int rawKey, Pet pet, boolean priced, boolean gift) {
    try {
      int key = normalizeKey(rawKey);
      switch (state[0]) {
        case 0:
          selectedIndex[0] = 0;
          selectedIndex[1] = 0;
          selection[0] = 0;
          selection[1] = 0;
          highlightOthers = false;
          setState(1);
          break;
        case 1: {
          itemNames = new String[7];
          itemNames[0] = "食物";
          itemNames[1] = "饲料";
          itemNames[2] = "原料";
          itemNames[3] = "道具";
          itemNames[4] = "家具";
          itemNames[5] = "饲育书";
          itemNames[6] = "技能书";
          // The list covers the screen below its top quarter; with a 320-pixel-high screen it
          // starts at y 80 and is 240 high.
          setBounds(0, PetCanvas.screenHeight / 4, PetCanvas.screenWidth,
              PetCanvas.screenHeight - PetCanvas.screenHeight / 4);
          // updatePhase must leave options non-null, because its length bounds the row cursor
          // straight after the call.
          if (selection[0] >= 0 && selection[0] < itemNames.length) {
            updatePhase(selection[0], pet);
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, true);
            setState(2);
          } else accessState(0, errorCode, true);
          break;
        }
        case 2:
          // Keys 3 and 4 change the category. The row cursor is then recomputed from 0, so a new
          // category always opens at its first row.
          if (key == 3 || key == 4) {
            selection[0] = moveCursor(0, selection[0], itemNames.length, 0, key, 1, false, false);
            selection[1] = moveCursor(0, 0, 0, options.length, key, 2, false, true);
            updatePhase(selection[0], pet);
          } else if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            // Details are rebuilt only for a row holding a real item; otherwise they are set to
            // null.
            details = itemIds[selection[1]] >= 0 ? buildItemDetails(itemIds[selection[1]], selection[0], pet) : null;
            offsets[1] = 0;
          } else if (key == 5 && itemIds[selection[1]] >= 0) {
            canvas.resetInput();
            if (priced) {
              short price = (short) (lookupValue(itemIds[selection[1]], level) / 2);
              message = "本店收购价%0元，确定出售吗？";
              String[] args = {String.valueOf(price)};
              switch (selection[0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                  // Goods in categories 0 to 4 sell at half their lookupValue for the current
                  // level, truncated; a value of 301 pays 150. The same amount is credited to both
                  // money slots 0 and 1.
                  short cost = (short) (lookupValue(itemIds[selection[1]], level) / 2);
                  args[0] = String.valueOf(cost);
                  if (canvas.confirm(PetCanvas.formatString(message, args))) {
                    pet.changeItemCount(itemIds[selection[1]], -1, true);
                    pet.changeMoney(0, cost, true);
                    pet.changeMoney(1, cost, true);
                    setWrappedText(message, null, null, -1, false);
                  }
                  break;
                }
                case 5: {
                  // Books are priced by a separate lookup, not by their own id: category 5 uses
                  // GameData.attributeLimit and category 6 uses attributeLimit + 1. The full value
                  // is paid, not half.
                  short amount = lookupValue(GameData.attributeLimit + selection[0] - 5, level);
                  args[0] = String.valueOf(amount);
                  if (canvas.confirm(PetCanvas.formatString(message, args))) {
                    pet.changeBookLevel(itemIds[selection[1]], -1, true);
                    pet.changeMoney(0, amount, true);
                    pet.changeMoney(1, amount, true);
                    setWrappedText(message, null, null, -1, false);
                  }
                  break;
                }
                case 6: {
                  short amount = lookupValue(GameData.attributeLimit + selection[0] - 5, level);
                  args[0] = String.valueOf(amount);
                  if (canvas.confirm(PetCanvas.formatString(message, args))) {
                    pet.changeSkillPoints(itemIds[selection[1]], -1, true);
                    pet.changeMoney(0, amount, true);
                    pet.changeMoney(1, amount, true);
                    setWrappedText(message, null, null, -1, false);
                  }
                  break;
                }
                default:
                  break;
              }
            } else if (gift) {
              message = "";
              switch (selection[0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                  pet.changeItemCount(itemIds[selection[1]], -1, true);
                  break;
                case 5:
                  pet.changeBookLevel(itemIds[selection[1]], -1, true);
                  break;
                case 6:
                  pet.changeSkillPoints(itemIds[selection[1]], -1, true);
                  break;
                default:
                  break;
              }
              setWrappedText(message, null, null, -1, false);
              opponent.changeHappiness(clamp(lookupValue(itemIds[selection[1]], level) / 100, 0, 20), true, true);
              opponent.refreshTimestampA();
              opponent = null;
              accessState(0, errorCode, true);
            } else {
              boolean done = false;
              message = "";
              // Food, feed and skill books need a target pet chosen first; props and furniture use
              // none; breeding books use useSkillItem without a target. Materials fall to default,
              // so done stays false.
              switch (selection[0]) {
                case 0:
                case 1:
                case 6: {
                  // The lastMessage header, such as "使用：" plus the item name, exists only while
                  // pickTreasure runs and is cleared right after.
                  lastMessage = new StringBuffer().append("使用：").append(options[selection[1]]).toString();
                  if (selection[0] == 6) {
                    lastMessage = new StringBuffer().append(lastMessage).append("技能书").toString();
                  }
                  PetInfo picked = pickTreasure(pet, pet.pets, false, itemNames, options, true);
                  lastMessage = null;
                  if (picked != null) {
                    if (selection[0] == 6) {
                      done = useSkillItem(selection[0], itemIds[selection[1]], picked, pet);
                    } else {
                      done = useItem(itemIds[selection[1]], picked, pet, false);
                    }
                  }
                  break;
                }
                case 3:
                case 4:
                  done = useItem(itemIds[selection[1]], null, pet, false);
                  break;
                case 5:
                  done = useSkillItem(selection[0], itemIds[selection[1]], null, pet);
                  break;
                default:
                  break;
              }
              if (done) {
                setWrappedText(message, null, null, -1, false);
                // When accessState(0, 0, false) reports 19 after a successful use, the handler
                // returns at once, without rebuilding the list or refreshing the screen.
                if (accessState(0, 0, false) == 19) return;
              }
            }
            // Returning to case 1 rebuilds the category rows, so changed counts appear after any
            // confirm.
            setState(1);
          } else if (key == 6) {
            opponent = null;
            accessState(0, errorCode, true);
          }
          break;
        default:
          break;
      }
      canvas.resetInput();
      canvas.refreshScreen();
    } catch (Exception e) {
      e.printStackTrace();
      accessState(0, errorCode, true);
    }
  }

  /**
   * Sends one item, book or pet to a friend for a cash fee. Step 1 picks a category and a row,
   * step 2 (case 3) picks a friend, and confirming deducts the fee and the goods, builds a
   * delivery code, saves and reports the code's recipient.
   */
  private void handleDelivery(int rawKey, Pet pet) {
    try {
      int key = normalizeKey(rawKey);
      switch (state[0]) {
        case 0:
          // Friends are stored in the two parallel arrays, and the handler refuses to open when
          // either of them is null.
          if (pet.friendIds == null || pet.friendNames == null) {
            message = "你还没有好友！";
            setWrappedText(message, null, null, -1, false);
            accessState(0, errorCode, true);
            return;
          }
          selectedIndex[0] = 0;
          selectedIndex[1] = 0;
          selection[0] = 0;
          selection[1] = 0;
          highlightOthers = false;
          setState(1);
          break;
        case 1: {
          itemNames = new String[4];
          itemNames[0] = "物品";
          itemNames[1] = "饲育书";
          itemNames[2] = "技能书";
          itemNames[3] = "宝贝";
          setBounds(0, PetCanvas.screenHeight / 4, PetCanvas.screenWidth,
              PetCanvas.screenHeight - PetCanvas.screenHeight / 4);
          if (selection[0] >= 0 && selection[0] < itemNames.length) {
            // Four categories here: items, breeding books, skill books and pets; updateTraining
            // runs again after every cursor move.
            updateTraining(selection[0], pet);
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, true);
            setState(2);
          } else accessState(0, errorCode, true);
          break;
        }
        case 2:
          if (key == 3 || key == 4) {
            selection[0] = moveCursor(0, selection[0], itemNames.length, 0, key, 1, false, false);
            selection[1] = moveCursor(0, 0, 0, options.length, key, 2, false, true);
            updateTraining(selection[0], pet);
          } else if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            updateTraining(selection[0], pet);
          } else if (key == 5 && itemIds[selection[1]] >= 0) {
            // The chosen category and item id are stored before selection[0] is reset to 0 for the
            // single friends tab.
            deliveryKind = selection[0];
            selection[0] = 0;
            selectedId = itemIds[selection[1]];
            itemNames = new String[1];
            itemNames[0] = "好友";
            setBounds(0, PetCanvas.screenHeight / 4, PetCanvas.screenWidth,
                PetCanvas.screenHeight - PetCanvas.screenHeight / 4);
            // The friend count is cast to byte, so the rows copied here assume fewer than 128
            // friends.
            byte count = (byte) pet.friendIds.length;
            options = new String[count];
            for (byte idx = 0; idx < count; idx++) options[idx] = pet.friendIds[idx];
            selection[1] = moveCursor(1, 0, 0, options.length, key, 2, false, true);
            setInfo(count, pet, false);
            canvas.resetInput();
            setState(3);
          } else if (key == 6) {
            opponent = null;
            accessState(0, errorCode, true);
          }
          break;
        case 3:
          if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            setInfo(pet.friendIds.length, pet, false);
          } else if (key == 5) {
            int offset = 0;
            // the delivery fee is 200
            if (pet.getMoney(0) < 200) {
              message = "你的现金不足%0元，无法快递！";
              String[] args = {new StringBuffer().append("").append(200).toString()};
              setWrappedText(PetCanvas.formatString(message, args), null, null, -1, false);
            } else if (canvas.confirm("寄送快递后将会自动存盘！")) {
              if (canvas.confirm(new StringBuffer().append("快递费")
                  .append(200).append("元，确认吗？").toString())) {
                pet.changeMoney(0, -200, true);
                PetInfo picked = null;
                // For a pet, selectedId is first a position in the list and is then replaced by
                // the pet's value (3, 0) before the pet is removed, so the code carries that value
                // and not the position.
                if (deliveryKind == 3) {
                  picked = (PetInfo) player.pets.elementAt(selectedId);
                  selectedId = picked.getValue(3, 0);
                  pet.pets.removeElement(picked);
                } else {
                  switch (deliveryKind) {
                    case 0:
                      pet.changeItemCount(selectedId, -1, true);
                      break;
                    case 1:
                      pet.changeBookLevel(selectedId, -1, true);
                      break;
                    case 2:
                      pet.changeSkillPoints(selectedId, -1, true);
                      break;
                    default:
                      break;
                  }
                }
                // The friend id is parsed as a long; text that is not a number throws, and the
                // outer catch leaves the menu.
                code = generateCode(pet.id, Long.parseLong(pet.friendIds[selection[1]]), deliveryKind, selectedId, picked);
                decodeValues(code);
                canvas.showSettings(false);
                saveGame(4);
                message = "快递成功！请把您的快递号告诉您的朋友[%0]。\n感谢您使用廉邦快递！";
                String[] args = {pet.friendNames[selection[1]]};
                setWrappedText(PetCanvas.formatString(message, args), null, null, -1, false);
                selection[1] = 0;
              }
            }
            canvas.resetInput();
            // The delivery category is restored to the tab so the list reopens where the player
            // was. The early return skips the input reset and refresh at the end of the switch.
            selection[0] = deliveryKind;
            setState(1);
            return;
          } else if (key == 6) {
            selection[1] = 0;
            setState(1);
          }
          break;
        default:
          break;
      }
      canvas.resetInput();
      canvas.refreshScreen();
    } catch (Exception e) {
      e.printStackTrace();
      accessState(0, errorCode, true);
    }
  }

  /**
   * Lists friend ids, appends an add row when there is room, deletes the confirmed friend, and in
   * case 3 stores a new id and name taken from caption and footer.
   */
  private void handleFriends(int rawKey, Pet pet) {
    try {
      int key = normalizeKey(rawKey);
      switch (state[0]) {
        case 0:
          selectedIndex[0] = 0;
          selectedIndex[1] = 0;
          selection[0] = 0;
          selection[1] = 0;
          highlightOthers = false;
          setState(1);
          break;
        case 1: {
          itemNames = new String[1];
          itemNames[0] = "好友";
          setBounds(0, PetCanvas.screenHeight / 4, PetCanvas.screenWidth,
              PetCanvas.screenHeight - PetCanvas.screenHeight / 4);
          // The row count is friends plus one, limited to 1 up to GameData.baseValue. With 3
          // friends and a baseValue of 10 there are 4 rows, rows 0 to 2 holding ids and row 3 the
          // add entry.
          byte count = (byte) clamp(1 + (pet.friendIds == null ? 0 : pet.friendIds.length), 1, GameData.baseValue);
          options = new String[count];
          // the last row offers adding a friend while the list is not full
          if (count < GameData.baseValue) options[count - 1] = "添加";
          for (byte idx = 0; idx < count - 1; idx++) {
            options[idx] = pet.friendIds[idx];
          }
          selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, true);
          setInfo(count, pet, true);
          setState(2);
          break;
        }
        case 2: {
          byte count = (byte) clamp(1 + (pet.friendIds == null ? 0 : pet.friendIds.length), 1, GameData.baseValue);
          if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            setInfo(count, pet, true);
          } else if (key == 5) {
            // Confirm on the add row calls showMainMenu and moves to case 3, which waits for
            // caption and footer to be filled.
            if (count < GameData.baseValue && selection[1] == count - 1) {
              canvas.showMainMenu();
              setState(3);
              return;
            }
            if (selection[1] >= 0 && canvas.confirm("真的要删除好友吗？")) {
              // Removing the only friend sets both arrays to null, which is the state the delivery
              // menu tests for.
              if (pet.friendIds.length == 1) {
                pet.friendIds = null;
                pet.friendNames = null;
              } else if (pet.friendIds.length > 1) {
                String[] ss;
                // ss gets the remaining ids and others gets the remaining names, skipping the
                // selected index, so the two arrays stay aligned and keep their order.
                String[] others = new String[(ss = new String[pet.friendIds.length - 1]).length];
                byte idx = 0;
                for (byte k = 0; k < pet.friendIds.length; k++) {
                  if (k != selection[1]) {
                    ss[idx] = pet.friendIds[k];
                    others[idx] = pet.friendNames[k];
                    idx++;
                  }
                }
                pet.friendIds = new String[ss.length];
                pet.friendNames = new String[ss.length];
                for (byte k = 0; k < ss.length; k++) {
                  pet.friendIds[k] = ss[k];
                  pet.friendNames[k] = others[k];
                }
              }
              setState(1);
              return;
            }
            canvas.resetInput();
          } else if (key == 6) {
            opponent = null;
            accessState(0, errorCode, true);
          }
          break;
        }
        case 3:
          // Both texts are required. Your own id is rejected first, then an id already in the
          // list, and either case returns to the list with a message.
          if (caption.length() > 0 && footer.length() > 0) {
            if (String.valueOf(pet.id).equals(caption)) {
              message = "您不能添加自己为好友，精神分裂可不行！";
              setWrappedText(message, null, null, -1, false);
              setState(1);
              return;
            }
            if (pet.friendIds != null && pet.friendNames != null) {
              for (byte count = 0; count < pet.friendIds.length; count++) {
                if (pet.friendIds[count].equals(caption)) {
                  message = "这个号码已经在你的好友名单中了，请不要重复输入！";
                  setWrappedText(message, null, null, -1, false);
                  setState(1);
                  return;
                }
              }
              String[] ss;
              // Appending copies both arrays into ones that are one longer, with the new id and
              // name in the last slot.
              String[] others = new String[(ss = new String[pet.friendIds.length + 1]).length];
              for (byte count = 0; count < pet.friendIds.length; count++) {
                ss[count] = pet.friendIds[count];
                others[count] = pet.friendNames[count];
              }
              ss[pet.friendIds.length] = caption;
              others[pet.friendIds.length] = footer;
              pet.friendIds = new String[ss.length];
              pet.friendNames = new String[ss.length];
              for (byte count = 0; count < ss.length; count++) {
                pet.friendIds[count] = ss[count];
                pet.friendNames[count] = others[count];
              }
            } else {
              pet.friendIds = new String[1];
              pet.friendNames = new String[1];
              pet.friendIds[0] = caption;
              pet.friendNames[0] = footer;
            }
            message = "添加好友[%0]成功！";
            String[] args = {footer};
            setWrappedText(PetCanvas.formatString(message, args), null, null, -1, false);
            setState(1);
            return;
          }
          // With no complete input and visible set, the handler goes back to the list; otherwise
          // it stays in case 3.
          if (visible) {
            setState(1);
            return;
          }
          break;
        default:
          break;
      }
      canvas.resetInput();
      canvas.refreshScreen();
    } catch (Exception e) {
      e.printStackTrace();
      accessState(0, errorCode, true);
    }
  }

  /**
   * Shows the player's pets, or entries built by createEntry when list is null, across tabs for
   * pet, profile, abilities, skills and effort, plus food when withFood is set and a list is
   * present. Confirm reorders pets, spends effort points or feeds the selected pet.
   */
  private void handleTreasureMenu(int rawKey, Pet pet, Vector list, boolean withFood) {
    try {
      int key = normalizeKey(rawKey);
      switch (state[0]) {
        case 0:
          selectedIndex[0] = 0;
          selectedIndex[1] = 0;
          selection[0] = 0;
          selection[1] = selectedIndex[0];
          highlightOthers = false;
          setState(1);
          break;
        case 1:
          options = buildSummaryLines(pet, list);
          if (options == null) {
            message = "你还没有宝贝！";
            setWrappedText(message, null, null, -1, false);
            accessState(0, errorCode, true);
            return;
          }
          // The food tab exists only with a real list, since feeding needs a PetInfo taken from
          // it.
          itemNames = new String[withFood && list != null ? 6 : 5];
          itemNames[0] = "宝贝";
          itemNames[1] = "资料";
          itemNames[2] = "能力";
          itemNames[3] = "技能";
          itemNames[4] = "努力";
          if (withFood && list != null) itemNames[5] = "食物";
          setBounds(0, PetCanvas.screenHeight / 3, PetCanvas.screenWidth,
              PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
          if (list == null) {
            selectedItem = createEntry(selectedIndex[0], 1, null, -1L, false);
          } else {
            if (selectedIndex[0] < 0 || selectedIndex[0] >= player.pets.size()) selectedIndex[0] = 0;
            selectedItem = (PetInfo) list.elementAt(selectedIndex[0]);
          }
          details = buildStatusLines(selectedItem, pet, list);
          setState(2);
          break;
        case 2:
          // Tabs cannot change while a pet is marked for moving. On the pet tab the row cursor
          // jumps back to the pet being shown.
          if (!highlightOthers && (key == 3 || key == 4)) {
            choiceFlags[0] = false;
            choiceFlags[1] = false;
            selection[0] = moveCursor(0, selection[0], itemNames.length, 0, key, 1, false, false);
            loadList(selection[0], pet, list, true);
            if (selection[0] == 0) {
              selection[1] = moveCursor(0, selectedIndex[0], 0, options.length, key, 2, false, true);
              break;
            }
            selection[1] = moveCursor(0, selection[1], 0, options.length, key, 2, false, true);
            if (selection[0] == 4) {
              choiceFlags[0] = false;
              choiceFlags[1] = selectedItem.getValue(2, 2) > 0;
            }
          } else if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            if (selection[0] == 0) {
              // Moving along the pet tab also changes which pet the other tabs describe.
              selectedIndex[0] = selection[1];
              if (list == null) selectedItem = createEntry(selectedIndex[0], 1, null, -1L, false);
              else selectedItem = (PetInfo) list.elementAt(selectedIndex[0]);
            }
            setDetail(selection[0], pet, list, selectedItem);
          } else if (key == 5) {
            switch (selection[0]) {
              case 0:
                if (list == null) break;
                // first press marks an entry, second press moves it to the cursor
                if (highlightOthers) {
                  selectedItem = (PetInfo) list.elementAt(selectedIndex[1]);
                  list.removeElement(selectedItem);
                  list.insertElementAt(selectedItem, selection[1]);
                  setState(1);
                } else selectedIndex[1] = selection[1];
                highlightOthers = !highlightOthers;
                break;
              case 4:
                // One effort point from value (2, 2) is added to the stat in the current row. The
                // change is limited to 0 through 32767 and applied only while points remain.
                if (selectedItem.getValue(2, 2) > 0) {
                  selectedItem.changeEffort(selection[1], 1, true);
                  selectedItem.changeValue(2, 2, -1, true, 0, 32767);
                  loadList(selection[0], pet, list, false);
                }
                break;
              // Food rows with an item ask for confirmation, and the list reloads only when
              // useItem reports success.
              case 5:
                if (itemIds[selection[1]] >= 0) {
                  message = "是否使用%0？";
                  String[] args = {options[selection[1]]};
                  if (canvas.confirm(PetCanvas.formatString(message, args)) &&
                      useItem(itemIds[selection[1]], selectedItem, pet, false)) {
                    setWrappedText(message, null, null, -1, false);
                    loadList(selection[0], pet, list, true);
                  }
                }
                break;
              default:
                break;
            }
          } else if (key == 6) {
            // Key 6 first cancels a pending move and only leaves the menu when no row is marked.
            if (highlightOthers) {
              highlightOthers = false;
              break;
            }
            accessState(0, errorCode, true);
          }
          break;
        default:
          break;
      }
      canvas.resetInput();
      canvas.refreshScreen();
    } catch (Exception e) {
      e.printStackTrace();
      accessState(0, errorCode, true);
    }
  }

}
