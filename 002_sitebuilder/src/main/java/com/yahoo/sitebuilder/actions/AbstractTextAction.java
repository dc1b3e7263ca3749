/*
 * Enabled when the selection contains at least one TextElement, however many other elements are
 * selected alongside it.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

public abstract class AbstractTextAction extends AbstractElementAction
{
    private TextElement textElement;

    public AbstractTextAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
    }

    public void selectedElementsChanged(Element selector[])
    {
        // A null or empty selection skips the scan and disables the action. A selection of one
        // text element and one picture enables it.
        if(selector != null && selector.length >= 1)
        {
            boolean text = false;
            for(int i = 0; i < selector.length; i++)
                if(selector[i] instanceof TextElement)
                {
                    text = true;
                    break;
                }

            setEnabled(text);
        } else
        {
            setEnabled(false);
        }
    }

    public void textElementSelected(TextElement textElement)
    {
    }

    public TextElement getSelectedTextElement()
    {
        return null;
    }
}
