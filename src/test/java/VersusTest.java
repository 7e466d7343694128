/*
 * Unlocks lap 1 and starts a versus match against the first opponent. It wins two rounds by
 * zeroing the opponent's hit points once it closes within 40, checking the round count, the
 * starting gap of 88 and the return to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class VersusTest extends Harness
{
	@Test
	public void twoWonRoundsWinTheMatch() throws Exception
	{
		startGame();
		nextLap();
		choose(1);
		waitScene(7);
		pick(2);
		waitScene(8);
		key(SELECT);
		waitScene(9);
		pick(0);
		waitMessage(84);
		assertTrue(G._iLevel >= 10 && G._iLevel <= 12);
		assertEquals(1, G._sRounds);
		assertEquals(88, G.DPLAYERS[X] - G.DPLAYERP[X]);
		assertEquals(3, G.DPLAYERS[TYPE]);
		assertEquals(0, G.DPLAYERS[13]);
		key(SOFT_LEFT);
		waitScene(-5);
		// the samurai comes at the hero
		waitFor("the fight", () -> G.DPLAYERS[X] - G.DPLAYERP[X] < 40);
		G.DPLAYERS[HP] = 0;
		waitMessage(69);
		assertEquals(1, G._sWinPl);
		key(SOFT_LEFT);
		waitMessage(84);
		key(SOFT_LEFT);
		waitScene(-5);
		assertEquals(2, G._sRounds);
		G.DPLAYERS[HP] = 0;
		waitMessage(71);
		key(SOFT_LEFT);
		waitScene(0);
		assertEquals(0, M.m_gameType);
	}
}
