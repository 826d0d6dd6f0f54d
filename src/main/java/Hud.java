import javax.microedition.lcdui.Graphics;

//////////////////////////////
//     Soft-key bar         //
/////////////////////////////
/**
 * Labels and codes of the left, middle (fire) and right soft keys. Ui.pushHudState maps keys 16,
 * 18 and 17 to leftKeyCode, midKeyCode and rightKeyCode; -1 means no soft key.
 */
public final class Hud extends Widget {
	/// prop
	public byte leftKeyCode = -1, midKeyCode = -1, rightKeyCode = -1;
	public byte font;
	// leftText, leftCode, midText, midCode, rightText, rightCode as last given to update
	private final int[] keys = new int[6];
	private final byte[][] labels = new byte[3][];
	// One saved set of keys per overlay; pushState nests at most three.
	private final int[] saved = new int[18];
	private int savedCount;

	/// create
	public Hud(short x, short y, short width, short height, byte font) {
		super(new Rect(x, y, x + width, y + height));
		this.font = font;
	}

	/// func
	public final void update(int leftText, byte leftCode, int midText, byte midCode, int rightText, byte rightCode) {
		keys[0] = leftText;
		keys[1] = leftCode;
		keys[2] = midText;
		keys[3] = midCode;
		keys[4] = rightText;
		keys[5] = rightCode;
		for (int i = 0; i < 3; i++)
			labels[i] = keys[i * 2] == -1 ? null : Resources.loadText(keys[i * 2]);
		visible = true;
		// The codes go live through onStateChanged, so a disabled bar still reports -1.
		onStateChanged((byte) 1);
		invalidate((byte) 50);
	}

	/**
	 * Saves the keys and blanks them while an overlay is open.
	 */
	public final void saveAndClear() {
		// At most three saves may be open at once, because each takes 6 of the 18 slots.
		System.arraycopy(keys, 0, saved, savedCount * 6, 6);
		savedCount++;
		update(-1, (byte) -1, -1, (byte) -1, -1, (byte) -1);
	}
	public final void restore() {
		// Pairs with the latest saveAndClear, so saved sets come back in reverse order.
		int i = --savedCount * 6;
		update(saved[i], (byte) saved[i + 1], saved[i + 2], (byte) saved[i + 3], saved[i + 4], (byte) saved[i + 5]);
	}

	/// state
	public final void onStateChanged(byte event) {
		// A disabled bar reports no codes, so its soft keys do nothing.
		leftKeyCode = enabled ? (byte) keys[1] : -1;
		midKeyCode = enabled ? (byte) keys[3] : -1;
		rightKeyCode = enabled ? (byte) keys[5] : -1;
	}

	/// draw
	public final void paint(Graphics g, Rect rclip) {
		if (!enabled)
			return;
		g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		if (rclip != null)
			g.clipRect(rclip.left, rclip.top, rclip.getWidth(), rclip.getHeight());
		int y = bounds.top + ((bounds.getHeight() - BitmapFont.getFontHeight(font)) >> 1);
		// Left label flush left, middle one centred, right one flush right.
		for (int i = 0; i < 3; i++) {
			if (labels[i] != null)
				BitmapFont.drawText(labels[i], bounds.left + ((bounds.getWidth() - BitmapFont.measureWidth(labels[i], font)) * i >> 1), y, g, font);
		}
	}
}
