/*
 * STAND-IN for the company's server, which is not part of this project. It answers the app's TCP
 * frames (port 3314), serves control points and form data over HTTP (ports 3000 and 3002),
 * takes photo uploads over FTP (port 21, user android) and pushes messages to the phone over UDP
 * (port 9876), all on 127.0.0.1, from the small data files in stubs/data. What it receives is kept
 * in memory (frames, photos) and under target/stub-received.
 */
package companyserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class CompanyServer {
	public static final int TCP_PORT = 3314, PUNTOS_PORT = 3000, DATOS_PORT = 3002, FTP_PORT = 21, PHONE_PORT = 9876;
	public static final String FTP_USER = "android", FTP_PASSWORD = "FTP_PASSWORD";
	public static final File DATA = new File("stubs/data"), RECEIVED = new File("target/stub-received");
	public static final File FTP_DIR = new File(RECEIVED, "ftp");
	/** Every frame received over TCP, in order; the photo bytes that followed a frame in photos. */
	public static final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
	public static final List<byte[]> photos = Collections.synchronizedList(new ArrayList<byte[]>());
	private static final Pattern PHOTO_SIZE = Pattern.compile("<(\\d+)>\\|\\|$");
	private static boolean started;

	public static void main(String[] args) throws Exception {
		if (args.length == 4 && args[0].equals("push")) {
			push(args[1], args[2], args[3]);
			return;
		}
		start();
		System.out.println("Company server stand-in listening on 127.0.0.1: TCP " + TCP_PORT + ", HTTP "
				+ PUNTOS_PORT + " and " + DATOS_PORT + ", FTP " + FTP_PORT);
	}

	/** Starts every listener once per JVM: the app's ports are fixed. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		FTP_DIR.mkdirs();
		final ServerSocket tcp = new ServerSocket(TCP_PORT, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread("stub-tcp") {
			public void run() {
				while (true) {
					try {
						final Socket s = tcp.accept();
						new Thread("stub-tcp-client") {
							public void run() {
								atender(s);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		servirArchivos(PUNTOS_PORT, "/android/ptocontrol/", new File(DATA, "ptocontrol"));
		servirArchivos(DATOS_PORT, "/android/datosForm/", new File(DATA, "datosForm"));
		iniciarFtp();
		started = true;
	}

	/** Sends one datagram to the phone, as the server does to deliver a message. */
	public static void send(String datagram) throws IOException {
		byte[] b = datagram.getBytes(StandardCharsets.UTF_8);
		DatagramSocket s = new DatagramSocket();
		s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), PHONE_PORT));
		s.close();
	}

	public static void push(String remitente, String asunto, String msj) throws IOException {
		send("01|" + remitente + "$" + asunto + "$" + msj);
	}

	static void atender(Socket s) {
		try {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			String frame = leerLinea(in);
			if (frame == null) {
				s.close();
				return;
			}
			frames.add(frame);
			registrar("frames.log", (frame + "\n").getBytes(StandardCharsets.UTF_8), true);
			String respuesta = responder(frame, in);
			OutputStream out = s.getOutputStream();
			out.write((respuesta + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			s.close();
		} catch (IOException e) {
			System.err.println("stub: " + e);
		}
	}

	/** Decides the answer from the frame: IMEI|type|fields... */
	static String responder(String frame, InputStream in) throws IOException {
		String[] f = frame.split("\\|", -1);
		String tipo = f.length > 1 ? f[1] : "";
		if (tipo.equals("01")) {
			for (String[] sup : leer("supervisores.txt", "\t")) {
				if (sup[0].equals(f[2])) {
					return sup[1] + "|" + sup[2] + (sup.length > 3 ? "|" + sup[3] : "") + "||";
				}
			}
			return "01|NO&||";
		} else if (tipo.equals("14")) {
			return "14|BN&||";
		} else if (tipo.equals("54")) {
			return "54|CL&||";
		} else if (tipo.equals("02")) {
			return clienteCercano(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
		} else if (tipo.equals("05")) {
			Matcher m = PHOTO_SIZE.matcher(frame);
			if (m.find()) {
				byte[] foto = leerBytes(in, Integer.parseInt(m.group(1)));
				photos.add(foto);
				registrar("photo-" + photos.size() + ".jpg", foto, false);
			}
			return "05|OK||";
		} else if (tipo.equals("03") || tipo.equals("04") || tipo.equals("06")) {
			return tipo + "|OK||";
		}
		return tipo + "|NO&||";
	}

	/** The nearest client within 800 m, the distance the app itself accepts. */
	static String clienteCercano(double lat, double lng) throws IOException {
		String respuesta = "0|NO&||";
		double mejor = 800;
		for (String[] c : leer("clientes.txt", ";")) {
			double d = distancia(lat, lng, Double.parseDouble(c[2]), Double.parseDouble(c[3]));
			if (d < mejor) {
				mejor = d;
				respuesta = c[0] + "|" + c[1] + "||";
			}
		}
		return respuesta;
	}

	static double distancia(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static List<String[]> leer(String archivo, String separador) throws IOException {
		List<String[]> filas = new ArrayList<String[]>();
		for (String linea : Files.readAllLines(new File(DATA, archivo).toPath(), StandardCharsets.UTF_8)) {
			if (!linea.trim().isEmpty()) {
				filas.add(linea.split(separador));
			}
		}
		return filas;
	}

	/** Reads one line byte by byte, so that photo bytes after it stay in the stream. */
	static String leerLinea(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			b.write(c);
		}
		if (c == -1 && b.size() == 0) {
			return null;
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
	}

	/** Reads the announced number of bytes, or what came before the sender stopped. */
	static byte[] leerBytes(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int leidos = 0;
		try {
			int r;
			while (leidos < n && (r = in.read(b, leidos, n - leidos)) != -1) {
				leidos += r;
			}
		} catch (SocketTimeoutException e) {
			System.err.println("stub: photo cut at " + leidos + " of " + n + " bytes");
		}
		return Arrays.copyOf(b, leidos);
	}

	static void registrar(String nombre, byte[] datos, boolean agregar) throws IOException {
		RECEIVED.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(RECEIVED, nombre), agregar);
		out.write(datos);
		out.close();
	}

	/** Serves the files under dir at prefix; 404 when absent. */
	static void servirArchivos(int puerto, final String prefijo, final File dir) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		http.createContext(prefijo, exchange -> {
			File f = new File(dir, exchange.getRequestURI().getPath().substring(prefijo.length()));
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
	}

	static void iniciarFtp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(FTP_PORT);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(FTP_PASSWORD);
		user.setHomeDirectory(FTP_DIR.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		factory.setUserManager(users.createUserManager());
		factory.getUserManager().save(user);
		factory.createServer().start();
	}
}
