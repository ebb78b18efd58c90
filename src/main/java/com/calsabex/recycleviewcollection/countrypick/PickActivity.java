/*
 * Loads the shipped countries, logs any read or parse failure (the list then comes back empty),
 * sorts them by name and shows each as a text row in a ListView built in code. Row positions index
 * the same sorted list, so a tap maps straight to its Country and ends the activity with that
 * country's code.
 */
package com.calsabex.recycleviewcollection.countrypick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Country picker: lists the shipped countries by name; a tap returns RESULT_OK with the int
 * extra "country" holding the dialling code.
 */
public class PickActivity extends Activity implements OnPick {
    private static final String TAG = "PickActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Country> countries = Country.getAll(this, new ExceptionCallback() {
            @Override
            public void onIOException(IOException e) {
                Log.e(TAG, "countries.json not readable", e);
            }

            @Override
            public void onJSONException(JSONException e) {
                Log.e(TAG, "countries.json not valid", e);
            }
        });
        // getPinyin returns the name itself, so this is a case-insensitive sort by name. It must
        // run before the rows are built, so that row positions match list positions.
        countries.sort((a, b) -> a.getPinyin().compareToIgnoreCase(b.getPinyin()));
        List<String> rows = new ArrayList<>();
        for (Country c : countries) {
            // Each row shows the name and the dialling code, e.g. name "Poland" with code 48 gives
            // "Poland  +48".
            rows.add(c.name + "  +" + c.code);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // position indexes countries directly because rows was filled from it in the same order,
        // one row per country.
        listView.setOnItemClickListener((parent, view, position, id) -> onPick(countries.get(position)));
        setContentView(listView);
    }

    @Override
    public void onPick(Country country) {
        setResult(RESULT_OK, new Intent().putExtra("country", country.code));
        finish();
    }
}
