package utils.swing.seaglass;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.text.DefaultEditorKit;

/**
 * Gives text components the macOS editing keys: the Command key for copy, cut, paste and select
 * all, and Command/Option with the arrows for line and word moves.
 */
public class MacKeybindings {

	private static final String[] TEXT_KEYS = { "TextField.focusInputMap", "PasswordField.focusInputMap",
			"TextArea.focusInputMap", "TextPane.focusInputMap", "EditorPane.focusInputMap",
			"FormattedTextField.focusInputMap" };

	public static void installKeybindings(UIDefaults defaults) {
		int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		for (String key : TEXT_KEYS) {
			Object value = defaults.get(key);
			if (!(value instanceof InputMap))
				continue;
			InputMap map = (InputMap) value;
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menu), DefaultEditorKit.copyAction);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, menu), DefaultEditorKit.cutAction);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menu), DefaultEditorKit.pasteAction);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, menu), DefaultEditorKit.selectAllAction);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, menu), DefaultEditorKit.beginLineAction);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, menu), DefaultEditorKit.endLineAction);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), DefaultEditorKit.previousWordAction);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), DefaultEditorKit.nextWordAction);
		}
	}
}
