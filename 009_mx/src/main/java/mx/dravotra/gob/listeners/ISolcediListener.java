package mx.dravotra.gob.listeners;

import java.awt.event.ActionListener;

/**
 * Clicks arrive through actionPerformed. Implementations may leave these hooks empty or
 * unsupported.
 */
public interface ISolcediListener extends ActionListener{
    /* Métodos para los controladores de los JButtons */
    void Cancelar();
    void Siguiente();
    void Anterior();
    void Guardar();
}
