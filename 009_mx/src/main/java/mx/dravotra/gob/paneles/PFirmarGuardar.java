/*
 * A Swing panel that shows the taxpayer's RFC and name and collects the private key file and its
 * password, then checks them against the certificate bytes held in SolcediV2.rawCert. All shared
 * state lives in static fields of SolcediV2: contribuyente feeds the read-only fields, the chooser
 * run through csdListener leaves the key bytes in rawKey, and keyListener copies the typed
 * password into pass. leeLlave screens the chosen bytes by their first byte and, for DER, by the
 * length of the first OID tag, and sets the working directory on success. validaciones and
 * verificaParidad parse key and certificate to confirm they match, and errors are shown by
 * recolouring borders and filling the two error labels.
 */
package mx.dravotra.gob.paneles;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.utilerias.ScdInputVerifier;

public class PFirmarGuardar extends JPGenerico {
    /**
     * verificaParidad fills llave and cert with the key and certificate it builds, and each call
     * replaces both, even when the match fails.
     */
    private SgiLlavePrivada llave = null;
    private SgiCertificado cert = null;
    private boolean datollave = false;
    private boolean habilitado = false;
    private JButton btnExaminar;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JPanel jPanel1;
    private JPanel jPanel2;
    public JLabel lblErrorContra;
    public JLabel lblFIELError;
    public JPasswordField pwfContrasenia;
    public JTextField txtPathKey;
    private JTextField txtRazon;
    private JTextField txtRfc;

    /**
     * Requires SolcediV2.contribuyente to be set. Every colour is a property string passed to
     * Color.decode, so a missing key throws NullPointerException and a malformed value throws
     * NumberFormatException.
     */
    public void setDatos(){
        txtRfc.setText(SolcediV2.contribuyente.getRFC());
        txtRazon.setText(SolcediV2.contribuyente.getNombreORazonSocial());
        txtRfc.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
        txtRfc.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")));
        txtRazon.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
        txtRazon.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")));
        btnExaminar.setBackground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("SAT_GREN")));
        btnExaminar.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("TITLE_BLACK")));  
         
        // inicializa el campo pathKey
        txtPathKey.setBorder(BorderFactory.createLineBorder(Color.gray)); 
        // Both error labels start hidden, so the panel opens with no error text even though
        // initComponents gave them placeholder strings.
        lblErrorContra.setVisible(false);
        lblFIELError.setVisible(false);
    }

    /**
     * With completos true the shared key bytes and the path are dropped as well, so a new file has
     * to be chosen. With false only the password text goes. SolcediV2.pass, set by keyListener, is
     * left as it was in both branches.
     */
    public void borraDatos(boolean completos){
        if(completos){
            SolcediV2.rawKey = null;
            pwfContrasenia.setText("");
            txtPathKey.setText("");
        }else{
            pwfContrasenia.setText("");
        }
    }
    /**
     * Creates new form PFirmarGuardar
     */
    public PFirmarGuardar() {
        // Must run first, since pwfContrasenia and every other component used below are created
        // inside initComponents.
        initComponents();
        setSize(750, 300);
        
        // keyListener is a field initializer, so it already exists when the constructor body runs.
        // It is added alongside the keyTyped adapter from initComponents, so both receive every
        // key event.
        pwfContrasenia.addKeyListener(keyListener);
        pwfContrasenia.setInputVerifier(new ScdInputVerifier());
        setIsCambiado(true);
        
    }
    
    

    
    /**
     * Builds a fresh certificate and key from SolcediV2.rawCert and rawKey and asks the
     * certificate whether it matches the key. validaciones makes the same check from the key's
     * side. Any exception, including a NullPointerException when either byte array is null or a
     * wrong password, is logged at SEVERE and turned into false.
     */
    public boolean verificaParidad(String password){
        
        try {
            cert = new SgiCertificado();
            llave = new SgiLlavePrivada();
            cert.inicia(1, new ByteArrayInputStream(SolcediV2.rawCert));
            // String.getBytes uses the platform default charset, the same conversion validaciones
            // applies, so both methods derive the same key bytes for a given password.
            llave.inicia(new ByteArrayInputStream(SolcediV2.rawKey), password.getBytes());
            return cert.correspondeciaConLlavePrivada(llave);
            
        } catch (Exception ex) {
            Logger.getLogger(PFirmarGuardar.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        txtRfc = new JTextField();
        txtRazon = new JTextField();
        jPanel2 = new JPanel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        txtPathKey = new JTextField();
        pwfContrasenia = new JPasswordField();
        btnExaminar = new JButton();
        lblFIELError = new JLabel();
        lblErrorContra = new JLabel();

        // Both sections and the panel itself get a white background so that the titled borders
        // stand out.
        setBackground(new Color(255, 255, 255));

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Datos del Contribuyente", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0)));
        jPanel1.setFocusable(false);

        jLabel1.setText("RFC");
        jLabel1.setFocusable(false);

        jLabel2.setText("<html>Nombre, denominación \no razón social:");
        jLabel2.setFocusable(false);

        // The RFC and name fields are read-only and unfocusable, so tabbing skips them and only
        // setDatos changes their text.
        txtRfc.setEditable(false);
        txtRfc.setBackground(new Color(255, 255, 255));
        txtRfc.setFocusable(false);
        txtRfc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtRfcActionPerformed(evt);
            }
        });

        txtRazon.setEditable(false);
        txtRazon.setBackground(new Color(255, 255, 255));
        txtRazon.setFocusable(false);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 214, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txtRfc, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtRazon, GroupLayout.PREFERRED_SIZE, 327, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(txtRfc, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addGap(11, 11, 11)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtRazon, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        txtRfc.getAccessibleContext().setAccessibleName("txtRFC");
        txtRazon.getAccessibleContext().setAccessibleName("txtRazon");

        jPanel2.setBackground(new Color(255, 255, 255));
        jPanel2.setBorder(BorderFactory.createTitledBorder(null, "Firma de la Solicitud", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0)));
        jPanel2.setFocusable(false);

        jLabel3.setText("<html>Para continuar con el proceso de generación de la Solicitud de Certificados de Sello Digital, se utilizará su firma electrónica vigente.</html>");
        jLabel3.setFocusable(false);

        jLabel4.setText("Proporcione los siguientes datos:");
        jLabel4.setFocusable(false);

        jLabel5.setText("<html>Ubicación de la clave privada del certificado de firma electrónica vigente (archivo .key)");
        jLabel5.setFocusable(false);

        jLabel6.setText("Contraseña de la clave privada");
        jLabel6.setFocusable(false);

        // The path field is read-only and unfocusable, so its text changes only through leeLlave
        // and borraDatos.
        txtPathKey.setEditable(false);
        txtPathKey.setBackground(new Color(255, 255, 255));
        txtPathKey.setFocusable(false);
        txtPathKey.setName("txtPathKey");

        // The tooltip mentions 8 to 256 characters. The only limit enforced in this class is the
        // upper one, in maxSize.
        pwfContrasenia.setToolTipText("Cadena de entre 8 y 256 caracteres");
        pwfContrasenia.setName("pwfContrasenia");
        pwfContrasenia.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pwfContraseniaActionPerformed(evt);
            }
        });
        // Leaving the password field always paints it green and hides both error labels, whatever
        // the field holds.
        pwfContrasenia.addFocusListener(new FocusAdapter(){
            public void focusLost(FocusEvent evt){
                pwfContraseniaFocusLost(evt);
            }
        });
        // Runs maxSize on each typed character, before the character reaches the document.
        pwfContrasenia.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                maxSize(evt);            }
        });

        btnExaminar.setText("Seleccionar Archivo");
        // leeLlave forwards this event unchanged to SolcediV2.csdListener, so this command string
        // is what that listener receives.
        btnExaminar.setActionCommand("examinarKey");
        btnExaminar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                leeLlave(evt);
            }
        });

        // Placeholder texts. setDatos hides these labels, and every error path sets real text
        // before showing them.
        lblFIELError.setText("lblFIELError");

        lblErrorContra.setText("lblErrorContra");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The path field and the password field are both 341 pixels wide and share a column with
        // the two error labels, so messages line up under the inputs.
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel6)
                            .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 18, Short.MAX_VALUE)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(txtPathKey, GroupLayout.PREFERRED_SIZE, 341, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnExaminar))
                            .addComponent(lblFIELError, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblErrorContra, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(pwfContrasenia, GroupLayout.PREFERRED_SIZE, 341, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The error label under the path sits between the file row and the password row, and the
        // password error gets a fixed 28 pixel height.
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(40, 40, 40)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(btnExaminar)
                            .addComponent(txtPathKey, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(jLabel4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblFIELError)
                .addGap(11, 11, 11)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel6)
                    .addComponent(pwfContrasenia, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblErrorContra, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(64, Short.MAX_VALUE))
        );

        jLabel3.getAccessibleContext().setAccessibleName("lblMensajeContinuacion");
        jLabel4.getAccessibleContext().setAccessibleName("lblSiguientesDatos");
        jLabel5.getAccessibleContext().setAccessibleName("lblPathKey");
        jLabel6.getAccessibleContext().setAccessibleName("lblContraseniaFiel");
        txtPathKey.getAccessibleContext().setAccessibleName("txtPathKey");
        pwfContrasenia.getAccessibleContext().setAccessibleName("pwfContraseniaFiel");
        btnExaminar.getAccessibleContext().setAccessibleName("btnExaminar");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Both sections stretch across the full width. Vertically the data section keeps its
        // preferred height and the signing section takes the remaining space.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.getAccessibleContext().setAccessibleName("PDatosCont");
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Checks are made in order: no key bytes gives ERR_M15 on the path, an unknown first byte
     * gives ERR_M05, and a key that does not match the certificate gives ERR_M06 on the password.
     * Only SgiCriptoException is caught here and reported as ERR_M07, and any other exception
     * reaches the caller. True is returned only when the key built with the typed password
     * corresponds to the certificate.
     */
    private boolean validaciones(){
        // Valida la llave privada y su contraseña contra el certificado.
         
        try{
		// Null means no file has been chosen yet, or leeLlave rejected the last one and cleared
		// the bytes.
		if(SolcediV2.rawKey == null){
                txtPathKey.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));            
                lblFIELError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_M15"));
                lblFIELError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblFIELError.setVisible(true);
                return false;
            }
            // verifica el tipo de archivo: 48 (0x30) es DER, 45 ('-') es .pem
            if( SolcediV2.rawKey[0] != 48 && SolcediV2.rawKey[0] != 45){
                txtPathKey.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));            
                lblFIELError.setText("<html>"+SolcediV2.getInstance().getERRProperties().getProperty("ERR_M05")+"</html>");
                lblFIELError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblFIELError.setVisible(true);
                // The path text is cleared, but unlike the rejections in leeLlave, rawKey keeps
                // the rejected bytes.
                txtPathKey.setText("");
                return false;
            }else{  
                SgiLlavePrivada key = new SgiLlavePrivada();
                // The password is read as a char array and turned into default-charset bytes, the
                // same encoding verificaParidad uses.
                key.inicia(new ByteArrayInputStream(SolcediV2.rawKey), (new String(pwfContrasenia.getPassword())).getBytes());                
                SgiCertificado  cer = new SgiCertificado();
                cer.inicia( 1, new ByteArrayInputStream(SolcediV2.rawCert));                
                if (key.correspondenciaConCertificado(cer)){                    
                    return true;
                }else{
                    pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));            
                    lblErrorContra.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_M06"));
                    lblErrorContra.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    lblErrorContra.setVisible(true); 
                    // setText fires no key events, so keyListener does not run here, and
                    // SolcediV2.pass and the next-step state keep their previous values until the
                    // user types again.
                    pwfContrasenia.setText("");
                    pwfContrasenia.requestFocus();
                    return false;                    
                }
            }
        }catch(SgiCriptoException sgiex){
            pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));            
            lblErrorContra.setText("<html>"+SolcediV2.getInstance().getERRProperties().getProperty("ERR_M07")+"</html>");
            lblErrorContra.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
            lblErrorContra.setVisible(true);  
            pwfContrasenia.setText("");
            pwfContrasenia.requestFocus();
            return false;            
        }
    }
    
    /**
     * requestFocusInWindow moves focus only if this window already has it, and it never brings the
     * window to the front.
     */
    public void setFocoInicial(){
        btnExaminar.requestFocusInWindow(); 
    }
    
    public void setFoco(){
        pwfContrasenia.requestFocusInWindow();
    }
    
    /**
     * Runs the shared chooser action through SolcediV2.csdListener first, then reads the path and
     * rawKey. Whatever that listener left in SolcediV2 is what gets checked. An accepted file sets
     * the working directory to the key's folder, and a rejected one clears the path text and
     * rawKey.
     */
    private void leeLlave(ActionEvent evt){
        try {
            SolcediV2.csdListener.actionPerformed(evt);
            txtPathKey.setText(SolcediV2.getInstance().getPathKey());

            File fp = new File(txtPathKey.getText());
            String dir = fp.getAbsolutePath();
            // Cuts the absolute path at its last separator to keep the folder. For example,
            // /home/u/fiel.key becomes /home/u.
            dir = dir.substring(0, dir.lastIndexOf(File.separator));

            // Null bytes, for example when no file was read, end the method with the path text set
            // and nothing else changed.
            if (SolcediV2.rawKey == null) {
                return;
            }
            
            if (SolcediV2.rawKey[0]== 0x30) {   //0x30 = 48, DER
                ByteArrayInputStream bins = new ByteArrayInputStream(SolcediV2.rawKey);

                // Focus moves to the password as soon as the DER branch is taken, before the OID
                // check, so it lands there even if the file is then rejected.
                pwfContrasenia.requestFocusInWindow();  
                // la primera etiqueta OID (0x06) debe tener longitud 9
                // The scan starts after the outer tag and its length bytes.
                int inicio = 2 + ((SolcediV2.rawKey[1] & 0x80) != 0 ? (SolcediV2.rawKey[1] & 0x7f) : 0);
                // Only the first 0x06 byte after the header decides the outcome. If none is found,
                // the loop ends and the method returns without changing borders, labels or the
                // working directory. As an example of the start index, rawKey[1] = 0x82 means a
                // long length form with two length bytes, so inicio = 2 + 2 = 4, while rawKey[1] =
                // 0x30 gives inicio = 2.
                for (int i = inicio; i < SolcediV2.rawKey.length; i++) {
                    if (SolcediV2.rawKey[i] == 0x06) {                   
                        // The byte after the tag is read as a signed length, and only the value 9
                        // passes.
                        int t = SolcediV2.rawKey[i + 1];
                        if (t !=  0x09){ 
                            txtPathKey.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));            
                            lblFIELError.setText("<html>"+SolcediV2.getInstance().getERRProperties().getProperty("ERR_M05")+"</html>");
                            lblFIELError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                            lblFIELError.setVisible(true);
                            txtPathKey.setText("");                          
                            // Nulling the bytes means a later validaciones call reports the
                            // missing-key message ERR_M15 rather than the format message.
                            SolcediV2.rawKey = null;
                            return;
                        }
                        SolcediV2.getInstance().setPathTrabajo(dir);
                        txtPathKey.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));            
                        lblFIELError.setVisible(false);
                        // A newly accepted key resets the password border and hides its error,
                        // since any earlier password check referred to the previous key.
                        pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.gray));
                        lblErrorContra.setVisible(false);
                        return;
                    }                      
                }
            }else if (SolcediV2.rawKey[0] == 0x2d){      //0x2d = 45, .pem        
                SolcediV2.getInstance().setPathTrabajo(dir);                
                return;
            }else {
                txtPathKey.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));            
                lblFIELError.setText("<html>"+SolcediV2.getInstance().getERRProperties().getProperty("ERR_M05")+"</html>");
                lblFIELError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                lblFIELError.setVisible(true);
                txtPathKey.setText("");  
                SolcediV2.rawKey = null;
                return;
            }  
        }catch(Exception ioex){
            // Every exception, including those from the chooser listener or the path handling, is
            // logged at SEVERE, and the UI is left as it stood when the exception occurred.
            Logger.getLogger(PFirmarGuardar.class.getName()).log(Level.SEVERE, null, ioex);
        }
    }
    
    
    /**
     * Runs on keyTyped, before the character is inserted, so the length read here is the length
     * before this key. The first character typed into an empty field therefore takes the grey
     * branch. At 255 characters the next one is accepted, and once the length reaches 256 every
     * further typed character is consumed and never inserted.
     */
    private void maxSize(KeyEvent evt){
        if(pwfContrasenia.getText().length() > 0){
            pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));            
            lblFIELError.setVisible(false);
            lblErrorContra.setVisible(false); 
            if(pwfContrasenia.getText().length() == 256){
                evt.consume();
            }
        } else{
            pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.gray));            
            lblFIELError.setVisible(false);
            lblErrorContra.setVisible(false);
        }
    }

/**
 * The green border is applied even when the field is empty, and it also hides an ERR_M06 or
 * ERR_M07 shown by validaciones.
 */
private void pwfContraseniaFocusLost(FocusEvent evt){
    pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
    lblFIELError.setVisible(false);
    lblErrorContra.setVisible(false); 
}



    private void txtRfcActionPerformed(ActionEvent evt) {
    }

    private void pwfContraseniaActionPerformed(ActionEvent evt) {
    }
    /**
     * keyReleased runs after the document has changed, so the length reflects the new content. A
     * non-empty field copies the password into SolcediV2.pass and enables the next step, while an
     * empty one only disables it. For example, typing "a" and then deleting it leaves pass set to
     * "a" with the next step disabled.
     */
    KeyListener keyListener = new KeyListener() {
        public void keyPressed(KeyEvent keyEvent) {

        }

        public void keyReleased(KeyEvent keyEvent) {
            if(pwfContrasenia.getPassword().length > 0){
                SolcediV2.pass = new String(pwfContrasenia.getPassword());
                SolcediV2.habilitaSiguiente(true);
            }else{
                SolcediV2.habilitaSiguiente(false);
            } 
        }

        public void keyTyped(KeyEvent keyEvent) {

        }
    };
}
