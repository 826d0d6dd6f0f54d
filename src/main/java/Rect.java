/*
 * Holds an integer rectangle with right and bottom exclusive, used for widget bounds and clipping.
 * The move, resize and centring methods change it in place.
 */
import javax.microedition.lcdui.Graphics;

//////////////////////////////
//     Rect Object (int)    //
/////////////////////////////
public final class Rect {

	/**
	 * Constructors take left, top, right, bottom, not the order declared here.
	 */
	public int top, left, bottom, right;

	/// create
	public Rect(int left, int top, int right, int bottom) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
	public Rect(Rect r) {
		top = r.top;
		left = r.left;
		bottom = r.bottom;
		right = r.right;
	}
	public Rect(Graphics g) {
		// Captures the current clip of g.
		this(g.getClipX(), g.getClipY(), g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
	}
	
	/// func
	public final void moveBy(int dx, int dy) {
		if (dx != 0) {
			left		+= dx;
			right		+= dx;
		}
		if (dy != 0) {
			bottom	+= dy;
			top			+= dy;
		}
	}
	public final void moveTo(int x, int y) {
		right	+= x - left;
		bottom+= y - top;
		left = x;
		top = y;
	}
	public final void expand(int dx, int dy) {
		// Grows from the bottom-right only; the top-left stays put.
		bottom	+= dy;
		right		+= dx;
	}
	public final void setSize(int w, int h) {
		if (w >= 0)
			right = left + w;
		if (h >= 0)
			bottom = top + h;
	}

	/// measure
	public final int getWidth() {
		return right - left;
	}
	public final int getHeight() {
		return bottom - top;
	}

	public final boolean intersects(Rect r) {
		// Edges that only touch do not count: (0,0,10,10) and (10,0,20,10) do not intersect.
		if (bottom <= r.top) return false;
		if (top >= r.bottom) return false;
		if (right <= r.left) return false;
		if (left >= r.right) return false;
		return true;
	}
	public final boolean intersects(int left, int top, int right, int bottom) {
		if (this.bottom <= top) return false;
		if (this.top >= bottom) return false;
		if (this.right <= left) return false;
		if (this.left >= right) return false;
		return true;
	}
	
	public final void applyClip(Graphics g) {
		// Resets the clip to the 240 by 260 area first, so any earlier clip on g is dropped.
		g.setClip(0, 0, 240, 260);
		g.clipRect(left, top, getWidth(), getHeight());
	}
	
	public final void centerHorizontally(Rect bounds, boolean atOrigin) {
		int w = bounds.right - bounds.left;
		final int l = right - left;
		// With atOrigin the result is relative to bounds rather than absolute. Example: bounds
		// 10..110 and width 40 give left 40, or 30 with atOrigin.
		left = (atOrigin ? 0 : bounds.left) + ((w - l) / 2);
		right = left + l;
	}
	public final void centerVertically(Rect bounds, boolean atOrigin) {
		int h = bounds.bottom - bounds.top;
		final int l = bottom - top;
		top = (atOrigin ? 0 : bounds.top) + ((h - l) / 2);
		bottom = top + l;
	}
	public final void alignTo(Rect bounds, boolean atOrigin) {
		centerHorizontally(bounds, atOrigin);
		centerVertically(bounds, atOrigin);
	}
	public final void centerIn(Rect bounds) {
		centerHorizontally(bounds, false);
		centerVertically(bounds, false);
	}
	
}
