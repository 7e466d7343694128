/*
 * Brings down two samurai on the hub so door 1 opens while door 2 stays shut, and enters it. It
 * then clears that level and walks back through its door, checking that the game is on level 0,
 * the completed-level flag is set and the GAME record is saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DoorsTest extends Harness
{
	@Test
	public void hubDoorOpensAfterTwoSamuraiAndTheClearedLevelLeadsBackMarked() throws Exception
	{
		startGame();
		startGame(0, 0);
		invulnerable();
		final short[] first = door(1);
		assertEquals(-1, first[16]);
		fight("two samurai", () -> G.m_sMonsterCount >= 2);
		waitFor("door 1 open", () -> first[16] == 1);
		assertEquals(-1, door(2)[16]);
		enter(first, 50);
		assertEquals(1, G._iLevel);
		invulnerable();
		final short[] exit = door(1);
		fight("the level's monsters", () -> G.m_sAllMonsterCount == 0);
		walkTo(exit[X] - 60, 100);
		waitFor("the level's door open", () -> exit[16] == 1);
		enter(exit, 85);
		assertEquals(0, G._iLevel);
		assertEquals(1, G._bLevelCompleted);
		assertTrue(hasStore("GAME"));
		assertEquals(1, record("GAME")[3]);
	}
}
