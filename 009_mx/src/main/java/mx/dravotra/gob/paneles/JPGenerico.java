/*
 * Holds a changed flag on a panel, set by subclasses when their data is modified.
 */
package mx.dravotra.gob.paneles;

import javax.swing.JPanel;

public class JPGenerico extends JPanel {
    private boolean isCambiado=false;
    public boolean getIsCambiado(){
        return this.isCambiado;
    }
    public void setIsCambiado(boolean cambiado){
        this.isCambiado = cambiado;
    }
}
