/*
 * Takes a pushed message from the database through the message list and the reply screen, then
 * checks the TCP frame that the reply sends. The message is pushed and stored before the menu is
 * opened. Each next screen is reached from the one before it through Host.follow.
 */
package com.evvolor.cesem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import companyserver.CompanyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: read a pushed message and answer it. Alone in its JVM: it owns port 9876. */
@RunWith(RobolectricTestRunner.class)
public class ReplyMessageTest {
	@Test
	public void storedMessageIsListedShownAndAnswered() throws Exception {
		Host.prepare();
		CeSeM_Login login = Host.launch();
		Thread.sleep(500);
		CompanyServer.push("Central", "Ronda", "Revisar puerta norte");
		Host.waitFor(() -> Host.rows("mensajes") == 1);

		shadowOf(login).clickMenuItem(R.id.menu_mensajes);
		CeSeM_Mensajes lista = Host.follow(login, CeSeM_Mensajes.class);
		ListView lv = lista.findViewById(R.id.listview2);
		// A list item shows position, sender and subject, "1. Central: Ronda"; the body appears
		// only on the reply screen, under the subject.
		assertEquals("1. Central: Ronda", lv.getItemAtPosition(0).toString());
		shadowOf(lv).performItemClick(0);
		CeSeM_ResponderMSJ msj = Host.follow(lista, CeSeM_ResponderMSJ.class);
		assertEquals("Ronda: \nRevisar puerta norte", ((TextView) msj.findViewById(R.id.textView112)).getText().toString());

		// The first send has the answer still empty and must be refused with a toast before the
		// answer is typed.
		Host.click(msj, R.id.button1);
		assertTrue(Host.toastShown("Debe ingresar la respuesta a enviar"));
		((TextView) msj.findViewById(R.id.editText111)).setText("Cerrada");
		Host.click(msj, R.id.button1);
		Host.waitForToast("Respuesta enviada");
		// The reply goes out as frame type 06: the IMEI, then one field that quotes sender,
		// subject and body followed by the answer, ending in "||". CompanyServer answers "06|OK||"
		// to that type, which leads to the "Respuesta enviada" toast.
		assertEquals(Host.IMEI + "|06|De: Central; Ronda: Revisar puerta norte; RESPUESTA: Cerrada||", Host.lastFrame());
	}
}
