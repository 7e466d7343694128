import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest extends Harness
{
	@Test
	public void threeSetsDeleteSixLettersAndTheStoredRowIsMarked() throws Exception
	{
		startGame();
		startGame(0, 1);
		scoreAndFall();
		key(SOFT_RIGHT);
		waitScene(2);
		// The upper-case, lower-case and digit sets are texts 4, 5 and 1.
		final byte[] upper = S.getText(4), lower = S.getText(5), digits = S.getText(1);
		key(SELECT);
		key(RIGHT);
		key(SELECT);
		// '#' moves on to the next set; the cursor keeps its column, so the next letter is
		// lower[1].
		key('#');
		key(SELECT);
		// the cursor on a lower-case letter that is a padding cell of the digits goes back to "0"
		key(DOWN);
		key('#');
		key(SELECT);
		final byte[] name = (byte[]) field(M.class, "m_sName");
		assertEquals(digits[0], name[3]);
		// "^" sits in the last cell of the digits: left wraps to the last column, up to the last row
		key(LEFT);
		key(UP);
		key(SELECT);
		key(DOWN);
		for (int i = 0; i < 5; i++)
			key(SELECT);
		// Slot 7 counts the letters entered; the name holds six.
		assertEquals(6, ((short[]) field(M.class, "_sChgName"))[7]);
		assertEquals(upper[0], name[0]);
		assertEquals(upper[1], name[1]);
		assertEquals(lower[1], name[2]);
		key(SOFT_RIGHT);
		waitScene(1);
		assertEquals(0, M._bWinner);
		assertEquals(G._sScore, M.TopScores[0]);
		assertEquals(0, M.TopScores[1]);
		final byte[] table = record("HIGHSCORES");
		// Byte 1 is the name length.
		assertEquals(6, table[1]);
		assertArrayEquals(new byte[] {upper[0], upper[1], lower[1]}, java.util.Arrays.copyOfRange(table, 2, 5));
		assertArrayEquals(new byte[] {digits[8], digits[8], digits[8]}, java.util.Arrays.copyOfRange(table, 5, 8));
		// The score follows the six letters; a score this small fits in the second score byte,
		// byte 9.
		assertEquals(G._sScore, table[8 + 1]);
	}
}
