/*
 * Runs a Swing wizard for building a request file from a loaded certificate and private key.
 * actionPerformed dispatches on the action command: it swaps the centre panel of
 * SolcediV2.contenido by stepping the SolcediV2.posicionPanel cursor, sets the header image and
 * the button set, and reads certificate and key files into the static SolcediV2.rawCert and
 * SolcediV2.rawKey. On "firmar", validaciones checks that the key opens with SolcediV2.pass and
 * matches the certificate. Then a directory is chosen and generaSdg writes one key file per branch
 * plus one .sdg file, and clears the loaded key. The panels and the contributor are shared through
 * static SolcediV2 state, and dirIni carries the folder of the last chosen file into the save
 * dialog.
 */
package mx.dravotra.gob.listeners;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import mx.gob.dravotra.sgi.CSolicitudSellos;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;
import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.Sucursal;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.paneles.PCapturaInformacion;
import mx.dravotra.gob.paneles.PCargaCertificadoFiel;
import mx.dravotra.gob.paneles.PEnviarSolicitud;
import mx.dravotra.gob.paneles.PFirmarGuardar;
import mx.dravotra.gob.utilerias.JButtonCustom;
import mx.dravotra.gob.utilerias.UtilHora;
import mx.dravotra.gob.utilerias.Validacion;

/**
 * Instances hold only the folder and file paths of the session and the last event; the wizard data
 * lives in SolcediV2.
 */
public class CSDListener implements ISolcediListener {

    /**
     * Folder of the file last picked in examinar, later replaced by the output folder created in
     * firmar; firmar opens its directory chooser here.
     */
    private String dirIni = "";
    private String path;
    /**
     * Overwritten once per branch in generaSdg, so after the loop it holds the last branch's key
     * file.
     */
    private String pathLlave;
    /**
     * Set by generaSdg and handed to PEnviarSolicitud once generation succeeds.
     */
    private String pathSdg;
    private Date tiempo;
    /**
     * Saved by actionPerformed because Cancelar reads the clicked button from it.
     */
    private ActionEvent evento;

    public CSDListener() {
    }

    public String getPath() {
        return path;
    }

    /**
     * Uses the loaded certificate, key and password to write each branch's key bytes and one .sdg
     * file holding every branch's request, then zeroes the raw key. Returns true on success. On
     * any exception it logs, shows the error_directorio message and returns false. Files written
     * before the failure stay on disk.
     */
    private boolean generaSdg(Date dt) {
        try {
            //obtiene el certificado y la llave en raw
            SgiCertificado cert = new SgiCertificado();
            SgiLlavePrivada llave = new SgiLlavePrivada();

            // The first argument is 1 when the certificate's first byte is 0x30 and 0 otherwise;
            // validaciones applies the same rule, so both read the certificate the same way.
            cert.inicia(SolcediV2.rawCert[0] == 0x30 ? 1 : 0, new ByteArrayInputStream(SolcediV2.rawCert));
            llave.inicia(new ByteArrayInputStream(SolcediV2.rawKey), SolcediV2.pass.getBytes());
            CSolicitudSellos solSellos = new CSolicitudSellos();
            HashMap<String, ByteArrayInputStream> hm = new HashMap<String, ByteArrayInputStream>();

            Vector<Sucursal> sucursales = SolcediV2.contribuyente.getSucursales();
            String rfc_s = SolcediV2.contribuyente.getRFC();

            for (int i = 0; i < sucursales.size(); i++) {
                Sucursal dummy = sucursales.get(i);
                // Requests are keyed by branch id, so two branches with the same id leave only the
                // later request in the map.
                hm.put(dummy.id, new ByteArrayInputStream(dummy.req));
                //guarda el key de la sucursal
                String nom = Validacion.reemplazaCharsPath(dummy.nombre);
                // The name is the directory, then "CSD_", the branch name with spaces as
                // underscores, the RFC, and two UtilHora parts of the branch's own dt, with ".key"
                // at the end. Branches whose names and dt give the same string overwrite each
                // other. pathLlave ends up holding only the last branch's path.
                pathLlave = sucursales.get(i).pathElementos + File.separator + "CSD_" + nom.replace(" ", "_") + "_" + rfc_s + "_" + UtilHora.getFechaHora(0, dummy.dt) + "_" + UtilHora.getFechaHora(1, dummy.dt) + ".key";
                FileOutputStream fos = new FileOutputStream(pathLlave);
                fos.write(dummy.llave);
                fos.close();
            }

            //genera el archivo sdg
            pathSdg = sucursales.get(0).pathElementos + File.separator + "CSD_" + rfc_s + "_" + UtilHora.getFechaHora(0, dt) + "_" + UtilHora.getFechaHora(1, dt) + ".sdg";
            FileOutputStream fos = new FileOutputStream(new File(pathSdg));
            // The finally closes the output stream even when genera throws; the exception then
            // reaches the outer catch.
            try {
                solSellos.genera(cert, llave, hm, fos);
            } finally {
                fos.close();
            }

            //borra la llave privada de memoria
            for (int i = 0; i < SolcediV2.rawKey.length; i++) {
                SolcediV2.rawKey[i] = 0;
            }

            SolcediV2.pass = "vacio";
            SolcediV2.pass = null;
            return true;
        } catch (Exception ex) {
            Logger.getLogger(PFirmarGuardar.class.getName()).log(Level.SEVERE, null, ex);
            DialogoMensaje dm = new DialogoMensaje("", SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_directorio"), DialogoMensaje.TIPO_INFORMACION, 1);
            dm.setJOptionPane();
            return false;
        }
    }

    /**
     * Opens a chooser limited to certificate or key extensions. On approval it reads the whole
     * file into SolcediV2.rawCert or rawKey and stores its path. Cancelling or closing the chooser
     * changes nothing.
     */
    private void examinar(String leyenda, boolean isCert) {
        //útiles para el uso del JFileChooser
        byte[] buff = null;
        FileInputStream fis;
        FileNameExtensionFilter filter = null;
        JFileChooser fch;
        File fp;
        int ret;

        fch = new JFileChooser();

        if (isCert) {
            filter = new FileNameExtensionFilter(leyenda, "cer", "crt");
            fch.setDialogTitle("Seleccione un archivo de Certificado Digital");
        } else {
            filter = new FileNameExtensionFilter(leyenda, "key", "cve");
            fch.setDialogTitle("Seleccione un archivo de Llave Privada");
        }

        fch.setAcceptAllFileFilterUsed(false);
        fch.setFileFilter(filter);
        // A null or empty working path falls back to the user's home folder, so the chooser always
        // gets a directory to open.
        if (SolcediV2.getInstance().getPathTrabajo() == null) {
            SolcediV2.getInstance().setPathTrabajo(System.getProperty("user.home"));
        } else if (SolcediV2.getInstance().getPathTrabajo() != null && SolcediV2.getInstance().getPathTrabajo().length() == 0) {
            SolcediV2.getInstance().setPathTrabajo(System.getProperty("user.home"));
        }

        fch.setCurrentDirectory(new File(SolcediV2.getInstance().getPathTrabajo()));

        ret = fch.showDialog(SolcediV2.ventanaPrincipal, "Abrir");
        if (ret == JFileChooser.APPROVE_OPTION) {
            try {
                fp = fch.getSelectedFile();
                dirIni = fp.getAbsolutePath();
                //la siguiente línea devuelve el subpath del archivo quitando lo que viene después del último /
                dirIni = dirIni.substring(0, dirIni.lastIndexOf(File.separator));
                //lee el contenido del archivo seleccionado
                fis = new FileInputStream(fch.getSelectedFile());
                buff = new byte[fis.available()];
                fis.read(buff);
                fis.close();

                if (isCert) {
                    SolcediV2.rawCert = buff;
                    SolcediV2.getInstance().setPathCert(fp.getPath());
                } else {
                    SolcediV2.rawKey = buff;
                    SolcediV2.getInstance().setPathKey(fp.getPath());
                }

            } catch (IOException ioex) {
                DialogoMensaje dm = new DialogoMensaje("", SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_archivo"), DialogoMensaje.TIPO_INFORMACION, 1);
                dm.setJOptionPane();
                // The panel at position 3 of SolcediV2.paneles is taken to be PFirmarGuardar. A
                // read failure clears that panel and the key path, even when the file being loaded
                // was the certificate.
                PFirmarGuardar pfg = (PFirmarGuardar) SolcediV2.paneles.toArray()[3];
                pfg.borraDatos(true);
                SolcediV2.getInstance().setPathKey("");
            }
        } else if (ret == JFileChooser.CANCEL_OPTION) {
            return;
        }
    }

    private void examinarCert() {
        examinar("Archivo de Certificado Digital", true);
    }

    /**
     * Pairs key[i] with value[i]. The values are the action commands actionPerformed dispatches
     * on. Arrays of different lengths give null, and a repeated key keeps its last value.
     */
    private Hashtable<String, String> setHashBotones(String[] key, String[] value) {
        Hashtable<String, String> botones = new Hashtable<String, String>();
        if (key.length != value.length) {
            return null;
        }

        for (int i = 0; i < key.length; i++) {
            botones.put(key[i], value[i]);
        }

        return botones;
    }

    private void examinarKey() {
        examinar("Archivo de Llave Privada", false);
    }

    /**
     * The content panel is expected to hold the current wizard panel at index 2. That panel is
     * removed and the next panel from posicionPanel is placed in the centre.
     */
    public void siguiente() {
        int x = SolcediV2.contenido.getComponentCount();
        if (x > 1) {
            SolcediV2.contenido.remove(2);
        }
        SolcediV2.contenido.add((Component) SolcediV2.posicionPanel.next(), BorderLayout.CENTER);
    }

    /**
     * Loads an image resource relative to the main window's class. Returns null after logging when
     * reading fails.
     */
    private BufferedImage setImage(String path) {
        URL url = SolcediV2.solcediPrincipal.getClass().getResource(path);

        try {
            return ImageIO.read(url);
        } catch (IOException ioex) {
            Logger.getLogger(CSDListener.class.getName()).log(Level.SEVERE, null, ioex);
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String accion = event.getActionCommand();
        this.evento = event;
        // Commands are matched ignoring case; an unmatched command is only logged.
        if (accion.equalsIgnoreCase("siguiente_cargaInfo")) {
            try {
                SolcediV2.getInstance().setError(0);
                Object p;
                PCapturaInformacion pp;
                BufferedImage img;
                img = setImage("recursos/imagenes/CSD_Proceso_2_3.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);
                // Advances posicionPanel until it returns the capture panel. The previous() call
                // below steps back one place, so the next() inside siguiente lands on this same
                // panel.
                while ((p = SolcediV2.posicionPanel.next()) != null) {
                    if (p instanceof PCapturaInformacion) {
                        break;
                    }
                }
                pp = (PCapturaInformacion) p;
                pp.setDatos();

                SolcediV2.posicionPanel.previous();

                String[] keys = new String[]{"Cancelar", "Anterior", "Siguiente"};
                String[] values = new String[]{"Cancelar", "Anterior", "siguiente_generallaves"};
                // Anterior returns to the first step and Siguiente leads to the
                // siguiente_generallaves branch.
                Hashtable botones = setHashBotones(keys, values);

                SolcediV2.getInstance().setBotonesBotoneraCSD(botones, 1);
                pp.asignaEventoBotonera();
                this.Siguiente();

                Contribuyente contribuyente = SolcediV2.getInstance().contribuyente;
                // Siguiente is enabled only when the contributor already has at least one branch.
                if(!contribuyente.sucursales.isEmpty()){
                    SolcediV2.habilitaSiguiente(true);
                }
                SolcediV2.refrescar();
            } catch (IOException ioex) {
                Logger.getLogger(CSDListener.class.getName()).log(Level.SEVERE, null, ioex);
            }
        } else if (accion.equalsIgnoreCase("siguiente_generallaves")) {
            try {
                // The centre component at index 2 must be the capture panel here, or the cast
                // throws.
                PCapturaInformacion p = (PCapturaInformacion) SolcediV2.contenido.getComponent(2);
                
                // When the panel is not mid-entry the wizard advances at once. Otherwise the
                // ERR_M11 question is shown, and only a Yes advances. Both paths hide the button
                // bar.
                if (!p.getAgregando()) {
                    BufferedImage img = setImage("recursos/imagenes/CSD_Proceso_4.jpg");
                    SolcediV2.getInstance().setPanelSuperiorUnico(img);
                    SolcediV2.botonera.setVisible(false);
                    this.Siguiente();
                    SolcediV2.refrescar();
                    return;
                } else {
                    int res = new DialogoMensaje("", SolcediV2.getInstance().getERRProperties().getProperty("ERR_M11"), DialogoMensaje.TIPO_INFORMACION, 2).setJOptionPane();
                    if (res == JOptionPane.YES_OPTION) {
                        BufferedImage img = setImage("recursos/imagenes/CSD_Proceso_4.jpg");
                        SolcediV2.getInstance().setPanelSuperiorUnico(img);
                        SolcediV2.botonera.setVisible(false);
                        this.Siguiente();
                        SolcediV2.refrescar();
                        return;
                    } else {
                        return;
                    }
                }
            } catch (IOException ioex) {
                Logger.getLogger(CSDListener.class.getName()).log(Level.SEVERE, null, ioex);
            }
        } else if (accion.equalsIgnoreCase("siguiente_firmar")) {
            try {
                // Same peek pattern: the signing panel is filled and focused, then the cursor
                // steps back so Siguiente shows it.
                PFirmarGuardar p = (PFirmarGuardar) SolcediV2.posicionPanel.next();
                p.setDatos();
                p.setFocoInicial();
                SolcediV2.posicionPanel.previous();

                BufferedImage img = setImage("recursos/imagenes/CSD_Proceso_5.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);

                String keys[] = {
                    "Cancelar", "Firmar y Guardar"};
                String values[] = {
                    "Cancelar", "firmar"};
                Hashtable<String, String> botones = setHashBotones(keys, values);

                SolcediV2.getInstance().setBotonesBotoneraCSD(botones, 3);
                this.Siguiente();
                SolcediV2.refrescar();
            } catch (IOException ioex) {
                Logger.getLogger(CSDListener.class.getName()).log(Level.SEVERE, null, ioex);
            }
        } else if (accion.equalsIgnoreCase("anterior")) {
            // Goes back to the first step: it clears the error state, sets the header image and
            // restores the Cancelar/Siguiente buttons that lead to siguiente_cargaInfo.
            try {
                SolcediV2.getInstance().setError(0);
                BufferedImage img = setImage("recursos/imagenes/CSD_Proceso_1.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);

                String keys[] = {
                    "Cancelar", "Siguiente"};
                String values[] = {
                    "Cancelar", "siguiente_cargaInfo"};
                Hashtable botones = setHashBotones(keys, values);

                SolcediV2.getInstance().setBotonesBotoneraCSD(botones, 0);
                this.Anterior();
                SolcediV2.refrescar();
            } catch (Exception ex) {
                Logger.getLogger(CSDListener.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (accion.equalsIgnoreCase("firmar")) {
            try {
                // A failed check has already marked the fields on the signing panel, so the
                // handler just stops.
                if (!validaciones()) {
                    return;
                }

                Date dt = new Date();
                File defaultDir = new File(dirIni);
                JFileChooser fch = new JFileChooser();

                fch.setCurrentDirectory(defaultDir);
                fch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fch.setDialogTitle("Seleccione un directorio");

                int res = fch.showDialog(SolcediV2.ventanaPrincipal, "Guardar");
                File fp = null;
                if (res == JFileChooser.APPROVE_OPTION) {
                    fp = fch.getSelectedFile();
                    // On a Mac, a selection that does not exist on disk is replaced by its parent
                    // folder; elsewhere the selection is used as is.
                    if (System.getProperty("os.name").contains("Mac")) {
                        if (fch.getSelectedFile().exists()) {
                            dirIni = fp.getAbsolutePath();
                        } else {
                            dirIni = fp.getParent();
                        }
                    } else {
                        dirIni = fp.getAbsolutePath();
                    }
                            
                    // Creates a subfolder named from the RFC and time format 2 of dt inside the
                    // chosen folder. Every branch is then pointed at it, so generaSdg writes all
                    // files there.
                    dirIni += File.separator + "CSD_" + SolcediV2.contribuyente.getRFC() + "_" + UtilHora.getFechaHora(2, dt);
                    new File(dirIni).mkdir();

                    Contribuyente contribuyente = SolcediV2.contribuyente;
                    int sucs = contribuyente.sucursales.size();
                    for (int i = 0; i < sucs; i++) {
                        contribuyente.sucursales.elementAt(i).pathElementos = dirIni;
                    }

                } else //condición que indica que el usuario canceló la solicitud
                {
                    if (res == JFileChooser.CANCEL_OPTION) {
                        return;
                    }
                }

                // Only a successful generation moves on, with the .sdg path passed to the sending
                // panel and Terminar as the only button. On failure the signing panel stays shown.
                if (generaSdg(dt)) {
                    PEnviarSolicitud p = (PEnviarSolicitud) SolcediV2.posicionPanel.next();
                    p.setDatos(pathSdg);
                    SolcediV2.posicionPanel.previous();

                    BufferedImage img = setImage("recursos/imagenes/CSD_Proceso_6.jpg");
                    SolcediV2.getInstance().setPanelSuperiorUnico(img);

                    String keys[] = {
                        "Terminar"};
                    String values[] = {
                        "Terminar"};

                    Hashtable botones = setHashBotones(keys, values);

                    this.siguiente();
                    SolcediV2.getInstance().setBotonesBotoneraCSD(botones, 4);
                    SolcediV2.refrescar();
                }

            } catch (Exception ex) {
                Logger.getLogger(CSDListener.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (accion.equalsIgnoreCase("examinarCert")) {
            examinarCert();
        } else if (accion.equalsIgnoreCase("examinarKey")) {
            examinarKey();
        } else if (accion.equalsIgnoreCase("cancelar")) {
            this.Cancelar();
        } else if (accion.equalsIgnoreCase("requerimientosSellos")) {
            // These entries clear the content area and restart the selected flow from scratch.
            SolcediV2.contenido.removeAll();
            SolcediV2.iniciaCSD();
        } else if (accion.equalsIgnoreCase("requerimientoFIEL")) {
            SolcediV2.contenido.removeAll();
            SolcediV2.iniciaFiel();
        } else if (accion.equalsIgnoreCase("requerimientoRenovacion")) {
            SolcediV2.contenido.removeAll();
            SolcediV2.iniciaRen();
        } else if (accion.equalsIgnoreCase("reenviorenovacion")) {
            SolcediV2.contenido.removeAll();
            SolcediV2.iniciaReenvioRenovacion();
        } else if (accion.equalsIgnoreCase("terminar")) {
            // Ends the flow: resets the application, drops every branch of the contributor and
            // shows the main view again.
            SolcediV2.contenido.removeAll();
            SolcediV2.getInstance().reset();
            Contribuyente contribuyente = SolcediV2.contribuyente;
            contribuyente.sucursales.clear();
            SolcediV2.getInstance().muestraModeloPrincipal();
        } else {
            Logger.getLogger(CSDListener.class.getName()).log(Level.SEVERE, null, new Exception("No se reconoce la acción solicitada."));
        }
    }

    @Override
    public void Siguiente() {
        siguiente();
    }

    @Override
    public void Anterior() {
        SolcediV2.getInstance().setEstaEnBotonera(false);
        int x = SolcediV2.contenido.getComponentCount();

        if (x > 1) {
            SolcediV2.contenido.remove(2);
        }
        SolcediV2.posicionPanel.previous();
        PCargaCertificadoFiel pp = (PCargaCertificadoFiel) SolcediV2.posicionPanel.previous();
        pp.limpia();
        SolcediV2.posicionPanel.next();
        SolcediV2.contenido.add((Component) SolcediV2.posicionPanel.previous(), BorderLayout.CENTER);

        SolcediV2.habilitaSiguiente(true);
    }

    @Override
    public void Guardar() {
    }

    @Override
    public void Cancelar() {
        SolcediV2.getInstance().setEstaEnBotonera(false);
        // The clicked button must be a JButtonCustom whose origin index selects its panel in
        // SolcediV2.paneles.
        JPGenerico jpg = (JPGenerico) SolcediV2.paneles.get(((JButtonCustom) evento.getSource()).getPanelOrigen());
        //si el panel esta modificado se pide confirmación antes de cerrar.
        if (jpg.getIsCambiado()) {
            // Only a Yes answer closes a changed panel; any other answer leaves the wizard as it
            // is.
            int res = new DialogoMensaje("", SolcediV2.getInstance().getPropiedadesGeneral().getProperty("mensaje_cerrar"), DialogoMensaje.TIPO_INFORMACION, 2).setJOptionPane();
            if (res != JOptionPane.YES_OPTION) {
                return;
            }

            SolcediV2.contenido.removeAll();
            SolcediV2.getInstance().limpiaDatosCSD();
            SolcediV2.getInstance().muestraModeloPrincipal();
            SolcediV2.ventanaPrincipal.setTitle("Certifica");
        } //De lo contrario se cierra el panel.
        else {

            SolcediV2.contenido.removeAll();
            SolcediV2.getInstance().limpiaDatosCSD();
            SolcediV2.ventanaPrincipal.setTitle("Certifica");
            SolcediV2.getInstance().muestraModeloPrincipal();
        }
    }

    /**
     * Returns true only when a key is loaded, it opens with SolcediV2.pass and it matches the
     * certificate. Each failure marks the signing panel's fields in ERR_RED and returns false: no
     * key gives ERR_M15, a mismatch gives ERR_M06, and a crypto exception gives ERR_M07.
     */
    private boolean validaciones() {
        PFirmarGuardar pfg = null;
        pfg = (PFirmarGuardar) SolcediV2.paneles.toArray()[3];
        try {
            if (SolcediV2.rawKey == null) {
                pfg.txtPathKey.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                pfg.lblFIELError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_M15"));
                pfg.lblFIELError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                pfg.lblFIELError.setVisible(true);
                pfg.pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.gray));
                return false;
            }

            SgiLlavePrivada key = new SgiLlavePrivada();
            // A key that cannot be opened with the password throws SgiCriptoException. The same
            // handler also catches a failure while reading the certificate, and both are shown as
            // a password error.
            key.inicia(new ByteArrayInputStream(SolcediV2.rawKey), SolcediV2.pass.getBytes());
            SgiCertificado cer = new SgiCertificado();

            if (SolcediV2.rawCert[0] == 0x30) {
                cer.inicia(1, new ByteArrayInputStream(SolcediV2.rawCert));
            } else {
                cer.inicia(0, new ByteArrayInputStream(SolcediV2.rawCert));
            }
            //valida la correspondencia de la pareja
            if (key.correspondenciaConCertificado(cer)) {
                return true;
            } else {
                pfg.txtPathKey.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                pfg.lblFIELError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_M06"));
                pfg.lblFIELError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                pfg.lblFIELError.setVisible(true);
                pfg.borraDatos(false);
                pfg.setFoco();
                SolcediV2.habilitaSiguiente(false);
                return false;
            }
        } catch (SgiCriptoException sgiex) {
            pfg = (PFirmarGuardar) SolcediV2.paneles.toArray()[3];
            pfg.pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
            // The message is wrapped in html tags before it is set on the label.
            pfg.lblErrorContra.setText("<html>" + SolcediV2.getInstance().getERRProperties().getProperty("ERR_M07") + "</html>");
            pfg.lblErrorContra.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            pfg.lblErrorContra.setVisible(true);
            pfg.borraDatos(false);
            pfg.setFoco();
            SolcediV2.habilitaSiguiente(false);
            return false;
        }

    }
}
