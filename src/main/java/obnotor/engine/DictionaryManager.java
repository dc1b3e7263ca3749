package obnotor.engine;

import obnotor.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Finds and loads dictionaries. Each folder on the access path holds an index,
 * <tt>dictionaries.properties</tt>, with a line <tt>&lt;name&gt;=&lt;encoding&gt;</tt> for
 * each dictionary, whose word list is <tt>&lt;name&gt;.txt</tt> beside it, and optionally a line
 * <tt>&lt;name&gt;.copyright=&lt;notice shown with it&gt;</tt>. The dictionaries shipped with
 * the program are used when no path is given.
 */
public class DictionaryManager {

	private static final String INDEX = "dictionaries.properties";

	Logger logger;

	/**
	 * The URLs of the indexes on the access path.
	 */
	private ArrayList indexes_ = new ArrayList();

	/**
	 * The dictionaries found, read on first use.
	 */
	private DictionaryManagerItem[] languages_;

	/**
	 * @param path the folders to look in, separated by the path separator, or <tt>null</tt>
	 */
	public DictionaryManager(String path) throws IOException {
		setAccessPath(path);
	}

	/**
	 * Looks in these folders only.
	 *
	 * @param path the folders, separated by the path separator, or <tt>null</tt> for the
	 *   dictionaries shipped with the program
	 */
	public void setAccessPath(String path) throws IOException {
		indexes_.clear();
		if(path == null) {
			indexes_.add(DictionaryManager.class.getResource("/obnotor/dict/" + INDEX));
			languages_ = null;
		} else {
			addAccessPaths(path);
		}
	}

	/**
	 * Also looks in these folders, separated by the path separator.
	 */
	public void addAccessPaths(String paths) throws IOException {
		for(StringTokenizer tok = new StringTokenizer(paths, File.pathSeparator); tok.hasMoreTokens();) {
			indexes_.add(new File(tok.nextToken(), INDEX).toURI().toURL());
		}
		languages_ = null;
	}

	/**
	 * Returns the dictionaries on the access path, sorted by name.
	 */
	public DictionaryManagerItem[] listLanguages() throws IOException {
		if(languages_ == null) {
			ArrayList list = new ArrayList();
			for(int i = 0; i < indexes_.size(); ++i) {
				URL index = (URL)indexes_.get(i);
				if(index == null) {
					continue;
				}
				Properties names = new Properties();
				try {
					InputStream in = index.openStream();
					try {
						names.load(in);
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
					log("no dictionary index " + index);
					continue;
				}
				ArrayList keys = new ArrayList(names.stringPropertyNames());
				Collections.sort(keys);
				for(int k = 0; k < keys.size(); ++k) {
					String name = (String)keys.get(k);
					if(name.indexOf('.') < 0) {
						String local = Locale.forLanguageTag(name.replace('_', '-')).getDisplayName();
						list.add(new DictionaryManagerItem(name, local.length() == 0 ? name : local,
							names.getProperty(name), new URL(index, name + ".txt"),
							names.getProperty(name + ".copyright")));
					}
				}
			}
			languages_ = (DictionaryManagerItem[])list.toArray(new DictionaryManagerItem[list.size()]);
		}
		return languages_;
	}

	/**
	 * Returns the dictionary of that name, or <tt>null</tt>.
	 */
	public DictionaryManagerItem getLanguageInfo(String name) throws IOException {
		DictionaryManagerItem[] items = listLanguages();
		for(int i = 0; i < items.length; ++i) {
			if(items[i].name.equals(name)) {
				return items[i];
			}
		}
		return null;
	}

	/**
	 * Returns the language of a dictionary. Each dictionary here is named after its language.
	 */
	public static String getLanguage(String dictName) {
		return dictName;
	}

	/**
	 * Loads the dictionary of that name.
	 *
	 * @param firstMember a dictionary of the same language whose character rules are shared, or
	 *   <tt>null</tt>
	 */
	public TLex load(String dictName, TLex firstMember) throws IOException {
		DictionaryManagerItem item = getLanguageInfo(dictName);
		if(item == null) {
			throw new FileNotFoundException("no such dictionary: " + dictName);
		}
		CompiledTLex dict = new CompiledTLex(item.url.toString(), item.encoding, item.copyright, firstMember);
		reloadCompiledDictionary(dict);
		return dict;
	}

	/**
	 * Loads an editable dictionary from a file. A file that does not exist yet gives an empty
	 * dictionary, written there when it is saved.
	 */
	public TLex load(URL url, TLex firstMember) throws IOException, SpellException {
		EditableTLex dict = new EditableTLex(url.toString(), firstMember);
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF8"));
		} catch (FileNotFoundException e) {
			return dict;
		}
		try {
			dict.load(in, true);
		} finally {
			in.close();
		}
		return dict;
	}

	/**
	 * Told that a compiled dictionary is no longer in use; it keeps nothing open.
	 */
	public void releaseCompiledDictionary(Object location) {
		log("released " + location);
	}

	/**
	 * Gives a compiled dictionary its words again: those it had if they are still in memory,
	 * else those read from its word list.
	 */
	public void reloadCompiledDictionary(CompiledTLex dict) throws IOException {
		if(dict.restore()) {
			return;
		}
		log("loading " + dict.getLocation());
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(dict.getLocation()).openStream(),
			dict.encoding == null ? "UTF8" : dict.encoding));
		try {
			dict.setReader(in);
		} finally {
			in.close();
		}
	}

	private void log(String msg) {
		if(logger != null) {
			logger.log(msg);
		}
	}
}
