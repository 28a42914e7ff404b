/*
 * A RecyclerView that trades visibility with a separate empty view, based on the adapter's item
 * count. Each constructor builds the same kind of observer. setAdapter moves that observer from
 * the old adapter to the new one. The visibility check runs when the adapter changes, when
 * setEmptyView is called, and on each full onChanged notification.
 */
package com.lantetra.iRecord.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    /**
     * Only onChanged is overridden, so finer notifications such as item inserts or removals leave
     * the visibility as it was.
     */
    private final RecyclerView.AdapterDataObserver dataObserver;
    private View emptyView;

    public EmptyRecyclerView(Context context) {
        super(context);
        this.dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }
        };
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }
        };
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }
        };
    }

    private void updateEmptyState() {
        // Nothing changes until both the empty view and an adapter are set. After that, exactly
        // one of the two views is visible.
        if (this.emptyView != null && getAdapter() != null) {
            boolean isEmpty = getAdapter().getItemCount() == 0;
            this.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unregistering first stops the old adapter from changing this view's visibility.
            oldAdapter.unregisterAdapterDataObserver(this.dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.dataObserver);
        }
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }
}
