package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Recorded GPS points with a parallel list of offsets from Settings.origin. It keeps a
 * running length and the largest per-step changes, which write() uses to size its bit fields.
 */
public final class Trail {
   private Vector points;
   private Vector segments;
   public int index;
   public double length;
   private int lastX = 0;
   private int lastY = 0;
   private long lastTime = 0L;
   private int maxDx = 0;
   private int maxDy = 0;
   private long maxDt = 0L;

   public Trail() {
      this(0);
   }

   /**
    * A positive capacity, as passed by read(), preallocates exactly that many slots and grows by
    * 10. Otherwise the lists start at 100 and grow by 100.
    */
   private Trail(int capacity) {
      int init = 100;
      int inc = 100;
      if(capacity > 0) {
         init = capacity;
         inc = 10;
      }

      this.points = new Vector(init, inc);
      this.segments = new Vector(init, inc);
      // findSegment() starts searching from this cursor.
      this.index = 1;
      this.length = 0.0D;
   }

   /**
    * Points with zero latitude are rejected. A point is accepted only if its timestamp is not
    * earlier than the last one, and a copy is stored. The method returns whether the point was
    * appended.
    */
   public final boolean add(GpsPoint p) {
      if(p.latitude == 0.0D) return false;
      else {
         GpsPoint localP = p.copy();
         boolean accepted = false;
         if(this.points.size() == 0) accepted = true;
         else {
            long lastTime = ((GpsPoint)this.points.lastElement()).timeMillis;
            if(localP.timeMillis >= lastTime) accepted = true;
         }

         // In mode 1, once finished, a step from the last point whose line meets a radius-10 circle
         // around the ghost track's last point sets raceStarted. A result below 0.5 also drops
         // this point.
         if(accepted && Settings.gameMode == 1 && AthleteSprite.finished && this.points.size() > 0) {
            int ghostSize = Settings.ghostTrack.size();
            GpsPoint end = Settings.ghostTrack.get(ghostSize - 1);
            GpsPoint last = (GpsPoint)this.points.lastElement();
            Vec2 target = new Vec2(end);
            float d;
            if((d = MathUtil.rayCircleDistance(new Vec2(last), new Vec2(localP), target, 10.0F)) >= 0.0F) {
               if(d < 0.5D) accepted = false;

               RaceCanvas.raceStarted = true;
            }
         }

         if(accepted) {
            this.points.addElement(localP);
            this.segments.addElement(GpsPoint.offsetBetween(Settings.origin, localP));
            int size;
            if((size = this.points.size()) > 1) this.length += GpsPoint.distance((GpsPoint)this.points.lastElement(), (GpsPoint)this.points.elementAt(size - 2));
            long time = localP.timeMillis;
            int lon = localP.encodedLongitude();
            int lat = localP.encodedLatitude();
            // Maxima start from the second point, because each delta needs a previous point.
            if(size > 1) {
               long dt = time - this.lastTime;
               int dx = Math.abs(lon - this.lastX);
               int dy = Math.abs(lat - this.lastY);
               if(dt > this.maxDt) this.maxDt = dt;
               if(dx > this.maxDx) this.maxDx = dx;
               if(dy > this.maxDy) this.maxDy = dy;
            }

            this.lastTime = time;
            this.lastX = lon;
            this.lastY = lat;
            return true;
         } else {
            return false;
         }
      }
   }

   public final GpsPoint getLast() {
      if(this.points.size() > 0) return (GpsPoint)this.points.lastElement();
      else return null;
   }

   public final Stamp getLastSegment() {
      if(this.segments.size() > 0) return (Stamp)this.segments.lastElement();
      else return null;
   }

   public final GpsPoint get(int index) {
      return index >= 0 && index < this.points.size() ? (GpsPoint)this.points.elementAt(index) : null;
   }

   public final Stamp getSegment(int index) {
      return index >= 0 && index < this.segments.size() ? (Stamp)this.segments.elementAt(index) : null;
   }

   /**
    * The cursor moves one past the match unless the match is the last segment. Matching relies on
    * Stamp equality for the given time. Without a match the cursor stays and its segment is
    * returned, or null when there is none.
    */
   public final Stamp findSegment(long time) {
      Stamp stamp = new Stamp(0, 0, time);
      int index = this.segments.indexOf(stamp, this.index);
      if(index == -1) index = this.index - 1;
      if(this.segments.size() > index + 1) this.index = index + 1;
      else this.index = index;
      return this.getSegment(this.index);
   }

   public final int size() {
      return this.points.size();
   }

   /**
    * Call this after Settings.origin changes, because every segment is an offset from it.
    */
   public final void recompute() {
      for(int i = 0; i < this.points.size(); ++i) {
         Stamp ts = GpsPoint.offsetBetween(Settings.origin, (GpsPoint)this.points.elementAt(i));
         this.segments.setElementAt(ts, i);
      }

   }

   /**
    * Layout: a short count, an int length (text form only), three bit widths, the first point in
    * full, then bit-packed deltas. The time width is taken from maxDt in whole seconds.
    */
   public final void write(DataOutputStream out, boolean binary) throws IOException {
      out.writeShort(this.points.size());
      if(!binary) out.writeInt((int)this.length);
      if(this.size() > 0) {
         short dt_bits = (short)BitWriter.bitLength(((int)(this.maxDt / 1000L)));
         short dx_bits = (short)BitWriter.bitLength(this.maxDx);
         short dy_bits = (short)BitWriter.bitLength(this.maxDy);
         out.writeShort(dt_bits);
         out.writeShort(dx_bits);
         out.writeShort(dy_bits);
         BitWriter bw = new BitWriter(out);
         // first point is stored in full, the rest as bit-packed deltas to the previous one
         Enumeration nav = this.points.elements();
         GpsPoint lastP = (GpsPoint)nav.nextElement();
         lastP.write(out, binary);

         while(nav.hasMoreElements()) {
            GpsPoint p = (GpsPoint)nav.nextElement();
            p.writeDelta(bw, binary, lastP, dt_bits, dx_bits, dy_bits);
            lastP = p;
         }

         // Writes out any bits still held by the writer.
         bw.flush();
      }

   }

   /**
    * Mirrors write(). Points go through add(), so its rejection rules and mode-1 finish check
    * apply while loading. In text form the stored length then overrides the summed one; the
    * binary form stores none and keeps the summed one.
    */
   public static Trail read(DataInputStream in, boolean binary) throws IOException {
      short size = in.readShort();
      double length = 0.0D;
      if(!binary) length = in.readInt();
      Trail trail = new Trail(size);
      if(size > 0) {
         short dt_bits = in.readShort();
         short dx_bits = in.readShort();
         short dy_bits = in.readShort();
         GpsPoint lastP = GpsPoint.read(in, binary);
         trail.add(lastP);
         BitReader bt = new BitReader(in);

         for(int i = 1; i < size; ++i) {
            GpsPoint p;
            lastP = p = GpsPoint.readDelta(bt, binary, lastP, dt_bits, dx_bits, dy_bits);
            trail.add(p);
         }
      }

      if(!binary) trail.length = length;
      return trail;
   }

   public final void clear() {
      this.maxDx = this.maxDy = 0;
      this.maxDt = 0L;
      this.length = 0.0D;
      this.index = 1;
      this.points = new Vector(100, 100);
      this.segments = new Vector(100, 100);
   }

   /**
    * Returns true when the step from the last recorded point to this point meets a radius-10
    * circle around the ghost track's first point. At least one point must be recorded.
    */
   public final boolean matchesStart(GpsPoint point) {
      GpsPoint end = Settings.ghostTrack.get(0);
      GpsPoint last = (GpsPoint)this.points.lastElement();
      Vec2 target = new Vec2(end);
      return MathUtil.rayCircleDistance(new Vec2(last), new Vec2(point), target, 10.0F) >= 0.0F;
   }
}
