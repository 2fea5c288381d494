/*
 * Runs the panel where the password for a new private key is set, optional hints are added, and
 * the key and CRequerimientoFIEL request are then generated. Key and focus handlers read the
 * static Contribuyente.contraseniaPistas state, color borders, show error labels and switch
 * Siguiente through SolcediV2. Ticking the checkbox shows the hint panel; unticking it or breaking
 * the password clears hints on screen and in that shared state. A mouse move over the generation
 * panel seeds bytes from SecureRandom, mixes in mouse coordinates from a full-screen dialog, and
 * stores the encrypted key and request in SolcediV2.reqllaves.
 */
package mx.dravotra.gob.panelesRenovacion;


import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.TitledBorder;

import mx.gob.dravotra.sgi.CDatosContrib;
import mx.gob.dravotra.sgi.CGeneracionLlave;
import mx.gob.dravotra.sgi.CLlavePrivada;
import mx.gob.dravotra.sgi.CRequerimientoFIEL;
import mx.gob.dravotra.sgi.CompCriptException;
import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.listeners.RenovacionListener;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.utilerias.DatosCertificado;
import mx.dravotra.gob.utilerias.DocumentGRFIEL;
import mx.dravotra.gob.utilerias.Validacion;
import mx.dravotra.gob.utilerias.ValidadorDatos;

/**
 * Most widgets are public fields. Validation results are not kept here: every handler reads them
 * again from the static Contribuyente.contraseniaPistas and SolcediV2.contribuyente.
 */
public class PEstablecerContra extends JPGenerico {

    /**
     * Last checkbox state as an ItemEvent constant: 1 is SELECTED (hints shown) and 2 is
     * DESELECTED. It starts at 2 because the box starts unticked. CapContraseña and
     * confirmaPassword test it for 1 to know whether shown hints must be cleared.
     */
    public int estado = 2; //sin seleccionar checkbox
    /**
     * Key seed: filled with SecureRandom bytes, then each captured mouse move XORs one more value
     * into it; generacionLlaves reads it afterwards.
     */
    private byte[] numAleatorios;
    /**
     * Seed length in bytes, parsed once per instance from the tam_llave general property. A
     * missing or non-numeric value makes Integer.parseInt throw NumberFormatException, so the
     * panel cannot be built. pbAleatorios takes its maximum from the same property.
     */
    private final int TAM_LLAVE = Integer.parseInt(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("tam_llave"));
    /**
     * Index of the next seed byte to mix. Mouse moves in the dialog advance it until it equals
     * TAM_LLAVE; after that, the next move hides the dialog.
     */
    private int iRandom = 0;
    /**
     * Capture dialog. setDialogNum builds a new one for each generation, and
     * jPGenerico1iniciaGeneracion disposes it once it closes.
     */
    private JDialog dialog;
    /**
     * Extra progress bar, updated alongside pbAleatorios only when non-null.
     */
    private JProgressBar prgB = null;
    public JPanel JPPistas;
    public JCheckBox jCheckBox1;
    public JPasswordField jConfirmaPassword;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel8;
    public JPGenerico jPGenerico1;
    public JPanel jPanel1;
    public JPasswordField jPassword;
    public JLabel lblErrorConfitContra;
    public JLabel lblErrorContraRenov;
    private JLabel lblPista1;
    private JLabel lblPista2;
    public JLabel lblPista_1;
    public JLabel lblPista_2;
    private JProgressBar pbAleatorios;
    public JTextField txtPista1;
    public JTextField txtPista2;
    private JTextField txtSemaforo;

    /** Creates new form PEstablecerContra */
    public PEstablecerContra() {
        // initComponents must run first, because every statement below uses the widgets it
        // creates.
        initComponents();
        setName("EstablecerContra");
        // The hint panel starts hidden and its checkbox disabled. The box is enabled only once
        // CapContraseña or confirmaPassword see a valid password with a matching confirmation.
        JPPistas.setVisible(false);
        jCheckBox1.setEnabled(false);

        //Documentos que controlan lo que se puede capturar en cada campo
        DocumentGRFIEL dContrasenia = new DocumentGRFIEL(4);
        DocumentGRFIEL dConfirContrasenia = new DocumentGRFIEL(5);

        DocumentGRFIEL dpista1 = new DocumentGRFIEL(6);
        DocumentGRFIEL dpista2 = new DocumentGRFIEL(7);

        //JPasswordField
        jPassword.setDocument(dContrasenia);
        jConfirmaPassword.setDocument(dConfirContrasenia);

        txtPista1.setDocument(dpista1);
        txtPista2.setDocument(dpista2);

        // Each field gets its own ValidadorDatos as InputVerifier. Swing consults it before
        // letting focus leave the field.
        jPassword.setInputVerifier(new ValidadorDatos());
        jConfirmaPassword.setInputVerifier(new ValidadorDatos());
        
        txtPista1.setInputVerifier(new ValidadorDatos());
        txtPista2.setInputVerifier(new ValidadorDatos());

        // Error labels keep their placeholder text from initComponents and stay hidden until a
        // handler fills and shows them.
        lblErrorContraRenov.setVisible(false);
        lblErrorConfitContra.setVisible(false);
        lblPista_1.setVisible(false);
        lblPista_2.setVisible(false);
        jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.gray));

        jPassword.setBorder(BorderFactory.createLineBorder(Color.gray));

        // The generation panel starts hidden. A hidden component receives no mouse events, so its
        // mouse-move trigger cannot start key generation while it stays hidden.
        jPGenerico1.setVisible(false);
        // With the string painted, the bar shows its percentage while mouse moves are captured.
        pbAleatorios.setStringPainted(true);
        pbAleatorios.setBorderPainted(true);

        if (jConfirmaPassword.getText().length() > 0) {
            SolcediV2.contribuyente.banderaContra = 1;
        }

        // One listener instance serves all four fields, and only focusGained does anything.
        // FocusGanado tells the fields apart by component name, so renaming a field in
        // initComponents changes which branch runs.
        FocusListener focusListener = new FocusListener() {

            @Override
            public void focusGained(FocusEvent evt) {
                FocusGanado(evt);
            }

            public void focusLost(FocusEvent evt) {
            }
        };

        jPassword.addFocusListener(focusListener);
        jConfirmaPassword.addFocusListener(focusListener);
        txtPista1.addFocusListener(focusListener);
        txtPista2.addFocusListener(focusListener);

    }

    /**
     * Resets the strength indicator to red, the same color a score below 50 gives.
     */
    public void arreglaColor() {
        txtSemaforo.setBackground(Color.RED);
    }

    /**
     * Shows an information dialog with the ERR_F_M13 text and Continuar/Cancelar buttons, then
     * returns whatever setJOptionPane reports for the choice.
     */
    private int CancelacionRequerimiento() {
        return new DialogoMensaje("", SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M13"), DialogoMensaje.TIPO_INFORMACION, new String[]{"Continuar", "Cancelar"}).setJOptionPane();
    }

    /**
     * Runs when one of the four fields gains focus. It first switches Siguiente based on which
     * field gained focus. Then, if the field losing focus is a JTextField (JPasswordField
     * included) and SolcediV2.contribuyente holds a message, it shows that message under the field
     * that was left and pulls focus back to it.
     */
    public void FocusGanado(FocusEvent evt) {
        // c is the component losing focus. It is null when focus comes from outside the window,
        // and the instanceof test below is then false.
        Component c = evt.getOppositeComponent();
        Component compActual = evt.getComponent();

        if (compActual.getName().equals("txtConfirContraseña") && jConfirmaPassword.getPassword().length > 0) {
            SolcediV2.habilitaSiguiente();
        }
        // Entering the password field disables Siguiente until the stored confirmation matches
        // again.
        if (compActual.getName().equals("txtContraseña") && (!Contribuyente.contraseniaPistas.isConfirmacionContrasenia())) {
            SolcediV2.deshabilitaSiguiente();
        }
        
        // Entering the second hint field disables Siguiente while the stored second hint equals
        // the first.
        if (compActual.getName().contains("txtPista2") && (!Contribuyente.contraseniaPistas.isPista2DiferentPista1())) {
            SolcediV2.deshabilitaSiguiente();
        }

        // A JPasswordField is a JTextField, so both password fields and both hint fields pass this
        // test.
        if (c instanceof JTextField) {
            if (SolcediV2.contribuyente.existeMsg()) {

                if (c.getName() != null) {
                    if (c.getName().equals("txtContraseña")) {
                        jPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                        lblErrorContraRenov.setText(SolcediV2.contribuyente.getMsg());
                        lblErrorContraRenov.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                        lblErrorContraRenov.setVisible(true);
                        jPassword.requestFocus();
                    } else {
                        // A message from the confirmation field sends focus back to the password
                        // field and is not shown in lblErrorConfitContra.
                        if (c.getName().equals("txtConfirContraseñaRen")) {
                            jPassword.requestFocus();
                        } else {
                            if (c.getName().equals("txtPista1")) {
                                txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                                lblPista_1.setText(SolcediV2.contribuyente.getMsg());
                                lblPista_1.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                                lblPista_1.setVisible(true);
                                txtPista1.requestFocus();

                            } else {
                                // A message from the second hint only returns focus, and
                                // lblPista_2 keeps whatever ValidaPista2 set.
                                if (c.getName().equals("txtPista2")) {

                                    txtPista2.requestFocus();
                                } else {
                                    // Any other named text field just gets focus back, and no
                                    // label is shown.
                                    evt.getOppositeComponent().requestFocus();
                                }
                            }
                        }
                    }
                } else {
                    evt.getOppositeComponent().requestFocus();
                }
            }
            // The message is cleared whenever the previous owner was a text field, whether or not
            // it was shown, so each message is acted on at most once.
            SolcediV2.contribuyente.limpiaMsg();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jPassword = new JPasswordField();
        jConfirmaPassword = new JPasswordField();
        txtSemaforo = new JTextField();
        jLabel8 = new JLabel();
        lblErrorContraRenov = new JLabel();
        lblErrorConfitContra = new JLabel();
        jCheckBox1 = new JCheckBox();
        jPGenerico1 = new JPGenerico();
        jLabel4 = new JLabel();
        // The maximum comes from the same tam_llave property as TAM_LLAVE, so the bar's range
        // matches the number of seed bytes.
        pbAleatorios = new JProgressBar(0,Integer.parseInt(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("tam_llave")));
        JPPistas = new JPanel();
        txtPista2 = new JTextField();
        lblPista1 = new JLabel();
        jLabel5 = new JLabel();
        lblPista2 = new JLabel();
        lblPista_1 = new JLabel();
        lblPista_2 = new JLabel();
        txtPista1 = new JTextField();

        setBackground(new Color(255, 255, 255));
        setMinimumSize(new Dimension(850, 350));
        setPreferredSize(new Dimension(850, 350));
        // Any move of an ancestor, such as this panel being placed or its window moving, sends
        // focus to the password field through colocaFoco.
        addHierarchyBoundsListener(new HierarchyBoundsListener() {

            @Override
            public void ancestorMoved(HierarchyEvent evt) {
                colocaFoco(evt);
            }

            @Override
            public void ancestorResized(HierarchyEvent evt) {
            }
        });

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Establecer contraseña de firma electrónica", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0))); // NOI18N
        jPanel1.setMinimumSize(new Dimension(850, 250));

        jLabel1.setText("Proporcione la contraseña para su nueva firma electrónica:");

        jLabel2.setText("<html>Contraseña de la Clave Privada");

        jLabel3.setText("<html>Confirmación de la Contraseña");

        jPassword.setToolTipText("<html>Cadena de entre 8 y 256 caracteres </html>");
        jPassword.setName("txtContraseña"); // NOI18N
        jPassword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jPasswordActionPerformed(evt);
            }
        });
        // keyTyped runs before the character enters the document, so maxCaracteres sees the old
        // length. keyReleased runs afterwards, so CapContraseña sees the updated text.
        jPassword.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                CapContraseña(evt);
            }
            public void keyTyped(KeyEvent evt) {
                maxCaracteres(evt);
            }
        });

        jConfirmaPassword.setToolTipText("<html>La misma cadena del campo anterior</html>");
        jConfirmaPassword.setName("txtConfirContraseñaRen"); // NOI18N
        jConfirmaPassword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jConfirmaPasswordActionPerformed(evt);
            }
        });
        // Only keyReleased is handled, so the confirmation is checked after each change has been
        // applied.
        jConfirmaPassword.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                confirmaPassword(evt);
            }
        });

        // Strength indicator. It is a disabled text field used only for its background color, and
        // it stays red until CapContraseña scores the password.
        txtSemaforo.setBackground(new Color(255, 0, 0));
        txtSemaforo.setEnabled(false);

        jLabel8.setText("<html>Nivel de seguridad </br>de la contraseña");

        lblErrorContraRenov.setText("lblErrorContraRenov");

        lblErrorConfitContra.setText("lblErrorConfitContra");

        jCheckBox1.setBackground(new Color(255, 255, 255));
        jCheckBox1.setText("Desea establecer pistas para recordar la contraseña de la nueva clave privada (Opcional).");
        // Ticking or unticking fires DespliegaPistas synchronously, whether the user clicks or
        // setSelected is called in the password handlers.
        jCheckBox1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DespliegaPistas(evt);
            }
        });

        jPGenerico1.setBackground(new Color(255, 255, 255));
        jPGenerico1.setBorder(BorderFactory.createTitledBorder(null, "Proceso de Generación de Claves", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0))); // NOI18N
        jPGenerico1.setPreferredSize(new Dimension(750, 300));
        // Every mouse move over this panel starts a full generation through
        // jPGenerico1iniciaGeneracion. That call blocks in a modal dialog until enough moves are
        // captured.
        jPGenerico1.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent evt) {
                jPGenerico1iniciaGeneracion(evt);
            }
        });
        jPGenerico1.addHierarchyBoundsListener(new HierarchyBoundsListener() {
            public void ancestorMoved(HierarchyEvent evt) {
                jPGenerico1GeneraNumerosAleatorios(evt);
            }
            public void ancestorResized(HierarchyEvent evt) {
            }
        });

        jLabel4.setText("<html>Es importante que MUEVA EL RATÓN  (o mouse) en distintas direcciones hasta que la barra de avance se haya completado y se muestre la siguiente pantalla del proceso.");


        pbAleatorios.setForeground(new Color(88, 185, 86));

        GroupLayout jPGenerico1Layout = new GroupLayout(jPGenerico1);
        jPGenerico1.setLayout(jPGenerico1Layout);
        jPGenerico1Layout.setHorizontalGroup(
            jPGenerico1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPGenerico1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPGenerico1Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPGenerico1Layout.createSequentialGroup()
                        .addComponent(pbAleatorios, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, 816, Short.MAX_VALUE))
                )
        );
        jPGenerico1Layout.setVerticalGroup(
            jPGenerico1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPGenerico1Layout.createSequentialGroup()
                .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(pbAleatorios, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        JPPistas.setBackground(new Color(255, 255, 255));
        JPPistas.setBorder(BorderFactory.createTitledBorder(null, "Pistas", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0))); // NOI18N
        JPPistas.setPreferredSize(new Dimension(709, 115));

        txtPista2.setToolTipText("<html>Otra frase o palabra que le facilitará el recordar<br/> su contraseña de la clave privada</html>");
        txtPista2.setName("txtPista2"); // NOI18N
        txtPista2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtPista2ActionPerformed(evt);
            }
        });
        txtPista2.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ValidaPista2(evt);
            }
        });

        lblPista1.setText("1a Pista");

        lblPista2.setText("2a Pista (Opcional)");

        lblPista_1.setText("lblPista_1");

        lblPista_2.setText("lblPista_2");

        txtPista1.setToolTipText("<html>Frase o palabra que le facilitará el recordar <br/> su contraseña de la clave privada</html>");
        txtPista1.setName("txtPista1"); // NOI18N
        txtPista1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtPista1ActionPerformed(evt);
            }
        });
        // Hints are checked on keyReleased, so the rules see the text after the key took effect.
        txtPista1.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ValidaPista1(evt);
            }
        });

        GroupLayout JPPistasLayout = new GroupLayout(JPPistas);
        JPPistas.setLayout(JPPistasLayout);
        JPPistasLayout.setHorizontalGroup(
            JPPistasLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(JPPistasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(JPPistasLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel5)
                    .addComponent(lblPista2)
                    .addComponent(lblPista1))
                .addGap(79, 79, 79)
                .addGroup(JPPistasLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(txtPista2, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblPista_2, GroupLayout.PREFERRED_SIZE, 508, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblPista_1, GroupLayout.PREFERRED_SIZE, 467, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtPista1, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        JPPistasLayout.setVerticalGroup(
            JPPistasLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(JPPistasLayout.createSequentialGroup()
                .addGroup(JPPistasLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(JPPistasLayout.createSequentialGroup()
                        .addGap(29, 29, 29)
                        .addComponent(jLabel5))
                    .addGroup(JPPistasLayout.createSequentialGroup()
                        .addGap(4, 4, 4)
                        .addComponent(lblPista1))
                    .addGroup(JPPistasLayout.createSequentialGroup()
                        .addComponent(txtPista1, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(lblPista_1)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(JPPistasLayout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(lblPista2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(txtPista2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblPista_2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(JPPistas, GroupLayout.DEFAULT_SIZE, 838, Short.MAX_VALUE)
            .addComponent(jPGenerico1, GroupLayout.DEFAULT_SIZE, 838, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(156, 156, 156))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE))
                        .addGap(26, 26, 26)
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
                                    .addComponent(jConfirmaPassword, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jPassword, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE))
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGap(83, 83, 83)
                                        .addComponent(txtSemaforo, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGap(84, 84, 84)
                                        .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE))))
                            .addComponent(lblErrorConfitContra, GroupLayout.PREFERRED_SIZE, 574, GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblErrorContraRenov, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jCheckBox1, GroupLayout.PREFERRED_SIZE, 595, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jLabel8))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblErrorContraRenov, GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jConfirmaPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtSemaforo, GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblErrorConfitContra, GroupLayout.DEFAULT_SIZE, 19, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jCheckBox1, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(JPPistas, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPGenerico1, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                .addGap(42, 42, 42))
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel1, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
    }// </editor-fold>

    /**
     * Hides only the confirmation error; lblErrorContraRenov keeps whatever state it had.
     */
    private void colocaFoco(HierarchyEvent evt) {
        jPassword.requestFocusInWindow();
        lblErrorConfitContra.setVisible(false);
    }

    /**
     * Re-checks the first hint after each key release. The success branch needs a matching
     * confirmation and a valid first hint that is not inside the password, and it then also checks
     * the second hint. Otherwise only the first field is colored, and the error text depends on
     * why the hint fails.
     */
    private void ValidaPista1(KeyEvent evt) {
        setIsCambiado(true);

        if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia()
                && Contribuyente.contraseniaPistas.isPista1()
                && txtPista1.getText().length() > 0
                && !Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista1())) {

            SolcediV2.habilitaSiguiente();

            // Siguiente, enabled just above, is turned back off if the second hint equals the
            // password or the first hint, or is found in the password. The first field is marked
            // green here only when both hints pass.
            if (Contribuyente.contraseniaPistas.isPista2DiferentContrasenia()
                    && Contribuyente.contraseniaPistas.isPista2DiferentPista1()
                    && !Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista2())) {
                SolcediV2.habilitaSiguiente();
                txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblPista_1.setVisible(false);
            } else {
                SolcediV2.deshabilitaSiguiente();
            }

        } else {
            // Reached when the confirmation fails or the first hint is missing, invalid or inside
            // the password. A non-empty hint is marked green first, then repainted red below for
            // either of the two failures.
            if (txtPista1.getText().length() > 0) {
                txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblPista_1.setVisible(false);

                if (Contribuyente.contraseniaPistas.isPista1()) {
                    // The hint is found in the password: red border and the ERR_G_M2 text.
                    if (Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista1())) {
                        txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                        lblPista_1.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_G_M2"));
                        lblPista_1.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                        lblPista_1.setVisible(true);
                        SolcediV2.deshabilitaSiguiente();
                    }
                } else {
                    // isPista1 rejects the hint: red border and the ERR_F_M07 text.
                    txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblPista_1.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M07"));
                    lblPista_1.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblPista_1.setVisible(true);
                    SolcediV2.deshabilitaSiguiente();
                }

            } else {
                // An empty first hint while the box is ticked keeps Siguiente off, because the
                // first hint is required once hints are requested.
                SolcediV2.deshabilitaSiguiente();

                txtPista1.setBorder(BorderFactory.createLineBorder(Color.gray));
                lblPista_1.setVisible(false);
            }
        }
    }

    private void txtPista1ActionPerformed(ActionEvent evt) {
    }

    /**
     * Re-checks the second hint after each key release in three passes, and their order matters.
     * The first pass sets Siguiente from all password and hint rules. The second turns it back on
     * when the second hint is empty and the first passes. The third only paints errors.
     */
    private void ValidaPista2(KeyEvent evt) {
        setIsCambiado(true);

        if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia()
                && Contribuyente.contraseniaPistas.isPista2DiferentContrasenia()
                && Contribuyente.contraseniaPistas.isPista2DiferentPista1()
                && Contribuyente.contraseniaPistas.isPista1()
                && !Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista1())
                && !Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista2())) {
            SolcediV2.habilitaSiguiente();
            txtPista2.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblPista_2.setVisible(false);
        } else {
            SolcediV2.deshabilitaSiguiente();
        }
        
        // An emptied second hint is accepted, since its label marks it optional. Siguiente comes
        // back on once the first hint is valid and not found in the password.
        if ((txtPista2.getText().equals("")) && Contribuyente.contraseniaPistas.isPista1() && !Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista1())) { //Borro la 2a Pista
            SolcediV2.habilitaSiguiente();
            txtPista2.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblPista_2.setVisible(false);
            
        }
        // The name is set to txtPista2 in initComponents and not changed in this class, so this
        // block runs on every call. The checks go in order: found in the password gives ERR_G_M2,
        // equal to the first hint gives ERR_F_M08, and failing isPista2DiferentContrasenia gives
        // ERR_F_M07.
        if (txtPista2.getName().equals("txtPista2")) {
            if (Contribuyente.contraseniaPistas.isPista2DiferentContrasenia()) {
                if (Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista2())) {
                    txtPista2.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblPista_2.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_G_M2"));
                    lblPista_2.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblPista_2.setVisible(true);

                } else if (!Contribuyente.contraseniaPistas.isPista2DiferentPista1()) {
                    txtPista2.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblPista_2.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M08"));
                    lblPista_2.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblPista_2.setVisible(true);
                }
            } else {
                txtPista2.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                lblPista_2.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M07"));
                lblPista_2.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblPista_2.setVisible(true);

            }
        }
    }

    private void txtPista2ActionPerformed(ActionEvent evt) {
    }

    /**
     * Reacts to the hint checkbox. estado takes the ItemEvent state (1 for SELECTED, 2 for
     * DESELECTED), and later handlers read it.
     */
    private void DespliegaPistas(ItemEvent evt) {

        estado = evt.getStateChange();
        Dimension d = new Dimension(6, 20);
        jPassword.setPreferredSize(d);
        jConfirmaPassword.setPreferredSize(d);
        try {
            if (estado == 1) {
                // Ticking disables Siguiente until ValidaPista1 accepts a first hint.
                SolcediV2.deshabilitaSiguiente();

                BufferedImage img = RenovacionListener.setImage("recursos/imagenes/Ren_Proceso_2.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);

                JPPistas.setVisible(true);
                txtPista1.setFocusable(true);
                txtPista1.requestFocus(true);

            } else if (estado == 2) {

                BufferedImage img = RenovacionListener.setImage("recursos/imagenes/Ren_Proceso_2.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);

                // Unticking clears the hints in both the text fields and
                // Contribuyente.contraseniaPistas, so hidden hints do not stay in the shared
                // state.
                txtPista1.setText("");
                txtPista2.setText("");

                SolcediV2.contribuyente.limpiaMsg();

                Contribuyente.contraseniaPistas.setPista1(null);
                Contribuyente.contraseniaPistas.setPista2(null);

                JPPistas.setVisible(false);

                lblPista_1.setVisible(false);
                txtPista1.setBorder(BorderFactory.createLineBorder(Color.gray));
                lblPista_2.setVisible(false);
                txtPista2.setBorder(BorderFactory.createLineBorder(Color.gray));

                // With the hints gone, Siguiente depends only on whether the confirmation matches.
                if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) {
                    SolcediV2.habilitaSiguiente();
                } else {
                    SolcediV2.deshabilitaSiguiente();
                }
            }
        } catch (IOException ex) {
            // setImage can fail with IOException. The error is only logged, and the panel is left
            // in whatever state it had reached.
            Logger.getLogger(PEstablecerContra.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void jPGenerico1GeneraNumerosAleatorios(HierarchyEvent evt) {
    }

    /**
     * Runs on every mouse move over the generation panel. It seeds numAleatorios from SecureRandom
     * and blocks in the capture dialog while mouse moves mix into it. It then builds the
     * CDatosContrib data and calls generacionLlaves; on success it shows the Ren_Proceso_3 image
     * and hands over to the PFirmarGuardarArchivo panel.
     */
    private void jPGenerico1iniciaGeneracion(MouseEvent evt) {
        try {
            // The certificate at SolcediV2.sRutaCert is read here only for getCurpRL. An
            // IOException stops generation before any seed is made and is shown as a message.
            DatosCertificado cert = new DatosCertificado(SolcediV2.sRutaCert);
            // A fresh seed each time. The mouse values are XORed over the random bytes, so they
            // are mixed into the random data and do not replace it.
            numAleatorios = new byte[TAM_LLAVE];
            new SecureRandom().nextBytes(numAleatorios);

            setDialogNum();
            // setVisible blocks because the dialog is modal. It returns once the mouse listener
            // hides the dialog after TAM_LLAVE bytes, and dispose then frees it.
            dialog.setVisible(true);
            dialog.dispose();

            CGeneracionLlave llave = new CGeneracionLlave();
            llave.generaLlave(numAleatorios);

            CDatosContrib contrib = new CDatosContrib();
            contrib.setCorreo(SolcediV2.contribuyente.getEmail());
            contrib.setPassLlave(Contribuyente.contraseniaPistas.getContrasenia());
            contrib.setPassRev(null);

            // When isRL holds, RFC and CURP are sent as pairs joined by " / ": for example, RFC
            // values A and B become "A / B". If the certificate has no getCurpRL value, the CURP
            // becomes the Contribuyente's CURP followed by " / ".
            if (SolcediV2.contribuyente.isRL()) {
                contrib.setRfc(SolcediV2.contribuyente.getRFC() + " / " + SolcediV2.contribuyente.getRFCRL());
                
                if(cert.getCurpRL() != null)
                    contrib.setCurp(SolcediV2.contribuyente.getCurp() + " / " + cert.getCurpRL());
                else
                    contrib.setCurp(SolcediV2.contribuyente.getCurp() + " / ");
            } else if (SolcediV2.contribuyente.isPFisicaSinRL() && (!SolcediV2.contribuyente.isRL())) {
                // isPFisicaSinRL sends the plain RFC and CURP. A Contribuyente matching neither
                // branch leaves both unset in CDatosContrib.
                contrib.setRfc(SolcediV2.contribuyente.getRFC());
                contrib.setCurp(SolcediV2.contribuyente.getCurp());
            }
            // generacionLlaves either returns true or throws, so failures reach the catch blocks
            // below.
            if (generacionLlaves(contrib) == true) {

                BufferedImage img = RenovacionListener.setImage("recursos/imagenes/Ren_Proceso_3.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);

                RenovacionListener.siguiente(false);
                // This assumes the third child of SolcediV2.contenido is the PFirmarGuardarArchivo
                // panel. Reordering those panels makes the cast throw ClassCastException.
                PFirmarGuardarArchivo pfirma = (PFirmarGuardarArchivo) SolcediV2.contenido.getComponent(2);
                pfirma.setDatos(SolcediV2.contribuyente.getRFC());
            }
        } catch (CompCriptException ex) {
            // A generation failure shows the library's message and leaves this panel in place. If
            // a step in generacionLlaves throws, the store into SolcediV2.reqllaves is never
            // reached.
            new DialogoMensaje("", ex.getMensaje(), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
        } catch (IOException e) {
            new DialogoMensaje("", e.getMessage(), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
        }
    }

    /**
     * Checks the confirmation after each key release. A confirmation of 8 or more characters turns
     * its border green and sets banderaContra. Then, with a valid password and a non-empty
     * confirmation, a match turns both fields green and enables the hint checkbox. A mismatch
     * disables the box and, if hints were shown, clears them and shows the password error.
     */
    private void confirmaPassword(KeyEvent evt) {

        if (Contribuyente.contraseniaPistas.getConfirContrasenia() != null) {
            // Example: a 7-character confirmation leaves a gray border and isCambiado false, and
            // the 8th character turns the border green.
            if (Contribuyente.contraseniaPistas.getConfirContrasenia().length() >= 8) {

                jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblErrorConfitContra.setVisible(false);

                setIsCambiado(true);

                SolcediV2.contribuyente.banderaContra = 1;
            } else {

                jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
                lblErrorConfitContra.setVisible(false);
                setIsCambiado(false);
            }
        } else {
            setIsCambiado(false);
        }

        if (Contribuyente.contraseniaPistas.isContrasenia() && jConfirmaPassword.getPassword().length > 0) {
            if ((Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) && Contribuyente.contraseniaPistas.isContrasenia()) {

                jPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblErrorContraRenov.setVisible(false);


                jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblErrorConfitContra.setVisible(false);
                jCheckBox1.setEnabled(true);


            } else {
                jCheckBox1.setEnabled(false);
                if (this.estado == 1) {
                    JPPistas.setVisible(false);
                    // Unticking fires DespliegaPistas immediately, which sets estado to 2 and
                    // clears the hints; the explicit clears that follow repeat that work.
                    jCheckBox1.setSelected(false);
                    txtPista1.setText("");
                    txtPista2.setText("");
                    Contribuyente.contraseniaPistas.setPista1(null);
                    Contribuyente.contraseniaPistas.setPista2(null);
                    lblErrorContraRenov.setVisible(true);

                }
            }


            SolcediV2.habilitaSiguiente();
        } else {

            SolcediV2.deshabilitaSiguiente();
            jCheckBox1.setEnabled(false);

            if (this.estado == 1) {
                System.out.println("estado4 = " + this.estado);
                // When hints are shown and the password is invalid or the confirmation is empty,
                // the main window is resized to 750 by 360 before the hint panel is hidden.
                SolcediV2.ventanaPrincipal.setSize(750, 360);
                JPPistas.setVisible(false);

                jCheckBox1.setSelected(false);
                txtPista1.setText("");
                txtPista2.setText("");
                Contribuyente.contraseniaPistas.setPista1(null);
                Contribuyente.contraseniaPistas.setPista2(null);
            }
        }
    }

    private void jConfirmaPasswordActionPerformed(ActionEvent evt) {
    }

    /**
     * Runs on keyTyped, before the typed character is inserted, so every length here is the old
     * length. Example: with 255 characters a key is accepted and the field reaches 256. The next
     * typed key is consumed and never inserted, unless text is selected, because typing then
     * replaces the selection.
     */
    private void maxCaracteres(KeyEvent evt) {

        if (jPassword.getPassword().length >= 8) {
            jPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblErrorContraRenov.setVisible(false);
        } else {
            // Below 8 characters, both fields go back to gray and both error labels are hidden.
            jPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblErrorContraRenov.setVisible(false);
            lblErrorConfitContra.setVisible(false);
            jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.gray));

        }

        if (jPassword.getPassword().length == 256) {

            if (jPassword.getSelectedText() != null) {
                return;
            }
            evt.consume();
        }

    }

    /**
     * Runs after each key release in the password field. Siguiente is turned off first and back on
     * only when the stored password is valid and the confirmation matches, so any edit that breaks
     * the match disables it.
     */
    private void CapContraseña(KeyEvent evt) {
        SolcediV2.deshabilitaSiguiente();
        // isCambiado follows whether the stored password is non-empty; when the stored password is
        // null, the flag is left as it was.
        if (Contribuyente.contraseniaPistas.getContrasenia() != null) {
            if (Contribuyente.contraseniaPistas.getContrasenia().length() > 0) {

                setIsCambiado(true);
            } else {
                setIsCambiado(false);
            }
        }

        if (Contribuyente.contraseniaPistas.isContrasenia() && Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) {
            SolcediV2.habilitaSiguiente();
            jCheckBox1.setEnabled(true);


            jPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblErrorContraRenov.setVisible(false);


            jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblErrorConfitContra.setVisible(false);
        } else {
            jCheckBox1.setEnabled(false);

            // If hints were shown, unticking fires DespliegaPistas, which also clears the hints
            // and re-decides Siguiente from the confirmation.
            if (this.estado == 1) {
                jCheckBox1.setSelected(false);
                JPPistas.setVisible(false);

                txtPista1.setText("");
                txtPista2.setText("");
                Contribuyente.contraseniaPistas.setPista1(null);
                Contribuyente.contraseniaPistas.setPista2(null);
            }
        }

        int fuerza = 0;

        // Strength indicator colours: below 50 red, from 50 up to but not including 75 yellow,
        // 75 and above green.
        fuerza = Validacion.strength(new String(jPassword.getPassword()));
        if (fuerza < 50) {
            // Only the red case also sets the foreground color.
            txtSemaforo.setForeground(Color.red);
            txtSemaforo.setBackground(Color.red);
        } else if (fuerza >= 50 && fuerza < 75) {
            txtSemaforo.setBackground(Color.YELLOW);
        } else if (fuerza >= 75) {
            txtSemaforo.setBackground(Color.GREEN);
        }

    }

    private void jPasswordActionPerformed(ActionEvent evt) {
    }

    //Genera la llave privada y el requerimiento y los guarda en memoria.
    private boolean generacionLlaves(CDatosContrib datos)
            throws mx.gob.dravotra.sgi.CompCriptException {

        // The key must be generated from numAleatorios before the private key and the request are
        // built from it. Any failure throws CompCriptException before SolcediV2.reqllaves is
        // touched. The method only ever returns true.
        ByteArrayOutputStream bLlavPrivada = new ByteArrayOutputStream();
        ByteArrayOutputStream bRequerimiento = new ByteArrayOutputStream();

        CGeneracionLlave llave = new CGeneracionLlave();
        llave.generaLlave(numAleatorios);

        // TDES selects the cipher that protects the private key with datos.getPassLlave().
        CLlavePrivada llave_pkcs8 = new CLlavePrivada(CLlavePrivada.TDES);
        llave_pkcs8.genLlavePrivada(llave, datos.getPassLlave(), bLlavPrivada);

        CRequerimientoFIEL requerimiento = new CRequerimientoFIEL();
        requerimiento.generaRequerimiento(llave, datos, bRequerimiento);

        // Both results are kept in memory as ByteArrayOutputStream buffers; nothing is written to
        // disk here.
        SolcediV2.reqllaves.setLlavPriv(bLlavPrivada);
        SolcediV2.reqllaves.setRequerimiento(bRequerimiento);
        
        return true;
    }

    /**
     * Crea el JDialog
     */
    private void setDialogNum() {
        //Cuadro de Mensaje
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Screen size in pixels. The dialog is sized to cover the default screen, so mouse moves
        // anywhere on it are captured.
        int s_X = (int) tk.getScreenSize().getWidth();
        int s_Y = (int) tk.getScreenSize().getHeight();

        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        p.setOpaque(false);
        p.setPreferredSize(new Dimension(s_Y, s_X));

        // A new dialog is made on every call, so the mouse listener added below is never
        // registered twice on the same dialog.
        dialog = new JDialog();
        dialog.setTitle("Números aleatorios");
        dialog.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        // Undecorated must be set before pack makes the dialog displayable, and setOpacity below
        // needs an undecorated window. Otherwise Swing throws IllegalComponentStateException.
        dialog.setUndecorated(true);
        // setModal(true) replaces the toolkit modality set just before with the default
        // application modality. Either way, setVisible(true) blocks its caller.
        dialog.setModal(true);

        dialog.pack();
        dialog.setSize(s_X, s_Y);

        // If uniform translucency is supported, the whole dialog is drawn at 10% opacity.
        // Otherwise, with per-pixel translucency, its background is fully transparent. With
        // neither, it keeps the default opaque look.
        if (!java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            if (java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
                dialog.setBackground(new Color(0, 0, 0, 0));
            }
        } else {
            dialog.setOpacity(0.1f);
        }
        //Agrega el componente que será transparente
        dialog.add(p);

        dialog.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent evt) {

                //Cada movimiento del ratón aporta un byte hasta llenar el arreglo
                double valor = 0;
                // Example: a move at x=12, y=345 gives valor 12345. The cast keeps its low 8 bits,
                // 57, which is XORed into the current byte. TAM_LLAVE moves fill the array, and
                // the next move hides the dialog, which releases setVisible in
                // jPGenerico1iniciaGeneracion.
                if (iRandom < TAM_LLAVE) {
                    valor = (evt.getX() * 1000) + evt.getY() + valor;
                    numAleatorios[iRandom] ^= (byte) valor;
                    if (prgB != null) {
                        prgB.setValue(iRandom);
                    }
                    // The bars show the index just filled, set before iRandom is advanced.
                    pbAleatorios.setValue(iRandom);
                    iRandom++;
                } else {
                    dialog.setVisible(false);
                }
            }
        });

    }
}
