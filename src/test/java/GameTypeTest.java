/*
 * Checks how the lap shapes the selector scenes. On lap 0 there are two game types and two heroes;
 * after one unlocked lap there are three types, and versus offers one hero and then four
 * opponents. It also checks the game type and opponent that the picks store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTypeTest extends Harness
{
	@Test
	public void typesHeroesAndOpponentsFollowTheLap() throws Exception
	{
		startGame();
		choose(1);
		waitScene(7);
		assertEquals(2, ((byte[]) field(M.class, "arrSELData")).length);
		key(SELECT);
		waitScene(8);
		assertArrayEquals(new byte[] {12, 13}, (byte[]) field(M.class, "arrSELData"));
		key(SOFT_RIGHT);
		waitScene(7);
		key(SOFT_RIGHT);
		waitScene(0);
		// lap 1 opens versus, with the last hero and four opponents
		nextLap();
		choose(1);
		waitScene(7);
		// Type entries 26, 28 and 30 replace the two of lap 0.
		assertArrayEquals(new byte[] {26, 28, 30}, (byte[]) field(M.class, "arrSELData"));
		pick(2);
		waitScene(8);
		assertEquals(2, M.m_gameType);
		assertEquals(1, ((byte[]) field(M.class, "arrSELData")).length);
		key(SELECT);
		waitScene(9);
		assertArrayEquals(new byte[] {15, 16, 17, 13}, (byte[]) field(M.class, "arrSELData"));
		pick(1);
		waitMessage(52);
		assertEquals(4, M.m_gamePlayerS);
	}
}
