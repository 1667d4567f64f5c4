/*
 * Shows each DataProvider.Item as an image and a title and tracks one selected position, marked by
 * the frame view's selected state. A tap moves the selection, rebinds the old and new rows and
 * reports the new item. The first bind of the preselected row also reports it, once.
 */
package com.baidu.camera.ui.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.camera.ui.util.DataProvider;
import com.ixravo.processingdoc.R;

import java.util.List;

/**
 * The document chooser of the card camera. The preselected item is reported once when it is first
 * shown, then every tapped item.
 */
public class PapersAdapt extends RecyclerView.Adapter<PapersAdapt.Holder> {
    public interface OnItemListener {
        void onItem(DataProvider.Item item, int position);
    }

    private final Context context;
    private final List<DataProvider.Item> list;
    private int selectedPos;
    /**
     * Set after the first report, so rebinding the preselected row later does not report it again.
     */
    private boolean reported;
    private OnItemListener listener;

    public PapersAdapt(Context context, List<DataProvider.Item> list, int selectedPos) {
        this.context = context;
        this.list = list;
        this.selectedPos = selectedPos;
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.papers_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        DataProvider.Item item = list.get(position);
        holder.img.setImageResource(item.getImageId());
        holder.title.setText(item.getTitle());
        holder.frame.setSelected(position == selectedPos);
        // A new click listener is set on each bind. getAdapterPosition reads the holder's position
        // at tap time, because the holder may since have been bound to another row.
        holder.itemView.setOnClickListener(v -> {
            int old = selectedPos;
            selectedPos = holder.getAdapterPosition();
            // Both rows are rebound, so the old one loses the selected state and the new one gains
            // it. Tapping the already selected row rebinds it and reports it again.
            notifyItemChanged(old);
            notifyItemChanged(selectedPos);
            if (listener != null) listener.onItem(list.get(selectedPos), selectedPos);
        });
        // With no listener set at that bind, reported stays false, so the next bind of that row
        // after setOnItemListener still reports it.
        if (position == selectedPos && !reported && listener != null) {
            reported = true;
            listener.onItem(item, position);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final View frame;
        final ImageView img;
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            frame = itemView.findViewById(R.id.item_papers_frame);
            img = itemView.findViewById(R.id.item_papers_img);
            title = itemView.findViewById(R.id.item_papers_tv);
        }
    }
}
