/*
 * Logs a player in to a score server, registers the nickname when needed, uploads the summed level
 * scores and shows the returned stats on a status canvas. run works as a state machine: state 1
 * authenticates, 2 registers, 3 uploads and 4 downloads, and each success sets the next state and
 * calls run again on the same thread. Each step sends a GET request built from baseUrl and
 * URL-encoded credentials, and fetchResponse stores the whole reply in response for comparison
 * with an expected token. Failures go through handleError, which writes to the canvas and may
 * offer Retry or Change, and commandAction handles those keys and the registration form.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ServerSyncTask implements Runnable, CommandListener {

    public MoveHistoryCanvas canvas;
    public static String nickname = "";
    public static String password = "";
    /**
     * One score byte per difficulty level; it is saved with ChessGame's settings and summed for
     * upload.
     */
    public static byte levelScores[] = new byte[ChessGame.difficultyNames.length];
    public static Command loginCommand = new Command( "Login", Command.OK, 2 );
    public static Command retryCommand = new Command( "Retry", Command.OK, 2 );
    public static Command changeCommand = new Command( "Change", Command.OK, 2 );
    /**
     * Set only when credentials come from the registration form, so a rejected login then falls
     * through to registration.
     */
    public boolean registering = false;


    public HttpConnection connection;
    public DataInputStream inputStream;
    
    public String baseUrl = "http://scores.example/poker3.php";
    public String requestUrl;
    public String response;
    /**
     * Set by Cancel. The next run call, including the recursive call between states, returns at
     * once and clears the flag.
     */
    public boolean skipRun = false;

    /**
     * Sets up the status canvas with only Cancel available. The canvas writes to the same static
     * history that ChessGame's game events go to, so clearHistory empties that as well.
     */
    public ServerSyncTask() {
        canvas = new MoveHistoryCanvas();
        canvas.leftSoftCommand = null;
        canvas.rightSoftCommand = MenuScreens.cancelCommand;
        canvas.commandListener = this;
        canvas.title = "Status:";
        MoveHistoryCanvas.clearHistory();
        canvas.needsRedraw = true;
    }
    
    /**
     * Left at the failing step on error, so Retry repeats that step.
     */
    public int state;

    /**
     * With a stored nickname, logs in at once on a new thread without setting registering, so a
     * rejected login reports a wrong password. With no nickname, it shows the form.
     */
    public void startLogin()
    {
        if (nickname.length() != 0) {
            ChessGame.display.setCurrent( canvas );
            state = 1;
            new Thread(this).start();
        } else {
            showRegistrationForm();
        }
    }

    /**
     * Field order matters, because commandAction reads the nickname from item 0 and the password
     * from item 1; both fields are limited to 10 characters.
     */
    public void showRegistrationForm() {
        Form form = new Form("Please Register");
        form.append(new TextField("Nickname", nickname, 10, TextField.ANY));
        form.append(new TextField("Password", password, 10, TextField.PASSWORD));
        form.addCommand(loginCommand);
        form.addCommand(MenuScreens.backCommand);
        form.setCommandListener( this );
        ChessGame.display.setCurrent(form);
    }
    
    /**
     * Code 2 wipes the stored credentials and saves settings, so the next startLogin shows the
     * form. Codes 1 and 4 add a Retry or Change soft key, code 5 only logs text, and any other
     * code just repaints.
     */
    public void handleError( int error )
    {
        switch ( error ) 
        {
            case 1:
                canvas.addTextEntry( "Connection lost.", 0xff0000 ); 
                canvas.leftSoftCommand = retryCommand;
                break;

            case 2:
                canvas.addTextEntry( "Password incorrect." , 0xff0000 );
                nickname = "";
                password = "";
                ChessGame.saveSettings();
                break;

            case 4:
                canvas.addTextEntry( "Nickname already taken." , 0xff0000 );
                canvas.leftSoftCommand = changeCommand;
                break;
                
            case 5:
                canvas.addTextEntry( "Unknown error." , 0xff0000 );
                break;
                
        }
        canvas.needsRedraw = true;
        canvas.repaint();
    }
    
    /**
     * Sends a GET to requestUrl and reads the body byte by byte, turning each byte into one char,
     * so multi-byte text is not decoded. A status other than 200, or any exception, reports error
     * 1 and returns false; once opened, the connection is closed either way.
     */
    public boolean fetchResponse()
    {
        try {
            connection = (HttpConnection) Connector.open( requestUrl );
            try {
                connection.setRequestMethod(HttpConnection.GET);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpConnection.HTTP_OK) {
                    throw new IOException( );
                }        
                inputStream = connection.openDataInputStream();
                StringBuffer sb = new StringBuffer();
                int read_char;
                while((read_char = inputStream.read()) != -1) {
                    sb.append((char)read_char);
                }
                response = sb.toString();
                return true;
            } finally {
                connection.close();
            }
            
        } catch( Exception ex ) {
            handleError( 1 );
            return false;
        }
        
    }

    // Percent-encodes a value for use in a query string
    private static String urlEncode( String value ) {
        byte[] bytes;
        try {
            bytes = value.getBytes( "UTF-8" );
        } catch ( UnsupportedEncodingException ex ) {
            // Falls back to the platform default encoding if UTF-8 is not supported.
            bytes = value.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        // Letters, digits, '-', '_' and '.' pass through, and every other byte becomes %XX in
        // upper-case hex. A space therefore becomes %20, and é, which is two UTF-8 bytes, becomes
        // %C3%A9.
        for ( int i = 0; i < bytes.length; i++ ) {
            int b = bytes[i] & 0xff;
            if ( ( b >= 'a' && b <= 'z' ) || ( b >= 'A' && b <= 'Z' ) || ( b >= '0' && b <= '9' )
                    || b == '-' || b == '_' || b == '.' ) {
                sb.append( (char)b );
            } else {
                sb.append( '%' );
                sb.append( "0123456789ABCDEF".charAt( b >> 4 ) );
                sb.append( "0123456789ABCDEF".charAt( b & 0xf ) );
            }
        }
        return sb.toString();
    }
    
    /**
     * Runs on its own thread, started from startLogin, the form or Retry; states chain by direct
     * recursion, at most four calls deep.
     */
    public void run() {
        if (skipRun) {
            skipRun = false;
            return;
        }
        switch (state) {
            case 1:
                canvas.addTextEntry( "Logging in...", 0x80 );
                canvas.repaint();
                requestUrl = baseUrl + "?type=auth&game=chess&login=" + urlEncode( nickname ) + "&pass=" + urlEncode( password );
                if ( fetchResponse() ) {
                    // Only the exact reply JBAUTH|0 counts as success; any other text is treated
                    // as not authenticated.
                    if (response.compareTo("JBAUTH|0") == 0) {
                        state = 3;
                        run();
                    } else {
                        // unauth
                        if (registering) {
                            state = 2;
                            run();   
                        } else {
                            handleError( 2 );
                        }
                    }
                }
                break;
                
            case 2:
                // Cleared before the request, so any later login failure on this object reports a
                // bad password instead of registering again.
                registering = false;
                canvas.addTextEntry( "Registering nickname...", 0x80 );
                canvas.repaint();
                requestUrl = baseUrl + "?type=reg&game=chess&login=" + urlEncode( nickname ) + "&pass=" + urlEncode( password );
                if ( fetchResponse() ) {
                    if (response.compareTo("JBREG|0") == 0) {
                        // success! 
                        state = 3;
                        // Saves settings so the newly registered nickname and password persist.
                        ChessGame.saveSettings();
                        run();
                    } else {
                        handleError( 4 );
                    }
                }
                break;

            case 3:
                int myScore = 0;
                // Level scores are summed as signed bytes into one total.
                for( int i=0; i<ChessGame.difficultyNames.length; i++ ) {
                    myScore += levelScores[i];
                }
                canvas.addTextEntry( " Your score: " + myScore, 0x40080 );
                canvas.addTextEntry( "Uploading...", 0x80 );
                canvas.repaint();
                requestUrl = baseUrl + "?type=rec&game=chess&login=" + urlEncode( nickname ) + "&pass=" + urlEncode( password ) + "&score=";
                requestUrl += myScore;
                if ( fetchResponse() ) {
                    // Both JBREC|0 and JBREC|2 are accepted as a completed upload.
                    if ((response.compareTo("JBREC|0") == 0) || (response.compareTo("JBREC|2") == 0)) {
                        state = 4;
                        run();
                    } else {
                        handleError( 5 );
                    }
                }
                break;

            case 4:
                // obtain and show
                canvas.addTextEntry( "Downloading...", 0x80 );
                canvas.repaint();
                requestUrl = baseUrl + "?type=stat&game=chess&login=" + urlEncode( nickname ) + "&limit=4";
                if ( fetchResponse() ) {
                    // On success, the status log is replaced by the raw stats reply and Back
                    // becomes the only soft key.
                    canvas.title = "Stats:";
                    canvas.leftSoftCommand = null;
                    canvas.rightSoftCommand = MenuScreens.backCommand;
                    MoveHistoryCanvas.clearHistory();
                    canvas.needsRedraw = true;
                    canvas.addTextEntry( response, 0xff00 );
                    canvas.repaint();
                }
                break;
        }
    }

    public void commandAction( Command c, Displayable d) {
        if ( c == MenuScreens.backCommand ) {
            new MenuScreens().showMainMenu();
        } else if ( c == loginCommand ) {
            nickname = ((TextField)((Form)d).get(0)).getString();
            password = ((TextField)((Form)d).get(1)).getString();
            // Clears any earlier Cancel so the new thread's run is not skipped.
            skipRun = false;
            if (nickname.length() < 1 || password.length() < 1) {
                Alert alert = new Alert( "Error", "Please enter both Nickname and Password", null, AlertType.WARNING );
                alert.setTimeout( 3000 );
                // The alert shows for three seconds, then the form d returns with its entries
                // intact.
                ChessGame.display.setCurrent( alert, d );
                return;
            }
            ChessGame.display.setCurrent( canvas );
            state = 1;
            registering = true;
            new Thread(this).start();
        } else if ( c == MenuScreens.cancelCommand ) {
            skipRun = true;
            new MenuScreens().showMainMenu();

        } else if ( c == retryCommand ) {

            canvas.leftSoftCommand = null;
            canvas.addTextEntry( "Retrying...", 0xff80 );
            canvas.needsRedraw = true;
            canvas.repaint();
            // Calls run again with state unchanged, repeating the step that failed.
            new Thread(this).start();
            
        } else if ( c == changeCommand ) {

            canvas.leftSoftCommand = null;
            canvas.needsRedraw = true;
            canvas.repaint();
            showRegistrationForm();
        }
    }
}
