package utils.swing.cui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;

public class CUIFieldRepositoryTest {

	private static final String FORM = "<DetailsList>\n"
			+ "\t<CUIField type=\"textfield\" subType=\"email\" width=\"60\" label=\"Email\">\n"
			+ "\t\t<Example>me@example.org</Example>\n"
			+ "\t\t<Required>true</Required>\n"
			+ "\t\t<SizeConstraints max=\"40\" min=\"3\" />\n"
			+ "\t</CUIField>\n"
			+ "\t<CUIField type=\"checkbox\" width=\"100\" label=\"Agree\">\n"
			+ "\t\t<Valid>true</Valid>\n"
			+ "\t</CUIField>\n"
			+ "\t<CUIField type=\"combobox\" width=\"100\" label=\"Size\">\n"
			+ "\t\t<Choice valid=\"false\">Pick</Choice>\n"
			+ "\t\t<Choice valid=\"true\">Large</Choice>\n"
			+ "\t</CUIField>\n"
			+ "\t<CUIField type=\"label\" label=\"Thanks\"/>\n"
			+ "</DetailsList>\n";

	@Test
	public void formReadFromXmlIsWrittenBackTheSame() throws Exception {
		CUIField[] fields = CUIFieldRepository.fieldsFromXML(FORM);
		assertEquals(4, fields.length);
		assertEquals("Email", fields[0].getLabel());
		assertEquals(FORM, CUIFieldRepository.fieldsToXML(fields, 0));
	}
}
