/*
 * Draws the game's front-end menus on a full-screen canvas and responds to their keys: a language
 * picker, a sound prompt, the main menu, a settings list, scrolling help and credits, and a start
 * screen. The constructor reads the player name and flags from the shared Jeep and SaveStore
 * singletons, loads the current language's text file into labels, and builds the background and a
 * translucent panel. paint picks what to draw from boolean screen flags checked in a fixed order.
 * keyPressed moves row indices, swaps those flags, writes settings to SaveStore and calls Jeep to
 * start a race or exit.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * No single state value says which screen is live. Jeep's menuVisible selects the language or
 * sound prompt; otherwise mainMenuActive, optionsOpen, detailsOpen, helpOpen and creditsOpen
 * decide, and the handlers clear one flag as they set the next.
 */
public final class MenuCanvas extends Canvas{
	Image backgroundImage;
	Image logoImage;
	int[] shadowPixels;//translucent panel behind the menu box

	String[] creditsItems;//wrapped lines of the credits text
	String[] closingItems;//wrapped lines of the closing credits line
	String[] helpItems;//wrapped lines of the help text

	/**
	 * Added to the y of the panel, its shadow and every row. Only paint changes it: it lowers it
	 * by 10 while drawing the language list and then adds the 10 back.
	 */
	int scrollOffset;

	boolean needsTextWrap = true;//help and credits text is wrapped again on the next paint
	boolean extraToggle;
	boolean canToggleOption;
	boolean transitionPending;
	boolean creditsOpen;
	boolean helpOpen;
	boolean mainMenuActive;
	boolean optionsOpen;
	boolean detailsOpen;
	boolean inputLocked;
	boolean showStartMenu;

	InputStream textStream;
	byte [] textBytes;
	StringBuffer textBuffer;

	/**
	 * Replaced in the constructor by the characters in savedData slots 29 to 31, and rebuilt from
	 * nameChars each time a letter changes.
	 */
	String playerName = "nnm";

	char [] nameChars = new char[3];
	StringBuffer nameBuffer;
	boolean editingName;
	/**
	 * Settings row, 0 to 4 with wraparound. Select on 0 resets saved data, 1 and 2 flip sound and
	 * vibration, 3 changes language on left/right and flips extraToggle on select, and 4 opens
	 * credits.
	 */
	int detailIndex;
	/**
	 * Letter being edited in nameChars; the left and right keys keep it between 0 and 2.
	 */
	int nameCursor;
	int optionToggle;
	int difficultyIndex;
	/**
	 * Scroll position in 12-pixel rows. Down stops at 30. Select on the help page also reads it to
	 * choose a track.
	 */
	int creditsScroll;
	/**
	 * Scroll position in 12-pixel rows; down stops at 55.
	 */
	int helpScroll;
	/**
	 * Row on the sound prompt, flipped between 0 and 1. Confirming 0 turns sound on.
	 */
	int soundChoice;
	int mainMenuIndex;
	int returnTarget;
	/**
	 * 0 or 1, used as labels[6+soundIndex]. When it becomes 1 the left/right toggle also sets
	 * soundOn and starts music.
	 */
	int soundIndex;

	boolean introMode;
	/**
	 * Once select stores a difficulty this is cleared, so later selects move on to the next stage.
	 */
	boolean canChangeDifficulty=true;
	boolean languageScreen;

	/**
	 * Local choice on the language screen, 0 to 5 with wraparound; it is copied into Jeep's
	 * languageIndex only on select.
	 */
	int languageIndex;
	int optionsIndex;

	/**
	 * Loading fills entries 0 to 124 at most, so entries 125 and up stay null.
	 */
	String [] labels=new String[150];//lines of the current language file


	/**
	 * Builds the menu for whichever state Jeep reports: after a finished race the option toggle is
	 * enabled, and after a load the start screen is shown. Each one-shot Jeep flag is cleared here
	 * once read.
	 */
	public MenuCanvas(){

		this.setFullScreenMode(true);
		canToggleOption=Jeep.getInstance().raceOver;
		languageScreen = true;
		// The name is stored one character per byte, so only character codes up to 255 survive the
		// round trip.
		nameChars[0]=(char) SaveStore.getInstance().savedData[29];
		nameChars[1]=(char) SaveStore.getInstance().savedData[30];
		nameChars[2]=(char) SaveStore.getInstance().savedData[31];
		playerName=new String(nameChars);

		// Input stays locked while resources load and is unlocked just after.
		inputLocked=true;
		introMode=true;

		if (Jeep.getInstance().raceOver) {
			canToggleOption = true;
			Jeep.getInstance().raceOver = false;
		}

		// A failed load is only printed, so the canvas still opens with whatever labels and images
		// were set.
		try{
			initResources();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		introMode=true;
		Jeep.getInstance().crashed = false;
		inputLocked=false;
		mainMenuActive=true;

		if (Jeep.getInstance().loaded) {
			showStartMenu=true;
			Jeep.getInstance().loaded = false;
		}
	}

	/**
	 * Re-reads the text file for Jeep's current language into labels, for the left/right language
	 * row and the language screen. It does the same split as initResources, without touching
	 * images.
	 */
	private void loadText() throws Exception{
		int start,cntline,end;
		try{
			textStream=getClass().getResourceAsStream("/text"+
	  		(Jeep.getInstance()).languageCodes[(Jeep.getInstance()).languageIndex]+".txt");
			// The whole file is read with one read call into an array sized by available(). A
			// missing resource makes getResourceAsStream return null, and the resulting exception
			// is caught below.
			textBytes=new byte[textStream.available()];
			textStream.read(textBytes);
			textStream.close();
			textBuffer = new StringBuffer(new String(textBytes,"UTF-8"));

			//split into lines; the first character of the file and the last character of each line are skipped
			cntline=0;
			start=1;
			// Entry 0 gets a one-character value as a placeholder; the loop overwrites it with the
			// first line.
			labels[cntline]=""+textBuffer.charAt(start);

			// Clears entries 1 to 124 so lines from a longer, earlier language file do not linger.
			for(int h=1;h<125;h++){
				labels[h]="";
			}
			while(start != textBuffer.length() && (cntline!=125)){

				end=start;
				// Stops at the line break or at the last character of the buffer.
				while (textBuffer.charAt(end)!='\n' && end != textBuffer.length()-1){
					end++;
				}

				// Worked example for the buffer "xPlay\r\nQuit\r\n": start 1, end 6, length 4
				// gives "Play"; then start 7, end 12 gives "Quit"; start becomes 13, which equals
				// the length, so the loop stops. An empty "\r\n" line gives "".
				char[] str=new char[end-start-1];
				(textBuffer).getChars(start,end-1,str,0);
				labels[cntline]=new String(str);
				cntline++;
				start=end+1;//skip the line break
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Clears the game-over flag, loads the language text, and builds the background image and
	 * shadow pixels used by paint.
	 */
	private void initResources() throws Exception{
		int start, end,cntline;
		// After a game over the menu opens straight on the main menu.
		if(Jeep.getInstance().gameOver){
			inputLocked=false;
			mainMenuActive=true;
			Jeep.getInstance().gameOver=false;
		}

		try{
			// Same line split as loadText, because labels must be filled before the first paint.
			textStream=getClass().getResourceAsStream("/text"+
	  		(Jeep.getInstance()).languageCodes[(Jeep.getInstance()).languageIndex]+".txt");
			textBytes=new byte[textStream.available()];
			textStream.read(textBytes);
			textStream.close();
			textBuffer = new StringBuffer(new String(textBytes,"UTF-8"));

			//split into lines; the first character of the file and the last character of each line are skipped
			cntline=0;
			start=1;
			labels[cntline]=""+textBuffer.charAt(start);

			for(int h=1;h<125;h++){
				labels[h]="";
			}
			while(start != textBuffer.length() && (cntline!=125)){

				end=start;
				while (textBuffer.charAt(end)!='\n' && end != textBuffer.length()-1){
					end++;
				}

				char[] str=new char[end-start-1];
				(textBuffer).getChars(start,end-1,str,0);
				labels[cntline]=new String(str);
				cntline++;
				start=end+1;//skip the line break
			}

			backgroundImage=Image.createImage("/res/menu_pic.png");
			// The shadow is 190 by 110, the same size paint passes to drawRGB.
			Image shadowImg=Image.createImage(190,110);
			Graphics shadowGfx=shadowImg.getGraphics();
			shadowGfx.setColor(0,0,0);
			shadowGfx.fillRoundRect(0,0,shadowImg.getWidth()-0,shadowImg.getHeight()- 0,20,20);
			shadowPixels=new int[shadowImg.getWidth()*shadowImg.getHeight()];
			shadowImg.getRGB(shadowPixels,0,shadowImg.getWidth(),0,0,shadowImg.getWidth(),shadowImg.getHeight());
			int px=0;
			// Overwrites every pixel, including the rounded rectangle drawn above. drawRGB with
			// processAlpha true therefore paints a uniform translucent rectangle with alpha 0x99.
			while(px < shadowImg.getWidth()*shadowImg.getHeight()){
				shadowPixels[px]=0x99000000;//semi-transparent black
				px++;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


/**
 * Example: "a b c" gives "a b" and "c". The inner ++k consumes the second word of each pair, and
 * an odd word count leaves the last word alone on its line.
 */
private String[] wrapText(final String input){//puts two words on each line
	int k=0;
	String [] wordArr=splitWords(input);
	Vector lineVector=new Vector(1);
	for(k=0;k < wordArr.length;k++){
		if(k == wordArr.length-1)
		{
			lineVector.addElement(wordArr[k]);
		}
		else
		{
			lineVector.addElement(
		   wordArr[k].concat(" ").concat(wordArr[++k]));
		}}
	lineVector.trimToSize();
	String [] lineStorage = new String [lineVector.size()];
	lineVector.copyInto(lineStorage);
	return lineStorage;
}

	/**
	 * Splits on single spaces, without the spaces. Example: "ab cd" finds a space at index 2,
	 * giving "ab", then runs to the end for "cd". Two spaces in a row give an empty word, and a
	 * one-character string gives no words at all.
	 */
	private static String[] splitWords(final String str){
		StringBuffer strBuffer=new StringBuffer(str);
		Vector wordVector;int e,p,len;
		char[] wordChars;
		wordVector=new Vector();
		wordChars=null;
		len=strBuffer.length();e=1;p=0;
		// Assumes a non-empty input; an empty string makes charAt throw. The last word runs to the
		// end of the text.
		while(e<len){
			while(strBuffer.charAt(e)!=' ' && e!=strBuffer.length()-1)e++;
			// The last word has no space after it, so end is moved one past it to include its last
			// character.
			if(strBuffer.charAt(e)!=' ')e++;
				wordChars=new char[e-p];
				strBuffer.getChars(p,e,wordChars,0);
				wordVector.addElement(new String(wordChars));
			e++;
			p=e;
		}
		wordVector.trimToSize();
		String [] split = new String [wordVector.size()];
		wordVector.copyInto(split);
		return split;
	}

	/**
	 * Layers are drawn back to front: background, soft-key frames, shadow, then the panel border
	 * and the active screen inside a translation of (32,30). Inside the translation, rows start at
	 * y 65 plus scrollOffset.
	 */
	protected final void paint(Graphics graph){
		int i=0;
		graph.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);

		int cH;
			cH=this.getHeight();
			//left soft key frame
			graph.setColor(0,0,0);
			graph.fillRoundRect(2,cH-24-8,82,29,18,8);
			graph.setColor(100,100,100);
			graph.drawRoundRect(2,cH-24-8,82,29,18,8);
			graph.setColor(230,230,230);
			graph.drawRoundRect(3,cH-23-8,80,27,18,8);

			//right soft key frame
			graph.setColor(0,0,0);
			graph.fillRoundRect(getWidth()-2-60-6-10-6,cH-24-8,82,29,18,8);
			graph.setColor(100,100,100);
			graph.drawRoundRect(getWidth()-2-60-6-10-6,cH-24-8,82,29,18,8);
			graph.setColor(230,230,230);
			graph.drawRoundRect(getWidth()-1-60-6-10-6,cH-23-8,80,27,18,8);
			graph.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				graph.setColor(255,255,255);
				graph.drawString(this.labels[22],43,cH-6-4, Graphics.BOTTOM| Graphics.HCENTER);
				graph.drawString(this.labels[23],getWidth()-31-3-5-3,cH-6-4, Graphics.BOTTOM| Graphics.HCENTER);
				graph.setColor(0,0,0);
				// The shadow is drawn before the translation, so its x of 28 sits 3 pixels right
				// of the border at -7+32, giving an offset shadow.
				graph.drawRGB(shadowPixels,0,190,28,59+scrollOffset+30,190,110,true);//shadow
			graph.translate(32,30);
				graph.setColor(130,130,130);
				graph.drawRoundRect(-7,59+scrollOffset-1,194,112,20,20);
				graph.setColor(230,230,230);
				graph.drawRoundRect(-5,61+scrollOffset-1,190,108,20,20);

			if(showStartMenu){
				graph.setColor(100,100,100);
				graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				graph.setColor(255,255,255);
				graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// savedData[8] picks which three start lines are shown. Select uses the same test
				// to choose between loading and car select.
				if(SaveStore.getInstance().savedData[8] == 0){
					graph.drawString(this.labels[16],35,65+scrollOffset,Graphics.TOP|Graphics.LEFT);
					graph.drawString(this.labels[17],35,77+scrollOffset,Graphics.TOP|Graphics.LEFT);
					graph.drawString(this.labels[18],35,89+scrollOffset,Graphics.TOP|Graphics.LEFT);
				}
				else{
					graph.drawString(this.labels[40],35,65+scrollOffset,Graphics.TOP|Graphics.LEFT);
					graph.drawString(this.labels[41],35,77+scrollOffset,Graphics.TOP|Graphics.LEFT);
					graph.drawString(this.labels[42],35,89+scrollOffset,Graphics.TOP|Graphics.LEFT);
				}
			}
			else{
				if((Jeep.getInstance()).menuVisible){
					if(languageScreen){
						graph.setColor(255,255,255);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
						graph.drawString("Language",3,39,Graphics.TOP|Graphics.LEFT);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_SMALL));
						// Example with scrollOffset 0 and languageIndex 2: the highlight is at
						// 80-10+24-2 = 92, which matches "Polish" at 102-10 = 92.
						scrollOffset-=10;
						graph.setColor(130,130,130);
						graph.fillRect(2,80+scrollOffset+(12*languageIndex)-2,175,12	);
						graph.setColor(255,255,255);
						graph.drawString("English",58,78+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString("Russian",58,90+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString("Polish",58,102+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString("Deutsch",58,114+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString("Spanish",58,126+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString("Czech",58,138+scrollOffset,Graphics.TOP|Graphics.LEFT);
						scrollOffset+=10;
					}
					else{
						graph.setColor(255,0,0);
						graph.setColor(130,130,130);
						// Row 0 is the question, so the highlight skips it: soundChoice 0 lands at
						// 84 behind labels[6] at 85, and 1 lands at 104 behind labels[7] at 105.
						graph.fillRect(2,64+scrollOffset+(20*(soundChoice+1)),175,20);
						graph.setColor(255,255,255);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
						graph.drawString("Sound enable?",51,65+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString(labels[6],51,85+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString(labels[7],51,105+scrollOffset,Graphics.TOP|Graphics.LEFT);

					}

				}
				else if(mainMenuActive){
					graph.setColor(230,230,230);
					graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					graph.drawString(labels[8],3,39,Graphics.TOP|Graphics.LEFT);
					graph.setColor(255,0,0);
					graph.setColor(130,130,130);
					// Five rows 20 pixels apart from 65, so mainMenuIndex 0 to 4 highlights y 64
					// to 144.
					graph.fillRect(2,64+scrollOffset+(20*mainMenuIndex),175,20);
					graph.setColor(255,255,255);
					graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					// savedData[10] chooses the first row's text; selecting career mode sets it to
					// 0.
					if(SaveStore.getInstance().savedData[10] == 1){
						graph.drawString(this.labels[0],51,65+scrollOffset,Graphics.TOP|Graphics.LEFT);
					}else{
						graph.drawString(labels[12],51,65+scrollOffset,Graphics.TOP|Graphics.LEFT);
					}

					graph.drawString(labels[1],51,85+scrollOffset,Graphics.TOP|Graphics.LEFT);
					graph.drawString(labels[2],51,105+scrollOffset,Graphics.TOP|Graphics.LEFT);
					graph.drawString(labels[3],51,125+scrollOffset,Graphics.TOP|Graphics.LEFT);
					graph.drawString(labels[4],51,145+scrollOffset,Graphics.TOP|Graphics.LEFT);
					graph.setColor(255,255,255);
				}
				else{
					if(optionsOpen&&introMode){
						graph.setColor(230,230,230);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_LARGE));
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
						graph.drawString(labels[0],4,39,Graphics.TOP|Graphics.LEFT);
						graph.drawImage(logoImage,15,81,Graphics.TOP|Graphics.LEFT);
						graph.setColor(255,255,255);
						graph.drawString(labels[0],64,88,Graphics.TOP|Graphics.LEFT);

						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_SMALL));
						graph.drawString(labels[26],72,106,Graphics.TOP|Graphics.LEFT);
						graph.drawString(labels[27],72,120,Graphics.TOP|Graphics.LEFT);
						graph.drawString(labels[28],72,134,Graphics.TOP|Graphics.LEFT);
						if(Jeep.getInstance().languageIndex==3){
							graph.drawString(labels[32],72,148,Graphics.TOP|Graphics.LEFT);
						}

						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					}
					if(detailsOpen){
					graph.setColor(100,100,100);
					graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_LARGE));
						graph.setColor(255,0,0);
						graph.setColor(130,130,130);
						// 74-9 puts the highlight at 65+20*detailIndex, aligned with the five rows
						// drawn below.
						graph.fillRect(2,74+(20*detailIndex)-9+scrollOffset,175,20);
						graph.setColor(255,255,255);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
						graph.drawString(labels[15],31,65+scrollOffset,Graphics.TOP|Graphics.LEFT);
						// labels 6 and 7 are the two on/off words, so soundIndex and vibrationIndex
						// must stay 0 or 1 here.
						graph.drawString(labels[29]+": "+labels[6+soundIndex]	,33,85+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString(labels[30]+": "+labels[6+(Jeep.getInstance()).vibrationIndex]	,33,105+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString(labels[5],33,125+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.drawString(labels[10]	,33,145+scrollOffset,Graphics.TOP|Graphics.LEFT);
						graph.setColor(255,0,0);

						graph.setColor(255,255,255);}
					if(helpOpen){
						graph.setColor(100,100,100);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
						graph.setColor(255,255,255);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_SMALL));
						// Wrapping is done once per opening; select sets the flag again so fresh
						// text is wrapped.
						if(needsTextWrap) {
							helpItems=wrapText(labels[70]);
							needsTextWrap = false;
						}
						//only lines inside the visible box are drawn
						for(i=0;i < helpItems.length+1		;i++){
							// Row i is at 65+12*(i-helpScroll) and is drawn only when that is
							// between 65 and 149, so eight rows show. Row 0 is the title
							// labels[69]; row i≥1 uses helpItems[i-1]. Example: helpScroll 2 shows
							// rows 2 to 9.
							if(i < 1 && 74+i*12-9-12*helpScroll >= 65 && 74+i*12-9-12*helpScroll <= 149){
								graph.drawString(labels[69],28,74+i*12-9-12*helpScroll+scrollOffset,Graphics.TOP|Graphics.LEFT);
							}
							if(i >= 1 && 74+i*12-9-12*helpScroll >= 65 && 74+i*12-9-12*helpScroll <= 149){
								graph.drawString(helpItems[i-1],28,74+i*12-9-12*helpScroll+scrollOffset,Graphics.TOP|Graphics.LEFT);
							}

						}}
					if(creditsOpen){
						graph.setColor(100,100,100);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_LARGE));
						graph.setColor(255,255,255);
						graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_SMALL));
						if(needsTextWrap) {
							creditsItems=wrapText(labels[64]);
							closingItems=wrapText(labels[67]);
							needsTextWrap = false;
						}
						// Credits layout: creditsItems, then labels 65 and 66, then closingItems; the
						// index checks below pick which source each row uses.
						for(i=0;i < creditsItems.length+2+closingItems.length;i++){
							// The same eight-row window as help, with creditsScroll as the offset.
							if(i < creditsItems.length && 74+i*12-9-12*creditsScroll >= 65 && 74+i*12-9-12*creditsScroll <= 149){
								graph.drawString(creditsItems[i],28,74+i*12-9-12*creditsScroll+scrollOffset,Graphics.TOP|Graphics.LEFT);
							}
							if(i==creditsItems.length && 74+i*12-9-12*creditsScroll >= 65 && 74+i*12-9-12*creditsScroll <= 149){
								graph.drawString(labels[65],28,74+i*12-9-12*creditsScroll+scrollOffset,Graphics.TOP|Graphics.LEFT);
							}
							if(i==creditsItems.length+1 && 74+i*12-9-12*creditsScroll >= 65 && 74+i*12-9-12*creditsScroll <= 149){
								graph.drawString(labels[66],28,74+i*12-9-12*creditsScroll+scrollOffset,Graphics.TOP|Graphics.LEFT);
							}
							if(i > creditsItems.length+1 && 74+i*12-9-12*creditsScroll >= 65 && 74+i*12-9-12*creditsScroll <= 149){
								graph.drawString(closingItems[i-(creditsItems.length)-2],28,74+i*12-9-12*creditsScroll+scrollOffset,Graphics.TOP|Graphics.LEFT);
							}

						}}}}
			// Undoes the translation so the next paint starts from an untranslated origin.
			graph.translate(-32,-30);
			graph.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD|Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			graph.setColor(255,255,255);
			graph.setColor(255,0,0);
			graph.setColor(0,0,0);
	}

public final void keyPressed(int keyCode){
	//right key
	if((keyCode==-62||keyCode==Canvas.KEY_NUM6||keyCode==-4) && !inputLocked && !transitionPending && !mainMenuActive)
	{
		// Right key: moves the name cursor, or flips a settings row. The guard blocks it while
		// input is locked, a transition is pending or the main menu is showing.
		if(optionsOpen && !introMode && nameCursor < 2)
		{
			nameCursor ++;
		}
		if(detailsOpen)
		{
			if (detailIndex == 1)
			{
				// Right and left run the same flip for sound and vibration, so either key toggles
				// them.
				if(soundIndex==0)
				{
					soundIndex=1;
					(Jeep.getInstance()).soundOn=true;
					(Jeep.getInstance()).startMusic();
				}
				else
				{
					soundIndex=0;
					(Jeep.getInstance()).soundOn = false;
					(Jeep.getInstance()).stopMusic();
				}
		    }
			if(detailIndex==2)
			{
				if(Jeep.getInstance().vibrationIndex==0)
				{
					Jeep.getInstance().vibrationIndex=1;
				}
				else
				{
					Jeep.getInstance().vibrationIndex=0;
				}
			}
			if(detailIndex==3)
			{
				// Language stops at 5 rather than wrapping, but is still saved and reloaded on
				// each press.
				if(Jeep.getInstance().languageIndex<5)
				{
					Jeep.getInstance().languageIndex++;
				}
				SaveStore.getInstance().savedData[13]=(byte)Jeep.getInstance().languageIndex;
				SaveStore.getInstance().save();

				try
				{
					loadText();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		    }
		}
	}

	//down key
	if(keyCode==-60||keyCode==Canvas.KEY_NUM8||keyCode==-2)
	{
		// Unlike right and left, down and up are not blocked by inputLocked or transitionPending.
		if(Jeep.getInstance().menuVisible)
		{
			if(languageScreen)
			{
				if(languageIndex<5)
				{
					languageIndex++;
				}
				else
				{
					languageIndex=0;
				}
			}
			else
			{
				// Two rows, so moving down or up just flips between them.
				if(soundChoice==0)
				{
					soundChoice++;
			    }
				else
				{
					soundChoice--;
				}
			}
		}
		else if(!Jeep.getInstance().menuVisible)
		{
			if(mainMenuActive)
			{
				if(mainMenuIndex<4)
				{
					mainMenuIndex++;
				}
				else
				{
					mainMenuIndex=0;
				}
			}
			else
			{

				// The submenu checks below are independent ifs, and the handler relies on the
				// flags to leave just the open screen to react.
				if(optionsOpen&&introMode)
				{
					if(optionsIndex<1)
					{
						optionsIndex++;
					}
					else
					{
						optionsIndex=0;
					}
				}
                if(detailsOpen)
                {
					if(detailIndex<4)
					{
						detailIndex++;
					}
					else
					{
						detailIndex=0;
					}
				}
                if(helpOpen)
                {
					if(helpScroll<55)
					{
						helpScroll++;
					}
                }
                if(creditsOpen)
                {
                	if(creditsScroll<30)
                	{
                		creditsScroll++;
                	}
                }
			}
		}
	}

	//up key
	if(keyCode==-59 || keyCode==Canvas.KEY_NUM2||keyCode==-1){
		// Up key: mirrors down, with wraparound to the last row.
		if(Jeep.getInstance().menuVisible)
		{
			if(languageScreen)
			{
				if(languageIndex>0)
				{
					languageIndex--;
				}
				else
				{
					languageIndex=5;
				}
			}
			else
			{
				if(soundChoice==0)
				{
					soundChoice++;
			    }
				else
				{
					soundChoice--;
				}
			}
		}
		else if(!Jeep.getInstance().menuVisible)
		{

			if(mainMenuActive)
			{

				if(mainMenuIndex>0){
					mainMenuIndex--;
				}
				else
				{
					mainMenuIndex=4;
				}
			}
			else
			{
				if(optionsOpen)
				{
					if(introMode)
					{
						if(optionsIndex>0)
						{
							optionsIndex--;
						}
						else
						{
							optionsIndex=1;
						}
					}
					else
					{
						if(canChangeDifficulty)
						{
							if(difficultyIndex>0)
							{
								difficultyIndex--;
							}
							else
							{
								// Wraps to the count stored in savedData[26] minus one, which
								// select writes as 1 to 3.
								difficultyIndex=SaveStore.getInstance().savedData[26]-1;
							}
						}
						if(editingName)
						{
							// The name is copied back out of playerName, which must hold at least
							// three characters for getChars.
							nameBuffer = new StringBuffer (playerName);
							nameBuffer.getChars(0,3,nameChars,0);
								// Letters only move down and stop at 'a'.
								if (nameChars[nameCursor] > 'a') nameChars[nameCursor]--;
							playerName=new String(nameChars);
						}
						if(canToggleOption)
						{
							if(optionToggle==0)
							{
								optionToggle=1;
							}
							else
							{
								optionToggle=0;
							}
						}
					}
				}

				if(detailsOpen)
				{
					if(detailIndex>0)
					{
						detailIndex--;
					}
					else
					{
						detailIndex=4;
					}
				}
                if(helpOpen)
                {
                	if(creditsScroll>0)
                	{
                		creditsScroll--;
                	}
                	if(helpScroll>0)
                	{
                		helpScroll--;
                	}
                }
                if(creditsOpen)
                {
                	if(creditsScroll>0)
                	{
                		creditsScroll--;
                	}
                }
			}
		}
	}

	//left key
	if((keyCode==-61||keyCode==Canvas.KEY_NUM4||keyCode==-3) && !inputLocked && !transitionPending && !mainMenuActive)
	{
		// Left key: the mirror of the right key, with language decreasing and stopping at 0.
		if(optionsOpen && !introMode && nameCursor > 0)
		{
			nameCursor --;
		}
		if(detailsOpen)
		{
			if (detailIndex == 1)
			{
				if(soundIndex==0)
				{
					soundIndex=1;
					(Jeep.getInstance()).soundOn=true;
					(Jeep.getInstance()).startMusic();
				}
				else
				{
					soundIndex=0;
					(Jeep.getInstance()).soundOn = false;
					(Jeep.getInstance()).stopMusic();
				}
		    }
			if(detailIndex==2)
			{
				if(Jeep.getInstance().vibrationIndex==0)
				{
					Jeep.getInstance().vibrationIndex=1;
				}
				else
				{
					Jeep.getInstance().vibrationIndex=0;
				}
			}
			if(detailIndex==3)
			{
				if(Jeep.getInstance().languageIndex>0)
				{
					Jeep.getInstance().languageIndex--;
				}
				SaveStore.getInstance().savedData[13]=(byte)Jeep.getInstance().languageIndex;
				SaveStore.getInstance().save();

				try
				{
					loadText();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		    }
		}
	}

	//select key
	if(keyCode==-26 || keyCode==Canvas.KEY_NUM5 || keyCode==-5 || keyCode==-7){
		// Any select marks help and credits text for rewrapping on the next paint.
		needsTextWrap = true;
		// The branches form one else-if chain, so a single press acts on only the first screen
		// that matches, in this order.
		if (showStartMenu){
			if (SaveStore.getInstance().savedData[8] == 0) {
				(Jeep.getInstance()).showLoading();
			} else {
				(Jeep.getInstance()).showCarSelect();
			}
		}
		else if (Jeep.getInstance().menuVisible) {
			// Confirming a language stores it in savedData[13], clears savedData[12], saves,
			// leaves the language screen, and reloads labels in the new language.
			if(languageScreen)
			{
				if(languageIndex<7)
				{
					Jeep.getInstance().languageIndex=(languageIndex);
				}
				SaveStore.getInstance().savedData[13]=(byte)languageIndex;
				SaveStore.getInstance().savedData[12]=0;
				SaveStore.getInstance().save();
				languageScreen=false;

				try{
					loadText();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}
			else
			{
				Jeep.getInstance().menuVisible = false;
				// Row 0 turns sound on. soundIndex is set to 1 so the settings row agrees with the
				// music now playing.
				if(soundChoice==0)
				{
					Jeep.getInstance().soundOn = true;
					(Jeep.getInstance()).startMusic();
					soundIndex=1;
				}
				else
				{
					Jeep.getInstance().soundOn = false;
				}
			}
		} else if(transitionPending){
			// Confirming a pending transition returns to the main menu. Music restarts if sound is
			// on, and is forced on when returnTarget is 0.
			transitionPending = false;
			mainMenuActive=true;
			if(returnTarget==0 )
			{
				(Jeep.getInstance()).soundOn=true;

			}
			if(Jeep.getInstance().soundOn)
			{
				(Jeep.getInstance()).startMusic();
			}
		}
		else if(mainMenuActive)
		{
			// Rows 0 and 1 start a race: career mode goes through car select, and a quick race
			// loads with car 1. Rows 2 and 3 open settings or help, and row 4 exits.
			Jeep.getInstance().menuVisible = false;
			if (mainMenuIndex == 0) {
			    SaveStore.getInstance().savedData[10] = 0;
			    introMode = false;
				optionsOpen = false;
				(Jeep.getInstance()).careerMode = true;
				(Jeep.getInstance()).showCarSelect();
			    }
			if (mainMenuIndex == 1) {
				(Jeep.getInstance()).careerMode = false;
				introMode = false;
				optionsOpen = false;
				 (Jeep.getInstance()).careerMode = false;
				 (Jeep.getInstance()).quickRace = true;
				 (Jeep.getInstance()).carIndex = 1;
				 (Jeep.getInstance()).showLoading();
			}
			if (mainMenuIndex == 2) {
				detailsOpen = true;
			}
			if (mainMenuIndex == 3) {
				helpOpen = true;
			}
			if (mainMenuIndex == 4) {
				Jeep.exitApp();
			}
			// Cleared even when a race starts, so the next select is handled by the submenu
			// branch.
			mainMenuActive = false;
		}else{
				if (optionsOpen && !introMode) {
					// Each select finishes one stage in turn: the name edit, then the option
					// toggle, then the difficulty, and only then goes to car select.
					if(editingName){
						editingName=false;
						SaveStore.getInstance().savedData[29] = (byte)nameChars[0];
						SaveStore.getInstance().savedData[30] = (byte)nameChars[1];
						SaveStore.getInstance().savedData[31] = (byte)nameChars[2];
					}else if(canToggleOption){
					canToggleOption = false;
				}else if(canChangeDifficulty){
					canChangeDifficulty = false;
					// Difficulty rows 0 to 2 are stored as 1 to 3.
					if(difficultyIndex==0){
						SaveStore.getInstance().savedData[26]=1;
					}
					if(difficultyIndex==1){
						SaveStore.getInstance().savedData[26]=2;
					}
					if(difficultyIndex==2){
						SaveStore.getInstance().savedData[26]=3;
					}
				}else{
					(Jeep.getInstance()).showCarSelect();
			    }
			}
			if (detailsOpen) {
				// Reset copies defaults over every saved entry from index 2 onward, then restores
				// the current language and track number before saving.
				if (detailIndex == 0) {
					//restore saved data from the defaults, keeping the first two entries
					for (int i = 2; i < SaveStore.getInstance().savedData.length; i++) {
						SaveStore.getInstance().savedData[i] = (byte)SaveStore.getInstance().defaults[i];
					}
					Jeep.getInstance().trackNumber = SaveStore.getInstance().savedData[8];
					SaveStore.getInstance().savedData[12]=0;
					SaveStore.getInstance().savedData[13]=(byte)Jeep.getInstance().languageIndex;
					SaveStore.getInstance().save();
				}
				if (detailIndex == 3) {
					if(extraToggle){
						extraToggle=false;
					}else{
						extraToggle=true;
					}
				}
				// Every row except 4 returns to the main menu after its action; row 4 swaps the
				// settings list for credits. Select does nothing while credits are open, since no
				// branch checks creditsOpen.
				if(detailIndex==4){
					creditsOpen=true;
					detailsOpen=false;
				}else{
					detailsOpen = false;
					mainMenuActive = true;
				}

			}

			if (helpOpen) {
				helpOpen = false;
				mainMenuActive = true;
				// Leaving help also picks a track from creditsScroll: 0 to 8 give tracks 1, 2, 3
				// in a repeating cycle, and hasPlayer is true only for 3 to 5. Larger values leave
				// both unchanged.
				if (creditsScroll == 0) {
					Jeep.getInstance().trackNumber = 1;
					Jeep.getInstance().hasPlayer = false;
				}
				if (creditsScroll == 1) {
					Jeep.getInstance().trackNumber = 2;
					Jeep.getInstance().hasPlayer = false;
				}
				if (creditsScroll == 2) {
					Jeep.getInstance().trackNumber = 3;
					Jeep.getInstance().hasPlayer = false;
				}
				if (creditsScroll == 3) {
					Jeep.getInstance().trackNumber = 1;
					Jeep.getInstance().hasPlayer = true;
				}
				if (creditsScroll == 4) {
					Jeep.getInstance().trackNumber = 2;
					Jeep.getInstance().hasPlayer = true;
				}
				if (creditsScroll == 5) {
					Jeep.getInstance().trackNumber = 3;
					Jeep.getInstance().hasPlayer = true;
				}
				if (creditsScroll == 6) {
					Jeep.getInstance().trackNumber = 1;
					Jeep.getInstance().hasPlayer = false;
				}
				if (creditsScroll == 7) {
					Jeep.getInstance().trackNumber = 2;
					Jeep.getInstance().hasPlayer = false;
				}
				if (creditsScroll == 8) {
					Jeep.getInstance().trackNumber = 3;
					Jeep.getInstance().hasPlayer = false;
				}
			}
		}
	}

	//back key
	if (keyCode == -6) {

		// Back key: closes the current screen but does nothing while input is locked, a transition
		// is pending or the main menu is showing.
		needsTextWrap = false;
		if (inputLocked == true) {
			return;
		}

		if (transitionPending) {
			return;
		}
		if(mainMenuActive){
			return;
		}
		if(optionsOpen&&introMode){
			optionsOpen=false;
			mainMenuActive=true;
		}
		if (detailsOpen) {
			if(detailIndex==0||detailIndex==1||detailIndex==2){

				// On settings rows 0 to 2, soundIndex picks Jeep's won and effectsOn: 0 gives both
				// true, 1 keeps won true but turns effects off, and 2 turns both off.
				if(soundIndex==0){
					 Jeep.getInstance().won=true;
					 Jeep.getInstance().effectsOn = true;
				}
				if(soundIndex==1){
					 Jeep.getInstance().won=true;
					 Jeep.getInstance().effectsOn = false;
				}
				if(soundIndex==2){
					  Jeep.getInstance().won=false;
					  Jeep.getInstance().effectsOn = false;
				}
			}
			detailsOpen = false;
			mainMenuActive = true;
		}
		if(helpOpen){
			helpOpen=false;
			mainMenuActive = true;
		}
		// Checked last, so the detailsOpen it sets is not closed again by the settings branch
		// above in the same press.
		if(creditsOpen){
			creditsOpen = false;
			detailsOpen=true;
		}
	}
}

	public final void keyReleased(int keyCode){
	}

}
