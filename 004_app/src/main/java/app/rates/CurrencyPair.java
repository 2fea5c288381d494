/*
 * Hashtable key for an ordered from/to currency pair: two keys are equal only when both ids match
 * in the same order, so (1,2) and (2,1) are different keys.
 */
package app.rates;

final class CurrencyPair {
	private final int sourceId;
	private final int targetId;

	public CurrencyPair(int from, int to) {
		this.sourceId = from;
		this.targetId = to;
	}

	public final int hashCode() {
		// The hash is the bitwise AND of both ids, so equal pairs always hash alike; for example,
		// (3,5) hashes to 1.
		return this.sourceId & this.targetId;
	}

	public final String toString() {
		return this.sourceId + " -> " + this.targetId;
	}

	public final boolean equals(Object other) {
		if (other != null && other instanceof CurrencyPair) {
			return this.sourceId == ((CurrencyPair) other).sourceId && this.targetId == ((CurrencyPair) other).targetId;
		} else {
			return false;
		}
	}
}
