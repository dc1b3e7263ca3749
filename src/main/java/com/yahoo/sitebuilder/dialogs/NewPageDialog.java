/*
 * Builds and shows a modal new-page chooser whose layout comes from an XML string parsed by
 * XMLLayout. Components are then fetched from the parsed context by id, or, for the buttons that
 * have no id, by their localized text. A radio group switches between a template page and a blank
 * page, turning the template controls on or off. Escape is bound to the Cancel button's action, OK
 * becomes the default button, and the constructor itself ends by making the dialog visible.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.SortedComboBoxModel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.MutableTypeMapPropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class NewPageDialog extends ModalDialog {

   /**
    * The new instance is not kept, because all of the dialog's setup and showing happen inside the
    * constructor.
    */
   public static void show(Frame parent) {
      new NewPageDialog(parent);
   }

   private NewPageDialog(Frame parent) {
      super(parent, Util.msg("template.chooser.dialog.title"));
      String xml =
         "<table><row><cell anchor='northwest' fill='horizontal' weightx='1'><table title='"+Util.msg("newPage.choose.page.title")+"'>"+
            "<row><cell weightx='1' fill='horizontal'>"+
               "<radioButton id='page'>" +
               "<item><text>"+Util.msg("newPage.template")+"</text><value>template</value></item>"+
               "<item><text>"+Util.msg("newPage.blank")+"</text><value>blank</value></item>"+
               "</radioButton>"+
            "</cell></row>"+
         		"</table>"+
         "</cell></row>"+
         "<row><cell weightx='1' weighty='1' fill='both' anchor='northwest'><table title='"+Util.msg("newPage.choose.template.title")+"'>"+
            "<row>"+
               "<cell weightx='1' weighty='1' fill='both'>"+
               		"<templatePicker id='templateKey' thumbnailTemplate='blank'><label>"+Util.msg("newPage.template.categories")+"</label></templatePicker>"+
               "</cell>"+
            "</row>"+
            "<row>"+
               "<cell weightx='1' anchor='northwest'>"+
            		"<table><row>"+
            		"<cell><label labelFor='pageType'>"+Util.msg("newPage.page.types")+"</label></cell><cell weightx='1'><pageDropDown id='pageType'/></cell>"+
            		"</row></table>"+
            	"</cell>"+
                  "<cell><button text='"+Util.msg("preview.selection")+"' action='com.yahoo.sitebuilder.actions.wizard.PreviewTemplateAction'/></cell>"+
               "</row>"+
               "<row>"+
                  "<cell><button text='"+Util.msg("download.more.templates")+"' action='com.yahoo.sitebuilder.actions.wizard.DownloadTemplateAction'/></cell>"+
               "</row>"+
               "</table>"+
            "</cell>"+
         "</row>"+
         "<row>"+
            "<cell weightx='1' fill='horizontal'><table><row>"+
                  "<cell weightx='0.5' anchor='northeast'><button text='"+Util.msg("ok")+"' action='com.yahoo.sitebuilder.actions.wizard.CreatePageAction'/></cell>"+
                  "<cell><button text='"+Util.msg("cancel")+"' action='com.yahoo.sitebuilder.actions.wizard.CancelNewPageAction'/></cell>"+
                  "<cell weightx='0.5' anchor='northwest'><helpButton text='"+Util.msg("help")+"' helpTopic='context.template.chooser.dialog'/></cell>"+
               "</row></table></cell>"+
            "</row>"+
         "</table>";

      // The ids used below ("page", "templateKey", "pageType") and the button texts must match the
      // markup above, or the lookups find nothing to enable or bind.
      final XMLLayout context = XMLLayout.parse(xml, new MutableTypeMapPropertySet());
      
      final ButtonGroup group = context.getButtonGroup("page");
      Enumeration elements = group.getElements();
      while (elements.hasMoreElements()){
         AbstractButton button = (AbstractButton)elements.nextElement();
         // Every radio button gets this same listener, which reads the group's current selection
         // rather than the event source, so a click on either button runs the same check.
         button.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
               // The "blank" and "template" action commands come from the value elements of the
               // two radioButton items in the markup.
               if (group.getSelection().getActionCommand().equals("blank")){
                  context.getComponent("templateKey").setEnabled(false);
                  context.getComponent(Util.msg("download.more.templates")).setEnabled(false);
                  context.getComponent(Util.msg("preview.selection")).setEnabled(false);
                  context.getComponent("pageType").setEnabled(false);
                  context.getLabel("pageType").setEnabled(false);
               }else{
                  JComboBox combo = (JComboBox)context.getComponent("pageType");
                  SortedComboBoxModel model = (SortedComboBoxModel)combo.getModel();
                  // Switching back to template empties the page-type combo; the casts need
                  // pageDropDown to build a JComboBox backed by a SortedComboBoxModel.
                  model.removeAllElements();
                  context.getComponent("templateKey").setEnabled(true);
                  context.getComponent(Util.msg("download.more.templates")).setEnabled(true);
                  context.getComponent(Util.msg("preview.selection")).setEnabled(true);
                  context.getComponent("pageType").setEnabled(true);
                  context.getLabel("pageType").setEnabled(true);
               }
            }
         });
      }
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(context.getRootComponent(), BorderLayout.CENTER);

      final JRootPane rootPane = getRootPane();
      KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

      Util.removeKeyStroke(rootPane, escape);
      // The default button is set on a later event-queue turn instead of right away, and the cast
      // needs the OK element to yield a JButton.
      SwingUtilities.invokeLater(new Runnable(){
         public void run() {
            rootPane.setDefaultButton((JButton) context.getComponent(Util.msg("ok")));
         }
      });


      // WHEN_IN_FOCUSED_WINDOW makes Escape fire from any focused component in the dialog, and it
      // reuses the Cancel button's own Action, so Escape and Cancel behave alike.
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "cancel");
      rootPane.getActionMap().put("cancel", ((JButton)context.getComponent(Util.msg("cancel"))).getAction());

      setVisible(true);
   }

   public void updateSize() {
      // The size is fixed at 450 by 550 pixels rather than packed, and the dialog is then centered
      // on its parent.
      setSize(450,550);
      setLocationRelativeTo(getParent());
   }
}
