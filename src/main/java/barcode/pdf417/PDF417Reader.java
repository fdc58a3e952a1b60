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
import com.google.zxing.d_2;
import com.google.zxing.h_2;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;

import detector.Pdf417Detection;
import detector.Pdf417Detector;
import multi.MultiBarcodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PDF417Reader implements Reader, MultiBarcodeReader {
	/**
	 * Builds one Result per detected point set, so an empty detection gives an empty array rather
	 * than an exception.
	 */
	private static Result[] decodeRawResults(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple)
			throws NotFoundException, h_2, d_2 {
		List res = new ArrayList();
		Pdf417Detection binarizerReader = Pdf417Detector.detect(image, hints, multiple);

		for (ResultPoint[] barcodes : binarizerReader.getPoints()) {
			// Points 4 to 7 go to the decoder; both width bounds use all eight points.
			DecoderResult decoderResult = PDF417ScanningDecoder.decode(binarizerReader.getBits(), barcodes[4], barcodes[5],
					barcodes[6], barcodes[7], minCodewordWidth(barcodes), maxCodewordWidth(barcodes));
			Result res1 = new Result(decoderResult.j(), decoderResult.g(),
					barcodes, BarcodeFormat.PDF_417);
			// Error correction level is always set; extra metadata only when present.
			res1.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.b());
			// f() must be a PDF417ResultMetadata or null, otherwise this cast throws.
			PDF417ResultMetadata decoderResult1 = (PDF417ResultMetadata) decoderResult.f();
			if (decoderResult1 != null) {
				res1.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, decoderResult1);
			}

			res.add(res1);
		}

		return (Result[]) res.toArray(
				new Result[res.size()]);
	}

	private static int maxCodewordWidth(ResultPoint[] p) {
		// Pairs 6-2 and 7-3 are scaled by 17/18, multiplying first: 36 * 17 / 18 = 34, and 10 * 17
		// / 18 = 9.
		return Math.max(Math.max(maxPixelDistance(p[0], p[4]),
				maxPixelDistance(p[6], p[2]) * 17 / 18), Math.max(
						maxPixelDistance(p[1], p[5]), maxPixelDistance(p[7], p[3]) * 17 / 18));
	}

	private static int maxPixelDistance(ResultPoint a, ResultPoint b) {
		// A null point gives 0, which loses to any measured distance in Math.max.
		return a != null && b != null ? (int) Math.abs(a.c() - b.c()) : 0;
	}

	private static int minCodewordWidth(ResultPoint[] p) {
		return Math.min(Math.min(minPixelDistance(p[0], p[4]),
				minPixelDistance(p[6], p[2]) * 17 / 18), Math.min(
						minPixelDistance(p[1], p[5]), minPixelDistance(p[7], p[3]) * 17 / 18));
	}

	private static int minPixelDistance(ResultPoint a, ResultPoint b) {
		// A null point gives Integer.MAX_VALUE here, whereas maxPixelDistance gives 0.
		return a != null && b != null ? (int) Math.abs(a.c() - b.c())
				: 2147483647;
	}

	@Override
	public void reset() {
	}

	@Override
	public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
			throws NotFoundException, h_2, d_2 {
		Result[] result = decodeRawResults(image, hints, false);
		// Only the first result is returned; no results means NotFoundException.
		if (result == null || result.length == 0 || result[0] == null) {
			throw NotFoundException.getNotFoundInstance();
		} else {
			return result[0];
		}
	}

	@Override
	public Result decode(BinaryBitmap image) throws NotFoundException, h_2, d_2 {
		return this.decode(image, (Map) null);
	}

	@Override
	public Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException {
		return this.decodeMultiple(image, (Map) null);
	}

	@Override
	public Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType, ?> hints)
			throws NotFoundException {
		// h_2 and d_2 become NotFoundException; NotFoundException from detection passes through
		// unchanged.
		try {
			return decodeRawResults(image, hints, true);
		} catch (h_2 ignored) {
			// reported as not found below
		} catch (d_2 ignored) {
			// reported as not found below
		}

		throw NotFoundException.getNotFoundInstance();
	}
}
