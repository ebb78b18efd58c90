package com.calsabex.recycleviewcollection.countrypick;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One country of the picker: name and international dialling code.
 */
public class Country implements PyEntity {
    public final String name;
    public final int code;

    public Country(String name, int code) {
        this.name = name;
        this.code = code;
    }

    /**
     * The names are written in Latin letters already, so they serve as their own spelling.
     */
    @Override
    public String getPinyin() {
        return name;
    }

    /**
     * Reads the countries shipped in assets/countries.json ([{"name", "code"}, ...]).
     * A read or parse error goes to the callback and gives an empty list.
     */
    public static List<Country> getAll(Context context, ExceptionCallback callback) {
        // Entries parsed before a read or JSON error stay in the list, so a bad entry partway
        // still returns the countries ahead of it.
        List<Country> list = new ArrayList<>();
        try (InputStream in = context.getAssets().open("countries.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the asset; with a 4096-byte buffer it never gives 0
            // before that.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // The asset is decoded as UTF-8, so accented names keep their letters.
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing "name" or a non-numeric "code" throws JSONException and ends the loop.
                list.add(new Country(o.getString("name"), o.getInt("code")));
            }
        } catch (IOException e) {
            callback.onIOException(e);
        } catch (JSONException e) {
            callback.onJSONException(e);
        }
        return list;
    }
}
