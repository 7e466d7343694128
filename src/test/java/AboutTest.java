import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest extends Harness
{
	@Test
	public void aboutCodeUnlocksTheNextLap() throws Exception
	{
		startGame();
		choose(5);
		waitScene(10);
		assertEquals(0, M.m_gameLap);
		// The same code nextLap sends; its message id is 87 plus the lap before it, so 87 here at
		// lap 0.
		keys(RIGHT, '1', '9', DOWN, SELECT, UP, '3');
		waitMessage(87);
		key(SOFT_LEFT);
		waitFor("lap stored", () -> hasStore("SETTINGS"));
		assertEquals(1, M.m_gameLap);
		assertEquals(1, record("SETTINGS")[1]);
		assertEquals(10, C.m_iSceneId);
		key(SOFT_RIGHT);
		waitScene(0);
		// a text set whose about text is 49 short lines, more than the first line table holds
		S.loadTextSet(1);
		choose(5);
		waitScene(10);
		// Slot [0][1] of the line table is taken as the about text's line count, 49 here.
		assertEquals(49, ((int[][]) field(M.class, "m_dataText"))[0][1]);
	}
}
