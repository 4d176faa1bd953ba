/*
 * Tracks animator lifecycles for an owner object: each animator is added to the owner's z
 * collection when it starts, and on end it is removed from both that collection and the one passed
 * in.
 */
package androidx.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class z extends AnimatorListenerAdapter {
    public final B b;
    public final androidx.collection.b a;

    public z(final B owner, final androidx.collection.b runningAnimators) {
        this.b = owner;
        this.a = runningAnimators;
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        // Ending clears the animator from both collections, so neither keeps holding a finished
        // animator.
        this.a.remove(animator);
        this.b.z.remove(animator);
    }

    @Override
    public void onAnimationStart(final Animator animator) {
        this.b.z.add(animator);
    }
}
