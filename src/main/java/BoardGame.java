import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: the star board of 121 holes, the players on their home triangles, the turns, the
 * computer player, the local player's cursor and the hop animation. run() does all the set-up on
 * its own thread; after that everything runs on the canvas thread through update(), drawScreen()
 * and handleKey().
 */
public class BoardGame implements Runnable, CommandListener {
    /** Marble under each cell by picture number (0-5 colours, 6 empty hole, 7 cursor). */
    public static Image[] pieceImages;
    /** Two-frame strips of the walking sprites on the menu background. */
    public static Image[] spriteImages;
    /** The mode last loaded by loadImages; -1 forces a reload. */
    public static byte loadedMode = -1;
    /** Finished remote turns (PathNode[] in canonical coordinates, empty for a pass), oldest first. */
    public static Vector remoteTurns = new Vector();

    // A cell's box is 22 x 16 pixels; even rows sit half a cell to the right of odd rows.
    private static final int CELL_W = 22;
    private static final int CELL_H = 16;
    private static final int BOARD_Y = 12;
    /**
     * 13 columns plus the half-cell shift of even rows: 13 * 22 + 11 = 297 pixels.
     */
    private static final int BOARD_W = 13 * CELL_W + CELL_W / 2;
    /**
     * The 12-pixel top margin, 17 rows of 16 and 4 pixels below: 12 + 272 + 4 = 288.
     */
    private static final int BOARD_H = BOARD_Y + 17 * CELL_H + 4;
    /** First and last column of each of the 17 rows of the star. */
    private static final byte[] firstCol = new byte[]{6, 6, 5, 5, 0, 1, 1, 2, 2, 2, 1, 1, 0, 5, 5, 6, 6};
    /**
     * Rows hold 1, 2, 3, 4, 13, 12, 11, 10, 9, 10, 11, 12, 13, 4, 3, 2, 1 cells, 121 in all; cells
     * outside these bounds stay null.
     */
    private static final byte[] lastCol = new byte[]{6, 7, 7, 8, 12, 12, 11, 11, 10, 11, 11, 12, 12, 8, 7, 7, 6};

    public boolean paused;
    public String[] playerNames;
    /** Each player's character (its colour set). */
    public byte[] playerCharacters;
    public long seed;
    public byte startPlayer;
    public boolean remoteGame;
    public byte playerCount;
    public byte humanPlayer;
    /** [0] the banner text, [1] the last chat line or notice. */
    public String[] statusLines;
    /** The ten cells of each home triangle: 0 top, 1 upper left, 2 upper right, 3 lower left, 4 lower right, 5 bottom. */
    public StatusIcon[][] homeBoard;
    public int viewX;
    public int viewY;
    public int bannerHeight;
    public int scrollSteps = -1;
    public int pathIndex;

    StatusIcon[][] cells;
    /** Per player the same cells turned so that its target triangle is on rows 0-3. */
    StatusIcon[][][] views;
    /** Per player the number of 60 degree turns of its view. */
    byte[] turns;
    IconEntry[] players;
    private Image[] portraits;
    volatile boolean ready;
    byte current;
    byte winner = -1;
    int humanMoves;
    private boolean mustPass;
    private int delay;
    private int queued;
    private PathNode[] movePath;
    private int frames;
    private int scrollX;
    private int scrollY;
    byte cursorRow;
    byte cursorCol;
    PathNode[][] choices;
    int choice;

    public BoardGame() {
        // The queue is static and shared by every game, so a new game drops turns left over from
        // the last one.
        remoteTurns.removeAllElements();
        statusLines = new String[2];
        ready = false;
    }

    /**
     * Loads the background and overlay of AnimatedBackground for the mode (2 for the title scene,
     * any other for menus) and the walking sprites. Called on every paint, so it only loads when
     * the mode changes.
     */
    public static void loadImages(byte mode, Object[] unused) {
        if (mode == loadedMode && AnimatedBackground.backgroundImage != null) {
            return;
        }
        try {
            AnimatedBackground.backgroundImage = Image.createImage(mode == 2 ? "/bg2.png" : "/bg0.png");
            AnimatedBackground.overlayImage = Image.createImage("/logo.png");
            if (spriteImages == null) {
                spriteImages = new Image[]{Image.createImage("/w0.png"), Image.createImage("/w1.png")};
            }
            loadedMode = mode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Board-pixel x of a cell's box. */
    public static int columnToX(int col, int row) {
        // Even rows shift right by half a cell (11 pixels), which makes the rows interlock as a
        // hex grid.
        return col * CELL_W + (row % 2 == 0 ? CELL_W / 2 : 0);
    }

    /** Board-pixel y of a cell's box. */
    public static int rowToY(int row) {
        return BOARD_Y + row * CELL_H;
    }

    /**
     * Turns a cell k times by 60 degrees clockwise about the centre (8,6), through axial
     * coordinates. Returns row * 16 + col.
     */
    static int turn(int row, int col, int k) {
        // In these axial coordinates the centre (8,6) is x = 6 - 4 - 2 = 0, z = 0.
        int x = col - (row + 1) / 2 - 2;
        int z = row - 8;
        // Cube coordinates keep x + y + z = 0.
        int y = -x - z;
        // Each pass maps (x, y, z) to (-z, -x, -y), one 60 degree step. For example, three steps
        // take the top tip (0,6) to the bottom tip (16,6), returned as 16 * 16 + 6 = 262.
        for (int i = 0; i < k; i++) {
            int t = x;
            x = -z;
            z = -y;
            y = -t;
        }
        row = z + 8;
        // Columns never exceed 12, so row * 16 + col decodes with / 16 and % 16.
        return row * 16 + x + 2 + (row + 1) / 2;
    }

    /** The home triangle a cell lies in, or -1 for the middle. */
    static int triangleOf(int row, int col) {
        if (row < 4) {
            return 0;
        }
        if (row > 12) {
            return 5;
        }
        // d is the distance from the widest row: 0 for rows 4 and 12 and 3 for rows 7 and 9. Row 8
        // gives 4, which lies in no triangle.
        int d = row <= 7 ? row - 4 : 12 - row;
        if (d > 3) {
            return -1;
        }
        // On the left this takes 4, 3, 2 and 1 cells for d = 0 to 3, and the right-hand bounds do
        // the same, so each side triangle gets exactly 10 cells.
        if (col <= (d < 2 ? 3 : 2)) {
            return row <= 7 ? 1 : 3;
        }
        if (col >= (d == 0 ? 9 : d == 3 ? 11 : 10)) {
            return row <= 7 ? 2 : 4;
        }
        return -1;
    }

    /** Builds the 121 cells, the home triangles and the turned views of every player. */
    void buildBoard() {
        cells = new StatusIcon[17][13];
        homeBoard = new StatusIcon[6][10];
        // Triangles fill in row-then-column order, so homeBoard[t][0] is each triangle's first
        // cell in that order.
        int[] filled = new int[6];
        for (int r = 0; r < 17; r++) {
            for (int c = firstCol[r]; c <= lastCol[r]; c++) {
                cells[r][c] = new StatusIcon();
                int t = triangleOf(r, c);
                if (t >= 0) {
                    homeBoard[t][filled[t]++] = cells[r][c];
                }
            }
        }
        views = new StatusIcon[playerCount][][];
        turns = new byte[playerCount];
        for (int p = 0; p < playerCount; p++) {
            // Players are spread evenly over the six points. For example, with two players s is 0
            // and 3, giving turns 3 and 0.
            int s = p * 6 / playerCount;
            turns[p] = (byte) ((s + 3) % 6);
            views[p] = new StatusIcon[17][13];
            for (int r = 0; r < 17; r++) {
                for (int c = firstCol[r]; c <= lastCol[r]; c++) {
                    int rc = turn(r, c, turns[p]);
                    // The views hold the same StatusIcon objects as cells, so a change made
                    // through either is seen by both.
                    views[p][rc / 16][rc % 16] = cells[r][c];
                }
            }
        }
    }

    /**
     * Seats the players: player p on sequence position p*6/playerCount. The local player uses the
     * chosen character, remote players theirs, computer seats the lowest characters left.
     */
    void seatPlayers() {
        players = new IconEntry[playerCount];
        portraits = new Image[playerCount];
        // Characters already chosen are marked first, so no computer seat can take one that a
        // later seat chose.
        boolean[] used = new boolean[64];
        MenuModel room = remoteGame && Main.instance.session != null ? Main.instance.session.currentRoom : null;
        for (int p = 0; p < playerCount; p++) {
            byte kind = 1;
            String name = Strings.get(31) + " " + (p + 1);
            byte colorSet = -1;
            int slot = p;
            if (p == humanPlayer) {
                kind = 0;
                name = Main.instance.savedName.length() > 0 ? Main.instance.savedName : Strings.get(61);
                colorSet = ScreenController.instance.character;
            }
            // In an online game the received name replaces even the local player's own.
            if (remoteGame && playerNames != null && p < playerNames.length) {
                name = playerNames[p];
                if (kind != 0) {
                    kind = 2;
                    colorSet = playerCharacters[p];
                }
                if (room != null) {
                    // The slot is the room index whose item matches the name; if several match,
                    // the last one wins.
                    for (int index = room.firstIndex(); index >= 0; index = room.findIndex(index, 1)) {
                        if (name.equals(room.itemAt(index))) {
                            slot = index;
                        }
                    }
                }
            }
            players[p] = new IconEntry(name, kind, slot);
            players[p].colorSet = colorSet;
            players[p].home = IconEntry.sequence[p * 6 / playerCount];
            players[p].level = 0;
            if (colorSet >= 0) {
                used[colorSet] = true;
            }
        }
        // This second pass runs only after every chosen character is marked, and gives each
        // remaining seat the lowest free number.
        for (int p = 0; p < playerCount; p++) {
            IconEntry e = players[p];
            if (e.colorSet < 0) {
                byte c = 0;
                while (used[c]) {
                    c++;
                }
                e.colorSet = c;
                used[c] = true;
            }
            e.loadImage();
            e.setAllStatus(this, (byte) p);
            try {
                portraits[p] = Image.createImage("/h" + e.colorSet + ".png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** All set-up; launchGameThread sets the seats, seed and start player just before. */
    public void run() {
        try {
            buildBoard();
            if (pieceImages == null) {
                Image[] images = new Image[8];
                for (int i = 0; i < images.length; i++) {
                    images[i] = Image.createImage("/p" + i + ".png");
                }
                pieceImages = images;
            }
            seatPlayers();
            // A seed of -1 leaves no shared random generator.
            Main.seededRandom = seed == -1 ? null : new Random(seed);
            // The banner is at least as tall as the 16-pixel portrait, plus 4 pixels of padding.
            bannerHeight = Math.max(16, Main.smallFont.getHeight()) + 4;
            current = startPlayer;
            // The cursor starts on the first cell of the local player's home triangle.
            moveCursorTo(homeBoard[players[humanPlayer].home][0]);
            centreView();
            beginTurn();
            // This is set last: update, drawScreen and handleKey do nothing until it is true, and
            // it is volatile so the canvas thread sees the finished set-up.
            ready = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Puts the cursor on the given cell. */
    private void moveCursorTo(StatusIcon cell) {
        for (int r = 0; r < 17; r++) {
            for (int c = 0; c < 13; c++) {
                if (cells[r][c] == cell) {
                    cursorRow = (byte) r;
                    cursorCol = (byte) c;
                }
            }
        }
    }

    private void centreView() {
        // Adding 12 and 8 aims at the middle of the 22 x 16 cell box.
        scrollTo(columnToX(cursorCol, cursorRow) + 12, rowToY(cursorRow) + 8);
        // The view jumps straight to the target, with no scroll frames.
        viewX = scrollX;
        viewY = scrollY;
        scrollSteps = -1;
    }

    private void beginTurn() {
        IconEntry e = players[current];
        choices = null;
        mustPass = false;
        // The computer waits 3 frames, about 270 ms, before it moves.
        delay = 3;
        if (e.kind == 0) {
            statusLines[0] = Strings.get(24);
            // This is computed once per turn; update then plays the pass for the player.
            mustPass = !hasMove(current);
            // Only searches when the cursor is not already on one of the player's pieces. It stops
            // after the first row that holds one, taking the last such cell in that row.
            for (int r = 0; r < 17 && cells[cursorRow][cursorCol].imageIndex != current; r++) {
                for (int c = 0; c < 13; c++) {
                    if (cells[r][c] != null && cells[r][c].imageIndex == current) {
                        cursorRow = (byte) r;
                        cursorCol = (byte) c;
                    }
                }
            }
            followCursor();
        } else {
            statusLines[0] = e.name + Strings.get(25);
        }
    }

    /** Whether player p has any legal path, without drawing random numbers. */
    private boolean hasMove(byte p) {
        for (int r = 0; r < 17; r++) {
            for (int c = 0; c < 13; c++) {
                // findPaths is used here rather than findBestPath, so checking for a move does not
                // use up values of the seeded sequence.
                if (views[p][r][c] != null && views[p][r][c].imageIndex == p && PathNode.findPaths(views[p], (byte) r, (byte) c, p).length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Turns a path found on player p's view back to canonical coordinates. */
    PathNode[] toCanonical(PathNode[] path, byte p) {
        PathNode[] result = new PathNode[path.length];
        for (int i = 0; i < path.length; i++) {
            // Adding 6 - turns steps completes a full turn back to canonical; with turns 0 it
            // turns all six steps, which leaves the cell in place.
            int rc = turn(path[i].row, path[i].col, 6 - turns[p]);
            result[i] = new PathNode((byte) (rc / 16), (byte) (rc % 16), path[i].cell, path[i].kind);
        }
        return result;
    }

    /** Paths of player p's piece at the canonical cell, one per destination (the shortest). */
    PathNode[][] pathsFrom(byte p, int row, int col) {
        int rc = turn(row, col, turns[p]);
        PathNode[][] all = PathNode.findPaths(views[p], (byte) (rc / 16), (byte) (rc % 16), p);
        Vector kept = new Vector();
        for (int i = 0; i < all.length; i++) {
            PathNode[] path = toCanonical(all[i], p);
            PathNode end = path[path.length - 1];
            // Only one path is kept per end cell. A shorter path replaces the kept one, and on
            // equal length the first found stays; results keep first-seen order.
            int j = 0;
            while (j < kept.size()) {
                PathNode[] other = (PathNode[]) kept.elementAt(j);
                if (other[other.length - 1].cell == end.cell) {
                    break;
                }
                j++;
            }
            if (j == kept.size()) {
                kept.addElement(path);
            } else if (path.length < ((PathNode[]) kept.elementAt(j)).length) {
                kept.setElementAt(path, j);
            }
        }
        PathNode[][] result = new PathNode[kept.size()][];
        kept.copyInto(result);
        return result;
    }

    /** Plays a canonical path of the current player; fewer than two nodes is a pass. */
    void play(PathNode[] path) {
        IconEntry e = players[current];
        // Only the local player's own moves are sent; remote and computer moves are not echoed.
        if (e.kind == 0 && remoteGame) {
            StringBuffer text = new StringBuffer("TURNMOVES,");
            // A pass is sent as "TURNMOVES,0". A move is sent as "TURNMOVES,1,n" followed by row,
            // col and kind for each node; two nodes give 3 + 6 fields.
            if (path.length < 2) {
                text.append('0');
            } else {
                text.append("1,").append(path.length);
                for (int i = 0; i < path.length; i++) {
                    text.append(',').append(path[i].row).append(',').append(path[i].col).append(',').append(path[i].kind);
                }
            }
            Main.instance.session.currentRoom.sendData(text.toString());
        }
        if (path.length < 2) {
            statusLines[1] = e.name + Strings.get(60);
            nextTurn();
            return;
        }
        if (e.kind == 0) {
            humanMoves++;
            statusLines[0] = Strings.get(24);
            // The cursor follows the piece to its landing cell.
            cursorRow = path[path.length - 1].row;
            cursorCol = path[path.length - 1].col;
        }
        // A cursor scroll still running would hold the first hop back: finish it at once.
        if (scrollSteps != -1) {
            viewX = scrollX;
            viewY = scrollY;
            scrollSteps = -1;
        }
        movePath = path;
        // Hop i goes from node i-1 to node i; planPath returns the frames that hop takes.
        pathIndex = 1;
        frames = e.planPath(players, path[0], path[1], false, this, true);
    }

    private void nextTurn() {
        current = (byte) ((current + 1) % playerCount);
        beginTurn();
    }

    private void endMove() {
        movePath = null;
        pathIndex = 0;
        // The check starts with the mover, so if several players finish on the same move, the
        // mover is the winner.
        for (int i = 0; i < playerCount && winner == -1; i++) {
            byte p = (byte) ((current + i) % playerCount);
            if (players[p].allMatch(this, p)) {
                winner = p;
            }
        }
        if (winner != -1) {
            choices = null;
            statusLines[0] = players[winner].kind == 0 ? Strings.get(43) : players[winner].name + Strings.get(41);
        } else {
            nextTurn();
        }
    }

    private void scrollStep() {
        if (scrollSteps > 0) {
            // Each frame covers the remaining distance divided by the steps left, so the last step
            // lands exactly. For example, 50 pixels over 3 steps moves 16, 17 and 17.
            viewX += (scrollX - viewX) / scrollSteps;
            viewY += (scrollY - viewY) / scrollSteps;
            scrollSteps--;
            // -1 means no scroll is running; 0 is never left in place.
            if (scrollSteps == 0) {
                scrollSteps = -1;
            }
        }
    }

    /** One 90 ms frame: the hop animation, the computer's move or a remote move. */
    public void update() {
        if (!ready || paused) {
            return;
        }
        if (movePath != null) {
            // Every player steps its animation, not only the mover.
            for (int j = 0; j < playerCount; j++) {
                players[j].advance(this, (byte) j);
            }
            scrollStep();
            if (--frames <= 0) {
                // Once a hop's frames run out, every player finishes its animation before the next
                // hop is planned.
                for (int j = 0; j < playerCount; j++) {
                    players[j].finish((byte) j);
                }
                pathIndex++;
                if (pathIndex < movePath.length) {
                    frames = players[current].planPath(players, movePath[pathIndex - 1], movePath[pathIndex], false, this, true);
                } else {
                    endMove();
                }
            }
            return;
        }
        // The view keeps scrolling between moves and after the game is won.
        scrollStep();
        if (winner != -1) {
            return;
        }
        IconEntry e = players[current];
        if (e.kind == 1) {
            if (delay > 0) {
                delay--;
            } else {
                play(toCanonical(PathNode.findBestPath(views[current], current, false, !remoteGame), current));
            }
        } else if (e.kind == 2) {
            // Remote turns are played oldest first. queued is lowered with each one so it keeps
            // matching the queue size that setPathReady compares against.
            if (remoteTurns.size() > 0) {
                PathNode[] path = (PathNode[]) remoteTurns.elementAt(0);
                remoteTurns.removeElementAt(0);
                queued--;
                for (int i = 0; i < path.length; i++) {
                    // Received nodes carry coordinates only; their cells are taken from this
                    // board.
                    path[i].cell = cells[path[i].row][path[i].col];
                }
                play(path);
            }
        } else if (mustPass) {
            play(new PathNode[0]);
        }
    }

    /** A remote turn has finished; a message without moves is queued as a pass. */
    public void setPathReady() {
        // If nothing was added since the last call, the turn had no moves, and a pass is queued in
        // its place.
        if (remoteTurns.size() == queued) {
            remoteTurns.addElement(new PathNode[0]);
        }
        queued = remoteTurns.size();
    }

    /** The player with this room number has left: the computer plays the seat. */
    public void setPlayerAuto(int actorNr) {
        // Nothing happens before set-up ends, because players may not exist yet.
        for (int p = 0; ready && p < playerCount; p++) {
            if (players[p].slot == actorNr && players[p].kind == 2) {
                players[p].kind = 1;
            }
        }
    }

    /** Whether a piece centre in board pixels is visible, with room for its jump. */
    public boolean isWithinView(int x, int y) {
        // The piece needs 12 pixels of room on each side, 16 above for the jump and 8 below.
        return x - 12 >= viewX && x + 12 <= viewX + Main.screenWidth && y - 16 >= viewY && y + 8 <= viewY + Main.textAreaHeight - bannerHeight;
    }

    /** Starts a scroll that centres the point; returns its frames (0 when the view stays). */
    public int scrollTo(int x, int y) {
        int h = Main.textAreaHeight - bannerHeight;
        // The target is clamped to the board. On a screen wider than the board the upper bound
        // goes negative, and 0 wins.
        scrollX = Math.max(0, Math.min(x - Main.screenWidth / 2, BOARD_W - Main.screenWidth));
        scrollY = Math.max(0, Math.min(y - h / 2, BOARD_H - h));
        // The scroll moves 24 pixels per frame, rounded up: a 50-pixel move takes 3 frames.
        int steps = (Math.max(Math.abs(scrollX - viewX), Math.abs(scrollY - viewY)) + 23) / 24;
        // With 0 steps any scroll already running is left as it is.
        if (steps > 0) {
            scrollSteps = steps;
        }
        return steps;
    }

    public void drawScreen(Graphics g) {
        int w = Main.screenWidth;
        g.setFont(Main.smallFont);
        if (!ready) {
            AnimatedBackground.drawScene((byte) 0, false, false, g);
            g.setColor(0xFFFFFF);
            g.drawString(Strings.get(47), w / 2, Main.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        boolean human = players[current].kind == 0 && movePath == null && winner == -1;
        // The chosen path is previewed: its cells after the start are drawn in the current
        // player's colour.
        PathNode[] ghost = choices != null ? choices[choice] : null;
        g.setClip(0, bannerHeight, w, Main.textAreaHeight - bannerHeight);
        for (int r = 0; r < 17; r++) {
            int y = rowToY(r) - viewY + bannerHeight;
            // Rows lying wholly outside the board area are skipped.
            if (y < bannerHeight - CELL_H || y > Main.textAreaHeight + CELL_H) {
                continue;
            }
            for (int c = 0; c < 13; c++) {
                if (cells[r][c] != null) {
                    byte override = -1;
                    for (int i = 1; ghost != null && i < ghost.length; i++) {
                        if (ghost[i].cell == cells[r][c]) {
                            override = current;
                        }
                    }
                    cells[r][c].paint(g, players, columnToX(c, r) - viewX, y, override);
                }
            }
        }
        if (human) {
            int r = cursorRow;
            int c = cursorCol;
            if (ghost != null) {
                r = ghost[ghost.length - 1].row;
                c = ghost[ghost.length - 1].col;
            }
            // With a path chosen, the cursor shows its landing cell.
            g.drawImage(pieceImages[7], columnToX(c, r) + 11 - viewX, rowToY(r) + 7 - viewY + bannerHeight, Graphics.VCENTER | Graphics.HCENTER);
        }
        for (int j = 0; j < playerCount; j++) {
            players[j].draw(g, this);
        }
        g.setClip(0, 0, w, Main.screenHeight);
        g.setColor(0x000040);
        g.fillRect(0, 0, w, bannerHeight);
        // After a win the banner shows the winner's portrait instead of the current player's.
        byte shown = winner != -1 ? winner : current;
        if (portraits[shown] != null) {
            g.drawImage(portraits[shown], 2, bannerHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        g.setColor(0xFFFFFF);
        g.drawString(statusLines[0], 22, bannerHeight / 2 - Main.smallFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.fillRect(0, Main.textAreaHeight, w, Main.screenHeight - Main.textAreaHeight);
        if (statusLines[1] != null) {
            g.setColor(0xFFFFFF);
            g.drawString(statusLines[1], 2, Main.screenHeight - Main.smallFont.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        String left = winner != -1 ? "" : remoteGame ? Strings.get(137) : Strings.get(4);
        String right = winner != -1 ? Strings.get(49) : choices != null ? Strings.get(15) : "";
        Main.drawSoftKeys(g, left, right, 128);
    }

    /** Raw key codes in canvas state 4. */
    public void handleKey(int k) {
        if (!ready || paused) {
            return;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // action then stays 0.
            action = Main.instance.canvas.getGameAction(k);
        } catch (Exception e) {
        }
        // After a win, only a soft key or FIRE does anything, and it leaves the game.
        if (winner != -1) {
            if (k == Main.rightSoftKey || k == Main.leftSoftKey || action == Canvas.FIRE) {
                leave();
            }
            return;
        }
        // The left soft key works even when it is not the local player's turn.
        if (k == Main.leftSoftKey) {
            if (remoteGame) {
                Main.instance.canvas.chatScreen = new ChatScreen(Main.instance.session.currentRoom, Strings.get(55), true);
                Main.instance.canvas.showState((byte) 3);
            } else {
                paused = true;
                ScreenController.instance.showMainMenu();
            }
            return;
        }
        if (players[current].kind != 0 || movePath != null) {
            return;
        }
        if (choices != null) {
            if (k == Main.rightSoftKey) {
                choices = null;
                statusLines[0] = Strings.get(24);
            } else if (action == Canvas.LEFT || action == Canvas.UP) {
                // Adding the length first keeps the index non-negative, so stepping back from 0
                // reaches the last choice.
                choice = (choice + choices.length - 1) % choices.length;
            } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                choice = (choice + 1) % choices.length;
            } else if (action == Canvas.FIRE) {
                PathNode[] path = choices[choice];
                choices = null;
                play(path);
            }
            return;
        }
        if (action == Canvas.FIRE) {
            // FIRE does nothing unless the cursor is on one of the current player's pieces.
            if (cells[cursorRow][cursorCol].imageIndex == current) {
                PathNode[][] paths = pathsFrom(current, cursorRow, cursorCol);
                if (paths.length == 0) {
                    statusLines[0] = Strings.get(59);
                } else {
                    choices = paths;
                    choice = 0;
                    statusLines[0] = Strings.get(51);
                }
            }
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            int step = action == Canvas.LEFT ? -1 : 1;
            int c = cursorCol + step;
            // The cursor stays put at either end of the row.
            if (c >= firstCol[cursorRow] && c <= lastCol[cursorRow]) {
                cursorCol = (byte) c;
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            int r = cursorRow + (action == Canvas.UP ? -1 : 1);
            if (r >= 0 && r < 17) {
                // The nearest cell of the next row; ties go right going up and left going down, so
                // up then down comes back.
                int x = columnToX(cursorCol, cursorRow);
                int best = -1;
                for (int c = firstCol[r]; c <= lastCol[r]; c++) {
                    int d = Math.abs(columnToX(c, r) - x);
                    if (best == -1 || d < Math.abs(columnToX(best, r) - x) || d == Math.abs(columnToX(best, r) - x) && action == Canvas.UP) {
                        best = c;
                    }
                }
                cursorRow = (byte) r;
                cursorCol = (byte) best;
            }
        }
        followCursor();
    }

    /** Scrolls the view to the cursor's cell when it is out of view. */
    private void followCursor() {
        int x = columnToX(cursorCol, cursorRow) + 12;
        int y = rowToY(cursorRow) + 8;
        if (!isWithinView(x, y)) {
            scrollTo(x, y);
        }
    }

    /** Game over and a key: a local result goes to the hall of fame, an online game back to the rooms. */
    private void leave() {
        ScreenController sc = ScreenController.instance;
        if (remoteGame) {
            commandAction(null, null);
            return;
        }
        sc.updateHighScores((byte) 10, false);
        String[] old = sc.highScores;
        boolean inserted = false;
        // Only a local win is scored. highScores holds rank, name and score triples.
        if (winner == humanPlayer) {
            // Fewer moves score more: 30 moves give 70, and 100 or more give 1.
            int score = Math.max(1, 100 - humanMoves);
            String name = players[winner].name.toUpperCase();
            Vector rows = new Vector();
            for (int i = 0; i + 2 < old.length; i += 3) {
                // The new entry must beat a score strictly, so on a tie it goes below the older
                // entry.
                if (!inserted && score > Integer.parseInt(old[i + 2])) {
                    rows.addElement(new String[]{name, Integer.toString(score)});
                    inserted = true;
                }
                rows.addElement(new String[]{old[i + 1], old[i + 2]});
            }
            // The score also enters when it beats nothing but the table has fewer than 5 rows.
            if (!inserted && rows.size() < 5) {
                rows.addElement(new String[]{name, Integer.toString(score)});
                inserted = true;
            }
            // Only the top 5 rows are kept, and they are renumbered from 1.
            int n = Math.min(5, rows.size());
            String[] scores = new String[n * 3];
            for (int i = 0; i < n; i++) {
                String[] row = (String[]) rows.elementAt(i);
                scores[i * 3] = Integer.toString(i + 1);
                scores[i * 3 + 1] = row[0];
                scores[i * 3 + 2] = row[1];
            }
            sc.highScores = scores;
        }
        sc.updateHighScores((byte) (inserted ? 12 : 11), false);
    }

    /** Back from the result form (or an online game's end): the game is left. */
    public void commandAction(Command c, Displayable d) {
        // The remote queue and the seeded generator are cleared so they cannot carry over into the
        // next game.
        remoteTurns.removeAllElements();
        Main.seededRandom = null;
        ScreenController.instance.clearActiveGame();
        if (remoteGame) {
            ScreenController.instance.showOnlineMenu();
        } else {
            ScreenController.instance.showMainMenu();
        }
    }
}
