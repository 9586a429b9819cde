/**
 * Mutable three-component float vector. add, subtract, scale, cross, normalize, reciprocal and
 * transform change this vector and return it for chaining, so callers copy first with the copy
 * constructor, as PathInterpolator.get and Matrix.invert do; wrap returns a new vector. toString
 * formats through Matrix.out.
 */
class Vector3 {

	float x, y, z;

	Vector3 reciprocal() {
		x = 1.0f / x;
		y = 1.0f / y;
		z = 1.0f / z;
		return this;
	}

	void set(float n) {
		x = y = z = n;
	}

	void set(Vector3 n) {
		x = n.x;
		y = n.y;
		z = n.z;
	}

	void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	Vector3 normalize() {
		float l = length();
		if (l == 0f)
			return this;
		l = 1f / l;
		x *= l;
		y *= l;
		z *= l;
		return this;
	}

	public String toString() {
		return "["
				+ Matrix.out(x)
				+ " "
				+ Matrix.out(y)
				+ " " + Matrix.out(z) + "]";
	}

	// Constructors

	Vector3() {
		set(0.0f);
	}

	Vector3(float n) {
		set(n);
	}

	Vector3(Vector3 n) {
		set(n);
	}

	Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	// Operations

	Vector3 add(Vector3 n) {
		x += n.x;
		y += n.y;
		z += n.z;
		return this;
	}

	Vector3 scale(float n) {
		x *= n;
		y *= n;
		z *= n;
		return this;
	}

	float dot(Vector3 n) {
		return (x * n.x + y * n.y + z * n.z);
	}

	/**
	 * Uses the column entries m00, m10, m20 for x, the transpose of the linear part unlike
	 * Matrix.transform, then adds the translation.
	 */
	Vector3 transform(Matrix m) {
		Vector3 n = new Vector3(this);
		x = m.m03 + n.x * m.m00 + n.y * m.m10 + n.z * m.m20;
		y = m.m13 + n.x * m.m01 + n.y * m.m11 + n.z * m.m21;
		z = m.m23 + n.x * m.m02 + n.y * m.m12 + n.z * m.m22;
		return this;
	}

	Vector3 cross(Vector3 n) {
		Vector3 vector = new Vector3(this);
		x = vector.y * n.z - vector.z * n.y;
		y = vector.z * n.x - vector.x * n.z;
		z = vector.x * n.y - vector.y * n.x;
		return this;
	}

	/**
	 * Folds each component into [-max, max] with period 2 * max: for max 180, 270 becomes -90 and
	 * -190 becomes 170.
	 */
	Vector3 wrap(float max) {

		if (max == 0)
			return new Vector3(this);

		float m = 2f * max;

		float vx = this.x - m * (int) (x / m);
		float vy = this.y - m * (int) (y / m);
		float vz = this.z - m * (int) (z / m);

		vx = vx > max ? vx - m : (vx < -max ? vx + m : vx);
		vy = vy > max ? vy - m : (vy < -max ? vy + m : vy);
		vz = vz > max ? vz - m : (vz < -max ? vz + m : vz);

		return new Vector3(vx, vy, vz);
	}

	boolean equals(Vector3 n) {
		return equals(n.x, n.y, n.z);
	}

	/**
	 * The sum of absolute component differences must be under 0.001, so (0, 0, 0) equals (0.0004,
	 * 0.0004, 0).
	 */
	boolean equals(float x, float y, float z) {
		return Math.abs(this.x - x) + Math.abs(this.y - y)
				+ Math.abs(this.z - z) < 0.001d;
	}

	Vector3 subtract(Vector3 n) {
		x -= n.x;
		y -= n.y;
		z -= n.z;
		return this;
	}

	float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

}
