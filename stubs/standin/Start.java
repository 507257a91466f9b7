/*
 * Stand-in for the phone that launches the app: starts the server stand-in, builds MainActivity
 * as the launcher would (with the meter stand-ins in reach), lets a few seconds pass, prints the
 * main list and saves a picture of the screen as target/main.png.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.meter.activity.MainActivity;
import com.belrifen.meterplug.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ServerStandIn server = new ServerStandIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric's paused main-looper clock only moves when told, so each pass advances it
		// 100 ms (30 passes, three seconds of app time), while the short real sleep lets the
		// server thread answer; on a phone that time simply passes.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		ListView list = (ListView) main.findViewById(R.id.main_lv);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + "\t"
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/main.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
	}
}
