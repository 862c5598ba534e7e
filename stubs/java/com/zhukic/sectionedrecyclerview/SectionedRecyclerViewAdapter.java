// Stand-in for SectionedRecyclerViewAdapter (com.zhukic:sectioned-recyclerview, not served here):
// a RecyclerView adapter that puts a subheader before the first item and between items wherever
// onPlaceSubheaderBetweenItems says, and can collapse a section to hide its items. Item positions
// given to the subclass are data indexes; a subheader is bound with its section's first item
// position. Sections start expanded.
package com.zhukic.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedRecyclerViewAdapter<SH extends RecyclerView.ViewHolder, IH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SUBHEADER = 1;
    private static final int TYPE_ITEM = 2;

    /** One section: its first data index, how many items it has, and whether they show. */
    private static class Section {
        int firstItemPosition;
        int itemCount;
        boolean expanded = true;
    }

    private final List<Section> sections = new ArrayList<>();
    private boolean sectionsStale = true;

    public SectionedRecyclerViewAdapter() {
        // The data may change behind notifyDataSetChanged, so the sections are then worked out again.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                sectionsStale = true;
            }
        });
    }

    /** Whether a subheader goes between data items position and position + 1. */
    public abstract boolean onPlaceSubheaderBetweenItems(int position);

    public abstract SH onCreateSubheaderViewHolder(ViewGroup parent, int viewType);

    public abstract IH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindSubheaderViewHolder(SH subheaderHolder, int nextItemPosition);

    public abstract void onBindItemViewHolder(IH holder, int itemPosition);

    public abstract int getItemSize();

    private void updateSections() {
        if (!sectionsStale)
            return;
        sectionsStale = false;
        List<Section> old = new ArrayList<>(sections);
        sections.clear();
        int size = getItemSize();
        Section section = null;
        for (int i = 0; i < size; i++) {
            if (section == null || onPlaceSubheaderBetweenItems(i - 1)) {
                section = new Section();
                section.firstItemPosition = i;
                // A section keeps the expanded state that its index had before.
                if (sections.size() < old.size())
                    section.expanded = old.get(sections.size()).expanded;
                sections.add(section);
            }
            section.itemCount++;
        }
    }

    /** Adapter position of the section's subheader. */
    private int subheaderPosition(int sectionIndex) {
        int position = 0;
        for (int i = 0; i < sectionIndex; i++) {
            Section section = sections.get(i);
            position += 1 + (section.expanded ? section.itemCount : 0);
        }
        return position;
    }

    @Override
    public int getItemCount() {
        updateSections();
        return subheaderPosition(sections.size());
    }

    /** The section an adapter position (subheader or item) belongs to, or -1 for none. */
    public int getSectionIndex(int adapterPosition) {
        updateSections();
        if (adapterPosition < 0)
            return -1;
        int position = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            position += 1 + (section.expanded ? section.itemCount : 0);
            if (adapterPosition < position)
                return i;
        }
        return -1;
    }

    public boolean isSectionExpanded(int sectionIndex) {
        updateSections();
        return sectionIndex >= 0 && sectionIndex < sections.size() && sections.get(sectionIndex).expanded;
    }

    public void expandSection(int sectionIndex) {
        updateSections();
        if (sectionIndex < 0 || sectionIndex >= sections.size() || sections.get(sectionIndex).expanded)
            return;
        Section section = sections.get(sectionIndex);
        section.expanded = true;
        int subheader = subheaderPosition(sectionIndex);
        notifyItemChanged(subheader);
        notifyItemRangeInserted(subheader + 1, section.itemCount);
    }

    public void collapseSection(int sectionIndex) {
        updateSections();
        if (sectionIndex < 0 || sectionIndex >= sections.size() || !sections.get(sectionIndex).expanded)
            return;
        Section section = sections.get(sectionIndex);
        section.expanded = false;
        int subheader = subheaderPosition(sectionIndex);
        notifyItemChanged(subheader);
        notifyItemRangeRemoved(subheader + 1, section.itemCount);
    }

    public void collapseAllSections() {
        updateSections();
        for (Section section : sections)
            section.expanded = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return itemPositionAt(position) < 0 ? TYPE_SUBHEADER : TYPE_ITEM;
    }

    /** Data index of the item at an adapter position, or -1 when a subheader is there. */
    private int itemPositionAt(int adapterPosition) {
        updateSections();
        int position = 0;
        for (Section section : sections) {
            if (adapterPosition == position)
                return -1;
            int shown = section.expanded ? section.itemCount : 0;
            if (adapterPosition <= position + shown)
                return section.firstItemPosition + adapterPosition - position - 1;
            position += 1 + shown;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SUBHEADER)
            return onCreateSubheaderViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemPosition = itemPositionAt(position);
        if (itemPosition < 0)
            onBindSubheaderViewHolder((SH) holder, sections.get(getSectionIndex(position)).firstItemPosition);
        else
            onBindItemViewHolder((IH) holder, itemPosition);
    }
}
