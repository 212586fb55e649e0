/*
 * Plays chess on static state: a 120-entry mailbox board, moveHistory with one record per ply, and
 * pieceLinks holding a doubly linked list of occupied squares for each side. The OFF border is two
 * rows deep above and below and one column wide at each side, so every knight jump and slide from
 * a real square stays inside the array. During search only play and unplay change the board, the
 * lists and plyCount, and they must be paired last-in first-out. generate yields pseudo-legal
 * moves, and legalMoves and search keep only those that leave the mover's king unattacked once
 * played. refreshBoard publishes the legal moves and check state to ChessGame, and findBestMove
 * tries the opening book, then deepens an alpha-beta search one ply per iteration.
 */
import java.util.Random;

/**
 * The chess engine under ChessGame: a 10-wide mailbox board, one MoveRecord per ply, each side's
 * piece list in pieceLinks, the legal-move generator and an iterative-deepening alpha-beta search.
 */
public class GameBase {

	// A piece is type<<4 | colour: type 1 pawn .. 6 king, colour 1 White, 2 Black; OFF is the border.
	private static final int OFF = 0x7f;
	/**
	 * File is sq % 10 and rank is sq / 10 - 1, so a1 is 21, e1 is 25 and h8 is 98. Every other
	 * entry holds OFF.
	 */
	public static int[] board = new int[120];
	public static int[] startBoard = new int[120];
	/**
	 * 1 for White and 2 for Black, so 3 - side always gives the other colour.
	 */
	public static int sideToMove = 1;
	/**
	 * The current position's record is moveHistory[plyCount - 1], so a fresh game sits at 1 with
	 * record 0 as its start.
	 */
	public static int plyCount = 1;
	public static int moveCount;
	public static MoveRecord[] moveHistory = new MoveRecord[512];
	/**
	 * Indexed by piece type. The king counts 0, so each side starts with 8*100 + 4*300 + 2*500 +
	 * 900 = 3900.
	 */
	public static int[] pieceValues = { 0, 100, 300, 300, 500, 900, 0 };
	// Castling rights lost when the piece on a square moves or is taken: 1 and 2 White's king and
	// queen side, 4 and 8 Black's.
	public static int[] castleMask = new int[120];
	/**
	 * One node per square: toIndex is the next piece's square, fromIndex the previous one, and 0
	 * ends a list. Entries 1 and 2 are the heads of White's and Black's lists, and since
	 * setupPieces puts the king first, pieceLinks[side].toIndex is that side's king square.
	 */
	public static MoveRecord2[] pieceLinks = new MoveRecord2[120];
	public static int moveListSize;
	public static boolean isCheck;
	public static long seed;
	public static Random random = new Random();
	/**
	 * captureDepth is how many plies past depth 0 the capture search goes, searchDepth is the
	 * deepest iteration, and thinkTime is the number of seconds after which no new iteration
	 * starts.
	 */
	public static int captureDepth = 4, searchDepth = 1, thinkTime = 10;
	/**
	 * searchProgress is the depth of the iteration now running and selectedIndex is the root move
	 * being searched; both are read while findBestMove runs.
	 */
	public static int searchProgress, selectedIndex;

	/**
	 * Holds positionKey per ply, written by refreshBoard and recordMove and compared to count
	 * repetitions.
	 */
	private static long[] positionKeys = new long[512];
	// Per ply, the list entry that a taken piece followed, so that undoing puts it back in place
	private static int[] takenAfter = new int[512];
	// Diagonal steps first, then straight ones.
	private static final int[] DIRS = { -11, -9, 9, 11, -10, -1, 1, 10 };
	private static final int[] KNIGHT = { -21, -19, -12, -8, 8, 12, 19, 21 };
	/**
	 * INF lies beyond any score; a mate is scored as MATE less the ply it happens at.
	 */
	private static final int MATE = 100000, INF = 1000000;

	static {
		for (int i = 0; i < 120; i++) {
			if (i % 10 == 0 || i % 10 == 9 || i < 21 || i > 98) startBoard[i] = OFF;
			// Every square gets its own node, so a piece's node is simply the one at its square.
			pieceLinks[i] = new MoveRecord2();
		}
		for (int f = 1; f <= 8; f++) {
			// Back-rank piece types from the a-file to the h-file.
			int type = "42356324".charAt(f - 1) - '0';
			startBoard[20 + f] = type << 4 | 1;
			startBoard[30 + f] = 0x11;
			startBoard[80 + f] = 0x12;
			startBoard[90 + f] = type << 4 | 2;
		}
		// Moving or capturing on e1 clears both of White's rights (3), on a1 only the queen side
		// (2) and on h1 only the king side (1). Black's squares use the same bits shifted up by
		// two.
		castleMask[21] = 2; castleMask[25] = 3; castleMask[28] = 1;
		castleMask[91] = 8; castleMask[95] = 12; castleMask[98] = 4;
	}

	// The low bits of nextInt() differ between nearby seeds, where the first nextInt(n) does not.
	public static int randomInt(int min, int max) {
		// The shift makes the value non-negative, so the remainder falls in 0..max-min; for
		// example randomInt(0, 3) gives 0 to 3.
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	public static void resetState() {
		plyCount = 1;
		moveCount = 0;
		// Record 0 carries an empty move, so generate's check on the last move's type finds no
		// double step and allows no en passant at the start.
		moveHistory[0] = new MoveRecord();
		moveHistory[0].move = new MoveRecord2();
		ChessGame.whiteTime = ChessGame.blackTime = ChessGame.timeBonus = 0;
		ChessGame.countDown = false;
		ChessGame.lastClockTick = System.currentTimeMillis();
		ChessGame.hintBlink = -1;
		MoveHistoryCanvas.clearHistory();
	}

	public static void initGame() {
		ChessGame.lastClockTick = System.currentTimeMillis();
	}

	// Builds both piece lists, king first, and both materials from the board
	public static void setupPieces() {
		MoveRecord r = moveHistory[plyCount - 1];
		r.whiteMaterial = r.blackMaterial = 0;
		// Empties both lists before they are rebuilt from the board.
		pieceLinks[1].toIndex = pieceLinks[2].toIndex = 0;
		// Kings come in the second pass. Each link inserts right after the head, so the last piece
		// added, the king, ends up first.
		for (int king = 0; king < 2; king++)
			for (int sq = 21; sq < 99; sq++) {
				int p = board[sq];
				if (p != 0 && p != OFF && (p >> 4 == 6) == (king == 1)) {
					// The colour bits equal the list head's index, 1 or 2.
					link(sq, p & 3);
					addMaterial(r, p, 1);
				}
			}
	}

	public static void applyHandicap() {
		setupPieces();
	}

	public static void initPosition() {
		refreshBoard();
	}

	public static void refreshBoard() {
		// Copies the first 100 entries, which covers every real square up to 98.
		System.arraycopy(board, 0, ChessGame.squarePieces, 0, 100);
		int[] list = new int[256];
		moveListSize = legalMoves(list);
		// Drops the move type, so ChessGame sees from<<16 | to; e2e4, for example, is 35<<16 | 55.
		for (int i = 0; i < moveListSize; i++) ChessGame.moveList[i] = list[i] & 0xffffff;
		isCheck = isInCheck(sideToMove);
		ChessGame.hintBlink = -1;
		ChessGame.hintFrom = ChessGame.hintTo = 0;
		// This key is the base that later repetitions are counted against.
		positionKeys[plyCount - 1] = positionKey();
	}

	public static void recordMove(MoveRecord2 m) {
		play(m);
		long key = positionKeys[plyCount - 1] = positionKey();
		int seen = 0;
		// Steps back two plies at a time, so only positions with the same side to move are
		// compared; after Nf3 Nf6 Ng1 Ng8, key 4 matches key 0 and the count is 1.
		for (int p = plyCount - 3; p >= 0; p -= 2)
			if (positionKeys[p] == key) seen++;
		moveHistory[plyCount - 1].repetitionCount = (byte) seen;
	}

	public static void takeBack() {
		unplay();
		// White is to move again only when a Black move was undone, and only then does the
		// full-move count step back.
		if (sideToMove == 1) moveCount--;
	}

	public static boolean isInCheck(int side) {
		// The head of the side's list is its king, so this asks whether the opponent attacks the
		// king's square.
		return attacked(pieceLinks[side].toIndex, 3 - side);
	}

	public static MoveRecord2 findBestMove() throws InterruptedException {
		if (OpeningBook.open) {
			MoveRecord2 m = OpeningBook.pickBookMove();
			if (m != null) return m;
		}
		MoveRecord2 best = new MoveRecord2();
		int[] root = new int[256];
		// startPly lets an interrupted search unwind every ply it played.
		int n = legalMoves(root), startPly = plyCount;
		// Shuffling the root moves lets the game number choose among moves of equal score.
		for (int i = n - 1; i > 0; i--) {
			// A Fisher–Yates shuffle driven by randomInt, so a seeded game always tries the root
			// moves in the same order.
			int j = randomInt(0, i), m = root[i];
			root[i] = root[j];
			root[j] = m;
		}
		// Time is checked only after a finished iteration, so an iteration that is already running
		// is never cut short by time.
		long stop = System.currentTimeMillis() + thinkTime * 1000L;
		try {
			// With no legal moves the loop never runs, and the empty record made above is
			// returned.
			for (searchProgress = 1; searchProgress <= searchDepth && n > 0; searchProgress++) {
				int alpha = -INF, bestIndex = 0;
				for (selectedIndex = 0; selectedIndex < n; selectedIndex++) {
					play(toRecord(root[selectedIndex]));
					// The child's beta is -alpha, so a reply that already refutes the move cuts
					// that subtree off early.
					int v = -search(searchProgress - 1, -INF, -alpha);
					unplay();
					// Strict comparison keeps the first of equal scores, which is the one the
					// shuffle placed first.
					if (v > alpha) {
						alpha = v;
						bestIndex = selectedIndex;
					}
				}
				int m = root[bestIndex];
				// Moves the best move to the front and shifts the others right, so [a,b,c,d] with
				// d best becomes [d,a,b,c] and the next, deeper iteration searches d first.
				System.arraycopy(root, 0, root, 1, bestIndex);
				root[0] = m;
				best = toRecord(m);
				// The break comes before the increment, so searchProgress stays at the depth just
				// finished.
				if (System.currentTimeMillis() > stop) break;
			}
		} catch (InterruptedException e) {
			while (plyCount > startPly) unplay();
			// stopRequest 2 asks for the best move of the last finished iteration.
			if (ChessGame.stopRequest != 2 || best.moveType == 0) throw e;
		}
		return best;
	}

	// Alpha-beta from the side to move's view; at depth 0 and below only captures and promotions
	// are searched, down to captureDepth plies.
	private static int search(int depth, int alpha, int beta) throws InterruptedException {
		// Polled at every node. The exception passes up through every frame to findBestMove, which
		// unplays back to the root.
		if (ChessGame.stopRequest != 0) throw new InterruptedException();
		boolean quiet = depth <= 0;
		if (quiet) {
			int standPat = evaluate();
			// With captureDepth 4, depths 0, -1, -2 and -3 search captures and depth -4 returns
			// the static score.
			if (standPat >= beta || depth <= -captureDepth) return standPat;
			if (standPat > alpha) alpha = standPat;
		}
		int[] list = new int[256];
		// At quiet depths only captures and queen promotions are generated.
		int n = generate(list, quiet), legal = 0;
		for (int i = 0; i < n; i++) {
			int bi = i;
			// A selection sort done one step at a time: it finds the best-ordered remaining move
			// and swaps it into place, so a cutoff skips sorting the rest.
			for (int j = i + 1; j < n; j++)
				if (order(list[j]) > order(list[bi])) bi = j;
			int m = list[bi];
			list[bi] = list[i];
			play(toRecord(m));
			// Pseudo-legal moves that leave the mover's own king attacked are undone and skipped.
			if (leftInCheck()) {
				unplay();
				continue;
			}
			legal++;
			int v = -search(depth - 1, -beta, -alpha);
			unplay();
			if (v > alpha) {
				alpha = v;
				if (alpha >= beta) break;
			}
		}
		// Mate and stalemate are scored only at depth above 0. Mated at ply 5 scores 5 - 100000,
		// so the winner sees 99995, and a mate at ply 7 scores 99993, which makes shorter mates
		// preferred.
		if (legal == 0 && !quiet) return isInCheck(sideToMove) ? plyCount - MATE : 0;
		return alpha;
	}

	// Captures of the most valuable piece by the least valuable one first, promotions before all
	private static int order(int m) {
		// The victim's type is weighted by 8, less the attacker's type: a pawn taking a queen
		// gives 5*8 - 1 = 39, a queen taking a pawn gives 8 - 5 = 3, and a quiet knight move gives
		// -2. A queen promotion adds 64.
		return (board[m & 0xff] >> 4) * 8 - (board[m >> 16 & 0xff] >> 4) + ((m >>> 24) == 4 ? 64 : 0);
	}

	// Material and a little for advanced pawns and central pieces, from the side to move's view
	private static int evaluate() {
		MoveRecord r = moveHistory[plyCount - 1];
		// Material comes from the ply's record, kept up to date by play, instead of being summed
		// square by square.
		int v = r.whiteMaterial - r.blackMaterial;
		for (int side = 1; side <= 2; side++)
			for (int sq = pieceLinks[side].toIndex; sq != 0; sq = pieceLinks[sq].toIndex) {
				int type = board[sq] >> 4, file = sq % 10, rank = sq / 10 - 1;
				// A White pawn on rank 4 or a Black pawn on rank 5 earns 16. Other pieces except
				// the king earn 6 on d4 and -6 on a1, since 8 - |2*1-9| - |2*1-9| = -6.
				int bonus = type == 1 ? 4 * (side == 1 ? rank : 9 - rank)
						: type == 6 ? 0 : 8 - Math.abs(2 * file - 9) - Math.abs(2 * rank - 9);
				v += side == 1 ? bonus : -bonus;
			}
		// The sum is White minus Black, so it is negated when Black is to move.
		return sideToMove == 1 ? v : -v;
	}

	private static MoveRecord2 toRecord(int m) {
		MoveRecord2 r = new MoveRecord2();
		r.fromIndex = (byte) (m >> 16);
		// The byte casts keep the low 8 bits, which hold the to square here and the from square
		// above.
		r.toIndex = (byte) m;
		r.moveType = (byte) (m >>> 24);
		return r;
	}

	// Legal moves of the side to move as moveType<<24 | from<<16 | to
	private static int legalMoves(int[] list) {
		int n = generate(list, false), k = 0;
		for (int i = 0; i < n; i++) {
			play(toRecord(list[i]));
			// Compacts the list in place; k never passes i, so no move is overwritten before it
			// has been tested.
			if (!leftInCheck()) list[k++] = list[i];
			unplay();
		}
		return k;
	}

	private static boolean leftInCheck() {
		// After play the turn has passed, so the side that just moved is 3 - sideToMove.
		return isInCheck(3 - sideToMove);
	}

	private static int generate(int[] list, boolean capturesOnly) {
		int n = 0, side = sideToMove, forward = side == 1 ? 10 : -10;
		// The last record supplies the castling rights and the en-passant square.
		MoveRecord last = moveHistory[plyCount - 1];
		for (int sq = pieceLinks[side].toIndex; sq != 0; sq = pieceLinks[sq].toIndex) {
			int type = board[sq] >> 4;
			if (type == 1) {
				// A step onto row 2 or row 9 (rank 1 or 8) is type 4, a queen promotion; this
				// generator makes no underpromotions.
				int to = sq + forward, kind = to / 10 == 2 || to / 10 == 9 ? 4 : 1;
				if (board[to] == 0 && (!capturesOnly || kind == 4)) {
					list[n++] = kind << 24 | sq << 16 | to;
					// The double step is only tried from the home rank, once the single-step
					// square has proved empty.
					if (sq / 10 == (side == 1 ? 3 : 8) && board[to + forward] == 0 && !capturesOnly)
						list[n++] = 3 << 24 | sq << 16 | (to + forward);
				}
				for (int c = to - 1; c <= to + 1; c += 2) {
					// OFF & 3 is 3 and an empty square gives 0, so neither the border nor an empty
					// square counts as an enemy piece.
					if ((board[c] & 3) == 3 - side) list[n++] = kind << 24 | sq << 16 | c;
					else if (c == last.enPassantSquare && last.move.moveType == 3) list[n++] = 10 << 24 | sq << 16 | c;
				}
				continue;
			}
			int[] steps = type == 2 ? KNIGHT : DIRS;
			// Bishops use DIRS 0 to 3 (diagonals), rooks 4 to 7 (straight), and queens, kings and
			// knights all eight of their steps.
			for (int i = type == 4 ? 4 : 0; i < (type == 3 ? 4 : 8); i++)
				for (int to = sq + steps[i]; ; to += steps[i]) {
					if (board[to] == 0) {
						if (!capturesOnly) list[n++] = 1 << 24 | sq << 16 | to;
					} else {
						// Any occupied square ends the slide, including OFF, but only an enemy
						// piece is added as a capture.
						if ((board[to] & 3) == 3 - side) list[n++] = 1 << 24 | sq << 16 | to;
						break;
					}
					if (type == 2 || type == 6) break;
				}
			// Castling is only tried with the king on e1 or e8 and not in check; the rook's
			// presence is not checked but follows from the rights in the flags.
			if (type == 6 && !capturesOnly && sq == (side == 1 ? 25 : 95) && !attacked(sq, 3 - side)) {
				int lost = last.flags >> (side == 1 ? 0 : 2);
				// The king must not pass an attacked f-square. Whether the g-square is attacked is
				// caught later by the legality check, since the king ends there.
				if ((lost & 1) == 0 && board[sq + 1] == 0 && board[sq + 2] == 0 && !attacked(sq + 1, 3 - side))
					list[n++] = 2 << 24 | sq << 16 | (sq + 2);
				// For the queen side, b, c and d must be empty and d unattacked; c is covered by
				// the legality check.
				if ((lost & 2) == 0 && board[sq - 1] == 0 && board[sq - 2] == 0 && board[sq - 3] == 0 && !attacked(sq - 1, 3 - side))
					list[n++] = 2 << 24 | sq << 16 | (sq - 2);
			}
		}
		return n;
	}

	private static boolean attacked(int sq, int by) {
		// A White pawn attacks upward, so it would stand one row below the target square, on
		// either side.
		int pawn = by == 1 ? sq - 10 : sq + 10;
		if (board[pawn - 1] == (0x10 | by) || board[pawn + 1] == (0x10 | by)) return true;
		for (int i = 0; i < 8; i++) {
			// The eight knight jumps and the eight king steps share one loop of eight.
			if (board[sq + KNIGHT[i]] == (0x20 | by) || board[sq + DIRS[i]] == (0x60 | by)) return true;
			int to = sq + DIRS[i];
			while (board[to] == 0) to += DIRS[i];
			int type = board[to] >> 4;
			// The first piece met along the ray attacks if it is the attacker's queen, a bishop on
			// a diagonal or a rook on a straight line.
			if ((board[to] & 3) == by && (type == 5 || type == (i < 4 ? 3 : 4))) return true;
		}
		return false;
	}

	// Plays a move on the board and the piece lists into a new record, and passes the turn
	private static void play(MoveRecord2 m) {
		MoveRecord last = moveHistory[plyCount - 1], r = new MoveRecord();
		int from = m.fromIndex, to = m.toIndex, type = m.moveType, side = sideToMove;
		// For en passant the captured pawn is one row behind the target: White's e5xd6 goes to 74
		// and takes on 64.
		int taken = type == 10 ? to + (side == 1 ? -10 : 10) : to;
		r.move = m;
		r.whiteMaterial = last.whiteMaterial;
		r.blackMaterial = last.blackMaterial;
		// Lost rights accumulate and are never given back, because each new record ORs in the bits
		// of the squares touched.
		r.flags = (byte) (last.flags | castleMask[from] | castleMask[to]);
		r.capturedPiece = (byte) board[taken];
		if (board[taken] != 0) {
			addMaterial(r, board[taken], -1);
			// Stored at the index of the ply being made, which unplay reads back after it
			// decrements plyCount.
			takenAfter[plyCount] = pieceLinks[taken].fromIndex;
			// The captured piece must leave its list before move, because link reuses and
			// overwrites the node at the target square.
			unlink(taken);
			board[taken] = 0;
		}
		move(from, to);
		if (type >= 4 && type <= 7) {
			// Types 4 to 7 become piece types 5 to 2: queen, rook, bishop, knight.
			board[to] = (9 - type) << 4 | side;
			addMaterial(r, board[to], 1);
			addMaterial(r, 0x10 | side, -1);
		}
		// The rook goes from h1 to f1 (28 to 26) or from a1 to d1 (21 to 24), the square between
		// the king's two squares.
		if (type == 2) move(to > from ? from + 3 : from - 4, (from + to) / 2);
		// The square the pawn skipped, for example 45 for e2e4.
		if (type == 3) r.enPassantSquare = (byte) ((from + to) / 2);
		moveHistory[plyCount++] = r;
		sideToMove = 3 - side;
	}

	private static void unplay() {
		MoveRecord r = moveHistory[--plyCount];
		int from = r.move.fromIndex, to = r.move.toIndex, type = r.move.moveType;
		int side = sideToMove = 3 - sideToMove;
		// The piece moves back first, so the node at the target square is free before the captured
		// piece is relinked there.
		move(to, from);
		// A promoted piece is turned back into a pawn on its origin square; its list node moved
		// back with it.
		if (type >= 4 && type <= 7) board[from] = 0x10 | side;
		if (type == 2) move((from + to) / 2, to > from ? from + 3 : from - 4);
		if (r.capturedPiece != 0) {
			int taken = type == 10 ? to + (side == 1 ? -10 : 10) : to;
			board[taken] = r.capturedPiece;
			// Relinking after the same neighbour puts the piece back at its old place in its list.
			link(taken, takenAfter[plyCount]);
		}
	}

	private static void addMaterial(MoveRecord r, int piece, int sign) {
		if ((piece & 3) == 1) r.whiteMaterial += sign * pieceValues[piece >> 4];
		else r.blackMaterial += sign * pieceValues[piece >> 4];
	}

	private static void move(int from, int to) {
		board[to] = board[from];
		board[from] = 0;
		// Relinking after the old neighbour keeps the list order, so the king stays first.
		int previous = pieceLinks[from].fromIndex;
		unlink(from);
		link(to, previous);
	}

	private static void link(int sq, int previous) {
		pieceLinks[sq].fromIndex = (byte) previous;
		pieceLinks[sq].toIndex = pieceLinks[previous].toIndex;
		// When sq is linked last, this write lands on entry 0, which is never walked as a list
		// node.
		pieceLinks[pieceLinks[sq].toIndex].fromIndex = (byte) sq;
		pieceLinks[previous].toIndex = (byte) sq;
	}

	private static void unlink(int sq) {
		pieceLinks[pieceLinks[sq].fromIndex].toIndex = pieceLinks[sq].toIndex;
		pieceLinks[pieceLinks[sq].toIndex].fromIndex = pieceLinks[sq].fromIndex;
	}

	private static long positionKey() {
		long key = moveHistory[plyCount - 1].flags;
		// Folds the castling flags and every square into one number, so positions that differ only
		// in castling rights get different keys.
		for (int sq = 21; sq < 99; sq++) key = key * 31 + board[sq];
		return key;
	}
}
