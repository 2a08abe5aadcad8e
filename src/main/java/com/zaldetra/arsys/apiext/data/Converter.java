package com.zaldetra.arsys.apiext.data;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.AttachmentValue;
import com.zaldetra.arsys.api.CharacterFieldLimit;
import com.zaldetra.arsys.api.CurrencyValue;
import com.zaldetra.arsys.api.DataType;
import com.zaldetra.arsys.api.DateInfo;
import com.zaldetra.arsys.api.DiaryItem;
import com.zaldetra.arsys.api.DiaryListValue;
import com.zaldetra.arsys.api.Keyword;
import com.zaldetra.arsys.api.StatusHistoryItem;
import com.zaldetra.arsys.api.StatusHistoryValue;
import com.zaldetra.arsys.api.StatusInfo;
import com.zaldetra.arsys.api.Time;
import com.zaldetra.arsys.api.Timestamp;
import com.zaldetra.arsys.api.Value;
import com.zaldetra.arsys.arencrypt.AREncryptionException;
import com.zaldetra.arsys.arencrypt.PasswordFieldEncryption;
import com.zaldetra.arsys.arencrypt.utils.EncryptionHelper;
import com.zaldetra.arsys.logger.ARLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class Converter
  extends BaseObject
{
  private static final int NUM_CHAR_REORDERINGS = 8;
  private static final int NUM_MAPPINGS_ORDERS = 13;
  private static final int NUM_STRING_COMPLETIONS = 11;
  private static final String[] encryptStringCompletion = { "*KipLorneNilsOsvaldoRaviTomas*", "*LorneNilsOsvaldoRaviTomasKip*", "*NilsOsvaldoRaviTomasKipLorne*", "*OsvaldoRaviTomasKipLorneNils*", "*RaviTomasKipLorneNilsOsvaldo*", "*TomasKipLorneNilsOsvaldoRavi*", "*VeraUlaWrenYolanRosalindQuinn", "*UlaWrenYolanRosalindQuinnVera", "*WrenYolanRosalindQuinnVeraUla", "*YolanRosalindQuinnVeraUlaWren", "*RosalindQuinnVeraUlaWrenYolan" };
  private static final char[][] encryptCharMappings = new char[0][];
  private static final int[] encryptCharMappingOrder = new int[0];
  private static final int[][] encryptCharReordering = new int[0][];
  private static final byte[] arEncryptDecryptFunctionCombination = new byte[0];
  private static final int AR_RESERV_PASSWORD = 102;
  private static final int AR_RESERV_ENCRYPTED_STRING = 123;
  private static final int PRE70_AR_MAX_ACCESS_NAME_SIZE = 30;
  private static final int AR_MAX_HASH_SIZE = 28;
  private static final int AR_MAX_HASH_SHA_256 = 67;
  private final ImportOptions options;
  private static final int[] dateStyles = new int[0];
  private static final String[] fmtStrings = { "", "", "" };
  private static final char[] dtSepChars = new char[0];
  
  private String cachePattern = null;
  private String dateCache = null;
  private String dateTimeCache = null;
  private String timeCache = null;
  
  private char digitGroupSeparator;
  private char decimalSeparator;
  private String timePattern;
  private String[] amPmSymbols = new String[2];
  private final List<String> dateFormats = Collections.synchronizedList(new ArrayList<String>());
  private final List<String> dateTimeFormats = Collections.synchronizedList(new ArrayList<String>());
  private final List<String> timeFormats = Collections.synchronizedList(new ArrayList<String>());
  public static final String dateTimeFormatter = "MM/dd/yyyy H:mm:ss";
  public static final String dateFormatter = "MM/dd/yyyy G";
  public static final String maxDateTimeValue = "";
  public static final String minDateTimeValue = "";
  public static final String maxDateValue = "";
  public static final String minDateValue = "";
  public static final String singleQuote = "\"";
  public static final String doubleBackwardSlash = "\\\\";
  public static final String singleBackwardSlash = "\\";
  public static final String backwardSlashWithDoubleQuote = "\\\"";
  public static final String dot = ".";
  public static final String underScore = "_";
  public static final String forwardSlash = "/";
  public static final String blank = "";
  public static final char DateSep = '\000';
  public static final String currencySepratorForARX = new String(new char[] { 4 });
  public static final String statusHistorySeprator = new String(new char[] { 3 });
  public static final String currencySepratorForRest = new String(new char[] { ' ' });
  public static final String newLineCharacter = "\n";
  public static final String regexForStripLeading = "";
  public static final String regexForStripTrailing = "";
  
  public Converter(ImportOptions options)
  {
    this.options = options;
    setDigitGroupSeparator();
    setDecimalSeparator();
    setAmPmSymbols();
    generateTimePatternFromMappingFile();
    populateDateFormats();
    populateDateTimeFormats();
    populateTimeFormats();
  }
  
  private void generateTimePatternFromMappingFile()
  {
    if (this.options.getDataOptions().is24Hour()) {
      this.timePattern = "";
    } else if (this.options.getDataOptions().isAMPMSuffix()) {
      this.timePattern = "";
    } else {
      this.timePattern = "";
    }
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getTimeSeperator())) {
      this.timePattern = this.timePattern.replaceAll(":", this.options.getDataOptions().getTimeSeperator());
    }
  }
  
  private void populateDateFormats()
  {
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getDateFormat())) {
      this.dateFormats.add(this.options.getDataOptions().getDateFormat());
    }
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getDateTimeFormat())) {
      this.dateFormats.add(this.options.getDataOptions().getDateTimeFormat());
    }
    if (this.options.getDataOptions().getCustomDateFormats() != null) {
      for (String format : this.options.getDataOptions().getCustomDateFormats()) {
        this.dateFormats.add(format);
      }
    }
  }
  
  private void populateDateTimeFormats()
  {
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getDateFormat()))
    {
      StringBuilder temp = new StringBuilder(this.options.getDataOptions().getDateFormat());
      temp.append(" ");
      temp.append(this.timePattern);
      this.dateTimeFormats.add(temp.toString());
    }
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getDateTimeFormat())) {
      if ((this.options.getDataOptions().getDateTimeFormat().contains("")) || (this.options.getDataOptions().getDateTimeFormat().contains("")))
      {
        this.dateTimeFormats.add(this.options.getDataOptions().getDateTimeFormat());
      }
      else
      {
        StringBuilder temp = new StringBuilder(this.options.getDataOptions().getDateTimeFormat());
        temp.append(" ");
        temp.append(this.timePattern);
        this.dateTimeFormats.add(temp.toString());
      }
    }
    if (this.options.getDataOptions().getCustomDateTimeFormats() != null) {
      for (String format : this.options.getDataOptions().getCustomDateTimeFormats()) {
        this.dateTimeFormats.add(format);
      }
    }
  }
  
  private void populateTimeFormats()
  {
    this.timeFormats.add(this.timePattern);
    if (this.options.getDataOptions().getCustomTimeFormats() != null) {
      for (String format : this.options.getDataOptions().getCustomTimeFormats()) {
        this.timeFormats.add(format);
      }
    }
  }
  
  // Replaces every known date separator in the pattern by the given one (a following blank is dropped)
  private static String replaceDateSeparator(String pattern, char separator)
  {
    StringBuffer result = new StringBuffer(pattern.length());
    if ((separator != 0) && (pattern.indexOf(separator) == -1))
    {
      char[] arrPattern = pattern.toCharArray();
      char c = '\000';
      for (int i = 0; i < arrPattern.length; i++)
      {
        boolean found = false;
        c = arrPattern[i];
        for (char x : dtSepChars) {
          if (c == x)
          {
            found = true;
            if ((arrPattern.length > i + 1) && (arrPattern[(i + 1)] == ' ')) {
              i++;
            }
            break;
          }
        }
        result.append(found ? separator : c);
      }
    }
    else
    {
      result = new StringBuffer(pattern);
    }
    return result.toString();
  }
  
  private Date parseDateTime(String stringRepresentation, int type, Locale locale, boolean lenient, boolean executingFirstTime)
  {
    Date date = null;
    date = parseDateTime(stringRepresentation, type, locale, '\000');
    if (date != null) {
      return date;
    }
    for (char sep : dtSepChars)
    {
      date = parseDateTime(stringRepresentation, type, locale, sep);
      if (date != null) {
        break;
      }
    }
    if ((date == null) && (executingFirstTime)) {
      date = parseDateTime(stringRepresentation, type, Locale.getDefault(), true, false);
    }
    return date;
  }
  
  private Date parseDateTime(String stringRepresentation, int type, Locale locale, char sepChar)
  {
    DateFormat dateFormat = null;
    Date date = null;
    boolean success = false;
    switch (type)
    {
    case 0: 
      for (int i = 0; (i < dateStyles.length) && (!success); i++)
      {
        int dtStyle = dateStyles[i];
        DateFormat dtFormat = DateFormat.getDateInstance(dtStyle, locale);
        String datePattern = null;
        if ((dtFormat instanceof SimpleDateFormat)) {
          datePattern = ((SimpleDateFormat)dtFormat).toPattern();
        }
        for (int j = 0; (j < dateStyles.length + fmtStrings.length) && (!success); j++)
        {
          ParsePosition parsePosition = new ParsePosition(0);
          try
          {
            if (j < dateStyles.length)
            {
              dateFormat = DateFormat.getDateTimeInstance(dtStyle, dateStyles[j], locale);
              String dateTimePattern = null;
              if ((dateFormat instanceof SimpleDateFormat)) {
                dateTimePattern = ((SimpleDateFormat)dateFormat).toPattern();
              }
              if (dateTimePattern != null) {
                dateTimePattern = replaceDateSeparator(dateTimePattern, sepChar);
              }
              ((SimpleDateFormat)dateFormat).applyPattern(dateTimePattern);
              dateFormat.setLenient(false);
              date = dateFormat.parse(stringRepresentation, parsePosition);
              if (parsePosition.getIndex() == stringRepresentation.length())
              {
                this.cachePattern = dateTimePattern;
                success = true;
              }
            }
            else
            {
              datePattern = replaceDateSeparator(datePattern, sepChar);
              String formatStr = datePattern + " " + fmtStrings[(j - dateStyles.length)];
              formatStr = formatStr.trim();
              SimpleDateFormat sFormat = new SimpleDateFormat(formatStr, locale);
              sFormat.setLenient(false);
              date = sFormat.parse(stringRepresentation, parsePosition);
              if (parsePosition.getIndex() == stringRepresentation.length())
              {
                this.cachePattern = formatStr;
                if (j - dateStyles.length == 2) {
                  this.cachePattern = null;
                }
                success = true;
              }
            }
          }
          catch (Exception e) {}
        }
      }
      break;
    case 1: 
      String patternStr = null;
      for (int i = 0; (i < dateStyles.length) && (!success); i++)
      {
        int dtStyle = dateStyles[i];
        try
        {
          dateFormat = DateFormat.getDateInstance(dtStyle, locale);
          if ((dateFormat instanceof SimpleDateFormat)) {
            patternStr = ((SimpleDateFormat)dateFormat).toPattern();
          }
          if (patternStr != null) {
            patternStr = replaceDateSeparator(patternStr, sepChar);
          }
          ((SimpleDateFormat)dateFormat).applyPattern(patternStr);
          dateFormat.setLenient(false);
          date = dateFormat.parse(stringRepresentation);
          this.cachePattern = patternStr;
          success = true;
          DateFormatSymbols dtSymbols = ((SimpleDateFormat)dateFormat).getDateFormatSymbols();
          String[] eras = dtSymbols.getEras();
          Calendar cal = Calendar.getInstance(locale);
          cal.setTime(date);
          if ((stringRepresentation.indexOf(eras[0]) > -1) && 
            (cal.get(Calendar.ERA) != GregorianCalendar.BC))
          {
            cal.set(Calendar.YEAR, -(cal.get(Calendar.YEAR) - 1));
            return cal.getTime();
          }
        }
        catch (ParseException e)
        {
          ((SimpleDateFormat)dateFormat).applyPattern("" + patternStr);
          try
          {
            date = dateFormat.parse(stringRepresentation);
            this.cachePattern = patternStr;
            success = true;
          }
          catch (ParseException e1) {}
        }
      }
      break;
    case 2: 
      int i = 0;
      for (; (i < dateStyles.length) && (!success); i++)
      {
        int tmStyle = dateStyles[i];
        dateFormat = DateFormat.getTimeInstance(tmStyle, locale);
        dateFormat.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        date = dateFormat.parse(stringRepresentation, pos);
        if (pos.getIndex() == stringRepresentation.length())
        {
          this.cachePattern = ((SimpleDateFormat)dateFormat).toPattern();
          success = true;
        }
      }
      if (!success) {
        for (i = 0; (i < fmtStrings.length) && (!success); i++) {
          try
          {
            dateFormat = new SimpleDateFormat(fmtStrings[i], locale);
            ParsePosition parsePosition = new ParsePosition(0);
            dateFormat.setLenient(false);
            date = dateFormat.parse(stringRepresentation, parsePosition);
            if (parsePosition.getIndex() == stringRepresentation.length())
            {
              this.cachePattern = ((SimpleDateFormat)dateFormat).toPattern();
              success = true;
            }
            else
            {
              date = null;
            }
          }
          catch (Exception e) {}
        }
      }
      break;
    }
    return date;
  }
  
  public Value convertDate(FieldInformation fieldInfo, String token, boolean inSeconds)
    throws ParseException, ARException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = new Value();
    if (StringUtils.isNotEmpty(token))
    {
      boolean tryString = false;
      
      if (inSeconds) {
        try
        {
          int intValue = Integer.parseInt(token.trim());
          result = new Value(new DateInfo(intValue));
        }
        catch (NumberFormatException e)
        {
          tryString = true;
        }
      }
      if ((!inSeconds) || (tryString))
      {
        GregorianCalendar calendar = new GregorianCalendar();
        SimpleDateFormat parser = null;
        Date dateValue = null;
        DateFormatSymbols dtSymbols = new DateFormatSymbols();
        String[] eras = dtSymbols.getEras();
        token = token.replace("", eras[0]);
        if (StringUtils.isNotEmpty(this.dateCache))
        {
          parser = new SimpleDateFormat(this.dateCache);
          ParsePosition pos = new ParsePosition(0);
          pos.setIndex(0);
          parser.setLenient(false);
          dateValue = parser.parse(token, pos);
        }
        if (dateValue == null)
        {
          for (Iterator<String> iterator = this.dateFormats.iterator(); iterator.hasNext();)
          {
            String format = iterator.next();
            parser = new SimpleDateFormat(format);
            ParsePosition pos = new ParsePosition(0);
            pos.setIndex(0);
            parser.setLenient(false);
            dateValue = parser.parse(token, pos);
            if ((dateValue != null) && (pos.getIndex() == token.length()))
            {
              this.dateCache = format;
              break;
            }
          }
        }
        if (dateValue == null)
        {
          dateValue = parseDateTime(token, 1, Locale.getDefault(), true, true);
          this.dateCache = this.cachePattern;
        }
        if (dateValue == null) {
          throw new ParseException(ImportErrors.DATE_NOT_PARSED.toDefMsg(), -1);
        }
        if (Locale.getDefault().getCountry().equals(""))
        {
          calendar.setTime(dateValue);
          calendar.set(Calendar.YEAR, 
            calendar.get(Calendar.YEAR) + 543);
          if (calendar.get(Calendar.YEAR) > 2038) {
            calendar.set(Calendar.YEAR, 
              calendar.get(Calendar.YEAR) - 543);
          }
          dateValue = calendar.getTime();
        }
        calendar.setTime(dateValue);
        if ((token.contains(eras[0])) && 
          (calendar.get(Calendar.ERA) != GregorianCalendar.BC))
        {
          calendar.set(Calendar.YEAR, -(calendar.get(Calendar.YEAR) - 1));
          dateValue = calendar.getTime();
        }
        DateFormat myDateFormat = new SimpleDateFormat("MM/dd/yyyy G", Locale.US);
        myDateFormat.setCalendar(new GregorianCalendar());
        Date before = myDateFormat.parse("");
        Date after = myDateFormat.parse("");
        
        boolean inRange = (dateValue.after(after)) && (dateValue.before(before));
        if ((!inRange) && (!dateValue.equals(after)) && (!dateValue.equals(before))) {
          throw new ARException(
            Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + token + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
        }
        calendar.setTime(dateValue);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (calendar.get(Calendar.ERA) == GregorianCalendar.BC) {
          year = -(year - 1);
        }
        DateInfo date = new DateInfo(year, month + 1, day);
        result = new Value(date);
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_DATE.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  public Value convertTime(FieldInformation fieldInfo, String token, boolean inSeconds)
    throws ParseException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = new Value();
    if (StringUtils.isNotEmpty(token))
    {
      boolean tryString = false;
      
      if (inSeconds) {
        try
        {
          long longValue = Long.parseLong(token.trim());
          result = new Value(new Time(longValue));
        }
        catch (NumberFormatException e)
        {
          tryString = true;
        }
      }
      if (!inSeconds || tryString)
      {
        GregorianCalendar calendar = new GregorianCalendar();
        SimpleDateFormat parser = new SimpleDateFormat();
        Date dateValue = null;
        DateFormatSymbols sym = new DateFormatSymbols();
        sym.setAmPmStrings(this.amPmSymbols);
        parser.setDateFormatSymbols(sym);
        if (StringUtils.isNotEmpty(this.timeCache))
        {
          parser.applyPattern(this.timeCache);
          ParsePosition pos = new ParsePosition(0);
          pos.setIndex(0);
          parser.setLenient(false);
          dateValue = parser.parse(token, pos);
        }
        if (dateValue == null)
        {
          for (Iterator<String> iterator = this.timeFormats.iterator(); iterator.hasNext();)
          {
            String format = iterator.next();
            parser.applyPattern(format);
            ParsePosition pos = new ParsePosition(0);
            pos.setIndex(0);
            parser.setLenient(false);
            dateValue = parser.parse(token, pos);
            if ((dateValue != null) && (pos.getIndex() == token.length()))
            {
              this.timeCache = format;
              break;
            }
          }
        }
        if (dateValue == null)
        {
          dateValue = parseDateTime(token, 2, Locale.getDefault(), true, true);
          this.timeCache = this.cachePattern;
        }
        if (dateValue == null) {
          throw new ParseException(ImportErrors.TIME_NOT_PARSED.toDefMsg(), -1);
        }
        calendar.setTime(dateValue);
        int hours = calendar.get(Calendar.HOUR);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        int isPm = calendar.get(Calendar.AM_PM);
        if (Calendar.PM == isPm) {
          hours += 12;
        }
        Time time = new Time(hours * 60 * 60 + minutes * 60 + seconds);
        result = new Value(time);
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_TIME.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  public Value convertDateTime(FieldInformation fieldInfo, String token, boolean inSeconds)
    throws ParseException, ARException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = new Value();
    if ((token != null) && (token.length() > 0))
    {
      boolean tryString = false;
      
      if (inSeconds) {
        try
        {
          long dateVal = Long.parseLong(token.trim());
          result = new Value(new Timestamp(dateVal));
        }
        catch (NumberFormatException e)
        {
          tryString = true;
        }
      }
      if ((!inSeconds) || (tryString))
      {
        SimpleDateFormat parser = new SimpleDateFormat();
        Date dateValue = null;
        DateFormatSymbols sym = new DateFormatSymbols();
        sym.setAmPmStrings(this.amPmSymbols);
        parser.setDateFormatSymbols(sym);
        if ((this.dateTimeCache != null) && (this.dateTimeCache.length() > 0))
        {
          parser.applyPattern(this.dateTimeCache);
          ParsePosition pos = new ParsePosition(0);
          pos.setIndex(0);
          parser.setLenient(false);
          dateValue = parser.parse(token, pos);
        }
        if (dateValue == null)
        {
          for (Iterator<String> iterator = this.dateTimeFormats.iterator(); iterator.hasNext();)
          {
            String format = iterator.next();
            parser.applyPattern(format);
            ParsePosition pos = new ParsePosition(0);
            pos.setIndex(0);
            parser.setLenient(false);
            dateValue = parser.parse(token, pos);
            if ((dateValue != null) && (pos.getIndex() == token.length()))
            {
              this.dateTimeCache = format;
              break;
            }
          }
        }
        if (dateValue == null) {
          try
          {
            Value value = convertDate(fieldInfo, token, inSeconds);
            if (value != null) {
              return value;
            }
          }
          catch (Exception e) {}
        }
        if (dateValue == null)
        {
          dateValue = parseDateTime(token, 0, Locale.getDefault(), true, true);
          this.dateTimeCache = this.cachePattern;
        }
        if (dateValue == null) {
          throw new ParseException(ImportErrors.DATE_NOT_PARSED.toDefMsg(), -1);
        }
        if (Locale.getDefault().getCountry().equals(""))
        {
          GregorianCalendar cal = new GregorianCalendar();
          cal.setTime(dateValue);
          cal.set(Calendar.YEAR, 
            cal.get(Calendar.YEAR) + 543);
          if (cal.get(Calendar.YEAR) > 2038) {
            cal.set(Calendar.YEAR, 
              cal.get(Calendar.YEAR) - 543);
          }
          dateValue = cal.getTime();
        }
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        DateFormat myDateFormat = new SimpleDateFormat("MM/dd/yyyy H:mm:ss", Locale.US);
        
        myDateFormat.setCalendar(calendar);
        Date before = myDateFormat.parse("");
        Date after = myDateFormat.parse("");
        
        boolean inRange = (dateValue.after(after)) && (dateValue.before(before));
        if ((!inRange) && (!dateValue.equals(after)) && (!dateValue.equals(before))) {
          throw new ARException(
            Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + token + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
        }
        result = new Value(new Timestamp(dateValue));
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_DATE_TIME.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  public Value convertString(FieldInformation fieldInfo, String token)
    throws ARImportException, ARException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = new Value();
    String substr = "";
    String serverCharset = this.options.getContext().getServerCharSet();
    if (token.equals("\""))
    {
      result = new Value("\"");
      return result;
    }
    boolean passwordField = (isEncryptionNeededField(fieldInfo.getFieldId())) || (fieldInfo.getFieldId() == AR_RESERV_ENCRYPTED_STRING);
    if ((passwordField) && ((this.options
      .getFileOptions().getType().equals("")) || (this.options.getFileOptions().getType().equals("XML")) || (this.options
      .getFileOptions().getType().equals("CSV"))))
    {
      String password = token.replace("\\\\", "\\").replace("\\\"", "\"");
      
      token = unconvertPasswordForARExport(password);
      if (token == null) {
        throw new ARImportException(ImportErrors.ERROR_ON_ENCRYPTED_FIELD.toDefMsg());
      }
    }
    try
    {
      if ((!this.options.getDataOptions().isTruncate()) || (fieldInfo.getLimit() == null) || (!(fieldInfo.getLimit() instanceof CharacterFieldLimit)) || (((CharacterFieldLimit)fieldInfo.getLimit()).getMaxLength() <= 0)) {
        substr = token;
      } else if ((((CharacterFieldLimit)fieldInfo.getLimit()).getLengthUnits() == 1) && (token.length() > ((CharacterFieldLimit)fieldInfo.getLimit()).getMaxLength())) {
        substr = token.substring(0, ((CharacterFieldLimit)fieldInfo.getLimit()).getMaxLength());
      } else if ((((CharacterFieldLimit)fieldInfo.getLimit()).getLengthUnits() == 0) && (token.getBytes(serverCharset).length > ((CharacterFieldLimit)fieldInfo.getLimit()).getMaxLength()))
      {
        byte[] tokenBytes = token.getBytes(serverCharset);
        substr = new String(tokenBytes, 0, ((CharacterFieldLimit)fieldInfo.getLimit()).getMaxLength(), serverCharset);
        int lastCodePoint = substr.codePointAt(substr.length() - 1);
        if (lastCodePoint == 65533) {
          substr = substr.substring(0, substr.length() - 1);
        }
      }
      else
      {
        substr = token;
      }
    }
    catch (UnsupportedEncodingException e)
    {
      throw new ARImportException(ImportErrors.CHARSET_NOT_SUPPORTED.toDefMsg());
    }
    if ((substr != null) && (substr.length() > 0)) {
      result = new Value(processNewLines(substr, this.options.getDataOptions().getNewLineTokens()));
    }
    if (logger.isTraceEnabled()) {
      // Password values are kept out of the log
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_STRING.toDefMsg(), new Object[] { passwordField ? "****" : token, passwordField ? "****" : result, fieldInfo }));
    }
    return result;
  }
  
  public Value convertToARValue(FieldInformation fieldInfo, String token)
    throws ARImportException, ARException
  {
    Value result = null;
    
    boolean inSeconds = (this.options.getFileOptions().getType().equals("")) || (this.options.getFileOptions().getType().equals("XML"));
    if (token == null) {
      return new Value();
    }
    if ((token.startsWith("\"")) && (token.endsWith("\"")) && (token.length() == 2)) {
      token = "";
    }
    if (fieldInfo.getFieldId() == 15) {
      result = convertStatusHistory(fieldInfo, token);
    } else if (fieldInfo.getDataType().equals(DataType.CHAR)) {
      result = convertString(fieldInfo, token);
    } else if (fieldInfo.getDataType().equals(DataType.INTEGER)) {
      result = convertInteger(fieldInfo, token);
    } else if (fieldInfo.getDataType().equals(DataType.REAL)) {
      result = convertReal(fieldInfo, token);
    } else if (fieldInfo.getDataType().equals(DataType.DIARY)) {
      result = convertDiary(fieldInfo, token);
    } else if (fieldInfo.getDataType().equals(DataType.ATTACHMENT)) {
      result = convertAttachment(fieldInfo, token);
    } else if (fieldInfo.getDataType().equals(DataType.ENUM)) {
      result = convertEnum(fieldInfo, token);
    } else if (fieldInfo.getDataType().equals(DataType.TIME_OF_DAY))
    {
      try
      {
        result = convertInteger(fieldInfo, token);
      }
      catch (Exception eParse)
      {
        try
        {
          result = convertTime(fieldInfo, token, inSeconds);
        }
        catch (ParseException e)
        {
          throw new ARImportException(MessageFormat.format(
            ImportErrors.INVALID_DATE.toDefMsg(), new Object[] {String.valueOf(fieldInfo.getFieldId()), token }));
        }
      }
    }
    else if (fieldInfo.getDataType().equals(DataType.DATE))
    {
      try
      {
        result = convertInteger(fieldInfo, token);
      }
      catch (Exception eParse)
      {
        try
        {
          result = convertDate(fieldInfo, token, inSeconds);
        }
        catch (ParseException e)
        {
          throw new ARImportException(MessageFormat.format(
            ImportErrors.INVALID_DATE.toDefMsg(), new Object[] {String.valueOf(fieldInfo.getFieldId()), token }));
        }
      }
    }
    else if (fieldInfo.getDataType().equals(DataType.TIME))
    {
      try
      {
        result = convertDateTime(fieldInfo, token, inSeconds);
      }
      catch (ParseException e)
      {
        if (!this.options.getFileOptions().getType().equals("CSV")) {
          throw new ARImportException(MessageFormat.format(
            ImportErrors.INVALID_DATE.toDefMsg(), new Object[] {String.valueOf(fieldInfo.getFieldId()), token }));
        }
        try
        {
          result = convertDateTime(fieldInfo, token, true);
        }
        catch (ParseException e1)
        {
          throw new ARImportException(MessageFormat.format(
            ImportErrors.INVALID_DATE.toDefMsg(), new Object[] {String.valueOf(fieldInfo.getFieldId()), token }));
        }
      }
    }
    else if (fieldInfo.getDataType().equals(DataType.DECIMAL))
    {
      if (token.length() == 0)
      {
        result = new Value();
      }
      else
      {
        NumberFormat nf = NumberFormat.getInstance();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(this.digitGroupSeparator);
        symbols.setDecimalSeparator(this.decimalSeparator);
        ((DecimalFormat)nf).setDecimalFormatSymbols(symbols);
        ((DecimalFormat)nf).setParseBigDecimal(true);
        
        checkRealNumberFormat(token.trim(), fieldInfo);
        try
        {
          Number num = nf.parse(token.trim());
          token = num.toString();
        }
        catch (ParseException e)
        {
          throw new ARException(
            Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + token + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
        }
        result = new Value(token, DataType.DECIMAL);
      }
    }
    else if (fieldInfo.getDataType().equals(DataType.CURRENCY)) {
      result = convertCurrency(fieldInfo, token);
    } else {
      result = new Value();
    }
    if (null == result) {
      result = new Value();
    }
    return result;
  }
  
  public Value convertCurrency(FieldInformation fieldInfo, String token)
    throws ARImportException, ARException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = new Value();
    if ((token != null) && (token.length() > 0))
    {
      String[] parts = null;
      if (this.options.getFileOptions().getType().equals("")) {
        parts = token.split(currencySepratorForARX);
      } else {
        parts = token.split(currencySepratorForRest);
      }
      if ((parts == null) || (parts.length == 0)) {
        throw new ARImportException(ImportErrors.CURRENCY_NOT_PARSED.toDefMsg() + token);
      }
      CurrencyValue currency = new CurrencyValue();
      try
      {
        currency.setValue(BigDecimal.valueOf(Double.parseDouble(parts[0].trim())));
      }
      catch (NumberFormatException e)
      {
        NumberFormat nf = NumberFormat.getInstance();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(this.digitGroupSeparator);
        symbols.setDecimalSeparator(this.decimalSeparator);
        ((DecimalFormat)nf).setDecimalFormatSymbols(symbols);
        
        checkRealNumberFormat(parts[0].trim(), fieldInfo);
        try
        {
          Number num = nf.parse(parts[0].trim());
          symbols.setDecimalSeparator('.');
          symbols.setGroupingSeparator(',');
          NumberFormat formatter = new DecimalFormat("#0.###", symbols);
          parts[0] = formatter.format(num.doubleValue());
          currency.setValue(BigDecimal.valueOf(Double.parseDouble(parts[0])));
        }
        catch (ParseException pe)
        {
          throw new ARException(
            Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + parts[0] + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
        }
      }
      if (parts.length > 1)
      {
        if ((parts[1] != null) && (parts[1].trim().length() > 3)) {
          throw new ARImportException(ImportErrors.CURRENCY_NOT_PARSED.toDefMsg() + token);
        }
        currency.setCurrencyCode(parts[1]);
      }
      else
      {
        currency.setCurrencyCode("");
      }
      if (parts.length > 2) {
        currency.setConversionDate(Long.parseLong(parts[2].trim()));
      } else {
        currency.setConversionDate(0L);
      }
      result = new Value(currency);
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_CURRENCY.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  public Value convertAttachment(FieldInformation fieldInfo, String token)
    throws ARImportException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = new Value();
    if ((token != null) && (token.length() > 0))
    {
      token = token.replace("\\\\", "/");
      token = token.replace("\\", "/");
      if (!this.options.isSkipFileNameTruncate())
      {
        token = token.substring(2);
        logger.info("now the token is:" + token);
      }
      String workingToken = token;
      
      int extensionDot = workingToken.lastIndexOf(".");
      String extension = null;
      if (extensionDot > 0)
      {
        extension = workingToken.substring(extensionDot);
        workingToken = workingToken.substring(0, extensionDot);
      }
      if (!this.options.isSkipFileNameTruncate())
      {
        int idIndex = workingToken.lastIndexOf("_");
        if (idIndex > 0)
        {
          String idToken = workingToken.substring(idIndex + 1);
          boolean onlyDigits = true;
          
          int digitLoop = 0; 
          for (; digitLoop < idToken
            .toCharArray().length; digitLoop++)
          {
            char currentChar = idToken.toCharArray()[digitLoop];
            if (!Character.isDigit(currentChar))
            {
              onlyDigits = false;
              break;
            }
          }
          if (onlyDigits) {
            workingToken = workingToken.substring(0, idIndex);
          }
          logger.info("now the workingtoken is:" + workingToken);
        }
      }
      String name = workingToken.substring(workingToken.lastIndexOf("/") + 1);
      if (extension != null) {
        name = name + extension;
      }
      String path = this.options.getFileOptions().getPath();
      String fullPath = path + System.getProperty("file.separator") + token;
      File file = new File(fullPath);
      if ((!isInsideDirectory(new File(path + System.getProperty("file.separator")), file)) || (!file.exists()))
      {
        logger.error(MessageFormat.format(ImportErrors.ATTACHMENT_MISSING.toDefMsg(),  new Object[] {String.valueOf(fieldInfo.getFieldId()), fullPath }));
        throw new ARImportException(MessageFormat.format(ImportErrors.ATTACHMENT_MISSING.toDefMsg(), new Object[] {String.valueOf(fieldInfo.getFieldId()), fullPath }));
      }
      AttachmentValue attach = new AttachmentValue();
      attach.setName(name);
      try
      {
        attach.setValue(fullPath);
      }
      catch (IOException e)
      {
        throw new ARImportException(ImportErrors.CONVERT_ATTACHMENT_FAILED.toDefMsg(), e);
      }
      result = new Value(attach);
      if (logger.isTraceEnabled()) {
        logger.trace(MessageFormat.format(ImportErrors.CONVERT_ATTACHMENT.toDefMsg(), new Object[] { token, result, fieldInfo }));
      }
    }
    return result;
  }
  
  public Value convertDiary(FieldInformation fieldInfo, String token)
    throws ARException, ARImportException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    if (fieldInfo.getFieldId() == 15) {
      return convertStatusHistory(fieldInfo, token);
    }
    List<String> newLineTokens = this.options.getDataOptions().getNewLineTokens();
    if (newLineTokens != null) {
      for (String newLine : newLineTokens) {
        token = token.replace(newLine, "\n");
      }
    }
    Value result = new Value();
    if (StringUtils.isNotEmpty(token)) {
      try
      {
        result = new Value(DiaryListValue.decode(token));
      }
      catch (ARException e)
      {
        if (e.getLastStatus().get(0).getMessageNum() != 339L) {
          throw e;
        }
        DiaryListValue diaryValue = new DiaryListValue();
        diaryValue.add(new DiaryItem(this.options.getContext().getUser(), token, new Timestamp(new Date())));
        result = new Value(diaryValue);
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_DIARY.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  public Value convertReal(FieldInformation fieldInfo, String token)
    throws ARException, ARImportException
  {
    Value result = new Value();
    ARLogger logger = ThreadLocalStorage.getLogger();
    if ((token != null) && (token.length() > 0))
    {
      NumberFormat nf = NumberFormat.getInstance();
      DecimalFormatSymbols symbols = new DecimalFormatSymbols();
      symbols.setGroupingSeparator(this.digitGroupSeparator);
      symbols.setDecimalSeparator(this.decimalSeparator);
      ((DecimalFormat)nf).setDecimalFormatSymbols(symbols);
      
      int minimumFractionDigitLength = ((DecimalFormat)nf).getMinimumFractionDigits();
      
      checkRealNumberFormat(token.trim(), fieldInfo);
      try
      {
        Number num = nf.parse(token.trim());
        token = num.toString();
      }
      catch (ParseException e)
      {
        throw new ARException(
          Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + token + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
      }
      result = new Value(Double.parseDouble(token.trim()));
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_REAL.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  public Value convertInteger(FieldInformation fieldInfo, String token)
    throws ARException, ARImportException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = new Value();
    try
    {
      if ((token != null) && (token.length() > 0)) {
        result = new Value(Integer.parseInt(token.trim()));
      }
    }
    catch (NumberFormatException e)
    {
      throw new ARException(
        Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + token + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_INTEGER.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  public Value convertEnum(FieldInformation fieldInfo, String token)
    throws IllegalArgumentException, ARException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = null;
    if ((token != null) && (token.length() > 0)) {
      try
      {
        long longValue = Long.parseLong(token.trim());
        result = new Value(Long.valueOf(longValue), DataType.ENUM);
      }
      catch (NumberFormatException e)
      {
        long retVal = fieldInfo.getEnumValue(token);
        if (-1L == retVal) {
          throw new ARException(Arrays.asList(new StatusInfo[] {
          
            new StatusInfo(2, 306L, ImportErrors.VALUE_NOT_FALL_IN_LIMIT.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
        }
        result = new Value(Long.valueOf(retVal), DataType.ENUM);
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_ENUM.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  protected String processNewLines(String token, List<String> newLineTokens)
  {
    if (newLineTokens != null) {
      for (String newLine : newLineTokens) {
        token = token.replace(newLine, "\n");
      }
    }
    if ((this.options.getFileOptions().getType().equals("")) || (this.options.getFileOptions().getType().equals("XML")))
    {
      String backslashNewlineSentinel = "";
      token = token.replace("\\\r\n", "");
      token = token.replace("\\\n", "");
      token = token.replace("\\\\", "\\");
      token = token.replace("", "\\\r\n");
      token = token.replace("", "\\\n");
    }
    if ((this.options.getDataOptions().isStripLeading()) && (this.options.getDataOptions().isStripTrailing())) {
      token = token.trim();
    } else if (this.options.getDataOptions().isStripLeading()) {
      token = token.replaceAll("", "");
    } else if (this.options.getDataOptions().isStripTrailing()) {
      token = token.replaceAll("", "");
    }
    return token;
  }
  
  public Value getKeywordValue(FieldInformation fieldInfo, Mapping mapping)
  {
    if ((mapping.getKeyword() instanceof Integer)) {
      return new Value();
    }
    if ((mapping.getKeyword() instanceof Keyword)) {
      return new Value((Keyword)mapping.getKeyword());
    }
    return new Value();
  }
  
  public Value convertStatusHistory(FieldInformation fieldInfo, String token)
    throws ARImportException, ARException
  {
    ARLogger logger = ThreadLocalStorage.getLogger();
    Value result = new Value();
    NumberFormat nf = NumberFormat.getInstance();
    if ((fieldInfo.getFieldId() == 15) && (token != null) && (token.length() > 0))
    {
      StatusHistoryValue statusHistory = new StatusHistoryValue();
      String[] lines = token.split(statusHistorySeprator);
      for (String line : lines) {
        if (line.length() == 0)
        {
          statusHistory.add(null);
        }
        else
        {
          String[] parts = line.split(currencySepratorForARX);
          if (parts.length == 2)
          {
            String user = parts[1];
            if ((user == null) || (user.length() == 0)) {
              user = "";
            }
            try
            {
              String number = parts[0].trim();
              if (number.length() > 0)
              {
                Number num = nf.parse(number);
                statusHistory.add(new StatusHistoryItem(user, 
                  new Timestamp(num.longValue())));
              }
              else
              {
                statusHistory.add(null);
              }
            }
            catch (ParseException e)
            {
              throw new ARException(2, 340, token);
            }
          }
          else if (parts.length == 1)
          {
            if (parts[0].length() == 0) {
              statusHistory.add(null);
            } else {
              try
              {
                Number num = nf.parse(parts[0].trim());
                statusHistory.add(new StatusHistoryItem("", 
                  new Timestamp(num.longValue())));
              }
              catch (ParseException e)
              {
                throw new ARException(2, 340, token);
              }
            }
          }
          else if (parts.length == 0)
          {
            statusHistory.add(null);
          }
        }
      }
      if (!statusHistory.isEmpty()) {
        result = new Value(statusHistory, DataType.DIARY);
      } else {
        result = new Value();
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format(ImportErrors.CONVERT_STATUS_HISTORY.toDefMsg(), new Object[] { token, result, fieldInfo }));
    }
    return result;
  }
  
  private String unconvertPasswordForARExport(String token)
    throws ARImportException
  {
    String result = token;
    if ((!EncryptionHelper.validateEncryptionPrefix(token)) && (result.length() > 120)) {
      result = result.substring(0, 120);
    }
    if (EncryptionHelper.isEncrypted(result)) {
      try
      {
        result = EncryptionHelper.decrypt(token, false);
      }
      catch (AREncryptionException e)
      {
        throw new ARImportException(ImportErrors.ERROR_DECRYPTING_DATA.toDefMsg());
      }
    } else if ((result.length() != AR_MAX_HASH_SIZE) && ((result.length() != AR_MAX_HASH_SHA_256) || 
      (!result.startsWith(""))) && (result.length() >= PRE70_AR_MAX_ACCESS_NAME_SIZE))
    {
      int seed = Integer.parseInt(result.substring(PRE70_AR_MAX_ACCESS_NAME_SIZE).trim());
      
      result = decryptPassword(seed, result);
    }
    return result;
  }
  
  // Reverses the legacy character reordering and mapping of exported passwords
  private String decryptPassword(int seed, String password)
  {
    if ((password != null) && (password.length() > 0))
    {
      StringBuilder decryptBuffer = new StringBuilder(password);
      StringBuilder passwordBuffer = new StringBuilder(password);
      
      int tempInt = seed % NUM_CHAR_REORDERINGS;
      for (int i = 0; i < PRE70_AR_MAX_ACCESS_NAME_SIZE; i++) {
        for (int j = 0; j < PRE70_AR_MAX_ACCESS_NAME_SIZE; j++) {
          if (encryptCharReordering[tempInt][j] == i)
          {
            passwordBuffer.setCharAt(i, decryptBuffer.charAt(j));
            break;
          }
        }
      }
      tempInt = seed % 95;
      int tempInt2 = seed % NUM_MAPPINGS_ORDERS;
      for (int i = 0; i < PRE70_AR_MAX_ACCESS_NAME_SIZE; i++)
      {
        int tempInt4;
        if ((passwordBuffer.charAt(i) >= ' ') && (passwordBuffer.charAt(i) <= '~')) {
          tempInt4 = 32;
        } else {
          if ((passwordBuffer.charAt(i) >= 160) && (passwordBuffer.charAt(i) <= '\u00fe')) {
            tempInt4 = 160;
          } else {
            continue;
          }
        }
        passwordBuffer.setCharAt(i, 
          (char)(passwordBuffer.charAt(i) - tempInt4));
        
        int tempInt3 = tempInt;
        for (int j = 0; j < 95; j++) {
          if (encryptCharMappings[encryptCharMappingOrder[(tempInt2 + i)]][tempInt3] == passwordBuffer
            .charAt(i))
          {
            tempInt3 = tempInt3 - tempInt + tempInt4;
            if (tempInt3 < tempInt4) {
              tempInt3 += 95;
            }
            passwordBuffer.setCharAt(i, 
              (char)tempInt3);
            
            break;
          }
          if (tempInt3 >= 94) {
            tempInt3 = 0;
          } else {
            tempInt3++;
          }
        }
      }
      tempInt = seed % NUM_STRING_COMPLETIONS;
      
      int completionPosition = passwordBuffer.toString().lastIndexOf(encryptStringCompletion[tempInt]
        .charAt(0));
      if (completionPosition > 0)
      {
        String passwordEnd = passwordBuffer.substring(completionPosition, PRE70_AR_MAX_ACCESS_NAME_SIZE);
        String completionEnd = encryptStringCompletion[tempInt].substring(0, 
          PRE70_AR_MAX_ACCESS_NAME_SIZE - completionPosition);
        if (passwordEnd.equals(completionEnd)) {
          return passwordBuffer.substring(0, completionPosition);
        }
        return null;
      }
      return passwordBuffer.toString();
    }
    return password;
  }
  
  public void setDigitGroupSeparator()
  {
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getDigitGroupSeparator()))
    {
      if (this.options.getDataOptions().getDigitGroupSeparator().equalsIgnoreCase("")) {
        this.digitGroupSeparator = 160;
      } else {
        this.digitGroupSeparator = this.options.getDataOptions().getDigitGroupSeparator().charAt(0);
      }
    }
    else if (StringUtils.isNotEmpty(this.options.getDataOptions().getCustomDigitgroupSeparator()))
    {
      if (this.options.getDataOptions().getCustomDigitgroupSeparator().equalsIgnoreCase("")) {
        this.digitGroupSeparator = 160;
      } else {
        this.digitGroupSeparator = this.options.getDataOptions().getCustomDigitgroupSeparator().charAt(0);
      }
    }
    else
    {
      DecimalFormatSymbols sym;
      if (this.options.getFileOptions().getType().equals("")) {
        sym = new DecimalFormatSymbols(Locale.US);
      } else {
        sym = new DecimalFormatSymbols();
      }
      this.digitGroupSeparator = sym.getGroupingSeparator();
    }
  }
  
  public void setDecimalSeparator()
  {
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getDecimalSeparator()))
    {
      if (this.options.getDataOptions().getDecimalSeparator().equalsIgnoreCase("")) {
        this.decimalSeparator = 160;
      } else {
        this.decimalSeparator = this.options.getDataOptions().getDecimalSeparator().charAt(0);
      }
    }
    else if (StringUtils.isNotEmpty(this.options.getDataOptions().getCustomDecimalSeparator()))
    {
      if (this.options.getDataOptions().getCustomDecimalSeparator().equalsIgnoreCase("")) {
        this.decimalSeparator = 160;
      } else {
        this.decimalSeparator = this.options.getDataOptions().getCustomDecimalSeparator().charAt(0);
      }
    }
    else
    {
      DecimalFormatSymbols sym;
      if (this.options.getFileOptions().getType().equals("")) {
        sym = new DecimalFormatSymbols(Locale.US);
      } else {
        sym = new DecimalFormatSymbols();
      }
      this.decimalSeparator = sym.getDecimalSeparator();
    }
  }
  
  public void setAmPmSymbols()
  {
    DateFormatSymbols sym = new DateFormatSymbols();
    String[] amPmStrings = sym.getAmPmStrings();
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getAMString()))
    {
      this.amPmSymbols[0] = this.options.getDataOptions().getAMString();
    }
    else if (StringUtils.isNotEmpty(this.options.getDataOptions().getCustomAMString()))
    {
      this.amPmSymbols[0] = this.options.getDataOptions().getCustomAMString();
    }
    else
    {
      this.amPmSymbols[0] = amPmStrings[0];
    }
    if (StringUtils.isNotEmpty(this.options.getDataOptions().getPMString()))
    {
      this.amPmSymbols[1] = this.options.getDataOptions().getPMString();
    }
    else if (StringUtils.isNotEmpty(this.options.getDataOptions().getCustomPMString()))
    {
      this.amPmSymbols[1] = this.options.getDataOptions().getCustomPMString();
    }
    else
    {
      this.amPmSymbols[1] = amPmStrings[1];
    }
  }
  
  private void checkRealNumberFormat(String token, FieldInformation fieldInfo)
    throws ARException
  {
    int groupSeparatorIndex = token.lastIndexOf(this.digitGroupSeparator);
    int decimalSeparatorIndex = token.lastIndexOf(this.decimalSeparator);
    int decimalSeparatorCount = 0;
    int invalidCharFlag = 0;
    for (int i = 0; i < token.length(); i++)
    {
      char d = token.charAt(i);
      if (d == this.decimalSeparator) {
        decimalSeparatorCount++;
      }
      if (((i != 0) || (d != '-')) && (!Character.isDigit(d)) && (d != this.decimalSeparator) && (d != this.digitGroupSeparator)) {
        invalidCharFlag++;
      }
    }
    if ((decimalSeparatorCount > 1) || (invalidCharFlag > 0)) {
      throw new ARException(
        Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + token + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
    }
    if ((groupSeparatorIndex >= 0) && (token.charAt(0) == this.digitGroupSeparator)) {
      throw new ARException(
        Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + token + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
    }
    if ((decimalSeparatorIndex >= 0) && (groupSeparatorIndex >= 0) && (groupSeparatorIndex > decimalSeparatorIndex)) {
      throw new ARException(
        Arrays.asList(new StatusInfo[] { new StatusInfo(2, 4206L, '"' + token + '"' + ImportErrors.INVALID_VALUE.toDefMsg() + String.valueOf(fieldInfo.getFieldId()), null) }));
    }
  }
  
  private static boolean isInsideDirectory(File baseDir, File file)
  {
    try
    {
      Path base = baseDir.toPath().toAbsolutePath().normalize();
      Path target = file.toPath().toAbsolutePath().normalize();
      return target.startsWith(base);
    }
    catch (InvalidPathException e)
    {
      return false;
    }
  }
  
  private boolean isEncryptionNeededField(int id)
  {
    return new PasswordFieldEncryption(false).isEncryptionNeededField(id);
  }
}
