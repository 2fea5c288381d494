package com.syrorio.shelp.tech.access.model.subgroups;

/** Marker for groups that can be closed, such as Run tool and filter results groups.
 */
public interface ClosableGroupInterface
{

}
