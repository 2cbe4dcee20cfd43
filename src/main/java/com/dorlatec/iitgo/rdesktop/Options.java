/*
 * Holds the session's display, input and monitor settings and owns the sound playback and
 * recording threads. setMonitor picks the bounds of the selected monitor under monitorInfoLock.
 * When those bounds differ from the previous ones, it posts a UI action that reinitialises and
 * redraws the render object. The sound methods start, pause, resume or discard an AudioThread and
 * a RecordThread, each guarded by its own lock object. The constructor registers this instance
 * with the given ActivityHolder.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.RectF;

class Options {
	class MouseMode {
		public final static int SCREEN_MOVES = 0;
		public final static int MOUSE_MOVES = 1;
		public final static int TABLET = 2;
		public final static int UNKNOWN = -1;
		
	}
    //////////////////////////////////////////////////////// Pixel info
    public class rfbPixelFormat {
        
        public int bitsPerPixel;
        public int depth;
        public boolean bigEndian;
        public boolean trueColour;
        
        public int redMax;
        public int greenMax;
        public int blueMax;
        public int redShift;
        public int greenShift;
        public int blueShift;
        
        public rfbPixelFormat() {
            super();
        }
        public rfbPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour, int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift)
        {
            this.bitsPerPixel= bitsPerPixel;
            this.depth= depth;
            this.bigEndian= bigEndian;
            this.trueColour= trueColour;           
            this.redMax= redMax;
            this.greenMax= greenMax;
            this.blueMax= blueMax;
            this.redShift= redShift;
            this.greenShift= greenShift;
            this.blueShift= blueShift;
        }
    }
    /**
     * Presets give a max and a shift per channel. Here red and green take 3 bits at shifts 0 and 3
     * and blue 2 bits at shift 6, which fills 8 bits. sixteenBit packs 5-6-5 bits at shifts 11, 5
     * and 0, and thirtytwoBit puts three 8-bit channels at shifts 0, 8 and 16 for depth 24.
     */
    public rfbPixelFormat eightBit = new rfbPixelFormat(8,8,false,true,7,7,3,0,3,6);
    public rfbPixelFormat sixteenBit = new rfbPixelFormat(16,16,true,true,31,63,31,11,5,0);
    public rfbPixelFormat thirtytwoBit = new rfbPixelFormat(32,24,true,true,255,255,255,0,8,16);

    public int currentSubactivity = 0;

    boolean shareDesktop=false;
    
    boolean eightBitColors = false;      //8 bit color
    /**
     * Starts as the opposite of eightBitColors, and oldSixteenBitColors likewise, so each old and
     * current pair differs until they are brought into line.
     */
    boolean oldEightBitColors = !eightBitColors;
    boolean sixteenBitColors = true;  //16 bit color
    boolean oldSixteenBitColors = !sixteenBitColors;
    
    Runnable changeFormatAction = null;
    Object changeFormatSync = new Object();

    int mouseMode = MouseMode.TABLET;
    boolean rightMouse = false;
    
    int keyboardState = 0; 
    
    boolean hadExternalKeyboard = false;
    boolean toolbarIsShowing = false;
    
    boolean fitMode = true; 
    boolean bestView = false;
    boolean hostCursorIsShowing = true;
    
    boolean inputEnabled = true; 
    boolean slowSpeedBooster = false; 
    boolean soundEnabled = false; 
    boolean disconnectOnBackground = Config.domobile; 
    boolean hw_keyboard = false; 
    Object monitorInfoLock = new Object();
    int selectedMonitor = 0;
    RectF[] monitorList;
    
    /**
     * Monitor numbers count from 1, and 0 or below wraps to the last entry. With a three-entry
     * list, monitor 2 selects entry 1, monitor 0 gives j = -1 and so entry 2, and monitor 3 or
     * more falls back to 1 and entry 0.
     */
    void setMonitor(render vc, int monitor){
        RectF oldBounds = null;
        oldBounds = (vc == null)? null: vc.monitorBounds;
        
        RectF newBounds = null;
        synchronized(monitorInfoLock) {
            selectedMonitor = monitor;
            if(monitorList == null || selectedMonitor >= monitorList.length){
                selectedMonitor = 1;
            }
            if(monitorList != null) {
                int j = selectedMonitor - 1;
                if(j < 0) j = monitorList.length - 1;
                newBounds = monitorList[j];
            } else {
                // Without a monitor list the bounds cover the whole framebuffer, or a fixed
                // default size when there is no render object or connection yet.
                if(vc == null || vc.rfb == null) {
                    newBounds = new RectF(0f,0f, 1024f, 769f);
                } else {
                    newBounds = new RectF(0f,0f, vc.rfb.framebufferWidth , vc.rfb.framebufferHeight);
                }
            }
            if(monitorList == null) {
                // Stores two copies of the same bounds, so both index 0 and the fallback monitor 1
                // resolve to them on later calls.
                monitorList = new RectF[] {newBounds, newBounds};
            }
        }
        if(vc != null) {
            vc.monitorBounds = newBounds;
            // equal is false when either side is null, so a render object with no previous bounds
            // is always reinitialised.
            if(!equal(newBounds, oldBounds)){
                // The reinit and redraw are posted only after monitorInfoLock has been released.
                vc.activityHolder.performUIAction(new ActivityHolder.Action(vc.activityHolder) {
                    @Override
                    protected void perform(final rdesktop activity) {
                        vc.reinit(4, activity);
                        vc.postRedraw(0);
                    }
                });
            }
        }
    }
    private static boolean equal(RectF b1, RectF b2) {
        return b1 != null && b2 != null && b1.left == b2.left && b1.top == b2.top && b1.right == b2.right && b1.bottom == b2.bottom;
    }
    /**
     * Formats as "left,top widthxheight", or the text null for a missing rectangle.
     */
    private static String rect2string(RectF b1){
        if(b1 == null) return "null";
        return b1.left+","+b1.top + " " + b1.width() + "x" + b1.height();
    }

    ActivityHolder activityHolder;
    public Options(ActivityHolder activityHolder) {
        super(); 
        this.activityHolder = activityHolder;
        this.activityHolder.setOptions(this);
    }

    /////////////////////
    ///////////////// SOUND
    /////////////////////
    public boolean useJpegCompression = true;

    private AudioThread audioThread = null;
    private Object audioSync = new Object();

    private RecordThread recordThread = null;
    private Object recordingSync = new Object();

    /**
     * Turning sound on creates and starts each thread only if none exists, and otherwise resumes
     * and re-enables the existing one. Turning it off disconnects each thread and drops the
     * reference, so the next enable builds a new thread.
     */
    void enableSound(boolean on) {
        synchronized (audioSync){
            if(on){
                if(audioThread == null){
                    audioThread = new AudioThread(activityHolder);
                    audioThread.resumePlaying();
                    audioThread.start();
                }else{
                    audioThread.resumePlaying();
                    audioThread.enableAudio();
                }
            }else{
                if(audioThread != null && audioThread != null){
                    audioThread.disconnectAudio();
                    audioThread = null;
                }
            }
        }
        synchronized (recordingSync){
            if(on){
                if(recordThread == null){
                    recordThread = new RecordThread(activityHolder);
                    recordThread.resumeRecording();
                    recordThread.start();
                }else{
                    recordThread.resumeRecording();
                    recordThread.enableMicrophone();
                }
            }else{
                if(recordThread != null && recordThread != null){
                    recordThread.disconnectMicrophone();
                    recordThread = null;
                }
            }
        }
    }
    /**
     * Disconnects both threads and clears the references, so a later enableSound(true) creates new
     * ones.
     */
    void disconnectSound(){
        if(audioThread != null){
            audioThread.disconnectAudio();
            audioThread = null;
        }
        if(recordThread != null){
            recordThread.disconnectMicrophone();
            recordThread = null;
        }
    }

    /**
     * Affects only threads that already exist and does nothing if sound was never enabled;
     * resumeSound mirrors it.
     */
    void pauseSound(){
        synchronized (audioSync){
            if(audioThread != null){
                audioThread.pausePlaying();
            }
        }
        synchronized (recordingSync){
            if(recordThread != null){
                recordThread.pauseRecording();
            }
        }
    }
    void resumeSound(){
        synchronized (audioSync){
            if(audioThread != null){
                audioThread.resumePlaying();
            }
        }
        synchronized (recordingSync){
            if(recordThread != null){
                recordThread.resumeRecording();
            }
        }
    }
}
