/**
 * Keys a path of count slots: put fills chosen slots, init fills the empty ones from the key below
 * (an empty slot 0 takes a copy of the default) and records each slot's lower and next key, and
 * get interpolates linearly between those keys at a float position wrapping every count - 1 units.
 * get relies on init having run after the puts.
 */
class PathInterpolator {

	protected int count;
	protected int[] lowerIndex;
	protected int[] next;
	protected Vector3[] points;

	public boolean put(int index, Vector3 v) {
		if (index >= count)
			return false;
		points[index] = v;
		return true;
	}

	public Vector3 get(float path) {
		// step interpolator
		if (count <= 1)
			return points[0];
		int id = ((int) path) % (count - 1);
		int ln = lowerIndex[id];
		int hn = next[id];
		if (ln == hn)
			return points[ln];

		// linear interpolator
		Vector3 vsn = new Vector3(points[hn]);
		Vector3 vsl = new Vector3(points[ln]);
		vsn = vsn.subtract(vsl);
		// Fraction of the way from ln to hn: with keys at 0 and 4 of five slots, path 2 or 6 gives
		// (2 - 0) / (4 - 0) = 0.5.
		vsn = vsn.scale((path % (count - 1) - ln) / (hn - ln));
		vsn = vsl.add(vsn);
		return vsn;
	}

	public PathInterpolator(int count) {
		this.count = count;
		lowerIndex = new int[this.count];
		next = new int[this.count];
		points = new Vector3[this.count];
	}

	public void init(Vector3 default_) {

		if (count == 0)
			return;
		Vector3 old = new Vector3(default_);

		// init gap 

		int index1 = 1;
		int index0 = 0;

		if (points[index0] == null)
		{
			points[index0] = old;
		}
		else
		{
			old = points[index0];
		}
		
		
		while (index1 < count) {
			// search forward gap
			while (index1 < count && points[index1] == null)
				index1++;
			// init gap from lower index to higher index
			for (int i = index0; i < index1; i++) {
				points[i] = points[index0];
				lowerIndex[i] = index0;
				next[i] = index1 < count ? index1 : count - 1;
			}
			index0 = index1;
			index1++;
		}
	}

}
