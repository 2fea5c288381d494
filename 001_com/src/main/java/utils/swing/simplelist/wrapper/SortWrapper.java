package utils.swing.simplelist.wrapper;

import java.util.Comparator;

/**
 * Orderings for the lists' elements.
 */
public class SortWrapper {

	/** Orders by the elements' text, ignoring case. */
	public static final Comparator<Object> LEXICAL_COMPARATOR_IGNORE_CASE = new Comparator<Object>() {
		public int compare(Object a, Object b) {
			return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
		}
	};
}
