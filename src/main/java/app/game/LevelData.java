/*
 * A plain data holder with no behavior: a sheet image, a part table, per-frame part id and x/y
 * arrays, frame sizes and an origin.
 */
package app.game;

import image.Bitmap2;

/** 关卡数据的字段容器 */
public final class LevelData {
	public Bitmap2 sheetImage;
	public int version;
	public short[] partRects;
	public int frameTotal;
	public short[][] framePartIds;
	public short[][] framePartX;
	public short[][] framePartY;
	public short[] frameWidths;
	public short[] frameHeights;
	public int originX;
	public int originY;
	public int extraA;
	public int extraB;
}
