/*
 * Runs the title side of the game: a start-up sequence of logo, fade and intro screens, then the
 * title menu, a sound option page, and paged help and about text. It also provides public static
 * panel-drawing and text-wrapping helpers. The byte state chooses both what paint draws and which
 * handler handleKey uses. frame counts paint calls within the start-up states, and on the menu it
 * holds -1 as an exit signal. Help and about share pageLines, which wrapText builds when the page
 * is opened, and pageIndex, which selects six lines at a time. The sound preference is kept as one
 * boolean record in a record store: it is read at construction and rewritten by saveSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMenuScreen extends GameScreenBase
{
	//sprite files
	static Image tileImage;
	Sprite coverSprite;
	public static Sprite arrowSprite;
	
	//screen resources
	Image monternetLogo;
	Image bbox50Logo;
	Image titleImage;
	public Image departLogo;
	static Image coverImage;
        /**
         * Set by enterOptions when options are opened from the game, so that leaving options goes
         * back to strategyScreen instead of the menu.
         */
        boolean pendingReturn;
	/**
	 * Not read in this class; handleMenuKey sets it false for New and true for Continue just
	 * before resetGame.
	 */
	static boolean startGameFlag=false ; 

	/**
	 * Font used for the help, about and options text; wrapText measures those pages with it.
	 */
	public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	
	static final int LINE_GAP = 16;    
	/**
	 * Number of wrapped lines per help or about page, so page p shows pageLines entries 6p to
	 * 6p+5.
	 */
	static final int ITEMS_PER_PAGE = 6;

	/**
	 * Start-up states are numbered above the menu states 0 to 5 so paint can tell them apart.
	 * handleKey has no case for them, so key presses are ignored during start-up. The value 21 of
	 * STATE_LOGO_OUT is also the frame count at which the first logo ends.
	 */
	static final byte STATE_LOGO_IN  = 20;
	static final byte STATE_LOGO_OUT = 21;
	static final byte STATE_INTRO    = 22;
	
	public byte savedState;

	static final int TITLE_Y = 30;
	static final int TEXT_Y = 70;
        static final int TEXT_LINE_HEIGHT = 14;

    static final byte SPACING = 16;
    static final byte ROW_START = 0;
    static final byte COL_START = 0;	
    static final byte OPTION_COUNT = 3;   
    static final byte DEFAULT_GAP = 11;
    static final byte MENU_COUNT =2;
    /**
     * Whole 16-pixel tiles across and down, set by bindGame; a 128 by 116 screen gives 8 by 7.
     */
    int tileCols = 0,tileRows = 0;
    
    /**
     * Menu positions 0 to 5. menuIndex also picks the coverSprite tile drawn by paintTitle, so the
     * tile order follows these values.
     */
    static final byte  MENU_NEW      = 0;
    static final byte  MENU_CONTINUE      = 1;
    
    static final byte  MENU_OPTIONS  = 2;
    static final byte  MENU_ABOUT    = 4;
    static final byte  MENU_EXIT     = 5;
    static final byte  MENU_HELP     = 3;
    
    static final byte  ALIGN_LEFT    = 0;
    static final byte  ALIGN_CENTER  = 1;
    static final byte  ALIGN_TOP     = 2;
    static final byte  ALIGN_BOTTOM  = 3;
    
    
    
	/**
	 * Selected title menu entry, 0 to 5; resetMenu puts it back to 0.
	 */
	private byte menuIndex;  
	/**
	 * Current page of pageLines; it is reset to 0 whenever help or about is opened.
	 */
	private byte pageIndex; 
	
	String sloganText = null;
	
    String[] introLines =
    {
         "星河工作室出品",
   
         "阿明修改", 		    	
         "wap.portal.example",
       	  
         "www.studio.example"
    };
     
    String helpText = 
    "游戏描述：\n" +
"本游戏是一款以三国为题材的策略类游戏。游戏中玩家可以从魏蜀吴中挑选一方势力进行游戏，完成霸业。\n" +
"游戏规则：\n"+
"游戏以击败其他势力，一统天下为目的。游戏为回合制策略游戏，分为策略和战争两大部分。\n"+
"操作说明：\n"+
"方向键/2/4/6/8键： 移动光标\n"+
"左功能键/数字5键/中心键： 确定\n"+
"右功能键：取消\n"+
"在城市选择界面中，左功能键暂停游戏，呼出游戏功能菜单。\n\n"+
"客服电话:\n" + 
"010- 12345678\n" +
"客服EMAIL:\n"+
"help@service.example";
        
        /**
         * Wrapped lines of whichever text page, help or about, was opened last. They are rebuilt
         * on each opening, which lets both pages share pageIndex.
         */
        Vector pageLines;
        
    /**
     * Built once when the object is made, so it carries MainCanvas.version as it was at that
     * moment.
     */
    String aboutText = "\n星河工作室\n公司精品发行\n更多娱乐：\nhttp://\nwww.studio.example\n游戏版本："+MainCanvas.version;
    String musicLabel ="游戏音乐";
    /**
     * Index 0 is shown while soundOn is true, index 1 while it is false.
     */
    String[] toggleLabels={"打开",
    		"关闭"};
    
  int counter=0;
  boolean firstRun = true;
	public static BattleScene battleScene= null ;
 /**
  * Working copy edited on the options page, while MainCanvas.soundOn holds the value in force. The
  * value is copied in when options open and copied back only on confirm.
  */
 public boolean soundOn = false ;
  boolean active = true;
  /**
   * Name of the record store holding the single settings record written by saveSettings.
   */
  String recordStoreName = "GoGoGoOptions";
  public GameMenuScreen()
{
	   this.items=new Vector();
		// The saved sound setting is read as soon as the screen exists, before bindGame, so
		// MainCanvas.soundOn is set early when a record is present.
		loadSettings();
}

	public void bindGame(MainCanvas app)
	{
                 
		this.gameApp = app;        
		this.graphics = app.screenGraphics;
		// centerX and centerY are static in GameScreenBase, so this rewrites the centre for every
		// screen from the canvas size. The tile counts below use the static base size instead.
		this.centerX = this.gameApp.screenWidth / 2;
		this.centerY = this.gameApp.screenHeight / 2;
		tileCols = GameScreenBase.screenWidth/ 16 ;
		tileRows = GameScreenBase.screenHeight/ 16;
	 
	}

		 
	public void onExit()
	{
		// The current soundOn is persisted before sprites are released; the null check covers a
		// screen that was never bound.
		saveSettings();
		if(gameApp!=null){ gameApp.resetSprites();}
	} 

	public void onShow(){} 

	public void handleKey(int key)
	{ 
		// State picks the handler: 0 is the menu, 1 and 2 the options page, 4 help and 5 about. In
		// state 3 any key returns to the menu.
		switch(state)
		{
		case 0:			 
			 handleMenuKey(key);
			break;
		 
		case 1:
		case 2:
			 handleOptionKey(key);
			break;
			
		case 4:
			handleHelpKey(key);
			break;
			
		case 3:
			 this.state = 0;      
			break;
		 
		case 5:
			handleAboutKey(key);
			break;
		} 
	} 
	
	public void handleKeyRelease(int key)
	{
		
	}

	private void handleOptionKey(int key)
	{
		switch(key)
		{			
                    // Either direction flips the working value, since there are only two choices;
                    // nothing is applied until confirm.
                    case -4:
                    case -3:  
                       soundOn = !soundOn ;
                         break;
		case -6:case -5:
                case 53:
                  // Confirm, which includes key 53, the MIDP code for the 5 key. The working value
                  // is saved and made live, and playback is stopped when sound is now off. Sound 0
                  // is played only while pendingReturn is false.
                  saveSettings();
                  
                    MainCanvas.soundOn = soundOn ; 
                  	if(!pendingReturn)
                    MainCanvas.playSound((byte) 0);
                  	if(! MainCanvas.soundOn)
                  		MainCanvas.stopSound();
                  	// When options were opened through enterOptions, control goes back to
                  	// strategyScreen. Clearing the flag makes a later visit from the menu stay on
                  	// this screen.
                  	if(pendingReturn)
                  	{
                  		 MainCanvas.instance.currentScene = MainCanvas.instance.strategyScreen ;
                                   pendingReturn =false ; 
                  	}
                  
                  state = 0;
		   	      
		      break; 
		// Cancel discards the toggle by reloading the live value, then leaves the same way as
		// confirm but without saving.
		case -7:
			soundOn = MainCanvas.soundOn;
			if(!pendingReturn)
                    MainCanvas.playSound((byte) 0);
			 	if(pendingReturn)
                    	{
                    			 MainCanvas.instance.currentScene = MainCanvas.instance.strategyScreen ;
                            pendingReturn =false;	 
                         	} 
		      state = 0;		      
		break;
		
		}
		
	}

	private  void handleMenuKey(int key)
	{
		switch(key)
		{
		case -4:
                            // When GameAppBase.storeAvailable is false, an index at MENU_NEW is
                            // raised to MENU_CONTINUE before it goes to wrapIndex with the
                            // six-entry count.
                            if(!GameAppBase.storeAvailable&& menuIndex==MENU_NEW) 
				menuIndex++;
                          
			// six entries on the title menu
			menuIndex = (byte) StrategyScreen.wrapIndex(key, menuIndex,6,true,false,false,1);
                        

			break;
		case -3:
				// Mirror of the other direction: without a store, an index at MENU_OPTIONS is
				// lowered to MENU_CONTINUE before wrapIndex.
				if(!GameAppBase.storeAvailable && menuIndex==MENU_OPTIONS) 
	                   menuIndex--;
	                   
			menuIndex = (byte) StrategyScreen.wrapIndex(key, menuIndex,6,true,false,false,1);
			break;
			
		case -6:
		case -5:
                        
			 // When sound is enabled, playback stops before the chosen entry runs, whichever entry
			 // it is.
			 if(MainCanvas.soundOn)
		          MainCanvas.stopSound() ;
			switch(menuIndex)
			{
			case MENU_NEW:
				startGameFlag=false ;	
				resetGame();
				break;
			case MENU_CONTINUE:
				// Continue differs from new only by this flag. Both hand control to strategyScreen
				// through resetGame.
				startGameFlag=true ;	
				resetGame();
                                return;
                               
			case MENU_OPTIONS:
				state = 1;	
	          	soundOn=	MainCanvas.soundOn ;
				break;
			case MENU_HELP:
				System.out.println("set");
				// Help text is wrapped to the screen width less 2, and wrapText takes off 20 more;
				// the about page below uses less 8. Both pages open at page 0.
				pageLines = wrapText(helpText, GameScreenBase.screenWidth-2, smallFont);
				state = 4; 
				pageIndex =0;
			 
				break;
			case MENU_ABOUT:		
				pageIndex =0;
	            pageLines = wrapText(aboutText, GameScreenBase.screenWidth-8, smallFont);
	            // This image is held only while about is open; handleAboutKey drops the reference
	            // on the way out.
	            departLogo = MainCanvas.loadImage("departlogo");
			
				state =  5;

				
				break;
			case MENU_EXIT:
				System.out.println("exit");
                 // frame -1 is the exit signal: the next paint in state 0 turns it into
                 // gameApp.exiting.
                 frame = -1;  
				return;
			} 
		}    
	}


   public void handleAboutKey(int key)
		{
			switch(key)
			{
		      case -7:
			 
			    MainCanvas.playSound((byte) 0);
			    state = 0;
			     
				departLogo = null;
				break;
			    
				
		 	    case -6:
		        case -5:
		        	System.out.println(new StringBuffer().append("m_vect_Str.size()").append(pageLines.size()).toString());
			        		pageIndex++;

		        // Confirm steps to the next page and wraps to 0 after the last one. With 13 lines
		        // there are 13/6+1 = 3 pages, so page 2 is followed by page 0.
		        if(pageIndex == pageLines.size()/ITEMS_PER_PAGE + 1 )pageIndex =0;

				break;
			}
			
		   	 // Every key, including the ones handled above, then goes through wrapIndex with
		   	 // pageLines.size()/6+1 as the page count. pageLines must already be built, as it is
		   	 // on entry to this state.
		   	 pageIndex = (byte) StrategyScreen.wrapIndex(key, (int)pageIndex,   pageLines.size()/ITEMS_PER_PAGE+1,false,true,false,1);
		}
 
		   public void handleHelpKey(int key)
		{
			switch(key)
			{
			case -7:
			 
			    MainCanvas.playSound((byte) 0);
			    state = 0;
			    break;
			 
				
			case -6:
			case -5:
					pageIndex++;

				if(pageIndex == pageLines.size()/ITEMS_PER_PAGE + 1 )pageIndex =0;

				break;
			}
			
			   pageIndex = (byte) StrategyScreen.wrapIndex(key, (int)pageIndex,   pageLines.size()/ITEMS_PER_PAGE+1,false,true,false,1);
			
		}

		public void resetGame(){
			 // The strategy screen restarts from its state 0 and becomes current. The static cover
			 // image is dropped, and paintTitle skips it while it is null.
			 gameApp.strategyScreen.screenState = 0;        
			 gameApp.currentScene = gameApp.strategyScreen;
		
			coverImage = null ;
		}

	public void setScreenState(byte screen)
	{		 
		  // firstRun is set here and cleared by resetMenu; nothing in this class reads it.
		  firstRun = true;
		  titleImage = MainCanvas.loadImage("LOGO_S40");	
		  
		  // In monternetMode the two logos and the slogan are loaded for the start-up sequence.
		  // Otherwise monternetLogo stays null and STATE_LOGO_IN draws only white.
		  if (MainCanvas.monternetMode)
		  {
			  monternetLogo = MainCanvas.loadImage("monternet");
			  bbox50Logo = MainCanvas.loadImage("bbox50");
			  sloganText = "移 动 互 连  无 限 可 能";
		  }

		  switch (screen)
		  {
			  case STATE_INTRO:
				  // The intro starts at frame -6 and ends once frame passes 12, so it lasts 19
				  // paints. Any other request restarts at the first logo with frame 0.
				  frame = -6;
				  this.state = STATE_INTRO;
				  break;

			  default:
				  frame = 0;
				  this.state = STATE_LOGO_IN;
				  break;
		  }		  
	}
	
	public void resetMenu()
	{
		// Puts the title menu on its first entry in state 0; paint calls this when the intro
		// finishes.
		firstRun = false;
		frame =0;
		 
		menuIndex =0;
		state = 0;
	} 
    
	public void enterOptions()
	{
		// Opens the options page of this screen from elsewhere and makes titleScene current.
		// pendingReturn makes confirm or cancel hand control back to strategyScreen.
		pendingReturn = true;
		state = 1;
		MainCanvas.instance.currentScene =MainCanvas.instance.titleScene;
	} 

 
	public void paint(Graphics g)
	{  	
		switch(state)
		{			 
            case 0:
			    paintTitle();
			    // The title is drawn first, then frame -1 set by MENU_EXIT is turned into
			    // gameApp.exiting.
			    if (frame == -1)
				{
				     gameApp.exiting = true;
				     return;
                }
             break;
                  
			case 1:
		     	paintOptions();
			break;

			case 3:
				paintBackground();
			break;
		 
			case 4:
				paintTextPage();
			break;
		 
			case STATE_LOGO_IN:
		 
				// Fill the background with white
				this.graphics.setColor(0xffffff);
				this.graphics.fillRect(0, 0, screenWidth, screenHeight);

				// Without monternetLogo the screen stays white and frame does not advance.
				if (monternetLogo == null)
				{
					return; 
				}
                        
				// The logo is centred and raised 10 pixels. The slogan is centred 8 pixels below
				// the logo's bottom edge, also raised 10.
				this.gameApp.drawImageClipped(this.centerX - monternetLogo.getWidth() / 2,
				                                this.centerY - monternetLogo.getHeight() / 2 - 10,
										        monternetLogo.getWidth(), monternetLogo.getHeight(), 0, 0, monternetLogo); 
						
				this.graphics.setColor(255, 0, 0);
				this.graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
				this.graphics.drawString(sloganText,
								   		this.centerX,
								   		this.centerY + monternetLogo.getHeight() / 2 + 8 - 10,
								   		Graphics.TOP | Graphics.HCENTER);

				// Restores the full-screen clip after the clipped image draw.
				this.graphics.setClip(0, 0, screenWidth, screenHeight);

				// frame counts up from 0, so after 21 paints the first logo ends. The slogan is
				// released and frame is set to -16 for the next phase.
				if (++frame == STATE_LOGO_OUT)
				{
					sloganText = null;	// no need for this any more
					frame =  -16;
					state = STATE_LOGO_OUT;

				}
				break;

			case STATE_LOGO_OUT:
				// Fill the background with white
				this.graphics.setColor(0xffffff);
				this.graphics.fillRect(0, 0, screenWidth, screenHeight);

				this.gameApp.drawImageClipped(0, 0,
					                           bbox50Logo.getWidth(), bbox50Logo.getHeight(), 0, 0, bbox50Logo);
						  
				final int GRAD = 10;
				// shade runs from 160 at frame -16 down to 0 at frame 0 and back up again. min
				// keeps it at most 255 for setColor.
				int shade = Math.min(255, Math.abs(frame) * GRAD);

				this.graphics.setColor(shade, shade, shade);
				this.graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));

				// After 32 paints, frame -16 to 15, setScreenState starts the intro. That call
				// loads titleImage again and sets frame to -6.
				if (++frame == 16)
				{		
					setScreenState(STATE_INTRO);
				}
				break;
		 
             case STATE_INTRO:
					graphics.setColor(0x0);
			        graphics.fillRect(0, 0, screenWidth, screenHeight);
					
					gameApp.drawImageClipped(centerX - titleImage.getWidth() / 2, 
							TITLE_Y,
							titleImage.getWidth(), titleImage.getHeight(), 0, 0, 
							titleImage);
					
					gameApp.screenGraphics.setColor (0xfffffff);
					      gameApp.screenGraphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
					 
					      // Each line is placed by its index, line i at TEXT_Y + 14i, so the
					      // reverse loop order does not change the layout.
					      for (int i = introLines.length -1; i >= 0; i--)
					      {		    	
					    	  gameApp.screenGraphics.drawString(introLines[i], centerX, TEXT_Y + TEXT_LINE_HEIGHT * i, Graphics.TOP | Graphics.HCENTER);
					      }
					  	
							// At the end of the intro, its images and text are released and the
							// images the menu and panels need are loaded. The menu is then reset,
							// and loadingScene moves on to titleScene.
							if (++frame > 12)
								{
								    introLines = null;
								    bbox50Logo = null;
								    titleImage = null;
									monternetLogo = null;
								    // tileImage is static and is what drawPanelFrame tiles for
								    // fill code -1, so panels with fillType 2 depend on this load.
								    tileImage = MainCanvas.loadImage("back");
								    coverImage = MainCanvas.loadImage("cover");
								    coverSprite = new  Sprite("slcover",false,1);
										
										gameApp.titleScene.resetMenu();
										
							 			gameApp.loadingScene.startTransition(this, gameApp.titleScene, false);
								}
							break; 
			  
			case  5:
			    paintDepartPage();
			    break;	  
				 	 
		}
	} 
 
	
	private void paintDepartPage()
	{  	
		 paintBackground();
		 // Line i of page p is pageLines entry i + 6p, drawn only when that entry exists. For 15
		 // lines, page 2 shows entries 12 to 14 at y 10, 26 and 42 with cellHeight 16.
		 int lineCount = ITEMS_PER_PAGE;
		 
		 drawPanel(graphics, 0, 0, screenWidth, screenHeight, (byte) 2, (byte) 2); 
	     graphics.setColor(0xffffff);
	     graphics.setFont(smallFont);
		 for(int i=0;i<lineCount;i++)
		 {
		     if(pageLines.size() >= (i +  lineCount* pageIndex + 1)){
		    	 graphics.drawString( (String)pageLines.elementAt(i +  lineCount* pageIndex),10,10+i*cellHeight,0);
		     }
			
		}
	 

				StrategyScreen.drawSoftKeys(graphics, StrategyScreen.softKeyLabels[3],StrategyScreen.softKeyLabels[1]);
                // On page 1, departLogo is drawn at the corner where the first text line starts,
                // on top of it.
                if (pageIndex == 1)
                  graphics.drawImage(departLogo, 10,10,0);
	} 
	
 
	
	private void paintOptions()
	{
		// The box is centred: one fifth in and three fifths wide, a quarter down and half high. On
		// 128 by 116 that is x 25, y 29, 76 by 58.
		int boxX= screenWidth / 5;
		int boxY=screenHeight / 4;
		int boxWidth=screenWidth * 3 / 5 ;
		int boxHeight = screenHeight / 2;
		
	
		drawPanel(graphics, 0, 0, screenWidth, screenHeight, (byte) 2, (byte) 2); 

		StrategyScreen.drawHighlightBox(graphics, boxX, boxY, boxWidth, boxHeight,false);
		
		graphics.setFont(smallFont);	
		
		// Arrow frames 7 and 8 flank the on/off label, which sits in a highlight box two cells
		// wide.
		arrowSprite.drawFrame(graphics, boxX + 52 - 40, boxY +25 + 3+5 , 7);
		arrowSprite.drawFrame(graphics, boxX+62+ cellWidth *2 - 40 ,boxY+25+5 + 3 , 8);	
		StrategyScreen.drawHighlightBox(graphics, boxX+60-40, boxY + 30, cellWidth * 2, cellHeight + 2,true); 
		graphics.setColor(0xfffffff);
		graphics.drawString(musicLabel, boxX+15 , boxY+10 , 0);
		graphics.drawString(soundOn ? toggleLabels[0] : toggleLabels[1],boxX+62 - 40, boxY+25+3 + 5, 0);
		       
		 
		StrategyScreen.drawSoftKeys(graphics, StrategyScreen.softKeyLabels[0],StrategyScreen.softKeyLabels[1]);
		
	}
	
	public void paintTextPage()
	{  	
		 paintBackground();
		 int lineCount = ITEMS_PER_PAGE;
		 
		 drawPanel(graphics, 0, 0, screenWidth, screenHeight, (byte) 2, (byte) 2); 
	     graphics.setColor(0xffffff);
	     graphics.setFont(smallFont);
		 for(int i=0;i<lineCount;i++)
		 {
		     if(pageLines.size() >= (i +  lineCount* pageIndex + 1))
				 graphics.drawString( (String)pageLines.elementAt(i +  lineCount* pageIndex),10,10+i*cellHeight,0);
			
		}
	 

				StrategyScreen.drawSoftKeys(graphics, StrategyScreen.softKeyLabels[3],StrategyScreen.softKeyLabels[1]);
				
	}

	public static void drawWrappedText(Graphics g, int colour, String s, int x, int y, int width, int height)
    { 
			  // lineLength is characters per row, one per cell, and lineNum is cellWidth squared
			  // over width. For width 64 that gives 4 characters per row and 4 rows: chars 0 to 15
			  // go in four slices and the rest on a fifth row. When lineNum is 0 (width above 256)
			  // the string is drawn whole. s needs at least lineNum*lineLength characters, or
			  // substring throws StringIndexOutOfBoundsException.
			  byte lineLength = (byte)(width / cellWidth);
			  byte lineNum = (byte)(cellWidth*cellWidth / width);
			  g.setColor(colour);
			  
			  if (lineNum == 0)
			  {
						 g.drawString(s, x, y,0); 	
			  }    	
					
			  else
					
			 {
					for (int i = 0; i < lineNum; i++)
					{
						  g.drawString(s.substring(i * lineLength, lineLength * (i + 1)), x, y + cellHeight * i, 0); 		
					}	
					g.drawString(s.substring(lineNum * lineLength, s.length()), x, y + cellHeight * lineNum, 0);
					
			 }
    }
 
 
	private void paintTitle()
	{
		// coverImage is null before the intro ends and after resetGame, and then only the sprites
		// and version are drawn.
		if (coverImage!=null)
		{
		 graphics.drawImage(coverImage, 0, 0, 0);
		}
		
		// Tile number menuIndex of coverSprite is drawn, so each menu entry has its own tile;
		// arrow tiles 7 and 8 sit on either side.
		coverSprite.drawTile(graphics, 30, GameScreenBase.screenHeight - 35,  menuIndex);
		
		arrowSprite.drawTile(graphics, 38,  GameScreenBase.screenHeight - 23 , (byte)7);
		arrowSprite.drawTile(graphics, 87,  GameScreenBase.screenHeight - 23, (byte)8);	
		graphics.setColor(0x000000);
		graphics.drawString(new StringBuffer().append("Ver ").append(MainCanvas.version).toString(), centerX-15, 2, 0);
	}

	private void paintBackground()
	{
	    // Fills the canvas dark grey before a panel is drawn over it.
	    this.graphics.setColor(0x3E,0x3E,0x3E);
	    this.graphics.fillRect(0, 0, gameApp.screenWidth,gameApp.screenHeight);
	     this.graphics.setColor(0XFFEB00);
	     this.graphics.fillRect(0, 0, gameApp.screenWidth,0);
	     this.graphics.fillRect(0, 0, 0,gameApp.screenHeight);
	     this.graphics.fillRect(gameApp.screenWidth-0,0,gameApp.screenWidth,gameApp.screenHeight);
	     this.graphics.fillRect(0,gameApp.screenHeight-0,  gameApp.screenWidth,gameApp.screenHeight);
        }	
	
	public void loadSettings()
	{
		 byte[] rec;
	    // The store is opened without being created. A missing store therefore lands in the catch
	    // below, because RecordStoreNotFoundException is a RecordStoreException, and defaults are
	    // written.
	    try
	    {		
	      // open up the record store
	   	  RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);

		  // have we got anything?
		  if (rs.getNumRecords() == 0)
		  {
		 	// nope, set defaults instead
			rs.closeRecordStore();
			// Empty store: defaults are written so the next start finds a record.
			resetSettings();
			saveSettings();
		    return;
		  }

		  // get the settings
		  rec = rs.getRecord (1);

		  // close the record store
		  rs.closeRecordStore();
		}
		
		catch (RecordStoreException rse)
		{
			resetSettings();
			saveSettings();
			return;
		}
          
		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream in = new DataInputStream(bais);

		// Only the first boolean of record 1 is read. A record too short for it raises an
		// IOException and falls back to defaults.
		try
		{

			// sound on
			soundOn = in.readBoolean();

		}
		
		catch (IOException ioe)
		{
			resetSettings();
		 	saveSettings();
		 	return;
		}

		// Within loadSettings the value is made live only here; the default paths leave
		// MainCanvas.soundOn as it was.
		MainCanvas.soundOn = soundOn;
		 bais = null;
		 in = null;
		 rec = null;
	}

	public void resetSettings()
	{
	 	soundOn = false;
	}

	public void saveSettings()
	{	     
		// The record is one boolean written with DataOutputStream, matching readBoolean in
		// loadSettings.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
                 

		try
		{
			// sound on
			out.writeBoolean(soundOn);
		}
		
		catch (IOException ioe)
		{
			 out = null;
		 	 baos = null;
		 	 return;
		}

		 byte[] buffer = baos.toByteArray();

		int len;
		len = buffer.length;

		// remove any previously existing record
		try
		{
			// The store is deleted and recreated so the new record is the only one. The first
			// record in a new store gets id 1, which is the id loadSettings reads. A failed
			// delete, such as when no store exists yet, is ignored.
			RecordStore.deleteRecordStore(recordStoreName);
		}

		catch (RecordStoreException rse)
		{
		 	// we don't care really
		}
          
		// add our data as a new record
		try
		{
			// A failure here leaves the setting unsaved, and nothing is reported to the caller.
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			rs.addRecord(buffer, 0, len);
			rs.closeRecordStore();
		}
		
		catch (RecordStoreException rse)
		{
			buffer = null;
			 out = null;
		 	 baos = null;
			return;
		}

		buffer = null;
		 out = null;
		 baos = null;
	}

	public static final void fillFrame(Graphics g, int x, int y, int w, int h)
	{
		// Rectangles of height 2 or less are filled plainly. Taller ones use two overlapping
		// rectangles that leave the four corner pixels unpainted. For x 0, y 0, w 10, h 10, pixels
		// (0,0), (9,0), (0,9) and (9,9) stay untouched.
		if(h<=2)
		{
			g.fillRect(x,y,w,h);
		}
		else
		{ 
			g.fillRect(x,y+1,w,h-2);
			g.fillRect(x+1,y,w-2,h);
		}
	}

	/**
	 * Type above 1 uses battleScene.menuSprite, so battleScene must be set. Types 1 and 3 shift
	 * the corner tiles by 8. FillType 1 is light, 2 tiles the back image, 3 leaves the area
	 * unfilled, and anything else is dark.
	 */
	public static final void drawPanel(Graphics g, int x, int y, int w, int h, byte type, byte fillType)
	{
		Image cover = null;
		
		int br = 0;
		Sprite sprite = type >1 ? battleScene.menuSprite : MainCanvas.menuFont;
		
		if (type == 1 || type == 3)
		{
			br = 8;
		}
		
		// fc carries either an RGB colour or a negative code to drawPanelFrame. Both RGB values
		// are positive, so they cannot clash with the codes.
		int fc = fillType == 1 ? 0x94773F : 0x664C1A;
		// -1 tiles the back image, -2 leaves the area unfilled
		if (fillType == 2)
		{
			fc = -1;
		}
		else if (fillType == 3)
		{
			fc = -2;
		}

		// noeast 0 means all four corner tiles are drawn. Afterwards the clip, which
		// drawPanelFrame left at the panel, is reset to the whole screen.
		drawPanelFrame(g, x , y , w , h , 0, fc, br, sprite);
		
		g.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
	}

	public static final void drawPanelFrame(Graphics g, int x, int y, int w, int h, int noeast, int flags, int offset, Sprite spr)
	{
		// Everything is clipped to the panel, which trims the last tiles and the two-pixel-larger
		// colour fill.
		g.setClip(x,y,w,h);
		
		// fill first
		if(flags != -2)
		{
			if(flags == -1)
			{
				// The static tileImage is tiled row by row from the panel's top-left corner until
				// the width and height are covered. For h 116 and 16-pixel tiles, rows start at 0,
				// 16 up to 112, eight in all. tileImage must be loaded first, or getHeight throws
				// NullPointerException.
				int imageHeight = tileImage.getHeight();
				int imageWidth = tileImage.getWidth();
				int k = 0;
				for (int i = 0; i < h; i += imageHeight)
				{
					int l = 0;
					for (int j = 0; j < w; j += imageWidth)
					{
						g.drawImage(tileImage, x + l * imageWidth, y + k * imageHeight, 0);
						l++;
					}
					k++;
				}
			}
			else
			{
				g.setColor(flags);
				g.fillRect(x ,y ,w + 2,h + 2);
			}
		}

		// Two-pixel border: a dark line at the panel edge and a lighter line one pixel inside.
		g.setColor(0x5C4A31);
		g.drawRect(x, y, w-1, h-1);
		
		g.setColor(0x8F6F3C);
		g.drawRect(x+1, y+1, w - 3, h - 3);

		//bevels
		
		if(noeast != 15)
		{
			int tw = spr.tileWidth;
			int th = spr.tileHeight;

			// corners; a set bit in noeast suppresses that corner
			boolean east = (noeast & 8) == 0;
			boolean west = (noeast & 4) == 0;
			boolean north = (noeast & 1) == 0;
			boolean south = (noeast & 2) == 0;
			
			int ex = x;
			int ey = y;
			int mx = w / tw - 2;
			
			if ((w % tw) != 0){ mx++;}
			
			if(!west) {mx++;}
                        
			if(!east) {mx++;}
			
			int my = h / th - 2;

			if((h % th) != 0) {my++;}

			if (!north) {my++;}
			
			if (!south){ my++;}


			if(west) {ex += tw;}
 
			if(north) {ey += th;}

			// Corner tiles are top-left 0, top-right 2, bottom-left 5 and bottom-right 7, each
			// plus offset, so offset 8 uses tiles 8, 10, 13 and 15. Each corner needs both of its
			// sides enabled.
			if(west)
                        { 
                            if(north)
                            {
					spr.drawTile(g, x, y, (byte)(0 + offset));
                            }
			}

			if(east)
                        {

					if(north)
						{
						 spr.drawTileWithMode(g, 2, x + w - tw, y, 0);
						 spr.drawTile(g, x + w - tw, y, (byte)(2 + offset));
 				}
			}

			if(west)
                        {
                                 				if(south)
                                					 spr.drawTile(g, x, y + h - th,  (byte)(5 + offset));
                                 			}

			if(east)
                        {
                                    if(south)
                                 			 spr.drawTile(g, x + w - tw, y + h - th,  (byte)(7 + offset));

			}
 		}
	}

	public static Vector wrapText(String text, int maxWidth, Font font)
	{
		// Every line keeps 20 pixels back, so a 126-pixel request leaves 106 pixels of text.
		maxWidth -= 20; 
		System.out.println(new StringBuffer().append("text ").append(text).toString());
		Vector v = new Vector();
		char c;
		int offset = 0;
		int width = 0;
		int next = 0;
		int len = text.length();
		
		StringBuffer sb = new StringBuffer();
		
		while (offset < len)
		{
			c = text.charAt(offset);
			
			// A newline ends the current line only if it holds text. Consecutive newlines
			// therefore give no blank entry, and a leading newline is dropped.
			if (c == '\n')
			{
				if(sb.length() != 0)
				{
					v.addElement(sb.toString()); 			
					sb = null;
					sb = new StringBuffer(); 
					width = 0;		
				}
			}
			
			else 
			{
				next = font.charWidth(c);
				// A character that would overflow starts the next line. At 12 pixels per character
				// and 106 available, eight fit (96 pixels), and the ninth would make 108, so it
				// opens a new line.
				if (width + next > maxWidth)
				{
					v.addElement(sb.toString());
		 
					sb = null;
					sb = new StringBuffer();
					sb.append(c);
					width = next;
				}
				
				else 
				{
					 sb.append(c);
					 width += next;
				}
			}
			
			++offset;
			
		}
		 // Text left after the last break becomes the final line; empty input gives an empty
		 // Vector.
		 if(sb.length() != 0)
		v.addElement(sb.toString());
		 
		return v;
	}

}
