/*
 * Runs the FIEL request wizard by turning button commands into panel changes on the shared
 * SolcediV2 state. Each move goes through the static list iterator SolcediV2.posicionPanel, whose
 * cursor sits just after the panel on screen. The code keeps that panel as child 2 of
 * SolcediV2.contenido. Going forward from the data panel checks the taxpayer type and the
 * representative's RFC, and going forward from the password panel asks for confirmation. Cancelar
 * and Guardar can both end the flow and show the main model.
 */
package mx.dravotra.gob.listeners;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;

import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.panelesGenReqFIEL.CapturaDatosFIEL;
import mx.dravotra.gob.panelesGenReqFIEL.EstableceContrasenia;
import mx.dravotra.gob.panelesGenReqFIEL.GuardaArchivos;

public class GenReqFIELListener implements ISolcediListener {

    /**
     * Set to a fresh CapturaDatosFIEL each time the flow steps back to the data panel.
     */
    public CapturaDatosFIEL capFiel;
    public static boolean panel1 = false;
    public static boolean panel2 = false;

    /**
     * Matches the command case-insensitively against siguiente, anterior, Cancelar and Guardar,
     * and only logs any other command as SEVERE. The cursor sits after the shown panel, so
     * nextIndex() is the shown index plus one. A value of 2 therefore means the data panel (index
     * 1) is on screen, and 3 means the password panel (index 2).
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String accion = event.getActionCommand();
        if (accion.equalsIgnoreCase("siguiente")) {
            int posicionPanel = SolcediV2.posicionPanel.nextIndex();

            /* Validación de campos para el siguiente panel */
            if (posicionPanel == 2) {
                CapturaDatosFIEL cdf = (CapturaDatosFIEL) SolcediV2.paneles.toArray()[1];
                cdf.lblErrorRFCLegal.setVisible(false);
                // nextIndex() does not move the cursor, so this is still 2 and the password panel
                // is fetched without leaving the data panel.
                int PEstableceContr = SolcediV2.posicionPanel.nextIndex();
                EstableceContrasenia es = (EstableceContrasenia) SolcediV2.paneles.get(PEstableceContr);
                // Old messages and both password fields are cleared first, so the password panel
                // always starts blank.
                SolcediV2.contribuyente.limpiaMsg();
                es.limpiaCamposContrasenia();
                es.arreglaColor();

                // For a physical person without a representative who is not the representative,
                // there is nothing more to check, so the wizard advances. If none of the three
                // taxpayer types matches, no panel change happens.
                if (SolcediV2.contribuyente.isPFisicaSinRL() && !SolcediV2.contribuyente.isRL()) {
                    /* Sí es Persona Física sin Representante Legal y no es
                     * el Representante Legal, entonces ya no vuelve a pedir
                     * los datos de los datos del representante legal.
                     */
                    SolcediV2.lbotones[2].setEnabled(false);
                    SolcediV2.lbotones[1].setVisible(true);
                    SolcediV2.getInstance().cambiaImagenSuperior("img2");
                    cdf.lblErrorRFCLegal.setVisible(false);
                    cambiaSiguientePanel();

                } else if (SolcediV2.contribuyente.isPFisicaConRL() || SolcediV2.contribuyente.isPMoral()) {
                    /* Sí es Pesona Física Con RL o Persona Moral */
                    if (!SolcediV2.contribuyente.getRFC().equals(SolcediV2.contribuyente.getRFCRL())) {
                        if (CapturaDatosFIEL.validaEdad(SolcediV2.contribuyente.getRFCRL())) {
                            cdf.lblErrorRFCLegal.setVisible(false);
                            SolcediV2.lbotones[2].setEnabled(false);
                            SolcediV2.lbotones[1].setVisible(true);
                            SolcediV2.getInstance().cambiaImagenSuperior("img2");
                            cambiaSiguientePanel();
                        } else {
                            cdf.lblErrorRFCLegal.setVisible(false);
                            cdf.txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(
                                    Color.decode(SolcediV2.getInstance().getLookAndFeelProperties()
                                    .getProperty("ALERT_TEX")), 2));
                            cdf.lblErrorRFCLegal.setForeground(Color.decode(
                                    SolcediV2.getInstance().
                                    getLookAndFeelProperties().getProperty("ALERT_TEX")));
                            cdf.lblErrorRFCLegal.setText(
                                    SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M18"));
                            cdf.lblErrorRFCLegal.setVisible(true);
                        }
                    } else {
                        cdf.txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(
                                Color.decode(SolcediV2.getInstance().getLookAndFeelProperties()
                                .getProperty("ALERT_TEX")), 2));
                        cdf.lblErrorRFCLegal.setForeground(Color.decode(
                                SolcediV2.getInstance().
                                getLookAndFeelProperties().getProperty("ALERT_TEX")));
                        cdf.lblErrorRFCLegal.setText(
                                SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M16"));
                        cdf.lblErrorRFCLegal.setVisible(true);
                    }
                }
                // Runs after every branch, so focus moves to the password field even when an error
                // kept the data panel showing.
                es.colocaFocusContrasenia();
            }
            if (posicionPanel == 3) {
                // A pending message on the contribuyente means the password checks failed, so
                // nothing moves.
                if (SolcediV2.contribuyente.existeMsg()) {
                    return;
                } else {
                    if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) {
                        // Continuar (0) shows jPGenerico1 on the password panel, Cancelar (1)
                        // returns to the data panel, and any other value does nothing.
                        int opc = CancelacionRequerimiento();
                        switch (opc) {
                            case 0:
                                EstableceContrasenia establece = (EstableceContrasenia) SolcediV2.paneles.toArray()[2];
                                establece.jPGenerico1.setVisible(true);
                                break;
                            case 1:
                                // The next() after the step back moves the cursor past the
                                // restored data panel, so nextIndex() is again its index plus one.
                                cambiaAnteriorPanel();
                                capFiel = new CapturaDatosFIEL();
                                capFiel.muestraImagenSuperior();
                                SolcediV2.refrescar();
                                SolcediV2.posicionPanel.next();
                                SolcediV2.contribuyente.limpiaMsg();
                                break;
                            default:
                                break;
                        }
                    } else {
                        // previousIndex() is the shown panel's index, so focus goes to the
                        // confirmation field of the password panel.
                        int posicion = SolcediV2.posicionPanel.previousIndex();
                        EstableceContrasenia es = (EstableceContrasenia) SolcediV2.paneles.get(posicion);
                        SolcediV2.contribuyente.limpiaMsg();
                        es.colocaFocusConfirmacion();
                    }
                }
            }
        } else if (accion.equalsIgnoreCase("anterior")) {
            // cambiaAnteriorPanel leaves the cursor before the panel now shown, so nextIndex() is
            // that panel's index. For example, going back from the password panel (cursor 3) reads
            // 1. Both 0 and 1 restore img1, hide lbotones[1] and re-enable lbotones[2].
            cambiaAnteriorPanel();
            int posicionPanel = SolcediV2.posicionPanel.nextIndex();
            if (posicionPanel == 0) {
                SolcediV2.getInstance().cambiaImagenSuperior("img1");
                SolcediV2.lbotones[1].setVisible(false);
                SolcediV2.lbotones[2].setEnabled(true);
            }
            if (posicionPanel == 1) {
                capFiel = new CapturaDatosFIEL();
                SolcediV2.getInstance().cambiaImagenSuperior("img1");
                SolcediV2.lbotones[1].setVisible(false);
                SolcediV2.lbotones[2].setVisible(true);
                SolcediV2.lbotones[2].setEnabled(true);
            }
            SolcediV2.refrescar();
            SolcediV2.posicionPanel.next();
            SolcediV2.contribuyente.limpiaMsg();
        } else if (accion.equalsIgnoreCase("Cancelar")) {
            accionCancelar();
        } else if (accion.equalsIgnoreCase("Guardar")) {
            GuardaArchivos guarda = new GuardaArchivos();
            // Only a true result from RequerimientoFIEL clears the request data and returns to the
            // main model; otherwise the wizard stays as it is.
            if (guarda.RequerimientoFIEL()) {
                SolcediV2.getInstance().limpiaDatosGRFiel();
                SolcediV2.contenido.removeAll();
                SolcediV2.getInstance().muestraModeloPrincipal();
                SolcediV2.ventanaPrincipal.setTitle("Certifica");
            }
        } else {
            Logger.getLogger(GenReqFIELListener.class.getName()).log(Level.SEVERE,
                    null, new Exception("No se reconoce la acción solicitada."));
        }
    }

    /**
     * The first previous() returns the panel on screen and the second returns the one before it,
     * which is added. For example, cursor 3 gives 2 and then 1, leaving the cursor at 1, so
     * callers follow with next().
     */
    public void cambiaAnteriorPanel() {
        int x = SolcediV2.contenido.getComponentCount();
        if (x > 1) {
            SolcediV2.contenido.remove(2);
        }
        SolcediV2.posicionPanel.previous();
        SolcediV2.contenido.add((Component) SolcediV2.posicionPanel.previous(), BorderLayout.CENTER);
    }

    /**
     * next() returns the new panel and leaves the cursor just after it, which keeps the invariant
     * the siguiente branch reads.
     */
    public static void cambiaSiguientePanel() {
        int x = SolcediV2.contenido.getComponentCount();
        if (x > 1) {
            SolcediV2.contenido.remove(2);
        }
        SolcediV2.contenido.add((Component) SolcediV2.posicionPanel.next(), BorderLayout.CENTER);
        SolcediV2.refrescar();
    }

    /**
     * Returns the index of the chosen option, which the switch in actionPerformed reads as 0 for
     * Continuar and 1 for Cancelar.
     */
    private int CancelacionRequerimiento() {
        return new DialogoMensaje("",
                SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M13"),
                DialogoMensaje.TIPO_INFORMACION, new String[]{"Continuar", "Cancelar"}).setJOptionPane();
    }

    /**
     * Metodo que se encarga de la accion del boton Cancelar, despues
     * de realizar alguna accion
     */
    private void accionCancelar() {
        // previousIndex() is the shown panel's index. Only an unchanged first panel (panelAnterior
        // -1) closes without asking. Otherwise mensaje_cerrar is asked, and only answer 0 clears
        // the request data and closes.
        int posicionPanel = SolcediV2.posicionPanel.previousIndex();
        int panelAnterior = posicionPanel - 1;
        JPGenerico panelGenerico = (JPGenerico) SolcediV2.paneles.get(posicionPanel);
        if (!panelGenerico.getIsCambiado() && panelAnterior < 0) {
            SolcediV2.contenido.removeAll();
            SolcediV2.ventanaPrincipal.setTitle("Certifica");
            SolcediV2.getInstance().muestraModeloPrincipal();
            return;
        }
        int opcion = new DialogoMensaje("",
                SolcediV2.getInstance().getPropiedadesGeneral().getProperty("mensaje_cerrar"),
                DialogoMensaje.TIPO_INFORMACION, 2).setJOptionPane();
        if (opcion == 0) {
            SolcediV2.contenido.removeAll();
            SolcediV2.getInstance().limpiaDatosGRFiel();
            SolcediV2.ventanaPrincipal.setTitle("Certifica");
            SolcediV2.getInstance().muestraModeloPrincipal();
        }
    }

    /**
     * Empty; this listener works only through actionPerformed.
     */
    @Override
    public void Cancelar() {
    }

    @Override
    public void Siguiente() {
    }

    @Override
    public void Anterior() {
    }

    @Override
    public void Guardar() {
    }
}
