/*
 * Contract for groups that supply an icon to show beside them.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import javax.swing.Icon;

public interface IconnedInterface
{

	public Icon getIconForGroup(); 
	
}
