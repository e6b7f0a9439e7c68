/*
 * Holds one game entity's state as plain public fields with no methods. Arrays are allocated at
 * fixed sizes: 4 step slots, 200 history entries, 10 card and 10 gift slots, and 2 entries each
 * for love percentages and date card ids. The four static fields are shared by every instance
 * rather than kept per object.
 */
package app.game;

final public class SpriteState 
{
	/**
	 * Static, like the next three fields, so one value serves every instance.
	 */
	public static int	walkOffsetX;

	public static int	walkOffsetY;

	public static int	statusAnchorX;

	public static int	statusAnchorY;

	public byte		effectTicks;

	public byte		startRewardFlag;

	public byte		stepsLeft;

	public int[]		stepProgress		= new int[ 4 ];

	public int[]		history		= new int[ 200 ];

	public int			moneyRank;

	
	public int			funds;

	public int			effectId;

	public int			visitCount;

	public short		roleId;

	public short		profileId;

	public short		cardCount;

	public short[]		cardList	= new short[ 10 ];
	
	public short[]		giftList	= new short[ 10 ];
	
	public short		giftCount;

	public int			drawFlags;

	public int			statusBits;

	public int			ownedTiles;

	public int			dateBooked;

	public int			roleFlags;

	public int			walkingFlag;

	public int[]		lovePercents		= new int[ 2 ];

	public int[]		dateCardIds		= new int[ 2 ];

	public int			maxLove;

	public int			lovePoints;

	public int			tileY;

	public int			faceDirection;

	public int			tileX;

	public int			diamondCount;

	public short		diceCount;

	
	public short		slowDays;
	public short		statusDays;
	

	public int			salaryReceived		= 0;

	/**
	 * Each instance gets its own Buffer when constructed.
	 */
	public Buffer		buffer		= new Buffer();
}
