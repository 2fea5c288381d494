/*
 * Runs a desktop Swing wizard from one shared object: main() adjusts the default charset and UI
 * defaults, then muestraModeloPrincipal opens a menu whose four buttons send action commands to
 * csdListener. Each flow entry point (iniciaCSD, iniciaFiel, iniciaRen, iniciaReenvioRenovacion)
 * loads its step panels into paneles, puts a progress image in the north panel and builds the
 * bottom button bar, with each button wired to that flow's listener. muestraModelo or
 * muestraModelo_f then places the bar, the image and the first panel, and refrescar packs and
 * centers the frame. Frame, content pane, bar, panel list, iterator and taxpayer data are static
 * fields that listeners read and change between steps. The frame must exist before any flow
 * starts, and getInstance must already have run, because several static methods read
 * solcediPrincipal directly.
 */
package mx.dravotra.gob;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import mx.dravotra.gob.listeners.CSDListener;
import mx.dravotra.gob.listeners.GenReqFIELListener;
import mx.dravotra.gob.listeners.ReenvioRenovacionListener;
import mx.dravotra.gob.listeners.RenovacionListener;
import mx.dravotra.gob.paneles.PCapturaInformacion;
import mx.dravotra.gob.paneles.PCargaCertificadoFiel;
import mx.dravotra.gob.paneles.PEnviarSolicitud;
import mx.dravotra.gob.paneles.PFirmarGuardar;
import mx.dravotra.gob.paneles.PGeneracionLlaves;
import mx.dravotra.gob.panelesGenReqFIEL.CapturaDatosFIEL;
import mx.dravotra.gob.panelesGenReqFIEL.CapturaRFCInicio;
import mx.dravotra.gob.panelesGenReqFIEL.EstableceContrasenia;
import mx.dravotra.gob.panelesGenReqFIEL.GuardaArchivos;
import mx.dravotra.gob.panelesRenovacion.PCertVigente;
import mx.dravotra.gob.panelesRenovacion.PEstablecerContra;
import mx.dravotra.gob.panelesRenovacion.PReenviarRenovacion;
import mx.dravotra.gob.utilerias.CReqLlaves;
import mx.dravotra.gob.utilerias.DatosCertificado;
import mx.dravotra.gob.utilerias.JButtonCustom;
import mx.dravotra.gob.utilerias.PressEnter;

/**
 * Singleton reached through getInstance. Most state is static and shared by every caller; the
 * current branch, the certificate, key and work paths, the error code and the botonera flag live
 * on the single instance.
 */
public class SolcediV2 {

    /**
     * Raw certificate, renewal and key bytes for the active request; reset zeroes every byte of
     * rawKey before dropping it, while limpiaDatosCSD only drops the references.
     */
    public static byte[] rawCert, rawRen, rawKey;
    public static String pass;
    /**
     * One listener instance receives the four main-menu buttons and every CSD bar button, so each
     * button must carry a distinct action command for it to tell them apart.
     */
    public static CSDListener csdListener = new CSDListener();

    /**
     * Set lazily by getInstance; getIcono, setPanelSuperior, ImagenesProgreso and the inicia
     * methods call getClass() on it, so they throw NullPointerException if it is still null.
     */
    public static SolcediV2 solcediPrincipal = null;
    /**
     * Never cleared in place except by reset; the limpia methods swap in a new object, so code
     * holding the old reference keeps seeing old data.
     */
    public static Contribuyente contribuyente = new Contribuyente();
    /**
     * Branch being edited; pushSucursalActual appends it to the taxpayer's list and then starts a
     * fresh one.
     */
    private Sucursal sucursal_actual = new Sucursal();
    /**
     * Created once by setVentanaPrincipal; the flow entry points set its title, so it must exist
     * before any of them runs.
     */
    public static JFrame ventanaPrincipal;
    /**
     * Bottom button bar reused across flows; the builders either empty it or replace it, and the
     * habilita/deshabilita helpers find buttons in it by name.
     */
    public static JPanel botonera;
    /**
     * North panel whose child at index 0 is the progress image label; setPanelSuperiorUnico and
     * cambiaImagenSuperior swap only that slot.
     */
    public static JPanel imagenSuperior;
    /**
     * Content pane of the frame, cached on first use by muestraModelo, muestraModelo_f or
     * muestraModeloPrincipal.
     */
    public static Container contenido;
    /**
     * Iterator over paneles; after muestraModelo calls next() once, previousIndex() is 0 and names
     * the panel on screen, which the FIEL focus listener relies on.
     */
    public static ListIterator posicionPanel;
    private String pathCert, pathTrabajo, pathKey;
    /**
     * Set true when the mouse presses or clicks a bar button other than the exempt one; the focus
     * listeners skip error display while it is true and reset it to false.
     */
    private boolean estaEnBotonera = false;
    /**
     * Zero means no error; pushSucursalActual stores 7 on a duplicate branch name, and only
     * setError brings it back to 0.
     */
    private int errorCode = 0;
    /**
     * Filled only by setBotonesBotonera; the CSD and renewal builders declare local arrays with
     * the same name, which hide this field, so it keeps the FIEL buttons.
     */
    public static JButton[] lbotones;
    public static JPanel[] PGenReq;
    public static JPanel[] PImagenesProgreso;
    /**
     * Progress images keyed "img1" to "img3", rebuilt by ImagenesProgreso and read by
     * cambiaImagenSuperior.
     */
    public static HashMap<String, BufferedImage> Imagenes;
    public static GenReqFIELListener listener;
    public static ListIterator posicionImg;
    /**
     * Error message table, filled on the first getERRProperties call and returned from then on.
     */
    public Properties csdErrProps;

    // Datos para Renovacion
    public static LinkedList paneles = new LinkedList();
    public static String sRutaCert;
    public static String sRutaRen;
    public static File fRutaCert;
    public static File fRutaRen;
    public static CReqLlaves reqllaves = new CReqLlaves();
    public static DatosCertificado datCert = null;
    public static String sRutaLlavePriv;
    public static String sPassLlavePriv;
    /**
     * Renewal bar buttons report to renListener and resend bar buttons to reenvio; both are
     * created once and shared by every button of their bar.
     */
    public static RenovacionListener renListener = new RenovacionListener();
    public static ReenvioRenovacionListener reenvio = new ReenvioRenovacionListener();



    /**
     * Protected so outside code goes through getInstance; classes in this package or subclasses
     * can still call it.
     */
    protected SolcediV2() {
    }

    /**
     * Puts the current branch in the list slot of the element equal to anterior; if no element is
     * equal, indexOf yields -1 and that index is passed to set.
     */
    public void modSucursalActual(Sucursal anterior) {
        contribuyente.sucursales.set(contribuyente.sucursales.indexOf(anterior), sucursal_actual);
    }

    /**
     * Rejects the current branch when any listed branch has exactly the same name (case-sensitive
     * equals): it stores error 7 and leaves list and current branch unchanged. Example: list holds
     * "Centro"; current "Centro" gives error 7, current "Norte" is appended and the list grows by
     * one.
     */
    public void pushSucursalActual() {
        int sc = contribuyente.sucursales.size();
        for (int i = 0; i < sc; i++) {
            if (contribuyente.sucursales.elementAt(i).nombre.equals(sucursal_actual.nombre)) {
                setError(7);
                return;
            }
        }
        contribuyente.sucursales.add(sucursal_actual);
        // The appended object stays in the list; giving the field a new empty branch means later
        // edits no longer alter the stored one.
        sucursal_actual = null;
        sucursal_actual = new Sucursal();
    }

    /**
     * When an equal branch is already listed, the field is bound to the stored instance instead of
     * the argument, so later edits change the listed object; otherwise the argument is held
     * unattached until pushSucursalActual.
     */
    public void setSucursalActual(Sucursal sucursalActual) {
        if (contribuyente.sucursales.contains(sucursalActual)) {
            sucursal_actual = contribuyente.sucursales.elementAt(contribuyente.sucursales.indexOf(sucursalActual));
        } else {
            sucursal_actual = sucursalActual;
        }
    }

    public Sucursal getSucursalActual() {
        return sucursal_actual;
    }

    public void setPathTrabajo(String path) {
        pathTrabajo = path;
    }

    /**
     * Any nonzero code counts, negative values included.
     */
    public boolean hasError() {
        if (errorCode != 0) {
            return true;
        }

        return false;
    }

    public int getError() {
        return errorCode;
    }

    public void setError(int error) {
        errorCode = error;
    }

    public boolean getEstaEnBotonera() {
        return estaEnBotonera;
    }

    public void setEstaEnBotonera(boolean estaEnBotonera) {
        this.estaEnBotonera = estaEnBotonera;
    }

    /**
     * Clears the certificate path and bytes, overwrites each key byte with 0 before dropping the
     * array so its contents do not stay in memory, then empties and replaces the taxpayer. rawKey
     * must be non-null: reading its length otherwise throws NullPointerException.
     */
    public void reset() {
        pathCert = "";
        rawCert = null;

        int n = rawKey.length;
        for (int i = 0; i < n; i++) {
            rawKey[i] = (byte) 0;
        }
        rawKey = null;
        // Clearing the old list first also empties it for any code that still holds the previous
        // taxpayer object.
        contribuyente.sucursales.clear();
        contribuyente = new Contribuyente();
    }

    /**
     * Reads recursos/solcediv2.properties relative to this class's package on every call, with no
     * caching. Any failure, such as a missing resource yielding a null stream, is logged and the
     * method returns null, which callers that chain getProperty will not survive.
     */
    public Properties getPropiedadesGeneral() {
        try {


            Properties ret = new Properties();
            // try-with-resources closes the stream even when load throws.
            try (InputStream in = SolcediV2.class.getResourceAsStream("recursos/solcediv2.properties")) {
                ret.load(in);
            }
            return ret;
        } catch (Exception ex) {
            Logger.getLogger(SolcediV2.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Loads the color table on every call; the bar builders call it once per color they set, so
     * building a bar rereads the file several times. Values are passed to Color.decode, which
     * accepts numeric forms such as #RRGGBB and throws NumberFormatException for anything else.
     */
    public Properties getLookAndFeelProperties() {
        try {
            Properties look = new Properties();
            try (InputStream in = SolcediV2.class.getResourceAsStream("recursos/lookAndFeel.properties")) {
                look.load(in);
            }
            return look;

        } catch (Exception ex) {
            Logger.getLogger(SolcediV2.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public String getPathTrabajo() {
        return pathTrabajo;
    }

    public void setPathCert(String path) {
        pathCert = path;
    }
    
    public void setPathKey(String path){
        pathKey = path;
    }
    
    public String getPathKey()
    {
        return pathKey;
        
    }

    public String getPathCert() {
        return pathCert;
    }

    /**
     * Replaces only the taxpayer; paths and raw bytes keep their values.
     */
    public void limpiaDatosGRFiel() {
        contribuyente = new Contribuyente();
    }

    /**
     * Clears the taxpayer and the certificate file and path fields; sRutaRen, fRutaRen and the key
     * fields keep their values.
     */
    public void limpiaDatosRenovacion() {
        contribuyente = null;
        contribuyente = new Contribuyente();
        fRutaCert = null;
        sRutaCert = null;
        pathCert = null;

    }

    /**
     * Creates the instance on the first call with a plain null check and no locking, then returns
     * the same object on every later call.
     */
    public static SolcediV2 getInstance() {
        if (solcediPrincipal == null) {
            solcediPrincipal = new SolcediV2();
        }

        return solcediPrincipal;
    }

    /**
     * Caches the message table after the first call. The field is assigned before load runs, so if
     * loading fails it still holds an empty or partial table, and later calls return that table
     * without retrying. The resource is looked up through the runtime class of solcediPrincipal.
     */
    public Properties getERRProperties() {
        try {
            if (csdErrProps == null) {
                csdErrProps = new Properties();
                try (InputStream in = solcediPrincipal.getClass().getResourceAsStream("recursos/solcedi_mensajes.properties")) {
                    csdErrProps.load(in);
                }
                return csdErrProps;
            } else {
                return csdErrProps;
            }
        } catch (Exception ex) {
            Logger.getLogger(SolcediV2.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    

    /**
     * Borra todos los datos contenidos en Contribuyente. Este metodo se llama
     * al terminar con el proceso de solicitud
     */
    public void limpiaDatosCSD() {
        // Drops the references without zeroing the key bytes, unlike reset.
        rawCert = null;
        rawKey = null;
        contribuyente = new Contribuyente();
        pathCert = null;
    }

    /**
     * Copies the array into the shared list in order and rewinds the iterator, so whatever shows
     * the list next starts at index 0. An empty array leaves the list empty, and the next() call
     * in muestraModelo then throws NoSuchElementException.
     */
    public void setPanelesContenido(JPanel[] contenido) {
        paneles.clear();
        for (int i = 0; i < contenido.length; i++) {
            paneles.add(contenido[i]);
        }

        posicionPanel = paneles.listIterator(0);

    }

    /**
     * JFrame.remove forwards to the content pane, which is where muestraModelo placed the bar;
     * nothing is revalidated here, so the change shows after refrescar.
     */
    public void eliminaBotonera() {
        ventanaPrincipal.remove(botonera);
    }
    

    /**
     * Rebuilds the bar as a help label and three fixed buttons: Cancelar, Anterior and a disabled
     * Siguiente that sends "siguiente_generallaves" to csdListener. The GroupLayout installed
     * below replaces any FlowLayout the bar had.
     */
    public void setBotoneraCargaInfo() {

        if (botonera == null) {

            botonera = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            botonera.setName("botonera");
            botonera.setBackground(Color.WHITE);

        } else {
            botonera.removeAll();
        }



        JLabel jLabel2 = new JLabel();
        JButton btnCancelar = new JButton();
        JButton btnAnterior = new JButton();
        JButton btnSiguiente = new JButton();

        
        botonera.setBackground(new java.awt.Color(255, 255, 255));
        // Font style 0 is Font.PLAIN, size 10.
        jLabel2.setFont(new java.awt.Font("Tahoma", 0, 10));
        jLabel2.setForeground(new java.awt.Color(51, 0, 255));
        jLabel2.setText("<html>Para cambiar el nombre de la Sucursal o eliminar una solicitud, dé click izquierdo y pulse el botón " +
                "</br>\nderecho de su ratón (mouse) sobre la imagen correspondiente.");

        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(csdListener);
        btnCancelar.setActionCommand("Cancelar");
        btnCancelar.setName("Cancelar");

        btnAnterior.setText("Anterior");
        btnAnterior.addActionListener(csdListener);
        btnAnterior.setActionCommand("Anterior");
        btnAnterior.setName("Anterior");

        btnSiguiente.setText("Siguiente");
        btnSiguiente.addActionListener(csdListener);
        // The command differs from the visible text, so csdListener has to dispatch on the
        // command, not the label.
        btnSiguiente.setActionCommand("siguiente_generallaves");
        btnSiguiente.setEnabled(false);
        btnSiguiente.setName("Siguiente");

        // Horizontal: the label gets a fixed 349-pixel width, 18-pixel gaps separate the buttons,
        // and a trailing gap of 0 to 6 pixels that can grow without limit takes up extra width.
        GroupLayout jPanel4Layout = new GroupLayout(botonera);
        botonera.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup().addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 349, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(btnCancelar).addGap(18, 18, 18).addComponent(btnAnterior).addGap(18, 18, 18).addComponent(btnSiguiente).addGap(0, 6, Short.MAX_VALUE)));
        // Vertical: the three buttons share one baseline row aligned to the label's trailing edge,
        // and a bottom gap of 0 to 11 pixels that can grow fills the rest.
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup().addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnCancelar).addComponent(btnAnterior).addComponent(btnSiguiente)).addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addGap(0, 11, Short.MAX_VALUE)));



    }

    



    /**
     * Builds the CSD bar from a map of button name to action command. Buttons appear in the
     * Hashtable's key iteration order, not insertion order. With panelOrigen 1 they go into a
     * sub-panel on the east with a help label on the west; with any other value they go straight
     * into a right-aligned FlowLayout bar. Each button gets csdListener, the origin number and an
     * Enter-key listener.
     */
    public void setBotonesBotoneraCSD(Hashtable<String, String> botones, final int panelOrigen) {


        if (botonera == null) {
            botonera = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            botonera.setBackground(Color.WHITE);
            botonera.setName("botonera");

        } else {
            botonera.removeAll();
            // The layout is reset because the panelOrigen 1 branch and setBotoneraCargaInfo leave
            // other layouts installed.
            botonera.setLayout(new FlowLayout(FlowLayout.RIGHT));
            if (!botonera.isVisible()) {
                botonera.setVisible(true);
            }

        }
        int i = 0;
        // Local array that hides the static lbotones; that field is not updated here.
        JButtonCustom[] lbotones = new JButtonCustom[botones.size()];
        Object[] llaves = botones.keySet().toArray();
        if (1 == panelOrigen) {
            JPanel pContenedor = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            pContenedor.setBackground(Color.WHITE);

            for (i = 0; i < botones.size(); i++) {
                lbotones[i] = new JButtonCustom((String) llaves[i]);



                // Names are compared case-sensitively; a key matching none of these checks keeps
                // Swing's default colors.
                if (llaves[i].equals("Cancelar")) {
                    lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_WHITE")));
                    lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                }
                if (llaves[i].equals("Siguiente")) {
                    // Siguiente starts disabled; habilitaSiguiente(boolean) searches nested panels
                    // and can turn it back on in this layout.
                    lbotones[i].setEnabled(false);
                    lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                    lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                }
                if (llaves[i].equals("Terminar")) {
                    lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                    lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                } else if (llaves[i].equals("Firmar y Guardar")) {
                    lbotones[i].setEnabled(false);
                    lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                    lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                }

                lbotones[i].setName((String) llaves[i]);
                // The key becomes both label and name, used by the lookup helpers; the map value
                // becomes the command csdListener receives.
                lbotones[i].setActionCommand(botones.get(llaves[i]));
                lbotones[i].addActionListener(csdListener);
                // Stores panelOrigen on each button.
                lbotones[i].setPanelOrigen(panelOrigen);
                lbotones[i].addKeyListener(new PressEnter());
                // Inserting at index i while i counts up from 0 is the same as appending, so
                // sub-panel order equals key order.
                pContenedor.add(lbotones[i], i);
            }

            JPanel pLabel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JLabel lbl = new JLabel("<html>Para cambiar el nombre de la Sucursal o eliminar una solicitud, dé click izquierdo y pulse el botón "
                    + "<br>derecho de su ratón (mouse) sobre la imagen correspondiente.</html>");
            pLabel.setBackground(Color.WHITE);

            pLabel.add(lbl);
            // BorderLayout replaces the FlowLayout set above, so the buttons sit on the east and
            // the help text on the west.
            botonera.setLayout(new BorderLayout());
            botonera.add(pContenedor, BorderLayout.EAST);
            botonera.add(pLabel, BorderLayout.WEST);
        } else {
            // panelOrigen distinto de 1: los botones van directo en la botonera
            for (i = 0; i < botones.size(); i++) {
                lbotones[i] = new JButtonCustom((String) llaves[i]);

                if (llaves[i].equals("Cancelar")) {
                    lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_WHITE")));
                    lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                }
                // In this branch Siguiente is only disabled and keeps default colors, unlike the
                // panelOrigen 1 branch.
                if (llaves[i].equals("Siguiente")) {
                    lbotones[i].setEnabled(false);

                }
                if (llaves[i].equals("Terminar")) {
                    lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                    lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                } else if (llaves[i].equals("Firmar y Guardar")) {
                    lbotones[i].setEnabled(false);
                    lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                    lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                }


                lbotones[i].setName((String) llaves[i]);
                lbotones[i].setActionCommand(botones.get(llaves[i]));
                lbotones[i].addActionListener(csdListener);
                lbotones[i].setPanelOrigen(panelOrigen);
                lbotones[i].addKeyListener(new PressEnter());
                botonera.add(lbotones[i], i);
            }
        }
    }

    /**
     * Builds the resend bar from name-to-command pairs, sorting the keys first (String natural
     * order, case-sensitive, upper case before lower) so the order does not depend on the
     * Hashtable. Example: "Cancelar" and "Renovar" sort as Cancelar then Renovar. Buttons go to
     * reenvio and carry the mouse flag logic below.
     */
    public void setBotoneraReenvioRenovacion(Hashtable<String, String> botones) {

        if (botonera == null) {
            botonera = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            botonera.setBackground(Color.WHITE);
        } else {
            botonera.removeAll();
            botonera.setLayout(new FlowLayout(FlowLayout.RIGHT));
        }
        JButton[] lbotones = new JButton[botones.size()];
        Object[] llaves = botones.keySet().toArray();
        Arrays.sort(llaves);

        // Both focus callbacks are empty, so focus changes on these buttons do nothing extra.
        FocusListener flBoton = new FocusListener() {

            public void focusGained(FocusEvent evt) {
            }

            public void focusLost(FocusEvent e) {
            }
        };
        // A press or click on any button except one named "FirmarGuardar" (case-insensitive) sets
        // estaEnBotonera true; on that one the event is consumed instead. The cast assumes the
        // listener is attached only to JButtons.
        MouseListener mlBoton = new MouseListener() {

            public void mouseClicked(MouseEvent e) {

                Component c = e.getComponent();


                if (c != null) {
                    JButton b = (JButton) c;
                    if (b.getName() != null) {
                        if (b.getName().equalsIgnoreCase("FirmarGuardar")) {

                            // Consuming marks the event handled for later listeners; the flag is
                            // left as it was.
                            e.consume();
                        } else {
                            estaEnBotonera = true;
                        }
                    } else {
                        estaEnBotonera = true;
                    }

                } else {
                    estaEnBotonera = true;
                }
            }

            public void mousePressed(MouseEvent e) {
                Component c = e.getComponent();

                if (c != null) {
                    JButton b = (JButton) c;
                    if (b.getName() != null) {
                        if (b.getName().equalsIgnoreCase("FirmarGuardar")) {

                            e.consume();
                        } else {
                            estaEnBotonera = true;
                        }
                    } else {
                        estaEnBotonera = true;
                    }

                } else {
                    estaEnBotonera = true;
                }

            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        };

        for (int i = 0; i < botones.size(); i++) {
            lbotones[i] = new JButton((String) llaves[i]);
            lbotones[i].setName((String) llaves[i]);
            // Anterior is drawn light gray, Renovar starts disabled and green until
            // habilitaGuardar enables it by name, and Terminar is green.
            if (llaves[i].equals("Anterior")) {
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_PRIN_GRAY_CLAR")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            } else if (llaves[i].equals("Renovar")) {
                lbotones[i].setEnabled(false);
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            } else if (llaves[i].equals("Terminar")) {
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
            lbotones[i].setName((String) llaves[i]);
            lbotones[i].setActionCommand(botones.get(llaves[i]));

            // Every resend button reports to the same reenvio listener, which tells them apart by
            // command.
            lbotones[i].addActionListener(reenvio);
            lbotones[i].addFocusListener(flBoton);
            lbotones[i].addMouseListener(mlBoton);
            lbotones[i].addKeyListener(new PressEnter());
            botonera.add(lbotones[i], i);

        }
    }

    /**
     * Builds the renewal bar in Hashtable key order with renListener on every button. Its focus
     * and mouse listeners work as a pair: pressing a button other than Siguiente marks the press
     * as a bar action, and when a button gains focus with no such mark while the taxpayer has a
     * pending validation message, the message is shown and the cursor goes back to the field.
     */
    public void setBotonesBotoneraRen(Hashtable<String, String> botones) {


        if (botonera == null) {
            botonera = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            botonera.setBackground(Color.WHITE);
        } else {
            botonera.removeAll();
            botonera.setLayout(new FlowLayout(FlowLayout.RIGHT));
        }
        JButton[] lbotones = new JButton[botones.size()];
        Object[] llaves = botones.keySet().toArray();

        // Shows a pending message only when the user did not just press a bar button, and only
        // when focus came from a text field; in every case it passes through, the message is
        // cleared and the flag reset.
        FocusListener flBoton = new FocusListener() {

            public void focusGained(FocusEvent evt) {

                if (contribuyente.existeMsg() && !estaEnBotonera) {

                    // The opposite component is the one that lost focus; if it is null or not a
                    // text field, nothing is shown and the pending message and flag are left
                    // untouched.
                    Component c = evt.getOppositeComponent();

                    if (c instanceof JTextField) {

                        JTextField t = (JTextField) c;
                        // banderaPanel picks the case: 0 shows the message only when banderaContra
                        // is positive; 1 and 2 always mark the field red and add the message when
                        // banderaContra is positive. Any other value shows nothing, yet the
                        // message is still cleared below.
                        int posicion = contribuyente.banderaPanel;

                        switch (posicion) {

                            case 0:
                                if (contribuyente.banderaContra > 0) {
                                    // Takes the panel at index 1 of the list, so a
                                    // PEstablecerContra must be there; with fewer than two panels
                                    // toArray()[1] throws ArrayIndexOutOfBoundsException.
                                    PEstablecerContra pes = (PEstablecerContra) paneles.toArray()[1];

                                    pes.lblErrorConfitContra.setVisible(true);
                                    pes.lblErrorConfitContra.setText(contribuyente.getMsg());
                                    pes.lblErrorConfitContra.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                                    // A 2-pixel ERR_RED border marks the field, and requestFocus
                                    // puts the cursor back into it.
                                    t.setBorder(BorderFactory.createLineBorder(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                                    t.requestFocus();
                                }
                                break;
                            case 1:
                                if (contribuyente.banderaContra > 0) {
                                    PEstablecerContra pes = (PEstablecerContra) paneles.toArray()[1];

                                    pes.lblErrorConfitContra.setVisible(true);
                                    pes.lblErrorConfitContra.setText(contribuyente.getMsg());
                                    pes.lblErrorConfitContra.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                                    t.setBorder(BorderFactory.createLineBorder(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                                    t.requestFocus();

                                } else {

                                    t.setBorder(BorderFactory.createLineBorder(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                                    t.requestFocus();

                                }
                                break;
                            case 2:
                                if (contribuyente.banderaContra > 0) {
                                    PEstablecerContra pes = (PEstablecerContra) paneles.toArray()[1];

                                    pes.lblErrorConfitContra.setVisible(true);
                                    pes.lblErrorConfitContra.setText(contribuyente.getMsg());
                                    pes.lblErrorConfitContra.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                                    t.setBorder(BorderFactory.createLineBorder(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                                    t.requestFocus();

                                } else {

                                    t.setBorder(BorderFactory.createLineBorder(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                                    t.requestFocus();

                                }
                                break;


                        }
                        // Clearing here stops the same message from being shown again on the next
                        // focus change.
                        contribuyente.limpiaMsg();
                        estaEnBotonera = false;

                    }
                } else {
                    contribuyente.limpiaMsg();
                    estaEnBotonera = false;
                }

            }

            public void focusLost(FocusEvent evt) {
            }
        };

        // Same rule as the resend bar, but the exempt button is "siguiente" (case-insensitive):
        // pressing Siguiente leaves the flag false so validation errors appear, while Cancelar or
        // Anterior set it true and suppress them.
        MouseListener mlBoton = new MouseListener() {

            public void mouseClicked(MouseEvent e) {

                Component c = e.getComponent();


                if (c != null) {
                    JButton b = (JButton) c;
                    if (b.getName() != null) {
                        if (b.getName().equalsIgnoreCase("siguiente")) {

                            e.consume();
                        } else {
                            estaEnBotonera = true;
                        }
                    } else {
                        estaEnBotonera = true;
                    }

                } else {
                    estaEnBotonera = true;
                }
            }

            public void mousePressed(MouseEvent e) {
                Component c = e.getComponent();

                if (c != null) {
                    JButton b = (JButton) c;
                    if (b.getName() != null) {
                        if (b.getName().equalsIgnoreCase("siguiente")) {

                            e.consume();
                        } else {
                            estaEnBotonera = true;
                        }
                    } else {
                        estaEnBotonera = true;
                    }

                } else {
                    estaEnBotonera = true;
                }

            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        };









        for (int i = 0; i < botones.size(); i++) {
            lbotones[i] = new JButton((String) llaves[i]);
            lbotones[i].setName((String) llaves[i]);


            if (llaves[i].equals("Cancelar")) {
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_WHITE")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
            if (llaves[i].equals("Anterior")) {
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_PRIN_GRAY_CLAR")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
            // Siguiente starts disabled and light gray; habilitaSiguiente switches it to green
            // when it enables it.
            if (llaves[i].equals("Siguiente")) {

                lbotones[i].setEnabled(false);
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_PRIN_GRAY_CLAR")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            } else if (llaves[i].equals("Firmar y Guardar")) {
                lbotones[i].setEnabled(false);
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
            if (llaves[i].equals("Terminar")) {
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
            lbotones[i].setName((String) llaves[i]);
            lbotones[i].setActionCommand(botones.get(llaves[i]));

            // All renewal buttons share renListener, which dispatches on the command taken from
            // the map value.
            lbotones[i].addActionListener(renListener);
            lbotones[i].addFocusListener(flBoton);
            lbotones[i].addMouseListener(mlBoton);
            lbotones[i].addKeyListener(new PressEnter());
            botonera.add(lbotones[i], i);
        }

    }

    /**
     * Starts the renewal flow with the single PCertVigente panel and Cancelar and Siguiente
     * buttons. The frame must exist because its title is set here. Panels are set before
     * muestraModelo, which creates its iterator from paneles and shows the first element.
     */
    public static void iniciaRen() {
        try {
            JPanel[] paneles = new JPanel[1];
            paneles[0] = new PCertVigente();
            Hashtable<String, String> botones = new Hashtable<String, String>();
            botones.put("Cancelar", "Cancelar");
            botones.put("Siguiente", "siguiente_cargaInfo");

            solcediPrincipal = getInstance();
            // The resource path is relative to the package of the instance's class; a missing
            // image yields a null URL, ImageIO.read then throws IllegalArgumentException, and the
            // catch below logs it, leaving the screen unchanged.
            URL url = solcediPrincipal.getClass().getResource("recursos/imagenes/Ren_Proceso_1.jpg");
            BufferedImage img = ImageIO.read(url);

            solcediPrincipal.setPanelesContenido(paneles);


            solcediPrincipal.setPanelSuperiorUnico(img);
            solcediPrincipal.setBotonesBotoneraRen(botones);
            ventanaPrincipal.setTitle("Requerimiento de Renovación de Firma Electrónica");


            solcediPrincipal.muestraModelo();

        } catch (Exception ex) {
            Logger.getLogger("Solcedi: Principal: ").log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Starts the resend flow with the PReenviarRenovacion panel and Cancelar and Renovar buttons;
     * Renovar sends "siguiente_envia" and starts disabled until habilitaGuardar enables it.
     */
    public static void iniciaReenvioRenovacion() {

        try {

            JPanel[] paneles = new JPanel[1];
            paneles[0] = new PReenviarRenovacion();
            Hashtable<String, String> boton = new Hashtable<String, String>();
            boton.put("Cancelar", "Cancelar");
            boton.put("Renovar", "siguiente_envia");

            solcediPrincipal = getInstance();
            URL url = solcediPrincipal.getClass().getResource("recursos/imagenes/envio_sol_ren_1.jpg");
            BufferedImage img = ImageIO.read(url);

            solcediPrincipal.setPanelesContenido(paneles);
            solcediPrincipal.setPanelSuperiorUnico(img);
            solcediPrincipal.setBotoneraReenvioRenovacion(boton);
            ventanaPrincipal.setTitle("Envío de solicitud de Renovación de Firma Electrónica");

            solcediPrincipal.muestraModelo();
        } catch (Exception ex) {
            Logger.getLogger("Solcedi: Principal: ").log(Level.SEVERE, null, ex);
        }



    }

    /**
     * Reads the window icon on each call through solcediPrincipal; on any failure the error is
     * logged and null is returned.
     */
    public BufferedImage getIcono() {

        try {


            URL url = solcediPrincipal.getClass().getResource("recursos/imagenes/sat.png");

            return ImageIO.read(url);

        } catch (Exception ex) {
            Logger.getLogger(SolcediV2.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;

    }

    /**
     * Creates a new 750x480 frame and replaces the static reference; the later pack in refrescar
     * resizes it to its contents.
     */
    public void setVentanaPrincipal(String titulo) {

        ventanaPrincipal = new JFrame();
        ventanaPrincipal.setBackground(Color.WHITE);
        ventanaPrincipal.setSize(750, 480);

        ventanaPrincipal.setTitle(titulo);
        // Closing does nothing by itself, so the window listener below alone decides whether the
        // program exits.
        ventanaPrincipal.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        ventanaPrincipal.setIconImage(getIcono());
        ventanaPrincipal.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // The main menu puts exactly two components in the content pane and a flow puts
                // three (bar, image, step), so with two or fewer the program exits at once.
                // Example: menu has 2, exit; CSD flow has 3, confirmation dialog.
                if (contenido.getComponentCount() <= 2) {
                    System.exit(0);
                }

                DialogoMensaje dm = new DialogoMensaje("", getInstance().getPropiedadesGeneral().getProperty("mensaje_cerrarApp"), DialogoMensaje.TIPO_INFORMACION, 2);
                int res = 0;
                res = dm.setJOptionPane();
                // Only OK ends the program; any other answer returns and leaves the window open.
                if (res == JOptionPane.OK_OPTION) {
                    System.exit(0);
                } else {
                    return;
                }
            }
        });

    }

    /**
     * The first call creates the north panel with the image and a titled border; later calls
     * replace only the image at index 0. If the panel has no children, nothing is added and the
     * new image is not shown.
     */
    public void setPanelSuperiorUnico(BufferedImage varImg) throws IOException {

        if (imagenSuperior == null) {
            imagenSuperior = new JPanel(new FlowLayout(FlowLayout.LEFT));
            imagenSuperior.setBackground(Color.WHITE);

            JLabel lblImageProc = new JLabel(new ImageIcon(varImg));


            imagenSuperior.add(lblImageProc);
            // Justification 0 and position 0 equal TitledBorder.DEFAULT_JUSTIFICATION and
            // DEFAULT_POSITION; style Font.BOLD at size 11.
            TitledBorder tb=BorderFactory.createTitledBorder(null,"Estado del Proceso",0, 0,new Font("Tahoma", Font.BOLD, 11));
            imagenSuperior.setBorder(tb);
        } else {
            if (imagenSuperior.getComponentCount() > 0) {
                imagenSuperior.remove(0);
                JLabel lblImageProc = new JLabel(new ImageIcon(varImg));
                imagenSuperior.add(lblImageProc, 0);
            }
        }
    }

    /**
     * Variant that shows the progress image followed by a second fixed image read from
     * solcedi.jpg; later calls swap only the progress image at index 0.
     */
    public void setPanelSuperior(BufferedImage varImg) throws IOException {

        if (imagenSuperior == null) {
            imagenSuperior = new JPanel();
            SpringLayout layout = new SpringLayout();
            imagenSuperior.setLayout(layout);

            // The panel actually shown uses a right-aligned FlowLayout, so the progress image at
            // index 0 comes before the fixed image at index 1.
            imagenSuperior = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            imagenSuperior.setBackground(Color.WHITE);
            URL url = solcediPrincipal.getClass().getResource("recursos/imagenes/solcedi.jpg");
            BufferedImage img = ImageIO.read(url);



            JLabel lblImage = new JLabel(new ImageIcon(img));
            JLabel lblImageProc = new JLabel(new ImageIcon(varImg));


            imagenSuperior.add(lblImageProc, 0);
            imagenSuperior.add(lblImage, 1);

            layout.putConstraint(SpringLayout.WEST, lblImageProc, 5, SpringLayout.WEST, imagenSuperior);
            layout.putConstraint(SpringLayout.NORTH, lblImageProc, 5, SpringLayout.NORTH, imagenSuperior);

            layout.putConstraint(SpringLayout.WEST, lblImage, 5, SpringLayout.EAST, lblImage);
            layout.putConstraint(SpringLayout.NORTH, lblImage, 5, SpringLayout.NORTH, imagenSuperior);

            layout.putConstraint(SpringLayout.EAST, imagenSuperior, 5, SpringLayout.EAST, lblImage);
            layout.putConstraint(SpringLayout.SOUTH, imagenSuperior, 5, SpringLayout.SOUTH, lblImage);


            imagenSuperior.setBorder(BorderFactory.createTitledBorder(null,
                    "Estado del Proceso", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11), new Color(0, 51, 153)));

        } else {
            if (imagenSuperior.getComponentCount() > 0) {

                imagenSuperior.remove(0);

                URL url = solcediPrincipal.getClass().getResource("recursos/imagenes/solcedi.jpg");
                BufferedImage img = ImageIO.read(url);

                JLabel lblImageProc = new JLabel(new ImageIcon(varImg));

                imagenSuperior.add(lblImageProc, 0);


            }
        }

    }

    /**
     * Centers the frame: x = (screen width - frame width) / 2, y likewise, with integer division.
     * Example: a 1366x768 screen and a 750x480 frame give (308, 144). A frame larger than the
     * screen gets negative coordinates.
     */
    private void setLocation() {
        // Obtenemos el objeto Toolkit de nuestro sistema operativo.
        Toolkit tk = Toolkit.getDefaultToolkit();




        // A partir del objeto Toolkit obtenemos el tamaño de la pantalla
        // y centramos la ventana principal en ella.
        int s_X = (((int) tk.getScreenSize().getWidth()) - ventanaPrincipal.getWidth()) / 2;


        int s_Y = (((int) tk.getScreenSize().getHeight()) - ventanaPrincipal.getHeight()) / 2;

        ventanaPrincipal.setLocation(s_X, s_Y);

    }

    /**
     * Lays out the active flow: bar south, image north, first panel in the center. Preconditions:
     * botonera and imagenSuperior are non-null and paneles is not empty.
     */
    public void muestraModelo() {

        if (contenido == null) {
            contenido = ventanaPrincipal.getContentPane();
        }
        contenido.setBackground(Color.WHITE);
        // A new BorderLayout drops the region assignments of whatever the pane held before; the
        // three adds below define the new arrangement.
        contenido.setLayout(new BorderLayout());
        contenido.add(botonera, BorderLayout.SOUTH);
        contenido.add(imagenSuperior, BorderLayout.NORTH);

        // A fresh iterator means next() returns index 0 and previousIndex() is 0 afterwards.
        posicionPanel = paneles.listIterator();

        // add without a constraint puts the panel in BorderLayout.CENTER.
        contenido.add((Component) posicionPanel.next());
        ventanaPrincipal.setResizable(false);
        setLocation();
        // refrescar packs to the preferred sizes and centers again, so the setLocation call above
        // only matters until then.
        refrescar();

    }

    /**
     * FIEL variant of muestraModelo: it sets the first FIEL progress image itself and skips the
     * explicit setLocation, since refrescar centers the frame. paneles must already hold the FIEL
     * steps.
     */
    public static void muestraModelo_f() throws IOException {


        URL url = solcediPrincipal.getClass().getResource("recursos/imagenes/FielProceso1.jpg");
        BufferedImage img = ImageIO.read(url);


        getInstance().setPanelSuperiorUnico(img);

        if (contenido == null) {
            contenido = ventanaPrincipal.getContentPane();
        }
        contenido.setBackground(Color.WHITE);
        contenido.setLayout(new BorderLayout());
        posicionPanel = paneles.listIterator();
        contenido.add(botonera, BorderLayout.SOUTH);
        contenido.add(imagenSuperior, BorderLayout.NORTH);
        contenido.add((Component) posicionPanel.next());
        ventanaPrincipal.setResizable(false);
        refrescar();
    }

    /**
     * Rebuilds the map with the three FIEL step images under img1, img2 and img3; a missing
     * resource throws IllegalArgumentException from ImageIO.read and an unreadable one throws
     * IOException, both reaching the caller.
     */
    public static void ImagenesProgreso() throws IOException {


        Imagenes = new HashMap<String, BufferedImage>();
        URL urlImg1 = solcediPrincipal.getClass().getResource("recursos/imagenes/FielProceso1.jpg");
        BufferedImage img1 = ImageIO.read(urlImg1);

        URL urlImg2 = solcediPrincipal.getClass().getResource("recursos/imagenes/FielProceso2.jpg");
        BufferedImage img2 = ImageIO.read(urlImg2);

        URL urlImg3 = solcediPrincipal.getClass().getResource("recursos/imagenes/FielProceso3.jpg");
        BufferedImage img3 = ImageIO.read(urlImg3);

        Imagenes.put("img1", img1);
        Imagenes.put("img2", img2);
        Imagenes.put("img3", img3);


    }

    /**
     * Swaps the progress label at index 0 for the image stored under the given key; the north
     * panel must already have a child and the key must be one that ImagenesProgreso stored.
     * Nothing is revalidated here.
     */
    public static void cambiaImagenSuperior(String img) {
        // cambia la imagen de acuerdo al Estado del Proceso
        imagenSuperior.remove(0);
        JLabel lblImagenProceso = new JLabel(new ImageIcon(Imagenes.get(img)));
        imagenSuperior.add(lblImagenProceso, 0);



    }

    /**
     * Shows an information dialog and discards whatever value setJOptionPane returns.
     */
    public static void muestraMensajeError(String msg, String titulo) {

        DialogoMensaje dm = new DialogoMensaje(titulo, msg, DialogoMensaje.TIPO_INFORMACION, 1);
        dm.setJOptionPane();

    }

    /**
     * Builds the FIEL bar in a new panel and stores its buttons in the static lbotones. The map
     * needs at least four keys, since indices 0 to 3 are read; fewer throw
     * ArrayIndexOutOfBoundsException. Each button gets the focus and mouse listeners below and its
     * own GenReqFIELListener.
     */
    public void setBotonesBotonera(HashMap<String, String> botones) {

        botonera = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        botonera.setBackground(Color.WHITE);
        lbotones = new JButton[botones.size()];
        Object[] llaves = botones.keySet().toArray();




        // toArray returns a new array, so the swaps below change llavesF only, not llaves.
        Object[] llavesF = botones.keySet().toArray();

        // Positions 0 and 2 swap and 1 and 3 stay put, but the starting order is the HashMap's
        // iteration order, so which name lands where depends on the hashes of the four keys.
        llavesF[0] = llaves[2];
        llavesF[1] = llaves[1];
        llavesF[2] = llaves[0];
        llavesF[3] = llaves[3];


        // When a bar button gains focus while a message is pending, no bar button was pressed, and
        // focus came from a text field, the field is marked red and the message is shown on the
        // panel at the iterator's current index.
        FocusListener focusListenerBoton = new FocusListener() {

            public void focusGained(FocusEvent evt) {

                if (contribuyente.existeMsg() && !estaEnBotonera) {

                    Component c = evt.getOppositeComponent();

                    if (c instanceof JTextField) {

                        JTextField t = (JTextField) c;
                        // previousIndex is the index of the element returned by the last next();
                        // when that is 2, the panel is the EstableceContrasenia from
                        // panelesGenReq, and any other panel type at that index throws
                        // ClassCastException.
                        int posicion = posicionPanel.previousIndex();
                        EstableceContrasenia es = (EstableceContrasenia) paneles.get(posicion);

                        t.setBorder(BorderFactory.createLineBorder(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                        es.lblErrorContrasena.setVisible(true);

                        es.lblErrorContrasena.setText(contribuyente.getMsg());
                        es.lblErrorContrasena.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));

                        t.requestFocus();
                        contribuyente.limpiaMsg();
                        estaEnBotonera = false;


                    }


                } else {

                    contribuyente.limpiaMsg();
                    estaEnBotonera = false;
                }

            }

            public void focusLost(FocusEvent evt) {
            }
        };



        // Same press rule as the other bars: Siguiente is exempt so validation messages appear
        // when it is used, and any other button sets the flag that suppresses them.
        MouseListener ml = new MouseListener() {

            public void mouseClicked(MouseEvent e) {

                Component c = e.getComponent();


                if (c != null) {
                    JButton b = (JButton) c;
                    if (b.getName() != null) {
                        if (b.getName().equalsIgnoreCase("siguiente")) {

                            e.consume();
                        } else {
                            estaEnBotonera = true;
                        }
                    } else {
                        estaEnBotonera = true;
                    }

                } else {
                    estaEnBotonera = true;
                }
            }

            public void mousePressed(MouseEvent e) {
                Component c = e.getComponent();

                if (c != null) {
                    JButton b = (JButton) c;
                    if (b.getName() != null) {
                        if (b.getName().equalsIgnoreCase("siguiente")) {

                            e.consume();
                        } else {
                            estaEnBotonera = true;
                        }
                    } else {
                        estaEnBotonera = true;
                    }

                } else {
                    estaEnBotonera = true;
                }
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        };


        for (int i = 0; i < botones.size(); i++) {
            lbotones[i] = new JButton((String) llavesF[i]);
            lbotones[i].setName((String) llavesF[i]);
            lbotones[i].setActionCommand(botones.get(llavesF[i]));

            // The array is new for each call, so lbotones[2] is still null until i reaches 2; each
            // test therefore matches only when i equals that index. Example: at i=0 only the
            // lbotones[0] test holds.
            if (lbotones[i] == lbotones[2]) {
                // Slot 2 is visible but disabled and light gray, slot 3 is hidden and green, slot
                // 1 is hidden and light gray, and slot 0 gets BTN_PRIN_WHITE.
                lbotones[i].setVisible(true);
                lbotones[i].setEnabled(false);
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_PRIN_GRAY_CLAR")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
            if (lbotones[i] == lbotones[3]) {
                lbotones[i].setVisible(false);
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
            if (lbotones[i] == lbotones[1]) {
                lbotones[i].setVisible(false);
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_PRIN_GRAY_CLAR")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
            if (lbotones[i] == lbotones[0]) {
                lbotones[i].setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_PRIN_WHITE")));
                lbotones[i].setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }



            lbotones[i].addFocusListener(focusListenerBoton);
            lbotones[i].addMouseListener(ml);
            // Each button gets its own listener object, not the static listener field.
            lbotones[i].addActionListener(new GenReqFIELListener());
            lbotones[i].addKeyListener(new PressEnter());
            botonera.add(lbotones[i]);
        }


    }

    /**
     * Creates four new step panels on each call, in the order RFC capture, data capture, password,
     * file saving, and stores the same array in PGenReq before returning it.
     */
    public static JPanel[] panelesGenReq() {


        PGenReq = null;
        PGenReq = new JPanel[4];

        CapturaRFCInicio capRFC = new CapturaRFCInicio();
        CapturaDatosFIEL capDatos = new CapturaDatosFIEL();
        EstableceContrasenia estCon = new EstableceContrasenia();
        GuardaArchivos gArchivos = new GuardaArchivos();

        PGenReq[0] = capRFC;
        PGenReq[1] = capDatos;
        PGenReq[2] = estCon;
        PGenReq[3] = gArchivos;

        return PGenReq;


    }

    //Metodos para GRFiel //
    public static void iniciaFiel() {

        // Starts the FIEL flow: sets the title (so the frame must exist), defines the four bar
        // buttons, loads the step images, installs the four panels, builds the bar and finally
        // lays out the screen through muestraModelo_f.
        try {

            ventanaPrincipal.setTitle("Requerimiento de Generación de Firma Electrónica");
            ArrayList<BufferedImage> imagenes = new ArrayList<BufferedImage>();
            HashMap<String, String> botones = new HashMap<String, String>();
            // setBotonesBotonera reads exactly positions 0 to 3, so this map must keep at least
            // four entries.
            botones.put("Cancelar", "Cancelar");
            botones.put("Siguiente", "Siguiente");
            botones.put("Anterior", "Anterior");
            botones.put("Guardar Archivos", "Guardar");
            SolcediV2 solcedi = getInstance();

            URL urlImgPaso = solcediPrincipal.getClass().getResource("recursos/imagenes/FielProceso1.jpg");
            BufferedImage img2 = ImageIO.read(urlImgPaso);

            imagenes.add(img2);

            ImagenesProgreso();// se inicializa el Map de imagenes 
            posicionPanel = paneles.listIterator();
            // Panels and bar must be ready before muestraModelo_f, which adds the bar and the
            // first panel to the content pane.
            solcedi.setPanelesContenido(panelesGenReq());
            solcedi.setBotonesBotonera(botones);
            muestraModelo_f();


        } catch (Exception ex) {
            Logger.getLogger("Solcedi: Principal: ").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the background image label with the version text in its bottom-right corner: the
     * label gets a BorderLayout so it can hold a child, and the holder panel is transparent so the
     * image shows through.
     */
    public JLabel getImageLabel() throws IOException {

        // The version text comes from the general properties file; if that file fails to load, the
        // chained getProperty call throws NullPointerException.
        JLabel ver = new JLabel(getInstance().getPropiedadesGeneral().getProperty("version"));
        ver.setForeground(Color.BLACK);

        URL url = SolcediV2.class.getResource("recursos/imagenes/fondo3.png");
        BufferedImage img = ImageIO.read(url);


        JLabel lblImage = new JLabel(new ImageIcon(img));
        lblImage.setLayout(new BorderLayout());
        JPanel pver = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pver.setOpaque(false);
        pver.add(ver);
        lblImage.add(pver, BorderLayout.SOUTH);


        return lblImage;
    }

    /**
     * Wraps the background label in a BorderLayout panel; any failure is logged and null is
     * returned.
     */
    public JPanel setFondo() {
        try {
            JLabel j = getImageLabel();

            JPanel panelInferior = new JPanel(new BorderLayout());



            panelInferior.setSize(j.getWidth(), j.getHeight());

            panelInferior.add(j, BorderLayout.CENTER);

            panelInferior.validate();

            return panelInferior;
        } catch (Exception ex) {
            Logger.getLogger(SolcediV2.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;

    }

    /**
     * Builds the main menu: a prompt label and four buttons with the same fixed background, each
     * sending a command to csdListener ("requerimientoFIEL", "requerimientoRenovacion",
     * "requerimientosSellos", "reenviorenovacion"). A new panel is built on every call.
     */
    public JPanel setPanelBotonesPrincipal() {


        JPanel jPanel2 = new JPanel();
        JPanel jPanel1 = new JPanel();
        JLabel jLabel1 = new JLabel();
        JButton jButton1 = new JButton();
        JButton jButton2 = new JButton();
        JButton jButton3 = new JButton();
        JButton jButton4 = new JButton();
        JPanel jPanel3 = new JPanel();
        JLabel jLabel3 = new JLabel();

        
        jPanel2.setBackground(new java.awt.Color(255, 255, 255));

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));

        jLabel1.setForeground(new java.awt.Color(0, 51, 204));
        jLabel1.setText("Seleccione la opci\u00f3n deseada:");
        // Style 1 is Font.BOLD, size 11.
        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
        // This later call overrides the foreground set two lines above.
        jLabel1.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                

        jButton1.setForeground(java.awt.Color.BLACK);
        jButton1.setBackground(new java.awt.Color(88, 185, 86));
        jButton1.setText("Requerimiento de Generación de Firma Electrónica");
        jButton1.setToolTipText("");
        jButton1.setHorizontalTextPosition(SwingConstants.LEFT);
        jButton1.setActionCommand("requerimientoFIEL");

        jButton1.addActionListener(csdListener);

        // PressEnter lets the Enter key trigger the button while it has focus.
        jButton1.addKeyListener(new PressEnter());


        jButton2.setForeground(java.awt.Color.BLACK);
        jButton2.setBackground(new java.awt.Color(88, 185, 86));
        jButton2.setText("Requerimiento de Renovación de Firma Electrónica");
        jButton2.setToolTipText("");
        jButton2.setHorizontalTextPosition(SwingConstants.LEFT);
        jButton2.setActionCommand("requerimientoRenovacion");

        jButton2.addActionListener(csdListener);
        jButton2.addKeyListener(new PressEnter());

        jButton3.setForeground(java.awt.Color.BLACK);
        jButton3.setBackground(new java.awt.Color(88, 185, 86));
        jButton3.setText("<html><center>Solicitud de Certificados de Sello Digital (CSD)</center></html>");
        jButton3.setToolTipText("");
        jButton3.setHorizontalTextPosition(SwingConstants.LEFT);
        jButton3.addActionListener(csdListener);
        jButton3.setActionCommand("requerimientosSellos");
        jButton3.addKeyListener(new PressEnter());


        jButton4.setForeground(java.awt.Color.BLACK);
        jButton4.setBackground(new java.awt.Color(88, 185, 86));
        jButton4.setText("<html><center>Envío de solicitud de Renovación de Firma Electrónica</center></html>");
        jButton4.setToolTipText("");
        jButton4.setHorizontalTextPosition(SwingConstants.LEFT);
        jButton4.addActionListener(csdListener);
        jButton4.setActionCommand("reenviorenovacion");
        jButton4.addKeyListener(new PressEnter());


        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontal: the prompt label is left-aligned, and the four buttons share a 350-pixel
        // width inside a group that a 0-to-10-pixel gap can push to the right.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addComponent(jLabel1).addGap(0, 0, Short.MAX_VALUE)).addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup().addGap(0, 10, Short.MAX_VALUE).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jButton3, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE).addComponent(jButton4, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE).addComponent(jButton2, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE).addComponent(jButton1, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)))).addContainerGap()));
        // Vertical order is label, a wider unrelated gap, then generation, renewal, renewal
        // sending and CSD (jButton1, 2, 4, 3), with related gaps between buttons.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGap(5, 5, 5).addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jButton1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButton2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButton4).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButton3).addContainerGap(-1, Short.MAX_VALUE)));


        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(jLabel3)));
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabel3));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The menu column sits left and the empty jPanel3 right, separated by a gap with a
        // preferred width of 119 pixels that can grow.
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup().addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 119, Short.MAX_VALUE).addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));

        jPanel1.setBackground(Color.WHITE);
        return jPanel2;



    }
  

    /**
     * On the first call it creates the frame, adds the menu north and the background south, and
     * centers it. If the frame is not yet visible it is shown; if it is visible, as when a flow
     * ends, new menu and background panels are added to the same regions and the window is
     * refreshed. Errors are logged, not thrown.
     */
    public void muestraModeloPrincipal() {
        try {

            JPanel panelFondo = null;
            JPanel panelSuperior = null;
            if (ventanaPrincipal == null) {
                setVentanaPrincipal("Certifica   ");
                panelFondo = setFondo();
                panelSuperior = setPanelBotonesPrincipal();

                contenido = ventanaPrincipal.getContentPane();
                contenido.setBackground(Color.WHITE);
                contenido.setLayout(new BorderLayout());
                contenido.add(panelSuperior, BorderLayout.NORTH);
                contenido.add(panelFondo, BorderLayout.SOUTH);
                setLocation();
                ventanaPrincipal.setResizable(false);
            }            
            // From main the frame is still hidden, so this branch only shows it; main then calls
            // setVisible(true) again.
            if (!ventanaPrincipal.isVisible()) {
                ventanaPrincipal.setVisible(true);                
            } else {
                panelFondo = setFondo();
                panelSuperior = setPanelBotonesPrincipal();
                contenido.add(panelSuperior, BorderLayout.NORTH);
                contenido.add(panelFondo, BorderLayout.SOUTH);                
                contenido.validate();
                refrescar();
            }
        } catch (Exception ex) {
            Logger.getLogger(SolcediV2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Matches on the button text (case-insensitive), not the name, and checks only direct children
     * of the bar, so buttons nested in sub-panels are not reached.
     */
    public static void habilitaSiguienteCI() {
        Object o = null;
        JButton b = null;
        for (int i = 0; i < botonera.getComponentCount(); i++) {
            o = botonera.getComponent(i);
            if (o instanceof JButton) {
                b = (JButton) o;
                if (b.getText().equalsIgnoreCase("siguiente")) {
                    b.setEnabled(true);
                }
            }
        }
    }

    /**
     * Works with both bar layouts: direct JButtons and buttons one level down inside JPanels. A
     * direct Siguiente also gets green colors when enabled; Firmar y Guardar and nested buttons
     * only toggle. Every button checked must have a name, since a null name makes the string call
     * throw NullPointerException.
     */
    public static void habilitaSiguiente(boolean habilita) {

        JButton jb = null;
        Object o = null;
        for (int i = 0; i < botonera.getComponentCount(); i++) {
            o = botonera.getComponent(i);
            if (o instanceof JButton) {
                jb = (JButton) botonera.getComponent(i);
                if (jb.getName().equalsIgnoreCase("siguiente")) {
                    if (habilita) {
                        jb.setEnabled(true);
                        jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                        jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));

                    } else {
                        jb.setEnabled(false);
                    }

                } else if (jb.getName().equalsIgnoreCase("firmar y guardar")) {
                    if (habilita) {
                        jb.setEnabled(true);
                    } else {
                        jb.setEnabled(false);
                    }
                }
            }else if(o instanceof JPanel){
                // Covers the panelOrigen 1 CSD bar, where buttons sit inside a sub-panel; the
                // label panel beside it holds no JButton and is passed over.
                JPanel p = (JPanel) o;
                JButton bton = null;
                for(int c=0;c<p.getComponentCount();c++){
                    o=p.getComponent(c);
                    if(o instanceof JButton){
                        bton = (JButton) o;
                        if(bton.getName().compareToIgnoreCase("siguiente")==0||bton.getName().compareToIgnoreCase("firmar y guardar")==0){
                            if(habilita)
                                bton.setEnabled(true);
                            else
                                bton.setEnabled(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Casts every child of the bar to JButton, so it only suits bars made of buttons alone; a
     * JLabel or JPanel child throws ClassCastException. It enables Siguiente with green colors and
     * enables Firmar y Guardar.
     */
    public static void habilitaSiguiente() {
        JButton jb = null;
        for (int i = 0; i < botonera.getComponentCount(); i++) {
            jb = (JButton) botonera.getComponent(i);

            if (jb.getName().equalsIgnoreCase("siguiente")) {
                jb.setEnabled(true);
                jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            } else if (jb.getName().equalsIgnoreCase("firmar y guardar")) {
                jb.setEnabled(true);
            } else if (jb.getName().equalsIgnoreCase("")) {
                jb.setEnabled(true);
            }
        }
    }

    /**
     * Disables Siguiente, Firmar y Guardar and Terminar, compared case-insensitively, and gives
     * each the green colors even while disabled; every child of the bar must be a JButton.
     */
    public static void deshabilitaSiguiente() {
        JButton jb = null;
        for (int i = 0; i < botonera.getComponentCount(); i++) {
            jb = (JButton) botonera.getComponent(i);

            if (jb.getName().equalsIgnoreCase("siguiente")) {
                jb.setEnabled(false);
                jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            } else if (jb.getName().equalsIgnoreCase("Firmar y Guardar")) {
                jb.setEnabled(false);
                jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            } else if (jb.getName().equalsIgnoreCase("terminar")) {
                jb.setEnabled(false);
                jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
        }
    }

    /**
     * Compares the name exactly (case-sensitive), so only a button named "Firmar y Guardar" is
     * disabled.
     */
    public static void deshabilitaGuardar() {

        for (int i = 0; i < botonera.getComponentCount(); i++) {
            JButton jb = (JButton) botonera.getComponent(i);
            if (jb.getName().equals("Firmar y Guardar")) {
                jb.setEnabled(false);
                jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
        }
    }

    /**
     * Enables only the button named exactly "Renovar", the one the resend bar creates disabled.
     */
    public static void habilitaGuardar() {

        for (int i = 0; i < botonera.getComponentCount(); i++) {
            JButton jb = (JButton) botonera.getComponent(i);
            if (jb.getName().equals("Renovar")) {
                jb.setEnabled(true);
                jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
        }
    }

    /**
     * Prints every button name to standard output while looking for Terminar, compared
     * case-sensitively.
     */
    public static void deshabilitaTerminar() {
        for (int i = 0; i < botonera.getComponentCount(); i++) {
            JButton jb = (JButton) botonera.getComponent(i);
            System.out.println("El boton se llama "+jb.getName());
            if (jb.getName().equals("Terminar")) {
                jb.setEnabled(false);
                jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
        }
    }

    /**
     * Enables the button named exactly "Terminar" and gives it the green colors.
     */
    public static void habilitaTerminar() {
        for (int i = 0; i < botonera.getComponentCount(); i++) {
            JButton jb = (JButton) botonera.getComponent(i);
            if (jb.getName().equals("Terminar")) {
                jb.setEnabled(true);
                jb.setBackground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
                jb.setForeground(Color.decode(getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
            }
        }
    }

    /**
     * pack resizes the frame to its preferred size, replacing the initial 750x480, so setLocation
     * runs after it and centers using the new size; validate and repaint make added or removed
     * panels show up.
     */
    public static void refrescar() {
        ventanaPrincipal.validate();
        ventanaPrincipal.pack();
        contenido.validate();
        contenido.repaint();
        getInstance().setLocation();
    }

    // Metodos para CSD

     public static void iniciaCSD() {

        // Starts the CSD flow with five step panels and Cancelar and Siguiente buttons, then lays
        // out the screen with muestraModelo. Failures are logged and the screen stays as it was.
        try {
            
            PCargaCertificadoFiel pcargaCert = new PCargaCertificadoFiel();
            PCapturaInformacion pcaptura = new PCapturaInformacion();
            PGeneracionLlaves pgeneracion = new PGeneracionLlaves();
            PFirmarGuardar pfirmar = new PFirmarGuardar();
            PEnviarSolicitud penviar = new PEnviarSolicitud();
            // Only the first step's background is set here.
            pcargaCert.setBackground(java.awt.Color.WHITE);
            JPanel[] paneles = new JPanel[5];
            paneles[0] = pcargaCert;
            paneles[1] = pcaptura;
            paneles[2] = pgeneracion;
            paneles[3] = pfirmar;
            paneles[4] = penviar;

            Hashtable<String, String> botones = new Hashtable<String, String>();
            botones.put("Cancelar", "Cancelar");
            botones.put("Siguiente", "siguiente_cargaInfo");

            SolcediV2 solcedi = getInstance();

            URL url = solcediPrincipal.getClass().getResource("recursos/imagenes/CSD_Proceso_1.jpg");
            BufferedImage img = ImageIO.read(url);

            solcedi.setPanelesContenido(paneles);
            solcedi.setPanelSuperiorUnico(img);
            // Origin 0 takes the flat branch of setBotonesBotoneraCSD: buttons go straight into a
            // right-aligned FlowLayout bar.
            solcedi.setBotonesBotoneraCSD(botones,0);
            ventanaPrincipal.setTitle("Solicitud de Certificado de Sello Digital (CSD)");
            solcedi.muestraModelo();
        } catch (Exception ex) {
            Logger.getLogger(SolcediV2.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Inner (non-static) component that paints one image at its top-left corner without scaling;
     * creating it needs an enclosing SolcediV2 instance.
     */
    class ImagePanel extends JComponent {

        private Image image;

        public ImagePanel(Image image) {
            this.image = image;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // With a null observer, an image that is still loading is drawn as far as it is
            // available, and no repaint is triggered when it finishes.
            g.drawImage(image, 0, 0, null);
        }
    }

    /**
     * Sets the default charset, configures per-platform UI defaults and opens the main menu; any
     * exception is logged at SEVERE and startup stops there.
     */
    public static void main(String[] args) {
        try {
            // This must run before anything asks for the default charset. Once a default has been
            // cached, changing file.encoding alone has no effect. Since Java 9 the field is closed
            // unless java.base/java.nio.charset is opened; then the charset given at start stays.
            System.setProperty("file.encoding", "ISO-8859-1");   
            // Fuerza que el charset por defecto se recalcule con la nueva codificacion
            try {
            // A RuntimeException here, such as InaccessibleObjectException from setAccessible, is
            // logged at INFO and startup goes on; NoSuchFieldException is checked and reaches the
            // outer catch instead.
            Field charset = Charset.class.getDeclaredField("defaultCharset");
            charset.setAccessible(true);
            charset.set(null, null);
            } catch (RuntimeException ex) {
                Logger.getLogger("Solcedi: Principal: ").log(Level.INFO, "default charset kept: " + Charset.defaultCharset());
            }
            
            SolcediV2 solcedi = getInstance();
            Font ftGeneral = null;
            Font ftBoton = null;
            UIDefaults uiDefaults = null;
            // The focused button becomes the frame's default button, so Enter acts on the button
            // that has focus.
            UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
            // Linux gets plain 11-point fonts for buttons, labels and check boxes; Mac gets them
            // for buttons only.
            if (System.getProperty("os.name").contains("Linux")) {
                uiDefaults = UIManager.getDefaults();
                ftGeneral = new Font("", 0, 11);
                ftBoton = new Font("", 0, 11);
                
                uiDefaults.put("Button.font", ftBoton); 
                uiDefaults.put("Label.font", ftGeneral);
                uiDefaults.put("CheckBox.font", ftGeneral);
            }else if(System.getProperty("os.name").contains("Mac")){
                uiDefaults = UIManager.getDefaults();
                ftBoton = new Font("", 0, 11);            
                uiDefaults.put("Button.font", ftBoton);
                 
                
            }else{
                new UIManager();
                // On other systems dialogs and panels get a white background, buttons take the
                // color from the look-and-feel file, and NativeInterface.open initializes the
                // native Swing library before any window is built.
                UIManager.put("OptionPane.background", Color.WHITE);
                UIManager.put("Panel.background", Color.WHITE);
                UIManager.put("Button.background", Color.decode(getInstance().getLookAndFeelProperties().getProperty("BTN_PRIN_GRAY_CLAR")));                               
                NativeInterface.open();
            }

           
            // Creates and shows the menu; the next setVisible has no further effect, and
            // setLocation centers the frame once more.
            solcedi.muestraModeloPrincipal();
            ventanaPrincipal.setVisible(true);

            solcedi.setLocation();
        
        } catch (Exception ex) {
            Logger.getLogger("Solcedi: Principal: ").log(Level.SEVERE, null, ex);
        }

        

        

    }
}
