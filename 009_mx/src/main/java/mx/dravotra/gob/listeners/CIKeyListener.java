package mx.dravotra.gob.listeners;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTextField;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.paneles.PCapturaInformacion;
import mx.dravotra.gob.utilerias.Validacion;

/**
 * Limita la longitud de los campos de sucursal y contrasenia, muestra la
 * fuerza de la contrasenia en el semaforo y habilita o deshabilita el boton
 * segun la validez de la sucursal actual.
 */
public class CIKeyListener implements KeyListener {

	private JButton component;
	private JTextField semaforo;

	public CIKeyListener(JButton comp, JTextField comp2) {
		component = comp;
		semaforo = comp2;
	}

	public void keyTyped(KeyEvent e) {
		if (e.getSource() instanceof JTextField) {
			JTextField dummy = (JTextField) e.getSource();

			if (!dummy.getName().contains("Contrasenia") && !dummy.getName().contains("Confirma")) {

				if (!dummy.getName().contains("Sucursal"))
					return;

				// Sucursal: maximo 64 caracteres
				if (dummy.getText().length() != 64)
					return;

			}

			else {

				// Contrasenia y confirmacion: maximo 256 caracteres
				if (dummy.getText().length() != 256)
					return;

			}

			// Con texto seleccionado la tecla lo reemplaza, asi que se permite
			if (dummy.getSelectedText() != null)
				return;

			// Consuming the key at exactly the limit drops the character before it is inserted, so
			// typing stops at 64 or 256 characters.
			e.consume();
		}
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {

		// The listener must only be registered on text fields, or this cast fails.
		JTextField j = (JTextField) e.getSource();

		if (j.getName().equals("tfContrasenia")) {
			int fuerza = Validacion.strength(j.getText());
			// Below 50 is red, from 50 up to below 75 is yellow, and 75 or more is green.
			if (fuerza < 50)
				semaforo.setBackground(Color.RED);
			else if (fuerza < 75)
				semaforo.setBackground(Color.YELLOW);
			else
				semaforo.setBackground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));

			if (!SolcediV2.getInstance().getSucursalActual().isValid()) {
				if (component.isEnabled()) {

					component.setEnabled(false);
				}
			}

			else if (SolcediV2.getInstance().getSucursalActual().isValid() && !component.isEnabled()) {
				PCapturaInformacion pfg = null;
				// The capture panel must be the second element in the panels collection's
				// iteration order, or this cast fails.
				pfg = (PCapturaInformacion) SolcediV2.paneles.toArray()[1];

				pfg.pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				pfg.pwfConfirma.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				component.setEnabled(true);
			}
		} else {

			// Keys in any other field also refresh both password borders and the button from the
			// current branch's validity.
			if (SolcediV2.getInstance().getSucursalActual().isValid()) {
				PCapturaInformacion pfg = null;
				pfg = (PCapturaInformacion) SolcediV2.paneles.toArray()[1];
				pfg.pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				pfg.pwfConfirma.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				component.setEnabled(true);
				component.setFocusable(true);
			} else {
				if (component.isEnabled())
					component.setEnabled(false);
			}
		}
	}
}
