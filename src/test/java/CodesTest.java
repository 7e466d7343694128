/*
 * Enters both play cheat codes in a story game and checks the invulnerability counter, the move to
 * level 9, the message shown and the boss's type.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CodesTest extends Harness
{
	@Test
	public void playCodesGiveInvulnerabilityAndTheBossLevel() throws Exception
	{
		startGame();
		startGame(0, 0);
		invulnerable();
		assertTrue(G.DPLAYERP[INVULNERABLE] > 30000);
		toTheBossLevel();
		assertEquals(9, G._iLevel);
		assertEquals(82, S.SysMsgText[0]);
		// the boss is the hero not being played
		assertEquals(1, G.DBOSS[TYPE]);
	}
}
