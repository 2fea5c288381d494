package mx.dravotra.gob.listeners;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import mx.dravotra.gob.SolcediV2;

/**
 * Limpia el error del formulario cada vez que se agrega o elimina texto y la
 * sucursal actual es valida.
 */
public class CIDListener implements DocumentListener {

	public void insertUpdate(DocumentEvent e) {
		// The error is reset to 0 only while the current branch is valid; otherwise it keeps its
		// value.
		if (SolcediV2.getInstance().getSucursalActual().isValid())
			SolcediV2.getInstance().setError(0);
	}

	public void removeUpdate(DocumentEvent e) {
		if (SolcediV2.getInstance().getSucursalActual().isValid())
			SolcediV2.getInstance().setError(0);
	}

	public void changedUpdate(DocumentEvent e) {
	}
}
