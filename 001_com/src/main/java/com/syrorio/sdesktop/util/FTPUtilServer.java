/*
 * Compares files at the two ends of a connection by CRC, so that a transfer can tell which local
 * files already match their remote copies. The constructor starts a daemon thread whose run loop
 * answers requests arriving on serv_in and writes the replies to serv_out. getStartPoints and
 * getStartPoint send requests on client_out and block on client_in until the reply arrives. Each
 * exchange first compares a CRC over at most the first 4096 bytes, and a full-file CRC is only
 * computed when those short CRCs match; any difference yields a start point of 0.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.MSG;

import java.io.File;
import java.io.IOException;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/** 
 * This class is responsible for transferring CRCs datum one way (one side
 * will always be a server, the other the client).
 */
public class FTPUtilServer extends Thread implements MSG {

  /**
   * serv_in and serv_out carry the requests this object answers in run; client_in and client_out
   * carry the requests it sends itself and the replies to them.
   */
  MessageReader serv_in;
  MessageWriter serv_out;
  MessageReader client_in;
  MessageWriter client_out;

  public FTPUtilServer(MessageReader serv_in, MessageWriter serv_out,  MessageReader client_in, MessageWriter client_out) {
    this.serv_in = serv_in;
    this.serv_out = serv_out;
    this.client_in = client_in;
    this.client_out = client_out;
    // As a daemon, this reply loop never keeps the JVM alive by itself. It starts at once, so
    // requests are served as soon as the object exists.
    setDaemon(true);
    start();
  }
  public void run() {
    try {
      // Serves one request per pass until a read, write or cast throws, which ends the thread.
      while (true) {
        Message m = serv_in.read();
        // This is the type getStartPoints sends: element 0 is the folder, followed by one
        // sub-message per file. Any other message is handled as a single-file request.
        if (m.getType() == 458789) {
          String remotedir = (String)m.get(0);
          // Both slash kinds become the local separator, so a folder path written in either
          // Windows or Unix style resolves here.
          remotedir = remotedir.replace('\\',File.separatorChar);
          remotedir = remotedir.replace('/',File.separatorChar);
          if (CentralDebugging.FILE_TRANSFER) {
            System.out.println("[CrcUtil] CRCs requested in folder "+remotedir);
          }
          Message response = new Message();
          // The reply holds one sub-message for each file entry, in request order, because
          // getStartPoints reads the reply by index.
          for (int i = 1; i < m.length(); i++) {
            Message mm = (Message)m.get(i);
            Message ret;
            // An empty entry, which the asker sends for a folder or for a file with an empty CRC,
            // gets an empty reply.
            if (mm.length() == 0) {
              ret = new Message();
              if (CentralDebugging.FILE_TRANSFER) {
                System.out.println("[CrcUtil] ignored file");
              }
            } else {
              String remotefile = (String)mm.get(0);
              long llen = ((Long)mm.get(1)).longValue();
              byte[] crc64 = (byte[])mm.get(2);
              if (CentralDebugging.FILE_TRANSFER) {
                System.out.println("[CrcUtil] CRCs requested on file "+remotefile);
              }
              File file = new File(remotedir+File.separatorChar+remotefile);
              long rlen = file.length();
              // An empty reply tells the asker to use start point 0. For example, 10000 bytes here
              // against 9000 there is rejected without computing any CRC.
              if (llen != rlen) {
                ret = new Message();
                if (CentralDebugging.FILE_TRANSFER) {
                  System.out.println("[CrcUtil] lengths differ, sending 0 as start point");
                }
              } else {
                // The short CRC covers the same prefix the asker used, min(length, 4096); a
                // full-file CRC is only computed when this prefix matches.
                byte[] mycrc64 = FTPUtil.getCRC64(file, Math.min(llen, 4096L));
                if (FTPUtil.crcsMatch(crc64, mycrc64)) {
                  byte[] fullcrc64 = FTPUtil.getCRC64(file, rlen);
                  ret = new Message();
                  ret.append(fullcrc64);
                  if (CentralDebugging.FILE_TRANSFER) {
                    System.out.println("[CrcUtil] short CRCs same, sending full CRC back");
                  }
                } else {
                  if (CentralDebugging.FILE_TRANSFER) {
                    System.out.println("[CrcUtil] short CRCs differ, sending 0 as start point");
                  }
                  ret = new Message();
                }
              }
            }
            response.append(ret);
          }
          serv_out.write(response);
        } else {
          // otherwise a single-file CRC request
          byte[] crc64 = (byte[])m.get(0);
          String remotedir = (String)m.get(1);
          String remotefile = (String)m.get(2);
          Long len = ((Long)m.get(3));
          Message ret = new Message(458771);
          File file = new File(remotedir+File.separatorChar+remotefile);
          long flen = file.length();
          // Uses the prefix length sent by the asker, so both CRCs cover the same bytes.
          byte[] mycrc64 = FTPUtil.getCRC64(file, len.longValue());
          if (FTPUtil.crcsMatch(crc64, mycrc64)) {
            byte[] fullcrc64 = FTPUtil.getCRC64(file, flen);
            ret.append(fullcrc64);
            ret.append(flen);
          } else {
            ret.append(new byte[0]);
            ret.append(0L);
          }
          serv_out.write(ret);
        }
      }
    } catch (IOException e) {
      // I/O failures are printed briefly unless full stack traces are switched on; either way the
      // loop is over.
      if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
        e.printStackTrace();
      } else {
        System.out.println("[FTPUtilServer] "+e);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks the other end, in one round trip, which of the given files already match their copies in
   * rdir. Returns one value per local file, in the same order: -1 for a folder, the file length
   * when length and full CRC agree on both ends, and 0 otherwise.
   */
  public long[] getStartPoints(File[] localFiles, String rdir) throws IOException {

    long[] startPoints = new long[localFiles.length];

    Message m = new Message(458789);
    m.append(rdir);
    if (CentralDebugging.FILE_TRANSFER) {
      System.out.println("[CrcUtil] start points requested for " + localFiles.length + " files");
    }
    if (CentralDebugging.FILE_TRANSFER) {
      System.out.println("[CrcUtil] calculating local short CRCs");
    }
    for (int i = 0; i < localFiles.length; i++) {
      File localFile = localFiles[i];
      startPoints[i] = 0L;
      if (localFile.isDirectory()) {
        // Folders are marked -1 here, and the second pass leaves that mark in place.
        startPoints[i] = -1L;
        m.append(new Message());
      } else {
        long len = Math.min(localFile.length(), 4096L);
        byte[] crc64 = FTPUtil.getCRC64(localFile, len);
        // An empty CRC sends an empty entry; the server answers it with an empty reply, so the
        // slot ends at 0.
        if (crc64.length == 0) {
          m.append(new Message());
        } else {
          Message mm = new Message();
          mm.append(localFile.getName());
          mm.append(localFile.length());
          mm.append(crc64);
          m.append(mm);
        }
      }
    }
    if (CentralDebugging.FILE_TRANSFER) {
      // Element 0 is the folder, so the number of file entries is one less than the message
      // length.
      System.out.println("[CrcUtil] sending local short CRCs (" + (m.length()-1) + ")");
    }
    // send list of short CRCs
    client_out.write(m);
    // get list of full CRCs (if identical) for short CRCs
    m = client_in.read();
    if (CentralDebugging.FILE_TRANSFER) {
      System.out.println("[CrcUtil] received remote CRCs (" + m.length() + ")");
    }
    // Reply entry i belongs to localFiles[i]. A non-empty entry means the remote length and short
    // CRC matched, so only the full CRC is left to check; for example, a 10000-byte file whose
    // full CRCs agree gets 10000.
    for (int i = 0; i < localFiles.length; i++) {
      File localFile = localFiles[i];
      Message mm = (Message)m.get(i);
      if (mm.length() == 0) {
        if (startPoints[i] != -1L) {
          startPoints[i] = 0L;
        }
      } else {
        byte[] rfullcrc64 = (byte[])mm.get(0);
        long flen = localFile.length();
        byte[] fullcrc64 = FTPUtil.getCRC64(localFile, flen);
        if (FTPUtil.crcsMatch(fullcrc64, rfullcrc64)) {
          startPoints[i] = flen;
        } else {
          startPoints[i] = 0L;
        }
      }
    }
    return startPoints;
  }

  /**
   * Single-file form of getStartPoints: returns the local length when the remote file has the same
   * length and full CRC, and 0 otherwise. It returns 0 without any exchange when the local CRC
   * comes back empty. For example, a 3000-byte file sends a CRC over 3000 bytes, while a 5000-byte
   * file sends one over 4096.
   */
  public long getStartPoint(File localFile, String rdir, String rfile) throws IOException {
    // calc the CRC for the given number of bytes at the start of the local file
    long len = Math.min(localFile.length(), 4096L);

    if (CentralDebugging.FILE_TRANSFER) {
      System.out.println("[CrcUtil] Local CRC length "+len);
    }

    byte[] crc64 = FTPUtil.getCRC64(localFile, len);
    if (crc64.length == 0) {
      return 0L;
    }

    // send a request with the relative file path and the number of bytes over which the crc is required
    Message m = new Message(458771);
    m.append(crc64);
    m.append(rdir);
    m.append(rfile);
    m.append(len);

    client_out.write(m);
    m = client_in.read();
    byte[] rfullcrc64 = (byte[])m.get(0);
    long rflen = ((Long)m.get(1)).longValue();
    // Lengths are compared before the full local CRC is computed. The server's 0 after a prefix
    // mismatch fails here for any non-empty local file.
    if (localFile.length() != rflen) {
      return 0L;
    }
    byte[] fullcrc64 = FTPUtil.getCRC64(localFile, rflen);
    if (FTPUtil.crcsMatch(fullcrc64, rfullcrc64)) {
      return rflen;
    }
    return 0L;
  }
}
