/*
 * Holds the listing data for one file or folder: name, size, modification time, flags, parent and
 * display alias. Two entries are equal when the name, size, lastmod and the three flags agree;
 * parentFile and alias are ignored. hashCode uses the same six fields, so equal entries hash alike
 * in maps and sets.
 */
package com.syrorio.sdesktop.util;

import utils.files.RemoteFile;

import java.util.Objects;

public class FileEntry {
  public String name;
  public long size;
  public long lastmod;
  public boolean folder;
  public boolean isHidden;
  public boolean isRoot;
  public RemoteFile parentFile;
  public String alias;

  /**
   * The alias defaults to the name.
   */
  public FileEntry(String name, long size, long lastmod, boolean folder, boolean isHidden, boolean isRoot, RemoteFile parentFile) {
    this(name, size, lastmod, folder, isHidden, isRoot, parentFile, name);
  }
  public FileEntry(String name, long size, long lastmod, boolean folder, boolean isHidden, boolean isRoot, RemoteFile parentFile, String alias) {
    this.name = name;
    this.size = size;
    this.lastmod = lastmod;
    this.folder = folder;
    this.isHidden = isHidden;
    this.isRoot = isRoot;
    this.parentFile = parentFile;
    this.alias = alias;
  }

  public boolean equals(Object o) {
    if (!(o instanceof FileEntry)) {
      return false;
    }
    FileEntry fe = (FileEntry)o;
    if (name.equals(fe.name) && size == fe.size && lastmod == fe.lastmod && folder == fe.folder && isHidden == fe.isHidden && isRoot == fe.isRoot) {
      return true;
    }
    return false;
  }

  public int hashCode() {
    return Objects.hash(name, size, lastmod, folder, isHidden, isRoot);
  }

  public String toString() {
    return name + " size=" + size + " lastmod=" + lastmod + " folder=" + folder + " isHidden=" + isHidden + " isRoot=" + isRoot;
  }
}
