/*
 * Draws a phone dialer screen and turns touches and the back key into dialing, number editing and
 * call-control actions. Create must run first: it stores the activity, builds an offscreen bitmap
 * and canvas, loads the icons and lays out the keypad, and onDraw relies on all of these. Each
 * onDraw repaints the whole offscreen bitmap (status rows, the typed number with a blinking
 * cursor, the 15-key grid and the in-call controls picked by the activity's run state bits) and
 * then copies it to the screen. Status texts arrive as one newline-separated string, which a
 * redraw request from another thread fetches through a handler and SetScreenTexts splits into
 * fields by position.
 */
package com.RenmeVex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * Also serves as its own dialog button listener: ConfirmExit passes this view to both buttons, and
 * onClick reads iQueryID to tell which question was answered.
 */
public class MainView extends SurfaceView implements DialogInterface.OnClickListener {
	/**
	 * Event types carried in the low four bits of the numeric first field that SetScreenTexts
	 * parses.
	 */
	private final int CALLBACK_EVENT_AUTHENTICATION_COMPLETE = 1;
	private final int CALLBACK_EVENT_CALL_COMPLETE           = 2;
	/**
	 * Set by Create and read by the drawing, parsing and touch code; being static, it is shared by
	 * every instance of the view.
	 */
	public static  RenmeVex  iActivity           = null;
	/**
	 * Defaults that hold until Create or onSizeChanged supply the real size; all layout and text
	 * sizing below scales from these two values.
	 */
	private int     iScreenWidth      = 320;
	private int     iScreenHeight     = 480;
	/**
	 * Set only by the first Create; it blocks re-initialisation and makes onClick and onTouchEvent
	 * ignore input before setup.
	 */
	private boolean iInitDone         = false;
	private Bitmap  iDialBitmap       = null;
	private Bitmap  iDeleteBitmap     = null;
	private Bitmap  iContactsBitmap   = null;
	private Bitmap  iTickBitmap       = null;
	/**
	 * Icons for the three in-call button columns, left to right: loudspeaker, end call and
	 * Bluetooth.
	 */
	private Bitmap  [] iMenuBitmaps   = new Bitmap[3];
	/**
	 * Row texts filled by SetScreenTexts from fields 2 to 7 and drawn by onDraw; a row whose text
	 * is empty is skipped when drawing.
	 */
	private String  iBrandNameStr     = "";
	private String  iStateStr         = "";
	private String  iStatusStr        = "";
	private String  iBalanceStr       = "";
	private String  iCallDurationStr  = "";
	private String  iFooterStr        = "";
	/**
	 * The number being typed; the keypad and delete key edit it here, and the dial key passes it
	 * to Call.
	 */
	public String   iPhoneNoStr       = "";
	
	// screen element position on Y axis
	private final int   [] iItemY         = {  5,   15,  25,  38,  50,   70,  85,  82};
	/**
	 * Base text size per row, indexed like iItemY: 0 brand, 1 state, 2 status, 3 balance, 4 call
	 * duration, 5 phone number, 6 footer. Rows sit at iItemY[i] * height / 200, so one iItemY unit
	 * is half a percent of the height; with a 480 px screen, row 4 at 50 lands at 120 px.
	 */
	private final int   [] iItemFontSize  = { 18,   16,  12,  12,  14,   20,  12};
	/**
	 * Text colour per row, using the same indexing as the sizes above.
	 */
	private final int   [] iItemColor     = 
	{
	    Color.parseColor("#1A6600"), Color.BLACK,  Color.DKGRAY, Color.DKGRAY, Color.RED,
	    Color.BLACK, Color.parseColor("#4C812E")
	};
	
	/**
	 * Scratch buffer for Paint.getTextWidths, which needs one slot per character; onDraw cuts
	 * progress text to 64 characters and keypad entry stops the number at 20, so both stay within
	 * 128.
	 */
	private float []iTextWidths = new float[128];
	
	private Paint  iPaint       = new Paint();
	/**
	 * Offscreen image and the canvas that draws into it; Create makes them, onDraw repaints them
	 * in full and then copies the image to the screen.
	 */
	private Bitmap iBitmap      = null;
	private Canvas iCanvas      = null;
	
	/**
	 * Operator type decoded from an authentication-complete event, one of the four constants
	 * below; it is static, so other code can read it without holding the view.
	 */
	public static int    iOperatorCodeType = MainView.OPERATOR_CODE_TYPE_NOT_CHECKED;
	
	public static final int OPERATOR_CODE_TYPE_NORMAL      = 0;
	public static final int OPERATOR_CODE_TYPE_FIXED       = 1;
	public static final int OPERATOR_CODE_TYPE_TEST        = 2;
	public static final int OPERATOR_CODE_TYPE_NOT_CHECKED = 3;
	
	/**
	 * Y of the top keypad row; CalculateKeyRects sets it, and onTouchEvent uses it to decide
	 * whether a touch falls on the keypad.
	 */
	private int iKeyboardTop       = 0;
	private int iKeyboardKeyCount  = 15;
	/**
	 * Labels for the 5 by 3 keypad, row by row. The first character of a label is what a press
	 * inserts and sends as DTMF, and the rest is shown as letters. The last three entries are
	 * blank because those keys show the contacts, dial and delete icons instead.
	 */
	private String [] iKeyboardText = 
	{
        "1\n",   "2\n ABC", "3\n DEF",
        "4\n GHI","5\n JKL", "6\n MNO",
        "7\nPQRS",  "8\n TUV", "9\nWXYZ",
        "*\n @",  "0\n +",   "#\n _",
        "", "", ""
	};
    /**
     * One rect per keypad key and one per in-call button column; each array is allocated once and
     * then refilled in place on every layout pass.
     */
    private Rect [] iKeyboardKeyRects  = null;
    private Rect [] iMenuRects         = null;
    /**
     * Height of one key row. The in-call buttons start one key_height below their rect tops while
     * connected.
     */
    public static  int    key_height        = 0 ;
    /**
     * Index of the key drawn highlighted, or -1 for none.
     */
    private int    iKeyboardSelectedKey = -1;
    /**
     * Insertion point in iPhoneNoStr, counted in characters; onDraw and the delete path clamp it
     * to the range 0 to length before using it.
     */
    private int    iCursorPos = 0;
    /**
     * Flips on every onDraw, which makes the cursor blink.
     */
    private boolean iCursorState = false;
    /**
     * While this is 0, the settings bit in an authentication event opens the settings form.
     */
    public static int alreadyHere=0;
    
    /**
     * Created while the view is constructed, so it posts to the looper of the thread that built
     * the view; RedrawRequestFromThread uses it to move refresh work onto that thread.
     */
    private final Handler iRefreshFromThreadHandler = new Handler();
    /**
     * Static, so iActivity.ReConnect runs on the first keypad draw of the whole process, not once
     * per view.
     */
    private static boolean isFirstTime = true;
    /**
     * Values for iQueryID that tell onClick which dialog its buttons belong to.
     */
    public static final int QUERY_MAIN_EXIT = 1;
    public static final int QUERY_DEFAULT = 0;
    private int      iQueryID = QUERY_DEFAULT;
	/**
	 * Counts consecutive presses of the same keypad key (0 to 11) and is updated in onTouchEvent;
	 * keyPressed holds the index of the last key pressed.
	 */
	public static int count=1;
     public static int keyPressed=-1;
     
     /**
      * Number of ' >' markers, from 0 to 3, drawn after a status text that ends in '#'; it
      * advances on each such draw.
      */
     private int iAnimationCount=0;
		/**
		 * Busy flag for iRefreshRunnable. A refresh that arrives while the flag is 1 is dropped,
		 * not queued.
		 */
		public static int surfaceHolderLock = 0;
     /**
      * Touch down and up times in whole seconds (milliseconds divided by 1000), which onTouchEvent
      * compares to detect a long press.
      */
     public static long currentTime=System.currentTimeMillis(),curTimeDown=0,curTimeUp=0;
     /**
      * Set to 1 when the latest touch counts as a long press; reset at the start of every
      * onTouchEvent.
      */
     public static int longKeyPress=0;
    /**
     * Lays out the keypad as five rows of three keys filling the bottom five ninths of the screen,
     * then derives the in-call button columns from those keys. On a 320 x 480 screen, key_height
     * is 53 and key_width is 106, so the grid starts at y 215, key 0 spans x 1 to 107, and the
     * bottom row runs from 427 to 480. Both arrays are refilled in place, so Create and
     * onSizeChanged can run this again.
     */
    private void CalculateKeyRects()
    {
        if (iKeyboardKeyRects == null)
        {
            iKeyboardKeyRects = new Rect[iKeyboardKeyCount];
            for (int i = 0; i < iKeyboardKeyCount; i++)
                iKeyboardKeyRects[i] = new Rect(0, 0, 0, 0);
        }
        if (iMenuRects == null)
        {
            iMenuRects = new Rect[3];
            for (int i = 0; i < 3; i++)
                iMenuRects[i] = new Rect(0, 0, 0, 0);
        }
        
        key_height       = iScreenHeight / 9;
        int key_width    = iScreenWidth / 3;
        // Only whole rows are used: whatever integer division leaves over stays above the grid, so
        // the bottom row always ends exactly at the screen height.
        iKeyboardTop     = iScreenHeight - key_height * 5;
        for (int i = 0; i < iKeyboardKeyCount; i++)
        {
            // Centres the three columns by splitting the width left over by the division on both
            // sides; a 320 px width gives 160 - 159, which leaves 1 px on the left.
            int left = iScreenWidth / 2 - ((key_width * 3) / 2) + (i % 3) * key_width;
            int top = iKeyboardTop + (i / 3) * key_height;
            iKeyboardKeyRects[i].left = left;
            iKeyboardKeyRects[i].top = top;
            iKeyboardKeyRects[i].right = left + key_width;
            iKeyboardKeyRects[i].bottom = top + key_height;
        }
        // Each button column covers keypad rows four and five of the same column, from the top of
        // key i + 9 to the bottom of key i + 12; on a 480 px screen that is y 374 to 480.
        for (int i = 0; i < 3; i++)
        {
            iMenuRects[i].left = iKeyboardKeyRects[i].left;
            iMenuRects[i].top = iKeyboardKeyRects[i + 9].top;
            iMenuRects[i].right = iKeyboardKeyRects[i].right;
            iMenuRects[i].bottom = iKeyboardKeyRects[i + 12].bottom;
        }
    }
    /**
     * Records the exit query before the dialog is shown, so that when onClick is called with this
     * view as listener, a Yes means exit.
     */
    final void ConfirmExit()
    {
        iQueryID = QUERY_MAIN_EXIT;
        AlertDialog d = new AlertDialog.Builder(getContext())
            .setIcon(R.drawable.alert)
            .setTitle("Confirmation")
            .setPositiveButton("Yes", this)
            .setNegativeButton("No", this)
            .setMessage("Do you want to exit?")
            .create();
        d.show();
    }
    /**
     * Paints the 15 keys into the offscreen canvas. In run state 0 every key gets a gradient fill,
     * and the selected key gets a different gradient. In any other state only the selected key is
     * filled and the rest are just outlined. The text size then steps with the screen height, the
     * last three keys get their icons, and the others get their labels.
     */
    private void DrawKeyboard(int iRunState)
    {
        Paint paint1 = new Paint();
                   
        for (int i = 0; i < iKeyboardKeyCount; i++)
        {
            if (iRunState == 0)
            {
                // The selected key's gradient runs corner to corner across its inset rect, while
                // the other keys use a top-to-bottom grey fade.
                paint1.setShader(i == iKeyboardSelectedKey ? 
                        new LinearGradient(iKeyboardKeyRects[i].left + 3, 
                                iKeyboardKeyRects[i].top + 4, iKeyboardKeyRects[i].right - 3, 
                                iKeyboardKeyRects[i].bottom - 4, Color.parseColor("#87bcea"), 
                                Color.parseColor("#d0e4f7"), Shader.TileMode.CLAMP)
                        : new LinearGradient((iKeyboardKeyRects[i].right -
                                iKeyboardKeyRects[i].left) / 2, 
                                iKeyboardKeyRects[i].top, 
                                (iKeyboardKeyRects[i].right - iKeyboardKeyRects[i].left) / 2, 
                                iKeyboardKeyRects[i].bottom - 4, 
                                Color.parseColor("#C5C5C5"), Color.parseColor("#3C3C3C"), Shader.TileMode.CLAMP));
                iCanvas.drawRect(new RectF(iKeyboardKeyRects[i].left + 3, 
                        iKeyboardKeyRects[i].top + 4, iKeyboardKeyRects[i].right - 3, 
                        iKeyboardKeyRects[i].bottom - 4), paint1);
                               
            }
            else
            {
                if (i == iKeyboardSelectedKey)
                {                		    
                    paint1.setShader(new LinearGradient(iKeyboardKeyRects[i].left + 3, 
                            iKeyboardKeyRects[i].top + 4, iKeyboardKeyRects[i].right - 3,
                            iKeyboardKeyRects[i].bottom - 4,
                            Color.parseColor("#18A418"), Color.parseColor("#00FF96"), Shader.TileMode.CLAMP));

                    iCanvas.drawRect(new RectF(iKeyboardKeyRects[i].left + 3, 
                            iKeyboardKeyRects[i].top + 4, iKeyboardKeyRects[i].right - 3, 
                            iKeyboardKeyRects[i].bottom - 4), paint1);
                }
                else
                    DrawRect(iCanvas, paint1, iKeyboardKeyRects[i].left + 3, 
                            iKeyboardKeyRects[i].top + 4, iKeyboardKeyRects[i].right - 3, 
                            iKeyboardKeyRects[i].bottom - 4, false);
            }               	
        }
        
        // Draw text
        iPaint.setTextAlign(Align.CENTER);    
        // Label size tiers by height are 14 under 400 px, 24 under 900, 35 under 1200 and 50
        // above; the multi-line spacing below uses the matching steps 22, 35 and 50.
        if (iScreenHeight < 400)
            iPaint.setTextSize(14);
        else if (iScreenHeight < 900)
            iPaint.setTextSize(24);
        else if (iScreenHeight < 1200)
            iPaint.setTextSize(35);
        else
            iPaint.setTextSize(50);
        
        iPaint.setAntiAlias(true);
        for (int i = 0; i < iKeyboardKeyCount; i++)
        {
            // Indices 12, 13 and 14 form the bottom row (contacts, dial and delete), drawn as
            // icons centred in their keys; if a bitmap failed to load, the key stays blank.
            if (i == iKeyboardKeyCount - 3)
            {
                if (iContactsBitmap != null)
                    iCanvas.drawBitmap(iContactsBitmap, 
                        iKeyboardKeyRects[i].centerX() - iContactsBitmap.getWidth() / 2, 
                        iKeyboardKeyRects[i].centerY() - iContactsBitmap.getHeight() / 2, iPaint);            	
            }
            else if (i == iKeyboardKeyCount - 2)
            {
                if (iDialBitmap != null)
                    iCanvas.drawBitmap(iDialBitmap, 
                        iKeyboardKeyRects[i].centerX() - iDialBitmap.getWidth() / 2, 
                        iKeyboardKeyRects[i].centerY() - iDialBitmap.getHeight() / 2, iPaint);            	
            }
            else if (i == iKeyboardKeyCount - 1)
            {
                if (iDeleteBitmap != null)
                    iCanvas.drawBitmap(iDeleteBitmap, 
                        iKeyboardKeyRects[i].centerX() - iDeleteBitmap.getWidth() / 2, 
                        iKeyboardKeyRects[i].centerY() - iDeleteBitmap.getHeight() / 2, iPaint);            	
            }
            else
            {
                iPaint.setColor(iRunState == 0 ? Color.WHITE : Color.LTGRAY);
                // On short screens the label goes on one line, with the newline turned into a
                // space, so key 1 reads '2  ABC'.
                if (iScreenHeight < 400)
                {
                    
                    String str = iKeyboardText[i].replace("\n", " ");
                    
                    iCanvas.drawText(str, iKeyboardKeyRects[i].centerX(), 
                            iKeyboardKeyRects[i].centerY() + 8, iPaint);
                }
                else                		
                {
                    String str = null;
                    if (iScreenHeight < 900)
                    {
                        // Dropping the spaces but keeping the newline lets drawMultilineText put
                        // the digit above its letters, for example '2' over 'ABC'.
                        str = iKeyboardText[i].replace(" ", "");
                        drawMultilineText(str, iKeyboardKeyRects[i].centerX(), 
                                iKeyboardKeyRects[i].centerY() - 2, 22, iPaint, iCanvas);
                    }                                    
                    else if (iScreenHeight < 1200)
                    {
                        str = iKeyboardText[i].replace(" ", "");
                        drawMultilineText(str, iKeyboardKeyRects[i].centerX(), 
                                iKeyboardKeyRects[i].centerY() - 2, 35, iPaint, iCanvas);
                    }
                    else		
                    {
                        str = iKeyboardText[i].replace(" ", "");
                        drawMultilineText(str, iKeyboardKeyRects[i].centerX(), 
                                iKeyboardKeyRects[i].centerY() - 2, 50, iPaint, iCanvas);
                    }
                }		
                }
            }
        iPaint.setAntiAlias(false);
        
        // The first keypad draw of the process calls iActivity.ReConnect, once only.
        if (isFirstTime)
        {    	
            iActivity.ReConnect();
            isFirstTime = false;
        }
        
        
    }
    
    /**
     * Draws the in-call controls over the lower keypad rows according to the run state bits. With
     * neither bit value 2 nor 4 set, nothing is drawn. With 4 set (connected), three buttons fill
     * only the bottom row, and a tick marks an active loudspeaker or Bluetooth mode. Otherwise one
     * panel spans both rows and all three columns and shows only the end-call icon. It runs after
     * DrawKeyboard, so it covers the keys beneath.
     */
    private void DrawShortMenu(int iRunState)
    {
        if ((iRunState & 0x6) == 0)
            return;
        if ((iRunState & 4) != 0) // connected
        {
            for (int i = 0; i < 3; i++)
            {
                iPaint.setColor(Color.LTGRAY);
                // Starting one key_height below the rect top keeps keypad row four usable while
                // connected.
                iCanvas.drawRect(iMenuRects[i].left + 3, iMenuRects[i].top + key_height,
                    iMenuRects[i].right - 3, iMenuRects[i].bottom - 4, iPaint);
                iPaint.setColor(Color.BLACK);
                DrawRect(iCanvas, iPaint, iMenuRects[i].left + 3, iMenuRects[i].top + key_height,
                    iMenuRects[i].right - 3, iMenuRects[i].bottom - 4, false);
                if (iMenuBitmaps[i] != null)
                {
                    // The icon is lowered by half a row so it is centred in the visible bottom
                    // half of the column rect.
                    iCanvas.drawBitmap(iMenuBitmaps[i], 
                        iMenuRects[i].centerX() - iMenuBitmaps[i].getWidth() / 2, 
                        iMenuRects[i].centerY() - iMenuBitmaps[i].getHeight() / 2 + key_height / 2, 
                        iPaint);
                }
                if (((i == 0) && iActivity.IsLoudSpeaker()) || 
                    ((i == 2) && iActivity.IsBluetoothSpeaker()))
                {
                    if (iTickBitmap != null)
                        iCanvas.drawBitmap(iTickBitmap, 
                            iMenuRects[i].right - iTickBitmap.getWidth(), 
                            iMenuRects[i].top + key_height, iPaint);
                }
            }
        }
        else                  // has been dialed but no connection yet
        {
            iPaint.setColor(Color.LTGRAY);
            iCanvas.drawRect(iMenuRects[0].left + 3, iMenuRects[0].top + 4,
                iMenuRects[2].right - 3, iMenuRects[2].bottom - 4, iPaint);
            iPaint.setColor(Color.BLACK);
            DrawRect(iCanvas, iPaint, iMenuRects[0].left + 3, iMenuRects[0].top + 4,
                iMenuRects[2].right - 3, iMenuRects[2].bottom - 4, false);
            if (iMenuBitmaps[1] != null)
                iCanvas.drawBitmap(iMenuBitmaps[1], 
                    iMenuRects[1].centerX() - iMenuBitmaps[1].getWidth() / 2, 
                    iMenuRects[1].centerY() - iMenuBitmaps[1].getHeight() / 2, iPaint);
        }
    }
    /**
     * Outlines a rectangle with four lines. Each line gets +1 at its far end, so it reaches one
     * pixel past the right or bottom coordinate. With intercepted true, every line starts one
     * pixel later and ends one pixel sooner, which pulls the corners in.
     */
    public void DrawRect(Canvas canvas, Paint paint, int left, int top, 
        int right, int bottom, boolean intercepted)
    {
        canvas.drawLine(left + (intercepted ? 1 : 0), top, 
                        right - (intercepted ? 1 : 0) + 1, top, paint);
        canvas.drawLine(left + (intercepted ? 1 : 0), bottom, 
                        right - (intercepted ? 1 : 0) + 1, bottom, paint);
        canvas.drawLine(left, top + (intercepted ? 1 : 0), 
            left, bottom - (intercepted ? 1 : 0) + 1, paint);
        canvas.drawLine(right, top + (intercepted ? 1 : 0), 
            right, bottom - (intercepted ? 1 : 0) + 1, paint);
    }

    /**
     * Runs on the handler's thread. It fetches the current view string from GetCurrentViewStrJNI,
     * parses it into the screen fields and schedules a redraw. The while loop runs at most once:
     * if the busy flag is already set, it logs and returns, so that refresh is lost rather than
     * retried.
     */
    private Runnable iRefreshRunnable = new Runnable()
    {
        public void run() 
        {
        	while(surfaceHolderLock!=0)
    		{	
    			Log.e("RAB", "rab surface is busy");
    			return;
    		}
        	surfaceHolderLock=1;
            String str = iActivity.GetCurrentViewStrJNI();
            // A null string means there is nothing to show; the flag is cleared before returning
            // so that later refreshes are not blocked.
            if (str == null)
            {
                surfaceHolderLock=0;
                return;
            }
            SetScreenTexts(str);
            // invalidate only schedules onDraw; the actual drawing happens later on the UI thread.
            invalidate(); // redraw
            surfaceHolderLock=0;
        }
    };

    /**
     * Can be called from any thread; posting the runnable makes the parsing and invalidate happen
     * on the handler's thread instead of the caller's.
     */
    public void RedrawRequestFromThread()
    {
        iRefreshFromThreadHandler.post(iRefreshRunnable);
    }

    /**
     * Splits the string on newlines into trimmed fields taken by position: 0 is an event code, 1
     * the run state digit, 2 the brand, 3 the state, 4 the status, 5 the balance, 6 the call
     * duration and 7 the footer. In the status, a literal backslash-n becomes a real line break,
     * which onDraw then splits. Fields past 7 are ignored, and a missing field leaves the old text
     * in place.
     */
    public void SetScreenTexts(String strParam)
    {
        // The added newline ends the last field, so the loop also handles a final field that
        // arrives without a trailing newline.
        strParam += "\n";
        int prev_pos = 0, field_index = 0;
        for (int i = 0; i < strParam.length(); i++)
        {
            if (strParam.charAt(i) != '\n')
                continue;
            // Two newlines in a row give an empty field, which still advances field_index; an
            // empty field 0 or 1 triggers nothing.
            String field = ((i > prev_pos) ? strParam.substring(prev_pos, i).trim() : "");
            prev_pos = i + 1;
            if (field_index == 0 && field.length() > 0)
            {
                // Only digits count, and any other character is skipped, so '5-45' reads as 545; a
                // long run of digits overflows int and wraps. The value is then read as bits: 545
                // is 0x221, so low nibble 1 means authentication complete, bits 8 and 9 give 2
                // (OPERATOR_CODE_TYPE_TEST), bit 0x20 requests the settings form, and bit 0x10,
                // clear here, would save the settings.
                int code = 0;
                for (int j = 0; j < field.length(); j++)
                {
                    if (field.charAt(j) >= '0' && field.charAt(j) <= '9')
                        code = code * 10 + (field.charAt(j) - '0');
                }
                int code_type = code & 0xF;
                if (code_type == CALLBACK_EVENT_AUTHENTICATION_COMPLETE) //operator_configuration
                {
                    iOperatorCodeType = ((code  >> 8) & 3);
                    if ((code & 0x20) != 0)
                    {
                        // show the settings form
                    	if(alreadyHere==0)
                        iActivity.ShowSettingsForm();
                    	else    
                    		alreadyHere =1;
                    }
                    	
                    if ((code & 0x10) != 0)
                        iActivity.SaveSettings();
                }
                else if (code_type == CALLBACK_EVENT_CALL_COMPLETE) //call_log 
                {
                    // The call log value is the 22 bits above the low byte: code 5378 (0x1502) has
                    // type 2 and passes 21.
                    iActivity.AddCallLog((code  >> 8) & 0x3FFFFF);
                }
            }
            else if (field_index == 1 && field.length() > 0)
            {
                // The first character is taken as a digit, so '5' gives 5; a non-digit gives its
                // distance from '0'.
                iActivity.SetRunningState(field.charAt(0) - '0');
            }
            else if (field_index == 2)
            {
                iBrandNameStr = field;	
            }
            else if (field_index == 3)
            {
                iStateStr = field;
                // Keypad DTMF sending depends on this field: only the word Connected, in any
                // letter case, enables it, and any other state disables it.
                if (iStateStr.equalsIgnoreCase("Connected"))
                {
                	GlobalConfiguration.DTMFEnable = 1;               	
                }
                else
                {
                	GlobalConfiguration.DTMFEnable = 0;                	            	
                }
            }
            else if (field_index == 4)
                iStatusStr = field.replace("\\n", "\n");
            else if (field_index == 5)
                iBalanceStr = field;
            else if (field_index == 6)
                iCallDurationStr = field;
            else if (field_index == 7)
                iFooterStr = field;
            field_index++;
        }
    }
    /**
     * Shows an information dialog built without buttons and records the given query id for
     * onClick.
     */
    public void ShowMessage(String strTitle, String strMessage, int iQueryIDParam)
    {
        iQueryID = iQueryIDParam;
        AlertDialog d = new AlertDialog.Builder(getContext())
            .setIcon(R.drawable.alert)
            .setTitle(strTitle)
            .setMessage(strMessage)
            .create();
        d.show();
    }    
    
  	/**
  	 * Plays the confirmation beep on keypad presses; it is built along with the view, on the
  	 * notification stream at full volume.
  	 */
  	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
  	/**
  	 * Drops the last character when the static count shows more than one press of the same key in
  	 * a row; otherwise returns the input unchanged. When count is above 1 the string must not be
  	 * empty, or substring throws.
  	 */
  	public String phoneNostring(String st)
  	{
  		if (count>1)
  			st=st.substring(0, st.length()-1);
  		return st;
  	}
    // repeated presses of a key cycle through its digit and letters
    public String getKeyText(int iKeyPressed, int iKeyStatus)
    {
        String text="";
       
        // Returns the character for the iKeyStatus-th consecutive press of key iKeyPressed, and
        // moves iCursorPos back by one on every press after the first. Three-letter keys cycle on
        // count % 4: key 1 gives '2', 'a', 'b', 'c', and '2' again on press 5. Keys 6 and 8 cycle
        // on count % 5. Keys 9 to 11 give their alternate only when count % 4 is 2, for example
        // '*', '@', '*', '*'. Key 0 always gives '1', and any other index gives an empty string.
        int mod=iKeyStatus%4;
        switch (iKeyPressed)
        {
            case 0:
                if (mod != 1 || iKeyStatus != 1)
                    iCursorPos--;
                text = "1";
                break;
            case 1:
                if (mod != 1 || iKeyStatus != 1)
                {
                    if (mod == 2) { iCursorPos--; text = "a"; break; }
                    if (mod == 3) { iCursorPos--; text = "b"; break; }
                    if (mod == 0) { iCursorPos--; text = "c"; break; }
                    // Getting here means mod is 1 with a count above 1, as on press 5: the cycle
                    // has wrapped back to the digit, and the cursor still steps back.
                    if (mod != 1) break;
                    iCursorPos--;
                }
                text = "2";
                break;
            case 2:
                if (mod != 1 || iKeyStatus != 1)
                {
                    if (mod == 2) { iCursorPos--; text = "d"; break; }
                    if (mod == 3) { iCursorPos--; text = "e"; break; }
                    if (mod == 0) { iCursorPos--; text = "f"; break; }
                    if (mod != 1) break;
                    iCursorPos--;
                }
                text = "3";
                break;
            case 3:
                if (mod != 1 || iKeyStatus != 1)
                {
                    if (mod == 2) { iCursorPos--; text = "g"; break; }
                    if (mod == 3) { iCursorPos--; text = "h"; break; }
                    if (mod == 0) { iCursorPos--; text = "i"; break; }
                    if (mod != 1) break;
                    iCursorPos--;
                }
                text = "4";
                break;
            case 4:
                if (mod != 1 || iKeyStatus != 1)
                {
                    if (mod == 2) { iCursorPos--; text = "j"; break; }
                    if (mod == 3) { iCursorPos--; text = "k"; break; }
                    if (mod == 0) { iCursorPos--; text = "l"; break; }
                    if (mod != 1) break;
                    iCursorPos--;
                }
                text = "5";
                break;
            case 5:
                if (mod != 1 || iKeyStatus != 1)
                {
                    if (mod == 2) { iCursorPos--; text = "m"; break; }
                    if (mod == 3) { iCursorPos--; text = "n"; break; }
                    if (mod == 0) { iCursorPos--; text = "o"; break; }
                    if (mod != 1) break;
                    iCursorPos--;
                }
                text = "6";
                break;
            case 6:
            {
                // Four letters plus the digit make a cycle of five, so presses 1 to 6 give '7',
                // 'p', 'q', 'r', 's', '7'.
                int mod5 = iKeyStatus % 5;
                if (mod5 != 1 || iKeyStatus != 1)
                {
                    if (mod5 == 2) { iCursorPos--; text = "p"; break; }
                    if (mod5 == 3) { iCursorPos--; text = "q"; break; }
                    if (mod5 == 4) { iCursorPos--; text = "r"; break; }
                    if (mod5 == 0) { iCursorPos--; text = "s"; break; }
                    if (mod5 != 1) break;
                    iCursorPos--;
                }
                text = "7";
                break;
            }
            case 7:
                if (mod != 1 || iKeyStatus != 1)
                {
                    if (mod == 2) { iCursorPos--; text = "t"; break; }
                    if (mod == 3) { iCursorPos--; text = "u"; break; }
                    if (mod == 0) { iCursorPos--; text = "v"; break; }
                    if (mod != 1) break;
                    iCursorPos--;
                }
                text = "8";
                break;
            case 8:
            {
                int mod5 = iKeyStatus % 5;
                if (mod5 != 1 || iKeyStatus != 1)
                {
                    if (mod5 == 2) { iCursorPos--; text = "w"; break; }
                    if (mod5 == 3) { iCursorPos--; text = "x"; break; }
                    if (mod5 == 4) { iCursorPos--; text = "y"; break; }
                    if (mod5 == 0) { iCursorPos--; text = "z"; break; }
                    if (mod5 != 1) break;
                    iCursorPos--;
                }
                text = "9";
                break;
            }
            case 9:
                if (mod != 1 || iKeyStatus != 1)
                {
                    // Unlike on the letter keys, the cursor steps back on every later press,
                    // including the presses that give '*' again.
                    iCursorPos--;
                    if (mod == 2) { text = "@"; break; }
                }
                text = "*";
                break;
            case 10:
                if (mod != 1 || iKeyStatus != 1)
                {
                    iCursorPos--;
                    if (mod == 2) { text = "+"; break; }
                }
                text = "0";
                break;
            case 11:
                if (mod != 1 || iKeyStatus != 1)
                {
                    iCursorPos--;
                    if (mod == 2) { text = " "; break; }
                }
                text = "#";
                break;
            default:
                text = "";
                break;
        }
      
        return text;
    }
    
    /**
     * Maps the dialog button constants to 0 for Yes, 1 for No and 2 for neutral; only a Yes on the
     * exit query does anything, by calling ExitApp. Clicks that come before Create are ignored.
     */
    public void onClick(DialogInterface dialog, int which)
    {
        if (!iInitDone)
            return;
        if (which == DialogInterface.BUTTON_POSITIVE)
            which = 0;
        else if (which == DialogInterface.BUTTON_NEGATIVE)
            which = 1;
        else if (which == DialogInterface.BUTTON_NEUTRAL)
            which = 2;
        if (iQueryID == QUERY_MAIN_EXIT)
            if (which == 0)
                iActivity.ExitApp();
        return; 
    }
    
    public MainView(Context context)
    {
        super(context);
    }
    
    public MainView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public MainView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Repaints the whole offscreen bitmap on every call and then copies it to the screen, so
     * Create must have run first to set iCanvas, iBitmap and iActivity. Drawing order matters:
     * background, status rows, contact name, number and cursor, then the keypad, then the in-call
     * controls on top of it.
     */
    @Override 
    public void onDraw(Canvas canvas)
    {
     int y;
        super.onDraw(canvas);
        iPaint.setColor(Color.parseColor("#fcfff4"));
        iCanvas.drawRect(0, 0, iScreenWidth, iScreenHeight, iPaint);
        iPaint.setAntiAlias(true);
        iPaint.setTextAlign(Align.CENTER); 
        // Each row's baseline is iItemY[i] * height / 200 + 15; on a 480 px screen the brand row
        // (5) lands at 27 and the call duration row (50) at 135.
        for(int i=0;i<7;i++)
            {
                String itemText;
            	if (i == 0)
            		itemText = iBrandNameStr;
                else if (i == 1)
                    itemText = iStateStr;
                else if (i == 2)
                    itemText = iStatusStr;
                else if (i == 3)
                    itemText = iBalanceStr;
                else if (i == 4)
                    itemText = iCallDurationStr;
                else if (i == 5)
                    continue; // the phone number line is drawn below
                else
                    itemText = iFooterStr;
                    	if (itemText.length() > 0)
                    	{
                    		iPaint.setColor(iItemColor[i]);
                    		// The text size grows with screen height in steps of +15 under 900 px,
                    		// +30 under 1200, +35 under 1500 and +60 above.
                    		if (iScreenHeight < 400)
                    			iPaint.setTextSize(iItemFontSize[i]);
                    		else if (iScreenHeight < 900)
                    			iPaint.setTextSize(iItemFontSize[i] + 15);
                    		else if (iScreenHeight < 1200)
                    			iPaint.setTextSize(iItemFontSize[i] + 30);
                    		else if (iScreenHeight < 1500)
                    			iPaint.setTextSize(iItemFontSize[i] + 35);
                    		else
                    			iPaint.setTextSize(iItemFontSize[i] + 60);
                    		// A trailing '#' works as a progress marker: it is removed, and zero
                    		// to three ' >' arrows are drawn just right of the centred text, one
                    		// more on each draw, wrapping back to none after three. The text is
                    		// cut to 64 characters before measuring so its widths fit in
                    		// iTextWidths.
                    		if (itemText.endsWith("#"))
                    		{
                    			itemText = itemText.substring(0, itemText.length() - 1);
                    			if (itemText.length() > 64)
                    				itemText = itemText.substring(0, 64);
                    			iPaint.getTextWidths(itemText, iTextWidths);
                    			int w = 0;
                    			// w adds up the per-character widths to get the text width, and
                    			// the arrows start half of that width right of the screen centre.
                    			for (int m = 0; m < itemText.length(); m++)
                    				w += iTextWidths[m];
                    				
                    				iAnimationCount = (iAnimationCount + 1) % 4;
                    				String s = "";
                    				for (int m = 1; m <= iAnimationCount; m++)
                    					s += " >";
                    				iPaint.setTextAlign(Align.LEFT);
                    				iCanvas.drawText(s, iScreenWidth/2 + w/2, iItemY[i] * iScreenHeight / 200 + 15, iPaint);
                    				iPaint.setTextAlign(Align.CENTER);
                    		}
                    		// Only the first newline splits the text: the part before it is drawn
                    		// at the row's base offset, and the rest is drawn 20 px lower as one
                    		// line.
                    		if (itemText.indexOf('\n') >= 0)
                    		{
                    			iCanvas.drawText(itemText.substring(0, itemText.indexOf('\n')),
                    					iScreenWidth/2, iItemY[i] * iScreenHeight / 200 + 15, iPaint);
                    			itemText = itemText.substring(itemText.indexOf('\n') + 1);
                    			y = iItemY[i] * iScreenHeight / 200 + 35;
                    		}
                    		else
                    			y = iItemY[i] * iScreenHeight / 200 + 15;
                    		iCanvas.drawText(itemText, iScreenWidth/2, y, iPaint);
                    	}        		
            }
        
        // When a cached contact number longer than three characters matches the end of the typed
        // number, the contact's name is drawn in blue just above the number, at iItemY[5] * height
        // / 200 - 2, which is 166 on a 480 px screen.
        if (iActivity.iContactNoCache.length() > 3)
        {
            {
                if (iPhoneNoStr.endsWith(iActivity.iContactNoCache))
                {
                    iPaint.setColor(Color.BLUE);
                    if (iScreenHeight < 400)
                        iPaint.setTextSize(13);
                    else if (iScreenHeight < 900)
                        iPaint.setTextSize(23);
                    else if (iScreenHeight < 1500)
                        iPaint.setTextSize(33);
                    else
                        iPaint.setTextSize(60);
                    iCanvas.drawText(iActivity.iContactNameCache, 
                        iScreenWidth / 2,  iItemY[5] * iScreenHeight / 200 + 18 - 20, iPaint);
                }
            }
        }
       
        iPaint.setColor(Color.BLACK);
        // These size and baseline steps must stay in line with the ones onTouchEvent uses to turn
        // a tap into a cursor position.
        if (iScreenHeight < 400)
            iPaint.setTextSize(iItemFontSize[5]);
        else if (iScreenHeight < 900)
            iPaint.setTextSize(iItemFontSize[5] + 10);
        else if (iScreenHeight < 1500)
            iPaint.setTextSize(iItemFontSize[5] + 20);
        else
            iPaint.setTextSize(iItemFontSize[5] + 60);
        // The widths are measured at the number's own text size so that the cursor lines up with
        // the characters as drawn.
        iPaint.getTextWidths(iPhoneNoStr, iTextWidths);
        if (iScreenHeight < 400)
            iCanvas.drawText(iPhoneNoStr, iScreenWidth / 2, 
                iItemY[5] * iScreenHeight / 200 + 15, iPaint);
        else if (iScreenHeight < 900)
            iCanvas.drawText(iPhoneNoStr, iScreenWidth / 2, 
                iItemY[5] * iScreenHeight / 200 + 30, iPaint);
        else if (iScreenHeight < 1500)
            iCanvas.drawText(iPhoneNoStr, iScreenWidth / 2, 
                iItemY[5] * iScreenHeight / 200 + 45, iPaint);
        else
            iCanvas.drawText(iPhoneNoStr, iScreenWidth / 2, 
                iItemY[5] * iScreenHeight / 200 + 85, iPaint);
        // draw cursor
        if (iCursorPos < 0)
            iCursorPos = 0;
        if (iCursorPos > iPhoneNoStr.length())
            iCursorPos = iPhoneNoStr.length();
        // Cursor x is the width of the characters before the cursor plus the left margin of the
        // centred number; a 100 px number on a 320 px screen with 40 px of characters before the
        // cursor puts it at 40 + 110 = 150.
        int iTextCursorX = 0;
        for (int m = 0; m < iCursorPos; m++)
            iTextCursorX += iTextWidths[m];
        int iTextWidth = 0;
        for (int m = 0; m < iPhoneNoStr.length(); m++)
            iTextWidth += iTextWidths[m];
        iTextCursorX += (iScreenWidth - iTextWidth) / 2;

        // Toggles on every draw, so the cursor switches between black and white only when
        // something triggers a redraw.
        iCursorState = !iCursorState;
        int iCursorY = 0;
        if (iScreenHeight < 400)
            iCursorY = iItemY[5] * iScreenHeight / 200 + 15;
        else if (iScreenHeight < 900)
            iCursorY = iItemY[5] * iScreenHeight / 200 + 30;
        else if (iScreenHeight < 1500)
            iCursorY = iItemY[5] * iScreenHeight / 200 + 45;
        else
            iCursorY = iItemY[5] * iScreenHeight / 200 + 85;
        iCursorY -= 2;
        iPaint.setColor(iCursorState ? Color.BLACK : Color.WHITE);
        iCanvas.drawText("|", iTextCursorX, iCursorY, iPaint);
       
        iPaint.setAntiAlias(false);
        // The run state from the activity decides how the keys and the in-call controls are drawn.
        int iRunState = iActivity.GetRunningState();
        
		DrawKeyboard(iRunState);
		DrawShortMenu(iRunState);
        // Copies the finished offscreen image to the view's canvas in one step.
        canvas.drawBitmap(iBitmap, 0, 0, iPaint);
    }
    
    /**
     * Draws each newline-separated line, the first 4 px below Ypos and each following line
     * iTextHeight lower; horizontal placement follows the paint's alignment.
     */
    private static void drawMultilineText(String str, int Xpos, int Ypos,
            int iTextHeight, Paint paint, Canvas canvas)
    {    	
        int      lineHeight = 0;
        String[] lines      = str.split("\n");
        for (String line : lines)
        {
            canvas.drawText(line, Xpos, Ypos + 4 + lineHeight, paint);
            lineHeight += iTextHeight;
        }
    }
    /**
     * Must be called before the first draw. The activity, screen size and footer row are updated
     * on every call, but the bitmap, key listener, icons and layout are set up only by the first
     * call, so a later call with a new size does not rebuild the offscreen bitmap or the key
     * rects.
     */
    public void Create(RenmeVex iActivityParam, int iScreenWidthParam, int iScreenHeightParam)
    {
       
    	iActivity      = iActivityParam;
        iScreenWidth   = iScreenWidthParam;
        iScreenHeight  = iScreenHeightParam;
        
        // On short screens the footer row moves up from 85 to 80 half-percent units.
        if (iScreenHeight < 400)
            iItemY[6] = 80; 
        if (iInitDone)
            return;
        iBitmap = null;
        iCanvas = null;
        // The offscreen bitmap takes the screen size passed in, and onDraw covers all of it each
        // time.
        iActivity.getWindow().setFormat(PixelFormat.RGB_565);
        iBitmap = Bitmap.createBitmap(iScreenWidth, iScreenHeight, Bitmap.Config.ARGB_8888);
        iCanvas = new Canvas();
        iCanvas.setBitmap(iBitmap);
        // The view needs focus for the key listener below to receive the back key.
        setFocusable(true);
        setFocusableInTouchMode(true);
        iInitDone = true;
        // SurfaceView skips onDraw by default; clearing this flag lets invalidate reach onDraw.
        setWillNotDraw(false);
        
        // add key listener
        setOnKeyListener(new OnKeyListener() 
        {
            public boolean onKey(View v, int keyCode, KeyEvent event) 
            {
                // The back key is consumed on both down and up but acts only on down: with any of
                // the three low run state bits set it ends the call, and otherwise it asks the
                // user to confirm exit.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;
                    if ((iActivity.GetRunningState() & 0x7) != 0)
                        iActivity.EndCall();
                    else
                        ConfirmExit();
                    return true;
                }                
                return false;
            }
        });
        iContactsBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.contacts);
        iDialBitmap      = BitmapFactory.decodeResource(getResources(), R.drawable.dial_on);
        iDeleteBitmap    = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
        iTickBitmap      = BitmapFactory.decodeResource(getResources(), R.drawable.tick);
        iMenuBitmaps [0] = BitmapFactory.decodeResource(getResources(), R.drawable.speaker);
        iMenuBitmaps [1] = BitmapFactory.decodeResource(getResources(), R.drawable.end_call);
        iMenuBitmaps [2] = BitmapFactory.decodeResource(getResources(), R.drawable.bluetooth_off);
        // The keys must be laid out before invalidate, because onDraw reads the rects.
        CalculateKeyRects();
        invalidate();
    }
    
    /**
     * Lays out the keys again for the new size and schedules a redraw; the offscreen bitmap keeps
     * the size given to Create.
     */
    @Override
    protected void onSizeChanged(int iWidth, int iHeight, int oldWidth, int oldHeight)
    {
        iScreenWidth = iWidth;
        iScreenHeight = iHeight;
        
        CalculateKeyRects();
        invalidate();   	
    }
    
    /**
     * Routes a touch to the first of these that takes it: the number field (cursor placement), the
     * in-call controls for the current run state, then the keypad. Every event is reported as
     * handled. Keypad actions fire on touch down, and again on the release of a long press.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        longKeyPress=0;
        // Times are kept in whole seconds, so the 1200 ms test passes only when the release's
        // second is at least two past the press's: down at 10.9 s and up at 12.0 s (10 and 12)
        // counts as long, while down at 10.0 s and up at 11.9 s (10 and 11) does not. On a down
        // event curTimeUp still holds the earlier release, so a down does not count as long.
        if(event.getAction()==MotionEvent.ACTION_DOWN)
        		curTimeDown=System.currentTimeMillis()/1000;
        else if(event.getAction()==MotionEvent.ACTION_UP)
        	curTimeUp=System.currentTimeMillis()/1000;
        if((curTimeUp*1000)>(curTimeDown*1000+1200))
        	longKeyPress=1;
    
        if (!iInitDone) return true;
        int x = (int)event.getX();
        int y = (int)event.getY();
        int action = event.getAction();
        // click on the number editbox
        int min;
        // The tap band starts at the call duration row (iItemY[4]) plus an offset that grows with
        // height; on a 480 px screen min is 120 + 63 = 183, so y from 178 to 212 hits the number,
        // whose baseline onDraw puts at 198.
        if (iScreenHeight < 400)
            min = iItemY[4] * iScreenHeight / 200 + 15;
        else if (iScreenHeight < 900)
            min = iItemY[4] * iScreenHeight / 200 + 63;
        else  if (iScreenHeight < 1500)
            min = iItemY[4] * iScreenHeight / 200 + 120;
        else  
            min = iItemY[4] * iScreenHeight / 200 + 250;
        if (y >= min - 5 && y < min + 30 && action == MotionEvent.ACTION_DOWN)
        {
            // measured at the number's text size, as onDraw draws it
            if (iScreenHeight < 400)
                iPaint.setTextSize(iItemFontSize[5]);
            else if (iScreenHeight < 900)
                iPaint.setTextSize(iItemFontSize[5] + 10);
            else if (iScreenHeight < 1500)
                iPaint.setTextSize(iItemFontSize[5] + 20);
            else
                iPaint.setTextSize(iItemFontSize[5] + 60);
            iPaint.getTextWidths(iPhoneNoStr, iTextWidths);
            int textWidth = 0;
            for (int m = 0; m < iPhoneNoStr.length(); m++)
                textWidth += iTextWidths[m];
            // Walks the characters from the number's left edge and places the cursor before the
            // first character whose right edge lies past x; a tap right of the text places it at
            // the end. For '123' with 10 px digits centred on 320 px (starting at 145), x = 158
            // gives position 1.
            int nextX = iScreenWidth / 2 - textWidth / 2;
            int chosen_char = 0;
            boolean char_chosen = false;
            for(int m = 0; m < iPhoneNoStr.length(); m++)
            {
                nextX += iTextWidths[m];
                if (x < nextX)
                {
                    char_chosen = true;
                    chosen_char = m;
                    break;
                }
            }
            if (!char_chosen)
                chosen_char = iPhoneNoStr.length();
            iCursorPos = chosen_char;
            iCursorState = false;
            invalidate();
            return true;
        }
        int iRunState = iActivity.GetRunningState();
        // While connected, the buttons fill only the bottom row, one key_height below the rect
        // tops: the middle column ends the call, the left toggles loudspeaker and the right
        // toggles Bluetooth. Only the down event acts, and other events in the band are swallowed.
        if ((iRunState & 4) != 0) // connected
        {
            if (y >= iMenuRects[0].top + key_height && y <= iMenuRects[0].bottom) // click on the lower 3 buttons
            {
                if (action != MotionEvent.ACTION_DOWN)
                    return true;
                {
                    if ((iRunState & 4) == 0)
                    {
                        iActivity.EndCall();
                        return true;
                    }
                    if (x >= iMenuRects[1].left && x < iMenuRects[1].right)
                    {// end call button
                        iActivity.EndCall();
                    }
                    else if (x < iMenuRects[0].right) // toggle about speaker mode
                        iActivity.SetLoudSpeaker(!iActivity.IsLoudSpeaker());
                    else // toggle bluetooth mode
                        iActivity.SetBluetoothSpeaker(!iActivity.IsBluetoothSpeaker());
                }
                invalidate();
                return true;
            }
        }
        else if ((iRunState & 2) != 0) // connecting
        {
            // In this branch bit value 4 is clear, so any touch down inside the two-row panel ends
            // the call and turns DTMF off.
            if (y >= iMenuRects[0].top && y <= iMenuRects[0].bottom) // click on the lower 3 buttons
            {
                if (action != MotionEvent.ACTION_DOWN)
                    return true;
                if ((iRunState & 4) == 0)
                {
                    iActivity.EndCall();
                    GlobalConfiguration.DTMFEnable = 0;
                    return true;
                }
                if (x >= iMenuRects[1].left && x < iMenuRects[1].right)
                {// end call button
                    iActivity.EndCall();
                }
                else if (x < iMenuRects[0].right) // toggle about speaker mode
                    iActivity.SetLoudSpeaker(!iActivity.IsLoudSpeaker());
                else // toggle bluetooth mode
                    iActivity.SetBluetoothSpeaker(!iActivity.IsBluetoothSpeaker());
                invalidate();
                return true;
            }
        }
        // Keypad input fires on touch down, or on release after a long press, so a long press acts
        // twice: once on down and again on up. On the delete key that second action clears the
        // whole number.
        if (y > iKeyboardTop && action == MotionEvent.ACTION_DOWN  || 
            y > iKeyboardTop && action == MotionEvent.ACTION_UP  && longKeyPress == 1)
        {
            iKeyboardSelectedKey = -1;
            for (int i = 0; i < iKeyboardKeyCount; i++)
            {
                if (iKeyboardKeyRects[i].contains(x, y))
                {
                    // Presses of keys 0 to 11 increase count while the same key repeats and reset
                    // it to 1 on a different key. keyPressed is updated for the bottom-row keys
                    // too, so a digit pressed after one of them starts again at 1. The very first
                    // press leaves count at its initial 1.
                    iKeyboardSelectedKey = i;
                    // count repeated presses of the same key
                    if (i < 12 && keyPressed != -1)
                    {
                        if (keyPressed == i)
                            count++;
                        else
                            count = 1;
                    }
                    keyPressed = i;
                    break;
                }
            }
            // A touch below iKeyboardTop that misses every key, such as on the one-pixel strip at
            // a screen edge, does nothing.
            if (iKeyboardSelectedKey < 0)
                return true;
            
            if (iKeyboardSelectedKey == iKeyboardKeyCount - 1)
            { // delete digit
            	// A short press removes the character before the cursor: '12345' with the cursor
            	// at 2 becomes '1345' with the cursor at 1, and at position 0 nothing is removed.
            	// A long press empties the number.
            	if(longKeyPress == 0)
            	{
                if (iCursorPos < 0)
                    iCursorPos = 0;
                if (iCursorPos > iPhoneNoStr.length())
                    iCursorPos = iPhoneNoStr.length();
                if (iPhoneNoStr.length() > 0)
                {
                    if (iCursorPos > 0)
                    {
                        if (iCursorPos >= iPhoneNoStr.length())
                            iPhoneNoStr = iPhoneNoStr.substring(0, iPhoneNoStr.length() - 1);
                        else
                            iPhoneNoStr = iPhoneNoStr.substring(0, iCursorPos - 1) +
                                iPhoneNoStr.substring(iCursorPos);
                    }
                    iCursorPos--;
                    if (iCursorPos < 0)
                        iCursorPos = 0;
                }
            	}
            	else
            	{
            		 iPhoneNoStr = "";
                     iCursorPos = 0;
                     iKeyboardSelectedKey = -1;
            	}
            }
            else if (iKeyboardSelectedKey == iKeyboardKeyCount - 3)
            { // show contacts
                iActivity.ShowContacts();
                iKeyboardSelectedKey = -1;
            	
            }
            else if (iKeyboardSelectedKey == iKeyboardKeyCount - 2)
            { // dial
                // Dialing returns at once, with no beep and no redraw.
                iActivity.Call(iPhoneNoStr);
                iKeyboardSelectedKey = -1;
                return true;
            }
            else
            { // normal digit
                // Entry stops at 20 characters; beyond that a digit key only beeps.
                if (iPhoneNoStr.length() < 20)
                {
                    // send the digit as DTMF
                    if(GlobalConfiguration.DTMFEnable == 1){
                    	// Only the first character of the label is used, for example '2' for key
                    	// 1; while the state reads Connected, it is sent as DTMF before being
                    	// inserted locally.
                    	iActivity.SendDTMF(iKeyboardText[iKeyboardSelectedKey].substring(0,1));
                    }
                   
                    // Inserts at the cursor: at 0 it prepends, at or past the end it appends, and
                    // otherwise it splices. '123' with the cursor at 1 and key '5' gives '1523',
                    // and the cursor moves to 2.
                    if (iCursorPos <= 0)
                    	 
                        iPhoneNoStr = iKeyboardText[iKeyboardSelectedKey].substring(0,1)+ iPhoneNoStr;
                    else
                    { 
                    	
                        if (iCursorPos >= iPhoneNoStr.length())
                            iPhoneNoStr = iPhoneNoStr + iKeyboardText[iKeyboardSelectedKey].substring(0,1);
                        else
                        {
                            iPhoneNoStr = iPhoneNoStr.substring(0, iCursorPos) +
                            		iKeyboardText[iKeyboardSelectedKey].substring(0,1) + iPhoneNoStr.substring(iCursorPos);
                            
                        }
                    }
                    iCursorPos++;
                }
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
            invalidate();
            return true;
        }
        // An ordinary release over the keypad only removes the key highlight.
        if (y > iKeyboardTop && action == MotionEvent.ACTION_UP && longKeyPress== 0)
        {
            iKeyboardSelectedKey = -1;
            invalidate();
            return true;
        }
        return true;
    }
}
