package com.bellazo.android.commons.image.effects.pb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bellazo.android.commons.image.effects.LookupEffect;
import com.bellazo.android.commons.utils.Image;
import com.bellazo.imgproc.Gradient;

public class MosaicWarholEffect extends LookupEffect {
	
	private short rows = 2;
	private short columns = 2;
	private WarholTile[] tiles;
	
	public MosaicWarholEffect() {
		super();
	}
	
	public void setRows(short rows) {
		this.rows = rows;
	}

	public void setColumns(short columns) {
		this.columns = columns;
	}
	
	public void setWarholTiles(WarholTile[] tiles) {
		this.tiles = tiles;
	}

	/** the source image is reused for every tile so don't let it be recycled */ 
	@Override
	protected boolean canRecycleOriginal() {
		return false;
	}
	
	/**
	 * Each tile works on a resized copy of the image, so no clone of the original is needed
	 */
	@Override
	protected boolean cloneOriginal() {
		return false;
	}

	@Override
	public Bitmap applyEffect(final Bitmap image) {
    	Bitmap dest;
		try {
			// sanity check
			if (tiles == null || tiles.length != (rows * columns)) {
				throw new IllegalStateException("The number of tiles provided does not " +
								"match the number of mosaic cells.");
			}

	    	// figure out the size of the cells needed
			int tileWidth = image.getWidth() / columns;
			// round the tile size down to a multiple of the cell count
			tileWidth -= tileWidth % columns;
			// Width 1030 with 4 columns gives 257, rounded to 256, so the output is 1024 wide.
			// Leftover edge pixels are dropped.
			int tileHeight = image.getHeight() / rows;
			tileHeight -= tileHeight % rows;
			
			// The output is always ARGB_8888, whatever the input config.
			dest = createCompatibleDestImage(columns * tileWidth, rows * tileHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(dest);
			
			Paint paint = Image.highQualityPaint();
			int bitmapIndex = 0;
			
			/**
			 * Build up the canvas tile by tile to reconstruct the image
			 */
			for(int row = 0; row < rows; row++) {
				for(int col = 0; col < columns; col++) {
					
					/**
					 * 1. create a resized version of the source image to be used for the given tile
					 */
					Bitmap tileOriginal = Image.resize(image, tileWidth, tileHeight);

					/**
					 * 2. determine where to place the warhol on the image based on tile mosaicing
					 */
					int x = col * tileWidth;
					int y = row * tileHeight;
					
					/**
					 * 3. finish configuring the warhol effect based on maps for this tile
					 */
					WarholTile tile = tiles[bitmapIndex];
					// always reset 
					super.setColormap(new Gradient(tile.xKnots, tile.colors, tile.types));
					
					/**
					 * 4. apply effect to tile
					 */
					c.drawBitmap(super.applyEffect(tileOriginal), x, y, paint);

					// Tiles are taken in row-major order, so the tile index is row * columns +
					// col.
					bitmapIndex++;
					
					// got what we need so recycle tileOriginal
					if(recycle(tileOriginal)) {
						// Each tile gets its own resized copy, released once drawn. The original
						// image stays until the finally block.
						System.gc();
					}
				}
			}
		} finally {
		    recycleOriginal(image);
		}
		
		return dest;
	}

	public static class WarholTile {
		// control points - one per color
		private int xKnots[];
		// gradient colors
		private int colors[];
		// interpolation types
		private byte types[];
		
		/**
		 * The three arrays are stored as given and passed straight to Gradient.
		 */
		public WarholTile(int[] xKnots, int[] colors, byte[] types) {
			super();
			this.xKnots = xKnots;
			this.colors = colors;
			this.types = types;
		}
	}

}
