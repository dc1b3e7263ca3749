/*
 * Exposes chosen properties of an object as strings through reflection. The constructor finds each
 * property's public getter, in get or is form, and any public setter that takes the getter's
 * return type. getProperty calls the getter and renders the result as text. setProperty parses the
 * text into the getter's return type and calls the setter. Types sit in a separate map that has
 * nothing to do with the reflected methods, and 0 is their default.
 */
package com.yahoo.sitebuilder.properties;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.ExternalAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class ReflectivePropertySet implements MutableTypePropertySet {
	private Object src;
	/**
	 * The getter and setter maps are keyed by the names exactly as passed to the constructor, not
	 * capitalised.
	 */
	private Map getters = new HashMap();
	private Map setters = new HashMap();
	private Map types = new HashMap();

	public ReflectivePropertySet(Object src, String[] properties) {
		this.src = src;
		Class clazz = src.getClass();
		for (int i = 0; i < properties.length; ++i) {
			// Only the first character is upper-cased, so "bgColor" looks for getBgColor,
			// isBgColor and setBgColor. An empty name throws StringIndexOutOfBoundsException here.
			String propertyName = new StringBuffer()
					.append(Character.toUpperCase(properties[i].charAt(0)))
					.append(properties[i].substring(1)).toString();
			String getMethodName = new StringBuffer().append("get").append(
					propertyName).toString();
			Method getMethod;
			try {
				getMethod = clazz.getMethod(getMethodName, new Class[] {});
				if (!Modifier.isPublic(getMethod.getModifiers()))
					throw new IllegalArgumentException(
							new StringBuffer().append(
									"get method is not public: ").append(
									getMethodName).toString());
				this.getters.put(properties[i], getMethod);
			} catch (NoSuchMethodException e) {
				// The is form is tried only when no get method exists. If neither exists,
				// construction fails.
				String isMethodName = new StringBuffer().append("is").append(
						propertyName).toString();
				try {
					getMethod = clazz.getMethod(isMethodName, new Class[] {});
					if (!Modifier.isPublic(getMethod.getModifiers()))
						throw new IllegalArgumentException(new StringBuffer()
								.append("get method is not public: ").append(
										isMethodName).toString());
					this.getters.put(properties[i], getMethod);
				} catch (NoSuchMethodException ex) {
					throw new IllegalArgumentException(new StringBuffer()
							.append("unable to find method ").append(
									getMethodName).append(" (or ").append(
									isMethodName).append(") in ").append(
									src.getClass()).toString());
				}
			}
			try {
				String setMethodName = new StringBuffer().append("set").append(
						propertyName).toString();
				// The setter must take exactly the getter's return type. If no such public setter
				// exists, the property stays read-only, and setProperty reports
				// ReadOnlyPropertyException for it.
				Method setMethod = clazz.getMethod(setMethodName,
						new Class[] { getMethod.getReturnType() });
				if (Modifier.isPublic(setMethod.getModifiers()))
					this.setters.put(properties[i], setMethod);
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * Null becomes the empty string. A relative-path asset drops the first character of its path,
	 * matching the leading slash that convertStringToType adds before looking an asset up.
	 */
	private String convertToString(Object o) {
		if (o == null)
			return "";
		else if (o instanceof Color)
			return Util.hexSix((Color) o);
		else if (o instanceof RelativePathAsset)
			return ((RelativePathAsset) o).getRelativePath().substring(1);
		else if (o instanceof ExternalAsset)
			return ((ExternalAsset) o).getDescriptor();
		else
			return String.valueOf(o);
	}

	/**
	 * These are caches of Class objects, each filled by name on first use inside
	 * convertStringToType.
	 */
	private static Class stringClass;
	private static Class booleanClass;
	private static Class characterClass;
	private static Class byteClass;
	private static Class shortClass;
	private static Class integerClass;
	private static Class longClass;
	private static Class floatClass;
	private static Class doubleClass;
	private static Class colorClass;
	private static Class assetClass;
	private static Class imageAssetClass;
	private static Class soundAssetClass;
	private static Class directoryAssetClass;

	/**
	 * A missing class becomes NoClassDefFoundError with the lookup failure as its cause, so
	 * callers need not handle a checked exception.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError()
					.initCause(e);
		}
	}

	/**
	 * The target type is tested against each supported class in turn, and primitives and their
	 * wrappers are treated alike. A null string comes back unchanged for any type. Number parse
	 * failures turn into InvalidPropertyValueException for the key.
	 */
	private Object convertStringToType(String key, String s, Class type) {
		try {
			if (s == null || type == (stringClass == null ? (stringClass = classForName("java.lang.String"))
					: stringClass)) {
				return s;
			} else if (type == boolean.class
					|| type == (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean"))
							: booleanClass)) {
				return Util.parseBooleanProperty(key, s) ? Boolean.TRUE
						: Boolean.FALSE;
			} else if (type == char.class
					|| type == (characterClass == null ? (characterClass = classForName("java.lang.Character"))
							: characterClass)) {
				// Surrounding whitespace is ignored, so " x " gives 'x', while "xy" or "" is
				// rejected.
				s = s.trim();
				if (s.length() == 1)
					return new Character(s.charAt(0));
				else
					throw new InvalidPropertyValueException(key, s);
			} else if (type == byte.class
					|| type == (byteClass == null ? (byteClass = classForName("java.lang.Byte"))
							: byteClass)) {
				return Byte.valueOf(s);
			} else if (type == short.class
					|| type == (shortClass == null ? (shortClass = classForName("java.lang.Short"))
							: shortClass)) {
				return Short.valueOf(s);
			} else if (type == int.class
					|| type == (integerClass == null ? (integerClass = classForName("java.lang.Integer"))
							: integerClass)) {
				return Integer.valueOf(s);
			} else if (type == long.class
					|| type == (longClass == null ? (longClass = classForName("java.lang.Long"))
							: longClass)) {
				return Long.valueOf(s);
			} else if (type == float.class
					|| type == (floatClass == null ? (floatClass = classForName("java.lang.Float"))
							: floatClass)) {
				return Float.valueOf(s);
			} else if (type == double.class
					|| type == (doubleClass == null ? (doubleClass = classForName("java.lang.Double"))
							: doubleClass)) {
				return Double.valueOf(s);
			} else if (type == (colorClass == null ? (colorClass = classForName("java.awt.Color"))
					: colorClass)) {
				return Util.parseColor(s, Color.BLUE);
			} else if (type == (assetClass == null ? (assetClass = classForName("com.yahoo.sitebuilder.site.Asset"))
					: assetClass)
					|| type == (imageAssetClass == null ? (imageAssetClass = classForName("com.yahoo.sitebuilder.site.ImageAsset"))
					: imageAssetClass)
					|| type == (soundAssetClass == null ? (soundAssetClass = classForName("com.yahoo.sitebuilder.site.SoundAsset"))
							: soundAssetClass)
					|| type == (directoryAssetClass == null ? (directoryAssetClass = classForName("com.yahoo.sitebuilder.site.DirectoryAsset"))
							: directoryAssetClass)) {
				// An empty string clears an asset property by returning null.
				if (s == null || s.length() == 0) {
					return null;
				} else {
					// Site assets are looked up with a leading slash, so "img/a.png" becomes
					// "/img/a.png".
					if (!s.startsWith("/"))
						s = "/" + s;

					RelativePathAsset ref = ApplicationFrame.getInstance()
							.getActiveSite().getAsset(s);
					// A site asset is used only if it is an instance of the requested class.
					// Otherwise the path, minus its slash, is wrapped as an external asset, and
					// null is returned if even that does not fit the type.
					if (ref != null && type.isInstance(ref)) {
						return ref;
					} else {
						// not a matching site asset, refer to it externally
						ExternalAsset external = new ExternalAsset(ApplicationFrame.getInstance()
								.getActiveSite(), s.substring(1));
						if (type.isInstance(external))
							return external;
						else
							return null;
					}
				}
			} else {
				// Any getter type not listed above makes the property impossible to set.
				throw new RuntimeException(new StringBuffer().append(
						"unsupported datatype: ").append(type).toString());
			}
		} catch (NumberFormatException e) {
			throw new InvalidPropertyValueException(key, s);
		}
	}

	public String getProperty(String s) {
		if (s == null)
			throw new NullPointerException();
		// Only names registered in the constructor can be read; any other name raises
		// UnsupportedPropertyException.
		Method getMethod = (Method) this.getters.get(s);
		if (getMethod == null)
			throw new UnsupportedPropertyException(s);
		try {
			return this.convertToString(getMethod.invoke(this.src,
					new Object[] {}));
		} catch (IllegalAccessException e) {
			throw new InternalError(new StringBuffer().append("can't happen: ")
					.append(e).toString());
		} catch (InvocationTargetException e) {
			// An exception thrown by the getter itself arrives wrapped in
			// InvocationTargetException and is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public void setProperty(String s, String value) {
		if (s == null)
			throw new NullPointerException();
		// The getter is needed even for a write, because its return type decides what the text is
		// parsed into.
		Method getMethod = (Method) this.getters.get(s);
		if (getMethod == null)
			throw new UnsupportedPropertyException(s);
		Method setMethod = (Method) this.setters.get(s);
		if (setMethod == null)
			throw new ReadOnlyPropertyException(s);
		try {
			Object ov = convertStringToType(s, value, getMethod.getReturnType());
			setMethod.invoke(src, new Object[] { ov });
		} catch (IllegalAccessException e) {
			throw new InternalError(new StringBuffer().append("can't happen: ")
					.append(e).toString());
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public int getType(String name) {
		// Any name may carry a type, whether or not it has getters, and 0 is returned when none is
		// set.
		Integer type = (Integer) this.types.get(name);
		if (type == null)
			return 0;
		else
			return type.intValue();
	}

	public void setType(String name, int type) {
		// Storing 0 removes the entry, so it reads back as the default.
		if (type == 0) {
			this.types.remove(name);
		} else {
			this.types.put(name, new Integer(type));
		}
	}
}
