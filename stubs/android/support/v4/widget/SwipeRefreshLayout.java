package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

// Stand-in for the support library's SwipeRefreshLayout: a pull down on its child, started
// while the child is scrolled to the top and longer than the trigger distance, refreshes.
public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar spinner;
    private final int touchSlop;
    private OnRefreshListener listener;
    private int distanceToTriggerSync;
    private float pullStartY = Float.NaN;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        distanceToTriggerSync = Math.round(64 * context.getResources().getDisplayMetrics().density);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added last so that it is drawn over the content.
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setDistanceToTriggerSync(int distance) {
        distanceToTriggerSync = distance;
    }

    public void setColorSchemeResources(int... colorResIds) {
        // Uses only the first color; the support library's spinner cycles through all the given
        // colors.
        spinner.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
    }

    public void setRefreshing(boolean refreshing) {
        spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public boolean isRefreshing() {
        return spinner.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pullStartY = isRefreshing() || getChildAt(0).canScrollVertically(-1) ? Float.NaN : e.getY();
        }
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getY() - pullStartY > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The raw pull is compared with the trigger distance; the support library halves it first,
        // so there a pull about twice as long is needed.
        if (e.getActionMasked() == MotionEvent.ACTION_UP && e.getY() - pullStartY > distanceToTriggerSync
                && !isRefreshing()) {
            setRefreshing(true);
            if (listener != null) listener.onRefresh();
        }
        return !Float.isNaN(pullStartY);
    }
}
