/*
 * Holds process-wide static state shared by the activities: server address and port, device and
 * user identity, the located client and position, and the text and photo fields of the report.
 */
package com.evvolor.cesem;

public class CeSeM_init {
	/**
	 * Read from the cesem.host system property, with a fixed fallback when it isn't set.
	 */
	public static String host = System.getProperty("cesem.host", "203.0.113.10");
	public static int puerto = 3314;
	public static String IMEI;
	public static double latitud;
	public static double longitud;
	public static long hora;
	public static String documento;
	/**
	 * "NO" means no client code is known; callers compare it ignoring case.
	 */
	public static String codClient = "NO";
	/**
	 * While this is "NO", ubicar in CeSeM_UbicaClienteSup skips its network fallback.
	 */
	public static String cliente = "NO";
	public static String guarda, comunicaciones, armamento, documental,
			elementos, riesgos, general;
	public static String indiceMSj;
	public static String rutaFotoCondiciones, rutaFotoGuarda, rutaFotoArmamento;
	public static String rutaFotoComunicaciones, rutaFotoActos;
	public static String habilitaFoto = "SI";
	public static String tramaFoto5;
	public static String nombreFotoCondiciones, nombreFotoGuarda,
			nombreFotoArmamento;
	public static String nombreFotoComunicaciones, nombreFotoActos,
			nombreGralFoto;
	public static String tramaFotoGuarda;
	public static String tramaFotoArmamento;
	public static String tramaFotoComunicaciones;
	public static String tramaFotoRiesgos;

}
