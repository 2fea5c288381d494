/*
 * Swing player that replays a recorded screen session stored as a time-stamped message list.
 * loadVideo opens the list and sets the slider range, so it must run before play; a background
 * message processor then decodes messages into a shared BufferedImage and updates the cursor and
 * request-rectangle fields, which the image panel paints on the event thread. Every seek or
 * restart stops and joins the old processor, clears the image and starts a new processor at a
 * message index. ControlPanel runs its own once-a-second ticker thread that advances a slider
 * counted in whole seconds, and moving that slider during playback restarts playback from the
 * chosen second.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.utils.CursorInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.local.datalist.split.SplitByteArrayList;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

/**
 * Swing video player component.  Loads a file and plays back its screen images.
 * 
 *
 */
public class VideoPlayer {

	private JPanel rootComponent = new JPanel();
	/**
	 * Shared by the play thread, which draws into it, and by the panel's paint method; it is
	 * replaced whenever the recorded screen size changes.
	 */
	private BufferedImage image;
	private BufferedImagePanel imagePanel;
	private ControlPanel controlPanel = new ControlPanel();


	private File video;

	/**
	 * Absolute time of the list entry at index 1, used as the origin for every millisecond offset.
	 */
	private double videoFirstTime;
	private double videoLengthMS;

	private SplitByteArrayList messageList;

	private AbstractMessageProcessor playThread;

	private CursorInfo currentCursor=null;
	private int cursorX;
	private int cursorY;

	private Rectangle requestRect=null;
	private ChunkHeader header = new ChunkHeader();
	

	/**
	 * VideoPlayer constructor
	 * 
	 * @param file
	 * @param scaleImage
	 */
	
	public VideoPlayer(File file, boolean scaleImage) {
		this.video = file;
		initUI(scaleImage);
	}

	/**
	 * Sets the BufferedImage size.  If an image already exists, its top left area
	 * is copied into the new image.
	 * 
	 * @param w
	 * @param h
	 */
	
	public void setBufferedImageSize(int w, int h) {
		if (image != null) {
			BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

			int[] oldPixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
			int[] newPixels = ((DataBufferInt)newImage.getRaster().getDataBuffer()).getData();

			int rowWidth = Math.min(image.getWidth(), w);
			int height = Math.min(image.getHeight(), h);
			
			
			for (int y=0; y<height; y++) {
				// Rows are copied one at a time because the row stride differs; for example, going
				// from 800x600 to 1024x768 copies 600 rows of 800 pixels, each to offset y*1024.
				System.arraycopy(oldPixels, y*image.getWidth(), newPixels, y*newImage.getWidth(), rowWidth);
			}
			
			image = newImage;
			
		} else {
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		}
		// The running processor must draw into the replacement image, not the discarded one.
		if (playThread!=null) {
			playThread.setImage(image);
		}
	}

	/**
	 * Attempts to load a video into the video player.  
	 *
	 * @throws IOException
	 */
	
	public void loadVideo() throws IOException {

		// Keeps the list at most 40 MB and its read cache at 20 MB; the length is the last entry
		// time minus the origin, given to the slider in whole seconds.
		messageList = new SplitByteArrayList(video, header, 40*1024*1024); //Max list size = 40MB
		messageList.setReadCacheMaximumSizeBytes(1024*1024*20);
		videoFirstTime = messageList.getTime(1);
		videoLengthMS = messageList.getLastTime() - videoFirstTime;


		
		controlPanel.setVideoDuration(videoLengthMS);

	}

	/**
	 * Play from a millisecond offset
	 * 
	 * @param timeOffset
	 */
	
	public void playFromTime(long timeOffset) {

		long time = (long) (videoFirstTime + timeOffset);

		long startIndex = 0;

		// An offset of 0 or less starts at index 0 without a lookup; otherwise the index is looked
		// up for the absolute time origin plus offset.
		if (timeOffset > 0) {
			startIndex = messageList.getIndex(time);
		}

		playFromIndex(startIndex);
	}


	private void pause() {
		if (playThread!=null) {
			playThread.pause();
		}
		controlPanel.pause();
	}
	
	private void play() {
		// Pressing play at the end rewinds to the start; otherwise playback resumes from the
		// slider's whole second, for example 12 s becomes offset 12000 ms.
		if (controlPanel.isAtEnd()) {
			controlPanel.setToBeginning();
		}
				

		if (playThread==null) {
			playFromIndex(0);
		} else {

			long currentTime = controlPanel.getTime();
			playFromTime(currentTime);
		}
		
		

	}

	/**
	 * Skip to a specific index and begin playing from there
	 * @param messageIndex
	 */
	
	public void playFromIndex(long messageIndex) {

		stopPlayThread();

		// Clear the current image before replaying
		if (image != null) {
			// Pixels are set to 0 (black) so nothing drawn from a later point in the recording
			// lingers while the new processor rebuilds the screen.
			int[] rgbadat = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
			Arrays.fill(rgbadat,  0);
		}
		

		playThread = new VideoPlayerMessageProcessor();
		playThread.skipToIndex(messageIndex);
		playThread.start();
		controlPanel.play();

	}

	
	/** Stops the play thread, woken from its sleep or pause, and waits until it has ended. */
	private void stopPlayThread() {
		if (playThread != null) {
			playThread.die();
			playThread.interrupt();
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Its callbacks run on the play thread and only store state or ask for a repaint; painting
	 * reads that state on the event thread.
	 */
	class VideoPlayerMessageProcessor extends AbstractMessageProcessor {

		public VideoPlayerMessageProcessor() {
			super(VideoPlayer.this.messageList);
		}
		
		
		@Override
		protected boolean isRealTime() {
			return true;
		}
		
		
		@Override
		public void processCursorImage(CursorInfo info) {
			currentCursor = info;
		}


		@Override
		public void processEndFrame(boolean skipUIAndSleep, long timeSinceStart) {
			// When the processor sets this flag, no repaint is requested, and the frame is shown
			// by a later repaint.
			if (!skipUIAndSleep) { 
				imagePanel.repaint();
			}
		}

		@Override
		public void processCursorLocation(boolean skipUIAndSleep, int x, int y) {
			cursorX = x;
			cursorY = y;
			if (!skipUIAndSleep) {
				imagePanel.repaint();
			}
		}

		@Override
		public void processRequestRectangle(Rectangle rect) {
			requestRect = rect;
		}

		@Override
		public void processScreenSize(int width, int height) {
			setBufferedImageSize(width, height);
		}

		@Override
		public void processUpdatedScreen(Rectangle updatedRect) {
			// Do nothing			
		}		
	}


	/**
	 * Gets the jpanel containing the entire root UI component panel.
	 * 
	 * @return
	 */
	
	public JPanel getRootComponent() {
		return rootComponent;
	}

	private void initUI(boolean scaleImage) {
		imagePanel = new BufferedImagePanel(scaleImage);
		rootComponent.setLayout(new BorderLayout());
		rootComponent.add(imagePanel, BorderLayout.CENTER);
		rootComponent.add(controlPanel, BorderLayout.SOUTH);
	}

	class BufferedImagePanel extends JPanel {

		private boolean scaleImage;

		public BufferedImagePanel(boolean scaleImage) {
			this.scaleImage = scaleImage;
		}

		private int scale(int value, double factor) {
			return (int) (value * factor);
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			
			super.paintComponent(g);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.setColor(Color.DARK_GRAY);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			if (image != null) {


				// The fit factor never exceeds 1, so images are shrunk but never enlarged; for
				// example, an 800x600 image in a 400x300 panel gets scale 0.5 and fills it at
				// offset 0,0.
				double scaleX = getWidth() / (double)image.getWidth();
				double scaleY = getHeight() / (double)image.getHeight();
				double scale = Math.min(1, Math.min(scaleX, scaleY));
				
				if (!scaleImage) {
					scale = 1;
				}
				
				int scaledImageWidth = scale(image.getWidth(), scale);
				int scaledImageHeight = scale(image.getHeight(), scale);

				// Offsets centre the image but clamp at 0, so an image larger than the panel stays
				// anchored at the top left.
				int xOffset = Math.max((getWidth() - scaledImageWidth)/2, 0);
				int yOffset = Math.max((getHeight() - scaledImageHeight)/2, 0);
				
				g.translate(xOffset, yOffset);

				g.drawImage(image, 0, 0, scaledImageWidth, scaledImageHeight, 0, 0, image.getWidth(), image.getHeight(),  null);

				if (currentCursor!=null) {
					BufferedImage cImage = currentCursor.getImage();
					int scaledWidth = scale(cImage.getWidth(), scale);
					int scaledHeight = scale(cImage.getHeight(), scale);
					
					// The cursor position and size use the same scale as the screen so it stays
					// over the right pixels.
					int dx = scale(cursorX, scale);
					int dy = scale(cursorY, scale);
					

					g.drawImage(cImage, dx, dy, dx + scaledWidth, dy + scaledHeight, 0, 0, cImage.getWidth(), cImage.getHeight(),  null);
				}
				
				

				if (requestRect!=null) {


					Rectangle scaledRequestRect = new Rectangle(
							scale(requestRect.x, scale),
							scale(requestRect.y, scale),
							scale(requestRect.width, scale),
							scale(requestRect.height, scale));

					// Darkens everything outside the requested rectangle with black at alpha 200,
					// leaving the rectangle itself unshaded.
					Area area = new Area(new Rectangle(0,0,scaledImageWidth, scaledImageHeight));
					area.subtract(new Area(scaledRequestRect));
					g.setColor(new Color(0,0,0,200));
					g2d.fill(area);
				}

			}
		}
	}

	/**
	 * Cleanup the video player
	 */
	
	public void cleanup() {
		System.out.println("[VideoPlayer] Cleaning up video player");
		// The play thread still reads the list, so it ends before the list closes.
		if (playThread != null) {
			System.out.println("[VideoPlayer] Cleaning up playThread");
			stopPlayThread();
			playThread = null;
		}
		if (messageList != null) {
			try {
				messageList.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		messageList = null;
		
		if (controlPanel != null) {
			System.out.println("[VideoPlayer] Cleaning up controlPanel");
			// This only pauses the ticker; the ticker thread then leaves its loop on its next
			// check.
			controlPanel.cleanup();
			controlPanel = null;
		}
		
		image=null;
		
	}
	
	class ControlPanel extends JPanel implements Runnable,ActionListener {


		/**
		 * Slider values are whole seconds from 0 to the video length.
		 */
		private JSlider slider = new JSlider(0,100,0);
		private JLabel timer = new JLabel();
		private JButton playPauseButton = new JButton(ImageLoader.getImageIcon("images/16/media/play.png"));
		private volatile boolean isPlaying = false;
		/**
		 * Each play starts a new ticker; an older ticker sees it is no longer the current one and
		 * leaves its loop, so pausing and playing again never leaves two tickers advancing the
		 * slider.
		 */
		private volatile Thread ticker;

		
		private SimpleDateFormat sdf;
		
		/**
		 * Set while the ticker moves the slider so the change listener does not take the tick for
		 * a user seek and restart playback.
		 */
		private boolean ignoreSliderUpdates = false;

		public void play() {
			if (!isPlaying) {
				isPlaying = true;
				playPauseButton.setIcon(ImageLoader.getImageIcon("images/16/media/pause.png"));
				ticker = new Thread(this);
				ticker.start();
			}
		}

		public void cleanup() {
			pause();
		}
		
		public void setToBeginning() {
			slider.setValue(0);
			setTime();
		}

		public boolean isAtEnd() {
			if (slider.getValue() == slider.getMaximum()) {
				return true;
			}
			return false;
		}

		public long getTime() {
			// Converts the slider's seconds to milliseconds for playFromTime.
			return slider.getValue() * 1000;
		}


		private void pause() {
			if (isPlaying) {
				isPlaying = false;
				playPauseButton.setIcon(ImageLoader.getImageIcon("images/16/media/play.png"));
			}
		}

		public void setVideoDuration(double maxLengthMS) {
			// Truncates to whole seconds; for example, 125900 ms gives a maximum of 125.
			slider.setMaximum((int) (maxLengthMS/1000));
		}

		private void updateTimeAndTicker() {
			ignoreSliderUpdates = true;
			slider.setValue(slider.getValue()+1);
			setTime();
			ignoreSliderUpdates = false;
		}

		private void setTime() {
			// The formatter uses GMT+0 so the milliseconds print as elapsed time; for example,
			// 3725 s shows as 01:02:05.
			long timeMS = (long) (slider.getValue() * 1000);
			String formattedTime = sdf.format(new Date(timeMS));
			timer.setText(formattedTime);
		}

		public void run() {
			final Thread self = Thread.currentThread();
			long startTime = System.currentTimeMillis();
			while (isPlaying && ticker == self) {
				// Deadlines advance by exactly 1000 ms from the start, so late wake-ups do not add
				// up; a deadline already past sleeps 0.
				startTime+=1000;
				
				try {
					long timeToSleep = startTime - System.currentTimeMillis();
					Thread.sleep(Math.max(0, timeToSleep));
				} catch (InterruptedException e) {
				}
				if (!isPlaying || ticker != self) {
					continue;
				}
				
				// Slider and label changes go through the event thread, and the state is checked
				// again there because a pause or a new ticker may come between scheduling and
				// running.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (!isPlaying || ticker != self) {
							return;
						}
						updateTimeAndTicker();
						// The ticker stops itself at the last second, which is what play() later
						// detects with isAtEnd.
						if (slider.getValue() == slider.getMaximum()) {
							pause();
						}
					}
				});
			}
		}

		public ControlPanel() {
			sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			setLayout(new BorderLayout());

			add(slider, BorderLayout.CENTER);
			add(timer, BorderLayout.EAST);
			add(playPauseButton, BorderLayout.WEST);
			setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

			timer.setFont(SHStyle.smallerFont);

			setTime();

			playPauseButton.addActionListener(this);

			slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (isPlaying && !ignoreSliderUpdates) {
						playFromTime((slider.getValue()*1000L));
					}

				}
			});


		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Goes through the outer player so that the message processor is paused or restarted
			// together with the ticker.
			if (isPlaying) {
				VideoPlayer.this.pause();
			} else {
				VideoPlayer.this.play();
			}
		}
	}

}
