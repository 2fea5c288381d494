/*
 * Modal glass dialog that lays out CUIField inputs, with an optional description and icon, above a
 * row of OK and cancel buttons, and records which kind of button closed it. Callers add fields,
 * buttons and the description first. The UI is built once, on the first setVisible(true), and
 * later additions are not picked up. While the dialog is open, each field change re-evaluates the
 * panel's validity and enables or disables the OK buttons, and Enter confirms only when the fields
 * are valid. okPressed and cancelPressed set isOK and closeString, notify the closing listener and
 * hide the dialog.
 */
package utils.swing.glassdialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHButtonUI;

public class OKCancelCUIGlassDialog extends GlassDialog implements ActionListener, KeyListener, AbstractField.ChangeListener
{
	protected JPanel main = new JPanel(); 
	protected CUIHorizontalPanel panel;
    protected boolean includeCancelOption;
    protected Object userData;
    /**
     * Result state, read through isOKResult and getResultButtonText after the dialog closes;
     * closeString is set only when a button closed the dialog, so Enter or Escape leave it
     * unchanged.
     */
    protected boolean isOK = false;
    protected String closeString = null;
    /**
     * Also serves as the flag that the UI has been built, since setVisible builds it only while
     * this is null.
     */
    protected JPanel contentPanel;
    private ImageIcon icon;
    private String description;
	protected ArrayList<CUIField> cuiFields = new ArrayList<CUIField>();
	protected ArrayList<String> okButtonTexts = new ArrayList<String>();
	protected ArrayList<String> cancelButtonTexts = new ArrayList<String>();
	protected JButton[] okButtons = null;
	protected JButton[] cancelButtons = null;
	private DialogClosingListener closingListener = null;
	protected boolean buttonsEqualSize = true;
	
	public OKCancelCUIGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption){ 
		this( rootPane, w, h, title, includeCancelOption, null );
	}
	public OKCancelCUIGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption, ImageIcon icon){ 
		this( rootPane, w, h, title, includeCancelOption, icon, null );
	}
	
    public OKCancelCUIGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption, ImageIcon icon, Object userData)
    { 
    	super( rootPane, w, h, true, true, false );
    	this.includeCancelOption = includeCancelOption;
        this.userData = userData;
        this.icon = icon;
        setModal( true );
        setTitle( title );
    }
	
	protected final String getDescription(){ 
		return "";
	}

	protected final CUIField[] initFields(){ 
		return null;
	}

	protected final void collectDataAfterOKPressed(){ 
	}

	protected final String getOKButtonText(){ 
		return null;
	}

	protected final String getCancelButtonText(){ 
		return null;
	}
	
	/**
	 * Holds a single listener; a second call replaces the first.
	 */
	public void addDialogClosingListener(DialogClosingListener closingListener){ 
		this.closingListener = closingListener;
	}
	
	public String getResultButtonText(){ 
		return closeString;
	}
	
	public boolean isOKResult(){
		return isOK;
	}
	
	//user must call addCUIField() before this call, otherwise has no fields
	public void showDialog(){ 
		setVisible( true );
	}

	@Override
	public void setVisible( boolean visible )
	{
		if( visible )
		{
			// Builds the components lazily on the first show, so fields and buttons added after
			// that are never displayed.
			if( contentPanel == null )
				initUI( icon );
		}
		super.setVisible( visible );
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	protected Insets getFieldInsets(){
		return new Insets( 3, 3, 3, 3 );
	}
	
	/**
	 * With no field panel, for example when only a description is shown, the dialog counts as
	 * valid, so OK stays enabled.
	 */
	protected boolean isValid(){
		if (panel == null)
			return true;
		
		return panel.isValid();
	}
	
	protected void initUI(ImageIcon icon){
		main.setLayout(new BorderLayout());

        contentPanel = new JPanel( new BorderLayout() );
		
        // With fields, the description sits above them (North) and the fields fill the centre;
        // without fields the description alone fills the centre. With neither, the content panel
        // stays empty.
        if( cuiFields != null && cuiFields.size() > 0 ){
        	panel = new CUIHorizontalPanel(getFieldInsets(), true);
        	panel.getRootComponent().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    		panel.addAll( cuiFields.toArray( new CUIField[]{} ) );
    		
    		for( CUIField field : cuiFields )
    		{
    			if( field instanceof AbstractField )
    			{
    				AbstractField af = ( AbstractField )field;
    				// Only AbstractField instances report changes, so other CUIField types never
    				// trigger the OK-button validity check.
    				af.setChangeListener( this );
    			}
    		}
        	contentPanel.add( "Center", panel.getRootComponent() );
        	if (this.description != null){
        		JWrapLabel label = new JWrapLabel( "<HTML>" + this.description + "</HTML>");
        	    label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            	contentPanel.add( "North", label );
        	}
        }else if (this.description != null){
    		JWrapLabel label = new JWrapLabel( "<HTML>" + this.description + "</HMTL>");
    	    label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        	contentPanel.add( "Center", label );
        }
        main.add( "Center", contentPanel  );
        
        if( icon != null )
        {
            JLabel iconLabel = new JLabel( icon );
            iconLabel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 0 ) );
            iconLabel.setVerticalAlignment( SwingConstants.TOP );
            this.main.add( "West", iconLabel );
        }
    		
		JPanel buttons = initButtonsPanel();
		this.main.add("South", buttons);
		
		getContentPane().add(main);
	}
	
	//call this method before call to setVisible(true)
	public void setMakeButtonsEqualSize(boolean equalSize){
		this.buttonsEqualSize = equalSize;
	}
	
	protected JPanel initButtonsPanel(){
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));

		// Cancel buttons are added before OK buttons, so in the right-aligned flow they appear to
		// the left of the OK buttons.
		if (this.cancelButtonTexts != null && this.cancelButtonTexts.size() > 0){
			cancelButtons = new JButton[this.cancelButtonTexts.size()]; 

			for (int i=0; i<this.cancelButtonTexts.size(); i++){
				JButton cancelButton = new JButton(this.cancelButtonTexts.get(i));
		        cancelButton.addActionListener( this );
		        cancelButtons[i] = cancelButton; 
		        buttons.add(cancelButton);
			}
		}
		
        
        if (this.okButtonTexts != null && this.okButtonTexts.size() > 0){
        	this.okButtons = new JButton[this.okButtonTexts.size()]; 
        	        	
        	for (int i=0; i<this.okButtonTexts.size(); i++){
                JButton okButton = new JButton(this.okButtonTexts.get(i));
    	        SHButtonUI.makeButtonBlue(okButton);
                okButton.addActionListener( this );
                this.okButtons[i] = okButton;
                buttons.add(okButton);
                
                // The first OK button gets the initial focus.
                if (i == 0)
                	this.setFocusComponent(okButton);
            }
        }
        
        if (buttonsEqualSize){
        	ArrayList<JComponent> tempList = new ArrayList<JComponent>();
        	
        	if (this.okButtons != null)
        		tempList.addAll(Arrays.asList(this.okButtons));

        	if (this.cancelButtons != null)
        		tempList.addAll(Arrays.asList(this.cancelButtons));

        	SwingUtil.setSizesToWidest(tempList);
        }

        // OK buttons start enabled only if the fields are valid when the panel is built.
        boolean isValid = isValid();
        if (this.okButtons != null)
		for( JButton b : this.okButtons )
			b.setEnabled( isValid );
		return buttons;
	}
	
	
	public void addCUIField(CUIField cuiField){
		this.cuiFields.add(cuiField);
	}
	
	public void addCUIFields(CUIField[] cuiFields){
		for( CUIField f : cuiFields )
			this.cuiFields.add( f );
	}
	
	/**
	 * Dispatches on the identity of the source; an event from any other component is treated as a
	 * cancel without a button, leaving closeString unchanged.
	 */
	public void actionPerformed( ActionEvent e )
	{
		if (this.okButtons != null){
			for (JButton okButton: this.okButtons){
				if (okButton == e.getSource()){
					okPressed( okButton );
					return;
				}
			}
		}
		
		if (this.cancelButtons != null){
			for (JButton cancelButton: this.cancelButtons){
				if (cancelButton == e.getSource()){
					cancelPressed(cancelButton);
					return;
				}
			}
		}
		
		cancelPressed( null );
	}
	
		public void changed()
		{
			// Each field change re-evaluates validity for every OK button; with no OK buttons it
			// does nothing.
			if (this.okButtons != null){
				for( JButton b : this.okButtons )
					b.setEnabled( isValid() );
				return;
			}
			
		}

	public void keyTyped( KeyEvent e ){}
		public void keyPressed( KeyEvent e ){}
		/**
		 * Enter confirms only when the fields are valid and passes no button, so closeString is
		 * not updated; Escape always cancels.
		 */
		public void keyReleased( KeyEvent e )
		{
			if( e.getKeyCode() == KeyEvent.VK_ENTER && isValid())
				okPressed( null );
			else if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
				cancelPressed( null );
		}
	
	/**
	 * A null label adds no button: setButtons("Save", null) gives one OK button and no cancel
	 * button.
	 */
	public void setButtons(String ok, String cancel){
		this.okButtonTexts.clear();
		if (ok != null)
			this.okButtonTexts.add(ok);
		
		this.cancelButtonTexts.clear();
		if (cancel != null)
			this.cancelButtonTexts.add(cancel);
	}
	
	/**
	 * ok must not be null, because it is iterated directly; a null cancel array just means no
	 * cancel buttons.
	 */
	public void setButtons(String[] ok, String[] cancel){
		this.okButtonTexts.clear();
		for (String s : ok)
			this.okButtonTexts.add(s);
		
		this.cancelButtonTexts.clear();
		if (cancel != null)
			for (String s : cancel)
				this.cancelButtonTexts.add(s);
	}
	
	/**
	 * The closing listener runs before the dialog is hidden, while isOK and closeString already
	 * hold the result.
	 */
	protected void okPressed(JButton button){
		this.isOK = true;

		if ( button != null )
			closeString = button.getText();
		
		if (closingListener != null){
			closingListener.dialogClosing();
		}
		
		setVisible( false );
	}
	
	/**
	 * Mirror of okPressed, with isOK set to false.
	 */
	protected void cancelPressed( JButton button){
		isOK = false;

		if ( button != null )
			closeString = button.getText();
		
		if (closingListener != null){
			closingListener.dialogClosing();
		}
		
		setVisible( false );
	}
	
}
