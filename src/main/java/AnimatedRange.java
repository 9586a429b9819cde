/**
 * A range between a minimum and a maximum, with a value that is animated
 * through it, optionally for a number of loops.
 * 
 */

class AnimatedRange {
	float min, max, loopCount, loopsDone, start, direction, value;


	protected void set(float startVal, float endVal) {
		if (startVal < endVal) {
			min = startVal;
			max = endVal;
			direction = 1;
		} else if (startVal > endVal) {
			min = endVal;
			max = startVal;
			direction = -1;
		} else { // startVal == endVal
			min = endVal;
			max = startVal;
			direction = 0;
		}
	}

	/**
	 * Return the value between min and max for a ratio between 0 and 1.
	 */
	public float get(float ratio) {
		if (ratio <= 0) return min;
		if (ratio >= 1) return max;
		return getFloat(ratio);
	}
	public float get() {
		return value;
	}

	/**
	 * Return b plus the difference a - b wrapped between -180 and 180 degrees.
	 */
	static float lerpAngle(float a, float b) {
		return b + wrapAngle(a - b);
	}

	public AnimatedRange(float startVal, float endVal) {
		set(startVal, endVal);
		loopCount = 0;
	}
	public AnimatedRange(float startVal, float endVal, float nLoops) {
		set(startVal, endVal);
		loopCount = nLoops;
	}
	public AnimatedRange(AnimatedRange clone) {
		min = clone.min;
		max = clone.max;
		loopCount = clone.loopCount;
		direction = clone.direction;
	}

	/**
	 * Wrap a value into the range, taking the range size as max - min + 1.
	 * 
	 * @param val
	 */
	public float inside(float val) {
		// Range size counts both ends, so 0..9 wraps every 10; one below min gives max.
		return min + (((val - min) % (max - min + 1)) + (max - min + 1)) % (max - min + 1);
	}

	/**
	 * Return the value between the minimum and maximum bound.
	 */
	public float getFloat(float ratio) {
		return min * (1 - ratio) + max * ratio;
	}

	/**
	 * Find the ratio between the minimum and maximum for this value.
	 * @param val
	 */
	public float inverseLerp(float val) {
		if (val <= min) return 0;
		if (val >= max) return 1;
		return (val - min) / (max - min);
	}

	public void start() {
		start = 0;
	}

	public float advance(float val) {
		if (direction > 0) {
			// A start of 0 means not started, so the first call records the offset.
			if (start == 0) {
				start = val - min;
				loopsDone = 0;
			}
			if (loopCount == 0) return value = inside(val - start);
			if (loopsDone >= loopCount) return value = max;
			float nval = (val - start) - (loopsDone * (max - min + 1));
			// One loop is counted when the value reaches max, and the next value is shifted back
			// by a range size.
			if (nval >= max) loopsDone++;
			return value = (loopsDone<loopCount) ? nval : max;
		} else if (direction < 0) {
			if (start == 0) {
				start = val + max;
				loopsDone = 0;
			}
			if (loopCount == 0) return value = inside(start - val);
			if (loopsDone >= loopCount) return value = min;
			// Counting downward mirrors the upward case, starting from max.
			float nval = -(val) + start + (loopsDone * (max - min + 1));
			if (nval <= min) loopsDone++;
			return value = (loopsDone < loopCount) ? nval : min;
		} else // startVal == endVal
			return value = min;
	}

	/**
	 * Return the angle between -180 and 180
	 * @param ang
	 * @return angle between -180 and +180 degrees
	 */
	static float wrapAngle(float ang) {
		float wrapVal = ang % 360;
		// Java's remainder keeps the sign of ang, so both sides need correcting; 270 gives -90.
		return wrapVal > 180 ? wrapVal - 360 : wrapVal < -180 ? wrapVal + 360 : wrapVal;
	}
}
