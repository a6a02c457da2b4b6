/*
 * Turns a line-based text source describing sprites, composites, animations, sprite sets, strings,
 * global commands and levels into one binary resource pack, and writes a solid-colour PNG for each
 * image directive. main runs parse, then pack, then writes the images. parse fills the shared maps
 * and lists, tracking the level being built and which of its scripts receives message and command
 * lines. pack reads all of them afterwards: it writes the body first so that table offsets can be
 * made absolute, then puts the header and index tables in front. A level that never sets its data,
 * masks, pairs, animation lists or keys falls back to those held by the defaults Level.
 */
package Pet2007;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build-time tool: reads the readable pack source (src/main/pack/p7.txt) and writes the resource
 * pack /p7.png and the blank placeholder images /<n>.png into the output directory
 * (target/classes). No music is written: PetCanvas.playMusic swallows a missing /s<n>.mid.
 * The syntax of the source is described at the top of p7.txt.
 *
 * Usage: PackWriter <source.txt> <outputDir>
 */
public final class PackWriter {

    /**
     * A trigger's index here is the code stored in the top four bits of a command word; blank
     * entries match no word in a command and must be given by number.
     */
    static final String[] TRIGGERS = { "new", "", "", "", "touch", "show", "", "", "timer",
            "yes", "no", "pick", "hide" };

    /**
     * Sprite name to image slot; slot() uses it to resolve names in frames, sets and pairs.
     */
    final Map<String, Integer> sprites = new HashMap<String, Integer>();
    /**
     * Each entry also becomes one whole-image sprite record in the pack and one PNG named after
     * its slot.
     */
    final List<int[]> images = new ArrayList<int[]>(); // slot, w, h, argb
    /**
     * Composite name to its index in compList, in order of appearance; frames() turns "*name" into
     * a reference to that index.
     */
    final Map<String, Integer> comps = new HashMap<String, Integer>();
    final List<int[]> compList = new ArrayList<int[]>();
    /**
     * Animation name to the index shared by animFlags and animSets; that index is also what
     * anims0, anims1 and key lines store.
     */
    final Map<String, Integer> anims = new HashMap<String, Integer>();
    final List<Integer> animFlags = new ArrayList<Integer>();
    final List<List<int[]>> animSets = new ArrayList<List<int[]>>();
    /**
     * Keyed by set number; pack needs every number from 0 up to the highest one.
     */
    final Map<Integer, Object[]> sets = new HashMap<Integer, Object[]>(); // short[] ids, int[] frames
    /**
     * Keyed by string index; pack writes the gaps as "-".
     */
    final Map<Integer, String> strings = new HashMap<Integer, String>();
    final List<Integer> global = new ArrayList<Integer>();
    /**
     * Keyed by level number; pack needs every number from 0 up to the highest one.
     */
    final Map<Integer, Level> levels = new HashMap<Integer, Level>();
    /**
     * Receives "default"-prefixed directives and any directive before the first level line.
     */
    final Level defaults = new Level();

    /**
     * Null arrays mean "use the defaults" at write time. msgs and cmds run in parallel: index 0 is
     * the level's own script, index k from 1 up is object k. keys maps a map character to tile,
     * anims0 position plus one, and object index.
     */
    static final class Level {
        String caption = "";
        byte[] data;
        int[] masks;
        short[] pairs;
        byte[] anims0;
        byte[] anims1;
        final List<List<String>> msgs = new ArrayList<List<String>>();
        final List<List<Integer>> cmds = new ArrayList<List<Integer>>();
        final List<String> map = new ArrayList<String>();
        final Map<Character, int[]> keys = new HashMap<Character, int[]>(); // tile, obj, script
    }

    public static void main(String[] args) throws Exception {
        PackWriter w = new PackWriter();
        w.parse(new File(args[0]));
        File out = new File(args[1]);
        // Creates the output directory, and any missing parents, before the pack and images are
        // written into it.
        out.mkdirs();
        FileOutputStream fo = new FileOutputStream(new File(out, "p7.png"));
        fo.write(w.pack());
        fo.close();
        // Every pixel gets the one ARGB value; "clear" produced 0, a fully transparent image.
        for (int[] im : w.images) {
            BufferedImage bi = new BufferedImage(im[1], im[2], BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < im[2]; y++) {
                for (int x = 0; x < im[1]; x++) {
                    bi.setRGB(x, y, im[3]);
                }
            }
            // Named by slot number, so two images with the same slot write the same file.
            ImageIO.write(bi, "png", new File(out, im[0] + ".png"));
        }
    }

    // ---------------------------------------------------------------- parsing

    void parse(File f) throws Exception {
        // Every line is read up front because str, m and map blocks advance i themselves to
        // consume lines up to "end".
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        List<String> lines = new ArrayList<String>();
        for (String s; (s = in.readLine()) != null;) {
            lines.add(s);
        }
        in.close();
        Level lv = defaults;
        // Index into lv.msgs and lv.cmds that m, mrep and c lines go to; 0 is the level script.
        int script = 0;
        // The frame-set list of the latest anim line, which fs lines append to.
        List<int[]> anim = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            // Remembers the level in use so that it can be restored once a "default" directive is
            // done.
            Level cur = lv;
            if (line.startsWith("default ")) {
                lv = defaults; // "default <directive>": the directive applies to every level
                // Drops the eight characters of "default " and handles the rest as an ordinary
                // directive.
                line = line.substring(8).trim();
            }
            String[] t = line.split("\\s+");
            String op = t[0];
            // The line after its directive word, kept whole for free text such as captions and
            // messages.
            String rest = line.length() > op.length() ? line.substring(op.length()).trim() : "";
            try {
                if (op.equals("image")) {
                    int slot = num(t[1]);
                    sprites.put(t[2], slot);
                    // Hex RGB gets an opaque alpha byte: "ff0000" becomes 0xFFFF0000.
                    int argb = t[5].equals("clear") ? 0 : 0xFF000000 | Integer.parseInt(t[5], 16);
                    images.add(new int[] { slot, num(t[3]), num(t[4]), argb });
                } else if (op.equals("comp")) {
                    comps.put(t[1], compList.size());
                    compList.add(frames(t, 2));
                } else if (op.equals("anim")) {
                    anims.put(t[1], animFlags.size());
                    // Five fields are ORed at bits 0, 4, 10, 16 and 24: "1 2 3 4 5" gives
                    // 0x05040C21. Values are not masked, so one too wide for its field runs into
                    // the next.
                    animFlags.add(num(t[2]) | num(t[3]) << 4 | num(t[4]) << 10 | num(t[5]) << 16
                            | num(t[6]) << 24);
                    animSets.add(anim = new ArrayList<int[]>());
                } else if (op.equals("fs")) {
                    anim.add(frames(t, 1));
                } else if (op.equals("set")) {
                    // "-" means no ids; the empty array is then stored as null.
                    String[] ids = t[2].equals("-") ? new String[0] : t[2].split(",");
                    short[] s = new short[ids.length];
                    for (int k = 0; k < s.length; k++) {
                        s[k] = (short) slot(ids[k]);
                    }
                    sets.put(num(t[1]), new Object[] { s.length == 0 ? null : s, frames(t, 3) });
                } else if (op.equals("str")) {
                    String idx = t[1];
                    // Text after the index; if none, the following trimmed lines up to "end" are
                    // joined with newlines.
                    String text = rest.substring(idx.length()).trim();
                    if (text.length() == 0) {
                        StringBuilder b = new StringBuilder();
                        while (!lines.get(++i).trim().equals("end")) {
                            b.append(b.length() > 0 ? "\n" : "").append(lines.get(i).trim());
                        }
                        text = b.toString();
                    }
                    strings.put(num(idx), unescape(text));
                } else if (op.equals("global")) {
                    global.add(command(rest));
                } else if (op.equals("level")) {
                    // A new level gets script 0 at once, so m and c lines right after it go to the
                    // level script.
                    lv = new Level();
                    lv.caption = rest.substring(t[1].length()).trim();
                    levels.put(num(t[1]), lv);
                    script = 0;
                    lv.msgs.add(new ArrayList<String>());
                    lv.cmds.add(new ArrayList<Integer>());
                } else if (op.equals("copy")) {
                    // copy <level>: start from everything an earlier level holds (caption aside)
                    Level src = levels.get(num(t[1]));
                    // Arrays are shared, not copied; the directives that set them always assign
                    // fresh arrays, so the source level is left as it was.
                    lv.data = src.data;
                    lv.masks = src.masks;
                    lv.pairs = src.pairs;
                    lv.anims0 = src.anims0;
                    lv.anims1 = src.anims1;
                    // Message and command lists are copied per script so that later m and c lines
                    // change only this level.
                    lv.msgs.clear();
                    lv.cmds.clear();
                    for (int k = 0; k < src.msgs.size(); k++) {
                        lv.msgs.add(new ArrayList<String>(src.msgs.get(k)));
                        lv.cmds.add(new ArrayList<Integer>(src.cmds.get(k)));
                    }
                    // Map rows are appended after any rows already in this level, and copied keys
                    // replace same-character keys.
                    lv.map.addAll(src.map);
                    lv.keys.putAll(src.keys);
                    // Further m and c lines continue the source's last object until an obj line.
                    script = lv.msgs.size() - 1;
                } else if (op.equals("data")) {
                    lv.data = new byte[12];
                    for (int k = 0; k < 12; k++) {
                        // Twelve values, each cast to byte, so only the low eight bits are kept.
                        lv.data[k] = (byte) num(t[k + 1]);
                    }
                } else if (op.equals("masks")) {
                    lv.masks = new int[5];
                    for (int k = 0; k < 5; k++) {
                        lv.masks[k] = num(t[k + 1]);
                    }
                } else if (op.equals("pairs")) {
                    // Each "sprite:value" token gives two shorts, slot then value: "3:7" gives {3,
                    // 7}.
                    lv.pairs = new short[(t.length - 1) * 2];
                    for (int k = 1; k < t.length; k++) {
                        String[] p = t[k].split(":");
                        lv.pairs[2 * k - 2] = (short) slot(p[0]);
                        lv.pairs[2 * k - 1] = (short) num(p[1]);
                    }
                } else if (op.equals("anims0") || op.equals("anims1")) {
                    byte[] b = new byte[t.length - 1];
                    // A lone "-" gives an empty list, which is written as is instead of falling
                    // back to the defaults.
                    if (t.length == 2 && t[1].equals("-")) {
                        b = new byte[0];
                    }
                    for (int k = 0; k < b.length; k++) {
                        b[k] = (byte) animId(t[k + 1]);
                    }
                    if (op.equals("anims0")) {
                        lv.anims0 = b;
                    } else {
                        lv.anims1 = b;
                    }
                } else if (op.equals("obj")) {
                    script = num(t[1]);
                    // Objects must count up from 1: after a level line msgs has size 1, so the
                    // first obj must be 1. A number equal to the size adds an object.
                    if (script < 1 || script > lv.msgs.size()) {
                        throw new IllegalArgumentException("objects must be numbered 1, 2, 3...");
                    }
                    if (script == lv.msgs.size()) {
                        lv.msgs.add(new ArrayList<String>());
                        lv.cmds.add(new ArrayList<Integer>());
                    } else { // redefines an object taken over by copy
                        lv.msgs.get(script).clear();
                        lv.cmds.get(script).clear();
                    }
                } else if (op.equals("m")) {
                    String text = rest;
                    if (text.length() == 0) {
                        StringBuilder b = new StringBuilder();
                        while (!lines.get(++i).trim().equals("end")) {
                            b.append(b.length() > 0 ? "\n" : "").append(lines.get(i).trim());
                        }
                        text = b.toString();
                    }
                    lv.msgs.get(script).add(unescape(text));
                } else if (op.equals("mrep")) {
                    // "mrep n text" adds the same message n times.
                    String text = unescape(rest.substring(t[1].length()).trim());
                    for (int k = num(t[1]); k > 0; k--) {
                        lv.msgs.get(script).add(text);
                    }
                } else if (op.equals("c")) {
                    lv.cmds.get(script).add(command(rest));
                } else if (op.equals("map")) {
                    while (!lines.get(++i).trim().equals("end")) {
                        lv.map.add(lines.get(i).trim());
                    }
                } else if (op.equals("key")) {
                    // The animation is stored as its position in anims0 plus one, looked up when
                    // this line is parsed, so the level's or the default anims0 must come earlier;
                    // "-" gives 0.
                    lv.keys.put(t[1].charAt(0), new int[] { num(t[2]),
                            t[3].equals("-") ? 0 : indexOf(lv, animId(t[3])) + 1, num(t[4]) });
                } else {
                    throw new IllegalArgumentException("unknown directive");
                }
            } catch (RuntimeException e) {
                // Any failure is reported with the 1-based line number and the directive's text.
                throw new IllegalArgumentException("p7.txt line " + (i + 1) + ": " + line + ": " + e, e);
            }
            // Puts back the level that was in use before a "default" prefix.
            if (lv == defaults && cur != defaults) {
                lv = cur;
            }
        }
    }

    /** Index of an animation in the level's (or the default) anims0 list. */
    int indexOf(Level lv, int anim) {
        // Searches the level's own anims0 if it has one, else the default list.
        byte[] a = lv.anims0 != null ? lv.anims0 : defaults.anims0;
        for (int k = 0; k < a.length; k++) {
            if (a[k] == anim) {
                return k;
            }
        }
        throw new IllegalArgumentException("animation not in anims0");
    }

    static int num(String s) {
        // A "0x" value is parsed as a long and cast, so 0xFF000000 becomes -16777216; other text
        // is decimal.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static String unescape(String s) {
        // Only the two-character sequence backslash-n is turned into a newline.
        return s.replace("\\n", "\n");
    }

    int slot(String s) {
        Integer v = sprites.get(s);
        // A known sprite name gives its slot; anything else must be a number.
        return v != null ? v.intValue() : num(s);
    }

    /**
     * Unlike slot(), there is no numeric fallback: an unknown name throws.
     */
    int animId(String s) {
        Integer v = anims.get(s);
        if (v == null) {
            throw new IllegalArgumentException("no animation " + s);
        }
        return v.intValue();
    }

    /** Frame words: sprite, sprite@dx,dy (a part word) or *comp (a composite reference). */
    int[] frames(String[] t, int from) {
        int[] r = new int[t.length - from];
        for (int k = from; k < t.length; k++) {
            String s = t[k];
            if (s.startsWith("*")) {
                Integer c = comps.get(s.substring(1));
                if (c == null) {
                    throw new IllegalArgumentException("no composite " + s);
                }
                // The top bit marks a composite reference; the low bits hold the composite's
                // index.
                r[k - from] = 0x80000000 | c.intValue();
                continue;
            }
            int dx = 0, dy = 0, at = s.indexOf('@');
            if (at >= 0) {
                String[] d = s.substring(at + 1).split(",");
                dx = num(d[0]);
                dy = num(d[1]);
                s = s.substring(0, at);
            }
            // Slot from bit 20, dx+512 in bits 10 to 19, dy+512 in bits 0 to 9, so offsets from
            // -512 to 511 fit: "5@-2,3" gives 5<<20 | 510<<10 | 515.
            r[k - from] = slot(s) << 20 | (dx + 512) << 10 | (dy + 512);
        }
        return r;
    }

    /** One script command: [trigger] [if sub=N|obj=N] action args (pack.md section 5). */
    static int command(String text) {
        String[] t = text.trim().split("\\s+");
        int i = 0, kind = -1;
        // A trigger named in TRIGGERS gives its index; otherwise the first word is read as a
        // number.
        for (int k = 0; k < TRIGGERS.length; k++) {
            if (TRIGGERS[k].equals(t[0])) {
                kind = k;
            }
        }
        if (kind < 0) {
            kind = num(t[0]);
        }
        i++;
        int cond = 0;
        if (t[i].equals("if")) {
            String[] c = t[i + 1].split("=");
            // Bit 3 of the four-bit condition selects obj instead of sub: "if obj=2" gives 10.
            cond = (c[0].equals("obj") ? 8 : 0) | num(c[1]);
            i += 2;
        }
        String a = t[i++];
        // Every word after the action is numeric; each action packs its own count of them into
        // arg.
        int[] p = new int[t.length - i];
        for (int k = 0; k < p.length; k++) {
            p[k] = num(t[i + k]);
        }
        int act, arg;
        if (a.equals("say")) {
            act = 0;
            arg = p[0] << 2 | (p.length > 1 ? p[1] : 0);
        } else if (a.equals("goto")) {
            act = 1;
            arg = p[0] << 14 | p[1] << 8 | p[2] << 2 | p[3];
        } else if (a.equals("value")) {
            act = 2;
            arg = p[0];
        } else if (a.equals("cache")) {
            act = 3;
            arg = p[0] << 12 | p[1] << 4 | p[2];
        } else if (a.equals("ui")) {
            act = 4;
            arg = p[0];
        } else if (a.equals("meet")) {
            act = 5;
            arg = p[0] << 14 | p[1] << 8 | p[2] << 4 | p[3] << 2 | p[4];
        } else if (a.equals("obstacle")) {
            act = 8;
            arg = p[0] << 10 | p[1] << 5 | p[2];
        } else if (a.equals("save")) {
            act = 9;
            arg = 0;
        } else if (a.equals("flag")) {
            act = 10;
            arg = p[0] << 1 | p[1];
        } else if (a.equals("confirm") || a.equals("menu")) {
            act = a.equals("confirm") ? 11 : 12;
            arg = p[0] << 14 | p[1] << 8 | p[2];
        } else if (a.equals("setcell")) {
            act = 14;
            arg = p[0] << 14 | p[1] << 8 | p[2] << 6 | p[3];
        } else {
            throw new IllegalArgumentException("unknown action " + a);
        }
        // Trigger in bits 28 to 31, condition 24 to 27, action 20 to 23, argument in the low 20
        // bits: "touch say 3" gives 0x4000000C.
        return kind << 28 | cond << 24 | act << 20 | (arg & 0xFFFFF);
    }

    // ---------------------------------------------------------------- writing

    static int[] ints(List<Integer> l) {
        int[] r = new int[l.size()];
        for (int k = 0; k < r.length; k++) {
            r[k] = l.get(k).intValue();
        }
        // An empty list becomes null, which is what the pack holds for an empty array.
        return r.length == 0 ? null : r;
    }

    byte[] pack() throws Exception {
        int setCount = 0, levelCount = 0;
        for (Integer k : sets.keySet()) {
            setCount = Math.max(setCount, k.intValue() + 1);
        }
        for (Integer k : levels.keySet()) {
            levelCount = Math.max(levelCount, k.intValue() + 1);
        }
        // Everything after the six index tables goes into body; offsets are made absolute below.
        int base = 4 + 6 * 2 + 4 * (images.size() + setCount + levelCount);
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bb);
        body.writeUTF("");
        int strCount = 0;
        for (Integer k : strings.keySet()) {
            strCount = Math.max(strCount, k.intValue() + 1);
        }
        String[] str = new String[strCount];
        for (int k = 0; k < strCount; k++) {
            // Indices with no str line are written as "-".
            str[k] = strings.containsKey(k) ? strings.get(k) : "-";
        }
        PetCanvas.writeArray(body, str, 0);
        PetCanvas.writeArray(body, ints(global), 1);
        // sprites: one per image, covering the whole image
        int spriteCount = 0;
        for (int[] im : images) {
            spriteCount = Math.max(spriteCount, im[0] + 1);
        }
        int[] sd = new int[spriteCount * 2];
        for (int[] im : images) {
            // Each sprite takes two ints: slot<<24 | 2048<<12 | 2048, then width<<12 | height.
            // Slots with no image stay as two zero ints.
            sd[2 * im[0]] = im[0] << 24 | 2048 << 12 | 2048;
            sd[2 * im[0] + 1] = im[1] << 12 | im[2];
        }
        body.writeShort(spriteCount);
        for (int v : sd) {
            body.writeInt(v);
        }
        body.writeShort(compList.size());
        for (int[] c : compList) {
            PetCanvas.writeArray(body, c, 1);
        }
        body.writeByte(animFlags.size());
        for (int k = 0; k < animFlags.size(); k++) {
            body.writeInt(animFlags.get(k).intValue());
            body.writeByte(animSets.get(k).size());
            for (int[] fs : animSets.get(k)) {
                PetCanvas.writeArray(body, fs, 1);
            }
        }
        int[] setOffsets = new int[setCount];
        for (int k = 0; k < setCount; k++) {
            Object[] s = sets.get(k);
            if (s == null) {
                throw new IllegalArgumentException("sprite set " + k + " missing");
            }
            // The offset is absolute: base plus the body's length before this set is written.
            setOffsets[k] = base + body.size();
            PetCanvas.writeArray(body, s[0], 2);
            PetCanvas.writeArray(body, s[1], 1);
        }
        int[] levelOffsets = new int[levelCount];
        for (int k = 0; k < levelCount; k++) {
            Level lv = levels.get(k);
            if (lv == null) {
                throw new IllegalArgumentException("level " + k + " missing");
            }
            levelOffsets[k] = base + body.size();
            writeLevel(body, lv, k);
        }
        int[] imageTable = new int[images.size()];
        for (int k = 0; k < imageTable.length; k++) {
            imageTable[k] = images.get(k)[0];
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        int size = base + body.size();
        // The top byte holds 6 and the low bits the total size, which must stay at most 0x7FFFFF.
        out.writeInt(6 << 24 | size);
        // Three empty tables come before the image, set and level tables.
        PetCanvas.writeArray(out, null, 1);
        PetCanvas.writeArray(out, null, 1);
        PetCanvas.writeArray(out, null, 1);
        PetCanvas.writeArray(out, imageTable, 1);
        PetCanvas.writeArray(out, setOffsets, 1);
        PetCanvas.writeArray(out, levelOffsets, 1);
        out.write(bb.toByteArray());
        // Fails when base did not match the table bytes or the pack is too large for its size
        // field.
        if (all.size() != size || size > 0x7FFFFF) {
            throw new IllegalStateException("pack size " + all.size() + " != " + size);
        }
        return all.toByteArray();
    }

    void writeLevel(DataOutputStream out, Level lv, int id) throws Exception {
        out.writeUTF(lv.caption);
        PetCanvas.writeArray(out, null, 2);
        // The level script goes first and is written without the non-empty check that objects get.
        String[] m0 = lv.msgs.get(0).toArray(new String[0]);
        PetCanvas.writeArray(out, m0.length == 0 ? null : m0, 0);
        PetCanvas.writeArray(out, ints(lv.cmds.get(0)), 1);
        out.write(lv.data != null ? lv.data : defaults.data);
        for (int v : lv.masks != null ? lv.masks : defaults.masks) {
            out.writeInt(v);
        }
        short[] pairs = lv.pairs != null ? lv.pairs : defaults.pairs;
        out.writeShort(pairs.length / 2);
        for (short v : pairs) {
            out.writeShort(v);
        }
        PetCanvas.writeArray(out, lv.anims0 != null ? lv.anims0 : defaults.anims0, 3);
        PetCanvas.writeArray(out, lv.anims1 != null ? lv.anims1 : defaults.anims1, 3);
        // Object count, leaving out script 0.
        out.writeShort(lv.msgs.size() - 1);
        for (int k = 1; k < lv.msgs.size(); k++) {
            String[] m = lv.msgs.get(k).toArray(new String[0]);
            if (lv.cmds.get(k).isEmpty()) {
                throw new IllegalArgumentException("level " + id + " object " + k + " has no commands");
            }
            PetCanvas.writeArray(out, m.length == 0 ? null : m, 0);
            PetCanvas.writeArray(out, ints(lv.cmds.get(k)), 1);
        }
        // Width comes from the first row; every row must match it, with 1 to 127 columns and at
        // most 127 rows.
        int rows = lv.map.size(), cols = rows == 0 ? 0 : lv.map.get(0).length();
        if (cols < 1 || cols > 127 || rows > 127) {
            throw new IllegalArgumentException("level " + id + ": bad map size");
        }
        out.writeByte(cols);
        out.writeByte(rows);
        for (String row : lv.map) {
            if (row.length() != cols) {
                throw new IllegalArgumentException("level " + id + ": ragged map row " + row);
            }
            for (int x = 0; x < cols; x++) {
                // A level key wins over a default key for the same character.
                int[] key = lv.keys.get(row.charAt(x));
                if (key == null) {
                    key = defaults.keys.get(row.charAt(x));
                }
                if (key == null) {
                    throw new IllegalArgumentException("level " + id + ": no key for " + row.charAt(x));
                }
                if (key[2] >= lv.msgs.size()) {
                    throw new IllegalArgumentException("level " + id + ": no object " + key[2]);
                }
                // tile | anim<<8 | object<<20: tile 3, anim 2, object 1 gives 1049091.
                out.writeInt(key[0] | key[1] << 8 | key[2] << 20);
            }
        }
    }
}
