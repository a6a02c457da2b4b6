/*
 * Keeps the dialog state of the pet game (the dialog rectangle, clock fields, current message and
 * caption) and turns game data into display text through a PetCanvas. setWrappedText and
 * scrollText drive the canvas directly. The first splits a message into two-line pages passed one
 * by one to canvas.showMessage. The second loops, redrawing a sliding caption, until key 5 or 6
 * arrives. The private helpers sort tables, build task and status text, format clock ranges and
 * sum arrays; most catch any exception, print it and return null or Integer.MIN_VALUE instead of
 * throwing.
 */
package Pet2007;
import java.util.Vector;

public final class GameState {

    protected PetCanvas canvas;

    protected byte[] buffer;

    protected Pet player;

    public boolean visible;
	
	public boolean paused;
	
	public boolean dirty2;
	
	public boolean enabled;

    public boolean finished2;

	/**
	 * Caption strip as x, y, width, height, computed by scrollText; it must already hold four
	 * elements, and captionPos two, because scrollText writes into both without allocating them.
	 */
	private short[] bounds3;

    boolean ready;
    
    /**
     * Holds the keys array passed to scrollText only while it runs; it is cleared when the loop
     * ends.
     */
    private int[] hitCounts;

    // left, top, right, bottom of the dialog area
    public short[] bounds;

    private short[] captionPos;
    
    public String message;

    private String caption2;

    // year, month, day, hour, minute, second
    public short[] clock;

    /**
     * Scrolls the caption from right to left along the bottom of the dialog area
     * until key 5 or 6 is pressed.
     */
    private void scrollText(String message1, int[] keys) {
        try {
            caption2 = message1;
            hitCounts = keys;
            if (caption2 == null || caption2.length() <= 0) return;
            canvas.resetKeys();
            // The strip is inset 4 pixels from the dialog's left, right and bottom and is one font
            // height tall; e.g. bounds {0,0,176,208} with font height 16 give x 4, y 188, width
            // 168.
            bounds3[0] = (short)(bounds[0] + 4);
            bounds3[1] = (short)(bounds[3] - canvas.fontHeight - 4);
            bounds3[2] = (short)(bounds[2] - bounds[0] - 8);
            bounds3[3] = (short)canvas.fontHeight;
            // The caption starts at the strip's right edge, one pixel below its top.
            captionPos[0] = (short)(bounds3[0] + bounds3[2]);
            captionPos[1] = (short)(bounds3[1] + 1);

            // The caption moves a quarter of the font height per 100 ms frame; e.g. font height 16
            // moves it 4 pixels.
            byte speed = (byte)(canvas.fontHeight / 4);
            // The loop exits only on normalized key 5 or 6, so the caller is blocked until one of
            // them is pressed.
            int key = normalizeKey(canvas.getKeyCode());
            while (key != 5 && key != 6) {
                captionPos[0] -= speed;
                // start again from the right once the caption has left the area
                if (captionPos[0] + canvas.font.stringWidth(caption2) < bounds3[0]) {
                    captionPos[0] = (short)(bounds3[0] + bounds3[2]);
                }
                canvas.flushScreen();
                canvas.delay(100);
                key = normalizeKey(canvas.getKeyCode());
            }
            // On exit both the caption and the shared message are cleared and the player's
            // showingCaption flag is reset.
            caption2 = null;message = null;
            hitCounts = null;
            player.showingCaption = false;
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Sorts the rows of the table by the given column, ascending when snap2snap is true,
     * descending otherwise.
     */
    private static int[][] sortRows(int[][] dataTable, int column, boolean snap2snap) {
        try {
            // Insertion sort into a Vector: each row goes before the first kept row whose key it
            // strictly beats, otherwise at the end, so equal keys keep input order. E.g. keys
            // 3,1,3 ascending give 1,3,3, with the first 3 still before the second. The result
            // holds the same row arrays as the input.
            Vector vector = new Vector();
            for (int i = 0; i < dataTable.length; i ++) {
                boolean inserted = false;
                for (int j = 0; j < vector.size(); j ++) {
                    int[] tmpRow = (int[])vector.elementAt(j);
                    if (snap2snap) {
                        if (dataTable[i][column] < tmpRow[column]) {
                            vector.insertElementAt(dataTable[i], j);
                            inserted = true;
                            break;
                        }
                    } else {
                        if (dataTable[i][column] > tmpRow[column]) {
                            vector.insertElementAt(dataTable[i], j);
                            inserted = true;
                            break;
                        }
                    }
                }
                if (! inserted) vector.addElement(dataTable[i]);
            }

            int[][] sorted = new int[vector.size()][];
            for (int i = 0; i < sorted.length; i ++) {
                sorted[i] = (int[])vector.elementAt(i);
            }

            return sorted;
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Builds the description of the current task, with its completion state or remaining time.
     */
    private String describeTask(Pet player1) {
        String prompt = "";
        // A description is built only when stat 0 is non-negative; otherwise the fixed text at the
        // end is returned.
        if (player1 .getStat( 0) >= 0) {
            for (byte index = 2; index < 4; index ++) {
                prompt += player1.getText(index) + "\n";
            }

            // For stat 0 values 1 and 2, the first placeholder name is replaced by stat 3 before
            // texts 2 and 3 are formatted.
            switch (player1 .getStat( 0)) {
                case 1:
                case 2:
                    player1.names[0] = String.valueOf(player1 .getStat( 3));
                    break;
            }
            prompt = PetCanvas.formatString(prompt, player1.names);

            // Stat 5 equal to 1, or a negative stat 4, each end the text with a fixed suffix
            // instead of a time.
            if (player1 .getStat( 5) == 1) {
                return prompt + "\u5df2\u5b8c\u6210";
            }

            // remaining time in minutes
            int remainingTime = player1.getStat( 4);
            if (remainingTime < 0) {
                return prompt + "\u8fc7\u671f";
            }

            prompt += player1.getText(4);
            String time = null;
            // Picks the largest whole unit and drops remainders; e.g. 3000 minutes gives 2 days
            // (3000/60/24), 150 minutes gives 2 hours, and 45 minutes stays in minutes.
            if (remainingTime / 60 / 24 > 0) {
                time = remainingTime / 60 / 24 + "\u5929";
            } else if (remainingTime / 60 > 0) {
                time = remainingTime / 60 + "\u5c0f\u65f6";
            } else {
                time = remainingTime + "\u5206\u949f";
            }
            return PetCanvas.formatString(prompt, new String[] {
                time
            });
        }

        return "\u6ca1\u6709\u4efb\u52a1";
    }

    /**
     * Returns the names of the statuses that are set.
     */
    private static String[] getStatusNames(PetInfo food) {
        try {
            String[] SCHEMAS = new String[] {"\u6b63\u5e38", "\u6df7\u4e71", "\u4e2d\u6bd2", "\u6f29\u6da1", "\u9ebb\u75f9"};

            byte count = 0;
            byte SCHEMAS_length = food.getStatusCount();

            // Two passes: the first counts the set statuses to size the array exactly, the second
            // fills it in index order. With no status set, the result is an empty array.
            for (byte i = 0; i < SCHEMAS_length; i ++) {
                if (food.hasStatus(i)) {++ count;}
            }
            String[] status = new String[count];
            count = 0;
            for (byte i = 0; i < SCHEMAS_length; i ++) {
                if (food.hasStatus(i)) {
                    status[count ++] = SCHEMAS[i];
                }
            }

            return status;
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Formats the clock fields between the two indices, both included.
     */
    private String formatDateRange(byte column_, byte column) {
        try {
            // Swapping lets either order work; e.g. (5,3) formats clock[3], clock[4] and clock[5],
            // each followed by its unit suffix. An index outside 0..5 is caught and gives null.
            if (column < column_) {
                byte temp = column;
                column = column_;
                column_ = temp;
            }
            String row = "";
            String[] SCHEMAS = new String[] {"\u5e74", "\u6708", "\u65e5", "\u65f6", "\u5206", "\u79d2"};
            for (byte index = column_; index <= column; index ++) {
                row += clock[index] + SCHEMAS[index];
            }
            return row;
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    private String buildTitle(byte size) {
        try {
            return PetCanvas.getLine(canvas.texts[18], 7) + PetCanvas.getLine(canvas.texts[18], size);
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    private static int sumShorts(short[] sour) {
        try {
            // The sum accumulates in an int, so short values don't wrap; a null array is caught
            // and gives Integer.MIN_VALUE.
            int count = 0;
            for (int i = 0; i < sour.length; i ++) {
                count += sour[i];
            }
            return count;
        }catch (Exception ex){ex.printStackTrace();}
        return Integer.MIN_VALUE;
    }

    private static int sumInts(int[] sour) {
        try {
            // The int sum wraps on overflow; a null array is caught and gives Integer.MIN_VALUE.
            int count = 0;
            for (int i = 0; i < sour.length; i ++) {
                count += sour[i];
            }
            return count;
        }catch (Exception ex){ex.printStackTrace();}
        return Integer.MIN_VALUE;
    }

    /**
     * Wraps the message to the screen width and shows it two lines at a time.
     */
    public final void setWrappedText(String message1, int[] states, String trigger, int timeout, boolean blocking) {
        message = message1;
        if (message == null || message.length() <= 0) return;
        // Drops exactly one trailing newline before wrapping; the message field keeps this trimmed
        // text.
        if (message != null && message.charAt(message.length() - 1) == '\n') {
            message = message.substring(0, message.length() - 1);
        }
        // Wraps to the screen width less 16 pixels.
        String[] lines = canvas.wrapText(message, PetCanvas.screenWidth - 16);
        if (lines.length > 2) {
            // The page count rounds up, e.g. 5 lines give 3 pages of 2, 2 and 1 lines joined by
            // newlines. Each page is passed to showMessage in turn with the same states, trigger,
            // timeout and blocking flag.
            String[] tmp = new String[lines.length / 2 + (lines.length % 2 > 0 ? 1 : 0)];
            for (byte index = 0; index < tmp.length; index ++) {
                byte wordCount = 2;
                tmp[index] = "";
                if (index == tmp.length - 1 && lines.length % 2 > 0) {
                    wordCount = (byte)(lines.length % 2);
                }
                for (byte j = 0; j < wordCount; j ++) {
                    tmp[index] += lines[index * 2 + j];
                    if (j < wordCount - 1) {
                        tmp[index] += "\n";
                    }
                }
                canvas.showMessage(tmp[index], states, trigger, timeout, blocking);
            }
        } else {
            // Two or fewer wrapped lines are shown as one unsplit message.
            canvas.showMessage(message, states, trigger, timeout, blocking);
        }
    }
}
