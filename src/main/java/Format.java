/**
 * Pixel data format, with size and bits per pixel.
 *
 */
class Format {
	/**
	 * Holds pixel dimensions, an offset and a bit depth, all set only by the constructors. The
	 * one-argument form gives 8 bits per pixel and no size, and the others give 32 bits. The type
	 * argument is never stored.
	 */
	private int width,height,depth,offset,bitsPerPixel;

	public int getWidth() {return width;	}

	public Format(int type) {
		bitsPerPixel=8;
	}
	public Format(int type, int width, int height, int depth) {
		bitsPerPixel=32;
		this.width=width;
		this.height=height;
		this.depth=depth;
	}
	public Format(int type, int width, int height, int depth, int offset) {
		bitsPerPixel=32;
		this.width=width;
		this.height=height;
		this.depth=depth;
		this.offset=offset;
	}
	public boolean is32Bit() {return (bitsPerPixel==32)?true:false;	}
	public int getOffset() { return offset;	}
	/**
	 * Negation of is32Bit, so any depth other than 32 bits counts as low.
	 */
	public boolean isLowDepth() { return is32Bit()?false:true;	}
	/**
	 * Integer division: 32 bits gives 4 bytes, 8 gives 1.
	 */
	public int getBytesPerPixel() {	return bitsPerPixel/8;	}
	public int getBitsPerPixel() { return bitsPerPixel;	}
	public int getHeight() { return height; }
	public int getDepth() { return depth; }
}
