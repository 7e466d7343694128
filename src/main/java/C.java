/*
 * Runs the game as a full-screen canvas singleton. Its constructor starts a thread that calls
 * repaint, sleeping 40 ms between requests, and paint does all per-frame work: it shows a pending
 * system message, checks cheat sequences, switches scene when one is queued, updates, and renders
 * only when invalidated. Scene ids choose the behaviour: -10 shows a splash, -9 runs a stepped
 * loader with a progress bar, -8..-2 use scene P, 0..10 use scene M, and -11 opens a message on M
 * and clears the scene. Key events map raw codes to action indices through the KEYS triples, keep
 * held flags in B and push each action into _iCheat.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class C extends FullCanvas implements Runnable
{
	private static C _instance = null;
	/**
	 * The first call builds the instance, and the constructor starts the repaint thread.
	 */
	public static C getInstance()
	{
		return (_instance == null ? (_instance = new C()) : _instance);
	}

	private static S  m_CurrentScene = null;
	/**
	 * m_iQuerySceneId set to anything but -1 queues a scene switch for the next paint, so the
	 * initial -10 makes the first real paint enter the splash.
	 */
	public static int m_iQuerySceneId = -10, m_iSceneId = -1;
	public static long m_lSceneStartTime = Long.MIN_VALUE;
	/**
	 * Loader step counter: scene -9 raises it once per update, so the first render there sees 0,
	 * and step 15 queues scene 0.
	 */
	public static int m_iInitialized = -1;
	/**
	 * render runs only while this is true, and paint clears it afterwards.
	 */
	protected static boolean m_bInvalidate = true;

	public static long m_lKeyPressedLast = Long.MIN_VALUE;
	public static byte m_bKeyPressedCode = -1;

	// three key codes per action
	public static byte[] KEYS = new byte[15*3];
	/**
	 * One held flag per action: 45 codes / 3 = 15 actions.
	 */
	public static boolean[] B = new boolean[KEYS.length / 3];
	
	/**
	 * The second gc runs after the old scene reference has been replaced.
	 */
	public static final void setScene(final S scene)
	{			
		Runtime.getRuntime().gc();
		m_CurrentScene = scene;
		invalidate();
		Runtime.getRuntime().gc();
	}

	protected void showNotify()
	{
		invalidate();
		S.invalidate();
	}

	/**
	 * Held flags are cleared so no action stays held across the hide.
	 */
	protected void hideNotify()
	{
		for(byte ii = 0; ii < B.length; ii++)
			B[ii] = false;

		// For ids below -1 with a scene present, message 92 opens unless a system message is
		// already pending.
		if (m_iSceneId < -1 && m_CurrentScene != null)
			if(S._SysMsgSender == null)
				m_CurrentScene.initMessage((short) 92, (short) 46, (short) -1, (short)-1, (short)-1);
	}

	protected final static void invalidate()
	{
		m_bInvalidate = true;
	}
	private static int _iCheat = 0;
	// key sequence pattern, mask and scene id, one triple per cheat
	private static int[] _arrCheatMasks =
		{
			1755859097, -1, -3,
			1753782855, -1, -3,
			140224329, 268435455, 10
		};

	/**
	 * Runs once per paint. Example: pressing actions 1, 2, 3 leaves _iCheat at 0x123, and older
	 * nibbles shift out past 32 bits.
	 */
	protected final void updateCheat()
	{
		for(int ii = 0; ii < _arrCheatMasks.length; ii += 3)
		{
			// _iCheat keeps the recent action indices as 4-bit nibbles. A mask of -1 compares all 8
			// nibbles, and 268435455 (0x0FFFFFFF) compares only the last 7. The pattern only
			// counts in the matching scene id.
			if((_iCheat & _arrCheatMasks[ii + 1]) == _arrCheatMasks[ii] && m_iSceneId == _arrCheatMasks[ii + 2])
			{
				// Clearing the history keeps the same sequence from firing again on the next
				// frame.
				_iCheat = 0;
				switch(ii / 3)
				{
				case 0:
					G.m_iQueryLevelId = 9;
					G.getInstance().initMessage((short) 94, (short) 46, (short) -1, (short)2, (short)-1);
					return;
				case 1:
					G.getInstance().initMessage((short) 93, (short) 46, (short) -1, (short)7, (short)-1);
					return;
				case 2:
					M.getInstance().initMessage((short) (87 + M.m_gameLap), (short) 46, (short) -1, (short)3, (short)-1);
					return;
				default:
					break;
				}
			}
		}
		// A gap of over 1000 ms since the last key press drops the history, so sequences must be
		// typed without long pauses.
		if(System.currentTimeMillis() - m_lKeyPressedLast > 1000L)
			_iCheat = 0;
	}
	
	public final static boolean isKeyPressed(final byte keyCode, final byte set)
	{
		return isKeyPressed(keyCode, set, true);
	}
	
	public final static boolean isKeyPressed(final byte keyCode, final byte set, final boolean allCodes)
	{
		// Action index 14 gives 42, which still fits in a byte.
		final byte keypos = (byte) (set * 3);
		if(KEYS[keypos + 0] == keyCode)
			return true;
		// With allCodes false, only the first code of the triple is accepted.
		if(allCodes && (KEYS[keypos + 1] == keyCode || KEYS[keypos + 2] == keyCode))
			return true;
		return false;
	}

	protected void keyPressed(final int keyCode)
	{
		// The assignment sets every flag, so a press clears the flags of actions this code does
		// not map to. A code mapped to several actions pushes one nibble each, and
		// m_bKeyPressedCode keeps the highest index.
		for(byte ii = 0; ii < B.length; ii++)
			if(B[ii] = isKeyPressed((byte) keyCode, ii))
			{			
				_iCheat <<= 4;
				m_bKeyPressedCode = ii;
				_iCheat |= m_bKeyPressedCode & 0xF;
			}
		m_lKeyPressedLast = System.currentTimeMillis();
		C.invalidate();
	}

	protected void keyReleased(final int keyCode)
	{
		// Only actions mapped to this code are cleared.
		for(byte ii = 0; ii < B.length; ii++)
			if(isKeyPressed((byte) keyCode, ii))
			{		
				B[ii] = false;
			}
		C.invalidate();
	}
	
	protected void keyRepeated(final int keyCode)
	{
		if(m_CurrentScene == null)
			return;
		C.invalidate();
	}

	public final void render(final Graphics graphics, final long time)
	{
		// The splash redraws on every frame, while the loader draws only when invalidated.
		if(m_iSceneId == -10)
		{
			S.setClip(graphics, S.RC_SCR);
			graphics.drawImage(S.getImage(0), 0, 0, 0);
		}
		else if(m_iSceneId == -9 && m_bInvalidate)
		{
			
			switch (m_iInitialized)
			{
			// Step 0 is the first loader frame, so the background image is drawn once under the
			// bar.
			case 0:
				S.setClip(graphics, S.RC_SCR);
				graphics.drawImage(S.getImage(1), 0, 0, 0);
				break;
			}
			S.setClip(graphics, S.rc_new_rect(10,195,166,201));
			graphics.setColor(0x212021);
			// The fill covers only the clip, so this paints just the bar frame.
			graphics.fillRect(0,0,176,208);
			// The clip's right edge grows by 150 / 15 = 10 per step, from 15 at step 0 to 165 at
			// step 15.
			S.setClip(graphics, S.rc_new_rect(11, 196, 13 + m_iInitialized * MAXBARLENGTH / 15 + 2, 200));
			graphics.setColor(0xA1A1);
			graphics.fillRect(0,0,176,208);
		}
		if(m_CurrentScene == null)
			return;
		m_CurrentScene.render(graphics, time);
	}

	public final void init(final long time)
	{
		// Called after m_iSceneId has changed. Other ids keep the current scene.
		if(m_iSceneId == -11)
		{
			M.getInstance().initMessage((short) 52, (short) -1, (short) -1, (short)4, (short)-1);
			setScene(null);
		}
		else if(-8 <= m_iSceneId && m_iSceneId <= -2)
			setScene(P.getInstance());
		else if(m_iSceneId >= 0 && m_iSceneId <= 10)
			setScene(M.getInstance());
		if(m_CurrentScene == null)
			return;
		m_CurrentScene.init(time);
	}

	public final void uninit(final long time)
	{
		// Called before m_iSceneId changes, so it frees what the outgoing scene used.
		if(m_iSceneId == -10)
		{
			S.freeImage(0);
			System.gc();
		}
		else if(m_iSceneId >= 0 && m_iSceneId <= 10)
			S.freeImage(1);
		if(m_CurrentScene == null)
			return;
		m_CurrentScene.uninit(time);
	}
	

	protected final void update(final long time)
	{
		if(m_iSceneId == -10)
		{
			// After 2500 ms of splash the loader is queued.
			if(time - m_lSceneStartTime >= 2500)
				m_iQuerySceneId = -9;
			C.invalidate();
		}
		else if(m_iSceneId == -11)
		{
			C.invalidate();				
		}
		else if(m_iSceneId == -9)
		{m_iInitialized++;
			try
			{
			switch (m_iInitialized)
				{
				case 2:
					S.loadImageTables();
					break;
				case 3:	
					M.loadSettings();
					break;	
				case 4:
					// The 192 by 160 buffer is the tile that P.render repeats in a 2 by 2 grid.
					S.__arrImages[S.ID_BUFFER] = Image.createImage(192, 160);
					S.m_GBuffer = S.getImage(S.ID_BUFFER).getGraphics();
					break;
				case 5:
					S.getImage(2);
					break;
				case 6:
					try
					{
						InputStream publisherStream = getClass().getResourceAsStream("/publisher");
						Midlet._bHasPublisher = publisherStream != null;
						if (publisherStream != null) publisherStream.close();
					} 
					catch(final Exception e)
					{
						Midlet._bHasPublisher = false;
					}
					break;
				case 7:					
					S.loadMenu();
					break;
				case 8:
					S.loadFont(0);
					break;
				case 9:
					S.loadFont(1);
					break;
				case 10:
					S.loadTextSet(0);
					break;
				case 11:
					InputStream keyStream = getClass().getResourceAsStream("/s40.key");
					DataInputStream res = new DataInputStream(keyStream);
					// Fills all 45 bytes of KEYS, three codes per action.
					res.readFully(KEYS);				
					res.close();
					break;
				case 12:
					System.gc();
					break;
				case 15:
					m_iQuerySceneId = 0;
					break;
				}
			}
			catch(final Exception e)
			{
			}
			C.invalidate();
			return;
		}		
		if(m_CurrentScene == null)
			return;
		m_CurrentScene.update(time);
	}

	/**
	 * The first four paint calls return at once.
	 */
	public static short emptyPaint = 4;
	protected void paint(final Graphics graphics)
	{
		if (emptyPaint > 0)
		{
			emptyPaint--;
			return;
		}

		final long time = System.currentTimeMillis();
		if (S._SysMsgSender != null)
		{
			// While a message is drawing, only the message updates and renders.
			if (S._bMsgDraw)
			{
				S.updateMessage();
				S.renderMessage(graphics);
				return;
			}
			// The finished message's action runs once, then everything redraws.
			S._SysMsgSender.execAction();
			S._SysMsgSender = null;
			invalidate();
			if (m_CurrentScene != null)
				S.invalidate();
			return;
		}

		updateCheat();
		
		if(m_iQuerySceneId != -1)
		{
			uninit(time);
			// Forces the new scene to render on its first frame.
			m_bInvalidate = true;
			m_iSceneId = m_iQuerySceneId;
			m_lSceneStartTime = time;
			init(time);
			m_iQuerySceneId = -1;
		}
		update(time);

		if(m_bInvalidate)
		{
			render(graphics, time);
			m_bInvalidate = false;
		}
	}

	public void run()
	{
		// The loop ends when Midlet.destroyApp sets _bTerminated.
		while(!Midlet._bTerminated)
		{
			repaint();
			Thread.yield();
			try
			{
				Thread.sleep(40);
			}
			catch(final InterruptedException e) {}
		}
	}

	public final int MAXBARLENGTH = 150;
	public C()
	{
		Thread thread = new Thread(this);
		thread.start();
	}
}
