package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The card and event pools: every value of the range once a round. */
public class ShuffleIndexTest {
	@Test
	public void aRangeOfOneValueGivesItEachRound() {
		ShuffleIndex pool = new ShuffleIndex();
		pool.initRange(0, 0);
		for (int round = 0; round < 3; round++) {
			assertEquals(0, pool.next());
		}
	}
}
