/*
 * Drives the certificate-renewal wizard, reacting to each button command in actionPerformed. The
 * first step checks that the certificate is a valid, unexpired FIEL and that the email is valid.
 * It then installs a four-panel sequence in SolcediV2 and moves through it with siguiente and
 * anterior. Both methods walk the shared ListIterator SolcediV2.posicionPanel and swap the
 * component held at index 2 of SolcediV2.contenido, while botones installs the label-to-command
 * buttons for each step. The signing step builds the renewal request with CRenovacion, and
 * guardaArchivos saves the files and can send them on a background thread behind a modal loading
 * dialog.
 */
package mx.dravotra.gob.listeners;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mx.gob.dravotra.sgi.CRenovacion;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;
import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.panelesRenovacion.PCertVigente;
import mx.dravotra.gob.panelesRenovacion.PEnviarArchivo;
import mx.dravotra.gob.panelesRenovacion.PEstablecerContra;
import mx.dravotra.gob.panelesRenovacion.PFirmarGuardarArchivo;
import mx.dravotra.gob.utilerias.DatosCertificado;

/**
 * <p>Implementación de los métodos de la interfáz ISolcediListener y del evento de
 * java.awt.ActionListener para el flujo de funcionalidades en el modelo de
 * renovación.</p>
 */
public class RenovacionListener implements ISolcediListener {

    /**
     * Step codes passed to botones to pick a button set; they select a case in its switch and are
     * not indexes into flujo.
     */
    private static final int EstablecerContra = 0;
    private static final int FirmarGuardarArchivo = 1;
    private static final int EnviarArchivo = 2;
    private static final int CertVigente = 3;
    /**
     * Panel sequence handed to SolcediV2. Slot 0 receives the certificate panel already on screen,
     * and slots 1 to 3 receive new password, sign-and-save and send panels.
     */
    private JPanel[] flujo = new JPanel[4];

    /**
     * <p>Método para preparar el arreglo con la refeencia de los paneles en el
     * flujo del proceso.</p>
     */
    private void flujoDelPanels() {
        // Slot 0 is filled beforehand in actionPerformed, so the sequence starts with the panel
        // the user is leaving.
        flujo[1] = new PEstablecerContra();
        flujo[2] = new PFirmarGuardarArchivo();
        flujo[3] = new PEnviarArchivo();
        // Replaces the shared panel list, so any earlier iterator over it must be replaced as
        // well, which the next line does.
        SolcediV2.solcediPrincipal.setPanelesContenido(flujo);
        // Puts the cursor before slot 0; siguiente(true) then skips the certificate panel and
        // shows slot 1.
        SolcediV2.posicionPanel = SolcediV2.paneles.listIterator(0);
        SolcediV2.refrescar();
    }

    /**
     * <p>Carga la imagen de la cabecera desde los recursos, dependiendo del paso
     * donde se encuentre el cliente.</p>
     *
     * @param path, ruta de la imagen en los recursos.
     * @return un objeto BufferedImage, o null si no se pudo leer.
     */
    public static BufferedImage setImage(String path) {
        URL url = null;
        // carga la ruta donde esta la imagen
        url = SolcediV2.solcediPrincipal.getClass().getResource(path);
        try {
            // A read failure is logged and null is returned, so callers pass a possibly null image
            // to setPanelSuperiorUnico.
            return ImageIO.read(url);
        } catch (IOException ioex) {
            Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ioex);
        }
        return null;
    }

    /**
     * <p>Método para mostrar el siguiente panel del flujo y establecer la botonera
     * que le corresponde.</p>
     *
     * @param primero boolean: si es true se avanza una posición adicional en el iterador.
     */
    public static void siguiente(boolean primero) {
        // Index 2 of contenido is where the step panel lives; the components before it are kept
        // across steps.
        int x = SolcediV2.contenido.getComponentCount();
        System.out.println("int x " + x);
        if (x > 1) {
            // The old step panel must be removed before the new one is added to
            // BorderLayout.CENTER, or both would be children of contenido.
            SolcediV2.contenido.remove(2);// remueve el panel de contenido actual
        }
        // With primero the element under the cursor is skipped. After flujoDelPanels the cursor is
        // at 0, so next() passes slot 0 and the next call returns slot 1.
        if (primero) {
            SolcediV2.posicionPanel.next();
        }
        // next() leaves the cursor just after the shown panel, so previousIndex() then gives that
        // panel's position; anterior and accionCancelar rely on this.
        Component comp = (Component) SolcediV2.posicionPanel.next();
        System.out.println("Componente Renovacion = " + comp.getName());
        SolcediV2.contenido.add(comp, BorderLayout.CENTER);
        String name = comp.getName();
        // Dispatch is by component name, so each panel must carry exactly one of these four names
        // or no button set is installed.
        if (name.compareTo("EstablecerContra") == 0) {
            botones(EstablecerContra);
            // The password panel is cleared each time it is entered, so values typed earlier are
            // never shown again.
            int posicion = SolcediV2.posicionPanel.previousIndex();
            muestraCamposContrasenia(posicion);
        } else if (name.compareTo("FirmarGuardarArchivo") == 0) {
            botones(FirmarGuardarArchivo);
        } else if (name.compareTo("EnviarArchivo") == 0) {
            botones(EnviarArchivo);
        } else if (name.compareTo("CertVigente") == 0) {
            botones(CertVigente);
        }
        SolcediV2.refrescar();
    }

    /**
     * <p>Método para procesar las acciones sobre los botones de la botonera cuando se
     * presione el botón con la etiqueta "Anterior" en cualquier paso de la
     * renovación, exceto el primero.</p>
     *
     * @param primero si es false se retrocede una posición adicional en el iterador.
     */
    public void anterior(boolean primero) {
        // Going back drops pending messages and resets the password flag before the previous panel
        // is shown.
        SolcediV2.contribuyente.limpiaMsg();
        SolcediV2.contribuyente.banderaContra = 0;
        // One less than siguiente's count: removal happens only when contenido holds more than two
        // components, that is when a panel sits at index 2.
        int x = SolcediV2.contenido.getComponentCount() - 1;
        System.out.println("X: " + x);
        if (x > 1) {
            SolcediV2.contenido.remove(2);// remueve el panel de contenido actual
            System.out.println("X menos: " + SolcediV2.contenido.getComponentCount());
        }
        // Because siguiente leaves the cursor after the current panel, the first previous()
        // returns the current panel again, and only the second reaches the one before it.
        if (!primero) {
            System.out.println("primero " + primero);
            SolcediV2.posicionPanel.previous();
        }
        // Example: panels 0 to 3 with the cursor after panel 2. The extra previous() returns 2,
        // this one returns 1, which is shown, and next() puts the cursor after 1.
        Component comp = (Component) SolcediV2.posicionPanel.previous();
        SolcediV2.contenido.add(comp, BorderLayout.CENTER);
        String name = comp.getName();
        // Restores the cursor convention of siguiente (cursor just after the shown panel) so that
        // later forward and cancel moves compute positions the same way.
        SolcediV2.posicionPanel.next();
        try {
            // Returning to the password panel shows header image 1 and the first step's button set
            // with Next enabled.
            if (name.compareTo("EstablecerContra") == 0) {
                BufferedImage img = setImage("recursos/imagenes/Ren_Proceso_1.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);
                botones(CertVigente);
                SolcediV2.habilitaSiguiente();
            } else if (name.compareTo("FirmarGuardarArchivo") == 0) {
                botones(FirmarGuardarArchivo);
            } else if (name.compareTo("EnviarArchivo") == 0) {
                botones(EnviarArchivo);
            } else if (name.compareTo("CertVigente") == 0) {
                BufferedImage img = setImage("recursos/imagenes/Ren_Proceso_1.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);
                botones(CertVigente);
                SolcediV2.habilitaSiguiente();
            }
        } catch (Exception e) {
            Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, e);
        }
        SolcediV2.refrescar();
    }

    /**
     * <p>Método que procesará y validará si existió un cambio en datos en JTextField o si estos aun
     * tienen sus valores pre-establecidos.</p>
     */
    private void accionCancelar() {
        // Index of the panel on screen; it is -1 when nothing has been shown yet and is then
        // clamped to 0 below.
        int posicionPanel = SolcediV2.posicionPanel.previousIndex();
        int panelAnterior = 0;
        panelAnterior = posicionPanel - 1;
        // panelAnterior is taken before the clamp, so a -1 position gives -2 and counts as the
        // first panel.
        if (posicionPanel < 0) {
            posicionPanel = 0;
        }
        JPGenerico panelGenerico = (JPGenerico) SolcediV2.paneles.get(posicionPanel);
        // Confirmation is asked only if the current panel reports changes or is not the first one;
        // on the untouched first panel the wizard closes at once.
        if (panelGenerico.getIsCambiado() || panelAnterior >= 0) {
            int opcion = new DialogoMensaje("", SolcediV2.getInstance().getPropiedadesGeneral().getProperty("mensaje_cerrar"), DialogoMensaje.TIPO_INFORMACION, 2).setJOptionPane();
            if (opcion == 0) {
                // Resets the wizard: clears the content, discards renewal data and returns to the
                // main model with the default title.
                SolcediV2.contenido.removeAll();
                SolcediV2.getInstance().limpiaDatosRenovacion();
                SolcediV2.getInstance().muestraModeloPrincipal();
                SolcediV2.ventanaPrincipal.setTitle("Certifica");
            }
        } else {
            SolcediV2.contenido.removeAll();
            SolcediV2.getInstance().limpiaDatosRenovacion();
            SolcediV2.getInstance().muestraModeloPrincipal();
            SolcediV2.ventanaPrincipal.setTitle("Certifica");
        }
    }

    /**
     * <p>El evento actionPerformed se utiliza para procesar todos los eventos del
     * proceso de renovación.</p>
     *
     * @param e, evento en los diferentes botones o hiperliga utilizado.
     */
    public void actionPerformed(ActionEvent e) {
        // The first entry of the shared panel list must be the certificate panel; its email and
        // certificate fields receive the error marks below.
        PCertVigente certVigente = (PCertVigente) SolcediV2.paneles.toArray()[0];
        // The certificate data is rebuilt from the current path on every event, so each command
        // sees the latest path.
        SolcediV2.datCert = new DatosCertificado(SolcediV2.sRutaCert);
        if (e.getActionCommand().compareTo("Cancelar") == 0) {
            accionCancelar();
        } else if (e.getActionCommand().compareTo("siguiente_cargaInfo") == 0) {
            SolcediV2.datCert = new DatosCertificado(SolcediV2.sRutaCert);
            // Saves the certificate panel on screen into slot 0 before flujoDelPanels installs the
            // sequence.
            flujo[0] = (JPanel) SolcediV2.contenido.getComponent(2);
            String sEsFiel = null;
            // Checks run in order: FIEL type (error ERR_R_M01), then validity (ERR_R_M02), then
            // email (ERR_R_M03). Only when all pass does the wizard move forward.
            if (esFiel()) {
                sEsFiel = "El certificado es de FIEL";
                System.out.println(sEsFiel);
                if (esVigente()) {
                    try {
                        // The sequence is installed before the email check, so the iterator is
                        // already back at position 0 when the email turns out invalid.
                        flujoDelPanels();
                        SolcediV2.contribuyente.setCorreo(certVigente.txtCorreo.getText());
                        if (SolcediV2.contribuyente.isCorreo()) {
                            SolcediV2.contribuyente.limpiaMsg();
                            SolcediV2.posicionPanel.nextIndex();
                            // Slot 1 of the sequence is the password panel; its estado picks
                            // header image 2 when it is 2 and image 3 otherwise.
                            PEstablecerContra es = (PEstablecerContra) SolcediV2.paneles.toArray()[1];
                            es.arreglaColor();
                            if (es.estado == 2) {
                                BufferedImage img = setImage("recursos/imagenes/Ren_Proceso_2.jpg");
                                SolcediV2.getInstance().setPanelSuperiorUnico(img);
                            } else {
                                BufferedImage img = setImage("recursos/imagenes/Ren_Proceso_3.jpg");
                                SolcediV2.getInstance().setPanelSuperiorUnico(img);
                            }
                            // Advances from slot 0 to the password panel, as traced at
                            // flujoDelPanels.
                            siguiente(true);
                        } else {// correo no válido: se marca el error
                            SolcediV2.posicionPanel.previousIndex();
                            // Focus goes to the email field only if slot 0 really is a certificate
                            // panel.
                            Component jp = (Component) SolcediV2.paneles.toArray()[0];
                            if (jp instanceof PCertVigente) {
                                PCertVigente pdc = (PCertVigente) jp;
                                pdc.setFocoCorreo();
                            }
                            certVigente.txtCorreo.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                            certVigente.lblErrorCorreo_CRL.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M03"));
                            certVigente.lblErrorCorreo_CRL.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                            certVigente.lblErrorCorreo_CRL.setVisible(true);
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    // FIEL but expired: the certificate field is marked in red with message
                    // ERR_R_M02.
                    certVigente.jTextField1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    certVigente.lblErrorCER.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M02"));
                    certVigente.lblErrorCER.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    certVigente.lblErrorCER.setVisible(true);
                }
            } else {
                // Not a FIEL, or the certificate could not be read (esFiel returns false on any
                // exception): marked with ERR_R_M01.
                certVigente.jTextField1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                certVigente.lblErrorCER.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M01"));
                certVigente.lblErrorCER.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                certVigente.lblErrorCER.setVisible(true);
            }
        } else if (e.getActionCommand().compareTo("siguiente_genLlaves") == 0) {
            try {
                // Does nothing while the contributor still has a pending message.
                if (!SolcediV2.contribuyente.existeMsg()) {
                    // Unconfirmed password: the error ERR_R_M05 is shown and focus moves to the
                    // confirmation field, and the user stays on the same panel.
                    if (!Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) {
                        SolcediV2.contribuyente.limpiaMsg();
                        SolcediV2.posicionPanel.previousIndex();
                        PEstablecerContra es = (PEstablecerContra) SolcediV2.paneles.toArray()[1];
                        es.arreglaColor();
                        es.lblErrorConfitContra.setVisible(true);
                        es.lblErrorConfitContra.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M05"));
                        es.lblErrorConfitContra.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                        es.jConfirmaPassword.setFocusable(true);
                        es.jConfirmaPassword.requestFocus(true);
                    } else {
                        // Option 0 (Continuar) keeps the user on this panel and reveals the inner
                        // generic panel with header image 2. Option 1 (Cancelar) clears the
                        // password fields and goes back one step.
                        String[] options = {"Continuar", "Cancelar"};
                        int iResp = new DialogoMensaje("", SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M10"), DialogoMensaje.TIPO_INFORMACION, options).setJOptionPane();
                        // mostrar imagen superior 2
                        if (iResp == 0) {
                            BufferedImage img = setImage("recursos/imagenes/Ren_Proceso_2.jpg");
                            SolcediV2.getInstance().setPanelSuperiorUnico(img);
                            // Slot 1 is the password panel, the same one cast at the failure
                            // branch above.
                            PEstablecerContra es = (PEstablecerContra) SolcediV2.paneles.toArray()[1];
                            es.jPGenerico1.setVisible(true);
                        } else if (iResp == 1) {
                            // regresar a establecer contraseña
                            int posicion = SolcediV2.posicionPanel.previousIndex();
                            // The fields are cleared before anterior runs, while previousIndex
                            // still points at the password panel.
                            muestraCamposContrasenia(posicion);
                            anterior(false);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else if (e.getActionCommand().compareTo("siguiente_envia") == 0) {
            // A null key password means it was never entered; the signing panel then shows
            // ERR_R_M04 and takes focus.
            if (SolcediV2.sPassLlavePriv != null) {
                if (generaRen(SolcediV2.sPassLlavePriv)) {// aqui se genera la solicitud digital renovada
                    if (guardaArchivos()) {// guarda los archivos generados
                        System.out.println("Archivo almacenado");
                    }
                }
            } else {
                // Slot 2 of flujo is the sign-and-save panel created in flujoDelPanels.
                PFirmarGuardarArchivo pfg = (PFirmarGuardarArchivo) flujo[2];
                pfg.lblErrorClaveFielArchivo.setVisible(true);
                pfg.lblErrorClaveFielArchivo.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M04"));
                pfg.lblErrorClaveFielArchivo.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                pfg.clavePrivada.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                pfg.setFoco();
            }
        } else if (e.getActionCommand().compareTo("terminar") == 0) {
            // Slot 3 is the send panel. Its header image is made visible again before the wizard
            // returns to the main model.
            PEnviarArchivo enviar = (PEnviarArchivo) flujo[3];
            SolcediV2.contenido.removeAll();
            enviar.imagenSuperior.setVisible(true);
            SolcediV2.getInstance().limpiaDatosRenovacion();
            SolcediV2.getInstance().muestraModeloPrincipal();
        } else if (e.getActionCommand().compareTo("Anterior") == 0) {
            // anterior(false) steps back exactly one panel from the one on screen.
            anterior(false);
        }
    }

    /**
     * <p>Método para validar si el certificado es de FIEL.</p>
     *
     * @return boolean, true si es de FIEL, de lo contrario false.
     */
    private boolean esFiel() {
        try {
            // Any exception while reading the certificate or its type yields false, so an
            // unreadable path is reported as "not FIEL".
            DatosCertificado cert = new DatosCertificado(SolcediV2.sRutaCert);
            boolean esFiel = false;
            String tipoCert = cert.tipoDeCertificado();
            if (tipoCert.compareTo("FIEL") == 0) {
                esFiel = true;
            }
            return esFiel;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * <p>Método para checar que el certificado este vigente.</p>
     *
     * @return boolean, true si el certificado está vigente, de lo contrario false.
     */
    private boolean esVigente() {
        // Validity is read from the raw certificate bytes rather than from the path used by the
        // other checks.
        DatosCertificado datosCert = new DatosCertificado(SolcediV2.rawCert);
        Date fechaCert = datosCert.getVigenciaFinalAsDate();
        // Valid only while the current time is strictly before the end date; at or after it the
        // method returns false.
        if (new Date().before(fechaCert)) {
            System.out.println("vigente");
            return true;
        } else {
            System.out.println("vigente");
            return false;
        }
    }

    /**
     * Método para validar si la persona el fisica o moral.
     *
     * @return boolean, true si la persona es física, de lo contrario false.
     */
    private boolean esFisica() {
        // Classifies by RFC length: 13 characters give a physical person (true), 12 give a legal
        // entity (false), and null or any other length gives false.
        DatosCertificado cert = new DatosCertificado(SolcediV2.sRutaCert);
        boolean esFisica = false;
        String rfc = cert.getRfcTitular();
        if (rfc != null) {
            if (rfc.length() == 12) {
                esFisica = false;
            } else if (rfc.length() == 13) {
                esFisica = true;
            }
        }
        return esFisica;
    }

    /**
     * Método para cargar en el contribuyente los datos del titular del certificado.
     */
    private void obtieneDatos() {
        // Copies RFC, name or business name, representative RFC and CURP from the certificate at
        // sRutaCert into the shared contributor.
        DatosCertificado cert = new DatosCertificado(SolcediV2.sRutaCert);
        SolcediV2.contribuyente.setRFC(cert.getRfcTitular());
        SolcediV2.contribuyente.setNombreORazonSocial(cert.getNombreTitular());
        SolcediV2.contribuyente.setRFCRL(cert.getRfcRl());
        SolcediV2.contribuyente.setCurp(cert.getCurp());
    }

    /**
     * <p>Método para determinar las posibles acciones que se pueden realizar en el
     * modelo de renovación.</p>
     *
     * @param botonesDe entero, para distinguir la especificación de los botones en cada paso.
     */
    private static void botones(final int botonesDe) {
        String[] llaves = null;
        String[] valores = null;
        String[] valoresC = null;
        // Each case pairs button labels with the command strings that actionPerformed compares,
        // index by index.
        switch (botonesDe) {
            case 0:
                String[] llaves1 = {"Cancelar", "Anterior", "Siguiente"};
                String[] valores1 = {"Cancelar", "Anterior", "siguiente_genLlaves"};
                llaves = llaves1;
                valores = valores1;
                break;
            case 1:
                String[] llaves2 = {"Firmar y Guardar", "Cancelar"};
                String[] valores2 = {"siguiente_envia", "Cancelar"};
                llaves = llaves2;
                valores = valores2;
                break;
            case 2:
                String[] llaves3 = {"Terminar"};
                String[] valores3 = {"terminar"};
                llaves = llaves3;
                valores = valores3;
                break;
            // First step: Next sends siguiente_cargaInfo. anterior also uses this set when it
            // returns to the password panel.
            case 3:
                String[] llaves4 = {"Cancelar", "Siguiente"};
                String[] valores4 = {"Cancelar", "siguiente_cargaInfo"};
                llaves = llaves4;
                valores = valores4;
                break;
        }

        // A code outside 0 to 3 leaves both arrays null, which gives an empty table and so no
        // buttons.
        Hashtable botones = setHashBotones(llaves, valores);
        SolcediV2.getInstance().setBotonesBotoneraRen(botones);
        SolcediV2.refrescar();
    }

    /**
     * Método para crear el objeto tipo Hastable con el mapeo de las llaves y los
     * valores del campo action event del objeto Botón.
     * <p>Estas llaves corresponden a las cadenas que se mostraran en los botones.</p>
     *
     * @param key, arreglo con las etiquetas de los Botones.
     * @param value, arreglo con cadena del campo action event en los Botones.
     * @return botones, un objeto tipo hasttable con el mapeo de los botones y su valor.
     */
    private static Hashtable<String, String> setHashBotones(String[] key, String[] value) {
        Hashtable<String, String> botones = new Hashtable<String, String>();

        // A null array gives an empty table; a length mismatch gives null instead.
        if (key != null && value != null) {
            if (key.length != value.length) {
                // Example: labels {"Cancelar","Siguiente"} with a single command return null
                // rather than a partial map.
                return null;
            } else {
                for (int i = 0; i < key.length; i++) {
                    botones.put(key[i], value[i]);
                }
            }
        }
        return botones;
    }

    /**
     * <p>Método para almacenar la ruta donde se quiere que se almacenen el
     * requerimiento y la llave pública de renovación.</p>
     */
    private boolean guardaArchivos() {
        final JFileChooser escogeCert = new JFileChooser();
        new JFrame();
        File donde = null;
        // Only a folder can be chosen, and browsing starts at the certificate's folder.
        escogeCert.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        escogeCert.setDialogTitle("Ruta para guardar archivos");
        escogeCert.setCurrentDirectory(SolcediV2.fRutaCert);
        int showSaveDialog = escogeCert.showDialog(escogeCert, "Guardar");
        if (showSaveDialog == JFileChooser.APPROVE_OPTION) {
            donde = escogeCert.getSelectedFile();
            String path = "";
            // On macOS a chosen folder that does not exist falls back to its parent; other systems
            // use the selection as it is.
            if (System.getProperty("os.name").contains("Mac")) {
                if (donde.exists()) {
                    path = donde.getAbsolutePath();
                } else {
                    path = donde.getParent();
                }
            } else {
                path = donde.getAbsolutePath();
            }
            // The save folder and the RFC-based file names must be set before guardaLlavereq
            // writes the files.
            SolcediV2.reqllaves.setsRuta(path);
            SolcediV2.reqllaves.nombres(SolcediV2.contribuyente.getRFC());
            // A failed write returns false at once, with no message and no move to the send panel.
            if (SolcediV2.reqllaves.guardaLlavereq()) {
                SolcediV2.deshabilitaGuardar();
            } else {
                return false;
            }
            String mensaje = "<html>Ahora ya cuenta con una solicitud digital y su clave privada.<br>"
                    + "<br>Sus archivos quedaron almacenados en la siguiente ruta: <br>"
                    + SolcediV2.reqllaves.getsRuta() + "<br><br>Si cuenta usted con internet, "
                    + "puede concluir con su proceso de renovaci\u00f3n.<br><br>"
                    + "\u00bfDesea realizarlo?</html>";
            // Yes sends the request now on a background thread; No only shows the send panel's
            // second view.
            int opcion = JOptionPane.showOptionDialog(SolcediV2.contenido, mensaje, "Mensaje",
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"S\u00ed", "No"}, this);
            if (opcion == JOptionPane.YES_OPTION) {
                // A hidden frame owns the modal loading dialog and is disposed with it when the
                // work ends.
                final JFrame f2 = new JFrame("");
                f2.setAlwaysOnTop(false);
                f2.setSize(810, 550);
                f2.setVisible(false);
                // Because the dialog is modal, setVisible(true) blocks the event it runs in, so it
                // is shown in its own invokeLater task, separate from the work.
                final JDialog dialog = new JDialog(f2, "Dialog", true);
                // muestra la animación de carga mientras se envía la solicitud
                Runnable aRunnable = new Runnable() {
                    public void run() {
                        JLabel loader = new JLabel();
                        new JLabel();
                        loader.setHorizontalAlignment(JLabel.CENTER);
                        loader.setVerticalAlignment(JLabel.CENTER);
                        loader.setIcon(new ImageIcon(getClass().getResource("/mx/dravotra/gob/recursos/imagenes/loading5.gif")));
                        dialog.setUndecorated(true);
                        dialog.setResizable(false);
                        dialog.setSize(800, 400);
                        dialog.add(loader);
                        dialog.setLocationRelativeTo(null);
                        dialog.setVisible(true);
                    }
                };
                // Queued before the worker thread starts, so the loader is requested before the
                // panel switch that the worker asks for.
                SwingUtilities.invokeLater(aRunnable);
                Runnable timeConsumingRunnable = new Runnable() {
                    public void run() {
                        try {
                            // One-element array so the event-thread task can hand the panel back
                            // to this thread.
                            final PEnviarArchivo[] pEnvia = new PEnviarArchivo[1];
                            // Swing components are changed only on the event thread. invokeAndWait
                            // makes sure the send panel is filled in before the long calls below
                            // use it.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    BufferedImage img = setImage("recursos/imagenes/Ren_Proceso_3.jpg");
                                    try {
                                        SolcediV2.getInstance().setPanelSuperiorUnico(img);
                                    } catch (IOException ex) {
                                        Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    siguiente(false);
                                    pEnvia[0] = (PEnviarArchivo) SolcediV2.contenido.getComponent(2);// jpenviararchivo
                                    pEnvia[0].setImagenSuperior(SolcediV2.imagenSuperior);
                                    pEnvia[0].setDatos(SolcediV2.contribuyente.getRFC(), SolcediV2.contribuyente.getNombreORazonSocial(), SolcediV2.reqllaves.getsDirCompleto() + SolcediV2.reqllaves.getsRenova());
                                    SolcediV2.deshabilitaTerminar();
                                }
                            });
                            // The send and the result display run on the worker thread, which
                            // keeps the event thread free to paint the loader.
                            pEnvia[0].lanzaFunciones();
                            pEnvia[0].presentarResultado();
                        } catch (Exception ex) {
                            Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // This runs after the try block, so the button is re-enabled and the
                        // loader hidden even when an exception was logged.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                SolcediV2.habilitaTerminar();
                                dialog.setVisible(false);
                                dialog.dispose();
                                f2.dispose();
                            }
                        });
                    }
                };
                // A plain thread with no join; guardaArchivos returns true at once while sending
                // continues.
                Thread thread = new Thread(timeConsumingRunnable);
                thread.start();
            } else if (opcion == JOptionPane.NO_OPTION) {
                // Without sending, the wizard still moves on to the send panel, but only its
                // second view is shown.
                try {
                    BufferedImage img = setImage("recursos/imagenes/Ren_Proceso_3.jpg");
                    SolcediV2.getInstance().setPanelSuperiorUnico(img);
                    siguiente(false);
                    PEnviarArchivo pEnvia = (PEnviarArchivo) SolcediV2.contenido.getComponent(2);// jpenviararchivo
                    pEnvia.setImagenSuperior(SolcediV2.imagenSuperior);
                    pEnvia.setDatos(SolcediV2.contribuyente.getRFC(), SolcediV2.contribuyente.getNombreORazonSocial(), SolcediV2.reqllaves.getsDirCompleto() + SolcediV2.reqllaves.getsRenova());
                    pEnvia.mostrarPanel2();
                } catch (IOException ex) {
                    Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // True whenever the folder was approved and the files were written, whichever answer
            // was given to the dialog.
            return true;
        }
        // Cancel, and any other chooser result such as an error, both return false.
        if (showSaveDialog == JFileChooser.CANCEL_OPTION) { // al darle clic en cancelar
            return false;
        }
        return false;
    }

    /**
     * <p>Método el cual llama a la clase CRenovacion para generar la solicitud de
     * renovación.</p>
     *
     * @param password contraseña de la llave privada de la FIEL.
     * @return true si se generó la solicitud de renovación, de lo contrario false.
     */
    public boolean generaRen(String password) {
        FileInputStream llaveFIEL = null;
        ByteArrayInputStream reqFIEL = null;
        PFirmarGuardarArchivo firmarGuardar = (PFirmarGuardarArchivo) SolcediV2.paneles.toArray()[2];
        try {
            // A missing key file ends in the FileNotFoundException branch with the general
            // "error_archivo" message.
            llaveFIEL = new FileInputStream(SolcediV2.sRutaLlavePriv);
            SgiLlavePrivada llavepriv = new SgiLlavePrivada();
            // The password is turned into bytes with the platform default charset before it
            // decrypts the key.
            llavepriv.inicia(llaveFIEL, password.getBytes());
            ByteArrayOutputStream sobreRen = new ByteArrayOutputStream();
            reqFIEL = new ByteArrayInputStream(SolcediV2.reqllaves.getRequerimiento().toByteArray());
            // The renewal is generated only if the decrypted key matches the loaded certificate;
            // otherwise ERR_R_M16 is shown on the key-file field and false is returned.
            if (SolcediV2.datCert.correspondenciaLlavPriv(llavepriv)) {
                CRenovacion renova = new CRenovacion();
                // Signs the stored request with the certificate and key and writes the renewal
                // into sobreRen, which is then kept in reqllaves for saving.
                renova.genera(SolcediV2.datCert.getCert(), llavepriv, reqFIEL, sobreRen);
                SolcediV2.reqllaves.setRen(sobreRen);
                return true;
            } else {
                // la llave privada no corresponde con el certificado
                firmarGuardar.jTextField3.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                // The key stream closed here is closed again in finally.
                firmarGuardar.lblClaveFielArchivoError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M16"));
                firmarGuardar.lblClaveFielArchivoError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                firmarGuardar.lblClaveFielArchivoError.setVisible(true);
                llaveFIEL.close();
                sobreRen.close();
            }
        } catch (SgiCriptoException ex) {
            // Only a wrong password gets a message (ERR_R_M09) and focus; other crypto error codes
            // fall through to return false with no message.
            if (ex.getError() == SgiCriptoException.CONTRASENIA_INCORRECTA) {//contraseña de la llave privada es incorrecta
                firmarGuardar.clavePrivada.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                firmarGuardar.lblErrorClaveFielArchivo.setText("<html>" + SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M09") + "<html>");
                firmarGuardar.lblErrorClaveFielArchivo.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                firmarGuardar.lblErrorClaveFielArchivo.setVisible(true);
                PFirmarGuardarArchivo pfg = (PFirmarGuardarArchivo) flujo[2];
                pfg.setFoco();
            }
        } catch (FileNotFoundException ex) {
            // no se encontró el archivo de la llave privada
            firmarGuardar.jTextField3.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
            // Unlike the other messages, this text comes from the general properties, not the
            // error properties.
            firmarGuardar.lblClaveFielArchivoError.setText(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_archivo"));
            firmarGuardar.lblClaveFielArchivoError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            firmarGuardar.lblClaveFielArchivoError.setVisible(true);
        } catch (Exception ex) {
            // Any other failure, such as a missing request in reqllaves, shows ERR_R_M18 on the
            // key-file field.
            firmarGuardar.jTextField3.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
            firmarGuardar.lblClaveFielArchivoError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M18"));
            firmarGuardar.lblClaveFielArchivoError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            firmarGuardar.lblClaveFielArchivoError.setVisible(true);
        } finally {
            // The key stream is closed on every path, including success and each error branch.
            if (llaveFIEL != null) {
                try {
                    llaveFIEL.close();
                } catch (IOException ex) {
                    Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Reached on every failure path; true is returned only when generation succeeds.
        return false;
    }

    /**
     * <p>Método para limpiar los JTextField, CheckBox, JLabel de los paneles y se pueda
     * volver a poner otra contraseña.</p>
     *
     * @param posicion entero, del panel que contiene los JTextField, CheckBox, JLabel.
     */
    private static void muestraCamposContrasenia(int posicion) {
        // The panel at posicion must be a PEstablecerContra, or the cast throws.
        PEstablecerContra es = (PEstablecerContra) SolcediV2.paneles.get(posicion);
        es.jConfirmaPassword.setText("");
        es.jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
        es.lblErrorConfitContra.setVisible(false);
        es.jPassword.setText("");
        es.jPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
        es.lblErrorContraRenov.setVisible(false);
        es.jCheckBox1.setEnabled(false);
        es.jCheckBox1.setSelected(false);
        es.JPPistas.setVisible(false);
        es.txtPista1.setText("");
        es.txtPista2.setText("");
        // The shared static password and hint holder is cleared as well, so
        // isConfirmacionContrasenia works only on values entered after this reset.
        Contribuyente.contraseniaPistas.setConfirContrasenia(null);
        Contribuyente.contraseniaPistas.setContrasenia(null);
        Contribuyente.contraseniaPistas.setPista1(null);
        Contribuyente.contraseniaPistas.setPista2(null);
    }

    /**
     * @see ISolcediListener
     */
    public void Cancelar() {
    }

    /**
     * @see ISolcediListener
     */
    public void Siguiente() {
    }

    /**
     * @see ISolcediListener
     */
    public void Anterior() {
    }

    /**
     * @see ISolcediListener
     */
    public void Guardar() {
    }
}
