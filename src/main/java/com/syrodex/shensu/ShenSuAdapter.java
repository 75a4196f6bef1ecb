/*
 * Shows each JSON record in the inherited infoItems list as a list row, and opens a detail screen
 * when a row is tapped. getView fills five TextViews from the record: the order number, a "new"
 * marker, a state label, a description and the formatted time. It then stores the record's JSON
 * text as the row's tag. The click listener parses that tag again and passes it to ShenSuDetail
 * under "id" and "shensu".
 */
package com.syrodex.shensu;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ShenSuAdapter extends BasicListAdapter {
    /**
     * Single M and d give an unpadded month and day, while hours, minutes and seconds are
     * zero-padded; every row shares this one formatter.
     */
    private SimpleDateFormat timeF = new SimpleDateFormat("yyyy-M-d HH:mm:ss");

    public ShenSuAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Each entry must be a JSONObject, because getView reads entries as JSONObjects.
        return infoItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its views, so every field below is set on each bind to overwrite
        // the previous record's values.
        if (convertView == null) convertView = View.inflate(context, R.layout.shensu_list_item, null);
        JSONObject json = infoItems.get(position);
        TextView task_item_no = (TextView) convertView.findViewById(R.id.task_item_no);
        TextView task_item_isnew = (TextView) convertView.findViewById(R.id.task_item_isnew);
        TextView task_item_time = (TextView) convertView.findViewById(R.id.task_item_time);
        TextView task_item_desc = (TextView) convertView.findViewById(R.id.task_item_desc);
        TextView task_item_state = (TextView) convertView.findViewById(R.id.task_item_state);

        task_item_no.setText("任务编号:" + Utils.getStringValueInJSON(json, "orderid"));
        // Only a value of exactly 1 shows the marker; any other value hides it.
        if (Utils.getIntValueInJSON(json, "is_new") == 1) {
            task_item_isnew.setVisibility(View.VISIBLE);
        } else {
            task_item_isnew.setVisibility(View.GONE);
        }

        int isdo = Utils.getIntValueInJSON(json, "isdo");
        String stateDesc = "";
        // Values other than 0 or 1 leave the state label empty.
        if (isdo == 0) {
            stateDesc = "进行中";
        } else if (isdo == 1) {
            stateDesc = "已完结";
        }
        task_item_state.setText(stateDesc);
        task_item_desc.setText(Utils.getStringValueInJSON(json, "statedisplay"));


        // dotime is in seconds
        long dotime = Utils.getLongValueInJSON(json, "dotime");
        Calendar cal = Calendar.getInstance();
        // Seconds become milliseconds; for example, a dotime of 90 gives 90000 ms.
        cal.setTimeInMillis(dotime * 1000);
        task_item_time.setText(timeF.format(cal.getTime()));

        // The listener reads the tag of the clicked view, so a recycled row opens the record that
        // was last bound to it.
        convertView.setTag(json.toString());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sJson = (String) v.getTag();
                JSONObject shensu = null;
                try {
                    // If parsing fails, shensu stays null and is still passed on to read "id".
                    shensu = new JSONObject(sJson);
                } catch (Exception e) {
                }

                Intent intent = new Intent(context, ShenSuDetail.class);
                intent.putExtra("id", Utils.getStringValueInJSON(shensu, "id"));
                intent.putExtra("shensu", sJson);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
