package com.vmware.vshield.vsm.secure;

/**
 * Implements Continuous Random Number Generator Test. Exception thrown from
 * ByteSource will be passed as is. Byte pairs that duplicate the previous pair
 * are discarded.
 */

public class CRNGT implements ByteSource {
	private final ByteSource source;

	private enum State {
		INIT, READ_B2, RET_B3, READ_B0, RET_B1
	}

	private State state = State.INIT;
	private int b0, b1, b2, b3;

	public CRNGT(ByteSource source) {
		this.source = source;
	}

	private int nextByte() throws Exception {
		return source.readByte() & 0xff;
	}

	private boolean isDuplicate() {
		return (b0 == b2) && (b1 == b3);
	}

	// as allowed for readByte(), exceptions from source is passed through.
	@Override
	public int readByte() throws Exception {
		while (true) {
			switch (state) {
			case INIT:
				b0 = nextByte();
				b1 = nextByte();
				// fall through
			case READ_B2: // repeat for the first time too
				do {
					b2 = nextByte();
					b3 = nextByte();
				} while (isDuplicate());

				state = State.RET_B3;
				return b2;
			case RET_B3:
				state = State.READ_B0;
				return b3;
			case READ_B0:
				do {
					b0 = nextByte();
					b1 = nextByte();
				} while (isDuplicate());

				state = State.RET_B1;
				return b0;
			case RET_B1:
				state = State.READ_B2;
				return b1;
			default:
				state = State.INIT;
				break;
			}
		}
	}
}
