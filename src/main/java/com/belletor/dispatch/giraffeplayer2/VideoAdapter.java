/*
 * Holds the casts shown in a RecyclerView and binds each one to a VideoView with its name, cover
 * and URL. Callers check contains before add to avoid a second item for the same URL. Items are
 * added one at a time and removed by URL. Every change redraws the whole list.
 */
package com.belletor.dispatch.giraffeplayer2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belletor.dispatch.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The live casts of a conversation, one VideoView per item, keyed by the cast URL.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    /**
     * An inner class, so an item is created through an adapter instance.
     */
    public class VideoItem {
        public String name;
        public String uri;
        public byte[] cover;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final VideoView videoView;
        final TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            videoView = itemView.findViewById(R.id.video_view);
            tvName = itemView.findViewById(R.id.tv_video_name);
        }
    }

    private final List<VideoItem> mItems = new ArrayList<>();

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoItem item = mItems.get(position);
        holder.tvName.setText(item.name);
        holder.videoView.setCover(item.cover);
        // A holder bound again to the same URL keeps playing; a recycled one given another URL
        // stops the old cast and starts the new one.
        holder.videoView.setVideoPath(item.uri);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public VideoItem getItem(int position) {
        return mItems.get(position);
    }

    public boolean contains(String uri) {
        for (VideoItem item : mItems) {
            // Items without a URL never match.
            if (item.uri != null && item.uri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public void add(VideoItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Drops the items whose URL is in uris.
     */
    public void remove(List<String> uris) {
        Iterator<VideoItem> it = mItems.iterator();
        while (it.hasNext()) {
            // Iterator.remove drops the item during the walk without disturbing it; URLs not in
            // the list change nothing.
            if (uris.contains(it.next().uri)) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }
}
