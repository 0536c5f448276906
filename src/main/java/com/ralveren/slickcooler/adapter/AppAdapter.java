/*
 * Shows AppHolder entries as cards in a RecyclerView, each with an icon, a title and a size text.
 * onCreateViewHolder inflates running_app_card_view, and RowViewHolder looks up its three views
 * once per card. onBindViewHolder then fills those views for a row. The row count is the size of
 * the holder list passed in, and the adapter keeps that list by reference.
 */
package com.ralveren.slickcooler.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralveren.slickcooler.R;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.RowViewHolder> {
    private static LayoutInflater inflater = null;
    private Context context;
    private ArrayList<AppHolder> item;

    public AppAdapter(Context context, ArrayList<AppHolder> item) {
        this.context = context;
        // The inflater is a static field shared by all adapters, so each new adapter overwrites
        // it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.item = item;

    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.running_app_card_view, viewGroup, false);
        return new RowViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RowViewHolder rowViewHolder, int pos) {
        // Row i is read at index i of holder i's own lists, so row 2 takes its title from
        // item.get(2).getAppTitle().get(2). Each holder's lists must therefore hold at least i+1
        // entries.
        int position = rowViewHolder.getAdapterPosition();
        rowViewHolder.mAppTitle.setText(item.get(position).getAppTitle().get(position));
        rowViewHolder.mAppSize.setText(item.get(position).getAppSize().get(position));
        // The icon is set as the view's background.
        rowViewHolder.mAppIcon.setBackground(item.get(position).getAppIcon().get(position));
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    class RowViewHolder extends RecyclerView.ViewHolder {
        ImageView mAppIcon;
        TextView mAppTitle, mAppSize;

        RowViewHolder(View row) {
            super(row);
            mAppIcon = row.findViewById(R.id.app_icon);
            mAppTitle = row.findViewById(R.id.app_title);
            mAppSize = row.findViewById(R.id.app_size);

        }
    }
}
