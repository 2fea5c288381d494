package com.syrorio.shelp.images;

import utils.swing.cui.CUIIcons;

/**
 * List of icon resourcers used in this section of the software
 * <p/>
 *
 */
public class Icons extends IconsCustomer implements CUIIcons 
{
	
	//
	// Special
	//
	
    public final static String TECHNICIAN       	= "images/16/people/user.png";
    /**
     * Uses the same group.png in the 16 people folder as ADMIN_GROUP, ADMIN_SUB_TAB_LDAP and
     * ADMIN_SUB_TAB_TECH_GROUPS. Each of these is a separate constant, so repointing this one
     * changes only the technician-group image and leaves the others alone.
     */
    public final static String TECHNICIAN_GROUP     = "images/16/people/group.png";
    /**
     * Each field here set from a string literal is a compile-time constant, so the compiler copies
     * its text into every class that reads it. After a path is changed here, the classes that use
     * it must be recompiled too, or they keep the old text. The modifier orders final static and
     * static final mean the same thing.
     */
    public final static String TICK_BW				= "images/16/general/tickbw.png";
	
	//
	// Broadcast Box
    //
	
	// Broadcast box location logos (128)
	public final static String BBOX_UBUNTU 			= "images/128/general/ubuntulogo.png";
	/**
	 * The location logos, from the line above down to BBOX_SHELP, sit in the 128 general folder,
	 * and each names a different file. Outside this group, the 128 folder is used by
	 * ACCESS_COMPUTER_SCREEN and ALERT_LARGE_FLAG.
	 */
	public final static String BBOX_AZURE 			= "images/128/general/azurelogo.png";
	public final static String BBOX_LOCAL 			= "images/128/general/computer.png";
	public final static String BBOX_SYNOLOGY		= "images/128/general/synologylogo.png";
	public final static String BBOX_DOCEAN			= "images/128/general/docean.png";
	public final static String BBOX_SHELP			= "images/128/general/shlogopadded.png";
	
	// Broadcast box buttons
	public final static String BBOX_BROWSER 		= "images/16/general/internet.png";
	/**
	 * Holds the same internet.png text as BBOX_BROWSER on the line above, so the two buttons show
	 * the same image. To give the update button its own picture, change only this value.
	 */
	public final static String BBOX_UPDATE 			= "images/16/general/internet.png";
	public final static String BBOX_CLIPBOARD 		= "images/16/general/page.png";
	public final static String BBOX_TRASH 			= "images/16/general/trash.png";
	/**
	 * Backup and restore reuse the down_3 and up_3 arrows that DOWN and UP also name further on,
	 * and FILE_TRANSFER_FS_SYNC names down_3 as well. These differ from the down.png and up.png
	 * files in the 24 folder that DOWN_24 and UP_24 name.
	 */
	public final static String BBOX_BACKUP 			= "images/16/general/down_3.png";
	public final static String BBOX_RESTORE 		= "images/16/general/up_3.png";
	/**
	 * Uses the 16 general tick.png, the same file as BBOX_OK, OPTIMIZE_DIALOG_DONE,
	 * FILE_TRANSFER_JOB_DONE, CLOSE_SESSION_CLOSE, ADMIN_SUB_TAB_SESSION_SUMMARY, UPDATE_UI_OK,
	 * ACCESS_SERVICE_OK, TOOL_DONE_OK and SAVED. TICK, DONE, UP_TO_DATE and CERTIFICATE_OK name
	 * tick.png in the 24 or 48 folders instead.
	 */
	public final static String BBOX_VERIFY 			= "images/16/general/tick.png";
	public final static String BBOX_PLAY 			= "images/16/general/play.png"; 
	public final static String BBOX_STOP 			= "images/16/general/stop.png";
	/**
	 * Points at plus.png, a different file from the plus_3.png that ADD, ALERT_ADD and CERT_ADD
	 * use. The same plus.png also backs TREE_EXPAND, ADMIN_INSTALL_LICENSE and
	 * INVITATION_CREATE_NEW, and ALERT_NEW_TRIGGER uses a plus.png from the 12 folder.
	 */
	public final static String BBOX_ADD 			= "images/16/general/plus.png"; 
	/**
	 * The 16 general cross.png is shared with LOGIN_EXIT, VIEW_TERMINATE, TREE_FILTER_CLEAR,
	 * CONSOLE_FAIL, CLOSE_SESSION_CANCEL, TECHUI_RECONNECT_TERMINATE, ACCESS_REMOVE_FILTER,
	 * ACCESS_REMOVE_OFFLINE, ACCESS_REMOVE_SESSION and TOOLBOX_RESOURCE_DELETE.
	 * ACCESS_REMOVE_FILTER_WHITE uses the separate cross_white.png.
	 */
	public final static String BBOX_DEL 			= "images/16/general/cross.png";
	

	// Large
	public final static String BBOX_DELETE 			= "images/48/general/error.png"; 
	public final static String BBOX_ERROR 			= "images/48/general/error.png"; 
	/**
	 * Holds the same path as TRASH_DIALOG, while BBOX_TRASH and ALERT_DELETE use the trash.png in
	 * the 16 general folder.
	 */
	public final static String BBOX_BIG_TRASH 		= "images/48/general/trash.png"; 
	/**
	 * Unlike most constants, this path has no numbered folder. It sits under images/logos/logo, as
	 * the tray images named by BBOX_TECH and the SYSTEMTRAY constants do, though those are one
	 * folder deeper.
	 */
	public final static String BBOX_LOGO 			= "images/logos/logo/simplesetup256.png";
	/**
	 * The 48 general warning.png is also named by FTP_DELETE_WARNING, FTP_OVERWRITE_WARNING,
	 * FTP_EXISTS_WARNING, SERVICE_DELETE_WARNING, PROCESS_KILL_WARNING and
	 * TECHHELPUI_CLOSE_WARNING.
	 */
	public final static String BBOX_BIG_WARNING 	= "images/48/general/warning.png"; 
	
	// Other
	public final static String BBOX_OK 				= "images/16/general/tick.png";
	/**
	 * Shares the 16 general warning.png with WARNING_SMALL, WARNING_DIALOG_SMALL,
	 * CONNECTION_STARS_PROBLEM, FILE_TRANSFER_JOB_WARNING, ACCESS_SERVICE_ERROR,
	 * MACHINE_DETAILS_PEN and TOOL_DONE_ERROR. BLOB_WARNING and ACCESS_PROBLEM_WARNING use the
	 * different warning_faded.png.
	 */
	public final static String BBOX_NOT_OK 			= "images/16/general/warning.png";
	/**
	 * The 16 help.png is reused by ADMIN_CUSTOMER_AUTH, TOOLS_DUPLICATE_CONNECT,
	 * ADMIN_SUB_TAB_SESSIONS and ACCESS_CONNECTED. CONNECTED_TAB and ADMIN_SESSION name help.png
	 * in the 24 folder.
	 */
	public final static String BBOX_HELP 			= "images/16/general/help.png";
	
	// Tech helper
	public final static String BBOX_TECH 			= "images/logos/logo/systemtray/SH_Tray_16_Blue.png";
	/**
	 * The 16 computer screen.png is among the most reused paths in the class. LOCAL_SCREEN_SMALL,
	 * MACHINE, REMOTE_ACCESS_SMALL, ACCESS_OFFLINE, ACCESS_ONLINE, ADMIN_BLOCKED,
	 * ADMIN_SUB_TAB_SERVER_CONFIG, ALERT_MACHINES_TAB, ALERT_TRIGGERED_MACHINES and
	 * ACCESS_DETAILS_RDP all hold this same text.
	 */
	public final static String BBOX_SCREEN 			= "images/16/computer/screen.png";
	/**
	 * PRESENT_SMALL names the same 16 bullhorn.png. PRESENT_TAB, PRESENTING_NOW, PRESENT,
	 * OVERVIEW_PRESENTATIONS and ACCESS_TITLE_DEMO use the bullhorn in the 24 folder.
	 */
	public final static String BBOX_PRESENT 		= "images/16/general/bullhorn.png";
	
	
	//
	// Login
	//
	public final static String LOGIN_LOGIN 			= "images/16/general/go.png";
	public final static String LOGIN_EXIT 			= "images/16/general/cross.png";
	
	
	//
	//	Waiting 
	//
	public final static String WAITING_TAB						= "images/24/people/group.png";
	/**
	 * The 24 play.png is also named by AVAILABLE_CONNECT, FILE_TRANSFER_PLAY, SERVICE_START,
	 * SYSINFO_GO and ALERT_OVERLAY_PLAY. The 16 play buttons use the general folder, except PLAY,
	 * which uses a media folder.
	 */
	public final static String WAITING_CONNECT 				= "images/24/general/play.png";
	/**
	 * The 24 delete.png here is shared with CONNECTED_KILL, CONNECTED_MACHINE_KILL,
	 * ADMIN_REMOVE_TECH, CLIENT_DISCONNECT_VNC, FILE_TRANSFER_REDX, FILE_TRANSFER_REMOVE and
	 * SERVICE_REMOVE.
	 */
	public final static String WAITING_KICK 					= "images/24/general/delete.png";
	/**
	 * Unlike the other WAITING constants in this group, this one uses the 16 folder. Its
	 * envelope_open.png is the same file that OVERVIEW_INVITE names.
	 */
	public final static String WAITING_INVITE 					= "images/16/general/envelope_open.png";
	public final static String WAITING_INVITE_STANDARD 			= "images/24/general/invite_fast.png";
	public final static String WAITING_INVITE_CREATE 				= "images/24/general/invite_configure.png";
	

	
	//
	//	Optimiser  
	//
	public final static String OPT_OPTIMISING 				= "images/16/general/opt_optimising.png";
	public final static String OPT_WAITING 					= "images/16/general/opt_waiting.png";
	public final static String OPT_RECEIVING 				= "images/16/general/opt_receiving.png";

	//
	//	Customer main console  
	//
	public final static String CONNECTION_STARS_QUERY 		= "images/16/general/question.png";
	public final static String CONNECTION_STARS_PROBLEM 	= "images/16/general/warning.png";
	/**
	 * The upgrade and downgrade images are bluestar_add.png and bluestar_remove.png, which are
	 * separate files from the plain bluestar.png that BLUE_STAR_RATING uses.
	 */
	public final static String CONNECTION_UPGRADE 			= "images/16/general/bluestar_add.png";
	public final static String CONNECTION_DOWNGRADE 		= "images/16/general/bluestar_remove.png";
	

	//
	//	Connected 
	//
	public final static String WAITING_CONNECTED_OK 		= "";
	public final static String WAITING_CONNECTED_FAIL 		= "";
	public final static String WAITING_TABLE_USER 			= "";
    /**
     * The tab images in this block come from the 24 folder; CONNECTED_TAB shares its help.png with
     * ADMIN_SESSION.
     */
    public final static String CONNECTED_TAB 				= "images/24/general/help.png";
    public final static String PREFERENCES_TAB 				= "images/24/general/preferences.png";
    public final static String ACCOUNT_PREFERENCES_TAB 		= "images/24/general/accountprefs.png";
    public final static String CONNECTED_KILL 				= "images/24/general/delete.png";

	//
	//	Available 
	//
    public final static String AVAILABLE_TAB 				= "images/24/computer/screen.png";
    /**
     * Shares the 24 alerts.png with ALERT_NAME_BAD. ALERTS_DIALOG and UPSELL_ALERT name alerts.png
     * in the 48 folder.
     */
    public final static String ALERT_TAB 					= "images/24/general/alerts.png";
    public final static String AVAILABLE_HOST 				= "";
    public final static String AVAILABLE_CONNECT 			= "images/24/general/play.png";
    
	//
	//	Connected Tech table  
	//	
    public final static String CONNECTED_MACHINES_TAB 		= "images/22/input-mouse.png";
    public final static String CONNECTED_MACHINE_KILL 		= "images/24/general/delete.png";
    
    // Present
    public final static String PRESENT_TAB 					= "images/24/general/bullhorn.png";
    /**
     * This is the only constant that names internet.png in the 24 folder. Other internet.png
     * constants use the 16 or 48 folders.
     */
    public final static String WAITING_PRESENT 				= "images/24/general/internet.png";
    public final static String PRESENTING_NOW				= "images/24/general/bullhorn.png";
    /**
     * SHARE_SCREEN_START and SHARE_SCREEN_STOP name two different files, screenstart.png and
     * screenstop.png, in the 24 computer folder.
     */
    public static final String SHARE_SCREEN_START			= "images/24/computer/screenstart.png";
    public static final String SHARE_SCREEN_STOP			= "images/24/computer/screenstop.png";
    
    // Settings
    public static final String CONN_SETTINGS            	= "images/24/general/repair.png";
   
    // History
    public static final String HISTORY						= "images/24/general/history.png";

    // Connection type
    public static final String LOCAL_CONNECTION				= "images/24/computer/screen.png";
    /**
     * REMOTE_CONNECTION and REMOTE_SCREEN hold the same screenweb.png path, just as
     * LOCAL_CONNECTION and LOCAL_SCREEN share screen.png. The _SMALL variants below point at files
     * of the same name in the 16 folder.
     */
    public static final String REMOTE_CONNECTION			= "images/24/computer/screenweb.png";

    // Screen type
    public static final String LOCAL_SCREEN					= "images/24/computer/screen.png";
    public static final String REMOTE_SCREEN				= "images/24/computer/screenweb.png";
    public static final String LOCAL_SCREEN_SMALL			= "images/16/computer/screen.png";
    public static final String REMOTE_SCREEN_SMALL			= "images/16/computer/screenweb.png";
    
    // Download
    
    public final static String UP     					= "images/16/general/up_3.png";
    public final static String DOWN                   	= "images/16/general/down_3.png";
    
    /**
     * These download-style choices use the 32 folder, so their folder.png is a different file from
     * the 16 computer folder.png that the file-transfer and tree constants name.
     */
    public final static String SYNC_DL      			= "images/32/general/sync.png";
    public final static String ZIP_DL      				= "images/32/general/box.png";
    public final static String FILES_DL      			= "images/32/general/folder.png";
    
    
    /**
     * The 24 arrows here are up.png, down.png, right.png and left.png, which are distinct files
     * from UP and DOWN's up_3.png and down_3.png. RIGHT_24 and LEFT_24 hold the same paths as
     * ADMIN_RIGHT_ARROW, ADMIN_LEFT_ARROW and the four FILE_TRANSFER_TRANS constants.
     */
    public final static String UP_24			     	= "images/24/general/up.png";
    public final static String DOWN_24			     	= "images/24/general/down.png";
    public final static String RIGHT_24			        = "images/24/general/right.png";
    public final static String LEFT_24			      	= "images/24/general/left.png";
    public final static String RIGHT_48			        = "images/48/general/right.png";
    public final static String LEFT_48			      	= "images/48/general/left.png";
    
    
    //
    // Admin based icons
    //
    public final static String ADMIN_TAB 		    	= "images/24/general/cog.png";
    public final static String ADMIN_SERVER 		    = "images/24/computer/screen.png";
    /**
     * The two restriction constants name internet.png in two different numbered folders, so each
     * size can be changed on its own.
     */
    public final static String ADMIN_RESTRICTION 		= "images/16/general/internet.png";
    public final static String ADMIN_RESTRICTION_LARGE  = "images/48/general/internet.png";
    /**
     * Uses lock.png, a different file from the padlock.png used by the SSL, authentication and
     * security sub-tabs. TOOLS_ELEVATE names the same 16 lock.png.
     */
    public final static String ADMIN_PASSWORD 		    = "images/16/general/lock.png";
    public final static String ADMIN_CUSTOMER_AUTH 		= "images/16/general/help.png";
    public final static String ADMIN_DETAILS 		    = "images/16/general/info.png";
    /**
     * The 48 info.png is also named by NOTIFICATIONS and ADMIN_V2_STATUSPAGE.
     */
    public final static String ADMIN_DETAIL_LARGE	 	= "images/48/general/info.png";
    /**
     * The 16 page.png is reused by BBOX_CLIPBOARD, ADMIN_SUB_TAB_SERVER_LOG, ADMIN_SUB_TAB_TEXT,
     * TOOLBOX_RESULT and TOOLS_ENABLE_TEXT_ECHO. HISTORY_EXPORT uses the separately named
     * pages.png.
     */
    public final static String ADMIN_SSL_CERT_GEN 		= "images/16/general/page.png";
    /**
     * The keystore upload shares the 16 general play.png with BBOX_PLAY, FILE_TRANSFER_JOB_PLAY,
     * AUDIO_PLAY, CONSOLE_GO, CONSOLE_PENDING, ALERT_DETAILS_ACTIONS and SERVER_EVENT_ACTION_TAB.
     */
    public final static String ADMIN_SSL_UPLOAD_KEYSTORE= "images/16/general/play.png";
    public final static String ADMIN_BROWSE 		    = "images/16/computer/disk.png";
    public final static String ADMIN_TECHS 		        = "images/24/people/group.png";
    public final static String ADMIN_ADD_TECH 		    = "images/24/general/add.png";
    public final static String ADMIN_REMOVE_TECH 		= "images/24/general/delete.png";
    public final static String ADMIN_TECH 		        = "images/16/people/user.png";
    public final static String ADMIN_GROUP 		        = "images/16/people/group.png";
    /**
     * There are three distinct download images: this one in the 24 general folder, DOWNLOAD in the
     * 48 general folder, and OVERVIEW_DOWNLOAD in the 16 computer folder.
     */
    public final static String ADMIN_DOWNLOAD_LOG 		= "images/24/general/download.png";
    public final static String ADMIN_REFRESH_LOG 		= "images/24/general/refresh.png";
    /**
     * The 16 filter.png is also named by ADMIN_SUB_TAB_FILTER, ALERTS_FILTER and
     * SERVER_EVENT_FILTER_TAB. ACCESS_FILTER uses a separate filter-green.png.
     */
    public final static String ADMIN_FILTER 		    = "images/16/general/filter.png";
    public final static String ADMIN_FILTER_LARGE	 	= "images/48/general/filter.png";
    public final static String ADMIN_INSTALL_LICENSE 	= "images/16/general/plus.png";
    public final static String ADMIN_UPGRADE_LICENSE 	= "images/16/general/basket_plus.png";
    public final static String ADMIN_UPDATE_LICENSE		= "images/16/general/basket_up.png";
    /**
     * The 16 clock.png is shared with MON_DETAIL_LASTPING. The 48 clock.png on the next line is
     * also used by ALERT_CAT_SCHEDULE, and PRESENT_REGISTER uses clock.png from the 24 folder.
     */
    public final static String ADMIN_GET_TRIAL 		    = "images/16/general/clock.png";
    public final static String ADMIN_GET_TRIAL_LARGE 	= "images/48/general/clock.png";
    public final static String ADMIN_GET_TRIAL_ERROR	= "images/48/general/error.png";
    /**
     * Holds the same 24 clipboard.png path as CLIENT_CLIP.
     */
    public final static String ADMIN_LOGGING 		    = "images/24/general/clipboard.png";
    /**
     * Names spray.png in the 24 folder, a separate file from the spraycan.png that
     * ADMIN_V2_BRANDING uses in the 48 folder.
     */
    public final static String ADMIN_BRANDING 		    = "images/24/general/spray.png";
    public final static String ADMIN_SESSION 		    = "images/24/general/help.png";
    public final static String ADMIN_PASSWORD_DIALOG 	= "images/48/general/padlock.png";
    public final static String ADMIN_RIGHT_ARROW 		= "images/24/general/right.png";
    public final static String ADMIN_LEFT_ARROW 		= "images/24/general/left.png";
    /**
     * Holds the same 48 send_email.png path as INVITATION_CREATE_LARGE.
     */
    public final static String ADMIN_EMAIL_SEND			= "images/48/general/send_email.png";
    		
    //
    // Client Based Icons
    // 
    
    public final static String CLIENT_VIEW 		        = "images/24/computer/screen.png";
    public final static String CLIENT_TOOLS 		    = "images/24/general/cog.png";
    /**
     * The 24 letter.png is also used by FILE_TRANSFER_NAME_LEFT and FILE_TRANSFER_NAME_RIGHT.
     */
    public final static String CLIENT_TEXTUAL 		    = "images/24/general/letter.png";
    /**
     * The 24 refresh.png is shared with FILE_TRANSFER_REFRESH, SERVICE_REFRESH and
     * ADMIN_REFRESH_LOG. The two refresh_off variants that follow are separate files for the off
     * and off-requested states.
     */
    public final static String CLIENT_REFRESH 		    = "images/24/general/refresh.png";
    public final static String CLIENT_REFRESH_OFF 	    = "images/24/general/refresh_off.png";
    public final static String CLIENT_REFRESH_OFF_REQUEST   = "images/24/general/refresh_off_request.png";    		    
    /**
     * CLIENT_OPTIMIZE and CLIENT_TUNING hold the same 24 repair.png, as do CONN_SETTINGS,
     * SG_PROPERTIES and TOOLS_EAST_PANEL.
     */
    public final static String CLIENT_OPTIMIZE 		    = "images/24/general/repair.png";
    public final static String CLIENT_TUNING 		    = "images/24/general/repair.png";
    /**
     * Control uses three separate cursor files for on, off and off-requested, parallel to the
     * three refresh images above.
     */
    public final static String CLIENT_CONTROL_ON 		= "images/24/computer/cursor.png";
    public final static String CLIENT_CONTROL_OFF 		= "images/24/computer/cursor_off.png";
    public final static String CLIENT_CONTROL_OFF_REQUEST = "images/24/computer/cursor_off_request.png";
    
    public final static String CLIENT_TRACKING 		    = "images/24/general/alarm.png";
    public final static String CLIENT_ECHOING 		    = "images/24/general/page.png";
    public final static String CLIENT_ECHOING_OFF 	    = "images/24/general/page_off.png";
    public final static String CLIENT_SEND_CLIP 	    = "images/24/general/clipboard_out.png";
    public final static String CLIENT_GET_CLIP 	        = "images/24/general/clipboard_in.png";
    public final static String CLIENT_CLIP 		        = "images/24/general/clipboard.png";
    /**
     * The zoom images sit in a gt category at 24 here and at 16 for TOOLS_AUTOSCALE. The
     * full-screen images sit in a tg category, at 24 for CLIENT_FULLSCREEN and at 16 for
     * VIEW_FULL_SCREEN, so these two groups live in different folders.
     */
    public final static String CLIENT_AUTOSCALE 	    = "images/24/gt/zoom-best-fit.png";
    public final static String CLIENT_FULLSCREEN 	    = "images/24/tg/view-fullscreen.png";
    /**
     * The 24 chat.png is also named by CLIENT_MODE_REQUEST and CHAT_EAST_PANEL.
     */
    public final static String CLIENT_CHAT 		        = "images/24/general/chat.png";
    
    public final static String CLIENT_DISCONNECT_VNC    = "images/24/general/delete.png";

    /**
     * CLIENT_MODE_RDESKTOP and CLIENT_MODE_VIEW_ONLY hold the same path. CLIENT_MODE_DIAGNOSTICS
     * shares its barchart with DIAG_TAB_STATS, and CLIENT_MODE_TERMINAL shares its console.png
     * with DIAG_TAB_CONSOLE.
     */
    public final static String CLIENT_MODE_RDESKTOP     = "images/24/computer/screen.png";
    public final static String CLIENT_MODE_FTRANSFER	= "images/24/general/file_transfer.png";
    public final static String CLIENT_MODE_DIAGNOSTICS	= "images/24/general/barchart.png";
    public final static String CLIENT_MODE_VNC 	        = "images/24/computer/screen_vnc.png";
    public final static String CLIENT_MODE_REQUEST      = "images/24/general/chat.png";
    public final static String CLIENT_MODE_VIEW_ONLY    = "images/24/computer/screen.png";
    public final static String CLIENT_MODE_TERMINAL     = "images/24/general/console.png";
    
    public final static String VIEW_FULL_SCREEN        	= "images/16/tg/view-fullscreen.png";
    public final static String VIEW_DISABLE_UPDATES    	= "images/16/computer/screen_disable.png";
    
    public final static String VIEW_REMOTE_DESKTOP_MODE = "";
    public final static String VIEW_FILE_TRANSFER_MODE 	= "";
    /**
     * The two panel toggles name application_right.png and application_top.png in the 16 computer
     * folder, and nothing else in this class points at them.
     */
    public final static String VIEW_CHAT_PANEL 	        = "images/16/computer/application_right.png";
    public final static String VIEW_MENU_PANEL 	        = "images/16/computer/application_top.png";
    public final static String VIEW_TERMINATE 	        = "images/16/general/cross.png";
    
    
    // Tools 
    public final static String TOOLS_DISABLE_CONTROL            = "images/16/computer/cursor_disable.png"; 			
    public final static String TOOLS_ENABLE_CONTROL             = "images/16/computer/cursor.png";
    public final static String TOOLS_DISABLE_TEXT_ECHO          = "images/16/general/page_disable.png"; 			
    public final static String TOOLS_ENABLE_TEXT_ECHO           = "images/16/general/page.png";
    /**
     * TOOLS_CONNECTION_OPTIMIZER and TOOLS_CONNECTION_TUNING both use the 16 repair.png, as do
     * OPTIMIZE_DIALOG_OPTIMIZE, TUNING_FILTERING_ADVANCED, TREE_UPDATE_SG and
     * ADMIN_SUB_TAB_CONFIGURE.
     */
    public final static String TOOLS_CONNECTION_OPTIMIZER       = "images/16/general/repair.png"; 			
    /**
     * The 16 cmd.png is also named by MON_DETAIL_PROC. CMD_DIALOG uses the file of the same name
     * in the 48 folder.
     */
    public final static String TOOLS_LAUNCH_COMMAND             = "images/16/computer/cmd.png";
    public final static String TOOLS_SEND_CAD                   = "images/16/computer/cad.png"; 			
    public final static String TOOLS_ELEVATE        			= "images/16/general/lock.png";
    public final static String TOOLS_SAVE_CHAT        	        = "images/16/general/chat_save.png"; 			
    public final static String TOOLS_EXPORT_SCREEN              = "images/16/general/picture.png"; 			
    public final static String TOOLS_AUTOSCALE         	        = "images/16/gt/zoom-best-fit.png"; 	
    public final static String TOOLS_DUPLICATE_CONNECT          = "images/16/general/help.png"; 
    public final static String TOOLS_INSTALL_SG 	            = "images/16/computer/install.png"; 	
    public final static String TOOLS_UNINSTALL_SG               = "images/16/computer/uninstall.png"; 			
    public final static String TOOLS_SHORTCUT                   = "images/16/computer/machine_star.png"; 			
    public final static String TOOLS_CALLINGCARD                = "images/16/general/callingcard.png"; 	
    public final static String TOOLS_CONNECTION_TUNING          = "images/16/general/repair.png";
    /**
     * Holds the same infograb.png path as ADMIN_SUB_TAB_INFOGRAB, and TOOLS_SEND_KEY shares its
     * keyboard.png with KEYB_MAP_KEYS.
     */
    public final static String TOOLS_GET_DEBUG_INFO             = "images/16/general/infograb.png";
    public final static String TOOLS_REBOOT 		            = "images/16/computer/reboot.png";
    public final static String TOOLS_SEND_KEY 		            = "images/16/general/keyboard.png";
    
    // keys
    public final static String KEYB_MAP_KEYS 		= "images/16/general/keyboard.png";
    /**
     * Names the same 16 letter.png as FILE_TRANSFER_FS_RENAME.
     */
    public final static String KEYB_MAP_CHARS 		= "images/16/general/letter.png";
    
    // Clipboard
    public final static String CLIPB_SEND_MITEM    	= "images/16/general/clipboard_out.png";
    public final static String CLIPB_GET_MITEM		= "images/16/general/clipboard_in.png";
    
    // Diagnostics 
    public final static String DIAG_TAB_STATS		= "images/24/general/barchart.png";
    public final static String DIAG_TAB_PROCS		= "images/24/general/table.png";
    public final static String DIAG_TAB_INFO		= "images/24/general/info.png";
    public final static String DIAG_TAB_CONSOLE		= "images/24/general/console.png";
    /**
     * The 24 people user.png is also used by ACCESS_TITLE_CUSTOMER and ACCOUNT_TAB.
     */
    public final static String DIAG_TAB_CUSTOMER	= "images/24/people/user.png";
    public final static String DIAG_TAB_SERVICES	= "images/24/general/table2.png";
    public final static String DIAG_TAB_PORTS	    = "images/24/computer/tcpforward.png";
    public final static String DIAG_TAB_REGISTRY	= "images/24/general/key.png";
    /**
     * The 16 refresh.png is shared with TECHUI_RECONNECT_RECONNECT and TWO_TIER_REREQUEST.
     */
    public final static String DIAG_REFRESH 		= "images/16/general/refresh.png";
    public final static String CMD_DIALOG       	= "images/48/computer/cmd.png";    
    /**
     * Names star.png in the 48 general folder. SHORTCUT, further on, points at a differently
     * placed file.
     */
    public final static String SHORTCUT_DIALOG     	= "images/48/general/star.png";
    
    // Optimize dialog
    public final static String OPTIMIZE_DIALOG_OPTIMIZE 	= "images/16/general/repair.png";
    public final static String OPTIMIZE_DIALOG_DONE 		= "images/16/general/tick.png";
    
    // Reboot dialog
    public final static String REBOOT_DIALOG 				= "images/48/computer/reboot.png";
    
    // File transfers
    public final static String FILE_TRANSFER_REFRESH 	    = "images/24/general/refresh.png";
    public final static String FILE_TRANSFER_STOP 	        = "images/24/general/stop.png";
    /**
     * The 16 blank.png is also used by CONSOLE_CLEAR.
     */
    public final static String FILE_TRANSFER_FILE           = "images/16/general/blank.png";
    /**
     * The 16 computer folder.png is shared with FILE_TRANSFER_FS_NEW, ACCESS_MACHINE_FILE_MODE,
     * MACHINE_GROUP_FOLDER, FILE_CHOOSE and ALERT_FOLDER.
     */
    public final static String FILE_TRANSFER_FOLDER         = "images/16/computer/folder.png";
    public final static String FILE_TRANSFER_REDX           = "images/24/general/delete.png";
    public final static String FILE_TRANSFER_PLAY           = "images/24/general/play.png";
    public final static String FILE_TRANSFER_REMOVE          = "images/24/general/delete.png";
    /**
     * Holds the same bullet_arrow_down.png path as CUSTOMER_TABLE_HEADER_DOWN. MENU_BUTTON uses
     * the separate small_bullet_arrow_down.png.
     */
    public final static String FILE_TRANSFER_ARROW          = "images/16/general/bullet_arrow_down.png";
    
    public final static String FILE_TRANSFER_FS_RENAME      = "images/16/general/letter.png";
    /**
     * The 16 error.png is also named by INVITATION_DELETE, PORT_NOT_CONNECTED and
     * ERROR_DIALOG_SMALL.
     */
    public final static String FILE_TRANSFER_FS_REMOVE      = "images/16/general/error.png";
    public final static String FILE_TRANSFER_FS_NEW         = "images/16/computer/folder.png";
    public final static String FILE_TRANSFER_FS_SYNC        = "images/16/general/down_3.png";
    
    public final static String FILE_TRANSFER_TRANS_LEFT     = "images/24/general/left.png";
    public final static String FILE_TRANSFER_TRANS_RIGHT    = "images/24/general/right.png";
    /**
     * The transfer-all arrows hold exactly the same paths as the single-transfer arrows above
     * them, so the two kinds of button look alike unless their values are changed separately.
     */
    public final static String FILE_TRANSFER_TRANS_LEFTALL  = "images/24/general/left.png";
    public final static String FILE_TRANSFER_TRANS_RIGHTALL = "images/24/general/right.png";
    
    public final static String FILE_TRANSFER_NEW_LEFT       = "images/22/folder-new.png";
    public final static String FILE_TRANSFER_NEW_RIGHT      = "images/22/folder-new.png";
    public final static String FILE_TRANSFER_NAME_LEFT      = "images/24/general/letter.png";
    public final static String FILE_TRANSFER_NAME_RIGHT     = "images/24/general/letter.png";
    
    public final static String FILE_TRANSFER_JOB_DONE       = "images/16/general/tick.png";
    public final static String FILE_TRANSFER_JOB_STOP       = "images/16/general/stop.png";
    public final static String FILE_TRANSFER_JOB_PLAY       = "images/16/general/play.png";
    /**
     * Uses pause.png from the 16 general folder, which differs from the pause.png in the media
     * folder that PAUSE names.
     */
    public final static String FILE_TRANSFER_JOB_PAUSE      = "images/16/general/pause.png";
    /**
     * Three minus images exist as separate files: minus.png here, minus2.png for TREE_COLLAPSE,
     * and minus_3.png for DELETE.
     */
    public final static String FILE_TRANSFER_JOB_UNCHANGED  = "images/16/general/minus.png";
    public final static String FILE_TRANSFER_JOB_WARNING    = "images/16/general/warning.png";
    
    public final static String FILE_TRANSFER_FOLDER_UP      = "images/16/computer/folder_up.png";
    
    // Access Machine Mode Icons
    public final static String ACCESS_MACHINE_INFO_MODE     = "images/16/general/details_blue.png";
    public final static String ACCESS_MACHINE_FILE_MODE     = "images/16/computer/folder.png";
    public final static String ACCESS_MACHINE_NOTES_MODE    = "images/16/general/notes.png";
    

    // Issue Warning
    public final static String WARNING_SMALL                = "images/16/general/warning.png";

    
    public final static String REVERT        				= "images/24/general/left_curl.png";
    public final static String SAVE        					= "images/24/general/disk.png";
    /**
     * CANCEL shares the 24 cross.png with PRESENT_STOP, and DONE holds the same 24 tick.png path
     * as TICK.
     */
    public final static String CANCEL        				= "images/24/general/cross.png";
    public final static String DONE        					= "images/24/general/tick.png";
    
    
    
    public static final String AUDIO_PLAY					= "images/16/general/play.png";

    public static final String TICK							= "images/24/general/tick.png";
    
    /**
     * DELETE and ADD use minus_3.png and plus_3.png. ALERT_ADD and CERT_ADD also name plus_3.png.
     */
    public static final String DELETE						= "images/16/general/minus_3.png";
    public static final String ADD							= "images/16/general/plus_3.png";
    public static final String PRESENT						= "images/24/general/bullhorn.png";
    
    public static final String PRESENT_STOP					= "images/24/general/cross.png";
    public static final String PRESENT_REGISTER				= "images/24/general/clock.png";

    public static final String PORT_REDIRECT_RIGHT			= "images/16/general/go.png";
    
    /**
     * The port connect on and off states name cable_go.png and cable_delete.png. The 16 connected
     * and not-connected states further on reuse internet.png and error.png instead.
     */
    public static final String PORT_CONNECT_ON				= "images/24/computer/cable_go.png";
    public static final String PORT_CONNECT_OFF				= "images/24/computer/cable_delete.png";
    
    public static final String PORT_CONNECTED				= "images/16/general/internet.png";
    public static final String PORT_NOT_CONNECTED			= "images/16/general/error.png";
    
    // Warning
    public static final String NEW_FOLDER_DIALOG			= "images/48/computer/new_folder.png";
    public static final String FTP_DELETE_WARNING			= "images/48/general/warning.png";
    public static final String FTP_OVERWRITE_WARNING		= "images/48/general/warning.png";
    /**
     * This is the only constant that names letter.png in the 48 folder. The other dialogs in this
     * group share the 48 warning.png.
     */
    public static final String FTP_RENAME_DIALOG			= "images/48/general/letter.png";
	public static final String FTP_EXISTS_WARNING			= "images/48/general/warning.png";
    
    // Tunning
    public final static String TUNING_FILTERING_LARGE   	= "images/32/general/go.png";
    public final static String TUNING_FILTERING_SMALL   	= "images/16/general/go.png";
    public final static String TUNING_MORE_INFO   		    = "images/24/general/question.png";
    public final static String TUNING_FILTERING_GENERAL 	= "images/16/computer/monitor_go.png";
    /**
     * Holds the same 16 computer connect.png path as TREE_MONITORING_ON. TUNING_COLOR and
     * TUNING_BLACK_AND_WHITE use the 32 folder.
     */
    public final static String TUNING_FILTERING_SESSION 	= "images/16/computer/connect.png";
    public final static String TUNING_FILTERING_ADVANCED 	= "images/16/general/repair.png";
    public final static String TUNING_COLOR			 		= "images/32/general/color.png";
    public final static String TUNING_BLACK_AND_WHITE 		= "images/32/general/blackandwhite.png";
    
    // User table 
    public final static String USER_TABLE_USER 				= "images/16/people/user.png";
    
	
    // Tree Based Icons
	public final static String TREE_FILTER_CLEAR			= "images/16/general/cross.png";
	public final static String TREE_EXPAND					= "images/16/general/plus.png";
    public final static String TREE_COLLAPSE				= "images/16/general/minus2.png";
    /**
     * The 16 cog.png is also named by ACCESS_ACTION, ALERTS_TARGET, ALERT_CONFIGURE and
     * TECHUI_CONFIGURE.
     */
    public final static String TREE_CONFIGURE_SG 			= "images/16/general/cog.png";
    public final static String TREE_UPDATE_SG 				= "images/16/general/repair.png";
    /**
     * The 16 poweroff.png is shared with LOGOUT, ACCESS_STOP and ACCESS_MULTI_STOP.
     */
    public final static String TREE_REMOVE_SG 				= "images/16/general/poweroff.png";
    /**
     * The 16 internet.png is reused by BBOX_BROWSER, BBOX_UPDATE, ADMIN_RESTRICTION,
     * PORT_CONNECTED, OVERVIEW_URL and MON_DETAIL_WAN. TREE_FORGET on the next line shares its
     * eraser.png with ACCESS_MULTI_FORGET.
     */
    public final static String TREE_DIRECT_URL_SG 			= "images/16/general/internet.png";
    public final static String TREE_FORGET 					= "images/16/general/eraser.png";
    public final static String TREE_MONITORING_ON 			= "images/16/computer/connect.png";
    public final static String TREE_MONITORING_OFF 			= "images/16/computer/disconnect.png";
    
    // Customer table 
    public final static String CUSTOMER_TABLE_HEADER_UP 	= "images/16/general/bullet_arrow_up.png";
    public final static String CUSTOMER_TABLE_HEADER_DOWN 	= "images/16/general/bullet_arrow_down.png";
    
    public final static String SYSINFO_GO				    = "images/24/general/play.png";
    
	// console 
    public final static String CONSOLE_GO				    = "images/16/general/play.png";
    /**
     * CONSOLE_GO and CONSOLE_PENDING hold the same play.png path, so both states show one image
     * unless one of them is changed.
     */
    public final static String CONSOLE_PENDING				= "images/16/general/play.png";
    public final static String CONSOLE_DONE				    = "images/16/general/info.png";
    public final static String CONSOLE_FAIL				    = "images/16/general/cross.png";
    public final static String CONSOLE_CLEAR				= "images/16/general/blank.png";

    // process 
    public final static String PROCESS_KILL				    = "images/24/general/stop.png";
    public final static String PROCESS_KILL_REPEAT			= "images/24/general/stop_repeat.png";
    public final static String PROCESS_KILL_NAME	 		= "images/24/general/stop_name.png";
    public final static String PROCESS_KILLING				= "images/16/general/stop.png";

    // Service 
    public final static String SERVICE_REFRESH				= "images/24/general/refresh.png";
    /**
     * SERVICE_STOP shares the 24 stop.png with PROCESS_KILL and FILE_TRANSFER_STOP.
     */
    public final static String SERVICE_STOP 			    = "images/24/general/stop.png";
    public final static String SERVICE_START		 		= "images/24/general/play.png";
    public final static String SERVICE_REMOVE		 		= "images/24/general/delete.png";
    public final static String SERVICE_SETMODE		 		= "images/24/general/cog.png";
    
	// Process 
    public final static String SERVICE_DELETE_WARNING		= "images/48/general/warning.png";
    /**
     * Holds the same 48 cog.png path as SG_CONFIGURE_DIALOG.
     */
    public final static String SERVICE_MODE_ICON            = "images/48/general/cog.png";
    public final static String PROCESS_KILL_WARNING		    = "images/48/general/warning.png";
    

    // Tech based stuff
    public static final String TECHHELPUI_CLOSE_WARNING 	= "images/48/general/warning.png";
    
    // Dialogs
    public static final String INTERNET_DIALOG 				= "images/48/general/internet.png";
    public static final String QUESTION_DIALOG 				= "images/48/general/question.png";
    public static final String SCREEN_DIALOG 				= "images/48/computer/screen.png";
    /**
     * DOWNLOAD_DIALOG holds the same 48 question.png as QUESTION_DIALOG, not a download image.
     */
    public static final String DOWNLOAD_DIALOG 				= "images/48/general/question.png";
    public static final String QUESTION_DIALOG_SMALL 		= "images/16/general/question.png";
    public static final String INFO_DIALOG_SMALL 			= "images/16/general/info.png";
    public static final String WARNING_DIALOG_SMALL 		= "images/16/general/warning.png";
    public static final String ERROR_DIALOG_SMALL 			= "images/16/general/error.png";
    
    public static final String SG_CONFIGURE_DIALOG 			= "images/48/general/cog.png";
    
    // Close
    public static final String CLOSE_SESSION_CANCEL 		= "images/16/general/cross.png";
    public static final String CLOSE_SESSION_CLOSE 			= "images/16/general/tick.png";
    
    
    // Sub tabs 
    public static final String ADMIN_SUB_TAB_SERVER_OVERVIEW		= "images/16/general/flag_green.png";
    public static final String ADMIN_SUB_TAB_SERVER_CONFIG			= "images/16/computer/screen.png";
    
	public static final String ADMIN_SUB_TAB_LDAP					= "images/16/people/group.png";
    public static final String ADMIN_SUB_TAB_SERVER_LOG				= "images/16/general/page.png";
    /**
     * The 16 padlock.png is also named by ADMIN_SUB_TAB_AUTHENTICATION, ADMIN_SUB_TAB_SECURITY,
     * ACCESS_SERVICE_PADLOCK, ACCESS_MONITORING_LOCKED and TWO_TIER_SECURE.
     */
    public static final String ADMIN_SUB_TAB_SSL					= "images/16/general/padlock.png";
	public static final String ADMIN_SUB_TAB_NOTIFICATION_LOGGING	= "images/16/general/inbox.png";

    public static final String ADMIN_SUB_TAB_TECHNICIANS			= "images/16/people/user.png";
    public static final String ADMIN_SUB_TAB_TECH_GROUPS			= "images/16/people/group.png";

	public static final String ADMIN_SUB_TAB_CONFIGURE				= "images/16/general/repair.png";
	public static final String ADMIN_SUB_TAB_AUTHENTICATION			= "images/16/general/padlock.png";
	
    public static final String ADMIN_SUB_TAB_FILTER					= "images/16/general/filter.png";

    public static final String ADMIN_SUB_TAB_SESSIONS				= "images/16/general/help.png";
    public static final String ADMIN_SUB_TAB_INFO					= "images/16/general/info.png";
    public static final String ADMIN_SUB_TAB_INFOGRAB				= "images/16/general/infograb.png";
    
    public static final String ADMIN_SUB_TAB_TEXT					= "images/16/general/page.png";
    public static final String ADMIN_SUB_TAB_EMAIL					= "images/16/computer/at.png";
    
    public static final String ADMIN_SUB_TAB_SESSION_SUMMARY		= "images/16/general/tick.png";
    
    /**
     * Holds the same 48 people group.png path as ADMIN_V2_GROUPS.
     */
    public static final String ADMIN_TECHNICIANS_LARGE				= "images/48/people/group.png";
    
    // Various to see 
	public static final String ZOOM_IN                 				= "images/12/general/zoom_in.png";
	public static final String ZOOM_OUT                 			= "images/12/general/zoom_out.png";
	
	public static final String RESOLUTION_FIT_ALL                	= "images/24/resolutions/fitall.png";
	public static final String RESOLUTION_FIT_HEIGHT              	= "images/24/resolutions/fitheight.png";
	public static final String RESOLUTION_ONE_2_ONE                	= "images/24/resolutions/onetoone.png";
	
	public static final String ELEVATION_DIALOG						= "images/48/general/padlock.png";
	
	public static final String MENU_BUTTON							= "images/16/general/small_bullet_arrow_down.png";
	
	// Invitations 
	public static final String INVITATION_CREATE					= "images/16/general/mail.png";
	public static final String INVITATION_CREATE_NEW				= "images/16/general/plus.png";
	public static final String INVITATION_CREATE_LARGE				= "images/48/general/send_email.png";
	public static final String INVITATION_DELETE					= "images/16/general/error.png";
	public static final String INVITATION_EDIT						= "images/16/general/pencil.png";
	public static final String INVITATION_SEND						= "images/16/general/send.png";
	public static final String INVITATION_FAST						= "images/16/general/fastarrow.png";
	

	/**
	 * The four flag colours use the 32 folder. ALERTS_SMALL and the ALERT_STATUS_TAB constants
	 * point at flag files in the 16 folder instead.
	 */
	public static final String FLAG_GREY							= "images/32/general/flag_grey.png";
	public static final String FLAG_YELLOW							= "images/32/general/flag_yellow.png";
	public static final String FLAG_GREEN							= "images/32/general/flag_green.png";
	public static final String FLAG_RED								= "images/32/general/flag_red.png";
	
	/**
	 * The 48 person.png is reused by AVATAR_DEFAULT, CUSTOMERS_NOINFO, TECHUI_RECONNECT_PERSON and
	 * ADMIN_V2_TECHNICIANS.
	 */
	public static final String TECH_PROFILE							= "images/48/general/person.png";
	public static final String NOTIFICATIONS						= "images/48/general/info.png";
	public static final String VISUAL_PROPERTIES					= "images/48/general/desktop_layout.png";
	public static final String TOOLS_PROPERTIES						= "images/48/general/repair.png";
	/**
	 * Unlike its neighbours in this group, this one names a file in the 24 folder.
	 */
	public static final String SG_PROPERTIES						= "images/24/general/repair.png";
	/**
	 * The 48 internet.png is shared with INTERNET_DIALOG, INTERNET_48, SESSIONS_NOINFO,
	 * ALERT_CAT_NETWORK and ADMIN_V2_NETWORK_SECTION.
	 */
	public static final String SESSION_PROPERTIES					= "images/48/general/internet.png";
	
	// Overlays 
    public final static String OVERLAY_ADD 		        	= "images/overlays/add_overlay.png";
    public final static String OVERLAY_ERROR 		        = "images/overlays/error_overlay.png";
    public final static String OVERLAY_WARNING 		        = "images/overlays/warning_overlay.png";
    public final static String OVERLAY_REFRESH 		        = "images/overlays/refresh_overlay.png";
    public final static String OVERLAY_OK 		        	= "images/overlays/tick_overlay.png";
    public final static String OVERLAY_PADLOCK_LARGE 		= "images/overlays/padlock_overlay.png";
    public final static String OVERLAY_OKLARGE 		        = "images/overlays/tick_overlay_large.png";
    public final static String OVERLAY_FLAG                 = "images/overlays/yellow_flag.png";
    
    public final static String MACHINE_GROUP_FOLDER         = "images/16/computer/folder.png";
    public final static String MACHINE                      = "images/16/computer/screen.png";
    
    /**
     * The example images and the pointer and halo images below sit outside the numbered folders,
     * the pointer and halo files directly under images.
     */
    public final static String EXAMPLE_IMG                  = "images/examples/img.png";
    public final static String EXAMPLE_UI                   = "images/examples/ui.png";
    public final static String EXAMPLE_TEXT                 = "images/examples/text.png";
    public final static String EXAMPLE_ANIM                 = "images/examples/animball.png";
    
    public final static String POINTER_LARGE                = "images/pointer_large.png";
    public final static String POINTER_SMALL                = "images/pointer_small.png";
    public final static String HALO                         = "images/halo.png";

    public final static String TECHUI_RECONNECT_DIALOG      = "images/48/general/refresh.png";
    public final static String TECHUI_RECONNECT_TERMINATE   = "images/16/general/cross.png";
    public final static String TECHUI_RECONNECT_RECONNECT   = "images/16/general/refresh.png";
    public final static String TECHUI_RECONNECT_PERSON 	    = "images/48/general/person.png";
    public final static String TECHUI_RECONNECT_SLEEP 	    = "images/48/general/pause.png";
    public final static String TECHUI_RECONNECT_REMOTE 	    = "images/48/computer/screen.png";

    public final static String REMOTE_SUPPORT_SMALL         = "images/16/people/user.png";
    public final static String REMOTE_ACCESS_SMALL          = "images/16/computer/screen.png";
    public final static String PRESENT_SMALL                = "images/16/general/bullhorn.png";
    public final static String SESSIONS_SMALL               = "images/16/general/key.png";
    public final static String ALERTS_SMALL                  = "images/16/general/flag_yellow.png";
    		
    /**
     * Holds the same 12 small_down_arrow.png path as ACCESS_MINIMIZE_DETAILS.
     */
    public final static String LOGOUT_ARROW               	= "images/12/general/small_down_arrow.png";
    public final static String LOGOUT               	 	= "images/16/general/poweroff.png";
    /**
     * TOOLBOX_EAST_PANEL names toolbox.png in the 24 folder, TOOLBOX names it in the 16 folder,
     * and TOOLBOX_PROPERTIES names it in the 48 folder, so these are three different files.
     */
    public final static String TOOLBOX_EAST_PANEL           = "images/24/general/toolbox.png";   
    public final static String TOOLS_EAST_PANEL           	= "images/24/general/repair.png";   
    public final static String CHAT_EAST_PANEL           	= "images/24/general/chat.png";   
    
    public final static String TOOLS_EAST_PANEL_ON          = "images/16/bulbs/green.png";   
    
    /**
     * Holds the same 16 flag_blue.png path as ALERT_STATUS_TAB_BLUE.
     */
    public final static String CHAT_PANEL_NOTIFY			= "images/16/general/flag_blue.png";
    
    /**
     * The failure scale runs over five bulb colours, grey, green, yellow, orange and red, and the
     * connection scale below uses four of them. The same word lands on different colours in the
     * two scales: FAILURES_OK is yellow but CONNECTION_OK is orange, and FAILURES_GOOD is green
     * but CONNECTION_GOOD is yellow.
     */
    public final static String FAILURES_AND_CONNECTION_UNKNOWN 		= "images/32/bulbs/bulb-grey.png"; 
    public final static String FAILURES_GOOD                		= "images/32/bulbs/bulb-green.png"; 
    public final static String FAILURES_OK                  		= "images/32/bulbs/bulb-yellow.png"; 
    public final static String FAILURES_HMM            				= "images/32/bulbs/bulb-orange.png";
    public final static String FAILURES_BAD                  		= "images/32/bulbs/bulb-red.png";

    /**
     * Each connection level reuses a bulb file from the failure scale: CONNECTION_EXCELLENT
     * matches FAILURES_GOOD, CONNECTION_GOOD matches FAILURES_OK, CONNECTION_OK matches
     * FAILURES_HMM, and CONNECTION_BAD matches FAILURES_BAD.
     */
    public final static String CONNECTION_EXCELLENT         		= "images/32/bulbs/bulb-green.png";
    public final static String CONNECTION_GOOD                		= "images/32/bulbs/bulb-yellow.png";
    public final static String CONNECTION_OK                  		= "images/32/bulbs/bulb-orange.png";
    public final static String CONNECTION_BAD                  		= "images/32/bulbs/bulb-red.png";

    public final static String STAR_RATING                  		= "images/16/general/star.png";

    public final static String BLUE_STAR_RATING               		= "images/16/general/bluestar.png";
    
    public final static String DUPLICATE_SESSION_DIALOG 			= "images/48/general/person_plus.png";

    public final static String OVERVIEW_MOBILE						= "images/24/general/mobile2.png";
    public final static String OVERVIEW_PRESENTATIONS				= "images/24/general/bullhorn.png";
    public final static String OVERVIEW_SUPPORT						= "images/24/people/group.png";
    public final static String OVERVIEW_ACCESS						= "images/24/computer/screen.png";
    /**
     * OVERVIEW_LINK is the one constant in this group from the 12 folder.
     */
    public final static String OVERVIEW_LINK						= "images/12/general/link.png";
    public final static String OVERVIEW_INVITE						= "images/16/general/envelope_open.png";
    public final static String OVERVIEW_URL    						= "images/16/general/internet.png";
    public final static String OVERVIEW_DOWNLOAD    				= "images/16/computer/download.png";
    public final static String OVERVIEW_DOCS    					= "images/16/general/book.png";
    
    public final static String AVATAR_DEFAULT  						= "images/48/general/person.png";
        
    public final static String INTERNET_48  						= "images/48/general/internet.png";
    
    /**
     * The four tray images differ only in their colour and in the numbers in their file names.
     * BBOX_TECH holds the same path as the blue small one.
     */
    public final static String SYSTEMTRAY_BLUE_SMALL  				= "images/logos/logo/systemtray/SH_Tray_16_Blue.png";
    public final static String SYSTEMTRAY_RED_SMALL  				= "images/logos/logo/systemtray/SH_Tray_16_Red.png";
    public final static String SYSTEMTRAY_BLUE_LARGE  				= "images/logos/logo/systemtray/SH_Tray_36_Blue.png";
    public final static String SYSTEMTRAY_RED_LARGE  				= "images/logos/logo/systemtray/SH_Tray_36_Red.png";

    public final static String SH_LOGO_LARGE  						= "images/logos/combined/SH_Combined.png";

    /**
     * Holds the same 48 key.png path as ADMIN_V2_LOGIN_SECURITY. The 16 key.png below is also
     * named by SESSIONS_SMALL.
     */
    public final static String REGISTRY_NEY_KEY_LARGE  				= "images/48/general/key.png";
    
    public final static String REGISTRY_KEY_FOLDER  				= "images/16/general/key_folder.png";
    public final static String REGISTRY_KEY  						= "images/16/general/key.png";
            
    
    public final static String VNC_PASSWORD_DIALOG  				= "images/48/computer/screen_locked.png";
    public final static String VNC_CONNECT_DIALOG  					= "images/48/computer/screen.png";
    public final static String TOOL_CONFIGURE  						= "images/24/general/cog.png";
    
    /**
     * These two files sit in their own category under the 48 folder, separate from the 16 general
     * callingcard.png that TOOLS_CALLINGCARD names.
     */
    public final static String CALLING_CARD							= "images/48/simplehelp/callingcard.png";
    public final static String SHORTCUT  							= "images/48/simplehelp/shortcut.png";
    public final static String UPDATE_UI_OK  						= "images/16/general/tick.png";
    /**
     * The yellow refresh blob is also named by ACCESS_MULTI_AUTO_UPDATE and BLOB_YELLOW_REFRESH.
     */
    public final static String UPDATE_UI_UPDATING  					= "images/blobs/yellow_3_refresh.png";

    public final static String MACHINE_UPDATE 						= "images/24/general/update.png";

    public final static String FILE_CHOOSE  						= "images/16/computer/folder.png";
    
    public final static String SHOW_ALL_SCREENS  					= "images/24/computer/multidisplay.png";
    public final static String SCREEN_CONTROLS  					= "images/24/computer/screencontrols.png";

    public final static String ADMIN_SUB_TAB_SECURITY     		    = "images/16/general/padlock.png";

    /**
     * The operating-system images sit in an os category under the 24 folder. The file on this line
     * is also used by CAD and by one of the alert overlays.
     */
    public final static String WINDOWS8                   		    = "images/24/os/win8_24.png";
    public final static String WINDOWS7                   		    = "images/24/os/win7_24.png";
    public final static String WINDOWSVISTA                   		= "images/24/os/vista_24.png";
    public final static String WINDOWSXP                   		    = "images/24/os/winxp_24.png";
    public final static String MACOS                   		        = "images/24/os/mac_24.png";
    public final static String LINUX                   		        = "images/24/os/linux_24.png";
    /**
     * Unlike the rest of this group, the fallback for an unrecognised system points at the generic
     * 24 computer screen.png, not at a file in the os category.
     */
    public final static String UNKNOWN_OS         		            = "images/24/computer/screen.png";
    
    public final static String TECHUI_CONFIGURE                     = "images/16/general/cog.png";
    
    /**
     * The playback controls use a media category under the 16 folder, so PLAY and PAUSE differ
     * from the general play.png and pause.png.
     */
    public final static String PLAY                                 = "images/16/media/play.png";
    public final static String PAUSE                                = "images/16/media/pause.png";
    public final static String VIDEO_REWIND                         = "images/16/media/rewind.png";

    // Available support calls

    public final static String CUSTOMERS_NOINFO                     = "images/48/general/person.png";
    public final static String SESSIONS_NOINFO                      = "images/48/general/internet.png"; 

    // History

    public static final String HISTORY_CALENDAR    					= "images/32/general/calendar.png";
    public static final String HISTORY_SEARCH     					= "images/32/general/search.png";
    			
	public static final String HISTORY_GROUP						= "images/glyph/glyph_rightarrow.png";

	// Time slider
	   
	public static final String TIMESLIDER_TRACK						= "images/timeslider/slider_track.png";
	public static final String TIMESLIDER_TRACK_BLUE				= "images/timeslider/slider_track_blue.png";
	public static final String TIMESLIDER_LEFT						= "images/timeslider/slider_left.png";
	public static final String TIMESLIDER_RIGHT						= "images/timeslider/slider_right.png";
	public static final String TIMESLIDER_BALL						= "images/timeslider/slider_ball.png";
	
	// Access
	public static final String ACCESS_GROUP  						= "images/16/computer/chart_organisation.png";
	public static final String ACCESS_SEARCH  						= "images/16/general/magnifyingglass.png";
	public static final String ACCESS_FAVOURITE  					= "images/16/general/star.png";
	public static final String ACCESS_STOP  						= "images/16/general/poweroff.png";
	/**
	 * Holds the same red upgrade blob path as ACCESS_MULTI_UPDATE and BLOB_RED_UPGRADE.
	 */
	public static final String ACCESS_UPGRADE  						= "images/blobs/red_3_upgrade.png";
	
	public static final String ACCESS_IN_USE_USER     				= "images/16/people/loggedin.png";
	public static final String ACCESS_NOT_IN_USE      				= "images/16/people/notloggedin.png";
	
	/**
	 * The monitoring detail rows use the 16 folder. MON_DETAIL_DISK shares diskarray.png with
	 * ALERTS_SERVER_EVENTS.
	 */
	public static final String MON_DETAIL_LASTPING            		= "images/16/general/clock.png";
	public static final String MON_DETAIL_DISK                		= "images/16/computer/diskarray.png";
	public static final String MON_DETAIL_PROC                		= "images/16/computer/cmd.png";
	public static final String MON_DETAIL_WIFI                		= "images/16/computer/wifi.png";
	public static final String MON_DETAIL_WIFI_SPEED          		= "images/16/computer/wifi_speed.png";
	public static final String MON_DETAIL_WIFI_SIGNAL         		= "images/16/computer/wifi_signal.png";
	public static final String MON_DETAIL_WAN                 		= "images/16/general/internet.png";
	public static final String MON_DETAIL_LAN                 		= "images/16/computer/server_connect.png";
	
	public static final String ACCESS_DETAILS_TECHNICIAN  			= "images/16/people/user.png";
	public static final String ACCESS_DETAILS_MOBILE      			= "images/16/computer/tablet.png";
	
	public static final String ACCESS_COMPUTER_SCREEN     			= "images/128/computer/screen.png";
	
	public static final String ACCESS_GRID                          = "images/16/general/grid.png";
	public static final String ACCESS_DETAILS           			= "images/16/general/details.png";
	public static final String ACCESS_TABLE             			= "images/16/general/table.png";
	public static final String ACCESS_ACTION             			= "images/16/general/cog.png";
	public static final String ACCESS_FILTER             			= "images/16/general/filter-green.png";
	
	public static final String ALERT_LARGE_FLAG             		= "images/128/general/flag.png"; 

	public static final String SCREEN_GLYPH             			= "images/12/general/screen_glyph.png";

	public static final String ACCESS_AVAILABLE                     = "images/16/general/world.png";
	public static final String ACCESS_CONNECTED                     = "images/16/general/help.png";
	
	/**
	 * ACCESS_OFFLINE, ACCESS_ONLINE and ADMIN_BLOCKED on the next two lines hold identical text,
	 * so a change to one of them does not carry over to the others.
	 */
	public static final String ACCESS_OFFLINE                     	= "images/16/computer/screen.png";
	public static final String ACCESS_ONLINE                     	= "images/16/computer/screen.png";
	public static final String ADMIN_BLOCKED                        = "images/16/computer/screen.png";
	
	public static final String ACCESS_REMOVE_FILTER                 = "images/16/general/cross.png";
	public static final String ACCESS_REMOVE_FILTER_WHITE           = "images/16/general/cross_white.png";

	
	public static final String GLYPH_CONNECT                 		= "images/glyph/glyph_connect.png";
	/**
	 * GLYPH_CONNECT_ADVANCED holds the same glyph_downarrow.png path as ACCESS_NOTES_EXPANDED.
	 */
	public static final String GLYPH_CONNECT_ADVANCED         		= "images/glyph/glyph_downarrow.png";

	public static final String GLYPH_UPGRADE                 		= "images/glyph/glyph_upgrade.png"; 
	public static final String GLYPH_RESTART                 		= "images/glyph/glyph_restart.png"; 
	
	public static final String ACCESS_REMOVE_OFFLINE                = "images/16/general/cross.png";
	public static final String ACCESS_REMOVE_SESSION                = "images/16/general/cross.png";
	
	public static final String ACCESS_MINIMIZE_DETAILS              = "images/12/general/small_down_arrow.png";
	public static final String ACCESS_MAXIMIZE_DETAILS              = "images/12/general/small_up_arrow.png";
	
	/**
	 * ACCESS_BLOCK uses block.png from the 16 folder, and ALERT_OVERLAY_BLOCK uses the file of the
	 * same name in the 24 folder.
	 */
	public static final String ACCESS_BLOCK                         = "images/16/general/block.png";
	public static final String ACCESS_MULTI_STOP                    = "images/16/general/poweroff.png";
	public static final String ACCESS_MULTI_AUTO_UPDATE             = "images/blobs/yellow_3_refresh.png";
	public static final String ACCESS_MULTI_UPDATE                  = "images/blobs/red_3_upgrade.png";
	public static final String ACCESS_MULTI_FORGET                  = "images/16/general/eraser.png";
	/**
	 * Holds the same 16 barchart.png path as ALERTS_MONITORING.
	 */
	public static final String ACCESS_MULTI_MONITOR                 = "images/16/general/barchart.png";

	public static final String ACCESS_CONFIGURE                     = "images/16/general/spanner.png";
	public static final String ACCESS_MIGRATE                       = "images/16/general/migrate.png"; 
	
	public static final String ACCESS_SERVICE_PADLOCK               = "images/16/general/padlock.png";
	public static final String ACCESS_SERVICE_OK                    = "images/16/general/tick.png";
	public static final String ACCESS_SERVICE_ERROR                 = "images/16/general/warning.png";

	public static final String MACHINE_DETAILS_PEN 					= "images/16/general/warning.png";
	

	public static final String ACCESS_NOTES_CONTRACTED               = "images/glyph/glyph_rightarrow.png";
	public static final String ACCESS_NOTES_EXPANDED                 = "images/glyph/glyph_downarrow.png";
	
	public static final String ACCESS_TITLE_CUSTOMER                 = "images/24/people/user.png";
	public static final String ACCESS_TITLE_DEMO                     = "images/24/general/bullhorn.png";

	public static final String ACCESS_MONITORING_LOCKED              = "images/16/general/padlock.png";
	
	public static final String ALERT_NAME_BAD                       = "images/24/general/alerts.png";
	/**
	 * ALERT_NAME_OK names alertsdownblue.png in the 24 folder, and ALERT_STATUS_TAB_OK names the
	 * file of the same name in the 16 folder.
	 */
	public static final String ALERT_NAME_OK                        = "images/24/general/alertsdownblue.png";
	
	public static final String ALERT_EDIT                           = "images/16/general/pencil.png";
	public static final String ALERT_ADD                            = "images/16/general/plus_3.png";
	public static final String ALERT_FLIP                           = "images/16/computer/and.png"; 
	public static final String ALERT_DELETE                         = "images/16/general/trash.png";
	public static final String ALERT_FOLDER                         = "images/16/computer/folder.png";
	public static final String ALERT_CONF_TAB                       = "images/16/general/spanner.png";
	public static final String ALERT_MACHINES_TAB                   = "images/16/computer/screen.png";
	public static final String ALERT_STATUS_TAB_OK                  = "images/16/general/alertsdownblue.png";
	public static final String ALERT_STATUS_TAB_BLUE                = "images/16/general/flag_blue.png";
	public static final String ALERT_STATUS_TAB_BAD                 = "images/16/general/flag_yellow.png";
	public static final String ALERT_STATUS_TAB_BADRED              = "images/16/general/flag_red.png";
	public static final String ALERT_STATUS_TAB_SH                  = "images/16/general/flag_silhouette.png";
	
	/**
	 * The three action images are fastarrow.png with blue and yellow variants, each a separate
	 * file.
	 */
	public static final String ALERT_ACTIONS                        = "images/16/general/fastarrow.png";
    public static final String ALERT_ACTIONS_TRIGGER               	= "images/16/general/fastarrow_yellow.png";
	public static final String ALERT_ACTIONS_RESET                  = "images/16/general/fastarrow_blue.png";

	public static final String ALERT_TRIGGERED_MACHINES             = "images/16/computer/screen.png";

	public static final String ALERT_CAT_RESOURCES                  = "images/48/computer/screen.png";
	public static final String ALERT_CAT_PROCESSES                  = "images/48/general/desktop_layout.png";
	public static final String ALERT_CAT_NETWORK                    = "images/48/general/internet.png";
	/**
	 * ALERT_CAT_FILE and ALERT_CAT_DISK hold the same 48 database.png path, as do
	 * ALERT_OVERLAY_DISK and ADMIN_V2_LOGGING.
	 */
	public static final String ALERT_CAT_FILE                       = "images/48/general/database.png";
	public static final String ALERT_CAT_DISK                       = "images/48/general/database.png";
	public static final String ALERT_CAT_SCHEDULE                   = "images/48/general/clock.png";
	public static final String ALERT_CAT_VIRUS                      = "images/48/general/antivirus.png";
	
	
	/**
	 * Most overlays here name 24 files, but ALERT_OVERLAY_DISK and ALERT_OVERLAY_HOURGLASS name 48
	 * files.
	 */
	public static final String ALERT_OVERLAY_SERVER                 = "images/24/computer/server.png";
	public static final String ALERT_OVERLAY_CPU                    = "images/24/computer/cpu.png";
    public static final String ALERT_OVERLAY_CARD                   = "images/24/computer/card.png";
    public static final String ALERT_OVERLAY_MEMORY                 = "images/24/computer/memory.png";
    public static final String ALERT_OVERLAY_DISK                   = "images/48/general/database.png";
	public static final String ALERT_OVERLAY_PLAY                   = "images/24/general/play.png";
	public static final String ALERT_OVERLAY_HUB                    = "images/24/computer/hub.png";
	public static final String ALERT_OVERLAY_ROUTER                 = "images/24/computer/router.png";
	public static final String ALERT_OVERLAY_TICK                   = "images/24/general/tick.png";
	public static final String ALERT_OVERLAY_CLOCK                  = "images/24/general/history.png";
	public static final String ALERT_OVERLAY_MEASURE                = "images/24/general/measure.png";
	public static final String ALERT_OVERLAY_BLOCK                  = "images/24/general/block.png";
	public static final String ALERT_OVERLAY_HEART                  = "images/24/general/heart.png";
	public static final String ALERT_OVERLAY_WINDOWS                = "images/24/os/win8_24.png";
	public static final String ALERT_OVERLAY_HOURGLASS              = "images/48/general/hourglass.png";

    /**
     * The blob images sit in images/blobs with no numbered folder, and BLOB_WARNING below sits in
     * the 16 general folder instead.
     */
    public static final String BLOB_GREEN_WIFI                      = "images/blobs/wifi_green.png";
	public static final String BLOB_RED_WIFI                        = "images/blobs/wifi_red.png";

	public static final String BLOB_GREEN                           = "images/blobs/green_3.png";
	public static final String BLOB_BLUE                            = "images/blobs/blue_3.png";
	public static final String BLOB_YELLOW                          = "images/blobs/yellow_3.png";
	public static final String BLOB_YELLOW_REFRESH                  = "images/blobs/yellow_3_refresh.png";
	public static final String BLOB_RED                             = "images/blobs/red_3.png";
	public static final String BLOB_RED_UPGRADE                     = "images/blobs/red_3_upgrade.png";

	public static final String BLOB_WARNING                         = "images/16/general/warning_faded.png";

    public static final String CAD                                  = "images/24/os/win8_24.png";

    /**
     * RECORD names the 16 media record.png, a separate file from the record_blob.png in the
     * general folder that RECORD_TINY names.
     */
    public static final String RECORD                               = "images/16/media/record.png";
    
    public static final String MIGRATE_DIALOG                       = "images/48/computer/migrate.png";
    public static final String TRASH_DIALOG                         = "images/48/general/trash.png";
	
    /**
     * Names left_arrow.png, a separate file from the left.png arrows used elsewhere. The other
     * ADMIN_V2 entries name 48 files.
     */
    public static final String ADMIN_V2_BACK                        = "images/16/general/left_arrow.png";
    public static final String ADMIN_V2_LOGIN_SECURITY              = "images/48/general/key.png";
    public static final String ADMIN_V2_GROUPS                      = "images/48/people/group.png";
    public static final String ADMIN_V2_TECHNICIANS                 = "images/48/general/person.png";
    public static final String ADMIN_V2_SERVER_LOG                  = "images/48/general/notepad.png";
    public static final String ADMIN_V2_ADVANCED_RA                 = "images/48/general/shield.png";
    public static final String ADMIN_V2_EMAIL                       = "images/48/general/email.png";
    public static final String ADMIN_V2_BRANDING                    = "images/48/general/spraycan.png";
    public static final String ADMIN_V2_SESSION_FEATURES            = "images/48/general/support.png";
    public static final String ADMIN_V2_NETWORK_SECTION             = "images/48/general/internet.png";
    public static final String ADMIN_V2_SERVER_FEATURES             = "images/48/general/switch.png";
    public static final String ADMIN_V2_LOGGING                     = "images/48/general/database.png";
    public static final String ADMIN_V2_CUSTOMER_DETAILS            = "images/48/general/form.png";
    public static final String ADMIN_V2_STATUS                      = "images/48/general/heart-status.png";
    public static final String ADMIN_V2_END_OF_SESSION              = "images/48/general/off.png";
    public static final String ADMIN_V2_STATUSPAGE                  = "images/48/general/info.png";
    public static final String ADMIN_V2_LICENSE                     = null;
    public static final String ADMIN_V2_PASSWORD                    = "images/48/general/lock.png";

    /**
     * The upsell images each name a 48 file. UPSELL_ACCESS and UPSELL_PRESENT share their paths
     * with SCREEN_DIALOG and the 48 bullhorn.
     */
    public static final String UPSELL_SESSION                   	= "images/48/general/support.png"; 
    public static final String UPSELL_ACCESS                   		= "images/48/computer/screen.png";
    public static final String UPSELL_PRESENT                   	= "images/48/general/bullhorn.png";
    public static final String UPSELL_ALERT                   		= "images/48/general/alerts.png";
    public static final String UPSELL_TOOLBOX                   	= "images/48/general/box.png";

    public static final String TOOLBOX_EDIT                   		= "images/16/general/cog2.png";
    public static final String TOOLBOX                   			= "images/16/general/toolbox.png";
    /**
     * TOOLBOX_PLAIN holds the same path as TOOLBOX_TAB. TOOLBOX_IMPORTED names the separate
     * toolbox-import.png.
     */
    public static final String TOOLBOX_PLAIN                   		= "images/24/general/toolbox-plain.png";
    public static final String TOOLBOX_IMPORTED                   	= "images/24/general/toolbox-import.png";
    public static final String TOOLBOX_PROPERTIES                  	= "images/48/general/toolbox.png";
    public static final String TOOLBOX_RESULT               		= "images/16/general/page.png";
    
    public static final String ALERT_NEW_TRIGGER  					= "images/12/general/plus.png";
    public static final String RECORD_TINY      					= "images/16/general/record_blob.png";

    public static final String ACCESS_DETAILS_RDP      				= "images/16/computer/screen.png";

    public static final String ALERTS_GLYPH      					= "images/12/general/flag_glyph.png";
    public static final String ALERTS_DIALOG						= "images/48/general/alerts.png";

    /**
     * The expand and expand-up images are two files used for the two directions of one section
     * control.
     */
    public static final String ACCESS_EXPAND_SECTION				= "images/16/general/expand.png";
    public static final String ACCESS_EXPAND_SECTION_UP				= "images/16/general/expand-up.png";

    public static final String TOOL_DONE_OK							= "images/16/general/tick.png";
    public static final String TOOL_DONE_ERROR						= "images/16/general/warning.png";

    public static final String ALERTS_SERVER_EVENTS                 = "images/16/computer/diskarray.png";
    public static final String ALERTS_MONITORING                 	= "images/16/general/barchart.png";
    public static final String ALERTS_FILTER                 		= "images/16/general/filter.png";
    public static final String ALERTS_TARGET                 		= "images/16/general/cog.png";
    public static final String ALERT_DETAILS_ACTIONS         		= "images/16/general/play.png";

    public static final String SERVER_EVENT_ACTION_TAB				= "images/16/general/play.png";
    public static final String SERVER_EVENT_FILTER_TAB				= "images/16/general/filter.png";

    public static final String ALERT_CONFIGURE						= "images/16/general/cog.png";
    public static final String TREE_FAVOURITE						= "images/16/general/star.png";

    /**
     * Holds the same 48 refresh.png path as TECHUI_RECONNECT_DIALOG.
     */
    public static final String REFRESH_DIALOG						= "images/48/general/refresh.png";

    public static final String HISTORY_EXPORT						= "images/16/general/pages.png";

    public static final String SAVED								= "images/16/general/tick.png";

    public static final String TOOLBOX_TAB							= "images/24/general/toolbox-plain.png";
    public static final String ACCOUNT_TAB							= "images/24/people/user.png";

	/**
	 * UP_TO_DATE and CERTIFICATE_OK both name the 48 tick.png, and CHECK_VERSION_ERROR shares the
	 * 48 error.png with the BBOX error images.
	 */
	public static final String UP_TO_DATE                       	= "images/48/general/tick.png";
	public static final String DOWNLOAD                       		= "images/48/general/download.png";
	public static final String CHECK_VERSION_ERROR                  = "images/48/general/error.png";
	
	public static final String CERTIFICATE_OK                       = "images/48/general/tick.png";

	public static final String NOTIFICATION_UNREAD					= "images/12/general/blueblob.png";

	public static final String TOOLBOX_ITEM							= "images/16/general/spanner.png";

	public static final String TOOLBOX_RESOURCE_FILE				= "images/16/computer/file.png";
	public static final String TOOLBOX_RESOURCE_DELETE				= "images/16/general/cross.png";

    /**
     * These two use question.png and warning_faded.png. The faded warning file is also named by
     * BLOB_WARNING.
     */
    public final static String ACCESS_PROBLEM_MORE_INFO        	    = "images/16/general/question.png";
    public final static String ACCESS_PROBLEM_WARNING        	    = "images/16/general/warning_faded.png";

    
    /**
     * CERT_SEARCH holds the same magnifyingglass.png path as ACCESS_SEARCH, and CERT_ADD shares
     * plus_3.png with ADD and ALERT_ADD.
     */
    public final static String CERT_SEARCH  					    = "images/16/general/magnifyingglass.png";
    public final static String CERT_ADD 						    = "images/16/general/plus_3.png";

    /**
     * Holds the same padlock.png path as the padlock sub-tabs. TWO_TIER_SWITCH reuses the 16
     * people user.png that TECHNICIAN and ADMIN_TECH also name.
     */
    public static final String TWO_TIER_SECURE                      = "images/16/general/padlock.png";
    public static final String TWO_TIER_REREQUEST                   = "images/16/general/refresh.png";
    public static final String TWO_TIER_SWITCH                      = "images/16/people/user.png";

}
