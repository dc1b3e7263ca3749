package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.BackgroundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Component;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit for inserts.
 */
public class InsertEdit extends AbstractUndoableEdit {

  private ElementContainer parent;
  private Element[] inserted;
  private TableElement.TableText tableText;
  /**
   * These are the one-per-page elements this insert replaced. The array may be null, and then undo
   * simply removes the inserted one.
   */
  private Element[] originalOnePerPages;
  private int[] positions;

  /**
   * Class constructor.
   *
   * @param parent The element container where the inserts were made. This can
   * be a TableCell, where inserted elements were actually added to a
   * TableText child element.
   * @param inserted The elements that were added.
   * @param originalOnePerPages The originalOnePerPages that were replaced.
   * @param positions The positions the elements were inserted at.
   */
  public InsertEdit(ElementContainer parent, final Element[] inserted,
      Element[] originalOnePerPages, int[] positions) {
    super(Util.msg("presentation.name.insert"));
    // A TableElement parent is redirected to the cell now holding the inserted elements (the
    // insert may have left it unselected), else to its only selected cell. When zero or several
    // cells are selected, it is redirected to the table's page.
    Object target = parent;
    if (target instanceof TableElement) {
      TableElement.TableCell[] selectedCells =
          ((TableElement)target).getSelectedTableCells();
      if (inserted.length > 0 && inserted[0].getParent() instanceof TableElement.TableCell) {
        target = inserted[0].getParent();
      } else if (selectedCells.length == 1) {
        target = selectedCells[0];
      } else {
        target = ((TableElement)target).getPage();
      }
    }

    // A single new element with no parent yet, dropped into a TYPE_TEXT cell, is tracked through
    // the cell's first element, cast to TableText. Redo and undo then add and remove that TableText
    // instead of the element.
    if (target instanceof TableElement.TableCell
        && ((TableElement.TableCell)target).getType() == TableElement.TableCell.TYPE_TEXT
        && inserted.length == 1
        && inserted[0].getParent() == null) {
      tableText = (TableElement.TableText)
          ((ElementContainer)target).getElements()[0];
    }
    this.parent = (ElementContainer)target;
    this.inserted = inserted;
    // This sorts the caller's array in place so BackgroundElement entries come first; positions is
    // reordered to match.
    Integer[] order = new Integer[inserted.length];
    for (int n = 0; n < order.length; n++) {
      order[n] = n;
    }
    Arrays.sort(order, new Comparator<Integer>() {
        public int compare(Integer a, Integer b) {
          Object first = inserted[a];
          Object second = inserted[b];
          if (first instanceof BackgroundElement) {
            return (-1);
          }
          if (second instanceof BackgroundElement) {
            return (1);
          }
          return (0);
        }
      }
    );
    Element[] sorted = new Element[inserted.length];
    int[] sortedPositions = positions == null ? null : positions.clone();
    for (int n = 0; n < order.length; n++) {
      sorted[n] = inserted[order[n]];
      if (sortedPositions != null) {
        sortedPositions[n] = positions[order[n]];
      }
    }
    System.arraycopy(sorted, 0, inserted, 0, inserted.length);
    this.originalOnePerPages = originalOnePerPages;
    this.positions = sortedPositions;
  }

  /** Redone. */
  public void redo() {
    if (canRedo()) {
      super.redo();
      // Added back in ascending order of position, so each lands at its stored index.
      Integer[] order = byPosition(positions, inserted.length);
      for (int n = 0; n < order.length; n++) {
        int i = order[n];
        parent.addElement(tableText == null ? inserted[i] : tableText,
            positions[i]);
        inserted[i].setSelected(true);
      }
    } else {
      throw new CannotRedoException();
    }
  }

  /** Undo. */
  public void undo() {
    if (canUndo()) {
      super.undo();

      // The container is made active before anything is removed from it.
      ApplicationFrame.getInstance().setActiveElementContainer(parent);

      for (int i = 0; i < inserted.length; i++) {
        if (tableText != null) {
          assert inserted.length == 1;
          parent.removeElement(tableText);
          // The removed TableText is replaced by a new TableText for the same table.
          parent.addElement(new TableElement.TableText(
              ((TableElement.TableCell)parent).getTableElement()));
        } else if (inserted[i].isOnePerPage()) {
          // We need to restore the originalOnePerPage we left before
          // we inserted a replacing inserted.
          if (originalOnePerPages != null) {
            boolean found = false;
            for (int j = 0; j < originalOnePerPages.length; j++) {
              // A replaced original of the same category has its data copied back onto the page's
              // current element of that category. With no match, that element is removed. Both
              // paths require parent to be a Page.
              if (originalOnePerPages[j].getElementCategory()
                  .equals(inserted[i].getElementCategory())) {
                found = true;
                ((Page)parent)
                    .getElementOfCategory(inserted[i].getElementCategory())
                    .setDataFrom(originalOnePerPages[j]);
              }
            }
            if (!found) {
              parent.removeElement(((Page)parent).getElementOfCategory(
                  inserted[i].getElementCategory()));
            }
          } else {
            parent.removeElement(((Page)parent).getElementOfCategory(
                inserted[i].getElementCategory()));
          }
        } else {
          parent.removeElement(inserted[i]);
        }
      }
      ((Component)parent).repaint();
    } else {
      throw new CannotUndoException();
    }
  }

}
