/*
 * Gathers the helpers every test uses to play the device and the user. prepare resets server logs,
 * permissions, telephony, location, battery, media and network before each test. launch, follow
 * and typeAndEnter open activities the way Android would from their intents; click, type, button
 * and shownDialog act on screens. waitFor runs the main looper until a condition holds, since the
 * app posts results from worker threads. The server side is CompanyServer, whose frames and photos
 * lists the tests read, or a one-line socket server from serverAnswers when a test needs a missing
 * or odd reply.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import companyserver.CompanyServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part of every job, set up on Robolectric's host: IMEI, network, locations, battery,
 * sound, camera; and the stand-in company server, started once per JVM.
 */
final class Host {
	/**
	 * The telephony shadow reports this device id, and every frame starts with it.
	 */
	static final String IMEI = "356938035643809";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Clearing frames and photos means lastFrame and the photo list hold only this test's traffic.
	 */
	static void prepare() throws Exception {
		CompanyServer.start();
		CompanyServer.frames.clear();
		CompanyServer.photos.clear();
		Application app = app();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Sticky, so the app reads level 80 of scale 100 whenever it asks; that 80 is the battery
		// value in the alarm frames.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		// Every media source reports a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// These static CeSeM_init fields are set back here, and so is the port, which
		// serverAnswers and some tests change.
		CeSeM_init.cliente = "NO";
		CeSeM_init.codClient = "NO";
		CeSeM_init.puerto = CompanyServer.TCP_PORT;
		network(true);
	}

	/**
	 * Points the app's TCP frames at a server of the test's own that reads each frame's line and
	 * answers reply, or closes with no line when reply is null.
	 */
	static void serverAnswers(String reply) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below into
		// CeSeM_init.puerto.
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					// Reads exactly one line, the frame, and ignores its content.
					new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					if (reply != null) {
						s.getOutputStream().write((reply + "\n").getBytes());
					}
				} catch (IOException e) {
					// A failure in accept or reading ends the loop and the thread.
					return;
				}
			}
		});
		// A daemon thread, so this endless loop does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		CeSeM_init.puerto = server.getLocalPort();
	}

	/**
	 * The device's media provider as far as a camera intent needs it: for an app targeting SDK 22,
	 * Android asks it to scan the file:// output (arg is its path); it answers with the file's own Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * arg is the file path; the answer bundle holds that same file's Uri under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining operations are not used by the capture flow and give empty answers.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection; true gives a connected mobile
		// network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static void locate(String provider, double lat, double lng, float accuracy) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(accuracy);
		// A fixed fix time, which reappears as 1700000000000 in the expected frames.
		loc.setTime(1700000000000L);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Runs the main looper so location listeners get the fix before this returns.
		idle();
	}

	static long rows(String table) {
		SQLiteDatabase db = new CeSeM_SQLite(app()).getReadableDatabase();
		long n = DatabaseUtils.queryNumEntries(db, table);
		// Closed at once, so the count leaves no open connection to the app's database.
		db.close();
		return n;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where the app's worker threads post, until cond holds (20 s at most). */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// A real-time deadline; the check comes right after idle, so a condition already true
		// returns without sleeping.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// Fails the test once 20 s have passed without the condition.
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	static boolean toastShown(String text) {
		idle();
		return ShadowToast.showedToast(text);
	}

	static String lastFrame() {
		// The newest frame; at least one must exist, or the list access throws.
		return CompanyServer.frames.get(CompanyServer.frames.size() - 1);
	}

	/** The launcher activity, found through the package manager as Android finds it. */
	static CeSeM_Login launch() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// Builds whatever class the manifest launches; the cast fails if that is not CeSeM_Login.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return (CeSeM_Login) Robolectric.buildActivity(cls, launch).setup().get();
	}

	/** Opens the activity that from started last, as Android does with its intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Takes the intent off the queue, so a second call sees the next started activity; fails
		// when its class differs from cls.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Waits until from has started an activity, and opens it. */
	static <T extends Activity> T followWhenStarted(Activity from, Class<T> cls) throws InterruptedException {
		// peek leaves the intent queued so that follow can take it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return follow(from, cls);
	}

	static CeSeM_Login typeAndEnter(String cedula) throws Exception {
		// A new login activity on every call, so earlier screens do not affect it.
		CeSeM_Login login = launch();
		((TextView) login.findViewById(R.id.editText1)).setText(cedula);
		login.findViewById(R.id.button1).performClick();
		return login;
	}

	static void click(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
	}

	/** A button that the activity built in code, found by its word. */
	static View button(Activity a, String text) {
		// Looks only at the direct children of linearLayout1, where the activity adds its buttons;
		// the first one with exactly this text wins.
		android.view.ViewGroup ly = a.findViewById(R.id.linearLayout1);
		for (int i = 0; i < ly.getChildCount(); i++) {
			View v = ly.getChildAt(i);
			if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(text)) {
				return v;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static Dialog shownDialog(String message) throws InterruptedException {
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && hasText(d, message)));
		// Returns the first dialog with the text, which the wait has shown to be there.
		return ShadowDialog.getShownDialogs().stream().filter(d -> hasText(d, message)).findFirst().get();
	}

	private static boolean hasText(Dialog d, String message) {
		// android.R.id.message is the message view of a platform alert dialog; dialogs without it
		// never match.
		TextView tv = d.findViewById(android.R.id.message);
		return tv != null && message.equals(tv.getText().toString());
	}

	/** Plays the camera app: writes a JPEG where the intent's EXTRA_OUTPUT points, then returns OK. */
	static File takePhoto(Activity a) throws Exception {
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		File out = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// The filled rectangle gives the image content, so the JPEG has real bytes for the server
		// to receive.
		img.getGraphics().fillRect(8, 8, 32, 24);
		ImageIO.write(img, "jpg", out);
		// Returns OK with null data, as a camera given EXTRA_OUTPUT does; the app must read the
		// picture from the file.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		return out;
	}
}
