/*
 * Builds a page holding a text, a picture, a table, a form field and a two-member group, and gives
 * it page-wide font, template and form settings. It then saves, closes and reopens the page twice,
 * comparing each time against strings taken before the first save. describe turns the elements
 * into one sorted string and settings does the same for the page values, so each check is a plain
 * string equality that does not depend on element order. A second test loads markup holding an
 * empty comment and checks that the text on both sides of it survives.
 */
package com.yahoo.sitebuilder.html;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.elements.TextFieldElement;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;

/** A page saved by the program opens again with the same elements and page settings. */
public class PageRoundTripTest {
	@After
	public void tearDown() {
		// Runs after every test, so pages and sites a test opened do not carry into the next test.
		closeAll();
	}

	/** The elements, in no particular order, with what each keeps; groups list their members. */
	private static String describe(Element[] elements) {
		// Each element becomes its class name, then its bounds unless it is a page effect, then
		// what its kind keeps. For a table, tags and whitespace are stripped from cell (0, 0), so
		// markup the save adds around "Cell" is ignored. A group recurses, so the two group
		// members give "GroupElement <bounds> {TextElement <bounds> G0; TextElement <bounds> G1}".
		// Sorting before joining with "; " is what makes the order of getElements irrelevant.
		return Arrays.stream(elements).map(e -> e.getClass().getSimpleName() + (e.isPageEffect() ? "" : " " + e.getElementBounds())
			+ (e instanceof TextElement ? " " + ((TextElement) e).getTextPane().getText().trim() : "")
			+ (e instanceof PictureElement ? " " + ((PictureElement) e).getImageAsset() + " " + ((PictureElement) e).getAltText() : "")
			+ (e instanceof TableElement ? " " + ((TableElement) e).getTableCell(0, 0).getText().replaceAll("<[^>]*>|\\s", "") : "")
			+ (e instanceof TextFieldElement ? " " + e.getName() : "")
			+ (e instanceof GroupElement ? " {" + describe(((GroupElement) e).getElements()) + "}" : ""))
			.sorted().collect(Collectors.joining("; "));
	}

	private static String settings(Page p) {
		// Seven page-level values joined by spaces; getLinkString(null) turns the mail link into
		// text so it can be compared after a reload.
		return p.getDefaultFontFamily() + " " + p.getDefaultFontSize() + " " + p.getTemplateKey() + " " + p.getFormAction()
			+ " " + p.getFormEmail().getLinkString(null) + " " + p.getFormConfirmPage() + " " + p.getYMargin();
	}

	@Test
	public void savedPageOpensWithTheSameElements() throws Exception {
		File folder = newFolder();
		image(folder, "images/pic.png");
		// The arguments after the folder read as name and content pairs: an empty index.html and a
		// thanks.html that the form confirmation page points to.
		Page page = openSitePage(folder, "index.html", "", "thanks.html", "Thanks");
		Site site = frame().getActiveSite();
		// Kept in an array so the later selection step can reach the two texts created inside the
		// lambda.
		TextElement[] group = new TextElement[2];
		edt(() -> {
			TextElement text = new TextElement();
			text.setText("Round trip text");
			text.setElementSize(200, 40);
			page.insertElement(text, 20, 20, false);
			PictureElement picture = new PictureElement((ImageAsset) site.getAsset("/images/pic.png"));
			picture.setAltText("Say \"hi\"");
			page.insertElement(picture, 20, 100, false);
			TableElement table = new TableElement(2, 2);
			page.insertElement(table, 300, 20, false);
			table.getTableCell(0, 0).setText("Cell");
			TextFieldElement field = new TextFieldElement();
			field.setName("email");
			page.insertElement(field, 20, 200, false);
			for (int i = 0; i < 2; i++) {
				group[i] = new TextElement();
				group[i].setText("G" + i);
				group[i].setElementSize(60, 30);
				page.insertElement(group[i], 300, 200 + 50 * i, false);
			}
			// Only the two group texts are left selected, so the "group" action below joins
			// exactly them.
			page.deselectAll();
			group[0].setSelected(true);
			group[1].setSelected(true);
		});
		perform("group");
		edt(() -> {
			page.setDefaultFontFamily("Arial");
			page.setDefaultFontSize(12);
			page.setTemplateKey("roundtrip");
			page.setFormAction(Util.msg("default.form.url"));
			page.setFormEmail(new StaticHREF("mailto:me@example.com"));
			page.setFormConfirmPage(site.getAsset("/thanks.html"));
			// Marked as changed so that the first save has something to write.
			page.setModified(true);
		});
		// The expected strings are taken from the live page before any save, so both passes
		// compare against what was built rather than against a reload.
		String elements = call(() -> describe(page.getElements())), pageSettings = call(() -> settings(page));
		// Saved and opened twice: nothing moves or shrinks from one time to the next.
		for (int i = 0; i < 2; i++) {
			// Each pass marks the page as changed so that savePage writes the file again, and the
			// save counts as done once the changed mark clears.
			edt(() -> frame().getActivePage().setModified(true));
			perform("savePage");
			waitFor(() -> !frame().getActivePage().isModifiedSinceLastSave());
			perform("closePage");
			// Waits for the close to finish, so openPage loads index.html again from the saved
			// file.
			waitFor(() -> frame().getOpenPages().length == 0);
			Page opened = openPage("/index.html");
			assertEquals(elements, call(() -> describe(opened.getElements())));
			assertEquals(pageSettings, call(() -> settings(opened)));
		}
		// the stylesheet shows text in the page's default font
		assertTrue(read(new File(folder, "index.html")).contains("P.text {font-family:\"Arial\""));
	}

	/** An empty comment ends at its own close, so the text after it is kept. */
	@Test
	public void textAfterAnEmptyCommentIsKept() {
		// The empty comment sits between "before" and "after"; if it were taken to run past its
		// own close, "after" and the paragraph "next" would be lost.
		Page page = openSitePage(newFolder(), "index.html", "before<!---->after<p>next</p>");
		String text = call(() -> describe(page.getElements()));
		// The description is the failure message, so a failure shows which texts were read.
		assertTrue(text, text.contains("after") && text.contains("next"));
	}
}
