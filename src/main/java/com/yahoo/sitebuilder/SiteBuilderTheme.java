/*
 * A Metal theme whose eight palette colors and two fonts are all computed once in the constructor,
 * after which the overriding getters just return them. Fonts always come from the base-font
 * preferences. Colors come from the color preferences when the key is "custom", and otherwise from
 * message entries named "theme.<key>.<slot>". The display name is also looked up in the messages
 * and returned by toString, which is the text Swing's default list and combo renderers show.
 */
package com.yahoo.sitebuilder;

import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class SiteBuilderTheme extends DefaultMetalTheme {
	
	/**
	 * key decides where the colors are read from; name is the localized label that toString
	 * returns.
	 */
	private String 				name,key;
	private FontUIResource 		controlFont, userFont;
	private ColorUIResource 	primary1, primary2, primary3,
								secondary1, secondary2, secondary3,
								white,black;
	
	/**
	 * The no-argument form builds the theme from the user's own color preferences.
	 */
	public SiteBuilderTheme() {
		this("custom");
	}
	
	public SiteBuilderTheme(String key) {
		this.key = key;
		// For the key "dark" this looks up "theme.dark.name".
		this.name = Util.msg(new StringBuffer().append("theme.").append(key).append(".name").toString());
		this.controlFont = new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
											  Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
											  Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE));
		// Same family and size as the control font, but "& ~Font.BOLD" clears the bold bit: a
		// preferred style of BOLD|ITALIC (3) becomes ITALIC (2), and BOLD (1) becomes PLAIN (0).
		// So user text never renders bold, even when controls do.
		this.userFont = new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
												  Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE) & ~Font.BOLD,
												  Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE));		

		// A null key fails here with a NullPointerException.
		if (key.equals("custom")) {
			this.primary1 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY1));
			this.primary2 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY2));
			this.primary3 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY3));
			this.secondary1 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY1));
			this.secondary2 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY2));
			this.secondary3 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY3));
			this.black = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_BLACK));
			this.white = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_WHITE));
		} else {
			// Each color slot reads "theme.<key>.<slot>", e.g. "theme.dark.primary1". Wrapping the
			// value in ColorUIResource marks it as a look-and-feel default, so colors an
			// application sets on components directly are kept when the theme is reinstalled.
			this.primary1 = new ColorUIResource(Util.msgColor(new StringBuffer().append("theme.").append(key).append(".primary1").toString()));
			this.primary2 = new ColorUIResource(Util.msgColor(new StringBuffer().append("theme.").append(key).append(".primary2").toString()));
			this.primary3 = new ColorUIResource(Util.msgColor(new StringBuffer().append("theme.").append(key).append(".primary3").toString()));
			this.secondary1 = new ColorUIResource(Util.msgColor(new StringBuffer().append("theme.").append(key).append(".secondary1").toString()));
			this.secondary2 = new ColorUIResource(Util.msgColor(new StringBuffer().append("theme.").append(key).append(".secondary2").toString()));
			this.secondary3 = new ColorUIResource(Util.msgColor(new StringBuffer().append("theme.").append(key).append(".secondary3").toString()));
			this.black = new ColorUIResource(Util.msgColor(new StringBuffer().append("theme.").append(key).append(".black").toString()));
			this.white = new ColorUIResource(Util.msgColor(new StringBuffer().append("theme.").append(key).append(".white").toString()));
		}
	}
	
	public ColorUIResource getPrimary1() {
		return primary1;
	}
	
	public ColorUIResource getPrimary2() {
		return primary2;
	}
	
	public ColorUIResource getPrimary3() {
		return primary3;
	}
	
	public ColorUIResource getBlack() {
		return black;
	}
	
	public ColorUIResource getSecondary1() {
		return secondary1;
	}
	
	public ColorUIResource getSecondary2() {
		return secondary2;
	}
	
	public ColorUIResource getSecondary3() {
		return secondary3;
	}
	
	public ColorUIResource getWhite() {
		return white;
	}
	
	public FontUIResource getControlTextFont() {
		return controlFont;
	}
	
	/**
	 * System and menu text share the control font, so the one base-font preference changes all
	 * three.
	 */
	public FontUIResource getSystemTextFont() {
		return getControlTextFont();
	}
	
	public FontUIResource getMenuTextFont() {
		return getControlTextFont();
	}
	
	public FontUIResource getUserTextFont() {
		return userFont;
	}

	public String getKey() {
		return key;
	}
	
	public String toString() {
		return name;
	}
	
}
