import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The one resource manager. Everything comes from the jar root: texts.txt (one "id text" per
 * line), data.txt (image frames, per-screen records and layers, see open), img<n>.png, and the
 * groups 1 (glyph tables font<slot>.bin), 2 (sounds snd<n>.mid) and 4 (the font images).
 * Loading is synchronous, so a queued screen is loaded once startLoading returns.
 */
public final class Resources {
	public static Image[] images;
	// ARGB copy of an image, kept only when keepsPixels is true for it.
	public static int[][] imageRgb;
	// [image][frame]: part count, 3 unused bytes, then 64-bit parts as SpriteItem.paint reads them.
	public static byte[][][] frames;
	// [image]: frame width, frame height, 1 when the pixels are kept.
	private static int[][] frameSizes;
	private static Hashtable texts;
	// [screen][which]: 0 layers shown on entry, 1 images loaded with it, 2 {flags}.
	private static short[][][] screens;
	// [layer]: its frames, each a Vector of control lines; frames sharing a Vector share controls.
	private static Vector[] layers;
	// [layer]: header line "l id ms [loop] [with id x y frame] [then id]".
	static String[][] heads;
	// [layer]: 'h' for each hold frame.
	private static StringBuffer[] holds;
	private static byte[][][] groups;
	/**
	 * Entries per group, indexed by group number; groups 0 and 3 have none.
	 */
	private static final int[] groupSizes = {0, 6, 4, 0, 10};
	// Screen whose resources load together with a screen (linkScreen).
	private static int[] links;
	private static int queued;

	public static final void init() {
		images = new Image[104];
		imageRgb = new int[104][];
		frames = new byte[104][][];
		frameSizes = new int[104][];
		texts = new Hashtable();
		screens = new short[40][][];
		layers = new Vector[71];
		heads = new String[71][];
		holds = new StringBuffer[71];
		groups = new byte[5][][];
		links = new int[40];
		// -1 means no screen is queued.
		queued = -1;
	}

	private static byte[] read(String name) {
		try {
			InputStream in = Resources.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// A missing resource gives null.
			return null;
		}
	}

	/**
	 * Reads the texts and data.txt. Lines of data.txt (tokens split by spaces, # starts a comment):
	 * "i img w h n [r]" n frames of w x h stacked top down in the image, r keeps its pixels;
	 * "s screen flags layers... [. images...]"; "l ..." starts a layer (see heads), "f [=] [n] [h]"
	 * adds n frames sharing one control list (= the previous one), the last a hold frame with h;
	 * other lines are controls (see Widgets.build).
	 */
	public static final void open() {
		byte[] b = read("/texts.txt");
		// e runs up to b.length, so a last line without a newline is still taken.
		for (int s = 0, e = 0; e <= b.length; e++) {
			if (e == b.length || b[e] == '\n') {
				if (e > s) {
					addText(b, s, e);
				}
				s = e + 1;
			}
		}
		b = read("/data.txt");
		Vector list = null;
		int layer = 0;
		for (int s = 0, e = 0; e <= b.length; e++) {
			if (e < b.length && b[e] != '\n') {
				continue;
			}
			String[] t = split(new String(b, s, e - s));
			s = e + 1;
			// A line of only spaces splits to nothing and is skipped like a comment.
			if (t.length == 0 || t[0].charAt(0) == '#') {
				continue;
			}
			switch (t[0].charAt(0)) {
				case 'i': {
					int img = num(t[1]), w = num(t[2]), h = num(t[3]);
					// Any sixth token keeps the pixels, whatever it says.
					frameSizes[img] = new int[]{w, h, t.length > 5 ? 1 : 0};
					frames[img] = new byte[num(t[4])][];
					for (int k = 0; k < frames[img].length; k++) {
						// One part: the frame's band of the image, drawn at the control's corner.
						byte[] r = frames[img][k] = new byte[12];
						r[0] = 1;
						// Each field is 10 bits wide, so w and k * h + h - 1 must stay below 1024.
						// With h at 16, frame 2 covers rows 32 to 47.
						BitUtils.writeBits(10, r, 42, k * h);
						BitUtils.writeBits(10, r, 52, w - 1);
						BitUtils.writeBits(10, r, 62, k * h + h - 1);
					}
					break;
				}
				case 's': {
					int m = 3;
					while (m < t.length && !t[m].equals(".")) {
						m++;
					}
					// Without a "." token, m ends at t.length and the screen loads no images.
					screens[num(t[1])] = new short[][]{shorts(t, 3, m), shorts(t, m + 1, t.length), {(short) num(t[2])}};
					break;
				}
				case 'l':
					layer = num(t[1]);
					heads[layer] = t;
					layers[layer] = new Vector();
					holds[layer] = new StringBuffer();
					break;
				case 'f': {
					// "f = ..." goes on with the previous control list.
					int m = t.length > 1 && t[1].equals("=") ? 2 : 1;
					if (m == 1) {
						list = new Vector();
					}
					// n is 1 when the next token is absent or is the h mark.
					int n = t.length > m && t[m].charAt(0) != 'h' ? num(t[m]) : 1;
					for (int k = 0; k < n; k++) {
						// The same Vector is added n times, so these frames share their controls.
						layers[layer].addElement(list);
						// Only the last of the n frames is a hold frame.
						holds[layer].append(k == n - 1 && t[t.length - 1].equals("h") ? 'h' : '-');
					}
					break;
				}
				default:
					// A control line needs an f line before it in the file, because list starts
					// null.
					list.addElement(t);
			}
		}
	}

	private static void addText(byte[] b, int s, int e) {
		int id = 0;
		while (s < e && b[s] != ' ') {
			// The id is the digits before the first space.
			id = id * 10 + b[s++] - '0';
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Starts just past the space after the id.
		for (s++; s < e; s++) {
			// \n is a line break and a backslash before a digit gives that byte, e.g. \2 for a
			// score of 2.
			if (b[s] == '\\' && s + 1 < e) {
				s++;
				out.write(b[s] == 'n' ? '\n' : b[s] >= '0' && b[s] <= '9' ? b[s] - '0' : b[s]);
			} else {
				out.write(b[s]);
			}
		}
		// A repeated id replaces the earlier text.
		texts.put(new Integer(id), out.toByteArray());
	}

	private static String[] split(String s) {
		Vector v = new Vector();
		for (int i = 0, j; i < s.length(); i = j + 1) {
			j = s.indexOf(' ', i);
			if (j < 0) {
				j = s.length();
			}
			// Runs of spaces give no empty tokens.
			if (j > i) {
				v.addElement(s.substring(i, j));
			}
		}
		String[] t = new String[v.size()];
		v.copyInto(t);
		return t;
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}

	private static short[] shorts(String[] t, int from, int to) {
		short[] r = new short[to > from ? to - from : 0];
		for (int k = 0; k < r.length; k++) {
			r[k] = (short) num(t[from + k]);
		}
		return r;
	}

	/**
	 * Raw single-byte text; unknown ids give an empty array.
	 */
	public static final byte[] loadText(int id) {
		byte[] t = (byte[]) texts.get(new Integer(id));
		// The stored array itself is returned, so changing it changes the text for every later
		// call.
		return t == null ? new byte[0] : t;
	}

	public static final String getString(int id) {
		return new String(loadText(id));
	}

	/**
	 * Loads image index unless it is loaded. src, when given, holds the PNG bytes; otherwise
	 * img<index>.png is read. keep also takes its ARGB copy.
	 */
	public static final void load(int index, boolean keep, Object src) {
		// src is ignored once the image is loaded.
		if (images[index] != null) {
			return;
		}
		byte[] b = src != null ? (byte[]) src : read("/img" + index + ".png");
		// A missing file leaves the slot null and keeps no pixels.
		if (b == null) {
			return;
		}
		Image img = images[index] = Image.createImage(b, 0, b.length);
		if (keep) {
			imageRgb[index] = new int[img.getWidth() * img.getHeight()];
			img.getRGB(imageRgb[index], 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		}
	}

	public static final boolean keepsPixels(int image) {
		return frameSizes[image] != null && frameSizes[image][2] == 1;
	}

	/**
	 * keep false releases the image and its pixels; true loads it again.
	 */
	public static final void setImageLoaded(int image, boolean keep) {
		if (keep) {
			load(image, keepsPixels(image), null);
		} else {
			images[image] = null;
			imageRgb[image] = null;
		}
	}

	// Sprite codes are ((frame + 1) << 16) | image, and the plain image index for the whole image.
	public static final int imageOf(int code) {
		// For example, frame 2 of image 5 is (3 << 16) | 5 = 196613. imageOf gives 5 and frameOf
		// gives 3, that is frame + 1, with 0 for the whole image.
		return code & 0xFFFF;
	}

	public static final int frameOf(int code) {
		return code >>> 16;
	}

	public static final int frameWidth(int image, int frame) {
		// Every frame of an image has the size from its i line.
		return frameSizes[image][0];
	}

	public static final int frameHeight(int image, int frame) {
		return frameSizes[image][1];
	}

	// Frame records store the MIDP transform codes (Sprite.TRANS_*, 0 to 7) themselves.
	public static final int mapTransform(int code) {
		return code & 0x7;
	}

	public static final int frameCount(int layer) {
		return layers[layer] == null ? 0 : layers[layer].size();
	}

	// The control lines of a frame, or null outside the layer's frames.
	static Vector frame(int layer, int frame) {
		return frame >= 0 && frame < frameCount(layer) ? (Vector) layers[layer].elementAt(frame) : null;
	}

	static boolean isHold(int layer, int frame) {
		return frame >= 0 && frame < frameCount(layer) && holds[layer].charAt(frame) == 'h';
	}

	/**
	 * which 0: the layers shown on entering the screen, in order; 1: the images loaded with it;
	 * 2: {flags}, where bit 8 keeps the timers and bit 4 the layers and input state. A screen
	 * without a record has no layers, no images and flags 0.
	 */
	public static final short[] screenRecord(int screen, int which) {
		if (screens[screen] != null) {
			return screens[screen][which];
		}
		return which == 2 ? new short[]{0} : new short[0];
	}

	public static final void linkScreen(int screen, int linked) {
		links[screen] = linked;
	}

	public static final void queueScreen(int screen) {
		queued = screen;
	}

	// Loads the images of the queued screen and of the screen linked to it.
	public static final void startLoading() {
		// At most two screens load: the queued one and its link, not the link's link. A 0 ends the
		// chain, so screen 0 loads nothing and an unlinked screen loads alone.
		for (int s = queued, k = 0; k < 2 && s > 0; s = links[s], k++) {
			short[] list = screenRecord(s, 1);
			for (int i = 0; i < list.length; i++) {
				load(list[i], keepsPixels(list[i]), null);
			}
		}
		// Cleared even when images are missing, so isLoading is false once this returns.
		queued = -1;
	}

	public static final boolean isLoading() {
		return queued != -1;
	}

	/**
	 * Called once loading has ended: the glyph tables and font images are parsed by now, so their
	 * raw bytes go. The sound bytes stay, SoundPlayer.loadSounds reads them again.
	 */
	public static final void flush() {
		groups[1] = null;
		groups[4] = null;
	}

	public static final void loadGroup(byte group) {
		loadGroupPart(group, -1);
	}

	// Reads one entry of a group, or all of them for part -1.
	public static final void loadGroupPart(byte group, int part) {
		if (groups[group] == null) {
			groups[group] = new byte[groupSizes[group]][];
		}
		// Part -1 covers entries 0 to groupSizes[group] - 1; any other part covers only that
		// entry.
		for (int e = part < 0 ? 0 : part; e < (part < 0 ? groupSizes[group] : part + 1); e++) {
			if (groups[group][e] == null) {
				// Entries already read are kept, so a repeated call reads only the missing ones.
				groups[group][e] = read(group == 1 ? "/font" + e + ".bin" : group == 2 ? "/snd" + e + ".mid" : "/img" + BitmapFont.fontImageMap[e] + ".png");
			}
		}
	}

	public static final byte[] load(byte group, int entry) {
		if (groups[group] == null || groups[group][entry] == null) {
			loadGroupPart(group, entry);
		}
		return groups[group][entry];
	}

	/**
	 * Turns a loaded group into live objects: 1 the glyph tables of fonts 0 to 9, 2 the sounds at
	 * the current level, 4 the images of fonts 0 to 9.
	 */
	public static final void initGroup(int group) {
		for (int f = 0; f < 10; f++) {
			if (group == 1) {
				BitmapFont.loadFont(load((byte) 1, BitmapFont.fontIndexMap[f]), f, 0);
			} else if (group == 4) {
				// The group bytes go in as src; an image that is already loaded is left as it is.
				load(BitmapFont.fontImageMap[f], false, load((byte) 4, f));
			}
		}
		if (group == 2) {
			SoundPlayer.loadSounds();
			SoundPlayer.setAllVolumes(SoundPlayer.volumeLevel);
		}
	}

	public static final void unloadGroup(int group) {
		groups[group] = null;
	}
}
