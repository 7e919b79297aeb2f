// Stand-in for CountryCodePicker: a text view showing the selected country's dialling code; a tap
// opens a list of countries to choose another. It starts on the device's country when listed.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends TextView {
    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    private static final String[] NAMES = {"Germany", "India", "Malaysia", "Philippines", "Qatar", "Singapore", "United States"};
    private static final String[] ISO = {"DE", "IN", "MY", "PH", "QA", "SG", "US"};
    private static final int[] CODES = {49, 91, 60, 63, 974, 65, 1};
    private static final int FALLBACK = 1; // India

    private int selected;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER_VERTICAL);
        select(deviceCountry(context));
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showList();
            }
        });
    }

    private static int deviceCountry(Context context) {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
            if (iso == null || iso.isEmpty()) iso = tm.getNetworkCountryIso();
        }
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        for (int i = 0; i < ISO.length; i++) {
            if (ISO[i].equalsIgnoreCase(iso)) return i;
        }
        return FALLBACK;
    }

    private void select(int index) {
        selected = index;
        setText("+" + CODES[index]);
    }

    private void showList() {
        String[] items = new String[NAMES.length];
        for (int i = 0; i < items.length; i++) items[i] = NAMES[i] + " (" + ISO[i] + ")  +" + CODES[i];
        new AlertDialog.Builder(getContext())
                .setTitle("Select country")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == selected) return;
                        select(which);
                        if (listener != null) listener.onCountrySelected();
                    }
                })
                .show();
    }

    /** The dialling code, digits only, e.g. "91". */
    public String getSelectedCountryCode() {
        return String.valueOf(CODES[selected]);
    }

    public int getSelectedCountryCodeAsInt() {
        return CODES[selected];
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }
}
