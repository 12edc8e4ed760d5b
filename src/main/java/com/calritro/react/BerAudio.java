/*
 * Plays a list of audio files one after another for React Native JavaScript, exposed as module
 * "BerAudio", through a single shared MediaPlayer. playAudioList resets the player and the
 * playlist state, and playAudio sets the source for the current index and prepares it
 * asynchronously. The prepared listener starts playback, and the completion listener advances
 * mIndex and calls playAudio again until the list runs out. The JS callback gets errCode 0 after
 * the last file, or a negative code when a file fails, which ends the sequence. stopAudio releases
 * the player at any point.
 */
package com.calritro.react;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BerAudio extends ReactContextBaseJavaModule {
    private static final String TAG = LogUtil.makeLogTag(BerAudio.class);
    /**
     * Shared by playAudioList, playAudio, its listeners and stopAudio; it is null before the first
     * list and after stopAudio.
     */
    public MediaPlayer mediaPlayer = null;
    private ReactApplicationContext mReactContext;
    /**
     * mDirPath, mFiles and mIndex hold the current playlist so the completion listener can fetch
     * the next file.
     */
    private String mDirPath;
    private ReadableArray mFiles;
    private int mIndex = 0;

    public BerAudio(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "BerAudio";
    }

    /**
     * Builds the {errCode, errStr} map that JS receives; a null callback is skipped.
     */
    private void playAudioListCallBack(Callback callback, int errCode, String errStr) {
        if (callback != null) {
            WritableMap rsp = Arguments.createMap();
            rsp.putInt("errCode", errCode);
            rsp.putString("errStr", errStr);
            callback.invoke(rsp);
        }
    }

    /**
     * A new call discards any running list: releasing the old player also drops the listeners that
     * held the old callback. files needs at least one entry, because index 0 is read right away.
     */
    @ReactMethod
    public void playAudioList(String dirPath, ReadableArray files, final Callback callback) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer = new MediaPlayer();
        }
        mDirPath = dirPath;
        mFiles = files;
        mIndex = 0;
        // Only the first file is started here; later files are chained from the completion
        // listener.
        playAudio(dirPath,mFiles.getString(mIndex), callback);
    }

    /**
     * A null dirPath opens fileName from the APK assets; otherwise fileName is resolved under
     * dirPath. Codes: -3 missing file, -4 to -7 exceptions during setup, -1 playback error
     * reported by MediaPlayer.
     */
    private void playAudio(String dirPath, final String fileName, final Callback callback) {
        try {
            if (dirPath == null) {
                AssetFileDescriptor afd = mReactContext.getAssets().openFd(fileName);
                mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
                // setDataSource has already been given the descriptor, so closing the asset handle
                // here comes after the source is set.
                afd.close();
            } else {
                File file = new File(dirPath, fileName);
                // new File never yields null, so only exists() decides here; a missing file ends
                // the list with code -3.
                if (file == null || !file.exists()) {
                    Log.e(TAG, "file == null");
                    playAudioListCallBack(callback, -3, fileName + "查找或打开文件失败");
                    return;
                }
                FileInputStream fis = new FileInputStream(file);
                mediaPlayer.setDataSource(fis.getFD());
                fis.close();
            }
            // The ring stream is used, so loudness follows the ringer volume rather than the media
            // volume.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // Prepare runs asynchronously; playback begins only in the OnPreparedListener
            // registered below.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException");
            playAudioListCallBack(callback, -4, "播放" + fileName + "异常，" + e.getMessage());
            e.printStackTrace();
            return;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException" + e.getMessage());
            playAudioListCallBack(callback, -5, "播放" + fileName + "异常，" + e.getMessage());
            e.printStackTrace();
            return;
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            playAudioListCallBack(callback, -6, "播放" + fileName + "异常，" + e.getMessage());
            e.printStackTrace();
            return;
        } catch (Exception e) {
            playAudioListCallBack(callback, -7, "播放" + fileName + "异常，" + e.getMessage());
            e.printStackTrace();
            return;
        }
        // Listeners are registered again for every file, each capturing that file's name and the
        // same callback.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                Log.i(TAG, "setOnCompletionListener playStop()");

                mediaPlayer.stop();

                // reset returns the player to the idle state, so setDataSource can be called for
                // the next file.
                mediaPlayer.reset();

                // Example: with three files, completions move mIndex 0→1→2→3; at 3 the list is
                // finished and errCode 0 is reported.
                mIndex++;
                if (mIndex < mFiles.size()) {
                    playAudio(mDirPath, mFiles.getString(mIndex), callback);
                } else {
                    playAudioListCallBack(callback, 0, "成功");
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener; the list stops with code -1.
                mediaPlayer.reset();
                Log.i(TAG, "setOnErrorListener Error what = extra= " + what + extra);
                playAudioListCallBack(callback, -1, "播放" + fileName + "失败");
                return true;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                Log.i(TAG, "setOnPreparedListener prepare");
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, String.format("MediaPlayer Info:[%d]", what));
                // Returning false leaves info events unhandled; they are only logged.
                return false;
            }
        });
    }

    /**
     * Releases and nulls the player so the next playAudioList creates a fresh one; the callback
     * reports success even when nothing was playing.
     */
    @ReactMethod
    public void stopAudio(final Callback callback) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (callback != null) {
            WritableMap rsp = Arguments.createMap();
            rsp.putInt("errCode", 0);
            rsp.putString("errStr", "成功");
            callback.invoke(rsp);
        }
    }
}
