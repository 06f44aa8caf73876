import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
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
			assertEquals(4, sending.size());
			assertEquals("Posted \"My cat & me\" for bob (bob-12345@snapvault.example): ", ((StringItem) sending.get(1)).getText());
			StringItem link = (StringItem) sending.get(2);
			assertEquals("1.jpg", link.getText());

			UploadThread upload = hyperlinks(sending);
			upload.commandAction(upload.gotoCommand, sending.get(2));
			assertEquals("[http://snapvault.example:20005/pics/1.jpg]", Phone.requests.toString());

			preview.commandAction(preview.backCommand, sending);
			Phone.shown(midlet, VideoCanvas.class);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Goto on a link is handed to the item's listener, as the phone does. MicroEmulator 2.0.4's StringItem
	 * always reports PLAIN, so each link of the form stands in a StringItem that keeps HYPERLINK.
	 */
	private static UploadThread hyperlinks(Form sending) throws Exception {
		Field listener = Item.class.getDeclaredField("commandListener");
		listener.setAccessible(true);
		UploadThread upload = null;
		for (int i = 0; i < sending.size(); i++) {
			if (listener.get(sending.get(i)) == null)
				continue;
			upload = (UploadThread) listener.get(sending.get(i));
			sending.set(i, new StringItem("", ((StringItem) sending.get(i)).getText(), Item.HYPERLINK) {
				public int getAppearanceMode() {
					return HYPERLINK;
				}
			});
		}
		assertNotNull("the reply has no link", upload);
		return upload;
	}

	@Test
	public void eachLinkOfAReplyWithOtherTagsOpensItsOwnAddress() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", SnapvaultServer.PORT), 0);
		server.createContext("/", exchange -> {
			byte[] reply = ("<p>Posted <b>1.jpg</b>: <a href=\"http://snapvault.example/1.jpg\">see it</a>"
					+ " or <a href=\"http://snapvault.example/\">the blog</a></p> Thanks!").getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			Form sending = post("Two links");
			StringBuffer texts = new StringBuffer();
			for (int i = 1; i < sending.size(); i++)
				texts.append(((StringItem) sending.get(i)).getText()).append('|');
			assertEquals("|Posted |1.jpg|: |see it| or |the blog|| Thanks!|", texts.toString());
			UploadThread upload = hyperlinks(sending);
			upload.commandAction(upload.gotoCommand, sending.get(5));
			upload.commandAction(upload.gotoCommand, sending.get(7));
			assertEquals("[http://snapvault.example/1.jpg, http://snapvault.example/]", Phone.requests.toString());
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
