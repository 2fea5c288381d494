/*
 * Runs a thread that reads messages from the whiteboard stream in a loop and passes each to
 * handleMessage, whose body is empty here, so every message read is discarded. The loop ends on
 * the first IOException or other Throwable. The constructor only stores its arguments and neither
 * names nor starts the thread.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.Language;

import java.io.IOException;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 *  Controller class
 *
 *
 */
public class WhiteboardController extends Thread implements GC, MSG
{
    Controller                                              controller;
    ClientUserInterface                                                 gui;
    MessageReader                                     min;
    MessageWriter                                       mout;

    public void log( String msg, String details )
    {
    }

    /**
     *  Constructor for WhiteboardController
     */
    public WhiteboardController( Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout )
    {
        this.controller   = controller;
        this.gui   = gui;
        this.min   = min;
        this.mout = mout;
    }

    /**
     * Main loop
     */
    public void run()
    {
      Message m = null;
      try
      {
        while(true)
        {
            m = min.read();
            // handleMessage is declared to throw IOException, which would end this loop through
            // the same handler as a failed read.
            handleMessage( m );
        }
      }
      catch (IOException e)
      {
         // Both text resources are looked up by key and passed to log, which has an empty body, so
         // only the console lines below report the closed connection.
         log( Language.DEFLANG.getString("CONNECTION_TERMINATED"), Language.DEFLANG.getString("CONNECTION_TERMINATED_DETAILS") );
         if( CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL )
         {
            System.out.println("(Whiteboard Controller) LAST MESSAGE:"+m);
            e.printStackTrace();
         }
         else
         {
            System.out.println("[WhiteboardController] "+e);
         }
      }
      catch (Throwable e)
      {
         System.out.println("(Whiteboard Controller) LAST MESSAGE:"+m);
         e.printStackTrace();
      }
    }

    /**
     * Handle a received message
     */
    public void handleMessage( Message m ) throws IOException
    {
    }

}
