package com.dorratra.introscope.xml.binding;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.CalledComponent;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.TransactionTracerSession;

public class BindingRoundTripTest {

    private static final String MODULE_PACKAGE = "com.dorratra.introscope.xml.binding";
    private static final String TRACE_PACKAGE = "com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding";

    private static String resource(String name) throws Exception {
        try (InputStream in = BindingRoundTripTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String marshal(JAXBContext context, Object root) throws Exception {
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter out = new StringWriter();
        marshaller.marshal(root, out);
        return out.toString();
    }

    /** Element and attribute names with their namespaces, values and trimmed text; prefixes and indentation aside. */
    private static String canonical(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(true);
        return canonical(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    private static String canonical(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            String text = node.getNodeValue().trim();
            return text.isEmpty() ? "" : "'" + text + "'";
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return "";
        }
        TreeSet<String> attributes = new TreeSet<String>();
        NamedNodeMap map = node.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node attribute = map.item(i);
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
                attributes.add("{" + attribute.getNamespaceURI() + "}" + attribute.getLocalName() + "=" + attribute.getNodeValue());
            }
        }
        StringBuilder sb = new StringBuilder("\n<{" + node.getNamespaceURI() + "}" + node.getLocalName() + " " + attributes);
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            sb.append(canonical(child));
        }
        return sb.append(">").toString();
    }

    /** Entities, an action, a metric grouping, alerts and a dashboard, with ITS markup. */
    @Test
    public void managementModuleReadsAndWritesBack() throws Exception {
        String xml = resource("/introscope/module.xml");
        JAXBContext context = JAXBContext.newInstance(MODULE_PACKAGE);
        ManagementModule module = (ManagementModule) context.createUnmarshaller().unmarshal(new StringReader(xml));

        assertEquals("no", module.getName().get(0).getTranslate());
        assertEquals("description", module.getDescription().get(0).getLocInfoType());
        EntityDataGroup entities = (EntityDataGroup) module.getDataGroups().getDataGroup().get(0);
        assertEquals("Shop", ((BTType) entities.getEntity().get(1)).getBSID().getConstructName());
        AlertDataGroup alerts = (AlertDataGroup) module.getDataGroups().getDataGroup().get(3);
        AlertType alert = (AlertType) alerts.getAlert().get(0);
        assertEquals(Long.valueOf(5000), alert.getDangerTargetValue());
        assertEquals("Mail the operators", alert.getDangerActionList().getActionID().get(0).getConstructName());
        SummaryAlertType summary = (SummaryAlertType) alerts.getAlert().get(1);
        assertEquals(AlertIDType.class, summary.getAlertList().getAlertID().get(0).getClass());
        DashboardDataGroup dashboards = (DashboardDataGroup) module.getDataGroups().getDataGroup().get(4);
        WidgetType widget = dashboards.getDashboard().get(0).getWidget().get(0);
        assertEquals(224, ((ColorType) widget.getProperty().get(0).getValue()).getBlue());
        assertEquals("Shop details", ((LinkType.DashboardID) widget.getLinkList().getLink().get(0).getTarget()).getConstructName());

        assertEquals(canonical(xml), canonical(marshal(context, module)));
    }

    /** ITS global rules with a localization note holding a span and ruby markup. */
    @Test
    public void itsRulesReadAndWriteBack() throws Exception {
        String xml = "<its:rules xmlns:its='http://www.w3.org/2005/11/its' version='1.0'>"
                + "<its:ns prefix='mm' uri='urn:mm'/>"
                + "<its:translateRule selector='//Name' translate='no'/>"
                + "<its:locInfoRule selector='//Description' locInfoType='alert'><its:locInfo>Keep <its:span translate='no'>Shop</its:span>"
                + " and <its:ruby><its:rb>東京</its:rb><its:rp>(</its:rp><its:rt>とうきょう</its:rt><its:rp>)</its:rp></its:ruby></its:locInfo>"
                + "</its:locInfoRule><its:withinTextRule selector='//Text' withinText='yes'/></its:rules>";
        JAXBContext context = JAXBContext.newInstance(MODULE_PACKAGE);
        Rules rules = (Rules) context.createUnmarshaller().unmarshal(new StringReader(xml));

        LocInfoRule locInfoRule = (LocInfoRule) rules.getTranslateRuleOrLocInfoRuleOrTermRule().get(1);
        assertEquals("Keep ", locInfoRule.getLocInfo().getContent().get(0));
        assertEquals("no", ((Span) locInfoRule.getLocInfo().getContent().get(1)).getTranslate());
        Ruby ruby = (Ruby) locInfoRule.getLocInfo().getContent().get(3);
        assertEquals("とうきょう", ((Rt) ruby.getContent().get(2)).getValue());

        assertEquals(canonical(xml), canonical(marshal(context, rules)));
    }

    /** A transaction trace whose servlet calls a bean that calls the database. */
    @Test
    public void transactionTraceReadsAndWritesBack() throws Exception {
        String xml = resource("/introscope/trace.xml");
        JAXBContext context = JAXBContext.newInstance(TRACE_PACKAGE);
        TransactionTracerSession session = (TransactionTracerSession) context.createUnmarshaller().unmarshal(new StringReader(xml));

        CalledComponent servlet = session.getTransactionTrace().get(0).getCalledComponent();
        CalledComponent bean = servlet.getCalledComponents().getCalledComponent().get(0);
        CalledComponent jdbc = bean.getCalledComponents().getCalledComponent().get(0);
        assertEquals("/checkout", servlet.getParameters().getParameter().get(0).getValue());
        assertEquals("INSERT INTO ORDERS VALUES (?, ?)", jdbc.getParameters().getParameter().get(0).getValue());
        assertEquals(Long.valueOf(150), jdbc.getDuration());

        assertEquals(canonical(xml), canonical(marshal(context, session)));
    }
}
