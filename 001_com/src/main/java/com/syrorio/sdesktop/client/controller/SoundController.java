/*
 * Carries audio in both directions over a message stream. As a thread it reads messages in a loop
 * and hands the byte payload of each sound message to every registered listener, and
 * sendSoundBytes wraps outgoing bytes in a message of the same type and writes it. The listener
 * list is shared between the reading thread and addSoundListener, so both hold listeners_LOCK.
 * Unlike the terminal controller, the constructor does not start the thread, so reading begins
 * only once start() is called, and when audio is disabled in CentralDebugging incoming sound is
 * dropped and nothing is sent.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ProxiedSoundInterface;
import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.sdesktop.util.sound.DefaultSoundCapturer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 *  Controller class
 *
 *
 */
public class SoundController extends Thread implements GC, MSG, ProxiedSoundInterface
{
    Controller                                                                                            controller;
    ClientUserInterface                                                                                                gui;
    MessageReader                                                                                    min;
    MessageWriter                                                                                      mout;
    InputStream                                                                                in;
    OutputStream                                                                                out;
    PortRedirector                                                                      redir;

    /**
     * Guards listeners; handleMessage holds it while calling every listener, so a listener that
     * blocks also blocks addSoundListener.
     */
    Object                                                                                listeners_LOCK  = new Object();

    ArrayList                                                                                listeners = new ArrayList();

    /**
     * Create a Proxied sound controller
     */
    public SoundController( Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout )
    {
        super( "SoundController" );
        System.out.println( "[SoundController] Initialising sound controller" );

        this.controller = controller;
        this.gui = gui;
        this.min = min;
        this.mout = mout;

        // The capturer is handed this controller and only exists when audio is enabled; the
        // constructor keeps no reference to it.
        if( CentralDebugging.ENABLE_AUDIO ) new DefaultSoundCapturer( this );
    }

    /**
     * Main loop
     */
    public void run()
    {
      System.out.println("[SoundController] Starting...");
      Message m = null;
      try
      {
         // Runs until a read or the handler throws; an IOException or any other Throwable ends the
         // loop and the thread, after printing the last message, which is null if the first read
         // failed.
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
            System.out.println("(Sound Controller) LAST MESSAGE:"+m);
            e.printStackTrace();
         }
         else
         {
            System.out.println("[SoundController] " + e );
            System.out.println("(Sound Controller) LAST MESSAGE:"+m);
         }
      }
      catch (Throwable e)
      {
         System.out.println("(Sound Controller) LAST MESSAGE:"+m);
         e.printStackTrace();
      }
    }

    /**
     * Handle a received message
     */
    public void handleMessage( Message m )
    {
      synchronized( listeners_LOCK )
      {
        int type = m.getType();

        // sound data message
        if( type == 655361 )
        {
            // Element 0 is cast to byte[]; any other payload type throws ClassCastException, which
            // reaches run's Throwable handler and stops the thread.
            byte[] dat = (byte[]) m.get( 0 );

            if( CentralDebugging.ENABLE_AUDIO )
            {
               if( CentralDebugging.PRINT_AUDIO_DEBUG ) System.out.println( "[SoundController] Received " + dat.length + " bytes..." );

                // Listeners are called in registration order on the reading thread, each with the
                // same array.
                for(int i=0;i<listeners.size();i++)
                {
                    ProxiedSoundListener listener = (ProxiedSoundListener)listeners.get(i);
                    listener.soundBytes( dat );
                }
            }
        }
        else System.out.println( "[SoundController] Unrecognised sound server message " + m );
      }
    }

    //*****************************************************
    // ProxiedSoundInterface Methods
    //*****************************************************

    public void addSoundListener(ProxiedSoundListener listener)
    {
        synchronized( listeners_LOCK )
        {
            listeners.add(listener);
        }
    }

   /**
    * Send sound over to the sound server
    */
   public void sendSoundBytes( byte[] dat )
   {
     // A null array throws NullPointerException here at dat.length.
     sendSoundBytes( dat, 0, dat.length );
   }

   public void sendSoundBytes( byte[] dat, int offset, int length )
   {
      if( !CentralDebugging.ENABLE_AUDIO ) return;

      if( CentralDebugging.PRINT_AUDIO_DEBUG ) System.out.println( "[Sound Controller] Sending " + length + " bytes..." );

      // The same type as incoming sound; write failures are printed and dropped, so callers cannot
      // tell that a send failed.
      Message m = new Message(655361);
      m.append( dat, offset, length);

      try
      {
         mout.write( m );
      }
      catch( Exception x )
      {
         System.out.println( "[SoundController] Unable to send sound data: " + x );
      }
   }
}
