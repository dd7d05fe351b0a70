package tv.belsario.api

/**
 * Encapsulates a request to play a video.
 *
 *
 * The video is given either via an app video object with a guid
 * or via a {link VideoMetadata} instance.
 *
 *
 * The `startPosition` indicates that even though there is a
 * playhead position in the mobile app that is playing a given video, it can
 * be overridden via this value to start from a different point in time.
 */
class BelsarioRequest {

    /**
     * Left at its default when built from metadata.
     */
    var guid: String = ""
        private set

    var startPosition: Long = 0
        private set

    /**
     * Never set when built from metadata, so reading it then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appVideo: Any
        private set

    var metadata: VideoMetadata? = null
        private set

    private var callback: RequestCallback? = null

    /**
     * Instantiate a request with a VideoMetadata parameter
     *
     * @param videoMetadata Metadata for this video
     * @param startPosition where playback should start
     */
    private constructor(videoMetadata: VideoMetadata, startPosition: Long) {
        metadata = videoMetadata
        this.startPosition = startPosition
    }

    /**
     * Leaves metadata null, so a request carries either an app video or metadata, never both.
     */
    constructor(appVideo: Any, guid: String, startPosition: Long) {
        this.appVideo = appVideo
        this.guid = guid
        this.startPosition = startPosition
    }

    fun getCallback(): RequestCallback? {
        return callback
    }

    fun setCallback(callback: RequestCallback) {
        this.callback = callback
    }

    /**
     * Shows only the guid, not the position or metadata.
     */
    fun description(): String {
        return "GUID=$guid"
    }

}
