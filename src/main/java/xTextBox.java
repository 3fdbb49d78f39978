/*
 * Lays out and paints a scrollable block of styled text on a MIDP Graphics. addLine turns markup
 * (%b, %i and %u toggle bold, italic and underline, %% is a literal percent) into single-style
 * runs in myText. prepare measures those runs with a Font and wraps them into numbered line pieces
 * in myLines, setting numLines and showLines. movePos and its wrappers keep textPos in range, and
 * paint draws the visible pieces and an optional scroll marker. prepare must run again after
 * addLine or clear before paint shows the change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class xTextBox {
    /**
     * Receives every drawString call made by paint.
     */
    private ACE myACE;

    /**
     * Parsed runs from addLine, in order; each is either a "\n" entry or text in one style, and
     * prepare reads them without changing them.
     */
    private Vector myText;
    /**
     * Built by prepare: wrapped pieces tagged with a line number and a pixel width, in ascending
     * line order; paint reads only this list.
     */
    private Vector myLines;

    /**
     * Set by prepare from the given font and reused by prepare and paint whenever a style change
     * needs a new Font.
     */
    private int fontSize;
    private int fontFace;

    /** Font height */
    public int fontHeight;

    /** Position in text */
    public int textPos;

    /** Number of lines of text */
    public int numLines;

    /** Numbers of presentable lines */
    public int showLines;

    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * Half of the height left below the last whole line, so the visible lines sit centred in the
     * box.
     */
    private int offsetY;

    public final int PLAIN = 0;
    public final int UNDERLINED = Font.STYLE_UNDERLINED;
    public final int BOLD = Font.STYLE_BOLD;
    public final int ITALIC = Font.STYLE_ITALIC;
    public final int SMALL = Font.SIZE_SMALL;
    public final int MEDIUM = Font.SIZE_MEDIUM;
    public final int LARGE = Font.SIZE_LARGE;
    public final int SYSTEM = Font.FACE_SYSTEM;
    public final int MONOSPACE = Font.FACE_MONOSPACE;
    public final int PROPORTIONAL = Font.FACE_PROPORTIONAL;

    /**
     * APPEND and DONOTWRAP lie above every MIDP Font style, size and face bit, so they can share
     * one int with them.
     */
    public final int APPEND = 0x1000;

    public final int DONOTWRAP = 0x2000;

    /**
     * Added to every text position in paint, but not to the scroll marker.
     */
    public int paintOffsetX;
    public int paintOffsetY;

    // Constructor
    public xTextBox(ACE myACE) {
        this.myACE = myACE;
        myText = new Vector(5, 3);
        myLines = new Vector(5, 3);
    }

    // Add text to list
    private void add(String text, int mode) {
        if (text == null) return;

        // len and line stay zero here; prepare fills them only for the pieces it puts in myLines.
        xEntry e = new xEntry();
        e.text = text;
        // DONOTWRAP and size or face bits never reach an entry.
        e.mode = mode & (APPEND | BOLD | ITALIC | UNDERLINED);
        e.len = 0;
        e.line = 0;
        myText.addElement(e);
    }

    // Add a line to xTextBox
    public void addLine(String ln) {
        // Flushes the buffer as one entry whenever the style changes or a newline is met. The
        // first run flushed in a call lacks APPEND, so prepare starts a new line for it; after
        // that APPEND stays set in md, so later runs continue the line. Example: "a%bB%b" gives
        // "a" with mode 0, then "B" with BOLD|APPEND.
        char c;
        int md = 0;
        int md2 = 0;
        int newLine = 0;
        StringBuffer sb = new StringBuffer();

        if (ln == null) return;
        for (int i = 0; i < ln.length(); i++) {
            c = ln.charAt(i);
            if (c == '\n') {
                newLine = 1;
            } else if (c == '%') {
                // Consumes the code letter so it is not copied into the text; an unknown code
                // keeps both characters.
                i++;
                // A trailing '%' is kept as a literal '%'
                c = i < ln.length() ? ln.charAt(i) : '%';
                switch (c) {
                    case 'i':
                        md ^= ITALIC;
                        break;

                    case 'b':
                        md ^= BOLD;
                        break;

                    case 'u':
                        md ^= UNDERLINED;
                        break;

                    case '%':
                        sb.append('%');
                        break;

                    default:
                        sb.append('%');
                        sb.append(c);
                        break;
                }
            } else {
                sb.append(c);
            }

            // md2 is the style the buffered text was typed in, so the flush uses it rather than
            // the newly toggled md.
            if (md != md2 || newLine == 1) {
                if (sb.length() > 0) {
                    add(sb.toString(), md2);
                    sb.setLength(0);
                    md |= APPEND;
                }
                md2 = md;
            }

            if (newLine == 1) {
                // The newline becomes its own entry with mode 0, which prepare treats as a line
                // break.
                add("\n", 0);
                newLine = 0;
            }
        }

        if (sb.length() > 0) {
            // md equals md2 here, since every change was flushed at the step that made it.
            add(sb.toString(), md);
        }
    }

    // Clear the list
    public void clear() {
        // numLines, showLines and textPos keep their values until the next prepare.
        paintOffsetX = 0;
        paintOffsetY = 0;

        if (!myText.isEmpty()) myText.removeAllElements();
        if (!myLines.isEmpty()) myLines.removeAllElements();
    }

    // Make the list able to present (word wrap)
    public void prepare(int sX, int sY, int eX, int eY, int flags, Font font) {
        // Usable width in pixels; a character that would push the running width past it starts a
        // new line.
        int len = eX - sX;
        int breaklen = 0;
        int mode = 0;
        int linelen = 0;
        int wtlen;
        int wt2len = 0;
        int start;
        int wordWrap = 1;
        int line;

        if ((flags & DONOTWRAP) != 0) {
            wordWrap = 0;
        }

        startX = sX;
        startY = sY;
        endX = eX;
        endY = eY;
        textPos = 0;

        fontFace = flags & (PROPORTIONAL | MONOSPACE);
        if (fontFace != 0 &&
                fontFace != MONOSPACE &&
                fontFace != PROPORTIONAL) {
            fontFace = 0;
        }
        fontSize = flags & (LARGE | SMALL);
        if (fontSize != SMALL && fontSize != 0 && fontSize != LARGE) {
            fontSize = 0;
        }

        // The face and size used by later Font.getFont calls come from the given font.
        fontSize = font.getSize();
        fontFace = font.getFace();
        fontHeight = font.getHeight();
        // Only whole lines count: a 100-pixel box with a 14-pixel font gives 7 lines, and offsetY
        // becomes (100 - 98) / 2 = 1.
        showLines = (eY - sY) / fontHeight;

        offsetY = (endY - startY - showLines * fontHeight) / 2;

        myLines.removeAllElements();

        // Starts at -1 so the first break, from a newline or a non-APPEND run, makes it 0; with no
        // text numLines ends at 0.
        line = -1;

        for (int i = 0; i < myText.size(); i++) {
            String data = ((xEntry) myText.elementAt(i)).text;
            int dataMode = ((xEntry) myText.elementAt(i)).mode;

            if (data.compareTo("\n") == 0) {
                linelen = 0;
                line++;
            } else {
                if ((dataMode & APPEND) == 0) {
                    linelen = 0;
                    line++;
                } else {
                    // APPEND is removed so it reaches neither the font style nor the stored mode.
                    dataMode &= ~APPEND;
                }

                // mode starts at 0, so plain runs use the given font itself; other styles get a
                // font with the same face and size.
                if (mode != dataMode) {
                    font = Font.getFont(fontFace, dataMode, fontSize);
                    mode = dataMode;
                }
                wtlen = 0;
                wt2len = 0;
                breaklen = 0;
                start = 0;

                // Run through the text
                int j;
                for (j = 0; j < data.length(); j++) {
                    if (wordWrap == 1) {
                        // Keeps the last space and the width before it as the preferred break
                        // point.
                        if (data.charAt(j) == ' ') {
                            breaklen = j;
                            wt2len = wtlen;
                        }
                    }

                    int tmpLen;
                    // Newlines take no width
                    if (data.charAt(j) == '\n') tmpLen = 0;
                    else tmpLen = font.charWidth(data.charAt(j));
                    if (linelen + tmpLen > len) {
                        // Break at the last space when wrapping words
                        if (wordWrap == 1) {
                            // A space at or before start is no break point, so a word wider than
                            // the box is cut at the overflowing character instead.
                            if (breaklen > start) {
                                j = breaklen;
                                wtlen = wt2len;
                            }
                        }

                        xEntry e = new xEntry();
                        e.text = data.substring(start, j);
                        e.mode = dataMode;
                        e.len = wtlen;
                        // The piece keeps the current line number and the text that follows moves
                        // to the next one. If an APPEND run overflows on its first character, this
                        // piece is empty.
                        e.line = line++;
                        myLines.addElement(e);

                        wtlen = 0;
                        start = j;
                        linelen = 0;

                        // A space at the break is dropped: start skips it and its width is not
                        // added to the new line.
                        if (data.charAt(j) == ' ') {
                            start++;
                            continue;
                        }
                    }
                    linelen += tmpLen;
                    wtlen += tmpLen;
                }

                // What remains after the last break stays on the current line, where a following
                // APPEND run may join it.
                if (start < j) {
                    xEntry e = new xEntry();
                    e.text = data.substring(start, j);
                    e.mode = dataMode;
                    e.len = wtlen;
                    e.line = line;
                    myLines.addElement(e);
                }
            }
        }

        numLines = line + 1;
        line = 0;

        // Remove spaces
        for (int i = 0; i < myLines.size(); i++) {
            if (((xEntry) myLines.elementAt(i)).line != line) {
                line = ((xEntry) myLines.elementAt(i)).line;
                xEntry e;
                if (i > 0) {
                    e = (xEntry) myLines.elementAt(i - 1);
                    if (e.text.length() > 1) {
                        if (e.text.charAt(e.text.length() - 1) == ' ') {
                            e.text = e.text.substring(0, e.text.length() - 1);
                            myLines.setElementAt(e, i - 1);
                        }
                    }
                }
                e = (xEntry) myLines.elementAt(i);
                if (e.text.length() > 1) {
                    if (e.text.charAt(0) == ' ') {
                        e.text = e.text.substring(1, e.text.length());
                        myLines.setElementAt(e, i);
                    }
                }
            }
        }
    }

    // Move position
    public void movePos(int n) {
        // Zero jumps to the top; any other n is relative. The upper bound is applied first, so
        // when all text fits the result is 0. Example: 20 lines, 7 shown, textPos 10, n = 7 gives
        // 17, clamped to 13.
        if (n == 0) textPos = 0;
        else textPos += n;

        if (textPos > numLines - showLines) textPos = numLines - showLines;
        if (textPos < 0) textPos = 0;
    }

    /**
     * Set pos at 0
     */
    public void setHome() {
        textPos = 0;
    }

    /**
     * Set pos at end, i.e. the last lines are showed.
     */
    public void setEnd() {
        textPos = numLines - showLines;
        if (textPos < 0) textPos = 0;
    }

    public void pageDown() {
        movePos(showLines);
    }

    public void pageUp() {
        movePos(-showLines);
    }

    /**
     * Is pos 0?
     *
     * @return True (if pos is 0) else False
     */
    public boolean isHome() {
        if (textPos == 0) return true;
        else return false;
    }

    /**
     * Is pos at the end of text?
     *
     * @return True if end of text is reached else False
     */
    public boolean isEnd() {
        // Also true when all the text fits in the box.
        if (textPos + showLines >= numLines) return true;
        else return false;
    }

    /**
     * Get pos
     *
     * @return pos
     */
    public int getPos() {
        return textPos;
    }

    /**
     * Get lines
     *
     * @return lines in view
     */
    public int getLines() {
        return showLines;
    }

    /**
     * Get total lines
     *
     * @return total lines in text
     */
    public int getTotalLines() {
        return numLines;
    }


    public void setPaintOffsetX(int off) {
        paintOffsetX = off;
    }

    public void setPaintOffsetY(int off) {
        paintOffsetY = off;
    }

    /**
     * Paint the text
     *
     * @param g      graph
     * @param center Should the text be centred?
     * @param mark   Should there be a marker for scroll position
     */
    public void paint(Graphics g, boolean center, boolean mark) {
        int mode = -1;
        int xPos = 0;
        xEntry e;
        int yOffset = 0;
        int i, m;

        // Remember old font
        Font oldFont = g.getFont();

        // Find out where to start
        for (i = 0; i < myLines.size(); i++) {
            // Pieces are in line order, so the first one on or after textPos is where drawing
            // begins.
            try {
                e = (xEntry) myLines.elementAt(i);
                if (e.line >= textPos) break;
            } catch (Exception ee) {
                break;
            }
        }

        // With no piece at or after textPos, such as after clear or before prepare, nothing is
        // drawn.
        if (i == myLines.size()) return;

        if (numLines < showLines) {
            // When the text is shorter than the box, spare height is spread as gaps: 7 shown, 3
            // lines and a 14-pixel font give 14 * 4 / 4 = 14 extra pixels per step and before the
            // first line.
            yOffset = fontHeight * (showLines - numLines) / (numLines + 1);
        }

        int lineStep = (fontHeight + yOffset);

        int l = -1;
        int scroll = textPos;

        for (; i < myLines.size(); i++) {
            e = (xEntry) myLines.elementAt(i);

            if (l != e.line) {
                // Stops at the first line below the visible window.
                if (e.line - scroll >= showLines) break;

                l = e.line;

                // Should the text be centred?
                if (center) {
                    // Adds the widths of every later piece on this line, so a line made of several
                    // styled runs is centred as a whole.
                    m = e.len;
                    for (int j = i + 1; j < myLines.size(); j++) {
                        if (((xEntry) myLines.elementAt(j)).line == l) {
                            m += ((xEntry) myLines.elementAt(j)).len;
                        }
                    }
                    xPos = (endX - startX - m) / 2;
                    // The 3-pixel shift applies only when the marker is requested but not drawn
                    // because all lines fit.
                    if (mark == true && showLines >= numLines) xPos += 3;
                } else {
                    xPos = 0;
                }
            }

            // mode starts at -1 so the first piece always sets a font.
            if (e.mode != mode) {
                mode = e.mode;
                g.setFont(Font.getFont(fontFace, mode, fontSize));
            }

            // Newline pieces may still switch the font but draw nothing and add no width.
            if (e.text.length() == 1 && e.text.charAt(0) == '\n') continue;
            myACE.drawString(g, e.text,
                    paintOffsetX + startX + xPos,
                    paintOffsetY + startY + offsetY + (e.line - scroll) * (lineStep) + yOffset,
                    0);

            xPos += e.len;
        }

        g.setFont(oldFont);
        if (mark == true && showLines < numLines) {
            g.drawRect(endX + 1, startY, 6, endY - startY + 1);
            // Thumb height and top are the visible share and the scrolled share of the inner
            // height. Example: a 100-pixel box, 7 of 20 lines, textPos 13: tmp = 98 * 7 / 20 = 34,
            // tmp2 = 98 * 13 / 20 = 63; 34 + 2 + 63 = 99 reaches endY - 1, so tmp is reset to 97 -
            // 63 = 34, keeping the thumb inside the outline.
            int tmp = ((endY - startY - 2) * showLines) / numLines;
            int tmp2 = ((endY - startY - 2) * textPos) / numLines;
            if ((tmp + startY + 2 + tmp2) >= endY - 1)
                tmp = (endY - 1 - startY - 2) - tmp2;
            g.fillRect(endX + 3, startY + 2 + tmp2, 2, tmp);
        }
    }

}
