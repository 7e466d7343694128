/*
 * Drives a story game to the boss level, strikes until the boss record is removed or a message box
 * opens, then checks that the lap advanced, was stored and that no saved game is left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest extends Harness
{
	@Test
	public void beatingTheBossEndsTheGameAndAdvancesTheLap() throws Exception
	{
		startGame();
		startGame(0, 0);
		invulnerable();
		toTheBossLevel();
		key(SOFT_LEFT);
		waitScene(-3);
		invulnerable();
		final short[] boss = G.DBOSS;
		fight("the boss", () -> boss[REMOVED] == 1 || S._SysMsgSender != null);
		waitMessage(87);
		assertEquals(1, M.m_gameLap);
		assertEquals(1, record("SETTINGS")[1]);
		key(SOFT_LEFT);
		waitFor("the menu or name entry", () -> C.m_iSceneId >= 0);
		assertFalse(hasStore("GAME"));
	}
}
