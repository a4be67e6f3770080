/*
 * Stand-in for the like-button library's LikeButton. No real library is served here: this one
 * draws a text heart instead of the library's art and animation.
 */
package com.like;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LikeButton extends FrameLayout {

    private final TextView heart;
    private boolean liked;
    private OnLikeListener likeListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        heart = new TextView(context);
        heart.setGravity(Gravity.CENTER);
        heart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        addView(heart, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setLiked(false);
        // Set as the view's own click listener, so a caller's setOnClickListener replaces the toggle.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLiked(!liked);
                if (likeListener != null) {
                    if (liked) {
                        likeListener.liked(LikeButton.this);
                    } else {
                        likeListener.unLiked(LikeButton.this);
                    }
                }
            }
        });
    }

    public void setLiked(Boolean liked) {
        this.liked = Boolean.TRUE.equals(liked);
        heart.setText(this.liked ? "\u2665" : "\u2661");
        heart.setTextColor(this.liked ? Color.rgb(229, 57, 53) : Color.GRAY);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        this.likeListener = likeListener;
    }
}
