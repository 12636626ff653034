/*
 * Builds the in-game pause menu and its three yes/no confirm submenus, then turns the item id
 * returned by the menu into owner callbacks. RESUME calls onConfirm; the confirmed finish, abort
 * and exit items send events 3, 1 and 2. Every NO item shares id 10000 and only steps back a
 * level. The soft keys are set again on every paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends BackgroundTask {
   private Menu menu;

   public MainMenu(FormListener owner) {
      super(owner);
      this.buildMenu();
   }

   private void buildMenu() {
      this.menu = new Menu(1, 3, Messages.get("GAME_TITLE"), "");
      this.menu.addItem(new TextItem(100, true, Messages.get("RESUME"), -1));
      // The last argument of each item matches the id of one of the submenus built below (2, 3 or
      // 4); -1 appears on RESUME and on the YES/NO entries.
      this.menu.addItem(new TextItem(101, false, Messages.get("SET_FINISH"), 2));
      this.menu.addItem(new TextItem(102, true, Messages.get("RETURN_MENU"), 3));
      this.menu.addItem(new TextItem(103, true, Messages.get("EXIT"), 4));
      Menu subm = new Menu(2, 2, Messages.get("SET_FINISH"), Messages.get("REALLY_FINISH"));
      subm.addItem(new TextItem(200, true, Messages.get("YES"), -1));
      subm.addItem(new TextItem(10000, true, Messages.get("NO"), -1));
      this.menu.addSubMenu(subm);
      subm = new Menu(3, 2, "", Messages.get("ABORT"));
      subm.addItem(new TextItem(300, true, Messages.get("YES"), -1));
      subm.addItem(new TextItem(10000, true, Messages.get("NO"), -1));
      this.menu.addSubMenu(subm);
      subm = new Menu(4, 2, "", Messages.get("EXIT_TEXT"));
      subm.addItem(new TextItem(400, true, Messages.get("YES"), -1));
      subm.addItem(new TextItem(10000, true, Messages.get("NO"), -1));
      this.menu.addSubMenu(subm);
   }

   /**
    * Forwards to setItemVisible, for example to show or hide item 101 by its id.
    */
   public final void setItemEnabled(int id, boolean on) {
      this.menu.setItemVisible(id, on);
   }

   public final void onStart() {
      SoftKeys.setKeys(SoftKeys.SELECT, SoftKeys.BACK);
   }

   /**
    * The right soft key is BACK while a confirm submenu is open and RESUME otherwise.
    */
   public final void onPaint(Graphics g) {
      int right = SoftKeys.RESUME;
      if(this.menu.hasOpenSubMenu()) right = SoftKeys.BACK;

      SoftKeys.setKeys(SoftKeys.SELECT, right);
      this.menu.paint(g);
   }

   public final void onBack() {
      // activate() returns the id of the chosen item; any id not listed here is ignored.
      switch(this.menu.activate()) {
      case 100:
         this.owner.onConfirm();
         break;
      case 200:
         this.owner.onEvent(3, null);
         break;
      case 300:
         this.owner.onEvent(1, null);
         break;
      case 400:
         this.owner.onEvent(2, null);
         break;
      case 10000:
         this.menu.goBack();
      }

   }

   public final void onUpdate() {
      // When goBack reports true, this acts the same as choosing RESUME.
      if(this.menu.goBack()) this.owner.onConfirm();
   }

   public final void onKey(int keyCode, int action) {
      // Only UP, LEFT, RIGHT and DOWN reach the menu. All others are ignored.
      switch(action) {
      case Canvas.UP:
      case Canvas.LEFT:
      case Canvas.RIGHT:
      case Canvas.DOWN:
         this.menu.handleKey(action);
         break;
      default:
      }
   }

   public final void onStop() {
   }
}
