/*
 * Presents a remote desktop session to a web browser: it renders one HTML page with embedded
 * script, then answers that page's polling, control and file-browsing requests through
 * handleQuery. Screen images arrive through setScreenPng as 128-pixel PNG tiles, stored under LOCK
 * with a logical timestamp. Each poll returns a JavaScript array holding every tile stamped at or
 * after the timestamp the page last received, then the pointer position, the next timestamp, the
 * poll delay and a refresh generation. Control requests become Controller calls gated by a
 * TechPermissionsHandler, and file paths become listing pages or streamed downloads. setScreenSize
 * fixes the tile grid, and setTechPermissions must be called before queries are served because the
 * permission handler is null until then.
 */
package com.syrorio.sdemo;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.client.controller.IgnoredCommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.HttpResponsePrinter;
import com.syrorio.shelp.proxy.MimeTypes;
import com.syrorio.shelp.proxy.ServerLanguageCollection;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.TechPermissionsHandler;
import com.syrorio.shelp.proxy.TransientTechUser;
import com.syrorio.shelp.proxy.WebDownloadServer;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.CursorInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.text.StyledDocument;

import utils.files.RemoteFile;
import utils.keymapping.KeysList;
import utils.message.Message;
import utils.site.StringEscaper;
import utils.stream.StreamUtils;
import utils.string.StringToAscii;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.png.PngEncoder;
import utils.xml.XML14Util;

/**
 * Serves one session's browser view from tile arrays shared between the thread that stores screen
 * tiles and the threads that answer HTTP queries. Nearly every ClientUserInterface callback that
 * concerns a desktop window is left empty here.
 */
public class LightweightClientUserInterface implements ClientUserInterface {

    /**
     * Names of the toggling modifier keys. clearModKeys in the generated script emits one check
     * per entry, and each name must match an addModKey id built in produceSimpleTable, because the
     * script looks up the element 'mod_control_' plus this name.
     */
    public static final String MODIFIERS[] = new String[]{"VK_SHIFT","VK_CONTROL","VK_ALT","VK_ALT_GRAPH","VK_META"};

    private final static boolean TEST_LIMIT_TO_TOPLEFT = false;

    private final static boolean TEST_BROWSER_SPEED = false;

	private final static boolean COUNT_ONLOADS = true;

    /**
     * Tile edge length in pixels. setScreenPng divides pixel coordinates by it, and setScreenSize
     * counts tiles with it. For example, a width of 1366 gives 10 full columns plus one of 86
     * pixels.
     */
    private final static int CHUNK = 128;

    HashMap modifierStates = new HashMap();

    /**
     * Path segment, "demo" or "mobile", that every URL in the generated pages and script points
     * back at.
     */
    String page;

    /**
     * Counter advanced once for each stored tile. A tile records the value the counter had before
     * the increment. Each poll reply carries the current value, which the page sends back as t. If
     * a poll returns 10 and the next tile is stamped 10, then the following poll with t=10
     * includes it, because the test is indices[i] >= t.
     */
    long logicalTimestamp = 0;
    /**
     * Page generation number. It is baked into the generated page and appended to every poll
     * reply, and the page reloads itself when the two differ. It is incremented on a resize and on
     * an approved screen or control request.
     */
    int screenRefresh = 0;
    /**
     * Held by setScreenPng, getEmbeddedImageList and getChangedList while they touch pngs,
     * indices, logicalTimestamp and the shared changed buffer.
     */
    Object LOCK = new Object();

    /**
     * Per-tile timestamp, indexed row-major by getMapIndex. The grid from setScreenSize must fit
     * in these 1536 slots; for example, 1920x1080 uses 15 x 9 = 135 of them.
     */
    long indices[] = new long[256 * 6];
    /**
     * Latest PNG bytes for each tile, or null if the tile was never received. Both update scans
     * stop at the first null slot, so a tile stored after a gap is not reported until every
     * earlier slot holds data.
     */
    Object pngs[] = new Object[256 * 6];
    /**
     * Remote pointer position, updated only while viewing is permitted and appended to every poll
     * reply.
     */
    int pointerX;
    int pointerY;
    long test_indices[];
    Object test_pngs[];
    boolean test_on;
    /**
     * Grid size in tiles, computed by setScreenSize. Both values are zero until the first call, so
     * a page generated before then has no tile cells.
     */
    int numberOfChunksWide;
    int numberOfChunksHigh;
    /**
     * Pixel size of the partial last column and row, or 0 when the screen size is an exact
     * multiple of CHUNK; in that case the last column or row is full size.
     */
    int widthLastChunk;
    int heightLastChunk;
    int widthFirstChunk;
    int heightFirstChunk;

    /**
     * Delay in milliseconds between polls, sent to the page in each reply unless the debugging
     * override is nonzero.
     */
    int queryEveryMs = 200;

    /**
     * Placeholder until setScreenSize replaces it. setScreenSize compares against it to ignore
     * repeated sizes, and getGrabRectangle hands out this same object.
     */
    Rectangle screenSize = new Rectangle(0,0,10,10);

    /**
     * May be null, as in main. setScreenSize checks for null, but the query handlers and
     * permission requests call it directly.
     */
    Controller con;

    String sessionName;
    /**
     * Session name escaped for a JavaScript string and spliced as-is into every generated URL and
     * script.
     */
    String escapedSessionName;

    /**
     * Placeholder PNG served for a tile request when the tile has no data yet or viewing is not
     * permitted.
     */
    byte blackPng[];

    /**
     * In demo mode the page has no control panels or click handler, every control query is
     * ignored, and setScreenSize does not start screen requests.
     */
    boolean isDemo;

	/**
	 * Page templates shared by every instance. controls_begin and controls_end are the body file
	 * split around its REPLACEME_CONTROLS marker, and controls_file and controls_modified record
	 * which file was read and its modification time.
	 */
	static Object controls_LOCK = new Object();
	static long controls_checked = 0;
	static long controls_modified = 0;
	static String controls_begin;
	static String controls_end;
	static String controls_header;
	static String controls_css;
	static File controls_file;

    /**
     * Limits template reloads to at most one initStatic attempt every 15 seconds across all
     * instances; produceSimpleTable calls it before each page build.
     */
    private static void reloadStaticHtml() {
		// Every 15 seconds _check_ if these have been modified.
		if (System.currentTimeMillis() - controls_checked > 15000) {
			// The time is stamped before loading, so a load that fails still waits the full
			// interval before the next attempt.
			controls_checked = System.currentTimeMillis();
			initStatic();
		}
    }

    /**
     * Resolves the path through WebDownloadServer.findLocalFile, reads every byte and decodes them
     * as UTF-8.
     */
    private static String readFileAsString(String path) throws UnsupportedEncodingException, FileNotFoundException, IOException {
	    // Locate the file.
	    File targetFile = WebDownloadServer.findLocalFile(path);

	    byte[] readIn = StreamUtils.readAll(new FileInputStream(targetFile));

	    // Actually read the file.
	    return new String(readIn,"UTF8");
    }

    /**
     * Rereads the header, body and CSS templates. Only the body file's modification time is
     * checked, so a change to the header or CSS alone is picked up only when the body file also
     * changes.
     */
    private static void initStatic() {
		// controls_file is assigned before controls_begin, so it is non-null here whenever
		// controls_begin is.
		if (controls_begin!=null && controls_file.lastModified() == controls_modified) {
			return;
		}

		synchronized (controls_LOCK) {
			try {
				controls_file = WebDownloadServer.findLocalFile("lightweightfiles/html/deployLightweightBody.html");
				controls_modified = controls_file.lastModified();
				String whole = readFileAsString("lightweightfiles/html/deployLightweightBody.html");
				// If the marker is missing, indexOf gives -1 and substring throws; the empty catch
				// then keeps the earlier begin and end text.
				int index = whole.indexOf("REPLACEME_CONTROLS");
				controls_begin = whole.substring(0, index);
				controls_end = whole.substring(index+"REPLACEME_CONTROLS".length());
				controls_header = readFileAsString("lightweightfiles/html/deployLightweightHeader.html");
				controls_css = readFileAsString("lightweightfiles/css/simplehelp_session.css");
			}
			catch (Exception e) { }
		}
    }

    /**
     * Loads the shared templates and builds the placeholder tile. The tile grid stays empty until
     * setScreenSize, and permissions stay unset until setTechPermissions.
     */
    public LightweightClientUserInterface(Controller con, String name, boolean isDemo) {
        this.con = con;
        this.sessionName = name;
        this.isDemo = isDemo;

	if (isDemo) {
		this.page = "demo";
	}
	else {
		this.page = "mobile";
	}

		LightweightClientUserInterface.initStatic();

        this.escapedSessionName = StringEscaper.escapeToJavascriptString(this.sessionName);

        PngEncoder png = new PngEncoder();
        // Built once per instance from a fixed pixel array and reused for every blocked or missing
        // tile request.
        blackPng = png.encode(1,1,new byte[]{70,70,70});
    }

    /**
     * Gets the index into the pngs [] array for a particular x and y.
     */
    private int getMapIndex(int x, int y) {
        // Row-major position in indices and pngs. For example, with 11 columns, tile (3,2) is slot
        // 3 + 2*11 = 25.
        return (x + (y * numberOfChunksWide));
    }

    /**
     * Decimal key x*100+y, used as the img id in the page and as the z parameter. Tile (3,2) gives
     * 302. handleQuery reverses it with /100 and %100, so the key decodes back only while y stays
     * below 100.
     */
    private int getKey(int x, int y) {
        return ((x*100)+y);
    }
    /**
     * Cache from tile key to its ASCII bytes, so building poll replies does not re-encode the same
     * keys each time. Lookups and inserts share keyBytes_LOCK.
     */
    Object keyBytes_LOCK = new Object();
    HashMap keyBytes = new HashMap();
    private byte[] getKeyBytes(int x, int y) {
        Integer key = new Integer(getKey(x,y));
        byte tmp[];
        synchronized (keyBytes_LOCK) {
            tmp = (byte[])keyBytes.get(key);
            if (tmp==null) {
                tmp = StringToAscii.stringToAsciiBytes(key.toString());
                keyBytes.put(key,tmp);
            }
        }
        return tmp;
    }

    /**
     * Null passes through unchanged; any other string is escaped with XML14Util.
     */
    private static String htmlEscape(String s) {
        return s == null ? null : XML14Util.escape(s);
    }

    /**
     * Adds one navigation row with an icon and a heading link. The link and name are inserted
     * exactly as given. white chooses between the two row colours that callers alternate.
     */
    private void ftpAppendLink(StringBuffer sb, String link, String name,
                               String image, boolean white) {

        if (white) {
            sb.append("\n<tr style='background-color: #FFFFFF'>");
        }
        else {
            sb.append("\n<tr style='background-color: #DDDDDD'>");
        }

        sb.append("\n<td valign='middle'>");
        sb.append("\n<img border='0' src='");
        sb.append(image);
        sb.append("'>");
        sb.append("\n</td>");
        sb.append("\n<td width='99%' valign='middle' colspan='2'>");
        sb.append("\n<h3 style='display:inline'><a href='");
        sb.append(link);
        sb.append("'>").append(name).append("</a></h3>");
        sb.append("\n</td>");
        sb.append("\n</tr>");
    }

    /**
     * Adds one listing row. A null prefix makes a header row: the transfer icon with the name as a
     * plain h2 and no link. Otherwise a folder links back with ftp=prefix+name to open it, and a
     * file links with download=prefix+name. A negative size omits the size column and lets the
     * name cell span two columns.
     */
    private void ftpAppendElement(String language, StringBuffer sb, String prefix, String name,
                                  boolean isDir, long size, boolean white) {

        // A name starting with |D:| is treated as a folder and shown without the marker, so the
        // volume entry "|D:|/" is shown as "/".
        if (name.startsWith("|D:|")) {
            isDir = true;
            name = name.substring("|D:|".length());
        }

        if (white) {
            sb.append("\n<tr style='background-color: #FFFFFF'>");
        }
        else {
            sb.append("\n<tr style='background-color: #DDDDDD'>");
        }

        sb.append("\n<td valign='middle'>");
        sb.append("\n<img border='0' src='");


        if (prefix == null) {
        	sb.append("lightweightfiles/filetransfer.png");
        }
        else {
        	if (isDir) {
        		sb.append("lightweightfiles/folder.png");
        	}
        	else {
        		sb.append("lightweightfiles/file.png");
        	}
        }


        sb.append("'>");
        sb.append("\n</td>");

        if (size >= 0) {
            sb.append("\n<td valign='middle'>");
            sb.append(DataSizeFormatter.INSTANCE.getFormattedSize(size));
            sb.append("&nbsp;&nbsp;");
            sb.append("\n</td>");
        }

        if (size < 0) {
            sb.append("\n<td width='99%' valign='middle' colspan='2'>");
        }
        else {
            sb.append("\n<td width='99%' valign='middle' >");
        }

        if (prefix == null) {
            sb.append("\n<h2 style='display:inline'>").append(htmlEscape(name)).append("</h2>");
        } else if (isDir) {
            sb.append("\n<h3 style='display:inline'><a href='");
            sb.append(page).append("?language=").append(language).append("&name=").append(escapedSessionName).append("&ftp=").append(URLEncoder.encode(prefix+name, StandardCharsets.UTF_8));
            sb.append("'>").append(htmlEscape(name)).append("</a></h3>");
        } else {
            sb.append("\n<h3 style='display:inline'><a href='");
            sb.append(page).append("?language=").append(language).append("&name=").append(escapedSessionName).append("&download=").append(URLEncoder.encode(prefix+name, StandardCharsets.UTF_8));
            sb.append("'>").append(htmlEscape(name)).append("</a></h3>");
        }
        sb.append("\n</td>");
        sb.append("\n</tr>");
    }

    /**
     * Streams one remote file into an HTTP response. The response machinery reads getLength, then
     * calls writeData, which captures the output stream and starts the controller's immediate file
     * get with this object as listener; data chunks are then written as they arrive, and finished
     * flushes.
     */
    private class FileDownloader implements HttpResponsePrinter, ImmediateFileTransferListener {
        long len = -1;
        OutputStream out;
        String remotedir;
        String remotefile;

        public FileDownloader(long len, String remotedir, String remotefile) {
            this.len = len;
            this.remotedir = remotedir;
            this.remotefile = remotefile;
        }


        /**
         * The length comes from con.getFileSize at construction and is narrowed from long to int
         * for the response.
         */
        public int getLength() {
            if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) {
                System.out.println("[LightweightFileTransfer] Returned file length of "+(int) len);
            }
            return (int) len;
        }

        public void writeData(OutputStream out) throws IOException {
            this.out = out;
            if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) {
                System.out.println("[LightweightFileTransfer] Starting up immediate file transfer and writing data...");
            }
            // out must already be set before any data callback writes, so it is captured before
            // the transfer is started.
            con.doImmediateFileGet(remotedir,remotefile,this);
        }

        public void fileDataReceived(byte[] dat) {
            try {
                if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) {
                    System.out.println("[LightweightFileTransfer] Writing "+dat.length);
                }
                out.write(dat);
            }
            catch (IOException e) {  }
        }

        public void finished() {
             try {
                if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) {
                    System.out.println("[LightweightFileTransfer] Transfer complete");
                }
               out.flush();
             }
             catch (IOException e) {  }
        }

        /**
         * Ignored; the length reported to the response stays the one given to the constructor.
         */
        public void setFileLength(long len) {
        }
    }

    Object CONTROL_REQUEST_LOCK = new Object();

	/**
	 * Sends a permission prompt to the remote side and then blocks the calling query thread for up
	 * to 60 seconds, until ControlResponseListener notifies the lock. techUser supplies the
	 * display name in the prompt, and any throwable, including one from an unset techUser, is
	 * printed rather than rethrown.
	 */
	public void requestControl() {
		try {
			con.sendPermissionsRequest(Language.DEFLANG.getString("NORTH_PANEL_CONTROL_TITLE"), techUser.getDisplayName()+" "+Language.DEFLANG.getString("NORTH_PANEL_CONTROL_MESSAGE"), new ControlResponseListener());
			synchronized (CONTROL_REQUEST_LOCK) {
				try { CONTROL_REQUEST_LOCK.wait(60000); } catch (InterruptedException e) {}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Reads the first boolean of the reply. If true, it grants both control and screen, re-stamps
	 * every tile so the next poll resends the whole screen, and bumps screenRefresh so the page
	 * reloads with the controls for the new permissions. The waiting requester is notified
	 * whatever the answer.
	 */
	class ControlResponseListener implements CommandResponseListener {
		public void response(Message m) {
			System.out.println("[LightweightClientUserInterface] Got control request response.");
			boolean result = m.getAsBoolean(0);
			if (result) {
				techPermissionsHandler.requestControlApproved();
				techPermissionsHandler.requestScreenApproved();
				forceClientToUpdateScreen();
				screenRefresh++;
			}
			synchronized (CONTROL_REQUEST_LOCK) {
				CONTROL_REQUEST_LOCK.notify();
			}
		}
	}

	private Object SCREEN_REQUEST_LOCK = new Object();

	/**
	 * Like requestControl but asks only for viewing; the query thread waits up to 60 seconds on
	 * SCREEN_REQUEST_LOCK.
	 */
	public void requestScreen() {
		try {
			con.sendPermissionsRequest(Language.DEFLANG.getString("NORTH_PANEL_CONTROL_TITLE"), techUser.getDisplayName()+" "+Language.DEFLANG.getString("NORTH_PANEL_SCREEN_MESSAGE"), new ScreenResponseListener());
			synchronized (SCREEN_REQUEST_LOCK) {
				try { SCREEN_REQUEST_LOCK.wait(60000); } catch (InterruptedException e) {}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * A true reply grants viewing only, forces a full resend and bumps screenRefresh; the waiter
	 * is always notified.
	 */
	class ScreenResponseListener implements CommandResponseListener {
		public void response(Message m) {
			System.out.println("[LightweightClientUserInterface] Got screen request response ["+m+"].");
			boolean result = m.getAsBoolean(0);
			if (result) {
				techPermissionsHandler.requestScreenApproved();
				forceClientToUpdateScreen();
				screenRefresh++;
			}
			synchronized (SCREEN_REQUEST_LOCK) {
				SCREEN_REQUEST_LOCK.notify();
			}
		}
	}

    /**
     * Click mode flags, set by control requests and applied to the next click.
     */
    boolean rightClick = false;
    /**
     * doubleClick, like rightClick, applies only to the next click. leftDragBegin makes the next
     * click press the button and arms leftDragEnd, so the click after that releases it.
     */
    boolean doubleClick = false;
    boolean leftDragBegin = false;
    boolean leftDragEnd = false;

    /**
     * Dispatches on the first parameter present, in this order: z (one tile image), download (file
     * stream), ftp (folder listing), t (poll for changed tiles), control (command). With none of
     * these it returns the full page. download and ftp are acted on only when canTransferFiles
     * allows it; otherwise they fall through to the later checks.
     */
    public HttpResponse handleQuery(HashMap paramsMap) {

        String image = (String) paramsMap.get("z");

        // Get the image
        if (image != null) {

            // Reverses getKey: z=302 gives x=3 and y=2, then the slot 3+2*width. A non-numeric z
            // throws NumberFormatException.
            int key = (Integer.parseInt(image));
            int x = (key/100);
            int y = (key % 100);
            int index = getMapIndex(x,y);

            byte dat[] = (byte[]) pngs[index];

            // The tile is served only when it has data and viewing is permitted; otherwise the
            // placeholder is returned.
            if ((dat != null) && techPermissionsHandler.canView()) {
                return new HttpResponse(dat, "image/png");
            } else {
                return new HttpResponse(blackPng,"image/png");
            }

        }


        String download = (String) paramsMap.get("download");
        String ftp = (String) paramsMap.get("ftp");

        if (download!=null && canTransferFiles()) {
            // Splits at the last remote separator. For example, with separator "\" the path
            // C:\dir\a.txt gives the filename a.txt, the remotedir C:\dir\ and the remotefile
            // a.txt.
            String filename = download.substring(download.lastIndexOf(con.getRemoteSeparator().charAt(0))+1);
            String mime = MimeTypes.getMimeTypeFor(filename);
            // Empty body; the FileDownloader set as printer below supplies the content and its
            // length.
            HttpResponse resp = new HttpResponse("",mime,ServerLanguageCollection.isUTF8(paramsMap));
            resp.contentDisposition = "attachment; filename="+filename+";";

            int index = download.lastIndexOf(con.getRemoteSeparator().charAt(0));
            String remotedir = download.substring(0,index+1);
            String remotefile = download.substring(index+1);

            if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) {
                System.out.println("[LightweightFileTransfer] Asked to transfer file "+remotedir+" -- "+remotefile);
            }

            // The size is fetched once, before streaming, and fixes the length the response
            // reports.
            resp.printer = new FileDownloader(con.getFileSize(remotedir+remotefile),remotedir,remotefile);

            return resp;
        }

        if (ftp!=null && canTransferFiles()) {
            StringBuffer sb = new StringBuffer();

            sb.append("\n<html>");
            sb.append("\n<head>");
            sb.append("\n<title>SimpleHelp</title>");
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
            sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
            sb.append("\n</head>");

            sb.append("\n<body style='font-family: sans-serif'>");
            // The language is HTML-escaped once and then used both in link query strings and in
            // ServerLanguageCollection lookups.
            String language = htmlEscape((String) paramsMap.get("language"));
            sb.append("\n<table border='0' cellspacing='0' cellpadding='3' width='100%'>");

            String prefix = "";

            boolean white = true;

            boolean displayFolderContents = true;

            // An empty or blank ftp value means the volume list.
            ftp = ftp.trim();

            if (ftp.length()==0) {
                displayFolderContents = false;
                FTPVolume volumes[] = con.getRemoteVolumes();
                // When the remote side reports a single volume "|D:|/", the volume list is skipped
                // and that root folder is shown directly.
                if (volumes.length == 1 && volumes[0].path.equals("|D:|/")) {
                    ftp = "/";
                    displayFolderContents = true;
                }

                if (!displayFolderContents) {
                    ftpAppendElement(language, sb, null, ServerLanguageCollection.getString(language,"ALL_VOLUMES"), true,-1, white);
                    white = !white;

                    ftpAppendLink(sb, new StringBuilder().append(page).append("?language=").append(language).append("&name=").append(escapedSessionName).toString(), "("+ServerLanguageCollection.getString(language,"BACK_TO_SCREEN")+")", "lightweightfiles/backtoscreen.png", white);
                    white = !white;

                    for (int i=0; i<volumes.length; i++) {
                        ftpAppendElement(language, sb, prefix, volumes[i].path, true,-1, white);
                        white = !white;
                    }
                }
            }

            if (displayFolderContents) {

                // Folder paths get a trailing separator before child names are appended, except a
                // one-character path such as "/". With "/home" the child docs becomes /home/docs,
                // and with "/" it becomes /docs.
                prefix = ftp;

                if (ftp.length()!=1) {
                    prefix = prefix + con.getRemoteSeparator();
                }

                // The parent is the text before the last separator: /home/docs gives /home, and
                // /home gives an empty string, which links back to the volume list.
                String parent = ftp;
                int parentIndex = parent.lastIndexOf(con.getRemoteSeparator().charAt(0));
                parent = parentIndex >= 0 ? parent.substring(0, parentIndex) : "";

                ftpAppendElement(language, sb, null, ftp, true,-1, white);
                white = !white;

                ftpAppendLink(sb, new StringBuilder().append(page).append("?language=").append(language).append("&name=").append(escapedSessionName).toString(), "("+ServerLanguageCollection.getString(language,"BACK_TO_SCREEN")+")", "lightweightfiles/backtoscreen.png", white);
                white = !white;

                // The root "/" gets no parent link.
                if (!ftp.equals("/")) {
                    ftpAppendLink(sb, new StringBuilder().append(page).append("?language=").append(language).append("&name=").append(escapedSessionName).append("&ftp=").append(URLEncoder.encode(parent, StandardCharsets.UTF_8)).toString(), "("+ServerLanguageCollection.getString(language,"PARENT_FOLDER_CAPS")+")", "lightweightfiles/parent.png", white);
                    white = !white;
                }

                // Get the dir listing.

                FileEntry fents[] = con.getRemoteDir(new RemoteFile(new File(ftp),con.getRemoteSeparator().equals("\\")));

                // Two passes over the same listing put every folder before every file while
                // keeping the listing's own order within each group.
                for (int i=0; i<fents.length; i++) {
                    if (fents[i].folder) {
                        ftpAppendElement(language, sb, prefix, fents[i].name, fents[i].folder, fents[i].size, white);
                        white = !white;
                    }
                }

                for (int i=0; i<fents.length; i++) {
                    if (!fents[i].folder) {
                        ftpAppendElement(language, sb, prefix, fents[i].name, fents[i].folder, fents[i].size, white);
                        white = !white;
                    }
                }

            }

            sb.append("\n</table>");
            sb.append("\n</body>");
            sb.append("\n</html>");

            return new HttpResponse(sb.toString(),"text/html");
        }


        // Poll from the page's script; t is the logical timestamp returned by the previous poll,
        // or 0 on the first poll.
        String timestamp = (String) paramsMap.get("t");

        // Get the timestamp, used to know what to update.
        if (timestamp != null) {
            return produceChangedUpdates(Long.parseLong(timestamp));
        }

        // In demo mode every control value is ignored. Otherwise terminate, requestcontrol,
        // requestscreen and the three colour settings need no control permission, and the rest run
        // only when canControl holds. Unknown values are ignored, and the reply is always the same
        // small XML body.
        String control = (String) paramsMap.get("control");

        // Control values.
        if (control!=null) {
            if (!isDemo) {
                if (control.equals("terminate")) {
					// Each call has its own try, so a failure while closing the connection does
					// not skip terminate.
					try { con.closeConnection(); } catch (Throwable t) {}
					try { con.terminate(); } catch (Throwable t) {}
                } else if (control.equals("requestcontrol")) {
                	requestControl();
                } else if (control.equals("requestscreen")) {
                	requestScreen();
                } else if (control.equals("fullcolor")) {
            		// produceSimpleTable reads back depth 255 as the high-quality choice when it
            		// marks the quality buttons.
            		con.setColour(true);
            		con.setColourDepth(255);
            		con.requestScreenResend();
            	} else if (control.equals("mediumcolor")) {
            		con.setColour(true);
            		con.setColourDepth(8);
            		con.requestScreenResend();
            	} else if (control.equals("blackandwhite")) {
            		con.setColour(false);
            		con.setColourDepth(8);
				} else if (techPermissionsHandler.canControl()) {
	                if (control.equals("cad")) {
	                    con.sendControlAltDelete();
	                } else if (control.equals("hw_on")) {
	                    con.setUseHardwareAcceleration(true);
	                }  else if (control.equals("hw_off")) {
	                    con.setUseHardwareAcceleration(false);
	                } else if (control.equals("rightclick")) {
	                    rightClick = true;
	                } else if (control.equals("doubleclick")) {
	                    doubleClick = true;
	                } else if (control.equals("leftdrag")) {
	                    leftDragBegin = true;
	                } else if (control.equals("typing")) {
	                    // The text arrives already URL-decoded by the query parser and is passed
	                    // to the controller unchanged.
	                    String inputText = (String) paramsMap.get("inputtext");

	                    if (CentralDebugging.MOBILE_PRINT_INPUT) {
	                        System.out.println("Typing: "+inputText);
	                    }

	                    con.sendTypedCharacters(inputText);
	                } else if (control.equals("keydown")) {
	                    // keydown and keyup only parse and optionally log; no key event is sent. A
	                    // missing key parameter makes parseInt throw.
	                    int key = Integer.parseInt((String) paramsMap.get("key"));
	                    String which = (String) paramsMap.get("which");

	                    if (CentralDebugging.MOBILE_PRINT_INPUT) {
	                        System.out.println("KeyDown: "+key+" / "+which);
	                    }
	                } else if (control.equals("keyup")) {
	                    int key = Integer.parseInt((String) paramsMap.get("key"));
	                    String which = (String) paramsMap.get("which");
	                    if (CentralDebugging.MOBILE_PRINT_INPUT) {
	                        System.out.println("KeyUp: "+key+" / "+which);
	                    }

	                } else if (control.equals("click")) {
	                    // The page sends coordinates already divided by its scale factor, so they
	                    // can be fractional, for example x=600.5; they are truncated to whole
	                    // remote pixels.
	                    int x = (int) Double.parseDouble((String) paramsMap.get("x"));
	                    int y = (int) Double.parseDouble((String) paramsMap.get("y"));

	                    // Precedence is right click, then double click, then the start of a drag,
	                    // then the end of a drag, then a plain left click.
	                    if (rightClick) {
	                        con.sendMouseDown(x, y, InputEvent.BUTTON3_MASK, 2);
	                        con.sendMouseUp(x, y, InputEvent.BUTTON3_MASK, 2);
	                    } else if (doubleClick) {
	                        con.sendMouseDown(x, y, InputEvent.BUTTON1_MASK, 0);
	                        con.sendMouseUp(x, y, InputEvent.BUTTON1_MASK, 0);
	                        con.sendMouseDown(x, y, InputEvent.BUTTON1_MASK, 0);
	                        con.sendMouseUp(x, y, InputEvent.BUTTON1_MASK, 0);
	                    } else if (leftDragBegin) {
	                        leftDragBegin = false;
	                        leftDragEnd = true;
	                        con.sendMouseDown(x, y, InputEvent.BUTTON1_MASK, 0);
	                    } else if (leftDragEnd) {
	                        leftDragEnd = false;
	                        con.sendMouseUp(x, y, InputEvent.BUTTON1_MASK, 0);
	                    } else {
	                        con.sendMouseDown(x, y, InputEvent.BUTTON1_MASK, 0);
	                        con.sendMouseUp(x, y, InputEvent.BUTTON1_MASK, 0);
	                    }

	                    // Right and double click are one-shot and cleared after any click. The
	                    // drag flags are cleared only by their own branches.
	                    rightClick = false;
	                    doubleClick = false;
	                } else if (control.equals("releasemods")) {
	                    // mods is the comma list built by clearModKeys, which ends with a trailing
	                    // comma. "VK_SHIFT,VK_CONTROL," yields two key-up events, and empty pieces
	                    // are skipped.
	                    String keys[] = ((String) paramsMap.get("mods")).split(",");
	                    for (int i=0; i<keys.length; i++) {
	                        keys[i] = keys[i].trim();
	                        if (keys[i].length() > 0) {

	                            System.out.println("Releasing modifier "+keys[i]);

	                            // The name must be in KeysList's map; an unknown name unboxes null
	                            // and throws.
	                            int code = ((Integer) KeysList.getVkMap().get(keys[i])).intValue();
	                            con.sendKeyUp(code, 0, 0);
			}
	    		}
			} else if (control.startsWith("VK_")) {
	                    int code = ((Integer) KeysList.getVkMap().get(control)).intValue();
	                    String modOn = (String)paramsMap.get("modon");

	                    System.out.println(control+" ("+modOn+")");

	                    if (modOn == null) {
	                        con.sendKeyDown(code, 0, 0);
	                        con.sendKeyUp(code, 0, 0);
	                    } else {
	                        boolean isOn = modOn.equalsIgnoreCase("true");
	                        if (isOn) {
	                            con.sendKeyDown(code, 0, 0);
	                        } else {
	                            con.sendKeyUp(code, 0, 0);
	                        }
	                    }
	                }
	            }
            }

            // Every control query, handled or not, gets the same reply; the page never reads it.
            return new HttpResponse("<x></x>","text/xml");

        } else {
            // With no recognised parameter the full page is built; language may be null.
            return produceSimpleTable((String) paramsMap.get("language"));
        }
    }

    /**
     * The tile snapshot is taken when UpdatePrinter is constructed, so tiles stored afterwards
     * wait for the next poll.
     */
    public HttpResponse produceChangedUpdates(long timestamp) {
        return new HttpResponse(new UpdatePrinter(timestamp),"text/plain");
    }

    /**
     * File transfer needs both control permission and the group permission for file transfer.
     */
    private boolean canTransferFiles() {
        return techPermissionsHandler.canControl() && techPermissionsHandler.getPermissions().canUseFileTransfer();
    }

    /**
     * Writes the reply "([key,'png',key,'png',...,x,y,t,ms,refresh]);". With one tile key "302"
     * and 100 PNG bytes, the list gives 3+100+4=107; a 12-byte trailer makes 119; adding the 5
     * bytes of "([", "])" and ";" gives 124, exactly what writeData emits. Tile bytes sit between
     * single quotes and become base64 data URLs in the page, so they must be text without quotes.
     */
    class UpdatePrinter implements HttpResponsePrinter {

        ArrayList list;
        int contentLen;

        public UpdatePrinter(long timestamp) {
            list = getEmbeddedImageList(timestamp);
            // getEmbeddedImageList always ends the list with an Integer holding the byte count of
            // every pair and the trailer.
            contentLen = ((Integer) list.get(list.size() - 1)).intValue();
        }

        public int getLength() {
            return contentLen + 5;
        }

        public void writeData(OutputStream out) throws IOException {
            out.write('(');
            out.write('[');
            printEmbeddedImageList(list, out);
            out.write(']');
            out.write(')');
            out.write(';');
        }
    }

    private void addControl(StringBuffer sb, String button, String controlValue, boolean middle, String description) {
        addControl(sb,button,controlValue,middle,description,true);
    }

    /**
     * The cell id is control_ plus the value. The page's handlers strip that 8-character prefix to
     * get the command to send. The middle cell takes 34% so three cells fill the row.
     * isVisible=false renders the cell with display:none.
     */
    private void addControl(StringBuffer sb, String button, String controlValue, boolean middle, String description,
                            boolean isVisible) {
        if (isVisible) {
            sb.append("\n<td width='").append(middle?"34%":"33%").append("' align='center' valign='middle' class='sh_optionsText sh_roundborder sh_greyBackgroundBasic'>\n");
        } else {
            sb.append("\n<td width='").append(middle?"34%":"33%").append("' align='center' valign='middle' style='display:none' class='sh_optionsText sh_roundborder sh_greyBackgroundBasic'>\n");
        }
        sb.append("\n<input id='control_").append(controlValue).append("' type='image' src='lightweightfiles/").append(button).append("'>\n");
        addStandardControlEventListeners(sb,controlValue);
        sb.append("\n<br>\n");
        sb.append(description);
        sb.append("\n</td>\n");
    }

    /**
     * Binds both click and touchstart. The touch handler sets blockHide, cancels the default touch
     * behaviour and then runs the same click handler.
     */
    private void addStandardControlEventListeners(StringBuffer sb, String controlValue) {
        sb.append("\n<script>\n");
        sb.append(" bindEvent(document.getElementById('control_").append(controlValue).append("'), 'click',doControlStandard);\n");
        sb.append(" bindEvent(document.getElementById('control_").append(controlValue).append("'), 'touchstart',doControlTouch);\n");
        sb.append("\n</script>\n");
    }

    /**
     * Like addStandardControlEventListeners but routes to the modifier-toggle handlers, which
     * track an on/off state instead of sending a one-shot command.
     */
    private void addModKeyControlEventListeners(StringBuffer sb, String controlValue) {
        sb.append("\n<script>\n");
        sb.append(" bindEvent(document.getElementById('control_").append(controlValue).append("'), 'click',doControlModkey);\n");
        sb.append(" bindEvent(document.getElementById('control_").append(controlValue).append("'), 'touchstart',doControlTouchModkey);\n");
        sb.append("\n</script>\n");
    }

    /**
     * A text link instead of an image button, sending the same control_ command as addControl.
     */
    private void addKey(StringBuffer sb, String text, String controlValue, boolean middle) {
        sb.append("\n<td width='").append(middle?"34%":"33%").append("' align='center' valign='middle' class='sh_roundborder sh_greyBackgroundBasic'>\n");
        sb.append("\n<a id='control_").append(controlValue).append("' href='#'>\n");
        sb.append(text);
        sb.append("\n</a>\n");
        addStandardControlEventListeners(sb, controlValue);
        sb.append("\n</td>\n");
    }

    /**
     * The cell carries id mod_control_<value> and a dataIsOn flag. doControlModkey flips that flag
     * and clearModKeys reads it to decide which keys still need releasing.
     */
    private void addModKey(StringBuffer sb, String text, String controlValue, boolean middle) {
        sb.append("\n<td dataIsOn='false' id='mod_control_").append(controlValue).append("' width='").append(middle?"34%":"33%").append("' align='center' valign='middle' class='sh_roundborder sh_greyBackgroundBasic'>\n");
        sb.append("\n<a id='control_").append(controlValue).append("' href='#'>\n");
        sb.append(text);
        sb.append("\n</a>\n");
        addModKeyControlEventListeners(sb,controlValue);
        sb.append("\n</td>\n");
    }

    /**
     * Builds the whole page: header and CSS templates, the start of the body template, shared
     * script, the control panels (not in demo mode), the end of the body template, the pointer
     * overlay, the tile table and the polling script. Screen and grid sizes are baked in when the
     * page is built, so after a resize the page must reload, which the screenRefresh check in
     * processUpdates triggers.
     */
    public HttpResponse produceSimpleTable(String language) {

		reloadStaticHtml();

        // Escaped for embedding in script URLs, unlike the HTML-escaped form used in the file
        // listing.
        String escapedLanguage = (language == null) ? null : StringEscaper.escapeToJavascriptString(language);

        StringBuffer sb = new StringBuffer();

        sb.append("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Strict//EN\">\n");
        sb.append("\n<html>\n");
        sb.append("\n<head>\n");
        sb.append(SDemoHtml.getLanguageEncodingMetaTag(language));
        // The viewport is at least 800x600: a 1366x768 screen gives width 1366 and height 768, and
        // a 640x480 screen gives 800 and 600.
        sb.append("\n<meta name='viewport' content='user-scalable=yes, initial-scale=1.0, width="+Math.max(800,screenSize.width)+", height="+Math.max(600,screenSize.height)+"'/>\n");
        sb.append(LightweightClientUserInterface.controls_header);
        sb.append("\n<style type=\"text/css\"><!--\n");
        sb.append(LightweightClientUserInterface.controls_css);
        sb.append("--></style>\n");
        sb.append("\n</head>\n");

        sb.append("\n<body id='lightweightBody' onscroll='endMove()' onload='endMove()' style='text-align: center'>\n");

        sb.append(LightweightClientUserInterface.controls_begin);

        sb.append("\n<script>");

		sb.append("\n");

        // Separate request objects for control commands and for releasemods, so clearModKeys does
        // not reuse the object the control buttons send through.
        sb.append("\nvar controlhttp;");
        sb.append("\nif (window.XMLHttpRequest) {");
        sb.append("\n controlhttp = new XMLHttpRequest();");
        sb.append("\n} else {");
        sb.append("\n if (window.ActiveXObject) {");
        sb.append("\n  controlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
        sb.append("\n }");
        sb.append("\n}");

        sb.append("\nvar secondaryhttp;");
        sb.append("\nif (window.XMLHttpRequest) {");
        sb.append("\n secondaryhttp = new XMLHttpRequest();");
        sb.append("\n} else {");
        sb.append("\n if (window.ActiveXObject) {");
        sb.append("\n  secondaryhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
        sb.append("\n }");
        sb.append("\n}");

        // Touch entry point: blockHide is set before the shared click handling, and preventDefault
        // is wrapped in a try so a failure there does not stop the command.
        sb.append("\nfunction doControlTouch(event) {");

        sb.append("\n blockHide = true;");

        sb.append("\n try {");
        sb.append("\n  event.preventDefault();");
        sb.append("\n } catch (err) {}");

        sb.append("\n doControlStandard(event);");
        sb.append("\n}");

        sb.append("\nfunction doControlTouchModkey(event) {");

        sb.append("\n blockHide = true;");

        sb.append("\n try {");
        sb.append("\n  event.preventDefault();");
        sb.append("\n } catch (err) {}");

        sb.append("\n doControlModkey(event);");
        sb.append("\n}");

        sb.append("\nfunction clearModKeys() {");
        sb.append("\n var turnOff = '';");

        // One check per modifier name: a key that is toggled on is styled off, marked off and
        // added to a comma list with a trailing comma.
        for (int i=0; i<MODIFIERS.length; i++) {
            sb.append("\n  if (document.getElementById('mod_control_").append(MODIFIERS[i]).append("').dataIsOn == 'true') {");
            sb.append("\n   document.getElementById('mod_control_").append(MODIFIERS[i]).append("').className='sh_greyBackgroundBasic sh_roundborder';");
            sb.append("\n   document.getElementById('mod_control_").append(MODIFIERS[i]).append("').dataIsOn = 'false';");
            sb.append("\n   turnOff = turnOff + '").append(MODIFIERS[i]).append(",';");
             sb.append("\n  }");
        }

        // The releasemods request is sent even when no key was on; the server skips empty names,
        // so an empty list does nothing.
        sb.append("\n secondaryhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control=releasemods&mods='+turnOff,true);");
        sb.append("\n secondaryhttp.send(null);");
        sb.append("\n}");

        sb.append("\n function hideControlButton() {");
        sb.append("\n  \tdocument.getElementById('floatySpan').style.display='none';");
        sb.append("\n}");

        sb.append("\nfunction doControlModkey(event) {");

        sb.append("\n var contValue = getSource(event).id.substring(8);"); // control_ is length 8.
        sb.append("\n var tdId = 'mod_' + getSource(event).id;");
        // dataIsOn is stored and compared as the string 'true' or 'false'.
        sb.append("\n var modOn = document.getElementById(tdId).dataIsOn == 'true';");
        sb.append("\n modOn = !modOn;"); // Toggle.
        sb.append("\n if (modOn) {");
        sb.append("\n  document.getElementById(tdId).className='sh_greyBackgroundSelected sh_roundborder';");
        sb.append("\n  document.getElementById(tdId).dataIsOn = 'true';");
        sb.append("\n } else {");
        sb.append("\n  document.getElementById(tdId).className='sh_greyBackgroundBasic sh_roundborder';");
        sb.append("\n  document.getElementById(tdId).dataIsOn = 'false';");
        sb.append("\n }");

        // modon carries the new toggle state, matching the server's VK_ branch, which presses the
        // key on true and releases it on false.
        sb.append("\n controlhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+contValue+'&modon='+modOn,true);");
        sb.append("\n controlhttp.send(null);");
        sb.append("\n}");


		// Ensures the hardware acceleration and colour depth menu shows correct selection
		sb.append("\n\t\tfunction toggleTuneButtons(contValue) {\t\n");
		sb.append("\n\t\t\tif (contValue == 'hw_off') \n");
		sb.append("\n\t\t\t\tsetHardwareButton(false);  \n");
		sb.append("\n\t\t\telse if (contValue == 'hw_on') \n");
		sb.append("\n\t\t\t\tsetHardwareButton(true);\n");
		sb.append("\n\t\t\telse if (contValue == 'fullcolor') \n");
		sb.append("\n\t\t\t\tsetColorDepthButton(true);\n");
		sb.append("\n\t\t\telse if (contValue == 'mediumcolor') \n");
		sb.append("\n\t\t\t\tsetColorDepthButton(false);\n");
		sb.append("\n\t\t}\n");

		// Marks one of the two hardware-capture cells as pressed and the other as released,
		// styling them as a two-way radio choice.
		sb.append("\n\t\tfunction setHardwareButton(isOn) {\t\n");
		sb.append("\n\t\t\tvar onNode = document.getElementById('control_hw_on').parentNode;\t\n");
		sb.append("\n\t\t\tvar offNode = document.getElementById('control_hw_off').parentNode;\t\n");
		sb.append("\n\t\t\tif (isOn) {\t\n");
		sb.append("\n\t\t\t\tAddClassName(onNode, 'sh_downRadio', false);\n");
		sb.append("\n\t\t\t\tAddClassName(offNode, 'sh_upRadio', false);\n");
		sb.append("\n\t\t\t\tRemoveClassName(onNode, 'sh_upRadio');\n");
		sb.append("\n\t\t\t\tRemoveClassName(offNode, 'sh_downRadio');\n");
		sb.append("\n\t\t\t} else { ");
		sb.append("\n\t\t\t\tAddClassName(onNode, 'sh_upRadio', false);\n");
		sb.append("\n\t\t\t\tAddClassName(offNode, 'sh_downRadio', false);\n");
		sb.append("\n\t\t\t\tRemoveClassName(onNode, 'sh_downRadio');\n");
		sb.append("\n\t\t\t\tRemoveClassName(offNode, 'sh_upRadio');\n");
		sb.append("\n\t\t}\t\n");
		sb.append("\n\t}\t\n");


		sb.append("\n\t\tfunction setColorDepthButton(isFull) {\t\n");
		sb.append("\n\t\t\tvar onNode = document.getElementById('control_fullcolor').parentNode;\t\n");
		sb.append("\n\t\t\tvar offNode = document.getElementById('control_mediumcolor').parentNode;\t\n");
		sb.append("\n\t\t\tif (isFull) {\t\n");
		sb.append("\n\t\t\t\tAddClassName(onNode, 'sh_downRadio', false);\n");
		sb.append("\n\t\t\t\tAddClassName(offNode, 'sh_upRadio', false);\n");
		sb.append("\n\t\t\t\tRemoveClassName(onNode, 'sh_upRadio');\n");
		sb.append("\n\t\t\t\tRemoveClassName(offNode, 'sh_downRadio');\n");
		sb.append("\n\t\t\t} else { ");
		sb.append("\n\t\t\t\tAddClassName(onNode, 'sh_upRadio', false);\n");
		sb.append("\n\t\t\t\tAddClassName(offNode, 'sh_downRadio', false);\n");
		sb.append("\n\t\t\t\tRemoveClassName(onNode, 'sh_downRadio');\n");
		sb.append("\n\t\t\t\tRemoveClassName(offNode, 'sh_upRadio');\n");
		sb.append("\n\t\t}\t\n");
		sb.append("\n\t}\t\n");

		// Routes a button click by the command in its id. Panel switches and the fit options act
		// only in the page. selectedkey sends the value picked in the key list. VK_ keys and the
		// capture and colour settings update their radio styling and send without closing the
		// panels. Anything else closes the panels, then sends.
		sb.append("\n\tfunction doControlStandard(event) {\t\n ");
		sb.append("\n\t\tvar contValue = getSource(event).id.substring(8);"); // control_ is length 8.

 		sb.append("\n \tif (contValue == 'keyboard') {");
  		sb.append("\n  \t\tshowKeyboardControls();");
 		sb.append("\n \t} else if (contValue == 'requestscreen') {");
 		sb.append("\n \t\t requestScreen();");
 		sb.append("\n \t} else if (contValue == 'requestcontrol') {");
 		sb.append("\n \t\t requestControl();");
 		sb.append("\n \t} else if (contValue == 'configure') {");
 		sb.append("\n \t\t showConfigureControls();");
 		sb.append("\n \t} else if (contValue == 'tuneConnection') {");
		sb.append("\n\t\t\tshowTuneConnectionControls();");
 		sb.append("\n \t} else if (contValue == 'filetransfer') {");
  		sb.append("\n  \t\tswitchToFileTransfer();");
 		sb.append("\n \t} else if (contValue == 'selectedkey') {");
 		sb.append("\n \t\t var selKeys = document.getElementById('selectedKeyBox');");
  		// Sends the selected option's value, normally a VK_ name handled by the server's VK_
  		// branch.
  		sb.append("\n  \t\tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+(selKeys.options[selKeys.selectedIndex].value),true);");
  		sb.append("\n  \t\tcontrolhttp.send(null);");
 		sb.append("\n \t} else if (contValue == 'fitToScreen') {");
		sb.append("\n\t\t\tfitToScreen();");
 		sb.append("\n \t} else if (contValue == 'fitToOriginal') {");
		sb.append("\n\t\t\tfitToOriginal();");
 		sb.append("\n \t} else if (contValue.indexOf('VK_') == 0 || contValue == 'hw_on' || contValue == 'hw_off' || contValue == 'fullcolor' || contValue == 'mediumcolor' || contValue == 'blackandwhite') {");
		sb.append("\n\t\t\ttoggleTuneButtons(contValue);\n");
  		sb.append("\n  \t\tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+contValue,true);");
  		sb.append("\n  \t\tcontrolhttp.send(null);");
 		sb.append("\n \t} else { ");
  		sb.append("\n  \t\tdisappearControls();");
 		sb.append("\n \t \tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+contValue,true);");
  		sb.append("\n  \t\tcontrolhttp.send(null);");
		sb.append("\n\t}");
        sb.append("\n}");


        // Clicks and typing keep the panels open when their keep flags are set; every other
        // command closes them first.
        sb.append("\nfunction sendControlValue(controlvalue) {");

        sb.append("\n if (controlvalue.indexOf('click') == 0) {");
        sb.append("\n  if (!keepControlsOnClick) {");
        sb.append("\n   disappearControls();");
        sb.append("\n  }");
        sb.append("\n } else if (controlvalue.indexOf('typing') == 0) {");
        sb.append("\n  if (!keepControlsOnTextTyping) {");
        sb.append("\n   disappearControls();");
        sb.append("\n  }");
        sb.append("\n } else {");
        sb.append("\n  disappearControls();");
        sb.append("\n }");
        sb.append("\n controlhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+controlvalue,true);");
        sb.append("\n controlhttp.send(null);");

        sb.append("\n}");

        sb.append("\nfunction requestControl() {");
        sb.append("\n  sendControlValue('requestcontrol');");
        sb.append("\n}");

        sb.append("\nfunction requestScreen() {");
        sb.append("\n  sendControlValue('requestscreen');");
        sb.append("\n}");

        // Sends a command without touching panel visibility.
        sb.append("\nfunction sendOngoingControlValue(controlvalue) {");
        sb.append("\n controlhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+controlvalue,true);");
        sb.append("\n controlhttp.send(null);");
        sb.append("\n}");

        // Blurs the box and sends its text URI-encoded, then clears it. Returning false stops the
        // form from submitting the page.
        sb.append("\nfunction sendText() {");
        sb.append("\n document.getElementById('typingBox').blur();");
        sb.append("\n sendControlValue('typing&inputtext='+encodeURIComponent(document.getElementById(\"typingBox\").value));" );
        sb.append("\n document.getElementById('typingBox').value='';" );
        sb.append("\n return false;");
        sb.append("\n}");

        // Demo pages hide the floating control button; the call sits inside the script block being
        // built.
        if (isDemo) {
        	sb.append("hideControlButton();\n");
        }

        sb.append("\n</script>");
        // Everything in this block is control UI, left out entirely in demo mode.
        if (!isDemo) {
            sb.append("\n<tr>");
            sb.append("\n<td width='100%' height='1%' align='center'>");

            sb.append("\n<div id='typingControls' style='margin-left:5px; margin-right:5px'>");
            // The typing box appears only for a user who can control or may request control.
            if (techPermissionsHandler.canControlOrRequestControl()) {
	            sb.append("\n<table width='100%' class='sh_roundborder sh_greyBackgroundBasic'>");
	            sb.append("\n<tr>");
	            sb.append("\n<td width='1%' valign='middle' style='padding: 5px;' class='sh_lightTextColor'>Aa</td>");
	            sb.append("\n<td width='99%'>");
	            sb.append("\n<form style='display:inline' action='' onsubmit='return sendText()'>");
	            sb.append("\n<input style='display:inline; padding: 3px; width:95%' id='typingBox' class='sh_inputTextColor' type='text' name='randomName' size='5'>");
	            sb.append("\n</form>");
	            sb.append("\n</td>");
	            sb.append("\n</tr>");
	            sb.append("\n</table>");
	        }
            sb.append("\n</div>");

            sb.append("\n<div id='keysControls' style='margin-left:5px; margin-right:5px; margin-top:5px'>");
            sb.append("\n<table width='100%' cellpadding='2' cellspacing='2' border='0' style='color: white;' class='sh_roundborder sh_greyBackgroundBasic'>");
            sb.append("\n<tr>");
            sb.append("\n<td width='99%'>");
            sb.append("\n<select style='display:inline; width:100%' id='selectedKeyBox' name='blahx' size='1'>");

            // Each entry is a pair of key name and visible label: the common keys first, then a
            // separator option, then the full list.
            ArrayList commonkeys = KeysList.getCommonKeys();
            ArrayList allkeys = KeysList.getAllKeys();

            for (int i=0; i<commonkeys.size(); i++) {
                String tmp[] = (String[]) commonkeys.get(i);
                String name = tmp[0];
                String vis = tmp[1];
                sb.append("\n<option value='").append(name).append("'>").append(vis).append("</option>");
            }
			sb.append("\n<option 'ignore'> -- ("+ServerLanguageCollection.getString(language, "ALL_KEYS")+") -- </option>");
            for (int i=0; i<allkeys.size(); i++) {
                String tmp[] = (String[]) allkeys.get(i);
                String name = tmp[0];
                String vis = tmp[1];
                sb.append("\n<option value='").append(name).append("'>").append(vis).append("</option>");
            }

            sb.append("\n</select>");
            sb.append("\n</td>");
            if (techPermissionsHandler.canControlOrRequestControl()) {
	            sb.append("\n<td width='1%' valign='middle'><input id='control_selectedkey' type='image' src='lightweightfiles/sendkeys.png'></td>");
	        }

            sb.append("\n<script>");
            sb.append(" bindEvent(document.getElementById('control_selectedkey'), 'click',doControlStandard);\n");
            sb.append(" bindEvent(document.getElementById('control_selectedkey'), 'touchstart',doControlTouch);\n");
            sb.append(" bindEvent(document.getElementById('selectedKeyBox'), 'touchstart',doNormalTouchEvents);\n");
            sb.append(" bindEvent(document.getElementById('selectedKeyBox'), 'touchmove',doNormalTouchEvents);\n");
            sb.append("\n</script>");



            sb.append("\n</tr>");
            sb.append("\n</table>");
            sb.append("\n</div>");
            sb.append("\n<div id='mainControls'>");

            sb.append("\n<table width='100%' class='sh_controlsTable'>");

            sb.append("\n<tr>");

            // The first row offers the click modes when control is allowed; otherwise it shows
            // request buttons for whatever is still missing.
            if (techPermissionsHandler.canControl()) {
	            addControl(sb, "doubleclick.png", "doubleclick", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_DOUBLE_CLICK"));
	            addControl(sb, "rightclick.png", "rightclick", true, ServerLanguageCollection.getString(language, "MOBILE_OPTION_RIGHT_CLICK"));
	            addControl(sb, "leftdrag.png", "leftdrag", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_LEFT_DRAG"));
	        } else {
	        	if (!techPermissionsHandler.canView()) {
					addControl(sb, "48/requestscreen.png", "requestscreen", false, ServerLanguageCollection.getString(language, "MOBILE_REQUEST_SCREEN_BUTTON"));
				}
				if (techPermissionsHandler.needToRequestControl()) {
					addControl(sb, "48/requestcontrol.png", "requestcontrol", false, ServerLanguageCollection.getString(language, "MOBILE_REQUEST_CONTROL_BUTTON"));
				}
	        }

            sb.append("\n</tr>");
            sb.append("\n<tr>");

            if (techPermissionsHandler.canControl()) {
	            addControl(sb,"keyboard.png","keyboard",false,ServerLanguageCollection.getString(language, "MOBILE_OPTION_KEYBOARD"));
	            if (techPermissionsHandler.getPermissions().canUseFileTransfer()) {
	            	addControl(sb,"filetransfer.png","filetransfer",true,ServerLanguageCollection.getString(language, "MOBILE_OPTION_FILE_TRANSFER"));
	            }
	        }

            // Options is shown whatever the permissions.
            addControl(sb,"config.png","configure",false,ServerLanguageCollection.getString(language, "MOBILE_OPTION_OPTIONS"));

            sb.append("\n</tr>");

            sb.append("\n</table>");

            sb.append("\n</div>");

            sb.append("\n<div id='keyboardControls'>");

            sb.append("\n<table width='100%' class='sh_controlsTable'>");
            sb.append("\n<tr>");

            // Shift, Ctrl, Alt, Meta and AltGr are toggles that stay down until clicked again or
            // released by clearModKeys; the other keys send a press and release at once.
            addModKey(sb,"Shift","VK_SHIFT", false);
            addKey(sb,"Tab","VK_TAB", false);

            addKey(sb,"Back","VK_BACK_SPACE", false);

            sb.append("\n</tr>");
            sb.append("\n<tr>");

            addModKey(sb,"Ctrl","VK_CONTROL", false);
            addKey(sb,"Space","VK_SPACE", true);
            addKey(sb,"Enter","VK_ENTER", false);

            sb.append("\n</tr>");
            sb.append("\n<tr>");

            addModKey(sb,"Alt","VK_ALT", true);
            addModKey(sb,"Meta","VK_META", true);
            addModKey(sb,"AltGr","VK_ALT_GRAPH", false);

            sb.append("\n</tr>");

            sb.append("\n</table>");
            sb.append("\n</div>");

            sb.append("\n<div id='configureControls'>");

            sb.append("\n<table width='100%' class='sh_controlsTable'>");
            sb.append("\n<tr>");

            // Scale-to-fit starts hidden because the page starts in fit mode, so only the
            // original-scale choice is offered at first.
            addControl(sb,"fittoscreen.png","fitToScreen",false,ServerLanguageCollection.getString(language, "MOBILE_OPTION_SCALE_TO_FIT"),false);
            addControl(sb,"fitoriginal.png","fitToOriginal",false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_ORIGINAL_SCALE"));
            addControl(sb,"tune.png","tuneConnection",false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_CONFIGURE_SESSION"));
            addControl(sb,"cad.png","cad",false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_SEND_CAD"));
            sb.append("\n</tr>");

            sb.append("\n<tr>");
            addControl(sb,"quit.png","terminate",false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_END_SESSION"));
            sb.append("\n</tr>");

            sb.append("\n</table>");


            sb.append("\n</div>");

            sb.append("\n<div id='tuneConnectionControls' width='100%'>");

            sb.append("\n<table class='sh_greyBackgroundBasic sh_roundborder' style='margin-top:5px; border-spacing: 0px; padding: 3px;' width='100%'>");

            sb.append("\n<tr>");
            sb.append("\n<td class='sh_optionsText'>");
            sb.append(ServerLanguageCollection.getString(language, "MOBILE_OPTION_IMAGE_QUALITY"));
            sb.append("\n</td>");
            // The quality buttons start from the controller's current depth: 255 marks High as
            // pressed, and any other depth marks Low.
            if (con.getColourDepth() == 255) {
            	sb.append("\n<td style='width:1%' class='sh_optionsText sh_radioLeft sh_downRadio'>");
            } else {
            	sb.append("\n<td style='width:1%' class='sh_optionsText sh_radioLeft sh_upRadio'>");
            }
            sb.append("\n<img id='control_fullcolor' border='0px' src='lightweightfiles/fullcolor.png'/>");
            sb.append("\n<br>");
            sb.append(ServerLanguageCollection.getString(language, "HIGH"));
            sb.append("\n</td>");
            if (con.getColourDepth() == 255) {
            	sb.append("\n<td style='width:1%' class='sh_optionsText sh_radioRight sh_upRadio'>");
            } else {
            	sb.append("\n<td style='width:1%' class='sh_optionsText sh_radioRight sh_downRadio'>");
            }
            sb.append("\n<img id='control_mediumcolor' border='0px' src='lightweightfiles/fullcolor.png'/>");
            sb.append("\n<br>");
            sb.append(ServerLanguageCollection.getString(language, "LOW"));
            sb.append("\n</td>");
            sb.append("\n</tr>");

            sb.append("\n</table>");

			// Listeners are bound after the table so the image elements exist when bindEvent looks
			// them up.
			addStandardControlEventListeners(sb, "fullcolor");
			addStandardControlEventListeners(sb, "mediumcolor");

            sb.append("\n<table class='sh_greyBackgroundBasic sh_roundborder' style='margin-top:5px; border-spacing: 0px; padding: 3px;' width='100%'>");

            sb.append("\n<tr>");
            sb.append("\n<td class='sh_optionsText'>");
            sb.append(ServerLanguageCollection.getString(language, "MOBILE_OPTION_ACCELERATED_CAPTURE"));
            sb.append("\n</td>");
            if (con.getUseHardwareAcceleration()) {
            	sb.append("\n<td style='width:1%' class='sh_optionsText sh_radioLeft sh_downRadio'>");
            } else {
            	sb.append("\n<td style='width:1%' class='sh_optionsText sh_radioLeft sh_upRadio'>");
            }
            sb.append("\n<img id='control_hw_on' border='0px' src='lightweightfiles/tick.png'/>");
            sb.append("\n<br>");
            sb.append(ServerLanguageCollection.getString(language, "ON"));
            sb.append("\n</td>");
            if (con.getUseHardwareAcceleration()) {
            	sb.append("\n<td style='width:1%' class='sh_optionsText sh_radioRight sh_upRadio'>");
            } else {
            	sb.append("\n<td style='width:1%' class='sh_optionsText sh_radioRight sh_downRadio'>");
            }
            sb.append("\n<img id='control_hw_off' border='0px' src='lightweightfiles/cross.png'/>");
            sb.append("\n<br>");
            sb.append(ServerLanguageCollection.getString(language, "OFF"));
            sb.append("\n</td>");
            sb.append("\n</tr>");

            sb.append("\n</table>");

			addStandardControlEventListeners(sb, "hw_on");
			addStandardControlEventListeners(sb, "hw_off");

            sb.append("\n</div>");

            sb.append("\n</td>");
            sb.append("\n</tr>");

            sb.append("\n<script>");
			// Each show function displays exactly one of the four panels, sets the typing and
			// key-list areas for that panel, and swaps the pull-out icon.
			sb.append("\nfunction showMainControls() {");
			sb.append("\n document.getElementById('mainControls').style.display = \"\";");
			sb.append("\n document.getElementById('keyboardControls').style.display = 'none';");
            sb.append("\n document.getElementById('configureControls').style.display = 'none';");
			sb.append("\n document.getElementById('tuneConnectionControls').style.display = 'none';");
			sb.append("\n document.getElementById('typingControls').style.display = \"\";");
			sb.append("\n document.getElementById('keysControls').style.display = 'none';");
			sb.append("\n document.getElementById('pulloutImage').src = 'lightweightfiles/pullout.png';");
			sb.append("\n}");
			sb.append("\nfunction showKeyboardControls() {");
			sb.append("\n document.getElementById('mainControls').style.display = 'none';");
			sb.append("\n document.getElementById('keyboardControls').style.display = \"\";");
            sb.append("\n document.getElementById('configureControls').style.display = 'none';");
			sb.append("\n document.getElementById('tuneConnectionControls').style.display = 'none';");
			sb.append("\n document.getElementById('typingControls').style.display = \"\";");
			sb.append("\n document.getElementById('keysControls').style.display = \"\";");
			sb.append("\n document.getElementById('pulloutImage').src = 'lightweightfiles/pullback.png';");
			sb.append("\n}");
            sb.append("\nfunction showConfigureControls() {");
			sb.append("\n document.getElementById('mainControls').style.display = 'none';");
            sb.append("\n document.getElementById('keyboardControls').style.display = 'none';");
            sb.append("\n document.getElementById('configureControls').style.display = \"\";");
			sb.append("\n document.getElementById('typingControls').style.display = \"\";");
			sb.append("\n document.getElementById('tuneConnectionControls').style.display = 'none';");
            sb.append("\n document.getElementById('keysControls').style.display = 'none';");
			sb.append("\n document.getElementById('pulloutImage').src = 'lightweightfiles/pullback.png';");
			sb.append("\n}");
			sb.append("\nfunction showTuneConnectionControls() {");
			sb.append("\n document.getElementById('mainControls').style.display = 'none';");
			sb.append("\n document.getElementById('keyboardControls').style.display = 'none';");
			sb.append("\n document.getElementById('configureControls').style.display = 'none';");
			sb.append("\n document.getElementById('typingControls').style.display = 'none';");
			sb.append("\n document.getElementById('tuneConnectionControls').style.display = \"\";");
			sb.append("\n document.getElementById('keysControls').style.display = 'none';");
			sb.append("\n document.getElementById('pulloutImage').src = 'lightweightfiles/pullback.png';");
			sb.append("\n}");
    		sb.append("\nfunction switchToFileTransfer() {");
			// An empty ftp parameter opens the remote volume list.
			sb.append("\n window.location='").append(page).append("?language=").append(escapedLanguage).append("&name=").append(escapedSessionName).append("&ftp=';");
			sb.append("\n}");

			// Scaling mode is held in resizeToFit; each function swaps which fit button is visible
			// and rescales the tiles.
			sb.append("\nfunction fitToScreen() {");
			sb.append("\t\tdocument.getElementById('control_fitToScreen').parentNode.style.display='none';\n");
			sb.append("\t\tdocument.getElementById('control_fitToOriginal').parentNode.style.display='';\n");
			sb.append("\t\tresizeToFit = true;\n");
			sb.append("\t\tresizeChunks();\n");
		    sb.append("\n}");
			sb.append("\nfunction fitToOriginal() {");
			sb.append("\t\tdocument.getElementById('control_fitToScreen').parentNode.style.display='';\n");
			sb.append("\t\tdocument.getElementById('control_fitToOriginal').parentNode.style.display='none';\n");
			sb.append("\t\tresizeToFit = false;\n");
			sb.append("\t\tresizeChunks();\n");
			sb.append("\n}");

            sb.append("\n</script>");
        }

        // The end of the body template follows the controls so they sit inside its markup.
        sb.append(LightweightClientUserInterface.controls_end);

        // Pointer overlay, absolutely positioned and moved by updateMousePointer after each poll.
        sb.append("\n<span id='mousePointerId' style='position:absolute; left:0px; top:0px; '><img src='lightweightfiles/presentationcursor.png'></span>");

				sb.append("\n<div align=\"center\">");

        sb.append("\n<table id='chunkTable' border='0px' cellspacing='0px' cellpadding='0px'>");

        if (!isDemo) {

            sb.append("\n<script>");

            // Clicks anywhere on the tile table become remote clicks; the handler is installed
            // only outside demo mode.
            sb.append("\n document.getElementById('chunkTable').onmousedown = mouseClick;");

            // Computes the click position relative to the table, using pageX/pageY or
            // clientX/clientY plus scroll offsets, then divides by the display factor. With factor
            // 0.5, a click 300,200 pixels into the table sends 600,400.
            sb.append("\nfunction mouseClick(evt) {");
            sb.append("\n var offset = findAbsPos(document.getElementById('chunkTable'));");
            sb.append("\n var evt = evt || window.event;");
            sb.append("\n var posx = 0;");
            sb.append("\n var posy = 0;");
            sb.append("\nif (evt.pageX || evt.pageY)");
            sb.append("\n{");
            sb.append("\n\tposx = evt.pageX - offset[0];");
            sb.append("\n\tposy = evt.pageY - offset[1];");
            sb.append("\n}");
            sb.append("\nelse if (evt.clientX || evt.clientY) \t");
            sb.append("\n{");
            sb.append("\n\tposx = evt.clientX + document.body.scrollLeft + document.documentElement.scrollLeft - offset[0];");
            sb.append("\n\tposy = evt.clientY + document.body.scrollTop + document.documentElement.scrollTop - offset[1];");
            sb.append("\n}");
            sb.append("\nposx = posx / factor;");
            sb.append("\nposy = posy / factor;");
            sb.append("\n sendControlValue('click&x='+posx+'&y='+posy);");
            sb.append("\n}");

            sb.append("\n</script>");
        }

        // One img cell per tile. With a 1366x768 screen there are 11 columns, the last 86 pixels
        // wide, and 6 rows of full height, since 768 divides evenly by 128.
        for (int sy=0; sy < numberOfChunksHigh; sy++) {
            sb.append("<tr>");
            int ch;
            if ((sy==numberOfChunksHigh-1) && (heightLastChunk!=0)) {
                ch = heightLastChunk;
            } else {
                ch = CHUNK;
            }

            for (int sx=0; sx < numberOfChunksWide; sx++) {
                int cw;

                if ((sx==numberOfChunksWide-1) && (widthLastChunk!=0))
                    cw = widthLastChunk;
                else
                    cw = CHUNK;

                // The id is the getKey value, the same key poll replies use, so each update
                // replaces the right cell. Cells start with a grey placeholder.
                sb.append("<td><img style=\"display:block;\" id='").append(getKey(sx, sy)).append("' src='lightweightfiles/grey.png' border='0px' width='").append(cw).append("px' height='").append(ch).append("px'></td>");
            }

            // Now end the row.
            sb.append("</tr>");
        }

        sb.append("\n</table>");
        sb.append("\n</div>");
        sb.append("\n<div id='lowerText' style='text-align: left'>");
        sb.append("\n</div>");
        sb.append("\n<script>");

        sb.append("\nvar mouseX = 20;");
        sb.append("\nvar mouseY = 20;");

        // Starting at 0 makes the first poll return every stored tile, since every stamp is at
        // least 0.
        sb.append("\nvar myDemoTimestamp = 0;");
        sb.append("\nvar checkTimeout = ").append(queryEveryMs).append(";");
        // Generation the page was built for, compared with the last value of every poll reply.
        sb.append("\nvar screenRefresh = ").append(screenRefresh).append(";");

        sb.append("\nvar xmlhttp;");
        sb.append("\nif (window.XMLHttpRequest) {");
        sb.append("\n xmlhttp = new XMLHttpRequest();");
        sb.append("\n} else {");
        sb.append("\n if (window.ActiveXObject) {");
        sb.append("\n  xmlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
        sb.append("\n }");
        sb.append("\n}");

        sb.append("\nvar demoUpdates = [0,0];");

        sb.append("\nvar updatedPngs = 0;");
        sb.append("\nfunction countdownToRefresh() {");
        sb.append("\n if (updatedPngs == 0) return;");
        sb.append("\n updatedPngs--;");
        sb.append("\n if (updatedPngs == 0) delayedCheckForUpdates();");
        sb.append("\n}");
        // On a completed 200 reply: redirect to the finished page if the reply contains the
        // not-found marker, evaluate the array, take the last five entries as pointer x and y,
        // next timestamp, poll delay and generation, and reload on a generation change. It then
        // applies the remaining key and data pairs and schedules the next poll. The next poll is
        // scheduled only after a 200 reply.
        sb.append("\nfunction processUpdates() {");
        sb.append("\nif (xmlhttp.readyState != 4) return;");
        sb.append("\nif (xmlhttp.status == 200) {");
		sb.append("\nif (xmlhttp.responseText.search('").append(SDemoHtml.NOT_FOUND_MARKER).append("') != -1) window.location='").append(page).append("?language=").append(escapedLanguage).append("&name=").append(escapedSessionName).append("&finished=yes").append("';");
	    // The "([...]);" reply evaluates to the array itself.
	    sb.append("\ndemoUpdates = eval(xmlhttp.responseText);");
        sb.append("\nmouseX = demoUpdates[demoUpdates.length-5];");
        sb.append("\nmouseY = demoUpdates[demoUpdates.length-4];");
        sb.append("\nupdateMousePointer();");
        sb.append("\nmyDemoTimestamp = demoUpdates[demoUpdates.length-3];");
        sb.append("\ncheckTimeout = demoUpdates[demoUpdates.length-2];");
        sb.append("\nvar curScreen = demoUpdates[demoUpdates.length-1];");
        // Cutting the last five entries leaves only key and data pairs.
        sb.append("\ndemoUpdates.length = demoUpdates.length-5;");
        sb.append("\nif (curScreen != screenRefresh) {");
        sb.append("\n window.location.reload();");
        sb.append("\n}");

        sb.append("var currPng;");
        sb.append("var pixkey;");
        sb.append("var pixdata;");
        sb.append("var total=0;");
        sb.append("\nfor (var pix=0; pix < demoUpdates.length; pix+=2) {");
        sb.append("\npixkey = demoUpdates[pix];");
        sb.append("\npixdata = demoUpdates[pix+1];");
        sb.append("\nvar currPng = document.getElementById(pixkey);");
        // Keys with no matching cell are skipped.
        sb.append("\nif (currPng) {");
        sb.append("\ncurrPng.src = 'data:image/png;base64,'+pixdata;");
        sb.append("\n}");
        sb.append("");
        sb.append("\n}");

        sb.append("\n setTimeout('checkForUpdates();',checkTimeout);");
        sb.append("\n}");
        sb.append("\n}");

        // Sums offsetLeft and offsetTop up the offsetParent chain to get page coordinates.
        sb.append("\nfunction findAbsPos(obj) {");
        sb.append("\nvar curleft = 0;");
        sb.append("\nvar curtop = 0;");
        sb.append("\nif (obj.offsetParent) {");
        sb.append("\n  do {");
        sb.append("\n    curleft += obj.offsetLeft;");
        sb.append("\n    curtop += obj.offsetTop;");
        sb.append("\n  } while (obj = obj.offsetParent);");
        sb.append("\n}");
        sb.append("\nreturn [curleft,curtop];");
        sb.append("\n}");

        // Scales the remote pointer position by the table's displayed size over the remote screen
        // size. A table 683 wide for a 1366 screen gives 0.5, so remote x 400 is drawn 200 pixels
        // into the table.
        sb.append("\nfunction updateMousePointer() {");

        sb.append("\nvar factorX = parseFloat(document.getElementById('chunkTable').offsetWidth) / ").append(screenSize.width).append(".0;");
        sb.append("\nvar factorY = parseFloat(document.getElementById('chunkTable').offsetHeight) / ").append(screenSize.height).append(".0;");

        sb.append("\nvar offset = findAbsPos(document.getElementById('chunkTable'));");
        sb.append("\nvar newValueTop  = (offset[1] + parseInt(parseFloat(mouseY) * factorY))+'px';");
        sb.append("\nvar newValueLeft = (offset[0] + parseInt(parseFloat(mouseX) * factorX))+'px';");
        sb.append("\ndocument.getElementById('mousePointerId').style.left = newValueLeft;");
        sb.append("\ndocument.getElementById('mousePointerId').style.top = newValueTop;");
        sb.append("\n}");


        // Reuses the one xmlhttp object and asks for tiles stamped at or after the timestamp from
        // the last reply.
        sb.append("\nfunction checkForUpdates() {");
        sb.append("\nxmlhttp.onreadystatechange = processUpdates;");

        sb.append("\nvar url = '/").append(page).append("?name=").append(escapedSessionName).append("&t=");
        sb.append("'+myDemoTimestamp;");

        sb.append("\nxmlhttp.open('GET',url,true);");
        sb.append("\nxmlhttp.send(null);");
        sb.append("\n}");
        sb.append("\nfunction delayedCheckForUpdates() {");
        sb.append("\nsetTimeout('checkForUpdates();',checkTimeout);");
        sb.append("\n}");

        // Global display scale, set by resizeChunks and read by mouseClick.
        sb.append("\nvar factor;");

		sb.append("\nvar resizeToFit = true; ");

        // factor is body width over screen width, forced to 1 when not fitting and capped at 1 so
        // tiles never enlarge. Body 683 with a 1366 screen gives 0.5, making full tiles 64 pixels
        // and an 86-pixel last column parseInt(43.0)=43.
        sb.append("\nfunction resizeChunks() {");
        sb.append("\nfactor =  (document.body.clientWidth)/").append(screenSize.width).append(";");

		sb.append("\n if (!resizeToFit) {");
		sb.append("factor = 1;");
		sb.append("\n}");

        sb.append("\n if (factor > 1) {");
        sb.append("factor = 1;");
        sb.append("\n}");
        sb.append("\nvar fullWidth = parseInt((factor * ").append(CHUNK).append("));");
        sb.append("\nvar fullHeight = fullWidth;");
        sb.append("\nvar firstWidth = parseInt((factor * ").append(widthFirstChunk).append("));");
        sb.append("\nvar firstHeight = parseInt((factor * ").append(heightFirstChunk).append("));");
        sb.append("\nvar lastWidth = parseInt((factor * ").append(widthLastChunk).append("));");
        sb.append("\nvar lastHeight = parseInt((factor * ").append(heightLastChunk).append("));");

        for (int sy=0; sy < numberOfChunksHigh; sy++) {
            String ch;

            if ((sy==numberOfChunksHigh-1) && (heightLastChunk!=0)) {
                ch = "lastHeight";
            } else {
                ch = "fullHeight";
            }

            for (int sx=0; sx < numberOfChunksWide; sx++) {
                String cw;

                if ((sx==numberOfChunksWide-1) && (widthLastChunk!=0))
                    cw = "lastWidth";
                else
                    cw = "fullWidth";

                // Sizes are assigned cell by cell, so this script grows with the number of tiles.
                sb.append("\n document.getElementById('").append(getKey(sx, sy)).append("').width = ").append(cw).append(";");
                sb.append("\n document.getElementById('").append(getKey(sx, sy)).append("').height = ").append(ch).append(";");
            }

        }
        sb.append("\nupdateMousePointer();");
        sb.append("\n}");
        // Rescales on every window resize and once at load; the first poll follows after
        // checkTimeout.
        sb.append("\nwindow.onresize = resizeChunks;");
        sb.append("\nresizeChunks();");
        sb.append("\nsetTimeout('checkForUpdates();',checkTimeout);");


		// On load, offers a request dialog: for control if it must be requested, otherwise for the
		// screen if viewing is not allowed.
		if (techPermissionsHandler != null) {
			if (!techPermissionsHandler.canControl() && techPermissionsHandler.needToRequestControl()) {
				String message = ServerLanguageCollection.getString(language, "MOBILE_REQUEST_CONTROL_MESSAGE")+".";
				String button = ServerLanguageCollection.getString(language, "MOBILE_REQUEST_CONTROL_BUTTON");
				String close = ServerLanguageCollection.getString(language, "CLOSE");
				sb.append("addOKDialog('lightweightfiles/48/warning.png', 300, 100, '"+message+"', '"+button+"', requestControl, '"+close+"');");
			} else if (!techPermissionsHandler.canView()) {
				String message = ServerLanguageCollection.getString(language, "MOBILE_REQUEST_SCREEN_MESSAGE")+".";
				String button = ServerLanguageCollection.getString(language, "MOBILE_REQUEST_SCREEN_BUTTON");
				String close = ServerLanguageCollection.getString(language, "CLOSE");
				sb.append("addOKDialog('lightweightfiles/48/warning.png', 300, 100, '"+message+"', '"+button+"', requestScreen, '"+close+"');");
			}
		}

        sb.append("\n</script>");

		sb.append("\n</body>");
        sb.append("\n</html>");

        return new HttpResponse(sb.toString(), "text/html");
    }


	/**
	 * Under LOCK, collects alternating key bytes and PNG bytes for every tile stamped at or after
	 * myTimestamp, only while viewing is permitted. It then adds the trailer
	 * x,y,timestamp,delay,refresh as ASCII bytes and finally an Integer with the total byte count.
	 * When viewing is blocked the list holds only the trailer and the count.
	 */
	public ArrayList getEmbeddedImageList(long myTimestamp) {
        ArrayList list = new ArrayList();

        int px = 0;
        int py = 0;
        int contentLen = 0;
        synchronized (LOCK) {
        	if (techPermissionsHandler.canView()) {
				for (int i=0; i<indices.length; i++) {

					// Keep iterating until nothing available.

					if (pngs[i] == null) {
						if (CentralDebugging.PX_VERBOSE_SCREEN_PNGS) {
							System.out.println("[LightweightClientUserInterface] No more PNGs after point "+i);
						}
						break;
					}

					// Column and row of slot i in the row-major grid; the index recomputed from
					// them equals i.
					px = (i%numberOfChunksWide);

					if (indices[i] >= myTimestamp) {

						py = (i/numberOfChunksWide);

						int index = getMapIndex(px,py);
						byte pngdat[] = (byte[]) pngs[index];
						byte keyStr[] = getKeyBytes(px,py);

						// Key and data plus two commas and two quotes.
						contentLen = contentLen + keyStr.length + pngdat.length + 4;

						list.add(keyStr);
						list.add(pngdat);
					}
				}
			}

			// changed is shared with getChangedList and reused here while LOCK is held.
			changed.setLength(0);
			changed.append(pointerX);
			changed.append(',');
			changed.append(pointerY);
			changed.append(',');
			changed.append(logicalTimestamp); // Different from myTimestamp.
			changed.append(',');
			// A nonzero debugging override replaces the normal poll delay.
			if (CentralDebugging.SET_LIGHTWEIGHT_QUERY_MS != 0) {
                changed.append(CentralDebugging.SET_LIGHTWEIGHT_QUERY_MS);
            } else {
                changed.append(queryEveryMs);
            }
			changed.append(',');
			changed.append(screenRefresh);

			// The trailer is converted to bytes once and counted in the total.
			byte end[] = StringToAscii.stringToAsciiBytes(changed);
			list.add(end);
			contentLen = contentLen + end.length;
			list.add(new Integer(contentLen));

		}

		return list;
	}

	public void printEmbeddedImageList(ArrayList list, OutputStream out) throws IOException {

			// Skips the trailer and the Integer at the end. A 6-element list gives len 4, so the
			// pairs at 0 and 2 are written and the trailer at index 4 is written last.
			int len = list.size()-2;

			for (int i=0; i<len; i+=2) {

				byte key[] = (byte[]) list.get(i);

				byte pngdat[] = (byte[]) list.get(i+1);

				out.write(key);
				out.write(',');
				out.write('\'');
				out.write(pngdat);
				out.write('\'');
				out.write(',');
			}

			out.write((byte[]) list.get(len));

	}


	/**
	 * Scratch buffer rebuilt on each call, touched only while LOCK is held.
	 */
	StringBuffer changed = new StringBuffer();

	private static final boolean VARIABLE_SIZE_FIRST_CHUNK = false;

	/**
	 * Builds a run-length list of changed tiles as "startKey,count," for each run of consecutive
	 * changed slots, then the same trailer as the poll reply without the debugging override. With
	 * 4 columns and changed slots 1, 2 and 5, the runs are "100,2," and "101,1,". In this file
	 * only main calls it.
	 */
	public String getChangedList(long myTimestamp) {
		synchronized (LOCK) {
			changed.setLength(0);
			long startKey = -1;
			int adv = 0;
			int px = 0;
			int py = 0;
			for (int i=0; i<indices.length; i++) {

				// Keep iterating until nothing available.
				if (pngs[i] == null) break;

				px = (i%numberOfChunksWide);

				// A run never crosses a row boundary, because keys of one run must share the same
				// y.
				if (px==0 && startKey!=-1) {
					changed.append(startKey);
					changed.append(',');
					changed.append(adv);
					changed.append(',');
					startKey = -1;
					adv = 0;
				}

				// A changed tile either starts a new run, taking its key, or extends the current
				// one.
				if (indices[i] >= myTimestamp) {

					py = (i/numberOfChunksWide);

					adv++;

					if (startKey == -1) {
						startKey = getKey(px,py);
					}
				} else {
					// An unchanged tile closes any open run.
					if (startKey != -1) {
						changed.append(startKey);
						changed.append(',');
						changed.append(adv);
						changed.append(',');
						startKey = -1;
						adv = 0;
					}
				}
			}

			// Closes a run that reaches the last scanned slot.
			if (startKey != -1) {
				changed.append(startKey);
				changed.append(',');
				changed.append(adv);
				changed.append(',');

				startKey = -1;
				adv = 0;

			}

			changed.append(pointerX);
			changed.append(',');
			changed.append(pointerY);
			changed.append(',');
			changed.append(logicalTimestamp); // Different from myTimestamp.
			changed.append(',');
			changed.append(queryEveryMs);
			changed.append(',');
			changed.append(screenRefresh);

			return changed.toString();
		}

	}

    /**
     * Returns the live rectangle, not a copy.
     */
    public Rectangle getGrabRectangle() {
        return screenSize;
    }

    /**
     * Ignores a repeat of the current size. Otherwise it re-stamps stored tiles, stores the new
     * rectangle, adjusts the controller, recomputes the tile grid, notifies the controller, and
     * outside demo mode starts continuous PNG screen requests. It then bumps screenRefresh so open
     * pages reload and rebuild their table.
     */
    public void setScreenSize(int x, int y, int w, int h, ScreenDimension screens[]) {

        if (screenSize!=null && screenSize.x == x && screenSize.y ==y && screenSize.width == w && screenSize.height == h) {
            return; // No change => ignore.
        }

    	// Stamps all stored tiles as new so the next poll resends them.
    	forceClientToUpdateScreen();

		screenSize = new Rectangle(x,y,w,h);

		// Controller may be null.
		if (con!=null) {
   			con.setFiltering(53);
		}

        // Ceiling division with a record of the remainder: width 1366 gives 10 full columns plus
        // one of 86, and height 768 gives 6 rows with heightLastChunk 0.
        numberOfChunksWide = screenSize.width / CHUNK;
        numberOfChunksHigh = screenSize.height / CHUNK;

        if ((screenSize.width % CHUNK) != 0) {
            numberOfChunksWide++;
            widthLastChunk = (screenSize.width % CHUNK);
        } else {
            widthLastChunk = 0;
        }

        if ((screenSize.height % CHUNK) != 0) {
            numberOfChunksHigh++;
            heightLastChunk = (screenSize.height % CHUNK);
        } else {
            heightLastChunk = 0;
        }

		if (con!=null) {
       		con.notifyGrabRectangleHasChanged();
		}

		if (!isDemo) {
			// Firstly, initialise the request.
			if (con!=null) {
				con.setContinuousRequestScreen(true);
			}
			// Immediately switch to PNG.
			if (con != null) {
				con.requestScreenAsPngs(null);
			}

		}

		// Open pages see the new generation in their next poll and reload.
		screenRefresh++;
   	}

	/**
	 * Stamps every stored tile with logicalTimestamp+1. Since a page always polls with a value no
	 * larger than the current counter, every one of these tiles passes the >= test on its next
	 * poll.
	 */
	private void forceClientToUpdateScreen() {
		long timestamp = (logicalTimestamp+1);
		for (int i=0; i<indices.length; i++) {
			if (pngs[i] != null) {
				indices[i] = timestamp;
			}
		}
	}

    public void setCompression(int compression) {
    }

    /**
     * Position updates are dropped while viewing is not permitted, so the pointer freezes where it
     * was.
     */
    public void setPointerLocation(int x, int y) {
    	if (techPermissionsHandler.canView()) {
			pointerX = x;
			pointerY = y;
		}
    }

    /**
     * Converts pixel coordinates to a tile: (256,384) gives tile (2,3) and slot 2+3*width. The
     * tile receives the counter's current value and the counter then advances.
     */
    public void setScreenPng(int x, int y, byte[] png) {

        x = x/CHUNK;
        y = y/CHUNK;

        synchronized (LOCK) {
            int index = getMapIndex(x,y);

            long timestamp = logicalTimestamp++;
            pngs[index] = png;
            indices[index] = timestamp;

             if (CentralDebugging.PX_VERBOSE_SCREEN_PNGS) {
                System.out.println("[LightweightClientUserInterface] screen png upload index="+index+" t="+timestamp+" bytes="+png.length+" xy=("+x+","+y+")");
            }

        }
    }



    /**
     * Benchmark with no controller in demo mode: a 2048x2048 screen gives a 16x16 grid. Every tile
     * is stored twice, then calls of getChangedList and setScreenPng are each counted over three
     * seconds.
     */
    public static void main (String args[]) {

        LightweightClientUserInterface sd = new LightweightClientUserInterface(null,"Test", true);
        sd.setScreenSize(0,0,2048,2048,new ScreenDimension[] {new ScreenDimension(0,0,2048,2048,1,"1")});

        byte dat[] = new byte[1024];

        // Steps in CHUNK-sized pixel steps so each call hits a different tile.
        for (int x=0; x<2048; x+=CHUNK) {
            for (int y=0; y<2048; y+=CHUNK) {
                sd.setScreenPng(x,y,dat);
            }
        }

        for (int x=0; x<2048; x+=CHUNK) {
            for (int y=0; y<2048; y+=CHUNK) {
                sd.setScreenPng(x,y,dat);
            }
        }
        // Do speed test.

        String list = "";

        System.out.print("Fetch changed list...");
        long S = 3;
        long T = System.currentTimeMillis() + (S * 1000);
        long N = 0;

        // Calls are counted in batches of 100 to reduce clock checks.
        while (System.currentTimeMillis() < T) {
            for (int i=0; i<100; i++) {
                list = sd.getChangedList(0);
            }
            N += 100;
        }

        System.out.println((N / S)+" per second");


        System.out.println("Changed list: ("+list.length()+") "+list);


        byte dat1[] = new byte[1024];

        System.out.print("Set PNGs...");
        long S1 = 3;
        long T1 = System.currentTimeMillis() + (S1 * 1000);
        long N1 = 0;

        while (System.currentTimeMillis() < T1) {
            for (int i=0; i<100; i++) {
               sd.setScreenPng(0,0,dat1);
            }
            N1 += 100;
        }

        System.out.println((N1 / S1)+" per second");

    }

	/**
	 * Handshake for the remote machine password: requestMachinePassword raises the flag and waits;
	 * setMachinePassword clears the flag and supplies the value.
	 */
	boolean machinePasswordRequired = false;
	public volatile String machinePassword = null;

	public void setMachinePassword(String pass) {
		machinePasswordRequired = false;
		machinePassword = pass;
	}

	public boolean machinePasswordRequired() {
		return machinePasswordRequired;
	}

	/**
	 * Polls once a second until a password is supplied, then consumes it by resetting the field to
	 * null, so each request needs a fresh value. An interruption ends the wait early and returns
	 * whatever the field holds.
	 */
	public String requestMachinePassword() {
		machinePasswordRequired = true;
		System.out.println("[Mobile] machine password required");
		try {
			while (machinePassword == null) {
				Thread.sleep(1000);
			}
		} catch (Exception e) {  }
		String password = machinePassword;
		machinePassword = null;
		return password;
	}


    /**
     * Sends a fixed command without waiting, and its reply is ignored.
     */
    public void promptForRdpConsoleSwitch() {
		Message m = new Message(-1061158890);
		con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(),m);
	}
    
    /**
     * Most interface callbacks from here on have empty bodies, and the object-returning ones
     * return null or false; exceptions are setConnected, setTechPermissions and setTechUser.
     */
    public void addMessage(String user, String host, String message) {}
    
    public void addProgramPrintout(String data) {}
    
    public void clearScreenImage() {}

    public void clearWhiteBoard() {}

    public void connected() {}
    
    public void disableChat() {}

    public void disableDesktop() {}

    public void disableReconnect() {}

    public void disableSgUninstall() {}

    public void doLicenseWait(int evalUses, int evalWait) {}

    public void exportScreen() {}

    public void exportScreenAndWhiteboard() {}

    public void exportWhiteboard() {}

    public StyledDocument getChatDocument() {
        return null;
    }

    public JFrame getParentFrame() {
        return null;
    }

    public BufferedImage getUserWhiteboard(String user) {
        return null;
    }

    public String[] getUsers() {
        return null;
    }

    public BufferedImage getWhiteboard() {
        return null;
    }

    public boolean hasFocus() {
        return false;
    }

    public void incrementProgress() {}

    public void promptMmoveFailure() {}

    public void sendWhiteBoard() {}

    /**
     * On connect it calls both getters and drops their results; produceSimpleTable calls the same
     * getters when it builds the tune panel.
     */
    public void setConnected(boolean connected, String host) {
    	if (connected) {
    		con.getColourDepth();
    		con.getUseHardwareAcceleration();
    	}
    }

    /**
     * Permissions here come only from setTechPermissions.
     */
    public void setCanControlAndView(boolean control, boolean view) {}

    public void setFiltering(int kind) {}

    public void setFitAll() {}

    public void setFitHeight() {}

    public void setFitOneToOne() {}

    public void setOptimizeFinished(boolean success) {}

    public void setOptimizeMax(int max) {}

    public void setOptimizeProgress(int p) {}

    public void setOptimizeText(String text) {}

    public void setProgress(int p) {}

    public void setProgressMax(int max) {}

    public void setSessionTitle(String title) {}

     public void setResolutionPercentage(int percent) {}

    public void setScreenImage(BufferedImage image, Rectangle changedRects[]) {}

    public void setStatus(String shortMessage, String moreDetailsForLog) {}

    public void setTextEcho(boolean echo) {}

    public void setTyping(String name) {}

    public void setUserWhiteboard(String user, BufferedImage whiteboard) {}

    public void setUsers(String users[]) {}

    public void setWhiteBoardEraserStroke(Stroke s) {}

    public void setWhiteBoardForeground(Color c) {}

    public void setWhiteBoardScreen(boolean b) {}

    public void setWhiteBoardStroke(Stroke s) {}

    public void showServerDisabledMessage() {}

    public void stopReconnectsForRemoteClose() {}

    public void turnOffNorthPanel() {}

    public void turnOnNorthPanel() {}

    public void updateFTPJobFinished(int jobID) {}

    public void updateFTPProgress(int jobID, boolean forwards, String from, String to, int block, long total, int written) {}

    public void updateWhiteBoard() {}

    public void useWhiteBoardEraserStroke() {}

	public void useWhiteBoardStroke() {}

    public JComponent getParentComponent() {
        return null;
    }

    public Color getWhiteboardClearColor() {
        return null;
    }

    public Color getWhiteboardForeground() {
        return null;
    }

    public Graphics2D getWhiteboardGraphics() {
        return null;
    }

    public void setWhiteBoardBackground(Color c) {}

	public void keyLayoutAvailable() {
	}

	public void setPortRedirector(PortRedirector i) {
	}

	public void setCentreGreyOverlay(String message) {
	}

	public void setTopLeftGreyOverlay(String message) {
	}

	public void setCentreGreyOverlay(String message, long wait) {
	}

	public void setTopLeftGreyOverlay(String message,
			long wait) {
	}

	public void setToolState(String klass,
			boolean on) {
	}

	public void setSelectedScreen(int i) {
	}

	public void showSessionInfoDialog() {
	}

	public void sendAllHotkeysToRemoteMachine(boolean turningOn) {
	}

	public void setRemoteCursor(CursorInfo cInfo) {
	}

	public void updateFTPProgressError(int jobID, String err) {
	}

	public void showBlankScreenOrBlockedInputWarning(boolean screenError) {
	}

	public void expectReboot() {
	}

	public void expectCustomerTerminate() {
	}

	public void expectSessionDeactivated() {
	}

	public void expectSessionActivated() {
	}

	public void expectSleep() {
	}

	public void expectPowerOrLogoff() {
	}

	public void expectWake() {
	}

	public void toggleShowAllScreens() {
	}

	public void setCanInstallSG(boolean canInstallSG) {
	}

	public void setCanUninstallSG(boolean canUninstallSG) {
	}

	public void requestEntireScreenForRecording() {
	}

	public void updateCustomerIsTyping(String name) {
	}

	/**
	 * Null until setTechPermissions runs. handleQuery, setPointerLocation, getEmbeddedImageList
	 * and most of produceSimpleTable use it without a null check.
	 */
	private TechPermissionsHandler techPermissionsHandler;
	/**
	 * Supplies the display name shown in the remote permission prompts.
	 */
	private TransientTechUser techUser;

	/**
	 * Each call builds a fresh handler, replacing the previous one together with any approvals
	 * recorded by the request listeners.
	 */
	public void setTechPermissions(TechGroupPermissions permissions) {
		techPermissionsHandler = new TechPermissionsHandler(permissions,false);

	}

	public void setTechUser(TransientTechUser transientTechUser) {
		this.techUser = transientTechUser;
	}

	public NLOptimisationFeed getNLOptimisationFeed() {
		return null;
	}

	public void upgradeStarted(int currentVersion, int targetVersion) {
	}

	public void updateFTPProgress(int jobID, long size) {
	}

	public void recommendTcp() {
	}

	public void receivedTerminalOutput(byte[] terminalData) {
	}

	public void releaseTrackingButton() {
	}

	public void keyEvent(int what, boolean pressed) {
	}

	public void about() {
	}

	public void preferences() {
	}

	public boolean quit() {
		return false;
	}

	public void startup(ProxyConnectSettings fetchOptions) {
	}

	public NodeLinkStatusListener getNodeLinkStatusListener() {
		return null;
	}

	public void loadBoundsOfWindow() {
	}

	public void setToolBox(ToolBox toolBox) {
	}

	/**
	 * Does not touch techUser; only setTechUser sets it.
	 */
	public void setTechnicianDetails(TransientTechUser techUser) {
	}

	public void disableSGManagement() {
	}

	/**
	 * Does not touch techPermissionsHandler; only setTechPermissions replaces it.
	 */
	public void setTechnicianPermissions(TechGroupPermissions permissions, boolean request) {
	}
	public void setWebTransactor(WebTransactor wtrans) {
	}
	public void setTechnicianAvatar(byte[] avatarImage) {
	}

	public void setupPostPreload() {
	}

	public void linkOK(NodeLink object) {
	}

	public void setAutoRefresh(boolean b) {
	}

	public void disableFullScreenMode() {
	}

	public void initEventListeners() {
	}

	public void init(ClientController controller) {
	}

	public void switchTransports(int from, int to) {
	}

	public void firstConnect() {
	}

	public void upgradeComplete() {
	}

	public void upgradeFailed(boolean didStageOneWork) {
	}
}
