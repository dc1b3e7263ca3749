package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.site.Site;
import java.io.File;
import org.junit.Test;

/** The start of the program, and opening a site and one of its pages from the main window. */
public class StartTest {
	@Test
	public void startsWithMenusAndOpensASitePage() throws Exception {
		ApplicationFrame frame = TestSupport.frame();
		assertTrue(frame.getJMenuBar().getMenuCount() > 5);
		assertNotNull(frame.getToolBar());

		File folder = TestSupport.newFolder();
		TestSupport.write(folder, "index.html", "<html><body>Hello</body></html>");
		Site site = TestSupport.openSite(folder);
		assertEquals(folder, site.getLocalPath());
		Page page = TestSupport.openPage("/index.html");
		assertTrue(page.getElements().length > 0);
	}
}
