/*
 * PaymentForm holds its value as a SegmentList of TextSegments, each either a literal separator
 * (type 1) or an input part. The mode set by a factory decides the segment layout, the commands
 * and which input screen opens. createFromPattern picks a date form, a regexp form or a
 * parsed-pattern form; for the last, buildFields drives parseNextToken over the pattern through
 * the shared cursor field. Event 3 in onCommand opens an LCDUI TextField, TextBox or DateField
 * screen, and commandAction writes the OK result back through fillFields, fillFieldsTrimmed,
 * setAmount or applyDate, then returns to the previous screen and fires event 0.
 */
package app.faq;

import app.payment.AppSettings;
import app.payment.UserAccount;
import app.payment.model.Amount;
import app.text.regex.RegexMatcher;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Input form whose value is split into segments built from a limited
 * regular expression pattern.
 */
public final class PaymentForm extends FormBase {
    /**
     * 	Generic input field.
     */
    static final byte MODE_TEXT = (byte) 0;

    /**
     * 	Monetary amount input field with a currency sign.
     */
    static final byte MODE_MONEY = (byte) 1;

    /**
     * 	Day/month/year field. Consists of 5 <code>TextSegment</code> objects.
     */
    static final byte MODE_DATE = (byte) 2;

    /**
     *	Phone number input
     */
    static final byte MODE_PHONE = (byte) 3;
    
    /**
     * 	Free-form input validated against the <code>pattern</code> property.
     */
    static final byte MODE_REGEXP = (byte) 4;

    /**
     * 	Command that opens the phone number input.
     */
    private static Command enterNumberCommand = new Command(
            "Ввести номер", Command.ITEM, 50);

    /**
     * Offered only in MODE_DATE. When it is the current command, onCommand opens a DateField
     * screen, and updateCommands selects it as the date form's default.
     */
    private static Command pickDateCommand = new Command(
            "Выбрать дату", Command.ITEM, 50);

    /**
     *	Active mode of the form
     *
     * @see #MODE_TEXT
     * @see #MODE_MONEY
     * @see #MODE_DATE
     * @see #MODE_PHONE
     * @see #MODE_REGEXP
     */
    private byte mode = MODE_TEXT;

    /**
     * 	Pattern the segments are built from.
     */
    private String pattern;

    /**
     * 	<code>pattern</code> length. Default - -1.
     */
    private int patternLength;

    /**
     * 	Maximum length of the <code>value</code> property value, i.e.
     * a sum of a <code>segments</code> text lengths.
     */
    private int maxLength;

    /**
     * 	Calendar used for date conversions.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * 	Cursor position of the reader, when parsing <code>pattern</code> field.
     */
    private int cursor = -1;

    /**
     * 	Current currency code (of the last set amount).
     * Default - 643.
     */
    private int currencyCode = 643;

    /**
     * Protected constructor. For internal use only.
     */
    protected PaymentForm() {
        // The -1 values leave the form without a pattern, so nextChar would report the end at
        // once. Factories using this constructor build their segment lists by hand, since
        // buildFields is not run here.
        maxLength = -1;
        patternLength = -1;
        active = true;
    }

    /**
     * Creates the form from limited regexp and fills with the <code>value</code>.
     *
     * @param pattern a limited regexp pattern.
     * @param len maximum <code>value</code> length.
     * @param value initial value.
     */
    public static PaymentForm createFromPattern(String pattern, int len, String value) {
        // A backslash followed by a parenthesis is deleted together with that parenthesis, in two
        // passes, so \(\d{3}\) turns into \d{3}. Unescaped parentheses stay and later become
        // literal segments.
        if (pattern.indexOf("\\(") != -1)
            for (int i = 0; i < pattern.length(); i++) {
                if (pattern.charAt(i) == '\\' &&
                        pattern.charAt(i + 1) == '(')
                    pattern = pattern.substring(0, i) +
                            pattern.substring(i + 2);
            }

        if (pattern.indexOf("\\)") != -1)
            for (int i = 0; i < pattern.length(); i++) {
                if (pattern.charAt(i) == '\\' &&
                        pattern.charAt(i + 1) == ')')
                    pattern = pattern.substring(0, i) +
                            pattern.substring(i + 2);
            }
        
    	// Only this exact pattern becomes a date form. The check must come before the dot test
    	// below, because its dots would otherwise send it to the regexp branch.
    	PaymentForm format;
    	if("\\d{2}.\\d{2}.\\d{4}".equals(pattern)) {
    		format = createDateForm(null);
            format.fillFieldsTrimmed(value);
    	} else {
    		// When AppSettings.isEmpty reports the pattern as empty, it becomes .*, which contains
    		// a dot and therefore takes the regexp branch.
    		if(AppSettings.isEmpty(pattern)) {
    			pattern = ".*";
    		}

        	// A dot, bracket, caret or dollar sign makes the pattern a full regular expression.
        	// Such a pattern is not split into segments; it is kept whole and checked against the
        	// input in isValid.
        	boolean regexp = false;
        	if(pattern.indexOf('.')!=-1 || pattern.indexOf('[')!=-1 ||
        			pattern.indexOf('^')!=-1 || pattern.indexOf('$') != -1) {
        		regexp = true;
        	}

        	if(regexp) {
	            // The len argument is not used in this branch; input is capped at 255 characters
	            // in one open segment.
	            format = new PaymentForm();
	            format.mode = MODE_REGEXP;
	            format.pattern = pattern;
	            format.maxLength = 255;
	            format.keepFocus = true;
	            format.active = true;
	            format.setupCommands();

	            // A one-segment form is special-cased elsewhere: fillFields puts the whole text
	            // into it, and getMaxLength derives the input constraints from its character
	            // class.
	            Segment ms = new TextSegment((byte) 3, 255);

	            format.segments = new SegmentList(format, new TextSegment[]{(TextSegment) ms});
	            ((SegmentList) format.segments).update();
	            format.fillFields(value);
        	} else {
    	    	// Patterns without regexp characters are split into literal and input segments by
    	    	// the constructor, and setText then distributes the value over them.
    	    	format =new PaymentForm(pattern,len);
    	    	format.setText(value);
        	}
        }
    	
        return format;
    }

    /**
     * The pattern must not be null, since its length is read at once. maxLength and patternLength
     * have to be set before buildFields, which reads both through parseNextToken and nextChar.
     */
    public PaymentForm(String pattern, int len) {
        defaultStyle = FormBase.DEFAULT_STYLE;
        active = true;

        this.pattern = pattern;
        this.patternLength = pattern.length();
        this.maxLength = len;

        buildFields();
        setupCommands();
    }

    /**
     * 	Internal method for parsing <code>pattern</code> property.
     *
     * @see #pattern
     */
    protected final void buildFields() {
        // nextChar pre-increments the cursor, so -1 makes the first token start at index 0.
        // Without the reset, a second call would resume at the end of the pattern.
        cursor = -1;

        Vector items = new Vector(10);

        int len = 0;
        Segment o;
        // Tokens are read until parseNextToken returns null at the end of the pattern; len totals
        // their lengths so the sum can be compared with maxLength.
        while ((o = parseNextToken()) != null) {
            len += o.getLength();
            items.addElement(o);
        }

        // Shrink the open-ended segments so that the total fits into maxLength
        if (len > maxLength) {
            TextSegment ms;
            for (int lI = items.size() - 1; lI >= 0; lI--) {
                ms = (TextSegment) items.elementAt(lI);
                if (ms.type == 3) {
                    // Each type 3 segment, from last to first, is resized to what maxLength leaves
                    // after the other segments. With maxLength 255 and segment lengths 1 and 255,
                    // the type 3 segment becomes 255 - (256 - 255) = 254.
                    ms.setLength(maxLength - (len - ms.getLength()));

                    System.out.println("ms: " + ms.getLength());
                }
            }
        }

        // The segments keep the token order of the pattern, which fillFields and fillFieldsTrimmed
        // rely on when they slice input by offset.
        TextSegment[] buf = new TextSegment[items.size()];
        items.copyInto(buf);
        segments = new SegmentList(this, buf);
    }

    /**
     * Menu commands for the form. Mode-dependent.
     */
    protected final void setupCommands() {
        // Clearing first lets factories call this again after changing mode. createPhoneForm does
        // so; without the clear, the INPUT_COMMAND added by the constructor in MODE_TEXT would
        // remain next to enterNumberCommand.
        clearCommands();
        if (mode == MODE_MONEY) {
            addCommand(AMOUNT_COMMAND);
        } else if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(pattern)) {
            // The exact phone pattern is tested before the modes, so a text-mode form built from
            // it gets the number command and a FetchListener instead of INPUT_COMMAND.
            addCommand(enterNumberCommand);
            setCommandListener(new FetchListener(this));
        } else if (mode == MODE_PHONE) {
            addCommand(enterNumberCommand);
            setCommandListener(new OperatorListener(this));            
        } else if (mode == MODE_DATE) {
            addCommand(pickDateCommand);
        } else if(mode == MODE_REGEXP) {
        	// Regexp and text forms share INPUT_COMMAND; onCommand tells them apart by mode and
        	// opens a Form or a TextBox respectively.
        	addCommand(INPUT_COMMAND);
        } else {
            addCommand(INPUT_COMMAND);
        }
        setCommandListener(this);
    }

    /**
     * Fill the fields of the form
     *
     * @param str
     */
    public final void setText(String str) {
        // A form without a pattern, such as one built by the protected constructor, ignores str;
        // only its pattern is set to \w.
        if (pattern==null) {
        	pattern = "\\w";
        	return;
        }
    	// The phone pattern uses fillFields, which fills only input segments, so the ten digits go
    	// in without separators. Other patterns try fillFieldsTrimmed, which expects the
    	// separators in the text as well, and fall back to fillFields if it throws.
    	if (pattern.equals("(\\d{3})\\d{3}-\\d{2}-\\d{2}")) {
            fillFields(str);
        } else
            try {
                fillFieldsTrimmed(str);
            } catch (Exception e) {
                fillFields(str);
            }
    }

    /**
     * 	Text shown for the form: the digits for a phone number pattern,
     * the value otherwise.
     */
    public final String getDisplayText() {
        // For the phone pattern only the input digits are returned, without the parenthesis and
        // dash segments.
        if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(pattern)) {
            return getDigits();
        }

        return getValue();
    }

    /**
     * 	Handles an event of the form; opens the mode-dependent input screen
     * on command events.
     *
     * @param source event source
     * @param event event code
     */
    public final void onCommand(Widget source, short event) {
        // Event 3 is the command event. Each command branch below checks the event, the mode and
        // the current command, opens its input screen and returns. Anything no branch takes falls
        // through to FormBase.onCommand.
        if (event == 3 &&
                ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(pattern) || mode == MODE_PHONE)
                && source == this &&
                source.getCommand() == enterNumberCommand) {
            // In phone mode the field allows 255 characters with constraints from getMaxLength.
            // Otherwise it allows 12 characters with constraint TextField.PHONENUMBER.
            TextField textField = new TextField("Номер телефона:", getDigits().trim(),
            		mode == MODE_PHONE?255:12, mode == MODE_PHONE?getMaxLength():TextField.PHONENUMBER);

            Form f = new Form("Pay Pocket");
            f.append(textField);
            f.addCommand(CANCEL_COMMAND);
            f.addCommand(OK_COMMAND);
            // The input screen reports its OK and Cancel commands to this form, so commandAction
            // applies the entered text.
            f.setCommandListener(this);

            Display.getInstance().setCurrent(f);
            Display.getInstance().setCurrentItem(textField);

            return;
        } else if (event == 3 && mode == MODE_MONEY
        		&& source == this &&
                source.getCommand() == AMOUNT_COMMAND) {
            // The current amount is written back as text, with the fraction padded to two digits
            // and left out when zero: whole 12 and fraction 5 give 12.05, and whole 12 with
            // fraction 0 gives 12.
            StringBuffer sb = new StringBuffer();
            sb.append(getWholePart());
            int frac = getFractionPart();
            if (frac != 0) {
                sb.append('.').append((frac < 10) ? "0" + frac :
                        Integer.toString(frac));
            }

            // maxLength is 11 for forms from createAmountForm; DECIMAL lets the field take a
            // decimal point.
            TextField textField = new TextField("Сумма:", sb.toString().trim(),
                    maxLength, TextField.DECIMAL);

            Form f = new Form("Pay Pocket");
            f.append(textField);
            f.addCommand(CANCEL_COMMAND);
            f.addCommand(OK_COMMAND);
            f.setCommandListener(this);

            Display.getInstance().setCurrent(f);
            Display.getInstance().setCurrentItem(textField);

            return;
        } else if (event == 3 && mode == MODE_TEXT &&
                source == this &&
                getCommand() == INPUT_COMMAND) {

            // Text mode uses a full-screen TextBox. getMaxLength returns input constraints, not a
            // length: it is 0, which equals TextField.ANY, unless the form has a single segment.
            String str = getDigits().trim();
            int constraints = getMaxLength();
            Displayable f = new TextBox("", str, maxLength
                                     , constraints);
              
            f.addCommand(CANCEL_COMMAND);
            f.addCommand(OK_COMMAND);
            f.setCommandListener(this);

            Display.getInstance().setCurrent(f);
            
            return;
        } else if (event == 3 && mode == MODE_REGEXP &&
                source == this &&
                source.getCommand() != null && 
                getCommand() == INPUT_COMMAND) {

            // Regexp mode accepts any characters up to maxLength, which createFromPattern sets to
            // 255. The pattern itself is only checked later, by isValid.
            String str = getDigits().trim();
            Form f = new Form("Pay Pocket");
            
            TextField textField = new TextField("", str, maxLength, TextField.ANY );
            f.append(textField);

            f.addCommand(CANCEL_COMMAND);
            f.addCommand(OK_COMMAND);
            f.setCommandListener(this);

            Display.getInstance().setCurrent(f);
            Display.getInstance().setCurrentItem(textField);

            return;
        } else if (event == 0 && MODE_MONEY == mode) {
            // In money mode, event 0 normalises the whole part while position is 0. Empty text
            // becomes 0 and one leading zero is dropped, so 05 becomes 5 and 005 becomes 05, while
            // a lone 0 stays.
            SegmentList f = (SegmentList) segments;
            TextSegment s;
            String txt = (s = (TextSegment) f.items[0]).getText();
            if (f.position == 0) {
                if (txt.length() == 0) {
                    s.setText("0");
                } else if (txt.charAt(0) == '0' && txt.length() != 1) {
                    s.setText(txt.substring(1));
                }
            }

            return;
        } else if (event == 4 ||
		     event == 0) {

	    // Refresh unless the first input segment holds a lone zero of an amount
	    SegmentList f = (SegmentList) segments;
	    // Event 0 in money mode is consumed by the branch above, so the money check in this loop
	    // only matters for event 4.
	    TextSegment[] buf = f.items;
	    for (int i = 0, blen = buf.length; i < blen; i++) {
		TextSegment ms = buf[i];
		// Literal segments are skipped, and the break below ends the loop after the first input
		// segment, so only that segment decides. A form made only of literal segments is not
		// refreshed.
		if (ms.type == 1) {
		    continue;
		}

		String txt = ms.getText().trim();
		if(txt.length() == 1 &&
		   txt.charAt(0) == 48 &&
		   MODE_MONEY == mode) {
		} else {
		    refresh();
		}

		break;
	    }
            return;
        } else if (event == 3 && MODE_DATE == mode &&
                getCommand() == pickDateCommand) {
            Form f = new Form("");

            DateField de = new DateField(
                    "Укажите дату:", DateField.DATE);

            // The picker starts at the form's date. If the segments don't parse as numbers,
            // getDate throws and the current date is used instead.
            Date d;
            try {
                d = getDate();
            } catch (Exception e) {
                d = new Date();
            }

            de.setDate(d);

            f.append(de);
            f.addCommand(CANCEL_COMMAND);
            f.addCommand(OK_COMMAND);
            f.setCommandListener(this);

            Display.getInstance().setCurrent(f);

            return;
        }

        // Events and commands that no branch above matched are handled by FormBase.
        super.onCommand(source, event);
    }

    /**
     * 	Applies the value entered in the input screen.
     *
     * @param command Executed command.
     * @param d Input screen.
     */
    public final void commandAction(Command command, Displayable d) {

        // Only OK applies the input; any other command is passed to FormBase.commandAction.
        if (command == OK_COMMAND) {
            boolean notify = false;
            if (mode == MODE_DATE) {
                // The DateField is the first item of the picker form. If it holds no date,
                // applyDate treats null as the current date.
                applyDate(((DateField) ((Form) d).get(0)).getDate());
                ((SegmentList) segments).update();
                notify = true;
            } else {
                String s;
                // Text mode opened a TextBox and the other modes a Form whose first item is the
                // TextField, so the screen type decides how the string is read.
                if (d instanceof Form) {
                    s = ((TextField) ((Form) d).get(0)).getString();
                } else
                    s = ((TextBox) d).getString();
                if (mode == MODE_TEXT) {

                    // Only the last ten characters are kept so that the number fits the 3+3+2+2
                    // input segments; for example, +79161234567 becomes 9161234567.
                    if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(pattern)) {
                        if (s.length() > 10) {
                            s = s.substring(s.length() - 10);
                        }

                        fillFields(s);
                        notify = true;
                    } else {
                        // fillFieldsTrimmed is used only if fillFields throws. If both fail,
                        // notify stays false and no change is announced.
                        try {
                            fillFields(s);
                            notify = true;
                        } catch (Exception e) {
                            try {
                                fillFieldsTrimmed(s);
                                notify = true;
                            } catch (Exception e1) {
                            }
                        }
                    }
                } else if (mode == MODE_MONEY) {
                    // The text is parsed as an Amount in the form's current currency. If parsing
                    // or setAmount throws, notify stays false.
                    try {
                        setAmount(new Amount(s, currencyCode));
                        notify = true;

                        onValueChanged();
                    } catch (Exception e) {
                    }

                } else if (mode == MODE_PHONE || mode == MODE_REGEXP) {
                    try {
                        fillFields(s);
                        notify = true;
                    } catch (Exception e) {
                        try {
                            fillFieldsTrimmed(s);
                            notify = true;
                        } catch (Exception e1) {
                        }
                    }
                }
            }

            // The previous screen is restored whether or not the input was applied; event 0 and
            // onShow follow only when something changed.
            Display.getInstance().setCurrent(getPreviousScreen());

            if (notify) {
                notifyEvent((short) 0);
                getPreviousScreen().onShow();
            }
        } else
            super.commandAction(command, d);
    }

    /**
     * Input constraints derived from the character class of a form made of
     * a single segment; 0 otherwise.
     */
    private int getMaxLength() {
        // FormBase.lengthFor builds the result from the charClass that parseNextToken set for the
        // single segment. Multi-segment forms get 0.
        int retValue = 0;
        Segment[] buf = ((SegmentList) segments).items;
        if (buf.length == 1)
            retValue += super.lengthFor(((TextSegment) buf[0]).charClass);

        return retValue;
    }

    /**
     * Create form for phone number input.
     */
    public static PaymentForm createPhoneForm() {
        // The constructor has already set up text-mode commands, so setupCommands runs again after
        // the mode change; this swaps them for enterNumberCommand with an OperatorListener.
        PaymentForm f = new PaymentForm("+\\d+", 255);
        f.mode = MODE_PHONE;
        f.setupCommands();

        return f;
    }

    /**
     * 	Associate the form with the currency.
     *
     * @param code Currency code.
     */
    public final void setCurrency(int code) {
        // The currency text goes into segment 3, so this fits only the four-segment layout of
        // createAmountForm. The stored code is later used by getAmount and by the amount input.
        currencyCode = code;
        ((SegmentList) segments).items[3].setText(
                " " + UserAccount.getInstance().getCurrencyCode(code));
        notifyEvent((short) 0);
    }

    /**
     * 	Instantiate the form for monetary values.
     * Consist of segments: integer data + dot + fraction data + whitespace + currency code.
     */
    public static PaymentForm createAmountForm(int currencyCode) {
        // The zero Amount supplies the currency code and the initial 0 and 00 shown in the whole
        // and fraction segments.
        Amount a = new Amount(0L, currencyCode);
        PaymentForm f = new PaymentForm();

        f.currencyCode = a.currency;

        f.mode = MODE_MONEY;

        f.maxLength = 11;
        f.setupCommands();

        // Segment order fixes the indices used elsewhere: 0 is the whole part, 1 the dot, 2 the
        // two-digit fraction and 3 the currency text.
        TextSegment m1 = new TextSegment();
        TextSegment s0 = new TextSegment(".");
        TextSegment m2 = new TextSegment((byte) 2, 2, '0',
                1);
        TextSegment s1 = new TextSegment(" " +
                UserAccount.getInstance().getCurrencyCode(a.currency));

        f.segments = new SegmentList(f, new TextSegment[]{m1,
            s0, m2, s1});

        // setAmount needs the segment list in place, so it runs only after the list is built. It
        // also writes the currency text through setCurrency.
        f.setAmount(a);

        ((SegmentList) f.segments).update();

        return f;
    }

    /**
     * 	Fill fields with the matching <code>cs</code> text.
     */
    public final void fillFields(String cs) {
        // Null or empty input leaves every segment as it was and skips update.
        if (cs == null) {
            return;
        } else if (cs.length() == 0) {
            return;
        }

        SegmentList f = (SegmentList) segments;

        try {
            boolean ok = false;
            TextSegment s;
            String ns;
            int offset = 0, start;
            Segment[] buf = f.items;
            // A single segment takes the whole text. Otherwise each input segment takes its next
            // getLength() characters and literal segments are skipped, so cs holds no separators:
            // with the phone pattern, 9161234567 fills 916, 123, 45 and 67.
            if (buf.length == 1) {
                ((TextSegment) buf[0]).setText(cs);
            } else
                for (int i = 0, blen = buf.length; i < blen; i++) {
                    s = (TextSegment) buf[i];
                    if (s.type != 1) {
                        start = s.getLength() + offset;
                        // Input that ends before a segment's end is cut at the input length. With
                        // 91612, the second segment gets 12. For the third segment, length 5 is
                        // not greater than offset 5, so start stays 7, substring throws, and the
                        // segment is set to empty.
                        if (cs.length() < start && cs.length() > offset) {
                            start = cs.length();
                        }
                        ns = "";
                        try {
                            ns = cs.substring(offset, start);
                        } catch (Exception e1) {
                        }
                        s.setText(ns);
                        offset = start;
                        ok = true;
                    }
                }

            // The change event fires only when the multi-segment path set an input segment; the
            // single-segment path leaves ok false.
            if (ok) {
                notifyEvent((short) 0);
            }
        } catch (Exception e) {
        }

        // update runs even when filling threw part way through.
        f.update();
    }

    /**
     * 	Fill fields according to the matching <code>cs</code> text.
     *
     * @see #fillFields
     */
    public final void fillFieldsTrimmed(String cs) {
        // Unlike fillFields, every segment, literals included, consumes its length, so cs must
        // contain the separators. With segment lengths 2, 1, 2, 1, 4, the text 11.22.3333 fills
        // 11, ., 22, . and 3333, and literal segments take whatever characters sit at their
        // positions.
        TextSegment s;
        String ns;
        int len, offset = 0, start;

        SegmentList f = (SegmentList) segments;
        if (cs != null && cs.length() != 0) {
            for (int i = 0, blen = f.items.length; i < blen; i++) {
                s = f.items[i];
                len = s.getLength();

                // Each segment takes at most its length, cut at the end of the input. With 11.2 on
                // that layout, the segments get 11 and . first; then start = min(2, 4) + 3 = 5 is
                // clamped to 4, giving 2, and the last two segments get empty text.
                start = Math.min(len, cs.length()) + offset;
                if (start > cs.length()) {
                    start = cs.length();
                }

                s.setText(cs.substring(offset, start));
                offset = start;
            }
        }

        f.update();
    }

    /**
     * Return the text of all input segments of the form,
     * skipping the literal ones.
     */
    public final String getDigits() {
        // Literal segments are left out, so the phone form yields only its digits. A null entry
        // ends the scan early.
        int i = 0, blen;
        StringBuffer sb = new StringBuffer(16);
        TextSegment s;

        for (; i < (blen = ((SegmentList) segments).items.length); i++) {
            s = ((SegmentList) segments).items[i];
            if (s == null) {
                break;
            }
            if (s.type != 1) {
                sb.append(s.getText());
            }
        }

        return sb.toString();
    }

    /**
     * 	Extract currency <code>Amount</code> object.
     */
    public final Amount getAmount() {
        // The amount is in hundredths: whole 12 and fraction 5 give 1205. An empty whole part
        // counts as 0, but the fraction segment must hold a number or parseInt throws.
        return new Amount((100 * getWholePart()) +
                getFractionPart(), currencyCode);
    }

    private long getWholePart() {
        TextSegment s = ((SegmentList) segments).items[0];
        String text = s.getText().trim();
        if (text.length() == 0) {
            return 0;
        }

        return Long.parseLong(text);
    }

    private int getFractionPart() {
        return Integer.parseInt(((SegmentList) segments).items[2].getText().trim());
    }

    /**
     * 	Put currency <code>Amount</code> object to the input fields. This
     * method also implicitly sets <code>currencyCode</code> field.
     */
    public final void setAmount(Amount a) {
        SegmentList f = (SegmentList) segments;
        f.items[0].setText(Long.toString(a.getWhole()));
        // The fraction is padded to two digits, 5 giving 05 and 0 giving 00, so getFractionPart
        // reads it back unchanged.
        f.items[2].setText((a.getFraction() < 10) ?
                "0" + a.getFraction() :
                Long.toString(a.getFraction()));
        setCurrency(a.currency);

        notifyEvent((short) 0);
    }

    /**
     * 	Whether the form is completely filled up.
     */
    public final boolean isComplete() {
        return ((SegmentList) segments).isComplete();
    }

    /**
     * Returns <code>true</code> value if this form has a valid value.
     * In case the <code>MODE_REGEXP</code> is set, the value
     * should match the <code>pattern</code>.
     */
    public final boolean isValid() {
    	// Only regexp forms are checked, by matching the text of their input segments against the
    	// pattern with RegexMatcher. Every other mode counts as valid.
    	if(mode == MODE_REGEXP) {
	    	String inputValue = getDigits();
	    	RegexMatcher rm = new RegexMatcher(pattern);
	    	if(!rm.matches(inputValue))
	    		return false;
    	}
    	
    	return true;
    }

    /**
     * 	Content:
     * <ul>
     * <li>Two digits</li>
     * <li>Dot</li>
     * <li>Two digits</li>
     * <li>Dot</li>
     * <li>Year in four digits</li>
     * </ul>
     *
     * @param d Initial date. If <code>null</code>, uses current.
     * @return Date field.
     */
    public static PaymentForm createDateForm(Date d) {
        // applyDate fills segments 0, 2 and 4 (day, month and year), which readDateParts reads
        // back; the dots sit at 1 and 3.
        PaymentForm f = new PaymentForm();

        f.mode = MODE_DATE;
        f.setupCommands();

        TextSegment m1 = new TextSegment((byte) 2, 2, '0',
                1);
        TextSegment s0 = new TextSegment(".");
        TextSegment m2 = new TextSegment((byte) 2, 2, '0',
                1);
        TextSegment s1 = new TextSegment(".");
        TextSegment m3 = new TextSegment((byte) 2, 4, '0',
                1);

        f.segments = new SegmentList(f, new TextSegment[]{m1,
            s0, m2, s1, m3});

        f.applyDate(d);
        ((SegmentList) f.segments).update();

        return f;
    }

    public static PaymentForm createTodayForm() {
        return createDateForm(null);
    }

    private void applyDate(Date date) {
        // A null date means now. Day and month are padded to two digits, 7 giving 07, while the
        // year is written unpadded.
        calendar.setTime((date == null) ? new Date() : date);
        // Calendar months count from 0, so 1 is added; getDate subtracts it again.
        int[] buf = {calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR)};

        SegmentList f = (SegmentList) segments;
        String tmp;
        if ((tmp = Integer.toString(buf[0])).length() == 1) {
            tmp = '0' + tmp;
        }
        f.items[0].setText(tmp);

        if ((tmp = Integer.toString(buf[1])).length() == 1) {
            tmp = '0' + tmp;
        }
        f.items[2].setText(tmp);

        f.items[4].setText(Integer.toString(buf[2]));
    }

    public final Date getDate() {
        // Only year, month and day are set on the shared calendar, so the time of day keeps
        // whatever it last held from applyDate or from its creation.
        int[] buf = readDateParts();
        calendar.set(Calendar.YEAR, buf[0]);
        calendar.set(Calendar.MONTH, buf[1] - 1);
        calendar.set(Calendar.DATE, buf[2]);

        return calendar.getTime();
    }

    /**
     * @return year, month and day, followed by three zeros.
     */
    private int[] readDateParts() {
        SegmentList f = (SegmentList) segments;

        // Each part must parse as an integer. Empty or non-numeric text throws
        // NumberFormatException, which the date branch of onCommand catches.
        int day = Integer.parseInt(f.items[0].getText());
        int month = Integer.parseInt(f.items[2].getText());
        int year = Integer.parseInt(f.items[4].getText());

        return new int[]{
                    year,
                    month,
                    day,
                    0, 0, 0};
    }

    public final String getIsoDate() {
        int[] buf = readDateParts();

        // Parts are not zero-padded: month 3 and day 5 print as 3 and 5.
        return Integer.toString(buf[0]) + '-' +
                Integer.toString(buf[1]) + '-' +
                Integer.toString(buf[2]);
    }

    public final String getDottedDate() {
        int[] buf = readDateParts();

        // The parts are reordered from the year, month, day order of readDateParts so that the day
        // comes first; no zero padding is added.
        return Integer.toString(buf[2]) + '.' +
                Integer.toString(buf[1]) + '.' +
                Integer.toString(buf[0]);
    }

    /**
     *	Sequentially extract next token from the <code>pattern</code>
     * field: either a run of literal text, or an escaped character class
     * followed by a quantifier (<code>*</code>, <code>+</code> or braces).
     *
     * @return Next token segment; <code>null</code> at the end of the pattern.
     */
    private TextSegment parseNextToken() {
        // Token state lives in the cursor field, so tokens must be read in order starting from a
        // cursor of -1, as buildFields does.
        String ts = null;

        // Without braces, * and + segments get maxLength for both mi and mo, which buildFields may
        // shrink. ch becomes 1 for \d and stays 65535 for \w, literals and an escaped backslash.
        int mo = maxLength, mi = maxLength, ch = 65535, type;
        boolean repeat = false;
        char lead;

        switch (lead = nextChar()) {
            case '\\':
                switch (nextChar()) {
                    case '\\':
                        break;
                    case 'd':
                        ch = 1;
                        break;
                    case 'w':
                        ch = 65535;
                        break;

                    default:
                        throw new IllegalArgumentException("[" + pattern +
                                "](" + cursor + ")");
                }
                type = 3;

                char quantifier;
                // + marks the segment repeatable and falls through to *, so the two otherwise
                // behave alike.
                switch (quantifier = nextChar()) {
                    case '+':
                        repeat = true;
                    case '*':
                        break;

                    case '{':
                        char ci;
                        String left = null, right = "";

                        // Characters are collected until }; a comma moves the collected text to
                        // left. {3} gives mi and mo 3, and {2,5} gives mi 5 and mo 2. A missing }
                        // or a non-number throws IllegalArgumentException.
                        while (true) {
                            if ((ci = nextChar()) == '}') {
                                break;
                            }
                            if (ci == ',') {
                                left = right;
                                right = "";
                            } else if (ci == '\n') {
                                throw new IllegalArgumentException("Lex }" +
                                        " not found! [" + pattern + "](" + cursor + ")");
                            } else {
                                right += ci;
                            }
                        }

                        try {
                            mi = Integer.valueOf(right).intValue();
                            if (left == null) {
                                mo = mi;
                            } else {
                                mo = Integer.valueOf(left).intValue();
                            }
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("[" + pattern +
                                    "](" + cursor + ")\n" + e.toString());
                        }

                        type = 2;
                        break;

                    default:
                        throw new IllegalArgumentException("[" + pattern +
                                "](" + cursor + ") char = " + quantifier);
                }

                break;

            case '\n':
                return null;

            default:
                // Literal text runs from this character up to the next backslash or the end of the
                // pattern. Its segment length equals the text length, and cursor is left on its
                // last character.
                type = 1;
                StringBuffer sb = new StringBuffer(2);
                char ch2 = lead;
                sb.append(ch2);
                ch = 65535;

                for (int i = cursor + 1; i != maxLength - 1; i++) {
                    try {
                        ch2 = pattern.charAt(i);
                    } catch (Exception e1) {
                        break;
                    }

                    if (ch2 == '\\' || ch2 == '\n') {
                        break;
                    } else {
                        sb.append(ch2);
                        cursor = i;
                    }
                }

                mo = mi = sb.length();
                ts = sb.toString();

                break;
        }

        TextSegment s;

        // Literals become fixed-text segments. Escapes become input segments of length mi, with
        // setMaxLength(mo), their character class and their repeat flag.
        if (ts != null) {
            s = new TextSegment(ts);
        } else {
            s = new TextSegment((byte) type, mi);
            s.setMaxLength(mo);
            s.charClass = ch;
            s.repeatable = repeat;
        }

        return s;
    }

    private char nextChar() {
        // The cursor moves only when a character remains; at the end a newline is returned as the
        // end marker and the cursor stays put.
        if (cursor + 1 < patternLength) {
            return pattern.charAt(++cursor);
        } else {
            return '\n';
        }
    }

    /**
     *	Performs the mode-dependent default command.
     */
    protected final boolean updateCommands() {
        // An inactive form does nothing and returns false. Otherwise the mode's default command
        // becomes current and event 3 is fired, which onCommand handles in that command's branch.
        // True is returned even when no branch here applies.
        if (!this.active) {
            return false;
        }

        // In text mode, enterNumberCommand is checked before INPUT_COMMAND, because forms with the
        // phone pattern carry it instead.
        if (mode == MODE_MONEY && commands.contains(AMOUNT_COMMAND)) {
            currentCommand = AMOUNT_COMMAND;
            notifyEvent((short) 3);
        } else if (mode == MODE_TEXT &&
                commands.contains(enterNumberCommand)) {
            currentCommand = enterNumberCommand;
            notifyEvent((short) 3);
        } else if (mode == MODE_TEXT &&
                commands.contains(INPUT_COMMAND)) {
            currentCommand = INPUT_COMMAND;
            notifyEvent((short) 3);
        } else if (mode == MODE_PHONE) {
            currentCommand = enterNumberCommand;
            notifyEvent((short) 3);
        } else if (mode == MODE_DATE) {
            currentCommand = pickDateCommand;
            notifyEvent((short) 3);
        } else if (mode == MODE_REGEXP) {
            currentCommand = INPUT_COMMAND;
            notifyEvent((short) 3);
        }

        return true;
    }
}
