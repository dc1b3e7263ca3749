package com.yahoo.sitebuilder.wizards;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.templates.WizardTemplate;
import java.awt.Rectangle;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;

/** A page made by the wizard of a template: named fields are filled in, fields left blank are taken out. */
public class PageWizardTest {
	/** A wizard step with one text field: the step's name and the field's element name. */
	private static final String STEP = "<step name=\"%s\" help_topic=\"overview\"><table><row><cell><textField id=\"%s.text\"/></cell></row></table></step>";

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void wizardFillsTheNamedFieldsAndDropsThoseLeftBlank() throws Exception {
		// The template is a page made with the program: a title, a phone line and a footer, 10 pixels apart.
		File folder = newFolder();
		Page template = openSitePage(folder, "template.html", "");
		edt(() -> {
			String[][] texts = { { "page_title.text", "Your title" }, { "phone.text", "Your phone" }, { null, "Footer" } };
			for (int i = 0; i < texts.length; i++) {
				TextElement text = new TextElement();
				text.setText(texts[i][1]);
				text.setName(texts[i][0]);
				text.setElementSize(200, 30);
				template.insertElement(text, 20, 20 + 40 * i, false);
			}
			template.setModified(true);
		});
		perform("savePage");
		waitFor(() -> !template.isModifiedSinceLastSave());
		closePages();
		File xml = write(folder, "wizard.xml", "<wizard><title>Test Wizard</title>" + String.format(STEP, "Title", "page_title")
			+ String.format(STEP, "Phone", "phone") + "</wizard>");
		// A template without a dialog class of its own gets the standard wizard dialog.
		WizardTemplate wizard = new WizardTemplate("testwizard", "/Tests/Wizard", xml.toURI().toString(), template.getPageAsset().getLocalPath().toURI().toURL(),
			null, xml.toURI().toURL(), null, TemplateFactory.VARIANT_PRODUCT_WIZARD);
		SwingUtilities.invokeLater(wizard::create);
		JDialog dialog = dialog("Test Wizard");
		JButton back = find(dialog, JButton.class, b -> "Back".equals(b.getText()));
		assertFalse(back.isEnabled());
		JTextField title = waitFind(dialog, JTextField.class, JTextField::isShowing);
		edt(() -> title.setText("Hello World"));
		press(dialog, "Next");
		assertTrue(back.isEnabled());
		press(dialog, "Finish");
		waitFor(() -> frame().getActivePage() != null && "testwizard".equals(frame().getActivePage().getTemplateKey()));
		idle();
		Element[] elements = call(frame().getActivePage()::getElements);
		assertEquals("Footer, Hello World", call(() -> Arrays.stream(elements).map(e -> ((TextElement) e).getTextPane().getText().trim())
			.sorted().collect(Collectors.joining(", "))));
		// The phone line is gone and the footer has moved up to keep its gap below the title.
		Rectangle top = elements[1].getElementBounds(), footer = elements[0].getElementBounds();
		if (footer.y < top.y) {
			Rectangle swap = top;
			top = footer;
			footer = swap;
		}
		assertEquals(new Rectangle(20, 20, 200, top.height), top);
		assertEquals(new Rectangle(20, top.y + top.height + 10, 200, 30), footer);
	}

	@Test
	public void aOneStepWizardFinishesAndAFailedPublishIsReported() throws Exception {
		File folder = newFolder();
		openSitePage(folder, "index.html", "");
		File xml = write(folder, "wizard.xml", "<wizard><title>One Step</title>" + String.format(STEP, "Title", "page_title") + "</wizard>");
		// the wizard's properties file is missing, so its reading fails when the wizard opens and when it publishes
		URL missing = new File(folder, "missing.properties").toURI().toURL();
		WizardTemplate wizard = new WizardTemplate("onestep", "/Tests/OneStep", xml.toURI().toString(), missing, missing, xml.toURI().toURL(), null,
			TemplateFactory.VARIANT_PRODUCT_WIZARD);
		SwingUtilities.invokeLater(wizard::create);
		press(dialog("Error"), "OK");
		press(dialog("One Step"), "Finish");
		press(dialog("Error"), "OK");
		waitFor(() -> showing(PleaseWaitDialog.class) == null);
	}
}
