/*
 * Decodes PDF417 barcodes from a BinaryBitmap with ZXing's Detector and PDF417ScanningDecoder.
 * decodeRawResults is the shared path: it detects once, then turns each detected set of eight
 * points into a Result. Each Result holds the text, raw bytes, the point set and the error
 * correction level, plus extra PDF417 metadata when the decoder supplies it. decode keeps only the
 * first result, and decodeMultiple returns all of them. The reader keeps no state, so calls may
 * come in any order.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;

import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;
import com.google.zxing.multi.MultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PDF417Reader implements Reader, MultipleBarcodeReader {
	/**
	 * With multiple false the detector is asked for a single barcode. A decode failure on any
	 * point set throws out of the loop and discards the results built so far.
	 */
	private static Result[] decodeRawResults(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple)
			throws NotFoundException, FormatException, ChecksumException {
		List res = new ArrayList();
		PDF417DetectorResult binarizerReader = Detector.detect(image, hints, multiple);

		for (ResultPoint[] barcodes : binarizerReader.getPoints()) {
			// Points 4 to 7 are passed as the corners of the area to decode, along with a codeword
			// width range estimated from all eight points.
			DecoderResult decoderResult = PDF417ScanningDecoder.decode(binarizerReader.getBits(), barcodes[4], barcodes[5],
					barcodes[6], barcodes[7], minCodewordWidth(barcodes), maxCodewordWidth(barcodes));
			Result res1 = new Result(decoderResult.getText(), decoderResult.getRawBytes(),
					barcodes, BarcodeFormat.PDF_417);
			res1.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
			// getOther() is the library decoder's PDF417ResultMetadata or null.
			com.google.zxing.pdf417.PDF417ResultMetadata decoderResult1 = (com.google.zxing.pdf417.PDF417ResultMetadata) decoderResult.getOther();
			if (decoderResult1 != null) {
				res1.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, decoderResult1);
			}

			res.add(res1);
		}

		return (Result[]) res.toArray(
				new Result[res.size()]);
	}

	/**
	 * Takes the largest horizontal span among four point pairs. Spans for pairs (6,2) and (7,3)
	 * are multiplied by 17 and then divided by 18, so 36 pixels becomes 612 / 18 = 34. A pair with
	 * a missing point counts as 0, so it cannot raise the maximum.
	 */
	private static int maxCodewordWidth(ResultPoint[] p) {
		return Math.max(Math.max(maxPixelDistance(p[0], p[4]),
				maxPixelDistance(p[6], p[2]) * 17 / 18), Math.max(
						maxPixelDistance(p[1], p[5]), maxPixelDistance(p[7], p[3]) * 17 / 18));
	}

	private static int maxPixelDistance(ResultPoint a, ResultPoint b) {
		return a != null && b != null ? (int) Math.abs(a.getX() - b.getX()) : 0;
	}

	/**
	 * Uses the same pairs and 17/18 scaling as maxCodewordWidth but keeps the smallest span. A
	 * pair with a missing point yields Integer.MAX_VALUE from minPixelDistance.
	 */
	private static int minCodewordWidth(ResultPoint[] p) {
		return Math.min(Math.min(minPixelDistance(p[0], p[4]),
				minPixelDistance(p[6], p[2]) * 17 / 18), Math.min(
						minPixelDistance(p[1], p[5]), minPixelDistance(p[7], p[3]) * 17 / 18));
	}

	private static int minPixelDistance(ResultPoint a, ResultPoint b) {
		return a != null && b != null ? (int) Math.abs(a.getX() - b.getX())
				: 2147483647;
	}

	/**
	 * No state is held between calls, so there is nothing to clear.
	 */
	@Override
	public void reset() {
	}

	@Override
	public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
			throws NotFoundException, FormatException, ChecksumException {
		// Only the first result is returned; an empty array is reported as NotFoundException.
		Result[] result = decodeRawResults(image, hints, false);
		if (result == null || result.length == 0 || result[0] == null) {
			throw NotFoundException.getNotFoundInstance();
		} else {
			return result[0];
		}
	}

	@Override
	public Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
		return this.decode(image, (Map) null);
	}

	@Override
	public Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException {
		return this.decodeMultiple(image, (Map) null);
	}

	@Override
	public Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType, ?> hints)
			throws NotFoundException {
		// FormatException and ChecksumException become NotFoundException; NotFoundException from detection passes through
		// unchanged.
		try {
			return decodeRawResults(image, hints, true);
		} catch (FormatException ignored) {
			// reported as not found below
		} catch (ChecksumException ignored) {
			// reported as not found below
		}

		throw NotFoundException.getNotFoundInstance();
	}
}
