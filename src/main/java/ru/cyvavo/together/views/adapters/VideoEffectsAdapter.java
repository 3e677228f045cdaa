/*
 * Binds video effect items to rows with a title, a checkbox and an effect preview, and works as a
 * single-choice list with nothing selected at first. setScreen stores a remote and a local
 * snapshot address that all rows share. getView passes those addresses to each row's preview and
 * applies the item's effect once per holder, on the first bind where either address is non-null.
 * setEnabled and setSelectedPosition redraw all rows, but setScreen does not.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.fragments.AddVideoEffectFragment;
import ru.cyvavo.together.views.snapshot.SnapshotEffectView;

public class VideoEffectsAdapter extends ArrayAdapter<AddVideoEffectFragment.VideoEffectItem> {

    private final List<AddVideoEffectFragment.VideoEffectItem> objects;
    /**
     * -1 means no item is selected, so no row is checked until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    /**
     * Snapshot addresses given to every row's preview. Both stay null until setScreen is called.
     */
    private String remoteUrl;
    private String localUrl;
    /**
     * Holds the holder of the row that getView bound most recently.
     */
    private ViewHolder holder;
    private boolean isEnabled = true;
    
    public VideoEffectsAdapter(Context context, int resource, int textViewResourceId, List<AddVideoEffectFragment.VideoEffectItem> objects) {
        super(context, resource, textViewResourceId, objects);
        this.objects = objects;
    }

    public void setEnabled(boolean value) {
        isEnabled = value;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.pick_effect_list_item, null);
            holder = new ViewHolder();
            holder.image = (SnapshotEffectView)v.findViewById(R.id.pick_effect_image);
            holder.checker = (CheckBox)v.findViewById(R.id.pick_effect_check_box);
            holder.title = (TextView)v.findViewById(R.id.pick_effect_title);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder)v.getTag();
        }

        AddVideoEffectFragment.VideoEffectItem tmp = objects.get(position);
        if (tmp != null) {
            holder.title.setText(tmp.title);

            
            // effectSet belongs to the holder and stays in the row's tag when the row is recycled.
            // While both addresses are null, the preview gets the screen but no effect, and the
            // flag stays false so the next bind tries again. Once an effect is applied, later
            // binds of that row only refresh the screen.
            if(!holder.effectSet) {
                if (remoteUrl == null && localUrl == null) {
                    holder.image.setScreen(remoteUrl, localUrl);
                } else {
                    holder.effectSet = true;
                    holder.image.setScreen(remoteUrl, localUrl);
                    holder.image.applyEffect(tmp.effectId);
                }
            } else {
                holder.image.setScreen(remoteUrl, localUrl);
            }
            holder.checker.setChecked(position == selectedPosition);
            // Applied on every bind because recycled rows may hold an older enabled state.
            holder.checker.setEnabled(isEnabled);
        }

        return v;
    }

    /**
     * Only stores the addresses. Rows already on screen pick them up at their next getView, for
     * example after setSelectedPosition or setEnabled.
     */
    public void setScreen(String remote, String local) {
        remoteUrl = remote;
        localUrl = local;
    }

    class ViewHolder {
        SnapshotEffectView image;
        CheckBox checker;
        TextView title;
        /**
         * True once an effect has been applied to this holder's preview.
         */
        boolean effectSet;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }
}
