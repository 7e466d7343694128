/*
 * Checks the hero's basic controls in a story game: the back row stops the walk up, walking left
 * and right moves x, each number key shows its phase, and the left soft key switches to stars and
 * back. Each during() probe packs phase and altitude as phase*1000+altitude. standing() waits
 * between moves so that one action's phase does not carry into the next sample.
 */
import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

public class MoveFightTest extends Harness
{
	@Test
	public void walkJumpBlowsBlockDuckAndStars() throws Exception
	{
		startGame();
		startGame(0, 0);
		invulnerable();
		final short[] hero = G.DPLAYERP;
		// walls of the back row stop the walk up
		hold(UP, 30);
		final int top = hero[Y];
		assertTrue(top >= 82 && top < 90);
		hold(DOWN, 5);
		assertTrue(hero[Y] > top);
		int x = hero[X];
		hold(RIGHT, 10);
		assertTrue(hero[X] > x);
		x = hero[X];
		hold(LEFT, 5);
		assertTrue(hero[X] < x);
		final Set<Integer> jump = during('3', 3, () -> hero[PHASE] * 1000 + hero[ALTITUDE]);
		// A jump shows as phase 17 with altitude over 20; for example 17025 gives 17 and 25.
		assertTrue(jump.toString(), jump.stream().anyMatch(v -> v / 1000 == 17 && v % 1000 > 20));
		standing();
		assertTrue(during('1', 3, () -> hero[PHASE]).contains(11));
		standing();
		assertTrue(during('5', 3, () -> hero[PHASE]).containsAll(java.util.Arrays.asList(15, 9)));
		standing();
		assertTrue(during('9', 3, () -> hero[PHASE]).contains(12));
		standing();
		assertTrue(during('7', 10, () -> hero[PHASE]).contains(19));
		standing();
		assertTrue(during('0', 10, () -> hero[PHASE]).contains(18));
		standing();
		// the left soft key: stars, then (no weapon yet) back to fists
		key(SOFT_LEFT);
		assertEquals(1, hero[ATTACK_MODE]);
		standing();
		final Set<Integer> stars = during('1', 3, () -> G.STARS.size());
		assertTrue(stars.contains(1));
		key(SOFT_LEFT);
		assertEquals(0, hero[ATTACK_MODE]);
	}

	private static void standing() throws Exception
	{
		waitFor("the hero standing", () -> G.DPLAYERP[PHASE] == 0 && G.DPLAYERP[ALTITUDE] == 0);
	}
}
