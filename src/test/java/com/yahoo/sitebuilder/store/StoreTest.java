/*
 * Tests the store features by driving the running application. The class setup writes a catalog
 * and its picture under standIn(), signs in, builds one site folder of three pages and imports the
 * catalog into it once. Each test then opens that shared folder again and checks products, fields
 * and options, inserts product modules, store tags and a view cart, edits element properties, or
 * publishes. The deletion test works on a second folder and afterwards rewrites the first catalog
 * and reopens the shared folder, so tests run later still find the state the setup left.
 */
package com.yahoo.sitebuilder.store;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.CheckBoxList;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.StoreOrderElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.StoreViewCartElement;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The store jobs: catalog import and deletion, product modules, store tags, view cart, store element properties. */
public class StoreTest {
	/**
	 * A class rule wraps all tests of the class together, not each test on its own.
	 */
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();
	/**
	 * Shared site holding the imported catalog; no test may delete its catalog, because later
	 * tests expect the products to be there.
	 */
	private static File folder;

	@BeforeClass
	public static void start() throws Exception {
		// Closes any page another test class left open, so the import runs on a clean frame.
		closePages();
		// Mark byte 1 with the earlier timestamp; the deletion test compares its re-imports
		// against these two values.
		catalog("20240501103000", 1);
		signIn("tester");
		folder = newFolder();
		// One page for each test that edits a page: index for the module test, tags for the tag
		// test and props for the properties test, so modules inserted by one test never show up in
		// another's page.
		for (String page : new String[] { "index", "tags", "props" }) {
			write(folder, page + ".html", "<html><body><p>Shop</p></body></html>");
		}
		importInto(folder);
	}

	/** Puts the store's catalog and picture on the stand-in; the picture is a GIF with a trailing mark byte. */
	private static void catalog(String timestamp, int mark) throws Exception {
		// Appends one byte to the blank GIF so that the copy fetched into a site shows which
		// catalog it came from; mark() reads that last byte back.
		byte[] gif = Files.readAllBytes(new File("src/main/resources/resources/templates/blank/blank.gif").toPath());
		gif = Arrays.copyOf(gif, gif.length + 1);
		gif[gif.length - 1] = (byte) mark;
		new File(standIn(), "images").mkdirs();
		Files.write(new File(standIn(), "images/b1.gif").toPath(), gif);
		// Books declares the image field and holds b1 with a price, an image URL and an options
		// value made of a choice option, a monogram and an inscription of length 30; the nested
		// Old category holds o1 with an empty image. The timestamp attribute decides whether a
		// later import fetches the picture again.
		write(standIn(), "store/tester/catalog.xml", "<catalog name=\"Test Store\" timestamp=\"" + timestamp + "\">"
				+ "<field name=\"image\" type=\"image\"/><category name=\"Books\">"
				+ "<product id=\"b1\" name=\"A Book\"><value name=\"price\">12.00</value>"
				+ "<value name=\"image\">http://127.0.0.1:8077/images/b1.gif</value><value name=\"options\">"
				+ "<option name=\"Cover\"><choice>Paper</choice><choice>Cloth</choice></option><monogram name=\"Initials\"/>"
				+ "<inscription name=\"Dedication\" label=\"For\" length=\"30\"/></value></product>"
				+ "<category name=\"Old\"><product id=\"o1\" name=\"Old Book\"><value name=\"image\"></value></product></category>"
				+ "</category></catalog>");
	}

	/** Opens the site of a folder and imports the store catalog into it through the import job. */
	private static void importInto(File into) {
		openSite(into);
		perform("importCatalog");
		// The import shows these three dialogs one after another, and each one is answered before
		// the next is awaited, so their order matters.
		press(dialog("Import Store Catalog"), "OK");
		press(dialog("Import Complete"), "OK");
		press(dialog("Store Catalog Imported"), "OK");
		// The picture is copied after the last dialog closes, so the helper waits for the file
		// instead of returning at once.
		waitFor(() -> new File(into, "images/store/b1.gif").exists());
	}

	@Test
	public void importedCatalogGivesTheStoreProducts() {
		openSite(folder);
		// The import keeps its own copy of the catalog in the site's _auto folder.
		assertTrue(new File(folder, "_auto/catalog.xml").exists());
		assertEquals("tester", Preferences.get(Preferences.KEY_SITE_STORE));
		// A product path is the category names from the root followed by the product id.
		StoreProduct book = StoreManager.getInstance().getProducts().getProductByPath("/Books/b1");
		assertEquals("12.00", book.getField("price"));
		// Compared by identity: the image field holds the site's asset object for the copied
		// picture, not the URL string from the catalog.
		assertTrue(book.getField("image") == ApplicationFrame.getInstance().getActiveSite().getAsset("/images/store/b1.gif"));
	}

	@Test
	public void catalogFieldsAndOptions() {
		openSite(folder);
		StoreCategory root = StoreManager.getInstance().getProducts();
		StoreProduct old = root.getProductByPath("/Books/Old/o1");
		// a sub-category without fields of its own takes its parent's
		assertEquals(StoreCategory.IMAGE_TYPE, old.getFieldType("image"));
		// Only image is declared with a field element, so price has no type even though b1 carries
		// a price value.
		assertNull(old.getFieldType("price"));
		// An empty image value gives null rather than an asset.
		assertNull(old.getField("image"));
		StoreProduct book = root.getProductByID("b1");
		StoreProduct.Option[] options = book.getListOfOptions("options");
		// The choice option, the monogram and the inscription, in catalog order.
		assertEquals(3, options.length);
		assertArrayEquals(new String[] { "Paper", "Cloth" }, options[0].getValues());
		assertTrue(book.getOption("options", "Initials") instanceof StoreProduct.Monogram);
		assertEquals(30, ((StoreProduct.Inscription) book.getOption("options", "Dedication")).getLength());
		// Only b1's image URL is listed; o1's empty value is left out.
		assertArrayEquals(new String[] { "http://127.0.0.1:8077/images/b1.gif" }, root.getAllImages());
	}

	@Test
	public void picturesAreFetchedAgainOnlyForANewerCatalogAndDeletingClearsTheStore() throws Exception {
		// A separate folder, so deleting its catalog leaves the shared site untouched.
		File other = newFolder();
		importInto(other);
		File picture = new File(other, "images/store/b1.gif");
		catalog("20240501103000", 2);
		importInto(other);
		// Same timestamp with a new mark: the picture is not fetched again, so the old mark 1
		// stays.
		assertEquals(1, mark(picture));
		catalog("20240601103000", 2);
		importInto(other);
		// A larger timestamp makes the import fetch the picture again, so the file now ends in 2.
		assertEquals(2, mark(picture));

		perform("deleteStoreCatalog");
		press(dialog("Warning"), "Yes");
		waitFor(() -> !StoreManager.getInstance().isRawStoreCatalogExists());
		// Deleting empties the site store preference that the import had set to the signed-in
		// store.
		assertEquals("", Preferences.get(Preferences.KEY_SITE_STORE));
		assertFalse(picture.exists());
		// Puts back the catalog that start wrote and reopens the shared folder for the remaining
		// tests.
		catalog("20240501103000", 1);
		openSite(folder);
	}

	private static int mark(File picture) throws Exception {
		byte[] bytes = Files.readAllBytes(picture.toPath());
		// The last byte, read as a signed byte; marks 1 and 2 come back unchanged.
		return bytes[bytes.length - 1];
	}

	@Test
	public void insertsAProductModule() throws Exception {
		openSite(folder);
		Page page = openPage("/index.html");
		// true checks the Cover option in the dialog, so a Cover element ends up in the module.
		StoreProductElement module = insertModule(page, true);
		assertEquals("b1", module.getProductId());
		assertTrue(all(module, StoreCustomElement.class).stream().anyMatch(e -> "Cover".equals(e.getOptionKey())));
		perform("savePage");
		waitFor(() -> !page.isModifiedSinceLastSave());
		String html = read(new File(folder, "index.html"));
		// The saved page marks the module with a comment naming the product id.
		assertTrue(html, html.contains("<!--$product b1$-->"));
		perform("closePage");
	}

	/** Inserts product b1 into the page through the product dialog, with its Cover option or not. */
	private static StoreProductElement insertModule(Page page, boolean cover) {
		// The new module is taken at index before, which relies on all() listing it after the
		// modules already on the page.
		int before = all(page, StoreProductElement.class).size();
		perform("insertProduct");
		JDialog d = dialog("Product");
		// The dialog holds more than one tree; the product tree is the one whose root is a
		// StoreCategory.
		JTree tree = find(d, JTree.class, t -> t.getModel().getRoot() instanceof StoreCategory);
		StoreProduct book = StoreManager.getInstance().getProducts().getProductByID("b1");
		edt(() -> tree.setSelectionPath(new TreePath(book.getPath())));
		// The field list fills only once a product is selected; for b1 it has five entries, with
		// the Cover option at index 2.
		CheckBoxList fields = waitFind(d, CheckBoxList.class, l -> l.getModel().getSize() == 5);
		assertEquals("Option:Cover", call(() -> fields.getModel().getElementAt(2)));
		edt(() -> fields.setChecked(2, cover));
		press(d, "OK");
		waitFor(() -> all(page, StoreProductElement.class).size() == before + 1);
		StoreProductElement module = all(page, StoreProductElement.class).get(before);
		// The price field is added whether or not Cover is checked.
		assertTrue(all(module, StoreCustomElement.class).stream().anyMatch(e -> "price".equals(e.getProductField())));
		return module;
	}

	@Test
	public void insertsStoreTagsIntoAModuleAndAViewCart() throws Exception {
		openSite(folder);
		Page page = openPage("/tags.html");
		// Cover is left out here, so the first store tag for Cover is accepted and only the second
		// one is refused.
		StoreProductElement module = insertModule(page, false);
		select(page, module);
		perform("insertOrderButton");
		press(dialog(null), "OK");
		waitFor(() -> !all(module, StoreOrderElement.class).isEmpty());

		// an option as product field; the same option a second time is refused
		for (int i = 0; i < 2; i++) {
			select(page, module);
			perform("insertStoreTag");
			pickField(dialog(null), "Cover");
		}
		// The refused second Cover tag ends in this error dialog, and the module keeps a single
		// Cover element.
		press(dialog("Error"), "OK");
		waitFor(() -> all(module, StoreCustomElement.class).stream().filter(e -> "Cover".equals(e.getOptionKey())).count() == 1);

		// The picture element that the image field gives the module.
		StoreCustomElement picture = all(module, StoreCustomElement.class).stream().filter(e -> e.isPicture()).findFirst().get();
		java.awt.image.BufferedImage gif = javax.imageio.ImageIO.read(new File(folder, "images/store/b1.gif"));
		Dimension original = new Dimension(gif.getWidth(), gif.getHeight());
		// Shrinks the picture so that the original-size action has something to undo; its size
		// must come back to the GIF's own width and height.
		edt(() -> picture.setElementSize(40, 40));
		select(page, picture);
		perform("storePictureOriginalSize");
		assertEquals(original, picture.getElementBounds().getSize());

		perform("insertViewCart");
		JDialog cart = dialog("View Cart Button");
		// The first text field found in the dialog is the one that takes the button image path.
		JTextField image = find(cart, JTextField.class, f -> true);
		edt(() -> image.setText("images/store/b1.gif"));
		press(cart, "OK");
		waitFor(() -> !all(page, StoreViewCartElement.class).isEmpty());
		StoreViewCartElement viewCart = all(page, StoreViewCartElement.class).get(0);
		// The button image resolves to the same site asset object as the product picture.
		assertTrue(viewCart.getImageAsset() == ApplicationFrame.getInstance().getActiveSite().getAsset("/images/store/b1.gif"));
		assertTrue(viewCart.getLink().getHREF().getLinkString(null).contains("ystore_cart"));
		perform("closePage");
		// The page was changed, so closing asks about saving; No leaves the page file on disk as
		// start wrote it.
		press(dialog("Warning"), "No");
	}

	@Test
	public void storeElementPropertiesChangeItsField() {
		openSite(folder);
		Page page = openPage("/props.html");
		StoreProductElement module = insertModule(page, false);
		StoreCustomElement price = all(module, StoreCustomElement.class).stream().filter(e -> "price".equals(e.getProductField())).findFirst().get();
		// editProperties shows a dialog and waits on the event thread, so it is queued there to
		// leave the test thread free to answer it.
		SwingUtilities.invokeLater(price::editProperties);
		pickField(dialog(null), "image");
		// Switching the field from price to image turns the element into a picture.
		waitFor(() -> "image".equals(price.getProductField()) && price.isPicture());
		perform("closePage");
		press(dialog("Warning"), "No");
	}

	@Test
	public void publishingKeepsTheCatalog() {
		openSite(folder);
		Preferences.set(Preferences.KEY_LAST_PUBLISH_LOCAL_PATH, "/");
		Preferences.set(Preferences.KEY_LAST_PUBLISH_REMOTE_PATH, "");
		publish(true);
		assertTrue(StoreManager.getInstance().isRawStoreCatalogExists());
	}

	/** Chooses a product field in a store element's dialog and presses OK. */
	private static void pickField(JDialog d, String field) {
		// The field tree is told apart from the product tree by its root, and it must have rows
		// beyond the root before it has been filled.
		JTree fields = waitFind(d, JTree.class, t -> !(t.getModel().getRoot() instanceof StoreCategory) && t.getRowCount() > 1);
		edt(() -> {
			for (int i = 0; i < fields.getRowCount(); i++) {
				// Matching goes by node text; if several rows match, the last one stays selected.
				if (field.equals(fields.getPathForRow(i).getLastPathComponent().toString())) {
					fields.setSelectionRow(i);
				}
			}
		});
		press(d, "OK");
	}

	private static void select(Page page, Element element) {
		edt(() -> {
			// Deselects first so that the next action applies to this element alone.
			page.deselectAll();
			element.setSelected(true);
		});
	}

	/** All elements of a type in a container and its tables and groups. */
	static <T> List<T> all(Container in, Class<T> type) {
		// Depth-first search in component order; a component that matches is not searched further,
		// so matching elements nested inside it are not listed.
		List<T> result = new ArrayList<>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c)) {
				result.add(type.cast(c));
			} else if (c instanceof Container) {
				result.addAll(all((Container) c, type));
			}
		}
		return result;
	}
}
