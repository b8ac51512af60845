// Stand-in for the viewanimator library (not served by any registry): chained property animations
// of one or more views, run together as one AnimatorSet.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private final List<Animator> mAnimators = new ArrayList<>();
    private long mDuration = 300;
    private boolean mDecelerate = false;
    private AnimationListener.Stop mStopListener;
    private AnimatorSet mAnimatorSet;

    public static AnimationBuilder animate(View view) {
        return new ViewAnimator().addAnimationBuilder(view);
    }

    private AnimationBuilder addAnimationBuilder(View view) {
        return new AnimationBuilder(this, view);
    }

    public void cancel() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
    }

    private ViewAnimator start() {
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(mAnimators);
        mAnimatorSet.setDuration(mDuration);
        if (mDecelerate) {
            mAnimatorSet.setInterpolator(new DecelerateInterpolator());
        }
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mStopListener != null) {
                    mStopListener.onStop();
                }
            }
        });
        mAnimatorSet.start();
        return this;
    }

    public static class AnimationBuilder {
        private final ViewAnimator mViewAnimator;
        private final View mView;

        AnimationBuilder(ViewAnimator viewAnimator, View view) {
            mViewAnimator = viewAnimator;
            mView = view;
        }

        private AnimationBuilder property(String name, float... values) {
            mViewAnimator.mAnimators.add(ObjectAnimator.ofFloat(mView, name, values));
            return this;
        }

        public AnimationBuilder translationX(float... x) {
            return property("translationX", x);
        }

        public AnimationBuilder translationY(float... y) {
            return property("translationY", y);
        }

        public AnimationBuilder alpha(float... alpha) {
            return property("alpha", alpha);
        }

        public AnimationBuilder custom(final AnimationListener.Update update, float... values) {
            ValueAnimator animator = ValueAnimator.ofFloat(values);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    update.update(mView, (Float) animation.getAnimatedValue());
                }
            });
            mViewAnimator.mAnimators.add(animator);
            return this;
        }

        public AnimationBuilder andAnimate(View view) {
            return mViewAnimator.addAnimationBuilder(view);
        }

        public AnimationBuilder duration(long duration) {
            mViewAnimator.mDuration = duration;
            return this;
        }

        public AnimationBuilder decelerate() {
            mViewAnimator.mDecelerate = true;
            return this;
        }

        public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
            mViewAnimator.mStopListener = stopListener;
            return this;
        }

        public ViewAnimator start() {
            return mViewAnimator.start();
        }
    }
}
