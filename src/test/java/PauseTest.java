/*
 * Switching the display to a form and back during play opens message 92, and the left soft key
 * resumes play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends Harness
{
	@Test
	public void hidingTheCanvasDuringPlayShowsThePause() throws Exception
	{
		startGame();
		startGame(0, 0);
		display().setCurrent(new Form("elsewhere"));
		display().setCurrent(C.getInstance());
		waitMessage(92);
		key(SOFT_LEFT);
		waitScene(-3);
	}
}
