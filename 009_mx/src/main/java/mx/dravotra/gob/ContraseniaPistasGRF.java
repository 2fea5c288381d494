/*
 * Holds a password, its confirmation and two hints, and checks them against one another through
 * separate boolean methods. Each check reads the current fields, so the setters must be called
 * first. Both hint-2 checks turn a null hint 2 into an empty string as a side effect.
 * buscarPistaEnPassword uses only its arguments and reports whether the password appears literally
 * inside the hint.
 */
package mx.dravotra.gob;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Clase para almacenar datos de contraseña y pistas, const.
 *
 */
public class ContraseniaPistasGRF {
    private String contrasenia;
    private String confirContrasenia;
    private String pista1;
    private String pista2;
	// Constantes para identificar los campos
    public static final int scontrasenia = 4;
	public static final int sConfirContrasenia = 5;
	public static final int spista1 = 6;
	public static final int spista2 = 7;
	
	public void setContrasenia( String contrasenia )
    {
        this.contrasenia = contrasenia;
    }

    public String getContrasenia()
    {
        return contrasenia;
    }

	public void setConfirContrasenia( String confirContrasenia )
    {
		this.confirContrasenia = confirContrasenia;
    }

    public String getConfirContrasenia()
    {
        return confirContrasenia;
    }
    
    public void setPista1( String pista1 )
    {
        this.pista1 = pista1;
    }

    public String getPista1()
    {
        return pista1;
    }

    public void setPista2( String pista2 )
    {
        this.pista2 = pista2;
    }

    public String getPista2()
    {
        return pista2;
    }
	
    /**
     * validar contrasenia
     */
    public boolean isContrasenia() {
		if (this.contrasenia == null)
			return false;
		
		// Length counts UTF-16 chars, and the bounds are inclusive: "abcdefg" (7) fails,
		// "abcdefgh" (8) passes.
		if (this.contrasenia.length() < 8 || this.contrasenia.length() > 256)
			return false;
		
		return true;
	}

    public boolean isConfirmacionContrasenia() {
		// Both values must be non-null, and the comparison is case-sensitive, so "Clave123" and
		// "clave123" do not match.
		if (this.confirContrasenia == null || this.contrasenia == null)
			return false;

		if (!this.contrasenia.equals(this.confirContrasenia))
			return false;
		
		return true;
	}
	
    public boolean isPista1() {
		// Only the exact string " " is rejected here; a hint of two spaces passes.
		if (this.pista1 == null || this.pista1.equals(" "))
			return false;
		
		// The length test catches the empty hint. A null password never equals the hint, so in
		// that case the hint passes.
		if (this.pista1.length() <= 0 || this.pista1.equals(this.contrasenia))
			return false;
		
		return true;
	}

    public boolean isPista2DiferentPista1() {
		if (this.pista2 == null)
			this.pista2 = "";
		
		// Two empty hints are accepted, but equal non-empty hints are not. A null hint 1 makes
		// equals false, and the && then skips the call on it.
		if (this.pista2.equals(this.pista1) && !this.pista1.equals(""))
			return false;
		
		return true;
	}
    
    public boolean isPista2DiferentContrasenia() {
		if (this.pista2 == null)
			this.pista2 = "";
		
		// Returns true when the password is null, because a string never equals null.
		if (!this.pista2.equals(this.contrasenia))
			return true;
		else
			return false;
	}
	
	/**
	 * buscar pista en contrasenia
	 * @param password String
	 * @param pista String
	 * @return
	 */
	public boolean buscarPistaEnPassword( String password, String pista )
    {
        // La contraseña se busca como texto literal, no como expresión regular
        Pattern p = Pattern.compile( Pattern.quote( password ) );
        // Quoting makes characters such as "." literal, and find accepts any occurrence: password
        // "ab" in hint "xaby" gives true.
        Matcher m = p.matcher( pista );
        return m.find();
    }
}
