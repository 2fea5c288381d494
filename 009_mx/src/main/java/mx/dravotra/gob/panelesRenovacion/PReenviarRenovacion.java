/*
 * Swing panel that collects a taxpayer RFC and a .ren renewal request file, and writes both into
 * static state held on SolcediV2. Key events on RFCReen flow through MaxCaracteres, which caps
 * typing at 13 characters, and ValidaRFC, which copies the text into SolcediV2.contribuyente and,
 * at 12 or 13 characters, asks verificaRFC to color the border and show lblErrorRen1. The Examinar
 * button reads the chosen file into SolcediV2.rawRen and, after an extension check, either shows
 * its path or clears the stored file and disables navigation buttons. The constructor must call
 * initComponents before touching jLabel4 or RFCReen, because those fields are only created there.
 */
package mx.dravotra.gob.panelesRenovacion;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileNameExtensionFilter;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.utilerias.DocumentGRFIEL;
import mx.dravotra.gob.utilerias.Validacion;

/**
 * Extends JPGenerico, which supplies setIsCambiado; ValidaRFC sets it to true on every key release
 * in the RFC field, before any check runs.
 */
public class PReenviarRenovacion extends JPGenerico {

    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    /**
     * Static, so all instances share one reference; initComponents assigns a new label on each
     * construction, so this points at the label of the most recently built panel.
     */
    public static JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    /**
     * Static like jLabel4, and likewise reassigned by each call to initComponents.
     */
    public static JPanel jPanel1;
    /**
     * Read-only display of the accepted .ren path; it is emptied when the file is rejected or
     * cannot be read, and limpiaCampos sets it to null.
     */
    public JTextField rutaRenText;
    private JButton jButton1;
    public JLabel lblErrorRen2;
    public JLabel lblErrorRen1;
    /**
     * RFC input; the constructor replaces its document, and its key listeners drive MaxCaracteres
     * and ValidaRFC.
     */
    public JTextField RFCReen;

    public PReenviarRenovacion() {
        initComponents();

        // Starts hidden with its message preset; ValidaRFC hides it again on every key release in
        // the RFC field.
        jLabel4.setVisible(false);
        jLabel4.setText("<html><font color='red'>No se ha podido establecer la comunicación con los servicios del SAT. Favor de intentarlo más tarde.</font></html>");

        // Replacing the document after initComponents means the DocumentGRFIEL filtering applies
        // to everything typed from here on; any text already in the field's default document is
        // discarded with it.
        DocumentGRFIEL dfilter = new DocumentGRFIEL(0);
        RFCReen.setDocument(dfilter);

        // getName on this panel returns "ReenviarRenovacion" from now on.
        setName("ReenviarRenovacion");

        // Listener creado pero no registrado en ningún componente
        FocusListener focusListener = new FocusListener() {

            public void focusGained(FocusEvent evt) {
                FocusGanado(evt);
            }

            public void focusLost(final FocusEvent evt) {
            }
        };
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel7 = new JLabel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        RFCReen = new JTextField();
        lblErrorRen1 = new JLabel();
        jLabel3 = new JLabel();
        jLabel2 = new JLabel();
        rutaRenText = new JTextField();
        jButton1 = new JButton();
        lblErrorRen2 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();

        jLabel7.setText("Subir archivo");
        jLabel7.setAlignmentX(30f);
        jLabel7.setAlignmentY(30f);

        setBackground(new java.awt.Color(255, 255, 255));

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Datos del Contribuyente", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11))); // NOI18N
        jPanel1.setDoubleBuffered(false);
        jPanel1.setEnabled(false);

        jLabel1.setText("RFC");

        RFCReen.setName("renRfc"); // NOI18N
        RFCReen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RFCReenActionPerformed(evt);
            }
        });
        // keyTyped fires before the character reaches the document, so MaxCaracteres sees the old
        // length; keyReleased fires afterwards, so ValidaRFC sees the updated text.
        RFCReen.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                ValidaRFC(evt);
            }

            public void keyTyped(java.awt.event.KeyEvent evt) {
                MaxCaracteres(evt);
            }
        });

        lblErrorRen1.setName("lblErrorRen"); // NOI18N

        jLabel3.setText("Proporcione su archivo de requerimiento de renovación (*.ren).");
        jLabel3.setAlignmentY(0.0F);

        jLabel2.setText("* Requerimiento de renovación");
        jLabel2.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jLabel2.setPreferredSize(new java.awt.Dimension(120, 14));

        // Not editable, so the only code on this panel that fills the path is the Examinar handler
        // and limpiaCampos.
        rutaRenText.setEditable(false);
        rutaRenText.setBackground(new java.awt.Color(255, 255, 255));
        rutaRenText.setToolTipText("Presione el botón Examinar y seleccione el  archivo de certificado (.cer) de Firma Electrónica");
        rutaRenText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rutaRenTextActionPerformed(evt);
            }
        });

        jButton1.setText("Examinar");
        jButton1.setMargin(new java.awt.Insets(2, 14, 2, 10));
        jButton1.setMaximumSize(new java.awt.Dimension(121, 23));
        jButton1.setMinimumSize(new java.awt.Dimension(121, 23));
        jButton1.setPreferredSize(new java.awt.Dimension(121, 23));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        lblErrorRen2.setName("lblErrorRen2"); // NOI18N

        jLabel5.setFont(new java.awt.Font("Tahoma", 0, 9)); // NOI18N
        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel5.setText("<html><font color='red'>* Campos requeridos.</font></html>");
        jLabel5.setToolTipText("");
        jLabel5.setPreferredSize(new java.awt.Dimension(120, 14));

        jLabel6.setText("Subir archivo");
        jLabel6.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jLabel6.setPreferredSize(new java.awt.Dimension(120, 14));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(28, 28, 28)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(129, 129, 129)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblErrorRen1, GroupLayout.PREFERRED_SIZE, 510, GroupLayout.PREFERRED_SIZE)
                            .addComponent(RFCReen, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 636, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(lblErrorRen2, GroupLayout.PREFERRED_SIZE, 473, GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(56, 56, 56)
                                .addComponent(rutaRenText, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE))))))
                .addGap(0, 71, Short.MAX_VALUE))
        );
        // Vertical order, top to bottom: the RFC row, its error label, the instruction text, the
        // upload caption, the path field with the Examinar button, the required-field note beside
        // lblErrorRen2, and finally jLabel4.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(RFCReen, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblErrorRen1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 23, Short.MAX_VALUE)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(rutaRenText, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblErrorRen2, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                .addGap(30, 30, 30))
        );

        // The outer layout stretches jPanel1 to the full width and height of this panel, leaving
        // only a container gap above it.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.getAccessibleContext().setAccessibleName("");
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Cancelling or closing the dialog leaves all shared state unchanged. Any exception thrown
     * after approval, whether from opening or reading the file or from the UI updates, reaches the
     * catch block, which leaves the same cleared state as a rejection but shows the error_archivo
     * message.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        try {
            JFileChooser escogeren = new JFileChooser();
            JFrame x = new JFrame();
            File donde = null;
            // The chooser opens at the work path when one is set, otherwise in the user's home
            // folder.
            if (SolcediV2.getInstance().getPathTrabajo() != null) {
                donde = new File(SolcediV2.getInstance().getPathTrabajo());
            } else {
                donde = new File(System.getProperty("user.home"));
            }
            escogeren.setCurrentDirectory(donde);
            // The filter shows only .ren files and folders, and setAcceptAllFileFilterUsed(false)
            // removes the all-files option; a name typed by hand can still bypass the filter, so
            // acceptFile checks the chosen file again below.
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Certificados .ren", "ren");
            escogeren.setApproveButtonText("Seleccionar");
            escogeren.setDialogTitle("Archivo de renovación *.Ren");
            escogeren.setAcceptAllFileFilterUsed(false);
            escogeren.setFileFilter(filter);
            // Only the Seleccionar button returns APPROVE_OPTION; every other result skips the
            // block below.
            int showSaveDialog = escogeren.showOpenDialog(x);

            if (showSaveDialog == JFileChooser.APPROVE_OPTION) {
                donde = escogeren.getSelectedFile();
                // The selection is stored globally before the file is read or checked. If the read
                // fails or the check rejects it, the stored file, path and bytes are cleared again,
                // while the work path keeps pointing at this file.
                SolcediV2.fRutaRen = donde;
                SolcediV2.sRutaRen = donde.getAbsolutePath();
                // This stores the path of the file itself, not its folder; when a file is passed
                // to JFileChooser.setCurrentDirectory, it uses the file's parent, so the next
                // dialog opens in the folder of the last selection.
                SolcediV2.getInstance().setPathTrabajo(donde.toString());
                byte[] bRen = null;
                FileInputStream fis;
                // A file that has disappeared since it was chosen throws FileNotFoundException
                // here, and control goes to the catch block.
                fis = new FileInputStream(SolcediV2.fRutaRen);
                // The buffer is sized from available() and filled by a single read before the
                // extension check runs. rawRen holds these bytes until a rejection below clears it.
                bRen = new byte[fis.available()];
                fis.read(bRen);
                fis.close();
                SolcediV2.rawRen = bRen;

                if (Validacion.acceptFile(donde, ".ren")) {
                    rutaRenText.setText(SolcediV2.sRutaRen);
                    System.out.println("TextField: " + rutaRenText.getText());
                    // The RFC is copied from the field as it stands at this moment, whether or not
                    // verificaRFC last accepted it.
                    SolcediV2.contribuyente.setRFC(RFCReen.getText());
                    System.out.println("jTextField2: " + SolcediV2.contribuyente.getRFC());
                    // SolcediV2.habilitaGuardar is called only on this accepted path.
                    SolcediV2.habilitaGuardar();
                    // Color.decode throws if the CORRECT_GREEN property is missing or not a valid
                    // color string; that exception also ends up in the catch block and clears the
                    // file that was just accepted.
                    rutaRenText.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                    lblErrorRen2.setVisible(false);
                    System.out.println("SolcediV2.contribuyente.getCorreo() " + SolcediV2.contribuyente.getCorreo());
                } else {
                    rutaRenText.setText("");
                    rutaRenText.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblErrorRen2.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M18"));
                    lblErrorRen2.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblErrorRen2.setVisible(true);
                    // Rejection clears rawRen and the stored paths set above, and disables Next and
                    // Renovar (the second button of this bar).
                    SolcediV2.rawRen = null;
                    SolcediV2.fRutaRen = null;
                    SolcediV2.sRutaRen = null;
                    SolcediV2.deshabilitaSiguiente();
                    SolcediV2.botonera.getComponent(1).setEnabled(false);
                }
            }
        } catch (Exception ex) {
            // This branch mirrors the rejection branch, except that its message comes from
            // getPropiedadesGeneral under error_archivo rather than from the ERR properties under
            // ERR_R_M18.
            rutaRenText.setText("");
            rutaRenText.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
            lblErrorRen2.setText(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_archivo"));
            lblErrorRen2.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            lblErrorRen2.setVisible(true);
            SolcediV2.rawRen = null;
            SolcediV2.fRutaRen = null;
            SolcediV2.sRutaRen = null;
            SolcediV2.deshabilitaSiguiente();
            SolcediV2.botonera.getComponent(1).setEnabled(false);
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void rutaRenTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rutaRenTextActionPerformed
    }//GEN-LAST:event_rutaRenTextActionPerformed

    /**
     * Runs on keyTyped. At a length of exactly 13, the keystroke is consumed unless part of the
     * text is selected. Example: with 13 characters and no selection, typing X is dropped; with
     * two characters selected, typing X replaces them and leaves 12.
     */
    private void MaxCaracteres(KeyEvent evt) {//GEN-FIRST:event_MaxCaracteres
        if (RFCReen.getText().length() == 13) {
            if (RFCReen.getSelectedText() != null) {
            } else {
                evt.consume();
            }
        }
    }//GEN-LAST:event_MaxCaracteres

    /**
     * Registered only on RFCReen, so the cast always yields that field. It runs on every key
     * release, including arrow and modifier keys, and the panel is marked changed before any
     * validation.
     */
    private void ValidaRFC(final KeyEvent evt) {//GEN-FIRST:event_ValidaRFC
        jLabel4.setVisible(false);
        JTextField tf = (JTextField) evt.getComponent();
        
        setIsCambiado(true);
        // Only lengths 12 and 13 are checked. The green border is set first so that a failed
        // verificaRFC can override it with red. Any other length still copies the text into
        // contribuyente, without checking it.
        if (tf.getText().length() == 12 || tf.getText().length() == 13) {
            tf.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
            SolcediV2.contribuyente.setRFC(RFCReen.getText());

            // verificaRFC already requests focus on both of its failure branches, so this call
            // repeats that request.
            if (!verificaRFC()) {
                colocaFocoRFC();
            }
        }else{
            // Lengths 0 to 11 reset the field to a 1-pixel gray border and hide lblErrorRen1.
            // Example: an error shown at 12 characters disappears once one character is deleted,
            // leaving 11.
            tf.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
            SolcediV2.contribuyente.setRFC(RFCReen.getText());
            lblErrorRen1.setVisible(false);
        }   
    }//GEN-LAST:event_ValidaRFC

    private void RFCReenActionPerformed(ActionEvent evt) {//GEN-FIRST:event_RFCReenActionPerformed
    }//GEN-LAST:event_RFCReenActionPerformed

    public static void MostrarPanelError() {
    }

    public void colocaFocoRFC() {
        RFCReen.requestFocus();
    }

    /**
     * This resets the path field, the contributor's CURP and the RFC border, which becomes gray at
     * the default 1-pixel width. The RFC text, rawRen, the stored paths and both error labels are
     * left untouched.
     */
    public void limpiaCampos() {
        rutaRenText.setText(null);
        SolcediV2.contribuyente.setCurp(null);
        RFCReen.setBorder(BorderFactory.createLineBorder(Color.gray));
    }

    /**
     * This checks the RFC stored in SolcediV2.contribuyente, not the field's text, so callers must
     * copy the text in first, as ValidaRFC does. It returns true only when isRFC and
     * Validacion.fecha("rfc", null) both pass, and only then hides lblErrorRen1. Either failure
     * gives the same result: focus is requested, the field gets a 2-pixel red border, and the
     * ERR_F_M01 message is shown.
     */
    public boolean verificaRFC() {

        if (SolcediV2.contribuyente.isRFC()) {
            if (Validacion.fecha("rfc", null)) {
                lblErrorRen1.setVisible(false);
                return true;
            } else {
                colocaFocoRFC();
                RFCReen.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                lblErrorRen1.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M01"));
                lblErrorRen1.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblErrorRen1.setVisible(true);

                return false;

            }
        } else {
            colocaFocoRFC();
            RFCReen.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
            lblErrorRen1.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M01"));
            lblErrorRen1.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            lblErrorRen1.setVisible(true);

            return false;
        }
    }
    /**
     * This reads the stored RFC rather than the field. When that RFC is empty, it shows ERR_F_M19
     * with a red border and returns true; otherwise it returns false and leaves the border and
     * label as they are.
     */
    public boolean IsrfcVacio() {
        if (SolcediV2.contribuyente.getRFC().isEmpty()) {
            RFCReen.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
            lblErrorRen1.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M19"));
            lblErrorRen1.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            lblErrorRen1.setVisible(true);

            return true;
        }
        return false;

    }

    /**
     * The opposite component is the one that just lost focus. If that component is a text field
     * named RFCReen and verificaRFC passes, focus is requested back on RFCReen whenever the stored
     * RFC has 12 or more characters. If the text field that lost focus has no name, focus goes
     * back to it. limpiaMsg runs for every text field that loses focus, whatever branch was taken.
     */
    public void FocusGanado(FocusEvent evt) {

        Component c = evt.getOppositeComponent();
        Object component = evt.getComponent();
        System.out.println("Nombre = " + c.getName());

        if (c instanceof JTextField) {
            if (c.getName() != null) {
                if (c.getName().equals("RFCReen")) {
                    if (verificaRFC()) {
                        if (SolcediV2.contribuyente.getRFC().length() > 12) {
                            RFCReen.requestFocus();
                        }
                        if (SolcediV2.contribuyente.getRFC().length() == 12) {
                            RFCReen.requestFocus();

                        }

                    }
                }
            } else {
                evt.getOppositeComponent().requestFocus();

            }

            SolcediV2.contribuyente.limpiaMsg();
        }
    }

}
