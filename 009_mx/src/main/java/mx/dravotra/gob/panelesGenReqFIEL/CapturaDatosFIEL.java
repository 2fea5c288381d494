/*
 * Swing panel that captures a taxpayer's RFC, CURP, e-mail and a legal representative's RFC,
 * checks each as it is typed, and mirrors the result in field borders, error labels and the
 * enabled state of the third button in SolcediV2.lbotones. Typing an RFC of 12 or 13 characters
 * stores it in the shared SolcediV2.contribuyente. When focus leaves the RFC field, the shared
 * focus listener runs verificaRFC, which calls muestraCampos to pick the layout from the RFC
 * length (13 or 12) and, for 13, from validaEdad. The representative checkbox drives
 * DepliegaRfcRL. The static flags of this class and SolcediV2.contribuyente hold the state these
 * handlers share.
 */
package mx.dravotra.gob.panelesGenReqFIEL;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.utilerias.DocumentGRFIEL;
import mx.dravotra.gob.utilerias.Validacion;
import mx.dravotra.gob.utilerias.ValidadorDatos;

public class CapturaDatosFIEL extends JPGenerico {

    /**
     * Static, so every instance shares it: true after a 13-character RFC and false after a
     * 12-character one; CapRepLeg and CapCorreo use it to choose between the physical and moral
     * checks.
     */
    private static boolean esPersonaFisica;
    /**
     * Static and shared: set to true by validaEdad on every minor path, by the moral-person layout
     * and by ticking the checkbox; cleared only when the checkbox is unticked. Each change is
     * copied into contribuyente.setTieneRepLeg.
     */
    private static boolean tieneRepresentante;
    /**
     * Static: true once muestraCampos finds, through validaEdad, that a 13-character RFC belongs
     * to someone under 18.
     */
    private static boolean esMenorEdad;
    /**
     * Holds the last ItemEvent.getStateChange value from the checkbox (1 for SELECTED, 2 for
     * DESELECTED, 0 before any change); muestraCampos reads it to keep the representative field
     * visible for an adult who ticked the box.
     */
    public int  estado=0;
    /**
     * Not assigned in this class; while it is true, FocusGanado shows no pending contribuyente
     * message.
     */
    public static boolean focusRL;
    public JCheckBox cbxRepLeg;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    public JLabel lblCORREO;
    public JLabel lblCURP;
    private JLabel lblCurp;
    public JLabel lblError;
    public JLabel lblErrorRFCLegal;
    private JLabel lblEtiqRepLeg;
    public JLabel lblRepLeg;
    private JTextField txtCorreo;
    public JTextField txtCurp;
    public JTextField txtRFC;
    public JTextField txtRFCRepLeg;


    /**
     * Copies the RFC held in contribuyente into the field and marks it with a 2-pixel border and
     * text in the colour under the CORRECT_GREEN key; verificaRFC calls it once the RFC has passed
     * both of its checks.
     */
    public void setRFC() {
        txtRFC.setText(SolcediV2.contribuyente.getRFC());
        txtRFC.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
        txtRFC.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")));
        txtRFC.setEnabled(true);
    }

    /**
     * Every branch passes "img2", and either the first or the second test is always true, so each
     * call sets the top image to img2, sometimes more than once.
     */
    public void muestraImagenSuperior(){if(esPersonaFisica){SolcediV2.getInstance().cambiaImagenSuperior("img2");}if(!esPersonaFisica){SolcediV2.getInstance().cambiaImagenSuperior("img2");}if(esMenorEdad){  SolcediV2.getInstance().cambiaImagenSuperior("img2");}if(tieneRepresentante&&esPersonaFisica){SolcediV2.getInstance().cambiaImagenSuperior("img2");}}

    public void setFocoEnCorreo() {
        txtCorreo.requestFocus();
    }

    public void setFocoEnCurp() {
        txtCurp.requestFocus();
    }

    /**
     * Resets the three editable fields and their contribuyente values to null, and puts their
     * borders back to plain gray.
     */
    public void limpiaCampos() {
        txtCorreo.setText("");
        txtCurp.setText("");
        txtRFCRepLeg.setText("");
        // If the box was ticked, this fires DepliegaRfcRL with DESELECTED, which also clears the
        // representative RFC, moves focus to the e-mail field and re-decides the third button.
        cbxRepLeg.setSelected(false);
        SolcediV2.contribuyente.setCurp(null);
        SolcediV2.contribuyente.setEmail(null);
        SolcediV2.contribuyente.setRFCRL(null);
        txtCurp.setBorder(BorderFactory.createLineBorder(Color.gray));
        txtCorreo.setBorder(BorderFactory.createLineBorder(Color.gray));
        txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.gray));
    }

    /**
     * Lays the panel out for the RFC now held in contribuyente: it hides the three error labels
     * and greys any empty field, then shows the physical-person fields for length 13 or the
     * moral-person fields for length 12. Any other length changes only the labels and borders.
     */
    public void muestraCampos() {
        String rfc = SolcediV2.contribuyente.getRFC();
        lblCURP.setVisible(false);
        lblCORREO.setVisible(false);
        lblErrorRFCLegal.setVisible(false);
        if (txtCurp.getText().equals("")) {
            txtCurp.setBorder(BorderFactory.createLineBorder(Color.gray));
        }
        if (txtCorreo.getText().equals("")) {
            txtCorreo.setBorder(BorderFactory.createLineBorder(Color.gray));
        }
        if (txtRFCRepLeg.getText().equals("")) {
            txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.gray));
        }

        /* PERSONAS FISICAS*/
        if (rfc.length() == 13) {
            // 13 characters: physical person. The CURP field, the explanatory label and the
            // representative checkbox become visible, and the age check decides whether a
            // representative is required.
            SolcediV2.getInstance().cambiaImagenSuperior("img1");
            esPersonaFisica = true;
            lblCurp.setVisible(true);
            lblEtiqRepLeg.setVisible(true);
            txtCurp.setVisible(true);
            cbxRepLeg.setVisible(true);
            // validaEdad returns false for a minor and has then already set tieneRepresentante and
            // contribuyente.setTieneRepLeg(true).
            if (!validaEdad(rfc)) {
                SolcediV2.getInstance().cambiaImagenSuperior("img1");
                esMenorEdad = true;
                tieneRepresentante = true;
                SolcediV2.contribuyente.setIsMenorEdad(esMenorEdad);
                SolcediV2.contribuyente.setTieneRepLeg(tieneRepresentante);
                txtCurp.setFocusable(true);
                txtCurp.requestFocus(true);
                // Selecting the box here fires DepliegaRfcRL if it was unticked, and that handler
                // moves the focus request to the representative field and disables the third
                // button.
                cbxRepLeg.setSelected(true);
                txtRFCRepLeg.setVisible(true);
                lblRepLeg.setVisible(true);
            } else {
                esMenorEdad = false;
                txtCurp.setFocusable(true);
                txtCurp.requestFocus(true);
                // Adult whose checkbox was last reported SELECTED (estado 1): the representative
                // field stays visible. Otherwise the box is unticked and the field hidden.
                if (estado==1 && !esMenorEdad){
                    SolcediV2.getInstance().cambiaImagenSuperior("img1");
                    txtRFCRepLeg.setVisible(true);
                    lblRepLeg.setVisible(true);
                }else{
                    SolcediV2.getInstance().cambiaImagenSuperior("img1");
                    SolcediV2.contribuyente.setIsMenorEdad(false);
                    cbxRepLeg.setSelected(false);
                    txtRFCRepLeg.setVisible(false);
                    lblRepLeg.setVisible(false);

                }
            }
        }
        /* PERSONAS MORALES*/
        if (rfc.length() == 12) {
            // 12 characters: moral person. A representative is always required, so the checkbox
            // and CURP are hidden and the CURP value is cleared both in the field and in
            // contribuyente.
            txtCorreo.setFocusable(true);
            txtCorreo.requestFocus(true);
            SolcediV2.getInstance().cambiaImagenSuperior("img1");
            tieneRepresentante = true;
            esPersonaFisica = false;
            txtRFCRepLeg.setVisible(true);
            lblRepLeg.setVisible(true);
            cbxRepLeg.setVisible(false);
            txtCurp.setVisible(false);
            SolcediV2.contribuyente.setCurp(null);
            txtCurp.setText("");
            lblCurp.setVisible(false);
            lblEtiqRepLeg.setVisible(false);
            SolcediV2.contribuyente.setTieneRepLeg(tieneRepresentante);
        }
    }

    /**
     * Returns true when the birth date in the RFC (digits 4-5 year, 6-7 month, 8-9 day) gives an
     * age of 18 or more today. On every false path it also sets tieneRepresentante and
     * contribuyente.setTieneRepLeg(true). Those six positions must be digits, or Integer.parseInt
     * throws.
     */
    public static boolean validaEdad(String rfc) {
        String añoNacimiento = rfc.substring(4, 6);
        int anioNac = Integer.parseInt(añoNacimiento);
        Date fechaActual = new Date();
        SimpleDateFormat formato = new SimpleDateFormat("yyyy");
        String anioActual = formato.format(fechaActual);
        SimpleDateFormat formato2 = new SimpleDateFormat("yyMMdd");
        String FechaHoy = (formato2.format(fechaActual));
        int añoActual1 = Integer.parseInt(FechaHoy.substring(0, 2));
        // Difference of two-digit years; this is a real age only when the birth year is not ahead
        // of the current two-digit year.
        int i = añoActual1 - anioNac;
        // A two-digit birth year greater than the current one is read as 19xx. Example, today
        // 2024-03-10 and RFC digits 900520: 24 < 90, edad = 2024 - 1990 = 34, so the result is
        // true.
        if (añoActual1 < anioNac) {
            String edadCadena = 19 + String.valueOf(anioNac);
            int edad = Integer.parseInt(anioActual) - Integer.parseInt(edadCadena);
            int mesNac = Integer.parseInt(rfc.substring(6, 8));
            int diaNac = Integer.parseInt(rfc.substring(8, 10));

            int mesActual = Integer.parseInt(FechaHoy.substring(2, 4));
            int diaActual = Integer.parseInt(FechaHoy.substring(4, 6));
            // At exactly 18 the month and then the day decide: birth month later than this month,
            // or same month with a later day, means not yet 18.
            if (edad >= 18) {
                if (edad != 18) {
                    return true;
                }
                if (mesActual >= mesNac) {
                    if (mesActual != mesNac) {
                        return true;
                    }
                    if (diaActual >= diaNac) {
                        return true;
                    } else {
                        tieneRepresentante = true;
                        SolcediV2.contribuyente.setTieneRepLeg(tieneRepresentante);
                        return false;
                    }
                } else {
                    tieneRepresentante = true;
                    SolcediV2.contribuyente.setTieneRepLeg(tieneRepresentante);
                    return false;
                }
            } else {
                tieneRepresentante = true;
                SolcediV2.contribuyente.setTieneRepLeg(tieneRepresentante);
                return false;
            }
        } else if (i >= 0 && i < 18 || i == 18 && Integer.parseInt(FechaHoy.substring(2, 6)) < Integer.parseInt(rfc.substring(6, 10))) {
            tieneRepresentante = true;
            SolcediV2.contribuyente.setTieneRepLeg(tieneRepresentante);
            return false;
        } //El contribuyente es mayor de edad
        else {
            // Reached when i > 18, or when i == 18 and the birthday has already passed this year.
            return true;
        }
    }

    /**
     * Creates new form CapturaDatosFIEL
     */
    public CapturaDatosFIEL() {
        // Starts with only the RFC visible; the CURP, checkbox and representative widgets appear
        // once muestraCampos runs for a verified RFC.
        initComponents();
        lblCurp.setVisible(false);
        lblEtiqRepLeg.setVisible(false);
        txtCurp.setVisible(false);
        cbxRepLeg.setVisible(false);
        cbxRepLeg.setSelected(false);
        txtRFCRepLeg.setVisible(false);
        lblRepLeg.setVisible(false);
        this.lblError.setVisible(false);
        // Each field gets its own DocumentGRFIEL, built with 0 to 3 in the order RFC, CURP,
        // e-mail, representative RFC.
        DocumentGRFIEL dfRfc = new DocumentGRFIEL(0),
                dfCurp = new DocumentGRFIEL(1),
                dfCorreo = new DocumentGRFIEL(2),
                dfRFCrl = new DocumentGRFIEL(3);

        txtRFC.setDocument(dfRfc);
        txtCurp.setDocument(dfCurp);
        txtCorreo.setDocument(dfCorreo);
        txtRFCRepLeg.setDocument(dfRFCrl);

        // The RFC field gets no InputVerifier; it is checked through the focus listener and
        // verificaRFC instead.
        txtCurp.setInputVerifier(new ValidadorDatos());
        txtCorreo.setInputVerifier(new ValidadorDatos());
        txtRFCRepLeg.setInputVerifier(new ValidadorDatos());

        // One listener is shared by the five focusable inputs; only focus gains are handled, and
        // FocusGanado works out which field was left from evt.getOppositeComponent().
        FocusListener focusListener = new FocusListener() {

            public void focusGained(FocusEvent evt) {
                FocusGanado(evt);
            }

            public void focusLost(FocusEvent evt) {
            }
        };
        txtRFC.addFocusListener(focusListener);
        txtCurp.addFocusListener(focusListener);
        txtCorreo.addFocusListener(focusListener);
        cbxRepLeg.addFocusListener(focusListener);
        txtRFCRepLeg.addFocusListener(focusListener);
        this.revalidate();
    }

    public void setFocoEnRFCRL() {
        txtRFCRepLeg.requestFocus();
    }

    /**
     * Runs on every focus gain in the panel. It shows any pending contribuyente message next to
     * the field that raised it and sends focus back to the field that was left, unticks the
     * checkbox when it is entered while the CURP or e-mail is invalid, and verifies the RFC when
     * the RFC field is left. It ends by clearing the message, so each message is shown once.
     */
    private void FocusGanado(FocusEvent evt) {
        // The opposite component is the one losing focus; this branch covers leaving the RFC, CURP
        // or e-mail field.
        if (evt.getOppositeComponent() instanceof JTextField && !evt.getOppositeComponent().getName().equals("txtRFCRepLeg")) {
            if (SolcediV2.contribuyente.existeMsg() && !focusRL) {
                // contribuyente.bandera holds the name of the field that produced the message,
                // matched against the names set in initComponents.
                if ("txtCURP".equals(SolcediV2.contribuyente.bandera)) {
                    txtCurp.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblCURP.setText(SolcediV2.contribuyente.getMsg());
                    lblCURP.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblCURP.setVisible(true);
                    cbxRepLeg.setSelected(false);
                    txtCurp.setFocusable(true);
                }
                if ("txtCorreo".equals(SolcediV2.contribuyente.bandera)) {
                    txtCorreo.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblCORREO.setText(SolcediV2.contribuyente.getMsg());
                    lblCORREO.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblCORREO.setVisible(true);
                    cbxRepLeg.setFocusable(false);
                    txtCorreo.requestFocus();
                    cbxRepLeg.setSelected(false);
                }
                // Returns focus to the field just left, so the user stays on the invalid entry.
                evt.getOppositeComponent().setFocusable(true);
                evt.getOppositeComponent().requestFocus();
            }
        } else if (evt.getComponent() instanceof JTextField) {
            // Reached when focus enters a text field from the representative field or from a
            // non-text component; a pending message is then shown as ERR_F_M02 under the
            // representative field.
            if (SolcediV2.contribuyente.existeMsg() && !focusRL) {
                txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                lblErrorRFCLegal.setText("<html>" + SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M02") + "</html>");
                lblErrorRFCLegal.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblErrorRFCLegal.setVisible(true);
                txtRFCRepLeg.setFocusable(true);
                // The opposite component is null when focus comes from outside the window, so
                // focus is only sent back when there is a component to return to.
                if (evt.getOppositeComponent() != null) {
                    evt.getOppositeComponent().setFocusable(true);
                    evt.getOppositeComponent().requestFocus();
                }
            }
        }
        // Parsed as (left CURP and !isCurp) || !Validacion.fecha("curp") || (left e-mail and
        // !isCorreo), so the CURP check applies whatever field was left. Any of the three unticks
        // and hides the representative field when the checkbox gains focus.
        if (evt.getComponent().getName().equals("cbxRepLeg") && (evt.getOppositeComponent() != null && evt.getOppositeComponent().getName() != null && (evt.getOppositeComponent().getName().equals("txtCURP") && !SolcediV2.contribuyente.isCurp() || !Validacion.fecha("curp", null) || evt.getOppositeComponent().getName().equals("txtCorreo") && !SolcediV2.contribuyente.isCorreo()))) {
            cbxRepLeg.setSelected(false);
            txtRFCRepLeg.setVisible(false);
            lblRepLeg.setVisible(false);
        }
        // Leaving the RFC field triggers the full RFC check. A text field with no name gets focus
        // back.
        Component c = evt.getOppositeComponent();
        if (c instanceof JTextField) {
            if (c.getName() != null) {
                if (c.getName().equals("txtRFC")) {
                    this.verificaRFC();
                }
            } else {
                evt.getOppositeComponent().requestFocus();
            }
        }
        // Must run after the message has been read above; otherwise the message would still be
        // pending at the next focus change.
        SolcediV2.contribuyente.limpiaMsg();
    }

    /**
     * Both contribuyente.isRFC() and Validacion.fecha("rfc", null) must pass to mark the RFC
     * correct and rebuild the layout; either failure shows ERR_F_M01 under the field with the
     * border in the colour under ERR_RED and returns focus to it.
     */
    private boolean verificaRFC() {
        if (SolcediV2.contribuyente.isRFC()) {
            if (Validacion.fecha("rfc", null)) {
                this.setRFC();
                this.muestraCampos();
                return true;
            } else {
                this.colocaFocoRFC();
                txtRFC.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                lblError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M01"));
                lblError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblError.setVisible(true);
                return false;
            }
        } else {
            this.colocaFocoRFC();
            txtRFC.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
            lblError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M01"));
            lblError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            lblError.setVisible(true);
            return false;
        }
    }

    public void colocaFocoRFC() {
        txtRFC.requestFocus();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        txtRFC = new JTextField();
        jLabel2 = new JLabel();
        lblCurp = new JLabel();
        txtCurp = new JTextField();
        txtCorreo = new JTextField();
        lblCURP = new JLabel();
        lblCORREO = new JLabel();
        lblError = new JLabel();
        jPanel2 = new JPanel();
        lblRepLeg = new JLabel();
        txtRFCRepLeg = new JTextField();
        lblEtiqRepLeg = new JLabel();
        cbxRepLeg = new JCheckBox();
        lblErrorRFCLegal = new JLabel();

        // Fixed 750 x 300 preferred size; the upper panel is held at 159 pixels by the vertical
        // group below.
        setBackground(new Color(255, 255, 255));
        setPreferredSize(new Dimension(750, 300));
        // revisaComps has no body, so showing the panel triggers nothing.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                revisaComps(evt);
            }
        });

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Datos del Contribuyente", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0)));

        jLabel1.setText("RFC");

        txtRFC.setColumns(13);
        // FocusGanado and verificaRFC identify fields by these names, so renaming a component
        // means changing those string comparisons too.
        txtRFC.setName("txtRFC"); // NOI18N
        txtRFC.setSelectionColor(new Color(0, 0, 0));
        txtRFC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtRFCActionPerformed(evt);
            }
        });
        // keyTyped runs before the character is inserted, so consuming it there blocks input.
        // keyReleased runs after, so validarRFC sees the updated text.
        txtRFC.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                validarRFC(evt);
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                MaxCaracteresRFC(evt);
            }
        });

        jLabel2.setText("Correo Electrónico");

        lblCurp.setText("CURP");

        txtCurp.setToolTipText("<html>Clave Única de Registro de Población (18 posiciones)</html>");
        txtCurp.setName("txtCURP"); // NOI18N
        txtCurp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtCurpActionPerformed(evt);
            }
        });
        txtCurp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                CapCurp(evt);
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                MaxCaracteres(evt);
            }
        });

        txtCorreo.setToolTipText("<html>Dirección de correo electrónico</html>");
        txtCorreo.setName("txtCorreo"); // NOI18N
        txtCorreo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtCorreoActionPerformed(evt);
            }
        });
        txtCorreo.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                CapCorreo(evt);
            }
        });

        lblCURP.setText("lblErrorCurp");

        lblCORREO.setText("lblErrorCorreo");

        lblError.setText("lblError");

        // Upper panel: label column on the left, inputs and their error labels stacked on the
        // right in the order RFC, RFC error, CURP, CURP error, e-mail, e-mail error.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(lblCurp)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE))
                .addGap(26, 26, 26)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblCORREO, GroupLayout.PREFERRED_SIZE, 546, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtCurp, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtCorreo, GroupLayout.PREFERRED_SIZE, 277, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtRFC, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblCURP, GroupLayout.PREFERRED_SIZE, 627, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblError, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(txtRFC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblError)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtCurp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblCurp))
                .addGap(3, 3, 3)
                .addComponent(lblCURP)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtCorreo, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblCORREO)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setBackground(new Color(255, 255, 255));
        jPanel2.setBorder(BorderFactory.createTitledBorder(null, "Datos del Representante Legal", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0)));

        lblRepLeg.setHorizontalAlignment(SwingConstants.LEFT);
        lblRepLeg.setText("RFC del Representante Legal");

        txtRFCRepLeg.setToolTipText("<html>Registro Federal de Contribuyentes del <br/>representante legal (13 posiciones)</html>");
        txtRFCRepLeg.setName("txtRFCRepLeg"); // NOI18N
        txtRFCRepLeg.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                CapRepLeg(evt);
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                MaxCaracteresRL(evt);
            }
        });

        lblEtiqRepLeg.setText("<html>Si generará un requerimiento de firma electrónica, para personas físicas con incapacidad legalmente  declarada, menores de edad o  personas fallecidas con albacea, se deberá seleccionar la opción de representante legal  y capturar su RFC:");

        cbxRepLeg.setText("Representante Legal (Opcional)");
        cbxRepLeg.setBorder(BorderFactory.createLineBorder(new Color(102, 255, 0)));
        cbxRepLeg.setName("cbxRepLeg"); // NOI18N
        // Item events, not action events, so programmatic setSelected calls in muestraCampos,
        // limpiaCampos and FocusGanado also reach DepliegaRfcRL whenever the state actually
        // changes.
        cbxRepLeg.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DepliegaRfcRL(evt);
            }
        });

        lblErrorRFCLegal.setText("<html>lblErrorRFCLegal </html>");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbxRepLeg)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(23, 23, 23)
                        .addComponent(lblRepLeg)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblErrorRFCLegal, GroupLayout.PREFERRED_SIZE, 501, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtRFCRepLeg, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(lblEtiqRepLeg, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(lblEtiqRepLeg, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(cbxRepLeg)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblRepLeg, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtRFCRepLeg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblErrorRFCLegal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(24, Short.MAX_VALUE))
        );

        // The two titled panels are stacked and stretched to full width; the lower one takes the
        // remaining height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 159, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Keeps the representative field, contribuyente.setTieneRepLeg and the third button in line
     * with the checkbox, and records the state in estado for muestraCampos.
     */
    private void DepliegaRfcRL(ItemEvent evt) {
        estado=evt.getStateChange();
        if (estado == ItemEvent.SELECTED){
            SolcediV2.getInstance().cambiaImagenSuperior("img1");
            txtRFCRepLeg.setVisible(true);
            lblRepLeg.setVisible(true);
            txtRFCRepLeg.setFocusable(true);
            txtRFCRepLeg.requestFocus(true);
            tieneRepresentante=true;
            SolcediV2.contribuyente.setTieneRepLeg(tieneRepresentante);
            // Ticking the box disables the third button until CapRepLeg finds the representative
            // RFC valid.
            SolcediV2.lbotones[2].setEnabled(false);
        }
        // Unticking discards the typed representative RFC, its stored value, its error and its
        // border, and moves focus to the e-mail field.
        if (estado == ItemEvent.DESELECTED){
            txtCorreo.setFocusable(true);
            txtCorreo.requestFocus();
            SolcediV2.contribuyente.limpiaMsg();
            SolcediV2.getInstance().cambiaImagenSuperior("img1");
            txtRFCRepLeg.setVisible(false);
            lblRepLeg.setVisible(false);
            txtRFCRepLeg.setText("");
            tieneRepresentante=false;
            SolcediV2.contribuyente.setTieneRepLeg(tieneRepresentante);
            SolcediV2.contribuyente.setRFCRL(null);
            lblErrorRFCLegal.setVisible(false);
            txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.gray));


            // Only a physical person without a representative can continue right after unticking;
            // any other case leaves the button disabled.
            if (SolcediV2.contribuyente.isPFisicaSinRL()){
                SolcediV2.lbotones[2].setEnabled(true);
            }
            else{
                SolcediV2.lbotones[2].setEnabled(false);
            }
        }
    }

    /**
     * Runs after each key in the representative RFC field. It enables the third button and marks
     * the field correct when the checks for the current person type pass, marks it in error once
     * 13 characters fail, and otherwise resets it and disables the button.
     */
    private void CapRepLeg(KeyEvent evt) {

        // Only a non-empty stored representative RFC counts as a change to the form.
        if (SolcediV2.contribuyente.getRFCRL()!=null&&SolcediV2.contribuyente.getRFCRL().length()>0){
            setIsCambiado(true);
        }
    // Physical person with a representative needs both the CURP check and the representative RFC
    // check to pass; a moral person needs only the latter.
    if (SolcediV2.contribuyente.isPFisicaConRL() && esPersonaFisica && Validacion.fecha("curp", null) && Validacion.fecha("rfcRL", null)) {
       txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
       lblErrorRFCLegal.setVisible(false);
       SolcediV2.lbotones[2].setEnabled(true);
     } 
    else if (SolcediV2.contribuyente.isPMoral() && !esPersonaFisica && Validacion.fecha("rfcRL",null)){
      txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
      lblErrorRFCLegal.setVisible(false);
      SolcediV2.lbotones[2].setEnabled(true);
    }
    /* RFC Representate Legal tiene 13 caracteres*/
    else if(this.txtRFCRepLeg.getText().length()==13){
        // At the full 13 characters with both checks above failing: the error appears when isRL()
        // fails or the date check fails. When isRL() passes and the date check passes, the field
        // is left as it was.
        if(SolcediV2.contribuyente.isRL()){
            if (!Validacion.fecha("rfcRL",null)){
                txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                lblErrorRFCLegal.setText("<html>"+SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M02")+"</html>");
                lblErrorRFCLegal.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblErrorRFCLegal.setVisible(true);
                txtRFCRepLeg.setFocusable(true);
            }
        }
        else{
            txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
            lblErrorRFCLegal.setText("<html>"+SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M02")+"</html>");
            lblErrorRFCLegal.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            lblErrorRFCLegal.setVisible(true);
            txtRFCRepLeg.setFocusable(true);
        }
    }
    else{
        // Fewer than 13 characters (or more) with no passing check: neutral border and the button
        // stays disabled.
        lblErrorRFCLegal.setVisible(false);
        lblErrorRFCLegal.setVisible(false);
        txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.gray));
        SolcediV2.lbotones[2].setEnabled(false);
        }
    }

    /**
     * Caps the representative RFC at 13 characters; a key is still allowed when text is selected,
     * since typing then replaces the selection. Below 13 it clears any earlier error.
     */
    private void MaxCaracteresRL(KeyEvent evt) {
    if(txtRFCRepLeg.getText().length()==13){
       if (txtRFCRepLeg.getSelectedText()!=null)
         return;
       else
         evt.consume();
    }
    else {
        lblErrorRFCLegal.setVisible(false);
        txtRFCRepLeg.setBorder(BorderFactory.createLineBorder(Color.gray));
    }
    }

    /**
     * Decides the e-mail border and the third button after each key in the e-mail field. bandera
     * marks a physical person without a representative whose CURP passes; conRPL marks the minor
     * variant of that case.
     */
    private void CapCorreo(KeyEvent evt) {
        this.setIsCambiado(true);

        // The first chain may enable the button for the with-representative and moral cases. The
        // second chain then sets the final border and can disable the button again.
        int bandera=0;
        int conRPL=0;
        if (SolcediV2.contribuyente.isPFisicaSinRL()&&!SolcediV2.contribuyente.getIsMenorEdad()&&!SolcediV2.contribuyente.getTieneRepLeg()&&Validacion.fecha("curp",null))
            bandera=1;
        if(SolcediV2.contribuyente.isPFisicaSinRL()&&SolcediV2.contribuyente.getIsMenorEdad()&&Validacion.fecha("curp",null)){
            conRPL=1;bandera=1;
        }
        else if (SolcediV2.contribuyente.isPFisicaConRL()&&Validacion.fecha("curp",null)&&Validacion.fecha("rfcRL",null)){
            SolcediV2.lbotones[2].setEnabled(true);
        }
        else if (SolcediV2.contribuyente.isPMoral()&&!esPersonaFisica&&Validacion.fecha("rfcRL", null)){
            SolcediV2.lbotones[2].setEnabled(true);
        }
        
        // Minor without a stored representative: green border, but the button is left as the
        // checks above set it.
        if (conRPL>0 && bandera>0){
            txtCorreo.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblCORREO.setVisible(false);
        }
        else if (bandera>0){
            SolcediV2.lbotones[2].setEnabled(true);
            txtCorreo.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblCORREO.setVisible(false);
        }
        else if (!esPersonaFisica && SolcediV2.contribuyente.isCorreo()){
            txtCorreo.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblCORREO.setVisible(false);
        }
        else{
            // Every case not matched above ends with the button disabled and a gray border, even
            // when the first chain had enabled it.
            SolcediV2.lbotones[2].setEnabled(false);
            lblCORREO.setVisible(false);
            txtCorreo.setBorder(BorderFactory.createLineBorder(Color.gray));
        }
    }

    /**
     * Recomputes only the third button after each key in the CURP field: an adult without a
     * representative needs the CURP check, with a representative also the representative RFC
     * check. A moral person always enables it.
     */
    private void CapCurp(KeyEvent evt) {
        this.setIsCambiado(true);

      if (SolcediV2.contribuyente.isPFisicaSinRL()&&!SolcediV2.contribuyente.getIsMenorEdad()&&!SolcediV2.contribuyente.getTieneRepLeg()&&Validacion.fecha("curp",null)){
          SolcediV2.lbotones[2].setEnabled(true);
    }
    else if (SolcediV2.contribuyente.isPFisicaConRL()&&Validacion.fecha("curp",null)&&Validacion.fecha("rfcRL",null)){
        SolcediV2.lbotones[2].setEnabled(true);
    }
    else if (SolcediV2.contribuyente.isPMoral()&&!esPersonaFisica){
        SolcediV2.lbotones[2].setEnabled(true);
    }
    else{
        SolcediV2.lbotones[2].setEnabled(false);
    }
    }

    /**
     * Runs before each character is inserted. At 18 characters it marks the CURP green and blocks
     * further typing unless text is selected; below 18 it resets both the CURP and e-mail borders
     * and hides their errors.
     */
    private void MaxCaracteres(KeyEvent evt) {
        if(txtCurp.getText().length()==18) {
            lblCURP.setVisible(false);
            txtCurp.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            if(txtCurp.getSelectedText()!=null){
                return;
            }
            else{
                evt.consume();
            }
        }
        else {
            txtCurp.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblCURP.setVisible(false);
            txtCorreo.setBorder(BorderFactory.createLineBorder(Color.gray));
            lblCORREO.setVisible(false);
        }
        
    }

    private void revisaComps(ComponentEvent evt) {
    }

    private void txtCurpActionPerformed(ActionEvent evt) {}

    private void txtRFCActionPerformed(ActionEvent evt) {}

    private void txtCorreoActionPerformed(ActionEvent evt) {}

    /**
     * Resets the text colour to the one under TITLE_BLACK, since setRFC leaves it green. Only a
     * length of 12 or 13 is copied into contribuyente, so shorter input never replaces the stored
     * RFC.
     */
    private void validarRFC(KeyEvent evt) {
        JTextField tf = (JTextField) evt.getComponent();
        this.setIsCambiado(true);
        tf.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
        // 12 and 13 are the two lengths muestraCampos distinguishes (moral and physical); any
        // other length shows a plain gray border.
        if (tf.getText().length() != 12 && tf.getText().length() != 13) {
            tf.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
            lblError.setVisible(false);
        } else {
            tf.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            lblError.setVisible(false);
            SolcediV2.contribuyente.setRFC(txtRFC.getText());
        }

    }

    /**
     * Caps the RFC at 13 characters unless text is selected, so that typing over a selection still
     * works.
     */
    private void MaxCaracteresRFC(KeyEvent evt) {
        if (txtRFC.getText().length() == 13) {
            if (txtRFC.getSelectedText() != null) {
                return;
            } else {
                evt.consume();
            }
        }
    }

}
