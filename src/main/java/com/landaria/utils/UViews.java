/*
 * Static helpers for Android views. Most of them return quietly when given a null view or array
 * instead of throwing. They attach click listeners, set text, switch visibility, resize views
 * through their layout params, apply padding and margins from a Dimensions object, and set
 * backgrounds. Two of them defer a callback until the next pre-draw or global-layout pass. The
 * methods share no state apart from the log tag, and each one acts only on the views passed to it.
 */
package com.landaria.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

public class UViews {

    /**
     * Tag used by every Log.e call in this class: the cast failures in the two resize helpers and
     * the colour parse failure.
     */
    private static final String TAG = UString.makeTag(UViews.class);

    /**
     * Null entries are skipped, so callers can pass views that may be absent from the current
     * layout. A null listener returns early rather than clearing listeners already set.
     */
    public static final void setOnClickListenerToViews(View.OnClickListener onClickListener, View... views) {
        if (views == null || onClickListener == null)
            return;

        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Each id is looked up under the container with findViewById. Ids that are not found are
     * skipped without any error.
     */
    public static final void setOnClickListenerToViews(View.OnClickListener onClickListener, View container, int... viewIds) {
        if (onClickListener == null || container == null || viewIds == null)
            return;

        for (int viewId : viewIds) {
            View view = container.findViewById(viewId);
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Null text falls back to defaultValue. The result is true whenever the view is non-null, even
     * if the text ends up empty, and false only for a null view.
     */
    public static boolean setTextToView(TextView view, String text, String defaultValue) {
        if (view != null) {
            if (text != null) {
                view.setText(text);
            } else {
                view.setText(defaultValue);
            }
            // Considering empty text views
            return true;
        }
        return false;
    }

    public static boolean setTextToView(TextView view, String text) {
        // Passes an empty default, so null text clears the view rather than leaving its previous
        // text showing.
        return setTextToView(view, text, "");
    }

    /**
     * Returns false for a null array or for any null element. An empty array returns true, because
     * the loop finds nothing missing.
     */
    public static boolean allViewsExist(View... views) {
        if (views == null) {
            return false;
        }

        for (View view : views) {
            if (view == null) {
                return false;
            }
        }
        return true;
    }

    public static final void enableOnDrawCalls(View view) {
        if (view == null)
            return;
        // The below setting is needed for custom views
        view.setWillNotDraw(false);
        // A software layer makes this view render without hardware acceleration.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Gone views take no layout space, unlike makeInvisible below, whose views keep their space.
     */
    public static final void makeGone(View... views) {
        if (views == null)
            return;

        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public static final void makeInvisible(View... views) {
        if (views == null)
            return;

        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static final void makeVisible(View... views) {
        if (views == null)
            return;

        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False maps to INVISIBLE, not GONE, so hidden views still occupy space. Use setGoneState for
     * the GONE toggle.
     */
    public static final void setVisibility(boolean visible, View... views) {
        if (views == null)
            return;

        int visibilityState = visible ? View.VISIBLE : View.INVISIBLE;
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibilityState);
            }
        }
    }

    public static final void setVisibility(boolean visible, View view) {
        if (view == null)
            return;
        int visibilityState = visible ? View.VISIBLE : View.INVISIBLE;
        view.setVisibility(visibilityState);
    }

    /**
     * The sense is the reverse of setVisibility: true hides the views with GONE, and false shows
     * them.
     */
    public static final void setGoneState(boolean goneState, View... views) {
        if (views == null)
            return;

        int visibilityState = goneState ? View.GONE : View.VISIBLE;
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibilityState);
            }
        }
    }

    /**
     * Negative values are rejected, so the MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants
     * cannot be set through this method; pass pixel sizes. It returns true even when the view has
     * no layout params and nothing changed.
     */
    public static boolean setViewHeightInLayoutParams(View view, int height) {
        if (view == null || height < 0) {
            return false;
        }

        try {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = height;
                // Passing the params back to setLayoutParams is what requests a new layout;
                // changing the field alone does not.
                view.setLayoutParams(layoutParams);
            }
            return true;
        } catch (ClassCastException cce) {
            Log.e(TAG, cce.getMessage());
            return false;
        }
    }

    public static boolean setViewWidthInLayoutParams(View view, int width) {
        if (view == null || width < 0) {
            return false;
        }

        try {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                view.setLayoutParams(layoutParams);
            }
            return true;
        } catch (ClassCastException cce) {
            Log.e(TAG, cce.getMessage());
            return false;
        }
    }

    /**
     * Returns true once the view has been handed to the parent, and false if either argument is
     * null.
     */
    public static boolean addView(View view, ViewGroup parent) {
        if (view != null && parent != null) {
            parent.addView(view);
            return true;
        }
        return false;
    }

    /**
     * The resource must be a GradientDrawable, or the cast throws ClassCastException. It is added
     * under an empty state set, which matches every state, so this colour shows whatever state the
     * view is in.
     */
    public static void setColorToSelectorNormalState(View view, int drawableResId, int color) {
        if (view != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) view.getResources().getDrawable(drawableResId);
            gradientDrawable.setColor(color);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{}, gradientDrawable);
            setBackgroundDrawable(view, stateListDrawable);
        }
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Returns at once for a null view. If the view has no observer, the listener runs
     * synchronously and no waiting happens.
     */
    public static void waitForOnPreDraw(final View view, final IOnPreDrawListener listener) {
        if (view == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

        if (viewTreeObserver == null) {
            if (listener != null) {
                listener.onPreDraw(view);
            }
            return;
        }

        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view == null) {
                    if (listener != null) {
                        listener.onPreDraw(null);
                    }
                    return true;
                }
                // The observer is fetched again here because the one taken earlier may have been
                // replaced since. Removal is attempted only on a live observer, since a dead one
                // throws IllegalStateException. Removing the listener here makes the callback fire
                // only once.
                ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnPreDrawListener(this);
                }
                if (listener != null) {
                    listener.onPreDraw(view);
                }
                // Returning true lets the pending draw go ahead.
                return true;
            }
        });
    }

    public interface IOnPreDrawListener {
        void onPreDraw(View view);
    }

    /**
     * Uses the same one-shot pattern as waitForOnPreDraw, but fires after a layout pass, when
     * measured sizes are available.
     */
    public static void waitForOnGlobalLayout(final View view, final IOnGlobalLayoutListener listener) {
        if (view == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

        if (viewTreeObserver == null) {
            if (listener != null) {
                listener.onGlobalLayout(view);
            }
            return;
        }

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view == null) {
                    if (listener != null) {
                        listener.onGlobalLayout(null);
                    }
                    return;
                }
                ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }
                if (listener != null) {
                    listener.onGlobalLayout(view);
                }
            }
        });
    }

    public interface IOnGlobalLayoutListener {
        void onGlobalLayout(View view);
    }

    /**
     * Each padding and margin getter is passed the view's current value, and whatever it returns
     * is applied. Width and height change only when the Dimensions object reports them as
     * available. The final requestLayout applies all of the changes.
     */
    public static void setDimensions(View view, Dimensions dimensions) {

        if (view == null || dimensions == null) {
            return;
        }
        view.setPadding(dimensions.getLeftPadding(view.getPaddingLeft()), dimensions.getTopPadding(view.getPaddingTop()),
                dimensions.getRightPadding(view.getPaddingRight()), dimensions.getBottomPadding(view.getPaddingBottom()));

        // A view without params yet gets margin params, which its parent adopts once it is added.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // List-item params carry no margins, so this branch sets only height and width.
        if (view.getLayoutParams() instanceof AbsListView.LayoutParams) {
            AbsListView.LayoutParams absLayoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
            if (dimensions.isHeightAvailable()) {
                absLayoutParams.height = dimensions.getHeight();
            }

            if (dimensions.isWidthAvailable()) {
                absLayoutParams.width = dimensions.getWidth();
            }
        } else {
            // Any params other than list-item params are cast to margin params here.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.setMargins(dimensions.getLeftMargin(marginLayoutParams.leftMargin),
                    dimensions.getTopMargin(marginLayoutParams.topMargin),
                    dimensions.getRightMargin(marginLayoutParams.rightMargin),
                    dimensions.getBottomMargin(marginLayoutParams.bottomMargin));

            if (dimensions.isHeightAvailable()) {
                marginLayoutParams.height = dimensions.getHeight();
            }

            if (dimensions.isWidthAvailable()) {
                marginLayoutParams.width = dimensions.getWidth();
            }
        }

        view.requestLayout();
    }

    public static void moveCursorToEnd(EditText editText) {
        if (editText != null) {
            // For text "abc" the length is 3, so the caret lands after the last character.
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * The context is used directly, with no null check.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }

    public static int getColor(Context context, int resId) {
        return context.getColor(resId);
    }

    public static boolean isViewStubInflated(ViewStub viewStub) {
        // An inflated ViewStub removes itself from its parent, so a null parent is read as
        // inflated. A null stub returns false.
        return viewStub != null && viewStub.getParent() == null;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; for example, "#FF0000"
     * gives opaque red. Input that cannot be parsed is logged, the background is left unchanged,
     * and the method returns false.
     */
    public static boolean parseAndSetBackgroundColor(View view, String hexColor) {
        if (view != null && hexColor != null) {
            try {
                view.setBackgroundColor(Color.parseColor(hexColor));
                return true;
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException exception) {
                Log.e(TAG, "Unable to set the parsed background color :: " + exception.getMessage());
                UDebug.printExceptionStackTrace(exception);
            }
        }
        return false;
    }

    public static void simulateClick(View view) {
        if (view != null) {
            // callOnClick runs the attached click listener directly, without the click sound or
            // press feedback, and does nothing if no listener is set.
            view.callOnClick();
        }
    }
}
