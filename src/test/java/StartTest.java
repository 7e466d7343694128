/*
 * Checks that start-up reaches the main menu with its initialization counter at 15 and its images,
 * texts, fonts, key table and buffer loaded, and that right moves the carousel by one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Harness
{
	@Test
	public void startReachesMainMenuWithEverythingLoaded() throws Exception
	{
		startGame();
		assertEquals(15, C.m_iInitialized);
		assertEquals(0, C.m_iSceneId);
		assertTrue(M.getInstance() != null);
		assertEquals(135, S.DEF_SIFRAME_IMAGE_ID.length);
		assertNotNull(S._bItems);
		assertNotNull(S._bScr);
		assertNotNull(S.getText(102));
		assertEquals(-6, C.KEYS[0]);
		assertTrue(S.textHeight(0) > 0 && S.textHeight(1) > 0);
		assertNotNull(S.getImage(S.ID_BUFFER));
		// the carousel moves with right
		final byte before = S.m_arrDepth[0];
		key(RIGHT);
		assertEquals(before + 1, S.m_arrDepth[0]);
	}
}
