package obnotor.util;

import obnotor.engine.SpellException;

/**
 * The source of the binary data of a compiled dictionary, such as the character tables read by
 * <tt>TLexRules.load</tt>.
 */
public interface DataReader {

	/**
	 * Reads a number stored in <tt>nbytes</tt> bytes, most significant byte first.
	 */
	int getInt(int nbytes) throws SpellException;

	/**
	 * Reads one byte.
	 */
	byte getByte() throws SpellException;

	/**
	 * Reads the next <tt>n</tt> bytes.
	 */
	byte[] getBytes(int n) throws SpellException;
}
