/*
 * Draws either the player trail (black, solid) or the other trail (grey, dotted) from Settings as
 * screen lines, only while RaceCanvas reports no race started. It translates world points so that
 * viewPos sits at the screen centre and caps the trail at the newest maxSegments segments. The
 * hidden and dirty flags choose which of two drawing paths runs: with dirty set, either trail is
 * drawn up to track.index and joined to the current position. With dirty clear, only the player
 * trail is drawn, using the full Settings.playerTrack size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrackRenderer {
	private static int maxSegments = 200;
	private int[] color = new int[3];
	private Trail track;
	private boolean primary;
	private int strokeStyle;
	private boolean hidden;
	private boolean dirty;

	public TrackRenderer(boolean player) {
		primary = player;
		if (primary) {
			track = Settings.playerTrack;
			color[0] = 0;
			color[1] = 0;
			color[2] = 0;
			strokeStyle = Graphics.SOLID;
		} else {
			track = Settings.enemyTrack;
			color[0] = 80;
			color[1] = 80;
			color[2] = 80;
			strokeStyle = Graphics.DOTTED;
		}
		hidden = false;
		dirty = false;
	}

	public final void draw(Graphics g) {
		int startIndex;
		// With 250 points, segmentCount is 249, which is above 200, so drawing starts at segment
		// 49.
		if (!hidden && dirty && !RaceCanvas.raceStarted) {
			g.setColor(color[0], color[1], color[2]);
			g.setStrokeStyle(strokeStyle);
			startIndex = 0;
			int segmentCount = track.index - 1;
			if (segmentCount > maxSegments) {
				startIndex = segmentCount - maxSegments;
			}
			int adjustedStartX = RaceCanvas.viewPos.x;
			int adjustedStartY = RaceCanvas.viewPos.y;
			// In game mode 1, the non-player trail ends at the ghost position instead of the view
			// position.
			if (!primary && Settings.gameMode == 1) {
				adjustedStartX = RaceCanvas.ghostPos.x;
				adjustedStartY = RaceCanvas.ghostPos.y;
			}

			int offsetX = UiResources.centerX - RaceCanvas.viewPos.x;
			int offsetY = UiResources.centerY - RaceCanvas.viewPos.y;
			Stamp first = null;
			// If the loop does not run, the joining line below still starts from the first stamp.
			Stamp second = track.getSegment(0);

			int i;
			for (i = startIndex; i < segmentCount; i++) {
				first = track.getSegment(i);
				second = track.getSegment(i + 1);
				g.drawLine(first.x + offsetX, first.y + offsetY, second.x
						+ offsetX, second.y + offsetY);
			}
			g.drawLine(second.x + offsetX, second.y + offsetY, adjustedStartX
					+ offsetX, adjustedStartY + offsetY);

			// Draws a red line from the current end position to the stamp after the last drawn
			// one.
			if (!primary) {
				g.setColor(0xC80000);
				Stamp segment = track.getSegment(i + 1);
				g.drawLine(adjustedStartX + offsetX, adjustedStartY + offsetY,
						segment.x + offsetX, segment.y + offsetY);
			}
			// Resets the stroke style so that later drawing on this Graphics is not dotted.
			g.setStrokeStyle(Graphics.SOLID);
			return;
		} else if (!hidden && !dirty && primary && !RaceCanvas.raceStarted) {
			g.setColor(color[0], color[1], color[2]);
			g.setStrokeStyle(strokeStyle);
			startIndex = 0;
			int segmentCount = Settings.playerTrack.size() - 1;
			if (segmentCount > maxSegments) {
				startIndex = segmentCount - maxSegments;
			} else if (segmentCount < 0) {
				segmentCount = 0;
			}

			int offsetX = UiResources.centerX - RaceCanvas.viewPos.x;
			int offsetY = UiResources.centerY - RaceCanvas.viewPos.y;
			for (int i = startIndex; i < segmentCount; i++) {
				Stamp first = track.getSegment(i);
				Stamp second = track.getSegment(i + 1);
				g.drawLine(first.x + offsetX, first.y + offsetY, second.x
						+ offsetX, second.y + offsetY);
			}
			g.setStrokeStyle(Graphics.SOLID);
			return;
		}
	}

	public final void hide() {
		hidden = true;
	}

	/**
	 * Has the same effect as hide.
	 */
	public final void pauseRendering() {
		hidden = true;
	}

	public final void startDrawing() {
		hidden = false;
		dirty = true;
	}

	/**
	 * Sets the same flags as startDrawing, so both enable the dirty drawing path.
	 */
	public final void stopDrawing() {
		hidden = false;
		dirty = true;
	}

}
