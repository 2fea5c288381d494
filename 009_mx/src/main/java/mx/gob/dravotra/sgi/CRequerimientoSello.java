/*
 * Request builder fixed to tipo "SELLO", which adds a name and an organizational unit.
 */
package mx.gob.dravotra.sgi;

public class CRequerimientoSello  extends CRequerimiento {

    public CRequerimientoSello() {
		super("SELLO");		
	}
}
