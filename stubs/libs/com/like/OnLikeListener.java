/*
 * Stand-in for the like-button library's OnLikeListener. No real library is served here.
 */
package com.like;

public interface OnLikeListener {

    /** The button was just liked. */
    void liked(LikeButton likeButton);

    /** The button was just unliked. */
    void unLiked(LikeButton likeButton);
}
