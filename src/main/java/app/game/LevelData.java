package app.game;

import image.Bitmap2;

/** 关卡数据的字段容器 */
public final class LevelData {
	/**
	 * Public fields with no checks: arrays are null and ints are 0 until assigned.
	 */
	public Bitmap2 meta;
	public int version;
	public short[] codes;
	public int size;
	public short[][] layerA;
	public short[][] layerB;
	public short[][] layerC;
	public short[] offsetsX;
	public short[] offsetsY;
	public int originX;
	public int originY;
	public int extraA;
	public int extraB;
}
