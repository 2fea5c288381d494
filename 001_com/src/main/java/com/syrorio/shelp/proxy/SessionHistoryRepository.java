/*
 * Stores each finished session as an XML file under configuration/history/<year>/<zero-based
 * month>/, named by its formatted start time, a type letter and its session ID, and reads those
 * files back for history searches. registerSession builds the file name, merges any queued
 * post-session chat and summary, and writes under WRITE_LOCK, and every read here takes the same
 * lock. SessionIterator walks the month folders forward or backward between two times, comparing
 * each file name's timestamp prefix as text. It feeds SearchThread, which hands the proxy batches
 * of at most max matching sessions and can be resumed with getMoreData. Post-session details that
 * arrive before their session file can be found wait in a ten-minute queue that registerSession
 * consumes.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.string.HexData;

public class SessionHistoryRepository {

	private static final boolean USE_OBFUSCATED_VIDEO_URLS = false;
	
	/**
	 * Walks session files between two times lazily, holding one file ahead; startYear and
	 * startMonth act as a cursor that getNextFolder moves one month per call, and Calendar months
	 * count from 0 to match the folder names.
	 */
	static class SessionIterator implements Iterator<File> {
		private Calendar cal;
		private int endYear;
		private int startYear;
		private int endMonth;
		private int startMonth;
		private File currentFolder;
		private File[] currentFolderChildren;
		private int currentIndex = 0;
		private File nextSessionFile = null;
		private boolean reverse = false;
		/**
		 * The pattern is zero-padded and fixed-width, so comparing formatted strings as text
		 * orders them the same as the times they stand for.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		private String endFormatted;
		private String startFormatted;
		/**
		 * When set, only files whose name carries this session ID are returned.
		 */
		private String specificSessionID = null;

		public SessionIterator(long startTime, long endTime, String specificSessionID) {
			this.specificSessionID = specificSessionID;
			// A start later than the end makes the iterator walk months and files from newest to
			// oldest.
			reverse = startTime > endTime;

			// Figure out what months/years we are dealing with
			cal = Calendar.getInstance();
			cal.setTimeInMillis(startTime);
			startYear = cal.get(Calendar.YEAR);
			startMonth = cal.get(Calendar.MONTH);

			cal.setTimeInMillis(endTime);
			endYear = cal.get(Calendar.YEAR);
			endMonth = cal.get(Calendar.MONTH);

			// Now format them so we can just compare string values...
			startFormatted = sdf.format(startTime);
			endFormatted = sdf.format(endTime);

			// The first month folder is loaded before fetching so next() has a file ready; if the
			// range is empty, getNextFolder returns null without loading a listing, and
			// getNextFile then returns null.
			currentFolder = getNextFolder();
			nextSessionFile = getNextFile();

		}

		public SessionIterator(long startTime, long endTime) {
			this(startTime, endTime, null);

		}

		/**
		 * Continues through the current folder's sorted listing from currentIndex and moves on
		 * month by month when it runs out, returning the first matching file, or null once the
		 * cursor has passed the end month.
		 */
		private File getNextFile() {
			
			if (currentFolderChildren == null) {
				return null;
			}
			
			while (currentFolder != null) {
				while (currentIndex < currentFolderChildren.length) {
					File potentialChild = currentFolderChildren[currentIndex++];
					// Names that lack the extension or, when a session ID is set, carry another ID
					// are skipped.
					if (potentialChild.getName().endsWith(EXTENSION) && (specificSessionID == null || specificSessionID.equals(getSessionIDFromFileName(potentialChild.getName())))) {
						// Make sure we're in the right range on filename
						String potentialDate = potentialChild.getName().substring(0, startFormatted.length());
						// Example:
						// 2012-03-24-22-18-33-524-D_agent3_c5286bd7-7e72-4ddb-9dd1-d81c0c412c30.shh
						// ^start | startFormatted.length()^

						int startCompare = startFormatted.compareTo(potentialDate);
						int endCompare = endFormatted.compareTo(potentialDate);
						// The forward range runs from start inclusive to end exclusive: a file
						// prefixed 2012-03-24-22-18-33-524, with a start on 2012-03-01 and an end
						// on 2012-04-01, gives startCompare <= 0 and endCompare > 0. The reverse
						// branch accepts from end inclusive to start exclusive.
						if (!reverse && startCompare <= 0 && endCompare > 0) {
							return potentialChild;
						} else if (reverse && startCompare > 0 && endCompare <= 0) {
							return potentialChild;
						}

					}
				}

				// The current listing is used up; getNextFolder resets currentIndex and replaces
				// the listing.
				currentFolder = getNextFolder();
			}

			return null;
		}

		/**
		 * Returns null once the cursor has moved past the end month; otherwise it returns the
		 * cursor's folder and loads its listing.
		 */
		private File getNextFolder() {

			if (!reverse) {
				// Forward iterator
				if (startYear > endYear || (startYear == endYear && startMonth > endMonth)) {
					return null;
				}
			} else {
				// Reverse iterator
				if (startYear < endYear || (startYear == endYear && startMonth < endMonth)) {
					return null;
				}
			}
			// The path is built from the cursor before the cursor is advanced.
			File monthDir = new File(new File(REPOSITORY_FOLDER, Integer.toString(startYear)), Integer.toString(startMonth));
			
			if (!reverse) {
				startMonth += 1;
				if (startMonth > 12) {
					startMonth = 0;
					startYear += 1;
				}
			} else {
				startMonth -= 1;
				if (startMonth < 0) {
					startMonth = 11;
					startYear -= 1;
				}
			}
			
			// A missing month folder yields an empty listing, so getNextFile simply moves on to
			// the next month.
			if (monthDir.exists()) {
				// Sorting by name puts files in time order because every name begins with the
				// fixed-width timestamp; reverse mode sorts descending.
				currentFolderChildren = monthDir.listFiles();
				if (!reverse) {
					Arrays.sort(currentFolderChildren);
				} else {
					Arrays.sort(currentFolderChildren, Collections.reverseOrder());
				}
			} else {
				// No children here!
				currentFolderChildren = new File[0];
			}
			currentIndex = 0;
			return monthDir;
		}

		/**
		 * True while a look-ahead file is held.
		 */
		public boolean hasNext() {
			if (nextSessionFile != null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns the look-ahead file and fetches the one after it; past the end it returns null
		 * rather than throwing.
		 */
		public File next() {
			File nextFile = nextSessionFile;
			nextSessionFile = getNextFile();
			return nextFile;
		}

		/**
		 * Removal is not supported, and the call does nothing.
		 */
		public void remove() {
		}

	}

	/**
	 * Resolved against the working directory; the constructor creates it.
	 */
	private static final File REPOSITORY_FOLDER = new File("configuration/history");
	private static final String EXTENSION = ".shh";
	private ProxyServer proxy;
	/**
	 * Start of the earliest month folder, or -1 when none exists, until registerSession fills it
	 * from the first registered session.
	 */
	private long oldestDate = 0;
	/**
	 * Used only by getDateFromFileName.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	/**
	 * Post-session descriptions whose session file was not found yet, kept in arrival order, so
	 * the oldest comes first.
	 */
	private LinkedList<TimedDescription> sessionDescriptionList = new LinkedList();
	/**
	 * Guards the file write in safeWrite and every file read in this class, so a read does not
	 * interleave with a write made through this object.
	 */
	private Object WRITE_LOCK = new Object();

	public SessionHistoryRepository(ProxyServer proxy) {
		// The folder must exist before getFirstMonthDate lists it.
		REPOSITORY_FOLDER.mkdirs();
		this.proxy = proxy;
		oldestDate = getFirstMonthDate();
	}
	
	/**
	 * Passes the descriptor's startTime:id text through HexData; getDecryptedStartTimeAndID
	 * converts back and parses the result.
	 */
	public static String getEncryptedName(SessionDescriptor descriptor) throws UnsupportedEncodingException {
		return HexData.stringToHexString(descriptor.toString());
	}
	
	public static SessionDescriptor getDecryptedStartTimeAndID(String encryptedKey) {
		return new SessionDescriptor(HexData.hexStringToString(encryptedKey));
	}
	
	/**
	 * Pairs a session start time with its ID; toString and the String constructor share the
	 * startTime:id form.
	 */
	public static class SessionDescriptor {
		public long startTime;
		public String id;
		
		public String toString() {
			return startTime+":"+id; 
		}
		
		public SessionDescriptor(long startTime, String id) {
			this.startTime = startTime;
			this.id = id;
		}
		
		public SessionDescriptor() {
			
		}
		
		/**
		 * Splits on every colon and keeps the first two parts: 1330000000000:abc gives startTime
		 * 1330000000000 and id abc. Text without a colon throws ArrayIndexOutOfBoundsException,
		 * and a non-numeric time throws NumberFormatException.
		 */
		public SessionDescriptor(String fromString) {
			String[] values = fromString.split("\\:");
			startTime = Long.parseLong(values[0]);
			id = values[1];
			
		}
	}

	/**
	 * Keeps only entries whose names parse as int and orders them by value, so 2, 11 and x give 2
	 * then 11, where a text sort would put 11 first.
	 */
	private File[] sortNumerically(File[] files) {
		ArrayList<File> newFiles = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			try {
				Integer.parseInt(files[i].getName());
				newFiles.add(files[i]);
			} catch (Throwable t) {
			}
		}
		files = new File[newFiles.size()];
		newFiles.toArray(files);
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				int x = Integer.parseInt(f1.getName());
				int y = Integer.parseInt(f2.getName());
				if (x < y)
					return -1;
				return (x == y) ? 0 : 1;

			}
		});
		return files;

	}

	/**
	 * The day is set to 1, then YEAR and MONTH, on a calendar holding the current time, so the
	 * result keeps today's time. The earliest folder counts even if it is empty. Returns -1 when there
	 * is no numeric year/month folder.
	 */
	public long getFirstMonthDate() {
		File[] files = REPOSITORY_FOLDER.listFiles();
		files = sortNumerically(files);
		int year = 0;
		int month = 0;
		// Years come in ascending order, and the first numeric month folder in the lowest year
		// ends the search; a year with no month folders is passed over.
		for (int i = 0; i < files.length; i++) {
			File yearFolder = files[i];
			try {
				year = Integer.parseInt(yearFolder.getName());
			} catch (NumberFormatException ex) {
				continue;
			}
			File[] children = yearFolder.listFiles();
			children = sortNumerically(children);

			for (int j = 0; j < children.length; j++) {
				File monthFolder = children[j];
				try {
					month = Integer.parseInt(monthFolder.getName());
				} catch (NumberFormatException ex) {
					continue;
				}
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, 1);
				// Month folder names count from 0 like Calendar.MONTH, so they can be set
				// directly.
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.YEAR, year);
				return cal.getTimeInMillis();
			}
		}
		return -1;
	}
	
	/***
	 * 
	 * Gets the session id from the file name. //filename="2014-02-01-02-59-33-482-A_-1808864535825251022 - madeupid.shh";
	 */
	private static String getSessionIDFromFileName(String name) {
		// For 2012-03-24-22-18-33-524-D_agent3_c5286bd7.shh the ID is agent3, because it stops at
		// the second underscore; with only one underscore it stops at the first dot, so any dot
		// ends the ID.
		int first = name.indexOf('_');
		int next  = name.indexOf('_', first+1);
		if (next == -1) {
			next = name.indexOf('.');
		}
		return name.substring(first+1, next);
	}

	/**
	 * Prints -1808864535825251022 - madeupid, cut at the dot because the sample name has no second
	 * underscore.
	 */
	public static void main(String[] args) {
		String filename = "2014-02-01-02-59-33-482-A_-1808864535825251022 - madeupid.shh";
		System.out.println(getSessionIDFromFileName(filename));
	}
	
	/**
	 * Returns 0 for null, too short or wrongly suffixed names and on a parse failure; otherwise it
	 * returns the time encoded by the leading 23-character timestamp.
	 */
	private long getDateFromFileName(String name) {
		if (name == null || name.length() < "yyyy-MM-dd-HH-mm-ss-SSS".length() || !name.endsWith(EXTENSION))
			return 0;
		name = name.substring(0, "yyyy-MM-dd-HH-mm-ss-SSS".length());
		try {
			Date date = sdf.parse(name);
			return date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * A time in March 2012 maps to configuration/history/2012/2 because Calendar.MONTH counts from
	 * 0; SessionIterator builds the same paths.
	 */
	private File getFolderFor(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		File monthDir = new File(new File(REPOSITORY_FOLDER, Integer.toString(year)), Integer.toString(month));
		return monthDir;

	}
	
	/**
	 * The name depends only on start time, session type and ID, so registering the same session
	 * again overwrites its earlier file; addPostSessionDetails relies on this. An ID containing an
	 * underscore or a dot is not read back whole by getSessionIDFromFileName.
	 */
	private File getUniqueFileFor(AbstractSession session) {
		long startTime = session.getStartTime();
		File monthDir = getFolderFor(startTime);
		monthDir.mkdirs();
		
		StringBuffer name = new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		name.append(sdf.format(session.getStartTime()));

		// Any session that is neither a support nor an access session gets D.
		if (session instanceof SupportSession) {
			name.append("-S");
		} else if (session instanceof AccessSession) {
			name.append("-A");
		} else {
			name.append("-D");
		}

		name.append("_");
		name.append(session.getSessionID());
		name.append(EXTENSION);

		return new File(monthDir, name.toString());
	}
	
	/**
	 * Iterates a list from last to first. The cursor is made once in the constructor, so a
	 * ListReverser can be walked only once, and remove deletes from the wrapped list.
	 */
	class ListReverser<T> implements Iterable<T> {

		private ListIterator<T> listIterator;

		public ListReverser(List<T> wrappedList) {
			listIterator = wrappedList.listIterator(wrappedList.size());
		}

		@Override
		public Iterator<T> iterator() {
			return new Iterator<T>() {

				@Override
				public boolean hasNext() {
					return listIterator.hasPrevious();
				}

				@Override
				public T next() {
					return listIterator.previous();
				}

				@Override
				public void remove() {
					listIterator.remove();
				}

			};
		}
	}

	public void registerSession(AbstractSession session) {
		
		try {
			System.out.println("[SessionHistoryRepository] Registering " + session);		
			File file = getUniqueFileFor(session);
			
			// Newest description first; only the first one with a matching ID is consumed and
			// removed.
			Iterator<TimedDescription> it = new ListReverser(sessionDescriptionList).iterator();
			boolean found = false;
			while (it.hasNext() && !found) {
				TimedDescription desc = it.next();
				if (desc.description.getSessionID().equals(session.getSessionID())) {
					it.remove();
					found = true;
					session.setPostSessionChat(desc.description.chatTranscript);
					session.setPostSessionComments(desc.description.technicianSummary);
				}
			}
	
			// Fills oldestDate when getFirstMonthDate found no month folder.
			if (oldestDate < 0) {
				oldestDate = session.getStartTime();
			}
	
			String xml = session.toXML();
	
			// A write failure is logged and not passed to the caller; the outer catch does the
			// same for any other error.
			try {
				safeWrite(file, xml);
			} catch (Throwable t) {
				System.out.println("[SessionHistoryRepository] WARNING - could not save session history file. ("+t.getMessage()+")");
				t.printStackTrace();
			}
		} catch (Throwable t) {
			System.out.println("[SessionHistoryRepository] ERROR - Unable to save session history!");
			t.printStackTrace();
		}
	}

	/**
	 * The stream is closed in finally even when the write fails, and the text is written as UTF-8.
	 */
	private void safeWrite(File file, String xml) throws IOException {
		synchronized (WRITE_LOCK) {
			AtomicFileOutputStream fout = new AtomicFileOutputStream(file);
			try {
				fout.write(xml.getBytes("UTF-8"));
			} finally {
				fout.close();
			}
		}
	}
	
	
	/**
	 * Deletes the whole history folder, then registers 1000 test sessions of random type with
	 * start times spread uniformly over the last 1080 days.
	 */
	public void createDebugSessions() {
		FileUtil.deleteDir(REPOSITORY_FOLDER);

		REPOSITORY_FOLDER.mkdirs();

		Random r = new Random();

		long endTime = System.currentTimeMillis();
		// The 60l literal makes the product long from the third factor on: 1000*60*60*24*30*36 =
		// 93,312,000,000 ms, while int arithmetic would overflow at the *30 step (2,592,000,000).
		long startTime = endTime - (1000 * 60 * 60l * 24 * 30 * 36);
		for (int i = 0; i < 1000; i++) {
			int rand = r.nextInt(3);
			AbstractSession session;
			if (rand == 0) {
				session = SupportSession.createTestSession();
			} else if (rand == 1) {
				session = AccessSession.createTestSession();
			} else {
				session = DemoSession.createTestSession();
			}

			session.setStartTime((long) (startTime + (r.nextDouble() * (endTime - startTime))));
			registerSession(session);
		}
	}
	
	/**
	 * At most one stored search per tech connection, keyed by its output stream.
	 */
	HashMap<OutputStream, SearchThread> searchThreadsForTech = new HashMap<OutputStream, SearchThread>();
	
	/**
	 * Marks any earlier search for the same stream to die, then stores and starts the new one.
	 */
	public void createSearchThread(ProxyServer.TechTransactionListener ttl, long start, long end, 
		int max, String filter, String techUsername, int techGroupID, boolean viewAll, boolean viewGroup, boolean viewOwn) {
		synchronized(searchThreadsForTech) {
			SearchThread currentSearch = searchThreadsForTech.get(ttl.notifyOut);
			if (currentSearch != null) {
				currentSearch.die();
			}
			currentSearch = new SearchThread(ttl, start, end, max, filter, techUsername, techGroupID, viewAll, viewGroup, viewOwn);
			searchThreadsForTech.put(ttl.notifyOut, currentSearch);
			new Thread(currentSearch).start();
		}
	}
	
	/**
	 * Runs the stored SearchThread again on a new thread; its SessionIterator keeps its place, so
	 * the next batch continues after the last file read. Does nothing if no search is stored.
	 */
	public void getMoreData(OutputStream notifyOut) {
		synchronized(searchThreadsForTech) {
			SearchThread currentSearch = searchThreadsForTech.get(notifyOut);
			if (currentSearch != null) {
				new Thread(currentSearch).start();
			}
		}
	}
	
	public void cleanup(ProxyServer.TechTransactionListener ttl) {
		cleanup(ttl.notifyOut);
	}
	
	/**
	 * Removes and stops the stream's search, so a later getMoreData for that stream does nothing.
	 */
	public void cleanup(OutputStream notifyOut) {
		synchronized(searchThreadsForTech) {
			SearchThread st = searchThreadsForTech.remove(notifyOut);
			if (st != null) {
				st.die();
			}
		}
	}
	
	
	
	/**
	 * Loads and filters session files from a SessionIterator in batches of up to max results for
	 * proxy.notifyHistory; run is synchronized, so repeated getMoreData calls on one search take
	 * turns on the shared iterator.
	 */
	class SearchThread implements Runnable {
	
		/**
		 * Set by die(), and checked between files and before results are sent.
		 */
		private boolean die = false;

		private int max;
		private ProxyServer.TechTransactionListener notifyOut;
		private SessionIterator it;
		private String[] filters;
		private String techUsername;
		private int techGroupID;
		private boolean viewGroup;
		private boolean viewOwn;
		private boolean viewAll;

		public SearchThread(ProxyServer.TechTransactionListener notifyOut,
			long start, long end, int max, String filter, String techUsername, int techGroupID, boolean viewAll, boolean viewGroup, boolean viewOwn) {
			System.out.println("[SessionHistoryRepository] [SearchThread] A new search has been requested: "+start+"->"+end+" max:"+max+" filter:"+filter+" technician:"+techUsername+" viewAll:"+viewAll+" viewGroup:"+viewGroup+" viewOwn:"+viewOwn);
			this.notifyOut = notifyOut;
			this.max = max;			
			this.techUsername = techUsername;
			this.techGroupID = techGroupID;
			this.viewAll = viewAll;
			this.viewOwn = viewOwn;
			this.viewGroup = viewGroup;
			// Filter words are split on spaces, trimmed and lowercased, and empty pieces are
			// dropped: "  Foo bar" gives foo and bar. A blank filter yields an empty array rather
			// than null.
			if (filter != null) {
				filters = filter.split(" ");
				ArrayList<String> newList = new ArrayList<String>();
				for (int i = 0; i < filters.length; i++) {
					filters[i] = filters[i].trim();
					if (filters[i].length() > 0) {
						newList.add(filters[i].toLowerCase());
					}
				}
				filters = new String[newList.size()];
				newList.toArray(filters);
			} else {
				filters = null;
			}
			// The iterator lives as long as the search, which is what lets getMoreData resume it.
			it = new SessionIterator(start, end);
		}

		public synchronized void run() {

			// count starts at 0 on every run, so each batch can hold up to max sessions.
			int count=0;
			ArrayList<AbstractSession> sessionResults = new ArrayList<AbstractSession>();
			while (it.hasNext() && count<max && !die) {
				File file = it.next();
				try {
					// A failure here is only logged, and loading is still attempted.
					AtomicFileOutputStream.prepareForReading(file);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				AbstractSession session = null;
				try {
					synchronized (WRITE_LOCK) {
						session = AbstractSession.fromFile(file);
					}
				} catch (IOException ex) {
					System.out.println("[SessionHistoryRepository] Unable to load " + file + " (" + ex.getMessage() + ")");
					continue;
				}
				if (session == null) {
					System.out.println("[SessionHistoryRepository] Unable to load " + file);
					continue;
				}

				// A null filter list means no text filtering.
				if (filters != null && !session.isIncludedByFilters(filters)) {
					continue;
				}

				// viewAll skips these checks; viewGroup keeps sessions whose technician is in
				// techGroupID; otherwise viewOwn with a username keeps only that technician's
				// sessions, and with none of the flags nothing is excluded.
				if (!viewAll) {

					if (viewGroup) {
						TechUser user = ServerConfig.get().getTechUserByUsername(session.getTechnicianUsername());
						if (!user.isInGroup(this.techGroupID)) {
							continue;
						}
					} else {
						// just own?
						if (viewOwn && techUsername != null && (session.getTechnicianUsername() == null || !session.getTechnicianUsername().equals(techUsername))) {
							continue;
						}
					}
				}


				// A session counts as recorded when its .svf video file exists.
				File videoFile = VideoUtils.getServerVideoFile(session.getStartTime(), session.getSessionID(), ".svf");
				session.setHasSessionRecording(videoFile.exists());
				sessionResults.add(session);
				count++;
			}

			// A stopped search sends nothing.
			if (die) 
				return;
			
			try {
				// The second argument is true when the iterator ran out before max matches,
				// meaning this batch ends the search.
				proxy.notifyHistory(notifyOut, count < max, sessionResults);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		public void die() {
			this.die = true;
		}
	}

	/**
	 * A month-folder timestamp, a registered session's start time, or -1.
	 */
	public long getOldestSessionDate() {
		return oldestDate;
	}
	

	/**
	 * Looks only from one month before now up to now, going forward, and returns the first file
	 * carrying this ID, or null; read errors reach the caller.
	 */
	public AbstractSession getSessionByID(String sessionID) throws IOException {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Only look for this session in the last month
		cal.add(Calendar.MONTH, -1);
		SessionIterator it = new SessionIterator(cal.getTimeInMillis(), System.currentTimeMillis(), sessionID);
		
		if (it.hasNext()) {
			File file = it.next();
			AtomicFileOutputStream.prepareForReading(file);
			AbstractSession session  = null;
			synchronized (WRITE_LOCK) {
				session = AbstractSession.fromFile(file);
			}
			return session;
		}

		return null;
	}

	/**
	 * When the session file is found, its chat and summary are set and it is registered again,
	 * overwriting the same file; otherwise the description is queued for registerSession to apply,
	 * and expired entries are trimmed.
	 */
	public void addPostSessionDetails(SessionDescription sessionDescription) throws IOException {
		String id = sessionDescription.getSessionID();
		AbstractSession session = getSessionByID(id);
		if (session != null) {
			session.setPostSessionChat(sessionDescription.chatTranscript);
			session.setPostSessionComments(sessionDescription.technicianSummary);
			registerSession(session);
		} else {
			
			sessionDescriptionList.add(new TimedDescription(sessionDescription));
			clearOldDescriptions();

		}
	}

	/**
	 * Walks from the oldest entry and stops at the first one that has not expired.
	 */
	private void clearOldDescriptions() {
		// Entries are appended as they arrive, so times rise along the list and every entry after
		// the first live one is newer and also live.
		Iterator<TimedDescription> it = sessionDescriptionList.iterator();
		
		while (it.hasNext()) {
			TimedDescription desc = it.next();
			if (desc.hasExpired()) {
				it.remove();
			} else {
				break;
			}
		}
	}

	/**
	 * A queued description stamped with its arrival time; it expires after 1000*60*10 = 600,000
	 * ms, ten minutes.
	 */
	class TimedDescription {

		public long time;
		public SessionDescription description;

		public TimedDescription(SessionDescription description) {
			this.description = description;
			this.time = System.currentTimeMillis();
		}

		public boolean hasExpired() {
			if (System.currentTimeMillis() - time > (1000 * 60 * 10)) {
				return true;
			}
			return false;
		}

	}
	
}
