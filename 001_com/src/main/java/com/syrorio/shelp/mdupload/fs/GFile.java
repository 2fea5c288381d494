/*
 * Describes one file or directory by path, name, modification time, size and flags. It converts to
 * and from a Message so file records can move between a GenericFS implementation and its caller.
 * toMessage appends the fields in a fixed order and fromMessage reads them back in that order, so
 * the two must change together. getFileRelativeTo maps a file under one directory to the matching
 * path under another directory.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

import utils.message.Message;

public class GFile
{
  private String path;
  
  public String path() {
    return path;
  }
  
  /**
   * Used only by fromMessage, which fills every field itself.
   */
  private GFile() {}

  public GFile(String path, String name, long lastmod, long size, boolean dir, boolean hidden) {
    this.path = path;
    this.name = name;
    this.lastmodified = lastmod;
    this.size=size;
    this.dir=dir;
    this.hidden=hidden;
  }
  public String name;
  public long lastmodified;
  public long size;
  public boolean dir;
  public boolean hidden=false;

  /**
   * Rewrites separators to match the style of the receiving filesystem; if isWindowsFS throws, the
   * path is sent unchanged. The append order here is the order fromMessage reads.
   */
  public Message toMessage(GenericFS associatedFS)
  {
    Message m = new Message(783731298);
    try {
      if (associatedFS.isWindowsFS()) {
        m.append(this.path.replace('/', '\\'));
      } else {
        m.append(this.path.replace('\\', '/'));
      }
    } catch (IOException x) {
      x.printStackTrace();
      m.append(this.path);
    }
    m.append(this.name);
    m.append(this.lastmodified);
    m.append(this.size);
    m.append(this.dir);
    m.append(this.hidden);
    return m;
  }

  public long getSize()
  {
    // Directories report -1 whatever size is stored.
    if (this.dir) return -1L;
    return this.size;
  }

  public static GFile fromMessage(Message m)
  {
    // A message of any other type is rejected with a NullPointerException that carries the type
    // received.
    if (m.getType() != 783731298)
      throw new NullPointerException("Message was wrong type for GFile: " + m.getType());
    GFile gf = new GFile();
    gf.path = m.getNextString();
    gf.name = m.getNextString();
    gf.lastmodified = m.getNextLong();
    gf.size = m.getNextLong();
    gf.dir = m.getNextBoolean();
    gf.hidden = m.getNextBoolean();
    return gf;
  }

  public String toString()
  {
    return "[GFile (" + this.path + ") " + this.dir + "/" + this.name + "/" + this.size + "/" + this.lastmodified + "]";
  }

  public static GFile getFileRelativeTo(GFile sourceDir, GFile sourceFile, GFile targetDir)
  {
    // Keeps the part of sourceFile's path beyond sourceDir's length, so sourceFile must lie under
    // sourceDir. E.g. sourceDir C:\a, sourceFile C:\a\b\c.txt and targetDir /t give diff \b\c.txt;
    // /t contains '/', so the result path is /t/b/c.txt.
    String diff = sourceFile.path.substring(sourceDir.path.length());

    char sep = '\\';
    if (targetDir.path.indexOf("/") != -1) sep = '/';
    String npath = targetDir.path + diff;
    npath = npath.replace('\\', sep);
    npath = npath.replace('/', sep);

    GFile gf = new GFile(npath, sourceFile.name, sourceFile.lastmodified, sourceFile.size, sourceFile.dir, sourceFile.hidden);
    return gf;
  }
}
