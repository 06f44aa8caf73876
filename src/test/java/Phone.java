import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts PicQuick in MicroEmulator with no display, and keeps what it asks of the phone. */
final class Phone {

	static final List<String> requests = new ArrayList<>();
	static boolean destroyed;

	/** A first start, with a new record store; the camera gives the picture file, or fails with none. */
	static PicQuick start(File picture) {
		if (picture == null)
			System.clearProperty("picquick.camera");
		else
			System.setProperty("picquick.camera", picture.getPath());
		Headless.main(new String[] { "--usesystemclassloader", "PicQuick" });
		emulator = (Common) MIDletBridge.getMicroEmulator();
		return listen();
	}

	/** The phone starts PicQuick again, with the same record store. */
	static PicQuick restart() {
		emulator.initMIDlet(true);
		return listen();
	}

	private static Common emulator;

	private static PicQuick listen() {
		requests.clear();
		destroyed = false;
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						return false;
					}
					if (method.getName().equals("notifyDestroyed"))
						destroyed = true;
					return method.invoke(emulator, args);
				}));
		return (PicQuick) MIDletBridge.getCurrentMIDlet();
	}

	/** What the phone shows once it is of the given type (Display.setCurrent takes effect later). */
	static <T extends Displayable> T shown(PicQuick midlet, Class<T> type) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (type.isInstance(current))
				return type.cast(current);
			Thread.sleep(20);
		}
		throw new AssertionError("the phone shows " + Display.getDisplay(midlet).getCurrent() + ", not a " + type.getSimpleName());
	}

	/** A PNG of four coloured quarters: red, green / blue, white. */
	static File picture(File folder) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				image.setRGB(x, y, y < 15 ? (x < 20 ? 0xff0000 : 0x00ff00) : (x < 20 ? 0x0000ff : 0xffffff));
		File file = new File(folder, "photo.png");
		ImageIO.write(image, "png", file);
		return file;
	}
}
