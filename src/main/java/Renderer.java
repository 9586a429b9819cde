/*
 * Rasterizes lines, rectangles and triangles into an int pixel array in 1/16-pixel coordinates,
 * with optional depth buffering, palette shading, texture mapping with quarter-texel filtering and
 * coverage-based edge blending. Call setSize, then beginFrame, which sizes the buffers, resets the
 * blend state and sets hasAlphaBlend from modeFlags. setTexture then picks the map and palette,
 * and drawFace sorts a face's vertices and loads their attributes into fields that setupTriangle,
 * stepEdge and interpolateShade share while walking scanlines. Translucent pixels stay as negative
 * references into blend lists until applyBlendList resolves them. The picking state is static and
 * shared by all instances.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

class Renderer {

	// Sub-pixel precision
	final static int SHIFT_SUBPIXEL = 4;
	/**
	 * Slopes are fixed point with 12 fraction bits, so FIXED_ONE_F (4096) is 1.0; an edge moving
	 * 32 subpixels across 16 rows has slope 4096*32/16 = 8192.
	 */
	final static int FIXED_BITS_A = 12;
	final static int FIXED_BITS_B = 12;
	/**
	 * Coordinates are in subpixels: value v lies in pixel v >> 4, so 40 is pixel 2 with fraction
	 * 8.
	 */
	final static int SUBPIXEL_UNIT = 1 << SHIFT_SUBPIXEL;
	final static int BYTE_BITS = 8;
	final static float SUBPIXEL_UNIT_F = 16.0f;
	final static float FIXED_ONE_F = 4096.0f;

	// Fixed point units
	final static int SHIFT_SMALL = 4;
	final static int SMALL_UNIT = 16;
	final static float INV_SUBPIXEL_F = 0.0625f;

	// Packing constants
	final static int CHANNEL_BITS = BYTE_BITS;
	/**
	 * Coverage values below CHANNEL_RANGE (256) are partial; CHANNEL_MASK (255) is the cap treated
	 * as opaque.
	 */
	final static int CHANNEL_RANGE = 1 << CHANNEL_BITS;
	final static int CHANNEL_MASK = (CHANNEL_RANGE - 1);

	// Masks of the lowest n bits
	final static int[] LOW_BIT_MASKS = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383,
			32767 };

	final static long HIGH_BITS_MASK = 0xfffffff000000000L;

	// Mode flags
	final static int POINT = 1;
	final static int WIRE = 2;
	final static int FLAT = 4;
	final static int TEXT = 8;
	final static int ZBUF = 16;
	final static int SHAD = 32;
	final static int RECT = 64;
	final static int REFL = 128;
	final static int GRND = 256;
	final static int INFO = 512;
	final static int TRACK = 1024;
	final static int SELF = 2048;
	final static int FLAG_FOUR_K = 4096;
	final static int FILT = 8192;
	final static int DUBL = 16384;
	final static int MAGN = 32768;
	final static int FLAG_SIXTY_FIVE_K = 65536;
	final static int CORR = 131072;
	final static int PICK = 262144;
	final static int PICKN = 524288;
	final static int PROG = 2097152;
	final static int LOOP = 4194304;
	final static int DMAP = 8388608;
	final static int BLUR = 16777216;
	final static int PANORAMA = 33554432;


	int modeFlags = DEFAULT_MODE;
	final static int DEFAULT_MODE = FLAT | TEXT | ZBUF | RECT | REFL
			| GRND | TRACK | DUBL | CORR | PROG | LOOP;

	/**
	 * Set by setTexture from texture.shift: shift 4 gives textureSize 16, textureMask 15 and
	 * textureMaskHigh 0xff0, so a masked shade can be ORed with a texel below 16 to index the
	 * palette.
	 */
	// 8, every texture's shift, before the first setTexture: Segment.draw shifts its shade by it first
	int textureShift = 8, textureSize, textureMask, textureMaskHigh, textureMaskInverse;
	int faceCount, vertexCount, totalLength;
	Rectangle boundsRect = new Rectangle(); // drawing bounds
	Rectangle viewRect = new Rectangle(); // view area passed to beginFrame
	int stride, width, height, maxX, maxY;
	float centerXf, centerYf, scaleX, scaleY;
	/**
	 * A negative pixel -n refers to blend entry n, and a non-negative one is a color. setColor and
	 * applyMap clear bit 0, and a pixel with bit 0 set is always drawn over by the depth and alpha
	 * tests. In depthBuffer a larger value wins.
	 */
	int[] savedPixels, pixels, depthBuffer;
	int pixelOffset;
	int originX, originY;
	float[] texU, texV;
	int[] shades;
	float[] depths;
	int[] map = null; // Texture map
	int[] palette = null; // Texture color lookup table
	int currentColor = 0xff0000;

	int selectColor = 0xffff;

	int offsetX = 0, offsetY = 0;
	int[] edgeFlags;
	Point2[] vertices;
	Vector3 lightDirection = new Vector3(-10000f * 100f, 0, 10000f * 100f);

	// Triangle rasterizing components
	int unusedRow, endRow, startRow;
	boolean edgeFlagA, edgeFlagB, edgeFlagC;
	/**
	 * Face vertex indices after drawFace rotates them so that sortedA has the smallest y.
	 */
	int sortedA, sortedB, sortedC;
	int x0, x1, x2;
	int y0, y1, y2;
	int shade0, shade1, shade2;
	int depth0, depth1, depth2;
	float u0, u1, u2;
	float v0, v1, v2;

	// Fixed point unit values
	final static int ONE_FIXED = 1 << 16;
	final static float ONE_FIXED_F = ONE_FIXED;
	final static float MAX_DEPTH_F = 5.368709E08f;
	float depthStart = 0f, depthCurrent = 0f, depthScale = MAX_DEPTH_F;

	// Texture addressing
	int texWidthBits, texHeightBits, texScaleU, texScaleV, texShiftU, texShiftV;

	// Various rendering modes
	int alphaLevel;
	boolean texWrapX = false, skipZero = false, supersample = false, shadowPass = false;
	/**
	 * Static, so every Renderer shares one pick state.
	 */
	static int pickX, pickY, pickIndex, pickValue;
	static Segment pickTarget;

	// Pixel loop state
	int zeroCounter = 0, run;
	final int ALPHA_OPAQUE = 0xff000000;
	final int RED_MASK = 0xff0000, GREEN_MASK = 0xff00, BLUE_MASK = 0xff;
	/**
	 * drawFace recomputes these for each face from the loaded arrays and modeFlags; hasAlphaBlend
	 * is set in beginFrame instead.
	 */
	boolean hasDepthCorrection = true, depthTest = true, usePalette = true, useShade = true,
			useMap = true, perspective = true, mapPostProcess = true, hasAlphaBlend = true,
			alphaTest = true;

	// Scaled texture coordinate differences
	protected float dUdx = 0.0f;
	protected float dSdx = 0.0f;
	protected float dSdy = 0.0f;
	protected float dTdx = 0.0f;
	protected float dTdy = 0.0f;
	protected float dVdy = 0.0f;
	/**
	 * An attribute's value at column c of row r is its row start + r*step + (c - edgeLeftCell)*dx.
	 */
	protected int depthValue, depthRow, depthBase, depthStep, depthDx, shadeStep, shadeDx;
	protected int uRowBase;
	protected int uBase, uStep, uDx;
	protected int vRowBase;
	protected int vBase, vStep, vDx;
	protected int spanStart, spanEnd, spanLeft, spanRight, colorIndex, shadeRow, shadeBase;
	// Explicit texel values used by inner loop
	protected int uRow, vRow;
	protected int texIndex, pixelIndex, pixelColor, pixelAlpha;
	protected int x, y, edgeXRight, edgeDxRight, edgeXLeft, edgeDxLeft, edgeDxMid;
	protected int deltaX01, deltaX02, deltaX12, edgeLeftX, edgeRightX, edgeLeftCell, edgeLeftFrac, cellX;
	protected int deltaY01, deltaY02, deltaY12, edgeLeftY, edgeRightY, edgeLeftRow, edgeLeftRowFrac;
	protected int scanY;
	protected int shadeSlopeRight, shadeStartRight, shadeEdgeLeft, shadeSlopeOther,
			shadeStartOther, shadeEdgeRight;
	protected int spanLeftX, spanRightX, shadeSpanLeft, shadeSpanRight, shadeSlopeLeft,
			shadeOffsetLeft, shadeMin, shadeMax;
	protected boolean hasEdgeShade = false;

	// Blending
	protected int maxBlendEntries = 1 << 18;
	/**
	 * blendCount is the next free entry and starts at 1, because entry 0 ends lists and -0 is not
	 * negative.
	 */
	protected int blendCount = 0, blendUsed = 0;
	protected int[] blendPixelList, blendNext, blendColors, blendDepths;
	int nextDepth, nextShade, uStart, uStepSpan, shadeStepSpan, shadeStart;

	final int ALPHA_NONE = 0xfffffff0;

	/**
	 * An identity cache for setTexture; beginFrame clears it.
	 */
	TextureMaker currentTexture = null;

	/**
	 * Draws currentColor row by row from the upper subpixel point. Each row fills the columns
	 * between where the line entered it and where it leaves its bottom edge, and lines with
	 * |slope| up to 1.0 set one pixel per row. Example: (0,0) to (160,32) has slope 20480; the
	 * exit at x 80 on row 0 fills columns 0-4 and the exit at 160 on row 1 fills 5-9.
	 */
	void drawLine(Point2 t0, Point2 t1) {

		if (t0 == null || t1 == null) {
			return;
		}

		Point2 temp;

		// Draw from top point to bottom point
		if (t0.y > t1.y) {
			temp = t0;
			t0 = t1;
			t1 = temp;
		}

		// Last row - if less than zero, off screen
		int totalY = t1.y >> SHIFT_SUBPIXEL;

		if (totalY < 0) {
			return;
		}
		if (totalY > maxY) {
			totalY = maxY;
		}

		int dy = t1.y - t0.y;
		int dx = t1.x - t0.x;

		int slope = (dy != 0) ? (int) (FIXED_ONE_F * dx / dy) : 0;
		edgeLeftX = t0.x;
		edgeLeftCell = t0.x >> SHIFT_SUBPIXEL;
		edgeLeftY = t0.y;
		edgeLeftRow = t0.y >> SHIFT_SUBPIXEL;
		pixelIndex = edgeLeftRow * stride + pixelOffset;

		// Steep lines set a single pixel per row
		boolean steep = (slope >= -(1 << FIXED_BITS_A) && slope <= (1 << FIXED_BITS_A));

		// Wide lines also paint the row below, or the next pixel for steep lines, only while y <
		// maxY.
		final boolean wideLine = (modeFlags & DUBL) > 0;

		int previousX = (t0.x < 0) ? 0 : t0.x >> SHIFT_SUBPIXEL;

		if (previousX > maxX) {
			previousX = maxX;
		}

		int currentX = previousX;

		// After the swap dy is never negative, so this is a horizontal line that fills from
		// previousX to the end column.
		if (dy <= 0) {

			// Horizontal line

			currentX = (t1.x < 0) ? 0 : t1.x >> SHIFT_SUBPIXEL;

			if (currentX > maxX) {
				currentX = maxX;
			}

			steep = false;
		}

		// The loop header adds stride even for rows skipped above the screen, which keeps
		// pixelIndex in step with y.
		for (y = edgeLeftRow; y <= totalY; y++, pixelIndex += stride) {

			if (y < 0) {
				// the column where the line enters row 0 starts the first visible row
				previousX = Math.max(0, Math.min(maxX, (edgeLeftX + ((slope * -edgeLeftY) >> FIXED_BITS_A)) >> SHIFT_SUBPIXEL));
				continue;
			}

			if (y == totalY) {
				edgeXLeft = t1.x;
			} else {
				// The x at the next row's top is computed from the start point rather than
				// accumulated, so rounding does not build up.
				scanY = (y + 1) << SHIFT_SUBPIXEL;
				edgeXLeft = edgeLeftX + ((slope * (scanY - edgeLeftY)) >> FIXED_BITS_A);
			}

			// A negative x ends a rightward line (dx >= 0) and otherwise clamps to column 0; past
			// maxX a leftward line ends.
			if (edgeXLeft < 0) {
				if (dx >= 0) {
					return;
				}
				currentX = 0;
			} else {
				currentX = edgeXLeft >> SHIFT_SUBPIXEL;
			}

			if (currentX > maxX) {
				if (dx < 0) {
					return;
				}
				currentX = maxX;
			}

			if (steep == false) {

				// The ranges are half-open, so the exit column is painted by the next row.
				if (dx < 0) {

					if (wideLine == true && y < maxY) {
						for (int i = currentX; i < previousX; i++) {
							pixels[i + pixelIndex + stride] = currentColor;
						}
					}
					for (int i = currentX; i < previousX; i++) {
						pixels[i + pixelIndex] = currentColor;
					}

				} else {

					if (wideLine == true && y < maxY) {
						for (int i = previousX; i < currentX; i++) {
							pixels[i + pixelIndex + stride] = currentColor;
						}
					}
					for (int i = previousX; i < currentX; i++) {
						pixels[i + pixelIndex] = currentColor;
					}
				}

			} else {

				if (wideLine == true && y < maxY) {
					pixels[currentX + pixelIndex + 1] = currentColor;
				}
				pixels[currentX + pixelIndex] = currentColor;
			}

			previousX = currentX;
		}
	}

	/**
	 * Switches to the 1-2 edge when the scanline reaches startRow. When vertex 2 is below vertex
	 * 1, the left edge continues from vertex 1; otherwise the right edge is re-anchored at vertex
	 * 2. With blending on, it first saves the retiring edge's coverage in shadeSlopeLeft and
	 * shadeOffsetLeft and sets hasEdgeShade, so the switch row still fades along the old edge.
	 */
	protected void stepEdge() {
		if (deltaY12 > 0) {
			if (hasEdgeShade = hasAlphaBlend) {
				edgeXLeft = edgeLeftX
						+ ((edgeDxLeft * (((y + 1) << SHIFT_SUBPIXEL) - edgeLeftY)) >> FIXED_BITS_A);
				shadeSlopeLeft = shadeSlopeRight;
				shadeOffsetLeft = interpolateShade(edgeXLeft, edgeDxLeft, shadeSlopeRight);
				shadeSlopeRight = reciprocal(edgeDxMid);
			}

			edgeLeftX = x1;
			edgeDxLeft = edgeDxMid;
			edgeLeftY = y1;

			// Track left-most edge
			if (x1 < shadeEdgeLeft) {
				shadeEdgeLeft = x1;
			}

		} else {

			if (hasEdgeShade = hasAlphaBlend) {
				if (deltaY02 == 0) {

					// Degenerate case - triangle is horizontal line

					shadeSlopeLeft = 0;
					// Constant coverage of 256 minus 16 times y0's subpixel fraction; fraction 4
					// gives 192.
					shadeOffsetLeft = (1 << BYTE_BITS) - ((y0 << SHIFT_SUBPIXEL) & 0xff);

				} else if (deltaY12 == 0) {

					// Degenerate case - middle y value is horizontal line

					shadeSlopeLeft = 0;
					// 16 times y1's subpixel fraction; fraction 4 gives 64.
					shadeOffsetLeft = (y1 << SHIFT_SUBPIXEL) & 0xff;
				} else {
					edgeXRight = edgeRightX
							+ ((edgeDxRight * (((y + 1) << SHIFT_SUBPIXEL) - edgeRightY)) >> FIXED_BITS_A);
					shadeSlopeLeft = shadeSlopeOther;
					shadeOffsetLeft = interpolateShade(edgeXRight, edgeDxRight, shadeSlopeOther);
				}
			}

			edgeRightX = x2;
			edgeDxRight = edgeDxMid;
			edgeRightY = y2;

			if (hasAlphaBlend) {

				// Track right-most edge before shade calculation

				if (x2 > shadeEdgeRight) {
					shadeEdgeRight = x2;
				}

				// Negated so that right-edge coverage falls as x grows.
				shadeSlopeOther = -reciprocal(edgeDxRight);
			}

		}
	}

	/**
	 * Copies rows of a rectangle from savedPixels into pixels at the same offsets. With
	 * supersampling, source is first made relative to destination and doubled in place; x 30 with
	 * a destination at x 10 becomes 40.
	 */
	void copyRegion(Rectangle source, Rectangle destination) {

		if (depthBuffer == null && savedPixels == null) {
			return;
		}
		if (supersample) {
			source.x -= destination.x;
			source.x <<= 1;
			source.y -= destination.y;
			source.y <<= 1;

			source.width <<= 1;
			source.height <<= 1;

		}

		int width = source.width;
		int height = source.height;
		int offset = stride * source.y + source.x;

		for (int y = 0; y < height; y++) {
			if (savedPixels != null) {
				System.arraycopy(savedPixels, offset, pixels, offset, width);
			}
			offset += stride;
		}
	}

	/**
	 * Without supersampling, stride comes from setSize and pixels must already be assigned. With
	 * it, width, height and stride double, the origin becomes zero and pixels grows to
	 * width*(height+1). A depth buffer the size of pixels exists only while ZBUF is set.
	 */
	void beginFrame(Rectangle viewRect) {

		// Store the source drawing area (before enlargement, if any)
		Renderer.copyRect(this.viewRect, viewRect);
		originX = viewRect.x;
		originY = viewRect.y;

		currentTexture = null;

		faceCount = vertexCount = totalLength = 0;

		depthScale = MAX_DEPTH_F;
		depthCurrent = depthStart = 0f;

		// Blending needs the FILT bit set and the PANORAMA bit clear.
		hasAlphaBlend = ((modeFlags & FILT) > 0)
				&& ((modeFlags & PANORAMA) == 0);

		// Double width and height when supersampling
		width = viewRect.width;
		height = viewRect.height;
		if ((supersample)) {
			stride = width <<= 1;
			height <<= 1;
			originX = 0;
			originY = 0;
			int size = width * (height + 1);
			if (pixels == null || pixels.length < size) {
				pixels = new int[size];
			}
		}

		if ((modeFlags & ZBUF) != 0 && pixels != null) {
			if (depthBuffer == null || depthBuffer.length < pixels.length) {
				depthBuffer = new int[pixels.length];
			}
		} else {
			depthBuffer = null;
		}

		maxX = width - 1;
		maxY = height - 1;
		// In subpixels: width 320 with offsetX 0 gives centerXf 2560 and scaleX 319*16/2 =
		// 2552.
		centerXf = (offsetX * SUBPIXEL_UNIT) + (width << SHIFT_SUBPIXEL) / 2f;
		centerYf = (offsetY * SUBPIXEL_UNIT) + (height << SHIFT_SUBPIXEL) / 2f;
		scaleX = (maxX << SHIFT_SUBPIXEL) / 2f;
		scaleY = -(maxY << SHIFT_SUBPIXEL) / 2f;
		pixelOffset = stride * originY + originX;

		if (hasAlphaBlend) {
			allocateBlendBuffers();
		}

		// With RECT the bounds start inverted and empty; otherwise they cover the whole
		// view.
		if ((modeFlags & RECT) > 0) {
			resetBounds(boundsRect);
		} else {

			boundsRect.x = originX;
			boundsRect.width = width;
			boundsRect.y = originY;
			boundsRect.height = height;
		}
	}

	/**
	 * For positive values, 12 (binary 1100) needs four shifts and gives 3; 0 and 1 both give 0.
	 */
	static int highestBitIndex(int i) {
		if (i == 0) {
			return 0;
		}
		int used = 0;
		while (i != 0) {
			++used;
			i >>= 1;
		}
		return used - 1;
	}

	/**
	 * Accumulates a translucent color without depth order. A first hit creates an entry holding
	 * the color premultiplied by its alpha, with the alpha in the top byte and the old pixel color
	 * in blendNext, records the pixel and stores -entry. Later hits add their weighted color; once
	 * the total alpha would pass 255, the remainder 255 - alpha is used and the pixel gets a plain
	 * color. When the table is full, blends are dropped.
	 */
	final void blendPixel(int pixelIndex, int newColor) {
		if (blendCount >= maxBlendEntries) {
			return;
		}

		int oldColor = pixels[pixelIndex];
		if (oldColor < 0) {

			// Pixel already refers to a blend entry
			int blend = -oldColor;

			int alpha = blendColors[blend] >>> 24;
			int newAlpha = newColor >>> 24;
			int combinedAlpha = alpha + newAlpha;

			if (combinedAlpha > 0xff) {
				pixels[pixelIndex] = blendColorsAlpha(blendColors[blend], newColor, 0xff - alpha);
			} else {
				blendColors[blend] = blendColorsAlpha(blendColors[blend], newColor, newAlpha);
				blendColors[blend] |= (alpha + newAlpha) << 24;
			}
		} else {

			// Start a new blend entry for this pixel

			blendPixelList[blendUsed++] = pixelIndex;
			// Alpha 128 with 0xff00ff gives 0x7f007e; the next line ORs in the alpha byte.
			blendColors[blendCount] = blendColorsAlpha(0, newColor, newColor >>> 24);
			blendColors[blendCount] |= newColor & ~0xffffff;
			blendNext[blendCount] = oldColor;

			// Negative pixel value refers to the blend entry
			pixels[pixelIndex] = -blendCount;
			blendCount++;
		}

	}

	/**
	 * Inserts a fragment into the pixel's list, kept in descending depth. A plain pixel first
	 * becomes an opaque base node with its color and its depth (0 if bit 0 is set), ending in 0.
	 * The new node goes before the first node whose depth is at most newDepth. An opaque new head
	 * simply overwrites the pixel and its depth. Colors keep their alpha byte unpremultiplied for
	 * blendChain.
	 */
	final void blendPixelDepth(int pixelIndex, int newColor, int newDepth) {
		if (blendCount >= maxBlendEntries) {
			return;
		}

		int topNode;
		int oldColor = pixels[pixelIndex];

		if (oldColor < 0) {
			topNode = -oldColor;
		} else {
			blendPixelList[blendUsed++] = pixelIndex;
			blendDepths[blendCount] = (oldColor & 1) != 0 ? 0 : depthBuffer[pixelIndex];
			blendColors[blendCount] = oldColor | 0xff000000;
			blendNext[blendCount] = 0;
			topNode = blendCount++;
		}

		int node = topNode;
		int previousNode = 0;

		// Find the position by depth in the list
		while (node > 0 && newDepth < blendDepths[node]) {
			previousNode = node;
			node = blendNext[node];
		}

		if (previousNode == 0) {
			// Inserting at the head of the list
			int entryAlpha = newColor & 0xff000000;
			if (entryAlpha == ALPHA_OPAQUE) {
				pixels[pixelIndex] = newColor & 0xffffff;
				depthBuffer[pixelIndex] = newDepth;
				return;
			}
			pixels[pixelIndex] = -blendCount;
		} else {
			blendNext[previousNode] = blendCount;
		}
		blendDepths[blendCount] = newDepth;
		blendColors[blendCount] = newColor;
		blendNext[blendCount] = node;

		blendCount++;
	}

	/**
	 * Turns the point into a view-relative pixel clamped to 0..width and 0..height. pickIndex is
	 * doubled when supersampling and is clamped into pixels. With
	 * GRND clear the pixel is set to -1; otherwise its value is remembered for
	 * pickSegment to compare.
	 */
	void setPickPoint(Point point) {
		pickTarget = null;
		pickValue = -1;

		pickX = point.x - viewRect.x;
		if (pickX < 0) {
			pickX = 0;
		}
		if (pickX > viewRect.width) {
			pickX = viewRect.width;
		}
		pickY = point.y - viewRect.y;
		if (pickY < 0) {
			pickY = 0;
		}
		if (pickY > viewRect.height) {
			pickY = viewRect.height;
		}
		pickIndex = pickY * stride + pickX + pixelOffset;

		if (supersample) {
			pickIndex *= 2;
		}

		if (pickIndex < 0) {
			pickIndex = 0;
		}
		if (pickIndex >= pixels.length) {
			pickIndex = pixels.length - 1;
		}

		if ((modeFlags & GRND) == 0) {

			// Mark the pick pixel
			pixels[pickIndex] = pickValue;
		} else {
			pickValue = pixels[pickIndex];
		}
	}

	/**
	 * Call this after drawing a segment: a changed pick pixel makes this segment the target and
	 * becomes the new pickValue, so the last segment to touch the pixel wins. pickIndex 0, as left
	 * by pickTriangle, disables the check.
	 */
	boolean pickSegment(Segment segment) {

		if (pickIndex > 0 && pixels[pickIndex] != pickValue) {
			pickValue = pixels[pickIndex];
			pickTarget = segment;
			return true;
		}
		return false;
	}

	/**
	 * The point fails if it lies on the negative side of any directed edge t0→t1, t1→t2 or t2→t0.
	 * Only one winding can hit, and points on an edge count as inside.
	 */
	boolean pickTriangle(Segment segment, Point2 t0, Point2 t1, Point2 t2) {

		if (t0 == null || t1 == null || t2 == null) {
			return false;
		}

		int scanX = pickX << SHIFT_SUBPIXEL;
		int scanY = pickY << SHIFT_SUBPIXEL;

		if ((scanX - t0.x) * (t1.y - t0.y) < (t1.x - t0.x) * (scanY - t0.y)) {
			return false;
		}
		if ((scanX - t1.x) * (t2.y - t1.y) < (t2.x - t1.x) * (scanY - t1.y)) {
			return false;
		}
		if ((scanX - t2.x) * (t0.y - t2.y) < (t0.x - t2.x) * (scanY - t2.y)) {
			return false;
		}

		pickTarget = segment;
		pickIndex = 0;
		return true;
	}

	/**
	 * Composites front to back, clipping each node's alpha so the total stays within 255, and
	 * stops at 255 or at node 0. Example: 128-alpha red over an opaque base gives red*128/256 +
	 * base*127/256.
	 */
	final int blendChain(int node) {

		int alpha = 0;
		int nextAlpha;
		int piece;
		int output = 0;

		while (node > 0) {

			piece = blendColors[node];
			nextAlpha = piece >>> 24;

			if (alpha + nextAlpha > 0xff) {
				nextAlpha = 0xff - alpha;
			}

			output = blendColorsAlpha(output, blendColors[node], nextAlpha);
			alpha += nextAlpha;
			if (alpha >= 0xff) {
				break;
			}
			node = blendNext[node];
		}
		return output;
	}

	static void copyRect(Rectangle destination, Rectangle source) {
		destination.x = source.x;
		destination.width = source.width;
		destination.y = source.y;
		destination.height = source.height;
	}

	/**
	 * Resolves a blendPixel entry: the premultiplied sum plus the original color, held in
	 * blendNext, weighted by 255 minus the entry's alpha.
	 */
	final int blendChainReverse(int node) {
		int next = blendNext[node];
		int alpha = blendColors[node] >>> 24;
		int color = blendColorsAlpha(blendColors[node], next, 0xff - alpha);
		return color;
	}

	/**
	 * When supersampling, beginFrame replaces this stride.
	 */
	void setSize(Dimension dimension) {
		stride = dimension.width;
	}

	/**
	 * Returns the offset in coverage = (x*slope >> 12) + offset. Slopes of ±2^20 or more, which
	 * reciprocal gives for edge steps under 8192, use the edge's subpixel x directly. Shallower
	 * slopes scale half the distance of x from 8 and shift right by 15. Negative slopes add 256,
	 * so their falling ramp starts one channel range higher.
	 */
	final int interpolateShade(int x, int dx, int slope) {

		int shadeStart = 0;

		if (slope >= (1 << 20)) {

			shadeStart = ((SUBPIXEL_UNIT - x + (dx >> (SHIFT_SMALL + 5))) << SHIFT_SUBPIXEL);

		} else if (slope <= -(1 << 20)) {

			shadeStart = ((x - (dx >> (SHIFT_SMALL + 5))) << SHIFT_SUBPIXEL);

		} else {

			if (dx > 0) {
				x -= dx >> 8;
			}

			int fraction = (((8 - x) >> 1) * slope) >> 15;
			if (slope < 0) {
				fraction += 256;
			}
			shadeStart = fraction;
		}

		return shadeStart;
	}

	/**
	 * Call this after the faces are drawn. Every recorded pixel still holding a reference gets its
	 * composite: a depth walk when depthTest is on, the background-weighted entry otherwise.
	 * Pixels since overwritten read as non-negative and are skipped.
	 */
	public void applyBlendList(Rectangle zone) {

		if (!hasAlphaBlend) {
			return;
		}

		for (int i = 0, pixelIndex, topNode; i < blendUsed; i++) {

			if ((topNode = -pixels[pixelIndex = blendPixelList[i]]) > 0) {
				pixels[pixelIndex] = depthTest == true ? blendChain(topNode) : blendChainReverse(topNode);
			}
		}
	}

	/**
	 * Nearest-neighbour resize with 16.16 steps; 4 source columns to 8 gives xStep 32768, so each
	 * column is used twice.
	 */
	void scale(int[] destination, Dimension destinationDimension, int[] source, Dimension sourceDimension) {

		int sourceWidth = sourceDimension.width;
		int sourceHeight = sourceDimension.height;
		int destinationWidth = destinationDimension.width;
		int destinationHeight = destinationDimension.height;

		if (sourceWidth == destinationWidth && sourceHeight == destinationHeight) {
			System.arraycopy(source, 0, destination, 0, Math.min(source.length, destination.length));
			return;
		}

		int y = 0;
		int row = 0;

		int yStep = (int) (ONE_FIXED_F * sourceHeight / destinationHeight);
		int xStep = (int) (ONE_FIXED_F * sourceWidth / destinationWidth);

		for (int rowIndex = 0; rowIndex < destinationHeight; rowIndex++) {

			int column = 0;

			for (int columnIndex = 0; columnIndex < destinationWidth; columnIndex++) {
				destination
						[rowIndex * destinationWidth + columnIndex] =
						source[row + (column >> 16)];
				column += xStep;
			}

			y += yStep;
			row = (y >> 16) * sourceWidth;
		}
	}

	Segment getPickTarget() {
		return pickTarget;
	}

	/**
	 * Filters the texel with its right, lower and lower-right neighbours in quarter steps. It uses
	 * the two uRow bits just below its 12-bit shift and the two vRow bits just below the row bits.
	 * texWidthBits + 1 is the next row when texWidthBits masks rows of that length.
	 */
	final void applyMap() {

		// Blend the texel with its neighbours by the sub-texel position

		int right = map[texIndex + 1];
		int lower = map[texIndex + texWidthBits + 1];
		int lowerRight = map[texIndex + texWidthBits + 2];

		if (usePalette) {
			right = palette[right | colorIndex];
			lower = palette[lower | colorIndex];
			lowerRight = palette[lowerRight | colorIndex];
		}

		int upper;

		switch ((uRow >> 10) & 3) {
		case 1:
			upper = ((pixelColor & 0xfcfcfe) * 3 + (right & 0xfcfcfe)) >> 2;
			lower = ((lower & 0xfcfcfe) * 3 + (lowerRight & 0xfcfcfe)) >> 2;
			break;
		case 2:
			upper = ((pixelColor & 0xfcfcfe) + (right & 0xfcfcfe)) >> 1;
			lower = ((lower & 0xfcfcfe) + (lowerRight & 0xfcfcfe)) >> 1;
			break;
		case 3:
			upper = ((pixelColor & 0xfcfcfe) + 3 * (right & 0xfcfcfe)) >> 2;
			lower = ((lower & 0xfcfcfe) + 3 * (lowerRight & 0xfcfcfe)) >> 2;
			break;
		default:
			upper = pixelColor;
			break;
		}

		switch ((vRow >> (2 + texShiftU)) & 3) {

		case 1:
			// Clearing the low bits keeps the four-weight sums apart: red, green and blue stay in
			// bits 18-25, 10-17 and 1-9, so one add and shift blends all three.
			pixelColor = ((upper & 0xfcfcfe) * 3 + (lower & 0xfcfcfe)) >> 2;
			break;
		case 2:
			pixelColor = ((upper & 0xfcfcfe) + (lower & 0xfcfcfe)) >> 1;
			break;
		case 3:
			pixelColor = ((upper & 0xfcfcfe) + 3 * (lower & 0xfcfcfe)) >> 2;
			break;
		default:
			pixelColor = upper;
			break;
		}
		// Keeps bit 0 clear so the color is never taken for an undrawn pixel.
		pixelColor &= ~1;
	}

	/**
	 * Draws the triangle in x0..y2, with vertex 0 topmost. It sets edge slopes and screen
	 * gradients for depth, shade and texture, aligns the starting values to vertex 0's cell, then
	 * shades each row's span between the edges. det <= 0 culls the other winding and degenerate
	 * faces.
	 */
	protected void setupTriangle() {
		deltaY12 = y2 - y1;
		deltaY01 = y1 - y0;
		deltaY02 = y2 - y0;

		deltaX01 = x1 - x0;
		deltaX02 = x2 - x0;
		deltaX12 = x2 - x1;
		int det = deltaX02 * deltaY01 - deltaX01 * deltaY02;

		if (det <= 0) {

			// Skip faces with non-positive area
			return;
		}

		if (deltaY01 != 0) {
			// edgeDxLeft runs along 0-1, edgeDxRight along 0-2 and edgeDxMid along 1-2; a flat
			// edge keeps its old value.
			edgeDxLeft = (int) (FIXED_ONE_F * deltaX01 / deltaY01);
		}
		if (deltaY02 != 0) {
			edgeDxRight = (int) (FIXED_ONE_F * deltaX02 / deltaY02);
		}
		if (deltaY12 != 0) {
			edgeDxMid = (int) (FIXED_ONE_F * deltaX12 / deltaY12);
		}

		pixelColor = currentColor;
		edgeLeftCell = (edgeLeftX = edgeRightX = x0) >> SHIFT_SUBPIXEL;
		// Minus vertex 0's subpixel fractions, used to shift attribute starts to its pixel corner;
		// x0 = 37 gives cell 2 and fraction -5.
		edgeLeftFrac = -(x0 & SUBPIXEL_UNIT - 1);

		edgeLeftRow = (edgeLeftY = edgeRightY = y0) >> SHIFT_SUBPIXEL;
		edgeLeftRowFrac = -(y0 & SUBPIXEL_UNIT - 1);

		if (hasAlphaBlend) {
			shadeEdgeLeft = shadeEdgeRight = x0;
			shadeSlopeRight = reciprocal(edgeDxLeft);
			shadeSlopeOther = -reciprocal(edgeDxRight);
			hasEdgeShade = false;
		}

		// A triangle starting above the screen begins at row 0, and the edge switch happens now if
		// startRow is also above. y0 = -40 gives row -3 and fraction -8, which then becomes 40,
		// the distance to row 0.
		if (edgeLeftRow < 0) {

			// Clipped triangle: skip rows that are above the top frame, but we must also step edge

			y = startRow;

			if (startRow < 0) {
				stepEdge();
			}

			edgeLeftRowFrac -= (edgeLeftRow << SHIFT_SUBPIXEL);
			edgeLeftRow = 0;

			if (hasAlphaBlend) {
				shadeEdgeLeft = edgeLeftX + ((edgeDxLeft * (SUBPIXEL_UNIT - edgeLeftY)) >> FIXED_BITS_A);
				shadeEdgeRight = edgeRightX + ((edgeDxRight * (SUBPIXEL_UNIT - edgeRightY)) >> FIXED_BITS_A);
			}
		}

		// The attribute plane's gradients are scaled by 16/det because coordinates are subpixels.
		// The DyA values are per-pixel x changes and the B values per-row changes.
		float areaFactor = SUBPIXEL_UNIT_F / det;

		float areaX0 = areaFactor * deltaX02;
		float areaX1 = -areaFactor * deltaX01;
		float areaX2 = -areaFactor * deltaY02;
		float areaX3 = areaFactor * deltaY01;

		if (hasDepthCorrection) {

			depthRow = depth0;

			float depthDyA = areaX2 * (depth1 - depth0) + areaX3 * (depth2 - depth0);
			depthRow += (INV_SUBPIXEL_F * depthDyA * edgeLeftFrac);
			depthDx = (int) depthDyA;

			// A decreasing gradient lowers the start by one step; the same rule follows for each
			// step.
			if (depthDx < 0) {
				depthRow += depthDx;
			}

			float depthDxB = areaX0 * (depth1 - depth0) + areaX1 * (depth2 - depth0);
			depthRow += (INV_SUBPIXEL_F * depthDxB * edgeLeftRowFrac);
			depthStep = (int) depthDxB;

			if (depthStep < 0) {
				depthRow += depthStep;
			}
		}

		if (useShade) {

			shadeRow = shade0;

			shadeMin = shade0;
			if (shadeMin > shade1) {
				shadeMin = shade1;
			}
			if (shadeMin > shade2) {
				shadeMin = shade2;
			}

			shadeMax = shade0;
			if (shadeMax < shade1) {
				shadeMax = shade1;
			}
			if (shadeMax < shade2) {
				shadeMax = shade2;
			}

			float shadeDyA = areaX2 * (shade1 - shade0) + areaX3 * (shade2 - shade0);
			shadeRow += (INV_SUBPIXEL_F * shadeDyA * edgeLeftFrac);
			shadeDx = (int) shadeDyA;
			if (shadeDx < 0) {
				shadeRow += shadeDx;
			}

			float shadeDyB = areaX0 * (shade1 - shade0) + areaX1 * (shade2 - shade0);
			shadeRow += (INV_SUBPIXEL_F * shadeDyB * edgeLeftRowFrac);
			shadeStep = (int) shadeDyB;
			if (shadeStep < 0) {
				shadeRow += shadeStep;
			}
		}

		if (useMap) {

			// u and v of vertices 1 and 2 become u*depth/depth0, and the span loop multiplies by
			// depth0/depthValue to recover them.
			if (perspective) {
				float z = 1.0f / depth0;
				float z1;
				u1 *= z1 = depth1 * z;
				v1 *= z1;
				float z2;
				u2 *= z2 = depth2 * z;
				v2 *= z2;
			}

			// texScaleV is 2^(texShiftU+texShiftV+4), so vRow >> 4 is v*2^(texShiftU+texShiftV), a
			// row number times 2^texShiftU. uRow >> 12 is a column.
			vBase = (int) (texScaleV * v0);
			dUdx = texScaleV * (v1 - v0);
			dTdy = texScaleV * (v2 - v0);

			float vDyA = areaX2 * dUdx + areaX3 * dTdy;
			vBase += (INV_SUBPIXEL_F * vDyA * edgeLeftFrac);
			vDx = (int) vDyA;

			float vDxB = areaX0 * dUdx + areaX1 * dTdy;
			vBase += (INV_SUBPIXEL_F * vDxB * edgeLeftRowFrac);
			vStep = (int) vDxB;

			uBase = (int) (texScaleU * u0);
			dSdx = texScaleU * (u1 - u0);
			dVdy = texScaleU * (u2 - u0);

			float uDyA = areaX2 * dSdx + areaX3 * dVdy;
			uBase += (INV_SUBPIXEL_F * uDyA * edgeLeftFrac);
			uDx = (int) uDyA;

			float uDxB = areaX0 * dSdx + areaX1 * dVdy;
			uBase += (INV_SUBPIXEL_F * uDxB * edgeLeftRowFrac);
			uStep = (int) uDxB;
		}

		// Blending walks one extra row to draw the bottom edge's coverage.
		for (y = edgeLeftRow; y < endRow + (hasAlphaBlend ? 1 : 0); y++) {

			if (y == startRow) {
				stepEdge();
			}

			scanY = (y + 1) << SHIFT_SUBPIXEL;
			edgeXLeft = edgeLeftX + ((edgeDxLeft * (scanY - edgeLeftY)) >> FIXED_BITS_A);
			edgeXRight = edgeRightX + ((edgeDxRight * (scanY - edgeRightY)) >> FIXED_BITS_A);

			if (hasAlphaBlend) {

				shadeStartRight = interpolateShade(edgeXLeft, edgeDxLeft, shadeSlopeRight);
				shadeStartOther = interpolateShade(edgeXRight, edgeDxRight, shadeSlopeOther);

				// The last blended row closes at the bottom vertex; a flat bottom keeps both ends,
				// with coverage from y1's fraction.
				if (y == endRow) {
					if (deltaY12 > 0) {
						edgeXLeft = edgeXRight = x2;
					} else if (deltaY12 < 0) {
						edgeXLeft = edgeXRight = x1;
					} else {
						// Special case - horizontal bottom edge
						edgeXLeft = x1;
						edgeXRight = x2;

						shadeSlopeOther = 0;
						shadeStartOther = (y1 << SHIFT_SUBPIXEL) & 0xff;
					}
				}

				// The span covers this row's and the previous row's edge x, since pixels between
				// them are partly covered; shadeSpanLeft and shadeSpanRight bound where edge fade
				// applies.
				if (edgeXLeft < shadeEdgeLeft) {
					spanLeftX = edgeXLeft;
					shadeSpanLeft = shadeEdgeLeft;
				} else {
					spanLeftX = shadeEdgeLeft;
					shadeSpanLeft = edgeXLeft;
				}
				shadeSpanLeft >>= SHIFT_SUBPIXEL;

				if (edgeXRight > shadeEdgeRight) {
					spanRightX = edgeXRight;
					shadeSpanRight = shadeEdgeRight;
				} else {
					spanRightX = shadeEdgeRight;
					shadeSpanRight = edgeXRight;
				}
				shadeSpanRight >>= SHIFT_SUBPIXEL;

			} else {

				// Only pixel centers inside count: edges 37 and 90 give columns (45 >> 4) 2 to (82
				// >> 4) 5.
				spanLeftX = edgeXLeft + (SUBPIXEL_UNIT / 2);
				spanRightX = edgeXRight - (SUBPIXEL_UNIT / 2);
			}

			spanLeftX >>= SHIFT_SUBPIXEL;
			if (spanLeftX < 0) {
				spanLeftX = 0;
			}

			spanRightX >>= SHIFT_SUBPIXEL;
			if (spanRightX > maxX) {
				spanRightX = maxX;
			}

			if (spanLeftX <= spanRightX) {

				scanY = y - edgeLeftRow;

				if (hasDepthCorrection) {
					depthBase = depthRow + (scanY * depthStep);
				}

				if (useShade) {
					shadeBase = shadeRow + (scanY * shadeStep);
				}

				if (useMap) {
					uRowBase = uBase + (scanY * uStep);
					vRowBase = vBase + (scanY * vStep);
				}

				int rowOffset = y * stride + pixelOffset;

				int walk = spanLeftX, count = spanRightX - spanLeftX + 1;

				if (perspective) {

					cellX = walk - edgeLeftCell;

					depthValue = depthBase + (cellX * depthDx);
					uRow = uRowBase + (cellX * uDx);
					vRow = vRowBase + (cellX * vDx);

					float zStep = depth0 / (float) depthValue;
					uStart = (int) (uRow * zStep);
					shadeStart = (int) (vRow * zStep);
				}

				while (count > 0) {

					if (!perspective) {
						run = count;
					} else {

						// Perspective correct coordinates every 16 pixels, linear in between
						run = (count > SUBPIXEL_UNIT) ? SUBPIXEL_UNIT : count;

						// nextDepth and nextShade get u and v 16 pixels on, and the steps between
						// them are interpolated linearly.
						cellX = walk + SUBPIXEL_UNIT - edgeLeftCell;

						depthValue = depthBase + (cellX * depthDx);
						uRow = uRowBase + (cellX * uDx);
						vRow = vRowBase + (cellX * vDx);

						float zStep = depth0 / (float) depthValue;
						nextDepth = (int) (uRow * zStep);
						nextShade = (int) (vRow * zStep);

						uStepSpan = (nextDepth - uStart) >> SHIFT_SUBPIXEL;
						shadeStepSpan = (nextShade - shadeStart) >> SHIFT_SUBPIXEL;
					}

					count -= run;

					for (x = walk; x < walk + run; x++) {

						pixelIndex = x + rowOffset;
						cellX = x - edgeLeftCell;

						if (hasAlphaBlend) {

							if (depthTest == true) {
								depthValue = depthBase + (cellX * depthDx);

								// A plain drawn pixel whose depth is at least the fragment's hides
								// it; references and undrawn pixels always pass.
								if ((pixels[pixelIndex] & ~0xfffffe) == 0
										&& depthValue <= depthBuffer[pixelIndex]) {
									continue;
								}
							} else if (alphaTest && (pixels[pixelIndex] & ~0xfffffe) == 0) {
								continue;
							}

							// Total alpha = level combined with edge coverage
							pixelAlpha = alphaLevel;

							// Left edge
							int edgeAlpha;
							// pixelAlpha starts at alphaLevel; 256 or more is replaced by the edge
							// value, otherwise the two are multiplied and shifted by 8. alphaLevel
							// 256 then edges 128 and 64 give 128, then 32.
							if (x <= shadeSpanLeft && (edgeAlpha = ((x * shadeSlopeRight) >> FIXED_BITS_A)
									+ shadeStartRight) < CHANNEL_RANGE) {
								pixelAlpha =
										(pixelAlpha < (CHANNEL_RANGE)) ? (pixelAlpha * edgeAlpha) >> BYTE_BITS
												: edgeAlpha;
							}

							// Right edge
							if (x >= shadeSpanRight && (edgeAlpha = ((x * shadeSlopeOther) >> FIXED_BITS_A)
									+ shadeStartOther) < CHANNEL_RANGE) {
								pixelAlpha =
										(pixelAlpha < (CHANNEL_RANGE)) ? (pixelAlpha * edgeAlpha) >> BYTE_BITS
												: edgeAlpha;
							}

							// Middle edge
							if (hasEdgeShade && (edgeAlpha = ((x * shadeSlopeLeft) >> FIXED_BITS_A)
									+ shadeOffsetLeft) < CHANNEL_RANGE) {
								pixelAlpha =
										(pixelAlpha < (CHANNEL_RANGE)) ? (pixelAlpha * edgeAlpha) >> BYTE_BITS
												: edgeAlpha;
							}

							// No coverage draws nothing; 255 or more is written as opaque.
							if (pixelAlpha <= 0) {
								continue;
							}
							if (pixelAlpha >= CHANNEL_MASK) {
								pixelAlpha = CHANNEL_MASK;
							}

						} else {

							// Dither out pixels by alpha level
							if ((alphaLevel < 256)) {
								// Dithering keeps 1 pixel in 4 up to 96, a checkerboard up to 160
								// and 3 in 4 up to 224.
								if ((alphaLevel <= 96) && ((x | y) & 1) != 0) {
									continue;
								}
								if ((alphaLevel > 96) && (alphaLevel <= 160) && ((x ^ y) & 1) != 0) {
									continue;
								}
								if ((alphaLevel > 160) && (alphaLevel <= 224) && ((x & y & 1) != 0)) {
									continue;
								}
							}

							if (depthTest == true) {
								depthValue = depthBase + (cellX * depthDx);

								// Depth is written when the test passes; an undrawn pixel always
								// passes.
								if ((pixels[pixelIndex] & 1) != 0
										|| depthValue > depthBuffer[pixelIndex]) {
									depthBuffer[pixelIndex] = depthValue;
								} else {
									continue;
								}
							} else {
								// Without depth, alphaTest draws only over undrawn pixels.
								if (alphaTest && ((pixels[pixelIndex] & 1) == 0)) {
									continue;
								}
							}
						}

						if (useMap) {

							if (perspective) {

								// (Perspective map coordinate lookup path)

								uRow = (uStart + (uStepSpan * (x - walk)));
								vRow = (shadeStart + (shadeStepSpan * (x - walk)));

							} else {

								// (Affine map coordinate)

								uRow = uRowBase + (cellX * uDx);
								vRow = vRowBase + (cellX * vDx);
							}

							texIndex = (uRow >> FIXED_BITS_A & texWidthBits)
									| ((vRow >> SHIFT_SMALL & texHeightBits));
							pixelColor = map[texIndex];

							// For clearBlack textures, texel 0 leaves the pixel untouched.
							if (skipZero && pixelColor == 0) {
								continue;
							}

							if (usePalette) {

								if (useShade) {
									// With textureShift 4, shade 0x235 and texel 7, the palette
									// index is (0x235 & 0xff0) | 7 = 0x237.
									colorIndex = (shadeBase + (cellX * shadeDx));
									colorIndex = ((colorIndex < shadeMin) ? shadeMin
											: ((colorIndex > shadeMax) ? shadeMax : colorIndex)) & textureMaskHigh;
								}

								pixelColor = palette[pixelColor | colorIndex];

							}

							if (mapPostProcess) {
								applyMap();
							}

						} else {

							if (useShade) {

								colorIndex = shadeBase + (cellX * shadeDx);
								colorIndex =
										(colorIndex < shadeMin) ? shadeMin : ((colorIndex > shadeMax) ? shadeMax : colorIndex);

								pixelColor = palette[colorIndex >> textureShift];

							} else {
								pixelColor = currentColor;
							}
						}

						// Apply pixel function

						if (hasAlphaBlend == false) {

							pixels[pixelIndex] = pixelColor;

						} else {

							// Opaque coverage over a plain pixel writes directly; everything else
							// joins the blend lists with alpha in the top byte.
							if (pixelAlpha >= CHANNEL_MASK && pixels[pixelIndex] >= 0) {

								if (depthTest) {
									depthBuffer[pixelIndex] = depthValue;
								}
								pixels[pixelIndex] = pixelColor;

							} else {

								if (depthTest) {
									blendPixelDepth(pixelIndex, pixelColor | (pixelAlpha << 24), depthValue);
								} else {
									blendPixel(pixelIndex, pixelColor | (pixelAlpha << 24));
								}
							}
						}
					}

					uStart = nextDepth;
					shadeStart = nextShade;

					walk += run;
				}

				// Save edge blending values

				if (hasAlphaBlend) {
					// The saved edges widen the next row's span; the middle-edge fade applies only
					// on the switch row.
					hasEdgeShade = false;
					shadeEdgeLeft = edgeXLeft;
					shadeEdgeRight = edgeXRight;
				}
			}
		}
	}

	/**
	 * 0x8001 becomes 0xf8001, while 0x7001 keeps bits 16-19 clear.
	 */
	final int signExtendMask(int maskSetting) {
		if ((maskSetting & 0x8000) != 0) {
			return maskSetting | 0xf0000;
		}
		return maskSetting & ~0xf0000;
	}

	/**
	 * The blend and depth-buffer bits take effect at the next beginFrame.
	 */
	void setMode(int mode, int state) {
		if (state > 0) {
			modeFlags |= mode;
		} else {
			modeFlags &= ~mode;
		}
	}

	/**
	 * 0xffffffff becomes 0xfefefe, which stays non-negative and has bit 0 clear.
	 */
	void setColor(int newColor) {
		currentColor = 0xfefefe & newColor;
	}

	void setColor(Color newColor) {
		currentColor = 0xfefefe & newColor.getRGB();
	}

	/**
	 * Inverted and empty: origin 32767, size -32767.
	 */
	void resetBounds(Rectangle boundsRect) {
		boundsRect.x = 0x7fff;
		boundsRect.width = -boundsRect.x;
		boundsRect.y = 0x7fff;
		boundsRect.height = -boundsRect.y;
	}

	/**
	 * NaN passes through, since both comparisons are false.
	 */
	final float clampUnit(float value) {
		float one = 1f;
		return (value < -one) ? -one : value > one ? one : value;
	}

	/**
	 * Returns if any vertex has no point, rotates the order so the topmost vertex comes first,
	 * loads that order's attributes, sets the drawing flags and calls setupTriangle. Rotating
	 * keeps the winding, so the same faces are culled.
	 */
	void drawFace(Face face) {
		if (vertices[face.v0] == null) {
			return;
		}
		if (vertices[face.v1] == null) {
			return;
		}
		if (vertices[face.v2] == null) {
			return;
		}

		// Choose the vertex order by the y values

		int d10 = vertices[face.v0].y - vertices[face.v2].y;
		int d21 = vertices[face.v1].y - vertices[face.v2].y;
		int position = 0;

		if (vertices[face.v0].y < vertices[face.v1].y) {
			if (d21 >= 0 && d10 > 0) {
				position = 0;
			} else {
				position = 1;
			}
		} else if (d21 < 0) {
			position = 2;
		} else {
			position = 0;
		}
		switch (position) {
		case 0:
			sortedA = face.v2;
			sortedB = face.v0;
			sortedC = face.v1;
			break;
		case 1:
			sortedA = face.v0;
			sortedB = face.v1;
			sortedC = face.v2;
			break;
		case 2:
			sortedA = face.v1;
			sortedB = face.v2;
			sortedC = face.v0;
			break;
		default:
			return;
		}

		// Calculate all integer values once
		x0 = vertices[sortedA].x;
		y0 = vertices[sortedA].y;
		x1 = vertices[sortedB].x;
		y1 = vertices[sortedB].y;
		x2 = vertices[sortedC].x;
		y2 = vertices[sortedC].y;

		// Pixel rows of the vertices
		int row0 = y0 >> SHIFT_SUBPIXEL;
		int row1 = y1 >> SHIFT_SUBPIXEL;
		int row2 = y2 >> SHIFT_SUBPIXEL;

		// startRow is where stepEdge switches edges; endRow is the bottom row.
		if (row2 > row1) {
			endRow = row2;
			startRow = row1;
		} else {
			endRow = row1;
			startRow = row2;
		}

		// Discard if out of top/bottom
		if (row0 > maxY || endRow < 0) {
			return;
		}

		// Skip if all on one row
		if (row0 == endRow && hasAlphaBlend == false) {
			return;
		}

		if (endRow > maxY) {
			endRow = maxY + 1;
		}

		if (edgeFlags != null) {

			switch (position) {
			case 0:
				edgeFlagA = edgeFlags[face.nb2] == 1;
				edgeFlagB = edgeFlags[face.nb1] == 1;
				edgeFlagC = edgeFlags[face.nb0] == 1;
				break;
			case 1:
				edgeFlagA = edgeFlags[face.nb0] == 1;
				edgeFlagB = edgeFlags[face.nb2] == 1;
				edgeFlagC = edgeFlags[face.nb1] == 1;
				break;
			case 2:
				edgeFlagA = edgeFlags[face.nb1] == 1;
				edgeFlagB = edgeFlags[face.nb0] == 1;
				edgeFlagC = edgeFlags[face.nb2] == 1;
				break;
			default:
				return;
			}
		}

		if (depths != null) {
			depth0 = (int) (depths[sortedA] * depthScale);
			depth1 = (int) (depths[sortedB] * depthScale);
			depth2 = (int) (depths[sortedC] * depthScale);
		}

		if (texU != null) {
			u0 = texU[sortedA];
			v0 = texV[sortedA];
			u1 = texU[sortedB];
			v1 = texV[sortedB];
			u2 = texU[sortedC];
			v2 = texV[sortedC];
		}

		if (shades != null) {
			shade0 = shades[sortedA];
			shade1 = shades[sortedB];
			shade2 = shades[sortedC];
		}

		if (shadowPass) {
			currentColor = (0x808080); // gray
			alphaLevel = 128;
			return;
		}

		// Derive drawing mode based on available values
		usePalette = (palette != null);
		useShade = (shades != null);
		useMap = (map != null);
		depthTest = (depthBuffer != null);
		alphaTest = (modeFlags & GRND) > 0;
		perspective = ((modeFlags & CORR) > 0) && useMap;
		mapPostProcess = (modeFlags & MAGN) > 0;
		hasDepthCorrection = depthTest || perspective;

		// Flat shade from the first vertex
		if (usePalette && !useShade) {
			if (useMap) {
				colorIndex = shade0 & textureMaskHigh;
			} else {
				currentColor = palette[((shade0 >> textureShift) & 0x00FF)];
			}
		}

		setupTriangle();

	}

	/**
	 * Weights are out of 256; red and blue share one multiply, and blue's bit 0 is dropped.
	 * 128/128 of 0xff0000 and 0x0000ff gives 0x7f007e.
	 */
	final int blendColorsWeighted(int firstColor, int secondColor, int myWeight, int otherWeight) {

		int output = ((((firstColor & 0xff00ff) * myWeight + (secondColor & 0xff00ff) * otherWeight) >> 8) & 0xff00fe);
		output |= ((((firstColor & 0x00ff00) * myWeight + (secondColor & 0x00ff00) * otherWeight) >> 8) & 0xff00);
		return output;
	}

	/**
	 * Adds secondColor*alpha/256 to firstColor; 0 plus 0xff00ff at 128 gives 0x7f007e.
	 */
	final int blendColorsAlpha(int firstColor, int secondColor, int alpha) {

		int output = (firstColor + (((secondColor & 0xff00ff) * alpha) >> 8)) & 0xff00fe;
		output |= (firstColor + (((secondColor & 0x00ff00) * alpha) >> 8)) & 0xff00;
		return output;
	}

	/**
	 * Returns 2^20 over the whole part of |n|, or 2^20 when that is 0: -16384 gives 262144 and
	 * 8191 gives 2^20.
	 */
	final int reciprocal(int n) {

		if (n < 0) {
			n = -n;
		}

		n >>= FIXED_BITS_A;

		// Safety
		if (n < 1) {
			return (1 << 20);
		}

		return (1 << 20) / n;
	}

	/**
	 * Whole-pixel coordinates, with no origin offset or bounds check.
	 */
	void fillPoint(Point2 point) {
		pixels[point.y * stride + point.x] = currentColor;
	}

	/**
	 * The tables are allocated once, with one spare slot because entry 0 is unused; blendDepths is
	 * created only if depthTest is on then. Each frame restarts at entry 1.
	 */
	void allocateBlendBuffers() {
		if (blendNext == null) {
			if (depthTest) {
				blendDepths = new int[maxBlendEntries + 1];
			}
			blendNext = new int[maxBlendEntries + 1];
			blendColors = new int[maxBlendEntries + 1];
			blendPixelList = new int[maxBlendEntries + 1];
		}
		blendCount = 1;
		blendUsed = 0;
	}

	/**
	 * The TEXT bit loads the map and its addressing. SELF clear uses the lookup palette, and
	 * set uses the flat diffuseColor instead. alphaLevel 256 means opaque.
	 */
	void setTexture(TextureMaker texture) {

		if (texture == currentTexture) {
			return;
		}

		currentTexture = texture;
		map = null;
		palette = null;
		textureShift = texture.shift;
		textureSize = (1 << textureShift);
		textureMask = textureSize - 1;
		textureMaskHigh = (255 << textureShift);
		textureMaskInverse = ~(textureMaskHigh | textureMask);
		alphaLevel = 256 - texture.transparency;

		if ((modeFlags & TEXT) > 0) {
			map = texture.map;
			texWrapX = texture.nonSquare;
			skipZero = texture.clearBlack;
			// bitShifts
			texShiftU = texture.widthBits;
			texShiftV = texture.heightBits;
			// stepValues
			texWidthBits = texture.xStep;
			texHeightBits = texture.yStep;
			texScaleU = 1 << (texShiftU + FIXED_BITS_A);
			texScaleV = 1 << (texShiftU + FIXED_BITS_A + texShiftV - 8);
		}
		if ((modeFlags & SELF) == 0) {
			palette = texture.lookup;
		} else {
			setColor(texture.diffuseColor);
		}
	}

	/**
	 * Moves the rectangle by the origin, clamps its right and bottom to maxX and maxY, and draws
	 * four subpixel lines.
	 */
	void drawRect(Rectangle r) {

		if (r == null) {
			return;
		}

		if (r.isEmpty()) {
			return;
		}
		int x1 = r.x - originX;
		int width1 = x1 + r.width;
		if (width1 > maxX) {
			width1 = maxX;
		}
		int y1 = r.y - originY;
		int height = y1 + r.height;
		if (height > maxY) {
			height = maxY;
		}

		Point2 t0 = new Point2(x1 << SHIFT_SUBPIXEL, y1 << SHIFT_SUBPIXEL);
		Point2 t1 = new Point2(x1 << SHIFT_SUBPIXEL, height << SHIFT_SUBPIXEL);
		Point2 t2 = new Point2(width1 << SHIFT_SUBPIXEL, height << SHIFT_SUBPIXEL);
		Point2 t3 = new Point2(width1 << SHIFT_SUBPIXEL, y1 << SHIFT_SUBPIXEL);

		drawLine(t0, t1);
		drawLine(t1, t2);
		drawLine(t2, t3);
		drawLine(t3, t0);
	}

}
