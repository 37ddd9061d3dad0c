/*
 * Drives a paged browser over a tree of Element panels that moves in two directions. setPosition
 * moves in depth at 1000 units per level, stepping one level at a time with stepForward or
 * stepBack. moveBy moves sideways among visible siblings, and both ignore changes under 30 units.
 * tick merges pointer deltas from applyDelta with automatic navigation toward currentPath, which
 * changeDirectory sets, and counts pending redraws that redrawIfNeeded turns into a frame. carry
 * and targetPos hold the sideways offset 0..999 inside the current panel, while pos, page and frac
 * hold the depth position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import survol.FM.FM;

// Browser over a tree of panels with paging.
// A level is 1000 position units long; position / 1000 is the page
// (depth) being browsed, and the remainder is the position within it.
// The perspective effect is made by slicing the screen width into
// sections whose widths follow the interpolated curve table.

// The index value is the depth of the panel currently browsed.

public class FileBrowser {

	/**
	 * Shared root element. It holds settings as attributes, and resetState makes it the starting
	 * panel.
	 */
	public static final Element store = new Element ();
	public boolean flipped = true;
	public int screenHeight;
	public int rangeLimit;
	public int screenWidth;
	public int minSpan;
	public int itemWidth;
	public int itemHeight;
	public int trackLength;
	/**
	 * Size of the folder icons, used in the image names built by addImage and to place the icon at
	 * the right edge, centred vertically.
	 */
	public static int cellWidth = 10;
	public static int cellHeight = 10;
	public ImageSprite[] images= new ImageSprite[2];

	public int sliceA; 
	public int sliceB; 
	public int sliceC;
	
	public int midA; 
	public int midB;
	public int lastPos;
	public int pos;
	public int frac;
	public int index;
	public int page;
	public Element panel;
	public int targetPos;
	public int carry;
	public int speedFactor;
	/**
	 * Eleven curve samples, one per 100 units of frac. Frac 0 maps to 500, and frac 999
	 * interpolates to 999.
	 */
	public static final int[] curveTable ={500,536,574,616,660,707,758 ,812 ,871 ,933 
			,1000};
	public int distSq;
	/**
	 * setPosition clamps positions above limit-550. resetLimit recomputes limit on each frame, and
	 * raiseLimit only ever increases it.
	 */
	public int limit = 99000;
	public int dx;
	public int dy;
	public int scale = 1;
	/**
	 * Pending redraw count. redrawIfNeeded draws only while it is positive and clears it after a
	 * frame has been drawn.
	 */
	public int redraws = 0;
	
	/**
	 * Backslash-separated target path for automatic browsing. null means no navigation is running,
	 * and it also selects the lower clamp in setPosition.
	 */
	public String currentPath= null;
	public int pathLen;
	/**
	 * Ticks left before stepBrowse gives up and returns home once navigation has ended; zero means
	 * no retry is pending.
	 */
	public int retries;

	
	public FileBrowser() {
		resetState();
	}

	private final void addImage (int index) {
		// Index 0 and index 1 give the prefix letters 'c' and 'h' of the two image names.
		char c= (char)('c'+index*5);
		images[index]= new ImageSprite("fake:"+c+"cur_"+cellWidth+"x"+cellHeight+".png", true);  
	}

	public final void loadImages () {
		addImage(0);addImage(1);
	}
	
	public final void initLayout () {
		// All sizes come from the page dimensions. For example, a screen 240 wide and 320 high
		// gives trackLength 320, itemWidth 24, itemHeight 22, rangeLimit 320000 and minSpan
		// 185000.
		screenHeight = HtmlPage.scrollRange;
		screenWidth = HtmlPage.viewWidth;
		trackLength = screenWidth*4/3;
		minSpan = 25000+500*screenHeight;  
		rangeLimit=1000*screenHeight;
		itemWidth=8+screenWidth/15;
		itemHeight=6+screenHeight/20;
		// Item steps grow by half when actions fire on press, so 24 becomes 36.
		if (SettingsLoader.actOnPress) {
			itemWidth=itemWidth*3/2;
			itemHeight=itemHeight*3/2;
		}

		// These two only fill in missing defaults, while the putSetting calls below always
		// overwrite.
		putIfAbsent("home",
				"<center><img src=\"fake:splash_96x82.png\" alt=\"Loading ..\"/></center>" +
				"<middle/>{=$DELAY=3000=}" 
		);
		
		putIfAbsent("fm", "http://fm.example/fm/");
		putSetting("inc", "http://www.portal.example/060290/");

		putSetting("platform", FM.msPlatform);
		putSetting("keys", FM.msKeys);
		putSetting("wide", String.valueOf(screenWidth));
		putSetting("high", String.valueOf(screenHeight));
		putSetting("sound", SoundPlayer.soundTypes);

		store.setProperty( "ref", "fake:home.xml" );
		FM.msFM.addCommands(Screen.canvas, 0);
	}

	public final void resetState () {
		synchronized(this) {
			Screen.actionPanel = panel = store;
			// Starts with page -1 and a centred sideways offset of 500, so the first accepted
			// setPosition steps forward out of store before it computes frac.
			frac = 969;  
			pos = frac;
			lastPos = frac;
			carry = targetPos = 500;
			index = 0;
			page = -1;
			}
	}

	public static void putSetting( String key, String value ) {
		store.setAttribute( key,value );
	}
	
	// intended use is putIfAbsent with one of the few Strings like "home";
	private static void putIfAbsent( String key, String value ) {
		if ( null== store.getAttribute( key) ) {
			putSetting( key,value );
		}

	}

	public final Element newPanel () {
		return new Element();
	}

	public final void setPanel(Element e) {
		// Skipping an unchanged panel avoids resetting the title. Any new panel must be non-null
		// and visible, otherwise check 210 fails.
		if (e==panel) return;
		UiUtil.requireTrue( e != null && e.isVisible(), 210 );
		panel=e;
		HtmlPage.setTitle(panel.getPropertyOrEmpty("panelimg"),
				panel.getPropertyOrEmpty("panelbg"));
	}

	private final void checkState () {
		// After depth stepping, the panel depth must equal index, the offset must lie in 0..999
		// and the panel must be visible.
		UiUtil.requireTrue( panel.depth == index, 201);    
		UiUtil.requireTrue(targetPos >= 0 && targetPos < 1000, 202 );
		UiUtil.requireTrue(panel.isVisible(), 203);   
	}
	
	private final void stepForward() {
		Element old = panel;
		// carry is multiplied by ensureChildren's result, and each whole 1000 then skips one more
		// visible child. For example, a result of 3 turns carry 500 into 1500, which enters the
		// second visible child with targetPos 500.
		carry *= old.ensureChildren(true);
		Element e= Element.nextMatching(old.firstChild, true);
		while ( carry >= 1000 ) {
			e = Element.nextMatching(
					e.nextSibling, true );
			carry -= 1000;
		}
		UiUtil.requireTrue( e != null, 204 );
		setPanel(e);
		targetPos = carry;
		index++;
		page++;
		}
	
	private final void stepBack() {
		Element old = panel;
		Element parent = old.parent;
		UiUtil.requireTrue( parent != null, 204 );
		// Reverses stepForward. For example, offset 500 in the child at index 1, with a parent
		// result of 3, gives (500+1000)/3 = 500.
		carry += 1000 * old.indexInParent( true );
		carry /= parent.ensureChildren(true);
		setPanel(parent);
		targetPos = carry;
		index--;
		page--;
	}

	/**
	 * Requires frac in 0..999 because seg+1 indexes the table. For example, frac 250 blends
	 * entries 2 and 3 as (50*574+50*616)/100 = 595.
	 */
	private final int interpolate() {
		int seg = frac/100;
		int rem = frac-seg*100;
		return  ( 
			(100-rem)*curveTable[seg] +
			   rem  *curveTable[seg+1] 
			) /100 ;
		}

	public final boolean setPosition(int newPos) {
		int hard=limit-550;
		// The upper clamp comes from limit. The lower clamp is 1350 without a navigation path and
		// 969 with one.
		if (newPos >hard) newPos=hard;
		if (currentPath==null) {
			if (newPos< 1350) newPos=1350;    
		} else {
			if (newPos< 969) newPos=969;
		}
		synchronized (this) {
			pos=newPos;
			// pos always takes the new value, but moves under 30 units from the last accepted
			// position change nothing else and return false.
			if (UiUtil.absValue(newPos-lastPos)<30) return false;
			lastPos=newPos;
			while ( page > newPos / 1000  ) {
				stepBack();
				}
			while ( page < newPos / 1000 ) {
				stepForward();
				}
			checkState();
		
			frac = newPos- 1000 * page;
			UiUtil.requireTrue( frac >= 0  &&  frac < 1000 , 205);
			// For example, with trackLength 320 and a curve value of 595, sliceA = 320*405/1000 =
			// 129 and sliceB = 320*703/1000 = 224.
			int ww=interpolate();
			int m= trackLength*(1000-ww)/1000;
			sliceA= m;
			int rim = trackLength*(1000-ww/2)/1000;
			sliceB=rim;
			int z= screenWidth-rim;
			int mz=-1;
			int m1=-1;
			sliceC=-1;
			// sliceC and midB stay -1 when the section left of sliceA or right of sliceB is too
			// narrow. The minimum is 32 when flipped and 20 otherwise.
			int minimalWidth= flipped? 32 : 20;
			if (m>minimalWidth) sliceC=m/2;
			m1=(sliceA+sliceB)/2;
			if (z>=minimalWidth) mz=(sliceB+screenWidth)/2;			
			midA=m1;
			midB=mz;
			return true;
		}
	}
	
	public final boolean moveBy (int dx) {
		synchronized (this) {
			carry += dx;
			// Each 1000 units wraps into the previous or next visible panel. At the first or last
			// panel, carry is pinned to 0 or 999 instead.
			while (carry < 0) {
				Element ne = panel.visibleBefore ();
				if (ne==null) {carry=0; continue;}
				setPanel(ne);
				carry+=1000;
			}
			while (carry >= 1000) {
				Element ne = panel.visibleAfter ();
				if (ne==null) {carry=999; continue;}
				setPanel(ne);
				carry-=1000;
			}
			// carry keeps even a small move, but targetPos, which drawing uses, only follows
			// changes of 30 or more.
			if (UiUtil.absValue( carry - targetPos )<30) return false;
			targetPos=carry;
			return true;
	    }  
	}
	

	private final boolean applyPointer (int ex,int ey) {
		// The incoming values are read before the fields are scaled. With scale 0 the motion
		// applies on this tick only, while scale 1 repeats it on every tick.
		dx *= scale;
		dy *= scale; 
		// speedFactor stays 0 until drawFrame sets it, so no pointer motion applies before the
		// first frame.
		if (0==speedFactor) return false;
		int xx = ex * ex;
		int yy = ey * ey;
		int d = distSq;
		distSq=xx+yy;
		if (0==distSq) {
			// A return to rest after movement asks for one more redraw.
			if (d>0) redraws++;
			return false;
		}
		// Dividing the cube by the squared length favours the dominant axis. For example, ex 24
		// and ey 22 give xd 13 and yd 10.
		int xd = (ex * xx) / distSq;
		int yd = (ey * yy) / distSq;
		int baseCoord = yd;
		int dim = xd;
		// When flipped, horizontal motion changes depth and vertical motion moves sideways;
		// otherwise it is the reverse.
		if (flipped) {
			baseCoord = xd;
			dim = yd;
		}
		boolean changed = false;
		if  (0 != baseCoord) {
			changed = setPosition (pos+7*baseCoord); 
		} 
		if (0 != dim) {
			if (moveBy (dim * 1200 * 1000 / speedFactor)) 
				changed = true; 
		}
		return changed;
	}

	private final void resetLimit () {
		int grace = 40;
		// Afterwards the hard maximum in setPosition, limit-550, equals lastPos-40, so further
		// forward depth needs raiseLimit.
		limit = lastPos+550- grace;
	}

	public final void raiseLimit (int nlimit) {
		if (limit < nlimit)
			limit = nlimit ;
	}

	private final boolean shouldAdvance () {
		// Right after resetLimit this test holds, because lastPos is greater than lastPos-10.
		// setPosition is then retried with the stored pos.
		boolean over = lastPos > (limit -550+30);
		return over && setPosition(pos);
	}
	
	public final int computeWidth (int count) {
		// Blends from 1000 at frac 0 toward count*1000 as frac nears 1000, then scales by
		// minGap/625 with a cap. For example, count 3 and frac 500 give m 2000.
		int m = 1000-frac+count*frac;
		int tw = m*Element.minGap /625;
		if (tw>2147483) tw=2147483; 
		return tw;
	}

	private final Object drawBar (int min, int max, int dx,int dx1, int[] color) {
		Graphics gg = Screen.canvas.current;
		if (color != null) {
			UiUtil.setColor(gg,color);
			// Bounds are in thousandths of a pixel. For example, min 2500 and max 9000 fill rows 3
			// to 7, a height of 5; without a color nothing is filled.
			min = (min + 1000) / 1000 - 1;
			if (++min < 0)
				min = 0;
			max = max / 1000;
			if (max > screenHeight)
				max = screenHeight;
			if (--max > min) 
			Draw.fillRect(Screen.canvas.current,  dx, min, dx1, max-min);
		}
		return gg;
	}

	public final void drawLeft (int min,
			int max, boolean left2, int[] color) {
		int dx= 0;
		int dx1 = left2 ?
				sliceA: screenWidth;
		drawBar  (min, max,dx, dx1 , color);
	}

	public final void drawRight (int min,
		int max, boolean arrow,
		int[] color) {
		int dx= sliceA;
		int dx1= screenWidth-sliceA;
		Object gg = drawBar  (min, max,dx, dx1 , color);
		if (arrow) {
			// The arrow is centred on the bar and is drawn only when it lies more than 4 pixels
			// from either edge.
			int y = (max + min + 1000) / 2000;
			if (y > 4 && y < screenHeight - 4) {
				UiUtil.setPaletteColor(gg,1);
				Draw.drawLine(gg, screenWidth - 1, y, screenWidth - 3,y - 4);
				Draw.drawLine(gg, screenWidth - 1, y, screenWidth - 3,y + 4);
			}
		}
	}

	public final void drawMiddle (int min, int max, int[] color) {
		int dx= sliceB;
		int dx1= screenWidth-sliceB;
		Object gg = drawBar  (min, max,dx, dx1 , color);
		// Underlines the bar's bottom row from sliceB to the right edge.
		int y = (max ) / 1000;
		if (screenHeight > y) {
			UiUtil.setPaletteColor(gg,1);
			Draw.drawLine(gg, sliceB, y, screenWidth - 1,y);
		}
	}
	
	public final void drawFolderIcon (Object gg) {
		int how= 0;
		// The second image marks a panel that has an action.
		if (getPanel().hasAction()) how++;
		Draw.drawImage ( gg,
			 images[how].getImage(),   screenWidth-cellWidth, (screenHeight-cellHeight)/2);
		
	}

	private final boolean drawFrame () {
		Element last = null; 
		Element e = panel;
		HtmlPage.statusText=null;
		// Returning false for a missing or parentless panel, or a null frame, leaves redraws
		// pending.
		if (e == null || e.parent==null) return false;
		UiUtil.requireTrue( e.isVisible(), 210);  
		Object gg = Screen.canvas.beginFrame();
		if (null==gg) return false;
		try {
			Draw.setDefaultFont(gg);
			UiUtil.setPaletteColor(gg,7);
			Draw.fillRect(gg, 0, 0, screenWidth, screenHeight);
			Element last2 = e;
			synchronized (this) {
				resetLimit ();
				last = e;
				// Lays out the current panel around targetPos, then earlier siblings while
				// animator.top stays positive and later ones while animator.bottom is below
				// rangeLimit. animateBetween then runs on the parents from the first laid-out
				// panel's parent to the last one's.
				e.animateOffset (screenHeight * 500, targetPos); 
				speedFactor = e.animator.extent ();
				int n;
				while ((n = e.animator.top) > 0) {
					e = e.visibleBefore();
					if (e == null)
						break;
					last = e;
					e.animateOffset (n, 1000);
				}
				boolean eMarg = e == null;
				n = 0;
				e = panel;  
				while ((n = e.animator.bottom) < rangeLimit) {
					e = e.visibleAfter();
					if (e == null)
						break;
					e.animateOffset (n, 0);
					last2 = e;
				}
				eMarg = (eMarg && e == null) &&  last2.animator.bottom - last.animator.top < minSpan; 
				e = last.parent  ;
				while (e != last2.parent && e != null) {
					e.animateBetween (last, null);
					last = null;
					e = e.visibleAfter();
				}
				if (!UiUtil.requireTrue (e != null, 212))
					throw new Exception("212");
				e.animateBetween (last, last2);
			}
		} catch (Throwable t) {
			t.printStackTrace ();
			Screen.reportError (t,213);
		}
		HtmlPage.statusText=this.panel.getAttribute("hint");
		Screen.canvas.endFrame();  
		return true;
	}



	public final void requestRedraw() {
		redraws++;
		
	}
	
	public final void resetToStart() {
		if (pos< 1350)  
			setPosition(1350);
		requestRedraw();
	}

	public final void tick() {
		// Pointer motion takes precedence and cancels path navigation, and stepBrowse runs only
		// when the pointer changed nothing.
		boolean changed = applyPointer(dx, dy);
		if (changed) currentPath=null;
		else changed = stepBrowse();
		// shouldAdvance is called on every tick, so its setPosition call always runs.
		if (shouldAdvance() || changed) 
			redraws++;
	}

	public final boolean redrawIfNeeded() {
		if (redraws > 0) {
			if (drawFrame()) {
				redraws = 0;
				return true;
			}  
		}
		return false;
	}

	public final void setDelta(int dx, int dy, int scale) {
		this.dx = dx;
		this.dy = dy;
		this.scale = scale;
	}

	public final void applyDelta(int w, int h, int repeat) {  
		 // Converts key steps into item-sized pixels. A repeat of -1 or more gives scale 0, a
		 // single move, and lower values keep repeating.
		 setDelta(itemWidth * w,
					itemHeight * h,
					repeat >=-1?0 : 1);
	}
	
	public final void launch() {
		UiUtil.requireTrue (panel != null, 211);
		Screen.setActionPanel(panel);
	}

	public final String getCommand() {
		launch();
		return Screen.script;
	}
	
	public final Element getPanel() {
		return panel;
	}

	private final boolean failOpen( boolean force ) {
		// Ends navigation: it logs 214 with the panel path unless forced, clears currentPath and
		// the key halo, and reports no change.
		if ( ! force ) {
			UiUtil.logError( 214, getPanel().getPath() );
		}
		currentPath=null;
		FM.keyHalo(0);
		return false;
	}

	private final boolean stepBrowse () {
		if (currentPath==null) {
			// Once navigation has ended, retries counts down one per tick and then returns home.
			if (retries>0) {
				retries--;
				if (retries>0) return false;
				Screen.returnToHome();
				return failOpen( true );
			}
			return false;
		}
		dy=dx=0;
		synchronized (this) {
			Element cur= getPanel();
			String name = cur.getPath();
			// Adding a backslash to both sides matches whole components, so a\bc is not inside
			// a\b. When off the path, it backs out 125 depth units.
			if ( ! (currentPath+"\\").startsWith(name+"\\")) {
				FM.keyHalo(512);
				if (setPosition(pos-125)) return true;  
				return failOpen( false );
			}
			int len = name.length();
			if (len==pathLen) {
				 // At the target depth it goes deeper 125 at a time. It stops once frac reaches
				 // 300 and the panel either has no visible children or frac is at least 874.
				 if (frac>=300 && (cur.countVisible()<=0 || frac>=874)) {  
					 currentPath=null;
					if ( retries>0 ) {  
						FM.keyHalo(4*512);  
						return false;
					}
					 return failOpen( true );  
				}
				return setPosition(pos+125);
			} else {
				int ix = UiUtil.indexOfFrom(currentPath, "\\", len+1);
				if (ix<0) ix=pathLen;
				String sub= currentPath.substring(len+1,ix);
				int tx = cur.indexOfChildNamed(sub);
				// An index of -1 waits for a later tick, while lower values fail with 208.
				if ( tx<0 ) {
					if (tx<-1) {
						UiUtil.logError( 208, sub );
						return failOpen( false );
					}  
					return false;
				}
				// Aims at the centre of the child's slot: child 1 of 4 visible gives 375. Within
				// 10 units it goes deeper; otherwise it moves sideways by at most 150 per tick.
				int ty = (500+tx*1000)/cur.countVisible();
				ty=ty-carry;
				if (ty>=-10 && ty<=10) {
					FM.keyHalo(1280);   
					return setPosition(pos+125);
				} 
				if (ty>150) ty=150;  
				if (ty< -150) ty=-150;
				FM.keyHalo (ty<0 ? 256 : 3*512);
				return moveBy(ty);
			} 
		}
	}
	
	// Paths starting with ".." are resolved relative to the current panel.
	public  final void changeDirectory (String path, boolean retry) {      
		// Each leading ..\ drops one trailing component from the current path. A bare .. drops one
		// more only when its separator lies past index 3, and any other rest is appended.
		boolean relative= 0==UiUtil.indexOfFrom(path, "..", 0);
		if (relative) {
			currentPath=getPanel().getPath();
			while (path.startsWith("..\\")) {
				currentPath= currentPath.substring( 0 ,
						UiUtil.lastIndexOfChar(currentPath, '\\') );
				path= path.substring( 3,
						path.length() );
			}
			if (path.equals("..")) {
				int j =UiUtil.lastIndexOfChar(currentPath,'\\');  
				if (3<j) currentPath= currentPath.substring( 0 ,  j );
			} else currentPath = currentPath+"\\"+path;
		} else currentPath=path;
		pathLen=currentPath.length();
		retries = retry? 4 : 0; 
		// When the browser is shown, tick continues the navigation. Otherwise up to five rounds of
		// stepBrowse run now, with retries cut from 4 to 1.
		if  (Screen.isBrowserShown()) return;
		retries /=3;  
		for (int n=0; n<5; n++) {
			if (currentPath==null && retries<=0) break;
			while (stepBrowse()){
			}
		}
		requestRedraw();
	}
	
}
