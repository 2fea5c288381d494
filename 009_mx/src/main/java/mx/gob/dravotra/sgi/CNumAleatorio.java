/*
 * Swing dialog that gathers bytes from mouse movement. Each mouseMoved event turns the pointer
 * position into one byte of bNum and advances a progress bar until tamLlave bytes are collected;
 * the next event after that hides the dialog. getNumeros shows the dialog and returns the same
 * array the listener fills.
 */
package mx.gob.dravotra.sgi;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class CNumAleatorio extends JDialog implements MouseMotionListener, ActionListener {

    private JPanel panel = new JPanel();
    private int itamLlave = 0;
    /**
     * Filled in place from index 0 up to itamLlave - 1, one byte per mouse event; iRandom counts
     * the bytes filled so far.
     */
    private byte[] bNum = null;
    private int iRandom = 0;
    private  JProgressBar  prog = null;

    public CNumAleatorio() {        
    }

    public int getRandom() {
        return iRandom;
    }

    public int getTamLlave() {
        return itamLlave;
    }

    public byte[] getNumeros() {
    	
    	// Swing only allows setUndecorated while the dialog is not displayable, which is why the
    	// call is guarded.
    	if (!isDisplayable()) {
    		setUndecorated(true);
    	}
    	setVisible(true);
        
       return bNum;
    }    

    /**
     * Uses a progress bar supplied by the caller without adding it to the dialog; the Dimension
     * takes largo as width and ancho as height.
     */
    public CNumAleatorio(Window parent,JProgressBar progress,int tamLlave, int ancho, int largo) {
    	    
       super(parent);
        itamLlave = tamLlave;
        bNum = new byte[itamLlave];
        prog = progress;
     
        addMouseMotionListener(this);
        setPreferredSize(new Dimension(largo, ancho));
        
        
   
    }
    
    
    /**
     * Builds its own progress bar, ranging from 0 to itamLlave, inside a GridBagLayout panel, then
     * shows the dialog at once.
     */
    public CNumAleatorio(int itamLlave, int ancho, int largo) {
        this.itamLlave = itamLlave;
        bNum = new byte[itamLlave];
       
        addMouseMotionListener(this);
        
        setPreferredSize(new Dimension(largo, ancho));        
        
        panel.setPreferredSize(new Dimension(largo, ancho));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        prog = new JProgressBar(0, itamLlave);
        prog.setStringPainted(true);       
        prog.setBorderPainted(true);
        prog.setMaximumSize(new Dimension(1000, 25));
             
          
        //con fill le decimos a que celdas del grid debe ocupar el recuadro
        c.fill = GridBagConstraints.HORIZONTAL;

        //Indicamos en que casilla queremos colocar la barra de progreso
        c.gridx = 0;
        c.gridy = 0;
        
        panel.add(prog,c);       

        
        //Añade el panel
        add(panel);
        // setUndecorated has to precede setVisible, because it is rejected once the dialog is
        // displayable.
        setUndecorated(true);
        setVisible(true);
        pack();


    }
    
   
    public void mouseDragged(MouseEvent e) {
       
    }

   
    public void mouseMoved(MouseEvent e) {
    	
    	System.out.println("entro a generar numeros");
     	
    
    	if (numeros(e)) {
            return;
        }
    }

    // Toma la posicion del raton como fuente de bytes hasta llenar el arreglo
    private boolean numeros(MouseEvent ke) {

        double valor = 0;
        if (iRandom != itamLlave) {
        	
        	// Example: a pointer at x=12, y=34 gives 12034, and the casts keep its low 8 bits, so
        	// the stored byte is 2. valor starts at 0, so its term adds nothing.
        	valor = (ke.getX() * (1000)) +  (ke.getY()) + (valor);
            bNum[iRandom] = (byte) (int) (valor);
            prog.setValue(iRandom);
            iRandom++;
            return false;
        }
        // Runs only once the array is full: the dialog is hidden, and true is returned to
        // mouseMoved, which ends either way.
        setVisible(false);
        return true;
    }

	/**
	 * Disposes of the dialog only after every byte has been collected; earlier events do nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if (iRandom == itamLlave) {			
			
			dispose();
		}	
	}
}
