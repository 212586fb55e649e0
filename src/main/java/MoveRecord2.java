/** Three-byte record: from square, to square and move type. */
public class MoveRecord2 {
    /**
     * Bytes hold every board index, 0..119, and every move type.
     */
    public byte fromIndex;
    public byte toIndex;
    public byte moveType;
}
