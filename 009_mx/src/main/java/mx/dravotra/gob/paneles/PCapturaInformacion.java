package mx.dravotra.gob.paneles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.Sucursal;
import mx.dravotra.gob.listeners.CIKeyListener;
import mx.dravotra.gob.utilerias.CIDocument;
import mx.dravotra.gob.utilerias.PressEnter;

/**
 * CSD step 2: the branches (sucursales) that get a seal certificate, each with the password of
 * its private key. Typing fills SolcediV2's current branch through CIDocument; "Agregar" pushes it
 * into the taxpayer's list; a right click on the list renames or deletes a branch.
 */
public class PCapturaInformacion extends JPGenerico {

    public JPasswordField pwfContrasenia;
    public JPasswordField pwfConfirma;
    private JTextField txtSucursal;
    private JTextField txtRfc;
    private JTextField semaforo;
    private JButton btnAgregar;
    private JLabel lblError;
    private DefaultListModel<String> modelo = new DefaultListModel<String>();
    private JList<String> lstSucursales = new JList<String>(modelo);

    public PCapturaInformacion() {
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(750, 300));
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(null, "Captura de Sucursales o Unidades",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11), Color.BLACK));

        txtRfc = new JTextField(13);
        txtRfc.setEditable(false);
        txtSucursal = campo(new JTextField(20), "tfSucursal", Sucursal.NOMBRE, 64);
        pwfContrasenia = (JPasswordField) campo(new JPasswordField(20), "tfContrasenia", Sucursal.CONTRASENIA, 256);
        pwfConfirma = (JPasswordField) campo(new JPasswordField(20), "tfConfirma", Sucursal.CONF_CONTRASENIA, 256);
        semaforo = new JTextField(3);
        semaforo.setEditable(false);
        semaforo.setFocusable(false);
        btnAgregar = new JButton("Agregar");
        btnAgregar.setName("Agregar");
        btnAgregar.setEnabled(false);
        btnAgregar.addKeyListener(new PressEnter());
        btnAgregar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                agrega();
            }
        });
        CIKeyListener kl = new CIKeyListener(btnAgregar, semaforo);
        txtSucursal.addKeyListener(kl);
        pwfContrasenia.addKeyListener(kl);
        pwfConfirma.addKeyListener(kl);
        lblError = new JLabel(" ");

        JPanel captura = new JPanel(new GridBagLayout());
        captura.setOpaque(false);
        Object[][] filas = {{"RFC", txtRfc}, {"Nombre de la sucursal o unidad", txtSucursal},
            {"Contrase\u00f1a de la clave privada", pwfContrasenia}, {"Confirmaci\u00f3n de la contrase\u00f1a", pwfConfirma}};
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < filas.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            captura.add(new JLabel((String) filas[i][0]), c);
            c.gridx = 1;
            captura.add((Component) filas[i][1], c);
        }
        c.gridx = 2;
        c.gridy = 2;
        captura.add(semaforo, c);
        c.gridy = 3;
        captura.add(btnAgregar, c);
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 3;
        captura.add(lblError, c);
        add(captura, BorderLayout.WEST);

        lstSucursales.setName("lstSucursales");
        lstSucursales.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int i = lstSucursales.locationToIndex(e.getPoint());
                if (e.isPopupTrigger() && i >= 0) {
                    lstSucursales.setSelectedIndex(i);
                    menu(i).show(lstSucursales, e.getX(), e.getY());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                mouseReleased(e);
            }
        });
        JScrollPane sp = new JScrollPane(lstSucursales);
        sp.setPreferredSize(new Dimension(230, 200));
        sp.setBorder(BorderFactory.createTitledBorder("Solicitudes"));
        add(sp, BorderLayout.EAST);
    }

    private JTextField campo(JTextField t, String nombre, int dato, int max) {
        t.setName(nombre);
        t.setDocument(new CIDocument(dato, max));
        t.setBorder(BorderFactory.createLineBorder(Color.gray));
        return t;
    }

    private Color color(String llave) {
        return Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty(llave));
    }

    private void error(String llave) {
        lblError.setForeground(color("ERR_RED"));
        lblError.setText(SolcediV2.getInstance().getERRProperties().getProperty(llave));
    }

    /** Shows the taxpayer and the branches stored so far, with empty capture fields. */
    public void setDatos() {
        txtRfc.setText(SolcediV2.contribuyente.getRFC());
        limpiaCampos();
        SolcediV2.getInstance().setSucursalActual(new Sucursal());
        modelo.clear();
        for (Sucursal s : Contribuyente.sucursales) {
            modelo.addElement(s.nombre);
        }
    }

    /** Enables the bar's Siguiente once at least one branch is stored. */
    public void asignaEventoBotonera() {
        SolcediV2.habilitaSiguiente(!Contribuyente.sucursales.isEmpty());
    }

    /** True while the fields hold a branch that has not been added yet. */
    public boolean getAgregando() {
        return txtSucursal.getDocument().getLength() > 0 || pwfContrasenia.getDocument().getLength() > 0
                || pwfConfirma.getDocument().getLength() > 0;
    }

    private void limpiaCampos() {
        txtSucursal.setText("");
        pwfContrasenia.setText("");
        pwfConfirma.setText("");
        semaforo.setBackground(Color.WHITE);
        pwfContrasenia.setBorder(BorderFactory.createLineBorder(Color.gray));
        pwfConfirma.setBorder(BorderFactory.createLineBorder(Color.gray));
        btnAgregar.setEnabled(false);
        lblError.setText(" ");
    }

    private void agrega() {
        SolcediV2 solcedi = SolcediV2.getInstance();
        Sucursal actual = solcedi.getSucursalActual();
        if (!actual.isValidNombre()) {
            error("ERR_M03");
            return;
        }
        if (!actual.isValidContrasenias()) {
            error("ERR_M04");
            return;
        }
        solcedi.setError(0);
        solcedi.pushSucursalActual();
        if (solcedi.getError() == 7) {
            solcedi.setError(0);
            error("ERR_M02");
            txtSucursal.requestFocusInWindow();
            return;
        }
        modelo.addElement(actual.nombre);
        limpiaCampos();
        setIsCambiado(true);
        SolcediV2.habilitaSiguiente(true);
        txtSucursal.requestFocusInWindow();
    }

    private JPopupMenu menu(final int indice) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem renombra = new JMenuItem("Cambiar nombre");
        renombra.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                renombra(indice);
            }
        });
        JMenuItem elimina = new JMenuItem("Eliminar");
        elimina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                elimina(indice);
            }
        });
        menu.add(renombra);
        menu.add(elimina);
        return menu;
    }

    private void renombra(int indice) {
        Sucursal anterior = Contribuyente.sucursales.get(indice);
        String nombre = JOptionPane.showInputDialog(this, "Nuevo nombre de la sucursal", anterior.nombre);
        if (nombre == null || nombre.equals(anterior.nombre)) {
            return;
        }
        Sucursal nueva = new Sucursal(nombre, anterior.contrasenia, anterior.pathElementos);
        nueva.setConfirmacion(anterior.conf_contrasenia);
        nueva.id = nombre;
        if (!nueva.isValidNombre()) {
            error("ERR_M03");
            return;
        }
        for (Sucursal s : Contribuyente.sucursales) {
            if (s.nombre.equals(nombre)) {
                error("ERR_M02");
                return;
            }
        }
        SolcediV2 solcedi = SolcediV2.getInstance();
        Sucursal enCaptura = solcedi.getSucursalActual();
        solcedi.setSucursalActual(nueva);
        solcedi.modSucursalActual(anterior);
        solcedi.setSucursalActual(enCaptura);
        modelo.set(indice, nombre);
        setIsCambiado(true);
    }

    private void elimina(int indice) {
        int res = new DialogoMensaje("", "\u00bfDesea eliminar la solicitud de la sucursal " + modelo.get(indice) + "?", DialogoMensaje.TIPO_INFORMACION, 2).setJOptionPane();
        if (res != JOptionPane.YES_OPTION) {
            return;
        }
        Contribuyente.sucursales.remove(indice);
        modelo.remove(indice);
        SolcediV2.habilitaSiguiente(!Contribuyente.sucursales.isEmpty());
    }
}
