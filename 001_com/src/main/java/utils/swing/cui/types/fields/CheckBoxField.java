/*
 * A form field shown as a check box with its own label beside it. Clicking the label toggles the
 * box, or opens the configured URL in a browser when one is set. The base class's left label stays
 * empty because renderLabel returns false. The checked state is read as YES or NO from a resource
 * bundle for display and as true or false for storage. An optional required value and a default
 * state are kept and written to XML as child elements.
 */
package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.swing.browser.Browser;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.CheckBoxValidator;
import utils.swing.layout.GbPanel;
import utils.xml.XML14Util;

public class CheckBoxField extends AbstractField {
    public static final String CHECKBOX_TYPE = "checkbox";
    /**
     * Created in initUI after the superclass constructor has run, so it is null during
     * initComponent and any other call made from that constructor.
     */
    private ConfigurableCheckBox compoundComponent;
    private URL targetURL;
    private Boolean validOption;
    /**
     * Null means no default was set, and then nothing is written to XML for it.
     */
    private Boolean defaultCheckedState = null;
    
    /**
     * Two-cell panel: the box sits in a fixed-size cell and the label takes the extra width with
     * weight 10000.
     */
    public class ConfigurableCheckBox extends GbPanel {
        private JLabel jLabel;
        private JCheckBox checkBox = new JCheckBox();
        
        /**
         * Chooses plain or link text by targetURL, which initUI sets before building this panel.
         * The link's href uses the raw url string rather than the parsed URL.
         */
        public ConfigurableCheckBox(String label, String url) {
            // Change events from the box, including toggles made by clicking the label, reach the
            // field's change listener through the proxy.
            checkBox.addChangeListener(proxyChangeListener);
            if (targetURL == null) {
                jLabel = new JLabel(label);
            } else {
                jLabel = new JLabel("<html><a href=\"" + url + "\">" + label + "</a></html>");
            }
            jLabel.addMouseListener(new HyperLinkMouseListener());
            add(checkBox, 0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
            add(jLabel, 1, 0, 1, 1, 10000, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        }
        
        public JCheckBox getCheckBox() {
            return checkBox;
        }
        
        public void setChecked(boolean isChecked) {
        	checkBox.setSelected(isChecked);
        }
    }

    public CheckBoxField(String label, ChangeListener changeListener) {
        this(label, changeListener, null);
    }
    
    public CheckBoxField(String label, ChangeListener changeListener, String url) {
        super(CHECKBOX_TYPE, label, changeListener);
        initUI(label, url);
    }
    
    /**
     * Records the default for XML and also checks or unchecks the box immediately.
     */
    public void setDefaultCheckedState(boolean isChecked) {
    	defaultCheckedState = new Boolean(isChecked);
    	
    	compoundComponent.setChecked(isChecked);
    }

    public void setBackground(Color backgroundColor) {
    	super.setBackground(backgroundColor);
    	compoundComponent.checkBox.setBackground(backgroundColor);
    	compoundComponent.jLabel.setBackground(backgroundColor);
    	compoundComponent.setBackground(backgroundColor);
    }
    
    public boolean renderLabel() {
        return false;
    }
    
    /**
     * Each child element is written only when its value is set, so a plain check box produces an
     * empty body.
     */
    public void toXML(StringBuffer buffer, int tabs) {
        if (targetURL != null) {
            buffer.append(XML14Util.getIndent(tabs));
            buffer.append("<URL>");
            buffer.append(XML14Util.escape(targetURL.toString()));
            buffer.append("</URL>\n");
        }
        if (validOption != null) {
            buffer.append(XML14Util.getIndent(tabs));
            buffer.append("<Valid>");
            buffer.append(validOption.booleanValue());
            buffer.append("</Valid>\n");
        }
        if (defaultCheckedState != null) {
        	buffer.append(XML14Util.getIndent(tabs));
            buffer.append("<Default>");
            buffer.append(defaultCheckedState.booleanValue());
            buffer.append("</Default>\n");
        }
    }
    
    /**
     * Looks up YES or NO in the bundle; ResourceBundle.getString throws MissingResourceException
     * when the key is absent.
     */
    public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
        if (compoundComponent.checkBox.isSelected()) {
            return new ResultPair(label, bundle.getString("YES"));
        } else {
            return new ResultPair(label, bundle.getString("NO"));
        }
    }
    
    public ResultPair getStorableFilledOutData() {
        return new ResultPair(label, Boolean.toString(compoundComponent.checkBox.isSelected()));
    }
    
    /**
     * Any value other than true, ignoring case, unchecks the box; this includes null.
     */
    public void setStorableFilledOutData(ResultPair data) {
        compoundComponent.checkBox.setSelected(Boolean.parseBoolean(data.getValue()));
    }
    
    /**
     * The URL comes from the first URL element anywhere below this element. Valid and Default are
     * optional child texts and are null when absent. The default is applied only when present, so
     * otherwise the box starts unchecked.
     */
    public static CheckBoxField fromXML(Element element, ChangeListener cl) {
        String label = element.getAttribute("label");
        NodeList urlElement = element.getElementsByTagName("URL");
        String url;
        if (urlElement.getLength() > 0) {
            url = XML14Util.getTextContent(urlElement.item(0));
        } else {
            url = null;
        }
        String valid = XML14Util.getChildText(element, "Valid", null);
        Boolean validOption = null;
        if (valid != null) {
            validOption = new Boolean(Boolean.parseBoolean(valid));
        }
        
        String defaultChecked = XML14Util.getChildText(element, "Default", null);
        Boolean defaultCheckedBoolean = null;
        if (defaultChecked != null) {
        	defaultCheckedBoolean = new Boolean(Boolean.parseBoolean(defaultChecked));
        }
        
        CheckBoxField cField = new CheckBoxField(label, cl, url);
        cField.setValidOption(validOption);
        if (defaultCheckedBoolean != null) {
        	cField.setDefaultCheckedState(defaultCheckedBoolean);
        }
        return cField;
    }
    
    private void initUI(String label, String url) {
        if (url != null && url.length() > 0) {
            try {
                targetURL = new URL(url);
            } catch (MalformedURLException ex) {
                try {
                    targetURL = new URL("http://" + url);
                } catch (MalformedURLException ex2) {
                    ex2.printStackTrace();
                    targetURL = null;
                }
            }
        }
        
        compoundComponent = new ConfigurableCheckBox(label, url);
    }

    public JComponent getComponent() {
        return compoundComponent;
    }
    
    /**
     * Attached to the label. With a link, a click opens it and the cursor becomes a hand while
     * over the label. Without one, a click toggles the box as if the box itself were clicked.
     */
    class HyperLinkMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (targetURL != null) {
                try {
                    Browser.openURL(targetURL);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                compoundComponent.checkBox.setSelected(!compoundComponent.checkBox.isSelected());
                // Queues the repaint on the event thread to run after the current event finishes.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        compoundComponent.checkBox.repaint();
                    }
                });
            }
        }

        public void mouseEntered(MouseEvent e) {
            if (targetURL != null) {
                JComponent source = (JComponent)e.getSource();
                source.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }

        public void mouseExited(MouseEvent e) {
            if (targetURL != null) {
                JComponent source = (JComponent)e.getSource();
                source.setCursor(Cursor.getDefaultCursor());
            }
        }        
    }
    
    /**
     * A non-null value adds a CheckBoxValidator for that value; null only stores the option and
     * adds no validator.
     */
    public void setValidOption(Boolean validOption) {
    	this.validOption = validOption;
    	if (validOption != null) {
    		addValidator(new CheckBoxValidator(validOption));
    	}
    }
    
    public Boolean getValidOption() {
    	return validOption;
    }
    
    @Override
	public void clearContents() {
		// Clears to unchecked regardless of any default checked state.
		compoundComponent.getCheckBox().setSelected(false);
	}

	public boolean isChecked() {
		return compoundComponent.getCheckBox().isSelected();
	}
}
