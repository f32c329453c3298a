/*
 * Checks the resend service CeSeM_EnvioPendientes against rows in the envios table: a form stored
 * by FormTest's offline path, or rows inserted directly. Tests either start the service from the
 * intent the login used, or create it and call buscarPendiente by hand. They then watch the server
 * log and the row count.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import companyserver.CompanyServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** Job 20: the service that CeSeM_Login starts resends a form kept offline, with its photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PendingTest {
	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	/** A form with a photo, sent four times with no network, then the login and its service. */
	private static CeSeM_EnvioPendientes offlineFormThenService() throws Exception {
		CeSeM_Formulario form = FormTest.ronda();
		Host.button(form, "Foto").performClick();
		Host.takePhoto(form);
		FormTest.enviarSinRed(form);
		// Exactly one pending row, holding the form and its photo path.
		assertEquals(1, Host.rows("envios"));
		Host.network(true);
		CeSeM_Login login = Host.follow(form, CeSeM_Login.class);
		// The login started the resend service; its intent is taken here so the service starts the
		// same way.
		Intent service = shadowOf(login).getNextStartedService();
		// Cleared so lastFrame below can only be the resend.
		CompanyServer.frames.clear();
		return Robolectric.buildService(CeSeM_EnvioPendientes.class, service).create().startCommand(0, 1).get();
	}

	@Test
	public void pendingFormIsResentWithItsPhotoAndDeleted() throws Exception {
		offlineFormThenService();
		// Nothing may be resent in the first 4 s after start.
		Thread.sleep(4000);
		Host.idle();
		assertTrue(CompanyServer.frames.isEmpty());
		// The row is deleted once the resend succeeds.
		Host.waitFor(() -> Host.rows("envios") == 0);
		assertEquals(1, CompanyServer.photos.size());
		assertEquals(FormTest.HEAD + "1002|7|4.6097|-74.0817|1700000000000|todo en orden|1|Malo|<"
				+ CompanyServer.photos.get(0).length + ">||", Host.lastFrame());
	}

	/** A text form kept offline, behind one whose photo has since been deleted from the phone if photoGone. */
	private static ServiceController<CeSeM_EnvioPendientes> pendingForms(boolean photoGone) {
		SQLiteDatabase db = new CeSeM_SQLite(Host.app()).getWritableDatabase();
		if (photoGone) {
			// Inserted first, so it comes ahead of the text form; its photo path points to no
			// file.
			db.execSQL("INSERT INTO envios (dato, foto, estado) VALUES (?, ?, 'pendiente')",
					new Object[] { FormTest.HEAD + "1002|7|0.0|0.0|0|sin foto|1|Malo|<1200>||", "/sdcard/Formulario/borrada.jpg" });
		}
		db.execSQL("INSERT INTO envios (dato, estado) VALUES (?, 'pendiente')",
				new Object[] { FormTest.HEAD + "1002|7|0.0|0.0|0|todo en orden|1|Malo||" });
		db.close();
		// Created but not started, so tests either call buscarPendiente by hand or only check what
		// creation sets off.
		return Robolectric.buildService(CeSeM_EnvioPendientes.class).create();
	}

	@Test
	public void formWhosePhotoIsGoneLetsTheNextOneGo() throws Exception {
		ServiceController<CeSeM_EnvioPendientes> service = pendingForms(true);
		// Two calls: the first meets the form with the missing photo, and the second must still
		// reach the text form behind it.
		service.get().buscarPendiente();
		service.get().buscarPendiente();
		// One row stays, and the frame that reached the server is the text form.
		Host.waitFor(() -> Host.rows("envios") == 1);
		assertEquals(FormTest.HEAD + "1002|7|0.0|0.0|0|todo en orden|1|Malo||", Host.lastFrame());
		service.destroy();
	}

	@Test
	public void destroyedServiceSendsNoMore() throws Exception {
		ServiceController<CeSeM_EnvioPendientes> service = pendingForms(false);
		Thread.sleep(500);
		// Destroyed half a second after creation; no frame may arrive in the next 6 s.
		service.destroy();
		Thread.sleep(6000);
		Host.idle();
		Thread.sleep(500);
		assertTrue(CompanyServer.frames.isEmpty());
	}

	@Test
	public void pendingFormStaysWhileTheServerIsUnreachable() throws Exception {
		offlineFormThenService();
		// Resends now fail to connect, so after 7 s the row must still be there.
		CeSeM_init.puerto = 1;
		Thread.sleep(7000);
		Host.idle();
		assertEquals(1, Host.rows("envios"));
	}
}
