package app.game;

/**
 * Plain state holder with no logic. Its arrays are allocated per instance with fixed sizes of 4,
 * 200, 10 and 2, and writers must stay within them.
 */
final public class SpriteState 
{
	public static int	frameCountA;

	public static int	frameCountB;

	public static int	frameCountC;

	public static int	frameCountD;

	public byte		kind;

	public byte		typeId;

	public byte		layer;

	public int[]		angles		= new int[ 4 ];

	public int[]		history		= new int[ 200 ];

	public int			historyCount;

	
	public int			timer;

	public int			areaSize;

	public int			score;

	public short		xPos;

	public short		yPos;

	public short		frameIndex;

	public short[]		offsetsX	= new short[ 10 ];
	
	public short[]		offsetsY	= new short[ 10 ];
	
	public short		frameCount;

	public int			startX;

	public int			startY;

	public int			health;

	public int			variant;

	public int			endX;

	public int			endY;

	public int[]		pathA		= new int[ 2 ];

	public int[]		pathB		= new int[ 2 ];

	public int			accumX;

	public int			accumY;

	public int			speedX;

	public int			speedY;

	public int			hitPoints;

	public int			lifeSpan;

	public short		depth;

	
	public short		heightHint;
	public short		widthHint;
	

	public int			cursor		= 0;

	public Buffer		buffer		= new Buffer();
}
