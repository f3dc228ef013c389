/*
 * Runs one card-game session on top of GameScreen. startSession loads sprite frame sets and a map,
 * sizes tiles from the map header, resets the CardGame and starts music. onTick then advances a
 * small state machine and two countdown timers each frame, and render draws the centre sprite, the
 * card game and the soft keys, shaking the view while the card game flashes. clearSession releases
 * what startSession loaded, and most of the small state lives packed into counters, reached only
 * through packedValue.
 */
package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameLogic {
    /**
     * Tile width and height in pixels, 24 by 24 until startSession rescales them from the map
     * header.
     */
    private byte[] tileSize;
    private int shake;
    public Vector avatars = new Vector();
    public Vector tableBackground = new Vector();
    public Vector flashEffect = new Vector();
    public Vector speechBubble = new Vector();
    public Vector playerIcons = new Vector();
    public Vector iconSheet = new Vector();
    public Vector scoreFont = new Vector();
    protected byte flags;
    protected byte[] header;
    protected short[] counts;
    protected short[] cells;
    protected byte[][] spriteIds;
    protected String[][] texts;
    protected int[][] textIndexes;
    protected int[][] objects;
    private short[] bounds;
    private boolean finished;
    /**
     * counters[0] is a tick count used as the animation frame, counters[1] holds four 8-bit fields
     * and counters[2] holds two 16-bit fields, all accessed through packedValue.
     */
    private int[] counters;
    private Random random;
    private boolean paused;
    CardGame cardGame;
    private GameScreen game;

    public GameLogic(GameScreen game, int start) {
        super();
        this.tileSize = new byte[]{24,24};
        this.shake = 0;
        this.flags = 127;
        this.finished = false;
        this.counters = new int[3];
        this.random = new Random();
        this.paused = false;
        this.game = game;
        this.cardGame = new CardGame(this.game);
        this.counts = new short[12];
        this.spriteIds = new byte[2][];
        this.bounds = new short[4];
        this.bounds[0] = 0;
        this.bounds[1] = 0;
        this.bounds[2] = GameScreen.screenWidth;
        this.bounds[3] = GameScreen.screenHeight;
        this.random.setSeed(System.currentTimeMillis());
    }

    final void render(Graphics g) {
        // While the card game flashes, the translation alternates between -2 and +2 on even and
        // odd frames, so the scene jitters diagonally.
        if(this.cardGame.flash) {
            if(this.game.frameCounter % 2 == 0) {
                this.shake = -2;
            }
            else {
                this.shake = 2;
            }

            g.translate(this.shake, this.shake);
        }
        else if(this.shake != 0) {
            this.shake = 0;
            g.translate(0, 0);
        }

        int centerX = GameScreen.screenWidth >> 1;
        int centerY = GameScreen.screenHeight >> 1;
        // The tick count in counters[0] is passed as the frame, so this sprite advances once per
        // onTick.
        this.game.drawSprite(g, this.game.mapCells[this.spriteIds[1][0]][0], centerX, centerY, this.counters[0], -1, null);
        this.cardGame.render(g);
        this.game.drawSoftKeys(g, (byte)3, true, true);
        this.game.drawSoftKeys(g, (byte)2, false, true);
        this.flags = 0;
    }

    /**
     * Returns true only after startSession has marked the session finished because its map failed
     * to load; every other path returns false.
     */
    final boolean onTick(int key) {
        if(this.finished) {
            return true;
        }

        ++this.counters[0];
        // The state is the low byte of counters[1]: states 1 to 3 move to state 4, state 4 hands
        // keys to the card game, and state 5 returns before the timers tick.
        switch(this.packedValue(0, 0, false)) {
            case 1:
            case 2:
                this.flags |= 3;
                // falls through
            case 3:
                this.packedValue(0, 4, true);
                break;
            case 4:
                this.cardGame.handleKey(key);
                break;
            case 5:
                return false;
            default:
                break;
        }

        // Count down the timers stored in slots 4 and 5
        int slot = 4;
        // Slot 4 resolves to the low 16 bits of counters[2] and slot 5 to the high 16 bits,
        // because Java masks an int shift of 64 to 0 and one of 80 to 16; each timer stops at
        // zero.
        while(slot <= 5) {
            int value = this.packedValue(slot, 0, false);
            if(value > 0) {
                --value;
                this.packedValue(slot, value, true);
            }

            ++slot;
        }

        return false;
    }

    /**
     * Always returns true; a failed loadMap only sets finished, so the card game is still reset
     * and state 4 set, and the next onTick reports the end.
     */
    final boolean startSession(int mode) {
        int mapIndex = 0;
        this.game.loadFrames(1, this.avatars, false);
        this.game.loadFrames(2, this.tableBackground, false);
        this.game.loadFrames(8, this.flashEffect, false);
        this.game.loadFrames(18, this.playerIcons, false);
        this.game.loadFrames(36, this.iconSheet, false);
        this.game.loadFrames(37, this.scoreFont, false);
        this.game.loadFrames(14, this.speechBubble, false);
        if(!this.game.loadMap(mapIndex, this, true)) {
            this.finished = true;
        }
        else {
            int layout = this.header[0];
            if(layout == 2) {
                // Scales the header's size byte to the 24-pixel base; for layout 2, header[10] =
                // 44 gives 44 * 24 / 44 = 24, and 22 gives 12.
                this.tileSize[0] = this.tileSize[1] = (byte)(this.header[10] * 24 / 44);
            }
            else if(layout == 3) {
                this.tileSize[0] = this.tileSize[1] = (byte)(this.header[10] * 24 / 42);
            }
            else if(layout == 4) {
                this.tileSize[0] = this.tileSize[1] = (byte)(this.header[10] * 24 / 33);
            }
            else if(layout == 5) {
                this.tileSize[0] = this.tileSize[1] = this.header[10];
            }
            else {
                this.tileSize[0] = this.header[10];
                this.tileSize[1] = this.header[11];
            }

            // Stores mapIndex in bits 16 to 23 of counters[1], then zeroes both 16-bit timers at
            // once by clearing counters[2].
            this.packedValue(2, mapIndex, true);
            this.counters[2] = 0;
        }

        this.packedValue(0, 4, true);
        this.cardGame.resetGame();
        this.cardGame.loadLabels();
        if(GameScreen.soundOn) {
            // soundIndex(1) always yields 0 because any value modulo 1 is 0, so the first music
            // track plays.
            this.game.soundPlayer.play(0, this.soundIndex(1));
            this.game.soundPlayer.play(1, 0);
        }

        return true;
    }

    final boolean clearSession() {
        this.cardGame.resetGame();
        this.game.releaseFrames(this.avatars, 2);
        this.game.releaseFrames(this.tableBackground, 2);
        this.game.releaseFrames(this.flashEffect, 2);
        this.game.releaseFrames(this.playerIcons, 2);
        this.game.releaseFrames(this.iconSheet, 2);
        this.game.releaseFrames(this.scoreFont, 2);
        this.game.releaseFrames(this.speechBubble, 2);
        this.game.releaseSession(this, 2);
        return true;
    }

    /**
     * Takes the absolute value of a random int and reduces it modulo base only when base is
     * positive.
     */
    protected final int soundIndex(int base) {
        int value = Math.abs(this.random.nextInt());
        if(base > 0) {
            value %= base;
        }

        return value;
    }

    // Reads or writes an 8-bit field (index < 4) or a 16-bit field packed into the counters
    private int packedValue(int index, int value, boolean set) {
        int result = 0;
        if(set) {
            if(index < 4) {
                // For index 2 the shift is 16, so that field occupies bits 16 to 23; the old bits
                // are cleared before the new value is ORed in.
                int shift = index << 3;
                this.counters[1] &= ~(255 << shift);
                this.counters[1] |= value << shift;
            }
            else {
                int shift = index << 4;
                this.counters[2] &= ~(65535 << shift);
                this.counters[2] |= value << shift;
            }
        }
        else if(index < 4) {
            result = this.counters[1] >> (index << 3) & 255;
        }
        else {
            result = this.counters[2] >> (index << 4) & 65535;
        }

        return result;
    }
}
