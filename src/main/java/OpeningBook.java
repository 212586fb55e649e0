import java.io.IOException;
import java.io.InputStream;

public class OpeningBook {
	public static InputStream stream;
	public static int ply, bytesRead;
	public static boolean open;

	// Close opening book and release resources
	public static void closeBook() {
		try {
			if (stream != null) stream.close();
			open = false;
		} catch (IOException e) { }
	}

	// Open book and reset state
	public static void openBook() {
		closeBook();
		stream = OpeningBook.class.getResourceAsStream("realchess.book");
		if (stream != null) open = true;
		ply = 0;
		bytesRead = 0;
	}

	// Seek position in opening book data file to the beginning of a given move
	public static void advanceTo(MoveRecord2 m) {
		// Book key packs the ply into bits 12 and up, the from square in bits 6..11 and the to
		// square in bits 0..5, with squares numbered 0..63 from rank 2, file 1.
		short key = 0, k;

		k = (short) (m.fromIndex % 10 - 1 + (m.fromIndex / 10 - 2) * 8);
		key |= (k << 6);
		k = (short) (m.toIndex % 10 - 1 + (m.toIndex / 10 - 2) * 8);
		key |= k;
		key |= (ply << 12);

		try {
			while (true) {
				int b1 = stream.read();
				int b2 = stream.read();
				bytesRead += 2;

				// Entries are ordered so that a ply lower than the current one ends the branch;
				// the book is then closed.
				if (b1 == -1 || b2 == -1 || b1 >> 4 < ply) {
					closeBook(); return;
				}

				k = 0; k |= (b1 << 8);
				k |= b2;

				if (k == key) {
					ply++;
					// The book covers at most 16 plies.
					if (ply==16) closeBook();
					return;
				}
			}
		} catch (IOException e) {
			closeBook(); return;
		}
	}

	// Select random opening book move to any child move from the current position
	public static MoveRecord2 pickBookMove() {
		int b1, b2, bytesRead0;
		int moveCount = 0;
		MoveRecord2 m;
		// Holds at most 16 candidates; a position with more book replies than that would overflow
		// these arrays.
		int[] fromIndex = new int[16];
		int[] toIndex = new int[16];

		try {
			bytesRead0 = bytesRead;
			while (true) {
				b1 = stream.read();
				b2 = stream.read();
				bytesRead0 += 2;

				if (b1 == -1 || b2 == -1 || b1 >> 4 < ply) break;

				if (b1 >> 4 == ply) {
					fromIndex[moveCount] = ((b1 & 0x0f) << 2) | (b2 >> 6);
					toIndex[moveCount++] = b2 & 0x3f;
				}
			}
			stream.close();

			// Reopen the book and skip back to the saved position
			stream = OpeningBook.class.getResourceAsStream("realchess.book");
			// Reopening and skipping to bytesRead restores the read position, because the scan
			// above consumed the stream.
			stream.skip(bytesRead);
		} catch (IOException e) {
			closeBook(); return null;
		}

		if (moveCount > 0) {
			int r = GameBase.randomInt(0, moveCount - 1);
			m = new MoveRecord2();
			// Converts a 0..63 book square back to the rank*10+file board index, e.g. 0 gives 21.
			m.fromIndex = (byte) (1 + fromIndex[r] % 8 + (fromIndex[r] / 8 + 2) * 10);
			m.toIndex = (byte) (1 + toIndex[r] % 8 + (toIndex[r] / 8 + 2) * 10);
			m.moveType = (byte)ChessGame.computeMoveType(m.fromIndex, m.toIndex);
			return m;
		} else closeBook();
		return null;
	}
}
