/*
 * Hands out one lock object per file path, made on first request under the map's monitor, so every
 * caller for that path shares it.
 */
package utils.dataservice.local;

import java.util.HashMap;

public class ListLock {
	
	
	private static HashMap<String, Object> lockMap = new HashMap<String,Object>();
	
	public static ListLock INSTANCE = new ListLock();

	public Object getListLock(String filePath) {
	
		Object toReturn;
		
		synchronized (lockMap){
			toReturn = lockMap.get(filePath);
			if (toReturn == null){
				toReturn = new Object();
				lockMap.put(filePath, toReturn);
			}
		}
		
		return toReturn;
	}
	
	

}
