/*
 * Covers the login screen: which screen each user id leads to and the frame the login sends. It
 * also covers the supervisor cache in SQLite that lets a repeat login skip the server. The last
 * tests check refusals and timeouts, and the menu items that clear tables or send a message. Every
 * test starts from Host.prepare, so the server log and the network are fresh.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import companyserver.CompanyServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 7 and 9: logging in through the server or the cache, the login menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@Test
	public void serverLoginRoutesByServiceAndCachesTheSupervisor() throws Exception {
		CeSeM_Login login = Host.typeAndEnter("1001");
		CeSeM_UbicaClienteSup sup = Host.followWhenStarted(login, CeSeM_UbicaClienteSup.class);
		// The login frame holds the IMEI, code 01, the typed id and an empty closing field.
		assertEquals(Host.IMEI + "|01|1001||", Host.lastFrame());
		assertEquals("Ana Supervisora", ((TextView) sup.findViewById(R.id.textView1)).getText().toString());
		// The server's reply is cached as one supervisores row.
		assertEquals(1, Host.rows("supervisores"));

		CeSeM_Formulario form = Host.followWhenStarted(Host.typeAndEnter("1002"), CeSeM_Formulario.class);
		assertEquals("Ronda", ((TextView) form.findViewById(R.id.textView2)).getText().toString());

		// User 1003 gets a service choice dialog instead of a new screen.
		Host.typeAndEnter("1003");
		Host.shownDialog("Seleccione el servicio.");
	}

	@Test
	public void cachedSupervisorLogsInWithoutTheServer() throws Exception {
		Host.followWhenStarted(Host.typeAndEnter("1004"), CeSeM_UbicaClienteSup.class);
		// Cleared so the check below sees only what the second login sends.
		CompanyServer.frames.clear();
		CeSeM_Login again = Host.typeAndEnter("1004");
		// follow without waiting: the cached login starts the screen at once, with no server round
		// trip.
		CeSeM_UbicaClienteSup sup = Host.follow(again, CeSeM_UbicaClienteSup.class);
		assertEquals("Pedro Rondero", ((TextView) sup.findViewById(R.id.textView1)).getText().toString());
		assertTrue(CompanyServer.frames.isEmpty());
	}

	@Test
	public void refusedLogins() throws Exception {
		Host.typeAndEnter("");
		assertTrue(Host.toastShown("Debe ingresar su contraseña."));
		CeSeM_Login wrong = Host.typeAndEnter("999");
		Host.waitForToast("Clave incorrecta");
		// A refused id caches nothing and opens no screen.
		assertEquals(0, Host.rows("supervisores"));
		assertEquals(null, shadowOf(wrong).getNextStartedActivity());

		Host.network(false);
		Host.typeAndEnter("1001");
		assertTrue(Host.toastShown("Verifique su conexión de datos."));
		Host.network(true);
		// A port the company server does not listen on, so the connection fails and the login
		// times out.
		CeSeM_init.puerto = 1;
		Host.typeAndEnter("1001");
		Host.waitForToast("Tiempo de espera agotado.");
	}

	/** A reply with no line (closed connection) or with no "|" is a failed send, on login and on a message. */
	@Test
	public void unansweredOrMalformedRepliesAreFailedSends() throws Exception {
		// null makes the server close with no line, and SIN SEPARADOR answers with a line that has
		// no bar. Both must end as a timeout with no screen opened.
		for (String reply : new String[] { null, "SIN SEPARADOR" }) {
			ShadowToast.reset();
			Host.serverAnswers(reply);
			CeSeM_Login login = Host.typeAndEnter("1001");
			Host.waitForToast("Tiempo de espera agotado.");
			assertEquals(null, shadowOf(login).getNextStartedActivity());
		}
		// No failed reply may be cached as a supervisor.
		assertEquals(0, Host.rows("supervisores"));

		ShadowToast.reset();
		Host.serverAnswers(null);
		CeSeM_Login login = Host.launch();
		shadowOf(login).clickMenuItem(R.id.menu_nuevomensaje);
		CeSeM_ResponderMSJ msj = Host.follow(login, CeSeM_ResponderMSJ.class);
		Host.type(msj, R.id.editText111, "Sin novedad");
		Host.click(msj, R.id.button1);
		Host.waitForToast("Tiempo de espera agotado.");
		assertEquals(null, shadowOf(msj).getNextStartedActivity());
	}

	@Test
	public void menuDeletesEmptyTheirTables() throws Exception {
		CeSeM_Login login = Host.typeAndEnter("1001");
		Host.waitFor(() -> Host.rows("supervisores") == 1);
		SQLiteDatabase db = new CeSeM_SQLite(Host.app()).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("campoPK", "123");
		v.put("pkformulario", "9");
		db.insert("dbcustomer", null, v);
		// Puts one row in each data table, so each menu item's effect on its own tables can be
		// seen.
		db.execSQL("INSERT INTO listaform (pkformulario, datos) VALUES (9, 'SI')");
		db.execSQL("INSERT INTO mensajes (remitente, asunto, msj) VALUES ('Central', 'Ronda', 'Revisar')");
		db.close();

		shadowOf(login).clickMenuItem(R.id.menu_sqldelete);
		assertEquals(0, Host.rows("supervisores"));
		shadowOf(login).clickMenuItem(R.id.menu_datosFormularioDelete);
		assertEquals(0, Host.rows("dbcustomer") + Host.rows("listaform"));
		// Deleting form data leaves the messages alone.
		assertEquals(1, Host.rows("mensajes"));
		shadowOf(login).clickMenuItem(R.id.menu_mensajesdelete);
		assertEquals(0, Host.rows("mensajes"));
	}

	@Test
	public void newMessageFromTheMenuReachesTheServer() throws Exception {
		CeSeM_Login login = Host.launch();
		shadowOf(login).clickMenuItem(R.id.menu_nuevomensaje);
		CeSeM_ResponderMSJ msj = Host.follow(login, CeSeM_ResponderMSJ.class);
		((TextView) msj.findViewById(R.id.editText111)).setText("Sin novedad en el puesto");
		Host.click(msj, R.id.button1);
		Host.waitForToast("Respuesta enviada");
		// The message frame holds the IMEI, code 06, the text after "MENSAJE: " and the closing
		// bars.
		assertEquals(Host.IMEI + "|06|MENSAJE: Sin novedad en el puesto||", Host.lastFrame());
		// A sent message returns to the login screen.
		Host.follow(msj, CeSeM_Login.class);
	}
}
