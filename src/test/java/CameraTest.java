import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CameraTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fireShowsTheSnapshotScaledToTheScreenAndZeroGoesBack() throws Exception {
		PicQuick midlet = Phone.start(Phone.picture(folder.getRoot()));
		List menu = Phone.shown(midlet, List.class);
		menu.setSelectedIndex(0, true);
		midlet.commandAction(midlet.selectCommand, menu);
		VideoCanvas camera = Phone.shown(midlet, VideoCanvas.class);

		camera.keyPressed(camera.getKeyCode(Canvas.FIRE));
		PhotoPreview preview = Phone.shown(midlet, PhotoPreview.class);
		assertSame(camera, preview.videoCanvas);
		int w = preview.canvasWidth, h = preview.canvasHeight;
		Image screen = Image.createImage(w, h);
		preview.paint(screen.getGraphics());
		assertEquals(0xff0000, pixel(screen, 2, 2));
		assertEquals(0x00ff00, pixel(screen, w - 3, 2));
		assertEquals(0x0000ff, pixel(screen, 2, h - 3));
		assertEquals(0xffffff, pixel(screen, w - 3, h - 3));
		assertEquals(0x00ff00, pixel(screen, w / 2 + 2, h / 2 - 4));

		preview.keyPressed('0');
		Phone.shown(midlet, VideoCanvas.class);
		camera.keyPressed('0');
		assertSame(menu, Phone.shown(midlet, List.class));
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
