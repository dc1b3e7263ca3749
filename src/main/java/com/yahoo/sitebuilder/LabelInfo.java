package com.yahoo.sitebuilder;

import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Parses a label whose mnemonic is marked with underscores
 * (for example "_F_ile") into its display text, the mnemonic
 * and the mnemonic index.
 */
public class LabelInfo {
        private String text;
        private char mnemonic; //'\0' if there is no mnemonic
        private int mnemonicIndex;  //-1 if mnemonic doesn't exist or is not in label

		private LabelInfo(String text,char mnemonic,int mnemonicIndex){	
			super(); 
			this.text = text; 
			this.mnemonic = mnemonic; 
			this.mnemonicIndex = mnemonicIndex; 
		}
		
		public String getText(){return this.text;} 
		public char getMnemonic(){	return this.mnemonic;} 
		public int getMnemonicIndex(){ 	return this.mnemonicIndex;}
			
		/** Take in a string and look for the first instance of the form
		  * _a_ , remove the underscores and return a LabelInfo.
		  */
		public static LabelInfo parse(String s){
			//ex "Hello _W_orld" parses to text="Hello World",
			//mnemonic='W', mnemonicIndex=6

			int mnemonicIndex = -1;
			char mnemonic = '\0'; //defaults to 0 if there is no explicit given mnemonic
			// Stopping at length minus 2 keeps charAt(i + 2) in range. Strings shorter than 3
			// characters never get a mnemonic, and only the first marked character is used. For
			// example, "_F_ile" gives "File", 'F', index 0.
			for(int i=0;i<s.length()-2;i++){
				if(s.charAt(i)=='_' && s.charAt(i+2)=='_'){
					mnemonic = s.charAt(i+1); 
					s = s.substring(0,i) + mnemonic + s.substring(i+3);
					mnemonicIndex = i;
					break;
				}
			}

			return new LabelInfo(s,mnemonic,mnemonicIndex);
		}
		


		/** Given a button and a string, configure the text, mnemonic, and mnemonicIndex
		  * for that button.
		  * The string marks the mnemonic as _x_ .
		  */
		public static void configureButton(AbstractButton button, String resourceName){
			LabelInfo labelInfo = LabelInfo.parse(resourceName);
			button.setText(labelInfo.getText());
			// With no marker this passes '\0' and -1, so no mnemonic is underlined.
			button.setMnemonic(labelInfo.getMnemonic());
			button.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		} 

		/** As configureButton(AbstractButton, String), but a mnemonic already in usedMnemonics
		  * is left out, so each is used once; usedMnemonics may be null.
		  */
		public static void configureButton(AbstractButton button, String resourceName, Set<Character> usedMnemonics){
			LabelInfo labelInfo = parse(resourceName, usedMnemonics);
			button.setText(labelInfo.getText());
			button.setMnemonic(labelInfo.getMnemonic());
			button.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		}

		/** Configures the text and displayed mnemonic of a label as configureButton does. */
		public static void configureLabel(JLabel label, String resourceName, Set<Character> usedMnemonics){
			LabelInfo labelInfo = parse(resourceName, usedMnemonics);
			label.setText(labelInfo.getText());
			label.setDisplayedMnemonic(labelInfo.getMnemonic());
			label.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		}

		private static LabelInfo parse(String s, Set<Character> usedMnemonics){
			LabelInfo labelInfo = parse(s);
			if (usedMnemonics != null && labelInfo.mnemonic != '\0' && !usedMnemonics.add(Character.toUpperCase(labelInfo.mnemonic))) {
				return new LabelInfo(labelInfo.text, '\0', -1);
			}
			return labelInfo;
		}

}
