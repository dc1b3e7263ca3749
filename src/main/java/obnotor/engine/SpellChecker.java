package obnotor.engine;

import obnotor.ui.JTextAutoSpellCheck;
import obnotor.util.Logger;
import obnotor.util.StringCharSeq;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AbstractTextElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

/**
 * Spell-checking engine.
 *
 * This class ties together the dictionary management and the spell-checking
 * of an input text. Dictionaries are located and loaded through a
 * {@link DictionaryManager}.
 */
public class SpellChecker {

	public static final int ERR_NONE = 0;
	public static final int ERR_REPLACE = 1;
	public static final int ERR_UNKNOWN_WORD = 2;
	public static final int ERR_WRONG_CAP = 3;
	public static final int ERR_DUPLICATE = 4;
	public static final int ERR_PUNCTUATION = 5;

	public static final String TEMPORARY_DICT = "<temporary>";
	public static final String PERSONAL_DICT = "<personal>";

	public static final int SELECT = 0;
	public static final int ADD = 1;
	public static final int REMOVE = -1;
	public static final int SAVE = 2;

	public static final int FORCE_DEFAULT = 3;
	public static final int FORCE_MAX = 5;
	public static final int FORCE_FASTER = 2;

	protected SpellChecker(String path) throws IOException {
		dictPath = path;
		dictManager_ = new DictionaryManager(path);
		init();
	}

	String dictPath;

	/**
	 * Debugging aid. Returns instance ID and the location of dictionary root.
	 */
	public String toString() {
		return getClass().getName() + "@" + System.identityHashCode(this) + "[" + dictPath + "]";
	}

	public SpellChecker(DictionaryManager manager) {
		dictManager_ = manager;
		init();
	}

	public SpellChecker() {
		dictManager_ = null;
		init();
	}

	/**
	 * Defines the input to be scanned for misspelled words.
	 */
	public void setInput(obnotor.util.CharSequence input) {
		inputSeq_ = input;
		inputSeqLen_ = input.length();
		wCursor_ = 0;
		wLength_ = 0;
		prevWordLength_ = 0;
		boSentence_ = false;
	}

	/**
	 * Defines the input to be scanned for misspelled words.
	 */
	public void setInput(String input) {
		setInput(new StringCharSeq(input));
	}

	public obnotor.util.CharSequence getInput() {
		return inputSeq_;
	}

	/**
	 * Scans input for the next misspelled/invalid word.
	 * The word can be fetched to a <tt>String</tt> using {@link #getWord()} method
	 * and the cursor position (see {@link #getPosition()}) will point to the start
	 * of the word.
	 *
	 * @return one of the ERR_ constants defined in this class.
	 */
	public int checkNext() throws SpellException {
		// Skips past the word reported by the previous call. wLength_ is 0 after setInput, and it
		// stays unchanged when a word is skipped.
		wCursor_ += wLength_;
		int punctStart = wCursor_;
		CharChecker rules = getCharChecker();
		while(wCursor_ < inputSeqLen_) {
			char cc = inputSeq_.charAt(wCursor_);
			if(!rules.isWordStart(cc)) {
				if(!Character.isWhitespace(cc)) {
					// Any non-blank character between words, such as a comma, forgets the previous
					// word. "the the" is reported as ERR_DUPLICATE, but "the, the" is not.
					prevWordLength_ = 0;
				}
			} else {
				// The gap between the previous word and this one is checked before the word
				// itself. On failure punctuationOK has already set wCursor_ and wLength_ to the
				// offending two-character span.
				if(!punctuationOK(punctStart, wCursor_)) {
					return ERR_PUNCTUATION;
				}
				// Grows the word over word characters, then trims trailing characters that may not
				// end a word. If nothing is left, wLength_ is 0 and scanning goes on from the next
				// character.
				int last = wCursor_ + 1;
				while( last < inputSeqLen_ && rules.isWordChar(inputSeq_.charAt(last)))
					++last;
				while( last > wCursor_ && !rules.isWordEnd(inputSeq_.charAt(last - 1)))
					--last;
				wLength_ = last - wCursor_;
				if(wLength_ > 0) {
					if(!getIgnoreDuplicates()) {
						// Duplicate test. ld stays at wLength_ (at least 1) unless the previous
						// word has the same length; then it counts down while characters match, so
						// ld < 0 means every character matched.
						int ld = wLength_;
						if(prevWordLength_ == wLength_ && wLength_ <= 100) {
							while(--ld >= 0 && inputSeq_.charAt(wCursor_ + ld) == prevWord_[ld])
								;
						}
						// prevWord_ holds 100 characters, so longer words are not copied, although
						// their length is still recorded below.
						if(wLength_ <= 100) {
							for(int i = 0; i < wLength_; ++i) {
								prevWord_[i] = inputSeq_.charAt(wCursor_ + i);
							}
						}
						prevWordLength_ = wLength_;
						if(ld < 0) {
							return ERR_DUPLICATE;
						}
					}
					// Words longer than 100 characters are never checked and are always accepted.
					if(wLength_ <= 100) { //only check words up to this length
						int evt = checkWord(inputSeq_, wCursor_, wLength_);
						if(evt != ERR_NONE) {
							return evt;
						}
					}
					boSentence_ = false;
					punctStart = last;
					// The loop's ++wCursor_ below moves the cursor to last, the first character
					// after the word, so the next scan starts right after it.
					wCursor_ = last - 1;
				}
			}
			++wCursor_;
		}
		// Checks punctuation after the last word, up to the end of the input.
		if(!punctuationOK(punctStart, wCursor_)) {
			return ERR_PUNCTUATION;
		}
		return ERR_NONE;
	}

	/**
	 * Returns the cursor position from the previous call to checkNext(). If the cursor
	 * currently points to the misspelled/unknown word then it is the start of that word.
	 */
	public int getPosition() {
		return wCursor_;
	}

	/**
	 * Returns the last misspelled word.
	 */
	public String getWord() {
		char[] word = new char[wLength_];
		for(int i = 0; i < wLength_; ++i)
			word[i] = inputSeq_.charAt(wCursor_ + i);
		return new String(word);
	}

	/**
	 * Checks one word against the currently selected language.
	 * Spellchecking options still apply.
	 *
	 * @return one of ERR_NONE, ERR_UNKNOWN_WORD, etc.
	 */
	public int checkWord(String word) throws SpellException {
		// The word follows a blank, as a lone word is not the start of a text, which must be
		// capitalized.
		StringCharSeq seq = new StringCharSeq(" " + word);
		// Replaces the current input, so a following checkNext or getWord works on this word.
		setInput(seq);
		wCursor_ = 1;
		wLength_ = word.length();
		return checkWord(seq, 1, wLength_);
	}

	/**
	 * Checks the word for correctness. The word with a length
	 * of 1 or less is considered to be correct.
	 *
	 * @param text is the source of the data.
	 * @param wordStart is the position of the first character.
	 * @param wordLength is the length of the word
	 *
	 * @return one of ERR_CONST from this class.
	 */
	public int checkWord(obnotor.util.CharSequence text, int wordStart, int wordLength)
	throws SpellException {
 		int flags;
 		if(curLang_ == null) {
 			throw new SpellException(NO_LANGUAGE);
 		}
		if(wordLength <= 1) {
 			return ERR_NONE;
 		}
 		// The order of the tests below matters: the ignore options, the URL and file-extension
 		// checks and the auto-replacement all win before the dictionary is consulted.
 		int cap = TLex.capType(text, wordStart, wordLength);
 		// A capType of 3 is the class the mixed-case option skips.
 		if(cap == 3 && getIgnoreMixedCase()) {
 			return ERR_NONE;
 		}
 		if(getIgnoreDigits()) {
 			for(int i = wordStart + wordLength; --i >= wordStart;)
 				if(Character.isDigit(text.charAt(i))) {
 					return ERR_NONE;
 				}
 		}
 		if(looksLikeURL(text, wordStart, wordLength)) {
 			if(getIgnoreURL()) {
 				return ERR_NONE;
 			} else {
 				return ERR_UNKNOWN_WORD;
 			}
 		}
		if(getAllowFileExtensions()) {
			// Finds the last '.' in the word. With no dot, dot ends at -1 and ++dot is 0, so the
			// lookup is skipped. For "readme.txt" the dot is at 6 and "txt" (start 7, length 3) is
			// looked up.
			int dot = wordLength;
			while(--dot >= 0 && text.charAt(wordStart + dot) != '.')
				;
			try {
				if(++dot > 0 && fileExtensions_.lookup(text, wordStart + dot, wordLength - dot) != null) {
					return ERR_NONE;
				}
			} catch (SpellException e) {
			}
		}
		if(getAutoReplace()) {
			if(curLang_.getReplacement(text, wordStart, wordLength) != null) {
				return ERR_REPLACE;
			}
		}
		// A negative result means not found as a simple word; compound and prefix forms are tried
		// next.
		if((flags = curLang_.simpleSearch(text, wordStart, wordLength)) < 0) {
			if(curLang_.compoundSearch(text, wordStart, wordLength, getAllowCompound(), getAllowPrefixes())) {
				return ERR_NONE;
			} else {
				return ERR_UNKNOWN_WORD;
			}
		} else {
			// A known word is accepted only if its capitalization is at least what the dictionary
			// entry requires. A lowercase word is rejected after a sentence end of the input being
			// scanned, and so is one that begins at position 0 with a lowercase letter.
			if( getIgnoreCase() ||
				(cap >= TLex.getWordType(flags) &&
				 !(boSentence_ && cap == 0 && text == inputSeq_) &&
				 !(wordStart == 0 && Character.isLowerCase(text.charAt(0))))) {
				return ERR_NONE;
			}
			return ERR_WRONG_CAP;
		}
	}

	/**
	 * Returns suggestions for the word at the current cursor position.
	 *
	 * @return the suggestion package, may not be <tt>null</tt>
	 */
	public Suggestions getSuggestions() throws SpellException {
		return getSuggestions(inputSeq_, wCursor_, wLength_);
	}

	/**
	 * Returns suggestions for the word passed as parameter.
	 *
	 * @return the suggestion package, may not be <tt>null</tt>
	 */
	public Suggestions getSuggestions(String word) throws SpellException {
		return getSuggestions(new StringCharSeq(word), 0, word.length());
	}

	/**
	 * Returns suggestions for the word in <tt>text</tt>.
	 */
	public Suggestions getSuggestions(obnotor.util.CharSequence text, int wordStart, int wordLength) throws SpellException {
		if(curLang_ == null) {
 			throw new SpellException(NO_LANGUAGE);
 		}
		SuggestionBox box = new SuggestionBox();
		box.setWord(text, wordStart, wordLength);
		if(boSentence_ && text == inputSeq_)
			box.mustCapitalize();
		// A two-character word ending in punctuation is the span reported by ERR_PUNCTUATION. For
		// " ," the only suggestion is ","; for ".," both "." and "," are offered.
		if(wordLength == 2 && isPunct(text.charAt(wordStart + 1))) {
			if(text.charAt(wordStart) != ' ') {
				box.add(new String(new char[] { text.charAt(wordStart) }), 1);
			}
			box.add(new String(new char[] { text.charAt(wordStart + 1) }), 1);
		} else {
			curLang_.approximateSearch(text, wordStart, wordLength, box, getSuggestionForce());
		}
		box.selectBestSuggestions(suggestionLimit_);
		return box;
	}

	/**
	 * Learns the word as correct.
	 */
	public void learnWord(String word, String dictionary) throws SpellException {
		if(curLang_ == null) {
 			throw new SpellException(NO_LANGUAGE);
 		}
		curLang_.learnWord(word, dictionary);
	}

	/**
	 * Defines one valid replacement for certain word.
	 *
	 * @see Suggestions
	 */
	public void learnSuggestion(String word, String replacement, String dictionary) throws SpellException {
		if(curLang_ == null) {
 			throw new SpellException(NO_LANGUAGE);
 		}
		curLang_.learnSuggestion(word, replacement, dictionary);
	}

	/**
	 * Marks a word as unacceptable.
	 */
	public void learnBannedWord(String word, String dictionary) throws SpellException {
		if(curLang_ == null) {
 			throw new SpellException(NO_LANGUAGE);
 		}
		curLang_.learnBannedWord(word, dictionary);
	}

	/**
	 * Defines one sure replacement for certain word. The suggested
	 * replacement may not be in the dictionary.
	 */
	public void learnAutoReplacement(String word, String replacement, String dictionary) throws SpellException {
		if(curLang_ == null) {
 			throw new SpellException(NO_LANGUAGE);
 		}
		curLang_.autoReplacement(word, replacement, dictionary);
	}

	/**
	 * Retrieves a replacement for the word.
	 *
	 * @return the replacement string or <tt>null</tt> if the word is not known.
	 */
	public String getReplacement(String word) throws SpellException {
		if(curLang_ == null) {
 			throw new SpellException(NO_LANGUAGE);
 		}
		return curLang_.getReplacement(new StringCharSeq(word), 0, word.length());
	}

	/**
	 * Sets the new path for dictionary lookup.
	 */
	public void setDictionaryPath(String path) throws IOException {
		dictManager_.setAccessPath(path);
	}

	/**
	 * Adds more locations to the dictionary lookup path.
	 */
	public void addDictionaryPaths(String paths) throws IOException {
		dictManager_.addAccessPaths(paths);
	}

	public DictionaryManager getDictionaryManager() {
		return dictManager_;
	}

	public void setDictionaryManager(DictionaryManager man) {
		dictManager_ = man;
	}

	public DictionaryManagerItem[] listLanguages() throws IOException {
		return dictManager_.listLanguages();
	}

	/**
	 * Selects the new language to check input against. Any conforming dictionary file may
	 * be used.
	 *
	 * @param name is the name of the dictionary file.
	 */
	public void setSelectedLanguage(String name) throws IOException, SpellException {
		if(curLang_ != null) {
			curLang_.close();
		}
		// Reuses the pooled Lang of that language when there is one. A fresh Lang has no members
		// and loads the dictionary; a pooled one only reopens its compiled dictionaries.
		curLang_ = findLanguage(DictionaryManager.getLanguage(name), true);
		if(curLang_.members_.size() == 0) {
			curLang_.loadDictionary(name);
		} else {
			curLang_.open();
		}
	}

	/**
	 * Return the name of the selected dictionary.
	 *
	 * @return the name of the dictionary or <tt>null</tt> if no dictionary is selected.
	 *
	 * The name does not have to be a short language abbreviation and will depend
	 * on the implementation of the {@link DictionaryManager}.
	 */
	public String getSelectedLanguage() {
		return curLang_ == null ? null : curLang_.name;
	}

	/**
	 * Returns information about the current dictionary.
	 *
	 * @return DictionaryManagerItem describing current dictionary
	 *   or <tt>null</tt> if no dictionary is selected
	 */
	public DictionaryManagerItem getSelectedLanguageInfo() throws IOException {
		return curLang_ == null ? null : dictManager_.getLanguageInfo(curLang_.name);
	}

	/**
	 * Returns the copyright text for the main dictionary of the currently selected language.
	 */
	public String getCopyright() {
		TLex dict = curLang_ == null ? null : curLang_.getMember(0);
		return dict == null ? null : dict.getCopyright();
	}

	/**
	 * Clears the internal dictionary for the selected language.
	 * You must select the dictionary again.
	 */
	public void clearLanguageDictionaries() throws IOException, SpellException {
		if(curLang_ != null) {
			curLang_.clear(true);
		}
	}

	/**
	 * Selects the dictionary to check input against and stores it in the preferences.
	 * The text in the current editor is checked again.
	 *
	 * @param dictName is the name of a dictionary file.
	 */
	public void selectDictionary(String dictName) throws IOException, SpellException {
		// Reselecting the current dictionary does nothing, including no recheck of the editor.
		if(curLang_ != null) {
			if(dictName.equals(curLang_.name)) {
				return;
			} else {
				curLang_.close();
			}
		}
		curLang_ = findLanguage(DictionaryManager.getLanguage(dictName), true);
		// Keeps the editable dictionaries (temporary, personal, added ones) and drops the rest
		// before the new dictionary is loaded.
		curLang_.clear(false);
		curLang_.loadDictionary(dictName);
		Preferences.set(Preferences.KEY_SPELL_LANGUAGE, dictName);
		Element element = AbstractTextElement.getActiveTextElement();
		if(element == null || !(element instanceof TextElement)) {
			return;
		}
		AbstractDocument doc = (AbstractDocument)
			((TextElement)element).getTextPane().getDocument();
		DocumentListener[] listeners = doc.getDocumentListeners();
		// Only the first auto-check listener on the current editor's document is refreshed.
		for(int i = 0; i < listeners.length; i++) {
			if(listeners[i] instanceof JTextAutoSpellCheck) {
				((JTextAutoSpellCheck)listeners[i]).eraseHighlights();
				((JTextAutoSpellCheck)listeners[i]).checkAll();
				return;
			}
		}
	}

	/**
	 * Sets the path of the personal dictionary files. The marker "%L%" in the
	 * path is replaced with the language name; without the marker, "." and the
	 * language name are appended.
	 */
	public void setPersonalDictionaryPath(String path) {
		personalPath_ = path;
	}

	/**
	 * Saves any in-memory modifications to the personal dictionaries
	 * of all languages.
	 */
	public void savePersonalDictionaries() throws IOException {
		if(personalPath_ != null) {
			int d = langPool_.size();
			while(--d >= 0) {
				((Lang)langPool_.elementAt(d)).savePDict(true);
			}
		}
	}

	/**
	 * Returns the list of editable dictionaries for this language.
	 * You must select the language/dictionary before calling this method.
	 */
	public String[] listEditableDictionaries() throws SpellException {
		if(curLang_ == null || curLang_.members_.size() == 0) {
			throw new SpellException("no language selected");
		}
		String[] list = new String[curLang_.eDicts_.size()];
		for(int d = 0; d < curLang_.eDicts_.size(); d++) {
			list[d] = ((EditableTLex)curLang_.eDicts_.get(d)).getLocation().toString();
		}
		return list;
	}

	/**
	 * Selects/adds/removes/saves editable dictionary for the session.
	 *
	 * @param id is the name of the editable dictionary.
	 * @param action is one of SELECT, ADD, REMOVE, SAVE.
	 *
	 * @return <tt>false</tt> if the action failed or dictionary was not found
	 */
	public boolean manageEditableDictionary(String id, int action) throws SpellException {
		if(curLang_ == null || curLang_.members_.size() == 0) {
			throw new SpellException(NO_LANGUAGE);
		}
		return curLang_.manageEditableDictionary(id, action);
	}

	/**
	 * Returns all editable words for the selected editable dictionary.
	 *
	 * @throws SpellException if language or editable dictionary is not selected.
	 */
	public EditableWord[] getEditableWords() throws SpellException {
		if(curLang_ == null || curLang_.members_.size() == 0) {
			throw new SpellException(NO_LANGUAGE);
		}
		return curLang_.getEditableWords();
	}

	/**
	 * Changes/adds/removes the word in the currently selected editable dictionary.
	 *
	 * @throws SpellException if language or editable dictionary is not selected.
	 */
	public void changeWord(EditableWord word) throws SpellException {
		if(curLang_ == null || curLang_.members_.size() == 0) {
			throw new SpellException(NO_LANGUAGE);
		}
		curLang_.changeWord(word);
	}

	/**
	 * The first member, the main dictionary, decides which characters may start, continue and end
	 * a word.
	 */
	public CharChecker getCharChecker() throws SpellException {
		if(curLang_ == null || curLang_.members_.size() == 0) {
			throw new SpellException(NO_LANGUAGE);
		}
		return curLang_.getMember(0);
	}

	/**
	 * @return whether letter case must be ignored
	 */
	public static boolean getIgnoreCase() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_CASE);
	}

	/**
	 * @param ignore should the case be ignored
	 */
	public static void setIgnoreCase(boolean ignore) {
		Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_CASE, ignore);
	}

	/**
	 * @return whether words with mixed capitalization (e.g. camelCase) must be ignored
	 */
	public static boolean getIgnoreMixedCase() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_MIXED_CASE_WORDS);
	}

	/**
	 * @param ignore should words with mixed capitalization be ignored
	 */
	public static void setIgnoreMixedCase(boolean ignore) {
		Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_MIXED_CASE_WORDS, ignore);
	}

	/**
	 * @return whether words with any digits in them must be ignored
	 */
	public static boolean getIgnoreDigits() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS);
	}

	/**
	 * @param ignore should words with digits be ignored
	 */
	public static void setIgnoreDigits(boolean ignore) {
		Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS, ignore);
	}

	/**
	 * Should words that look like URLs be ignored.
	 */
	public static boolean getIgnoreURL() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_URL);
	}

	/**
	 * Should words that look like URLs be ignored.
	 */
	public static void setIgnoreURL(boolean ignore) {
		Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_URL, ignore);
	}

	/**
	 * Should sequential repetitions of words be ignored.
	 */
	public static boolean getIgnoreDuplicates() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_DUPLICATES);
	}

	/**
	 * Should sequential repetitions of words be ignored.
	 */
	public static void setIgnoreDuplicates(boolean ignore) {
		Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_DUPLICATES, ignore);
	}

	/**
	 * Should punctuation be checked
	 */
	public static boolean getCheckPunctuation() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_CHECK_PUNCTUATION);
	}

	/**
	 * Should punctuation be checked
	 */
	public static void setCheckPunctuation(boolean check) {
		Preferences.setBoolean(Preferences.KEY_SPELL_CHECK_PUNCTUATION, check);
	}

	/**
	 * Should auto-replacement be used for words found in editable part of the dictionary.
	 * Auto-replacement is always on.
	 */
	public static boolean getAutoReplace() {
		return true;
	}
	public static void setAutoReplace(boolean set) {
		Preferences.setBoolean(Preferences.KEY_SPELL_ENABLE_AUTO_REPLACE, set);
	}

	/**
	 * What level of intelligence must be applied to the search for potential
	 * suggestion candidates.
	 */
	public static int getSuggestionForce() {
		return Preferences.getInt(Preferences.KEY_SPELL_SUGGESTION_FORCE);
	}

	/**
	 * What level of intelligence must be applied to the search for potential
	 * suggestion candidates.
	 *
	 * @throws IllegalArgumentException if the number is incorrect.
	 */
	public static void setSuggestionForce(int force) {
		// Valid forces are 0 to FORCE_MAX (5).
		if(force < 0 || force > SpellChecker.FORCE_MAX) {
			throw new IllegalArgumentException();
		}
		Preferences.setInt(Preferences.KEY_SPELL_SUGGESTION_FORCE, force);
	}

	/**
	 * @return the maximum number of suggestions to return
	 */
	public int getSuggestionLimit() {
		return suggestionLimit_;
	}

	/**
	 * How many suggestions to return (even if number of potential candidates is higher).
	 * 15 by default
	 */
	public void setSuggestionLimit(int limit) {
		suggestionLimit_ = limit;
	}

	/**
	 * @return flag indicating whether to accept compound words
	 */
	public static boolean getAllowCompound() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_ALLOW_COMPOUND_WORDS);
	}

	/**
	 * Whether or not a word made up of two or more words put together
	 * must be considered a valid word.
	 */
	public static void setAllowCompound(boolean allow) {
		Preferences.setBoolean(Preferences.KEY_SPELL_ALLOW_COMPOUND_WORDS, allow);
	}

	/**
	 * @return flag indicating that words with prefixes must be allowed
	 */
	public boolean getAllowPrefixes() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_ALLOW_GENERAL_PREFIXES);
	}

	/**
	 * Should words with prefixes be allowed
	 */
	public void setAllowPrefixes(boolean allow) {
		Preferences.setBoolean(Preferences.KEY_SPELL_ALLOW_GENERAL_PREFIXES, allow);
	}

	/**
	 * @return flag indicating that words ending with a known file extension must be allowed
	 */
	public static boolean getAllowFileExtensions() {
		return Preferences.getBoolean(Preferences.KEY_SPELL_ALLOW_FILE_EXTENSIONS);
	}

	/**
	 * Should words ending with a known file extension be allowed.
	 */
	public static void setAllowFileExtensions(boolean allow) {
		Preferences.setBoolean(Preferences.KEY_SPELL_ALLOW_FILE_EXTENSIONS, allow);
	}

	/**
	 * Adds new file extensions to allow
	 *
	 * @param extension is the extension, with or without the leading dot
	 */
	public void addFileExtension(String extension) {
		// The extension must not be empty. Only one leading dot is removed, and a failure to add
		// it is ignored.
		if(extension.charAt(0) == '.')
			extension = extension.substring(1);
		try {
			fileExtensions_.addWord(extension, (byte)1, null);
		} catch (SpellException e) {
		}
	}

	/**
	 * The value of 15 is used by default.
	 */
	private int suggestionLimit_ = 15;

	/**
	 * The input text to check.
	 */
	protected obnotor.util.CharSequence inputSeq_;

	/**
	 * The length of input text.
	 */
	protected int inputSeqLen_;

	/**
	 * The position of the cursor (pointing at the start of the word).
	 */
	protected int wCursor_;

	/**
	 * The length of the word the cursor is pointing to.
	 */
	protected int wLength_ = -1;

	/**
	 * Set by punctuationOK when the gap before the current word ends a sentence, and cleared after
	 * each accepted word.
	 */
	private boolean boSentence_ = false;

	private int prevWordLength_;
	/**
	 * Holds the previous word for the duplicate test; only words of up to 100 characters fit.
	 */
	private char[] prevWord_ = new char[100];

	/**
	 * The manager of available dictionaries
	 */
	protected DictionaryManager dictManager_;

	/**
	 * Languages known to the dictionary manager
	 */
	protected DictionaryManagerItem[] languages_ = null;
	protected Vector langPool_ = new Vector();

	/**
	 * Info for the selected language
	 */
	protected Lang curLang_;

	/**
	 * Path for personal dictionary
	 */
	protected String personalPath_ = null;

	/**
	 * The temporary in-memory dictionary of extensions to allow.
	 */
	protected EditableTLex fileExtensions_ =
		new EditableTLex("ext", null);

	protected Logger logger;

	private static final String LANG_MARK = "%L%";
	private static final String NO_LANGUAGE = "no language selected";

	private static final String[] CommonExtensions = {
		"asp", "au", "avi", "bat", "bin", "bmp", "c", "cab", "cc", "class", "com", "cpp",
		"css", "dat", "deb", "dll", "doc", "dtd", "dvi", "eps", "exe", "frm", "gif", "gz",
		"h", "hlp", "hh", "hpp", "htm", "html", "ini", "jar", "java", "jpe", "jpeg", "jpg",
		"js", "jsp", "latex", "mid", "mif", "mov", "mp2", "mp3", "mpe", "mpeg", "mpg",
		"pdf", "php",	"png", "ppm", "ppt", "ps", "qt",	"ra", "rf", "rgb", "rtf", "sgm",
		"sgml", "sh", "sys", "tar", "tcl", "tex", "tgz", "tif", "tiff", "txt",
		"wav", "xls", "xml", "xhtml", "vb", "vba", "z", "zip"
	};

	/**
	 * Preloads the common file extensions used when file extensions are allowed.
	 */
	private void init() {
		for(int x = CommonExtensions.length; --x >= 0; ) {
			addFileExtension(CommonExtensions[x]);
		}
	}

	/**
	 * A name the manager does not list is pooled under "unknown". Lang objects are kept per name
	 * for the life of this checker, and each takes the manager's encoding when one is given.
	 */
	Lang findLanguage(String langName, boolean create) throws IOException {
		int lng;
		// Requires a dictionary manager, so the no-argument constructor needs setDictionaryManager
		// before any language is selected.
		languages_ = dictManager_.listLanguages();
		for(lng = languages_.length; --lng >= 0 && !languages_[lng].name.equals(langName);)
			;
		if(lng < 0) {
			langName = "unknown";
		}

		Lang lang = null;
		for(int i = langPool_.size(); --i >= 0;) {
			lang = (Lang)langPool_.get(i);
			if(lang.name.equals(langName)) {
				return lang;
			}
		}
		if(create) {
			langPool_.addElement(lang = new Lang(langName));
			if(lng >= 0 && languages_[lng].encoding != null) {
				lang.encoding = languages_[lng].encoding;
			}
		}
		return lang;
	}

	/**
	 * The dictionaries of one language. Editable dictionaries are read and
	 * written with the language's encoding, UTF8 by default.
	 */
	class Lang extends CompositeTLex {
		String name;
		Lang(String name) { super(name); this.name = name; }

		String encoding = "UTF8";
		Vector eDicts_ = new Vector();
		int currentEdit_ = -1;

		//also adds the replacements stored in the editable dictionaries
		void approximateSearch(obnotor.util.CharSequence text, int wordStart, int wordLength, SuggestionBox box, int force)
		throws SpellException {
			super.approximateSearch(text, wordStart, wordLength, box, force);
			if(force <= 0) {
				return;
			}
			for(int d = 0; d < eDicts_.size(); ++d) {
				EditableTLex.Entry e;
				// Entries of type 2, stored by learnSuggestion, may hold several replacements
				// separated by tabs. Each is added with weight 0, and only when force is above 0.
				if((e = ((EditableTLex)eDicts_.get(d)).lookup(text, wordStart, wordLength)) != null && e.type == 2) {
					StringTokenizer tok = new StringTokenizer(e.value, "\t");
					while(tok.hasMoreTokens()) {
						box.add(tok.nextToken(), 0);
					}
				}
			}
		}

		void learnWord(String word, String dictionary) throws SpellException {
			EditableTLex dict = getEditableDict(dictionary);
			if(dict == null) {
				throw new SpellException("no such dictionary: " + dictionary);
			}
			dict.addWord(word, (byte)0, null);
			try {
				Element element = AbstractTextElement.getActiveTextElement();
				if(element == null || !(element instanceof TextElement)) {
					return;
				}
				AbstractDocument doc = (AbstractDocument)
					((TextElement)element).getTextPane().getDocument();
				DocumentListener[] listeners = doc.getDocumentListeners();
				for(int i = 0; i < listeners.length; i++) {
					if(listeners[i] instanceof JTextAutoSpellCheck) {
						((JTextAutoSpellCheck)listeners[i]).eraseHighlights();
						((JTextAutoSpellCheck)listeners[i]).checkAll();
						return;
					}
				}
			} catch (IOException e) {
				Util.reportException(e);
			}
		}

		void learnSuggestion(String word, String replacement, String dictionary) throws SpellException {
			EditableTLex dict = getEditableDict(dictionary);
			if(dict == null) {
				throw new SpellException("no such dictionary: " + dictionary);
			}
			dict.addWord(word, (byte)2, replacement);
		}

		void learnBannedWord(String word, String dictionary) throws SpellException {
			EditableTLex dict = getEditableDict(dictionary);
			if(dict == null) {
				throw new SpellException("no such dictionary: " + dictionary);
			}
			dict.addWord(word, (byte)3, null);
		}

		void autoReplacement(String word, String replacement, String dictionary) throws SpellException {
			EditableTLex dict = getEditableDict(dictionary);
			if(dict == null) {
				throw new SpellException("no such dictionary: " + dictionary);
			}
			dict.addWord(word, (byte)1, replacement);
		}

		String getReplacement(obnotor.util.CharSequence text, int wordStart, int wordLength) {
			// Editable dictionaries are searched in order and the first type-1 entry (an
			// auto-replacement) wins. A lookup error ends the search with null.
			for(int d = 0; d < eDicts_.size(); ++d) {
				try {
					EditableTLex.Entry e;
					if((e = ((EditableTLex)eDicts_.get(d)).lookup(text, wordStart, wordLength)) != null &&
						e.type == 1) {
						return e.value;
					}
				} catch (SpellException e) {
					return null;
				}
			}
			return null;
		}

		TLex loadDictionary(String dictName) throws IOException, SpellException {
			// The first existing member is passed along to the manager; on a fresh Lang there is
			// none yet.
			TLex dict = SpellChecker.this.dictManager_.load(
				dictName, getMember(0));
			if(dict instanceof EditableTLex) {
				eDicts_.add(dict);
			}
			addMember(dict);
			// The temporary dictionary is created once per Lang. The personal one is created only
			// when personalPath_ is set, and is filled from its file with override on.
			if(getEditableDict(TEMPORARY_DICT) == null) {
				EditableTLex ed = new EditableTLex(TEMPORARY_DICT, dict);
				addMember(ed);
				eDicts_.add(ed);
			}
			if(personalPath_ != null && getEditableDict(PERSONAL_DICT) == null) {
				EditableTLex ed = new EditableTLex(PERSONAL_DICT, dict);
				eDicts_.add(ed);
				addMember(ed);
				readEditableDict(ed, instantiatePDPath(), true);
			}
			return dict;
		}

		void close() {
			for(int i = 0; i < members_.size(); ++i) {
				TLex lex = (TLex)members_.get(i);
				// Compiled dictionaries are handed back to the manager and their reader detached;
				// open() reloads them.
				if(lex instanceof CompiledTLex) {
					SpellChecker.this.dictManager_.releaseCompiledDictionary(lex.getLocation());
					try {
						((CompiledTLex)lex).setReader(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		void open() throws SpellException, IOException {
			for(int i = 0; i < members_.size(); ++i) {
				TLex dict = (TLex)members_.get(i);
				if(dict instanceof CompiledTLex) {
					SpellChecker.this.dictManager_.reloadCompiledDictionary((CompiledTLex)dict);
				}
			}
		}

		void clear(boolean all) throws IOException {
			// Personal changes are written out before members are dropped. With all false, only
			// the editable dictionaries remain as members.
			savePDict(true);
			close();
			if(all) {
				eDicts_.setSize(0);
			}
			members_.removeAllElements();
			if(!all) {
				for(int e = 0; e < eDicts_.size(); ++e) {
					members_.add(eDicts_.get(e));
				}
			}
		}

		EditableTLex getEditableDict(String name) {
			for(int d = 0; d < eDicts_.size(); ++d) {
				EditableTLex ed = (EditableTLex)eDicts_.get(d);
				if(name.equals(ed.getLocation())) {
					return ed;
				}
			}
			return null;
		}

		boolean manageEditableDictionary(String id, int action) {
			if(id == null) {
				return false;
			}
			int dict = eDicts_.size();
			while(--dict >= 0 && !id.equals(((EditableTLex)eDicts_.get(dict)).getLocation()));

			switch(action) {
			case SpellChecker.REMOVE: {
				if(dict < 0) {
					return false;
				}
				Object edict = eDicts_.remove(dict);
				members_.remove(edict);
				// Removing shifts later indices, so no dictionary stays selected.
				currentEdit_ = -1;
					break;
			}
			case SpellChecker.SELECT:
				if(dict < 0) {
					return false;
				}
				currentEdit_ = dict;
				break;
			case SpellChecker.ADD:
				try {
					// The id is used as a file path. The loaded dictionary gets id as its
					// location, becomes the selected one, and is accepted only if editable.
					TLex edict = SpellChecker.this.dictManager_.load(new URL("file:" + id), getMember(0));
					if(edict instanceof EditableTLex) {
						edict.setLocation(id);
						currentEdit_ = eDicts_.size();
						eDicts_.add(edict);
						addMember(edict);
						break;
					}
					return false;
				} catch (Exception e) {
					return false;
				}
			case SpellChecker.SAVE:
				// The temporary dictionary is never saved. The personal one is saved without
				// re-reading its file first.
				if(dict >= 0 && !id.equals(TEMPORARY_DICT)) {
					try {
						if(id.equals(PERSONAL_DICT)) {
							savePDict(false);
						} else {
							EditableTLex edict = (EditableTLex)eDicts_.get(dict);
							saveEditableDict(edict, edict.getLocation().toString());
						}
					} catch (IOException ex) {
						return false;
					}
					break;
				}
				return false;
			default:
				throw new IllegalArgumentException("action");
			}
			return true;
		}

		EditableWord [] getEditableWords() throws SpellException {
			if(currentEdit_ < 0) {
				throw new SpellException("no dictionary selected");
			}
			EditableTLex edict = (EditableTLex)eDicts_.get(currentEdit_);
			return edict.getEditableWords();
		}

		void changeWord(EditableWord word) throws SpellException {
			if(currentEdit_ < 0) {
				throw new SpellException("no dictionary selected");
			}
			EditableTLex edict = (EditableTLex)eDicts_.get(currentEdit_);
			// A word type of -1 means remove the word; any other type is stored with its value.
			if(word.type == -1) {
				edict.removeWord(word.word);
			} else {
				edict.addWord(word.word, (byte)word.type, word.value, true);
			}
		}

		void savePDict(boolean reload) throws IOException {
			EditableTLex ed = getEditableDict(PERSONAL_DICT);
			if(ed == null) {
				return;
			}
			String path = instantiatePDPath();
			// With reload, the file is read into the dictionary (override off) before it is
			// rewritten.
			if(reload) {
				readEditableDict(ed, path, false);
			}
			saveEditableDict(ed, path);
		}

		void saveEditableDict(EditableTLex edict, String path) throws IOException {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(path), encoding));
			try {
				edict.save(out);
			} finally {
				out.close();
			}
		}

		/**
		 * A missing or unreadable file leaves the dictionary as it is, and so does a parse error.
		 */
		void readEditableDict(EditableTLex dict, String path, boolean override) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), encoding));
				try {
					dict.load(in, override);
				} catch (SpellException e) {
				} finally {
					in.close();
				}
			} catch (IOException e) {
			}
		}

		/**
		 * Only the first "%L%" is replaced. With name "en", "dicts/%L%.pd" gives "dicts/en.pd",
		 * and "dicts/personal" gives "dicts/personal.en".
		 */
		String instantiatePDPath() {
			int p = personalPath_.indexOf(LANG_MARK);
			if(p < 0) {
				return personalPath_ + "." + name;
			} else {
				return personalPath_.substring(0, p) + name +
					personalPath_.substring(p + LANG_MARK.length());
			}
		}
	}


// Utility methods

	private static String urlChars1 = ".?:~";
	private static String urlChars2 = "/\\@_#";
	boolean looksLikeURL(obnotor.util.CharSequence text, int wordStart, int wordLength) {
		int urlc1Cnt = 0;
		int urlc2Cnt = 0;
		for(int i = 0; i < wordLength; ++i) {
			char c = text.charAt(wordStart + i);
			if(urlChars1.indexOf(c) >= 0) {
				++urlc1Cnt;
			} else if(urlChars2.indexOf(c) >= 0) {
				++urlc2Cnt;
			}
		}
		return urlc1Cnt > 1 || urlc2Cnt > 0;
	}

	private static String puncts = ".,:;!?";
	private static String sentenceFinal = ".!?";

	private boolean isPunct(char c) {
		return puncts.indexOf(c) >= 0;
	}

	/**
	 * Scans the gap [start, end) between two words. It sets boSentence_ when the last non-blank
	 * character is one of ".!?". With punctuation checking on, it rejects a mark after a literal
	 * space (" ,") and two marks in a row (".,"), except for "...". Tabs and newlines do not count
	 * as the space.
	 */
	boolean punctuationOK(int start, int end) {
		char c, prevChar = 0;
		boolean white;
		boSentence_ = false;
		for(int p = start; p < end; ++p) {
			c = inputSeq_.charAt(p);
			white = Character.isWhitespace(c);
			if(sentenceFinal.indexOf(c) >= 0) {
				boSentence_ = true;
			} else if(!white) {
				boSentence_ = false;
			}
			if(getCheckPunctuation() && !white && isPunct(c)) {
				if(prevChar == ' ') {
					// Points the cursor at the character before the mark, so getSuggestions sees a
					// two-character word such as " ," or ".,".
					wCursor_ = p - 1;
					wLength_ = 2;
					return false;
				}
				if(isPunct(prevChar)) {
					// Only "..." is allowed: at the second '.', the third is skipped. A fourth
					// character that is also a mark is then compared against '.' as prevChar, so
					// "...," is rejected.
					if(prevChar != '.' || c != '.' ||
						(p + 1 >= end || inputSeq_.charAt(p + 1) != '.')) {
						wCursor_ = p - 1;
						wLength_ = 2;
						return false;
					} else {
						++p;
					}
				}
			}
			prevChar = c;
		}
		return true;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
		// The manager shares the same logger.
		if(dictManager_ != null)
			dictManager_.logger = logger;
	}

	private void log(String msg) {
		if(logger != null)
			logger.log(msg);
	}
}
