package utils.dataservice.local;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import utils.dataservice.DataList;
import utils.dataservice.UnsupportedDataTypeException;
import utils.dataservice.local.datalist.BooleanList;
import utils.dataservice.local.datalist.DoubleList;
import utils.dataservice.local.datalist.StringList;

/** 
 * Local based DataList. Data is stored locally in file format.
 */
public abstract class LocalDataList implements DataList {

	// supported data types and the list classes implementing them, matched by index
	private static Class[] supportedDataTypes = { String.class, Double.class,
			Boolean.class };
	/**
	 * Kept parallel to supportedDataTypes; the index found there picks the list class here.
	 */
	private static Class[] supportedDataList = { StringList.class,
			DoubleList.class, BooleanList.class };
	
	protected File file;

	public LocalDataList(File file) {
		this.file = file;
	}

	/**
	 * Returns the index for supported data class. Index is required by
	 * dataservice classes to serialize a DataService class.
	 * 
	 * @param clazz
	 *            the class supported by dataserivce
	 * @return the index for supported data class if supported otherwise -1
	 */
	public final static int getIndexForDataType(Class clazz) {
		// Uses equals, so subclasses do not match, and if a type was added twice the first entry
		// wins.
		for (int i = 0; i < supportedDataTypes.length; i++) {
			if (supportedDataTypes[i].equals(clazz))
				return i;
		}

		return -1;
	}

	/**
	 * Returns class for supported data class index. Index is required by
	 * dataservice classes to serialize a DataService class.
	 * 
	 * @param index
	 * @return the class for index
	 */
	public final static Class getDataTypeForIndex(int index) {
		// Throws ArrayIndexOutOfBoundsException for -1 or any index past the registered types.
		return supportedDataTypes[index];
	}

	/**
	 * Maps canonical working-directory paths to open lists; access is guarded by this map's
	 * monitor.
	 */
	private static HashMap fileMap = new HashMap();
	
	/**
	 * Creates a DataList for given type
	 * 
	 * @param dataListType
	 *            the data type of data
	 * @param workingDir
	 *            the work dir
	 * @return a DataList
	 * @throws UnsupportedDataTypeException
	 * @throws IOException
	 */
	public static LocalDataList newList(Class dataListType, File workingDir)
			throws UnsupportedDataTypeException, IOException {
		synchronized (fileMap) {
			// check if file already exists in memory
			String path = workingDir.getCanonicalPath();
			// The lookup uses only the path, so a later call with another type for the same
			// directory returns the list created first.
			LocalDataList list = (LocalDataList) fileMap.get(path);
	
			if (list != null)
				return list;
	
			// file does not exist in memory. This means that there is
			// only one instance of a data list open at any time.
			for (int i = 0; i < supportedDataTypes.length; i++) {
				if (supportedDataTypes[i].equals(dataListType)) {
					try {
						Constructor constructor = supportedDataList[i]
								.getConstructor(File.class);
						Object dataListObject = constructor.newInstance(workingDir);
						// A class that is not a LocalDataList is not cached, and the loop goes on
						// to the unsupported-type exception below.
						if (dataListObject instanceof LocalDataList) {
							//put it in memory
							fileMap.put(path, dataListObject);
							return (LocalDataList) dataListObject;
						}
						
					} catch (Throwable e) {
						// Unwraps constructor exceptions so the reported cause is the list's own
						// failure.
						if (e instanceof InvocationTargetException)
							e = ((InvocationTargetException) e).getTargetException();
	
						throw new UnsupportedDataTypeException(
								"Unable to instantiate data type list for type "
										+ dataListType.getName(), e);
					}
				}
			}
	
			throw new UnsupportedDataTypeException("The type "
					+ dataListType.getName() + " is not a support data type");
		}
	}

	/**
	 * This method can be used to add new data list that are not supported by
	 * default list types in dataservice.
	 * 
	 * @param dataTypeClass
	 *            it's class will be returned by <code>getDataClass</code>
	 * @param dataListClass
	 */
	public static void addNewListImplementation(Class dataTypeClass,
			Class dataListClass) {
		// Appends to both arrays at the same index, so the new type maps to its list class.
		Class[] replace = new Class[supportedDataTypes.length + 1];
		System.arraycopy(supportedDataTypes, 0, replace, 0,
				supportedDataTypes.length);
		replace[supportedDataTypes.length] = dataTypeClass;
		supportedDataTypes = replace;

		replace = new Class[supportedDataList.length + 1];
		System.arraycopy(supportedDataList, 0, replace, 0,
				supportedDataList.length);
		replace[supportedDataList.length] = dataListClass;
		supportedDataList = replace;
	}

	/**
	 * Returns the class of objects held by this list
	 * 
	 * @return class of objects in this list.
	 */
	public abstract Class getDataClass();

	/**
	 * 
	 * Returns the size of the list.
	 * 
	 * @return size of this List
	 */
	public abstract long size();

	public abstract void add(double timestamp, Object value);

	/**
	 * @param index
	 * @return the time at the specified index
	 */
	public abstract double getTime(long index);

	/**
	 * 
	 * @param index
	 * @return the value at the specified index
	 */
	public abstract Object getValue(long index);

	/**
	 * Closes the list.
	 * 
	 * @throws IOException
	 */
	public abstract void close() throws IOException;

	/**
	 * Flushes the list.
	 * 
	 * @throws IOException
	 */
	public abstract void flush() throws IOException;

	/**
	 * The flag is ignored here, and subclasses can override this method.
	 */
	public void add(double timestamp, Object value, boolean keepOriginalTimeStamp) {
		add(timestamp, value);
	}

	public static void removeCachedList(LocalDataList dataList) throws IOException {
		synchronized (fileMap) {
			// Uses the same canonical-path key as newList, so the next newList for this directory
			// builds a fresh instance.
			String path = dataList.file.getCanonicalPath();
			fileMap.remove(path);
		}
	}

}
