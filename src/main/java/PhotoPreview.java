/*
 * Shows a camera snapshot scaled to fill the canvas, with a shadowed prompt drawn over it, and
 * lets the user post it with a title. FIRE opens a title form. Its OK command calls sendPhoto,
 * which builds the upload URL from the title and from PicQuick's static email and sysProps values.
 * sendPhoto then hands the image bytes to an UploadThread along with a "Sending..." form. The 0
 * key, and Back on the sending form, return to the camera canvas. titleField is created only in
 * keyPressed, so sendPhoto depends on the title form having been shown first.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class PhotoPreview extends Canvas implements Runnable, CommandListener{ 

	public VideoCanvas videoCanvas = null;
	private byte[] imageData;
	/**
	 * Canvas size is read once at construction; scaleImage scales every frame to these values.
	 */
	public int canvasHeight = getHeight();
	public int canvasWidth = getWidth();
	public Command backCommand = new Command("Back", Command.BACK, 1);
	public Command okCommand = new Command("OK", Command.OK, 0);
	public Form sendingForm = null;
	public TextField titleField = null;

	public PhotoPreview(byte[] imageData, VideoCanvas videoCanvas) {
		super();
		this.imageData = imageData;
		this.videoCanvas = videoCanvas;
	}
	
	public final void run() {}

	public final void commandAction(Command c, Displayable d) {
		System.out.println(c+" >> "+d);
		if(c == backCommand) {
			Display.getDisplay(videoCanvas.midlet).setCurrent(videoCanvas);
		} else if(c == okCommand) {
			sendPhoto();
		}
	}

	private void sendPhoto() {
		// The Hashtable key becomes both the multipart field name and the filename that
		// UploadThread writes.
		Hashtable parts = new Hashtable();
		parts.put("j2mepic", imageData);
		String user = "";
		String type = "postimage";
		String email = "";
		
		if(PicQuick.email != null) {
			email = UrlEncoder.encode(PicQuick.email);
			user = UrlEncoder.encode(PicQuick.email.substring(0, PicQuick.email.indexOf("-")));
		}
		String url = "http://snapvault.example:20005/apps/Snapvault2"+
				"?enc="+System.getProperty("microedition.encoding") +
				"&type="+type+
				"&name="+UrlEncoder.encode(titleField.getString())+
				"&via=PicQuick"+
				"&user="+user+
				"&picquick_email="+email+
				"&capture=made"+
				"&name="+
				"&desc=";
		
		// sysProps already starts each pair with '&', so it is appended to the query string as it
		// is.
		if(PicQuick.sysProps != null)
			url += PicQuick.sysProps;
		// Back on this form is handled by commandAction, which returns to the camera canvas while
		// the upload thread keeps running.
		sendingForm = new Form("Sending...");
		sendingForm.addCommand(backCommand);
		sendingForm.setCommandListener(this);
		UploadThread u = new UploadThread(url, parts,videoCanvas,imageData.length,sendingForm);
		u.start();
	}

	public final void keyPressed(int keyCode) {
		try {
			System.out.println("PRESSED "+keyCode);
			if(getGameAction(keyCode) == Canvas.FIRE) {
				Form f = new Form("Add Title");
				titleField = new TextField("Title", "", 100, TextField.ANY);
				f.append(titleField);
				f.addCommand(okCommand);
				f.setCommandListener(this);
				Display.getDisplay(videoCanvas.midlet).setCurrent(f);
			} else if (keyCode == Canvas.KEY_NUM0) {
				Display.getDisplay(videoCanvas.midlet).setCurrent(videoCanvas);
			}
		} catch (Throwable t) { t.printStackTrace(); }
	}
	/**
	 * The JPEG is decoded and rescaled on every repaint, because only the raw bytes are kept.
	 */
	public final void paint(Graphics g) {
		Image i = Image.createImage(imageData, 0, imageData.length);
		i = scaleImage(i);
		g.drawImage(i,0,0,Graphics.LEFT | Graphics.TOP);
		Font font=Font.getDefaultFont();
		g.setFont(font);
		
        // The prompt is drawn twice, first in white one pixel up and left, then in black, so it
        // stays readable over any photo.
        g.setColor((255<<16) + (255<<8) + (255));
		String s = "Post? Fire = OK, 0 = Back";
		int stringWidth = font.stringWidth(s);
		// Centres the text horizontally: with a width of 176 and a string 120 wide, x = 88 - 60 -
		// 1 = 27.
		g.drawString(s, getWidth() / 2 - stringWidth / 2-1, getHeight() / 2-1, Graphics.LEFT | Graphics.TOP);
		
        g.setColor(0);
		g.drawString(s, getWidth() / 2 - stringWidth / 2, getHeight() / 2, Graphics.LEFT | Graphics.TOP);

	}

	/**
	 * Nearest-neighbour scaling by drawing the whole source once per destination pixel, clipped to
	 * that single pixel.
	 */
	private Image scaleImage(Image img) {
		Image scaled = null;
		int srcWidth = img.getWidth();
		int srcHeight = img.getHeight();

		int dstWidth = canvasWidth;
		int dstHeight = canvasHeight;

		if(dstHeight == -1) {
			// With height -1 the aspect ratio is kept, e.g. a 320x240 source at width 176 gives
			// 176*240/320 = 132.
			dstHeight = dstWidth * srcHeight / srcWidth;
		}

		scaled = Image.createImage(dstWidth,dstHeight);
		Graphics g = scaled.getGraphics();
		for (int y=0; y<dstHeight; y++)
		{
		  for (int x=0; x<dstWidth; x++)
		  {
		     g.setClip(x, y, 1, 1);
		     // Offsetting the draw by dx puts source column x*srcWidth/dstWidth at x. For srcWidth
		     // 320, dstWidth 160 and x 10, source column 20 lands at x 10 with dx = -10.
		     int dx = x - (x * srcWidth / dstWidth);
		     int dy = y - (y * srcHeight / dstHeight);
		     g.drawImage(img, dx, dy, Graphics.LEFT | Graphics.TOP);
		  }
		}
		// Makes an immutable copy of the mutable buffer before returning it.
		scaled = Image.createImage(scaled);
		return scaled;
	}
}
