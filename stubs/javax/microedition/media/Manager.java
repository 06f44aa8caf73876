// Stand-in for the phone's camera, in place of MicroEmulator's Manager (so it comes before
// MicroEmulator on the classpath). createPlayer("capture://video") gives a camera whose
// snapshot is the picture file (PNG or JPEG) named by the system property picquick.camera;
// with none named, or one that can't be read, the camera fails to realize.
package javax.microedition.media;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.control.VideoControl;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!"capture://video".equals(locator))
			throw new MediaException("no player for " + locator);
		return new Camera();
	}

	private static final class Camera implements Player, VideoControl {
		private int state = UNREALIZED;
		private byte[] picture;

		public void realize() throws MediaException {
			String file = System.getProperty("picquick.camera");
			if (file == null)
				throw new MediaException("no camera: set -Dpicquick.camera to a picture file");
			try {
				picture = Files.readAllBytes(Paths.get(file));
			} catch (IOException e) {
				throw new MediaException("no camera: " + e);
			}
			state = REALIZED;
		}

		public void prefetch() throws MediaException {
			if (state == UNREALIZED)
				realize();
			state = PREFETCHED;
		}

		public void start() throws MediaException {
			prefetch();
			state = STARTED;
		}

		public void stop() {
			if (state == STARTED)
				state = PREFETCHED;
		}

		public void deallocate() {}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime(long now) {
			return TIME_UNKNOWN;
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public String getContentType() {
			return null;
		}

		public void setLoopCount(int count) {}

		public void addPlayerListener(PlayerListener listener) {}

		public void removePlayerListener(PlayerListener listener) {}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl(String type) {
			return "VideoControl".equals(type) ? this : null;
		}

		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplayLocation(int x, int y) {}

		public void setDisplaySize(int width, int height) {}

		public void setDisplayFullScreen(boolean fullScreen) {}

		public void setVisible(boolean visible) {}

		public byte[] getSnapshot(String imageType) {
			return picture;
		}
	}
}
