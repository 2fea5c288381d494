/*
 * A panel framed by a rounded rectangle border, normal or inverted, with an optional title placed
 * above the top edge. Every constructor chains down to the three-argument one, which builds the
 * border once. With a title, the titled outline is outermost and the padding sits inside it;
 * without one, the padding is applied both outside and inside the outline. setEnabled grays the
 * title, and setBorderText replaces the whole border.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

public class TitleBorderPanel extends JPanel {

	private TitledBorder titleBorder;
	private boolean inverted = false;
	
	public TitleBorderPanel() {
		// Goes through the boolean and String constructor, ending with empty padding and the
		// normal outline.
		this(false,null);
	}
	
	public TitleBorderPanel(String title) {
		this(false, title, SHStyle.EMPTYBORDER);
	}
	
	public TitleBorderPanel(String title, Border innerPaddingBorder) {
		this(false, title, innerPaddingBorder);
	}
	
	public TitleBorderPanel(boolean inverted) {
		this(inverted, null);
	}
	
	public TitleBorderPanel(boolean inverted, String title) {
		this(inverted, title, SHStyle.EMPTYBORDER);
	}
	
	public TitleBorderPanel(boolean inverted, String title, Border innerPaddingBorder) {
		// The inverted flag only picks which outline border is used.
		this(title,innerPaddingBorder,inverted ? SHStyle.ROUNDRECTBORDER_INV :SHStyle.ROUNDRECTBORDER);		
	}
	public TitleBorderPanel(String title, Border innerPaddingBorder, Border borderToTitle) {
		super();
		
		if (title != null) {
			//1. Use these to (say) ensure at least 3 pixels of padding around control
			titleBorder = BorderFactory.createTitledBorder(borderToTitle, title);
			titleBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
			setBorder(BorderFactory.createCompoundBorder(titleBorder, innerPaddingBorder));
		}
		else {
			//2. Use these to ensure at least 3 pixels of padding around control, but there IS more padding to the right/bottom
			Border innerBorder = BorderFactory.createCompoundBorder(borderToTitle,innerPaddingBorder);	
			// The same padding border wraps both sides of the outline, giving space outside the
			// frame as well as inside it.
			setBorder(BorderFactory.createCompoundBorder(innerPaddingBorder,innerBorder));			
		}
	}
	
	/** Doesn't use a titled border **/
	public static JPanel getPaddyPanel(boolean invertedColour) {
		// A plain panel with no border, taking the style background colour only when inverted.
		JPanel p = new JPanel();
		if (invertedColour) {
			p.setBackground(SHStyle.BACKGROUND_COLOR);
		}
		return p;
	}
	
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		if (titleBorder != null) {
			// Only a titled border is recoloured: the look-and-feel label colour when enabled,
			// gray when disabled.
			titleBorder.setTitleColor(b ? (Color)UIManager.get("Label.foreground") : Color.GRAY);
		}
	}
	
	public void setBorderText(String title) {
		// Always uses the normal outline and 3 pixel padding, replacing any inverted choice or
		// padding the constructor set.
		titleBorder = BorderFactory.createTitledBorder(SHStyle.ROUNDRECTBORDER, title);
		titleBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
		setBorder(BorderFactory.createCompoundBorder(titleBorder, BorderFactory.createEmptyBorder(3,3,3,3)));
	}
	
	public static void main(String[] args) {
		SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
		// With one row set, GridLayout derives its column count from the two panels added, so they
		// split the width; the red background shows the outer padding.
		JPanel test = new JPanel(new GridLayout(1,3));
		test.setBackground(Color.red);
		JPanel test1 = new TitleBorderPanel();
		JPanel test2 = new TitleBorderPanel(true);
		test.add(test1);
		test.add(test2);
		frame.getContentPane().add(test);
		frame.setVisible(true);
	}
}
