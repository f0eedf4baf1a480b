/*
 * Each start method turns its arguments into a stream path, either through the device video
 * service or directly for HLS, and passes it to play. play frees any earlier MediaPlayer, creates
 * a new one and prepares it asynchronously. The prepared flag becomes true only in the prepared
 * callback, and the controls go through control, which acts only once that flag is set. The
 * TextureView's surface is attached either when the player is created or later when the texture
 * appears, and it is detached before the texture is destroyed. Outcomes, including refused
 * controls that carry a state name, are reported through sendState.
 */
package com.welvizo.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.welvizo.Log
import com.welvizo.player.event.OnStateChange
import com.welvizo.player.service.DeviceVideoService
import java.io.File
import java.io.FileOutputStream

/**
 * The player view: plays a local file or an HLS path with Android's MediaPlayer on a TextureView,
 * and hands camera streams and intercom to the device video service. Each state change goes to JS
 * as OnStateChange {type, code, result}, with GlobalPlayerConfig's codes and state names. Times
 * are in milliseconds.
 */
open class WelviZo : FrameLayout, TextureView.SurfaceTextureListener {
    /**
     * The nullable parameter is asserted with !!, so a null context throws at construction.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)

    private val TAG = "WelviZo"
    /**
     * The TextureView is the only child and fills the layout, and this view listens to its surface
     * texture, so the surface field follows the texture's lifetime.
     */
    private val textureView = TextureView(context).also {
        it.surfaceTextureListener = this
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    /**
     * Set while the texture is available. play attaches it if it is present; otherwise
     * onSurfaceTextureAvailable attaches it to the player later.
     */
    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    /**
     * True only between the prepared callback and the next release. Because release nulls player
     * at the same moment, a true value also means player is non-null, which the !! below rely on.
     */
    private var prepared = false
    private var source: String? = null
    /**
     * Set by startRecordVideo, read once by stopRecordVideo and cleared by release, so stopping or
     * switching streams discards a pending recording.
     */
    private var recordPath: String? = null

    /**
     * Returns zero instead of querying the player until preparation has finished.
     */
    val currentPosition: Int get() = if (prepared) player!!.currentPosition else 0
    val duration: Int get() = if (prepared) player!!.duration else 0

    fun startFYDevice(iotid: String?) = play(DeviceVideoService.resolve(iotid, null, false), 0)

    fun startWithDevice(iotid: String?, rtmpPath: String?, encrypt: Boolean, iv: String?, key: String?) =
        play(DeviceVideoService.resolve(iotid, rtmpPath, encrypt), 0)

    fun startVodWithDevice(rtmpPath: String?, encrypt: Boolean, iv: String?, key: String?) =
        play(DeviceVideoService.resolve(null, rtmpPath, encrypt), 0)

    fun setDataSource(iotid: String?, startTime: Int, endTime: Int, seekTime: Int) =
        play(DeviceVideoService.resolve(iotid, null, false), seekTime)

    fun startFYVodWithIotId(iotid: String?, startTime: Int, endTime: Int, seekTime: Int, type: Int) =
        play(DeviceVideoService.resolve(iotid, null, false), seekTime)

    fun startVodWithHLSPath(hlsPath: String?, seekTime: Int) = play(hlsPath, seekTime)

    /**
     * Sends the stop state even when nothing was playing, because release accepts a null player.
     */
    fun stop() {
        release()
        sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.SUCCESS_ONSTATE, GlobalPlayerConfig.SEND_STOP)
    }

    /**
     * If no prepared player exists, SEND_PAUSE is reported with the error code instead.
     */
    fun pause() = control(GlobalPlayerConfig.SEND_PAUSE) { it.pause() }

    fun restore() = control(GlobalPlayerConfig.SEND_RESTORE) { it.start() }

    /** Steps one frame (40 ms) ahead. */
    fun nextFrame() = control(null) { it.seekTo(it.currentPosition + 40L, MediaPlayer.SEEK_CLOSEST) }

    /**
     * seekTo without a mode, so a call with 15000 lands on a sync frame near 15 s. Like nextFrame,
     * it reports no state.
     */
    fun seekToDuration(destDuration: Int) = control(null) { it.seekTo(destDuration) }

    /**
     * The integer becomes the float rate, so 2 plays at 2.0x and fractional rates cannot be
     * requested.
     */
    fun setPlaySpeed(speed: Int) = control(null) { it.playbackParams = PlaybackParams().setSpeed(speed.toFloat()) }

    /**
     * Volume 0 on both channels mutes, and 1 restores full volume rather than any earlier level.
     */
    fun mute(isEnable: Boolean) = control(null) { if (isEnable) it.setVolume(0f, 0f) else it.setVolume(1f, 1f) }

    /**
     * Clears the transform matrix and the scale of the texture view. It needs no player and sends
     * no state.
     */
    fun restoreZoom() {
        textureView.setTransform(null)
        textureView.scaleX = 1f
        textureView.scaleY = 1f
    }

    fun startIntercom(path: String?, encrypt: Boolean, iv: String?, key: String?) =
        intercom(DeviceVideoService.startTalk(null, path, encrypt))

    fun startFYIntercom(iotid: String?, mode: Int, type: Int) = intercom(DeviceVideoService.startTalk(iotid, null, false))

    fun stopIntercom() {
        val code = if (DeviceVideoService.stopTalk()) GlobalPlayerConfig.SUCCESS_ONSTATE else GlobalPlayerConfig.ERROR_ONSTATE
        sendState(GlobalPlayerConfig.SENDMPA_TYPE_INTERCOM, code, GlobalPlayerConfig.SEND_STOP)
    }

    fun setVoiceChangeType(type: Int) = DeviceVideoService.setVoiceChangeType(type)

    /** Saves the frame on screen as a PNG; null when no frame has been drawn. */
    fun startSnapshot(): String? {
        // The bitmap is read only once the player is prepared, and it can still be null without a
        // texture. Both cases return null before any file is written.
        val bitmap = (if (prepared) textureView.bitmap else null) ?: return null
        return FileUtils.saveBitmap(context, bitmap, mediaDir(GlobalPlayerConfig.SNAP_SHOT_PATH))
    }

    /** Starts recording what plays; gives the file it will be saved to, or null when nothing plays. */
    fun startRecordVideo(): String? {
        // Only a path is chosen here, named from the current time in milliseconds; the file itself
        // is written by stopRecordVideo.
        if (!prepared) return null
        recordPath = File(mediaDir(GlobalPlayerConfig.RECORD_ING_PATH), "record_${System.currentTimeMillis()}.mp4").absolutePath
        return recordPath
    }

    /** Saves the recording to the file startRecordVideo gave and the system album: a local source only. */
    fun stopRecordVideo(): String? {
        // The pending path is cleared first, so a second stop returns null even if this one fails.
        val path = recordPath ?: return null
        recordPath = null
        val from = source ?: return null
        File(path).parentFile?.mkdirs()
        // The chain short-circuits. An HLS URL is not a file, so nothing is copied and null is
        // returned, and the album save runs only after a successful copy.
        return path.takeIf { File(from).isFile && FileUtils.copyFile(from, FileOutputStream(path)) && FileUtils.saveVideoToSystemAlbum(path, context) }
    }

    private fun play(path: String?, seekTime: Int) {
        // Releasing first drops the old player, its prepared flag and any pending recording before
        // the new source is set.
        release()
        if (path.isNullOrEmpty()) {
            sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.ERROR_ONSTATE, "no stream")
            return
        }
        source = path
        val mp = MediaPlayer()
        player = mp
        // The seek comes before start so playback begins at seekTime; a value of 0 or less starts
        // from the beginning.
        mp.setOnPreparedListener {
            prepared = true
            if (seekTime > 0) it.seekTo(seekTime)
            it.start()
            sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.SUCCESS_ONSTATE, GlobalPlayerConfig.SENDMPA_READY)
        }
        mp.setOnCompletionListener {
            sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.SUCCESS_ONSTATE, GlobalPlayerConfig.SEND_PLAY_END)
        }
        // Returning true marks the error as handled, so the completion listener is not also
        // called. The player is released before the error state goes out.
        mp.setOnErrorListener { _, what, extra ->
            release()
            sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.ERROR_ONSTATE, "error $what/$extra")
            true
        }
        try {
            // Without a texture yet, the player starts with no surface and gets one from
            // onSurfaceTextureAvailable.
            surface?.let { mp.setSurface(it) }
            mp.setDataSource(path)
            mp.prepareAsync()
            // SEND_CONNECT is sent now, and SENDMPA_READY only later from the prepared listener.
            sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.SUCCESS_ONSTATE, GlobalPlayerConfig.SEND_CONNECT)
        } catch (e: Exception) {
            Log.e(TAG, "play $path: $e")
            // setDataSource or prepareAsync can throw for a bad path. The half-built player is
            // freed and the exception message becomes the error result.
            release()
            sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.ERROR_ONSTATE, "${e.message}")
        }
    }

    /**
     * With a null state, neither a refused nor a completed action sends anything, which keeps
     * seeks, speed changes and mute silent.
     */
    private fun control(state: String?, action: (MediaPlayer) -> Unit) {
        val mp = player
        if (mp == null || !prepared) {
            state?.let { sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.ERROR_ONSTATE, it) }
            return
        }
        action(mp)
        state?.let { sendState(GlobalPlayerConfig.SENDMPA_TYPE_LIVE, GlobalPlayerConfig.SUCCESS_ONSTATE, it) }
    }

    private fun intercom(started: Boolean) {
        val code = if (started) GlobalPlayerConfig.SUCCESS_ONSTATE else GlobalPlayerConfig.ERROR_ONSTATE
        sendState(GlobalPlayerConfig.SENDMPA_TYPE_INTERCOM, code, GlobalPlayerConfig.SEND_CONNECT)
    }

    /**
     * Accepts a null player, so stop, detach, error and play can each call it repeatedly.
     */
    private fun release() {
        player?.release()
        player = null
        prepared = false
        source = null
        recordPath = null
    }

    /**
     * Falls back to internal storage when no external files directory is available. The given path
     * is appended as it stands, with no separator added.
     */
    private fun mediaDir(path: String): String =
        (context.getExternalFilesDir(null) ?: context.filesDir).absolutePath + path

    private fun sendState(type: String, code: Int, result: String) {
        Log.d(TAG, "state $type $code $result")
        // Without a ReactContext the state is only logged. Events carry this view's id as the
        // React tag.
        val reactContext = context as? ReactContext ?: return
        val data = Arguments.createMap()
        data.putString("type", type)
        data.putInt("code", code)
        data.putString("result", result)
        UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
            ?.dispatchEvent(OnStateChange(UIManagerHelper.getSurfaceId(reactContext), id, data))
    }

    /**
     * Frees the player when the view leaves the window, without sending any state.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture).also { player?.setSurface(it) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    /**
     * The player is detached before the Surface is released, and returning true lets the
     * TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        player?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
