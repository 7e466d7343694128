/*
 * Walks a story game over the hub's objects: it hops a low obstacle, picks up heal, weapon, power
 * and shield, pushes and then rides the barrel, and walks into the pit. A daemon thread scans the
 * message list every 5 ms for the whole run and records which of texts 56 to 59 appear while they
 * are shown.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

public class ObjectsTest extends Harness
{
	@Test
	public void pickupsBarrelObstacleAndPit() throws Exception
	{
		startGame();
		startGame(0, 0);
		invulnerable();
		final short[] hero = G.DPLAYERP;
		final Set<Integer> texts = new HashSet<Integer>();
		final Thread watch = new Thread(() -> {
			while (true)
			{
				for (int i = 0; i < G.MESSAGES.size(); i++)
				{
					try
					{
						byte[] text = (byte[]) ((Vector) G.MESSAGES.elementAt(i)).elementAt(1);
						for (int id = 56; id <= 59; id++)
							if (text.length >= S.getText(id).length && new String(text, 0, S.getText(id).length).equals(new String(S.getText(id))))
								texts.add(id);
					}
					catch (Exception e) {}
				}
				try { Thread.sleep(5); } catch (InterruptedException e) { return; }
			}
		});
		watch.setDaemon(true);
		watch.start();
		// a low obstacle is hopped
		walkTo(40, 100);
		walkTo(40, 120);
		final Set<Integer> hop = during(RIGHT, 45, () -> hero[PHASE] * 1000 + hero[ALTITUDE]);
		assertTrue(hop.toString(), hop.stream().anyMatch(v -> v % 1000 > 0));
		assertTrue(hero[X] > 100);
		// heal, weapon, power and shield along the bottom row
		hero[HP] = 50;
		walkTo(30, 130);
		walkTo(150, 130);
		// 50 set before the walk plus the heal gives 70.
		assertEquals(70, hero[HP]);
		assertEquals(1, hero[HAS_WEAPON]);
		assertTrue(hero[19] > 0);
		assertTrue(hero[INVULNERABLE] <= 200);
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(56, 57, 58, 59)), texts);
		key(SOFT_LEFT);
		// With a weapon now held, the second press goes on to mode 2 instead of back to fists.
		key(SOFT_LEFT);
		assertEquals(2, hero[ATTACK_MODE]);
		// the barrel is pushed, then ridden
		short[] barrel = null;
		for (Object o : G.OBJECTS)
			if (((short[]) o)[TYPE] == 10)
				barrel = (short[]) o;
		final int bx = barrel[X];
		walkTo(150, 100);
		for (int i = 0; i < 50 && hero[Y] != barrel[Y]; i++)
			hold(hero[Y] < barrel[Y] ? DOWN : UP, 1);
		hold(RIGHT, 20);
		assertTrue(barrel[X] > bx);
		walkTo(barrel[X] - 50, 100);
		hold(RIGHT, 3);
		// Packs link*1000 plus slot 35; a ride shows link 10 with slot 35 above zero.
		final Set<Integer> ride = during('3', 2, () -> hero[LINK] * 1000 + hero[35]);
		assertTrue(ride.stream().anyMatch(v -> v / 1000 == 10 && v % 1000 > 0));
		// a walker over a pit falls
		walkTo(hero[X] < 200 ? 200 : hero[X], 136);
		hold(RIGHT, 30);
		assertEquals(0, hero[HP] > 0 ? 1 : 0);
		waitMessage(91);
	}
}
