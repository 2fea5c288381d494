/*
 * Swing panel where the user enters and confirms the private-key password, can add two hint
 * phrases, and then gathers mouse-movement bytes for key generation. Key-release listeners on each
 * field check the values in the shared Contribuyente.contraseniaPistas model, recolour borders and
 * error labels, and switch the hints checkbox and the buttons in SolcediV2.lbotones on and off. A
 * single focus listener shows any pending message from SolcediV2.contribuyente. Ticking the
 * checkbox shows the hints panel through DespliegaPistas, and the state it records drives the hint
 * resets in the password handlers. Moving the mouse over jPGenerico1 opens a full-screen modal
 * dialog whose listener fills numAleatorios one byte per move until TAM_LLAVE bytes are collected;
 * the array then goes to the GuardaArchivos panel and GenReqFIELListener.cambiaSiguientePanel is
 * called.
 */
package mx.dravotra.gob.panelesGenReqFIEL;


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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.security.SecureRandom;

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

import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.listeners.GenReqFIELListener;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.utilerias.DocumentGRFIEL;
import mx.dravotra.gob.utilerias.Validacion;
import mx.dravotra.gob.utilerias.ValidadorDatos;

/**
 * Extends JPGenerico, the same type used for the inner jPGenerico1 panel that starts the
 * mouse-byte collection.
 */
public class EstableceContrasenia extends JPGenerico {

    /**
     * Last state reported by the checkbox item listener. The password handlers compare it with 1,
     * the value of ItemEvent.SELECTED. It starts at 2, the value of ItemEvent.DESELECTED, so those
     * hint-reset branches stay idle until the box has been ticked once.
     */
    private int estado = 2;
    /**
     * Bytes handed to GuardaArchivos. GeneraNumerosAleatorios allocates TAM_LLAVE of them and
     * fills them from SecureRandom, then the dialog's mouse listener replaces entries one by one
     * from index iRandom upward.
     */
    private byte numAleatorios[];
    /**
     * Number of bytes to collect, read once per instance from the tam_llave general property. A
     * value Integer.parseInt cannot read throws NumberFormatException, and the panel is not built.
     * initComponents parses the same property separately as the progress bar maximum.
     */
    private final int TAM_LLAVE = Integer.parseInt(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("tam_llave"));
    /**
     * Index of the next byte the dialog listener overwrites, which is also the count of bytes
     * collected so far. Only that listener advances it; once it equals TAM_LLAVE, the next mouse
     * move hides the dialog.
     */
    private int iRandom = 0;
    /**
     * One generator serves both the initial fill and the per-move reseeding. SecureRandom.setSeed
     * adds to the existing seed rather than replacing it, so each reseed mixes in the move data on
     * top of the earlier state.
     */
    private final SecureRandom generadorAleatorio = new SecureRandom();
    /**
     * Capture dialog, built anew by each setDialogNum call. The mouse listener hides it and
     * GeneraNumerosAleatorios disposes it.
     */
    private JDialog dialog;
    /**
     * Optional second progress bar; the dialog listener checks it for null before each update.
     */
    private JProgressBar prgB = null;

    /**
     * Returns the password step to its starting state: model values and field texts emptied,
     * borders back to gray, and the error labels hidden. If jCheckBox1 was ticked, unticking it
     * here runs DespliegaPistas at once. That hides the hints panel and sets the model's hints to
     * null, replacing the empty strings written just above.
     */
    public void limpiaCamposContrasenia() {

        Contribuyente.contraseniaPistas.setContrasenia("");
        Contribuyente.contraseniaPistas.setConfirContrasenia("");
        Contribuyente.contraseniaPistas.setPista1("");
        Contribuyente.contraseniaPistas.setPista2("");
        jPassword.setText("");
        jConfirmaPassword.setText("");
        txtPista1.setText("");
        txtPista2.setText("");
        jCheckBox1.setEnabled(false);
        jCheckBox1.setSelected(false);
        txtPista1.setText("");
        txtPista2.setText("");
        lblErrrorContrasenaClavPri.setVisible(false);
        jPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
        lblErrorContrasena.setVisible(false);
        jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
        txtPista1.setBorder(BorderFactory.createLineBorder(Color.gray));
        lblPista1Error.setVisible(false);
        txtPista2.setBorder(BorderFactory.createLineBorder(Color.gray));
        lblPista2Error.setVisible(false);
    }

    /**
     * The field is made focusable before focus is requested, because a component that is not
     * focusable is refused focus. colocaFocusConfirmacion does the same for the confirmation
     * field.
     */
    public void colocaFocusContrasenia() {
        jPassword.setFocusable(true);
        jPassword.requestFocus(true);
    }

    public void colocaFocusConfirmacion() {
        jConfirmaPassword.setFocusable(true);
        jConfirmaPassword.requestFocus(true);
    }

    /**
     * Puts the strength indicator back to red, the colour it starts with, without touching any
     * field text.
     */
    public void arreglaColor() {
        this.txtSemaforo.setBackground(Color.RED);

    }

    /**
     * Creates new form EstableceContrasenia
     */
    public EstableceContrasenia() {

        // initComponents has to run first, because every component field is null until it does and
        // the lines below configure those components.
        initComponents();
        // The hints panel and the mouse-capture panel both start hidden. The checkbox stays
        // disabled until the password and its confirmation pass the model checks in the key
        // handlers.
        JPPistas.setVisible(false);
        jPGenerico1.setVisible(false);
        jCheckBox1.setEnabled(false);

        // Each of the four inputs gets its own DocumentGRFIEL, built with a different integer,
        // replacing the field's default document. Each field also gets a separate ValidadorDatos
        // instance as its input verifier.
        DocumentGRFIEL dContrasenia = new DocumentGRFIEL(4);
        DocumentGRFIEL dConfirContrasenia = new DocumentGRFIEL(5);
        DocumentGRFIEL dpista1 = new DocumentGRFIEL(6);
        DocumentGRFIEL dpista2 = new DocumentGRFIEL(7);
        this.jPassword.setDocument(dContrasenia);
        this.jConfirmaPassword.setDocument(dConfirContrasenia);
        this.txtPista1.setDocument(dpista1);
        this.txtPista2.setDocument(dpista2);
        this.jPassword.setInputVerifier(new ValidadorDatos());
        this.jConfirmaPassword.setInputVerifier(new ValidadorDatos());
        this.txtPista1.setInputVerifier(new ValidadorDatos());
        this.txtPista2.setInputVerifier(new ValidadorDatos());

        // The indicator starts red, matching the band CapContraseña assigns to strengths below 50.
        txtSemaforo.setBackground(Color.RED);

        // With the string painted, the bar shows its percentage of the tam_llave maximum while
        // bytes are collected.
        this.pbAleatorios.setStringPainted(true);
        this.pbAleatorios.setBorderPainted(true);

        if (jConfirmaPassword.getText().length() > 0) {
            SolcediV2.contribuyente.banderaContra = 1;
        }

        // The four fields share one listener instance, so FocoGanado tells them apart by component
        // name. Losing focus triggers nothing.
        FocusListener focusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent evt) {
                FocoGanado(evt);

            }

            @Override
            public void focusLost(FocusEvent evt) {
            }
        };

        jPassword.addFocusListener(focusListener);
        jConfirmaPassword.addFocusListener(focusListener);
        txtPista1.addFocusListener(focusListener);
        txtPista2.addFocusListener(focusListener);

    }

    /**
     * Runs when any of the four fields gains focus. The name of the field gaining focus decides
     * whether SolcediV2 navigation is enabled or disabled. The component that lost focus, from
     * getOppositeComponent and possibly null, decides whether a pending message is painted.
     */
    public void FocoGanado(FocusEvent evt) {
        Component c = evt.getOppositeComponent();
        Component compActual = evt.getComponent();

        // These tests rely on the names set in initComponents. Entering a non-empty confirmation
        // field calls habilitaSiguiente. Entering the password field or the second hint calls
        // deshabilitaSiguiente when the matching model check returns false.
        if (compActual.getName().equals("txtConfirContraseña") && jConfirmaPassword.getPassword().length > 0) {
            SolcediV2.habilitaSiguiente();
        }

        if (compActual.getName().equals("txtContraseña")) {
            if (!Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) {
                SolcediV2.deshabilitaSiguiente();
            }
        }

        if (compActual.getName().equals("txtPista2")) {
            if (!Contribuyente.contraseniaPistas.isPista2DiferentPista1()) {
                SolcediV2.deshabilitaSiguiente();
            }

        }

        // A JPasswordField is a JTextField, so leaving either password field also passes this
        // test. A null opposite component fails instanceof, which skips the whole block, including
        // the message reset at its end.
        if (c instanceof JTextField) {

            // bandera is compared with the field names to choose which field gets the red border
            // and which label shows getMsg(). The colour is the ERR_RED look-and-feel property run
            // through Color.decode, so that property must hold a value decode accepts or it throws
            // NumberFormatException.
            if (SolcediV2.contribuyente.existeMsg()) {

                if ("txtContraseña".equals(SolcediV2.contribuyente.bandera)) {

                    jPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblErrrorContrasenaClavPri.setText(SolcediV2.contribuyente.getMsg());
                    lblErrrorContrasenaClavPri.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblErrrorContrasenaClavPri.setVisible(true);
                }

                if ("txtConfirContraseña".equals(SolcediV2.contribuyente.bandera)) {

                    jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblErrorContrasena.setText(SolcediV2.contribuyente.getMsg());
                    lblErrorContrasena.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblErrorContrasena.setVisible(true);
                }

                if ("txtPista1".equals(SolcediV2.contribuyente.bandera)) {

                    txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblPista1Error.setText(SolcediV2.contribuyente.getMsg());
                    lblPista1Error.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblPista1Error.setVisible(true);

                }

                // After painting, focus is requested according to the name of the field that was
                // left. Unnamed components, and names not listed here, get focus back through
                // getOppositeComponent, which is c itself.
                if (c.getName() != null) {
                    if (c.getName().equals("txtContraseña")) {
                        jPassword.requestFocus();
                    } else if (c.getName().equals("txtConfirContraseña")) {
                        jPassword.requestFocus();
                    } else if (c.getName().equals("txtPista1")) {
                        txtPista1.requestFocus();
                    } else if (c.getName().equals("txtPista2")) {
                        txtPista2.requestFocus();
                    } else {
                        evt.getOppositeComponent().requestFocus();
                    }

                } else {
                    evt.getOppositeComponent().requestFocus();
                }
            }

            // Runs whenever focus came from a text field, whether or not a message was present.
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
        lblErrorContrasena = new JLabel();
        lblErrrorContrasenaClavPri = new JLabel();
        JPPistas = new JPanel();
        txtPista1 = new JTextField();
        txtPista2 = new JTextField();
        lblPista1 = new JLabel();
        jLabel5 = new JLabel();
        lblPista2 = new JLabel();
        lblPista1Error = new JLabel();
        lblPista2Error = new JLabel();
        jCheckBox1 = new JCheckBox();
        jPGenerico1 = new JPGenerico();
        jLabel4 = new JLabel();
        // The bar's maximum is parsed from tam_llave here, separately from TAM_LLAVE. The dialog
        // listener sets the bar to the index of each byte it writes.
        pbAleatorios = new JProgressBar(0, Integer.parseInt(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("tam_llave")));

        setBackground(new Color(255, 255, 255));
        setPreferredSize(new Dimension(750, 400));
        // This keyTyped listener enforces the 256-character cap before a character reaches the
        // document. The keyReleased listener added below runs validation after the text has
        // changed.
        jPassword.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                maxCaracteres(evt);
            }
        });

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Establecer contraseña de firma electrónica", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0)));

        jLabel1.setText("Proporcione los siguientes datos:");

        jLabel2.setText("Contraseña de la Clave Privada");

        jLabel3.setText("Confirmación de la Contraseña");

        jPassword.setToolTipText("Cadena de entre 8 y 256 caracteres ");
        // FocoGanado and ValidaPista2 compare these component names, and
        // SolcediV2.contribuyente.bandera is matched against them too. Renaming a field silently
        // breaks those checks.
        jPassword.setName("txtContraseña"); // NOI18N
        jPassword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jPasswordActionPerformed(evt);
            }
        });
        jPassword.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                CapContraseña(evt);
            }
        });

        jConfirmaPassword.setToolTipText("<html>La misma cadena del campo anterior</html>");
        jConfirmaPassword.setName("txtConfirContraseña"); // NOI18N
        // Validation runs on key release, when the typed character is already in the document.
        jConfirmaPassword.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                confirmaPassword(evt);
            }
        });

        txtSemaforo.setBackground(new Color(255, 0, 0));
        // Disabled so it takes no input. Only its background colour changes, set by CapContraseña
        // and arreglaColor.
        txtSemaforo.setEnabled(false);
        txtSemaforo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtSemaforoActionPerformed(evt);
            }
        });

        jLabel8.setText("<html>Nivel de seguridad </br>de la contraseña");

        lblErrorContrasena.setText("lblErrorContrasena");

        lblErrrorContrasenaClavPri.setText("lblErrrorContrasenaClavPri");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel3)
                            .addGap(18, 18, 18))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel2)
                            .addGap(12, 12, 12)))
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(lblErrorContrasena, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                                .addComponent(jConfirmaPassword, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
                                .addComponent(jPassword))
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addGap(26, 26, 26)
                                    .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE))
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addGap(29, 29, 29)
                                    .addComponent(txtSemaforo, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)))
                            .addContainerGap())))
                .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addContainerGap(133, Short.MAX_VALUE)
                    .addComponent(lblErrrorContrasenaClavPri, GroupLayout.PREFERRED_SIZE, 587, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18))
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 377, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel2)
                        .addComponent(jPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtSemaforo, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(lblErrrorContrasenaClavPri)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jConfirmaPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel3))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(lblErrorContrasena)
                    .addContainerGap())
        );

        JPPistas.setBackground(new Color(255, 255, 255));
        JPPistas.setBorder(BorderFactory.createTitledBorder(null, "Pistas", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0)));

        txtPista1.setToolTipText("<html>Frase o palabra que le facilitará el recordar su <br/>contraseña de la clave privada </html>");
        txtPista1.setName("txtPista1"); // NOI18N
        txtPista1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtPista1ActionPerformed(evt);
            }
        });
        txtPista1.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ValidaPista1(evt);
            }
        });

        txtPista2.setToolTipText("<html>Otra frase o palabra que le facilitará el recordar su <br/>contraseña de la clave privada</html>");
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

        lblPista1Error.setText("lblPista1");

        lblPista2Error.setText("lblPista2");

        GroupLayout JPPistasLayout = new GroupLayout(JPPistas);
        JPPistas.setLayout(JPPistasLayout);
        JPPistasLayout.setHorizontalGroup(
            JPPistasLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(JPPistasLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(JPPistasLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(lblPista1)
                        .addComponent(lblPista2)
                        .addComponent(jLabel5))
                    .addGap(86, 86, 86)
                    .addGroup(JPPistasLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(JPPistasLayout.createSequentialGroup()
                            .addGroup(JPPistasLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(txtPista2, GroupLayout.PREFERRED_SIZE, 361, GroupLayout.PREFERRED_SIZE)
                                .addComponent(txtPista1, GroupLayout.PREFERRED_SIZE, 361, GroupLayout.PREFERRED_SIZE)
                                .addComponent(lblPista1Error, GroupLayout.PREFERRED_SIZE, 515, GroupLayout.PREFERRED_SIZE))
                            .addGap(0, 27, Short.MAX_VALUE))
                        .addComponent(lblPista2Error, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        JPPistasLayout.setVerticalGroup(
            JPPistasLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, JPPistasLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(lblPista1)
                    .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel5)
                    .addGap(14, 14, 14))
                .addGroup(JPPistasLayout.createSequentialGroup()
                    .addComponent(txtPista1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(4, 4, 4)
                    .addComponent(lblPista1Error, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                    .addGap(11, 11, 11)
                    .addGroup(JPPistasLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(txtPista2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblPista2))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(lblPista2Error)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jCheckBox1.setBackground(new Color(255, 255, 255));
        jCheckBox1.setText("Desea establecer pistas para recordar la contraseña de la nueva clave privada (Opcional).");
        // The item listener fires on every selection change, including the programmatic
        // setSelected(false) calls in the password handlers. The action listener fires only for
        // user clicks, and its handler is empty.
        jCheckBox1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DespliegaPistas(evt);
            }
        });
        jCheckBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        jPGenerico1.setBackground(new Color(255, 255, 255));
        jPGenerico1.setBorder(BorderFactory.createTitledBorder(null, "Proceso de Generación de Claves", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0)));
        jPGenerico1.setPreferredSize(new Dimension(750, 300));
        // Moving the mouse over this panel starts key-byte collection. The constructor hides the
        // panel, so this can only happen after something makes it visible.
        jPGenerico1.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent evt) {
                GeneraNumerosAleatorios(evt);
            }
        });

        jLabel4.setText("<html>Es importante que MUEVA EL RATÓN  (o mouse) en distintas direcciones hasta que la barra de avance se haya completado y se muestre la siguiente pantalla del proceso");

        pbAleatorios.setForeground(new Color(88, 185, 86));

        GroupLayout jPGenerico1Layout = new GroupLayout(jPGenerico1);
        jPGenerico1.setLayout(jPGenerico1Layout);
        jPGenerico1Layout.setHorizontalGroup(
            jPGenerico1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPGenerico1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPGenerico1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(pbAleatorios, GroupLayout.DEFAULT_SIZE, 718, Short.MAX_VALUE)
                        .addGroup(jPGenerico1Layout.createSequentialGroup()
                            .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 644, GroupLayout.PREFERRED_SIZE)
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        jPGenerico1Layout.setVerticalGroup(
            jPGenerico1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPGenerico1Layout.createSequentialGroup()
                    .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(pbAleatorios, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jCheckBox1, GroupLayout.PREFERRED_SIZE, 595, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(149, Short.MAX_VALUE))
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(JPPistas, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPGenerico1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBox1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(JPPistas, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jPGenerico1, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
    }// </editor-fold>                        

    /**
     * Handles the hints checkbox and keeps estado in step with it. Ticking disables the button at
     * index 2 of SolcediV2.lbotones; the hint handlers turn it back on once the hints pass.
     * Unticking discards both hints and turns that button back on only if the model's confirmation
     * check passes.
     */
    private void DespliegaPistas(ItemEvent evt) {

        estado = evt.getStateChange();

        if (estado == ItemEvent.SELECTED) {

            SolcediV2.lbotones[2].setEnabled(false);
            SolcediV2.getInstance().cambiaImagenSuperior("img2");
            JPPistas.setVisible(true);
            txtPista1.setFocusable(true);
            txtPista1.requestFocus(true);

        } else if (estado == ItemEvent.DESELECTED) {

            SolcediV2.getInstance().cambiaImagenSuperior("img2");

            // setText fires document events but no key events, so this clearing does not run
            // ValidaPista1 or ValidaPista2. The model hints are therefore set to null explicitly.
            txtPista1.setText("");
            txtPista2.setText("");
            Contribuyente.contraseniaPistas.setPista1(null);
            Contribuyente.contraseniaPistas.setPista2(null);

            JPPistas.setVisible(false);
            // Drops any pending message before the hint fields are hidden, so FocoGanado does not
            // paint it later.
            SolcediV2.contribuyente.limpiaMsg();

            if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) {
                SolcediV2.lbotones[2].setEnabled(true);
            }

            txtPista1.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblPista1Error.setVisible(false);
            txtPista2.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblPista2Error.setVisible(false);

        }

    }

    /**
     * Blocks typing once the password holds exactly 256 characters by consuming the keyTyped
     * event, which keeps Swing from inserting the character. When text is selected, the keystroke
     * replaces the selection, so it is let through. For example, at 256 characters with 10
     * selected, typing one character leaves 247.
     */
    private void maxCaracteres(KeyEvent evt) {

        if (jPassword.getPassword().length == 256) {
            if (jPassword.getSelectedText() != null) {
                return;
            }
            evt.consume();
        }

    }

    /**
     * Checks the second hint again after each key release, using the password and hints held in
     * Contribuyente.contraseniaPistas rather than the field text. The three blocks run in order,
     * and each can overwrite the button state, border and label set by an earlier block.
     */
    private void ValidaPista2(KeyEvent evt) {

        // Marks the panel as changed through the inherited setIsCambiado, as every key-release
        // handler in this panel does.
        setIsCambiado(true);

        // The button at index 2 and the green border are granted only when six conditions all
        // hold. These are isConfirmacionContrasenia, isPista2DiferentContrasenia,
        // isPista2DiferentPista1 and isPista1, plus buscarPistaEnPassword finding neither hint in
        // the password. Any failure switches the button off.
        if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) {

            if (Contribuyente.contraseniaPistas.isPista2DiferentContrasenia() && Contribuyente.contraseniaPistas.isPista2DiferentPista1()) {
                if (Contribuyente.contraseniaPistas.isPista1()) {
                    if (!Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista1())) {
                        if (!Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista2())) {

                            SolcediV2.lbotones[2].setEnabled(true);
                            this.txtPista2.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                            lblPista2Error.setVisible(false);
                        } else {
                            SolcediV2.lbotones[2].setEnabled(false);
                        }
                    } else {
                        SolcediV2.lbotones[2].setEnabled(false);
                    }
                } else {
                    SolcediV2.lbotones[2].setEnabled(false);
                }
            } else {
                SolcediV2.lbotones[2].setEnabled(false);
            }
        } else {
            SolcediV2.lbotones[2].setEnabled(false);
        }

        // The second hint is optional. With its field empty, the button comes back on and the
        // border returns to gray, as long as pista 1 passes isPista1 and is not found in the
        // password.
        if (this.txtPista2.getText().equals("")) {
            if (Contribuyente.contraseniaPistas.isPista1()) {
                if (!Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista1())) {
                    SolcediV2.lbotones[2].setEnabled(true);
                    this.txtPista2.setBorder(BorderFactory.createLineBorder(Color.gray));
                    lblPista2Error.setVisible(false);
                }
            }
        }

        // The name comes from initComponents, so this test passes unless that name changes. Errors
        // are checked in this order: isPista2DiferentContrasenia false shows ERR_F_M07; otherwise
        // pista 2 found in the password shows ERR_G_M2; otherwise isPista2DiferentPista1 false
        // shows ERR_F_M08. All texts come from getERRProperties by key.
        if (this.txtPista2.getName().equals("txtPista2")) {

            if (Contribuyente.contraseniaPistas.isPista2DiferentContrasenia()) {
                if (!Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista2())) {
                    if (!Contribuyente.contraseniaPistas.isPista2DiferentPista1()) {
                        this.txtPista2.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                        lblPista2Error.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M08"));
                        lblPista2Error.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                        lblPista2Error.setVisible(true);
                    }
                } else {
                    this.txtPista2.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblPista2Error.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_G_M2"));
                    lblPista2Error.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblPista2Error.setVisible(true);
                }

            } else {
                this.txtPista2.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                lblPista2Error.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M07"));
                lblPista2Error.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblPista2Error.setVisible(true);
            }

        }

    }

    /**
     * Builds the modal capture dialog, undecorated and sized to the whole screen so that mouse
     * moves anywhere reach its listener. It is made translucent where the platform allows. This
     * method only builds the dialog; the caller shows it, and that call blocks until the listener
     * hides it.
     */
    private void setDialogNum() {

        Toolkit tk = Toolkit.getDefaultToolkit();
        int s_X = (int) tk.getScreenSize().getWidth();
        int s_Y = (int) tk.getScreenSize().getHeight();
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        p.setOpaque(false);
        p.setPreferredSize(new Dimension(s_Y, s_X));
        dialog = new JDialog();
        dialog.setTitle("Números aleatorios");
        dialog.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        // The dialog has to be undecorated before setOpacity or a background colour with alpha is
        // applied. Otherwise AWT throws IllegalComponentStateException.
        dialog.setUndecorated(true);
        dialog.setModal(true);
        dialog.pack();
        dialog.setSize(s_X, s_Y);

        // If uniform translucency is supported, the window gets 10% opacity. Failing that,
        // per-pixel translucency with a fully transparent background is used. With neither, the
        // dialog stays opaque.
        if (!java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            if (java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
                dialog.setBackground(new Color(0, 0, 0, 0));
            }
        } else {
            dialog.setOpacity(.1f);
        }

        dialog.add(p);

        // Each mouse movement over the dialog contributes one byte until the key size is reached
        dialog.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent evt) {
                // Worked example: a move at x=12, y=34 gives valor = 12*1000 + 34 = 12034. The
                // seed is 12034 shifted into the high 32 bits, XOR the event time in milliseconds.
                // The stored byte is the low 8 bits of nextInt() XOR 12034. The starting valor of
                // 0 adds nothing to the sum.
                double valor = 0;
                int aux = TAM_LLAVE;

                if (iRandom < aux) {
                    valor = evt.getX() * 1000 + evt.getY() + valor;
                    generadorAleatorio.setSeed(((long) valor << 32) ^ evt.getWhen());
                    numAleatorios[iRandom] = (byte) (generadorAleatorio.nextInt() ^ (int) valor);
                    if (prgB != null) {
                        // Both bars show the index of the byte just written, so they read 0 after
                        // the first byte.
                        prgB.setValue(iRandom);
                    }
                    pbAleatorios.setValue(iRandom);
                    iRandom++;

                } else {
                    // Hiding the modal dialog releases the blocked setVisible(true) in
                    // GeneraNumerosAleatorios. Starting from iRandom 0, this happens on the first
                    // move after all TAM_LLAVE bytes are written, so collection takes TAM_LLAVE +
                    // 1 moves.
                    dialog.setVisible(false);
                }
            }
        });

    }

    /**
     * Checks the first hint again after each key release. If the password is confirmed and pista 1
     * is non-empty, passes isPista1 and is not found in the password, the button at index 2 stays
     * on only when pista 2 also passes its checks. A non-empty pista 1 that fails shows ERR_G_M2
     * when found in the password, or ERR_F_M07 when isPista1 fails. An empty field switches the
     * button off and clears the error.
     */
    private void ValidaPista1(KeyEvent evt) {

        setIsCambiado(true);

        if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia() && Contribuyente.contraseniaPistas.isPista1() && txtPista1.getText().length() > 0
                && !Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista1())) {
            // The button is enabled first, then switched off again below if pista 2 fails. The
            // green border on pista 1 is set only when both hints pass.
            SolcediV2.lbotones[2].setEnabled((true));
            if (Contribuyente.contraseniaPistas.isPista2DiferentContrasenia() && Contribuyente.contraseniaPistas.isPista2DiferentPista1()) {
                if (!Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista2())) {
                    SolcediV2.lbotones[2].setEnabled(true);
                    this.txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                    lblPista1Error.setVisible(false);
                } else {
                    SolcediV2.lbotones[2].setEnabled(false);

                }
            } else {
                SolcediV2.lbotones[2].setEnabled(false);
            }
        } else if (txtPista1.getText().length() > 0) {
            // Green is set first and replaced with red only when a check below fails. So a hint
            // that passes isPista1 and is not in the password stays green while the password is
            // still unconfirmed, and the button state is left as it was.
            this.txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblPista1Error.setVisible(false);

            if (Contribuyente.contraseniaPistas.isPista1()) {
                if (Contribuyente.contraseniaPistas.buscarPistaEnPassword(Contribuyente.contraseniaPistas.getContrasenia(), Contribuyente.contraseniaPistas.getPista1())) {
                    this.txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblPista1Error.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_G_M2"));
                    lblPista1Error.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblPista1Error.setVisible(true);
                    SolcediV2.lbotones[2].setEnabled((false));
                }
            } else {

                this.txtPista1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                lblPista1Error.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M07"));
                lblPista1Error.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblPista1Error.setVisible(true);
                SolcediV2.lbotones[2].setEnabled((false));

            }
        } else {
            SolcediV2.lbotones[2].setEnabled(false);
            this.txtPista1.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblPista1Error.setVisible(false);
        }

    }

    private void txtPista2ActionPerformed(ActionEvent evt) {
    }

    /**
     * Checks the confirmation again after each key release. The border first reflects strength and
     * length: it is gray only when both are under 8. So a 5-character entry scoring 3 is gray,
     * while any entry of 8 or more characters is green. Next, if the model accepts the password
     * and the confirmation is non-empty, a match enables the hints checkbox and turns both fields
     * green. Otherwise the checkbox is disabled and, when estado is 1, the hints are discarded.
     */
    private void confirmaPassword(KeyEvent evt) {
        setIsCambiado(true);

        int fuerza = 0;
        fuerza = Validacion.strength(new String(jConfirmaPassword.getPassword()));
        int length_text = jConfirmaPassword.getText().length();

        if (fuerza < 8 && length_text < 8) {
            jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblErrorContrasena.setVisible(false);
        } else {
            jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblErrorContrasena.setVisible(false);
        }

        if (Contribuyente.contraseniaPistas.isContrasenia() && jConfirmaPassword.getPassword().length > 0) {

            if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia() && Contribuyente.contraseniaPistas.isContrasenia()) {
                jCheckBox1.setEnabled(true);

                jPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblErrrorContrasenaClavPri.setVisible(false);

                jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblErrorContrasena.setVisible(false);

            } else {
                jCheckBox1.setEnabled(false);
                if (estado == 1) {
                    // setSelected(false) runs DespliegaPistas before the following lines, and it
                    // sets the model hints to null. The empty strings written just after replace
                    // those nulls.
                    jCheckBox1.setSelected(false);
                    JPPistas.setVisible(false);
                    txtPista1.setText("");
                    txtPista2.setText("");
                    Contribuyente.contraseniaPistas.setPista1("");
                    Contribuyente.contraseniaPistas.setPista2("");
                }

            }

            SolcediV2.lbotones[2].setEnabled(true);

        } else {
            // An empty confirmation, or a password the model rejects, switches off both the button
            // at index 2 and the checkbox. Here the hints are left as null, the same value
            // DespliegaPistas writes.
            SolcediV2.lbotones[2].setEnabled(false);
            jCheckBox1.setEnabled(false);
            if (estado == 1) {
                JPPistas.setVisible(false);
                jCheckBox1.setSelected(false);
                txtPista1.setText("");
                txtPista2.setText("");
                Contribuyente.contraseniaPistas.setPista1(null);
                Contribuyente.contraseniaPistas.setPista2(null);

            }
        }

    }

    /**
     * Checks the password again after each key release. Navigation is disabled first. The button
     * at index 2 is turned back on only when both the password and its confirmation pass the model
     * checks. Any failure disables the checkbox and, if it was ticked (estado 1), discards the
     * hints. The field border and strength indicator are then set from Validacion.strength.
     */
    private void CapContraseña(KeyEvent evt) {

        SolcediV2.deshabilitaSiguiente();
        setIsCambiado(true);

        if (Contribuyente.contraseniaPistas.isContrasenia()) {
            if (Contribuyente.contraseniaPistas.isConfirmacionContrasenia()) {

                SolcediV2.lbotones[2].setEnabled(true);
                jCheckBox1.setEnabled(true);

                jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblErrrorContrasenaClavPri.setVisible(false);

                jPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                lblErrorContrasena.setVisible(false);

            } else {
                jCheckBox1.setEnabled(false);
                if (estado == 1) {

                    jCheckBox1.setSelected(false);
                    JPPistas.setVisible(false);
                    txtPista1.setText("");
                    txtPista2.setText("");
                    Contribuyente.contraseniaPistas.setPista1(null);
                    Contribuyente.contraseniaPistas.setPista2(null);

                }

            }

        } else {
            jCheckBox1.setEnabled(false);
            if (estado == 1) {

                jCheckBox1.setSelected(false);
                JPPistas.setVisible(false);
                txtPista1.setText("");
                txtPista2.setText("");
                Contribuyente.contraseniaPistas.setPista1(null);
                Contribuyente.contraseniaPistas.setPista2(null);

            }

        }

        int fuerza = 0;
        fuerza = Validacion.strength(new String(jPassword.getPassword()));
        int length_text = jPassword.getText().length();
        // Gray with no message while both strength and length are under 8, which also resets the
        // confirmation field's border to gray. Otherwise the password border turns green. For
        // example, 6 characters scoring 4 is gray, while 9 characters scoring 4 is green.
        if (fuerza < 8 && length_text < 8) {
            jPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblErrrorContrasenaClavPri.setVisible(false);
            lblErrorContrasena.setVisible(false);
            jConfirmaPassword.setBorder(BorderFactory.createLineBorder(Color.gray));
        } else {
            jPassword.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblErrrorContrasenaClavPri.setVisible(false);
        }

        // Strength below 50 is red, 50 to 74 is yellow and 75 or above is green. Every score
        // matches exactly one branch.
        if (fuerza < 50) {
            // Only the red band also sets the foreground. A score of 49 paints red, 60 yellow and
            // 80 green.
            txtSemaforo.setForeground(Color.RED);
            txtSemaforo.setBackground(Color.RED);

        } else if (fuerza >= 50 && fuerza < 75) {
            txtSemaforo.setBackground(Color.YELLOW);
        } else if (fuerza >= 75) {
            txtSemaforo.setBackground(Color.GREEN);

        }

    }

    /**
     * Empty handler wired by initComponents; pressing Enter in the password field does nothing
     * beyond the key listeners.
     */
    private void jPasswordActionPerformed(ActionEvent evt) {
    }

    private void txtSemaforoActionPerformed(ActionEvent evt) {
    }

    private void txtPista1ActionPerformed(ActionEvent evt) {
    }

    /**
     * Runs on each mouse move over jPGenerico1. It first fills a new numAleatorios with TAM_LLAVE
     * bytes from SecureRandom, which the dialog listener then overwrites one by one. Because the
     * dialog is modal, setVisible(true) blocks until the listener hides it, and dispose then
     * releases its native resources.
     */
    private void GeneraNumerosAleatorios(MouseEvent evt) {
        numAleatorios = new byte[TAM_LLAVE];
        generadorAleatorio.nextBytes(numAleatorios);
        this.setDialogNum();
        dialog.setVisible(true);
        dialog.dispose();

        // SolcediV2.paneles must hold at least four entries, and the fourth must be a
        // GuardaArchivos. Otherwise this line throws ArrayIndexOutOfBoundsException or
        // ClassCastException. setRfc is called before the bytes are passed in.
        GuardaArchivos gArchivos = (GuardaArchivos) SolcediV2.paneles.toArray()[3];

        gArchivos.setRfc();
        gArchivos.setNumAleatorios(numAleatorios);

        // After moving to the next panel, only the button at index 3 of SolcediV2.lbotones is left
        // visible.
        GenReqFIELListener.cambiaSiguientePanel();
        SolcediV2.getInstance().cambiaImagenSuperior("img3");

        SolcediV2.lbotones[0].setVisible((false));
        SolcediV2.lbotones[1].setVisible((false));
        SolcediV2.lbotones[2].setVisible((false));
        SolcediV2.lbotones[3].setVisible((true));
    }

    private void jCheckBox1ActionPerformed(ActionEvent evt) {
    }

    // Variables declaration - do not modify                     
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
    private JPanel jPanel1;
    public JPasswordField jPassword;
    public JLabel lblErrorContrasena;
    public JLabel lblErrrorContrasenaClavPri;
    private JLabel lblPista1;
    public JLabel lblPista1Error;
    private JLabel lblPista2;
    public JLabel lblPista2Error;
    /**
     * Progress bar whose maximum is tam_llave; its value comes only from the dialog's mouse
     * listener.
     */
    private JProgressBar pbAleatorios;
    public JTextField txtPista1;
    public JTextField txtPista2;
    /**
     * Strength indicator; only its background colour carries meaning, set from the strength bands
     * in CapContraseña.
     */
    private JTextField txtSemaforo;
    // End of variables declaration                   
}
