package in.gov.selteza.gst.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** "See what you sign" window for XML: the document as a tree of elements, attributes and text. */
public class XMLTreeViewer {

	public JFrame windows = new JFrame("XML to sign");

	public void createUI(InputSource source) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = dbf.newDocumentBuilder().parse(source).getDocumentElement();
		JTree tree = new JTree(toNode(root));
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		windows.getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
		windows.setPreferredSize(new Dimension(600, 600));
		windows.pack();
		windows.setLocationRelativeTo(null);
		windows.setAlwaysOnTop(true);
		EventQueue.invokeLater(() -> {
			windows.validate();
			windows.setVisible(true);
		});
	}

	private static DefaultMutableTreeNode toNode(Element element) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			node.add(new DefaultMutableTreeNode("@" + a.getNodeName() + " = " + a.getNodeValue()));
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				node.add(toNode((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE && !child.getNodeValue().trim().isEmpty()) {
				node.add(new DefaultMutableTreeNode(child.getNodeValue().trim()));
			}
		}
		return node;
	}

}
