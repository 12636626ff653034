/*
 * Holds one GPS fix as decimal-degree latitude and longitude plus an epoch-millisecond time, built
 * from degrees-and-minutes numbers or text fields. A shared UTC calendar turns date and time text
 * into timeMillis. Spherical distances between two fixes are converted into integer grid offsets
 * (Stamp) whose scale depends on the class-wide speed. Points are stored either as absolute
 * integers or as sign-and-magnitude deltas from a previous point, always in units of 1/10000
 * minute, and each read method mirrors the field order of its write method.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class GpsPoint {
	/**
	 * speedMps is derived from this at class load (30 km/h gives 8.333 m/s) and is recomputed only
	 * by setSpeed.
	 */
	private static int speedKmh = 30;
	public static double speedMps = speedKmh * 1000.0 / 3600.0;
	public static double gridSize = 10.0;
	/**
	 * Shared by every instance: parseDateTime sets its date fields before the time parse, and
	 * parseTimeNow first resets it to the current moment.
	 */
	private static Calendar utcCalendar = Calendar
			.getInstance(TimeZone.getTimeZone("GMT"));
	public double latitude = 0.0;
	public double longitude = 0.0;
	public long timeMillis = 0L;

	public GpsPoint() {
	}

	private GpsPoint(double lon, double lat, long time) {
		longitude = lon;
		latitude = lat;
		timeMillis = time;
	}

	/**
	 * Arguments use degrees-and-minutes packing, degrees times 100 plus minutes; the time is taken
	 * from the system clock.
	 */
	public GpsPoint(float lon, float lat) {
		longitude = degreesMinutesToDecimal(lon);
		latitude = degreesMinutesToDecimal(lat);
		timeMillis = System.currentTimeMillis();
	}

	public GpsPoint(float lon, float lat, long timeSeconds) {
		longitude = degreesMinutesToDecimal(lon);
		latitude = degreesMinutesToDecimal(lat);
		timeMillis = timeSeconds * 1000L;
	}

	/**
	 * A null A yields a zero offset carrying B's time. Otherwise both signed distances are divided
	 * by speedMps / gridSize and rounded.
	 */
	public static Stamp offsetBetween(GpsPoint A, GpsPoint B) {
		if (A == null) {
			return new Stamp(0, 0, B.timeMillis);
		}
		double xMeters = longitudeDistance(A, B);
		double yMeters = latitudeDistance(A, B);
		// With the defaults, 8.333 / 10 = 0.8333, so 100 m east becomes round(120.0) = 120 on x.
		double cellPerMeter = speedMps / gridSize;
		double xCells = xMeters / cellPerMeter;
		double yCells = yMeters / cellPerMeter;
		int intX = MathUtil.round(xCells);
		int intY = MathUtil.round(yCells);
		// latitudeDistance is positive when B lies north of A, so negating it makes northward
		// motion decrease y.
		return new Stamp(intX, -intY, B.timeMillis);
	}

	private static double toRadians(double deg) {
		return deg * 0.017453292519943295D;
	}

	/**
	 * The cosine term equals cos(lat1 - lat2), so the angle is the latitude difference, signed
	 * positive when B is further north and scaled by 6371000.8.
	 */
	public static double latitudeDistance(GpsPoint A, GpsPoint B) {
		double lat1 = toRadians(A.latitude);
		double lat2 = toRadians(B.latitude);
		int dir = lat1 > lat2 ? -1 : 1;
		double cosAngle = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1)
				* Math.cos(lat2);
		// Rounding can push the cosine just above 1; the guard treats that as a zero angle.
		double angle = cosAngle > 1.0 ? 0.0 : MathUtil.acos(cosAngle);
		return dir * angle * 6371000.8;
	}

	/**
	 * Measures along the parallel at A's latitude only, signed positive when B has the larger
	 * longitude.
	 */
	public static double longitudeDistance(GpsPoint A, GpsPoint B) {
		double lon1 = toRadians(A.longitude);
		double lon2 = toRadians(B.longitude);
		double lat1 = toRadians(A.latitude);
		int dir = lon1 > lon2 ? -1 : 1;
		double cosAngle = Math.sin(lat1) * Math.sin(lat1) + Math.cos(lat1)
				* Math.cos(lat1) * Math.cos(lon1 - lon2);
		double angle = cosAngle > 1.0 ? 0.0 : MathUtil.acos(cosAngle);
		return dir * angle * 6371000.8D;
	}

	public final GpsPoint copy() {
		return new GpsPoint(longitude, latitude, timeMillis);
	}

	/**
	 * 4807.038 gives floor(48.07038) = 48, then 48 + 7.038 / 60 = 48.1173; the float argument
	 * limits precision.
	 */
	private static double degreesMinutesToDecimal(float dm) {
		double deg = Math.floor(dm / 100.0F);
		return deg + (dm - 100.0 * deg) / 60.0;
	}

	/**
	 * Expects exactly 9 characters, two degree digits then minutes, so "4807.0380" gives 48 +
	 * 7.038 / 60. A wrong length returns false and leaves latitude unchanged.
	 */
	public final boolean parseLatitude(String s) throws IndexOutOfBoundsException {
		if (s.length() != 9) {
			return false;
		}
		long deg = Long.parseLong(s.substring(0, 2));
		latitude = deg + Double.parseDouble(s.substring(2, s.length())) / 60.0;
		return true;
	}

	/**
	 * The degree digits are whatever precedes the two digits before the dot, so "01131.0000" gives
	 * 11 + 31.0 / 60.
	 */
	public final boolean parseLongitude(String s) throws IndexOutOfBoundsException {
		if (s.length() != 10) {
			return false;
		}
		int pos = s.indexOf('.');
		long deg = Long.parseLong(s.substring(0, pos - 2));
		longitude = deg + Double.parseDouble(s.substring(pos - 2, s.length())) / 60.0;
		return true;
	}

	/**
	 * dateText is ddMMyy with the year taken as 2000 plus yy; the month is stored zero-based, as
	 * Calendar requires. A wrong length returns false before the calendar is touched.
	 */
	public final boolean parseDateTime(String dateText, String timeText) {
		if (dateText.length() != 6) {
			return false;
		}

		int dateNumber = Integer.parseInt(dateText);
		int day = dateNumber / 10000;
		utcCalendar.set(Calendar.DAY_OF_MONTH, day);

		int month = (dateNumber - (day * 10000)) / 100;
		utcCalendar.set(Calendar.MONTH, month - 1);

		int year = (dateNumber - (day * 10000) - (month * 100));
		utcCalendar.set(Calendar.YEAR, (year + 2000));

		return parseTimeOfDay(timeText);
	}

	public final boolean parseTimeNow(String timeText) {
		utcCalendar.setTime(new Date());
		return parseTimeOfDay(timeText);
	}

	/**
	 * "123456" splits into hour 12, minute 34 and second 56. Milliseconds are zeroed so that equal
	 * text always gives the same timeMillis.
	 */
	private boolean parseTimeOfDay(String timeText) {
		if (timeText.length() != 6) {
			return false;
		}

		int timeNumber = Integer.parseInt(timeText);
		int hour = timeNumber / 10000;
		utcCalendar.set(Calendar.HOUR_OF_DAY, hour);

		int minute = (timeNumber - (hour * 10000)) / 100;
		utcCalendar.set(Calendar.MINUTE, minute);

		int second = (timeNumber - (hour * 10000) - (minute * 100));
		utcCalendar.set(Calendar.SECOND, second);

		utcCalendar.set(Calendar.MILLISECOND, 0);
		timeMillis = utcCalendar.getTime().getTime();
		return true;
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Time: ");
		buf.append(timeMillis);
		buf.append("\nx ");
		buf.append(longitude);
		buf.append("\ny ");
		buf.append(latitude);
		return buf.toString();
	}

	public final int encodedLatitude() {
		return encodeCoordinate(latitude);
	}

	public final int encodedLongitude() {
		return encodeCoordinate(longitude);
	}

	/**
	 * Works in 1/10000 minute: 48.1173 gives 2887.038 minutes and then 28870380. Truncation toward
	 * zero keeps negative values symmetric.
	 */
	private static final int encodeCoordinate(double deg) {
		int wholeDegrees = (int) deg;
		double fractionalDegrees = deg - wholeDegrees;
		double minutesWithDecimals = (wholeDegrees * 60) + fractionalDegrees * 60.0;
		double sixDecimalPlaces = minutesWithDecimals * 10000.0;
		return MathUtil.round(sixDecimalPlaces);
	}

	/**
	 * Reverses encodeCoordinate: 28870380 gives 2887.038 minutes, 48 whole degrees, then 48 +
	 * 7.038 / 60.
	 */
	private static double decodeCoordinate(int encoded) {
		double raw = encoded / 10000.0;
		int degrees = (int) (raw / 60.0);
		return degrees + (raw - degrees * 60) / 60.0;
	}

	/**
	 * The derived speed is floored at 1 m/s: setSpeed(2) gives 0.556, which becomes 1.0, while
	 * getSpeed still returns 2.
	 */
	public static void setSpeed(int kmh) {
		speedKmh = kmh;
		speedMps = speedKmh * 1000.0 / 3600.0;

		if (speedMps < 1.0D) {
			speedMps = 1.0D;
		}
	}

	/**
	 * Writes time in whole seconds (omitted when relative), then longitude, then latitude, each as
	 * a 4-byte int; read expects this same order.
	 */
	public final void write(DataOutputStream ds, boolean relative) throws IOException {
		if (!relative) {
			ds.writeInt((int) (timeMillis / 1000L));
		}

		ds.writeInt(encodedLongitude());
		ds.writeInt(encodedLatitude());
	}

	/**
	 * Field order is the seconds delta (absent when relative), then a sign bit and magnitude for
	 * x, then the same for y; readDelta must be called with the same bit widths.
	 */
	public final void writeDelta(BitWriter w, boolean relative, GpsPoint previous,
			short timeBits, short xBits, short yBits) throws IOException {
		if (!relative) {
			int dt = (int) ((timeMillis - previous.timeMillis) / 1000L);
			w.writeBits(dt, timeBits);
		}

		int dx = encodedLongitude() - previous.encodedLongitude();
		if (dx < 0) {
			dx = -dx;
			w.writeBit(1);
		} else {
			w.writeBit(0);
		}
		w.writeBits(dx, xBits);

		int dy = encodedLatitude() - previous.encodedLatitude();
		if (dy < 0) {
			dy = -dy;
			w.writeBit(1);
		} else {
			w.writeBit(0);
		}
		w.writeBits(dy, yBits);
	}

	public static GpsPoint read(DataInputStream ds, boolean relative)
			throws IOException {
		long eventTime = 0L;
		if (!relative) {
			eventTime = ds.readInt() * 1000L;
		}

		double decodedLon = decodeCoordinate(ds.readInt());
		double decodedLat = decodeCoordinate(ds.readInt());
		return new GpsPoint(decodedLon, decodedLat, eventTime);
	}

	/**
	 * Each delta is added to the previous point's encoded value before decoding, so the result
	 * depends on the same previous point the writer used. When relative is set, the time stays 0.
	 */
	public static GpsPoint readDelta(BitReader r, boolean relative,
			GpsPoint previous, short timeBits, short xBits, short yBits)
			throws IOException {
		long readTime = 0L;
		if (!relative) {
			readTime = previous.timeMillis + r.readBits(timeBits) * 1000L;
		}

		int xSign = r.readBit();
		int lonDelta = r.readBits(xBits);
		if (xSign == 1) {
			lonDelta = -lonDelta;
		}
		int encodedLon = lonDelta + previous.encodedLongitude();
		double decodedLon = decodeCoordinate(encodedLon);

		int ySign = r.readBit();
		int latDelta = r.readBits(yBits);
		if (ySign == 1) {
			latDelta = -latDelta;
		}
		int encodedLat = latDelta + previous.encodedLatitude();
		double decodedLat = decodeCoordinate(encodedLat);

		return new GpsPoint(decodedLon, decodedLat, readTime);
	}

	/**
	 * Treats the two signed along-axis distances as the legs of a right triangle.
	 */
	public static double distance(GpsPoint A, GpsPoint B) {
		double latDist = latitudeDistance(A, B);
		double lonDist = longitudeDistance(A, B);
		return Math.sqrt((latDist * latDist) + (lonDist * lonDist));
	}

	public static int getSpeed() {
		return speedKmh;
	}

	/**
	 * A zero in any of the three fields counts as missing, so a fix exactly on the equator or the
	 * zero meridian is reported as invalid.
	 */
	public final boolean isValid() {
		if (timeMillis != 0L && longitude != 0.0 && latitude != 0.0) {
			return true;
		}
		return false;
	}

}
