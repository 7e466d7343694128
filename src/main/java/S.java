/*
 * Abstract base for MIDP screens that also holds the static toolkit they share: a modal message
 * box, a cyclic multi-level menu, sub-image and animation-frame drawing, bitmap fonts over a
 * packed text pool, scrollable word-wrapped text, record-store checks and prioritised MIDI
 * playback. All state is static, so every screen sees the same message box, menu depth table, text
 * pool, fonts, image cache and current sound. loadImageTables must run before other images are
 * cached, because it replaces the image cache array and drops anything loaded before. Texts are
 * needed before Str2Text, fonts before any text is measured, and menu.def before the menu is
 * drawn. The message box and the menu both read C.B flags, set to false once handled, and they
 * share m_iMenuFrameCounter with text scrolling, so only one of them should be updated per frame.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class S {

    /**
     * Set by invalidate() and cleared at the end of renderMessage; renderPText and the message
     * button labels redraw whenever it is set, even when their own redraw flags are clear.
     */
    protected static boolean _bInvalidate = true;
    /**
     * Static-mode rows of parsed text are drawn through this Graphics, while renderPText shows the
     * image held in slot ID_BUFFER.
     */
    protected static Graphics m_GBuffer;
    /**
     * Image-cache slot one past the highest image id in the sub-image table, worked out by
     * loadImageTables.
     */
    protected static short ID_BUFFER;

    /**
     * Result of a closed message box: the action id of the pressed button, narrowed to a byte, or
     * -1 while no box has closed.
     */
    protected static short _bSysMsgID = -1;
    protected static S _SysMsgSender = null;
    protected static boolean _bMsgDraw = false;
    protected static int[] SysMsgText = null;
    private static final byte SMBOX_ANIMATION_FRAMES = 5;
    /*
     * 0 - x, 1 - y, 2 - left button text, 3 - right button text,
     * 4 - left action id, 5 - right action id, 6 - redraw state,
     * 7 - opening animation timer,
     * 8 - pressed button: -1 - none, -2 - no buttons, 0 - left, 1 - right
     */
    protected static short[] SysMsgBox = new short[9];
    /**
     * Signed animation counter that steps toward zero once per update: it runs both the menu item
     * change (updateIMenu) and text scrolling (updatePText), and its sign gives the direction.
     */
    protected static int m_iMenuFrameCounter = 0;

    // per depth level: [selected item, first item, last item]
    protected static byte[] m_arrDepth =
            {1, 1, 6, 0, 0, 0, 0, 0, 0};
    /**
     * Three bytes per level over nine bytes gives 9 / 3 - 1 = 2, so levels 0 to 2 exist.
     */
    protected static final short MAX_DEPTH = (short) (m_arrDepth.length / 3 - 1);
    protected static short m_sDepth = 0;
    /**
     * renderIMenu draws nothing while this differs from m_sDepth.
     */
    protected static short m_sOldDepth = 0;

    /*
     * 4 bytes per item: 0 - text id, 1 - screen id,
     * 2 - first sub-item (-1 - none), 3 - last sub-item
     */
    protected static byte[] _bItems = null;
    protected static byte[] _bScr = null;

    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    private static final Random _rnd = new Random(System.currentTimeMillis());

  protected abstract void render(Graphics g, long time);
  protected abstract void init(long time);
  protected abstract void uninit(long time);
  protected abstract void update(long time);
  protected abstract void execAction();

  protected static final void invalidate() {
    S._bInvalidate = true;
  }

  /**
   * Arms the message box for this sender; pass -1 for a button text to hide that button, and -1
   * for both to make the box close right after its opening animation.
   */
  protected final void initMessage(short msgId, short lbtext, short rbtext, short ID0Action, short ID1Action) {
    // Restarts the opening animation from frame 0.
    SysMsgBox[7] = 0;
    _SysMsgSender = this;
    _bMsgDraw = true;
    // Lays the message out centred on (88, 104) with anchor 1 (HCENTER), drawn directly rather
    // than through the buffer, and with page-sized scroll steps.
    SysMsgText = parseText(msgId, 88, 104, 1, false, true);
    boolean noButtons = (lbtext == -1) && (rbtext == -1);
    SysMsgBox[2] = lbtext;
    SysMsgBox[3] = rbtext;
    SysMsgBox[4] = ID0Action;
    SysMsgBox[5] = ID1Action;
    SysMsgBox[6] = 0;
    // -1 means waiting for a button, -2 means no buttons.
    SysMsgBox[8] = (short) (-1 - (noButtons ? 1 : 0));
  }

  /**
   * Runs one frame of the box: first the opening animation, then text scrolling and button
   * handling; the box closes on the update after a button was chosen.
   */
  protected static final void updateMessage() {
    // opening animation
    if (SysMsgBox[7] < SMBOX_ANIMATION_FRAMES) {
      SysMsgBox[7]++;
      return;
    }

    // A choice was stored on an earlier frame, or the box has no buttons (-2); both close it, and
    // the no-button case reports the left action id.
    if (SysMsgBox[8] != -1) {
      _bMsgDraw = false;
      _bSysMsgID = (byte) (
              (SysMsgBox[8] == 0) ? SysMsgBox[4] :
              (SysMsgBox[8] == 1) ? SysMsgBox[5] :
              (SysMsgBox[8] == -2) ? SysMsgBox[4] :
              -1);
      return;
    }

    // Scrolling uses the same counter and C.B[4]/C.B[10] flags as the menu.
    updatePText(SysMsgText);

    // A press is taken only when that button has a label; the flag is cleared so no other handler
    // sees it.
    if (C.B[0] && SysMsgBox[2] != -1) {
      SysMsgBox[8] = 0;
      C.B[0] = false;
    } else if (C.B[1] && SysMsgBox[3] != -1) {
      SysMsgBox[8] = 1;
      C.B[1] = false;
    }
  }

  protected static final void renderMessage(Graphics g) {
    // During the animation the pane is clipped to a rectangle growing around (88, 104): with a
    // 160-pixel-wide pane at frame 2, x = (160 * 2) / 5 >> 1 = 32, so columns 56 to 120 show.
    if (SysMsgBox[7] < SMBOX_ANIMATION_FRAMES && SysMsgText[ADR_T_ID] != -1) {
      // draw growing background (opening animation)
      int x = (getSubImageWidth(IMI_MSG) * SysMsgBox[7]) / (SMBOX_ANIMATION_FRAMES) >> 1;
      int y = (getSubImageHeight(IMI_MSG) * SysMsgBox[7]) / (SMBOX_ANIMATION_FRAMES) >> 1;
      renderSubImage(g, IMI_MSG, 88, 104, Graphics.HCENTER | Graphics.VCENTER,
              rc_new_rect(88 - x, 104 - y, 88 + x, 104 + y));
      return;
    }

    // Read before renderPText, which clears the redraw flag, so that a text redraw also brings
    // back the button labels.
    boolean textChanged = (SysMsgText[ADR_T_REDRAW] == 1);

    // draw message text
    renderPText(g, SysMsgText);

    // draw left/right button labels
    if ((SysMsgBox[6] == 1 ||
            _bInvalidate || textChanged) &&
            (SysMsgBox[2] != -1 ||
            SysMsgBox[3] != -1)) {
      // Labels sit 8 pixels in from each side of the pane, on a strip centred just below the
      // pane's lower edge.
      int offs = ((getSubImageWidth(IMI_MSG) >> 1) - 8);
      int mb_l_x = 88 - offs;
      int mb_r_x = 88 + offs;
      int mb_y = 104 +
              ((getSubImageHeight(IMI_MSG) >> 1) - 2) +
              (getSubImageHeight(IMI_MSG_BUTTONS) >> 1);

      // draw message button-box
      renderSubImage(g, IMI_MSG_BUTTONS, 88, mb_y,
              Graphics.HCENTER | Graphics.VCENTER,
              RC_SCR);

      // left label
      renderTextS(g, FNT_MENU, SysMsgBox[2],
              mb_l_x, mb_y, Graphics.VCENTER | Graphics.LEFT,
              RC_SCR);

      // right label
      renderTextS(g, FNT_MENU, SysMsgBox[3],
              mb_r_x, mb_y, Graphics.VCENTER | Graphics.RIGHT,
              RC_SCR);

      // Clears the request to redraw the buttons once they are drawn.
      SysMsgBox[6] = 0;
    }
    // Cleared here, so a full redraw request lasts for a single message frame.
    _bInvalidate = false;
  }

  /**
   * Draws a filled-looking arrow as count parallel lines inside rc, each shorter than the last, so
   * the tip points in direction; for up and down the roles of width and height swap.
   */
  protected static final void renderArrow(Graphics g, int rc[], int count, int direction, int color) {
    setClip(g, rc);
    g.setColor(color);
    int width = ((direction == DIR_LT) || (direction == DIR_RT)) ?
            rc_width(rc) : rc_height(rc);
    int height = ((direction == DIR_LT) || (direction == DIR_RT)) ?
            rc_height(rc) : rc_width(rc);
    int y = rc_vcenter(rc);
    int x = rc_hcenter(rc);
    // Lines are offset + 1 apart so count lines fit across the width: with width 8 and count 4 the
    // offset is 3 and dist runs 8, 5, 2.
    int offset = width / count + 1;
    int dist = width;
    int h = height;

    // The first line is at the base, full height; for DIR_RT it starts at rc[2] - width, and later
    // lines move toward the tip.
    for (int i = 0; i < count; i++) {
      int x_pos = ((direction == DIR_RT) ? (rc[2] - dist) :
              (direction == DIR_LT) ? (rc[0] + dist - 1) :
              (x - (h >> 1)));
      int y_pos = ((direction == DIR_DN) ? (rc[3] - dist) :
              (direction == DIR_UP) ? (rc[1] + dist - 1) :
              (y - (h >> 1)));

      g.drawLine(x_pos, y_pos,
              ((direction == DIR_RT) || (direction == DIR_LT)) ? x_pos : x + (h >> 1),
              ((direction == DIR_DN) || (direction == DIR_UP)) ? y_pos : y + (h >> 1));
      dist -= offset;
      // Line length shrinks in proportion to the distance left, e.g. height 8 at dist 5 of 8 gives
      // 5.
      h = (height * dist) / width;
    }
  }

  /**
   * Draws a vertical scroll bar in rc for a position val between 0 and tmax - tmin; nothing is
   * drawn when tmin is not below tmax, which is how text that fits hides its bar.
   */
  protected static final void renderScroll(Graphics g, int rc[],
          int tmax, int tmin, int val) {
    // Also prevents a division by zero in the slider position.
    if (tmin >= tmax) return;

    int offset = 4;

    // render slider
    int y = rc_height(rc) - getSubImageHeight(SCROLL_NAVIGATOR) -
            ((offset + rc_width(rc)) << 1);
    // The slider moves along the track left between the two arrow areas (each offset + width
    // tall): its top is val * track / (tmax - tmin) below the upper arrow area.
    renderSubImage(g, SCROLL_NAVIGATOR, rc[0], rc[1] + (offset + rc_width(rc)) +
            (val * (y)) / (tmax - tmin),
            Graphics.TOP | Graphics.LEFT, rc);

    // render top arrow
    if (val != 0) {
      renderArrow(g, rc_new_rect(rc[0], rc[1] + offset, rc[2], rc[1] + offset + rc_width(rc)),
              ((1 + rc_width(rc)) >> 1), DIR_UP,
              0x212121);
    }

    // render bottom arrow
    if (val != tmax - tmin) {
      renderArrow(g, rc_new_rect(rc[0], rc[3] - offset - rc_width(rc), rc[2], rc[3] - offset),
              ((1 + rc_width(rc)) >> 1), DIR_DN,
              0x212121);
    }
  }

  /**
   * menu.def holds an unsigned-short count, that many shorts of header, then head[0] item bytes
   * and head[1] screen bytes; a short file fails with an exception from readFully.
   */
  protected static final void loadMenu() throws Exception {
    DataInputStream in = getFile("menu.def");

    short[] head = readShortArray(in, in.readUnsignedShort());
    _bItems = readByteArray(in, head[0]);
    _bScr = readByteArray(in, head[1]);
    in.close();
  }

  /**
   * Draws the current menu level: mode 0 is a vertical wheel of three rows around the selection,
   * mode 1 a single row with side arrows that slides horizontally; anim_counter is the counter
   * from updateIMenu.
   */
  protected static final void renderIMenu(Graphics g, int anim_counter,
          int[] RC, short mode) {
    // Skips drawing while a depth change is pending, so items from the old level are not drawn
    // with the new level's ranges.
    if (m_sDepth != m_sOldDepth) return;

    // Item numbers index _bItems in steps of four; byte 0 of each item is the text id drawn.
    int startId = m_arrDepth[m_sDepth * 3 + 1];
    int subItemsCount = m_arrDepth[m_sDepth * 3 + 2] - startId + 1;

    switch (mode) {
      // Mode 0 reads RC[0], RC[1] as the centre, RC[2], RC[3] as half sizes and RC[8] as the frame
      // count of an item change.
      case 0: {
        int fh = textHeight(FNT_DEF);
        int space = 8;
        int item_height = fh + space;

        int sign = sign(anim_counter);
        // Converts counter frames to pixels: counter 3 of RC[8] = 3 shifts by a whole row, so the
        // list starts where it was before the change and slides into place.
        int anim_offset = (anim_counter * item_height) / RC[8];
        int shift = Math.abs(sign) * anim_offset;

        int y = RC[1] - shift;
        int[] RCM = rc_new_rect(RC[0] - RC[2], RC[1] - RC[3], RC[0] + RC[2], RC[1] + RC[3]);
        int[] RCM2 = rc_new_rect(RC[0] - RC[2], RC[1] - ((item_height * 3) >> 1),
                RC[0] + RC[2], RC[1] + ((item_height * 3) >> 1));

        // render background
        renderImage(g, 4, 0, 0, Graphics.TOP | Graphics.LEFT, RC_CONTENT);

        // render frame
        renderSubImage(g, 24, RC[0], RC[1], Graphics.HCENTER | Graphics.VCENTER, RC_CONTENT);

        // render selected item text
        renderTextS(g, FNT_MENU, _bItems[m_arrDepth[m_sDepth * 3] * 4],
                RC[0], y, Graphics.HCENTER | Graphics.VCENTER,
                RC_SCR);

        // Neighbours wrap through cutPeriods: with items 1 to 6 and 1 selected, the row above
        // shows 1 + cutPeriods(-1, 6) = 6.
        if (subItemsCount > 2) {
          // draw previous and next items
          renderTextS(g, FNT_DEF,
                  _bItems[(startId + cutPeriods(m_arrDepth[m_sDepth * 3] - 1 - startId, subItemsCount)) * 4],
                  RC[0], y - item_height,
                  Graphics.HCENTER | Graphics.VCENTER,
                  RCM2);

          // The next item wraps the same way, from the last item back to the first.
          renderTextS(g, FNT_DEF,
                  _bItems[(startId + cutPeriods(m_arrDepth[m_sDepth * 3] + 1 - startId, subItemsCount)) * 4],
                  RC[0], y + item_height,
                  Graphics.HCENTER | Graphics.VCENTER,
                  RCM2);

          // item scrolling in during the animation
          renderTextS(g, FNT_DEF,
                  (sign == 0) ? -1 : _bItems[(startId + cutPeriods(m_arrDepth[m_sDepth * 3] + sign*2 - startId, subItemsCount)) * 4],
                  RC[0], y + item_height*2*sign,
                  Graphics.HCENTER | Graphics.VCENTER,
                  RCM2);
        } else {
          // With one or two items nothing wraps: from the first item the other one is shown below,
          // otherwise the item before is shown above.
          int dir = (m_arrDepth[m_sDepth * 3] == startId) ? -1 : 1;
          renderTextS(g, FNT_DEF,
                  _bItems[(startId + cutPeriods(m_arrDepth[m_sDepth * 3] - dir - startId, subItemsCount)) * 4],
                  RC[0], y - item_height*dir,
                  Graphics.HCENTER | Graphics.VCENTER,
                  RCM);
        }

      }
      break;
      // Mode 1 reads RC[4] to RC[7] as the box corners; the counter is divided by 10, matching the
      // 10-frame step updateIMenu uses for type 1.
      case 1: {
        int item_height = (byte) (textHeight(FNT_DEF) + 4);
        int ofs = (byte) ((item_height + 1) >> 1), arr_ofs = (ofs + 1) >> 1;

        int content_rc[] = rc_new_rect(RC[4] + (ofs << 1) + 4,
                RC[5],
                RC[6] - (ofs << 1) - 4,
                RC[7]);

        // render bg frame
        setClip(g, RC_SCR);
        g.setColor(0xA1A1);
        g.fillRoundRect(RC[4], RC[5],
                RC[6] - RC[4],
                RC[7] - RC[5], 3, 3);

        g.setColor(0x212121);
        g.drawRoundRect(RC[4] + 1, RC[5] + 1,
                RC[6] - RC[4] - 3,
                RC[7] - RC[5] - 3, 3, 3);

        int content_w = rc_width(content_rc);
        int content_y = rc_vcenter(content_rc);

        // Anchor 3 is HCENTER | VCENTER; the text moves by a tenth of the content width per
        // counter frame.
        renderTextS(g, FNT_MENU, _bItems[m_arrDepth[m_sDepth * 3] * 4],
                88 - ((content_w * anim_counter) / 10), content_y, 3,
                content_rc);

        // anim render
        if (anim_counter != 0) {
          renderTextS(g, FNT_MENU,
                  _bItems[(startId + cutPeriods(m_arrDepth[m_sDepth * 3] + (anim_counter < 0 ? -1 : 1) - startId, subItemsCount)) * 4],
                  88 - ((content_w * anim_counter) / 10) - (anim_counter < 0 ? content_w : -content_w),
                  content_y, 3,
                  content_rc);
        }

        // render arrows
        renderArrow(g, rc_new_rect(content_rc[0] - 4 - ofs - ((anim_counter > 0) ? arr_ofs : 0),
                content_y - (item_height >> 1),
                content_rc[0] - 4,
                content_y - (item_height >> 1) + item_height),
                arr_ofs, S.DIR_LT, 0x212121);

        // The arrow on the side the list moves toward is drawn wider while the animation runs.
        renderArrow(g, rc_new_rect(content_rc[2] + 4,
                content_y - (item_height >> 1),
                content_rc[2] + 4 + ofs + ((anim_counter < 0) ? arr_ofs : 0),
                content_y - (item_height >> 1) + item_height),
                arr_ofs, S.DIR_RT, 0x212121);
      }
      break;
    }
  }

  /**
   * Runs one menu frame: steps the change animation, moves the selection, opens sub-levels or goes
   * back, and returns the depth from before this call so the caller can see a level change.
   */
  public static final short updateIMenu(byte type) {
    // frames of the item change animation
    int ANIM_MENU_STEP = ((type == 0) ? 3 : 10);
    // Captured before any depth change below.
    short ret = S.m_sDepth;

    // advance item change animation
    if (m_iMenuFrameCounter != 0) {
      m_iMenuFrameCounter += (m_iMenuFrameCounter < 0) ? 1 : -1;
      C.invalidate();
    }

    // New input is taken in the last frame of an animation too, so a held key chains changes
    // without waiting for zero.
    if (Math.abs(m_iMenuFrameCounter) < 2) {
      // move selection
      if (C.B[4] | C.B[10] | C.B[8] | C.B[6]) {
        byte b = m_arrDepth[m_sDepth * 3];
        byte first = m_arrDepth[m_sDepth * 3 + 1];
        byte last = m_arrDepth[m_sDepth * 3 + 2];
        byte cnt = (byte) (last - first + 1);

        // A level of one or two items does not wrap: moving back from the first or forward from
        // the last keeps the selection.
        if ((cnt <= 2) && ((b == first) && (C.B[4] | C.B[6]) ||
                (b == last) && (C.B[10] | C.B[8]))) {
          m_arrDepth[m_sDepth * 3] = b;
        } else {
          // Otherwise the selection wraps: with first 1, last 6 and 6 selected, moving forward
          // gives 1 + cutPeriods(6, 6) = 1.
          m_arrDepth[m_sDepth * 3] = (byte) (first +
                  cutPeriods(b - first +
                  ((C.B[4] | C.B[6]) ? -1 : 1),
                  cnt));
        }

        // start item change animation
        m_iMenuFrameCounter = (b != m_arrDepth[m_sDepth * 3]) ?
                (C.B[4] | C.B[6]) ?
                ANIM_MENU_STEP : -ANIM_MENU_STEP :
                0;

        // The sound plays even when the selection did not move.
        playSound(S.SND_SIGN);

        // All four movement flags are cleared so a combined press counts once.
        C.B[10] = C.B[4] = C.B[6] = C.B[8] = false;
      } else if (C.B[7] | C.B[0]) {
        // select item: open its sub-menu or leave the last level
        byte MenuScreenID = _bItems[m_arrDepth[m_sDepth * 3] * 4 + 1];
        // Byte 1 of the item is its screen id.
        C.m_iQuerySceneId = MenuScreenID;

        // For an item with sub-items, the next level's range comes from the item's last sub-item,
        // and its selection and first entry from the first sub-item. The depth is assumed to stay
        // below MAX_DEPTH.
        if (_bItems[m_arrDepth[m_sDepth * 3] * 4 + 2] != -1) {
          m_arrDepth[(m_sDepth + 1) * 3 + 2] =
                  _bItems[m_arrDepth[m_sDepth * 3] * 4 + 3];
          m_sDepth++;
          m_arrDepth[m_sDepth * 3] = m_arrDepth[m_sDepth * 3 + 1] =
                  _bItems[m_arrDepth[(m_sDepth - 1) * 3] * 4 + 2];
        } else {
          // A leaf item at the deepest level steps back one level; on other levels the depth is
          // unchanged.
          m_sDepth -= (m_sDepth == MAX_DEPTH) ? 1 : 0;
        }
      } else if (C.B[1]) {
        // back
        m_sDepth -= (m_sDepth > 0) ? 1 : 0;
      }
    }

    return ret;
  }

  /**
   * Returns a value from min to max inclusive; masking the sign bit keeps the remainder
   * non-negative, e.g. rnd(1, 6) = 1 + n % 6.
   */
  protected static final int rnd(int min, int max) {
    return min + (_rnd.nextInt() & 0x7FFFFFFF) % (max - min + 1);
  }
  /**
   * Image cache indexed by image id; loadImageTables replaces it with a larger array.
   */
  protected static Image __arrImages[] = new Image[2];

  /**
   * Loads "/<id>.png" on first use; a load failure leaves the slot null and is retried on the next
   * call.
   */
  protected static final Image getImage(int id) {
    if (__arrImages[id] == null) {
      try {
        __arrImages[id] = Image.createImage("/" + id + ".png");
      } catch (Exception e) {
      }
    }
    return __arrImages[id];
  }

  /**
   * Drops the cached image, so the next getImage for this id reads the resource again.
   */
  protected static final void freeImage(int id) {
    __arrImages[id] = null;
  }

  /**
   * Draws a whole image anchored at (x, y) by mode, limited to rc; id -1 draws nothing.
   */
  protected static final void renderImage(Graphics g, int id, int x, int y, int mode, int[] rc) {
    if (id == -1) return;

    Image img = getImage(id);
    setClip(g, rc);
    int w = img.getWidth();
    int h = img.getHeight();

    x += getAnchorX(w, mode);
    y += getAnchorY(h, mode);
    // Clipping to the image bounds as well as rc lets an image wholly outside rc be skipped.
    g.clipRect(x, y, w, h);

    if ((g.getClipWidth() | g.getClipWidth()) > 0) {
      g.drawImage(img, x, y, 0);
    }
  }
  /**
   * Image id for each sub-image.
   */
  protected static short[] DEF_SIFRAME_IMAGE_ID;
  /**
   * Four shorts per sub-image: x, y, width and height inside its image.
   */
  protected static short[] DEF_SIFRAME_CORDS;
  /**
   * Start index in DEF_FRAMES of each animation frame.
   */
  protected static short[] DEF_FRAMES_SHIFT;
  /**
   * Four shorts per node: sub-image id (negative ends the frame), x offset, y offset; the fourth
   * slot is not filled.
   */
  protected static short[] DEF_FRAMES;
  protected static final short getSubImageX(int id) {
    return DEF_SIFRAME_CORDS[id << 2];
  }

  protected static final short getSubImageY(int id) {
    return DEF_SIFRAME_CORDS[(id << 2) + 1];
  }

  protected static final short getSubImageWidth(int id) {
    return DEF_SIFRAME_CORDS[(id << 2) + 2];
  }

  protected static final short getSubImageHeight(int id) {
    return DEF_SIFRAME_CORDS[(id << 2) + 3];
  }

  /**
   * Looks up the sub-image's image and source rectangle and draws it; id -1 draws nothing.
   */
  protected static final void renderSubImage(Graphics g, int id, int x, int y, int mode, int[] rc) {
    if (id == -1) return;

    int adr = id << 2;
    renderSubImage(g,
            DEF_SIFRAME_IMAGE_ID[id],
            DEF_SIFRAME_CORDS[adr],
            DEF_SIFRAME_CORDS[adr + 1],
            DEF_SIFRAME_CORDS[adr + 2],
            DEF_SIFRAME_CORDS[adr + 3],
            x, y, mode, rc);
  }

  /**
   * Shows only the source rectangle (sx, sy, sw, sh): the clip is set to its anchored place, then
   * the whole image is drawn shifted so that (sx, sy) lands there. For a 16x16 part at sx = 32
   * drawn top-left at (100, 50), the image goes to (68, 50) and the clip keeps columns 100 to 115.
   */
  protected static final void renderSubImage(Graphics g, int image_id,
          int sx, int sy, int sw, int sh,
          int dx, int dy, int mode, int[] rc) {
    if (image_id == -1) return;

    Image img = getImage(image_id);
    setClip(g, rc);
    dx += getAnchorX(sw, mode);
    dy += getAnchorY(sh, mode);
    g.clipRect(dx, dy, sw, sh);

    if ((g.getClipWidth() | g.getClipWidth()) > 0) {
      g.drawImage(img, dx - sx, dy - sy, 0);
    }
  }

  /**
   * Reads /chars.img: the sub-image table (short count, then a byte image id and four shorts per
   * entry), the frame start table (short count, shorts) and the frame nodes (short count, then a
   * short id and two bytes each). Any exception ends loading silently, leaving the tables as far
   * as they were filled.
   */
  protected static final void loadImageTables() {
    try {
      DataInputStream in = new DataInputStream(
              C.getInstance().getClass().getResourceAsStream("/chars.img"));

      int maxImageId = 0;
      int count = in.readShort();
      DEF_SIFRAME_IMAGE_ID = new short[count];
      DEF_SIFRAME_CORDS = new short[count << 2];
      for (int i = 0; i < count; i++) {
        // image id (byte), cords x, y, w, h (shorts)
        DEF_SIFRAME_IMAGE_ID[i] = in.readByte();
        maxImageId = Math.max(maxImageId, DEF_SIFRAME_IMAGE_ID[i]);
        DEF_SIFRAME_CORDS[(i << 2)] = in.readShort();
        DEF_SIFRAME_CORDS[(i << 2) + 1] = in.readShort();
        DEF_SIFRAME_CORDS[(i << 2) + 2] = in.readShort();
        DEF_SIFRAME_CORDS[(i << 2) + 3] = in.readShort();
      }

      ID_BUFFER = (short) (maxImageId + 1); // extra slot in __arrImages for the text buffer

      // Previously cached images are dropped here.
      __arrImages = new Image[ID_BUFFER + 1];

      count = in.readShort();
      DEF_FRAMES_SHIFT = new short[count];
      for (int i = 0; i < count; i++) {
        DEF_FRAMES_SHIFT[i] = in.readShort();
      }

      count = in.readShort();
      DEF_FRAMES = new short[count << 2];
      for (int i = 0; i < count; i++) {
        DEF_FRAMES[i << 2] = in.readShort();
        // Offsets are signed bytes, so nodes can sit up to 128 pixels left of or above the origin.
        DEF_FRAMES[(i << 2) + 1] = in.readByte();
        DEF_FRAMES[(i << 2) + 2] = in.readByte();
      }
      in.close();

      // bounding box of each animation frame
      G.RCMONSTER = new short[count << 2];
      // For each frame, a box around all its nodes, stored in G.RCMONSTER as four shorts.
      for (int i = 0; i < DEF_FRAMES_SHIFT.length; i++) {
        // Starting at zero keeps the origin inside every box.
        int ix1 = 0, iy1 = 0, ix2 = 0, iy2 = 0, a = 0;

        int p = DEF_FRAMES_SHIFT[i];
        while (true) {
          int frame = p << 2;
          p++;

          // Each frame's node list must end with a negative sub-image id, or this loop runs into
          // the next frame.
          if ((a = DEF_FRAMES[frame]) < 0) {
            break;
          }

          int ra = a << 2;
          ix1 = Math.min(ix1, DEF_FRAMES[frame + 1]);
          iy1 = Math.min(iy1, DEF_FRAMES[frame + 2]);

          ix2 = Math.max(ix2,
                  DEF_FRAMES[frame + 1] + DEF_SIFRAME_CORDS[ra + 2]);
          iy2 = Math.max(iy2,
                  DEF_FRAMES[frame + 2] + DEF_SIFRAME_CORDS[ra + 3]);
        }

        G.RCMONSTER[i << 2] = (short) ix1;
        G.RCMONSTER[(i << 2) + 1] = (short) iy1;
        G.RCMONSTER[(i << 2) + 2] = (short) ix2;
        G.RCMONSTER[(i << 2) + 3] = (short) iy2;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Draws every node of one animation frame at (x, y), clipped to rc, cut off below y + botRGB,
   * and mirrored horizontally when mirror is 1.
   */
  protected static final void renderFrameImage(Graphics g,
          int heroId, int frameId, int x, int y,
          int botRGB, int mirror, int mode, int rc[]) {
    if (heroId == -1 || frameId == -1) return;
    // Frame index comes from G.HEROES for heroId plus frameId.
    int anim_code = G.HEROES[heroId] + frameId;

    if (anim_code == -1) return;

    int ptr = 0, adr = 0;
    // Walks the frame's nodes up to the negative terminator.
    for (int p = DEF_FRAMES_SHIFT[anim_code]; (ptr = DEF_FRAMES[(p << 2)]) >= 0; p++) {

      // The clip is reset for each node because the clipRect below narrows it.
      g.setClip(rc[0], rc[1], rc[2] - rc[0], rc[3] - rc[1]);

      adr = ptr << 2;

      int id = DEF_SIFRAME_IMAGE_ID[ptr];
      Image img = getImage(id);

      int sx = DEF_SIFRAME_CORDS[adr];
      int sy = DEF_SIFRAME_CORDS[adr + 1];
      int sw = DEF_SIFRAME_CORDS[adr + 2];
      int sh = DEF_SIFRAME_CORDS[adr + 3];

      // mirror == 1: frame offsets are taken from the right edge
      int ofs_x = ((mirror == 1) ? (
              x -
              (sw + (DEF_FRAMES[(p << 2) + 1] << 1))
              ) : (x));

      // set image position
      int dx = ((mirror == 1) ?
              (ofs_x - (img.getWidth() - sx - sw) + getAnchorX(sw, mode))
              : (ofs_x - sx + getAnchorX(sw, mode)));
      // With mirror 1 the node is placed at x - sw - node x, its position reflected about x, and
      // its pixels are read from x = image width - sx - sw in the lower half of the same image.
      int dy = (y - sy + getAnchorY(sh, mode));

      // set clip-rc
      g.clipRect(ofs_x + DEF_FRAMES[(p << 2) + 1],
              y + DEF_FRAMES[(p << 2) + 2],
              sw,
              Math.min(sh, Math.max(-DEF_FRAMES[(p << 2) + 2] + botRGB, 0)));

      // draw frame-node
      int MY = 0;
      // Raises the image by half its height so rows from the lower half land at the node's place.
      if (mirror == 1) {
        MY = (img.getHeight() >> 1);
      }

      // The clip height is min(sh, botRGB - node y): a node at y offset -20 with botRGB 10 and
      // height 40 keeps 30 rows, down to y + 10.
      if ((g.getClipWidth() | g.getClipHeight()) > 0) {
        g.drawImage(img, dx + DEF_FRAMES[(p << 2) + 1],
                dy + DEF_FRAMES[(p << 2) + 2] - MY,
                0);
      }
    }
  }
  /* --------------------
   * Utils
   * -------------------- */

  protected static final int getAnchorX(int w, int mode) {
    // HCENTER is tested first, so a mode with both HCENTER and RIGHT centres; a width of 31 gives
    // -15.
    if ((mode & Graphics.HCENTER) == Graphics.HCENTER) {
      return -(w >>> 1);
    } else if ((mode & Graphics.RIGHT) == Graphics.RIGHT) {
      return -(w);
    }
    return 0;
  }

  protected static final int getAnchorY(int h, int mode) {
    // VCENTER wins over BOTTOM the same way; TOP and no flag give 0.
    if ((mode & Graphics.VCENTER) == Graphics.VCENTER) {
      return -(h >>> 1);
    } else if ((mode & Graphics.BOTTOM) == Graphics.BOTTOM) {
      return -(h);
    }
    return 0;
  }

  /**
   * Turns [x0, y0, x1, y1] into the x, y, width, height form that Graphics expects.
   */
  protected static final void setClip(Graphics g, int[] rc) {
    g.setClip(rc[0], rc[1], rc[2] - rc[0], rc[3] - rc[1]);
  }
  // rectangles are [x0, y0, x1, y1]
  protected static int RC_SCR[] = rc_new_rect(0, 0, 176, 208);
  /**
   * Screen is 176 by 208; this band is the area between y = 25 and y = 183.
   */
  protected static int[] RC_CONTENT = rc_new_rect(
          0, 25, 176, 183);
  protected static int[] RC_GAME = rc_new_rect(
          0, 0, 176, 160);

  /**
   * A rectangle with zero width or height is not counted as empty; only reversed corners are, as
   * rc_intersect gives for boxes that do not overlap.
   */
  protected static final boolean rc_empty(int rc[]) {
    return (rc[0] > rc[2]) || (rc[1] > rc[3]);
  }

  protected static final int rc_width(int rc[]) {
    return rc[2] - rc[0];
  }

  protected static final int rc_height(int rc[]) {
    return rc[3] - rc[1];
  }

  protected static final int rc_hcenter(int rc[]) {
    return (rc[2] + rc[0]) >> 1;
  }

  protected static final int rc_vcenter(int rc[]) {
    return (rc[3] + rc[1]) >> 1;
  }

  /**
   * Puts the corners in order, so rc_new_rect(10, 5, 2, 8) gives {2, 5, 10, 8}.
   */
  protected static final int[] rc_new_rect(int x1, int y1, int x2, int y2) {
    int minx = (x1 < x2) ? x1 : x2;
    int miny = (y1 < y2) ? y1 : y2;
    int maxx = (x1 > x2) ? x1 : x2;
    int maxy = (y1 > y2) ? y1 : y2;
    return new int[]{minx, miny, maxx, maxy};
  }

  /**
   * Writes into rc_out when given, otherwise into a new array; rc_in may be the same array as
   * rc_out.
   */
  protected static final int[] rc_offset(int rc_in[], int dx, int dy, int[] rc_out) {
    rc_out = (rc_out == null) ? new int[4] : rc_out;
    rc_out[0] = rc_in[0] + dx;
    rc_out[2] = rc_in[2] + dx;
    rc_out[1] = rc_in[1] + dy;
    rc_out[3] = rc_in[3] + dy;
    return rc_out;
  }

  /**
   * Reuses rc_out like rc_offset; the result can have x0 > x1 or y0 > y1 when the inputs do not
   * overlap.
   */
  protected static final int[] rc_intersect(int[] rc1, int rc2[], int[] rc_out) {
    rc_out = (rc_out == null) ? new int[4] : rc_out;

    rc_out[0] = Math.max(rc1[0], rc2[0]);
    rc_out[1] = Math.max(rc1[1], rc2[1]);
    rc_out[2] = Math.min(rc1[2], rc2[2]);
    rc_out[3] = Math.min(rc1[3], rc2[3]);
    return rc_out;
  }

  /**
   * Returns -1, 0 or 1.
   */
  protected static final int sign(int val) {
    return (val > 0) ? 1 : 0 - ((val < 0) ? 1 : 0);
  }

  /**
   * Wraps value into 0 to periods - 1, also for negatives: cutPeriods(-1, 6) = 5, cutPeriods(-6,
   * 6) = 0, cutPeriods(7, 6) = 1; periods must be positive.
   */
  protected static final short cutPeriods(int value, int periods) {
    return (value >= 0) ? ((short) (value % periods)) : ((short) ((periods - (-value % (periods))) == (periods) ? 0 : (periods - (-value % (periods)))));
  }

  /**
   * Prints the resource path, then wraps the stream; a missing resource gives a null stream, so
   * the error appears only at the first read.
   */
  protected static final DataInputStream getFile(String res) {
    System.out.println("/" + res);
    return new DataInputStream(
            C.getInstance().getClass().getResourceAsStream("/" + res));
  }

  /**
   * readFully throws EOFException when fewer than size bytes remain.
   */
  protected static final byte[] readByteArray(DataInputStream in, int size) throws Exception {
    byte[] arr = new byte[size];
    in.readFully(arr);
    return arr;
  }

  protected static final short[] readShortArray(DataInputStream in, int size) throws Exception {
    short[] arr = new short[size];
    for (int i = 0; i < size; i++) {
      arr[i] = in.readShort();
    }
    return arr;
  }
  /* --------------------
   * fonts
   * -------------------- */
  protected static final byte FNT_DEF = 0;
  /**
   * Font ids index the per-font arrays below and select image FNT_IMAGE + id.
   */
  protected static final byte FNT_MENU = 1;
  private static byte[][] _FontX = new byte[2][];
  private static byte[][] _FontY = new byte[2][];
  private static byte[][] _FontW = new byte[2][];
  private static byte[] _FontH = new byte[2];
  private static byte[] _FontSpace = new byte[2];
  private static byte[] _FontShadowSize = new byte[2];

  /**
   * Reads fnt<id>.def: an unsigned-byte glyph count, then all x bytes, all y bytes and all widths,
   * then the line height, space width and shadow size; without the font image nothing is read and
   * the font stays unset.
   */
  protected static final void loadFont(int id) throws Exception {
    if (getImage(FNT_IMAGE + id) == null) {
      return;
    }
    DataInputStream in = getFile("fnt" + id + ".def");

    int count = in.readUnsignedByte();
    _FontX[id] = readByteArray(in, count);
    _FontY[id] = readByteArray(in, count);
    _FontW[id] = readByteArray(in, count);
    _FontH[id] = in.readByte();
    _FontSpace[id] = in.readByte();
    _FontShadowSize[id] = in.readByte();
    in.close();
  }

  /**
   * Advance is glyph width + 1 - shadow size, e.g. 5 + 1 - 1 = 5; negative symbols (space,
   * newline, tab) use the space width.
   */
  protected static final int symbolWidth(int id, int symbol) {
    return ((symbol < 0) ? _FontSpace[id] : _FontW[id][symbol]) + 1 - _FontShadowSize[id];
  }

  /**
   * Draws one glyph at (atX, atY) and returns the advance; negative symbols only advance.
   */
  protected static final int renderSymbol(Graphics g, int id, int symbol, int atX, int atY, int mode, int[] rc) {
    int w = ((symbol < 0) ? _FontSpace[id] : _FontW[id][symbol]);

    if (symbol >= 0) {
      int h = textHeight(id);
      atX += getAnchorX(w, mode);
      atY += getAnchorY(h, mode);
      setClip(g, rc);
      g.clipRect(atX, atY, w, h);

      // The font image is drawn shifted so the glyph's (x, y) cell lands at the clip, which keeps
      // only that glyph.
      g.drawImage(getImage(FNT_IMAGE + id),
              atX - _FontX[id][symbol],
              atY - _FontY[id][symbol],
              0);
    }
    return symbolWidth(id, symbol);
  }
  /**
   * Start offset of each text in _Texts; each text ends where the next begins, the last at the end
   * of the pool.
   */
  private static short[] _TextIndexes;
  private static byte[] _Texts;

  /**
   * Reads text<id>.str: an unsigned-short count, that many start offsets, an unsigned-short byte
   * size and the glyph bytes.
   */
  protected static final void loadTextSet(int id) throws Exception {
    DataInputStream in = getFile("text" + id + ".str");

    _TextIndexes = readShortArray(in, in.readUnsignedShort());
    int size = in.readUnsignedShort();
    _Texts = readByteArray(in, size);
    in.close();
  }

  /**
   * Returns a copy of the text's glyph bytes, or null for a negative id.
   */
  protected static final byte[] getText(int id) {
    if (id < 0) return null;

    byte[] res = new byte[textLength(id)];
    System.arraycopy(_Texts, _TextIndexes[id], res, 0, textLength(id));
    return res;
  }

  protected static final int textLength(int id) {
    return ((id == (_TextIndexes.length - 1)) ? _Texts.length : _TextIndexes[id + 1])
            - _TextIndexes[id];
  }

  protected static final int textWidth(int id, int textId) {
    return textWidth(id, _Texts,
            _TextIndexes[textId], _TextIndexes[textId + 1]);
  }

  /**
   * Sums symbol advances over [start, end).
   */
  protected static final int textWidth(int id, byte[] text, int start, int end) {
    int width = 0;
    for (int i = start; i < end; i++) {
      width += symbolWidth(id, text[i]);
    }
    return width;
  }

  protected static final int textHeight(int id) {
    return _FontH[id];
  }

  /**
   * Text id -1 draws nothing, which callers use for empty menu and label slots.
   */
  protected static final void renderTextS(Graphics g, int id, int textId, int atX, int atY, int mode, int[] rc) {
    if (textId == -1) return;
    renderText(g, id, _Texts, _TextIndexes[textId], _TextIndexes[textId + 1], atX, atY, mode, rc);
  }

  /**
   * Converts a String with Str2Text on each call, then draws it like a pooled text.
   */
  protected static final void renderTextS(Graphics g, int id, String text, int atX, int atY, int mode, int[] rc) {
    byte[] array = Str2Text(text);
    renderText(g, id, array, 0, array.length, atX, atY, mode, rc);
  }

  /**
   * The anchor applies to the whole string; glyphs are then placed left to right. No symbol starts
   * a new line: -2 and -3 only advance by the space width.
   */
  protected static final void renderText(Graphics g, int id, byte[] text, int start, int end, int atX, int atY, int mode, int[] rc) {
    atX += getAnchorX(textWidth(id, text, start, end), mode);
    atY += getAnchorY(textHeight(id), mode);
    for (int i = start; i < end; i++) {
      atX += renderSymbol(g, id, text[i], atX, atY, 0, rc);
    }
  }
  /**
   * Character ranges mapped to texts 1, 2 and 3, which serve as glyph tables: 'C' becomes
   * getText(2)[2].
   */
  protected static char SYM_RANGE_FROM[] = {'0', 'A', 'a'};
  protected static char SYM_RANGE_TO[] = {'9', 'Z', 'z'};
  protected static byte SYM_RANGE_TEXT[] = {1, 2, 3};
  private static final String CHAR_TEXT = "#*.:?!;,'\"`-_+=/\\([{)]}<>%$@&|~^";
  private static final String CHAR_TEXT_UP = "ÀÁÂÃÄÅ¨ÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ØÙÚÛÜÝÞß";
  private static final String CHAR_TEXT_LOW = "àáâãäå¸æçèéêëìíîïðñòóôõö÷øùúûüýþÿ";

  /**
   * Maps each character to a glyph index: space, newline and tab to -1, -2, -3, ranges first, then
   * CHAR_TEXT_LOW (text 5), CHAR_TEXT_UP (text 4) and CHAR_TEXT (text 0) by position. A character
   * found nowhere stays 0, glyph 0.
   */
  protected static final byte[] Str2Text(String text) {
    byte[] array = new byte[text.length()];
    char ch = '#';
    for (int j = 0; j < array.length; j++) {
      ch = text.charAt(j);

      if (ch == ' ') {
        array[j] = -1;
      } else if (ch == '\n') {
        array[j] = -2;
      } else if (ch == '\t') {
        array[j] = -3;
      } else {
        boolean found = false;
        for (int i = 0; i < SYM_RANGE_FROM.length; i++) {
          if (ch >= SYM_RANGE_FROM[i] && ch <= SYM_RANGE_TO[i]) {
            found = true;
            // The table text is copied by getText for every character converted.
            array[j] = getText(SYM_RANGE_TEXT[i])[ch - (SYM_RANGE_FROM[i])];
            break;
          }
        }
        if (!found) {
          // lower-case letters
          for (int i = 0; i < CHAR_TEXT_LOW.length(); i++) {
            if (ch == CHAR_TEXT_LOW.charAt(i)) {
              found = true;
              array[j] = getText(5)[i];
              break;
            }
          }
        }
        if (!found) {
          // upper-case letters
          for (int i = 0; i < CHAR_TEXT_UP.length(); i++) {
            if (ch == CHAR_TEXT_UP.charAt(i)) {
              found = true;
              array[j] = getText(4)[i];
              break;
            }
          }
        }

        if (!found) {
          // punctuation
          for (int i = 0; i < CHAR_TEXT.length(); i++) {
            if (ch == CHAR_TEXT.charAt(i)) {
              found = true;
              array[j] = getText(0)[i];
              break;
            }
          }
        }
      }
    }

    return array;
  }
  /**
   * Deletes the store only when it exists; record-store errors are ignored.
   */
  protected static final void deleteRS(String name) {
    try {
      if (hasRS(name)) {
        RecordStore.deleteRecordStore(name);
      }
    } catch (RecordStoreException e) {
    }
  }

  protected static final boolean hasRS(String name) {
    try {
      // Opening with create set to false throws when the store is missing, which gives false; any
      // other failure also gives false.
      RecordStore rs = RecordStore.openRecordStore(name, false);
      if (rs != null) {
        rs.closeRecordStore();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  /*
   * Parsed text layout:
   * 0 - text id, 1 - line count, 2 - max line width, 3 - line height,
   * 4 - visible lines, 5/7 - clip x0/x1, 6/8 - clip y0/y1, 9 - view top,
   * 10 - max view top, 11 - anchor, 12 - buffered flag, 13 - page switch,
   * 14 - redraw, 15 - current top line, 16 - first buffer slot,
   * 17 - start of buffer slot table, 18 - start of line entries
   * (3 ints each: start, end, width; start -1 marks an image row)
   */
  protected static final int[] parseText(int textId, int atX, int atY, int mode, boolean staticText, boolean pageSwitch) {
    // Lays out the text for the message pane: splits it into wrapped lines and image rows, centres
    // short text with empty rows, and works out the scroll range; static text is also drawn into
    // the buffer.
    int sdw = 6;
    int items = 0;
    // Line width and visible height come from the pane size less its borders.
    int maxw = (getSubImageWidth(IMI_MSG) - 16 - 7);
    int mh = (getSubImageHeight(IMI_MSG) - 8);
    int lineheight = (textHeight(FNT_DEF));

    // Rounds the line height up to a multiple of 3 and always adds at least 1: 10 gives 12, 12
    // gives 15. A scroll then moves in three equal steps of a third of the line height (see
    // updatePText).
    lineheight += 3 - (lineheight % 3);

    // Working buffer; it doubles its line area below when full, and the result is copied into an
    // array of the exact size.
    int temp[] = new int[168];

    temp[ADR_T_ID] = textId;
    temp[ADR_T_ITEMS] = items;
    temp[ADR_T_MAXW] = 0;
    temp[ADR_T_LINEHEIGHT] = lineheight;
    // One more row than fits whole, so a partly scrolled view still fills the pane: pane height 88
    // gives mh 80 and, with lines of 12, 7 rows.
    temp[ADR_T_RL] = mh / lineheight + 1;
    temp[ADR_T_CX] = atX - (getSubImageWidth(IMI_MSG) >> 1) + sdw;
    temp[ADR_T_CDX] = atX + (getSubImageWidth(IMI_MSG) >> 1) - sdw;
    // The clip height is the whole lines only, here 6 * 12 = 72, centred on atY.
    temp[ADR_T_CY] = atY - (mh / lineheight * lineheight >> 1);
    temp[ADR_T_CDY] = atY + (mh / lineheight * lineheight >> 1);
    temp[ADR_T_VIEWTOP] = 0;
    temp[ADR_T_VIEWDY] = 0;
    temp[ADR_T_T_ANCHOR] = mode;
    temp[ADR_T_STATIC_FLAG] = (staticText) ? 1 : 0;
    temp[ADR_T_REDRAW] = 1;
    temp[ADR_T_PAGESWITCH] = (pageSwitch) ? 1 : 0;
    temp[ADR_T_FIRSTDRAW] = 0;
    temp[ADR_T_DHEADIDX] = 0;
    temp[ADR_T_HEAD_DATASTART] = 19;

    // initial buffer slot order
    for (int i = 0; i < temp[ADR_T_RL] + 1; i++) {
      temp[temp[ADR_T_HEAD_DATASTART] + i] = i;
    }

    // Line entries start after the 19 header ints and the slot table.
    temp[ADR_T_DHEADENTRYSIZE] = 18 + temp[ADR_T_RL] + 1;

    // split text into lines
    if (temp[ADR_T_ID] != -1) {
      int dheadidx = temp[ADR_T_DHEADENTRYSIZE];
      int start = _TextIndexes[temp[ADR_T_ID]];
      int xs = start, xd = start;
      int w = 0;
      int end = (_TextIndexes[temp[ADR_T_ID]] + textLength(temp[ADR_T_ID]));
      byte s;
      int imageId = 0;

      int i = start;
      // xs is the current line start, xd the last space seen (or xs), w the pixel width so far.
      while (i < end) {
        // Grow before the write index outruns the buffer, with room for one line entry or the
        // rows of the next image: the header is kept and the line-entry area doubles, so
        // 19 + 6 + 144 entries of room become 19 + 6 + 288.
        if (dheadidx + 3 * (getSubImageHeight(imageId) / lineheight + 1) > temp.length) {
          int[] t = new int[temp[ADR_T_DHEADENTRYSIZE] + ((temp.length - temp[ADR_T_DHEADENTRYSIZE]) << 1)];
          System.arraycopy(temp, 0, t, 0, temp.length);
          temp = t;
        }
        s = _Texts[i];
        // Bytes -2 and -1 are newline and space as made by the text tool; 'y' marks an embedded
        // image.
        switch (s) {
          case -2:
            // line break
            temp[dheadidx++] = xs;
            temp[dheadidx++] = i;
            temp[dheadidx++] = w;
            temp[ADR_T_ITEMS]++;
            temp[ADR_T_MAXW] = Math.max(temp[ADR_T_MAXW], w);
            w = 0;
            i++;
            xs =
                    xd =
                    i;
            continue;
          case -1:
            // space: possible wrap point
            xd = i;
            break;
          // Images are numbered in the order they appear, from sub-image 0 upward; row entries
          // hold -1, the image id and the row's pixel offset.
          case 'y':
            // embedded image, takes as many rows as its height needs
            for (int j = 0; j <= getSubImageHeight(imageId); j += lineheight) {
              temp[dheadidx++] = -1;
              temp[dheadidx++] = imageId;
              temp[dheadidx++] = j;
              temp[ADR_T_ITEMS]++;
            }
            imageId++;
            w = 0;
            i++;
            xs =
                    xd =
                    i;
            continue;
        }

        // With advances of 5 and a limit of 40, "aaaa bbbb" overflows at the last b: the line
        // closes at the space (0 to 4, width 20) and scanning resumes after it.
        if (w + symbolWidth(FNT_DEF, s) > maxw) {
          temp[dheadidx++] = xs;

          // No space on this line: the word is cut at the current symbol.
          if (xd == xs) {
            temp[dheadidx++] = i;
          } else {
            temp[dheadidx++] = xd;
            // Skips the space itself, so the next line does not begin with it.
            i = xd + 1;
          }

          // The width is measured from xs to the line's end, i when no space was seen (xd == xs).
          int k2 = textWidth(FNT_DEF, _Texts, xs, temp[dheadidx - 1]);
          temp[dheadidx++] = k2;
          temp[ADR_T_ITEMS]++;
          temp[ADR_T_MAXW] = Math.max(temp[ADR_T_MAXW], k2);
          w = 0;
          xs =
          xd =
                  i;
          continue;
        }
        w += symbolWidth(FNT_DEF, s);
        i++;
        // Only the final run needs this: text ending in a newline or image has already closed its
        // last line.
        if (i == end) { // add last paragraph
          temp[dheadidx++] = xs;
          temp[dheadidx++] = i;
          temp[dheadidx++] = w;
          temp[ADR_T_ITEMS]++;
          temp[ADR_T_MAXW] = Math.max(temp[ADR_T_MAXW], w);
          break;
        }
      }
    }
    // center short text vertically and pad with empty lines
    int shift = (temp[ADR_T_RL] - temp[ADR_T_ITEMS] - 1 > 0) ?
            (temp[ADR_T_RL] - temp[ADR_T_ITEMS] >> 1) : 0;
    // At least one empty row follows the text: at the bottom of the scroll range the view reads
    // row index ITEMS, one past the last line, which this row covers. With 7 rows and 2 lines:
    // shift 2, tail 3.
    int tail = (temp[ADR_T_RL] - temp[ADR_T_ITEMS] - shift > 0) ?
            (temp[ADR_T_RL] - temp[ADR_T_ITEMS] - shift) : 1;
    // Exact size: header, slot table and one entry per row.
    int[] rc = new int[temp[ADR_T_DHEADENTRYSIZE] + ((shift + temp[ADR_T_ITEMS] + tail) * 3)];

    System.arraycopy(temp, 0, rc, 0, temp[ADR_T_DHEADENTRYSIZE]);

    for (int i = 0; i < shift; i++) { // shift first lines
      for (int j = 0; j < 3; j++) {
        rc[rc[ADR_T_DHEADENTRYSIZE] + (i * 3) + j] = 0;
      }
    }

    System.arraycopy(temp,
            temp[ADR_T_DHEADENTRYSIZE],
            rc,
            rc[ADR_T_DHEADENTRYSIZE] + (shift * 3),
            temp[ADR_T_ITEMS] * 3);


    int tailStartIndex = rc[ADR_T_DHEADENTRYSIZE] + ((shift + rc[ADR_T_ITEMS]) * 3);

    for (int i = 0; i < tail; i++) {
      for (int j = 0; j < 3; j++) {
        rc[tailStartIndex + (i * 3) + j] = 0;
      }
    }
    // The leading empty rows count as lines from here on; the tail does not.
    rc[ADR_T_ITEMS] += shift;

    // Scrolling stops when the last line is in the bottom whole row: 10 lines of 12 with 7 rows
    // give (10 - 6) * 12 = 48.
    rc[ADR_T_VIEWDY] = Math.max(0, (rc[ADR_T_ITEMS] * rc[ADR_T_LINEHEIGHT]) - ((rc[ADR_T_RL] - 1) * rc[ADR_T_LINEHEIGHT]));

    // Static text is drawn once here, then only changed rows are redrawn by updatePText.
    if (rc[ADR_T_STATIC_FLAG] == 1) {
      renderPText2Buffer(m_GBuffer, rc);
    }

    return rc;
  }

  /**
   * Runs one scroll frame: moves the view toward the chosen direction and, for static text, draws
   * the row that came into view into the buffer.
   */
  protected static final void updatePText(int[] rc) {
    // Each frame while the counter runs, the text is marked for redraw.
    if (m_iMenuFrameCounter > 0) {
      m_iMenuFrameCounter--;
      rc[ADR_T_REDRAW] = 1;
      C.invalidate();
    } else if (m_iMenuFrameCounter < 0) {
      m_iMenuFrameCounter++;
      rc[ADR_T_REDRAW] = 1;
      C.invalidate();
    }

    // A press sets 3 or -3; the view moves on that frame and on the next two, as the counter falls
    // to 0.
    if (Math.abs(m_iMenuFrameCounter) <= 0) {
      if (C.B[4]) {
        m_iMenuFrameCounter = 3;
        C.B[4] = false;
      } else if (C.B[10]) {
        m_iMenuFrameCounter = -3;
        C.B[10] = false;
      }
    }

    // One step is a third of a line, or of the rows that fit when page switch is on: lines of 12
    // with 7 rows give 72 / 3 = 24 per step, 6 lines per press.
    int power = rc[ADR_T_LINEHEIGHT] * ((rc[ADR_T_PAGESWITCH] == 1) ?
            (rc[ADR_T_RL] - 1) : 1);

    // The view top stays within 0 and the scroll range.
    if (m_iMenuFrameCounter > 0 && rc[ADR_T_VIEWTOP] > 0) {
      rc[ADR_T_VIEWTOP] = Math.max(0, rc[ADR_T_VIEWTOP] - power / 3);
    } else if (m_iMenuFrameCounter < 0 && rc[ADR_T_VIEWTOP] < rc[ADR_T_VIEWDY]) {
      rc[ADR_T_VIEWTOP] = Math.min(rc[ADR_T_VIEWDY], rc[ADR_T_VIEWTOP] + power / 3);
    }

    // render new row
    int yOffset = (rc[ADR_T_VIEWTOP] / rc[ADR_T_LINEHEIGHT]);

    // Only a change of top line needs a new row in the buffer.
    if (yOffset != rc[ADR_T_DHEADIDX]) {
      int orderOffset = 0,
              yOffset2 = 0;

      // the buffer is a ring of rows: reuse the slot of the row that scrolled out
      if (yOffset < rc[ADR_T_DHEADIDX]) {
        // Scrolling up: the slot before the first, wrapping to the last, gets the new top line.
        rc[ADR_T_FIRSTDRAW] = ((rc[ADR_T_FIRSTDRAW]) - 1 < 0) ? rc[ADR_T_RL] - 1 : (rc[ADR_T_FIRSTDRAW]) - 1;

        orderOffset = rc[ADR_T_FIRSTDRAW];
        yOffset2 = yOffset;
      } else {
        orderOffset = rc[ADR_T_FIRSTDRAW];
        rc[ADR_T_FIRSTDRAW]++;

        rc[ADR_T_FIRSTDRAW] = (rc[ADR_T_FIRSTDRAW] > rc[ADR_T_RL] - 1) ? 0 : rc[ADR_T_FIRSTDRAW];

        // Scrolling down: the old first slot is reused for the line now at the bottom, top + rows
        // - 1.
        yOffset2 = yOffset + rc[ADR_T_RL] - 1;
      }


      // The slot table records which line each buffer slot holds; renderPText2Buffer reads it.
      rc[rc[ADR_T_HEAD_DATASTART] + orderOffset] = yOffset2;

      // Buffer rows lie at slot * line height.
      if (rc[ADR_T_STATIC_FLAG] == 1) {
        int mty = orderOffset * rc[ADR_T_LINEHEIGHT];
        int bufrc[] = new int[4];
        bufrc[1] = mty;
        bufrc[2] = rc[ADR_T_CDX] - rc[ADR_T_CX];
        bufrc[3] = mty + rc[ADR_T_LINEHEIGHT];
        setClip(m_GBuffer, bufrc);
        int entry = rc[ADR_T_DHEADENTRYSIZE] + yOffset2 * 3;

        int paragraph = rc[entry++],
                end = rc[entry++],
                w = rc[entry++];

        // Image rows draw the image raised by the row's pixel offset, so each row shows its band
        // of the image.
        if (paragraph == -1) {
          renderSubImage(m_GBuffer, end, (rc[ADR_T_CDX] + rc[ADR_T_CX]) >> 1, mty + 1 - w,
                  0,
                  bufrc);
        } else {
          renderText(m_GBuffer, S.FNT_DEF, _Texts,
                  paragraph, end,
                  -getAnchorX(rc[ADR_T_CDX] - rc[ADR_T_CX] - (w), rc[ADR_T_T_ANCHOR]) + 2,
                  mty + 1,
                  0,
                  bufrc);
        }
      }
    }
    rc[ADR_T_DHEADIDX] = yOffset;
  }

  /**
   * Draws the pane and the visible rows onto g: in static mode at the buffer origin, in buffer
   * slot order; otherwise at the pane clip, from the current top line, shifted by the part-line
   * scroll.
   */
  protected static final void renderPText2Buffer(Graphics g, int rc[]) {
    int w = (rc[ADR_T_CDX] - rc[ADR_T_CX]);
    // Static mode covers every slot; direct mode only the pane clip.
    int h = (rc[ADR_T_STATIC_FLAG] == 1) ?
            (rc[ADR_T_RL] * rc[ADR_T_LINEHEIGHT]) : (rc[ADR_T_CDY] - rc[ADR_T_CY]);
    int orgX = 0, orgY = 0;
    if (rc[ADR_T_STATIC_FLAG] != 1) {
      orgX = rc[ADR_T_CX];
      orgY = rc[ADR_T_CY];
    }

    // Pixels of the top line already scrolled past.
    int delta = rc[ADR_T_VIEWTOP] % rc[ADR_T_LINEHEIGHT];

    // draw pane
    renderSubImage(g, IMI_MSG, (rc[ADR_T_CDX] + rc[ADR_T_CX]) >> 1,
            (rc[ADR_T_CY] + rc[ADR_T_CDY]) >> 1,
            Graphics.HCENTER | Graphics.VCENTER,
            RC_SCR);

    // set clip rectangle
    setClip(g, rc_new_rect(
            orgX, orgY, orgX + w, orgY + h));

    // render text content
    for (int i = 0; i < rc[ADR_T_RL]; i++) {
      // render paragraph
      int order = ((rc[ADR_T_STATIC_FLAG] == 1) ?
              rc[rc[ADR_T_HEAD_DATASTART] + i] * 3 : (rc[ADR_T_DHEADIDX] + i) * 3) + rc[ADR_T_DHEADENTRYSIZE];
      // Text rows hold start, end and width in _Texts; empty rows have start equal to end and draw
      // nothing.
      int paragraph = rc[order++],
              end = rc[order++],
              width = rc[order++];

      // Under HCENTER the line is centred in the width less 4 pixels; otherwise it starts at the
      // left edge.
      int x = orgX - getAnchorX(w - width - ((rc[ADR_T_T_ANCHOR] & Graphics.HCENTER) == Graphics.HCENTER ? 4 : 0),
              rc[ADR_T_T_ANCHOR]);
      int y = orgY + (i * rc[ADR_T_LINEHEIGHT]) - delta + getAnchorY(rc[ADR_T_LINEHEIGHT],
              rc[ADR_T_T_ANCHOR]);

      // Limits each row to its own band inside the pane.
      int bufrc[] = rc_new_rect(x,
              Math.max(y, orgY),
              x + w,
              Math.min(y + rc[ADR_T_LINEHEIGHT],
              orgY + h));

      // Image rows centre the image across the pane.
      if (paragraph == -1) { // icon
        renderSubImage(g, end, (rc[ADR_T_CDX] + rc[ADR_T_CX]) >> 1, y + 1 - width, Graphics.TOP | Graphics.HCENTER, bufrc);
      } else { // symbols
        renderText(g, S.FNT_DEF, _Texts,
                paragraph, end,
                x + 1, y + 1,
                0,
                bufrc);
      }
    }
  }

  /**
   * Draws a parsed text when its redraw flag or _bInvalidate is set, then the scroll bar, and
   * clears the flag.
   */
  protected static final void renderPText(Graphics g, int rc[]) {
    if ((rc[ADR_T_REDRAW] != 1 && !_bInvalidate) ||
            rc[ADR_T_ID] == -1) {
      return;
    }

    if (rc[ADR_T_STATIC_FLAG] == 1) {
      // The buffer is a ring starting at slot FIRSTDRAW, so it is drawn twice, the second copy one
      // buffer height lower. With 7 rows of 12, FIRSTDRAW 2 and 4 pixels scrolled, delta is 28:
      // slots 2 to 6 fill the pane from CY - 4 to CY + 56, and slots 0 and 1 follow from the
      // second copy.
      int delta_y = ((rc[ADR_T_VIEWTOP] % rc[ADR_T_LINEHEIGHT])) + ((rc[ADR_T_FIRSTDRAW]) * rc[ADR_T_LINEHEIGHT]);
      int bufrc[] = {rc[ADR_T_CX], rc[ADR_T_CY], rc[ADR_T_CDX], rc[ADR_T_CDY]};

      // render buffer
      renderImage(g, ID_BUFFER, rc[ADR_T_CX], rc[ADR_T_CY] - delta_y, 0,
              bufrc);
      // The second copy continues the ring after its last slot.
      renderImage(g, ID_BUFFER, rc[ADR_T_CX], rc[ADR_T_CY] + (rc[ADR_T_RL] * rc[ADR_T_LINEHEIGHT]) - delta_y, 0,
              bufrc);
    } else {
      renderPText2Buffer(g, rc);
    }
    // render scroll bar
    renderScroll(g, rc_new_rect(
            ((rc[ADR_T_CX] + rc[ADR_T_CDX] + getSubImageWidth(IMI_MSG)) >> 1) - 5 - 7,
            rc[ADR_T_CY],
            ((rc[ADR_T_CX] + rc[ADR_T_CDX] + getSubImageWidth(IMI_MSG)) >> 1) - 5,
            rc[ADR_T_CDY]),
            rc[ADR_T_ITEMS] * rc[ADR_T_LINEHEIGHT],
            (rc[ADR_T_RL] - 1) * rc[ADR_T_LINEHEIGHT],
            rc[ADR_T_VIEWTOP]);
    rc[ADR_T_REDRAW] = 0;
  }

  /**
   * Sub-image ids of the message pane, its button strip and the scroll slider.
   */
  protected static final int IMI_MSG = 41;
  private static final int IMI_MSG_BUTTONS = 42;
  private static final int SCROLL_NAVIGATOR = 40;

  // first font image id
  private static final int FNT_IMAGE = 6;

  // arrow directions
  protected static final int DIR_LT = 0;
  /**
   * Values for renderArrow's direction.
   */
  protected static final int DIR_RT = 1;
  private static final int DIR_UP = 2;
  private static final int DIR_DN = 3;

  /**
   * Indices into the array from parseText, as in its layout comment; CX/CY and DHEADIDX/FIRSTDRAW
   * are not declared in index order, so the values define the layout.
   */
  private static final int ADR_T_ID = 0;
  private static final int ADR_T_ITEMS = 1;
  private static final int ADR_T_MAXW = 2;
  private static final int ADR_T_LINEHEIGHT = 3;
  private static final int ADR_T_RL = 4;
  private static final int ADR_T_CX = 5;
  private static final int ADR_T_CDX = 7;
  private static final int ADR_T_CY = 6;
  private static final int ADR_T_CDY = 8;
  private static final int ADR_T_VIEWTOP = 9;
  private static final int ADR_T_VIEWDY = 10;
  private static final int ADR_T_T_ANCHOR = 11;
  private static final int ADR_T_STATIC_FLAG = 12;
  private static final int ADR_T_PAGESWITCH = 13;
  private static final int ADR_T_REDRAW = 14;
  private static final int ADR_T_FIRSTDRAW = 16;
  private static final int ADR_T_DHEADIDX = 15;
  private static final int ADR_T_HEAD_DATASTART = 17;
  private static final int ADR_T_DHEADENTRYSIZE = 18;

  // env
  private static byte ID_SND_PLAY = -1;

  protected static int BUFFERSIZE =
          10000;

  /**
   * When false, playSound does nothing.
   */
  private static boolean soundon = true;

  protected static final boolean getSoundOn() {
    return soundon;
  }

  /**
   * Stops the current sound before switching, so turning sound off silences it at once.
   */
  protected static final void setSoundOn(boolean state) {
    stopAllSounds();
    soundon = state;
  }

  /**
   * Loads snd<i>.mid for every slot; a failed player leaves its slot null, and playSound skips
   * null slots.
   */
  protected static final void initSounds(int set) throws Exception {
    for (short i = 0; i < SOUNDS.length; i++) {
      DataInputStream in = S.getFile("snd" + i + ".mid");
      try {
        S.SOUNDS[i] = Manager.createPlayer(in, "audio/midi");
        S.SOUNDS[i].realize();
        // Yields between loads so other threads can run.
        Thread.yield();
      } catch (Exception e) {
      }
    }
  }

  protected static final void stopAllSounds() {

    // Nothing is playing or the player failed to load.
    if (ID_SND_PLAY == -1 || S.SOUNDS[ID_SND_PLAY] == null) {
      return;
    }

    try {
      // The player is stopped only while it is playing; in any case ID_SND_PLAY is cleared if no
      // exception is thrown.
      if (S.SOUNDS[ID_SND_PLAY].getState() == Player.STARTED) {
        S.SOUNDS[ID_SND_PLAY].stop();
      }

      ID_SND_PLAY = -1;
    } catch (Exception e) {
    }
  }

  /**
   * Plays one sound at a time: a new sound stops the current one unless the rules below drop it.
   */
  protected static final void playSound(int type) {
    if (!soundon) {
      return;
    }

    long now = System.currentTimeMillis();

    // Slots whose player failed to load are skipped.
    if (S.SOUNDS[type] == null) return;

    // Rules apply only while the current player is still started; a finished sound never blocks.
    if (ID_SND_PLAY != -1 &&
            S.SOUNDS[ID_SND_PLAY] != null &&
            S.SOUNDS[ID_SND_PLAY].getState() == Player.STARTED) {

      // While a sound is playing: within BANINTERVAL ms of the last start, sounds below
      // LIMITBAN priority are dropped, and until the current sound's duration ends, lower-priority
      // sounds are dropped.
      if (now < bantime && priority[type] < LIMITBAN) {
        return;
      } else if (now < stoptime && priority[ID_SND_PLAY] > priority[type]) {
        return;
      }
    }

    // play
    stopAllSounds();

    // Rewinds so a replayed sound starts from the beginning; a failed rewind does not stop
    // playback.
    try {
      S.SOUNDS[type].setMediaTime(0L);
    } catch (Exception e) {
    }

    try {
      S.SOUNDS[type].start();

      ID_SND_PLAY = (byte) type;
      // Starts the duration and ban windows from the actual start time. E.g. SND_SIGN (priority 0)
      // asked 100 ms after sound 5 started is dropped by the ban; sound 5 (priority 4) asked while
      // sound 0 plays passes both rules and stops it.
      stoptime = (now = System.currentTimeMillis())
              + duration[ID_SND_PLAY];
      bantime = now + BANINTERVAL;
    } catch (Exception e) {
    }
  }
  /**
   * End of the current sound's priority window.
   */
  private static long stoptime = 0;
  private static long bantime = 0;
  /**
   * Within this many milliseconds of a start, only sounds of priority LIMITBAN or more can cut in.
   */
  private static int BANINTERVAL = 300;
  private static byte LIMITBAN = 3;

  // sound ids
  protected static final byte SND_SIGN = 3;
  private static final byte SND_COUNT = 7;

  /**
   * One player per sound id; the priority and duration tables below are indexed by the same ids
   * and must have SND_COUNT entries.
   */
  private static Player SOUNDS[] = new Player[SND_COUNT];
  // sounds priority
  private static byte priority[] = {
    2,
    LIMITBAN,
    LIMITBAN,
    0, // SND_SIGN
    0,
    (byte) (LIMITBAN + 1),
    (byte) (LIMITBAN + 2)
  };
  // sounds duration
  private static short duration[] = {
    10000, 200, 500,
    0,
    0,
    700, 2000
  };
}
