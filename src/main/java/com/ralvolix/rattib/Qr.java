/*
 * Encodes text as a QR module grid through ZXing at the lowest error-correction level, copying the
 * matrix into boolean rows indexed [y][x]. Any encoding failure, such as text too long for a QR
 * code, returns null.
 */
package com.ralvolix.rattib;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/** رمز QR: مصفوفة مربعة، true = مربع داكن، بلا هامش. */
final class Qr {

    private Qr() {}

    static boolean[][] encode(String text) {
        try {
            ByteMatrix m = Encoder.encode(text, ErrorCorrectionLevel.L).getMatrix();
            boolean[][] out = new boolean[m.getHeight()][m.getWidth()];
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++) out[y][x] = m.get(x, y) == 1;
            return out;
        } catch (Exception e) { return null; }
    }
}
