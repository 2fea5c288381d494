/*
 * Checked exception that carries a Spanish message for failures in key generation, key encryption
 * and request building; getMensaje returns the same text as getMessage.
 */
package mx.gob.dravotra.sgi;

public class CompCriptException extends Exception {

    private void ver_CompCriptException() {
        String drversion_CompCriptException = "@(#) CompCript (U: XXXX : CompCriptException.java : "
                + "1 : 0 09/08/2012)";
    }

    public CompCriptException(String mensaje) {
        super(mensaje);
    }

    public String getMensaje() {
        return this.getMessage();
    }
}
