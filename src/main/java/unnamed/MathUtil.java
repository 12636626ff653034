/*
 * Holds numeric helpers written with only basic arithmetic, floor and sqrt. acos is computed as
 * π/2 minus asin, asin as an arctangent, and the arctangent by range reduction plus a rational
 * approximation. It also provides half-up rounding to int and a test of where a segment first
 * enters a circle.
 */
package unnamed;

public final class MathUtil {
	public static double acos(double x) {
		double angle;
		if ((angle = asin(x)) == Double.NaN) {
			return angle;
		}
		return 1.5707963267948966D - angle;
	}

	/**
	 * The endpoints return ±π/2 directly because 1 - x² would be zero there; inputs outside [-1,
	 * 1] give NaN.
	 */
	private static double asin(double x) {
		if (x < -1.0D || x > 1.0D) {
			return Double.NaN;
		}
		if (x == -1.0D) {
			return -1.5707963267948966D;
		}
		if (x == 1.0D) {
			return 1.5707963267948966D;
		}
		return atanApprox(x / Math.sqrt(1.0D - x * x));
	}

	/**
	 * Negative inputs are folded by symmetry, and inputs above 1 by atan(x) = π/2 - atan(1/x).
	 * Each loop pass then lowers x by one step of π/6 until x is at most π/12, where the rational
	 * formula is applied and the removed steps are added back.
	 */
	private static double atanApprox(double x) {
		boolean negative = false;
		boolean isLarge = false;
		int reductions = 0;

		if (x < 0.0D) {
			x = -x;
			negative = true;
		}
		if (x > 1.0D) {
			x = 1.0D / x;
			isLarge = true;
		}
		while (x > 0.2617993877991494D) {
			double sqrt3 = 1.7320508075688772D;
			x = (x * sqrt3 - 1.0D) * (1.0D / (x + sqrt3));
			reductions++;
		}
		double xSquared = x * x;
		double term = 0.55913709D / (xSquared + 1.4087812D);
		double numerator = 0.60310579D + term;
		double approxResult = numerator - xSquared * 0.05160454D;
		approxResult = approxResult * x;
		while (reductions-- > 0) {
			approxResult += 0.5235987755982988D;
		}

		if (isLarge) {
			approxResult = 1.5707963267948966D - approxResult;
		}
		if (negative) {
			approxResult = -approxResult;
		}
		return approxResult;
	}

	/**
	 * Rounds half-up: 2.5 gives 3 and -2.5 gives -2.
	 */
	public static int round(double x) {
		return (int) Math.floor(x + 0.5D);
	}

	/**
	 * Returns the fraction of the segment from rayStart to rayEnd at which it first meets the
	 * circle. It returns 0.01 when the start is already inside and -1 when there is no hit within
	 * the segment. For start (0,0), end (10,0), centre (5,0) and radius 1, the discriminant is
	 * 2500 - 100 * 24 = 100 and t = (50 - 10) / 100 = 0.4.
	 */
	public static float rayCircleDistance(Vec2 rayStart, Vec2 rayEnd,
			Vec2 circleCenter, float radius) {
		float radiusSquared = radius * radius;
		Vec2 startToCenter = rayStart.subtract(circleCenter);
		if (startToCenter.dot(startToCenter) <= radiusSquared) {
			return 0.01F;
		}
		Vec2 direction = rayEnd.subtract(rayStart);
		float dot = direction.dot(startToCenter);
		float dotProduct = direction.dot(direction);
		float discriminant = dot * dot - dotProduct
				* (startToCenter.dot(startToCenter) - radiusSquared);

		if (discriminant < 0.0F) {
			return -1.0F;
		}
		// A near-zero discriminant is treated as a tangent touch at the closest point.
		if (discriminant < 1.0E-4F) {
			float t = -dot / dotProduct;
			if (t < 0.0F || t > 1.0F) {
				return -1.0F;
			}
			Vec2 hitPoint = rayStart.add(direction.scale(t));
			float directionLength = direction.length();
			float distanceToHit = rayStart.subtract(hitPoint).length();
			return distanceToHit / directionLength;
		}

		// The smaller root is taken so that the entry point is returned and not the exit point.
		float t = (float) (-dot - Math.sqrt(discriminant)) / dotProduct;
		if (t < 0.0F || t > 1.0F) {
			return -1.0F;
		}
		Vec2 hitPoint = rayStart.add(direction.scale(t));
		float directionLength = direction.length();
		float distanceToHit = rayStart.subtract(hitPoint).length();
		return distanceToHit / directionLength;
	}
}
