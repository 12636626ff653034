/*
 * Keeps a sliding window of the last size samples and recomputes a smoothed value across the whole
 * window on each getSmooth call. The gain for each step is damping/step, and damping is then set
 * to (1-gain)*damping + alpha, carrying over between calls. Example: alpha 0.5, steps 2, samples
 * [1,3,5] give 1, 1.5, then 3.03125.
 */
package unnamed;

public final class SmoothingFilter {
	private double alpha, step;
	private int size;
	
	private double[] samples, smoothed, memory;
	private double smoothConstant, damping, decayed;
	private boolean smoothingStarted;
	
	public SmoothingFilter(int size, double alpha, int steps) {
		smoothingStarted = false;
		
		this.size = size;
		this.alpha = alpha;
		this.step = steps;
		
		// Compute dependencies
		damping = 0;
		smoothConstant = 0;
		
		samples = new double[size];
		smoothed = new double[size];
		memory = new double[size];
	}
	
	/**
	 * Returns the newest raw sample until samples[0] is nonzero, which means size samples must be
	 * added if earlier values were 0.
	 */
	public final double getSmooth() {
		// If no value was computed yet, seed the data
		if ((!smoothingStarted) &&
			(!initSmoothing()))
			return samples[size - 1]; // no smoothed values available yet
		
		int currentSample = 1;
		
		while (currentSample < size) {
			smoothConstant = damping / step;
			
			smoothed[currentSample] = memory[currentSample - 1] + smoothConstant * (samples[currentSample] - memory[currentSample - 1]);			
					
			// Compute next dependencies
			decayed = (1 - smoothConstant) * damping;
			damping = decayed + alpha;
			memory[currentSample] = smoothed[currentSample];
			currentSample++;
		}

		return smoothed[size - 1];
	}
	private boolean initSmoothing() {
		if (samples[0] == 0)
			return false;

		// (Re-)Initialize all algorithms
		smoothConstant = step;
		decayed = (1 - smoothConstant) * damping;
		damping = decayed + alpha;
		
		smoothed[0] = samples[0];
		memory[0] = smoothed[0];
		
		smoothingStarted = true;
		
		return true;
	}
	public final void addSample(double datum) {
		// Pop oldest value
		for (int i = 1; i < size; i++)
			samples[i - 1] = samples[i];
		
		// Push new value
		samples[size - 1] = datum;
	}
}
