/*
 * Runs the resend step of a renewal. The ReenviarRenovacion panel holds an RFC and a file path,
 * and the siguiente_envia command installs a one-panel flow holding a PEnviarArchivo before
 * validating the RFC. If the user agrees, the file is sent on a background thread. Like the FIEL
 * wizard, it moves through the shared iterator SolcediV2.posicionPanel and keeps the shown panel
 * as child 2 of SolcediV2.contenido. siguiente and anterior swap that child and load the matching
 * button set, which botones passes to the button bar as a label-to-command Hashtable.
 */
package mx.dravotra.gob.listeners;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.panelesRenovacion.PEnviarArchivo;
import mx.dravotra.gob.panelesRenovacion.PReenviarRenovacion;

public class ReenvioRenovacionListener implements ISolcediListener {

    /**
     * Selectors for botones: 0 gives the single Terminar button and 1 gives the Cancelar and
     * Renovar pair.
     */
    private static final int EnviarArchivo = 0;
    private static final int ReenviarRenovacion = 1;
    /**
     * Set to 5 in guardaArchivos when the user agrees to send; being static, it stays set across
     * instances.
     */
    public static int reenvio;
    /**
     * Slot 0 is filled by flujoDelPanels and read by the terminar command, so terminar needs an
     * earlier siguiente_envia on the same instance.
     */
    private JPanel[] flujo = new JPanel[1];

    /**
     * Rewinding the shared iterator to the start means the worker's later siguiente(false) returns
     * the first panel of the new list.
     */
    private void flujoDelPanels() {
        flujo[0] = new PEnviarArchivo();
        SolcediV2.solcediPrincipal.setPanelesContenido(flujo);
        SolcediV2.posicionPanel = SolcediV2.paneles.listIterator(0);
        SolcediV2.refrescar();
    }

    /**
     * A read error is logged and gives null. A path with no resource gives a null URL, which
     * ImageIO.read rejects with an uncaught IllegalArgumentException.
     */
    public static BufferedImage setImage(String path) {
        BufferedImage img;
        URL url = SolcediV2.solcediPrincipal.getClass().getResource(path);
        try {
            img = ImageIO.read(url);
            return img;
        } catch (IOException ioex) {
            Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ioex);
            return null;
        }
    }

    /**
     * primero true skips one panel with an extra next() before the panel to show is taken. The
     * component name then picks the buttons, and a name other than the two known ones keeps the
     * current buttons.
     */
    public static void siguiente(boolean primero) {
        int x = SolcediV2.contenido.getComponentCount();
        System.out.println("int x " + x);
        if (x > 1) {
            SolcediV2.contenido.remove(2);
        }

        if (primero) {
            SolcediV2.posicionPanel.next();
        }

        // Se obtiene el siguiente panel a mostrar
        Component comp = (Component) SolcediV2.posicionPanel.next();

        System.out.println("Componente Reenvio de Renovacion = " + comp.getName());
        SolcediV2.contenido.add(comp, BorderLayout.CENTER);

        // Declaramos los hashtable para los botones 
        String name = comp.getName();
        if (name.compareTo("ReenviarRenovacion") == 0) {
            botones(ReenviarRenovacion);

        } else if (name.compareTo("EnviarArchivo") == 0) {
            botones(EnviarArchivo);
        }

        SolcediV2.refrescar();

    }

    /**
     * Resets the contribuyente's messages and banderaContra. With primero false, the first
     * previous() steps over the panel on screen, the next one returns the panel to show, and
     * next() puts the cursor back after it. For example, cursor 2 with panel 1 shown gives 1, then
     * 0, shows 0, and ends at cursor 1.
     */
    public static void anterior(boolean primero) {

        SolcediV2.contribuyente.limpiaMsg();
        SolcediV2.contribuyente.banderaContra = 0;

        int x = SolcediV2.contenido.getComponentCount() - 1;
        System.out.println("X: " + x);
        if (x >= 1) {
            SolcediV2.contenido.remove(2);
            System.out.println("X menos: " + SolcediV2.contenido.getComponentCount());
        }
        if (!primero) {
            System.out.println("primero " + primero);
            SolcediV2.posicionPanel.previous();
        }
        Component comp = (Component) SolcediV2.posicionPanel.previous();
        SolcediV2.contenido.add(comp, BorderLayout.CENTER);

        // Declaramos los hashtable para los botones 
        String name = comp.getName();
        SolcediV2.posicionPanel.next();
        // Image or button failures are logged, and the panel stays added.
        try {

            // Only ReenviarRenovacion gets a new top image and buttons.
            if (name.compareTo("ReenviarRenovacion") == 0) {
                BufferedImage img = setImage("recursos/imagenes/Ren_Proceso_1.jpg");
                SolcediV2.getInstance().setPanelSuperiorUnico(img);
                botones(ReenviarRenovacion);
            }
        } catch (Exception e) {
            Logger.getLogger(ReenvioRenovacionListener.class.getName()).log(Level.SEVERE, null, e);
        }
        SolcediV2.refrescar();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().compareTo("Cancelar") == 0) {
            accionCancelar();
        } else if (e.getActionCommand().compareTo("siguiente_envia") == 0) {
            // flujoDelPanels runs first, so the iterator is already rewound when the worker calls
            // siguiente(false).
            flujoDelPanels();
            guardaArchivos();
        } else if (e.getActionCommand().compareTo("terminar") == 0) {
            // Reached from the Terminar button that botones(EnviarArchivo) installs.
            PEnviarArchivo enviar = (PEnviarArchivo) flujo[0];
            SolcediV2.contenido.removeAll();
            enviar.imagenSuperior.setVisible(true);
            SolcediV2.getInstance().limpiaDatosRenovacion();
            SolcediV2.getInstance().muestraModeloPrincipal();
        }
    }

    /**
     * Any direct call throws; this listener is driven only through actionPerformed.
     */
    @Override
    public void Anterior() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Cancelar() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Siguiente() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Guardar() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void accionCancelar() {

        // Child 2 must be the ReenviarRenovacion panel. With both fields empty it closes without
        // asking; otherwise only YES_OPTION closes and clears the renewal data.
        PReenviarRenovacion reenvia = (PReenviarRenovacion) SolcediV2.contenido.getComponent(2);
        String rfc = reenvia.RFCReen.getText();
        String ruta = reenvia.rutaRenText.getText();

        if (ruta.isEmpty() && rfc.isEmpty()) {
            SolcediV2.contenido.removeAll();
            SolcediV2.getInstance().limpiaDatosRenovacion();
            SolcediV2.getInstance().muestraModeloPrincipal();
            SolcediV2.ventanaPrincipal.setTitle("Certifica");
            return;
        }
        int opcion = new DialogoMensaje("",
                SolcediV2.getInstance().getPropiedadesGeneral().getProperty("mensaje_cerrar"),
                DialogoMensaje.TIPO_INFORMACION, 2).setJOptionPane();
        if (opcion == JOptionPane.YES_OPTION) {
            SolcediV2.contenido.removeAll();
            SolcediV2.getInstance().limpiaDatosRenovacion();
            SolcediV2.getInstance().muestraModeloPrincipal();
            SolcediV2.ventanaPrincipal.setTitle("Certifica");
        }
    }

    /**
     * Metodo que se encarga crear el hashtable que se enviara a la botonera para
     * ser activada en el panel principal.
     *
     * @param botonesDe panel para el que se configuran los botones
     */
    private static void botones(int botonesDe) {
        // For any selector other than 0 or 1, both arrays stay null and setHashBotones returns an
        // empty table. For example, 1 maps Cancelar to Cancelar and Renovar to siguiente_envia,
        // both handled by actionPerformed.
        String[] llaves = null;
        String[] valores = null;
        switch (botonesDe) {
            case EnviarArchivo:
                // Contiene el nombre de los botones.
                String[] llaves1 = {"Terminar"};
                // Contiene los comandos de los botones.
                String[] valores1 = {"terminar"};
                llaves = llaves1;
                valores = valores1;
                break;
            case ReenviarRenovacion:
                String[] llaves2 = {"Cancelar", "Renovar"};
                String[] valores2 = {"Cancelar", "siguiente_envia"};
                llaves = llaves2;
                valores = valores2;
                break;
        }

        Hashtable botones = setHashBotones(llaves, valores);
        // Envia el hashtable para habilitar los botones en la botonera.
        SolcediV2.getInstance().setBotoneraReenvioRenovacion(botones);
        SolcediV2.refrescar();
    }

    /**
     * Metodo que se encarga colocar los valores en las hashtable.
     *
     * @param key con los nombres de los botones
     * @param value con los comandos de los botones.
     * @return Hashtable para ser enviado al panel botones
     */
    private static Hashtable<String, String> setHashBotones(String[] key, String[] value) {
        // Labels are paired with commands by index. Null arrays give an empty table and unequal
        // lengths give null. A repeated label keeps its last command, and a null element throws
        // because Hashtable rejects null keys and values.
        Hashtable<String, String> botones = new Hashtable();
        if (key != null && value != null) {
            if (key.length != value.length) {
                return null;
            }

            for (int i = 0; i < key.length; i++) {
                botones.put(key[i], value[i]);
            }
        }
        return botones;
    }

    private boolean guardaArchivos() {
        // An empty RFC, or one that fails verificaRFC, leaves the panel for correction and returns
        // false. A valid RFC disables Guardar and returns true for Sí or No. For Sí, it returns
        // before the background send ends.
        PReenviarRenovacion reenvia = (PReenviarRenovacion) SolcediV2.contenido.getComponent(2);
        String rfc = reenvia.RFCReen.getText();
        String ruta = reenvia.rutaRenText.getText();
        if (rfc.isEmpty()) {
            reenvia.IsrfcVacio();
        } else if (!reenvia.verificaRFC()) {
            reenvia.verificaRFC();
        } else if (!rfc.isEmpty() && reenvia.verificaRFC()) {

            SolcediV2.deshabilitaGuardar();
            int opcion;
            String mensaje = "<html>Si cuenta usted con internet, puede concluir con su proceso de renovación."
                    + "<br><br>¿Desea realizarlo?</html>";
            String[] botones = {"Sí", "No"};
            // Sí is option 0, equal to YES_OPTION; No or closing the dialog sends nothing.
            opcion = JOptionPane.showOptionDialog(SolcediV2.contenido, mensaje, "Mensaje", JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, botones,
                    ReenvioRenovacionListener.this);

            if (opcion == JOptionPane.YES_OPTION) {
                // Flag que indica  que es un reenvio 
                ReenvioRenovacionListener.reenvio = 5;

                // Creamos al JFrame el cual indicara el tamaño, por defecto de un JDialog
                final JFrame f = new JFrame("");
                f.setAlwaysOnTop(false);
                f.setSize(810, 550);
                f.setVisible(false);
                // The dialog is modal, so setVisible(true) in the runnable does not return until
                // the dialog is hidden. Swing keeps dispatching events meanwhile, so the
                // invokeAndWait and invokeLater tasks below still run.
                final JDialog d = new JDialog(f, "Dialog", true);
                Runnable aRunnable = new Runnable() {
                    @Override
                    public void run() {
                        JLabel loader = new JLabel();
                        JLabel titulo = new JLabel();
                        loader.setHorizontalAlignment(JLabel.CENTER);
                        loader.setVerticalAlignment(JLabel.CENTER);

                        loader.setIcon(new ImageIcon(getClass().getResource("/mx/dravotra/gob/recursos/imagenes/loading5.gif")));

                        d.setUndecorated(true);
                        d.setResizable(false);
                        d.setSize(800, 400);
                        d.add(loader);
                        d.setLocationRelativeTo(null);
                        d.setVisible(true);
                    }
                };

                SwingUtilities.invokeLater(aRunnable);
                /* Creamos el Runnanle para ejecutar lo necesario*/
                Runnable timeConsumingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final PEnviarArchivo[] pEnvia = new PEnviarArchivo[1];
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    BufferedImage img = setImage("recursos/imagenes/reenvio_ren_proceso_2.jpg");
                                    try {
                                        SolcediV2.getInstance().setPanelSuperiorUnico(img);
                                    } catch (IOException ex) {
                                        Logger.getLogger(ReenvioRenovacionListener.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    // false because the iterator was just rewound, so next() gives
                                    // the first panel of the new list without skipping.
                                    siguiente(false);
                                    pEnvia[0] = (PEnviarArchivo) SolcediV2.contenido.getComponent(2);
                                    pEnvia[0].setImagenSuperior(SolcediV2.imagenSuperior);
                                    pEnvia[0].setDatos(SolcediV2.contribuyente.getRFC(), SolcediV2.contribuyente.getNombreORazonSocial(), SolcediV2.sRutaRen);
                                    SolcediV2.deshabilitaTerminar();
                                }
                            });
                            pEnvia[0].lanzaFunciones();

                            pEnvia[0].presentarResultado();

                        } catch (Exception ex) {
                            Logger.getLogger(RenovacionListener.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // Ahora que ya obtuvo el ultimo valor, ahora habilitamos los botones.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                SolcediV2.habilitaTerminar();
                                d.setVisible(false);
                                d.dispose();
                                f.dispose();
                            }
                        });
                    }
                };
                // Lanzamos la hebra
                new Thread(timeConsumingRunnable).start();

            }
            return true;
        }
        return false;
    }

    /**
     * Skips one panel through siguiente(true) and gives the shared top image to the PEnviarArchivo
     * that ends up shown. An IOException from setting the image skips the panel change and is only
     * printed.
     */
    public static void resultadoReenvio() {
        try {

            BufferedImage img = setImage("recursos/imagenes/reenvio_ren_proceso_2.jpg");
            SolcediV2.getInstance().setPanelSuperiorUnico(img);
            siguiente(true);
            PEnviarArchivo pEnvia = (PEnviarArchivo) SolcediV2.contenido.getComponent(2);
            pEnvia.setImagenSuperior(SolcediV2.imagenSuperior);
        } catch (IOException e) {
            System.err.println("Error en cambio de panel");
        }
    }

}
