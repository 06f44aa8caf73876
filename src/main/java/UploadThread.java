/*
 * Background upload that sends every byte[] entry of parts as a file field in a
 * multipart/form-data POST, while a 0-100 gauge on the supplied form tracks progress. After the
 * closing boundary it reads the whole response as text and renders it into the same form. Plain
 * text runs become strings, and each <a href="...">text</a> becomes a hyperlink item whose URL is
 * appended to links. The hyperlink items and links are filled in the same order. commandAction
 * relies on that order to map a selected item back to its URL and open it through the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class UploadThread extends Thread 
  implements ItemCommandListener {

  public String url = null;
  private static Random random = new Random();
  /**
   * The delimiter is built from three base-36 random longs, which makes a clash with the image
   * bytes unlikely.
   */
  public String boundary = "---------------------------"+randomToken()+randomToken()+randomToken();
  public InputStream input = null;
  public Hashtable parts = null;
  /**
   * The per-part limit is 10 MiB (10 * 1024 * 1024 bytes).
   */
  public long maxSize = 10485760L;
  public Form form = null;
  public VideoCanvas videoCanvas = null;
  public OutputStream output = null;
  public Command gotoCommand = new Command("Goto", Command.OK, 1);
  public Vector links = new Vector();
  
  public UploadThread(String url, Hashtable parts, VideoCanvas videoCanvas, int length, Form form) {
    this.url = url;
    this.parts = parts;
    this.videoCanvas = videoCanvas;
    this.form = form;
  }
  public final void run() {
    HttpConnection conn = null;
    try {
      Gauge progressBar = new Gauge(null, false, 100, 0);
      form.append(progressBar);
      Display.getDisplay(videoCanvas.midlet).setCurrent(form);
      System.out.println("posting to "+url);
      conn = (HttpConnection) Connector.open(url);
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("Connection", "close");
      conn.setRequestProperty("User-Agent", "PicQuick v1");
      
      output = conn.openOutputStream();
  	  // Entries that are not byte[] are skipped. An oversized part stops the loop, but the closing
  	  // boundary is still written after it.
  	  for	(Enumeration e = parts.keys(); e.hasMoreElements();) {
  		  String key = (String)e.nextElement();
  		  Object o = parts.get(key);
  		  if(!(o instanceof byte[]))
  			  continue;
  		  byte[] bytes = (byte[])o;
  		  if(bytes.length > maxSize) {
  	  		  System.out.println("TOO BIG!");
  			  break;
  		  }
  		  
  		  String type = "image/jpeg";
  		  
	      output.write("--".getBytes());
	      output.write(boundary.getBytes());
	      output.write("\r\n".getBytes());
	      // The key doubles as the filename, e.g. "j2mepic" from PhotoPreview.
	      output.write(("Content-Disposition: form-data; name=\""+key+"\"; filename=\""+key+"\"\r\n").getBytes());
	      output.write("Content-Type: ".getBytes());
	      output.write((type+"\r\n\r\n").getBytes());
	
	      byte buf[] = new byte[8192];
	      int read = 0;
	      long done = 0;
	      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
	      while ((read = in.read(buf,0,buf.length)) != -1) {
	    	  output.write(buf, 0, read);
		      done += read;
		      // Progress is done as a share of the part length, e.g. 16384 of 32768 bytes gives
		      // 50.
		      progressBar.setValue((int)(((double)done / bytes.length)*100));
		      output.flush();
	      }
	      output.write("\r\n".getBytes());
	      in.close();
	      
  	  }
  	  // The closing delimiter is "--" + boundary + "--", which ends the multipart body.
  	  output.write("--".getBytes());
      output.write(boundary.getBytes());
      output.write("--\r\n".getBytes());
      output.flush();
      System.out.println("fin");
	  // Opening the input stream completes the request and waits for the server's reply.
	  input = conn.openInputStream();

	  byte[] data = new byte[1024];
      int read = 0;
      StringBuffer out = new StringBuffer();
	  while ((read = input.read(data, 0, data.length)) != -1) {
    	  String s = new String(data, 0, read);
		  out.append(s);
	  }      
	  
	  String response = out.toString();
	  boolean started = false;
	  StringBuffer buffer = new StringBuffer();
	  StringBuffer tag = new StringBuffer();
	  String lastLink = null;

	  // A small tag scanner: characters between '<' and '>' collect in tag, and the rest collect
	  // in buffer as visible text.
	  for(int i = 0; i < response.length(); i++)
	  {
		  char c = response.charAt(i);
		  if(c=='<') {
			  started = true;
			  // inside <a href="..."> (lastLink set) the text waits for </a>, the hyperlink's text
			  if(lastLink == null) {
				  form.append(buffer.toString());
				  buffer = new StringBuffer();
			  }
			  tag = new StringBuffer();
			  continue;
		  }
		  if(c=='>') {
			  if(started) {
				  String s = tag.toString();
				  // A closing anchor with a pending href turns the gathered link text into a
				  // hyperlink item and stores its URL at the same position in links.
				  if(s.equals("/a")&&lastLink != null) {
					  StringItem si = new StringItem("",buffer.toString(),Item.HYPERLINK);
					  si.setDefaultCommand(gotoCommand);
					  si.setItemCommandListener(this);
					  form.append(si);
					  links.addElement(lastLink);
					  System.out.println("link:["+lastLink+"]");
					  buffer = new StringBuffer();
					  lastLink = null;
				  }
				  else if(s.startsWith("a ")&&s.indexOf(" href=\"")!=-1) {
					  String href = s.substring(s.indexOf(" href=\"")+7,s.length());
					  lastLink = href.substring(0,href.indexOf("\"")).trim();
				  }
			  }
			  started = false;
			  continue;
		  }
		  if(started) {
			  tag.append(c);
		  } else 
			  buffer.append(c);
	  }
	  // Flushes any text left after the last tag.
	  form.append(buffer.toString());
	  
    } catch (Throwable t) {
    	t.printStackTrace();
        // Errors are shown on the sending form, prefixed with "~".
        form.append("~"+t);
    } 
    try {
      if( this.input != null ) this.input.close();
    } catch(Throwable t2) {}
    try {
      if( this.output != null ) this.output.close();
    } catch(Throwable t3) {}
    try {
      if( conn != null ) conn.close();
    } catch(Throwable t4) {}
  }
  
  public final void commandAction(Command c, Item item) {
	  System.out.println(c+" -> "+item);
	  int i = 0;
	  int linkIndex = -1;
	  boolean chosen = false;
	  try {
		 // counts the hyperlink items up to the chosen one; form.get running past the last item ends the loop
		 for(;;) {
			 Item formItem = form.get(i);
			 if(formItem instanceof StringItem) {
				 StringItem si = (StringItem)formItem;
				 if(si.getAppearanceMode() == Item.HYPERLINK && !chosen) {
					 linkIndex++;
					 // After the chosen item is found, linkIndex stops growing and equals its
					 // position in links.
					 chosen = si == item;
				 }
			 }
			 i++;
		 }
	  } catch (Throwable t) {
		  t.printStackTrace();
		  try {
			// The exception that ends the loop leads here, where the URL with the matching index
			// is opened.
			videoCanvas.midlet.platformRequest((String)links.elementAt(linkIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }

  }  
  /**
   * Long.toString in base 36 gives a negative value a leading '-'.
   */
  private static String randomToken() {
	 return Long.toString(random.nextLong(), 36);
  }
}
