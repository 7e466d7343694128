/*
 * Falls into the hub's pit twice. Retry reloads the hub with the hero reset, and giving up leads
 * to name entry with no saved game. A fresh game's retry then starts with no pending score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FallTest extends Harness
{
	@Test
	public void fallingAsksRetryWhichReloadsThenGiveUpGoesToNameEntry() throws Exception
	{
		startGame();
		startGame(0, 0);
		scoreAndFall();
		assertEquals(1, G.DPLAYERP[REMOVED]);
		key(SOFT_LEFT);
		waitIntro();
		assertEquals(0, G._iLevel);
		assertEquals(0, G.DPLAYERP[REMOVED]);
		// The same start values a story game begins with: x 30 and 80 hit points.
		assertEquals(30, G.DPLAYERP[X]);
		assertEquals(80, G.DPLAYERP[HP]);
		key(SOFT_LEFT);
		waitScene(-3);
		scoreAndFall();
		key(SOFT_RIGHT);
		waitScene(2);
		assertEquals(0, M._bWinner);
		assertTrue(G._sScore >= 6);
		assertFalse(hasStore("GAME"));
		// a new game's retry starts from its own score, not the last game's
		key(SOFT_RIGHT);
		waitScene(1);
		key(SOFT_RIGHT);
		waitScene(0);
		startGame(0, 0);
		fallIntoThePit();
		key(SOFT_LEFT);
		waitIntro();
		assertEquals(0, G.DPLAYERP[PENDING_SCORE]);
	}
}
