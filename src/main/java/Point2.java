/**
 * 2D integer pixel point
 * 
 * 
 */
class Point2 {
	/**
	 * Integer 2D point whose arithmetic changes it in place.
	 */
	int x,y;
	
	public String toString() { return "["+Matrix.out(x)+" "+Matrix.out(y)+"]"; }

	Point2() {}
	Point2(int k) { x=y=k; }
	Point2(Point2 p) { x=p.x;y=p.y; }
	Point2(int a,int b) { x=a;y=b; }
	void add(Point2 p2) { x+=p2.x;y+=p2.y;	}
	/**
	 * Compound assignment truncates back to int, so x=3 scaled by 0.5 becomes 1.
	 */
	void scale(float k) { x*=k;y*=k; }
	float dot(Point2 p1) { return x*p1.x+y*p1.y; }
	float cross(Point2 p1) { return x*p1.y-y*p1.x; }
	void subtract(Point2 p1) { x-=p1.x;y-=p1.y; }
	float length() { return (float)Math.sqrt(x*x+y*y); }
}
