package utils.dataservice;

/**
 * A list of time-stamped values, addressed by index from 0.
 */
public interface DataList {

	long size();

	double getTime(long index);

	Object getValue(long index);
}
