/*
 * Breaks a string into lines no wider than a pixel width under a font, and shows them a page at a
 * time. The constructor breaks at newlines and at spaces or tabs, which are dropped, and after '-'
 * or '/', which stay on the line. With no such point it makes a hard cut, and it records the
 * widest line. The height sets how many lines fit, scroll moves scrollOffset by pages, and
 * drawLines draws just that window.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText {

    private Vector lines;
    public int maxWidth = 0;
    private int visibleLines = 0;
    private int scrollOffset = 0;

    public WrappedText(String text, int width, int height) {
        this(text, width, height, UiResources.font);
    }

    public WrappedText(String text, int width, int height, Font font) {
        lines = new Vector();
        // Null or empty text gives no lines. A height under one line leaves visibleLines at 0,
        // which turns paging off.
        if (text != null && !text.equals("")) {
            int length = text.length();
            if (height > 0) {
                visibleLines = height / UiResources.lineHeight;
            }
            int start = 0;
            int end = 0;
            int spaceLength = 0;
            boolean forceBreak = false;
            boolean breakLine = false;

            for (int i = 0; i <= length; i++) {
                if (i == length) {
                    breakLine = true;
                    forceBreak = false;
                    end = i;
                } else if ("\n\r".indexOf(text.charAt(i)) != -1) {
                    breakLine = true;
                    forceBreak = true;
                    end = i;
                } else if (i - start > 1 && font.substringWidth(text, start, i - start) > width) {
                    breakLine = true;
                } else if (" \t".indexOf(text.charAt(i)) != -1) {
                    end = i;
                    forceBreak = true;
                } else if ("-/".indexOf(text.charAt(i)) != -1) {
                    end = i + 1;
                    forceBreak = false;
                }

                if (breakLine) {
                    // With no break point since the line began, the line is cut before character
                    // i-1, which starts the next line. A width break needs two characters, so a
                    // single character wider than the width still makes a line of its own.
                    if (start == end) {
                        end = i - 1;
                        forceBreak = false;
                    }
                    String line;
                    // end falls below start only when a newline, or the end of the text, is the
                    // line's first character. A blank line between two newlines and the end after
                    // a trailing newline both add an empty line.
                    if (end < start) {
                        line = "";
                        end = i;
                        forceBreak = true;
                    } else {
                        line = text.substring(start, end);
                    }
                    int w = font.stringWidth(line);
                    if (w > maxWidth) maxWidth = w;
                    lines.addElement(line);
                    // Stepping i back makes the loop read character i again as part of the new
                    // line. In the example, "wo" is measured again from start = 6 at i = 8.
                    if (end < i && i != length) {
                        i--;
                    }
                    // A dropped space or newline is skipped, so the next line starts after it.
                    if (forceBreak) {
                        end++;
                    }
                    start = end;
                    breakLine = false;
                    forceBreak = false;
                }
            }
            lines.trimToSize();
        } else {
            lines.trimToSize();
        }
    }

    public final void drawLines(Graphics g, int x, int y, int anchor) {
        int idx = 0;
        int drawLine = 0;
        // With visibleLines 0 every line is drawn. Otherwise lines scrollOffset to scrollOffset +
        // visibleLines - 1 are stacked one lineHeight apart from y.
        int maxLine = visibleLines == 0 ? lines.size() : scrollOffset + visibleLines;
        Enumeration e = lines.elements();
        while (e.hasMoreElements()) {
            String line = (String) e.nextElement();
            if (idx >= scrollOffset && idx < maxLine) {
                g.drawString(line, x, y + drawLine * UiResources.lineHeight, anchor);
                drawLine++;
            }
            idx++;
        }
    }

    public final void scroll(boolean down) {
        // Pages by visibleLines - 1, keeping one line of overlap: with 5 visible lines the offset
        // goes 0, 4, 8. A single visible line pages by 1. The result is clamped to 0..lineCount-1.
        if (visibleLines == 0 || (down && scrollOffset >= lineCount() - visibleLines)) return;

        int step = visibleLines > 1 ? visibleLines - 1 : 1;
        scrollOffset += down ? step : -step;

        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset >= lineCount()) {
            scrollOffset = lineCount() - 1;
        }
    }

    public final boolean canScroll(boolean down) {
        if (down) {
            // With no paging (visibleLines 0) every line is drawn and there is nothing to scroll.
            if (visibleLines > 0 && scrollOffset < lineCount() - visibleLines) {
                return true;
            }
            return false;
        }
        if (scrollOffset > 0) {
            return true;
        }
        return false;
    }

    public final boolean isEmpty() {
        if (lines.size() == 0) {
            return true;
        }
        return false;
    }

    public final int lineCount() {
        return lines.size();
    }

    public final int pixelHeight() {
        // Gives the height of one page: 3 lines with 5 visible give 3 lineHeights, and
        // visibleLines 0 gives 0.
        int count = lines.size() < visibleLines ? lines.size() : visibleLines;
        return count * UiResources.lineHeight;
    }
}
