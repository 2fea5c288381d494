/*
 * Lets the user pick a .cer or .crt certificate file, loads its bytes into the shared
 * SolcediV2.rawCert, and checks the certificate before the wizard may move on. A click on the
 * button runs leeCertificado, which reads the file, records its folder as the working path, and
 * then calls validaCert to parse the bytes and test usage and expiry. On success the holder's
 * name, RFC and CURP values are copied into SolcediV2.contribuyente and the button named Siguiente
 * in SolcediV2.botonera is enabled. On failure the path field gets a red border, a message is
 * shown and the next step is disabled. The panel shares all of this state through class-level
 * members of SolcediV2 rather than through parameters.
 */
package mx.dravotra.gob.paneles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.utilerias.DatosCertificado;
import mx.dravotra.gob.utilerias.PressEnter;

public class PCargaCertificadoFiel extends JPGenerico {
    /**
     * Set by validaCert and read by leeCertificado right after a successful check, so it always
     * matches the last parsed rawCert.
     */
    private DatosCertificado datosCert;
    private String dirIni=null;
    /**
     * Result codes of validaCert; leeCertificado picks the border, message and dialog from them.
     */
    public final int EXITO=0, ERR_VIGENCIA=1, ERR_TIPO=2, ERR_EXCEPCION=3;    
    private javax.swing.JButton btnExaminar;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField jTextField1;
    public javax.swing.JLabel lblErrorCER;    
    /**
     * 
     * Creates new form PCargaCertificadoFiel
     */
    public PCargaCertificadoFiel() {
        // Must run first, because the statements below dereference the components created there.
        initComponents();
        setSize(750,300);
        this.btnExaminar.addKeyListener(new PressEnter());
        lblErrorCER.setVisible(false);
        jTextField1.setBorder(BorderFactory.createLineBorder(Color.gray));
        // Replaces the fixed green set in initComponents with the colour from the look-and-feel
        // properties.
        btnExaminar.setBackground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
        btnExaminar.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));
    }
    
    /**
     * Parses SolcediV2.rawCert and checks usage before expiry, so a wrong-type certificate reports
     * ERR_TIPO even if it has also expired.
     */
    private int validaCert(){
        try {
            Date fechaCert=null;
            datosCert = new DatosCertificado(SolcediV2.rawCert);
            int tipo = datosCert.getUso();
            // solo se aceptan certificados de uso FIEL (1)
            if(tipo != 1)
                return ERR_TIPO;
            fechaCert = datosCert.getVigenciaFinalAsDate();
            // Expired only when now is strictly after the end date; a certificate whose end
            // instant equals the current time still passes.
            if((new Date()).after(fechaCert)){
                return ERR_VIGENCIA;
            }
        } catch (Exception ex) {
            Logger.getLogger(PCargaCertificadoFiel.class.getName()).log(Level.SEVERE, null, ex);
            return ERR_EXCEPCION;
        }
        return EXITO;
    }
    
    public void limpia(){
    }

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        // Prefills the read-only field with the saved certificate path; the field is changed later
        // only by leeCertificado or setPathCertificate.
        jTextField1.setText(SolcediV2.getInstance().getPathCert());
        btnExaminar = new javax.swing.JButton();
        lblErrorCER = new javax.swing.JLabel();

        setBackground(new java.awt.Color(255, 255, 255));
        setBorder(javax.swing.BorderFactory.createTitledBorder(null, 
                 "Proporcione su certificado de firma electrónica vigente", 
                 javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, 
                 javax.swing.border.TitledBorder.DEFAULT_POSITION, 
                 new java.awt.Font("Tahoma", Font.BOLD, 11), 
                 new java.awt.Color(0, 0, 0)));
        setForeground(new java.awt.Color(0, 51, 204));
        setToolTipText("");
        setPreferredSize(new Dimension(750, 300));
        // Whenever an ancestor window is resized, keyboard focus returns to the select button.
        addHierarchyBoundsListener(new HierarchyBoundsListener() {
            public void ancestorResized(HierarchyEvent evt) {
                colocaFoco(evt);
            }
            public void ancestorMoved(HierarchyEvent evt) {
            }
        });

        jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel1.setLabelFor(jTextField1);
        jLabel1.setText("<html>Certificado de firma electrónica vigente (archivo *.cer)");
        jLabel1.setToolTipText("");
        jLabel1.setVerticalAlignment(SwingConstants.TOP);        

        // Not editable, so the path can only come from the file chooser.
        jTextField1.setEditable(false);
        jTextField1.setBackground(new java.awt.Color(255, 255, 255));
        jTextField1.setToolTipText("<html>Presione el botón Examinar y seleccione el <br/> archivo de certificado (.cer) de su FIEL vigente");
        jTextField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });

        btnExaminar.setBackground(new java.awt.Color(88, 185, 86));        
        btnExaminar.setText("Seleccionar Archivo");
        btnExaminar.setActionCommand("examinarCert");
        btnExaminar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                leeCertificado(evt);
            }
        });

        lblErrorCER.setText("lblErrorCER");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Label fixed at 126 px and field at 426 px, with the button after the field and the error
        // label below both.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 426, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(btnExaminar)
                        )
                        .addComponent(lblErrorCER)
                    )
                    .addGap(79, 79, 79)) 
              );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(29, 29, 29)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(btnExaminar)
					.addGroup(layout.createSequentialGroup()
						.addGap(1, 1, 1)
						.addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					)
				)
				.addGap(3, 3, 3)
				.addComponent(lblErrorCER)
			)
			.addGroup(layout.createSequentialGroup()
				.addGap(22, 22, 22)
				.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
			)
			)
			.addContainerGap(194, Short.MAX_VALUE)
	)
);

        jLabel1.getAccessibleContext().setAccessibleName("jlblCargaCert");
        jTextField1.getAccessibleContext().setAccessibleName("jtxtRutaCert");
        btnExaminar.getAccessibleContext().setAccessibleName("jbtnExaminar");
    }

    public void setPathCertificate(){
        // Shows the working folder rather than the certificate path.
        jTextField1.setText(SolcediV2.getInstance().getPathTrabajo());
    }
    
    private void leeCertificado(java.awt.event.ActionEvent evt) {
        try{
            byte[] buff = null;
            FileNameExtensionFilter filter = null;            
            JFileChooser fch = new JFileChooser();
            filter = new FileNameExtensionFilter("Archivos de Certificado Digital", "cer","crt");
            fch.setDialogTitle("Seleccione un archivo de Certificado Digital");
            
            fch.setAcceptAllFileFilterUsed(false);
            fch.setFileFilter(filter);            
            // A null or empty working path falls back to the user's home folder, so the chooser
            // always opens in an existing-looking directory.
            if(SolcediV2.getInstance().getPathTrabajo()==null)
                SolcediV2.getInstance().setPathTrabajo(System.getProperty("user.home"));
            else if (SolcediV2.getInstance().getPathTrabajo().length()==0)
                    SolcediV2.getInstance().setPathTrabajo(System.getProperty("user.home"));
            fch.setCurrentDirectory(new File(SolcediV2.getInstance().getPathTrabajo()));            
            int ret = fch.showDialog(SolcediV2.ventanaPrincipal, "Abrir");
            if (ret == JFileChooser.APPROVE_OPTION) {                
                File fp=fch.getSelectedFile();
                dirIni = fp.getPath();
                // Keeps the parent folder for the next chooser: "/home/u/fiel.cer" becomes
                // "/home/u"; a file at the root, "/fiel.cer", gives "", which the check above
                // later replaces with user.home.
                dirIni = dirIni.substring(0, dirIni.lastIndexOf(File.separator));
                FileInputStream fis = new FileInputStream(fch.getSelectedFile());
                // The whole file is read into one buffer sized from the stream before it becomes
                // the shared raw certificate.
                buff = new byte[fis.available()];
                fis.read(buff);
                fis.close();
                SolcediV2.rawCert = buff;
                jTextField1.setText(fp.getPath());
                SolcediV2.getInstance().setPathTrabajo(dirIni);
                // The changed flag is set as soon as a file is loaded, before and regardless of
                // the validation result.
                setIsCambiado(true);
            }else if(ret == JFileChooser.CANCEL_OPTION){
                    // Cancelling discards any previously loaded certificate, clears the error
                    // display and disables the next step.
                    jTextField1.setText("");
                    SolcediV2.rawCert=null;
                    lblErrorCER.setVisible(false);  
                    jTextField1.setBorder(BorderFactory.createLineBorder(Color.gray));                      
                    SolcediV2.habilitaSiguiente(false);
                    return;
            }//1ro verificamos validez en cert
            int valCert = validaCert();
            if(valCert == EXITO){                
                super.setIsCambiado(true);                
                JButton button=null;
                SolcediV2.contribuyente.setNombreORazonSocial(datosCert.getNombreTitular());
                SolcediV2.contribuyente.setRFC(datosCert.getRfcTitular());
                SolcediV2.contribuyente.setRFCRL(datosCert.getRfcRl());
                SolcediV2.contribuyente.setCurp(datosCert.getCurp());
                SolcediV2.contribuyente.setCurpRL(datosCert.getCurpRL());
                // Every component of the button bar is cast to JButton and asked for its name; a
                // non-button component or a null name throws, which the outer catch turns into the
                // file error dialog.
                for(int i=0; i<SolcediV2.botonera.getComponentCount(); i++){
                    button = (JButton)SolcediV2.botonera.getComponent(i);
                    // Only the Siguiente button is recoloured and enabled, and the success border
                    // and hidden error label are applied in that same branch.
                    if(button.getName().equalsIgnoreCase("Siguiente")){                        
                        button.setBackground(Color.decode(SolcediV2.getInstance().
                                getLookAndFeelProperties().getProperty("SAT_GREN")));
                        button.setForeground(Color.decode(SolcediV2.getInstance().
                                getLookAndFeelProperties().getProperty("TITLE_BLACK")));
                        button.setEnabled(true);
                        lblErrorCER.setVisible(false);  
                        jTextField1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().
                                getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
                    }
                }                
            }else{
                // se muestra el mensaje de error correspondiente
                if(valCert == ERR_TIPO){
                    jTextField1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().
                                getLookAndFeelProperties().getProperty("ERR_RED")), 
                                                                    2));
                    lblErrorCER.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_M08"));
                    lblErrorCER.setForeground(Color.decode(SolcediV2.getInstance().
                                getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblErrorCER.setVisible(true);
                }else if(valCert == ERR_VIGENCIA){
                        jTextField1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().
                                getLookAndFeelProperties().getProperty("ERR_RED")), 
                                                                        2));
                        lblErrorCER.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_M01"));
                        lblErrorCER.setForeground(Color.decode(SolcediV2.getInstance().
                                    getLookAndFeelProperties().getProperty("ERR_RED")));
                        lblErrorCER.setVisible(true);
                    }                
                // A parse failure hides the inline label, drops the loaded bytes so nothing later
                // uses them, and reports the problem in a dialog instead.
                if(valCert == ERR_EXCEPCION){
                    jTextField1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().
                                getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    lblErrorCER.setVisible(false);
                    SolcediV2.rawCert=null;
                    new DialogoMensaje("", SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_archivo"), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
                }
                //Inhabilitar siguiente
                btnExaminar.requestFocusInWindow();
                SolcediV2.habilitaSiguiente(false);
            }            
        } catch(Exception ex) {
            new DialogoMensaje("", SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_archivo"), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();            
            jTextField1.setText("");  
            SolcediV2.rawCert=null;
            SolcediV2.habilitaSiguiente(false);    
        }
    }
    
    private void colocaFoco(java.awt.event.HierarchyEvent evt) {
        // Called from the resize listener so the select button keeps focus after layout changes.
        btnExaminar.requestFocusInWindow();              
    }

    private void jTextField1ActionPerformed(java.awt.event.ActionEvent evt) {
        
    }
}
