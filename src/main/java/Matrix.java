/**
 * Represents a 3x4 affine transform: m00..m22 is the linear part stored by rows and m03, m13, m23
 * the translation, with an implied bottom row of 0 0 0 1. Many methods overwrite this matrix in
 * place and several return it for chaining, so callers copy first when the old value is still
 * needed. invert and determinant use Vector3 cross and dot products of the rows.
 */
class Matrix {

	static final float PI = 3.1415925f;
	static final float HALF_PI = 1.5707963f;
	static final float DEG_TO_RAD = 0.017453292f;
	static final float RAD_TO_DEG = 57.295784f;

	float m00, m01, m02, m03;
	float m10, m11, m12, m13;
	float m20, m21, m22, m23;

	/**
	 * Lengths of the three columns of the linear part; after set(new Vector3(2, 3, 4)) this gives
	 * (2, 3, 4).
	 */
	Vector3 scale() {
		return new Vector3((float) Math.sqrt(m00 * m00 + m10 * m10 + m20
				* m20), (float) Math.sqrt(m01 * m01 + m11 * m11 + m21
				* m21), (float) Math.sqrt(m02 * m02 + m12 * m12 + m22
				* m22));
	}

	/**
	 * Sums all twelve entries, translation included, and divides by three; the identity gives 1.
	 */
	float sign() {
		return (m00 + m01 + m02 + m03 + m10 + m11 + m12 + m13 + m20
				+ m21 + m22 + m23) / 3f;
	}

	/**
	 * Each vi is the cross product of the other two rows and det is row 0 dotted with v0; a zero
	 * determinant leaves the matrix unchanged.
	 */
	Matrix invert() {
		Vector3 v0 = new Vector3(m10, m11, m12)
				.cross(new Vector3(m20, m21, m22));
		Vector3 v1 = new Vector3(m20, m21, m22)
				.cross(new Vector3(m00, m01, m02));
		Vector3 v2 = new Vector3(m00, m01, m02)
				.cross(new Vector3(m10, m11, m12));
		float det = (new Vector3(m00, m01, m02)).dot(v0);
		if (det != 0f) {
			det = 1f / det;
			if (det < 0f)
				det = -det;
			Matrix t = new Matrix(1f);
			t.m03 = -m03;
			t.m13 = -m13;
			t.m23 = -m23;
			// Row i of the inverse takes the i-th components of v0, v1 and v2 times the reciprocal
			// determinant, with the translation cleared.
			this.set(v0.x * det, v1.x * det, v2.x * det, 0f, v0.y * det, v1.y
					* det, v2.y * det, 0f, v0.z * det, v1.z * det, v2.z * det,
					0f);
			// Right-multiplying by the negated old offset applies the inverse to it, so a pure
			// translation by (5, 0, 0) becomes one by (-5, 0, 0).
			multiply(t);
		}
		return this;
	}

	void set(float nm00, float nm01, float nm02, float nm03, float nm10,
			float nm11, float nm12, float nm13, float nm20, float nm21,
			float nm22, float nm23) {
		m00 = nm00;
		m01 = nm01;
		m02 = nm02;
		m03 = nm03;
		m10 = nm10;
		m11 = nm11;
		m12 = nm12;
		m13 = nm13;
		m20 = nm20;
		m21 = nm21;
		m22 = nm22;
		m23 = nm23;
	}

	void set(float n) {
		m00 = n;
		m01 = 0.0f;
		m02 = 0.0f;
		m03 = 0.0f;
		m10 = 0.0f;
		m11 = n;
		m12 = 0.0f;
		m13 = 0.0f;
		m20 = 0.0f;
		m21 = 0.0f;
		m22 = n;
		m23 = 0.0f;
	}

	void set(Vector3 n) {
		m00 = n.x;
		m01 = 0.0f;
		m02 = 0.0f;
		m03 = 0.0f;
		m10 = 0.0f;
		m11 = n.y;
		m12 = 0.0f;
		m13 = 0.0f;
		m20 = 0.0f;
		m21 = 0.0f;
		m22 = n.z;
		m23 = 0.0f;
	}

	void set(Matrix n) {
		m00 = n.m00;
		m01 = n.m01;
		m02 = n.m02;
		m03 = n.m03;
		m10 = n.m10;
		m11 = n.m11;
		m12 = n.m12;
		m13 = n.m13;
		m20 = n.m20;
		m21 = n.m21;
		m22 = n.m22;
		m23 = n.m23;
	}

	/**
	 * Takes degrees and writes only the 3x3 part; cosines come from sin(HALF_PI - a). For (0, 0,
	 * 90) it gives m00 = 0, m10 = 1, m01 = -1, m11 = 0, turning the x axis onto y.
	 */
	Matrix setEulerAngles(Vector3 v) {

		float sx = (float) Math.sin(v.x * DEG_TO_RAD);
		float cx = (float) Math.sin(HALF_PI - v.x * DEG_TO_RAD);
		float sy = (float) Math.sin(v.y * DEG_TO_RAD);
		float cy = (float) Math.sin(HALF_PI - v.y * DEG_TO_RAD);
		float sz = (float) Math.sin(v.z * DEG_TO_RAD);
		float cz = (float) Math.sin(HALF_PI - v.z * DEG_TO_RAD);

		m00 = cy * cz - sy * sx * sz;
		m10 = cy * sz + sy * sx * cz;
		m20 = -sy * cx;
		m01 = -cx * sz;
		m11 = cx * cz;
		m21 = sx;
		m02 = sy * cz + cy * sx * sz;
		m12 = sy * sz - cy * sx * cz;
		m22 = cy * cx;
		return this;
	}

	// Constructors

	Matrix() {
		this.set(1.0f);
	}

	Matrix(float n) {
		this.set(n);
	}

	Matrix(Vector3 n) {
		this.set(n);
	}

	Matrix(Matrix n) {
		this.set(n);
	}

	Matrix(float nm00, float nm01, float nm02, float nm03, float nm10,
			float nm11, float nm12, float nm13, float nm20, float nm21,
			float nm22, float nm23) {
		m00 = nm00;
		m01 = nm01;
		m02 = nm02;
		m03 = nm03;
		m10 = nm10;
		m11 = nm11;
		m12 = nm12;
		m13 = nm13;
		m20 = nm20;
		m21 = nm21;
		m22 = nm22;
		m23 = nm23;
	}

	Vector3 transform(Vector3 n) {
		return new Vector3(m03 + n.x * m00 + n.y * m01 + n.z * m02, m13 + n.x
				* m10 + n.y * m11 + n.z * m12, m23 + n.x * m20 + n.y * m21 + n.z
				* m22);
	}

	/**
	 * Sets this to this times n, so n applies first and the new translation is this linear part
	 * times n's translation plus the old one. The copy m keeps the old entries that the
	 * assignments overwrite.
	 */
	Matrix multiply(Matrix n) {

		Matrix m = new Matrix(this);

		m00 = m.m00 * n.m00 + m.m01 * n.m10 + m.m02 * n.m20;
		m01 = m.m00 * n.m01 + m.m01 * n.m11 + m.m02 * n.m21;
		m02 = m.m00 * n.m02 + m.m01 * n.m12 + m.m02 * n.m22;
		m03 = m.m00 * n.m03 + m.m01 * n.m13 + m.m02 * n.m23 + m.m03;
		m10 = m.m10 * n.m00 + m.m11 * n.m10 + m.m12 * n.m20;
		m11 = m.m10 * n.m01 + m.m11 * n.m11 + m.m12 * n.m21;
		m12 = m.m10 * n.m02 + m.m11 * n.m12 + m.m12 * n.m22;
		m13 = m.m10 * n.m03 + m.m11 * n.m13 + m.m12 * n.m23 + m.m13;
		m20 = m.m20 * n.m00 + m.m21 * n.m10 + m.m22 * n.m20;
		m21 = m.m20 * n.m01 + m.m21 * n.m11 + m.m22 * n.m21;
		m22 = m.m20 * n.m02 + m.m21 * n.m12 + m.m22 * n.m22;
		m23 = m.m20 * n.m03 + m.m21 * n.m13 + m.m22 * n.m23 + m.m23;

		return this;
	}

	/**
	 * Takes m21 as sin x and t as cos x, then divides t out of m20, m22 and m01, m11 for y and z.
	 * Negating t when m11 and m22 are both negative picks the x whose cosine is negative; when t
	 * is 0, z is fixed at 0.
	 */
	Vector3 getEulerAngles() {
		Vector3 v = new Vector3();
		double s = m21;
		double t = Math.sqrt(1.0 - s * s);
		if (t != 0) {
			if (m11 < 0 && m22 < 0)
				t = -t;
			v.x = RAD_TO_DEG * (float) Math.atan2(s, t);
			v.y = RAD_TO_DEG * (float) Math.atan2((-m20 / t), (m22 / t));
			v.z = RAD_TO_DEG * (float) Math.atan2((-m01 / t), (m11 / t));
		} else {
			v.x = RAD_TO_DEG * (float) Math.asin(s);
			v.y = RAD_TO_DEG * (float) Math.atan2(m10, m00);
			v.z = 0f;
		}
		return v;
	}

	public String toString() {
		return "\n["
				+ out(m00)
				+ " "
				+ out(m01)
				+ " "
				+ out(m02)
				+ " "
				+ out(m03)
				+ "\n "
				+ out(m10)
				+ " "
				+ out(m11)
				+ " "
				+ out(m12)
				+ " "
				+ out(m13)
				+ "\n " + out(m20) + " " + out(m21) + " " + out(m22) + " "
				+ out(m23) + "]";
	}

	Vector3 getTranslation() {
		return new Vector3(m03, m13, m23);
	}

	void setTranslation(Vector3 v) {
		m03 = v.x;
		m13 = v.y;
		m23 = v.z;
	}

	/**
	 * quick set direction matrix
	 */
	Matrix setDirection(Vector3 direction) {
		// Makes the second column (m01, m11, m21) the normalized direction and keeps the first
		// column horizontal; pitch is the horizontal share of the length and yaw the heading
		// cosine from the y axis, so (1, 0, 0) gives that column (1, 0, 0).
		float pitch;
		float yaw;
		float cos_yaw;
		float sin_yaw;
		float cos_pitch;
		float sin_pitch;

		pitch = (float) Math.sqrt((direction.x * direction.x + direction.y
				* direction.y)
				/ ((double) (direction.x * direction.x + direction.y * direction.y) + direction.z
						* direction.z));

		if (direction.x != 0f || direction.y != 0f)
			yaw = direction.y / (float) Math.sqrt(direction.x * direction.x
					+ direction.y * direction.y);
		else
			yaw = 1f;
		cos_pitch = (float) Math.sqrt(1. - pitch * pitch);
		if (direction.z < 0.0f)
			cos_pitch = -cos_pitch;
		sin_yaw = -(float) Math.sqrt(1. - yaw * yaw);
		if (direction.x < 0.0f)
			sin_yaw = -sin_yaw;
		cos_yaw = yaw;
		sin_pitch = pitch;
		m00 = cos_yaw * 1.0f - sin_yaw * cos_pitch * 0.0f;
		m10 = sin_yaw * 1.0f + cos_yaw * cos_pitch * 0.0f;
		m20 = -sin_pitch * 0.0f;
		m01 = -sin_pitch * sin_yaw;
		m11 = sin_pitch * cos_yaw;
		m21 = cos_pitch;
		m02 = 0.0f * cos_yaw + 1.0f * cos_pitch * sin_yaw;
		m12 = 0.0f * sin_yaw - 1.0f * cos_pitch * cos_yaw;
		m22 = 1.0f * sin_pitch;
		return this;
	}

	// formats a value truncated to two decimals
	static final String out(float n) {
		// The int cast truncates toward zero; non-negative values get a leading space and a zero
		// hundredths digit gets a trailing one, so 1.5 prints " 1.5 " and 1.257 prints " 1.25".
		String s;
		n *= 100f;
		int i = (int) n;
		n = ((float) i) / 100f;
		i = i < 0 ? -i : i;
		if (n < 0) {
			if (((float) i) % 10f == 0f)
				s = "" + n + " ";
			else
				s = "" + n;
		} else {
			if (((float) i) % 10f == 0f)
				s = " " + n + " ";
			else
				s = " " + n;
		}
		return s;
	}

	float determinant() {
		Vector3 v0 = new Vector3(m10, m11, m12);
		Vector3 v1 = new Vector3(m20, m21, m22);
		v0 = v0.cross(v1);
		v1 = new Vector3(m00, m01, m02);
		return v1.dot(v0);
	}

	/**
	 * Right-multiplies by a diagonal scale, scaling the columns and leaving the translation as it
	 * is.
	 */
	void scale(Vector3 scale) {
		multiply(new Matrix(scale));
	}

	void scale(float x, float y, float z) {
		scale(new Vector3(x, y, z));
	}

}
