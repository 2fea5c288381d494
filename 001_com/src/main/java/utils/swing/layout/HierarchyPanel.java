/*
 * Builds a three-area layout from two nested split panes: a horizontal split with the hierarchy
 * panel on the left, and on its right a vertical split of contents above details. The outer split
 * is the root component to add to a container. Divider moves are reported to an optional
 * HierarchyResizeListener, except those made while setDividerLocations runs. The visibility
 * setters save a divider position when its split loses a side and restore it when both sides show
 * again.
 */
package utils.swing.layout;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import utils.swing.components.SHSplitPane;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

/**
 * This class contains three panels which as a whole can be used
 * for applications that have a tree type structure along the left
 * (the hierarchy panel), content on the right and details of the
 * content below it.
 */

public class HierarchyPanel {

	SHSplitPane leftSplit;
	SHSplitPane centreSplit;
	JPanel hierarchyPanel;
	JPanel contentsPanel;
	JPanel detailsPanel;

	/**
	 * Saved divider positions; they are zero until a panel is first hidden.
	 */
	int previousLeftSplitLocation;
	int previousCentreSplitLocation;

	public JComponent getRootComponent() {
		return leftSplit;
	}

	HierarchyResizeListener listener = null;
	/**
	 * Cleared by setDividerLocations so that its own divider changes are not reported back to the
	 * listener.
	 */
	private boolean notifyListener = true;
	
	public HierarchyPanel() {
		initUI();
	}

	public HierarchyPanel(HierarchyResizeListener listener) {
		this();
		setHierarchyResizeListener(listener);
	}
	
	public void setHierarchyResizeListener(HierarchyResizeListener listener) {
		this.listener = listener;
	}
	
	private void notifyListenerOfSizeChange() {
		if (listener != null && notifyListener) {
			listener.hierarchyResized(leftSplit.getDividerLocation(),
					centreSplit.getDividerLocation());
		}
	}

	public void setDividerLocations(int leftSplitLocation,
			int centreSplitLocation) {
		notifyListener = false;
		try {
			// Sets the dividers only when at least one differs, which avoids a needless relayout
			// and repaint.
			boolean changed = leftSplit.getDividerLocation() != leftSplitLocation
					|| centreSplit.getDividerLocation() != centreSplitLocation;
			if (changed) {
				leftSplit.setDividerLocation(leftSplitLocation);
				centreSplit.setDividerLocation(centreSplitLocation);
				leftSplit.repaint();
			}
		} finally {
			// Reset in finally so that a failure while moving the dividers cannot leave
			// notifications switched off.
			notifyListener = true;
		}
	}

	public JPanel getHierarchyPanel() {
		return hierarchyPanel;
	}

	public JPanel getContentsPanel() {
		return contentsPanel;
	}

	public JPanel getDetailsPanel() {
		return detailsPanel;
	}

	public void setDetailsPanelVisible(boolean visible) {

		// The centre divider matters only while both contents and details show. The position is
		// saved when that stops being true and restored when it becomes true again. For example,
		// hiding details at location 280 saves 280, and showing details again sets 280 back.
		boolean splitWasVisible = detailsPanel.isVisible()
				&& contentsPanel.isVisible();

		detailsPanel.setVisible(visible);

		boolean splitIsVisible = detailsPanel.isVisible()
				&& contentsPanel.isVisible();

		if (splitWasVisible && !splitIsVisible) {
			previousCentreSplitLocation = centreSplit.getDividerLocation();
		}
		if (!splitWasVisible && splitIsVisible) {
			centreSplit.setDividerLocation(previousCentreSplitLocation);
		}

	}

	/**
	 * Same save and restore rule as setDetailsPanelVisible, driven here by the contents panel.
	 */
	public void setContentsPanelVisible(boolean visible) {

		boolean splitWasVisible = detailsPanel.isVisible()
				&& contentsPanel.isVisible();

		contentsPanel.setVisible(visible);
		
		boolean splitIsVisible = detailsPanel.isVisible()
					&& contentsPanel.isVisible();
		
		if(splitWasVisible && !splitIsVisible) {
			previousCentreSplitLocation = centreSplit.getDividerLocation();
		}
		if(!splitWasVisible && splitIsVisible) {
			centreSplit.setDividerLocation(previousCentreSplitLocation);
		}
		
	}
	
	public void setHierarchyPanelVisible(boolean visible) {
		
		boolean wasVisible = hierarchyPanel.isVisible();
		hierarchyPanel.setVisible(visible);
		
		// This saves or restores only when visibility actually changes.
		if(wasVisible && !visible) {
			previousLeftSplitLocation= leftSplit.getDividerLocation();
		} else if(!wasVisible && visible) {
			leftSplit.setDividerLocation(previousLeftSplitLocation);
		}
	}

	private void initUI() {
		contentsPanel = new JPanel();
		detailsPanel = new JPanel();
		hierarchyPanel = new JPanel();

		centreSplit = new SHSplitPane(SHSplitPane.VERTICAL_SPLIT);
		centreSplit.setDividerLocation(0.7);
		centreSplit.setLeftComponent(contentsPanel);
		centreSplit.setRightComponent(detailsPanel);
		centreSplit.setBorder(null);
		// A weight of 0.5 shares extra height evenly between contents and details. The outer
		// split's 0.0 gives all extra width to the right side, so the hierarchy keeps its width.
		centreSplit.setResizeWeight(0.5);
		centreSplit.setOneTouchExpandable(false);
		centreSplit.setContinuousLayout(true);

		leftSplit = new SHSplitPane(SHSplitPane.HORIZONTAL_SPLIT);
		leftSplit.setDividerLocation(0.3);
		leftSplit.setLeftComponent(hierarchyPanel);
		leftSplit.setRightComponent(centreSplit);
		leftSplit.setBorder(null);
		leftSplit.setResizeWeight(0.0);
		leftSplit.setOneTouchExpandable(false);
		leftSplit.setContinuousLayout(true);

		leftSplit.addPropertyChangeListener(sliderChangeListener);
		centreSplit.addPropertyChangeListener(sliderChangeListener);

	}

	/**
	 * Acts only on LAST_DIVIDER_LOCATION_PROPERTY, which a split pane fires when its divider
	 * location changes; every other property change is ignored.
	 */
	PropertyChangeListener sliderChangeListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent changeEvent) {
			String propertyName = changeEvent.getPropertyName();

			if (propertyName.equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)) {
				notifyListenerOfSizeChange();
			}

		}
	};

	public interface HierarchyResizeListener {

		public void hierarchyResized(int leftSplitLocation,
				int centreSplitLocation);
	}

	/**
	 * Demo: shows the three panels colour-coded in a test frame, then hides the details panel.
	 */
	public static void main(String[] args) throws InterruptedException {
		JFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
		HierarchyPanel hp = new HierarchyPanel();
		
		hp.getContentsPanel().setBorder(BorderFactory.createLineBorder(Color.red));
		hp.getContentsPanel().setBackground(new Color(255,220,220));
		hp.getDetailsPanel().setBackground(new Color(220,255,220));
		hp.getDetailsPanel().setBorder(BorderFactory.createLineBorder(Color.green));
		hp.getHierarchyPanel().setBackground(new Color(220,220,255));
		hp.getHierarchyPanel().setBorder(BorderFactory.createLineBorder(Color.blue));
		
		frame.getContentPane().add(hp.getRootComponent());
		frame.setVisible(true);
		hp.setDetailsPanelVisible(false);
		
		Thread.sleep(1000);
	}

	public boolean isDetailsPanelVisible() {
		return detailsPanel.isVisible();
	}

}
