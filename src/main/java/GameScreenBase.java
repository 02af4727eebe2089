/*
 * Abstract base for the game's screens: subclasses are bound to the MainCanvas, take key presses
 * and releases, and paint themselves. state, frame and items belong to each screen, while screen
 * size, centre and cell size are static and shared by all of them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class GameScreenBase  
{
	 public static byte   defaultMode = -1;
	public static final byte STATE_START=0;
	public static final byte STATE_MENU=1;
	public static final byte STATE_LOGO  =2;
	public static final byte STATE_GAME=3;
	public static final byte STATE_PAUSE=4;	 
	public static final byte STATE_HELP  =5;
	public static final byte STATE_OPTIONS   =6;
	public static final byte STATE_LOAD=7;
	// application
	static MainCanvas gameApp;  
	// graphics
	Graphics graphics;
	
	// application state
	byte state;
	int frame;
	Vector items;
	
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
  
	static byte cellWidth = 16;
	static byte cellHeight = 16;
	
	int pendingCount = 0;
	
	  abstract public void  bindGame(MainCanvas  app);

	abstract public void    onExit();

	public void update(){} 

	abstract public void handleKey(int key);
		 
	abstract public void handleKeyRelease(int key);
	    
	
	abstract public void paint(Graphics g);
	
	
	/**
	 * Each construction resets the shared size to 128 by 116, giving a centre of 64, 58, which a
	 * subclass's bindGame may overwrite.
	 */
	public GameScreenBase(){
	 
	   screenWidth = 128;
		screenHeight = 116;

		centerX = screenWidth >> 1;
		
	  	centerY = screenHeight >> 1;
	    
	}
	
	
	public int takePendingCount(){
		int oldValue=pendingCount;
		pendingCount=0;
		return oldValue;
	}
	
}
