/*
 * Keeps one TCP connection to the CeSeM_init server for line-based exchanges, optionally followed
 * by raw photo bytes. conectaServidor must run first. Each envioDato then writes one
 * newline-terminated line and returns the single reply line, or "error" when the connection isn't
 * usable, and cierraConexion closes the socket. The socket and address are created once per
 * instance.
 */
package com.evvolor.cesem;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class EnviosTCP {
	private String respuestaServidor = "";
	private boolean conectado = false;
	private Socket socket = new Socket();
	/**
	 * Resolved when the instance is built, so later changes to CeSeM_init.host or puerto don't
	 * affect it.
	 */
	private SocketAddress ska = new InetSocketAddress(CeSeM_init.host,CeSeM_init.puerto);
	
	public void conectaServidor() {
		try {
			// The connect times out after 10 s; on any failure conectado stays false, and every
			// send answers "error".
			this.socket.connect(this.ska, 10000);
			this.conectado = true;
			Log.i("EnviosTCP","Conectado al servidor.");
		} catch (Exception e) {
			this.conectado = false;
		}
	}
	
	public String envioDato(String str) {
		String respuesta = "error";
		try {
			if (this.conectado == true) {
				BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
				out.write(str + '\n');
				out.flush();
				this.socket.setSoTimeout(10000);
				// A server that closes without replying makes this null, and null is returned as
				// it is, not as "error".
				this.respuestaServidor = in.readLine();
				Log.i("EnviosTCP", "Respuesta del Servidor: "+ this.respuestaServidor);
				respuesta = this.respuestaServidor;
			}
			else {
				respuesta = "error";
			}
		} catch(Exception e) {
			// A broken connection isn't used again; later sends answer "error".
			this.conectado = false;
		}
		return respuesta;
	}
	
	public String envioDato(String str, byte[] fotografia) { 
		String respuesta = "error";
		try {
			if (this.conectado == true) {
				BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
				out.write(str +'\n');
				out.flush();
				// The photo bytes follow the text line on the same stream with no length sent.
				DataOutputStream outToServer = new DataOutputStream(this.socket.getOutputStream());
				outToServer.write(fotografia,0,fotografia.length);
				// The read timeout is 20 s here, against 10 s for text-only sends, because the
				// reply comes only after the photo upload.
				this.socket.setSoTimeout(20000);
				this.respuestaServidor = in.readLine();
				Log.i("EnviosTCP", "Respuesta del Servidor: "+ this.respuestaServidor);
				respuesta = this.respuestaServidor;	
			}
			else {
				respuesta = "error";
			}
		} catch(Exception e) {
			// A broken connection isn't used again; later sends answer "error".
			this.conectado = false;
		}
		return respuesta;
	}
	
	public void cierraConexion() {
		try {
			this.socket.close();
		} catch (IOException e) {}
	}
}
