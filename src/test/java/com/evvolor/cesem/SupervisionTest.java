/*
 * Tests the supervisor path against CompanyServer. A login with code 1001 opens
 * CeSeM_UbicaClienteSup, and a GPS fix then finds the nearest client. Control points are loaded,
 * chosen and deleted, and the shift and supervision reports go out as TCP frames, which are read
 * back through Host.lastFrame. The helpers build on each other: supervisor() logs in, located()
 * adds a good fix at Banco Central, and choosePointAndLocateByNetwork() uses points loaded
 * earlier. Loading points needs a client code, so every test that uses points first loads them
 * from a located supervisor.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import companyserver.CompanyServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-15: locating the client, control points, shifts and the supervision report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupervisionTest {
	/**
	 * This is what frames 03 and 04 must carry after their type: the login code 1001, the latitude
	 * and longitude of the located fix, and a millisecond time that the expected photo names below
	 * also use.
	 */
	static final String FIX = "1001|4.6097|-74.0817|1700000000000";

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	/**
	 * Each call logs in again and returns a new supervisor screen, so one test can hold several of
	 * these screens at once.
	 */
	private static CeSeM_UbicaClienteSup supervisor() throws Exception {
		return Host.followWhenStarted(Host.typeAndEnter("1001"), CeSeM_UbicaClienteSup.class);
	}

	/**
	 * The client name stays empty until a location succeeds, and the waits below poll for that
	 * change.
	 */
	private static String cliente(CeSeM_UbicaClienteSup sup) {
		return ((TextView) sup.findViewById(R.id.textView3)).getText().toString();
	}

	/** A supervisor located at Banco Central by a good GPS fix. */
	private static CeSeM_UbicaClienteSup located() throws Exception {
		CeSeM_UbicaClienteSup sup = supervisor();
		// Accuracy 12 is accepted; the values 80 and 900 used in other tests are refused.
		Host.locate(LocationManager.GPS_PROVIDER, 4.6097, -74.0817, 12);
		Host.click(sup, R.id.button1);
		// The name appears only once the server has answered, so it is waited for rather than read
		// at once.
		Host.waitFor(() -> !cliente(sup).isEmpty());
		return sup;
	}

	@Test
	public void locatingTheClientByGps() throws Exception {
		CeSeM_UbicaClienteSup sup = supervisor();
		// At accuracy 80 the fix is refused on the spot with a toast. The next fix, at 5,-75, is
		// accurate but far from every client, so the server answers "0|NO&||" and no client is
		// found.
		Host.locate(LocationManager.GPS_PROVIDER, 4.6097, -74.0817, 80);
		Host.click(sup, R.id.button1);
		assertTrue(Host.toastShown("Precisión no válida"));
		Host.locate(LocationManager.GPS_PROVIDER, 5.0, -75.0, 12);
		Host.click(sup, R.id.button1);
		Host.waitForToast("No se localiza cliente.");

		Host.locate(LocationManager.GPS_PROVIDER, 4.6097, -74.0817, 12);
		Host.click(sup, R.id.button1);
		Host.waitFor(() -> cliente(sup).equals("Banco Central"));
		// Frame 02 carries the latitude and longitude. The answer names client 501, Banco Central,
		// which sets codClient and stores exactly one codcliente row.
		assertEquals(Host.IMEI + "|02|4.6097|-74.0817||", Host.lastFrame());
		assertEquals("501", CeSeM_init.codClient);
		assertEquals(1, Host.rows("codcliente"));
	}

	/** A reply with no "|" names no client, not even the last one; no line at all is a failed send. */
	@Test
	public void unnamedOrUnansweredReplies() throws Exception {
		CeSeM_UbicaClienteSup sup = located();
		Host.serverAnswers("SIN SEPARADOR");
		Host.click(sup, R.id.button1);
		Host.waitForToast("No se localiza cliente.");
		Host.serverAnswers(null);
		Host.click(sup, R.id.button1);
		Host.waitForToast("Tiempo de espera agotado.");

		// The shift report must also time out while the server still gives no answer.
		shadowOf(sup).clickMenuItem(R.id.menu_turnos);
		CeSeM_Turnos turnos = Host.follow(sup, CeSeM_Turnos.class);
		((Spinner) turnos.findViewById(R.id.spinner1)).setSelection(1);
		// Earlier toasts are cleared so that the "Dato enviado" check below sees only this send;
		// selection 1 is a real option, while index 0 is refused, as shiftReport shows.
		ShadowToast.reset();
		Host.click(turnos, R.id.button1);
		Host.waitForToast("Tiempo de espera agotado.");
		assertFalse(Host.toastShown("Dato enviado"));
	}

	@Test
	public void loadingControlPoints() throws Exception {
		CeSeM_UbicaClienteSup sup = supervisor();
		shadowOf(sup).clickMenuItem(R.id.menu_loadpuntos);
		// No client has been located on this screen yet, so there is no client code and loading is
		// refused.
		Host.waitForToast("codCliente nulo");
		CeSeM_UbicaClienteSup norte = supervisor();
		Host.locate(LocationManager.GPS_PROVIDER, 4.7110, -74.0721, 12);
		Host.click(norte, R.id.button1);
		Host.waitFor(() -> cliente(norte).equals("Hospital Norte"));
		shadowOf(norte).clickMenuItem(R.id.menu_loadpuntos);
		// The load for Hospital Norte fails.
		Host.waitForToast("No fue posible cargar puntos.");
		// The latest dialog must be dismissed after a failure as well, not only after a success.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		sup = located();
		shadowOf(sup).clickMenuItem(R.id.menu_loadpuntos);
		Host.waitForToast("Puntos cargados");
		// Banco Central yields two points; later tests wait for these two rows before they use
		// them.
		assertEquals(2, Host.rows("puntos"));
	}

	private static void choosePointAndLocateByNetwork(CeSeM_UbicaClienteSup sup, int point) throws Exception {
		shadowOf(sup).clickMenuItem(R.id.menu_puntos);
		CeSeM_Puntos puntos = Host.follow(sup, CeSeM_Puntos.class);
		shadowOf((ListView) puntos.findViewById(R.id.listview1)).performItemClick(point);
		// Choosing a point finishes the list screen at once and leaves the supervisor screen in
		// front.
		assertTrue(puntos.isFinishing());
		Host.click(sup, R.id.button1);
		// The coarse network fix (accuracy 900) is given after the click, so the app must wait for
		// a new location. The seven-second sleep covers that wait before the distance to the
		// chosen point is judged.
		Host.locate(LocationManager.NETWORK_PROVIDER, 4.6099, -74.0815, 900);
		Thread.sleep(7000);
	}

	@Test
	public void choosingAPointLocatesWithoutGps() throws Exception {
		shadowOf(located()).clickMenuItem(R.id.menu_loadpuntos);
		Host.waitFor(() -> Host.rows("puntos") == 2);
		CeSeM_UbicaClienteSup sup = supervisor();
		// Point 1 is too far from 4.6099,-74.0815, so the distance is refused and no client is
		// shown; point 0 is close and names Banco Central.
		choosePointAndLocateByNetwork(sup, 1);
		Host.waitForToast("Distancia NO aprobada");
		assertEquals("", cliente(sup));
		choosePointAndLocateByNetwork(sup, 0);
		Host.waitFor(() -> cliente(sup).equals("Banco Central"));
		// Once a client is named, button2 opens CeSeM_General, the report's first screen.
		Host.click(sup, R.id.button2);
		Host.follow(sup, CeSeM_General.class);
	}

	@Test
	public void deletingControlPoints() throws Exception {
		CeSeM_UbicaClienteSup sup = located();
		shadowOf(sup).clickMenuItem(R.id.menu_loadpuntos);
		Host.waitFor(() -> Host.rows("puntos") == 2);
		shadowOf(sup).clickMenuItem(R.id.menu_puntos);
		CeSeM_Puntos puntos = Host.follow(sup, CeSeM_Puntos.class);
		shadowOf((ListView) puntos.findViewById(R.id.listview1)).performItemClick(0);
		// Deleting runs from the supervisor screen's menu after a point was chosen; the rows are
		// gone at once, with no wait.
		shadowOf(sup).clickMenuItem(R.id.menu_delpuntos);
		assertEquals(0, Host.rows("puntos"));

		// The chosen point is gone: a poor fix gives up instead of waiting forever.
		CeSeM_UbicaClienteSup again = supervisor();
		Host.locate(LocationManager.GPS_PROVIDER, 4.6097, -74.0817, 900);
		Host.click(again, R.id.button1);
		// Seven seconds lets the app's wait for a better fix run out before the refusal toast is
		// expected.
		Thread.sleep(7000);
		Host.waitForToast("Precisión no válida");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The photo screens of the report, with their Foto button. */
	private static final Class<?>[] FOTO_SCREENS = { CeSeM_Guarda.class, CeSeM_Armamento.class, CeSeM_Comunicaciones.class };

	@Test
	public void photoIsRefusedWhenItsFolderCannotBeMade() throws Exception {
		// Storage unavailable: where it should be mounted there is a plain file.
		ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("sdcard", null).toPath());
		// Each photo screen is built on its own, outside the report flow, because the refusal
		// happens when Foto (button2) is pressed.
		for (Class<?> cls : FOTO_SCREENS) {
			ShadowToast.reset();
			Activity screen = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup().get();
			Host.click(screen, R.id.button2);
			assertTrue(Host.toastShown("No se puede guardar la fotografía."));
			// No camera activity may be started when the folder cannot be made.
			assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
		}
	}

	/** The process dies while the camera is open; Android rebuilds the screen from its saved state. */
	@Test
	public void photoTakenWhileTheProcessDiedIsKept() throws Exception {
		// All three screens share this name prefix; the expected paths add v, a and c for the
		// three screens, in that order.
		CeSeM_init.nombreGralFoto = "501-" + Host.IMEI + "-1700000000000-";
		for (Class<?> cls : FOTO_SCREENS) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup();
			Host.click(screen.get(), R.id.button2);
			Bundle saved = new Bundle();
			// Saving state, stopping, and clearing every static mediaFile mimic a process death:
			// the rebuilt screen can then learn the photo path only from the saved Bundle.
			screen.pause().saveInstanceState(saved).stop();
			CeSeM_Guarda.mediaFile = CeSeM_Armamento.mediaFile = CeSeM_Comunicaciones.mediaFile = null;
			Activity back = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup(saved).get();
			// The camera intent that the first screen started is delivered as a result to the
			// rebuilt screen, as Android does after it recreates an activity.
			shadowOf(back).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		}
		// Photos go under a Supervision folder on external storage, named by the shared prefix
		// plus the letter for each screen.
		String dir = new File(Environment.getExternalStorageDirectory(), "Supervision") + File.separator + CeSeM_init.nombreGralFoto;
		assertEquals(dir + "v.png|" + dir + "a.png|" + dir + "c.png", CeSeM_init.rutaFotoGuarda + "|"
				+ CeSeM_init.rutaFotoArmamento + "|" + CeSeM_init.rutaFotoComunicaciones);
	}

	@Test
	public void photoRefusedByTheServerStaysOnTheDevice() throws Exception {
		CeSeM_Documental documental = Robolectric.buildActivity(CeSeM_Documental.class).setup().get();
		File foto = new File(Host.app().getFilesDir(), "v.png");
		Files.write(foto.toPath(), new byte[] { 1, 2, 3 });
		CeSeM_init.rutaFotoGuarda = foto.getPath();
		CeSeM_init.nombreFotoGuarda = "ocupado";
		// A directory named "ocupado" in the FTP home makes the server refuse an upload of that
		// name; after the refusal the local photo must still exist.
		new File(CompanyServer.FTP_DIR, "ocupado").mkdirs();
		documental.ftp1();
		assertTrue(foto.exists());
	}

	@Test
	public void shiftReport() throws Exception {
		CeSeM_UbicaClienteSup sup = located();
		shadowOf(sup).clickMenuItem(R.id.menu_turnos);
		CeSeM_Turnos turnos = Host.follow(sup, CeSeM_Turnos.class);
		Host.click(turnos, R.id.button1);
		// With no option chosen on the spinner, sending is refused.
		assertTrue(Host.toastShown("Debe seleccionar una opción válida."));
		((Spinner) turnos.findViewById(R.id.spinner1)).setSelection(3);
		Host.type(turnos, R.id.editText1, "relevo a tiempo");
		Host.click(turnos, R.id.button1);
		Host.waitForToast("Dato enviado");
		// Frame 04 carries FIX, the option index 3 and the remark, ending in "||"; once it is
		// sent, the app returns to the login screen.
		assertEquals(Host.IMEI + "|04|" + FIX + "|3|relevo a tiempo||", Host.lastFrame());
		Host.follow(turnos, CeSeM_Login.class);
	}

	@Test
	public void supervisionReportWithPhotos() throws Exception {
		// These are the names the two photos must get on the FTP server: client 501, the IMEI and
		// the shared time, plus v for the guard and r for risks. Files left over from an earlier
		// run are deleted so that the final wait cannot pass on them.
		String foto = "501-" + Host.IMEI + "-1700000000000-";
		File guardaFtp = new File(CompanyServer.FTP_DIR, foto + "v.png");
		File riesgosFtp = new File(CompanyServer.FTP_DIR, foto + "r.png");
		guardaFtp.delete();
		riesgosFtp.delete();
		CeSeM_UbicaClienteSup sup = located();
		Host.click(sup, R.id.button2);
		CeSeM_General general = Host.follow(sup, CeSeM_General.class);
		Host.type(general, R.id.editText1, "Juan Perez");
		for (int id : new int[] { R.id.spinner1, R.id.spinner2, R.id.spinner3, R.id.spinner4, R.id.spinner5 }) {
			((Spinner) general.findViewById(id)).setSelection(1);
		}
		Host.click(general, R.id.button1);

		CeSeM_Guarda guarda = Host.follow(general, CeSeM_Guarda.class);
		Host.click(guarda, R.id.radio0, R.id.radio2, R.id.radio4);
		Host.click(guarda, R.id.button1);
		// The guard form is left incomplete on purpose, so a toast must appear and no next screen
		// may start.
		assertTrue(Host.toastShown("Debe completar el formulario."));
		assertTrue(shadowOf(guarda).peekNextStartedActivity() == null);
		// radio7 completes the form, and button2 opens the camera, whose result Host.takePhoto
		// delivers.
		Host.click(guarda, R.id.radio7, R.id.button2);
		Host.takePhoto(guarda);
		Host.type(guarda, R.id.editText4, "uniforme ok");
		Host.click(guarda, R.id.button1);

		CeSeM_Armamento armamento = Host.follow(guarda, CeSeM_Armamento.class);
		Host.click(armamento, R.id.radio8, R.id.radio10, R.id.radio12, R.id.radio14, R.id.radio16);
		Host.type(armamento, R.id.editText5, "S123");
		Host.type(armamento, R.id.editText4, "limpia");
		Host.click(armamento, R.id.button1);

		CeSeM_Comunicaciones com = Host.follow(armamento, CeSeM_Comunicaciones.class);
		Host.click(com, R.id.radio18, R.id.radio20, R.id.radio22, R.id.radio25);
		((Spinner) com.findViewById(R.id.spinner1)).setSelection(2);
		Host.type(com, R.id.editText4, "celular");
		Host.click(com, R.id.button1);

		CeSeM_Elementos elementos = Host.follow(com, CeSeM_Elementos.class);
		Host.click(elementos, R.id.radio1, R.id.radio3, R.id.radio5, R.id.radio8);
		Host.type(elementos, R.id.editText2, "linterna");
		Host.click(elementos, R.id.button1);

		CeSeM_Riesgos riesgos = Host.follow(elementos, CeSeM_Riesgos.class);
		Host.click(riesgos, R.id.radio0, R.id.radio3, R.id.button2);
		Host.takePhoto(riesgos);
		Host.type(riesgos, R.id.editText3, "cables sueltos");
		Host.click(riesgos, R.id.button1);

		CeSeM_Documental documental = Host.follow(riesgos, CeSeM_Documental.class);
		Host.click(documental, R.id.radio34, R.id.radio36, R.id.radio38, R.id.radio1);
		Host.type(documental, R.id.editText1, "al dia");
		Host.click(documental, R.id.button1);
		// Documental ends by asking whether to start a new report at the same point.
		Host.shownDialog("Desea generar un nuevo reporte en el punto?");
		// Frame 03 joins each screen's answers in screen order (General, Guarda, Armamento,
		// Comunicaciones, Elementos, Riesgos, Documental), with "||" closing every section; the
		// photo letters v and r come near the end.
		assertEquals(Host.IMEI + "|03|" + FIX + "|1|Juan Perez|1|0|1|1||" + "1|1|1|0|uniforme ok||"
				+ "1|1|1|1|1|S123|limpia||" + "1|2|1|1|0||celular||" + "1|1|1|0|linterna||"
				+ "1|cables sueltos|0|||" + "1|1|1|0|al dia|v|||r|||", Host.lastFrame());
		// The photos are uploaded after the frame is sent, so both FTP files are polled until each
		// has content.
		Host.waitFor(() -> guardaFtp.length() > 0 && riesgosFtp.length() > 0);
	}
}
