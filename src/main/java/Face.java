/**
 * Holds one mesh triangle: vertex indices, neighbor face indices, area, normal, index, group and
 * selection state; toString prints the index and the three vertex indices.
 */
class Face {

	// vertex indices

	int v0, v1, v2;

	// triangle area

	float area;

	// triangle edge normal

	Vector3 normal;

	int index;

	boolean selected;

	// neighbor face indices

	int nb0, nb1, nb2;

	static final int FLAG_1  = (0x1);
	static final int FLAG_2  = (0x2);
	static final int FLAG_4  = (0x4);
	static final int FLAG_8  = (0x8);
	static final int FLAG_16 = (0x10);
	
	int group;
	
	public String toString(){
		return "face "+index+"["+v0+" "+v1+" "+v2+"]";
	}
	
	Face(){}
	
	Face(int v0, int v1, int v2) {
		this.v0 = v0;
		this.v1 = v1;
		this.v2 = v2;
	}

}
