/*
 * A background sound for a page, stored as a sound asset and a loop flag. Nothing is written into
 * the page body. Instead, getPublishUniqueHeads produces a head fragment: a marker comment that
 * records the asset ID and loop flag, then a script that writes either a bgsound or an embed tag.
 * showPropertiesDialog edits both fields and removes the element if no sound ends up chosen.
 * updateAssetReferences follows asset deletions and moves, and returns a message for each change.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackgroundSoundElement extends Element {
	private SoundAsset soundAsset;

	private boolean loop;

	public BackgroundSoundElement() {
		this(null, false);
	}

	public BackgroundSoundElement(SoundAsset soundAsset, boolean loop) {
		this.soundAsset = soundAsset;
		this.loop = loop;
		setPageEffect(true);
		setOnePerPage(true);
	}

	public String getElementType() {
		return "BackgroundSound";
	}

	public SoundAsset getSoundAsset() {
		return soundAsset;
	}

	public void setSoundAsset(SoundAsset soundAsset) {
		this.soundAsset = soundAsset;
	}

	public boolean getLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean showPropertiesDialog() {
		// These property names match the id attributes of the soundChooser and checkBox in the
		// layout below.
		PropertySet ps = new ReflectivePropertySet(this, new String[] { "soundAsset", "loop" });
		String layoutDescription = "<table><row><cell insets='3, 6, 3, 3'><label labelFor='soundAsset'>" + Util.msg("background.sound.dialog.sound.label") + "</label></cell>" + "<cell><soundChooser id='soundAsset'/></cell></row>" + "<row><cell><checkBox id='loop' label='" + Util.msg("background.sound.dialog.loop.label") + "'/>" + "</cell></row></table>";
		boolean result = PropertySetDialog.show(Util.msg("background.sound.dialog.title"), ps, layoutDescription);
		// This runs whatever the dialog returned, so an element left without a sound reports false
		// and is detached from its parent.
		if (getSoundAsset() == null) {
			result = false;
			if (getParent() != null)
				getParent().remove(this);
		}
		return result;
	}

	public void setDataFrom(Element e) {
		super.setDataFrom(e);
		// The cast fails with ClassCastException unless e is also a BackgroundSoundElement.
		BackgroundSoundElement bs = (BackgroundSoundElement) e;
		setSoundAsset(bs.getSoundAsset());
		setLoop(bs.getLoop());
	}

	protected String getPopupMenuKey() {
		return "menu.context.backgroundSound.actions";
	}

	public void publish(PublishContext context, PrintWriter writer) {
	}

	public String[] getPublishUniqueHeads(PublishContext context) {
		// With no asset, the element adds nothing to the page head.
		if (soundAsset == null)
			return null;
		String src = soundAsset.getHREF().getLinkString(context);
		// With loop true, browsers matched by the MSIE/Opera test get loop=infinite and others get
		// an embed with loop=true. With loop false, both attributes are left out. src is the
		// asset's link resolved against the publish context.
		return new String[] { "<!--$bgsound asset=\"" + soundAsset.getAssetID() + "\" loop=\"" + String.valueOf(loop) + "\"" + "$" + "-->\n" + "<!--" + "$" + "begin exclude" + "$" + "--><script>\n" + "if (navigator.userAgent.indexOf('MSIE') != -1 || navigator.userAgent.indexOf('Opera') != -1)\n" + "   document.writeln('<bgsound src=\"" + src + "\"" + (loop ? " loop=infinite" : "") + ">');\n" + "else\n" + "   document.writeln('<embed src=\"" + src + "\"" + (loop ? " loop=true" : "") + " autostart=true width=0 height=0>');\n" + "</script><!--" + "$" + "end exclude" + "$" + "-->" };
	}

	public Asset[] getDependencies(PublishContext context) {
		// This returns null rather than an empty array when no sound is set.
		return (soundAsset != null) ? new Asset[] { soundAsset } : null;
	}

	public Set<String> updateAssetReferences(Asset[] deleted, Asset[] movedOldLocation, Asset[] movedNewLocation, Asset[] overwritten) {
		Set<String> result = new HashSet();
		// A null deleted array is treated as no deletions. contains compares the current asset
		// using equals.
		List<?> deletedList = (deleted != null) ? Arrays.asList(deleted) : new ArrayList();
		// The page's asset descriptor names the page in messages, with the page file name used
		// when the page has no asset.
		String descriptor = (getPage().getPageAsset() != null) ? getPage().getPageAsset().getDescriptor() : getPage().getPageFileName();
		if (deletedList.contains(soundAsset)) {
			result.add(Util.msg("update.backgroundSoundElement.delete", new String[] { descriptor, soundAsset.getDescriptor() }));
			getParent().remove(this);
		}
		if (movedOldLocation != null)
			for (int i = 0; i < movedOldLocation.length; i++) {
				// The two moved arrays are parallel, with entry i of the old array matching entry
				// i of the new one. The match uses identity, and the new asset is adopted only if
				// it is a SoundAsset.
				if (movedOldLocation[i] == soundAsset && movedNewLocation[i] instanceof SoundAsset) {
					result.add(Util.msg("update.backgroundSoundElement.rename", new String[] { descriptor, soundAsset.getDescriptor(), movedNewLocation[i].getDescriptor() }));
					setSoundAsset((SoundAsset) movedNewLocation[i]);
				}
			}
		return result;
	}
}
