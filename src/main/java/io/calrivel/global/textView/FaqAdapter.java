/*
 * Binds a list of FAQ entries into RecyclerView rows where tapping a question shows or hides its
 * answer. onCreateViewHolder inflates the given layout, and FaqViewHolder looks up the question
 * and answer views. onBindViewHolder fills those views with cleaned-up text, resets the row to
 * collapsed and attaches the toggle. The expanded state lives only in the row views, so any rebind
 * collapses the row again.
 */
package io.calrivel.global.textView;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.calrivel.global.R;
import io.calrivel.global.support.FaqItem;

import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    private final int layoutRes;
    /**
     * Held by reference, so later changes to this list show only after a notify call on this
     * adapter.
     */
    private final ArrayList<FaqItem> items;
    private final Activity activity;

    public FaqAdapter(Activity activity, int layoutRes, ArrayList<FaqItem> items) {
        this.layoutRes = layoutRes;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(layoutRes, parent, false);
        return new FaqViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final FaqViewHolder holder, int position) {
        FaqItem item = items.get(position);

        // Every run of whitespace, including line breaks in the stored text, becomes a single
        // space.
        holder.question.setText(item.question.replaceAll("\\s+", " "));
        // Whitespace is collapsed before the marker is replaced, otherwise the inserted newlines
        // would be folded back into a space. For example, "A\n  B-LINEBREAK-C" becomes "A B\n\nC".
        holder.answer.setText(item.answer.replaceAll("\\s+", " ").replaceAll("-LINEBREAK-", "\n\n"));
        // A recycled row may still show the previous item expanded, so each row starts collapsed.
        holder.question.setBackgroundColor(androidx.core.content.ContextCompat
                .getColor(activity, R.color.white));
        holder.answer.setVisibility(View.GONE);
        io.calrivel.global.utils.ImageUtils.setCompoundDrawables(holder.question,
                R.drawable.ic_help_dark,
                0, R.drawable.ic_expand, 0);

        // Tapping the question expands or collapses its answer
        holder.question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer's visibility is the only expand state, so the check reads it directly
                // instead of tracking a flag per position.
                if (holder.answer.getVisibility() == View.GONE) {
                    holder.question.setBackgroundColor(androidx.core.content.ContextCompat
                            .getColor(activity, R.color.lightest_text));
                    holder.answer.setVisibility(View.VISIBLE);
                    // Only expanding is animated, with a fade-in over 600 ms; collapsing hides the
                    // answer at once.
                    holder.answer.startAnimation(io.calrivel.global.utils.AnimationHelper.fadeIn(600L));
                    io.calrivel.global.utils.ImageUtils.setCompoundDrawables(holder.question,
                            R.drawable.ic_help_dark,
                            0, R.drawable.ic_collapse, 0);
                } else {
                    holder.question.setBackgroundColor(androidx.core.content.ContextCompat
                            .getColor(activity, R.color.white));
                    holder.answer.setVisibility(View.GONE);
                    io.calrivel.global.utils.ImageUtils.setCompoundDrawables(holder.question,
                            R.drawable.ic_help_dark,
                            0, R.drawable.ic_expand, 0);
                }
            }
        });
    }

    class FaqViewHolder extends RecyclerView.ViewHolder {
        LinearLayout root;
        TextView question;
        TextView answer;

        FaqViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.faq_root);
            question = view.findViewById(R.id.faq_question);
            answer = view.findViewById(R.id.faq_answer);
        }
    }
}
