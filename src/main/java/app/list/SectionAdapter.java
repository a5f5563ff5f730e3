/*
 * Flattens an ordered set of titled sections into one list, where each section contributes a
 * header row followed by the rows of its own ArrayAdapter. Every position-based method walks the
 * sections in insertion order, subtracting each section's size (its item count plus one for the
 * header) until the position falls inside a section, where offset 0 is the header. Header texts
 * live in a parallel headers adapter whose index follows section order. View types are numbered so
 * headers use type 0 and each section's types follow in a contiguous block.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.drarera.R;

/**
 * Custom adapter class for sectioned-based listview.
 *
 */
public class SectionAdapter extends BaseAdapter
{
    // ~Fields
    // ----------------------------------------------------------
    public final Map<String, ArrayAdapter> sections;
    /**
     * Header texts in the same order as sections, so the section index counted in getView picks
     * the matching header view.
     */
    public final ArrayAdapter<String> headers;


    // ~Public methods
    // ----------------------------------------------------------


    /**
     * Create SectionAdapter instance with context
     * <p>
     * [context] current activity
     */
    public SectionAdapter(Context context)
    {
        // LinkedHashMap keeps insertion order, which every position walk depends on; a repeated
        // header replaces the adapter under that key but is still appended to headers.
        sections = new LinkedHashMap<String, ArrayAdapter>();
        headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.hlist_title);
    }


    /**
     * Add new section to adapter
     * <p>
     * [header] text of header [adapter] list adapter
     */
    public void addSection(String header, ArrayAdapter adapter)
    {
        headers.add(header);
        sections.put(header, adapter);
    }


    @Override
    public int getCount()
    {
        // Example: sections of 2 and 3 items give (1+2) + (1+3) = 7 rows.
        int total = 0;
        Collection<ArrayAdapter> aCollection = sections.values();
        Iterator<ArrayAdapter> anIterator = aCollection.iterator();
        while (anIterator.hasNext())
        {
            Adapter adapter = anIterator.next();
            total++; // add header count
            total += adapter.getCount();
        }
        return total;
    }


    @Override
    public Object getItem(int position)
    {
        // Example with sections of 2 and 3 items: position 4 is past the first section's 3 rows,
        // becomes 1 in the second, and returns that section's item 0; a header position returns
        // the header key string.
        Iterator<String> anIterator = sections.keySet().iterator();
        while (anIterator.hasNext())
        {
            Object current = anIterator.next();
            Adapter adapter = sections.get(current);
            int size = adapter.getCount() + 1;

            if (position == 0)
            {
                return current;
            }
            if (position < size)
            {
                return adapter.getItem(position - 1);
            }

            position -= size;
        }
        return null;
    }


    /**
     * Seems like this method retuns itemID. Just give it position, not real ID.
     * <p>
     * [position] item position in a list
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }


    @Override
    public int getItemViewType(int position)
    {
        // Type 0 is reserved for headers, so section types start at 1 and each section shifts the
        // next by its own getViewTypeCount; with two single-type sections, rows of the first are
        // type 1 and rows of the second type 2.
        int type = 1;
        Iterator<String> anIterator = sections.keySet().iterator();
        while (anIterator.hasNext())
        {
            Object current = anIterator.next();
            Adapter adapter = sections.get(current);
            int size = adapter.getCount() + 1;
            if (position == 0)
            {
                return 0;
            }
            if (position < size)
            {
                return type + adapter.getItemViewType(position - 1);
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Returned only for a position past the last row.
        return -1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int sectionnum = 0;
        Iterator<String> anIterator = sections.keySet().iterator();
        while (anIterator.hasNext())
        {
            Object current = anIterator.next();
            Adapter adapter = sections.get(current);
            int size = adapter.getCount() + 1;

            if (position == 0)
            {
                // Header views are built from headers without a convertView, so recycled views are
                // passed only to the section adapters.
                return headers.getView(sectionnum, null, parent);
            }
            if (position < size)
            {
                // position - 1 skips this section's header row, giving the index inside the
                // section adapter.
                return adapter.getView(position - 1, convertView, parent);
            }

            position -= size;
            sectionnum++;
        }
        return null;
    }


    @Override
    public int getViewTypeCount()
    {
        // One type for headers plus every section's own types, matching the numbering in
        // getItemViewType.
        int total = 1;
        Iterator<ArrayAdapter> anIterator = sections.values().iterator();
        while (anIterator.hasNext())
        {
            total += anIterator.next().getViewTypeCount();
        }
        return total;
    }


    @Override
    public boolean isEnabled(int position)
    {
        // Header rows are never clickable.
        if (getItemViewType(position) == 0)
        {
            return false;
        }

        Iterator<String> anIterator = sections.keySet().iterator();
        while (anIterator.hasNext())
        {
            Object current = anIterator.next();
            ArrayAdapter adapter = sections.get(current);
            int size = adapter.getCount() + 1;
            // Headers were excluded above, so position - 1 is the row's index within this section.
            if (position < size)
            {
                return adapter.isEnabled(position - 1);
            }
            position -= size;
        }
        return true;
    }
}
