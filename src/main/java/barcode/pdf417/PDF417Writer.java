/*
 * Encodes a string as a PDF417 BitMatrix through ZXing's PDF417 encoder. encode checks the format
 * and applies hints for compaction, dimensions, margin, error correction level and charset.
 * generateBarcodeLogic then builds the symbol, rotates it to match the requested orientation and
 * picks the largest whole scale that fits. buildBitMatrix copies the result into a matrix padded
 * by the margin, bottom row first. Without hints the margin is 30 and the error correction level
 * is 2.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

public final class PDF417Writer implements Writer {

	private static final int DEFAULT_MARGIN = 30;
	private static final int DEFAULT_ERROR_CORRECTION = 2;

	/**
	 * Pads the module matrix by margin on every side and walks y upward, so input row 0 lands at
	 * the bottom. With 3 rows and margin 30 the height is 63, and rows 0, 1 and 2 go to y = 32, 31
	 * and 30.
	 */
	private static BitMatrix buildBitMatrix(byte[][] input, int margin) {
		int outputWidth = input[0].length + 2 * margin;
		int outputHeight = input.length + 2 * margin;
		BitMatrix output = new BitMatrix(outputWidth, outputHeight);
		output.clear();
		int y = output.getHeight() - margin - 1;

		for (int row = 0; row < input.length; ++row) {
			byte[] inputRow = input[row];

			for (int x = 0; x < input[0].length; ++x) {
				if (inputRow[x] == 1) {
					output.set(x + margin, y);
				}
			}

			--y;
		}

		return output;
	}

	private static BitMatrix generateBarcodeLogic(
			PDF417 encoder, String contents, int errorCorrectionLevel, int width,
			int height, int margin) throws WriterException {

		encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
		// Each module is one pixel wide and four tall; this matrix only decides orientation and
		// scale unless the scale turns out to be 1 or less.
		byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
		boolean rotated = false;

		// rotate when the requested orientation does not match the barcode's
		if (height > width ^ originalScale[0].length < originalScale.length) {
			originalScale = rotate90(originalScale);
			rotated = true;
		}

		// Integer division picks the largest whole factor that fits both sides. A 100x40 matrix in
		// a 300x200 target gives scaleX 3 and scaleY 5, so scale is 3.
		int scaleX = width / originalScale[0].length;
		int scaleY = height / originalScale.length;
		int scale;
		if (scaleX < scaleY) {
			scale = scaleX;
		} else {
			scale = scaleY;
		}

		// The matrix is regenerated scale wide by scale*4 tall to keep the 1:4 module shape, then
		// rotated again if needed. A scale of 0 or 1 keeps the unscaled matrix, which can be
		// larger than the requested size.
		if (scale > 1) {
			byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
			if (rotated) {
				scaledMatrix = rotate90(scaledMatrix);
			}

			return buildBitMatrix(scaledMatrix, margin);
		} else {
			return buildBitMatrix(originalScale, margin);
		}
	}

	/**
	 * Turns the matrix a quarter turn: the element at row y, column x moves to row x, column
	 * rows-1-y, so the first input row becomes the last output column.
	 */
	private static byte[][] rotate90(byte[][] input) {
		int[] dimensions = new int[] { input[0].length, input.length };
		byte[][] output = (byte[][]) Array
				.newInstance(Byte.TYPE, dimensions);

		for (int y = 0; y < input.length; ++y) {
			int offset = input.length - y - 1;

			for (int x = 0; x < input[0].length; ++x) {
				output[x][offset] = input[y][x];
			}
		}

		return output;
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format,
			int width, int height) throws WriterException {
		return this.encode(contents, format, width, height,
				(Map) null);
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format,
			int width, int height, Map<EncodeHintType, ?> hints)
			throws WriterException {
		// Any format other than PDF_417 throws IllegalArgumentException before any hint is read.
		if (format != BarcodeFormat.PDF_417) {
			throw new IllegalArgumentException(
					"Can only encode PDF_417, but got " + format);
		} else {
			PDF417 encoder = new PDF417();
			int errorCorrectionLevel = 2;
			int margin = 30;
			// Most hints are read through toString, so typed values and their string forms both
			// work. A bad number, an unknown compaction name or an unknown charset throws from
			// parseInt, valueOf or Charset.forName. PDF417_DIMENSIONS must hold a Dimensions
			// object.
			if (hints != null) {
				EncodeHintType compact = EncodeHintType.PDF417_COMPACT;
				if (hints.containsKey(compact)) {
					encoder.setCompact(Boolean.valueOf(hints
							.get(compact).toString()));
				}
				
				compact = EncodeHintType.PDF417_COMPACTION;
				if (hints.containsKey(compact)) {
					encoder.setCompaction(Compaction.valueOf(hints.get(compact)
							.toString()));
				}

				compact = EncodeHintType.PDF417_DIMENSIONS;
				if (hints.containsKey(compact)) {
					Dimensions dimensions = (Dimensions) hints.get(compact);
					encoder.setDimensions(dimensions.getMaxCols(),
							dimensions.getMinCols(), dimensions.getMaxRows(),
							dimensions.getMinRows());
				}

				compact = EncodeHintType.MARGIN;
				if (hints.containsKey(compact)) {
					margin = Integer.parseInt(hints.get(compact)
							.toString());
				}

				compact = EncodeHintType.ERROR_CORRECTION;
				if (hints.containsKey(compact)) {
					errorCorrectionLevel = Integer.parseInt(hints.get(compact)
							.toString());
				}

				compact = EncodeHintType.CHARACTER_SET;
				if (hints.containsKey(compact)) {
					encoder.setEncoding(Charset.forName(hints.get(compact)
							.toString()));
				}
			}

			return generateBarcodeLogic(encoder, contents, errorCorrectionLevel,
					width, height, margin);
		}
	}
}
