package com.vmware.vshield.vsm.secure;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is generally used for Big Endian bit strings rather than unicode
 * strings.
 */
public class BitString {
	byte[] bytes;
	int byteCount;

	public BitString() {
		bytes = new byte[0];
		byteCount = 0;
	}

	private int getByteCount(int bitCount) {
		if ((bitCount % 8) != 0) {
			throw new InvalidParameterException(
					"bitsToCopy must be a multiple of 8.");
		}

		return bitCount / 8;
	}

	private int expandByBits(int bitCount) {
		int addByteCount = getByteCount(bitCount);

		expandToBytes(byteCount + addByteCount);
		return addByteCount;
	}

	private void expandToBytes(int newByteCount) {
		if (newByteCount > bytes.length) {
			bytes = Arrays.copyOf(bytes, newByteCount);
		}
	}

	private void addByte(int byteValue) {
		bytes[byteCount++] = (byte) (byteValue & 0xFF);
	}

	private int getUnsignedByte(int index) {
		return bytes[index] & 0xFF;
	}

	public BitString(BitString bitString) {
		bytes = Arrays.copyOf(bitString.bytes, bitString.bytes.length);
		byteCount = bitString.byteCount;
	}

	public BitString(long newValue, int length) {
		this();

		concat(newValue, length);
	}

	/**
	 * Initializes the BitString from the supplied byte array. The supplied
	 * array is copied and is not taken over by the BitString instance.
	 *
	 * @param newbytes
	 */
	public BitString(byte[] newbytes) {
		bytes = Arrays.copyOf(newbytes, newbytes.length);
		byteCount = newbytes.length;
	}

	/**
	 * Parses bit string from a hexadecimal string.
	 *
	 * @param hexString
	 */
	public BitString(String hexString, int bitsToCopy) {
		this();

		concat(hexString, bitsToCopy);
	}

	/**
	 * Parses bit string from a hexadecimal string.
	 *
	 * @param hexString
	 */
	public BitString(String hexString) {
		this();

		hexString = hexString.trim();

		// round up to next byte count.
		int byteCount = ((hexString.length() - 1) / 2) + 1;

		concat(hexString, byteCount * 8);
	}

	/**
	 * Copies two's complement big-endian bit string to BitString internal
	 * representation. Appends the new bit string to current one internally.
	 *
	 * @param value
	 * @param bitsToCopy
	 * @return BitString for chaining.
	 */
	public BitString concat(long value, int bitsToCopy) {
		int addByteCount = expandByBits(bitsToCopy);

		byte byte4 = (byte) (value & 0xFF);
		value >>= 8;
		byte byte3 = (byte) (value & 0xFF);
		value >>= 8;
		byte byte2 = (byte) (value & 0xFF);
		value >>= 8;
		byte byte1 = (byte) (value & 0xFF);

		switch (addByteCount) {
		case 8:
			addByte((int) (value >> 32));
			// fall through
		case 7:
			addByte((int) (value >> 24));
			// fall through
		case 6:
			addByte((int) (value >> 16));
			// fall through
		case 5:
			addByte((int) (value >> 8));
			// fall through
		case 4:
			addByte(byte1);
			// fall through
		case 3:
			addByte(byte2);
			// fall through
		case 2:
			addByte(byte3);
			// fall through
		case 1:
			addByte(byte4);
			break;
		default:
			break;
		}

		return this;
	}

	/**
	 * Concatenates the bytes of another bit string to the internal bytes.
	 *
	 * @param addString
	 * @return BitString for chaining.
	 */
	public BitString concat(BitString addString) {
		if (addString == null) {
			return this;
		}

		int addByteCount = expandByBits(addString.getSize());
		return concat(addString.bytes, addByteCount);
	}

	/**
	 * Concatenates the bytes from a byte array to the internal bytes.
	 *
	 * @param addBytes
	 * @return BitString for chaining.
	 */
	public BitString concat(byte[] addBytes) {
		if (addBytes == null) {
			return this;
		}

		return concat(addBytes, addBytes.length);
	}

	private final static Map<Character, Integer> charValues = new HashMap<Character, Integer>() {
		{
			put('0', 0);
			put('1', 1);
			put('2', 2);
			put('3', 3);
			put('4', 4);
			put('5', 5);
			put('6', 6);
			put('7', 7);
			put('8', 8);
			put('9', 9);
			put('a', 10);
			put('b', 11);
			put('c', 12);
			put('d', 13);
			put('e', 14);
			put('f', 15);
		}
	};

	/**
	 * Copies hex string bytes to BitString internal representation. Appends the
	 * new hex string to current one internally.
	 *
	 * @param noOfBits
	 * @param hexString
	 * @return BitString for chaining.
	 */
	public BitString concat(String hexString, int noOfBits) {
		int addByteCount = expandByBits(noOfBits);

		hexString = hexString.trim();

		if ((addByteCount * 2) != hexString.length()) {
			throw new InvalidParameterException("Length of " + hexString + "("
					+ hexString.length() + ") should be "
					+ (addByteCount * 2) + " to supply " + noOfBits + " bits.");
		}

		for (int charIndex = 0; addByteCount-- > 0;) {
			char char1 = Character.toLowerCase(hexString.charAt(charIndex++));
			char char2 = Character.toLowerCase(hexString.charAt(charIndex++));
			int byteValue = charValues.get(char1);
			byteValue = byteValue << 4;
			byteValue += charValues.get(char2);
			addByte(byteValue);
		}

		return this;
	}

	/**
	 * Returns a copy of bytes which can fit exactly to the bit string.
	 *
	 * @return
	 */
	public byte[] getBytes() {
		return Arrays.copyOf(bytes, byteCount);
	}

	/**
	 * Returns size of bit string in number of bits.
	 *
	 * @return
	 */
	public int getSize() {
		return byteCount * 8;
	}

	/**
	 * Removes higher bits so that the bit string is correctly represented by
	 * the specified number of bits.
	 *
	 * @param bitCount
	 *            number of bits.
	 */
	public void mod(int bitCount) {
		int newByteCount = getByteCount(bitCount);

		if (newByteCount < byteCount) {
			int end = byteCount;
			int start = end - newByteCount;
			bytes = Arrays.copyOfRange(bytes, start, end);
			byteCount = newByteCount;
		}
	}

	/**
	 * Appends the first addByteCount bytes of the input array to the internal
	 * bytes.
	 *
	 * @param inputBytes
	 *            bytes to copy
	 * @param addByteCount
	 *            number of bytes to copy
	 * @return BitString for chaining
	 */
	private BitString concat(byte[] inputBytes, int addByteCount) {
		if (inputBytes == null) {
			return this;
		}
		expandToBytes(byteCount + addByteCount);
		for (int i = 0; i < addByteCount; i++) {
			addByte(inputBytes[i]);
		}
		return this;
	}

	/**
	 * Appends the left most bits of a bit string to current one.
	 *
	 * @param inputString
	 *            input bit string.
	 * @param noOfBitsToReturn
	 *            number of bits to append. Must be a multiple of 8.
	 * @return BitString for chaining
	 */
	public BitString concatLeftmostBits(BitString inputString,
			int noOfBitsToReturn) {
		int addByteCount = getByteCount(noOfBitsToReturn);
		return concat(inputString.bytes, addByteCount);
	}

	/**
	 * Adds the given bit string as a big-endian unsigned number, ignoring
	 * overflow.
	 *
	 * @param other
	 */
	public BitString add(BitString other) {
		if (other.byteCount <= byteCount) {
			int thisIndex = byteCount;
			int otherIndex = other.byteCount;
			int carry = 0;

			while (--thisIndex >= 0) {
				if (--otherIndex < 0) {
					if (carry > 0) {
						do {
							// Ignores overflow
							if (++bytes[thisIndex] != 0) {
								break;
							}
						} while (--thisIndex >= 0);
					}
					return this;
				} else {
					int newValue = getUnsignedByte(thisIndex)
							+ other.getUnsignedByte(otherIndex) + carry;
					bytes[thisIndex] = (byte) (newValue & 0xFF);
					carry = newValue >> 8;
				}
			}
		} else { // swap bit strings so the longer one is the accumulator.
			// trying to preserve current one.
			BitString newBitString = new BitString(other).add(this);

			// take bytes over from newBitString
			bytes = newBitString.bytes;
			byteCount = newBitString.byteCount;
		}

		return this;
	}

	private static char[] hexChars = "0123456789abcdef".toCharArray();

	private String getByteString(int value) {
		int low = value & 0x0F;
		int high = (value >> 4) & 0x0F;

		return "" + hexChars[high] + hexChars[low];
	}

	public static String toString(byte[] bytes, int count) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < count; i++) {
			byte b = bytes[i];
			sb.append(hexChars[(b >> 4) & 0x0F]);
			sb.append(hexChars[b & 0x0F]);
		}

		return sb.toString();
	}

	public static String toString(byte[] bytes) {
		return toString(bytes, bytes.length);
	}

	/**
	 * converts bit string to hexadecimal string.
	 */
	@Override
	public String toString() {
		if (byteCount == 0) {
			return "<empty>";
		}
		return toString(bytes, byteCount);
	}
}
