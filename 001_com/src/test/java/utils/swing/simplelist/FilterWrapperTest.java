package utils.swing.simplelist;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class FilterWrapperTest {

	@Test
	public void filtersTheListByTextAndFollowsItsChanges() {
		SimpleList<String> source = new SimpleList<>();
		source.addAll(Arrays.asList("Alice", "bob", "Malik", "Bobby"));
		FilterWrapper<String> filtered = new FilterWrapper<>(source);
		filtered.setCaseSensitive(false);
		filtered.setFilterText("BOB");
		assertEquals("[bob, Bobby]", filtered.toString());

		final List<String> events = new ArrayList<>();
		filtered.addListListener(new ListListener() {
			public void listAltered(ListEvent event) {
				events.add(event.toString());
			}
		});
		source.add("Robert Bobson");
		assertEquals("[bob, Bobby, Robert Bobson]", filtered.toString());
		assertEquals("[delete 0..1, insert 0..2]", events.toString());

		filtered.setCaseSensitive(true);
		filtered.setFilterText("li");
		assertEquals("[Alice, Malik]", filtered.toString());
		filtered.setFilterText("");
		assertEquals(5, filtered.size());
	}

	@Test
	public void removalsApartInOneBatchAreToldApart() {
		SimpleList<String> list = new SimpleList<>();
		list.addAll(Arrays.asList("a", "b", "c", "d"));
		final List<String> events = new ArrayList<>();
		list.addListListener(new ListListener() {
			public void listAltered(ListEvent event) {
				events.add(event.toString());
			}
		});
		list.startBatch();
		list.remove("b");
		list.remove("d");
		list.endBatch();
		assertEquals("[a, c]", list.toString());
		assertEquals("[delete 1..1, delete 2..2]", events.toString());
	}
}
