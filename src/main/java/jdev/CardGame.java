/*
 * Runs a table card game for three seats (mode 0, one 54-card deck) or four seats (mode 1, two
 * decks folded onto codes 0..53). Seat 0 is the human and the other seats are computer players.
 * handleKey is called once per tick with a key code and advances the static state: deal (0),
 * bidding (1), bottom cards to the dealer (2), play (3) and the end dialogs (9, 10); render draws
 * each of these phases. For computer seats, markBlockers splits a hand into typed rows of
 * cardLayout, pickPlayCard and tryAction pick a row, and applyMeld moves its cards from hands to
 * played. When a hand empties, settleScores feeds totals and checkGameEnd may write the record
 * that loadGame reads.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Card table: dealing, bidding, computer players, drawing and saved games.
public final class CardGame {
    /**
     * Screen that owns this table. It supplies texts, sprites, sound, the session bytes and the
     * per-slot progress arrays, and it takes over through setState when the player leaves or a
     * round finishes.
     */
    private GameScreen host;
    /**
     * Becomes true when the player presses a start key in state 0, or when drawTable has shown
     * every dealt card. Computer bidding, computer turns and the dealer marker all wait for it,
     * and loadGame sets it after a restore.
     */
    private boolean started = false;
    /**
     * Guards the deal in state 0 so that newDeal runs once per game rather than on every tick.
     * resetGame clears it to force a fresh deal.
     */
    private boolean initDone = false;
    /**
     * Number of the human's cards shown so far by the deal animation. drawTable raises it by one
     * on every fourth animTick until it passes the hand size.
     */
    private int dealtCount = 0;
    private int animTick = 0;
    /**
     * Table size shared by every instance. 0 means three seats with 20-slot hands and 1 means four
     * seats with 33-slot hands. newDeal, nextPlayer and markSafeCards also accept 2.
     */
    static byte mode;
    /**
     * Static variant flag, -1 until chosen. With 1, only one name is loaded (labelTable row 0),
     * the partner's lines are announced, and a finished game advances the host's slot level. With
     * 0, each computer seat keeps its own name.
     */
    static byte game = -1;
    /**
     * Set by advanceTurn each time the turn comes back to seat 0. From then on handleKey counts
     * idle ticks in state 3.
     */
    private boolean roundDone;
    private int idleTicks = 0;
    /**
     * Record store for three-seat saves; saveSlot1 is the one for four seats. saveGame and
     * loadGame always use record 1 of the store that matches mode.
     */
    private RecordStorage saveSlot0;
    private RecordStorage saveSlot1;
    /**
     * Seat whose turn it is during play (state 3). advanceTurn moves it forward with wrap-around,
     * runAiTurn acts for it when it is not 0, and handleCursor only puts the human's cards down
     * when it is 0. Saved as header byte 6.
     */
    private byte prevTurn = 0;
    /**
     * Per seat, per layout and per row: slot 0 holds a combination type code, slots 1 onward hold
     * indexes into that seat's hands row, and -1 marks unused entries. The indexes are only valid
     * while the hand keeps its order. hands[0] is re-sorted after every confirmed play, so
     * handleCursor rebuilds its rows with markBlockers right after.
     */
    private byte[][][][] cardLayout = new byte[4][4][20][33];
    /**
     * Per seat and layout: counts of single rows, bomb rows, pair rows and all rows, in that
     * order. markBlockers compares them to pick pileIndex.
     */
    private byte[][][] pileStats = new byte[4][4][4];
    /**
     * Per seat: how many rows of each type code the chosen layout holds, with the total row count
     * kept at index 19. recountTallies only adds, so every caller swaps in a fresh zeroed array
     * first.
     */
    private byte[][] pileTally = new byte[4][20];
    /**
     * Per seat, layout and row: the type code and a length. The length is the card count of a
     * bomb, the triple count of a plane, or the rank count of a straight or pair run.
     * findBeatingMeld matches this length against what is on the table.
     */
    private byte[][][][] pileMeld = new byte[4][4][20][2];
    /**
     * Layout chosen for each seat by markBlockers; every lookup into cardLayout during play goes
     * through it.
     */
    private byte[] pileIndex = new byte[4];
    /**
     * Copy of the hand being split by markBlockers. Cards already placed in rows are set to -1 so
     * that later steps only see leftovers. extractMelds and the type 9, 10 and 20 steps write into
     * it through their cards reference.
     */
    private int[] workCards;
    /**
     * How many layouts markBlockers builds, one per row of meldOrder.
     */
    private int pileCount = 3;
    // combination types searched, in order, for each of the three hand layouts
    private int[][] meldOrder = new int[][]{
            {0, 1, 3, 9, 1, 3, 6, 4, 20, 5, 6},
            {0, 1, 3, 4, 20, 9, 1, 4, 3, 20, 5, 6},
            {0, 1, 3, 4, 9, 20, 1, 4, 3, 20, 5, 6}};
    /**
     * Starts the six-frame burst drawn by render after a bomb or joker pair. render advances
     * flashFrame every fourth host frame and clears this flag once flashFrame passes 5.
     */
    public boolean flash = false;
    /**
     * Marks a finished round. The announcement then stays 50 ticks instead of 30, and closing it
     * sends the host to state 7.
     */
    private boolean roundWon = false;
    private int flashFrame = 0;
    /**
     * First byte of the save record: 1 when a full game is stored, 0 when the record only marks
     * that none is. loadGame returns false for 0, and checkGameEnd sets it to 1 before saving.
     */
    public static byte saveRequested = 0;
    /**
     * Twenty-byte header written after the mode byte: current bidder, dealer, cursor, first
     * visible card, a zero, lastMeld, the seat in turn, and three flag bytes for ruleOne to
     * ruleThree.
     */
    private static byte[] saveBuf = new byte[20];
    /**
     * Tick counter for two delays: more than 20 ticks per computer bid in tickWait, and more than
     * 10 ticks in state 2 before the bottom cards are handed out.
     */
    private int waitTicks = 0;
    /**
     * Seat whose bid is awaited in state 1. Computer seats bid in tickWait, and seat 0 bids
     * through the chooser in handleKey.
     */
    private byte currentPlayer = 0;
    /**
     * Seat that won the bid. It takes the bottom cards, leads the first turn, and is settled
     * against all other seats together.
     */
    private byte dealer;
    /**
     * Phase shared by all instances. handleKey and render switch on it, and the static endGame
     * sets it to 10.
     */
    private static int state;
    /**
     * Highest bid level so far. Bids 1 to 3 raise it when they are at least as high, and bid 4
     * (pass) never does. newDeal starts it at 1 and settleScores multiplies by it.
     */
    private int multiplier = 3;
    /**
     * Round stake. It is set to 1 at the deal and doubled for each bomb or joker pair played,
     * stopping at 999.
     */
    private int stake;
    private boolean dealerWon;
    /**
     * Running counts of rounds the human side won, rounds it lost, and hands dealt, kept across
     * games.
     */
    private static int winCount = 0;
    private static int loseCount = 0;
    private static int handCount = 0;
    private static boolean ruleOne = false;
    private static boolean ruleTwo = false;
    private static boolean ruleThree = false;
    /**
     * Index into hands[0] of the first card in the visible row. cursor is the index of the
     * highlighted card, which the raise and lower keys act on.
     */
    private int firstVisible;
    private int cursor;
    /**
     * Per-seat screen anchors. discardPos places played cards and pass markers, labelPos places
     * avatars, card counts and revealed hands, and namePos places bid icons. They are rebuilt by
     * the layout init methods.
     */
    private int[][] discardPos = null;
    private int[][] labelPos = new int[4][4];
    private int[][] namePos = null;
    /**
     * Per seat: true once the seat has acted this turn. When the seat has no played cards,
     * drawHands shows a pass marker for it.
     */
    private boolean[] donePlayers = null;
    /**
     * Per seat bid: 0 means not yet bid, 1 to 3 are bid levels and 4 is a pass. A non-zero entry
     * at the next seat means every seat has spoken.
     */
    private byte[] playerStatus = null;
    /**
     * Per-seat score change, added to by settleScores and then added into totals. resetGame and
     * the layout init methods start it at zero.
     */
    int[] scores = null;
    /**
     * Parallel to hands[0]: true for raised cards, which handleCursor collects and plays on a
     * confirm key.
     */
    private boolean[] selected = null;
    /**
     * Number of rows of the requested type found by the last findCard call.
     */
    private int candidateCount = 0;
    /**
     * Card codes per seat, -1 for empty slots. Three seats get 17 dealt cards plus 3 bottom slots;
     * four seats get 25 plus 8.
     */
    byte[][] hands = null;
    /**
     * All card codes before dealing. After newDeal its first 3 (or 8) entries are the undealt
     * bottom cards, because each drawn code is replaced by the last live one.
     */
    private byte[] deck = null;
    /**
     * Per seat: how many codes have been logged in handHistory, which is also the next free index
     * there.
     */
    private byte[] handSizes = null;
    private byte[][] handHistory = null;
    /**
     * Cards each seat has on the table this turn. A seat passes by emptying its own entry, and
     * advanceTurn empties the entry of a seat when its turn comes round again.
     */
    private byte[][] played = null;
    /**
     * Human's card count right after the deal or a restore. drawTable compares it with the current
     * count to shift the hand.
     */
    private int deckSize = 0;
    private int screenWidth = GameScreen.screenWidth;
    private int screenHeight = GameScreen.screenHeight;
    /**
     * Highest hand total seen among the computer bidders. A seat only bids when its own total
     * beats it; resetGame puts it back to -1.
     */
    private int bestRound = -1;
    private int textWidth = 130;
    /**
     * Announcement text per speaker row and line number. Rows are seat numbers in game 0 and row 0
     * in game 1; they are split from playerNames by GameScreen.splitLines.
     */
    private String[][] labelTable;
    private String[] announceLines;
    private String[] playerNames;
    /**
     * Speech bubble frame chosen by announce.
     */
    private int menuSel = -1;
    /**
     * True while an announcement is shown. handleKey closes it after 30 ticks, or after 50 when
     * roundWon is set.
     */
    private boolean menuOpen = false;
    private int menuTicks = 0;
    /**
     * Set when a round ends. Computer turns and the card cursor stop, and render shows the other
     * seats' remaining cards.
     */
    private boolean roundLocked;
    /**
     * Ticks since the current seat's turn began. A computer seat acts once it passes 30.
     */
    private int waitCounter;
    boolean gameOver = false;
    /**
     * Running totals per seat: 500 each for three seats and 2000 for four. checkGameEnd ends the
     * game when any of them reaches zero or below.
     */
    public int[] totals;
    /**
     * Scratch rows built by one markBlockers step before they are copied into the layout;
     * meldCounts holds the length of each row.
     */
    private byte[][] meldBuf;
    private byte[] meldCounts = new byte[20];
    /**
     * Bid chooser for the human: an open flag, a page (only 0 is handled) and the selected option,
     * 0 to 3.
     */
    private boolean subMenuOpen;
    private int subMenuPage;
    private int subMenuSel;
    /**
     * Type codes a leading computer seat tries in turn. attackOrder starts with singles and pairs
     * (5, 4), defendOrder with the joker pair and bombs (0, 1, 2), and fallbackOrder with planes
     * and pair runs (6, 10).
     */
    private byte[] attackOrder = new byte[]{5, 4, 9, 10, 6, 3, 2, 1, 0};
    private byte[] defendOrder = new byte[]{0, 1, 2, 6, 10, 9, 3, 4, 5};
    private byte[] fallbackOrder = new byte[]{6, 10, 9, 3, 4, 5, 1, 0, 2};
    /**
     * Type code of the last combination put on the table; the next seat answers it in kind. If it
     * is 0, computer seats pass.
     */
    private byte lastMeld = 0;
    /**
     * Row used as filler by the last tryAction, or -1 when none was taken. Several cases only
     * accept a play when this is 0 or more.
     */
    private int lastPicked = 0;
    private Random rng = new Random();
    /**
     * Baseline y of the human's hand. drawTable lifts the hand 16 px above it when the cards need
     * two rows.
     */
    private int biasY = 0;
    private int startPlayer = -1;
    /**
     * Ten turn slots. While the round is open, advanceTurn claims the next free slot on each turn
     * and records rank 1 and owner 0 for it.
     */
    private boolean[] pileClaimed = new boolean[10];
    private byte[] claimRank = new byte[10];
    private byte[] claimOwner = new byte[10];
    private byte claimCount;
    /**
     * Counter cycled 0 to 3 by drawSpinner.
     */
    private byte spinFrame;

    /**
     * Opens one record store per table size and puts the shared phase back to dealing. The
     * per-seat arrays are built later by newDeal, resetGame or loadGame.
     */
    public CardGame(GameScreen screen) {
        this.host = screen;
        this.saveSlot0 = new RecordStorage("ttgame3");
        this.saveSlot1 = new RecordStorage("ttgame4");
        state = 0;
    }

    /**
     * Starts the totals for a new game and loads the names that announce uses. In game 0 each
     * computer seat gets a name from the host's indexes (seat 0 gets none); in game 1 one shared
     * name goes to row 0. It must run before announce, which indexes labelTable by these rows.
     */
    final void loadLabels() {
        this.scores = null;
        // Both arrays are replaced, so earlier totals are dropped and scores restart at zero.
        this.totals = null;
        if (mode == 0) {
            this.totals = new int[]{500, 500, 500};
            this.scores = new int[3];
            if (game == 0) {
                this.playerNames = new String[3];
                this.labelTable = new String[3][18];
                this.playerNames[1] = this.host.gameLogic.texts[0][this.host.currentIndex];
                this.playerNames[2] = this.host.gameLogic.texts[0][this.host.thirdIndex];
                this.labelTable[1] = GameScreen.splitLines(this.playerNames[1]);
                this.labelTable[2] = GameScreen.splitLines(this.playerNames[2]);
            } else {
                this.playerNames = new String[1];
                this.labelTable = new String[1][18];
                this.playerNames[0] = this.host.gameLogic.texts[0][this.host.currentIndex];
                this.labelTable[0] = GameScreen.splitLines(this.playerNames[0]);
            }
        } else {
            this.totals = new int[]{2000, 2000, 2000, 2000};
            this.scores = new int[4];
            if (game == 0) {
                this.playerNames = new String[4];
                this.labelTable = new String[4][18];
                this.playerNames[1] = this.host.gameLogic.texts[0][this.host.secondIndex];
                this.playerNames[2] = this.host.gameLogic.texts[0][this.host.currentIndex];
                this.playerNames[3] = this.host.gameLogic.texts[0][this.host.thirdIndex];
                this.labelTable[1] = GameScreen.splitLines(this.playerNames[1]);
                this.labelTable[2] = GameScreen.splitLines(this.playerNames[2]);
                this.labelTable[3] = GameScreen.splitLines(this.playerNames[3]);
            } else {
                this.playerNames = new String[1];
                this.labelTable = new String[1][18];
                this.playerNames[0] = this.host.gameLogic.texts[0][this.host.currentIndex];
                this.labelTable[0] = GameScreen.splitLines(this.playerNames[0]);
            }
        }
    }

    /**
     * Marks every slot empty. -1 is the empty marker used by every card and row array in this
     * class.
     */
    private static void clearCards(byte[] cards) {
        for (int i = 0; i < cards.length; ++i) {
            cards[i] = -1;
        }
    }

    /**
     * Counts non-empty slots. On a layout row this includes the type code in slot 0, so a
     * four-card bomb row counts 5.
     */
    private static int countCards(byte[] cards) {
        int count = 0;
        for (int i = 0; i < cards.length; ++i) {
            if (cards[i] != -1) {
                ++count;
            }
        }
        return count;
    }

    // Comparison score of a card code: 3..13 for three to king, 25 ace, 50 two, 100 and 200 the jokers.
    private static int cardScore(int kind, int card) {
        int suitEnd = 0;
        if (card <= 12) {
            suitEnd = 12;
        } else if (card <= 25) {
            suitEnd = 25;
        } else if (card <= 38) {
            suitEnd = 38;
        } else if (card <= 51) {
            suitEnd = 51;
        } else {
            if (card <= 52) {
                return 100;
            }
            if (card <= 53) {
                return 200;
            }
        }
        // Works out the offset within the suit block. Code 13 gives 13-25+13 = 1 (ace, score 25),
        // code 27 gives 27-38+13 = 2 (score 50), and code 4 gives 4-12+13 = 5. An empty slot -1
        // falls in the first block with rank 0 and scores 0, which is why empty slots sort behind
        // real cards.
        int rank = card - suitEnd + 13;
        int score;
        if (rank == 1) {
            score = 25;
        } else if (rank == 2) {
            score = 50;
        } else {
            score = rank;
        }
        return score;
    }

    /**
     * True when no other seat has cards on the table, which means the given seat leads freely.
     * Passes empty the passer's row and advanceTurn empties the incoming seat's row, so once
     * everyone else has passed this returns true.
     */
    private boolean othersEmpty(int player) {
        boolean empty = true;
        for (int i = 0; i < this.hands.length; ++i) {
            if (i != player && this.played[i][0] != -1) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    // Picks one prepared combination of the given type: lowest (0), second highest (1) or highest (2).
    private int findCard(int player, byte type, int preference) {
        int result = -1;
        byte[][] layout = this.cardLayout[player][this.pileIndex[player]];
        this.candidateCount = 0;
        // Matching rows are copied into candidates, and rows maps each candidate back to its
        // layout row. This lets the filtering below blank candidates without touching the layout.
        byte[][] candidates = new byte[layout.length][layout[0].length];
        byte[] rows = new byte[layout.length];
        for (int i = 0; i < candidates.length; ++i) {
            for (int j = 0; j < candidates[i].length; ++j) {
                candidates[i][j] = -1;
            }
        }
        for (int i = 0; i < layout.length; ++i) {
            if (layout[i][0] != -1 && layout[i][0] == type) {
                rows[this.candidateCount] = (byte) i;
                for (int j = 0; j < layout[i].length; ++j) {
                    candidates[this.candidateCount][j] = layout[i][j];
                }
                ++this.candidateCount;
            }
        }
        // If no row has the type, the result is -1; if only one row has it, that row is returned
        // whatever the preference.
        if (this.candidateCount == 0) {
            return -1;
        }
        // Starting point for comparisons: 1000 so that any value is lower for preference 0, and 0
        // so that any value is higher for the other preferences.
        int best = 0;
        if (preference == 0) {
            best = 1000;
        }
        if (this.candidateCount == 1) {
            return rows[0];
        }
        switch (type) {
            case 0:
                result = rows[0];
                break;
            // Bombs: a candidate with more cards than the smallest seen so far is dropped, and the
            // lowest top card among the rest wins. countCards includes the type slot, so a
            // four-card bomb counts 5 and a five-card bomb counts 6.
            case 1: {
                int fewest = 9;
                for (int i = 0; i < candidates.length; ++i) {
                    if (candidates[i][0] != -1) {
                        if (countCards(candidates[i]) <= fewest) {
                            fewest = countCards(candidates[i]);
                        } else {
                            candidates[i][0] = -1;
                        }
                    }
                }
                for (int i = 0; i < candidates.length; ++i) {
                    if (candidates[i][0] != -1 && cardValue(this.hands[player][candidates[i][1]]) < best) {
                        best = cardValue(this.hands[player][candidates[i][1]]);
                        result = rows[i];
                    }
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            // Compares the first card of each row. Preference 0 keeps the lowest value, and 1 and
            // 2 keep the highest; on ties the earlier row stays.
            case 10: {
                for (int i = 0; i < candidates.length; ++i) {
                    if (candidates[i][0] != -1) {
                        if (preference == 0) {
                            if (cardValue(this.hands[player][candidates[i][1]]) < best) {
                                best = cardValue(this.hands[player][candidates[i][1]]);
                                result = rows[i];
                            }
                        } else if (preference == 1) {
                            if (cardValue(this.hands[player][candidates[i][1]]) > best) {
                                best = cardValue(this.hands[player][candidates[i][1]]);
                                result = rows[i];
                            }
                        } else if (cardValue(this.hands[player][candidates[i][1]]) > best) {
                            best = cardValue(this.hands[player][candidates[i][1]]);
                            result = rows[i];
                        }
                    }
                }
                // With preference 1 and three or more candidates, the scan repeats below best and
                // takes the highest value under it. For values 5, 9 and 12, the first scan gives
                // 12 and this one gives 9, the second highest.
                int secondBest = 0;
                if (this.candidateCount >= 3 && preference == 1 && result > -1) {
                    for (int i = 0; i < candidates.length; ++i) {
                        if (candidates[i][0] != -1 && cardValue(this.hands[player][candidates[i][1]]) >= secondBest
                                && cardValue(this.hands[player][candidates[i][1]]) < best) {
                            secondBest = cardValue(this.hands[player][candidates[i][1]]);
                            result = rows[i];
                        }
                    }
                }
                break;
            }
            // Any other type returns a row only when it is the sole candidate, handled above.
            default:
                break;
        }
        return result;
    }

    /**
     * Seat after the given one. It wraps after 2 in mode 0 and after 3 in modes 1 and 2; other
     * modes return player + 1 unwrapped.
     */
    private static int nextPlayer(int player) {
        int next = player;
        ++next;
        switch (mode) {
            case 0:
                if (next > 2) {
                    next = 0;
                }
                break;
            case 1:
            case 2:
                if (next > 3) {
                    next = 0;
                }
                break;
            default:
                break;
        }
        return next;
    }

    /**
     * A seat passes by emptying its played row. runAiTurn uses this for every computer pass.
     */
    private void clearHand(int player) {
        clearCards(this.played[player]);
    }

    // The nearest earlier player whose played cards are still on the table.
    private int findNearbyPlayer(int player) {
        int previous = previousPlayer(player);
        if (this.played[previous][0] != -1) {
            return previous;
        }
        int second = previousPlayer(previous);
        if (this.played[second][0] != -1) {
            return second;
        }
        if (mode == 1) {
            int third = previousPlayer(second);
            if (this.played[third][0] != -1) {
                return third;
            }
        }
        // Nobody else has cards down, so the seat itself is returned. Callers reach this method
        // only after othersEmpty has returned false. Mode 0 has just two other seats, so the third
        // look above is for mode 1 only.
        return player;
    }

    /**
     * Mirror of nextPlayer: 0 wraps to 2 in mode 0 and to 3 in modes 1 and 2.
     */
    private static int previousPlayer(int player) {
        int previous = player;
        --previous;
        switch (mode) {
            case 0:
                if (previous < 0) {
                    previous = 2;
                }
                break;
            case 1:
            case 2:
                if (previous < 0) {
                    previous = 3;
                }
                break;
            default:
                break;
        }
        return previous;
    }

    // Computer lead: tries to open with a combination of the given type.
    private int pickPlayCard(int player, byte type) {
        // Returns the layout row that was played or preselected, 1 after playing low cards
        // directly, or -1 when this type is held back. runAiTurn only tests for a negative result
        // and then tries the next type in its order.
        boolean isDealer = false;
        if (player == this.dealer) {
            isDealer = true;
        }
        boolean playNow = true;
        // Works out whether this seat plays just before the dealer; in mode 2 no seat counts as
        // that.
        int following = player;
        ++following;
        boolean nextIsDealer;
        switch (mode) {
            case 0:
                if (following > 2) {
                    following = 0;
                }
                nextIsDealer = following == this.dealer;
                break;
            case 1:
                if (following > 3) {
                    following = 0;
                }
                nextIsDealer = following == this.dealer;
                break;
            default:
                nextIsDealer = false;
                break;
        }
        boolean combined = false;
        byte[][] layout = this.cardLayout[player][this.pileIndex[player]];
        int meld;
        // The dealer leads its highest row of the type in two cases: some other seat's whole hand
        // classifies as type 1 and a single is wanted, or as type 2 and a pair is wanted.
        // Otherwise it leads its lowest row, with the holds below.
        if (isDealer) {
            if (this.hasType(1) && type == 5) {
                meld = this.findCard(player, type, 2);
            } else if (this.hasType(2) && type == 4) {
                meld = this.findCard(player, type, 2);
            } else {
                meld = this.findCard(player, type, 0);
                // With more than five rows left, the dealer keeps back three leads: a joker single
                // while it holds pairs, a two or joker single while it holds triples, and a pair
                // of twos or jokers while it holds triples.
                if (type == 5 && meld > -1) {
                    if (this.pileTally[player][4] > 0 && cardValue(this.hands[player][layout[meld][1]]) > 15
                            && this.pileTally[player][19] > 5) {
                        meld = -1;
                    }
                    if (this.pileTally[player][3] > 0 && meld > -1 && cardValue(this.hands[player][layout[meld][1]]) > 14
                            && this.pileTally[player][19] > 5) {
                        meld = -1;
                    }
                }
                if (type == 4 && meld > -1 && this.pileTally[player][3] > 0
                        && cardValue(this.hands[player][layout[meld][1]]) > 14 && this.pileTally[player][19] > 5) {
                    meld = -1;
                }
            }
        } else if (nextIsDealer) {
            // The seat before the dealer leads its second-highest row, or its highest when it has
            // fewer than three. It drops a single or pair of 10 or less, one that is too high, or
            // one the dealer could follow out: a single when the dealer holds one card, a pair
            // when the dealer holds two cards in one pair row.
            meld = this.findCard(player, type, 1);
            if (type == 5 && meld > -1 && this.pileTally[player][4] > 0
                    && (cardValue(this.hands[player][layout[meld][1]]) <= 10
                    || cardValue(this.hands[player][layout[meld][1]]) > 15
                    || countPresent(this.hands[this.dealer]) == 1)) {
                meld = -1;
            }
            if (type == 4 && meld > -1 && this.pileTally[player][3] > 0
                    && (cardValue(this.hands[player][layout[meld][1]]) <= 10
                    || cardValue(this.hands[player][layout[meld][1]]) > 14
                    || countPresent(this.hands[this.dealer]) == 2 && this.pileTally[this.dealer][4] == 1)) {
                meld = -1;
            }
        } else {
            // Any other seat leads its lowest row. But when the next seat is down to one row that
            // is a single or a pair, it first tries to play under it.
            meld = this.findCard(player, type, 0);
            int next = nextPlayer(player);
            // the next player holds a single or a pair only: lead something low enough instead
            if (this.pileTally[next][19] == 1 && (this.pileTally[next][5] == 1 || this.pileTally[next][4] == 1)) {
                byte lastCard = 0;
                for (int i = 0; i < this.hands[next].length; ++i) {
                    if (this.hands[next][i] != -1) {
                        lastCard = this.hands[next][i];
                        break;
                    }
                }
                // Plays the first card in the hand that scores below the next seat's last card.
                // The card goes straight into played and handHistory without a layout row, which
                // is why the result is 1 rather than a row index.
                if (this.pileTally[next][5] == 1) {
                    int lastScore = cardScore(0, lastCard);
                    for (int i = 0; i < this.hands[player].length; ++i) {
                        if (this.hands[player][i] != -1 && cardScore(0, this.hands[player][i]) < lastScore) {
                            clearCards(this.played[player]);
                            this.played[player][0] = this.hands[player][i];
                            this.handHistory[player][this.handSizes[player]] = this.hands[player][i];
                            ++this.handSizes[player];
                            this.hands[player][i] = -1;
                            this.lastMeld = 5;
                            combined = true;
                            break;
                        }
                    }
                } else if (this.pileTally[next][4] == 1) {
                    // For a pair it walks scores upward from 3 and takes the first two cards that
                    // share a score. If that score is below the next seat's card, both cards are
                    // played at once.
                    int lastScore = cardScore(0, lastCard);
                    for (int score = 3; score < 15; ++score) {
                        int first = -1;
                        for (int i = 0; i < this.hands[player].length; ++i) {
                            if (this.hands[player][i] != -1) {
                                if (cardScore(0, this.hands[player][i]) == score && first == -1) {
                                    first = i;
                                } else if (cardScore(0, this.hands[player][i]) == score && first > -1) {
                                    if (cardScore(0, this.hands[player][i]) < lastScore) {
                                        clearCards(this.played[player]);
                                        this.played[player][0] = this.hands[player][first];
                                        this.handHistory[player][this.handSizes[player]] = this.hands[player][first];
                                        ++this.handSizes[player];
                                        this.hands[player][first] = -1;
                                        this.played[player][1] = this.hands[player][i];
                                        this.handHistory[player][this.handSizes[player]] = this.hands[player][i];
                                        ++this.handSizes[player];
                                        this.hands[player][i] = -1;
                                        this.lastMeld = 4;
                                        combined = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (combined) {
                return 1;
            }
        }
        int combo = -1;
        if (meld > -1 && !combined) {
            // A row topped by a joker (value above 15) is not led while more than three rows
            // remain.
            if (cardValue(this.hands[player][layout[meld][1]]) > 15 && this.pileTally[player][19] > 3) {
                return -1;
            }
            // Triples, pairs and singles may be led inside a bigger combination. combo 7 is triple
            // plus single, 8 triple plus pair, 11 plane plus singles and 12 plane plus pairs.
            // playNow false means the combo replaces the plain row.
            switch (type) {
                // A triple takes a single (mode 0 only) when there are at least as many triples as
                // singles. Otherwise it takes a pair when there are at least as many triples as
                // pairs. Neither applies when the triple is ace or higher and five or more rows
                // remain.
                case 3:
                    if (mode == 0 && this.pileTally[player][3] >= this.pileTally[player][5] && this.pileTally[player][5] > 0
                            && (cardValue(this.hands[player][layout[meld][1]]) < 14 || this.pileTally[player][19] < 5)) {
                        combo = 7;
                        playNow = false;
                    }
                    if (this.pileTally[player][3] >= this.pileTally[player][4] && this.pileTally[player][4] > 0 && combo == -1
                            && (cardValue(this.hands[player][layout[meld][1]]) < 14 || this.pileTally[player][19] < 5)) {
                        combo = 8;
                        playNow = false;
                    }
                    break;
                // Leading a pair: with enough triples, it goes with the lowest triple unless that
                // triple is ace or higher early on. Otherwise, two or more pairs plus a plane give
                // combo 12. The break inside the first branch also skips the plane check when no
                // triple qualifies.
                case 4:
                    if (this.pileTally[player][3] >= this.pileTally[player][4] - 1) {
                        int triple;
                        if ((triple = this.findCard(player, (byte) 3, 0)) >= 0
                                && (cardValue(this.hands[player][layout[triple][1]]) < 14 || this.pileTally[player][19] < 5)) {
                            combo = 8;
                            playNow = false;
                        }
                        break;
                    }
                    if (this.pileTally[player][6] > 0 && this.pileTally[player][4] >= 2) {
                        combo = 12;
                        playNow = false;
                    }
                    break;
                // Leading a single in mode 0 works the same way, with single fillers, and gives
                // combo 7 or 11.
                case 5:
                    if (mode == 0) {
                        if (this.pileTally[player][3] >= this.pileTally[player][5] - 1) {
                            int triple;
                            if ((triple = this.findCard(player, (byte) 3, 0)) >= 0
                                    && (cardValue(this.hands[player][layout[triple][1]]) < 14 || this.pileTally[player][19] < 5)) {
                                combo = 7;
                                playNow = false;
                            }
                            break;
                        }
                        if (this.pileTally[player][6] > 0 && this.pileTally[player][5] >= 2) {
                            combo = 11;
                            playNow = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            // with six or eight cards left, turn a four-card bomb into four-with-two and play everything
            if (mode == 0 && this.pileTally[player][1] == 1 && this.pileTally[player][19] == 3
                    && (countPresent(this.hands[player]) == 6 || countPresent(this.hands[player]) == 8)) {
                // A row is a four-card bomb when it has type 1 and five used slots (the type plus
                // four indexes). It becomes type 2, and the indexes of every other row are
                // appended from slot 5, so the whole hand goes out in one play. For a bomb plus
                // one pair, the pair lands in slots 5 and 6.
                boolean found = false;
                for (int i = 0; i < layout.length; ++i) {
                    if (layout[i][0] != -1 && layout[i][0] == 1 && countPresent(layout[i]) == 5) {
                        found = true;
                        meld = i;
                        layout[i][0] = 2;
                    }
                }
                if (found) {
                    combo = -1;
                    int filled = 0;
                    for (int i = 0; i < layout.length; ++i) {
                        if (layout[i][0] != -1 && i != meld) {
                            for (int j = 1; j < layout[j].length && layout[i][j] != -1; ++j) {
                                ++filled;
                                layout[meld][filled + 4] = layout[i][j];
                            }
                        }
                    }
                }
            }
            // Combos are built by playing their rows one after another. applyMeld appends after
            // the cards already in played, and it overwrites lastMeld with each row's type, so
            // lastMeld is set to the combo code afterwards.
            if (meld > -1) {
                if (!playNow && combo > -1) {
                    clearCards(this.played[player]);
                    boolean done = true;
                    switch (combo) {
                        case 7: {
                            int single = this.findCard(player, (byte) 5, 0);
                            this.applyMeld(player, this.findCard(player, (byte) 3, 0));
                            this.applyMeld(player, single);
                            this.lastMeld = 7;
                            break;
                        }
                        case 8: {
                            int pair = this.findCard(player, (byte) 4, 0);
                            this.applyMeld(player, this.findCard(player, (byte) 3, 0));
                            this.applyMeld(player, pair);
                            this.lastMeld = 8;
                            break;
                        }
                        case 11: {
                            int plane = this.findCard(player, (byte) 6, 0);
                            // pileMeld slot 1 holds the plane's triple count, so a two-triple
                            // plane needs two single rows. With too few, done stays false and the
                            // plain plane is played by selectMeld below.
                            if (this.pileMeld[player][this.pileIndex[player]][plane][1] <= this.pileTally[player][5]) {
                                this.applyMeld(player, plane);
                                for (int i = 0; i < this.pileMeld[player][this.pileIndex[player]][plane][1]; ++i) {
                                    this.applyMeld(player, this.findCard(player, (byte) 5, 0));
                                }
                                this.lastMeld = 11;
                                break;
                            }
                            done = false;
                            break;
                        }
                        case 12: {
                            int plane = this.findCard(player, (byte) 6, 0);
                            if (this.pileMeld[player][this.pileIndex[player]][plane][1] <= this.pileTally[player][4]) {
                                this.applyMeld(player, plane);
                                for (int i = 0; i < this.pileMeld[player][this.pileIndex[player]][plane][1]; ++i) {
                                    this.applyMeld(player, this.findCard(player, (byte) 4, 0));
                                }
                                this.lastMeld = 12;
                                break;
                            }
                            done = false;
                            break;
                        }
                        default:
                            break;
                    }
                    if (done) {
                        return meld;
                    }
                }
                // Plain lead, either without a combo or with a combo that lacked fillers. Computer
                // seats play the row now; seat 0 only gets it preselected.
                this.selectMeld(player, meld);
            }
        }
        return meld;
    }

    /**
     * Moves one layout row onto the table. Each indexed hand card is appended to played after the
     * cards already there, logged in handHistory and blanked in the hand; then the row is cleared
     * and the tallies rebuilt. Hand slots are blanked, never compacted, so the indexes held by the
     * seat's other rows stay valid.
     */
    private void applyMeld(int player, int meld) {
        int start = 0;
        for (int i = 0; i < this.played[0].length; ++i) {
            if (this.played[player][i] == -1) {
                start = i;
                break;
            }
        }
        for (int i = 1; i < this.cardLayout[player][this.pileIndex[player]][meld].length
                && this.cardLayout[player][this.pileIndex[player]][meld][i] != -1; ++i) {
            this.played[player][i - 1 + start] = this.hands[player][this.cardLayout[player][this.pileIndex[player]][meld][i]];
            this.handHistory[player][this.handSizes[player]] = this.hands[player][this.cardLayout[player][this.pileIndex[player]][meld][i]];
            ++this.handSizes[player];
            this.hands[player][this.cardLayout[player][this.pileIndex[player]][meld][i]] = -1;
        }
        // The row's type becomes the table's last combination. Bombs (1) and joker pairs (0) also
        // start the flash burst.
        this.lastMeld = this.cardLayout[player][this.pileIndex[player]][meld][0];
        if (this.lastMeld == 0 || this.lastMeld == 1) {
            this.flash = true;
        }
        clearCards(this.cardLayout[player][this.pileIndex[player]][meld]);
        // recountTallies only increments, so a new zeroed array replaces the old tally first.
        this.pileTally[player] = null;
        this.pileTally[player] = new byte[20];
        this.recountTallies(player);
    }

    /**
     * True when some seat other than the dealer could empty its whole hand with one combination of
     * this type. classifyHand is run on each full hand.
     */
    private boolean hasType(int type) {
        boolean found = false;
        for (int i = 0; i < this.hands.length; ++i) {
            if (i != this.dealer && this.classifyHand(this.hands[i]) == type) {
                found = true;
                break;
            }
        }
        return found;
    }

    // Computer players play the meld at once; for the human player it is only preselected.
    private void selectMeld(int player, int meld) {
        if (player != 0) {
            clearCards(this.played[player]);
            this.applyMeld(player, meld);
            return;
        }
        // For seat 0 the row's cards are raised in selected, replacing any earlier choice, so the
        // human sees the suggestion in drawTable.
        for (int i = 0; i < this.selected.length; ++i) {
            this.selected[i] = false;
        }
        for (int i = 1; i < this.cardLayout[player][this.pileIndex[player]][meld].length
                && this.cardLayout[player][this.pileIndex[player]][meld][i] != -1; ++i) {
            this.selected[this.cardLayout[player][this.pileIndex[player]][meld][i]] = true;
        }
    }

    /**
     * True when the first card another seat put down is at or under a limit for its type, so a
     * computer seat still contests it. The limits are 2 for type 2; 13 for types 3, 4, 7 and 8; 14
     * for singles; 10 for types 6, 11 and 12; 7 for straights; and 9 for pair runs. A single ace
     * (14) gives true; a single two (15) gives false and the follower passes.
     */
    private boolean meetsThreshold(int player) {
        boolean low = true;
        switch (this.lastMeld) {
            case 2:
                if (cardValue(this.played[player][0]) > 2) {
                    low = false;
                }
                break;
            case 3:
            case 4:
                if (cardValue(this.played[player][0]) > 13) {
                    low = false;
                }
                break;
            case 5:
                if (cardValue(this.played[player][0]) > 14) {
                    low = false;
                }
                break;
            case 6:
            case 11:
            case 12:
                if (cardValue(this.played[player][0]) > 10) {
                    low = false;
                }
                break;
            case 7:
            case 8:
                if (cardValue(this.played[player][0]) > 13) {
                    low = false;
                }
                break;
            case 9:
                if (cardValue(this.played[player][0]) > 7) {
                    low = false;
                }
                break;
            case 10:
                if (cardValue(this.played[player][0]) > 9) {
                    low = false;
                }
                break;
            default:
                break;
        }
        return low;
    }

    /**
     * Answers with force: plays the seat's bomb row if it has one, otherwise its joker pair row,
     * at once through selectMeld. Returns true when one was found.
     */
    private boolean tryPlay(int player) {
        boolean playedBomb = false;
        int meld;
        if ((meld = this.findCard(player, (byte) 1, 0)) == -1) {
            meld = this.findCard(player, (byte) 0, 0);
        }
        if (meld > -1) {
            playedBomb = true;
            this.selectMeld(player, meld);
        }
        return playedBomb;
    }

    // Computer follow: tries to beat the cards on the table with a combination of the same type.
    private boolean tryAction(int player, byte type, byte[] cards, boolean force) {
        // count is the number of cards on the table and value the strength of their first card.
        // That first card belongs to the main group: human plays are grouped by sortCards order 1,
        // and computer combos apply the triple or plane first. For multi-rank types, count is
        // later divided into ranks or triples.
        int count = countPresent(cards);
        int value = cardValue(cards[0]);
        int last = this.findNearbyPlayer(player);
        int next = nextPlayer(player);
        boolean someoneLow = false;
        int meld = -1;
        boolean ok = false;
        boolean rebuilt = false;
        boolean selfDealer = false;
        boolean nextDealer = false;
        boolean lastDealer = false;
        byte[][] layout = this.cardLayout[player][this.pileIndex[player]];
        // someoneLow is true when the seat that played, or the next seat, is down to one row.
        if (this.pileTally[last][19] == 1 || this.pileTally[next][19] == 1) {
            someoneLow = true;
        }
        if (player == this.dealer) {
            selfDealer = true;
        }
        if (next == this.dealer) {
            nextDealer = true;
        }
        if (last == this.dealer) {
            lastDealer = true;
        }
        // The dealer always tries hard. So does a seat next to the dealer (before or after) once
        // the dealer has fewer than five rows or cards. force lets the searches below break up
        // other rows.
        if (selfDealer || (lastDealer || nextDealer)
                && (this.pileTally[this.dealer][19] < 5 || countPresent(this.hands[this.dealer]) < 5)) {
            force = true;
        }
        this.lastPicked = -1;
        // Most cases first return false (a pass) when the play on the table is high and the seat
        // still has many rows. This applies while no dealer is adjacent, or when the dealer is
        // next but still holds plenty of cards.
        switch (type) {
            // A bomb is answered only by a bigger bomb. A seat with more than two rows answers it
            // only when the dealer played it or is this seat.
            case 1:
                if (this.pileTally[player][19] > 2 && !lastDealer && !nextDealer && !selfDealer) {
                    return false;
                }
                if (this.pileTally[player][19] > 2 && !lastDealer && nextDealer && !selfDealer) {
                    return false;
                }
                if (this.pileTally[player][type] > 0 && (meld = this.findBeatingMeld(player, type, count, value, false)) >= 0) {
                    ok = true;
                }
                break;
            // Four-with-two (mode 0): a four-card bomb above the value becomes type 2. It takes
            // two single rows into slots 5 and 6, or one pair, or two pairs into slots 5 to 8.
            // When forced with none of these, the first two cards of a triple are used.
            case 2:
                if (mode == 0) {
                    if (this.pileTally[player][19] > 3 && !selfDealer && !lastDealer && !nextDealer) {
                        return false;
                    }
                    if (this.pileTally[player][19] > 3 && !selfDealer && !lastDealer && nextDealer
                            && countPresent(this.hands[this.dealer]) >= 4) {
                        return false;
                    }
                    if (this.pileTally[player][1] > 0 && (meld = this.findBeatingMeld(player, (byte) 1, 4, value, true)) >= 0) {
                        if (this.pileTally[player][5] > 1) {
                            this.lastPicked = this.findCard(player, (byte) 5, 0);
                            layout[meld][0] = 2;
                            layout[meld][5] = layout[this.lastPicked][1];
                            clearCards(layout[this.lastPicked]);
                            this.lastPicked = this.findCard(player, (byte) 5, 0);
                            layout[meld][6] = layout[this.lastPicked][1];
                            clearCards(layout[this.lastPicked]);
                        } else if (this.pileTally[player][4] == 1) {
                            this.lastPicked = this.findCard(player, (byte) 4, 0);
                            layout[meld][0] = 2;
                            layout[meld][5] = layout[this.lastPicked][1];
                            layout[meld][6] = layout[this.lastPicked][2];
                            clearCards(layout[this.lastPicked]);
                        } else if (this.pileTally[player][4] > 1) {
                            this.lastPicked = this.findCard(player, (byte) 4, 0);
                            layout[meld][0] = 2;
                            layout[meld][5] = layout[this.lastPicked][1];
                            layout[meld][6] = layout[this.lastPicked][2];
                            clearCards(layout[this.lastPicked]);
                            this.lastPicked = this.findCard(player, (byte) 4, 0);
                            layout[meld][7] = layout[this.lastPicked][1];
                            layout[meld][8] = layout[this.lastPicked][2];
                            clearCards(layout[this.lastPicked]);
                        }
                        if (this.lastPicked == -1 && force) {
                            if (this.pileTally[player][3] > 0) {
                                this.lastPicked = this.findCard(player, (byte) 3, 0);
                                layout[meld][0] = 2;
                                layout[meld][5] = layout[this.lastPicked][1];
                                layout[meld][6] = layout[this.lastPicked][2];
                                clearCards(layout[this.lastPicked]);
                            }
                        }
                        // Only a bomb that got a filler counts; a bare bomb leaves ok false.
                        if (meld >= 0 && this.lastPicked >= 0) {
                            ok = true;
                            rebuilt = true;
                        }
                    }
                }
                break;
            // Triples: a found answer above king is kept back (a pass) while the seat has over
            // three rows. This happens when the table triple is above jack and was not put down by
            // the dealer. It also happens when the table triple is ten or lower, came from a
            // dealer who still has over three rows, and the dealer is not next.
            case 3:
                if (value > 12 && this.pileTally[player][19] > 4 && !lastDealer && !nextDealer && !selfDealer) {
                    return false;
                }
                if (value > 12 && this.pileTally[player][19] > 4 && !lastDealer && nextDealer
                        && countPresent(this.hands[this.dealer]) >= 4 && !selfDealer) {
                    return false;
                }
                if (this.pileTally[player][type] > 0) {
                    if ((meld = this.findBeatingMeld(player, type, count, value, force)) >= 0) {
                        if (value > 11 && !lastDealer && this.pileTally[player][19] > 3
                                && cardValue(this.hands[player][layout[meld][1]]) > 13) {
                            return false;
                        }
                        if (value <= 10 && lastDealer && !nextDealer && this.pileTally[last][19] > 3 && this.pileTally[player][19] > 3
                                && cardValue(this.hands[player][layout[meld][1]]) > 13) {
                            return false;
                        }
                    }
                    if (meld >= 0) {
                        ok = true;
                    }
                }
                // When forced, with a seat near the end and no triple row that beats the table,
                // the first beating triple of a plane row is cut out as a triple.
                if (someoneLow && force && meld == -1 && this.pileTally[player][6] > 0
                        && (meld = this.findMeldOfType(player, (byte) 3, value)) >= 0) {
                    ok = true;
                    rebuilt = true;
                }
                break;
            // Pairs use the same holds, keeping back answers of ace or higher.
            case 4:
                if (value > 13 && this.pileTally[player][19] > 5 && !lastDealer && !nextDealer && !selfDealer) {
                    return false;
                }
                if (value > 13 && this.pileTally[player][19] > 5 && !lastDealer && nextDealer
                        && countPresent(this.hands[this.dealer]) >= 3 && !selfDealer) {
                    return false;
                }
                if (this.pileTally[player][type] > 0) {
                    if ((meld = this.findBeatingMeld(player, type, count, value, force)) >= 0) {
                        if (value > 11 && !lastDealer && this.pileTally[player][19] > 3
                                && cardValue(this.hands[player][layout[meld][1]]) > 13) {
                            return false;
                        }
                        if (value <= 10 && lastDealer && !nextDealer && this.pileTally[last][19] > 3 && this.pileTally[player][19] > 3
                                && cardValue(this.hands[player][layout[meld][1]]) > 13) {
                            return false;
                        }
                    }
                    if (meld >= 0) {
                        ok = true;
                    }
                }
                // Breaking other rows for a pair is allowed for non-dealers, and for the dealer
                // only against a pair above jack or when a seat is near the end. A triple row
                // loses its third card (slot 3) and becomes a pair. That card stays in the hand
                // without a row until markBlockers runs at the end.
                if (selfDealer && (value > 11 || someoneLow) || !selfDealer) {
                    if (force && meld == -1 && this.pileTally[player][3] > 0
                            && (meld = this.findBeatingMeld(player, (byte) 3, count, value, force)) >= 0) {
                        ok = true;
                        rebuilt = true;
                        layout[meld][0] = 4;
                        layout[meld][3] = -1;
                    }
                    if (force && meld == -1 && this.pileTally[player][10] > 0) {
                        // break a pair run and keep its first pair above the value
                        int found = -1;
                        for (int i = 0; i < layout.length; ++i) {
                            if (layout[i][0] != -1 && layout[i][0] == 10) {
                                // Pair j of a pair run sits in slots 1+2j and 2+2j. The first pair
                                // above the value replaces the whole row, so the run's other pairs
                                // are left without a row.
                                for (int j = 0; j < layout[i].length && layout[i][1 + (j << 1)] != -1; ++j) {
                                    if (cardValue(this.hands[player][layout[i][1 + (j << 1)]]) > value) {
                                        found = i;
                                        byte first = layout[i][1 + (j << 1)];
                                        byte second = layout[i][1 + (j << 1) + 1];
                                        clearCards(this.cardLayout[player][this.pileIndex[player]][i]);
                                        layout[i][0] = 4;
                                        layout[i][1] = first;
                                        layout[i][2] = second;
                                        break;
                                    }
                                }
                            }
                        }
                        meld = found;
                        if (found >= 0) {
                            ok = true;
                            rebuilt = true;
                        }
                    }
                    // In mode 1 a four-joker row can answer a pair by keeping only its first two
                    // jokers.
                    if (force && meld == -1 && mode == 1 && this.pileTally[player][0] > 0
                            && (meld = this.findCard(player, (byte) 0, 0)) >= 0) {
                        ok = true;
                        rebuilt = true;
                        layout[meld][0] = 4;
                        layout[meld][3] = -1;
                        layout[meld][4] = -1;
                    }
                }
                break;
            // Singles keep back answers above ace (twos and jokers) on the same terms. When
            // forced, the seat breaks a pair, then a triple, then a joker row down to its first
            // card, blanking the other slots.
            case 5:
                if (value > 14 && this.pileTally[player][19] > 5 && !lastDealer && !nextDealer && !selfDealer) {
                    return false;
                }
                if (value > 14 && this.pileTally[player][19] > 5 && !lastDealer && nextDealer
                        && countPresent(this.hands[this.dealer]) >= 2 && !selfDealer) {
                    return false;
                }
                if (this.pileTally[player][type] > 0) {
                    if ((meld = this.findBeatingMeld(player, type, count, value, force)) >= 0) {
                        if (value > 12 && !lastDealer && this.pileTally[player][19] > 3
                                && cardValue(this.hands[player][layout[meld][1]]) > 14) {
                            return false;
                        }
                        if (value <= 10 && lastDealer && !nextDealer && this.pileTally[last][19] > 3 && this.pileTally[player][19] > 3
                                && cardValue(this.hands[player][layout[meld][1]]) > 14) {
                            return false;
                        }
                    }
                    if (meld >= 0) {
                        ok = true;
                    }
                }
                if (selfDealer && (value > 12 || someoneLow) || !selfDealer) {
                    if (force && meld == -1 && this.pileTally[player][4] > 0
                            && (meld = this.findBeatingMeld(player, (byte) 4, count, value, force)) >= 0) {
                        ok = true;
                        rebuilt = true;
                        layout[meld][0] = 5;
                        layout[meld][2] = -1;
                    }
                    if (force && meld == -1 && this.pileTally[player][3] > 0
                            && (meld = this.findBeatingMeld(player, (byte) 3, count, value, force)) >= 0) {
                        ok = true;
                        rebuilt = true;
                        layout[meld][0] = 5;
                        layout[meld][2] = -1;
                        layout[meld][3] = -1;
                    }
                    if (force && meld == -1 && this.pileTally[player][0] > 0 && (meld = this.findCard(player, (byte) 0, value)) >= 0) {
                        ok = true;
                        rebuilt = true;
                        layout[meld][0] = 5;
                        layout[meld][2] = -1;
                        layout[meld][3] = -1;
                        layout[meld][4] = -1;
                    }
                }
                break;
            // Planes and pair runs: count becomes the number of triples or pairs on the table, so
            // 9 plane cards give 3 and 6 pair-run cards give 3. This must equal the answering
            // row's pileMeld length.
            case 6:
            case 10:
                count /= type == 6 ? 3 : 2;
                if (value > 10 && this.pileTally[player][19] > 4 && !lastDealer && !nextDealer && !selfDealer) {
                    return false;
                }
                if (value > 10 && this.pileTally[player][19] > 4 && !lastDealer && nextDealer
                        && this.pileTally[this.dealer][19] > 5 && !selfDealer) {
                    return false;
                }
                if (this.pileTally[player][type] > 0 && (meld = this.findBeatingMeld(player, type, count, value, force)) >= 0) {
                    ok = true;
                }
                break;
            // Triple plus single (mode 0): the answer is a triple row above the value, or, when
            // forced, a triple cut from a plane. Its filler goes into slot 4: a single row if
            // there is one, else, when forced, the first card of a pair or triple row.
            case 7:
                if (mode == 0) {
                    if (value > 12 && this.pileTally[player][19] > 4 && !lastDealer && !nextDealer && !selfDealer) {
                        return false;
                    }
                    if (value > 12 && this.pileTally[player][19] > 4 && !lastDealer && nextDealer
                            && countPresent(this.hands[this.dealer]) >= 4 && !selfDealer) {
                        return false;
                    }
                    if ((meld = this.findBeatingMeld(player, (byte) 3, count, value, force)) >= 0 && !lastDealer && !nextDealer
                            && !selfDealer && this.pileTally[player][19] > 5
                            && cardValue(this.hands[player][layout[meld][1]]) > 13) {
                        return false;
                    }
                    if (force && meld == -1 && this.pileTally[player][6] > 0
                            && (this.pileTally[player][5] > 0 || this.pileTally[player][4] > 0 || this.pileTally[player][3] > 0)) {
                        meld = this.findMeldOfType(player, (byte) 7, value);
                        rebuilt = true;
                    }
                    if (this.pileTally[player][5] > 0 && meld > -1) {
                        this.lastPicked = this.findCard(player, (byte) 5, 0);
                        layout[meld][0] = 7;
                        layout[meld][4] = layout[this.lastPicked][1];
                        clearCards(layout[this.lastPicked]);
                    }
                    if (this.lastPicked == -1 && force && meld > -1) {
                        if (this.pileTally[player][4] > 0) {
                            rebuilt = true;
                            this.lastPicked = this.findCard(player, (byte) 4, 0);
                            layout[meld][0] = 7;
                            layout[meld][4] = layout[this.lastPicked][1];
                            clearCards(layout[this.lastPicked]);
                        } else if (this.pileTally[player][3] > 0 && this.lastPicked == -1) {
                            rebuilt = true;
                            this.lastPicked = this.findCard(player, (byte) 3, 0);
                            layout[meld][0] = 7;
                            layout[meld][4] = layout[this.lastPicked][1];
                            clearCards(layout[this.lastPicked]);
                        }
                    }
                    if (meld >= 0 && this.lastPicked >= 0) {
                        ok = true;
                    }
                }
                break;
            // Triple plus pair: the pair row fills slots 4 and 5. When forced without pairs, the
            // first two cards of another beating triple are used instead.
            case 8:
                if (value > 12 && this.pileTally[player][19] > 4 && !lastDealer && !nextDealer && !selfDealer) {
                    return false;
                }
                if (value > 12 && this.pileTally[player][19] > 4 && !lastDealer && nextDealer
                        && countPresent(this.hands[this.dealer]) >= 4 && !selfDealer) {
                    return false;
                }
                if ((meld = this.findBeatingMeld(player, (byte) 3, count, value, force)) >= 0 && !lastDealer && !nextDealer
                        && !selfDealer && this.pileTally[player][19] > 5
                        && cardValue(this.hands[player][layout[meld][1]]) > 13) {
                    return false;
                }
                if (force && meld == -1 && this.pileTally[player][6] > 0
                        && (this.pileTally[player][4] > 0 || this.pileTally[player][3] > 0)) {
                    meld = this.findMeldOfType(player, (byte) 8, value);
                    rebuilt = true;
                }
                if (this.pileTally[player][4] > 0 && meld > -1) {
                    this.lastPicked = this.findCard(player, (byte) 4, 0);
                    layout[meld][0] = 8;
                    layout[meld][4] = layout[this.lastPicked][1];
                    layout[meld][5] = layout[this.lastPicked][2];
                    clearCards(layout[this.lastPicked]);
                }
                if (this.lastPicked == -1 && force && meld > -1 && this.pileTally[player][3] > 0
                        && (this.lastPicked = this.findBeatingMeld(player, (byte) 3, count, value, force)) >= 0) {
                    rebuilt = true;
                    layout[meld][0] = 8;
                    layout[meld][4] = layout[this.lastPicked][1];
                    layout[meld][5] = layout[this.lastPicked][2];
                    clearCards(layout[this.lastPicked]);
                }
                if (meld >= 0 && this.lastPicked >= 0) {
                    ok = true;
                }
                break;
            // Straights: count is the number of cards and must equal a straight row's length. When
            // forced, a pair run or plane with that many ranks is cut down to one card per rank.
            // The loops below take slots 1, 3, 5… of a pair run or slots 1, 4, 7… of a plane.
            case 9:
                if (value > 8 && this.pileTally[player][19] > 4 && !lastDealer && !nextDealer && !selfDealer) {
                    return false;
                }
                if (value > 8 && this.pileTally[player][19] > 4 && !lastDealer && nextDealer
                        && this.pileTally[this.dealer][19] > 5 && !selfDealer) {
                    return false;
                }
                if (this.pileTally[player][type] > 0 && (meld = this.findBeatingMeld(player, type, count, value, force)) >= 0) {
                    ok = true;
                }
                if (force && meld == -1 && this.pileTally[player][10] > 0
                        && (meld = this.findBeatingMeld(player, (byte) 10, count, value, force)) >= 0) {
                    ok = true;
                    rebuilt = true;
                    byte[] picked;
                    clearCards(picked = new byte[30]);
                    for (int i = 0; i < count; ++i) {
                        picked[i] = layout[meld][1 + (i << 1)];
                    }
                    clearCards(layout[meld]);
                    layout[meld][0] = 9;
                    for (int i = 0; i < count; ++i) {
                        layout[meld][i + 1] = picked[i];
                    }
                }
                if (force && meld == -1 && this.pileTally[player][6] > 0
                        && (meld = this.findBeatingMeld(player, (byte) 6, count, value, force)) >= 0) {
                    ok = true;
                    rebuilt = true;
                    byte[] picked;
                    clearCards(picked = new byte[30]);
                    for (int i = 0; i < count; ++i) {
                        picked[i] = layout[meld][1 + i * 3];
                    }
                    clearCards(layout[meld]);
                    layout[meld][0] = 9;
                    for (int i = 0; i < count; ++i) {
                        layout[meld][i + 1] = picked[i];
                    }
                }
                break;
            // Plane with singles: count becomes the triple count, so 8 cards give 2. The beating
            // plane row gets count single rows written after its triples, from slot 1+3*count
            // (slots 7 and 8 for two triples). If none were taken and the seat is forced with more
            // than count/2 pairs, pair cards fill the same slots until count cards are placed.
            case 11:
                count /= 4;
                if (value > 10 && this.pileTally[player][19] > 4 && !lastDealer && !nextDealer && !selfDealer) {
                    return false;
                }
                if (value > 10 && this.pileTally[player][19] > 4 && !lastDealer && nextDealer
                        && countPresent(this.hands[this.dealer]) >= 4 && !selfDealer) {
                    return false;
                }
                if (mode == 0) {
                    if (this.pileTally[player][6] > 0) {
                        if ((meld = this.findBeatingMeld(player, (byte) 6, count, value, force)) >= 0 && !lastDealer && !nextDealer
                                && !selfDealer && this.pileTally[player][19] > 7
                                && cardValue(this.hands[player][layout[meld][1]]) > 10) {
                            return false;
                        }
                        if (meld > -1) {
                            if (this.pileTally[player][5] >= count) {
                                rebuilt = true;
                                layout[meld][0] = 11;
                                for (int i = 0; i < count; ++i) {
                                    this.lastPicked = this.findCard(player, (byte) 5, 0);
                                    layout[meld][1 + count * 3 + i] = layout[this.lastPicked][1];
                                    clearCards(layout[this.lastPicked]);
                                }
                            }
                            if (this.lastPicked == -1 && force && this.pileTally[player][4] > count / 2) {
                                rebuilt = true;
                                layout[meld][0] = 11;
                                int placed = 0;
                                for (int i = 0; i < count; ++i) {
                                    this.lastPicked = this.findCard(player, (byte) 4, 0);
                                    for (int j = 0; j < 2; ++j) {
                                        layout[meld][1 + count * 3 + placed] = layout[this.lastPicked][j + 1];
                                        if (++placed == count) {
                                            break;
                                        }
                                    }
                                    clearCards(layout[this.lastPicked]);
                                    if (placed == count) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (meld >= 0 && this.lastPicked >= 0) {
                        ok = true;
                    }
                }
                break;
            // Plane with pairs: 10 cards give two triples, and the two pair rows go to slots 7-8
            // and 9-10 after them.
            case 12:
                count /= 5;
                if (value > 10 && this.pileTally[player][19] > 4 && !selfDealer && !lastDealer && !nextDealer) {
                    return false;
                }
                if (value > 10 && this.pileTally[player][19] > 4 && !selfDealer && !lastDealer && nextDealer
                        && countPresent(this.hands[this.dealer]) >= 4) {
                    return false;
                }
                if (this.pileTally[player][6] > 0) {
                    if ((meld = this.findBeatingMeld(player, (byte) 6, count, value, force)) >= 0 && !lastDealer && !nextDealer
                            && !selfDealer && this.pileTally[player][19] > 7
                            && cardValue(this.hands[player][layout[meld][1]]) > 10) {
                        return false;
                    }
                    if (this.pileTally[player][6] > 0 && (meld = this.findBeatingMeld(player, (byte) 6, count, value, force)) > -1
                            && this.pileTally[player][4] >= count) {
                        rebuilt = true;
                        layout[meld][0] = 12;
                        for (int i = 0; i < count; ++i) {
                            this.lastPicked = this.findCard(player, (byte) 4, 0);
                            layout[meld][1 + count * 3 + (i << 1)] = layout[this.lastPicked][1];
                            layout[meld][2 + count * 3 + (i << 1)] = layout[this.lastPicked][2];
                            clearCards(layout[this.lastPicked]);
                        }
                    }
                    if (meld >= 0 && this.lastPicked >= 0) {
                        ok = true;
                    }
                }
                break;
            default:
                break;
        }
        // An accepted answer is played at once through selectMeld.
        if (ok) {
            this.selectMeld(player, meld);
        }
        // When rows were altered or the seat was pushed, the rest of its hand is split again from
        // scratch.
        if (ok && rebuilt || ok && force) {
            this.markBlockers(player);
        }
        return ok;
    }

    // Takes the first triple of a plane that beats the value and relabels it as the given type.
    private int findMeldOfType(int player, byte newType, int value) {
        int result = -1;
        byte[][] layout = this.cardLayout[player][this.pileIndex[player]];
        for (int i = 0; i < layout.length; ++i) {
            if (layout[i][0] != -1 && layout[i][0] == 6) {
                // Triple j of a plane occupies slots 1+3j to 3+3j. The plane row is overwritten by
                // that single triple, so the plane's other triples lose their row until the next
                // markBlockers. Every plane row is scanned, so the last qualifying row is
                // returned.
                for (int j = 0; j < layout[i].length && layout[i][1 + j * 3] != -1; ++j) {
                    if (cardValue(this.hands[player][layout[i][1 + j * 3]]) > value) {
                        result = i;
                        byte first = layout[i][1 + j * 3];
                        byte second = layout[i][1 + j * 3 + 1];
                        byte third = layout[i][1 + j * 3 + 2];
                        clearCards(this.cardLayout[player][this.pileIndex[player]][i]);
                        this.cardLayout[player][this.pileIndex[player]][i][0] = newType;
                        this.cardLayout[player][this.pileIndex[player]][i][1] = first;
                        this.cardLayout[player][this.pileIndex[player]][i][2] = second;
                        this.cardLayout[player][this.pileIndex[player]][i][3] = third;
                        break;
                    }
                }
            }
        }
        return result;
    }

    // Smallest prepared combination of the given type and length that beats the value.
    private int findBeatingMeld(int player, byte type, int count, int value, boolean force) {
        int result = -1;
        byte[][] layout = this.cardLayout[player][this.pileIndex[player]];
        switch (type) {
            // Bombs are tried size by size, from the table's card count up to 4 (in mode 0 or when
            // forced) or 8. Once a bigger size is reached the value limit drops to 0, since more
            // cards beat any rank. Against four fives in mode 1 unforced, a four-card bomb above
            // five wins if there is one, else the smallest-rank five-card bomb.
            case 1: {
                int maxCount = 8;
                if (mode == 0 || force) {
                    maxCount = 4;
                }
                for (int size = count; size <= maxCount; ++size) {
                    if (size > count) {
                        value = 0;
                    }
                    for (int i = 0; i < layout.length; ++i) {
                        if (layout[i][0] != -1 && layout[i][0] == type && cardValue(this.hands[player][layout[i][1]]) > value) {
                            if (size == this.pileMeld[player][this.pileIndex[player]][i][1] && result == -1) {
                                result = i;
                            }
                            if (result > -1 && cardValue(this.hands[player][layout[i][1]]) > value
                                    && cardValue(this.hands[player][layout[i][1]]) < cardValue(this.hands[player][layout[result][1]])
                                    && size == this.pileMeld[player][this.pileIndex[player]][i][1]) {
                                result = i;
                            }
                        }
                    }
                    if (result > -1) {
                        break;
                    }
                }
                break;
            }
            case 3:
            case 4:
            case 5:
                // Below two: the lowest row of the type whose first card beats the value.
                if (value < 15) {
                    for (int i = 0; i < layout.length; ++i) {
                        if (layout[i][0] != -1 && layout[i][0] == type) {
                            if (cardValue(this.hands[player][layout[i][1]]) > value && result == -1) {
                                result = i;
                            }
                            if (result > -1 && cardValue(this.hands[player][layout[i][1]]) > value
                                    && cardValue(this.hands[player][layout[i][1]]) < cardValue(this.hands[player][layout[result][1]])) {
                                result = i;
                            }
                        }
                    }
                    // a forced non-dealer prefers something above ten
                    if (force && result > -1 && player != this.dealer && cardValue(this.hands[player][layout[result][1]]) < 10) {
                        int fallback = result;
                        result = -1;
                        for (int i = 0; i < layout.length; ++i) {
                            if (layout[i][0] != -1 && layout[i][0] == type) {
                                if (cardValue(this.hands[player][layout[i][1]]) > 10 && result == -1) {
                                    result = i;
                                }
                                if (result > -1 && cardValue(this.hands[player][layout[i][1]]) > 10
                                        && cardValue(this.hands[player][layout[i][1]]) < cardValue(this.hands[player][layout[result][1]])) {
                                    result = i;
                                }
                            }
                        }
                        if (result == -1) {
                            result = fallback;
                        }
                    }
                    return result;
                }
                // Against a two or a joker only a joker answers: the small joker (20) beats a two
                // (15) and the big joker (50) beats the small one. Triples never take this path
                // and come back -1.
                if (type != 3) {
                    for (int i = 0; i < layout.length; ++i) {
                        if (layout[i][0] != -1 && layout[i][0] == type) {
                            if (cardValue(this.hands[player][layout[i][1]]) == 20 && value == 15) {
                                result = i;
                                break;
                            }
                            if (cardValue(this.hands[player][layout[i][1]]) == 50 && value == 20) {
                                result = i;
                                break;
                            }
                        }
                    }
                }
                break;
            case 6:
            case 9:
            case 10:
                // Straights, planes and pair runs need the same number of ranks (pileMeld length).
                // Among those, the row with the lowest first card above the value wins.
                for (int i = 0; i < layout.length; ++i) {
                    if (layout[i][0] != -1 && layout[i][0] == type && cardValue(this.hands[player][layout[i][1]]) > value) {
                        if (count == this.pileMeld[player][this.pileIndex[player]][i][1] && result == -1) {
                            result = i;
                        }
                        if (result > -1 && cardValue(this.hands[player][layout[i][1]]) > value
                                && cardValue(this.hands[player][layout[i][1]]) < cardValue(this.hands[player][layout[result][1]])
                                && count == this.pileMeld[player][this.pileIndex[player]][i][1]) {
                            result = i;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    // Collects straights of at least five cards into meldBuf and removes them from the cards.
    private boolean extractMelds(int[] cards, boolean option) {
        boolean found = false;
        boolean done = false;
        int row = 0;
        int startRank = 3;
        // Each pass builds a run starting at startRank. For every rank from there, it takes the
        // first remaining card of that rank (aces count 14, twos never match) until a rank is
        // missing. A gap moves the start up one rank. Passes stop once the start passes 10, since
        // a run from jack cannot reach five ranks.
        while (!done) {
            int from = startRank;
            int length = 0;
            for (int i = 0; i < this.meldBuf.length; ++i) {
                if (this.meldBuf[i][0] == -1) {
                    row = i;
                    break;
                }
            }
            for (int rank = from; rank < 15; ++rank) {
                int suitEnd = 0;
                int rankOfCard = 0;
                int index = -1;
                for (int i = 0; i < cards.length; ++i) {
                    if (cards[i] != -1) {
                        int card = cards[i];
                        if (card <= 12) {
                            suitEnd = 12;
                        } else if (card <= 25) {
                            suitEnd = 25;
                        } else if (card <= 38) {
                            suitEnd = 38;
                        } else if (card <= 51) {
                            suitEnd = 51;
                        } else if (card <= 52) {
                            suitEnd = 52;
                        } else if (card <= 53) {
                            suitEnd = 53;
                        }
                        if (suitEnd != 53 && suitEnd != 52 && (rankOfCard = card - suitEnd + 13) == 1) {
                            rankOfCard = 14;
                        }
                        if (rankOfCard == rank) {
                            index = i;
                            break;
                        }
                    }
                }
                if (index < 0) {
                    startRank = from + 1;
                    break;
                }
                this.meldBuf[row][0] = 9;
                this.meldBuf[row][length + 1] = (byte) index;
                ++length;
            }
            // A run of five or more is kept as a type 9 row and its cards are blanked. For
            // example, threes to eights with no nine give a six-card row; the next pass from four
            // then finds four missing at once and moves on. A shorter run's row is cleared.
            if (length >= 5) {
                for (int i = 1; i < this.meldBuf[row].length && this.meldBuf[row][i] != -1; ++i) {
                    cards[this.meldBuf[row][i]] = -1;
                }
                this.meldCounts[row] = (byte) length;
                found = true;
            } else if (this.meldBuf[row][0] == 9) {
                clearCards(this.meldBuf[row]);
            }
            if (startRank > 10) {
                done = true;
            }
        }
        return found;
    }

    // Rank of a card code with the ace as 14 and the two as 2; jokers 20 and 50.
    private static int rankValue(int card) {
        int suitEnd = 0;
        int rank = 0;
        if (card <= 12) {
            suitEnd = 12;
        } else if (card <= 25) {
            suitEnd = 25;
        } else if (card <= 38) {
            suitEnd = 38;
        } else if (card <= 51) {
            suitEnd = 51;
        } else if (card <= 52) {
            suitEnd = 52;
            rank = 20;
        } else if (card <= 53) {
            suitEnd = 53;
            rank = 50;
        }
        // Code 14 gives 14-25+13 = 2 and stays 2 here, unlike cardValue; code 0 gives 1 and
        // becomes 14.
        if (suitEnd != 53 && suitEnd != 52 && (rank = card - suitEnd + 13) == 1) {
            rank = 14;
        }
        return rank;
    }

    // Playing strength of a card code: ace 14, two 15, jokers 20 and 50.
    private static int cardValue(int card) {
        int suitEnd = 0;
        int rank = 0;
        if (card <= 12) {
            suitEnd = 12;
        } else if (card <= 25) {
            suitEnd = 25;
        } else if (card <= 38) {
            suitEnd = 38;
        } else if (card <= 51) {
            suitEnd = 51;
        } else if (card <= 52) {
            suitEnd = 52;
            rank = 20;
        } else if (card <= 53) {
            suitEnd = 53;
            rank = 50;
        }
        // Code 0 (ace) gives 14, code 1 (two) gives 15 and code 2 gives 3. 52 gives 20 and 53
        // gives 50. An empty -1 falls in the first block with rank 0.
        if (suitEnd != 53 && suitEnd != 52) {
            if ((rank = card - suitEnd + 13) == 1) {
                rank = 14;
            }
            if (rank == 2) {
                rank = 15;
            }
        }
        return rank;
    }

    /**
     * Numbers the deck slots 0 to length-1 and empties hands, played cards, history and bids,
     * ready for newDeal to draw from.
     */
    private void resetDeck() {
        for (int i = 0; i < this.deck.length; ++i) {
            this.deck[i] = (byte) i;
        }
        for (int i = 0; i < this.hands.length; ++i) {
            for (int j = 0; j < this.hands[i].length; ++j) {
                this.hands[i][j] = -1;
            }
        }
        for (int i = 0; i < this.played.length; ++i) {
            for (int j = 0; j < this.played[i].length; ++j) {
                this.played[i][j] = -1;
            }
        }
        for (int i = 0; i < this.handHistory.length; ++i) {
            for (int j = 0; j < this.handHistory[i].length; ++j) {
                this.handHistory[i][j] = -1;
            }
        }
        for (int i = 0; i < this.playerStatus.length; ++i) {
            this.playerStatus[i] = 0;
        }
    }

    /**
     * Counts rows of the chosen layout by type into the tally, with the total at index 19. It only
     * increments, so the array must be fresh.
     */
    private void recountTallies(int player) {
        int total = 0;
        for (int i = 0; i < this.cardLayout[player][this.pileIndex[player]].length; ++i) {
            if (this.cardLayout[player][this.pileIndex[player]][i][0] != -1) {
                ++total;
                ++this.pileTally[player][this.cardLayout[player][this.pileIndex[player]][i][0]];
            }
        }
        this.pileTally[player][19] = (byte) total;
    }

    /**
     * Index from 0 to bound-1. The remainder of nextInt has magnitude below bound, so Math.abs
     * keeps it in range even when nextInt returns Integer.MIN_VALUE.
     */
    private int randomIndex(int bound) {
        return Math.abs(this.rng.nextInt() % bound);
    }

    private static int countPresent(byte[] cards) {
        int count = 0;
        for (int i = 0; i < cards.length; ++i) {
            if (cards[i] != -1) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Allocates the three-seat arrays and screen anchors: the human at the bottom centre, seats 1
     * and 2 at the left and right edges. New byte arrays are zero-filled, and 0 is a real card
     * code, so resetDeck or a load must fill them before play.
     */
    private void initThreeHandLayout() {
        this.scores = new int[3];
        this.labelPos = null;
        this.namePos = null;
        this.discardPos = null;
        this.labelPos = new int[][]{{this.screenWidth / 2, this.screenHeight - 35 - 24 - 3}, {20, this.screenHeight / 2}, {this.screenWidth - 24 - 8, this.screenHeight / 2}};
        this.namePos = new int[][]{{this.screenWidth / 2, this.screenHeight - 140}, {this.screenWidth / 2 - 70, this.screenHeight / 2 - 30}, {this.screenWidth / 2 + 70, this.screenHeight / 2 - 30}};
        this.discardPos = new int[][]{{this.screenWidth / 2, this.screenHeight - 140}, {this.screenWidth / 2 - 70, this.screenHeight / 2 - 30}, {this.screenWidth / 2 + 70, this.screenHeight / 2 - 30}};
        this.donePlayers = new boolean[3];
        this.selected = new boolean[20];
        this.playerStatus = new byte[3];
        this.hands = new byte[3][20];
        this.handHistory = new byte[3][20];
        this.played = new byte[3][20];
        this.handSizes = new byte[3];
        this.deck = new byte[54];
    }

    /**
     * Four-seat version: 33-slot hands (25 dealt plus 8 bottom), a 108-entry deck, and seat 2
     * placed at the top centre.
     */
    private void initFourHandLayout() {
        this.scores = new int[4];
        this.labelPos = null;
        this.namePos = null;
        this.discardPos = null;
        this.labelPos = new int[][]{{this.screenWidth / 2, this.screenHeight - 35 - 24 - 3}, {30, this.screenHeight / 2}, {this.screenWidth / 2, this.screenHeight / 2 - 20}, {this.screenWidth - 24 - 8, this.screenHeight / 2}};
        this.namePos = new int[][]{{this.screenWidth / 2, this.screenHeight - 140}, {this.screenWidth / 2 - 70, this.screenHeight / 2 - 30}, {this.screenWidth / 2, 110}, {this.screenWidth / 2 + 70, this.screenHeight / 2 - 30}};
        this.discardPos = new int[][]{{this.screenWidth / 2, this.screenHeight - 100}, {this.screenWidth / 2 - 80, this.screenHeight / 2 + 10}, {this.screenWidth / 2, this.screenHeight / 2 - 20}, {this.screenWidth / 2 + 80, this.screenHeight / 2 + 10}};
        this.donePlayers = new boolean[4];
        this.selected = new boolean[33];
        this.playerStatus = new byte[4];
        this.hands = new byte[4][33];
        this.handHistory = new byte[4][33];
        this.played = new byte[4][33];
        this.handSizes = new byte[4];
        this.deck = new byte[108];
    }

    /**
     * Rebuilds every seat array and deals a new hand. The multiplier goes back to 1 and the hand
     * baseline sits 57 px above the bottom.
     */
    private void newDeal(int kind) {
        this.discardPos = null;
        this.donePlayers = null;
        this.hands = null;
        this.deck = null;
        this.playerStatus = null;
        this.labelPos = null;
        this.selected = null;
        this.handSizes = null;
        this.handHistory = null;
        this.played = null;
        int player = 0;
        int slot = 0;
        this.biasY = this.screenHeight - 57;
        this.multiplier = 1;
        switch (kind) {
            case 0: {
                this.initThreeHandLayout();
                int remaining = 54;
                this.resetDeck();
                // Draws 51 codes without replacement, one per seat in turn, so each seat gets 17
                // cards in slots 0..16. The 3 codes left in deck[0..2] become the bottom cards.
                // Each pick copies the last live code into the picked slot, shrinking the live
                // part of the deck by one.
                for (int i = 0; i < 51; ++i) {
                    int pick = this.randomIndex(remaining);
                    this.hands[player][slot] = this.deck[pick];
                    this.deck[pick] = this.deck[remaining - 1];
                    --remaining;
                    if (++player > 2) {
                        ++slot;
                        player = 0;
                    }
                }
                this.deckSize = countPresent(this.hands[0]);
                for (int i = 0; i < this.hands.length; ++i) {
                    this.markBlockers(i);
                }
                return;
            }
            case 1:
            case 2: {
                this.initFourHandLayout();
                int remaining = 108;
                this.resetDeck();
                // Two decks: 100 of the 108 codes are dealt, 25 per seat. Codes 54..107 are
                // reduced by 54 so both copies share codes 0..53, and the 8 codes left in
                // deck[0..7] are reduced the same way.
                for (int i = 0; i < 100; ++i) {
                    int pick = this.randomIndex(remaining);
                    this.hands[player][slot] = this.deck[pick];
                    if (this.hands[player][slot] > 53) {
                        this.hands[player][slot] -= 54;
                    }
                    this.deck[pick] = this.deck[remaining - 1];
                    --remaining;
                    if (++player > 3) {
                        ++slot;
                        player = 0;
                    }
                }
                for (int i = 0; i < 8; ++i) {
                    if (this.deck[i] > 53) {
                        this.deck[i] -= 54;
                    }
                }
                this.deckSize = countPresent(this.hands[0]);
                // Only kind 0 and 1 split hands for computer play; kind 2 leaves the layouts as
                // they were.
                if (kind == 1) {
                    for (int i = 0; i < this.hands.length; ++i) {
                        this.markBlockers(i);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Splits a player's hand into combinations for every strategy and picks the strategy to use.
    private void markBlockers(int player) {
        // Each layout starts from a copy of the hand and runs the type steps of its meldOrder row.
        // A step groups the leftover cards, builds rows in meldBuf, copies them into free layout
        // rows and blanks their cards in workCards. Steps 9, 10 and 20 first put the cards of
        // existing rows back so they can be regrouped.
        for (int pile = 0; pile < this.pileCount; ++pile) {
            this.pileMeld[player][pile] = null;
            this.pileMeld[player][pile] = new byte[20][2];
            byte[] hand = this.hands[player];
            this.workCards = new int[hand.length];
            for (int i = 0; i < hand.length; ++i) {
                this.workCards[i] = hand[i];
            }
            byte[][] layout = this.cardLayout[player][pile];
            for (int i = 0; i < layout.length; ++i) {
                for (int j = 0; j < layout[0].length; ++j) {
                    layout[i][j] = -1;
                }
            }
            clearCards(this.pileStats[player][pile]);
            for (int step = 0; step < this.meldOrder[pile].length; ++step) {
                int meldType = this.meldOrder[pile][step];
                int[] cards = this.workCards;
                // Buckets cards by rank slot: 0 ace, 1 two, 2 to 12 three to king (score minus 1),
                // 13 small joker, 14 big joker. groupSizes[k] then counts the ranks held k+1
                // times. For 7,7,7,9,9, groupSizes[2] and groupSizes[1] are both 1.
                int[] rankCounts = new int[15];
                int[][] rankCards = new int[15][8];
                for (int i = 0; i < cards.length; ++i) {
                    if (cards[i] != -1) {
                        int score;
                        if ((score = cardScore(0, cards[i])) == 200) {
                            rankCards[14][rankCounts[14]] = i;
                            ++rankCounts[14];
                        } else if (score == 100) {
                            rankCards[13][rankCounts[13]] = i;
                            ++rankCounts[13];
                        } else if (score == 50) {
                            rankCards[1][rankCounts[1]] = i;
                            ++rankCounts[1];
                        } else if (score == 25) {
                            rankCards[0][rankCounts[0]] = i;
                            ++rankCounts[0];
                        } else if (score >= 3 && score <= 13) {
                            rankCards[score - 1][rankCounts[score - 1]] = i;
                            ++rankCounts[score - 1];
                        }
                    }
                }
                int[] groupSizes = new int[8];
                for (int i = 0; i < 15; ++i) {
                    if (rankCounts[i] > 0) {
                        ++groupSizes[rankCounts[i] - 1];
                    }
                }
                boolean consumed = false;
                this.meldBuf = null;
                this.meldBuf = new byte[20][30];
                for (int i = 0; i < this.meldBuf.length; ++i) {
                    for (int j = 0; j < this.meldBuf[i].length; ++j) {
                        this.meldBuf[i][j] = -1;
                    }
                }
                boolean apply = false;
                int rows = 0;
                this.meldCounts = null;
                this.meldCounts = new byte[20];
                // A type 0 row needs both jokers in mode 0, or all four joker codes in mode 1.
                switch (meldType) {
                    case 0: {
                        byte[] jokers = new byte[4];
                        for (int i = 0; i < cards.length; ++i) {
                            if (cards[i] != -1) {
                                if (cards[i] == 52) {
                                    jokers[rows] = (byte) i;
                                    ++rows;
                                } else if (cards[i] == 53) {
                                    jokers[rows] = (byte) i;
                                    ++rows;
                                }
                            }
                        }
                        if (mode == 0 && rows == 2) {
                            this.meldBuf[0][0] = (byte) meldType;
                            this.meldBuf[0][1] = jokers[0];
                            this.meldBuf[0][2] = jokers[1];
                            apply = true;
                            consumed = true;
                            break;
                        }
                        if (mode == 1 && rows == 4) {
                            this.meldBuf[0][0] = (byte) meldType;
                            this.meldBuf[0][1] = jokers[0];
                            this.meldBuf[0][2] = jokers[1];
                            this.meldBuf[0][3] = jokers[2];
                            this.meldBuf[0][4] = jokers[3];
                            apply = true;
                            consumed = true;
                        }
                        break;
                    }
                    // Bombs: when some rank has four or more copies, every such rank (jokers
                    // excluded) becomes a type 1 row, and meldCounts records its size.
                    case 1:
                        for (int i = 3; i < 8; ++i) {
                            if (groupSizes[i] > 0) {
                                apply = true;
                                break;
                            }
                        }
                        if (apply) {
                            for (int i = 0; i < 13; ++i) {
                                if (rankCounts[i] >= 4) {
                                    this.meldBuf[rows][0] = (byte) meldType;
                                    this.meldCounts[rows] = (byte) rankCounts[i];
                                    for (int j = 0; j < rankCounts[i]; ++j) {
                                        this.meldBuf[rows][j + 1] = (byte) rankCards[i][j];
                                    }
                                    ++rows;
                                }
                            }
                            consumed = true;
                        }
                        break;
                    // Triples, pairs and singles take ranks held exactly 3, 2 or 1 times. Pairs
                    // and singles also scan the two joker slots.
                    case 3:
                        if (groupSizes[2] > 0) {
                            for (int i = 0; i < 13; ++i) {
                                if (rankCounts[i] == 3) {
                                    this.meldBuf[rows][0] = (byte) meldType;
                                    for (int j = 0; j < rankCounts[i]; ++j) {
                                        this.meldBuf[rows][j + 1] = (byte) rankCards[i][j];
                                    }
                                    ++rows;
                                }
                            }
                            apply = true;
                            consumed = true;
                        }
                        break;
                    case 4:
                        if (groupSizes[1] > 0) {
                            for (int i = 0; i < 15; ++i) {
                                if (rankCounts[i] == 2) {
                                    this.meldBuf[rows][0] = (byte) meldType;
                                    for (int j = 0; j < rankCounts[i]; ++j) {
                                        this.meldBuf[rows][j + 1] = (byte) rankCards[i][j];
                                    }
                                    ++rows;
                                }
                            }
                            apply = true;
                            consumed = true;
                        }
                        break;
                    case 5:
                        if (groupSizes[0] > 0) {
                            for (int i = 0; i < 15; ++i) {
                                if (rankCounts[i] == 1) {
                                    this.meldBuf[rows][0] = (byte) meldType;
                                    for (int j = 0; j < rankCounts[i]; ++j) {
                                        this.meldBuf[rows][j + 1] = (byte) rankCards[i][j];
                                    }
                                    ++rows;
                                }
                            }
                            apply = true;
                            consumed = true;
                        }
                        break;
                    case 6: {
                        // join consecutive triples into planes
                        byte[][] triples = new byte[20][30];
                        for (int i = 0; i < triples.length; ++i) {
                            for (int j = 0; j < triples[i].length; ++j) {
                                triples[i][j] = -1;
                            }
                        }
                        // Lists the triple rows already in the layout with their row and first
                        // card. Since the type 3 step scans rank slots upward from ace, they are
                        // listed in that order. Only rows that get merged receive a type in slot
                        // 0, so the others are skipped by the copy and keep their own layout rows.
                        for (int i = 0; i < layout.length; ++i) {
                            if (layout[i][0] != -1 && layout[i][0] == 3) {
                                for (int j = 1; j < layout[i].length && layout[i][j] != -1; ++j) {
                                    this.meldBuf[rows][j] = layout[i][j];
                                }
                                triples[rows][0] = 3;
                                triples[rows][1] = (byte) i;
                                triples[rows][2] = layout[i][1];
                                ++rows;
                            }
                        }
                        if (rows >= 2) {
                            int start = -1;
                            int run = 0;
                            for (int i = 0; i < triples.length; ++i) {
                                if (triples[i][0] == 3 && start == -1) {
                                    start = i;
                                    run = 0;
                                } else if (triples[i][0] == 3 && start >= 0) {
                                    if (cardValue(this.hands[player][triples[i][2]]) == cardValue(this.hands[player][triples[start][2]]) + 1) {
                                        ++run;
                                        // A triple whose value is one above the starting triple's
                                        // joins it as part of a plane. Both layout rows are
                                        // cleared, and the count of triples is recorded for
                                        // findBeatingMeld.
                                        this.meldBuf[start][0] = 6;
                                        this.meldBuf[start][1 + run * 3] = layout[triples[i][1]][1];
                                        this.meldBuf[start][2 + run * 3] = layout[triples[i][1]][2];
                                        this.meldBuf[start][3 + run * 3] = layout[triples[i][1]][3];
                                        clearCards(layout[triples[start][1]]);
                                        clearCards(layout[triples[i][1]]);
                                        clearCards(this.meldBuf[i]);
                                        this.meldCounts[start] = (byte) (run + 1);
                                    }
                                } else {
                                    start = -1;
                                }
                            }
                            apply = true;
                            consumed = true;
                        }
                        break;
                    }
                    case 9: {
                        // straights, dropping triples and bombs whose cards a straight needs
                        int[][] taken = new int[11][9];
                        for (int i = 0; i < taken.length; ++i) {
                            for (int j = 0; j < taken[i].length; ++j) {
                                taken[i][j] = -1;
                            }
                        }
                        // Straights are first taken from the leftovers. Then the cards of triple
                        // and bomb rows are put back into cards (the same array as workCards) and
                        // extraction runs again. Any such row that shares a card with a found
                        // straight is dropped, so the straight wins.
                        this.extractMelds(cards, false);
                        int takenCount = 0;
                        for (int i = 0; i < layout.length; ++i) {
                            if (layout[i][0] != -1 && (layout[i][0] == 3 || layout[i][0] == 1)) {
                                taken[takenCount][0] = i;
                                for (int j = 1; j < layout[j].length && layout[i][j] != -1; ++j) {
                                    cards[layout[i][j]] = this.hands[player][layout[i][j]];
                                    taken[takenCount][j] = layout[i][j];
                                }
                                ++takenCount;
                            }
                        }
                        this.extractMelds(cards, false);
                        for (int i = 0; i < taken.length && taken[i][0] != -1; ++i) {
                            for (int j = 1; j < taken[i].length; ++j) {
                                if (taken[i][j] != -1) {
                                    for (int k = 0; k < this.meldBuf.length; ++k) {
                                        if (this.meldBuf[k][0] != -1) {
                                            for (int m = 1; m < this.meldBuf[k].length && this.meldBuf[k][m] != -1; ++m) {
                                                if (taken[i][j] == this.meldBuf[k][m]) {
                                                    clearCards(layout[taken[i][0]]);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        apply = true;
                        consumed = true;
                        break;
                    }
                    case 10: {
                        // two straights of the same ranks become a pair run
                        byte[] sizes = new byte[20];
                        // Straight rows are pulled back into meldBuf with their lengths, their
                        // cards are restored, and their layout and pileMeld rows are cleared. Two
                        // straights that match rank for rank are interleaved into one type 10 row:
                        // 5-6-7 twice becomes 5,5,6,6,7,7. Unmatched straights are copied back as
                        // type 9.
                        for (int i = 0; i < layout.length; ++i) {
                            if (layout[i][0] != -1 && layout[i][0] == 9) {
                                this.meldBuf[rows][0] = layout[i][0];
                                for (int j = 1; j < layout[i].length && layout[i][j] != -1; ++j) {
                                    this.meldBuf[rows][j] = layout[i][j];
                                    sizes[rows] = this.pileMeld[player][pile][i][1];
                                    cards[layout[i][j]] = this.hands[player][layout[i][j]];
                                }
                                clearCards(layout[i]);
                                this.pileMeld[player][pile][i] = null;
                                this.pileMeld[player][pile][i] = new byte[2];
                                ++rows;
                            }
                        }
                        for (int i = 0; i < this.meldBuf.length - 1; ++i) {
                            if (this.meldBuf[i][0] != -1 && this.meldBuf[i][0] != 10 && this.meldBuf[i + 1][0] != -1) {
                                boolean same = true;
                                for (int j = i + 1; j < this.meldBuf.length; ++j) {
                                    if (this.meldBuf[j][0] != -1 && this.meldBuf[j][0] != 10) {
                                        for (int k = 1; k < this.meldBuf[j].length
                                                && (this.meldBuf[i][k] != -1 || this.meldBuf[j][k] != -1); ++k) {
                                            if (this.meldBuf[i][k] == -1 || this.meldBuf[j][k] == -1) {
                                                same = false;
                                                break;
                                            }
                                            if (rankValue(cards[this.meldBuf[i][k]]) != rankValue(cards[this.meldBuf[j][k]])) {
                                                same = false;
                                                break;
                                            }
                                        }
                                        if (same) {
                                            this.meldBuf[i][0] = 10;
                                            this.meldCounts[i] = sizes[i];
                                            byte[] merged;
                                            clearCards(merged = new byte[30]);
                                            for (int k = 0; k < merged.length && this.meldBuf[i][1 + k / 2] != -1; k += 2) {
                                                merged[k] = this.meldBuf[i][1 + k / 2];
                                                merged[k + 1] = this.meldBuf[j][1 + k / 2];
                                            }
                                            for (int k = 0; k < merged.length && merged[k] != -1; ++k) {
                                                this.meldBuf[i][k + 1] = merged[k];
                                            }
                                            clearCards(this.meldBuf[j]);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        apply = true;
                        consumed = true;
                        break;
                    }
                    case 20: {
                        // three or more consecutive pairs become a pair run
                        for (int i = 0; i < layout.length; ++i) {
                            // Each pair row below two is placed in meldBuf at the row numbered by
                            // its value (3 to 14), with slot 3 holding its layout row. This puts
                            // consecutive values in consecutive rows.
                            if (layout[i][0] != -1 && layout[i][0] == 4 && cardValue(this.hands[player][layout[i][1]]) < 15) {
                                int value = cardValue(this.hands[player][layout[i][1]]);
                                for (int j = 1; j < layout[i].length && layout[i][j] != -1; ++j) {
                                    this.meldBuf[value][j] = layout[i][j];
                                    cards[layout[i][j]] = this.hands[player][layout[i][j]];
                                }
                                this.meldBuf[value][3] = (byte) i;
                            }
                        }
                        int previous = -1;
                        if (this.meldBuf[2][1] > -1) {
                            previous = this.meldBuf[2][1];
                        }
                        int run = 0;
                        for (int i = 2; i < this.meldBuf.length - 1; ++i) {
                            if (this.meldBuf[i][1] != -1) {
                                if (previous == -1) {
                                    previous = cardValue(this.hands[player][this.meldBuf[i][1]]);
                                    run = 0;
                                }
                                if (cardValue(cards[this.meldBuf[i][1]]) == previous + 1 && previous >= 0) {
                                    previous = cardValue(this.hands[player][this.meldBuf[i][1]]);
                                    // At the third consecutive pair, rows i-2 to i merge into row
                                    // i-2 as type 10. Its slot 3 is read to clear that layout row
                                    // before it is overwritten by the next pair. Later pairs
                                    // append at slot 2*run+1, so pairs of 5, 6, 7 and 8 fill row 5
                                    // slots 1 to 8.
                                    if (++run == 2) {
                                        clearCards(layout[this.meldBuf[i - 2][3]]);
                                        this.meldBuf[i - 2][0] = 10;
                                        this.meldBuf[i - 2][3] = this.meldBuf[i - 1][1];
                                        this.meldBuf[i - 2][4] = this.meldBuf[i - 1][2];
                                        this.meldBuf[i - 2][5] = this.meldBuf[i][1];
                                        this.meldBuf[i - 2][6] = this.meldBuf[i][2];
                                        clearCards(layout[this.meldBuf[i - 1][3]]);
                                        clearCards(layout[this.meldBuf[i][3]]);
                                        this.meldCounts[i - 2] = (byte) (run + 1);
                                    } else if (run >= 3) {
                                        this.meldBuf[i - run][(run << 1) + 1] = this.meldBuf[i][1];
                                        this.meldBuf[i - run][(run << 1) + 2] = this.meldBuf[i][2];
                                        this.meldCounts[i - run] = (byte) (run + 1);
                                        clearCards(layout[this.meldBuf[i][3]]);
                                    }
                                } else {
                                    previous = cardValue(this.hands[player][this.meldBuf[i][1]]);
                                    run = 0;
                                }
                            }
                        }
                        apply = true;
                        consumed = true;
                        break;
                    }
                    default:
                        break;
                }
                if (apply) {
                    // copy the found combinations into free rows of the layout
                    int source = 0;
                    for (int target = 0; target < this.meldBuf.length; ++target) {
                        // continue skips the ++source at the end of the loop, so a source row
                        // waits until a free target row turns up. pileMeld gets a type and length
                        // only for rows with a recorded count.
                        if (this.meldBuf[source][0] != -1) {
                            if (layout[target][0] != -1) {
                                continue;
                            }
                            layout[target][0] = this.meldBuf[source][0];
                            if (this.meldCounts[source] > 0) {
                                this.pileMeld[player][pile][target][0] = this.meldBuf[source][0];
                                this.pileMeld[player][pile][target][1] = this.meldCounts[source];
                            }
                            for (int j = 1; j < this.meldBuf[source].length && this.meldBuf[source][j] != -1; ++j) {
                                layout[target][j] = this.meldBuf[source][j];
                            }
                        }
                        ++source;
                    }
                }
                // Cards now in any layout row are blanked in workCards, so the next step only sees
                // what is left.
                if (consumed) {
                    for (int i = 0; i < layout.length; ++i) {
                        if (layout[i][0] != -1) {
                            for (int j = 1; j < layout[i].length && layout[i][j] != -1; ++j) {
                                this.workCards[layout[i][j]] = -1;
                            }
                        }
                    }
                }
            }
            // Counts this layout's rows for the choice below. The row count is read from seat 0's
            // layout, which has the same size for every seat.
            byte total = 0;
            byte singles = 0;
            byte pairs = 0;
            byte bombs = 0;
            for (int i = 0; i < this.cardLayout[0][pile].length; ++i) {
                if (layout[i][0] != -1) {
                    ++total;
                    if (layout[i][0] == 5) {
                        ++singles;
                    }
                    if (layout[i][0] == 4) {
                        ++pairs;
                    }
                    if (layout[i][0] == 1) {
                        ++bombs;
                    }
                }
            }
            this.pileStats[player][pile][0] = singles;
            this.pileStats[player][pile][1] = bombs;
            this.pileStats[player][pile][2] = pairs;
            this.pileStats[player][pile][3] = total;
        }
        // choose the layout with fewest singles, else most bombs, fewest pairs, fewest combinations
        int piles = this.pileCount;
        boolean differs = false;
        for (int stat = 0; stat < 4; ++stat) {
            byte best = stat != 1 ? (byte) 50 : (byte) 0;
            int bestPile = 0;
            for (int pile = 0; pile < piles; ++pile) {
                if (stat != 1) {
                    if (this.pileStats[player][pile][stat] < best) {
                        bestPile = pile;
                        best = this.pileStats[player][pile][stat];
                    }
                } else if (this.pileStats[player][pile][stat] > best) {
                    bestPile = pile;
                    best = this.pileStats[player][pile][stat];
                }
            }
            // The first stat on which the layouts differ decides, taking the first layout with the
            // best value. Singles 4, 3 and 3 choose layout 1. When all four stats tie, pileIndex
            // keeps its previous value.
            for (int pile = 0; pile < piles - 1; ++pile) {
                if (this.pileStats[player][pile][stat] != this.pileStats[player][pile + 1][stat]) {
                    differs = true;
                    break;
                }
            }
            if (differs) {
                this.pileIndex[player] = (byte) bestPile;
                break;
            }
        }
        // Tallies are rebuilt for whichever layout is now chosen.
        this.pileTally[player] = null;
        this.pileTally[player] = new byte[20];
        this.recountTallies(player);
    }

    // Order 0: by score descending; 1: grouped by rank, largest groups first; 2: ascending, cards moved to the end.
    private void sortCards(int order, byte[] cards) {
        switch (order) {
            case 0:
                // Exchange sort, descending by score. Empty slots score 0 and sink to the end, so
                // hands[0] keeps its cards at the front, highest first.
                for (int i = 0; i < cards.length; ++i) {
                    for (int j = i + 1; j < cards.length; ++j) {
                        if (cardScore(0, cards[j]) > cardScore(0, cards[i])) {
                            byte swap = cards[i];
                            cards[i] = cards[j];
                            cards[j] = swap;
                        }
                    }
                }
                return;
            // Groups by rank, with both jokers sharing group 13, and writes the largest groups
            // first, from maxGroup (4 in mode 0, 8 in mode 1) down to 1. Within a size the order
            // is jokers, twos, aces, then king down to three. 4,4,7,7,7 becomes 7,7,7,4,4, which
            // is how scoreHand finds the main rank at index 0.
            case 1: {
                byte[] groupCounts = new byte[14];
                byte[][] groups = new byte[14][8];
                for (int i = 0; i < cards.length; ++i) {
                    if (cards[i] != -1) {
                        int score;
                        if ((score = cardScore(0, cards[i])) != 200 && score != 100) {
                            if (score == 50) {
                                groups[1][groupCounts[1]] = cards[i];
                                ++groupCounts[1];
                            } else if (score == 25) {
                                groups[0][groupCounts[0]] = cards[i];
                                ++groupCounts[0];
                            } else if (score >= 3 && score <= 13) {
                                groups[score - 1][groupCounts[score - 1]] = cards[i];
                                ++groupCounts[score - 1];
                            }
                        } else {
                            groups[13][groupCounts[13]] = cards[i];
                            ++groupCounts[13];
                        }
                    }
                }
                int maxGroup = 0;
                if (mode == 0) {
                    maxGroup = 4;
                } else if (mode == 1) {
                    maxGroup = 8;
                }
                int position = 0;
                for (int size = maxGroup; size >= 1; --size) {
                    if (groupCounts[13] == size) {
                        for (int i = 0; i < size; ++i) {
                            cards[position] = groups[13][i];
                            ++position;
                        }
                    }
                    for (int group = 1; group >= 0; --group) {
                        if (groupCounts[group] == size) {
                            for (int i = 0; i < size; ++i) {
                                cards[position] = groups[group][i];
                                ++position;
                            }
                        }
                    }
                    for (int group = 12; group >= 2; --group) {
                        if (groupCounts[group] == size) {
                            for (int i = 0; i < size; ++i) {
                                cards[position] = groups[group][i];
                                ++position;
                            }
                        }
                    }
                }
                for (int i = position; i < cards.length; ++i) {
                    cards[i] = -1;
                }
                break;
            }
            // Ascending sort puts the empties (score 0) first; then the block of present cards is
            // swapped forward. For -1,-1,a,b,c with a<b<c, the three swaps give a,-1,-1,b,c, then
            // a,b,-1,-1,c, then a,b,c,-1,-1.
            case 2: {
                for (int i = 0; i < cards.length; ++i) {
                    for (int j = i + 1; j < cards.length; ++j) {
                        if (cardScore(0, cards[j]) < cardScore(0, cards[i])) {
                            byte swap = cards[i];
                            cards[i] = cards[j];
                            cards[j] = swap;
                        }
                    }
                }
                int count = countPresent(cards);
                for (int i = 0; i < count; ++i) {
                    byte swap = cards[i];
                    cards[i] = cards[cards.length - count + i];
                    cards[cards.length - count + i] = swap;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Random first bidder, also kept in startPlayer.
     */
    private int pickStartPlayer() {
        this.startPlayer = this.randomIndex(this.hands.length);
        return this.startPlayer;
    }

    // Gives the bottom cards to the dealer.
    private void markSafeCards() {
        switch (mode) {
            case 0:
                // Three-seat hands were dealt 17 cards, leaving slots 17 to 19 free for
                // deck[0..2]. Four-seat hands take deck[0..7] into slots 25 to 32. A human
                // dealer's hand is sorted before markDone raises the new cards, because raising
                // works on slot positions.
                for (int i = 17; i < 20; ++i) {
                    this.hands[this.dealer][i] = this.deck[i - 17];
                }
                if (this.dealer == 0) {
                    this.sortCards(0, this.hands[0]);
                    this.markDone();
                }
                // The dealer's rows are rebuilt so they include the bottom cards.
                this.markBlockers(this.dealer);
                return;
            case 1:
                for (int i = 25; i < 33; ++i) {
                    this.hands[this.dealer][i] = this.deck[i - 25];
                }
                if (this.dealer == 0) {
                    this.sortCards(0, this.hands[0]);
                    this.markDone();
                }
                this.markBlockers(this.dealer);
                return;
            // In mode 2 the bottom cards always go to seat 0.
            case 2:
                for (int i = 25; i < 33; ++i) {
                    this.hands[0][i] = this.deck[i - 25];
                }
                this.sortCards(0, this.hands[0]);
                this.markDone();
                break;
            default:
                break;
        }
    }

    // Raises the bottom cards in the human player's hand.
    private void markDone() {
        int bottomCount;
        if (mode == 0) {
            bottomCount = 3;
        } else {
            bottomCount = 8;
        }
        // For each bottom code, the first matching slot that is not yet raised gets raised. The
        // selected check keeps two equal codes from the double deck from marking the same slot
        // twice.
        for (int i = 0; i < bottomCount; ++i) {
            for (int j = 0; j < this.hands[0].length; ++j) {
                if (this.hands[0][j] != -1 && this.hands[0][j] == this.deck[i] && !this.selected[j]) {
                    this.selected[j] = true;
                    break;
                }
            }
        }
    }

    /**
     * Writes record 1 of the store for the current mode. Byte 0 is saveRequested, and the rest
     * follows only when it is 1: the mode, the 20-byte header, per-seat done flags, bids and
     * history lengths, 8 bottom slots, every slot of hands, handHistory and played, then a
     * DataOutputStream block. loadGame reads exactly this order, so a change must be made in both
     * methods.
     */
    public final void saveGame() {
        byte[] data;
        (data = new byte[800])[0] = saveRequested;
        if (saveRequested == 1) {
            saveBuf = null;
            saveBuf = new byte[20];
            data[1] = mode;
            int position = 2;
            saveBuf[0] = this.currentPlayer;
            saveBuf[1] = this.dealer;
            saveBuf[2] = (byte) this.cursor;
            saveBuf[3] = (byte) this.firstVisible;
            // Byte 4 is always written as 0, and loadGame does not use it.
            saveBuf[4] = 0;
            saveBuf[5] = this.lastMeld;
            saveBuf[6] = this.prevTurn;
            if (ruleOne) {
                saveBuf[7] = 1;
            }
            if (ruleTwo) {
                saveBuf[8] = 1;
            }
            if (ruleThree) {
                saveBuf[9] = 1;
            }
            for (int i = 0; i < saveBuf.length; ++i) {
                data[position] = saveBuf[i];
                ++position;
            }
            for (int i = 0; i < this.donePlayers.length; ++i) {
                if (this.donePlayers[i]) {
                    data[position] = 1;
                }
                ++position;
            }
            for (int i = 0; i < this.playerStatus.length; ++i) {
                data[position] = this.playerStatus[i];
                ++position;
            }
            for (int i = 0; i < this.handSizes.length; ++i) {
                data[position] = this.handSizes[i];
                ++position;
            }
            // Eight deck slots are stored in every mode; three-seat games only use the first
            // three.
            for (int i = 0; i < 8; ++i) {
                data[position] = this.deck[i];
                ++position;
            }
            for (int i = 0; i < this.hands.length; ++i) {
                for (int j = 0; j < this.hands[i].length; ++j) {
                    data[position] = this.hands[i][j];
                    ++position;
                }
            }
            for (int i = 0; i < this.handHistory.length; ++i) {
                for (int j = 0; j < this.handHistory[i].length; ++j) {
                    data[position] = this.handHistory[i][j];
                    ++position;
                }
            }
            for (int i = 0; i < this.played.length; ++i) {
                for (int j = 0; j < this.played[i].length; ++j) {
                    data[position] = this.played[i][j];
                    ++position;
                }
            }
            // Stream part: phase, stake, multiplier, the started and initDone flags, game, then
            // the length-prefixed session bytes, totals, slot levels and each slot-state array. An
            // exception while writing is caught, the stream is closed, and whatever was written is
            // still copied into data.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                try {
                    out.writeInt(state);
                    out.writeInt(this.stake);
                    out.writeInt(this.multiplier);
                    out.writeBoolean(this.started);
                    out.writeBoolean(this.initDone);
                    out.writeByte(game);
                    out.writeInt(this.host.sessionBytes.length);
                    out.write(this.host.sessionBytes);
                    out.writeInt(this.totals.length);
                    for (int i = 0; i < this.totals.length; ++i) {
                        out.writeInt(this.totals[i]);
                    }
                    out.writeInt(this.host.slotLevel.length);
                    out.write(this.host.slotLevel);
                    out.writeInt(this.host.slotState.length);
                    for (int i = 0; i < this.host.slotState.length; ++i) {
                        out.writeInt(this.host.slotState[i].length);
                        out.write(this.host.slotState[i]);
                    }
                } catch (Exception e) {
                }
                out.close();
                byte[] extra = bytes.toByteArray();
                for (int i = 0; i < extra.length; ++i) {
                    data[position] = extra[i];
                    ++position;
                }
            } catch (Exception e) {
            }
        }
        // Any mode other than 0 or 1 stores nothing.
        if (mode == 0) {
            this.saveSlot0.save(1, data);
            return;
        }
        if (mode == 1) {
            this.saveSlot1.save(1, data);
        }
    }

    /**
     * Reads record 1 of the current mode's store. Returns false when there is none or its first
     * byte is 0, and true otherwise, even when the stream part fails. With restore true the game
     * position comes back. With restore false the fixed part is only stepped over, and just the
     * host's slot levels and states are taken from the stream.
     */
    public final boolean loadGame(boolean restore) {
        byte[] data = null;
        if (mode == 0) {
            data = this.saveSlot0.load(1);
        } else if (mode == 1) {
            data = this.saveSlot1.load(1);
        }
        if (data == null) {
            return false;
        }
        if (data[0] == 0) {
            return false;
        }
        for (int i = 0; i < 20; ++i) {
            saveBuf[i] = data[i + 2];
        }
        // The fixed part starts after the status byte, the mode byte and the 20-byte header, at
        // offset 22.
        int position = saveBuf.length + 2;
        if (restore) {
            this.roundLocked = false;
            this.waitCounter = 0;
            this.waitTicks = 0;
            this.biasY = this.screenHeight - 35 - 24 - 3;
            this.currentPlayer = saveBuf[0];
            this.dealer = saveBuf[1];
            this.cursor = saveBuf[2];
            this.firstVisible = saveBuf[3];
            this.lastMeld = saveBuf[5];
            this.prevTurn = saveBuf[6];
            if (saveBuf[7] == 1) {
                ruleOne = true;
            } else {
                ruleOne = false;
            }
            if (saveBuf[8] == 1) {
                ruleTwo = true;
            } else {
                ruleTwo = false;
            }
            if (saveBuf[9] == 1) {
                ruleThree = true;
            } else {
                ruleThree = false;
            }
            if (this.stake <= 0) {
                this.stake = 1;
            }
        }
        // New seat arrays are made in both cases; with restore false nothing below fills them.
        switch (mode) {
            case 0:
                this.initThreeHandLayout();
                break;
            case 1:
                this.initFourHandLayout();
                break;
            default:
                break;
        }
        // position advances over every field even when restore is false, so the stream part is
        // found at the same offset either way.
        for (int i = 0; i < this.donePlayers.length; ++i) {
            if (restore) {
                if (data[position] == 0) {
                    this.donePlayers[i] = false;
                } else {
                    this.donePlayers[i] = true;
                }
            }
            ++position;
        }
        for (int i = 0; i < this.playerStatus.length; ++i) {
            if (restore) {
                this.playerStatus[i] = data[position];
            }
            ++position;
        }
        for (int i = 0; i < this.handSizes.length; ++i) {
            if (restore) {
                this.handSizes[i] = data[position];
            }
            ++position;
        }
        for (int i = 0; i < 8; ++i) {
            if (restore) {
                this.deck[i] = data[position];
            }
            ++position;
        }
        for (int i = 0; i < this.hands.length; ++i) {
            for (int j = 0; j < this.hands[i].length; ++j) {
                if (restore) {
                    this.hands[i][j] = data[position];
                }
                ++position;
            }
        }
        for (int i = 0; i < this.handHistory.length; ++i) {
            for (int j = 0; j < this.handHistory[i].length; ++j) {
                if (restore) {
                    this.handHistory[i][j] = data[position];
                }
                ++position;
            }
        }
        for (int i = 0; i < this.played.length; ++i) {
            for (int j = 0; j < this.played[i].length; ++j) {
                if (restore) {
                    this.played[i][j] = data[position];
                }
                ++position;
            }
        }
        // Rows are not saved. So the cursor is centred on at most 13 cards, hands[0] is sorted,
        // every seat is split again, and deckSize is taken from the restored hand.
        if (restore) {
            int count;
            if ((count = countPresent(this.hands[0])) > 13) {
                count = 13;
            }
            this.cursor = count / 2;
            this.firstVisible = 0;
            this.sortCards(0, this.hands[0]);
            for (int i = 0; i < this.hands.length; ++i) {
                this.markBlockers(i);
            }
            this.deckSize = countPresent(this.hands[0]);
        }
        // Reads in the order saveGame wrote. Without restore the values are read and dropped just
        // to reach the slot data at the end.
        ByteArrayInputStream bytes = new ByteArrayInputStream(data, position, data.length);
        DataInputStream in = new DataInputStream(bytes);
        try {
            if (restore) {
                state = in.readInt();
                this.stake = in.readInt();
                this.multiplier = in.readInt();
                this.started = in.readBoolean();
                this.initDone = in.readBoolean();
                game = in.readByte();
                int sessionLength = in.readInt();
                this.host.sessionBytes = new byte[sessionLength];
                in.read(this.host.sessionBytes);
                // Session bytes 1 onward map to seat text indexes: seats 1 and 2 in mode 0, seats
                // 1 to 3 otherwise. The names below are rebuilt from them the same way loadLabels
                // does.
                if (mode == 0) {
                    this.host.currentIndex = this.host.sessionBytes[1];
                    this.host.thirdIndex = this.host.sessionBytes[2];
                } else {
                    this.host.secondIndex = this.host.sessionBytes[1];
                    this.host.currentIndex = this.host.sessionBytes[2];
                    this.host.thirdIndex = this.host.sessionBytes[3];
                }
                int totalCount = in.readInt();
                this.totals = new int[totalCount];
                for (int i = 0; i < totalCount; ++i) {
                    this.totals[i] = in.readInt();
                }
                if (mode == 0) {
                    if (game == 0) {
                        this.playerNames = new String[3];
                        this.labelTable = new String[3][18];
                        this.playerNames[1] = this.host.gameLogic.texts[0][this.host.currentIndex];
                        this.playerNames[2] = this.host.gameLogic.texts[0][this.host.thirdIndex];
                        this.labelTable[1] = GameScreen.splitLines(this.playerNames[1]);
                        this.labelTable[2] = GameScreen.splitLines(this.playerNames[2]);
                    } else {
                        this.playerNames = new String[1];
                        this.labelTable = new String[1][18];
                        this.playerNames[0] = this.host.gameLogic.texts[0][this.host.currentIndex];
                        this.labelTable[0] = GameScreen.splitLines(this.playerNames[0]);
                    }
                } else if (game == 0) {
                    this.playerNames = new String[4];
                    this.labelTable = new String[4][18];
                    this.playerNames[1] = this.host.gameLogic.texts[0][this.host.secondIndex];
                    this.playerNames[2] = this.host.gameLogic.texts[0][this.host.currentIndex];
                    this.playerNames[3] = this.host.gameLogic.texts[0][this.host.thirdIndex];
                    this.labelTable[1] = GameScreen.splitLines(this.playerNames[1]);
                    this.labelTable[2] = GameScreen.splitLines(this.playerNames[2]);
                    this.labelTable[3] = GameScreen.splitLines(this.playerNames[3]);
                } else {
                    this.playerNames = new String[1];
                    this.labelTable = new String[1][18];
                    this.playerNames[0] = this.host.gameLogic.texts[0][this.host.currentIndex];
                    this.labelTable[0] = GameScreen.splitLines(this.playerNames[0]);
                }
            } else {
                in.readInt();
                in.readInt();
                in.readInt();
                in.readBoolean();
                in.readBoolean();
                in.readByte();
                int sessionLength = in.readInt();
                for (int i = 0; i < sessionLength; ++i) {
                    in.readByte();
                }
                int totalCount = in.readInt();
                for (int i = 0; i < totalCount; ++i) {
                    in.readInt();
                }
            }
            int levelLength = in.readInt();
            this.host.slotLevel = new byte[levelLength];
            in.read(this.host.slotLevel);
            int slotCount = in.readInt();
            this.host.slotState = new byte[slotCount][];
            for (int i = 0; i < slotCount; ++i) {
                int slotLength = in.readInt();
                this.host.slotState[i] = new byte[slotLength];
                in.read(this.host.slotState[i]);
            }
            if (restore) {
                this.started = true;
            }
            in.close();
            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer("loadgame=").append(e).toString());
        }
        return true;
    }

    /**
     * Puts a game back to the deal phase. initDone false makes the next state-0 tick deal again,
     * and started false makes the player press start. Overlays and flags are cleared, seat arrays
     * reallocated and round scores zeroed. Totals are left to loadLabels.
     */
    public final void resetGame() {
        state = 0;
        this.firstVisible = 0;
        this.waitTicks = 0;
        this.roundLocked = false;
        this.prevTurn = 0;
        this.idleTicks = 0;
        this.bestRound = -1;
        this.flash = false;
        this.flashFrame = 0;
        this.roundWon = false;
        this.menuOpen = false;
        this.roundDone = false;
        this.dealtCount = 0;
        this.started = false;
        this.initDone = false;
        this.roundWon = false;
        if (mode == 0) {
            this.initThreeHandLayout();
        } else {
            this.initFourHandLayout();
        }
        for (int i = 0; i < this.scores.length; ++i) {
            this.scores[i] = 0;
        }
    }

    /**
     * Opens the bid chooser with the first option selected; page 0 is shown whatever the argument.
     */
    private void startSubMenu(int page) {
        this.subMenuOpen = true;
        this.subMenuPage = 0;
        this.subMenuSel = 0;
    }

    /**
     * Called each tick with the current key code. Modes 0 and 1 run the same phases: deal and wait
     * for start, computer bidding, a short pause before the bottom cards, then play. After the
     * phase step it handles the idle announcement, closes timed announcements and processes the
     * human's bid chooser.
     */
    public final void handleKey(int key) {
        switch (mode) {
            case 0:
                switch (state) {
                    case 0:
                        // The deal happens once per game, and the human's hand is sorted high to
                        // low for display.
                        this.stake = 1;
                        if (!this.initDone) {
                            this.newDeal(0);
                            this.sortCards(0, this.hands[0]);
                            this.initDone = true;
                        }
                        // started is tested before the key switch below sets it, so a start press
                        // takes effect on the next tick. A random seat then bids first, and the
                        // chooser opens if that seat is the human.
                        if (this.started) {
                            this.currentPlayer = (byte) this.pickStartPlayer();
                            if (this.currentPlayer == 0) {
                                this.startSubMenu(0);
                            }
                            ++state;
                            ++handCount;
                        }
                        switch (key) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                this.started = true;
                                break;
                            default:
                                break;
                        }
                        this.host.resetKeys();
                        break;
                    // Computer bids run in tickWait; the human's bid comes through the chooser at
                    // the end of this method.
                    case 1:
                        if (this.started) {
                            this.tickWait();
                        }
                        break;
                    case 2:
                        // After more than 10 ticks the bottom cards go to the dealer and the
                        // dealer takes the first turn. The cursor is centred on the first row of
                        // at most 13 cards.
                        ++this.waitTicks;
                        if (this.waitTicks > 10) {
                            ++state;
                            this.waitTicks = 0;
                            this.markSafeCards();
                            this.prevTurn = this.dealer;
                            int count;
                            if ((count = countPresent(this.hands[0])) > 13) {
                                count = 13;
                            }
                            this.cursor = count / 2;
                            this.firstVisible = 0;
                        }
                        break;
                    case 3:
                        // Computer seats act while the round is open; keys still reach the cursor
                        // handling either way.
                        if (!this.roundLocked && this.started) {
                            this.runAiTurn();
                        }
                        this.handleCursor(key);
                        break;
                    // End dialogs: key -7 clears the session and switches the host to state 100,
                    // and key -6 starts a new game with fresh totals and names.
                    case 9:
                    case 10:
                        switch (key) {
                            case -7:
                                this.host.setState((byte) 100);
                                if (GameScreen.soundOn) {
                                    this.host.soundPlayer.play(0, 2);
                                }
                                this.host.gameLogic.clearSession();
                                break;
                            case -6:
                                this.resetGame();
                                this.loadLabels();
                                break;
                            default:
                                break;
                        }
                        this.host.resetKeys();
                        break;
                    default:
                        break;
                }
                break;
            // Four-seat branch: same phases, dealing with kind 1.
            case 1:
                switch (state) {
                    case 0:
                        this.stake = 1;
                        if (!this.initDone) {
                            this.newDeal(1);
                            this.sortCards(0, this.hands[0]);
                            this.initDone = true;
                        }
                        if (this.started) {
                            this.currentPlayer = (byte) this.pickStartPlayer();
                            if (this.currentPlayer == 0) {
                                this.startSubMenu(0);
                            }
                            ++state;
                            ++handCount;
                        }
                        switch (key) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                this.started = true;
                                break;
                            default:
                                break;
                        }
                        this.host.resetKeys();
                        break;
                    case 1:
                        if (this.started) {
                            this.tickWait();
                        }
                        break;
                    case 2:
                        ++this.waitTicks;
                        if (this.waitTicks > 10) {
                            ++state;
                            this.waitTicks = 0;
                            this.prevTurn = this.dealer;
                            this.markSafeCards();
                            int count;
                            if ((count = countPresent(this.hands[0])) > 13) {
                                count = 13;
                            }
                            this.cursor = count / 2;
                            this.firstVisible = 0;
                        }
                        break;
                    case 3:
                        if (!this.roundLocked && this.started) {
                            this.runAiTurn();
                        }
                        this.handleCursor(key);
                        break;
                    case 9:
                    case 10:
                        switch (key) {
                            case -7:
                                this.host.setState((byte) 100);
                                if (GameScreen.soundOn) {
                                    this.host.soundPlayer.play(0, 2);
                                }
                                this.host.gameLogic.clearSession();
                                break;
                            case -6:
                                this.resetGame();
                                // In mode 1 totals and names are only renewed when the game has
                                // ended.
                                if (this.gameOver) {
                                    this.loadLabels();
                                }
                                break;
                            default:
                                break;
                        }
                        this.host.resetKeys();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (this.roundDone && state == 3) {
            ++this.idleTicks;
            if (this.idleTicks == 200) {
                this.idleTicks = 0;
                if (game == 1) {
                    if (mode == 0) {
                        this.announce((byte) 2, 1, false);
                    } else {
                        this.announce((byte) 2, 2, false);
                    }
                } else {
                    this.announce((byte) 2, 0, true);
                }
            }
        }
        // Announcements close after 30 ticks. A round-end announcement stays 50 ticks and then
        // hands control to host state 7.
        if (this.menuOpen) {
            ++this.menuTicks;
            if (this.menuTicks >= 30 && !this.roundWon) {
                this.flash = false;
                this.menuTicks = 0;
                this.menuOpen = false;
            } else if (this.menuTicks >= 50 && this.roundWon) {
                this.flash = false;
                this.menuTicks = 0;
                if (this.roundWon) {
                    this.roundWon = false;
                    this.menuOpen = false;
                    this.host.setState((byte) 7);
                }
            }
        }
        if (this.subMenuOpen) {
            // bid selection of the human player
            switch (this.subMenuPage) {
                case 0:
                    switch (key) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            this.subMenuOpen = false;
                            // Options 0 to 3 become bids 1 to 4. Bid 4 passes and leaves the
                            // multiplier; any other bid at or above it becomes the new multiplier.
                            // Bid 3 ends bidding at once with the bidder as dealer. Otherwise the
                            // next seat bids; if it has already bid, endRoundCheck picks the
                            // dealer or sends the game to state 9.
                            this.playerStatus[0] = (byte) (this.subMenuSel + 1);
                            if (this.playerStatus[0] != 4 && this.playerStatus[0] >= this.multiplier) {
                                this.multiplier = this.playerStatus[0];
                            }
                            if (this.playerStatus[this.currentPlayer] == 3) {
                                this.dealer = this.currentPlayer;
                                ++state;
                            } else {
                                ++this.currentPlayer;
                                if (this.currentPlayer > this.hands.length - 1) {
                                    this.currentPlayer = 0;
                                }
                                if (this.playerStatus[this.currentPlayer] != 0) {
                                    if (this.endRoundCheck(this.playerStatus)) {
                                        state = 9;
                                    } else {
                                        ++state;
                                    }
                                }
                            }
                            this.waitTicks = 0;
                            this.host.resetKeys();
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            if (this.subMenuSel < 3) {
                                ++this.subMenuSel;
                            }
                            this.host.resetKeys();
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (this.subMenuSel > 0) {
                                --this.subMenuSel;
                            }
                            this.host.resetKeys();
                            return;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the shared phase to 10, the end dialog.
     */
    public static void endGame() {
        state = 10;
    }

    /**
     * Marks the dealer with an animated sprite. The drawn frame comes from the host frame counter
     * divided by 3.
     */
    private void drawSpinner(Graphics g, int x, int y) {
        this.spinFrame = (byte) (++this.spinFrame % 4);
        this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][5]][0], x, y, this.host.frameCounter / 3, -1, null);
    }

    /**
     * Draws a revealed hand in columns of 12 cards, 10 px apart vertically and starting 50 px
     * above y. Each new column starts 10 px to the right.
     */
    private void drawHandRow(Graphics g, byte[] cards, int x, int y) {
        int row = 0;
        int column = 0;
        for (int i = 0; i < cards.length; ++i) {
            if (cards[i] != -1) {
                this.drawCard(g, cards[i], x + column, y + row * 10 - 50, false);
                if (++row > 11) {
                    row = 0;
                    column += 10;
                }
            }
        }
    }

    /**
     * Draws up to perRow cards from index start, 8 px apart, stopping at count.
     */
    private void drawCardRange(Graphics g, byte[] cards, int count, int x, int y, int perRow, int start) {
        for (int i = start; i < count && i < start + perRow; ++i) {
            this.drawCard(g, cards[i], x + 8 * (i - start), y, false);
        }
    }

    // Draws cards in lines of perRow, left aligned, right aligned or centred.
    private void drawAligned(Graphics g, byte[] cards, int count, int x, int y, int perRow, int align) {
        int line = 0;
        for (int start = 0; start < count; start += perRow) {
            int lineY = y + line * 15;
            int shown;
            // Each line is positioned using shown: the full perRow when the list is longer, else
            // count. Right alignment moves left by 8 px per extra card, and centring by half that,
            // so 5 centred cards start at x-16.
            if (count > perRow) {
                shown = perRow;
            } else {
                shown = count;
            }
            if (align == (Graphics.TOP | Graphics.LEFT)) {
                this.drawCardRange(g, cards, count, x, lineY, perRow, start);
            } else if (align == (Graphics.TOP | Graphics.RIGHT)) {
                this.drawCardRange(g, cards, count, x - (shown - 1 << 3), lineY, perRow, start);
            } else if (align == (Graphics.TOP | Graphics.HCENTER)) {
                this.drawCardRange(g, cards, count, x - (shown - 1 << 3 >> 1), lineY, perRow, start);
            }
            ++line;
        }
    }

    /**
     * Picks the dealer after a full bidding round in mode 0. More than one bid of 2 returns true,
     * and the caller shows state 9. Otherwise the last seat that bid 2 becomes dealer, or seat 0
     * when none did, as with bids 1, 4 and 4. Other modes return false without setting a dealer.
     */
    private boolean endRoundCheck(byte[] status) {
        int bidders = 0;
        int lastBidder = 0;
        switch (mode) {
            case 0:
                for (int i = 0; i < 3; ++i) {
                    if (status[i] == 2) {
                        ++bidders;
                        lastBidder = i;
                    }
                }
                if (bidders > 1) {
                    return true;
                }
                this.dealer = (byte) lastBidder;
                break;
            default:
                break;
        }
        return false;
    }

    // Computer bidding: bids by the score total of the hand.
    private void tickWait() {
        ++this.waitTicks;
        if (this.currentPlayer == 0) {
            return;
        }
        // Each computer bid waits more than 20 ticks. The bid comes from the sum of cardScore over
        // the hand: above 250 bids 3, above 200 bids 2, above 100 bids 1, otherwise 4 (pass). Both
        // jokers alone give 300, a bid of 3. A seat whose total does not beat the best total so
        // far passes.
        if (this.waitTicks > 20) {
            this.waitTicks = 0;
            byte player = this.currentPlayer;
            int total = 0;
            for (int i = 0; i < this.hands[player].length; ++i) {
                if (this.hands[player][i] != -1) {
                    total += cardScore(0, this.hands[player][i]);
                }
            }
            int bid;
            if (this.bestRound < total) {
                this.bestRound = total;
                bid = total > 250 ? 3 : total > 200 ? 2 : total > 100 ? 1 : 4;
            } else {
                bid = 4;
            }
            this.playerStatus[player] = (byte) bid;
            if (this.playerStatus[this.currentPlayer] != 4 && this.playerStatus[this.currentPlayer] >= this.multiplier) {
                this.multiplier = this.playerStatus[this.currentPlayer];
            }
            // Bid 3 ends bidding with this seat as dealer. Otherwise the next seat is up; if it
            // has already bid, endRoundCheck settles the round. When the turn reaches the human,
            // the chooser opens.
            if (this.playerStatus[this.currentPlayer] == 3) {
                this.dealer = this.currentPlayer;
                ++state;
                return;
            }
            ++this.currentPlayer;
            if (this.currentPlayer > this.hands.length - 1) {
                this.currentPlayer = 0;
            }
            if (this.playerStatus[this.currentPlayer] != 0) {
                if (this.endRoundCheck(this.playerStatus)) {
                    state = 9;
                    return;
                }
                ++state;
                return;
            }
            if (this.currentPlayer == 0) {
                this.startSubMenu(0);
            }
        }
    }

    /**
     * Shows each seat's bid. A pass (4) appears as frame 5 of the marker sprite at the seat's
     * discard spot; bids 1 to 3 appear as that icon frame by the name spot, shifted per seat.
     */
    private void drawPileMarks(Graphics g) {
        for (int i = 0; i < this.hands.length; ++i) {
            if (this.playerStatus[i] != 0) {
                byte mark;
                if (this.playerStatus[i] == 4) {
                    mark = 0;
                } else {
                    mark = this.playerStatus[i];
                }
                if (mark == 0) {
                    this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][6]][0], this.discardPos[i][0], this.discardPos[i][1] + 10, 0, 5, null);
                } else {
                    int offset;
                    if (i == 1) {
                        offset = 4;
                    } else {
                        offset = -8;
                    }
                    this.host.drawFrames(g, this.host.gameLogic.iconSheet, this.namePos[i][0] + offset, this.namePos[i][1] + 30, 0, mark);
                }
            }
        }
    }

    /**
     * Key handling for the human during play. perRow is how many 8 px cards fit in the width less
     * 50 px, for example 23 on a 240 px screen. Only the confirm keys put cards on the table; the
     * other keys move the cursor or raise and lower cards.
     */
    private void handleCursor(int key) {
        int perRow = (this.screenWidth - 50) / 8;
        int count = countPresent(this.hands[0]);
        if (key != 0) {
            this.idleTicks = 0;
        }
        switch (key) {
            // Key -7 passes. It works only on the human's turn and when another seat has cards
            // down, so a free lead cannot be passed.
            case -7:
                if (this.prevTurn == 0 && !this.othersEmpty(0)) {
                    this.advanceTurn();
                    this.donePlayers[0] = true;
                }
                break;
            case -6:
                this.host.setState((byte) 12);
                break;
            case -5:
            case Canvas.KEY_NUM5: {
                int picked = 0;
                boolean accepted = false;
                byte[] chosen = new byte[33];
                for (int i = 0; i < chosen.length; ++i) {
                    chosen[i] = -1;
                }
                // On the human's turn the raised cards are collected, classified, checked card by
                // card and compared with the table. Off turn the selection is simply cleared.
                if (this.prevTurn == 0) {
                    for (int i = 0; i < this.played[0].length; ++i) {
                        this.played[0][i] = -1;
                    }
                    for (int i = 0; i < this.hands[0].length; ++i) {
                        if (this.selected[i]) {
                            chosen[picked] = this.hands[0][i];
                            ++picked;
                        }
                    }
                    // classifyHand looks only at counts, so the kind is confirmed below with rank
                    // buckets (0 ace, 1 two, 2 to 12 three to king, 13 both jokers). If matches
                    // stays 0, the kind becomes -1.
                    int kind = this.classifyHand(chosen);
                    // check that the selected cards really form the classified combination
                    int matches = 0;
                    byte[] rankCounts = new byte[14];
                    byte[][] rankCards = new byte[14][8];
                    for (int i = 0; i < chosen.length; ++i) {
                        if (chosen[i] != -1) {
                            int score;
                            if ((score = cardScore(0, chosen[i])) != 200 && score != 100) {
                                if (score == 50) {
                                    rankCards[1][rankCounts[1]] = chosen[i];
                                    ++rankCounts[1];
                                } else if (score == 25) {
                                    rankCards[0][rankCounts[0]] = chosen[i];
                                    ++rankCounts[0];
                                } else if (score >= 3 && score <= 13) {
                                    rankCards[score - 1][rankCounts[score - 1]] = chosen[i];
                                    ++rankCounts[score - 1];
                                }
                            } else {
                                rankCards[13][rankCounts[13]] = chosen[i];
                                ++rankCounts[13];
                            }
                        }
                    }
                    int[] groupSizes = new int[8];
                    for (int i = 0; i < 13; ++i) {
                        if (rankCounts[i] > 0) {
                            ++groupSizes[rankCounts[i] - 1];
                        }
                    }
                    boolean hasHigh = false;
                    switch (kind) {
                        // Joker pair: two jokers in mode 0, four joker codes in mode 1.
                        case 0:
                            if (rankCounts[13] == 2 && mode == 0) {
                                matches = 1;
                            }
                            if (rankCounts[13] == 4 && mode == 1) {
                                matches = 1;
                            }
                            break;
                        case 1:
                            for (int i = 3; i < 8; ++i) {
                                matches += groupSizes[i];
                            }
                            break;
                        // Four with two (mode 0 only): a rank held four times plus at least two
                        // more cards for each such rank.
                        case 2:
                            if (groupSizes[3] > 0 && countPresent(chosen) >= 6 * groupSizes[3]) {
                                matches = groupSizes[3];
                            }
                            if (mode == 1) {
                                matches = 0;
                            }
                            break;
                        case 3:
                            matches = groupSizes[2];
                            break;
                        case 4:
                            matches = groupSizes[1];
                            if (mode == 1 && rankCounts[13] == 2 && rankCards[13][0] == rankCards[13][1]) {
                                matches += 100;
                            }
                            break;
                        // Singles always pass this check, since matches is at least 1.
                        case 5:
                            matches = countPresent(chosen) + groupSizes[0];
                            if (rankCounts[13] <= 0 && rankCounts[1] < 2) {
                                break;
                            }
                            matches += 50;
                            break;
                        // Planes: adjacent ranks both held three times (the i += 2 skips past the
                        // pair just found), plus ace together with king. Three or more twos reject
                        // the play.
                        case 6: {
                            if (rankCounts[1] >= 3) {
                                break;
                            }
                            int planes = 0;
                            if (groupSizes[2] >= 2) {
                                for (int i = 2; i < 12; ++i) {
                                    if (rankCounts[i] == 3 && rankCounts[i + 1] == 3) {
                                        ++planes;
                                        i += 2;
                                    }
                                }
                                if (rankCounts[0] == 3 && rankCounts[12] == 3) {
                                    ++planes;
                                }
                            }
                            matches = planes;
                            break;
                        }
                        case 7:
                            if (groupSizes[2] > 0 && countPresent(chosen) >= groupSizes[2] << 2) {
                                matches = groupSizes[2];
                            }
                            if (mode == 1) {
                                matches = 0;
                            }
                            break;
                        case 8:
                            if (groupSizes[2] > 0 && groupSizes[1] >= groupSizes[2]) {
                                matches = groupSizes[2];
                            }
                            if (mode == 1 && groupSizes[2] > 0 && rankCounts[13] >= 2) {
                                ++matches;
                            }
                            break;
                        // Straights from three up to ace, with no twos or jokers. Starting ranks 3
                        // to 10 are chained with findCardOfValue, and a chain counts when it
                        // reaches ace or ends with five or more cards. For 5-6-7-8-9 the chain
                        // from 5 stops at ten with five cards and counts once.
                        case 9: {
                            if (rankCounts[1] > 0) {
                                break;
                            }
                            int straights = 0;
                            byte[] run = new byte[12];
                            int runLength = 0;
                            boolean[] used = new boolean[chosen.length];
                            for (int i = 0; i < chosen.length; ++i) {
                                if (cardValue(chosen[i]) >= 15) {
                                    hasHigh = true;
                                    break;
                                }
                            }
                            if (hasHigh) {
                                break;
                            }
                            for (int rank = 3; rank <= 10; ++rank) {
                                int index;
                                if ((index = findCardOfValue(chosen, rank, used)) != -1) {
                                    run[runLength] = (byte) index;
                                    ++runLength;
                                    int nextRank = rank + 1;
                                    while (nextRank <= 14) {
                                        int nextIndex;
                                        if ((nextIndex = findCardOfValue(chosen, nextRank, used)) != -1) {
                                            run[runLength] = (byte) nextIndex;
                                            ++runLength;
                                            if (nextRank >= 14) {
                                                for (int i = 0; i < runLength; ++i) {
                                                    used[run[i]] = true;
                                                }
                                                ++straights;
                                                runLength = 0;
                                            }
                                            ++nextRank;
                                            continue;
                                        }
                                        if (runLength >= 5) {
                                            for (int i = 0; i < runLength; ++i) {
                                                used[run[i]] = true;
                                            }
                                            ++straights;
                                        }
                                        runLength = 0;
                                        rank = nextRank + 1;
                                        break;
                                    }
                                }
                            }
                            matches = straights;
                            break;
                        }
                        // Pair runs: three ranks in a row each held at least twice, or
                        // queen-king-ace pairs.
                        case 10: {
                            if (rankCounts[1] > 0) {
                                break;
                            }
                            for (int i = 0; i < chosen.length; ++i) {
                                if (cardValue(chosen[i]) >= 15) {
                                    hasHigh = true;
                                    break;
                                }
                            }
                            if (hasHigh) {
                                break;
                            }
                            int runs = 0;
                            if (groupSizes[1] >= 3) {
                                for (int i = 2; i <= 10; ++i) {
                                    if (rankCounts[i] >= 2 && rankCounts[i + 1] >= 2 && rankCounts[i + 2] >= 2) {
                                        i += 3;
                                        ++runs;
                                    }
                                }
                                if (rankCounts[0] == 2 && rankCounts[12] == 2 && rankCounts[11] == 2) {
                                    ++runs;
                                }
                            }
                            matches = runs;
                            break;
                        }
                        // Plane with singles (mode 0): eight or more cards containing two adjacent
                        // triple ranks.
                        case 11: {
                            if (rankCounts[1] >= 3) {
                                break;
                            }
                            int planes = 0;
                            if (groupSizes[2] >= 2 && countPresent(chosen) >= 8) {
                                for (int i = 2; i < 12; ++i) {
                                    if (rankCounts[i] >= 3 && rankCounts[i + 1] >= 3) {
                                        i += 2;
                                        ++planes;
                                    }
                                }
                                if (rankCounts[0] == 3 && rankCounts[12] == 3) {
                                    ++planes;
                                }
                            }
                            matches = planes;
                            if (mode == 1) {
                                matches = 0;
                            }
                            break;
                        }
                        // Plane with pairs: two adjacent triple ranks and at least two pair ranks.
                        case 12: {
                            if (rankCounts[1] >= 3) {
                                break;
                            }
                            int planes = 0;
                            if (groupSizes[2] >= 2 && groupSizes[1] >= 2) {
                                for (int i = 2; i < 12; ++i) {
                                    if (rankCounts[i] >= 3 && rankCounts[i + 1] >= 3) {
                                        i += 2;
                                        ++planes;
                                    }
                                }
                                if (rankCounts[0] == 3 && rankCounts[12] == 3) {
                                    ++planes;
                                }
                            }
                            matches = planes;
                            break;
                        }
                        // Long pair run (classifyHand type 13): counts a chain of pair ranks from
                        // three upward whose length reaches the number of pair ranks, so every
                        // pair must be in it. 4,4,5,5,6,6,7,7 gives one run.
                        case 13: {
                            if (rankCounts[1] > 0) {
                                break;
                            }
                            for (int i = 0; i < chosen.length; ++i) {
                                if (cardValue(chosen[i]) >= 15) {
                                    hasHigh = true;
                                    break;
                                }
                            }
                            if (hasHigh) {
                                break;
                            }
                            int runs = 0;
                            int length = 0;
                            if (groupSizes[1] >= 4) {
                                for (int rank = 3; rank <= 12; ++rank) {
                                    int slot;
                                    if (rank == 14) {
                                        slot = 0;
                                    } else {
                                        slot = rank - 1;
                                    }
                                    if (rankCounts[slot] >= 2) {
                                        ++length;
                                        int nextRank = rank + 1;
                                        while (nextRank <= 14) {
                                            int nextSlot;
                                            if (nextRank == 14) {
                                                nextSlot = 0;
                                            } else {
                                                nextSlot = nextRank - 1;
                                            }
                                            if (rankCounts[nextSlot] >= 2) {
                                                ++length;
                                                if (length >= groupSizes[1]) {
                                                    ++runs;
                                                    length = 0;
                                                }
                                                ++nextRank;
                                                continue;
                                            }
                                            if (length >= groupSizes[1]) {
                                                ++runs;
                                            }
                                            length = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            matches = runs;
                            break;
                        }
                        // Types 14 and 15 do the same with triples; 15 also needs at least as many
                        // pair ranks as runs.
                        case 14: {
                            if (rankCounts[1] >= 3) {
                                break;
                            }
                            int runs = 0;
                            int length = 0;
                            if (groupSizes[2] >= 3) {
                                for (int rank = 3; rank <= 12; ++rank) {
                                    int slot;
                                    if (rank == 14) {
                                        slot = 0;
                                    } else {
                                        slot = rank - 1;
                                    }
                                    if (rankCounts[slot] >= 3) {
                                        ++length;
                                        int nextRank = rank + 1;
                                        while (nextRank <= 14) {
                                            int nextSlot;
                                            if (nextRank == 14) {
                                                nextSlot = 0;
                                            } else {
                                                nextSlot = nextRank - 1;
                                            }
                                            if (rankCounts[nextSlot] >= 3) {
                                                ++length;
                                                if (length >= groupSizes[2]) {
                                                    ++runs;
                                                    length = 0;
                                                }
                                                ++nextRank;
                                                continue;
                                            }
                                            if (length >= groupSizes[2]) {
                                                ++runs;
                                            }
                                            length = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            matches = 0 + runs;
                            break;
                        }
                        case 15: {
                            if (rankCounts[1] >= 3) {
                                break;
                            }
                            int runs = 0;
                            int length = 0;
                            if (groupSizes[2] >= 3) {
                                for (int rank = 3; rank <= 12; ++rank) {
                                    int slot;
                                    if (rank == 14) {
                                        slot = 0;
                                    } else {
                                        slot = rank - 1;
                                    }
                                    if (rankCounts[slot] >= 3) {
                                        ++length;
                                        int nextRank = rank + 1;
                                        while (nextRank <= 14) {
                                            int nextSlot;
                                            if (nextRank == 14) {
                                                nextSlot = 0;
                                            } else {
                                                nextSlot = nextRank - 1;
                                            }
                                            if (rankCounts[nextSlot] >= 3) {
                                                ++length;
                                                if (length >= groupSizes[2]) {
                                                    ++runs;
                                                    length = 0;
                                                }
                                                ++nextRank;
                                                continue;
                                            }
                                            if (length >= groupSizes[2]) {
                                                ++runs;
                                            }
                                            length = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (runs > 0 && groupSizes[1] >= runs) {
                                matches = runs;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // kind -1 means the cards form nothing, and they are not played.
                    if (matches == 0) {
                        kind = -1;
                    }
                    // A free lead takes any valid kind, and a joker pair goes over anything.
                    // Otherwise the kind and card count must match the nearest play on the table,
                    // or a bomb may go over anything but a joker pair. In both cases scoreHand
                    // must be higher.
                    if (this.othersEmpty(0)) {
                        if (kind != -1) {
                            for (int i = 0; i < picked; ++i) {
                                this.played[0][i] = chosen[i];
                                this.handHistory[0][this.handSizes[0]] = chosen[i];
                                ++this.handSizes[0];
                            }
                            accepted = true;
                        }
                    } else if (kind == 0) {
                        for (int i = 0; i < picked; ++i) {
                            this.played[0][i] = chosen[i];
                            this.handHistory[0][this.handSizes[0]] = chosen[i];
                            ++this.handSizes[0];
                        }
                        accepted = true;
                    } else {
                        int last = this.findNearbyPlayer(0);
                        int lastKind = this.classifyHand(this.played[last]);
                        // scoreHand reorders both arrays it scores, including the other seat's
                        // played cards.
                        if ((kind == lastKind && picked == countPresent(this.played[last]) || kind == 1 && lastKind != 0) && this.scoreHand(chosen, (byte) kind) > this.scoreHand(this.played[last], (byte) lastKind)) {
                            for (int i = 0; i < picked; ++i) {
                                this.played[0][i] = chosen[i];
                                this.handHistory[0][this.handSizes[0]] = chosen[i];
                                ++this.handSizes[0];
                            }
                            accepted = true;
                        }
                    }
                    // Accepted. partner is seat 1 with three seats and seat 2 with four; it is
                    // used for the game 1 lines.
                    if (accepted) {
                        int partner = 0;
                        switch (mode) {
                            case 0:
                                partner = 1;
                                break;
                            case 1:
                                partner = 2;
                                break;
                            default:
                                break;
                        }
                        // A bomb or joker pair doubles the stake, up to 999, and starts the flash.
                        if (kind == 1 || kind == 0) {
                            this.flash = true;
                            this.stake <<= 1;
                            if (this.stake >= 999) {
                                this.stake = 999;
                            }
                        }
                        this.donePlayers[0] = true;
                        // Played cards leave the hand, which is re-sorted so the gaps move to the
                        // end. The played cards are grouped so the main rank comes first, which is
                        // the card followers compare against.
                        for (int i = 0; i < this.hands[0].length; ++i) {
                            if (this.selected[i]) {
                                this.hands[0][i] = -1;
                                this.selected[i] = false;
                            }
                        }
                        this.sortCards(0, this.hands[0]);
                        this.sortCards(1, this.played[0]);
                        if (game == 1 && countPresent(this.played[partner]) != 0) {
                            if (this.dealer == partner) {
                                this.announce((byte) 5, partner, false);
                            } else if (this.dealer == 0) {
                                this.announce((byte) 6, partner, false);
                            } else {
                                this.announce((byte) 7, partner, false);
                            }
                        }
                        // Same round-end handling as in runAiTurn. Here the human has just emptied
                        // the hand, so seat 0 is the seat that went out.
                        if (this.endRound(this.prevTurn) && !this.roundLocked) {
                            this.roundLocked = true;
                            for (int i = 1; i < this.hands.length; ++i) {
                                this.sortCards(0, this.hands[i]);
                            }
                            if (this.prevTurn == this.dealer) {
                                this.dealerWon = true;
                            } else {
                                this.dealerWon = false;
                            }
                            if (this.dealerWon) {
                                if (this.dealer == 0) {
                                    if (game == 0) {
                                        this.announce((byte) 3, this.prevTurn, true);
                                    } else {
                                        this.announce((byte) 10, partner, true);
                                    }
                                    ++winCount;
                                }
                            } else if (this.dealer != 0) {
                                if (game == 0) {
                                    this.announce((byte) 3, this.dealer, false);
                                } else if (this.dealer == partner) {
                                    this.announce((byte) 8, partner, false);
                                } else {
                                    this.announce((byte) 9, partner, false);
                                }
                                ++winCount;
                            }
                            this.settleScores();
                            for (int i = 0; i < this.totals.length; ++i) {
                                this.totals[i] += this.scores[i];
                            }
                            this.roundWon = true;
                            this.gameOver = this.checkGameEnd();
                            this.idleTicks = 0;
                        } else {
                            this.roundLocked = false;
                        }
                        this.advanceTurn();
                        int remaining;
                        if ((remaining = countPresent(this.hands[0])) > 13) {
                            remaining = 13;
                        }
                        this.cursor = remaining / 2;
                        this.firstVisible = 0;
                        // Kinds 13 to 15 exist only for the human's check. They are stored as 10,
                        // 6 and 12 so computer seats answer with matching types.
                        if (kind == 13) {
                            this.lastMeld = 10;
                        } else if (kind == 14) {
                            this.lastMeld = 6;
                        } else if (kind == 15) {
                            this.lastMeld = 12;
                        } else {
                            this.lastMeld = (byte) kind;
                        }
                    } else {
                        this.clearSelection();
                    }
                } else {
                    this.clearSelection();
                }
                // Seat 0's rows are rebuilt after every confirm, because sorting moved its cards.
                this.markBlockers(0);
                break;
            }
            // Right wraps to the first card and scrolls the row by one when the cursor passes its
            // end; left wraps to the last card.
            case -4:
            case Canvas.KEY_NUM6:
                ++this.cursor;
                if (this.cursor > count - 1) {
                    this.cursor = 0;
                }
                if (this.firstVisible + perRow - 1 < this.cursor) {
                    ++this.firstVisible;
                }
                this.host.resetKeys();
                return;
            case -3:
            case Canvas.KEY_NUM4:
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = count - 1;
                }
                if (this.cursor < this.firstVisible) {
                    this.firstVisible = this.cursor;
                }
                this.host.resetKeys();
                return;
            // Down lowers, and up raises, the card under the cursor.
            case -2:
            case Canvas.KEY_NUM8:
                this.selected[this.cursor] = false;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                this.selected[this.cursor] = true;
                break;
            case Canvas.KEY_STAR:
                return;
            // Keys 1 and 3 jump a row up or down; near the end key 3 goes to the last card.
            case Canvas.KEY_NUM1:
                if (this.cursor >= perRow) {
                    this.cursor -= perRow;
                }
                this.host.resetKeys();
                return;
            case Canvas.KEY_NUM3:
                if (this.cursor < count - perRow) {
                    this.cursor += perRow;
                } else if (this.cursor <= perRow) {
                    this.cursor = count - 1;
                }
                this.host.resetKeys();
                return;
            default:
                return;
        }
        this.host.resetKeys();
    }

    // Draws the human player's hand, with the dealing animation before the game starts.
    private void drawTable(Graphics g) {
        int left = 14;
        int perRow = (this.screenWidth - 50) / 8;
        int count;
        // With more cards than fit in one row, the hand is lifted 16 px. A hand that grew by whole
        // rows since the deal is lifted 16 px more per row; Java division makes smaller growth
        // count as 0. A short row is centred by shifting 4 px, half a card spacing, per missing
        // card: 17 cards with 23 per row start at 14 + 24 = 38.
        if ((count = countPresent(this.hands[0])) > perRow) {
            this.labelPos[0][1] = this.biasY - 16;
        } else {
            this.labelPos[0][1] = this.biasY;
        }
        int top;
        if ((this.deckSize - count) / perRow << 4 <= 0) {
            top = this.labelPos[0][1] + ((this.deckSize - count) / perRow << 4);
        } else {
            top = this.labelPos[0][1];
        }
        if (count < perRow) {
            left = 14 + (perRow - count << 2);
        }
        // Before the game starts, one more card appears every fourth frame. Once dealtCount passes
        // the hand size, the game counts as started.
        if (!this.started) {
            if (this.dealtCount <= count) {
                byte[] hand = this.hands[0];
                for (int i = 0; i < this.dealtCount && this.dealtCount <= count - 1; ++i) {
                    if (i < perRow) {
                        this.drawCard(g, hand[i], left + 20 + i * 8, top + 20, false);
                    } else {
                        this.drawCard(g, hand[i], left + 20 + 8 * (i - perRow) - 4, top + 20 + 15, false);
                    }
                }
            } else {
                this.started = true;
            }
            ++this.animTick;
            if (this.animTick % 4 == 0) {
                ++this.dealtCount;
            }
        }
        if (this.dealtCount >= count || this.started) {
            byte[] hand = this.hands[0];
            int index = 0;
            // Each line holds perRow cards. Odd lines are shifted 4 px left, and raised cards are
            // drawn 8 px higher with the raised sprite.
            for (int line = 0; line <= count / perRow; ++line) {
                for (int column = 0; column < perRow && index <= count - 1; ++index, ++column) {
                    int lift;
                    boolean raised;
                    if (this.selected[index]) {
                        lift = -8;
                        raised = true;
                    } else {
                        lift = 0;
                        raised = false;
                    }
                    if (line % 2 == 0) {
                        this.drawCard(g, hand[index], left + 20 + column * 8, top + 10 + lift + line * 25, raised);
                    } else {
                        this.drawCard(g, hand[index], left + 20 + column * 8 - 4, top + 10 + lift + line * 25, raised);
                    }
                }
            }
        }
        switch (mode) {
            case 0:
            case 1: {
                int dx;
                int dy;
                if (this.cursor < perRow) {
                    dx = 15;
                    dy = -20;
                } else {
                    dx = 12;
                    dy = -10;
                }
                // The cursor marker shows only while the human can play.
                if (state == 3 && !this.roundLocked && this.started) {
                    this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][7]][0], left + dx + (this.cursor % perRow << 3),
                            top + dy + this.cursor / perRow * 15, this.host.frameCounter / 3, -1, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Index of the first unused card of the given rank (ace 14, two 2), or -1 when there is none.
     */
    private static int findCardOfValue(byte[] cards, int rank, boolean[] used) {
        int suitEnd = 0;
        int rankOfCard = 0;
        for (int i = 0; i < cards.length; ++i) {
            if (cards[i] != -1 && !used[i]) {
                byte card;
                if ((card = cards[i]) <= 12) {
                    suitEnd = 12;
                } else if (card <= 25) {
                    suitEnd = 25;
                } else if (card <= 38) {
                    suitEnd = 38;
                } else if (card <= 51) {
                    suitEnd = 51;
                } else if (card <= 52) {
                    suitEnd = 52;
                } else if (card <= 53) {
                    suitEnd = 53;
                }
                if (suitEnd != 53 && suitEnd != 52 && (rankOfCard = card - suitEnd + 13) == 1) {
                    rankOfCard = 14;
                }
                if (rankOfCard == rank) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Sum of cardScore over every slot; empty slots add 0.
     */
    private int sumValues(byte[] cards) {
        int sum = 0;
        for (int i = 0; i < cards.length; ++i) {
            sum += cardScore(0, cards[i]);
        }
        return sum;
    }

    /**
     * Comparison number for cards of the given kind; a higher number beats a lower one. Bombs
     * count 10000 per card plus the top score, so five threes (50003) beat four fives (40005).
     * Four-with-two and triple combos weigh the main rank by 200 and add one kicker. Plane combos
     * weigh it by 200 and add the sum. The rest use the plain sum: pair of kings 26 is under pair
     * of aces 50.
     */
    private int scoreHand(byte[] cards, byte kind) {
        int score = 0;
        switch (kind) {
            case 1:
                this.sortCards(0, cards);
                score = countPresent(cards) * 10000 + cardScore(0, cards[0]);
                break;
            case 2:
                this.sortCards(1, cards);
                score = cardScore(0, cards[0]) * 200 + cardScore(0, cards[4]);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 13:
            case 14:
                score = this.sumValues(cards);
                break;
            case 7:
            case 8:
                this.sortCards(1, cards);
                score = cardScore(0, cards[0]) * 200 + cardScore(0, cards[3]);
                break;
            case 11:
            case 12:
                this.sortCards(1, cards);
                score = cardScore(0, cards[0]) * 200 + this.sumValues(cards);
                break;
            default:
                break;
        }
        return score;
    }

    /**
     * Lowers every card of the human's hand.
     */
    void clearSelection() {
        for (int i = 0; i < this.selected.length; ++i) {
            this.selected[i] = false;
        }
    }

    // Combination type of the given cards, or -1 if they form none.
    private int classifyHand(byte[] cards) {
        int result = -1;
        int count = 0;
        // Tallies up to 12 distinct scores in order of first appearance, with counts holding the
        // copies of each. The tests below go from long forms to short. Several of them only check
        // counts and leave rank order to handleCursor.
        int[] scores = new int[12];
        int[] counts = new int[12];
        for (int i = 0; i < 12; ++i) {
            scores[i] = -1;
            counts[i] = 0;
        }
        boolean notTriples = false;
        for (int i = 0; i < cards.length; ++i) {
            if (cards[i] != -1) {
                ++count;
                for (int j = 0; j < scores.length; ++j) {
                    if (scores[j] == cardScore(0, cards[i])) {
                        ++counts[j];
                        break;
                    }
                    if (scores[j] == -1) {
                        ++counts[j];
                        scores[j] = cardScore(0, cards[i]);
                        break;
                    }
                }
            }
        }
        // Fifteen or more cards in fives, whose first distinct score has three or two copies, are
        // a long plane with pairs (15).
        if (count >= 15 && count % 5 == 0 && (counts[0] == 3 || counts[0] == 2)) {
            return 15;
        }
        // In mode 0, twelve or more cards in fours are a plane with singles when triples equal
        // singles, and -1 otherwise, returned at once.
        if (count >= 12 && count % 4 == 0 && mode == 0) {
            int triples = 0;
            int singles = 0;
            for (int i = 0; i < counts.length; ++i) {
                if (counts[i] == 3) {
                    ++triples;
                }
            }
            for (int i = 0; i < counts.length; ++i) {
                if (counts[i] == 1) {
                    ++singles;
                }
            }
            if (triples == singles) {
                result = 11;
            }
            return result;
        }
        // Nine or more cards that are all triples give 14, eight or more that are all pairs give
        // 13, and five or more that are all different give a straight (9).
        if (count >= 9 && count % 3 == 0) {
            for (int i = 0; i < scores.length; ++i) {
                if (counts[i] != 3 && counts[i] > 0) {
                    notTriples = true;
                }
            }
            if (!notTriples) {
                return 14;
            }
        }
        boolean notPairs = false;
        if (count >= 8 && count % 2 == 0) {
            for (int i = 0; i < scores.length; ++i) {
                if (counts[i] != 2 && counts[i] > 0) {
                    notPairs = true;
                }
            }
            if (!notPairs) {
                return 13;
            }
        }
        boolean repeated = false;
        if (count >= 5) {
            for (int i = 0; i < scores.length; ++i) {
                if (counts[i] > 1) {
                    repeated = true;
                }
            }
            if (!repeated) {
                return 9;
            }
        }
        // Four or more cards of one score are a bomb. In mode 1, four cards of the two joker
        // scores, two of each, are a joker pair.
        if (count >= 4) {
            if (counts[0] == count) {
                return 1;
            }
            if (count == 4 && (counts[0] == 2 || counts[1] == 2)
                    && (scores[0] == 100 && scores[1] == 200 || scores[0] == 200 && scores[1] == 100)) {
                return 0;
            }
        }
        if (count == 1) {
            result = 5;
        } else if (count == 2) {
            // Two cards are an equal pair. In mode 0, any two cards starting with a joker count as
            // a joker pair, and handleCursor then checks both are jokers. In mode 1, two equal
            // jokers make a pair.
            if (scores[0] != 200 && scores[0] != 100) {
                if (counts[0] == 2) {
                    result = 4;
                }
            } else if (mode == 0) {
                result = 0;
            } else if (mode == 1 && counts[0] == 2) {
                result = 4;
            }
        } else if (count == 3) {
            if (counts[0] == 3) {
                result = 3;
            }
        } else {
            // Four cards containing a triple are a triple plus single (7); for example 7,7,7,9
            // gives counts 3 and 1.
            if (count == 4) {
                for (int i = 0; i < scores.length; ++i) {
                    if (counts[i] == 3) {
                        return 7;
                    }
                    if (counts[i] == 4) {
                        if (scores[i] != 200 && scores[i] != 100) {
                            return 1;
                        }
                        return 0;
                    }
                }
                return result;
            }
            // Five cards made of a triple and a pair give 8.
            if (count == 5) {
                for (int i = 0; i < scores.length - 1; ++i) {
                    if (counts[i] == 3 && counts[i + 1] == 2 || counts[i] == 2 && counts[i + 1] == 3) {
                        return 8;
                    }
                }
                return result;
            }
            // Six cards give four plus two (2), two triples (6) or pairs (10); the first count of
            // 4 or 3 met decides.
            if (count == 6) {
                for (int i = 0; i < scores.length; ++i) {
                    if (counts[i] == 4) {
                        return 2;
                    }
                    if (counts[i] == 3) {
                        return 6;
                    }
                    if (counts[i] == 2) {
                        result = 10;
                    }
                }
                return result;
            }
            // Eight and ten cards default to plane with singles and plane with pairs; handleCursor
            // then confirms the ranks.
            if (count == 8) {
                result = 11;
            } else if (count == 10) {
                result = 12;
            }
        }
        return result;
    }

    /**
     * Hands the turn to the next seat. The incoming seat's played cards and pass flag are cleared,
     * which lets a seat lead again once the others have passed and its own play has left the
     * table. While the round is open, one claim slot is taken per turn.
     */
    private void advanceTurn() {
        this.waitCounter = 0;
        if (!this.roundLocked) {
            for (int slot = this.claimCount; slot < 10; ++slot) {
                if (!this.pileClaimed[slot]) {
                    this.pileClaimed[slot] = true;
                    this.claimRank[slot] = 1;
                    this.claimOwner[slot] = 0;
                    ++this.claimCount;
                    break;
                }
            }
        }
        ++this.prevTurn;
        switch (mode) {
            case 0:
                if (this.prevTurn > 2) {
                    this.prevTurn = 0;
                }
                for (int i = 0; i < this.played[this.prevTurn].length; ++i) {
                    this.played[this.prevTurn][i] = -1;
                }
                this.donePlayers[this.prevTurn] = false;
                break;
            case 1:
                if (this.prevTurn > 3) {
                    this.prevTurn = 0;
                }
                for (int i = 0; i < this.played[this.prevTurn].length; ++i) {
                    this.played[this.prevTurn][i] = -1;
                }
                this.donePlayers[this.prevTurn] = false;
                break;
            default:
                break;
        }
        // Reaching seat 0 marks that a full circle has passed.
        if (this.prevTurn == 0) {
            this.roundDone = true;
        }
    }

    /**
     * Draws one card: the base sprite, then the rank (code % 13) and suit sprites offset to the
     * top left. Codes 13-25 and 39-51 take their rank from a second sheet. Jokers use base frame 2
     * (code 52) or 1 (code 53). Raised cards use the alternate sheets, shifted right. Negative
     * codes draw nothing.
     */
    private void drawCard(Graphics g, int card, int x, int y, boolean raised) {
        if (card < 0) {
            return;
        }
        int suitEnd = 0;
        if (card <= 12) {
            suitEnd = 12;
        } else if (card <= 25) {
            suitEnd = 25;
        } else if (card <= 38) {
            suitEnd = 38;
        } else if (card <= 51) {
            suitEnd = 51;
        } else if (card <= 52) {
            suitEnd = 52;
        } else if (card <= 53) {
            suitEnd = 53;
        }
        int rank = card % 13;
        if (!raised) {
            this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][2]][0], x, y, 0, 3, null);
        } else {
            this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][9]][0], x + 4, y, 0, 3, null);
        }
        if (suitEnd != 53 && suitEnd != 52) {
            if (suitEnd != 25 && suitEnd != 51) {
                if (!raised) {
                    this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][4]][0], x - 5, y - 9, 0, rank, null);
                } else {
                    this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][11]][0], x - 5 + 1, y - 9 - 2, 0, rank, null);
                }
            } else if (!raised) {
                this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][3]][0], x - 5, y - 9, 0, rank, null);
            } else {
                this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][10]][0], x - 5 + 1, y - 9 - 2, 0, rank, null);
            }
            int suit = 0;
            switch (suitEnd) {
                case 12:
                    suit = 0;
                    break;
                case 25:
                    suit = 1;
                    break;
                case 38:
                    suit = 2;
                    break;
                case 51:
                    suit = 3;
                    break;
                default:
                    break;
            }
            if (!raised) {
                this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][1]][0], x - 5, y - 9 + 8, 0, suit, null);
                return;
            }
            this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][8]][0], x - 5 + 1, y - 9 + 8, 0, suit, null);
            return;
        }
        if (suitEnd == 52) {
            if (!raised) {
                this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][2]][0], x, y, 0, 2, null);
                return;
            }
            this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][9]][0], x + 2, y, 0, 2, null);
            return;
        }
        if (!raised) {
            this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][2]][0], x, y, 0, 1, null);
            return;
        }
        this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][9]][0], x + 2, y, 0, 1, null);
    }

    /**
     * Draws each seat's played cards, up to 8 per line, aligned to the seat's side of the table. A
     * seat that has acted without cards on the table shows a pass marker.
     */
    private void drawHands(Graphics g) {
        int align = 0;
        for (int i = 0; i < this.hands.length; ++i) {
            int count = countPresent(this.played[i]);
            switch (i) {
                case 0:
                    align = Graphics.TOP | Graphics.HCENTER;
                    break;
                case 1:
                    align = Graphics.TOP | Graphics.LEFT;
                    break;
                case 2:
                    if (this.hands.length == 4) {
                        align = Graphics.TOP | Graphics.HCENTER;
                        break;
                    }
                    align = Graphics.TOP | Graphics.RIGHT;
                    break;
                case 3:
                    align = Graphics.TOP | Graphics.RIGHT;
                    break;
                default:
                    break;
            }
            if (count != 0) {
                this.drawAligned(g, this.played[i], count, this.discardPos[i][0], this.discardPos[i][1], 8, align);
            } else if ((mode == 0 || mode == 1) && this.donePlayers[i]) {
                this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][6]][0], this.discardPos[i][0], this.discardPos[i][1], 0, 8, null);
            }
        }
    }

    /**
     * Draws the human's hand and, for each computer seat, its remaining card count next to its
     * avatar.
     */
    private void drawScores(Graphics g) {
        this.drawTable(g);
        for (int i = 1; i < this.hands.length; ++i) {
            int count = countPresent(this.hands[i]);
            if (mode == 0) {
                this.host.drawNumber(g, this.host.gameLogic.iconSheet, new StringBuffer().append(count).toString(), this.labelPos[i][0] + 20, this.labelPos[i][1] + 40, 0, 8, false);
                this.host.drawFrames(g, this.host.gameLogic.iconSheet, this.labelPos[i][0] + 24, this.labelPos[i][1] + 40, 0, 10);
            } else {
                this.host.drawNumber(g, this.host.gameLogic.iconSheet, new StringBuffer().append(count).toString(), this.labelPos[i][0] + 10, this.labelPos[i][1] + 40, 0, 8, false);
                this.host.drawFrames(g, this.host.gameLogic.iconSheet, this.labelPos[i][0] + 14, this.labelPos[i][1] + 40, 0, 10);
            }
        }
    }

    /**
     * Draws the stake and multiplier, then the bottom cards: three spread 33 px apart in mode 0,
     * eight 12 px apart in mode 1.
     */
    private void drawStatus(Graphics g) {
        this.host.drawNumber(g, this.host.gameLogic.scoreFont, new StringBuffer(String.valueOf(Math.abs(this.stake))).toString(), 55, 19, 0, 9, true);
        this.host.drawNumber(g, this.host.gameLogic.scoreFont, new StringBuffer(String.valueOf(this.multiplier)).toString(), 105, 19, 0, 9, true);
        int x = this.screenWidth - 90;
        switch (mode) {
            case 0:
                for (int i = 0; i < 3; ++i) {
                    this.drawCard(g, this.deck[i], x + 7 + i * 33, 20, false);
                }
                return;
            case 1:
                for (int i = 0; i < 8; ++i) {
                    this.drawCard(g, this.deck[i], x + i * 12, 20, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame: avatars and table, then phase-specific parts (hand, bid marks, bottom
     * cards, played cards, end dialogs). After that come the flash, the dealer marker, the turn
     * icon, revealed hands after a round and the bid chooser, with the announcement bubble last.
     * The flash animation also advances here, one frame per four host frames.
     */
    final void render(Graphics g) {
        // Avatar i is drawn at seat i's anchor, so sessionBytes may not be longer than the seat
        // count.
        for (int i = 1; i < this.host.sessionBytes.length; ++i) {
            this.host.drawFrames(g, this.host.gameLogic.avatars, this.labelPos[i][0], this.labelPos[i][1], this.host.sessionBytes[i], -1);
        }
        this.host.drawFrames(g, this.host.gameLogic.tableBackground, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0, -1);
        switch (mode) {
            case 0:
                switch (state) {
                    case 0:
                        if (this.initDone) {
                            this.drawTable(g);
                            this.drawPileMarks(g);
                        }
                        break;
                    case 1:
                        this.drawPileMarks(g);
                        this.drawScores(g);
                        break;
                    case 2:
                        this.drawStatus(g);
                        this.drawPileMarks(g);
                        this.drawScores(g);
                        break;
                    case 3:
                        this.drawHands(g);
                        this.drawStatus(g);
                        this.drawScores(g);
                        break;
                    case 9:
                        this.host.drawDialog(g, GameScreen.screenWidth / 2 - 50, GameScreen.screenHeight / 2 - 30, 100, 60, 4, 1998800, (byte) 1, true, null);
                        break;
                    case 10:
                        this.host.drawDialog(g, GameScreen.screenWidth / 2 - 50, GameScreen.screenHeight / 2 - 30, 100, 60, 8, 1998800, (byte) 1, true, null);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (state) {
                    case 0:
                        if (this.initDone) {
                            this.drawTable(g);
                            this.drawPileMarks(g);
                        }
                        break;
                    case 1:
                        // Four-seat bidding shows the eight bottom cards face down.
                        for (int i = 0; i < 8; ++i) {
                            this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][2]][0], this.screenWidth - 90 + i * 12, 20, 0, 0, null);
                        }
                        this.drawScores(g);
                        break;
                    case 2:
                        this.drawStatus(g);
                        this.drawPileMarks(g);
                        this.drawScores(g);
                        break;
                    case 3:
                        this.drawHands(g);
                        this.drawStatus(g);
                        this.drawScores(g);
                        break;
                    case 10:
                        this.host.drawDialog(g, GameScreen.screenWidth / 2 - 50, GameScreen.screenHeight / 2 - 30, 100, 60, 8, 1998800, (byte) 1, true, null);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (this.flash) {
            this.host.drawFrames(g, this.host.gameLogic.flashEffect, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, this.flashFrame, -1);
        }
        if (this.host.frameCounter % 4 == 0 && this.flash) {
            ++this.flashFrame;
            if (this.flashFrame > 5) {
                this.flash = false;
                this.flashFrame = 0;
            }
        }
        // The dealer marker and the turn icon appear outside the deal and end phases. The dealer
        // marker also waits until bidding is over, skipping states 1 and 2.
        if (state != 0 && state != 8 && state != 10) {
            for (int i = 0; i < this.hands.length; ++i) {
                switch (mode) {
                    case 0: {
                        int x = 0;
                        int y = 0;
                        if (i == this.dealer && state != 1 && state != 2) {
                            switch (i) {
                                case 0:
                                    x = GameScreen.screenWidth / 2 - 60;
                                    y = GameScreen.screenHeight - 10;
                                    break;
                                case 1:
                                    x = this.labelPos[i][0] - 10;
                                    y = this.labelPos[i][1] + 38;
                                    break;
                                case 2:
                                    x = this.labelPos[i][0] - 10;
                                    y = this.labelPos[i][1] + 38;
                                    break;
                                default:
                                    break;
                            }
                            if (this.started) {
                                this.drawSpinner(g, x, y);
                            }
                        }
                        break;
                    }
                    case 1: {
                        int x = 0;
                        int y = 0;
                        if (i == this.dealer && state != 1 && state != 2) {
                            switch (i) {
                                case 0:
                                    x = GameScreen.screenWidth / 2 - 60;
                                    y = GameScreen.screenHeight - 10;
                                    break;
                                case 1:
                                    x = this.labelPos[i][0] - 20;
                                    y = this.labelPos[i][1] + 38;
                                    break;
                                case 2:
                                    x = this.labelPos[i][0] - 20;
                                    y = this.labelPos[i][1] + 38;
                                    break;
                                case 3:
                                    x = this.labelPos[i][0] - 20;
                                    y = this.labelPos[i][1] + 38;
                                    break;
                                default:
                                    break;
                            }
                            if (this.started) {
                                this.drawSpinner(g, x, y);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // When seat 0 is in turn the icon shows frame 0; other seats show their session byte
            // plus 1.
            byte face = this.host.sessionBytes[this.prevTurn];
            if (this.prevTurn != 0) {
                this.host.drawFrames(g, this.host.gameLogic.playerIcons, 19, 20, 0, face + 1);
            } else {
                this.host.drawFrames(g, this.host.gameLogic.playerIcons, 19, 20, 0, 0);
            }
        }
        if (this.roundLocked && state == 3) {
            // reveal the other players' remaining cards
            for (int i = 1; i < this.hands.length; ++i) {
                int count;
                if ((count = countPresent(this.hands[i])) != 0 && this.roundLocked) {
                    if (mode == 0) {
                        if (i == 1) {
                            this.drawHandRow(g, this.hands[i], this.labelPos[i][0], this.labelPos[i][1]);
                        } else {
                            this.drawHandRow(g, this.hands[i], this.labelPos[i][0] - 10, this.labelPos[i][1]);
                        }
                    } else if (i == 2) {
                        this.drawAligned(g, this.hands[i], count, this.labelPos[i][0], this.labelPos[i][1], 10, Graphics.TOP | Graphics.HCENTER);
                    } else if (i == 1) {
                        this.drawHandRow(g, this.hands[i], this.labelPos[i][0], this.labelPos[i][1]);
                    } else {
                        this.drawHandRow(g, this.hands[i], this.labelPos[i][0] - 10, this.labelPos[i][1]);
                    }
                }
            }
        }
        // The clip is reset to the whole screen before the overlays.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.subMenuOpen) {
            int x = GameScreen.screenWidth / 2 - 47;
            int y = (this.screenHeight >> 1) + 40;
            switch (this.subMenuPage) {
                case 0:
                    // Four bid options 32 px apart; the selected one has the highlighted
                    // background, and each shows its label frame i+2.
                    for (int i = 0; i < 4; ++i) {
                        if (i == this.subMenuSel) {
                            this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][6]][0], x + (i << 5), y, 0, 1, null);
                        } else {
                            this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][6]][0], x + (i << 5), y, 0, 0, null);
                        }
                        this.host.drawSprite(g, this.host.mapCells[this.host.gameLogic.spriteIds[1][6]][0], x + (i << 5), y, 0, i + 2, null);
                    }
                    break;
                default:
                    break;
            }
        }
        if (this.menuOpen) {
            this.host.drawFrames(g, this.host.gameLogic.speechBubble, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + 20, 1, this.menuSel);
            this.host.drawFrames(g, this.host.gameLogic.speechBubble, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + 20, 0, -1);
            for (int i = 0; i < this.announceLines.length; ++i) {
                GameScreen.drawShadowText(this.announceLines[i], GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + 2 + i * this.host.lineHeight, g, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
            }
            return;
        }
    }

    /**
     * True when the given seat has no cards left (modes 0 and 1). Other modes need every hand to
     * be empty.
     */
    private boolean endRound(int player) {
        if (mode != 0 && mode != 1) {
            for (int i = 0; i < this.hands.length; ++i) {
                if (countPresent(this.hands[i]) > 0) {
                    return false;
                }
            }
            return true;
        }
        if (countPresent(this.hands[player]) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows a speech line. When random is true, a computer seat is picked from 1 to mode+2, so 1-2
     * for three seats and 1-3 for four. In game 1 the line comes from the shared row 0, with a
     * bubble frame by mode. Otherwise it comes from the speaker's row with bubble frame speaker-1,
     * moved from 1 to 2 for seat 2 in mode 0.
     */
    private void announce(byte line, int speaker, boolean random) {
        this.menuOpen = true;
        if (random) {
            speaker = this.rng.nextInt(mode + 2) + 1;
        }
        if (game == 1) {
            this.announceLines = this.host.wrapText(this.labelTable[0][line], this.textWidth);
            if (mode == 0) {
                this.menuSel = 0;
                return;
            }
            if (mode == 1) {
                this.menuSel = 1;
                return;
            }
        } else {
            this.announceLines = this.host.wrapText(this.labelTable[speaker][line], this.textWidth);
            this.menuSel = speaker - 1;
            if (mode == 0 && this.menuSel == 1) {
                ++this.menuSel;
            }
        }
    }

    // Turn of a computer player, after a short delay.
    private void runAiTurn() {
        // On the human's turn this only counts ticks. At tick 30 with a free lead, the other
        // seats' pass flags are cleared so their markers disappear.
        if (this.prevTurn == 0) {
            ++this.waitCounter;
            if (this.waitCounter == 30 && this.othersEmpty(this.prevTurn)) {
                for (int i = 0; i < this.hands.length; ++i) {
                    if (i != this.prevTurn) {
                        this.donePlayers[i] = false;
                    }
                }
                return;
            }
        } else {
            ++this.waitCounter;
            if (this.waitCounter == 30 && this.othersEmpty(this.prevTurn)) {
                for (int i = 0; i < this.hands.length; ++i) {
                    if (i != this.prevTurn) {
                        this.donePlayers[i] = false;
                    }
                }
            }
            // After 30 ticks a computer seat decides: it leads when nobody else has cards down,
            // and follows otherwise.
            if (this.waitCounter > 30) {
                byte player = this.prevTurn;
                decide:
                {
                    if (this.othersEmpty(player)) {
                        // free lead
                        int meld = -1;
                        // The lead order depends on rows left. With over three rows, or with a
                        // bomb row, it uses attackOrder, which starts with low singles. With
                        // exactly three rows and no bomb it uses fallbackOrder, which starts with
                        // planes. Otherwise it uses defendOrder, which starts with the strongest
                        // types.
                        if (this.pileTally[player][19] > 3) {
                            for (int i = 0; i < this.attackOrder.length && (meld = this.pickPlayCard(player, this.attackOrder[i])) <= -1; ++i) {
                            }
                        } else if (this.pileTally[player][19] == 3 && this.pileTally[player][1] == 0) {
                            for (int i = 0; i < this.fallbackOrder.length && (meld = this.pickPlayCard(player, this.fallbackOrder[i])) <= -1; ++i) {
                            }
                        } else if (this.pileTally[player][1] > 0) {
                            for (int i = 0; i < this.attackOrder.length && (meld = this.pickPlayCard(player, this.attackOrder[i])) <= -1; ++i) {
                            }
                        } else {
                            for (int i = 0; i < this.defendOrder.length && (meld = this.pickPlayCard(player, this.defendOrder[i])) <= -1; ++i) {
                            }
                        }
                        // If every type was held back, the first row found in attackOrder order is
                        // played anyway, so the seat still leads.
                        if (meld == -1) {
                            for (int i = 0; i < this.attackOrder.length; ++i) {
                                int found;
                                if ((found = this.findCard(player, this.attackOrder[i], 0)) > -1) {
                                    this.selectMeld(player, found);
                                    break;
                                }
                            }
                        }
                    } else {
                        int last = this.findNearbyPlayer(player);
                        // A joker pair on the table (type 0) is never answered: the seat passes.
                        if (this.lastMeld != 0) {
                            int next = nextPlayer(player);
                            boolean lastIsDealer = false;
                            if (last == this.dealer) {
                                lastIsDealer = true;
                            }
                            // Just before the dealer, the seat passes when the seat that played is
                            // a non-dealer under six cards, or holds at most three rows. Otherwise
                            // it tries hard to beat. Failing that, it bombs the dealer's play
                            // unless that was a bomb. Against a non-dealer, it passes on a bomb, a
                            // high play, or a dealer with four or more rows, while it has over two
                            // rows; otherwise it bombs.
                            if (next == this.dealer) {
                                if (!lastIsDealer && countPresent(this.hands[last]) < 6 || this.pileTally[last][19] <= 3) {
                                    this.clearHand(player);
                                } else if (!this.tryAction(player, this.lastMeld, this.played[last], true)) {
                                    if (lastIsDealer && this.lastMeld != 1) {
                                        if (!this.tryPlay(player)) {
                                            this.clearHand(player);
                                        }
                                    } else if ((this.lastMeld == 1 || !this.meetsThreshold(last) || this.pileTally[next][19] >= 4)
                                            && (this.pileTally[player][19] > 2 || this.lastMeld == 1)) {
                                        this.clearHand(player);
                                    } else if (!this.tryPlay(player)) {
                                        this.clearHand(player);
                                    }
                                }
                            } else if (last == this.dealer) {
                                // Right after the dealer, the seat tries to beat without force.
                                // Failing that, it passes on a bomb, and it bombs only when the
                                // dealer is under six cards or at most four rows.
                                if (!this.tryAction(player, this.lastMeld, this.played[last], false)) {
                                    if (this.lastMeld == 1) {
                                        this.clearHand(player);
                                    } else if ((countPresent(this.hands[last]) < 6 || this.pileTally[last][19] <= 4) && !this.tryPlay(player)) {
                                        this.clearHand(player);
                                    }
                                }
                            } else if (player == this.dealer) {
                                // The dealer itself tries hard. Failing that, it passes on a bomb.
                                // It holds its bombs while it has over five rows and no other seat
                                // is at four rows or fewer; break decide leaves played empty, as
                                // advanceTurn cleared it. Otherwise it bombs.
                                if (!this.tryAction(player, this.lastMeld, this.played[last], true)) {
                                    if (this.lastMeld == 1) {
                                        this.clearHand(player);
                                    } else {
                                        if (this.pileTally[player][1] <= 3 && this.pileTally[player][19] > 5) {
                                            boolean anyLow = false;
                                            for (int i = 0; i < this.hands.length; ++i) {
                                                if (i != this.dealer && this.pileTally[i][19] <= 4) {
                                                    anyLow = true;
                                                    break;
                                                }
                                            }
                                            if (!anyLow) {
                                                break decide;
                                            }
                                        }
                                        if (!this.tryPlay(player)) {
                                            this.clearHand(player);
                                        }
                                    }
                                }
                            } else if (this.lastMeld == 1 || countPresent(this.played[last]) > 10
                                    || this.pileTally[last][19] <= 3 && this.pileTally[player][19] >= 5
                                    || countPresent(this.hands[last]) <= 2) {
                                // Any other follower passes on a bomb, on a play of over ten
                                // cards, or when the player ahead holds two cards or fewer. It
                                // also passes when the player ahead is at three rows or fewer
                                // while this seat has five or more. Otherwise it answers only
                                // plays within meetsThreshold.
                                this.clearHand(player);
                            } else if (!this.meetsThreshold(last) || !this.tryAction(player, this.lastMeld, this.played[last], false)) {
                                this.clearHand(player);
                            }
                        } else {
                            this.clearHand(player);
                        }
                    }
                }
                // The turn's play is settled: tallies are recounted and the seat is marked as
                // having acted. A bomb or joker pair plays its sound and doubles the stake, which
                // starts from at least 1.
                this.pileTally[player] = null;
                this.pileTally[player] = new byte[20];
                this.recountTallies(player);
                this.donePlayers[this.prevTurn] = true;
                int partner = 0;
                switch (mode) {
                    case 0:
                        partner = 1;
                        break;
                    case 1:
                        partner = 2;
                        break;
                    default:
                        break;
                }
                switch (mode) {
                    case 0:
                    case 1: {
                        int kind;
                        if ((kind = this.classifyHand(this.played[this.prevTurn])) != 1 && kind != 0) {
                            break;
                        }
                        if (kind == 1) {
                            this.host.soundPlayer.play(1, 2);
                        } else {
                            this.host.soundPlayer.play(1, 3);
                        }
                        if (this.stake <= 0) {
                            this.stake = 1;
                        }
                        this.stake <<= 1;
                        if (this.stake >= 999) {
                            this.stake = 999;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Round end: the revealed hands are sorted and the dealer's side wins or loses.
                // The matching line is announced and the win or loss counter updated. Scores are
                // then settled into totals and the game-end check runs; nothing else happens this
                // turn.
                if (this.endRound(this.prevTurn) && !this.roundLocked) {
                    this.roundLocked = true;
                    for (int i = 1; i < this.hands.length; ++i) {
                        this.sortCards(0, this.hands[i]);
                    }
                    if (this.prevTurn == this.dealer) {
                        this.dealerWon = true;
                    } else {
                        this.dealerWon = false;
                    }
                    if (this.dealerWon) {
                        if (this.dealer == 0) {
                            if (game == 0) {
                                this.announce((byte) 3, this.prevTurn, true);
                            } else {
                                this.announce((byte) 10, partner, true);
                            }
                            ++winCount;
                        } else {
                            if (game == 0) {
                                this.announce((byte) 4, this.dealer, false);
                            } else if (this.dealer == partner) {
                                this.announce((byte) 11, partner, false);
                            } else {
                                this.announce((byte) 12, partner, false);
                            }
                            ++loseCount;
                        }
                    } else if (this.dealer != 0) {
                        if (game == 0) {
                            this.announce((byte) 3, this.dealer, false);
                        } else if (this.dealer == partner) {
                            this.announce((byte) 8, partner, false);
                        } else {
                            this.announce((byte) 9, partner, false);
                        }
                        ++winCount;
                    } else {
                        if (game == 0) {
                            this.announce((byte) 4, this.prevTurn, true);
                        } else {
                            this.announce((byte) 13, partner, true);
                        }
                        ++loseCount;
                    }
                    this.settleScores();
                    for (int i = 0; i < this.totals.length; ++i) {
                        this.totals[i] += this.scores[i];
                    }
                    this.gameOver = this.checkGameEnd();
                    this.roundWon = true;
                    this.idleTicks = 0;
                    return;
                }
                // Otherwise the seat comments on its play or pass (every seat in game 0, only the
                // partner in game 1), and the turn moves on.
                if (game == 0 || game == 1 && this.prevTurn == partner) {
                    if (countPresent(this.played[this.prevTurn]) != 0) {
                        this.announce((byte) 0, this.prevTurn, false);
                    } else {
                        this.announce((byte) 1, this.prevTurn, false);
                        this.host.soundPlayer.play(1, 1);
                    }
                }
                this.roundLocked = false;
                this.advanceTurn();
                this.waitCounter = 0;
            }
        }
    }

    // The game ends when any total drops to zero; in story mode a win unlocks the next level.
    private boolean checkGameEnd() {
        int partner = 0;
        switch (mode) {
            case 0:
                partner = 1;
                break;
            case 1:
                partner = 2;
                break;
            default:
                break;
        }
        for (int i = 0; i < this.totals.length; ++i) {
            if (this.totals[i] <= 0) {
                if (game == 1) {
                    if (this.totals[partner] <= 0 || this.totals[partner] <= this.totals[0]) {
                        if (this.host.slotLevel[this.host.currentIndex] < 3) {
                            this.host.slotState[this.host.currentIndex][this.host.slotLevel[this.host.currentIndex]] = 1;
                        }
                        if (this.host.slotLevel[this.host.currentIndex] <= 3) {
                            this.announce((byte) (14 + this.host.slotLevel[this.host.currentIndex]), partner, false);
                            ++this.host.slotLevel[this.host.currentIndex];
                        }
                    }
                }
                // Any finished game is saved as a full record.
                saveRequested = 1;
                this.saveGame();
                return true;
            }
        }
        return false;
    }

    /**
     * Zero-sum settlement of one round. amount = multiplier * (seats - 1) * stake goes to or from
     * the dealer, and each other seat pays or receives amount / (seats - 1). With three seats,
     * multiplier 3 and stake 2, amount is 12: a winning dealer gets 12 and the two others lose 6
     * each. Scores are added to, so they must be zero at the start of the round for totals to gain
     * only this round.
     */
    private void settleScores() {
        int amount = this.multiplier * (this.hands.length - 1) * this.stake;
        for (int i = 0; i < this.hands.length; ++i) {
            if (this.dealerWon) {
                if (i == this.dealer) {
                    this.scores[i] += amount;
                } else {
                    this.scores[i] -= amount / (this.hands.length - 1);
                }
            } else if (i == this.dealer) {
                this.scores[i] -= amount;
            } else {
                this.scores[i] += amount / (this.hands.length - 1);
            }
        }
    }
}
