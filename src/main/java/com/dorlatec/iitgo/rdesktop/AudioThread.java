/*
 * Thread that runs one PlaySound session at a time for the holder's connection. Until it is
 * disconnected, interrupted or finished, it sleeps in 3-second steps until connected, then
 * creates, connects and runs a session, recycling the previous one. Any exception other than
 * interruption restarts the outer loop. The control methods act on whichever session is current,
 * reading the field without the lock.
 */
package com.dorlatec.iitgo.rdesktop;

import android.util.Log;

final class AudioThread extends Thread {
    private ActivityHolder activityHolder;
    private PlaySound ps = null;
    private Object sync = new Object();
    private boolean audioEnabled = true;
    private boolean audioDisconnected = false;
    /**
     * Incremented each time a session is recycled, whether between sessions or on exit.
     */
    public int audioRetries = 0;

    public AudioThread(ActivityHolder activityHolder) {
        this.activityHolder = activityHolder;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        boolean retry;
        do {
            retry = false;
            try {
                try {
                    while (!audioDisconnected && !Thread.currentThread().isInterrupted() && !activityHolder.isFinished()) {
                        if (activityHolder.isConnected() && (!Thread.currentThread().isInterrupted())) {
                            // Without the sound feature bit, sound is turned off in options and the
                            // thread ends.
                            if ((activityHolder.getFeaturesMask() & PlaySound.rfbRemoteAudioFeature) != PlaySound.rfbRemoteAudioFeature) {
                                Log.d(Config.TAG, "No Audio feature");
                                activityHolder.getOptions().soundEnabled = false;
                                break;
                            }

                            synchronized (sync) {
                                // the session that ended is released before the next one
                                if (ps != null) {
                                    ps.recycle();
                                    audioRetries++;
                                }
                                ps = new PlaySound(activityHolder);
                                // Checked inside the lock after creation, so an interrupt from
                                // disconnectAudio ends the loop before connecting.
                                if (Thread.currentThread().isInterrupted())
                                    throw new InterruptedException();
                            }
                            // A failed connect turns off soundEnabled in options and leaves the
                            // loop without a retry.
                            boolean isOk = ps.connect();
                            if (!isOk) {
                                activityHolder.getOptions().soundEnabled = false;
                                break;
                            }
                            // Blocks while the session runs. start is this thread's start time and
                            // is passed unchanged to every session.
                            ps.processAudioProtocol(start);
                            if (Thread.currentThread().isInterrupted())
                                throw new InterruptedException();

                            // Audio disconnected
                            if (audioDisconnected || !audioEnabled || activityHolder.isFinished())
                                break;
                        } else {
                            // An interrupt during the sleep throws InterruptedException, which
                            // ends the thread without a retry.
                            sleep(3000);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.w(Config.TAG, e);
                } catch (Exception e) {
                    Log.w(Config.TAG, e);
                    // Start over after any other failure
                    retry = true;
                }
            } finally {
                // Runs on every exit path, including retries, so each pass begins with no session.
                synchronized (sync) {
                    if (ps != null) {
                        ps.recycle();
                        ps = null;
                        audioRetries++;
                    }
                }
            }
        } while (retry);
    }

    public void disconnectAudio() {
        // Both flags are set before interrupting so the loop exits even if a blocking call
        // consumes the interrupt.
        audioDisconnected = true;
        audioEnabled = false;
        // The field is copied to a local so the null check and the call see the same session.
        PlaySound ps = this.ps;
        if (ps != null)
            ps.disconnectAudio();
        interrupt();
    }

    public void enableAudio() {
        // The flag only affects the loop's decision after a session ends, so the current session
        // is told directly.
        audioEnabled = true;
        PlaySound ps = this.ps;
        if (ps != null)
            ps.enableAudio();
    }

    public void disableAudio() {
        audioEnabled = false;
        PlaySound ps = this.ps;
        if (ps != null)
            ps.disableAudio();
    }

    public void pausePlaying() {
        PlaySound ps = this.ps;
        if (ps != null)
            ps.pausePlaying();
    }

    public void resumePlaying() {
        PlaySound ps = this.ps;
        if (ps != null)
            ps.resumePlaying();
    }
}
