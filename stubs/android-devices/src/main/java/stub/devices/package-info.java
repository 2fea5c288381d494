/**
 * Stand-ins of the card readers and cards that 002_com's tests talk to (Robolectric shadows of what Robolectric
 * lacks, such as NfcB, and card emulators answering the frames and APDUs the reader code sends). Compiled as test
 * sources of 002_com.
 */
package stub.devices;
