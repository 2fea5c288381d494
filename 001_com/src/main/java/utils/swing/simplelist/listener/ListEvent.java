package utils.swing.simplelist.listener;

/**
 * One block of changes to a list: the elements at positions blockStart to blockEnd (inclusive)
 * were inserted, removed or updated.
 */
public class ListEvent {

	public static final int INSERT = 0;
	public static final int DELETE = 1;
	public static final int UPDATE = 2;

	private final Object source;
	private final int blockType;
	private final int blockStart;
	private final int blockEnd;

	public ListEvent(Object source, int blockType, int blockStart, int blockEnd) {
		this.source = source;
		this.blockType = blockType;
		this.blockStart = blockStart;
		this.blockEnd = blockEnd;
	}

	public Object getSource() {
		return source;
	}

	public int getBlockType() {
		return blockType;
	}

	public int getBlockStart() {
		return blockStart;
	}

	public int getBlockEnd() {
		return blockEnd;
	}

	@Override
	public String toString() {
		return new String[] { "insert", "delete", "update" }[blockType] + " " + blockStart + ".." + blockEnd;
	}
}
