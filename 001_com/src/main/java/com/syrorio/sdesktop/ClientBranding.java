/*
 * Keeps client branding files in a folder shared by all app versions and loads them into one
 * AbstractBranding instance. startBrandingDownload runs loadBrandingFromServer on a single
 * background thread, which fetches the server's file list, downloads each changed file and then
 * reloads from disk. waitForBrandingToComplete blocks on that work and shuts the thread down, so
 * it must be called after startBrandingDownload.
 */
package com.syrorio.sdesktop;

import com.syrorio.shelp.common.AbstractBranding;
import com.syrorio.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jwrapper.jwutils.JWSystem;

public class ClientBranding extends AbstractBranding {

	public static final ClientBranding INSTANCE = new ClientBranding();

	public static ClientBranding get() {
		return INSTANCE;
	}

	/**
	 * Timestamp recorded after the last load into INSTANCE; it stays zero until the first load.
	 */
	private static long lastModified = 0L;
	
	private static Future<?> brandingFuture;
	private static ExecutorService brandingExecutor;
	
	/**
	 * Removes a bad or obsolete download; if deletion fails, the file is truncated to zero bytes
	 * instead, and any error there is swallowed.
	 */
	private static void cleanup(File tosave) {
		if(tosave.exists()) {
			if(!tosave.delete()) {
				try {
					FileOutputStream fout = new FileOutputStream(tosave);
					fout.write(new byte[] { });
					fout.close();
				} catch(Throwable t) {
				}
			}
		}
	}
	
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// A separator is appended to the base so that, for example, a file in "branding2" is
			// not taken to be inside "branding"; a name such as "../x" resolves outside the folder
			// and is rejected.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch(IOException ex) {
			return false;
		}
	}
	
	private static void downloadFromServer(final String url, final String targetName, long requiredFileSize) {
			
		File parent = new File(JWSystem.getAllAppVersionsSharedFolder(), "branding");
		parent.mkdirs();
		File tosave = new File(parent, targetName);
		if(!isInsideFolder(parent, tosave)) {
			System.out.println("[Branding] Skipping '" + targetName + "'.");
			return;
		}
		long currentLength = 0;
		if(tosave.exists()) {
			currentLength = tosave.length();
		}
		
		// File size is the only freshness test, so a local file that already matches the listed
		// size is kept without contacting the server.
		if(currentLength == requiredFileSize) return;
		
		// A listed size of zero marks the file for removal from the local folder.
		if(requiredFileSize == 0) {
			tosave.delete();
			return;
		}
		
		try {
			final URL urlobj = new URL(url);
			final URLConnection urlobjc = urlobj.openConnection();
			urlobjc.setUseCaches(false);
			
			int length = urlobjc.getContentLength();
			// Neither early return reads the body, so the connection is released here.
			if((length == currentLength || length == -1) && urlobjc instanceof HttpURLConnection) ((HttpURLConnection)urlobjc).disconnect();
			// A server length equal to the local length also counts as up to date, even when it
			// differs from the listed size; an unknown length (-1) discards the local copy.
			if(length == currentLength) return;
			if(length == -1) {
				cleanup(tosave);
				return;
			}
			
			InputStream urlin = urlobjc.getInputStream();
			byte[] tmp;
			try {
				tmp = StreamUtils.readAll(urlin);
			} finally {
				urlin.close();
			}
			
			System.out.println("[Branding] Loading '" + targetName + "'... [" + tmp.length + " bytes]");
			// An empty body leaves any existing local file untouched.
			if(tmp.length == 0) return;
			
			FileOutputStream fout = new FileOutputStream(tosave);
			try {
				fout.write(tmp);
			} finally {
				fout.close();
			}
			
		} catch(Throwable t) {
			// Any failure, including one while writing, discards the partial or stale local file.
			cleanup(tosave);
		}
	}
	
	/**
	 * Downloads the brandingfiles from the specified server.
	 * @param codebase The branding server.
	 * @throws IOException If brandingfiles could not be opened on the server.
	 */
	public static void loadBrandingFromServer(String codebase) throws IOException {
		System.out.println("[Branding] Loading branding options from " + codebase + "...");
		
		if(!codebase.endsWith("/")) codebase = codebase + "/";
		
		VersionFiles.FileInfo[] parseBrandingFiles = VersionFiles.parseVersionFiles(codebase + "branding/brandingfiles");
		
		for(int i = 0; i < parseBrandingFiles.length; i++) {
			downloadFromServer(codebase + "branding/" + parseBrandingFiles[i].filename, parseBrandingFiles[i].filename, parseBrandingFiles[i].requiredFileSize);
		}
		
		loadBrandingFromCacheDir();
	}
	
	/**
	 * Reloads all branding images from disc.
	 */
	public static void loadBrandingFromCacheDir() {
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		long lastModifiedOnDisk = getMostRecentlyModifiedResource(new File(parent, "branding"));
		// Reloads only when the newest timestamp in the branding folder differs from the one
		// recorded after the previous load.
		if(lastModifiedOnDisk == lastModified) {
			System.out.println("[ClientBranding] Skipping reload.");
		} else {
			INSTANCE.loadBrandingFrom(parent, false);
			lastModified = INSTANCE.getMostRecentLoadedImageLastModified();
		}
	}
	
	public static void startBrandingDownload(final String codebase) {
		brandingExecutor = Executors.newSingleThreadExecutor();
		brandingFuture = brandingExecutor.submit(new Runnable() { 
			public void run() {
				try {
					loadBrandingFromServer(codebase);
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	public static void waitForBrandingToComplete() {
		try {
			// Waits at most 30 seconds; on timeout the worker is interrupted by shutdownNow below,
			// and whatever files are already on disk remain.
			brandingFuture.get(30, TimeUnit.SECONDS);
		} catch(TimeoutException ex) {
			System.out.println("[ClientBranding] Downloading the branding failed! Timeout reached!");
		} catch(Throwable t) {
			t.printStackTrace();
		}
		brandingExecutor.shutdownNow();
		
		System.out.println("[ClientBranding] Complete.");
	}
		
}
