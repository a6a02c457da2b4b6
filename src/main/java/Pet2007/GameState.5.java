/*
 * Holds the menu and mini-game state for the pet screens and builds the text lines those screens
 * show. Small collectors turn pet data or GameData tables into arrays of indices, and the label
 * builders turn those indices into strings. chooseSkill and locateSegment run their own blocking
 * loops, polling keys through canvas and redrawing each frame. Both loops share the public arrays
 * selection, options, itemNames and details with the drawing code. Failures are reported as -13,
 * and an index list with nothing in it holds the single marker -128, which the label builders and
 * chooseSkill check for.
 */
package Pet2007;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class GameState {
    public boolean enabled;
    public boolean paused;
    public boolean visible;
    public boolean dirty2;
    public boolean ready;
    public boolean finished;
    boolean finished2;
    byte[][] tables;
    protected PetCanvas canvas;
    public int action;
    protected byte[] buffer;
    public short[] sizes;
    private int barTotal;
    private int[] spareValues;
    public short[] offsets;
    /**
     * Cursor positions: slot 0 is the category column and slot 1 is the list column. chooseSkill
     * saves both on entry and restores them before it returns.
     */
    public byte[] selection;
    public short[] stats;
    public short[] bounds;
    private short barX;
    private short barStart;
    /**
     * Widths of the bar segments, read left to right. locateSegment sums them into barTotal and
     * walks them to find the segment under barX.
     */
    private short[] barWidths;
    public String[] itemNames;
    public String[] options;
    public String[] details;
    public Vector pets;
    private short spareValue;

    /**
     * Kind 5 reads the seven book levels and kind 6 reads the skill points for each GameData
     * event; any other kind returns null. It returns the indices whose value is positive, counting
     * first so the output array is exact. For example, levels {0,2,0,1,0,0,0} give {1,3}. It also
     * returns null when nothing is positive, so callers must handle null rather than the -128
     * marker.
     */
    private static byte[] collectSlots(byte kind, Pet pet) {
        try {
            byte[] slots;
            switch (kind) {
                case 5:
                    slots = new byte[7];
                    for (byte i = 0; i < slots.length; i = (byte) (i + 1)) {
                        slots[i] = pet.getBookLevel(i);
                    }
                    break;
                case 6:
                    slots = new byte[GameData.eventCount];
                    for (byte i = 0; i < slots.length; i = (byte) (i + 1)) {
                        slots[i] = pet.getSkillPoints(i);
                    }
                    break;
                default:
                    return null;
            }
            byte count = 0;
            for (byte i = 0; i < slots.length; i = (byte) (i + 1)) {
                if (slots[i] > 0) {
                    count = (byte) (count + 1);
                }
            }
            if (count <= 0) {
                return null;
            }
            byte[] out = new byte[count];
            byte j = 0;
            for (byte k = 0; k < slots.length; k = (byte) (k + 1)) {
                if (slots[k] > 0) {
                    out[j] = k;
                    j = (byte) (j + 1);
                }
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Sorts the values and returns the first table row whose entries match them exactly, or -13.
    private byte findCombination(int[] values) {
        try {
            // Each value is wrapped in a one-column row so sortRows can be reused. The sorted
            // order is then written back into the caller's array, which changes its contents.
            int[][] rows = new int[values.length][1];
            for (int i = 0; i < values.length; i++) {
                rows[i][0] = values[i];
            }
            int[][] sorted = sortRows(rows, 0, true);
            for (int i = 0; i < values.length; i++) {
                values[i] = sorted[i][0];
            }
            byte row = 0;
            // Column 0 of each lookup row is the result, and a row whose column 0 is -13 ends the
            // table.
            for (byte result = GameData.lookup(0, 0); result != -13; result = GameData.lookup(++row, 0)) {
                boolean matches = true;
                byte length = 1;
                // Entries start at column 1 and end at -13, so length finishes at the entry count
                // plus one. For example, the row [r, 1, 3, -13] gives length 3.
                for (short entry = (short) GameData.lookup(row, 1); entry != -13; entry = (short) GameData.lookup(row, length)) {
                    length++;
                }
                // A row is compared only when its entry count equals the number of values. Given
                // sorted values {1,3}, the row [r, 1, 3, -13] matches and r is returned.
                if (length == values.length + 1) {
                    for (byte k = 0; k < values.length; k++) {
                        if (values[k] != GameData.lookup(row, k + 1)) {
                            matches = false;
                            break;
                        }
                    }
                } else {
                    matches = false;
                }
                if (matches) {
                    return result;
                }
            }
            return -13;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    /**
     * Draws an id with nextRandom(128) and redraws until no Pet in pets has the same id. With an
     * empty pets list, the first draw is returned as is.
     */
    private byte nextUniqueId() {
        try {
            byte id = (byte) nextRandom(128);
            boolean again = true;
            int size = pets.size();
            if (size <= 0) {
                return id;
            }
            while (again) {
                // A collision draws a new id and breaks out, so the scan restarts from the first
                // pet. The loop stops only after a full pass reaches the last pet with no
                // collision.
                for (byte i = 0; i < size; i = (byte) (i + 1)) {
                    Pet existing = (Pet) pets.elementAt(i);
                    if (id == existing.id) {
                        id = (byte) nextRandom(128);
                        break;
                    }
                    if (i == size - 1) {
                        again = false;
                    }
                }
            }
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    // Digits derived from the seed, then date fields (GMT+8), then random padding digits.
    public final long generateCode(int top, int lowIn, int highIn, int padding, String seed) {
        try {
            char[] out = new char[top];
            // One random character of the seed is the offset that every seed character is measured
            // against.
            char seedChar = seed.charAt(nextRandom(seed.length()));
            String code = "";
            byte i = 0;
            while (i < out.length) {
                if (i < seed.length()) {
                    // The digit is the last character of the decimal difference. For example, '7'
                    // minus '3' gives "4", and '2' minus '5' gives "-3", which yields '3'.
                    String s = String.valueOf(seed.charAt(i) - seedChar);
                    out[i] = s.charAt(s.length() - 1);
                } else {
                    out[i] = String.valueOf(nextRandom(10)).charAt(0);
                }
                // Character code 48 is '0'. A zero in the first position is redrawn from 1 to 9 so
                // the leading digit never vanishes when the code is parsed as a number.
                while (i == 0 && out[i] == 48) {
                    out[i] = String.valueOf(randomInRange(1, 9)).charAt(0);
                }
                code = new StringBuffer().append(code).append(out[i]).toString();
                i = (byte) (i + 1);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // An out-of-range lower field is replaced at random. An out-of-range upper field is
            // redrawn until it exceeds the lower one, so a random range always spans at least two
            // fields.
            if (lowIn < 0 || lowIn > 6) {
                lowIn = nextRandom(6);
            }
            if (highIn < 0 || highIn > 6) {
                highIn = nextRandom(6) + 1;
                while (highIn <= lowIn) {
                    highIn = nextRandom(6) + 1;
                }
            }
            int lo = lowIn;
            int hi = highIn;
            // The bounds are swapped when the caller passes them reversed, so the loop below
            // always runs upward.
            if (highIn < lowIn) {
                hi = lowIn;
                lo = highIn;
            }
            byte count = (byte) (hi - lo + 1);
            short[] values = new short[count];
            String[] parts = new String[count];
            byte j = 0;
            for (byte field = (byte) lo; field <= hi; field = (byte) (field + 1)) {
                values[j] = getDateField(field, cal);
                parts[j] = "";
                // Every field after field 0 is padded to two digits. A value of 100 or more is cut
                // down by one randomly chosen method until it is below 100. For example, 345
                // becomes 34 by dividing, or 245, 145, then 45 by subtracting.
                if (field > 0 && values[j] < 10) {
                    parts[j] = "0";
                } else if (values[j] >= 100) {
                    for (byte mode = (byte) nextRandom(2); values[j] >= 100; ) {
                        if (mode == 0) {
                            values[j] = (short) (values[j] / 10);
                        } else {
                            values[j] = (short) (values[j] - 100);
                        }
                    }
                }
                parts[j] = new StringBuffer().append(parts[j]).append(String.valueOf(values[j])).toString();
                j = (byte) (j + 1);
            }
            for (byte k = 0; k < parts.length; k = (byte) (k + 1)) {
                code = new StringBuffer().append(code).append(parts[k]).toString();
            }
            for (byte k = 0; k < padding; k = (byte) (k + 1)) {
                code = new StringBuffer().append(code).append(String.valueOf(nextRandom(10))).toString();
            }
            // A code longer than a long can hold makes parseLong throw, and the catch then returns
            // -13.
            return Long.parseLong(code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13L;
    }

    /**
     * Lists the event indices the pet has learned, counting first to size the array exactly. When
     * none are learned, it returns the one-element marker {-128}, which chooseSkill detects by
     * checking for a single negative entry.
     */
    private static byte[] collectLearnedIndices(PetInfo pet) {
        try {
            short count = 0;
            for (short i = 0; i < GameData.eventCount; i = (short) (i + 1)) {
                if (pet.getLearned(i)) {
                    ++count;
                }
            }
            if (count > 0) {
                byte[] out = new byte[count];
                short j = 0;
                for (byte k = 0; k < GameData.eventCount; k = (byte) (k + 1)) {
                    if (pet.getLearned(k)) {
                        out[j] = k;
                        ++j;
                    }
                }
                return out;
            } else {
                byte[] none = new byte[1];
                none[0] = -128;
                return none;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the event indices whose GameData.skillValue in the given column equals expected. It
     * uses the same {-128} marker as collectLearnedIndices when nothing matches.
     */
    private static byte[] collectMatchingIndices(int column, int expected) {
        try {
            byte count = 0;
            for (byte i = 0; i < GameData.eventCount; i = (byte) (i + 1)) {
                if (GameData.skillValue(i, column) == expected) {
                    count = (byte) (count + 1);
                }
            }
            if (count > 0) {
                byte[] out = new byte[count];
                byte j = 0;
                for (byte k = 0; k < GameData.eventCount; k = (byte) (k + 1)) {
                    if (GameData.skillValue(k, column) == expected) {
                        out[j] = k;
                        j = (byte) (j + 1);
                    }
                }
                return out;
            } else {
                byte[] none = new byte[1];
                none[0] = -128;
                return none;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With no pet, the list holds the skills matching column and expected; with a pet, it holds
     * that pet's learned skills. The method publishes the labels through options, itemNames and
     * details for the draw loop. It blocks until the player confirms or cancels, then restores the
     * cursors and clears the lists.
     */
    private byte chooseSkill(PetInfo pet, int column, int expected) {
        try {
            byte[] source = pet == null ? collectMatchingIndices(column, expected) : collectLearnedIndices(pet);
            options = buildSkillLabels(source);
            itemNames = new String[1];
            itemNames[0] = "\u6280\u80fd";
            // The previous cursor positions are saved so the calling menu gets its own selection
            // back at the end.
            byte oldCategory = selection[0];
            byte oldSkill = selection[1];
            selection[0] = moveCursor(0, 0, itemNames.length, 0, 0, 1, true, false);
            selection[1] = moveCursor(1, 0, 0, options.length, 0, 1, false, true);
            // The marker list has no real skill to describe, so details stays null.
            if (source.length == 1 && source[0] < 0) {
                details = null;
            } else {
                details = buildAttributeLabels(source[selection[1]], pet);
            }
            boolean running = true;
            byte selected = -13;
            while (running) {
                int key = normalizeKey(canvas.pollKey());
                selection[1] = moveCursor(1, selection[1], 0, options.length, key, 1, false, false);
                // Keys 1 and 2 are the ones that move the list cursor, so the details pane is
                // rebuilt only for them.
                if (key == 1 || key == 2) {
                    if (source.length == 1 && source[0] < 0) {
                        details = null;
                    } else {
                        details = buildAttributeLabels(source[selection[1]], pet);
                    }
                }
                switch (key) {
                    // Confirm records the highlighted entry and deliberately falls through to end
                    // the loop. Cancel only ends it, leaving -13. Confirming on the marker list
                    // returns -128.
                    case 5:
                        selected = source[selection[1]];
                    case 6:
                        running = false;
                        break;
                }
                canvas.resetInput();
                if (running) {
                    canvas.refreshScreen();
                    // Waiting 200 ms between frames paces the cursor, so holding a key does not
                    // skip through the list.
                    canvas.sleepMillis(200);
                }
            }
            selection[0] = moveCursor(0, oldCategory, itemNames.length, 0, 0, 1, true, false);
            selection[1] = moveCursor(1, oldSkill, 0, options.length, 0, 2, false, true);
            clearItemLists();
            return selected;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    /**
     * Produces five label lines. The first shows current against maximum, from getValue(2, 0) and
     * statValue(info, 0); the others show statValue for their index. In the catalogue view (vector
     * null), a species that isn't achieved shows dashes instead of numbers.
     */
    private String[] buildStatLabels(PetInfo info, Pet pet, Vector vector) {
        try {
            boolean hidden = vector == null && !pet.isAchieved(info.getValue(3, 0));
            String[] lines = new String[5];
            String[] names = {"\u4f53\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u654f\u6377", "\u7279\u6b8a"};
            for (byte i = 0; i < lines.length; i = (byte) (i + 1)) {
                if (i == 0) {
                    lines[i] = new StringBuffer().append(names[i]).append("\uff1a")
                            .append(hidden ? "-- / --"
                            : new StringBuffer().append(info.getValue(2, 0)).append(" / ").append(statValue(info, i)).toString())
                            .toString();
                } else {
                    lines[i] = new StringBuffer().append(names[i]).append("\uff1a")
                            .append(hidden ? "--" : new StringBuffer().append("").append(statValue(info, i)).toString())
                            .toString();
                }
            }
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a count line plus description lines for one inventory entry: kinds 0 to 4 are
     * ordinary items, 5 is a book level, and 6 is a skill book with an extra attribute line. An
     * index of -13 returns null. The -128 no-item entry of kinds 0 to 4 gets dashes and a fixed
     * text.
     */
    private String[] describeItem(int index, byte kind, Pet pet) {
        try {
            if (index == -13) {
                return null;
            }
            String[] lines = new String[kind == 6 ? 3 : 2];
            lines[0] = "\u6570\u91cf\uff1a";
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    if (index == -128) {
                        lines[0] = new StringBuffer().append(lines[0]).append("--").toString();
                        lines[1] = "\u65e0\u8bf4\u660e";
                        break;
                    }
                    lines[0] = new StringBuffer().append(lines[0]).append(pet.getItemCount(index)).toString();
                    lines[1] = PetCanvas.getLine(canvas.texts[13], index);
                    break;
                case 5:
                    lines[0] = new StringBuffer().append(lines[0]).append(pet.getBookLevel(index)).toString();
                    lines[1] = new StringBuffer().append(index + 1).append("\u7ea7").append("\u9972\u80b2\u4e66")
                            .append("\uff0c\u4e0d\u77e5\u5185\u85cf\u4ec0\u4e48\u6280\u80fd").toString();
                    break;
                case 6:
                    lines[0] = new StringBuffer().append(lines[0]).append(pet.getSkillPoints(index)).toString();
                    lines[1] = new StringBuffer().append("\u5c5e\u6027\uff1a")
                            .append(PetCanvas.getLine(canvas.texts[12], GameData.skillValue(index, 0))).toString();
                    lines[2] = new StringBuffer().append("\u8bb0\u5f55").append(PetCanvas.getLine(canvas.texts[9], index))
                            .append("\u7684\u6280\u80fd\u4e66").toString();
                    break;
                default:
                    return null;
            }
            int[] widths = new int[options.length];
            // The widest option label becomes stats[1], the width of the list column, which also
            // feeds the wrap width below.
            stats[1] = (short) canvas.measureWidths(options, widths);
            // The last line is wrapped when it is wider than the list column.
            if (canvas.font.stringWidth(lines[lines.length - 1]) > stats[1]) {
                String[] wrapped = canvas.wrapText(lines[lines.length - 1], sizes[2] - stats[1] - canvas.spacing);
                // The wrapped pieces replace the last line. For example, three lines whose last
                // line wraps into two pieces give four lines.
                String[] out = new String[lines.length + wrapped.length - 1];
                for (byte i = 0; i < lines.length - 1; i = (byte) (i + 1)) {
                    out[i] = lines[i];
                }
                for (byte i = (byte) (lines.length - 1); i < out.length; i = (byte) (i + 1)) {
                    out[i] = wrapped[i - lines.length + 1];
                }
                return out;
            }
            offsets[1] = 0;
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each index to a display name: kinds 0 to 4 read texts[10], kind 5 builds a numbered
     * book name from the level index plus one, and kind 6 reads texts[9]. Negative entries become
     * placeholder names instead.
     */
    private String[] buildItemNames(byte[] indices, byte kind) {
        try {
            String[] categories = {"\u98df\u7269", "\u9972\u6599", "\u539f\u6599", "\u9053\u5177", "\u5bb6\u5177",
                    "\u9972\u80b2\u4e66", "\u6280\u80fd\u4e66"};
            String[] names = new String[indices.length];
            for (byte i = 0; i < names.length; i = (byte) (i + 1)) {
                if (indices[i] >= 0) {
                    switch (kind) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            names[i] = PetCanvas.getLine(canvas.texts[10], indices[i]);
                            break;
                        case 5:
                            names[i] = new StringBuffer().append(indices[i] + 1).append("\u7ea7")
                                    .append("\u9972\u80b2\u4e66").toString();
                            break;
                        case 6:
                            names[i] = PetCanvas.getLine(canvas.texts[9], indices[i]);
                            break;
                        default:
                            break;
                    }
                } else if (indices[i] == -128) {
                    names[i] = "\u4e0d\u4f7f\u7528\u9053\u5177";
                } else {
                    // Negative entries mark an empty category: -1 - category.
                    int category = Math.abs(indices[i]) - 1;
                    names[i] = "\u6ca1\u6709";
                    if (category == 0 && action == 18) {
                        names[i] = new StringBuffer().append(names[i]).append("\u7269\u54c1").toString();
                    } else {
                        names[i] = new StringBuffer().append(names[i]).append(categories[category]).toString();
                    }
                }
            }
            return names;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills five fixed slots: temperament from texts[17], experience against nextLevelExperience,
     * getValue(2, 1), owner name, and owner id. Dashes replace the values when the species is
     * hidden in the catalogue view. Dashes also appear when the owner name is null or the owner id
     * is not positive, and when the next level is not positive.
     */
    private String[] buildOwnerLines(PetInfo info, Pet pet, Vector vector) {
        try {
            boolean hidden = vector == null && !pet.isAchieved(info.getValue(3, 0));
            String[] lines = new String[5];
            String ownerName = info.getText(1);
            lines[3] = new StringBuffer().append("\u4e3b\u4eba\u59d3\u540d\uff1a")
                    .append(!hidden && ownerName != null ? new StringBuffer().append("").append(ownerName).toString() : "--").toString();
            lines[4] = new StringBuffer().append("\u4e3b\u4eba\u8eab\u4efd\u53f7\uff1a")
                    .append(!hidden && info.ownerId > 0L ? new StringBuffer().append("").append(info.ownerId).toString() : "--")
                    .toString();
            lines[0] = new StringBuffer().append("\u6027\u683c\uff1a")
                    .append(hidden ? "--" : new StringBuffer().append("").append(PetCanvas.getLine(canvas.texts[17], info.getValue(3, 1))).toString())
                    .toString();
            int nextLevel = nextLevelExperience(info);
            lines[1] = new StringBuffer().append("\u7ecf\u9a8c\uff1a")
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(1, 0)).toString()).append(" / ")
                    .append(nextLevel > 0 ? new StringBuffer().append("").append(nextLevel).toString() : "--").toString();
            lines[2] = new StringBuffer().append("\u4eb2\u5bc6\uff1a")
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(2, 1)).toString()).toString();
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With a null vector, the list is the species catalogue, one entry per GameData.statCount, and
     * only achieved species show a name. With a vector, it lists the names of the PetInfo entries
     * it holds, and an empty vector returns null.
     */
    private String[] buildPetNames(Pet pet, Vector vector) {
        try {
            String[] names;
            if (vector == null) {
                names = new String[GameData.statCount];
                for (byte i = 0; i < names.length; i = (byte) (i + 1)) {
                    PetInfo info = createPetInfo(i, 1, pet.getProfileValue(0), pet.profile, false);
                    if (pet.isAchieved(i)) {
                        names[i] = info.getText(0);
                    } else {
                        names[i] = "--";
                    }
                }
                return names;
            }
            byte count = (byte) vector.size();
            if (count > 0) {
                names = new String[count];
                for (byte i = 0; i < count; i = (byte) (i + 1)) {
                    names[i] = ((PetInfo) vector.elementAt(i)).getText(0);
                }
                return names;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String[] buildStatusLines(PetInfo info, Pet pet, Vector vector) {
        try {
            if (info == null) {
                return null;
            }
            boolean hidden = vector == null && !pet.isAchieved(info.getValue(3, 0));
            String[] labels = {"\u7b49\u7ea7", "\u5c5e\u6027", "\u4f53\u529b", "\u4eb2\u5bc6", "\u72b6\u6001"};
            String[] conditions = describeConditions(info);
            // There are five label lines plus one line for each condition after the first. For
            // example, three conditions give seven lines.
            String[] lines = new String[conditions.length + labels.length - 1];
            for (byte i = 0; i < labels.length; i = (byte) (i + 1)) {
                lines[i] = new StringBuffer().append(labels[i]).append("\uff1a").toString();
            }
            lines[0] = new StringBuffer().append(lines[0])
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(3, 2)).toString()).toString();
            lines[1] = new StringBuffer().append(lines[1])
                    .append(hidden ? "--"
                    : new StringBuffer().append("").append(PetCanvas.getLine(canvas.texts[12], GameData.speciesValue(info.getValue(3, 0), 0))).toString()).toString();
            lines[2] = new StringBuffer().append(lines[2])
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(2, 0)).toString()).append(" / ")
                    .append(statValue(info, 0)).toString();
            lines[3] = new StringBuffer().append(lines[3])
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(2, 1)).toString()).toString();
            // The first condition goes on the status line itself. If describeConditions returns an
            // empty array, this access throws and the catch returns null.
            lines[4] = new StringBuffer().append(lines[4])
                    .append(hidden ? "--" : new StringBuffer().append("").append(conditions[0]).toString()).toString();
            // Remaining condition lines follow the status line.
            for (byte i = 1; i < conditions.length; i = (byte) (i + 1)) {
                lines[i + 4] = conditions[i];
            }
            offsets[1] = 0;
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tab 0 returns the three column headers. Tab 1 returns the matching values: achieved species
     * count, the whole-number percentage of GameData.statCount, and the pending plus delivered
     * mails. For example, 7 of 30 species gives 23 with a percent sign. Any other tab returns
     * null.
     */
    private static String[] buildCollectionStats(Pet pet, int tab) {
        try {
            String[] out;
            switch (tab) {
                case 0:
                    return new String[]{"\u5df2\u53d1\u73b0", "\u5b8c\u6210\u5ea6", "\u73b0\u62e5\u6709"};
                case 1:
                    out = new String[]{"\u79cd", "%", "\u53ea"};
                    byte discovered = 0;
                    for (byte i = 0; i < GameData.statCount; i = (byte) (i + 1)) {
                        if (pet.isAchieved(i)) {
                            discovered = (byte) (discovered + 1);
                        }
                    }
                    out[0] = new StringBuffer().append(discovered).append(out[0]).toString();
                    out[1] = new StringBuffer().append(discovered * 100 / GameData.statCount).append(out[1]).toString();
                    out[2] = new StringBuffer().append(pet.pendingMails.size() + pet.deliveredMails.size()).append(out[2]).toString();
                    break;
                default:
                    return null;
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the positions of entries whose getValue(2, 0) is above zero. It returns null when none
     * qualify, not the -128 marker used elsewhere.
     */
    private static byte[] collectPositiveIndices(Vector pets) {
        try {
            byte count = 0;
            for (byte i = 0; i < pets.size(); i = (byte) (i + 1)) {
                PetInfo info = (PetInfo) pets.elementAt(i);
                if (info.getValue(2, 0) > 0) {
                    count = (byte) (count + 1);
                }
            }
            if (count <= 0) {
                return null;
            }
            byte[] out = new byte[count];
            byte j = 0;
            for (byte k = 0; k < pets.size(); k = (byte) (k + 1)) {
                PetInfo info = (PetInfo) pets.elementAt(k);
                if (info.getValue(2, 0) > 0) {
                    out[j] = k;
                    j = (byte) (j + 1);
                }
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Moves a marker along the bar until the player has stopped it the requested number of times;
    // returns the index of the segment under the marker, or -13 when cancelled.
    private byte locateSegment(int beat, int sweepCount) {
        try {
            int sweepsLeft = Math.abs(sweepCount);
            boolean timing = false;
            barTotal = sumShorts(barWidths);
            boolean forward = true;
            // Centres the bar inside bounds. For example, a width of 176 and a total of 120 put
            // barStart at 28.
            barStart = (short) ((bounds[2] - bounds[0] - barTotal) / 2);
            barX = barStart;
            while (sweepsLeft > 0) {
                // A negative beat makes the marker jump to a random point each frame. Otherwise it
                // steps by beat and bounces back from either end.
                if (beat < 0) {
                    barX = (short) randomInRange(barStart, barStart + barTotal);
                } else {
                    barX = (short) (barX + (forward ? 1 : -1) * beat);
                    if (barX >= barStart + barTotal) {
                        forward = false;
                        barX = (short) (barStart + barTotal - 1);
                    } else if (barX < barStart) {
                        forward = true;
                        barX = barStart;
                    }
                }
                switch (normalizeKey(canvas.pollKey())) {
                    case 5:
                        if (!timing) {
                            timing = true;
                        }
                        break;
                    case 6:
                        return -13;
                    default:
                        break;
                }
                // Once confirm has been pressed, timing stays on, so the count drops every frame
                // after that, not once per press. The marker keeps moving for that many more
                // frames. A zero count skips the loop and leaves the marker at barStart, which
                // gives segment 0.
                if (timing) {
                    --sweepsLeft;
                }
                canvas.refreshScreen();
            }
            int segmentStart = barStart;
            int segmentEnd = segmentStart + barWidths[0];
            for (byte i = 0; i < barWidths.length; i = (byte) (i + 1)) {
                // Both ends are inclusive, so a point on a shared boundary belongs to the earlier
                // segment. For example, widths {40,30,50} from 28 give 28 to 68, 68 to 98 and 98
                // to 148, so barX 70 returns 1.
                if (barX >= segmentStart && barX <= segmentEnd) {
                    return i;
                }
                if (i < barWidths.length - 1) {
                    segmentStart += barWidths[i];
                    segmentEnd = segmentStart + barWidths[i + 1];
                }
            }
            // A marker beyond every segment falls back to the last one.
            return (byte) (barWidths.length - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }
}
