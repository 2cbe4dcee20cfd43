/*
 * Preference whose dialog lists the special key names from OptionsActivity.specKeys followed by
 * twelve function keys built from the option_fkey_format string. Tapping a row puts its position
 * into the result extra "com.dorlatec.SendKey", sets RESULT_OK and finishes the hosting activity,
 * so the context must be an Activity.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorlatec.iitgo.R;

class ClickListDialogPreference extends DialogPreference {

    String FKeyFormat;

    public ClickListDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClickListDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        FKeyFormat = getContext().getResources().getString(R.string.option_fkey_format);
    }

    @Override
    protected View onCreateDialogView() {
        // List positions encode the key: below specKeys.length they are special keys and the next
        // twelve are function keys 1 to 12; e.g. with 5 special keys position 5 means function key
        // 1.
        String[] keyList = new String[OptionsActivity.specKeys.length + 12];
        System.arraycopy(OptionsActivity.specKeys, 0, keyList, 0, OptionsActivity.specKeys.length);
        int j = 1;
        for (int i = OptionsActivity.specKeys.length; i < keyList.length; i++, j++) {
            keyList[i] = String.format(FKeyFormat, j);
        }

        ListView lv = new ListView(getContext());
        lv.setAdapter(new ArrayAdapter<>(getContext(), R.layout.key_list_item, keyList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position < keyList.length) {
                    Intent data = new Intent();
                    data.putExtra("com.dorlatec.SendKey", position);
                    ((Activity) getContext()).setResult(Activity.RESULT_OK, data);
                    Log.v("finish", "finishing OptionsActivity 493");
                    ((Activity) getContext()).finish();
                }
            }
        });
        lv.setCacheColorHint(0);

        return lv;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setInverseBackgroundForced(true);
        super.onPrepareDialogBuilder(builder);
    }

}
