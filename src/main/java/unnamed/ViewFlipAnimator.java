package unnamed;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * Slides a two-page ViewAnimator to its other page.
 */
public class ViewFlipAnimator {
    public enum FlipDirection {
        LEFT_RIGHT, RIGHT_LEFT
    }

    public static void flip(ViewAnimator viewAnimator, FlipDirection direction) {
        // LEFT_RIGHT moves the pages from left to right: the new page comes in from the left.
        float from = direction == FlipDirection.LEFT_RIGHT ? -1f : 1f;
        viewAnimator.setInAnimation(slide(from, 0f));
        viewAnimator.setOutAnimation(slide(0f, -from));
        viewAnimator.showNext();
    }

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(300);
        return animation;
    }
}
