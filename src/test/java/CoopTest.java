import static org.junit.Assert.*;

import org.junit.Test;

public class CoopTest extends Harness
{
	@Test
	public void partnerFightsBesideIsPulledBackAndMovesOnToTheBoss() throws Exception
	{
		startGame();
		nextLap();
		nextLap();
		choose(1);
		waitScene(7);
		pick(3);
		waitScene(8);
		// Type 3 is only offered after two laps, and it lists four heroes.
		assertEquals(4, ((byte[]) field(M.class, "arrSELData")).length);
		key(SELECT);
		waitMessage(73);
		final short[] partner = G.DPLAYERS;
		assertEquals(1, partner[TYPE]);
		assertEquals(1, partner[13]);
		assertEquals(90, partner[Y]);
		key(SOFT_LEFT);
		waitScene(-3);
		// left behind the camera, the partner is pulled to the player
		invulnerable();
		walkTo(300, 100);
		java.lang.reflect.Method move = G.class.getDeclaredMethod("setPlace", short[].class, int.class, int.class);
		move.setAccessible(true);
		// The arguments are offsets from the current place, so this puts the partner at x 10, far
		// behind the camera after the walk to x 300.
		move.invoke(null, partner, -partner[X] + 10, 0);
		waitFor("the partner pulled in", () -> Math.abs(partner[X] - G.DPLAYERP[X]) < 8);
		// The pull also makes the partner invulnerable for a while.
		assertTrue(partner[INVULNERABLE] > 0);
		// the partner goes on with the player; the boss is the hero not being played
		toTheBossLevel();
		assertEquals(9, G._iLevel);
		assertEquals(1, G.DPLAYERS[TYPE]);
		assertEquals(2, G.DBOSS[TYPE]);
		assertEquals(3, G.DBOSS[ALTITUDE]);
	}
}
