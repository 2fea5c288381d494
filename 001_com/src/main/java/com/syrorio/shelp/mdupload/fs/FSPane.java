/*
 * A Swing file browser panel over a GenericFS, with a table listing one folder, a path bar for
 * navigating, buttons to rename, delete and create folders, uploads of local files dropped on the
 * table, and downloads of table rows dragged onto a queue strip. The queue strip slides in below
 * the table while a drag runs and slides out once it is empty. Rows live in slist, the folder
 * shown is cdir, and two flags record whether a drag started from the table or from a queue block,
 * so the table refuses drops from its own drags. The constructor builds the UI and starts a Load
 * while fs may still be null; initUI then stores the container and filesystem and loads again.
 * Listing, uploads and downloads each run on their own threads.
 */
package com.syrorio.shelp.mdupload.fs;

import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.util.EasyDateTimeFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.ostools.OS;
import utils.swing.SafeJFileChooser;
import utils.swing.components.SHJTable;
import utils.swing.components.SimpleMessagePanel;
import utils.swing.components.animated.arrow.ArrowOverlayIcon;
import utils.swing.components.path.PathBar;
import utils.swing.components.path.PathBarListener;
import utils.swing.components.path.elements.FilePathElement;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.dnd.FileTransferable;
import utils.swing.dnd.TableFileDropListener;
import utils.swing.dnd.TextDropListener;
import utils.swing.dnd.awt.DragAndDropHandler;
import utils.swing.dnd.swing.DndTransferHandler;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.icons.SystemIconUtil;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Extends SLPanel so its layout can switch between the noqueue and withqueue configurations,
 * implements ActionListener for the three toolbar buttons, and implements TableFileDropListener
 * through tableSelectionDropped.
 */
public class FSPane extends SLPanel implements ActionListener, TableFileDropListener{

	/**
	 * Used only to wrap local java.io.File objects as GFile so upload targets can be computed
	 * relative to them; fs is the filesystem being browsed.
	 */
	LocalFS locFS = new LocalFS();
	/**
	 * Stays null until initUI, and Load checks for that before listing roots.
	 */
	GenericFS fs;
	
	private PathBar pathBar = new PathBar();
	
	/**
	 * When true, Uploader shows the disallowed popup instead of uploading anything.
	 */
	boolean monitoringOnly = false;
	/**
	 * The constructor decides drag support and buttons from its own readOnly parameter, which
	 * shadows this field.
	 */
	boolean readOnly = false;
	
	/**
	 * slist holds the GFile rows; the table model reads them through wrapper.
	 */
	SimpleList slist;
	FilterWrapper wrapper;
	JPanel buttons;
	JPanel queue;
	JButton rename, delete, newfolder;
	Color defBg, altBg;
	
	SHJTable table;
	GbPanel main;
	JScrollPane queueScrollPane;
	RootPaneContainer rpc;
	SLConfig noqueue;
	SLConfig withqueue;
	
	/**
	 * These values match the index order of the options in QueueDropListener's dialog: 0 files, 1
	 * zip, 2 sync.
	 */
	int DL_FILES = 0;
	int DL_ZIP = 1;
	int DL_SYNC = 2;
	
	/**
	 * Height of the queue row in withqueue and of the queue scroll pane; each queued block is
	 * Q_HEIGHT - 6 = 60 pixels tall.
	 */
	int Q_HEIGHT = 66;
	
	/**
	 * Receives text dropped on the queue through DndTransferHandler and acts only when the text
	 * equals SELECTED_DROP, the marker exported by the table's transfer handler, so any other
	 * dropped text is ignored.
	 */
	class QueueDropListener implements TextDropListener{
		
		public void textDropped(String s) {
			
			if (s.equals(SELECTED_DROP)){
				
				System.out.println("[FSPane] Adding selected files to queue");
				
				// The selection is read when the drop happens, not when the drag began.
				GFile[] all = getSelectedFiles();
				
				// Sync is offered only for exactly one folder; with two folders selected, showSync
				// becomes false and the dialog lists only files and zip.
				boolean showSync = true;
				if (all.length > 1) showSync = false;
				if (all[0].dir == false) showSync = false;
				
				String[] options;
				
				if (showSync){
					 options = new String[]{
							 Language.DEFLANG.getString("DOWNLOAD_AS_FILES"), 
							 Language.DEFLANG.getString("DOWNLOAD_AS_ZIP"), 
							 Language.DEFLANG.getString("DOWNLOAD_AS_SYNC")};
				} else{
					 options = new String[]{
							 Language.DEFLANG.getString("DOWNLOAD_AS_FILES"), 
							 Language.DEFLANG.getString("DOWNLOAD_AS_ZIP")};
				}
				
				// The chosen option index goes straight into PackageDownload as its dl_type.
				int option = GlassOptionPane.showConfirmDialog(rpc, 
						Language.DEFLANG.getString("How would you like to package this file?"), 
						Language.DEFLANG.getString("Download Options"), 
						ImageLoader.getImageIcon("images/48/general/question.png"), 
						options);
				
				// Runs off the event thread because the download reads remote chunks and sync mode
				// opens a file chooser.
				new Thread(new PackageDownload(all, option)).start();	//go!
				
			}
			
		}
		
	}
	
	/**
	 * Returns the path of the lowest selected row; with nothing selected it returns the current
	 * folder or null, depending on the flag.
	 */
	public String getSelectedFileOrFolder(boolean acceptCurrentFolderIfNoSelection){
		if (table.getSelectedRow() != -1){
			GFile gfile = (GFile) slist.get(table.getSelectedRow());
			return gfile.path();
			
		}
		
		if (acceptCurrentFolderIfNoSelection){
			return getCurrentFolder();
		} else {
			return null;
		}
		
	}
	
	/**
	 * Reads the remote path of the path bar's current element, which can differ from cdir while
	 * the volume list is shown.
	 */
	public String getCurrentFolder(){
		return pathBar.getCurrentFolder().getRemotePath();
	}
	
	/**
	 * Shows the faded icon under an arrow overlay while the download runs, then swaps in the full
	 * icon.
	 */
	class DownloadPanel extends JPanel{
		ArrowOverlayIcon progressBar;
		private JLabel iconLabel;
		private Icon icon;
		private Icon fadedIcon;
		
		public DownloadPanel(Icon icon, Icon fadedIcon){
			this.icon = icon;
			this.fadedIcon = fadedIcon;
			
			setLayout(new BorderLayout(0, 0));

			progressBar = new ArrowOverlayIcon(fadedIcon);
			progressBar.setDrawerColor(Color.white);
			progressBar.setArrowOffsets(0, 3);
			
			iconLabel = new JLabel(progressBar);
			add(iconLabel, BorderLayout.SOUTH);
			
		}
		
		/**
		 * Replaces the ArrowOverlayIcon with the plain icon, which ends the progress display.
		 */
		public void hideProgress(){
			iconLabel.setIcon(icon);
		}
		
	}
	
	/**
	 * One queued download. The constructor builds a 100 by 60 block; run fetches the data, then
	 * makes the block a drag source whose Transferable is the list of readyFiles. The block stays
	 * queued while its sample file still exists.
	 */
	class PackageDownload extends TransferHandler implements Runnable{
		int dl_type;
		GbPanel block;
		GFile[] all;
		DownloadPanel downloadPanel;
		JLabel name;
		
		public PackageDownload(GFile[] all, int dl_type){
			this.dl_type = dl_type;
			this.all = all;
			
			block = new GbPanel();
			
			int bWid = 100, bHigh = Q_HEIGHT - 6;
			
			block.setMinimumSize(new Dimension(bWid, bHigh));
			block.setPreferredSize(new Dimension(bWid, bHigh));
			block.setMaximumSize(new Dimension(bWid, bHigh));

			// The block is labelled with the first file's name, even when several files are
			// packaged.
			String shortname = all[0].name;
			System.out.println("[FSPane] New package download : " + shortname);
			
			ImageIcon icon, fadedIcon;
			
			if (dl_type == DL_FILES){
				icon = ImageLoader.getImageIcon("images/32/general/folder.png");
				fadedIcon = ImageLoader.getImageIconLighter("images/32/general/folder.png");
			} else if (dl_type == DL_ZIP){
				icon = ImageLoader.getImageIcon("images/32/general/box.png");
				fadedIcon = ImageLoader.getImageIconLighter("images/32/general/box.png");
			} else if (dl_type == DL_SYNC){
				icon = ImageLoader.getImageIcon("images/32/general/sync.png");
				fadedIcon = ImageLoader.getImageIconLighter("images/32/general/sync.png");
			} else{
				// An unknown type leaves both icons null, and run takes none of its branches.
				System.out.println("[FSPane] Unknown download type : " + dl_type);
				icon = null;
				fadedIcon = null;
			}
			
			name = new JLabel(shortname);
			name.setHorizontalAlignment(SwingConstants.CENTER);
			name.setFont(name.getFont().deriveFont(10.0f));

			downloadPanel = new DownloadPanel(icon, fadedIcon);
			
			//block for progress icon
			block.add(downloadPanel,
					0, 0, 1, 1, 
					100, 100, 
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
					new Insets(0, 3, 0, 3));
			
			//block for name
			block.add(name,
					0, 1, 1, 1, 
					100, 100, 
					GridBagConstraints.NORTH, GridBagConstraints.BOTH, 
					new Insets(1, 3, 2, 3));
			
			
			for (int i = 0; i < all.length; i++){
				System.out.println("[FSPane] Downloading " + (i+1) + "/" + all.length + " : " + all[i].path());
			}
			
		}
		
		/**
		 * Local files offered when the block is dragged out: the top-level copies in files mode,
		 * or the single archive in zip mode.
		 */
		ArrayList<File> readyFiles = new ArrayList<File>();
		
		@Override
		public void run() {
			// The block appears in the queue as soon as the thread starts, before any data
			// arrives.
			queue.add(block);	//Add block to the queue on start 
			queue.repaint();
			File sample = null;
			try{
				
				if (dl_type == DL_FILES){
					// createTempFile reserves a unique name; deleting it and calling mkdirs turns
					// that name into a directory.
					File temp = File.createTempFile("FsPaneFilesDL", "fspane");
					temp.delete();
					temp.mkdirs();
					
					for (int i = 0; i < all.length; i++){
						GFile gf = all[i];
						
						File local = new File(temp, gf.name); 
						
						// A remote name such as "../x" that would resolve outside temp throws
						// here, and the catch below ends the whole package.
						requireInside(temp, local);
						download(local, gf);
						
						readyFiles.add(local);
						
						// The first local copy becomes the sample whose existence keeps the block
						// queued.
						if (sample == null){
							sample = local;
						}
					}
					
				} else if (dl_type == DL_ZIP){
					File temp = File.createTempFile("FsPaneZippedDL", "fspane");
					temp.delete();
					temp.mkdirs();
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
					
					// The archive name carries the current time to the second, in
					// yyyy-MM-dd-HH-mm-ss form.
					File	zip = new File(temp, "Downloaded-" + sdf.format(new Date()) + ".zip"); 
					OutputStream out = new BufferedOutputStream(new FileOutputStream(zip));
					
					ZipOutputStream zout = new ZipOutputStream(out);
					
					// Only the archive is offered for dragging; the contents of remote files are
					// written into the zip, not to separate local files.
					readyFiles.add(zip);
					// Because sample is set here, the null check inside the loop below leaves it
					// alone.
					sample = zip;
					
					try{
					for (int i = 0; i < all.length; i++){
						GFile gf = all[i];
						
						File local = new File(temp, gf.name); 
						
						requireInside(temp, local);
						download(local, gf, zout);
						
						if (sample == null){
							sample = local;
						}
					}
					
					// finish writes the zip's closing directory; close in the finally releases the
					// file even when a download throws.
					zout.finish();
					} finally{
					zout.close();
					}
					
				} else if (dl_type == DL_SYNC){
					// Sync mode lets the user pick a local folder and pairs it with the single
					// remote folder all[0]; sample stays null, so the block leaves the queue right
					// after sync.start() returns.
					JFileChooser fc = new  SafeJFileChooser();
					fc.setApproveButtonText(Language.DEFLANG.getString("SELECT"));
					
					File file = GlassOptionPane.showFileChooser(rpc, Language.DEFLANG.getString("GET_DEBUG_INFO"), fc);
					
					LocalFS lfs = new LocalFS();
					GFile locfile = LocalFS.getFile(file);
					
					FSSync sync = new FSSync(lfs, locfile, fs, all[0]);
					sync.start();
					
				}
				
			}catch (Exception x){
				x.printStackTrace();
				// An unfinished zip is deleted, so its block leaves the queue below instead of being offered.
				if (dl_type == DL_ZIP && sample != null) sample.delete();
			}
			
			// Runs after success or failure, so the progress arrow always stops.
			downloadPanel.hideProgress();
			block.repaint();
			
			// Dragging the block then exports data through this object's createTransferable.
			block.setTransferHandler(this);
			
			// The first mouseDragged on the block starts a MOVE export, and the flag makes the
			// table's canImport refuse the drop.
			MouseDragStateListener listener = new MouseDragStateListener() {
				
				@Override
				protected void startedDrag(MouseEvent e) {
					dragFromQueueInProgress = true;
					block.getTransferHandler().exportAsDrag(block, e, TransferHandler.MOVE);
				}
				
				@Override
				protected void finishedDrag() {
					dragFromQueueInProgress = false;
				}
			};
			
			block.addMouseMotionListener(listener);
			block.addMouseListener(listener);
			
			
			//Keep it on the queue until it's gone
			while (sample != null && sample.exists()){
				try{
					// Polls twice a second; once the sample file is deleted or moved away, the
					// loop ends.
					Thread.sleep(500);
				}catch (Exception e){}
			}
								
			//remove it from queue
			queue.remove(block);
			queue.repaint();
			// Hides the queue only if this was its last block.
			dragEnded();
		}
	

		@Override
		public int getSourceActions(JComponent c) {
			// Queue blocks can only be moved, not copied.
			return TransferHandler.MOVE;
		}
		
	    @Override
	    public Transferable createTransferable(JComponent c) {
	    	// The file list built in run is what a drop target receives.
	    	return new FileTransferable(readyFiles);
	    }
		
		@Override
		public void exportDone(JComponent c, Transferable t, int action) {
			dragEnded();									//hide the queue when drag completes
			dragFromQueueInProgress = false;
		}
				
	}
	
	/**
	 * Both flags are read by the table's canImport, so a drag that began in this panel cannot be
	 * dropped back onto the table.
	 */
	private boolean dragFromQueueInProgress = false;
	private boolean dragFromTableInProgress = false;
	
	/**
	 * Turns raw mouse events into one startedDrag per gesture and one finishedDrag on the next
	 * click, press or release, using amDragging to remember whether a drag is running.
	 */
	abstract class MouseDragStateListener implements MouseMotionListener, MouseListener{
		
		protected abstract void startedDrag(MouseEvent e);
		protected abstract void finishedDrag();
		
		@Override
		public void mouseClicked(MouseEvent e) {
			if (amDragging) finishedDrag();
			amDragging = false;
		}
		
		boolean amDragging = false;
		@Override
		public void mousePressed(MouseEvent e) {
			if (amDragging) finishedDrag();
			amDragging = false;
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			if (amDragging) finishedDrag();
			amDragging = false;
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			// Only the first mouseDragged of a gesture calls startedDrag; later drag events just
			// keep amDragging true.
			if (!amDragging){
				startedDrag(e);
			}
			amDragging = true;
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
		}
		
	}
	   
	/**
	 * Maps a local path into dir by its position relative to its parent folder; for /home/u/a.txt
	 * with parent /home/u, the target is a.txt inside dir.
	 */
	void uploadToDir(GenericFS curfs, File local, GFile dir) throws IOException{
		GFile remote = GFile.getFileRelativeTo(locFS.getFile(local.getParentFile()), locFS.getFile(local), dir);
		uploadFile(curfs, local, remote);
	}
		
	/**
	 * Recursive: a folder is created remotely first and each child is mapped relative to it, while
	 * a file is streamed in chunks with the local modification time passed to every chunk write.
	 */
	void uploadFile(GenericFS fs, File local, GFile remote) throws IOException{
		if (local.isDirectory()){
			remote = fs.createFolder(remote);
			File[] childs = local.listFiles();
			for (int i = 0; i < childs.length; i++){
				GFile remchild = GFile.getFileRelativeTo(locFS.getFile(local), locFS.getFile(childs[i]), remote);
				uploadFile(fs, childs[i], remchild);
			}
		} else{
		
			InputStream in = new BufferedInputStream(new FileInputStream(local));
			try{
			long locLastModified = local.lastModified();
			
			byte[] dat = new byte[FSConstants.FILE_DOWNLOAD_CHUNK];
			int n = 0;
			long tot = 0;
			
			fs.closeFile(remote);	//to do remove
			
			// The loop stops when read returns -1; a read of 0 bytes writes nothing. With chunk
			// size C, a file of 2.5C bytes is written at offsets 0, C and 2C, with lengths C, C
			// and 0.5C.
			while (n != -1){
				n = in.read(dat);
				if (n > 0){
					System.out.println("[FSPane] Uploading +" + dat.length);
					fs.writeFileChunk(remote, tot, dat, 0, n, locLastModified);
					
					tot += n;
				}
			}
			
			fs.closeFile(remote);	//to do remove
			
			} finally{
			in.close();
			}
		
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first. The separator is appended so
	 * that a base of /tmp/abc does not accept /tmp/abc2/x.
	 */
	private static void requireInside(File dir, File child) throws IOException{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)){
			base += File.separator;
		}
		if (!child.getCanonicalPath().startsWith(base)){
			throw new IOException("File name outside of target folder: " + child.getName());
		}
	}
	
	private void download(File local, GFile remote) throws IOException{
		download(local, remote, "", null);	//write to local filesystem
	}
	
	private void download(File local, GFile remote, ZipOutputStream zout) throws IOException{
		download(local, remote, "", zout);		//write to zip
	}
	
	/**
	 * Recursive download to disk or into a zip. mypath is the entry path inside the archive, built
	 * from parent names joined with "/": a folder "docs" holding "a.txt" yields the entries
	 * "docs/" and "docs/a.txt".
	 */
	private void download(File local, GFile remote, String parent, ZipOutputStream zout) throws IOException{
		String mypath;
		
		if (parent.length() == 0){
			mypath = remote.name;
		} else{
			mypath = parent + "/" + remote.name;
		}
		
		System.out.println("[FSPane] Downloading " + remote.name + " to " + local.getAbsolutePath());
		
		if (remote.dir){
			
			// Folders are created locally even in zip mode.
			local.mkdirs();
			
			GFile[] all = fs.listDir(remote);
			
			if (zout != null){
				// The trailing slash marks a directory entry in the ZIP format.
				ZipEntry ze = new ZipEntry(mypath + "/");
				zout.putNextEntry(ze);
				
			}
			
			for (int i = 0; i < all.length; i++){
				File child = new File(local, all[i].name);
				requireInside(local, child);
				download(child, all[i], mypath, zout);
			}
		} else{
			
			OutputStream target;
			
			if (zout != null){
				ZipEntry ze = new ZipEntry(mypath);
				
				// Time and size are set before putNextEntry so that the entry header carries them.
				ze.setTime(remote.lastmodified);
				ze.setSize(remote.size);
				
				zout.putNextEntry(ze);
				target = zout;
			} else{
				target = new BufferedOutputStream(new FileOutputStream(local));
			}
			
			try{
			// Reads fixed-size chunks at offset z until size is reached; a remote size of 0 makes
			// no reads and leaves an empty file or entry.
			for (long z = 0; z < remote.size; z += FSConstants.FILE_DOWNLOAD_CHUNK){
				byte[] dat = fs.readFileChunk(remote, z, FSConstants.FILE_DOWNLOAD_CHUNK);
				
				System.out.println("[FSPane] +" + dat.length);
				target.write(dat);
			}
			
			fs.closeFile(remote);
			} finally{
			// In zip mode the stream is shared by all entries, so only the local file stream is
			// closed here.
			if (zout == null){
				target.close();
			}
			}
			
			// Done after the output is closed, so the write does not reset the timestamp.
			local.setLastModified(remote.lastmodified);
		
		}

	}

	/**
	 * Attached to the table's scroll pane: a press or release there counts as a cancelled drag and
	 * hides the queue if it is empty.
	 */
	class DragMouseListener implements MouseListener{

		@Override
		public void mouseClicked(MouseEvent arg0) {
			
		}

		@Override
		public void mouseEntered(MouseEvent arg0) {
			
		}

		@Override
		public void mouseExited(MouseEvent arg0) {
			
		}

		@Override
		public void mousePressed(MouseEvent arg0) {
			dragCancelled();
		}

		@Override
		public void mouseReleased(MouseEvent arg0) {
			dragCancelled();
		}
		
	}
	
	/**
	 * A double click on a folder row opens it, with the path bar updated first; press and release
	 * also count as a drag cancel.
	 */
	class TableMouseListener implements MouseListener{

		@Override
		public void mouseClicked(MouseEvent e) {
			
			if (e.getClickCount() > 1){
				GFile gfile = (GFile) slist.get(table.getSelectedRow());

				if (gfile.dir){

					pathBar.setCurrentFolder(new File(gfile.path()));
					
					// Listing errors are dropped here, leaving the previous rows in place.
					try {
						setDir(gfile);
					} catch (Exception e1) {}
				}
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {

		}

		@Override
		public void mouseExited(MouseEvent e) {

		}

		@Override
		public void mousePressed(MouseEvent e) {
			dragCancelled();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			dragCancelled();
		}
		
	}
	
	/**
	 * Set by setDir, and null before the first listing; showVolumes does not change it.
	 */
	public GFile getCurrentDir(){
		return cdir;
	}

	public void initUI(RootPaneContainer rpc, GenericFS fs) {
		initUI(rpc, fs, null);
	}
	
	/**
	 * Stores the container used by every dialog and the filesystem, then lists in the background;
	 * a null dir opens the primary drive.
	 */
	public void initUI(RootPaneContainer rpc, GenericFS fs, GFile dir){
		this.rpc = rpc;
		this.fs = fs;
		
		new Thread(new Load(dir)).start();
		
	}
	
	public void setMonitoringOnly(boolean mon){
		this.monitoringOnly = mon;
	}

	public void setReadOnly(boolean ro) {
		this.readOnly = ro;
	}

	public FSPane(){
		this(false);
	}
	
	/**
	 * Builds the model from GFile: the name column shows the whole object (the "" accessor), size
	 * comes from getSize and time from lastmodified. The Load started near the end runs with fs
	 * still null unless it was already set, which disables the path bar and clears the list.
	 */
	public FSPane(boolean readOnly){
		main = new GbPanel();
		
		TableStructure ts = TableStructure.createTableStructure(GFile.class, 
				new String[]{"", "getSize", "lastmodified"},
				new String[]{ "", Language.get("FILES_COL_SIZE"), Language.get("FILES_COL_MOD")} 
				);
		
		slist = new SimpleList();
		wrapper = new FilterWrapper(slist);
		SimpleTableModel slm = new SimpleTableModel(wrapper, ts);
		table = new SHJTable();
		table.setModel(slm);
		
		// Row dragging is enabled only when the panel may modify files.
		if (readOnly == false) table.setDragEnabled(true);
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateEnabled();
			}
			
		});
		
		// Widths cap size and time so the name column takes the remaining space.
		table.setRowHeight(20);
		table.getTableHeader().setDefaultRenderer(new FSPaneTableHeaderRenderer(table));
		table.getColumnModel().getColumn(1).setMaxWidth(100);
		table.getColumnModel().getColumn(2).setMaxWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(200);
		
		//identify columns
		table.getColumnModel().getColumn(0).setIdentifier("NAME");
		// FSRenderer picks each cell's format from these identifiers rather than from column
		// indexes.
		table.getColumnModel().getColumn(1).setIdentifier("SIZE");
		table.getColumnModel().getColumn(2).setIdentifier("MOD");
		
		buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		
		// The queue's SimpleMessagePanel shows the FSPANE_DROP text as its message.
		queue = new SimpleMessagePanel(Language.get("FSPANE_DROP"), new Color(220, 220, 220), SHStyle.BACKGROUND_COLOR.darker());
		queue.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		queueScrollPane = new JScrollPane(queue);
		queueScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// The queue is capped at Q_HEIGHT tall with no vertical scrollbar, so blocks flow left to
		// right and scroll sideways.
		queueScrollPane.setPreferredSize(new Dimension(Q_HEIGHT, Q_HEIGHT));
		queueScrollPane.setMinimumSize(new Dimension(Q_HEIGHT, Q_HEIGHT));
		queueScrollPane.setMaximumSize(new Dimension(100000, Q_HEIGHT));
		queueScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		
		rename = new JButton(ImageLoader.getImageIcon("images/16/general/letter.png"));
		delete = new JButton(ImageLoader.getImageIcon("images/16/general/error.png"));
		newfolder = new JButton(ImageLoader.getImageIcon("images/16/computer/folder.png"));
		
		rename.setToolTipText(Language.get("TT_RENAME_FILE_REMOTE"));
		delete.setToolTipText(Language.get("CONFIRM_DELETE_REMOTE_TITLE"));
		newfolder.setToolTipText(Language.get("TT_NEW_FOLDER_REMOTE"));
		
		
		if (readOnly == false){
			buttons.add(rename);
			buttons.add(delete);	//Only modify if !read only
			buttons.add(newfolder);
		}
		
		JScrollPane tableScrollPane = new JScrollPane(table);
		tableScrollPane.setBackground(Color.white);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		main.add(pathBar.getRootComponent(), 0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		main.add(buttons, 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		main.add(tableScrollPane, 0, 1, 2, 1, 100, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		// A FilePathElement opens that folder as a GFile built with size 0, time 0 and the folder
		// flag set; any other element shows the volume list.
		pathBar.addPathBarListener(new PathBarListener() {
			@Override
			public void selectedPathElement(PathBar source, PathElement element) {
				if (element instanceof FilePathElement){
					FilePathElement fileElement = (FilePathElement) element;
					
					File targetFile = fileElement.getFile();
					System.out.println("[FSPane] Switching to " + targetFile + " (" + targetFile.getPath() + ")");
					
					try {
						setDir(new GFile(targetFile.getPath(), targetFile.getName(), 0, 0, true, false));
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else{
					showVolumes();
				}
			}
		});
		
		// The two layouts differ only in the height of the second row: 0 hides the queue and
		// Q_HEIGHT shows it. The panel starts with noqueue.
		noqueue = new SLConfig(this).gap(0, 0).col(1f).row(1f).row(0).place(0,0,main).place(1,0,queueScrollPane);
		withqueue = new SLConfig(this).gap(0, 0).col(1f).row(1f).row(Q_HEIGHT).place(0,0,main).place(1,0,queueScrollPane);
		
		setTweenManager(SLAnimator.createTweenManager());

		initialize(noqueue);
		
		// Covering Object, Boolean, GFile and Long sends every column through FSRenderer.
		table.setDefaultRenderer(Object.class, new FSRenderer());
		table.setDefaultRenderer(Boolean.class, new FSRenderer());
		table.setDefaultRenderer(GFile.class, new FSRenderer());
		table.setDefaultRenderer(Long.class, new FSRenderer());
		
		// For white (255, 255, 255), altBg becomes (240, 245, 255).
		defBg = Color.white;
		altBg = new Color(Math.min(defBg.getRed(), defBg.getRed() - 15), 
				Math.min(defBg.getGreen(), defBg.getGreen() - 10), 
				defBg.getBlue());
		
		// ---- activate drag
		
		MouseDragStateListener listener = new MouseDragStateListener() {
			@Override
			protected void startedDrag(MouseEvent e) {
				// Sets the flag that makes the table's own canImport refuse drops while a row drag
				// is running.
				dragFromTableInProgress = true;
			}
			
			@Override
			protected void finishedDrag() {
				dragFromTableInProgress = false;
			}
		};
		
		if (!readOnly)
		table.addMouseMotionListener(listener);
		
		if (!readOnly)
		table.addMouseListener(listener);
		
		if (!readOnly)
		table.setTransferHandler(new TransferHandler() {
		
			// Table rows export the SELECTED_DROP marker instead of file data; the queue
			// recognises it and fetches the selection itself.
			@Override
			public int getSourceActions(JComponent c) {
				return TransferHandler.COPY_OR_MOVE;
			}
			
		    @Override
		    public Transferable createTransferable(JComponent c) {
		    	// Nothing is exported without a selected row; with one, the queue slides in for
		    	// the drop.
		    	int row = table.getSelectedRow();
		    	
		    	if (row != -1){
		    		Transferable src = new StringSelection(getValueForRow(row));
		    		dragStarted();
		    		return src;
		    	}
		    	
		    	return null;
		    }
		    
			@Override
			public void exportDone(JComponent c, Transferable t, int action) {
				dragEnded();
			}
		    
			// Accepts file lists, such as files dragged from the desktop, and uploads them into
			// the current folder.
			public boolean importData(JComponent comp, Transferable tf){
				
				if (tf.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
					
					try{
					
						List list = (List) tf.getTransferData(DataFlavor.javaFileListFlavor);
						tableSelectionDropped(table, list);
						
						return true;
					} catch (UnsupportedFlavorException x){
						x.printStackTrace();
						dragCancelled();
						return false;
					} catch (Exception x){
						dragCancelled();
						x.printStackTrace();
						return false;
					}

				} else{
					dragCancelled();
					return false;
				}
				
			}
			
		    @Override
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		    	// While a drag from this panel is running, every flavour is refused.
		    	if (dragFromQueueInProgress == false && dragFromTableInProgress == false){
					for (DataFlavor flavor : transferFlavors){
						if (flavor.isFlavorJavaFileListType()){
							return true;
						}
					}
					return false;
		    	} else{
		    		return false;		//don't drop to yourself
		    	}
			}

		});
		
		// ---- //
		
		// ---- queue drop
		
		if (!readOnly)
		queue.setTransferHandler(new TransferHandler(){
			
			// Wraps QueueDropListener so that text dropped on the queue reaches textDropped.
			DndTransferHandler handler = new DndTransferHandler(new QueueDropListener());
			
			@Override
			public int getSourceActions(JComponent c) {
				return TransferHandler.COPY_OR_MOVE;
			}

		    @Override
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		    	
		    	for (DataFlavor flavor : transferFlavors){
		    		// Any text flavour is accepted here; QueueDropListener then ignores text other
		    		// than the marker.
		    		if (flavor.isFlavorTextType()){
		    			return true;
		    		}
		    	}
		    	
		    	return false;
		    	
			}
			
		    @Override
			public boolean importData(JComponent comp, Transferable tf){
		    	
		    	// Reports success whatever the dropped text was.
		    	handler.addListFromDrop(tf);
		    	
		    	return true;
		    	
			}
		    
		});
		
		// ---- //

		new Thread(new Load(null)).start();

		table.addMouseListener(new TableMouseListener());
		if (!readOnly)
		tableScrollPane.addMouseListener(new DragMouseListener());
		
		rename.addActionListener(this);
		delete.addActionListener(this);
		newfolder.addActionListener(this);

		if (!readOnly){
			
			// Registers DownloadHandler on the queue's scroll pane; that handler only prints a
			// message.
			DragAndDropHandler dh = new DragAndDropHandler(new DownloadHandler());
			dh.addDragAndDropToComponent(queueScrollPane);	//enable drag & drop listener
			
		}
		
	} 

	/**
	 * True while withqueue is shown or being animated to, so repeated drag events do not start
	 * duplicate transitions.
	 */
	boolean shown = false;
	
	public void dragCancelled(){
		dragEnded();
	}
	
	float transition = 0.7f;
	long max = 700;
	
	/**
	 * Slides the queue in over 0.7 seconds, once per showing.
	 */
	public void dragStarted(){
		if (shown == false){
			shown = true;
			SLTransition trans = createTransition().push(new SLKeyframe(withqueue, 0.7f));
			new DoTransition(trans).start();
		}
	}
	
	/**
	 * Hides the queue only when no blocks remain, so it stays open while downloads are queued.
	 */
	public void dragEnded(){
		if (queue.getComponentCount() == 0 && shown == true){
			shown = false;
			SLTransition trans = createTransition().push(new SLKeyframe(noqueue, 0.7f));
			new DoTransition(trans).start();
		}
	}
	
	/**
	 * Calls trans.play() every 100 milliseconds until it returns true or one second passes, which
	 * is about ten tries.
	 */
	public static class DoTransition extends Thread{
		SLTransition trans;
		
		public DoTransition(SLTransition trans){
			this.trans = trans;
		}
		
		public void run(){
			
			long until = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < until){
				if (trans.play()) break;
				
				try{
					Thread.sleep(100);
				} catch (Exception e){}
				
			}
		}
		
	}
	
	class DownloadHandler implements TextDropListener{
		
		public void textDropped(String s){
			System.out.println("DONE");
		}
		
	}
	
	/**
	 * Groups digits by three with at most one decimal, so 1234567.89 formats as "1,234,567.9".
	 */
	DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,###,##0.#");
	EasyDateTimeFormatter elapsedTimeFormatter = new EasyDateTimeFormatter();
	
	/**
	 * Filled by Load and read by showVolumes and getPrimaryDrivePath.
	 */
	public GVolume[] roots;	//to do: provide access to get roots instead.
	
	GFile cdir;
	
	/**
	 * Formats each cell by its column identifier: the name gets a drive, folder or file icon, a
	 * time of 0 and a size of -1 show as blank, and other values are formatted.
	 */
	class FSRenderer extends DefaultTableCellRenderer{
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			String cid = (String) table.getColumnModel().getColumn(column).getIdentifier();
			if (cid.equals("NAME")){
				GFile file = (GFile) value;

				// While the path bar shows the volume list, every name row gets the drive icon.
				if (pathBar.isVolumeListSelected()){
					label.setIcon(SystemIconUtil.getDefaultDriveIcon());
				} else if (file.dir){
					label.setIcon(SystemIconUtil.getDefaultFolderIcon());
				} else{
					label.setIcon(SystemIconUtil.getDefaultFileIcon());
				}

				label.setText(file.name);
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setForeground(Color.BLACK);
			} else if (cid.equals("MOD")){
				long val = (Long) value;

				if (val == 0){
					label.setText("");
				} else{
					label.setText(elapsedTimeFormatter.formatDateTime(val));
				}

				label.setForeground(Color.DARK_GRAY);
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			} else if (cid.equals("SIZE")){
				long val = (Long) value;

				if (val == -1){
					label.setText("");
				} else{
					label.setText(DataSizeFormatter.INSTANCE.getFormattedSize(val));
				}

				label.setHorizontalAlignment(SwingConstants.RIGHT);
				label.setForeground(Color.DARK_GRAY);
			} 

			return label;
		}

	}
	
	/**
	 * Rename and delete need at least one selected row; new folder stays enabled whenever this
	 * runs.
	 */
	private void updateEnabled(){
		newfolder.setEnabled(true);
		
		if (table.getSelectedRowCount() == 0){
			rename.setEnabled(false);
			delete.setEnabled(false);
		} else{
			rename.setEnabled(true);
			delete.setEnabled(true);
		}
		
	}
	
	/**
	 * On a Windows remote this prefers the volume whose path starts with "C:", and otherwise takes
	 * the first root; Load calls it only when roots is not empty.
	 */
	private String getPrimaryDrivePath(GVolume[] roots){
		if (remoteOS == OS.WINDOWS){	//windows
			for (GVolume vol : roots){
				if (vol.path.startsWith("C:")){
					return vol.path;
				}
			}	
		}
		
		return roots[0].path;
	}
	
	/**
	 * Background listing: reads the roots, disables the buttons, then opens dir or the primary
	 * drive. With fs null or no roots, the path bar is disabled and the list cleared.
	 */
	class Load implements Runnable{
		GFile dir;
		
		public Load(GFile dir){
			this.dir = dir;
		}
		
		public void run(){
			try{
				
				if (fs != null){
					roots = fs.listRoots();
					pathBar.setFileSystemRoots(roots);
				}
				
				// The buttons stay disabled until setDir calls updateEnabled.
				rename.setEnabled(false);
				delete.setEnabled(false);
				newfolder.setEnabled(false);

				if (fs != null && roots.length > 0){
					
					pathBar.setEnabled(true);
					
					if (dir == null){
					
						String path = getPrimaryDrivePath(roots);
						
						File primaryFile = new File(path);
						pathBar.setCurrentFolder(primaryFile);
						// The path doubles as the display name, for example "C:\" on Windows.
						setDir(new GFile(path, path, 0, 0, true, false));
						
					} else{
					
						pathBar.setCurrentFolder(new File(dir.path()));
						setDir(dir);
					
					}
					
				} else{
					pathBar.setEnabled(false);
					slist.clear();
				}

			} catch (Exception x){x.printStackTrace();}
		}
	}

	
    /**
     * Test harness that browses the local disk through LocalFS.
     */
    public static void main(String[] args) throws Exception{
    	SafeResourceBundle.loadTestBundle();
    	JFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
    	
    	FSPane fsp = new FSPane();
    	
    	frame.getContentPane().add(fsp);
    	fsp.initUI(frame, new LocalFS());
    	
    	frame.setVisible(true);
    }
    
	/**
	 * cdir is assigned before listing, so it already names the new folder if listDir throws. The
	 * batch is closed in a finally so endBatch runs even if an add fails.
	 */
	public void setDir(GFile file) throws IOException{
		cdir = file;
		
		GFile[] all = fs.listDir(file);
		
		slist.clear();
		slist.startBatch();
		
		try{
			for (int i = 0; i < all.length; i++){
				slist.add(all[i]);
			}
		} finally{
			slist.endBatch();
		}
		
		updateEnabled();
		
	}

	/**
	 * Lists each volume as a folder row; cdir stays the last folder listed, so new folders and
	 * uploads still go there.
	 */
	public void showVolumes(){
		slist.clear();
		slist.startBatch();
		
		try{
			for (GVolume volume : roots){
				slist.add(new GFile(volume.path, volume.name, 0, 0, true, false));
			}
		} finally{
			slist.endBatch();
		}
		
		updateEnabled();
	}
	
	int getSelectionCount(){
		return table.getSelectedRowCount();
	}
	
	/**
	 * Indexes slist by the table's row number.
	 */
	GFile getSelectedFile(){
		if (table.getSelectedRow() == -1) return null;
		return (GFile) slist.get(table.getSelectedRow());
	}
	
	/**
	 * getSelectedRows returns rows in ascending order, so files come out in table order.
	 */
	GFile[] getSelectedFiles(){
		GFile[] tmp = new GFile[table.getSelectedRowCount()];
		
		int[] rows = table.getSelectedRows();
		
		for (int i = 0; i < tmp.length; i++){
			tmp[i] = (GFile) slist.get(rows[i]);
		}
		
		return tmp;
	}

	/**
	 * Dispatches by which of the three buttons fired the event.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = (e.getSource());
		
		if (o == rename){
			GFile gf = getSelectedFile();
			
			if (gf != null){
				String newname = GlassOptionPane.showInputDialog(rpc, 
						Language.DEFLANG.getString("RENAME_LOCAL_FILE_NAME"), 
						Language.DEFLANG.getString("RENAME_FILE"), 
						ImageLoader.getImageIcon("images/48/general/letter.png"), 
						Language.DEFLANG.getString("OK"), 
						gf.name);
				
				if (newname != null){
					
					System.out.println("Renaming " + gf.path() + " to " + newname);
					try{
					
						// Compares the new name exactly, case included, against every listed row;
						// keeping the old name also matches, because the file itself is in the
						// list.
						for (int i = 0; i < slist.size(); i++){
							GFile tmp = (GFile) slist.get(i);
							if (newname.equals(tmp.name)){
								GlassOptionPane.showErrorDialog(rpc, Language.DEFLANG.getString("FILE_EXISTS_SORRY"), Language.DEFLANG.getString("FILE_EXISTS"), ImageLoader.getImageIcon("images/48/general/warning.png"));
								return;
							}
						}
						
						GFile newfile = fs.renameFile(gf, newname);
						
						// The renamed file replaces the old row at the same index, so its position
						// is kept.
						int index = slist.indexOf(gf);
						slist.remove(index);
						slist.add(index, newfile);
												
					}catch (IOException x){
						x.printStackTrace();
						GlassOptionPane.showErrorDialog(rpc, String.valueOf(x.getMessage()), Language.DEFLANG.getString("RENAME_FILE"), ImageLoader.getImageIcon("images/48/general/warning.png"));
					}
				}
				
			}
			
		}
		else if (o == delete){
			
			GFile[] all = getSelectedFiles();
			
			// Nothing is deleted without at least one selected row and a confirmed dialog.
			if (all.length > 0){
				
				if (GlassOptionPane.showConfirmDialog(rpc, 
						Language.DEFLANG.getString("CONFIRM_DELETE_REMOTE_MSG"), 
						Language.DEFLANG.getString("DELETE"), 
						ImageLoader.getImageIcon("images/48/general/warning.png"))){
					
					System.out.println("Deleting files");
					
					try{
						fs.deleteFiles(all);
					} catch (IOException x){
						x.printStackTrace();
						GlassOptionPane.showErrorDialog(rpc, String.valueOf(x.getMessage()), Language.DEFLANG.getString("DELETE"), ImageLoader.getImageIcon("images/48/general/warning.png"));
						// Files deleted before the failure are gone, so the folder is listed again.
						try{ setDir(cdir); }catch (Exception y){ y.printStackTrace(); }
						return;
					}
					
					// Rows are removed only after the whole deleteFiles call succeeds.
					for (int i = 0; i < all.length; i++){
						slist.remove(all[i]);
					}
					
				}
				
			}
			
		} 
		else if (o == newfolder){
			// The name field is pre-filled with the FILES_COL_NAME text; the folder is created in
			// cdir and the folder is listed again.
			String name = GlassOptionPane.showInputDialog(rpc, Language.DEFLANG.getString("NEW_LOCAL_FOLDER_NAME"), Language.DEFLANG.getString("NEW_FOLDER"), ImageLoader.getImageIcon("images/48/computer/new_folder.png"), Language.DEFLANG.getString("OK"), Language.DEFLANG.getString("FILES_COL_NAME"));
			if (name != null){
				try{
					
					fs.createFolder(cdir, name);
					
					setDir(cdir);
					
				}catch (IOException x){
					x.printStackTrace();
				}
			}
		}

	}

	/**
	 * Logs each dropped file and starts one Uploader thread per drop.
	 */
	public void tableSelectionDropped(JTable srcTable, List filesToCopy){
		//check to see if COPY or MOVE
		
		for (int i = 0; i < filesToCopy.size(); i++){
			File f = (File) filesToCopy.get(i);
			System.out.println("[FSPane] Upload: " + f);
		}
		
		new Uploader(filesToCopy).start();	//TO DO - pool size = 1
		
	}
	
	/**
	 * Uploads one drop. A failure on one file is printed and the loop moves on to the next file;
	 * afterwards the current folder is listed again.
	 */
	class Uploader extends Thread{
		List files;
		
		public Uploader(List list){
			files = list;
		}
		
		@Override
		public void run(){

			if (monitoringOnly){
				MonitoringOnlyUtil.disallowedPopup(rpc, FSPane.this);
				return;
			}
			
			GenericFS cfs = fs;		//only grab reference once
			// The target folder is captured once as well, so navigating during the upload does not
			// redirect later files.
			GFile dir = cdir;

			for (int i = 0; i < files.size(); i++){
				File f = (File) files.get(i);
				try{
					uploadToDir(cfs, f, dir);	//to do - pool (2) + status
				} catch (IOException x){
					x.printStackTrace();
				}
			}

			try {
				
				// Relists whichever folder cdir points to now, which may differ from the upload
				// target.
				setDir(cdir);
				repaint();
				
			} catch (IOException x) {x.printStackTrace();}

			//need offers so transfer time can be reported

		}
	}

	//-----------------///

	/**
	 * Static string used to identify transfer
	 */
	static String SELECTED_DROP = "TableSelectedDrop34784782489";

	/**
	 * transfer strings.
	 * @param row Not used
	 * @return Return static string
	 */
	public String getValueForRow(int row){
		return SELECTED_DROP;
	}

	//-----------------///
	public class FSPaneTableHeaderRenderer implements TableCellRenderer{
		DefaultTableCellRenderer renderer;

		/**
		 * Wraps the header's default renderer, which must be a DefaultTableCellRenderer for this
		 * cast to work.
		 */
		public FSPaneTableHeaderRenderer(JTable table){
			renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
			renderer.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col){

			// Column 0 is left-aligned and the rest right-aligned, matching FSRenderer's cell
			// alignment.
			switch (col){
			case 0:
				renderer.setHorizontalAlignment(SwingConstants.LEFT);
				break;
			default:
				renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			}

			JLabel result = (JLabel) renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);	

			result.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

			return result;
		}

	}

	/**
	 * Compared with OS.WINDOWS in getPrimaryDrivePath and passed to the path bar; it stays 0 until
	 * setRemoteOS is called.
	 */
	private int remoteOS;
	
	public void setRemoteOS(int remoteOS){
		this.remoteOS = remoteOS;
		pathBar.setOS(remoteOS);
	}
	
}
