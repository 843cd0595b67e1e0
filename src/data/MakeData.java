import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given as the first argument: placeholder art as
 * plain coloured PNGs and one 8-bit BMP, a silent MIDI, and res.bin with the files it names. Run
 * by the build before the resources are packed, so no binary is committed.
 */
public class MakeData {
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        splash("monternet.png", 0x2060c0);
        splash("netwalk.png", 0x20a040);
        splash("SplashPub.png", 0xc06020);
        sounds();
        sprites();
        anims();
        states();
        texts();
        units();
        persons();
        level();
        DataOutputStream d = file("res.bin");
        String[] names = { "/sprites.bin", "/anims.bin", "/states.bin", "/units.bin", "/texts.bin",
                "/persons.bin", "/level.bin" };
        d.writeShort(names.length);
        for (String n : names) {
            d.writeUTF(n);
            d.writeInt(0);
        }
        d.close();
    }

    static DataOutputStream file(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    static void splash(String name, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 160, 100);
        g.setColor(Color.WHITE);
        g.drawRect(4, 4, 151, 91);
        ImageIO.write(img, "png", new File(out, name));
    }

    /** Sounds.bin counts one more than its entries; 17 silent players, each loaded on first play. */
    static void sounds() throws IOException {
        DataOutputStream d = file("Sounds.bin");
        d.writeShort(18);
        for (int i = 0; i < 17; i++) {
            d.writeUTF("silence.mid");
            d.writeBoolean(true);
        }
        d.close();
        d = file("silence.mid");
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(5);
        d.write(new byte[] { 0x60, (byte) 0xff, 0x2f, 0 });
        d.write(0);
        d.close();
    }

    // ------------------------------------------------------------------ sprites

    /** One sprite set: its entries side by side in one image. */
    static class SpriteSet {
        BufferedImage img = new BufferedImage(2048, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        List<int[]> rects = new ArrayList<>();
        int x;

        /** Adds an entry of w x h anchored at ax, ay and returns the area to draw it in. */
        Graphics2D add(int w, int h, int ax, int ay) {
            rects.add(new int[] { x, 0, w, h, ax, ay });
            Graphics2D e = (Graphics2D) g.create(x, 0, w, h);
            x += w;
            return e;
        }

        void box(int w, int h, int ax, int ay, int rgb) {
            Graphics2D e = add(w, h, ax, ay);
            e.setColor(new Color(rgb));
            e.fillRect(0, 0, w, h);
            e.setColor(new Color(rgb).darker().darker());
            e.drawRect(0, 0, w - 1, h - 1);
        }
    }

    static SpriteSet[] sets = new SpriteSet[56];

    static SpriteSet set(int i) {
        if (sets[i] == null) {
            sets[i] = new SpriteSet();
        }
        return sets[i];
    }

    static void diamond(Graphics2D g, int top, int rgb) {
        int[] xs = { 32, 63, 32, 0 };
        int[] ys = { top, top + 16, top + 32, top + 16 };
        g.setColor(new Color(rgb));
        g.fillPolygon(xs, ys, 4);
        g.setColor(new Color(rgb).darker());
        g.drawPolygon(xs, ys, 4);
    }

    static void sprites() throws IOException {
        // Set 0, the floor tiles: 0 and 1 floor, 2 a wall block.
        SpriteSet s = set(0);
        diamond(s.add(64, 32, 32, 16), 0, 0x6a8f5a);
        diamond(s.add(64, 32, 32, 16), 0, 0x7f9f6a);
        Graphics2D w = s.add(64, 48, 32, 32);
        w.setColor(new Color(0x705040));
        w.fillPolygon(new int[] { 0, 32, 32, 0 }, new int[] { 16, 32, 48, 32 }, 4);
        w.setColor(new Color(0x906050));
        w.fillPolygon(new int[] { 32, 63, 63, 32 }, new int[] { 32, 16, 32, 48 }, 4);
        diamond(w, 0, 0xb08070);
        // Set 1, the player: idle per direction (up, right, down, left), then two walk frames each.
        s = set(1);
        for (int d = 0; d < 4; d++) {
            person(s.add(20, 36, 10, 32), d, -1, 0x3050d0);
        }
        for (int d = 0; d < 4; d++) {
            for (int f = 0; f < 2; f++) {
                person(s.add(20, 36, 10, 32), d, f, 0x3050d0);
            }
        }
        // Set 2, things on the field: 0 the crate, then one colour per kind of target, then the
        // two frames of the sparkle effect.
        s = set(2);
        s.box(28, 28, 14, 24, 0xa07030);
        for (int rgb : THINGS) {
            s.box(24, 20, 12, 16, rgb);
        }
        s.box(16, 16, 8, 24, 0xffffa0);
        s.box(10, 10, 5, 30, 0xffffff);
        // The two halves of the door, then the rope's weight.
        s.box(16, 40, 16, 36, 0x8a5a2a);
        s.box(16, 40, 0, 36, 0x9a6a3a);
        s.box(12, 12, 6, 6, 0x404040);
        // Set 3, persons standing, one shirt colour each.
        s = set(3);
        for (int rgb : SHIRTS) {
            person(s.add(20, 36, 10, 32), 2, -1, rgb);
        }
        // Set 12: the tag pointer is entry 4.
        s = set(12);
        for (int i = 0; i < 5; i++) {
            Graphics2D t = s.add(10, 6, 5, 0);
            t.setColor(Color.WHITE);
            t.fillPolygon(new int[] { 0, 10, 5 }, new int[] { 0, 0, 6 }, 3);
        }
        // Set 21, icons: 5 is the use bubble, 8, 12, 31 and 41 the event kinds, 10 a clock, 15 a
        // counter, and from 16 the key hints (up, down, left, right, fire) plain, lit and dim.
        s = set(21);
        for (int i = 0; i < 42; i++) {
            int rgb = i < 16 ? 0x40a0e0 + i * 0x0a0000 : i < 31 ? (i < 21 ? 0xc0c0c0 : i < 26 ? 0xffff40 : 0x606060) : 0xe08040;
            Graphics2D t = s.add(14, 14, 7, 7);
            t.setColor(new Color(rgb));
            t.fillOval(0, 0, 14, 14);
            t.setColor(Color.BLACK);
            if (i >= 16 && i < 31) {
                int k = (i - 16) % 5;
                int[][] arrows = { { 7, 2, 12, 10, 2, 10 }, { 7, 12, 12, 4, 2, 4 }, { 2, 7, 10, 2, 10, 12 },
                        { 12, 7, 4, 2, 4, 12 } };
                if (k < 4) {
                    t.fillPolygon(new int[] { arrows[k][0], arrows[k][2], arrows[k][4] },
                            new int[] { arrows[k][1], arrows[k][3], arrows[k][5] }, 3);
                } else {
                    t.fillOval(4, 4, 6, 6);
                }
            }
        }
        // Set 32, the gauge: 0 the bar, 1 its marker, 3 the frame.
        s = set(32);
        s.box(40, 6, 0, 3, 0x808080);
        s.box(4, 12, 2, 6, 0xffff40);
        s.box(4, 4, 2, 2, 0x808080);
        s.box(12, 44, 0, 44, 0x404040);

        faces();
        DataOutputStream d = file("sprites.bin");
        DataOutputStream names = file("Images.bin");
        names.writeShort(56);
        for (int i = 0; i < 56; i++) {
            SpriteSet set = sets[i];
            if (i == 40) {
                // The portraits: two 32 x 32 faces in an 8-bit bitmap, drawn with a person's palette.
                d.writeShort(2);
                for (int k = 0; k < 2; k++) {
                    for (int v : new int[] { 32 * k, 0, 32, 32, 0, 0 }) {
                        d.writeShort(v);
                    }
                    d.writeByte(0);
                }
                d.writeShort(0);
                names.writeUTF("/faces.bmp");
                names.writeInt(1);
                continue;
            }
            d.writeShort(set == null ? 0 : set.rects.size());
            for (int k = 0; set != null && k < set.rects.size(); k++) {
                int[] r = set.rects.get(k);
                for (int v : r) {
                    d.writeShort(v);
                }
                d.writeByte(0);
            }
            d.writeShort(0);
            if (set != null) {
                ImageIO.write(set.img.getSubimage(0, 0, set.x, 64), "png", new File(out, "set" + i + ".png"));
            }
            names.writeUTF("/set" + i + ".png");
            names.writeInt(i == 0 ? 10 : 1);
        }
        d.close();
        names.close();
    }

    /**
     * Colours of things: the targets of row 9 and 12 (0 to 13), the robot plain, glad and changed
     * (14 to 16), the plant and the plant dying (17, 18), the mini games (19 to 22), summon, wait
     * round and floors (23 to 25).
     */
    static final int[] THINGS = { 0x4060a0, 0x406080, 0xc0c040, 0x8060c0, 0x808080, 0x40c0c0,
            0x2080ff, 0xc08040, 0xd02020, 0xd0a020, 0x2040d0, 0xa040a0, 0x60a060, 0x404040,
            0xb0b0d0, 0xffd040, 0x40ff40, 0x20a020, 0x806000, 0xff8080, 0x80ff80, 0x8080ff,
            0x603000, 0xff40ff, 0x40ffff, 0xe0e0e0 };
    static final int[] SHIRTS = { 0xd03030, 0x30a030, 0xd0d030, 0x707070, 0xa040c0 };

    /**
     * faces.bmp, with a full 256-colour table as the reader expects: index 0 is magenta, so transparent; 1 skin, 2 hair, 3 eyes, 4 shirt, which each
     * person's palette colours anew.
     */
    static void faces() throws IOException {
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        int[] base = { 0xff00ff, 0xf0c090, 0x603010, 0x000000, 0x3050d0 };
        for (int i = 0; i < base.length; i++) {
            r[i] = (byte) (base[i] >> 16);
            g[i] = (byte) (base[i] >> 8);
            b[i] = (byte) base[i];
        }
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 256, r, g, b));
        for (int k = 0; k < 2; k++) {
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    int dx = x - 16, dy = y - 14;
                    int c = y >= 26 ? 4 : dx * dx + dy * dy > 100 ? 0 : y < 8 + 3 * k ? 2 : 1;
                    if (c == 1 && y >= 12 && y < 15 && (x == 11 || x == 12 || x == 19 || x == 20)) {
                        c = 3;
                    }
                    img.getRaster().setSample(32 * k + x, y, 0, c);
                }
            }
        }
        ImageIO.write(img, "bmp", new File(out, "faces.bmp"));
    }

    /** A figure facing direction d (up, right, down, left); frame -1 stands, 0 and 1 step. */
    static void person(Graphics2D g, int d, int frame, int rgb) {
        g.setColor(new Color(rgb));
        g.fillRect(4, 4, 12, 20);
        g.setColor(new Color(0xf0c090));
        g.fillOval(5, 0, 10, 10);
        g.setColor(Color.BLACK);
        int[][] eyes = { { 8, 1 }, { 12, 4 }, { 8, 6 }, { 4, 4 } };
        g.fillRect(eyes[d][0], eyes[d][1], 4, 3);
        g.setColor(new Color(0x303030));
        int lift = frame == -1 ? 0 : 4;
        g.fillRect(5, 24, 4, 12 - (frame == 0 ? lift : 0));
        g.fillRect(11, 24, 4, 12 - (frame == 1 ? lift : 0));
    }

    // ------------------------------------------------------------------ animations and states

    /** anims[i][direction][frame] = sprite; unused animations are empty. */
    static short[][][] anims = new short[90][][];

    static void anims() throws IOException {
        anims[0] = new short[4][1];
        anims[1] = new short[4][2];
        for (int dir = 0; dir < 4; dir++) {
            anims[0][dir][0] = (short) (1 << 8 | dir);
            anims[1][dir][0] = (short) (1 << 8 | 4 + dir * 2);
            anims[1][dir][1] = (short) (1 << 8 | 5 + dir * 2);
        }
        anims[2] = new short[][] { { 2 << 8 } };
        // 10 on: one still animation per kind of target, 30 on: per person.
        for (int k = 0; k < THINGS.length; k++) {
            anims[10 + k] = new short[][] { { (short) (2 << 8 | 1 + k) } };
        }
        for (int k = 0; k < SHIRTS.length; k++) {
            anims[60 + k] = new short[][] { { (short) (3 << 8 | k) } };
        }
        int after = 1 + THINGS.length + 2;
        anims[87] = new short[][] { { (short) (2 << 8 | after), (short) (2 << 8 | after + 1) } };
        anims[86] = new short[][] { { (short) (2 << 8 | 1 + THINGS.length), (short) (2 << 8 | 2 + THINGS.length) } };
        DataOutputStream d = file("anims.bin");
        d.writeShort(anims.length);
        for (short[][] a : anims) {
            d.writeShort(a == null ? 0 : a.length);
            for (int i = 0; a != null && i < a.length; i++) {
                d.writeShort(a[i].length);
                for (short v : a[i]) {
                    d.writeShort(v);
                }
            }
        }
        d.close();
    }

    /** Per state: how its animation runs (0 loops) and the unit flags it sets. */
    static void states() throws IOException {
        DataOutputStream d = file("states.bin");
        d.writeShort(40);
        for (int i = 0; i < 40; i++) {
            d.writeInt(0);
            d.writeInt(0);
        }
        d.close();
    }

    // ------------------------------------------------------------------ texts

    static Map<Integer, String> text = new TreeMap<>();

    /** Texts from id first on. */
    static void texts(int first, String... s) {
        for (int i = 0; i < s.length; i++) {
            text.put(first + i, s[i]);
        }
    }

    static void texts() throws IOException {
        text.put(0, "Use");
        text.put(1, "Menu");
        text.put(2, "Use");
        text.put(3, "Back");
        text.put(4, "OK");
        text.put(5, "Schedule");
        text.put(10, "No money");
        text.put(11, "You cannot pay for that.");
        text.put(12, "Down");
        text.put(13, "You are out of strength.");
        text.put(21, "Sound: on");
        text.put(22, "Sound: off");
        text.put(24, "Save");
        text.put(25, "Exit");
        text.put(26, "Game saved.");
        text.put(30, "You");
        texts(40, "Energy", "Fun", "Fitness", "Charm", "Skill", "Mail", "Cooking", "Music",
            "Art", "Logic", "Garden", "Social", "Work", "Health", "Money", "Style", "Luck", "Pets",
            "Books", "Games", "Sport", "Calm");
        // What the persons say.
        texts(113, "Hello! Nice day for a walk.", "The bus stops by the square.", "See you around.",
            "Busy day: letters everywhere.", "Take care!", "Lovely weather for a stroll.", "Just visiting!");
        texts(103, "cook", "clerk", "nurse", "farmer", "driver", "postman", "baker", "artist",
            "teacher", "guard");
        texts(62, "fair", "visit", "cooking", "work", "rest", "watch", "study", "night watch");
        texts(82, "all day", "noon", "morning", "day", "evening", "watch", "late", "night");
        text.put(180, "open");
        text.put(181, "closed");
        text.put(182, "booked");
        text.put(183, "free");
        text.put(190, "Turn: %2 (%3) %4 %5");
        text.put(191, "%12 %4 %5-%14");
        text.put(192, "Fair");
        text.put(193, "Visit of %7: %4 %5-%14");
        text.put(194, "Course in %2 with %7: %4 %5");
        text.put(195, "Work for %7, %9: %4 %5-%14");
        text.put(198, "The course is over.");
        text.put(199, "You finished your work.");
        text.put(216, "Course");
        text.put(217, "Work");
        texts(231, "", "visit", "fair", "course", "work", "", "bonus");
        texts(238, "calm", "happy", "busy", "cheerful", "tired", "cross");
        text.put(244, "man");
        text.put(245, "woman");
        text.put(120, "Your turn is booked for the next hour.");
        text.put(122, "Off it goes.");
        text.put(128, "Choose an event in the schedule first.");
        text.put(136, "Nothing is pending.");
        text.put(143, "You call for help. Someone is on the way.");
        text.put(146, "You wait for your round.");
        text.put(159, "Come back in %1 h %2 min.");
        text.put(95, "Guard");
        text.put(129, "You have nothing to send.");
        text.put(158, "What will you do?");
        texts(161, "Hide", "Nap", "Hop", "Sleep", "Wait", "Jump", "Dive", "Deliver", "Car",
            "Bus", "Boat", "Desk", "Post");
        text.put(174, "Read");
        text.put(175, "Play");
        text.put(176, "Train");
        text.put(160, "Menu");
        text.put(184, "Clock: 12 h");
        text.put(185, "Clock: 24 h");
        int n = 256;
        DataOutputStream d = file("texts.bin");
        d.writeShort(n);
        for (int i = 0; i < n; i++) {
            d.writeUTF(text.getOrDefault(i, ""));
        }
        d.close();
    }

    // ------------------------------------------------------------------ unit definitions

    static ByteArrayOutputStream defBytes = new ByteArrayOutputStream();
    static DataOutputStream defs = new DataOutputStream(defBytes);
    static int defCount;

    /** World units: a tile is 65536, a pixel 2048; sizes below are given in pixels. */
    static final int PIXEL = 11;

    /** Starts a definition; its fields follow through the tag writers, count given here. */
    static int def(int group, int health, int flags, int defaultFlags, int shape, int radius,
            int halfHeight, int fields) throws IOException {
        defs.writeInt(group);
        defs.writeInt(-1);
        defs.writeShort(health);
        defs.writeInt(flags);
        defs.writeInt(defaultFlags);
        defs.writeInt(shape);
        defs.writeInt(radius << PIXEL);
        defs.writeInt(halfHeight << PIXEL);
        defs.writeShort(fields);
        return defCount++;
    }

    /** Tag 0, animation: draw layer, definition layer sprite, rows of state, animation, ms. */
    static void anim(int sub, int layer, int... ranges) throws IOException {
        defs.writeByte(0);
        defs.writeInt(sub);
        defs.writeShort(layer);
        defs.writeShort(ranges.length / 3);
        for (int v : ranges) {
            defs.writeInt(v);
        }
    }

    static void tag(int t) throws IOException {
        defs.writeByte(t);
    }

    /** Tag 3, speed in pixels a second. */
    static void speed(int v) throws IOException {
        defs.writeByte(3);
        defs.writeInt(v << PIXEL);
    }

    /** Tag 4: the seven stats (name text, attr2, -, change2, cost, game ms, real ms), then args. */
    static void stats(int[] stats, int... args) throws IOException {
        defs.writeByte(4);
        for (int v : stats) {
            defs.writeInt(v);
        }
        defs.writeShort(args.length / 2);
        for (int v : args) {
            defs.writeInt(v);
        }
    }

    /** A target of one group, drawn as thing k, with stats and activity args when given. */
    static int target(int group, int k, int[] stats, int... args) throws IOException {
        int id = def(group, 10, 0, 0, 0, 12, 12, stats == null ? 1 : 2);
        anim(2, -1, 1, 10 + k, 1000);
        if (stats != null) {
            stats(stats, args);
        }
        return id;
    }

    /** A person to talk to, of one group, drawn with a person's animation; it blocks the way. */
    static int talker(int group, int anim) throws IOException {
        int id = def(group, 10, 0, 0, 0, 10, 10, 2);
        anim(2, -1, 1, anim, 1000);
        tag(1);
        return id;
    }

    static final int MIN = 60000;
    static int PLAYER, CRATE, HIDE, HIDE81, HOP, SLEEP, WAIT, JUMP, JUMP41, DELIVER, RIDE, RIDE11,
            RIDE13, CHOICE, DISPATCH, BUSY, TALK23, TALK24, TALK25, PATROL, GUARD, DOOR, ROBOT, ROBOT2, PLANT,
            ROLL, ROLLBACK, BALANCE, ROPE, SUMMON, WAITROUND, FLOORS;

    static void units() throws IOException {
        PLAYER = def(35, 100, 0, 0, 0, 8, 8, 5);
        // Every state the player takes has a row, so a new state restarts its frames: idle, but
        // walking for walk (2), the roll (18) and the swing (21).
        int[] rows = new int[40 * 3];
        for (int st = 1; st < 40; st++) {
            boolean walk = st == 2 || st == 18 || st == 21;
            rows[3 * st] = st;
            rows[3 * st + 1] = walk ? 1 : 0;
            rows[3 * st + 2] = walk ? 400 : 1000;
        }
        anim(2, -1, java.util.Arrays.copyOfRange(rows, 3, rows.length));
        tag(1);
        tag(2);
        speed(96);
        // The player carries item 5.
        tag(8);
        for (int v : new int[] { 5, -1, -1, -1 }) {
            defs.writeInt(v);
        }
        CRATE = def(1, 10, 0, 0, 0, 14, 14, 2);
        anim(2, -1, 1, 2, 1000);
        tag(1);
        HIDE = target(4, 0, new int[] { 161, 3, 0, 2, 0, 30 * MIN, 2000 }, 1, 5);
        HIDE81 = target(81, 1, new int[] { 162, 3, 0, 1, 0, 20 * MIN, 2000 }, 1, 3);
        HOP = target(5, 2, new int[] { 163, 0, 0, -5, 5, 15 * MIN, 2000 }, 2, 4);
        SLEEP = target(6, 3, new int[] { 164, 0, 0, 0, 0, 0, 3000 }, 0, 50);
        WAIT = target(7, 4, new int[] { 165, 0, 0, 0, 0, 60 * MIN, 2000 }, 4, 1);
        JUMP = target(8, 5, new int[] { 166, 0, 0, -10, 10, 20 * MIN, 2000 }, 2, 6);
        JUMP41 = target(41, 6, new int[] { 167, 0, 0, -10, 10, 20 * MIN, 2000 }, 1, 6);
        DELIVER = target(9, 7, new int[] { 168, 0, 0, -5, 0, 45 * MIN, 2000 }, 4, 3);
        RIDE = target(10, 8, new int[] { 169, 0, 0, 0, 20, 10 * MIN, 0 });
        RIDE11 = target(11, 9, new int[] { 170, 0, 0, 0, 30, 10 * MIN, 0 });
        RIDE13 = target(13, 10, new int[] { 171, 0, 0, 0, 40, 10 * MIN, 0 });
        CHOICE = target(90, 11, new int[] { 172, 0, 0, -5, 5, 30 * MIN, 2000 }, 3, 3, 1, 3, 2, 3);
        DISPATCH = target(47, 12, new int[] { 173, 0, 0, 0, 0, 30 * MIN, 2000 }, 5, 1);
        BUSY = target(44, 13, null);
        TALK23 = talker(23, 60);
        TALK24 = talker(24, 61);
        TALK25 = talker(25, 64);
        // The units that act on their own.
        PATROL = def(60, 10, 0, 0, 0, 10, 10, 3);
        anim(2, -1, 1, 62, 1000);
        speed(48);
        defs.writeByte(5);
        defs.writeInt(0);
        GUARD = def(61, 10, 0, 0, 0, 12, 12, 2);
        anim(2, -1, 1, 63, 1000, 17, 63, 1000);
        defs.writeByte(6);
        defs.writeInt(5);
        DOOR = def(62, 10, 0, 0, 0, 16, 16, 1);
        defs.writeByte(9);
        for (int v : new int[] { 24 << PIXEL, 0, 87 }) {
            defs.writeInt(v);
        }
        ROBOT = def(63, 10, 0, 0, 0, 10, 10, 2);
        anim(2, -1, 1, 24, 1000, 2, 24, 1000, 3, 25, 1000);
        speed(64);
        ROBOT2 = def(63, 10, 0, 0, 0, 10, 10, 2);
        anim(2, -1, 1, 26, 1000, 2, 26, 1000);
        speed(64);
        PLANT = def(64, 10, 0, 0, 0, 10, 10, 1);
        anim(2, -1, 1, 27, 1000, 23, 28, 1000);
        ROLL = target(36, 19, null);
        ROLLBACK = target(37, 20, null);
        BALANCE = target(38, 21, null);
        ROPE = def(39, 10, 0, 0, 0, 12, 12, 2);
        anim(1, -1, 1, 32, 1000);
        tag(7);
        defs.writeInt(64 << PIXEL);
        defs.writeInt(0x8b4513);
        defs.writeShort(2 << 8 | 1 + THINGS.length + 4);
        SUMMON = target(40, 23, null);
        WAITROUND = target(54, 24, null);
        FLOORS = def(55, 10, 0, 0x0200, 0, 12, 12, 1);
        anim(2, -1, 1, 35, 1000);
        DataOutputStream d = file("units.bin");
        // The item table: item ids by slot.
        writeInts(d, new int[] { 5 });
        d.writeShort(defCount);
        d.write(defBytes.toByteArray());
        d.close();
    }

    // ------------------------------------------------------------------ persons

    /**
     * Per person: name, label, record (0 locked, 1 sex, 2 job, 3 mood, 4 group, 5 reward, 6 unit
     * definition and 7, 8 its tile when an event places it, 19 age), sprites (portrait, palette,
     * on the field) and the text ids of what it says. Then the palettes. Person 0 is nobody.
     */
    static void persons() throws IOException {
        DataOutputStream d = file("persons.bin");
        Object[][] ps = {
            { "", "", new int[20], new int[] { -1, -1, -1 }, new int[0] },
            { "Ann", "the neighbour", rec(1, 2, 1, 23, 10, TALK23, 0, 0, 31), new int[] { 40 << 8, 0, 3 << 8 },
                new int[] { 113, 114, 115 } },
            { "Bob", "the postman", rec(0, 5, 0, 24, 10, TALK24, 0, 0, 45), new int[] { 40 << 8 | 1, 1, 3 << 8 | 1 },
                new int[] { 116, 117 } },
            { "Cid", "the walker", rec(0, 1, 2, 60, 0, PATROL, 0, 0, 52), new int[] { 40 << 8, 1, 3 << 8 | 2 },
                new int[] { 118 } },
            { "Dee", "the visitor", rec(1, 7, 3, 25, 0, TALK25, 7, 10, 28), new int[] { 40 << 8 | 1, 0, 3 << 8 | 4 },
                new int[] { 119 } },
        };
        d.writeShort(ps.length);
        for (Object[] p : ps) {
            d.writeUTF((String) p[0]);
            d.writeUTF((String) p[1]);
            writeInts(d, (int[]) p[2]);
            writeInts(d, (int[]) p[3]);
            int[] lines = (int[]) p[4];
            d.writeShort(lines.length);
            for (int v : lines) {
                d.writeShort(v);
            }
        }
        int[][] pal = { { 0xf0c090, 0x603010, 0x000000, 0xd03030 }, { 0xc09060, 0x202020, 0x000080, 0x30a030 } };
        d.writeShort(pal.length);
        for (int[] p : pal) {
            int[] full = new int[128];
            full[0] = 0xffff00ff;
            for (int i = 0; i < p.length; i++) {
                full[1 + i] = 0xff000000 | p[i];
            }
            writeInts(d, full);
        }
        d.close();
    }

    static int[] rec(int sex, int job, int mood, int group, int reward, int def, int tx, int ty, int age) {
        int[] r = new int[20];
        r[1] = sex;
        r[2] = job;
        r[3] = mood;
        r[4] = group;
        r[5] = reward;
        r[6] = def;
        r[7] = tx;
        r[8] = ty;
        r[19] = age;
        return r;
    }

    static void writeInts(DataOutputStream d, int[] v) throws IOException {
        d.writeShort(v.length);
        for (int x : v) {
            d.writeInt(x);
        }
    }

    // ------------------------------------------------------------------ the level

    static int[][] triggers;
    static final int W = 22;
    static final int H = 16;

    static void level() throws IOException {
        DataOutputStream d = file("level.bin");
        d.writeShort(W);
        d.writeShort(H);
        boolean[] solid = new boolean[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                solid[y * W + x] = x == 0 || y == 0 || x == W - 1 || y == H - 1;
            }
        }
        // A short inner wall beside the start, out from the outer wall.
        solid[W + 6] = solid[2 * W + 6] = solid[3 * W + 6] = true;
        d.writeShort(W * H);
        for (int i = 0; i < W * H; i++) {
            d.writeShort(solid[i] ? 2 : (i / W + i % W) % 2);
        }
        d.writeShort(W * H);
        for (int i = 0; i < W * H; i++) {
            d.writeByte(solid[i] ? 1 : 0);
        }
        d.writeInt(500);
        // Transport: the level offers kind A (groups 10 to 13).
        d.writeBoolean(true);
        d.writeBoolean(false);
        d.writeBoolean(false);
        d.writeBoolean(true);
        d.writeLong(8 * 3600000L);
        // Option lists: list 0 is what dialog 18 offers.
        d.writeShort(1);
        writeInts(d, new int[] { 174, 175, 176 });
        List<byte[]> us = new ArrayList<>();
        us.add(unit(PLAYER, 4, 4, 2, -1, null, null));
        us.add(unit(CRATE, 7, 7, 0, -1, null, null));
        // Row 9 and row 12: one target of each kind of interaction.
        int[] box = { -24, -24, 24, 24 };
        us.add(unit(HIDE, 2, 9, 0, -1, null, box));
        us.add(unit(HIDE81, 4, 9, 0, -1, null, null));
        us.add(unit(HOP, 6, 9, 0, -1, null, null));
        us.add(unit(SLEEP, 8, 9, 0, -1, null, null));
        us.add(unit(WAIT, 10, 9, 0, -1, null, null));
        us.add(unit(JUMP, 12, 9, 0, -1, new int[][] { { 1, 12, 11, 0 } }, null));
        us.add(unit(JUMP41, 14, 9, 0, -1, null, null));
        us.add(unit(DELIVER, 16, 9, 2, -1, new int[][] { { 1, 16, 10, -1 }, { 1, 17, 10, -1 } }, null));
        us.add(unit(RIDE, 2, 12, 0, -1, new int[][] { { 1, 2, 13, 0 }, { 1, 3, 13, 0 } }, null));
        us.add(unit(RIDE11, 5, 12, 0, -1, new int[][] { { 1, 5, 13, 0 }, { 1, 6, 13, 0 } }, null));
        us.add(unit(RIDE13, 8, 12, 0, -1, new int[][] { { 1, 8, 13, 0 }, { 1, 9, 13, 0 }, { 1, 9, 14, 0 } }, null));
        us.add(unit(CHOICE, 11, 12, 0, -1, new int[][] { { 1, 11, 14, -1 } }, box));
        us.add(unit(DISPATCH, 13, 12, 0, -1, new int[][] { { 1, 13, 13, -1 } }, null));
        us.add(unit(BUSY, 15, 12, 0, -1, null, null));
        us.add(unit(TALK23, 17, 12, 2, 1, null, null));
        us.add(unit(TALK24, 19, 12, 2, 2, null, null));
        // Up right: the units that act on their own, and the mini games.
        us.add(unit(PATROL, 12, 4, 0, -1, new int[][] { { 1, 16, 4, 2 }, { 1, 12, 6, -1 },
            { 1, 18, 6, 4 }, { -1, 20, 7, -1 } }, null));
        us.add(unit(GUARD, 17, 7, 2, -1, null, null));
        int door = us.size();
        us.add(unit(DOOR, 14, 14, 0, -1, null, null));
        int robot = us.size();
        us.add(unit(ROBOT, 20, 4, 4, -1, null, null));
        int plant = us.size();
        us.add(unit(PLANT, 20, 2, 0, -1, null, null));
        us.add(unit(ROLL, 9, 3, 0, -1, new int[][] { { 1, 11, 3, -1 } }, null));
        us.add(unit(ROLLBACK, 9, 5, 0, -1, new int[][] { { 1, 11, 5, -1 } }, null));
        us.add(unit(BALANCE, 13, 2, 0, -1, new int[][] { { 1, 18, 2, -1 } }, null));
        us.add(unit(ROPE, 14, 5, 0, -1, new int[][] { { 1, 18, 5, -1 } }, null));
        us.add(unit(SUMMON, 9, 7, 0, -1, null, null));
        us.add(unit(WAITROUND, 11, 7, 0, -1, null, null));
        us.add(unit(FLOORS, 13, 7, 0, -1, null, null));
        // Trigger rows: event kind and value to a command for a unit: unit, kind, value, value2,
        // delay. Every command kind is reached from one.
        triggers = new int[][] {
            { 26, 0, door, 1, 0, 0, 0 }, { 26, 1, door, 1, 1, 0, 0 },
            { 86, 1, robot, 7, 3, 0, 0 }, { 86, 1, robot, 9, 2 * 51472, 0, 0 },
            { 86, 0, robot, 7, 1, 0, 0 },
            { 82, 1, robot, 8, 20, 6, 0 }, { 82, 0, plant, 4, -100, 0, 0 },
            { 84, 1, robot, 12, ROBOT2, 0, 0 }, { 84, 1, robot, 14, 1, 0, 0 },
            { 84, 0, robot, 13, 20, 4, 0 }, { 84, 0, robot, 16, 0, 0, 0 },
            { 113, 0, robot, 5, 0x10, 0, 0 }, { 114, 0, robot, 6, 0x10, 0, 0 },
            { 114, 0, robot, 2, 200, 0, 0 }, { 114, 0, robot, 2, 0, 0, 2000 },
            { 46, 0, robot, 15, 1, 0, 0 }, { 46, 0, robot, 15, 0, 0, 5000 },
        };
        d.writeShort(triggers.length);
        for (int[] t : triggers) {
            writeInts(d, t);
        }
        d.writeShort(us.size());
        for (byte[] u : us) {
            d.write(u);
        }
        // The first schedule, as ScheduledEvent.readFrom reads it: item, enabled, started, repeat,
        // type, subtype, slot, start, duration, person, text, title, name, target.
        long h = 3600000L;
        Object[][] events = {
            { 1, true, true, 2, 0, 0, 8 * h, 12 * h, -1, 0, 191, 192, -1 },
            { 2, true, false, 1, 1, 1, 12 * h, 2 * h, 4, 1, 193, -1, -1 },
            { 3, true, false, 3, 2, 2, 9 * h, h, 2, 2, 194, -1, -1 },
            { 4, true, false, 4, 3, 3, 10 * h, 2 * h, 1, 3, 195, 0, -1 },
            { 5, true, false, 6, 3, 0, 11 * h, h, -1, 0, -1, -1, 4 },
        };
        d.writeShort(events.length);
        for (Object[] e : events) {
            d.writeInt((Integer) e[0]);
            d.writeBoolean((Boolean) e[1]);
            d.writeBoolean(false);
            d.writeBoolean((Boolean) e[2]);
            for (int i = 3; i < 6; i++) {
                d.writeByte((Integer) e[i]);
            }
            d.writeLong((Long) e[6]);
            d.writeLong((Long) e[7]);
            for (int i = 8; i < 12; i++) {
                d.writeInt((Integer) e[i]);
            }
            d.writeByte((Integer) e[12]);
        }
        d.close();
    }

    /** A unit at the centre of a tile, facing heading eighths of a turn. */
    static byte[] unit(int def, int tx, int ty, int heading, int person, int[][] waypoints,
            int[] bounds) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(def);
        d.writeInt(tx * 65536 + 32768);
        d.writeInt(ty * 65536 + 32768);
        d.writeInt(heading * 51472);
        d.writeShort(person);
        d.writeBoolean(waypoints != null);
        if (waypoints != null) {
            // Per point: state, tile x, tile y, and slot 5 (a heading or -1).
            d.writeByte(waypoints.length);
            for (int[] p : waypoints) {
                d.writeByte(p[0]);
                d.writeShort(p[1]);
                d.writeShort(p[2]);
                d.writeInt(p[3]);
            }
        }
        d.writeBoolean(bounds != null);
        for (int i = 0; bounds != null && i < 4; i++) {
            d.writeInt(bounds[i] << PIXEL);
        }
        return b.toByteArray();
    }
}
