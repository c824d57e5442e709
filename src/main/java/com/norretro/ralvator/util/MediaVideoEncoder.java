/*
 * Encodes raw semi-planar YUV frames into H.264 with MediaCodec on a worker thread and passes each
 * encoded buffer to NativeLibs.nativeAddMP4VideoData. Callers call startEncode with the frame size
 * and rate, then feed frames through queueYUVData. The worker loop polls the shared queue,
 * timestamps each frame from its count and the frame rate, and drains whatever output is ready.
 * The codec-config buffer is held in encodedConfig and put in front of each key frame. stopEncode
 * clears isRunning, waits for the worker to exit and only then releases the codec.
 */
package com.norretro.ralvator.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.rennedor.nativelibs.NativeLibs;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class MediaVideoEncoder implements Runnable {
    private static final String TAG = "MediaVideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final boolean DEBUG = true;
    /**
     * Bits per pixel per frame, used by calcBitRate.
     */
    private static final float BPP = 0.25f;
    protected static int recognizedFormats[] = new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
    protected MediaCodec mMediaCodec;
    private byte[] encodedConfig;
    private Thread mEncodeThread;
    private int mFrameRate = 15;
    private volatile boolean isRunning = false;
    /**
     * Capped at 10 frames; queueYUVData drops the oldest when full, so a slow encoder loses stale
     * frames rather than blocking the producer.
     */
    private ArrayBlockingQueue<byte[]> mYUVQueue = new ArrayBlockingQueue<byte[]>(10);
    private int mWidth = 640;   //宽
    private int mHeight = 480;  //高

    private int calcBitRate() {
        // With the defaults, 0.25 * 15 * 640 * 480 = 1,152,000 bits per second, logged as about
        // 1.10 Mbps because the log divides by 1024 twice.
        final int bitrate = (int) (BPP * mFrameRate * mWidth * mHeight);
        Log.i(TAG, String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024f));
        return bitrate;
    }

    /******************some params******************/
    private void prepare() throws IOException {
        // If no encoder qualifies, this returns before mMediaCodec is created.
        final MediaCodecInfo videoCodecInfo = selectVideoCodec(MIME_TYPE);
        if (videoCodecInfo == null) {
            Log.e(TAG, "Unable to find an appropriate codec for " + MIME_TYPE);
            return;
        }
        if (DEBUG) Log.i(TAG, "selected codec: " + videoCodecInfo.getName());

        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        //把从cmr解码的yuv格式转成h264
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, calcBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        // A one-second key-frame interval, so at 15 fps roughly every 15th frame is a key frame
        // that gets the config prefix.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        if (DEBUG) Log.i(TAG, "format: " + format);

        // Frames queued for an earlier size are discarded before the new codec starts.
        mYUVQueue.clear();
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
    }

    public void queueYUVData(byte[] data) {
        synchronized (this) {
            // The lock makes the size check, drop and add one step among producers, so add does
            // not exceed the capacity and throw; the worker polls without this lock and relies on
            // the queue's own thread safety.
            if (mYUVQueue.size() >= 10) {
                mYUVQueue.poll();
            }
            mYUVQueue.add(data);
        }
    }

    @Override
    public void run() {
        int inputIndex;
        int outputIndex;
        long generateIndex = 0;
        // isRunning is volatile, so the write from stopEncode is seen on the next pass; each wait
        // in the loop is bounded by the 10 ms dequeue timeouts or the 20 ms sleep.
        while (isRunning) {
            if (mYUVQueue.size() > 0) {
                byte[] input = mYUVQueue.poll();
                if (input == null) {
                    continue;
                }
                //YUV420P等于i420，YUV420SP等于nv21
                try {
                    ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                    ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
                    // Waits up to 10,000 microseconds for a free input buffer; if none comes, this
                    // frame is dropped and generateIndex is not advanced, so timestamps stay
                    // evenly spaced.
                    inputIndex = mMediaCodec.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        long pts = computePresentationTime(generateIndex);
                        ByteBuffer inputBuffer = inputBuffers[inputIndex];
                        inputBuffer.clear();
                        // The frame must fit the input buffer; a 640x480 semi-planar frame is
                        // 640*480*3/2 = 460,800 bytes, and an overflow throws into the catch
                        // below.
                        inputBuffer.put(input);
                        mMediaCodec.queueInputBuffer(inputIndex, 0, input.length, pts, 0);
                        generateIndex += 1;
                    }

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    outputIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                    // Drains every output buffer that becomes ready within each 10 ms wait before
                    // the next frame is taken.
                    while (outputIndex >= 0) {
                        ByteBuffer outputBuffer = outputBuffers[outputIndex];
                        byte[] outData = new byte[bufferInfo.size];
                        outputBuffer.get(outData);
                        // Flags are compared with ==, so a buffer carrying more than one flag
                        // takes the plain-data branch; an end-of-stream buffer is released without
                        // being written.
                        if(bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        }else {
                            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                                // key frames are written with the stored codec config in front
                                byte[] codecData = new byte[bufferInfo.size + encodedConfig.length];
                                System.arraycopy(encodedConfig, 0, codecData, 0, encodedConfig.length);
                                System.arraycopy(outData, 0, codecData, encodedConfig.length, bufferInfo.size);
                                NativeLibs.nativeAddMP4VideoData(codecData, codecData.length);
                            } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                // Stored rather than written, so it reaches the MP4 writer only as
                                // the prefix of later key frames.
                                encodedConfig = outData;
                            } else {
                                NativeLibs.nativeAddMP4VideoData(outData, outData.length);
                            }
                        }
                        // Every dequeued output buffer is released, written or not, so the codec
                        // gets its buffers back.
                        mMediaCodec.releaseOutputBuffer(outputIndex, false);
                        outputIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                    }
                } catch (Throwable t) {
                    // Any failure in one pass, including a codec that was never created, is
                    // printed, and the loop moves on to the next frame.
                    t.printStackTrace();
                }
            } else {
                SystemClock.sleep(20);
            }
        }
    }

    private long computePresentationTime(long frameIndex) {
        long timeOffset = 132;
        // Timestamps are in microseconds: frame 3 at 15 fps gives 132 + 3*1000000/15 = 200132;
        // integer division truncates, so frame 1 at 30 fps gives 132 + 33333 = 33465.
        return timeOffset + frameIndex * 1000000 / mFrameRate;
    }


    public void startEncode(int width, int height, int fr) {
        // Size and rate are set before prepare, which reads them to build the format.
        this.mFrameRate = fr;
        this.mWidth = width;
        this.mHeight = height;
        // A second start first stops the running thread and releases its codec.
        stopEncode();
        try {
            prepare();
            if (mEncodeThread == null) {
                // Set before the thread starts, so a stopEncode right after this call is not undone.
                isRunning = true;
                mEncodeThread = new Thread(this);
                mEncodeThread.start();
            }
        } catch (IOException e) {
        }

    }

    public void stopEncode() {
        // Cleared first so the worker leaves its loop; join then waits for it, and release runs
        // only afterwards so the codec is not stopped while the worker still uses it.
        isRunning = false;
        try {
            if (mEncodeThread != null) {
                // If the join is interrupted, the thread reference and the codec are left as they
                // are.
                mEncodeThread.join();
            }
            mEncodeThread = null;
            release();

        } catch (InterruptedException e) {
        }
    }

    /**
     * Does nothing once mMediaCodec is null; a failure in stop or release is logged and leaves the
     * field set.
     */
    public void release() {
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            } catch (final Exception e) {
                Log.e(TAG, "failed releasing MediaCodec", e);
            }
        }
    }

    public static int getPixelFormat() {
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * Returns the first encoder in MediaCodecList order that lists the MIME type and offers a
     * color format from recognizedFormats, or null when none does.
     */
    protected static final MediaCodecInfo selectVideoCodec(final String mimeType) {
        Log.v(TAG, "selectVideoCodec:");
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {    // skipp decoder
                continue;
            }
            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    if (DEBUG) Log.i(TAG, "codec:" + codecInfo.getName() + ",MIME=" + types[j]);
                    final int format = selectColorFormat(codecInfo, mimeType);
                    // selectColorFormat returns 0 when nothing matches, so any positive format
                    // accepts this codec.
                    if (format > 0) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判别是不是支持相机输出的YUV格式编码
     * @param format
     * @return
     */
    private static final boolean isRecognizedVideoFormat(final int format) {
        if (DEBUG) Log.i(TAG, "isRecognizedVideoFormat:colorFormat=" + format);
        // A null table counts as empty, so no format is recognized.
        final int n1 = recognizedFormats != null ? recognizedFormats.length : 0;
        for (int i = 0; i < n1; i++) {
            if (recognizedFormats[i] == format) {
                return true;
            }
        }
        return false;
    }

    protected static final int selectColorFormat(final MediaCodecInfo codecInfo, final String mimeType) {
        int result = 0;
        if (DEBUG) Log.i(TAG, "selectColorFormat: ");
        final MediaCodecInfo.CodecCapabilities caps;
        try {
            // Priority is raised only around the capability query and is reset to NORM_PRIORITY
            // afterwards, not to the thread's earlier value.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            caps = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        // Takes the first of the codec's listed formats found in recognizedFormats; with a single
        // recognized entry, the result is either that format or 0.
        for (int i = 0; i < caps.colorFormats.length; i++) {
            final int colorFormat = caps.colorFormats[i];
            if (isRecognizedVideoFormat(colorFormat)) {
                if (result == 0) {
                    result = colorFormat;
                    break;
                }
            }
        }
        if (result == 0) {
            Log.e(TAG, "couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
        }
        return result;
    }

}
