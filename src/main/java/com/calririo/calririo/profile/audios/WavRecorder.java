package com.calririo.calririo.profile.audios;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records the microphone into a WAV file (16-bit PCM, mono, 44.1 kHz) and writes edited copies of
 * such a file: faster or slower, or reversed.
 */
public class WavRecorder {

    private static final String TAG = "WavRecorder";
    /**
     * Samples per second; at 16-bit mono this is 88200 bytes per second of recording.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int HEADER_SIZE = 44;
    /**
     * The speed step that plays at normal speed (seek-bar progress 2); each step above or below it
     * changes the speed by 0.25, so progress 0 plays at half speed.
     */
    private static final int NORMAL_SPEED = 3;

    /**
     * Set by AudioRecordActivity to the application context; the recorder does not use it.
     */
    public static Context mContext;

    private final String output;
    private AudioRecord recorder;
    private Thread recordingThread;
    private volatile boolean isRecording;

    public WavRecorder(String output) {
        this.output = output;
    }

    /**
     * Starts recording into the output file on a thread of its own, so it may be called from the
     * UI thread.
     */
    public void startRecording() {
        // The size is in bytes, and each read takes at most this many.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        recorder.startRecording();
        // This is set before the thread starts, so its loop does not end at once.
        isRecording = true;
        recordingThread = new Thread(() -> writeAudioData(bufferSize), TAG);
        recordingThread.start();
    }

    /**
     * Stops recording. It returns once the WAV header is written, so the file can be played right
     * away.
     */
    public void stopRecording() {
        // Stopping without a running recording does nothing.
        if (recorder == null) {
            return;
        }
        isRecording = false;
        try {
            // Waiting for the thread keeps it from reading a stopped recorder, and the header is
            // written before this returns.
            recordingThread.join();
        } catch (InterruptedException e) {
            // Keeps the interrupt status for the caller.
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        recordingThread = null;
    }

    /**
     * Writes the samples after room left for the header, and the header once the length is known.
     */
    private void writeAudioData(int bufferSize) {
        byte[] data = new byte[bufferSize];
        try (RandomAccessFile file = new RandomAccessFile(output, "rw")) {
            // Truncating drops a longer earlier file, so none of its bytes stay behind the new
            // samples.
            file.setLength(0);
            // Placeholder for the header, which is filled in once the data length is known.
            file.write(new byte[HEADER_SIZE]);
            while (isRecording) {
                int read = recorder.read(data, 0, data.length);
                if (read > 0) {
                    file.write(data, 0, read);
                }
            }
            file.seek(0);
            // The data length is everything after the header, e.g. 88200 bytes for one second.
            file.write(header((int) file.length() - HEADER_SIZE, SAMPLE_RATE, 1));
        } catch (IOException e) {
            Log.e(TAG, "recording failed: " + e);
        }
    }

    /**
     * Writes a copy of the wave file in at another speed to out. The pitch changes with the speed.
     * speedrate is the seek-bar progress + 1; NORMAL_SPEED keeps the speed.
     */
    public void speedWaveFile(String in, String out, int speedrate) {
        // speedrate 5 gives 1.5 and speedrate 1 gives 0.5.
        float speed = 1f + (speedrate - NORMAL_SPEED) * 0.25f;
        try {
            Wave wave = readWave(in);
            int frames = wave.samples.length / wave.channels;
            // A faster speed gives fewer output frames: 88200 frames at speed 1.5 give 58800. The
            // sample rate is kept, so the pitch moves with the speed.
            int length = (int) (frames / speed);
            short[] result = new short[length * wave.channels];
            // Each output frame is read at speed times its position, between two input frames.
            for (int i = 0; i < length; i++) {
                float position = i * speed;
                int index = (int) position;
                // Clamping keeps the last frame from reading past the end. An empty wave writes an
                // empty data chunk.
                int next = Math.min(index + 1, frames - 1);
                float fraction = position - index;
                for (int c = 0; c < wave.channels; c++) {
                    // A weighted average of two shorts stays within the short range.
                    result[i * wave.channels + c] = (short) (wave.samples[index * wave.channels + c] * (1 - fraction)
                            + wave.samples[next * wave.channels + c] * fraction);
                }
            }
            writeWave(out, wave, result);
        } catch (IOException e) {
            Log.e(TAG, "speedWaveFile failed: " + e);
        }
    }

    /**
     * Writes a copy of the wave file in, played backwards, to out.
     */
    public void reverseWaveFile(String in, String out) {
        try {
            Wave wave = readWave(in);
            int frames = wave.samples.length / wave.channels;
            short[] result = new short[frames * wave.channels];
            for (int i = 0; i < frames; i++) {
                // Whole frames are copied, so the channel order within each frame is kept.
                System.arraycopy(wave.samples, (frames - 1 - i) * wave.channels, result, i * wave.channels, wave.channels);
            }
            writeWave(out, wave, result);
        } catch (IOException e) {
            Log.e(TAG, "reverseWaveFile failed: " + e);
        }
    }

    /**
     * The format and 16-bit samples of a wave file.
     */
    private static class Wave {
        int sampleRate = SAMPLE_RATE;
        int channels = 1;
        short[] samples = new short[0];
    }

    /**
     * Reads a 16-bit PCM wave file, walking its chunks for "fmt " and "data".
     */
    private static Wave readWave(String path) throws IOException {
        byte[] bytes;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            bytes = new byte[(int) file.length()];
            file.readFully(bytes);
        }
        // WAV fields are little-endian.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        Wave wave = new Wave();
        // Skips "RIFF", the file size and "WAVE".
        int position = 12;
        while (position + 8 <= bytes.length) {
            String id = new String(bytes, position, 4, StandardCharsets.US_ASCII);
            // A size larger than what is left is cut to the bytes present, so a short file still
            // reads.
            int size = Math.min(buffer.getInt(position + 4), bytes.length - position - 8);
            int start = position + 8;
            if (id.equals("fmt ")) {
                // Only the channels and sample rate are read; samples are always taken as 16-bit.
                wave.channels = buffer.getShort(start + 2);
                wave.sampleRate = buffer.getInt(start + 4);
            } else if (id.equals("data")) {
                // An odd last byte is dropped.
                wave.samples = new short[size / 2];
                ((ByteBuffer) buffer.position(start)).asShortBuffer().get(wave.samples);
            }
            // Chunks are padded to an even length.
            position = start + size + (size & 1);
        }
        return wave;
    }

    private static void writeWave(String path, Wave format, short[] samples) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.asShortBuffer().put(samples);
        try (OutputStream out = new FileOutputStream(path)) {
            // The header keeps the input's sample rate and channel count.
            out.write(header(samples.length * 2, format.sampleRate, format.channels));
            out.write(data.array());
        }
    }

    /**
     * The 44-byte RIFF header of a 16-bit PCM wave file with dataLength bytes of samples.
     */
    private static byte[] header(int dataLength, int sampleRate, int channels) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        header.putInt(36 + dataLength);
        header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16);
        // 1 marks uncompressed PCM.
        header.putShort((short) 1);
        header.putShort((short) channels);
        header.putInt(sampleRate);
        // Bytes per second, e.g. 44100 × 1 × 2 = 88200.
        header.putInt(sampleRate * channels * 2);
        // Bytes per frame, which is 2 for mono 16-bit.
        header.putShort((short) (channels * 2));
        header.putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII));
        header.putInt(dataLength);
        return header.array();
    }
}
