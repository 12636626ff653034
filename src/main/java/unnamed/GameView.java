/*
 * Draws one racer, either the player or the opponent, on the race screen, using the player or
 * enemy Trail held in Settings together with an AthleteSprite and a TrackRenderer. While active,
 * paint updates the sprite and draws the renderer each frame. Before that, the player's view in
 * mode 1 or 2 follows the current position, taken from the GPS connector or, in demo mode, from a
 * PlaybackTrack. show, hide and activate recompute the trail's offsets against Settings.origin
 * before they move the sprite. pause and resume set suspended, and the static busy flag also stops
 * the pre-race drawing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;

public final class GameView {
   private boolean active      = false;
   private boolean suspended;
   /**
    * Shared by every GameView: while it is true, none of the pre-race branches in paint draw
    * anything.
    */
   public static boolean busy  = false;
   private RaceCanvas race;
   private LayerManager layers;
   private Trail trail;
   private boolean isPlayer;
   private AthleteSprite sprite;
   private TrackRenderer hud;
   private PlaybackTrack tracker;

   public GameView(RaceCanvas race, LayerManager layers, boolean isPlayer) throws IOException {
      this.isPlayer = isPlayer;
      this.race = race;
      this.layers = layers;
      // The trail is the one held in Settings, so recompute calls made here change the segments
      // that every other user of that trail sees.
      if(isPlayer) trail = Settings.playerTrack;
      else trail = Settings.enemyTrack;
      sprite = new AthleteSprite(this, isPlayer);
      // The player's sprite goes in at index 0, in front of the other layers; the opponent's
      // sprite is only appended when show runs.
      if(isPlayer) layers.insert(sprite, 0);
      hud = new TrackRenderer(isPlayer);
      suspended = false;
      // tracker is only created in demo mode, and only the demo branches of paint read it.
      if(Settings.demoMode) tracker = new PlaybackTrack();
   }

   public final void paint(Graphics graphics) {
      if(active) {
         sprite.update();
         hud.draw(graphics);
         if(Settings.gameMode == 1 && isPlayer) sprite.drawMarker(graphics);
      } else if(!busy && !suspended && isPlayer && Settings.gameMode == 1 && !Settings.demoMode) {
         GpsPoint p;
         // Nothing is drawn until the connector has a valid fix. In demo mode the playback track
         // takes its place below.
         if((p = Settings.connector.getLastPoint()) != null && p.isValid()) {
            sprite.snapTo(p);
            // The line runs from the screen centre, offset back by the view position; with centerX
            // 120 and viewPos.x 30, destX is 90.
            int destX = UiResources.centerX - RaceCanvas.viewPos.x;
            int destY = UiResources.centerY - RaceCanvas.viewPos.y;
            graphics.setColor(0xC80000);
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.drawLine(UiResources.centerX, UiResources.centerY, destX, destY);
            destX = UiResources.centerX + sprite.getWidth() / 2;
            destY = UiResources.centerY;
            // GpsPoint.distance is truncated to an int before StringUtil formats it, so any
            // fractional part is dropped.
            int distance = (int)GpsPoint.distance(p, Settings.ghostTrack.get(0));
            graphics.setStrokeStyle(Graphics.SOLID);
            graphics.setFont(UiResources.font);
            graphics.drawString(StringUtil.formatDistance(distance), destX, destY, Graphics.TOP | Graphics.LEFT);
         }
      } else if(!busy && !suspended && isPlayer && Settings.gameMode == 1 && Settings.demoMode) {
         // Same drawing as the live branch above, but the playback point is used as it is, with no
         // validity check.
         GpsPoint p = tracker.current();
         sprite.snapTo(p);
         int destX = UiResources.centerX - RaceCanvas.viewPos.x;
         int destY = UiResources.centerY - RaceCanvas.viewPos.y;
         graphics.setColor(0xC80000);
         graphics.setStrokeStyle(Graphics.DOTTED);
         graphics.drawLine(UiResources.centerX, UiResources.centerY, destX, destY);
         destX = UiResources.centerX + sprite.getWidth() / 2;
         destY = UiResources.centerY;
         int distance = (int)GpsPoint.distance(p, Settings.ghostTrack.get(0));
         graphics.setStrokeStyle(Graphics.SOLID);
         graphics.setFont(UiResources.font);
         graphics.drawString(StringUtil.formatDistance(distance), destX, destY, Graphics.TOP | Graphics.LEFT);
      } else if(!busy && !suspended && isPlayer && Settings.gameMode == 2 && !Settings.demoMode) {
         GpsPoint p;
         // In mode 2 with live GPS, the renderer is drawn only once a valid fix has moved the
         // sprite.
         if((p = Settings.connector.getLastPoint()) != null && p.isValid()) {
            sprite.snapTo(p);
            hud.draw(graphics);
         }
      } else if(!busy && !suspended && isPlayer && Settings.gameMode == 2 && Settings.demoMode) {
         GpsPoint p = tracker.current();
         // While the trail is still empty, each frame resets Settings.origin to the playback
         // point, so later segment offsets are measured from it.
         if(trail.size() == 0) Settings.origin = p;
         sprite.snapTo(p);
         hud.draw(graphics);
      }
   }

   public final void paintSprite(Graphics graphics, int x, int y) {
      sprite.drawBody(graphics, x, y);
   }

   /**
    * Segment offsets are recomputed before the sprite starts, so positions match the current
    * origin in Settings.origin.
    */
   public final void show() {
      trail.recompute();
      if(!isPlayer) layers.append(sprite);
      sprite.begin();
      hud.startDrawing();
      suspended = false;
      active = true;
   }

   public final void hide() {
      // The same recompute as in show, but the sprite is restarted and the renderer stops drawing.
      trail.recompute();
      sprite.restart();
      hud.stopDrawing();
      suspended = false;
      active = true;
   }

   public final void activate() {
      // This has no effect once the race has started or while the view is suspended.
      if(!suspended && !RaceCanvas.raceStarted) {
         trail.recompute();
         sprite.syncPosition();
      }
   }

   public final void pause() {
      // suspended blocks only the pre-race branches of paint; active is left unchanged, so an
      // active view keeps updating.
      sprite.hide();
      hud.hide();
      suspended = true;
   }

   public final void resume() {
      sprite.stop();
      hud.pauseRendering();
      suspended = true;
   }

   public final void detach() {
      layers.remove(sprite);
   }

   public final void setRaceMode(boolean ready) {
      race.setRaceMode(ready);
   }
}
