/*
 * Checks that each alarm button on the login screen sends the company server a frame. The frame is
 * built from the IMEI, a code, the GPS fix given by Host.locate, its time and the battery level
 * from Host.prepare. Both tests share alarm, which launches, clicks, feeds one fix and waits for
 * the confirming toast.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;

import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: panic alarm and call request, each sent after 15 s of GPS. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	/**
	 * Sleeps the full 15 s in real time before polling for the toast, then returns the newest
	 * frame the server received.
	 */
	private static String alarm(int button, String toast) throws Exception {
		CeSeM_Login login = Host.launch();
		Host.click(login, button);
		Host.locate(LocationManager.GPS_PROVIDER, 4.6097, -74.0817, 12);
		Thread.sleep(15000);
		Host.waitForToast(toast);
		return Host.lastFrame();
	}

	@Test
	public void panicSendsLocationAndBattery() throws Exception {
		// Only the position, the time and 80 come from Host, 80 being the battery level of its
		// sticky broadcast; the 0.0 fields are not set by the test.
		assertEquals(Host.IMEI + "|14|4.6097|-74.0817|0.0|0.0|1700000000000|0.0|80|",
				alarm(R.id.ImageButton1, "SOS Enviado"));
	}

	@Test
	public void callRequestIsSent() throws Exception {
		assertEquals(Host.IMEI + "|54|4.6097|-74.0817|0.0|0.0|1700000000000|0.0|80|",
				alarm(R.id.ImageButton2, "Solicitud enviada"));
	}
}
