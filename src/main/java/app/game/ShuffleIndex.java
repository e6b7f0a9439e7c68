package app.game;

import java.util.Random;

/**
 * Returns every value in [min, max] once in random order, then reshuffles. initRange must be
 * called before next().
 */
public final class ShuffleIndex
{
	public int																				lastValue, lowerBound, upperBound;

	public int																				cursor	= -0x01, count	= 0;

	public int[]																			items;


	public final void initRange(int min, int max)
	{
		items = new int[ ( upperBound = max + 0x01 ) - ( lowerBound = min ) ];
		// a new game's pools start with a shuffle, not at the last game's cursor over empty items
		cursor = -0x01;
	}


	public final int next()
	{
		int value;

		if (cursor < 0x00)
		{
			int[] idx;
			Random rng;
			int limit;

			idx = items;
			rng = new Random();

			value = 0x00;

			limit = upperBound - 0x01;

			while (limit >= lowerBound)
				idx[ value++ ] = limit--;


		      for (int i = value - 0x01; i > 0x00; i--) {
		        // The mask clears the sign bit so the modulo is never negative.
		        int k = (rng.nextInt() & 2147483647) % i;
		        if (i != k) {
		          int j = idx[ k ] = ( idx[ i ] += idx[ k ] ) - idx[ k ];

		          idx[ i ] -= j;
		        }
		      }

			count = value;

			// A round that would start with the previous round's last value skips it, so the value
			// never repeats across rounds; a range of one value has nothing else to give.
			if (items[ cursor = 0x00 ] == lastValue && count > 0x01)
			{
				cursor++;
				lastValue = -0x01;
			}
		}

		value = items[ cursor++ ];

		if (cursor == count)
		{
			// Remembers the final value. A cursor of -1 makes the next call reshuffle.
			lastValue = items[ --cursor ];
			cursor = -0x01;
		}

		return value;
	}
}
