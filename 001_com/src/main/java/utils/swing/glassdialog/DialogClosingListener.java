/*
 * Callback with one no-argument method, for code that must react when a dialog is closing.
 */
package utils.swing.glassdialog;

public interface DialogClosingListener
{
	public void dialogClosing();
}
