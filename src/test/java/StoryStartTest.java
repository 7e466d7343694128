/*
 * Starts a story game with the second hero and checks the hub's start: level 0, the hero's type,
 * hit points and x, sixteen type 3 monsters, eight doors and the hero in the render list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryStartTest extends Harness
{
	@Test
	public void storyGameStartsOnTheHubWithThePanel() throws Exception
	{
		startGame();
		startGame(0, 1);
		assertEquals(-3, C.m_iSceneId);
		assertEquals(0, G._iLevel);
		assertEquals(1, G.DPLAYERP[TYPE]);
		assertEquals(80, G.DPLAYERP[HP]);
		assertEquals(30, G.DPLAYERP[X]);
		assertEquals(16, count(3));
		assertEquals(8, G.m_sDoorsCount);
		assertNotNull(S.getImage(8));
		// the hero's frame, the panel and the weapon icon are drawn
		assertTrue(G.RENDER.contains(G.DPLAYERP));
	}

	private static int count(int type)
	{
		int n = 0;
		for (int i = 0; i < G.MONSTERS.size(); i++)
			n += ((short[]) G.MONSTERS.elementAt(i))[TYPE] == type ? 1 : 0;
		return n;
	}
}
