// Stand-in for luizgrp's sectionedrecyclerviewadapter, which no registry serves: a RecyclerView
// adapter that lays its sections one after another, each as its header and then its items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<StatelessSection> _sections = new ArrayList<>();

    public void addSection(StatelessSection section) {
        _sections.add(section);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : _sections) {
            // Every section adds a header row here, whatever its parameters say. The library
            // counts a header only for sections that have one, adds footer rows and leaves hidden
            // sections out of the count.
            count += 1 + section.getContentItemsTotal();
        }
        return count;
    }

    /** View types: 2 * section index for its header, 2 * section index + 1 for its items. */
    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < _sections.size(); i++) {
            int size = 1 + _sections.get(i).getContentItemsTotal();
            if (position < size) {
                return 2 * i + (position == 0 ? 0 : 1);
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        StatelessSection section = _sections.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext()).inflate(
                header ? section.parameters.headerResourceId : section.parameters.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        for (StatelessSection section : _sections) {
            int size = 1 + section.getContentItemsTotal();
            if (position < size) {
                if (position == 0) {
                    section.onBindHeaderViewHolder(holder);
                } else {
                    section.onBindItemViewHolder(holder, position - 1);
                }
                return;
            }
            position -= size;
        }
    }
}
