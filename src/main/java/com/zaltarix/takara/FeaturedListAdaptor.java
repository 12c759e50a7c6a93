/*
 * Adapts an array of strings into list rows for MapsActivity, choosing each row's layout by its
 * text. A row matching the search_tokens string becomes an upper-case-filtered search box. On
 * submit it sets mapsAct.is_tag to "NO", stores the typed text in mapsAct.takara_type and then
 * calls loadFromSearch, so both fields are set before the load runs. A row matching
 * featured_tokens becomes a section header, and every other row is a plain item.
 */
package com.zaltarix.takara;

import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

public class FeaturedListAdaptor extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    public MapsActivity mapsAct;


    public FeaturedListAdaptor(Context context, String[] values,MapsActivity mapsAct) {
        // Passing -1 gives ArrayAdapter no layout resource; getView inflates every row itself.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.mapsAct = mapsAct;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated anew on every call; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String s = values[position];
        View rowView;
        if (s.equals(context.getResources().getString(R.string.search_tokens))) {
                rowView = inflater.inflate(R.layout.feature_list_search, parent, false);
               EditText search_tokens = (EditText) rowView.findViewById(R.id.search_tokens);
            search_tokens.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            search_tokens.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A submit is either the keyboard search action or an Enter key event; event
                    // can be null for editor actions, hence the null check.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // the user is done typing.
                        Log.e("TAG","search is:"+v.getText().toString()+":");

                        mapsAct.is_tag = "NO";
                        mapsAct.takara_type = v.getText().toString();
                        mapsAct.loadFromSearch();
                    }
                    return false; // pass on to other listeners.
                }
            });

        } else if (s.equals(context.getResources().getString(R.string.featured_tokens))) {
            rowView = inflater.inflate(R.layout.feature_list_section, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            textView.setText(s);
        }

        else
            {
                rowView = inflater.inflate(R.layout.feature_list_item, parent, false);
                TextView textView = (TextView) rowView.findViewById(R.id.label);
                // An entry of exactly "All" shows the localized all_tokens string instead of its
                // raw text.
                if (s.equals("All")) {
                    textView.setText(mapsAct.getString(R.string.all_tokens));
                } else {
                    textView.setText(s);
                }
            }

        return rowView;
    }


}
