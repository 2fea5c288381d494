package com.syrorio.shelp.proxy.types.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.shelp.proxy.TechGroup;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.types.Customer;

import org.junit.Test;
import org.w3c.dom.Element;

import utils.message.Message;
import utils.xml.XML14Util;

public class FilterTest {

	private static Customer customer(String name, String company) {
		Customer c = new Customer((byte) 0);
		c.detectNetworkSettings();
		c.setDetailsValues(new String[] { name, company });
		return c;
	}

	@Test
	public void detailsFilterMatchesCaseInsensitivelyAndSurvivesXml() throws Exception {
		CustomerFilter filter = new CustomerFilter(true, Filter.FIELD_DETAILS, Filter.MODE_CONTAINS, "ACMEZQ");
		assertTrue(filter.include(customer("Ann", "AcmeZq Ltd")));
		assertFalse(filter.include(customer("Bob", "Other plc")));
		assertFalse("an unknown field matches nothing",
				new CustomerFilter(true, "Filter_Unknown", Filter.MODE_CONTAINS, "acmezq").include(customer("Ann", "AcmeZq Ltd")));

		StringBuffer xml = new StringBuffer();
		filter.saveToXML(xml, 0);
		Element root = XML14Util.parseXML(xml.toString());
		assertEquals("CustomerFilter", root.getTagName());
		CustomerFilter loaded = new CustomerFilter();
		loaded.loadFromXML(root);
		assertTrue(loaded.isShow());
		assertTrue(loaded.include(customer("Ann", "AcmeZq Ltd")));
		assertFalse(loaded.include(customer("Bob", "Other plc")));
	}

	@Test
	public void groupFiltersLimitATechnicianWithoutOwnFilters() {
		TechGroup group = new TechGroup(1, "Support");
		group.setCustomerFilters(new CustomerFilter[] { new CustomerFilter(true, Filter.FIELD_DETAILS, Filter.MODE_CONTAINS, "acmezq") });
		TechUser tech = new TechUser(2, "Tess", "tess", "pw", null, false, true, true);
		tech.setGroups(new TechGroup[] { group });
		assertTrue(tech.canTechUserSeeCustomerFromAnyGroup(customer("Ann", "AcmeZq Ltd")));
		assertFalse(tech.canTechUserSeeCustomerFromAnyGroup(customer("Bob", "Other plc")));
	}

	@Test
	public void machineFiltersCrossAMessage() {
		MachineFilter[] sent = { new MachineFilter(false, Filter.FIELD_DETAILS, Filter.MODE_CONTAINS, "labzq <1>"),
				new MachineFilter(true, Filter.FIELD_DETAILS, Filter.MODE_CONTAINS, "officezq") };
		Message m = MachineFilter.toMessage(sent);
		MachineFilter[] got = MachineFilter.filtersFromMessage(m);
		assertEquals(2, got.length);
		assertFalse(got[0].isShow());
		assertTrue(got[1].isShow());
		assertTrue(got[0].include(customer("labzq <1> pc", "x")));
		assertTrue(got[1].include(customer("OfficeZq", "x")));
		assertFalse(got[1].include(customer("labzq", "x")));
	}
}
