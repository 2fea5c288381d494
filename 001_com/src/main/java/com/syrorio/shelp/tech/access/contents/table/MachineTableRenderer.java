/*
 * Renders one machine row per cell. The label part shows the machine name and icon, uses grey text
 * when the machine is unavailable, and shows a warning gradient on a hash mismatch. paint then
 * shrinks the label to its preferred width and hands the rest of the row to
 * MachineTableColumns.callPaintMethods, which receives this renderer as the column painter.
 * getTableCellRendererComponent must run before paint, because it stores the row's machine and
 * info in fields that every paint method reads. After each paint, the machine is reported to the
 * group list through justPainted.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.tech.customer.OSIconLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.UIManager;

import utils.swing.MiniStatGraph;
import utils.swing.components.AlertGradientTableCellRenderer;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

public class MachineTableRenderer extends AlertGradientTableCellRenderer implements MachineTableColumns.MachineColumnPainter
{
	/**
	 * Per-cell state shared between getTableCellRendererComponent and the paint methods; one
	 * renderer serves every cell, so these fields only hold the row being painted now.
	 */
	private Machine machine;
	private MachineInfo info;
	/**
	 * The same two graph objects are reused for every row, each with a 100.0 maximum.
	 */
	MiniStatGraph cpu=new MiniStatGraph(AccessStyle.MINISTAT_BG,MiniStatGraph.GREEN,100.0);
	MiniStatGraph mem=new MiniStatGraph(AccessStyle.MINISTAT_BG,MiniStatGraph.BLUE,100.0);
	
	private TableGroupPanel tableGroupPanel;
	
	private boolean showMachineIcons=true;
	/**
	 * Stays true when the constructor receives null permissions.
	 */
	private boolean showMonitoring=true;
	
	public MachineTableRenderer(TableGroupPanel tableGroupPanel, boolean showMachineIcons, TechGroupPermissions permissions)
	{
		setShowMachineIcons(showMachineIcons);
		this.tableGroupPanel=tableGroupPanel;
		
		if(permissions!=null)
			showMonitoring=permissions.canViewMonitoring();
	}
	
	public void setShowMachineIcons(boolean showMachineIcons)
	{
		this.showMachineIcons=showMachineIcons;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The cast requires the superclass to return an AlertGradientTableCellRenderer.
		AlertGradientTableCellRenderer label=(AlertGradientTableCellRenderer)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Any non-Machine value throws ClassCastException here.
		machine=(Machine)value;
		if(machine==null)
		{
			// Clearing info makes the IP, hostname, user and graph painters draw nothing for an
			// empty cell.
			info=null;
			label.setText(" ");
			label.setIcon(null);
			label.setWarningBackground(null,true);

			label.setForeground(UIManager.getColor("Table.foreground"));
		}
		else
		{
			info=machine.getMachineInfo();

			if(machine.getMachineName()!=null)
				label.setText(" "+machine.getMachineName().getName());
			else
				label.setText(" ");

			if(machine.isAvailable())
				label.setForeground(UIManager.getColor("Table.foreground"));
			else
				label.setForeground(Color.GRAY);
			
			// Selected rows skip the warning gradient, so the selection colour stays visible.
			if(!isSelected&&machine.isProblemHashMismatch())
			{
				label.setWarningBackground(SHStyle.WARNING_GRADIENT_COLOR,true);
			}
			else
				label.setWarningBackground(null,true);
			
			if(showMachineIcons)
			{
				MachineUIMetadata uiMetadata=(MachineUIMetadata)machine.getUIMetadata();
				if(uiMetadata!=null)
				{
					label.setIcon(uiMetadata.getIcon());
				}
				else
				{
					label.setIcon(null);
				}
			}
		}

		return label;
	}

	public Dimension getPreferredSize()
	{
		Dimension dim=super.getPreferredSize();

		// A value of -1 means the column widths are not known yet, so the full size is kept.
		if(MachineTableColumns.getColumnsWidth()==-1)
			return dim;

		// The label gets what is left after the columns, e.g. a cell 800 wide with 500 of columns
		// gives a label 300 wide.
		dim.width=getWidth()-MachineTableColumns.getColumnsWidth();

		return dim;
	}

	public void paint(Graphics g)
	{
		Graphics2D g2d=(Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int width=super.getWidth();
		final int height=super.getHeight();
		final Dimension prefSize=getPreferredSize();

		// The width is narrowed only while super.paint runs, so the label's text and icon stay in
		// the left part.
		setSize(prefSize.width, height);
		super.paint(g);

		//put the correct (super wide) size back so that the MachineTable's layoutManager handles resizing
		setSize(width, height);

		// Blanks the strip right of the label, e.g. from x=300 to x=800, before the columns are
		// drawn over it.
		g.setColor(getBackground());
		g.fillRect(prefSize.width, 0, width-prefSize.width, height);


		g.setColor(getForeground());
		g.setFont(AccessStyle.MACHINE_TABLE_FONT);
		// Each painter places its content at width plus a column's center offset, so the offsets
		// are measured from the cell's right edge.
		MachineTableColumns.callPaintMethods(g,width,height,this);
		
		tableGroupPanel.getGroupsList().justPainted(machine);
	}

	public void paintIP(Graphics g, int width, int height)
	{
		if(info!=null)
		{
			String[] ipMacs=info.getLocalIpMacs();
			if(ipMacs!=null&&ipMacs.length>0&&ipMacs[0]!=null)
			{
				String ip=ipMacs[0];
				int index=ip.indexOf('/');
				if(index!=-1)
					ip=ip.substring(0,index);
				paintText(g, ip, width, height, MachineTableColumns.ipCenter, 100);
			}
		}
	}

	public void paintWANIP(Graphics g, int width, int height)
	{
		if(info!=null)
		{
			String ip=info.getWanIP();
			if(ip!=null)
			{
				paintText(g, ip, width, height, MachineTableColumns.wanIpCenter, 100);
			}
		}
	}

	private void paintText(Graphics g, String text, int width, int height, int centerX, int columnWidth)
	{
		if(text==null)
			return;

		FontMetrics fm=g.getFontMetrics();
		// Baseline: with height 20 and descent 4, the text sits at y=15.
		int baseTextLine=height/2+fm.getDescent()+1;
		
		Shape currentClip=g.getClip();
		Rectangle bounds = currentClip.getBounds();
		
		try
		{
			// The column box starts half a column left of its center and is intersected with the
			// current clip, so long text cannot spill into a neighbour. For example, width 800,
			// center -300 and column 100 give x from 450 to 550.
			int x=width+centerX-columnWidth/2;
			int y=0;
			int w=columnWidth;
			int h=height;
				
			int x2=x+w;
			int y2=y+h;
			int newx=Math.max(x,bounds.x);
			int newy=Math.max(y,bounds.y);
			int newx2=Math.min(bounds.x+bounds.width,x2);
			int newy2=Math.min(bounds.y+bounds.height,y2);
			g.setClip(new Rectangle(newx, newy, newx2-newx, newy2-newy));

			g.drawString(text, width+centerX-columnWidth/2,baseTextLine);
		}
		finally
		{
			// The clip is restored in finally, so later columns are not clipped even if drawString
			// throws.
			g.setClip(currentClip);
		}

	}

	public void paintHostname(Graphics g, int width, int height)
	{
		if(info!=null)
		{
			final String hostname=info.getHostname();
			paintText(g, hostname, width, height, MachineTableColumns.hostnameCenter, 150);
		}
	}

	public void paintUsername(Graphics g, int width, int height)
	{
		if(info!=null)
		{
			final String user=info.getConsoleUser();
			paintText(g, user, width, height, MachineTableColumns.usernameCenter, 100);
		}
	}

	public void paintGraphs(Graphics g, int width, int height)
	{
		if(!showMonitoring)
			return;
		
		// Unavailable machines, or rows without info, get an empty graph area.
		if(info==null||machine==null||(!machine.isAvailable()))
		{
			//not available graph, blank
		}
		else
		{
			if(machine.allowMonitoring())
			{
				if(machine.isMonitored())
				{
					int pad=2;
					int barHeight=height-2*pad;
					// Each graph is 40 wide and centred on its column; with height 20 and pad 2,
					// the bars are 16 high.
					mem.paint(g,info.getMem(),width+MachineTableColumns.memCenter-20, pad, 40, barHeight);
					cpu.paint(g,info.getCpu(),width+MachineTableColumns.cpuCenter-20, pad, 40, barHeight);
				}
			}
			else if(machine.supportsMonitoring())
			{
				//monitoring is not allowed, show padlock
				ImageIcon deniedIcon = ImageLoader.getImageIcon("images/16/general/padlock.png");
				// The padlock is centred on the left edge of where the memory graph would be
				// drawn.
				g.drawImage( deniedIcon.getImage(),width+MachineTableColumns.memCenter-20 - deniedIcon.getIconWidth()/2, (height-deniedIcon.getIconHeight())/2, null);
			}
		}
	}

	public void paintOS(Graphics g, int width, int height)
	{
		ImageIcon osIcon;
		if(machine!=null)
		{
			if(machine.isAvailable())
			{
				// Unavailable machines get the disabled variant of the OS icon.
				osIcon=OSIconLoader.getOSIcon(machine.getOsBaseType(), machine.getOsVariant());
			}
			else
			{
				osIcon=OSIconLoader.getOSIconDisabled(machine.getOsBaseType(), machine.getOsVariant());
			}
		}
		else
		{
			osIcon=null;
		}

		if(osIcon!=null)
			g.drawImage(osIcon.getImage(), width+MachineTableColumns.osCenter-osIcon.getIconWidth()/2, (height-osIcon.getIconHeight())/2,null);
	}

	public void paintStatus(Graphics g, int width, int height)
	{
		if(machine!=null)
			StatusIcon.renderStatus(g, machine, width+MachineTableColumns.statusCenter, height/2);
	}

	/**
	 * Left empty because the name is drawn by the label itself in super.paint.
	 */
	public void paintMachineName(Graphics g, int width, int height)
	{
		// cell renderer text rendering
	}

	public void paintAlert(Graphics g, int width, int height)
	{
		// The flag is drawn only when at least one alert is triggered: yellow when the machine is
		// available, a silhouette when it is not.
		if(machine!=null&&machine.getMachineInfo()!=null&&machine.getMachineInfo().getTriggeredAlertIDs().size()>0)
		{
			Image image;

			if(machine.isAvailable())
				image=ImageLoader.getImage("images/16/general/flag_yellow.png");
			else
				image=ImageLoader.getImage("images/16/general/flag_silhouette.png");
			g.drawImage(image,width+MachineTableColumns.alertsCenter-image.getWidth(null)/2, (height-image.getHeight(null))/2, null);
		}
	}
}
