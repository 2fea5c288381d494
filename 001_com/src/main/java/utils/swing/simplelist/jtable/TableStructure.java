package utils.swing.simplelist.jtable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A TableStructure for the SimpleTableModel.
 */
public class TableStructure{

    /**
     * Widths and editability stay unset, so every column is read-only and keeps the table's
     * default widths.
     */
    public static TableStructure createTableStructure(Class rowClass , String[] propertyNames ,
            String[] columnLabels){

        TableStructure structure=new TableStructure();
        structure.propertyNames=propertyNames;
        structure.columnLabels=columnLabels;
        structure.rowClass=rowClass;

        structure.createClasses();

        return structure;
    }

    /**
     * columnWidths and editable are indexed by column; editable must cover every column, because
     * isColumnEditable does not check its length.
     */
    public static TableStructure createTableStructure(Class rowClass , String[] propertyNames ,
            String[] columnLabels , int[] columnWidths , boolean[] editable){

        TableStructure structure=new TableStructure();
        structure.propertyNames=propertyNames;
        structure.columnLabels=columnLabels;
        structure.rowClass=rowClass;
        structure.columnWidths=columnWidths;
        structure.editable=editable;

        structure.createClasses();

        return structure;
    }

    /**
     * the property names, which are passed to java.lang.reflect.Field
     * in order to obtain the data value of the rowObject.
     * May also be the name of a method without arguments, which
     * is invoked to obtain the data value of the rowObject.
     */
    private String[] propertyNames=null;

    /**
     * the computed cell classes, used in getColumnClass(int).
     */
    private Class[] cellClass=null;

    private String[] columnLabels=null;

    private Class rowClass;

    /**
     * We try to cache the values to java.lang.reflect.Field declarations.
     * If we could obtain a field, we do store it in this array, otherwise
     * we store a null object.
     * We also use this array to obtain the data value for the
     * "getValueAt(row,column)" method.
     */
    private Field[] cachedFields=null;

    /**
     * Array of cached method references. For each property we try to
     * locate a method with the given name, which does not have any
     * arguments; otherwise a null object is stored.
     */
    private Method[] cachedMethods=null;

    private int[] columnWidths=null;

    private boolean[] editable=null;

    private int[] alignment=null;

    /**
     * the minWidth dimension for each column.
     * May be null, in which case nothing is done.
     */
    private int[] minWidths=null;

    /**
     * the maxWidth dimension for each column.
     * May be null, in which case nothing is done.
     */
    private int[] maxWidths=null;

    /**
     * Sets the preferred width for each single column.
     */
    public void setWidths(int[] widths){
        this.columnWidths=widths;
    }

    /**
     * Sets the minimum width for each single column.
     */
    public void setMinWidths(int[] minWidths){
        this.minWidths=minWidths;
    }

    /**
     * Sets the maximum width for each single column.
     */
    public void setMaxWidths(int[] maxWidths){
        this.maxWidths=maxWidths;
    }

    public void setAlignment(int[] alignment){
        this.alignment=alignment;
    }

    /**
     * Sends configuration data (e.g. column widths) to
     * the given table and performs a layout.
     */
    public void initTableDimensions(JTable table){

        TableColumn column=null;

        // Configuration arrays shorter than the column count leave the remaining columns
        // untouched, and a negative entry skips that column. Example: widths {120, -1} on three
        // columns sets only column 0 to a preferred width of 120.
        for(int i=0;i<table.getColumnModel().getColumnCount();i++){

            column=table.getColumnModel().getColumn(i);

            if(columnWidths!=null && columnWidths.length>i){

                int width=columnWidths[i];

                if(width>=0)
                    column.setPreferredWidth(width);
            }
            if(minWidths!=null && minWidths.length>i){

                int width=minWidths[i];

                if(width>=0)
                    column.setMinWidth(width);
            }
            if(maxWidths!=null && maxWidths.length>i){

                int width=maxWidths[i];

                if(width>=0)
                    column.setMaxWidth(width);
            }
        }

        // Lays the table out again so the new widths show without waiting for a resize.
        table.doLayout();
    }

    /**
     * The count comes from the labels, while the cached arrays are sized by propertyNames, so
     * columnLabels must not be longer than propertyNames.
     */
    public int getColumnCount(){
        return columnLabels.length;
    }

    /**
     * Returns the value of the given column for the row object, read from
     * the cached field or method, or the row object itself if neither exists.
     */
    public Object getValue(int column , Object rowObject){

        if(rowObject==null)
            return null;

        // A field wins over a method of the same name. If neither exists, including for a null
        // property name, the row object itself becomes the cell value.
        Field field=cachedFields[column];

        Method method=cachedMethods[column];

        if(field!=null){

            try{
                Object result=field.get(rowObject);

                return result;
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }else if(method!=null){

            try{
                Object result=method.invoke(rowObject);

                return result;
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        /*
         * last chance, return row Object
         */

        return rowObject;
    }

    /**
     * Sets the value for the property specified in the column
     * to the provided row.
     */
    public void setValue(Object newValue , Object row , int columnIndex){

        // Only columns backed by a field are written; for columns backed by a method or showing
        // the row object itself, the new value is dropped.
        Field field=cachedFields[columnIndex];

        Method method=cachedMethods[columnIndex];

        if(field!=null){
            try{
                field.set(row , newValue);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public Class getColumnClass(int column){
        return cellClass[column];
    }

    public String getColumnName(int columnIndex){
        return columnLabels[columnIndex];
    }

    /**
     * Runs only from the factory methods; the caches are never rebuilt, so they match the
     * propertyNames and rowClass given there.
     */
    private void createClasses(){

        cellClass=new Class[propertyNames.length];

        cachedFields=new Field[propertyNames.length];
        cachedMethods=new Method[propertyNames.length];

        for(int i=0;i<propertyNames.length;i++){

            String property=propertyNames[i];

            // A null property name leaves cellClass null for that column, so getColumnClass
            // returns null for it.
            if(property==null)
                continue;

            Field field=getField(property , rowClass);

            /*
             * cache the value for later use.
             */

            cachedFields[i]=field;

            /*
             * try to determine the methods class.
             */

            Method method=getMethod(property , rowClass);

            cachedMethods[i]=method;

            /*
             * try to determine the propertys class
             */

            if(field==null && method==null){
                cellClass[i]=Object.class;
            }else if(field!=null)
            {
                cellClass[i]=getNonPrimitiveClassFor(field.getType() );

                /*
                 * allow access to non-public fields
                 */

                field.setAccessible(true);
            }else{
                cellClass[i]=getNonPrimitiveClassFor(method.getReturnType() );

                /*
                 * allow access to non-public methods
                 */

                method.setAccessible(true);
            }
        }
    }

    /**
     * Maps primitive types to their wrapper classes.
     */
    private Class getNonPrimitiveClassFor(Class clazz){

        if(clazz.equals(Integer.class) || clazz.equals(int.class) )
            return Integer.class;

        if(clazz.equals(Short.class) || clazz.equals(short.class) )
            return Short.class;

        if(clazz.equals(Boolean.class) || clazz.equals(boolean.class) )
            return Boolean.class;

        if(clazz.equals(Double.class) || clazz.equals(double.class) )
            return Double.class;

        if(clazz.equals(Float.class) || clazz.equals(float.class) )
            return Float.class;

        if(clazz.equals(Byte.class) || clazz.equals(byte.class) )
            return Byte.class;

        if(clazz.equals(Long.class) || clazz.equals(long.class) )
            return Long.class;

        return clazz;
    }

    /**
     * getField finds public fields, inherited ones included; getDeclaredField then finds fields of
     * any access declared in rowClass itself, but not inherited non-public ones.
     */
    private static Field getField(String property , Class rowClass){

        Field field=null;

        /*
         * try to get the field, but ignore the exception.
         */

        try{
            field=rowClass.getField(property);
        }catch(Exception e){
        }

        /*
         * if we fail, try to get the declared field.
         * Don't throw the exception, this is just
         * a try.
         */

        if(field==null){
            try{
                field=rowClass.getDeclaredField(property);
            }catch(Exception e){
            }
        }

        return field;
    }

    /**
     * Only methods without parameters are found, using the same public-then-declared lookup as
     * getField.
     */
    private static Method getMethod(String methodName , Class rowClass){

        Method method=null;

        /*
         * try to get the method, which has no arguments
         */

        try{
            method=rowClass.getMethod(methodName);
        }catch(Exception e){
        }

        /*
         * Try to get the declared method, which also has no
         * arguments.
         */

        if(method==null)
            try{
                method=rowClass.getDeclaredMethod(methodName);
            }catch(Exception e){
            }

        return method;
    }

    public static void main(String[] args){

        TableStructure s=TableStructure.createTableStructure(Field.class ,
                new String[]{"signature" , "slot" , "name"} , new String[]{"1" , "2" , "3"});

        System.out.println(s);
    }

    public boolean isColumnEditable(int columnIndex){

        // Without an editable array every column is read-only.
        if(editable==null){
            return false;
        }

        return editable[columnIndex];
    }

    /**
     * Values go straight to JLabel.setHorizontalAlignment, so they should be SwingConstants such
     * as LEFT, CENTER or RIGHT; an entry of -1 also leaves that column as it is.
     */
    public int getAlignmentForColumn(int column){

        // -1 means no alignment was configured
        if(alignment==null)
            return -1;

        return alignment[column];
    }
}
