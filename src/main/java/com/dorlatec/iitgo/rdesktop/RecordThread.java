/*
 * Background thread that obtains RECORD_AUDIO, waits until the holder is connected, checks the
 * remote audio feature bit, then opens a RecordSound session, enables the microphone and runs its
 * protocol loop. When the loop returns it opens a new session unless the microphone was
 * disconnected or disabled or the activity finished; when a session throws it logs and retries.
 * The public methods run on other threads, set the flags and forward to the current session.
 */
package com.dorlatec.iitgo.rdesktop;

import android.Manifest;
import android.util.Log;

/**
 * Thread is used for sending microphone sound to the host.
 */
final class RecordThread extends Thread {
    /**
     * Volatile because other threads read it; they copy it to a local first since this thread may
     * null it between check and call.
     */
    private volatile RecordSound rs = null;
    private Object sync = new Object();

    private boolean microphoneEnabled = true;
    private boolean microphoneDisconnected = false;

    /**
     * Counts sessions released, whether replaced after a normal end or dropped after a failure.
     */
    public int micRetries = 0;

    private ActivityHolder activityHolder;

    public RecordThread(ActivityHolder activityHolder) {
        this.activityHolder = activityHolder;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();

        boolean[] granted = new boolean[1];
        rdesktop[] activity = new rdesktop[1];

        // Asks for RECORD_AUDIO on the activity side and waits, outside the holder's lock: the
        // permission dialog pauses the activity, and its onPause takes that lock. Without it the
        // thread ends without connecting.
        activityHolder.performActionAndWait((remoteDesktop) -> activity[0] = remoteDesktop);
        try {
            granted[0] = activity[0] != null && activity[0].requestPermission(Manifest.permission.RECORD_AUDIO);
        } catch (InterruptedException ignore) {
        }

        if (!granted[0]) {
            Log.w(Config.TAG, "User didn't give the permission");
            return;
        }

        // Retries after a failed connection attempt
        while (true) {
            // The outer loop exists for retries: an exception other than interruption is logged,
            // finally releases the session, and the loop starts again.
            try {
                for (; ; ) {
                    for (; ; ) {
                        if (microphoneDisconnected ||
                                Thread.currentThread().isInterrupted() ||
                                activityHolder.isFinished()) {
                            return;
                        }

                        // Polls every 3 s until the holder reports a connection; an interrupt
                        // during the sleep ends the thread through the InterruptedException catch.
                        if (!activityHolder.isConnected() || Thread.currentThread().isInterrupted()) {
                            Thread.sleep(3000L); //3s
                        } else {
                            break;
                        }
                    }

                    int featuresMask = activityHolder.getFeaturesMask();

                    if ((featuresMask & RecordSound.rfbRemoteAudioFeature) != RecordSound.rfbRemoteAudioFeature) {
                        Log.d(Config.TAG, "No Microphone feature");
                        return;
                    }

                    synchronized (sync) {
                        // the session that ended is released before the next one
                        if (rs != null) {
                            rs.recycle();
                            micRetries++;
                        }
                        rs = new RecordSound(activityHolder);

                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                    }

                    // Returns without retrying when connect fails softly (no credentials or no
                    // audio feature); a thrown "Bad auth" is retried instead.
                    if (!rs.connect()) {
                        rs.disableMicrophone();
                        rs = null;
                        return;
                    }

                    if (!microphoneDisconnected && microphoneEnabled && !activityHolder.isFinished()) {
                        rs.enableMicrophone();
                    }

                    // A normal return here means the host ended the session; the next pass
                    // recycles it in the synchronized block.
                    rs.processMicrophoneProtocol(startTime);

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    if (microphoneDisconnected || !microphoneEnabled || activityHolder.isFinished()) {
                        return; // the microphone has been disconnected. so no need to reconnect
                    }
                }
            } catch (InterruptedException ec) {
                Log.i(Config.TAG, "Interrupted.");
                return;
            } catch (Exception ef) {
                Log.w(Config.TAG, ef);
            } finally {
                // Locked with the same sync as session creation so releasing and replacing never
                // overlap.
                synchronized (sync) {
                    if (rs != null) {
                        rs.recycle();
                        rs = null;
                        micRetries++;
                    }
                }
            }
        }
    }

    /**
     * Sets both flags so every loop check returns, and the interrupt ends any 3 s wait early.
     */
    public void disconnectMicrophone() {
        microphoneDisconnected = true;
        microphoneEnabled = false;
        RecordSound rs = this.rs; // the thread may clear it at any moment
        if (rs != null) {
            rs.disconnectMicrophone();
        }

        interrupt(); // the thread has done its work. so we can stop it
    }

    public void enableMicrophone() {
        microphoneEnabled = true;
        RecordSound rs = this.rs;
        if (rs != null) {
            rs.enableMicrophone();
        }
    }

    public void disableMicrophone() {
        microphoneEnabled = false;
        RecordSound rs = this.rs;
        if (rs != null) {
            rs.disableMicrophone();
        }
    }

    public void pauseRecording() {
        RecordSound rs = this.rs;
        if (rs != null) {
            rs.pauseRecording();
        }
    }

    public void resumeRecording() {
        RecordSound rs = this.rs;
        if (rs != null) {
            rs.resumeRecording();
        }
    }
}
