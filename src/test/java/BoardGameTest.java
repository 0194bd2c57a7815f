import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game (BoardGame) and the rules it rests on, in the running MIDlet. */
public class BoardGameTest {

    /**
     * One running MIDlet is shared by every test in the class.
     */
    private static final EmulatorHarness emulator = new EmulatorHarness();

    @BeforeClass
    public static void start() throws Exception {
        emulator.start();
        // A key ends the splash; the menus are built once the first form shows.
        emulator.press(EmulatorHarness.FIRE);
        assertTrue(emulator.waitFor(() -> emulator.current() != Main.instance.canvas, 10000));
    }

    @AfterClass
    public static void stop() throws Exception {
        emulator.stop();
    }

    /** A game as launchGameThread starts it, set up on this thread. */
    private static BoardGame game(int players) {
        // run() is called on this thread, so the game is ready when the call returns.
        BoardGame g = new BoardGame();
        g.playerCount = (byte) players;
        g.seed = -1;
        g.run();
        assertTrue(g.ready);
        return g;
    }

    private static void clear(BoardGame g) {
        // Cells outside the board are null. Index 8 is an empty cell.
        for (int r = 0; r < 17; r++) {
            for (int c = 0; c < 13; c++) {
                if (g.cells[r][c] != null) {
                    g.cells[r][c].imageIndex = 8;
                }
            }
        }
    }

    /** Position (row * 16 + col) of a cell in a board or a turned view. */
    private static int pos(StatusIcon[][] board, StatusIcon cell) {
        for (int r = 0; r < 17; r++) {
            for (int c = 0; c < 13; c++) {
                if (board[r][c] == cell) {
                    // 16 is more than the 13 columns, so /16 and %16 give the row and column back.
                    // For example, (4,6) gives 70.
                    return r * 16 + c;
                }
            }
        }
        return -1;
    }

    private static void key(BoardGame g, int gameAction) {
        g.handleKey(Main.instance.canvas.getKeyCode(gameAction));
    }

    /** The local player picks the piece at (r,c) with FIRE, cycles to the path ending at the given cell and plays it. */
    private static PathNode[] playHuman(BoardGame g, int r, int c, StatusIcon to) {
        g.cursorRow = (byte) r;
        g.cursorCol = (byte) c;
        key(g, Canvas.FIRE);
        assertNotNull(g.choices);
        // Fails if more presses are needed than there are paths.
        for (int i = 0; g.choices[g.choice][g.choices[g.choice].length - 1].cell != to; i++) {
            assertTrue(i < g.choices.length);
            key(g, Canvas.RIGHT);
        }
        PathNode[] path = g.choices[g.choice];
        key(g, Canvas.FIRE);
        assertNull(g.choices);
        return path;
    }

    /** Runs frames until the move has been animated and the turn has passed on. */
    private static void finish(BoardGame g) {
        byte mover = g.current;
        // Capped at 200 frames, so a move that never ends fails the test instead of hanging it.
        for (int i = 0; i < 200 && g.current == mover && g.winner == -1; i++) {
            g.update();
        }
    }

    /** Snapshot of every cell's owner. */
    private static String owners(BoardGame g) {
        StringBuffer b = new StringBuffer();
        for (int r = 0; r < 17; r++) {
            for (int c = 0; c < 13; c++) {
                if (g.cells[r][c] != null) {
                    // An empty cell shows as '8'.
                    b.append((char) ('0' + g.cells[r][c].imageIndex));
                }
            }
        }
        return b.toString();
    }

    /**
     * Local games of 2 as the picker starts them: paused and continued through the main menu, then
     * played to the end on this thread (the human's moves chosen here, through the keys) until the
     * human has won with a score that enters the hall of fame, and it holds the entry.
     */
    @Test
    public void offlineGameToTheHallOfFame() throws Exception {
        BoxRenderer canvas = Main.instance.canvas;
        // Checked below as player 0's colour set.
        ScreenController.instance.character = 3;
        emulator.run(() -> ScreenController.instance.startGame((byte) 2, false));
        final BoardGame g = canvas.boardGame;
        assertTrue(emulator.waitFor(() -> g.ready, 5000));
        assertSame(canvas, emulator.current());
        assertEquals(3, g.players[0].colorSet);
        assertEquals(1, g.players[1].kind);

        // Left soft key: paused in the main menu, nothing moves; its first row continues.
        emulator.press(EmulatorHarness.SOFT_LEFT);
        assertTrue(emulator.waitFor(() -> emulator.current() != canvas, 8000));
        assertTrue(g.paused);
        // Includes whose turn it is, so a move made while paused would show.
        String before = owners(g) + g.current;
        Thread.sleep(500);
        assertEquals(before, owners(g) + g.current);
        emulator.press(EmulatorHarness.FIRE);
        assertTrue(emulator.waitFor(() -> emulator.current() == canvas && !g.paused, 8000));
        assertSame(g, canvas.boardGame);

        // This thread plays the frames from here on, without sound (the test JVM has no MIDI line).
        Main.instance.volumeLevel = 0;
        Thread loop = canvas.thread;
        canvas.thread = null;
        loop.join(2000);
        // A lost game, or a win that does not beat the fifth row, is followed by a new game.
        ScreenController.instance.updateHighScores((byte) 10, false);
        String[] board = ScreenController.instance.highScores;
        final int fifth = Integer.parseInt(board[board.length - 1]);
        BoardGame game = g;
        // The score is 100 - humanMoves and must beat the fifth. At most 20 games are played.
        for (int n = 0; n < 20 && (game.winner != 0 || 100 - game.humanMoves <= fifth); n++) {
            if (n > 0) {
                emulator.run(() -> ScreenController.instance.startGame((byte) 2, false));
                final BoardGame next = canvas.boardGame;
                assertTrue(emulator.waitFor(() -> next.ready, 5000));
                game = next;
            }
            for (int i = 0; i < 20000 && game.winner == -1; i++) {
                // Only a human turn with no move being animated.
                if (game.players[game.current].kind == 0 && game.pathIndex == 0) {
                    // Path from player 0's turned view, mapped back to board cells.
                    PathNode[] best = game.toCanonical(PathNode.findBestPath(game.views[0], (byte) 0, false, true), (byte) 0);
                    if (best.length > 0) {
                        game.cursorRow = best[0].row;
                        game.cursorCol = best[0].col;
                        canvas.handleKey(EmulatorHarness.FIRE);
                        for (int k = 0; k < 50 && game.choices[game.choice][game.choices[game.choice].length - 1].cell != best[best.length - 1].cell; k++) {
                            canvas.handleKey(EmulatorHarness.RIGHT);
                        }
                        canvas.handleKey(EmulatorHarness.FIRE);
                        assertTrue(game.pathIndex > 0);
                    }
                }
                game.update();
            }
            assertTrue(game.winner != -1);
        }
        assertEquals(0, game.winner);
        assertEquals(Strings.get(43), game.statusLines[0]);

        // A key after the win: the new entry in the hall of fame, with the game as the form's listener.
        final int score = 100 - game.humanMoves;
        // The hall of fame keeps names in upper case.
        final String name = game.players[0].name.toUpperCase();
        emulator.run(() -> canvas.handleKey(EmulatorHarness.FIRE));
        assertTrue(emulator.waitFor(() -> emulator.current() instanceof FormScreen, 8000));
        assertTrue(java.util.Arrays.asList(ScreenController.instance.highScores).contains(name));
        final FormScreen form = (FormScreen) emulator.current();
        emulator.run(() -> form.callCommandListener(ScreenController.instance.backCommand));
        assertTrue(emulator.current() instanceof SelectionList);
        assertNull(canvas.boardGame);
        assertNull(Main.seededRandom);
        ScreenController.instance.updateHighScores((byte) 10, false);
        java.util.List<String> saved = java.util.Arrays.asList(ScreenController.instance.highScores);
        // Each name is followed by its score.
        assertEquals(Integer.toString(score), saved.get(saved.indexOf(name) + 1));
    }

    @Test
    public void boardTrianglesAndSeats() {
        BoardGame g = game(6);
        int count = 0;
        for (int r = 0; r < 17; r++) {
            for (int c = 0; c < 13; c++) {
                if (g.cells[r][c] != null) {
                    count++;
                }
            }
        }
        // 121 cells: the hexagon and six triangles of 10.
        assertEquals(121, count);
        Vector seen = new Vector();
        for (int t = 0; t < 6; t++) {
            for (int i = 0; i < 10; i++) {
                StatusIcon cell = g.homeBoard[t][i];
                // No cell belongs to two triangles.
                assertFalse(seen.contains(cell));
                seen.addElement(cell);
                // Half a turn takes each triangle onto the opposite one, 5 - t.
                int p = pos(g.cells, cell);
                int q = BoardGame.turn(p / 16, p % 16, 3);
                assertEquals(5 - t, BoardGame.triangleOf(q / 16, q % 16));
            }
        }
        // Home triangles by seat for 2, 4 and 6 players.
        int[][] homes = new int[][]{{0, 5}, {0, 1, 5, 4}, {0, 1, 3, 5, 4, 2}};
        for (int n = 0; n < 3; n++) {
            g = game(homes[n].length);
            for (int p = 0; p < homes[n].length; p++) {
                assertEquals(homes[n][p], g.players[p].home);
                for (int i = 0; i < 10; i++) {
                    // Each player starts with all ten home cells.
                    assertEquals(p, g.homeBoard[homes[n][p]][i].imageIndex);
                }
            }
        }
    }

    @Test
    public void eachTargetTurnedOnTopWithNeighboursKept() {
        BoardGame g = game(6);
        clear(g);
        for (byte p = 0; p < 6; p++) {
            for (int i = 0; i < 10; i++) {
                // In a player's own view, the target fills rows 0-3 and the home rows 13-16.
                assertTrue(pos(g.views[p], g.homeBoard[5 - g.players[p].home][i]) / 16 < 4);
                assertTrue(pos(g.views[p], g.homeBoard[g.players[p].home][i]) / 16 > 12);
            }
            // A lone piece has the same neighbours on the board and on the turned view.
            for (int r = 0; r < 17; r++) {
                for (int c = 0; c < 13; c++) {
                    if (g.cells[r][c] != null) {
                        g.cells[r][c].imageIndex = p;
                        PathNode[][] plain = PathNode.findPaths(g.cells, (byte) r, (byte) c, p);
                        PathNode[][] turned = g.pathsFrom(p, r, c);
                        Vector next = new Vector();
                        for (int i = 0; i < plain.length; i++) {
                            // Node 1 is the first step from the start.
                            next.addElement(plain[i][1].cell);
                        }
                        assertEquals(next.size(), turned.length);
                        for (int i = 0; i < turned.length; i++) {
                            assertTrue(next.contains(turned[i][1].cell));
                            // Turned paths still name the real board coordinates.
                            assertSame(g.cells[turned[i][1].row][turned[i][1].col], turned[i][1].cell);
                        }
                        g.cells[r][c].imageIndex = 8;
                    }
                }
            }
        }
    }

    @Test
    public void stepAndJumpChain() {
        BoardGame g = game(2);
        clear(g);
        // Player 0 jumps over (5,6) to (6,5), then over (7,5) to (8,4). The jumped pieces stay
        // where they are.
        g.cells[4][6].imageIndex = 0;
        g.cells[5][6].imageIndex = 1;
        g.cells[7][5].imageIndex = 1;
        PathNode[] path = playHuman(g, 4, 6, g.cells[8][4]);
        assertEquals(3, path.length);
        assertEquals(PathNode.BRANCH, path[1].kind);
        assertEquals(6, path[1].row);
        assertEquals(5, path[1].col);
        finish(g);
        assertEquals(0, g.cells[8][4].imageIndex);
        assertEquals(8, g.cells[4][6].imageIndex);
        assertEquals(8, g.cells[6][5].imageIndex);
        assertEquals(1, g.cells[5][6].imageIndex);
        assertEquals(1, g.current);
        // The other piece takes a single step.
        g.current = 0;
        path = playHuman(g, 8, 4, g.cells[9][4]);
        assertEquals(2, path.length);
        finish(g);
        assertEquals(0, g.cells[9][4].imageIndex);
        // Both moves are counted.
        assertEquals(2, g.humanMoves);
    }

    /** Every move of a lone piece on the tip of its target scores below zero; the computer still moves it. */
    @Test
    public void computerMovesWhenEveryPathScoresBelowZero() {
        BoardGame g = game(2);
        clear(g);
        StatusIcon tip = null;
        // The first real cell in row 0 of player 1's view is the tip of its target.
        for (int c = 0; tip == null; c++) {
            tip = g.views[1][0][c];
        }
        tip.imageIndex = 1;
        g.current = 1;
        finish(g);
        assertEquals(8, tip.imageIndex);
        assertEquals(0, g.current);
    }

    @Test
    public void swapOnlyInTargetTriangle() {
        BoardGame g = game(2);
        clear(g);
        g.cells[12][6].imageIndex = 0;
        // (11,6) is outside player 0's target, so there is no swap there. Inside the target, at
        // (13,6), the pieces swap.
        g.cells[13][6].imageIndex = 1;
        g.cells[11][6].imageIndex = 1;
        PathNode[][] paths = g.pathsFrom((byte) 0, 12, 6);
        for (int i = 0; i < paths.length; i++) {
            assertFalse(paths[i][paths[i].length - 1].cell == g.cells[11][6]);
        }
        playHuman(g, 12, 6, g.cells[13][6]);
        finish(g);
        assertEquals(0, g.cells[13][6].imageIndex);
        assertEquals(1, g.cells[12][6].imageIndex);
    }

    @Test
    public void filledTargetWins() {
        BoardGame g = game(2);
        clear(g);
        for (int i = 0; i < 10; i++) {
            g.homeBoard[5][i].imageIndex = 0;
        }
        // One target cell is left open for the winning move. The piece at (2,6) gives player 1
        // something to own.
        g.cells[13][6].imageIndex = 8;
        g.cells[12][6].imageIndex = 0;
        g.cells[2][6].imageIndex = 1;
        assertFalse(g.players[0].allMatch(g, (byte) 0));
        playHuman(g, 12, 6, g.cells[13][6]);
        finish(g);
        assertEquals(0, g.winner);
        assertEquals(Strings.get(43), g.statusLines[0]);
        // Once the game is won, the turn no longer passes on.
        g.update();
        assertEquals(0, g.current);
    }
}
