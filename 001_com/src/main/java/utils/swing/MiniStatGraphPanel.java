package utils.swing;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel that shows a MiniStatGraph of the last data set given to it, filling the panel.
 */
public class MiniStatGraphPanel extends JPanel {

	private final MiniStatGraph graph;
	private double[] data;

	public MiniStatGraphPanel(MiniStatGraph graph) {
		this.graph = graph;
		setOpaque(false);
	}

	public void setData(double[] data) {
		this.data = data;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		graph.paint(g, data, 0, 0, getWidth(), getHeight());
	}
}
