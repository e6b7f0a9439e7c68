/*
 * Builds the program's static lookup data in one pass. load reads the resource misc.dat, whose
 * header holds 16-bit block pointers at offsets 0 to 36, and decodes each pointed-to block into a
 * fixed-width int table. It then fills the date-card groups from one of those tables and cuts
 * message blocks 11 to 15 into their 60 entries. All tables are static fields, so every instance
 * shares one copy and each call to load overwrites it. Until load has run, the tables hold zeros
 * or are null.
 */
package app.game;

/**
 * Tables read from misc.dat, plus the entries of message blocks 11 to 15
 * split at their "%Q" markers.
 */

public final class DataTables {
    /**
     * Reads every table from misc.dat and splits the message blocks
     * provided through {@link TextBubble}.
     */
    public void load(engine.InputState key, TextBubble ui) {
        // The message blocks below are fetched through the static TextBubble.loadMessage, not
        // through this reference.
        this.source = ui;
        byte[] dat = engine.InputState.readResource("misc.dat");
        // Header word 0 points at the block holding the eight group values. They start 5 bytes
        // into the block, because off is bumped by 2 before each read, so they sit at body+5,
        // body+7, up to body+19.
        short body = engine.InputState.readShort(0, dat);
        groupOffsets = new int[8];
        for (int i = 0, off = 3; i < 8; i++) groupOffsets[i] = engine.InputState.readShort(body + (off += 2), dat);
        body = engine.InputState.readShort(6, dat);
        // Every table block uses one layout: byte 2 is the record count, and from byte 3 each
        // record is a 16-bit tag followed by its fields. The mask makes the count 0..255, so a
        // count byte above 127 is not negative. Reading stops at the first tag that differs from
        // the expected value (here 1), and the remaining rows stay all zero. For example, the
        // first profile tag sits at body+3, its fields at body+5 to body+22, and the next tag at
        // body+23.
        profileRecords = new int[(dat[2 + body] + 256) & 0xff][8];
        for (int i = 0, off = 3; i < profileRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 1) break;
            off += 2;
            profileRecords[i][0] = engine.InputState.readShort(body + off + 0, dat);
            profileRecords[i][1] = engine.InputState.readInt(body + off + 2, dat);
            profileRecords[i][2] = engine.InputState.readShort(body + off + 6, dat);
            profileRecords[i][3] = engine.InputState.readShort(body + off + 8, dat);
            profileRecords[i][4] = engine.InputState.readShort(body + off + 10, dat);
            profileRecords[i][5] = engine.InputState.readShort(body + off + 12, dat);
            profileRecords[i][6] = engine.InputState.readShort(body + off + 14, dat);
            profileRecords[i][7] = engine.InputState.readShort(body + off + 16, dat);
            off += 18;
        }
        body = engine.InputState.readShort(8, dat);
        // Same layout, with tag 5 and four 16-bit fields per record.
        entryRecords = new int[(dat[2 + body] + 256) & 0xff][4];
        for (int i = 0, off = 3; i < entryRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 5) break;
            off += 2;
            entryRecords[i][0] = engine.InputState.readShort(body + off + 0, dat);
            entryRecords[i][1] = engine.InputState.readShort(body + off + 2, dat);
            entryRecords[i][2] = engine.InputState.readShort(body + off + 4, dat);
            entryRecords[i][3] = engine.InputState.readShort(body + off + 6, dat);
            off += 8;
        }
        body = engine.InputState.readShort(10, dat);
        // Tag 10, 11-byte records. Fields read as single bytes keep Java's signed byte range, so a
        // stored 200 comes back as -56; field 4 is a 32-bit value and field 5 a 16-bit value.
        cardRecords = new int[(dat[2 + body] + 256) & 0xff][7];
        for (int i = 0, off = 3; i < cardRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 10) break;
            off += 2;
            cardRecords[i][0] = dat[body + off + 0];
            cardRecords[i][1] = dat[body + off + 1];
            cardRecords[i][2] = dat[body + off + 2];
            cardRecords[i][3] = dat[body + off + 3];
            cardRecords[i][4] = engine.InputState.readInt(body + off + 4, dat);
            cardRecords[i][5] = engine.InputState.readShort(body + off + 8, dat);
            cardRecords[i][6] = dat[body + off + 10];
            off += 11;
        }
        body = engine.InputState.readShort(12, dat);
        // Tag 15, three 16-bit fields per record.
        segmentRecords = new int[(dat[2 + body] + 256) & 0xff][3];
        for (int i = 0, off = 3; i < segmentRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 15) break;
            off += 2;
            segmentRecords[i][0] = engine.InputState.readShort(body + off + 0, dat);
            segmentRecords[i][1] = engine.InputState.readShort(body + off + 2, dat);
            segmentRecords[i][2] = engine.InputState.readShort(body + off + 4, dat);
            off += 6;
        }
        body = engine.InputState.readShort(14, dat);
        // Tag 20, eight 16-bit fields per record.
        tileRecords = new int[(dat[2 + body] + 256) & 0xff][8];
        for (int i = 0, off = 3; i < tileRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 20) break;
            off += 2;
            tileRecords[i][0] = engine.InputState.readShort(body + off + 0, dat);
            tileRecords[i][1] = engine.InputState.readShort(body + off + 2, dat);
            tileRecords[i][2] = engine.InputState.readShort(body + off + 4, dat);
            tileRecords[i][3] = engine.InputState.readShort(body + off + 6, dat);
            tileRecords[i][4] = engine.InputState.readShort(body + off + 8, dat);
            tileRecords[i][5] = engine.InputState.readShort(body + off + 10, dat);
            tileRecords[i][6] = engine.InputState.readShort(body + off + 12, dat);
            tileRecords[i][7] = engine.InputState.readShort(body + off + 14, dat);
            off += 16;
        }
        body = engine.InputState.readShort(16, dat);
        // Tag 25, five 16-bit fields per record.
        statRecords = new int[(dat[2 + body] + 256) & 0xff][5];
        for (int i = 0, off = 3; i < statRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 25) break;
            off += 2;
            statRecords[i][0] = engine.InputState.readShort(body + off + 0, dat);
            statRecords[i][1] = engine.InputState.readShort(body + off + 2, dat);
            statRecords[i][2] = engine.InputState.readShort(body + off + 4, dat);
            statRecords[i][3] = engine.InputState.readShort(body + off + 6, dat);
            statRecords[i][4] = engine.InputState.readShort(body + off + 8, dat);
            off += 10;
        }
        body = engine.InputState.readShort(18, dat);
        // Tag 30, three 16-bit fields per record.
        levelRecords = new int[(dat[2 + body] + 256) & 0xff][3];
        for (int i = 0, off = 3; i < levelRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 30) break;
            off += 2;
            levelRecords[i][0] = engine.InputState.readShort(body + off + 0, dat);
            levelRecords[i][1] = engine.InputState.readShort(body + off + 2, dat);
            levelRecords[i][2] = engine.InputState.readShort(body + off + 4, dat);
            off += 6;
        }
        body = engine.InputState.readShort(20, dat);
        // Tag 35, three signed bytes per record.
        computerOdds = new int[(dat[2 + body] + 256) & 0xff][3];
        for (int i = 0, off = 3; i < computerOdds.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 35) break;
            off += 2;
            computerOdds[i][0] = dat[body + off + 0];
            computerOdds[i][1] = dat[body + off + 1];
            computerOdds[i][2] = dat[body + off + 2];
            off += 3;
        }
        body = engine.InputState.readShort(22, dat);
        // Tag 40, 14-byte records: a byte, 16-bit values at offsets 1 and 3, a 32-bit value at 5,
        // then five bytes. Rows 21 to 40 feed the date-card groups below, so this block's count
        // byte must be at least 41 or those copies throw ArrayIndexOutOfBoundsException.
        dateCardRecords = new int[(dat[2 + body] + 256) & 0xff][9];
        for (int i = 0, off = 3; i < dateCardRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 40) break;
            off += 2;
            dateCardRecords[i][0] = dat[body + off + 0];
            dateCardRecords[i][1] = engine.InputState.readShort(body + off + 1, dat);
            dateCardRecords[i][2] = engine.InputState.readShort(body + off + 3, dat);
            dateCardRecords[i][3] = engine.InputState.readInt(body + off + 5, dat);
            dateCardRecords[i][4] = dat[body + off + 9];
            dateCardRecords[i][5] = dat[body + off + 10];
            dateCardRecords[i][6] = dat[body + off + 11];
            dateCardRecords[i][7] = dat[body + off + 12];
            dateCardRecords[i][8] = dat[body + off + 13];
            off += 14;
        }
        // The common group is always 1..20 and does not depend on the file.
        for (int i = 0; i < commonDateCards.length; i++) commonDateCards[i] = i + 1;
        for (int i = 0; i < 9; i++) {
            // Row i describes record 32+i, so rows 0..8 cover records 32..40.
            specialDateCards[i][0] = i + 32;
            specialDateCards[i][1] = dateCardRecords[i + 32][5];
            specialDateCards[i][2] = 0;
        }
        // Values above 12 wrap around to 1..12
        for (int i = 0; i < 11; i++) {
            seasonalDateCards[i][0] = i + 21;
            // k starts at 1 because slot 0 holds the record index, and the range runs from field 6
            // to field 7 inclusive. For example, 11 to 14 yields 11, 12, 1, 2 in slots 1 to 4.
            // Only ten slots are free, so a range of more than ten values overruns the row. If
            // field 7 is below field 6, nothing is written, and slots past the range keep what
            // they held before.
            for (int j = dateCardRecords[i + 21][6], k = 1; j <= dateCardRecords[i + 21][7]; j++, k++) {
                seasonalDateCards[i][k] = (j > 12) ? j - 12 : j;
            }
        }
        body = engine.InputState.readShort(24, dat);
        // Tag 45, eight signed bytes per record.
        dateQuestionRecords = new int[(dat[2 + body] + 256) & 0xff][8];
        for (int i = 0, off = 3; i < dateQuestionRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 45) break;
            off += 2;
            dateQuestionRecords[i][0] = dat[body + off + 0];
            dateQuestionRecords[i][1] = dat[body + off + 1];
            dateQuestionRecords[i][2] = dat[body + off + 2];
            dateQuestionRecords[i][3] = dat[body + off + 3];
            dateQuestionRecords[i][4] = dat[body + off + 4];
            dateQuestionRecords[i][5] = dat[body + off + 5];
            dateQuestionRecords[i][6] = dat[body + off + 6];
            dateQuestionRecords[i][7] = dat[body + off + 7];
            off += 8;
        }
        body = engine.InputState.readShort(26, dat);
        // Tag 50, 9-byte records: five bytes, then a 32-bit value at offset 5.
        giftRecords = new int[(dat[2 + body] + 256) & 0xff][6];
        for (int i = 0, off = 3; i < giftRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 50) break;
            off += 2;
            giftRecords[i][0] = dat[body + off + 0];
            giftRecords[i][1] = dat[body + off + 1];
            giftRecords[i][2] = dat[body + off + 2];
            giftRecords[i][3] = dat[body + off + 3];
            giftRecords[i][4] = dat[body + off + 4];
            giftRecords[i][5] = engine.InputState.readInt(body + off + 5
                , dat);
            off += 9;
        }
        body = engine.InputState.readShort(28, dat);
        // Tag 55, seven signed bytes per record.
        eventRecords = new int[(dat[2 + body] + 256) & 0xff][7];
        for (int i = 0, off = 3; i < eventRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 55) break;
            off += 2;
            eventRecords[i][0] = dat[body + off + 0];
            eventRecords[i][1] = dat[body + off + 1];
            eventRecords[i][2] = dat[body + off + 2];
            eventRecords[i][3] = dat[body + off + 3];
            eventRecords[i][4] = dat[body + off + 4];
            eventRecords[i][5] = dat[body + off + 5];
            eventRecords[i][6] = dat[body + off + 6];
            off += 7;
        }
        body = engine.InputState.readShort(30, dat);
        // Tag 60, 12-byte records mixing 16-bit values at offsets 0, 3 and 5 with single bytes.
        catchGameRecords = new int[(dat[2 + body] + 256) & 0xff][9];
        for (int i = 0, off = 3; i < catchGameRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 60) break;
            off += 2;
            catchGameRecords[i][0] = engine.InputState.readShort(body + off + 0, dat);
            catchGameRecords[i][1] = dat[body + off + 2];
            catchGameRecords[i][2] = engine.InputState.readShort(body + off + 3, dat);
            catchGameRecords[i][3] = engine.InputState.readShort(body + off + 5, dat);
            catchGameRecords[i][4] = dat[body + off + 7];
            catchGameRecords[i][5] = dat[body + off + 8];
            catchGameRecords[i][6] = dat[body + off + 9];
            catchGameRecords[i][7] = dat[body + off + 10];
            catchGameRecords[i][8] = dat[body + off + 11];
            off += 12;
        }
        body = engine.InputState.readShort(32, dat);
        // Tag 65, 11-byte records: six bytes, a 32-bit value at offset 6, then one byte.
        raceRecords = new int[(dat[2 + body] + 256) & 0xff][8];
        for (int i = 0, off = 3; i < raceRecords.length; i++) {
            if (engine.InputState.readShort(body + off, dat) != 65) break;
            off += 2;
            raceRecords[i][0] = dat[body + off + 0];
            raceRecords[i][1] = dat[body + off + 1];
            raceRecords[i][2] = dat[body + off + 2];
            raceRecords[i][3] = dat[body + off + 3];
            raceRecords[i][4] = dat[body + off + 4];
            raceRecords[i][5] = dat[body + off + 5];
            raceRecords[i][6] = engine.InputState.readInt(body + off + 6
                , dat);
            raceRecords[i][7] = dat[body + off + 10];
            off += 11;
        }
        // Header words 2 and 4 point at blocks of five 32-bit values, read from byte 5 in 4-byte
        // steps without checking a tag or count.
        body = engine.InputState.readShort(2, dat);
        versionOffsets = new int[5];
        for (int i = 0, off = 5; i < 5; i++, off += 4)
            versionOffsets[i] = engine.InputState.readInt(body + off, dat);
        body = engine.InputState.readShort(4, dat);
        versionValues = new int[5];
        for (int i = 0, off = 5; i < 5; i++, off += 4) versionValues[i] = engine.InputState.readInt(body + off, dat);
        body = engine.InputState.readShort(34, dat);
        monthPriceLevels = new int[12];
        // Each month block holds a tag of 90 at byte 3, followed by twelve 16-bit values from byte
        // 5. With any other tag the array stays all zero.
        if (engine.InputState.readShort(body + 3, dat) == 90) {
            for (int i = 0, off = 5; i < 12; i++, off += 2)
                monthPriceLevels[i] = engine.InputState.readShort(body + off, dat);
        }
        body = engine.InputState.readShort(36, dat);
        monthLandValues = new int[12];
        if (engine.InputState.readShort(body + 3, dat) == 90) {
            for (int i = 0, off = 5; i < 12; i++, off += 2)
                monthLandValues[i] = engine.InputState.readShort(body + off, dat);
        }
        // Only the first five of the ten outer slots are filled below; slots 5 to 9 stay null.
        textPages = new String[10][60][];
        // Each of the message blocks 11..15 holds 60 entries ended by "%Q";
        // every entry is split again at "%Q", except at its very first character
        int sep = 0;
        int now1 = 0;
        int laps = 0;
        String section_Q = new String();
        String bf = new String();
        String[] sbArray = new String[30];
        for (int j = 0; j < 5; j++) {
            // Block 11+j lands in textPages[j].
            section_Q = TextBubble.loadMessage(11 + j);
            int pos = 0;
            for (int k = 0; k < 60; k++) {
                // When fewer than 60 markers remain, indexOf returns -1 and substring(pos, -1)
                // throws StringIndexOutOfBoundsException, so each block needs at least 60 markers;
                // text after the 60th is ignored. Setting pos to sep + 2 skips both marker
                // characters: in "AB%QC%Q", entry 0 is "AB", pos becomes 4, and entry 1 is "C".
                sep = section_Q.indexOf("%Q", pos);
                bf = section_Q.substring(pos, sep);
                pos = sep + 2;
                laps = 1;
                now1 = 0;
                while ((sep = bf.indexOf("%Q", now1)) > 0) {
                    sbArray[laps - 1] = bf.substring(now1, sep);
                    laps++;
                    now1 = sep + 2;
                }
                sbArray[laps - 1] = bf.substring(now1, bf.length());
                // The parts are copied out of the shared scratch array into an array of exact
                // length, because sbArray is reused for every entry.
                textPages[j][k] = new String[laps];
                for (int i = 0; i < laps; i++) {
                    textPages[j][k][i] = sbArray[i];
                }
            }
        }
        for (int k = 0; k < 60; k++) {
            // The flat arrays take part 0 of each entry, from blocks 11 to 15 in order: cards,
            // events, date cards, textRow3, gifts.
            cardTexts[k] = textPages[0][k][0];
            eventTexts[k] = textPages[1][k][0];
            dateCardTexts[k] = textPages[2][k][0];
            textRow3[k] = textPages[3][k][0];
            giftTexts[k] = textPages[4][k][0];
        }
    }

  /** Shape records 32..40: index, that record's field 5, and 0. */
  public static int[][] specialDateCards = new int[9][3];
  /** Shape records 21..31: index, then the range from field 6 to field 7, wrapped to 1..12. */
  public static int[][] seasonalDateCards = new int[11][11];
  /** Record tables read from misc.dat. */
  public static int[][] profileRecords, entryRecords, cardRecords, segmentRecords, tileRecords, statRecords, levelRecords, computerOdds, dateCardRecords, dateQuestionRecords, giftRecords, eventRecords, catchGameRecords, raceRecords;

  /**
   * Twelve values each, one per month slot 0..11, from the blocks at header words 34 and 36. They
   * are all zero when that block's tag is not 90.
   */
  public static int[] monthPriceLevels, monthLandValues;

  /** Eight values read from the first misc.dat block. */
  public static int[] groupOffsets;

  // ────────────────────────────────────────────────────────────────────
  // Message text
  // ────────────────────────────────────────────────────────────────────
  /** First part of each of the 60 entries of message blocks 11..15. */
  public static String[] cardTexts = new String[60], eventTexts = new String[60],
    dateCardTexts = new String[60], textRow3 = new String[60], giftTexts = new String[60];

  /** Message entries split at "%Q": [block][entry][part]. */
  public static String[][][] textPages;

  /** Filled with 1..20. */
  public static int[] commonDateCards = new int[20];

  /**
   * Five 32-bit values each, from the blocks at header words 2 and 4.
   */
  public static int[] versionOffsets, versionValues;

  /**
   * Labels for places 1 to 5, index 0 being first place.
   */
  public static final String[] ordinalNames = {"1ST", "2ND", "3RD", "4TH", "5TH"};

  /**
   * The TextBubble passed to the most recent load call.
   */
  public TextBubble source;
}
