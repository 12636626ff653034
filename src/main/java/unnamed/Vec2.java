package unnamed;

public final class Vec2
{
	/**
	 * Coordinates are metres east and north of Settings.origin, which must be set first.
	 * Every operation returns a new vector and leaves this one unchanged.
	 */
	public Vec2(GpsPoint pos)
	{
		GpsPoint p0 = Settings.origin;
		x = (float)GpsPoint.longitudeDistance(p0, pos);
		y = (float)GpsPoint.latitudeDistance(p0, pos);
	}
	
	/** Subtracts another vector from this vector. */
	public final Vec2 subtract(Vec2 v)
	{
		return new Vec2(x - v.x, y - v.y);
	}
	
	/** Adds another vector to this vector. */
	public final Vec2 add(Vec2 v)
	{
		return new Vec2(x + v.x, y + v.y);
	}
	
	/** Dot product. */
	public final float dot(Vec2 v)
	{
		return x * v.x + y * v.y;
	}
	
	/** Scales this vector by a factor. */
	public final Vec2 scale(float factor)
	{
		return new Vec2(x * factor, y * factor);
	}
	
	/** L2 magnitude length. */
	public final float length()
	{
		return (float)Math.sqrt(x * x + y * y);
	}
	
	private Vec2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
	
	/** Vec2 x-coordinate. */
	public float x;
	
	/** Vec2 y-coordinate. */
	public float y;
}
