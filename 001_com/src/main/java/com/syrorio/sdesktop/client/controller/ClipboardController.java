package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.CompressionUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.images.ImageLoader;

public  class ClipboardController extends Thread implements GC, MSG
{

	public void log(String msg, String details)
	{
	}

	Controller controller;
	ClientUserInterface gui;
	MessageReader min;
	MessageWriter mout;

	public ClipboardController(Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout)
	{
		this.controller = controller;
		this.gui = gui;
		this.min = min;
		this.mout = mout;
	}

	public void run()
	{
		Message m = null;

		try
		{
			while (true)
			{
				m = min.read();
				handleMessage(m);
			}
		}
		catch (IOException e)
		{
			log("Connection terminated", "The connection to the remote machine has been terminated.");
			if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL)
			{
				System.out.println("(Clipboard Controller) LAST MESSAGE:" + m);
				e.printStackTrace();
			}
			else
				System.out.println("[ClipboardController] " + e);
		}
		catch (Throwable e)
		{
			System.out.println("(Clipboard Controller) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
	}

	private void newClipboardFolder(String folder, String name) throws IOException
	{
		String orig = name;
		File f = fileInFolder(folder, name);
		f.mkdirs();
	}

	/**
	 * resolves the given name against the folder and makes sure the result
	 * does not lie outside that folder
	 */
	private File fileInFolder(String folder, String name) throws IOException
	{
		File base = new File(folder).getCanonicalFile();
		File f = new File(folder + name);
		if (!f.getCanonicalFile().toPath().startsWith(base.toPath()))
			throw new IOException("Clipboard file name outside of target folder: " + name);
		return f;
	}

	/**
	 * returns a local clipboard write stream inside the given folder,
	 * picking a "Copy of" name if the file already exists
	 */
	private OutputStream getClipboardStream(String folder, String name) throws IOException
	{
		// grab original
		String orig = name;

		File f = fileInFolder(folder, name);

		int copyNumber = 1;

		while (f.exists())
		{
			if (copyNumber == 1)
				name = "Copy of " + orig;
			else
				name = "Copy (" + copyNumber + ") of " + orig;
			f = fileInFolder(folder, name);
			copyNumber++;
		}

		return new BufferedOutputStream(new FileOutputStream(f));
	}

	
	public void sendFilesAndPaste(List files)
	{
		try
		{
			sendFilesAndPaste(files, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	private void sendFilesAndPaste(List files, boolean paste) throws Exception
	{
		String rfiles[] = new String[files.size()];
		for (int i = 0; i < files.size(); i++)
		{
			File file = (File) files.get(i);
			String localfile = file.getName();
			String localdir = file.getCanonicalPath();
			String remotedir = controller.getRemoteTempDir();
			rfiles[i] = remotedir + "/" + localfile;
			localdir = localdir.substring(0, localdir.length() - localfile.length());
			if (i == files.size() - 1)
			{
				if (paste)
					controller.addPutThenPasteRequest(-1, localdir, remotedir, localfile, rfiles);
				else
					controller.addPutThenClipRequest(-1, localdir, remotedir, localfile, rfiles);
			}
			else
			{
				controller.addPutRequest(-1, localdir, remotedir, localfile);
			}
		}
	}

	//stuff for the confirmation-before-send stuff
	List lastFilesSent = null;
	boolean filesWereSent = true;
	String lastStringSent = null;
	public void ignoreCurrentClipboard()
	{
		try
		{
			List files = ClipboardUtil.getClipboardAsFiles();
			lastFilesSent = files;
			filesWereSent = true;
		}
		catch (Exception x)
		{
			try
			{
				String data = ClipboardUtil.getClipboardAsText();
				lastStringSent = data;
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * sends the local client's clipboard to the server
	 * returns true if it was sent, false otherwise
	 * a case of false would be if the clipboard files are unchanged since the last send
	 * @return true if clipboard was sent
	 */
	public boolean sendClipboardAndPaste()
	{
		return sendClipboard(true);
	}
	
	public boolean sendClipboard()
	{
		return sendClipboard(false);
	}
	
	private boolean sendClipboard(boolean paste)
	{
		try
		{
			// first check if there are files
			List files = ClipboardUtil.getClipboardAsFiles();
			
			//return if the clipboard files haven't changed since last send or if they were ignored
			if(lastFilesSent!=null)
			{
				if(files.size()==lastFilesSent.size())
				{
					boolean miss=false;
					for(int i=0;i<files.size();i++)
					{
						File f1 = (File)files.get(i);
						File f2 = (File)lastFilesSent.get(i);
						if(!f1.getCanonicalPath().equals(f2.getCanonicalPath()))
							miss=true;
					}
					//if there was a miss then send them, the user has changed what is in the clipboard
					//if we have already ignored (didnt send), dont send again
					if(!miss) 
					{
						if(filesWereSent || paste) 
							return false;
					}
					//else send them, they're different to last time
				}
			}
			lastFilesSent=files;
			lastStringSent=null;

			// ask for confirmation to send files
			if(GlassOptionPane.showConfirmDialog(gui.getParentFrame(),
							Language.DEFLANG.getString("SEND_CLIPFILES_TO_REMOTE_MACHINE"),
							Language.DEFLANG.getString("SEND_CLIPFILES_TO_REMOTE_MACHINE_TITLE"), 
							ImageLoader.getImageIcon("images/48/general/warning.png")))
			{
				filesWereSent = true;
				sendFilesAndPaste(files,paste);
			}
			else
			{
				filesWereSent = false;
			}
		}

		// its not a list of files, send it as text
		catch (Exception x)
		{
			try
			{
				Message m = new Message(CLIP_PUTSTRING);
				if(paste)
					m=new Message(262161);
				String data = ClipboardUtil.getClipboardAsText();
				if(lastStringSent!=null)
					if(lastStringSent.equals(data))
						return false;
				byte[] compressedData = CompressionUtil.compressString(data, "UTF-8");
				lastStringSent=data;
				m.append(compressedData);
				mout.write(m);
				gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("CLIPBOARD_SENT"),2000);
			}
			catch (Exception e)
			{
				e.printStackTrace();				
				//no clipboard or not valid
				return false;
			}
		}
		return true;
	}
	
	
	public void fetchClipboard(boolean textOnly)
	{
		try
		{
			System.out.println("[ClipboardController] Fetch remote clipboard requested: " + textOnly);
			
			// if the remote computer cant handle file transfer with clipboard
			// or if only textonly was requested, then we switch straight to a get string request
			String[] files = new String[0];
			if (!textOnly)
				files = controller.getRemoteClipboardFiles();
			
			if (files.length != 0)
			{
				// grab the temp directory where we will get the files copied to
				String tmpdir = System.getProperty("java.io.tmpdir");
				if (!tmpdir.endsWith(File.separator))
					tmpdir += File.separator;

				String localfiles[] = new String[files.length];
				for (int i = 0; i < files.length; i++)
				{
					//get the path, but NOT the filename
					int end = Math.max(files[i].lastIndexOf('/'), files[i].lastIndexOf('\\'));
					String dir = files[i].substring(0, end + 1);
					String file = files[i].substring(end + 1);
					localfiles[i] = tmpdir + file;
					if (i == files.length - 1)
					{
						controller.addGetThenClipRequest(-1, tmpdir, dir, file, localfiles);
					}
					else
					{
						controller.addGetRequest(-1, tmpdir, dir, file);
					}
				}
			}
			//otherwise we send a text request then wait for the text
			else
			{
				System.out.println("[ClipboardController] Sending GetString request");
				Message m = new Message(CLIP_GETSTRING);
				mout.write(m);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void handleMessage(Message m) throws IOException
	{
		int type = m.getType();
		if (type == CLIP_PUTSTRING)// basically the clipboard copy part
		{
			System.out.println("[ClipboardController] Handling putstring from remote machine.");

			if (CentralDebugging.MSG_VERBOSE)
				System.out.println("CLIP_PUTSTRING " + m);
			//get the compressed data
			byte[] bytes = (byte[]) m.get(0);
			if (bytes != null)
				System.out.println("[ClipboardServer] Got " + bytes.length + " data from the clipboard");
			else
				System.out.println("[ClipboardServer] Got no (null) data from the clipboard");
			String data = CompressionUtil.decompressString(bytes, "UTF-8");
			if (data != null)
				System.out.println("[ClipboardServer] Decompressed to " + data.length() + " bytes of text data.");
			else
				System.out.println("[ClipboardServer] Error decompressing text data from clipboard.");

			ClipboardUtil.setClipboardAsText(data);
			gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("CLIPBOARD_RECEIVED"),2000);
		}

		//retrieve the clipboard as single string op (NOT files list to be transferred)
		else if (type == CLIP_GETSTRING)
		{
			System.out.println("[ClipboardController] Handling getstring from remote machine.");
			if (CentralDebugging.MSG_VERBOSE)
				System.out.println("CLIP_GETSTRING " + m);
			try
			{
				String data = ClipboardUtil.getClipboardAsText();
				byte[] compressedData = CompressionUtil.compressString(data, "UTF-8");
				m = new Message(CLIP_PUTSTRING);// create
				m.append(compressedData);// put the clipboard in
				mout.write(m);
			}
			catch (Exception e)
			{
			}
		}

		else if (type == CLIP_PACKETS_START)
		{
			if (CentralDebugging.MSG_VERBOSE)
				System.out.println("CLIP_PACKETS_START " + m);

			File savedir = new File((String) m.get(0));
			if (!savedir.equals(controller.clipboardSaveDir))
				throw new IOException("Clipboard folder was not asked for: " + savedir);
			System.out.println("clipboard packets start - " + savedir);
			// 262149 ends the packet sequence
			while (m.getType() != 262149)
			{
				//begin file transfer
				if (m.getType() == 262147)
				{
					boolean dir = false;
					OutputStream fout;
					String fname = (String) m.get(0);// name
					long length = ((Long) m.get(1)).longValue();// size in bytes
					if (m.length() > 2)//= folder
						dir = true;
					long written = 0;//record how many bytes were written
					//convert from linux->dos style and vice versa
					fname = fname.replace('/', File.separatorChar);
					fname = fname.replace('\\', File.separatorChar);

					if (dir)
					{
						System.out.println("Receiving clipboard file - " + fname + " (dir)");
					}
					else
					{
						//Print nicely formatted message
						System.out.println("Receiving clipboard file - " + fname + " (" + length / 1024 + "k)");
					}

					//take special action for folders and files:
					if (dir)
					{
						newClipboardFolder(savedir.getAbsolutePath() + File.separatorChar, fname);
						m = min.read();
					}
					else
					
					{						
						fout = getClipboardStream(savedir.getAbsolutePath() + File.separatorChar, fname);
						try
						{
							m = min.read();//read next message
							long flushDeadline = System.currentTimeMillis() + 300;
							long now = 0;
							// 262148 carries file data
							while (m.getType() == 262148)
							{
								byte[] dat = (byte[]) m.get(0);// get the data
								fout.write(dat);// write to file
								written += dat.length;
								m = min.read();
								now = System.currentTimeMillis();
								if (now > flushDeadline)
								{
									flushDeadline = now + 300;
								}
							}//end while : -until the message tells us we terminate
						}
						finally
						{
							fout.close();
						}
					}
					// the next message has already been read
					continue;
				}//end if file transfer
				else if (m.getType() == 262151)
				{
					String s = (String) m.get(0);
					OutputStream fout = getClipboardStream(savedir.getAbsolutePath() + File.separatorChar, "remote_clipboard_data.txt");
					try
					{
						fout.write(s.getBytes());
					}
					finally
					{
						fout.close();
					}
				}
				m = min.read();//read next message
			}//end while: keep reading ops while there are more queued

			System.out.println("clipboard packets end");
		}//end if clipboard op
	}


}
