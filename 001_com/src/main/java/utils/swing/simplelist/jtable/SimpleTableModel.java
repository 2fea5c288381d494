package utils.swing.simplelist.jtable;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;

/**
 * A SimpleTableModel, to be used in conjunction with a SimpleList.
 * Define the table structure via a TableStructure object.
 *
 */
public class SimpleTableModel implements TableModel{

    /**
     * the list, whose contents we want to display in the table.
     */
    protected SimpleList list;

    /**
     * the table listeners.
     */
    private final ArrayList listeners=new ArrayList();

    private TableStructure tableStructure;

    /**
     * The list listener is registered here, so list changes reach table listeners for as long as
     * the list holds this model.
     */
    public SimpleTableModel(SimpleList list , TableStructure tableStructure){

        this.list=list;
        this.tableStructure=tableStructure;

        list.addListListener(new SimpleTableListener());
    }

    public SimpleList getBackingList(){
        return list;
    }

    public Class getColumnClass(int columnIndex){
        return tableStructure.getColumnClass(columnIndex);
    }

    public int getColumnCount(){
        return tableStructure.getColumnCount();
    }

    public String getColumnName(int columnIndex){
        return tableStructure.getColumnName(columnIndex);
    }

    public int getRowCount(){
        return list.size();
    }

    /**
     * A null row object gives a null cell value; see TableStructure.getValue.
     */
    public Object getValueAt(int rowIndex , int columnIndex){
        return tableStructure.getValue(columnIndex , list.get(rowIndex) );
    }

    public boolean isCellEditable(int rowIndex , int columnIndex){
        return tableStructure.isColumnEditable(columnIndex);
    }

    /**
     * Writes go through the TableStructure; only columns backed by a field actually change the row
     * object.
     */
    public void setValueAt(Object aValue , int rowIndex , int columnIndex){
        tableStructure.setValue(aValue , list.get(rowIndex) , columnIndex);
    }

    public void addTableModelListener(TableModelListener l){
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l){
        listeners.remove(l);
    }

    private void fireTableEvent(TableModelEvent tme){

        for(int i=0;i<listeners.size();i++){
            ( (TableModelListener)listeners.get(i) ).tableChanged(tme);
        }
    }

    /**
     * Call to notify that all row contents must be refreshed.
     */
    public void fireAllRowDataChanged(){
        // The source-only constructor marks all rows as changed, which a JTable treats as a full
        // data refresh.
        TableModelEvent tme=new TableModelEvent(this);

        if(EventQueue.isDispatchThread() )
            fireTableEvent(tme);
        else
            EventQueue.invokeLater(new EventFirer(tme) );
    }

    /**
     * Call to notify that the structure of the table has changed, for example
     * the number of columns.
     */
    public void fireStructureChanged(){
        // HEADER_ROW as the first row marks a structure change, so a JTable that creates its
        // columns from the model rebuilds them.
        TableModelEvent tme=new TableModelEvent(this , TableModelEvent.HEADER_ROW);

        if(EventQueue.isDispatchThread() )
            fireTableEvent(tme);
        else
            EventQueue.invokeLater(new EventFirer(tme) );

    }

    /**
     * Call to notify that one cell needs to be repainted.
     * Caller is responsible for ensuring that row and
     * column are within the bounds of the table.
     */
    public void fireCellChanged(int row , int column){
        // First and last row are both row, so the event covers exactly one cell. Example: (4, 2)
        // refreshes row 4, column 2 only.
        TableModelEvent tme=new TableModelEvent(this , row , row , column);

        if(EventQueue.isDispatchThread() )
            fireTableEvent(tme);
        else
            EventQueue.invokeLater(new EventFirer(tme) );
    }

    class EventFirer implements Runnable{

        private TableModelEvent lde;

        public EventFirer(TableModelEvent lde){
            this.lde=lde;
        }

        public void run(){
            fireTableEvent(lde);
        }
    }

    /**
     * Uses the same dispatch rule as the fire methods above: on the event dispatch thread fire at
     * once, otherwise queue. A block type other than 0, 1 or 2 falls back to INSERT.
     */
    class SimpleTableListener implements ListListener{

        /**
         * Get notified of a list event.
         */
        public void listAltered(ListEvent event){

            int startIndex=event.getBlockStart();
            int endIndex=event.getBlockEnd();

            int type=TableModelEvent.INSERT;

            // map the list block type to the matching TableModelEvent type
            switch(event.getBlockType() ){

            case 0:
                type=TableModelEvent.INSERT;
                break;

            case 1:
                type=TableModelEvent.DELETE;
                break;

            case 2:
                type=TableModelEvent.UPDATE;
                break;
            }

            // Column -1 is TableModelEvent.ALL_COLUMNS, so rows startIndex through endIndex are
            // affected in every column. Example: a block 3 to 5 of type 2 updates rows 3, 4 and 5.
            TableModelEvent tde=new TableModelEvent(SimpleTableModel.this , startIndex , endIndex ,
                    -1 , type);

            if(EventQueue.isDispatchThread() ){
                fireTableEvent(tde);
            }else{
                EventQueue.invokeLater(new EventFirer(tde) );
            }
        }
    }

    class AlignmentCellRenderer extends DefaultTableCellRenderer{

        public Component getTableCellRendererComponent(JTable table , Object value ,
                boolean isSelected , boolean hasFocus , int row , int column){

            Component component=super.getTableCellRendererComponent(table , value , isSelected ,
                    hasFocus , row , column);

            // Column is the view index passed by the JTable, converted to the model index before
            // it is used as the index into the alignment array.
            int alignment=tableStructure.getAlignmentForColumn(table.convertColumnIndexToModel(column) );

            // -1 means no alignment was configured for this column
            if(alignment==-1)
                alignment=JLabel.LEADING;

            if(component instanceof JLabel){
                JLabel label=(JLabel)component;
                label.setHorizontalAlignment(alignment);
            }

            return component;
        }
    }

    /**
     * Initializes the table.
     */
    public void assignToTable(JTable table){
        table.setModel(this);
        // Registered for Object.class only; columns whose class has its own JTable default
        // renderer, such as Number subclasses or Boolean, keep that renderer.
        table.setDefaultRenderer(Object.class , new AlignmentCellRenderer() );
    }
}
