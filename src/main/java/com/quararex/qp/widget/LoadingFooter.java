/*
 * Builds a list footer that shows a loading indicator, a retry button, or neither, from one
 * inflated layout. The constructor wires the retry button to the caller's listener and hides both
 * views, so the footer starts blank until a state is set. setState posts the change to the footer
 * view's queue, so callers off the UI thread can use it, while the show methods change visibility
 * at once.
 */
package com.quararex.qp.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quararex.youni.R;

public final class LoadingFooter {

    public enum FooterState {
        Loading, RETRY, Finish
    }

    private View footerView;
    private LinearLayout loadingView;
    private Button retryButton;

    public LoadingFooter(LayoutInflater inflater, View.OnClickListener onRetryClickListener) {
        // Inflated with a null parent, so the layout root's params only take effect once the
        // caller adds the view to a list.
        footerView = inflater.inflate(R.layout.qp_item_loading_footer, null);
        loadingView = (LinearLayout) footerView.findViewById(R.id.loadingView);
        retryButton = (Button) footerView.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(onRetryClickListener);

        loadingView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    public final View getView() {
        return footerView;
    }

    public final void setState(final FooterState state) {
        // The captured state is applied when the view's queue runs it, so several quick calls take
        // effect in call order.
        footerView.post(new Runnable() {

            @Override
            public void run() {
                switch (state) {
                    case RETRY:
                        showRetry();
                        break;

                    case Finish:
                        showFinish();
                        break;

                    // Loading shares the default branch, so any unmatched value shows the loading
                    // view.
                    case Loading:
                    default:
                        showLoading();
                        break;
                }
            }
        });
    }

    public final void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
    }

    public final void showRetry() {
        loadingView.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
    }

    public final void showFinish() {
        loadingView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }
}
