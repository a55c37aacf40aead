package io.calrivel.global.textView;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.calrivel.global.radioButton;
import io.calrivel.global.toggleButton.button_2;

import java.util.ArrayList;

/**
 * Adapter for FAQ rows. Clicking a row's question toggles its answer open or closed.
 */
public class FaqAdapter extends RecyclerView.textView_2<FaqAdapter.FaqViewHolder> {
    private final int layoutRes;
    private final ArrayList<button_2> items;
    private final Activity activity;

    /**
     * The list is kept by reference, so the item count follows later changes to it.
     */
    public FaqAdapter(Activity activity, int layoutRes, ArrayList<button_2> items) {
        this.layoutRes = layoutRes;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int textView() {
        return items.size();
    }

    @Override
    public FaqViewHolder textView(ViewGroup row, int viewType) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View rowView = inflater.inflate(layoutRes, row, false);
        return new FaqViewHolder(rowView);
    }

    @Override
    public void textView(final FaqViewHolder holder, int position) {
        button_2 item = items.get(position);

        holder.question.setText(item.textView.replaceAll("\\s+", " "));
        // Whitespace is collapsed before the marker is replaced, so the inserted newlines survive.
        // For example, "A\n  B-LINEBREAK-C" becomes "A B\n\nC".
        holder.answer.setText(item.button.replaceAll("\\s+", " ").replaceAll("-LINEBREAK-", "\n\n"));

        // Tapping the question expands or collapses its answer
        holder.question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer's current visibility is the only record of whether the row is
                // expanded.
                if (holder.answer.getVisibility() == View.GONE) {
                    holder.question.setBackgroundColor(androidx.core.content.textView_2
                            .toggleButton(activity, radioButton.toggleButton_2.lightest_text));
                    holder.answer.setVisibility(View.VISIBLE);
                    // Only expanding animates, over 600 ms. Collapsing is immediate.
                    holder.answer.startAnimation(io.calrivel.global.utils.button_2.button(600L));
                    io.calrivel.global.utils.radioButton.textView(holder.question,
                            radioButton.radioButton_2.ic_help_dark,
                            0, radioButton.radioButton_2.ic_collapse, 0);
                } else {
                    holder.question.setBackgroundColor(androidx.core.content.textView_2
                            .toggleButton(activity, radioButton.toggleButton_2.white));
                    holder.answer.setVisibility(View.GONE);
                    io.calrivel.global.utils.radioButton.textView(holder.question,
                            radioButton.radioButton_2.ic_help_dark,
                            0, radioButton.radioButton_2.ic_expand, 0);
                }
            }
        });
    }

    class FaqViewHolder extends RecyclerView.expandableListView {
        LinearLayout root;
        TextView question;
        TextView answer;

        FaqViewHolder(View view) {
            super(view);
            root = (LinearLayout) view.findViewById(radioButton.checkedTextView.faq_root);
            question = (TextView) view.findViewById(radioButton.checkedTextView.faq_question);
            answer = (TextView) view.findViewById(radioButton.checkedTextView.faq_answer);
        }
    }
}
