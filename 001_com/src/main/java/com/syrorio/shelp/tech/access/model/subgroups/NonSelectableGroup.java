package com.syrorio.shelp.tech.access.model.subgroups;

/** Marker for rows that can't be selected, e.g. blank rows and headings. */
public interface NonSelectableGroup
{

}
