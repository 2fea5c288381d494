package mx.dravotra.gob.utilerias;

import javax.swing.JButton;

/** A button that knows the index of the panel whose button bar holds it. */
public class JButtonCustom extends JButton {

    private int panelOrigen;

    public JButtonCustom(String texto) {
        super(texto);
    }

    public void setPanelOrigen(int panelOrigen) {
        this.panelOrigen = panelOrigen;
    }

    public int getPanelOrigen() {
        return panelOrigen;
    }
}
