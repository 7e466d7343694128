/*
 * Picks a difficulty in the settings menu and checks that it lands in the field and in byte 0 of
 * the SETTINGS record, and that loadSettings reads it back once the field is cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DifficultyTest extends Harness
{
	@Test
	public void chosenDifficultyIsStoredPreselectedAndReadBack() throws Exception
	{
		startGame();
		choose(3);
		waitScene(3);
		choose(7);
		waitScene(4);
		// normal is preselected
		assertEquals(10, S.m_arrDepth[6]);
		key(RIGHT);
		key(SELECT);
		waitScene(3);
		assertEquals(2, M._iDifficulty);
		waitFor("settings stored", () -> hasStore("SETTINGS"));
		byte[] settings = record("SETTINGS");
		assertEquals(2, settings[0]);
		// preselected on return
		choose(7);
		waitScene(4);
		// Item 11 is preselected now, against 10 before, matching the stored difficulty 2.
		assertEquals(11, S.m_arrDepth[6]);
		key(SOFT_RIGHT);
		waitScene(3);
		key(SOFT_RIGHT);
		waitScene(0);
		// read at the next start
		M._iDifficulty = 0;
		M.loadSettings();
		assertEquals(2, M._iDifficulty);
	}
}
