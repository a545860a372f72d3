/*
 * Shows one of three stacked full-size image animations, loaded through Glide, for the init, load
 * and receiver states. The children are created once, on the first attach to a window, and all
 * start hidden. startinit, startload and startreceiver each hide the other two views and show one.
 * The init view plays its animated drawable once, and then the standby drawable is loaded into the
 * same view, so init and standby share mInitImageView. The start methods use the children, so they
 * should only be called after the view has been attached.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xiaomi.misubscreenui.R;

/**
 * 加载动画
 */
public class FrameAnimationView extends FrameLayout {

    /**
     * Holds the init animation and, after that animation ends, the standby image.
     */
    private ImageView mInitImageView;
    private ImageView mLoadImageView;
    private ImageView mReceiverImageView;



    public FrameAnimationView(@NonNull Context context) {
        super(context);
    }

    public FrameAnimationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameAnimationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The children are built on the first attach; a later attach keeps them and their state.
        if (mInitImageView == null) {
            initView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Builds the three stacked children on the first attach. The init and standby calls load into
     * mInitImageView before load() and receiver() create their own views. All three end up hidden
     * until one of the start methods shows one.
     */
    private void initView() {

        mInitImageView = new ImageView(getContext());
        addView(mInitImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        init();
        standby();
        load();
        receiver();
        hideView(mInitImageView);
        hideView(mLoadImageView);
        hideView(mReceiverImageView);

    }

    /**
     * Loads the init drawable, used as both model and placeholder, into mInitImageView. The
     * listener configures the decoded drawable before Glide displays it.
     */
    private void init() {
        Drawable initdrawable =getResources().getDrawable(R.drawable.ic_voice_init);
        Glide.with(this).load(initdrawable).placeholder(initdrawable).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The cast expects the init resource to decode to an animated image.
                AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) resource;
                animatedImageDrawable.registerAnimationCallback(new Animatable2.AnimationCallback(){
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        super.onAnimationEnd(drawable);
                        // When the single play ends, the standby drawable is loaded into the same
                        // view and replaces the finished frame.
                        standby();
                    }
                });
                // A repeat count of zero plays the animation once, so the end callback fires and
                // standby takes over.
                animatedImageDrawable.setRepeatCount(0);
                // Returning false lets Glide set the resource on the target as usual.
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        }).into(mInitImageView);
    }

    /**
     * This targets mInitImageView, as init() does. Glide replaces whatever request that view held,
     * so the latest call decides which drawable the view shows.
     */
    private void standby() {
        Drawable standbydrawable =getResources().getDrawable(R.drawable.ic_voice_standby);
        Glide.with(this).load(standbydrawable).placeholder(standbydrawable)
                .into(mInitImageView);
    }

    private void load() {
        mLoadImageView = new ImageView(getContext());
        addView(mLoadImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        Drawable loaddrawable =getResources().getDrawable(R.drawable.ic_voice_load);
        Glide.with(this).load(loaddrawable).placeholder(loaddrawable)
                .into(mLoadImageView);
    }

    private void receiver() {
        mReceiverImageView = new ImageView(getContext());
        addView(mReceiverImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        Drawable receiverdrawable =getResources().getDrawable(R.drawable.ic_voice_receiver);
        Glide.with(this).load(receiverdrawable).placeholder(receiverdrawable)
                .into(mReceiverImageView);
    }

    /**
     * Reloads the init drawable so that the one-shot animation and its end callback run again,
     * then shows only the init view.
     */
    public void startinit() {
        init();
        hideView(mLoadImageView);
        hideView(mReceiverImageView);

        mInitImageView.setVisibility(VISIBLE);
        mInitImageView.animate().start();
    }

    public void startload() {
        hideView(mInitImageView);
        hideView(mReceiverImageView);
        mLoadImageView.setVisibility(VISIBLE);
        mLoadImageView.animate().start();
    }

    public void startreceiver() {
        hideView(mInitImageView);
        hideView(mLoadImageView);
        mReceiverImageView.setVisibility(VISIBLE);
        mReceiverImageView.animate().start();
    }

    /**
     * Null-checked so it can be called before a child exists. It cancels any view property
     * animation before hiding. INVISIBLE keeps the child in layout, so the stacked views keep
     * their size.
     */
    private void hideView(ImageView view) {
        if (view != null) {
            view.animate().cancel();
            view.setVisibility(INVISIBLE);
        }
    }
}
