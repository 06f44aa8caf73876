import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import snapvault.SnapvaultServer;

public class PostTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PicQuick midlet;
	private PhotoPreview preview;

	/** With the email saved, takes a photo and posts it with the title; returns the Sending... form. */
	private Form post(String title) throws Exception {
		Phone.start(Phone.picture(folder.getRoot()));
		RecordStore rs = RecordStore.openRecordStore("email", true);
		rs.addRecord("bob-12345@snapvault.example".getBytes(), 0, 27);
		rs.closeRecordStore();
		midlet = Phone.restart();
		VideoCanvas camera = Phone.shown(midlet, VideoCanvas.class);
		camera.keyPressed(camera.getKeyCode(Canvas.FIRE));
		preview = Phone.shown(midlet, PhotoPreview.class);
		preview.keyPressed(preview.getKeyCode(Canvas.FIRE));
		Form titleForm = Phone.shown(midlet, Form.class);
		assertEquals("Add Title", titleForm.getTitle());
		preview.titleField.setString(title);
		preview.commandAction(preview.okCommand, titleForm);
		Form sending = preview.sendingForm;
		for (int i = 0; i < 250 && !(sending.size() > 1 && sending.isShown()); i++)
			Thread.sleep(20);
		Thread.sleep(200);
		assertEquals("Sending...", sending.getTitle());
		return sending;
	}

	@Test
	public void postSendsThePhotoAndShowsTheReplyWithItsLink() throws Exception {
		File pictures = folder.newFolder("pictures");
		HttpServer server = SnapvaultServer.start(pictures);
		try {
			Form sending = post("My cat & me");
			assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "photo.png").toPath()),
					Files.readAllBytes(new File(pictures, "1.jpg").toPath()));
			assertEquals(3, sending.size());
			assertEquals("Posted \"My cat & me\" for bob (bob-12345@snapvault.example): ", ((StringItem) sending.get(1)).getText());
			StringItem link = (StringItem) sending.get(2);
			assertEquals("1.jpg", link.getText());

			// Goto on the link, as the phone hands it to the item's listener. MicroEmulator 2.0.4's
			// StringItem always reports PLAIN, so the link stands in a StringItem that keeps HYPERLINK.
			Field listener = Item.class.getDeclaredField("commandListener");
			listener.setAccessible(true);
			UploadThread upload = (UploadThread) listener.get(link);
			StringItem hyperlink = new StringItem("", link.getText(), Item.HYPERLINK) {
				public int getAppearanceMode() {
					return HYPERLINK;
				}
			};
			sending.set(2, hyperlink);
			upload.commandAction(upload.gotoCommand, hyperlink);
			assertEquals("[http://snapvault.example:20005/pics/1.jpg]", Phone.requests.toString());

			preview.commandAction(preview.backCommand, sending);
			Phone.shown(midlet, VideoCanvas.class);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void withNoServerTheFormShowsTheError() throws Exception {
		Form sending = post("Nobody listens");
		assertEquals(2, sending.size());
		assertTrue(((StringItem) sending.get(1)).getText().startsWith("~java.net.ConnectException"));
	}
}
