/*
 * Static bitmap helpers: an in-place 3×3 blur, and two copies that keep each pixel's alpha while
 * inverting or replacing its RGB. Each reads the pixels into an int array, walks it row by row and
 * writes the result back. A null source returns false or null.
 */
package com.lorsalix.backuphelper.UIExt.UIRender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Base.Math.Cr;

public class BitmapFactoryEx extends BitmapFactory {

    public static boolean bitmapBlur(Bitmap src) {
        if(src == null)
            return false;

        int nWidth = src.getWidth();
        int nHeight = src.getHeight();

        int[] srcPixels = new int[nWidth * nHeight];
        int[] dstPixels = new int[nWidth * nHeight];

        // Sums come from this unmodified copy and go into dstPixels, so each average uses
        // unblurred neighbours.
        src.getPixels(srcPixels, 0, nWidth, 0, 0, nWidth, nHeight);

        Cr color = new Cr();
        Cr colorTemp = new Cr();

        for(int y=0; y<nHeight; ++y) {
            for (int x = 0; x < nWidth; ++x) {
                color.assign(0.0f);

                // The window is clipped at the edges, so a corner pixel averages 4 pixels, an edge
                // pixel 6 and an inner one 9.
                int nBeginIndexY = Math.max(y - 1, 0);
                int nEndIndexY = Math.min(y + 1, nHeight - 1);
                int nBeginIndexX = Math.max(x - 1, 0);
                int nEndIndexX = Math.min(x + 1, nWidth - 1);

                int nCount = 0;
                for(int i=nBeginIndexY; i<=nEndIndexY; ++i) {
                    for(int j=nBeginIndexX; j<=nEndIndexX; ++j) {
                        int nPixel = srcPixels[i*nWidth+j];
                        colorTemp.assign(nPixel);
                        color.add_e(colorTemp);
                        nCount++;
                    }
                }

                color.div_e(nCount);
                dstPixels[y*nWidth+x] = color.toInt();
            }
        }

        // Writes into src itself, which Android allows only on a mutable bitmap.
        src.setPixels(dstPixels, 0, nWidth, 0, 0, nWidth, nHeight);

        return true;
    }

    public static Bitmap createInverseRGB(Bitmap src) {

        if(src == null)
            return null;

        int nWidth = src.getWidth();
        int nHeight = src.getHeight();
        // The result is a new ARGB_8888 bitmap of the same size; src is only read.
        Bitmap bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);

        int[] srcPixels = new int[nWidth * nHeight];
        src.getPixels(srcPixels, 0, nWidth, 0, 0, nWidth, nHeight);

        for(int y=0; y<nHeight; ++y) {
            for (int x = 0; x < nWidth; ++x) {
                int nIndex = y*nWidth + x;
                int nPixel = srcPixels[nIndex];
                // & binds tighter than |, so alpha is kept and RGB flipped: 0x80123456 becomes
                // 0x80EDCBA9.
                nPixel = nPixel&0xff000000 | ~nPixel&0x00ffffff;
                srcPixels[nIndex] = nPixel;
            }
        }

        bmp.setPixels(srcPixels, 0, nWidth, 0, 0, nWidth, nHeight);

        return bmp;
    }

    public static Bitmap createFillRGB(Bitmap src, int nColor) {

        if(src == null)
            return null;

        int nWidth = src.getWidth();
        int nHeight = src.getHeight();
        Bitmap bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);

        int[] srcPixels = new int[nWidth * nHeight];
        src.getPixels(srcPixels, 0, nWidth, 0, 0, nWidth, nHeight);

        for(int y=0; y<nHeight; ++y) {
            for (int x = 0; x < nWidth; ++x) {
                int nIndex = y*nWidth + x;
                int nPixel = srcPixels[nIndex];
                // The fill colour's alpha is dropped: a source of 0x40ABCDEF with colour
                // 0xFF112233 gives 0x40112233.
                nPixel = nPixel&0xff000000 | nColor&0x00ffffff;
                srcPixels[nIndex] = nPixel;
            }
        }

        bmp.setPixels(srcPixels, 0, nWidth, 0, 0, nWidth, nHeight);

        return bmp;
    }

}
