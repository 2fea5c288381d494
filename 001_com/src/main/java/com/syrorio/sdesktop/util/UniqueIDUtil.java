/*
 * Returns an identifier kept in a file in the shared application folder, and creates one when that
 * file is absent, stays empty or cannot be read. The identifier is two secure random numbers made
 * non-negative with Math.abs and joined by a hyphen.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.shelp.util.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jwrapper.jwutils.JWSystem;

import utils.stream.StreamUtils;

public class UniqueIDUtil
{
  private static final String UNIQUE_ID_FILENAME = "unique_indentifier";

  public static String generateOrLoadUniqueID()
  {
    File targetDirectory = JWSystem.getAllAppVersionsSharedFolder();

    File targetFile = new File(targetDirectory, UNIQUE_ID_FILENAME);
    if (targetFile.exists())
    {
      // The deadline is 10 seconds away, and the loop polls every 250 ms, so an existing empty
      // file is checked at most about 40 times before regeneration.
      long delay = (10 * 1000) + System.currentTimeMillis();
      while (targetFile.length() == 0 && System.currentTimeMillis() < delay)
      {
        try
        {
          Thread.sleep(250);
        }
        catch (InterruptedException e)
        {
        }
      }
      if (targetFile.length() > 0)
      {
        try
        {
          // The file content is returned as stored; a read exception falls through to generating a
          // new identifier.
          return StreamUtils.readAllAsStringUTF8(new FileInputStream(
              targetFile));
        }
        catch (Exception e)
        {
          // ignore, proceed
        }
      }
    }

    // An empty or unreadable file is deleted and recreated before the new code is written.
    if (targetFile.exists())
      targetFile.delete();

    try
    {
      targetFile.createNewFile();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    long uniqueID1 = Math.abs(SecurityUtil.nextSecureID());
    long uniqueID2 = Math.abs(SecurityUtil.nextSecureID());
    // For example, the numbers 123 and 456 give the code "123-456".
    String code = uniqueID1 + "-" + uniqueID2;
    FileOutputStream fout = null;
    try
    {
      fout = new FileOutputStream(targetFile);
      fout.write(code.getBytes("UTF-8"));
      fout.close();
    }
    catch (IOException e)
    {
      // A failed write is only logged, and the generated code is still returned.
      System.out
          .println("[UniqueIDUtil] WARNING: Unable to save the unique ID of this remote machine.");
      e.printStackTrace();
    }
    finally
    {
      if (fout != null)
      {
        try
        {
          fout.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
    return code;
  }
}
