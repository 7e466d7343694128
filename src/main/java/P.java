/*
 * Draws the play scene for ids -8..-2. Layers are drawn in this order: a tiled background, objects
 * from RENDER, blood splashes, floating messages, falling drops, the bottom HUD panel, the weapon
 * icon and a scroll arrow. The HUD is fully redrawn while _bInvalidate is set; otherwise only
 * changed score, lives and power icons are patched. Layout fields are computed once in the
 * constructor from the panel subimage 25 and the subimages 26 to 35 that sit inside it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class P extends G
{
	private static P _instance = null;
	protected final static G getInstance() { return (_instance == null ? (_instance = new P()) : _instance); }

	public int imgTop;
	public int PanelH;
	public int Center;
	public int RightScore;
	public int RightLives;
	public int Top;
	public int Bottom;
	public int Height2;
	public int headLx;
	public int headRx;
	public int headsY;
	public int StrengthHCenter;
	public int StrengthVCenter;
	public int hWeaponCenter;
	public int vWeaponCenter;

    protected void render( Graphics graphics, long time )
    {final int offsetX = m_sCamera[0] % 16 + (m_iTA[2] << 4);
	final int offsetY = m_sCamera[1] % 16 + (m_iTA[3] << 4);
	renderImage(graphics, S.ID_BUFFER, -offsetX, -offsetY, 0, S.RC_GAME);
	renderImage(graphics, S.ID_BUFFER, 192 - offsetX, -offsetY, 0, S.RC_GAME);
	renderImage(graphics, S.ID_BUFFER, -offsetX, 160 - offsetY, 0, S.RC_GAME);
	renderImage(graphics, S.ID_BUFFER, 192 - offsetX, 160 - offsetY, 0, S.RC_GAME);

		// Adding x and y turns world coordinates into screen coordinates.
		final int x = - m_sCamera[0];
		final int y = - m_sCamera[1];

		for(int ii = 0; ii < RENDER.size(); ii++)
		{
			final short[] source = (short[]) RENDER.elementAt(ii);
			final int objX, objY;
			// source[TYPE] is the object kind. Kinds 0–2 may get subimage 7 beneath them. Kinds 7–12
			// are drawn clipped and skip the frame and bar code below.
			switch (source[TYPE])
			{
			case 0:
			case 1:
			case 2:
				// The extra subimage is drawn only when source[LAND_ALTITUDE] is 0, or for kind 2.
				if(!(source[LAND_ALTITUDE] == 0 || source[TYPE] == 2))
					break;
				renderSubImage(graphics, 7, source[X] + x + (source[MIRROR] == 0 ? 1 : -1), source[Y] + y + 2, 33, S.RC_GAME);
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
				// Clipped to the object's span inside the game area. An empty intersection becomes
				// a 1 by 1 rect at the origin. Kind 12 shifts by altitude along x, and the others
				// along y.
				final int[] intersection = rc_intersect(rc_new_rect(
					source[RECT_X] + x, source[Y] + y - getSubImageHeight(source[TYPE] - 7),
					source[RECT_X + 2] + x, source[Y] + y), S.RC_GAME, null);				
				renderSubImage(graphics, source[TYPE] - 7,
					(source[TYPE] == 12 ? source[X] - source[ALTITUDE] + x : source[X] + x),
					(source[TYPE] == 12 ? source[Y] + y : source[Y] - source[ALTITUDE] + y),
					32, (rc_empty(intersection) ? rc_new_rect(0, 0, 1, 1) : intersection));
				continue;
			default:
				continue;
			}
			objX = source[X];
			objY = source[Y];

			// The frame is raised by the object's altitude.
			renderFrameImage(graphics, source[TYPE], source[PHASE],
				objX + x, objY - source[ALTITUDE] + y, source[ALTITUDE], source[MIRROR], 0, S.RC_GAME);
			// health bar above the sprite
			if(source[HP] > 0 && source[TYPE] != 6)
			{
			setClip(graphics, S.RC_GAME);	
			graphics.setColor(0x212021);
			final int frameId = HEROES[source[TYPE]] + source[PHASE];
			// RCMONSTER holds four values per frame, and entries 3 minus 1 give the frame height,
			// so the bar sits 7 px above the sprite's top.
			graphics.drawRect(objX + x - 10 - 1, objY + y - source[ALTITUDE] - (RCMONSTER[(frameId << 2) + 3] - RCMONSTER[(frameId << 2) + 1]) - 7, 21, 4);
			// Group 1 bars use a different colour from all others.
			graphics.setColor(source[GROUP] == 1 ? 0xCB00 : 0xFC1E35);		
			// Example: HP 10 of 40 gives 200 / 40 = 5 px. HP over the maximum caps at 20, and a
			// positive HP that rounds to 0 shows 2 px.
			byte barLength = (byte) (source[HP] > source[MAX_HP] ? 20 : 20 * source[HP] / source[MAX_HP]);
			graphics.fillRect(objX + x - 10, objY + y - source[ALTITUDE] - (RCMONSTER[(frameId << 2) + 3] - RCMONSTER[(frameId << 2) + 1]) - 6, (source[HP]>0 ? (barLength>0?barLength:2) : 0 ), 3);		          
			}				
		}

		int[] blood;
		// Each entry holds x, y and frames left. ii-- keeps the loop on the element that moves
		// into the removed slot.
		for(int ii = 0; ii < BLOODS.size(); ii++)
		{
			blood = (int[]) BLOODS.elementAt(ii);
			renderSubImage(graphics, 6, blood[0] + x, blood[1] + y, 3, S.RC_GAME);
			blood[2]--;
			if(blood[2] <= 0)
				BLOODS.removeElementAt(ii--);
		}

		for(int ii = 0; ii < MESSAGES.size(); ii++)
		{
			final Vector message = (Vector) MESSAGES.elementAt(ii);
			// info holds centre x, y, frames left, text width and fill colour.
			final int[] info = (int[]) message.elementAt(0); 
			final byte[] text = (byte[]) message.elementAt(1);
			final int boxWidth = info[3] + 3;
			final int boxHeight = textHeight(FNT_DEF) + 3;
			final int boxX = info[0] - (boxWidth >> 1) + x;
			final int boxY = info[1] + y;

			setClip(graphics, S.RC_GAME);	

			graphics.setColor(0x212021);
			graphics.fillRoundRect(boxX - 2, boxY - 2, boxWidth, boxHeight, 5, 5);
			graphics.setColor(info[4]);
			graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth - 2, boxHeight - 2, 5, 5);
			
			// Bit 1 of the countdown jitters the text 1 px left or right.
			renderText(graphics, FNT_DEF, text, 0, text.length, boxX + ((info[2] & 2) == 0 ? 1 : -1), boxY, 0, S.RC_GAME);
			
			// The box rises 2 px per frame.
			info[1] -= 2;
			info[2]--;
			if(info[2] <= 0)
				MESSAGES.removeElementAt(ii--);
		}

		for(int ii = 0; ii < BDROPS.size(); ii++)
		{
			// drop holds x, y, dx, dy, frames left and a floor y.
			final short[] drop = (short[]) BDROPS.elementAt(ii);
			// A drop moves only while at or above its floor, and dy grows by 1 each frame to make
			// it fall faster.
			if(drop[1] <= drop[5])
			{
				drop[0] += drop[2];
				drop[1] += drop[3];
				drop[3]++;
			}
			
			renderSubImage(graphics, 10, drop[0] + x, drop[1] + y, 0, S.RC_GAME);
			drop[4]--;
			if(drop[4] <= 0)
				BDROPS.removeElementAt(ii--);
		}
		
		// Full HUD redraw. Game type 2 shows both players' heads and win flags; other types show
		// score and lives and remember them.
		if(_bInvalidate)
		{
			renderSubImage(graphics, 25, 0,208,36, S.RC_SCR);
			renderTextS(graphics, FNT_MENU, 101, 4, 206, 36, S.RC_SCR);
			renderTextS(graphics, FNT_MENU, 43, 172, 206, 40, S.RC_SCR);
			//head
			renderSubImage(graphics, 12 + M.m_gamePlayerP, headRx, headsY, 0, S.RC_SCR);
			//power_of
			if(DPLAYERP[POWER_TIME] > 0)
			renderSubImage(graphics, 2, StrengthHCenter, StrengthVCenter, 3, S.RC_SCR);
			if(M.m_gameType == 2)
			{
				//first players			
				renderTextS(graphics, FNT_DEF, 95 + M.m_gamePlayerP, Center, Top + Height2, 3, S.RC_SCR);
				renderTextS(graphics, FNT_DEF, 95 + M.m_gamePlayerS, Center, Bottom + Height2, 3, S.RC_SCR);
				//second head
				renderSubImage(graphics, 18 + M.m_gamePlayerS, headLx, headsY, 0, S.RC_SCR);
				int Y_Flags = headsY + 32 - 1;
				if(_sWinPl>0)
				renderSubImage(graphics, 28, headRx+2, Y_Flags, 36, S.RC_SCR);
				if(_sWinMo>0)
				renderSubImage(graphics, 28, headLx+32-2, Y_Flags, 40, S.RC_SCR);
			}
			else
			{
				//score
				renderTextS(graphics, FNT_DEF, 54, RightScore - 1, Top + Height2, 10, S.RC_SCR);
				renderTextS(graphics, FNT_DEF, 53, RightLives - 1, Bottom + Height2, 10, S.RC_SCR);
				renderTextS(graphics, FNT_DEF,String.valueOf(DPLAYERP[SCORE]), RightScore, Top + Height2, 6, S.RC_SCR); 
				renderTextS(graphics, FNT_DEF,String.valueOf(DPLAYERP[HP]), RightLives, Bottom + Height2, 6, S.RC_SCR);
				_sLastLife = DPLAYERP[HP]; _sLastScore = DPLAYERP[SCORE];
			}
		}
		else if(!_bInvalidate)
		{			
			// At 349 the power icon is drawn. At 0 it is covered with subimage 33 and set to -1,
			// so the cover is drawn only once.
			if(DPLAYERP[POWER_TIME]== 349)
			{
			renderSubImage(graphics, 2, StrengthHCenter, StrengthVCenter, 3, S.RC_SCR);
			}
			else
			if (DPLAYERP[POWER_TIME]== 0)
			{	
				renderSubImage(graphics, 33, StrengthHCenter, StrengthVCenter, 3, S.RC_SCR);
				DPLAYERP[POWER_TIME]= -1;
			}
			if(M.m_gameType != 2)
			{
				// Only a changed value redraws, over its own background patch.
				if(DPLAYERP[SCORE]!=_sLastScore)
				{				
					renderSubImage(graphics, 30, RightScore, Top + Height2, 6, S.RC_SCR);
					renderTextS(graphics, FNT_DEF,String.valueOf(DPLAYERP[SCORE]), RightScore, Top + Height2, 6, S.RC_SCR); 
					_sLastScore = DPLAYERP[SCORE];
				}
				if(DPLAYERP[HP]!=_sLastLife)
				{
					renderSubImage(graphics, 32, RightLives, Bottom + Height2, 6, S.RC_SCR);
					renderTextS(graphics, FNT_DEF,String.valueOf(DPLAYERP[HP]), RightLives,Bottom + Height2, 6, S.RC_SCR);
					_sLastLife = DPLAYERP[HP];					
				}				
			}
		}
		if(M.m_gameType == 2)
		{
			renderSubImage(graphics, 27, 176, imgTop + 2, 40, S.RC_SCR);
		}
		
		// current weapon icon
		int m = DPLAYERP[ATTACK_MODE]==0 ? 11 : DPLAYERP[ATTACK_MODE] == 2 ? 
				(DPLAYERP[TYPE]==0? 129:134) : (DPLAYERP[TYPE]==0? 122:124);
		renderSubImage(graphics, 26, hWeaponCenter, vWeaponCenter, 3 , S.RC_SCR);	
		// The counter steps toward 0 and stays there (3, 2, 1, 0, 0), so the icon slides up to
		// rest 1 px below centre.
		renderSubImage(graphics, m ,   hWeaponCenter, vWeaponCenter + 1 + (_sInfoFrames = (short) (_sInfoFrames - (1 - (_sInfoFrames == 0 ? 1 : 0)))) , 3, S.RC_GAME);
		
		if(M.m_gameType != 2 && m_sCamPos != m_sCamera[0])
		{
			// m_sArrowC cycles 0..11. Bit 1 jitters the arrow, and above 5 a second arrow shows.
			m_sArrowC = (short) (m_sArrowC <= 10 ? m_sArrowC + 1 : 0);
			final short arrowW = getSubImageWidth(8);
			renderSubImage(graphics, 8, 176 - arrowW + ((m_sArrowC & 2) == 0 ? 1 : -1), 12, 3, S.RC_GAME);
			if(m_sArrowC > 5)
				renderSubImage(graphics, 9, 176 - arrowW, 25, 3, S.RC_GAME);
		}
    }

	/**
	 * Panel 25 sits on the bottom edge of the 208-high screen. Each element's screen position is
	 * its offset from the panel inside the image, for example Top = imgTop + (y of 29 - y of 25).
	 */
	private final void initLayout()
	{
		imgTop = 208 - getSubImageHeight(25);
		PanelH = getSubImageHeight(25);
		Center = (getSubImageX(25) + getSubImageWidth(25)) >> 1; 
		RightScore = getSubImageX(25) + getSubImageX(30);
		RightLives = getSubImageX(25) + getSubImageX (32);
		Top = imgTop + (getSubImageY(29) - getSubImageY(25));
		Bottom = imgTop + (getSubImageY(31) - getSubImageY(25));
		Height2=getSubImageHeight(30)>>1;
		headLx=getSubImageX(25)+getSubImageX(35);
		headRx=getSubImageX(25)+getSubImageX(34);
		headsY=(208-PanelH)+(getSubImageY(34)-getSubImageY(25));
		StrengthHCenter = getSubImageX(25) + getSubImageX(33) + (getSubImageWidth(33)>>1);
		StrengthVCenter = (208-PanelH) +(getSubImageY(33) - getSubImageY(25)) +(getSubImageHeight(33)>>1) ;
		hWeaponCenter = getSubImageWidth(26)>>1;
		vWeaponCenter = (imgTop - ((getSubImageHeight(26) - 1) >> 1));		
	}
    
    public P()
	{
    	// Needs the subimage geometry loaded before the first instance is built.
    	initLayout();
	}
}
