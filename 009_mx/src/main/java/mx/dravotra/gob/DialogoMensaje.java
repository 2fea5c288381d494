package mx.dravotra.gob;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * 
 * Clase para utilizar los dialogos modales para mostrar mensajes al usuario
 *
 */
public class DialogoMensaje
{
    public final static int TIPO_INFORMACION = JOptionPane.INFORMATION_MESSAGE;
    public final static int TIPO_ERROR = JOptionPane.ERROR_MESSAGE;
    public final static int TIPO_PREGUNTA = JOptionPane.QUESTION_MESSAGE;
    
    private String titulo;
    private String mensaje;
    private int tipo;
    private int opts;
    
    private String[] opciones = null;
    
    // Instacia del objeto creado
    private JOptionPane jop = null;
    private JDialog jd = null;
    
    public DialogoMensaje( String titulo, String mensaje, int tipo, int opts )
    {
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.tipo = tipo;
        this.opts = opts;
    }
    
    /**
     * Constructor para opciones tipo PREGUNTA
     * @param titulo
     * @param mensaje
     * @param tipo
     * @param opciones
     */
    public DialogoMensaje( String titulo, String mensaje, int tipo, String[] opciones )
    {
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.tipo = tipo;
        this.opciones = opciones;
        // 1000 selects the custom-options branch in setJOptionPane, so the other constructor
        // should not be given 1000.
        this.opts = 1000;
    }
    
    /**
     * Crea el objeto JOptionPane y muestra el dialogo modal
     * @return indice de la opcion elegida por el usuario
     */
	public Integer setJOptionPane()
    {
        // opts 1 shows a single "Aceptar" button; any value other than 1 or 1000 shows OK/Cancel
        // buttons.
        if( opts == 1 )
        {
            jop = new JOptionPane( mensaje, tipo );
            jop.setOptions( new String[] { "Aceptar" } );
        }
        else if( opts == 1000 )
        {
            jop = new JOptionPane( mensaje, tipo );
            jop.setOptions( this.opciones );
        }
        else
        {
            jop = new JOptionPane( mensaje, tipo, JOptionPane.OK_CANCEL_OPTION );
        }
        
        // The dialog title is always "Mensaje".
        jd = jop.createDialog( SolcediV2.contenido, "Mensaje" );
        jd.setIconImage( null );
        
        // Agrega la flecha derecha como tecla de avance de foco
        Set<AWTKeyStroke> set = new HashSet<AWTKeyStroke>( jd.getFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS ));
        set.add( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ) );
        jd.setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, set);

        // Agrega la flecha izquierda como tecla de retroceso de foco
        set = new HashSet<AWTKeyStroke>( jd.getFocusTraversalKeys( KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS ));
        set.add( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ) );
        jd.setFocusTraversalKeys( KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, set);
        
        // The dialog from createDialog is modal, so this blocks until the user closes it.
        jd.setVisible( true );
        
        // Standard buttons give an Integer and custom options give the chosen String; closing the
        // window leaves no choice, which falls through to JOptionPane.CLOSED_OPTION (-1).
        Object o = jop.getValue();
        if( o instanceof Integer )
            return ( Integer ) o;
        if( o instanceof String )
        {
            String s = ( String ) o;
            // Case-insensitive "continuar" maps to 0; any other text, such as "Aceptar" or
            // "Cancelar", maps to its index among the options.
            if( s.equalsIgnoreCase( "continuar" ) )
                return 0;
            Object[] ops = jop.getOptions();
            for( int i = 0; ops != null && i < ops.length; i++ )
                if( s.equals( ops[ i ] ) )
                    return i;
            return 0;
        }
        return JOptionPane.CLOSED_OPTION;
    }
    
    /**
     * Metodo par cargar el mensaje con las caracteristicas necesarias
     */
    public void muestraMsg()
    {
        Object[] obj = { "Aceptar" };
        JOptionPane.showMessageDialog( SolcediV2.contenido,
                                       mensaje,
                                       titulo, 
                                       tipo, 
                                       null );
    }
    
    /**
     * Metodo para mostrar un mensaje con valores predeterminados al llamar la funcion 
     * <code>showMessageDialog</code>
     * @param titulo
     * @param mensaje
     * @param tipo
     * @param parent
     */
    public static void muestraMensaje( String titulo, String mensaje, int tipo, Component parent )
    {
	    Object[] obj = { "Aceptar" };
	    JOptionPane.showMessageDialog( parent,
                                       mensaje,
                                       titulo, 
                                       tipo, 
                                       null );
    }

	/**
	 * Muestra un dialogo con opciones aceptar y cancelar
	 * @param titulo
	 * @param mensaje
	 * @param tipo
	 * @param parent
	 * @return opcion elegida por el usuario
	 */
	public static int muestraMensajeOpciones( String titulo, String mensaje, int tipo, Component parent )
    {
	    Object[] objs = { "Aceptar", "Cancelar" };
	    // With null options the standard OK/Cancel buttons are shown; the result is 0 for OK, 2
	    // for Cancel and -1 when the window is closed.
	    return JOptionPane.showOptionDialog( parent,
                                             mensaje,
                                             titulo, 
                                             JOptionPane.OK_CANCEL_OPTION, 
                                             tipo,
                                             null, 
                                             null, 
                                             null );
    }
}
