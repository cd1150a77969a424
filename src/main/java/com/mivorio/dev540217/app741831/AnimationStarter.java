/*
 * Runnable that starts a stored Animation on a View, holding the view weakly so a pending run does
 * not keep it alive.
 */
package com.mivorio.dev540217.app741831;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
  implements Runnable
{
  private final WeakReference<View> viewRef;
  private final Animation animation;

  public AnimationStarter(View view, Animation animation)
  {
    this.viewRef = new WeakReference<>(view);
    this.animation = animation;
  }

  public final void run() {
    View view = this.viewRef.get();
    // Does nothing if the view was collected, the animation is null or the view is GONE.
    if ((view != null) && (this.animation != null) && (view.getVisibility() != View.GONE))
      view.startAnimation(this.animation);
  }
}
