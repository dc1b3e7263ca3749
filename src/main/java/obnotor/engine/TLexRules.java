package obnotor.engine;

import obnotor.util.DataReader;

/** The table of rules used by SpellChecker to define character
 * encoding, word characters, character closeness, and character
 * spelling mistake rules.
 */
public class TLexRules implements CharChecker {
  public static final byte CAP_ANY = 0;
  public static final byte CAP_PROPERNAME = 1;
  public static final byte CAP_UP = 2;
  public static final byte CAP_MIXED = 3;

  public TLexRules() {
    // Character 0 takes code 0 and the space takes code 1, so a fresh table holds two codes before
    // any word character is defined.
    findChar(0, true);
      // Default definition for whitespace.
    CProps sp = findChar(' ', true);
    // A space may neither start nor end a word, and isWordChar rejects it.
    sp.flags = NON_FINAL | NON_INITIAL | SPACE;
    // The anchors sit in slots 255 and 254 with codes -1 and -2, the same bytes as MATCH_START and
    // MATCH_END, so decoding a rule gives back '^' and '$'. They are never put in the hash.
    charTable_[255] = new CProps('^', (byte)-1);
    charTable_[254] = new CProps('$', (byte)-2);
  }
  
  /** Share the character tables of the other table in this table.
      If no table is given, the default word characters are defined instead.
   */
  public void shareRules(TLexRules table) {
    if (table != null) {
      // Both arrays are shared by reference, so characters defined later through either table
      // appear in both; charCount_ is copied so new codes follow the shared ones.
      charCount_ = table.charCount_;
      charHash_  = table.charHash_;
      charTable_ = table.charTable_;
    } else {
      try {
        // From a fresh table this makes 2 + 26 + 26 + 64 + 3 = 121 codes, under the limit of 250;
        // a SpellException would leave the characters defined so far.
        for (char c = 'A'; c <= 'Z'; c++)
          defineWordChar(c);
        for (char c = 'a'; c <= 'z'; c++)
          defineWordChar(c);
        for (char c = '\u00c0'; c <= '\u00ff'; c++)
          defineWordChar(c);
        defineWordChar('-');
        defineWordChar('.');
        defineWordChar('\'');
      } catch (SpellException se) {
      }
    }
  }

  public int getSize() {
    return charCount_;
  }
  
  public byte encode(char c) {
    CProps props = findChar(c, false);
    return (props == null) ? (byte)-1 : props.code;
  }
  
  /** Encode the array of characters into the host encoding assuming that
      all characters were pre-registered.
      Return null if some of the characters cannot be encoded.
      Recognize anchor characters and code them into the anchor byte codes.
      @param s The string to encode.
      @param asRule whether this should be considered a rule (can encode MATCH_* chars)
   */
  public byte[] encode(String s, boolean asRule) {
    byte[] res = new byte[s.length()];
    // Works from the last character back and returns null at the first unknown one. An empty
    // string gives an empty array.
    for(int c = res.length; --c >= 0;) {
      char ch = s.charAt(c);
      if (asRule && ch == '$') {
        res[c] = MRule.MATCH_END;
      } else if (asRule && ch == '^') {
        res[c] = MRule.MATCH_START;
      } else {
        res[c] = encode(ch);
        if (res[c] == (byte)-1) {
          return null;
        }
      }
    }
    return res;
  }
  
  public char decode(byte b) {
    // The byte must be an assigned code or an anchor byte; other charTable_ slots hold null.
    return getChar(b).xvalue;
  }
  
  /** Return the string in the host encoding defined by the specified
      range of characters.
    */
  public String decode(byte[] b, int start, int length) {
    char[] dec = new char[length];
    for(int i = 0; i < length; i++)
      dec[i] = getChar(b[start + i]).xvalue;
    return new String(dec);
  }

  public CProps defineWordChar(char c) throws SpellException {
    // The cap keeps ordinary codes below 254 and 255, the anchor slots. It is checked even when
    // the character already exists.
    if (charCount_ >= 250)
      throw new SpellException("too many characters defined", charCount_);
    return findChar(c, true);        
  }
  
    /** Registers the character 'c' as an alias that is encoded like the
	character with the code 'code'.
    */
  public void defineRecoding(char c, int code) throws SpellException {
    // The entry of the code is taken as it stands; c then gets that entry's code.
    CProps pa = getChar((byte) code);
    addAlias(pa, c);
  }
  
  
  /** Return true if the character is defined and is not a space.
      <code>isWordStart()</code> and <code>isWordEnd()</code> additionally
      check whether the character may start or end a word.
   */
  public boolean isWordChar(char c) {
    CProps props = findChar(c, false);
    return (props != null) && (props.flags & SPACE) == 0;
  }

  public boolean isWordStart(char c) {
    CProps props = findChar(c, false);
    return (props != null) && (props.flags & (SPACE | NON_INITIAL)) == 0;
  }

  public boolean isWordEnd(char c) {
    CProps props = findChar(c, false);
    return (props != null) && (props.flags & (SPACE | NON_FINAL)) == 0;
  }

  /** Allow a specific character to start a word.
    */
  public void setInitial(byte code) {
    getChar(code).flags &= ~NON_INITIAL;
  }

  /** Allow a specific character to end a word.
    */
  public void setFinal(byte code) {
    getChar(code).flags &= ~NON_FINAL;
  }

  /**
   * Examples: "NATO" is CAP_UP, "Ab-Cd" is CAP_PROPERNAME because each capital starts the word or
   * follows the hyphen, and "aBc" is CAP_MIXED. With no letters, upCnt and letterCount are both 0,
   * giving CAP_UP.
   */
  public static byte capType(obnotor.util.CharSequence word, int start, int length) {
    int upCnt = 0;
    int letterCount = length;
    int capitalCnt = 0;
    boolean afterNonLetter = true;
    for(int i = 0; i < length; i++) {
      char c = word.charAt(start + i);
      
      if (Character.isUpperCase(c)) {
        upCnt++;
        if (afterNonLetter) {
          capitalCnt++;
        }
      }
      
            // Does the current character start a word or an acronym part?
      afterNonLetter = ! Character.isLetter(c);
      if (afterNonLetter)
        letterCount--;
    }
    
    if (upCnt == letterCount)
      return CAP_UP;
    else if (upCnt == 0)
      return CAP_ANY;
    else if (upCnt == capitalCnt)
      return CAP_PROPERNAME;
    else
      return CAP_MIXED; 
  }
  
  /** Add a new character as a near neighbour of the character with the
      given code, with a specified cost. Such information may be used to
      determine the probability of mistyping a given letter.
    */
  public void addCloseCharacter(byte code, byte neighbor, byte cost) {
    CProps props = getChar(code);
    int cfsize = (props.closeFriends == null) ? 0 : props.closeFriends.length;
    // Adds one pair per call without looking for an existing entry for the neighbor.
    byte[] ncf = new byte[cfsize + 2];
    if (cfsize > 0)
      System.arraycopy(props.closeFriends, 0, ncf, 0, cfsize);
    props.closeFriends = ncf;
    props.closeFriends[cfsize] = neighbor;
    props.closeFriends[cfsize + 1] = cost;
  }
  
  public int charCloseness(byte code1, byte code2, int defaultDist) {
    CProps props = getChar(code1);
    if (props == null)
      return defaultDist;
    byte[] friends = props.closeFriends;
    if (friends != null) {
      // Scanning from the last pair lets a repeated neighbor take its latest cost.
      for(int i = friends.length - 2; i >= 0; i -= 2)
        if (friends[i] == code2)
          return friends[i + 1];
    }
    return defaultDist;
  }
  
  public void load(DataReader reader) throws SpellException {
    for(int i = 0; i < 256; i++) {
      char c = (char)reader.getInt(2);
      // A zero character after entry 0 marks an empty entry with no further fields.
      if (c == 0 && i > 0)
        continue;
      byte code = reader.getByte();
      CProps props;
      if (code == -1 || code == -2) {
        charTable_[code & 0xff] = props = new CProps(c, code);
      } else {
        // The stored code is not used; the character gets the next free code or its existing one,
        // so codes match the saved ones only if entries come in code order.
        props = defineWordChar(c);
      }
      props.flags = reader.getByte();
      int nfr = reader.getInt(4);
      if (nfr > 0) {
        props.closeFriends = reader.getBytes(nfr);
      }
      int nconf = reader.getInt(2);
      MRule lastc = null;
      for(int cf = 0; cf < nconf; cf++) {
        int L = reader.getInt(4);
        MRule nc = new MRule(null);
        nc.data = reader.getBytes(L);
        if (lastc == null)
          props.mistRules = nc;
        else
          lastc.next = nc;
        lastc = nc;
      }
    }
  }
  
  /**
   * Buckets are keyed by the low 8 bits of the character and chained through CProps.next.
   */
  protected CProps[] charHash_ = new CProps[256];
  protected CProps[] charTable_ = new CProps[256];
  protected int charCount_ = 0;
  
  static final byte NON_INITIAL = 1;
  static final byte NON_FINAL = 2;
  static final byte SPACE = 4;
  
  
  protected CProps getChar(byte code) {
    return charTable_[code & 0xff];
  }
  
  protected CProps findChar(int c, boolean insert) {
    int hKey = (c & 0xff);
    CProps p = charHash_[hKey];
    while (p != null) {
      // An alias resolves to its target, so both share one code and one set of properties.
      if (p.xvalue == c)
        return (p.alias != null) ? p.alias : p;
      p = p.next;
    }
    if (insert) {
      p = new CProps((char) c, (byte)charCount_++);
      p.next = charHash_[hKey];
      charHash_[hKey] = p;
      charTable_[p.code & 0xff] = p;
    }
    return p;
  }
  
  protected void addAlias(CProps props, int c) {
    int hKey = (c & 0xff);
    // The alias takes no charTable_ slot and leaves charCount_ alone. At the front of its bucket,
    // it is found before an older entry for the same character.
    CProps p = new CProps((char) c, props.code);
    p.alias = props;
    p.next = charHash_[hKey];
    charHash_[hKey] = p;
  }

  /** Internal record keeping the properties of a character, here
      mostly its encoding value.
    */
  protected static class CProps {
    public char xvalue;
    public byte code;
      
    CProps(char v, byte code) {
      this.xvalue = v;
      this.code = code;
    }
    public byte flags = 0;
    /** Close friends are characters that are likely to be typed instead of
	this one. They are stored as pairs of character code and cost.
      */
    public byte[] closeFriends;
      /** Spelling mistake rules for this character.
       */
      public MRule mistRules;
      
    /** Next character in a conversion hash table (used when defining
     *  the character list).
     **/
    public CProps next;
      /** Alias is just like a typical character, except it does not increment the 
       * character index; it is encoded like the character it refers to.
       */
    public CProps alias;
  }

  /**
   * Layout of data: byte 0 is the item count, byte 1 the length of the left part that follows;
   * each later item is a cost byte, a length byte and its codes. Byte 0 is thus also the first
   * item's cost slot.
   */
  protected static class MRule {
    byte[] data;
    public MRule next;


    public MRule(MRule next) {
      this.next = next;
    }
      
    public MRule(byte[] leftPart, MRule next) {
      this.next = next;
      data = new byte[leftPart.length + 2];
      data[0] = FIRST_ITEM;
      data[1] = (byte)leftPart.length;
      System.arraycopy(leftPart, 0, data, 2, leftPart.length);
    }

    final int itemCount() {
      return data[0];
    }

    static final int FIRST_ITEM = 0;
      
    final int matchedChars() {
      // Counts left-part codes that consume word bytes; [MATCH_START, a, b] gives 2.
      int shifted = 0;
      int p = itemSize(FIRST_ITEM);
      while (--p >= 0) {
        if (data[2 + p] != MATCH_START && data[2 + p] != MATCH_END)
          shifted++;
      }
      return shifted;
    }

    final int itemCost(int itemIndex) {
      return data[itemIndex];
    }

    final int itemSize(int itemIndex) {
      return data[itemIndex + 1];
    }
      
    final int itemNext(int itemIndex) {
      return itemIndex + 2 + data[itemIndex + 1];
    }
              
    final byte itemCode(int itemIndex, int rank) {
      return data[itemIndex + 2 + rank];
    }

    final boolean itemEquals(int itemIndex, byte[] that) {
      if (itemSize(itemIndex) != that.length)
        return false;
      for(int n = that.length; --n >= 0;)
        if (itemCode(itemIndex, n) != that[n])
          return false;
      return true;
    }
      
    static final byte MATCH_START = (byte)0xff;
      static final byte MATCH_END =   (byte)0xFE;

      void addItem(byte[] item, int cost) {
        int cur = itemNext(FIRST_ITEM);
        int cnt = itemCount();
        while (cnt-- > 0) {
          if (itemEquals(cur, item))
            return;
          cur = itemNext(cur);
        }
        // Count, cost and length are each one signed byte, so each must stay below 128.
        byte[] ndata = new byte[data.length + item.length + 2];
            
        int pw = 0;
        for(int i = 0; i < data.length; i++)
          ndata[pw++] = data[i];
        ndata[FIRST_ITEM]++;
        ndata[pw++] = (byte)cost;
        ndata[pw++] = (byte)item.length;
        for(int ni = 0; ni < item.length; ni++)
          ndata[pw++] = item[ni];
        data = ndata;
      }

      /**
       * MATCH_START requires pos to be 0, and MATCH_END requires wpos to have reached wlen;
       * neither consumes a word byte. Example: [a, MATCH_END] matches "ba" at pos 1 with wlen 2.
       */
      boolean matches(byte[] word, int pos, int wlen) {
        int wpos = pos;
        int end = 2 + data[1];
        for (int p = 2; p < end; p++) {
          if (data[p] == MATCH_START) {
            if (pos > 0)
              return false;
          } else if (data[p] == MATCH_END) {
            if (wpos < wlen)
              return false;
          } else if (wpos >= wlen || data[p] != word[wpos]) {
            return false;
          } else {
            wpos++;
          }
        }
        return true;
      }

  }  
}
