/*
 * Builds a bitmap font from the distinct characters of a UTF-8 text file. Each glyph is measured
 * with one Paint and packed row by row into square pages. The pages are drawn white onto
 * transparent bitmaps, which encodePng turns into grayscale PNGs holding the alpha coverage, and
 * the glyphs are described in a binary BMFont version 3 record. The glyph list is sorted before
 * packing, so page order, atlas positions and the chars block all follow ascending code point. The
 * .fnt names each page as fontName, an underscore, a zero-padded index and ".png", so the caller
 * stores result.pages under those names.
 */
package com.dorritec.polnav.mobile.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Generates a binary BMFont (.fnt) and its PNG pages from the characters of a text file.
 */
public class BmFontGenerator {
    /**
     * Holds the two outputs of generate: data is the finished .fnt record, and pages holds one PNG
     * per packed page that encoded.
     */
    public static class FontResult {
        public byte[] data;             // .fnt binary data
        public List<byte[]> pages = new ArrayList<>(); // .png bytes
    }

    /**
     * Returns null when the path is null or empty, textureSize is not positive, or the file is
     * missing, unreadable or empty; otherwise returns a FontResult. fontName must be non-null,
     * since it is searched and encoded unconditionally.
     */
    public static FontResult generate(String fontFilePath, Typeface typeface, float fontSizePx, String fontName, int textureSize, int padding) {
        if (fontFilePath == null || fontFilePath.isEmpty() || textureSize <= 0) return null;
        String fileContent;
        try {
            File f = new File(fontFilePath);
            if (!f.exists()) {
                Log.e("BMFontGenerator", "找不到指定的文字檔: " + fontFilePath);
                return null;
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) text.append(line);
            }
            // Lines are joined without separators, so line breaks never become glyphs.
            fileContent = text.toString();
        } catch (Exception e) {
            Log.e("BMFontGenerator", "讀取文字檔失敗: " + e.getMessage());
            return null;
        }

        if (fileContent.isEmpty()) return null;

        // A. 收集字元並去重
        Set<String> uniqueChars = new HashSet<>();
        List<GlyphInfo> glyphs = new ArrayList<>();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (typeface != null) paint.setTypeface(typeface);
        // When fontName contains "Bold", the default bold typeface replaces any typeface passed
        // in.
        if (fontName.contains("Bold")) paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSizePx);
        paint.setColor(Color.WHITE);

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Every glyph cell is one line tall. For example, ascent -18.6 and descent 4.9 give a
        // lineHeight of ceil(23.5) = 24 and an originOffset of ceil(18.6) = 19, the baseline's
        // distance below the cell top.
        int lineHeight = (int) Math.ceil(fm.descent - fm.ascent);
        int originOffset = (int) Math.ceil(-fm.ascent);

        // 自動逐字拆分 (支援中文)
        int len = fileContent.length();
        for (int i = 0; i < len; ) {
            // Walks by code point, so a surrogate pair becomes one glyph and i advances by two
            // chars.
            int codePoint = fileContent.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            // trim strips characters up to U+0020, so spaces, tabs and control characters get no
            // glyph; the set keeps only the first occurrence of each character.
            if (!ch.trim().isEmpty() && !uniqueChars.contains(ch)) {
                uniqueChars.add(ch);
                GlyphInfo g = new GlyphInfo();
                g.text = ch;
                g.codePoint = codePoint;
                g.width = (int) Math.ceil(paint.measureText(ch));
                g.height = lineHeight;
                // Advance equals the measured width, so the .fnt carries no spacing beyond it.
                g.advance = g.width;

                // A glyph whose padded cell cannot fit on one page is dropped without logging.
                if (g.width + padding * 2 <= textureSize && g.height + padding * 2 <= textureSize) {
                    glyphs.add(g);
                }
            }
            i += Character.charCount(codePoint);
        }

        // 按照 codePoint 排序
        Collections.sort(glyphs, new Comparator<GlyphInfo>() {
            @Override
            public int compare(GlyphInfo o1, GlyphInfo o2) {
                return Integer.compare(o1.codePoint, o2.codePoint);
            }
        });

        // B. 排版 (裝箱)
        List<List<GlyphInfo>> pages = new ArrayList<>();
        pages.add(new ArrayList<>());

        // Shelf packing: cx moves right along a row and rowHeight tracks the tallest slot. A slot
        // that would overflow the row starts a new row at cy + rowHeight, and one that would
        // overflow the bottom opens a new page. Example: textureSize 256, padding 2 and 30x40
        // glyphs give 34x44 slots, 7 per row (238 px) and 5 rows (220 px), so the 36th glyph opens
        // page 1.
        int cx = 0, cy = 0, rowHeight = 0, currentPage = 0;

        for (GlyphInfo g : glyphs) {
            int slotW = g.width + padding * 2;
            int slotH = g.height + padding * 2;

            if (cx + slotW > textureSize) { cy += rowHeight; cx = 0; rowHeight = 0; }
            if (cy + slotH > textureSize) { currentPage++; pages.add(new ArrayList<>()); cx=0; cy=0; rowHeight=0; }

            // bounds exclude the padding; only this inner rectangle is written as the glyph's x,
            // y, width and height.
            g.bounds.set(cx + padding, cy + padding, cx + padding + g.width, cy + padding + g.height);
            g.page = currentPage;

            pages.get(currentPage).add(g);
            cx += slotW;
            rowHeight = Math.max(rowHeight, slotH);
        }

        FontResult result = new FontResult();

        // C. 生成圖片 (PNG Bytes)
        for (int pIdx = 0; pIdx < pages.size(); pIdx++) {
            Bitmap atlas = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(atlas);
            // Clears to fully transparent so untouched pixels encode as gray 0.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (GlyphInfo g : pages.get(pIdx)) {
                // Drawing at top + originOffset places the baseline so that the ascent fills the
                // cell from its top edge.
                c.drawText(g.text, g.bounds.left, g.bounds.top + originOffset, paint);
            }

            // 編碼 PNG
            try {
                byte[] pngBytes = encodePng(atlas);
                result.pages.add(pngBytes);
            } catch (Exception e) {
                // A page that fails to encode is logged and skipped, leaving result.pages shorter
                // than the page count written to the .fnt.
                Log.e("BMFontGenerator", "PNG 編碼失敗", e);
            }
            // Each atlas is released once its PNG bytes exist, so only one page bitmap is held at
            // a time.
            atlas.recycle();
        }

        // D. 生成 .fnt 二進位
        // BMF Version 3
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        // All multi-byte fields of the BMFont record are little-endian, unlike the big-endian PNG
        // data.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Magic
        buffer.put((byte)'B'); buffer.put((byte)'M'); buffer.put((byte)'F'); buffer.put((byte)3);

        // --- Info Block (Type 1) ---
        byte[] fontNameBytes = fontName.getBytes(StandardCharsets.UTF_8);
        // The 14 fixed bytes are fontSize 2, bitField 1, charSet 1, stretchH 2, aa 1, four
        // paddings 4, two spacings 2 and outline 1, followed by the name and its terminator.
        int infoBlockSize = 14 + 1 + fontNameBytes.length; // Fixed size + string + null

        buffer.put((byte)1); // Block Type
        buffer.putInt(infoBlockSize); // Size

        // The pixel size is truncated to a whole number, so 23.7 is stored as 23.
        buffer.putShort((short)fontSizePx); // fontSize
        buffer.put((byte)3); // bitField
        buffer.put((byte)0); // charSet
        buffer.putShort((short)100); // stretchH
        buffer.put((byte)1); // aa
        buffer.put((byte)padding); // padding up
        buffer.put((byte)padding); // padding right
        buffer.put((byte)padding); // padding down
        buffer.put((byte)padding); // padding left
        buffer.put((byte)1); // spacing x
        buffer.put((byte)1); // spacing y
        buffer.put((byte)0); // outline

        buffer.put(fontNameBytes);
        buffer.put((byte)0); // null terminator

        // --- Common Block (Type 2) ---
        buffer.put((byte)2);
        // The 15 bytes are five shorts (lineHeight, base, scaleW, scaleH, pages) plus five
        // single-byte fields.
        buffer.putInt(15); // Fixed size

        buffer.putShort((short)lineHeight);
        // originOffset is written as the base, the baseline's distance from the line top.
        buffer.putShort((short)originOffset);
        buffer.putShort((short)textureSize);
        buffer.putShort((short)textureSize);
        buffer.putShort((short)pages.size());
        buffer.put((byte)0); // packed
        buffer.put((byte)1); // alphaChannel
        buffer.put((byte)0); // redChannel
        buffer.put((byte)0); // greenChannel
        buffer.put((byte)0); // blueChannel

        // --- Pages Block (Type 3) ---
        ByteArrayOutputStream pagesStream = new ByteArrayOutputStream();
        // Example: fontName "Hei" with 12 pages pads to the width of "11", giving "Hei_00.png"
        // through "Hei_11.png".
        for (int i = 0; i < pages.size(); i++) {
            // The caller must save result.pages[i] under exactly this name.
            // Indices are zero-padded so that every page name has the same length.
            String idx = String.valueOf(i);
            while (idx.length() < String.valueOf(pages.size() - 1).length()) idx = "0" + idx;
            String pngName = fontName + "_" + idx + ".png";
            try {
                pagesStream.write(pngName.getBytes(StandardCharsets.UTF_8));
                pagesStream.write(0); // Null terminator
            } catch (Exception e) {
            }
        }
        byte[] pagesBytes = pagesStream.toByteArray();

        buffer.put((byte)3);
        buffer.putInt(pagesBytes.length);
        buffer.put(pagesBytes);

        // --- Chars Block (Type 4) ---
        int charBlockSize = glyphs.size() * 20; // 20 bytes per char
        buffer.put((byte)4);
        buffer.putInt(charBlockSize);

        for (GlyphInfo g : glyphs) {
            buffer.putInt(g.codePoint); // id (int32)
            buffer.putShort((short)g.bounds.left); // x
            buffer.putShort((short)g.bounds.top); // y
            buffer.putShort((short)g.width); // width
            buffer.putShort((short)g.height); // height
            // Offsets stay 0 because each cell already spans the full line height with the
            // baseline at originOffset.
            buffer.putShort((short)0); // xoffset
            buffer.putShort((short)0); // yoffset
            buffer.putShort((short)g.advance); // xadvance
            // The page index is stored in one byte, so indices above 255 wrap.
            buffer.put((byte)g.page); // page
            buffer.put((byte)15); // chnl (All)
        }

        // 輸出 byte[]
        byte[] finalData = new byte[buffer.position()];
        ((Buffer) buffer).rewind();
        // position marks how many bytes were written, so only that prefix of the 1 MB buffer is
        // copied out.
        buffer.get(finalData);
        result.data = finalData;

        return result;
    }

    // 手動 PNG 編碼器 (記憶體版)
    private static byte[] encodePng(Bitmap bitmap) throws Exception {
        // Writes an 8-bit grayscale PNG in memory (signature, IHDR, one IDAT, IEND), taking each
        // pixel's alpha as its gray level.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // PNG Header
        dos.write(new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A});

        // IHDR Chunk
        ByteArrayOutputStream ihdrDataBaos = new ByteArrayOutputStream();
        DataOutputStream ihdrDos = new DataOutputStream(ihdrDataBaos);
        ihdrDos.writeInt(width);
        ihdrDos.writeInt(height);
        ihdrDos.writeByte(8); // Bit depth
        ihdrDos.writeByte(0); // Color type (Grayscale)
        // The last three IHDR bytes select compression method 0, filter method 0 and no
        // interlacing.
        ihdrDos.writeByte(0);
        ihdrDos.writeByte(0);
        ihdrDos.writeByte(0);
        writeChunk(dos, "IHDR", ihdrDataBaos.toByteArray());

        // IDAT Chunk
        byte[] rawData = new byte[height * (width + 1)]; // one gray byte per pixel + filter byte per row
        int rawIdx = 0;
        for (int y = 0; y < height; y++) {
            rawData[rawIdx++] = 0; // No Filter
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                // 以 Alpha 值作為灰階
                rawData[rawIdx++] = (byte) ((p >>> 24) & 0xFF);       // Alpha
            }
        }

        // 壓縮 (Deflate)
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(rawData);
        deflater.finish();

        ByteArrayOutputStream dataZipBaos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // deflate fills at most 1024 bytes per call, so the loop repeats until finish() has
        // drained all compressed output.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            dataZipBaos.write(buffer, 0, count);
        }
        deflater.end();

        writeChunk(dos, "IDAT", dataZipBaos.toByteArray());

        // IEND Chunk
        writeChunk(dos, "IEND", new byte[0]);
        dos.flush();

        return baos.toByteArray();
    }

    /**
     * Writes a PNG chunk as a big-endian length, the ASCII type, the data and a CRC-32 computed
     * over type and data but not over the length.
     */
    private static void writeChunk(DataOutputStream dos, String type, byte[] data) throws Exception {
        dos.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        dos.write(typeBytes);
        dos.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        dos.writeInt((int) crc.getValue());
    }

    /**
     * Per-glyph state shared by measuring, packing, drawing and the chars block. width, height and
     * advance are set while measuring; bounds and page are set while packing.
     */
    public static class GlyphInfo {
        public String text;
        public int codePoint;
        public int width, height, advance;
        public Rect bounds = new Rect();
        public int page;
    }
}
