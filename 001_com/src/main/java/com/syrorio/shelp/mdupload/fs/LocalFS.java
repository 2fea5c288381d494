/*
 * Implements GenericFS on the local disk through java.io.File, with an optional list of permitted
 * ancestor folders. Each instance method that takes a path, apart from the journal ones, first
 * runs checkFileAccessPermitted, which rejects canonical paths outside those folders. Chunked
 * reads and writes share one PooledRAFile keyed by File, so a file stays open across calls until
 * closeFile releases it. getFile turns entries into GFile records with canonical paths. Journals
 * are kept per directory path in a map guarded by journals_LOCK, and startJournaling must run
 * before the notify and event calls for that path.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;
import com.syrorio.shelp.mdupload.fs.journal.FSJournal;
import com.syrorio.shelp.mdupload.fs.journal.FSJournalListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import utils.files.FileUtil;
import utils.files.rafcache.PooledRAFile;
import utils.ostools.OS;
import utils.string.FnvHash;
import utils.swing.components.path.elements.OSXVolumeUtil;

public class LocalFS
  implements GenericFS
{
  /**
   * Orders entries by name ignoring case, so listDir returns a.txt, B.txt, c.txt rather than
   * putting uppercase names first.
   */
  static class FileNameComparator
    implements Comparator<File>
  {
    public int compare(File f1, File f2)
    {
      return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
    }
  }

  /**
   * Null means no restriction; otherwise it holds canonical folders that a permitted path must
   * equal or lie inside.
   */
  private File[] ancestorFolders=null;
  private FileNameComparator fileNameComparator = new FileNameComparator();
	
	public LocalFS() {}
	
	/**
	 * Canonicalises the given array in place so it compares with canonical child paths. If this
	 * fails partway, the remaining entries keep their given form and only a warning is printed.
	 */
	public LocalFS(File[] permittedFolders) {
		super();
		this.ancestorFolders=permittedFolders;
		try {
			for (int i=0;i<ancestorFolders.length;i++) this.ancestorFolders[i]=this.ancestorFolders[i].getCanonicalFile();
	    }catch(IOException ex){
	    	System.out.println("[LocalFS] WARNING: unable to compute canonical file of ancestor folder restriction.");
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * Canonicalising first resolves '..' segments and links, so a path such as permitted/../other
	 * is judged by where it really points. Paths that neither equal nor descend from a permitted
	 * folder throw IOException.
	 */
	public void checkFileAccessPermitted(File file) throws IOException {
		if (this.ancestorFolders==null) return;

		File child=file.getCanonicalFile();
		for (File f:this.ancestorFolders) {
			if (FileUtil.isDescendentOf(child, f))
				return; // file is subfolder of an allowed ancestor folder
			if (child.equals(f))
				return; // file is an allowed ancestor folder
		}
		throw new IOException("File "+file.getCanonicalPath()+" access is not permitted.");
	}
	
	/**
	 * Reads and writes seek on the pooled handle for a File and then use that same handle, so the
	 * position set by seek is the one the next read or write uses.
	 */
	private PooledRAFile rafiles=new PooledRAFile(100);
  public void closeFile(GFile gf) throws IOException
  {
		File rafile=new File(gf.path());
		checkFileAccessPermitted(rafile);
		this.rafiles.close(rafile);
  }
  
  /**
   * Gathers up to chunklen bytes from offset, at most 4096 per read, and stops once chunklen bytes
   * are gathered or a read returns -1. For example, a 10000-byte file read at offset 8000 with
   * chunklen 4096 gets 2000 bytes, then -1, and returns 2000 bytes.
   */
  public byte[] readFileChunk(GFile gf, long offset, int chunklen) throws IOException
  {
  	File rafile=new File(gf.path());
  	checkFileAccessPermitted(rafile);

  	this.rafiles.seek(rafile,offset);
    
    ByteArrayOutputStream bout=new ByteArrayOutputStream();
    
    try {
      byte[] dat = new byte[4096];
      int tot = 0;
      int n = 0;
      while ((tot < chunklen) && (n != -1))
      {
        n = this.rafiles.read(rafile, dat, 0, Math.min(dat.length, chunklen - tot));
        if (n > 0)
        {
          bout.write(dat, 0, n);
          tot += n;
        }
      }
    }
    catch (IOException x)
    {
      x.printStackTrace();
      throw x;
    }
    return bout.toByteArray();
  }

  public void writeFileChunk(GFile gf, long offset, byte[] dat, int offs, int len, long lastmodified) throws IOException
  {
  	File target=new File(gf.path());
  	checkFileAccessPermitted(target);
  	

    File dir = target.getParentFile();
    // Creating the missing parents lets a write to a new path succeed under a directory that does
    // not exist yet.
    if (!dir.exists()) dir.mkdirs(); // Make all missing parents
    this.rafiles.seek(target,offset);
    try
    {
      this.rafiles.write(target,dat, offs, len);
    }
    catch (IOException x)
    {
      x.printStackTrace();
      throw x;
    }
    // The time is set after the write because the write itself would otherwise change it again; -1
    // keeps whatever time the write produced.
    if (lastmodified != -1L){
    	target.setLastModified(lastmodified);
    }
  }

  /**
   * Each path is checked just before it is deleted, so a rejected path throws with the earlier
   * paths already gone.
   */
  public void deleteFiles(String[] paths) throws IOException
  {
    for (int i = 0; i < paths.length; i++)
    {
      File f = new File(paths[i]);
    	checkFileAccessPermitted(f);

    	FileUtil.deleteDir(f);
    }
  }

  /**
   * Drops a trailing separator, except on a bare root '/' or '\', which is kept so it does not
   * become empty.
   */
  private static String getPath(File f) throws IOException
  {
    String path = f.getCanonicalPath();
    if ((path.equals("/")) || (path.equals("\\"))) {
      return path;
    }

    if ((path.endsWith("/")) || (path.endsWith("\\"))) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  /**
   * Snapshot of f's current metadata; this static helper does no permitted-folder check.
   */
  public static GFile getFile(File f) throws IOException
  {
    GFile gf = new GFile(getPath(f), f.getName(), f.lastModified(), f.length(), f.isDirectory(), f.isHidden());
    return gf;
  }

  /**
   * On macOS volumes come from OSXVolumeUtil, and the root drive gets the system volume name and
   * the root flag. Elsewhere each File.listRoots entry is named by FileSystemView, falling back to
   * File.getName and then to the path when the name is empty.
   */
  public GVolume[] listRoots() throws IOException
  {
    if (OS.isMacOS())
    {
      File[] roots = OSXVolumeUtil.getMacRoots();

      GVolume[] volumes = new GVolume[roots.length];
      for (int i = 0; i < volumes.length; i++)
      {
        File root = roots[i];
        boolean isRoot = OSXVolumeUtil.isOSXRootDrive(root);
        String name = root.getName();
        String path = root.getCanonicalPath();
        if (isRoot) {
          name = OSXVolumeUtil.getOSXVolumeName();
        }

        volumes[i] = new GVolume(name, path, isRoot);
      }
      return volumes;
    }
    File[] roots = File.listRoots();
    GVolume[] volumes = new GVolume[roots.length];
    for (int i = 0; i < volumes.length; i++) {
      File root = roots[i];
      String name;
      // Any Throwable from the Swing lookup falls back to the plain file name, so one failing root
      // does not abort the listing.
      try
      {
        name = FileSystemView.getFileSystemView().getSystemDisplayName(root);
      }
      catch (Throwable t)
      {
        System.out.println(new StringBuilder().append("[LocalFS] Unable to query FileSystemView: ").append(t.getMessage()).append(" (").append(t.getClass()).append(")").toString());

        name = root.getName();
      }
      String path = root.getCanonicalPath();
      // A root such as C:\ has an empty getName, so its path becomes the display name.
      if (name.length() == 0) {
        name = path;
      }
      volumes[i] = new GVolume(name, path, false);
    }

    return volumes;
  }

  /**
   * Entries are checked and deleted in order; a rejected entry throws and stops the loop with
   * earlier entries already deleted.
   */
  public void deleteFiles(GFile[] paths) throws IOException
  {
    for (int i = 0; i < paths.length; i++)
    {
      File f = new File(paths[i].path());
      checkFileAccessPermitted(f);
      System.out.println(new StringBuilder().append("[FS] Delete ").append(paths[i].path()).toString());
      FileUtil.deleteDir(f);
    }
  }

  public GFile renameFile(GFile path, String newname) throws IOException
  {
    File orig = new File(path.path());
    checkFileAccessPermitted(orig);
    // The new name is resolved against the same parent and checked too, so a name like ../x that
    // leaves the permitted folders is refused before anything is renamed.
    File newfile = new File(orig.getParentFile(), newname);
    checkFileAccessPermitted(newfile);

    System.out.println(new StringBuilder().append("[FS] Renaming ").append(orig).append(" to ").append(newfile).toString());
    if (!orig.renameTo(newfile)) {
      throw new IOException(new StringBuilder().append("Unable to rename ").append(orig).append(" to ").append(newfile).toString());
    }
    // Returns a fresh GFile for the new path rather than updating the argument.
    return getFile(newfile);
  }

  public boolean isWindowsFS()
  {
    // Decided by the running JVM's separator, not by the path itself.
    return File.separator.equals("\\");
  }

  public GFile[] listDir(GFile path) throws IOException
  {
    File dir = new File(path.path());
    checkFileAccessPermitted(dir);
    File[] tmp = dir.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read, which is reported
    // as an empty listing.
    if (tmp == null) return new GFile[0];
    Arrays.sort(tmp, this.fileNameComparator);
    GFile[] gfs = new GFile[tmp.length];
    for (int i = 0; i < tmp.length; i++) {
      gfs[i] = getFile(tmp[i]);
    }

    return gfs;
  }

  public GFile createFolder(GFile path, String newname) throws IOException
  {
    File parent = new File(path.path());
    File f = new File(parent, newname);
    // Both the parent and the new folder are checked, so a newname containing '..' cannot create
    // outside the permitted folders.
    checkFileAccessPermitted(parent);
    checkFileAccessPermitted(f);
    f.mkdirs();
    return getFile(f);
  }

  public GFile createFolder(GFile path)
    throws IOException
  {
    File f = new File(path.path());
    checkFileAccessPermitted(f);
    f.mkdirs();
    return getFile(f);
  }

  public GFile getParent(GFile path) throws IOException
  {
    File file = new File(path.path());
    checkFileAccessPermitted(file);
    File parent = file.getParentFile();
    // A path with no parent yields a directory GFile with empty path and name instead of null.
    if (parent == null) {
      return new GFile("", "", 0L, 0L, true, false);
    }

    return getFile(parent);
  }
  
	/**
	 * Guards journals; registerJournalListener and every journal method hold it.
	 */
	Object journals_LOCK=new Object();
	
	HashMap<String, FSJournal> journals=new HashMap<String, FSJournal>();
	/**
	 * Does nothing if journaling has not been started for this exact path string.
	 */
	public void registerJournalListener(GFile file, FSJournalListener listener) {
		synchronized(journals_LOCK) {
			FSJournal jj=journals.get(file.path());
			if (jj==null) {
				return;
			}
			jj.registerListener(listener);
		}
	}

  /**
   * Starting twice for the same path keeps the existing journal. Paths spelled differently get
   * separate journals, because the key is the raw path string.
   */
  public void startJournaling(GFile file)
  {
  	synchronized(journals_LOCK) {
	    FSJournal jj = journals.get(file.path());
	    if (jj == null) {
	      jj = new FSJournal(this, new File(file.path()));
	      journals.put(file.path(), jj);
	    }
    }
  }

  public void stopJournaling(GFile file)
  {
  	synchronized(journals_LOCK) {
	    // Removing before stopping means later notify or event calls for this path find no
	    // journal.
	    FSJournal jj = journals.remove(file.path());
	    if (jj != null) {
	      jj.stopJournaling();
	    }
  	}
  }

  /**
   * startJournaling must already have run for journal.path(); the lookup uses the exact path
   * string.
   */
  public void notifyJournalFileCreated(GFile journal, GFile localFile) throws IOException
  {
  	synchronized(journals_LOCK) {
	    FSJournal jj = journals.get(journal.path());
	    jj.notifyFileCreated(localFile);
  	}
  }

  public void notifyJournalFileDeleted(GFile journal, GFile localFile) throws IOException
  {
  	synchronized(journals_LOCK) {
	    FSJournal jj = journals.get(journal.path());
	    jj.notifyFileDeleted(localFile);
  	}
  }

  public List<FSEvent> getJournalEvents(GFile file, long latestLogicalEvent) throws IOException
  {
  	// Held under the same lock as the notify calls, so reading events does not interleave with
  	// them.
  	synchronized(journals_LOCK) {
	    FSJournal jj = journals.get(file.path());
	    return jj.getEvents(latestLogicalEvent);
  	}
  }
  
  
	/**
	 * Returns -1 for a missing file instead of throwing.
	 */
	public long getFileSize(GFile gFile) throws IOException {
		File file=new File(gFile.path());
		checkFileAccessPermitted(file);
		if (file.exists()){
			return file.length();
		}else{
			return -1;
		}
	}


	/**
	 * Hashes content with FnvHash in 200 KB chunks. With forEntireFile it gives one hash per
	 * chunk: a 460800-byte file splits into 204800, 204800 and 51200 bytes, giving three hashes.
	 * Otherwise it gives two hashes, for the first and last chunk. A missing file or a read
	 * failure gives an empty array.
	 */
	public int[] getHashes(GFile gFile, boolean forEntireFile) throws IOException {
		int chunkSize=200*1024;
		
		byte[] tmp=new byte[chunkSize];
		
		File file=new File(gFile.path());
		checkFileAccessPermitted(file);
		if (!file.exists()) return new int[0];
		if (forEntireFile) {
			int chunkCount=0;
			chunkCount=(int)(file.length()/chunkSize);
			if (file.length() % chunkSize > 0) chunkCount++;

			int[] result=new int[chunkCount];
			
			int chunkIndex=0;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				// Each pass keeps reading until tmp is full, since one read may return fewer
				// bytes. A read of -1 ends both the inner and outer loops.
				for(int read=0;read!=-1;) {
					int readSoFar=0;
					// fill one chunk or stop at end of file
					while (readSoFar<chunkSize) {
						read=in.read(tmp, readSoFar, chunkSize-readSoFar);
						if (read==-1) break;
						readSoFar+=read;
					}
					// A final pass that reads nothing, when the length is an exact multiple of the
					// chunk size, adds no hash, which matches chunkCount.
					if (readSoFar>0) result[chunkIndex++]=FnvHash.hash(tmp, 0, readSoFar, 3);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
				return new int[0];
			}finally{
				if (in != null) {
					try { in.close(); } catch (IOException x) {};
				}
			}
			return result;
		}else {
			try {
				int[] hash=new int[2];
				hash[0]=FnvHash.hash(FileUtil.readFirst(file, chunkSize),3);
				hash[1]=FnvHash.hash(FileUtil.readLast(file, chunkSize),3);
				return hash;
			} catch (IOException e) {
				e.printStackTrace();
				return new int[0];
			}
		}
	}

	/**
	 * Returns -1 for a missing file.
	 */
	public long getLastModifiedTime(GFile gFile) throws IOException {
		File file=new File(gFile.path());
		checkFileAccessPermitted(file);
		if (file.exists()) {
			return file.lastModified();
		}else{
			return -1;
		}
	}

	public void setLastModifiedTime(GFile gFile, long time) throws IOException {
		File file=new File(gFile.path());
		checkFileAccessPermitted(file);
		// A missing file is left alone without an error.
		if (file.exists()) {
			file.setLastModified(time);
		}
	}
}
