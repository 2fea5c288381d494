/*
 * Sends a file or a whole directory tree over a MessageWriter as a stream of typed messages, and
 * rebuilds such a stream on the receiving side. The sender emits a base-directory message, then
 * folder-enter and folder-exit pairs around each directory's children, and for each file a header,
 * data chunks (gzip-compressed or raw) and a file-end marker, closing with a session-end message.
 * An optional FTPUtilServer supplies resume offsets, so already-present bytes are skipped. A
 * background SizeReporter thread measures the total size, and its result is slipped into the data
 * stream once. The receiver tracks its current directory by descending and ascending with those
 * folder messages, and it confines every name to the base directory.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.server.controller.InputServer;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.crc.CRC64;
import com.syrorio.utils.zip.GZIPer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * Static helpers only; the static BE_SLOW_UNTIL is shared by every transfer running in the JVM.
 */
public class FTPUtil implements MSG
	{

	/**
	 * Chunk size in bytes used while throttled: 2000 bytes per data message.
	 */
	private static final int BUF_SLOW = 2000;
	/**
	 * Chunk size in bytes when not throttled (80000 bytes); the send buffer is always allocated at
	 * this size.
	 */
	private static final int BUF_FAST = 10 * 8000;

	/**
	 * Epoch milliseconds before which senders use the small chunk; the default Long.MAX_VALUE
	 * keeps every transfer throttled until SPEED_UP_FOREVER is called.
	 */
	public static long BE_SLOW_UNTIL = Long.MAX_VALUE;

	public static void SPEED_UP_FOREVER()
		{
		// Zero lies in the past for any clock reading, so the throttle check is false from now on.
		BE_SLOW_UNTIL = 0;
		}

	public static void SLOW_DOWN_FOREVER()
		{
		BE_SLOW_UNTIL = Long.MAX_VALUE;
		}

	public static boolean deleteFiles( File f )
		{
		// Children are deleted first because File.delete only removes a directory once it is
		// empty.
		if( f.isDirectory() )
			{
			File[] files = f.listFiles();
			for( int i = 0 ; i < files.length ; i++ )
				{
				deleteFiles( files[ i ] );
				}
			}
		// The result reflects only the deletion of f itself; failures on children are not
		// reported.
		return f.delete();
		}

	/**
	 * Digests the first length bytes of the file, or fewer if the file ends sooner; a missing file
	 * yields an empty array.
	 */
	public static byte[] getCRC64( File file , long length ) throws IOException
		{
		if( !file.exists() )
			{
			return new byte[ 0 ];
			}
		InputStream fin = new BufferedInputStream( new FileInputStream( file ) );
		try
			{
		CRC64 crc = new CRC64();
		crc.reset();
		long total = 0;
		int n = 0;
		byte[] buf = new byte[ 4096 ];
		// Reads in 4096-byte steps and trims the last read to the remaining count, e.g. length
		// 10000 reads 4096, 4096, then 1808.
		while ( n != -1 && total < length )
			{
			long rest = length - total;
			if( rest < buf.length )
				{
				n = fin.read( buf , 0 , ( int ) rest );
				}
			else
				{
				n = fin.read( buf , 0 , 4096 );
				}
			if( n > 0 )
				{
				for( int i = 0 ; i < n ; i++ )
					{
					crc.add( buf[ i ] );
					}
				total += n;
				}
			}
		if( CentralDebugging.FILE_TRANSFER )
			{
			System.out.println( "[ReceiveFile] computed CRC for " + file.getName( ) + " based on bytes 0 to " + total + " (max " + length + ")" );
			}
		return crc.getDigest();
			}
		finally
			{
			fin.close();
			}
		}

	/**
	 * Byte-wise equality; arrays of different length, such as the empty result for a missing file
	 * against a real digest, never match.
	 */
	public static boolean crcsMatch( byte[] crc1 , byte[] crc2 )
		{
		if( crc1.length != crc2.length )
			{
			return false;
			}
		for( int i = 0 ; i < crc1.length ; i++ )
			{
			if( crc1[ i ] != crc2[ i ] )
				{
				return false;
				}
			}
		return true;
		}

	public static void putFile( int jobID , int version , FTPUtilServer utilserver , MessageWriter mout , String localdir , String remotedir , String localfile , long maxAllowedFileSize ) throws IOException
		{
		// The fresh one-element array is a cancel flag that nothing else can set, and with no GUI
		// there is no progress reporting.
		putFile( jobID , version , utilserver , mout , localdir , remotedir , localfile , new boolean[ 1 ] , null , maxAllowedFileSize );
		}

	/**
	 * Background thread, started by its own constructor at minimum priority, that computes the
	 * total size of the item being sent and publishes it in totalSize.
	 */
	static class SizeReporter extends Thread
		{
		private File			fileOrDir;
		private boolean			die			= false;
		/**
		 * Stays -1 until run finishes; the sending loop reads it, forwards the value once and
		 * writes -1 back.
		 */
		public volatile long	totalSize	= -1;

		public SizeReporter( File fileOrDir )
			{
			super( "SizeReporter" );
			this.setPriority( Thread.MIN_PRIORITY );
			this.fileOrDir = fileOrDir;
			this.start();
			}

		/**
		 * Returns -1 as soon as the die flag is seen, and that -1 propagates up through every
		 * enclosing directory level.
		 */
		public long recursiveSize( File fileOrDir )
			{
			if( die )
				{
				return -1;
				}
			if( fileOrDir.isDirectory() )
				{
				File[] files = fileOrDir.listFiles();
				long total = 0;
				for( File f : files )
					{
					long result = recursiveSize( f );
					if( result == -1 )
						{
						return -1;
						}
					else
						{
						total += result;
						}
					}
				return total;
				}
			else
				{
				return fileOrDir.length();
				}
			}

		@Override
		public void run()
			{
			// Uses FileUtil.recursiveSize rather than the method above, so the die flag has no
			// effect on this computation.
			totalSize = FileUtil.recursiveSize( fileOrDir );
			}

		public void die()
			{
			this.die = true;
			}

		}

	/**
	 * Brackets the recursive send between an FTP_BASEDIR message and a session-end message, both
	 * carrying remotedir, so the receiver knows where the session starts and stops.
	 */
	public static void putFile( int jobID , int version , FTPUtilServer utilserver , MessageWriter mout , String localdir , String remotedir , String localfile , boolean[] cancel , ClientUserInterface gui , long maxAllowedFileSize ) throws IOException
		{
		File toput = new File( localdir + File.separatorChar + localfile );
		Message m = new Message( FTP_BASEDIR );
		m.append( remotedir );
		mout.write( m );
		SizeReporter sizeReporter = new SizeReporter( new File( localdir , localfile ) );

		if( CentralDebugging.FILE_TRANSFER )
			{
			System.out.println( "[PutFile] basedir " + remotedir );
			}

		// A start point of -1 lets the server-supplied resume offset decide where a top-level file
		// starts.
		putFile( jobID , version , utilserver , mout , remotedir , toput , cancel , gui , -1 , sizeReporter , maxAllowedFileSize );

		if( CentralDebugging.FILE_TRANSFER )
			{
			System.out.println( "[PutFile] end session" );
			}

		// Session end; the receiver's main loop stops on this type.
		m = new Message( 458761 );
		m.append( remotedir );
		mout.write( m );

		}

	/**
	 * Same session framing as putFile, but a top-level file is always sent from byte 0.
	 */
	public static void putFileNoRestart( int jobID , int version , FTPUtilServer utilserver , MessageWriter mout , String localdir , String remotedir , String localfile , boolean[] cancel , ClientUserInterface gui , long maxAllowedFileSize ) throws IOException
		{
		File toput = new File( localdir + File.separatorChar + localfile );
		Message m = new Message( FTP_BASEDIR );
		m.append( remotedir );
		mout.write( m );

		SizeReporter sizeReporter = new SizeReporter( new File( localdir , localfile ) );

		if( CentralDebugging.FILE_TRANSFER )
			{
			System.out.println( "[PutFile] basedir " + remotedir );
			}

		// Start point 0 skips the resume lookup for a top-level file; a directory ignores this
		// value because its children take their offsets from getStartPoints.
		putFile( jobID , version , utilserver , mout , remotedir , toput , cancel , gui , 0 , sizeReporter , maxAllowedFileSize );

		if( CentralDebugging.FILE_TRANSFER )
			{
			System.out.println( "[PutFile] end session" );
			}

		m = new Message( 458761 );
		m.append( remotedir );
		mout.write( m );

		}

	private static void putFile( int jobID , int version , FTPUtilServer utilserver , MessageWriter mout , String remotedir , File file , boolean[] cancel , ClientUserInterface gui , long startPoint , SizeReporter sizeReporter , long maxAllowedFileSize ) throws IOException
		{
		boolean GZIP_DATA = false;

		// A cancelled transfer tells the size thread to stop and sends nothing more for this item.
		if( cancel[ 0 ] )
			{
			sizeReporter.die();
			return;
			}
		if( file.isDirectory() )
			{
			if( CentralDebugging.FILE_TRANSFER )
				{
				System.out.println( "[PutFile] into folder " + file );
				}
			File[] files = file.listFiles();
			// When listFiles returns null, no enter or exit message is sent, so the receiver's
			// directory depth stays unchanged.
			if( files != null )
				{
				// Folder-enter message; the receiver resolves the name under its current directory
				// and creates it.
				Message m = new Message( 458757 );
				m.append( file.getName() );
				mout.write( m );

				String path = remotedir;

				if( path.endsWith( "\\" ) || path.endsWith( "/" ) )
					{
					path = path.substring( 0 , path.length() - 1 );
					}

				// Drops one trailing separator before appending, e.g. remotedir "out/" and folder
				// "docs" give "out/docs".
				path = path + "/" + ( file.getName() );

				// The returned offsets are indexed in parallel with files, so startPoints[i]
				// belongs to files[i].
				long[] startPoints = utilserver != null ? utilserver.getStartPoints( files , path ) : null;

				for( int i = 0 ; i < files.length && !cancel[ 0 ] ; i++ )
					{
					putFile( jobID , version , utilserver , mout , path , files[ i ] , cancel , gui , startPoints != null ? startPoints[ i ] : -1 , sizeReporter , maxAllowedFileSize );
					}
				if( CentralDebugging.FILE_TRANSFER )
					{
					System.out.println( "[PutFile] exit folder " + file );
					}

				// Folder-exit is sent even after cancellation so that enter and exit stay paired
				// and the receiver's current directory returns to the parent.
				m = new Message( 458768 );
				m.append( file.getName() );
				mout.write( m );
				}
			}
		else
			{
			final String dir = file.getParent(), fname = file.getName();
			int gzip_strike = 0;
			// Compression is enabled per file by peer version; the local flag is reset for every
			// file.
			if( version >= 200200 )
				{
				GZIP_DATA = true;
				}
			long start = startPoint;

			if( start == -1 && utilserver != null )
				{
				try
					{
					// Asks the server how much of this file already exists on the remote side.
					start = utilserver.getStartPoint( file , remotedir , file.getName() );
					}
				catch( FileNotFoundException e )
					{
					if( gui != null )
						{
						gui.updateFTPProgressError( jobID , e.getMessage() );
						}
					// the file cannot be read, so it is skipped before its header is sent
					return;
					}
				catch( Exception e )
					{
					System.out.println( "(Ignored) Error getting start point for " + file.getName() + " - " + e );
					// Any other lookup failure falls back to sending the whole file.
					start = 0;
					}
				}

			if( start == -1 )
				{
				start = 0;
				}

			if( CentralDebugging.FILE_TRANSFER )
				{
				System.out.println( "[PutFile] got start point for " + fname + " " + start );
				}
			// Bytes still to send, e.g. a 5000-byte file resumed at 3000 gives 2000.
			final long max = file.length() - start;
			int total = 0, n = 0, bufLimit = BUF_FAST;
			boolean fileOpen = false;
			byte[] buffer = new byte[ BUF_FAST ];
			try
				{
				if( CentralDebugging.FILE_TRANSFER )
					{
					System.out.println( "[PutFile] beginning transfer of " + fname + " " + start );
					}

				// The limit is tested against the remaining bytes, not the whole file size; -1
				// disables the check.
				final boolean fileTransferExceedsLimit = maxAllowedFileSize > -1 && max > maxAllowedFileSize;

				if( fileTransferExceedsLimit )
					{
					System.out.println( "[FTPUtil] File transfer of " + file.getName() + " exceeds file transfer size limit (" + max + " > " + maxAllowedFileSize + ")" );
					if( gui != null )
						{
						gui.updateFTPProgressError( jobID , getFileSizeError( maxAllowedFileSize ) );
						}

					// Sent in place of a file header, so no data follows for this file and the
					// receiver only reports the limit.
					Message m = new Message( 458800 );
					m.append( maxAllowedFileSize );
					mout.write( m );
					}
				else if( start != file.length() )
					{
					// Header field order (name, sender parent dir, remaining bytes, start,
					// last-modified) must match the reads in receiveFile.
					Message m = new Message( 458758 );
					m.append( fname );
					m.append( dir );
					m.append( max );
					m.append( start );
					m.append( file.lastModified() );
					mout.write( m );
					// Marks that a header has gone out, so a failure must still be followed by
					// FTP_FILEEND.
					fileOpen = true;

					RandomAccessFile fin = new RandomAccessFile( file , "r" );
					// Reading starts at the resume offset; the receiver truncates its copy to the
					// same start point before appending.
					fin.seek( start );
					try
						{
						// Ends only at end of file or on cancel; a cancelled file still gets its
						// FTP_FILEEND below.
						while ( n != -1 && !cancel[ 0 ] )
							{
							bufLimit = BUF_FAST;
							// The throttle is rechecked on every chunk, so a change to
							// BE_SLOW_UNTIL takes effect during a running transfer.
							if( System.currentTimeMillis() < BE_SLOW_UNTIL )
								{
								bufLimit = BUF_SLOW;
								}
							n = fin.read( buffer , 0 , bufLimit );
							if( n > 0 )
								{

								// The size reporter's result is forwarded once, in the middle of
								// the data messages; the receiver accepts this type inside its
								// data loop.
								if( sizeReporter.totalSize != -1 )
									{
									m = new Message( 458793 );
									m.append( sizeReporter.totalSize );
									sizeReporter.totalSize = -1;
									mout.write( m );
									}

								if( CentralDebugging.FILE_TRANSFER )
									{
									System.out.println( "[PutFile] sending data " + n );
									}

								if( gui != null )
									{
									// Progress is reported with the count before this chunk plus
									// the chunk size n.
									gui.updateFTPProgress( jobID , true , dir , fname , total , max , n );
									}
								total += n;
								// Chunks of 1024 bytes or fewer are always sent raw.
								if( GZIP_DATA && n > 1024 )
									{
									m = new Message( 458776 );
									int orig_size = n;
									byte[] tmp = GZIPer.s_compress( buffer , 0 , n );
									int new_size = tmp.length;
									// A 2000-byte chunk that compresses to 1800 bytes gives a
									// ratio of 0.9, which counts as a strike; a chunk at 0.85 or
									// better resets the count.
									double comp_rat = new_size / (double) orig_size;
									// Stop compressing after four poorly compressible chunks in a row
									if( comp_rat > 0.85 )
										{
										gzip_strike++;
										}
									else
										{
										gzip_strike = 0;
										}
									if( gzip_strike >= 4 )
										{
										// The fourth consecutive strike switches compression off
										// for the rest of this file; that chunk itself is still
										// sent compressed.
										GZIP_DATA = false;
										}
									if( CentralDebugging.FILE_TRANSFER )
										{
										System.out.println( "[PutFile] compressed data " + n + " (" + tmp.length + ")" );
										}
									m.append( tmp );
									}
								else
									{
									if( CentralDebugging.FILE_TRANSFER )
										{
										System.out.println( "[PutFile] uncompressed data " + n );
										}
									// Raw data message; buffer is refilled by the next read, so
									// the message is written in this same iteration.
									m = new Message( 458759 );

									// Warning, do not use the gets() method!
									m.appendRef_WARNING_NO_GETS( buffer , 0 , n );
									}
								long taken = System.currentTimeMillis();
								mout.write( m );
								taken = System.currentTimeMillis() - taken;
								// Writes slower than 50 ms are logged to show a blocked or slow
								// connection.
								if( taken > 50 )
									{
									System.out.println( "FTP write took " + taken + "ms" );
									}
								}
							}
						}
					catch( Exception failure )
						{
						try
							{
							fin.close();
							}
						catch( Exception e )
							{
							}
						// After closing the file, the failure is rethrown to the outer handler,
						// which sends the file end if the header was already sent.
						throw failure;
						}

					try
						{
						fin.close();
						}
					catch( Exception e )
						{
						}

					if( CentralDebugging.FILE_TRANSFER )
						{
						System.out.println( "[PutFile] file end " + fname );
						}
					m = new Message( FTP_FILEEND );
					mout.write( m );
					fileOpen = false;
					}
				else
					{
					if( CentralDebugging.FILE_TRANSFER )
						{
						System.out.println( "[PutFile] no data transfer required for " + fname );
						}
					}
				if( gui != null )
					{
					// Final progress call with zero new bytes marks the file as done.
					gui.updateFTPProgress( jobID , true , dir , fname , total , max , 0 );
					}
				}
			catch( Exception e )
				{
				System.out.println( "Failed to transfer file " + fname );
				if( gui != null )
					{
					gui.updateFTPProgressError( jobID , "Failed to transfer file " + fname );
					}
				// the receiver reads a started file up to its end, so the end is still sent
				if( fileOpen )
					{
					// Per-file failures are swallowed here, so the directory walk carries on with
					// the next file.
					mout.write( new Message( FTP_FILEEND ) );
					}
				}
			}
		}

	/**
	 * Canonicalizes base plus name and rejects any result outside the base, e.g. base "/in/" with
	 * name "../x" resolves to "/x" and throws; callers pass a base ending in a separator, so a
	 * sibling such as "/inbox" is not accepted either.
	 */
	private static String resolveInside( String basePath , String name ) throws IOException
		{
		String target = new File( basePath + name ).getCanonicalPath();
		if( !target.startsWith( basePath ) )
			{
			throw new IOException( "Invalid file name " + name );
			}
		return target;
		}

	/**
	 * Picks the largest exact unit, e.g. 10485760 gives "10" megabytes, 2048 gives "2" kilobytes
	 * and 1536 falls through to bytes.
	 */
	private static String getFileSizeError( long maxAllowedFileSize )
		{
		final String sizeString;
		if( maxAllowedFileSize % ( 1024 * 1024 ) == 0 )
			{
			sizeString = ( maxAllowedFileSize / ( 1024 * 1024 ) ) + " " + Language.get( "MEGABYTES" );
			}
		else if( maxAllowedFileSize % 1024 == 0 )
			{
			sizeString = ( maxAllowedFileSize / 1024 ) + " " + Language.get( "KILOBYTES" );
			}
		else
			{
			sizeString = maxAllowedFileSize + " " + Language.get( "BYTES" );
			}

		return Language.get( "FILE_SIZE_EXCEEDED_ERROR" , sizeString );
		}

	public static void receiveFile( final int jobID , final MessageReader min ) throws IOException
		{
		receiveFile( jobID , min , null , null , null );
		}

	public static void receiveFile( final int jobID , final MessageReader min , final InputServer pasty ) throws IOException
		{
		receiveFile( jobID , min , null , pasty , null );
		}

	public static void receiveFile( final int jobID , final MessageReader min , ClientUserInterface gui ) throws IOException
		{
		receiveFile( jobID , min , gui , null , null );
		}

	public static void receiveFile( final int jobID , final MessageReader min , ClientUserInterface gui , final ImmediateFileTransferListener listener ) throws IOException
		{
		receiveFile( jobID , min , gui , null , listener );
		}

	/**
	 * Handles one incoming session: a clipboard file list, a job-finished notice, or a framed file
	 * transfer that runs until the session-end message.
	 */
	public static void receiveFile( final int jobID , final MessageReader min , ClientUserInterface gui , final InputServer pasty , final ImmediateFileTransferListener listener ) throws IOException
		{

		Message m = min.read();

		boolean useMMove = false;

		if( pasty != null )
			{
			// When required, file creation and writes go through pasty's vista calls instead of
			// RandomAccessFile.
			useMMove = pasty.isVistaFileTransferRequired();
			}

		if( CentralDebugging.FILE_TRANSFER )
			{
			System.out.println( "[ReceiveFile] use mmove " + useMMove );
			}

		// Clipboard messages carry one local path per element; 458777 also pastes the files, and
		// both return without reading anything further.
		if( m.getType() == 458777 || m.getType() == 458785 )
			{
			ArrayList<File> list = new ArrayList<File>();
			for( int i = 0 ; i < m.length() ; i++ )
				{
				File f = new File( ( String ) m.get( i ) );
				list.add( f );
				if( CentralDebugging.FILE_TRANSFER )
					{
					System.out.println( "[ReceiveFile] clipboard file " + f.getName() );
					}
				}

			try
				{
				ClipboardUtil.setClipboardAsFiles( list );
				if( m.getType() == 458777 )
					{
					if( CentralDebugging.FILE_TRANSFER )
						{
						System.out.println( "[ReceiveFile] sending paste" );
						}
					pasty.sendPasteKeys();
					}
				}
			catch( Exception e )
				{
				}

			return;
			}

		// Job-finished notices are handed to pasty unread and end the call.
		if( m.getType() == 458792 )
			{
			pasty.notifyJobFinished( m );
			return;
			}
		else if( m.getType() != FTP_BASEDIR )
			{
			throw new IOException( "Out of sync - expected FTP_BASEDIR(" + FTP_BASEDIR + ") but got " + m.getType() );
			}
		File basedir = new File( ( String ) m.get( 0 ) );

		if( CentralDebugging.FILE_TRANSFER )
			{
			System.out.println( "[ReceiveFile] basedir " + basedir );
			}

		try
			{
			// m starts as the FTP_BASEDIR message, so the loop always reads at least once.
			while ( m.getType() != 458761 )
				{
				m = min.read();

				// With a listener, only file headers and size-limit notices are handled, so folder
				// messages are ignored and all file data goes to the listener.
				if( listener == null || m.getType() == 458758 || m.getType() == 458800 )
					{

					if( m.getType() == 458800 )
						{
						System.out.println( "[FTPUtil] File transfer exceeded file limit." );
						final long max = m.getNextLong();
						if( gui != null )
							{
							gui.updateFTPProgressError( jobID , getFileSizeError( max ) );
							}
						}
					else if( m.getType() == 458758 )
						{
						// Fields are read in the sender's header order; start, last-modified and
						// the limit flag are optional and read only when the message has that many
						// elements.
						String name = m.getNextString();
						String dir = m.getNextString();
						final long max = m.getNextLong();
						int total = 0;

						if( CentralDebugging.FILE_TRANSFER )
							{
							System.out.println( "[ReceiveFile] file name " + name );
							}

						if( CentralDebugging.FILE_TRANSFER )
							{
							System.out.println( "[ReceiveFile] file dir " + dir );
							}
						long start = 0;
						if( m.length() > 3 )
							{
							start = m.getNextLong();
							}

						long lastmod = -1;
						if( m.length() > 4 )
							{
							lastmod = m.getNextLong();
							}

						boolean doesTransferExceedFileSizeLimit = false;

						if( m.length() > 5 )
							{
							doesTransferExceedFileSizeLimit = m.getNextBoolean();
							}

						if( doesTransferExceedFileSizeLimit )
							{
							System.out.println( "-------------- TOO BIG!" );
							// The file is skipped; the loop goes on to read the next message.
							continue;
							}

						if( CentralDebugging.FILE_TRANSFER )
							{
							System.out.println( "[ReceiveFile] start point " + start );
							}

						String path = null;

						RandomAccessFile fout = null;
						long fp = 0;
						String filename = null;

						if( listener != null )
							{
							// A listener receives data in memory, so no path is resolved and
							// nothing is written to disk here.
							listener.setFileLength( max );
							}
						else
							{
							path = basedir.getCanonicalPath();
							if( !path.endsWith( File.separator ) )
								{
								path += File.separator;
								}

							// Throws for names that escape the current directory; this happens
							// outside the inner try, so the outer handler drains the session.
							filename = resolveInside( path , name );

							try
								{
								if( useMMove )
									{
									if( CentralDebugging.FILE_TRANSFER )
										{
										System.out.println( "[ReceiveFile] vista set file length " + start );
										}
									pasty.vistaSetFileLength( filename , start );
									// fp tracks the write offset for the vista writes, since they
									// take an explicit position.
									fp = start;
									}
								else
									{
									if( start > 0 )
										{
										if( new File( filename ).length( ) != start )
											{
											System.out.println( "Appending to file (before end)" );
											}
										fout = new RandomAccessFile( filename , "rw" );
										fout.seek( start );
										}
									else
										{
										fout = new RandomAccessFile( filename , "rw" );
										}
									// Cuts the file to the start point, so a longer old copy loses
									// its stale tail, e.g. a 5000-byte file resumed at 3000 is
									// trimmed to 3000 before new data is appended.
									fout.setLength( start );
									if( CentralDebugging.FILE_TRANSFER )
										{
										System.out.println( "[ReceiveFile] nonvista set file length " + start );
										}
									}
								}
							catch( Exception e )
								{
								System.out.println( "Failed to open file for writing " + e );
								// With no open file, incoming chunks are still read and discarded,
								// which keeps the stream in step.
								fout = null;
								}
							}

						try
							{

							m = min.read();
							// Consumes raw chunks, compressed chunks and size reports until any
							// other type arrives, which must be FTP_FILEEND.
							while ( m.getType() == 458759 || m.getType() == 458776 || m.getType() == 458793 )
								{
								if( m.getType() == 458793 )
									{
									final long size = m.getNextLong();
									System.out.println( "[FTPUtil] Remote size reported total size of " + size );

									// The total size goes to the GUI only when there is a
									// destination that accepts data.
									if( gui != null && ( useMMove || fout != null ) )
										{
										gui.updateFTPProgress( jobID , size );
										}
									}
								else
									{

									byte[] dat = ( byte[] ) m.get( 0 );
									if( m.getType() == 458776 )
										{
										if( CentralDebugging.FILE_TRANSFER )
											{
											System.out.println( "[ReceiveFile] compressed file data " + dat.length );
											}
										// Compressed chunks are inflated before writing, so total
										// counts original bytes.
										dat = GZIPer.s_decompress( dat );
										}

									if( CentralDebugging.FILE_TRANSFER )
										{
										System.out.println( "[ReceiveFile] file data " + dat.length );
										}

									try
										{
										if( listener != null )
											{
											listener.fileDataReceived( dat );
											}
										else
											{
											if( useMMove )
												{
												if( CentralDebugging.FILE_TRANSFER )
													{
													System.out.println( "[ReceiveFile] vista write file data " + dat.length + "@" + fp );
													}
												pasty.vistaWriteFilePath( filename , fp , dat );
												fp += dat.length;
												}
											else
												{
												if( fout != null )
													{
													fout.write( dat );
													}
												if( CentralDebugging.FILE_TRANSFER )
													{
													System.out.println( "[ReceiveFile] nonvista write file data " + dat.length );
													}
												}
											}
										if( gui != null )
											{
											gui.updateFTPProgress( jobID , false , dir , name , total , max , dat.length );
											}
										// Only chunks that were written without error add to
										// total.
										total += dat.length;
										}
									catch( Exception e )
										{
										System.out.println( "Problem writing to file " + e );
										try
											{
											if( fout != null )
												{
												fout.close();
												}
											}
										catch( Exception ex )
											{
											}
										// After a write error, the rest of the file's chunks are
										// read and dropped.
										fout = null;
										}
									}
								m = min.read();
								}
							if( gui != null && ( useMMove || fout != null ) )
								{
								gui.updateFTPProgress( jobID , false , dir , name , total , max , 0 );
								}

							// Any other type means the sender and receiver disagree on framing.
							if( m.getType() != FTP_FILEEND )
								{
								throw new IOException( "Out of sync - expected FTP_FILEEND(" + FTP_FILEEND + ") but got " + m.getType() );
								}
							else
								{
								if( CentralDebugging.FILE_TRANSFER )
									{
									System.out.println( "[ReceiveFile] file end " + name );
									}
								}
							}
						catch( IOException e )
							{
							try
								{
								// Cleanup is best effort: pasty or fout may be null here, and
								// their errors are ignored before the failure is rethrown to the
								// outer handler.
								pasty.vistaCloseFile( filename );
								}
							catch( Exception ex )
								{
								}
							try
								{
								fout.close();
								}
							catch( Exception ex )
								{
								}
							throw e;
							}

						// A listener is told the file is complete only on success.
						if( listener != null )
							{
							listener.finished();
							}
						else if( useMMove )
							{
							pasty.vistaCloseFile( filename );
							}
						else if( fout != null )
							{

							fout.close();
							}

						// The sender's modification time is applied after closing, so later writes
						// cannot change it.
						if( listener == null && lastmod != -1 )
							{
							if( useMMove )
								{
								pasty.vistaSetLastMod( filename , lastmod );
								}
							else
								{
								new File( filename ).setLastModified( lastmod );
								}
							}
						}
					else if( m.getType() == 458757 )
						{
						String name = ( String ) m.get( 0 );

						if( CentralDebugging.FILE_TRANSFER )
							{
							System.out.println( "[ReceiveFile] into folder " + name );
							}

						String path = basedir.getCanonicalPath();
						if( !path.endsWith( File.separator ) )
							{
							path += File.separator;
							}

						// Descends one level; the name is confined to the current directory.
						basedir = new File( resolveInside( path , name ) );
						if( !basedir.exists( ) )
							{
							if( !basedir.mkdirs( ) )
								{
								// In vista mode a failed mkdirs is tolerated.
								if( !useMMove )
									{
									throw new IOException( "Could not make directory " + basedir );
									}
								}
							}

						}
					else if( m.getType() == 458768 )
						{
						// Ascends one level, matching the sender's folder-exit that follows each
						// folder-enter.
						basedir = basedir.getParentFile();

						if( CentralDebugging.FILE_TRANSFER )
							{
							System.out.println( "[ReceiveFile] exit folder" );
							}
						}
					}
				}

			if( CentralDebugging.FILE_TRANSFER )
				{
				System.out.println( "[ReceiveFile] end session" );
				}
			}
		catch( Throwable e )
			{
			e.printStackTrace();
			System.out.println( "Error in FTP session - reading until end of session" );
			// Reads and discards messages until session end, so the next call starts on a fresh
			// session; a read failure here escapes as IOException.
			while ( m.getType() != 458761 )
				{
				m = min.read();
				}
			}
		}
	}
