package com.elsanor.waver.ui.swing;

/**
 * Icons of the verifier's labels and table; IconLoader finds each as
 * icons/&lt;lower-case name&gt;.png beside this class.
 */
public enum IconId {
    IC_CERTIFICATE_NONE,
    IC_CERTIFICATE_PROGRESS,
    IC_CERTIFICATE_ERROR,
    IC_CERTIFICATE_FAILED,
    IC_CERTIFICATE_VERIFIED,
    IC_FILES_NONE,
    IC_FILES_SELECTED,
    IC_SUMMARY_PROGRESS,
    IC_SUMMARY_VERIFIED,
    IC_SUMMARY_FAILED,
    IC_VIDEO_PROGRESS,
    IC_VIDEO_ERROR,
    IC_VIDEO_FAILED,
    IC_VIDEO_VERIFIED
}
