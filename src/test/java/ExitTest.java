/*
 * The right soft key on the main menu shows message 52, ends the MIDlet and leaves a SETTINGS
 * store behind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends Harness
{
	@Test
	public void rightSoftKeyOnTheMainMenuWaitsStoresSettingsAndEnds() throws Exception
	{
		startGame();
		assertFalse(hasStore("SETTINGS"));
		key(SOFT_RIGHT);
		waitMessage(52);
		waitFor("the MIDlet destroyed", () -> Midlet._bTerminated);
		assertTrue(hasStore("SETTINGS"));
	}
}
