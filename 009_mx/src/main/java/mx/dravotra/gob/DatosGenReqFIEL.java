/*
 * Keeps the password, start directory and two hints in static fields, so every instance shares
 * them. Each setter overwrites the value that all instances read through the getters, and
 * tieneReprentante is reached only as a public static field.
 */
package mx.dravotra.gob;

/**
 * 
 * Almacena toda la información para generar un REQ con todos los atributos de 
 * sus requerimientos.
 *
 */
public class DatosGenReqFIEL {
	public static String contrasenia;
	public static String DirectorioInicial;
	public static String pista1;
	public static String pista2;
	
	public static boolean tieneReprentante;

	public void setContrasenia(String contrasenia) {
		DatosGenReqFIEL.contrasenia = contrasenia;
	}

	public String getContrasenia() {
		return contrasenia;
	}

	public void setDirectorioInicial(String dirIni) {
		DatosGenReqFIEL.DirectorioInicial = dirIni;
	}

	public String getDirectorioInicial() {
		return DirectorioInicial;
	}

	public void setPista1(String pista1) {
		DatosGenReqFIEL.pista1 = pista1;
	}

	public String getPista1() {
		return pista1;
	}

	public void setPista2(String pista2) {
		DatosGenReqFIEL.pista2 = pista2;
	}

	public String getPista2() {
		return pista2;
	}

}
