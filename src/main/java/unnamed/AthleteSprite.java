/*
 * Moves a race sprite, either the player's or the ghost opponent's, along a Trail of GPS stamps.
 * Once begin or restart has run, each update call compares elapsed time with the stamp times. It
 * interpolates between the from and to stamps and calls advanceCheckpoint to step to the next
 * segment once to.time has passed. The sprite centre is copied into RaceCanvas.viewPos or
 * ghostPos. In game mode 1 the player's segments are tested against the next ghost checkpoint, and
 * update counts the lap when the interpolation passes the hit point; computeTrail turns each
 * segment's direction into the offsets that drawBody draws.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AthleteSprite extends Sprite {
	
	/**
	 * When no newer stamp exists, advanceCheckpoint sets the end of a segment this many
	 * milliseconds past its start, so the lookup is retried later.
	 */
	private static final int SEG_DELAY = 3000; // ms
	
	/**
	 * Static and overwritten by every constructor, so all instances share the size of the last
	 * image loaded.
	 */
	public static int FRAME_WIDTH;
	public static int FRAME_HEIGHT;
	
	/**
	 * Length that computeTrail scales the unit direction by; it is the half frame width computed
	 * in int before widening.
	 */
	private double HALF_WIDTH;
	
	/**
	 * Shared by every instance: set by begin and by the player's last lap, and it stops drawMarker
	 * and checkApproach.
	 */
	public static boolean finished;
	
	private Trail track;
	/**
	 * Track index of the to stamp; checkApproach reads the points at index-1 and index.
	 */
	private int index;
	/**
	 * Set so that now - startTime equals race time plus the first stamp's time, which can be
	 * compared directly with stamp times.
	 */
	private long startTime;
	
	/**
	 * Segment proportion at which the pending checkpoint is reached, as returned by
	 * rayCircleDistance.
	 */
	private float progress; // %
	
	/**
	 * active is set by reset; moving parks the sprite on to without interpolating; visible mirrors
	 * the Sprite visibility for drawBody; pending is set by checkApproach and cleared when the lap
	 * counts.
	 */
	private boolean active, moving, visible, isPlayer, pending;
	/**
	 * Counts update calls while parked; see the keyframe check in update.
	 */
	private int frameTick;
	
	/**
	 * Index into Settings.ghostTrack of the next ghost checkpoint; it starts at 1 and rises by one
	 * per lap.
	 */
	private int lap;
	private GameView game;
	
	/**
	 * last is the newest stamp fetched from the track and is the lookup key for the next segment;
	 * it can differ from to when to is a copy carrying a delayed time.
	 */
	private Stamp from, to, last;
	
	/**
	 * Nine x,y offsets from the sprite centre, in pairs, written by computeTrail and read by
	 * drawBody.
	 */
	public int[] trail = new int[18];
	
	/**
	 * Track types 2, 3 and 4 pick their own image; any other value gives "running", so the initial
	 * value is always replaced.
	 */
	private static String imageName() {
		String result = "cycling";
		switch (Settings.trackType) {
			case 2: result = "cycling"; break;
			case 3: result = "carrace"; break;
			case 4: result = "sailing"; break;
			default: result = "running";
		}
		return result;
	}
	
	/**
	 * Loading the image can throw IOException. The sprite stays inactive, with update doing
	 * nothing, until begin or restart calls reset.
	 */
	public AthleteSprite(GameView game, boolean isPlayer) throws IOException {
		super(Image.createImage(UiResources.resourcePath(imageName())));
		FRAME_WIDTH = getWidth();
		FRAME_HEIGHT = getHeight();
		HALF_WIDTH = FRAME_WIDTH/2;
		this.game = game;
		this.isPlayer = isPlayer;
		if (isPlayer) {
			track = Settings.playerTrack;
		} else {
			track = Settings.enemyTrack;
		}
		setPosition(-FRAME_WIDTH /2, -FRAME_HEIGHT /2);
		index = 0;
		moving = false;
		frameTick = 1;
		active = false;
		progress = 0f;
		pending = false;
		lap = 1;
		finished = false;
		setShown(true);
	}

	public final void update() {
		if (!active) return;
		
		// Only one segment is advanced per call, so after a long stall the sprite catches up over
		// several calls.
		if (System.currentTimeMillis() - startTime > to.time) advanceCheckpoint();
		
		if (moving) {
			/* Keyframe */
			if (frameTick % 10 == 0) {
				setShown(true);
				frameTick = 0;
			}
			frameTick++;
			setPosition(to.x - FRAME_WIDTH/2, to.y - FRAME_HEIGHT/2);
			if (isPlayer) {
				RaceCanvas.viewPos.x = to.x;
				RaceCanvas.viewPos.y = to.y;
			} else {
				RaceCanvas.ghostPos.x = to.x;
				RaceCanvas.ghostPos.y = to.y;
			}
			return;
		}
		
		// tijd sinds vorig punt = now - time
		// interval tijd = to.time - from.time
		int dx = to.x - from.x;
		int dy = to.y - from.y;
		long timeToGo = to.time - from.time;
		float proportion = (float)(System.currentTimeMillis() - startTime - from.time) / (float)timeToGo;
		
		// Example: with ghostTrack size 4 and lap 2, 2+1 equals 3, so finished is set before lap
		// becomes 3; the intermediate time is in whole seconds.
		if (pending && isPlayer && proportion >= progress) {
			if (lap+1 == Settings.ghostTrack.size()-1) finished = true;
			pending = false;
			CheckpointOverlay.markFrame(lap);
			RaceCanvas.intermediateTime = (int)((System.currentTimeMillis() - RaceCanvas.raceStartTime - CheckpointOverlay.timestamps[lap]) / 1000);
			lap++;
			UiResources.vibrate(300);
			Settings.musicPlayer.play(0);
		}
		
		int x = from.x + MathUtil.round(dx*proportion);
		int y = from.y + MathUtil.round(dy*proportion);
		
		setPosition(x - FRAME_WIDTH/2, y - FRAME_HEIGHT/2);
		if (isPlayer) {
			RaceCanvas.viewPos.x = x;
			RaceCanvas.viewPos.y = y;
		} else {
			RaceCanvas.ghostPos.x = x;
			RaceCanvas.ghostPos.y = y;
		}
	}
	
	/**
	 * Tests whether the segment from track point index-1 to index passes within radius 10 of the
	 * next ghost checkpoint. A negative result leaves pending and progress unchanged, and index
	 * must be at least 1.
	 */
	private void checkApproach() {
		float p = -1f;
		GpsPoint ghostPoint = Settings.ghostTrack.get(lap);
		GpsPoint a = track.get(index-1);
		GpsPoint b = track.get(index);
		Vec2 ghostPos = new Vec2(ghostPoint);
		Vec2 la = new Vec2(a);
		Vec2 lb = new Vec2(b);
		p = MathUtil.rayCircleDistance(la, lb, ghostPos, 10f);
		if (p >= 0f) {
			pending = true;
			progress = p;
		}
	}
	
	/**
	 * Called to (re)position to first checkpoint and start movement
	 */
	private void reset() {
		// Needs at least two stamps in the track. startTime is chosen so that raceStartTime lines
		// up with from.time.
		from = track.getSegment(0);
		to = track.getSegment(1);
		last = to;
		index = 1;
		updateSegment();
		startTime = RaceCanvas.raceStartTime - from.time;
		active = true;
	}
	
	/**
	 * Appends the point to the track, unless it repeats the last one.
	 */
	public final void snapTo(GpsPoint p) {
		// The local last and index shadow the fields, which this method leaves unchanged. The view
		// position is written even for a non-player sprite.
		if (track.size() > 0) {
			int last = track.size() - 1;
			GpsPoint tail = track.get(last);
			if (tail.latitude == p.latitude && tail.longitude == p.longitude) return;
			// In game mode 1, every new point tells the game whether it matches the track start.
			if (Settings.gameMode == 1) {
				boolean isMatch = track.matchesStart(p);
				game.setRaceMode(isMatch);
			}
			track.add(p);
			int index = track.size() - 1;
			Stamp movingStamp = track.getSegment(index);
			// The shape is oriented from the previous point to the new one; the very first point
			// has no previous point, so the else branch skips this.
			computeTrail(track.getSegment(index-1), movingStamp);
			setPosition(movingStamp.x - FRAME_WIDTH /2, movingStamp.y - FRAME_HEIGHT /2);
			RaceCanvas.viewPos.x = movingStamp.x;
			RaceCanvas.viewPos.y = movingStamp.y;
		} else {
			track.add(p);
			int index = track.size() - 1;
			Stamp movingStamp = track.getSegment(index);
			setPosition(movingStamp.x - FRAME_WIDTH /2, movingStamp.y - FRAME_HEIGHT /2);
			RaceCanvas.viewPos.x = movingStamp.x;
			RaceCanvas.viewPos.y = movingStamp.y;
		}
	}

	public final void drawMarker(Graphics g) {
		if (!isPlayer || !active || finished) return;
		Stamp ghostStamp = Settings.ghostTrack.getSegment(lap);
		// The offset moves world coordinates to the screen, so the point at viewPos lands on the
		// screen centre.
		int offsetX = -RaceCanvas.viewPos.x + UiResources.centerX;
		int offsetY = -RaceCanvas.viewPos.y + UiResources.centerY;
		// The circle shows the radius 10 that checkApproach tests, converted with gridSize divided
		// by speedMps.
		int radius = MathUtil.round(10 * (GpsPoint.gridSize / GpsPoint.speedMps));
		g.setColor(0xC80000);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawArc(ghostStamp.x - radius + offsetX, ghostStamp.y - radius + offsetY, 2*radius, 2*radius, 0, 360);		
	}
	
	private void updateSegment() {
		computeTrail(from, to);
	}
	
	/**
	 * x and y are the screen position of the sprite centre. The fills use whatever colour the
	 * caller set, and the outline then leaves the colour black.
	 */
	public final void drawBody(Graphics g, int x, int y) {
		if (!visible) return;
		g.fillTriangle(x + trail[0], y + trail[1], x + trail[2], y + trail[3], x + trail[4], y + trail[5]);
        g.fillTriangle(x + trail[6], y + trail[7], x + trail[8], y + trail[9], x + trail[10], y + trail[11]);
        g.fillTriangle(x + trail[8], y + trail[9], x + trail[10], y + trail[11], x + trail[12], y + trail[13]);
        g.setColor(0x000000);
        g.drawLine(x + trail[0], y + trail[1], x + trail[2], y + trail[3]);
        g.drawLine(x + trail[0], y + trail[1], x + trail[4], y + trail[5]);
        g.drawLine(x + trail[2], y + trail[3], x + trail[16], y + trail[17]);
        g.drawLine(x + trail[4], y + trail[5], x + trail[14], y + trail[15]);
        g.drawLine(x + trail[14], y + trail[15], x + trail[10], y + trail[11]);
        g.drawLine(x + trail[16], y + trail[17], x + trail[12], y + trail[13]);
        g.drawLine(x + trail[10], y + trail[11], x + trail[12], y + trail[13]);
	}
	
	/**
	 * A zero-length segment, or a jump wider or taller than the screen, keeps the previous shape.
	 */
	private void computeTrail(Stamp trackBegin, Stamp trackEnd) {
		// Update trail shape
        int dx = trackEnd.x - trackBegin.x;
        int dy = trackEnd.y - trackBegin.y;
        if (dx == 0 && dy == 0) return;
        if (Math.abs(dx) > UiResources.screenWidth || Math.abs(dy) > UiResources.screenHeight) return;

        // Example: dx 10, dy 0 and HALF_WIDTH 42 give x0 42, x1 21, x2 14, x3 6 and all y values
        // 0. Swapping x with y gives the perpendicular, so the tip is (42,0), the side points are
        // (21,-14) and (21,14), and the tail points are (0,6) and (0,-6).
        double temp = 1.0 / Math.sqrt(dx*dx + dy*dy);
        double ndx = temp*dx*HALF_WIDTH;
        double ndy = temp*dy*HALF_WIDTH;

        int x0 = MathUtil.round(   ndx);
        int y0 = MathUtil.round(   ndy);
        int x1 = MathUtil.round(   ndx/2);
        int y1 = MathUtil.round(   ndy/2);
        int x2 = MathUtil.round(   ndx/3);
        int y2 = MathUtil.round(   ndy/3);
        int x3 = MathUtil.round(   ndx/7);
        int y3 = MathUtil.round(   ndy/7);

        trail[0]  =  x0;
        trail[1]  =  y0;
        trail[2]  =  x1 + y2;
        trail[3]  =  y1 - x2;
        trail[4]  =  x1 - y2;
        trail[5]  =  y1 + x2;
        trail[6]  =  x2 * 2 - y3;
        trail[7]  =  y2 * 2 + x3;
        trail[8]  =  x2 * 2 + y3;
        trail[9]  =  y2 * 2 - x3;
        trail[10] = -y3;
        trail[11] =  x3;
        trail[12] =  y3;
        trail[13] = -x3;
        trail[14] =  x1 - y3;
        trail[15] =  y1 + x3;
        trail[16] =  x1 + y3;
        trail[17] =  y1 - x3;
	}
	
	/**
	 * (Re)places the sprite on the point of the trail determined by index
	 */
	public final void syncPosition() {
		// Writes the current segment's coordinates into the existing from, to and last objects and
		// keeps their times, so the timing of the running segment does not change.
		if (active) {
			Stamp cpFrom = track.getSegment(index-1);
			Stamp cpTo = track.getSegment(index);
			from.x = cpFrom.x;
			from.y = cpFrom.y;
			to.x = cpTo.x;
			to.y = cpTo.y;
			last.x = cpTo.x;
			last.y = cpTo.y;
			updateSegment();
		} else if (track.size() > 0) {
			int last = track.size() - 1;
			Stamp lastStamp = track.getSegment(last);
			setPosition(lastStamp.x - FRAME_WIDTH/2, lastStamp.y - FRAME_HEIGHT/2);
			RaceCanvas.viewPos.x = lastStamp.x;
			RaceCanvas.viewPos.y = lastStamp.y;
		}
	}
	
	/**
	 * Only visibility changes here; active is not cleared, so update keeps moving the sprite.
	 */
	public final void hide() {
		setShown(false);
	}
	
	public final void stop() {
		setShown(false);
	}
	
	public final void begin() {
		// With two or fewer ghost points there is no checkpoint to reach, so the race counts as
		// finished from the start.
		finished = Settings.ghostTrack.size() <= 2;
		reset();
		setShown(true);
	}
	
	/**
	 * Unlike begin, this leaves lap and finished as they were.
	 */
	public final void restart() {
		reset();
		setShown(true);
	}
	
	private void advanceCheckpoint() {
		// The next stamp is found by the time of last, and one of three cases follows.
		from = to;
		Stamp next = track.findSegment(last.time);
		// No newer stamp was found: the sprite parks on a copy whose time is set SEG_DELAY later,
		// while last keeps next itself for the next lookup. Example: from.time 8000 gives to.time
		// 11000.
		if (last.time == next.time) {
			to = next.copy();
			to.time = from.time + SEG_DELAY;
			last = next;
			index = track.index;
			moving = true;
			frameTick = 1;
			return;
		}
		// Same place at a new time: the sprite parks only when gridSize is above 5.0; otherwise it
		// interpolates over a zero-length segment.
		if (last.x == next.x && last.y == next.y) {
			to = next;
			if (GpsPoint.gridSize > 5.0) {
				moving = true;
				frameTick = 1;
			}
			last = next;
			index = track.index;
			return;
		}
		to = next;
		updateSegment();
		last = next;
		index = track.index;
		moving = false;
		
		setShown(true);
		
		if (isPlayer && Settings.gameMode == 1 && !finished) checkApproach();
	}
	
	/**
	 * Keeps the visible flag that drawBody checks in step with the Sprite's own visibility.
	 */
	private void setShown(boolean isShown) {
		visible = isShown;
		setVisible(visible);
	}
}
