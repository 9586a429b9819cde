import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/** 
 * Build the color lookup table of a material from its colors and an optional
 * image map, with an optional text string rendered into the map.
 * An image map is reduced to a palette; the lookup table holds, for each of
 * 256 brightness levels, a shaded color per palette entry.
 *
 */

class TextureMaker {
	static ADGview view;
	static Renderer renderer;
	String name,text,imagePath;
	int[] map,lookup;
	int[] palette;
	boolean updated=false,clearBlack=false,nonSquare=false;
	int transparency=0,shift=8;
	int widthBits,heightBits,xStep,yStep;
	Dimension size=new Dimension(0,0);

	Color ambientColor=new Color(0x101010),diffuseColor=new Color(0x808080),specularColor=new Color(0xffffff);
	int tint=0,selfLit=0,reflect=0,exponent=0; 
	AdgLoader style;
	static int seed=1234;
	static final int COLOR_DISTANCE_LIMIT=8;

	int nextRandom() {
		// Linear congruential step that wraps on int overflow; the shared static seed makes the
		// sequence shared by all instances.
		seed=seed*1103515245+12345;
		return (seed>>14)&0x7fffffff;
	}

	int nearestPaletteIndex(int rgb) {
		int closest=0,distance=0x00ffffff;
		int R=(rgb>>16)&0xff,G=(rgb>>8)&0xff,B=rgb&0xff;

		for (int i=0; i<palette.length; i++) {
			int delta=Math.abs(((palette[i]>>16)&0xff)-R);
			delta+=Math.abs(((palette[i]>>8)&0xff)-G);
			delta+=Math.abs((palette[i]&0xff)-B);
			if (delta < distance) {
				closest=i;
				// A match closer than the limit ends the search early, so it is not always the
				// nearest entry.
				if ((distance=delta) < COLOR_DISTANCE_LIMIT) break;
			}
		}
		return closest;
	}
	void tintMap(int a8rgb) {
		if (map==null || a8rgb==0) return;
		int ga=(a8rgb>>24)&0xff,gr=(a8rgb>>16)&0xff,gg=(a8rgb>>8)&0xff,gb=a8rgb&0xff;
		for(int i=0; i<map.length; i++) {
			int gi=(map[i]>>16)&0xff;
			gi+=(map[i]>>8)&0xff;
			gi+=map[i]&0xff;
			gi/=3; // gray level of the pixel
			// Blends gray with the alpha byte as gi + ga - 2*gi*ga/255; gray 255 with alpha 255
			// gives 0, gray 0 gives ga.
			int ggi=gi+ga-2*(gi*ga)/255;
			map[i]=((gr*ggi/255)<<16)+((gg*ggi/255)<<8)+((gb*ggi/255));
		}
	}

	TextureMaker(String name, AdgLoader style) {
		this.name=name;
		this.style=style;
		renderer=view.renderer;
	}

	void update() {
		// Runs once per instance; later calls do nothing.
		if (updated) return;
		updated=true;
		shift=8;
		// bitmap
		if (map==null && imagePath!=null) {
			map=view.getPixels(imagePath,size,"image");
			palette=null;
		} else if (map!=null && palette!=null) {
			// inline pixels
			for(int i=0; i<map.length; i++) map[i]=palette[map[i]];
		}
		// take only intensity, multiply with color argb
		if (map!=null && tint!=0) tintMap(tint);

		// tile size in bits and the matching steps
		if (map!=null) {
			nonSquare=size.width!=256 || size.height!=256;
			widthBits=Renderer.highestBitIndex(size.width);
			heightBits=Renderer.highestBitIndex(size.height);
			xStep=Renderer.LOW_BIT_MASKS[widthBits];
			// The y step is shifted by the width bits, so rows are laid out width apart in the
			// map.
			yStep=Renderer.LOW_BIT_MASKS[heightBits]<<widthBits;
		}
		// palette size, brightness levels, table size and the 255*255 scale of color products
		int n=1<<shift,maxShift=256,CR=n*maxShift,scale=65025;
		// The inline palette was consumed above, so mapped materials build a fresh one below.
		palette=null;
		if (map!=null && text!=null) setText(text);
		boolean mapped=map!=null;
		if (mapped && clearBlack) { // some image maps need to be mapped to transparent
			// A pixel whose three channels are all below 16 becomes 0.
			for(int j=0; j<map.length; j++) if ((map[j]&0x00f0f0f0)==0) map[j]=0; // set near blacks to 0
		}
		// no lookup table when the renderer flag 0x800 is set
		if ((renderer.modeFlags&Renderer.SELF)>0) return;
		if (mapped && selfLit>0) return; // solid color material
		if (mapped) {
			buildPalette(map,n);
			// After this the map holds palette indices, not colors.
			for (int i=0; i<map.length; i++) map[i]=nearestPaletteIndex(map[i]);
		}

		lookup=mapped?new int[CR]:new int[maxShift];
		
		Color dim=style.ambientColor,bright=style.diffuseColor,specular=style.specularColor;
		// ambient dims the low color
		Color tint1=diffuseColor,tint2=specularColor;
		Color mix=new Color(ambientColor.getRed()*dim.getRed()/255,
			ambientColor.getGreen()*dim.getGreen()/255,ambientColor.getBlue()*dim.getBlue()/255);

		int entries=n; // fill the lookup table
		if (!mapped) {
			entries=1;
			if (selfLit>0) {
				// The lowest bit is cleared, like the nmax mask in the shaded table.
				int fillColor=tint1.getRGB()&0x00fffffe;
				for (int i=0; i<256; i++) {
					lookup[i]=fillColor;
				} return;
			}
		}
		for (int j=0; j<256; j++) { // 2 dimensional loop
			float bend=j/256f;
			float glow=(float)(bend*Math.sqrt(bend));
			glow=(glow<+0.5f)?glow*0.6f:0.3f+(glow-0.5f)*1.5f;
			// Exponents below 16 are raised to 16; this is bend to that power.
			float brightness=(float)Math.exp((exponent<16?16:exponent)*Math.log(bend));
			if (bend==0) brightness=0;
			if (exponent==0) {
				float dark=1-bend,dark2=dark*dark;
				brightness=(brightness+dark2*dark2)*(0.6f+0.4f*(float)Math.sin(28.26*bend));
			}
			else {
				brightness=brightness*0.75f+bend*0.5f*(float)Math.sin(28.26*(1-bend))*0.4f;
				brightness=(brightness<0)?0:(brightness>1)?1:brightness;
			}
			// highlight part from the high color
			int rr=(int)(scale*(brightness*tint2.getRed()));
			int rg=(int)(scale*(brightness*tint2.getGreen()));
			int rb=(int)(scale*(brightness*tint2.getBlue()));
			// glow plus the mixed low color, fading as brightness grows
			int glow2=(int)(glow*256f*255f);
			int level=256-j;
			int mr=glow2+mix.getRed()*level;
			int mg=glow2+mix.getGreen()*level;
			int mb=glow2+mix.getBlue()*level;
			// Masks clear low bits of each channel, more of them when renderer flag 0x8000 is set.
			int nmax=(renderer.modeFlags&Renderer.MAGN)>0?0x00fcfcfe:0x00fffffe;
			for(int r,g,b,k=0; k<entries; k++) { 
				if (palette!=null) {
					r=(palette[k]>>16)&0xff;
					g=(palette[k]>>8)&0xff;
					b=palette[k]&0xff;
				} else {
					r=tint1.getRed(); g=tint1.getGreen(); b=tint1.getBlue();
				}
				// Products are in units of 255*255, so dividing by scale brings them back to
				// 0..255, capped at 255.
				int r7=(r*mr+rr)/scale; if (r7>255) r7=255;
				int g7=(g*mg+rg)/scale; if (g7>255) g7=255;
				int b7=(b*mb+rb)/scale; if (b7>255) b7=255;
				lookup[k+j*entries]=((r7<<16)|(g7<<8)|b7)&nmax;
			}
		}
	}

	boolean setText(String text) {
		int box=2;
		Font f=view.getGraphics().getFont();
		f=new Font("Helvetica",Font.BOLD,60);
		Graphics g=view.createImage(1,1).getGraphics();
		g.setFont(f);
		FontMetrics fm=g.getFontMetrics();
		int sx,sy,w,h;
		w=fm.stringWidth(text)+2*box;
		h=fm.getHeight()+2*box;
		// leave some space around the text
		sx=box; sy=fm.getAscent()-box+1;
		g.dispose();
		// crop if needed
		w=w>size.width?size.width:w;
		h=h>size.height?size.height:h;
		Image image=view.createImage(w,h);
		// setup graphics context for rasterizing the text
		g=image.getGraphics();
		g.setFont(f);
		g.setColor(Color.black);
		g.fillRect(0,0,w,h);
		g.setColor(Color.white);
		g.drawString(text,sx,sy);
		g.dispose();

		ImageGrabber ig=new ImageGrabber(image);
		Dimension size=ig.getSize();
		int[] pixels=null;
		if (size!=null) {
			ig.load();
			pixels=ig.pixels;
		}
		if (pixels==null) {
			System.err.println("Can't create text :  "+text+" material "+name);
			return false;
		}
		// copy near the bottom of the map, with a dark shadow
		int xBitmapStep=16744448,yBitmapStep=526344,spread=1;
		// keep bright pixels as gray levels, drop the dark ones
		for(int i=0; i<pixels.length; i++) {
			pixels[i]&=16777215;
			if (pixels[i]!=0) {
				int gi=Math.max(0,pixels[i]&255);
				gi=Math.max(gi,(pixels[i]>>8)&255);
				gi=Math.max(gi,(pixels[i]>>16)&255);
				// Gray levels under 128 are dropped, keeping only the solid text.
				gi=gi<128?0:gi;
				pixels[i]=gi;
			}
		}
		int x=(this.size.width-w)/2;
		// Text is centered across and placed four fifths of the way down.
		int y=(this.size.height-h)*4/5;
		for(y=y*this.size.width+x,h--; h>=0 ;h--) {
			for(x=w-1; x>=0; x--) {
				int bmapIndex=h*w+x,canvasIndex=h*this.size.width+x+y;
				if (pixels[bmapIndex]!=0) {
					//black shadow
					if (x+spread<w && pixels[bmapIndex+spread]==0)
						map[canvasIndex+spread]=yBitmapStep;
					if (spread==0) {
						if (pixels[bmapIndex+w]==0)
							map[canvasIndex+this.size.width]=yBitmapStep;
						if (pixels[bmapIndex+w+1]==0)
							map[canvasIndex+this.size.width+1]=yBitmapStep;
					}
					map[canvasIndex]=xBitmapStep;
				}
			}
		}
		return true;
	}
	
	void buildPalette(int[] map, int desiredColors) {
		palette=new int[desiredColors];
		int found=0,length=map.length,pick;
		// pick random colors that differ enough from the ones found so far
		for (int i=0; found<desiredColors && i<length/4; i++) {
			pick=map[nextRandom()%length]&16777215;
			int R=(pick>>16)&255,G=(pick>>8)&255,B=pick&255,near=COLOR_DISTANCE_LIMIT;
			for (int k=0; k<found; k++) {
				near=Math.abs(((palette[k]>>16)&0xff)-R);
				near+=Math.abs(((palette[k]>>8)&0xff)-G);
				near+=Math.abs((palette[k]&0xff)-B);
				if (near<COLOR_DISTANCE_LIMIT) break;
			}
			// Near starts at the limit, so the first pick is always kept.
			if (near>=COLOR_DISTANCE_LIMIT) palette[found++]=pick;
		}
	}
}
