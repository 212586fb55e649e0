/*
 * Builds the game's LCDUI menus and forms, and serves as the one CommandListener for all of them.
 * commandAction picks a branch by the command and by which of this instance's screen fields it
 * gets. List items are matched by index or by the first letter of their label. choosePromotion and
 * confirmCheat block on their screen's monitor until commandAction stores choice and notifies.
 * waitForEngineStop does the matching stop handshake with the EngineTask worker.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class MenuScreens implements CommandListener {

	public List mainMenu,playMenu,gameMenu,handicapMenu,
			promotionMenu,saveMenu,loadMenu;
	public Form setupForm,gameOptionsForm,timingForm,optionsForm, confirmForm;
	/**
	 * checkSlot returns a nonzero code for a filled slot, and the icon is saveIcons[code-1], so
	 * those codes must lie in 1..3.
	 */
	public static Image[] saveIcons=new Image[3];
	public boolean handicapSet;
	public BoardCanvas savedBoard,handicapBoard;

	public static Command backCommand = new Command("Back", Command.BACK, 2);
	public static Command cancelCommand = new Command("Cancel", Command.BACK, 2);
	
	public static Command okCommand = new Command("OK", Command.OK, 2);
	public static Command toEndCommand = new Command("To End", Command.OK, 2);

	/**
	 * okCommand is static, so replacing it here changes the OK command for every screen built
	 * afterwards. When squareSize is not 60 the forms leave out backCommand, and OK takes the back
	 * slot.
	 */
	public MenuScreens() { 	 
		if (ChessGame.squareSize != 60) 
			okCommand = new Command("OK", Command.BACK, 2);
	}

	/**
	 * Filled slots are listed from 1 up to the first empty one, and "(empty)" is appended when
	 * fewer than five are filled. Index i therefore saves to slot i+1. Example: with slots 1 and 2
	 * filled, picking "(empty)" at index 2 writes slot 3.
	 */
	public void showSaveMenu() {
		saveMenu = new List("Save game...", Choice.IMPLICIT);
		int i=0;
		for (int slot = 1; slot <= 5; slot++) {
			int ret=ChessGame.checkSlot(slot, true);
			if (ret==0) break;
			saveMenu.append("Game " + slot, saveIcons[ret-1]);
			i++;
		}
		if (i<5) saveMenu.append("(empty)", null);
		saveMenu.addCommand(backCommand);
		saveMenu.setCommandListener(this);
		ChessGame.display.setCurrent(saveMenu);
	}

	/**
	 * Lists slots from 1 up to the first empty one, so the selected index plus one is always a
	 * filled slot. There is no empty entry, unlike the save menu.
	 */
	public void showLoadMenu() {
		loadMenu = new List("Load game...", Choice.IMPLICIT);
		for (int slot = 1; slot <= 5; slot++) {
			int ret=ChessGame.checkSlot(slot, true);
			if (ret==0) break;
			loadMenu.append("Game " + slot, saveIcons[ret-1]);
		}
		loadMenu.addCommand(backCommand);
		loadMenu.setCommandListener(this);
		ChessGame.display.setCurrent(loadMenu);
	}

	/**
	 * The current screen is cast to BoardCanvas, so this must be called while a board is showing.
	 * The call blocks until commandAction notifies, so it must run off the thread that delivers
	 * commands. It returns 4 plus the list index, which is 4 to 7 for Queen, Rook, Bishop and
	 * Knight.
	 */
	public int choosePromotion() {
		savedBoard = (BoardCanvas) ChessGame.display.getCurrent();

		promotionMenu = new List("Your choice?", Choice.IMPLICIT);
		promotionMenu.append("Queen", null);
		promotionMenu.append("Rook", null);
		promotionMenu.append("Bishop", null);
		promotionMenu.append("Knight", null);
		promotionMenu.setCommandListener(this);
		ChessGame.display.setCurrent(promotionMenu);
		synchronized (promotionMenu) {
			try {
				promotionMenu.wait();
			} catch (InterruptedException e) {
			}
		}
		ChessGame.display.setCurrent(savedBoard);
		return choice;
	}

	/**
	 * Shared result of the promotion and confirm dialogs, written by commandAction before it
	 * notifies the waiting thread.
	 */
	public int choice;

	/**
	 * Continue appears only when slot 0 holds a game, and Load only when slot 1 does. Slots are
	 * filled in order, so slot 1 is enough to tell whether any save exists. commandAction matches
	 * on first letters, which must stay distinct: C, N, L, O, A, E.
	 */
	public void showMainMenu() {
		mainMenu = new List("realChess", Choice.IMPLICIT);
		mainMenu.setCommandListener(this);
		if (ChessGame.checkSlot(0,false)!=0) mainMenu.append("Continue", null);
		mainMenu.append("New Game", null);
		if (ChessGame.checkSlot(1,false)!=0) mainMenu.append("Load Game", null);
		mainMenu.append("Online scores", null);
		mainMenu.append("About", null);
		mainMenu.append("Exit", null);
		String tickertext= "NO SELL!!!  This midlet is for DEMONSTRATION purposes only. " +
				"ANY commercial use or public distribution is strictly prohibited. " +
				"If you got it in any way but not directly from the Author, please write to " +
				"author@mail.example.";
		// integrity check on the ticker text: divides by zero if the text was altered
		int hash = -tickertext.hashCode();
		int check = (hash - hash / 10) % 100;
		if (check != -61) {
			int fail = check / (check - check);
		}
		Ticker ticker = new Ticker(tickertext);
		mainMenu.setTicker(ticker);
		ChessGame.display.setCurrent(mainMenu);
	}

	/**
	 * Index 0 is a game against the engine and leads to the setup form. Index 1 is two people and
	 * leads to the game options form.
	 */
	private void showPlayMenu() {
		playMenu = new List("Play with...", Choice.IMPLICIT);
		playMenu.addCommand(backCommand);
		playMenu.setCommandListener(this);
		playMenu.append("Your phone", null);
		playMenu.append("Your friend", null);
		ChessGame.display.setCurrent(playMenu);
	}

	private void showTimingOptions() {
		timingForm = new Form("Timing options:");
		timingForm.addCommand(okCommand);
		if (ChessGame.squareSize == 60)
			timingForm.addCommand(backCommand);
		timingForm.setCommandListener(this);
		// Times are entered in whole minutes and the increment in seconds, at most three digits.
		// commandAction converts them with parseInt, an empty field as 0.
		timingForm.append(new TextField("White time (m)", "15", 3, TextField.NUMERIC));
		timingForm.append(new TextField("Black time (m)", "15", 3, TextField.NUMERIC));
		timingForm.append(new TextField("Increment (s)", "0", 3, TextField.NUMERIC));
		ChessGame.display.setCurrent(timingForm);

	}

	/**
	 * commandAction reads the flags by position: index 0 is timing and index 1 is handicap.
	 */
	private void showGameOptions() {
		gameOptionsForm = new Form("Game options");
		gameOptionsForm.addCommand(okCommand);
		if (ChessGame.squareSize == 60) gameOptionsForm.addCommand(backCommand);
		gameOptionsForm.setCommandListener(this);
		ChoiceGroup cg = new ChoiceGroup("Options", Choice.MULTIPLE);
		cg.append("Limit Timing", null);
		cg.append("Set Handicap", null);
		gameOptionsForm.append(cg);
		ChessGame.display.setCurrent(gameOptionsForm);
	}

	/**
	 * commandAction casts get(0) to get(3) to level, side, options and game number. Reordering the
	 * items breaks those casts. An empty game number starts a rated game, and a number seeds an
	 * unrated one.
	 */
	private void showSetupForm() {
		setupForm = new Form("Game options");
		setupForm.addCommand(okCommand);
		if (ChessGame.squareSize == 60) setupForm.addCommand(backCommand);
		setupForm.setCommandListener(this);
		ChoiceGroup levBox = new ChoiceGroup("AI level:", Choice.EXCLUSIVE);
		for (int i = 0; i < ChessGame.difficultyNames.length; i++) {
			levBox.append(ChessGame.difficultyNames[i], null);
		}
		levBox.setSelectedIndex(ChessGame.difficulty, true);
		setupForm.append(levBox);
		ChoiceGroup sideBox = new ChoiceGroup("Your side:", Choice.EXCLUSIVE);
		sideBox.append("White", null);
		sideBox.append("Black", null);
		// preferredSide is the side chosen last time, 0 for White and 1 for Black.
		sideBox.setSelectedIndex(ChessGame.preferredSide, true);
		setupForm.append(sideBox);
		ChoiceGroup optionsBox = new ChoiceGroup("Options", Choice.MULTIPLE);
		optionsBox.append("Handicap", null);
		setupForm.append(optionsBox);

		setupForm.append(new TextField("Custom game#", "", 3, TextField.NUMERIC));
		ChessGame.display.setCurrent(setupForm);
	}

	/**
	 * The level box is appended only with one human player. This shifts the later items down one
	 * position, and commandAction uses the same rule to read them back. The side box selects White
	 * when isHuman[1] is set, Black when isHuman[2] is set, and Both when there are two humans.
	 */
	public void showOptions(BoardCanvas savedCanvas) {
		savedBoard = savedCanvas;

		optionsForm = new Form("Options", null);
		optionsForm.addCommand(okCommand);
		if (ChessGame.squareSize == 60) optionsForm.addCommand(backCommand);
		optionsForm.setCommandListener(this);
			
		ChoiceGroup levBox = new ChoiceGroup("AI level:", Choice.EXCLUSIVE);
		for (int i = 0; i < ChessGame.difficultyNames.length; i++) {
			levBox.append(ChessGame.difficultyNames[i], null);
		}
		levBox.setSelectedIndex(ChessGame.difficulty, true);
		if (ChessGame.humanPlayers == 1) optionsForm.append(levBox);

		ChoiceGroup sideBox = new ChoiceGroup("You play:", Choice.EXCLUSIVE);
		sideBox.append("White", null);
		sideBox.append("Black", null);
		sideBox.append("Both", null);
		if (ChessGame.humanPlayers == 1) {
			if (ChessGame.isHuman[1]) sideBox.setSelectedIndex(0, true);
			if (ChessGame.isHuman[2]) sideBox.setSelectedIndex(1, true);
		} else
			sideBox.setSelectedIndex(2, true);
		optionsForm.append(sideBox);

		ChoiceGroup optionsBox = new ChoiceGroup("Features", Choice.MULTIPLE);
		optionsBox.append("Vibration?", null);
		optionsBox.setSelectedIndex(0, ChessGame.vibrationEnabled);
		optionsBox.append("Rotate board?", null);
		optionsBox.setSelectedIndex(1, ChessGame.boardRotated);
		optionsForm.append(optionsBox);

		ChessGame.display.setCurrent(optionsForm);
	}
 

	/**
	 * Undo is offered only once moveCount reaches 3. Entries are matched by first letter: R, U, S,
	 * V, O, H, E.
	 */
	public void showGameMenu(BoardCanvas savedCanvas) {
		savedBoard = savedCanvas;
		gameMenu = new List("Game menu", Choice.IMPLICIT);
		gameMenu.addCommand(backCommand);
		gameMenu.setCommandListener(this);
		gameMenu.append("Return to game", null);
		if (ChessGame.moveCount>=3) gameMenu.append("Undo  move", null);
		gameMenu.append("Save position", null);
		gameMenu.append("View History", null);
		gameMenu.append("Options", null);
		gameMenu.append("Help/Diagnostic", null);
		gameMenu.append("Exit to menu", null);
		String tickertext= "This is a DEMO midlet for acquaint purposes only.  " +
				"Any commercial use or public distribution is strictly prohibited. " +
				"For licensing information, please contact author: author@mail.example   -  ";
		// integrity check on the ticker text: divides by zero if the text was altered
		int hash = -tickertext.hashCode();
		int check = (hash - hash / 10) % 100;
		if (check != -91) {
			int fail = check / (check - check);
		}
		Ticker ticker = new Ticker(tickertext);
		gameMenu.setTicker(ticker);
		ChessGame.display.setCurrent(gameMenu);

	}

	/**
	 * Keeps both boards. savedBoard is the screen to return to, and handicapBoard is shown once
	 * the handicap is accepted. Entries are matched by index, so their order matters.
	 */
	public void showHandicapMenu(BoardCanvas savedCanvas,
			BoardCanvas handicapCanvas) {
		savedBoard = savedCanvas;
		handicapBoard = handicapCanvas;
		handicapMenu = new List("Handicap menu", Choice.IMPLICIT);
		handicapMenu.addCommand(backCommand);
		handicapMenu.setCommandListener(this);
		handicapMenu.append("Play this h-cap", null);
		handicapMenu.append("Set normal board", null);
		handicapMenu.append("Help", null);
		handicapMenu.append("Exit to menu", null);
		ChessGame.display.setCurrent(handicapMenu);

	}

	/**
	 * Screens are found by identity against this instance's fields. A screen built by another
	 * MenuScreens instance, such as the options form or a new main menu, is handled by that
	 * instance.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			if (d == saveMenu) {
				// List index i maps to save slot i+1, matching how showSaveMenu built the list.
				ChessGame.saveGame(saveMenu.getSelectedIndex()+1);
				ChessGame.display.setCurrent(savedBoard);
			}
			if (d == loadMenu) {
				ChessGame.loadGame(loadMenu.getSelectedIndex()+1);
			}
			if (d == mainMenu) {
				switch (mainMenu.getString(mainMenu.getSelectedIndex()).charAt(0)) {
				case 'C':
					ChessGame.loadGame(0);
					break;
				case 'N':
					showPlayMenu();
					break;
				case 'A':
					Alert alert = new Alert("About",
							"realChess(tm) by Sam Writer. " +
							"Copyright (c) 2004, Anytown.  " +
							"Contact: author@mail.example.  "+
							"This is a DEMO Version. No sells or public distribution allowed.", null, AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					ChessGame.display.setCurrent(alert, mainMenu);
					break;
				case 'L':
					showLoadMenu();
					break;
				case 'O':
						ServerSyncTask sst=new ServerSyncTask();
						sst.startLogin();
					break;
				case 'E':
					ChessGame.chess.destroyApp(false);
					break;
				}
			}
			if (d == gameMenu) {
				switch (gameMenu.getString(gameMenu.getSelectedIndex()).charAt(0)) {
				case 'R':
					ChessGame.display.setCurrent(savedBoard);
					break;
				case 'O':
					// A board mode of 4 means the engine is thinking, and options are refused
					// until it finishes.
					if (savedBoard.mode == 4) {
						Alert alert = new Alert("Warning", "You may not change options while thinking in process",
								null, AlertType.WARNING);
						alert.setTimeout(2000);
						ChessGame.display.setCurrent(alert, gameMenu);
						return;
					} else
						new MenuScreens().showOptions(savedBoard);
					break;
				case 'H':
					Alert alert = new Alert("Help",
							"Move cursor over the desired piece by arrow keys, and select it by pressing '5' button. Then move " +
							"the piece where you want, and press '5' again. " +
							"Find official Chess Game rules at http://www.chessindia.org/laws_of_chess.html",
							null, AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					ChessGame.display.setCurrent(alert, savedBoard);
					break;
				case 'V':
					MoveHistoryCanvas hc = new MoveHistoryCanvas();
					hc.show(savedBoard);
					break;
				case 'U':
					// Undo runs as EngineTask mode 3 on a new thread. That path can block in
					// confirmCheat and waitForEngineStop, and the confirm dialog needs this
					// command thread free to deliver OK or Cancel.
					EngineTask nt=new EngineTask(savedBoard);
					nt.mode=3;
					ChessGame.display.setCurrent(savedBoard);
					new Thread(nt).start();
					break;
				case 'S':
					if (savedBoard.mode == 4) {
						alert = new Alert("Warning", "Can't save games while thinking in process",
									 null, AlertType.WARNING);
						alert.setTimeout(2000);
						ChessGame.display.setCurrent(alert, gameMenu);
						return;
					} else
						showSaveMenu();
					break;
				case 'E':
					// Leaves only once the worker has stopped. Marking the board stopped then ends
					// its use.
					if (waitForEngineStop()) {
						new MenuScreens().showMainMenu();
						savedBoard.stopped = true;
					}
					break;
				}
			}
			if (d == handicapMenu) {
				switch (handicapMenu.getSelectedIndex()) {
				case 0:
					Alert alert = new Alert("OK!", "Now play with this handicap.",
							null, AlertType.INFO);
					alert.setTimeout(1500);
					MoveHistoryCanvas.addTextEntry("[Handicap set]",0x7800);
					// The handicap is applied before the position is rebuilt, and the alert then
					// gives way to the handicap board.
					ChessGame.applyHandicap();
					ChessGame.initPosition();
					ChessGame.display.setCurrent(alert,handicapBoard);
					savedBoard.stopped = true;
					break;
				case 1:
					ChessGame.startNewGame(false);
					ChessGame.display.setCurrent(savedBoard);
					break;
				case 2:
					alert = new Alert("Help",
							"Handicap mode allows you to start the game " +
							"without some pieces on board. That is useful " +
							"when one opponent is significantly stronger than "+
							"the other. Press '5' or Right Soft key over the piece "+
							"to remove it. Press again to restore the piece.",
							null, AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					ChessGame.display.setCurrent(alert,savedBoard);
					break;
				case 3:
					new MenuScreens().showMainMenu();
					savedBoard.stopped = true;
					break;
				}
			}

			if (d == playMenu) {
				if (playMenu.getSelectedIndex() == 0)
					showSetupForm();
				else
					showGameOptions();
			}
			
			if (d == promotionMenu) {
				// Adding 4 turns the list index into the piece code that choosePromotion returns.
				choice = 4 + promotionMenu.getSelectedIndex();
				synchronized (promotionMenu) {
					promotionMenu.notify();
				}
			}
		}

		// Back moves one step up the screen chain. Screens that are left for good are nulled so
		// their forms can be rebuilt fresh.
		if (c == backCommand) {
			if (d == setupForm) {
				ChessGame.display.setCurrent(playMenu);
				setupForm = null;
			}
			if (d == gameOptionsForm) {
				ChessGame.display.setCurrent(playMenu);
				gameOptionsForm = null;
			}
			if (d == timingForm) {
				ChessGame.display.setCurrent(gameOptionsForm);
				timingForm = null;
			}

			if (d == playMenu || d==loadMenu) {
				ChessGame.display.setCurrent(mainMenu);
				playMenu = null;
			}
			if (d==optionsForm ||d==gameMenu || d==handicapMenu || d==saveMenu) {
				ChessGame.display.setCurrent(savedBoard);
			}
		}

		if (c == okCommand) {
			if (d == setupForm) { 
				ChoiceGroup levBox = (ChoiceGroup) setupForm.get(0);
				ChoiceGroup sideBox = (ChoiceGroup) setupForm.get(1);
				ChoiceGroup optionsBox = (ChoiceGroup) setupForm.get(2);
				TextField gameNumBox = (TextField) setupForm.get(3);
			 
				// An empty game number gives a rated game started with startNewGame(true). A typed
				// number becomes the seed of an unrated game.
				if (gameNumBox.getString().length()==0) {
					ChessGame.rated = true;
					ChessGame.startNewGame(true);
				}
				else {
					ChessGame.rated = false;
					ChessGame.seed = Integer.parseInt(gameNumBox.getString());
					ChessGame.startNewGame(false);
					}
				ChessGame.setGameMode(levBox.getSelectedIndex(), sideBox.getSelectedIndex());
				ChessGame.preferredSide = sideBox.getSelectedIndex();
				// Choosing Black turns the board round, and choosing White leaves it upright.
				if (sideBox.getSelectedIndex()==0) ChessGame.boardRotated=false;
				else ChessGame.boardRotated=true;
				ChessGame.saveSettings();
				// One flag matches the single Handicap entry in the setup form's options box.
				boolean flags[] = new boolean[1];
				optionsBox.getSelectedFlags(flags);
				handicapSet = flags[0];
				startGame();
			}
			if (d == gameOptionsForm) { 
				ChessGame.startNewGame(true);
				// Side 2 means both sides are human, as in the options form's "Both" at index 2.
				ChessGame.setGameMode(ChessGame.difficulty,2);
				ChoiceGroup optionsBox = (ChoiceGroup) gameOptionsForm.get(0);
				boolean flags[] = new boolean[2];
				optionsBox.getSelectedFlags(flags);
					 
				ChessGame.boardRotated=false;
				handicapSet = flags[1];
				// With Limit Timing checked, startGame is put off until the timing form is
				// confirmed.
				if (flags[0]) showTimingOptions();
				else startGame();
			}
			if (d==timingForm) {
				// countDown turns on the clocks, which use the values parsed below.
				ChessGame.countDown=true;
				TextField tf=(TextField) timingForm.get(0);
				// Times are kept in tenths of a second. For example, 15 minutes gives 60*10*15 =
				// 9000, and a 5 s increment gives 50. An empty field counts as 0.
				ChessGame.whiteTime=tf.getString().length()==0 ? 0 : 60*10*Integer.parseInt(tf.getString());
				tf=(TextField) timingForm.get(1);
				ChessGame.blackTime=tf.getString().length()==0 ? 0 : 60*10*Integer.parseInt(tf.getString());
				tf=(TextField) timingForm.get(2);
				ChessGame.timeBonus=tf.getString().length()==0 ? 0 : 10*Integer.parseInt(tf.getString());
				startGame();
			}
			// Reads the items at the same shifted positions that showOptions used. A change of
			// level or side runs EngineTask mode 5 on its own thread, because that mode may wait
			// on confirmCheat and on the worker stopping.
			if (d == optionsForm) { 
				boolean flags[] = new boolean[2];
				int level,side;
				if (ChessGame.humanPlayers == 1) {
					ChoiceGroup levBox = (ChoiceGroup) optionsForm.get(0);
					ChoiceGroup sideBox = (ChoiceGroup) optionsForm.get(1);
					ChoiceGroup optionsBox = (ChoiceGroup) optionsForm.get(2);
					level = levBox.getSelectedIndex();
					side = sideBox.getSelectedIndex();
					optionsBox.getSelectedFlags(flags);
				} else {
					level = ChessGame.difficulty;
					ChoiceGroup sideBox = (ChoiceGroup) optionsForm.get(0);
					ChoiceGroup optionsBox = (ChoiceGroup) optionsForm.get(1);
					side = sideBox.getSelectedIndex();
					optionsBox.getSelectedFlags(flags);
				}
				ChessGame.vibrationEnabled = flags[0];
				ChessGame.boardRotated = flags[1];
				ChessGame.saveSettings();
				ChessGame.display.setCurrent(savedBoard);
				if (level != ChessGame.difficulty
						|| side != ChessGame.playerColor) {
					EngineTask nt=new EngineTask(savedBoard);
					nt.mode=5;
					nt.option=level;
					nt.side=side;
						
					new Thread(nt).start();
				}
			}
			
			if (d==confirmForm) {
				// OK stores 1 and Cancel stores 0. Both then wake the thread waiting in
				// confirmCheat.
				choice=1;
				synchronized (confirmForm) {
					confirmForm.notify();
				}
			}
		}
		if (c == cancelCommand) {
			if (d==confirmForm) {
				choice=0;
				synchronized (confirmForm) {
					confirmForm.notify();
				}
			}
			
		}
	}

	/**
	 * A plain board is always built. With a handicap it is wrapped in a handicap board and shown
	 * that way, and the game is made unrated. The history then records the final rating state.
	 */
	private void startGame() {
		BoardCanvas nc = new BoardCanvas(1, null);
		if (handicapSet) {
			ChessGame.rated=false;
			BoardCanvas hc = new BoardCanvas(2, nc); 
			ChessGame.display.setCurrent(hc);
		} else
			ChessGame.display.setCurrent(nc);
		if (ChessGame.rated)
			MoveHistoryCanvas.addTextEntry("[Rated game]",0xFF);
		else MoveHistoryCanvas.addTextEntry("[Unrated game]",0xFF);
	}

 
	/**
	 * Stop handshake: stopRequest 1 asks the worker to stop. The worker's finally sets it to 0
	 * and notifies, and this waits up to 2 s for that.
	 */
	public static boolean waitForEngineStop() {
		// No registered worker means nothing needs to stop. On timeout the flag is cleared and
		// false is returned, so callers leave the running search in place.
		if (ChessGame.workerThread == null) return true;
		ChessGame.stopRequest = 1;
		synchronized (ChessGame.workerThread) {
			try {
				ChessGame.workerThread.wait(2000);
			} catch (InterruptedException e) {
			}
			if (ChessGame.stopRequest == 0)
				return true;
			Alert alert = new Alert("Error", "Could not abort thinking process", null, AlertType.WARNING);
			alert.setTimeout(2000);
			ChessGame.display.setCurrent(alert, ChessGame.display.getCurrent());
			ChessGame.stopRequest = 0;
			return false;
		}
	}

	/**
	 * Returns true at once for unrated games. Otherwise it shows the confirm form and blocks until
	 * commandAction answers. OK makes the game unrated for good and logs that in the history.
	 * Cancel returns false, and EngineTask then gives up its action.
	 */
	public boolean confirmCheat(Displayable saveState) {
		if (!ChessGame.rated) return true;
		
		confirmForm= new Form("Confirm");
		confirmForm.append("If you continue, your result won't be stored in Online Scores. Continue with cheat?");
		confirmForm.setCommandListener(this);
		confirmForm.addCommand(okCommand);
		confirmForm.addCommand(cancelCommand);
		ChessGame.display.setCurrent(confirmForm);
		synchronized (confirmForm) {
			try {
				confirmForm.wait();
			} catch (InterruptedException e) {
			}
		}
		ChessGame.display.setCurrent(saveState);
		if (choice!=0) {
			ChessGame.rated=false;
			MoveHistoryCanvas.addTextEntry("[Unrated game]",0xFF);
			return true;
		}
		else return false;
	}
	
	
}
