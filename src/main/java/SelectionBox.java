/*
 * Builds a scrollable list of plain text and selectable links for a MIDP canvas wrapped by ACE.
 * Callers queue entries with addSelection, then call prepare, which word-wraps every entry into
 * numbered display rows in sbLines. paint draws the rows from sbLineOffset down to the last row
 * that fits, plus a scrollbar when the rows overflow. key routes ACE key codes to the line and
 * page scroll methods, which move sbLineCursor between links and shift sbLineOffset, and to
 * chooseSelection, which hands the selected row's return string to the SelectionBoxInterface
 * callback. Rows of one wrapped link share a return string, and that string groups them for
 * bullets, highlighting and cursor moves.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectionBox {
    // - Public Constants - /////////////////////////////////
    public final int LEFT = 0;
    public final int CENTER = 1;
    public final int RIGHT = 2;
    public final int TOP = 4;
    public final int MIDDLE = 8;
    public final int BOTTOM = 16;
    // - Data - /////////////////////////////////////////////
    public ACE myWrapDisp;
    /**
     * Receives the return string of the selected row from chooseSelection.
     */
    public SelectionBoxInterface SBI;
    // - Display Data - //////////////////////////////////
    public int sbPosX;
    public int sbPosY;
    public int sbWidth;
    public int sbHeight;
    public int sbBgColor;
    public int sbFgColor;
    public boolean sbPaintLinkBackground;
    public int sbInactiveLinkBgColor;
    public int sbActiveLinkBgColor;
    public int sbInactiveLinkFgColor;
    public int sbActiveLinkFgColor;
    public boolean sbPaintBorder;
    public Font sbFont;
    public int sbFontHeight;
    /**
     * Queued entries, keyed by a field name plus the entry index: sbText, sbLink, sbReturn and
     * sbBullet for entries 0 to sbDataCount - 1.
     */
    public Hashtable sbData = new Hashtable();
    public int sbDataCount;
    /**
     * Wrapped rows built by prepare, keyed by sbType, sbLine, sbReturn and sbBullet plus the row
     * index. Only Link rows carry sbReturn and sbBullet, so those lookups return null for text
     * rows.
     */
    public Hashtable sbLines = new Hashtable();
    public int sbLineCount;
    /**
     * Row index of the selected row; sbLineOffset is the index of the first row shown at the top
     * of the box.
     */
    public int sbLineCursor;
    public int sbLineOffset;
    public int sbTextAlign;
    public int sbLinkAlign;
    public Image sbBullet;
    public int sbBulletWidth;
    /**
     * Color of the copy that drawString puts one pixel up and left when the SHADOW bit is set.
     */
    private static int shadowColor = 0x00606060;
    // - Constructor - //////////////////////////////////////
    public SelectionBox(ACE inWrapDisp, SelectionBoxInterface inSBI, Font inFont) {
        SBI = inSBI;
        myWrapDisp = inWrapDisp;
        sbPosX = 0;
        sbPosY = 0;
        // Defaults to the full ACE display size; the setters can move or shrink the box before
        // prepare and paint.
        sbWidth = myWrapDisp.getWidth();
        sbHeight = myWrapDisp.getHeight();
        sbBgColor = 0x00ffffff;
        sbFgColor = 0x00000000;
        sbInactiveLinkBgColor = 0x00cccccc;
        sbActiveLinkBgColor = 0x00cccccc;
        sbInactiveLinkFgColor = 0x000000aa;
        sbActiveLinkFgColor = 0x000000aa;
        sbFont = inFont;
        sbFontHeight = sbFont.getHeight();
        // 4 has neither bit 1 nor bit 2 set, so text starts left-aligned, as links do with 0.
        sbTextAlign = 4;
        sbLinkAlign = 0;

        // If /bullet.png cannot be loaded, sbBullet stays null and sbBulletWidth stays 0. No
        // bullets are then drawn, and wrapping reserves no bullet space.
        try {
            sbBullet = Image.createImage("/bullet.png");
        } catch (Exception ignored) {
        }

        if (null != sbBullet) {
            sbBulletWidth = sbBullet.getWidth();
        }
    }
    // - Public Select Calls - //////////////////////////////
    public void setPosX(int inX) {
        sbPosX = inX;
    }

    public void setPosY(int inY) {
        sbPosY = inY;
    }

    /**
     * Rows already built keep their old wrapping until prepare runs again, since prepare reads
     * sbWidth.
     */
    public void setWidth(int inW) {
        sbWidth = inW;
    }

    public void setHeight(int inH) {
        sbHeight = inH;
    }

    public int getHeight() {
        return sbHeight;
    }

    public void setBgColor(int inBG) {
        sbBgColor = inBG;
    }

    public void setFgColor(int inFG) {
        sbFgColor = inFG;
    }

    /**
     * The first color is for inactive links; the second is for the selected link and its other
     * wrapped rows.
     */
    public void setLinkBgColor(int inILBG, int inALBG) {
        sbInactiveLinkBgColor = inILBG;
        sbActiveLinkBgColor = inALBG;
    }

    public void setLinkFgColor(int inILFG, int inALFG) {
        sbInactiveLinkFgColor = inILFG;
        sbActiveLinkFgColor = inALFG;
    }

    public void setBorderVisible(boolean inPB) {
        sbPaintBorder = inPB;
    }

    public void setTextAlign(int inA) {
        sbTextAlign = inA;
    }

    public void setLinkAlign(int inA) {
        sbLinkAlign = inA;
    }

    /**
     * Caches the new height for row spacing and getMaxLines. prepare must run again so that
     * wrapping uses the new glyph widths.
     */
    public void setFont(Font inF) {
        sbFont = inF;
        sbFontHeight = sbFont.getHeight();
    }

    /**
     * Adds a text-only entry with its bullet flag off.
     */
    public void addSelection(String inS) {
        addSelection(inS, null, null, "false");
    }

    /**
     * Adds an entry with text inS, link label inL and return string inR, with the bullet flag on.
     */
    public void addSelection(String inS, String inL, String inR) {
        addSelection(inS, inL, inR, "true");
    }

    /**
     * Appends an entry under index sbDataCount. Null parts become empty strings, which prepare
     * skips, so an entry may be text only, link only or both. Links given no return value all
     * store an empty string, so they compare equal and act as one link. A bullet flag other than
     * true or false, in any case, becomes "true". A valid flag keeps its case because
     * string2boolean lowercases it when reading.
     */
    public void addSelection(String inS, String inL, String inR, String inB) {
        if (null == inS) inS = "";
        sbData.put("sbText" + sbDataCount, inS);
        if (null == inL) inL = "";
        sbData.put("sbLink" + sbDataCount, inL);
        if (null == inR) inR = "";
        sbData.put("sbReturn" + sbDataCount, inR);
        if (null == inB || (!inB.toLowerCase().equals("false") && !inB.toLowerCase().equals("true")))
            inB = "true";
        sbData.put("sbBullet" + sbDataCount, inB);
        sbDataCount++;
    }
    // - Private Select Calls - /////////////////////////////
    private boolean string2boolean(String inTemp) {
        if (null != inTemp && inTemp.toLowerCase().equals("true"))
            return true;
        else
            return false;
    }

    /**
     * Word-wraps inS into rows appended at sbLineCount, each tagged inType. Link rows also copy
     * entry inI's return string and bullet flag. For both types a row must stay narrower than inW
     * minus the bullet width. endIndex scans ahead, while breakIndex remembers the last space at
     * which the current row still fits. A newline, or a space past the limit, emits the row up to
     * breakIndex and restarts the scan just after it. Example: "ab\ncd" that fits emits "ab" at
     * the newline, then "cd" when the scan reaches the end.
     */
    private void splitString(String inS, String inType, int inI, int inW) {
        int strIndex = 0;
        int endIndex = 0;
        // last position where the current line may be broken
        int breakIndex = 0;
        boolean line;
        String temp;

        while (strIndex < inS.length()) {
            if (inS.charAt(endIndex) == ' ' || inS.charAt(endIndex) == '\n') {
                if (inS.charAt(endIndex) == '\n')
                    line = true;
                else
                    line = false;

                // A space where the row so far still fits only moves the candidate break; the row
                // is emitted later.
                if (inS.charAt(endIndex) == ' ' && sbFont.stringWidth(inS.substring(strIndex, endIndex)) < (inW - sbBulletWidth))
                    breakIndex = endIndex;
                else {
                    // Reached on a newline or on a space past the limit; a newline whose row fits
                    // breaks right there.
                    if (sbFont.stringWidth(inS.substring(strIndex, endIndex)) < (inW - sbBulletWidth))
                        breakIndex = endIndex;

                    // No earlier break exists in this row, as with a single word wider than the
                    // limit, so the row runs to endIndex unsplit.
                    if (breakIndex <= strIndex)
                        breakIndex = endIndex;

                    temp = inS.substring(strIndex, breakIndex);
                    sbLines.put("sbType" + sbLineCount, inType);
                    sbLines.put("sbLine" + sbLineCount, temp);

                    if (inType.equals("Link")) {
                        sbLines.put("sbReturn" + sbLineCount, sbData.get("sbReturn" + inI));
                        sbLines.put("sbBullet" + sbLineCount, sbData.get("sbBullet" + inI));
                    }

                    line = true;
                }

                // Skips the break character and rewinds endIndex to it, so words already scanned
                // past breakIndex are measured again for the next row.
                if (line) {
                    strIndex = breakIndex + 1;
                    endIndex = breakIndex;
                    sbLineCount++;
                }
            }

            endIndex++;

            // At the end of the string. If the rest is too wide and holds a break, the part up to
            // that break is emitted first, then the remainder becomes the final line, and
            // strIndex = length ends the loop.
            if (endIndex >= inS.length()) {
                if (breakIndex > strIndex && sbFont.stringWidth(inS.substring(strIndex, inS.length())) > (inW - sbBulletWidth)) {
                    temp = inS.substring(strIndex, breakIndex);
                    sbLines.put("sbType" + sbLineCount, inType);
                    sbLines.put("sbLine" + sbLineCount, temp);

                    if (inType.equals("Link")) {
                        sbLines.put("sbReturn" + sbLineCount, sbData.get("sbReturn" + inI));
                        sbLines.put("sbBullet" + sbLineCount, sbData.get("sbBullet" + inI));
                    }

                    strIndex = breakIndex + 1;
                    endIndex = inS.length();
                    sbLineCount++;
                }

                // The rest of the string always becomes the last row, even when it is empty:
                // "abc\n" ends with an empty row after "abc".
                temp = inS.substring(strIndex, inS.length());
                sbLines.put("sbType" + sbLineCount, inType);
                sbLines.put("sbLine" + sbLineCount, temp);

                if (inType.equals("Link")) {
                    sbLines.put("sbReturn" + sbLineCount, sbData.get("sbReturn" + inI));
                    sbLines.put("sbBullet" + sbLineCount, sbData.get("sbBullet" + inI));
                }

                strIndex = inS.length();
                sbLineCount++;
            }
        }
    }
    // - Public Item Calls - ////////////////////////////////
    public void prepare() {
        String temp;
        int tempW = sbWidth - 20 - 10 - 2;
        String inType = null;
        sbLineCount = 0;
        sbLines.clear();

        for (int inI = 0; inI < sbDataCount; inI++) {
            if (null != (temp = (String) sbData.get("sbText" + inI)) && temp.length() > 0) {
                if (temp.indexOf('\n') == -1 && sbFont.stringWidth(temp) < tempW) {
                    sbLines.put("sbType" + sbLineCount, "String");
                    sbLines.put("sbLine" + sbLineCount, temp);
                    sbLineCount++;
                } else
                    splitString(temp, "String", inI, tempW);
            }

            if (null != (temp = (String) sbData.get("sbLink" + inI)) && temp.length() > 0) {
                if (temp.indexOf('\n') == -1 && sbFont.stringWidth(temp) < (tempW - sbBulletWidth)) {
                    sbLines.put("sbType" + sbLineCount, "Link");
                    sbLines.put("sbLine" + sbLineCount, temp);
                    sbLines.put("sbReturn" + sbLineCount, sbData.get("sbReturn" + inI));
                    sbLines.put("sbBullet" + sbLineCount, sbData.get("sbBullet" + inI));
                    sbLineCount++;
                } else
                    splitString(temp, "Link", inI, tempW);
            }
        }
    }

    /**
     * Counts the rows that fit once 20 pixels are taken from sbHeight; paint starts rows 10 pixels
     * below sbPosY. Height 208 with a 17-pixel font gives 188 / 17 = 11.
     */
    public int getMaxLines() {
        return (sbHeight - 10 - 10) / sbFontHeight;
    }

    /**
     * Moves the cursor to the nearest link row above it that belongs to a different link, so all
     * wrapped rows of the current link are skipped together. The view stays put when such a row is
     * found.
     */
    public void scrollLineUp() {
        String type;
        String temp;
        int prevLineCursor;
        boolean scrollView = true;
        prevLineCursor = sbLineCursor;
        System.out.println("sbLineCursor :: (" + sbLineCursor + ")");
        System.out.println("getMaxLines () :: (" + getMaxLines() + ")");
        System.out.println("sbLineOffset :: (" + sbLineOffset + ")");

        // The search stops above sbLineOffset, so only rows below the top visible row are
        // candidates.
        for (int tempI = (sbLineCursor - 1); tempI > sbLineOffset; tempI--) {
            type = (String) sbLines.get("sbType" + tempI);
            temp = (String) sbLines.get("sbReturn" + tempI);
            // A text row under the cursor has no return string, so any link row qualifies in that
            // case.
            if (null != type && type.equals("Link") && null != temp && !temp.equals(sbLines.get("sbReturn" + sbLineCursor))) {
                sbLineCursor = tempI;
                scrollView = false;
                break;
            }
        }

        // With no link found, the cursor steps up one row and stops at 0.
        if (prevLineCursor == sbLineCursor && sbLineCursor > 0)
            sbLineCursor--;

        System.out.println("sbLineCursor :: (" + sbLineCursor + ")");

        // Only a fruitless search scrolls the view, by one row, with the offset clamped at 0.
        if (scrollView && sbLineCount > getMaxLines()) {
            sbLineOffset--;
            if (sbLineOffset < 0)
                sbLineOffset = 0;
        }
    }

    /**
     * Mirrors scrollLineUp downward, searching from the row after the cursor through the last
     * visible row, sbLineOffset + getMaxLines() - 1.
     */
    public void scrollLineDown() {
        String type;
        String temp;
        int prevLineCursor;
        boolean scrollView = true;
        prevLineCursor = sbLineCursor;

        System.out.println("sbLineCursor :: (" + sbLineCursor + ")");
        System.out.println("getMaxLines () :: (" + getMaxLines() + ")");
        System.out.println("sbLineCount :: (" + sbLineCount + ")");

        for (int tempI = (sbLineCursor + 1); tempI < sbLineOffset + getMaxLines(); tempI++) {
            type = (String) sbLines.get("sbType" + tempI);
            temp = (String) sbLines.get("sbReturn" + tempI);
            if (null != type && type.equals("Link") && null != temp && !temp.equals(sbLines.get("sbReturn" + sbLineCursor))) {
                sbLineCursor = tempI;
                scrollView = false;
                break;
            }
        }

        // Without a link to jump to, the cursor advances only while rows remain below the view.
        // With 40 rows, 11 visible and offset 29, it stays put.
        if (prevLineCursor == sbLineCursor) {
            if (sbLineCount > getMaxLines() + sbLineOffset) {
                if (sbLineCursor < sbLineCount)
                    sbLineCursor++;
            }
        }

        System.out.println("sbLineCursor :: (" + sbLineCursor + ")");

        // The offset is clamped so that the last screen ends at the final row: with 40 rows and 11
        // visible, it never exceeds 29.
        if (scrollView && sbLineCount > getMaxLines()) {
            sbLineOffset++;
            if (sbLineOffset > (sbLineCount - getMaxLines()))
                sbLineOffset = (sbLineCount - getMaxLines());
        }
    }

    /**
     * Same link search as scrollLineUp(), but the view moves a whole screen and the cursor stays
     * in view.
     */
    public void scrollPageUp() {
        String type;
        String temp;
        int prevLineCursor;
        boolean scrollView = true;
        prevLineCursor = sbLineCursor;
        System.out.println("sbLineCursor :: (" + sbLineCursor + ")");

        for (int tempI = (sbLineCursor - 1); tempI > sbLineOffset; tempI--) {
            type = (String) sbLines.get("sbType" + tempI);
            temp = (String) sbLines.get("sbReturn" + tempI);
            if (null != type && type.equals("Link") && null != temp && !temp.equals(sbLines.get("sbReturn" + sbLineCursor))) {
                sbLineCursor = tempI;
                scrollView = false;
                break;
            }
        }

        if (prevLineCursor == sbLineCursor && sbLineCursor > 0)
            sbLineCursor--;

        System.out.println("sbLineCursor :: (" + sbLineCursor + ")");

        if (scrollView && sbLineCount > getMaxLines()) {
            sbLineOffset = sbLineOffset - getMaxLines();
            if (sbLineOffset < 0)
                sbLineOffset = 0;
            // Example with 11 visible rows: offset 20 and cursor 24 become offset 9 and cursor 19,
            // the new last visible row.
            if (sbLineCursor >= sbLineOffset + getMaxLines())
                sbLineCursor = sbLineOffset + getMaxLines() - 1;
        }
    }

    /**
     * Same link search as scrollLineDown(), but the view moves a whole screen, clamped as there,
     * and the cursor stays in view.
     */
    public void scrollPageDown() {
        String type;
        String temp;
        int prevLineCursor;
        boolean scrollView = true;
        prevLineCursor = sbLineCursor;
        System.out.println("sbLineCursor :: (" + sbLineCursor + ")");

        for (int tempI = (sbLineCursor + 1); tempI < sbLineOffset + getMaxLines(); tempI++) {
            type = (String) sbLines.get("sbType" + tempI);
            temp = (String) sbLines.get("sbReturn" + tempI);
            if (null != type && type.equals("Link") && null != temp && !temp.equals(sbLines.get("sbReturn" + sbLineCursor))) {
                sbLineCursor = tempI;
                scrollView = false;
                break;
            }
        }

        if (prevLineCursor == sbLineCursor) {
            if (sbLineCount > getMaxLines() + sbLineOffset) {
                if (sbLineCursor < sbLineCount)
                    sbLineCursor++;
            }
        }

        System.out.println("sbLineCursor :: (" + sbLineCursor + ")");

        if (scrollView && sbLineCount > getMaxLines()) {
            sbLineOffset = sbLineOffset + getMaxLines();
            if (sbLineOffset > (sbLineCount - getMaxLines()))
                sbLineOffset = (sbLineCount - getMaxLines());
            // Example with 40 rows and 11 visible: offset 20 becomes 31, which is clamped to 29. A
            // cursor left at 26 is then raised to 29, the new top row.
            if (sbLineCursor < sbLineOffset)
                sbLineCursor = sbLineOffset;
        }
    }

    /**
     * Sends the return string of the cursor row. On a text row the lookup finds no key and the
     * callback gets null; on a link added without a return value it gets an empty string.
     */
    public void chooseSelection() {
        SBI.SelectionBoxResponse((String) sbLines.get("sbReturn" + sbLineCursor));
    }
    // - System Access Calls - //////////////////////////////
    public void key(int inKey) {
        if (inKey == myWrapDisp.KeyUp)
            scrollLineUp();
        else if (inKey == myWrapDisp.KeyDown)
            scrollLineDown();
        else if (inKey == myWrapDisp.KeyLeft)
            scrollPageUp();
        else if (inKey == myWrapDisp.KeyRight)
            scrollPageDown();
        else if (inKey == myWrapDisp.KeyFire)
            chooseSelection();
    }

    /**
     * Drops all entries and rows and resets the cursor and view to the top; entries added
     * afterwards are numbered from 0 again.
     */
    public void clear() {
        sbDataCount = 0;
        sbLineCount = 0;
        sbLineCursor = 0;
        sbLineOffset = 0;
        sbData.clear();
        sbLines.clear();
    }

    /**
     * Fills the box and optionally outlines it. It draws a scrollbar when the rows overflow, then
     * draws each visible row at sbPosY + 10 plus its position in the view times the font height.
     */
    public void paint(Graphics g) {
        String type = null;
        String temp = null;
        String temp2 = null;
        String temp3 = null;
        int ix = 0;
        int iy = 0;
        int off = 0;
        int iw = 0;
        // thumbPercent is the visible share in percent, capped at 100. With height 208, 40 lines,
        // 11 rows and offset 9: trackHeight = 186, thumbPercent = 27, thumb height = 50, and
        // thumbOffset = 22% of 186 = 40.
        int trackHeight = sbHeight - 4 - 10 - 8;
        int thumbPercent = 100;
        int thumbOffset = 0;

        if (sbLineCount > 0)
            thumbPercent = (getMaxLines() * 100) / sbLineCount;
        if (sbLineCount > 0)
            thumbOffset = (((sbLineOffset * 100) / sbLineCount) * trackHeight) / 100;
        if (thumbPercent > 100) thumbPercent = 100;

        g.setColor(sbBgColor);
        g.fillRect(sbPosX, sbPosY, sbWidth, sbHeight);
        g.setColor(sbFgColor);

        if (sbPaintBorder)
            g.drawRect(sbPosX, sbPosY, sbWidth, sbHeight);

        // The scrollbar sits 13 pixels in from the right edge. It has an up arrow of six rows
        // widening from 1 to 11 pixels, the track outline, the thumb, and a matching down arrow
        // whose tip is 4 pixels above the bottom.
        if (sbLineCount > getMaxLines()) {
            ix = sbPosX + sbWidth - 2 - 11;

            for (int loop = 0; loop < 6; loop++)
                g.drawLine(ix + 5 - loop, sbPosY + 2 + loop, ix + 5 + loop, sbPosY + 2 + loop);

            g.drawRect(ix, sbPosY + 2 + 5 + 2, 11, sbHeight - 4 - 11 - 4);
            g.fillRect(ix + 2, sbPosY + 2 + 5 + 4 + thumbOffset, 7, (trackHeight * thumbPercent) / 100);

            for (int loop = 5; loop > -1; loop--)
                g.drawLine(ix + 5 - loop, sbPosY + sbHeight - 4 - loop, ix + 5 + loop, sbPosY + sbHeight - 4 - loop);
        }

        g.setFont(sbFont);

        for (int m = sbLineOffset; m < sbLineCount && m < sbLineOffset + getMaxLines(); m++) {
            type = (String) sbLines.get("sbType" + m);
            temp = (String) sbLines.get("sbLine" + m);
            temp2 = (String) sbLines.get("sbReturn" + m);
            // The previous row's return string decides whether this row starts a new link; for row
            // 0 no such key exists, so the lookup yields null.
            temp3 = (String) sbLines.get("sbReturn" + (m - 1));
            boolean drawBullet = string2boolean((String) sbLines.get("sbBullet" + m));

            if (null != type && type.equals("Link")) {
                // The bullet goes only on a link's first row, and only when its flag is true and
                // the image has loaded. temp2 is not null because addSelection stores an empty
                // string for a missing return value.
                if (drawBullet && (null != sbBullet) && !temp2.equals(temp3))
                    off = sbBulletWidth + 2;
                else
                    off = 0;

                // Bits 1 and 2 choose center or right alignment within sbWidth - 33 pixels,
                // counting the bullet space. For example, width 176 with a 60-pixel label and no
                // bullet centers at ix = (143 - 60) / 2 = 41.
                if ((sbLinkAlign & 1) == 1)
                    ix = ((sbWidth - 2 - 11 - 10 - 10) - sbFont.stringWidth(temp) - off) / 2;
                else if ((sbLinkAlign & 2) == 2)
                    ix = (sbWidth - 2 - 11 - 10 - 10) - sbFont.stringWidth(temp) - off;
                else ix = 0;

                // The bullet is centered vertically within the row height.
                if (drawBullet && (null != sbBullet) && !temp2.equals(temp3))
                    g.drawImage(sbBullet, sbPosX + 10 + ix, sbPosY + 10 + (sbFontHeight * (m - sbLineOffset)) + (sbFontHeight - sbBullet.getHeight()) / 2, 0);

                // Every row that shares the cursor row's return string is highlighted, so a
                // wrapped link lights up as a whole. The background bar spans the text width, and
                // the underline sits on the row's last pixel line. Both are drawn before the text,
                // which then takes the active foreground color.
                if (m == sbLineCursor || temp2.equals(sbLines.get("sbReturn" + sbLineCursor))) {
                    g.setColor(sbActiveLinkBgColor);
                    g.fillRect(sbPosX + 10 + ix + off, sbPosY + 10 + (sbFontHeight * (m - sbLineOffset)), sbFont.stringWidth(temp), sbFontHeight - 1);
                    g.setColor(sbActiveLinkFgColor);
                    g.drawLine(sbPosX + 10 + ix + off, sbPosY + 10 + (sbFontHeight * (m - sbLineOffset)) + sbFontHeight - 1, sbPosX + 10 + ix + sbFont.stringWidth(temp) - 1 + off, sbPosY + 10 + (sbFontHeight * (m - sbLineOffset)) + sbFontHeight - 1);
                } else
                    g.setColor(sbInactiveLinkFgColor);
            } else {
                // Text rows align by sbTextAlign in the same way, with no bullet offset, and are
                // drawn in sbFgColor.
                if ((sbTextAlign & 1) == 1)
                    ix = ((sbWidth - 2 - 11 - 10 - 10) - sbFont.stringWidth(temp)) / 2;
                else if ((sbTextAlign & 2) == 2)
                    ix = (sbWidth - 2 - 11 - 10 - 10) - sbFont.stringWidth(temp);
                else ix = 0;

                off = 0;
                g.setColor(sbFgColor);
            }

            if (null != temp)
                g.drawString(temp, sbPosX + 10 + ix + off, sbPosY + 10 + (sbFontHeight * (m - sbLineOffset)), 0);
        }
    }
    // - Special Draw Control - /////////////////////////////
    public final int HCENTER = 1;
    public final int VCENTER = 2;
    public final int HCENTER_X = HCENTER | 4;
    public final int VCENTER_Y = VCENTER | 4;
    public final int SHADOW = 128;

    /**
     * Applies these bits, then always calls Graphics.drawString with anchor 0, which MIDP treats
     * as top-left. Example: HCENTER | SHADOW on a 176-pixel display with a 40-pixel string draws
     * at x = 88 - 20 = 68, after a shadow copy at x 67 and y - 1.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (anchor != 0 && anchor != SHADOW) {
            if ((anchor & HCENTER) != 0) {
                if ((anchor & HCENTER_X) == HCENTER)
                    x = myWrapDisp.getWidth() / 2;
                x -= g.getFont().stringWidth(s) / 2;
            }
            if ((anchor & VCENTER) != 0) {
                if ((anchor & VCENTER_Y) == VCENTER)
                    y = myWrapDisp.getHeight() / 2;
                y -= g.getFont().getHeight() / 2;
            }
        }
        if ((anchor & SHADOW) != 0) {
            // Restores the caller's color after the shadow, so the main string is drawn in that
            // color.
            int oldColor = g.getColor();
            g.setColor(shadowColor);
            g.drawString(s, x - 1, y - 1, 0);
            g.setColor(oldColor);
        }
        g.drawString(s, x, y, 0);
    }

    /**
     * Converts one hex digit in either case to its value from 0 to 15, so 'C' gives 12; any other
     * character gives 0.
     */
    public byte hexdigit2Byte(char inC) {
        byte num = 0;
        char workingC = Character.toLowerCase(inC);

        if (workingC >= '0' && workingC <= '9')
            num = (byte) (workingC - '0');
        else if (workingC >= 'a' && workingC <= 'f')
            num = (byte) (10 + workingC - 'a');

        return num;
    }

}
