package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ColorButton;
import com.yahoo.sitebuilder.EmptyIcon;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderTheme;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.ScrollBarUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalScrollBarUI;
import javax.swing.plaf.metal.MetalTheme;

/**
 * The <code>Look &amp; Feel</code> preference panel: a subclass of AbstractPreferencesPanel which allows
 * the user to adjust the look &amp; feel preferences of the application and see the effects of the
 * selections immediately.
 * 
 * @see AbstractPreferencesPanel
 * 
 */
public class LookAndFeelPreferencesPanel extends AbstractPreferencesPanel {
/*##diagram ignore not diagrammed1#*/   private JComboBox lookAndFeel;
/*##diagram ignore not diagrammed2#*/   private JComboBox fontFamily;
/*##diagram ignore not diagrammed3#*/   private JComboBox fontSize;
/*##diagram ignore not diagrammed4#*/   private JPanel themePanel;
/*##diagram ignore not diagrammed5#*/   private TitledBorder themeBorder;
/*##diagram ignore not diagrammed6#*/   private JLabel themeLabel;
/*##diagram ignore not diagrammed7#*/   private JComboBox themeChooser;
/*##diagram ignore not diagrammed8#*/   private JLabel primariesLabel;
/*##diagram ignore not diagrammed9#*/   private ColorButton primary1;
/*##diagram ignore not diagrammed10#*/   private ColorButton primary2;
/*##diagram ignore not diagrammed11#*/   private ColorButton primary3;
/*##diagram ignore not diagrammed12#*/   private JLabel secondariesLabel;
/*##diagram ignore not diagrammed13#*/   private ColorButton black;
/*##diagram ignore not diagrammed14#*/   private ColorButton secondary1;
/*##diagram ignore not diagrammed15#*/   private ColorButton secondary2;
/*##diagram ignore not diagrammed16#*/   private ColorButton secondary3;
/*##diagram ignore not diagrammed17#*/   private ColorButton white;
/*##diagram ignore not diagrammed18#*/   private JComponent lookAndFeelSample;
/*##diagram ignore not diagrammed19#*/   private JScrollPane scrollPane;
/*##diagram ignore not diagrammed20#*/   private boolean updating;
/*##diagram ignore not diagrammed21#*/   private boolean changed;
/*##diagram ignore not diagrammed23#*/   private boolean ignoreThemeUpdate;
/*##diagram ignore not diagrammed24#*/   private JMenuBar menuBar;
/*##diagram ignore not diagrammed25#*/   private JMenu menu;
/*##diagram ignore not diagrammed26#*/   private JPopupMenu popup;

/*##diagram ignore not diagrammed27#*/private class LookAndFeel {
/*##diagram ignore not diagrammed29#*/      String name;
/*##diagram ignore not diagrammed30#*/      int id;

/*##saved diagram.92!#*/      public LookAndFeel(String name, int id) {
/*##diagram ignore not diagrammed28#*/         this.name = name;
/*##diagram ignore not diagrammed29#*/         this.id = id;
      }

/*##saved diagram.93!#*/      public String toString() {
/*##diagram ignore not diagrammed31#*/         return name;
      }
   }

   /**
    * {@inheritDoc}
    */
/*##saved diagram.94#*/public void apply() {
/*##saved diagram.95#*/      apply(true);
   }

/*##saved diagram.96#*/   private void apply(boolean update) {
/*##saved diagram.98#*/      LookAndFeel current = (LookAndFeel)lookAndFeel.getSelectedItem();
/*##saved diagram.99#*/      int id = current.id;
/*##saved diagram.101#*/      Preferences.setInt(Preferences.KEY_LOOK_AND_FEEL, id);
/*##saved diagram.102#*/      Preferences.set(Preferences.KEY_BASE_FONT_FAMILY, (String)fontFamily.getSelectedItem());
/*##saved diagram.103#*/      Preferences.setInt(Preferences.KEY_BASE_FONT_SIZE, 
/*##saved diagram.104#*/         ((Integer)fontSize.getSelectedItem()).intValue());
/*##saved diagram.105#*/      Preferences.setColor(Preferences.KEY_COLOR_PRIMARY1, primary1.getColor());
/*##saved diagram.106#*/      Preferences.setColor(Preferences.KEY_COLOR_PRIMARY2, primary2.getColor());
/*##saved diagram.107#*/      Preferences.setColor(Preferences.KEY_COLOR_PRIMARY3, primary3.getColor());
/*##saved diagram.108#*/      Preferences.setColor(Preferences.KEY_COLOR_BLACK, black.getColor());
/*##saved diagram.109#*/      Preferences.setColor(Preferences.KEY_COLOR_SECONDARY1, secondary1.getColor());
/*##saved diagram.110#*/      Preferences.setColor(Preferences.KEY_COLOR_SECONDARY2, secondary2.getColor());
/*##saved diagram.111#*/      Preferences.setColor(Preferences.KEY_COLOR_SECONDARY3, secondary3.getColor());
/*##saved diagram.112#*/      Preferences.setColor(Preferences.KEY_COLOR_WHITE, white.getColor());
/*##saved diagram.114#*/      if (changed) {
/*##saved diagram.115#*/         ApplicationFrame.setLookAndFeel(id, update);
      }
   }

/*##saved diagram.116#*/   public void dispose() {
/*##saved diagram.117#*/      try {
/*##diagram ignore not diagrammed34#*/         ScrollBarUI scrollBarUI = (scrollPane.getVerticalScrollBar().getUI());
/*##diagram ignore not diagrammed36#*/         if (scrollBarUI instanceof MetalScrollBarUI) {
                  //-- Reset the Metal scroll bar colors through reflection.
/*##diagram ignore not diagrammed45#*/            Method configureScrollBarColors = (metalScrollBarUIClass == null ? (metalScrollBarUIClass = loadClass("javax.swing.plaf.metal.MetalScrollBarUI")) : metalScrollBarUIClass).getDeclaredMethod("configureScrollBarColors");
/*##diagram ignore not diagrammed50#*/            configureScrollBarColors.setAccessible(true);
/*##diagram ignore not diagrammed52#*/            configureScrollBarColors.invoke(scrollBarUI);
            }
/*##diagram ignore not diagrammed46#*/         } catch (Exception x) {
/*##saved diagram.120#*/               Util.reportException(x);
            }
   }

/*##saved diagram.121#*/   public void setActive(boolean active) {
/*##saved diagram.122#*/      super.setActive(active);
      
/*##saved diagram.123#*/      if (active) {
            //-- Show the help menu popup on a later event cycle.
/*##saved diagram.124#*/         SwingUtilities.invokeLater(new Runnable() {
/*##saved diagram.125#*/            public void run() {
/*##saved diagram.126#*/               SwingUtilities.invokeLater(new Runnable() {
/*##saved diagram.127#*/                  public void run() {
/*##diagram ignore not diagrammed3#*/                     JMenuItem item = (JMenuItem)popup.getComponent(0);
/*##diagram ignore not diagrammed5#*/      item.getModel().setArmed(true);

/*##diagram ignore not diagrammed6#*/            if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
/*##diagram ignore not diagrammed8#*/               popup.setBorder(new FixedPopupMenuBorder());
                        }
/*##diagram ignore not diagrammed9#*/                     popup.show(menu, Math.min(0, menuBar.getWidth() - menu.getX() - popup.getPreferredSize().width), menu.getHeight());
/*##diagram ignore not diagrammed10#*/                     removeListeners(popup);
                     }
                  });
               }
            });
         } else {
/*##diagram ignore not diagrammed11#*/         popup.setVisible(false);
         }
   }

/*##saved diagram.132#*/   protected LookAndFeelPreferencesPanel() {
/*##saved diagram.133#*/      Container leftPane = new JPanel(new GridBagLayout());
/*##saved diagram.134#*/      GridBagConstraints c = new GridBagConstraints();

/*##diagram ignore not diagrammed13#*/      JLabel label = new AdvancedLabel(Util.msg("preferences.lookAndFeel.label"));
/*##diagram ignore not diagrammed21#*/      c.anchor = GridBagConstraints.WEST;
/*##diagram ignore not diagrammed23#*/      c.insets = new Insets(6, 6, 3, 3);
/*##saved diagram.135#*/      leftPane.add(label, c);
/*##diagram ignore not diagrammed24#*/      lookAndFeel = new JComboBox();
/*##diagram ignore not diagrammed27#*/      lookAndFeel.addItem(new LookAndFeel(Util.msg("lookAndFeel.metal.name"), 1040));
/*##diagram ignore not diagrammed30#*/      lookAndFeel.addItem(new LookAndFeel(Util.msg("lookAndFeel.windows.name"), 1041));
/*##diagram ignore not diagrammed43#*/      label.setLabelFor(lookAndFeel);
/*##diagram ignore not diagrammed45#*/      c.gridwidth = GridBagConstraints.REMAINDER;
/*##diagram ignore not diagrammed47#*/      c.insets = new Insets(6, 3, 3, 3);
/*##saved diagram.138#*/      leftPane.add(lookAndFeel, c);

/*##diagram ignore not diagrammed48#*/      label = new AdvancedLabel(Util.msg("preferences.font.label"));
/*##diagram ignore not diagrammed50#*/      c.gridwidth = 1;
/*##diagram ignore not diagrammed52#*/      c.insets = new Insets(3, 6, 3, 3);
/*##saved diagram.139#*/      leftPane.add(label, c);
/*##diagram ignore not diagrammed53#*/      fontFamily = Util.createFontChooser(false);
/*##diagram ignore not diagrammed54#*/      fontFamily.removeItem("");
/*##diagram ignore not diagrammed55#*/      fontFamily.setSelectedItem("Dialog");
/*##diagram ignore not diagrammed56#*/      String fontFamilyString = Preferences.get(Preferences.KEY_BASE_FONT_FAMILY);
/*##diagram ignore not diagrammed57#*/      for (int i = 0, fontCount = fontFamily.getItemCount(); i < fontCount; i++) {
/*##diagram ignore not diagrammed58#*/         if (fontFamilyString.equals((String)fontFamily.getItemAt(i))) {
/*##diagram ignore not diagrammed59#*/            fontFamily.setSelectedIndex(i);
            }
         }
/*##diagram ignore not diagrammed81#*/      label.setLabelFor(fontFamily);
/*##diagram ignore not diagrammed83#*/      c.insets = new Insets(3, 3, 3, 3);
/*##saved diagram.142#*/      leftPane.add(fontFamily, c);
/*##diagram ignore not diagrammed84#*/      fontSize = new JComboBox(new Integer[] {new Integer(10), new Integer(12), new Integer(14), new Integer(16), new Integer(18), new Integer(20)});
/*##diagram ignore not diagrammed86#*/      int fontSizeInt = Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE);
/*##diagram ignore not diagrammed87#*/      for (int i = 0; i < fontSize.getItemCount(); i++) {
/*##diagram ignore not diagrammed88#*/         if (fontSizeInt == ((Integer)fontSize.getItemAt(i)).intValue()) {
/*##diagram ignore not diagrammed89#*/            fontSize.setSelectedIndex(i);
            }
         }
/*##diagram ignore not diagrammed91#*/      c.gridwidth = GridBagConstraints.REMAINDER;
/*##diagram ignore not diagrammed92#*/      c.weightx = 1;
/*##diagram ignore not diagrammed93#*/      c.insets = new Insets(3, 3, 3, 6);
/*##saved diagram.143#*/      leftPane.add(fontSize, c);
     
/*##diagram ignore not diagrammed94#*/      themePanel = new JPanel(new GridBagLayout());
/*##diagram ignore not diagrammed95#*/      themeBorder = BorderFactory.createTitledBorder(Util.msg("preferences.theme.title"));
/*##diagram ignore not diagrammed96#*/      themePanel.setBorder(themeBorder);
/*##diagram ignore not diagrammed97#*/      themeLabel = new AdvancedLabel(Util.msg("preferences.theme.label"));
/*##diagram ignore not diagrammed99#*/      c.gridwidth = 1;
/*##diagram ignore not diagrammed100#*/      c.weightx = 0;
/*##diagram ignore not diagrammed102#*/      c.insets = new Insets(0, 3, 3, 3);
/*##saved diagram.144#*/      themePanel.add(themeLabel, c);
/*##diagram ignore not diagrammed103#*/      themeChooser = new JComboBox();

/*##diagram ignore not diagrammed104#*/      themeLabel.setLabelFor(themeChooser);

/*##diagram ignore not diagrammed105#*/      StringTokenizer st = new StringTokenizer(Util.msg("themes"), ", \t");
/*##saved diagram.146#*/      while (st.hasMoreTokens()) {
/*##diagram ignore not diagrammed106#*/         themeChooser.addItem(new SiteBuilderTheme(st.nextToken()));
         }
/*##diagram ignore not diagrammed107#*/      themeChooser.addItem(new SiteBuilderTheme());
/*##diagram ignore not diagrammed109#*/      c.gridwidth = GridBagConstraints.REMAINDER;
/*##saved diagram.148#*/      themePanel.add(themeChooser, c);

/*##diagram ignore not diagrammed110#*/      secondariesLabel = new AdvancedLabel(Util.msg("preferences.secondaries.label"));
/*##diagram ignore not diagrammed112#*/      c.gridwidth = 1;
/*##diagram ignore not diagrammed114#*/      c.insets = new Insets(3, 3, 5, 3);
/*##saved diagram.149#*/      themePanel.add(secondariesLabel, c);

/*##diagram ignore not diagrammed115#*/      white = new ThemeColorButton(Preferences.getColor(Preferences.KEY_COLOR_WHITE));

/*##diagram ignore not diagrammed116#*/      secondariesLabel.setLabelFor(white);
/*##saved diagram.151#*/      themePanel.add(white, c);
/*##diagram ignore not diagrammed117#*/      secondary3 = new ThemeColorButton(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY3));
/*##saved diagram.153#*/      themePanel.add(secondary3, c);

/*##diagram ignore not diagrammed118#*/      secondary2 = new ThemeColorButton(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY2));
/*##saved diagram.155#*/      themePanel.add(secondary2, c);

/*##diagram ignore not diagrammed119#*/      secondary1 = new ThemeColorButton(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY1));
/*##saved diagram.157#*/      themePanel.add(secondary1, c);

/*##diagram ignore not diagrammed120#*/      black = new ThemeColorButton(Preferences.getColor(Preferences.KEY_COLOR_BLACK));
/*##diagram ignore not diagrammed122#*/      c.gridwidth = GridBagConstraints.REMAINDER;
/*##diagram ignore not diagrammed123#*/      c.weightx = 1;
/*##saved diagram.160#*/      themePanel.add(black, c);

/*##diagram ignore not diagrammed124#*/      primariesLabel = new AdvancedLabel(Util.msg("preferences.primaries.label"));
/*##diagram ignore not diagrammed126#*/      c.gridwidth = 1;
/*##diagram ignore not diagrammed127#*/      c.weightx = 0;
/*##diagram ignore not diagrammed129#*/      c.insets = new Insets(3, 3, 3, 3);
/*##saved diagram.161#*/      themePanel.add(primariesLabel, c);

/*##diagram ignore not diagrammed130#*/      primary3 = new ThemeColorButton(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY3));

/*##diagram ignore not diagrammed131#*/      primariesLabel.setLabelFor(primary3);
/*##saved diagram.163#*/      themePanel.add(primary3, c);

/*##diagram ignore not diagrammed132#*/      primary2 = new ThemeColorButton(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY2));
/*##saved diagram.165#*/      themePanel.add(primary2, c);

/*##diagram ignore not diagrammed133#*/      primary1 = new ThemeColorButton(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY1));
/*##diagram ignore not diagrammed135#*/      c.gridwidth = GridBagConstraints.REMAINDER;
/*##diagram ignore not diagrammed136#*/      c.weightx = 1;
/*##saved diagram.168#*/      themePanel.add(primary1, c);

/*##diagram ignore not diagrammed137#*/      c.insets = new Insets(3, 6, 6, 6);
/*##diagram ignore not diagrammed138#*/      c.fill = GridBagConstraints.BOTH;
/*##saved diagram.169#*/      leftPane.add(themePanel, c);
      
/*##saved diagram.170#*/      setLayout(new GridBagLayout());
/*##saved diagram.171#*/      c = new GridBagConstraints();
/*##diagram ignore not diagrammed139#*/      c.weightx = 1;
/*##diagram ignore not diagrammed140#*/      c.weighty = 1;
/*##diagram ignore not diagrammed141#*/      c.fill = GridBagConstraints.NONE;
/*##diagram ignore not diagrammed142#*/      c.anchor = GridBagConstraints.NORTH;
/*##saved diagram.172#*/      add(leftPane, c);

/*##diagram ignore not diagrammed143#*/      JPanel rightPane = new JPanel(new GridBagLayout()) {
/*##saved diagram.173#*/         public void updateUI() {
/*##saved diagram.174#*/            super.updateUI();
/*##diagram ignore not diagrammed146#*/            setMinimumSize(new Dimension(300, 200));
/*##diagram ignore not diagrammed148#*/            setPreferredSize(getMinimumSize());
               }
            };
/*##diagram ignore not diagrammed149#*/         rightPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),
                                                            BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(6, 6, 6, 6, Color.GRAY),
                                                            BorderFactory.createBevelBorder(BevelBorder.RAISED))));
/*##saved diagram.176#*/         lookAndFeelSample = createLookAndFeelSample();

/*##saved diagram.177#*/         removeListeners(lookAndFeelSample);

/*##diagram ignore not diagrammed151#*/         c.fill = GridBagConstraints.BOTH;
/*##saved diagram.178#*/         rightPane.add(lookAndFeelSample, c);
/*##diagram ignore not diagrammed152#*/         c.weightx = 0;
/*##diagram ignore not diagrammed153#*/         c.gridwidth = GridBagConstraints.REMAINDER;
/*##diagram ignore not diagrammed154#*/         c.fill = GridBagConstraints.NONE;
/*##diagram ignore not diagrammed155#*/         c.insets = new Insets(6, 6, 6, 6);
/*##saved diagram.179#*/         add(rightPane, c);

/*##diagram ignore not diagrammed156#*/         lookAndFeel.addItemListener(new ItemListener() {
/*##saved diagram.180#*/            public void itemStateChanged(ItemEvent e) {
/*##saved diagram.181#*/               if (e.getStateChange() == ItemEvent.SELECTED) {
/*##diagram ignore not diagrammed158#*/                  LookAndFeel current = (LookAndFeel)lookAndFeel.getSelectedItem();
/*##diagram ignore not diagrammed159#*/                  setThemeEnabled(current != null && current.id == 1040);
/*##saved diagram.182#*/                  if (!updating) {
/*##saved diagram.183#*/                     updating = true;
/*##saved diagram.184#*/                     try {
/*##saved diagram.185#*/                        updateLookAndFeelSample();
                           } finally {
/*##diagram ignore not diagrammed163#*/                     updating = false;
                           }
                        }
                  }
/*##saved diagram.187#*/         }});

/*##diagram ignore not diagrammed164#*/         int selectedLookAndFeel = Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL);
/*##saved diagram.188#*/         if (selectedLookAndFeel == 0) {
/*##saved diagram.189#*/            selectedLookAndFeel = ApplicationFrame.getSystemDefaultLookAndFeel();
            }
/*##saved diagram.190#*/         for (int i = 0; i < lookAndFeel.getItemCount(); i++) {
/*##saved diagram.191#*/            if (selectedLookAndFeel == ((LookAndFeel)lookAndFeel.getItemAt(i)).id) {
/*##saved diagram.192#*/               lookAndFeel.setSelectedIndex(i);
               }
            }

/*##saved diagram.193#*/         updateSelectedTheme();
         
/*##diagram ignore not diagrammed169#*/         themeChooser.addItemListener(new ItemListener() {
/*##saved diagram.194#*/            public void itemStateChanged(ItemEvent e) {
/*##saved diagram.195#*/               if (e.getStateChange() == ItemEvent.SELECTED && !ignoreThemeUpdate) {
/*##saved diagram.196#*/                  updating = true;
/*##saved diagram.197#*/                  try {
/*##diagram ignore not diagrammed172#*/                     SiteBuilderTheme current = (SiteBuilderTheme)themeChooser.getSelectedItem();
/*##diagram ignore not diagrammed174#*/                     if (current.getKey().equals("custom")) {
/*##saved diagram.198#*/                        current = new SiteBuilderTheme();
                           }
/*##diagram ignore not diagrammed177#*/                     primary1.setColor(current.getPrimary1());
/*##diagram ignore not diagrammed178#*/                     primary2.setColor(current.getPrimary2());
/*##diagram ignore not diagrammed179#*/                     primary3.setColor(current.getPrimary3());
/*##diagram ignore not diagrammed180#*/                     secondary1.setColor(current.getSecondary1());
/*##diagram ignore not diagrammed181#*/                     secondary2.setColor(current.getSecondary2());
/*##diagram ignore not diagrammed182#*/                     secondary3.setColor(current.getSecondary3());
/*##diagram ignore not diagrammed183#*/                     white.setColor(current.getWhite());
/*##saved diagram.199#*/                     black.setColor(current.getBlack());

/*##diagram ignore not diagrammed185#*/                     updateLookAndFeelSample();
                        } finally {
/*##diagram ignore not diagrammed186#*/                     updating = false;
                        }
                     }
               }});

/*##diagram ignore not diagrammed187#*/         fontFamily.addItemListener(new ItemListener() {
/*##saved diagram.200#*/            public void itemStateChanged(ItemEvent e) {
/*##saved diagram.201#*/               if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
/*##saved diagram.202#*/                  updateLookAndFeelSample();
               }   }});

/*##diagram ignore not diagrammed190#*/         fontSize.addItemListener(new ItemListener() {
/*##saved diagram.203#*/            public void itemStateChanged(ItemEvent e) {
/*##saved diagram.204#*/               if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
/*##saved diagram.205#*/                  updateLookAndFeelSample();
               }   }});

/*##saved diagram.206#*/         changed = false;
      }

/*##diagram ignore not diagrammed193#*/      private class ThemeColorButton extends ColorButton {
/*##saved diagram.207#*/         public ThemeColorButton(Color color) {
/*##diagram ignore not diagrammed194#*/            super(color);
         }

                 /**
                  * Shows the color chooser dialog box and refreshes the selected theme and the sample.
                  */
/*##saved diagram.208#*/         public void showColorChooser() {
/*##saved diagram.209#*/            super.showColorChooser();

/*##diagram ignore not diagrammed196#*/            ignoreThemeUpdate = true;
/*##saved diagram.210#*/            try {
/*##saved diagram.211#*/               updateSelectedTheme();
/*##saved diagram.212#*/               updateLookAndFeelSample();
            } finally {
/*##diagram ignore not diagrammed202#*/         ignoreThemeUpdate = false;
            }
         }

      }
/*##saved diagram.218#*/private JMenuBar createSampleMenuBar() {
/*##saved diagram.219#*/         menuBar = new JMenuBar();
/*##diagram ignore not diagrammed204#*/         StringTokenizer st = new StringTokenizer(Util.msg("menus"), ", \t");
/*##saved diagram.220#*/         while (st.hasMoreTokens()) {
/*##saved diagram.221#*/            String key = st.nextToken();
/*##saved diagram.222#*/            if (key.equals("debug")) {
/*##saved diagram.223#*/               continue;
/*##saved diagram.224#*/            } else if (key.equals("window")) {
/*##saved diagram.225#*/               continue;
/*##saved diagram.226#*/            } else if (key.equals("arrange")) {
/*##saved diagram.227#*/               continue;
               }
/*##diagram ignore not diagrammed205#*/            LabelInfo info = LabelInfo.parse(Util.msg("menu." + key + ".name"));
/*##diagram ignore not diagrammed206#*/            if (!key.equals("help")) {
/*##diagram ignore not diagrammed207#*/               menu = new JMenu(info.getText());
               } else {
/*##saved diagram.228#*/                  menu = new JMenu(info.getText()) {
/*##saved diagram.229#*/                     public void updateUI() {
/*##saved diagram.230#*/                        super.updateUI();
/*##saved diagram.231#*/                        getModel().setArmed(true);
/*##saved diagram.232#*/                        JMenu menu = this;
/*##diagram ignore not diagrammed210#*/                     popup = menu.getPopupMenu();
                           }
                        };
               }
/*##diagram ignore not diagrammed211#*/            menu.setMnemonic(info.getMnemonic());
/*##diagram ignore not diagrammed212#*/            menu.setDisplayedMnemonicIndex(info.getMnemonicIndex());
/*##diagram ignore not diagrammed213#*/            if (key.equals("help")) {
/*##diagram ignore not diagrammed214#*/               StringTokenizer st2 = new StringTokenizer(Util.msg("menu." + key + ".actions"), ", \t");
/*##saved diagram.233#*/               while (st2.hasMoreTokens()) {
/*##saved diagram.234#*/                  final String name = st2.nextToken();
/*##saved diagram.235#*/                  if (name.equals("-")) {
/*##diagram ignore not diagrammed215#*/                     menu.addSeparator();
/*##saved diagram.236#*/                     continue;
                     }
/*##diagram ignore not diagrammed216#*/                  JMenuItem item = new JMenuItem(ApplicationFrame.getInstance().getAction(name)) {
/*##saved diagram.237#*/                     public void updateUI() {
/*##saved diagram.238#*/                        super.updateUI();

/*##saved diagram.239#*/                        if (UIManager.getBoolean("MenuItem.displayIcon")) {
/*##diagram ignore not diagrammed218#*/                           Icon icon = Util.getIcon(Util.optMsg("action." + name + ".icon"));
/*##saved diagram.240#*/                           if (icon == null) {
/*##saved diagram.241#*/                              icon = new EmptyIcon(16, 16);
                                 }
/*##saved diagram.242#*/                           setIcon(icon);
                           } else {
/*##saved diagram.243#*/                           setIcon(null);
                           }

/*##saved diagram.244#*/                        setDisabledIcon(null);
                     }};
/*##saved diagram.245#*/                  if (item.getIcon() == null) {
/*##saved diagram.246#*/                     item.setIcon(new EmptyIcon(16, 16));
                     }
/*##diagram ignore not diagrammed219#*/                  item.setAccelerator(null);
/*##saved diagram.247#*/                  menu.add(item);
               }   }
/*##saved diagram.248#*/            menuBar.add(menu);
         }
/*##saved diagram.249#*/         return menuBar;
      }

/*##saved diagram.250#*/      private JToolBar createSampleToolBar() {
/*##saved diagram.251#*/         JToolBar result = new JToolBar();
/*##diagram ignore not diagrammed220#*/         result.setFloatable(false);
/*##diagram ignore not diagrammed221#*/         result.setRollover(true);
/*##diagram ignore not diagrammed222#*/         StringTokenizer st = new StringTokenizer(Util.msg("toolbar.actions"), ", \t");
/*##saved diagram.252#*/         while (st.hasMoreTokens()) {
/*##diagram ignore not diagrammed223#*/            final String name = st.nextToken();
/*##saved diagram.253#*/            if (name.equals("-")) {
/*##diagram ignore not diagrammed224#*/               result.addSeparator();
/*##saved diagram.254#*/               continue;
               }
/*##saved diagram.255#*/            JButton button = new JButton() {
/*##saved diagram.256#*/                  public void setUI(ButtonUI ui) {
/*##saved diagram.257#*/                     super.setUI(ui);
/*##diagram ignore not diagrammed226#*/                     String iconId = Util.optMsg("action." + name + ".icon");
/*##saved diagram.258#*/                     if (iconId != null) {
/*##diagram ignore not diagrammed228#*/                        setIcon(Util.getIcon(iconId));
                        }
                     }};
/*##saved diagram.259#*/            button.setMargin(new Insets(0, 0, 0, 0));
/*##saved diagram.260#*/            result.add(button);
         }
/*##saved diagram.261#*/         return result;
      }

/*##saved diagram.262#*/      private JToolBar createSampleTextToolBar() {
/*##saved diagram.263#*/         JToolBar result = new JToolBar();
/*##diagram ignore not diagrammed229#*/         result.setFloatable(false);
/*##diagram ignore not diagrammed230#*/         result.setRollover(true);
/*##diagram ignore not diagrammed231#*/         StringTokenizer st = new StringTokenizer(Util.msg("text.toolbar.actions"), ", \t");
/*##saved diagram.264#*/         while (st.hasMoreTokens()) {
/*##diagram ignore not diagrammed232#*/            final String name = st.nextToken();
/*##saved diagram.265#*/            if (name.equals("-")) {
/*##diagram ignore not diagrammed233#*/               result.addSeparator();
/*##saved diagram.266#*/               continue;
/*##saved diagram.267#*/            } else if (name.equals("$fontChooser")) {
/*##saved diagram.268#*/               JComboBox choice = new JComboBox();
/*##saved diagram.269#*/               choice.addItem("Times New Roman");
/*##saved diagram.270#*/               result.add(choice);
/*##saved diagram.271#*/               continue;
/*##saved diagram.272#*/            } else if (name.equals("$sizeChooser")) {
/*##saved diagram.273#*/               JComboBox choice = new JComboBox();
/*##saved diagram.274#*/               choice.addItem("16");
/*##saved diagram.275#*/               result.add(Box.createHorizontalStrut(4));
/*##saved diagram.276#*/               result.add(choice);
/*##saved diagram.277#*/               continue;
               }
/*##saved diagram.278#*/            JButton button = new JButton() {
/*##saved diagram.279#*/                  public void setUI(ButtonUI ui) {
/*##saved diagram.280#*/                     super.setUI(ui);
/*##diagram ignore not diagrammed235#*/                     setIcon(Util.getIcon(Util.msg("action." + name + ".icon")));
                     }};
/*##saved diagram.281#*/            button.setMargin(new Insets(0, 0, 0, 0));
/*##saved diagram.282#*/            result.add(button);
         }
/*##saved diagram.283#*/         return result;
      }

/*##saved diagram.284#*/      protected MetalTheme getCurrentTheme() {
/*##saved diagram.285#*/         return new DefaultMetalTheme() {
/*##diagram ignore not diagrammed237#*/                  private FontUIResource controlFont;
/*##diagram ignore not diagrammed238#*/                  private FontUIResource userFont;

/*##saved diagram.286#*/                  private ColorUIResource primary1 = new ColorUIResource(LookAndFeelPreferencesPanel.this.primary1.getColor());
/*##saved diagram.287#*/                  private ColorUIResource primary2 = new ColorUIResource(LookAndFeelPreferencesPanel.this.primary2.getColor());
/*##saved diagram.288#*/                  private ColorUIResource primary3 = new ColorUIResource(LookAndFeelPreferencesPanel.this.primary3.getColor());
/*##saved diagram.289#*/                  private ColorUIResource secondary1 = new ColorUIResource(LookAndFeelPreferencesPanel.this.secondary1.getColor());
/*##saved diagram.290#*/                  private ColorUIResource secondary2 = new ColorUIResource(LookAndFeelPreferencesPanel.this.secondary2.getColor());
/*##saved diagram.291#*/                  private ColorUIResource secondary3 = new ColorUIResource(LookAndFeelPreferencesPanel.this.secondary3.getColor());
/*##saved diagram.292#*/                  private ColorUIResource white = new ColorUIResource(LookAndFeelPreferencesPanel.this.white.getColor());
/*##saved diagram.293#*/                  private ColorUIResource black = new ColorUIResource(LookAndFeelPreferencesPanel.this.black.getColor());

/*##saved diagram.294#*/                  public ColorUIResource getPrimary1() {
/*##saved diagram.295#*/                     return primary1;
/*##saved diagram.296#*/            }
/*##saved diagram.297#*/                  public ColorUIResource getPrimary2() {
/*##saved diagram.298#*/                     return primary2;
/*##saved diagram.299#*/            }
/*##saved diagram.300#*/                  public ColorUIResource getPrimary3() {
/*##saved diagram.301#*/                     return primary3;
/*##saved diagram.302#*/            }
/*##saved diagram.303#*/                  public ColorUIResource getBlack() {
/*##saved diagram.304#*/                     return black;
/*##saved diagram.305#*/            }
/*##saved diagram.306#*/                  public ColorUIResource getSecondary1() {
/*##saved diagram.307#*/                     return secondary1;
/*##saved diagram.308#*/            }
/*##saved diagram.309#*/                  public ColorUIResource getSecondary2() {
/*##saved diagram.310#*/                     return secondary2;
/*##saved diagram.311#*/            }
/*##saved diagram.312#*/                  public ColorUIResource getSecondary3() {
/*##saved diagram.313#*/                     return secondary3;
/*##saved diagram.314#*/            }
/*##saved diagram.315#*/                  public ColorUIResource getWhite() {
/*##saved diagram.316#*/                     return white;
               }};
      }

/*##saved diagram.317#*/      protected JComponent createLookAndFeelSample() {
/*##saved diagram.318#*/         JRootPane result = new JRootPane() {
/*##saved diagram.319#*/               public void paint(Graphics g) {
/*##saved diagram.320#*/                  MetalLookAndFeel.setCurrentTheme(getCurrentTheme());
/*##saved diagram.321#*/                  super.paint(g);
/*##saved diagram.322#*/                  MetalLookAndFeel.setCurrentTheme(new SiteBuilderTheme());
               }};
/*##saved diagram.323#*/         JMenuBar menuBar = createSampleMenuBar();
/*##diagram ignore not diagrammed240#*/         JMenu help = (JMenu)menuBar.getComponent(menuBar.getComponentCount() - 1);
/*##saved diagram.324#*/         result.setJMenuBar(menuBar);
/*##saved diagram.326#*/         Container pane = result.getContentPane();
/*##saved diagram.327#*/         pane.setLayout(new GridBagLayout());
/*##saved diagram.328#*/         GridBagConstraints c = new GridBagConstraints();
/*##diagram ignore not diagrammed243#*/         c.gridwidth = GridBagConstraints.REMAINDER;
/*##diagram ignore not diagrammed244#*/         c.fill = GridBagConstraints.HORIZONTAL;
/*##diagram ignore not diagrammed245#*/         c.weightx = 1;
/*##saved diagram.329#*/         pane.add(createSampleToolBar(), c);
/*##saved diagram.330#*/         pane.add(createSampleTextToolBar(), c);
/*##saved diagram.331#*/         c.weighty = 1;
/*##diagram ignore not diagrammed248#*/         c.fill = GridBagConstraints.BOTH;
/*##saved diagram.332#*/         JTabbedPane tabs = new JTabbedPane();
/*##saved diagram.333#*/         Page page = new Page();
/*##saved diagram.334#*/         page.setXMargin(0);
/*##saved diagram.335#*/         page.setYMargin(0);
/*##saved diagram.336#*/         TextElement text = new TextElement("<html><font size=5>" + Util.msg("preferences.lookAndFeel.sample") + "</font></html>");
/*##saved diagram.337#*/         text.setBounds(5, 5, 200, 30);
/*##diagram ignore not diagrammed250#*/         text.setPublishHorizontalAlignment(SwingConstants.CENTER);
/*##diagram ignore not diagrammed251#*/         text.setPublishVerticalAlignment(SwingConstants.CENTER);
/*##saved diagram.338#*/         page.add(text);
/*##saved diagram.339#*/         scrollPane = new JScrollPane(page);
/*##saved diagram.340#*/         tabs.addTab(Util.msg("preferences.lookAndFeel.sample") + ".html", scrollPane);
/*##saved diagram.341#*/         tabs.addTab(Util.msg("preferences.lookAndFeel.sample") + "2.html", new JButton("foo"));
/*##saved diagram.342#*/         pane.add(tabs, c);
/*##saved diagram.344#*/         return result;
      }

/*##saved diagram.345#*/      private void removeListeners(Component component) {
/*##saved diagram.346#*/         if (component == null) {
/*##saved diagram.347#*/            return;
/*##saved diagram.348#*/         } else if (component instanceof Container) {
/*##saved diagram.349#*/            Container container = (Container)component;
/*##saved diagram.350#*/            for (int i = 0; i < container.getComponentCount(); i++) {
/*##saved diagram.351#*/               removeListeners(container.getComponent(i));
               }
         }
/*##saved diagram.353#*/         MouseListener[] mouseListeners = component.getMouseListeners();
/*##saved diagram.354#*/         for (int i = 0; i < mouseListeners.length; i++) {
/*##saved diagram.355#*/            component.removeMouseListener(mouseListeners[i]);
         }
/*##saved diagram.356#*/         MouseMotionListener[] mouseMotionListeners = component.getMouseMotionListeners();
/*##saved diagram.357#*/         for (int i = 0; i < mouseMotionListeners.length; i++) {
/*##saved diagram.358#*/            component.removeMouseMotionListener(mouseMotionListeners[i]);
         }
/*##saved diagram.359#*/         try {
/*##diagram ignore not diagrammed254#*/            Method disableEvents = (componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass).getDeclaredMethod("disableEvents", new Class[] {long.class});
/*##diagram ignore not diagrammed263#*/            disableEvents.setAccessible(true);
/*##diagram ignore not diagrammed265#*/            disableEvents.invoke(component, new Object[] {new Long(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK)});
         }
/*##saved diagram.360#*/         catch (Exception x) {
  /*##saved diagram.363#*/            Util.reportException(x);
         }
      }

/*##saved diagram.364#*/      private void updateLookAndFeelSample() {
/*##saved diagram.365#*/         changed = true;
/*##saved diagram.366*/         //-- Temporarily set the preference to the newly selected values to
/*##saved diagram.367*/         //-- allow for the update of the component tree.  Then set the
/*##saved diagram.368*/         //-- preferences back to the original values.
         
/*##diagram ignore not diagrammed266#*/         int oldId = Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL);
/*##diagram ignore not diagrammed267#*/         String oldFontFamily = Preferences.get(Preferences.KEY_BASE_FONT_FAMILY);
/*##diagram ignore not diagrammed268#*/         int oldFontSize = Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE);
/*##diagram ignore not diagrammed269#*/         Color oldPrimary1 = Preferences.getColor(Preferences.KEY_COLOR_PRIMARY1);
/*##diagram ignore not diagrammed270#*/         Color oldPrimary2 = Preferences.getColor(Preferences.KEY_COLOR_PRIMARY2);
/*##diagram ignore not diagrammed271#*/         Color oldPrimary3 = Preferences.getColor(Preferences.KEY_COLOR_PRIMARY3);
/*##diagram ignore not diagrammed272#*/         Color oldBlack = Preferences.getColor(Preferences.KEY_COLOR_BLACK);
/*##diagram ignore not diagrammed273#*/         Color oldSecondary1 = Preferences.getColor(Preferences.KEY_COLOR_SECONDARY1);
/*##diagram ignore not diagrammed274#*/         Color oldSecondary2 = Preferences.getColor(Preferences.KEY_COLOR_SECONDARY2);
/*##diagram ignore not diagrammed275#*/         Color oldSecondary3 = Preferences.getColor(Preferences.KEY_COLOR_SECONDARY3);
/*##diagram ignore not diagrammed276#*/         Color oldWhite = Preferences.getColor(Preferences.KEY_COLOR_WHITE);
/*##saved diagram.369#*/         apply(false);
         SwingUtilities.updateComponentTreeUI(lookAndFeelSample);
/*##saved diagram.370#*/      removeListeners(lookAndFeelSample);

/*##saved diagram.371#*/         SwingUtilities.invokeLater(new Runnable() {
/*##saved diagram.372#*/            public void run() {
/*##saved diagram.373#*/               Preferences.setInt(Preferences.KEY_LOOK_AND_FEEL, oldId);
/*##saved diagram.374#*/               Preferences.set(Preferences.KEY_BASE_FONT_FAMILY, oldFontFamily);
/*##saved diagram.375#*/               Preferences.setInt(Preferences.KEY_BASE_FONT_SIZE, oldFontSize);
/*##saved diagram.376#*/               Preferences.setColor(Preferences.KEY_COLOR_PRIMARY1, oldPrimary1);
/*##saved diagram.377#*/               Preferences.setColor(Preferences.KEY_COLOR_PRIMARY2, oldPrimary2);
/*##saved diagram.378#*/               Preferences.setColor(Preferences.KEY_COLOR_PRIMARY3, oldPrimary3);
/*##saved diagram.379#*/               Preferences.setColor(Preferences.KEY_COLOR_BLACK, oldBlack);
/*##saved diagram.380#*/               Preferences.setColor(Preferences.KEY_COLOR_SECONDARY1, oldSecondary1);
/*##saved diagram.381#*/               Preferences.setColor(Preferences.KEY_COLOR_SECONDARY2, oldSecondary2);
/*##saved diagram.382#*/               Preferences.setColor(Preferences.KEY_COLOR_SECONDARY3, oldSecondary3);
/*##saved diagram.383#*/               Preferences.setColor(Preferences.KEY_COLOR_WHITE, oldWhite);
/*##saved diagram.384#*/               ApplicationFrame.setLookAndFeel(oldId, false);
/*##saved diagram.386#*/               repaint();
            }
         });
      }

/*##saved diagram.387#*/      private void updateSelectedTheme() {
/*##saved diagram.388#*/         for (int i = 0; i < themeChooser.getItemCount() - 1; i++) {
/*##diagram ignore not diagrammed285#*/            SiteBuilderTheme theme = (SiteBuilderTheme)themeChooser.getItemAt(i);
/*##diagram ignore not diagrammed287#*/            if (theme.getBlack().equals(black.getColor()) && theme.getWhite().equals(white.getColor()) && theme.getPrimary1().equals(primary1.getColor()) && theme.getPrimary2().equals(primary2.getColor()) && theme.getPrimary3().equals(primary3.getColor()) && theme.getSecondary1().equals(secondary1.getColor()) && theme.getSecondary2().equals(secondary2.getColor()) && theme.getSecondary3().equals(secondary3.getColor())) {
/*##diagram ignore not diagrammed294#*/               themeChooser.setSelectedIndex(i);
/*##saved diagram.389#*/               return;
               }
            }
/*##diagram ignore not diagrammed295#*/         themeChooser.setSelectedIndex(themeChooser.getItemCount() - 1);
      }

/*##saved diagram.390#*/      private void setThemeEnabled(boolean enabled) {
/*##diagram ignore not diagrammed297#*/         themeLabel.setEnabled(enabled);
/*##diagram ignore not diagrammed298#*/         themeChooser.setEnabled(enabled);

/*##diagram ignore not diagrammed299#*/         secondariesLabel.setEnabled(enabled);
/*##diagram ignore not diagrammed300#*/         white.setEnabled(enabled);
/*##diagram ignore not diagrammed301#*/         secondary3.setEnabled(enabled);
/*##diagram ignore not diagrammed302#*/         secondary2.setEnabled(enabled);
/*##diagram ignore not diagrammed303#*/         secondary1.setEnabled(enabled);
/*##diagram ignore not diagrammed304#*/         black.setEnabled(enabled);
/*##diagram ignore not diagrammed305#*/         primariesLabel.setEnabled(enabled);
/*##diagram ignore not diagrammed306#*/         primary3.setEnabled(enabled);
/*##diagram ignore not diagrammed307#*/         primary2.setEnabled(enabled);
/*##diagram ignore not diagrammed308#*/         primary1.setEnabled(enabled);
/*##diagram ignore not diagrammed309#*/         themeBorder.setTitleColor(enabled ? UIManager.getColor("TitledBorder.titleColor") : UIManager.getColor("controlShadow"));
/*##diagram ignore not diagrammed311#*/         themePanel.repaint();
      }

/*##saved diagram.391#*/public static class FixedPopupMenuBorder extends AbstractBorder implements UIResource {
/*##saved diagram.392#*/	protected static Insets borderInsets = new Insets(3, 1, 2, 1);
/*##diagram ignore not diagrammed313#*/        private Color darkShadow = MetalLookAndFeel.getPrimaryControlDarkShadow();
/*##diagram ignore not diagrammed315#*/        private Color highlight = MetalLookAndFeel.getPrimaryControlHighlight();

/*##saved diagram.393#*/	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
/*##saved diagram.394#*/            g.translate(x, y);
/*##saved diagram.395#*/	    g.setColor(darkShadow);
/*##saved diagram.396#*/	    g.drawRect(0, 0, w - 1, h - 1);
/*##saved diagram.397#*/            g.setColor(highlight);
/*##saved diagram.398#*/	    g.drawLine(1, 1, w - 2, 1);
/*##saved diagram.399#*/            g.drawLine(1, 2, 1, 2);
/*##saved diagram.400#*/            g.drawLine(1, h - 2, 1, h - 2);
/*##saved diagram.401#*/            g.translate(-x, -y);
/*##saved diagram.402#*/	}

/*##saved diagram.403#*/	public Insets getBorderInsets(Component c) {
/*##saved diagram.404#*/	    return borderInsets;
/*##saved diagram.405#*/	}

/*##saved diagram.406#*/	public Insets getBorderInsets(Component c, Insets newInsets) {
/*##saved diagram.407#*/	    newInsets.top = borderInsets.top;
/*##saved diagram.408#*/            newInsets.left = borderInsets.left;
/*##saved diagram.409#*/	    newInsets.bottom = borderInsets.bottom;
/*##saved diagram.410#*/            newInsets.right = borderInsets.right;
/*##saved diagram.411#*/	    return newInsets;
/*##saved diagram.412#*/	}
    }


/*##diagram ignore not diagrammed319#*/   static Class metalScrollBarUIClass;
/*##diagram ignore not diagrammed321#*/   static Class componentClass;

/*##saved diagram.419#*/   static Class loadClass(String s) {
/*##saved diagram.420#*/      try {
/*##saved diagram.421#*/         return Class.forName(s);
      }
/*##saved diagram.422#*/      catch (ClassNotFoundException e) {
/*##saved diagram.423#*/         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }
}
