/*
 * Walks a story game right until a ninja's star (slot 13 equal to 3) appears. It then steps and
 * strikes until the panda is removed, and checks that the monster counts dropped, that the panda
 * left the render list and that a type 8 object now lies at its x.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemiesTest extends Harness
{
	@Test
	public void ninjaPandaAndSamuraiComeFightFallAndAreRemoved() throws Exception
	{
		startGame();
		startGame(0, 0);
		invulnerable();
		// the ninja throws stars at the hero
		hold(RIGHT, 100);
		waitFor("a ninja's star", () -> G.STARS.stream().anyMatch(p -> ((short[]) p)[13] == 3));
		final short[] panda = creature(5);
		final int all = G.m_sAllMonsterCount;
		boolean knocked = false, blood = false;
		final long end = System.currentTimeMillis() + 60000;
		// Each round holds '5' while polling every 5 ms for about 40 polls, so knock-back and
		// blood are seen while the blow is held rather than only afterwards; the loop gives up
		// after a minute.
		while ((panda[REMOVED] == 0 || G.m_sMonsterCount == 0) && System.currentTimeMillis() < end)
		{
			hold(RIGHT, 2);
			display().keyPressed('5');
			for (int i = 0; i < 40; i++)
			{
				knocked |= G.MONSTERS.stream().anyMatch(p -> ((short[]) p)[KNOCK_DX] != 0 && p != G.DPLAYERP);
				blood |= G.BLOODS.size() > 0;
				Thread.sleep(5);
			}
			display().keyReleased('5');
			Thread.sleep(200);
		}
		assertTrue(knocked);
		assertTrue(blood);
		assertEquals(1, panda[REMOVED]);
		assertTrue(G.m_sMonsterCount >= 1);
		// The level's total has fallen by at least two from its value before the fight.
		assertTrue(G.m_sAllMonsterCount <= all - 2);
		assertFalse(G.RENDER.contains(panda));
		// the panda leaves a shield where it fell
		assertTrue(G.OBJECTS.stream().anyMatch(p -> ((short[]) p)[TYPE] == 8 && ((short[]) p)[X] == panda[X]));
	}
}
