/*
 * Full-screen, non-cancelable dialog that pages horizontally through onboarding pages, each with a
 * cover image, title, subtitle and optional looping raw-resource video. The Next and Back buttons
 * are wired in onCreate, but the pager adapter is built lazily in show, restoring scroll state
 * from onSaveInstanceState, and is torn down in dismiss. A snap scroll listener feeds the settled
 * page to the adapter, which keeps at most one ExoPlayer alive, on the current page, and calls
 * back so the dialog can update the back button. Window focus and start/stop pause, resume or
 * release that player.
 */
package com.mobile.bizo.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;
import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.video.VideoListener;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.widget.RecyclerViewSnapScrollListener;
import com.mobile.bizo.widget.TextFitAggr;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator2;

public class OnboardingDialog extends Dialog {

    protected static final String RECYCLER_LAYOUT_SAVE_KEY = "recyclerLayoutSave";
    protected static final String RECYCLER_POSITION_SAVE_KEY = "recyclerPositionSave";

    /**
     * Kept as given; initRecycler copies them into a new list for each adapter.
     */
    protected Page[] pages;
    protected OnboardingAdapter adapter;
    protected TextFitTextView nextTV, backTV;
    protected RecyclerView recyclerView;
    protected OnboardingCallback callback;
    /**
     * Last window focus state; false pauses video through the adapter.
     */
    protected boolean hasFocus;
    /**
     * Bundle from onCreate, held until the first show uses it to restore the pager, then cleared
     * so later shows start at the first page.
     */
    protected Bundle savedInstanceState;

    public OnboardingDialog(@NonNull Context context, @NonNull OnboardingDialog.Page[] pages) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.pages = pages;
    }

    public OnboardingCallback getCallback() {
        return callback;
    }

    public void setCallback(OnboardingCallback callback) {
        this.callback = callback;
    }

    public @LayoutRes
    int getLayoutId() {
        return R.layout.onboarding_dialog;
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Saves both the layout manager state and the adapter's page index; on restore the layout
        // state wins and the index is only a fallback.
        Bundle bundle = super.onSaveInstanceState();
        if (recyclerView != null && recyclerView.getLayoutManager() != null)
            bundle.putParcelable(RECYCLER_LAYOUT_SAVE_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
        if (adapter != null)
            bundle.putInt(RECYCLER_POSITION_SAVE_KEY, adapter.getPosition());
        return bundle;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Stored before the update so an adapter built later in initRecycler picks it up too.
        this.hasFocus = hasFocus;
        updateVideoCanPlay();
    }

    protected void updateVideoCanPlay() {
        if (adapter != null)
            adapter.setPausedByApp(!hasFocus);
    }

    @Override
    protected void onStart() {
        onActivityStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        onActivityStop();
        super.onStop();
    }

    /**
     * Public so a host can forward its own lifecycle; also run from onStart and onStop. Both do
     * nothing until show has built the adapter.
     */
    public void onActivityStart() {
        if (adapter != null)
            adapter.resume();
    }

    public void onActivityStop() {
        if (adapter != null)
            adapter.stop();
    }

    @Override
    public void dismiss() {
        // Once the window closes the adapter is detached, every bound player is released, and the
        // field is nulled so the next show rebuilds it through initRecycler.
        super.dismiss();
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first call, so the content view and savedInstanceState
        // exist before initRecycler reads them.
        super.show();
        if (adapter == null) {
            initRecycler(savedInstanceState);
            savedInstanceState = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Back presses and outside touches can't close it; closing is left to whoever handles
        // onEndReached or holds the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.savedInstanceState = savedInstanceState;
        initNextBackButtons(savedInstanceState);
    }

    protected void initRecycler(Bundle savedInstanceState) {
        recyclerView = findViewById(R.id.onboarding_recycler);
        // Copied into a new list, so the adapter does not share the caller's array.
        List<Page> pages = new ArrayList<>(Arrays.asList(this.pages));
        adapter = new OnboardingAdapter(getContext(), pages);
        adapter.setCallback(new OnboardingAdapter.Callback() {
            @Override
            public void onPositionChanged(int position) {
                updateNextBackButtons();
            }
        });
        // Applies the current focus state before any page binds, so a dialog without focus starts
        // with video paused.
        updateVideoCanPlay();
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        Parcelable layoutSave = savedInstanceState != null ? savedInstanceState.getParcelable(RECYCLER_LAYOUT_SAVE_KEY) : null;
        // getInt returns 0 when the key is absent, so a missing index scrolls to the first page.
        int positionSave = savedInstanceState != null ? savedInstanceState.getInt(RECYCLER_POSITION_SAVE_KEY) : 0;
        if (layoutSave != null)
            layoutManager.onRestoreInstanceState(layoutSave);
        else
            layoutManager.scrollToPosition(positionSave);
        // A view reused from an earlier show still holds the previous snap helper and listeners.
        recyclerView.setOnFlingListener(null);
        recyclerView.clearOnScrollListeners();
        // PagerSnapHelper makes flings settle on exactly one page; the same helper drives the snap
        // listener and the indicator.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        RecyclerViewSnapScrollListener recyclerViewSnapScrollListener =  new RecyclerViewSnapScrollListener(snapHelper,
                RecyclerViewSnapScrollListener.Behavior.NOTIFY_ON_SCROLL,
                new RecyclerViewSnapScrollListener.OnSnapPositionChangeListener() {
                    @Override
                    public void onSnapPositionChange(int position) {
                        // Guards against scroll events arriving after dismiss has nulled the
                        // adapter.
                        if (adapter != null)
                            adapter.onPositionChanged(position, recyclerView);
                    }
                });
        recyclerView.addOnScrollListener(recyclerViewSnapScrollListener);
        CircleIndicator2 indicator = findViewById(R.id.onboarding_indicator);
        indicator.attachToRecyclerView(recyclerView, snapHelper);
    }

    protected void initNextBackButtons(Bundle savedInstanceState) {
        nextTV = findViewById(R.id.onboarding_next);
        nextTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next on the last page hands off to onEndReached instead of scrolling.
                if (adapter != null && adapter.getPosition() == adapter.getItemCount() - 1) {
                    if (callback != null)
                        callback.onEndReached(OnboardingDialog.this);
                } else
                    scrollToPageDiff(1);
            }
        });
        backTV = findViewById(R.id.onboarding_back);
        backTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPageDiff(-1);
            }
        });
        new TextFitAggr().addViews(nextTV, backTV);
        // Runs before the adapter exists, so back keeps its layout visibility until a position is
        // reported.
        updateNextBackButtons();
    }

    protected void scrollToPageDiff(int diff) {
        if (adapter != null) {
            int pos = adapter.getPosition();
            // Clamped to valid pages, e.g. position 0 with diff -1 stays 0, and position 3 of 4
            // pages with diff +1 stays 3.
            pos = MathUtils.clamp(pos + diff, 0, adapter.getItemCount() - 1);
            recyclerView.smoothScrollToPosition(pos);
        }
    }

    protected void updateNextBackButtons() {
        if (adapter != null && backTV != null)
            backTV.setVisibility(adapter.getPosition() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called when Next is pressed on the last page; the dialog does not dismiss itself.
     */
    public interface OnboardingCallback {
        void onEndReached(OnboardingDialog dialog);
    }

    /**
     * Tracks the settled page in position and bound holders by page index, so the current page's
     * PlayerView can be found. playVideo releases currentVideo before creating a player, so at
     * most one player exists at a time.
     */
    protected static class OnboardingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public interface Callback {
            void onPositionChanged(int position);
        }

        protected List<Page> pages;
        protected Context context;
        /**
         * Stays -1 until the snap listener reports the first settled page.
         */
        protected int position = -1;
        /**
         * Holds only bound holders; entries are removed when a holder is recycled or destroyed.
         */
        protected Map<Integer, PageHolder> holders;
        protected PlayerView currentVideo;
        /**
         * resume plays only when neither flag is set; pausedByApp follows window focus.
         */
        protected boolean pausedByUser, pausedByApp;
        protected Callback callback;

        public OnboardingAdapter(Context context, List<Page> pages) {
            this.context = context;
            this.pages = pages;
            holders = new HashMap<>();
        }

        public Callback getCallback() {
            return callback;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Pausing only sets playWhenReady to false, so the player and its position are kept;
         * unpausing resumes or creates the current page's video unless pausedByUser is set.
         */
        public void setPausedByApp(boolean pausedByApp) {
            this.pausedByApp = pausedByApp;
            PageHolder currentHolder = holders.get(position);
            if(currentHolder != null) {
                if (pausedByApp) {
                    Player player = currentHolder.playerView.getPlayer();
                    if (player != null)
                        player.setPlayWhenReady(false);
                } else {
                    Page currentPage = position >= 0 && position < pages.size() ? pages.get(position) : null;
                    if(currentPage != null)
                        playVideo(currentHolder, currentPage, !pausedByUser);
                }
            }
        }

        public void onPositionChanged(int newPosition, RecyclerView recyclerView) {
            if (position != newPosition) {
                // On the first change position is -1, so the lookup returns null and nothing is
                // released.
                PageHolder currentHolder = holders.get(position);
                if (currentHolder != null)
                    releasePlayer(currentHolder);
                PageHolder newHolder = holders.get(newPosition);
                if (newHolder != null) {
                    Page currentPage = newPosition >= 0 && newPosition < pages.size() ? pages.get(newPosition) : null;
                    if (currentPage != null)
                        playVideo(newHolder, currentPage, !pausedByApp);
                }
                this.position = newPosition;
                if (callback != null)
                    callback.onPositionChanged(newPosition);
            }
        }

        public void destroy() {
            for (PageHolder pageHolder : new ArrayList<>(holders.values()))
                destroyViewHolder(pageHolder);
            // A null context makes any later playVideo return early.
            context = null;
            this.callback = null;
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_page, parent, false);
            return new PageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            Page page = pages.get(position);
            PageHolder pageHolder = (PageHolder) viewHolder;
            // Keyed by adapter position so onPositionChanged, resume and stop can reach the
            // current page's views.
            holders.put(position, pageHolder);
            pageHolder.imageView.setImageResource(page.imageResId);
            // The cover image is shown on every bind; the player listener hides it once the video
            // is ready.
            pageHolder.imageView.setVisibility(View.VISIBLE);
            pageHolder.titleTV.setText(page.titleResId);
            pageHolder.titleTV.setOutlineEnabled(true);
            pageHolder.subtitleTV.setText(page.subtitleResId);
            pageHolder.subtitleTV.setOutlineEnabled(true);
            pageHolder.playerView.setShutterBackgroundColor(Color.TRANSPARENT);
            pageHolder.playerView.setVisibility(View.VISIBLE);
            // Only the current page plays on bind; neighbouring pages just show their cover.
            if (this.position == position)
                playVideo(pageHolder, page, !pausedByApp);
        }

        protected void playVideo(final PageHolder holder, Page page, boolean play) {
            if(context == null || !page.hasVideo())
                return;
            // An existing player is reused: play true resumes it and clears both pause flags,
            // while play false leaves it untouched.
            if (holder.playerView.getPlayer() != null) {
                if(play) {
                    holder.playerView.getPlayer().setPlayWhenReady(true);
                    pausedByUser = false;
                    pausedByApp = false;
                }
                return;
            }
            // Releases any other page's player first, so only one player is alive.
            if (currentVideo != null)
                releasePlayer(currentVideo);

            // Buffers between 500 and 1000 ms of media and starts playback, including after a
            // rebuffer, once 300 ms is buffered; prioritizing time lets these duration thresholds
            // win over the byte target.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, 16))
                    .setBufferDurationsMs(500, 1000, 300, 300)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .createDefaultLoadControl();

            SimpleExoPlayer player = new SimpleExoPlayer.Builder(context)
                    .setLoadControl(loadControl).build();
            DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(context, "-");

            // Reads the clip straight from the raw resource through a URI built from videoResId.
            ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                    .createMediaSource(RawResourceDataSource.buildRawResourceUri(page.videoResId));

            // One-shot listener that removes itself once the first frame has rendered.
            player.addVideoListener(new VideoListener() {
                @Override
                public void onRenderedFirstFrame() {
                    VideoListener.super.onRenderedFirstFrame();
                    player.removeVideoListener(this);
                }
            });
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
                    // The cover is hidden only when the player reaches READY, so it stays on
                    // screen while the clip loads.
                    if (playbackState == Player.STATE_READY)
                        holder.imageView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Player.EventListener.super.onPlayerError(error);
                    Log.e("test", "onboarding onPlayerError", error);
                }
            });
            holder.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            holder.playerView.setPlayer(player);
            currentVideo = holder.playerView;
            // Loops the clip; CLOSEST_SYNC makes seeks land on sync frames.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
            player.prepare(videoSource);
            // With play false the clip is still prepared but stays paused.
            player.setPlayWhenReady(play);
            if(play)
                pausedByUser = false;
        }

        protected void releasePlayer(PageHolder pageHolder) {
            releasePlayer(pageHolder.playerView);
        }

        /**
         * Clearing the view's player makes playVideo build a fresh one next time; currentVideo is
         * cleared only if it pointed at this view.
         */
        protected void releasePlayer(PlayerView playerView) {
            Player player = playerView.getPlayer();
            if (player != null) {
                player.release();
                playerView.setPlayer(null);
            }
            if (currentVideo == playerView)
                currentVideo = null;
        }

        public void showCover() {
            showCover(holders.get(position));
        }

        /**
         * Tolerates null, so showCover() works when the current page isn't bound.
         */
        public void showCover(PageHolder pageHolder) {
            if (pageHolder != null)
                pageHolder.imageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // A recycled holder loses its player, its image and its map entry.
            destroyViewHolder((PageHolder) holder);
        }

        protected void destroyViewHolder(PageHolder pageHolder) {
            releasePlayer(pageHolder);
            pageHolder.imageView.setImageResource(0);
            holders.remove(pageHolder.getLayoutPosition());
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            // Restores the cover, so a page scrolled back into view shows its image until its
            // video is ready again.
            showCover((PageHolder) holder);
            super.onViewDetachedFromWindow(holder);
        }

        public void resume() {
            PageHolder currentHolder = holders.get(position);
            Page currentPage = position >= 0 && position < pages.size() ? pages.get(position) : null;
            if (currentHolder != null && currentPage != null)
                playVideo(currentHolder, currentPage, !pausedByUser && !pausedByApp);
        }

        public void stop() {
            PageHolder currentHolder = holders.get(position);
            if (currentHolder != null) {
                // Releases rather than pauses, so no player is held while stopped.
                releasePlayer(currentHolder);
            }
        }

        protected static class PageHolder extends RecyclerView.ViewHolder {

            protected final ImageView imageView;
            protected final PlayerView playerView;
            protected final TextFitTextView titleTV, subtitleTV;

            PageHolder(View root) {
                super(root);
                this.imageView = root.findViewById(R.id.onboarding_page_image);
                this.playerView = root.findViewById(R.id.onboarding_page_video);
                this.titleTV = root.findViewById(R.id.onboarding_page_title);
                this.subtitleTV = root.findViewById(R.id.onboarding_page_subtitle);
            }
        }
    }

    /**
     * Resource ids for one page; a videoResId of 0 marks a page without video, which playVideo
     * skips.
     */
    public static class Page {
        final
        @DrawableRes
        int imageResId;
        final
        @RawRes
        int videoResId;
        final
        @StringRes
        int titleResId;
        final
        @StringRes
        int subtitleResId;

        public Page(@DrawableRes int imageResId, @RawRes int videoResId,
                    @StringRes int titleResId, @StringRes int subtitleResId) {
            this.imageResId = imageResId;
            this.videoResId = videoResId;
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
        }

        public boolean hasVideo() {
            return videoResId != 0;
        }
    }
}
