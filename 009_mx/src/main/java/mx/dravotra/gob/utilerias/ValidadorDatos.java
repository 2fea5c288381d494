/*
 * Checks the text fields of a taxpayer data form as a Swing InputVerifier, choosing the check by
 * the field's component name. The checks themselves read shared static state on
 * SolcediV2.contribuyente and Contribuyente.contraseniaPistas, and two of them also call
 * Validacion.fecha. A failed check does not block focus; instead it stores a message from the ERR
 * properties on the shared contribuyente through setMgs. Every recognized field returns true, and
 * most also record their own name in bandera. Only a field with an unrecognized name returns
 * false.
 */
package mx.dravotra.gob.utilerias;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.panelesGenReqFIEL.CapturaDatosFIEL;

public class ValidadorDatos extends InputVerifier {

	@Override
	public boolean verify(JComponent input) {

		// The cast assumes this verifier is attached only to JTextField instances; any other
		// component throws ClassCastException here.
		JTextField tf = (JTextField) input;
		if (tf.getName().equals("txtRFCRepLeg")) {
			// The focusRL flag on CapturaDatosFIEL is cleared before any check runs, whatever the
			// outcome.
			CapturaDatosFIEL.focusRL = false;
			if (!tf.getText().equals("")) {
				if (SolcediV2.contribuyente.isRL()) {
					// A second check runs only after isRL passes; failing it sets the same
					// ERR_F_M02 message as an RFC rejected by isRL.
					if (!Validacion.fecha("rfcRL", null)) {
						SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M02"));
					}
					return true;
				} else {
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M02"));
				}
			} else {
				// This branch is reached only with empty text, which yields ERR_F_M11.
				if (tf.getText().length() == 0) {
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M11"));
				}
			}
			return true;
		} else if (tf.getName().equals("txtCURP")) {
			// The field name is recorded in bandera before validating, so it is set even when the
			// check fails.
			SolcediV2.contribuyente.bandera = "txtCURP";
			// Empty text and a failed isCurp both yield ERR_F_M10; passing isCurp but failing the
			// fecha check yields ERR_G_M3.
			if (tf.getText().length() > 0 && !tf.getText().isEmpty()) {
				if (SolcediV2.contribuyente.isCurp()) {
					if (!Validacion.fecha("curp", null)) {
						SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_G_M3"));
					}
					return true;
				}else{
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M10"));
					return true;
				}
				
			} else {
				SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M10"));
				return true;
			}
		}else if (tf.getName().equals("txtCorreo")) {
			SolcediV2.contribuyente.bandera = "txtCorreo";
			if (SolcediV2.contribuyente.isCorreo()) {
				return true;
			} else {
				SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M03"));
				return true;
			}
		}else if (tf.getName().equals("txtContraseña")) {
			SolcediV2.contribuyente.bandera = "txtContraseña";
			// Validity comes from the state held in contraseniaPistas. The field text is used only
			// to choose empty (ERR_F_M04) versus invalid (ERR_F_M14).
			if (Contribuyente.contraseniaPistas.isContrasenia())
				return true;
			else {
				if(tf.getText().length() == 0){
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M04"));
				}else{
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M14"));
				}
				return true;
			}
		} else if (tf.getName().equals("txtConfirContraseña")) {
			SolcediV2.contribuyente.bandera = "txtConfirContraseña";
			if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia())
				return true;
			else {
				if(tf.getText().length() == 0){
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M12"));
				}else{
					// The message is wrapped in html tags, unlike the others, so a Swing label
					// renders it as HTML.
					SolcediV2.contribuyente.setMgs("<html>" + SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M05") + "</html>");
				}
				return true;
			}
		}else if (tf.getName().equals("txtConfirContraseñaRen")) {
			// No bandera assignment here, so bandera keeps the name of the last field that set it.
			if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia())
				return true;
			else {
				if(tf.getText().length() == 0){
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M12"));
				}else{
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M05"));
				}
				return true;
			}
		}
		else if (tf.getName().equals("txtPista1")) {
			SolcediV2.contribuyente.bandera = "txtPista1";
			if (Contribuyente.contraseniaPistas.isPista1()){			
				// When pista1 is valid, containment in the password is checked first (ERR_G_M2).
				// Only otherwise, and only if pista2 is non-null, is equality with pista2 reported
				// (ERR_F_M08).
				if(Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(),Contribuyente.contraseniaPistas.getPista1()))
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_G_M2"));
				else
					if(Contribuyente.contraseniaPistas.getPista2()!= null && !Contribuyente.contraseniaPistas.isPista2DiferentPista1())
						SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M08"));
				return true;
			}else{
				// A non-empty invalid hint gives ERR_F_M07; an empty one gives ERR_F_M06.
				if(tf.getText().length() > 0)
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M07"));
				else
				SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M06"));
				return true;
				}
			} else if (tf.getName().equals("txtPista2")) {
			SolcediV2.contribuyente.bandera = "txtPista2";
			// The first test is that pista2 differs from the password; failing it gives ERR_F_M07
			// regardless of whether the field is empty.
			if (Contribuyente.contraseniaPistas.isPista2DiferentContrasenia()){
				if(Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(),Contribuyente.contraseniaPistas.getPista2()))
					SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_G_M2"));
				else
					if(Contribuyente.contraseniaPistas.isPista2DiferentPista1())
						return true;
					else
						SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M08"));
				return true;
			}else{
				SolcediV2.contribuyente.setMgs(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M07"));
				return true;
				}
			}
		// Reached only for field names not matched above.
		return false;
	}
}
