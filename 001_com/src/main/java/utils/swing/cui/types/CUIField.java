/*
 * Contract each form entry meets so a panel can lay it out at a grid cell, read and restore its
 * values as ResultPairs, label it, clear it and write it as XML.
 */
package utils.swing.cui.types;

import java.util.ResourceBundle;

import utils.swing.layout.GbPanel;

public interface CUIField {
    public static String XML_CUILD_ELEMENT = "CUIField";
    public void populate(GbPanel panel, int x, int y);
    public ResultPair getReadableFilledOutData(ResourceBundle bundle);
    public ResultPair getStorableFilledOutData();
    public void setStorableFilledOutData(ResultPair data);
    public String getLabel();
    public void setDisplayLabel(String displayLabel);
    public String getDisplayLabel();
    public String toXML(int tabs);
    public void clearContents();
}
