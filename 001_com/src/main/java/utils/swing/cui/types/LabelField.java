/*
 * A read-only text row in a form that spans both columns and holds no data. It writes itself as a
 * self-closing CUIField element with type label.
 */
package utils.swing.cui.types;

import java.awt.GridBagConstraints;
import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.w3c.dom.Element;

import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.layout.GbPanel;
import utils.xml.XML14Util;

public class LabelField implements CUIField{

    public static String LABEL_TYPE = "label";
    
    protected String label;
    protected String displayLabel = null;
    private JWrapLabel wrapLabel = new JWrapLabel();
    
    public LabelField(String label) {
        this.label = label;
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    /**
     * Falls back to the raw label until a display label is set.
     */
    public String getDisplayLabel() {
        if (displayLabel == null) {
            return label;
        } else {
            return displayLabel;
        }
    }
    
    /**
     * Only the raw label is written, escaped; a display label is not saved.
     */
    public String toXML(int tabs) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(XML14Util.getIndent(tabs));
        buffer.append("<" + CUIField.XML_CUILD_ELEMENT + " " +
                      "type=\"" + LABEL_TYPE + "\" " +
                      "label=\"" + XML14Util.escape(label) + "\"/>");
        return buffer.toString();
    }
    
    /**
     * Reads only the label attribute; the change listener is not used.
     */
    public static LabelField fromXML(Element element, AbstractField.ChangeListener cl) {
        String label = element.getAttribute("label");
        return new LabelField(label);
    }
    
    /**
     * Wraps the display text in html so the wrap label renders it as HTML. The text is not
     * escaped, so any markup in it is rendered. The row spans two columns with weightx 1 and
     * stretches horizontally.
     */
    public void populate(GbPanel panel, int X, int Y) {
        wrapLabel.setText("<html>" + getDisplayLabel() + "</html>");
        panel.add(wrapLabel, X, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    }
    
    public ResultPair getReadableFilledOutData(ResourceBundle bundle) { return null; }
    public void clearContents() {}
    public void setStorableFilledOutData(ResultPair data) {}
    public ResultPair getStorableFilledOutData() { return null; }
    public JLabel getBackingJLabel() { return wrapLabel; }

}
