/*
 * Turns a sectioned .addon text resource into a page element. The constructor reads the whole file
 * into addOnData and seeds the element's own property map from its Properties section plus caller
 * overrides; later calls re-scan that text for the Dialog, Assets, UniqueHead and Body sections.
 * Publishing and the properties dialog both run section text through replaceVariables, which
 * resolves {$name} placeholders and {$if}/{$else}/{$end if} blocks against a CompositePropertySet.
 * That set layers the element's map under prefixed views (url., imageWidth., imageHeight.,
 * element., message., system.). Properties of type 1 hold asset names, which drive dependency
 * listing and rename/delete updates.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.RelativePathHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MutableTypeMapPropertySet;
import com.yahoo.sitebuilder.properties.MutableTypePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReadOnlyPropertyException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * An addOn element is defined in a .addon file. A .addon file contains segments each offset
 * from others with a title ending with a colon
 *
 * Format:
 *
 * ==========================
 *
 * Properties:
 * some.property=someDefaultValue
 * some.filename=resource:/in/sitebuilder/resources/somefile.gif
 * some.othernumber=3.141592
 *
 * Assets:
 * somefile.gif=resource:/in/sitebuilder/resources/somefile.gif
 *
 * Dialog:
 * simple just put xml here
 *
 * UniqueHead:
 * There can be more than 1 of these
 * Javascript or other stuff that needs to be there only once per page
 *
 * Body:
 * HTML to be published. use properties defined above for variables with
 * {$PROPERTYNAME}
 *
 */
public class AddOnElement extends Element {

	/**
	 * Section holding the XML for the properties dialog; only a non-blank one makes the element
	 * modifiable and gives it a general tab.
	 */
	public static final String DIALOG_SECTION = "Dialog";
	/**
	 * Property refreshed by publish with "true" or "false" from the context, so a body can branch
	 * with e.g. {$if publish.local == "true"}.
	 */
	public static final String PUBLISH_LOCAL_KEY = "publish.local";

	/**
	 * The resource: URL the element was built from; clone rebuilds from it and publish records it
	 * under the addOn key.
	 */
	protected String addOnURL;
	/**
	 * Full text of the .addon file; every section lookup re-parses this string.
	 */
	private String addOnData;
	
	private Icon icon;
	/**
	 * Backing map of the element's own properties, created lazily by getAddOnPropertySet; methods
	 * that iterate it directly call that method first.
	 */
	protected Map<String, String> addOnProperties;
	private MutableTypePropertySet addOnPropertySet;
	/**
	 * Cached result of getElementType.
	 */
	private String elementType;

	/**
	 * Matches "operand op operand" where op is == or !=; the right operand may be a quoted string
	 * containing spaces, e.g. title != "My Page".
	 */
	static Pattern booleanPattern = Pattern
			.compile("\\s*(\\S+)\\s*(==|!=)\\s*(\\S+|\".*\")\\s*");

	/**
	 * Lazily filled caches for loadClass lookups used by clone and publish.
	 */
	static Class addOnElementClass;
	static Class stringClass;

	/**
	 * Builds the element with only the defaults from the file's Properties section.
	 */
	public AddOnElement(final String url) {
		this(url, null);
	}

	public AddOnElement(final String url, final Map<String, String> properties) {
		// Add-on elements have a fixed size and may not overlap others.
		setWidthSizable(false);
		setHeightSizable(false);
		setOverlappable(false);
		try {
			// Only class-path resources are supported; any other scheme fails before anything is
			// read.
			if (!url.startsWith("resource:")) {
				throw new IllegalArgumentException(
						"don't know how to handle: " + url);
			}
			addOnURL = url;
			final InputStream in = Util.loadURL(url);
			if (in == null) {
				throw new IllegalArgumentException(
						"AddOnElement: " + url + " was not found");
			}
			try {
				// The whole file is kept in memory; the stream is closed even if reading fails.
				addOnData = Util.readFully(new InputStreamReader(in));
			} finally {
				in.close();
			}
			// File defaults go in first and caller-supplied properties second, so a caller value
			// overrides a default with the same key.
			final Map defaultProperties = Util.loadProperties(
					new ByteArrayInputStream(
							getAddOnFileSection("Properties").getBytes()));
			putAll(getCompositePropertySet(), defaultProperties);
			if (properties != null) {
				putAll(getCompositePropertySet(), properties);
			}

			// Entries named key.type carry a numeric type rather than a value: they are removed
			// through the iterator and turned into the type of key, e.g. logo.type=1 gives
			// setType("logo", 1). A non-numeric value throws NumberFormatException.
			final MutableTypePropertySet addOnPropertySet = getAddOnPropertySet();
			for (final Iterator i = addOnProperties.entrySet().iterator(); i
					.hasNext();) {
				final Map.Entry e = (Map.Entry) i.next();
				final String key = (String) e.getKey();
				if (key.endsWith(".type")) {
					i.remove();
					addOnPropertySet.setType(key.substring(0,
							key.length() - ".type".length()),
							Integer.parseInt((String) e.getValue()));
				}
			}
		} catch (final IOException e) {
			// Read failures are reported, and the element is still constructed with whatever was
			// loaded.
			Util.reportException(e);
		}
	}

	@Override
	public String getElementType() {
		if (elementType == null) {
			// Derived from the URL's last path segment: resource:/x/y/slideShow.addon becomes
			// slideShow, then SlideShow with its first letter upper-cased.
			elementType = addOnURL.substring(addOnURL.lastIndexOf("/") + 1);
			if (elementType.endsWith(".addon")) {
				elementType = elementType.substring(0, elementType.length()
						- ".addon".length());
			}
			elementType = Character.toUpperCase(elementType.charAt(0))
					+ elementType.substring(1);
		}
		return elementType;
	}

	/**
	 * Copies every entry of src into dest through setProperty, so dest's own setProperty logic
	 * handles each key.
	 */
	private static void putAll(final PropertySet dest, Map<String, String> src) {
		for (Iterator i = src.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			dest.setProperty((String) e.getKey(), (String) e.getValue());
		}
	}

	public String getAddOnFileURL() {
		return addOnURL;
	}

	/**
	 * Evaluates the single comparison of an {$if ...} directive. Each operand is either a quoted
	 * literal, with the quotes stripped, or a property name looked up in propertySet. Both results
	 * are interned so that == and != compare contents; an undefined property yields null, so two
	 * undefined names compare equal. Text not matching booleanPattern throws
	 * IllegalArgumentException.
	 */
	public static boolean evaluateCondition(final String condition,
			final PropertySet propertySet) {
		final Matcher booleanMatcher = booleanPattern.matcher(condition);
		booleanMatcher.reset(condition);
		if (booleanMatcher.matches()) {
			String value1 = booleanMatcher.group(1);
			final String operator = booleanMatcher.group(2);
			String value2 = booleanMatcher.group(3);
			if (value1.charAt(0) == '"') {
				value1 = value1.substring(1, value1.length() - 1);
			} else {
				value1 = propertySet.getProperty(value1);
			}
			if (value2.charAt(0) == '"') {
				value2 = value2.substring(1, value2.length() - 1);
			} else {
				value2 = propertySet.getProperty(value2);
			}
			if (value1 != null) {
				value1 = value1.intern();
			}
			if (value2 != null) {
				value2 = value2.intern();
			}
			if (operator.equals("==")) {
				return value1 == value2;
			} else if (operator.equals("!=")) {
				return value1 != value2;
			}
			throw new IllegalArgumentException(
					"don't know how to handle: '" + condition + "'");
		}
		throw new IllegalArgumentException(
				"don't know how to handle: '" + condition + "'");
	}

	/**
	 * Escapes double quotes with a backslash so a value can sit inside a JavaScript string
	 * literal.
	 */
	private static String jsEncode(String text) {
		return Util.changestr("\"", text, "\\\"");
	}

	/**
	 * Expands template text in one left-to-right scan. Each {$ pushes a new buffer on a stack,
	 * text up to the next } fills it, and on } the buffer is popped as a directive name, so a name
	 * can itself be built from nested placeholders. state is 0 while text is emitted and 1 while
	 * skipping a false branch; ignoredIfs counts if-blocks opened inside a skipped region so their
	 * end if does not end the skip early. A } with no open {$ is copied through literally.
	 */
	public static String replaceVariables(final String raw,
			final PropertySet propertySet) {
		int index = 0;
		final Stack buffers = new Stack();
		buffers.push(new StringBuffer());
		final int length = raw.length();
		int state = 0;
		int ignoredIfs = 0;
		while (index < length) {
			int nextStart = raw.indexOf("{$", index);
			int nextEnd = raw.indexOf("}", index);
			if (nextStart == -1) {
				nextStart = length;
			}
			if (nextEnd == -1) {
				nextEnd = length;
			}
			// A {$ comes before the next }: flush the plain text before it (only while emitting)
			// and start collecting a name. When neither remains, nextStart equals length and the
			// rest of the text is flushed without pushing.
			if (nextStart <= nextEnd) {
				if (state == 0) {
					((StringBuffer) buffers.peek())
							.append(raw.substring(index, nextStart));
				}
				if (nextStart < length) {
					buffers.push(new StringBuffer());
				}
				// Skips the two characters of {$; when nextStart is length this passes the end and
				// stops the loop.
				index = nextStart + 2;
				continue;
			}
			// Name text is collected even while skipping, so else and end if are still recognised
			// inside a false branch.
			if (state == 0 || buffers.size() > 1) {
				((StringBuffer) buffers.peek()).append(raw.substring(index, nextEnd));
			}
			if (buffers.size() > 1) {
				String variableName = buffers.pop().toString();
				// Example: with x undefined, {$if x == "a"}A{$else}B{$end if} compares null with
				// "a", sets state 1 and skips A; else with no nested ifs restores state 0 so B is
				// emitted; end if in state 0 changes nothing.
				if (variableName.equals("end if")) {
					if (state == 0) {
						if (ignoredIfs > 0) {
							--ignoredIfs;
						}
					} else {
						if (ignoredIfs > 0) {
							--ignoredIfs;
						} else {
							state = 0;
						}
					}
				}
				else if (variableName.startsWith("if ")) {
					// An if inside a skipped region is not evaluated, only counted.
					if (state == 0) {
						state = evaluateCondition(variableName.substring("if ".length()), propertySet) ? 0
								: 1;
					} else {
						++ignoredIfs;
					}
				}
				else if (variableName.equals("else")) {
					if (state == 0) {
						// In an emitting branch, else starts skipping (1 - 0 gives 1).
						state = 1 - state;
					} else if (ignoredIfs == 0) {
						state = 0;
					}
				}
				else if (state == 0) {
					final boolean javascript = variableName
							.startsWith("js.");
					final boolean rawVar = variableName
							.startsWith("raw.");
					if (javascript) {
						variableName = variableName
								.substring("js.".length());
					}
					if (rawVar) {
						variableName = variableName
								.substring("raw.".length());
					}
					String value = propertySet.getProperty(variableName);
					if (value == null) {
						throw new NullPointerException(
								"variable '" + variableName + "' not defined in " + propertySet);
					}
					if (javascript) {
						value = jsEncode(value);
					} else if (!rawVar) {
						value = Util.htmlEncode(value);
					}
					((StringBuffer) buffers.peek()).append(value);
				}
			} else {
				if (state == 0) {
					((StringBuffer) buffers.peek()).append("}");
				}
			}
			// Resume after the }. The final pop returns the top buffer, which is the outermost one
			// whenever every {$ was closed.
			index = nextEnd + 1;
		}
		return buffers.pop().toString();
	}

	/**
	 * Returns the body of every section whose header matches sectionID, in file order, or an empty
	 * array when there is none. Headers compare case-insensitively with a colon added, so "Body"
	 * matches a line Body: and trailing spaces are ignored. A section runs until the next line
	 * shaped like label: (non-space text, a colon, optional whitespace) or the end; blank lines
	 * are dropped and each kept line ends with the platform line separator.
	 */
	protected String[] getAddOnFileSections(String sectionID)
			throws IOException {
		sectionID = sectionID.trim().toUpperCase();
		if (!sectionID.endsWith(":")) {
			sectionID = sectionID + ":";
		}
		final List result = new ArrayList();
		final BufferedReader in = new BufferedReader(
				new StringReader(addOnData));
		String line = in.readLine();
		try {
			while (line != null) {
				if (line.length() > 1) {
					line = (line.charAt(0) + line.substring(1).trim())
							.toUpperCase();
					if (line.equals(sectionID)) {
						final Pattern labelPattern = Pattern.compile("\\S+:\\s*");
						final StringBuffer section = new StringBuffer();
						while (true) {
							line = in.readLine();
							if (line == null) {
								break;
							}
							if (labelPattern.matcher(line).matches()) {
								break;
							}
							if (line.trim().length() > 0) {
								section.append(line);
								section.append(System.getProperty("line.separator"));
							}
						}
						result.add(section.toString());
						// The line that ended the section is examined as a header on the next pass
						// instead of being skipped, so back-to-back sections such as two
						// UniqueHead blocks are both found.
						continue;
					}
				}
				line = in.readLine();
			}
			return (String[]) result.toArray(new String[result.size()]);
		} finally {
			in.close();
		}
	}

	/**
	 * For sections allowed at most once: null when absent, RuntimeException when repeated.
	 */
	protected String getAddOnFileSection(final String sectionID)
			throws IOException {
		final String[] sections = getAddOnFileSections(sectionID);
		if (sections.length > 1) {
			throw new RuntimeException("expected no more than one occurrance of section '"
					+ sectionID + "', found " + sections.length);
		}
		return (sections.length == 1) ? sections[0] : null;
	}

	/**
	 * Lazily wraps addOnProperties, creating it if needed, in a typed set; later calls return the
	 * same instance, so types set on it persist.
	 */
	public MutableTypePropertySet getAddOnPropertySet() {
		if (addOnPropertySet == null) {
			if (addOnProperties == null) {
				addOnProperties = new HashMap();
			}
			addOnPropertySet = new MutableTypeMapPropertySet(
					addOnProperties);
		}
		return addOnPropertySet;
	}

	/**
	 * Read-only view under the url. prefix: {$url.images/a.gif} turns the asset path into a link
	 * string, made relative through the publish context when one is given; an empty name gives an
	 * empty string. Every name reports type 1.
	 */
	public PropertySet getURLPropertySet(final PublishContext context) {
		return new PropertySet() {
			@Override
			public String getProperty(final String name) {
				if (name.length() > 0) {
					return new RelativePathHREF((context != null)
							? context.getRelativePath(name) : name)
							.getLinkString(context);
				} else {
					return "";
				}
			}

			@Override
			public void setProperty(final String name, final String value) {
				throw new ReadOnlyPropertyException(name);
			}

			@Override
			public int getType(final String name) {
				return 1;
			}
		};
	}

	/**
	 * Read-only view under imageWidth.: the name is looked up as an asset of the active site and
	 * an image asset yields its width; a missing or non-image asset, or an IOException while
	 * loading, yields 100.
	 */
	public PropertySet getImageWidthPropertySet(final PublishContext context) {
		return new PropertySet() {
			@Override
			public String getProperty(final String name) {
				final Asset asset = ApplicationFrame.getInstance()
						.getActiveSite().getAsset(name);
				if (asset != null && asset instanceof ImageAsset) {
					try {
						return String
								.valueOf(((ImageAsset) asset).getImage().getWidth(null));
					} catch (final IOException e) {
						return String.valueOf(100);
					}
				} else {
					return String.valueOf(100);
				}
			}

			@Override
			public void setProperty(final String name, final String value) {
				throw new ReadOnlyPropertyException(name);
			}

			@Override
			public int getType(final String name) {
				return 0;
			}
		};
	}

	/**
	 * Same as the width view but reporting height, with the same fallback of 100.
	 */
	public PropertySet getImageHeightPropertySet(final PublishContext context) {
		return new PropertySet() {
			@Override
			public String getProperty(final String name) {
				final Asset asset = ApplicationFrame.getInstance()
						.getActiveSite().getAsset(name);
				if (asset != null && asset instanceof ImageAsset) {
					try {
						return String
								.valueOf(((ImageAsset) asset).getImage().getHeight(null));
					} catch (final IOException e) {
						return String.valueOf(100);
					}
				} else {
					return String.valueOf(100);
				}
			}

			@Override
			public void setProperty(final String name, final String value) {
				throw new ReadOnlyPropertyException(name);
			}

			// Also rejects the typed form of setProperty.
			public void setProperty(final String name, final String value, final int type) {
				throw new ReadOnlyPropertyException(name);
			}

			@Override
			public int getType(final String name) {
				return 0;
			}
		};
	}

	/**
	 * Composite without a publish context, so url. names are not made relative to a page.
	 */
	public CompositePropertySet getCompositePropertySet() {
		return getCompositePropertySet(null);
	}

	/**
	 * Builds a new composite on each call: unprefixed names go to the element's own property set
	 * and each prefix selects another view. Callers that read and later write, such as the
	 * properties tab, get separate composites over the same underlying property set.
	 */
	public CompositePropertySet getCompositePropertySet(
			final PublishContext context) {
		final CompositePropertySet compositePropertySet = new CompositePropertySet();
		compositePropertySet.setBasePropertySet(getAddOnPropertySet());
		compositePropertySet.addPropertySet("element.",
				getElementPropertySet());
		compositePropertySet.addPropertySet("url.",
				getURLPropertySet(context));
		compositePropertySet.addPropertySet("imageWidth.",
				getImageWidthPropertySet(context));
		compositePropertySet.addPropertySet("imageHeight.",
				getImageHeightPropertySet(context));
		compositePropertySet.addPropertySet("message.",
				Util.getMessagePropertySet());
		compositePropertySet.addPropertySet("system.",
				ApplicationFrame.getInstance().getSystemPropertySet());
		return compositePropertySet;
	}

	/**
	 * Copies each asset listed in the Assets section into the active site under its key, reading
	 * the bytes from its resource: URL. Keys the site already has are left alone, so repeated
	 * calls do not overwrite; any other URL scheme throws IllegalArgumentException. Nothing
	 * happens when the section is absent.
	 */
	public void collectAssets() throws IOException {
		final String assetsSection = getAddOnFileSection("Assets");
		if (assetsSection == null) {
			return;
		}
		final Site site = ApplicationFrame.getInstance().getActiveSite();
		assert site != null : "no active site";
		final Map assets = Util.loadProperties(
				new ByteArrayInputStream(assetsSection.getBytes()));
		for (final Iterator i = assets.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			final String key = (String) e.getKey();
			if (site.getAsset(key) == null) {
				final String value = (String) e.getValue();
				if (value.startsWith("resource:")) {
					final InputStream in = Util.loadURL(value);
					try {
						final byte[] data = Util.readFully(in);
						site.createGenericAsset(key, data);
					} finally {
						in.close();
					}
				} else {
					throw new IllegalArgumentException(
							"don't know how to handle: " + value);
				}
			}
		}
	}

	/**
	 * The inherited insertion step runs only for add-ons with a non-blank Dialog section; if the
	 * file cannot be read the error is reported and the element removed from its parent.
	 */
	@Override
	public void initialInsert() {
		try {
			String xml = getAddOnFileSection(DIALOG_SECTION);
			if (xml != null && xml.trim().length() > 0) {
				super.initialInsert();
			}
		} catch (final IOException e) {
			Util.reportException(e);
			getParent().remove(this);
		}
	}

	/**
	 * Builds the dialog tab by expanding placeholders in the Dialog XML and parsing it against the
	 * current properties; returns null when there is no dialog or reading fails.
	 */
	@Override
	protected PropertiesTab createGeneralTab() {
		try {
			String xml = getAddOnFileSection(DIALOG_SECTION);
			if (xml == null || xml.trim().length() <= 0) {
				return null;
			}
			final XMLLayout result = XMLLayout.parse(replaceVariables(xml, getCompositePropertySet()), getCompositePropertySet());
			return new PropertiesTab(Util.msg("general.tab.name"), result) {
				@Override
				public boolean apply() {
					// Invalid input keeps the dialog on this tab; valid values are written to the
					// element's properties as one undoable edit on the page.
					if (!result.isValid()) {
						showTab();
						return false;
					} else {
						AddOnElement.this.getPage().getUndoManager()
								.addEdit(Util.applyUndoableProperties(
								result.getValues(), AddOnElement.this.getCompositePropertySet()));
						return true;
					}
				}
			};
		} catch (final IOException e) {
			Util.reportException(e);
			return null;
		}
	}

	/**
	 * Copies every own property and its type from src, which must be an AddOnElement or a
	 * ClassCastException follows, before the inherited data copy. Properties present here but
	 * absent in src are kept.
	 */
	@Override
	public void setDataFrom(final Element src) {
		final AddOnElement addOnSrc = (AddOnElement) src;
		final MutableTypePropertySet addOnPropertySet = getAddOnPropertySet();
		final PropertySet srcPropertySet = addOnSrc.getAddOnPropertySet();
		for (final Iterator i = addOnSrc.addOnProperties.entrySet().iterator();
				i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			final String key = (String) e.getKey();
			addOnPropertySet.setProperty(key, (String) e.getValue());
			addOnPropertySet.setType(key, srcPropertySet.getType(key));
		}
		super.setDataFrom(src);
	}

	/**
	 * Rebuilds through the runtime class's public (String) constructor, so a subclass must declare
	 * one; that reloads the file defaults, which setDataFrom then overwrites with this element's
	 * values. Any failure is reported and null returned.
	 */
	@Override
	public Object clone() {
		try {
			final Constructor c = getClass()
					.getConstructor(stringClass == null
						? (stringClass = loadClass("java.lang.String"))
						: stringClass);
			final AddOnElement result = (AddOnElement) c
					.newInstance(addOnURL);
			result.setDataFrom(this);
			return result;
		} catch (final Exception e) {
			Util.reportException(e);
			return null;
		}
	}

	/**
	 * Expands each UniqueHead section with the context's properties and wraps it in exclude
	 * markers; the array is modified in place and is empty when the file has no such section.
	 */
	@Override
	public String[] getPublishUniqueHeads(final PublishContext context) {
		try {
			final String[] uniqueHeads = getAddOnFileSections("UniqueHead");
			if (uniqueHeads != null) {
				for (int i = 0; i < uniqueHeads.length; ++i) {
					uniqueHeads[i] = "<!--$begin exclude$-->"
							+ replaceVariables(uniqueHeads[i],
									getCompositePropertySet(context))
							+ "<!--$end exclude$-->";
				}
			}
			return uniqueHeads;
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Collects the site assets named by properties of type 1; the set removes duplicates when
	 * several properties name the same asset.
	 */
	@Override
	public Asset[] getDependencies(final PublishContext context) {
		final Set result = new HashSet();
		final Site site = ApplicationFrame.getInstance().getActiveSite();
		final PropertySet propertySet = getAddOnPropertySet();
		for (final Iterator i = addOnProperties.entrySet().iterator();
				i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			if (propertySet.getType((String) e.getKey()) == 1) {
				result.add(site.getAsset((String) e.getValue()));
			}
		}
		return (Asset[]) result.toArray(new Asset[result.size()]);
	}

	/**
	 * Scans properties of type 1 as asset names. One naming a deleted asset records a message,
	 * removes this element from its parent and stops the scan. One naming a renamed asset, matched
	 * by identity in renamedSrc, takes the relative path of the asset at the same index in
	 * renamedDest, which must be a RelativePathAsset. Returns the user messages.
	 */
	@Override
	public Set<String> updateAssetReferences(final Asset[] deleted,
			final Asset[] renamedSrc, final Asset[] renamedDest,
			final Asset[] updated) {
		final Set changes = new HashSet();
		final Site site = ApplicationFrame.getInstance().getActiveSite();
		final PropertySet propertySet = getAddOnPropertySet();
		// A null deleted array is treated as empty.
		final List deletedList = (deleted != null) ? Arrays.asList(deleted)
				: new ArrayList();

		for (final Iterator i = addOnProperties.entrySet().iterator();
				i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			if (propertySet.getType((String) e.getKey()) != 1) {
				continue;
			}
			final Asset asset = site.getAsset((String) e.getValue());
			if (asset != null && deletedList.contains(asset)) {
				changes.add(Util.msg("update.addOnElement.delete",
						new String[]{(getPage().getPageAsset() != null)
							? getPage().getPageAsset().getDescriptor()
							: getPage().getPageFileName(),
							asset.getDescriptor()}));
				getParent().remove(this);
				break;
			}
			if (renamedSrc != null) {
				for (int j = 0; j < renamedSrc.length; ++j) {
					if (renamedSrc[j] == asset) {
						changes.add(Util.msg("update.addOnElement.rename",
								new String[]{(getPage().getPageAsset() != null)
									? getPage().getPageAsset().getDescriptor()
									: getPage().getPageFileName(),
									asset.getDescriptor(),
									renamedDest[j].getDescriptor()}));
						// Writing through the entry updates addOnProperties in place, which
						// iteration permits.
						e.setValue(((RelativePathAsset) renamedDest[j])
								.getRelativePath());
					}
				}
			}
		}
		return changes;
	}

	/**
	 * Writes, in order, htmlBefore, htmlInside, the add-on info comment, the expanded Body and
	 * htmlAfter, each wrapped in marker comments. It updates publish.local on the element's
	 * property set before expanding the body, so that property reflects the current context during
	 * expansion.
	 */
	@Override
	public synchronized void publish(final PublishContext context,
			final PrintWriter out) {
		try {
			final String value = String.valueOf(context.isLocal());
			// Written only when it differs from the stored value.
			if (!value.equals(getAddOnPropertySet().getProperty(PUBLISH_LOCAL_KEY))) {
				getAddOnPropertySet().setProperty(PUBLISH_LOCAL_KEY, value);
			}
			String body = getAddOnFileSection("Body");
			if (body == null) {
				// Without a Body section the element publishes only an HTML comment holding its
				// string form.
				body = "<!--" + this + "-->";
			}
			if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
				out.print("<!--$begin htmlBefore$-->");
				out.print(getHtmlBefore());
				out.print("<!--$end htmlBefore$-->");
			}
			if (getHtmlInside() != null && getHtmlInside().length() > 0) {
				// When the body has no {$element.htmlInside} placeholder the extra HTML becomes
				// its own block; otherwise it travels in a marker comment and the placeholder is
				// prefixed with a space.
				if (body.indexOf("{$element.htmlInside}") == -1) {
					out.print("<!--$begin htmlInside$-->");
					out.print(getHtmlInside());
					out.print("<!--$end htmlInside$-->");
				} else {
					out.print("<!--$htmlInside "
							+ getHtmlInside() + ""
							+ "$" + "-->");
					body = Util.changestr("{$element.htmlInside}",
							body, " {$element.htmlInside}");
				}
			}
			// The info comment is on unless publishAddOnInfo is exactly "false".
			final boolean publishAddOnInfo = !"false".equals(addOnProperties
					.get("publishAddOnInfo"));
			if (publishAddOnInfo) {
				out.print("<!--$addOn ");
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				final Map composite = new HashMap();
				final PropertySet addOnPropertySet = getAddOnPropertySet();
				for (final Iterator i = addOnProperties.entrySet().iterator();
						i.hasNext();) {
					final Map.Entry e = (Map.Entry) i.next();
					composite.put(e.getKey(), e.getValue());
					// Non-string types are stored as name.type entries, the same form the
					// constructor turns back into types.
					final int type = addOnPropertySet.getType((String) e.getKey());
					if (type != PropertySet.TYPE_STRING) {
						composite.put(((String) e.getKey()) + ".type",
								String.valueOf(type));
					}
				}
				composite.put("addOn", getAddOnFileURL());

				// addOn.class is recorded only for subclasses, so a plain add-on stores just its
				// URL.
				if (getClass() != (addOnElementClass == null
					? (addOnElementClass = loadClass("com.yahoo.sitebuilder.elements.AddOnElement"))
					: addOnElementClass)) {
					composite.put("addOn.class",
						getClass().getName());
				}

				if (getName() != null) {
					composite.put("element.name", getName());
				}

				final String icon = getElementPropertySet().getProperty(
						"icon");
				if (icon != null) {
					composite.put("element.icon",
							icon);
				}
				// Serialized through Util.storeProperties and decoded with the platform default
				// charset.
				Util.storeProperties(composite, buffer);
				out.print(new String(buffer.toByteArray()));
				out.print("$-->");
				// Everything between the exclude markers is the generated body.
				out.print("<!--$begin exclude$-->");
			}
			out.print(replaceVariables(body, getCompositePropertySet(context))
					.trim());
			if (publishAddOnInfo) {
				out.print("<!--$end exclude$-->");
			}
			if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
				out.print("<!--$begin htmlAfter$-->");
				out.print(getHtmlAfter());
				out.print("<!--$end htmlAfter$-->");
			}
		} catch (final IOException e) {
			throw new RuntimeException(e);
		} finally {
		    if (addOnProperties != null) {
			}
		}
	}

	public boolean updateData() {
		return updateData(null);
	}

	/**
	 * Always reports success; the no-argument form passes no follow-up action.
	 */
	public boolean updateData(final Runnable afterAction) {
		return true;
	}

	/**
	 * True only for add-ons with a non-blank Dialog section; read errors are reported and give
	 * false.
	 */
	public boolean isModifiable() {
		try {
			final String xml = getAddOnFileSection(DIALOG_SECTION);
			if (xml == null || xml.trim().length() == 0) {
				return false;
			}
		} catch (final IOException e) {
			Util.reportException(e);
			return false;
		}
		return true;
	}

	// Looks up a class by name, turning a missing class into a NoClassDefFoundError.
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (final ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
}
