/*
 * Builds a single-line form text field whose subtype picks a Swing text or password component, the
 * validators that check its whole content and a key filter that drops disallowed typed characters.
 * fromXML reads a field element, builds the field through the constructors and then applies
 * default, example, required and size settings through the setters, while toXML writes the same
 * settings back as child elements. setCUIPopulateDialog can wrap the text box in a panel with a
 * button whose dialog result replaces the text. The text component is shared by every method and
 * is created in initComponent before the constructor adds its listener.
 */
package utils.swing.cui.types.fields;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import utils.swing.components.MessagePasswordTextField;
import utils.swing.components.MessageTextField;
import utils.swing.components.documents.MaxLengthTextDocument;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIPopulateDialog;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RequiredValidator;
import utils.swing.cui.validators.TextFieldLengthValidator;
import utils.swing.cui.validators.TextFieldRegexContentValidator;
import utils.xml.XML14Util;

public class TextField extends AbstractField implements ActionListener{

   public final static String TEXTFIELD_TYPE = "textfield";
   
   /**
    * Subtype codes; subTypeToName maps the same numbers 0 to 7 back to the names accepted by
    * nameToSubType.
    */
   public final static int ANY_TYPE = 0;
   public final static int INTEGER_TYPE = 1;
   public final static int FLOAT_TYPE = 2;
   public final static int LETTER_TYPE = 3;
   public final static int ALPHANUMERIC_TYPE = 4;
   public final static int EMAIL_TYPE = 5;
   public final static int URL_TYPE = 6;
   public final static int PASSWORD_TYPE = 7;

   /**
    * Only assigned in initComponent, and replaced when setCUIPopulateDialog is not involved;
    * setLengthConstraints swaps its document rather than the component.
    */
   protected JTextField textField;
   /**
    * Stays null until setCUIPopulateDialog runs; getComponent returns it instead of the bare text
    * box once set.
    */
   protected JPanel combined;
   protected JButton picky;
   
   /**
    * Helper routine to fill in a JTextField instance for the indicated subtype
    *
    * @param subtype The int constant for one of the subtypes above
    *
    * @return The JTextField instance
    */
   public static JTextField getTextFieldForType(int subtype){
   
      // A freshly built field never has a populate dialog, so getComponent returns the text box
      // itself and the cast holds.
      return (JTextField)new TextField(null, null, subtype).getComponent();  
      
   }
   
   /**
    * Helper routine to fill in a JTextField instance for the indicated subtype
    *
    * @param subtype The int constant for one of the subtypes above
    *
    * @param exampleValue The example data for the textfield.
    *
    * @return The JTextField instance
    */
   public static JTextField getTextFieldForType(int subtype, String exampleValue){
   
      TextField textField = new TextField(null, null, subtype);
      
      textField.setExampleValue(exampleValue);
      
      return (JTextField)textField.getComponent(); 
  
   }
   
   private String defaultValue = null;
   
   private String exampleValue = null;
   
   /**
    * -1 marks an unset bound; toXML writes SizeConstraints only when at least one bound differs
    * from -1.
    */
   private int min = -1;
   
   private int max = -1;

   /**
    * Null until setCUIPopulateDialog is called; hasCUIPopulateDialog reports exactly this.
    */
   private CUIPopulateDialog poppy;   
   
   private boolean isRequired = false;
  
   /**
    * Must be called after construction because it places the already created textField in the
    * panel; from then on callers should take the panel from getComponent.
    */
   public void setCUIPopulateDialog(CUIPopulateDialog poppy, ImageIcon icon){
   
      this.poppy = poppy;
            
      picky = new JButton(icon);
      
      combined = new JPanel();
      
      combined.setLayout(new BorderLayout());
      
      combined.add(BorderLayout.CENTER, textField);
      
      combined.add(BorderLayout.EAST, picky);
      
      picky.addActionListener(this);
      
   }
   
   /**
    * A null result from the dialog leaves the current text untouched.
    */
   public void actionPerformed(ActionEvent e){
      
      String result = poppy.launchDialog();
      
      if(result != null){
         
         textField.setText(result);
         
         textField.repaint();          
         
      }
                 
   }
   
   protected boolean hasCUIPopulateDialog(){
      
      if(poppy != null)
         return true;
      else
         return false;
      
   }
   
   public String getTextFieldValue(){
    
      return textField.getText();
      
   }
   
   // escapes XML markup characters in element text
   private static String escapeXml(String text){
      
      // The ampersand is replaced first so the entities added for < and > are not escaped again;
      // for example "a<b&c" becomes "a&lt;b&amp;c".
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      
   }
   
   /**
    * Writes only settings that differ from their unset state, one element per line indented by
    * tabs, so a plain field adds nothing to the buffer.
    */
   public void toXML(StringBuffer buffer, int tabs){

      if(defaultValue != null){      
         buffer.append(XML14Util.getIndent(tabs)).append("<Default>" + escapeXml(defaultValue) + "</Default>\n");
      }
      
      if(exampleValue != null){
         buffer.append(XML14Util.getIndent(tabs)).append("<Example>" + escapeXml(exampleValue) + "</Example>\n");
      }
      
      if(isRequired){
         buffer.append(XML14Util.getIndent(tabs)).append("<Required>" + Boolean.toString(true) + "</Required>\n");
      }
   
      if(min != -1 || max != -1){
         // Both bounds are written even when only one is set, so max=10 with no minimum gives
         // max="10" min="-1", which fromXML reads back as no minimum.
         buffer.append(XML14Util.getIndent(tabs)).append("<SizeConstraints max=\"" + max + "\" min=\"" + min + "\" />\n");
      }      
      
   }
   
   public static CUIField fromXML(Element element, AbstractField.ChangeListener cl){
      
      String label = element.getAttribute("label");
      
      int subType = TextField.ANY_TYPE;
      
      // DOM getAttribute returns an empty string for a missing attribute, so the length check
      // keeps an absent subType at ANY_TYPE.
      if((element.getAttribute("subType") != null) && (element.getAttribute("subType").length() > 0))
         subType = TextField.nameToSubType(element.getAttribute("subType"));
      
      TextField type = new TextField(label, cl, subType);
      
      // The default is applied before the size constraints; setLengthConstraints then reapplies it
      // to the new document.
      type.setDefaultValue(XML14Util.getChildText(element, "Default", null));
      
      type.setExampleValue(XML14Util.getChildText(element, "Example", null));
      
      // Presence of any Required text marks the field required; the text itself is not parsed.
      if(XML14Util.getChildText(element, "Required", null) != null){
         type.setRequired(true);
      }
      
      //size constraints
      Element sizeConstraintsElement = XML14Util.getChildByName(element, "SizeConstraints");   

      if(sizeConstraintsElement != null){
         String minString = sizeConstraintsElement.getAttribute("min");
         String maxString = sizeConstraintsElement.getAttribute("max");
         int min = -1;
         
         // A missing or non-numeric attribute, such as an empty string, throws here and the bound
         // falls back to -1, meaning unconstrained.
         try{
            min = Integer.parseInt(minString);  
         }catch(Throwable t){
            t.printStackTrace();
            
            min = -1;
         }
         
         int max = -1;
         
         try{
            max = Integer.parseInt(maxString);         
         }catch(Throwable t){
            t.printStackTrace();
            
            max = -1;
         }
         
         // Arguments go in max, min order to match setLengthConstraints.
         type.setLengthConstraints(max, min);
      }
      
      return type;
      
   }
   
   public TextField(String label, AbstractField.ChangeListener listener){
      this(label, listener, TextField.ANY_TYPE);
   }
   
   public TextField(String label, AbstractField.ChangeListener listener, int subType){
      
      this(TextField.TEXTFIELD_TYPE, subType, label, listener);
      
   }
   
   public ResultPair getReadableFilledOutData(ResourceBundle bundle){
           
      return new ResultPair(label, textField.getText());
      
   }

   public void setStorableFilledOutData(ResultPair data){
      
      // Both branches set the stored value as the visible text, replacing whatever was typed.
      if(textField instanceof MessageTextField)
         ((MessageTextField)textField).setText(data.getValue());                  
      else
         textField.setText(data.getValue());            
   
   }
   
   public ResultPair getStorableFilledOutData(){
      
      return new ResultPair(label, textField.getText());
      
   }

   /**
    * Null and unrecognised names fall back to ANY_TYPE; both spellings of alphanumeric map to the
    * same code.
    */
   protected static int nameToSubType(String subTypeName){
      
      if(subTypeName == null)
         return TextField.ANY_TYPE;
      else if(subTypeName.equals("integer"))
         return TextField.INTEGER_TYPE;
      else if(subTypeName.equals("float"))
         return TextField.FLOAT_TYPE;
      else if(subTypeName.equals("letter"))
         return TextField.LETTER_TYPE;
      else if(subTypeName.equals("alphanumberic") || subTypeName.equals("alphanumeric"))
         return TextField.ALPHANUMERIC_TYPE;
      else if(subTypeName.equals("email"))
         return TextField.EMAIL_TYPE;
      else if(subTypeName.equals("url"))
         return TextField.URL_TYPE; 
      else if(subTypeName.equals("password"))
         return TextField.PASSWORD_TYPE;
      
      return TextField.ANY_TYPE;
      
   }

   /**
    * ANY_TYPE and unknown codes give null, and code 4 always yields the correctly spelled name.
    */
   protected String subTypeToName(){
      
      switch(subType){
         
         case 0: return null;
         case 1: return "integer";
         case 2: return "float";
         case 3: return "letter";
         case 4: return "alphanumeric";
         case 5: return "email";
         case 6: return "url";
         case 7: return "password";
      }
      
      return null;
      
   }
   
   /**
    * textField is assigned only in initComponent, so this listener call needs that method to have
    * run during super(...), otherwise it throws a NullPointerException.
    */
   protected TextField(String id, int subType, String label, AbstractField.ChangeListener listener){
      
      super(id, subType, label, listener);      
     
      textField.addKeyListener(proxyChangeListener);
      
   }

   /**
    * For the filtered subtypes the key listener only blocks typed characters, while the regex
    * validator checks the full content, which also covers text set or pasted without a keystroke.
    */
   protected void initValidatorsForSubType(){
   
      switch(subType){
            
         case ANY_TYPE: return;
            
         case INTEGER_TYPE:  
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.NUMBER_INTEGER_REGEX));
            textField.addKeyListener(DigitRestrictedKeyListener.INSTANCE);
            return;
            
         case FLOAT_TYPE:
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.NUMBER_FLOAT_REGEX));
            textField.addKeyListener(NumberRestrictedKeyListener.INSTANCE);
            return;
                  
         case LETTER_TYPE: 
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.LETTERS_REGEX));
            textField.addKeyListener(LetterRestrictedKeyListener.INSTANCE);
            return;
            
         case ALPHANUMERIC_TYPE: 
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.ALPHANUMERIC_REGEX));
            textField.addKeyListener(AlphaNumericRestrictedKeyListener.INSTANCE);
            return;
            
         // Email and URL have no key filter because their valid characters depend on position, so
         // only the content validator applies.
         case EMAIL_TYPE: 
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.EMAIL_REGEX));
            return;
            
         case URL_TYPE: 
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.URL_REGEX));
            return;         
            
         //no validators for passwords
         case PASSWORD_TYPE:  
            return;           
      
      }
                 
   }
      
   /**
    * Password subtype gets a masked component; every other subtype gets the message-capable text
    * field.
    */
   protected void initComponent(){
   
      if(subType == PASSWORD_TYPE)
         textField = new MessagePasswordTextField(null, null);
      else
         textField = new MessageTextField(null, null);  
      
   }  
   
   public JComponent getComponent(){
     
      if(combined != null)
         return combined;
         
      return textField; 
      
   }  

   public void setExampleValue(String exampleValue){
     
      this.exampleValue = exampleValue;
   
      // The example text goes to whichever message component is in use; with neither it is only
      // stored.
      if(textField instanceof MessageTextField)
         ((MessageTextField)textField).setMessageText(exampleValue);
      else if(textField instanceof MessagePasswordTextField)
         ((MessagePasswordTextField)textField).setMessageText(exampleValue);
      
   }  
   
   /**
    * A null default clears the field, and a non-null one replaces its current text.
    */
   public void setDefaultValue(String defaultValue){
   
      this.defaultValue = defaultValue;
      
      if(textField instanceof MessageTextField){
         if(defaultValue != null)
            ((MessageTextField)textField).setText(defaultValue);
         else
            ((MessageTextField)textField).clear();
      }else if(textField instanceof MessagePasswordTextField){
         if(defaultValue != null)
            ((MessagePasswordTextField)textField).setText(defaultValue);
         else
            ((MessagePasswordTextField)textField).clear();
      }else{
         if(defaultValue != null)
            textField.setText(defaultValue);
         else
            textField.setText("");
      }
      
   }

   // passing -1 takes off that constraint.

   public void setLengthConstraints(int maxCharacters, int minCharacters){

      // Each call adds a further length validator rather than replacing an earlier one.
      max = maxCharacters;
      min = minCharacters;
      
      super.addValidator(new TextFieldLengthValidator(maxCharacters, minCharacters));

      if(maxCharacters != -1){
         // The new document starts empty and discards the current text, so a stored default is
         // written back into it.
         textField.setDocument(new MaxLengthTextDocument(maxCharacters));
         if(defaultValue != null)
            setDefaultValue(defaultValue);
      }
         
   }

   /**
    * Adds both a whole-content validator and a keystroke filter built from the same character set.
    */
   public void restrictInputCharactersTo(char[] restrictedSet){
      
      addValidator(new TextFieldRegexContentValidator(restrictedSet));
            
      textField.addKeyListener(new CharacterRestrictedKeyListener(restrictedSet));
   }
   
   abstract static class RestrictedKeyListener extends KeyAdapter{
   
      public abstract boolean allow(char c);
      
      /**
       * Consuming the key-typed event stops the component from inserting the character.
       */
      public void keyTyped(KeyEvent event){
      
         char typedChar = event.getKeyChar();
            
         if(!allow(typedChar))
            event.consume();
         
      }     
      
   }
   
   static class AlphaNumericRestrictedKeyListener extends RestrictedKeyListener{
      
      static AlphaNumericRestrictedKeyListener INSTANCE = new AlphaNumericRestrictedKeyListener();
      
      public boolean allow(char c){
      
         // Character.isLetter and isDigit accept non-ASCII letters and digits too, so 'é' or '٣'
         // passes.
         if(!Character.isDigit(c) && !Character.isLetter(c))
            return false;
            
         return true;
         
      }
      
   }

   static class DigitRestrictedKeyListener extends RestrictedKeyListener{
   
      static DigitRestrictedKeyListener INSTANCE = new DigitRestrictedKeyListener();
   
      public boolean allow(char c){
         
         return Character.isDigit(c);
         
      }
      
   }
   
   /**
    * Extends the set-based filter with the locale's decimal separator, grouping separator and
    * minus sign, and accepts any digit on top.
    */
   static class NumberRestrictedKeyListener extends CharacterRestrictedKeyListener{
      
      /**
       * Created once when the class loads, so it keeps the symbols of the default locale at that
       * moment; in a US locale the extra characters are '.', ',' and '-'.
       */
      static NumberRestrictedKeyListener INSTANCE = new NumberRestrictedKeyListener();
      
      public NumberRestrictedKeyListener(){
         super(getAllNumberFormatChars());
      }  
      
      private static String getAllNumberFormatChars(){
         DecimalFormatSymbols FORMAT_SYMBOLS = new DecimalFormatSymbols(Locale.getDefault());
         
         StringBuffer buffer = new StringBuffer();
         
         buffer.append(FORMAT_SYMBOLS.getDecimalSeparator());
         buffer.append(FORMAT_SYMBOLS.getGroupingSeparator());
         buffer.append(FORMAT_SYMBOLS.getMinusSign());
         
         return buffer.toString();
      }
      
      public boolean allow(char c){
         // Characters in the symbol set pass first; anything else is allowed only if it is a
         // digit.
         if(super.allow(c))
            return true;
         return Character.isDigit(c);
      }
      
   }
   
   static class LetterRestrictedKeyListener extends RestrictedKeyListener{  
     
      static LetterRestrictedKeyListener INSTANCE = new LetterRestrictedKeyListener();
      
      public boolean allow(char c){
       
         return Character.isLetter(c);
         
      }      
      
   }

   static class CharacterRestrictedKeyListener extends RestrictedKeyListener{
      
      private String validCharString;
      
      public CharacterRestrictedKeyListener(char[] restrictedSet){
      
         validCharString = new String(restrictedSet);
         
      }
      
      public CharacterRestrictedKeyListener(String restrictedSet){
      
         validCharString = restrictedSet;
         
      }
      
      /**
       * Membership test on the stored string; a char not found gives -1 and is rejected.
       */
      public boolean allow(char c){
      
         if(validCharString.indexOf(c) != -1)
            return true;
         else
            return false;
            
      }           
      
   }
      
    
   /**
    * Passing false clears the flag but leaves any RequiredValidator already added in place.
    */
   public void setRequired(boolean isRequired){
        
      this.isRequired = isRequired;
      
      if(isRequired)
         addValidator(new RequiredValidator(isRequired));
         
   }
   
   public String getDefaultValue(){
      return defaultValue;
   }
   
   public String getExampleValue(){
      return exampleValue;
   }
   
   public boolean isRequired(){
      
      return isRequired;
      
   }
   
   /**
    * -1 means no minimum was set.
    */
   public int getMin(){
      return min;
   }
   
   public int getMax(){
      return max;
   }
   
   /**
    * Resets the text only; the stored default and example values are kept.
    */
   public void clearContents(){

      if(textField instanceof MessageTextField){
         ((MessageTextField)textField).clear();
      }else{
         textField.setText("");
      }
      
   }
   
}
