/*
 * Camera viewfinder shown as a Canvas, with the video drawn directly by the VideoControl inside a
 * 2-pixel border, or full screen if the size can't be set. FIRE takes a snapshot and opens a
 * PhotoPreview of it. The 0 key returns to the MIDlet's menu, or ends the app when no menu was
 * built.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class VideoCanvas extends Canvas {

	public VideoControl videoControl;
	public PicQuick midlet;
	public int canvasWidth = getWidth();
	public int canvasHeight = getHeight();
	public PhotoPreview preview;
	private Display display;
		
	public VideoCanvas(PicQuick midlet, VideoControl videoControl) {
		super();
		this.midlet = midlet;
		this.videoControl = videoControl;
		display = Display.getDisplay(midlet);
		// Direct video mode has to be set before location and size can be changed.
		videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
		try {
			videoControl.setDisplayLocation(2, 2);
			// A 2-pixel inset on every side takes 4 from each dimension.
			videoControl.setDisplaySize(canvasWidth-4, canvasHeight-4);
		} catch (MediaException e) {
			try {
				videoControl.setDisplayFullScreen(true);
			} catch (MediaException e1) {
			}
		}
		videoControl.setVisible(true);
	}
		
	/**
	 * Nothing is painted, because the video control draws its frames straight onto the canvas.
	 */
	public final void paint (Graphics g) {} 
	
	public final void keyPressed(int keyCode) {
		// get a snapshot
		if(getGameAction(keyCode) == Canvas.FIRE) {
			try {
				// Passing null asks for the device's default snapshot format.
				byte[] imageData = videoControl.getSnapshot(null);
				preview = new PhotoPreview(imageData, this);
				Thread t = new Thread(preview);
				t.start();
				display.setCurrent(preview);
			} catch (Throwable e) {
				e.printStackTrace();
				// After the alert is dismissed, the display returns to this canvas.
				display.setCurrent(new Alert("Error", "I'm sorry there was an error. ["+e+"]", null, AlertType.ERROR), this);
			}
		} else if(keyCode == Canvas.KEY_NUM0) {
			// menu is null when a saved email skipped the start menu.
			if(midlet.menu != null)
				Display.getDisplay(midlet).setCurrent(midlet.menu);
			else
				midlet.shutdown();
		}
	}
}
