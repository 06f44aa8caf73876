import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MenuTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PicQuick midlet;
	private List menu;

	@Before
	public void start() throws Exception {
		midlet = Phone.start(Phone.picture(folder.getRoot()));
		menu = Phone.shown(midlet, List.class);
	}

	private Form select(int index) throws InterruptedException {
		menu.setSelectedIndex(index, true);
		midlet.commandAction(midlet.selectCommand, menu);
		return Phone.shown(midlet, Form.class);
	}

	private static String last(Form form) {
		StringItem item = (StringItem) form.get(form.size() - 1);
		return item.getLabel() + ": " + item.getText();
	}

	@Test
	public void addEmailChecksSavesAndShowsTheEmail() throws Exception {
		Form form = select(1);
		assertEquals("Enter Snapvault Email", form.getTitle());
		assertEquals("", midlet.emailField.getString());

		for (String wrong : new String[] { "bob@snapvault.example", "bob-12345@elsewhere.example" }) {
			midlet.emailField.setString(wrong);
			midlet.commandAction(midlet.setCommand, form);
			assertTrue(last(form), last(form).startsWith("Error: " + wrong + " isn't a correct email"));
		}
		assertNull("a wrong email is not kept", PicQuick.email);
		try {
			RecordStore.openRecordStore("email", false);
			fail("a wrong email was saved");
		} catch (RecordStoreNotFoundException expected) {
		}

		midlet.emailField.setString("bob-12345@snapvault.example");
		midlet.commandAction(midlet.setCommand, form);
		assertEquals("Result: bob-12345@snapvault.example registered OK!", last(form));
		RecordStore rs = RecordStore.openRecordStore("email", false);
		assertEquals("bob-12345@snapvault.example", new String(rs.getRecord(1)));
		rs.closeRecordStore();

		midlet.commandAction(midlet.backCommand, form);
		assertSame(menu, Phone.shown(midlet, List.class));
		select(1);
		assertEquals("bob-12345@snapvault.example", midlet.emailField.getString());

		// with the email saved the next start shows the camera view, where 0 stops the camera and exits
		midlet = Phone.restart();
		VideoCanvas camera = Phone.shown(midlet, VideoCanvas.class);
		assertNull(midlet.menu);
		assertEquals(Player.STARTED, midlet.player.getState());
		camera.keyPressed('0');
		assertEquals(Player.PREFETCHED, midlet.player.getState());
		assertTrue(Phone.destroyed);
	}

	@Test
	public void signInAsksThePhoneToOpenTheSignInAddress() throws Exception {
		Form form = select(1);
		midlet.commandAction(midlet.signInCommand, form);
		assertEquals("[http://snapvault.example/apps/Snapvault2?tw=1]", Phone.requests.toString());
	}

	@Test
	public void aboutShowsTheAboutFormAndBackGoesToTheMenu() throws Exception {
		Form about = select(2);
		assertEquals("About", about.getTitle());
		assertEquals("What is PicQuick?", ((StringItem) about.get(0)).getLabel());
		midlet.commandAction(midlet.backCommand, about);
		assertSame(menu, Phone.shown(midlet, List.class));
	}
}
