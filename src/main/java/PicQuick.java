/*
 * MIDlet entry point that owns the camera player, the start menu and the persisted settings. The
 * constructor fills the static sysProps and email values from the "sysprops" and "email" record
 * stores. The first time it runs, it builds the property query string from the sysprops.txt
 * resource and saves it. startApp opens the video capture player and wraps its VideoControl in a
 * VideoCanvas. It goes straight to the camera when an email is known and otherwise shows a menu.
 * commandAction drives the menu, the email entry form with its validation and storage, the About
 * screen and the sign-in page. PhotoPreview reads the two statics when it builds the upload URL.
 */
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PicQuick extends MIDlet implements CommandListener {

	public VideoCanvas videoCanvas;
	public Player player;
	public VideoControl videoControl;
	/**
	 * Query-string fragment of "&name=value" pairs, empty when no listed property exists.
	 */
	public static String sysProps = null;
	public static String email = null;
	public List menu = null;
	public Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public Command selectCommand = new Command("Select", Command.OK, 0);
	public Command setCommand = new Command("Set", Command.OK, 0);
	public Command backCommand = new Command("Back", Command.BACK, 0);
	public Command signInCommand = new Command("Sign-In", Command.OK, 2);
	public TextField emailField;
	
	public PicQuick() {
		// System Properties
		sysProps = loadSysProps();
		// A null result means no saved record, so the string is built from the resource and cached
		// for later launches.
		if(sysProps == null) {
			try { 
				// each line of sysprops.txt names a system property to report
				InputStreamReader isr = new InputStreamReader(getClass().getResourceAsStream("sysprops.txt"));
				int r;
				StringBuffer key = new StringBuffer();
				StringBuffer props = new StringBuffer();
				// The key is looked up after every appended character, so each prefix of a line
				// that names a property is reported too, not just the full line. A CR or LF starts
				// a new key, so CRLF endings and blank lines add nothing.
				while( (r = isr.read()) != -1) {
					char c = (char)r;
					if(c =='\r' || c =='\n') {
						key = new StringBuffer();
						continue;
					}
					key.append(c);
					
					String val = System.getProperty(key.toString());
					if(val != null) {
						props.append("&"+key.toString()+"="+UrlEncoder.encode(val));
					}
				}
				sysProps = props.toString();
				RecordStore rs = null;
				try {
					// A newly created store holds this as record 1, which is the record
					// loadSysProps reads.
					rs = RecordStore.openRecordStore("sysprops", true);
					byte[] a = sysProps.getBytes();
					rs.addRecord(a, 0, a.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
		        try {
		            // If opening failed, rs is null and the resulting exception is ignored here.
		            rs.closeRecordStore();
		        } catch (Exception e) {
		        }
		        try { isr.close(); } catch (Exception e2) {}
			} catch (Throwable t) {
				t.printStackTrace();
			}	 		
		}
		
		// email
		email = loadEmail();
	}
	
	/**
	 * when the Midlet is started, begin recording and go to the preview canvas.
	 */
	public void startApp() {
		try {
			// startApp can run again after a pause, so any earlier player is released before a new
			// capture player is opened.
			if(player != null)
				player.close();
			player = Manager.createPlayer( "capture://video");
			player.realize();
			player.start(); 
			
			videoControl = (VideoControl)player.getControl("VideoControl");
			videoCanvas = new VideoCanvas(this,videoControl);
			
			// When an email is already saved, menu is never built and stays null. VideoCanvas's 0
			// key then shuts the app down instead of showing the menu.
			if(email != null)
				showVideo();
			else {
				menu = new List("PicQuick",List.IMPLICIT,new String[]{ "Take Photo", "Add Email", "About PicQuick" }, null);
				menu.setSelectCommand(selectCommand);
				menu.addCommand(exitCommand);
				menu.setCommandListener(this);
				Display.getDisplay(this).setCurrent(menu);
			}
		} catch (Throwable t) {
			Form f = new Form("Error");
			f.append(new StringItem("Error", "I'm sorry there was an error. ["+t+"]"));
			f.addCommand(exitCommand);
			f.setCommandListener(this);
			Display.getDisplay(this).setCurrent(f);
		}
	}		
	public final void showVideo() throws Throwable {
		// go to camera preview canvas
		Display.getDisplay(this).setCurrent(videoCanvas);
	}

	
	public void commandAction(Command c, Displayable d) {
		try {
			if(c == exitCommand) {
				shutdown();
			}		
			else if(c==selectCommand) {
				if(menu.getSelectedIndex() == 0) {
					showVideo();
				} else if(menu.getSelectedIndex() == 1) {
					Form f = new Form("Enter Snapvault Email");
					f.append(new StringItem("","Enter the Snapvault email address you received when you logged in  (ie. Username-12345@snapvault.example). If you need to sign-up or you've forgotten, select \"Sign-In\""));
					emailField = new TextField("Email", "", 30, TextField.EMAILADDR);
					if(email != null)
						emailField.setString(email);
					f.append(emailField);
					f.addCommand(setCommand);
					f.addCommand(backCommand);
					f.addCommand(signInCommand);
					f.setCommandListener(this);
					Display.getDisplay(this).setCurrent(f);
				} else if(menu.getSelectedIndex() == 2) {
					Form f = new Form("About");
					f.append(new StringItem("What is PicQuick?","PicQuick is J2ME software that enables you to easily post pics to your Snapvault.example PicBlog. Press FIRE to take a photo, press 0 to go back."));
                    f.addCommand(backCommand);
					f.setCommandListener(this);
					Display.getDisplay(this).setCurrent(f);
				}
			}
			else if(c == setCommand) {
				email = emailField.getString();
				// An invalid entry is shown as an error on the current form, and email reverts to
				// the stored value, or to null if none is stored.
				if(email.indexOf("-") == -1 || email.indexOf("@snapvault.example") == -1) {
					Form f = (Form)Display.getDisplay(this).getCurrent();
					f.append(new StringItem("Error", email+" isn't a correct email. It needs to be like Username-56789@snapvault.example"));
					email = loadEmail();
					return;
				}				
				try {
					// Deleting the store first makes the new address record 1, the record
					// loadEmail reads on the next launch.
					RecordStore.deleteRecordStore("email");
				} catch (Throwable t) {}
				
				RecordStore rs = null;
				String result = email+" registered OK!";
				try {
					rs = RecordStore.openRecordStore("email", true);
					byte[] a = email.getBytes();
					rs.addRecord(a, 0, a.length);
				} catch (Exception e) {
					e.printStackTrace();
					result = "I'm sorry there was an error. ["+e+"]";
				}
		        try {
		            rs.closeRecordStore();
		        } catch (Exception e) {
		        }
				// The current screen is still the email form, so the result message appears under
				// the field.
				Form f = (Form)Display.getDisplay(this).getCurrent();
				f.append(new StringItem("Result", result));
			}
			else if(c==backCommand) {
				Display.getDisplay(this).setCurrent(menu);
			}
			else if(c==signInCommand) {
				try {
					platformRequest("http://snapvault.example/apps/Snapvault2?tw=1");
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Stops the camera before asking the application manager to end the MIDlet.
	 */
	public final void shutdown()  {
		if(player != null) {
			try {
				player.stop();
			} catch (Throwable t) {}
		}
		// tell midlet manager to shutdown
		destroyApp(false);		
	}
		
	public void pauseApp() {}
	public void destroyApp(boolean isConditional) {
		notifyDestroyed();
	}

	// persistence
	private static String loadEmail() {
		// Opening with create=false throws when the store does not exist, so a first run returns
		// null.
		try {
			RecordStore rs = RecordStore.openRecordStore("email", false);
			String s = new String(rs.getRecord(1));
	        try { rs.closeRecordStore(); } catch (Exception e2) {}
	        return s;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	/**
	 * Same pattern as loadEmail, for the cached property query string.
	 */
	private static String loadSysProps() {
		try {
			RecordStore rs = RecordStore.openRecordStore("sysprops", false);
			String s = new String(rs.getRecord(1));
	        try { rs.closeRecordStore(); } catch (Exception e2) {}
	        return s;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
}
