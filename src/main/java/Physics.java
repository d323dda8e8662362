/**
 * Tile collision for boxes moving over the map. A tile whose flag is not 0 is solid; tiles
 * outside the map are not. Positions and sizes are in sub-pixels, 1 << shift to a pixel.
 */
public class Physics {
    /**
     * The live map, row-major with columns entries per row; null after reset, which makes collide
     * allow any move.
     */
    private byte[] tiles;
    private int columns;
    private int rows;
    private int tileWidth;
    private int tileHeight;
    /**
     * Indexed by tile value; a value outside its range counts as open.
     */
    private byte[] flags;
    /**
     * Tile sizes in pixels are shifted left by this to match the sub-pixel positions, so 16-pixel
     * tiles with shift 4 span 256.
     */
    private int shift;
    /**
     * With dy, the result of the last collide: the allowed move, equal to the requested one when
     * nothing was hit.
     */
    private int dx;
    private int dy;

    // Keeps the live map array, which changes as blocks break and regrow.
    public void init(byte[] tiles, int columns, int rows, int tileWidth, int tileHeight, byte[] flags) {
        this.tiles = tiles;
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.flags = flags;
    }

    public void setMode(int shift) {
        this.shift = shift;
    }

    public void reset() {
        this.tiles = null;
    }

    public int getDx() {
        return this.dx;
    }

    public int getDy() {
        return this.dy;
    }

    private boolean isSolid(int column, int row) {
        if (column < 0 || row < 0 || column >= this.columns || row >= this.rows) {
            return false;
        }
        // Map bytes are signed, so values from 128 upwards read as negative and are never solid.
        int tile = this.tiles[column + row * this.columns];
        return tile >= 0 && tile < this.flags.length && this.flags[tile] != 0;
    }

    // Whether any tile of the span of columns (or rows, with across false) is solid.
    private boolean solidSpan(int line, int from, int to, boolean across) {
        for (int i = from; i <= to; i++) {
            if (across ? isSolid(i, line) : isSolid(line, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The box (x, y, w, h) moves by (dx, dy), first vertically, then horizontally. Returns true
     * when it would enter a solid tile; getDx() and getDy() then give the move that stays clear,
     * up to the tile's edge. Box edges are half-open, so a box may touch a tile without entering.
     */
    public boolean collide(int x, int y, int w, int h, int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
        if (this.tiles == null) {
            return false;
        }
        int tw = this.tileWidth << this.shift;
        int th = this.tileHeight << this.shift;
        boolean hit = false;

        // floorDiv rounds toward minus infinity, so a box partly left of or above the map gets
        // column or row -1, which isSolid treats as open; x + w - 1 is the last sub-pixel inside
        // the half-open box.
        int left = Math.floorDiv(x, tw);
        int right = Math.floorDiv(x + w - 1, tw);
        if (dy > 0) {
            // Only rows past the box's current bottom row are tested, so tiles it already overlaps
            // never stop it. Example, 256 per tile: y 0, h 256, dy 300 tests rows 1 and 2; a solid
            // row 1 gives dy 0, a solid row 2 alone gives dy 256.
            for (int row = Math.floorDiv(y + h - 1, th) + 1; row <= Math.floorDiv(y + h - 1 + dy, th); row++) {
                if (solidSpan(row, left, right, true)) {
                    this.dy = row * th - (y + h);
                    hit = true;
                    break;
                }
            }
        } else if (dy < 0) {
            // Example: y 300, dy -100 tests row 0 only; if it is solid, dy becomes 256 - 300 =
            // -44, leaving the top on row 0's lower edge.
            for (int row = Math.floorDiv(y, th) - 1; row >= Math.floorDiv(y + dy, th); row--) {
                if (solidSpan(row, left, right, true)) {
                    this.dy = (row + 1) * th - y;
                    hit = true;
                    break;
                }
            }
        }

        // The horizontal test uses the rows at the new height, so a box that landed or bumped its
        // head slides along the tiles it now touches.
        y += this.dy;
        int top = Math.floorDiv(y, th);
        int bottom = Math.floorDiv(y + h - 1, th);
        if (dx > 0) {
            for (int column = right + 1; column <= Math.floorDiv(x + w - 1 + dx, tw); column++) {
                if (solidSpan(column, top, bottom, false)) {
                    this.dx = column * tw - (x + w);
                    hit = true;
                    break;
                }
            }
        } else if (dx < 0) {
            for (int column = left - 1; column >= Math.floorDiv(x + dx, tw); column--) {
                if (solidSpan(column, top, bottom, false)) {
                    this.dx = (column + 1) * tw - x;
                    hit = true;
                    break;
                }
            }
        }
        return hit;
    }
}
