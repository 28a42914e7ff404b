package com.lantetra.iRecord.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lantetra.apps.irecord.R;

/**
 * The floating bar's arc menu. The main button ({@code id_button}) and the timer text
 * ({@code id_tv_timer}) sit at the same place on the side edge, vertically centred; every other
 * child is a menu item, shown only while the menu is open and laid out on a half arc around the
 * main button, from top to bottom, towards the inside of the screen.
 */
public class XCArcMenuView extends ViewGroup implements View.OnClickListener {

    /** The screen side the main button sits on. */
    public enum Position { LEFT, RIGHT }

    /** Told of open/close and given every touch on the buttons, so the window can be dragged. */
    public interface MoveHandler {
        void onMenuStateChanged(boolean isOpened);

        /** Returning true consumes the touch, so no click follows. */
        boolean onTouch(View button, MotionEvent event);
    }

    public interface OnMenuItemClickListener {
        /** pos is the item's index among the items, starting at 1. */
        void onClick(View view, int pos);
    }

    private Position position = Position.RIGHT;
    private boolean opened = false;
    private MoveHandler moveHandler;
    private OnMenuItemClickListener menuItemClickListener;
    private View mainButton;
    private View timerText;

    public XCArcMenuView(Context context) {
        this(context, null);
    }

    public XCArcMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XCArcMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainButton = findViewById(R.id.id_button);
        timerText = findViewById(R.id.id_tv_timer);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setOnClickListener(this);
            child.setOnTouchListener((v, event) -> moveHandler != null && moveHandler.onTouch(v, event));
            if (isItem(child)) {
                child.setVisibility(GONE);
            }
        }
    }

    private boolean isItem(View child) {
        return child != mainButton && child != timerText;
    }

    @Override
    public void onClick(View v) {
        if (isItem(v)) {
            if (menuItemClickListener != null) {
                int pos = 0;
                for (int i = 0; i <= indexOfChild(v); i++) {
                    if (isItem(getChildAt(i))) {
                        pos++;
                    }
                }
                menuItemClickListener.onClick(v, pos);
            }
        }
        toggleMenu();
    }

    /** Opens a closed menu and closes an open one, then tells the move handler. */
    public void toggleMenu() {
        opened = !opened;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isItem(child)) {
                child.setVisibility(opened ? VISIBLE : GONE);
            }
        }
        if (moveHandler != null) {
            moveHandler.onMenuStateChanged(opened);
        }
        requestLayout();
    }

    public boolean isOpened() {
        return opened;
    }

    public Position getPosition() {
        return position;
    }

    public void setPositionType(Position position) {
        if (this.position != position) {
            this.position = position;
            requestLayout();
        }
    }

    /** Lays the children out again for the current position. */
    public void refreshPosition() {
        requestLayout();
    }

    public void setMoveHandler(MoveHandler moveHandler) {
        this.moveHandler = moveHandler;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int w = mainButton == null ? 0 : mainButton.getMeasuredWidth();
        int h = mainButton == null ? 0 : mainButton.getMeasuredHeight();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int mainWidth = mainButton == null ? 0 : mainButton.getMeasuredWidth();
        // Centre of the main button: on the side edge, vertically centred.
        int cx = position == Position.RIGHT ? width - mainWidth / 2 : mainWidth / 2;
        int cy = height / 2;
        int itemCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (isItem(getChildAt(i))) {
                itemCount++;
            }
        }
        int item = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int x = cx;
            int y = cy;
            if (isItem(child)) {
                // Half arc from top (-90°) to bottom (90°), kept inside the view.
                int radius = Math.max(0, Math.min(width - mainWidth / 2 - cw / 2, height / 2 - ch / 2));
                double angle = itemCount == 1 ? 0 : Math.PI * (item * 1.0 / (itemCount - 1) - 0.5);
                int dx = (int) (radius * Math.cos(angle));
                x = position == Position.RIGHT ? cx - dx : cx + dx;
                y = cy + (int) (radius * Math.sin(angle));
                item++;
            }
            child.layout(x - cw / 2, y - ch / 2, x - cw / 2 + cw, y - ch / 2 + ch);
        }
    }
}
