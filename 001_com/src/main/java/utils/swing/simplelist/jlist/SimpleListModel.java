/*
 * Adapts a SimpleList to Swing's ListModel so a JList can show it. Size and element reads run
 * under the list's read lock. Each change the list reports is turned into a ListDataEvent and sent
 * to the registered listeners, directly when already on the event dispatch thread, otherwise
 * queued there.
 */
package utils.swing.simplelist.jlist;

import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;

/**
 * A ListModel implementation backed by a SimpleList.
 */
public class SimpleListModel implements ListModel{

    private SimpleList list;
    private final ArrayList<ListDataListener> listeners=new ArrayList<ListDataListener>();

    public SimpleListModel(SimpleList list){
        this.list=list;
        // Without this subscription, list changes would never reach the registered
        // ListDataListeners.
        list.addListListener(new SimpleListListener());
    }

    public SimpleList getUnderlyingList(){
        return list;
    }

    public Object getElementAt(int index){

        // The lock is taken before the try, so the finally block only releases a lock this call
        // actually acquired, even if get throws.
        list.getLock().getReadLock();

        try{
            return list.get(index);
        }finally{
            list.getLock().releaseReadLock();
        }
    }

    public int getSize(){

        list.getLock().getReadLock();

        try{
            return list.size();
        }finally{
            list.getLock().releaseReadLock();
        }
    }

    public void addListDataListener(ListDataListener l){
        listeners.add(l);
    }

    public void removeListDataListener(ListDataListener l){
        listeners.remove(l);
    }

    class SimpleListListener implements ListListener{

        public void listAltered(ListEvent event){

            int startIndex=event.getBlockStart();
            int endIndex=event.getBlockEnd();

            // Any block type other than 0, 1 or 2 falls back to INTERVAL_ADDED.
            int type=ListDataEvent.INTERVAL_ADDED;

            // map the list block type to the matching ListDataEvent type
            switch(event.getBlockType()){

            case 0:
                type=ListDataEvent.INTERVAL_ADDED;
                break;

            case 1:
                type=ListDataEvent.INTERVAL_REMOVED;
                break;

            case 2:
                type=ListDataEvent.CONTENTS_CHANGED;
                break;
            }

            // The block bounds pass through unchanged, so a block from 3 to 5 becomes an event
            // covering indices 3 through 5.
            ListDataEvent lde=new ListDataEvent(SimpleListModel.this , type , startIndex ,
                    endIndex);

            // Off the dispatch thread, the event is wrapped in an EventFirer and queued, so
            // listeners only ever run on the dispatch thread.
            if(EventQueue.isDispatchThread() ){
                fireListDataEvent(lde);
            }else{
                try{
                    SwingUtilities.invokeLater(new EventFirer(lde) );
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    class EventFirer implements Runnable{

        private ListDataEvent lde;

        public EventFirer(ListDataEvent lde){
            this.lde=lde;
        }

        public void run(){
            fireListDataEvent(lde);
        }
    }

    protected void fireListDataEvent(ListDataEvent listDataEvent){

        // Each listener gets exactly one callback, chosen by the event type; an event of any other
        // type reaches no listener.
        for(int i=0;i<listeners.size();i++){

            ListDataListener listDataListener=listeners.get(i);

            switch(listDataEvent.getType() ){
            case ListDataEvent.CONTENTS_CHANGED:
                listDataListener.contentsChanged(listDataEvent);
                break;

            case ListDataEvent.INTERVAL_ADDED:
                listDataListener.intervalAdded(listDataEvent);
                break;

            case ListDataEvent.INTERVAL_REMOVED:
                listDataListener.intervalRemoved(listDataEvent);
                break;

            }
        }
    }
}
