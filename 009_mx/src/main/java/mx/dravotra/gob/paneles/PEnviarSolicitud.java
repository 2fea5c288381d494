package mx.dravotra.gob.paneles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

/** Last CSD step: where the signed request package (.sdg) was written and what to do with it. */
public class PEnviarSolicitud extends JPGenerico {

    private JLabel lblResultado = new JLabel();

    public PEnviarSolicitud() {
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(750, 300));
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(null, "Solicitud generada", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11), Color.BLACK));
        lblResultado.setName("lblResultado");
        lblResultado.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        add(lblResultado, BorderLayout.NORTH);
    }

    public void setDatos(String rutaSdg) {
        File sdg = new File(rutaSdg);
        lblResultado.setText("<html>Su solicitud de Certificados de Sello Digital se gener\u00f3 correctamente.<br><br>"
                + "Archivo de solicitud (.sdg): <b>" + sdg.getName() + "</b><br>"
                + "Las claves privadas (.key) de cada sucursal quedaron en la carpeta:<br><b>" + sdg.getParent() + "</b><br><br>"
                + "Env\u00ede el archivo .sdg a la autoridad para obtener sus certificados. "
                + "Conserve sus claves privadas y sus contrase\u00f1as.</html>");
    }
}
