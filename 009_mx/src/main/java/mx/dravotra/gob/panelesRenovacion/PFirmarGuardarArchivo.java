package mx.dravotra.gob.panelesRenovacion;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.utilerias.PressEnter;
import mx.dravotra.gob.utilerias.ScdInputVerifier;

/**
 * Renewal step 3: the private key (.key) of the current FIEL and its password, which sign the
 * renewal request. The chosen path and the password go to SolcediV2.sRutaLlavePriv and
 * SolcediV2.sPassLlavePriv, which RenovacionListener reads on "Firmar y Guardar".
 */
public class PFirmarGuardarArchivo extends JPGenerico {

    public JTextField jTextField3;
    public JPasswordField clavePrivada;
    public JLabel lblClaveFielArchivoError;
    public JLabel lblErrorClaveFielArchivo;
    private JTextField txtRfc;
    private JButton btnExaminar;

    public PFirmarGuardarArchivo() {
        setName("FirmarGuardarArchivo");
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(750, 300));
        setBorder(BorderFactory.createTitledBorder(null, "Firme su solicitud con su FIEL vigente",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11), Color.BLACK));
        setLayout(new GridBagLayout());
        txtRfc = new JTextField(13);
        txtRfc.setEditable(false);
        jTextField3 = new JTextField(30);
        jTextField3.setName("txtRutaLlave");
        jTextField3.setEditable(false);
        jTextField3.setBackground(Color.WHITE);
        btnExaminar = new JButton("Examinar...");
        btnExaminar.setName("btnExaminarLlave");
        btnExaminar.addKeyListener(new PressEnter());
        btnExaminar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                examinar();
            }
        });
        clavePrivada = new JPasswordField(30);
        clavePrivada.setName("pwfClavePrivada");
        clavePrivada.setInputVerifier(new ScdInputVerifier());
        clavePrivada.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                contrasenia();
            }
        });
        lblClaveFielArchivoError = new JLabel(" ");
        lblErrorClaveFielArchivo = new JLabel(" ");
        lblClaveFielArchivoError.setVisible(false);
        lblErrorClaveFielArchivo.setVisible(false);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 6, 4, 6);
        c.anchor = GridBagConstraints.WEST;
        agrega(new JLabel("RFC"), c, 0, 0);
        agrega(txtRfc, c, 1, 0);
        agrega(new JLabel("Clave privada de su FIEL vigente (*.key)"), c, 0, 1);
        agrega(jTextField3, c, 1, 1);
        agrega(btnExaminar, c, 2, 1);
        agrega(lblClaveFielArchivoError, c, 1, 2);
        agrega(new JLabel("Contrase\u00f1a de la clave privada"), c, 0, 3);
        agrega(clavePrivada, c, 1, 3);
        agrega(lblErrorClaveFielArchivo, c, 1, 4);
    }

    private void agrega(java.awt.Component comp, GridBagConstraints c, int x, int y) {
        c.gridx = x;
        c.gridy = y;
        add(comp, c);
    }

    public void setDatos(String rfc) {
        txtRfc.setText(rfc);
        jTextField3.setText(SolcediV2.sRutaLlavePriv == null ? "" : SolcediV2.sRutaLlavePriv);
        clavePrivada.setText("");
        SolcediV2.sPassLlavePriv = null;
        jTextField3.setBorder(BorderFactory.createLineBorder(Color.gray));
        clavePrivada.setBorder(BorderFactory.createLineBorder(Color.gray));
        lblClaveFielArchivoError.setVisible(false);
        lblErrorClaveFielArchivo.setVisible(false);
        btnExaminar.requestFocusInWindow();
    }

    public void setFoco() {
        clavePrivada.setText("");
        SolcediV2.sPassLlavePriv = null;
        clavePrivada.requestFocusInWindow();
    }

    private void examinar() {
        JFileChooser fch = new JFileChooser();
        fch.setDialogTitle("Seleccione un archivo de Llave Privada");
        fch.setAcceptAllFileFilterUsed(false);
        fch.setFileFilter(new FileNameExtensionFilter("Archivo de Llave Privada", "key"));
        fch.setCurrentDirectory(SolcediV2.fRutaCert != null ? SolcediV2.fRutaCert : new File(System.getProperty("user.home")));
        if (fch.showDialog(SolcediV2.ventanaPrincipal, "Abrir") != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File llave = fch.getSelectedFile();
        SolcediV2.sRutaLlavePriv = llave.getAbsolutePath();
        jTextField3.setText(SolcediV2.sRutaLlavePriv);
        jTextField3.setBorder(BorderFactory.createLineBorder(Color.decode(
                SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
        lblClaveFielArchivoError.setVisible(false);
        setIsCambiado(true);
        contrasenia();
        clavePrivada.requestFocusInWindow();
    }

    /** Keeps the typed password and enables "Firmar y Guardar" once a key and a password are given. */
    private void contrasenia() {
        lblErrorClaveFielArchivo.setVisible(false);
        clavePrivada.setBorder(BorderFactory.createLineBorder(Color.gray));
        SolcediV2.sPassLlavePriv = clavePrivada.getPassword().length > 0 ? new String(clavePrivada.getPassword()) : null;
        SolcediV2.habilitaSiguiente(SolcediV2.sPassLlavePriv != null && SolcediV2.sRutaLlavePriv != null);
    }
}
