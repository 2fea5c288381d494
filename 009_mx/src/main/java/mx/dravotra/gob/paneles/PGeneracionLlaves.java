/*
 * Collects a buffer of bytes from mouse movement over a full-screen modal dialog. It then uses
 * that buffer to produce, for each branch of the current taxpayer, a password-protected private
 * key and a request file, and finally tells the application to move on. The first ancestorMoved
 * event calls generaAleatorios, which builds the dialog with setDialogNum and blocks while it is
 * shown; the mouse listener fills the aleatorios array and hides the dialog once the array is
 * full. Then generaRequerimientos walks the branches, calling generaParLlaves for each before
 * building that branch's request from the shared ret object. Results are stored on each Sucursal,
 * and a failure resets generado so the sequence can run again.
 */
package mx.dravotra.gob.paneles;


import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import mx.gob.dravotra.sgi.CDatosContrib;
import mx.gob.dravotra.sgi.CGeneracionLlave;
import mx.gob.dravotra.sgi.CLlavePrivada;
import mx.gob.dravotra.sgi.CRequerimientoSello;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.Sucursal;
import mx.dravotra.gob.utilerias.UtilHora;
import mx.dravotra.gob.utilerias.Validacion;

public class PGeneracionLlaves extends JPGenerico {
    /**
     * Byte buffer filled by the mouse listener. It is allocated anew, with TAM_LLAVE entries, at
     * the start of each run in generaAleatorios, and the same array is passed to generaLlave for
     * every branch.
     */
    private byte[] aleatorios;
    /**
     * Read once per instance from the "tam_llave_sellos" property. If that property is absent or
     * not an integer, parseInt throws and the panel cannot be constructed.
     */
    private final int TAM_LLAVE = Integer.parseInt(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("tam_llave_sellos"));
    /**
     * Next free slot in aleatorios, and the current progress value. It is reset to 0 before each
     * run.
     */
    private int iRandom = 0;
    /**
     * Set before any work starts, so that further ancestorMoved events cannot restart collection,
     * including those delivered while the modal dialog is open. It is cleared only when generation
     * fails.
     */
    private boolean generado = false;
    private JProgressBar prog;
    /**
     * Created only in the no-translucency, 1.6-version branch of setDialogNum, so the mouse
     * listener must null-check it.
     */
    private JProgressBar prgB;
    private JDialog dialog;
    /**
     * Shared key-generation state. generaRequerimiento reads it right after generaParLlaves
     * refreshed it for the same branch, so the two calls must stay paired inside the loop.
     */
    CGeneracionLlave ret = new CGeneracionLlave();
    /** Creates new form PGeneracionLlaves */
    public PGeneracionLlaves() 
    {
        initComponents();
        // Matches the 750x300 preferred size set in initComponents.
        setSize(750, 300);
        pbAleatorios.setStringPainted(true);
        pbAleatorios.setBorderPainted(true);
    }
    // <editor-fold defaultstate="collapsed" desc="METODO QUE NOS INICIA EL DIALOGO DE GENERACION ALEATORIA. ">
    private void setDialogNum()
    {
        Toolkit tk = Toolkit.getDefaultToolkit();
        // The dialog is sized to the whole screen so that mouse moves anywhere on it reach the
        // listener added below.
        int s_X = (int)tk.getScreenSize().getWidth();
        int s_Y = (int)tk.getScreenSize().getHeight();
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        p.setOpaque(false);
        p.setPreferredSize(new Dimension(s_Y,s_X));
        dialog = new JDialog();
        dialog.setTitle("N\u00fameros aleatorios");
        dialog.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        dialog.setUndecorated(true);  // Nos quitamos los bordes de "window"
        // setModal(true) resets the modality type to the dialog default, and either way
        // setVisible(true) blocks the caller until the dialog is hidden.
        dialog.setModal(true);
        dialog.pack();
        dialog.setSize(s_X, s_Y);
        // <editor-fold defaultstate="collapsed" desc="Ajuste de transparencia del dialogo segun el soporte del JRE">
        // Java 1.7 and later (not only "1.7") get the transparent background, where per-pixel
        // translucency allows it, when opacity is unsupported; setOpacity would throw there.
        if(!java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT) && !(System.getProperty("java.version").contains("1.6") ) )
        {
            if(java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT))
            {
                // A fully transparent background colour shows the screen through the dialog while
                // still receiving mouse events.
                dialog.setBackground(new Color(0,0,0,0));
            }
        }else if(!java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT) && (System.getProperty("java.version").contains("1.6") ) )
        {
            // Only in this branch does the dialog show its own text and progress bar, because the
            // background is made transparent instead of dimmed.
            prgB = new JProgressBar(0,TAM_LLAVE);
            prgB.setMaximumSize(new Dimension(1000, 25) );
            prgB.setStringPainted(true);
            prgB.setBorderPainted(true);
            GridBagConstraints c = new GridBagConstraints();
            JLabel jl = new JLabel("<html>Es muy impotante que MUEVA EL RAT\u00d3N (o mouse) en distintas direcciones hasta que la barra <br>de avance se haya completado y se muestre la siguiente pantalla del proceso.</html>" );
            c.fill = GridBagConstraints.NORTH;
            c.gridx = 0;
            c.gridy = 0;
            p.add(jl,c); // Agregando el texto al dialogo. 
            c.fill = GridBagConstraints.HORIZONTAL; // Es horizontal para que llene el espacio.
            c.gridx = 0;
            c.gridy = 3;
            p.add(prgB,c);
            dialog.setBackground(new Color(0, 0, 0, 0));
        }else
        {
            // At 0.1 the dialog is barely visible over the screen but still captures mouse motion.
            dialog.setOpacity(0.1f); // 1.0f es equivlaente a podacidad al 100%
        }
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="//Se capturara la posición del raton para poder generar números aleatorios.">
        dialog.add(p);
        dialog.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override public void mouseMoved(MouseEvent evt)
            {
                double valor = 0;
                if(iRandom < TAM_LLAVE)
                {
                    // valor always starts at 0, so the byte is the low 8 bits of x*1000+y. For
                    // example, x=12 and y=34 gives 12034.0; the cast yields int 12034, and 12034
                    // mod 256 = 2.
                    valor = evt.getX() * 1000.0 + evt.getY() + valor; 
                    aleatorios[iRandom] = (byte)(valor);
                    if(prgB != null)
                    {
                        // The bar is set to the index before incrementing, so it shows TAM_LLAVE-1
                        // when the buffer is full.
                        prgB.setValue(iRandom); 
                    }
                    pbAleatorios.setValue(iRandom);
                    iRandom++;
                }
                else
                {
                    // Hiding is done on the first move after the last slot is filled. It ends the
                    // blocking setVisible(true) in generaAleatorios.
                    dialog.setVisible(false); // Cuando iRandom alcance TAM_LLAVE, entonces se cierra el dialogo. 
                }
            }
        });
        // </editor-fold>
    }
    // </editor-fold>
    private void generaParLlaves(String password,Sucursal suc) 
    {
        try {
            // Runs once per branch, so generating N branches adds N*750 ms.
            Thread.sleep(750); // Pausa breve antes de generar la llave
            // This timestamp is later formatted twice into the branch's request file name.
            suc.dt = new Date();
            // generando el par llaves para la sucursal     
            ret.generaLlave(aleatorios);
            CLlavePrivada pk8 = new CLlavePrivada(CLlavePrivada.TDES);
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            // Writes the private key, protected by the branch password with the TDES type, into
            // the memory buffer rather than to a file. The bytes are then kept on the Sucursal.
            pk8.genLlavePrivada(ret,password,fos);
            suc.llave=fos.toByteArray(); // Obteniendo la llave de la sucursal.
        } catch (Exception ex) {
            Logger.getLogger(PGeneracionLlaves.class.getName()).log(Level.SEVERE, null, ex);
            // Wrapping in RuntimeException lets generaAleatorios catch the failure and re-enable
            // the sequence.
            throw new RuntimeException(ex);
        }
       

    }
    private void generaRequerimientos() 
    {
        try {
            String rfc_sujeto = SolcediV2.contribuyente.getRFC();
            String curp_sujeto = null;
            ByteArrayOutputStream fos = null;
            Sucursal dummy = null;
            String rfc_rfcrl = null;
            String rl = SolcediV2.contribuyente.getRFCRL();
            // With a non-empty representative RFC, both the RFC and CURP fields combine two values
            // with " / ". For example, RFC "A" and representative "B" give "A / B".
            if (rl != null && rl.length() > 0) 
            {
                rfc_rfcrl = SolcediV2.contribuyente.getRFC() + " / " + rl;
                System.out.print("X1 = " + rfc_rfcrl);
                // A 12-character RFC produces a CURP string with nothing before the separator,
                // that is, " / " plus the representative's CURP.
                if (rfc_sujeto.length() == 12) {
                    curp_sujeto = " / " + SolcediV2.contribuyente.getCurpRL();
                    System.out.print("X1 = " + curp_sujeto);
                } else {
                    curp_sujeto = SolcediV2.contribuyente.getCurp() + " / " + SolcediV2.contribuyente.getCurpRL();
                    System.out.print("X2 = " + curp_sujeto);
                }
            } else {
                rfc_rfcrl = SolcediV2.contribuyente.getRFC();
                System.out.print("rfc RL = " + rfc_rfcrl);
                curp_sujeto = SolcediV2.contribuyente.getCurp();
                System.out.print("Curp = " + curp_sujeto);
            }
            // One CDatosContrib is reused for all branches, and only the organizational unit
            // changes per iteration.
            CDatosContrib c = new CDatosContrib();
            c.setRfc(rfc_rfcrl);
            c.setNombre(SolcediV2.contribuyente.getNombreORazonSocial()); // Obteniendo el Nombre y el Apellido para generar los requerimientos        
            c.setPassRev(rfc_rfcrl); // la contraseña de revocacion sera el rfc.
            c.setCurp(curp_sujeto);
            Vector<Sucursal> sucursales;
            sucursales = SolcediV2.contribuyente.getSucursales();
            // With no branches the loop does nothing, yet generaAleatorios still signals the next
            // step.
            for (int i = 0; i < sucursales.size(); i++) {
                CRequerimientoSello req = new CRequerimientoSello();
                dummy = sucursales.get(i);
                c.setUnidadOrganizacional(dummy.nombre);
                generaParLlaves(dummy.contrasenia, dummy);//Generamos Par de Claves por cada sucursal
                String nom = Validacion.reemplazaCharsPath(dummy.nombre); // Eliminando caracteres no permitidos en rutas
                nom = nom.replace(" ", "_");
                // For example, a branch named "Norte Uno" becomes "CSD_Norte_Uno_" plus RFC plus
                // the two formatted parts of its dt plus "s.req", assuming reemplazaCharsPath
                // leaves those characters unchanged.
                String pth = "CSD_" + nom + "_" + SolcediV2.contribuyente.getRFC() + "_" + UtilHora.getFechaHora(0, dummy.dt) + "_" + UtilHora.getFechaHora(1, dummy.dt) + "s.req";
                dummy.id = pth;
                fos = new ByteArrayOutputStream();
                // Uses ret as left by this branch's generaParLlaves call, so the request matches
                // the key just stored.
                req.generaRequerimiento(ret,c, fos);
                dummy.req = fos.toByteArray(); // Se obtiene el requerimiento para la sucursal
            }
        } catch (Exception ccex) {
            Logger.getLogger(PGeneracionLlaves.class.getName()).log(Level.SEVERE, null, ccex);
            throw new RuntimeException(ccex);
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="initComponents">            
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        // This bar's maximum comes from the "tam_llave" property, not "tam_llave_sellos" as
        // TAM_LLAVE does, so it reaches the end only if both values agree.
        pbAleatorios = new javax.swing.JProgressBar(0, Integer.parseInt(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("tam_llave")));

        setBackground(new java.awt.Color(255, 255, 255));
        setPreferredSize(new java.awt.Dimension(750, 300));
        // The collection and generation sequence starts when an ancestor of this panel moves, and
        // runs once per panel unless it fails.
        addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsListener() {
            public void ancestorMoved(java.awt.event.HierarchyEvent evt) {
                generaAleatorios(evt);
            }
            public void ancestorResized(java.awt.event.HierarchyEvent evt) {
            }
        });

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Proceso de Generaci\u00f3n de Claves", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11), new java.awt.Color(0, 0, 0)));


        jLabel1.setText("<html>Es importante que MUEVA EL RAT\u00d3N (o mouse) en distintas direcciones hasta que la barra de avance se haya completado y se muestre la siguiente pantalla del proceso.");
        jLabel1.setToolTipText("");

        pbAleatorios.setForeground(new java.awt.Color(88, 185, 86));

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pbAleatorios, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 645, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 73, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(26, 26, 26)
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(67, 67, 67)
                .addComponent(pbAleatorios, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(133, Short.MAX_VALUE))
        );

        // Sets an accessible name for the instruction label, which assistive tools and UI tests
        // can look up.
        jLabel1.getAccessibleContext().setAccessibleName("lblMueveRaton");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" defaultstate="collapsed" desc="private void generaAleatorios(HierarchyEvent evt) ">
    private void generaAleatorios(HierarchyEvent evt) //GEN-FIRST:event_formHierarchyBoundsChanged
    {
        if(generado)
        {
            // Returning here keeps repeated moves of the window from opening a second dialog or
            // regenerating keys.
            return;
        }
        generado = true;
        iRandom = 0;
        // A fresh buffer per run means a retry after failure never reuses bytes from the earlier
        // attempt.
        aleatorios = new byte[TAM_LLAVE];
        setDialogNum();
        // Blocks here until the mouse listener hides the dialog. dispose then releases its native
        // resources, since a new dialog is built on each run.
        dialog.setVisible(true);
        dialog.dispose();
        // Requests are generated on this same thread after the dialog closes, and the next step is
        // signalled only if generation succeeded.
        try {
            generaRequerimientos();
        } catch (RuntimeException ex) {
            // Clearing the flag lets the next ancestorMoved event start collection again from an
            // empty buffer.
            generado = false;
            return;
        }
        // Uses id 0 and the command "siguiente_firmar", which the application-wide listener
        // receives with this panel as source.
        ActionEvent ev = new ActionEvent(this, 0, "siguiente_firmar");
        SolcediV2.csdListener.actionPerformed(ev);
    }
    // </editor-fold>
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JProgressBar pbAleatorios;
    // End of variables declaration//GEN-END:variables
}
