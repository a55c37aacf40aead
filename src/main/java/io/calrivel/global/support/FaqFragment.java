/*
 * Shows a list of FAQ entries in a RecyclerView, built from a JSON string resource whose _EMAIL_
 * and _DPI_ placeholders are first replaced with the developer email and a DPI label. onCreateView
 * hands the faqItems list to FaqAdapter and only then calls loadFaq, which refills that same list
 * in place.
 */
package io.calrivel.global.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.calrivel.global.R;
import io.calrivel.global.textView.FaqAdapter;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.sizechooser.SizeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FaqFragment extends Fragment {

    /**
     * The list object is never reassigned, so the reference given to FaqAdapter is the one loadFaq
     * fills.
     */
    private ArrayList<FaqItem> faqItems = new ArrayList<>();

    private void loadFaq() {
        try {
            // Fallback label used when SizeUtils.loadDpi throws; otherwise a loaded value such as
            // 600 becomes "600 DPI".
            String tempResolution = "300 DPI";
            try {
                tempResolution = SizeUtils
                        .loadDpi(getContext()) + " DPI";
            } catch (Exception e) {/**/ }
            String tempEmail = getString(R.string.dev_email);
            JSONArray faqJson = new JSONArray(getString(R.string.faq_json).replaceAll("_EMAIL_", tempEmail).replaceAll("_DPI_", tempResolution));
            // Clearing first keeps repeated onCreateView calls from appending the same entries
            // twice.
            faqItems.clear();
            faqItems.addAll(FaqItem.fromJson(faqJson));
        } catch (JSONException e) {
            // A parse failure in the JSONArray constructor happens before clear, so the list keeps
            // whatever it held before.
            Diagnostics.logError(e);
        }
    }

    public static FaqFragment newInstance() {
        FaqFragment fragment = new FaqFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fsq, container, false);

        RecyclerView faqRecycler = v.findViewById(R.id.support_faq_list);
        FaqAdapter adapter = new FaqAdapter(getActivity(), R.layout.rq, faqItems);
        faqRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        faqRecycler.setAdapter(adapter);

        loadFaq();

        return v;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Nothing of this fragment is saved; the list is rebuilt from resources the next time the
        // view is created.
        super.onSaveInstanceState(outState);
    }

}
