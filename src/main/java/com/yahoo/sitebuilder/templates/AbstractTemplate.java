/*
 * Holds the key, logical path and visibility that templates share, all set once in the
 * constructors, and derives a display name from the path; the two-argument constructor makes a
 * visible template.
 */
package com.yahoo.sitebuilder.templates;

public abstract class AbstractTemplate implements Template {

  private static int count = 0;

  private String templateKey;

  private String logicalPath;

  private boolean visible;

  public AbstractTemplate(String templateKey, String logicalPath) {
    this(templateKey, logicalPath, true);
  }

  public AbstractTemplate(String templateKey, String logicalPath, boolean visible) {
    this.templateKey = templateKey;
    this.logicalPath = logicalPath;
    this.visible = visible;
  }

  public String getLogicalPath() {
    return logicalPath;
  }

  public String getSimpleName() {
    // Takes the text after the last slash, e.g. "site/Blank" gives "Blank"; with no slash
    // lastIndexOf returns -1, so the whole path is returned.
    return logicalPath.substring(logicalPath.lastIndexOf("/") + 1);
  }

  public String getTemplateKey() {
    return templateKey;
  }

  public boolean isVisible() {
    return visible;
  }

  public String toString() {
    return getSimpleName();
  }

  public String getUniqueTemplateName() {
    return templateKey;
  }

}
