/*
 * Checks that a datagram pushed to UDP port 9876 becomes one row of sender, subject and body in
 * mensajes, and that a datagram with only two "$" parts adds nothing.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import companyserver.CompanyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a message pushed by the server over UDP lands in mensajes. Alone in its JVM: it owns port 9876. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	@Test
	public void pushedMessageIsStoredAndAShortOneIgnored() throws Exception {
		Host.prepare();
		Host.launch();
		// The pause gives the launched app time to bind its port, because a datagram sent to a
		// port nobody has bound yet is dropped.
		Thread.sleep(500);
		CompanyServer.send("01|Central$incompleto");
		// The short datagram leaves no row to wait for, so a fixed sleep and Host.idle come before
		// the zero check; a wait could not tell "ignored" from "not handled yet".
		Thread.sleep(1000);
		Host.idle();
		assertEquals(0, Host.rows("mensajes"));
		CompanyServer.push("Central", "Ronda", "Revisar puerta norte");
		Host.waitFor(() -> Host.rows("mensajes") > 0);
		SQLiteDatabase db = new CeSeM_SQLite(Host.app()).getReadableDatabase();
		Cursor c = db.query("mensajes", new String[] { "remitente", "asunto", "msj" }, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// push sends "01|Central$Ronda$Revisar puerta norte", so joining the three columns checks
		// the whole split in one assertion.
		assertEquals("Central|Ronda|Revisar puerta norte", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		c.close();
	}
}
