package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.Filter;

import java.util.ArrayList;
import java.util.Iterator;

/** 
 * Shared logic for deciding which machines are shown by a set of filters. 
 */
public class FilterLogicUtil{

  static class FilterResult{
    ArrayList<Machine> allMachines;
    int included=0;
    int excluded=0;
  }
  
  /** Filters allMachines to an arraylist based on the filters configuration. */
  public static ArrayList<Machine> getShownMachines(Filter[] filters,ArrayList<Machine> allMachines){
    FilterResult result = new FilterResult();
    result.allMachines = new ArrayList<Machine>();
    
    boolean allHide = areAllHide(filters);
    for(Machine m : allMachines){
      processFilter(m,filters,result,allHide);
    }
    return result.allMachines;
  }
  
  public static FilterResult applyFiltersToMachines(Filter[] filters,Iterator<Machine> descendentElements){
    FilterResult result = new FilterResult();
    result.allMachines = new ArrayList<Machine>();
    
    boolean allHide = areAllHide(filters);
    
    while(descendentElements.hasNext()){
      Machine m = descendentElements.next();
      processFilter(m,filters,result,allHide);
    }
    return result;
  }
  
  /**
   * True only for a non-empty array that has no show filter. Null or empty gives false, and
   * processFilter then shows everything anyway.
   */
  private static boolean areAllHide(Filter[] filters) {
    boolean areAllHide = false;
    if(filters != null && filters.length>0){
      areAllHide = true;
      for(Filter f : filters){
        if(f.isShow()){ areAllHide = false; }
      }
    }else{
      return areAllHide;
    }
    return areAllHide;
  }
  
  private static void processFilter(Machine m, Filter[] filters, FilterResult result, boolean allHide) {
    // With null or empty filters, every machine is shown and counted as included.
    if(filters == null || filters.length == 0){
      result.allMachines.add(m);
      result.included++;
      return;
    }
   
    boolean machineProcessed = false;
    // The first filter whose include() matches decides the machine, so array order is priority.
    // Later matching filters are never consulted.
    for(Filter f : filters){
      if(f.include(m)){
        machineProcessed = true;
        if(f.isShow()){
          result.allMachines.add(m);
          result.included++;
        }else{
          result.excluded++;
        }
        break;
      }
    }
    // An unmatched machine is shown only when every filter is a hide filter. For example, filters
    // {hide A} show everything except A, but {show B, hide A} show only B.
    if(machineProcessed == false){
      // we couldnt find a filter that could deal with it, so by default we exclude everything all unless
      // everything would be marked hidden
      if(allHide){
        result.allMachines.add(m);
        result.included++;
      }else{
        result.excluded++;
      }
    }
  }
  
}
