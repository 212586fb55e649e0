/**
 * One ply of the game: its move, the castling rights lost so far, the en passant square, the piece
 * taken, both sides' material and how often the position has stood before.
 */
public class MoveRecord{
	public MoveRecord2 move;
	public byte flags;
	public byte enPassantSquare;
	public byte capturedPiece;

	public int whiteMaterial;
	
	public int blackMaterial;
	public byte repetitionCount;
}
