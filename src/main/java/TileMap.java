/*
 * Keeps a grid of tile values, one byte per cell in row-major order, unpacked from ints that carry
 * 4-bit or 8-bit values, read either from an int array or from a data stream. drawMap draws a
 * window of the grid by clipping a tile sheet to each cell, and either clamps the view to the map
 * or wraps it around the edges. setTileImage or load must set the sheet and tile size before
 * drawing. onDataChanged is an empty hook called after each load.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	public static final int BITS_NIBBLE = 4;
	public static final int BITS_BYTE = 8;

	/**
	 * Cell (column, row) is at column + row * columns.
	 */
	private byte[] tiles;
	private int columns;
	private int rows;
	private int depth;

	private Image tileImage;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Tiles drawn across and down in one drawMap call.
	 */
	private int viewColumns;
	private int viewRows;

	private boolean clampX = true;
	private boolean clampY = true;

	public void clear()
	{
		tiles = null;
		tileImage = null;
	}

	public void setTileImage(Image tiles, int tileWidth, int tileHeight, int tilesX, int tilesY)
	{
		tileImage = tiles;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		viewColumns = tilesX;
		viewRows = tilesY;
	}

	public void load(Image tiles, int tileWidth, int tileHeight, int[] map, int bitDepth, int columns, int rows, int tilesX, int tilesY)
	{
		setTileImage(tiles, tileWidth, tileHeight, tilesX, tilesY);

		tileImage = tiles;

		this.columns = columns;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		viewColumns = tilesX;
		viewRows = tilesY;

		// The array is kept when the size matches, so reloading a map of the same size allocates
		// nothing.
		if (this.tiles == null || this.tiles.length != this.columns * this.rows)
		{
			this.tiles = new byte[this.columns * this.rows];
		}
		unpackTiles(this.tiles, map, bitDepth, this.columns, this.rows);
		onDataChanged();
	}

	public byte[] getTiles()
	{
		return tiles;
	}

	public int getColumns()
	{
		return columns;
	}

	public int getRows()
	{
		return rows;
	}

	public void onDataChanged()
	{
	}

	public void setTile(int column, int row, byte value)
	{
		tiles[column + row * columns] = value;
	}

	public void setClampX(boolean clamp)
	{
		clampX = clamp;
	}

	public void setClampY(boolean clamp)
	{
		clampY = clamp;
	}

	public void drawMap(Graphics graphics, int x, int y, int width, int height, int viewX, int viewY)
	{
		// With clampX true the view is clamped to the map. For 20 tiles of 8 px (160 px) and width
		// 128, viewX 50 becomes 32. With clampX false a negative offset wraps, so -10 becomes 150.
		if (clampX == true)
		{
			if (viewX < 0)
			{
				viewX = 0;
			}
			else if (viewX >= columns * tileWidth - width)
			{
				viewX = columns * tileWidth - width;
			}
		}
		else
		{
			if (viewX < 0)
			{
				viewX = (viewX % (columns * tileWidth)) + columns * tileWidth;
			}
		}

		if (clampY == true)
		{
			if (viewY < 0)
			{
				viewY = 0;
			}
			else if (viewY >= rows * tileHeight - height)
			{
				viewY = rows * tileHeight - height;
			}
		}
		else
		{
			if (viewY < 0)
			{
				viewY = (viewY % (rows * tileHeight)) + rows * tileHeight;
			}
		}

		// Example: viewX 50 with 8 px tiles starts at column 6, and left 2 shifts drawing 2 px
		// left of x so the partial tile lines up.
		int middleColumn = viewX / tileWidth;
		int middleRow = viewY / tileHeight;

		int left = viewX % tileWidth;
		int top = viewY % tileHeight;

		int tileX = x - left;
		int tileY = y - top;

		int rowCount = viewRows;
		int leftOverRowCount = 0;
		// Near the bottom the rows run out: with 30 rows, start row 25 and 10 view rows, 5 are
		// drawn and 5 are left over, which only wrapping draws, from row 0.
		if (middleRow + rowCount > rows)
		{
			rowCount = rows - middleRow;
			leftOverRowCount = viewRows - rowCount;
		}

		int columnCount = viewColumns;
		int leftOverColumnCount = 0;
		if (middleColumn + columnCount > columns)
		{
			columnCount = columns - middleColumn;
			leftOverColumnCount = viewColumns - columnCount;
		}

		// drawTiles changes the clip, so the caller's clip is saved and restored before each
		// further pass and at the end.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		drawTiles(graphics, tileX, tileY, middleColumn, middleRow, columnCount, rowCount);
		if (clampX == false && leftOverColumnCount > 0)
		{
			graphics.setClip(clipX, clipY, clipW, clipH);
			drawTiles(graphics, tileX + columnCount * tileWidth, tileY, 0, middleRow, leftOverColumnCount, rowCount);
		}
		if (clampY == false && leftOverRowCount > 0)
		{
			graphics.setClip(clipX, clipY, clipW, clipH);
			drawTiles(graphics, tileX, tileY + rowCount * tileHeight, middleColumn, 0, columnCount, leftOverRowCount);
		}
		// The corner piece is needed only when both axes wrap.
		if (clampX == false && clampY == false && leftOverColumnCount > 0 && leftOverRowCount > 0)
		{
			graphics.setClip(clipX, clipY, clipW, clipH);
			drawTiles(graphics, tileX + columnCount * tileWidth, tileY + rowCount * tileHeight, 0, 0, leftOverColumnCount, leftOverRowCount);
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	private void drawTiles(Graphics graphics, int drawX, int drawY, int column, int row, int columnCount, int rowCount)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();

		int imageWidth = tileImage.getWidth();
		int cellY = drawY;
		int rowIndex = column + row * columns;

		for (int y = 0; y < rowCount; y++)
		{
			int cellX = drawX;
			int cellIndex = rowIndex;
			for (int x = 0; x < columnCount; x++)
			{
				byte tile = tiles[cellIndex];
				// Value 0 draws nothing, leaving what is already there.
				if (tile != 0)
				{
					graphics.setClip(clipX, clipY, clipW, clipH);
					graphics.clipRect(cellX, cellY, tileWidth, tileHeight);

					// shift the tile sheet so the wanted tile lands inside the clipped cell
					int tilePosX = -tile * tileWidth;
					// Example with 8 px tiles on a 32 px wide sheet: tile 5 gives -40, so x shifts
					// by -8 and y by -8 (quotient -1 times 8), exposing the sheet's second row,
					// second column.
					int displayX = tilePosX % imageWidth;
					int displayY = (tilePosX / imageWidth) * tileHeight;
					graphics.drawImage(tileImage, cellX + displayX, cellY + displayY, Graphics.LEFT | Graphics.TOP);
				}
				cellX += tileWidth;
				cellIndex++;
			}
			cellY += tileHeight;
			rowIndex += columns;
		}
	}

	public static void unpackTiles(byte[] data, int[] packed, int bitDepth, int columns, int rows)
	{
		// each int holds 8 nibbles or 4 bytes, most significant first
		int count = 8;
		int shift = 4;
		int mask = 0xF;
		if (bitDepth == BITS_BYTE)
		{
			count = 4;
			shift = 8;
			mask = 0xFF;
		}

		int index = 0;
		for (int i = 0; i < columns * rows; )
		{
			int value = packed[index];
			// The inner test stops at the array end, so the last int may be only partly used;
			// 0x12345678 gives 1 to 8 at 4 bits, or 0x12, 0x34, 0x56, 0x78 at 8 bits.
			for (int ii = 0; ii < count && i < data.length; ii++, i++)
			{
				// For ii 0 the shift is 28 at 4 bits or 24 at 8 bits, so the top value comes
				// first.
				data[i] = (byte)((value >> (32 - ((ii + 1) * shift))) & mask);
			}
			index++;
		}
	}

	/**
	 * Stream layout: a block count byte, then a table of two-byte offsets, then the blocks; block
	 * 0 directly follows the table.
	 */
	public void loadTileSet(DataInputStream in, int tile) throws Exception
	{
		byte numBlocks = in.readByte();
		if (tile != 0)
		{
			// jump through the stored offset of the wanted block
			in.skip((tile - 1) * 2);
			int offsetWord = in.readShort();
			// The offset counts bytes from just after the entry that was read.
			in.skip(offsetWord);
		}
		else
		{
			// the first block follows the offset table
			in.skip((numBlocks - 1) * 2);
		}
		loadTiles(in);
	}

	public void loadTiles(DataInputStream in) throws Exception
	{
		// Block header: columns and rows as shorts, then a depth byte (8 for bytes, any other
		// value for nibbles), followed by the packed ints.
		columns = in.readShort();
		rows = in.readShort();
		byte depth = in.readByte();
		if (tiles == null || tiles.length != columns * rows)
		{
			tiles = new byte[columns * rows];
		}

		int count = 8;
		int shift = 4;
		int mask = 0xF;
		if (depth == BITS_BYTE)
		{
			count = 4;
			shift = 8;
			mask = 0xFF;
		}

		for (int i = 0; i < columns * rows; )
		{
			int value = in.readInt();
			for (int ii = 0; ii < count && i < tiles.length; ii++, i++)
			{
				tiles[i] = (byte)((value >> (32 - ((ii + 1) * shift))) & mask);
			}
		}
		onDataChanged();
	}
}
