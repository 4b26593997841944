/*
 * An applet that turns one picture into a clickable menu of rectangular regions. init reads the
 * region geometry, target URLs, labels and frames from parameters. run, on its own thread, loads
 * the picture into an unchanging source pixel array and a destination array that backs a
 * MemoryImageSource, then loops. The mouse handlers set the shared flags and selectedBox, and each
 * loop pass picks its work from them: hovering cycles the colours inside the box under the
 * pointer, and a click scrolls and zooms toward the nearest box before opening its URL. paint
 * composes the frame, outline and label offscreen, then copies the result to the screen.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class EffectMenuTint extends Applet implements Runnable 
{
	/**
	 * run's loop continues only while the running thread is the one stored here, so clearing this
	 * field ends the loop at its next check.
	 */
	Thread thread=null;
	String fileName;
	Image image=null;
	Image offscreenImage=null;
	Graphics offscreenGraphics=null;

	/**
	 * These start as the applet size and are replaced by the loaded picture's size in run; all
	 * pixel indexing is row*width+column.
	 */
	int width,height;
	MediaTracker tracker=null;
	MemoryImageSource imageSource=null;
	
	int boxCount=1;
	int selectedBox=0;
	/**
	 * The box last tinted, so tintStep can restore its pixels once the pointer moves to another
	 * box.
	 */
	int previousBox=0;
	/**
	 * Zoom frames use i from 3 up to maxScale*2, and the magnification is i/2, so the default 3
	 * ends at 3x.
	 */
	int maxScale=3;
	int fontSize=10;
	
	boolean animating=false;
	boolean idle=true;
	boolean hovering=false;
	
	/**
	 * Box bounds are inclusive pixel coordinates, and boxCenterX and boxCenterY are their integer
	 * midpoints.
	 */
	int[] boxLeft;
	int[] boxRight;
	int[] boxTop;
	int[] boxBottom;
	int[] boxCenterX;
	int[] boxCenterY;
	
	int mouseX,mouseY;
	int offsetX;
	int offsetY;
	/**
	 * Each is -1 or 1: the sign of each scroll step during the click animation.
	 */
	int dirX;
	int dirY;
	int colorRed;
	int colorGreen;
	int colorBlue;
	
	int style;
	/**
	 * 0 draws nothing over the picture, 2 draws the label, 3 draws the outline and 4 draws both;
	 * mouseMove copies it from style.
	 */
	int highlightMode=0;
	
	String[] targetUrls;
	String[] targetLabels;
	String[] targetFrames;
	
	int frameDelay=100;
	/**
	 * sourcePixels keeps the picture as loaded; destPixels holds the frame currently shown and is
	 * rebuilt from sourcePixels.
	 */
	int[] sourcePixels;
	int[] destPixels;

	Font font;
	boolean loaded=false;
	boolean showCredit=false;

	/**
	 * Hue rotation angle in degrees; mouseExit resets it to 0, so each new hover starts from the
	 * true colours.
	 */
	private int angle = 0; 
	private int angleStep = 10;

	boolean registered=false;

	public final void init() {		
		super.init();
		width=size().width;
		height=size().height;
		
		checkRegistration();
		
		fileName         = getParameter("file");
		// Each numeric parameter must be present and decimal, or parseInt throws and init fails.
		frameDelay       = Integer.parseInt(getParameter("delay"));
		angleStep        = Integer.parseInt(getParameter("step"));
		style            = Integer.parseInt(getParameter("style"));
		
		// The colour parameter needs at least three space-separated integers, read as red, green
		// and blue.
		int[] n          = parseSpaceInts(getParameter("color"));
		colorRed         = n[0];
		colorGreen       = n[1];
		colorBlue        = n[2];
		
		fontSize         = Integer.parseInt(getParameter("fontsize"));
		font 					   = new Font("Helvetica", Font.BOLD, fontSize);
		
		maxScale   = Integer.parseInt(getParameter("maxscale"));
		
		boxCount=Integer.parseInt(getParameter("nboxes"));
		
		boxCenterX = new int[boxCount];
		boxCenterY = new int[boxCount];
		boxLeft   = new int[boxCount];
		boxTop    = new int[boxCount];
		boxRight  = new int[boxCount];
		boxBottom = new int[boxCount];
		targetLabels = new String[boxCount];
		targetUrls   = new String[boxCount];
		targetFrames = new String[boxCount];
		
		int i;
		for(i=0;i<boxCount;i++) {
			// Each parameter box0, box1 and so on reads as "left right top
			// bottom|url|label|frame". For example, "10 50 20 40|a.html|Home|_self" gives the
			// centre (30,30).
			String[] s  = splitPipe(getParameter("box"+i));
			n = parseSpaceInts(s[0]);
			boxLeft[i]   = n[0];
			boxRight[i]  = n[1];
			boxCenterX[i] = (boxLeft[i]+boxRight[i])/2;
			boxTop[i]    = n[2];
			boxBottom[i] = n[3];
			boxCenterY[i] = (boxTop[i]+boxBottom[i])/2;
			targetUrls[i] = s[1];
			targetLabels[i] = s[2];
			targetFrames[i] = s[3];
		}
	}
	
	public final void start() {
		// A new thread is created only when none exists; stop clears the field, so a later start
		// runs a fresh one.
		if (thread == null) {  //first time....
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * The animation thread is interrupted, and it ends at its next wait because thread is cleared.
	 * An interrupted load or click animation ends there; animating stays set, so the click runs
	 * again after start(). The images are released and loaded is cleared, so that start() runs a
	 * fresh thread that loads the picture again.
	 */
	public final void stop() {
		if ((thread != null) && (thread.isAlive())) 
			thread.interrupt();
			
		thread = null;
		loaded=false;
		image=null;
		offscreenImage=null;
		offscreenGraphics=null;
		System.gc();
	}
	
	private void restoreFrame() {
		//restore original image pixel data
		System.arraycopy(sourcePixels,0,destPixels,0,width*height);
	}
	
	private void scrollFrame( int dx, int dy ) {
		//shift image pixel data
		int x,y;
		// Each source pixel moves by (dx,dy) and wraps at the edges. Adding width before the
		// modulo keeps negative results in range: with width 100, x 1 and dx -3 give (-2+100)%100
		// = 98.
		for (y=0; y<height; y++) {
			for (x=0; x<width; x++) {
				int xx=x+dx;
				xx=(xx+width)%width;
				int yy=y+dy;
				yy=(yy+height)%height;
				destPixels[yy*width+xx]=sourcePixels[y*width+x];
			}
		}
		imageSource.newPixels();
	}
	
	private synchronized void tintStep() {
		// The pointer may have left the boxes since run() checked hovering, and the picture is
		// then restored already.
		if (hovering==false) return;
		int tSin, tCos;
		// Converts degrees to radians. Sine and cosine are then held as fixed-point values scaled
		// by 256, so at 90 degrees tSin is 256 and tCos is 0.
		double dt= 3.14159 * this.angle / 180.0; 
		
		tSin=(int)(256*Math.sin(dt));
		tCos=(int)(256*Math.cos(dt));
		
		// The old box is put back before the new one is tinted, so only one box shows altered
		// colours at a time.
		if (selectedBox != previousBox) {
			// restore original image data for previously selected box
			int x,y;
			for (y = boxTop[previousBox]; y <= boxBottom[previousBox]; y++) {
				for (x = boxLeft[previousBox]; x <= boxRight[previousBox]; x++) {
					destPixels[y*width+x]=sourcePixels[y*width+x];
				}
			}
			previousBox=selectedBox;
		}

		// tint colors			 
		int x,y;
		for (y = boxTop[selectedBox]; y <= boxBottom[selectedBox]; y++) {
			for (x = boxLeft[selectedBox]; x <= boxRight[selectedBox]; x++) {
			
				// convert to yuv
				int U = (70*redAt(y,x) - 59*greenAt(y,x) - 11*blueAt(y,x)) /100; 
				// U and W are the red and blue differences from the luma Y. For a grey pixel both
				// are 0, so rotation leaves greys unchanged.
				int W = ( -30*redAt(y,x)- 59*greenAt(y,x)+ 89*blueAt(y,x) )/100; 
				int Y = (30*redAt(y,x)+ 59*greenAt(y,x)+ 11*blueAt(y,x)) /100; 
	
				// rotate the colour difference components by the current angle
				int X=(tSin*W+tCos*U)/256;
				// At angle 0, tSin is 0 and tCos is 256, so X equals U and Z equals W, and the
				// pixel comes back as it was.
				int Z=(tCos*W-tSin*U)/256;
				
				//convert to rgb
				U = ( -51*X-19*Z) /100;
				// U now holds the green difference, rebuilt from the rotated red and blue
				// differences. Each channel is clamped to 0..255 because rotation can push sums
				// out of range, and the Color constructor in setPixelRgb takes only that range.
				int r,g,b;
				if( ( r = X + Y) < 0  )r  = 0;
				if( r > 0xff )r   = 0xff;
				if( ( g = U + Y) < 0  )g  = 0;
				if( g > 0xff )g   = 0xff;
				if( ( b = Z + Y) < 0  )b  = 0;
				if( b > 0xff )b   = 0xff;

				// repaint current frame data
				setPixelRgb(y,x,r,g,b); 
			}
		}
		// angle runs from -180 up to just past 180 degrees in steps of angleStep, then wraps back to
		// -180. For example, with a step of 10 it goes 170, 180, 190, then -180.
		angle += angleStep; 
		if(angle > 180) angle = -180; 
		imageSource.newPixels();
	}
	
	private void zoomFrame(int scale) {
		
		int cx=width/2;
		int cy=height/2;
		
		//scale image pixel data
		int x,y;
		int xx,yy;
		for (y=0; y<height; y++) {
			for (x=0; x<width; x++) {
				// Each output pixel samples the source at (x-cx)*2/scale from the box centre,
				// which magnifies by scale/2 around that centre. At scale 2 this equals the fully
				// scrolled frame, so the zoom in run picks up from where the scroll ends.
				xx=((x-cx)*2/scale+boxCenterX[selectedBox]+width)%width;
				yy=((y-cy)*2/scale+boxCenterY[selectedBox]+height)%height;
				destPixels[y*width+x]=sourcePixels[yy*width+xx];
			}
		}
		imageSource.newPixels();
	}
	
	public final void run() {
		if (loaded==false) {
			Graphics graphics;
			graphics=getGraphics();
			graphics.setColor(Color.white);
			graphics.fillRect(0,0,width,height);
			graphics.setColor(Color.black);
			graphics.drawString("Loading \""+fileName+"\"...",4,29);
	
			tracker=new MediaTracker(this);
			// The picture path is resolved against the document base.
			image=getImage(getDocumentBase(),fileName);
			tracker.addImage(image,0);
	
			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {return;}
			
			width=image.getWidth(this);
			height=image.getHeight(this);
			resize(width,height);
			
			// The arrays are sized from the picture, not the applet, after resize.
			sourcePixels=new int[height*width];
			destPixels=new int[height*width];
			grabPixels();
			// Fills sourcePixels first, then copies them into destPixels, which starts out as an
			// exact copy.
			restoreFrame();
	
			imageSource=new MemoryImageSource(width,height,destPixels,0,width);
			// setAnimated lets each later newPixels call push destPixels changes into the image
			// built from it.
			imageSource.setAnimated(true);
			image=createImage(imageSource);
			offscreenImage=createImage(width, height);
			offscreenGraphics=offscreenImage.getGraphics();
			
			loaded=true;
			repaint();
		}
		
	
		System.gc();
		int cycle=0;
		Graphics graphics=getGraphics();
		
		while (Thread.currentThread() == thread) {
			// Every thousand or so passes the loop asks for a garbage collection.
			if (cycle++>1000) {
				cycle=0;
				System.gc();
			}
			// Click animation. For example, with width 200 and a box centre x of 150, offsetX is
			// 50 and dirX is -1; fifty one-pixel steps bring the centre to x 100.
			if (animating==true) {
				restoreFrame();
				imageSource.newPixels();
				paint(graphics);
				
				try {
					Thread.sleep(frameDelay);
				} catch (InterruptedException e) {return;}
				
				int i;
				for (i=1; i<=offsetX; i++) {
					paint(graphics);
					try {
						Thread.sleep(frameDelay);
					} catch (InterruptedException e) {return;}
					// Each step scrolls the source by the total i, not by one more pixel from the
					// last frame.
					scrollFrame(dirX*i,0);
				}
				
				for (i=1; i<=offsetY; i++) {
					paint(graphics);
					try {
						Thread.sleep(frameDelay);
					} catch (InterruptedException e) {return;}
					// The horizontal shift stays at its full value while the vertical one grows.
					scrollFrame(dirX*offsetX,dirY*i);
				}
				
				for (i=3; i<maxScale*2+1; i++) {
					zoomFrame(i);
					paint(graphics);
					try {
						Thread.sleep(frameDelay);
					} catch (InterruptedException e) {return;}
				}
				
				// The flag is cleared before navigating, so the loop falls back to the idle
				// branches afterwards.
				animating=false;
				try {
					URL url=new URL(getDocumentBase(),targetUrls[selectedBox]);
					showStatus(targetUrls[selectedBox]);
					getAppletContext().showDocument(url,targetFrames[selectedBox]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (idle==true) {
				// The idle branch paints once after a restore, then clears idle so later passes
				// only sleep.
				paint(graphics);
				try {
					Thread.sleep(frameDelay);
				} catch (InterruptedException e) {}
				idle=false;
			} else if (showCredit && hovering) {
				tintStep();
				paint(graphics);
				try {
					Thread.sleep(frameDelay);
				} catch (InterruptedException e) {}
			} else {
				try {
					Thread.sleep(frameDelay*2);
				} catch (InterruptedException e) {}
			}
			
			Date d;	
			// When not registered, the loop asks the browser to show a notice page during the
			// first two seconds of every fifth minute. Since each pass sleeps about frameDelay,
			// this can fire more than once in that window.
			if( !registered && (d= new Date()).getMinutes() % 5 == 0 &&
				d.getSeconds () < 2 ){
				try {
					URL url=
					new URL(getDocumentBase(),
					"http://www.vendor.example/cgi-bin/unregistered.cgi?"
					+"p=EffectMenuTint");
					getAppletContext().showDocument(url);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}
	
	//Avoid flash by not drawing background between updates
	public final void update(Graphics graphics) {
		paint(graphics);
	}
	
	//Write graphics first to offscreen then to applet view
	public final void paint(Graphics graphics) {
		// Before loading finishes, the offscreen image and its graphics do not exist yet.
		if (loaded==false) return;

		if (image!=null) offscreenGraphics.drawImage(image,0,0,this);
		offscreenGraphics.setFont(font);
		
		if (highlightMode==3 || highlightMode==4) {
			//Highlight the bounding rectangle
			
			//white thick lines
			offscreenGraphics.setColor(Color.white);
			// Four white copies offset by one pixel each way, then the coloured rectangle on top,
			// give a coloured line with a white border.
			offscreenGraphics.drawRect(boxLeft[selectedBox]-1,
				boxTop[selectedBox],
				boxRight[selectedBox]-boxLeft[selectedBox],
				boxBottom[selectedBox]-boxTop[selectedBox]);
			offscreenGraphics.drawRect(boxLeft[selectedBox]+1,
				boxTop[selectedBox],
				boxRight[selectedBox]-boxLeft[selectedBox],
				boxBottom[selectedBox]-boxTop[selectedBox]);
			offscreenGraphics.drawRect(boxLeft[selectedBox],
				boxTop[selectedBox]-1,
				boxRight[selectedBox]-boxLeft[selectedBox],
				boxBottom[selectedBox]-boxTop[selectedBox]);
			offscreenGraphics.drawRect(boxLeft[selectedBox],
				boxTop[selectedBox]+1,
				boxRight[selectedBox]-boxLeft[selectedBox],
				boxBottom[selectedBox]-boxTop[selectedBox]);
				
			//thin line in the configured color
			offscreenGraphics.setColor(
				new Color(colorRed,colorGreen,colorBlue));
			offscreenGraphics.drawRect(boxLeft[selectedBox],
				boxTop[selectedBox],
				boxRight[selectedBox]-boxLeft[selectedBox],
				boxBottom[selectedBox]-boxTop[selectedBox]);
		}
		
		if (highlightMode==2 || highlightMode==4) {
			int stringWidth=offscreenGraphics.getFontMetrics().stringWidth(
				targetLabels[selectedBox]);
			int stringHeight=offscreenGraphics.getFontMetrics().getHeight();
			int descent=offscreenGraphics.getFontMetrics().getDescent();
			
			// x starts as the free horizontal space. With box 10..50 and a label 20 wide, x is 20
			// and the label starts at 20. If the label is 60 wide, it is centred on the box and
			// starts at 0.
			int x=boxRight[selectedBox]-boxLeft[selectedBox]-stringWidth;
			if (x>0) x=boxLeft[selectedBox]+(x/2);
			else {
				x=boxLeft[selectedBox]-(
					(stringWidth-boxRight[selectedBox]+boxLeft[selectedBox])/2
				);
			}
			
			int y=boxBottom[selectedBox]-boxTop[selectedBox]-stringHeight;
			// Centres the text vertically and places the baseline above the descent. For box
			// 20..60, height 14 and descent 3: y = 60-13-3 = 44.
			if (y>0) y=boxBottom[selectedBox]-(y/2)-descent;
			else {
				y=boxBottom[selectedBox]+(
					(stringHeight-boxBottom[selectedBox]+boxTop[selectedBox]
				)/2)-descent;
			}
			
			// White copies one pixel around the label outline it against the picture.
			offscreenGraphics.setColor(Color.white);
			offscreenGraphics.drawString(targetLabels[selectedBox],x-1,y);
			offscreenGraphics.drawString(targetLabels[selectedBox],x+1,y);
			offscreenGraphics.drawString(targetLabels[selectedBox],x,y-1);
			offscreenGraphics.drawString(targetLabels[selectedBox],x,y+1);
			offscreenGraphics.setColor(
				new Color(colorRed,colorGreen,colorBlue));
			offscreenGraphics.drawString(targetLabels[selectedBox],x,y);
		}
		
		if( !registered && showCredit ){
			//outlined credit text
			offscreenGraphics.
			setFont( new Font( "Helvetica", Font.BOLD, 11 ));
			String s ="EffectMenuTint (C) 2006";
			// The credit is right-aligned one pixel in from the bottom-right corner.
			int x=width-offscreenGraphics.getFontMetrics().
			stringWidth(s)-1;
			int y=height-1;
			offscreenGraphics.setColor(Color.blue);
			offscreenGraphics.drawString(s,x,y-1);
			offscreenGraphics.drawString(s,x,y+1);
			offscreenGraphics.drawString(s,x-1,y);
			offscreenGraphics.drawString(s,x+1,y);
			offscreenGraphics.setColor(Color.cyan);
			offscreenGraphics.drawString(s,x,y);
		}
		graphics.drawImage(offscreenImage,0,0,this);
	}
	
	final String[] splitPipe(String s) {
		// StringTokenizer skips empty fields, so "a||b" yields two tokens and shifts the later
		// fields.
		StringTokenizer st = new StringTokenizer(s, "|");
		String[] n=new String[st.countTokens()];
		int i;
		for(i=0;i<n.length;i++) { 
			n[i]=st.nextToken(); 
		} 
		return n; 
	}
	
	final int[] parseSpaceInts(String s) { 
		// Runs of spaces are treated as one separator; a non-numeric token makes parseInt throw.
		StringTokenizer st = new StringTokenizer(s, " "); 
		int[] n=new int[st.countTokens()];
		int i;
		for(i=0;i<n.length;i++) { 
			n[i]=Integer.parseInt(st.nextToken()); 
		} 
		return n; 
	}
	
	public final synchronized boolean mouseExit(Event e, int x, int y) {
		if( !registered ){
			showStatus("EffectMenuTint (C) vendor.example 2006");
		} else {
			showStatus("");
		}
		// Resets hover state and restores the picture. A click animation already inside run's
		// loops still finishes, because run reads animating only at the top of each pass.
		highlightMode=0;
		angle=0;

		if (loaded==true) {
			restoreFrame();
			imageSource.newPixels();
		}
		animating=false;
		idle=true;
		hovering=false;
		showCredit=false;
		repaint();

		return true;
	}
	
  	private String encodeRegCode( String regCode, String clu ){
		regCode=regCode.toUpperCase();
		String upperCla=clu.toUpperCase();
		String regStr="";
		int i=0;
		int j=0;
		int clu_ival=0;

		int max=upperCla.length();
		// For each code character, finds the smallest rix for which (rix + base-36 value of the
		// key character) mod 36 spells that character, and appends rix in base 36. The key
		// advances cyclically, for example key 'E' (14) and character 'F' give 1.
		while( i<regCode.length() ){
			char curClaChar=upperCla.charAt(j);
			if( curClaChar>='0'&&curClaChar<='9' ){
				clu_ival=curClaChar-'0' ;
			} else if(curClaChar>='A'&&curClaChar
			<='Z' ){
				clu_ival=curClaChar-'A'+10;
			}
			char curReChar=regCode.charAt(i);
			char curXChar=0;
			int rix=0;
			int act_ival=0;
			while( true ){
				act_ival=(rix+clu_ival)%36;
				if( act_ival < 10 ){
					curXChar=(char) ('0'+act_ival );
				} else {
					curXChar=(char) ('A'+act_ival-10 );
				}
				if( curReChar==curXChar ){
					if( rix < 10 ){
						regStr=regStr+""+rix;
					} else {
						regStr=regStr+((char)('A'+rix-10));
					}
					j=(j+1)%max;
					i++;
					break;
				}
				rix++;
			}
		}
		return regStr;
	}
	
	private int sumRegDigits( String domain, int max ){
		int tot=0; int digits=0;
		// Sums the base-36 values of the last max letters or digits, scanning from the end and
		// skipping other characters. For example, "AB.1" with max 2 gives 1+11 = 12.
		for( int i= domain.length()-1; i>=0; i-- ){
			if( domain.charAt(i) >= 'A' && domain.charAt(i) <= 'Z' ){
				tot+= domain.charAt(i)+10-'A';
				digits++;
			} else if(domain.charAt(i) >= '0' && domain.charAt(i) <= '9'){
				tot+= domain.charAt(i)-'0';
				digits++;
			}
			if( digits >= max ) break;
		}
		return tot;
	}
	
	private void checkRegistration(){
		String masterCode= "";
		String regCode= "";
		// The regcode parameter must be present, or trim throws.
		regCode=getParameter( "regcode" );
		regCode=regCode.trim();
		String fqDomainName="";
		fqDomainName=getDocumentBase().getHost();
		String upperFQDN=fqDomainName.toUpperCase();
		if( masterCode.length()>5 && masterCode.compareTo(regCode)==0 ){
			registered=true;
		} else if( sumRegDigits(upperFQDN, 12) == 230 ){
			registered=true;
		} else if( regCode.length()==20 ){
			regCode=encodeRegCode( regCode, "EffectMenuTint" );
			// The decoded code is split at fixed positions into fields of 2, 3, 2, 3, 6 and 4
			// characters. A field that decoded to letters makes the Integer constructor throw,
			// which ends init.
			int u1= new Integer(regCode.substring(0,2)).intValue();
			int u2= new Integer(regCode.substring(2,5)).intValue();
			int u3= new Integer(regCode.substring(5,7)).intValue();
			int u4= new Integer(regCode.substring(7,10)).intValue();
			int u5= new Integer(regCode.substring(10,16)).intValue();
			int u6= new Integer(regCode.substring(16,20)).intValue();
			int tot=0; 
			if( fqDomainName.length()>0 ){
				tot=sumRegDigits( upperFQDN, u1 );
			} else {
				u6=4444;
			}
			if( 959 == u4 && u6== ( (u4*tot) + 4444)%10000 ){ 
				registered=true; 
			} 
		}
		System.out.println("proginfo: " +upperFQDN+" "+regCode );
	}
	
	
	public final boolean mouseDown(Event e, int x, int y) {
		int distMin=100000;
		mouseX=x;
		mouseY=y;
		int i;
		// Picks the box whose centre is nearest by squared distance, so a click outside every box
		// still selects one.
		for (i=0; i<boxCount; i++) {
			int distX=boxCenterX[i]-mouseX;
			int distY=boxCenterY[i]-mouseY;
			int dist=distX*distX+distY*distY;
			if (dist<distMin) {
				distMin=dist;
				selectedBox=i;
			}
		}
		dirX=-1;
		dirY=-1;
		// The distance from the box centre to the picture centre becomes a step count and a
		// direction for the scroll in run.
		offsetX=boxCenterX[selectedBox]-width/2;
		offsetY=boxCenterY[selectedBox]-height/2;
		if (offsetX<0) {
			dirX=1;
			offsetX=-offsetX;
		}
		if (offsetY<0) {
			dirY=1;
			offsetY=-offsetY;
		}

		animating=true;
		idle=false;
		hovering=false;
		highlightMode=0;

		return true;
	}
	
	public final synchronized boolean mouseMove(Event e, int x, int y) {
		mouseX=x;
		mouseY=y;
		
		// The status shows the URL of the previous selection, because the search below has not run
		// yet.
		showStatus("("+x+","+y+")  "+targetUrls[selectedBox]);
		
		if (animating==false) {
			boolean found=false;
			int i;
			for (i=0; i<boxCount; i++) {
				// The first box containing the pointer wins where boxes overlap.
				if ((mouseX >= boxLeft[i]) &&
	  	  		(mouseX <= boxRight[i]) &&
  		  		(mouseY >= boxTop[i]) &&
  		  		(mouseY <= boxBottom[i])) {
  		  		selectedBox=i;
  		  		found=true;
  		  		break;
  		  	}
  			}
			
			if (found==true) {
				highlightMode=style;
				hovering=true;
			} else {
				highlightMode=0;
				if (loaded==true) {
					restoreFrame();
					imageSource.newPixels();
				}
				idle=true;
				hovering=false;
			}
		}

		// Any movement sets showCredit, which together with hovering enables run's tint branch.
		showCredit=true;
		repaint();
		return true;		 				
	}
  	    
	private void grabPixels() {
		PixelGrabber grabber=new PixelGrabber(
			image,0,0,width,height,sourcePixels,0,width);
		try {grabber.grabPixels();}
		catch (InterruptedException e) {}
	}
	
	//return the red component of the source pixel at the given row and column.
	public final int redAt(int row,int column) {
		return (sourcePixels[row*width+column] & 0x00FF0000)>>16;
	}
	
	//return the green component of the source pixel at the given row and column.
	public final int greenAt(int row,int column) {
		return (sourcePixels[row*width+column] & 0x0000FF00)>>8;
	}
	
	//return the blue component of the source pixel at the given row and column.
	public final int blueAt(int row,int column) {
		return  (sourcePixels[row*width+column] & 0x000000FF);
	}
	
	public final void setPixelRgb(int row,int column,int r,int g,int b) {
		Color c=new Color(r,g,b);
		// getRGB packs the channels with full alpha, which the image source then shows as opaque.
		destPixels[row*width+column]=c.getRGB();
	}
	
	public final Dimension preferredSize() {
		return new Dimension(width,height);
	}
}
