/*
 * Plain data holder with no behavior: a kind byte, four three-slot int arrays and three sprite
 * slots.
 */
package app.game;

import image.Bitmap2;

final public class FrameData 
{
	public byte				kind;

	public int[]				valuesA	= new int[ 3 ];
	
	public int[]				valuesB	= new int[ 3 ];
	
	public int[]				valuesC	= new int[ 3 ];

	public int[]				valuesD	= new int[ 3 ];

	public Bitmap2[]			sprites	= new Bitmap2[ 3 ];
}
