package utils.swing.simplelist.wrapper.filter;

import utils.swing.simplelist.EventList;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;

/**
 * A live filtered view of a list: it holds, in order, the source's elements that isIncluded
 * accepts, and is rebuilt whenever the source changes or the filter text is set. By default an
 * element is included when its text (toString) contains the filter text; an empty filter includes
 * everything.
 */
public class FilterWrapper<T> extends SimpleList<T> {

	private final EventList<T> source;
	private String filterText = "";
	private boolean caseSensitive = true;

	public FilterWrapper(EventList<T> source) {
		this.source = source;
		source.addListListener(new ListListener() {
			public void listAltered(ListEvent event) {
				filter();
			}
		});
		filter();
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText == null ? "" : filterText;
		filter();
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
		filter();
	}

	/** Takes the source's included elements again. */
	public void filter() {
		Object[] all = source.toArray();
		startBatch();
		try {
			clear();
			for (Object o : all) {
				if (isIncluded(o)) {
					@SuppressWarnings("unchecked")
					T t = (T) o;
					add(t);
				}
			}
		} finally {
			endBatch();
		}
	}

	protected boolean isIncluded(Object object) {
		if (filterText.length() == 0)
			return true;
		String text = String.valueOf(object);
		return caseSensitive ? text.contains(filterText) : text.toLowerCase().contains(filterText.toLowerCase());
	}
}
