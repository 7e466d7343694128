import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends Harness
{
	@Test
	public void soundOffIsStoredAndPreselected() throws Exception
	{
		startGame();
		// the menu's intro sound, played on its first frame, would hold off the sounds below
		waitFor("the intro sound", () -> !M.getInstance()._playIntro);
		assertTrue(S.getSoundOn());
		// the host has no audio line: players that only keep their state stand in for the sounds
		final int[] states = new int[7], starts = new int[7];
		final Player[] sounds = (Player[]) field(S.class, "SOUNDS");
		for (int i = 0; i < sounds.length; i++)
		{
			final int id = i;
			states[id] = Player.PREFETCHED;
			sounds[id] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
				if (method.getName().equals("start"))
				{
					states[id] = Player.STARTED;
					starts[id]++;
				}
				else if (method.getName().equals("stop"))
					states[id] = Player.PREFETCHED;
				// getState reports the tracked state and setMediaTime gets 0; other calls return
				// null, which only void methods may do.
				return method.getName().equals("getState") ? (Object) states[id] : method.getName().equals("setMediaTime") ? (Object) 0L : null;
			});
		}
		choose(3);
		waitScene(3);
		// Player 3 is the sound of a menu move.
		assertTrue("a menu move plays its sound", starts[3] > 0);
		choose(8);
		waitScene(5);
		// Item 12 is sound on and item 13 sound off.
		assertEquals(12, S.m_arrDepth[6]);
		choose(13);
		waitScene(3);
		assertFalse(S.getSoundOn());
		for (int state : states)
			assertNotEquals("turning sound off stops the playing sound", Player.STARTED, state);
		waitFor("settings stored", () -> hasStore("SETTINGS"));
		// Byte 3 of SETTINGS is the sound flag, 0 for off.
		assertEquals(0, record("SETTINGS")[3]);
		choose(8);
		waitScene(5);
		assertEquals(13, S.m_arrDepth[6]);
	}
}
