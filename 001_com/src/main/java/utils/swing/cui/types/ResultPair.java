package utils.swing.cui.types;

/**
 * One filled-out form value: the field's label (the key) and what was entered.
 */
public class ResultPair {

	private final String key;
	private String value;

	public ResultPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
