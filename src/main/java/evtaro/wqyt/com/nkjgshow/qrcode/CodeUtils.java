package evtaro.wqyt.com.nkjgshow.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code images drawn with zxing.
 */
public class CodeUtils {

    /**
     * A size x size bitmap of the text's QR code, black on white, with the logo, if any, in the
     * middle. Null when the text can't be encoded.
     */
    public static Bitmap createQRCode(String text, int size, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // The hint makes zxing encode the text's bytes as UTF-8, so Chinese and other non-Latin
        // text come out readable.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            return null;
        }
        // One int per pixel, row after row: pixel (x, y) sits at y * size + x, e.g. (3, 2) in a
        // 100-wide code at 203.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // The logo keeps its own size and is centred, so it covers part of the code rather
            // than being scaled.
            new Canvas(bitmap).drawBitmap(logo, (size - logo.getWidth()) / 2f,
                    (size - logo.getHeight()) / 2f, null);
        }
        return bitmap;
    }
}
