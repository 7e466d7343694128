/*
 * Opens the empty high-score table and scrolls past its end to check that the top row clamps at
 * ten minus the visible rows. It then stores the table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoresTest extends Harness
{
	@Test
	public void defaultTableScrollsAndClears() throws Exception
	{
		startGame();
		choose(2);
		waitScene(1);
		final short[] view = (short[]) field(M.class, "_sHghScores");
		assertTrue("fewer rows than scores are shown", view[0] < 10);
		for (int i = 0; i < 10; i++)
			assertEquals(0, M.TopScores[i]);
		for (int i = 0; i < 12; i++)
			key(DOWN);
		// Twelve downs overshoot, yet the top row stops at 10 minus the rows shown; one up then
		// takes it back by one.
		assertEquals(10 - view[0], view[2]);
		key(UP);
		assertEquals(9 - view[0], view[2]);
		assertFalse(hasStore("HIGHSCORES"));
		key(SOFT_LEFT);
		waitFor("table stored", () -> hasStore("HIGHSCORES"));
		final byte[] name = S.getText(49);
		final byte[] table = record("HIGHSCORES");
		// Ten rows, each the default name (text 49) plus four bytes, with byte 1 holding the
		// name's length.
		assertEquals(10 * (4 + name.length), table.length);
		assertEquals(name.length, table[1]);
		assertEquals(1, C.m_iSceneId);
		key(SOFT_RIGHT);
		waitScene(0);
	}
}
