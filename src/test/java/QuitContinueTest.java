/*
 * Quits a story game once the weapon's points are counted, so the GAME store is saved. It then
 * continues from the menu and checks that level, hero and score come back, and that answering no
 * to a second quit keeps playing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitContinueTest extends Harness
{
	@Test
	public void quitStoresTheGameAndContinueResumesItWithTheScore() throws Exception
	{
		startGame();
		startGame(0, 1);
		walkTo(60, 130);
		walkTo(80, 130);
		waitFor("the weapon's points", () -> G.DPLAYERP[SCORE] >= 6 && G.DPLAYERP[PENDING_SCORE] == 0);
		final int score = G.DPLAYERP[SCORE];
		key(SOFT_RIGHT);
		waitMessage(51);
		key(SOFT_LEFT);
		waitScene(0);
		assertTrue(hasStore("GAME"));
		// "continue" joins the carousel and is selected
		assertEquals(0, S.m_arrDepth[0]);
		assertEquals(0, S.m_arrDepth[1]);
		// Cleared so the later check proves that continue restored the hero choice.
		M.m_gamePlayerP = 0;
		key(SELECT);
		waitIntro();
		key(SOFT_LEFT);
		waitScene(-3);
		assertEquals(0, G._iLevel);
		assertEquals(1, M.m_gamePlayerP);
		waitFor("the score counted up", () -> G.DPLAYERP[SCORE] == score);
		// "no" goes on playing
		key(SOFT_RIGHT);
		waitMessage(51);
		key(SOFT_RIGHT);
		waitScene(-3);
	}
}
