import static org.junit.Assert.*;

import org.junit.Test;

public class SurvivalTest extends Harness
{
	@Test
	public void survivalEndsAtDoorEightOnceEveryMonsterIsDown() throws Exception
	{
		startGame();
		choose(1);
		waitScene(7);
		pick(1);
		waitScene(8);
		key(SELECT);
		waitMessage(36);
		key(SOFT_LEFT);
		// Survival plays in scene -4.
		waitScene(-4);
		assertEquals(0, G._iLevel);
		// doors stop holding the camera as samurai fall, none of them opens
		final short[] last = door(8);
		clearWalkingTo(last[X] - 40, () -> G.m_sAllMonsterCount == 0);
		// In survival, doors 1 to 7 read 0 and stay shut.
		for (int id = 1; id < 8; id++)
			assertEquals(0, door(id)[16]);
		waitFor("door 8 open", () -> last[16] == 1);
		walkTo(last[X] + 12, 86);
		hold(UP, 4);
		// Text 12 ends survival at door 8.
		waitMessage(12);
		// the score (here points still pending from the last blows) goes to the high-score check
		G.DPLAYERP[PENDING_SCORE] = 30;
		key(SOFT_LEFT);
		waitScene(2);
		assertEquals(0, M._bWinner);
		assertFalse(hasStore("GAME"));
	}
}
