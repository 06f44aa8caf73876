import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void firstStartShowsMenuAndStoresSysPropsThatTheNextStartReadsBack() throws Exception {
		System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
		PicQuick midlet = Phone.start(Phone.picture(folder.getRoot()));
		List menu = Phone.shown(midlet, List.class);
		assertEquals("Take Photo,Add Email,About PicQuick", menu.getString(0) + "," + menu.getString(1) + "," + menu.getString(2));

		String props = PicQuick.sysProps;
		assertTrue(props, props.startsWith("&microedition.platform=MicroEmulator"));
		assertTrue(props, props.endsWith("&video.snapshot.encodings=encoding%3Dpng%20encoding%3Djpeg"));
		assertFalse("a property with no value is left out: " + props, props.contains("supports.video.capture"));

		System.setProperty("video.snapshot.encodings", "changed");
		midlet = Phone.restart();
		assertEquals(props, PicQuick.sysProps);
		RecordStore rs = RecordStore.openRecordStore("sysprops", false);
		assertEquals(1, rs.getNumRecords());
		assertEquals(props, new String(rs.getRecord(1)));
		rs.closeRecordStore();

		// resumed after a pause, the phone calls startApp again: the camera opened before is closed
		Player camera = midlet.player;
		midlet.startApp();
		assertEquals(Player.CLOSED, camera.getState());
		assertEquals(Player.STARTED, midlet.player.getState());
	}

	@Test
	public void withNoCameraTheErrorFormShowsAndExitEnds() throws Exception {
		PicQuick midlet = Phone.start(null);
		Form error = Phone.shown(midlet, Form.class);
		assertEquals("Error", error.getTitle());
		midlet.commandAction(midlet.exitCommand, error);
		assertTrue(Phone.destroyed);
	}
}
