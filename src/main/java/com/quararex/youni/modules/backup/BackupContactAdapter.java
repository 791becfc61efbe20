/*
 * Feeds a list view with one checkable row per recipient, showing the name followed by a count in
 * parentheses. The constructor copies the recipients' numbers and names into parallel lists that,
 * with the counts list, are all indexed by row position. A separate selection list, set through
 * setSelection, decides which rows appear checked. selectAll rewrites that selection and redraws,
 * so setSelection has to be called first; refresh only redraws after outside changes.
 */
package com.quararex.youni.modules.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BackupContactAdapter
    extends BaseAdapter
{
    private boolean selectAll;
    private LayoutInflater inflater;
    private RecipientList recipients;
    private RecipientList selection;
    private List<String> numbers;
    private List<String> names;
    private ArrayList<Integer> counts;

    static class ViewHolder
    {
        public TextView nameView;
        public CheckBox checkBox;
    }

    public BackupContactAdapter(Context context, RecipientList recipients, ArrayList<Integer> counts)
    {
        this.recipients = recipients;

        // getNumbers returns null for an empty list, so an empty or null recipient list leaves
        // numbers and names null and getCount reports zero rows.
        if (this.recipients != null && this.recipients.getNumbers() != null)
        {
            this.numbers = Arrays.asList(this.recipients.getNumbers());
            this.names = Arrays.asList(this.recipients.getNames());
        }

        this.counts = counts;
        // The string is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
    }

    public final void setSelection(RecipientList selection)
    {
        this.selection = selection;
    }

    @Override
    public final int getCount()
    {
        return this.numbers == null ? 0 : this.numbers.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return this.numbers == null ? null : this.numbers.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        // Rows are recycled: a new row is inflated only when no old view is offered, and its child
        // views are cached in a ViewHolder tag so later binds skip findViewById.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_list_backup_contact_select, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.recipients_name);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.recipients_checkBox);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        String number = this.numbers.get(position);
        String name = this.names.get(position);

        // The box is set in both directions because a recycled row still carries the checked state
        // of whatever recipient it showed before.
        if (holder.checkBox != null && this.selection != null)
        {
            if (this.selection.contains(name, number))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
        }

        // Appends the count at the same position to the name, e.g. name "Ann" with count 3 gives
        // "Ann (3)"; a null name shows as "null".
        name = new StringBuilder(String.valueOf(name)).append(" (").append(this.counts.get(position)).append(")").toString();
        holder.nameView.setText(name);

        return convertView;
    }

    /**
     * Selecting all first clears the selection so entries are not added twice, then adds every
     * recipient with contact id 0; deselecting just empties it. Either way the list redraws so the
     * checkboxes match.
     */
    public final void selectAll(boolean selectAll)
    {
        this.selectAll = selectAll;

        if (this.selectAll)
        {
            this.selection.clear();
            int size = this.numbers != null ? this.numbers.size() : 0;

            for (int i = 0; i < size; i++)
            {
                this.selection.addOrUpdate(this.names.get(i), this.numbers.get(i), 0);
            }
        }
        else
        {
            this.selection.clear();
        }

        notifyDataSetChanged();
    }

    public final void refresh()
    {
        notifyDataSetChanged();
    }

}
