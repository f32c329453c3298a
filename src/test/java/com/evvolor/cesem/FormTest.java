/*
 * Drives the app's forms end to end on Robolectric. It logs in as users whose server replies
 * describe forms, fills the views the activity created by numeric id, and presses its buttons
 * found by their text. ronda and visita open the two kinds of form, and enviarSinRed forces the
 * offline path. Each test checks the frame the server got, what the app stored in SQLite, or a
 * toast or dialog. PendingTest reuses ronda, enviarSinRed and HEAD.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import companyserver.CompanyServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-19: dynamic forms built from the login reply, form data, QR codes, offline forms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormTest {
	/**
	 * Every form frame starts with this prefix; tests match on it to tell form frames from others.
	 */
	static final String HEAD = Host.IMEI + "|05|";

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	/** The single form of user 1002: Observacion (text), Puerta cerrada (SI/NO/N/A), Estado (list). */
	static CeSeM_Formulario ronda() throws Exception {
		// Login 1002 goes to its form only after the server replies, so the test waits for the
		// started activity instead of reading it at once.
		CeSeM_Formulario form = Host.followWhenStarted(Host.typeAndEnter("1002"), CeSeM_Formulario.class);
		Host.locate(LocationManager.GPS_PROVIDER, 4.6097, -74.0817, 10);
		Host.type(form, 2, "todo en orden");
		// View 5 is the SI radio of Puerta cerrada, sent as 1, and spinner index 1 is sent as
		// Malo, as the frames below show.
		Host.click(form, 5);
		((Spinner) form.findViewById(9)).setSelection(1);
		return form;
	}

	/** User 1003 chooses "Formularios" in the service dialog, then a form from the menu. */
	static CeSeM_Formulario visita(int menuItem) throws Exception {
		CeSeM_Login login = Host.typeAndEnter("1003");
		((AlertDialog) Host.shownDialog("Seleccione el servicio.")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		CeSeM_Formulario form = Host.follow(login, CeSeM_Formulario.class);
		Menu menu = new RoboMenu(form);
		form.onCreateOptionsMenu(menu);
		assertEquals("Visita|BCK Revision", menu.getItem(0).getTitle() + "|" + menu.getItem(1).getTitle());
		// Item 501 opens BCK Revision, as backlogFormNeedsEveryField asserts.
		shadowOf(form).clickMenuItem(menuItem);
		return form;
	}

	/** Enviar pressed four times with no network: the fourth keeps the form pending. */
	static void enviarSinRed(CeSeM_Formulario form) {
		Host.network(false);
		for (int i = 1; i <= 4; i++) {
			// Each press is idled so its offline handling finishes before the next press.
			Host.button(form, "Enviar").performClick();
			Host.idle();
		}
	}

	@Test
	public void formIsBuiltFilledAndSentWithAndWithoutPhoto() throws Exception {
		CeSeM_Formulario form = ronda();
		assertEquals("Ronda", ((TextView) form.findViewById(R.id.textView2)).getText().toString());
		assertEquals("Observacion:|SI|NO|N/A", ((TextView) form.findViewById(1)).getText() + "|"
				+ ((RadioButton) form.findViewById(5)).getText() + "|" + ((RadioButton) form.findViewById(6)).getText()
				+ "|" + ((RadioButton) form.findViewById(7)).getText());
		Host.button(form, "Enviar").performClick();
		Host.waitForToast("Dato enviado");
		String frame = HEAD + "1002|7|4.6097|-74.0817|1700000000000|todo en orden|1|Malo|";
		// Without a photo the frame ends with one more "|".
		assertEquals(frame + "|", Host.lastFrame());
		// After a send the form asks whether to fill another; the test leaves the dialog open and
		// sends again.
		Host.shownDialog("Desea enviar nuevo formulario?");

		Host.button(form, "Foto").performClick();
		Host.takePhoto(form);
		Host.button(form, "Enviar").performClick();
		Host.waitFor(() -> CompanyServer.photos.size() == 1);
		byte[] photo = CompanyServer.photos.get(0);
		// With a photo, its byte count in angle brackets and a bar come before the closing bar: a
		// 700-byte picture gives ...|Malo|<700>||.
		assertEquals(frame + "<" + photo.length + ">||", Host.lastFrame());
		// The first two bytes must be the JPEG start marker, showing the server got the file
		// takePhoto wrote.
		assertEquals(0xFFD8, ((photo[0] & 0xFF) << 8) | (photo[1] & 0xFF));
	}

	@Test
	public void backlogFormNeedsEveryField() throws Exception {
		CeSeM_Formulario form = visita(501);
		assertEquals("BCK Revision", ((TextView) form.findViewById(R.id.textView2)).getText().toString());
		Host.locate(LocationManager.GPS_PROVIDER, 4.6097, -74.0817, 10);
		// Only the radio is set and the other fields stay empty, so the send is refused before any
		// frame goes out.
		Host.click(form, 5);
		Host.button(form, "Enviar").performClick();
		Host.waitForToast("Debe ingresar todos los datos.");
		assertTrue(CompanyServer.frames.stream().noneMatch(f -> f.startsWith(HEAD)));
	}

	@Test
	public void keyFieldFillsTheFollowingFieldsFromDownloadedData() throws Exception {
		CeSeM_Formulario form = visita(500);
		// Opening Visita first downloads its data; the rows checked below are what that download
		// stored.
		Host.waitForToast("Descarga de datos exitosa.");
		SQLiteDatabase db = new CeSeM_SQLite(Host.app()).getReadableDatabase();
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "dbcustomer"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "listaform", "datos = 'SI'"));
		Host.type(form, 2, "123");
		// Moving focus off the key field fills fields 4 and 6 from the dbcustomer row matching
		// "123".
		form.findViewById(8).requestFocus();
		assertEquals("Acme Ltda|Bogota", ((TextView) form.findViewById(4)).getText() + "|"
				+ ((TextView) form.findViewById(6)).getText());

		ShadowToast.reset();
		// A second opening, with the data already stored, shows no download success toast within a
		// second.
		visita(500);
		Thread.sleep(1000);
		assertFalse(Host.toastShown("Descarga de datos exitosa."));

		// The same key, now followed by a SI/NO/N/A field: filling stops there.
		Intent login = new Intent(Host.app(), CeSeM_Formulario.class).putExtra("usuario", "Marta Mixta")
				.putExtra("cedula", "1003").putExtra("formulario", "9#Visita@PK cliente^1`Activo^2`Notas^1");
		// Built straight from an intent, skipping the login, with a form spec whose field after
		// the key is a SI/NO/N/A field.
		CeSeM_Formulario otra = Robolectric.buildActivity(CeSeM_Formulario.class, login).setup().get();
		Host.type(otra, 2, "123");
		otra.findViewById(9).requestFocus();
		assertEquals("", ((TextView) otra.findViewById(9)).getText().toString());
	}

	@Test
	public void qrCodeLandsInItsField() throws Exception {
		// Registers a scanner activity and its SCAN intent filter with the package manager, so the
		// app's scan intent resolves in the test.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(scanner, scan);
		CeSeM_Formulario form = visita(500);
		Host.button(form, "Lectura QR").performClick();
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		// A cancelled scan must leave field 8 empty.
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", ((TextView) form.findViewById(8)).getText().toString());
		Host.button(form, "Lectura QR").performClick();
		started = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "EQ-4471").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals("EQ-4471", ((TextView) form.findViewById(8)).getText().toString());
	}

	/** The server closes without an answer line: each send fails, and the third keeps the form pending. */
	@Test
	public void thirdUnansweredSendKeepsTheFormPending() throws Exception {
		CeSeM_Formulario form = ronda();
		// From here on, sends go to a server that reads the frame and closes without a reply.
		Host.serverAnswers(null);
		for (int i = 1; i <= 3; i++) {
			// Reset so each wait looks for a new timeout toast, not the one from the previous
			// round.
			ShadowToast.reset();
			Host.button(form, "Enviar").performClick();
			Host.waitForToast("Tiempo de espera agotado.");
		}
		assertTrue(Host.toastShown("No fue posible enviar dato."));
		Cursor c = new CeSeM_SQLite(Host.app()).getReadableDatabase().query("envios",
				new String[] { "dato" }, "estado = 'pendiente'", null, null, null, null);
		assertTrue(c.moveToFirst());
		// The stored row is the exact frame that would have been sent, closing bar included.
		assertEquals(HEAD + "1002|7|4.6097|-74.0817|1700000000000|todo en orden|1|Malo||", c.getString(0));
		c.close();
		// Keeping the form pending sends the app back to the login screen.
		Host.follow(form, CeSeM_Login.class);
	}

	@Test
	public void fourthSendWithoutNetworkKeepsTheFormPending() throws Exception {
		CeSeM_Formulario form = ronda();
		enviarSinRed(form);
		Cursor c = new CeSeM_SQLite(Host.app()).getReadableDatabase().query("envios",
				new String[] { "dato", "foto", "estado" }, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(HEAD + "1002|7|4.6097|-74.0817|1700000000000|todo en orden|1|Malo||", c.getString(0));
		// No photo was taken, so the foto column stays null.
		assertEquals(null, c.getString(1));
		assertEquals("pendiente", c.getString(2));
		c.close();
		Host.follow(form, CeSeM_Login.class);
	}
}
