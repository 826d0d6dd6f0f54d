/*
 * Holds an on-screen key strip that paints one of two images into the 240 by 88 area starting at y
 * 260 and maps a touch point to a key code. toggle swaps between image 97 with ten codes and image
 * 98 with twelve, and keyAt reads whichever array is current, splitting it into two equal rows.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemStrip
{
    public int layout;
    public int[] keys;
    
    public ItemStrip() {
        this.layout = 97;
        // Ten codes, five per row for keyAt; the repeated 16 and 17 make two neighbouring cells
        // give the same code.
        this.keys = new int[10];
        this.keys[0] = 16;
        this.keys[1] = 16;
        this.keys[2] = 12;
        this.keys[3] = 17;
        this.keys[4] = 17;
        this.keys[5] = 18;
        this.keys[6] = 14;
        this.keys[7] = 13;
        this.keys[8] = 15;
        this.keys[9] = 100;
    }
    
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 260, 240, 88);
        Resources.load(this.layout, false, null);
        if (Resources.images[this.layout] != null) {
            System.out.println(this.layout);
            graphics.drawImage(Resources.images[this.layout], 0, 260, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public final void toggle() {
        if (this.layout == 97) {
            this.layout = 98;
            // Twelve codes, six per row: 1 to 9 and 0, then 10 and 100.
            this.keys = new int[12];
            this.keys[0] = 1;
            this.keys[1] = 2;
            this.keys[2] = 3;
            this.keys[3] = 4;
            this.keys[4] = 5;
            this.keys[5] = 6;
            this.keys[6] = 7;
            this.keys[7] = 8;
            this.keys[8] = 9;
            this.keys[9] = 0;
            this.keys[10] = 10;
            this.keys[11] = 100;
        }
        else {
            this.layout = 97;
            this.keys = new int[10];
            this.keys[0] = 16;
            this.keys[1] = 16;
            this.keys[2] = 12;
            this.keys[3] = 17;
            this.keys[4] = 17;
            this.keys[5] = 18;
            this.keys[6] = 14;
            this.keys[7] = 13;
            this.keys[8] = 15;
            this.keys[9] = 100;
        }
    }
    
    // Two rows of keys across the 240 pixel width; the second row starts below y 304.
    public final int keyAt(final int x, final int y) {
        // With twelve keys each cell is 240 / 6 = 40 wide, so x 85, y 310 gives column 2 plus 6
        // for the lower row, keys[8], code 9; with ten keys cells are 48 wide.
        return this.keys[x / (240 / (this.keys.length >> 1)) + ((y > 304) ? (this.keys.length >> 1) : 0)];
    }
}
