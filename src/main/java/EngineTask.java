/**
 * Carries out one game action on its own thread, chosen by mode: 0 engine move, 1 player move
 * followed by a draw check and a reply, 2 hint, 3 undo, 4 stop request, 5 level or side change.
 * Modes 2 and up first go through confirmCheat. Modes 0 to 3 and 5 wait for any earlier worker to
 * stop and register as ChessGame.workerThread. Their finally block clears stopRequest and notifies
 * waitForEngineStop.
 */
public class EngineTask implements Runnable {
	
	public BoardCanvas board;
	public int option, side,mode;
	
	
	public EngineTask(BoardCanvas c){
		board=c;
	}
	
	public void run() {
		if (mode>=2) 
				if (!new MenuScreens().confirmCheat(board)) return;
		if (mode<=3 || mode == 5) {
			if (!MenuScreens.waitForEngineStop()) return;
			ChessGame.workerThread = Thread.currentThread();
			ChessGame.stopRequest = 0;
		}
		try {
			runMode();
		} catch (InterruptedException e) {
			board.mode=32;
		} finally {
			// Mode 4 skips this teardown because it only signals the running search, and clearing
			// stopRequest here would cancel its own request.
			if (mode!=4) { 
				ChessGame.stopRequest = 0;
			if (ChessGame.workerThread != null) {
				synchronized (ChessGame.workerThread) {
					ChessGame.workerThread.notify();
				}
				ChessGame.workerThread=null;
			}
			}}
		
	}

	public void runMode() throws InterruptedException
	{
		switch (mode) {
		case 0:
			ChessGame.searchProgress=0;
			board.barColorState=-1;
			board.mode=4;
			board.updateStatus();
			MoveRecord2 move = ChessGame.findBestMove();
			board.applyMove(0,move);
			break;
		case 1:
			ChessGame.makeMove(option, side);
			board.updateStatus();
 
			// The game is drawn when the last history record repeats at least twice or both
			// material counts are zero. Slot 0, which Continue loads, is then deleted.
			if (ChessGame.moveHistory[ChessGame.plyCount-1].repetitionCount>=2 || 
 (ChessGame.moveHistory[ChessGame.plyCount-1].whiteMaterial==0 && ChessGame.moveHistory[ChessGame.plyCount-1].blackMaterial==0)
					) {
				board.mode=8;
				ChessGame.statusText="Draw";
				MoveHistoryCanvas.addTextEntry("Draw",0x7800);
				ChessGame.deleteSlot(0);
				break; 
			}
			if(!ChessGame.isHuman[ChessGame.sideToMove]) {
				ChessGame.searchProgress=0;
				board.barColorState=-1;
				board.mode=4;
				board.updateStatus();
				ChessGame.fromSquare=0;
				ChessGame.toSquare=0;
				ChessGame.boardChanged=true;
				board.repaint();
				board.applyMove(0,ChessGame.findBestMove());
			} else {
				board.mode=1;
				ChessGame.boardChanged=true;
				board.repaint();
				ChessGame.saveGame(0);
			}
			break;
		case 2:
			if (ChessGame.hintTo == 0) {
				ChessGame.searchProgress=0;
				board.barColorState=-1;
				move = ChessGame.findBestMove();
			} else {
				move = new MoveRecord2();
				move.fromIndex=(byte) ChessGame.hintFrom;
				move.toIndex=(byte) ChessGame.hintTo;
			}
			board.applyMove(1,move);
			break;
		case 3:
			ChessGame.undoMove();
			board.mode=1;
			board.updateStatus();
			break;
		case 4:
			// A stop is requested only when a worker is registered and the search has reached
			// progress 2.
			if (ChessGame.searchProgress < 2 || ChessGame.workerThread==null)
				break;
			ChessGame.stopRequest = 2;
			break;
		case 5:
			ChessGame.setGameMode(option, side);
			ChessGame.saveSettings();
			if (!ChessGame.isHuman[ChessGame.sideToMove]) {
				// Switching to mode 0 and recursing lets the engine move at once when the new
				// settings give it the side to move.
				mode = 0;
				runMode();
			}
			break;

		} 
		
	}
	
}
