/*
 * Lays out a vertical form of CUIField rows in a GridBag panel, one row per add call, and gathers
 * validation and results across every field added. Fields added between openGroup and closeGroup
 * go into a nested panel with a border, and that panel takes a single row once the group is
 * closed. When left-column alignment is on, the panel and each group's nested panel share a
 * left-column width, so labels inside and outside groups line up. Every field, grouped or not, is
 * kept in allFields, which drives results, validation, listeners and background colour.
 */
package utils.swing.cui.layouts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.layout.GbPanel;

public class CUIHorizontalPanel {
    
    /**
     * Collects fields into its own CUIHorizontalPanel and places that panel as one row two columns
     * wide. It implements CUIField only so it can be positioned like a field, and its data methods
     * return null or empty values.
     */
    class Group implements CUIField {
        
        private String title;
        private CUIHorizontalPanel subPanel;
        /**
         * Thickness in pixels of each side of the group border. It equals the buffer of 10 passed
         * to the aligned sub panel, so the nested left column can be exactly that much narrower
         * than the outer one.
         */
        private int groupBorderSize = 10;
        
        public Group() {
            this(null);
        }
        
        public Group(String title) {
            this.title = title;
            // A group inherits the outer panel's alignment mode. An aligned outer panel yields an
            // aligned sub panel that is linked to it as its dependent, with a buffer of 10.
            if (rootComponent instanceof FixedSizeGbPanel) {
            	
                subPanel = new CUIHorizontalPanel(rootComponent.getGbPanelInsets(),
                                                  true,
                                                  CUIHorizontalPanel.this,
                                                  10);
            } else {
                subPanel = new CUIHorizontalPanel(rootComponent.getGbPanelInsets(),
                                                  false);

                
            }
        }
        
        /**
         * Called by the outer add while this group is open; the sub panel lays the field out in
         * its own next row.
         */
        public void addType(CUIField type) {
            subPanel.add(type);
        }
        
        /**
         * Adds the bordered sub panel at column X spanning two columns, so it covers both the
         * label column and the field column of the outer panel.
         */
        public void populate(GbPanel panel, int X, int Y) {
            Border border = BorderFactory.createMatteBorder(groupBorderSize,
                                                            groupBorderSize,
                                                            groupBorderSize, 
                                                            groupBorderSize,
                                                            Color.green);
            subPanel.getRootComponent().setBorder(border);
            panel.add(subPanel.getRootComponent(), X, Y, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));
        }
        
        public String toXML(int tabs) {
            return "";
        }
        
        public String getLabel() { return null; };
        public ResultPair getReadableFilledOutData(ResourceBundle bundle) { return null; };
        public void clearContents() {};
        public ResultPair getStorableFilledOutData() { return null; }
        public void setStorableFilledOutData(ResultPair storableFilledOutData) {}
        public void setDisplayLabel(String displayLabel) {};
        public String getDisplayLabel() { return null; };
        
    }
    
    /**
     * Either a plain GbPanel or, with left-column alignment, a FixedSizeGbPanel. Group checks this
     * runtime type to choose its sub panel's mode.
     */
    private GbPanel rootComponent;
    /**
     * Non-null between openGroup and closeGroup; while it is set, add routes new fields into the
     * group instead of the root panel.
     */
    private Group openGroup = null;
    /**
     * Next free grid row of the root panel; each directly added field and each closed group takes
     * one row and increments it.
     */
    private int Y = 0;
    private ArrayList<CUIField> allFields = new ArrayList<CUIField>();;
    
    /**
     * GbPanel that widens every component placed at column 0 with width 1 (the label cell used by
     * AbstractField.populate) to a shared minimum width. A root instance has no dependent. A
     * group's instance points to the outer panel as its dependent and is listed in that panel's
     * groups. Widths flow both ways, with the buffer added going outward and subtracted going
     * inward.
     */
    class FixedSizeGbPanel extends GbPanel {
        private int minWidth = 0;
        private ArrayList<Component> leftComponents = new ArrayList<Component>();
        private FixedSizeGbPanel dependent;
        private ArrayList<FixedSizeGbPanel> groups = new ArrayList<FixedSizeGbPanel>();
        private int buffer = 0;
        
        public FixedSizeGbPanel(Insets insets) {
            super(insets);
        }

        /**
         * Starts from the outer panel's current width, so a group's labels are at least as wide as
         * the labels already placed outside it.
         */
        public FixedSizeGbPanel(Insets insets, FixedSizeGbPanel dependent, int buffer) {
            super(insets);
            this.buffer = buffer;
            this.dependent = dependent;
            this.minWidth = dependent.minWidth;
            dependent.groups.add(this);
        }
        
        public void add(Component c, int x, int y, int w, int h, int weightx, int weighty, int align, int spread) { 
            super.add(c,x,y,w,h,weightx,weighty,align,spread);
            if (x == 0 && w == 1) {
                fixSize(c);
            }
        }
        
        public void add(Component c, int x, int y, int w, int h, int weightx, int weighty, int align, int spread, Insets is) { 
            super.add(c,x,y,w,h,weightx,weighty,align,spread,is);
            if (x == 0 && w == 1) {
                fixSize(c);
            }
        }
        
        /**
         * Keeps the widest preferred width seen so far and pushes it to linked panels. Example:
         * the root's first label is 80 wide, so the root width becomes 80. A group opened next
         * starts at 80. A 60-wide label in the group leaves it at max(80, 60) = 80 and raises the
         * root's labels to 80 + 10 = 90, matching the group's ten-pixel border.
         */
        private void fixSize(Component c) {
            leftComponents.add(c);
            if (minWidth == 0) {
                minWidth = c.getPreferredSize().width;
                if (dependent != null) {
                    dependent.setMinWidth(minWidth + buffer);
                }
            } else {
                minWidth = Math.max(minWidth, c.getPreferredSize().width);
                setMinWidth(minWidth);
                if (dependent != null) {
                    dependent.setMinWidth(minWidth + buffer);
                }
            }
            // Raises each group's labels to this panel's width minus that group's buffer when they
            // are narrower, so a wider outer label also widens the nested column.
            for (FixedSizeGbPanel group : groups) {
                if (group.minWidth < minWidth - group.buffer) {
                    group.setMinWidth(minWidth - group.buffer);
                }
            }
            // The new component gets the shared width as both its minimum and preferred size, so
            // GridBag does not shrink it below the column width.
            Dimension dim = c.getPreferredSize();
            dim.width = minWidth;
            c.setMinimumSize(dim);
            c.setPreferredSize(dim);
        }
        
        /**
         * Rewrites the preferred width of every left component registered so far. The cast
         * requires each of them to be a JComponent.
         */
        private void setMinWidth(int minWidth) {
            this.minWidth = minWidth;
            for (int i = 0; i < leftComponents.size(); i++) {
                JComponent leftComponent = (JComponent)leftComponents.get(i);
                // getPreferredSize() returns a copy, so the new size has to be set back
                Dimension dim = leftComponent.getPreferredSize();
                dim.width = minWidth;
                leftComponent.setPreferredSize(dim);
            }
        }
    }

    /**
     * Constructor for a top-level panel. With alignLeftColumns true, the left column of this panel
     * and of every group opened in it share one width.
     */
    public CUIHorizontalPanel(Insets insets, boolean alignLeftColumns) {
        if (alignLeftColumns) {
            rootComponent = new FixedSizeGbPanel(insets);
        } else {
            rootComponent = new GbPanel(insets);
        }
    }
    
    /**
     * Used by Group for nested panels. When aligned, the parent's root must be a FixedSizeGbPanel,
     * because it is cast and becomes the new panel's dependent.
     */
    protected CUIHorizontalPanel(Insets insets,
                                 boolean alignLeftColumns,
                                 CUIHorizontalPanel parent,
                                 int buffer) {
        if (alignLeftColumns) {
            rootComponent = new FixedSizeGbPanel(insets,
                                                 (FixedSizeGbPanel)parent.rootComponent,
                                                 buffer);
        } else {
            rootComponent = new GbPanel(insets);
        }
    }
    
    /**
     * Makes two passes over allFields. The first counts AbstractField instances to size the array,
     * and the second fills it in the same order. Label rows and groups are skipped, and an entry
     * is null wherever a field returns null.
     */
    public ResultPair[] getFilledOutResults(ResourceBundle bundle) {
        int sizeOfResults = 0;
        for (int i = 0; i < allFields.size(); i++) {
            if (allFields.get(i) instanceof AbstractField) {
                sizeOfResults++;
            }
        }


        ResultPair[] pairs = new ResultPair[sizeOfResults];

        int currentCount = 0;
        for (int i = 0; i < allFields.size(); i++) {
            CUIField field = allFields.get(i);
            if (field instanceof AbstractField) {
                pairs[currentCount++] = field.getReadableFilledOutData(bundle);
            }
        }
        
        return pairs;
    }

    public GbPanel getRootComponent() {
        return rootComponent;
    }
    
    public void addAll(CUIField[] types) {
        for (int i = 0; i < types.length; i++) {
            add(types[i]);
        }
    }
    
    /**
     * Every field goes into allFields here, even inside a group, so results, validation and
     * listeners on this panel cover grouped fields too; only the layout target differs.
     */
    public void add(CUIField type) {
        allFields.add(type);
        if (openGroup != null) {
            openGroup.addType(type);
        } else {
            type.populate(rootComponent, 0, Y++);
        }
    }
    
    /**
     * True when no AbstractField in allFields fails a validator, and also true when there are no
     * fields at all.
     */
    public boolean isValid() {
        if (getInvalidFieldTypes().size() == 0) {
            return true;
        }
        return false;
    }
    
    public ArrayList<AbstractField> getInvalidFieldTypes() {
        ArrayList<AbstractField> invalidTypes = new ArrayList<AbstractField>();
            
        for (int i = 0; i < allFields.size(); i++) {
            if (allFields.get(i) instanceof AbstractField) {
                AbstractField field = (AbstractField)allFields.get(i);
                if (!field.isValid()) {
                    invalidTypes.add(field);
                }
            }
        }        
        return invalidTypes;
    }

    /**
     * Fields added from now until closeGroup go into the new group.
     */
    public void openGroup(String title) {
        openGroup = new Group(title);
    }
        
    /**
     * Requires a prior openGroup, since openGroup is dereferenced here. The whole group then takes
     * the next single row of the root panel.
     */
    public void closeGroup() {
        openGroup.populate(rootComponent, 0, Y++);
        openGroup = null;
    }
    
    /**
     * Only AbstractField instances receive the listener, and it replaces any listener given when
     * they were constructed.
     */
    public void setChangeListener(AbstractField.ChangeListener changeListener) {
        for (int i = 0; i < allFields.size(); i++) {
            CUIField field = allFields.get(i);
            if (field instanceof AbstractField) {
                AbstractField aField = (AbstractField)field;
                aField.setChangeListener(changeListener);
            }
        }
    }
    
    private Color backgroundColor;
    /**
     * Applies the colour to the root panel and to each AbstractField. Group sub panels and label
     * rows are not recoloured here.
     */
    public void setBackground(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.getRootComponent().setBackground(backgroundColor);
        for (int i = 0; i < allFields.size(); i++) {
            CUIField field = allFields.get(i);
            if (field instanceof AbstractField) {
                AbstractField aField = (AbstractField)field;
                aField.setBackground(backgroundColor);
            }
        }
    }
    
    /**
     * Returns the live list rather than a copy, so changes to it affect this panel's validation
     * and results.
     */
    public ArrayList<CUIField> getAllFields() {
        return allFields;
    }
}
