/*
 * Swing panel that opens data capture with an RFC field and an email field. Keystroke handlers cap
 * field lengths, mark the panel as changed through setIsCambiado, and colour each border green or
 * gray. When focus leaves the RFC field, panel1_VerificaRFC runs against shared state in SolcediV2
 * (contribuyente, paneles, posicionPanel). On success it primes the next panel, a
 * CapturaDatosFIEL, with the RFC and asks GenReqFIELListener to advance; on failure it paints the
 * RFC field red and shows a message from the error properties. The email handlers use the taxpayer
 * type and Validacion results to decide whether button 2 of SolcediV2.lbotones is enabled.
 */
package mx.dravotra.gob.panelesGenReqFIEL;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.TitledBorder;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.listeners.GenReqFIELListener;
import mx.dravotra.gob.paneles.JPGenerico;
import mx.dravotra.gob.utilerias.DocumentGRFIEL;
import mx.dravotra.gob.utilerias.Validacion;

/**
 *
 * Paneldonde se inicia la captura de datos capturaRFC
 */
@SuppressWarnings("serial")
public class CapturaRFCInicio extends JPGenerico {
	public int estado=0;
	public static boolean focusRL=false;
	private static boolean esPersonaFisica = false;
		
	private static boolean tieneRepresentante = false;
	private static boolean esMenorEdad = false;


	/**
	 * Builds the widgets first, because the document and the focus listener below attach to fields
	 * that initComponents creates.
	 */
	public CapturaRFCInicio() {
		initComponents();
		// Replaces txtRFC's default document with a DocumentGRFIEL, so typed text passes through
		// that class; this must come after initComponents or txtRFC would still be null.
		DocumentGRFIEL dfilter = new DocumentGRFIEL(0);
		txtRFC.setDocument(dfilter);
		// One listener instance serves both txtRFC and txtCorreo1; only focus gains matter, so
		// focusLost does nothing.
		FocusListener focusListener = new FocusListener(){
			public void focusGained(FocusEvent evt) {
				FocusGanado(evt);
			}
		public void focusLost(FocusEvent evt) {                 
		}
	    };
                 txtRFC.addFocusListener(focusListener);
                 txtCorreo1.addFocusListener(focusListener);
	}

	/**
	 * Runs when txtRFC or txtCorreo1 gains focus, and inspects the component that lost it. Only a
	 * JTextField counts: a null opposite or a non-text component is ignored entirely. A text field
	 * named txtRFC means the user has just left the RFC field, so the RFC is verified. Because
	 * txtCorreo1 is named "txtCorreo", leaving the email field never triggers the check.
	 */
	public void FocusGanado(FocusEvent evt) 
	{    
             Component c = evt.getOppositeComponent();
             evt.getComponent();
	     if(c instanceof JTextField) 
	     {
                 if(c.getName() != null) 
                 {
                     if(c.getName().equals("txtRFC")) 
                     {if(panel1_VerificaRFC()) 
                         {                            
                            // This branch and the next both move focus to the CURP field of panel
                            // 1, so any verified RFC of 12 or more characters ends there; a
                            // shorter one leaves focus where the user put it.
                            if(SolcediV2.contribuyente.getRFC().length() > 12 ) 
                            {
                              // Assumes the panel list holds a CapturaDatosFIEL at index 1;
                              // anything else there throws ClassCastException.
                              CapturaDatosFIEL cdf = (CapturaDatosFIEL)SolcediV2.paneles.toArray()[1];
                              cdf.setFocoEnCurp();
                            }
                            if(SolcediV2.contribuyente.getRFC().length() == 12 )
                            {
                              CapturaDatosFIEL cdf = (CapturaDatosFIEL)SolcediV2.paneles.toArray()[1];
                              cdf.setFocoEnCurp();
                            }
                     }
                 }
             }else if(c != null)
             {
             // By the brace layout this branch belongs to the name check: it runs when the field
             // that lost focus is a JTextField with no name, and hands focus straight back to that
             // field.
             evt.getOppositeComponent().requestFocus();
             }
             // Runs for every JTextField that lost focus, after the checks above, whether or not
             // verification passed.
             SolcediV2.contribuyente.limpiaMsg();          
          }   
        }
        /**
         * Called by panel1_VerificaRFC through panel 0 when the RFC check fails, so the user lands
         * back on the RFC field.
         */
        public void colocaFocoRFC()
	{
	    txtRFC.requestFocus();
	}
	
	@SuppressWarnings("unchecked")
        // <editor-fold defaultstate="collapsed" desc=" Código generado
	// ">//GEN-BEGIN:initComponents
	private void initComponents() {
            txtCurp = new JTextField();
            lblCURP = new JLabel();
            lblCurp = new JLabel();
            jLabel3 = new JLabel();
            txtCorreo = new JTextField();
            lblCORREO = new JLabel();
            jLabel2 = new JLabel();
            txtRFC = new JTextField();
            lblError = new JLabel();
            jLabel4 = new JLabel();
            txtCorreo1 = new JTextField();

            txtCurp.setToolTipText("<html>Clave Única de Registro de Población (18 posiciones)</html>");
            txtCurp.setName("txtCURP"); // NOI18N
            txtCurp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                    txtCurpActionPerformed(evt);
                }
            });
            txtCurp.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                    txtCurpCapCurp(evt);
                }
                public void keyTyped(KeyEvent evt) {
                    txtCurpMaxCaracteres(evt);
                }
            });

            lblCURP.setText("lblErrorCurp");

            lblCurp.setText("CURP");

            jLabel3.setText("Correo Electrónico");

            txtCorreo.setToolTipText("<html>Dirección de correo electrónico</html>");
            txtCorreo.setName("txtCorreo"); // NOI18N
            txtCorreo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                    txtCorreoActionPerformed(evt);
                }
            });
            txtCorreo.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent evt) {
                    txtCorreoCapCorreo(evt);
                }
            });

            lblCORREO.setText("lblErrorCorreo");

            setBackground(new Color(255, 255, 255));
            setBorder(BorderFactory.createTitledBorder(null, "Datos del Contribuyente", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11), new Color(0, 0, 0)));
            setForeground(new Color(255, 255, 255));
            setMaximumSize(new Dimension(700, 250));
            setName("JPanelRFCInicio"); // NOI18N
            setPreferredSize(new Dimension(750, 300));
            // ancestorMoved fires when a containing component moves; each time, focus returns to
            // txtRFC and the error label is hidden.
            addHierarchyBoundsListener(new HierarchyBoundsListener() {
            public void ancestorMoved(HierarchyEvent evt) {
                    colocaFoco(evt);
                }
                public void ancestorResized(HierarchyEvent evt) {
                }
            });

            jLabel2.setText("RFC");

            txtRFC.setColumns(13);
            txtRFC.setToolTipText("<html>Registro Federal de Contribuyentes (13 posiciones para Persona Física,<br/> 12 posiciones para Persona Moral)</html>");
            txtRFC.setName("txtRFC"); // NOI18N
            txtRFC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                    txtRFCActionPerformed(evt);
                }
            });
            txtRFC.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                    ValidaRFC(evt);
                }

                public void keyTyped(KeyEvent evt) {
                    MaxCaracteres(evt);
                }
            });

            lblError.setText("lblError");

            jLabel4.setText("Correo Electrónico");

            txtCorreo1.setToolTipText("<html>Dirección de correo electrónico</html>");
            txtCorreo1.setName("txtCorreo"); // NOI18N
            txtCorreo1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                    txtCorreo1ActionPerformed(evt);
                }
            });
            txtCorreo1.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                    txtCorreo1CapCorreo(evt);
                }
            });

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel4)
                            .addComponent(jLabel2))
                        .addGap(26, 26, 26)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(txtRFC, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtCorreo1, GroupLayout.PREFERRED_SIZE, 277, GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblError, GroupLayout.PREFERRED_SIZE, 645, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
            layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(41, 41, 41)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(txtRFC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel2))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(lblError)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(txtCorreo1))
                        .addContainerGap(115, Short.MAX_VALUE))
            );
	}// </editor-fold>//GEN-END:initComponents

    /**
     * keyTyped cap for txtRFC. At 13 characters a further key is consumed, so a 14th character
     * never reaches the document, unless text is selected, in which case the key goes through and
     * replaces the selection. Below 13 nothing is blocked.
     */
    private void MaxCaracteres(KeyEvent evt) 
      {
        if(txtRFC.getText().length() == 13)
	{
	    if(txtRFC.getSelectedText() != null) {
	    }else
	    {
		evt.consume();
	    }
	}
      }

    /**
     * Validates the RFC and prepares panel 1. It acts only when posicionPanel.nextIndex() is 1; at
     * any other position it returns false with no visible effect. Panel 0 is read back from
     * SolcediV2.paneles as a CapturaRFCInicio instead of using this, so errors are drawn on the
     * registered instance.
     */
    private boolean panel1_VerificaRFC() 
    {
        int posicionPanel = SolcediV2.posicionPanel.nextIndex();
        CapturaRFCInicio capRFC = (CapturaRFCInicio )SolcediV2.paneles.toArray()[0];
        if(posicionPanel == 1) 
        {
            // Both isRFC and a passing Validacion.fecha("rfc", null) are required; either failure
            // takes the same red-border path below.
            if(SolcediV2.contribuyente.isRFC())
            {
                if(Validacion.fecha("rfc",null))
                {        
                    CapturaDatosFIEL cdatos= (CapturaDatosFIEL)SolcediV2.paneles.toArray()[1];
                    // If panel 1 already holds a different RFC, its fields are cleared so data
                    // captured for the old RFC is not carried over.
                    if(!capRFC.txtRFC.getText().equals(cdatos.txtRFC.getText()))
                    {
                        cdatos.limpiaCampos();
                    }
                    // next() followed by previous() fetches panel 1 and returns posicionPanel to
                    // where it was, leaving the actual move to cambiaSiguientePanel; without
                    // previous() the position would stay one step ahead.
                    CapturaDatosFIEL obj =(CapturaDatosFIEL)SolcediV2.posicionPanel.next();
                    obj.setRFC();
                    obj.muestraCampos();
                    SolcediV2.posicionPanel.previous();
                    GenReqFIELListener.cambiaSiguientePanel();
                    return true;
                }else
                {
                    capRFC.colocaFocoRFC();
                    // Border colour and message text come from the look-and-feel and error
                    // property sets; a missing ERR_RED key makes Color.decode throw.
                    capRFC.txtRFC.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                    capRFC.lblError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M01"));
                    capRFC.lblError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                    capRFC.lblError.setVisible(true);
                    return false;
                }
            }else
            {
                capRFC.colocaFocoRFC();
                capRFC.txtRFC.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")), 2));
                capRFC.lblError.setText(SolcediV2.getInstance().getERRProperties().getProperty("ERR_F_M01"));
                capRFC.lblError.setForeground(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("ERR_RED")));
                capRFC.lblError.setVisible(true);
                return false;
            }
        }
 
        return false;
        
    }
    
	/**
	 * keyReleased handler for txtRFC. It shows a green 2-pixel border at 12 or 13 characters, the
	 * lengths the tooltip gives for the two taxpayer kinds, and a gray 1-pixel border otherwise.
	 * For example, typing the 12th character turns the border green, and deleting back to 11 turns
	 * it gray. The error label is hidden in both cases, so a message from a failed check
	 * disappears on the next keystroke.
	 */
	private void ValidaRFC(KeyEvent evt) 
	{
		JTextField tf=(JTextField)evt.getComponent();
		setIsCambiado(true);
		if(tf.getText().length()==12 || tf.getText().length()==13) {
			
		 tf.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
		 lblError.setVisible(false);	
		}else {
			tf.setBorder(BorderFactory.createLineBorder(Color.gray,1));
			lblError.setVisible(false);
		}
	}
    /**
     * Uses requestFocusInWindow rather than requestFocus, so it asks for focus only within the
     * current window.
     */
    private void colocaFoco(HierarchyEvent evt) 
    {
	    txtRFC.requestFocusInWindow();
        lblError.setVisible(false);
    }

    private void txtRFCActionPerformed(ActionEvent evt) {
    }

    private void txtCurpActionPerformed(ActionEvent evt) {
    }

    private void txtCurpCapCurp(KeyEvent evt) {
	setIsCambiado(true);
    }

  /**
   * keyTyped handler for txtCurp, checked before the typed character is inserted. At 18 characters
   * the border turns green and further keys are consumed unless text is selected. Below 18, both
   * the CURP and txtCorreo borders reset to gray and their error labels are hidden.
   */
  private void txtCurpMaxCaracteres(KeyEvent evt) {
    if(txtCurp.getText().length() == 18 )
    {
			lblCURP.setVisible(false);
			txtCurp.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				if(txtCurp.getSelectedText() != null) {
				} else
				{
				    evt.consume();
				}
    }else
     {
        txtCurp.setBorder(BorderFactory.createLineBorder(Color.gray));   
        lblCURP.setVisible(false);
        txtCorreo.setBorder(BorderFactory.createLineBorder(Color.gray));
        lblCORREO.setVisible(false);
     }
  }

    private void txtCorreoActionPerformed(ActionEvent evt) {
    }

    /**
     * keyReleased handler for txtCorreo. bandera marks a persona física case with a valid CURP,
     * and conRPL marks the minor-age subcase. The middle else-if branches only enable button 2.
     * The final chain then sets the border, and its last branch disables the button again, so a
     * button enabled by a middle branch stays enabled only when isCorreo() holds.
     */
    private void txtCorreoCapCorreo(KeyEvent evt) 
    {
	setIsCambiado(true);
			int bandera = 0;
			int conRPL = 0;
			// Adult persona física without a legal representative and with a valid CURP sets
			// bandera alone, which below enables button 2 and turns the field green.
			if(SolcediV2.contribuyente.isPFisicaSinRL() && !SolcediV2.contribuyente.getIsMenorEdad() && !SolcediV2.contribuyente.getTieneRepLeg() && Validacion.fecha("curp",null))
			{
				bandera = 1;
			}
			// A minor without a representative and with a valid CURP sets both flags. The
			// following else-if chain hangs on this if, so it is tried only when this test fails.
			if(SolcediV2.contribuyente.isPFisicaSinRL() && SolcediV2.contribuyente.getIsMenorEdad() && Validacion.fecha("curp",null))
			{
				conRPL =1;
				bandera = 1;
			}
			else if(SolcediV2.contribuyente.isPFisicaConRL() && Validacion.fecha("curp",null) && Validacion.fecha("rfcRL",null))
			{
				SolcediV2.lbotones[2].setEnabled(true);
			}				
			else if (SolcediV2.contribuyente.isPMoral() && !esPersonaFisica && Validacion.fecha("rfcRL",null))
			{
			  SolcediV2.lbotones[2].setEnabled(true);
			}
			// With both flags set, the field turns green but button 2 is left untouched; a minor
			// whose button was disabled earlier stays disabled.
			if(conRPL > 0 && bandera > 0)
			{
				txtCorreo.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				lblCORREO.setVisible(false);
			}
			else if(bandera > 0)
			{
				SolcediV2.lbotones[2].setEnabled(true);
				txtCorreo.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				lblCORREO.setVisible(false);
			}
			else if(!esPersonaFisica && SolcediV2.contribuyente.isCorreo())
			{
	        	txtCorreo.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
	        	lblCORREO.setVisible(false);
			}else{
				SolcediV2.lbotones[2].setEnabled(false);
		    	lblCORREO.setVisible(false);
		        txtCorreo.setBorder(BorderFactory.createLineBorder(Color.gray));
			}
    }
    
        private void txtCorreo1ActionPerformed(ActionEvent evt) {
    }

    /**
     * Applies the same rules as txtCorreoCapCorreo. The markers it changes are txtCorreo1 and
     * lblCORREO.
     */
    private void txtCorreo1CapCorreo(KeyEvent evt) 
    {
	// lblCORREO is shared with txtCorreoCapCorreo, so either handler hides the same label.
	setIsCambiado(true);
			int bandera = 0;
			int conRPL = 0;
			if(SolcediV2.contribuyente.isPFisicaSinRL() && !SolcediV2.contribuyente.getIsMenorEdad() && !SolcediV2.contribuyente.getTieneRepLeg() && Validacion.fecha("curp",null))
			{
				bandera = 1;
			}
			if(SolcediV2.contribuyente.isPFisicaSinRL() && SolcediV2.contribuyente.getIsMenorEdad() && Validacion.fecha("curp",null))
			{
				conRPL =1;
				bandera = 1;
			}
			else if(SolcediV2.contribuyente.isPFisicaConRL() && Validacion.fecha("curp",null) && Validacion.fecha("rfcRL",null))
			{
				SolcediV2.lbotones[2].setEnabled(true);
			}				
			else if (SolcediV2.contribuyente.isPMoral() && !esPersonaFisica && Validacion.fecha("rfcRL",null))
			{
			  SolcediV2.lbotones[2].setEnabled(true);
			}
			if(conRPL > 0 && bandera > 0)
			{
				txtCorreo1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				lblCORREO.setVisible(false);
			}
			else if(bandera > 0)
			{
				SolcediV2.lbotones[2].setEnabled(true);
				txtCorreo1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
				lblCORREO.setVisible(false);
			} 
			else if(!esPersonaFisica && SolcediV2.contribuyente.isCorreo())
			{
	        	txtCorreo1.setBorder(BorderFactory.createLineBorder(Color.decode(SolcediV2.getInstance().getLookAndFeelProperties().getProperty("CORRECT_GREEN")), 2));
	        	lblCORREO.setVisible(false);
			}else{
				SolcediV2.lbotones[2].setEnabled(false);
		    	lblCORREO.setVisible(false);
		        txtCorreo1.setBorder(BorderFactory.createLineBorder(Color.gray));
			}
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    public JLabel lblCORREO;
    public JLabel lblCURP;
    private JLabel lblCurp;
    /**
     * Shown only by the failure paths of panel1_VerificaRFC; ValidaRFC and colocaFoco hide it
     * again.
     */
    public JLabel lblError;
    private JTextField txtCorreo;
    private JTextField txtCorreo1;
    public JTextField txtCurp;
    /**
     * Public field, read by panel1_VerificaRFC through panel 0 and compared with the text of
     * CapturaDatosFIEL's own txtRFC.
     */
    public JTextField txtRFC;
    // End of variables declaration//GEN-END:variables
    
    
}
