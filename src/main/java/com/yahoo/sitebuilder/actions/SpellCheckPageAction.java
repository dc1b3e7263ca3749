package com.yahoo.sitebuilder.actions;

import obnotor.engine.CharChecker;
import obnotor.ui.JSpellDialog;
import obnotor.ui.SpellControl;
import obnotor.ui.TextSource;
import obnotor.util.StringCharSeq;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

public class SpellCheckPageAction extends AbstractPageAction
{
    /**
     * Replaced by every checkSpelling call; SpellCheckSiteAction reads it to refront the current
     * dialog and swap its glass pane while pages load.
     */
    protected static JSpellDialog spellDialog;

    /**
     * Constructs a SpellCheckPageAction
     * @param window the window this is associated with
     * @param key the message definition key
     */
    public SpellCheckPageAction(SiteBuilderWindow window, String key)
    {
	super(window, key);
    }

    /**
     * Spell checks the active page
     * @param event the action event
     */
    public void actionPerformed(ActionEvent event)
    {
	checkSpelling(getActivePage());
    }

    /**
     * Spell checks all the text elements on the given page.
     */
    public static void checkSpelling(Page page)
    {
	checkSpelling(Collections.singleton(page).iterator(), false);
    }

    public static void checkSpelling(Iterator<Page> pages)
    {
	checkSpelling(pages, false);
    }

    /**
     * Checks all the text elements on the given iterator of pages.
     * If checkSelectedText is true then only selected text will be spell checked.
     */
    public static void checkSpelling(Iterator<Page> pages, boolean checkSelectedText)
    {
        // The wait cursor goes up on the caller's thread and comes down in the worker's finally
        // block, whether setup succeeds or throws.
        ApplicationFrame.getInstance().waitCursorUp();
        // Dialog setup and the check run on a new thread, so this method returns at once.
        new Thread()
        {
            public void run()
            {
                try
                {
		    String language = Preferences.get(Preferences.KEY_SPELL_LANGUAGE);
		    spellDialog = new JSpellDialog(ApplicationFrame.getInstance(), null, null, language, true)
		    {
			// Every resize, including the one from pack(), is forced to 350 pixels wide; only the
			// height follows the requested value.
			public void reshape(int x, int y, int width, int height)
			{
			    // Always override the width
			    width = 350;
			    super.reshape(x, y, width, height);
			}
		    };
		    spellDialog.pack();
		    Rectangle bounds = spellDialog.getParent().getBounds();
		    // Places the dialog 15 pixels in from the parent's right edge, centred vertically.
		    // Example: a parent at x 0 with width 1000 and a dialog 350 wide gives x = 1000 - 350
		    // - 15 = 635.
		    spellDialog.setLocation(bounds.x + bounds.width - spellDialog.getWidth()  - 15,
					    bounds.y + (bounds.height - spellDialog.getHeight()) / 2);
		    spellDialog.setSource(new PageTextSource(pages, checkSelectedText));
                    spellDialog.popup(true);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
                finally
                {
                    ApplicationFrame.getInstance().waitCursorDown();
                }
            }
        }.start();
    }

    /**
     * A PageTextSource is used by JSpellDialog to get the text from the pages that are being
     * spell checked. Pages are taken one at a time from the iterator; each finished page is
     * removed from the iterator where supported, and null is returned after the last page.
     */
    public static class PageTextSource implements TextSource
    {
        /**
         * Once true, it stays true for the rest of the check and sends getNextText into the
         * selection branch for every later element.
         */
        private boolean hadSelection = false;
        // The page that the class is getting text from
        private Page page;
        // the pages that are being spell checked
        private Iterator<Page> pages;
        // a list of elements in the page that the pageTextSource is getting text from
        private Element[] elements = new Element[0];
        // a list of the components that are selected
        private Component[] selectedElements;
        // i is the index of the element in the page that the class is getting text from
        // used as an index into an array for the elements
        private int i = 0;
        // the caret that was originally used by JTextComponent source_
        private Caret savedCaret;
        // The container that was originally the activeElementContainer
        private ElementContainer oldElementContainer = ApplicationFrame.getInstance().getActiveElementContainer();

        // The following are not private. These fields are needed by inner classes of this class
	protected JTextComponent source_;

        /**
         * Document offset of the text last returned by getNextText; highlight adds it to
         * positions, which are relative to that text.
         */
        protected int currentStart_;

	/**
	 * Selection start after widening to word boundaries; it is written back to the text pane when
	 * the element is finished.
	 */
	protected int selectionStart;
	/**
	 * A Position rather than an int, so the end offset follows the insertions and deletions made
	 * by replacements. Null means the selection has not been measured yet for this source.
	 */
	protected Position selectionEnd;

        /**
         * True only while replace is putting the new text in.
         */
        protected boolean busy_ = false;


        /**
         * Create a new text source to get and then store text from the page iterator.
         * @param pages The pages that are being spell checked.
         */
        public PageTextSource(Iterator<Page> pages)
	{
	    this(pages, false);
	}

        /**
         * Create a new text source to get and then store text from the page iterator
         * @param pages The pages that are being spell checked.
         * @param checkSelectedText, Only selected text will be spell checked.
         */
	public PageTextSource(Iterator<Page> pages, boolean checkSelectedText)
	{
	    this.pages = pages;
            this.checkSelectedText = checkSelectedText;
	}

        private boolean checkSelectedText;
        /** Retrieve the text from the pages that are being spell checked.
         *  This method goes through each text element on each page, one element at a time
	 *  until the end of the document is reached.
         */
	public obnotor.util.CharSequence getText(CharChecker checker)
	{
	    // outer loop - loop to get text from pages
        while ( true )
            {
        // if there are no more pages to check then return null.
        while (i == elements.length)
        {
            // see if we need to clean up the pages
            try
            {
                // This runs before every next(), including the very first, so the iterator's
                // remove must tolerate having handed nothing out. Iterators without removal, such
                // as the singleton one, throw UnsupportedOperationException, which is ignored.
                pages.remove();
            }
            catch (UnsupportedOperationException ex)
            {
            }

            if (!pages.hasNext())
            {
                // If there was no text selected on any of the pages then
                // restore the selection(if one existed before) in the activeElementContainer
                // and return null.
                if( checkSelectedText && !hadSelection && selectedElements.length> 0)
                    {
                        // In selection mode, when no element had selected text, the remembered
                        // selection is restored on the event thread before the check ends.
                        Util.invokeAndWait(new Runnable()
                            {
                                public void run()
                                {
                                    ApplicationFrame.getInstance().setActiveElementContainer(oldElementContainer);
                                    for(int i = 0; i < selectedElements.length; i++)
                                    {
                                        if(selectedElements[i] instanceof TableElement.TableCell)
                                            {
                                                ((TableCell)selectedElements[i]).setSelected(true);
                                            }
                                        else
                                            {
                                                ((Element)selectedElements[i]).setSelected(true);
                                            }
                                        if( i == 0)
                                            {
                                                if(selectedElements[i] instanceof TableElement.TableCell)
                                                    {
                                                        ((TableCell)selectedElements[i]).setSelected(true);
                                                    }
                                                else
                                                    {
                                                        ((Element)selectedElements[i]).setSelected(true);
                                                    }
                                            }
                                    }
                                }
                            });
                    }
                // Null tells the dialog there is no more text.
                return null;
            }

            // next() may throw, as the site iterator does while a page loads; i still equals
            // elements.length, so the following call starts again from remove().
            page = pages.next();
            // A null page leaves i at elements.length, so the loop asks the iterator again.
            if (page == null)
                continue;
            i = 0;
            ArrayList result = new ArrayList();
            ArrayList selected = new ArrayList();

            // If we need to check only selected text, then use the activeElementContainer from
            // ApplicationFrame.getInstance() since the container is either the page or the selected table element.
            if( checkSelectedText )
                {
                    // In selection mode the search starts at the active element container, not the
                    // page. Only selected elements, or every child of a table or cell being
                    // checked whole, are collected.
                    getTextElements(result, selected, (Container)ApplicationFrame.getInstance().getActiveElementContainer(), true, false);
                }
            // We need to get the TextElements from the page, not the activeElementContainer
            else
                {
                    getTextElements(result, selected, page, false, false);
                }

            // Save the elements in a list.
            elements = new Element[result.size()];
            result.toArray(elements);

            // Sort the elements before using them
            sortElements(page);

            // Also save the selected elements in an array so that they can be restored later
            selectedElements = new Component[selected.size()];
            // Kept so the original selection can be reselected if no element turns out to have
            // selected text.
            selected.toArray(selectedElements);

            // page is a field, so the event-thread Runnable sees the page just taken.
            Util.invokeAndWait(new Runnable()
                {
                   public void run()
                       {
                           // Set this page to be active page
                           ApplicationFrame.getInstance().setActivePage(page);
                       }
                });
        }

	    // inner loop - loop to get each element on a page
	    while (i < elements.length)
            {
                // quit if the stop spell checking button is pressed.
                if(SpellControl.stopSpellChecking)
                    return null;

                // If the element is a text with text in it... otherwise move to next element
                if (!elements[i].getElementType().equals("Text") || ((TextElement)(elements[i])).getTextPane().getText().equals(""))
                {
                    // Non-text and empty elements are skipped before source_ is set, so their
                    // caret and selection are never touched.
                    i++;
                    continue;
                }

                // source_ is null when it the element is just starting to be spell checked.
		if (source_ == null)
                {
		    // Runs once per element on the event thread. It binds source_ and prepares the
		    // selection and caret before any text is read.
		    Util.invokeAndWait(new Runnable()
                            {
                                public void run()
                                {
                                    TextElement text = (TextElement)(elements[i]);
                                    source_ = text.getTextPane();

                                    // Do we need to spell check only selected text
                                    // If so, did the selected element have any selected text
                                    if(checkSelectedText && source_.getSelectedText() != null )
                                        {
                                            // The user's selection and caret are left alone;
                                            // getNextText then limits checking to that selection.
                                            hadSelection = true;
                                        }
                                    else
                                        {
                                            // Saved so the original caret can be put back once the
                                            // element is finished.
                                            savedCaret = source_.getCaret();
                                            // The shared caret cannot hide its selection, so
                                            // highlighted words stay visible while the dialog has
                                            // focus.
                                            source_.setCaret(overloadedCaret);
                                            source_.getCaret().setSelectionVisible(true);
                                            // A caret at 0 with no selection makes getNextText
                                            // start from the top of the text.
                                            source_.setCaretPosition(0);
                                        }
                                    text.setSelected(true);
				    text.setEditMode(true);
                                }
                            });
                }

		// Get the text to check for spelling
		obnotor.util.CharSequence nextText = getNextText(checker);
                // Text returned directly
                if( nextText != null)
                    return nextText;

                // If that is all the text in the element, restore the selection and
                // change the caret back
		Util.invokeAndWait(new Runnable()
			{
			    public void run()
			    {
                                TextElement text = (TextElement)(elements[i]);
                                // If only selected text is being spell checked, restore the
                                // start of the selection
                                if( checkSelectedText && selectionEnd != null)
                                    {
                                        // Puts back the widened start; the end stays wherever the
                                        // last highlight or replacement left the selection.
                                        source_.setSelectionStart(selectionStart);
                                    }
                                else
                                    {
                                        text.setSelected(false);
                                    }
                                if( savedCaret != null)
                                    {
                                        source_.setCaret(savedCaret);
                                        // Cleared so the next element saves its own caret.
                                        savedCaret = null;
                                    }
			    }
			});
		// A null source_ sends the next element through the setup above.
		source_ = null;
		selectionEnd = null;
		i++;
	    }
            }
	}

        /** Sort the elements so that they go from top of page to bottom, and left to right
         *  @param page The page the elements are on.
         */
        private void sortElements(Page page)
        {
            // Raw Comparator: compare(Object, Object) casts and delegates to the Element overload.
            Arrays.sort(elements, new Comparator()
                {
                    public int compare(Object a, Object b)
                    {
                        return compare ((Element)a, (Element)b);
                    }
                    public int compare(Element e1, Element e2)
                    {
                            //Convert e1 & e2 to points and compare them to each other to find out which one is first
                            Point e1Point = SwingUtilities.convertPoint(e1, 0, 0, page);
                            Point e2Point = SwingUtilities.convertPoint(e2, 0, 0, page);
                            // Both origins are converted to page coordinates, so elements nested
                            // in tables compare in one frame. Order is top to bottom, then left to
                            // right. Example: origins (300, 50) and (10, 200) put the first ahead;
                            // equal y falls back to x.
                            if(e1Point.getY() > e2Point.getY())
                                return 1;
                            if( e1Point.getY() < e2Point.getY())
                                return -1;
                            if(e1Point.getX() > e2Point.getX())
                                return 1;
                            if(e1Point.getX() < e2Point.getX())
                                return -1;
                            return 0;
                     }
                });
        }

        /**
         * Recursively go through the elements in the container,
         * and get the ones that contain text
         * @param result The list to add the text elements to
         * @param selected The list to add the selected components to
         * @param container The container we are getting the text elements out of.
         * @param getSelected if only the selected elements should be spell checked
         * @param checkAllChildren if all the children of the container should be checked
         */
        private void getTextElements(ArrayList result, ArrayList selected, Container container, boolean getSelected, boolean checkAllChildren)
        {
            int count = container.getComponentCount();
            for (int i = 0; i < count; i++)
                {
                    Component nextComponent = container.getComponent(i);
                    // In selection mode every selected Element or TableCell is recorded, at any
                    // depth and whatever its type, before the type checks below.
                    if( selected != null && getSelected &&
                        ((nextComponent instanceof Element && ((Element)nextComponent).isSelected()) ||
                         (nextComponent instanceof TableCell && ((TableCell)nextComponent).isSelected())) )
                        {
                            selected.add(nextComponent);
                        }

                    // The branches are tested in order, so text elements, tables and cells never
                    // reach the generic Container case at the end.
                    if(nextComponent instanceof TextElement )
                        {
                            // A text element is collected outside selection mode, when its
                            // enclosing table or cell is being checked whole, or when it is
                            // selected itself.
                            if(!getSelected || (getSelected &&(checkAllChildren || ((Element)nextComponent).isSelected())))
                                {
                                    result.add((TextElement)nextComponent);
                                }
                        }
                    else if(nextComponent instanceof TableElement)
                        {
                            if( !getSelected)
                                {
                                    getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
                                }
                            else if(checkAllChildren || ((TableElement)nextComponent).isSelected())
                                {
                                    // If some tableCell or textElement in the table is selected,
                                    // then only spell check what is selected
                                    boolean oldCheckAllChildren = checkAllChildren;
                                    // Children are checked whole only when nothing directly inside
                                    // is selected. The old flag is restored afterwards because the
                                    // remaining siblings still need it.
                                    checkAllChildren = shouldCheckAllChildren((Container)nextComponent);
                                    getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
                                    checkAllChildren = oldCheckAllChildren;
                                }
                        }
                    else if(nextComponent instanceof TableCell)
                        {
                            if( !getSelected)
                                {
                                    getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
                                }
                            else if(checkAllChildren ||((TableCell)nextComponent).isSelected())
                                {
                                    // If some textElement in the tableCell is selected,
                                    // then only spell check what is selected
                                    boolean oldCheckAllChildren = checkAllChildren;
                                    // Same rule as for tables, applied to a cell.
                                    checkAllChildren = shouldCheckAllChildren((Container)nextComponent);
                                    getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
                                    checkAllChildren = oldCheckAllChildren;
                                }
                        }
                    else if(nextComponent instanceof StoreElement)
                        {
                            // ignore anything inside the StoreElement, StoreElement and its contents do not get spellchecked
                        }
                    else if(nextComponent instanceof Container)
                        {
                            // Other containers are searched with the same flags.
                            getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
                        }
                }
        }
        /**
         * Verify if all the children can be checked, which is the case when
         * no text element or table inside the container is selected.
         * @param table The table we are deciding whether to check all the children of
         */
        private boolean shouldCheckAllChildren(Container table)
        {
            // Only direct children count, and a selected TableCell does not. Example: a table
            // whose only selected child is a cell has all its children checked.
            for(int i = 0; i < table.getComponentCount(); i++)
                {
                    Component nextComponent = table.getComponent(i);
                    if( nextComponent instanceof TextElement && ((TextElement)nextComponent).isSelected())
                        return false;
                    else if( nextComponent instanceof TableElement && ((TableElement)nextComponent).isSelected())
                        return false;
                }

            return true;
        }

	/** Get the next block of text to check in the current text element. */
	private obnotor.util.CharSequence getNextText(CharChecker checker)
	{
            // Null is rejected in both modes, though only the selection branch uses the checker.
            if (checker == null)
                {
                    throw new IllegalArgumentException("no spell-checker");
                }

        Document doc = source_.getDocument();
        int textSourceLength = doc.getLength();
        // If the element had no selected text, check the whole text after the current selection.
        if(!hadSelection)
            {
                // If the end of the text is already selected, then the text has all been spell checked
                if(source_.getSelectionEnd() >= textSourceLength)
                    {
                        // Reset so offsets for the next element start from 0.
                        currentStart_ = 0;
                        return null;
                    }

                String text = "";
                try
                    {
                        text = doc.getText(0, doc.getLength());
                    }catch(BadLocationException ex)
                        {
                            Util.reportException(ex);
                        }

                // Checking resumes after the current selection end, which is the last word
                // highlighted or replaced. Example: a selection end of 40 returns the text from
                // offset 40 and sets currentStart_ to 40. At 0 the value set when the previous
                // element finished, or the initial 0, stays.
                if(source_.getSelectionEnd() > 0)
                    {
                        currentStart_ = source_.getSelectionEnd();
                        text = text.substring(currentStart_);
                    }
                return new StringCharSeq(text, text.length());
            }
        // Check the selected text in the element.
        else
            {
                if( selectionEnd == null)
                    {
                        try
                            {
                                int start = source_.getSelectionStart();
                                int end = source_.getSelectionEnd();
                                // Now we have to double-check that these positions are not in the
                                // middle of a word.
                                // We only have to apply this logic if there is some text
                                // before the selected text that we can get.
                                if (start > 0)
                                    {
                                        // prelude runs through the first selected character, so
                                        // charAt(start) is that character and charAt(start - 1) is
                                        // the one before it.
                                        String prelude =
                                            source_.getText(0, start + 1);
                                        // If the start character is a word end, or the character
                                        // before it is not, move the start point left over the
                                        // word characters.
                                        if (checker.isWordEnd(prelude.charAt(start)) ||
                                                !checker.isWordEnd(prelude.charAt(start - 1)))
                                            {
                                                // The walk stops at index 0 at the latest; start >=
                                                // 0 is tested first, so charAt(-1) is never called.
                                                while (start >= 0 &&
                                                       checker.isWordChar(prelude.charAt(start)))
                                                    {
                                                        start--;
                                                    }
                                                start++;   // counteract last decrement
                                            }
                                    }

                                if (end < textSourceLength)
                                    {
                                        // finale starts at the last selected character, end - 1,
                                        // and runs to the end of the document.
                                        String finale = source_.getText(end - 1,
                                                                        textSourceLength - end + 1);
                                        if (checker.isWordEnd(finale.charAt(0)))
                                            {
                                                // Counting starts at the last selected character
                                                // itself, which is why one is taken back below.
                                                // Example: end 10 with word characters at 9, 10 and
                                                // 11 but not at 12 raises end to 13, then to 12.
                                                for (int i = 0; i < finale.length() &&
                                                         checker.isWordChar(finale.charAt(i));
                                                     i++)
                                                    {
                                                        end++;
                                                    }
                                                end--;   // counteract last increment
                                            }
                                    }
                                // Need to remember the start point so that we can update the selection
                                // after the text is used
                                selectionStart = start;
                                // Setting selectionEnd sends later calls for this element to the
                                // other branch.
                                selectionEnd = ((AbstractDocument)source_.getDocument()).createPosition(end);
                                // Positions reported for this text are relative to its start,
                                // one character before the selection: the first selected word is
                                // then not taken as the start of the text, which must be
                                // capitalized.
                                currentStart_ = Math.max(0, start - 1);
                                String text = source_.getText(currentStart_, end - currentStart_);
                                return new StringCharSeq(text, text.length());
                            }
                        catch(BadLocationException ex)
                            {
                                Util.reportException(ex);
                                ex.printStackTrace();
                                return null;
                            }
                    }
                else
                    {
                        // Later calls continue from the current selection end up to the tracked
                        // end offset.
                        return getNextText(selectionEnd.getOffset());
                    }
            }
	}

	/** Get the next text block that starts after the current selection and ends at a particular text end */
	private obnotor.util.CharSequence getNextText(int textEnd)
	{
	    // If the selection has reached the end point, all the text has been checked
	    if(source_.getSelectionEnd() >= textEnd)
		{
                    // Reset for the next element, as in the whole-text branch.
                    currentStart_ = 0;
		    return null;
		}
	    String text;
	    try
		{
		    // With no selection end yet, the whole text is returned from offset 0.
		    if(source_.getSelectionEnd() > 0)
			{
			    currentStart_ = source_.getSelectionEnd();

			    text = source_.getText(currentStart_, textEnd - currentStart_);
			}
		    else
			{
                            currentStart_ = 0;
			    text = source_.getText();
			}
		}
	    catch (BadLocationException e)
		{
		    //
		    // should never be thrown.
		    //
		    Util.reportException(e);
                    e.printStackTrace();
		    return null;
		}
	    return new StringCharSeq(text, text.length());
	}

        /** Highlight/select the section of text that is "wrong" in the current text store */
	public void highlight(final int position, final int length)
	{
	    // Runs on the event thread and waits. position is relative to the text last returned, and
	    // currentStart_ makes it a document offset. Example: currentStart_ 40, position 3 and
	    // length 5 select 43 to 48.
	    Util.invokeAndWait( new Runnable()
		{
		    public void run()
		    {
			// source_ is null between elements, and then nothing is selected.
			if (source_ != null)
			    {
				source_.select ( currentStart_ + position,
						     currentStart_ + position + length );
			    }
		    }
		} );
	}

	/**
	 * Perform an immediate replacement of the current, given selection with a new String
	 * @param position the start position
	 * @param length the length of the text block to replace
	 * @param newText the new text to insert
	 */
	public void replace(final int position, final int length, final String newText)
	{
	    Util.invokeAndWait( new Runnable()
		{
		    public void run()
		    {
			// The replacement goes through the selection, so the range is selected first.
			highlight(position, length);
			busy_ = true;
			if (source_ != null)
			    {
				source_.replaceSelection(newText);
			    }
			busy_ = false;
		    }
		} );
	}

        /** Overloaded caret so that the selection is never hidden when spellchecking dialog pops up
         */
        private Caret overloadedCaret =
            new DefaultCaret()
            {
                // Requests to hide the selection are dropped; only requests to show it are passed
                // on.
                public void setSelectionVisible(boolean v)
                {
                    if (v == false)
                        return;
                    super.setSelectionVisible(v);
                }
            };
    }
}
