package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * frames, dirty and timestamps are static, shared by all instances and by the static markers
 * below.
 */
public final class CheckpointOverlay
{
	public CheckpointOverlay(LayerManager layerManager)
		throws IOException
	{
		// Clears static state left by a previous overlay.
		timestamps = null;
		frames = null;
		dirty = false;
		
		layers = layerManager;
		if (checkpointImage == null)
		{
			checkpointImage = Image.createImage(UiResources.resourcePath("checkpoint"));
		}
		sprites = new Vector(20, 20);
		track = Settings.ghostTrack;
		
		// Game mode 1 starts with a single checkpoint.
		if (Settings.gameMode == 1)
		{
			// Create the start checkpoint.
			Sprite s = new Sprite(checkpointImage, checkpointImage.getWidth() / 2, checkpointImage.getHeight());
			s.setFrame(0);
			
			// Use the first track point as reference and place the start checkpoint there.
			Settings.origin = track.get(0);
			track.recompute();
			Stamp p = track.getSegment(0);
			// Centres the sprite on the point, then shifts it by OX/OY (12/-10 on large screens,
			// 6/-5 otherwise).
			s.setPosition(p.x - s.getWidth() / 2 + OX, p.y - s.getHeight() / 2 + OY);
			layers.insert(s, 0);
			sprites.addElement(s);

			// Allocate space in the frame map for one frame.
			frames = new int[1];
			started = false;
			finished = false;
		}
	}
	
	/**
	 * Adds a checkpoint at the given GPS position.
	 * @param p the GPS position
	 */
	public final void addCheckpoint(GpsPoint p)
	{
		track.add(p);
		Sprite s = new Sprite(checkpointImage, checkpointImage.getWidth() / 2, checkpointImage.getHeight());
		s.setFrame(1);
		
		// Place checkpoint at the last track point
		Stamp lpl = track.getLastSegment();
		s.setPosition(lpl.x - s.getWidth() / 2 + OX, lpl.y - s.getHeight() / 2 + OY);
		layers.insert(s, 0);
		sprites.addElement(s);
	}
	
	/** Computes the times of arrival for the enemy. */
	public final void computeTimes()
	{
		Trail enemy = Settings.enemyTrack;
		GpsPoint p1 = enemy.get(0);
		GpsPoint p2;
		GpsPoint cp = track.get(1);
		
		// Times are relative to the enemy's first point.
		long startTime = p1.timeMillis;
		// i starts at 1 because checkpoint 0 is done at start, so timestamps[0] stays 0.
		int i = 1, i2 = 0;
		
		while (i2 < enemy.size() - 1)
		{
			// Get P1 and P2.
			p1 = enemy.get(i2++);
			p2 = enemy.get(i2);
			
			// Test segment [p1, p2] against the checkpoint with radius 10.
			float dist = MathUtil.rayCircleDistance(new Vec2(p1), new Vec2(p2), new Vec2(cp), 10f);
			
			// A non-negative result is the fraction along the segment where the checkpoint is hit.
			if (dist >= 0f)
			{
				// The time interval between points p1 and p2 is p2.timeMillis - p1.timeMillis.
				long dt = p2.timeMillis - p1.timeMillis;
				// Example: p1 at 10000, p2 at 14000, hit at 0.25, start at 2000 gives 10000 + 1000
				// - 2000 = 9000 ms.
				timestamps[i] = p1.timeMillis + MathUtil.round(dt * dist) - startTime;
				
				// Next checkpoint; the same segment is tested again for it.
				if (i + 1 < track.size())
				{
					i++;
					cp = track.get(i);
					i2--;
				}
				else
				{
					return;
				}
			}
		}
	}
	
	/** Initialize the checkpoint images. */
	private void addSprites()
	{
		int sz = track.size();
		for (int i = 0; i < sz; i++)
		{
			Sprite s = new Sprite(checkpointImage, checkpointImage.getWidth() / 2, checkpointImage.getHeight());
			// frames needs at least track.size() entries.
			s.setFrame(frames[i]);
			Stamp p = track.getSegment(i);
			s.setPosition(p.x - s.getWidth() / 2 + OX, p.y - s.getHeight() / 2 + OY);
			layers.insert(s, 0);
			sprites.addElement(s);
		}
	}
	
	/** 
	 * Marks a checkpoint as done.
	 * @param index index of the checkpoint
	 */
	public static void markFrame(int index) 
	{
		frames[index] = 1;
		// Sprites change only on the next updateFrames.
		dirty = true;
	}
	
	/**
	 * Sets the "done" state of a checkpoint.
	 * @param i checkpoint index
	 * @param done whether the checkpoint is in "done" state
	 */
	public static void setDone(int i, boolean done)
	{
		frames[i] = done ? 1 : 0;
		dirty = true;
	}
	
	/** Rebuilds all checkpoint sprites and marks the overlay as finished. */
	public final void reset()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			layers.remove((Sprite)sprites.elementAt(i));
		}
		sprites.removeAllElements();
		track.recompute();
		addSprites();
		// finished limits the enemy course drawn in paint to the part from enemy.index on.
		finished = true;
	}
	
	public final void refreshCheckpoint()
	{
		addCheckpoint(Settings.playerTrack.get(0));
	}
	
	/** Redraws the sprites with the current map state. */
	public final void updateFrames()
	{
		if (dirty)
		{
			for (int i = 0; i < sprites.size(); i++)
			{
				((Sprite)sprites.elementAt(i)).setFrame(frames[i]);
			}
			dirty = false;
		}
	}
	
	/** Repositions all sprites. */
	public final void reposition()
	{
		// Sprites are not repositioned while a race runs.
		if (RaceCanvas.raceStarted)
		{
			return;
		}
		if (started && !finished)
		{
			Settings.enemyTrack.recompute();
		}
		track.recompute();
		for (int i = 0; i < sprites.size(); i++)
		{
			Sprite s = (Sprite)sprites.elementAt(i);
			if (Settings.gameMode == 1)
			{
				s.setFrame(frames[i]);
			}
			// Sprite i belongs to track point i, so both must keep the same order.
			Stamp p = track.getSegment(i);
			s.setPosition(p.x - s.getWidth() / 2 + OX, p.y - s.getHeight() / 2 + OY);
		}
	}
	
	/** Replaces the start checkpoint with all checkpoints and starts computing arrival times. */
	public final void start()
	{
		// Remove start checkpoint.
		layers.remove((Sprite)sprites.firstElement());
		// Assumes only the start sprite exists at this point.
		sprites.removeAllElements();
		
		// One frame per checkpoint; the first one is done.
		frames = new int[track.size()];
		frames[0] = 1;
		track.recompute();
		
		// Add the other sprites
		addSprites();

		Settings.enemyTrack.recompute();
		
		started = true;
		// Allocated before computeTimes is scheduled because that thread writes into it.
		timestamps = new long[track.size()];
		// One run, after which the timer's thread ends.
		final Timer compute = new Timer();
		compute.schedule(new TimerTask()
		{
			public final void run()
			{
				computeTimes();
				compute.cancel();
			}
		}, 0);
	}
	
	/** Removes all sprites from the LayerManager. */
	public final void removeSprites()
	{
		// Remove from LayerManager.
		for (int i = 0; i < sprites.size(); i++)
		{
			layers.remove((Sprite)sprites.elementAt(i));
		}
	}
	
	public final void paint(Graphics g)
	{
		if (started)
		{
			// Set dotted line style
			g.setStrokeStyle(Graphics.DOTTED);
			g.setColor(0xC80000);
	
			// Draw the enemy's course in red.
			Trail enemy = Settings.enemyTrack;
			int startIndex = started && !finished ? 0 : enemy.index;
			int sz = enemy.size() - 1;
			Stamp p0 = RaceCanvas.viewPos;
			// Screen position is the map position minus viewPos plus the screen centre: centre 88,
			// view 100, point 130 gives 118.
			int baseX = UiResources.centerX - p0.x;
			int baseY = UiResources.centerY - p0.y;
			for (int i = startIndex; i < sz; i++)
			{
				Stamp p1 = enemy.getSegment(i);
				Stamp p2 = enemy.getSegment(i + 1);
				g.drawLine(baseX + p1.x, baseY + p1.y, baseX + p2.x, baseY + p2.y);
			}
			
			// Reset stroke style.
			g.setStrokeStyle(Graphics.SOLID);
		}
	}
	
	private static boolean dirty = false;
	
	private static int[] frames = null;
	
	/** Time offsets (in milliseconds) for each checkpoint. */
	public static long[] timestamps = null;
	
	/** Whether the checkpoint overlay is in start state. */
	private boolean started;
	
	/** Whether the checkpoint overlay is in finish state. */
	private boolean finished;
	
	/** Checkpoint sprite X offset. */
	private static int OX;
	
	/** Checkpoint sprite Y offset. */
	private static int OY;
	
	/** Sprite image. */
	private static Image checkpointImage;
	/** Checkpoints */
	private Trail track;
	
	/** LayerManager, storing the sprites. */
	private LayerManager layers;
	
	/** Sprites corresponding to checkpoints. */
	private Vector sprites;
	
	static
	{
		if (UiResources.largeScreen)
		{
			OX = 12;
			OY = -10;
		}
		else
		{
			OX = 6;
			OY = -5;
		}
	}
}
