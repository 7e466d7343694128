/*
 * Runs the game's menu scenes (choosing by C.m_iSceneId) and saves settings and high scores to the
 * device. init builds the arrays a scene needs, update reads the key flags in C.B and changes the
 * selection or the target scene, render draws, and uninit releases the arrays again. update and
 * render for a scene therefore depend on init having run for it first. execAction handles the
 * system message in _bSysMsgID. Settings and the ten-entry score table are each written as a
 * single record in the "SETTINGS" and "HIGHSCORES" record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class M extends S {

    // Can be changed in the menu
    protected static byte _iDifficulty = 1;

    private static M _instance;

    /**
     * Creates the single instance on the first call. The constructor then checks whether a "GAME"
     * store exists.
     */
    public static final M getInstance() {
        return _instance == null ? _instance = new M() : _instance;
    }

    /**
     * Goes up by one in execAction case 3 and stops at 3. It is saved in the settings and decides
     * how many items scenes 7, 8 and 9 offer, for example two game types at lap 0 and four at lap
     * 2 or 3.
     */
    protected static byte m_gameLap = 0;

    /**
     * Set to the index picked in scene 7. Type 3 shows players in pairs in scene 8, and type 2
     * leads on to scene 9.
     */
    protected static byte m_gameType = 0;

    /**
     * Player ids are taken from arrSELData values minus 12. A value of -1 means no player is set.
     */
    protected static byte m_gamePlayerP = 0;
    protected static byte m_gamePlayerS = -1;

    /**
     * Takes P's value in execAction case 3 and is saved in the settings. Scene 8 offers only this
     * player when the type is 2 and the lap is 1.
     */
    protected static byte m_gamePlayerL = -1;

    /**
     * Holds one parsed text per page of items, found by dividing the selected index by the page
     * size in _sSlctComp[8].
     */
    private static int[][] m_dataText = null;

    /**
     * Slots: [0] frame height, [1] centre x, [2] centre y, [3] 1 for text items or 0 for image
     * items, [4] item width, [5] x of the neighbouring item, [6] slide counter (±10 falling to 0),
     * [7] item count, [8] items per page (1 or 2).
     */
    private static short[] _sSlctComp = null;

    /**
     * Holds the selected index of scenes 6 to 9, found by sceneId - 6. These values survive
     * between visits, except that init sets slot 2 (scene 8) back to zero.
     */
    private static byte[] SEL_ITEM = new byte[4];
    /**
     * Holds text ids in text mode or sub-image ids in image mode. In scenes 8 and 9, values from
     * 12 up are turned into player ids by subtracting 12.
     */
    private static byte[] arrSELData = null;

    /**
     * Slots: [0]/[1] cursor column and row, [2]/[3] where the cursor was last drawn, [4] character
     * set 0 to 2, [5] x of the first column, [6] name length at the last full redraw, [7] name
     * length, [8] caret blink counter, [9]/[10] cell width and height, [11] name box height, [12]
     * rows, [13] columns, [14] vertical gap, [15] top offset.
     */
    private static short[] _sChgName = null;
    /**
     * Takes at most six characters. Only the first _sChgName[7] bytes are valid.
     */
    private static byte[] m_sName = null;
    /**
     * Holds the character grid of the current set, row by row. Unused cells are -1, and the last
     * cell is the "^" delete key.
     */
    private static byte[] sABC = null;

    /**
     * Slots: [0] visible rows, [1] row height, [2] index of the first row shown.
     */
    private static short[] _sHghScores = null;
    /**
     * Holds the rank the new name goes into, or -1. saveHighscores inserts at this position.
     */
    protected static byte _bWinner = -1;

    /**
     * Passed unchanged to renderIMenu in scenes 0, 3, 4 and 5.
     */
    private static int[] m_dataIMenu = new int[] {90, 104, 86, 75, 5, 183, 171, 204, 3, 10276847};

    /**
     * Stores the ten names back to back. Name i runs from TopNamesIndex[i] to TopNamesIndex[i +
     * 1], so that array needs eleven bounds, and 60 bytes is room for ten names of six characters.
     */
    private static byte[] TopNames = new byte[60];
    private static short[] TopNamesIndex = new short[10 + 1];
    protected static short[] TopScores = new short[10];
    protected static short m_sHighScore = 0;

    public final int interval = 14;

    /**
     * After the action both C and this screen are invalidated so the next frame is drawn in full.
     * Case 2 frees image 4 and runs uninit for the current scene before G.Load.
     */
    public final void execAction() {
        switch (_bSysMsgID) {
            case 0:
                loadSettings();
                break;
            case 1:
                saveSettings();
                break;
            case 2:
                freeImage(4);
                uninit(System.currentTimeMillis());
                G.Load();
                break;
            case 3:
                // The lap stops at 3: when it is already 3, adding 0 leaves it unchanged.
                m_gameLap += m_gameLap < 3 ? 1 : 0;
                m_gamePlayerL = m_gamePlayerP;
                saveSettings();
                break;
            case 4:
                saveSettings();
                Midlet.getInstance().destroyApp(false);
                break;
        }
        C.invalidate();
        invalidate();
    }

    /**
     * Each key flag in C.B is cleared once it is handled, so one press acts only once. Any target
     * scene is chosen at the end.
     */
    public final void update(long time) {
        switch (C.m_iSceneId) {
            case 2: {
                // Moves the caret counter one step toward zero each frame. When its size reaches 1
                // it jumps to the other sign, so 10 counts down to 1 and becomes -10, which counts
                // up to -1 and becomes 10, with 9 frames per half.
                if (Math.abs(_sChgName[8] += _sChgName[8] < 0 ? 1 : -1) == 1) {
                    _sChgName[8] = _sChgName[8] > 0 ? (short) -10 : (short) 10;
                    C.invalidate();
                }
                if (C.B[0] | C.B[7]) {
                    // The cell index is column + row × column count.
                    final byte ch = sABC[_sChgName[0] + _sChgName[1] * _sChgName[13]];
                    // The "^" cell removes the last character and any other cell appends one, up
                    // to six. Both limits read [6], the length copied from [7] at the last full
                    // redraw.
                    if (ch == Str2Text("^")[0]) {
                        _sChgName[7] -= _sChgName[6] > 0 ? 1 : 0;
                    } else if (_sChgName[6] < 6) {
                        m_sName[_sChgName[7]++] = ch;
                    }
                    C.B[0] = C.B[7] = false;
                } else if (C.B[1]) {
                    // Writes the name into the score table. The scene change for this key happens
                    // after the switch.
                    saveHighscores();
                } else if (C.B[14]) {
                    // Moves to the next of the three character sets. Invalidating makes render
                    // rebuild sABC for that set.
                    _sChgName[4] = (short) (++_sChgName[4] % 3);
                    invalidate();
                    C.B[14] = false;
                } else if (C.B[4] | C.B[6] | C.B[8] | C.B[10]) {
                    // Moves the cursor with wrap-around and repeats the same move while it lands
                    // on a padding cell. With 9 columns, moving left from column 0 gives column 8.
                    do {
                        _sChgName[0] = C.B[6] ? (short) (_sChgName[0] > 0 ? _sChgName[0] - 1 : _sChgName[13] - 1) : (C.B[8] ? (short) (_sChgName[0] < _sChgName[13] - 1 ? _sChgName[0] + 1 : 0) : _sChgName[0]);
                        _sChgName[1] = C.B[4] ? (short) (_sChgName[1] > 0 ? _sChgName[1] - 1 : _sChgName[12] - 1) : (C.B[10] ? (short) (_sChgName[1] < _sChgName[12] - 1 ? _sChgName[1] + 1 : 0) : _sChgName[1]);
                    }
                    while (sABC[_sChgName[0] + _sChgName[1] * _sChgName[13]] == -1);
                    C.B[4] = C.B[6] = C.B[8] = C.B[10] = false;
                }
                // A redraw is needed when the cursor has moved since it was last drawn or the name
                // length has changed.
                _bInvalidate |= (_sChgName[2] != _sChgName[0] | _sChgName[3] != _sChgName[1]) | (_sChgName[6] != _sChgName[7]);
            } break;
            case 0:
            case 3:
            case 4:
            case 5: {
                // The argument is 1 only for scene 0. The returned depth is kept for the check
                // below.
                m_sOldDepth = updateIMenu((byte) (C.m_iSceneId == 0 ? 1 : 0));
                if (C.B[7] | C.B[0]) {
                    // Only a choice made at MAX_DEPTH takes effect. The index is the stored entry
                    // minus the base next to it, the reverse of what init writes for scenes 4 and
                    // 5, so index 0 of entry 8 turns the sound on.
                    if (m_sOldDepth == MAX_DEPTH) {
                        final short iSelIndex = (short) (m_arrDepth[m_sOldDepth * 3] - m_arrDepth[m_sOldDepth * 3 + 1]);
                        switch (m_arrDepth[m_sDepth * 3]) {
                            case 7:
                                _iDifficulty = (byte) iSelIndex;
                                break;
                            case 8:
                                setSoundOn(iSelIndex == 0);
                                break;
                        }
                    }
                }
            } break;
            case 6:
            case 7:
            case 8:
            case 9: {
                // A move sets the counter to ±10 and it steps toward zero once per frame. When it
                // reaches zero, slot 14 of the new page's text is set to 1; until then the text is
                // not updated.
                if (_sSlctComp[6] != 0) {
                    if ((_sSlctComp[6] += _sSlctComp[6] > 0 ? -1 : 1) == 0) {
                        m_dataText[SEL_ITEM[C.m_iSceneId - 6] / _sSlctComp[8]][14] = 1;
                    }
                    C.invalidate();
                } else {
                    updatePText(m_dataText[SEL_ITEM[C.m_iSceneId - 6] / _sSlctComp[8]]);
                }
                if (C.B[0] | C.B[7]) {
                    switch (C.m_iSceneId) {
                        case 6:
                            break;
                        case 7:
                            m_gameType = SEL_ITEM[C.m_iSceneId - 6];
                            break;
                        case 8:
                            // For type 3 a page holds two entries, and the second becomes the
                            // second player. Type 2 goes on to scene 9, and every other type uses
                            // -2, which starts the game below.
                            m_gamePlayerP = (byte) (arrSELData[SEL_ITEM[C.m_iSceneId - 6]] - 12);
                            m_gamePlayerS = (byte) (m_gameType == 3 ? (arrSELData[SEL_ITEM[C.m_iSceneId - 6] + 1] - 12) : -1);
                            C.m_iQuerySceneId = m_gameType == 2 ? 9 : -2;
                            break;
                        case 9:
                            m_gamePlayerS = (byte) (arrSELData[SEL_ITEM[C.m_iSceneId - 6]] - 12);
                            // Clears G's round and win counters before the game starts.
                            G._sRounds = G._sWinPl = G._sWinMo = 0;
                            break;
                    }
                } else if (C.B[8]) {
                    // Moving right is refused only for image lists of at most two items when the
                    // last item is already selected. Left below refuses in the same way at item 0.
                    // The index moves by one page through cutPeriods, and the counter of ±10
                    // starts the slide.
                    if (_sSlctComp[3] == 1 | _sSlctComp[7] > 2 | SEL_ITEM[C.m_iSceneId - 6] < _sSlctComp[7] - 1) {
                        SEL_ITEM[C.m_iSceneId - 6] = (byte) cutPeriods(SEL_ITEM[C.m_iSceneId - 6] + _sSlctComp[8], _sSlctComp[7]);
                        _sSlctComp[6] = 10;
                        playSound(SND_SIGN);
                    }
                    C.B[8] = false;
                } else if (C.B[6]) {
                    if (_sSlctComp[3] == 1 | _sSlctComp[7] > 2 | SEL_ITEM[C.m_iSceneId - 6] > 0) {
                        SEL_ITEM[C.m_iSceneId - 6] = (byte) cutPeriods(SEL_ITEM[C.m_iSceneId - 6] - _sSlctComp[8], _sSlctComp[7]);
                        _sSlctComp[6] = -10;
                        playSound(SND_SIGN);
                    }
                    C.B[6] = false;
                }
            } break;
            case 1: {
                if (C.B[0]) {
                    // With the store deleted, saveHighscores resets the table to defaults, and
                    // because _bWinner is -1 no name is inserted.
                    deleteRS("HIGHSCORES");
                    _bWinner = -1;
                    saveHighscores();
                    invalidate();
                } else if (C.B[4]) {
                    _sHghScores[2] -= _sHghScores[2] > 0 ? 1 : 0;
                    C.B[4] = false;
                    invalidate();
                } else if (C.B[10]) {
                    // Scrolls down while 10 minus the offset is still more than the visible rows.
                    // With 8 rows the offset stops at 2.
                    _sHghScores[2] += 10 - _sHghScores[2] > _sHghScores[0] ? 1 : 0;
                    C.B[10] = false;
                    invalidate();
                }
            } break;
        }
        if (C.B[0] | C.B[7] | C.B[1]) {
            // _bScr holds five bytes per scene. Byte 3 is the target for the confirm keys and byte
            // 4 the target for B[1], used only when no target was set already.
            C.m_iQuerySceneId = C.m_iQuerySceneId == -1 ? _bScr[3 + (C.B[1] ? 1 : 0) + C.m_iSceneId * 5] : C.m_iQuerySceneId;
            // -2 means the game starts. A "GAME" store is deleted only when m_arrDepth[0] is 1 and
            // the type is 0 or 3.
            if (C.m_iQuerySceneId == -2 && m_arrDepth[0] == 1 && (m_gameType == 0 || m_gameType == 3)) {
                deleteRS("GAME");
            }
            if (C.m_iQuerySceneId == -2) {
                initMessage((short) 52, (short) -1, (short) -1, (short) 2, (short) -1);
            }
            C.B[0] = C.B[1] = C.B[7] = false;
        }
    }

    /**
     * Cases 6 to 9 fall through into case 10, which parses the item texts. The three sub-image
     * heights are read first for those layouts.
     */
    public final void init(long time) {
        invalidate();
        final short hTextFrame = getSubImageHeight(44);
        final short hImageFrame = getSubImageHeight(43);
        final short hMessage = getSubImageHeight(IMI_MSG);
        switch (C.m_iSceneId) {
            case 1: {
                _sHghScores = new short[3];
                // Row height is the font height plus 5. The row count is 150 divided by that
                // height, capped at 10, and the height is then widened to fill 150: a font of 12
                // gives 17, then 8 rows, then rows of 18.
                _sHghScores[1] = (short) (textHeight(FNT_DEF) + 2 + 3);
                _sHghScores[0] = 150;
                _sHghScores[0] = (short) (_sHghScores[0] / _sHghScores[1] > 10 ? 10 : _sHghScores[0] / _sHghScores[1]);
                _sHghScores[1] = (short) (150 / _sHghScores[0]);
                // Scrolls so the new entry is the bottom visible row. Winner 9 with 8 rows gives
                // offset 2, and a winner that already fits gives 0.
                final short iSelIndex = (short) (_bWinner - _sHghScores[0] + 1);
                _sHghScores[2] = (short) (_bWinner == -1 ? 0 : (iSelIndex >= 0 ? iSelIndex : 0));
                loadHighscores();
            } break;
            case 2: {
                _sChgName = new short[16];
                _sChgName[9] = (short) (textHeight(FNT_DEF) + 4);
                _sChgName[15] = 28;
                _sChgName[10] = _sChgName[9];
                _sChgName[11] = (short) (textHeight(FNT_DEF) + 4);

                // With cells 16 wide, 176 / 16 - 2 gives 9 columns.
                _sChgName[13] = (short) (176 / _sChgName[9] - 2); // ABC (max cols)

                // Centres the columns. The shift applies to the whole difference: (176 - 16 × 8 -
                // 4) >> 1 = 22.
                _sChgName[5] = (short) (176 - _sChgName[9] * (_sChgName[13] - 1) - 4 >> 1);

                // Whatever height of 152 is left after the name box, 2 pixels and the grid rows of
                // text 4 is split into three equal gaps.
                _sChgName[14] = (short) ((152 - _sChgName[11] - 2 - _sChgName[10] * (getText(4).length / _sChgName[13] + (_sChgName[13] - getText(4).length % _sChgName[13] == 0 ? 1 : 0))) / 3);
                m_sName = new byte[6];
                _sChgName[7] = _sChgName[6] = _sChgName[4] = 0;
                _sChgName[8] = 10;
            } break;
            case 4:
            case 5: {
                // Writes base plus difficulty for scene 4, or base plus 0 when the sound is on (1
                // when off) for scene 5. update reverses this.
                m_arrDepth[m_sDepth * 3] = (byte) (m_arrDepth[m_sDepth * 3 + 1] + (C.m_iSceneId == 4 ? _iDifficulty : 1 - (getSoundOn() ? 1 : 0)));
                initMessage((short) -1, (short) -1, (short) -1, (short) 0, (short) -1);
            } break;
            case 6:
            case 7:
            case 8:
            case 9: {
                _sSlctComp = new short[9];
                _sSlctComp[6] = 0;
                // 88 is half of the 176-pixel width used throughout.
                _sSlctComp[1] = 88; // x
                switch (C.m_iSceneId) {
                    case 6: {
                        _sSlctComp[3] = 1; // image or text
                        _sSlctComp[8] = 1;
                        _sSlctComp[7] = 3;
                        arrSELData = new byte[_sSlctComp[7]];
                        arrSELData[2] = 39;
                        arrSELData[1] = 37;
                        arrSELData[0] = 35;
                    } break;
                    case 7: {
                        _sSlctComp[3] = 1;
                        _sSlctComp[8] = 1;
                        // Lap 0 gives 2 items, lap 1 gives 3, and laps 2 and 3 give 4. The switch
                        // cases below fall through so each one also fills the lower slots.
                        _sSlctComp[7] = (short) (m_gameLap == 0 ? 2 : (4 - (m_gameLap == 1 ? 1 : 0)));
                        arrSELData = new byte[_sSlctComp[7]];
                        switch (m_gameLap) {
                            case 3:
                            case 2:
                                arrSELData[3] = 32;
                            case 1:
                                arrSELData[2] = 30;
                            case 0:
                                arrSELData[1] = 28;
                                arrSELData[0] = 26;
                                break;
                        }
                    } break;
                    case 8: {
                        _sSlctComp[3] = 0;
                        _sSlctComp[8] = 1;
                        switch (m_gameType) {
                            case 3:
                                // Items are shown two per page, which makes 2 pairs, or 6 pairs at
                                // lap 3.
                                _sSlctComp[8] = 2;
                                _sSlctComp[7] = (short) (m_gameLap == 3 ? 12 : 4);
                                arrSELData = new byte[_sSlctComp[7]];
                                arrSELData[3] = 12; arrSELData[2] = 13; arrSELData[1] = 13; arrSELData[0] = 12;
                                if (m_gameLap == 3) {
                                    arrSELData[4] = 12; arrSELData[5] = 14; arrSELData[6] = 14; arrSELData[7] = 12;
                                    arrSELData[8] = 13; arrSELData[9] = 14; arrSELData[10] = 14; arrSELData[11] = 13;
                                }
                                break;
                            case 2:
                                // At lap 1 only the remembered player is offered. Other laps fall
                                // through to the general player list.
                                if (m_gameLap == 1) {
                                    _sSlctComp[7] = 1;
                                    arrSELData = new byte[_sSlctComp[7]];
                                    arrSELData[0] = (byte) (12 + m_gamePlayerL);
                                    break;
                                }
                            case 1:
                            case 0:
                                _sSlctComp[7] = (short) (2 + (m_gameLap == 3 ? 1 : 0)); // max players
                                arrSELData = new byte[_sSlctComp[7]];
                                arrSELData[0] = 12;
                                arrSELData[1] = 13;
                                if (m_gameLap > 2) {
                                    arrSELData[2] = 14;
                                }
                                break;
                        }
                    } break;
                    case 9: {
                        _sSlctComp[3] = 0;
                        _sSlctComp[8] = 1;
                        // Three fixed items, then the players other than P: one before lap 3, two
                        // at lap 3. For P = 1 these are 12 and 14, which is players 0 and 2.
                        _sSlctComp[7] = (short) (4 + (m_gameLap == 3 ? 1 : 0));
                        arrSELData = new byte[_sSlctComp[7]];
                        arrSELData[2] = 17; arrSELData[1] = 16; arrSELData[0] = 15;
                        arrSELData[3] = (byte) (12 + (m_gamePlayerP == 0 ? 1 : 0));
                        if (m_gameLap == 3) {
                            arrSELData[4] = (byte) (12 + (m_gamePlayerP == 0 ? 2 : (m_gamePlayerP == 1 ? 1 : 0) + 1));
                        }
                    } break;
                }
                // Centres the frame plus the message in 158 pixels. The subtraction is done before
                // the shift.
                final short y = (short) (158 - ((_sSlctComp[3] == 1 ? hTextFrame : hImageFrame) + hMessage) >> 1);
                _sSlctComp[0] = (short) (_sSlctComp[3] == 1 ? 8 + textHeight(FNT_DEF) : 36);
                _sSlctComp[2] = (short) (25 + y + (_sSlctComp[3] == 1 ? hTextFrame >> 1 : hImageFrame >> 1));
                // Image items are 32 wide. Text items start at 0 and are widened below to fit the
                // longest text.
                _sSlctComp[4] = (short) (_sSlctComp[3] == 0 ? 32 : 0);
            }
            case 10: {
                // Builds one text per page. Scene 10 has no _sSlctComp, so it parses one text and
                // returns before that array is used.
                final int k = C.m_iSceneId == 10 ? 1 : _sSlctComp[7] / _sSlctComp[8];
                m_dataText = new int[k][];
                for (byte i = 0 ; i < k; i++) {
                    m_dataText[i] = parseText(C.m_iSceneId == 10 ? 34 : (C.m_iSceneId == 6 ? (36 + (i << 1)) : (C.m_iSceneId == 7 ? (27 + (i << 1)) : (C.m_iSceneId == 9 ? (60 + arrSELData[i] - 12) : (m_gameType == 3 ? (66 + (i >> 1)) : (60 + arrSELData[i] - 12))))), 88, C.m_iSceneId == 10 ? 104 : (_sSlctComp[2] + (_sSlctComp[3] == 1 ? hTextFrame >> 1 : hImageFrame >> 1) + (hMessage >> 1)), C.m_iSceneId == 10 ? 1 : 4, false, true);
                    if (C.m_iSceneId == 10) return;
                    // In text mode the item width becomes the widest item text plus 16.
                    if (_sSlctComp[3] == 1 & _sSlctComp[4] < textWidth(FNT_DEF, arrSELData[i]) + 16) {
                        _sSlctComp[4] = (short) (textWidth(FNT_DEF, arrSELData[i]) + 16);
                    }
                }
                // Places the neighbouring item one item width plus a 14-pixel gap per page away.
                // For images with one per page: 88 - (14 + 32) = 42.
                _sSlctComp[5] = (short) (_sSlctComp[1] - ((14 + _sSlctComp[4]) * _sSlctComp[8]));
                SEL_ITEM[2] = 0;
            } break;
        }
    }

    /**
     * Releases each scene's own arrays. The page texts are cleared for every scene.
     */
    public final void uninit(long time) {
        switch (C.m_iSceneId) {
            case 0:
                freeImage(0);
                freeImage(1);
                break;
            case 1:
                m_sName = null;
                _sHghScores = null;
                _bWinner = -1;
                break;
            case 2:
                _sChgName = null;
                break;
            case 4:
            case 5:
                initMessage((short) -1, (short) -1, (short) -1, (short) 1, (short) -1);
                break;
            case 7:
            case 8:
            case 9:
                arrSELData = null;
                _sSlctComp = null;
                break;
        }
        m_dataText = null;
    }

    /**
     * Background and the three labels from _bScr are drawn only on a full redraw. Each scene then
     * draws its own parts, and the flag is cleared at the end.
     */
    public final void render(Graphics graphics, long time) {
        if (_bInvalidate) {
            if (C.m_iSceneId == 0) {
                renderImage(graphics, 1, 0, 0, 20, RC_SCR);
            } else {
                renderImage(graphics, 4, 0, 0, 20, RC_SCR);
                renderTextS(graphics, FNT_MENU, _bScr[1 + C.m_iSceneId * 5], 8, 195, 6, RC_SCR);
                renderTextS(graphics, FNT_MENU, _bScr[2 + C.m_iSceneId * 5], 168, 195, 10, RC_SCR);
                renderTextS(graphics, FNT_MENU, _bScr[C.m_iSceneId * 5], 168, 12, 10, RC_SCR);
            }
        }

        switch (C.m_iSceneId) {
            case 0:
                // The intro sound plays on the first drawing of scene 0 only, and the code then
                // falls through to the menu renderer.
                if (_playIntro) {
                    playSound(0);
                }
                _playIntro = false;
            case 3:
            case 4:
            case 5: renderIMenu(graphics, m_iMenuFrameCounter, m_dataIMenu, C.m_iSceneId == 0 ? (short) 1 : 0); break;
            case 1:
                if (_bInvalidate) {
                    // The name column starts after the width of the first three characters of text
                    // 1.
                    final int offsetX = textWidth(FNT_DEF, getText(1), 0, 3);
                    for (int i = 0; i < _sHghScores[0]; i++) {
                        final int j = 33 + i * _sHghScores[1];
                        // Puts a frame around the newly entered row when it is in view.
                        if (_bWinner == i + _sHghScores[2]) {
                            graphics.setColor(0xA1A1);
                            setClip(graphics, RC_SCR);
                            graphics.drawRoundRect(6, 25 + i * _sHghScores[1] + 4, 169 - (_sHghScores[0] < 10 ? 9 : 1), _sHghScores[1], 3, 3);
                        }
                        renderTextS(graphics, FNT_DEF, new StringBuffer().append(i + _sHghScores[2] + 1).append('.').toString(), 8, j, 20, RC_SCR);
                        renderText(graphics, FNT_DEF, TopNames, TopNamesIndex[i + _sHghScores[2]], TopNamesIndex[i + _sHghScores[2] + 1], 8 + offsetX, j, 20, RC_SCR);
                        renderTextS(graphics, FNT_DEF, new StringBuffer().append(TopScores[i + _sHghScores[2]]).toString(), 173 - (_sHghScores[0] < 10 ? 9 : 0), j, 24, RC_SCR);
                    }
                    renderScroll(graphics, rc_new_rect(168, 33, 175, 175), 10, _sHghScores[0], _sHghScores[2]);
                }
                break;
            case 2: {
                if (_bInvalidate) {
                    // Builds the grid for text 4, 5 or 1 (set 0, 1 or 2). The extra term is always
                    // 0 because len % cols < cols, so the rows come to len / cols + 1: 26
                    // characters in 9 columns gives 3 rows, and the last cell is "^".
                    final int sLen = getText(_sChgName[4] == 0 ? 4 : (_sChgName[4] == 1 ? 5 : (_sChgName[4] == 2 ? 1 : 0))).length;
                    _sChgName[12] = (short) (sLen / _sChgName[13] + (_sChgName[13] - sLen % _sChgName[13] == 0 ? 1 : 0) + 1);
                    System.arraycopy(getText(_sChgName[4] == 0 ? 4 : (_sChgName[4] == 1 ? 5 : (_sChgName[4] == 2 ? 1 : 0))), 0, sABC = new byte[_sChgName[12] * _sChgName[13]], 0, sLen);
                    // Fills the unused cells with -1, which update relies on to skip them. The
                    // last cell is then overwritten with "^".
                    for (int i = sLen; i < sABC.length; sABC[i++] = -1) {
                    }
                    System.arraycopy(Str2Text("^"), 0, sABC, sABC.length - 1, 1);

                    int k = 0;
                    int i = 0;
                    final int offsetY = _sChgName[11] + 2 + _sChgName[15] + (_sChgName[14] << 1);
                    while (i < _sChgName[12]) {
                        for (int j = 0; j < _sChgName[13]; j++) {
                            // Each cell is drawn as a one-byte range from k to k + 1.
                            renderText(graphics, FNT_DEF, sABC, k++, k, _sChgName[5] + _sChgName[9] * j + 1, offsetY + _sChgName[10] * i, 3, RC_SCR);
                        }
                        i++;
                    }
                    // Switching sets can leave the cursor outside the new grid, or on one of its
                    // padding cells, so it is reset to the top-left cell.
                    if ((_sChgName[0] + _sChgName[1] * _sChgName[13]) >= _sChgName[12] * _sChgName[13] || sABC[_sChgName[0] + _sChgName[1] * _sChgName[13]] == -1) {
                        _sChgName[1] = _sChgName[0] = 0;
                    }
                    // Records the length that was drawn, so update stops asking for redraws.
                    _sChgName[6] = _sChgName[7];
                    setClip(graphics, RC_SCR);
                    graphics.setColor(0x212021);
                    // A dark border is drawn first, then the red name box inside it.
                    graphics.fillRect(_sChgName[5] - (_sChgName[9] >> 1) - 1, _sChgName[14] - 1 + _sChgName[15], _sChgName[9] * _sChgName[13] + 2, _sChgName[11] + 2);
                    graphics.setColor(0xB40602);
                    graphics.fillRect(_sChgName[5] - (_sChgName[9] >> 1), _sChgName[14] + _sChgName[15], _sChgName[9] * _sChgName[13], _sChgName[11]);
                    if (_sChgName[7] != 0) {
                        renderText(graphics, FNT_DEF, m_sName, 0, _sChgName[7], 88, _sChgName[14] + (_sChgName[11] >> 1) + _sChgName[15], 3, RC_SCR);
                    }
                }
                setClip(graphics, RC_SCR);
                // The caret is drawn every frame. When the counter is 0 or below it uses the box's
                // fill colour, so it blinks. Its x is 88 plus half the width of the centred name.
                graphics.setColor(_sChgName[8] <= 0 ? 0xB40602 : 0x212021);
                final short offsetX = (short) (88 + (textWidth(FNT_DEF, m_sName, 0, _sChgName[7]) >> 1) + 1);
                graphics.drawLine(offsetX, _sChgName[14] + _sChgName[11] - 2 + _sChgName[15], offsetX, _sChgName[14] + 2 + _sChgName[15]);
                if (_bInvalidate) {
                    graphics.setColor(0x212021);
                    // The cursor frame is drawn only on a full redraw, and its cell is stored in
                    // [2] and [3] for update to compare against.
                    graphics.drawRoundRect(_sChgName[5] + _sChgName[0] * _sChgName[9] - (_sChgName[9] >> 1), (_sChgName[14] << 1) + (_sChgName[11] + 2) + _sChgName[1] * _sChgName[10] - (_sChgName[10] >> 1) + _sChgName[15], _sChgName[9], _sChgName[10], 3, 3);
                    _sChgName[2] = _sChgName[0];
                    _sChgName[3] = _sChgName[1];
                }
            } break;
            case 6:
            case 7:
            case 8:
            case 9: {
                // Drawn while the item row is sliding, as well as on a full redraw.
                if (_bInvalidate | _sSlctComp[6] != 0) {
                    setClip(graphics, RC_SCR);
                    final short coord = (short) (88 - (getSubImageWidth(44) >> 1) + 4);
                    final int[] x_rc = rc_new_rect(coord + 15, _sSlctComp[2] - (_sSlctComp[0] >> 1), 176 - coord - 15, _sSlctComp[2] + (_sSlctComp[0] >> 1));
                    renderSubImage(graphics, 43 + (_sSlctComp[3] == 1 ? 1 : 0), _sSlctComp[1], _sSlctComp[2], 3, RC_SCR);
                    final int step = _sSlctComp[1] - _sSlctComp[5];
                    // Slide offset shrinks linearly with the counter. With a counter of 10 it is
                    // the full item step, and it reaches 0 as the counter does.
                    final short offsetX = (short) (step * (_sSlctComp[6] + (_sSlctComp[6] > 0 ? -1 : (_sSlctComp[6] < 0 ? 1 : 0))) / 9);
                    for (int k = 0; k < _sSlctComp[8]; k++) {
                        // Centres each item on the page. With two per page, item 0 shifts left and
                        // item 1 shifts right by half an item width.
                        final int X = offsetX + ((_sSlctComp[4] >> 1) * (1 - _sSlctComp[8] + (k << 1)));
                        final int x1 = X + _sSlctComp[1];
                        final int x2 = X + (offsetX > 0 ? _sSlctComp[5] : (176 - _sSlctComp[5]));
                        if (_sSlctComp[3] == 0) {
                            // Image mode draws the current item and neighbours one step away on
                            // each side. Lists of two items draw only the neighbour on the
                            // existing side.
                            renderSubImage(graphics, arrSELData[SEL_ITEM[C.m_iSceneId - 6] + k], x1, _sSlctComp[2], 3, x_rc);
                            if (_sSlctComp[7] > 1) {
                                if (_sSlctComp[7] > 2 || SEL_ITEM[C.m_iSceneId - 6 + k] == 0) {
                                    renderSubImage(graphics, arrSELData[cutPeriods(SEL_ITEM[C.m_iSceneId - 6] + k + 1, _sSlctComp[7])], x1 + (14 * _sSlctComp[8] + _sSlctComp[4]) * _sSlctComp[8], _sSlctComp[2], 3, x_rc);
                                }
                                if (_sSlctComp[7] > 2 || SEL_ITEM[C.m_iSceneId - 6 + k] == _sSlctComp[7] - 1) {
                                    renderSubImage(graphics, arrSELData[cutPeriods(SEL_ITEM[C.m_iSceneId - 6] + k - 1, _sSlctComp[7])], x1 - (14 * _sSlctComp[8] + _sSlctComp[4]) * _sSlctComp[8], _sSlctComp[2], 3, x_rc);
                                }
                            }
                        }
                        // While sliding a list of more than two images, the item two steps away on
                        // the side of motion is also drawn so it can slide into view.
                        if (_sSlctComp[7] > 2 && _sSlctComp[3] == 0 && offsetX != 0) {
                            final int direction = sign(offsetX);
                            renderSubImage(graphics, arrSELData[cutPeriods(SEL_ITEM[C.m_iSceneId - 6] + k + direction * 2, _sSlctComp[7])], x1 - (14 + _sSlctComp[4]) * _sSlctComp[8] * direction * 2, _sSlctComp[2], 3, x_rc);
                        }
                        if (_sSlctComp[3] == 1) {
                            renderTextS(graphics, FNT_DEF, arrSELData[SEL_ITEM[C.m_iSceneId - 6] + k], x1, _sSlctComp[2], 3, x_rc);
                        }
                        // In text mode, while sliding, the previous page's text is drawn at x2 so
                        // the old and new texts pass each other.
                        if (_sSlctComp[3] == 1 & offsetX != 0) {
                            renderTextS(graphics, FNT_DEF, arrSELData[cutPeriods(SEL_ITEM[C.m_iSceneId - 6] - _sSlctComp[8] * sign(offsetX), _sSlctComp[7]) + k], x2, _sSlctComp[2], 3, x_rc);
                        }
                    }
                    if (_sSlctComp[3] == 0) {
                        renderSubImage(graphics, C.m_iSceneId == 9 ? 36 : 38, _sSlctComp[1] - _sSlctComp[4] * _sSlctComp[8] / 2, _sSlctComp[2], 10, x_rc);
                        renderSubImage(graphics, C.m_iSceneId == 9 ? 37 : 39, _sSlctComp[1] + _sSlctComp[4] * _sSlctComp[8] / 2, _sSlctComp[2], 6, x_rc);
                    }
                    final byte offsetY = (byte) (textHeight(FNT_DEF) + 4);
                    // p is about a quarter of the row height: with a row of 16, ((8 + 1) >> 1) =
                    // 4.
                    final byte p = (byte) (((offsetY + 1) >> 1) + 1 >> 1);
                    // While offsetX is negative, the left arrow's box starts 1 pixel in from coord
                    // instead of p. The right arrow does the same when offsetX is positive.
                    renderArrow(graphics, rc_new_rect(coord + ((offsetX < 0) ? 1 : p), _sSlctComp[2] - (offsetY >> 1), coord + p + ((offsetY + 1) >> 1), _sSlctComp[2] - (offsetY >> 1) + offsetY), p, DIR_LT, _sSlctComp[3] == 1 ? 0x212021 : 0xB40602);
                    renderArrow(graphics, rc_new_rect(176 - coord - (((offsetY + 1) >> 1) + 1 >> 1) - ((offsetY + 1) >> 1), _sSlctComp[2] - (offsetY >> 1), 176 - coord - ((offsetX > 0) ? 1 : (((((offsetY + 1) >> 1) + 1) >> 1))), _sSlctComp[2] - (offsetY >> 1) + offsetY), p, DIR_RT, _sSlctComp[3] == 1 ? 0x212021 : 0xB40602);
                }
                // The page text is drawn only after the slide has finished.
                if (_sSlctComp[6] == 0) {
                    renderPText(graphics, m_dataText[SEL_ITEM[C.m_iSceneId - 6] / _sSlctComp[8]]);
                }
            } break;
            case 10:
                renderPText(graphics, m_dataText[0]);
                break;
        }
        _bInvalidate = false;
    }

    /**
     * Reads record 1 in the order saveSettings writes it: difficulty, lap, last player, sound.
     * Sound is changed only if it differs. On any failure the store is closed, and fields already
     * read stay changed.
     */
    public static final void loadSettings() {
        if (hasRS("SETTINGS")) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("SETTINGS", false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                _iDifficulty = dis.readByte();
                m_gameLap = dis.readByte();
                m_gamePlayerL = dis.readByte();
                final boolean b = dis.readBoolean();
                if (getSoundOn() != b) {
                    setSoundOn(b);
                }
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException recordStoreException) {}
            }
        }
    }

    /**
     * The store is deleted and created again so that its only record is record 1, which the load
     * methods read. Any failure is ignored and leaves no settings.
     */
    public static final void saveSettings() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            deleteRS("SETTINGS");
            RecordStore rs = RecordStore.openRecordStore("SETTINGS", true);
            dos.writeByte(_iDifficulty);
            dos.writeByte(m_gameLap);
            dos.writeByte(m_gamePlayerL);
            dos.writeBoolean(getSoundOn());
            rs.addRecord(bas.toByteArray(), 0, bas.size());
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {}
    }

    /**
     * Each entry is stored as a short end offset, the name bytes and a short score. Start offsets
     * follow from 0. A missing store gives the default table instead.
     */
    protected static final void loadHighscores() {
        if (!hasRS("HIGHSCORES")) {
            resetHighscores();
        } else {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("HIGHSCORES", false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                TopNamesIndex[0] = 0;
                for (byte i = 0; i < 10; i++) {
                    TopNamesIndex[i + 1] = dis.readShort();
                    dis.read(TopNames, TopNamesIndex[i], TopNamesIndex[i + 1] - TopNamesIndex[i]);
                    TopScores[i] = dis.readShort();
                }
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException recordStoreException) {}
            }
        }
    }

    /**
     * When _bWinner is set, _sChgName and m_sName from scene 2 must still exist. Entries below the
     * winner move down one place, the tenth is dropped, and the new name and G._sScore go in at
     * _bWinner.
     */
    protected static final void saveHighscores() {
        if (!hasRS("HIGHSCORES")) {
            resetHighscores();
        }
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            deleteRS("HIGHSCORES");
            RecordStore rs = RecordStore.openRecordStore("HIGHSCORES", true);
            if (_bWinner != -1) {
                // Works from the bottom up so each old bound is read before it is overwritten. For
                // winner 0 and a 3-letter name, old bounds 0, 4, 8 become 0, 3, 7, 11.
                for (int i = 10; i > _bWinner; i--) {
                    TopNamesIndex[i] = (short) (TopNamesIndex[i - 1] + _sChgName[7]);
                    TopScores[i - 1] = i > _bWinner + 1 ? TopScores[i - 2] : G._sScore;
                }
                // Moves the old names one slot down first, then copies the new name into the space
                // that is freed.
                System.arraycopy(TopNames, TopNamesIndex[_bWinner], TopNames, TopNamesIndex[(_bWinner + 1)], TopNamesIndex[10] - TopNamesIndex[(_bWinner + 1)]);
                System.arraycopy(m_sName, 0, TopNames, TopNamesIndex[_bWinner], _sChgName[7]);
            }
            for (byte i = 0; i < 10; i++) {
                dos.writeShort(TopNamesIndex[i + 1]);
                dos.write(TopNames, TopNamesIndex[i], TopNamesIndex[i + 1] - TopNamesIndex[i]);
                dos.writeShort(TopScores[i]);
            }
            rs.addRecord(bas.toByteArray(), 0, bas.size());
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {}
    }

    /**
     * Fills all ten slots with text 49 and a score of 0. _bWinner is kept only when no store
     * exists yet.
     */
    private static final void resetHighscores() {
        final byte[] b = getText(49);
        final int l = b.length;
        TopNamesIndex[0] = 0;
        for (byte i = 0; i < 10; i++) {
            System.arraycopy(b, 0, TopNames, i * l, l);
            TopNamesIndex[i + 1] = (short) (TopNamesIndex[i] + l);
            TopScores[i] = 0;
        }
        _bWinner = hasRS("HIGHSCORES") ? -1 : _bWinner;
    }

    /**
     * Set by the constructor and cleared after the first drawing of scene 0.
     */
    public boolean _playIntro;
    private final void resetPlayIntro() {
        _playIntro = true;
    }

    /**
     * Creates a new instance of M
     */
    private M() {
        resetPlayIntro();
        // Both entries become 0 when a "GAME" store exists and 1 when it does not. update deletes
        // "GAME" only when entry 0 is 1.
        m_arrDepth[0] = m_arrDepth[1] = (byte) (hasRS("GAME") ? 0 : 1);
    }

}
