import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Move history kept in static byte arrays and drawn as a scrollable two-column list with piece
 * icons.
 */
public class MoveHistoryCanvas extends FullCanvas implements CommandListener{

	/**
	 * Four bytes per entry: info code, start square, end square, move number or color byte.
	 */
	public static byte[] moveData = new byte[1600]; 
	public static int moveCount=0; //how many entries in the history
	/**
	 * Three bytes per second move, indexed by the moveNumber passed to appendMove.
	 */
	public static byte[] moveInfo=new byte[600];
	
	public static Vector historyStrings=new Vector();//a list of strings for non-chess-move text

	public String title="Game history:";//title string

	public int scrollPos;//what entry is at the top, index of the entry in the history
	public int lineHeight;//how much space is drawn per entry
	
	public int visibleLines;//how many entries are visible
	public Displayable returnScreen;//what to return to after leaving the history
	public Font titleFont;
	public Font currentFont;
	public boolean needsRedraw=true;//whether the entire canvas needs to be drawn, this is true after setting a new screen for display
	public int iconSize;
	public int textX;
	public int columnWidth;//how wide each column is at least
	public int listHeight;

	public CommandListener commandListener;
	public Command rightSoftCommand;//commands on the soft keys: -7 right, -6 left
	public Command leftSoftCommand;
	
	public MoveHistoryCanvas(){
		super();
		rightSoftCommand=MenuScreens.backCommand;
		leftSoftCommand=MenuScreens.toEndCommand;
		commandListener=this;
	}
		
	public static void clearHistory(){
		historyStrings.removeAllElements();
		moveCount=0;
	}//clearHistory
	
	
	/**
	 * Formats a second move stored in moveInfo; bit 20 is always set, so paint places it in the
	 * second column.
	 */
	public int formatMove(int moveIndex, StringBuffer sb){
		byte moveInfoCode = moveInfo[3*moveIndex];
		byte m1 = moveInfo[3*moveIndex+1];
		byte m2 = moveInfo[3*moveIndex+2];
		
		sb.delete(0,sb.length());//set the stringbuffer to empty
	
		int ret=0;
		
		boolean check = (moveInfoCode & 0x40)!=0;
		boolean mate = (moveInfoCode & 0x20)!=0;
		boolean castling = (moveInfoCode & 0x8)!=0;
		boolean join = (m1 & 0x80)!=0;
		
		// A castling flag together with code 6 or 7 means a stored code of 9 or 10 that appendMove
		// reduced by 2, so 3 is subtracted, not 5.
		int pieceCode = moveInfoCode & 0x7;//values of 6 and above mark a promotion
		boolean promotion=(pieceCode>=6);
		
		int start=m1 & 0x7f;//where the move starts
		int end=m2 & 0x7f;
		
		if(promotion){
			if(castling)pieceCode-=3;
			else pieceCode-=5;
			castling=false;
		}
		// Squares use ten columns per rank with an offset of one, so square 21 prints as a1.
		sb.append((char)('a'+start%10-1));
		sb.append( Integer.toString(start/10-1) );
		sb.append(join?'x':'-');
		sb.append((char)('a'+end%10-1));
		sb.append( Integer.toString(end/10-1) );
		ret|=pieceCode;
		if(castling){
			sb.delete(0,sb.length());
			if(end>start)sb.append("o-o");
			else sb.append("o-o-o");
			ret=0;
		}
		if(check&&(!mate))sb.append('+');
		if(check&&mate)sb.append('X');
		
		ret|=(1<<20);
		if(promotion)ret|=(1<<22);
		if(castling)ret|=(1<<19);
		return ret;
		
	}//formatMove
	
	
	/**
	 * Returns -1 past the last entry, bit 28 plus a 24-bit color for text entries, or a packed
	 * move otherwise.
	 */
	public int formatEntry(int moveIndex, StringBuffer sb){
		sb.delete(0,sb.length());//set the stringbuffer to empty
		int ret=0;
		if(moveIndex>=moveCount){//beyond the last entry in history
			return -1;
		}
		
		byte moveInfoCode = moveData[4*moveIndex];
		byte m1 = moveData[4*moveIndex+1];
		byte m2 = moveData[4*moveIndex+2];
		byte m3= moveData[4*moveIndex+3];
	
		//moveInfoCode: text flag, check, mate, column flag, castling, 3 bits piece code
		//m1: capture flag and start square; m2: second-move flag and end square; m3: move number
		
		if((moveInfoCode &(0x80))!=0){//text entry: string index and color
			//get string from string vector here
			String text= (String)historyStrings.elementAt(moveInfoCode&0x7f);
			sb.append(text);
			ret=0;
			ret |= (0x01)<<28;
			// Negative bytes get 256 added so each color channel stays in 0 to 255.
			ret |= ((m1>=0)?m1:(m1+256))<<16;//red color
			ret |= ((m2>=0)?m2:(m2+256))<<8;//green color
			ret |= ((m3>=0)?m3:(m3+256));//blue color
			return ret;
		}
		
		boolean check = (moveInfoCode & 0x40)!=0;
		boolean mate = (moveInfoCode & 0x20)!=0;
		boolean newLine = (moveInfoCode & 0x10)!=0;
		boolean castling = (moveInfoCode & 0x8)!=0;
		boolean join = (m1 & 0x80)!=0;
		boolean hasSecondMove = (m2 & 0x80)!=0;
		
		int pieceCode = moveInfoCode & 0x7;//values of 6 and above mark a promotion
		boolean promotion=(pieceCode>=6);
		
		int start=m1 & 0x7f;//where the move starts
		int end=m2 & 0x7f;
		
		if(promotion){
			if(castling)pieceCode-=3;
			else pieceCode-=5;
			castling=false;
		}
		
		// The move number goes in bits 8 to 15; castling keeps only that part of ret.
		if(m3!=0){
			ret|=m3<<8;
		}
		
		sb.append((char)('a'+start%10-1));
		// Unlike formatMove, the rank is added as one char, so it only reads as a digit while
		// start/10-1 is 0 to 9.
		sb.append((char) ('0'+start/10-1) );
		sb.append(join?'x':'-');
		sb.append((char)('a'+end%10-1));
		sb.append((char)('0'+end/10-1) );
		ret|=pieceCode;
		if(castling){
			sb.delete(0,sb.length());
			ret=m3<<8;
			if(end>start)sb.append("o-o");
		else sb.append("o-o-o");
		}
		if(check){
			if(mate)sb.append('X');
			else sb.append('+');
		}
		// Bit 21 is read by drawEntry to pick a different icon, and it keeps the entry in the
		// first column.
		if(newLine)ret|=(1<<21);
		else ret|=(1<<20);
		if(promotion)ret|=(1<<22);
		if(hasSecondMove)ret|=(1<<23);
		if(castling)ret|=(1<<19);
		
		return ret;
		
	}//formatEntry
	
	
	/**
	 * Writes a new entry, or, when newLine is false and the last entry is not text, adds the move
	 * to moveInfo as that entry's second move.
	 */
	public static void appendMove(MoveRecord2 newMove, boolean newLine, boolean join, boolean check, boolean mate, boolean promotion, boolean castling, int moveNumber){
		
		byte moveInfoCode=0; 
		byte m1=0;//start coordinates
		byte m2=0;//end coordinates
		
		
		if(check)moveInfoCode|=64;
		if(mate)moveInfoCode|=32;
		if(newLine)moveInfoCode|=0x10;
		if(castling)moveInfoCode|=0x8;
		
		// The board byte's upper bits give the piece; promotion adds 5, and a result of 8 or more
		// sets the castling bit and drops by 2 to fit in three bits.
		int newPieceCode=((ChessGame.board[newMove.toIndex]&0xfc)>>4)-1;
		if(promotion)newPieceCode+=5;
		if(newPieceCode>=8){
			moveInfoCode|=0x8;
			newPieceCode-=2;
		}
		moveInfoCode|=(newPieceCode&7);
		
		
		
		if(join)m1|=0x80;
		m1 |= newMove.fromIndex;
		m2 |= newMove.toIndex;
		
		// With moveCount at 0 this index is -4, so the first move must come with newLine set.
		if(!newLine && ( moveData[4*(moveCount)-4] &0x80)==0){//store this move as the second move of the last entry
			moveData[4*moveCount-2]|=0x80;//mark the last entry as carrying a second move
			moveInfo[3*moveNumber]=moveInfoCode;//write the new move in
			moveInfo[3*moveNumber+1]=m1;
			moveInfo[3*moveNumber+2]=m2;
		}else{
			moveData[4*moveCount]=moveInfoCode;
			moveData[4*moveCount+1]=m1;
			moveData[4*moveCount+2]=m2;
			if(newLine)moveData[4*moveCount+3]=(byte)moveNumber;
			else moveData[4*moveCount+3]=0;
			moveCount++;
		}
		
		// The array grows to 3000 bytes (750 entries) once 350 entries exist; only moveData grows,
		// moveInfo stays at 200 moves.
		if(moveCount>=350){
			byte[] betterMoveData=  new byte[3000];
			for(int i=0;i<4*moveCount;i++)betterMoveData[i]=moveData[i];
			moveData=betterMoveData;
		}
		
	} // appendMove

	
	
	/**
	 * Each distinct string is stored once; the index must fit in seven bits, and the color is
	 * split into three bytes.
	 */
	public static void addTextEntry(String text, int color){
		if(!historyStrings.contains(text))historyStrings.addElement(text);
		int stringPos = historyStrings.indexOf(text);
		moveData[4*moveCount]=(byte)(0x80 | stringPos);
		moveData[4*moveCount+1]=(byte)((color>>16) & 0xff);
		moveData[4*moveCount+2]=(byte)((color>>8) & 0xff);
		moveData[4*moveCount+3]=(byte)(color & 0xff);
		moveCount++;
	}

	
	public void show(Displayable previousScreen){
		returnScreen=previousScreen;
		ChessGame.display.setCurrent(this);
		needsRedraw=true;
	}
	

	/**
	 * Page moves step by visibleLines-1 so one line stays on screen.
	 */
	public void keyPressed(int code){
		if(code==-2){//scroll down
			if(scrollPos+visibleLines<moveCount)scrollPos++;
		}else if(code==-1){//scroll up
			if(scrollPos>=1)scrollPos--;
		}else if(code==-4){//scroll page down
			if(scrollPos+2*visibleLines<moveCount)scrollPos+=visibleLines-1;
			else if(scrollPos+visibleLines<moveCount && scrollPos+2*visibleLines>=moveCount){
				scrollPos=moveCount-visibleLines;
			}
		}else if(code==-3){//scroll page up
			if(scrollPos>=visibleLines)scrollPos-=visibleLines-1;
			else if(scrollPos>=1 && scrollPos<visibleLines){
				// Page up from a small offset stops at 1, not 0.
				scrollPos=1;
			};
		}else if(code==-7){
			commandListener.commandAction( rightSoftCommand, this);//self-simulate click on a button
		}else if(code==-6){
			commandListener.commandAction( leftSoftCommand, this);
		}
		repaint();
	}
	
	/**
	 * The full screen is cleared only after show or showNotify; other repaints clear only the list
	 * area.
	 */
	public void paint(Graphics g){
		g.setFont(currentFont!=null?currentFont:Font.getDefaultFont());
		if(needsRedraw){//needs to redraw the entire screen
			g.setGrayScale(0xff);//0xff is white, 0 is black
			g.fillRect(0,0, getWidth(),getHeight()  );//erase background
			titleFont=Font.getFont( Font.FACE_PROPORTIONAL  ,Font.STYLE_PLAIN, Font.SIZE_SMALL);
			currentFont=titleFont;
			lineHeight=currentFont.getHeight();//how high each line is
			iconSize=ChessGame.boardImage.getHeight()  / 3  ;
			listHeight= getHeight()-2*(titleFont.getHeight());
			// Lines are at least one icon tall so piece icons don't overlap.
			if(lineHeight<iconSize)lineHeight=iconSize+1;
			visibleLines = (listHeight+2 ) / (lineHeight);//how much space there is for the list
			
			// The column width fits the widest move text plus an icon.
			columnWidth=currentFont.stringWidth("a7xd5X")+iconSize + 4;
			
			//title
			g.setColor(0x804b3c);
			g.setFont(titleFont);
			g.drawString(title, getWidth()/2,  0,      Graphics.TOP|Graphics.HCENTER   );
			if(rightSoftCommand!=null)g.drawString(rightSoftCommand.getLabel(), getWidth()-titleFont.stringWidth(rightSoftCommand.getLabel())-5, getHeight()-titleFont.getHeight(),   Graphics.TOP|Graphics.LEFT    );
			if(leftSoftCommand!=null)g.drawString(leftSoftCommand.getLabel(), 2, getHeight()-titleFont.getHeight(),   Graphics.TOP|Graphics.LEFT    );
			g.setFont(currentFont);
			needsRedraw=false;
		}else{
				g.setGrayScale(0xff);//0xff is white, 0 is black
				g.fillRect(0,titleFont.getHeight(), getWidth(),listHeight  );//erase background
		}
		
		g.setGrayScale(0);
		
		StringBuffer sb=new StringBuffer();
		StringBuffer numberBuffer=new StringBuffer();
		for(int i=0;i<visibleLines;i++){
			int y=titleFont.getHeight() + i*lineHeight  ;
			int entry=formatEntry(scrollPos+i,sb);
			if(entry==-1)break;
			textX=3;
			if((entry & (1<<28))!=0){
				g.setColor(entry & 0xffffff);
				g.drawString(sb.toString(), 3, y,   Graphics.TOP|Graphics.LEFT);
			}else{
				g.setGrayScale(0);
				int moveNumber = (entry>>8)&0xff;
				if(moveNumber!=0){
					numberBuffer.delete(0, numberBuffer.length() );
					numberBuffer.append( moveNumber);
					numberBuffer.append('.');
					g.drawString(numberBuffer.toString(), textX, y, Graphics.TOP|Graphics.LEFT);
					textX+=   currentFont.stringWidth(numberBuffer.toString())      +1;
				}
				int oldTextX=textX;
				// Entries with bit 20 set start one column further right.
				if((entry & (1<<20))!=0 )textX=oldTextX+ columnWidth;//entries with bit 20 start in the second column
				drawEntry(g, entry,sb,y);//draw once
				if(textX<oldTextX+columnWidth)textX=oldTextX+ columnWidth;
				// Bit 23 means a second move exists in moveInfo; moveNumber is used as its index
				// there.
				if( (entry & (1<<23)) !=0  ){//draw again, as a new move
					drawEntry(g, formatMove(moveNumber, sb), sb, y);
				}
				
			}
			
		}
		g.drawLine(getWidth()-3, 0, getWidth()-3, getHeight());
		
		g.setGrayScale(0xff);//0xff is white, 0 is black
		g.fillRect(getWidth()-2, 0, 2,getHeight());//bright line
		g.setGrayScale(150);//gray
		if(moveCount>0){
			// Scrollbar thumb scaled to the share of entries shown; skipped at zero to avoid
			// dividing by zero.
			g.fillRect(getWidth()-2, (getHeight()*scrollPos)/moveCount, 2, (getHeight()*visibleLines)/moveCount);//progress bar
		}
	}//paint
	

	
	
	/**
	 * Draws an icon and text at textX and moves textX on; promotions draw the icon after the text.
	 */
	public void drawEntry(Graphics g, int entry, StringBuffer sb, int y){
	
		int pieceCode = entry &0xf;
		if((entry & (1<<19))!=0)pieceCode=5;//castling
		int iconY1, iconY2;
		if(  (entry & (1<<22))==0){
			boolean black=true;
			if((entry & (1<<21))!=0 )black=false;
			
			//draw main move data
			g.setClip(textX,y, iconSize,iconSize);
			iconY1 = 2;//choose source row within the board image
			iconY2 = (black?1:0);//choose source square within the board image
			// The clip shows one icon-sized cell of boardImage, picked by shifting the image left
			// by pieceCode cells and up by the row.
			g.drawImage(ChessGame.boardImage, textX, y-iconY1*iconSize   ,   Graphics.TOP|Graphics.LEFT);
			g.drawImage(ChessGame.boardImage, textX-pieceCode*iconSize, y-iconY2*iconSize  , Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0,getWidth(),getHeight());
			textX+=iconSize +1;
		}
		g.drawString(sb.toString(), textX, y, Graphics.TOP|Graphics.LEFT);
		textX+=currentFont.stringWidth(sb.toString())+1;
		if( (entry & (1<<22))!=0  ){
			boolean white=false;
			if((entry & (1<<21))!= 0)white=true;
			
			//icon after the text
			int  iconY2_=(white?0:3);//choose source square within the board image
			g.setClip(textX,y, iconSize,iconSize);
			g.drawImage(ChessGame.boardImage, textX-pieceCode*iconSize, y-iconY2_*iconSize  , Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0,getWidth(),getHeight());
			textX+=iconSize +1;
		}
		
	}//draw an entry of the move history
	
	
	public void showNotify(){
		repaint();
		serviceRepaints();
		// The flag is set after the forced repaint, so the full clear happens on the next paint.
		needsRedraw=true;
	}
	
	
	public void commandAction(Command c, Displayable d) {
		if(c==MenuScreens.toEndCommand){//go to last move. only show as last line if at least as many lines as can be visible at once
			
			// With fewer entries than visible lines the list already ends on screen, so scrollPos
			// stays.
			if(moveCount>=visibleLines){
				scrollPos=moveCount-visibleLines;
			}
		}

		if(c==MenuScreens.backCommand){//return to the previous screen
			ChessGame.display.setCurrent(returnScreen);
		}
	}//commandAction 
	
	
}
