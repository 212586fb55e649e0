/**
 * Plain mutable record with no methods: public fields for two squares, a score, a hash code and
 * single-byte attributes, read and written directly by other code.
 */
public class BoardState{
	public short fromSquare;
	public short toSquare;
	
	public short score;
	
	public byte kind;   public byte mode;   public byte phase;   public byte stage;    public byte status;     public byte marker;    public byte offset;    
	public boolean active;
	public byte level;

	
	public byte counter;
	public byte weight;
	
	public short hashCode;
	public byte index;
	public byte value;
	public byte currentScore;
	public byte moveRating;
	public byte tag;
	
}
