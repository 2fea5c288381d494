/*
 * Connects a terminal view to a server-side terminal over a message stream. The constructor starts
 * a thread that reads messages and hands the bytes of each terminal-output message to the user
 * interface. On the sending side, control bytes and window size each go out as their own message
 * type. Reading starts before the constructor returns, so the fields are set first and gui must be
 * ready to receive output at once.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 *  Controller class
 *
 *
 */
public class TerminalController extends Thread implements GC, MSG
{
    Controller                                               controller;
    ClientUserInterface                                                                                               gui;
    MessageReader                                                                                     min;
    MessageWriter                                                                                       mout;
    InputStream                                                                                            in;
    OutputStream                                                                                           out;


    /**
     *  Constructor for TerminalController
     */
    public TerminalController( Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout )
    {
        super( "TerminalController" );
        System.out.println( "[TerminalController] Initialising terminal controller" );

        this.controller = controller;
        this.gui = gui;
        this.min = min;
        this.mout = mout;

        // Starting here means callers need no separate start() call, and a second call would throw
        // IllegalThreadStateException.
        start();
    }

    /**
     * Main loop
     */
    public void run()
    {
      System.out.println("[TerminalController] Starting...");
      Message m = null;
      try
      {
         // Any IOException or other Throwable ends the loop and the thread; the last message
         // printed is null when the first read fails.
         while (true)
         {
            m = min.read();
            handleMessage(m);
         }
      }
      catch (IOException e)
      {
         if( CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL )
         {
            System.out.println("(Terminal Controller) LAST MESSAGE:"+m);
            e.printStackTrace();
         }
         else
         {
             System.out.println("[TerminalController] "+e);
             System.out.println("(Terminal Controller) LAST MESSAGE:"+m);
         }
      }
      catch (Throwable e)
      {
         System.out.println("(Terminal Controller) LAST MESSAGE:"+m);
         e.printStackTrace();
      }
    }

    /**
     * Handle a received message
     */
    public void handleMessage( Message m )
    {
        int type = m.getType();
        System.out.println( "[TerminalController] Received " + m );

        // terminal output from the server
        if( type == 655363 )
        {
            // The payload is passed on as the raw bytes received, with no decoding here.
            byte[] dat = (byte[]) m.get( 0 );
            gui.receivedTerminalOutput( dat );
        }
        else
        {
            System.out.println( "[TerminalController] Unrecognised terminal server message " + m );
        }
    }

  /**
   * Send control characters to the input
   */
  public void sendTerminalControl( byte[] dat )
  {
    sendTerminalControl( dat, 0, dat.length );
  }

  public void sendTerminalControl( char dat )
  {
    sendTerminalControl( new byte[]{(byte)dat} );
  }

  
  /**
   * Send terminal size to the server
   */
  public void setWinSize( int columns, int rows )
  {
    System.out.println( "[TerminalController] Sending size " + columns + "x" + rows );

    Message m = new Message( 655364 );
    // Columns go first and rows second, so reading them back must follow that order.
    m.append( columns );
    m.append( rows );

    try
    {
        // A failed write is printed and dropped, so the caller is not told the size was not sent.
        mout.write( m );
    }
    catch( Exception x )
    {
      System.out.println( "[TerminalController] Unable to send win size: " + x );
    }
  }

  public void sendTerminalControl( byte[] dat, int offset, int length )
  {
    System.out.println( "[TerminalController] Sending " + length + " control characters." );

    // Each control send goes out as one message carrying the given slice of dat, starting at
    // offset and running for length bytes.
    Message m = new Message( 655362 );
    m.append( dat, offset, length);

    try
    {
      mout.write( m );
    }
    catch( Exception x )
    {
      System.out.println( "[TerminalController] Unable to send control data: " + x );
    }
  }
}
