/*
 * Draws and drives the chess board screen, both for play (gameType 1) and for piece-removal setup
 * (gameType 2). It works on ChessGame's 10-wide board array, where square 21 is the first file of
 * the bottom rank and 98 the last file of the top rank. Key presses move the cursor and change the
 * mode bits, hand moves and other requests to EngineTask objects, and applyMove takes a finished
 * move or a hint. paint redraws everything only when ChessGame.boardChanged is set; otherwise it
 * redraws just the squares flagged in ChessGame.dirtySquares plus the cursor square, so every
 * state change must flag the squares it touches.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class BoardCanvas extends FullCanvas implements Runnable {

	// UI objects
	public BoardCanvas parent;
	public Command menuCommand = new Command("Menu", Command.SCREEN, 2);

	// Board layout and status line positions
	public static int squareSize, boardLeft, boardTop;
	public static int capturedX, capturedY, statusX, statusY, clockX, clockY;
	public static int progressX, progressY, progressWidth, progressHeight;

	/**
	 * Lets showNotify queue the computer's opening move only on the first showing in game mode; a
	 * human move also clears it.
	 */
	public boolean firstShow = true;
	public Thread thread;

	// Internal variables
	// mode: 1 select piece, 2 piece selected, 4 computer to move, 8 game over, 16 setup
	public int cursor = 35, lastSquare = 0, mode = 1, gameType = 1, fromSquare;
	public String lastStatus = "";
	/**
	 * Clock readings in tenths of a second; lastClockValue holds the value last painted, so paint
	 * can tell when the status bar needs redrawing.
	 */
	public long clockValue, lastClockValue = 0;
	/**
	 * Stage whose colour currently fills the whole progress bar background (-1 none, 0 to 2 for
	 * search stages 1 to 3), so each stage's background fill happens once rather than every frame.
	 */
	public int barColorState = -1;
	/**
	 * Setting this ends the loop in run.
	 */
	public boolean stopped = false;

	// Updates the status line text and the local clock display
	public void updateStatus() {
		// Mask 7 covers the playing modes 1, 2 and 4, so game over (8) and setup (16) skip the
		// status and clock update.
		if ((mode & 7) != 0) {
			// An empty move list for the side to move ends the game, and isCheck tells checkmate
			// from stalemate.
			if (ChessGame.moveListSize == 0) {
				if (ChessGame.isCheck) {
					ChessGame.statusText = "Checkmate";
					ChessGame.statusColor = 0xc80000;
				} else {
					ChessGame.statusText = "Stalemate";
				}
				mode = 8;
				ChessGame.deleteSlot(0);
				repaint();
				return;
			}

			ChessGame.statusColor = 0x5e4b3c;
			if (ChessGame.humanPlayers == 1) {
				// Mask 0x13 covers modes 1, 2 and 16, the modes that wait for a key, so in a
				// one-human game they mean it is the human's turn.
				if ((mode & 0x13) != 0) {
					if (ChessGame.isCheck) {
						ChessGame.statusText = "Check";
						ChessGame.statusColor = 0xc80000;
					} else ChessGame.statusText = "Your turn";
				} else ChessGame.statusText = "Thinking...";
			} else {
				if (ChessGame.isCheck) {
					ChessGame.statusText = ChessGame.sideToMove == 1 ? "White in check" : "Black in check";
					ChessGame.statusColor = 0xc80000;
				} else {
					ChessGame.statusText = ChessGame.sideToMove == 1 ? "White turn" : "Black turn";
				}
			}

			// Only the side to move's clock runs: the tenths elapsed since ChessGame.lastClockTick
			// are subtracted in countdown games (floored at 0) or added otherwise, into the local
			// clockValue without changing whiteTime or blackTime.
			long t = System.currentTimeMillis();
			clockValue = ChessGame.sideToMove == 1 ? ChessGame.whiteTime : ChessGame.blackTime;
			int c = (int) (t - ChessGame.lastClockTick) / 100;
			if (ChessGame.countDown) {
				clockValue -= c;
				if (clockValue < 0) clockValue = 0;
			} else clockValue += c;
			// Formats tenths as minutes, tens of seconds and seconds; for example 754 tenths gives
			// 1, 1 and 5, shown as "1:15".
			String s = String.valueOf(clockValue / 600) + ":" + String.valueOf((clockValue % 600) / 100);
			s += String.valueOf((clockValue % 100) / 10);
			ChessGame.clockText = s;
		}

		if (mode == 16) {
			ChessGame.statusColor = 0x5e4b3c;
			ChessGame.statusText = "Remove pieces";
		}
	}

	// -----------------
	// Constructor
	// -----------------
	public BoardCanvas(int m, BoardCanvas parent) {
		this.gameType = m;
		this.parent = parent;

		// Square 35 is the fifth file of the second rank, for a human to move; 85 is the fifth
		// file of the seventh rank when the computer moves first, and mode 4 locks out selection.
		if (gameType == 1) {
			if (ChessGame.isHuman[ChessGame.sideToMove]) {
				mode = 1;
				cursor = 35;
			} else {
				mode = 4;
				cursor = 85;
			}
		}
		if (gameType == 2) mode = 16;
		updateStatus();


		// The piece sheet is six cells wide, so a 240-pixel-wide sheet gives 40-pixel squares.
		squareSize = ChessGame.boardImage.getWidth() / 6;


		// ChessGame.squareSize is the layout class chosen in SplashCanvas (30, 40 or 60), separate
		// from the pixel squareSize above; the 40 layout uses fixed positions while the 60 layout
		// places the status line relative to the canvas size.
		if (ChessGame.squareSize == 40) {
			boardLeft = 12;
		boardTop = 8;
		statusX = 44;
		statusY = 118;
		clockX = 93;
		clockY = 118;
		capturedX = 105;
		capturedY = 114;
		progressX = 82;
		progressY = 116;
		progressWidth = 21;
		progressHeight = 10;
	}
		if (ChessGame.squareSize == 60) { 
			boardLeft=12; boardTop=12; 
			statusX=getWidth()/3; statusY=getHeight()-15;
			clockX=getWidth()-getWidth()/6; clockY=statusY;
			capturedX=5; capturedY=getHeight()-5;
			progressX=getWidth()/2; progressY=getHeight()-15;
			progressWidth=40; progressHeight=12;
		}

		if (gameType == 1) ChessGame.saveGame(0);

		// Clears the last-move markers and the captured piece so nothing from an earlier position
		// is framed.
		ChessGame.fromSquare = ChessGame.toSquare = ChessGame.capturedPiece = 0;
	}

	public void showNotify() {
		updateStatus();
		// thread doubles as a first-show flag: initGame and the ticker thread start only once per
		// canvas, while later showings just force a full repaint.
		if (thread == null) {
			ChessGame.initGame();
			thread = new Thread(this);
			thread.start();
		}
		ChessGame.boardChanged = true;
		repaint();
		if (firstShow && gameType == 1) {
			firstShow = false;
			// callSerially runs the task on the UI event thread after pending repaints, so the
			// board is painted before the computer starts its first move.
			if (!ChessGame.isHuman[ChessGame.sideToMove]) {
				EngineTask t = new EngineTask(this);
				t.mode = 0;
				ChessGame.display.callSerially(t);
			}
		}
	}

	// Converts a chessboard square index into screen X coordinate
	public int squareX(int s) {
		// With boardRotated the board is drawn flipped, so both file and rank are mirrored; file 1
		// lands at column 0 normally and at column 7 when flipped.
		if (!ChessGame.boardRotated) return boardLeft + (s % 10 - 1) * squareSize;
		else return boardLeft + (8 - s % 10) * squareSize;
	}

	// Converts a chessboard square index into screen Y coordinate
	public int squareY(int s) {
		// Rank rows count down from the top: unrotated, square 21 (row 2) lands at screen row 7
		// and 91 at row 0, and rotation reverses that.
		if (!ChessGame.boardRotated) return boardTop + (9 - s / 10) * squareSize;
		else return boardTop + (s / 10 - 2) * squareSize;
	}

	public void paint(Graphics g) {
		int sw = getWidth(), sh = getHeight();
		boolean fullRepaint = ChessGame.boardChanged;
		updateStatus();

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		if (fullRepaint) {
			g.setClip(0, 0, sw, sh);

			if (ChessGame.squareSize == 40) {
				g.drawImage(ChessGame.sideImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ChessGame.topImage, 12, 0, Graphics.TOP | Graphics.LEFT);
				dg.drawImage(ChessGame.sideImage, 116, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				g.drawImage(ChessGame.bottomImage, 0, 112, Graphics.TOP | Graphics.LEFT);

				g.setGrayScale(0);
				g.drawRect(boardLeft - 1, boardTop - 1, 8 * squareSize + 1, 8 * squareSize + 1);
				for (int i = 0; i < 8; i++) {
					// 65 + i gives the letters from 'A' and 49 + i the digits from '1'; on a
					// rotated board each label moves to the mirrored position.
					int x = ChessGame.boardRotated ? 7 - i : i;
					drawText(g, String.valueOf((char) (65 + i)), 19 + squareSize * x, 0);
					drawText(g, String.valueOf((char) (49 + i)), 6, 11 + squareSize * (7 - x));
				}
			} else if (ChessGame.squareSize == 60) {
				g.drawImage(ChessGame.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				g.setGrayScale(0);
				for (int i = 0; i < 8; i++) {
					int x = ChessGame.boardRotated ? 7 - i : i;
					drawText(g, String.valueOf((char) (65 + i)), 22 + squareSize * i, ChessGame.boardRotated ? 0 : 174);
					drawText(g, String.valueOf((char) (49 + i)), 6, 15 + squareSize * (7 - x));
				}
			}

		}

		g.setColor(0, 255, 0);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				int sq;
				// y counts screen rows from the bottom and x columns from the left; when rotated
				// both are mirrored, so square 98 sits at the bottom left.
				if (!ChessGame.boardRotated) sq = 21 + y * 10 + x;
				else sq = 21 + (7 - y) * 10 + (7 - x);
				// Partial repaint: only flagged squares and the cursor square are drawn, and each
				// is unflagged afterwards.
				if (fullRepaint || ChessGame.dirtySquares[sq] || (sq == cursor)) {
					// Picks column 0 or 1 of the sheet's background row by square colour; the
					// bottom-left cell (x 0, y 0) always gets column 1.
					int lightSquare = (x + y + 1) % 2;
					// The clip limits each drawImage of the whole sheet to one board cell, so the
					// sheet offset chooses which cell shows.
					g.setClip(boardLeft + x * squareSize, boardTop + (7 - y) * squareSize, squareSize, squareSize);

					// In mode 2 the selected piece is left off its own square, since it is drawn
					// on the cursor instead.
					if ((ChessGame.squarePieces[sq] != 0) && ((mode != 2) || (sq != fromSquare))) {
						// Backgrounds sit two sheet rows below piece row 0 (offset 5 - y against 7
						// - y); the piece column is bits 4 to 7 of the piece minus 1, and its row
						// is the colour bits minus 1.
						int iy = ((ChessGame.squarePieces[sq] & 3) - 1);
						g.drawImage(ChessGame.boardImage, boardLeft + (x - lightSquare) * squareSize, boardTop + (5 - y) * squareSize, Graphics.TOP | Graphics.LEFT);
						g.drawImage(ChessGame.boardImage, boardLeft + x * squareSize - (((ChessGame.squarePieces[sq] & 0xfc) / 16) - 1) * squareSize, boardTop + (7 - y - iy) * squareSize, Graphics.TOP | Graphics.LEFT);
					} else
						g.drawImage(ChessGame.boardImage, boardLeft + (x - lightSquare) * squareSize, boardTop + (5 - y) * squareSize, Graphics.TOP | Graphics.LEFT);

					// Each legal destination of the selected piece gets a 2x2 dot in the current
					// green.
					if ((mode == 2) && (ChessGame.isLegalMove(fromSquare, sq))) {
						g.drawRect(boardLeft + x * squareSize + squareSize / 2 - 1, boardTop + (7 - y) * squareSize + squareSize / 2 - 1, 2, 2);
					}
					ChessGame.dirtySquares[sq] = false;
				}
			}

		g.setClip(0, 0, sw, sh);

		// Draw cursor
		int cursorX = squareX(cursor), cursorY = squareY(cursor);
		
		// In mode 2 the cursor square is repainted with its background and the selected piece
		// drawn on it, and its dot is redrawn over the piece.
		if (mode == 2) {
			g.setClip(cursorX, cursorY, squareSize, squareSize);
			g.drawImage(ChessGame.boardImage, cursorX - ((cursor / 10 + cursor % 10) % 2) * squareSize, cursorY - 2 * squareSize, Graphics.TOP | Graphics.LEFT);
			g.drawImage(ChessGame.boardImage, cursorX - (((ChessGame.squarePieces[fromSquare] & 0xfc) / 16) - 1) * squareSize, cursorY - (ChessGame.squarePieces[fromSquare] & 2) * squareSize, Graphics.TOP | Graphics.LEFT);

			if (ChessGame.isLegalMove(fromSquare, cursor)) {
				g.setColor(0, 255, 0);
				g.drawRect(cursorX + squareSize / 2 - 1, cursorY + squareSize / 2 - 1, 2, 2);
			}
			g.setClip(0, 0, sw, sh);

			// A blue frame marks the origin square, doubled where squares are over 14 pixels.
			g.setColor(0, 0, 255);
			g.drawRect(squareX(fromSquare), squareY(fromSquare), squareSize - 1, squareSize - 1);
			if (squareSize > 14)
				g.drawRect(squareX(fromSquare)+1, squareY(fromSquare)+1, squareSize - 3, squareSize - 3);
		}
		// For squares of 13 pixels or more the thick cursor frame is drawn before the last-move
		// and hint frames; smaller boards get a single-line frame after them further down.
		if ((mode & 0x13) != 0)
			if (squareSize >= 13) {
				g.setColor(0, 0, 255);
				g.drawRect(cursorX, cursorY, squareSize - 1, squareSize - 1);
				g.drawRect(cursorX + 1, cursorY + 1, squareSize - 3, squareSize - 3);
			}

		// The previous move's two squares get dark frames during play, except while the computer
		// is thinking.
		g.setColor(10, 5, 0);
		if (ChessGame.fromSquare != 0 && gameType==1 && mode!=4) {
			g.drawRect(squareX(ChessGame.fromSquare), squareY(ChessGame.fromSquare), squareSize - 1, squareSize - 1);
	}
		if (ChessGame.fromSquare != 0 && gameType==1 && mode!=4) {
			g.drawRect(squareX(ChessGame.toSquare), squareY(ChessGame.toSquare), squareSize - 1, squareSize - 1);
		}

		// hintBlink counts down the blink of a suggested move: odd values mark the from square and
		// even values the to square.
		if (ChessGame.hintBlink >= 0) {
			if (ChessGame.hintBlink % 2 == 1) {
				g.setColor(0, 225, 0);
				g.drawRect(squareX(ChessGame.hintFrom), squareY(ChessGame.hintFrom), squareSize - 1, squareSize - 1);
				g.drawRect(squareX(ChessGame.hintFrom) + 1, squareY(ChessGame.hintFrom) + 1, squareSize - 3, squareSize - 3);
				// Flagging the framed square makes the next paint redraw it without the frame,
				// which is how the blink alternates.
				ChessGame.dirtySquares[ChessGame.hintFrom] = true;
			} else {
				g.setColor(75, 255, 0);
				g.drawRect(squareX(ChessGame.hintTo), squareY(ChessGame.hintTo), squareSize - 1, squareSize - 1);
				g.drawRect(squareX(ChessGame.hintTo) + 1, squareY(ChessGame.hintTo) + 1, squareSize - 3, squareSize - 3);
				ChessGame.dirtySquares[ChessGame.hintTo] = true;
			}
		}

		if ((mode & 0x13) != 0)
			if (squareSize < 13) {
				g.setColor(0, 0, 255);
				g.drawRect(cursorX, cursorY, squareSize - 1, squareSize - 1);
			}



		// Draw the last captured piece into its square on the status line
		if (ChessGame.dirtySquares[7] || fullRepaint) {
			// dirtySquares[7] lies outside the board squares 21 to 98 and serves as the redraw
			// flag for the captured piece and status bar.
			g.setClip(capturedX, capturedY, squareSize, squareSize);
			if (ChessGame.capturedPiece != 0) {
				int iy = ((ChessGame.capturedPiece & 3) - 1);
				// The background comes from the sheet cell at column 2, row 2, and the captured
				// piece sprite is laid over it the same way as on the board.
				g.drawImage(ChessGame.boardImage, capturedX - squareSize - squareSize, capturedY - squareSize - squareSize, Graphics.TOP | Graphics.LEFT);

				g.drawImage(ChessGame.boardImage, capturedX - (((ChessGame.capturedPiece & 0xfc) >> 4) - 1) * squareSize, capturedY - iy * squareSize, Graphics.TOP | Graphics.LEFT);
			} else g.drawImage(ChessGame.boardImage, capturedX - squareSize - squareSize, capturedY - squareSize - squareSize, Graphics.TOP | Graphics.LEFT);
		}

		// Redraw the status line background when its text or the clock changed
		if (fullRepaint || ChessGame.statusText != lastStatus || clockValue != lastClockValue || ChessGame.dirtySquares[7]) {
			// statusText is compared by reference; the texts are string literals, which Java
			// interns, so reassigning the same text each tick does not by itself trigger a redraw.
			barColorState = 0;
			ChessGame.dirtySquares[7] = false;
			lastStatus = ChessGame.statusText;
			lastClockValue = clockValue;
			if (ChessGame.squareSize == 40) {
				g.setClip(0, 114, sw, 15);
				g.drawImage(ChessGame.bottomImage, 0, 112, Graphics.TOP | Graphics.LEFT);
			} else if (ChessGame.squareSize == 60) {
				g.setClip(0, statusY - 10, sw, 30);
				g.drawImage(ChessGame.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, sw, sh);

		// Each search stage first fills the bar once in the previous stage's colour, then draws
		// its own colour over the part done; for example a 21-pixel bar at selectedIndex 10 of 30
		// moves fills 7 pixels.
		if (ChessGame.workerThread != null) {
			switch (ChessGame.searchProgress) {
				case 1:
					if (barColorState != 0) {
				g.setColor(100, 0, 100);
						g.fillRect(progressX, progressY, progressWidth, progressHeight);
						barColorState = 0;
			}
					g.setColor(0, 200, 0);
					break;
				case 2:
					if (barColorState != 1) {
						g.setColor(0, 200, 0);
						g.fillRect(progressX, progressY, progressWidth, progressHeight);
						barColorState = 1;
					}
					g.setColor(0, 0, 200);
					break;
				case 3:
					if (barColorState != 2) {
						g.setColor(0, 0, 200);
						g.fillRect(progressX, progressY, progressWidth, progressHeight);
						barColorState = 2;
					}
					g.setColor(200, 0, 0);
					break;
			}
			// Fill width scales with selectedIndex out of moveListSize; this divides by moveListSize, so
			// it must not be zero while the worker runs.
			g.fillRect(progressX, progressY, (progressWidth * ChessGame.selectedIndex) / ChessGame.moveListSize, progressHeight);

		}
		// The 30 layout draws no status text or clock.
		if (ChessGame.squareSize >= 40) {
			g.setColor(ChessGame.statusColor);
			drawText(g, ChessGame.statusText, statusX, statusY);
			if ((mode & 7) != 0) drawText(g, ChessGame.clockText, clockX, clockY);
		}
		if (fullRepaint) ChessGame.boardChanged = false;
	}


	// Periodically updates the clock and the blinking move highlight
	public void run() {
		try {
			// Ticks about three times a second; only the playing modes (mask 7) update the clock
			// and the blink.
			while (!stopped) {
				Thread.sleep(333);
				if ((mode & 7) != 0) {
					// When the blink reaches 0 both hint squares are flagged so the last frame is
					// erased, and the following decrement to -1 ends the blink.
					if (ChessGame.hintBlink == 0) {
						ChessGame.dirtySquares[ChessGame.hintFrom] = true;
						ChessGame.dirtySquares[ChessGame.hintTo] = true;
					}
					if (ChessGame.hintBlink >= 0) {
						// needsRedraw, set by applyMove, skips one decrement so the first blink
						// phase lasts at least one tick.
						if (!ChessGame.needsRedraw) ChessGame.hintBlink--; else ChessGame.needsRedraw = false;
					}
					updateStatus();
					if (isShown()) repaint();
				}
			}
		} catch (InterruptedException e) {}
	}

	// Handles key input
	public void keyPressed(int k) {

		// First get rid of previous selection marks in case they were not yet cleared by opponent move event
		ChessGame.moveStep++;
		// moveStep counts presses; from the second on, the last-move squares are flagged and
		// cleared so their frames vanish.
		if (ChessGame.moveStep >= 2 && ChessGame.fromSquare != 0) {
			ChessGame.dirtySquares[ChessGame.fromSquare] = true;
			ChessGame.dirtySquares[ChessGame.toSquare] = true;
			ChessGame.fromSquare = ChessGame.toSquare = 0;
		}
		// The old cursor square is flagged so it is redrawn without the frame once the cursor
		// moves.
		ChessGame.dirtySquares[cursor] = true;

		switch (k) {
			case KEY_POUND:
				// '#': remove a piece in setup mode, otherwise start an engine task
				if (gameType == 2 && ChessGame.board[cursor] != 0)
					ChessGame.removePiece(cursor);
				else if (gameType == 1){
				EngineTask t = new EngineTask(this);
				t.mode = 3;
				new Thread(t).start();
				}
				break;

			// Down
			case KEY_NUM8:
			case -2:
				// Cursor moves add plus or minus 10 per rank and 1 per file, with the signs
				// swapped on a rotated board so keys follow the screen.
				if (!ChessGame.boardRotated) cursor = cursor - 10; else cursor = cursor + 10;
				break;

			// Up
			case -1:
			case KEY_NUM2:
				if (!ChessGame.boardRotated) cursor = cursor + 10; else cursor = cursor - 10;
				break;

			// 3
			case KEY_NUM3:
				if (!ChessGame.boardRotated) cursor = cursor + 11; else cursor = cursor - 11;
				break;

			// 1
			case KEY_NUM1:
				if (!ChessGame.boardRotated) cursor = cursor + 9; else cursor = cursor - 9;
				break;

			// 7
			case KEY_NUM7:
				if (!ChessGame.boardRotated) cursor = cursor - 11; else cursor = cursor + 11;
				break;

			// 9
			case KEY_NUM9:
				if (!ChessGame.boardRotated) cursor = cursor - 9; else cursor = cursor + 9;
				break;

			// Right
			case -4:
			case KEY_NUM6:
				if (!ChessGame.boardRotated) cursor = cursor + 1; else cursor = cursor - 1;
				break;

			// '*' STAR
			case KEY_STAR:
				// Place a piece in setup mode
				if (gameType == 2) {
					if (ChessGame.board[cursor] == 0)
					ChessGame.placePiece(cursor);
				}

				if (ChessGame.workerThread != null) {
					EngineTask t = new EngineTask(this);
					t.mode = 4;
					new Thread(t).start();
				}

				break;

			// 0
			case KEY_NUM0:
				if (gameType == 1 && (mode & 0x13) != 0) {
					EngineTask t = new EngineTask(this);
					t.mode = 2;
					new Thread(t).start();
				}
				break;

			// Select/deselect piece
			case -5:
			case -7:
			case -10:
			case KEY_NUM5:
			case 8:
				// A piece belongs to the side to move when its low two bits equal sideToMove.
				if (mode == 1 && ChessGame.board[cursor] != 0 && ((ChessGame.board[cursor] & 3) == ChessGame.sideToMove)) {
					fromSquare = cursor;
					mode = (mode == 16) ? 16 : 2;
					// moveList entries hold the origin in the upper 16 bits and the destination in
					// the lower 16; flagging the destinations makes paint draw their dots.
					for (int i = 0; i < ChessGame.moveListSize; i++)
						if ((ChessGame.moveList[i] >> 16) == fromSquare)
							ChessGame.dirtySquares[ChessGame.moveList[i] & 0xffff] = true;
					repaint();
				} else if (mode == 16) {
					if (ChessGame.board[cursor] != 0)
						ChessGame.removePiece(cursor);
					else if (ChessGame.board[cursor] == 0)
						ChessGame.placePiece(cursor);
				} else if (mode == 2) {
					// A legal destination is handed to an EngineTask on a new thread, with the
					// origin in option and the destination in side.
					if (ChessGame.isLegalMove(fromSquare, cursor)) {
						firstShow = false;
						EngineTask t = new EngineTask(this);
						t.mode = 1;
						t.option = fromSquare;
						t.side = cursor;
						new Thread(t).start();
					} else {
						// Otherwise the dots are erased by flagging their squares; pressing
						// another own piece switches the selection, while the same square or any
						// other square returns to mode 1.
						ChessGame.dirtySquares[fromSquare] = true;
						for (int i = 0; i < ChessGame.moveListSize; i++)
							if ((ChessGame.moveList[i] >> 16) == fromSquare)
								ChessGame.dirtySquares[ChessGame.moveList[i] & 0xffff] = true;

						if ((ChessGame.board[cursor] & 3) == ChessGame.sideToMove && cursor != fromSquare) {
							mode = 2;
							fromSquare = cursor;

							for (int i = 0; i < ChessGame.moveListSize; i++)
								if ((ChessGame.moveList[i] >> 16) == fromSquare)
									ChessGame.dirtySquares[ChessGame.moveList[i] & 0xffff] = true;
						} else mode = 1;
					}
				}
				break;

			// Game menu button
			case -6:
				if (gameType == 1) new MenuScreens().showGameMenu(this);
				if (gameType == 2) new MenuScreens().showHandicapMenu(this, parent);
				break;

			// Left
			case -3:
			case KEY_NUM4:
				if (!ChessGame.boardRotated)
					cursor = cursor - 1;
					else
					cursor += 1;
				break;

			default:
				break;
		}
		// Files 0 and 9 and rank rows below 2 or above 9 lie off the 8x8 area; files wrap first,
		// then ranks. Example: from 21, key 7 gives 10, the file wrap gives 18, and the rank wrap
		// gives 98, the opposite corner.
		if (cursor % 10 == 0) cursor += 8;
		if (cursor % 10 == 9) cursor -= 8;
		if (cursor / 10 < 2) cursor += 10 * 8;
		if (cursor / 10 > 9) cursor -= 10 * 8;

		repaint();
	}

	// Handles the result of an engine task: 0 applies a move, 1 highlights a suggested move
	public void applyMove(int event, MoveRecord2 mv) {
		// Event 0 applies a move; moveType 0 means no move was given, which ends the game at once.
		if (event == 0) {
			if (mv.moveType == 0) {
				if (ChessGame.isInCheck(ChessGame.sideToMove)) {
					ChessGame.statusText = "Checkmate";
					ChessGame.statusColor = 0xc80000;
					// A rated checkmate adds one to levelScores at the current difficulty before
					// the settings are saved.
					if (ChessGame.rated)
						ServerSyncTask.levelScores[ChessGame.difficulty]++;
					ChessGame.saveSettings();
				} else {
					ChessGame.statusText = "Stalemate";
					MoveHistoryCanvas.addTextEntry("Stalemate", 30720);
				}
				mode = 8;
				ChessGame.deleteSlot(0);
				ChessGame.boardChanged = true;
				repaint();
				return;
			}

			ChessGame.makeMove(mv.fromIndex, mv.toIndex);

			// Any exception from vibration is swallowed so the move still completes.
			if (ChessGame.vibrationEnabled) try {
				DeviceControl.startVibra(50, 250);
			} catch (Exception e) {
			}

			mode = 1;

			updateStatus();
			ChessGame.saveGame(0);

			if (ChessGame.moveListSize == 0) {
				if (ChessGame.isInCheck(ChessGame.sideToMove)) {
					ChessGame.statusText = "Checkmate";
					ChessGame.statusColor = 0xc80000;
				} else {
					ChessGame.statusText = "Stalemate";
					MoveHistoryCanvas.addTextEntry("Stalemate", 30720);
				}
				ChessGame.deleteSlot(0); mode = 8;
			}
			// The newest history entry (plyCount - 1) makes the game a draw when its
			// repetitionCount is 2 or more or both material totals are zero.
			if (ChessGame.moveHistory[ChessGame.plyCount - 1].repetitionCount >= 2 || (ChessGame.moveHistory[ChessGame.plyCount - 1].blackMaterial == 0 && ChessGame.moveHistory[ChessGame.plyCount - 1].whiteMaterial == 0)) {
				ChessGame.statusText = "Draw";
				ChessGame.deleteSlot(0); mode = 8;
				MoveHistoryCanvas.addTextEntry("Draw", 30720);
			}
			ChessGame.boardChanged = true;
			repaint();
			return;
		}

		if (event == 1) {
			// hintBlink 7 gives eight phases, 7 down to 0, showing the origin on odd values and
			// the destination on even ones.
			ChessGame.hintFrom = mv.fromIndex; ChessGame.hintTo = mv.toIndex; ChessGame.hintBlink = 7;
			ChessGame.needsRedraw = true;
			ChessGame.boardChanged = true;
			repaint();
		}
	}

	// Draws text centered at the given position using the bitmap font
	public void drawText(Graphics g, String s, int x, int y) {
		// The font sheet holds 20 glyph cells per row in two rows with a one-pixel gap, and w and
		// h are the glyph size without the gap; x is moved left by half the string's width to
		// centre it.
		int w = ChessGame.fontImage.getWidth() / 20 - 1, h = (ChessGame.fontImage.getHeight() - 1) / 2;
		x = x - (w + 1) * (s.length()) / 2;
		for (int j = 0; j < s.length(); j++) {
			// Letters are upper-cased: 'A' to 'T' fill row 0, while 'U' to 'Z' and '0' to '9' fill
			// columns 0 to 15 of row 1, then ':', '.' and '!' take columns 16 to 18, and anything
			// else, spaces included, uses column 19.
			char c = Character.toUpperCase(s.charAt(j));
			int ix = 0, iy = 1;
			if (c >= 65 && c <= 84) { ix = c - 65; iy = 0; }
			else if (c >= 85 && c <= 90) ix = c - 85;
			else if (c >= 48 && c <= 57) ix = 6 + (c - 48);
			else if (c == 58) ix = 16;
			else if (c == 46) { ix = 17; j += 2; }
			else if (c == 33) ix = 18;
			else ix = 19;

			g.setClip(x, y, w, h);
			g.drawImage(ChessGame.fontImage, x - ix * (w + 1), y - iy * (h + 1), Graphics.LEFT | Graphics.TOP);
			x = x + w + 1;
		}
	}
}
