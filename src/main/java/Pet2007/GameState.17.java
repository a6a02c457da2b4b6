/*
 * GameState holds a canvas, an int grid and dialog strings. drawSprite chooses grid-backed or
 * canvas-backed command data and hands it to runCommands. decodeValues turns a scrambled saved
 * string into an array of longs, using decodeBase and encodeBase for each group.
 */
package Pet2007;
import java.util.Vector;

public final class GameState {
    public             boolean               response, visible;
                       boolean               paused;
    protected          PetCanvas             canvas;
    protected          int[][]               grid;
    protected          String[][]            dialogs;
    private            short                 year;

    /**
     * When real is set, it reads row 0 of grid and dialogs and draws nothing if grid is null.
     * Otherwise it uses canvas.frameIndex and canvas.strings and passes aniNum in both number
     * slots.
     */
    private void drawSprite(int sprite, boolean real) {
      int aniNum = accessState(1, 0, false);
      if (real) {
        if (grid != null) {
          runCommands(grid[0], sprite, layerValue(-1, 0, 0, false), aniNum, dialogs[0], null);
        }
      }
      else {
          runCommands(canvas.frameIndex,
            sprite, aniNum, aniNum, canvas.strings, null);
      }
    }

    // Unscrambles a saved string (last character gives the swap distance),
    // splits it on '-' and expands the groups into a list of values.
    private long[]  decodeValues(String s) {
      if (s != null && s.length() > 0) {
        int n = (int)decodeBase(String.valueOf(s.charAt(s.length()-1)));
        char[] chars = new char[s.length()-1];
        boolean[] swapped = new boolean[chars.length];
        for (int i=0;i<chars.length;i++) {
          chars[i] = s.charAt(i);
          swapped[i] = false;
        }
        // Each unmarked index i is exchanged with i+n, and both are marked so a partner is never
        // swapped back. For n=2, "abcd" becomes "cbad", then "cdab". When n is 0, nothing changes.
        for (int i=0;i<chars.length-n;i++) {
         if (!swapped[i]) {
          char c = s.charAt(i+n);
          chars[i+n] = chars[i];
          chars[i] = c;
          swapped[i] = true;
          swapped[i+n] = true;
         }
        }
        String unscrambled = "";
        for (int i=0;i<chars.length;i++) {
          unscrambled = new StringBuffer().append(unscrambled).append(chars[i]).toString();
        }
        // Consecutive dashes yield empty groups, and the final group is always added, even when it
        // is empty.
        Vector magnets = new Vector();
        String part = "";
        for (int i=0;i<unscrambled.length();i++) {
          if (unscrambled.charAt(i) == '-') {
            magnets.addElement(part);
            part = "";
          }
          else {
            part = new StringBuffer().append(part).append(unscrambled.charAt(i)).toString();
          }
        }
        magnets.addElement(part);

        String[] ma = new String[magnets.size()];
        Vector add = new Vector();
        long d = 0L;
        long l = 0L;
        for (int j=0;j<ma.length;j++) {
          ma[j] = (String)magnets.elementAt(j);
          // Groups 0 and 1 pass through unchanged. Group 2 yields 4 two-digit pairs and group 3
          // yields 3, lowest pair first: 1234 gives 34, 12, 0, 0. Groups after 4 are ignored.
          switch(j) {
            case 0:
            case 1:
              add.addElement(ma[j]);
              break;
            case 4:
              // last character of the fifth group holds its digit-pair count
              l = decodeBase(String.valueOf(ma[j].charAt(ma[j].length()-1)));
              ma[j] = ma[j].substring(0, ma[j].length()-1);
            // Case 4 falls through to here after stripping its count, and then appends that count
            // after its pairs.
            case 2:
            case 3:
              {
                long value = decodeBase(ma[j]);
                switch(j) {
                    case 2: l = 4L; break;
                    case 3: l = 3L; break;
                    default: break;
                }
                for (int m=0;m<l;m++) {
                  add.addElement(encodeBase((long)(int)(value%100)));
                  value /= (long)100;
                }
                if (j==4) {
                  add.addElement(encodeBase(l));
                }
                break;
              }
            default:
              break;
          }
        }
        // Every collected string is decoded back with decodeBase.
        long[] v = new long[add.size()];
        for (int i=0;i<v.length;i++) {
          v[i] = decodeBase((String)add.elementAt(i));
        }
        return v;
      }
      return null;
    }
}
