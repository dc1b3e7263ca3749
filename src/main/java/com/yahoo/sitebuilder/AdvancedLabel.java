/*
 * A Swing label that paints with antialiasing on request and repaints on image updates. Text
 * passed to setText goes through LabelInfo, which supplies the text shown, the mnemonic and the
 * mnemonic index.
 */
package com.yahoo.sitebuilder;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JLabel;

public class AdvancedLabel extends JLabel {

    private boolean antialiased;

    public AdvancedLabel() {
        this(null);
    }

    public AdvancedLabel(String text) {
        super(text);
    }

    public AdvancedLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public void setText(String text) {
        if (text != null) {
            // Non-null text is split by LabelInfo.parse; the shown text, mnemonic and mnemonic
            // index all come from the parsed result.
            LabelInfo labelInfo = LabelInfo.parse(text);
            super.setText(labelInfo.getText());
            this.setDisplayedMnemonic(labelInfo.getMnemonic());
            this.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        } else {
            super.setText(null);
        }
    }

    public boolean isAntialiased() {
        return antialiased;
    }

    public void setAntialiased(boolean enabled) {
        this.antialiased = enabled;
    }

    /**
     * Returning true asks the image to keep notifying this label, so every update, including the
     * final one, triggers a repaint.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        repaint();
        return true;
    }

    public void paintComponent(Graphics gc) {
        Graphics2D g = (Graphics2D)gc;
        // The hint is set only when enabled, on the Graphics passed in, before the superclass
        // paints the text.
        if (antialiased) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        super.paintComponent(g);
    }

}
