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
        // Set 2, things on the field.
        s = set(2);
        s.box(28, 28, 14, 24, 0xa07030);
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

        DataOutputStream d = file("sprites.bin");
        DataOutputStream names = file("Images.bin");
        names.writeShort(56);
        for (int i = 0; i < 56; i++) {
            SpriteSet set = sets[i];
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

    /** Starts a definition; its fields follow through the tag writers, count given here. */
    static int def(int group, int health, int flags, int defaultFlags, int shape, int offset,
            int halfHeight, int fields) throws IOException {
        defs.writeInt(group);
        defs.writeInt(-1);
        defs.writeShort(health);
        defs.writeInt(flags);
        defs.writeInt(defaultFlags);
        defs.writeInt(shape);
        defs.writeInt(offset);
        defs.writeInt(halfHeight);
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

    static void speed(int v) throws IOException {
        defs.writeByte(3);
        defs.writeInt(v);
    }

    static int PLAYER;
    static int CRATE;

    static void units() throws IOException {
        PLAYER = def(35, 100, 0, 0, 0, 8, 8, 4);
        anim(2, -1, 1, 0, 1000, 2, 1, 400);
        tag(1);
        tag(2);
        speed(96);
        CRATE = def(1, 10, 0, 0, 0, 14, 14, 2);
        anim(2, -1, 1, 2, 1000);
        tag(1);
        DataOutputStream d = file("units.bin");
        d.writeShort(0);
        d.writeShort(defCount);
        d.write(defBytes.toByteArray());
        d.close();
    }

    // ------------------------------------------------------------------ persons

    static void persons() throws IOException {
        DataOutputStream d = file("persons.bin");
        d.writeShort(1);
        // Record 0 is nobody.
        d.writeUTF("");
        d.writeUTF("");
        writeInts(d, new int[20]);
        writeInts(d, new int[] { -1, -1, -1 });
        d.writeShort(0);
        d.writeShort(0);
        d.close();
    }

    static void writeInts(DataOutputStream d, int[] v) throws IOException {
        d.writeShort(v.length);
        for (int x : v) {
            d.writeInt(x);
        }
    }

    // ------------------------------------------------------------------ the level

    static final int W = 14;
    static final int H = 14;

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
        d.writeBoolean(false);
        d.writeBoolean(false);
        d.writeBoolean(false);
        d.writeBoolean(true);
        d.writeLong(8 * 3600000L);
        d.writeShort(0);
        d.writeShort(0);
        List<byte[]> us = new ArrayList<>();
        us.add(unit(PLAYER, 4, 4, 2, -1, null, null));
        us.add(unit(CRATE, 7, 7, 0, -1, null, null));
        d.writeShort(us.size());
        for (byte[] u : us) {
            d.write(u);
        }
        d.writeShort(0);
        d.close();
    }

    /** A unit at the centre of a tile, facing heading eighths of a turn. */
    static byte[] unit(int def, int tx, int ty, int heading, int person, int[][] waypoints,
            int[] bounds) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(def);
        d.writeInt(tx * 32 + 16);
        d.writeInt(ty * 32 + 16);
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
            d.writeInt(bounds[i]);
        }
        return b.toByteArray();
    }
}
