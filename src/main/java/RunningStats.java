/**
 * Rolling average with circular buffer.
 *
 */
class RunningStats {
	/**
	 * Keeps the last size samples in a ring buffer with a running sum, so get(value) updates the
	 * average in constant time. Reset without a value marks the buffer empty with index -1, and
	 * the next get fills every slot with that first value.
	 */
	float[] samples;
	float sum;
	int size, index;

	void reset() {
		index = -1;
		sum = 0f;
	}

	void reset(float value) {
		index = 0;
		while(index < size)	samples[index++] = value;
		sum = value * size;
		index = 0;
	}

	float get() {
		return sum / size;
	}

	float get(float value) {
		if (index < 0) {
			index = 0;
			while(index < size) samples[index++] = value;
			sum = value * size;
			index = 0;
		}
		++index;
		if (index >= size) index = 0;
		// Swaps the oldest sample, about to be overwritten, out of the sum.
		sum += value - samples[index];
		samples[index] = value;
		return sum / size;
	}

	RunningStats(int n) {
		setSize(n);
	}

	void setSize(int n) {
		size = n;
		samples = new float[size];
		reset();
	}

	float updateMin(float value) {
		get(value);
		return getMin();
	}
	float getMin() {
		float min = samples[0];
		for (int i = 1; i < size; i++) if (samples[i] < min) min = samples[i];
		return min;
	}
	float updateMax(float value) {
		get(value);
		return getMax();
	}
	float getMax() {
		float max = samples[0];
		for (int i = 1; i < size; i++) if (samples[i] > max) max = samples[i];
		return max;
	}
}
