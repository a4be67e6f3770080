/*
 * Stand-in for the like-button library's OnLikeListener, with the minified method names the app
 * calls. No real library is served here.
 */
package com.like;

public interface OnLikeListener {

    /** The button was just liked. */
    void a(LikeButton likeButton);

    /** The button was just unliked. */
    void b(LikeButton likeButton);
}
