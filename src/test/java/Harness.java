import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator without a window, as org.microemu.app.Headless does
 * (record stores in memory, the game's classes on the system class loader), sends keys the way
 * the host does and reads the game's state.
 */
public abstract class Harness
{
	/**
	 * Key codes as the canvas receives them; digit keys and '#' are sent as their characters.
	 */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	protected static void startGame() throws Exception
	{
		Headless.main(new String[] {"--usesystemclassloader", "Midlet"});
		// Also waits for no query scene and no message box, so the first key reaches the menu.
		waitFor("main menu", () -> C.m_iSceneId == 0 && C.m_iQuerySceneId == -1 && S._SysMsgSender == null);
	}

	protected static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses a key, holds it for a few frames and lets it go. */
	protected static void key(int code) throws Exception
	{
		// Four frames, 160 ms in all.
		hold(code, 4);
	}

	protected static void hold(int code, int frames) throws Exception
	{
		display().keyPressed(code);
		// One frame is taken as 40 ms.
		Thread.sleep(40L * frames);
		display().keyReleased(code);
		// Each key waits for the menu animation to finish, so the next key starts from a settled
		// menu.
		waitFor("the menu animation", () -> S.m_iMenuFrameCounter == 0);
		Thread.sleep(120);
	}

	protected static void keys(int... codes) throws Exception
	{
		for (int code : codes)
			key(code);
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		// Twenty seconds, after which the failure names the scene the game is stuck on.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (scene " + C.m_iSceneId + ")");
			Thread.sleep(20);
		}
	}

	/** Waits for the scene, with no message box left open. */
	protected static void waitScene(int scene) throws Exception
	{
		waitFor("scene " + scene, () -> C.m_iSceneId == scene && C.m_iQuerySceneId == -1 && S._SysMsgSender == null);
		// A short pause lets the new scene finish entering before the next key.
		Thread.sleep(200);
	}

	/** Waits for a message box showing the text id. */
	protected static void waitMessage(int textId) throws Exception
	{
		// SysMsgBox[7] at 5 or more is taken as the box being fully open.
		waitFor("message " + textId, () -> S._SysMsgSender != null && S.SysMsgText != null && S.SysMsgText[0] == textId && S.SysMsgBox[7] >= 5);
	}

	/** Waits for the open intro message of a level being loaded (scene -2). */
	protected static void waitIntro() throws Exception
	{
		waitFor("the level intro", () -> C.m_iSceneId == -2 && S._SysMsgSender != null && S.SysMsgBox[7] >= 5);
	}

	protected static boolean hasStore(String name)
	{
		String[] names = RecordStore.listRecordStores();
		if (names != null)
			for (String n : names)
				if (n.equals(name))
					return true;
		return false;
	}

	/** Moves the selection of the current menu depth to the item, then selects it. */
	protected static void choose(int item) throws Exception
	{
		final int depth = S.m_sDepth;
		while (S.m_arrDepth[depth * 3] != item)
			key(RIGHT);
		key(SELECT);
	}

	/** Moves a selector scene (6..9) to the entry, then selects it. */
	protected static void pick(int entry) throws Exception
	{
		while (selected() != entry)
			key(RIGHT);
		key(SELECT);
	}

	protected static int selected() throws Exception
	{
		// SEL_ITEM keeps one selection per selector scene, indexed by scene id minus 6.
		return ((byte[]) field(M.class, "SEL_ITEM"))[C.m_iSceneId - 6];
	}

	/** Reads a private static field of the game. */
	protected static Object field(Class<?> owner, String name) throws Exception
	{
		java.lang.reflect.Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	protected static byte[] record(String store) throws Exception
	{
		// false: the store must already exist, otherwise openRecordStore throws.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try
		{
			// Record ids start at 1; the game keeps each store in that first record.
			return rs.getRecord(1);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	// slots of a creature record in G
	protected static final int X = 0, Y = 1, ALTITUDE = 2, TYPE = 8, REMOVED = 12, PHASE = 14, HP = 20, SCORE = 21,
		PENDING_SCORE = 22, HAS_WEAPON = 31, KNOCK_DX = 33, LINK = 37, ATTACK_MODE = 42, INVULNERABLE = 44;

	/** From the main menu: game type, hero, the wait message and the level intro, then play. */
	protected static void startGame(int type, int hero) throws Exception
	{
		choose(1);
		waitScene(7);
		pick(type);
		waitScene(8);
		pick(hero);
		waitIntro();
		key(SOFT_LEFT);
		// Play scenes are -3 and below: -4 in survival, -5 in versus.
		waitFor("play", () -> C.m_iSceneId <= -3 && C.m_iQuerySceneId == -1 && S._SysMsgSender == null);
	}

	/** Presses a key and collects every value the probe takes while it is held and just after. */
	protected static java.util.Set<Integer> during(int code, int frames, java.util.function.IntSupplier probe) throws Exception
	{
		// A sorted set, so a failure message lists the values in order.
		final java.util.Set<Integer> seen = new java.util.TreeSet<Integer>();
		display().keyPressed(code);
		final long release = System.currentTimeMillis() + 40L * frames;
		while (System.currentTimeMillis() < release)
		{
			seen.add(probe.getAsInt());
			// Sampled every 4 ms so that phases lasting only a frame or two are caught.
			Thread.sleep(4);
		}
		display().keyReleased(code);
		// Sampling goes on for 500 ms after the release, catching the phases that follow the key.
		final long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end)
		{
			seen.add(probe.getAsInt());
			Thread.sleep(4);
		}
		return seen;
	}

	/** The first creature of the type in the level, or null. */
	protected static short[] creature(int type)
	{
		for (int i = 0; i < G.MONSTERS.size(); i++)
		{
			short[] p = (short[]) G.MONSTERS.elementAt(i);
			// Removed creatures stay in the list, so they are skipped.
			if (p[TYPE] == type && p[REMOVED] == 0)
				return p;
		}
		return null;
	}

	/** The C.updateCheat code that makes the hero invulnerable. */
	protected static void invulnerable() throws Exception
	{
		keys(LEFT, RIGHT, RIGHT, RIGHT, '3', DOWN, UP, SELECT);
		waitMessage(93);
		key(SOFT_LEFT);
		waitFor("play", () -> S._SysMsgSender == null);
	}

	/** The C.updateCheat code that leads on to the boss level: its message, then its intro. */
	protected static void toTheBossLevel() throws Exception
	{
		keys(LEFT, RIGHT, DOWN, RIGHT, UP, RIGHT, '3', '3');
		waitMessage(94);
		key(SOFT_LEFT);
		waitIntro();
	}

	/** Walks the hero a step at a time until it stands near (x, y). */
	protected static void walkTo(int x, int y) throws Exception
	{
		final short[] hero = G.DPLAYERP;
		final long end = System.currentTimeMillis() + 30000;
		// Within 2 px on both axes counts as arrived.
		while (Math.abs(hero[X] - x) > 2 || Math.abs(hero[Y] - y) > 2)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("hero stuck at " + hero[X] + "," + hero[Y] + " on the way to " + x + "," + y);
			final int dx = x - hero[X], dy = y - hero[Y];
			// The vertical gap is closed first, then the horizontal one.
			final int d = Math.abs(dy) > 2 ? dy : dx;
			// Holds one frame per 3 px left, between 2 and 25 frames: 90 px away gives 25, 12 px
			// gives 4.
			hold(Math.abs(dy) > 2 ? (dy < 0 ? UP : DOWN) : (dx < 0 ? LEFT : RIGHT), Math.max(2, Math.min(25, Math.abs(d) / 3)));
		}
	}

	/** Steps right and strikes until the condition holds. */
	protected static void fight(String what, BooleanSupplier done) throws Exception
	{
		final long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("fought too long for " + what);
			hold(RIGHT, 2);
			hold('5', 4);
		}
	}

	/** Picks up the hub's weapon (6 points) and walks into the hub's pit: the fall asks retry. */
	protected static void scoreAndFall() throws Exception
	{
		// Reaches the bottom row first, then walks along it over the weapon.
		walkTo(60, 130);
		walkTo(80, 130);
		waitFor("the weapon", () -> G.DPLAYERP[HAS_WEAPON] == 1);
		fallIntoThePit();
	}

	/** Walks into the hub's pit: the fall asks retry. */
	protected static void fallIntoThePit() throws Exception
	{
		walkTo(230, 136);
		// Holding right carries the hero over the pit's edge.
		hold(RIGHT, 20);
		waitMessage(91);
	}

	protected static short[] door(int id)
	{
		// Type 12 is a door; slot 14 is its id.
		for (Object o : G.OBJECTS)
			if (((short[]) o)[TYPE] == 12 && ((short[]) o)[14] == id)
				return (short[]) o;
		return null;
	}

	protected static void enter(short[] door, int message) throws Exception
	{
		// Stands just right of the door's x on the back row before pressing up.
		walkTo(door[X] + 12, 86);
		hold(UP, 4);
		waitMessage(message);
		key(SOFT_LEFT);
		waitIntro();
		key(SOFT_LEFT);
		waitScene(-3);
	}

	/** Kills every monster of the level by walking right past them with their hit points gone. */
	protected static void clearWalkingTo(int x, java.util.function.BooleanSupplier cleared) throws Exception
	{
		// The hero is in the monster list too and keeps its hit points.
		for (Object o : G.MONSTERS)
			if (o != G.DPLAYERP)
				((short[]) o)[HP] = 0;
		walkTo(x, 100);
		waitFor("the monsters down", cleared);
	}

	/** The about-screen code: unlocks the next lap, back on the main menu. */
	protected static void nextLap() throws Exception
	{
		choose(5);
		waitScene(10);
		keys(RIGHT, '1', '9', DOWN, SELECT, UP, '3');
		// The message id is 87 plus the lap before the code.
		waitMessage(87 + M.m_gameLap);
		key(SOFT_LEFT);
		waitScene(10);
		key(SOFT_RIGHT);
		waitScene(0);
	}
}
