/*
 * Runs the game's play scene. readMap and loadLevel build a level from a tile map and a list of
 * creatures and objects. Each frame, update steps every creature's phase machine and AI, moves it
 * against the map, and resolves hits, pickups, barrels and doors. fixCamera and fixGSRender then
 * scroll a cyclic tile buffer that render draws under the creatures and the status display.
 * Creatures and objects are short[] records addressed by the slot constants and kept in vectors
 * sorted by X, so setRange can limit each pass to an index window around the player. update must
 * run before render, because it clears and refills RENDER in depth order and moves the camera that
 * render reads; Load, Save and Reset carry the shared static state between levels and a record
 * store named GAME.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance exists, made lazily by getInstance. Almost all state is static, so the static
 * helpers and the instance methods update, render, init, uninit and execAction all work on the
 * same level.
 */
public class G
extends S
{
	// slots of a hero / object record (short[C_ARGS])
	protected final static int X = 0;
	protected final static int Y = 1;
	protected final static int ALTITUDE = 2;
	protected final static int MIRROR = 3;
	protected final static int RECT_X = 4;
	protected final static int RECT_Y = 5;
	protected final static int TYPE = 8;
	protected final static int NEED_RENDER = 9;
	protected final static int ACTIVE = 10;
	protected final static int TOUCHABLE = 11;
	protected final static int REMOVED = 12;
	protected final static int GROUP = 13;
	protected final static int PHASE = 14;
	/**
	 * Object records reuse slot 14 as their id and slot 16 as DOOR_STATE, the same slots creatures
	 * use for PHASE and ANIMATION_PHASE; which meaning applies follows from the record's TYPE.
	 */
	protected final static int OBJECT_ID = 14;
	protected final static int NEXT_PHASE = 15;
	protected final static int ANIMATION_PHASE = 16;
	protected final static int DOOR_STATE = 16;
	protected final static int ATTACK_DELAY = 17;
	protected final static int THROW_DELAY = 18;
	protected final static int POWER_TIME = 19;
	protected final static int HP = 20;
	protected final static int SCORE = 21;
	protected final static int PENDING_SCORE = 22;
	protected final static int PUSH_SPEED_X = 23;
	protected final static int PUSH_SPEED_Y = 24;
	protected final static int IS_UP = 25;
	protected final static int IS_DOWN = 26;
	protected final static int IS_LEFT = 27;
	protected final static int IS_RIGHT = 28;
	protected final static int IS_BLOCK = 29;
	protected final static int IS_DUCK = 30;
	protected final static int HAS_WEAPON = 31;
	protected final static int HIT_DONE = 32;
	protected final static int KNOCK_DX = 33;
	protected final static int FALL_OUT = 34;
	protected final static int LAND_ALTITUDE = 35;
	protected final static int JUMP_SPEED = 36;
	protected final static int LINK = 37;
	protected final static int AIRBORNE = 38;
	protected final static int MOVEABLE = 39;
	protected final static int PLACE_STATE = 40;
	protected final static int ENTERING = 41;
	protected final static int ATTACK_MODE = 42;
	protected final static int INDEX = 43;
	protected final static int INVULNERABLE = 44;
	protected final static int MAX_HP = 45;
	/**
	 * Length of every record. Slots 6 and 7 hold the right and bottom of the box that starts at
	 * RECT_X and RECT_Y, and are reached as RECT_X + 2 and RECT_Y + 2.
	 */
	protected final static int C_ARGS = 46;

	private static G _instance = null;
	/**
	 * Takes values 0, 1 or 2 in hit and createPlayers; 1 leaves both damage and enemy HP
	 * unchanged.
	 */
	protected static short _iDifficulty = 0;
	/**
	 * Set to 10 on an attack-mode switch and counted down once per render to slide the mode icon.
	 */
	protected static short _sInfoFrames = 0;
	/**
	 * _sWinMo grows when DPLAYERP falls in a versus round and _sWinPl grows otherwise; either
	 * reaching 2 ends the match.
	 */
	protected static short _sWinPl = 0;
	protected static short _sWinMo = 0;
	protected static short _sRounds = 0;
	protected static short _sLastScore = 0;
	protected static short _sLastLife = 0;
	protected static short _sScore = 0;
	/**
	 * Bit n - 1 is set when level n is completed (execAction case 2); 127 means levels 1 to 7 are
	 * all done.
	 */
	protected static byte _bLevelCompleted = 0;
	protected static short _iLevel = 0;
	/**
	 * Level picked by a door or an exit for the next Load, -1 when none; execAction case 2 loads
	 * and saves only when it is set.
	 */
	protected static short m_iQueryLevelId = -1;
	/**
	 * Entries 0 and 1 hold the camera's tile column and row at the last buffer update; entries 2
	 * and 3 hold the ring slot where the leftmost column and the top row now sit.
	 */
	protected static byte[] m_iTA = new byte[4];
	/**
	 * Entries 0 to 11 give the map column held by each buffer column slot, entries 12 to 21 the
	 * map row held by each buffer row slot.
	 */
	protected static byte[] m_iTS = new byte[22];

	// per level: gallery image offset, level kind
	protected static byte[] LEVEL =
	{
		0, 0, 0, 1, 0, 1, 0, 2,
		0, 1, 0, 2, 0, 1, 0, 1,
		0, 2, 0, 1, 0, 1, 0, 1,
		0, 1
	};

	/**
	 * Rank of each phase 0 to 22 for setPhase. A queued phase is replaced only by one of equal or
	 * higher rank, so phases 5 and 6 (rank 4) override 7 (rank 3), which overrides the attack
	 * phases 8 to 16 (rank 2).
	 */
	protected static byte[] PHASEPRIORITY =
	{
		0, 0, 0, 0, 0, 4, 4, 3,
		2, 2, 2, 2, 2, 2, 2, 2,
		2, 1, 1, 1, 0, 0, 0
	};

	/**
	 * Map size in 16-pixel tiles, and the number of tiles per row in the tileset image; readMap
	 * sets all three.
	 */
	private static byte FIELD_NX;
	private static byte FIELD_NY;
	private static byte TILE_NX;
	/**
	 * Field size in pixels, rebuilt by readMap from the tile counts; for example, 40 by 10 tiles
	 * gives 640 by 160.
	 */
	protected static short[] FIELDMAX = {(short) (FIELD_NX << 4), (short) (FIELD_NY << 4)};
	/**
	 * Largest camera position, the field size minus the 176 by 160 view; a 640 by 160 field gives
	 * 464 and 0.
	 */
	protected static short[] MAXCAM = {(short) (FIELDMAX[0] - 176), (short) (FIELDMAX[1] - 160)};
	/**
	 * Records of the first player, of the partner (an ally, or the opponent in versus), of the
	 * level 9 boss, and of the creature standing on a barrel, each null when absent.
	 */
	protected static short[] DPLAYERP = null;
	protected static short[] DPLAYERS = null;
	protected static short[] DBOSS = null;
	protected static short[] DBARRELRIDER = null;
	/**
	 * RANGES[0] and [1] bound the MONSTERS indices near the player, and [2] and [3] do the same
	 * for OBJECTS, as filled by setRange. An empty vector gives 1 and 0, so the loop count becomes
	 * zero.
	 */
	protected static short[] RANGES = null;
	/**
	 * Top-left corner of the view in field pixels; fixCamera moves it toward CAMDESTINATION.
	 */
	protected static short[] m_sCamera = new short[2];
	protected static short[] CAMDESTINATION = new short[3];
	/**
	 * getMoveablePlace sets this to the overlap with whatever blocks the move; findPlace reads it
	 * and clears it after every move.
	 */
	private static int[] rcWall = null;
	/**
	 * Tile numbers indexed by row and then column, with one extra row and column past the field.
	 * Those extra cells stay 0, which is below 71, so they read as wall.
	 */
	private static byte[][] MAP = null;

	/**
	 * Creatures sorted by X, with each record's INDEX equal to its position; addToVector and swap
	 * keep this true so that setRange can bisect the vector.
	 */
	protected final static Vector MONSTERS	= new Vector(20);
	/**
	 * Objects, kept sorted the same way as MONSTERS.
	 */
	protected final static Vector OBJECTS	= new Vector(20);
	/**
	 * Records to draw this frame. update rebuilds the list, and addToRender orders it by Y plus
	 * LAND_ALTITUDE so that nearer records are drawn last.
	 */
	protected final static Vector RENDER		= new Vector(15);
	/**
	 * BLOODS holds int[]{x, y, frames}. BDROPS holds short[]{x, y, dx, dy, frames, floor y}. STARS
	 * holds thrown creature records.
	 */
	protected final static Vector BLOODS		= new Vector(5);
	protected final static Vector BDROPS		= new Vector(5);
	protected final static Vector STARS		= new Vector(5);
	/**
	 * Each entry is a Vector holding int[]{x, y, frames, text width, color} followed by the text
	 * bytes, as built by addMessage.
	 */
	protected final static Vector MESSAGES   = new Vector(15);

	/**
	 * Horizontal window of field pixels that setRange computes around the player; getMoveablePlace
	 * keeps movers inside it.
	 */
	protected static short m_sRangeMinX = 0;
	protected static short m_sRangeMaxX = 0;
	/**
	 * Right limit for the camera's left edge. Closed doors pull it back so the view cannot pass
	 * them.
	 */
	protected static short m_sCamPos = 0;
	/**
	 * m_sAllMonsterCount counts living enemies of types 3 to 5. m_sMonsterCount counts defeated
	 * type 3 enemies and is forced to 16 to open every door.
	 */
	protected static short	m_sAllMonsterCount = 0;
	protected static short	m_sMonsterCount = 0;
	protected static short	m_sDoorsCount = 0;
	protected static short	m_sBarrelCount = 0;
	protected static short m_sPartnerCounter = 0;
	protected static short m_sArrowC = 0;

	/**
	 * Start of each TYPE's 21 phase entries in the frame tables; an entry index is HEROES[TYPE] +
	 * PHASE.
	 */
	protected static short[] HEROES = {0, 21, 42, 63, 84, 105, 126};

	/**
	 * Four values per frame entry. The difference between values 3 and 1 gives the height used for
	 * energy bars, message placement and a star's launch height.
	 */
	protected static short[] RCMONSTER;

	/**
	 * Damage per attack, indexed TYPE * 5 + PHASE - 9 for phases 9 to 13. A thrown star uses phase
	 * 9 plus its thrower's type, so a star from a type 0 thrower reads index 30 and does 3 damage.
	 */
	private static byte[] KICK_HP =
	{
		6, 7, 4, 5, 6, 6, 7, 4,
		5, 6, 20, 0, 15, 10, 0,
		4, 0, 2, 3, 0, 3, 0, 0,
		0, 0, 0, 0, 0, 5, 0, 3,
		2, 0, 0, 2
	};

	/**
	 * Starting knock-back for the same index; hit stores it in the target's KNOCK_DX, signed by
	 * the attacker's facing.
	 */
	private static byte[] KICK_DX =
	{
		10, 15, 3, 5, 10, 10, 15, 3,
		5, 10, 15, 0, 5, 10, 0,
		5, 0, 5, 5, 0, 10, 0, 0,
		0, 0, 0, 0, 0, 15, 0, 5,
		10, 0, 0, 5
	};

	/**
	 * Base HP for each TYPE from 0 to 6. createPlayers adjusts it for enemies, and the healing
	 * pickup caps its healing against it.
	 */
	private static byte[] MONSTER_HP = {80, 80, 120, 15, 10, 20, 6};

	/**
	 * Runs the action chosen in _bSysMsgID. Most cases only set C.m_iQuerySceneId; case 1 ends the
	 * game, case 2 moves on to the next level, and case 7 makes the player invulnerable.
	 */
	protected final void execAction()
	{
		switch (_bSysMsgID)
		{
			case 0:
				C.m_iQuerySceneId = -8;
			break;
			case 1:
				// Points still counting up in PENDING_SCORE are added in full before the score is
				// stored.
				_sScore = (short) (DPLAYERP[SCORE] + DPLAYERP[PENDING_SCORE]);
				if (DPLAYERP[REMOVED] == 1 && _sScore > 0)
				{
					M.loadHighscores();
					M._bWinner = -1;
					// Scans from place 9 down to 0, so the smallest index whose stored score is at
					// most _sScore wins; _bWinner stays -1 when every stored score is higher.
					for (byte place = 9; place >= 0; place--)
					{
						if (M.TopScores[place] <= _sScore) M._bWinner = place;
					}
				}
				// Save runs before Reset because it reads DPLAYERP. With the player removed it
				// only deletes a saved game of modes 0 and 3; otherwise it rewrites that save.
				Save();
				Reset();
				m_arrDepth[0] = m_arrDepth[1] = (byte) (!hasRS("GAME") ? 1 : 0);
				M.m_gameType = 0;
				m_iQueryLevelId = -1;
				C.m_iQuerySceneId = M._bWinner == -1 ? 0 : 2;
			break;
			case 2:
			{
				// The shift applies after the subtraction, so level 3 sets bit 2 (value 4); doors
				// on level 0 test the same bit using their id.
				int completed = 1 << _iLevel - 1;
				_bLevelCompleted |= completed;
				_sScore = (short) (DPLAYERP[SCORE] + DPLAYERP[PENDING_SCORE]);
				// Only when a next level has been chosen: Load builds it with the score carried in
				// _sScore, and Save then records the progress.
				if (m_iQueryLevelId != -1)
				{
					Load();
					Save();
					m_iQueryLevelId = -1;
				}
				C.m_iQuerySceneId = -2;
			}
			break;
			case 3:
				playSound(1);
				C.m_iQuerySceneId = M.m_gameType == 1 ? -4 : M.m_gameType == 2 ? -5 : -3;
			break;
			case 4:
				Load();
				C.m_iQuerySceneId = -2;
			break;
			case 5:
				C.m_iQuerySceneId = -7;
			break;
			case 6:
				C.m_iQuerySceneId = -6;
			break;
			case 7:
				// 32767 is the largest short, and INVULNERABLE drops by one per frame, so the
				// protection lasts that many frames.
				DPLAYERP[INVULNERABLE] = 32767;
			break;
			default:
			break;
		}
		C.invalidate();
		invalidate();
	}

	protected static G getInstance()
	{
		// Creates the instance on first use and returns the same one afterwards.
		return (_instance == null) ? _instance = new G() : _instance;
	}
	
	/**
	 * Per-frame step. In the play scenes -5 to -3 it checks the end conditions, pulls a stray
	 * partner back and scrolls the view. In every scene it rebuilds RENDER through the object,
	 * star and monster passes and handles the two C.B flags.
	 */
	protected void update(long time)
	{
		if (-5 <= C.m_iSceneId && C.m_iSceneId <= -3)
		{
			// Level kinds 1 and 2 have no door gates, so the camera may scroll to the end of the
			// field.
			if (LEVEL[(_iLevel << 1) + 1] == 2 || LEVEL[(_iLevel << 1) + 1] == 1) m_sCamPos = FIELDMAX[0];
			// Boss beaten on level 9 in mode 0 or 3: the player is marked removed, the same state
			// a lost game leaves, and the settings are saved.
			if (_iLevel == 9 && (M.m_gameType == 0 || M.m_gameType == 3) && DBOSS[REMOVED] == 1)
			{
				playSound(6);
				byte previousLap = M.m_gameLap;
				// The lap grows by at most one. It grows from lap 0 or 1 in mode 0 when
				// m_gamePlayerP differs from m_gamePlayerL, from lap 2 only in mode 3, and never
				// past 3. For example, lap 0 in mode 0 with different players becomes lap 1 and
				// shows message 87.
				M.m_gameLap += (M.m_gameLap < 3) ? ((M.m_gameLap < 2) ? (M.m_gamePlayerP != M.m_gamePlayerL && M.m_gameType == 0 ? 1 : 0) : (M.m_gameType == 3 ? 1 : 0)) : 0;
				initMessage((short) (86 + ((previousLap != M.m_gameLap) ? M.m_gameLap : 0)), (short) 46, (short) -1, (short) 1, (short) -1);
				M.m_gamePlayerL = M.m_gamePlayerP;
				DPLAYERP[REMOVED] = 1;
				M.saveSettings();
				return;
			} else if (((M.m_gameType == 0 || M.m_gameType == 3) && (m_sAllMonsterCount == 0 && _bLevelCompleted == 127)) || (M.m_gameType == 1 && m_sAllMonsterCount == 0)) m_sMonsterCount = 16;
			// End of a versus round: the side whose player fell hands the other side a win. At two
			// wins, message 71 or 72 ends the match; otherwise message 69 or 70 leads to the next
			// round.
			if (M.m_gameType == 2 && (DPLAYERP[REMOVED] == 1 || DPLAYERS[REMOVED] == 1))
			{
				if (DPLAYERP[REMOVED] == 1) _sWinMo++; 
				else _sWinPl++;
				if (_sWinMo == 2 || _sWinPl == 2) initMessage((short) (((_sWinMo == 2) ? 1 : 0) + 71), (short) 46, (short) -1, (short) 1, (short) -1);
				else initMessage((short) (((DPLAYERP[REMOVED] == 1) ? 1 : 0) + 69), (short) 46, (short) -1, (short) 5, (short) -1);
				return;
			} else if (DPLAYERP[REMOVED] == 1)
			{
				m_iQueryLevelId = _iLevel;
				initMessage((short) 91, (short) 48, (short) 12, (short) 5, (short) 1);
			}
			
			// a partner left behind the camera for too long is pulled to the player
			if (M.m_gamePlayerS != -1 && DPLAYERS[REMOVED] == 0)
			{
				// Counts consecutive frames with the partner left of the view's left edge; any
				// frame in view resets the count.
				m_sPartnerCounter = (short) ((DPLAYERS[X] < m_sCamera[0]) ? m_sPartnerCounter + 1 : 0);
				if (m_sPartnerCounter > 40)
				{
					int dx = Math.abs(DPLAYERP[X] - DPLAYERS[X]);
					int s = sign(DPLAYERP[X] - DPLAYERS[X]);
					// The partner's motion is cleared and ENTERING is set so getMoveablePlace lets
					// it stand outside the window. setPlace skips collision, and dy is recomputed
					// each step, so only the first step changes Y. A 30-pixel gap takes 15 steps
					// of 2.
					DPLAYERS[PUSH_SPEED_Y] = DPLAYERS[PUSH_SPEED_X] = DPLAYERS[LAND_ALTITUDE] = DPLAYERS[ALTITUDE] = 0;
					DPLAYERS[IS_DOWN] = DPLAYERS[IS_UP] = DPLAYERS[IS_RIGHT] = DPLAYERS[IS_LEFT] = 0;
					DPLAYERS[ENTERING] = 1;
					DPLAYERS[JUMP_SPEED] = 0;
					DPLAYERS[AIRBORNE] = (DPLAYERS[TYPE] == 2) ? (short) 1 : (short) 0;
					for (; dx > 0; dx -= 2) setPlace(DPLAYERS, s * 2, DPLAYERP[Y] - DPLAYERS[Y]);
					// Adds 40 frames of protection after the pull.
					DPLAYERS[INVULNERABLE] += 40;
				}
			}
			
			// Camera first, then the tile buffer, because fixGSRender reads the m_sCamera that
			// fixCamera just moved.
			fixCamera(0);
			fixCamera(1);
			fixGSRender((byte) 0);
			fixGSRender((byte) 1);
		}	
		
		// RENDER is refilled from scratch: objects first, then stars, then monsters, each placed
		// by depth. updateObjects and updateStars read RANGES[0] and [1] as left by the previous
		// frame's updateMonsters, which runs last.
		RENDER.removeAllElements();
		updateObjects();
		updateStars();
		updateMonsters();

		// C.B[1] opens message 51 and is consumed.
		if (C.B[1])
		{
			initMessage((short) 51, (short) 41, (short) 42, (short) 0, (short) -1);
			C.B[1] = false;
		}
		else
		if (C.B[0])
		{
			// Only types 0 and 1 switch ATTACK_MODE, advancing it through cutPeriods with 3. Mode
			// 2 drops to 0 without a weapon, and the mode icon's slide restarts.
			if (DPLAYERP[TYPE] == 0 || DPLAYERP[TYPE] == 1)
			{
				DPLAYERP[ATTACK_MODE] = (short) cutPeriods(DPLAYERP[ATTACK_MODE] + 1, 3);
				if (DPLAYERP[ATTACK_MODE] == 2 && DPLAYERP[HAS_WEAPON] == 0) DPLAYERP[ATTACK_MODE] = 0;
				_sInfoFrames = 10;
			}
			// Outside phases 5 to 17 the matching stance is queued at once: 20 for mode 2,
			// otherwise 0.
			if (!(5 <= DPLAYERP[PHASE] && DPLAYERP[PHASE] <= 17)) setPhase(DPLAYERP, (short) ((DPLAYERP[ATTACK_MODE] == 2) ? 20 : 0));
			C.B[0] = false;
		}
		C.invalidate();
	}

	/**
	 * Pairs every live monster in the active window with its nearest opposing active monster, then
	 * draws each one and runs heroesThink. All pairs are chosen before any thinking, so moves made
	 * this frame do not change the pairing.
	 */
	private static final void updateMonsters()
	{
		int i;
		setRange(MONSTERS, (byte) 0);
		short a = RANGES[0]; short b = RANGES[1]; short n = (short) (b - a + 1); 
		// Slot 2i holds the monster (null when removed) and slot 2i + 1 holds its chosen enemy, or
		// null.
		short[][] seenEnemyPairList = new short[n << 1][];
		short[] p, p2;
		for (i = 0; i < n; i++)
		{
			p = (short[]) MONSTERS.elementAt(a + i);
			seenEnemyPairList[i << 1] = p[REMOVED] == 1 ? null : p;
			seenEnemyPairList[(i << 1) + 1] = null;
			if (seenEnemyPairList[i << 1] != null)
			{
				// look for the nearest enemy ahead first, then behind
				int step = (p[MIRROR] == 0) ? +1 : -1;
				// The second pass, looking the other way, runs only when the first found nobody;
				// step becomes 0 after a find, which stops the loop. Distance is the larger of the
				// x gap and the depth gap from seeEnemy, and only gaps under 191 qualify.
				for (int k = 0; k < 2 && step != 0; k++)
				{
					short min = 191;
					for (int j = i + step + a; a <= j && j <= b; j += step)
					{
						p2 = (short[]) MONSTERS.elementAt(j);
						if (p2[ACTIVE] == 1 && p[GROUP] != p2[GROUP])
						{
							short[] s = seeEnemy(p2, p);
							s[2] = s[2] > s[3] ? s[2] : s[3];
							if (s[2] < min) {seenEnemyPairList[(i << 1) + 1] = p2; min = s[2]; }
						}
					}	
					step = (seenEnemyPairList[(i << 1) + 1] == null) ? -step : 0;
				}
			}
		}

		for (i = 0; i < n; i++)
		{
			if (seenEnemyPairList[i << 1] != null)
			{
				p = seenEnemyPairList[i << 1];
				// blink while invulnerable
				p[NEED_RENDER] = 
					(short) (
					(seenEnemyPairList[i << 1][INVULNERABLE] > 0) ? 
					((seenEnemyPairList[i << 1][NEED_RENDER] + 1)
					% 2)
					: 1
					);
				if (seenEnemyPairList[i << 1][NEED_RENDER] == 1) addToRender(seenEnemyPairList[i << 1]);
				// Thinking runs only in the play scenes; in other scenes monsters are still drawn
				// but stand still.
				if (-5 <= C.m_iSceneId && C.m_iSceneId <= -3)
				heroesThink(
					seenEnemyPairList[i << 1],
					seenEnemyPairList[(i << 1) + 1],
					DPLAYERP
				);
			}
		}
	}

	/**
	 * One frame for one creature. It applies the queued phase, advances the phase machine, ticks
	 * the timers, handles falling out and death, turns input or AI into events, moves or jumps,
	 * and finally tests its attack against enemy. player serves as the approach target when enemy
	 * is null.
	 */
	private static final void heroesThink(
		short[] me,
		short[]		enemy,
		short[]		player
	)
	{
		// Phases queued by setPhase take effect here, at the start of the next frame, so the
		// highest-ranked request of a frame wins.
		if (me[NEXT_PHASE] != -1) {
			initPhase(me, me[NEXT_PHASE]);	
			me[NEXT_PHASE] = -1;
		}
		boolean playAnim = (
			(me[IS_UP] == 1)
			|| (me[IS_DOWN] == 1)
			|| (me[IS_LEFT] == 1)
			|| (me[IS_RIGHT] == 1)
		);
		
		// While a direction is held, phases 1 to 4 advance in a loop each time ANIMATION_PHASE
		// runs out; once released they fall back to the stance. Type-specific phases go to kids,
		// boss, samurai, ninja or panda with null events, which only advance those phases.
		switch (me[PHASE])
		{
			case 0:
			case 20:
				if (playAnim) setPhase(me, (short) 1);
			break;
			case 1:
			case 2:
			case 3:
			case 4:
				if (playAnim && me[ANIMATION_PHASE] == 0)
				{
					if (me[PHASE] == 1) setPhase(me, (short) 2);
					else
					if (me[PHASE] == 2) setPhase(me, (short) 3);
					else
					if (me[PHASE] == 3) setPhase(me, (short) 4);
					else
					if (me[PHASE] == 4) setPhase(me, (short) 1);
				}
				else
				if (!playAnim && me[ANIMATION_PHASE] == 0)
				{
					setPhase(me, (short) ((me[ATTACK_MODE] == 2) ? 20 : 0));
				}
			break;
			
			case 5:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 6);
			break;
			
			case 6:
				// Phase 6 ends in FALL_OUT, the same removal path used for falling into a pit.
				if (me[ANIMATION_PHASE] == 0) me[FALL_OUT] = 1;
			break;
			
			case 7:
				// KNOCK_DX shrinks by one each frame, and the creature then takes |KNOCK_DX| / 2
				// one-pixel steps. A start of 10 moves 4, 4, 3, 3, 2, 2, 1 and 1 pixels, 20 in
				// all, before the phase can end on landing.
				if (me[KNOCK_DX] != 0)
				{
					me[KNOCK_DX] += (me[KNOCK_DX] < 0) ? 1 : -1;
					for (int k = 0; k < Math.abs(me[KNOCK_DX]) >> 1; k++)
						findPlace(
							me,
							(sign(me[KNOCK_DX]) * 2) >> 1,
							0
						);
				}
				else
				if (me[ANIMATION_PHASE] == 0 && me[ALTITUDE] == me[LAND_ALTITUDE]) setPhase(me, (short) ((me[ATTACK_MODE] == 2) ? 20 : 0));
			break;
			
			case 8:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) ((me[ATTACK_MODE] == 2) ? 20 : 0));
			break;
			
			case 14:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 8);
			break;
			
			case 18:
			case 19:
				if (me[IS_BLOCK] != 1 && me[IS_DUCK] != 1) setPhase(me, (short) ((me[ATTACK_MODE] == 2) ? 20 : 0));
			break;
			
			default:
				switch (me[TYPE])
				{
					case 0:
					case 1:
						kids(me, null, null);
					break;
					case 2:
						boss(me, null, null);
					break;
					case 3:
						samurai(me, null, null);
					break;
					case 4:
						ninja(me, null, null);
					break;
					case 5:
						panda(me, null, null);
					break;
					default:
					break;
				}
			break;
		}
		
		// Timers tick after the phase logic. PENDING_SCORE moves one point per frame into SCORE
		// only in modes 0 and 3, so 6 pending points take 6 frames.
		me[ANIMATION_PHASE] -= (me[ANIMATION_PHASE] > 0) ? 1 : 0;	
		me[ATTACK_DELAY] -= (me[ATTACK_DELAY] > 0) ? 1 : 0;
		me[THROW_DELAY] -= (me[THROW_DELAY] > 0) ? 1 : 0;
		me[POWER_TIME] -= (me[POWER_TIME] > 0) ? 1 : 0;
		me[PUSH_SPEED_X] += (me[PUSH_SPEED_X] > 0) ? -1 : (me[PUSH_SPEED_X] < 0) ? 1 : 0;
		me[PUSH_SPEED_Y] += (me[PUSH_SPEED_Y] > 0) ? -1 : (me[PUSH_SPEED_Y] < 0) ? 1 : 0;
		me[SCORE] += ((M.m_gameType == 3 || M.m_gameType == 0) && me[PENDING_SCORE] > 0) ? 1 : 0;
		me[PENDING_SCORE] -= (me[PENDING_SCORE] > 0) ? 1 : 0;
		me[INVULNERABLE] -= (me[INVULNERABLE] > 0) ? 1 : 0;
		// A raised standing height is kept only while LINK ties the creature to a barrel;
		// otherwise it returns to the floor.
		me[LAND_ALTITUDE] = (short) (me[LINK] != -1 ? me[LAND_ALTITUDE] : 0);
		
		// Falling out lowers HP by one and ALTITUDE by 4 each frame until HP is below -7. From HP
		// 0 that takes 8 frames and 32 pixels. Removal lowers the enemy count for types 3 to 5,
		// adds a defeat for type 3, and leaves a type 8 object where a type 5 fell.
		if (me[FALL_OUT] == 1)
		{
			if (me[PHASE] != 7 && me[PHASE] != 6)
			{
				setPhase(me, (short) 7);
				playSound(5);
			}
			me[HP]--;
			me[ALTITUDE] -= 4;
			if (me[HP] < -7)
			{
				me[REMOVED] = 1;
				me[TOUCHABLE] = 0;
				me[ACTIVE] = 0;
				me[NEED_RENDER] = 0;
				switch (me[TYPE])
				{
					case 3:
						m_sMonsterCount++;
						m_sAllMonsterCount--;
					break;
					case 4:
						m_sAllMonsterCount--;
					break;
					case 5:
					{
						short[] corpse = createObjects(8, me[X], me[Y]);
						corpse[INDEX] = addToVector(corpse, OBJECTS);
						m_sAllMonsterCount--;
					}
					break;
					default:
					break;
				}
			}
			return;
		}
		
		// HP at or below zero queues phase 5 and skips input and movement for this frame.
		if (me[HP] <= 0)
		{
			if (me[PHASE] != 5) setPhase(me, (short) 5);
			return;
		}
		
		// Phases 5 to 16 ignore new input and AI.
		if (!(5 <= me[PHASE] && me[PHASE] <= 16))
		{
			// For the player the array is C.B itself, so the clears below consume key presses.
			// Other creatures get a fresh array that their AI fills.
			boolean[]	events = C.B;
			if (me != DPLAYERP)
			{
				events = new boolean[15];
				
				// Approach rule used when no enemy is paired, in the same form the AI routines
				// return: {approach flag, x distance, depth distance}.
				int[] distance = 
					{
					1,
					20,
					5
					};
				
				if (enemy != null)
				{
				switch (me[TYPE])
				{
					case 0:
					case 1:
						distance = kids(me, enemy, events);
					break;
					case 2:
						distance = boss(me, enemy, events);
					break;
					case 3:
						distance = samurai(me, enemy, events);
					break;
					case 4:
						distance = ninja(me, enemy, events);
					break;
					case 5:
						distance = panda(me, enemy, events);
					break;
					default:
					break;
				}
				}
				
				// Approach toward the target. x gaps within distX and depth gaps within distY
				// count as reached, and a negative limit means 20. Depth is closed before x; x
				// moves only while the boxes do not overlap horizontally, and depth moves only
				// while their depth overlap is under 2. A blocked 2-pixel step with a free
				// 63-pixel probe becomes a jump with push 40.
				short[] target = (enemy != null) ? enemy : player;
				if (distance[0] == 1)
				{
					int distX = (distance[1] >= 0) ? distance[1] : 20;
					int distY = (distance[2] >= 0) ? distance[2] : 20;
					
					int[] rect = rc_intersect(
						rc_new_rect(me[RECT_X], me[RECT_Y], me[RECT_X + 2], me[RECT_Y + 2]),
						rc_new_rect(target[RECT_X], target[RECT_Y], target[RECT_X + 2], target[RECT_Y + 2]),
						null
					);
					
					boolean see_left = (me[X] - target[X] > distX) && (rect[0] > rect[2]);
					boolean see_right = (target[X] - me[X] > distX) && (rect[0] > rect[2]);
					boolean see_up = (me[Y] - target[Y] > distY) && (rc_height(rect) < 2);
					boolean see_down = (target[Y] - me[Y] > distY) && (rc_height(rect) < 2);
					
					boolean can_move_right = see_right && getMoveablePlace(me, 2, 0) == 1;
					boolean can_move_left = see_left && getMoveablePlace(me, -2, 0) == 1;
					boolean can_move_up = see_up && getMoveablePlace(me, 0, -2) == 1;
					boolean can_move_down = see_down && getMoveablePlace(me, 0, 2) == 1;
					boolean can_move_left_far = see_left && getMoveablePlace(me, -63, 0) == 1;
					boolean can_move_right_far = see_right && getMoveablePlace(me, 63, 0) == 1;
		
					if (can_move_down || can_move_up) {
						if (can_move_up) events[4] = true; 
						else if (can_move_down) events[10] = true;
					} else if (can_move_left || can_move_left_far) {
						if (can_move_left) events[6] = true;
						else if (can_move_left_far) {me[PUSH_SPEED_X] = (short) -40; events[9] = true; }
					} else if (can_move_right || can_move_right_far) {
						if (can_move_right) events[8] = true;
						else if (can_move_right_far) {me[PUSH_SPEED_X] = 40; events[9] = true; }
					}
				}
			}
			// Block and duck follow the events every frame, while the direction flags stay frozen
			// during phases 17, 13 and 7.
			me[IS_BLOCK] = (short) ((events[3]) ? 1 : 0);	
			me[IS_DUCK] = (short) ((events[14]) ? 1 : 0);
			
			if (me[PHASE] != 17 && me[PHASE] != 13 && me[PHASE] != 7)
			{
				me[IS_UP] = (short) ((events[4]) ? 1 : 0);
				me[IS_DOWN] = (short) ((events[10]) ? 1 : 0);
				me[IS_LEFT] = (short) ((events[6]) ? 1 : 0);
				me[IS_RIGHT] = (short) ((events[8]) ? 1 : 0);
				me[PUSH_SPEED_X] = (short) ((me[IS_LEFT] == 1) ? -40 : (me[IS_RIGHT] == 1) ? 40 : me[PUSH_SPEED_X]);
				me[PUSH_SPEED_Y] = (short) ((me[IS_UP] == 1) ? -10 : (me[IS_DOWN] == 1) ? 10 : ((me[PUSH_SPEED_X] == 0) ? me[PUSH_SPEED_Y] : 0));
			}
			
			// During phase 17 only events[7] acts, turning into phase 13. Otherwise one event is
			// taken in the order 5, 7, 11, 9, 3, 13, and events[5] picks phase 11, 16 or 14 for
			// ATTACK_MODE 0, 2 or 1.
			if (me[PHASE] == 17) {
				if (events[7]) { 
					setPhase(me, (short) 13); 
					events[7] = false; 
				}
			}
			else
			if (me[PHASE] != 17 && me[PHASE] != 13) 
			{
				if (events[5]) { 
					setPhase(me, (short) ((me[ATTACK_MODE] == 0) ? 11 : (me[ATTACK_MODE] == 2) ? 16 : 14)); 
					events[5] = false; 
				} 
				else if (events[7]) { 
					setPhase(me, (short) 15); 
					events[7] = false; 
				} else if (events[11]) { 
					setPhase(me, (short) 12); 
					events[11] = false; 
				} else if (events[9]) { 
					// A jump starts only from the ground; the event is consumed either way.
					if (me[ALTITUDE] == me[LAND_ALTITUDE]) setPhase(me, (short) 17); 
					events[9] = false; 
				} else if (events[3]) {
					setPhase(me, (short) 19);
				} else if (events[13]) {
					setPhase(me, (short) 18);
				}
			}
		}
		
		// standing inside the enemy: step aside
		if ((enemy != null)
		&& (me[PHASE] != 17 && me[PHASE] != 13)
		&& (me[ALTITUDE] == me[LAND_ALTITUDE])
		&& (enemy[ALTITUDE] == enemy[LAND_ALTITUDE])
		&& !rc_empty(
			rc_intersect(
				rc_new_rect(me[RECT_X], me[RECT_Y], me[RECT_X + 2], me[RECT_Y + 2]),
				rc_new_rect(enemy[RECT_X], enemy[RECT_Y], enemy[RECT_X + 2], enemy[RECT_Y + 2]),
				null
			)
		)
		)
		me[PLACE_STATE] = (short) ((me[X] < enemy[X]) ? (8 + 1) : 8);
			
		// On the ground, a step-aside state moves 1 pixel, and otherwise held directions move 2
		// pixels. In the air, JUMP_SPEED drops by one each frame and is added to ALTITUDE: a start
		// of 10 rises 9, 8, ... 1 to a peak of 45, while x moves 3 pixels per frame.
		if (me[JUMP_SPEED] == 0 && me[ALTITUDE] <= me[LAND_ALTITUDE])
		{
			int mx = (me[PLACE_STATE] == 8) ? 1 : (me[PLACE_STATE] == 9) ? -1 : 0;
			if (mx == 0) mx = (me[IS_RIGHT] - me[IS_LEFT]) * 2;
			int my = (me[IS_DOWN] - me[IS_UP]) * 2;
			// Step-aside states 8 and 9 are used up here; other PLACE_STATE values pass on to
			// findPlace, which resets the state to 1.
			me[PLACE_STATE] = (short) ((me[PLACE_STATE] != 8 && me[PLACE_STATE] != 9) ? me[PLACE_STATE] : 1);
			findPlace(me, mx, my);
		}
		else
		{
			me[JUMP_SPEED]--;  
			me[AIRBORNE] = 1;
			me[ALTITUDE] += me[JUMP_SPEED];
			findPlace(me, (me[IS_RIGHT] - me[IS_LEFT]) * 3, (me[IS_DOWN] - me[IS_UP]) * 2);
			if (me[ALTITUDE] <= me[LAND_ALTITUDE])
			{
				me[ALTITUDE] = me[LAND_ALTITUDE];
				me[AIRBORNE] = (short) ((me[TYPE] == 2) ? 1 : 0);
				me[IS_LEFT] = 0;
				me[IS_RIGHT] = 0;
				me[JUMP_SPEED] = 0;
			}
		}
		
		// HIT_DONE, cleared by initPhase, limits each attack phase from 9 to 13 to one landed hit.
		if (me[HIT_DONE] == 0 && enemy != null && 9 <= me[PHASE] && me[PHASE] <= 13 && hit(me, enemy)) me[HIT_DONE] = 1;
	}

	/**
	 * AI and phase exits for types 0 and 1. With an enemy and events it sets events, and returns
	 * {1, 2, 2} to approach or a zero flag to hold position. With null events it only ends
	 * finished attack, jump and throw phases.
	 */
	private static final int[] kids(short[] me, short[] e1, boolean[] events)
	{
		int[] d = new int[3]; d[1] = d[2] = 1;
	
		if (e1 != null && events != null)
		{
			short[] seen =  seeEnemy(e1, me);
			// Same depth, more than 10 pixels away and throw ready: ATTACK_MODE 1 together with
			// events[5] queues phase 14.
			if (seen[1] == 1 && seen[2] > 10 && me[THROW_DELAY] == 0)
			{
				me[ATTACK_MODE] = 1;
				events[5] = true;
				return d;
			}
			if (seen[1] == 1 && (seen[2] < 2 || seen[0] == 1))
			{
				me[ATTACK_MODE] = (short) ((me[HAS_WEAPON] == 1) ? 2 : 0);
				// rnd(0, 6) >> 1 gives i. i of 0 queues phase 12 through events[11], 1 queues
				// phase 15 through events[7], and 2 queues an attack through events[5]; any other
				// value does nothing.
				int i = rnd(0, 6) >> 1;
				if (i == 0) events[11] = true;
				else if (i == 1) events[7] = true;
				else if (i == 2) events[5] = true;
				return d;
			}
			d[0] = 1;
			d[1] = 2;
			d[2] = 2;
			return d;
		}
		
		switch (me[PHASE])
		{
			case 9:
			case 10:
			case 11:
			case 12:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) ((me[ATTACK_MODE] == 2) ? 20 : 0));
			break;
			case 13:
			case 17:
				if (me[ALTITUDE] == me[LAND_ALTITUDE] && me[JUMP_SPEED] <= 0)
				{
					me[IS_DOWN] = me[IS_UP] = me[IS_RIGHT] = me[IS_LEFT] = 0;
					setPhase(me, (short) ((me[ATTACK_MODE] == 2) ? 20 : 0));
				}
				else
				if (me[PHASE] == 13) setPhase(me, (short) 13);
			break;
			case 15:
			case 16:
				// Phase 15 continues as 9, and phase 16 continues as 10.
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) (10 - ((me[PHASE] == 15) ? 1 : 0)));
			break;
			default:
			break;
		}
		return d;
	}

	/**
	 * Type 4 AI. It always turns toward the enemy. At the same depth it throws (events[5], using
	 * the ATTACK_MODE 1 set by createPlayers) when more than 10 pixels away, and uses events[7]
	 * when nearer; its approach asks only for x within 10. Its phase 15 sets a jump of 4 and
	 * slides by half its altitude, then phase 9 keeps sliding until it lands.
	 */
	private static final int[] ninja(short[] me, short[] e1, boolean[] events)
	{
		int[] d = new int[3]; d[1] = d[2] = 1;
	
		if (e1 != null && events != null)
		{
			short[] seen =  seeEnemy(e1, me);
			setFlip(me, (me[X] - e1[X] > 0) ? 1 : (me[X] - e1[X] < 0) ? 0 : me[MIRROR]);
			if (seen[1] == 1 && seen[2] > 10)
			{
				events[5] = true;
				return d;
			}
			if (seen[1] == 1 && (seen[2] <= 10 || seen[0] == 1))
			{
				events[7] = true;
				return d;
			}
			d[0] = 1;
			d[1] = 10;
			d[2] = 0;
			return d;
		}
		
		switch (me[PHASE])
		{
			case 9:
				findPlace(me, (me[MIRROR] == 0) ? me[ALTITUDE] >> 1 : -(me[ALTITUDE] >> 1), 0);
				if (me[ALTITUDE] == me[LAND_ALTITUDE]) setPhase(me, (short) 0);
			break;
			case 15:
				findPlace(me, (me[MIRROR] == 0) ? me[ALTITUDE] >> 1 : -(me[ALTITUDE] >> 1), 0);
				if (me[JUMP_SPEED] == 0) me[JUMP_SPEED] = 4;
				if (me[JUMP_SPEED] == 1) setPhase(me, (short) 9);
			break; 
			default:
			break;
		}
		
		return d;
	}

	/**
	 * Type 3 AI. When at the same depth and touching or overlapping in x, it picks among three
	 * moves the way kids does; otherwise it approaches to within 2 pixels. Phases 9, 11 and 12 end
	 * in 0, and 15 ends in 9.
	 */
	private static final int[] samurai(short[] me, short[] e1, boolean[] events)
	{
		int[] d = new int[3]; d[1] = d[2] = 1;
	
		if (e1 != null && events != null)
		{
			short[] seen =  seeEnemy(e1, me);
			if (seen[1] == 1 && (seen[2] < 2 || seen[0] == 1))
			{
				int i = rnd(0, 6) >> 1;
				if (i == 0) events[11] = true;
				else if (i == 1) events[7] = true;
				else if (i == 2) events[5] = true;
				return d;
			}
			d[0] = 1;
			d[1] = 2;
			d[2] = 2;
			return d;
		}
		
		switch (me[PHASE])
		{
			case 9:
			case 11:
			case 12:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 0);
			break;
			case 15:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 9);
			break;
			default:
			break;
		}
		
		return d;
	}
	
	/**
	 * Type 2 AI. It uses events[7] for gaps of 3 to 9 pixels, a random choice of events 11 or 5
	 * when close, and otherwise approaches. Its phase 15 moves it 2 pixels a frame toward its
	 * facing before turning into 9.
	 */
	private static final int[] boss(short[] me, short[] e1, boolean[] events)
	{
		int[] d = new int[3]; d[1] = d[2] = 1;
	
		if (e1 != null && events != null)
		{
			short[] seen =  seeEnemy(e1, me);
			if (seen[1] == 1 && (seen[2] > 2 && seen[2] < 10))
			{
				events[7] = true;
				return d;
			}
			if (seen[1] == 1 && (seen[2] < 2 || seen[0] == 1))
			{
				int i = rnd(0, 4) >> 1;
				if (i == 0) events[11] = true;
				else if (i == 1) events[5] = true;
				return d;
			}
			d[0] = 1;
			d[1] = 2;
			d[2] = 2;
			return d;
		}
		
		switch (me[PHASE])
		{
			case 9:
			case 11:
			case 12:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 0);
			break;
			case 15:
				findPlace(me, (me[MIRROR] == 0) ? 2 : -2, 0);
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 9);
			break;
			default:
			break;
		}
		
		return d;
	}

	/**
	 * Type 5 AI: it uses only events[7] when close and otherwise approaches. Its attack runs
	 * through phases 15, 9 and 12 back to 0.
	 */
	private static final int[] panda(short[] me, short[] e1, boolean[] events)
	{
		int[] d = new int[3]; d[1] = d[2] = 1;
	
		if (e1 != null && events != null)
		{
			short[] seen =  seeEnemy(e1, me);
			if (seen[1] == 1 && (seen[2] < 2 || seen[0] == 1))
			{
				events[7] = true;
				return d;
			}
			d[0] = 1;
			d[1] = 2;
			d[2] = 2;
			return d;
		}
		
		switch (me[PHASE])
		{
			case 9:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 12);
			break;
			case 12:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 0);
			break;
			case 15:
				if (me[ANIMATION_PHASE] == 0) setPhase(me, (short) 9);
			break;
			default:
			break;
		}
		
		return d;
	}
	
	/**
	 * Enters a phase immediately, bypassing the queue. It refuses a phase with no frames for this
	 * type, the phase already running, and any change out of phase 6. Phase 14 needs THROW_DELAY
	 * at 0 and sets it to 27; phases 11 to 15 need ATTACK_DELAY at 0 and set it to 8. A refused
	 * attack leaves the old phase running.
	 */
	private static final void initPhase(short[] me, short phase)
	{
		int i = HEROES[me[TYPE]] + phase;
		if (DEF_FRAMES[DEF_FRAMES_SHIFT[i] << 2] < 0 || phase == me[PHASE] || me[PHASE] == 6) return;
		
		if (phase == 14)
		{
			if (me[THROW_DELAY] != 0) return;
			me[THROW_DELAY] = 27;
		}
		
		if (phase >= 11 && phase <= 15)
		{
			if (me[ATTACK_DELAY] != 0) return;
			me[ATTACK_DELAY] = 8;
		}
		me[PHASE] = phase;
		// ANIMATION_PHASE lasts 15 frames for phase 5 and 2 frames for every other phase.
		me[ANIMATION_PHASE] = (short) ((me[PHASE] == 5) ? 15 : 2);
		me[HIT_DONE] = 0;
		
		// Facing follows the held direction and is otherwise unchanged.
		setFlip(me, (me[IS_LEFT] == 1) ? 1 : (me[IS_RIGHT] == 1) ? 0 : me[MIRROR]);
		
		switch (me[PHASE])
		{
			case 0:
			case 20:
				me[ACTIVE] = 1;
				me[IS_DOWN] = me[IS_UP] = me[IS_RIGHT] = me[IS_LEFT] = 0;
			break;
			// Phase 5 drops the creature to the floor and makes it inactive and untouchable, so it
			// can no longer be paired or hit.
			case 5:
				me[LAND_ALTITUDE] = 0;
				me[ALTITUDE] = 0;
				me[NEED_RENDER] = 1;
				me[ACTIVE] = 0;
				me[TOUCHABLE] = 0;
				playSound(5);
			break;
			case 7:
				// Airborne creatures keep their motion; grounded ones get a small downward speed
				// and lose their held directions.
				if (me[AIRBORNE] == 1) break;
				me[JUMP_SPEED] = -2;
				me[ACTIVE] = 0;
				me[IS_DOWN] = me[IS_UP] = me[IS_RIGHT] = me[IS_LEFT] = 0;
			break;
			case 8:
			{
				// throw a star from the front edge of the thrower
				int f = HEROES[me[TYPE]] + me[PHASE];
				// Launch height is the altitude plus four sevenths of the frame height, and the
				// star starts at the front edge of the box. It joins group 3 for a group 0
				// thrower, group 4 for group 1, and group 5 otherwise. Its phase of 9 plus the
				// thrower's type selects the star entries of KICK_HP and KICK_DX, and POWER_TIME
				// carries the thrower's bonus.
				short height = (short) (me[ALTITUDE] + (RCMONSTER[(f << 2) + 3] - RCMONSTER[(f << 2) + 1]) * 4 / 7);
				int group = (me[GROUP] == 0) ? 3 : 5 - ((me[GROUP] == 1) ? 1 : 0);
				short[] p2 = createPlayers(
					6, group,
					(me[MIRROR] == 1) ? me[RECT_X] : me[RECT_X + 2],
					me[Y],
					height,
					-1
				);
				p2[PHASE] = (short) (9 + me[TYPE]);
				setFlip(p2, me[MIRROR]);
				p2[POWER_TIME] = me[POWER_TIME];
				p2[INDEX] = addToVector(p2, STARS);
			}
			break;
			case 9:
			// Attack phases nudge the creature 1 or 2 pixels toward its facing.
			case 11:
				findPlace(me, (me[MIRROR] == 0) ? 1 : -1, 0);
			break;
			case 12:
				findPlace(me, (me[MIRROR] == 0) ? 2 : -2, 0);
			break;
			case 17:
				// The jump keeps the push direction and starts with JUMP_SPEED 10.
				me[IS_RIGHT] = (short) ((me[PUSH_SPEED_X] > 0) ? 1 : 0);
				me[IS_LEFT] = (short) ((me[PUSH_SPEED_X] < 0) ? 1 : 0);
				me[JUMP_SPEED] = 10;
			break;
			default:
			break;
		}
	}

	/**
	 * Queues phase for the next heroesThink. An earlier request from the same frame survives only
	 * if it ranks higher in PHASEPRIORITY: with 7 queued (rank 3), a request for 0 (rank 0) is
	 * dropped, while a request for 5 (rank 4) replaces it.
	 */
	private static final void setPhase(short[] me, short phase)
	{
		if (me[NEXT_PHASE] == -1 || PHASEPRIORITY[me[NEXT_PHASE]] <= PHASEPRIORITY[phase]) me[NEXT_PHASE] = phase;
	}

	/**
	 * Changes the facing and rebuilds the collision box only when the facing differs.
	 * createPlayers starts with MIRROR -1, so the first call always builds the box.
	 */
	private static final void setFlip(short[] me, int flip)
	{
		if (me[MIRROR] != flip)	
		{
			me[MIRROR] = (short) flip;
			int i = HEROES[me[TYPE]] + me[PHASE];
			
			int lx = 0;
			int rx = 0;
			short frame;
			
			// collision width comes from the first body frame
			for (int j = DEF_FRAMES_SHIFT[i]; (frame = DEF_FRAMES[j << 2]) >= 0; j++) {
				if (frame >= 57 && frame < 125) {
					short w = DEF_SIFRAME_CORDS[(frame << 2) + 2];
					// A mirrored box reflects the frame around X. With X 100, width 20 and x
					// offset 5, the box spans 105 to 125 facing right and 75 to 95 facing left; it
					// is 4 pixels deep around Y.
					lx = (me[MIRROR] == 1 ? me[X] - (w + (DEF_FRAMES[(j << 2) + 1] << 1)) : me[X]) + DEF_FRAMES[(j << 2) + 1];
					rx = lx + w;
					break;
				}
			}
			me[RECT_X] = (short) lx;
			me[RECT_X + 2] = (short) rx;
			me[RECT_Y] = (short) (me[Y] - 2);
			me[RECT_Y + 2] = (short) (me[Y] + 2);
		}
	}

	/**
	 * Finds the index window of an X-sorted vector whose elements lie between 191 pixels left of
	 * the player and the smaller of 191 pixels right of it and the camera limit plus the view
	 * width. The first and last index go to RANGES[index] and RANGES[index + 1].
	 */
	private static final void setRange(Vector P3, byte index)
	{
		if (P3.size() == 0)
		{
			RANGES[index] = 1;
			RANGES[index + 1] = 0;
			return;
		}
		
		m_sRangeMinX = (short) Math.max(0, DPLAYERP[X] - 191);
		m_sRangeMaxX = (short) Math.min(DPLAYERP[X] + 191, m_sCamPos + 176);

		int last = P3.size() - 1;
		short min = 0;
		short max = (short) last;
		short[] ps1 = (short[]) P3.elementAt(min);
		short[] ps2 = (short[]) P3.elementAt(max);

		// binary search of the first element at m_sRangeMinX
		while (max - min > 1)
		{
			short mid = (short) ((min + max) >> 1);
			short[] ps3 = (short[]) P3.elementAt(mid);
			if (ps3[X] > m_sRangeMinX)
			{
				max = mid;
				ps2 = ps3;
			}
			else
			{
				min = mid;
				ps1 = ps3;
			}
			// When the window start falls strictly between the final two neighbours, min moves to
			// the right-hand one.
			if (max - min == 1 && ps1[X] < m_sRangeMinX && m_sRangeMinX < ps2[X]) min = max;
		}
		
		RANGES[index] = min;
		// max then extends over every following element that stays within m_sRangeMaxX.
		for (short i = RANGES[index]; i <= last && ((short[]) P3.elementAt(i))[X] <= m_sRangeMaxX; i++) {
			max = i;
		}

		RANGES[index + 1] = max;
	}
	
	/**
	 * Returns {x overlap flag, depth overlap flag, x gap, depth gap} for the two collision boxes.
	 * A gap is the size of the intersection's negative width or height, and 0 when the boxes
	 * overlap on that axis.
	 */
	protected final static short[] seeEnemy(short[] be, short[] me)
	{
		short[] result = {0, 0, 191, 191};
		
		int[] isect = rc_intersect(
			rc_new_rect(me[RECT_X], me[RECT_Y], me[RECT_X + 2], me[RECT_Y + 2]),
			rc_new_rect(be[RECT_X], be[RECT_Y], be[RECT_X + 2], be[RECT_Y + 2]),
			null
		);
	
		result[2] = (short) Math.abs(Math.min( rc_width(isect), 0));
		result[3] = (short) Math.abs(Math.min( rc_height(isect), 0));
		result[0] = (short) ((isect[0] > isect[2]) ? 0 : 1);
		result[1] = (short) ((isect[1] > isect[3]) ? 0 : 1);
		return result;
	}

	/**
	 * Resolves one attack of me on be. A coarse check of both frame extents comes first. The first
	 * attacker frame entry numbered 122 or above is taken as the striking area and tested against
	 * each of be's frame entries; the first overlap applies damage, effects and knock-back and
	 * returns true.
	 */
	protected final static boolean hit(short[] me, short[] be)
	{
		int i = HEROES[me[TYPE]] + me[PHASE];
		int me1 = me[MIRROR] == 1 ? -RCMONSTER[(i << 2) + 2] : RCMONSTER[i << 2];
		int me2 = me[MIRROR] == 0 ? RCMONSTER[(i << 2) + 2] : -RCMONSTER[i << 2];
		i = HEROES[be[TYPE]] + be[PHASE];
		int be1 = be[MIRROR] == 1 ? -RCMONSTER[(i << 2) + 2] : RCMONSTER[i << 2];
		int be2 = be[MIRROR] == 0 ? RCMONSTER[(i << 2) + 2] : -RCMONSTER[i << 2];
		
		int[] be_rect = rc_new_rect(
			be1,
			be[RECT_Y] - 2,
			be2,
			be[RECT_Y + 2] + 2
		);
		
		if (rc_empty(
			rc_intersect(
				rc_new_rect(
					me1,
					me[RECT_Y] - 2,
					me2,
					me[RECT_Y + 2] + 2
				),
				be_rect,
				null
			))
		) return false;

		// find the striking frame of the attacker
		int[] isect = null;
		short frame;
		i = DEF_FRAMES_SHIFT[HEROES[me[TYPE]] + me[PHASE]];
		while ((frame = DEF_FRAMES[i << 2]) >= 0)
		{
			if (frame < 122) { i++; continue; }
			int c = frame << 2;
			short w = DEF_SIFRAME_CORDS[c + 2];
			int left = me[MIRROR] == 1 ? me[X] - (w + (DEF_FRAMES[(i << 2) + 1] << 1)) : me[X];
			isect = rc_offset(
				rc_new_rect(0, 0, w, DEF_SIFRAME_CORDS[c + 3]),
				left + DEF_FRAMES[(i << 2) + 1],
				me[Y] + DEF_FRAMES[(i << 2) + 2] - me[ALTITUDE] - me[LAND_ALTITUDE],
				null
			);
			break;
		}
				
		if (isect == null) return false;
		
		// Damage is the KICK_HP entry plus 5 under POWER_TIME, so type 0 in phase 9 does 6, or 11
		// when powered. Zero-damage attacks, invulnerable targets, and stars against a target in
		// phase 18 all miss.
		int dmg = KICK_HP[me[TYPE] * 5 + me[PHASE] - 9] + ((me[POWER_TIME] > 0) ? 5 : 0);
		if (dmg == 0) return false;
		if (be[INVULNERABLE] > 0) return false;
		if (be[PHASE] == 18 && me[TYPE] == 6) return false;
		
		for (i = DEF_FRAMES_SHIFT[HEROES[be[TYPE]] + be[PHASE]]; (frame = DEF_FRAMES[i << 2]) >= 0; i++)
		{
			int c = frame << 2;
			short w = DEF_SIFRAME_CORDS[c + 2];
			int left = be[MIRROR] == 1 ? be[X] - (w + (DEF_FRAMES[(i << 2) + 1] << 1)) : be[X];
			int[] isect2 = rc_intersect(
				isect,
				rc_offset(
					rc_new_rect(0, 0, w, DEF_SIFRAME_CORDS[c + 3]),
					left + DEF_FRAMES[(i << 2) + 1],
					be[Y] + DEF_FRAMES[(i << 2) + 2] - be[ALTITUDE] - be[LAND_ALTITUDE],
					null
				),
				null
			);
			if (!rc_empty(isect2))
			{
				// Difficulty 0 makes group 0 hit 1 softer and group 1 hit 1 harder; difficulty 2
				// does the reverse.
				if (_iDifficulty != 1 && me[GROUP] == 0) dmg += _iDifficulty == 0 ? -1 : 1;
				if (_iDifficulty != 1 && me[GROUP] == 1) dmg += _iDifficulty == 0 ? 1 : -1;
				// blocking towards the attacker softens the blow
				if (be[PHASE] == 19 && be[MIRROR] != me[MIRROR])
				{
					dmg -= 2;
					if (dmg < 0) dmg = 0;
				}
				
				// A blow reduced to 0 only plays sound 4, but it still knocks back and counts as
				// landed.
				if (dmg > 0)
				{
					// Shows floating damage text, leaves a blood mark for 4 frames and flings
					// drops away from be's facing; the attacker gains the damage as pending score,
					// and be is queued into phase 7.
					addMessage(be, Str2Text(new StringBuffer("-").append(dmg).toString()), 12, be[GROUP] == 1 ? 0xCB00 : 0xFC1E35);
					be[HP] -= dmg;
					playSound(3);
					me[PENDING_SCORE] += dmg;	
					setPhase(be, (short) 7);
					int[] blood = {rc_hcenter(isect2), rc_vcenter(isect2), 4};
					BLOODS.addElement(blood);
					int drops = rnd(1, 4);
					for (int j = 0; j < drops; j++)
					{
						short[] drop =
						{
							(short) rc_hcenter(isect2), (short) rc_vcenter(isect2),
							(short) ((be[MIRROR] == 0) ? -rnd(1, 8) : rnd(1, 8)),
							(short) rnd(1, 5),
							12,
							be[Y]
						};
						BDROPS.addElement(drop);
					}
				}
				else
				playSound(4);
				
				byte push = KICK_DX[me[TYPE] * 5 + me[PHASE] - 9];
				// Knock-back points the attacker's way; heroesThink uses it up during phase 7.
				be[KNOCK_DX] = (short) ((me[MIRROR] == 1) ? -push : push);
				return true;
			}
		}
		return false;
	}

	/**
	 * Pairs each live object in its window with the nearest touchable monster (gap under 191),
	 * draws it and runs objectThink. The monster window it scans is the one updateMonsters left in
	 * the previous frame.
	 */
	private static final void updateObjects()
	{
		setRange(OBJECTS, (byte) 2);
		short a = RANGES[2]; short n = (short) (RANGES[3] - a + 1); 
		short[] p, p2;
		short[][] seenEnemyPairList = new short[n << 1][];
		for (short i = 0; i < n; i++)
		{
			p = (short[]) OBJECTS.elementAt(a + i);
			seenEnemyPairList[i << 1] = p[REMOVED] == 1 ? null : p;
			seenEnemyPairList[(i << 1) + 1] = null;
			if (seenEnemyPairList[i << 1] != null)
			{
				short min = 191;
				for (short j = RANGES[0]; j <= RANGES[1]; j++)
				{
					p2 = (short[]) MONSTERS.elementAt(j);
					if (p2[TOUCHABLE] == 1)
					{
						short[] s = seeEnemy(p2, p);
						s[2] = s[2] > s[3] ? s[2] : s[3];
						if (s[2] < min) { min = s[2]; seenEnemyPairList[(i << 1) + 1] = p2; } 
					}
				}
			}
		}

		for (short i = 0; i < n; i++)
		{
			if (seenEnemyPairList[i << 1] != null)
			{
				if (seenEnemyPairList[i << 1][NEED_RENDER] == 1) addToRender(seenEnemyPairList[i << 1]);
				if (-5 <= C.m_iSceneId && C.m_iSceneId <= -3) objectThink(seenEnemyPairList[i << 1], seenEnemyPairList[(i << 1) + 1]);
			}
		}
	}

	/**
	 * Applies one object's effect to its paired monster, then runs the object's own motion. Boxes
	 * are widened by 2 pixels on each side for touching, and mh and mw are the object's image
	 * height and width.
	 */
	private static final void objectThink(short[] me, short[] be)
	{
		short mh = getSubImageHeight(me[TYPE] - 7);
		short mw = getSubImageWidth(me[TYPE] - 7);
		if (be != null)
		{
			int[] be4 = rc_new_rect(be[RECT_X] - 2, be[RECT_Y], be[RECT_X + 2] + 2, be[RECT_Y + 2]);
			int[] me4 = rc_new_rect(me[RECT_X] - 2, me[RECT_Y], me[RECT_X + 2] + 2, me[RECT_Y + 2]);
			int[] isect4 = rc_intersect(be4, me4, null);
			switch (me[TYPE])
			{
				case 7:
				case 8:
				case 9:
				case 11:
					if (rc_empty(isect4)) break;
					
					// A pickup counts only when the object's top (image height plus altitude)
					// reaches the monster's altitude, so jumping over it misses.
					if (mh + me[ALTITUDE] >= be[ALTITUDE])
					{
						int textId = -1;
						int dmg = 0;
						if (me[TYPE] == 11)
						{
							// Only types 0 and 1 can take the weapon.
							if (be[TYPE] > 1) break;
							setPhase(be, (short) ((be[ATTACK_MODE] == 2) ? 20 : 0));
							be[HAS_WEAPON] = 1;
							textId = 57;
							dmg = -1;
						}
						else
						if (me[TYPE] == 7)
						{
							// Heals up to 10, measured against the base MONSTER_HP: with base 80
							// and HP 75 it adds 5. At full health the pickup stays on the ground.
							int missing = MONSTER_HP[be[TYPE]] - be[HP];
							if (missing <= 0) break;
							int heal = (missing > 10) ? 10 : missing;
							be[HP] += heal;
							textId = 56;
							dmg = heal;
						}
						else
						if (me[TYPE] == 8)
						{
							// Types 0 to 2 gain 10 HP and 200 frames of invulnerability.
							if (be[TYPE] > 2) break;
							be[HP] += 10;
							textId = 59;
							dmg = -1;
							be[INVULNERABLE] = 200;
						}
						else
						if (me[TYPE] == 9)
						{
							// Power lasts 350 frames and is refused while one is already active;
							// hit adds 5 damage during it.
							if (be[POWER_TIME] > 0) break;
							be[POWER_TIME] = 350;
							textId = 58;
							dmg = 5;
						}
						// The label text, with the amount appended unless dmg is -1.
						byte[] label = getText(textId);
						byte[] amount = Str2Text((dmg == -1) ? "" : new StringBuffer(" +").append(dmg).toString());
						byte[] text = new byte[label.length + amount.length];
						System.arraycopy(label, 0, text, 0, label.length);
						System.arraycopy(amount, 0, text, label.length, amount.length);
						playSound(2);
						addMessage(be, text, 12, 0xA08200);
						// The pickup is consumed, and the monster earns 6 pending points.
						me[ACTIVE] = 0;
						me[TOUCHABLE] = 0;
						me[REMOVED] = 1;
						be[PENDING_SCORE] += 6;
					}
					// PLACE_STATE 4 makes the monster's next move skip pit and obstacle results
					// while it overlaps the object.
					be[PLACE_STATE] = 4;
				break;
				
				case 10:
				{
					// barrel: can be pushed, climbed on and ridden
					int f = HEROES[be[TYPE]] + be[PHASE];
					// top spans the barrel's drawn height less 3 pixels at its altitude, and body
					// spans the monster's frame height. rider is the overlap of the barrel with
					// the current rider's box, or with this monster when there is no rider.
					int[] top = rc_new_rect(me[RECT_X], me[Y] - me[ALTITUDE] - mh + 3, me[RECT_X + 2], me[Y] - me[ALTITUDE]);
					int[] body = rc_new_rect(be[RECT_X], be[Y] - be[ALTITUDE] + RCMONSTER[(f << 2) + 1], be[RECT_X + 2],
						be[Y] - be[ALTITUDE] + RCMONSTER[(f << 2) + 3]);
					int[] rider = rc_intersect(DBARRELRIDER != null
						? rc_new_rect(DBARRELRIDER[RECT_X], DBARRELRIDER[RECT_Y], DBARRELRIDER[RECT_X + 2], DBARRELRIDER[RECT_Y + 2])
						: be4, me4, null);
					int[] touch = rc_intersect(top, body, null);
					int cx = rc_hcenter(be4);
					int cy = rc_vcenter(be4);
					int th = rc_height(top);
					int base = me[LAND_ALTITUDE] + me[ALTITUDE];
					// The current rider stays on top: its floor is the barrel's top, adjusted by
					// their difference in depth, and state 6 lets it move freely.
					if (!rc_empty(rider) && DBARRELRIDER == be)
					{
						be[LAND_ALTITUDE] = (short) (th + base + (be[Y] - me[Y]) + 1);
						be[PLACE_STATE] = 6;
					}
					else if (!rc_empty(isect4))
					{
						// Pushing: barrel and monster both on the ground with the body touching.
						// Moving up or down with the monster's centre inside the barrel's width,
						// or sideways inside its depth, moves the barrel the same way when the
						// barrel lies on that side. The pusher is slowed to half speed (state 5),
						// or stopped (state 0) while someone rides.
						if (me[MOVEABLE] == 1 && be[ALTITUDE] == be[LAND_ALTITUDE] && me[ALTITUDE] == me[LAND_ALTITUDE])
						{
							if (!rc_empty(touch))
							{
								if ((be[IS_UP] == 1 || be[IS_DOWN] == 1) && me4[0] < cx && cx < me4[2])
								{
									me[IS_UP] = (short) ((me4[1] < be4[1] && be[IS_UP] == 1) ? 1 : 0);
									me[IS_DOWN] = (short) ((me4[1] > be4[1] && be[IS_DOWN] == 1) ? 1 : 0);
									be[PLACE_STATE] = DBARRELRIDER != null ? (short) 0 : (short) 5;
								}
								else if ((be[IS_LEFT] == 1 || be[IS_RIGHT] == 1) && me4[1] < cy && cy < me4[3])
								{
									me[IS_LEFT] = (short) ((me4[0] < be4[0] && be[IS_LEFT] == 1) ? 1 : 0);
									me[IS_RIGHT] = (short) ((me4[0] > be4[0] && be[IS_RIGHT] == 1) ? 1 : 0);
									be[PLACE_STATE] = DBARRELRIDER != null ? (short) 0 : (short) 5;
								}
							}
							else
							{
								me[IS_DOWN] = me[IS_UP] = me[IS_RIGHT] = me[IS_LEFT] = 0;
							}
						}
						else if (base < be[ALTITUDE] && be[ALTITUDE] < base + th)
						{
							// A monster between the barrel's bottom and top height is stopped by a
							// movable barrel (state 0) and allowed through by a fixed one (state
							// 1).
							short blocked = (short) ((me[MOVEABLE] == 0) ? 1 : 0);
							be[PLACE_STATE] = blocked;
							me[PLACE_STATE] = blocked;
						}
						else if (be[ALTITUDE] >= base + th && DBARRELRIDER == null)
						{
							// Above the top with no rider yet, it becomes the only rider; LINK
							// ties it so heroesThink keeps its raised floor.
							be[LAND_ALTITUDE] = (short) (base + th + (be[Y] - me[Y]));
							be[LINK] = 10;
							DBARRELRIDER = be;
							be[PLACE_STATE] = 6;
						}
					}
					// The rider is released as soon as it stops overlapping.
					if (rc_empty(rider) && DBARRELRIDER != null)
					{
						DBARRELRIDER[LINK] = -1;
						DBARRELRIDER = null;
					}
					// A grounded barrel stops once it is no longer touched or its rider overlap
					// ends.
					if ((rc_empty(isect4) || rc_empty(rider)) && me[AIRBORNE] == 0)
					{
						me[IS_DOWN] = me[IS_UP] = me[IS_RIGHT] = me[IS_LEFT] = 0;
					}
				}
				break;
				
				case 12:
					// Entering an open door with up held. LINK remembers the door so it fires only
					// once until the monster leaves. The next level is the door's id, or 0 on kind
					// 1 levels.
					if (!rc_empty(isect4) && be[IS_UP] == 1 && me[DOOR_STATE] == 1 && be[LINK] != me[OBJECT_ID])
					{
						if (M.m_gameType != 1)
						{
							getInstance().initMessage(_iLevel == 0 ? (short) 50 : (short) 85, (short) 41, (short) 42, (short) 6, (short) -1);
						}
						else
						{
							getInstance().initMessage((short) 12, (short) 41, (short) -1, (short) 1, (short) -1);
							// the game ends here as after the boss: the score goes to the high-score check
							DPLAYERP[REMOVED] = 1;
						}
						m_iQueryLevelId = (LEVEL[(_iLevel << 1) + 1] != 1) ? me[OBJECT_ID] : 0;
						be[LINK] = me[OBJECT_ID];
						break;
					}
					if (be[LINK] == me[OBJECT_ID]) be[LINK] = -1;
				break;
				default:
				break;
			}
		}
	
		switch (me[TYPE])
		{
			case 10:
				// Push speeds decay. An airborne barrel lands when JUMP_SPEED runs out. A falling
				// barrel sinks until half its height is below the floor and becomes immovable;
				// otherwise it moves 2 pixels per held direction.
				me[PUSH_SPEED_X] += (me[PUSH_SPEED_X] > 0) ? -1 : (me[PUSH_SPEED_X] < 0) ? 1 : 0;
				me[PUSH_SPEED_Y] += (me[PUSH_SPEED_Y] > 0) ? -1 : (me[PUSH_SPEED_Y] < 0) ? 1 : 0;
				if (me[JUMP_SPEED] > 0 && me[AIRBORNE] == 1)
				{
					me[JUMP_SPEED]--;
					if (me[JUMP_SPEED] == 0) { me[AIRBORNE] = 0; me[ALTITUDE] = 0; }
				}
				if (me[FALL_OUT] == 1 && me[AIRBORNE] == 0) 
				{
					me[ALTITUDE]--;
					if (me[ALTITUDE] < -(mh >> 1)) {me[FALL_OUT] = 0; me[IS_DOWN] = me[IS_UP] = me[IS_RIGHT] = me[IS_LEFT] = 0; }
					me[MOVEABLE] = 0;
				}
				else
				if (me[MOVEABLE] == 1) findPlace(me, (me[IS_RIGHT] - me[IS_LEFT]) * 2, (me[IS_DOWN] - me[IS_UP]) * 2);
				
				me[PUSH_SPEED_X] = (short) ((me[IS_LEFT] == 1) ? -40 : (me[IS_RIGHT] == 1) ? 40 : me[PUSH_SPEED_X]);
				me[PUSH_SPEED_Y] = (short) ((me[IS_UP] == 1) ? -40 : (me[IS_DOWN] == 1) ? 40 : me[PUSH_SPEED_Y]);
			break;

			case 12:
				// Door opening. On kind 1 levels it waits until all enemies are gone; on kind 0
				// levels it waits until m_sMonsterCount / 2 reaches the door's id, so 4 type 3
				// defeats open doors 1 and 2.
				if (
					(
						(LEVEL[(_iLevel << 1) + 1] == 1 && m_sAllMonsterCount == 0)
						||
						(LEVEL[(_iLevel << 1) + 1] == 0 && me[OBJECT_ID] <= (m_sMonsterCount >> 1))
					)
					&& me[DOOR_STATE] == -1
				)
				{
					// In modes 0 and 3 a door slides open unless, on level 0, its level bit is
					// already set. Such a door turns to state 0, as do mode 1 doors other than id
					// 8 after the full clear. State 0 frees the camera, but the door never opens.
					boolean passed = ((1 << (me[OBJECT_ID] - 1)) & _bLevelCompleted) != 0 && _iLevel == 0;
					if ((M.m_gameType != 0 && M.m_gameType != 3 || passed)
						&& (M.m_gameType != 1 || m_sMonsterCount != 16 || me[OBJECT_ID] != (m_sMonsterCount >> 1)))
					{
						if (M.m_gameType == 1 || passed)
						{
							me[DOOR_STATE] = 0;
							m_sCamPos = MAXCAM[0];
						}
					}
					else
					{
						// the door slides open
						me[ALTITUDE] -= 4;
						// Opening lowers ALTITUDE by 4 per frame, which render applies as a
						// sideways shift. Once past its own width the door is open (state 1) and
						// hidden.
						if (me[ALTITUDE] < -mw) {me[DOOR_STATE] = 1; me[NEED_RENDER] = 0; m_sCamPos = MAXCAM[0]; }
					}
				}

				if (me[DOOR_STATE] == -1)
				{
					// A closed door caps the camera so the door's centre sits no further right
					// than the middle of the view: its X plus half its width, minus 88, half of
					// the 176-pixel view.
					m_sCamPos = (short) Math.min(me[X] - 88 + mw / 2, MAXCAM[0]);	
				}
			break;
			default:
			break;
		}
	}

	/**
	 * Moves each star 5 pixels a frame toward its facing. A star is removed when it is more than
	 * 191 pixels from the player, when a wall stops it, or after its first hit on an active
	 * monster of another side.
	 */
	private final static void updateStars()
	{
		for (int i = 0; i < STARS.size(); i++)
		{
			short[] p = (short[]) STARS.elementAt(i);
			if (p[NEED_RENDER] == 1) addToRender(p);
			if (-5 <= C.m_iSceneId && C.m_iSceneId <= -3)
			{
				if (Math.abs(p[X] - DPLAYERP[X]) > 191) { p[NEED_RENDER] = 0; STARS.removeElementAt(i--); continue; }
				
				findPlace(p, (p[MIRROR] == 0) ? 5 : -5, 0);
				
				if (p[ACTIVE] != 0) 
				{
					for (int j = RANGES[0]; j <= RANGES[1]; j++)
					{
						short[] p2 = (short[]) MONSTERS.elementAt(j);
						// stars do not hit the thrower's own side
						boolean c = ((p2[GROUP] == 0 && p[GROUP] == 3) || (p2[GROUP] == 1 && p[GROUP] == 4));
						if (p2[ACTIVE] != 0 && !c && hit(p, p2))
						{
							p[NEED_RENDER] = 0;
							STARS.removeElementAt(i--);
							break;
						}
					}
				}
				else {p[NEED_RENDER] = 0; STARS.removeElementAt(i--); }
			}
		}
	}

	/**
	 * Classifies a move of dx, dy for me's collision box. It returns 0 when blocked (with rcWall
	 * set), 1 when free, 2 for a pit and 3 for an obstacle to hop, or the pending PLACE_STATE when
	 * that is not 1. The box must stay inside the active window unless ENTERING is set, and tiles
	 * below 71 are walls.
	 */
	private static final short getMoveablePlace(short[] me, int dx, int dy)
	{
		int[] me_collision = rc_new_rect(me[RECT_X], me[RECT_Y], me[RECT_X + 2], me[RECT_Y + 2]);
		int[] me_collision2 = rc_offset(
			me_collision,
			dx,
			dy,
			null
		);
	
		int[] rect = rc_new_rect(
			m_sRangeMinX,
			0,
			m_sRangeMaxX,
			FIELDMAX[1]
		);
		int[] horizontal_collision = rc_intersect(rect, me_collision, null);
		int[] horizontal_collision2 = rc_intersect(rect, me_collision2, null);
		// inside tests whether the current box lies wholly within the window; inside2 tests the
		// moved box.
		boolean inside = !rc_empty(horizontal_collision) && rc_width(horizontal_collision) == rc_width(me_collision) && rc_height(horizontal_collision) == rc_height(me_collision);
		boolean inside2 = !rc_empty(horizontal_collision2) && rc_width(horizontal_collision2) == rc_width(me_collision2) && rc_height(horizontal_collision2) == rc_height(me_collision2);
		
		// A newcomer loses ENTERING once it is fully inside; stars keep it.
		if (inside && me[ENTERING] == 1 && me[TYPE] != 6) me[ENTERING] = 0;
		
		// Exit from a kind 2 level: the player stepping past the right edge of the field with no
		// enemies left picks level 9 when on level 8, and level 0 otherwise.
		if ((me == DPLAYERP && LEVEL[(_iLevel << 1) + 1] == 2) && m_sAllMonsterCount == 0 && me_collision2[2] >= FIELDMAX[0]) 
		{
			m_iQueryLevelId = (_iLevel == 8) ? (short) 9 : (short) 0;
			getInstance().initMessage((_iLevel == 8) ? (short) 50 : (short) 85, (short) 41, (short) 42, (short) 6, (short) -1);
		}
		
		// Leaving the window blocks the move. rcWall becomes the strip between the moved box and
		// the window edge, or null when the box was already wholly outside.
		if (!inside2 && me[ENTERING] == 0)
		{
			int a = rc_hcenter(me_collision2);
			int b = rc_hcenter(me_collision);
			int c = rc_vcenter(me_collision2);
			int d = rc_vcenter(me_collision);
			rcWall = (rc_empty(horizontal_collision)) ? null : rc_new_rect
			(
				(a > b) ? horizontal_collision2[2] : me_collision2[0], (c > d) ? horizontal_collision2[3] : me_collision2[1],
				(a < b) ? horizontal_collision2[0] : me_collision2[2], (c < d) ? horizontal_collision2[1] : me_collision2[3]
			);
			return 0;
		}
		
		// Clipping to the field keeps the tile loop inside MAP, including its extra row and
		// column.
		rc_intersect(me_collision2, rc_new_rect(0, 0, FIELDMAX[0], FIELDMAX[1]), me_collision2);
	
		// pit: every tile is 97, obstacle: a tile above 97 to hop over
		boolean pit = true;
		boolean obstacle = false;
		
		for (int line = me_collision2[1] >> 4; line <= me_collision2[3] >> 4; line++)
		{
			for (int column = me_collision2[0] >> 4; column <= me_collision2[2] >> 4; column++)
			{
				// Any wall tile blocks the move at once, with rcWall set to the overlap with that
				// tile.
				if (MAP[line][column] < 71)
				{
					rcWall = rc_intersect(
						rc_new_rect(
							column << 4,
							line << 4,
							(column + 1) << 4, 
							(line + 1) << 4
						),
						me_collision2,
						rcWall
					);
					return 0;
				}
				// Obstacle tiles count only for grounded movers, and rcWall grows to cover all of
				// them.
				if (MAP[line][column] > 97 && me[AIRBORNE] == 0)
				{
					int[] rc = rc_new_rect((column << 4), (line << 4), (column + 1) << 4, (line + 1) << 4);
					rcWall = (rcWall == null) ? rc :
					rc_new_rect(
						Math.min(rc[0], rcWall[0]),
						Math.min(rc[1], rcWall[1]),
						Math.max(rc[2], rcWall[2]),
						Math.max(rc[3], rcWall[3])
					);
					obstacle = true;
				}
				else
				if (MAP[line][column] != 97)
				{
					// Any other tile, or an obstacle tile met in the air, counts as solid floor.
					pit = false;
				}
			}
		} 
	
		if (rcWall != null) rc_intersect(rcWall, me_collision2, rcWall);
		
		// A pending state overrides the tile result. An obstacle wins over plain ground but not
		// over a pit.
		if (me[PLACE_STATE] != 1) return me[PLACE_STATE];
		if (obstacle && !pit && me[PLACE_STATE] != 5) return 3;
		if (pit) return 2;
		return 1;
	}

	/**
	 * Keeps the vector sorted after a small move by trading places with a neighbour on either side
	 * that the record has passed, updating both INDEX values.
	 */
	private static final void swap(short[] p, Vector p3)
	{
		short a = p[INDEX];
		short b = (short) Math.max(0, a - 1);
		short c = (short) Math.min(p3.size() - 1, a + 1);
		
		short[] p2 = (short[]) p3.elementAt(b);
		if (p[X] < p2[X])
		{
			p[INDEX] = b;
			p2[INDEX] = a;
			p3.setElementAt(p2, a);
			p3.setElementAt(p, b);
		}
		
		p2 = (short[]) p3.elementAt(c);
		if (p2[X] < p[X])
		{
			p[INDEX] = c;
			p2[INDEX] = a;
			p3.setElementAt(p2, a);
			p3.setElementAt(p, c);
		}
	}

	/**
	 * Moves the position and the box together without collision checks, then re-sorts the record
	 * in OBJECTS (group 2) or MONSTERS (groups 0 and 1); stars belong to neither vector.
	 */
	private static final void setPlace(short[] p, int dx, int dy)
	{
		p[X]+= dx;
		p[Y] += dy;
		p[RECT_X] += dx;
		p[RECT_Y] += dy;
		p[RECT_X + 2] += dx;
		p[RECT_Y + 2] += dy;
		
		if (p[GROUP] == 2) swap(p, OBJECTS);
		else
		if (p[GROUP] == 0 || p[GROUP] == 1) swap(p, MONSTERS);
	}

	/**
	 * Moves by dx, dy according to getMoveablePlace, then clears rcWall and resets PLACE_STATE to
	 * 1, so any override lasts for one move.
	 */
	private static final void findPlace(short[] me, int dx, int dy)
	{
		int[] me_collision = rc_new_rect(me[RECT_X], me[RECT_Y], me[RECT_X + 2], me[RECT_Y + 2]);
		
		switch (getMoveablePlace(me, dx, dy))
		{
			case 0:
				// When blocked, stars become inactive. Other movers are pushed away from the wall
				// area by |2 - its width| pixels, so a 3-pixel overlap gives 1 pixel.
				if (me[TYPE] == 6) { me[ACTIVE] = 0; break; }
				if (rcWall != null)
				setPlace(me,
				sign(rc_hcenter(me_collision) - rc_hcenter(rcWall)) * Math.abs(2 - rc_width(rcWall)),
				sign(rc_vcenter(me_collision) - rc_vcenter(rcWall)) * Math.abs(2 - rc_height(rcWall))
				);
			break;
			case 1:
			case 4:
				setPlace(me, dx, dy);
			break;
			case 2:
				// A grounded mover over a pit falls out with HP 0, which heroesThink turns into
				// removal after 8 frames.
				if (me[AIRBORNE] == 1) setPlace(me, dx, dy);
				else {me[FALL_OUT] = 1; me[HP] = 0; }
			break;
			case 3:
				// Hop: sets a small jump and knock-back, and steers toward the obstacle's centre
				// so the jump carries over it; creatures below type 7 enter phase 7 at once.
				if (me[AIRBORNE] == 1) setPlace(me, dx, dy);
				else
				if (me[AIRBORNE] == 0)
				{
					// hop over the obstacle
					me[KNOCK_DX] = 3;
					me[JUMP_SPEED] = 3;
					me[AIRBORNE] = 1;
					setPlace(me, dx, dy);
					rc_offset(me_collision, dx, dy, me_collision);
					boolean touch = rcWall != null && !rc_empty(rcWall);
					me[IS_RIGHT] = (short) ((rc_hcenter(me_collision) < rc_hcenter(rcWall) && touch) ? 1 : 0);
					me[IS_LEFT] = (short) ((rc_hcenter(me_collision) > rc_hcenter(rcWall) && touch) ? 1 : 0);
					me[IS_DOWN] = (short) ((rc_vcenter(me_collision) < rc_vcenter(rcWall) && touch) ? 1 : 0);
					me[IS_UP] = (short) ((rc_vcenter(me_collision) > rc_vcenter(rcWall) && touch) ? 1 : 0);
					
					if (me[TYPE] < 7) initPhase(me, (short) 7);
				}
			break;
			case 5:
				// Half speed when pushing from the floor, full speed when standing on a barrel.
				if (me[LAND_ALTITUDE] == 0) setPlace(me, dx >> 1, dy >> 1);
				else setPlace(me, dx, dy);
			break;
			case 6:
				setPlace(me, dx, dy);
			break;
			case 7:
				// State 7 reverses the horizontal part of the move.
				setPlace(me, -dx, dy);
			break;
			default:
			break;
		}
		rcWall = null;
		me[PLACE_STATE] = 1;
	}

	/**
	 * Moves the camera on one axis toward a destination that keeps DPLAYERP inside a band of the
	 * view. Horizontally the player is centred at 88 pixels, or kept between 44 and 132 in versus;
	 * vertically it stays 120 pixels below the top, or between 100 and 140 in versus. The camera
	 * steps 2 pixels, or 4 when more than deltaBorder / 2 away, and is clamped between 0 and the
	 * axis limit, which for x is also capped by m_sCamPos.
	 */
	protected final static void fixCamera(int axis)
	{
		int size = (axis == 0) ? 176 : 160;
		int delta = (axis == 0) ? 0 : 80;
		int size2 = (axis == 0) ? 176 : 80; 
		int deltaBorder = ((M.m_gameType == 2) ? size2 >> 1 : size2) >> 1;
		
		short	p = DPLAYERP[axis];
	
		if (p - CAMDESTINATION[axis] > size - deltaBorder)
		{
			CAMDESTINATION[axis] = (short) (p - (size - deltaBorder));	
			if (CAMDESTINATION[axis] < 0) CAMDESTINATION[axis] = 0;
			if (CAMDESTINATION[axis] > MAXCAM[axis]) CAMDESTINATION[axis] = MAXCAM[axis];
		}
		
		if (p - CAMDESTINATION[axis] < delta + deltaBorder)
		{
			CAMDESTINATION[axis] = (short) (p - (deltaBorder + delta));
			if (CAMDESTINATION[axis] < 0) CAMDESTINATION[axis] = 0;
			if (CAMDESTINATION[axis] > MAXCAM[axis]) CAMDESTINATION[axis] = MAXCAM[axis];
		}
		
		// the camera moves faster when far from its destination
		int distance = Math.abs(CAMDESTINATION[axis] - m_sCamera[axis]);
		int speed = 2;
		int step = sign(CAMDESTINATION[axis] - m_sCamera[axis]) * Math.min(distance, (distance > deltaBorder >> 1) ? speed << 1 : speed);
		m_sCamera[axis] += step;
		
		short end = (short) Math.min((axis == 0) ? m_sCamPos : MAXCAM[axis], MAXCAM[axis]);
	
		m_sCamera[axis] = (m_sCamera[axis] >= 0) ? m_sCamera[axis] : 0;
		m_sCamera[axis] = (m_sCamera[axis] > end) ? end : m_sCamera[axis];
	}

	/**
	 * Keeps the 12 by 10 tile buffer in step with the camera on one axis. When the camera's tile
	 * changes, only the ring slot that wraps round is redrawn, with the newly exposed column or
	 * row.
	 */
	protected final static void fixGSRender(byte axis)
	{	
		int size = (axis == 0) ? 12 : 10;
		int size2 = (axis == 0) ? 10 : 12;
		
		byte a = (byte) (m_sCamera[axis] >> 4);
		
		// the tile buffer is cyclic: redraw only the row or column that scrolled in
		if (a != m_iTA[axis])
		{
			byte tile;
			byte last_id;
			// Moving back, the ring start steps back one slot and receives tile a. Moving forward,
			// the old start slot receives a + size - 1, the tile just past the view, and the start
			// advances. Camera steps of at most 4 pixels keep the change to one tile per call.
			if (a < m_iTA[axis])
			{
				m_iTA[2 + axis]--;
				if (m_iTA[2 + axis] < 0) m_iTA[2 + axis] = (byte) (size - 1);
				tile = a;
				last_id = m_iTA[2 + axis];
			}
			else
			{
				last_id = m_iTA[2 + axis];
				m_iTA[2 + axis]++;
				if (m_iTA[2 + axis] > size - 1) m_iTA[2 + axis] = 0;
				tile = (byte) (a + size - 1);
			}
			m_iTS[last_id + axis * 12] = tile;
			int x = (axis == 0) ? last_id << 4 : 0;
			int y = (axis != 0) ? last_id << 4 : 0;
			
			for (byte j = 0; j < size2; j++)
			{
				if (axis == 0) y = j << 4;
				else x = j << 4;
				int[] vprt = {
					x,
					y,
					x + 16,
					y + 16
				};
			
				byte k1 = (axis == 0) ? last_id : j;
				byte l = (axis == 0) ? j : last_id;
				
				byte col = m_iTS[k1];
				byte row = m_iTS[l + 12]; 
				// Tiles number the tileset row by row. With TILE_NX 8, tile 19 is column 3 and row
				// 2, so the image is offset by 48 and 32 pixels and clipped to the 16-pixel cell.
				int off_x = MAP[row][col] % TILE_NX << 4;
				int off_y = MAP[row][col] / TILE_NX << 4; 
				
				renderImage(m_GBuffer, 8 + LEVEL[_iLevel << 1], x - off_x, y - off_y, 0, vprt);
			}
		}
		m_iTA[axis] = a;
	}
	
	/**
	 * Draws the tile buffer, then RENDER in depth order with shadows and energy bars, then blood,
	 * messages, drops and the status display. Blood, message and drop lifetimes tick here, once
	 * per drawn frame.
	 */
	protected void render(Graphics g, long time)
	{
		// The ring buffer is 192 by 160 pixels, and drawing it at four offsets of 192 and 160
		// shows it unwrapped. Ring start slot 3 with camera x 37 gives xb 53.
		int xb = m_sCamera[0] % 16 + (m_iTA[2] << 4);
		int yb = m_sCamera[1] % 16 + (m_iTA[3] << 4);
	
		renderImage(g, ID_BUFFER, -xb, -yb, 0, RC_GAME);
		renderImage(g, ID_BUFFER, 192 - xb, -yb, 0, RC_GAME);
		renderImage(g, ID_BUFFER, -xb, 160 - yb, 0, RC_GAME);
		renderImage(g, ID_BUFFER, 192 - xb, 160 - yb, 0, RC_GAME);
		
		int dx = -m_sCamera[0];
		int dy = -m_sCamera[1];
		
		for (int i = 0; i < RENDER.size(); i++)
		{
			short[] p = (short[]) RENDER.elementAt(i);
			switch (p[TYPE])
			{
				case 0:
				case 1:
				case 2:
					// A shadow is drawn under types 0 and 1 only while they are on the floor, and
					// always under type 2.
					if (p[LAND_ALTITUDE] != 0 && p[TYPE] != 2) break;
					renderSubImage(g, 7, p[X] + dx + ((p[MIRROR] == 0) ? 1 : -1), p[Y] + dy + 2, 33, RC_GAME);
				break;
				case 3:
				case 4:
				case 5:
				case 6:
				break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				{
					// Objects are clipped to the game area. A door is drawn shifted by -ALTITUDE
					// in x, so opening slides it sideways; other objects are raised by ALTITUDE.
					int[] cl = rc_intersect(
						rc_new_rect(
							p[RECT_X] + dx,
							p[Y] + dy - getSubImageHeight(p[TYPE] - 7),
							p[RECT_X + 2] + dx, 
							p[Y] + dy
						),
						RC_GAME,
						null
					);

					renderSubImage(
						g,
						p[TYPE] - 7,
						((p[TYPE] == 12) ? p[X] - p[ALTITUDE] : p[X]) + dx,
						((p[TYPE] == 12) ? p[Y] : p[Y] - p[ALTITUDE]) + dy,
						32,
						rc_empty(cl) ? rc_new_rect(0, 0, 0, 0) : cl
					); 
				}
				continue;
				default:
				continue;
			}
			
			renderFrameImage(g, p[TYPE], p[PHASE], p[X] + dx, p[Y] - p[ALTITUDE] + dy, p[ALTITUDE], p[MIRROR], 0, RC_GAME);
			if (p[HP] > 0 && p[TYPE] != 6)
			{
				// energy bar above the head
				setClip(g, RC_GAME);
				g.setColor(0x212021);
				int f = HEROES[p[TYPE]] + p[PHASE];
				int h = RCMONSTER[(f << 2) + 3] - RCMONSTER[(f << 2) + 1];
				g.drawRect(p[X] + dx - 10 - 1, p[Y] + dy - p[ALTITUDE] - h - 7, 21, 4);
				g.setColor(p[GROUP] == 1 ? 0xCB00 : 0xFC1E35);
				// Bar width scales HP to 20 pixels, so 40 of 80 gives 10; a positive HP that
				// rounds down to 0 still shows 2 pixels.
				byte w = (byte) (p[HP] > p[MAX_HP] ? 20 : 20 * p[HP] / p[MAX_HP]);
				byte len = 0;
				if (p[HP] > 0) len = (w > 0) ? w : (byte) 2;
				g.fillRect(p[X] + dx - 10, p[Y] + dy - p[ALTITUDE] - h - 6, len, 3);
			}
		}
		
		int[] p2;
		for (int i = 0; i < BLOODS.size(); i++)
		{
			p2 = (int[]) BLOODS.elementAt(i); 
			renderSubImage(g, 6, p2[0] + dx, p2[1] + dy, 3, RC_GAME);
			p2[2]--;
			if (p2[2] <= 0) BLOODS.removeElementAt(i--);
		}
		
		for (int j = 0; j < MESSAGES.size(); j++)
		{
			Vector message = (Vector) MESSAGES.elementAt(j);
			p2 = (int[]) message.elementAt(0);
			byte[] text = (byte[]) message.elementAt(1);
			
			// The box is the text width plus 3. The text shifts one pixel each other frame, and
			// the box rises 2 pixels per frame.
			int w = p2[3] + 3;
			int h = textHeight(FNT_DEF) + 3;
			
			int x = p2[0] - (w >> 1) + dx;
			int y = p2[1] + dy;
			setClip(g, RC_GAME);
			g.setColor(0x212021);
			g.fillRoundRect(x - 2, y - 2, w, h, 5, 5);
			g.setColor(p2[4]);
			g.fillRoundRect(x - 1, y - 1, w - 2, h - 2, 5, 5);
			renderText(g, FNT_DEF, text, 0, text.length, x + (((p2[2] & 2) == 0) ? 1 : -1), y, 0, RC_GAME);
			p2[1] -= 2;
			p2[2]--;
			if (p2[2] <= 0) MESSAGES.removeElementAt(j--);
		}
		
		for (int i = 0; i < BDROPS.size(); i++)
		{
			short[] drop = (short[]) BDROPS.elementAt(i);	
			// Drops fly with gravity until they pass their floor y, then rest until their 12
			// frames run out.
			if (drop[1] <= drop[5])
			{
				drop[0] += drop[2];
				drop[1] += drop[3];
				drop[3]++;
			}
			renderSubImage(g, 10, drop[0] + dx, drop[1] + dy, 0, RC_GAME);
			drop[4]--;
			if (drop[4] <= 0) BDROPS.removeElementAt(i--);
		}
		
		setClip(g, RC_GAME);
		
		g.setColor(0x212021);
		g.fillRoundRect(((M.m_gameType == 2) ? 66 : -5) - 1, -6, 44 + ((M.m_gameType != 2) ? 5 : 0) + 2, 22, 5, 5);
		g.fillRoundRect(-6, 144, 51, 22, 5, 5);
		g.setColor(0x00A1A1);
		g.fillRoundRect((M.m_gameType == 2) ? 66 : -5, -5, 44 + ((M.m_gameType != 2) ? 5 : 0), 20, 5, 5);
		g.fillRoundRect(-5, 145, 49, 20, 5, 5);
		// The mode icon rests at y 153. A switch sets _sInfoFrames to 10, which drops the icon to
		// 160, and it climbs back over 10 frames.
		renderSubImage(g, 
		(DPLAYERP[ATTACK_MODE] == 0) ? 11 : 
		(
			(DPLAYERP[ATTACK_MODE] == 2) ? ((DPLAYERP[TYPE] == 0) ? 129 : 134) :
			((DPLAYERP[TYPE] == 0) ? 122  : 124)
		),
		22,
		160 - (15 * (10 - _sInfoFrames) / 10 >> 1),
		3, RC_GAME
		);
		_sInfoFrames -= (_sInfoFrames == 0) ? 0 : 1;
		
		// Versus shows the round number and a mark for each side that has a win; other modes show
		// the score.
		if (M.m_gameType == 2)
		{
			renderTextS(g, FNT_DEF, new StringBuffer().append(_sRounds).toString(), 88, 7, 3, RC_GAME);
			if (_sWinPl > 0) renderSubImage(g, 2, 65, 1, 24, RC_GAME);
			if (_sWinMo > 0) renderSubImage(g, 2, 111, 1, 0, RC_GAME);
		} else
		renderTextS(g, FNT_DEF, new StringBuffer().append(DPLAYERP[SCORE]).toString(), 43, 7, 10, RC_GAME);
		if (DPLAYERP[POWER_TIME] > 0) renderSubImage(g, 2, 1, 16, 0, RC_GAME);
	
		// blinking arrow while the way ahead is open
		if (M.m_gameType != 2	&&	m_sCamPos != m_sCamera[0])
		{
			// m_sArrowC cycles from 0 to 11. The arrow jitters by bit 1, and its second part shows
			// in the upper half of the cycle.
			m_sArrowC = (short) ((m_sArrowC <= 10) ? m_sArrowC + 1 : 0);
			short w = getSubImageWidth(8);
			renderSubImage(g, 8, 176 - w + (((m_sArrowC & 2) == 0) ? 1 : -1), 12, 3, RC_GAME);
			if (m_sArrowC > 5) renderSubImage(g, 9, 176 - w, 25, 3, RC_GAME);
		}
	}

	/**
	 * Redraws the whole tile buffer for the current camera and resets the ring start to slot 0;
	 * Load calls it once the new level's camera is set.
	 */
	private static final void RenderBuffer()
	{
		m_iTA[0] = (byte) (m_sCamera[0] >> 4);
		m_iTA[1] = (byte) (m_sCamera[1] >> 4);
		m_iTA[2] = m_iTA[3] = 0; 
	
		for (int i = 0; i < 12; i++)
		{
			m_iTS[i] = (byte) (m_iTA[0] + i);
		}
		
		for (int j = 0; j < 10; j++)
		{
			m_iTS[j + 12] = (byte) (m_iTA[1] + j);
		}
		
		for (int i = 0; i < 12; i++)
		{
			int x = i << 4;
			for (int j = 0; j < 10; j++)
			{
				int y = j << 4;
				int[] vprt = {
					x,
					y,
					x + 16,
					y + 16
				};
				
				byte a = m_iTS[i];
				byte b = m_iTS[j + 12]; 
				int off_x = MAP[b][a] % TILE_NX << 4;
				int off_y = MAP[b][a] / TILE_NX << 4; 
				
				renderImage(m_GBuffer, 8 + LEVEL[_iLevel << 1], x - off_x, y - off_y, 0, vprt);
			}	
		}
	}
	
	/**
	 * Inserts before the first record with a larger Y + LAND_ALTITUDE, so equal keys keep their
	 * arrival order and raised records draw over lower ones.
	 */
	private static final void addToRender(short[] p)
	{
		if (RENDER.size() > 0)
		{
			for (int i = 0; i < RENDER.size(); i++)
			{
				short[] ps = (short[]) RENDER.elementAt(i);
					if (p[Y] + p[LAND_ALTITUDE] < ps[Y] + ps[LAND_ALTITUDE]) {
					RENDER.insertElementAt(p, i);
					return;
				}
			}
		}
		RENDER.addElement(p);
	}

	/**
	 * Inserts p before the first record with a larger X, increments the INDEX of every record
	 * behind it, and returns p's index; a record with equal X goes after the existing ones.
	 */
	private static final short addToVector(short[] p, Vector P2)
	{
		if (P2.size() > 0)
		{
			for (short i = 0; i < P2.size(); i++)
			{
				short[] ps = (short[]) P2.elementAt(i);
					if (p[X] < ps[X]) {
					P2.insertElementAt(p, i);
					for (int j = i + 1; j < P2.size(); j++)
					{
						ps = (short[]) P2.elementAt(j); ps[INDEX]++;
					}
					return i;
				}
			}
		}
		P2.addElement(p);
		return (short) (P2.size() - 1);
	}

	/**
	 * On entering a scene, shows its opening message. For -2 that is 36 in mode 1, 84 in versus,
	 * or 73 + _iLevel otherwise; -8, -7 and -6 show 12 or 52.
	 */
	protected final void init(long time)
	{
		switch (C.m_iSceneId)
		{
			case -2:
				getInstance().initMessage((short) ((M.m_gameType == 1) ? 36 : (M.m_gameType == 2) ? 84 : 73 + _iLevel), (short) 46, (short) -1, (short) 3, (short) -1);
			break;
			case -8:
				getInstance().initMessage((short) 12, (short) -1, (short) -1, (short) 1, (short) -1);
			break;
			case -7:
				getInstance().initMessage((short) 52, (short) -1, (short) -1, (short) 4, (short) -1);
			break;
			case -6:
				getInstance().initMessage((short) 52, (short) -1, (short) -1, (short) 2, (short) -1);
			break;
			default:
			break;
		}
	}

	protected final void uninit(long time)
	{
	}

	/**
	 * Reads the map and its records, then adds DPLAYERP at x 30, or near the centre in versus.
	 * When asked and a partner is chosen, it adds DPLAYERS beside it as an ally, or in versus 88
	 * pixels to the right as a group 0 opponent facing left.
	 */
	protected static final void loadLevel(int level, int withPartner)
	{
		readMap(level);
		boolean versus = M.m_gameType == 2;
		// FIELDMAX[0] - 88 >> 1 equals (width - 88) / 2, so two versus fighters 88 pixels apart
		// sit either side of the field's centre.
		short x = versus ? (short) (FIELDMAX[0] - 88 >> 1) : (short) 30;
		DPLAYERP = createPlayers(M.m_gamePlayerP, 1, x, 100, 0, 0);
		DPLAYERP[INDEX] = addToVector(DPLAYERP, MONSTERS);
		if (withPartner == 1 && M.m_gamePlayerS != -1)
		{
			DPLAYERS = createPlayers(M.m_gamePlayerS, versus ? 0 : 1, versus ? x + 88 : x, versus ? 100 : 90, 0, versus ? 1 : 0);
			DPLAYERS[INDEX] = addToVector(DPLAYERS, MONSTERS);
		}
		System.gc();
	}

	/**
	 * Empties every vector, drops the map, makes new RANGES and camera arrays, frees images from
	 * index 8 to the second-to-last, and zeroes the level counters. DPLAYERP and the progress
	 * fields are left untouched.
	 */
	protected static final void Reset()
	{
		MONSTERS.removeAllElements();
		OBJECTS.removeAllElements();
		RENDER.removeAllElements();
		MESSAGES.removeAllElements();
		BLOODS.removeAllElements();
		BDROPS.removeAllElements();
		STARS.removeAllElements();
		MAP = null;
		RANGES = new short[4];
		m_sCamera = new short[2];
		for (int i = 8; i < S.__arrImages.length - 1; i++)
		{
			S.freeImage(i);
		}
		m_sCamPos = 0;
		m_sMonsterCount = 0;
		m_sDoorsCount = 0;
		m_sBarrelCount = 0;
		m_sAllMonsterCount = 0;
	}

	/**
	 * Builds the next level from the current state. Mode 1 starts level 0 alone. Versus counts a
	 * round and picks a level from 10 up. A set m_iQueryLevelId loads that level carrying _sScore.
	 * Modes 0 and 3 start fresh when there is no GAME store; otherwise record 1 of that store
	 * restores difficulty, level, progress, score, mode and heroes. Every path ends by filling the
	 * tile buffer.
	 */
	protected static final void Load()
	{
		Reset();
		if (M.m_gameType == 1)
		{
			_iDifficulty = M._iDifficulty;
			_iLevel = 0;
			loadLevel(_iLevel, 0);
		}
		else if (M.m_gameType == 2)
		{
			_iDifficulty = M._iDifficulty;
			_sRounds++;
			_iLevel = (short) (10 + rnd(0, 2));
			loadLevel(_iLevel, 1);
			// Versus starts the camera at the middle of its range.
			CAMDESTINATION[0] = m_sCamera[0] = (short) (MAXCAM[0] >> 1);
		}
		else if (m_iQueryLevelId != -1)
		{
			_iLevel = m_iQueryLevelId != -1 ? m_iQueryLevelId : _iLevel;
			loadLevel(_iLevel, (M.m_gameType == 3) ? 1 : 0);
			DPLAYERP[PENDING_SCORE] = _sScore;
		}
		else if (!hasRS("GAME") && (M.m_gameType == 3 || M.m_gameType == 0))
		{
			_iDifficulty = M._iDifficulty;
			_iLevel = 0;
			_bLevelCompleted = 0;
			_sScore = 0;
			loadLevel(_iLevel, (M.m_gameType == 3) ? 1 : 0);
		}
		else if (hasRS("GAME") && M.m_gameType != 1 && M.m_gameType != 2)
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("GAME", false);
				ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream in = new DataInputStream(stream);
				_iDifficulty = in.readShort();
				_iLevel = in.readByte();
				_bLevelCompleted = in.readByte();
				_sScore = in.readShort();
				M.m_gameType = in.readByte();
				M.m_gamePlayerP = in.readByte();
				M.m_gamePlayerS = in.readByte();
				store.closeRecordStore();
			}
			catch (Exception e) {}
			// Runs even when the read failed, using the fields as they were before.
			loadLevel(_iLevel, (M.m_gameType == 3) ? 1 : 0);
			DPLAYERP[PENDING_SCORE] = _sScore;
		}
		CAMDESTINATION[1] = 100;
		RenderBuffer();
	}

	/**
	 * Replaces the GAME store with one record in the layout Load reads: difficulty as a short,
	 * level and progress bits as bytes, score as a short, then mode and the two hero choices as
	 * bytes. Only modes 0 and 3 save, and a removed player leaves no save.
	 */
	protected static final void Save()
	{
		if (hasRS("GAME") && (M.m_gameType == 3 || M.m_gameType == 0))
		{
			deleteRS("GAME");
		}
		if (DPLAYERP[REMOVED] == 0 && (M.m_gameType == 3 || M.m_gameType == 0))
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("GAME", true);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(stream);
				out.writeShort(_iDifficulty);
				out.writeByte(_iLevel);
				out.writeByte(_bLevelCompleted);
				out.writeShort(_sScore);
				out.writeByte(M.m_gameType);
				out.writeByte(M.m_gamePlayerP);
				out.writeByte(M.m_gamePlayerS);
				store.addRecord(stream.toByteArray(), 0, stream.size());
				store.closeRecordStore();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Queues floating text 10 pixels above the top of p's frame, lasting time frames.
	 */
	protected static final void addMessage(short[] p, byte[] text, int time, int color)
	{
		int f = HEROES[p[TYPE]] + p[PHASE];
		int[] info = {
			p[X],
			p[Y] - p[ALTITUDE] - (RCMONSTER[(f << 2) + 3] - RCMONSTER[(f << 2) + 1]) - 10,
			time,
			textWidth(FNT_DEF, text, 0, text.length),
			color
		};
		Vector message = new Vector();
		message.addElement(info);
		message.addElement(text);
		MESSAGES.addElement(message);
	}

	/**
	 * Makes a creature record at rest, facing flip, with HP taken from MONSTER_HP; in versus every
	 * creature gets MONSTER_HP[0], 80. Types 3 to 5 add to the enemy count, type 2 stands 3 pixels
	 * up and counts as airborne, and type 6 is airborne and untouchable.
	 */
	protected static final short[] createPlayers(int type, int group, int x, int y, int altitude, int flip)
	{
		short[] p = new short[C_ARGS];
		p[X] = (short) x;
		p[Y] = (short) y;
		p[ALTITUDE] = (short) altitude;
		p[TYPE] = (short) type;
		p[GROUP] = (short) group;
		p[MIRROR] = -1;
		p[LAND_ALTITUDE] = 0;
		p[NEXT_PHASE] = -1;
		p[PHASE] = 0;
		p[ANIMATION_PHASE] = 2;
		p[TOUCHABLE] = 1;
		p[ACTIVE] = 1;
		p[NEED_RENDER] = 1;
		p[REMOVED] = 0;
		p[PLACE_STATE] = 1;
		p[ENTERING] = 1;
		p[INVULNERABLE] = 0;
		setFlip(p, flip);
		int hp;
		if (M.m_gameType == 2)
		{
			hp = MONSTER_HP[0];
		}
		else
		{
			// enemies get stronger with difficulty and level
			hp = MONSTER_HP[p[TYPE]]
				+ ((group == 0) ? (_iDifficulty == 0 ? -5 : _iDifficulty == 2 ? 5 : 0) : 0)
				+ ((group == 0) ? _iLevel / 3 * 5 : 0);
		}
		// A type 3 enemy on difficulty 2 at level 7 gets 15 + 5 + 10 = 30.
		p[MAX_HP] = (short) hp;
		p[HP] = p[MAX_HP];
		// Starting with a full throw delay means no throw can happen in the first 27 frames.
		p[THROW_DELAY] = 27;
		switch (p[TYPE])
		{
			case 2:
				p[ALTITUDE] = 3;
				p[LAND_ALTITUDE] = 3;
				p[AIRBORNE] = 1;
				p[ATTACK_MODE] = 0;
			break;
			case 3:
			case 5:
				m_sAllMonsterCount++;
				p[ATTACK_MODE] = 0;
			break;
			case 4:
				m_sAllMonsterCount++;
				p[ATTACK_MODE] = 1;
			break;
			case 6:
				p[AIRBORNE] = 1;
				p[TOUCHABLE] = 0;
			break;
			default:
				p[AIRBORNE] = 0;
				p[ATTACK_MODE] = 0;
			break;
		}
		return p;
	}

	/**
	 * Makes an untouchable object record in group 2. Barrels and doors get ids counted from 1
	 * within the level and DOOR_STATE -1, and only barrels are movable. The box spans the image
	 * width from X and is 4 pixels deep.
	 */
	protected static final short[] createObjects(int type, int x, int y)
	{
		short[] p = new short[C_ARGS];
		p[X] = (short) x;
		p[Y] = (short) y;
		p[ALTITUDE] = 0;
		p[TYPE] = (short) type;
		p[GROUP] = 2;
		p[MIRROR] = -1;
		p[LAND_ALTITUDE] = 0;
		p[NEED_RENDER] = 1;
		p[ACTIVE] = 1;
		p[TOUCHABLE] = 0;
		p[REMOVED] = 0;
		p[ENTERING] = 1;
		p[PLACE_STATE] = 1;
		switch (p[TYPE])
		{
			case 10:
				m_sBarrelCount++;
				p[OBJECT_ID] = m_sBarrelCount;
				p[DOOR_STATE] = -1;
				p[AIRBORNE] = 0;
				p[MOVEABLE] = 1;
			break;
			case 12:
				m_sDoorsCount++;
				p[OBJECT_ID] = m_sDoorsCount;
				p[DOOR_STATE] = -1;
				p[MOVEABLE] = 0;
				p[Y] = (short) y;
				p[ALTITUDE] = 0;
			break;
			default:
				p[MOVEABLE] = 0;
			break;
		}
		p[RECT_X] = p[X];
		p[RECT_Y] = (short) (p[Y] - 2);
		p[RECT_X + 2] = (short) (p[X] + getSubImageWidth(p[TYPE] - 7));
		p[RECT_Y + 2] = (short) (p[Y] + 2);
		return p;
	}

	/**
	 * Loads map<level>.mp as two shorts (width and height in tiles) followed by rows of tile
	 * bytes, and derives FIELDMAX, MAXCAM and TILE_NX from them. It then reads mobj<level>.mp as
	 * records of three shorts (type, x, y) until a read throws. Types below 6 become group 0
	 * creatures facing left in MONSTERS; all others become objects in OBJECTS.
	 */
	protected static final void readMap(int level)
	{
		try
		{
			DataInputStream file = getFile(new StringBuffer("map").append(level).append(".mp").toString());
			FIELD_NX = (byte) file.readShort();
			FIELD_NY = (byte) file.readShort();
			FIELDMAX = new short[]{(short) (FIELD_NX << 4), (short) (FIELD_NY << 4)};
			MAXCAM = new short[]{(short) (FIELDMAX[0] - 176), (short) (FIELDMAX[1] - 160)};
			MAP = new byte[FIELD_NY + 1][FIELD_NX + 1];
			for (int line = 0; line < FIELD_NY; line++)
			{
				file.readFully(MAP[line], 0, FIELD_NX);
			}
			file.close();
			TILE_NX = (byte) (getImage(8 + LEVEL[level << 1]).getWidth() / 16);
			DataInputStream objects = getFile(new StringBuffer("mobj").append(level).append(".mp").toString());
			boolean done = false;
			// records are read until the stream ends
			while (!done)
			{
				try
				{
					short type = objects.readShort();
					short x = objects.readShort();
					short y = objects.readShort();
					if (type < 6)
					{
						short heroType = type;
						// in the last level the boss is one of the heroes not being played
						if (level == 9)
						{
							if (M.m_gameType == 0)
							{
								heroType = (short) ((M.m_gamePlayerP == 0) ? 1 : 0);
							}
							else if (M.m_gameType == 3)
							{
								// Co-op picks the hero not in play: heroes 0 and 1 sum to 1 and
								// give 2, 0 and 2 give 1, and 1 and 2 give 0.
								int sum = M.m_gamePlayerP + M.m_gamePlayerS;
								heroType = (short) ((sum == 1) ? 2 : (sum == 2) ? 1 : (sum == 3) ? 0 : type);
							}
						}
						short[] p = createPlayers(heroType, 0, x, y, 0, 1);
						// DBOSS is reassigned on every creature record and is set only for a type
						// 2 record on level 9.
						DBOSS = (level == 9 && type == 2) ? p : null;
						p[INDEX] = addToVector(p, MONSTERS);
						continue;
					}
					short[] p = createObjects(type, x, y);
					p[INDEX] = addToVector(p, OBJECTS);
				}
				catch (Exception e)
				{
					done = true;
				}
			}
			objects.close();
		}
		catch (Exception e) {}
	}
}
