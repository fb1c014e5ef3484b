import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageItem extends CustomItem {

    /** Available content width in pixels; 0 when not set. */
    public int contentWidth;

    public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
	    Font.SIZE_MEDIUM);
    public Font plainFont = Font.getFont(Font.FACE_SYSTEM,
	    Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Font italicFont = Font.getFont(Font.FACE_SYSTEM,
	    Font.STYLE_ITALIC, Font.SIZE_MEDIUM);

    public int foregroundColor = 0xffffffff;

    public int contentHeight = 0;

    private Vector segments = new Vector();

    public boolean locked = false;

    /**
     * Creates an empty item that lays out text and image segments.
     * 
     * @param d
     *            Display, used for the default foreground color.
     */
    public MessageItem(Display d) {
	super(null);
	// Set the initial foreground color to the default screen color.
	foregroundColor = d.getColor(Display.COLOR_FOREGROUND);

	// Populate and prelayout the entire segment structure
	layoutSegments();
    }

    /**
     * Locks the CustomItem, preventing new segments from being appended. The
     * item is only painted once it is locked.
     */
    public final void lock() {
	this.locked = true;
    }

    public final int getMinContentWidth() {
	return this.getPrefContentWidth(0);
    }

    public final int getMinContentHeight() {
	return this.getPrefContentHeight(0);
    }

    public final int getPrefContentWidth(int width) {
	return this.availableWidth();
    }

    public final int getPrefContentHeight(int height) {
	return this.contentHeight + 3;
    }

    /**
     * Painting method from J2ME
     * 
     * @param g
     *            Graphics
     * @param w
     *            Width
     * @param h
     *            Height
     */
    public final void paint(Graphics g, int w, int h) {
	if (!this.locked) {
	    return;
	}

	TextSegment seg;

	int lastX = 0;
	int lastY = 0;
	int lastHeight = 0;

	for (int i = 0; i < this.segments.size(); i++) {
	    seg = (TextSegment) this.segments.elementAt(i);

	    seg.paint(g, lastX, lastY, lastHeight);

	    // Retrieve location data
	    lastX = seg.cursorX;
	    lastY = seg.cursorY;
	    lastHeight = seg.lineHeight;
	}
    }

    /**
     * Returns the available width, which is reported as 1 if no width has
     * been set.
     */
    public final int availableWidth() {
	if (this.contentWidth == 0) {
	    return 1;
	} else {
	    return this.contentWidth;
	}
    }

    /**
     * Lays out all segments in order and updates the preferred size.
     */
    private void layoutSegments() {
	int cx = 0;
	int cy = 0;
	int ch = 0;

	for (int i = 0; i < this.segments.size(); i++) {
	    TextSegment currentSegment = (TextSegment) this.segments
		    .elementAt(i);

	    currentSegment.layout(cx, cy, ch);

	    // Update metrics
	    cx = currentSegment.cursorX;
	    cy = currentSegment.cursorY;
	    ch = currentSegment.lineHeight;
	}

	if (cy == 0) {
	    cy = ch;
	}
	this.contentHeight = cy;
	this.setPreferredSize(this.getPrefContentWidth(0), cy + 1);
    }

    /**
     * Append a string to the CustomItem buffer with extra format attributes.
     * 
     * @param str
     *            The string to append.
     * @param color
     *            The color to use.
     * @param italic
     *            Draw with italicFont?
     * @param bold
     *            Draw with boldFont?
     */
    public final void appendFormatted(String str, int color, boolean italic,
	    boolean bold) {
	if (this.locked) {
	    return;
	}

	TextSegment newSegment = new TextSegment(this);
	newSegment.setText(str, color, italic, bold);

	this.segments.addElement(newSegment);
	this.layoutSegments();
    }

    /**
     * Append a string to the CustomItem buffer using the default font settings.
     * This is defined for semantic purposes. It is identical to simply calling
     * appendFormatted(str, color, false, false);
     * 
     * @param str
     *            The string to append.
     * @param color
     *            The color to use.
     */
    public final void appendColored(String str, int color) {
	this.appendFormatted(str, color, false, false);
    }

    /**
     * Append a string to the CustomItem buffer using the default font settings
     * and the default foreground color. This is defined for semantic purposes.
     * It is identical to simply calling appendFormatted(str, foregroundColor,
     * false, false);
     * 
     * @param str
     *            The string to append.
     */
    public final void appendText(String str) {
	this.appendFormatted(str, this.foregroundColor, false, false);
    }

    /**
     * Append an image to the CustomItem
     * 
     * @param img
     *            The Image to render in this item.
     */
    public final void appendImage(Image img) {
	if (this.locked) {
	    return;
	}

	TextSegment newSegment = new TextSegment(this);
	newSegment.setImage(img);

	this.segments.addElement(newSegment);
	this.layoutSegments();
    }

}
