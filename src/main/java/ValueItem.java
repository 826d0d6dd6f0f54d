import javax.microedition.lcdui.Graphics;

/**
 * Widget of type 5 that shows wrapped text. Keys 12, 13 and 97 scroll it, or event 67 scrolls it
 * automatically in mode 0 or 1.
 */
public final class ValueItem extends Widget {
    /**
     * Automatic scroll mode: -1 none, 0 horizontal, 1 vertical.
     */
    public byte mode = -1;
    /**
     * Vertical pixel offset of the text.
     */
    public int scrollOffset;

    /**
     * Font index. Wrapping, line height and measuring all read it, and BitmapFont.spaceWidths is
     * indexed by it.
     */
    public byte font;
    public byte align;
    /**
     * The box's own copy of the text, set by setText. It is null until a text is loaded.
     */
    public byte[] text;
    /**
     * Start index of each wrapped line, followed by the end of the last line.
     */
    public int[] lineStarts;
    /**
     * Leading part of the text followed by "...", shown while horizontal scrolling is stopped.
     */
    public byte[] shortText;
    /**
     * True from select until deselect. Event 67 moves the text only while it is set.
     */
    public boolean scrolling;
    /**
     * Step of the mode 0 window, +1 or -1. It flips at either end of the text.
     */
    public int scrollDir = 1;
    /**
     * Visible fragment of the text while scrolling horizontally.
     */
    public int textStart;
    /**
     * Exclusive end of the mode 0 window, so textEnd - textStart is its length in bytes.
     */
    public int textEnd;
    /**
     * Number of lines paintText draws: the lines that fit, but no more than the text has.
     */
    public int visibleLines;
	/**
	 * Null until setScrollRange is called. updateScrollPos then does nothing, but key 97 reads it.
	 */
	public SpriteItem scrollbar;
	public short scrollEnd;
    /**
     * Top of the scrollbar track. updateScrollPos places the bar relative to it.
     */
    public short scrollStart;


    /**
     * font and align are set before setText because wrapping and line height depend on the font.
     */
    public ValueItem(Rect bounds, byte[] text, byte font, byte align, byte anchor) {
        // super sets bounds first, because setText reads their width and height.
        super(bounds);
        this.font = font;
        this.align = align;
        setText(text);
        this.anchor = anchor;
        this.type = 5;
    }

    /**
     * With -1 no text is loaded, so text and lineStarts stay null and paintText draws nothing.
     */
    public ValueItem(Rect bounds, int textId, byte font, byte align, byte anchor) {
        super(bounds);
        this.font = font;
        this.align = align;
        if (textId != -1) setValue(textId);
        this.anchor = anchor;
        this.type = 5;
    }

    public ValueItem(short x, short y, short width, short height, int textId, byte font, byte align, byte anchor) {
        // Width and height are turned into the right and bottom edges; for example, x 10 and width
        // 50 give 60.
        super(new Rect(x, y, x + width, y + height));
        this.font = font;
        this.align = align;
        if (textId != -1) setValue(textId);
        this.anchor = anchor;
        this.type = 5;
    }

    public final void setBounds(short x, short y, short width, short height, int textId, byte font, byte align, byte anchor) {
    	super.bounds = new Rect(x, y, x + width, y + height);
        this.font = font;
        this.align = align;
        // mode is reset before loading so that setText cuts the height to whole lines. With -1 the
        // current text and its wrapping are kept.
        mode = -1;
        if (textId != -1) setValue(textId);
        this.anchor = anchor;
        this.type = 5;
    }

    public final void setValue(int textId) {
        if (textId == -1) {
            // -1 gives an empty text rather than null.
            setText(new byte[0]);
        } else {
            setText(Resources.loadText(textId));
        }
    }

    /**
     * text must not be null, since its length is read.
     */
    public final void setText(byte[] text) {
        // a pending replacement is applied once, then cleared
        if (ValueItem.searchPattern != null && ValueItem.replacement != null) {
            byte[] replaced;
            if ((replaced = ValueItem.replaceBytes(text, ValueItem.searchPattern, ValueItem.replacement)) != null) {
                text = replaced;
            }
            // Both are cleared even when nothing matched, so a pair is used by the next setText of
            // any ValueItem and by no other.
            ValueItem.searchPattern = null;
            ValueItem.replacement = null;
        }
        // The text is copied, so the caller may reuse its array.
        this.text = new byte[text.length];
        System.arraycopy(text, 0, this.text, 0, text.length);
        // Wrapping uses the current width and font. A later change of width keeps the old line
        // breaks until the next setText.
        this.lineStarts = BitmapFont.wrapText(text, super.bounds.getWidth(), this.font);
        this.scrollOffset = 0;
        // Key subscriptions are dropped here and are added back only if the new text overflows.
        Keys.unsubscribe(this, (byte) 97);
        Keys.unsubscribe(this, (byte) 12);
        Keys.unsubscribe(this, (byte) 13);
        // The font height must not be 0. Example: height 50 with font height 12 fits 4 lines,
        // newHeight is 48, and the box moves down (50 - 48) >> 1 = 1 pixel.
        int fittingLines = super.bounds.getHeight() / BitmapFont.getFontHeight(this.font);
        int newHeight = fittingLines * BitmapFont.getFontHeight(this.font);
        // Capping at lineCount keeps paintText from reading past the end of lineStarts.
        this.visibleLines = fittingLines < this.lineCount() ? fittingLines : this.lineCount();
        super.bounds.moveBy(0, (super.bounds.getHeight() - newHeight) >> 1);
        if (this.mode == -1) {
            // Only a box without automatic scrolling is cut to whole lines. A scrolling box keeps
            // its height but still moves.
            super.bounds.setSize(-1, newHeight);
        }
        // This test uses the height after the cut, so in mode -1 it compares against whole lines
        // only.
        if (this.lineCount() * BitmapFont.getFontHeight(this.font) > super.bounds.getHeight()) {
        	// enable scrolling
        	Keys.subscribe(this, (byte) 97);
        	Keys.subscribe(this, (byte) 12);
        	Keys.subscribe(this, (byte) 13);
        } else {
            centerText();
        }
        if (isOverflowing()) {
        	updateScrollPos();
        }
        // Priority 50 also repaints whatever overlaps the box.
        this.invalidate((byte) 50);
    }

    /**
     * Only the font changes. lineStarts and visibleLines keep the values from the last setText.
     */
    public final void setFont(byte font) {
        this.font = font;
        this.invalidate((byte) 50);
    }

    /**
     * lineStarts holds one more entry than there are lines; for example, {0, 10, 18} is 2 lines.
     */
    public final int lineCount() {
        // lineStarts must be set. Before any text is loaded this throws.
        return lineStarts.length - 1;
    }

    public final boolean isOverflowing() {
        if (this.lineStarts == null) {
            return false;
        }
        if (super.bounds.getHeight() < this.lineCount() * BitmapFont.getFontHeight(this.font)) {
            return true;
        }
        return false;
    }

    /**
     * A positive offset leaves equal space above and below; for example, height 48 with 2 lines of
     * 12 gives (48 - 24) >> 1 = 12.
     */
    public final void centerText() {
        if (!this.isOverflowing()) {
            this.scrollOffset = (super.bounds.getHeight() - this.lineCount() * BitmapFont.getFontHeight(this.font)) >> 1;
        }
    }

    public final void onKey(byte key) {
        // Moves up one line and stops at 0, where the first line is at the top.
        if (key == 12) {
            // While the text is scrolled the offset is 0 or negative, so adding a line height
            // moves the text down.
            this.scrollOffset += BitmapFont.getFontHeight(this.font);
            if (this.scrollOffset >= 0) {
                this.scrollOffset = 0;
            }
            this.updateScrollPos();
            this.invalidate((byte) 50);
        } else if (key == 13) {
            // Moves down one line and stops where the last line meets the bottom; 6 lines of 12 in
            // a height of 48 stop at -24.
            this.scrollOffset -= BitmapFont.getFontHeight(this.font);
            if (this.lineCount() * BitmapFont.getFontHeight(this.font) + this.scrollOffset <= super.bounds.getHeight()) {
                this.scrollOffset = super.bounds.getHeight() - this.lineCount() * BitmapFont.getFontHeight(this.font);
            }
            this.updateScrollPos();
            this.invalidate((byte) 50);
        } else if (key == 97) {

            // Needs scrollbar set and a bar shorter than its track, or maxScroll is 0. Example:
            // track 40, range 24 and Ui.dragOffset 20 give -20 * 24 / 40 = -12.
            int maxScroll = (scrollEnd - scrollStart - this.scrollbar.bounds.getHeight());        // ypos range of scrollbar
            int range = this.lineCount() * BitmapFont.getFontHeight(this.font) - this.visibleLines * BitmapFont.getFontHeight(this.font);  // range in which the text can be moved
            int scrollPos = -Ui.dragOffset;

            // Set the scroll according to the current scroll position related to the maximum offset
            this.scrollOffset = scrollPos * range / maxScroll;
        
            // Clamped to the same bottom and top limits as keys 13 and 12.
            if (this.lineCount() * BitmapFont.getFontHeight(this.font) + this.scrollOffset <= super.bounds.getHeight()) {	    	
                this.scrollOffset = super.bounds.getHeight() - this.lineCount() * BitmapFont.getFontHeight(this.font);
            }
            
            else
            {
                if (this.scrollOffset >= 0) {
                    this.scrollOffset = 0;
                }
            }
            
        	this.updateScrollPos();
        	this.invalidate((byte) 50);
        }
        else if (this.scrolling && key == 67) {
                // Any other mode leaves the text where it is but still repaints.
                switch (this.mode) {
                
                case 0: // text is scrolled horizontally to read longer lines
                    {
                        // Mode 0 slides a window of fixed length one byte at a time and turns
                        // round at either end instead of moving past it.
                        if ((this.scrollDir > 0 && this.textEnd == this.text.length) || (this.scrollDir < 0 && this.textStart == 0)) {
                            this.scrollDir *= -1;
                        } else {
                            this.textStart += this.scrollDir;
                            this.textEnd += this.scrollDir;
                        }
                        break;
                    }
                case 1: // text is scrolled vertically to read a longer text
                    {
                        // Mode 1 steps down one line, and once the last line is at the bottom it
                        // jumps back to the top.
                        if (this.scrollOffset == super.bounds.getHeight() - this.lineCount() * BitmapFont.getFontHeight(this.font)) {
                            this.scrollOffset = 0;
                        } else {
                            this.scrollOffset -= BitmapFont.getFontHeight(this.font);
                            if (this.lineCount() * BitmapFont.getFontHeight(this.font) + this.scrollOffset <= super.bounds.getHeight()) {
                                this.scrollOffset = super.bounds.getHeight() - this.lineCount() * BitmapFont.getFontHeight(this.font);
                            }
                        }
                        break;
                    }
                }
                this.invalidate((byte) 50);
        }

    }


    /**
     * Mode 0 draws one line at the top left and ignores align and scrollOffset.
     */
    public final void paintText(Graphics g, Rect clip) {
        if (this.text == null) {
            return;
        }
        if (!super.visible) return;
        // Drawing is limited to the bounds, intersected with clip when given and with viewport
        // when clipToViewport is on.
        if (clip == null) {
            g.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
        } else {
            g.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
        }
        if (super.clipToViewport) g.clipRect(super.viewport.left, super.viewport.top, super.viewport.getWidth(), super.viewport.getHeight());
        if (this.mode == 0) {
            // shortText exists only after setMode(0) has succeeded.
            if (!this.scrolling)
            {
                BitmapFont.drawText(this.shortText, 0, this.shortText.length, super.bounds.left, super.bounds.top, g, this.font);
            } else {
                BitmapFont.drawText(this.text, this.textStart, this.textEnd, super.bounds.left, super.bounds.top, g, this.font);
            }
        } else
        {
            int shift = 0;
            int fontHeight = BitmapFont.getFontHeight(this.font);
            // Lines above the box are skipped; offset -24 with font height 12 starts at line 2. A
            // positive, centring offset starts at line 0.
            int fromLine = this.scrollOffset >= 0 ? 0 : -this.scrollOffset / fontHeight;
            int toLine = fromLine + this.visibleLines;
            for (int line = fromLine; line < toLine; line++) {
                int lineStart = this.lineStarts[line];
                int lineEnd = this.lineStarts[line + 1];
                // trim spaces at both ends of the line
                for (; lineStart < lineEnd && this.text[lineStart] == 0x20; ++lineStart) {}
                for (; lineEnd > lineStart && this.text[lineEnd - 1] == 0x20; --lineEnd) {}
                // Alignments are 0 left, 1 centred, 2 right and 3 justified. Centring 60 pixels of
                // text in a 100-pixel box shifts it by 20.
                if (this.align == 1) {
                    shift = (super.bounds.getWidth() - BitmapFont.measureWidth(this.text, lineStart, lineEnd, this.font)) >> 1;
                    BitmapFont.drawText(this.text, lineStart, lineEnd, super.bounds.left + shift, super.bounds.top + this.scrollOffset + (BitmapFont.getFontHeight(this.font) * line), g, this.font);
                } else if (this.align == 0)
                {
                    BitmapFont.drawText(this.text, lineStart, lineEnd, super.bounds.left, super.bounds.top + this.scrollOffset + (BitmapFont.getFontHeight(this.font) * line), g, this.font);
                } else if (this.align == 2) {
                    shift = super.bounds.getWidth() - BitmapFont.measureWidth(this.text, lineStart, lineEnd, this.font);
                    BitmapFont.drawText(this.text, lineStart, lineEnd, super.bounds.left + shift, super.bounds.top + this.scrollOffset + (BitmapFont.getFontHeight(this.font) * line), g, this.font);
                } else if (this.align == 3) {
                    // justified: widen the spacing of long lines, then restore it
                    int savedSpaceWidth = BitmapFont.spaceWidths[this.font];
                    int lineWidth;
                    // Only lines wider than three quarters of the box are spread, for example over
                    // 75 in a box 100 wide. The width is measured without trimming. A line with no
                    // space keeps its width, so it is not spread.
                    int space = ByteArrays.indexOfByte(this.text, (byte) 0x20, this.lineStarts[line]);
                    // measureWidth reads spaceWidths, so each pass measures with the spacing
                    // widened by the pass before.
                    if ((lineWidth = BitmapFont.measureWidth(this.text, this.lineStarts[line], this.lineStarts[line + 1], this.font)) > (super.bounds.getWidth() * 3) >> 2
                            && space != -1 && space < this.lineStarts[line + 1]) {
                        while (lineWidth < super.bounds.getWidth()) {
                            lineWidth = BitmapFont.measureWidth(this.text, this.lineStarts[line], this.lineStarts[line + 1], this.font);
                            BitmapFont.spaceWidths[this.font] += 1;
                        }
                        // Each width is measured before the increment, so the loop ends one step
                        // past the first spacing that reached the box width. Subtracting 2 leaves
                        // the last spacing that measured narrower.
                        BitmapFont.spaceWidths[this.font] -= 2;
                    }
                    // Only one leading space is skipped here, and shift stays 0 for this
                    // alignment.
                    int leadingSpace = this.text[this.lineStarts[line]] == 0x20 ? 1 : 0;
                    BitmapFont.drawText(this.text, this.lineStarts[line] + leadingSpace, this.lineStarts[line + 1], super.bounds.left + shift, super.bounds.top + this.scrollOffset + (BitmapFont.getFontHeight(this.font) * line), g, this.font);
                    // spaceWidths is shared per font, so the original spacing is restored after
                    // every line.
                    BitmapFont.spaceWidths[this.font] = (byte) savedSpaceWidth;
                }
            }
        }
    }


    @Override
    public final String toString() {
        return new StringBuffer().append("adr: ").append(hashCode()).append("; type: ").append(getClass())
                .append("; txt: ").append(this.text).append("; font: ").append(this.font).append("; alignment: ")
                .append(this.align).append("; bounds: ").append(super.bounds).toString();
    }


    /**
     * Set by callers before setText. Both must be non-null for the replacement to run.
     */
    public static byte[] searchPattern;
    public static byte[] replacement;

    /**
     * Replaces every occurrence of pattern in text with substitute.
     */
    public static final byte[] replaceBytes(byte[] text, byte[] pattern, byte[] substitute) {
        // Returns the input array itself when the pattern or replacement is missing, when the
        // pattern is empty, or when nothing matches.
        if(text == null || pattern == null || substitute == null || pattern.length == 0){ return text; }
        int matched = 0;
        int matchCount = 0;
        // Non-overlapping matches number at most text.length / pattern.length, plus one slot for
        // the end marker set below.
        int[] matchStarts = new int[text.length/ pattern.length + 1];
        for (int i =0; i < text.length;i++) {
            // matched counts how many bytes of pattern have matched so far.
            if(text[i] == pattern[matched]) matched++;
            // A mismatch starts again one byte after the start of the partial match.
            else { i -= matched; matched = 0; }
            if(matched == pattern.length) {
                // Start positions are stored in output coordinates, because each earlier
                // replacement shifts later ones by pattern.length - substitute.length. Example:
                // "a%%b%%" with "%%" replaced by "#" stores 1 and 3, giving "a#b#".
                matchStarts[matchCount] = i-matched+1-matchCount*(pattern.length-substitute.length) ;
                matched = 0;
                matchCount++;
            }
        }
        byte[] result = text;
        if(matchCount>0)  {
            // Each match changes the length by substitute.length - pattern.length. "a%%b%%" with
            // "#" gives 6 - 2 * 1 = 4.
            result = new byte[text.length-matchCount*(pattern.length-substitute.length)];
            // After the last replacement the index stops on this end marker, so every remaining
            // byte comes from text.
            matchStarts[matchCount] = result.length;
            matchCount= 0;
            // Inside a replacement the bytes come from substitute. Elsewhere they come from text,
            // offset by the length change of the replacements already passed.
            for(int i = 0; i < result.length; i++) {
                // Leaving a replacement moves on to the next start, and the source offset grows by
                // one more length change.
                if( i-matchStarts[matchCount]==substitute.length) matchCount++;
                if((i-matchStarts[matchCount]<substitute.length)&&i-matchStarts[matchCount]>=0) result[i] = substitute[i-matchStarts[matchCount]];
                else result[i] = text[i+matchCount*(pattern.length-substitute.length)];
            }
        }
        return result;
    }


    /**
     * Sets the scrollbar and the vertical range it moves in.
     */
    public final void setScrollRange(SpriteItem scrollbar, int start, int end) {
        this.scrollbar = scrollbar;
        // Both ends are cut to short.
        this.scrollStart = (short)start;
        this.scrollEnd = (short)end;
    }


    public final void updateScrollPos() {
        if (this.scrollbar == null) {
            return;
        }
        // This is the inverse of key 97: offset -12 with track 40 and range 24 puts the bar 20
        // below scrollStart. range is positive only when the lines outnumber visibleLines, and
        // setText calls this only then.
        int maxScroll = (this.scrollEnd - this.scrollStart - this.scrollbar.bounds.getHeight());
        int range = this.lineCount() * BitmapFont.getFontHeight(this.font) - this.visibleLines * BitmapFont.getFontHeight(this.font);  // range in which the text can be moved
        // A negative offset gives a negative result, so subtracting it moves the bar down from
        // scrollStart.
        int yOfScrollbar = ((this.scrollOffset * maxScroll / range));
        // Only the bar's y changes. Its x stays.
        this.scrollbar.moveTo(this.scrollbar.bounds.left, this.scrollStart-yOfScrollbar);
    }


    /**
     * Specifies what kind of scroll should be on move.
     */
    public final void setMode(byte newMode) {
        switch (newMode) {
        case 0:

            // Mode 0 is refused when the whole text already fits the width, which leaves mode
            // unchanged.
            if (BitmapFont.measureWidth(this.text, this.font) <= super.bounds.getWidth())
            return;
            this.scrollDir = 1;
            this.textStart = 0;
            this.textEnd = 1;// to not start with 0 length text
            
            // Grows the window while the prefix one byte longer, plus "...", still fits.
            while (this.textEnd < this.text.length-1
            		&& super.bounds.getWidth() > BitmapFont.measureWidth(ByteArrays.copyLength(this.text, this.textStart, this.textEnd + 1), this.font)
            		+ BitmapFont.measureWidth(ByteArrays.toBytes("..."), this.font) ) {
            	this.textEnd++;
            }
            // shortText is the window's bytes plus "...", painted while scrolling is off.
            this.shortText = ByteArrays.concat(ByteArrays.copyLength(this.text, this.textStart, this.textEnd), ByteArrays.toBytes("..."));
            break;
        case 1:
            // Mode 1 is refused when all lines already fit.
            if (super.bounds.getHeight() >= BitmapFont.getFontHeight(this.font) * this.lineCount())
            return;
            break;

        }
        // Any other value is stored as is. Manual key scrolling is replaced by event 67, and
        // nothing moves until select.
        this.mode = newMode;
        this.scrolling = false;
        Keys.unsubscribe(this, (byte) 12);
        Keys.unsubscribe(this, (byte) 13);
        Keys.unsubscribe(this, (byte) 97);
        Keys.subscribe(this, (byte) 67);
    }



    /**
     * Starts automatic scrolling in the current mode.
     */
    public final void select() {
        if (this.mode == -1) {
            return;
        }
        this.scrolling = true;
       // The handle is shared by all boxes, so starting one box's scroll releases whichever handle
       // was held.
       if (GameState.textScrollTimer != -1) {
    	   Timers.stop(GameState.textScrollTimer);
        }
        switch (this.mode) {
        // Event 67 drives the step in onKey. Mode 0 asks for 300 and mode 1 for 1500.
        case 0:
            GameState.textScrollTimer = Timers.add(300, 67, true);
            break;
        case 1:
            GameState.textScrollTimer = Timers.add(1500, 67, true);
            break;
        }
        Timers.resume(GameState.textScrollTimer);
    }


    /**
     * Stops automatic scrolling and moves the text back to its start.
     */
    public final void deselect() {
        // This mirrors select, which does nothing without a mode.
        if( this.mode == -1 ) return;
        this.scrolling = false;
        switch ( this.mode ) {
        case 0 :
            this.textStart = 0;
            // Restores the window length found by setMode; for example, a shortText of 15 bytes
            // gives textEnd 12.
            this.textEnd = this.shortText.length - "...".length();
            break;

        case 1:
            this.scrollOffset = 0;
            break;

        }
        // Resetting the shared handle to -1 after release keeps select from releasing it
        // again.
        if (GameState.textScrollTimer != -1) {
        	Timers.stop(GameState.textScrollTimer);
        	GameState.textScrollTimer = -1;
        }
    }

}
