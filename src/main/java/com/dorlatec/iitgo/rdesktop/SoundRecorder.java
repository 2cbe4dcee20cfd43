/*
 * Captures mono 16-bit PCM from the microphone on a background thread and passes filled buffers to
 * an Mp3EncodeThread that writes to the given consumer. The constructor starts recording at once.
 * pause only stops buffers from being queued while the microphone keeps being read, stop ends the
 * loop, and resume restarts a stopped recorder with a fresh thread. Buffers come from a pool, and
 * returnBuffer puts them back once the consumer is done.
 */
package com.dorlatec.iitgo.rdesktop;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

final class SoundRecorder {
   /**
    * The record buffer is five times the platform minimum; a minimum of 3528 gives 17640.
    */
   private static final int RECORD_AUDIO_BUFFER_TIMES = 5;

   private final CommandConsumer cmd;
   private final DataConsumer<ByteBuffer> out;
   private final AudioRecord audioRecord;
   private final int sampleRate;
   private final int pcmBufferSize;
   private final ShortBufferPool shortBufferPool = new ShortBufferPool();
   private final Object lock = new Object();

   /**
    * volatile because the recording thread reads these flags while other threads set them.
    */
   private volatile boolean isRecording;
   private volatile boolean isPaused;

   public SoundRecorder(final int sampleRateInHz, final DataConsumer<ByteBuffer> out, final CommandConsumer cmd) {
      this.sampleRate = sampleRateInHz;
      this.out = out;
      this.cmd = cmd;

      final int minSize = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      pcmBufferSize = minSize * RECORD_AUDIO_BUFFER_TIMES;

      audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, pcmBufferSize);

      isPaused = false;
      isRecording = true;
      // If starting fails, the recorder is left stopped and paused.
      if (!startRecording()) {
         isRecording = false;
         isPaused = true;
      }
   }

   public void returnBuffer(final ShortBuffer incomingBufer) {
      if (incomingBufer != null) {
         shortBufferPool.put(incomingBufer);
      }
   }

   public void stop() {
      // AudioRecord.stop runs only while the device is actually recording; isRecording is cleared
      // either way, so the loop exits after its current read.
      if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
         audioRecord.stop();
      }

      isRecording = false;
   }

   public void pause() {
      isPaused = true;
   }

   public void resume() {
      if (!isRecording) {
         // isRecording must be true before the thread starts, as in the constructor
         isRecording = true;
         if (!startRecording()) {
            isRecording = false;
            isPaused = true;
            return;
         }
      }
      isPaused = false;
   }

   private boolean startRecording() {
      final Thread recordingThread = new Thread(() -> {
         // Each recording thread gets its own encoder, closed in the finally block when the loop
         // ends.
         final Mp3EncodeThread encoderThread = new Mp3EncodeThread(sampleRate, out, this);
         try {
            while (isRecording) {
               // записываем данные с микрофона
               final ShortBuffer audioData = shortBufferPool.get(pcmBufferSize);
               // Reads into the buffer's backing array at its current position, so the pool must
               // hand out array-backed buffers.
               final int numberOfShortRead = audioRecord.read(audioData.array(), audioData.arrayOffset() + audioData.position(), audioData.remaining());
               if (numberOfShortRead >= 0) {
                  // The limit marks only the samples filled: 1000 shorts read from position 0 give
                  // a limit of 1000, and the encoder sees just those.
                  audioData.limit(audioData.position() + numberOfShortRead);
                  // While paused, the data read is not queued.
                  if (!isPaused) {
                     encoderThread.enqueueBuffer(audioData);
                  }
               } else {
                  // ERROR_INVALID_OPERATION ends the loop; other negative codes are logged and
                  // reading continues.
                  if (numberOfShortRead == AudioRecord.ERROR_INVALID_OPERATION) {
                     Log.e(Config.TAG, "SoundRecorder: AudioRecord.read returned ERROR_INVALID_OPERATION");
                     break;
                  } else {
                     Log.w(Config.TAG, "SoundRecorder: AudioRecord.read returned error " + numberOfShortRead);
                  }
               }
            }
         } catch (final Exception e) {
            Log.e(Config.TAG, "SoundRecorder: exception", e);
         } finally {
            // Stops the AudioRecord when the loop ended on an error or exception rather than
            // through stop().
            if (isRecording) {
               stop();
            }
            encoderThread.close();
         }
      });

      // Recording starts before the thread, so the thread's first read finds an active
      // AudioRecord.
      audioRecord.startRecording();
      recordingThread.start();

      return true;
   }
}
