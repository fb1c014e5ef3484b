import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextSegment {

    private String text = null;
    private Image image = null;
    private int color = 0xffffffff;
    private boolean italic = false;
    private boolean bold = false;
    private Vector lines = new Vector();
    private MessageItem owner;

    public int cursorX;
    public int cursorY;
    public int lineHeight;
    private int fontHeight = 0;

    public TextSegment(MessageItem owner) {
	this.owner = owner;
	this.fontHeight = ((owner.italicFont.getHeight() > owner.plainFont
		.getHeight())) ? owner.italicFont.getHeight()
		: owner.plainFont.getHeight();
    }

    private int measureWidth(String msg) {
	if (this.italic) {
	    return this.owner.italicFont.stringWidth(msg);
	} else if (this.bold) {
	    return this.owner.boldFont.stringWidth(msg);
	} else {
	    return this.owner.plainFont.stringWidth(msg);
	}
    }

    private void wrapText() {
	this.lines.removeAllElements();

	String msg = this.text;

	for (int i = 0; i < msg.length(); i++) {
	    if ((msg.charAt(i) == ' ') || (msg.charAt(i) == ',')
		    || (msg.charAt(i) == '.') || (msg.charAt(i) == '!')
		    || (msg.charAt(i) == '?') || (msg.charAt(i) == '\n')
		    || (msg.charAt(i) == ';') || (msg.charAt(i) == ':')
		    || (msg.charAt(i) == '-') || (msg.charAt(i) == '+')
		    || (this.measureWidth(msg.substring(0, i + 1)) > this.owner
			    .availableWidth())) {

		String lineString;
		// A first character wider than the line still takes a line of its own.
		if ((i > 0) && (this.measureWidth(msg.substring(0, i + 1)) > this.owner
			.availableWidth())) {
		    lineString = msg.substring(0, i);
		    msg = msg.substring(i, msg.length());
		} else {
		    lineString = msg.substring(0, i + 1);
		    msg = msg.substring(i + 1, msg.length());
		}
		this.lines.addElement(lineString);

		i = -1;
	    }
	}

	if (!msg.equals("")) {
	    this.lines.addElement(msg);
	}

    }

    public final void setText(String str, int color, boolean italic,
	    boolean bold) {
	this.text = str;
	this.italic = italic;
	this.bold = bold;
	this.color = color;

	this.image = null;

	this.wrapText();
    }

    public final void setImage(Image img) {
	this.image = img;
	this.text = null;
    }

    public final void layout(int lastX, int lastY, int lastHeight) {
	int curX = lastX;
	int curY = lastY;
	int curH = lastHeight;

	if (this.image != null) {
	    // Adjust the maximum line height if the image height
	    // is taller.

	    if (this.image.getHeight() > curH) {
		curH = this.image.getHeight();
	    }

	    // Is there enough space left for this image?
	    if ((this.image.getWidth() + lastX) > this.owner.availableWidth()) {
		// There isn't enough space. Adjust for newline y increase.
		if (curY == 0) {
		    curY = curH;
		}

		curY += curH;
		curX = this.image.getWidth();
	    } else {
		// Adjust the maximum line height if the image height
		// is taller.

		if (this.image.getHeight() > curH) {
		    curH = this.image.getHeight();
		}
		curX += this.image.getWidth();
	    }
	} else {
	    String thisLine;
	    int curLineWidth;

	    // Iterate the lines and measure them.
	    for (int i = 0; i < this.lines.size(); i++) {
		thisLine = (String) this.lines.elementAt(i);
		curLineWidth = this.measureWidth(thisLine);

		// Is there enough free horizontal space for this?
		if ((curLineWidth + curX) > this.owner.availableWidth()) {
		    // There isn't enough so wrap the string.
		    if (curY == 0) {
			curY = curH;
		    }

		    curY += curH;
		    curX = curLineWidth;
		    curH = this.fontHeight;
		} else {
		    // Enough space. Adjust the maximum line height if the text
		    // height
		    // is taller.

		    if (this.fontHeight > curH) {
			curH = this.fontHeight;
		    }
		    curX += curLineWidth;
		}

		// Carriage return. If this is hit, we need to insert a newline
		// at the end of the line.

		if (thisLine.charAt(thisLine.length() - 1) == '\n') {
		    // We have a newline. Adjust y and x.
		    if (curY == 0) {
			curY = curH;
		    }

		    curY += curH;
		    curX = 0;
		    curH = this.fontHeight;
		}
	    }
	}

	// Store the calculated good values.
	this.cursorX = curX;
	this.cursorY = curY;
	this.lineHeight = curH;
    }

    private static String stripNewline(String str) {
	String data;
	if (str.charAt(str.length() - 1) == '\n') {
	    data = str.substring(0, str.length() - 1);
	} else {
	    data = str;
	}

	return data;
    }

    public final void paint(Graphics g, int lastX, int lastY, int lastHeight) {
	int curX = lastX;
	int curY = lastY;
	int curH = lastHeight;
	int curWordWidth;

	if (this.image != null) {
	    // Is there enough space left for this image?
	    if ((this.image.getWidth() + curX) > this.owner.availableWidth()) {
		// There isn't enough space. Adjust for newline y increase.
		curY += curH;
		curX = this.image.getWidth();

		// Print the image on a new line
		g.drawImage(this.image, 0, curY, Graphics.TOP | Graphics.LEFT);

		// The new line takes the image height.
		curH = this.image.getHeight();

	    } else {
		// Print the image in the current context
		g.drawImage(this.image, curX, curY, Graphics.TOP
			| Graphics.LEFT);
		// Adjust the maximum line height if the image height
		// is taller.

		if (this.image.getHeight() > curH) {
		    curH = this.image.getHeight();
		}
		curX += this.image.getWidth();
	    }
	} else {
	    String thisLine;

	    // Iterate text and render the words and their effects.
	    for (int i = 0; i < this.lines.size(); i++) {
		thisLine = (String) this.lines.elementAt(i);

		// Apply color effects. They won't be active until
		// DrawString is called.

		g.setColor(this.color);

		// Apply italics and boldface if defined

		if (this.bold) {
		    g.setFont(this.owner.boldFont);
		}
		if (this.italic) {
		    g.setFont(this.owner.italicFont);
		}
		if (!this.italic && !this.bold) {
		    g.setFont(this.owner.plainFont);
		}

		curWordWidth = this.measureWidth(thisLine);

		// Is there enough free horizontal space for this?
		if ((curWordWidth + curX) > this.owner.availableWidth()) {
		    // There isn't enough so wrap the string.
		    curY += curH;
		    curX = curWordWidth;
		    curH = this.fontHeight;

		    // Display the line.
		    g.drawString(stripNewline(thisLine), 0, curY,
			    Graphics.TOP | Graphics.LEFT);
		} else {
		    // Enough space. Adjust the maximum line height if the text
		    // height
		    // is taller.
		    g.drawString(stripNewline(thisLine), curX, curY,
			    Graphics.TOP | Graphics.LEFT);

		    if (this.fontHeight > curH) {
			curH = this.fontHeight;
		    }
		    curX += curWordWidth;
		}

		// Carriage return. If this is hit, we need to insert a newline
		// at the end of the line.

		if (thisLine.charAt(thisLine.length() - 1) == '\n') {
		    // We have a newline. Adjust y and x.
		    curY += curH;
		    curX = 0;
		    curH = this.fontHeight;
		}
	    }
	}

	// Store the calculated good values.
	this.cursorX = curX;
	this.cursorY = curY;
	this.lineHeight = curH;
    }
}
