package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An object representation of an entire HTML document.
 *
 */
public class HTMLDocument extends HTMLElement {
	// needed for parsing
    HTMLElement currentElement;


    /**
     * Constructs an HTMLDocument object that represents the specified HTML
     * code.
     *
     * @param in The source of HTML code.
     * @exception IOException There was an I/O error reading the code.
     */
    public HTMLDocument(Reader in) throws IOException {
        // The document itself is the HTML element, which is why the parser skips HTML and /HTML
        // tags.
        super("HTML", null);

        String html = Util.readFully(in);

        // Parse the HTML into a heirarchal document model
        parse(html);
    }


    /**
     * Parse the HTML into a heirarchal document model.  Some unclosed tags are
     * closed.  All tags are checked against a known list of tags so that
     * unknown tags are ignored.
     *
     * @param html Raw HTML code.
     */
    private void parse(String html) {
        int state = 0; // 0 = text, 1 = inside a tag (after '<')

        currentElement = this;

        // With the delimiters returned as tokens, the loop sees where each tag starts and ends.
        // E.g. "a<b>c" gives "a", "<", "b", ">", "c".
        StringTokenizer st = new StringTokenizer(html, "<>", true);
        String token; // token of text, could be start or end of a tag

        // now enter a loop processing text and recognized tags
        while (st.hasMoreTokens()) {
            token = st.nextToken();

            if (token.length() == 0) {
                continue;
            }

            if (token.equals("<")) {
                state = 1;
            } else if (token.equals(">")) {
                state = 0;
            } else if (state == 0) { // normal text
                currentElement.addChild(new TextNode(token));
            } else if (state == 1) { // potential tag
                // The marker must match exactly, in case and spacing; otherwise it falls through
                // to the regular comment branch.
                if (token.equals("!--$begin html$--")) {
                    // grab all returning the contents between the tags, will return empty string if we can't find the matching tag
                    String htmlCode = grabUpToTag(st, "!--$end html$--");
                    // The grabbed content is kept verbatim and is not parsed into elements.
                    currentElement.addChild(new RawHTMLNode(htmlCode));
                    state = 0;
                } else if (token.equals("!--#begin html#--")) {
                    // grab all returning the contents between the tags, will return empty string if we can't find the matching tag
                    String htmlCode = grabUpToTag(st, "!--#end html#--");
                    currentElement.addChild(new RawHTMLNode(htmlCode));
                    state = 0;
                } else if (token.equals("!--$begin exclude$--")) {
                    // Excluded content is read and discarded.
                    grabUpToTag(st, "!--$end exclude$--");
                    state = 0;
                } else if (token.equals("!--#begin exclude#--")) {
                    grabUpToTag(st, "!--#end exclude#--");
                    state = 0;
                } else if (token.startsWith("!--")) {
                    // a regular comment; keep going until we find -->
                    while (st.hasMoreTokens() && (!token.endsWith("-->") || token.length() < 6)) {
                        token += st.nextToken();
                    }

                    token = token.substring(3);

                    // If the input ran out, the comment holds the rest of the document without a
                    // closing marker.
                    if (token.endsWith("-->")) {
                        token = token.substring(0, token.length() - 3);
                    }

                    currentElement.addChild(new Comment(token));
                    // The closing '>' was already consumed above, so text mode must be restored
                    // here.
                    state = 0;
                }
                // only recognized tags
                else {
                // The token keeps its original case for the attribute parse; only a space ends the
                // tag name here.
                String tag = token.trim().toUpperCase();

                // keep only the tag name
                if (tag.indexOf(" ") != -1) {
                    tag = tag.substring(0, tag.indexOf(" "));
                }

                if ((tag.equals("HTML")) || (tag.equals("/HTML"))) { // ignore this tag

                } else if (HTMLElement.isKnownTag(tag)) {
                    // check for close first
                    if (!token.startsWith("/")) {
                        // opening tag
                        openTag(parseHTMLElement(token));

                        // The == comparisons below work because element names and string literals
                        // are both interned.
                        tag = currentElement.getName().intern();

                        // The content is kept unparsed as one ScriptNode. grabUpToTag consumes
                        // the end tag, so the element is closed here. Without an end tag, the
                        // rest of the input is consumed.
                        if ((tag == "SCRIPT") || (tag == "STYLE")) { // these need to be grabbed up to the close tag
                            // grab all returning the contents between the tags, will return empty string if we can't find the matching tag
                            currentElement.addChild(new ScriptNode(grabUpToTag(st, "/" + tag)));
                            state = 0;
                            closeTag("/" + tag);
                        } else if (isEmptyTag(currentElement.getName())) {
                            // Empty tags take no children, so text after <br> or <b> becomes their
                            // sibling.
                            currentElement = currentElement.getParent();
                        }
                    } else {
                        // closing tag
                        closeTag(tag);
                    }

                } else {
                    // Only the tag is dropped; its content still becomes text in the current
                    // element.
                    System.out.println("unknown tag: " + tag);
                }
                }
            }
        }
    }


    /**
     * Skips over an entire section of code until it finds either the
     * specified closing tag or the end of the block.
     *
     * @param st Tokenizer from which we are grabbing.
     * @param tag Tag that ends the section.
     * @return Contents of the block.
     */
    private String grabUpToTag(StringTokenizer st, String tag) {
        String token;
        StringBuffer result;
        int state = 0; // 0=text, 1=after <, 2=in another tag, 3=after the end tag, expecting >

        // This is called just after the opening tag's name, so the next token should be its '>'.
        // Anything else gives up and returns empty. The call throws NoSuchElementException if the
        // input ends here.
        token = st.nextToken();

        if (!token.equals(">")) { // the opening tag must end right here
            return "";
        }

        // The end tag is matched ignoring case and surrounding spaces, but not with attributes.
        tag = tag.trim().toUpperCase();
        result = new StringBuffer();

        while (st.hasMoreTokens()) {
            token = st.nextToken();

            if (state == 0) { // normal
                if (token.equals("<")) {
                    state = 1;
                } else {
                    result.append(token);
                }
            } else if (state == 1) { // after <
                if (token.trim().toUpperCase().equals(tag)) {
                    state = 3;
                } else {
                    // The '<' was consumed in the previous step, so it is written back.
                    result.append('<');
                    result.append(token);
                    state = 2;
                }
            } else if (state == 2) { // in another tag
                if (token.equals(">")) {
                    result.append(token);
                    state = 0;
                } else if (token.equals("<")) {
                    state = 1;
                } else {
                    result.append(token);
                }
            } else if (state == 3) { // after the end tag
                if (token.equals(">")) {
                    return result.toString();
                } else {
                    // The end tag name is written back in upper case, not as it appeared.
                    result.append('<');
                    result.append(tag);
                    result.append(token);
                    state = 2;
                }
            } else {
                throw new InternalError("invalid state");
            }
        }

        // No end tag was found, so everything to the end of the input is returned.
        return result.toString();
    }


    /**
     * Open a new element tag.  This can cause other unclosed tags to be
     * be automatically closed.  The most common occurrence is that
     * duplicate <td> or <tr> tags will cause the previous one to be
     * automatically closed.
     *
     * @param newElement Element parsed from the tag and its attributes.
     */
    private void openTag(HTMLElement newElement) {
        String tag = newElement.getName().intern();

        // LI, OPTION, DD, DT and P close only when the open element is the current one. TD and TR
        // search upward within the table. The closes run before the new element is attached, so a
        // second <td> becomes a sibling, not a child.
        if (tag == "LI") {
            closeTag("/LI");
        } else if (tag == "OPTION") {
            closeTag("/OPTION");
        } else if (tag == "DD") {
            closeTag("/DT");
        } else if (tag == "DT") {
            closeTag("/DD");
        } else if (tag == "TD") {
            closeTag("/TD");
        } else if (tag == "TR") {
            closeTag("/TD");
            closeTag("/TR");
        } else if (tag == "P") {
            closeTag("/P");
        } else if (tag == "BODY") {
            closeTag("/HEAD");
        }

        currentElement.addChild(newElement);
        currentElement = newElement;
    }


    /**
     * Parses the raw HTML within the <code>raw</code> string
     * to find the tag name and attributes, storing those in
     * the returned <code>HTMLElement</code>.
     *
     * @param raw Raw HTML within the tag.
     * @return HTMLElement whose attributes are initialized.
     */
    public static HTMLElement parseHTMLElement(String raw) {
        // E.g. `img src="a b.gif" border=0` gives IMG with SRC "a b.gif" and BORDER "0".
        StringTokenizer st = new StringTokenizer(raw, " ='\"", true);
        String token; // token of text, could be start or end of a tag
        String tagName = st.nextToken().toUpperCase();
        Map attributes = new HashMap();
        String key = null;
        StringBuffer value = null;
        int state = 0; // 0 = normal, 1 = prev key, 2 = prev =, 3 = in double quotes, 4 = in single quotes

        while (st.hasMoreTokens()) {
            token = st.nextToken();

            if (state == 3) { // in double quotes
                if (token.equals("\"")) {
                    state = 0;
                } else {
                    value.append(token);
                }
            } else if (state == 4) { // in single quotes
                if (token.equals("'")) {
                    state = 0;
                } else {
                    value.append(token);
                }
            } else if (token.equals("=") && state == 1) { // after key
                state = 2;
                value = new StringBuffer();
            } else if (token.equals("\"") && state == 2) { // opening double quote
                state = 3;
            } else if (token.equals("'") && state == 2) { // opening single quote
                state = 4;
            } else if (token.equals(" ")) {
                // spaces outside quotes are skipped
            } else if ((state == 0) || (state == 1)) { // new key
                if ((key != null) && (value != null)) {
                    // An attribute is stored only when the next key starts. A repeated key keeps
                    // the later value.
                    attributes.put(key, Util.htmlDecode(value.toString()));
                }

                key = token.toUpperCase();
                // A key without '=' keeps its own name as value, so `nowrap` gives
                // NOWRAP="nowrap".
                value = new StringBuffer(token);
                state = 1;
            } else if (state == 2) { // unquoted value
                value.append(token);
                // An unquoted value is one token and ends at the next space.
                state = 0;
            }
        }

        // store the last attribute
        if ((key != null) && (value != null)) {
            // A quote left open takes the rest of the tag as the value.
            attributes.put(key, Util.htmlDecode(value.toString()));
        }

        return new HTMLElement(tagName, attributes);
    }


    /**
     * Close an open tag.  Closing <td>, <tr>, <div>, <ul> or <ol> can also
     * close other tags that were not explicitly closed, such as <li>.
     *
     * @param newName Name of the tag such as /td.
     */
    private void closeTag(String newName) {
        // Expects a leading '/'; e.g. "/td" becomes the interned "TD".
        newName = newName.substring(1).toUpperCase().intern();

        if (HTMLElement.isEmptyTag(newName)) {
            // The matching open element took no children, so the close becomes its own marker
            // element named e.g. "/B".
            currentElement.addChild(new HTMLElement("/" + newName, null));
        } else if (newName.equals("TD") || newName.equals("TR") || newName.equals("DIV") || newName.equals("UL")
                || newName.equals("OL")) {
            closeDownTo(newName);
        } else if (newName.equals(currentElement.getName())) {
             // Any other close tag that does not match the current element is ignored; e.g. in
             // "<p><span>x</p>" the </p> is dropped.
             currentElement = currentElement.getParent();
        }
    }


    /**
     * Closes the nearest open element with the given name, stopping at
     * the enclosing table.
     *
     * @param newName Uppercase name of the tag.
     */
    public void closeDownTo(String newName) {
        // The search starts at the current element and closes it along with any elements between
        // it and the match. If no match is found, nothing changes.
        HTMLElement thisElement = currentElement;

        while (thisElement != null) {
            // Stopping at TABLE keeps a stray close tag in a nested table from closing a cell of
            // the outer one.
            if (thisElement.getName().equals("TABLE")) {
                return;

            } else if (thisElement.getName().equals(newName)) {
                currentElement = thisElement.getParent();
                return;
            }

            thisElement = thisElement.getParent();
        }
    }
}
