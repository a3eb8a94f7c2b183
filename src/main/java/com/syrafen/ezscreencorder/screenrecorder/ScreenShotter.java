/*
 * Takes one screenshot through a MediaProjection. capture() points a virtual display at an RGBA
 * ImageReader and sets a listener on a handler bound to handlerThread. The first frame of the
 * expected size and format is copied into a bitmap, cropped of row padding, and saved as a JPEG in
 * outputDir named by the current millisecond. After a save or a reported error, the display and
 * reader are released, a thread waiting on handlerThread is notified, and handlerThread quits.
 */
package com.syrafen.ezscreencorder.screenrecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.ResultDispatcher;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

public class ScreenShotter {

    private String outputDir;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private int width;
    private int height;
    private int dpi;
    private HandlerThread handlerThread;
    private Context context;
    private Handler handler;
    private FirebaseAnalytics resultCallback;

    public ScreenShotter(Context _context, MediaProjection _mp, int _width, int _height, int _dpi, String _outDir, HandlerThread _thread, FirebaseAnalytics _callback) {
        width = _width;
        height = _height;
        dpi = _dpi;
        context = _context;
        mediaProjection = _mp;
        outputDir = _outDir;
        handlerThread = _thread;
        // The listener and the virtual display callbacks run on handlerThread's looper, so the
        // thread must be started before construction.
        handler = new Handler(handlerThread.getLooper());
        resultCallback = _callback;
    }


    public void capture() {
        int _times = 0;
        AppLog.info("ScreenShot", "get screen width: " + width);
        AppLog.info("ScreenShot", "get screen height: " + height);
        // Setup is retried with no pause, closing the reader of the failed try. On the 3rd failure
        // the error is reported and virtualDisplay is left null, so no listener is set.
        while (true) {
            try {
                // RGBA_8888 bytes match the in-memory order of an ARGB_8888 bitmap, so the plane
                // can be copied without conversion. Up to 10 images can be held at once.
                imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 10);
                virtualDisplay = mediaProjection.createVirtualDisplay("test", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                        imageReader.getSurface(), null, handler);
                break;
            } catch (Exception e) {
                if (imageReader != null) {
                    imageReader.close();
                }
                if (++_times == 3) {
                    StringWriter error = new StringWriter();
                    e.printStackTrace(new PrintWriter(error));
                    ResultDispatcher.dispatchErrorMessage(resultCallback, error.toString());
                    virtualDisplay = null;
                    break;
                }
            }
        }
        if (null != virtualDisplay) {
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // successShot and failedShot decide in finally whether capture ends; both stay
                    // false for a null frame or a skipped one.
                    FileOutputStream fos = null;
                    Bitmap bitmap = null;
                    boolean successShot = false;
                    boolean failedShot = false;
                    Image image = null;
                    try {
                        // acquireLatestImage discards older queued frames and can return null, in
                        // which case nothing is done and capture continues.
                        image = imageReader.acquireLatestImage();
                        if (image != null) {
                            // Frames whose size differs from the requested one, or whose format
                            // value is 33, are skipped through WrongSizeException.
                            if (image.getHeight() != height || image.getWidth() != width || image.getFormat() == 33) {
                                AppLog.info("ScreenShot", "created bitmap with wrong size: ");
                                throw new WrongSizeException();
                            } else {
                                Image.Plane[] planes = image.getPlanes();
                                ByteBuffer buffer = (ByteBuffer) planes[0].getBuffer().rewind();
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // Rows can be longer than the visible width. Example: width 1080,
                                // pixelStride 4 and rowStride 4352 give rowPadding 32 bytes, so
                                // the bitmap is 1088 pixels wide and is then cropped to 1080.
                                int rowPadding = rowStride - pixelStride * width;

                                // create bitmap
                                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(buffer);//Copy the pixels from the buffer back to this bitmap.
                                if (bitmap.getWidth() > width) {
                                    // Crops off the padding columns so the saved image is exactly
                                    // width by height.
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                                }
                                String currentTime = String.valueOf(System.currentTimeMillis());
                                File savePath = new File(outputDir);
                                if (!savePath.exists()) {
                                    // mkdir creates only the last directory level.
                                    savePath.mkdir();
                                }
                                // The file name is the current time in milliseconds with a .jpg
                                // suffix, and the JPEG is written at quality 100.
                                fos = new FileOutputStream(outputDir + "/" + currentTime + ".jpg");
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                StorageUtils.scanFile(context, currentTime + ".jpg");
                                successShot = true;
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // A frame of the wrong size is skipped. Any other failure, such as a file
                        // that cannot be written, is reported and ends the capture.
                        if (!(e1 instanceof WrongSizeException)) {
                            StringWriter error = new StringWriter();
                            e1.printStackTrace(new PrintWriter(error));
                            ResultDispatcher.dispatchErrorMessage(resultCallback, error.toString());
                            failedShot = true;
                        }
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        if (image != null) {
                            image.close();
                        }
                        // Cleanup runs after a saved image or a reported failure: the display and
                        // the reader are released, a waiter on handlerThread is woken and the
                        // thread quits. Wrong-size frames leave capture running.
                        if (successShot || failedShot) {
                            if (virtualDisplay != null) {
                                virtualDisplay.release();
                            }
                            imageReader.close();
                            synchronized (handlerThread) {
                                handlerThread.notify();
                            }
                            // Only the reference is dropped; the projection is not stopped here.
                            mediaProjection = null;
                            handlerThread.quit();
                        }
                    }
                }
            }, handler);
        }
    }

    /**
     * Marks a frame to skip; the catch block treats it as the only error that does not end
     * capture. Its constructor logs the same message as the throw site.
     */
    class WrongSizeException extends Exception {
        public WrongSizeException() {
            AppLog.info("ScreenShot", "created bitmap with wrong size: ");
        }
    }
}
