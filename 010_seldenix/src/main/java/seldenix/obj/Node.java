/*
 * Holds one tree entry: an id, a parent id, a display name, an image index and two parallel
 * Vectors of field names and field data. addItem appends to both Vectors so that index i names and
 * holds the same field. The Vector getters and setters copy element by element through a String
 * array, so the caller and the node never share a Vector. toString returns the name, which is the
 * text a JTree shows for the node.
 */
package seldenix.obj;

import java.util.Vector;

public class Node {
    private int nodeId = 0;
    private String name;
    private int parentId;
    private int imageIndex;
    private Vector fieldNames;
    private Vector fieldData;

    public Node() {
        super();
        this.parentId = parentId ;
        this.name = new String("");
        this.fieldNames = new Vector();
        this.fieldData = new Vector();
        imageIndex = 0;
    }

    /**
     * withBlankField true gives image index 0 and one blank name/data pair. false gives index -1 and no
     * fields.
     */
    public Node(int parentId,boolean withBlankField) {
        super();
        this.parentId = parentId;
        this.name = new String("");
        this.fieldNames = new Vector();
        this.fieldData = new Vector();
        // With a blank field the node starts with a field count of 1 and one empty name and one
        // empty value.
        if (withBlankField){
            imageIndex = 0;
            this.addItem("","");
        }else {
            imageIndex = -1;
        }
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int id) {
        nodeId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = new String(name);
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int index) {
        imageIndex = index;
    }

    public Vector getFieldNames() {
        Vector tempVect = new Vector();
        // copyInto into a String array throws ArrayStoreException if any element is not a String,
        // so the field Vectors must hold only Strings.
        String [] buffer = new String[fieldNames.size()];
        fieldNames.copyInto(buffer);
        for (int i = 0; i<buffer.length ; i++) {
            tempVect.addElement(buffer[i]);
        }
        return tempVect;
    }

    /**
     * Only the names are replaced; the data Vector is not checked against the new length, and
     * getFieldCount counts names only.
     */
    public void setFieldNames(Vector items) {
        fieldNames = new Vector();
        String [] buffer = new String[items.size()];
        items.copyInto(buffer);
        for (int i = 0; i<buffer.length ; i++) {
            fieldNames.addElement(buffer[i]);
        }
    }

    public Vector getFieldDatas() {
        Vector tempVect = new Vector();
        String [] buffer = new String[fieldData.size()];
        fieldData.copyInto(buffer);
        for (int i = 0; i<buffer.length ; i++) {
            tempVect.addElement(buffer[i]);
        }
        return tempVect;
    }

    public void setFieldData(Vector items) {
        fieldData = new Vector();
        String [] buffer = new String[items.size()];
        items.copyInto(buffer);
        for (int i = 0; i<buffer.length ; i++) {
            fieldData.addElement(buffer[i]);
        }
    }

    /**
     * The count comes from fieldNames alone, so callers reading getFieldData(i) for i below this
     * count rely on both Vectors having been kept the same length.
     */
    public int getFieldCount() {
        if( fieldNames == null)  return 0;
        if ( fieldNames.isEmpty() )  return 0;
        return fieldNames.size();
    }

    public void addItem(String fieldName,String fieldData1) {
        fieldNames.addElement(new String(fieldName));
        fieldData.addElement(new String(fieldData1));
    }

    /**
     * An index outside the Vector throws ArrayIndexOutOfBoundsException.
     */
    public String getFieldName(int Index) {

        return (String)fieldNames.elementAt(Index);
    }

    public String getFieldData(int Index) {
        return (String) fieldData.elementAt(Index);
    }

    public String toString() {
        return this.name;
    }
}
