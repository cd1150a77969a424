package com.mivorio.dev540217.app741831;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
  implements Runnable
{
  private final WeakReference<View> viewRef;
  private final Animation animation;

  public AnimationStarter(View paramView, Animation paramAnimation)
  {
    // Held weakly so a pending run does not keep a destroyed view alive.
    this.viewRef = new WeakReference<>(paramView);
    this.animation = paramAnimation;
  }

  public final void run() {
    // Does nothing once the view has been collected.
    View localView = (View)this.viewRef.get();
    Animation localAnimation = this.animation;
    if ((localView != null) && (localAnimation != null) && (localView.getVisibility() != View.GONE))
      localView.startAnimation(localAnimation);
  }
}
