package ru.cyvavo.together.events.hls;

/**
 * Event reporting a download state, album id and progress value, all set once by the constructor
 * and only read afterwards.
 */
public class DownloadAlbumProgressEvent {

    private int downloadState;
    private int albumId;
    private int progress;

    /**
     * No value is range-checked; state and progress are stored exactly as passed.
     */
    public DownloadAlbumProgressEvent (int downloadState, int albumId, int progress) {
        this.downloadState = downloadState;
        this.albumId = albumId;
        this.progress = progress;
    }

    public int getDownloadState () {
        return this.downloadState;
    }

    public int getAlbumId () {
        return this.albumId;
    }

    public int getProgress () {
        return this.progress;
    }
}
