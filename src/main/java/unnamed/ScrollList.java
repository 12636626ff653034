/*
 * Draws a boxed, scrollable list under an optional wrapped header and tracks the selection as a
 * window start (firstVisible) plus a cursor row inside that window. layout works out where the
 * rows begin and how many fit from the header's height. The list's mode decides which add call has
 * any effect: 1 for plain titles, 2 for a title with right-aligned text. When the items outnumber
 * the visible rows, a 13-pixel right inset is kept for the scrollbar. scroll wraps from either end
 * of the list to the other.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollList {
   private WrappedText header;
   private Rect bounds;
   private int top;
   private int visibleRows = 0;
   private int mode;
   private Vector items;
   private int firstVisible = 0;
   private int cursor = 0;
   private int rightInset = 0;
   private static String ELLIPSIS = "...";
   private static int ellipsisWidth;

   static {
      // The ellipsis width is measured once, when the class loads, so UiResources.font must
      // already be set by then.
      Font f = UiResources.font;
      ellipsisWidth = f.stringWidth(ELLIPSIS);
   }

   public ScrollList(String header, int mode, Rect r) {
      this.items = new Vector();
      this.bounds = r;
      this.mode = mode;
      this.header = new WrappedText(header, this.bounds.width() - 4, this.bounds.height() - 4, UiResources.boldFont);
      this.layout();
   }

   public final void setHeader(String header) {
      // The header's height changes top and visibleRows, so the layout must be redone.
      this.header = new WrappedText(header, this.bounds.width() - 4, this.bounds.height() - 4);
      this.layout();
   }

   public final void addItemPair(Object value, String title, String text) {
      // Pairs are only kept in mode 2, and plain items only in mode 1; in any other case the call
      // adds nothing.
      if(this.mode == 2) this.items.addElement(new Notice(value, title, text));

      this.rightInset = this.items.size() > this.visibleRows?13:0;
   }

   public final void addItem(Object value, String title) {
      if(this.mode == 1) this.items.addElement(new Notice(value, title, null));

      this.rightInset = this.items.size() > this.visibleRows?13:0;
   }

   public final void paint(Graphics graphics) {
      UiResources.drawBox(graphics, this.bounds);
      int x;
      int y;
      if(this.items.size() > this.visibleRows) {
         graphics.setColor(0x395F95);
         x = this.bounds.right - 2 - 1;
         y = this.top + 6;
         if(this.hasMore(false)) UiResources.drawArrow(graphics, x, y, Canvas.UP);
         else UiResources.drawPointer(graphics, x, y, false);

         int y2 = this.top + this.visibleRows * UiResources.lineHeight - 10;
         if(this.hasMore(true)) UiResources.drawArrow(graphics, x, y2, Canvas.DOWN);
         else UiResources.drawPointer(graphics, x, y2, true);

         // Example: with trackSize 100, 5 visible rows and 20 items, barSize is 100 * 250 / 1000 =
         // 25; with firstVisible 10, barPos is y + 2 + 50 * 100 / 100 = y + 52.
         int trackSize = y2 - (y + 2);
         int barSize = trackSize * (this.visibleRows * 1000 / this.items.size()) / 1000;
         int barPos = y + 2 + this.firstVisible * 100 / this.items.size() * trackSize / 100;
         // On the last page the bar is pinned to the bottom of the track, so integer rounding
         // cannot leave a gap there.
         if(!this.hasMore(true)) barPos = y2 - 1 - barSize;

         graphics.fillRect(x - 7, barPos, 7, barSize);
      }

      Font f;
      graphics.setColor(0xC8C8C8);
      if(!this.header.isEmpty()) {
         f = UiResources.boldFont;
         graphics.setFont(f);
         this.header.drawLines(graphics, UiResources.centerX, this.bounds.top + 4 + UiResources.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
      }

      f = UiResources.font;
      graphics.setFont(f);
      if(this.items.size() > 0) {
         graphics.setColor(0x395F95);
         // The highlight sits at the cursor's row within the window and is narrowed by rightInset
         // so it stays clear of the scrollbar.
         graphics.fillRect(this.bounds.left + 2 - 1, this.cursor * UiResources.lineHeight + this.top - 2, this.bounds.width() - 4 + 2 - this.rightInset + 1, UiResources.lineHeight);
         graphics.setColor(0xC8C8C8);
      }

      x = 0;
      y = 0;
      // When visibleRows is 0, every item is drawn with no window limit.
      int lastIndex = this.visibleRows == 0?this.items.size():this.firstVisible + this.visibleRows;

      Notice it;
      // x counts item indexes and y counts the rows actually drawn.
      for(Enumeration nav = this.items.elements(); nav.hasMoreElements(); ++x) {
         it = (Notice)nav.nextElement();
         if(x >= this.firstVisible && x < lastIndex) {
            this.paintItem(graphics, it, y);
            ++y;
         }
      }

   }

   private void paintItem(Graphics graphics, Notice item, int n) {
      int y = this.top - 2 + n * UiResources.lineHeight + UiResources.lineHeight - (UiResources.lineHeight - UiResources.font.getHeight()) / 2;
      int letterWidth = 0;
      // In mode 2 the right-aligned text's width is taken out of the space left for the title.
      if(this.mode == 2) letterWidth = UiResources.font.stringWidth(item.text);
      int maxTextWidth = this.bounds.width() - 4 - letterWidth - this.rightInset;
      int textWidth = UiResources.font.stringWidth(item.title);
      if(this.mode == 2) graphics.drawString(item.text, this.bounds.right - 2 - this.rightInset, y, Graphics.RIGHT | Graphics.BOTTOM);
      int x = this.bounds.left + 2;
      if(textWidth < maxTextWidth) {
         graphics.drawString(item.title, x, y, Graphics.LEFT | Graphics.BOTTOM);
      } else {
         // The limit drops by the ellipsis width less 2, so the cut title plus the ellipsis can
         // overrun by up to 2 pixels.
         maxTextWidth -= ellipsisWidth - 2;
         if(maxTextWidth > 0) {
            int i = item.title.length();
            int xw = 0;

            // shorten the title until it fits next to the ellipsis
            for(; i > 1 && (xw = UiResources.font.substringWidth(item.title, 0, i)) > maxTextWidth; --i) {
               ;
            }

            // A title that would be cut to 2 characters or fewer is not drawn at all.
            if(i > 2) {
               graphics.drawSubstring(item.title, 0, i, x, y, Graphics.LEFT | Graphics.BOTTOM);
               graphics.drawString(ELLIPSIS, x + xw, y, Graphics.LEFT | Graphics.BOTTOM);
            }

         }
      }
   }

   /**
    * Example: with 10 items and 4 rows, maxScroll is 6. Moving down from cursor 3 at firstVisible
    * 6 takes firstVisible to 7, past the limit, so both values reset to 0. Moving up from 0/0
    * jumps to firstVisible 6 with cursor 3.
    */
   public final void scroll(boolean down) {
      if(this.items.size() != 0) {
         if(down) ++this.cursor;
         else --this.cursor;

         int window = Math.min(this.items.size(), this.visibleRows);
         int maxScroll = this.items.size() - window;
         if(this.cursor < 0) {
            this.cursor = 0;
            --this.firstVisible;
            if(this.firstVisible < 0) {
               this.firstVisible = maxScroll;
               this.cursor = window - 1;
            }
         } else if(this.cursor >= window) {
            this.cursor = window - 1;
            ++this.firstVisible;
            if(this.firstVisible > maxScroll) {
               this.cursor = 0;
               this.firstVisible = 0;
            }
         }

      }
   }

   public final Object getSelectedValue() {
      Object value = null;
      if(this.items.size() > 0) {
         Notice selected;
         if((selected = this.getSelectedItem()) != null) value = selected.value;
      }

      return value;
   }

   public final Notice getSelectedItem() {
      Notice ns = null;
      // The selected item's index is firstVisible + cursor; when that index is past the end, null
      // is returned.
      int selected = this.cursor + this.firstVisible;
      int x = 0;

      for(Enumeration e = this.items.elements(); e.hasMoreElements(); ++x) {
         Notice it = (Notice)e.nextElement();
         if(x == selected) {
            ns = it;
            break;
         }
      }

      return ns;
   }

   private boolean hasMore(boolean down) {
      if(down) {
         // More items lie below while the window start is before the last full window.
         if(this.firstVisible < this.items.size() - this.visibleRows) return true;
         else return false;
      } else {
         if(this.firstVisible > 0) return true;
         else return false;
      }
   }

   public final int size() {
      return this.items.size();
   }

   /**
    * For example, with lineHeight 20, a two-line header (pixelHeight() 40), lineMargin 4 and bounds
    * height 200, the header takes 48 pixels, 150 remain, and 7 rows fit.
    */
   private void layout() {
      int height = 4 + this.header.pixelHeight() + UiResources.lineMargin;
      // Two more pixels are kept at the bottom of the box, below the rows.
      int scrollSpace = this.bounds.height() - (2 + height);
      this.top = this.bounds.top + height;
      this.visibleRows = scrollSpace / UiResources.lineHeight;
      // The scrollbar's inset follows the rows that fit.
      this.rightInset = this.items.size() > this.visibleRows?13:0;
   }
}
