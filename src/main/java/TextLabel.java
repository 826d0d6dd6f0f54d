/*
 * Draws a single line of text with an optional icon centred in its bounds behind it. paint clips
 * to the bounds and the caller's rect, then draws the icon either whole or frame part by part. It
 * then restores the clip and draws the text with BitmapFont, centred horizontally when align is 1
 * and vertically by getTextOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

//////////////////////////////
//     TextLabel     //
/////////////////////////////
public final class TextLabel extends Widget {
	// single-line label
	
	/// draw
	public byte fontId;
	/// draw
	public byte[] text;
	/// draw
	public int spriteIndex;
	/// auto-align
	public byte align;

	/// create
	public TextLabel(Rect bounds, byte[] text, byte align, byte layer, byte fontId, byte spriteIndex) {
		// Copies bounds and text, so later changes to the caller's objects do not reach the label.
		super(new Rect(bounds));
		this.setText(text);
		this.align = align;
		this.layer = layer;
		this.fontId = fontId;
		this.spriteIndex = spriteIndex;
		
		type = 7;
	}

	/// func
	public final void copyText(byte[] text) {
		this.text = new byte[text.length];
		System.arraycopy(text, 0, this.text, 0, text.length);
		invalidate((byte) 50);
	}
	public final void setText(byte[] text) {
		clearText();
		copyText(text);
	}
	public final void clearText() {
		text = null;
	}
	
	public final void toggleSprite(int sprite) {
		// Switches between no icon (-1) and the given sprite id.
		if (spriteIndex != -1)
			spriteIndex = -1;
		else
			spriteIndex = sprite;
		invalidate((byte) 50);
	}

	/// measure
	public final int getTextOffset() {
		// Centres the text vertically: height 20 with a 10-pixel font gives 5, and a font taller
		// than the bounds gives a negative offset.
		return (bounds.getHeight() - BitmapFont.getFontHeight(fontId)) >> 1;
	}

	/// state
	public final void onStateChanged(byte event) {
		
	}

	/// draw
	public final void paint(Graphics g, Rect rclip) {
		if (!super.visible)
			return;
		// A cleared label draws nothing, icon included.
		if (text == null)
			return;
		if (rclip == null)
			g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		else {
			g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
			g.clipRect(rclip.left, rclip.top, rclip.getWidth(), rclip.getHeight());
		}

		// Align 1 centres by measured width; any other value draws from the left edge.
		int xOff = align == 1 ? (bounds.getWidth() - BitmapFont.measureWidth(text, fontId)) >> 1 : 0;

		if (spriteIndex != -1) {
			// frameOf gives a one-based frame, so a value below zero means the whole image.
			int spriteFrame = Resources.frameOf(spriteIndex) - 1;
			if (spriteFrame < 0) {
				int width = Resources.images[spriteIndex].getWidth();
				int height = Resources.images[spriteIndex].getHeight();
				// Centres the icon in the bounds; for example, width 50 and an image 20 wide give
				// 15.
				int x = (bounds.getWidth() - width) >> 1;
				int y = (bounds.getHeight() - height) >> 1;

				g.drawRegion(Resources.images[spriteIndex], 0, 0, width, Resources.images[spriteIndex].getHeight(), Sprite.TRANS_NONE, bounds.left + xOff + x, bounds.top + y, Graphics.TOP | Graphics.LEFT);
			} else {
				final int imageId = Resources.imageOf(spriteIndex);
				byte[] frameData;
				final int n = (frameData = Resources.frames[imageId][spriteFrame])[0];
				int bitPos = 32;

				int width = Resources.frameWidth(imageId, spriteFrame);
				int height = Resources.frameHeight(imageId, spriteFrame);
				int x = (bounds.getWidth() - width) >> 1;
				int y = (bounds.getHeight() - height) >> 1;

				// The clip set above, bounds cut by rclip, is saved so each part can start from
				// it.
				Rect savedClip = new Rect(g);
				
				// loop over each trans sprite
				for (int i = 0; i < n; i++) {
					final int x1 = BitUtils.readBits(10, frameData, bitPos);
					bitPos += 10;
					final int y1 = BitUtils.readBits(10, frameData, bitPos);
					bitPos += 10;
					final int x2 = BitUtils.readBits(10, frameData, bitPos);
					bitPos += 10;
					final int y2 = BitUtils.readBits(10, frameData, bitPos);
					bitPos += 10;
					final int partX = BitUtils.readBits(10, frameData, bitPos);
					bitPos += 10;
					final int partY = BitUtils.readBits(10, frameData, bitPos);
					bitPos += 10;
					final int trans = BitUtils.readBits(4, frameData, bitPos);
					bitPos += 4;

					savedClip.applyClip(g);
					// Each part is drawn by clipping to its destination and placing the whole
					// source image so that the part's source region lands there.
					g.clipRect(bounds.left + partX + x, bounds.top + partY + y, (x2 - x1) + 1, (y2 - y1) + 1);
					// Mirroring moves a region's origin to the opposite edge. With image width
					// 100, x1 10 and a part 20 wide, the left edge lies at 100 - 10 - 20 = 70
					// after TRANS_MIRROR, so the image is shifted back by 70 instead of 10.
					switch (Resources.mapTransform(trans)) {
						case Sprite.TRANS_NONE:
							g.drawRegion(Resources.images[imageId], 0, 0, Resources.images[imageId].getWidth(), Resources.images[imageId].getHeight(), Sprite.TRANS_NONE, bounds.left + partX - x1 + x, bounds.top + partY - y1 + y, Graphics.TOP | Graphics.LEFT);
							break;
						case Sprite.TRANS_MIRROR_ROT180:
							g.drawRegion(Resources.images[imageId], 0, 0, Resources.images[imageId].getWidth(), Resources.images[imageId].getHeight(), Sprite.TRANS_MIRROR_ROT180, bounds.left + partX - x1 + x, bounds.top + partY - (Resources.images[imageId].getHeight() - y1 - ((y2 - y1) + 1)) + y, Graphics.TOP | Graphics.LEFT);
							break;
						case Sprite.TRANS_MIRROR:
							g.drawRegion(Resources.images[imageId], 0, 0, Resources.images[imageId].getWidth(), Resources.images[imageId].getHeight(), Sprite.TRANS_MIRROR, bounds.left + partX - (Resources.images[imageId].getWidth() - x1 - ((x2 - x1) + 1)) + x, bounds.top + partY - y1 + y, Graphics.TOP | Graphics.LEFT);
							break;
						case Sprite.TRANS_ROT180:
							g.drawRegion(Resources.images[imageId], 0, 0, Resources.images[imageId].getWidth(), Resources.images[imageId].getHeight(), Sprite.TRANS_ROT180, bounds.left + partX - (Resources.images[imageId].getWidth() - x1 - ((x2 - x1) + 1)) + x, bounds.top + partY - (Resources.images[imageId].getHeight() - y1 - ((y2 - y1) + 1)) + y, Graphics.TOP | Graphics.LEFT);
							break;
						default:
							g.drawRegion(Resources.images[imageId], 0, 0, Resources.images[imageId].getWidth(), Resources.images[imageId].getHeight(), Resources.mapTransform(trans), bounds.left + partX - x1 + x, bounds.top + partY - y1 + y, Graphics.TOP | Graphics.LEFT);
							break;
					}
				}
			}
		}
		
		// The part loop narrows the clip, so bounds and rclip are applied again before the text is
		// drawn.
		g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		if (rclip != null)
			g.clipRect(rclip.left, rclip.top, rclip.getWidth(), rclip.getHeight());
		BitmapFont.drawText(text, bounds.left + xOff, bounds.top + getTextOffset(), g, fontId);
	}
}
