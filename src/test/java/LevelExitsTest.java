import static org.junit.Assert.*;

import org.junit.Test;

public class LevelExitsTest extends Harness
{
	@Test
	public void rightEdgeLeavesAKindTwoLevelAndDoorEightLeadsOnToTheBoss() throws Exception
	{
		startGame();
		startGame(0, 0);
		invulnerable();
		// six samurai fall: door 3 opens
		final short[] third = door(3);
		// Clearing up to just past door 3 brings down the six samurai it needs.
		clearWalkingTo(third[X] + 60, () -> G.m_sMonsterCount >= 6);
		waitFor("door 3 open", () -> third[16] == 1);
		enter(third, 50);
		assertEquals(3, G._iLevel);
		invulnerable();
		// 85 is the message on the way back to the hub.
		leaveAtTheRightEdge(85);
		assertEquals(0, G._iLevel);
		// Finishing level 3 sets bit 2, so the mask is 4.
		assertEquals(4, G._bLevelCompleted);
		key(SOFT_LEFT);
		waitScene(-3);
		// all seven finished and the hub cleared: door 8 opens and leads to level 8, then 9
		G._bLevelCompleted = 127;
		invulnerable();
		final short[] last = door(8);
		clearWalkingTo(last[X] - 40, () -> G.m_sAllMonsterCount == 0);
		waitFor("door 8 open", () -> last[16] == 1);
		// Door 7 is not reopened on its own; it reads 0 while door 8 opens.
		assertEquals(0, door(7)[16]);
		enter(last, 50);
		assertEquals(8, G._iLevel);
		invulnerable();
		leaveAtTheRightEdge(50);
		assertEquals(9, G._iLevel);
	}

	/** Clears the level and walks out at its right edge: the message, then the next level's intro. */
	private static void leaveAtTheRightEdge(int message) throws Exception
	{
		// Stops 30 px short of the field's right edge; holding right then walks out.
		clearWalkingTo(G.FIELDMAX[0] - 30, () -> G.m_sAllMonsterCount == 0);
		hold(RIGHT, 20);
		waitMessage(message);
		key(SOFT_LEFT);
		waitIntro();
	}
}
