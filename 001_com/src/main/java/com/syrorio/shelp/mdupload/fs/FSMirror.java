package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

public class FSMirror {
	private MirrorConfig config;

	/**
	 * Preset that skips hidden files. The default config mirrors them.
	 */
	public static final MirrorConfig IGNORE_HIDDEN_FILES = new MirrorConfig(false);
	
	private ProgressListener progressListener;
	
	public static class MirrorConfig {

		/**
		 * Create a mirror configuration with default configuration
		 */
		public MirrorConfig() { }
		
		/**
		 * Create a mirror configuration with the specified configuration
		 * 
		 * @param mirrorHiddenFiles true if hidden files should be mirrored, false if they shouldn't
		 */
		public MirrorConfig( boolean mirrorHiddenFiles ) {
			this.mirrorHiddenFiles = mirrorHiddenFiles;
		}
		
		boolean mirrorHiddenFiles  = true;
	}

	/**
	 * An interface for reporting progress on transfers
	 */
	public interface ProgressListener {
		/** called when the estimated total size of the transfer is determined */
		public void totalSize(long size);
		/** called every time a file has been transferred */
		public void transferred(long size);
	}
	
	public FSMirror() {
		this( new MirrorConfig());
	}
	
	public FSMirror( MirrorConfig config ) {
		this( config, null );
	}
	
	public FSMirror(ProgressListener progressListener) {
		this( new MirrorConfig(), progressListener );
	}
	
	public FSMirror( MirrorConfig config, ProgressListener progressListener ) {
		this.config = config;
		this.progressListener = progressListener;
	}

	/**
	 * Mirrors a source file or folder, from a source FS to a target FS. 
	 * If the source is a folder, its children are mirrored recursively into the target 
	 * 
	 * @param sourceFS The source FS 
	 * @param source The source folder or file to be copied
	 * @param targetFS The target FS
	 * @param target The target folder or file to copy into
	 * @throws IOException
	 */
	public void mirror( GenericFS sourceFS, GFile source, GenericFS targetFS, GFile target ) throws IOException {
		// Folders are only walked. Each child's target path is derived from its place under
		// source.
		if ( source.dir ){
			
			GFile sourceList[] = sourceFS.listDir(source);			
			for (GFile sourceChild :  sourceList ) {
				GFile targetChild = GFile.getFileRelativeTo(source, sourceChild, target);
				
				mirror( sourceFS, sourceChild, targetFS, targetChild );
			}
		} else {
			
			boolean filesMatch = false;
			
			// Only applies to files, so hidden folders are still walked. A skipped file is not
			// reported to the progress listener.
			if ( source.hidden ) {
				if ( config != null && config.mirrorHiddenFiles == false ) 
					return;
			}
			
			// this could be faster, by taking hashes. but do it on request, right now we are just mirroring local files...
			long sourceFileSize = sourceFS.getFileSize(source);
			long targetFileSize = targetFS.getFileSize(target);
			long sourceLastMod = sourceFS.getLastModifiedTime(source);

			// A file is skipped only when size and modified time both match. The target time is
			// fetched only when sizes agree.
			if ( sourceFileSize == targetFileSize ) {

				long targetLastMod = targetFS.getLastModifiedTime(target);
				
				if ( sourceLastMod == targetLastMod ) {
					// ok, this file is good...
					filesMatch = true;
				}
			}
			
			if ( !filesMatch ) {
				FSUtils.upload(sourceFS, source, targetFS, target);
				// Copying the source time after upload lets the next mirror see a match and skip
				// the file.
				targetFS.setLastModifiedTime(target, sourceLastMod);
			}
			
			// Reported even for skipped files, using the source size, so progress covers the whole
			// tree.
			if (progressListener != null) {
				progressListener.transferred(sourceFileSize);
			}
		}
		
		
	}
}
