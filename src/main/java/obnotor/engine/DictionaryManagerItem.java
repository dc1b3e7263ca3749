package obnotor.engine;

import java.net.URL;

/**
 * Describes one dictionary a {@link DictionaryManager} can load.
 */
public class DictionaryManagerItem {

	/**
	 * The name used to select the dictionary, such as "en_US".
	 */
	public String name;
	/**
	 * The name shown to the user.
	 */
	public String local;
	/**
	 * The encoding of the dictionary files, or <tt>null</tt> for the default.
	 */
	public String encoding;
	/**
	 * The word list.
	 */
	URL url;
	/**
	 * The copyright notice shown with the dictionary, or <tt>null</tt>.
	 */
	String copyright;

	DictionaryManagerItem(String name, String local, String encoding, URL url, String copyright) {
		this.name = name;
		this.local = local;
		this.encoding = encoding;
		this.url = url;
		this.copyright = copyright;
	}
}
