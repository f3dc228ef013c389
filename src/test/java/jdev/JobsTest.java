/*
 * Plays each menu job of the running game with key codes through the shared Phone helpers, then
 * checks GameScreen's state number, selection, saved bytes and painted pixels after each step.
 * Every test uses the one emulator and the one GameScreen that Phone.start creates on first use,
 * so each test ends back at the main menu (state 100) for the next one. Running in name order
 * makes job01 run first in this class, while the seen log still holds the start-up. Table games
 * are driven to a condition by Phone.play, which answers for the human seat.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One test for each job of the game, played through the running game with key codes.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @Test
    public void job01StartShowsSplashLoadingIntroThenMenu() throws Exception {
        start();
        // start returns early once the screen exists, so this log is only complete when job01 is
        // the first test of the run; start itself presses the right soft key at state 13 to get to
        // 100.
        assertTrue(seen.toString(), seen.toString().startsWith("splash,1,13,100,"));
        assertTrue(drawn());
    }

    @Test
    public void job02MainMenuMovesThroughItemsAndOpensOne() throws Exception {
        menu();
        // Nine DOWN presses from item 0 wrap round the whole menu: the expected order shows item 8
        // sits between 4 and 5, and the ninth press comes back to 0.
        int[] order = new int[9];
        for (int i = 0; i < order.length; ++i) {
            press(DOWN);
            order[i] = selection();
        }
        assertEquals("[1, 2, 3, 4, 8, 5, 6, 7, 0]", Arrays.toString(order));
        // UP from item 0 wraps to the last item, 7; a second UP lands on 6, which opens state 5,
        // the same state job08 reaches from item 6.
        press(UP);
        assertEquals(7, selection());
        press(UP);
        press(FIRE);
        waitState(5);
        press(RIGHT_SOFT);
        waitState(100);
    }

    @Test
    public void job03FreeGamePlaysRoundsAgainstTheComputer() throws Exception {
        open(1);
        waitState(9);
        assertTrue(drawn());
        press(FIRE);
        waitState(8);
        press(FIRE);
        // Only one opponent is chosen before LEFT_SOFT, so the choice screen must stay in state 8
        // until FIRE picks the second.
        press(LEFT);
        press(LEFT_SOFT);
        assertEquals(8, state());
        press(FIRE);
        assertTrue(drawn());
        press(LEFT_SOFT);
        waitState(101);
        assertArrayEquals(new byte[] {0, 0, 1}, screen.sessionBytes);
        final CardGame game = screen.gameLogic.cardGame;
        play(new Condition() {
            public boolean holds() throws Exception {
                return state() == 7;
            }
        }, 240000);
        assertTrue(drawn());
        // Each round is zero-sum: every total is the starting 500 plus that seat's score, the
        // three scores add to 0, and seat 0's non-zero score shows a round was really settled.
        int sum = 0;
        for (int i = 0; i < 3; ++i) {
            assertEquals(500 + game.scores[i], game.totals[i]);
            sum += game.scores[i];
        }
        assertEquals(0, sum);
        assertTrue(game.scores[0] != 0);
        // The totals are copied so the next round can be shown to keep them while it clears seat
        // 0's score and restarts the table at state 0.
        int[] totals = (int[]) game.totals.clone();
        press(LEFT_SOFT);
        waitState(101);
        assertEquals(0, tableState());
        assertArrayEquals(totals, game.totals);
        assertEquals(0, game.scores[0]);
        leave();
    }

    @Test
    public void job04PartnerGameSpeaksAndUnlocksTheNextSkill() throws Exception {
        open(2);
        waitState(9);
        press(FIRE);
        waitState(8);
        // Two LEFT steps and FIRE pick character 2 as partner, which shows its screen in state 15
        // before the table opens.
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitState(15);
        assertEquals(2, screen.currentIndex);
        assertTrue(drawn());
        press(FIRE);
        waitState(101);
        assertArrayEquals(new byte[] {0, 2, 3}, screen.sessionBytes);
        assertEquals(1, CardGame.game);
        final CardGame game = screen.gameLogic.cardGame;
        final String lines = screen.gameLogic.texts[0][2];
        // First plays until the partner speaks: a menu is open and the first announced line is
        // found in that character's texts[0][2].
        play(new Condition() {
            public boolean holds() throws Exception {
                String[] said = (String[]) get(game, "announceLines");
                return ((Boolean) get(game, "menuOpen")).booleanValue() && said != null && lines.indexOf(said[0]) >= 0;
            }
        }, 120000);
        // Clearing character 2's skills and level, then leaving the other seats 1 point each, lets
        // the game end soon with seat 0 far ahead, so the unlock can be checked from zero.
        screen.slotState[2] = new byte[3];
        screen.slotLevel[2] = 0;
        game.totals = new int[] {1000, 1, 1};
        play(new Condition() {
            public boolean holds() throws Exception {
                // While the game is not over, LEFT_SOFT on each results screen starts the next
                // round.
                if (state() == 7 && !game.gameOver) {
                    press(LEFT_SOFT);
                }
                return state() == 7 && game.gameOver;
            }
        }, 360000);
        assertEquals(1, screen.slotState[2][0]);
        assertEquals(1, screen.slotLevel[2]);
        screen.slotState[2] = new byte[3];
        // A new CardGame's loadGame(false) must bring the unlocked skill back after it was wiped
        // from memory, which shows the unlock was saved.
        assertTrue(new CardGame(screen).loadGame(false));
        assertEquals(1, screen.slotState[2][0]);
        press(LEFT_SOFT);
        waitState(101);
        assertEquals(10, tableState());
        press(RIGHT_SOFT);
        waitState(100);
    }

    @Test
    public void job05CharactersShowSkillsAndTheConfirmScreen() throws Exception {
        open(3);
        waitState(2);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitState(10);
        assertEquals(2, screen.currentIndex);
        screen.slotState[2] = new byte[] {1, 1, 0};
        // Entry 7 of the text table, split into lines, holds the skill tips; with skills 0 and 1
        // unlocked, RIGHT steps show tips 7 and then 24.
        String[] tips = GameScreen.splitLines(((String[]) get(screen, "textTable"))[7]);
        press(RIGHT);
        assertEquals(tips[7], ((String[]) get(screen, "tipLines"))[0]);
        press(RIGHT);
        assertEquals(tips[24], ((String[]) get(screen, "tipLines"))[0]);
        assertTrue(drawn());
        // a tip of two lines shows its second line below the first
        int below = (160 + 85 + screen.lineHeight) * 240;
        set(screen, "tipLines", new String[] {tips[24]});
        int[] one = Arrays.copyOfRange(pixels(), below, below + screen.lineHeight * 240);
        set(screen, "tipLines", new String[] {tips[24], tips[24]});
        assertFalse(Arrays.equals(one, Arrays.copyOfRange(pixels(), below, below + screen.lineHeight * 240)));
        // LEFT_SOFT is refused while skill 2 is locked; once it is unlocked, the same key opens
        // the confirm screen, state 11.
        press(LEFT_SOFT);
        assertEquals(10, state());
        screen.slotState[2][2] = 1;
        press(LEFT_SOFT);
        waitState(11);
        assertTrue(drawn());
        // Each RIGHT_SOFT backs out one screen: 11 to 10, 10 to 2, 2 to the menu.
        press(RIGHT_SOFT);
        waitState(10);
        press(RIGHT_SOFT);
        waitState(2);
        press(RIGHT_SOFT);
        waitState(100);
    }

    @Test
    public void job06SoundDialogTurnsMusicOnAndOff() throws Exception {
        open(4);
        waitState(4);
        assertTrue(drawn());
        // Both answers of the sound dialog return to the menu: LEFT_SOFT leaves sound on,
        // RIGHT_SOFT leaves it off.
        press(LEFT_SOFT);
        waitState(100);
        assertTrue(GameScreen.soundOn);
        open(4);
        waitState(4);
        press(RIGHT_SOFT);
        waitState(100);
        assertFalse(GameScreen.soundOn);
    }

    @Test
    public void job07HelpHasTwoScrollingPages() throws Exception {
        open(5);
        waitState(3);
        assertTrue(drawn());
        // DOWN scrolls the page by one line; turning to page 1 with RIGHT must reset the scroll to
        // 0.
        press(DOWN);
        assertEquals(1, number(screen, "scrollOffset"));
        press(RIGHT);
        assertEquals(1, selection());
        assertEquals(0, number(screen, "scrollOffset"));
        press(LEFT);
        assertEquals(0, selection());
        press(RIGHT_SOFT);
        waitState(100);
    }

    @Test
    public void job08AboutScrolls() throws Exception {
        open(6);
        waitState(5);
        assertTrue(drawn());
        press(DOWN);
        assertEquals(1, number(screen, "scrollOffset"));
        press(UP);
        assertEquals(0, number(screen, "scrollOffset"));
        press(RIGHT_SOFT);
        waitState(100);
    }

    @Test
    public void job10MoreGamesOpensTheLink() throws Exception {
        open(8);
        // The link shows up as an emulator message, and the menu stays at state 100.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return messages.toString().indexOf("http://games.example") >= 0;
            }
        }, 5000);
        assertEquals(100, state());
    }

    @Test
    public void job11InGameMenu() throws Exception {
        freeTable(0);
        toPlay();
        press(LEFT_SOFT);
        waitState(12);
        assertTrue(drawn());
        // The third item of the in-game menu toggles sound on each FIRE; the one below opens help,
        // state 3, and RIGHT_SOFT returns from it to state 12.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(GameScreen.soundOn);
        press(FIRE);
        assertFalse(GameScreen.soundOn);
        press(DOWN);
        press(FIRE);
        waitState(3);
        press(RIGHT_SOFT);
        waitState(12);
        while (selection() != 4) {
            press(DOWN);
        }
        // Item 4 asks first: RIGHT_SOFT cancels and stays in state 12, and the item below it goes
        // back to the table.
        press(FIRE);
        press(RIGHT_SOFT);
        assertEquals(12, state());
        press(DOWN);
        press(FIRE);
        waitState(101);
        leave();
    }

    @Test
    public void job12ContinueResumesASavedGameOrStartsANewOne() throws Exception {
        open(0);
        waitState(14);
        // With nothing saved, Continue shows the no-save dialog; FIRE on it starts a new game
        // setup in state 8 with mode 1 and game 0.
        press(LEFT);
        press(FIRE);
        assertTrue(((Boolean) get(screen, "noSaveDialog")).booleanValue());
        assertTrue(drawn());
        press(FIRE);
        waitState(8);
        assertEquals(1, CardGame.mode);
        assertEquals(0, CardGame.game);
        press(RIGHT_SOFT);
        waitState(9);
        press(RIGHT_SOFT);
        waitState(100);

        CardGame game = freeTable(0);
        toPlay();
        pause(300);
        // The hand and dealer are copied so the resumed table can be compared with them after
        // saving through the in-game menu and quitting.
        byte[] hand = (byte[]) game.hands[0].clone();
        int dealer = number(game, "dealer");
        press(LEFT_SOFT);
        waitState(12);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitState(100);
        // A wrong index is set so restoring it to 0 proves it comes from the save.
        screen.currentIndex = 5;
        open(0);
        waitState(14);
        press(FIRE);
        waitState(101);
        assertEquals(3, tableState());
        assertArrayEquals(hand, game.hands[0]);
        assertEquals(dealer, number(game, "dealer"));
        assertEquals(0, screen.currentIndex);
        assertTrue(drawn());
        leave();
    }

    @Test
    public void job13PauseWaitsForFive() throws Exception {
        menu();
        // Putting any other displayable in front of the canvas sends the game into state 16; FIRE
        // must not end it, only key 5.
        Display.getDisplay(CatMID.instance).setCurrent(new Form("call"));
        waitState(16);
        Display.getDisplay(CatMID.instance).setCurrent(screen);
        assertTrue(drawn());
        press(FIRE);
        assertEquals(16, state());
        press(KEY_5);
        waitState(100);
    }
}
