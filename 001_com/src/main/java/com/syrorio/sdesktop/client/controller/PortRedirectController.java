/*
 * Wraps a PortRedirector built on the same message reader and writer this controller receives,
 * forwards local and remote redirection requests to it unchanged, and exposes that redirector to
 * other callers.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.util.PortRedirector;

import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * Controller class
 *
 *
 */
public class PortRedirectController
{

   Controller      controller;
   ClientUserInterface         gui;
   MessageReader   min;
   MessageWriter   mout;

   PortRedirector redir;

   /**
    * Create a port-redirect controller
    */
   public PortRedirectController( Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout )
   {
      this.controller = controller;
      this.gui     = gui;
      this.min     = min;
      this.mout  = mout;

      // Created once here, so every redirection added through this controller and every caller of
      // getRedirector share this one instance.
      redir = new PortRedirector( min, mout );

   }

   /**
    * Add a regular redirection
    */
   public void addRedirection( int lport, String host, int rport, long UID )
   {
      // Arguments pass straight through; any checks on ports, host or UID are left to
      // PortRedirector.
      redir.addRedirection( lport, host, rport, UID );
   }

   /**
    * Add a remote redirection (the remote side listens on lport)
    */
   public void addRemoteRedirection( int lport, String host, int rport, long UID )
   {
      redir.addRemoteRedirection( lport, host, rport, UID );
   }

   /**
    * Return the port redirector
    */
   public PortRedirector getRedirector()
   {
      return ( redir );
   }

}
