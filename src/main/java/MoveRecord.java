/**
 * Plain record that holds a MoveRecord2 reference plus byte flags and int scores.
 */
public class MoveRecord{
	public MoveRecord2 square;
	public byte flags;
	public byte pieceCode;
	public byte moveType;

	public int score;
	
	public int depth;
	public byte extra;
}
