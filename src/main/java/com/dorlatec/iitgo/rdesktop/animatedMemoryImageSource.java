/*
 * Turns raw 16- or 32-bit pixel arrays into Android bitmaps while reusing bitmaps of the same
 * size. A caller first fills the array returned by getArray16 or getArray32, which also sets the
 * current width and height, and then calls createBitmap, which copies that buffer into a cached or
 * new bitmap. recycleBitmap hands a bitmap back so that it becomes the cached one for its size.
 * The cache holds weak references keyed by size, and the hit counters are only ever incremented.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

class animatedMemoryImageSource {
	private int width,height;
	private int bytesPerPixel;
	private Bitmap ic;
	Bitmap.Config config;
	private int[] palette=null;
	IntBuffer intBuf;
	ShortBuffer shortBuf;
	private Map<Integer, WeakReference<Bitmap>> bitmapCache = new HashMap<Integer, WeakReference<Bitmap>>();
	private int stat_total=0;
	private int stat_hits=0; 

	animatedMemoryImageSource(int bytesPerPixel) {
		this.bytesPerPixel = bytesPerPixel;
		// Two bytes per pixel maps to RGB_565, while 3 and 4 both use ARGB_8888 with one int per
		// pixel; any other value throws.
		if ( bytesPerPixel == 2 )
			config = Bitmap.Config.RGB_565;
		else if ( bytesPerPixel == 3 || bytesPerPixel == 4 )
			config = Bitmap.Config.ARGB_8888;
		else {
			throw new RuntimeException("Unsupported bytesPerPixel="+this.bytesPerPixel);
		}
	}

	Bitmap createBitmap() {
		stat_total++;
		if ( bytesPerPixel == 2 ) {
			if ( shortBuf != null )
				shortBuf.position(0);
			// The key packs width into the high 16 bits and height into the low bits, so 800x600
			// gives 800*65536+600 = 52429400; keys stay distinct only while height is below 65536.
			Integer newConfigID = new Integer( width << 16 | height );
			WeakReference<Bitmap> wref = bitmapCache.get(newConfigID);
			if ( wref != null && ((ic = wref.get()) != null) ) {
				stat_hits++;
			} else {
				// Past 2000 entries the whole map is dropped at once rather than pruned.
				if ( bitmapCache.size() > 2000 ) {
					bitmapCache.clear();
				}
				ic = Bitmap.createBitmap(width, height, config);
				bitmapCache.remove(newConfigID);
			}
			if ( shortBuf != null )
				ic.copyPixelsFromBuffer(shortBuf);
		}
		else if ( bytesPerPixel == 3 || bytesPerPixel == 4 ) {
			if ( intBuf != null )
				intBuf.position(0);
			Integer newConfigID = new Integer( width << 16 | height );
			WeakReference<Bitmap> wref = bitmapCache.get(newConfigID);
			if ( wref != null && ((ic = wref.get()) != null) ) {
				stat_hits++;
			} else {
				if ( bitmapCache.size() > 2000 ) {
					bitmapCache.clear();
				}
				ic = Bitmap.createBitmap(width, height, config); 
			}
			if ( intBuf != null ) {
				ic.copyPixelsFromBuffer(intBuf);
			}
		}
		else {
			throw new RuntimeException("Unsupported bytesPerPixel="+this.bytesPerPixel);
		}

		return ic;
	}
	
	void recycleBitmap(Bitmap ic) {
		int newWidth = ic.getWidth();
		int newHeight = ic.getHeight();
		Integer newConfigID = new Integer( newWidth << 16 | newHeight );
		WeakReference<Bitmap> wref = bitmapCache.get(newConfigID);
		Bitmap oldIc = wref == null ? null : wref.get();
		// A different bitmap of the same size replaces the cached one, and the old one is
		// recycled.
		if ( oldIc != ic ) { //new size
			if ( oldIc != null ) {
				oldIc.recycle();
			}
			bitmapCache.put(newConfigID, new WeakReference<Bitmap>(ic));
		}
	}

	int[] getPalette() {
		return palette;
	}


	Bitmap.Config getConfig() {
		return config;
	}

	short[] getArray16(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		// The buffer only grows, so a smaller frame reuses the larger array, and createBitmap
		// resets the position to 0 before copying.
		if ( shortBuf == null || (newWidth*newHeight) > shortBuf.capacity() ) {
			shortBuf = ShortBuffer.allocate(width * height);
		}
		
		return shortBuf.array();
	}
	
	int[] getArray32(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		if ( intBuf == null || (newWidth*newHeight) > intBuf.capacity() ) {
			intBuf = IntBuffer.allocate(width * height);
		}
		return intBuf.array();
	}
}
