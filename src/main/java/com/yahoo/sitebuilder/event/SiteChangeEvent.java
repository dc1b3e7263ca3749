/*
 * Describes a change to a Site as arrays of added and removed assets, with the Site stored as the
 * event source.
 */
package com.yahoo.sitebuilder.event;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;

import java.util.Arrays;
import java.util.EventObject;

public class SiteChangeEvent extends EventObject {

    private Asset[] added;
    
    private Asset[] removed;

    public SiteChangeEvent (Site site, Asset[] added, Asset[] removed) {
        
        super (site);

        this.added = added;
        this.removed = removed;
    }

    public Site getSite () {
        // The cast holds because the only constructor takes a Site as the source.
        return (Site)getSource();
    }

    public Asset[] getAdded () {
        return added;
    }

    public Asset[] getRemoved () {
        return removed;
    }

    public String toString () {

        // A null array prints as {}, while a non-null one prints through List.toString, for
        // example [a, b].
        String added_string = "{}";

        if (added != null) {

            added_string = Arrays.asList(added).toString();
        }

        String removed_string = "{}";

        if (removed != null) {

            removed_string = Arrays.asList(removed).toString();
        }

        // The text names the class, then both arrays, but leaves out the source Site.
        return new StringBuffer()
            .append(getClass().getName())
            .append("[added=")
            .append(added_string)
            .append(", removed=")
            .append(removed_string)
            .append("]")
            .toString();
    }
}
