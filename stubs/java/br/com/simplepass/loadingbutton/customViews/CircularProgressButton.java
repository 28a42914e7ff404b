// Stand-in for the loading-button library (br.com.simplepass.loadingbutton): loading button.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import br.com.simplepass.loadingbutton.presentation.State;

/**
 * A button that waits for progress when clicked, shows the progress as "NN%" text and ends either
 * back at idle (failure) or filled with a done icon.
 */
public class CircularProgressButton extends Button {

    private State state = State.IDLE;
    private CharSequence idleText;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public State getState() {
        return state;
    }

    /** Waits for progress (when idle) before the click listener runs; the text stays until then. */
    @Override
    public boolean performClick() {
        if (state == State.IDLE) {
            idleText = getText();
            // Any click on an idle button moves it to waiting here. The library's button begins
            // loading only when startAnimation() is called.
            state = State.WAITING_PROGRESS;
        }
        return super.performClick();
    }

    /** Shows the loading progress, 0 to 100. */
    public void setProgress(int progress) {
        state = State.PROGRESS;
        // The stub writes the clamped value as text, so 150 shows "100%".
        setText(Math.max(0, Math.min(100, progress)) + "%");
    }

    /** Leaves the loading state after a failure: back to idle with the original text. */
    public void revertAnimation() {
        state = State.IDLE;
        setText(idleText);
    }

    /** Ends loading successfully: fills the button with fillColor and shows the icon. */
    public void doneLoadingAnimation(int fillColor, Bitmap icon) {
        state = State.DONE;
        setBackgroundColor(fillColor);
        setText("");
        setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), icon), null, null);
    }
}
