/*
 * Collects table settings from a property dialog seeded with defaults, then clamps and checks them
 * before inserting a new table element centered into the active container as one undoable step.
 * The dialog layout is an XML-like string whose control ids match the property keys set
 * beforehand, so each control edits one entry of the MapPropertySet. After the dialog is
 * confirmed, the values are parsed back, the cell count is checked against a confirmation
 * threshold, and the static insertTable builds and inserts the table. That static method pauses
 * undo listening and resumes it around the insertion. Its overloads let other code insert tables
 * without the dialog.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class InsertTableAction extends AbstractPageAction
{
    public InsertTableAction(SiteBuilderWindow ownerWindow, String key)
    {
        super(ownerWindow, key);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Defaults are stored as strings. Each key set here matches an id in the dialog layout
        // below and is parsed back after the dialog closes.
        MapPropertySet properties = new MapPropertySet();
        properties.setProperty("columns", String.valueOf(6));
        properties.setProperty("rows", String.valueOf(6));
        properties.setProperty("cellSpacing", "2");
        properties.setProperty("borderSize", "2");
        properties.setProperty("borderStyle", String.valueOf(TableElement.BORDER_OUTSET));
        // Colors are stored as "#" followed by Util.hexSix of the default color. They are read
        // back through Util.parseColor, with DEFAULT_BORDER_COLOR as the fallback.
        properties.setProperty("borderColor", (new StringBuffer()).append("#").append(Util.hexSix(TableElement.DEFAULT_BORDER_COLOR)).toString());
        properties.setProperty("cellBorderSize", "1");
        properties.setProperty("cellBorderStyle", String.valueOf(TableElement.BORDER_INSET));
        properties.setProperty("cellBorderColor", (new StringBuffer()).append("#").append(Util.hexSix(TableElement.DEFAULT_BORDER_COLOR)).toString());
        // The layout has one row with two nested tables. The left table holds spinners for columns
        // and rows (1 to 200) and cell spacing (0 to 200). The right table, titled Borders, covers
        // the outer and cell borders with style combo boxes whose values are TableElement border
        // constants, size spinners (0 to 200) and color choosers. A false return ends the action
        // without inserting.
        if(!PropertySetDialog.show(Util.msg("table.new.dialog.title"), properties, (new StringBuffer()).append("<table>").append("<row>").append("<cell anchor='north'>").append("<table>").append("<row>").append("<cell>").append("<label labelFor='columns'>").append(Util.msg("table.dialog.columns")).append("</label>").append("</cell>").append("<cell>").append("<spinner id='columns' min='1' max='200'/>").append("</cell>").append("</row>").append("<row>").append("<cell>").append("<label labelFor='rows'>").append(Util.msg("table.dialog.rows")).append("</label>").append("</cell>").append("<cell>").append("<spinner id='rows' min='1' max='200'/>").append("</cell>").append("</row>").append("<row>").append("<cell>").append("<label labelFor='cellSpacing'>").append(Util.msg("table.dialog.cellSpacing")).append("</label>").append("</cell>").append("<cell>").append("<spinner id='cellSpacing' min='0' max='200'/>").append("</cell>").append("</row>").append("</table>").append("</cell>").append("<cell>").append("<table title='Borders'>").append("<row>").append("<cell>").append("<label labelFor='borderStyle'>").append(Util.msg("table.dialog.border.style")).append("</label>").append("</cell>").append("<cell>").append("<comboBox id='borderStyle'>").append("<item>").append("  <text>").append(Util.msg("table.border.none")).append("</text>").append("      <value>").append(TableElement.BORDER_NONE).append("</value>").append("  </item>").append("<item>").append("  <text>").append(Util.msg("table.border.solid")).append("</text>").append("     <value>").append(TableElement.BORDER_SOLID).append("</value>").append("  </item>").append("<item>").append("  <text>").append(Util.msg("table.border.dashed")).append("</text>").append("    <value>").append(TableElement.BORDER_DASHED).append("</value>").append("  </item>").append("<item>").append("  <text>").append(Util.msg("table.border.inset")).append("</text>").append("     <value>").append(TableElement.BORDER_INSET).append("</value>").append("  </item>").append("<item>").append("  <text>").append(Util.msg("table.border.outset")).append("</text>").append("    <value>").append(TableElement.BORDER_OUTSET).append("</value>").append("  </item>").append("</comboBox>").append("</cell>").append("</row>").append("<row>").append("<cell>").append("<label labelFor='borderSize'>").append(Util.msg("table.dialog.border.size")).append("</label>").append("</cell>").append("<cell>").append("<spinner id='borderSize' min='0' max='200'/>").append("</cell>").append("</row>").append("<row>").append("<cell>").append("<label labelFor='borderColor'>").append(Util.msg("table.dialog.border.color")).append("</label>").append("</cell>").append("<cell>").append("<colorChooser id='borderColor'/>").append("</cell>").append("</row>").append("<row insets='12, 3, 3, 3'>").append("<cell>").append("<label labelFor='cellBorderStyle'>").append(Util.msg("table.dialog.cell.border.style")).append("</label>").append("</cell>").append("<cell>").append("<comboBox id='cellBorderStyle'>").append("<item>").append("  <text>").append(Util.msg("table.border.none")).append("</text>").append("      <value>").append(TableElement.BORDER_NONE).append("</value>").append("  </item>").append("<item>").append("  <text>").append(Util.msg("table.border.solid")).append("</text>").append("     <value>").append(TableElement.BORDER_SOLID).append("</value>").append("  </item>").append("<item>").append("  <text>").append(Util.msg("table.border.dashed")).append("</text>").append("    <value>").append(TableElement.BORDER_DASHED).append("</value>").append("  </item>").append("<item>").append("  <text>").append(Util.msg("table.border.inset")).append("</text>").append("     <value>").append(TableElement.BORDER_INSET).append("</value>").append("  </item>").append("<item>").append("  <text>").append(Util.msg("table.border.outset")).append("</text>").append("    <value>").append(TableElement.BORDER_OUTSET).append("</value>").append("  </item>").append("</comboBox>").append("</cell>").append("</row>").append("<row>").append("<cell>").append("<label labelFor='cellBorderSize'>").append(Util.msg("table.dialog.cell.border.size")).append("</label>").append("</cell>").append("<cell>").append("<spinner id='cellBorderSize' min='0' max='200'/>").append("</cell>").append("</row>").append("<row>").append("<cell>").append("<label labelFor='cellBorderColor'>").append(Util.msg("table.dialog.cell.border.color")).append("</label>").append("</cell>").append("<cell>").append("<colorChooser id='cellBorderColor'/>").append("</cell>").append("</row>").append("</table>").append("</cell>").append("</row>").append("</table>").toString(), "context.insert.table.dialog"))
            return;
        // Math.max keeps at least one column and one row even if a value of zero or less comes
        // back. The upper spinner bound of 200 is not checked again here.
        int numColumns = Math.max(1, Integer.parseInt(properties.getProperty("columns")));
        int numRows = Math.max(1, Integer.parseInt(properties.getProperty("rows")));
        // Asks for confirmation above 500 cells: 20 × 30 = 600 prompts, while 20 × 25 = 500 does
        // not. Anything other than OK cancels the insert.
        if(numColumns * numRows > 500)
        {
            int res = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), Util.msg("table.many.cells.warning", new Integer[] {
                new Integer(numColumns * numRows)
            }), Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if(res != JOptionPane.OK_OPTION)
                return;
        }
        // Spacing and both border sizes are clamped to 0 through 50, which is narrower than the
        // dialog's 0 to 200 spinners. A chosen 120 becomes 50 and −3 becomes 0.
        int cellSpacing = Math.max(0, Math.min(Integer.parseInt(properties.getProperty("cellSpacing")), 50));
        int borderSize = Math.max(0, Math.min(Integer.parseInt(properties.getProperty("borderSize")), 50));
        // Border styles are parsed without clamping, since they come from the combo box values,
        // which are TableElement constants.
        int borderStyle = Integer.parseInt(properties.getProperty("borderStyle"));
        Color borderColor = Util.parseColor(properties.getProperty("borderColor"), TableElement.DEFAULT_BORDER_COLOR);
        int cellBorderSize = Math.max(0, Math.min(Integer.parseInt(properties.getProperty("cellBorderSize")), 50));
        int cellBorderStyle = Integer.parseInt(properties.getProperty("cellBorderStyle"));
        Color cellBorderColor = Util.parseColor(properties.getProperty("cellBorderColor"), TableElement.DEFAULT_BORDER_COLOR);
        // The page comes from this action's getActivePage, while the target container is the
        // application frame's active element container.
        insertTable(getActivePage(), ApplicationFrame.getInstance().getActiveElementContainer(), numColumns, numRows, cellSpacing, borderStyle, borderSize, borderColor, cellBorderStyle, cellBorderSize, cellBorderColor);
    }

    /**
     * Uses the same defaults as the dialog. The longer overload takes borderStyle before
     * borderSize, so the arguments 2, BORDER_OUTSET, 2 mean spacing 2, outset style, size 2.
     */
    public static void insertTable(Page page, ElementContainer container, int numColumns, int numRows)
    {
        insertTable(page, container, numColumns, numRows, 2, TableElement.BORDER_OUTSET, 2, TableElement.DEFAULT_BORDER_COLOR, TableElement.BORDER_INSET, 1, TableElement.DEFAULT_BORDER_COLOR);
    }

    /**
     * Builds the table and inserts it centered into the container. Border style comes before
     * border size in both this signature and the TableElement constructor call. Exceptions are
     * passed to Util.reportException and never reach the caller.
     */
    public static void insertTable(Page page, ElementContainer container, int numColumns, int numRows, int cellSpacing, int borderStyle, int borderSize, 
            Color borderColor, int cellBorderStyle, int cellBorderSize, Color cellBorderColor)
    {
        try
        {
            // The finally block always resumes listening and adds the returned edit to the undo
            // manager, even when construction or insertion throws.
            page.stopUndoListening();
            try
            {
                TableElement table = new TableElement(numColumns, numRows, cellSpacing, borderStyle, borderSize, borderColor, cellBorderStyle, cellBorderSize, cellBorderColor);
                container.insertElementCentered(table);
                // An InsertEdit is added only if insertion attached the table to a parent.
                // Otherwise only the edit from startUndoListening is recorded.
                if(table.getParent() != null)
                {
                    // The position recorded in the InsertEdit is read only after
                    // validateElementLocations has run on the container.
                    container.validateElementLocations();
                    page.getUndoManager().addEdit(new InsertEdit(container, new Element[] {
                        table
                    }, null, new int[] {
                        container.getElementPosition(table)
                    }));
                }
            }
            finally
            {
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
        catch(Exception ex)
        {
            Util.reportException(ex);
        }
    }
}
