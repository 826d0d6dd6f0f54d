import javax.microedition.lcdui.Graphics;

//////////////////////////////
//     Text entry field     //
/////////////////////////////
/**
 * Typed with the digit keys while focused: mode 1 takes letters by multi-tap, mode 2 digits. Key
 * 14 deletes the last character and 15 ends the letter being tapped.
 */
public final class Picker extends Widget {
	// Letters of keys 0 to 9; key 0 gives a space and key 1 nothing.
	private static final String[] LETTERS = {" ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

	/// prop
	public byte font;
	public byte align;
	public int mode;
	/// state
	public boolean editable, focused;
	// draws the cursor while focused
	public boolean cursor;
	private final byte[] values;
	private int length;
	// A second press of the same key within a second cycles the letter just typed.
	private int lastKey = -1;
	private long lastTime;
	private int tap;

	/// create
	public Picker(Rect bounds, byte font, int maxLength, int mode, boolean cursor, byte align) {
		// The bounds are copied, so the field it covers keeps its own Rect.
		super(new Rect(bounds));
		this.font = font;
		this.mode = mode;
		this.cursor = cursor;
		this.align = align;
		// A maxLength of 0 gives a field that takes no characters.
		values = new byte[maxLength];
	}

	/// func
	public final void setFocused(boolean focused) {
		this.focused = focused;
		// Keys 0 to 9, 14 and 15 reach onKey only while focused.
		for (int k = 0; k < 16; k++) {
			if (k > 9 && k < 14)
				continue;
			if (focused)
				Keys.subscribe(this, (byte) k);
			else
				Keys.unsubscribe(this, (byte) k);
		}
		invalidate((byte) 50);
	}

	/**
	 * The typed text as ASCII; empty, never null.
	 */
	public final byte[] getValues() {
		// A fresh copy is made on each call, so the caller may keep or change it.
		byte[] v = new byte[length];
		System.arraycopy(values, 0, v, 0, length);
		return v;
	}

	/// event
	public final void onKey(byte key) {
		// Checked again here, because editable may be false while the keys are subscribed.
		if (!editable || !focused)
			return;
		long now = System.currentTimeMillis();
		if (key == 14) {
			if (length > 0)
				length--;
			lastKey = -1;
		} else if (key == 15) {
			lastKey = -1;
		} else if (mode == 1 && key == lastKey && now - lastTime < 1000) {
			tap = (tap + 1) % LETTERS[key].length();
			// length is at least 1 here: lastKey is only set after a character was added, and key
			// 14 clears it. For example, key 7 pressed three times within a second gives R.
			values[length - 1] = (byte) LETTERS[key].charAt(tap);
			lastTime = now;
		} else if (length < values.length && (mode == 2 || LETTERS[key].length() > 0)) {
			tap = 0;
			values[length++] = (byte) (mode == 2 ? '0' + key : LETTERS[key].charAt(0));
			lastKey = key;
			lastTime = now;
		}
		invalidate((byte) 50);
	}

	/// draw
	public final void paint(Graphics g, Rect rclip) {
		if (!visible)
			return;
		g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		if (rclip != null)
			g.clipRect(rclip.left, rclip.top, rclip.getWidth(), rclip.getHeight());
		// align 0 is flush left, 1 centred and 2 flush right, as in ValueItem.
		int w = BitmapFont.measureWidth(values, 0, length, font);
		int x = bounds.left + ((bounds.getWidth() - w) * align >> 1);
		int y = bounds.top + ((bounds.getHeight() - BitmapFont.getFontHeight(font)) >> 1);
		BitmapFont.drawText(values, 0, length, x, y, g, font);
		if (focused && cursor) {
			g.setColor(0);
			// The cursor is a 2-pixel bar right after the text.
			g.fillRect(x + w, y, 2, BitmapFont.getFontHeight(font));
		}
	}
}
