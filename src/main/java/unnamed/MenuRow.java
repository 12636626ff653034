/*
 * Base class for one menu line: it holds the id, the focus flag and the size, and subclasses paint
 * the row and report their width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MenuRow {
   public int id;
   public boolean focusable;
   public int width;
   public int height;
   public int baseline;
   public int index = -1;

   public MenuRow(int id, boolean focusable) {
      this.id = id;
      this.focusable = focusable;
      this.height = UiResources.lineHeight;
      // The baseline centres the font within the line; with lineHeight 20 and font height 14 it is
      // 20 - 3 = 17.
      this.baseline = this.height - (this.height - UiResources.font.getHeight()) / 2;
   }

   public int getId() {
      return this.id;
   }

   public int getIndexAt(int x) {
      return -1;
   }

   public abstract void paint(Graphics graphics, int x, int y, boolean isFocused);

   public abstract int getWidth();

   public abstract void setWidth(int w);
}
