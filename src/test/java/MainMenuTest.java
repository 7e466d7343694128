import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends Harness
{
	@Test
	public void carouselWrapsOverTheTopItemsWithoutContinueWhenNoGameIsSaved() throws Exception
	{
		startGame();
		assertFalse(hasStore("GAME"));
		// "continue" (item 0) is left out: the carousel runs over items 1..6, starting at 1
		assertEquals(1, S.m_arrDepth[0]);
		// Slots 1 and 2 hold the carousel's first and last items.
		assertEquals(1, S.m_arrDepth[1]);
		assertEquals(6, S.m_arrDepth[2]);
		// Left from item 1 wraps round to item 6.
		key(LEFT);
		assertEquals(6, S.m_arrDepth[0]);
		key(RIGHT);
		key(RIGHT);
		assertEquals(2, S.m_arrDepth[0]);
		key(SELECT);
		waitScene(1);
		key(SOFT_RIGHT);
		waitScene(0);
	}
}
