/*
 * Swing panel that shows the taxpayer's RFC and writes a private key, a request file and an
 * optional hints file into a new timestamped folder. RequerimientoFIEL builds the contributor data
 * from the shared contribuyente and stamps the date and hour. It then calls generacionLlaves,
 * which generates the key, asks for a directory, creates the folder through creaDirectorioFinal
 * and saves the key. Only if that succeeds does it write the request and call GuardaPistas. The
 * steps share state through static fields, so every instance sees the same values, and
 * setNumAleatorios must run before a request is made.
 */
package mx.dravotra.gob.panelesGenReqFIEL;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;

import mx.gob.dravotra.sgi.CDatosContrib;
import mx.gob.dravotra.sgi.CGeneracionLlave;
import mx.gob.dravotra.sgi.CLlavePrivada;
import mx.gob.dravotra.sgi.CRequerimientoFIEL;
import mx.gob.dravotra.sgi.CompCriptException;
import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.utilerias.UtilHora;

public class GuardaArchivos extends JPGenerico{

    /*-- Variables definition --*/
    private static String pista1;
    private static String pista2;
    /**
     * Hour and date are set once per request and reused in the folder, key, request and hints
     * names so all four match.
     */
    private static String hora;
    private static String fecha;
    /**
     * RFC used in file names: the part before any " / " of the combined value.
     */
    private static String elRFC;
    private static final int tamanioLlave = 1024;
    /**
     * Directory picked in the chooser; it is also saved as the application's work path.
     */
    private static String directorioSeleccionado;
    /**
     * Absolute path of the FIEL_ folder; it is assigned before mkdir, so it holds the path even
     * when creation fails.
     */
    private static String directorioFinal;
    /**
     * Random bytes passed to the key generator; null until setNumAleatorios is called.
     */
    private static byte[] numAleatorios;
    /**
     * Set true on chooser cancel and false after the key is saved; on other paths it keeps the
     * value of the previous request.
     */
    private static boolean cancelReqFiel;
    /**
     * True only after the folder exists and the private key was fully written.
     */
    private static boolean dirFinalCreado;
    /*----------------------------*/
    
    public void setRfc(){
        // The field starts disabled in initComponents; this fills it with the contributor's RFC,
        // colours border and text with the CORRECT_GREEN look-and-feel value and enables it.
        txtRfc.setText(SolcediV2.contribuyente.getRFC());
        txtRfc.setBorder(BorderFactory.createLineBorder(Color.decode(
                SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
        txtRfc.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")));
        txtRfc.setEnabled(true);
    }
    
    public void setNumAleatorios(byte[] numeros){
        // The field is static, so the bytes apply to every instance until replaced.
        this.numAleatorios = numeros;
    }
    
    public GuardaArchivos(){
        initComponents();
        this.setSize(750, 300);
    }
    
    /**
     * Values longer than 12 characters are taken as the combined "RFC / RFC" form and cut at the
     * first slash, e.g. "AAA010101AAA / BBB020202BB1" gives "AAA010101AAA". A longer value without
     * a slash comes back whole.
     */
    private static String elRFCParaNombre(String nombre) {
        if(nombre.length()>12){
            String[] split = nombre.split("/");
            return split[0].trim();
        }
        return nombre; 
    }
    
    /**
     * Needs directorioSeleccionado, elRFC, fecha and hora already set. The name joins fecha and
     * hora with no separator. mkdir returns false if the folder already exists or its parent is
     * missing, and either case yields false here.
     */
    private static boolean creaDirectorioFinal() {
        try {
            
            File f= new File(directorioSeleccionado + File.separator + "FIEL_" + elRFC + "_" + fecha + hora);
            directorioFinal = f.getAbsolutePath();
            if (!f.mkdir()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
   
    /**
     * Generates the key pair, asks for a directory, and writes the password-protected private key.
     * The key is returned even when the user cancels or the folder could not be made. Callers must
     * check cancelReqFiel and dirFinalCreado. If any exception escapes, it is shown, dirFinalCreado is
     * cleared and null is returned.
     */
    private static CGeneracionLlave generacionLlaves(String rfc, String password, int tamLlave,
            String ruta, String shora, boolean esFIEL) throws CompCriptException {
        // Declared outside the inner try so the catch can close the stream and delete a partly
        // written key.
        FileOutputStream llavePriv = null;
        
        
        try {
            CGeneracionLlave llave = new CGeneracionLlave();
            // The key is generated before any dialog, so a cancelled chooser still pays for
            // generation.
            llave.generaLlave(numAleatorios);
            CLlavePrivada llave_pkcs8 = new CLlavePrivada(CLlavePrivada.TDES);
            
            //Se prepara el selector de directorio de trabajo
            File directorioInicial;
            // The chooser opens in the last saved work path, or in the user's home when none is
            // stored.
            if(SolcediV2.getInstance().getPathTrabajo() != null){
                directorioInicial = new File(SolcediV2.getInstance().getPathTrabajo());
            }else{
                String user_home = System.getProperty("user.home");
                directorioInicial = new File(user_home);
            }
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(directorioInicial);
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            //Se muestra el selector de directorio de trabajo
            int seleccion = fileChooser.showDialog(fileChooser,"Guardar");

            //Si el usuario hizo click en guardar
            if (seleccion==JFileChooser.APPROVE_OPTION){
                String os = System.getProperty("os.name");
                File fp = fileChooser.getSelectedFile();
                //En Mac, si la seleccion no existe se toma su directorio padre
                if(os.contains("Mac")){
                    if(fp.exists()){
                        //El directorio seleccionado es el recibido
                        directorioSeleccionado = fp.getAbsolutePath();
                    }else{
                        //El directorio seleccionado es el padre
                        directorioSeleccionado = fp.getParent();
                    }
                }else{
                    //En cualquier otro sistema se usa la seleccion tal cual
                    directorioSeleccionado = fileChooser.getSelectedFile().getAbsolutePath();
                }
                
                //Guarda en memoria el directorio seleccionado para la proxima vez que se active el FileChooser
                File lastDir = fileChooser.getSelectedFile();
                String rtaLastDir = lastDir.getParent();
                // Saved before the folder is created, so the next chooser opens here even if
                // creation fails.
                SolcediV2.getInstance().setPathTrabajo(directorioSeleccionado);

                if (creaDirectorioFinal() != false) {            
                    try {            
                        // rfc and shora are the caller's elRFC and hora, so the key name matches
                        // the folder name.
                        llavePriv = new FileOutputStream(directorioFinal + File.separator + "Claveprivada_FIEL_" + rfc + 
                                "_" + fecha + "_" + shora + ".key");
                        llave_pkcs8.genLlavePrivada(llave, password, llavePriv);
                        // The stream is closed before the flags are set; if closing throws, the
                        // catch treats the key as not saved.
                        llavePriv.close();
                        cancelReqFiel = false;
                        dirFinalCreado = true;
                        
                    } catch (Exception e) {
                        // On failure the partial key file is closed and deleted, but the new
                        // folder is left in place.
                        dirFinalCreado = false;
                        if (llavePriv != null) {
                            try { llavePriv.close(); } catch (IOException ce) { }
                            new File(directorioFinal + File.separator + "Claveprivada_FIEL_" + rfc + 
                                    "_" + fecha + "_" + shora + ".key").delete();
                        }
                        // Manda mensaje de error
                        new DialogoMensaje("", 
                                SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_directorio"), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
                    }
                } else {
                        // Folder creation failed, so the request step in RequerimientoFIEL is
                        // skipped.
                        dirFinalCreado = false;
                        // Manda mensaje de error
                        new DialogoMensaje("", 
                                SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_directorio"), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
                    }
            }
            
            //Si el usuario oprimio el boton de cancelar
            if(seleccion==JFileChooser.CANCEL_OPTION){
                // Cancel is only recorded here; the caller reads it through the static flag.
                cancelReqFiel = true;
            }
            return llave;
        } catch (Exception ex) {
            // Any other exception clears the flag, so the caller returns false; the message shown
            // is the exception's own text.
            dirFinalCreado = false;
            new DialogoMensaje("", ex.getMessage(), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
        }
        return null;
    }
    
    /**
     * Returns false when the chooser was cancelled, the folder or key was not made, or key
     * generation failed. Returns true on success and also after a CompCriptException or
     * IOException has been shown.
     */
    public boolean RequerimientoFIEL() {
        try {
            CDatosContrib datos = new CDatosContrib();
            String rfc = SolcediV2.contribuyente.getRFC();
            String curp = null;
            String rfcRepLeg = null;
            if (SolcediV2.contribuyente.isCurp())
                curp = SolcediV2.contribuyente.getCurp();
            if (SolcediV2.contribuyente.isRL())
                rfcRepLeg = SolcediV2.contribuyente.getRFCRL();
            // For a legal entity the CURP becomes " / " and the RFC becomes "RFC / representative
            // RFC".
            if (SolcediV2.contribuyente.isPMoral()) {
                curp = " / ";
                rfc = rfc + " / " + rfcRepLeg;
            }
            // A person with a representative keeps the CURP followed by " / " and gets the same
            // combined RFC.
            if (SolcediV2.contribuyente.isPFisicaConRL()) {
                curp = curp + " / ";
                rfc = rfc + " / " + rfcRepLeg;
            }
            datos.setRfc(rfc);
            datos.setCurp(curp);
            datos.setCorreo(SolcediV2.contribuyente.getEmail());
            // The key password comes from the shared password-and-hints holder; no revocation
            // password is set.
            datos.setPassLlave(Contribuyente.contraseniaPistas.getContrasenia());
            datos.setPassRev(null);
            CGeneracionLlave generacionLlaves;
            FileOutputStream req = null;

            // One Date feeds both fecha and hora, so they describe the same instant.
            Date fh = new Date();
            this.fecha = UtilHora.getFechaHora(0, fh);
            this.hora = UtilHora.getFechaHora(1, fh);
            this.elRFC = elRFCParaNombre(datos.getRfc());
            // The returned key is used by generaRequerimiento only when the flags below show it
            // was saved.
            generacionLlaves = generacionLlaves(elRFC, datos.getPassLlave(), 1024, directorioSeleccionado, hora, true);
            // The request is written only when the chooser was not cancelled and the key was saved
            // in the new folder.
            if (!cancelReqFiel & dirFinalCreado) {
                CRequerimientoFIEL requerimiento = new CRequerimientoFIEL();
                req = new FileOutputStream(directorioFinal + File.separator  + "Requerimiento_FIEL_" + elRFC + "_" + fecha + "_" + hora + ".req");
                try {
                    requerimiento.generaRequerimiento(generacionLlaves, datos, req);
                } finally {
                    req.close();
                }
                this.pista1 = Contribuyente.contraseniaPistas.getPista1();
                // A hints file is written only when the first hint is non-empty.
                if (pista1 != null && !pista1.equals("")) {
                    GuardaPistas();
                }
                // The success message ends with the folder path.
                new DialogoMensaje("", SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M09") + directorioFinal, 
                        DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
            }
            else{
                return false;
            }
        } catch (CompCriptException e) {
            new DialogoMensaje("", e.getMensaje(), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
        } catch (IOException e) {
            new DialogoMensaje("", e.getMessage(), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
        }
        return true;
    }
    
    /**
     * Reuses directorioFinal, elRFC, fecha and hora, so it must run after the folder for the
     * current request exists. The second hint is added on a new line with the platform separator
     * only when it is non-empty.
     */
    public void GuardaPistas() throws FileNotFoundException {
        this.pista2 = Contribuyente.contraseniaPistas.getPista2();
        OutputStream archivoPistas = new FileOutputStream(directorioFinal + 
                File.separator + "Pistas_FIEL_" + elRFC + "_" + fecha + "_" + hora + ".txt");
        PrintWriter printwriter = new PrintWriter(archivoPistas);
        if (pista2==null || pista2.equals("")){
            printwriter.print("Pista1: " + pista1);
        }else{
            printwriter.print("Pista1: " + pista1 + System.getProperty("line.separator") + "Pista2: " + pista2);
        }
        // close flushes the PrintWriter; without it the text may never reach the file.
        printwriter.close();
    }
     
    /**
     * Builds the titled white panel with the RFC label and text field. The field stays disabled
     * until setRfc runs.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        txtRfc = new javax.swing.JTextField();

        setBackground(new java.awt.Color(255, 255, 255));
        setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Datos del contribuyente", 
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11), new java.awt.Color(0, 0, 0))); // NOI18N
        setPreferredSize(new java.awt.Dimension(750, 300));

        jLabel1.setText("RFC");

        txtRfc.setColumns(13);
        txtRfc.setEnabled(false);
        txtRfc.setName("txtRFC"); // NOI18N
        txtRfc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtRfcActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(36, 36, 36)
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtRfc, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(535, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtRfc, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(239, Short.MAX_VALUE))
        );
    }

    /**
     * The action listener on the RFC field calls this, and it does nothing.
     */
    private void txtRfcActionPerformed(java.awt.event.ActionEvent evt) {                                       
    }                     
    
    
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField txtRfc;
}
