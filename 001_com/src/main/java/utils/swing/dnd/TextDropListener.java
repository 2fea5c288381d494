/*
 * Callback that receives dropped text as a single string.
 */
package utils.swing.dnd;

public interface TextDropListener {
	public void textDropped(String text);
}
