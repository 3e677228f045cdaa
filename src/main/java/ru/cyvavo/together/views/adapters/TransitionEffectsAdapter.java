/*
 * Binds transition effect items to rows with an icon, title, subtitle and checkbox, and works as a
 * single-choice list. The adapter keeps one selected index, which starts at the first item, and
 * one enabled flag. setSelectedPosition and setEnabled each change that state and redraw the list,
 * and getView reads both for every row it binds. Rows are inflated once and then reused through a
 * tag that holds their child views.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.fragments.AddTransitionEffectFragment;

public class TransitionEffectsAdapter extends ArrayAdapter<AddTransitionEffectFragment.TransitionEffectItem> {

    /**
     * Index of the one row drawn as checked. It is not bounds-checked, so a value outside the list
     * leaves every checkbox unchecked.
     */
    private int selectedPosition;
    public final static int DEFAULT_SELECTED_POSITION = 0;
    /**
     * Kept alongside the superclass copy so getView can read items directly by position.
     */
    private final List<AddTransitionEffectFragment.TransitionEffectItem> objects;
    private boolean isEnabled = true;


    public TransitionEffectsAdapter(Context context, int resource, int textViewResourceId, List<AddTransitionEffectFragment.TransitionEffectItem> objects) {
        super(context, resource, textViewResourceId, objects);
        this.selectedPosition = DEFAULT_SELECTED_POSITION;
        this.objects = objects;
    }

    /**
     * Redraws all rows so each row and its checkbox pick up the new enabled state.
     */
    public void setEnabled(boolean value) {
        isEnabled = value;
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder row;
        // A null convertView means no recycled row is available, so a new one is built and its
        // child lookups are cached in the tag. Otherwise the cached holder is reused.
        if(convertView == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_transition_effect, null, true);

            row = new ViewHolder();
            row.iconView = (ImageView)convertView.findViewById(R.id.row_transition_effect_icon);

            row.checkBox = (CheckBox)convertView.findViewById(R.id.row_transition_checkbox);
            row.title = (TextView)convertView.findViewById(R.id.row_transition_effect_title);
            row.subTitle = (TextView)convertView.findViewById(R.id.row_transition_effect_subtitle);

            convertView.setTag(row);
        }
        else{
            row = (ViewHolder)convertView.getTag();
        }

        // Set on every bind, not only on inflate, because a recycled row may still carry the state
        // from an earlier pass.
        convertView.setEnabled(isEnabled);
        row.checkBox.setEnabled(isEnabled);

        AddTransitionEffectFragment.TransitionEffectItem tmp = objects.get(position);
        // A null item leaves the recycled row's previous texts, icon and check state in place.
        if (tmp != null) {
            row.title.setText(tmp.title);
            row.subTitle.setText(tmp.subTitle);
            row.iconView.setImageResource(tmp.icon);
            // Only the selected index is checked. For example, with selectedPosition 2 only the
            // third row shows a tick.
            row.checkBox.setChecked(selectedPosition == position);
        }
        return convertView;
    }

    /**
     * Redraws the list so the old row loses its tick and the new one gains it.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    private class ViewHolder{
        private ImageView iconView;
        private CheckBox checkBox;
        private TextView title;
        private TextView subTitle;
    }
}
