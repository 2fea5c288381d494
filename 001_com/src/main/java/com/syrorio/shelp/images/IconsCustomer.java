/*
 * Holds public string constants giving relative image paths, grouped by icon size and by the
 * screen that uses them, plus a console check against Icons. The main method reads every public
 * field of this class by reflection and looks for a field of the same name declared in Icons,
 * printing each name found in both. It compares names only, so constants that share a path with
 * each other or with Icons are not reported.
 */
package com.syrorio.shelp.images;

import java.lang.reflect.Field;

public class IconsCustomer {
	
	/**
	 * Takes no arguments and reports duplicates on standard output rather than failing. Only the
	 * getFields call is outside the catch, so one failed lookup never stops the loop.
	 */
	public static void main(String[] args) throws SecurityException, NoSuchFieldException
	{
		

		// make sure no field name here is also declared in Icons
		
		Field customerFields[] = IconsCustomer.class.getFields();
		
		// getFields returns only public fields, so a non-public constant added here would escape
		// the check.
		for(int i=0; i<customerFields.length; i++)
		{				
			try {
				// getDeclaredField throws NoSuchFieldException when Icons has no field of that
				// name, and the empty catch silences it, so only names present in both classes are
				// printed. For example, if Icons also declared TICK_SMALL, the output would be
				// "Field duplicate: TICK_SMALL".
				Field globalField = Icons.class.getDeclaredField(customerFields[i].getName());
				if(globalField != null) System.out.println("Field duplicate: "+globalField.getName());
			}
			catch(Throwable t)
			{
				
			}
			
		}
		
	}

	
		// 48x48 
			
		public static final String TEST_SWITCHING = "images/48/general/refresh.png";
		public static final String TEST_STABILITY = "images/48/general/shield.png";
		public static final String TEST_MIX = "images/48/general/heart-status.png";	
		public static final String TEST_LONG = "images/48/general/hourglass.png";
		
		public static final String TEST_QUITS = "images/48/general/error.png";
		public static final String TEST_DESKTOPS = "images/48/general/desktop_layout.png";
		public static final String TEST_ALERTS = "images/48/general/alerts.png";

		/**
		 * These two point into the 24 directory although they sit under the 48x48 heading; the
		 * headings do not restrict what a constant holds.
		 */
		public static final String TEST_QUIT_OVERLAY = "images/24/general/delete.png";
		public static final String TEST_LOTS_OVERLAY = "images/24/general/table.png";	

		
		public static final String PASSWORD_DIALOG = "images/48/general/padlock.png";		
				

		// 16x16

		public static final String CANCEL_SMALL = "images/16/general/cross.png";
		public static final String TICK_SMALL = "images/16/general/tick.png";		
		public static final String WARNING_SMALL = "images/16/general/warning.png";
		


		// disclaimer 		
		
		public static final String DISCLAIMER_TICK = "images/16/general/tick.png";
		public static final String DISCLAIMER_CROSS = "images/16/general/cross.png";
		
		
		// client details 

		public static final String DETAILS_TICK = "images/16/general/tick.png";
		public static final String DETAILS_SECURE = "images/16/general/padlock.png";

		
		// chat panel 

		public static final String CHAT_PANEL_TERMINATE= "images/16/general/cross.png";
		public static final String CHAT_PANEL_SAVE= "images/16/general/page.png";
		public static final String CHAT_PANEL_CLEAR = "images/16/general/eraser.png";
		public static final String CHAT_PANEL_MINIMIZE = "images/16/computer/minimize.png";

	
		// nodelinkstatus 
		
		public static final String NODELINK_STATUS_DEAD = "images/16/general/cross.png";
		public static final String NODELINK_STATUS_ESTABLISHED = "images/16/general/play.png";
		public static final String NODELINK_STATUS_OK = "images/16/general/internet.png";		
		public static final String NODELINK_STATUS_WARNING = "images/16/general/warning.png";
		
  
		// service group 
		
		public static final String SG_SERVICE_GROUP_FOLDER = "images/16/computer/folder.png";
		
	
		//	LOGOS 

		public static final String SH_BLUE_PNG = "images/logos/logo/SH_Blue_32x32.png";
		/**
		 * SH_BLUE_PNG_STANDALONE and SH_BLUE_PNG_48 name the same 48x48 file, while SH_BLUE_PNG
		 * without a suffix is the 32x32 one. The green logos follow the same pattern.
		 */
		public static final String SH_BLUE_PNG_STANDALONE = "images/logos/logo/SH_Blue_48x48.png";

		public static final String SH_BLUE_PNG_48 = "images/logos/logo/SH_Blue_48x48.png";
		public static final String SH_BLUE_PNG_16 = "images/logos/logo/SH_Blue_16x16.png";
		public static final String SH_BLUE_PNG_256 = "images/logos/logo/SH_Blue_256x256.png";
		
		public static final String SH_GREEN_PNG_256 = "images/logos/logo/SH_Green_256x256.png";

		public static final String SH_GREEN_PNG  = "images/logos/logo/SH_Green_32x32.png";
		public static final String SH_GREEN_PNG_48  = "images/logos/logo/SH_Green_48x48.png";
		public static final String SH_GREEN_PNG_16  = "images/logos/logo/SH_Green_16x16.png";

		
		// dialogs
		
		
		public static final String INFO_DIALOG = "images/48/general/info.png";
		public static final String WARNING_DIALOG = "images/48/general/warning.png";
		public static final String PERSON_DIALOG = "images/48/general/person.png";		
		public static final String ERROR_DIALOG = "images/48/general/error.png";
			

		// service group dialog 		
		
		public static final String SG_INSTALL_CANCEL = "images/16/general/cross.png";		
		public static final String SECURE_16 = "images/16/general/padlock.png";


		// connect standalone 
		
		public static final String CONNECT_STANDALONE_CANCEL = "images/24/general/cross.png";		
  
		
		// indicators
		
		public static final String SG_SERVICE_PROXY = "images/16/general/internet.png";
		public static final String CONNECTING = "images/24/general/internet.png";
		public static final String TRANSLATION_DIALOG_OK = "images/24/general/play.png";
	
		
		// timer 
		
		public static final String TIMER_CLOCK = "images/16/general/clock.png";		
		
		
		// chat 

		public static final String CHAT_PANEL_IGNORED = "images/ignored.gif";
		/**
		 * CHAT_PANEL_IGNORED above is the only GIF and the only path directly in the images
		 * directory rather than in a size subdirectory.
		 */
		public static final String TECHNICIAN_CONNECTED= "images/24/general/play.png";
	
		
		
		// service group buttons 

		public static final String SG_ADD = "images/16/general/plus.png";
		public static final String SG_PICK = "images/16/computer/chart_organisation.png";

		public static final String SG_REMOVE = "images/16/general/cross.png";
		public static final String SG_TEST = "images/16/general/play.png";
		public static final String SG_SAVE = "images/16/computer/disk.png";
		public static final String SG_CONTINUE = "images/16/general/play.png";
		public static final String SG_PASSWORD = "images/16/general/padlock.png";

		public static final String SG_PREFERENCES = "images/16/computer/screenweb.png";


		// disconnected dialogs 
		
		public static final String SERVER_GUI_DISCONNECTED = "images/24/general/info.png";
		public static final String SDESKTOP_DISCONNECTED = "images/24/general/info.png";
		public 	static final String SDESKTOP_IN_QUEUE = "images/24/people/group.png";
 
		// chat presence state 

		public static final String CHAT_PRESENCE_BUTTON = "images/16/general/chat.png";


		public static final String QUESTION_MEDIUM = "images/32/general/question.png";

}
