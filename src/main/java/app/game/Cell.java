package app.game;

/**
 * One board tile (91 per board, index 0 unused). id, segment, price, mapX and mapY are the tile's
 * fixed data from DataTables.tileRecords; the rest changes in play and is saved with the game.
 */
final public class Cell {
	/** tile index */
	public int			id;

	/** road segment (group) the tile belongs to */
	public int			segment;

	/** land price */
	public int			price;

	/** map column and row */
	public int			mapX;

	public int			mapY;

	/** owning player id 1 to 3, 0 for none */
	public int			owner;

	public int			value;

	/** building kind 1 to 3 */
	public int			style;

	/** building level 0 to 4 */
	public byte			level;

	/** turns left of a land-price event, and its change in percent */
	public byte			priceDays;

	public byte			pricePercent;
}
