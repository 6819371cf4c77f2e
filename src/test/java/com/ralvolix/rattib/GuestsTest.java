/*
 * Round-trip test: Guests.qrBitmap draws a guest link as a QR bitmap requested at size 400 under
 * native graphics. ZXing's QRCodeReader must then decode the pixels back to the identical string.
 */
package com.ralvolix.rattib;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuestsTest {

    @Test public void guestQrDecodesToItsLink() throws Exception {
        String url = "http://192.168.1.20:8090/g?t=Zx81kQ2";
        Bitmap b = Guests.qrBitmap(url, 400);
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Copies the ARGB pixels row by row into the array, using the width as the stride, which
        // is the layout RGBLuminanceSource expects.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals(url, read);
    }
}
