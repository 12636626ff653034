/*
 * Menu row with a label and a two-state checkbox. Calling getId flips the state, so activating the
 * row toggles it. paint fills the highlight when the row has focus, draws the checkbox frame for
 * the current state at the left and centres the label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ToggleRow extends MenuRow {
   public String label;
   public boolean toggled;

   public ToggleRow(int id, boolean focusable, String label, boolean toggled) {
      super(id, focusable);
      this.label = label;
      this.toggled = toggled;
   }

   public final int getId() {
      this.toggled = !this.toggled;
      return this.id;
   }

   public final void paint(Graphics graphics, int x, int y, boolean isFocused) {
      if(isFocused) {
         graphics.setColor(0x395F95);
         graphics.fillRect(x, y, this.width, this.height);
      }

      // The checkbox image holds two frames side by side, each checkboxHalfWidth wide: off on the
      // left, on on the right.
      graphics.drawRegion(UiResources.checkboxImage, this.toggled?UiResources.checkboxHalfWidth:0, 0, UiResources.checkboxHalfWidth, UiResources.checkboxImage.getHeight(), Sprite.TRANS_NONE, x + 2 + 1, y + (this.height - UiResources.checkboxImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(0xC8C8C8);
      graphics.drawString(this.label, x + this.width / 2, y + this.baseline, Graphics.HCENTER | Graphics.BOTTOM);
   }

   public final int getWidth() {
      // Room is left for the label, two checkbox halves and 8 pixels of padding; a 60-pixel label
      // with 12-pixel halves gives 92.
      return UiResources.font.stringWidth(this.label) + UiResources.checkboxHalfWidth * 2 + 8;
   }

   public final void setWidth(int w) {
      this.width = w;
   }
}
