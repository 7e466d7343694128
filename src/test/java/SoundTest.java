import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest extends Harness
{
	@Test
	public void soundOffIsStoredAndPreselected() throws Exception
	{
		startGame();
		assertTrue(S.getSoundOn());
		choose(3);
		waitScene(3);
		choose(8);
		waitScene(5);
		assertEquals(12, S.m_arrDeep[6]);
		choose(13);
		waitScene(3);
		assertFalse(S.getSoundOn());
		waitFor("settings stored", () -> hasStore("SETTINGS"));
		assertEquals(0, record("SETTINGS")[3]);
		choose(8);
		waitScene(5);
		assertEquals(13, S.m_arrDeep[6]);
	}
}
