/*
 * Holds one branch's name, password, confirmation, path and byte arrays, with a check per field
 * that isValid combines. The no-arg constructor goes through reset. The three-argument constructor
 * leaves conf_contrasenia null, so setConfirmacion must come before any confirmation check.
 */
package mx.dravotra.gob;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sucursal
{
    public static final int NOMBRE = 0;
    public static final int CONTRASENIA = 1;
    public static final int CONF_CONTRASENIA = 2;
    public String nombre, contrasenia, conf_contrasenia, pathElementos;
    public byte[] llave;
    public byte[] req;
    
    public String id;
    public Date dt;
    
    public void setNombre( String nombre )
    {
        this.nombre = nombre;
    }
    
    public void setContrasenia( String contrasenia )
    {
        this.contrasenia = contrasenia;
    }
    
    public void setConfirmacion( String confirmacion )
    {
        this.conf_contrasenia = confirmacion;
    }
    public Sucursal()
    {
        reset();
    }
    
    /**
     * Strings become "" and both arrays null, which makes the empty checks reject a fresh object.
     * dt is left as it was.
     */
    public void reset()
    {
        nombre = "";
        contrasenia = "";
        conf_contrasenia = "";
        pathElementos = "";
        llave = null;
        req = null;
        id = "";
    }
    
    public Sucursal( String nombre, String pass, String pathElementos )
    {
        this.nombre = nombre;
        this.contrasenia = pass;
        this.pathElementos = pathElementos;
    }
    
    /**
     * Verifica que la contraseña y su confirmación no esten vacias y coincidan
     */
    public boolean isValidContrasenias()
    {
        // Requires both values non-empty and equal: "abc"/"abc" gives true, and ""/"" gives false.
        if( contrasenia.length() > 0 && conf_contrasenia.length() > 0 )
        {
            if( contrasenia.equals( conf_contrasenia ) )
                return true;
            return false;
        }
        return false;
    }
  
	public boolean isValidNombre()
	{
	    if(nombre.isEmpty()==true) return false;
	    // Accepts 1 to 64 chars with none of / * : " < > | $ ?. For example, "Sucursal 1" passes
	    // and "a/b" fails, and the backslash is rejected separately below.
	    String regEx = "[^/*:\"<>|$?]{1,64}"; 
	    Pattern pat = Pattern.compile(regEx); 
	    Matcher mat = pat.matcher(nombre); 
	    boolean ret = mat.matches();
	    if(nombre.contains("\\")) ret=false;
	    return ret;
	}
	
	public boolean isValidConfirmacion()
	{
	    if(conf_contrasenia.isEmpty()==true) return false;
	    return true;
	}
	
	public boolean isValidContrasenia()
	{
        if(contrasenia.isEmpty()==true) return false;
        return true;
	}
	
	
	
	public boolean isValid()
	{
	    // Checks run in order and stop at the first failure, so the name is tested before either
	    // password value.
	    if(!isValidNombre() || !isValidContrasenia() || !isValidConfirmacion() || !isValidContrasenias())
	        return false;
	    return true;
	}
}
