/*
 * Checks the card rules by building CardGame tables straight on the running screen and feeding
 * them keys through handleKey, with reflection to read and set private fields. The game is first
 * seated at a free table and then hidden behind a Form, so it waits in state 16 while the tests
 * change the static mode, game and state. table builds a three-player play stage, fire plays the
 * human lead, answer lets seat 1 reply, and card, cards and sorted turn ranks into byte codes that
 * compare as sorted arrays.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the table rests on, played on a CardGame of the running game while the game itself is paused.
public class RulesTest {
    @BeforeClass
    public static void pauseAtTheTable() throws Exception {
        freeTable(0);
        Display.getDisplay(CatMID.instance).setCurrent(new Form("pause"));
        waitState(16);
    }

    // card code of a value (3..13, 14 ace, 15 two) in a suit (0..3)
    private static byte card(int value, int suit) {
        // Ace and two take indexes 0 and 1 of their suit: card(14, 0) is 0, card(15, 1) is 14 and
        // card(13, 2) is 38; codes 52 and 53 lie past the four suits and are used below as the
        // pair the tests call the rocket.
        return (byte) (suit * 13 + (value == 14 ? 0 : value == 15 ? 1 : value - 1));
    }

    // a three-player table in play: seat 0 the human, the others holding cards
    private static CardGame table(int game, int dealer) {
        // mode and game are static, so they are set before the constructor and resetGame read
        // them.
        CardGame.mode = 0;
        CardGame.game = (byte) game;
        CardGame table = new CardGame(screen);
        table.resetGame();
        table.loadLabels();
        set(CardGame.class, "state", Integer.valueOf(3));
        set(table, "started", Boolean.TRUE);
        set(table, "dealer", Byte.valueOf((byte) dealer));
        set(table, "multiplier", Integer.valueOf(3));
        set(table, "stake", Integer.valueOf(1));
        for (int i = 0; i < 3; ++i) {
            // -1 marks an empty slot; the played checks below depend on it.
            Arrays.fill(played(table)[i], (byte) -1);
        }
        // Seats 1 and 2 keep two cards each, so a card played by seat 0 does not end the round for
        // them.
        give(table, 1, card(13, 0), card(13, 1));
        give(table, 2, card(12, 0), card(12, 1));
        return table;
    }

    private static void give(CardGame table, int seat, byte... cards) {
        // The -1 fill removes cards left from an earlier give; more cards than the hand holds
        // would throw.
        Arrays.fill(table.hands[seat], (byte) -1);
        System.arraycopy(cards, 0, table.hands[seat], 0, cards.length);
    }

    private static byte[][] played(CardGame table) {
        return (byte[][]) get(table, "played");
    }

    // the human player raises the first cards of the hand and presses 5; true when they were played
    private static boolean fire(CardGame table, int raised) {
        boolean[] selected = (boolean[]) get(table, "selected");
        for (int i = 0; i < raised; ++i) {
            selected[i] = true;
        }
        set(table, "prevTurn", Byte.valueOf((byte) 0));
        table.handleKey(FIRE);
        return played(table)[0][0] != -1;
    }

    // seat 1 takes the bottom cards as dealer, then answers what seat 0 put on the table; the cards it plays, sorted
    private static byte[] answer(int meld, byte[] onTable, byte... hand) {
        CardGame table = table(0, 1);
        give(table, 1, hand);
        set(table, "deck", new byte[] {-1, -1, -1});
        System.arraycopy(onTable, 0, played(table)[0], 0, onTable.length);
        set(table, "lastMeld", Byte.valueOf((byte) meld));
        set(CardGame.class, "state", Integer.valueOf(2));
        // At most 60 ticks of key 0 let the computer move; the loop stops as soon as seat 1 has
        // something on the table.
        for (int i = 0; i < 60 && played(table)[1][0] == -1; ++i) {
            table.handleKey(0);
        }
        // Sorting moves the -1 slots before every card code, so skipping them leaves only the
        // cards played, and an empty array when seat 1 passed.
        byte[] cards = sorted((byte[]) played(table)[1].clone());
        int first = 0;
        while (first < cards.length && cards[first] == -1) {
            ++first;
        }
        return Arrays.copyOfRange(cards, first, cards.length);
    }

    private static byte[] cards(int... values) {
        byte[] cards = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            // The suit is the count of earlier equal values mod 4, so cards(9, 9, 3) gives 8, 21
            // and 2; a fifth equal value reuses suit 0 and repeats a code.
            int suit = 0;
            for (int j = 0; j < i; ++j) {
                suit += values[j] == values[i] ? 1 : 0;
            }
            cards[i] = card(values[i], suit % 4);
        }
        return cards;
    }

    private static byte[] sorted(byte[] cards) {
        Arrays.sort(cards);
        return cards;
    }

    @Test
    public void theComputerAnswersWithTheSameCombinationOrABomb() {
        // The first argument of answer is the lastMeld code on the table; each message names the
        // combination.
        assertArrayEquals("lower bomb on four-with-two", sorted(cards(5, 5, 5, 5)), answer(2, cards(9, 9, 9, 9, 3, 4), cards(5, 5, 5, 5, 7, 11)));
        assertArrayEquals("higher four-with-two", sorted(cards(9, 9, 9, 9, 7, 11)), answer(2, cards(5, 5, 5, 5, 3, 4), cards(9, 9, 9, 9, 7, 11)));
        assertArrayEquals("plane beside a bomb", sorted(cards(8, 8, 8, 9, 9, 9)), answer(6, cards(3, 3, 3, 4, 4, 4), cards(13, 13, 13, 13, 8, 8, 8, 9, 9, 9)));
        assertArrayEquals("pair run", sorted(cards(7, 7, 8, 8, 9, 9)), answer(10, cards(3, 3, 4, 4, 5, 5), cards(7, 7, 8, 8, 9, 9, 13)));
        assertArrayEquals("plane with singles", sorted(cards(8, 8, 8, 9, 9, 9, 7, 11)),
                answer(11, cards(3, 3, 3, 4, 4, 4, 5, 6), cards(8, 8, 8, 9, 9, 9, 7, 11)));
        assertArrayEquals("plane with pairs", sorted(cards(8, 8, 8, 9, 9, 9, 11, 11, 12, 12)),
                answer(12, cards(3, 3, 3, 4, 4, 4, 5, 5, 6, 6), cards(8, 8, 8, 9, 9, 9, 11, 11, 12, 12)));
        // An empty result means seat 1 passed.
        assertArrayEquals("triple with a pair, no pair and no triple to spare", new byte[0],
                answer(8, cards(13, 13, 13, 3, 3), cards(14, 14, 14, 15, 15, 15, 7, 7, 7)));
    }

    @Test
    public void withSixOrEightCardsAndABombTheComputerLeadsThemAll() {
        // Meld 0 with nothing on the table means seat 1 leads.
        assertArrayEquals(sorted(cards(5, 5, 5, 5, 7, 11)), answer(0, new byte[0], cards(5, 5, 5, 5, 7, 11)));
        assertArrayEquals(sorted(cards(5, 5, 5, 5, 9, 9, 9, 11)), answer(0, new byte[0], cards(5, 5, 5, 5, 9, 9, 9, 11)));
    }

    @Test
    public void aFourPlayerDealerMayHoldEightCardsOfOneRank() {
        // Four players need four session bytes and eight bottom cards; the eight 5s repeat codes,
        // since cards cycles through four suits twice.
        screen.sessionBytes = new byte[] {0, 1, 2, 3};
        CardGame.mode = 1;
        CardGame table = new CardGame(screen);
        table.resetGame();
        table.loadLabels();
        set(table, "dealer", Byte.valueOf((byte) 1));
        set(table, "deck", new byte[] {-1, -1, -1, -1, -1, -1, -1, -1});
        give(table, 1, cards(5, 5, 5, 5, 5, 5, 5, 5, 13));
        set(CardGame.class, "state", Integer.valueOf(2));
        for (int i = 0; i < 12; ++i) {
            table.handleKey(0);
        }
        // Twelve ticks must carry the table past the dealer's turn into play.
        assertEquals(3, tableState());
    }

    @Test
    public void leadingPlaysOnlyCombinations() {
        CardGame table = table(0, 1);
        give(table, 0, card(5, 0), card(5, 1), card(13, 2));
        // A pair of fives is played: the turn moves to seat 1 and the king moves up to the front
        // of the hand.
        assertTrue(fire(table, 2));
        assertEquals(1, number(table, "prevTurn"));
        assertEquals(card(13, 2), table.hands[0][0]);
        assertEquals(-1, table.hands[0][1]);

        give(table, 0, card(5, 0), card(6, 0), card(13, 2));
        byte[] hand = (byte[]) table.hands[0].clone();
        // A five and a six make no combination, so nothing moves, the turn stays and the selection
        // is cleared.
        assertFalse(fire(table, 2));
        assertEquals(0, number(table, "prevTurn"));
        assertArrayEquals(hand, table.hands[0]);
        assertFalse(((boolean[]) get(table, "selected"))[0]);

        give(table, 0, card(3, 0), card(4, 1), card(5, 0), card(6, 2), card(7, 3), card(13, 2));
        assertTrue(fire(table, 5));
        give(table, 0, card(3, 0), card(4, 1), card(5, 0), card(6, 2), card(8, 3), card(13, 2));
        assertFalse(fire(table, 5));
        give(table, 0, card(9, 0), card(9, 1), card(9, 2), card(4, 0), card(13, 2));
        assertTrue(fire(table, 4));

        // Playing 52 and 53 doubles the stake from 1 to 2.
        give(table, 0, (byte) 52, (byte) 53, card(13, 2));
        assertTrue(fire(table, 2));
        assertEquals(2, number(table, "stake"));
    }

    @Test
    public void followingMustBeatTheCardsOnTheTable() {
        CardGame table = table(0, 1);
        // Each try is put on a single nine held by seat 2: a ten beats it, an eight does not, a
        // pair is the wrong shape, and four fours count as a bomb.
        int[][] tries = {{10}, {8}, {5, 5}, {4, 4, 4, 4}};
        boolean[] expected = {true, false, false, true};
        for (int t = 0; t < tries.length; ++t) {
            Arrays.fill(played(table)[2], (byte) -1);
            played(table)[2][0] = card(9, 0);
            byte[] cards = new byte[tries[t].length + 1];
            for (int i = 0; i < tries[t].length; ++i) {
                cards[i] = card(tries[t][i], i);
            }
            cards[tries[t].length] = card(13, 2);
            give(table, 0, cards);
            assertEquals("play " + Arrays.toString(tries[t]) + " on a nine", expected[t], fire(table, tries[t].length));
        }
        Arrays.fill(played(table)[2], (byte) -1);
        System.arraycopy(cards(7, 8, 9, 10, 11), 0, played(table)[2], 0, 5);
        give(table, 0, cards(3, 4, 5, 6, 7, 8, 9, 10, 13));
        // A straight must match the length of the straight on the table: eight cards on a
        // five-card run are refused, and 8 to 12 beats 7 to 11.
        assertFalse("a longer straight on a five-card one", fire(table, 8));
        give(table, 0, cards(8, 9, 10, 11, 12, 13));
        assertTrue(fire(table, 5));
        Arrays.fill(played(table)[2], (byte) -1);
        played(table)[2][0] = 52;
        played(table)[2][1] = 53;
        give(table, 0, cards(4, 4, 4, 4, 13));
        assertFalse("a bomb on the rocket", fire(table, 4));
    }

    @Test
    public void biddingChoosesTheDealer() {
        // Each column is one case: status bytes before the bid, the chosen bid entry, the expected
        // table state and dealer, where -1 skips the dealer check.
        int[][] before = {{0, 0, 0}, {0, 2, 2}, {0, 2, 4}};
        int[] bid = {2, 0, 0};
        int[] state = {2, 9, 2};
        int[] dealer = {0, -1, 1};
        for (int t = 0; t < before.length; ++t) {
            CardGame table = table(0, 2);
            set(CardGame.class, "state", Integer.valueOf(1));
            byte[] status = (byte[]) get(table, "playerStatus");
            for (int i = 0; i < 3; ++i) {
                status[i] = (byte) before[t][i];
            }
            set(table, "currentPlayer", Byte.valueOf((byte) 0));
            set(table, "subMenuOpen", Boolean.TRUE);
            set(table, "subMenuSel", Integer.valueOf(bid[t]));
            table.handleKey(FIRE);
            assertEquals("case " + t, state[t], tableState());
            if (dealer[t] >= 0) {
                assertEquals("case " + t, dealer[t], number(table, "dealer"));
            }
        }

        CardGame table = table(0, 0);
        set(CardGame.class, "state", Integer.valueOf(1));
        set(table, "currentPlayer", Byte.valueOf((byte) 1));
        // Holding 52, 53, two twos and two aces, the computer in seat 1 bids within 21 ticks with
        // status 3, becomes dealer and moves the table to state 2.
        give(table, 1, (byte) 52, (byte) 53, card(15, 0), card(15, 1), card(14, 0), card(14, 1));
        for (int i = 0; i < 21; ++i) {
            table.handleKey(0);
        }
        assertEquals(3, ((byte[]) get(table, "playerStatus"))[1]);
        assertEquals(1, number(table, "dealer"));
        assertEquals(2, tableState());
    }

    @Test
    public void theLastCardSettlesTheScores() {
        CardGame table = table(0, 0);
        set(table, "stake", Integer.valueOf(2));
        give(table, 0, card(7, 0));
        assertTrue(fire(table, 1));
        // With multiplier 3 and stake 2, each loser pays 6 and the dealer in seat 0 takes 12; the
        // totals start from 500.
        assertArrayEquals(new int[] {12, -6, -6}, table.scores);
        assertArrayEquals(new int[] {512, 494, 494}, table.totals);
        assertFalse(table.gameOver);

        table = table(0, 1);
        give(table, 0, card(7, 0));
        assertTrue(fire(table, 1));
        // When a player who is not the dealer goes out, dealer seat 1 pays 3 to each of the
        // others, so seats 0 and 2 both gain 3.
        assertArrayEquals(new int[] {3, -6, 3}, table.scores);
    }

    @Test
    public void aGameEndsAtZeroAndAWonPartnerGameUnlocksASkill() throws Exception {
        screen.currentIndex = 4;
        screen.slotState[4] = new byte[3];
        screen.slotLevel[4] = 0;
        CardGame table = table(1, 0);
        // At stake 1 and multiplier 3 the losers lose 3 each and fall from 3 to 0, which ends the
        // partner game (game 1) and unlocks the first skill of character 4.
        table.totals = new int[] {5, 3, 3};
        give(table, 0, card(7, 0));
        assertTrue(fire(table, 1));
        assertTrue(table.gameOver);
        assertArrayEquals(new byte[] {1, 0, 0}, screen.slotState[4]);
        assertEquals(1, screen.slotLevel[4]);
        screen.slotState[4] = new byte[3];
        assertTrue(new CardGame(screen).loadGame(false));
        assertArrayEquals(new byte[] {1, 0, 0}, screen.slotState[4]);

        // With all three skills unlocked, a win only raises the level, from 3 to 4.
        screen.slotState[4] = new byte[] {1, 1, 1};
        screen.slotLevel[4] = 3;
        table = table(1, 0);
        table.totals = new int[] {5, 3, 3};
        give(table, 0, card(7, 0));
        assertTrue(fire(table, 1));
        assertArrayEquals(new byte[] {1, 1, 1}, screen.slotState[4]);
        assertEquals(4, screen.slotLevel[4]);

        // Here the totals come from resetGame, and the same win does not end the game or change
        // the level.
        table = table(1, 0);
        give(table, 0, card(7, 0));
        assertTrue(fire(table, 1));
        assertFalse(table.gameOver);
        assertEquals(4, screen.slotLevel[4]);
    }

    @Test
    public void aSavedGameResumesWhereItWasLeft() {
        CardGame.mode = 1;
        // table later sets mode back to 0, so this check for a saved game runs first, while mode 1
        // is still set.
        assertFalse(new CardGame(screen).loadGame(true));

        screen.sessionBytes = new byte[] {0, 6, 7};
        CardGame table = table(0, 2);
        give(table, 0, card(3, 0), card(9, 2), (byte) 53);
        played(table)[1][0] = card(11, 3);
        table.totals = new int[] {480, 530, 490};
        CardGame.saveRequested = 1;
        table.saveGame();

        // The screen index, session bytes, game and table state are cleared so each one checked
        // after loadGame must come from the save.
        screen.currentIndex = 0;
        screen.sessionBytes = null;
        CardGame.game = -1;
        set(CardGame.class, "state", Integer.valueOf(0));
        CardGame resumed = new CardGame(screen);
        assertTrue(resumed.loadGame(true));
        assertEquals(3, tableState());
        assertEquals(0, CardGame.game);
        assertEquals(2, number(resumed, "dealer"));
        assertArrayEquals(new int[] {480, 530, 490}, resumed.totals);
        assertArrayEquals(new byte[] {0, 6, 7}, screen.sessionBytes);
        assertEquals(6, screen.currentIndex);
        assertEquals(card(11, 3), played(resumed)[1][0]);
        byte[] hand = (byte[]) resumed.hands[0].clone();
        Arrays.sort(hand);
        // The hand is sorted, so its -1 slots come first and the three kept cards are the last
        // three.
        assertArrayEquals(new byte[] {card(3, 0), card(9, 2), 53}, Arrays.copyOfRange(hand, hand.length - 3, hand.length));
    }
}
