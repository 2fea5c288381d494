/*
 * Mutable holder for the subject values that CRequerimiento reads when it builds a certification
 * request: rfc, curp, nombre, unidadOrganizacional, correo and passRev. Every field starts null,
 * and each getter returns exactly what its setter stored, with no checks.
 */
package mx.gob.dravotra.sgi;

public class CDatosContrib {

    private String rfc;
    private String curp;
    /**
     * When passRev is left null, CRequerimiento uses a random Base64 string instead; when it is
     * set, it is hashed together with the rfc before use.
     */
    private String passRev;
    private String passLlave;
    private String nombre;
    private String unidadOrganizacional;
    private String correo;

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getCurp() {
        return curp;
    }

    public void setCurp(String curp) {
        this.curp = curp;
    }

    public String getPassRev() {
        return passRev;
    }

    public void setPassRev(String passRev) {
        this.passRev = passRev;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getUnidadOrganizacional() {
        return unidadOrganizacional;
    }

    public void setUnidadOrganizacional(String unidadOrganizacional) {
        this.unidadOrganizacional = unidadOrganizacional;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    /**
     * @return the passLlave
     */
    public String getPassLlave() {
        return passLlave;
    }

    /**
     * @param passLlave the passLlave to set
     */
    public void setPassLlave(String passLlave) {
        this.passLlave = passLlave;
    }
}
