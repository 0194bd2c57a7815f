import java.util.Stack;
import java.util.Vector;

/// <summary>A path node is a value object used in constructing unique incomplete move paths in the game.
/// It also provides some utility methods for identifying the most 'desirable' path from a selection.</summary>
public class PathNode
{
    //
    // Fields
    //

    /// <summary>
    /// The row index in the game board.
    /// </summary>
    public byte row;

    /// <summary>
    /// The column index in the game board.
    /// </summary>
    public byte col;

    /// <summary>
    /// The move icon at this point.
    /// </summary>
    public StatusIcon cell;

    /// <summary>
    /// The kind of node this is (origin, destination or branch).
    /// </summary>
    public byte kind;

    /// <summary>
    /// Value representing the first node in a move path.
    /// </summary>
    public static byte ORIGIN = 0;

    /// <summary>
    /// Value representing the last node in a complete move path.
    /// </summary>
    public static byte DESTINATION = 1;

    /// <summary>
    /// Value representing an intermediate path node.
    /// </summary>
    public static byte BRANCH = 2;

    /// Initialises a new instance of the PathNode class.</summary>
    public PathNode ()
    {
    }

    /// Initialises a new instance of the PathNode class.</summary>
    public PathNode (byte row, byte col, StatusIcon cell, byte kind)
    {
        this.row = row;
        this.col = col;
        this.cell = cell;
        this.kind = kind;
    }

    //
    // Methods
    //

    /// <summary>
    /// Calls private recursive <see>extendPaths</see> method to find all possible paths available for the given
    /// colour around its current position.
    /// </summary>
    /// <param name="cells">The cells.</param>
    /// <param name="row">The row to start from.</param>
    /// <param name="col">The col to start from.</param>
    /// <param name="colour">The colour of the player who is to move.</param>
    /// <returns>Array of origin -> destination paths.</returns>
    public static PathNode[][] findPaths (StatusIcon[][] cells, byte row, byte col, byte colour)
    {
        Vector allPaths = new Vector ();

        // The 'node' representing the origin of this step
        PathNode origin = new PathNode (row, col, cells [row] [col], PathNode.ORIGIN);

        // A stack of path segments which comprise a single unique path
        Stack paths = new Stack ();
        // The origin stays at the bottom of the stack, so the visited check keeps every path from
        // landing back on it.
        paths.push (origin);
        // Mode 0 allows one-away destinations on the first step only.
        return PathNode.extendPaths (cells, (byte) 0, colour, paths);
    }

    /// <summary>
    /// Finds unique paths around its current position and then recurses down the tree of paths until all endpoints have
    /// been found.
    /// </summary>
    /// <param name="cells">The cells.</param>
    /// <param name="iteration">0 for the first step from the origin, 1 for every later step.</param>
    /// <param name="colour">The seat colour of the player who is to move.</param>
    /// <param name="paths">The 'chain' containing all path segments to <em>this</em> iteration.</param>
    /// <returns>Array of complete paths (origin to destination) from this node.</returns>
    private static PathNode[][] extendPaths (StatusIcon[][] cells, byte iteration, byte colour, Stack paths)
    {
        // An array of the possible path 'pointers' from this point
        PathNode current = (PathNode) paths.elementAt (paths.size () - 1);
        // The top of the stack is the node being extended.
        PathNode[] possible = PathNode.getNeighbours (cells, current.row, current.col, colour, iteration);

        // Container for all unique paths from this point
        Vector results = new Vector ();
        int i;
        for (i = 0; i < possible.length; i++)
        {
            // Check that this path segment hasn't ben visited previously in this iteration
            boolean visited;
            int j;

            visited = false;
            // The stack holds the chain from the origin to the current node, so a landing already
            // on it is skipped. Without this check the jump search would bounce between two cells
            // forever. The check covers this chain only, so one cell can still end several
            // different paths.
            for (j = 0; j < paths.size () && !visited; j++)
            {
                PathNode pn;

                pn = (PathNode) paths.elementAt (j);
                if (pn.row == possible [i].row && pn.col == possible [i].col)
                    visited = true;
            }

            // If the path segment hasn't been 'used' yet
            if (!visited)
            {
                // Add the path 'origin' -> 'destination' to the results if it hasn't been visited previously 
                PathNode[] p;
                PathNode[][] pathsBranch;

                p = new PathNode[2];
                p [0] = current;
                p [1] = possible [i];
                // Each step is stored as a path of its own, so a jump chain A-B-C gives both [A,
                // B] and [A, B, C]; stopping at any landing is a separate result.
                results.addElement (p);

                // If the path 'pointer' we're considering isn't a complete path then push it onto the stack and see
                // if there are any onward paths from there (by recursively calling 'extendPaths')
                if (possible [i].kind != PathNode.DESTINATION)
                {
                    // Recurse based on current position
                    paths.push (possible [i]);
                    // Mode 1 leaves out one-away moves, so after a jump only further jumps are
                    // found.
                    pathsBranch = PathNode.extendPaths (cells, (byte) 1, colour, paths);
                    // The pop must match the push so the stack again holds the chain up to current
                    // for the next sibling.
                    paths.pop ();

                    // Prepend the current path node to the complete paths from this node to form the 'origin' -> 'destination'
                    int j2;
                    for (j2 = 0; j2 < pathsBranch.length; j2++)
                    {
                        byte offset;
                        
                        // If the head of the branch being considered is actually this node and not just a sibling of it
                        // then
                        offset = 0;
                        // Every path the recursive call returns starts with that call's current
                        // node, which is the same object pushed as possible[i]; that repeated head
                        // is dropped. Example: branch [B, C, D] gives offset 1 and p = [current,
                        // B, C, D], length 2 + 3 - 1 = 4.
                        if (possible [i].equals (pathsBranch [j2] [0]))
                            offset++;

                        // Create the new head of the path
                        p = new PathNode [2 + pathsBranch [j2].length - offset];
                        p [0] = current;
                        p [1] = possible [i];

                        // Copy the branch on to the end of it (excluding the duplicate node if applicable)
                        System.arraycopy (pathsBranch [j2], offset, p, 2, pathsBranch [j2].length - offset);
                        results.addElement (p);
                    }
                }
            }
        }

        // 'results' will contain all of the paths from this node, but we need to return a full order 2 array where the
        // first dimension represents the paths and the second the nodes
        PathNode[][] p2 = new PathNode [results.size ()] [];
        // results holds only PathNode[] elements, so copyInto a PathNode[][] works; with no moves
        // the result is a zero-length array.
        results.copyInto (p2);
        return p2;
    }

    /// <summary>
    /// Gets all possible neighbours of this path node.
    /// </summary>
    /// <param name="cells">The cells.</param>
    /// <param name="row">The row to start from.</param>
    /// <param name="col">The col to start from.</param>
    /// <param name="colour">The seat colour of the player who is to move.</param>
    /// <param name="iteration">The search mode: 0 or 1 while building paths (1 leaves out one-away destinations),
    /// 2 for neighbours of the same colour, 3 for neighbours of any other value.</param>
    /// <returns>Array of all neighbours (i.e. all possible 'next' nodes to visit in this path).</returns>
    private static PathNode[] getNeighbours (StatusIcon[][] cells, byte row, byte col, byte colour, byte iteration)
    {
        // Each addIfValid call pairs a one-away cell with the landing beyond it in the same
        // direction. Odd rows reach up and down to columns col-1 and col, even rows to col and
        // col+1. From row 5, col 6 the up pair is (4, 6) then (3, 7), and the up-left pair is (4,
        // 5) then (3, 5).
        Vector neighbours;

        neighbours = new Vector ();

        // Looking at left and right
        PathNode.addIfValid (cells, row, (byte) (col - 1), row, (byte) (col - 2), colour, iteration, neighbours);
        // Indexes can come out negative or past the edge here; addIfValid rejects them.
        PathNode.addIfValid (cells, row, (byte) (col + 1), row, (byte) (col + 2), colour, iteration, neighbours);

        // There's bunch of different cases to consider for up and down, based on whether the board position is an
        // even or odd numbered row.
        if (row % 2 == 1)
        {
            // Looking up
            PathNode.addIfValid (cells, (byte) (row - 1), col, (byte) (row - 2), (byte) (col + 1), colour, iteration, neighbours);

            // Looking down
            PathNode.addIfValid (cells, (byte) (row + 1), col, (byte) (row + 2), (byte) (col + 1), colour, iteration, neighbours);

            // Looking down and left
            PathNode.addIfValid (cells, (byte) (row + 1), (byte) (col - 1), (byte) (row + 2), (byte) (col - 1), colour, iteration, neighbours);

            // Looking up and left
            PathNode.addIfValid (cells, (byte) (row - 1), (byte) (col - 1), (byte) (row - 2), (byte) (col - 1), colour, iteration, neighbours);
        }
        else
        {
            // Looking up
            PathNode.addIfValid (cells, (byte) (row - 1), col, (byte) (row - 2), (byte) (col - 1), colour, iteration, neighbours);

            // Looking down
            PathNode.addIfValid (cells, (byte) (row + 1), col, (byte) (row + 2), (byte) (col - 1), colour, iteration, neighbours);

            // Looking down and right
            PathNode.addIfValid (cells, (byte) (row + 1), (byte) (col + 1), (byte) (row + 2), (byte) (col + 1), colour, iteration, neighbours);

            // Looking up and right
            PathNode.addIfValid (cells, (byte) (row - 1), (byte) (col + 1), (byte) (row - 2), (byte) (col + 1), colour, iteration, neighbours);
        }

        PathNode[] p2 = new PathNode [neighbours.size ()];
        neighbours.copyInto (p2);
        return p2;
    }

    /// <summary>
    /// Determines if <paramref name="row" /> and <paramref name="col" /> are valid locations with respect to the board
    /// state, adding them to <paramref name="neighbours" /> if they are. While building paths (modes 0 and 1) also
    /// adds the two-space-away node as a branch when the one-away cell does not hold value 8 and the two-away cell
    /// is passable.
    /// </summary>
    /// <param name="cells">The game board.</param>
    /// <param name="row">The row to start from.</param>
    /// <param name="col">The col to start from.</param>
    /// <param name="row2">The two-away row to start from.</param>
    /// <param name="col2">The two-away col to start from.</param>
    /// <param name="colour">The seat colour of the player who is to move.</param>
    /// <param name="iteration">The search mode (see <see>getNeighbours</see>).</param>
    /// <param name="neighbours">The neighbours so far.</param>
    private static void addIfValid (StatusIcon[][] cells, byte row, byte col, byte row2, byte col2, byte colour, byte iteration, Vector neighbours)
    {
        // Set when the two-space-away node should be considered
        boolean canJump = false;
        
        // Indexes are held to a fixed 17 by 13 board, not to the size of cells, and a null cell
        // counts as off the board. canJump can only become true inside this block, so a landing is
        // never added beyond an out-of-range or null one-away cell. Modes 2 and 3 never set it and
        // add only one-away cells. In the mode test && binds tighter than ||, giving (mode 2 and
        // same colour) or (mode 3 and any other value).
        if (row >= 0 && row < 17 && col >= 0 && col < 13 && cells [row] [col] != null)
        {
            // Moves
            if (iteration == 0 || iteration == 1)
            {
                // If this colour can legally reach the one-away destination then add it to the collection
                if (PathNode.isPassable (cells, row, col, colour) && iteration != 1)
                    neighbours.addElement (new PathNode (row, col, cells [row] [col], PathNode.DESTINATION));
                
                // Only a one-away cell whose value is not 8 can be jumped over
                canJump = cells [row] [col].imageIndex != 8;
            }
            // Mode 2 collects neighbours of the same colour, mode 3 neighbours of any other value
            else if (iteration == 2 && cells [row] [col].imageIndex == colour || iteration == 3 && cells [row] [col].imageIndex != colour)
            {
                // Destinations
                neighbours.addElement (new PathNode (row, col, cells [row] [col], PathNode.DESTINATION));
            }
        }

        // Add the two-away node as a branch if it is on the board and passable
        if (canJump && row2 >= 0 && row2 < 17 && col2 >= 0 && col2 < 13)
            if (cells [row2] [col2] != null && PathNode.isPassable (cells, row2, col2, colour))
                neighbours.addElement (new PathNode (row2, col2, cells [row2] [col2], PathNode.BRANCH));
    }

    /// <summary>
    /// Determines if a cell on the board can be legally passed over by the specified colour.
    /// </summary>
    /// <param name="cells">The cells.</param>
    /// <param name="row">The row index.</param>
    /// <param name="col">The col index.</param>
    /// <param name="colour">The seat colour of the player who is to move.</param>
    /// <returns><c>true</c> if the cell at <paramref name="row" /> and <paramref name="col" /> holds value 8, or
    /// lies in rows 0 to 3 and holds another colour.</returns>
    private static boolean isPassable (StatusIcon[][] cells, byte row, byte col, byte colour)
    {
        // Callers check bounds and null first, since cells is indexed directly. Outside rows 0 to
        // 3 only value 8 is passable.
        boolean legal;

        // A cell holding value 8 is always passable
        legal = cells [row] [col].imageIndex == 8;

        // Putting this check into a seperate statement for readability
        if (!legal && row < 4)
            if (cells [row] [col].imageIndex != colour)
                legal = true;

        return legal;
    }

    /// <summary>
    /// Finds the best 'move' (a <see>PathNode</see> array encapsulating a move or a jump) for the given colour. Returns
    /// an empty zero-length array for no available moves.
    /// </summary>
    /// <param name="cells">The cells.</param>
    /// <param name="colour">The seat colour of the player who is to move.</param>
    /// <param name="allSame">If set to <c>true</c> then every path is a candidate regardless of its score; if
    /// <c>false</c> then only the highest-scoring paths are candidates.</param>
    /// <param name="randomise">If set to <c>true</c> then choose between several candidates with
    /// <see>Main.randomInRange</see>; if <c>false</c> then with <see>Main.seededRandomInRange</see>.</param>
    /// <returns>The best possible path.</returns>
    public static PathNode[] findBestPath (StatusIcon[][] cells, byte colour, boolean allSame, boolean randomise)
    {
        // Collection to hold all paths for all icons of a given colour on the board
        Vector allPaths = new Vector ();

        // Collection to hold the scores for the paths for each icon of a given colour on the board
        Vector allScores = new Vector ();

        byte row;
        // Every cell holding colour is searched in mode 0.
        for (row = 0; row < cells.length; row++)
        {
            byte col;

            for (col = 0; col < cells [row].length; col++)
            {
                // If there is an icon at this particular point and it is coloured 'colour' then...
                if (cells [row] [col] != null && cells [row] [col].imageIndex  == colour)
                {
                    // Call the recursive method to find all possible paths from this icon, and
                    // cache them in the collection
                    PathNode origin = new PathNode (row, col, cells [row] [col], PathNode.ORIGIN);
                    Stack paths = new Stack ();
                    paths.push (origin);
                    PathNode[][] pathsTmp = PathNode.extendPaths (cells, (byte) 0, colour, paths);
                    // allPaths and allScores are filled in step, so index i means the same icon in
                    // both. iconIndexes stores that index, not a board position.
                    allPaths.addElement (pathsTmp);

                    // Score the paths
                    short[] scores = PathNode.scorePaths (pathsTmp, cells, colour);
                    allScores.addElement (scores);
                }
            }
        }

        // Having obtained all paths from all the icons on the board, we can now collate the scores and select the
        // single 'winning' path. Note that this has to take into account that there may be multiple paths which
        // achieve the same score, so collect them all in a seperate structure.

        Vector iconIndexes = new Vector ();
        Vector pathIndexes = new Vector ();
        short highestScore;

        // Starting at the lowest short means the first score seen always becomes the best or ties
        // with it.
        highestScore = Short.MIN_VALUE;
        int i;
        for (i = 0; i < allScores.size (); i++)
        {
            // We already have the effective score of all possible paths from a given icon, all that's required now is
            // to collate them and work out which one had the 'highest' score (if there are multiple paths with the
            // same score then we keep all of them at this point and decide on a random basis later)
            short[] scores;

            scores = (short[]) allScores.elementAt (i);
            int i1;
            for (i1 = 0; i1 < scores.length; i1++)
            {
                // We have to explicitly set a flag as to whether the current score should be persisted as the 'new best'
                // score or whether it is 'equal to' the current best and should be kept. This flag is set by the
                // specific testing case below
                boolean bestScore;

                bestScore = false;
                // With allSame every path is a candidate and highestScore is never updated.
                if (allSame)
                {
                    // Every path is a candidate and needs to be cached
                    bestScore = true;
                }
                else if (scores [i1] > highestScore)
                {
                    // Otherwise we only consider the scores with the highest value, in which case remove any existing
                    // scores, update the best score and cache the current path.
                    highestScore = scores [i1];
                    // Both lists are cleared together to stay parallel; the pick below reads both
                    // at the same index.
                    iconIndexes.removeAllElements ();
                    pathIndexes.removeAllElements ();
                    bestScore = true;
                }
                // If the score is not greater than an already-encountered score but it is equal to the current 'best'
                // then cache the path, otherwise ignore this particular path (since it is inferior to a path with a
                // 'better' score
                else if (scores [i1] == highestScore)
                {
                    bestScore = true;
                }

                // Record the path we've been considering
                if (bestScore)
                {
                    // Cache the icon index and path index in a couple of collections. Later we can traverse these
                    // collections to identify a unique path.
                    iconIndexes.addElement (new Integer (i));
                    pathIndexes.addElement (new Integer (i1));
                }
            }
        }

        PathNode[] result;
        // Empty when the colour has no icons on the board or none of them has a path.
        if (iconIndexes.size () > 0)
        {
            // Select a random candidate, which identifies a unique path
            Integer iconIndex;
            Integer pathIndex;
            // With one candidate no random number is drawn, so the seeded generator only advances
            // when there is a real choice.
            if (iconIndexes.size () == 1)
            {
                iconIndex = (Integer) iconIndexes.elementAt (0);
                pathIndex = (Integer) pathIndexes.elementAt (0);
            }
            else
            {
                // pick indexes both lists, so it must stay within 0 to size - 1.
                int pick = randomise ? Main.randomInRange (0, iconIndexes.size () - 1) : Main.seededRandomInRange (0, iconIndexes.size () - 1);
                iconIndex = (Integer) iconIndexes.elementAt (pick);
                pathIndex = (Integer) pathIndexes.elementAt (pick);
            }

            // Using the indexes, retrieve the path that is to be taken
            result = ((PathNode[][]) allPaths.elementAt (iconIndex.intValue ())) [pathIndex.intValue ()];
        }
        else
        {
            // No possible moves; an empty array rather than 'null'
            result = new PathNode [0];
        }

        return result;
    }

    /// <summary>
    /// Heuristing of the given all possible valid moves from a single icon's perspective, where the icon is of the
    /// specified colour.
    /// </summary>
    /// <param name="paths">The possible paths for a single icon of the given colour.</param>
    /// <param name="cells">The cells.</param>
    /// <param name="colour">The seat colour of the player who is to move.</param>
    /// <returns>The scores for a single path.</returns>
    private static short[] scorePaths (PathNode[][] paths, StatusIcon[][] cells, byte colour)
    {
        short[] scores;

        // Cache for all scores in all paths
        scores = new short [paths.length];

        int i;

        // Example: origin row 10 to destination row 6 starts at 10*3 + 4*7 = 58 before the other
        // terms. A sideways move on row 5 starts at 15 + 0 - 4 = 11, and moving down makes the row
        // term negative.
        for (i = 0; i < paths.length; i++)
        {
            // Path is stored origin -> destination, so select first and last
            PathNode origin = paths [i] [0];
            // Every path has at least two nodes, with the origin first and the destination last.
            PathNode destination = paths [i] [paths [i].length - 1];

            // Score from start row alone (encourage rises)
            scores [i] = (short) (origin.row * 3);

            // Seven per row moved up, nil if the row is unchanged
            scores [i] += (origin.row - destination.row) * 7;

            // Penalise if movement was sideways
            if (origin.row == destination.row)
                scores [i] -= 4;

            // Reward same-coloured neighbours of the destination, penalise neighbours of any other value
            if (PathNode.getNeighbours (cells, destination.row, destination.col, colour, (byte) 2).length > 0)
                scores [i] += 2;
            // Both checks look at the board before the move, so the origin cell still holds
            // colour. It can therefore count as a same-colour neighbour of a one-step destination.
            if (PathNode.getNeighbours (cells, destination.row, destination.col, colour, (byte) 3).length > 0)
                scores [i] -= 2;

            // Leaving the top centre is penalised, ending there is rewarded
            if (PathNode.isInTopCentre (origin))
                scores [i] -= 10;
            if (PathNode.isInTopCentre (destination))
                scores [i] += 5;

            // Either extreme left or way to the right are bad places to be (any higher/lower values for col are disregarded)
            if (destination.col < 4)
            {
                scores [i] -= 2;
                // Moving rightwards into the left edge is less bad
                if (origin.col < destination.col)
                    scores [i] += 5;
            }
            // The penalties add up. Columns 0 and 1 lose 2 + 5 = 7 and columns 2 and 3 lose 2, so
            // moving from column 1 to column 3 nets -2 + 5 = +3.
            if (destination.col < 2)
				 scores [i] -= 5;
            if (destination.col > 8)
            {
                scores [i] -= 2;
                // Moving leftwards into the right edge is less bad
                if (destination.col < origin.col)
                    scores [i] += 5;
            }
            // Columns 11 and 12 lose 2 + 5 = 7, and columns 9 and 10 lose 2.
            if (destination.col > 10)
                scores [i] -= 5;

            // On row 5, reward moves towards the column found by findNearestFree
            if (origin.row == 5 && destination.row == 5)
            {
                byte nearestFreeCol;

                nearestFreeCol = PathNode.findNearestFree (cells, origin.col, colour);
                // The reward is the number of columns moved towards the free column; origin 7,
                // destination 5 and free column 4 gives +2. A result of -1 can never pass the
                // right-hand test, since origin.col is never negative.
                if (nearestFreeCol != -1 && nearestFreeCol < origin.col && destination.col < origin.col)
                    scores [i] += origin.col - destination.col;
                else if (nearestFreeCol > origin.col && destination.col > origin.col)
                    scores [i] += destination.col - origin.col;
            }
        }

        return scores;
    }

    /**
     * Rows 0 to 3 and columns 4 to 8 inclusive, the same area findNearestFree searches.
     */
    private static boolean isInTopCentre (PathNode node)
    {
        return node.row < 4 && (node.col >= 4 && node.col <= 8);
    }

    /// <summary>
    /// Looks through rows 3 to 0 for passable cells in columns 4 to 8, to the left and to the right of the given
    /// column, and picks the nearer one, preferring the one found in the higher-numbered row.
    /// </summary>
    /// <param name="cells">The board cells.</param>
    /// <param name="col">The column from which to look.</param>
    /// <param name="colour">The seat colour of the player who is to move.</param>
    /// <returns>The column index of the chosen cell, or -1 if none was found.</returns>
    private static byte findNearestFree (StatusIcon[][] cells, byte col, byte colour)
    {
        byte i;
        byte iLeftCol = -1;
        byte iLeftRow = -1;

        // Check up and to the left
        for (i = 3; i >= 0; i--)
        {
            byte j;

            // The iLeftCol test stops every later row once a cell is found. The left find is
            // therefore in the highest-numbered row that has one, and nearest to col within that
            // row. Both searches include col itself.
            for (j = col; j >= 4 && iLeftCol == -1; j--)
                if (cells [i] [j] != null && PathNode.isPassable (cells, i, j, colour))
                {
                    iLeftRow = i;
                    iLeftCol = j;
                }
        }

        // Check up and to the right
        byte iRightCol = -1;
        // Stop once above the row already found on the left
        for (i = 3; i >= 0 && (iLeftRow == -1 || i >= iLeftRow); i--)
        {
            byte j;

            // The search stops at column 8, so a col above 8 searches nothing.
            for (j = col; j <= 8 && iRightCol == -1; j++)
            {
                if (cells [i] [j] != null && PathNode.isPassable (cells, i, j, colour))
                {
                    iRightCol = j;

                    // If this is lower than the left-hand find then drop the left-hand one
                    if (i > iLeftRow)
                    {
                        // This is also reached when nothing was found on the left (iLeftRow -1),
                        // and the outer loop then ends after this row.
                        iLeftRow = i;
                        iLeftCol = -1;
                    }
                }
            }
        }

        int pathLength = -99;
        byte leftDistance = -99;
        // leftDistance is col - iLeftCol and never negative; -99 marks no left find.
        if (iLeftCol != -1)
            leftDistance = (byte) (col - iLeftCol);

        // Return the right-hand column if there is no left-hand one or it is nearer, otherwise the left-hand one
        byte returnCol;
        if (iRightCol != -1)
        {
            // Ties go left: col 6 with finds at 5 and 7 gives a distance of 1 each way, and 5 is
            // returned. The method returns -1 when neither side found a cell.
            if (leftDistance == -99)
                returnCol = iRightCol;
            else if (iRightCol - col < leftDistance)
                returnCol = iRightCol;
            else 
                returnCol = iLeftCol;
        }
        else
        {
            returnCol = iLeftCol;
        }

        return returnCol;
    }

	public String toString()
	{
        // Starting the expression with a String makes each ',' append as text rather than add as a
        // number; row 3, col 5, kind 2 gives "3,5,2".
        return ""+row+','+col+','+kind;
	}
}
