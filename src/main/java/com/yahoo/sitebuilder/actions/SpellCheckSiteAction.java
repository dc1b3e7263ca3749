package com.yahoo.sitebuilder.actions;

import obnotor.ui.JSpellComponent;
import obnotor.ui.SpellDataNotReadyException;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SpellCheckSiteAction extends AbstractSiteAction
{
    /**
     * Glass pane the dialog had before the wait cursor went up; null when no wait cursor is up.
     */
    private Component oldGlassPane;


    /**
     * Constructs a SpellCheckSiteAction
     * @param window the window this is associated with
     * @param key the message definition key
     */
    public SpellCheckSiteAction(SiteBuilderWindow window, String key)
    {
	super(window, key);
    }


    /**
     * Performs the spell checking of the site
     * @param event the action event
     */
    public void actionPerformed(ActionEvent event)
    {
	// This will turn this flag back on once the site is spell checked
	JSpellComponent.displayDoneMessage = false;

        // Pages are produced lazily: the open pages first, then each unopened, non-hidden page
        // asset, loaded in the background.
        SpellCheckPageAction.checkSpelling( new Iterator<Page>()
	    {
		Page page; // the page being opened
		Page pageToClose; // the page to close;
		Page openPages[]; // the currently open pages
		Asset assets[]; // the assets in the site
		int i = 0; // index used for the openPages array
		int j = 0; // index used for the assets array
                boolean openingPage = false;

		{
		    // The instance initializer runs at construction, so pages opened later are not in this
		    // snapshot.
		    openPages =  ApplicationFrame.getInstance().getOpenPages();
		    assets = ApplicationFrame.getInstance().getActiveSite().getAssets();
		}

		public boolean hasNext()
		{
		    if (i < openPages.length)
			return true;
		    // A page still being loaded or waiting to be closed keeps the iteration going.
		    if (pageToClose != null || page != null)
			return true;
		    // j stays on an unopened asset here; only the loader advances it, once the page is
		    // added or the load fails.
		    for ( ; j < assets.length; j++)
			{
			    // Find the next page asset that is not open.
			    if (!(assets[j] instanceof PageAsset) || assets[j].isHidden())
				{
				    continue;
				}
			    if (!((PageAsset) assets[j]).isOpen())
				{
				    return true;
				}
			}
		    // Set only here, when no pages remain, so the done message appears once for the whole
		    // site.
		    JSpellComponent.displayDoneMessage = true;
		    return false;
		}

		/**
		 * Gets the next page of the iterator.
		 * This method implements the following logic
		 * 1) try and get a open page, if none then
		 * 2)if a page asset is not opened, open it up, if none then
		 * 3) there no pages left to spellcheck
		 * If the page needs to be opened up, then the page is loaded in a separate
		 * thread and this method ends by throwing a SpellDataNotReadyException.
		 */
		public synchronized Page next()
		{
		    if (!hasNext())
			throw new NoSuchElementException();

		    // try getting an open page first
		    if (i < openPages.length)
			return openPages[i++];

		    // If a page is still being opened, wait a little and return the current page.
		    if (openingPage)
			{
			    try
				{
				    // Polls every 100 ms. page may still be null, which getText treats as a page
				    // to skip before asking again.
				    Thread.sleep(100);
				}
			    catch (InterruptedException ex)
				{
				    ex.printStackTrace();
				}
			    return page;
			}

		    // The opened page has been handed out already; return it as the page to close.
		    if (page != null)
			{
			    // Handed out once more and remembered, so the following remove() closes it.
			    pageToClose = page;
			    page = null;
			    return pageToClose;
			}

		    // open up a page
		    openingPage = true;

                    // Show a wait cursor on the spell dialog while the page is loading
                    spellDialogWaitCursorUp();

		    // Loading happens off the calling thread. The page is added, j advanced and
		    // openingPage cleared together on the event thread.
		    Thread pageOpenThread = new Thread(ApplicationFrame.THREAD_GROUP, "SpellCheckPageLoader")
			{
			    public void run()
			    {
				try
				    {
					// The page opens over the active window, and the check can get here before the
					// spell dialog is up: wait until the dialog is the active one.
					while (SpellCheckPageAction.spellDialog.isDisplayable() && !SpellCheckPageAction.spellDialog.isActive())
					    try { Thread.sleep(10); } catch (InterruptedException ex) { break; }
					page = ((PageAsset)assets[j]).getPage(true, true, ApplicationFrame.getInstance());
					SwingUtilities.invokeLater(
					    new Runnable()
					    {
						public void run()
						{
						    if (page != null)
							ApplicationFrame.getInstance().addPage(page);
						    openingPage = false;
						    j++;

                                                    // Bring the spell dialog back to the front
                                                    SpellCheckPageAction.spellDialog.popup(true);
                                                    spellDialogWaitCursorDown();

						}
					    });
				    }
				catch(IOException ex)
				    {
					// A failed load skips that asset and restores the dialog so checking can go
					// on.
					ex.printStackTrace();
					Util.reportException(ex);
					SwingUtilities.invokeLater(
					    new Runnable()
					    {
						public void run()
						{
                                        page = null;
                                        j++;
                                        openingPage = false;

                                        spellDialogWaitCursorDown();
                                        SpellCheckPageAction.spellDialog.popup(true);
						}
					    });
				    }
                                finally
                                    {
                                        System.err.println("thread finished");
                                    }
			    }
			};
		    pageOpenThread.start();

		    // The page is not ready yet
		    throw new SpellDataNotReadyException();
		}

		public void remove()
		{
		    // Does nothing unless a loaded page is waiting to be closed; pages that were open at
		    // the start are never closed.
		    if (pageToClose != null)
			{
                            // Hold on to the page to be closed in a final variable
                            final Page finalPageToClose = pageToClose;

			    pageToClose = null;

			    // We need to see if the page has been modified, if it has then save it first
			    // and then close it
			    if (finalPageToClose.isModifiedSinceLastSave())
				{
				    Thread closePageThread = new Thread(ApplicationFrame.THREAD_GROUP, "SpellCheckPageClose")
					{
					    public void run()
					    {
						SavePageAction.savePage((SiteBuilderPageWindow) window, finalPageToClose, new Runnable()
						    {
							public void run()
							{
							    Util.invokeAndWait(new Runnable()
								{
								    public void run()
								    {
									ApplicationFrame.getInstance().removePage(finalPageToClose);
								    }
								});
							}
						    }
						    , null);
					    }
					};
				    closePageThread.start();
				}

			    // Page does not need to be saved
			    else
				{
				    SwingUtilities.invokeLater(new Runnable()
					{
					    public void run()
					    {
						ApplicationFrame.getInstance().removePage(finalPageToClose);
					    }
					});

				}
			}
		}
	    });
    }

    final void spellDialogWaitCursorUp()
    {
	oldGlassPane = SpellCheckPageAction.spellDialog.getGlassPane();
	JPanel glassPane = new JPanel();
	glassPane.setOpaque(false);
	// The empty listener makes the glass pane take mouse events, so clicks do not reach the dialog
	// while a page loads.
	glassPane.addMouseListener(new MouseAdapter() {} );
	// Set the main glass pane as our specialized one.
	SpellCheckPageAction.spellDialog.setGlassPane(glassPane);
	// Turn the glasspane on and set the default cursor as the main hourglass cursor
	glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	glassPane.setVisible(true);
    }

    final void spellDialogWaitCursorDown()
    {
        // No-op when the wait cursor is not up.
        if (oldGlassPane != null)
	    {
                SpellCheckPageAction.spellDialog.setGlassPane( oldGlassPane );
                oldGlassPane.setVisible(false);
                oldGlassPane = null;
	    }
    }
}
