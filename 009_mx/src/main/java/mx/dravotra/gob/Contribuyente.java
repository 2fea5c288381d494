package mx.dravotra.gob;

import java.util.Vector;

import mx.dravotra.gob.utilerias.Validacion;

/**
 * 
 * Esta clase auxiliar asentar y manipular toda la información personal del RFC y credenciales de FIEL
 * del contribuyente, representante, etc. Del mismo modo, ofrece funciones para validar
 * los datos que se mantienen en clases o que son recibidas del usuario.
 *
 */
public class Contribuyente 
{
    /**
     * Field ids 0 to 3; ContraseniaPistasGRF uses 4 to 7, and Sucursal numbers its own fields from
     * 0.
     */
    public static final int srfc = 0;
    public static final int scurp = 1;
    public static final int scorreo = 2;
    public static final int sRfcRL = 3;
    
    // Variables correspondientes a la Credencial del contribuyente
    private String rfc, nombre_o_rs, curp, email, rfc_rl, nombre_rl, curp_rl, correo;
    
    // Variable para asentar mensaje de error.
    private String msg;
    private mx.dravotra.gob.utilerias.Validacion valida;
    
    // datos para la FIEL
    // Infomación adicional de la PKI
    public static ContraseniaPistasGRF contraseniaPistas;
    // Sucursales sobre las que se trabajará
    public static Vector<Sucursal> sucursales;
    
    // Flags de validación para el tipo de trámite a realizar
    public boolean tieneRepresentante;
    public boolean esMenorEdad;
    
    // Variales para pasar "parametros" entre clases
    public String bandera;
    public int banderaPanel, banderaContra;
    
    public Contribuyente()
    {
        // Each construction discards any branches and password data stored by earlier instances.
        sucursales = new Vector<Sucursal>();
        contraseniaPistas = new ContraseniaPistasGRF();
    }
    
    // Getters y setters para los elementos de la PKI
    public void setCurp( String curp )
    {
        this.curp = curp;
    }

    public String getCurp()
    {
        return curp;
    }

	public void setCorreo( String correo )
    {
        this.correo = correo;
    }

    public String getCorreo()
    {
        return correo;
    }

    public void setCurpRL( String curp_rl )
    {
        this.curp_rl = curp_rl;
    }

    public String getCurpRL()
    {
        return curp_rl;
    }
    public void setRFC( String rfc )
    {
    	this.rfc = rfc;
    }
    public String getRFC()
    {
    	return this.rfc;
    }
    public void setNombreORazonSocial( String nombre )
    {
    	this.nombre_o_rs = nombre;
    }
    public String getNombreORazonSocial()
    {
    	return this.nombre_o_rs;
    }

    public void setEmail( String email )
    {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }
    
    public void setRFCRL( String rfc_rl )
    {
        this.rfc_rl = rfc_rl;
    }

    public String getRFCRL()
    {
        return rfc_rl;
    }
    
    /**
     * Inserta el vector de sucursales que funcionarán como repositorio donde se dará de alta 
     * credencial y se genera o regeneran respectivamente la contraseña y pistas para esa sucursal
     * @param sucursales
     */
    public void setSucursales( Vector<Sucursal> sucursales )
    {
        // Stores the caller's vector in the shared static field, so later changes to that vector
        // are seen here.
        Contribuyente.sucursales = sucursales;
    }

    /**
     * Obtiene el vector sucursales, el cual será un repositorio de las sucursales del contribuyente
     * @return
     */
    public Vector<Sucursal> getSucursales()
    {
        return sucursales;
    }
    
    
    /**
     * Establece un mensaje de error al mantenedor msg
     * que fué producto de un proceso en particular
     * @param msg
     */
    public void setMgs( String msg )
    {
        this.msg = msg;
    }

    /**
     * Obtiene el mensaje establecido anteriormente
     * @return {@link String} mensaje de error producto de un proceso en especifico
     */
    public String getMsg()
    {
        // Null and empty both yield "", so callers never receive null.
        if( msg != null && msg.length() > 0 )
        {
            return msg;
        }
        return "";
    }
    
    public boolean existeMsg() 
    {
        if( msg != null && msg.length() > 0 )
            return true;
        return false;
    }
    
    public void limpiaMsg()
    {
        // Set to "" rather than null; existeMsg then returns false.
        msg = "";
    }

	/**
	 * Valida el RFC ingresado por el usuario.
	 * @return {@link Boolean} isRFC
	 */
	public boolean isRFC() 
	{
		if( rfc == null )
			return false;
		
		// Validacion de rfc persona fisica o moral
		valida = new Validacion();
		if( !Validacion.rfc( rfc ) )
			return false;
		
		return true;
	}

	/**
	 * Valida la CURP ingresada por el usuario.
	 * @return {@link Boolean} isCurp
	 */
	public boolean isCurp() 
	{
		if( curp == null || curp.equals( "" ) )
			return false;
		
		// Validacion del curp del usuario
		if( !Validacion.curp( curp ) )
			return false;
		
		// A CURP that passes the format check still fails if Validacion.fecha rejects it for the
		// "curp" kind.
		if( Validacion.fecha( "curp", curp ) == false ){
			return false;
		}
		
		return true;
	}

	/**
	 * Valida el correo ingresado por el usuario
	 * @return {@link Boolean} isCorreo
	 */
	public boolean isCorreo() 
	{	
		if( email == null ){
			return false;
		}
		
		// Validacion del correo del usuario
		if( !Validacion.correo( email ) )
			return false;
		
		return true;
	}
	
	public boolean isRL()
	{	
		if( rfc_rl == null ){
			return false;
		}
		
		// Validacion del rfc del representante legal
		if( !Validacion.rfc( rfc_rl ) || rfc_rl.length() !=  13)
			return false;
		return true;
	}
	
	/**
	 * Valida los datos si es persona fisíca sin representante legal
	 * @return {@link Boolean} datos validos
	 */
	public boolean isPFisicaSinRL()
	{
		// Checks run in order and stop at the first failure; the RFC is not checked here, so isRFC
		// must be called separately.
		if( !isCorreo() )
			return false;
	
		if( !isCurp() )
		    return false;
		return true;
	}
	
	/**
	 * Valida los datos si es persona fisíca con representante legal
	 * @return {@link Boolean} datos validos
	 */
	public boolean isPFisicaConRL()
	{
		if( !isCorreo() )
			return false;
		
		if( !isCurp() )
			return false;
		
		if( !isRL() )
			return false;
		
		return true;		
	}
	
	/**
	 * Valida los datos si es persona moral con representante legal
	 * @return {@link Boolean} datos validos
	 */
	public boolean isPMoral()
	{
	    // rfc is read without a null check, so it must be set before this call; a 13-character RFC
	    // is rejected for this case.
	    if( rfc.length() == 13 )
	    {
	        return false;
	    }
		if( !isCorreo() )
			return false;
		
		if( !isRL() )
			return false;
		if(rfc_rl.length()!=13)
			return false;
		return true;		
	}
	
	 /**
     * Establece la bandera del tipo de contribuyente en base si tiene o no representante legal
     * @param tieneRep {@link Boolean} tiene o no representante
     *                                 para realizar su tramite
     */
    public void setTieneRepLeg( boolean tieneRep )
    {
        tieneRepresentante = tieneRep;
    }

    /**
     * obtiene el estado para saber si tiene o no representante legal
     * para realizar su tramite
     * @return {@link Boolean} tiene representante
     */
    public boolean getTieneRepLeg()
    {
        return tieneRepresentante;
    }
    
    /**
     * Establece la bandera del tipo de contribuyente
     * para realizar su tramite sobre si el contribuyente es menor o no.
     * @param esMenor {@link Boolean} es menor
     */
	public void setIsMenorEdad( boolean esMenor )
	{
	    esMenorEdad = esMenor;
	}
	
	/**
     * obtiene el estado sobre si es menor o no.
     * @return {@link Boolean} es menor
     */
	public boolean getIsMenorEdad(){
		return esMenorEdad;
	}
   
}
