/*
 * Drives a swipe-only reader through the shared SReaderApi instance, setting the music audio
 * stream to full volume before each start. Start works on a background thread: GenerateSinWave
 * starts the instance, the Initial handshake is tried up to three times, ReInitialization is the
 * fallback, and on success a listener thread passes each read to the ReaderListener. Stop
 * interrupts that thread and stops the instance, while pause and resume just call Stop and Start.
 * The EMV, PIN and chip methods do nothing or return fixed values.
 */
package ru.valvovo.hardware.reader;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import java.util.concurrent.TimeoutException;

import ru.valvovo.hardware.reader.ss515sreader.SReaderApi;

public class SS515ReaderHandler implements IReaderHandler {
    private ReaderListener mReaderListener;
    private SReaderApi mInstance;

    /**
     * Fetches the SReaderApi instance on first use and keeps it for all later calls.
     */
    private SReaderApi getSreaderInstance(){
        if (mInstance == null)
            mInstance = SReaderApi.getSreaderInstance();
        return mInstance;
    }

    private AudioManager mAudioManager = null;

    private Context mContext = null;
    /**
     * Only an Activity context gets its volume keys pointed at the music stream. That stream's
     * maximum volume is cached here for GenerateSinWave.
     */
    public SS515ReaderHandler(Context ctx){
        mContext = ctx;
        if (mContext instanceof Activity)
            ((Activity)mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        maxVol = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private AudioManager getAudioManager(){
        if (mAudioManager == null)
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        return mAudioManager;
    }

    @Override
    public void Stop() {
        StopListenerThread();
        CloseSinWave();
    }

    @Override
    public void pause() {
        Stop();
    }

    @Override
    public void resume() {
        Start();
    }

    private int maxVol;

    /**
     * Returns true only when Init succeeds. An instance still initialised from an earlier run is
     * stopped first, and the audio mode is set to MODE_NORMAL after Start.
     */
    private boolean GenerateSinWave(){
        getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC,
                maxVol, 0);
        if(getSreaderInstance().isInit())
            getSreaderInstance().Stop();
        if (getSreaderInstance().Init()) {
            getSreaderInstance().Start();
            getAudioManager().setMode(AudioManager.MODE_NORMAL);
            return true;
        }
        return false;
    }

    private void CloseSinWave(){
        if (getSreaderInstance() != null) {
            getSreaderInstance().Stop();
        }
    }

    /**
     * Repeats Start's three-attempt handshake after changefrequency is set. A timeout waits 20 ms
     * before retrying, and any other exception ends the attempts. On failure the instance is
     * stopped and no listener thread is started.
     */
    private void ReInitialization(){
        if (!GenerateSinWave())
            return ;
        boolean s_reinit=false;
        // j runs from 1 to 3, so Initial is called at most three times.
        for (int j=1; j<4; j++) {
            try{
                s_reinit = getSreaderInstance().Initial(1000);
                if(s_reinit)
                    break;
            }
            catch(Exception ex){
                if(ex instanceof TimeoutException){
                    SystemClock.sleep(20);
                }
                else
                    break;
            }
        }
        if(!s_reinit) {
            CloseSinWave();
            return;
        }
        StartListenerThread();
    }

    private void StopListenerThread(){
        if (mListenerThread!=null)
            mListenerThread.interrupt();
    }

    private void StartListenerThread(){
        // Reads swipes in a loop with a 15 s timeout. A timeout cancels the read and listens again;
        // any other exception, such as the interrupt from Stop, exits the loop, so no further
        // swipes are read until Start runs again.
        mListenerThread = new Thread(){
            @Override
            public void run() {
                while (true) {
                    String data = null;
                    try{
                        data = getSreaderInstance().ReadCard(15000);
                        // A null result is skipped without calling Cancel, and the loop still
                        // sleeps 300 ms before the next read.
                        if(data!=null){
                            // Cancel runs only when a listener is set, before the data is handed
                            // over; with no listener the read is dropped.
                            if (mReaderListener!=null){
                                getSreaderInstance().Cancel();
                                mReaderListener.onCardSwiped(data);
                            }
                        }
                        // An interrupt during this sleep throws InterruptedException, which is not
                        // a TimeoutException, so the loop ends.
                        Thread.sleep(300);
                    }
                    catch (Exception ex) {
                        if (ex instanceof TimeoutException) {
                            getSreaderInstance().Cancel();
                            continue;
                        }
                        else
                            break;
                    }
                }
            }
        };
        mListenerThread.start();
    }

    /**
     * Stop interrupts only the thread stored here, and each StartListenerThread call replaces it.
     */
    Thread mListenerThread = null;
    @Override
    public void Start() {
        // Runs on a new thread so the handshake retries and sleeps do not block the caller.
        new Thread(){
            @Override
            public void run() {
                if (!GenerateSinWave())
                    return;
                boolean s_init=false;
                for(int j=1;j<4;j++) {
                    try{
                        s_init=getSreaderInstance().Initial(1000);
                        if(s_init)
                            break;
                        // A false result without an exception waits 20 ms before the next attempt.
                        // A timeout waits 50 ms, and any other exception stops the instance and
                        // gives up.
                        sleep(20);
                    }
                    catch(Exception ex){
                        if(ex instanceof TimeoutException){
                            try {
                                sleep(50);
                            } catch (InterruptedException e) {
                                // An interrupt during the timeout wait is only logged, and the
                                // loop moves on to the next attempt.
                                e.printStackTrace();
                            }
                        }
                        else {
                            CloseSinWave();
                            return;
                        }
                    }
                }

                // After three failed handshakes, a single further attempt is made with
                // changefrequency set; if that succeeds, it starts the listener thread.
                if(!s_init) {
                    CloseSinWave();
                    getSreaderInstance().changefrequency=true;
                    ReInitialization();
                    return;
                }
                StartListenerThread();
            }
        }.start();
    }

    @Override
    public boolean isConnected() {
        // Returns true whatever the state of the reader.
        return true;
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {

    }

    @Override
    public void setCurrencyName(String currencyName) {

    }

    @Override
    public void SetListener(ReaderListener listener) {
        mReaderListener = listener;
    }

    @Override
    public void StartEMVTransaction(double amount, String currency, int decimalsCount) {

    }

    @Override
    public boolean EMVSupported() {
        return false;
    }

    @Override
    public boolean requestSignForEMV() {
        return true;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return false;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    public String SendICReset() {
        return "";
    }

    public String SendAPDU(String apdu) {
        return "";
    }

    @Override
    public void requestInsertCard() {
    }

    @Override
    public void requestPin() {

    }

    @Override
    public void cancelRequestPin() {

    }
}
