/*
 * Opens help, moves between its three topics and scrolls a page that is longer than its box down
 * and back up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest extends Harness
{
	@Test
	public void threeTopicsBrowseAndPagesScroll() throws Exception
	{
		startGame();
		choose(4);
		waitScene(6);
		assertEquals(0, selected());
		key(RIGHT);
		assertEquals(1, selected());
		Thread.sleep(600);
		final int[][] pages = (int[][]) field(M.class, "m_dataText");
		assertEquals(3, pages.length);
		assertEquals(38, pages[1][0]);
		assertTrue("the page is longer than its box", pages[1][10] > 0);
		key(DOWN);
		Thread.sleep(300);
		assertTrue(pages[1][9] > 0);
		key(UP);
		Thread.sleep(300);
		// Going back up returns the page's slot 9 to exactly zero.
		assertEquals(0, pages[1][9]);
		// Two lefts from topic 1 land on topic 2 by wrapping past topic 0.
		key(LEFT);
		key(LEFT);
		assertEquals(2, selected());
		key(SOFT_RIGHT);
		waitScene(0);
	}
}
