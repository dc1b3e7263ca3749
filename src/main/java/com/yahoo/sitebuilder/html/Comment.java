package com.yahoo.sitebuilder.html;

/**
 * Represents an HTML comment.
 *
 */
public class Comment extends AbstractNode {
    private String contents;


    /**
     * Constructs a Comment with the given contents.
     *
     * @param contents Contents of the comment.
     */
    public Comment(String contents) {
        this.contents = contents;
    }


    /**
     * Return the contents of the comment.
     *
     * @return Contents of the comment.
     */
    public String getContents() {
        return contents;
    }


    public String toString() {
        // The parser strips these markers, so this restores the source form; e.g. contents " x "
        // gives "<!-- x -->".
        return "<!--" + getContents() + "-->";
    }
}
