// Part of the Robolectric host (see AppHost): Robolectric's native runtime looks up its JNI class
// constants on the first thread that needs them, and two threads that need them at once (two image
// decodes) break each other's lookup, which aborts the JVM. A device sets them up once when the
// process starts; this shadow does so on the main thread when the application is made, through a
// decode of /dev/null, which needs them and yields no image. Named in robolectric.properties.
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import android.app.Application;
import android.graphics.BitmapFactory;

@Implements(Application.class)
public class StartedApplication extends ShadowApplication {

	public StartedApplication() throws IOException {
		try (FileInputStream nothing = new FileInputStream("/dev/null")) {
			BitmapFactory.decodeFileDescriptor(nothing.getFD());
		}
	}
}
