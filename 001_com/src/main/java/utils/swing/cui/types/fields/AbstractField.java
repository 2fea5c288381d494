/*
 * Base for input fields that fill one row of a two-column form, with a right-aligned label in the
 * left column and the field's component in the right column. Subclasses supply the component, the
 * XML body and, optionally, a sub type and validators. This class handles the label text, the
 * width percentage, validation across the validator list and the XML wrapper element. A single
 * proxy listener, which subclasses attach to their components, forwards key, action and change
 * events to whichever ChangeListener is current.
 */
package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.validators.Validator;
import utils.swing.layout.GbPanel;
import utils.xml.XML14Util;

public abstract class AbstractField implements CUIField{
    /**
     * Raw list of Validator objects; isValid casts each entry and skips nulls.
     */
    protected ArrayList validators = new ArrayList();
    protected String label;
    /**
     * Share of the right column's extra width given to the component, from 0 to 100. A negative
     * value places the component directly, with no spacer.
     */
    protected int widthPercentage = 100;
    private ChangeListener changeListener;
    protected ProxyChangeListener proxyChangeListener = new ProxyChangeListener();
    protected String ID;
    /**
     * -1 means no sub type, and toXML then writes no subType attribute.
     */
    protected int subType;
    private JPanel emptyPanel; // used when setting width percentages.
    private GbPanel innerPanel; // used when setting width percentages.
    private JLabel jLabel;
    protected String displayLabel;
    
    public AbstractField(String ID, String label, ChangeListener changeListener) {
        this(ID, -1, label, changeListener);
    } 
    
    /**
     * setSubType runs here, inside the superclass constructor. As a result, overrides of
     * initComponent and initValidatorsForSubType run before the subclass's field initializers and
     * constructor body.
     */
    public AbstractField(String ID, int subType, String label, ChangeListener changeListener) {
        this.ID = ID;
        this.label = label;
        this.changeListener = changeListener;
        setSubType(subType);
        initAbstractUI();
    }
    
    /**
     * Overrides that return false get an empty left label, for fields that show their label
     * themselves.
     */
    protected boolean renderLabel() {
        return true;
    }
    
    public abstract JComponent getComponent();
    
    protected void initComponent() {
    }
    
    public int getSubType() {
        return subType;
    }
    
    /**
     * Rebuilds the component and the validators every time it is called, not only at construction.
     */
    public void setSubType(int anyType) {
        subType = anyType;
        initComponent();
        initValidatorsForSubType();
    }
    
    protected void initValidatorsForSubType() {
    }
    
    /**
     * Writes the opening CUIField tag with type, optional subType, width and escaped label. It
     * then lets the subclass write child elements one indent level deeper, and finally closes the
     * tag at the original indent.
     */
    public String toXML(int tabs) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(XML14Util.getIndent(tabs));
        buffer.append("<" + CUIField.XML_CUILD_ELEMENT + " " +
                      "type=\"" + ID + "\" ");
        if (subType != -1) {
            String sub = subTypeToName();
            if (sub != null) {
                buffer.append("subType=\"" + sub + "\" ");
            }
        }
        buffer.append("width=\"" + widthPercentage + "\" " +
                      "label=\"" + XML14Util.escape(label) + "\">\n");
        toXML(buffer, tabs + 1);
        buffer.append(XML14Util.getIndent(tabs) + "</CUIField>");
        return buffer.toString();
    }
    
    protected abstract void toXML(StringBuffer buffer, int tabs);
    
    protected String subTypeToName() {
        return null;
    }
    
    public String getLabel() {
        return label;
    }
    
    /**
     * Replaces jLabel with a new instance. populate adds whichever label exists at that moment, so
     * this must run before populate for the new text to appear.
     */
    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
        initLabel();
    }
    
    public String getDisplayLabel() {
        if (displayLabel == null) {
            return label;
        } else {
            return displayLabel;
        }
    }
    
    public void addValidator(Validator validator) {
        validators.add(validator);
    }
    
    public void setWidthPercentage(int percentage) {
        this.widthPercentage = percentage;
    }
    
    private void initAbstractUI() {
        initLabel();
        innerPanel = new GbPanel();
        emptyPanel = new JPanel();
    }
    
    /**
     * renderLabel is called during construction, so an override must not depend on subclass state.
     */
    private void initLabel() {
        jLabel = new JLabel(getDisplayLabel());
        if (!renderLabel()) {
            jLabel = new JLabel("");
        }
    }
    
    /**
     * Puts the label at column X and the component at X + 1. With X = 0 the label is one column
     * wide, so an aligned panel includes it in its shared width.
     */
    public void populate(GbPanel panel, int X, int Y) {
        if (getComponent() instanceof JPanel || getComponent() instanceof JScrollPane) {
            // panels and scroll panes: label aligned to the top, one radio button high
            int idealHeight = new JRadioButton().getPreferredSize().height;
            jLabel.setPreferredSize(new Dimension(jLabel.getPreferredSize().width, idealHeight));
            jLabel.setMinimumSize(new Dimension(jLabel.getPreferredSize().width, idealHeight));
            panel.add(jLabel, X, Y, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL);
        } else {
            panel.add(jLabel, X, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        }
        jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        if (widthPercentage >= 0) {
            // Weights scaled by 10000 dwarf any other weights in the inner panel's row. Example:
            // 60 gives the component 600000 and the zero-size spacer 400000, so extra width is
            // split 60:40 between them.
            innerPanel.add(getComponent(), 0, 0, 1, 1, widthPercentage * 10000, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            emptyPanel.setMinimumSize(new Dimension(0,0));
            emptyPanel.setPreferredSize(new Dimension(0,0));
            innerPanel.add(emptyPanel, 1, 0, 1, 1, (100 - widthPercentage) * 10000, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            // The inner panel gets weight 100 in the outer panel, so the right column takes the
            // row's spare width while the label column has weight 0.
            panel.add(innerPanel, X + 1, Y, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        } else {
            panel.add(getComponent(), X + 1, Y, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        }
    }
    
    /**
     * Stops at the first validator that rejects the component; with no validators the field is
     * valid.
     */
    public boolean isValid() {
        for (int i = 0; i < validators.size(); i++) {
            Validator validator = (Validator)validators.get(i);
            if (validator != null) {
                if (!validator.isValid(getComponent())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public static interface ChangeListener {
        public void changed();
    }

    /**
     * Reads changeListener when each event arrives, so a listener set later with setChangeListener
     * also applies to components already wired to this proxy.
     */
    class ProxyChangeListener extends KeyAdapter implements ActionListener, javax.swing.event.ChangeListener {
        public void keyReleased(KeyEvent e) {
            if (changeListener != null){
                changeListener.changed();
            }
        }
        public void actionPerformed(ActionEvent e) {
            if (changeListener != null) {
                changeListener.changed();
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            if (changeListener != null) {
                changeListener.changed();
            }
        }
    }
    
    public void clearValidators() {
        validators.clear();
    }
    
    /**
     * A null array means every index is valid. Otherwise the index must appear in the array, and
     * an empty array accepts none.
     */
    public static boolean isValidIndex(int[] validIndices, int index) {
        if (validIndices == null) return true;
        for (int j = 0; j < validIndices.length; j++) {
            if (validIndices[j] == index)
                return true;
        }
        return false;
    }

    public int getWidthPercentage() {
        return widthPercentage;
    }
    
    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }
    
    /**
     * Colours the label and the two width panels; subclasses colour their own components.
     */
    public void setBackground(Color backgroundColor) {
        jLabel.setBackground(backgroundColor);
        innerPanel.setBackground(backgroundColor);
        emptyPanel.setBackground(backgroundColor);
    }
}
