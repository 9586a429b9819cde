/**
 * Singly linked int list cell; toString shows the value and whether next is set.
 */
class Node {
	int value;
	Node next;
	
	public String toString(){
		return "["+value+" "+(next!=null)+"]";
	}
}
