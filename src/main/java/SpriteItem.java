/*
 * Draws one image, one frame of it, or an alpha-blended copy of it as a widget. Sprite ids are
 * split by Resources.imageOf and frameOf, where frame 0 means the whole image and n means
 * zero-based frame n - 1, and the bounds follow the chosen frame's size. Whole-image sprites draw
 * from rgbData when it is present, a private pixel copy whose alpha bytes setOpacity rewrites.
 * setOpacity(-1) and setSpriteFrame drop that copy, so the image is drawn directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//////////////////////////////
//    Sprite Item Object     //
/////////////////////////////
public final class SpriteItem extends Widget {
	/// draw
	/// prop
	public Image image;
	
	/// draw
	public int[] rgbData;
	/**
	 * Index into Resources.images; -1 means none.
	 */
	public short imageIndex = -1;
	/**
	 * Zero-based frame in Resources.frames, or -1 for the whole image.
	 */
	public short spriteFrame;
	/// prop
	public byte opacity;

	/// create
	public SpriteItem() {
		super(new Rect(0, 0, 0, 0));
		imageIndex = -1;
		spriteFrame = -1;
		layer = 0;
		type = 3;
	}
	public SpriteItem(short x, short y, int sprite, byte layer) {
		// Bounds start at the whole image size and shrink to the frame's size when a frame is
		// named.
		super(new Rect(x, y, x + Resources.images[Resources.imageOf(sprite)].getWidth(), y + Resources.images[Resources.imageOf(sprite)].getHeight()));
		this.layer = layer;
		imageIndex = (short)Resources.imageOf(sprite);
		spriteFrame = (short)(Resources.frameOf(sprite));
		if (spriteFrame == 0)
			spriteFrame = -1;
		else {
			spriteFrame--;
			super.bounds.setSize(Resources.frameWidth(imageIndex, spriteFrame), Resources.frameHeight(imageIndex, spriteFrame));
		}
		
		// No pixel copy is made here, so the sprite draws directly from the image.
		opacity = -1;

		type = 3;
	}
	public SpriteItem(short x, short y, int sprite, byte opacity, byte layer) {
		super(new Rect(x, y, x + Resources.images[Resources.imageOf(sprite)].getWidth(), y + Resources.images[Resources.imageOf(sprite)].getHeight()));
		this.layer = layer;
		imageIndex = (short)Resources.imageOf(sprite);
		spriteFrame = (short)(Resources.frameOf(sprite));
		if (spriteFrame == 0)
			spriteFrame = -1;
		else {
			spriteFrame--;
			super.bounds.setSize(Resources.frameWidth(imageIndex, spriteFrame), Resources.frameHeight(imageIndex, spriteFrame));
		}

		loadRgbData();
		setOpacity(opacity);

		type = 3;
	}

	/// func
	public final void setFrame(short x, short y, int sprite, byte layer) {
		super.bounds = new Rect(x, y, x + Resources.images[Resources.imageOf(sprite)].getWidth(), y + Resources.images[Resources.imageOf(sprite)].getHeight());
		this.layer = layer;
		imageIndex = (short)Resources.imageOf(sprite);
		spriteFrame = (short)(Resources.frameOf(sprite));
		if (spriteFrame == 0)
			spriteFrame = -1;
		else {
			spriteFrame--;
			super.bounds.setSize(Resources.frameWidth(imageIndex, spriteFrame), Resources.frameHeight(imageIndex, spriteFrame));
		}

		// Drops any pixel copy left by an earlier setFrameWithOpacity.
		setOpacity((byte)-1);

		type = 3;
	}
	public final void setFrameWithOpacity(short x, short y, int sprite, byte opacity, byte layer) {
		super.bounds = new Rect(x, y, x + Resources.images[Resources.imageOf(sprite)].getWidth(), y + Resources.images[Resources.imageOf(sprite)].getHeight());
		this.layer = layer;
		imageIndex = (short)Resources.imageOf(sprite);
		spriteFrame = (short)(Resources.frameOf(sprite));
		if (spriteFrame == 0)
			spriteFrame = -1;
		else {
			spriteFrame--;
			super.bounds.setSize(Resources.frameWidth(imageIndex, spriteFrame), Resources.frameHeight(imageIndex, spriteFrame));
		}
		
		loadRgbData();
		setOpacity(opacity);

		type = 3;
	}

	public final void setOpacity(byte opacity) {
		// Returns early when the opacity is unchanged, so the pixel copy is not rewritten twice. A
		// copy left at -1, as loadRgbData leaves it, is still dropped below.
		if (this.opacity == opacity && (opacity != -1 || rgbData == null))
			return;
		
		if (rgbData == null && opacity != -1)
			loadRgbData();
		
		this.opacity = opacity;
		
		if (opacity == -1) {
			rgbData = null;
			dirty = true;
			invalidate((byte) 50);
			return;
		}
		
		// Only the alpha byte is rewritten, so repeated calls replace it rather than compound. A
		// pixel equal to 0xFF00FF, alpha zero, is kept and stays invisible under drawRGB's alpha
		// processing. Example: opacity (byte) 0x80 turns 0xFF123456 into 0x80123456.
		for (int i = 0; i < rgbData.length; i++) {
			if (rgbData[i] != 0xFF00FF)
				rgbData[i] = (rgbData[i] & 0x00FFFFFF) | ((opacity & 0xFF) << 24);
		}
		dirty = true;
		invalidate((byte) 50);
	}
	private final void loadRgbData() {
		if (imageIndex > -1 && Resources.imageRgb[imageIndex] != null) {
			// Copies the shared cached pixels so alpha changes stay in this item; otherwise the
			// pixels are read from image.
			rgbData = new int[Resources.imageRgb[imageIndex].length];
			System.arraycopy(Resources.imageRgb[imageIndex], 0, rgbData, 0, rgbData.length);
		} else if (image != null) {
			rgbData = new int[image.getWidth() * image.getHeight()];
			image.getRGB(rgbData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		}
		// The fresh copy carries no applied opacity yet.
		opacity = -1;
	}
	
	/// state
	public final void onStateChanged(byte event) {
		dirty = true;
	}

	public final void setSpriteFrame(int imageId, int frame, boolean align) {
		if (imageIndex == imageId && spriteFrame == frame)
			return; 

		// The old bounds are kept for recentring when align is set.
		Rect old = new Rect(super.bounds);
		imageIndex = (short)imageId;
		spriteFrame = (short)frame;
		opacity = -1;
		// A new frame discards the alpha copy, so opacity must be set again after it.
		rgbData = null;
		
		dirty = true;
		invalidate((byte) 50);
		
		if (spriteFrame != -1)
			super.bounds.setSize(Resources.frameWidth(imageIndex, spriteFrame), Resources.frameHeight(imageIndex, spriteFrame));
		else
			super.bounds.setSize(Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight());
	
		if (align) {
			// Keeps the centre: old bounds 10..30 and a new width of 10 give left 15.
			super.bounds.alignTo(old, false);
		}
	}
	public final void setSprite(int sprite, boolean align) {
		short img = (short)Resources.imageOf(sprite);
		short frame = (short)Resources.frameOf(sprite);
		// Converts the one-based frame from frameOf to the zero-based or -1 form setSpriteFrame
		// expects.
		if (frame == 0)
			frame = -1;
		else
			frame--;
		setSpriteFrame(img, frame, align);
	}
	
	/// draw
	public final void paint(Graphics g, Rect rclip) {
		if (!super.visible)
			return;

		g.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
		
		// clip rect
		if (rclip != null) {
			g.clipRect(rclip.left, rclip.top, rclip.getWidth(), rclip.getHeight());
		}
		// viewport
		if (clipToViewport)
			g.clipRect(viewport.left, viewport.top, viewport.getWidth(), viewport.getHeight());
		
		// Whole images go through drawWholeImage, which honours rgbData; frames are drawn part by
		// part without it.
		if (spriteFrame == -1) {
			drawWholeImage(g, super.bounds.left, super.bounds.top, Sprite.TRANS_NONE);
			return;
		}		

		final int imageId = imageIndex;
		byte[] frameData;
		// Byte 0 of a frame record counts its parts, which start after a 32-bit header. Each part
		// is 64 bits: inclusive source corners x1, y1, x2, y2, a destination offset within bounds,
		// and a 4-bit transform code for mapTransform. Example: x1 0 and x2 15 give a piece 16
		// pixels wide.
		final int n = (frameData = Resources.frames[imageId][spriteFrame])[0];
		int bitPos = 32;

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
			int trans = BitUtils.readBits(4, frameData, bitPos);
			bitPos += 4;

			// A failing part is printed and skipped so the rest still draw.
			try {
				trans = Resources.mapTransform(trans);
				g.drawRegion(image != null ? image : Resources.images[imageId], x1, y1, (x2 - x1) + 1, (y2 - y1) + 1, trans, super.bounds.left + partX, super.bounds.top + partY, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				System.out.println("ERRRRRRRR_____" + imageIndex);
				e.printStackTrace();
			}
		}
	}
	
	private final void drawWholeImage(Graphics g, int x, int y, int trans) {
		if (g.getClipWidth() == 0 || g.getClipHeight() == 0)
			return; // empty clip

		int w = image != null ? image.getWidth() : Resources.images[this.imageIndex].getWidth();
		int h = image != null ? image.getHeight() : Resources.images[this.imageIndex].getHeight();
		
		// Without a pixel copy the image is drawn with the transform; drawRGB below takes no
		// transform.
		if (rgbData == null) {
			g.drawRegion(image != null ? image : Resources.images[imageIndex], 0, 0, w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		if (imageIndex < 0) {
			w = image.getWidth();
			h = image.getHeight();
		}
		
		// Only the drawn size is cut to the 240 by 260 area; the scan length stays w so rows stay
		// aligned. Example: x 200 and w 60 give 40 columns.
		int xc = (x + w) > 240 ? 240 - x : w; // clip at screen edge
		int yc = (y + h) > 260 ? 260 - y : h;
		g.drawRGB(rgbData, 0, w, x, y, xc, yc, true);
	}

	public final String toString() {
		return "adr: " + hashCode() + "; type: " + getClass() + "; img: " + imageIndex + "; sprite: " + spriteFrame + "; opacity: " + opacity + "; rgbData: " + rgbData + "; bounds: " + bounds;
	}
}
