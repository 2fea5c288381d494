package mx.dravotra.gob.panelesRenovacion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.listeners.ReenvioRenovacionListener;
import mx.dravotra.gob.paneles.JPGenerico;

/**
 * Last renewal step: sends the renewal request (.ren) to the authority's reception service, whose
 * address is "url_renovacion" in solcediv2.properties, and shows its acknowledgement; or, when the
 * user sends later, tells where the file is.
 */
public class PEnviarArchivo extends JPGenerico {

    public JPanel imagenSuperior;
    private JLabel lblResultado = new JLabel();
    private String rfc, nombre, rutaRen;
    String respuesta;
    boolean aceptada;

    public PEnviarArchivo() {
        setName("EnviarArchivo");
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(750, 300));
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(null, "Env\u00edo de la solicitud de renovaci\u00f3n",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11), Color.BLACK));
        lblResultado.setName("lblResultado");
        lblResultado.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        add(lblResultado, BorderLayout.NORTH);
    }

    public void setImagenSuperior(JPanel imagenSuperior) {
        this.imagenSuperior = imagenSuperior;
    }

    public void setDatos(String rfc, String nombre, String rutaRen) {
        this.rfc = rfc;
        this.nombre = nombre;
        this.rutaRen = rutaRen;
    }

    /** Uploads the .ren; runs on the caller's (worker) thread and keeps the service's answer. */
    public void lanzaFunciones() {
        try {
            byte[] ren = Files.readAllBytes(new File(rutaRen).toPath());
            HttpURLConnection con = (HttpURLConnection) new URL(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("url_renovacion")).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("X-RFC", rfc);
            con.setRequestProperty("X-Archivo", new File(rutaRen).getName());
            con.setRequestProperty("X-Reenvio", String.valueOf(ReenvioRenovacionListener.reenvio == 5));
            try {
                OutputStream out = con.getOutputStream();
                try {
                    out.write(ren);
                } finally {
                    out.close();
                }
                aceptada = con.getResponseCode() == HttpURLConnection.HTTP_OK;
                InputStream in = aceptada ? con.getInputStream() : con.getErrorStream();
                try {
                    respuesta = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } finally {
                con.disconnect();
            }
        } catch (Exception ex) {
            aceptada = false;
            respuesta = "No fue posible enviar la solicitud: " + ex.getMessage();
        }
        ReenvioRenovacionListener.reenvio = 0;
    }

    public void presentarResultado() {
        final String texto = "<html><b>" + (aceptada ? "Su solicitud de renovaci\u00f3n fue recibida." : "Su solicitud de renovaci\u00f3n no fue recibida.")
                + "</b><br><br>Contribuyente: " + rfc + (nombre == null ? "" : " " + nombre)
                + "<br>Archivo: " + new File(rutaRen).getName() + "<br><br>"
                + respuesta.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                lblResultado.setText(texto);
                SolcediV2.refrescar();
            }
        });
    }

    /** The user sends later: the file stays where it was saved. */
    public void mostrarPanel2() {
        lblResultado.setText("<html>Su solicitud de renovaci\u00f3n qued\u00f3 guardada en:<br><b>" + rutaRen + "</b><br><br>"
                + "Cuando cuente con internet, env\u00edela con la opci\u00f3n \"Env\u00edo de solicitud de Renovaci\u00f3n de Firma Electr\u00f3nica\".</html>");
    }
}
