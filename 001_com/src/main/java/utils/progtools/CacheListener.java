package utils.progtools;

/** Told of each entry a cache evicts. */
public interface CacheListener
{
	public void removedFromCache(Object key, Object value);
}
