/*
 * Starts the app through Host.launch and waits until the login screen's image is set. It then
 * checks the screen's button text and fields, and that the CeSeM_EnvioPendientes service was
 * started. Last, it renders the screen into target/cesem_login.png. NATIVE graphics mode makes
 * Robolectric draw real pixels, so the saved PNG shows the layout instead of an empty bitmap.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1, and the app's start: the launcher opens the login screen, whose picture is saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@Test
	public void launcherOpensLoginScreenAndStartsPendingService() throws Exception {
		CeSeM_Login login = Host.launch();
		// Polling for the drawable lets any later loading of the picture finish before the checks
		// and the rendering.
		Host.waitFor(() -> ((ImageView) login.findViewById(R.id.imageView1)).getDrawable() != null);
		assertEquals("Ingresar", ((Button) login.findViewById(R.id.button1)).getText().toString());
		assertNotNull(login.findViewById(R.id.editText1));
		assertNotNull(login.findViewById(R.id.ImageButton1));
		assertNotNull(login.findViewById(R.id.ImageButton2));
		// getNextStartedService takes the earliest started service that has not yet been consumed,
		// so CeSeM_EnvioPendientes must be the first service that the login screen started.
		assertEquals(CeSeM_EnvioPendientes.class.getName(),
				shadowOf(login).getNextStartedService().getComponent().getClassName());

		View screen = login.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// A decor view has no size until it is measured and laid out, so both are done at exactly
		// 480 by 800, the bitmap's size, before drawing.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream(new File("target/cesem_login.png"));
		// PNG is lossless, so the quality of 100 has no effect; the path is relative to the
		// working directory, which must hold a target folder.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
