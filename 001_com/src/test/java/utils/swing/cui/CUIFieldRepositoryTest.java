package utils.swing.cui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.TextField;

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

	@Test
	public void markupInFieldTextIsWrittenEscaped() throws Exception {
		String form = "<DetailsList>\n"
				+ "\t<CUIField type=\"checkbox\" width=\"100\" label=\"Terms\">\n"
				+ "\t\t<URL>http://example.org/terms?a=1&amp;b=2</URL>\n"
				+ "\t</CUIField>\n"
				+ "\t<CUIField type=\"combobox\" width=\"100\" label=\"Team\">\n"
				+ "\t\t<Choice valid=\"true\">R&amp;D</Choice>\n"
				+ "\t</CUIField>\n"
				+ "\t<CUIField type=\"radiobutton\" width=\"100\" label=\"Staff\">\n"
				+ "\t\t<Option valid=\"true\">&lt; 10</Option>\n"
				+ "\t</CUIField>\n"
				+ "\t<CUIField type=\"textarea\" width=\"100\" label=\"Notes\">\n"
				+ "\t\t<Default>Q&amp;A</Default>\n"
				+ "\t\t<Example>a &lt;b&gt;</Example>\n"
				+ "\t\t<RowCount>5</RowCount>\n"
				+ "\t</CUIField>\n"
				+ "</DetailsList>\n";
		assertEquals(form, CUIFieldRepository.fieldsToXML(CUIFieldRepository.fieldsFromXML(form), 0));
	}

	@Test
	public void comboBoxWithoutValidIndicesWritesItsChoices() {
		ComboBoxField field = new ComboBoxField("Size", null, new String[] { "Small" });
		assertTrue(field.toXML(0).contains("<Choice valid=\"true\">Small</Choice>"));
	}

	@Test
	public void defaultTextStaysWhenTheLengthIsLimited() throws Exception {
		CUIField[] fields = CUIFieldRepository.fieldsFromXML("<DetailsList>\n"
				+ "<CUIField type=\"textfield\" width=\"60\" label=\"Name\">\n"
				+ "<Default>Alice</Default>\n"
				+ "<SizeConstraints max=\"40\" min=\"-1\" />\n"
				+ "</CUIField>\n"
				+ "</DetailsList>\n");
		assertEquals("Alice", ((TextField) fields[0]).getTextFieldValue());
	}
}
