/*
 * Feeds a list view with one row per Command, drawn from an internal list that setData replaces
 * and add appends to. getView reuses recycled rows through a holder stored in the row's tag, then
 * shows the command's number, label, right-hand text and progress. Neither setData nor add
 * notifies the view, so callers must trigger the redraw themselves after changing the data.
 */
package com.dortarix.staging.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dortarix.staging.R;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.subcommand.DummyCommand;

import java.util.ArrayList;
import java.util.List;

public class CommandListAdapter extends BaseAdapter {
    private ArrayList<Command> commandList;
    private final Context context;

    /**
     * Caches the four child views of one inflated item_command row, so findViewById runs once per
     * inflated row and not on every bind.
     */
    public static final class ViewHolder {
        CardView card;
        TextView textLeft;
        TextView textRight;
        ProgressBar progressBar;

        ViewHolder(View item) {
            card = item.findViewById(R.id.card);
            textLeft = item.findViewById(R.id.textLeft);
            textRight = item.findViewById(R.id.textRight);
            progressBar = item.findViewById(R.id.progress);
        }
    }

    public CommandListAdapter(Context context) {
        this.context = context;
        this.commandList = new ArrayList<>();
    }

    /**
     * Clears and refills the same list object rather than replacing it, so a list previously
     * returned by getItemList stays the adapter's live data.
     */
    public void setData(List<Command> commands) {
        commandList.clear();
        this.commandList.addAll(commands);
    }

    @Override
    public int getCount() {
        return this.commandList.size();
    }

    @Override
    public Command getItem(int position) {
        return this.commandList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are only stable while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available: inflate a new row and attach its
        // holder as the tag. Otherwise the holder comes back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_command, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Command command = commandList.get(position);
        // A DummyCommand row is made INVISIBLE, not GONE, so it still takes up its space; its
        // texts are left as the recycled row had them, but nothing is shown.
        if (command instanceof DummyCommand) {
            holder.card.setVisibility(View.INVISIBLE);
        } else {
            holder.card.setVisibility(View.VISIBLE);
            // Rows are numbered from 1 (position 0 shows 1). The label falls back to the command's
            // name when getLeft is null or empty, since TextUtils.isEmpty treats both as empty.
            holder.textLeft.setText(context.getString(R.string.commandlist_left,
                    position+1,
                    TextUtils.isEmpty(command.getLeft()) ? command.getName() : command.getLeft()));
            holder.textRight.setText(command.getRight());
            // A progress of -1 means indeterminate, and then no value is set. Any other value,
            // e.g. 40, gives a determinate bar set to 40.
            holder.progressBar.setIndeterminate(command.getProgress() == -1);
            if (command.getProgress() != -1) {
                holder.progressBar.setProgress(command.getProgress());
            }
        }

        return convertView;

    }

    public void add(Command command) {
        commandList.add(command);
    }

    /**
     * Returns the internal list itself, so changes made through it alter what the adapter shows.
     */
    public ArrayList<Command> getItemList() {
        return commandList;
    }
}
