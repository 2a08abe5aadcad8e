package com.zaldetra.arsys.apiext.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.api.AttachmentValue;
import com.zaldetra.arsys.api.CharacterFieldLimit;
import com.zaldetra.arsys.api.CurrencyValue;
import com.zaldetra.arsys.api.DataType;
import com.zaldetra.arsys.api.DiaryListValue;
import com.zaldetra.arsys.api.StatusHistoryValue;
import com.zaldetra.arsys.api.Time;
import com.zaldetra.arsys.api.Timestamp;
import com.zaldetra.arsys.api.Value;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {

  @TempDir
  Path dir;

  private final DataOptions dataOptions = new DataOptions();

  private Converter converter( String type ) {
    return new Converter(new ImportOptions(new ARServerUser("Demo", "", "srv", 0), dataOptions,
        new FileOptions("data." + type, type, dir.toString())));
  }

  private static FieldInformation field( DataType type ) {
    return new FieldInformation(536870913, type, null, List.of("New", "Done"));
  }

  private static int code( ARException e ) {
    return (int) e.getLastStatus().get(0).getMessageNum();
  }

  @Test
  void convertsEachDataType() throws Exception {
    Converter csv = converter("CSV");
    assertEquals(42, csv.convertToARValue(field(DataType.INTEGER), " 42").getValue());
    assertEquals(1.5, csv.convertToARValue(field(DataType.REAL), "1.5").getValue());
    assertEquals("3.25", csv.convertToARValue(field(DataType.DECIMAL), "3.25").getValue());
    assertEquals(1L, csv.convertToARValue(field(DataType.ENUM), "done").getValue());
    assertEquals(0L, csv.convertToARValue(field(DataType.ENUM), "0").getValue());
    assertEquals("a line", csv.convertToARValue(field(DataType.CHAR), "a line").getValue());
    assertEquals(null, csv.convertToARValue(field(DataType.CHAR), "\"\"").getValue());

    CurrencyValue currency = (CurrencyValue) csv.convertToARValue(field(DataType.CURRENCY), "12.34 USD").getValue();
    assertEquals(new BigDecimal("12.34"), currency.getValue());
    assertEquals("USD", currency.getCurrencyCode());

    DiaryListValue diary = (DiaryListValue) csv.convertToARValue(field(DataType.DIARY), "a note").getValue();
    assertEquals("a note", diary.get(0).getText());
    DiaryListValue encoded = (DiaryListValue) csv.convertToARValue(field(DataType.DIARY), "100\u0004Ann\u0004first").getValue();
    assertEquals("Ann", encoded.get(0).getUser());

    StatusHistoryValue history = (StatusHistoryValue) csv.convertToARValue(new FieldInformation(15, DataType.DIARY, null, null),
        "1700000000\u0004Ann\u0003\u0003200").getValue();
    assertEquals(3, history.size());
    assertEquals("Ann", history.get(0).getUser());
    assertEquals(null, history.get(1));

    Value seconds = csv.convertToARValue(field(DataType.TIME), "1700000000");
    assertEquals(1700000000L, ((Timestamp) seconds.getValue()).getValue());
  }

  @Test
  void badValuesGiveStatusErrors() {
    Converter csv = converter("CSV");
    assertEquals(4206, code(assertThrows(ARException.class, () -> csv.convertToARValue(field(DataType.INTEGER), "4x"))));
    assertEquals(4206, code(assertThrows(ARException.class, () -> csv.convertToARValue(field(DataType.REAL), "1.2.3"))));
    assertEquals(4206, code(assertThrows(ARException.class, () -> csv.convertToARValue(field(DataType.REAL), ",5"))));
    assertEquals(306, code(assertThrows(ARException.class, () -> csv.convertToARValue(field(DataType.ENUM), "Bogus"))));
    assertThrows(ARImportException.class, () -> csv.convertToARValue(field(DataType.CURRENCY), "1 DOLLAR"));
    // Text dates and date/times fail: the date ranges of the Converter are emptied.
    dataOptions.setDateFormat("yyyy-MM-dd");
    dataOptions.setCustomDateTimeFormats(List.of("yyyy-MM-dd HH:mm"));
    assertThrows(ARImportException.class, () -> converter("CSV").convertToARValue(field(DataType.DATE), "2024-05-01"));
    assertThrows(ARImportException.class, () -> converter("CSV").convertToARValue(field(DataType.TIME), "2024-05-01 10:30"));
  }

  @Test
  void truncatesToTheFieldLimit() throws Exception {
    dataOptions.setTruncate(true);
    FieldInformation chars = new FieldInformation(8, DataType.CHAR, new CharacterFieldLimit(3, 1), null);
    assertEquals("abc", converter("CSV").convertToARValue(chars, "abcdef").getValue());
    FieldInformation bytes = new FieldInformation(8, DataType.CHAR, new CharacterFieldLimit(2, 0), null);
    assertEquals("a", converter("CSV").convertToARValue(bytes, "a\u00e9\u00e9").getValue());
  }

  @Test
  void timesWithACustomFormat() throws Exception {
    dataOptions.setCustomTimeFormats(List.of("HH:mm:ss"));
    Converter csv = converter("CSV");
    assertEquals(3600 + 120 + 3, ((Time) csv.convertToARValue(field(DataType.TIME_OF_DAY), "01:02:03").getValue()).getValue());
    assertThrows(ARImportException.class, () -> csv.convertToARValue(field(DataType.TIME_OF_DAY), "noon"));
  }

  @Test
  void attachmentsInsideTheDataFolder() throws Exception {
    Files.write(dir.resolve("report_12.txt"), new byte[] { 1, 2 });
    Converter csv = converter("CSV");
    AttachmentValue attachment = (AttachmentValue) csv.convertToARValue(field(DataType.ATTACHMENT), ".\\report_12.txt").getValue();
    assertEquals("report.txt", attachment.getName());
    assertArrayEquals(new byte[] { 1, 2 }, attachment.getContent());
    assertThrows(ARImportException.class, () -> csv.convertToARValue(field(DataType.ATTACHMENT), ".\\..\\secret.txt"));
  }
}
