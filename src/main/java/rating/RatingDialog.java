/*
 * Shows a star-rating dialog and sends the chosen rating either to a store page or to a second
 * feedback dialog. RatingDialogBuilder gathers the texts, the threshold and two listeners, and
 * build() hands the whole builder to the private constructor. The positive button passes the bar's
 * rating to submit. submit reports the rating to the rating listener, then opens the store or the
 * feedback form, and that form reports its text to the feedback listener.
 */
package rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * Asks for a rating from 1 to 5 stars. Above the threshold the rating is reported as going to the store
 * and the app's store page opens; at or below it the feedback form opens instead.
 */
public class RatingDialog extends AlertDialog {
    /**
     * Read again when a button is pressed. A threshold, listener or feedback text set after
     * build() still takes effect, but the message and button labels are read once in the
     * constructor.
     */
    private final RatingDialogBuilder builder;

    private RatingDialog(final RatingDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
        // With five stars and a step size of 1, getRating() returns whole numbers; an untouched
        // bar gives 0.
        final RatingBar ratingBar = new RatingBar(builder.context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        // Wrapped in a LinearLayout with WRAP_CONTENT so the bar is measured at its own size
        // inside the dialog's custom view.
        LinearLayout layout = new LinearLayout(builder.context);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setMessage(builder.message);
        setView(layout);
        // The rating is read when the button is clicked, not when the dialog is built.
        setButton(BUTTON_POSITIVE, builder.submitText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submit(ratingBar.getRating());
            }
        });
        setButton(BUTTON_NEGATIVE, builder.cancelText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    private void submit(float stars) {
        // Strictly above the threshold: with threshold 3, a rating of 3 goes to feedback and 4 or
        // 5 to the store. An unset threshold is 0f, so any star counts as toStore and only 0 stars
        // gives feedback.
        boolean toStore = stars > builder.threshold;
        // The listener hears every submit before the store or feedback step, and its second
        // argument is this toStore flag.
        if (builder.ratingListener != null) builder.ratingListener.onRatingSubmitted(stars, toStore);
        if (toStore) {
            // The page URL ends with the package name of the builder's context.
            Intent store = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://galaxystore.samsung.com/detail/" + builder.context.getPackageName()));
            builder.context.startActivity(store);
        } else {
            showFeedbackForm();
        }
    }

    private void showFeedbackForm() {
        // A new EditText each time, so text typed into an earlier form is not carried over.
        final EditText feedback = new EditText(builder.context);
        feedback.setHint(builder.feedbackHint);
        // A second, separate dialog. Cancel closes it without calling the feedback listener, while
        // submit sends the text as typed, even when it is empty.
        new AlertDialog.Builder(builder.context)
                .setTitle(builder.feedbackTitle)
                .setView(feedback)
                .setPositiveButton(builder.submitText, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (builder.feedbackListener != null)
                            builder.feedbackListener.onFeedbackSubmitted(feedback.getText().toString());
                    }
                })
                .setNegativeButton(builder.cancelText, null)
                .show();
    }

    /**
     * Collects the dialog's settings through chainable setters. Only the context is required, and
     * any text left unset stays null.
     */
    public static class RatingDialogBuilder {
        private final Context context;
        /**
         * Ratings strictly greater than this go to the store; the default is 0.
         */
        private float threshold;
        private String message;
        private String feedbackTitle;
        private String feedbackHint;
        private String submitText;
        private String cancelText;
        private RatingListener ratingListener;
        private FeedbackListener feedbackListener;

        public RatingDialogBuilder(Context context) {
            this.context = context;
        }

        public RatingDialogBuilder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public RatingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public RatingDialogBuilder setFeedbackTitle(String feedbackTitle) {
            this.feedbackTitle = feedbackTitle;
            return this;
        }

        public RatingDialogBuilder setFeedbackHint(String feedbackHint) {
            this.feedbackHint = feedbackHint;
            return this;
        }

        public RatingDialogBuilder setSubmitText(String submitText) {
            this.submitText = submitText;
            return this;
        }

        public RatingDialogBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public RatingDialogBuilder setRatingListener(RatingListener ratingListener) {
            this.ratingListener = ratingListener;
            return this;
        }

        public RatingDialogBuilder setFeedbackListener(FeedbackListener feedbackListener) {
            this.feedbackListener = feedbackListener;
            return this;
        }

        /**
         * Returns a dialog that is not yet shown, so the caller calls show() on it.
         */
        public RatingDialog build() {
            return new RatingDialog(this);
        }

        /**
         * Told of every submitted rating together with whether the store branch was taken.
         */
        public interface RatingListener {
            void onRatingSubmitted(float rating, boolean directToPlaystore);
        }

        /**
         * Given the feedback text when the feedback form's submit button is pressed.
         */
        public interface FeedbackListener {
            void onFeedbackSubmitted(String feedback);
        }
    }
}
