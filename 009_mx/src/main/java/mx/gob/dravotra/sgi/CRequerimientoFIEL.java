/*
 * Request builder fixed to tipo "FIEL", so the subject gains an email address.
 */
package mx.gob.dravotra.sgi;

public class CRequerimientoFIEL extends CRequerimiento {

    public CRequerimientoFIEL() {
        super("FIEL");
    }

}
