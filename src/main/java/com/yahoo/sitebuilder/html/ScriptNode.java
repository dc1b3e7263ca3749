/*
 * Holds a script string set at construction and hands it back unchanged from both getScript and
 * toString.
 */
package com.yahoo.sitebuilder.html;

public class ScriptNode extends AbstractNode {

    private String script;
    
    public ScriptNode(String script) {
        this.script = script;
    }

    /**
     * @return Returns the script.
     */
    public String getScript() {
        return script;
    }
    
    public String toString() {
        return getScript();
    }

}
