/*
 * A modal Swing dialog that asks for a server host, port and password. The constructor lays out
 * labelled fields in a grid, registers itself as listener on both buttons and all three fields,
 * sizes and centres the window, pre-fills any given host and port, then shows it. Because the
 * dialog is modal, setVisible(true) blocks until actionPerformed hides it. Login or Enter copies
 * the field texts into the three string fields, while Exit or Escape sets them to null, so the
 * getters hold the result once the constructor returns.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.utils.gui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import utils.swing.images.ImageLoader;

public class TechUiLoginDialog extends JDialog  implements ActionListener,KeyListener
{
	JTextField server = new JTextField();
	JTextField port = new JTextField();
	JPasswordField pass = new JPasswordField();
	JLabel lserver,lport,lpass;

	JPanel main = new JPanel();
	JPanel panel = new JPanel();
	JPanel buttons = new JPanel();
	JButton bok,bcancel;

	//Constructor without initial values
	public TechUiLoginDialog( Container frame, ResourceBundle lang)
	{
		this(frame,lang,null,null);
	}

	//Server/Port to pre-fill, may be null
	public TechUiLoginDialog( Container frame, ResourceBundle lang,String inithost, String initport)
	{
		// Being modal, the setVisible call at the end of this constructor does not return until
		// the dialog is hidden again.
		setModal(true);

		//Localised labels
		lserver = new JLabel(lang.getString("SERVER_HOST_OR_IP"));
		lport = new JLabel(lang.getString("SERVER_PORT"));
		lpass = new JLabel(lang.getString("SERVER_PASSWORD"));

		//Buttons with go and cross images
		bok = new JButton(lang.getString("LOGIN"),ImageLoader.getImageIcon("images/16/general/go.png"));
		bcancel = new JButton(lang.getString("EXIT"),ImageLoader.getImageIcon("images/16/general/cross.png"));

		//Centre it according to the size of the frame
		GuiUtils.centreComponent(this,frame,300,300);

		GridBagLayout gbl= new GridBagLayout();
		GridBagConstraints gb = new GridBagConstraints();
		// Labels sit in column 0 and fields in column 1 of rows 0 to 2; with weights of 100
		// against 300, the fields take three quarters of any extra width.
		gbl.setConstraints(lserver,new GridBagConstraints(0,0,1,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		gbl.setConstraints(server,new GridBagConstraints(1,0,1,1,300,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		gbl.setConstraints(lport,new GridBagConstraints(0,1,1,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		gbl.setConstraints(port,new GridBagConstraints(1,1,1,1,300,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		gbl.setConstraints(lpass,new GridBagConstraints(0,2,1,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		gbl.setConstraints(pass,new GridBagConstraints(1,2,1,1,300,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		// Constraints are registered with the layout before the components are added, so the order
		// of the add calls does not affect placement.
		panel.setLayout(gbl);
		panel.add(server);
		panel.add(port);
		panel.add(pass);
		panel.add(lserver);
		panel.add(lport);
		panel.add(lpass);

		getContentPane().add(main);
		main.setLayout(new BorderLayout());
		main.add("Center",panel);
		main.add("South",buttons);


		buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttons.add(bok);
		buttons.add(bcancel);
		bok.addActionListener(this);
		bcancel.addActionListener(this);

		server.addKeyListener(this);
		port.addKeyListener(this);
		pass.addKeyListener(this);

		setTitle(ClientBranding.get().getApplicationName(false)+" "+lang.getString("SERVER_LOGIN"));
		pack();

		// After pack the width is raised to at least 300 and the dialog is recentred, e.g. a
		// packed width of 260 becomes 300 while the packed height is kept.
		Rectangle bounds=getBounds();
		if(bounds.width<300) bounds.width=300;
		GuiUtils.centreComponent(this,frame,bounds.width,bounds.height);

		if(inithost!=null)
		{
			server.setText(inithost);
		}
		if(initport!=null)
		{
			port.setText(initport);
		}

		// When both host and port are pre-filled, focus goes to the password field, the only one
		// left to type.
		if(inithost!=null&&initport!=null)
		{
			pass.requestFocus();
			pass.grabFocus();
		}

		setVisible(true);

		if(inithost!=null&&initport!=null)
		{
			pass.requestFocus();
			pass.grabFocus();
		}
	}

	/**
	 * Each getter returns null if Exit was chosen, and also if the dialog was closed without
	 * either button.
	 */
	public String getServer()
	{
		return sserver;
	}
	public String getPort()
	{
		return sport;
	}
	public String getPass()
	{
		return spass;
	}

	String sserver=null;
	String sport=null;
	String spass=null;
	
	//ActionListener event handling
	public void actionPerformed(ActionEvent e)
	{
		Object o=e.getSource();
		actionPerformed(o);
	}
	public void actionPerformed(Object o)
	{
		// Sources are compared by identity; keyPressed passes the buttons themselves, so keys and
		// clicks share this path, and any other source only hides the dialog.
		if(o==(Object)bok)
		{
			sserver=server.getText();
			sport=port.getText();
			spass=pass.getText();
		}
		else if(o==(Object)bcancel)
		{
			sserver=null;
			sport=null;
			spass=null;
		}
		setVisible(false);
	}
	/**
	 * Since the dialog listens on all three fields, Enter or Escape in any of them acts as Login
	 * or Exit.
	 */
	public void keyPressed(KeyEvent e)
	{
		//If Enter
		if(e.getKeyCode()==KeyEvent.VK_ENTER)
		{
			actionPerformed(bok);
		}
		//If Escape
		else if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
		{
			actionPerformed(bcancel);
		}
	}
	public void keyReleased(KeyEvent e)
	{
		//Nothing to do here
	}
	public void keyTyped(KeyEvent e)
	{
		//Nothing to do here
	}
}
