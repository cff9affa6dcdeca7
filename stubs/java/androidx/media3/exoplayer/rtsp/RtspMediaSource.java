/*
 * Stand-in for media3's RTSP module (androidx.media3:media3-exoplayer-rtsp), which the registry here
 * does not serve. ExoPlayer's DefaultMediaSourceFactory loads RtspMediaSource$Factory by name for
 * rtsp:// items; this stand-in lets it take them and then reports a playback error (an IOException
 * while preparing), since receiving and decoding camera video is the host's. The app's own retry
 * and MAIN -> SUB fallback then run as they would on a stream that fails.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {
    public static final class Factory implements MediaSource.Factory {
        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) { return this; }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) { return this; }

        @Override
        public @C.ContentType int[] getSupportedTypes() { return new int[] {C.CONTENT_TYPE_RTSP}; }

        @Override
        public RtspMediaSource createMediaSource(MediaItem mediaItem) { return new RtspMediaSource(mediaItem); }
    }

    private final MediaItem mediaItem;

    private RtspMediaSource(MediaItem mediaItem) { this.mediaItem = mediaItem; }

    @Override
    public MediaItem getMediaItem() { return mediaItem; }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {}

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw new IOException("RTSP nu este disponibil în această gazdă: " + mediaItem.localConfiguration.uri);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {}

    @Override
    protected void releaseSourceInternal() {}
}
