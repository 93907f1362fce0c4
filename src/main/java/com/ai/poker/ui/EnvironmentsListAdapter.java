/*
 * Shows each EnvironmentItem as a row with its name and a confirm button, and reports a button
 * press to the listener given at construction as that row's position. Rows are recycled through a
 * ViewHolder stored in the view's tag, so inflation and view lookup happen only once per row view.
 */
package com.ai.poker.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ai.poker.R;

import java.util.List;

/** Adapter for the environments list. */
public class EnvironmentsListAdapter extends ArrayAdapter<EnvironmentItem> {

    private EnvironmentSelOkButtonClickListener mEnvironmentSelOkButtonClickListener;

    /**
     * Receives the list position of the row whose button was pressed; the owner maps it back to
     * its own item list.
     */
    public interface EnvironmentSelOkButtonClickListener
    {
        public void onClick(int itemPosition);
    }

    private Context mContext;
    private List<EnvironmentItem> mItems;

    public EnvironmentsListAdapter(Context context, List<EnvironmentItem> items, EnvironmentSelOkButtonClickListener l) {
        // -1 is passed as the layout resource because getView inflates its own layout and never
        // uses the default one.
        super(context, -1, items);
        this.mContext = context;
        this.mItems = items;
        this.mEnvironmentSelOkButtonClickListener = l;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.environment_list_item, parent, false);
            viewHolder.envName = convertView.findViewById(R.id.envName);
            viewHolder.envSelOkBtn = convertView.findViewById(R.id.envSelOkBtn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.envName.setText(mItems.get(position).getEnvName());

        // The listener is attached again on each bind because a recycled row would otherwise
        // report the position it was first bound to.
        if (this.mEnvironmentSelOkButtonClickListener != null) {
            viewHolder.envSelOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEnvironmentSelOkButtonClickListener.onClick(position);
                }
            });
        }

        return convertView;
    }


    private static class ViewHolder {
        private TextView envName;
        private Button envSelOkBtn;
    }
}
