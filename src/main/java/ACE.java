/*
 * Runs a full-screen MIDP billing dialog. startACE loads the saved billing state and returns
 * whether billing screens are needed; initACE then builds the screen and enters a numbered screen
 * state (ACE_App_State) that the two softkeys move through via executeAction. Each server request
 * goes through startConnectionThread, which starts a thread in run(); that thread tries
 * openHTTPConnection up to six times and parses the "key=value" reply into responseValues, which
 * the caller reads once the wait returns. paint redraws continuously, showing a text box or a
 * selection box for the current state, a softkey bar and, during a request, an animated wait bar.
 * exitACE saves the state, reports the result to the ACE_Interface listener and restores the
 * screen that was shown before.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ACE extends GameCanvas implements Runnable, SelectionBoxInterface
{

	/**
	 * Set by startACE on its first skipped check, so ACE_Class_Called is raised at most once per
	 * instance.
	 */
	public boolean SubscriptionCheckDone;
	public boolean ACE_Connection_Ready;
	public boolean ACEWasSuccessful;
	public boolean	ACEIsRunning;
	/**
	 * Set by exitACE; once true, paint, keyPressed, executeAction and setCommandName return at
	 * once, so the dialog stops reacting after it has exited.
	 */
	public boolean Ace_Close = false;

	public Graphics gr;

	/**
	 * Taken from the "Button-Yes" application property. "false" means no connection prompt is
	 * painted, "left" puts "Ja" on the left softkey, and any other value puts it on the right.
	 */
	public String Button_Yes = "false";
    /**
     * Key codes for the game actions, filled in by initACE from getKeyCode so that arrow and fire
     * keys can be compared with raw key codes.
     */
    public int KeyUp;
    public int KeyDown;
    public int KeyLeft;
    public int KeyRight;
    public int KeyFire;


    /**
     * Raw key codes of the softkeys, read from application properties; both fall back to 0 when
     * the property is missing or is not a number.
     */
    private int 	KeySoftLeft;
    private int 	KeySoftRight;



    /**
     * Screen width, used only to pick one of the three logo sizes.
     */
    private int		screen_size;
    private Image	myAceLogo;


    public		boolean					paint_it;
    private 	Wrap 					myWrapper;
    public 		ACE_Interface     		AI;
    private 	Display 				myDisplay;
    private 	Displayable 			oldDisplayable;
    private		Thread					myThread;
	public 		SelectionBox 			mySelectionBox;
	public 		xTextBox 				myTextBox;
	/**
	 * Holds the raw body of the last reply; openHTTPConnection empties it before each read and
	 * parseACEResponse reads it.
	 */
	private 	StringBuffer			responseBuffer = new StringBuffer();
	/**
	 * Key/value pairs of the last reply. It is cleared at each parse, so a reader such as
	 * authorize or setSelectionBoxValue must take its values right after its own request.
	 */
	private 	Hashtable				responseValues = new Hashtable();
	private		Font					myFont = null;
	/**
	 * fontHeight is the font height plus 2 px; the softkey bar is fontHeight + 4 px tall.
	 */
	private 	int						screenWidth,
										screenHeight,
										fontHeight;
	private 	Image 					LogoImage,
										ArrowUpImage,
										ArrowDownImage;
	private 	int						BackgroundColor,
										ForegroundColor;
	/**
	 * True while startConnectionThread waits. Keys are ignored, softkey labels are hidden and
	 * paint draws the wait bar.
	 */
	private 	boolean					HTTP_Connection_Active = false;
	/**
	 * Cleared by run() when it finishes; the wait loop in startConnectionThread polls it.
	 */
	private		boolean					connectionThreadRunning;
	/**
	 * Start time of the current request, used for the 90 second timeout.
	 */
	private		long					connectionTimer;
	private   	String					connectionString;
	/**
	 * Handshake with getsubstatus: it sets the Screen flag and spins until paint sets the Paint
	 * flag.
	 */
	private		boolean					HTTP_Confirmation_Screen_Active;
	private		boolean					HTTP_Confirmation_Paint;
	/**
	 * Screen state: 0 start/connect, 1 info, 2 package list, 3 options, 4 terms, 5 confirm, 6
	 * game, 7 connection error, 8 error, 9 demo info, 10 test time expired. -1 means nothing is
	 * set up yet, and paint only asks for another repaint.
	 */
	private 	int						ACE_App_State = -1;
	private 	int						Old_ACE_App_State;
	private 	ACE						myAceIn;
	/**
	 * These bytes, with Demo_Run_Left, the two timestamps and ACE_Terms, make up the saved record;
	 * readConfig and writeConfig must use the same field order.
	 */
	private		byte 					Credits_Available;
	private		byte 					Credits_Used;
	private		byte 					Product_Unlocked;
	private		byte 					Product_Subscribed;
	/**
	 * Counts starts since the last subscription check. startACE forces a new check once it reaches
	 * 4, and exitACE sets it to 5 after a failed billing of a subscribed product.
	 */
	private		byte 					ACE_Class_Called;
	/**
	 * Time of the last successful check, in milliseconds since the epoch, compared against
	 * Subscription_Check_Duration.
	 */
	private		long 					Last_Subscription_Check;
	private		boolean 				Buy_New_Package;
	private		boolean					Billing_Successful;

	/**
	 * Demo starts left. It is taken from the saved record or, when none exists, from the
	 * DEMO_RUN_LEFT property. exitACE passes -1 to the listener when no demo run is to follow.
	 */
	private		int						Demo_Run_Left;


	private 	String 					LeftSoftkeyText,
										RightSoftkeyText;
	private 	String 					HTTP_Error_String,
										ACE_Response_String;
	private		int						HTTP_Error_Retry,
										Chosen_ACE_Package;
	private		boolean					ACE_Subscription_Check;


	/**
	 * Default check interval of 86,400,000 ms. A stored or computed zero is replaced by this value
	 * on read and on write.
	 */
	private		long					Subscription_Check_Duration = 24*60*60*1000; // 24h

	/**
	 * Hostname is normalised by getURL; request URLs are Hostname + ApplicationID + request path.
	 */
	private 	String					Hostname,
										ApplicationID,
										BillingID;
	private 	String					ACE_Signature;
	private 	String					ACE_Terms;
	private 	int						ACE_Code;
	private 	String					ACE_Type;
	private 	int						ACE_Reason_Code;
	private 	String					ACE_Reason_Text;
	private 	boolean					ACE_Authorization;
	private 	int						ACE_Package_Count;
	private 	String					ACE_Package_Package;
	private 	boolean					ACE_Package_Trial;
	private 	String					ACE_Package_Name;
	private 	boolean					ACE_Package_Event;
	private 	String					ACE_Package_Rate;
	private 	String					ACE_Package_Duration;
	private 	String					ACE_Package_Currency;
	private 	String					ACE_Package_Description;
	private 	boolean					ACE_Purchased;
	private 	String					ACE_Unique_ID;
	private 	String					ACE_Purchase_ID;
	private 	String					ACE_Token_ID;
	private 	int						temp1;
	private 	int						temp2;
	private 	HttpConnection			temp3;
	private 	int						temp4;
	private 	String					waitMessage;
	private 	int						waitMessageWidth;
	private 	boolean					leftRight;



	/**
	 *  used for drawString
	 */
	private int shadowColor = 0x606060;

	/**
	 *  Alignment constant for centering horizontally
	 */
	public final int HCENTER = 1;

	/**
	 *  Alignment constant for centering vertically
	 */
	public final int VCENTER = 2;

	/**
	 *  Alignment constant for centering horizontally and vertically
	 */
	public final int HCENTER_X = HCENTER + 4;

	/**
	 *  Alignment constant for centering veritcally and horizontally
	 */
	public final int VCENTER_Y = VCENTER + 4;

	/**
	 *  Indicates if the shadow shall be painted
	 */
	public final int SHADOW = 0x80;



	/**
	 *  Constructor for ACE
	 */
	public ACE()
	{
		// false keeps key events flowing to keyPressed instead of suppressing the game-action
		// keys.
		super( false );
	}



	/**
	 * Asks for garbage collection and then blocks the calling thread for 250 ms. Every stream
	 * close in readConfig and writeConfig adds this pause.
	 */
	public static void doGC()
	{
		System.gc();
		try
		{
			Thread.sleep( 250 );
		}
		catch( Exception e )
		{
		}
	}



    /**
     *  Connection thread: tries up to six times to reach the server
     */
    public final void run()
    {

    	// Clears the text box so that, on failure, the error text is its only line.
    	myTextBox.clear();

		String Old_HTTP_Error = null;
		// Up to six attempts, stopping at the first that returns null. For example, two failures
		// followed by a success leave Old_HTTP_Error null and show no error.
		for ( int i = 0; i < 6; i++ )
		{
			if ( ( Old_HTTP_Error = openHTTPConnection( connectionString ) ) == null )
			{
				break;
			}
		}
		// Only reached with an error after all six attempts fail. Setting HTTP_Error_String also
		// ends the wait loop in startConnectionThread, and state 7 offers "Zurück".
		if ( Old_HTTP_Error != null )
		{
			HTTP_Error_String = Old_HTTP_Error;
			ACE_App_State = 7;
			myTextBox.addLine( HTTP_Error_String );
			fillAndPrepareTextBox( ( byte ) 2 );
		}
		// Lets the waiting caller leave its loop; this has to happen last, after the error screen
		// is prepared.
		connectionThreadRunning = false;
		myThread = null;
	}



	 /**
     *  Start ACE
     *
     *@param  myWrapper  the MIDlet
     *@return            true if the billing screens have to be shown
     */
    public final boolean startACE( Wrap myWrapper )
    {
    	System.out.println("line ACE::209");
    	// The wrapper is needed by readConfig for the DEMO_RUN_LEFT property.
    	this.myWrapper = myWrapper;

		// read ACE config data

		readConfig();
		System.out.println("line ACE::225");

		// An unlocked product never needs billing screens.
		if ( Product_Unlocked == 1 )
		{
			return false;
		}

		// an active subscription is only checked again after the check interval or after too many starts
		if ( Product_Subscribed == 1 )
		{
			// The check is skipped while fewer than 4 starts have passed and the interval has not
			// run out. For example, with a 24 h interval, a check 10 h ago and a counter of 2, the
			// counter becomes 3, is saved, and false is returned.
			if ( (	ACE_Class_Called < 4  &&
						( System.currentTimeMillis() - Last_Subscription_Check ) < Subscription_Check_Duration )
			)
			{
				if ( !SubscriptionCheckDone )
				{
					SubscriptionCheckDone = true;
					ACE_Class_Called++;
					writeConfig();
				}
				return false;
			}
			// The interval has run out or too many starts have passed: billing opens in state 0
			// with the "package status" wording.
			ACE_App_State = 0;
			ACE_Subscription_Check = true;
		}
		System.out.println("line ACE::257");
		// Also returned for a product that is neither unlocked nor subscribed.
		return true;
	}



	/**
     *  Shows the ACE canvas and starts the billing, or only shows the expired test time screen
     */
    public final void initACE( 	Wrap            		myWrapper,
    							ACE_Interface			billingListener,
    							int            		backgroundColor,
								int                 	foregroundColor,
								boolean				taxScreenOnly)
    {

		this.myWrapper = myWrapper;
		System.out.println("line ACE::266");

		// Kept so exitACE can put the caller's screen back.
		oldDisplayable = Display.getDisplay( this.myWrapper ).getCurrent();

		Display.getDisplay( this.myWrapper ).setCurrent( this );
		System.out.println("line ACE::269");
		setFullScreenMode( true );

		System.out.println("line ACE::274");

		screenWidth = getWidth();
		screenHeight = getHeight();


		System.out.println("line ACE::277");

		// The text box needs the canvas before any state text is set, because setTextBoxValue lays
		// it out right away.
		myTextBox = new xTextBox( this );
		System.out.println("line ACE::279");

		AI = billingListener;
		BackgroundColor = backgroundColor;
		ForegroundColor = foregroundColor;

		KeyUp			= getKeyCode( UP );
		KeyDown 		= getKeyCode( DOWN );
		KeyLeft			= getKeyCode( LEFT );
		KeyRight 		= getKeyCode( RIGHT );
		KeyFire 		= getKeyCode( FIRE );

		try
		{

			// Integer.parseInt throws on a null or non-numeric property, which lands in the catch
			// and leaves the key code 0.
			KeySoftLeft = Integer.parseInt(this.myWrapper.getAppProperty("KEY_Soft_Left"));
		}
		catch (Exception e)
		{
			KeySoftLeft=0;

		}
		try
		{
			KeySoftRight= Integer.parseInt(this.myWrapper.getAppProperty("KEY_Soft_Right")) ;
		}
		catch (Exception e)
		{
			KeySoftRight=0;
		}


		try
		{
			// getAppProperty returns null for a missing property, which is mapped to "false" so
			// that later compareTo calls have a string.
			Button_Yes = this.myWrapper.getAppProperty( "Button-Yes" );
			if ( Button_Yes == null )
			{
				Button_Yes = "false";
			}
		}
		catch (Exception e)
		{
			Button_Yes = "false";
		}



		// get logo

		screen_size = getWidth();

		try
		{
			// Widths below 176 use the small logo, 176 to 239 the medium one, and 240 or more the
			// large one. If loading fails, the logo stays null.
			if ( screen_size < 176 )
			{
				myAceLogo = Image.createImage("/logo120.png");
			}
			else if ( screen_size < 240 )
			{
				myAceLogo = Image.createImage("/logo176.png");
			}
			else
			{
				myAceLogo = Image.createImage("/logo240.png");
			}
		}
		catch (Exception e)
		{
		}
		LogoImage =  myAceLogo;

		String SIZE;

     	// An unknown FONT_SIZE value falls back to the small font, the same as SIZE_SMALL.
     	if ( ( SIZE = this.myWrapper.getAppProperty( "FONT_SIZE" ) ).equals( "SIZE_SMALL" ) )
		{
			myFont = Font.getFont( 0, 0, Font.SIZE_SMALL );
		}
		else
		{
			if ( SIZE.equals( "SIZE_MEDIUM" ) )
			{
				myFont = Font.getFont( 0, 0, Font.SIZE_MEDIUM );
			}
			else
			{
				if ( SIZE.equals( "SIZE_LARGE" ) )
				{
					myFont = Font.getFont( 0, 0, Font.SIZE_LARGE );
				}
				else
				{
					myFont = Font.getFont( 0, 0, Font.SIZE_SMALL );
				}
			}
		}
		fontHeight = myFont.getHeight() + 2;

		Hostname					= getURL( this.myWrapper.getAppProperty( "MIDxlet-ACE-URL" ) );
		ApplicationID				= this.myWrapper.getAppProperty( "ACE_Application_ID" );

		BillingID					= this.myWrapper.getAppProperty( "ACE_Billing_ID" );

		// Space kept above the lists: logo height plus 6 px, or nothing when there is no logo.
		int yOffsetTop = 0;
		if ( LogoImage != null )
		{
			yOffsetTop = myAceLogo.getHeight() + 6;
		}					// if

		// Space kept below for the softkey bar.
		int yOffsetBottom = myFont.getHeight() + 4;


		if ( !taxScreenOnly )
		{
			System.out.println("line ACE::389");
			// The list fills the area between logo and softkey bar with 4 px margins. For example,
			// at width 176 with a 40 px logo and a 14 px font, it sits at y 50, is 168 px wide and
			// is height − 46 − 8 − 18 px tall.
			mySelectionBox = new SelectionBox( this, this, myFont );
			mySelectionBox.setPosX( 4 );
			mySelectionBox.setPosY( 4 + yOffsetTop );
			mySelectionBox.setWidth( getWidth() - 8 );
			mySelectionBox.setWidth( getWidth() - 8 );
			mySelectionBox.setHeight( getHeight() - yOffsetTop - 8 - yOffsetBottom );
			mySelectionBox.setBorderVisible( true );
			mySelectionBox.setTextAlign( 0 );
			mySelectionBox.setLinkAlign( 0 );
			System.out.println("line ACE::399");
		}


		// Test-time-only mode skips billing and shows state 10. readConfig refreshes Demo_Run_Left
		// so the text can show how many runs are left.
		if ( taxScreenOnly )
		{
			ACE_App_State = 10;
			readConfig();
			setTextBoxValue( ( byte ) 2 );
		}
		else
		{
			activateBilling();
		}
	}




	/**
	 * Only the first call, while the state is still -1, can show the demo screen. Later calls from
	 * states 2 and 7 always go to state 0.
	 */
	public final void activateBilling()
	{
   		System.out.println( "line ACE::421::Demo_Run_Left::" + Demo_Run_Left );
		if ( Demo_Run_Left > 0 && ACE_App_State < 0 )
		{
			// The demo count is saved unchanged here; it only goes down when the left softkey is
			// pressed in state 9.
			ACE_App_State = 9;

			System.out.println("line ACE::425");
			System.out.println("line ACE::430");
			setTextBoxValue( ( byte ) 2 );
			System.out.println("line ACE::433");
			writeConfig();
			System.out.println("line ACE::436");
		}
		else
		{
			System.out.println("line ACE::440");
			ACE_App_State = 0;
			setTextBoxValue( ( byte ) 2 );
			System.out.println("line ACE::450");
		}
	}




	// Methods overriding Canvas methods


	public final void hideNotify()
	{
	}




	public final void showNotify()
	{

	}




	/**
	 *  Reads the stored ACE state from the record store
	 */
	private void readConfig()
	{
		byte[]					Data;
		ByteArrayInputStream	myByteArray;
		DataInputStream			myInputData;

		// Record 1 of the "ACE" store, or null when the store is empty or cannot be read.
		Data = readData( "ACE" );
		System.out.println("line ACE::583");
		if ( Data == null )
		{
			// With no saved record, only the demo count is initialised; the other fields keep
			// their current values.
			Demo_Run_Left				= Integer.parseInt( myWrapper.getAppProperty( "DEMO_RUN_LEFT" ) );
			return;
		}

		myByteArray = new ByteArrayInputStream( Data );
		myInputData = new DataInputStream( myByteArray );

		try
		{
			// The layout is int, five bytes, two longs, then a UTF string. It must match
			// writeConfig exactly. A short or damaged record stops at the failing read, and the
			// fields read before it are kept.
			if ( myInputData.available() > 0 )
			{
				Demo_Run_Left				= myInputData.readInt();
				Credits_Available			= myInputData.readByte();
				Credits_Used				= myInputData.readByte();
				Product_Unlocked			= myInputData.readByte();
				Product_Subscribed			= myInputData.readByte();
				ACE_Class_Called			= myInputData.readByte();
				Last_Subscription_Check		= myInputData.readLong();
				Subscription_Check_Duration	= myInputData.readLong();
				ACE_Terms					= myInputData.readUTF();
			}
		}
		catch ( Exception e )
		{
		}

		try
		{
			myInputData.close();
			doGC();
		}
		catch ( Exception e )
		{
		}

		try
		{
			myByteArray.close();
			doGC();
		}
		catch ( Exception e )
		{
		}

		// Older or reset records may hold 0, which would make every interval check fail; the 24 h
		// default is used instead.
		if ( Subscription_Check_Duration == 0 )
		{
			Subscription_Check_Duration = 24 * 60 * 60 * 1000;
		}
	}




	/**
	 *  Writes the ACE state to the record store
	 */
	private void writeConfig()
	{
		System.out.println("line ACE::657");

		if ( Subscription_Check_Duration == 0 )
		{
			Subscription_Check_Duration = 24 * 60 * 60 * 1000;
		}

		ByteArrayOutputStream	myByteArray = new ByteArrayOutputStream();
		DataOutputStream		myOutputData = new DataOutputStream( myByteArray );

		try
		{
			// This field order is the record format read back by readConfig.
			myOutputData.writeInt( Demo_Run_Left );
			myOutputData.write( Credits_Available );
			myOutputData.write( Credits_Used );
			myOutputData.write( Product_Unlocked );
			myOutputData.write( Product_Subscribed );
			myOutputData.write( ACE_Class_Called );
			myOutputData.writeLong( Last_Subscription_Check );
			myOutputData.writeLong( Subscription_Check_Duration );
			// Empty or "null" terms are replaced by a built-in German default text, so the terms
			// screen always has content after a reload.
			if
			(
				ACE_Terms						== null ||
				ACE_Terms.equals( "" ) ||
				ACE_Terms.trim().toLowerCase().equals( "null" )
			)
			{
				ACE_Terms						= "AGBs\n\nLaufzeit:\nMonats-Pakete laufen einen Monat ab Buchung und verlängern sich jeweils automatisch um einen weiteren Monat, wenn nicht jeweils vorab im Vodafone live! Portal\ngekündigt.\n\nPreis:\nZusätzlich zum Kaufpreis können je nach Tarif Verbindungsentgelte\nentstehen.\n\nWeitere Infos:\nKündigung des Pakets ist jederzeit innerhalb des My Vodafone-Bereichs im Vodafone live! Portal möglich. Bei einem laufenden Paket kann die Applikation jederzeit erneut kostenfrei auf dasselbe Handy heruntergeladen werden.\n\nHinweis:\nEin Löschen der Anwendung vom Handy beendet nicht automatisch ein Paket.";
			}
			myOutputData.writeUTF( ACE_Terms );
			myOutputData.flush();

			// writeData deletes the store first, so the new data becomes record 1 again.
			writeData( "ACE", myByteArray.toByteArray() );
		}
		catch ( Exception e )
		{
		}

		try
		{
			myOutputData.close();
			doGC();
		}
		catch ( Exception e )
		{
		}

		try
		{
			myByteArray.close();
			doGC();
		}
		catch ( Exception e )
		{
		}

		return;

	}




	////////////////////////////////////////////////////////////////////////////////////////////////




	private void showTerms()
	{
		// The terms screen is one text entry plus one link whose value "Something" makes
		// SelectionBoxResponse leave through the platform-request path.
		mySelectionBox.clear();

		mySelectionBox.setTextAlign( 1 );
		mySelectionBox.setLinkAlign( 1 );
		mySelectionBox.addSelection( ACE_Terms, null, null );
		mySelectionBox.addSelection(null, "\nZum MyVodafone-Bereich", "Something", "false");
		mySelectionBox.prepare();
		ACE_App_State = 4;
	}				// end of method showTerms




	/**
	 *  Handles a softkey
	 *
	 *@param  action  0: left softkey, 1: right softkey
	 */
	private void executeAction( int action )
	{
		System.out.println ("line ACE::742");
		
		// Once exitACE has run, softkeys do nothing.
		if(Ace_Close){return;}

		System.out.println ("line ACE::746"+"ACE_App_State"+ACE_App_State); 

		switch ( ACE_App_State )
		{
			case 0:

				// Clears any package chosen on an earlier pass, so the check below goes to
				// authorize on this pass.
				ACE_Package_Package = null;
				ACE_Package_Rate = null;

	System.out.println ("line ACE::754");


				if( action == 0 )
				{
					// exit ACE
					readConfig();
					Billing_Successful = false;
					exitACE();
					return;
				}
				else if (action == 1)
				{
					{
						// Shows the connection prompt, then asks the server for the subscription
						// status. An "active" answer is saved as a fresh check.
						getsubstatus();

						String TempString;

						if( ( TempString = ( ( String )responseValues.get("status") ) ) != null )
						{
							if ( TempString.equals( "active" ) == true )
							{
								Product_Subscribed = 1;
								Last_Subscription_Check = System.currentTimeMillis();
								writeConfig();
							}
						}

						if ( ACE_Package_Package == null || ACE_Package_Rate == null )
						{
							boolean TMP_boolean;
							// authorize returns false when an error is pending or no package count
							// came back. A pending HTTP error leads to state 7 with its text;
							// otherwise the generic "cannot be unlocked" text leads to state 8.
							if ( !( TMP_boolean = authorize()) )
							{
								// jump to the HTTP Error screen
								Billing_Successful = false;

								myTextBox.clear();
								if ( HTTP_Error_String != null )
								{
									myTextBox.addLine( HTTP_Error_String );
									ACE_App_State = 7;
								}
								else
								{
									myTextBox.addLine( "Das Spiel kann nicht freigeschaltet werden.\n\nBitte prüfen Sie ob das Guthaben ausreicht und wiederholen den Vorgang." );
									ACE_App_State = 8;
								}
								fillAndPrepareTextBox( ( byte ) 2 );
								return;
							}
						}
					}
				}
				break;
			case 1:
				// The info screen's only action leads to state 6, whose left key exits.
				if (action == 0)
				{
					ACE_App_State = 6;
					setTextBoxValue( ( byte ) 2 );
					return;
				}
				break;

			case 2:
				// Goes back to the start screen and reloads the saved state, which drops fields
				// that SelectionBoxResponse may have changed.
				if ( action == 0 )
				{

					// back to the first screen
					readConfig();
					Billing_Successful = false;
					activateBilling();
					return;
				}
				else if ( action == 1 )
				{
					// select Selectionbox
					mySelectionBox.chooseSelection();
					return;
				}
				break;

			case 3:

				if ( action == 0 )
				{
					// jump to ACE_App_State 2
					ACE_App_State = 2;
					this.myTextBox.clear();

					myTextBox.addLine( "Die folgenden Optionen stehen Ihnen zur Verfügung:\n" );
					// Text top: 3 px above the logo, the logo, then 3 + 5 px; the box is two lines
					// tall.
					int y = 3 + LogoImage.getHeight() + 3 + 5;
					int width = screenWidth - 10 - 1;
					int height = y + ( fontHeight + 2 ) * 2;
					myTextBox.prepare( 10, y, width, height, 8, myFont );

					return;
				}
				else if ( action == 1 )
				{
					// jump to ACE_App_State 4
					ACE_App_State = 4;
					setTextBoxValue( ( byte ) 2 );
					return;
				}
				break;

			case 4:
				// Rebuilds the package list from the last reply with left alignment, the opposite
				// of the centred terms view.
				if ( action == 0 )
				{
					mySelectionBox.setTextAlign( 0 );
					mySelectionBox.setLinkAlign( 0 );
					setSelectionBoxValue();
					mySelectionBox.prepare();
					ACE_App_State = 2;  // return to ACE_App_State 2
					return;
				}
				else if ( action == 1 )
				{
					// purchase selected Package
					purchase( ACE_Package_Package, ACE_Package_Rate );
				}
				break;

			case 5:
				if ( action == 0 )
				{
					// go to ACE_App_State 8
					ACE_App_State = 8;
					this.myTextBox.clear();

					myTextBox.addLine( "Drücken Sie Feuer um das Billing zu verlassen!" );
					int x = 10;
					// Same layout as the confirmation text in paint: 10 px inset, below the logo,
					// down to just above the bottom.
					int y = 3 + LogoImage.getHeight() + 3 + 5;
					int width = screenWidth - 10 - 1;
					int height = screenHeight - 10 - 3 - LogoImage.getHeight() - 3 - 1;
					myTextBox.prepare( x, y, width, height, 8, myFont );
					return;
				}
				else if ( action == 1 )
				{
					// Acknowledges with the purchase id when one is known, otherwise with the
					// token alone.
					if( ACE_Purchase_ID != null )
					{
						acknowledge(ACE_Token_ID, ACE_Purchase_ID);
					}
					else
					{
						acknowledge(ACE_Token_ID);
					}
				}
				break;

			case 6:
				if ( action == 0 )
				{
					// exit ACE
					writeConfig();
					exitACE();
					return;
				}
				break;

			case 7:
				if ( action == 0 )
				{
	System.out.println ("line ACE::905");
					// Clears the pending error; otherwise startConnectionThread would refuse every
					// later request.
					HTTP_Error_String = null;
	System.out.println ("line ACE::910");
					readConfig();
	System.out.println ("line ACE::914");
					activateBilling();
	System.out.println ("line ACE::919");
					return;
				}
				break;

			case 9:
				System.out.println ("line ACE::926");
				if (action == 0)
				{
					// Uses one demo run. exitACE saves it because state 9 is not 10.
					Demo_Run_Left--;
					exitACE();
					return;
				}
				if ( action == 1 )
				{
					System.out.println ("line ACE::937");
					ACE_App_State = 0;
					setTextBoxValue( ( byte ) 2 );
					return;
				}
				break;

			case 10:
				if ( action == 1 )
				{
					exitACE();
					return;
				}
				break;
			// State 8 and any unexpected state: the left key leaves with a failed result.
			default:
				if ( action == 0 )
				{
					// exit ACE, since something went wrong
					Billing_Successful = false;
					exitACE();
				}
		}
	}




	public final void keyPressed( int keyCode )
	{
		if(Ace_Close){return;}

		System.out.println("keyCode befor ::(" + keyCode+")"+KeySoftLeft+" :: "+KeySoftRight);

		// Keys are ignored while a request is in progress.
		if ( HTTP_Connection_Active )
		{
			return;
		}

		System.out.println("keyCode after::(" + keyCode + ")");

		// Softkeys are checked before the state keys, so they act in every state.
		if ( keyCode == KeySoftLeft )
		{
			System.out.println ("line ACE::981");
			executeAction( 0 );
		}
		else if ( keyCode == KeySoftRight )
		{
			System.out.println ("line ACE::988");
			executeAction( 1 );
		}
		else
		{
			System.out.println ("ACE_App_State"+ACE_App_State);
			// In the text-box states, up/down scroll one line and left/right page. States 6 and 8
			// reach the same branch through default.
			switch ( ACE_App_State )
			{
				case 0:
				case 1:
				case 3:
				case 5:
				case 7:
				case 9:
				case 10:
				default:
					if ( keyCode == KeyUp )
					{
						myTextBox.movePos( -1 );
					}
					else if ( keyCode == KeyDown )
					{
						myTextBox.movePos( 1 );
					}
					else if ( keyCode == KeyLeft )
					{
						myTextBox.pageUp();
					}
					else if ( keyCode == KeyRight )
					{
						myTextBox.pageDown();
					}
					break;

				// In the package list, fire is ignored. Other keys fall through to the selection
				// box, as in the terms view.
				case 2:
				{
					if ( keyCode == KeyFire )
					{
						break;
					}
				}

				case 4:
					mySelectionBox.key( keyCode );
					break;
			}
		}
	}




    private void setCommandName()
    {
		if(Ace_Close){return;}

		// Softkey labels for each state, in German. An unlisted state keeps the previous labels.
		switch ( ACE_App_State )
		{
			case 0:
				LeftSoftkeyText = "Verlassen";
				RightSoftkeyText = "Weiter";
				break;

			case 1:
				LeftSoftkeyText = "Zurück";
				RightSoftkeyText = "";
				break;


			case 2:							// package selection
				LeftSoftkeyText = "Zurück";
				RightSoftkeyText = "Auswählen";
				break;

			case 3:
				LeftSoftkeyText = "Zurück";
				RightSoftkeyText = "Kaufen";
				break;

			case 4:							// terms of the selected package
				LeftSoftkeyText = "Zurück";
				RightSoftkeyText = "Kaufen";
				break;

			case 5:
				LeftSoftkeyText = "Nein";
				RightSoftkeyText = "Ja";
				break;

			case 6:
				LeftSoftkeyText = "Spiel";
				RightSoftkeyText = "";
				break;

			case 7:							// HTTP Connection Error
				LeftSoftkeyText = "Zurück";
				RightSoftkeyText = "";
				break;

			case 8:							// Error Screen
				LeftSoftkeyText = "Verlassen";
				RightSoftkeyText = "";
				break;

			case 9:							// demo mode info
				LeftSoftkeyText = "Weiter";
				RightSoftkeyText = "Kaufen";
				break;

			case 10:						// test time expired
				LeftSoftkeyText = "";
				RightSoftkeyText = "Verlassen";
				break;

		}

		// While the connection prompt is shown, the state labels give way to Yes/No, placed by
		// Button_Yes.
		if ( HTTP_Confirmation_Screen_Active == true )
		{
			if ( Button_Yes.compareTo("false") == 0 )
			{
				// dont change the softkeys
			}
			else
			{
				if ( Button_Yes.compareTo("left") == 0 )
				{
					// set YES for the left softkey
					LeftSoftkeyText = "Ja";
					RightSoftkeyText = "Nein";
				}
				else
				{
					// set NO for the left softkey
					LeftSoftkeyText = "Nein";
					RightSoftkeyText = "Ja";
				}
			}
		}
	}




	private void paintCommandAction( Graphics g )
	{
		// Labels are recomputed each frame so that they follow state changes.
		setCommandName();

		g.setFont( myFont );

		// Grey bar fontHeight + 4 px tall along the bottom, with a black top edge and a black
		// divider at mid-width. For example, height 208 and fontHeight 16 put the bar at y 188.
		g.setColor( 0x888888 );
		g.fillRect( 0, screenHeight - fontHeight - 4, screenWidth, fontHeight + 4 );
		g.setColor( 0x0 );
		g.drawLine( 0, screenHeight - fontHeight - 4, screenWidth, screenHeight - fontHeight - 4 );
		g.drawLine( screenWidth / 2, screenHeight - fontHeight - 4, screenWidth / 2, screenHeight );

		// Labels are hidden while a request runs, because keys are ignored then.
		if ( !HTTP_Connection_Active )
		{
			g.setColor( 0xffffff );
			drawString( g, LeftSoftkeyText, 2, 0 + screenHeight - fontHeight - 2, 0 );

			// The right label is right-aligned with a 2 px margin.
			drawString( g, RightSoftkeyText, screenWidth - myFont.stringWidth( RightSoftkeyText ) - 2,
					0 + screenHeight - fontHeight - 2, 0 );

		}

		// The prompt labels are drawn again, so they show even while a request is active.
		if ( HTTP_Confirmation_Screen_Active == true )
		{
			if ( Button_Yes.compareTo("false") == 0 )
			{
				// dont change the softkeys
			}
			else
			{
				g.setColor( 0xffffff );
				drawString( g, LeftSoftkeyText, 2,
						0 + screenHeight - fontHeight - 2, 0 );

				drawString( g, RightSoftkeyText, screenWidth - myFont.stringWidth( RightSoftkeyText ) - 2,
						0 + screenHeight - fontHeight - 2, 0 );
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////


	public final void paint( Graphics g )
	{
		if(Ace_Close){return;}


		// The state is not set yet; draws nothing and schedules another frame.
		if ( ACE_App_State < 0 )
		{
			repaint();
			return;
		}

		// Some devices report a zero size before the canvas is shown; the size is read again on
		// the next frame.
		if ( screenWidth == 0 || screenHeight == 0 )
		{
			screenWidth = getWidth();
			screenHeight = getHeight();
			repaint();
			return;
		}



		g.setFont( myFont );
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( BackgroundColor );
		g.fillRect( 0, 0, screenWidth, screenHeight );

		g.setColor( ForegroundColor );

		if ( LogoImage != null )
		{
			// Logo centred horizontally, 3 px from the top.
			g.drawImage( LogoImage, ( screenWidth - LogoImage.getWidth() ) / 2, 3, 0 );
		}

		boolean scrollMark=true;
		// The package list and the terms use the selection box; every other state uses the text
		// box.
		switch ( ACE_App_State )
		{
			case 0:

			case 1:
			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				myTextBox.paint( g,true,scrollMark);
				break;


			case 2:

			case 4:
				mySelectionBox.paint(g);
				break;

			// The confirmation text is rebuilt on every frame before it is painted, because the
			// default branch draws the same text box.
			case 5:
				myTextBox.clear();
				myTextBox.addLine( "Wollen Sie diese Transaktion wirklich durchführen?" );
				myTextBox.prepare( 10, 3 + LogoImage.getHeight() + 3 + 5, screenWidth - 10 - 1,
						screenHeight - 10 - 3 - LogoImage.getHeight() - 3 - 1, 8, myFont );
				// fall through to paint the text box
			default:
				myTextBox.paint( g,true,scrollMark);
				break;
		}
		paintCommandAction( g );


		// With no prompt configured, the handshake flag is set at once, so getsubstatus does not
		// wait for a prompt.
		if(Button_Yes.compareTo("false") == 0 )
		{
			HTTP_Confirmation_Paint = true;
		}
		// The prompt replaces the text box content, and this frame sets the flag that releases
		// getsubstatus.
		if ( HTTP_Confirmation_Screen_Active == true && Button_Yes.compareTo("false") != 0 )
		{
			HTTP_Confirmation_Paint = true;

			myTextBox.clear();
			g.setColor( ForegroundColor );
			myTextBox.addLine( "Darf diese Anwendung auf das Web zugreifen?" );
			myTextBox.prepare( 10, 6 + LogoImage.getHeight() + 5, screenWidth - 10, screenHeight - ( 5 + fontHeight + 4 ), 8, myFont );

			myTextBox.paint( g,true,scrollMark);
		}
		else if ( HTTP_Connection_Active )
		{
			// paint WaitDialog
			g.setColor( 0x0 );
			g.fillRect( 0, ( screenHeight - fontHeight ) / 2, screenWidth, fontHeight );
			g.setColor( 0x888888 );

			// The bar grows 5 px per frame from the left until it reaches full width, then shrinks
			// from the right. For example, at width 176 it grows for 36 frames (180 is clamped to
			// 176) and then turns.
			if ( leftRight )
			{
				g.fillRect(  0, ( screenHeight - fontHeight ) / 2, waitMessageWidth, fontHeight );
				waitMessageWidth += 5;
				if ( waitMessageWidth >= screenWidth )
				{
					waitMessageWidth = screenWidth;
					leftRight = !leftRight;
				}
			}
			else
			{
				 g.fillRect(screenWidth-  waitMessageWidth, ( screenHeight - fontHeight ) / 2,
				 		waitMessageWidth, fontHeight );
				 waitMessageWidth -= 5;
				 if ( waitMessageWidth <= 0 )
				 {
					 waitMessageWidth = 0;
					 leftRight = !leftRight;
				 }
			}
			g.setColor( 0xffffff );

			// HCENTER without bit 4 replaces x with the canvas centre, so the text is centred
			// across the screen.
			drawString( g, waitMessage, 0, ( screenHeight - fontHeight ) / 2 + 2 + 0, HCENTER );
		}

		// Always asks for another frame; this steady repaint drives the wait animation and the
		// prompt handshake.
		repaint();
	}




	private void setSelectionBoxValue()
	{
		boolean TMP_boolean;
		String TMP_String;
		String Rate = null;
		String Duration = null;
		String Currency = null;
		String Description = null;
		boolean Event = false;

		mySelectionBox.clear();
		String thisString = "Die folgenden Optionen stehen Ihnen zur Verfügung:\n";

		// The first entry is a header with no link.
		mySelectionBox.addSelection( thisString, null, null );
		for ( int i = 0; i < ACE_Package_Count; i++ )
		{
			// Trial packages and packages at rate "0.0" are not offered. The rate is read before
			// the check, so a missing rate key makes equals fail.
			TMP_boolean = string2boolean( ( ( String )responseValues.get("pk." + i + ".trial") ) );
			ACE_Package_Rate = ( ( String )responseValues.get("pk." + i + ".rate") );

			if ( TMP_boolean == true || ACE_Package_Rate.equals( "0.0" ) )
			{
				continue;
			}

			TMP_String = ( ( String )responseValues.get("pk." + i + ".event") );
			if ( TMP_String != null && TMP_String.length() > 0 )
			{
				Event = string2boolean( TMP_String );
			}
			else
			{
				Event = false;
			}

			TMP_String = ( ( String )responseValues.get("pk." + i + ".dur") );
			if ( TMP_String != null && TMP_String.length() > 0 )
			{
				Duration = TMP_String;
			}
			else
			{
				// A missing duration is treated as a single credit.
				Duration = "0+credit";
			}

			if ( !Event )
			{
				if ( Duration != null && Duration.equals( "" ) == false )
				{
					String Toptxt = "";
					String durationbot = "";

					// A duration like "1+month" is split into count and unit, and the unit is
					// translated, giving "1 Monat". Without '+' the count is empty, giving "
					// Monat"; unknown units stay as sent.
					if ( Duration.indexOf( '+' ) != -1 )
					{
						Toptxt = Duration.substring( 0, Duration.indexOf( '+' ) );
						durationbot = Duration.substring( Duration.indexOf( '+' ) + 1, Duration.length() );
					}
					else
					{
						durationbot = Duration;
					}

					if ( durationbot.toLowerCase().equals( "minute" ) )
					{
						durationbot = "Minute";
					}
					if ( durationbot.toLowerCase().equals( "minutes" ) )
					{
						durationbot = "Minuten";
					}
					if ( durationbot.toLowerCase().equals( "hour" ) )
					{
						durationbot = "Stunde";
					}
					if ( durationbot.toLowerCase().equals( "hours" ) )
					{
						durationbot = "Stunden";
					}
					if ( durationbot.toLowerCase().equals( "hourly" ) )
					{
						durationbot = "Stündlich";
					}
					if ( durationbot.toLowerCase().equals( "day" ) )
					{
						durationbot = "Tag";
					}
					if ( durationbot.toLowerCase().equals( "days" ) )
					{
						durationbot = "Tage";
					}
					if ( durationbot.toLowerCase().equals( "daily" ) )
					{
						durationbot = "Täglich";
					}
					if ( durationbot.toLowerCase().equals( "month" ) )
					{
						durationbot = "Monat";
					}
					if ( durationbot.toLowerCase().equals( "months" ) )
					{
						durationbot = "Monate";
					}
					if ( durationbot.toLowerCase().equals( "monthly" ) )
					{
						durationbot = "Monatlich";
					}

					Duration = Toptxt + " " + durationbot;
				}
			}

			Rate = ( ( String )responseValues.get("pk." + i + ".rate") );

			if ( Rate != null && Rate.length() > 0 )
			{
				// For example, "2.5" becomes "2,50" and "1.995" becomes "2,00".
				Rate = getPrice( Rate );
			}
			else
			{
				Rate = "0.0";
			}

			Currency = "EUR";
			TMP_String = ( ( String )responseValues.get("pk." + i + ".currency") );
			if ( TMP_String != null && TMP_String.length() > 0 )
			{
				Currency = TMP_String;
			}

			Description = "";
			// The currency is lowercased; "eu", "eur" and "euro" become "Euro", and other codes
			// stay lowercased.
			if ( ( Currency = Currency.toLowerCase() ).equals( "eu" ) || Currency.equals( "eur" ) || Currency.equals( "euro" ) )
			{
				Currency = "Euro";
			}

			if ( Event )
			{
				int pos = Duration.indexOf( "+" );
				if ( pos == -1 )
				{
					pos = Duration.length();
				}
				int NumOfStarts;
				// For event packages the leading number is the number of starts. "5+credit" gives
				// the credits text with 5 starts, while 1 or a missing duration gives the
				// single-game text.
				if ( ( NumOfStarts = Byte.parseByte( Duration.substring( 0, pos ) ) ) > 1 )
				{
					Description = "Credits kaufen:" + "\n\n" + "Preis: " + Rate + " " + Currency + "\n\n" + "Spiel kann" + " " + NumOfStarts + " " + "mal gestartet werden!";
				}
				else
				{
					Description = "Spiel kaufen:" + "\n\n" + "Preis: " + Rate + " " + Currency;
				}
			}
			else
			{
				Description = "Paket kaufen:" + "\n\n" + "Preis: " + Rate + " " + Currency + "\n\n" + "Dauer:" + " " + URLDecode( Duration );
			}

			// The label is the decoded name plus the price. The link is the package index, which
			// SelectionBoxResponse uses to build its "pk.<index>" keys.
			String Entry = URLDecode( ( String )responseValues.get( "pk." + i + ".name" ) ) + " : " + Rate + " " + Currency;

			mySelectionBox.addSelection(
										null,
										Entry,
										String.valueOf( i ) );
		}
	}




	private void setTextBoxValue( byte Align )
	{
		// Only states 0, 7, 9 and 10 have text here; other states leave the box empty before
		// layout.
		myTextBox.clear();
		switch ( ACE_App_State )
		{

			case 0:

				// The subscription recheck has its own wording, chosen by the flag startACE sets.
				if ( !ACE_Subscription_Check )
				{
					myTextBox.addLine(
											"Um das Spiel starten zu können, werden nun die möglichen Spiel-Optionen angefragt. Bitte bestätigen Sie das Herstellen der Verbindung*, wenn Sie dazu aufgefordert werden. Sie gehen damit keine Kaufverpflichtung ein.\n\n*WAP/ Verbindungsgebühr je nach Tarif."
											);
				}
				else
				{
					myTextBox.addLine( "Ihr aktueller Paket-Status wird nun angefragt. Bitte bestatigen Sie das Herstellen der Verbindung*, wenn Sie dazu aufgefordert werden.\n\n*WAP/ Verbindungsgebuhr je nach Tarif." );
				}
				break;
			case 7:
				// Reasons are checked in order: unlock failed, more than one credit recorded,
				// subscription invalid, otherwise purchase failed.
				if ( Product_Unlocked == 1 )
				{
					myTextBox.addLine( "Freischalten des Spiels ist fehlgeschlagen!" );
				}
				else
				{
					if ( Credits_Available > 1 )
					{
						myTextBox.addLine( "Es sind keine Credits mehr verfügbar!" );
					}
					else
					{
						if ( Product_Subscribed == 1 )
						{
							myTextBox.addLine( "Paket ungültig!\n\nErneuerung erforderlich!" );
						}
						else
						{
							myTextBox.addLine( "Kauf des gewählten Pakets ist fehlgeschlagen!" );
						}
					}
				}
				break;

			case 9:
					// Minutes are demotime / 60000; for example, 300000 ms shows 5.
					myTextBox.addLine( "Dieses Spiel läuft zur Zeit im DEMO-Modus.\n\nSie können das Spiel noch\n" + ">>  " + Demo_Run_Left + "  <<\nmal kostenlos für " + ( myWrapper.demotime / 60000 ) + " Minuten spielen.\n\nDanach können Sie entscheiden, ob Sie das Spiel kaufen möchten." );
					break;


			case 10:
				if ( Demo_Run_Left > 0 )
				{
					myTextBox.addLine( "Die Testzeit ist leider abgelaufen!\n Du hast noch\n" + ">> " + Demo_Run_Left + " <<\n" + "weitere Testversuche übrig." );
				}
				else
				{
					myTextBox.addLine( "Die Testzeit ist leider abgelaufen!\n" );
				}
		}

		fillAndPrepareTextBox( Align );
	}




	/**
	 *  Prepares the text box; a short text is placed at the top (0), the bottom (1) or in the middle
	 */
	private void fillAndPrepareTextBox( byte Align )
	{
		System.out.println("line ACE::1885");
		// First layout: the whole area below the logo, 10 px from the left, down to above the
		// softkey bar.
		int x = 10;
		int y = 6 + LogoImage.getHeight() + 5;
		int width = screenWidth - x;
		int height = screenHeight - ( 5 + fontHeight + 4 );
		myTextBox.prepare( x, y, width, height, 8, myFont );

		System.out.println("line ACE::1890");
		// When the text needs fewer lines than fit, the box is shrunk to the text and placed by
		// Align: 0 top, 1 bottom, anything else centred. Any exception leaves the first layout in
		// place.
		if ( myTextBox.getTotalLines() < myTextBox.getLines() )
		{
			try
			{
				// For example, with height 208, a 40 px logo, fontHeight 16 and 8 lines visible:
				// space 132, spacing 17, three lines give 51 px. Centred, that is y = 51 + (208 −
				// 123) / 2 = 93.
				int spaceForYCoord = screenHeight - ( LogoImage.getHeight() + 6 + 10 + fontHeight + 4 );
				int spaceBetweenLines = ( spaceForYCoord / myTextBox.getLines() ) + 1;
				int totalLines = myTextBox.getTotalLines();
				if ( totalLines <= 0 )
				{
					totalLines = 1;
				}
				int realHeight = spaceBetweenLines * totalLines;
				int loc_width = screenWidth - 20;
				int loc_height = realHeight;
				int loc_x = 10;
				int loc_y;
				switch ( Align )
				{

					case 0: loc_y = LogoImage.getHeight() + 6 + 5;
						break;
					case 1: loc_y = screenHeight - ( 5 + realHeight + fontHeight + 4 );
						break;
					default: loc_y = LogoImage.getHeight() + 6 + 5 + ( ( screenHeight - ( 16 + LogoImage.getHeight() + realHeight + fontHeight ) ) / 2 );
						break;
				}

				myTextBox.prepare( loc_x, loc_y, loc_x + loc_width, loc_y + loc_height, 8, myFont );
			}
			catch ( Exception e )
			{

			}   // catch
		}
		System.out.println("line ACE::1924");

			// serviceRepaints forces the new text onto the screen before the method returns.
			repaint();
			serviceRepaints();
		System.out.println("line ACE::1932");


	}				// end of method fillAndPrepareTextBox




	/**
	 *  Completes the ACE server URL
	 *
	 *@param  ACE_URL  the configured URL
	 *@return          the URL ending with "/ace/ace/"
	 */
	private String getURL( String ACE_URL )
	{
		if ( ACE_URL.indexOf( "http://" ) == -1 )
		{
			if ( ACE_URL.indexOf( "https://" ) == -1 )
			{
				ACE_URL = "http://" + ACE_URL;
			}
		}

		// "/ace/ace" is added when missing, avoiding a double slash. A trailing slash is then
		// ensured, so the application ID can be appended directly.
		if ( ACE_URL.indexOf( "/ace/ace" ) == -1 )
		{
			if ( ACE_URL.charAt( ACE_URL.length() - 1 ) == '/' )
			{
				ACE_URL += "ace/ace";
			}
			else
			{
				ACE_URL += "/ace/ace";
			}
		}

		if ( ACE_URL.charAt( ACE_URL.length() - 1 ) != '/' )
		{
			ACE_URL += "/";
		}

		return ACE_URL;
	}			/* end of method getURL */




	/**
	 *  Formats a rate with a comma and two decimals, rounding a third decimal
	 *
	 *@param  tempRate  the rate as sent by the server
	 *@return           the formatted price
	 */
	private String getPrice(
							String tempRate
							)
	{
		int ACE_Package_Rate_Double;
		int ACE_Package_Rate_Fraction;
		String ACE_Package_Rate_Double_String;
		String ACE_Package_Rate_Fraction_String;

		// No dot: the value is taken as whole units, so "3" becomes "3,00".
		if ( ( ACE_Package_Rate_Fraction = tempRate.indexOf( '.' ) ) == -1 )
		{
			return tempRate + ",00";
		} // if

		// A leading dot gets a zero integer part, so ".5" becomes "0,50".
		if ( ACE_Package_Rate_Fraction == 0 )
		{
			ACE_Package_Rate_Double_String = "0";
		} // if
		else
		{
			ACE_Package_Rate_Double_String = tempRate.substring( 0, ACE_Package_Rate_Fraction );
		} // else

		ACE_Package_Rate_Fraction_String = tempRate.substring( ACE_Package_Rate_Fraction + 1, tempRate.length() );

		if ( ACE_Package_Rate_Fraction_String.length() == 0 )
		{
			return ACE_Package_Rate_Double_String + ",00";
		} // if

		if ( ACE_Package_Rate_Fraction_String.length() == 1 )
		{
			return ACE_Package_Rate_Double_String + "," + ACE_Package_Rate_Fraction_String + "0";
		} // if

		if ( ACE_Package_Rate_Fraction_String.length() == 2 )
		{
			return ACE_Package_Rate_Double_String + "," + ACE_Package_Rate_Fraction_String;
		} // if

		// A third decimal of 5 or more rounds up: "1.045" gives "1,05", and "1.995" carries into
		// the integer part, giving "2,00". Digits beyond the third are dropped; "1.994" gives
		// "1,99".
		if ( ( Integer.parseInt( String.valueOf( ACE_Package_Rate_Fraction_String.charAt(2) ) ) ) > 4 )
		{
			int roundedFraction = Integer.parseInt( ACE_Package_Rate_Fraction_String.substring( 0, 2 ) );
			if ( roundedFraction < 99 )
			{
				roundedFraction++;
				return ACE_Package_Rate_Double_String + "," + ( roundedFraction < 10 ? "0" : "" ) + String.valueOf( roundedFraction );
			} // if
			else
			{
				ACE_Package_Rate_Double = Integer.parseInt( ACE_Package_Rate_Double_String );
				ACE_Package_Rate_Double++;
				return String.valueOf( ACE_Package_Rate_Double ) + ",00";
			} // else
		} // if

		return ACE_Package_Rate_Double_String + "," + ACE_Package_Rate_Fraction_String.substring( 0, 2 );
	} // method getPrice




	/**
	 *  Starts the connection thread and waits for it to finish or time out
	 *
	 *@param  tempString  the request path
	 *@return             false if an HTTP error is pending
	 */
	private boolean startConnectionThread(
										String tempString
										)
	{
		long tmp_old_time;
		// A pending error blocks new requests until state 7 clears it; this is the only false
		// result.
		if ( HTTP_Error_String	!= null )
		{
			return false;
		} // if

		tmp_old_time						= 0;
		waitMessage							= "Bitte warten ...";
		waitMessageWidth					= 0;
		leftRight							= true;



		// The full URL; the request path already carries its query string.
		connectionString					= Hostname + ApplicationID + tempString;
		HTTP_Connection_Active				= true;
		connectionThreadRunning				= true;
		// refresh display
		myTextBox.clear();
			repaint();
			serviceRepaints();
		// The thread runs run(), which makes the HTTP attempts and clears connectionThreadRunning
		// when done.
		myThread = new Thread( this );
		myThread.start();
		connectionTimer						= System.currentTimeMillis();
		// wait for myThread to finish
		while ( 		connectionThreadRunning == true
					&&	myThread !=			null
					&&	HTTP_Error_String ==	null
					&&	(System.currentTimeMillis() - connectionTimer < 90000)
				)
		{

			if ( tmp_old_time					== 0 )
			{
				tmp_old_time					= System.currentTimeMillis();
			} // if

			if( ( ( System.currentTimeMillis() - tmp_old_time ) > 250 ) )
			{
				repaint();
				serviceRepaints();
				tmp_old_time				= 0;
			} // if

			Thread.yield();
		} // while

		// A timeout is turned into an error text. The method still returns true, so callers find
		// the outcome in HTTP_Error_String and responseValues.
		if( ( System.currentTimeMillis() - connectionTimer >= 90000 ) )
		{
			HTTP_Error_String = "Der Dienst steht im Moment nicht zur Verfügung. Bitte versuchen Sie es später erneut.";
		} // if

		// Only the reference is dropped; a thread that is still running is not stopped.
		if ( myThread != null )
		{
			connectionThreadRunning = false;
			myThread = null;
		} // if

		// Resets the prompt handshake so the next getsubstatus waits for a fresh frame.
		HTTP_Confirmation_Paint				= false;
		HTTP_Confirmation_Screen_Active		= false;
		connectionString					= null;
		HTTP_Connection_Active				= false;
		ACE.doGC();

		return true;
	} // method startConnectionThread




	/**
	 *  Sends the request and parses the response
	 *
	 *@param  tempHTTP_Connection_String  the full URL
	 *@return                             an error text, or null on success
	 */
	private String openHTTPConnection(
										String	tempHTTP_Connection_String
									)
	{
		HttpConnection myHttpConnection = null;
		DataInputStream myDataInputStream = null;
		String err = null;
		int serverResponse;

		// The connection-failure text is the default result, replaced by null only on a fully read
		// HTTP 200 reply.
		err = "Leider kann im Moment keine Verbindung aufgebaut werden. Bitte überprüfen Sie Netzempfang und die Verbindungseinstellungen und versuchen Sie es erneut.";
		try
		{
			myHttpConnection = ( HttpConnection ) Connector.open( tempHTTP_Connection_String );
			if ( myHttpConnection != null )
			{
				// POST with no body; all parameters travel in the URL.
				myHttpConnection.setRequestMethod( HttpConnection.POST );
				serverResponse=myHttpConnection.getResponseCode();
				if ( serverResponse== HttpConnection.HTTP_OK)
				{
					myDataInputStream = myHttpConnection.openDataInputStream();
					if ( myDataInputStream != null )
					{
						responseBuffer.delete( 0, responseBuffer.length() );
						// The body is read with readUTF, so the server must send a 2-byte length
						// followed by modified UTF-8.
						responseBuffer.append( myDataInputStream.readUTF() );
						ACE_Response_String	= responseBuffer.toString();
						parseACEResponse();
						err = null;
					} // if
				} // if
			} // if
		}																		// try

		catch ( SecurityException e )											// catch
		{
			// A denied network permission gets its own text asking the user to allow the
			// connection at the next start.
			err = "Um die Anwendung nutzen zu können, müssen Sie das Herstellen der Verbindung bestätigen, wenn Sie bei Spielstart dazu aufgefordert werden. Bitte starten Sie dazu das Spiel erneut.";
		} // catch block

		catch( Exception e )													// catch Exception
		{
			err = "Leider kann im Moment keine Verbindung aufgebaut werden. Bitte überprüfen Sie Netzempfang und die Verbindungseinstellungen und versuchen Sie es erneut.";
		} // catch block


		// The stream and the connection are closed separately after every attempt, whatever the
		// outcome.
		try
		{
			// close stream
			if ( myDataInputStream != null )
			{
				myDataInputStream.close();
			} // if
		}																		// try
		catch ( Exception e )													// catch Exception
		{
		} // catch block


		try
		{
			// close connection
			if ( myHttpConnection != null )
			{
				myHttpConnection.close();
			} // if
		} // try
		catch ( Exception e )													// catch Exception
		{
		} // catch block

		return err;
	} // method openHTTPConnection




	/**
	 *  Parses "key=value" lines of the response into the hashtable
	 */
	private void parseACEResponse()
	{
		try
		{
			// The reply is split by searching alternately for '=' and for newline. For example,
			// "ab=12\ncd=34" stores ab→12 and cd→34. When no newline follows, the last value runs
			// to the end of the text.
			String ResponseLine = responseBuffer.toString();
			int	pos0=0, pos1=1;

			String 	key = null;
			char	par = '=';
			boolean	lookForKey = true;
			responseValues.clear();

			if ( ResponseLine == null || ResponseLine.length()  <  1 ) { return; }

			while ( pos0 < ResponseLine.length() )
			{
				if ( pos1 == -1 ) { pos1 = ResponseLine.length(); } // if
				if ( pos1 >  1 )
				{
					if( lookForKey )									// if KEY
					{
						key = ResponseLine.substring( pos0, pos1 );
						par			= '\n';
						lookForKey	= false;
					} // if
					else												// if DATA
					{
						String data = ResponseLine.substring( pos0, pos1 );
						if
						(
							key		!= null && key.length()		>   0 &&
							data	!= null && data.length()	>   0
						)
						{
							// Pairs with an empty key or value are not stored.
							responseValues.put( key, data );
						} // if
						par			= '=';
						lookForKey	= true;
					} // else
					pos0 = pos1 + 1;
				} // if
				pos1 = ResponseLine.indexOf( par, pos1 );
			} // while
		} // try
		catch ( Exception e )
		{
		} //catch
	} // parseACEResponse




	private boolean string2boolean(
									String String
								)
	{
		// Only "true" in any letter case counts; null and anything else give false.
		String TMP_String = String;

		if ( TMP_String != null && TMP_String.toLowerCase().equals( "true" ) )
		{
			return true;
		}
		else
		{
			return false;
		} // if
	} // method




	/**
	 *  Requests the authorization and shows the package selection if the product is not authorized
	 *
	 *@return    false if the request failed or no packages were sent
	 */
	private boolean authorize()
	{
		// A request already refused because of a pending error gives false.
		if (
  			startConnectionThread	(
										"/authorize?bid="
								       + BillingID
									)  == false
	    ) { return false; } // if

		ACE_Authorization	= string2boolean( ( String )responseValues.get( "authorization" ) );

		// Not authorised: all local entitlement is dropped, and the terms and package list are
		// taken from this reply.
		if ( ACE_Authorization == false )
		{
			// delete subscription status information
			Credits_Available			= 0;
			Credits_Used				= 0;
			Product_Unlocked			= 0;
			Product_Subscribed			= 0;
			ACE_Class_Called			= 0;
			Last_Subscription_Check		= 0;
			Subscription_Check_Duration	= 0;
			ACE_Terms					= ( String )responseValues.get( "terms" );
			// The terms arrive URL-encoded; carriage returns become spaces so only newlines break
			// lines.
			ACE_Terms					= URLDecode( ACE_Terms );
			if ( ACE_Terms != null )
			{
				ACE_Terms				= ACE_Terms.replace( '\r', ' ' );
			}

			if ( ACE_Terms == null || ACE_Terms.equals( "" ) || ACE_Terms.trim().toLowerCase().equals( "null" ) )
			{
				ACE_Terms = "AGBs\n\nLaufzeit:\nMonats-Pakete laufen einen Monat ab Buchung und verlängern sich jeweils automatisch um einen weiteren Monat, wenn nicht jeweils vorab im Vodafone live! Portal\ngekündigt.\n\nPreis:\nZusätzlich zum Kaufpreis können je nach Tarif Verbindungsentgelte\nentstehen.\n\nWeitere Infos:\nKündigung des Pakets ist jederzeit innerhalb des My Vodafone-Bereichs im Vodafone live! Portal möglich. Bei einem laufenden Paket kann die Applikation jederzeit erneut kostenfrei auf dasselbe Handy heruntergeladen werden.\n\nHinweis:\nEin Löschen der Anwendung vom Handy beendet nicht automatisch ein Paket.";
			}
			// Persists the cleared entitlement. The zero interval set above is saved as the 24 h
			// default.
			writeConfig();

			String ACE_Package_Count_String;
			if 	(
					( ACE_Package_Count_String	=	( String )responseValues.get( "pk.count" ) ) == null
				||	ACE_Package_Count_String.length() <   1
				)
			{
				// Without "pk.count" there is nothing to offer, and executeAction shows the
				// generic error.
				return false;
			} // if
			ACE_Package_Count = Integer.parseInt( ACE_Package_Count_String );

			if ( ACE_Response_String == null || ACE_Response_String.length() <= 0 )
			{
				ACE_App_State = 7;  // HTTP Error Screen
				setTextBoxValue( ( byte ) 2 );
			} // if
			else
			{
				// Shows the package list built from this reply.
				ACE_App_State = 2;														// zum AUSWAHLSCREEN
				setSelectionBoxValue();
				mySelectionBox.prepare();
			} // else
		} // if
		else
		{
			// Already authorised: the returned token is acknowledged, which on success ends
			// billing.
			acknowledge( ( String )responseValues.get( "token" ) );
		} // else


		return true;
	} // method




	private void authorize( String pid )
	{

		if
		 (
   			startConnectionThread	(
										"/authorize?bid="
									   + BillingID
									)  == false
	    ) { return; } // if

	    // Same request as authorize(), acknowledged with the purchase id from the purchase reply.
	    acknowledge( ( String )responseValues.get( "token" ), pid );
	} // method




	private void authorizesub()
	{

		if
		 (
   			startConnectionThread	(
										"/authorize?bid="
									   + BillingID
									)  == false
	    ) { return; } // if

		// Only records the authorisation flag; the rest of the reply stays in responseValues.
		ACE_Authorization	= string2boolean( ( String )responseValues.get( "authorization" ) );

	} // method




	private void purchase(
							String pid,
							String rate
						)
	{

		int		tmp_code, tmp_reasoncode;
		String	tmp_reasonstring;
		String	tmp_pid,
				tmp_subid;

		// Buy_New_Package is set before the request is made.
		Buy_New_Package = true;

		if
		 (
   			startConnectionThread(
										"/purchase?bid="
									   + BillingID
									   + "&pkg="
									   + pid
									   + "&rate="
									   + rate
								)  == false
	    )
	    { return; } // if


		// "code" must be present and numeric; "reasoncode" defaults to 0 when absent.
		tmp_code			= Integer.parseInt( ( String )responseValues.get( "code" ) );

		tmp_reasoncode = ( tmp_reasonstring = ( String )responseValues.get( "reasoncode" ) ) != null ? Integer.parseInt( tmp_reasonstring ) : 0;

		tmp_pid				= ( String )responseValues.get( "pid" );
		tmp_subid			= ( String )responseValues.get( "subid" );

		// A code of -1 means the purchase failed, which leads to the error screen.
		if ( tmp_code == -1 )
		{
			ACE_App_State	= 7;
			setTextBoxValue( ( byte ) 2 );
		} // if
		else
		{
			// Reason code 12 triggers a renew request for the returned subscription id before
			// authorisation.
			if ( tmp_reasoncode == 12 )
			{
				renew(tmp_subid,pid,rate);
			}

			// A returned purchase id is acknowledged directly; otherwise the full authorize runs
			// again, which may show the package list once more.
			if ( tmp_pid != null )
			{
				authorize( tmp_pid );
			} // if
			else
			{
				authorize();
			} // else
		} // else
	} // method




	private void acknowledge(
								String	token
							)
	{
		if
		(
			startConnectionThread(
										"/acknowledge?bid="
									   + BillingID
									   + "&token="
									   + token
								)  == false
	    ) { return; } // if

		// Success resets the start counter, records the check time and leaves with a successful
		// result.
		if ( string2boolean( ( String )responseValues.get( "acknowledged" ) ) )
		{
			ACE_Class_Called			= 0;
			Last_Subscription_Check		= System.currentTimeMillis();
			Billing_Successful = true;
			writeConfig();
			exitACE();
		}
		else														// acknowledge failed
		{
			// Failure sets the error state without changing the text box content.
			ACE_App_State = 7;
		}

	} // acknowledge





	private void acknowledge(
								String	token,
								String uid
							)
	{
		if
		(
			startConnectionThread(
										"/acknowledge?bid="
									   + BillingID
									   + "&token="
									   + token
									   + "&pid="
									   + uid
								)  == false
	    ) { return; } // if

		if ( string2boolean( ( String )responseValues.get( "acknowledged" ) ) )
		{
			ACE_Class_Called			= 0;
			Last_Subscription_Check		= System.currentTimeMillis();
			Billing_Successful = true;
			writeConfig();
			exitACE();
		}													// endof if
		else														// acknowledge failed
		{
			ACE_App_State = 7;
		}							// endof else
	} // acknowledge




	private void getsubstatus()
	{
		// set Flag and wait for repaint
		HTTP_Confirmation_Screen_Active = true;

		repaint();
		serviceRepaints();

		// Spins until paint has drawn at least one frame with the prompt, or with no prompt
		// configured.
		while(HTTP_Confirmation_Paint!=true)
		{
			Thread.yield();

		}

		// The status reply is left in responseValues for executeAction to read.
		if
		 (
   			startConnectionThread(
										"/getsubstatus?bid="
									   + BillingID
									)  == false
	    ) { return; } // if

		if ( HTTP_Error_String != null ) { return; } // if
	} // getsubstatus()




	private void renew(
						String subid,
						String pkg,
						String rate
						)
	{
		// The reply is left in responseValues and not read here.
		if
		 (
   			startConnectionThread(
										"/renew?bid="
									   + BillingID
									   + "&subid="
									   + subid
									   + "&pkg="
									   + pkg
									   + "&rate="
									   + rate
									)  == false
	    ) { return; } // if
	} // renew


	private void verify(
						String uid,
						String token
						)
	{
		// The reply is left in responseValues and not read here.
		if
		 (
   			startConnectionThread(
										"/verify?bid="
									   + BillingID
									   + "&uid="
									   + uid
									   + "&token="
									   + token
									)  == false
	    ) { return; } // if
	} // verify




	private void displaySortedKeys()
	{

		int selection = 0;

		String	ACE_Package_Count_String;

		if
		 (
			( ACE_Package_Count_String			=	( String )responseValues.get( "pk.count" ))
			 	==				null
			 ||	ACE_Package_Count_String.length() <   1
		 )
		{
			return;
		} // if
		int packageCount = Integer.parseInt( ACE_Package_Count_String );

		for ( int i = 0;  i < packageCount;  i++ )
		{
			Enumeration keys = responseValues.keys();
			while ( keys.hasMoreElements() )
			{
				keys.nextElement();

			}																			// while
		}																				// for
	} // method




	/**
	 *  Stores the state, informs the listener and restores the previous screen
	 */
	private void exitACE()
	{
		// Set first, so that paint and key handling stop during the rest of the exit.
		Ace_Close=true; 
		if ( ACE_App_State != 10 )
		{
			// A failed billing of a subscribed product sets the counter to 5. At the next start
			// the counter is not below 4, so startACE forces a check.
			if ( Billing_Successful == false && Product_Subscribed == 1 )
			{
				ACE_Class_Called = 5;
			} // if
			// After a platform request the saved state is reloaded before writing, which drops
			// what SelectionBoxResponse changed in memory.
			if ( myWrapper.doPlatformRequest )
			{
				this.readConfig();
			}// if
			this.writeConfig();

			// The -1 is set after saving, so the stored demo count is unchanged while the listener
			// learns that no demo run follows.
			if ( this.ACE_App_State == 0 || myWrapper.doPlatformRequest )
			{
				Demo_Run_Left						= -1;
			}// if
		}																								// if
		else
		{
			// Test-time-only mode saves nothing and always reports failure with no runs left.
			Billing_Successful = false;
			Demo_Run_Left = -1;
		}
		// The listener is informed before the previous screen is restored.
		AI.BillingWasSuccessful( Billing_Successful, Demo_Run_Left );

		Display.getDisplay( myWrapper ).setCurrent( oldDisplayable );
		// release resources and objects
		this.myTextBox				= null;
		if (ACE_App_State != 10)
		{
			this.mySelectionBox			= null;
		}
		ACE.doGC();
	} // method




	public final void SelectionBoxResponse( String Link )
	{
		String	ACE_Package_Event;
		String	ACE_Credits_String;
		String	TMP_String;

		if ( Link == null ) { return; } // if

		// The terms-screen link ends billing, with the wrapper flagged to make a platform request.
		if ( Link.equals("Something") )
		{
			myWrapper.doPlatformRequest = true;
			Billing_Successful = false;
			exitACE();
			return;
		} // if

		// A missing or empty event flag counts as a subscription package.
		if
		(
			(
				ACE_Package_Event	= ( String )responseValues.get("pk."+ Link + ".event") )	== null
			||	ACE_Package_Event.length()								<= 0
		)
		{
			ACE_Package_Event = "false";
		} // if

		TMP_String = "0+credit";
		if ( ( ACE_Credits_String = ( String )responseValues.get("pk."+Link+".dur") ) != null )
		{
			if ( ACE_Credits_String.length() > 0 )
			{
				TMP_String = ACE_Credits_String;
			} // if
		} // if

		// Event package: the leading number is the credit count. "5+credit" gives 5 credits and
		// leaves the product locked, while 1 unlocks it.
		if ( string2boolean( ACE_Package_Event ) )
		{
			Product_Subscribed = 0;
			int indexof;
			if ( ( indexof = TMP_String.indexOf( "+" ) ) == -1 )
			{
				indexof = TMP_String.length();
			}

			Credits_Available = Byte.parseByte( TMP_String.substring( 0, indexof ) );

			if ( Credits_Available > 1 )
			{
				Product_Unlocked = 0;
			}
			else
			{
				Product_Unlocked = 1;
			}
		} // if
		else																		// else
		{
			// Subscription package: entitlement is reset to a fresh subscription with the 24 h
			// default interval.
			Credits_Available       = 0;
			Product_Unlocked        = 0;
			Product_Subscribed      = 1;
			ACE_Class_Called        = 0;
			Last_Subscription_Check = System.currentTimeMillis();
			Subscription_Check_Duration = 24 * 60 * 60 * 1000;

			// the subscription is checked again after half of its duration
			if ((TMP_String != null) && (TMP_String.equals("") == false) && (TMP_String.indexOf('+') != -1))
			{
				String Toptxt = TMP_String.substring(0, TMP_String.indexOf('+'));
				String durationbot = TMP_String.substring(TMP_String.indexOf('+') + 1, TMP_String.length());

				if (durationbot.toLowerCase().startsWith("second"))
				{
					Subscription_Check_Duration = Integer.valueOf(Toptxt).intValue() * 1000 / 2;
				}
				else if (durationbot.toLowerCase().startsWith("minute"))
				{
					Subscription_Check_Duration = Integer.valueOf(Toptxt).intValue() * 1000 * 60 / 2;
				}
				else if (durationbot.toLowerCase().startsWith("hour"))
				{
					Subscription_Check_Duration = Integer.valueOf(Toptxt).intValue() * 1000 * 60 * 60 / 2;
				}
				else if (durationbot.toLowerCase().startsWith("day"))
				{
					Subscription_Check_Duration = Integer.valueOf(Toptxt).intValue() * 1000L * 60 * 60 * 24 / 2;
				}
				else if (durationbot.toLowerCase().startsWith("month"))
				{
					Subscription_Check_Duration = Integer.valueOf(Toptxt).intValue() * 1000L * 60 * 60 * 24 * 30 / 2;
				}
			}
		} // else

		// Kept for purchase when the buy softkey is pressed on the terms screen.
		ACE_Package_Package = ( String )responseValues.get("pk."+Link+".pkg");
		ACE_Package_Rate    = ( String )responseValues.get("pk."+Link+".rate");


		// SHOW TERMS and BUY Button Screen
		showTerms();
	} // method




	public final void writeData(
								String	MemoryStoreName,
								byte	MemoryStoreData[]
							  )
	{
		// Null arguments do nothing.
		if ( MemoryStoreName == null || MemoryStoreData == null ) { return; } // if

		RecordStore myMemoryStore = null;

		try
		{
			// The whole store is deleted, so the new store holds one record with ID 1, which
			// readData reads back. A missing store makes the delete throw, and that is ignored.
			RecordStore.deleteRecordStore( MemoryStoreName );
		}
		catch ( Exception e )
		{
		}
		try
		{
			// Open or write failures are ignored and lose the data.
			myMemoryStore	= RecordStore.openRecordStore( MemoryStoreName, true );
			myMemoryStore.addRecord( MemoryStoreData, 0, MemoryStoreData.length );
		}
		catch ( Exception e )
		{
		}
		try
		{
			if ( myMemoryStore != null )
			{
				myMemoryStore.closeRecordStore();
			}
		}
		catch ( Exception e )
		{
		}
	} // method writeData




	public final byte[] readData(
								String	MemoryStoreName
							)
	{
		byte MemoryStoreData[] = null;
		RecordStore myMemoryStore = null;
		try
		{
			// Creates the store if it is missing. An empty or unreadable store gives null.
			myMemoryStore = RecordStore.openRecordStore( MemoryStoreName, true );
			if ( myMemoryStore.getNumRecords() != 0 )
			{
				MemoryStoreData = myMemoryStore.getRecord( 1 );
			}
		}
		catch ( Exception e )
		{
		}
		try
		{
			if ( myMemoryStore != null )
			{
				myMemoryStore.closeRecordStore();
			}
		}
		catch ( Exception e )
		{
		}
		return MemoryStoreData;
	} // method




	public final int writeData(
								byte	MemoryStoreData[],
								String	MemoryStoreName,
								int		MemoryStoreRecordID
							  )
	{
		RecordStore myMemoryStore = null;
		int NumRecords = 0;

		try
		{
			// -1 tells the caller the store could not be opened.
			myMemoryStore = RecordStore.openRecordStore( MemoryStoreName, true );
		}
		catch ( RecordStoreException e )
		{
			return -1;
		}

		try
		{
			NumRecords = myMemoryStore.getNumRecords();
		}
		catch ( RecordStoreException e )
		{
			MemoryStoreRecordID = -1;
		}

		// An ID outside 1..record count is treated as new: the data is appended and the new ID is
		// returned. Otherwise that record is overwritten.
		if ( MemoryStoreRecordID <= 0 || MemoryStoreRecordID > NumRecords )
		{
			try
			{
				MemoryStoreRecordID = myMemoryStore.addRecord( MemoryStoreData, 0, MemoryStoreData.length );
			}
			catch ( RecordStoreException e )
			{
			}
		} // if
		else
		{
			try
			{
				myMemoryStore.setRecord( MemoryStoreRecordID, MemoryStoreData, 0, MemoryStoreData.length );
			}
			catch ( RecordStoreException e )
			{
			}
		} // else

		try
		{
			myMemoryStore.closeRecordStore();
		}
		catch ( RecordStoreException e )
		{
		}

		return MemoryStoreRecordID;
	}
	// method writeData




	public final byte[] readData(
								String	MemoryStoreName,
								int		MemoryStoreRecordID
							)
	{
		byte				MemoryStoreData[] = null;
		RecordStore			myMemoryStore = null;

		try
		{
			// Does not create the store; a missing store gives null.
			myMemoryStore = RecordStore.openRecordStore( MemoryStoreName, false );
		}
		catch ( RecordStoreException e )
		{
			return MemoryStoreData;
		}

		try
		{
			// A missing record ID gives null.
			MemoryStoreData = myMemoryStore.getRecord( MemoryStoreRecordID );
		}
		catch ( RecordStoreException e )
		{
			return MemoryStoreData;
		}

		try
		{
			myMemoryStore.closeRecordStore();
		}
		catch ( RecordStoreException e )
		{
		}

		return MemoryStoreData;
	}
	// method readData




	public final byte hexdigit2Byte(char c)
	{
		byte result;
		// Case-insensitive: 'B' gives 11. Any non-hex character gives 0.
		char current = Character.toLowerCase(c);
		if ((current >= '0') &&
		(current <= '9'))
		{
			result = (byte) (current - '0');
		}
		else
		{
			if ((current >= 'a') &&
			(current <= 'f'))
			{
				result = (byte) (current - 'a' + 10);
			}
			else
			{
				result = (byte) 0;
			}
		}

		return result;
	}

	public final String URLDecode(String toDecode)
	{
		int c;

		if (toDecode == null)
		{
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// placeholder for the UTF length and a leading space
		out.write(0);
		out.write(0);
		out.write(0);

		for (int position = 0; position < toDecode.length(); position++)
		{
			// '+' decodes to a space, and "%xy" to the byte 16·x + y; for example, "%41" gives
			// 0x41.
			if (toDecode.charAt(position) == '+')
			{
				out.write((byte)  ' ' );
			}
			else
			{
				if (toDecode.charAt(position) == '%')
				{
					c = hexdigit2Byte(toDecode.charAt(++position)) * 16 +
					hexdigit2Byte(toDecode.charAt(++position));
					out.write((byte) c );
				}
				else
				{
					// Other characters are written as their low byte.
					out.write((byte)toDecode.charAt(position));
				}
			}
		}

		// The bytes are read as modified UTF-8, so "%C3%A4" yields one character (ä).
		return toUTF8String(out.toByteArray());
	}

	public final String toUTF8String(byte[] in)
	{
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		String result = null;

		if (in == null)
		{
			return null;
		}

		// Reset the length fields
		in[0] = (byte)((in.length-2 >> 8) & 0xFF);
		in[1] = (byte)((in.length-2) & 0xFF);

		// the first 3 bytes are the String size and a space

		try
		{
			in[2] = ' ';
			bais = new ByteArrayInputStream(in);
			dis = new DataInputStream(bais);
			// Bytes that are not valid modified UTF-8 make readUTF throw, and the result is null.
			result = dis.readUTF();

			dis.close();
			bais.close();
		}
		catch (Exception e)
		{
		}

		return result;
	}




	/**
		 *  Draw text
		 *
		 *@param  g           graphics object
		 *@param  str         text
		 *@param  x           x-coordinate
		 *@param  y           y-coordinate
		 *@param  flags       0: left/top, any HCENTER / VCENTER constant, any number of SHADOW (+128)
		 */

	public final void drawString( Graphics g, String str, int x, int y, int flags )
		{
			// Flags of 0 or exactly SHADOW use x and y as given, as the top-left corner.
			if (flags != 0 && flags != SHADOW)
			{
				if ((flags & HCENTER) != 0)
				{
					// HCENTER alone (bit 4 clear) replaces x with the canvas centre, while
					// HCENTER_X keeps x as the centre point. Half the text width is then
					// subtracted; for example, at width 176 a 60 px string starts at 58.
					if ((flags & HCENTER_X) == HCENTER)
					{
						x = getWidth() / 2;
					}

					x -= g.getFont().stringWidth(str) / 2;
				}

				if ((flags & VCENTER) != 0)
				{
					// Same rule vertically: VCENTER alone uses the canvas middle, while VCENTER_Y
					// keeps y. Half the font height is then subtracted.
					if ((flags & VCENTER_Y) == VCENTER)
					{
						y = getHeight() / 2;
					}
					y -= g.getFont().getHeight() / 2;
				}
			}

			// The shadow is the same text drawn 1 px up and left in shadowColor; the previous
			// colour is restored before the main text is drawn.
			if ((flags & SHADOW) != 0)
			{
				int color = g.getColor();
				g.setColor(shadowColor);
				g.drawString(str, x - 1, y - 1, 0);
				g.setColor(color);
			}

			// Anchor 0 is treated by MIDP as TOP | LEFT.
			g.drawString(str, x, y, 0);
		}

}
// end of class ACE /////////
