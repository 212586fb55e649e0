/*
 * Holds the whole chess game state in static fields and drives it. It sets AI strength and which
 * sides are human, turns a from/to square pair into a typed move, applies and takes back moves,
 * runs the two clocks, edits pieces on the board, and stores games and settings in record stores.
 * A move goes through makeMove, then computeMoveType, then applyMove, which records it, refreshes
 * the board, marks squares for redraw and logs notation. Squares are indices into a 120-entry
 * board where index/10 is the row and index%10 the column, as formatMoveNotation decodes them.
 * updateClock must run before sideToMove changes so elapsed time is charged to the right side.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ChessGame extends GameBase {

    /**
     * Indexed by side, 1 for White and 2 for Black, as setGameMode fills it; entry 0 is not set
     * there.
     */
    public static boolean isHuman[] = new boolean[3];
    public static int difficulty = 1;
    /**
     * 0 means the human plays White, 1 means the human plays Black, and 2 means both sides are
     * human; it is saved and reloaded with each game.
     */
    public static int playerColor = 0;
    public static boolean vibrationEnabled = true;
    public static boolean boardRotated = false;
    public static int preferredSide = 0;
    public static boolean loggingEnabled;
    public static StringBuffer logBuffer;
    public static Thread workerThread;
    public static int stopRequest;
    public static boolean countDown;
    /**
     * Clock values in tenths of a second. They count down when countDown is set and up otherwise,
     * and in countdown mode timeBonus is added to the mover after each move.
     */
    public static int whiteTime;
    public static int blackTime;
    public static int timeBonus;
    /**
     * Wall-clock milliseconds of the last updateClock call; the gap from it to now is what the
     * next call charges.
     */
    public static long lastClockTick;
    public static String statusText = "";
    public static int statusColor = 0;

    public static String clockText = "";
    public static String playerName = "";
    public static Display display;
    public static String gameMessage = "";
    public static String lastMoveNotation = "";
    /**
     * After a move, fromSquare holds its destination and toSquare its origin. Both are saved with
     * a game and marked dirty when the next move is applied, so their old markers get redrawn.
     */
    public static int fromSquare = 0;
    public static int toSquare = 0;
    
    public static int capturedPiece = 0;
    public static int moveStep = 0;
    public static int hintFrom;
    public static int hintTo;
    
    public static int hintBlink = -1;
    public static boolean needsRedraw = false;


    public static Image boardImage;
    public static Image sideImage;
    public static Image topImage;
    public static Image bottomImage;
    public static Image fontImage;
    public static Image backgroundImage;
    public static int squareSize = 40;

    /**
     * One redraw flag per board index, set whenever a square's contents or markers change.
     */
    public static boolean[] dirtySquares = new boolean[120];
    public static boolean boardChanged;


    public static Chess chess;
    public static int humanPlayers;
    public static boolean justStarted = false;

    public static boolean rated;
    
    public static String difficultyNames[] = { "Very Easy", "Easy", "Normal 1", "Normal 2", "Hard", "Very Hard" };

    /**
     * Kept in step with board by removePiece and placePiece.
     */
    public static int[] squarePieces = new int[100];
    public static int moveListIndex;
    /**
     * Each entry packs a source index in the high 16 bits and a target index in the low 16 bits,
     * as isLegalMove unpacks it.
     */
    public static int[] moveList = new int[120];
    public static boolean active;
    public static int layoutWidth;
    public static int layoutY;
    
    /**
     * Maps a difficulty level 0..5 to capture depth, search depth and think time; for example,
     * level 4 ("Hard") gives depths 6 and 3 with time 12. It then sets which sides are human and
     * writes the choice to the move history.
     */
    public static void setGameMode( int difficulty, int playerColor ) {
        ChessGame.difficulty = difficulty;
        ChessGame.playerColor = playerColor;

        switch ( difficulty ) 
        {
            case 0:
                captureDepth = 2;
                searchDepth = 1;
                thinkTime = 10;
                break;
    
            case 1:
                captureDepth = 4;
                searchDepth = 1;
                thinkTime = 10;
                break;
                
            case 2:
                captureDepth = 4;
                searchDepth = 2;
                thinkTime = 10;
                break;
    
            case 3:
                captureDepth = 6;
                searchDepth = 2;
                thinkTime = 10;
                break;
    
            case 4:
                captureDepth = 6;
                searchDepth = 3;
                thinkTime = 12;
                break;
    
            case 5:
                captureDepth = 8;
                searchDepth = 4;
                thinkTime = 14;
                break;
        }

        switch ( playerColor ) 
        {
            case 0:
                isHuman[1] = true;
                isHuman[2] = false;
                humanPlayers = 1;
                break;

            case 1:
                isHuman[1] = false;
                isHuman[2] = true;
                humanPlayers = 1;
                break;

            case 2:
                isHuman[1] = true;
                isHuman[2] = true;
                humanPlayers = 2;
                break;
        }

        // Only a game against the AI logs the level name and the human's colour.
        if ( playerColor < 2 ) 
        {
            MoveHistoryCanvas.addTextEntry( "[AI: " + difficultyNames[ difficulty ] + "]", 0x7800 );
            MoveHistoryCanvas.addTextEntry( "[You play: " + ( playerColor == 0 ? "White]" : "Black]" ), 0x7800 );
        } else {
            MoveHistoryCanvas.addTextEntry( "[No AI]", 0x7800 );
        }
    }

    /**
     * Linear scan of the first moveListSize entries. A move from 34 to 54 (d2 to d4) matches an
     * entry equal to (34<<16)|54.
     */
    public static boolean isLegalMove ( int fromIndex, int toIndex )
    {
        for ( int i=0; i < moveListSize; i++ ) 
        {
            if ( moveList[i]>>16 == fromIndex ) 
            {
                if (( moveList[i]&0xffff ) == toIndex ) 
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    /**
     * Derives the move type from the piece on fromIndex and the previous ply: 1 normal, 2
     * castling, 3 pawn double step, 4 and above promotion, 10 en passant. It must run before the
     * move is recorded, since it reads board[fromIndex] and the last history entry.
     */
    public static int computeMoveType( int fromIndex, int toIndex ) {
        int moveType = 1;
        // castling
        if ( ( board[fromIndex] & 0xfc ) == 0x60 ) {

            // A king leaving column 5 for column 3 or 7 is castling; any other king move stays
            // type 1.
            if ( ( fromIndex%10 == 5 ) && ( ( toIndex%10 == 3 ) || ( toIndex%10 == 7 ) ) )
                moveType = 2;    
        }
        // promotion
        if ( ( board[fromIndex] & 0xfc ) == 0x10 ) {
            // A pawn reaching row 2 or 9 (for example index 95, which is e8) promotes. A human
            // picks the piece through a menu, while the AI always takes type 4.
            if ( ( ( toIndex / 10 == 2 ) || ( toIndex / 10 == 9 ) ) )
            {
                if ( isHuman[sideToMove] )
                {
                    moveType = new MenuScreens().choosePromotion();
                } else {
                    moveType = 4;
                }
            }
        }    
        
        // pawn double step
        if ( ( board[fromIndex] & 0xfc ) == 0x10 && Math.abs(toIndex-fromIndex) == 20 ) {
            // A pawn moving 20 indices, which is two rows, makes a double step; the en passant
            // check on the next ply depends on this type.
            moveType = 3;
        }
        
        // en passant capture
        if ( ( board[fromIndex] & 0xfc ) == 0x10 && ( toIndex == moveHistory[plyCount-1].enPassantSquare ) && ( moveHistory[plyCount-1].move.moveType == 3 )) {
            // A pawn landing on the en passant square left by the previous ply counts as an en
            // passant capture only when that ply was a double step. This check runs last, so it
            // overrides any type set earlier.
            moveType = 10;
        }
        
        return moveType;
    }
    /**
     * Entry point for a from/to pair; the type has to be computed from the position before
     * applyMove changes it.
     */
    public static void makeMove ( int fromIndex, int toIndex )
    {
        
        // (0, 0) means no move
        if ( fromIndex == 0 && toIndex == 0 ) 
        {
            return;
        }
        
        int moveType = computeMoveType( fromIndex, toIndex );

        ChessGame.applyMove( fromIndex, toIndex, moveType);
    }
    /**
     * Applies a move whose type is known and updates everything around it: clock and bonus,
     * history record, redraw flags, marker squares, notation, move counter, history canvas and
     * opening book. The captured piece and the clock charge are taken before recordMove. Notation
     * and the check flags are read after it, so they describe the new position.
     */
    public static void applyMove ( int fromIndex, int toIndex, int moveType )
    {
        // Read while the target square still holds the captured piece. An empty target gives 0,
        // which is also the case for en passant.
        capturedPiece = board[ toIndex ];
        
        // Charges the time since the last tick to the side moving now, then in countdown mode
        // credits that side the bonus.
        updateClock();
        if (countDown) {
            if (sideToMove == 1) whiteTime += timeBonus; else blackTime += timeBonus;
        }

        
        MoveRecord2 move = new MoveRecord2();
        move.fromIndex = (byte)fromIndex;
        move.toIndex = (byte)toIndex;
        move.moveType = (byte)moveType;
        
        recordMove ( move );
        refreshBoard();
        
        // Both the new squares and the previous move's marker squares are flagged, so old markers
        // are erased; index 7 is also flagged on every move.
        dirtySquares[fromIndex] = true;
        dirtySquares[toIndex] = true;
        dirtySquares[fromSquare] = true;
        dirtySquares[toSquare] = true;
        // Castling, double steps, promotions and en passant set boardChanged, since some of them
        // alter squares besides the two flagged above.
        if (moveType != 1) boardChanged = true;
        dirtySquares[7] = true;
        
        // Stored swapped: fromSquare takes the destination and toSquare the origin, and moveStep
        // restarts at 0.
        fromSquare = toIndex;
        toSquare = fromIndex;
        moveStep = 0;

        // Called after recordMove, so board[toIndex] already holds the moved or promoted piece.
        lastMoveNotation = formatMoveNotation( fromIndex, toIndex, capturedPiece, moveType );

        // moveCount rises when sideToMove reads 2 here, after recordMove; the result is the move
        // number passed to appendMove.
        if (sideToMove == 2) moveCount++;

        // Passes whether the piece on the target is White, capture, check, no legal replies,
        // promotion (types 4 to 7), castling, and the move number.
        MoveHistoryCanvas.appendMove( move, (board[toIndex] & 3) == 1, capturedPiece != 0, isCheck, moveListSize == 0, (moveType >= 4 && moveType <= 7), moveType == 2, moveCount );
        
        justStarted = false;
        // Keeps the opening book in step only while it is still open.
        if (OpeningBook.open) OpeningBook.advanceTo(move);
        
    }

    /**
     * Converts elapsed milliseconds to tenths of a second with integer division; 2530 ms adds or
     * removes 25, and the 30 ms remainder is lost because lastClockTick is reset to now.
     */
    public static void updateClock() {
        long now = System.currentTimeMillis();
        if (sideToMove == 1) {
            if (countDown) {
                whiteTime -= ( now - lastClockTick ) / 100;
            } else {
                whiteTime += ( now - lastClockTick ) / 100;
            }
        } else {
            if (countDown) {
                blackTime -= ( now - lastClockTick ) / 100;
            } else {
                blackTime += ( now - lastClockTick ) / 100;
            }
        }
        lastClockTick = now;
    }

    /**
     * Needs at least three recorded plies. If the side not to move is human, one half-move is
     * taken back. Otherwise the AI's reply and the human move before it are both taken back, so
     * the human is to move again. 3-sideToMove turns 1 into 2 and 2 into 1.
     */
    public static void undoMove() {
        if (plyCount < 3) return;
        updateClock();
        if (isHuman[3-sideToMove]) {
            takeBack();
            MoveHistoryCanvas.addTextEntry( "[Half-Move undone]", 0x7800 );
        } else {
            takeBack();
            takeBack();
            MoveHistoryCanvas.addTextEntry( "[Move undone]", 0x7800 );
        }
        // Clears the markers and notation, since they would point at a move that has been taken
        // back.
        lastMoveNotation = "";
        fromSquare = 0;
        toSquare = 0;
        capturedPiece = 0;
        refreshBoard();
        boardChanged = true;
    }
    
    /**
     * Takes a non-king piece off square index. It subtracts the piece's value from its side's
     * material in the current history entry, unlinks its node from the piece list by joining its
     * neighbours, and sets the castling bits castleMask gives for the square. Empty squares and
     * kings are left alone.
     */
    public static void removePiece ( int index )
    {
        if (board[index] == 0) return;
        if ((board[index]&0xfc) == 0x60) return;
        if ((board[index]&3) == 1) {
            // Shifting right by 4 drops the low bits, giving the pieceValues index; for example,
            // 0x21 gives 2.
            moveHistory[plyCount-1].whiteMaterial -= pieceValues[board[index]>>4];
        } else {
            moveHistory[plyCount-1].blackMaterial -= pieceValues[board[index]>>4];
        }
        board[index] = 0;
        squarePieces [ index ] = 0;
        
        // fromIndex and toIndex serve as previous and next links here; the removed node's own
        // links are left unchanged.
        pieceLinks[pieceLinks[index].fromIndex].toIndex = pieceLinks[index].toIndex;
        pieceLinks[pieceLinks[index].toIndex].fromIndex = pieceLinks[index].fromIndex;
        
        moveHistory[plyCount-1].flags |= castleMask[ index ];

        // mark square for redraw
        dirtySquares[index] = true;
    }
    // putting piece back into starting location
    public static void placePiece ( int index )
    {
        // Only an empty square whose start position holds a piece gets refilled, and it receives
        // that starting piece.
        if (board[index] != 0) return;
        if (startBoard[index] == 0) return;
        board[index] = startBoard[index];
        squarePieces [ index ] = startBoard[index];
        int side = board[index] & 3;
        // Splices the square in after node f, the node pieceLinks[side] points to. Its own links
        // are set first and the neighbours' links after, so the order becomes f, index, then f's
        // former successor.
        pieceLinks[index].toIndex = pieceLinks[pieceLinks[side].toIndex].toIndex;
        pieceLinks[index].fromIndex = pieceLinks[side].toIndex;
        pieceLinks[pieceLinks[pieceLinks[side].toIndex].toIndex].fromIndex = (byte)index;
        pieceLinks[pieceLinks[side].toIndex].toIndex = (byte)index;
        
        // Clears the castling bits for this square, undoing what removePiece set, and then adds
        // the material back.
        moveHistory[plyCount-1].flags &= ~castleMask[ index ];
        
        if ((board[index]&3) == 1) {
            moveHistory[plyCount-1].whiteMaterial += pieceValues[board[index]>>4];
        } else {
            moveHistory[plyCount-1].blackMaterial += pieceValues[board[index]>>4];
        }

        dirtySquares[index] = true;

    }

    /**
     * Resets board and state to the start position with White to move. With randomize, the seed
     * becomes the clock modulo 256 so it fits the single save byte; otherwise the existing seed is
     * reused and gives the same random sequence again. The seed is logged so a game can be
     * repeated.
     */
    public static void startNewGame( boolean randomize ) 
    {
        for ( int i=0; i< 120; i++ ) 
        {
            board[i] = startBoard[i];
        }
        sideToMove = 1;
        resetState();
        
        MoveHistoryCanvas.addTextEntry( "[Game Started]", 0x7800 );

        setupPieces();
        refreshBoard();
        justStarted = true;
        
        if ( randomize ) {
            seed = System.currentTimeMillis() % 256;
        }
        random = new Random( seed );
        MoveHistoryCanvas.addTextEntry( "[Seed:"+seed+"]", 0x7800 );

        OpeningBook.openBook();
    }

    /**
     * Reads record 1 of the slot in the layout saveGame writes: bytes 0-119 board, 120 side to
     * move, 121 player colour, 122 and 125 marker squares, 123 difficulty, 124 seed, 126 castling
     * flags, 127 en passant square, 128 move count, 129 rotation, 130 captured piece, then 14
     * bytes of clock data. A missing slot returns at once, and store or stream errors are caught
     * and ignored without switching the display.
     */
    public static void loadGame( int slot )
    {
        try {
            if ( checkSlot( slot, false ) == 0 ) {
                return;
            }
            RecordStore recordStore = RecordStore.openRecordStore(
                    "Saved" + Integer.toString( slot ), false );

            byte[] input = recordStore.getRecord( 1 );

            recordStore.closeRecordStore();

            // resetState runs first, so the flags and en passant square below go into the fresh
            // current history entry.
            resetState();
            for ( int i=0; i<120; i++ ) 
            {
                board[i] = input[i];
            }
            
            setupPieces();
            sideToMove = input[120];
            // seed is 0..255, stored as a single byte
            seed = input[124] & 0xff;
            random = new Random( seed );
            // Restores difficulty and player colour through setGameMode, which also rebuilds the
            // AI settings and isHuman.
            setGameMode( input[123], input[121] );
            moveHistory[plyCount-1].flags = input[126];
            moveHistory[plyCount-1].enPassantSquare = input[127];
            moveCount = input[128];
            boardRotated = input[ 129 ] == 1;

            // Offset 131 and length 14 cover three 4-byte ints plus two 1-byte booleans.
            DataInputStream inputStream = new DataInputStream( new ByteArrayInputStream( input, 131, 14 ) );
            whiteTime = inputStream.readInt();
            blackTime = inputStream.readInt();
            timeBonus = inputStream.readInt();
            countDown = inputStream.readBoolean();
            rated = inputStream.readBoolean();
            
            refreshBoard();

            MoveHistoryCanvas.addTextEntry( "[Game Loaded]", 0x7800 );
            MoveHistoryCanvas.addTextEntry( "[Seed:"+seed+"]", 0x7800 );
            if (rated) MoveHistoryCanvas.addTextEntry( "[Rated game]", 0xff );
            else MoveHistoryCanvas.addTextEntry( "[Unrated game]", 0xff );
    
            // The cursor's starting value depends on which side is to move.
            BoardCanvas boardCanvas = new BoardCanvas( 1, null );

            if (sideToMove == 1) boardCanvas.cursor = 0x23;
            else boardCanvas.cursor = 0x55;
            
            fromSquare = input[122];
            toSquare = input[125];

            capturedPiece = input[130];
            moveStep = 0;
            
            lastMoveNotation = "";

            display.setCurrent( boardCanvas );
            inputStream.close();
        } catch ( RecordStoreException rStoreEx ) {
        } catch ( IOException ex ) {}
        
    }

    /**
     * Deletes the slot first so the new store holds a single record with id 1, the one loadGame
     * reads. Only the first 146 bytes of the 180-byte buffer are stored: 131 for board and state,
     * 14 for clocks and flags, and one trailing zero byte.
     */
    public static void saveGame( int slot )
    {
        deleteSlot( slot );

        try {
            RecordStore recordStore = RecordStore.openRecordStore(
                    "Saved" + Integer.toString( slot ), true );

            byte[] output = new byte[180];
            for ( int i=0; i<120; i++ ) 
            {
                output[ i ] = (byte)board [ i ];
            }
            output[120] = (byte)sideToMove;
            output[121] = (byte)playerColor;
            output[122] = (byte)fromSquare;
            output[123] = (byte)difficulty;
            // seed stays within 0..255, so one byte holds it; loadGame masks with 0xff to undo the
            // sign.
            output[124] = (byte)seed;
            output[125] = (byte)toSquare;
            output[126] = moveHistory[plyCount-1].flags;
            output[127] = moveHistory[plyCount-1].enPassantSquare;
            output[128] = (byte)moveCount;
            output[129] = (byte)( boardRotated ? 1 : 0 );
            output[130] = (byte)capturedPiece;

            // Brings the running side's clock up to date, so the saved times include time already
            // spent on the current move.
            updateClock();

            ByteArrayOutputStream bOS = new ByteArrayOutputStream( 50 );
            
            DataOutputStream outputStream = new DataOutputStream( bOS );
            outputStream.writeInt( whiteTime );
            outputStream.writeInt( blackTime );
            outputStream.writeInt( timeBonus );
            outputStream.writeBoolean( countDown );
            outputStream.writeBoolean( rated );
            // The stream holds exactly 14 bytes at this point, copied into offsets 131-144.
            System.arraycopy( bOS.toByteArray(), 0, output, 131, 14 );
            recordStore.addRecord( output, 0, 146 );
            recordStore.closeRecordStore();

            outputStream.close();
        } catch (RecordStoreException rStoreEx) {
        } catch (IOException ex) {}
    }

    /**
     * Recreates the Settings store so it holds one record, which loadSettings reads back as record
     * 1. The layout is a difficulty byte, the vibration flag, the preferred side byte, nickname
     * and password as modified UTF-8, then the raw level score bytes. A failed delete, such as on
     * the first save, is printed and ignored.
     */
    public static void saveSettings() {
        try {
            try {
                RecordStore.deleteRecordStore( "Settings" );
            } catch (RecordStoreException ex) {
                System.out.println(ex.getClass().getName());
                System.out.println(ex.getMessage());
            }
            RecordStore recordStore = RecordStore.openRecordStore( "Settings", true );
            ByteArrayOutputStream bOS = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream( bOS );
            outputStream.writeByte( difficulty );
            outputStream.writeBoolean( vibrationEnabled );
            outputStream.writeByte( preferredSide );
            outputStream.writeUTF( ServerSyncTask.nickname );
            outputStream.writeUTF( ServerSyncTask.password );
            outputStream.write( ServerSyncTask.levelScores );
            byte[] output = bOS.toByteArray();
            recordStore.addRecord( output, 0, output.length );
            bOS.close();
            recordStore.closeRecordStore();
        } catch (RecordStoreException rStoreEx) {
        } catch (IOException ex) {}
    }

    /**
     * Reads the Settings layout and clamps difficulty to 0..5 and preferredSide to 0..1, so a
     * stored difficulty of 9 becomes 5 and -1 becomes 0. On any failure, such as the store not
     * existing yet, fields read so far or the defaults stay, and the store is closed if it was
     * opened.
     */
    public static void loadSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore( "Settings", false );
            byte[] input = recordStore.getRecord(1);
            DataInputStream iS = new DataInputStream( new ByteArrayInputStream( input ) );
            difficulty = iS.readByte();
            if (difficulty < 0) difficulty = 0;
            if (difficulty >= difficultyNames.length) difficulty = difficultyNames.length-1;
            vibrationEnabled = iS.readBoolean();
            preferredSide = iS.readByte();
            if (preferredSide < 0 || preferredSide > 1) preferredSide = 0;
            ServerSyncTask.nickname = iS.readUTF();
            ServerSyncTask.password = iS.readUTF();
            // Reads at most one score byte per difficulty level into levelScores.
            iS.read( ServerSyncTask.levelScores, 0, difficultyNames.length );
            recordStore.closeRecordStore();
            iS.close();
        } catch( Exception ex ) {
            try {
                if ( recordStore != null ) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }

    }
    
    /**
     * Without gettingColor, returns 1 if the slot's store exists and 0 otherwise. With it, returns
     * the stored player colour plus one, so 2 (both human) gives 3, or 0 if that sum falls outside
     * 1..3. Any exception, including a missing store, gives 0.
     */
    public static int checkSlot( int slot, boolean gettingColor ) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(
                    "Saved" + Integer.toString( slot ), false );

            if ( gettingColor ) 
            {
                byte[] input = recordStore.getRecord( 1 );
                recordStore.closeRecordStore();
                int slotColor = input[121] + 1;
                if (slotColor >= 1 && slotColor <= 3) return slotColor;
                else return 0;
            }

            recordStore.closeRecordStore();
            if (loggingEnabled) {
                logBuffer.append("Closed. True.\n");
            }
            return 1;
        } catch (Exception rStoreEx) {
            if (loggingEnabled) {
                logBuffer.append("Exception "+rStoreEx.getClass()+" "+rStoreEx.getMessage()+"False.\n");
            }
            return 0;
        }
    }

    /**
     * A slot that does not exist is silently skipped.
     */
    public static void deleteSlot( int slot ) {
        try {
            RecordStore.deleteRecordStore( "Saved" + Integer.toString( slot ) );
        } catch (RecordStoreException rStoreEx) {
        }
    }
    
    /**
     * Builds long notation from board indices: column index%10 maps 1 to 'a', and row index/10 - 1
     * is the rank. A knight moving from 22 to 43 without capture gives "Nb1-c3", and a capture
     * uses 'x' instead of '-'. Castling replaces the text with 0-0 when moving to a higher index
     * and with 0-0-0 otherwise. The text ends with X when in check with no legal replies, or +
     * when only in check.
     */
    public static String formatMoveNotation( int fromIndex, int toIndex, int capture, int moveType ) 
    {
        String pieceName = "";
        // The letter comes from the piece now on the target square; pawns get none.
        if ( moveType <= 4 || moveType >= 7) 
        {
            switch ( board[toIndex] & 0xfc) 
            {
                case 0x10:
                    pieceName = "";
                    break;

                case 0x20:
                    pieceName = "N";
                    break;

                case 0x30:
                    pieceName = "B";
                    break;

                case 0x40:
                    pieceName = "R";
                    break;

                case 0x50:
                    pieceName = "Q";
                    break;

                case 0x60:
                    pieceName = "K";
                    break;
            }
        }
        
        String result = pieceName
                + (char)('a' + (fromIndex%10 - 1))
                + Integer.toString ( fromIndex/10 - 1 )
                + ( capture != 0 ? 'x' : '-' )
                + (char)('a' + (toIndex%10 - 1))
                + Integer.toString ( toIndex/10 - 1 );
        
        if (moveType >= 4 && moveType <= 7) 
        {
            switch ( board[toIndex] & 0xfc) 
            {
                case 0x20:
                    result += "N";
                    break;

                case 0x30:
                    result += "B";
                    break;

                case 0x40:
                    result += "R";
                    break;

                case 0x50:
                    result += "Q";
                    break;

                case 0x60:
                    result = "K";
                    break;
            }
        }
        if (moveType == 2) {
            if (toIndex > fromIndex) {
                result = "0-0";
            } else {
                result = "0-0-0";
            }
        }
        if (moveListSize == 0 && isCheck) result += "X";
        else if (isCheck) result += '+';
        
        return result;
    }

}
