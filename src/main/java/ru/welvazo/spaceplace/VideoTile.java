/*
 * Shows one remote video in a frame stacking a TextureView, a status text and a play toggle. The
 * first tap downloads the video on the given executor into a size-capped temp file in the cache
 * and hands it back to the main thread; a MediaPlayer is then prepared onto the texture once its
 * surface exists, checked for duration and scaled to fit. playWhenReady carries the wish to play
 * across the download, surface creation and preparation. Failures release the player, delete the
 * file and offer a retry, and detaching also deletes the file.
 */
package ru.welvazo.spaceplace;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Executor;

final class VideoTile extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final URI url;
    private final Executor downloads;
    private final TextureView video;
    private final TextView status;
    private final Button toggle;
    /**
     * player is set before preparation finishes, while prepared turns true only after the prepared
     * callback accepts the duration, so player can be non-null with prepared false.
     */
    private MediaPlayer player;
    private File file;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean loading;

    VideoTile(Context context, URI url, Executor downloads, Button toggle, TextView status, int gap) {
        super(context);
        this.url = url;
        this.downloads = downloads;
        this.toggle = toggle;
        this.status = status;
        video = new TextureView(context);
        video.setSurfaceTextureListener(this);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        status.setGravity(Gravity.CENTER);
        status.setPadding(gap, gap, gap, gap * 4);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams toggleLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toggleLayout.bottomMargin = gap;
        addView(toggle, toggleLayout);
        toggle.setOnClickListener(click -> togglePlayback());
    }

    private void togglePlayback() {
        if (prepared && player.isPlaying()) {
            pausePlayback();
            return;
        }
        playWhenReady = true;
        if (file != null) {
            if (prepared) startPlayback();
            else prepare();
            return;
        }
        // Taps during a download are ignored, and the toggle stays disabled until it finishes.
        if (loading) return;
        loading = true;
        status.setText("Загрузка видео…");
        toggle.setEnabled(false);
        // Runs off the main thread; any failure, including passing Catalog.VIDEO_LIMIT bytes,
        // deletes the partial file and reports null to the main thread.
        downloads.execute(() -> {
            File downloaded = null;
            try {
                downloaded = File.createTempFile("spaceplace-video-", ".mp4", getContext().getCacheDir());
                try (Catalog.Response response = Catalog.open(url);
                     FileOutputStream output = new FileOutputStream(downloaded)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    int total = 0;
                    while ((read = response.stream.read(buffer)) != -1) {
                        total += read;
                        if (total > Catalog.VIDEO_LIMIT) throw new IOException("Video too large");
                        output.write(buffer, 0, read);
                    }
                }
            } catch (Exception ignored) {
                if (downloaded != null) downloaded.delete();
                downloaded = null;
            }
            File ready = downloaded;
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the tile was detached meanwhile, onDetachedFromWindow ran before file was
                // set, so the new file is deleted here instead.
                if (!isAttachedToWindow()) {
                    if (ready != null) ready.delete();
                    return;
                }
                loading = false;
                if (ready == null) {
                    failed("Видео не загрузилось");
                    return;
                }
                file = ready;
                if (playWhenReady) prepare();
                else {
                    status.setText("Видео готово");
                    toggle.setEnabled(true);
                }
            });
        });
    }

    private void prepare() {
        // Does nothing without a file, with a player already created, or before the surface
        // exists; onSurfaceTextureAvailable retries when playWhenReady is set.
        if (file == null || player != null || !video.isAvailable()) return;
        toggle.setEnabled(false);
        MediaPlayer media = new MediaPlayer();
        player = media;
        try (FileInputStream input = new FileInputStream(file)) {
            media.setDataSource(input.getFD());
            Surface surface = new Surface(video.getSurfaceTexture());
            try {
                media.setSurface(surface);
            } finally {
                surface.release();
            }
            media.setOnPreparedListener(preparedPlayer -> {
                // Callbacks from a player that was released and replaced are ignored by comparing
                // with the current player.
                if (preparedPlayer != player) return;
                int duration = preparedPlayer.getDuration();
                // Zero or negative durations count as unknown and are rejected along with anything
                // over Catalog.VIDEO_MAX_MS.
                if (duration <= 0 || duration > Catalog.VIDEO_MAX_MS) {
                    failed("Видео должно длиться до 40 секунд");
                    return;
                }
                prepared = true;
                fitVideo();
                status.setVisibility(GONE);
                toggle.setEnabled(true);
                if (playWhenReady) startPlayback();
            });
            media.setOnCompletionListener(finishedPlayer -> {
                playWhenReady = false;
                // Rewinds so the next tap plays from the start.
                finishedPlayer.seekTo(0);
                toggle.setText("▶ Смотреть");
            });
            media.setOnErrorListener((failedPlayer, what, extra) -> {
                if (failedPlayer == player) failed("Не удалось воспроизвести видео");
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            media.prepareAsync();
        } catch (IOException | RuntimeException ignored) {
            failed("Не удалось открыть видео");
        }
    }

    private void fitVideo() {
        // Shrinks one axis around the centre to keep the aspect ratio. For a 1600×600 view (2.67)
        // and a 16:9 video (1.78), scaleX = 1.78 / 2.67 ≈ 0.67 and scaleY = 1, leaving bars at the
        // sides.
        if (!prepared || player.getVideoWidth() <= 0 || player.getVideoHeight() <= 0 || video.getHeight() == 0) return;
        float viewRatio = (float) video.getWidth() / video.getHeight();
        float videoRatio = (float) player.getVideoWidth() / player.getVideoHeight();
        float scaleX = Math.min(1f, videoRatio / viewRatio);
        float scaleY = Math.min(1f, viewRatio / videoRatio);
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, video.getWidth() / 2f, video.getHeight() / 2f);
        video.setTransform(matrix);
    }

    private void startPlayback() {
        player.start();
        toggle.setText("Ⅱ Пауза");
    }

    void pausePlayback() {
        playWhenReady = false;
        if (prepared && player.isPlaying()) player.pause();
        toggle.setText("▶ Смотреть");
    }

    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    private void failed(String message) {
        releasePlayer();
        playWhenReady = false;
        if (file != null) file.delete();
        file = null;
        status.setText(message);
        status.setVisibility(VISIBLE);
        toggle.setText("▶ Повторить");
        toggle.setEnabled(true);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (playWhenReady) prepare();
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        fitVideo();
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player depends on this surface and is released, but the file is kept so a later tap
        // prepares again; returning true lets the TextureView release the SurfaceTexture.
        pausePlayback();
        releasePlayer();
        if (!loading) toggle.setEnabled(true);
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    @Override protected void onDetachedFromWindow() {
        // A download still running cleans up its own file in the posted callback.
        releasePlayer();
        if (file != null) file.delete();
        file = null;
        super.onDetachedFromWindow();
    }
}
