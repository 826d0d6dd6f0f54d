import javax.microedition.lcdui.Graphics;

//////////////////////////////
//      Widget Object       //
/////////////////////////////
/**
 * Base of everything Ui draws. A plain Widget is an anchor that the layer loader places without
 * drawing anything.
 */
public class Widget {
	/// prop
	public Rect bounds;
	public boolean dirty, visible, enabled;
	/**
	 * Animation layer index; also the priority compared by Ui.overlapsRegion.
	 */
	public byte layer;
	/**
	 * z-order inside the layer, 0 is drawn last (on top).
	 */
	public byte depth;
	/**
	 * Slot index in Ui.actorLayers[layer], stored in Ui.starIds.
	 */
	public byte controlId;
	public byte type, anchor;
	/**
	 * Marker variant: placeMarker places layer 51 + markerVariant over this widget.
	 */
	public byte markerVariant;
	/**
	 * When set, drawing is also clipped to viewport.
	 */
	public boolean clipToViewport;
	public Rect viewport;

	/// create
	public Widget(Rect bounds) {
		// The Rect is kept, not copied; a new widget is shown and drawn whole on the next paint.
		this.bounds = bounds;
		visible = true;
		enabled = true;
		dirty = true;
	}

	/// draw
	public final void draw(Graphics g, Rect clip) {
		// Text is painted after the rest of the widget, so it lies on top.
		paint(g, clip);
		paintText(g, clip);
	}
	public void paint(Graphics g, Rect clip) {
	}
	public void paintText(Graphics g, Rect clip) {
	}

	/// event
	public final void update(byte event) {
		// Every event goes to onKey, and subclasses tell events apart by their value.
		onKey(event);
	}
	public void onKey(byte key) {
	}
	/// state
	public void onStateChanged(byte event) {
	}

	/**
	 * Asks Ui to repaint the bounds; a priority of 50 or more redraws everything overlapping.
	 */
	public final void invalidate(byte priority) {
		Ui.addRegion(bounds, priority, priority);
	}

	public final void onRemoved(byte priority) {
		invalidate(priority);
		// Dropping all subscriptions stops a removed widget from getting further events.
		Keys.unsubscribeAll(this);
	}

	public final void setSlot(int index, int depth) {
		controlId = (byte) index;
		this.depth = (byte) depth;
	}

	/// func
	public final void moveTo(int x, int y) {
		// Nothing is repainted when the position does not change.
		if (x == bounds.left && y == bounds.top)
			return;
		// The old area is repainted, then the new one, so whatever lies above it is drawn over it.
		invalidate((byte) 50);
		bounds.moveTo(x, y);
		dirty = true;
		invalidate((byte) 50);
	}
	public final void moveBy(int dx, int dy) {
		moveTo(bounds.left + dx, bounds.top + dy);
	}

	public final void setEnabled(boolean enabled) {
		// An unchanged state sends no event and no repaint.
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		onStateChanged((byte) (enabled ? 1 : 0));
		invalidate((byte) 50);
	}
}
