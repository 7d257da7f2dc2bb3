package lorrelio.com.appburjassot.interfaces;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener of a RecyclerView that reports a tap on a row with the row's adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Told of each row tapped.
     */
    public interface OnItemClickListener {
        /**
         * @param view the row tapped
         * @param position its position in the adapter
         */
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // The detector answers true only on a single tap up, so a scroll or long press that starts
        // on a row is never reported as a click.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit, events that land outside every row never reach the
        // detector.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            // A row being removed has no adapter position any more.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
                // Returning true intercepts the rest of the gesture, which then goes to the empty
                // onTouchEvent below.
                return true;
            }
        }
        return false;
    }

    /**
     * Left empty because clicks are reported from onInterceptTouchEvent.
     */
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
